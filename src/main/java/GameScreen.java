/*
 * Runs a whole game on one 128 by 128 full-screen canvas. run() loops on its own thread,
 * repainting roughly every 66 ms until gameState becomes 11, and paint() passes each frame to one
 * handler chosen by gameState. setState changes screens, resets stateTimer and starts or stops
 * sounds. Static fields hold all shared state: key bit flags latched once per frame by
 * endFrameInput, the camera, the level's tile layers and object array, and a 200-byte save record
 * kept in a RecordStore. Screens usually redraw into a 136 by 136 back buffer only while
 * screenDirty is set, then copy it to the screen each frame. Packed resources are read with
 * openResource first, then seekChunk or readChunk.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost every member is static, so the single instance mainly supplies the canvas callbacks and
 * the Runnable. The implemented interfaces provide the PLAYER_HEALTH and ENEMY_HEALTH tables,
 * which drawHealthBar and drawObjectOverlay index by difficulty.
 */
public final class GameScreen extends FullCanvas implements Runnable, PlayerConstants, EnemyConstants {
    /**
     * Bitmap font used for every piece of text. loadInitialAssets reads it from entry 0 of "/1" on
     * the first frame of state 0.
     */
    static Sprite textRenderer;
    private static Image newIconImage;
    private static Sprite foregroundTiles;
    private static Sprite backgroundTiles;
    /**
     * Ten sprite slots. Slots 1 and 2 are filled on the title screen from "/1", and slots 3 to 9
     * by tickLoading from entries 0 to 6 of "/2"; unloadLevel disposes 3 to 9 again. This class
     * never fills slot 0.
     */
    public static Sprite[] spriteSets;
    private static Image splashImage;
    /**
     * Target of every drawing helper. paint points it at the screen's Graphics, beginOffscreen
     * swaps in the back buffer's Graphics and endOffscreen swaps back, and paint sets it to null
     * once the frame ends.
     */
    private static Graphics currentGraphics;
    /**
     * Numeric screen id that paint dispatches on. A value of 11 ends run's loop, and most changes
     * go through setState so the timer and sounds follow.
     */
    public static int gameState;
    /**
     * Set by setState when the menu is entered from anywhere except the info, help, score and
     * title screens, and by the splash screen's confirm. paint then plays sound 0 once in state 2
     * or 20 and clears the flag.
     */
    public static boolean stateInitPending;
    /**
     * Frames since the last setState. paint increments it before calling the handler, so a
     * handler's first frame sees 1; several screens also reset it by hand to restart their own
     * step sequences.
     */
    public static int stateTimer;
    /**
     * run stores each frame's start time here and the previous one below; their difference is the
     * play time added to levelStats[3].
     */
    public static long frameTime;
    public static long prevFrameTime;
    /**
     * Set while the canvas is hidden or after pauseGame; run keeps looping but stops requesting
     * repaints.
     */
    public static boolean paused;
    private static Sound sound;
    /**
     * Eleven clips, entries 0 to 10 of "/7", all replayed through the single Sound object.
     */
    private static byte[][] soundData;
    /**
     * Chosen on the splash screen and toggled by menu item 32. While it is false, playSound and
     * stopSound return at once.
     */
    private static boolean soundEnabled;
    /**
     * Top-left corner of the 128 by 128 view in world pixels; during play only updateCamera moves
     * it.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Point the camera steers towards; each smooth update covers half of the remaining gap, capped
     * per axis.
     */
    public static int targetCameraX;
    public static int targetCameraY;
    /**
     * Step applied on the last update; zero after a snap or when the horizontal catch-up is
     * skipped.
     */
    public static int cameraVelX;
    public static int cameraVelY;
    /**
     * One-shot targets: a non-zero value replaces the computed target for a single update and is
     * then reset to 0, so 0 itself can never be forced.
     */
    public static int forcedCameraX;
    public static int forcedCameraY;
    /**
     * Optional limits, each ignored while 0; a snap resets all four. The max values mark the right
     * or bottom edge of the allowed area, so the corner is held 128 pixels inside them.
     */
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    /**
     * Horizontal step cap. It is 28 in free look and otherwise 14, except on an update where the
     * focus kind differs from the last one, which raises the previous cap by one, up to 28.
     */
    public static int cameraMaxSpeedX;
    /**
     * Kind of the focus on the previous update, compared to detect a change of focus.
     */
    public static int lastFocusKind;
    /**
     * While set, updateCamera computes no new target or step but still applies the world and bound
     * clamps.
     */
    public static boolean cameraFrozen;
    /**
     * Left, top, right and bottom of the view in world pixels, rewritten at the end of every
     * updateCamera.
     */
    public static int[] viewRect = new int[4];
    /**
     * Bit flags combined into updateCamera's argument. Smooth is the gameplay default, snap jumps
     * straight to the target and resets the focus, and no-lag keeps the horizontal catch-up going
     * while the focus stands still.
     */
    public static int MODE_SMOOTH = 1;
    public static int MODE_SNAP = 2;
    public static int MODE_NO_LAG = 4;
    /**
     * Object the camera follows; a snap sets it back to the player.
     */
    public static GameObject cameraFocus;
    /**
     * While set, its cameraMode and the gap between its anchor[2..3] and its position can pin the
     * camera on one or both axes relative to the focus.
     */
    public static GameObject cameraOverride;
    /**
     * True while a confirmation box is open over a menu. Cursor movement is then ignored, and
     * handleMenuInput only takes confirm or cancel.
     */
    private static boolean showingDialog;
    /**
     * Difficulty row, 0 to 2, listed by the high-score screen.
     */
    private static int scoreDifficulty = 0;
    /**
     * Cached high-score page. The literal "" means it must be rebuilt; every change of difficulty
     * and every exit resets it to that literal.
     */
    static String statsText = "";
    /**
     * Page currently shown by drawPagedText, and the page total it computed on its last redraw.
     */
    private static int pageIndex;
    private static int pageCount;
    /**
     * String ids in table 0 for the page heading and body. A heading id of 0 means no heading and
     * a taller text area.
     */
    private static int titleTextId;
    private static int bodyTextId;
    /**
     * Whether drawPagedText reserves a line at the bottom for "n / total".
     */
    private static boolean showPageCounter;
    /**
     * Save byte 23. While it is 0 and PromoScreen is enabled, the main menus flash the new icon
     * next to item 5; activateFullVersion sets it to 1.
     */
    static byte trialFlag;
    /**
     * Makes activateFullVersion write the save at most once per run.
     */
    static boolean saveLoaded = false;
    /**
     * Set on every frame the pause menu is drawn, so the help screen returns there; unloadLevel
     * and the quit confirmation clear it.
     */
    private static boolean returnToPauseMenu = false;
    /**
     * Five values shown on the score screen. Index 3 holds play time in milliseconds, and index 4
     * holds the score that drawScoreScreen computes from the other four.
     */
    public static int[] levelStats = new int[5];
    /**
     * Score tables indexed by difficulty: a base added whenever a time bonus applies, the reward
     * per unit of levelStats[0], and three time-bonus tiers per difficulty row.
     */
    public static final int[] baseScores = {200, 300, 500};
    public static final int[] baseRewards = {50, 100, 150};
    public static final int[][] bonusTable = {{150, 100, 50}, {200, 150, 100}, {300, 200, 150}};
    /**
     * Ranges 0 to 2 and is picked in menu 4. It indexes the score, player-health and enemy-health
     * tables and is stored at save byte 8 when a level loads.
     */
    static byte difficulty;
    /**
     * Records which item opened the difficulty menu. A value of 15 continues to the level list;
     * any other value, such as 13 for a new game, goes on to the intro screen.
     */
    static int originState;
    /**
     * Row of menuItems that drawMenu shows; the pause menu always uses row 1.
     */
    private static int menuId = 0;
    /**
     * Selected row in the current menu, which in menu 2 is also the level index.
     */
    static int menuCursor;
    /**
     * One row per menu. Each entry is a string id in table 0, and handleMenuInput switches on the
     * same id, so an id triggers the same action in every menu. Menu 2 uses only its single entry,
     * as the label before each level number.
     */
    private static short[][] menuItems = {{13, 15, 5, 32, 16, 17, 18, 19}, {22, 23, 32, 17, 12, 19}, {21},
            {13, 14, 15, 5, 32, 16, 17, 18, 19}, {36, 37, 38}};
    /**
     * y of the first menu row: 16 for the level list, 40 for the difficulty menu, 18 for the
     * others.
     */
    static int menuStartY;
    /**
     * Four-slot stack of state, menu and cursor used by pushState and popState; stackTop is -1
     * when the stack is empty.
     */
    private static int[] savedStates = new int[4];
    private static int[] savedMenus = new int[4];
    private static int[] savedCursors = new int[4];
    private static int stackTop = -1;
    private static Image logoImage;
    /**
     * True only when the "GL-Censored" application property equals "true"; it is read once on the
     * logo screen.
     */
    public static boolean censored;
    /**
     * The title screen waits for a key press before it starts loading; once set, this stays set
     * for the rest of the run.
     */
    private static boolean introDone = false;
    /**
     * Black bars at the top and bottom. The height approaches the target by up to 10 pixels a
     * frame, and a height of 64 covers the whole screen.
     */
    public static int letterboxTarget;
    public static int letterboxHeight;
    /**
     * In-level message state. messageText and bannerLabel hold the current text, messageIndex
     * holds the next string id in the level's table (-1 when idle), and messageRemaining counts
     * the strings left in a sequence (-1 when none). A positive messageShowTimer freezes object
     * updates.
     */
    public static String messageText;
    public static String bannerLabel;
    public static int messageIndex;
    public static int messageRemaining;
    public static int messageShowTimer;
    /**
     * Scale for the energy gauge: gaugeMax energy fills gaugeHeight pixels. resetMessageState sets
     * them to 47 and 280.
     */
    static int gaugeHeight;
    static int gaugeMax;
    /**
     * Two entries per level: the "/6" entry and spriteCounts index for the foreground tiles, then
     * the same for the background tiles.
     */
    static byte[] spriteIndexTable = {0, 1, 0, 1, 0, 1, 2, 3, 2, 3, 2, 3, 2, 3, 0, 1};
    /**
     * When true, the current screen repaints its cached picture into the back buffer; setState and
     * most key handlers set it.
     */
    public static boolean screenDirty = true;
    private static Graphics mainGraphics = null;
    /**
     * 136 by 136 image, 17 tiles of 8 pixels each way. During play it is a wrapping tile cache;
     * other screens draw their whole picture into its top-left 128 by 128 and copy that to the
     * screen.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Set by ensureBackBuffer because any screen drawing into the buffer spoils the tile cache.
     * The next updateTileCache then redraws every visible tile and clears the flag.
     */
    private static boolean backBufferDirty;
    /**
     * Tile range last written to the cache, kept so that updateTileCache draws only newly exposed
     * rows and columns.
     */
    private static int drawnMinTileX;
    private static int drawnMinTileY;
    private static int drawnMaxTileX;
    private static int drawnMaxTileY;
    /**
     * The first object of type 0 in the level data. clearObjects resets it to null so the next
     * load picks a new one.
     */
    public static GameObject player;
    public static int maxObjects = 100;
    /**
     * Slots may hold null after removeObject. objectCount is the highest slot used so far, not the
     * live count, so loops scan up to it and skip nulls.
     */
    public static GameObject[] objects = new GameObject[maxObjects];
    public static int objectCount;
    /**
     * Draw list rebuilt every frame in ascending depth order.
     */
    public static GameObject[] sortedObjects = new GameObject[maxObjects];
    public static int sortedCount;
    /**
     * Stack of slots emptied by removeObject; addObject reuses these before it appends.
     */
    public static int[] freeSlots = new int[maxObjects];
    public static int freeSlotCount = 0;
    /**
     * 14 bytes per level object: action and subState bytes, posX and posY shorts, and status and
     * flags ints, all little-endian. It is filled on a fresh load and replayed on a restart.
     */
    public static byte[] objectSaveData = new byte[maxObjects * 14];
    /**
     * Indexed by saveIndex; removeObject writes -1 there.
     */
    public static byte[] objectFlags = new byte[maxObjects];
    public static int currentLevel;
    /**
     * Ranges 1 to 8 and is stored minus one at save byte 13.
     */
    public static int unlockedLevels;
    private static byte[] levelData;
    /**
     * Pack file for each level index: levels 0 to 2 and 7 share "/3", and levels 3 to 6 share
     * "/4".
     */
    private static String[] levelResourcePaths = {"/3", "/3", "/3", "/4", "/4", "/4", "/4", "/3"};
    /**
     * tickLoading sets this only while sprite sets 1 and 4 of "/2" are loading.
     */
    public static boolean specialLevelFlag = false;
    /**
     * Size in tiles of the last map layer read; readMapLayer overwrites both on every read.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Width of the background layer, captured right after that layer is read.
     */
    private static int mapStride;
    /**
     * Map size in pixels at 8 per tile, used to clamp the camera.
     */
    private static int worldWidth;
    private static int worldHeight;
    /**
     * One byte per cell. The collision layer is the one getTile and setTile access; bytes of 255
     * in it are turned into 0 at load.
     */
    private static byte[] foregroundMap;
    private static byte[] collisionMap;
    private static byte[] backgroundMap;
    /**
     * Flag passed to Sprite.load for each sprite slot.
     */
    static byte[] spriteKinds = {1, 1, 2, 1, 2, 1, 1, 2, 1, 1};
    /**
     * Flag passed to Sprite.load for a tile set, indexed by the tile set's number from
     * spriteIndexTable.
     */
    static byte[] spriteCounts = {2, 2, 2, 2};
    /**
     * Table 0 holds the interface text and is loaded on the logo screen. Table 1 + level holds the
     * current level's text and is freed by unloadLevel.
     */
    private static String[][] stringTables = new String[9][];
    /**
     * Path of the open pack. It survives closeResource, so seekChunk can reopen the stream, and
     * openResource on the same path returns at once.
     */
    private static String resourceBase;
    private static InputStream resourceStream;
    /**
     * Bytes consumed since the current file was opened. skipBytes compares it with the target
     * offset to decide between skipping ahead and reopening the file.
     */
    private static int streamPos;
    /**
     * entryCount entries are spread over chunkCount files: the file named by the path, then the
     * path plus ".1", ".2" and so on. chunkStarts holds the first entry of each file, and
     * chunkOffsets holds the start offsets of the current file's entries plus one end offset.
     */
    private static short entryCount;
    private static int[] chunkOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int currentChunk;
    /**
     * Scratch buffer that skipBufferedBytes reads into, created on first use.
     */
    private static byte[] skipBuffer;
    /**
     * Save record. Byte 8 is difficulty, 13 is unlocked levels minus one, and short 14 is the
     * checkpoint flag. Shorts 16, 18 and 20 hold player x, y and facing, byte 23 is trialFlag, and
     * shorts 27, 29 and 31 hold stats. Best scores start at byte 33, at 33 + difficulty * 16 +
     * level * 2.
     */
    static byte[] saveBuffer = new byte[200];
    /**
     * Key bit sets from keyToFlag. Presses arriving between frames collect in
     * keysPressedThisFrame; endFrameInput moves them into keysPressed, which isPressed reads
     * during the next paint, so each press is seen for exactly one frame.
     */
    static int keysPressed;
    static int keysPressedThisFrame;
    /**
     * keysDown follows the keys currently held. keysDownPrev is its copy from the end of the last
     * frame, and isHeld reads it.
     */
    static int keysDown;
    static int keysDownPrev;
    /**
     * holdCounter counts frames the same non-zero key set has been held and is reset to -1 on any
     * change. frameCounter counts frames since the last press.
     */
    static int holdCounter;
    static int keysReleasedThisFrame;
    static int frameCounter;
    /**
     * Flag of the next key checkCombo waits for; it starts at the flag of key code 49.
     */
    static int nextComboKey = 2;

    /**
     * Starts in state 18 so the first paint loads the logo. It then loads the sound clips and
     * reads any existing save record into saveBuffer; with no record the buffer stays all zeros.
     */
    GameScreen() {
        paused = false;
        gameState = 18;
        stateTimer = 0;
        loadSound();
        persistSave(false);
    }

    @Override
    protected final void hideNotify() {
        paused = true;
        stopSound();
        if (gameState == 8 && messageShowTimer <= 0) {
            menuCursor = 0;
            setState(14);
        }
    }

    @Override
    protected final void showNotify() {
        paused = false;
        if (gameState == 14 && !showingDialog) {
            menuCursor = 0;
        }
        clearInput();
        if (gameState != 20 && gameState != 9) {
            stateTimer = 0;
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        // Exceptions from any handler are caught and dropped here; that frame then skips
        // endFrameInput.
        try {
            currentGraphics = graphics;
            GameObject.graphics = graphics;
            stateTimer++;
            // Sound 0 starts on the first frame in the menu or the title after stateInitPending
            // was set. Clearing the flag makes it play only once.
            if (stateInitPending && (gameState == 20 || gameState == 2)) {
                playSound(0);
                stateInitPending = false;
            }

            // Each state has one handler that both draws and reads input. States 0 and 18 share
            // updateLogoScreen, 2 and 23 share the menu, and 12 and 13 share the dialog screen.
            switch (gameState) {
                case 0 -> updateLogoScreen();
                case 3 -> goToMenu();
                case 4 -> updateHighScoresScreen();
                case 5 -> updateHelpScreen();
                case 6 -> showInfoScreen();
                case 7 -> {
                    // The promo screen stops any sound on every frame it is shown.
                    stopSound();
                    updatePromoScreen();
                }
                case 8 -> updateGameplay();
                case 9 -> updateLevelLoad();
                case 2, 23 -> drawMenu();
                case 12, 13 -> drawDialogScreen();
                case 14 -> drawPauseMenu();
                case 15 -> drawScoreScreen();
                case 19 -> updateSplashScreen();
                case 20 -> updateTitleScreen();
                case 21 -> updateStartupScreen();
                case 22 -> showIntroScreen();
                case 18 -> updateLogoScreen();
                case 100 -> updateEndingText();
            }

            currentGraphics = null;
            // Runs after the handler, so the presses it just read are replaced by those that
            // arrived during this frame.
            endFrameInput();
        } catch (Exception e) {
        }
    }

    public static final void setState(int state) {
        screenDirty = true;
        // Drops the back buffer when the promo screen opens; ensureBackBuffer creates a new one
        // the next time a screen draws offscreen.
        if (state == 7) {
            backGraphics = null;
            backBuffer = null;
        }

        // Leaving for level load, pause or promo stops sound; the dialog and score screens play
        // sounds 4 and 3.
        switch (state) {
            case 9, 14, 7 -> stopSound();
            case 12 -> playSound(4);
            case 15 -> playSound(3);
            case 2 -> {
                // Coming from the info, help, high-scores or title screen keeps the current
                // menu. Any other entry picks menu 0 when only one level is open, else menu 3, and
                // sets stateInitPending so paint starts sound 0.
                if (gameState != 6 && gameState != 5 && gameState != 4 && gameState != 20) {
                    if (unlockedLevels == 1) {
                        menuId = 0;
                    } else {
                        menuId = 3;
                    }
                    stateInitPending = true;
                    break;
                }
                break;
            }
            // Entering play from level load starts level music: sound 1 for levels 0 to 2 and 7,
            // sound 2 for the others. A restart through startLevel comes from another state and
            // plays nothing.
            case 8 -> {
                if (gameState == 9) {
                    if (currentLevel < 3 || currentLevel == 7) {
                        playSound(1);
                    } else {
                        playSound(2);
                    }
                }
            }
            default -> {
                break;
            }
        }

        // Assigned last so the cases above can still test the state being left.
        stateTimer = 0;
        gameState = state;
    }

    @Override
    public final void run() {
        // One pass per frame until something sets state 11: time the frame, request a repaint,
        // wait out the rest of 66 ms, then act on any pending promo link.
        while (gameState != 11) {
            prevFrameTime = frameTime;
            frameTime = System.currentTimeMillis();
            // Play time accrues only during gameplay, after its first frame, with no message
            // frozen on screen, and only when the clock moved forward.
            if (gameState == 8 && stateTimer > 0 && frameTime > prevFrameTime && messageShowTimer <= 0) {
                levelStats[3] += frameTime - prevFrameTime;
            }

            if (!paused) {
                repaint();
            }

            // Yields until 66 ms have passed since the frame began, about 15 frames a second. The
            // second test ends the wait if the clock is set back.
            while (System.currentTimeMillis() - frameTime < 66L && System.currentTimeMillis() >= frameTime) {
                Thread.yield();
            }

            // A link chosen on the promo screen sets state 11, which ends the loop after this
            // pass. The pending link is cleared before the request, so it is sent only once.
            if (PromoScreen.pendingUrl != null) {
                setState(11);
                try {
                    String url = PromoScreen.pendingUrl;
                    PromoScreen.pendingUrl = null;
                    GLoftASCR.instance.platformRequest(url);
                } catch (Exception e) {
                }
            }
        }

        // Reached once state 11 ends the loop, whether it came from the exit item, a promo link or
        // any other setter.
        GLoftASCR.instance.destroyApp(true);
    }

    public final void resumeGame() {
        if (paused) {
            paused = false;
        }
    }

    public final void pauseGame() {
        // run keeps timing frames but stops repainting until resumeGame or showNotify clears the
        // flag.
        paused = true;
    }

    private static void setClipRect(int x, int y, int width, int height) {
        currentGraphics.setClip(x, y, width, height);
    }

    /**
     * Reads all eleven clips up front and builds one Sound from clip 0 at gain 120. If anything
     * fails, sound stays null, and the later calls on it throw inside playSound and stopSound,
     * which ignore the exception.
     */
    public static final void loadSound() {
        try {
            openResource("/7");
            soundData = new byte[11][];
            for (int i = 0; i < 11; i++) {
                soundData[i] = readChunk(i);
            }
            closeResource();
            sound = new Sound(soundData[0], 1);
            sound.setGain(120);
        } catch (Exception e) {
        }
    }

    /**
     * Re-initializes the single Sound with the chosen clip, so a new sound cuts off the one
     * playing, then plays it once.
     */
    public static final void playSound(int index) {
        if (!soundEnabled) {
            return;
        }
        try {
            sound.init(soundData[index], 1);
            sound.play(1);
        } catch (Exception e) {
        }
    }

    /**
     * Stops only when getState returns 0; any other state is left alone.
     */
    private static void stopSound() {
        if (!soundEnabled) {
            return;
        }
        try {
            if (sound.getState() == 0) {
                sound.stop();
            }
        } catch (Exception e) {
        }
    }

    private static void showInfoScreen() {
        // Shows body text 39 with a page counter. Confirm pages through it via drawTextPage, and
        // the flag of key code -7 returns to the menu at page 0.
        titleTextId = 0;
        bodyTextId = 39;
        showPageCounter = true;
        drawTextPage();
        drawCaption(getString(0, 28), getString(0, 27));
        if (isPressed(262144)) {
            pageIndex = 0;
            setState(2);
        }
    }

    /**
     * Shows the intro text without a counter and starts loading level currentLevel once the player
     * pages past the last page.
     */
    private static void showIntroScreen() {
        titleTextId = 0;
        bodyTextId = 0;
        showPageCounter = false;
        if (drawTextPage()) {
            pageIndex = 0;
            setState(9);
        }
        drawBackdrop();
    }

    /**
     * Zeroes all camera motion, then snaps, which also puts the focus back on the player.
     */
    private static void resetCamera() {
        cameraY = 0;
        cameraX = 0;
        targetCameraY = 0;
        targetCameraX = 0;
        cameraVelY = 0;
        cameraVelX = 0;
        cameraFrozen = false;
        cameraMaxSpeedX = 0;
        updateCamera(MODE_SNAP);
    }

    /**
     * Builds a target from the focus, any override, focus target or forced value, steps the camera
     * towards it, then clamps to the world and to the optional bounds and publishes viewRect.
     * Gameplay calls it with MODE_SMOOTH after drawing; resetCamera calls it with MODE_SNAP.
     */
    public static final void updateCamera(int mode) {
        if ((mode & MODE_SNAP) != 0) {
            player.reset();
            cameraFocus = player;
            GameObject.focusTarget = null;
            cameraOverride = null;
        }

        if (!cameraFrozen) {
            int lockedX = 0;
            int lockedY = 0;
            // The player in action 29 or 30 keeps the horizontal catch-up running even while
            // standing still.
            boolean snapFocus = (cameraFocus == player && (cameraFocus.action == 29 || cameraFocus.action == 30));

            if (cameraOverride != null) {
                // Mode 0 fixes both axes at the override's anchor offset. For example, anchor[2]
                // 40 pixels right of the override's posX gives targetCameraX = focus posX - 40.
                // Mode 2 does this per axis only for offsets above 1; an offset of exactly 1 locks
                // the axis at its previous target, and smaller offsets leave it free.
                switch (cameraOverride.cameraMode) {
                    case 0 -> {
                        targetCameraX = cameraFocus.posX - (cameraOverride.anchor[2] - cameraOverride.posX);
                        targetCameraY = cameraFocus.posY - (cameraOverride.anchor[3] - cameraOverride.posY);
                        snapFocus = true;
                        lockedY = 1;
                        lockedX = 1;
                    }
                    case 2 -> {
                        int offsetX = cameraOverride.anchor[2] - cameraOverride.posX;
                        int offsetY = cameraOverride.anchor[3] - cameraOverride.posY;
                        if (offsetX == 1) {
                            lockedX = 1;
                        } else if (offsetX > 1) {
                            targetCameraX = cameraFocus.posX - offsetX;
                            lockedX = 1;
                        }

                        if (offsetY == 1) {
                            lockedY = 1;
                        } else if (offsetY > 1) {
                            targetCameraY = cameraFocus.posY - offsetY;
                            lockedY = 1;
                        }
                    }
                }
            }

            // A forced value wins over everything for one update and is then consumed.
            if (forcedCameraX != 0) {
                targetCameraX = forcedCameraX;
                forcedCameraX = 0;
            } else if (lockedX == 0) {
                // When a focus target is under 64 pixels away, or is the primary target, the view
                // centres on the midpoint. For example, a focus at 200 and a target at 240 give
                // 220 - 64 = 156.
                if (GameObject.focusTarget != null
                        && (Math.abs(GameObject.focusTarget.posX - cameraFocus.posX) < 64
                        || GameObject.focusTarget == GameObject.primaryTarget)) {
                    targetCameraX = (GameObject.focusTarget.posX + cameraFocus.posX) / 2 - 64;
                } else if (cameraFocus == player && (cameraFocus.action == 29 || cameraFocus.action == 30 || cameraFocus.action == 16)) {
                    // In actions 29, 30 and 16 the player is centred horizontally.
                    targetCameraX = cameraFocus.posX - 64;
                } else {
                    // Otherwise the focus sits 96 pixels into the view when facing left and 32
                    // when facing right, leaving more room ahead of it.
                    targetCameraX = cameraFocus.facingLeft ? (cameraFocus.posX - 96) : (cameraFocus.posX - 32);
                }
            }

            if (forcedCameraY != 0) {
                targetCameraY = forcedCameraY;
                forcedCameraY = 0;
            } else if (lockedY == 0) {
                // Without vertical tracking and outside a snap, the target moves only for actions
                // 13 and 14, which centre the focus. Otherwise the focus sits 76 pixels down the
                // view.
                if (!GameObject.verticalTracking && (mode & MODE_SNAP) == 0) {
                    if (cameraFocus.action == 13 || cameraFocus.action == 14) {
                        targetCameraY = cameraFocus.posY - 64;
                    }
                } else {
                    targetCameraY = cameraFocus.posY - 76;
                }

                // Keeps the focus's bounds at least 16 pixels from the top and bottom of the view.
                // Example: bounds[3] of 300 with target 150 exceeds 150 + 112, so the target
                // becomes 300 + 16 - 128 = 188.
                if (cameraFocus.bounds[1] < targetCameraY + 16) {
                    targetCameraY = cameraFocus.bounds[1] - 16;
                } else if (cameraFocus.bounds[3] > 128 + targetCameraY - 16) {
                    targetCameraY = cameraFocus.bounds[3] + 16 - 128;
                }
            }

            // lastFocusKind is updated on every call, so the increment below applies only on the
            // single update where the kind changed.
            if (GameObject.freeLook) {
                cameraMaxSpeedX = 28;
            } else {
                if (lastFocusKind == cameraFocus.kind) {
                    cameraMaxSpeedX = 14;
                } else if (cameraMaxSpeedX < 28) {
                    cameraMaxSpeedX++;
                }
            }
            lastFocusKind = cameraFocus.kind;

            // A snap places the camera exactly on the target and clears all four bounds.
            if ((mode & MODE_SNAP) != 0) {
                cameraX = targetCameraX;
                cameraY = targetCameraY;
                cameraVelX = 0;
                cameraVelY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            } else {
                // Horizontal catch-up is skipped while the focus stands still and nothing else
                // asks for movement, so the view only drifts back while the focus moves.
                if (cameraFocus.velocityX == 0 && (mode & MODE_NO_LAG) == 0 && GameObject.focusTarget == null
                        && !snapFocus && !GameObject.freeLook) {
                    cameraVelX = 0;
                } else {
                    // Moves half the remaining gap, capped: a gap of 100 with a cap of 14 moves 14
                    // pixels.
                    cameraVelX = clampDelta(targetCameraX - cameraX, cameraMaxSpeedX);
                }

                cameraVelY = clampDelta(targetCameraY - cameraY, 28);
                cameraX += cameraVelX;
                cameraY += cameraVelY;
            }
        }

        // World clamps apply to frozen, forced and snapped cameras alike; with worldWidth 400 the
        // largest cameraX is 272.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > worldWidth - 128) {
            cameraX = worldWidth - 128;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > worldHeight - 128) {
            cameraY = worldHeight - 128;
        }

        // Optional bounds are applied after the world clamp, so they win when the two disagree.
        if (cameraMinX > 0 && cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraMaxX > 0 && cameraX > cameraMaxX - 128) {
            cameraX = cameraMaxX - 128;
        }

        if (cameraMinY > 0 && cameraY < cameraMinY) {
            cameraY = cameraMinY;
        } else if (cameraMaxY > 0 && cameraY > cameraMaxY - 128) {
            cameraY = cameraMaxY - 128;
        }

        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 128;
        viewRect[3] = cameraY + 128;
    }

    /**
     * Integer halving truncates toward zero, so a gap of 1 or -1 gives no step and the camera can
     * rest one pixel off target; a gap of -3 gives -1.
     */
    private static int clampDelta(int delta, int limit) {
        int step = delta / 2;
        if (step > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    public static final void setCameraOverride(GameObject obj) {
        cameraOverride = obj;
    }

    public static final void clearCameraOverride() {
        cameraOverride = null;
    }

    /**
     * Draws up to two labels on the bottom 12 rows, one aligned left and one right; a null label
     * skips that side. In the pause menu the strip is blacked out first because the frozen game
     * frame lies behind it.
     */
    static final void drawCaption(String rightLabel, String leftLabel) {
        currentGraphics.setClip(0, 116, 128, 12);
        if (gameState == 14) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 113, 128, 15);
        }
        if (leftLabel != null) {
            textRenderer.drawString(currentGraphics, leftLabel, 1, 127, 36);
        }
        if (rightLabel != null) {
            textRenderer.drawString(currentGraphics, rightLabel, 127, 127, 40);
        }
    }

    /**
     * Draws frame 2 of sprite set 1 once the title screen has loaded that set; before then it
     * draws nothing.
     */
    private static void drawBackdrop() {
        if (spriteSets[1] != null) {
            currentGraphics.setClip(0, 0, 128, 128);
            spriteSets[1].drawFrame(currentGraphics, 2, 0, 4, 124, 0, 0, 0);
        }
    }

    /**
     * The new-game prompt on the main menu (item 13 in state 2) shows text 9 over the full
     * gradient. Every other confirmation shows text 24 in a bordered box drawn over what is
     * already there.
     */
    private static void drawDialogBox() {
        int textId;
        if (menuItems[menuId][menuCursor] == 13 && gameState == 2) {
            textId = 9;
            drawBackground();
        } else {
            textId = 24;
            currentGraphics.setClip(9, 34, 111, 61);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(9, 34, 110, 60);
            currentGraphics.setColor(16777215);
            currentGraphics.drawRect(9, 34, 110, 60);
        }
        textRenderer.drawText(currentGraphics, getString(0, textId), 64, 64, 3);
        drawCaption(getString(0, 26), getString(0, 25));
    }

    /**
     * State 12 shows text 35 under heading 46. The flag of key code -7 unloads the level and
     * returns to the menu, while the confirm flags (key codes -6, -5 and 53) restart it through
     * startLevel(true). State 13 shows text 6 and, on confirm, returns to the menu or opens the
     * promo screen.
     */
    private static void drawDialogScreen() {
        if (gameState == 12) {
            if (screenDirty) {
                beginOffscreen();
                drawBackground();
                textRenderer.drawString(currentGraphics, getString(0, 46), 64, 7, 3);
                textRenderer.drawText(currentGraphics, getString(0, 35), 64, 64, 3);
                drawCaption(getString(0, 26), getString(0, 25));
                screenDirty = false;
                endOffscreen();
            }

            if (isPressed(262144)) {
                menuCursor = 0;
                unloadLevel();
                setState(2);
            } else if (isPressed(196640)) {
                startLevel(true);
            }
        } else {
            if (screenDirty) {
                beginOffscreen();
                drawBackground();
                textRenderer.drawText(currentGraphics, getString(0, 6), 64, 64, 3);
                drawCaption(null, getString(0, 27));
                screenDirty = false;
                endOffscreen();
            }

            if (isPressed(196640)) {
                if (!PromoScreen.enabled) {
                    setState(2);
                } else {
                    setState(7);
                    activateFullVersion();
                }
            }
        }

        // The promo screen has no back buffer, since setState(7) released it, so the copy is
        // skipped there.
        if (gameState != 7) {
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    private static void updateHighScoresScreen() {
        titleTextId = 16;
        bodyTextId = 44;
        showPageCounter = true;

        // The page is rebuilt only while statsText is empty. For example, level 8 at difficulty 1
        // is read from byte 33 + 16 + 14 = 63.
        if (statsText == "") {
            int sum = 0;
            for (int row = 0; row < 7; row++) {
                // scoreDifficulty selects a difficulty row of best scores. Levels 1..7 are listed,
                // then level 8 after a blank line, then the sum.
                statsText = statsText + "^" + getMenuString(2, 0) + " " + (row + 1) + " : {" + readShort(saveBuffer, 33 + scoreDifficulty * 16 + row * 2) + "}";
                sum += readShort(saveBuffer, 33 + scoreDifficulty * 16 + row * 2);
            }
            statsText = statsText + "^^" + getMenuString(2, 0) + " " + 8 + " : {" + readShort(saveBuffer, 33 + scoreDifficulty * 16 + 2 * 7) + "}";
            sum += readShort(saveBuffer, 33 + scoreDifficulty * 16 + 2 * 7);
            statsText = statsText + "^" + getString(0, 33) + " : {" + sum + "}";
        }

        drawPagedText(statsText);
        textRenderer.drawString(currentGraphics, "< " + getString(0, 36 + scoreDifficulty) + " >", 64, 21, 3);
        drawCaption(getString(0, 28), getString(0, 27));

        // Leaving resets statsText so the next visit re-reads the save, which may have changed by
        // then.
        if (isPressed(262144)) {
            pageIndex = 0;
            setState(2);
            screenDirty = true;
            statsText = "";
        } else if (isPressed(8256)) {
            // Left and right cycle through difficulties 0..2 and force the text to be rebuilt.
            scoreDifficulty = (1 + scoreDifficulty) % 3;
            screenDirty = true;
            statsText = "";
        } else if (isPressed(4112)) {
            scoreDifficulty--;
            if (scoreDifficulty < 0) {
                scoreDifficulty = 2;
            }
            screenDirty = true;
            statsText = "";
        }
    }

    /**
     * Shows text 45 under heading 17 with a page counter. Back returns to the pause menu when the
     * screen was opened during a level.
     */
    private static void updateHelpScreen() {
        titleTextId = 17;
        bodyTextId = 45;
        showPageCounter = true;
        drawTextPage();
        drawCaption(getString(0, 28), getString(0, 27));
        if (isPressed(262144)) {
            pageIndex = 0;
            if (returnToPauseMenu) {
                setState(14);
            } else {
                setState(2);
            }
        }
    }

    /**
     * On the info screen, the first "X.X.X" in the text is replaced by the MIDlet-Version
     * application property before paging.
     */
    private static boolean drawTextPage() {
        String text = getString(0, bodyTextId);
        if (gameState == 6) {
            int indexOf = text.indexOf("X.X.X");
            text = text.substring(0, indexOf)
                    + GLoftASCR.instance.getAppProperty("MIDlet-Version")
                    + text.substring(indexOf + 5);
        }
        return drawPagedText(text);
    }

    /**
     * Redraws the page into the back buffer only when dirty, copies it to the screen every frame,
     * and turns pages. Returns true only when a turn wraps from the last page back to page 0.
     */
    private static boolean drawPagedText(String text) {
        if (screenDirty) {
            beginOffscreen();
            drawBackground();

            int textY;
            // The text area is 10 lines, 9 under a heading, and one fewer again with a page
            // counter. Sprite.firstLine makes drawText start at the current page.
            if (titleTextId > 0) {
                textRenderer.drawString(currentGraphics, getString(0, titleTextId), 64, 4, 17);
                Sprite.linesPerPage = 9;
                textY = 18;
            } else {
                Sprite.linesPerPage = 10;
                textY = 4;
            }

            if (showPageCounter) {
                Sprite.linesPerPage--;
            }

            Sprite.firstLine = pageIndex * Sprite.linesPerPage;
            if (gameState == 100) {
                textRenderer.drawText(currentGraphics, text, 64, 64, 3);
            } else {
                textRenderer.drawText(currentGraphics, text, 64, textY, 17);
            }

            // Sprite.lineCount, left by the drawText call, gives the page total rounded up: 25
            // lines at 8 per page give 1 + 24 / 8 = 4.
            pageCount = 1 + (Sprite.lineCount - 1) / Sprite.linesPerPage;
            // Both paging settings go back to 0 before the counter is drawn, so the counter itself
            // is not paged.
            Sprite.linesPerPage = 0;
            Sprite.firstLine = 0;
            if (showPageCounter && gameState != 100) {
                textRenderer.drawText(currentGraphics,
                        (1 + pageIndex) + " / " + pageCount,
                        64, 127, 33);
            }

            screenDirty = false;
            endOffscreen();
        }

        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);

        // On the startup screen, pages turn by themselves every 25 frames; elsewhere the confirm
        // flags turn them. With 3 pages, turns go 0, 1, 2, then wrap to 0 and return true.
        if ((gameState == 21 && stateTimer % 25 == 0)
                || (gameState != 21 && isPressed(196640))) {
            pageIndex = (1 + pageIndex) % pageCount;
            stateTimer = 0;
            screenDirty = true;
            if (pageIndex == 0) {
                return true;
            }
            // After any turn except the last, input is cleared so no key state carries into the
            // new page.
            clearInput();
        }

        return false;
    }

    private static void updatePromoScreen() {
        PromoScreen.paint(currentGraphics);

        // Maps the first matching key group to a PromoScreen button code. The checks run in this
        // order, so digits 2, 4, 5, 6 and 8 are taken as directions or confirm before the digit
        // branch.
        int button = 0;
        if (isPressed(16388)) {
            button = 21;
        } else if (isPressed(33024)) {
            button = 32;
        } else if (isPressed(4112)) {
            button = 23;
        } else if (isPressed(8256)) {
            button = 24;
        } else if (isPressed(262144)) {
            button = 26;
        } else if (isPressed(196640)) {
            button = 25;
        } else if (isPressed(1024)) {
            button = 11;
        } else if (isPressed(1023)) {
            // The remaining digits give their value plus one: key 51 has flag 8, bit index 3, so
            // it gives button 4.
            button = 1 + highestBitIndex(keysPressed) - highestBitIndex(1);
        }

        // A true result from PromoScreen hands control back to the menu.
        if (PromoScreen.handleKey(button)) {
            setState(2);
        }
    }

    /**
     * Binary search over bit positions: it first picks the upper or lower 16 bits, then narrows by
     * 8, 4, 2 and 1 positions. For 512 it passes 2^8, fails 2^12 and 2^10, then passes 2^9, giving
     * 9. Zero, one and negative values give 0.
     */
    public static final int highestBitIndex(int value) {
        int threshold;
        int result;

        if (value >= 65536) {
            result = 16;
            threshold = 16777216;
        } else {
            result = 0;
            threshold = 256;
        }

        if (value >= threshold) {
            result += 8;
            threshold <<= 4;
        } else {
            threshold >>= 4;
        }

        if (value >= threshold) {
            result += 4;
            threshold <<= 2;
        } else {
            threshold >>= 2;
        }

        if (value >= threshold) {
            result += 2;
            threshold <<= 1;
        } else {
            threshold >>= 1;
        }

        if (value >= threshold) {
            result++;
        }

        return result;
    }

    /**
     * The first call in a run stores trialFlag 1 at save byte 23, writes the record and drops the
     * new icon. Every call then opens the promo screen with text 34.
     */
    public static final void activateFullVersion() {
        if (!saveLoaded) {
            trialFlag = 1;
            saveLoaded = true;
            writeByte(saveBuffer, 23, trialFlag);
            persistSave(true);
            newIconImage = null;
        }
        PromoScreen.open(getString(0, 34), 0);
    }

    private static void drawPauseMenu() {
        returnToPauseMenu = true;
        if (stateTimer == 1) {
            // Draw the frozen game frame once behind the menu
            setClipRect(0, 0, 128, 128);
            // messageShowTimer is set to 1 for this one draw so drawGameFrame takes its message
            // path and leaves out the backdrop; it is then put back to 0.
            messageShowTimer = 1;
            drawGameFrame();
            messageShowTimer = 0;
        }
        // After the first frame only the menu box is repainted, over whatever the screen already
        // holds.
        currentGraphics.setClip(17, 12, 95, 81);
        currentGraphics.setColor(0);
        currentGraphics.fillRect(17, 12, 94, 80);
        currentGraphics.setColor(-1);
        currentGraphics.drawRect(17, 12, 94, 80);
        textRenderer.palette = 0;
        drawMenuItems(1, 64, 19);
        if (showingDialog) {
            drawDialogBox();
        } else {
            handleMenuSelection(1, menuItems[1].length);
        }
        // handleMenuInput runs even while the dialog is open, since it is what closes the dialog.
        handleMenuInput(1);
    }

    /**
     * Collects visible objects, objects flagged 16 or 256, and the player unless it carries flag
     * 128, then draws them from low depth to high, so higher depths end up on top. Each object's
     * attachment is drawn right after it, and the overlays are drawn after all sprites.
     */
    private static void collectSortedObjects() {
        setClipRect(0, 0, 128, 128);
        sortedCount = 0;

        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null
                    && (objects[i].isVisible()
                    || (objects[i].flags & 16) != 0
                    || (objects[i].flags & 256) != 0)) {
                insertSortedObject(objects[i]);
            }
        }

        if ((player.flags & 128) == 0) {
            insertSortedObject(player);
        }

        for (int i = 0; i < sortedCount; i++) {
            GameObject obj = sortedObjects[i];
            obj.draw();
            if (obj.attachment != null && obj.attachment.isVisible() && (obj.attachment.flags & 128) == 0) {
                obj.attachment.draw();
            }
        }

        for (int i = 0; i < sortedCount; i++) {
            drawObjectOverlay(sortedObjects[i]);
        }
    }

    /**
     * Insertion sort: the new object goes before the first entry of equal or greater depth, so
     * among equal depths the last inserted is drawn first. The player is inserted last, so it lies
     * beneath objects of its own depth.
     */
    private static void insertSortedObject(GameObject obj) {
        int pos;
        for (pos = 0; pos < sortedCount && sortedObjects[pos].depth < obj.depth; pos++) {
        }
        for (int shift = sortedCount; shift > pos; shift--) {
            sortedObjects[shift] = sortedObjects[shift - 1];
        }
        sortedObjects[pos] = obj;
        sortedCount++;
    }

    private static void updateObjects() {
        player.update();

        if (player.companion != null) {
            player.companion.update();
        }
        if (player.attachment != null) {
            player.attachment.update();
        }

        for (int i = 0; i < objectCount; i++) {
            // Objects flagged 256 are skipped, as are those with activity 2 or more or with flag
            // 32, unless flag 16 forces an update.
            if (objects[i] != null && (objects[i].flags & 256) == 0
                    && ((objects[i].activity < 2 && (objects[i].flags & 32) == 0)
                    || (objects[i].flags & 16) != 0)) {
                objects[i].update();

                // The slot is checked for null again after each update, so a slot emptied during
                // the update is skipped.
                if (objects[i] != null && objects[i].companion != null) {
                    objects[i].companion.update();
                }
                if (objects[i] != null && objects[i].attachment != null) {
                    objects[i].attachment.update();
                }
            }
        }
    }

    private static void updateGameplay() {
        // The 1, 0, 2, 6 sequence turns the cheat on, and the flag of key code 42 toggles free
        // look.
        if (checkCombo()) {
            GameObject.cheatEnabled = true;
        }
        if (isPressed(2048)) {
            GameObject.freeLook = !GameObject.freeLook;
        }

        // A message on screen freezes every object update, while drawing continues.
        if (messageShowTimer <= 0) {
            updateObjects();
        }

        drawGameFrame();

        // Pauses on the flag of key code -6, but only with no message up and the letterbox at
        // rest.
        if (messageShowTimer <= 0 && isPressed(131072) && letterboxTarget == letterboxHeight) {
            menuCursor = 0;
            setState(14);
        }

        // The camera moves after drawing, so each frame shows the camera position from the
        // previous update.
        updateCamera(MODE_SMOOTH);
    }

    /**
     * Paints back to front: tiles from the cache, then sorted objects and their overlays, the
     * health bar, the backdrop unless a message is showing, the letterbox bars, and finally the
     * message banner.
     */
    private static void drawGameFrame() {
        updateTileCache(cameraX * (-17 + mapWidth) / (-17 + mapWidth),
                cameraY * (-17 + mapHeight) / (-17 + mapHeight));
        collectSortedObjects();
        drawHealthBar();
        if (messageShowTimer <= 0) {
            drawBackdrop();
        }
        updateLetterbox();
        if (messageShowTimer > 0) {
            updateMessage();
        }
    }

    public static final void incrementStat(int index) {
        levelStats[index]++;
    }

    public static final void resetStats() {
        for (int i = 0; i < 5; i++) {
            levelStats[i] = 0;
        }
    }

    private static void drawScoreScreen() {
        // Redraws on entry and every 4 frames up to frame 20. Row i appears once stateTimer passes
        // i * 4, so the rows show one after another.
        if ((screenDirty || stateTimer % 4 == 0) && stateTimer <= 20) {
            beginOffscreen();
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            textRenderer.drawString(currentGraphics, getString(0, 47), 64, 5, 17);

            // Each redraw rebuilds levelStats[4] from scratch: row 0 assigns the reward, rows 1
            // and 2 subtract penalties, row 3 adds the time bonus, and row 4 shows the result.
            for (int i = 0; i < 5; i++) {
                if (stateTimer > i * 4) {
                    textRenderer.drawString(currentGraphics, getString(0, 40 + i), 1, 25 + i * 15, 20);
                    int value = levelStats[i];

                    switch (i) {
                        case 0 -> levelStats[4] = value * baseRewards[difficulty];
                        case 1 -> levelStats[4] -= value * 50;
                        case 2 -> levelStats[4] -= value * 10;
                        // The time bonus works in whole seconds. Up to 300 s, under 480 s or under
                        // 600 s gives the base plus tier 0, 1 or 2; 600 s or more gives nothing.
                        // Example at difficulty 1, with 10, 2 and 5 in rows 0 to 2 and 400 s: 1000
                        // - 100 - 50 + 300 + 150 = 1300.
                        case 3 -> {
                            value /= 1000;
                            if (value <= 300) {
                                levelStats[4] += baseScores[difficulty] + bonusTable[difficulty][0];
                            } else if (value < 480) {
                                levelStats[4] += baseScores[difficulty] + bonusTable[difficulty][1];
                            } else if (value < 600) {
                                levelStats[4] += baseScores[difficulty] + bonusTable[difficulty][2];
                            }
                        }
                    }

                    String text;
                    // Time prints as minutes, an apostrophe, then zero-padded seconds and a double
                    // quote: 400 s shows 6'40 and 65 s shows 1'05.
                    if (i == 3) {
                        text = "" + (value / 60) + "'";
                        int seconds;
                        if ((seconds = value % 60) < 10) {
                            text = text + "0";
                        }
                        text = text + seconds + "\"";
                    } else {
                        text = "" + value;
                    }

                    textRenderer.drawString(currentGraphics, text, 127, 25 + i * 15, 24);
                }
            }

            screenDirty = false;
            endOffscreen();
        }

        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);

        // At frame 20 the level is unloaded, the score replaces the stored best for this
        // difficulty and level if it is higher, the next level is unlocked (at most 8), and the
        // save is written.
        if (stateTimer == 20) {
            unloadLevel();
            short best = readShort(saveBuffer, 33 + difficulty * 16 + currentLevel * 2);
            if (levelStats[4] > best) {
                writeShort(saveBuffer, 33 + difficulty * 16 + currentLevel * 2, (short) levelStats[4]);
            }

            currentLevel++;
            if (unlockedLevels <= currentLevel) {
                unlockedLevels = currentLevel + 1;
            }
            if (unlockedLevels > 8) {
                unlockedLevels = 8;
            }

            writeByte(saveBuffer, 13, unlockedLevels - 1);
            persistSave(true);
        }

        // After frame 20 any key loads the next level. After the eighth level it resets to level 0
        // and shows ending texts 1 to 4 in state 100.
        if (stateTimer > 20) {
            drawCaption(null, getString(0, 27));
            if (anyKeyPressed()) {
                if (currentLevel < 8) {
                    setState(9);
                } else {
                    currentLevel = 0;
                    menuCursor = 0;
                    bodyTextId = 1;
                    setState(100);
                }
            }
        }
    }

    /**
     * Shows texts 1 to 4 in turn, each advancing once drawTextPage wraps, then opens dialog state
     * 13.
     */
    private static void updateEndingText() {
        titleTextId = 0;
        showPageCounter = false;
        if (bodyTextId == 1) {
            if (drawTextPage()) {
                bodyTextId = 2;
            }
        } else if (bodyTextId == 2) {
            if (drawTextPage()) {
                bodyTextId = 3;
            }
        } else if (bodyTextId == 3) {
            if (drawTextPage()) {
                bodyTextId = 4;
            }
        } else if (bodyTextId == 4 && drawTextPage()) {
            setState(13);
        }
        drawCaption(null, getString(0, 27));
    }

    /**
     * Draws a 64-pixel bar and a percentage; from total - 1 upwards it shows full. For example, 10
     * of 20 gives 32 pixels and 50%, and 19 of 20 shows 100%.
     */
    static final void drawProgressBar(int progress, int total) {
        if (progress >= total - 1) {
            progress = total;
        }
        currentGraphics.setClip(32, 96, 64, 22);
        currentGraphics.setColor(4737096);
        currentGraphics.fillRect(32, 96, 64, 2);
        if (progress > 0) {
            currentGraphics.setColor(16711680);
            currentGraphics.fillRect(32, 96, progress * 64 / total, 2);
        }
        textRenderer.drawString(currentGraphics, "" + (progress * 100 / total) + "%", 64, 104, 17);
    }

    /**
     * Both bars at 64 black out the screen, the level's string 0 serves as its heading, and the
     * bar follows stateTimer out of 20.
     */
    private static void drawLevelIntro() {
        letterboxTarget = 64;
        letterboxHeight = 64;
        updateLetterbox();
        textRenderer.drawText(currentGraphics, getString(currentLevel + 1, 0), 64, 10, 17);
        drawProgressBar(stateTimer, 20);
    }

    private static void updateLevelLoad() {
        boolean ready = tickLoading();

        drawLevelIntro();
        drawCaption(null, null);

        // When loading finishes, the checkpoint short is cleared, the camera, messages and stats
        // are reset, and the letterbox starts fully closed so it opens as play begins.
        if (ready) {
            writeShort(saveBuffer, 14, (short) 0);
            resetCamera();
            resetMessageState();
            resetStats();
            letterboxHeight = 128;
            letterboxTarget = 0;
            setState(8);
        }

        // Garbage is collected after every loading step.
        System.gc();
    }

    private static void drawMenu() {
        if (screenDirty) {
            beginOffscreen();
            drawBackground();

            if (menuId == 2) {
                menuStartY = 16;
            } else if (menuId == 4) {
                menuStartY = 40;
            } else {
                menuStartY = 18;
            }

            drawMenuItems(menuId, 64, menuStartY);

            if (showingDialog) {
                drawDialogBox();
            }

            screenDirty = false;
            endOffscreen();
        }

        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);

        // The new icon blinks, 4 frames on and 4 off, next to item 5 in trial mode. Its y of 18 +
        // i * 12 matches the row spacing from menuStartY 18.
        if (menuId != 1 && menuId != 2 && PromoScreen.enabled && trialFlag == 0
                && !showingDialog && stateTimer % 8 < 4) {
            for (int i = 0; i < menuItems[menuId].length; i++) {
                if (menuItems[menuId][i] == 5) {
                    currentGraphics.setClip(0, 0, 128, 128);
                    currentGraphics.drawImage(newIconImage, 104, 18 + i * 12, 0);
                }
            }
        }

        if (!showingDialog) {
            // In the level list only the unlocked levels can be selected.
            int selectionCount = menuId == 2 ? unlockedLevels : menuItems[menuId].length;
            handleMenuSelection(menuId, selectionCount);
        }

        handleMenuInput(menuId);
    }

    /**
     * Saves state, menu and cursor, then resets the cursor. It pairs with popState, and the four
     * slots bound how deep menus can nest.
     */
    public static final void pushState() {
        stackTop++;
        savedStates[stackTop] = gameState;
        savedMenus[stackTop] = menuId;
        savedCursors[stackTop] = menuCursor;
        menuCursor = 0;
    }

    /**
     * Restores straight into gameState without calling setState, so stateTimer, sounds and
     * screenDirty are left untouched.
     */
    public static final void popState() {
        gameState = savedStates[stackTop];
        menuId = savedMenus[stackTop];
        menuCursor = savedCursors[stackTop];
        stackTop--;
    }

    /**
     * Handles confirm and back for whichever menu is shown; while a dialog is open, only the
     * dialog's confirm or cancel is read.
     */
    private static void handleMenuInput(int menu) {
        if (showingDialog) {
            if (isPressed(262144)) {
                screenDirty = true;
                showingDialog = false;
                stateTimer = 0;
                return;
            }

            if (isPressed(196640)) {
                screenDirty = true;
                showingDialog = false;

                // Item 19 ends run's loop by setting state 11 directly, item 23 restarts the level
                // without restoring, and item 12 unloads the level and goes to the menu.
                if (menuItems[menu][menuCursor] == 19) {
                    gameState = 11;
                } else if (menuItems[menu][menuCursor] == 23) {
                    startLevel(false);
                } else if (menuItems[menu][menuCursor] == 12) {
                    menuCursor = 0;
                    unloadLevel();
                    returnToPauseMenu = false;
                    setState(2);
                } else if (menuItems[menu][menuCursor] == 13) {
                    // A new game opens the difficulty menu, 4, with originState 13, so the choice
                    // leads on to the intro screen.
                    pushState();
                    // A new game clears the unlock byte and the eight best-score shorts from byte
                    // 33, so the level list and those scores start empty from level 0.
                    newIconImage = null;
                    unlockedLevels = 1;
                    writeByte(saveBuffer, 13, 0);
                    for (int i = 0; i < 8; i++) {
                        writeShort(saveBuffer, 33 + i * 2, (short) 0);
                    }
                    stateTimer = 0;
                    pageIndex = 0;
                    currentLevel = 0;
                    originState = 13;
                    menuId = 4;
                }
            }
        } else {
            // Entering the cheat sequence on a menu unlocks all 8 levels.
            if (checkCombo()) {
                screenDirty = true;
                unlockedLevels = 8;
            }

            if (isPressed(262144)) {
                screenDirty = true;
                // Back leaves only the level list and the difficulty menu, both of which were
                // entered with pushState.
                if (menu == 2 || menu == 4) {
                    popState();
                }
            } else if (isPressed(196640)) {
                screenDirty = true;
                // Choosing a level loads it with no checkpoint; popState restores the menu that
                // was pushed before the level list.
                if (menu == 2) {
                    newIconImage = null;
                    System.gc();
                    currentLevel = menuCursor;
                    writeShort(saveBuffer, 14, (short) 0);
                    popState();
                    setState(9);
                } else if (menu == 4) {
                    // After a difficulty is chosen, originState decides the next step according to
                    // the item that opened this menu.
                    difficulty = (byte) menuCursor;
                    popState();
                    if (originState == 15) {
                        pushState();
                        menuId = 2;
                    } else {
                        setState(22);
                    }
                } else {
                    switch (menuItems[menu][menuCursor]) {
                        // Items 12, 19 and 23 wait for the dialog's confirmation before acting.
                        case 12, 19, 23 -> showingDialog = true;
                        case 13 -> {
                            showingDialog = true;
                            // Nothing to lose yet: confirm the new game at once
                            if (unlockedLevels == 1) {
                                // keysPressed still holds this frame's confirm flag, so the
                                // recursive call takes the dialog's confirm branch at once.
                                handleMenuInput(menu);
                            }
                        }
                        case 14 -> {
                            newIconImage = null;
                            // This item loads the highest unlocked level.
                            currentLevel = unlockedLevels - 1;
                            setState(9);
                        }
                        case 15 -> {
                            pushState();
                            menuCursor = 0;
                            originState = 15;
                            menuId = 4;
                        }
                        case 16 -> setState(4);
                        case 17 -> setState(5);
                        case 18 -> setState(6);
                        case 32 -> {
                            stateTimer = 0;
                            // Sound is stopped before switching off, because stopSound does
                            // nothing once soundEnabled is false. Sound 5 plays after switching
                            // on.
                            if (soundEnabled) {
                                stopSound();
                            }
                            soundEnabled = !soundEnabled;
                            if (soundEnabled) {
                                playSound(5);
                            }
                        }
                        // Resumes play from the pause menu. State 8 entered from 14 plays no
                        // music, since setState starts music only when coming from level load.
                        case 22 -> setState(8);
                        case 5 -> {
                            if (PromoScreen.enabled) {
                                setState(7);
                                activateFullVersion();
                            }
                        }
                    }
                }
            }
        }
    }

    private static void goToMenu() {
        setState(2);
    }

    private static void updateLogoScreen() throws Exception {
        String appProperty;
        if (screenDirty) {
            beginOffscreen();

            // State 18 loads the logo and new icon, reads the censorship property and moves to
            // state 0 within the same frame; the logo is drawn below in either state.
            if (gameState == 18) {
                logoImage = Image.createImage("/logo.png");
                newIconImage = Image.createImage("/new.png");

                if ((appProperty = GLoftASCR.instance.getAppProperty("GL-Censored")) != null
                        && appProperty.equals("true")) {
                    censored = true;
                } else {
                    censored = false;
                }

                setState(0);
                stateTimer = 0;
            }

            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            currentGraphics.drawImage(logoImage, 64, 64, 3);

            screenDirty = false;
            endOffscreen();
        }

        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);

        // State 0 loads the font, string table 0 and PromoScreen on its first frame, then hands
        // over to startup state 21 at frame 20.
        if (gameState == 0) {
            if (stateTimer == 1) {
                spriteSets = new Sprite[10];
                loadInitialAssets();
                loadStringTableResource(0);
                PromoScreen.init(GLoftASCR.instance);
            } else {
                if (stateTimer == 20) {
                    stateTimer = 0;
                    logoImage = null;
                    setState(21);
                }
            }
        }
    }

    /**
     * Asks about sound. The flag of key code -7 turns it off, while confirm turns it on and queues
     * sound 0 for the title. stateTimer is held at 0 on this screen.
     */
    private static void updateSplashScreen() throws Exception {
        if (screenDirty) {
            beginOffscreen();
            if (splashImage == null) {
                logoImage = null;
                splashImage = Image.createImage("/splash.png");
            }
            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            textRenderer.drawText(currentGraphics, getString(0, 11), 64, 64, 3);
            screenDirty = false;
            endOffscreen();
        }

        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);

        if (isPressed(262144)) {
            soundEnabled = false;
            setState(20);
        } else if (isPressed(196640)) {
            soundEnabled = true;
            setState(20);
            stateInitPending = true;
        }

        drawCaption(getString(0, 26), getString(0, 25));
        stateTimer = 0;
    }

    private static void updateTitleScreen() throws Exception {
        // The splash image is drawn into the buffer once and then released.
        if (screenDirty) {
            beginOffscreen();
            drawBackground();
            currentGraphics.drawImage(splashImage, 64, 64, 3);
            screenDirty = false;
            splashImage = null;
            endOffscreen();
        }

        currentGraphics.setClip(0, 0, 128, 128);
        currentGraphics.drawImage(backBuffer, 0, 0, 0);

        if (!introDone) {
            // The prompt blinks, 3 frames on and 2 off, until a key matching flags 65568 (key
            // codes -5 and 53) is pressed.
            if (stateTimer % 5 < 3) {
                textRenderer.drawString(currentGraphics, getString(0, 20), 64, 100, 17);
            }
            if (isPressed(65568)) {
                introDone = true;
                stateTimer = 0;
            }
        } else {
            if (stateTimer > 0) {
                drawProgressBar(stateTimer, 20);
            }

            // After the press, sprite sets 2 and 1 load at frames 10 and 15, the save is read and
            // the main menu (0, or 3 once more than one level is open) picked at 19, and the menu
            // opens from frame 20.
            if (stateTimer == 10) {
                openResource("/1");
                spriteSets[2] = loadSpriteSet(2, spriteKinds[2]);
            } else if (stateTimer == 15) {
                spriteSets[1] = loadSpriteSet(1, spriteKinds[1]);
                closeResource();
            } else if (stateTimer == 19) {
                persistSave(false);
                unlockedLevels = 1 + readByte(saveBuffer, 13);
                menuId = unlockedLevels == 1 ? 0 : 3;
                trialFlag = readByte(saveBuffer, 23);
            } else if (stateTimer > 19) {
                setState(2);
            }

            System.gc();
        }

        drawCaption(null, null);
    }

    private static void updateStartupScreen() {
        if (screenDirty) {
            beginOffscreen();
            try {
                // The first dirty frame loads the images and sets stateTimer to -25, so the logo
                // page holds for 25 frames while the timer climbs to 0.
                if (logoImage == null) {
                    stateTimer = -25;
                    logoImage = Image.createImage("/u.png");
                }
                if (splashImage == null) {
                    splashImage = Image.createImage("/splash.png");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            endOffscreen();
        }

        if (stateTimer <= 0) {
            if (screenDirty) {
                beginOffscreen();
                currentGraphics.setClip(0, 0, 128, 128);
                currentGraphics.setColor(0);
                currentGraphics.fillRect(0, 0, 128, 128);
                currentGraphics.drawImage(logoImage, 64, 42, 3);
                textRenderer.drawText(currentGraphics, getString(0, 10), 64, 72, 17);
                bodyTextId = 7;
                // screenDirty stays true so the logo page redraws on every frame; at 0 it is set
                // again so the first text page draws fresh.
                screenDirty = true;
                endOffscreen();
            }

            if (stateTimer == 0) {
                screenDirty = true;
            }

            currentGraphics.setClip(0, 0, 128, 128);
            currentGraphics.drawImage(backBuffer, 0, 0, 0);
        } else {
            // Then texts 7 and 8 turn their own pages every 25 frames before the splash screen
            // opens.
            titleTextId = 0;
            showPageCounter = false;

            if (drawTextPage()) {
                pageIndex = 0;
                if (bodyTextId == 7) {
                    bodyTextId = 8;
                } else {
                    setState(19);
                    logoImage = null;
                }
            }
        }
    }

    /**
     * The startup screen uses plain black; every other screen gets the gradient.
     */
    public static final void drawBackground() {
        currentGraphics.setClip(0, 0, 128, 128);
        if (gameState == 21) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 128);
            return;
        }

        // Vertical gradient, brightening from the bottom row upwards
        int red = 5120;
        int green = 16384;
        int blue = 22528;
        // Channels are 8.8 fixed point: the bottom row is (20, 64, 88), and after 127 steps the
        // top row is (156, 203, 231).
        for (int row = 127; row >= 0; row--) {
            currentGraphics.setColor((red >> 8 << 16) + (green >> 8 << 8) + (blue >> 8));
            currentGraphics.fillRect(0, row, 128, 1);
            red += 276;
            green += 282;
            blue += 290;
        }
    }

    /**
     * Moves 10 pixels a frame and snaps when within 10, so going from 128 to 0 takes 13 frames
     * (118, 108, ... 8, 0). Each bar is letterboxHeight tall.
     */
    private static void updateLetterbox() {
        if (letterboxTarget != letterboxHeight) {
            int delta;
            if ((delta = letterboxTarget - letterboxHeight) > -10 && delta < 10) {
                letterboxHeight = letterboxTarget;
            } else {
                letterboxHeight = letterboxHeight + (delta > 0 ? 10 : -10);
            }
        }

        currentGraphics.setClip(0, 0, 128, 128);

        if (letterboxHeight > 0) {
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, letterboxHeight);
            currentGraphics.fillRect(0, 128 - letterboxHeight, 128, letterboxHeight);
        }
    }

    /**
     * Puts the message system into its idle state and restores the gauge scale.
     */
    private static void resetMessageState() {
        messageIndex = -1;
        messageRemaining = -1;
        messageText = null;
        bannerLabel = null;
        gaugeHeight = 47;
        gaugeMax = 280;
    }

    private static void updateMessage() {
        // A sequence runs while messageRemaining is 0 or more. Each fetch takes string
        // messageIndex from the level's table, and the number of strings shown equals the starting
        // messageRemaining. For example, index 5 with remaining 2 shows strings 5 and 6.
        if (messageRemaining >= 0) {
            messageShowTimer++;
            if (messageText == null) {
                messageText = getString(1 + currentLevel, messageIndex);
                bannerLabel = null;
                // The first character picks the label, string 49 for '3' and string 50 for
                // anything else, and is dropped from the shown text.
                if (messageText.charAt(0) == '3') {
                    bannerLabel = "{"
                            + getString(0, 49)
                            + "}"
                            + messageText.substring(1);
                } else {
                    bannerLabel = "{"
                            + getString(0, 50)
                            + "}"
                            + messageText.substring(1);
                }
                messageIndex++;
                messageRemaining--;
            }
        } else if (messageIndex >= 0) {
            bannerLabel = getString(1 + currentLevel, messageIndex);
        }

        if (bannerLabel != null) {
            // The first call passes no Graphics, and its result sizes the black box drawn behind
            // the text.
            int height = textRenderer.drawText(null, bannerLabel, 64, 4, 17);
            currentGraphics.setColor(0);
            currentGraphics.fillRect(0, 0, 128, 2 + height);
            currentGraphics.setColor(16777215);
            currentGraphics.drawRect(0, 0, 127, 1 + height);
            textRenderer.drawText(currentGraphics, bannerLabel, 64, 4, 17);

            if (stateTimer % 6 < 3) {
                spriteSets[1].drawFrame(currentGraphics, 2, 0, 4, 124, 0, 0, 0);
            }
            if (stateTimer % 6 < 3) {
                spriteSets[1].drawFrame(currentGraphics, 2, 0, 4, 124, 0, 0, 0);
            }
        }

        if (messageRemaining >= 0) {
            // A confirm is accepted only after the first two frames; resetting messageShowTimer to
            // 1 gives the next string the same delay. When no strings remain, the letterbox opens
            // and input is cleared.
            if (messageShowTimer > 2 && isPressed(196640)) {
                messageShowTimer = 1;
                messageText = null;
                if (messageRemaining == 0) {
                    messageShowTimer = 0;
                    messageIndex = -1;
                    letterboxTarget = 0;
                    messageRemaining = -1;
                    bannerLabel = null;
                    clearInput();
                }
            }
        } else if (messageIndex >= 0 && isPressed(196640)) {
            messageShowTimer = 0;
            messageIndex = -1;
            bannerLabel = null;
            clearInput();
        }
    }

    /**
     * Splits the difficulty's PLAYER_HEALTH into three segments of up to 9 pixels each, at x 18,
     * 29 and 40. For example, with a unit of 30 and health 75, the third segment shows 4 pixels
     * and the first two are full.
     */
    private static void drawHealthBar() {
        int unit = PlayerConstants.PLAYER_HEALTH[difficulty] / 3;
        currentGraphics.setClip(0, 0, 128, 20);
        currentGraphics.setColor(10938111);
        int segments;
        if ((segments = GameObject.stats[3]) > unit * 2) {
            currentGraphics.fillRect(40, 5, (segments - unit - unit) * 9 / unit, 3);
            segments = unit * 2;
        }
        if (segments > unit) {
            currentGraphics.fillRect(29, 5, (segments - unit) * 9 / unit, 3);
            segments = unit;
        }
        if (segments > 0) {
            currentGraphics.fillRect(18, 5, segments * 9 / unit, 3);
        }
        spriteSets[1].drawFrame(currentGraphics, 0, 0, 0, 0, 0, 0, 0);
        // The energy gauge is shown only in levels 3 to 6.
        if (isSpecialLevel()) {
            drawGauge();
        }
    }

    public static final boolean isSpecialLevel() {
        return currentLevel == 3 || currentLevel == 4 || currentLevel == 5 || currentLevel == 6;
    }

    private static void drawObjectOverlay(GameObject obj) {
        currentGraphics.setClip(0, 0, 128, 128);

        // Type 2 objects with status 1 get a 20-pixel bar above bodyRect. It is green above half
        // of ENEMY_HEALTH and otherwise flashes red and white on alternate frames; a maximum of 40
        // with health 10 gives 5 pixels.
        if (obj.type == 2 && obj.status == 1 && obj.health > 0) {
            int[] pos = obj.bodyRect;
            currentGraphics.setColor(16777215);
            currentGraphics.drawRect(pos[0] - cameraX, pos[1] - cameraY - 10, 21, 2);

            if (obj.health > (EnemyConstants.ENEMY_HEALTH[difficulty] >> 1)) {
                currentGraphics.setColor(65280);
            } else {
                currentGraphics.setColor(stateTimer % 2 == 0 ? 16711680 : 16777215);
            }

            currentGraphics.fillRect(pos[0] - cameraX + 1, pos[1] - cameraY - 9,
                    obj.health * 20 / EnemyConstants.ENEMY_HEALTH[difficulty], 1);
        } else if (obj.type == 1 && obj.action == 13) {
            currentGraphics.setColor(8355711);
            currentGraphics.fillRect(40, 40, 40, 2);
            currentGraphics.setColor(16777215);
            currentGraphics.drawRect(39, 39, 41, 3);
            currentGraphics.setColor(55296);
            currentGraphics.fillRect(40, 40, obj.progress * 40 / obj.progressMax, 2);
        } else if (obj.type == 0 && obj.action == 56) {
            int[] pos = obj.bodyRect;
            currentGraphics.setColor(16777215);
            currentGraphics.drawRect(pos[0] - cameraX, pos[1] - cameraY - 20, 22, 2);
            currentGraphics.setColor(16711680);
            currentGraphics.fillRect(pos[0] - cameraX + 1, pos[1] - cameraY - 19,
                    GameObject.bossHealth * 20 / 40, 1);
        }
    }

    /**
     * Energy is scaled to gaugeHeight and the bar grows upwards from y 76. It is green above two
     * thirds, yellow above one third, and red below; 140 of 280 gives 23 pixels, shown yellow.
     */
    private static void drawGauge() {
        currentGraphics.setClip(0, 0, 128, 128);
        spriteSets[1].drawFrame(currentGraphics, 1, 0, 115, 80, 0, 0, 0);
        currentGraphics.setClip(0, 0, 128, 128);

        int barHeight;
        if ((barHeight = GameObject.energy * gaugeHeight / gaugeMax) > gaugeHeight * 2 / 3) {
            currentGraphics.setColor(65280);
        } else if (barHeight > gaugeHeight / 3) {
            currentGraphics.setColor(16776960);
        } else {
            currentGraphics.setColor(16711680);
        }

        currentGraphics.fillRect(116, 76 - barHeight, 2, barHeight);
    }

    /**
     * Layer 0 opens "/6" and leaves it open for layer 1, which closes it; the two tile sets come
     * from the level's pair in spriteIndexTable. Other layers only collect garbage.
     */
    private static void loadLayerTiles(int layer) throws Exception {
        if (layer == 0) {
            openResource("/6");
            foregroundTiles = loadSpriteSet(spriteIndexTable[currentLevel * 2 + 0],
                    spriteCounts[spriteIndexTable[currentLevel * 2 + 0]]);
        } else if (layer == 1) {
            backgroundTiles = loadSpriteSet(spriteIndexTable[currentLevel * 2 + 1],
                    spriteCounts[spriteIndexTable[currentLevel * 2 + 1]]);
            closeResource();
        }
        System.gc();
    }

    private static void ensureBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(136, 136);
        }
        if (backGraphics == null) {
            backGraphics = backBuffer.getGraphics();
        }
        // Any offscreen drawing spoils the tile cache, so the cache is marked for a full redraw.
        backBufferDirty = true;
    }

    /**
     * Must be paired with endOffscreen before the next call, because only one previous Graphics is
     * saved.
     */
    private static void beginOffscreen() {
        ensureBackBuffer();
        mainGraphics = currentGraphics;
        currentGraphics = backGraphics;
    }

    private static void endOffscreen() {
        currentGraphics = mainGraphics;
    }

    /**
     * Works out the range of 8-pixel tiles covering the 128-pixel view, draws only the tiles that
     * are new since the last frame into the wrapping cache, then copies the view to the screen.
     */
    private static void updateTileCache(int x, int y) {
        if (y < 0) {
            y -= 8;
        }

        int minTileX;
        int minDrawX = minTileX = x / 8;
        int maxTileX;
        // A view spans 16 tiles when aligned and 17 otherwise: x 0 covers tiles 0 to 15, while x 4
        // covers 0 to 16.
        int maxDrawX = maxTileX = (128 + x - 1) / 8;
        int minTileY;
        minTileY = y / 8;
        int maxTileY;
        maxTileY = (128 + y - 1) / 8;

        if (y < 0) {
            y += 8;
        }

        if (minTileX < 0) {
            minTileX = 0;
            minDrawX = 0;
        } else if (minTileX > -1 + mapWidth) {
            minTileX = -1 + mapWidth;
        }

        if (minTileY < 0) {
            minTileY = 0;
        } else if (minTileY > -1 + mapHeight) {
            minTileY = -1 + mapHeight;
        }

        // If the new column range overlaps the old one, only the exposed columns are drawn, over
        // the full row range. The narrowed minDrawX or maxDrawX then keeps the row pass below from
        // drawing them twice. No overlap means a full redraw.
        if (!backBufferDirty && (minTileX != drawnMinTileX || maxTileX != drawnMaxTileX)) {
            if (maxTileX >= drawnMinTileX && minTileX <= drawnMaxTileX) {
                if (minTileX < drawnMinTileX) {
                    minDrawX = drawnMinTileX;
                    redrawTiles(minTileX, minTileY, drawnMinTileX - 1, maxTileY);
                } else if (maxTileX > drawnMaxTileX) {
                    maxDrawX = drawnMaxTileX;
                    redrawTiles(1 + drawnMaxTileX, minTileY, maxTileX, maxTileY);
                }
            } else {
                backBufferDirty = true;
            }
        }

        if (!backBufferDirty && (minTileY != drawnMinTileY || maxTileY != drawnMaxTileY)) {
            if (maxTileY >= drawnMinTileY && minTileY <= drawnMaxTileY) {
                if (minTileY < drawnMinTileY) {
                    redrawTiles(minDrawX, minTileY, maxDrawX, drawnMinTileY - 1);
                } else if (maxTileY > drawnMaxTileY) {
                    redrawTiles(minDrawX, 1 + drawnMaxTileY, maxDrawX, maxTileY);
                }
            } else {
                backBufferDirty = true;
            }
        }

        // A full redraw covers the whole range and clears the flag.
        if (backBufferDirty) {
            backBufferDirty = false;
            redrawTiles(minTileX, minTileY, maxTileX, maxTileY);
        }

        drawnMinTileX = minTileX;
        drawnMinTileY = minTileY;
        drawnMaxTileX = maxTileX;
        drawnMaxTileY = maxTileY;
        drawTileRegion(x, y);
    }

    /**
     * Tile (tx, ty) is stored at ((tx % 17) * 8, (ty % 17) * 8), so the 17 by 17 cache reuses a
     * slot for a tile 17 columns or rows away; tile column 20 lands at x 24.
     */
    private static void redrawTiles(int minX, int minY, int maxX, int maxY) {
        int tileX = 0;
        int mapX;
        int tileY = 0;
        int mapY;

        for (tileX = minX; tileX <= maxX; tileX++) {
            mapX = tileX % 17;

            for (tileY = minY; tileY <= maxY; tileY++) {
                mapY = tileY % 17;
                drawTileAt(backGraphics, mapX * 8, mapY * 8, tileX, tileY);
            }
        }
    }

    /**
     * Copies the view out of the wrapping buffer in one to four blocks. For x 200, left is 64 and
     * right is 56, so buffer columns 64 to 135 go to screen x 0 and columns 0 to 55 go to screen x
     * 72.
     */
    private static void drawTileRegion(int x, int y) {
        // Negative y is first brought into 0..135, because Java's % keeps the sign of the
        // dividend.
        if (y < 0) {
            y = y % 136 + 136;
        }

        int left = x % 136;
        int top = y % 136;
        int right = (x + 128) % 136;
        int bottom = (y + 128) % 136;

        if (right > left) {
            if (bottom > top) {
                drawTileBlock(left, top, 128, 128, 0, 0);
            } else {
                drawTileBlock(left, top, 128, 128 - bottom, 0, 0);
                drawTileBlock(left, 0, 128, bottom, 0, 128 - bottom);
            }
        } else if (bottom > top) {
            drawTileBlock(left, top, 128 - right, 128, 0, 0);
            drawTileBlock(0, top, right, 128, 128 - right, 0);
        } else {
            drawTileBlock(left, top, 128 - right, 128 - bottom, 0, 0);
            drawTileBlock(left, 0, 128 - right, bottom, 0, 128 - bottom);
            drawTileBlock(0, top, right, 128 - bottom, 128 - right, 0);
            drawTileBlock(0, 0, right, bottom, 128 - right, 128 - bottom);
        }
    }

    /**
     * Clips to the destination and offsets the whole buffer so that the source rectangle lands
     * there.
     */
    private static void drawTileBlock(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        setClipRect(dstX, dstY, width, height);
        currentGraphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, 0);
    }

    private static void drawTileAt(Graphics graphics, int x, int y, int tileX, int tileY) {
        // The background layer is indexed with mapStride, the width read with chunk 0. The
        // foreground uses mapWidth, which readMapLayer overwrote with the width of the last
        // layer it read. A byte of 255 is an empty cell. The low 7 bits pick the tile, and the top
        // bit is passed on as flip 1.
        int backIndex = tileX + tileY * mapStride;
        if ((255 & backgroundMap[backIndex]) != 255) {
            int flip = 0;
            int backTile = 127 & backgroundMap[backIndex];
            if ((128 & backgroundMap[backIndex]) != 0) {
                flip = 1;
            }
            backgroundTiles.drawTile(graphics, backTile, x, y, flip);
        }

        int foreIndex = tileX + tileY * mapWidth;
        if ((255 & foregroundMap[foreIndex]) != 255) {
            int flip = 0;
            int foreTile = 127 & foregroundMap[foreIndex];
            if ((128 & foregroundMap[foreIndex]) != 0) {
                flip = 1;
            }
            foregroundTiles.drawTile(graphics, foreTile, x, y, flip);
        }
    }

    /**
     * Reuses a freed slot before growing the array; with no free slot and all 100 slots used, the
     * object is not stored. A saveIndex of -1 marks an object not taken from level data until
     * loadObjects sets one.
     */
    public static final void addObject(GameObject obj) {
        obj.saveIndex = -1;
        if (freeSlotCount > 0) {
            objects[freeSlots[--freeSlotCount]] = obj;
        } else {
            if (objectCount >= maxObjects) {
                return;
            }
            objects[objectCount++] = obj;
        }
    }

    /**
     * Finds the slot by identity, marks the object's save index in objectFlags, disposes the
     * object and frees the slot. objectCount is not reduced.
     */
    public static final void removeObject(GameObject obj) {
        if (obj == null) {
            return;
        }

        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == obj) {
                if (obj.saveIndex != -1) {
                    objectFlags[obj.saveIndex] = -1;
                }
                objects[i].dispose();
                objects[i] = null;
                freeSlots[freeSlotCount++] = i;
                return;
            }
        }
    }

    /**
     * The player is checked first, then the slots in order; the first match is returned.
     */
    public static final GameObject findObjectById(int id) {
        if (player != null && player.id == id) {
            return player;
        }
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].id == id) {
                return objects[i];
            }
        }
        return null;
    }

    /**
     * Positions are stored as shorts, so values outside -32768..32767 wrap, and action and
     * subState keep only their low byte.
     */
    public static final void saveObject(GameObject obj, int index) {
        objectSaveData[index * 14] = (byte) obj.action;
        objectSaveData[index * 14 + 1] = (byte) obj.subState;
        writeShort(objectSaveData, index * 14 + 2, (short) obj.posX);
        writeShort(objectSaveData, index * 14 + 4, (short) obj.posY);
        writeInt(objectSaveData, index * 14 + 6, obj.status);
        writeInt(objectSaveData, index * 14 + 10, obj.flags);
    }

    public static final void loadObject(GameObject obj, int index) {
        obj.action = objectSaveData[index * 14];
        obj.subState = objectSaveData[index * 14 + 1];
        obj.posX = readShort(objectSaveData, index * 14 + 2);
        obj.posY = readShort(objectSaveData, index * 14 + 4);
        obj.status = readInt(objectSaveData, index * 14 + 6);
        obj.flags = readInt(objectSaveData, index * 14 + 10);
    }

    /**
     * Level data is a run of records, each a count byte followed by that many little-endian
     * shorts, and each record becomes a GameObject. Non-player objects get consecutive save
     * indices; a fresh load records their state, and a restore replays that record.
     */
    private static void loadObjects(boolean restore) {
        short[] fields = new short[20];
        int pos = 0;
        int index = 0;

        while (pos < levelData.length) {
            byte count = levelData[pos++];

            for (int i = 0; i < count; i++) {
                // The low byte is masked and the high byte is signed, so 0x34, 0x12 gives 0x1234
                // and 0xFF, 0xFF gives -1.
                fields[i] = (short) ((255 & levelData[pos++]) + (levelData[pos++] << 8));
            }

            GameObject obj;
            if ((obj = new GameObject(fields)).type != 0) {
                obj.saveIndex = index++;
                if (!restore) {
                    saveObject(obj, index - 1);
                    for (int slot = 0; slot < maxObjects; slot++) {
                        objectFlags[slot] = 0;
                    }
                } else {
                    // On a restore, records whose action byte is -1 are not added.
                    if (objectSaveData[14 * (index - 1)] == -1) {
                        continue;
                    }
                    loadObject(obj, index - 1);
                }
            }

            if (obj.type == 0) {
                // Only the first type 0 object becomes the player; later ones are not stored.
                if (player == null) {
                    player = obj;
                }
            } else {
                addObject(obj);
                // addObject reset saveIndex to -1, so it is set again here.
                objects[objectCount - 1].saveIndex = index - 1;
            }
        }
        // Energy starts full, matching gaugeMax 280.
        GameObject.energy = 280;
    }

    /**
     * Resets GameObject's shared state, disposes every object and empties both lists. player
     * becomes null so the next loadObjects takes a new one.
     */
    public static final void clearObjects() {
        GameObject.resetAll();
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                objects[i].dispose();
                objects[i] = null;
            }
        }
        objectCount = 0;
        freeSlotCount = 0;
        player = null;
        cameraOverride = null;
    }

    private static void loadInitialAssets() throws Exception {
        openResource("/1");
        textRenderer = loadSpriteSet(0, (byte) 1);
        closeResource();
    }

    /**
     * Levels 0 to 5 use group level % 3, and levels 6 and 7 use group 3. A group's entries are 1 +
     * group * 3 for objects, followed by collision and then foreground; level 4, for example,
     * reads entries 4, 5 and 6 of "/4".
     */
    private static void loadLevelData(int index) throws Exception {
        openResource(levelResourcePaths[index]);
        int group;
        if (index == 6 || index == 7) {
            group = 3;
        } else {
            group = index % 3;
        }
        levelData = readChunk(1 + group * 3);
        closeResource();
    }

    /**
     * Spreads level loading over frames 1 to 19 of state 9 so the progress bar moves between
     * steps. Returns true only on frame 19, after the objects load; an exception makes the frame
     * return false.
     */
    private static boolean tickLoading() {
        try {
            switch (stateTimer) {
                case 1:
                    return false;
                case 2:
                    writeByte(saveBuffer, 8, difficulty);
                    stopSound();
                    ensureBackBuffer();
                    return false;
                case 3:
                    loadStringTableResource(1 + currentLevel);
                    return false;
                case 4:
                    loadMapLayers(currentLevel);
                    return false;
                case 9:
                    loadLevelData(currentLevel);
                    return false;
                case 10:
                    openResource("/2");
                    return false;
                case 18:
                    closeResource();
                    return false;
                case 19:
                    GameObject.resetAll();
                    loadObjects(false);
                    return true;
            }

            // Frames 5..8 pass layers 0..3. Layer 0 opens "/6" and loads foregroundTiles, layer 1
            // loads backgroundTiles and closes, and layers 2 and 3 only collect garbage.
            if (stateTimer < 9) {
                loadLayerTiles(stateTimer - 5);
                return false;
            }

            if (stateTimer < 18) {
                int index = stateTimer - 11;
                int slot = index + 3;
                if (index == 1 || index == 4) {
                    specialLevelFlag = true;
                } else {
                    specialLevelFlag = false;
                }
                // Frames 11 to 17 load entries 0 to 6 of "/2", opened at frame 10 and closed at
                // 18, into slots 3 to 9.
                spriteSets[slot] = loadSpriteSet(index, spriteKinds[slot]);
                return false;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Frees everything tickLoading loaded: objects, slots 9 down to 3, level data, both tile sets,
     * the map layers and the level's string table. currentLevel must still name the loaded level
     * so the right table is freed.
     */
    private static void unloadLevel() {
        clearObjects();
        for (int i = 9; i >= 3; i--) {
            if (spriteSets[i] != null) {
                spriteSets[i].dispose();
                spriteSets[i] = null;
            }
        }
        levelData = null;
        // With no level the help screen goes back to the main menu, not the pause menu.
        returnToPauseMenu = false;
        backgroundTiles.dispose();
        backgroundTiles = null;
        foregroundTiles.dispose();
        foregroundTiles = null;
        clearMapLayers();
        unloadStringTable(1 + currentLevel);
        System.gc();
    }

    /**
     * With restore true, stat 1 is incremented, and if the checkpoint short at 14 is non-zero, the
     * player's position, facing and stats come from save bytes 16 to 31, with time stored in
     * seconds. With restore false the level starts fresh and the checkpoint is cleared.
     */
    private static void startLevel(boolean restore) {
        stopSound();
        clearObjects();
        System.gc();
        loadObjects(restore);

        if (restore) {
            incrementStat(1);
            if (readShort(saveBuffer, 14) != 0) {
                player.posX = readShort(saveBuffer, 16);
                player.posY = readShort(saveBuffer, 18);
                player.facingLeft = readShort(saveBuffer, 20) == 1;
                levelStats[0] = readShort(saveBuffer, 27);
                levelStats[2] = readShort(saveBuffer, 29);
                levelStats[3] = 1000 * readShort(saveBuffer, 31);
            } else {
                resetStats();
            }
        } else {
            resetStats();
            writeShort(saveBuffer, 14, (short) 0);
        }

        resetCamera();
        resetMessageState();
        letterboxHeight = 128;
        letterboxTarget = 0;
        setState(8);
    }

    /**
     * An entry starts with width and height bytes followed by the cells; reading it also
     * overwrites mapWidth and mapHeight.
     */
    private static byte[] readMapLayer(int index) throws Exception {
        int length = seekChunk(index);
        mapWidth = 255 & readUnsignedByte();
        mapHeight = 255 & readUnsignedByte();
        byte[] data;
        readFully(data = new byte[length - 2], 0, data.length);
        return data;
    }

    /**
     * Reads background entry 0, then the level group's collision and foreground entries, skipping
     * any layer still held. The world size comes from the last layer read, and bytes of 255 in the
     * collision layer become 0.
     */
    private static void loadMapLayers(int index) throws Exception {
        openResource(levelResourcePaths[index]);
        int group;
        if (index == 6 || index == 7) {
            group = 3;
        } else {
            group = index % 3;
        }

        if (backgroundMap == null) {
            backgroundMap = readMapLayer(0);
            mapStride = mapWidth;
        }

        if (collisionMap == null) {
            collisionMap = readMapLayer(2 + group * 3);
        }

        if (foregroundMap == null) {
            foregroundMap = readMapLayer(3 + group * 3);
        }

        worldWidth = mapWidth * 8;
        worldHeight = mapHeight * 8;
        closeResource();

        for (int i = 0; i < collisionMap.length; i++) {
            if (collisionMap[i] == -1) {
                collisionMap[i] = 0;
            }
        }
    }

    private static void clearMapLayers() {
        backgroundMap = null;
        collisionMap = null;
        foregroundMap = null;
        System.gc();
    }

    /**
     * Cells outside the map report 20.
     */
    public static final int getTile(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return 20;
        }
        if (y < 0) {
            return 0;
        }
        return collisionMap[x + y * mapWidth];
    }

    public static final void setTile(int x, int y, int value) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return;
        }
        collisionMap[x + y * mapWidth] = (byte) value;
    }

    /**
     * Reads the entry from the pack that is currently open, so a pack must have been opened first.
     */
    private static Sprite loadSpriteSet(int index, byte flag) throws Exception {
        Sprite set = new Sprite();
        set.load(readChunk(index), 0, flag);
        System.gc();
        return set;
    }

    public static final Sprite getSpriteSet(int index) {
        return spriteSets[index];
    }

    /**
     * A table's index is the same as its entry index in "/5".
     */
    private static void loadStringTableResource(int index) throws Exception {
        openResource("/5");
        byte[] data = readChunk(index);
        closeResource();
        parseStringTable(index, data);
    }

    private static void unloadStringTable(int index) {
        freeStringTable(index);
    }

    /**
     * Skips a 6-byte header, then reads a big-endian count followed by that many readUTF strings.
     * An error stops reading at that point; getString returns "" for any null entry or missing
     * table.
     */
    static final void parseStringTable(int index, byte[] data) {
        if (data == null) {
            return;
        }

        try {
            InputStream stream = new ByteArrayInputStream(data);
            DataInputStream reader;
            (reader = new DataInputStream(stream)).skip(6L);
            short count = reader.readShort();
            stringTables[index] = new String[count];

            for (int i = 0; i < count; i++) {
                stringTables[index][i] = reader.readUTF();
            }

            reader.close();
            stream.close();
        } catch (Exception e) {
        }
    }

    static final void freeStringTable(int index) {
        for (int i = -1 + stringTables[index].length; i >= 0; i--) {
            stringTables[index][i] = null;
        }
        stringTables[index] = null;
    }

    /**
     * A missing table or entry reads as "".
     */
    static final String getString(int table, int index) {
        if (stringTables[table] == null) {
            return "";
        }
        if (stringTables[table][index] == null) {
            return "";
        }
        return stringTables[table][index];
    }

    /**
     * Little-endian writers that return the position after the written value; writeShort(buf, 14,
     * v) returns 16.
     */
    static final int writeByte(byte[] data, int pos, int value) {
        data[pos++] = (byte) value;
        return pos;
    }

    static final int writeShort(byte[] data, int pos, short value) {
        data[pos++] = (byte) (value & 255);
        data[pos++] = (byte) (value >>> 8 & 255);
        return pos;
    }

    static final int writeInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (value & 255);
        data[pos++] = (byte) (value >>> 8 & 255);
        data[pos++] = (byte) (value >>> 16 & 255);
        data[pos++] = (byte) (value >>> 24 & 255);
        return pos;
    }

    static final byte readByte(byte[] data, int pos) {
        return data[pos];
    }

    /**
     * Sign-extends the result: bytes 0xFF, 0xFF read as -1.
     */
    static final short readShort(byte[] data, int pos) {
        return (short) (255 & data[pos++] | (255 & data[pos]) << 8);
    }

    static final int readInt(byte[] data, int pos) {
        return 255 & data[pos++] | (255 & data[pos++]) << 8
                | (255 & data[pos++]) << 16
                | (255 & data[pos]) << 24;
    }

    /**
     * Opens a pack file and reads its header: entry count, file count and each file's first entry,
     * all unsigned little-endian shorts, followed by the first file's offset table. Opening the
     * current path again returns at once, even after closeResource; seekChunk then reopens the
     * stream. String.class resolves the absolute path among the application's resources.
     */
    static final void openResource(String path) throws Exception {
        if (resourceBase != null && path.compareTo(resourceBase) == 0) {
            return;
        }

        if (resourceStream != null) {
            closeResource();
        }

        resourceBase = path;
        resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase);
        entryCount = (short) readUnsignedShort();
        chunkCount = (short) readUnsignedShort();
        chunkStarts = new short[chunkCount];

        for (int i = 0; i < chunkCount; i++) {
            chunkStarts[i] = (short) readUnsignedShort();
        }

        currentChunk = 0;
        loadChunkOffsets();
    }

    /**
     * Reads one offset per entry in the current file plus a final one, so each entry's length is
     * the next offset minus its own. For the last file the count comes from entryCount.
     */
    private static void loadChunkOffsets() throws Exception {
        int count;
        if (currentChunk == chunkCount - 1) {
            count = entryCount - chunkStarts[currentChunk];
        } else {
            count = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }

        chunkOffsets = new int[count + 1];

        for (int i = 0; i < count + 1; i++) {
            chunkOffsets[i] = readIntValue();
        }
    }

    /**
     * Keeps resourceBase and currentChunk so that seekChunk can reopen the same file.
     */
    static final void closeResource() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        streamPos = 0;
        System.gc();
    }

    /**
     * Finds the file holding the entry, reopens it if the file changed, positions the stream at
     * the entry and returns the length of its data.
     */
    static final int seekChunk(int index) throws Exception {
        int chunk;
        for (chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > index; chunk--) {
        }

        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeResource();

            // File 0 starts with the header, which is skipped here before its offsets are read;
            // the other files start directly with their offsets.
            if (currentChunk == 0) {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase);
                readUnsignedShort();
                readUnsignedShort();
                for (int i = 0; i < chunkCount; i++) {
                    readUnsignedShort();
                }
            } else {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase + "." + currentChunk);
            }

            loadChunkOffsets();
        } else {
            if (resourceStream == null) {
                if (currentChunk == 0) {
                    resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase);
                } else {
                    resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase + "." + currentChunk);
                }
            }
        }

        int relative = index - chunkStarts[currentChunk];
        int start = chunkOffsets[relative];
        // The entry's first byte is read and discarded, so the length excludes it: offsets 100 and
        // 150 leave the stream at 101 with 49 bytes to read.
        int length = chunkOffsets[relative + 1] - chunkOffsets[relative] - 1;
        skipBytes(start);
        readUnsignedByte();
        return length;
    }

    static final byte[] readChunk(int index) throws Exception {
        int length;
        byte[] data;
        readFully(data = new byte[length = seekChunk(index)], 0, data.length);
        return data;
    }

    /**
     * The target is an absolute offset in the current file. Moving backwards reopens the file and
     * skips from its start, since the stream only reads forward.
     */
    static final void skipBytes(int count) throws Exception {
        if (streamPos == count) {
            return;
        }

        if (streamPos > count) {
            closeResource();
            if (currentChunk == 0) {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase);
            } else {
                resourceStream = resourceBase.getClass().getResourceAsStream(resourceBase + "." + currentChunk);
            }
        } else {
            count -= streamPos;
        }

        skipBufferedBytes(count);
    }

    /**
     * Skips by reading into the scratch buffer 256 bytes at a time, so 600 bytes are read as 256,
     * 256 and 88.
     */
    static final void skipBufferedBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }

        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }

        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }

        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * At the end of the stream it returns -1 without counting a byte.
     */
    static final int readUnsignedByte() throws Exception {
        int read;
        if ((read = resourceStream.read()) >= 0) {
            streamPos++;
        }
        return read;
    }

    /**
     * Little-endian; past the end of the stream each -1 masks to 255.
     */
    static final int readUnsignedShort() throws Exception {
        return 255 & readUnsignedByte() | (255 & readUnsignedByte()) << 8;
    }

    static final int readIntValue() throws Exception {
        return 255 & readUnsignedByte() | (255 & readUnsignedByte()) << 8
                | (255 & readUnsignedByte()) << 16
                | (255 & readUnsignedByte()) << 24;
    }

    /**
     * Loops until all the bytes have arrived, then adds the whole length to streamPos.
     */
    static final int readFully(byte[] data, int offset, int length) throws Exception {
        int pos = offset;
        int remaining = length;
        int toRead = 0;

        for (toRead = 0; remaining > 0; pos += toRead) {
            toRead = resourceStream.read(data, pos, remaining);
            remaining -= toRead;
        }

        streamPos += length;
        return length;
    }

    private static String getMenuString(int menu, int item) {
        return getString(0, menuItems[menu][item]);
    }

    /**
     * The level list shows heading 21 and one row per unlocked level, with the selected row
     * between > and <. Other menus hide item 5 in menus 0 and 3 unless PromoScreen is enabled, in
     * which case it is drawn in palette 1; a hidden item takes no row.
     */
    private static void drawMenuItems(int menu, int x, int y) {
        if (menu == 2) {
            textRenderer.drawString(currentGraphics, getString(0, 21), x, y - 15, 17);

            for (int i = 0; i < unlockedLevels; i++) {
                String text = getMenuString(menu, 0) + (i + 1);
                if (menuCursor == i) {
                    text = ">" + text + "<";
                }

                textRenderer.drawString(currentGraphics, text, x, y, 17);
                y += 12;
            }

            drawCaption(getString(0, 28), getString(0, 25));
        } else {
            for (int i = 0; i < menuItems[menu].length; i++) {
                if ((menu != 0 && menu != 3)
                        || PromoScreen.enabled
                        || menuItems[menu][i] != 5) {
                    String text = getMenuString(menu, i);

                    if ((menu == 0 || menu == 3) && PromoScreen.enabled && menuItems[menu][i] == 5) {
                        textRenderer.palette = 1;
                    } else {
                        textRenderer.palette = 0;
                    }

                    if (menuCursor == i) {
                        text = ">" + text;
                    }

                    if (menuItems[menu][i] == 32) {
                        // The sound item appends string 30 when sound is on and string 31 when it
                        // is off.
                        text = text + ":" + (soundEnabled ? getString(0, 30) : getString(0, 31));
                    }

                    if (menuCursor == i) {
                        text = text + "<";
                    }

                    textRenderer.drawString(currentGraphics, text, x, y, 17);
                    y += 12;
                }
            }

            // Outside a dialog, the difficulty menu shows its captions and the other menus show
            // the backdrop.
            if (!showingDialog) {
                if (menu == 4) {
                    drawCaption(getString(0, 28), getString(0, 25));
                } else {
                    drawBackdrop();
                }
            }
        }
    }

    /**
     * Moving up adds count - 1 instead of subtracting one, so the modulo stays non-negative. A
     * hidden item 5 is stepped over: in menu 0 with count 8, moving up from 3 lands on item 5 at 2
     * and carries on to 1. The flags of key codes -1 and 50 move up, and those of -2 and 56 move
     * down.
     */
    private static void handleMenuSelection(int menu, int count) {
        if (count <= 0) {
            return;
        }

        if (isPressed(16388)) {
            menuCursor += count - 1;
            screenDirty = true;
            if ((menu == 0 || menu == 3) && !PromoScreen.enabled) {
                if (menuItems[menu][menuCursor %= count] == 5) {
                    menuCursor += count - 1;
                }
            }
        } else if (isPressed(33024)) {
            menuCursor++;
            screenDirty = true;
            if ((menu == 0 || menu == 3) && !PromoScreen.enabled) {
                if (menuItems[menu][menuCursor %= count] == 5) {
                    menuCursor++;
                }
            }
        }

        menuCursor %= count;
    }

    /**
     * Keeps the 200-byte saveBuffer as record 1 of the store. Reading with no record leaves the
     * buffer unchanged, writing with no record adds it, and any failure is ignored.
     */
    public static final void persistSave(boolean write) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/assassin.sav", true)).getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveBuffer, 0, 200);
            } else {
                if (write) {
                    store.setRecord(1, saveBuffer, 0, 200);
                } else {
                    store.getRecord(1, saveBuffer, 0);
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * One bit per key: digits '0' to '9' (codes 48 to 57) map to bits 0 to 9, '#' to 1024 and '*'
     * to 2048, and the negative codes -1 to -7 to bits 12 to 18. Any other code maps to 0.
     */
    private static int keyToFlag(int key) {
        switch (key) {
            case -7:
                return 262144;
            case -1:
                return 16384;
            case -2:
                return 32768;
            case -3:
                return 4096;
            case -4:
                return 8192;
            case -5:
                return 65536;
            case -6:
                return 131072;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 35:
                return 1024;
            case 42:
                return 2048;
            default:
                return 0;
        }
    }

    // Returns true once the key sequence 1, 0, 2, 6 has been entered
    private static boolean checkCombo() {
        if (isPressed(nextComboKey)) {
            if (nextComboKey == 2) {
                nextComboKey = 1;
            } else if (nextComboKey == 1) {
                nextComboKey = 4;
            } else if (nextComboKey == 4) {
                nextComboKey = 64;
            } else if (nextComboKey == 64) {
                nextComboKey = 2;
                return true;
            }
        } else if (anyKeyPressed()) {
            nextComboKey = 2;
        }

        return false;
    }

    /**
     * Called once per frame, after the handler. holdCounter restarts at -1 when the held set
     * changed and then counts while keys stay down, and the new presses replace keysPressed for
     * the next frame.
     */
    public static final void endFrameInput() {
        if (keysPressed != 0) {
            frameCounter = 0;
        }
        frameCounter++;
        if (keysDownPrev != keysDown) {
            holdCounter = -1;
        }
        if (keysDownPrev != 0) {
            holdCounter++;
        }
        keysDownPrev = keysDown;
        keysPressed = keysPressedThisFrame;
        keysPressedThisFrame = 0;
        keysReleasedThisFrame = 0;
    }

    /**
     * Also marks the key in keysDownPrev, so isHeld sees for one frame a tap that is released
     * before the frame ends.
     */
    @Override
    protected final void keyPressed(int key) {
        keysPressedThisFrame |= keyToFlag(key);
        keysDownPrev |= keysPressedThisFrame;
        keysDown |= keysPressedThisFrame;
    }

    @Override
    protected final void keyReleased(int key) {
        keysReleasedThisFrame |= keyToFlag(key);
        keysDown &= ~keysReleasedThisFrame;
    }

    /**
     * True if any of the flags was held at the end of the last frame or pressed since then.
     */
    public static final boolean isHeld(int flags) {
        if ((keysDownPrev & flags) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True if any bit in the mask was pressed, so 196640 matches key codes -6, -5 and 53 alike.
     */
    public static final boolean isPressed(int flags) {
        if ((keysPressed & flags) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    /**
     * Drops held and pending keys so nothing pressed earlier reaches the next handler.
     */
    public static final void clearInput() {
        keysDown = 0;
        keysDownPrev = 0;
        keysPressed = 0;
        keysPressedThisFrame = 0;
        keysReleasedThisFrame = 0;
    }
}
