/*
 * Runs the whole game on one Canvas. run() drives a loop that repaints about every 76 ms, and
 * paint() dispatches on the static screen id to one draw or update routine per screen, then
 * latches the frame's key presses with endFrameInput. Screen changes go through setScreen, which
 * also starts and stops music, resets screenTick and clears input, so a screen sees screenTick 1
 * and no leftover key on its first frame. Nearly all state is static and shared: the camera feeds
 * the wrapping tile buffer and actor drawing, the actor table feeds cutscene playback, and
 * saveBuffer carries progress to and from the record store. Assets are read from packed resource
 * files through openResource and readBytesAt, and a level is loaded one step per frame by
 * runLoadStep while the loading screen shows progress.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameView extends Canvas implements Runnable
{
    
    /**
     * Starts in SCREEN_INIT, so the first paint runs initGame. The random source is seeded from
     * the clock, so randomRange gives different values on each run.
     */
    GameView()
    {
        paused = false;
        random = new Random( System.currentTimeMillis() );
        screen = SCREEN_INIT;
        previousScreen = -1;
        screenTick = 0;
    }
    
    /**
     * A track that is still playing is stored in pendingMusic before it is stopped, so showNotify,
     * or leaving the pause menu, can start it again. Otherwise pendingMusic is cleared so that
     * nothing resumes. Setting paused stops run() from repainting.
     */
    protected final void hideNotify()
    {
        if( currentMusic >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED )
        {
            pendingMusic = currentMusic;
            stopMusic();
        }
        else
            pendingMusic = -1;
        paused = true;
    }
    
    protected final void showNotify()
    {
        paused = false;
        // Screens that time their work by screenTick keep counting. Restarting them would redo the
        // logo loading steps or the level load steps, repeat the results screen's unloadLevel at
        // tick 1 and its row reveal, or restart the splash timing.
        if( screen != LOGO_SCREEN && screen != LEVEL_LOADING && screen != RESULTS_SCREEN && screen != SPLASH_SCREEN )
            screenTick = 0;
        // A suspended game always comes back in the pause menu. setScreen stores the playing track
        // in pendingMusic and stops the music on entering PAUSE_MENU.
        if( screen == GAMEPLAY || screen == PICKUP_SCREEN )
        {
            menuIndex = 0;
            setScreen( PAUSE_MENU );
            hudDirty = true;
        }
        if( screen == PAUSE_MENU ) menuIndex = 0;
        // Music resumes here only outside the pause menu. From the pause menu it resumes when
        // setScreen moves to GAMEPLAY. clearInput drops keys that were pressed while the canvas
        // was hidden.
        if( pendingMusic >= 0 && screen != PAUSE_MENU )
            playMusic( pendingMusic );
        clearInput();
    }
    
    public final void paint( Graphics g )
    {
        // a long gap between frames means the application was suspended
        if( lastPaintTime != 0L && screen != LOGO_SCREEN && System.currentTimeMillis() - lastPaintTime >= 1500L )
        {
            // Replaying hideNotify and showNotify here has the same effect as a real suspension:
            // the music is saved, and gameplay drops into the pause menu. The logo screen is
            // excluded so that slow loading frames there never count as a suspension.
            hideNotify();
            showNotify();
        }
        lastPaintTime = System.currentTimeMillis();
        try
        {
            graphics = g;
            Actor.graphics = g;
            // Incremented before dispatch. setScreen sets it to 0, so a screen's first frame sees
            // 1, and several screens run one-off work on that tick.
            screenTick++;
            // Screens listed together share one routine, which checks screen itself to tell them
            // apart. WEAPON_MENU and PICKUP_SCREEN draw the playfield first and then their own
            // actor over it.
            switch( screen )
            {
            case SCREEN_INIT:
                initGame();
                break;

            case LOGO_SCREEN:
                drawLogoScreen();
                break;

            case MAIN_MENU:
                drawMainMenu();
                break;

            case HIGH_SCORES:
                drawHighScores();
                break;

            case HELP_SCREEN:
                drawHelpScreen();
                break;

            case ABOUT_SCREEN:
            case STORY_SCREEN:
                drawTextScreen();
                break;

            case PORTAL_SCREEN:
                drawPortalScreen();
                break;

            case GAMEPLAY:
                updateGameplay();
                break;

            case LEVEL_LOADING:
                updateLevelLoading();
                break;

            case GAME_OVER:
            case RETRY_SCREEN:
                drawMessageScreen();
                break;

            case PAUSE_MENU:
                drawPauseMenu();
                break;

            case RESULTS_SCREEN:
                drawResults();
                break;

            case WEAPON_MENU:
                drawGameplayView();
                updateWeaponMenu();
                break;

            case PICKUP_SCREEN:
                drawGameplayView();
                updatePickupScreen();
                break;

            case TITLE_SCREEN:
                drawTitleScreen();
                break;

            case WORLD_SELECT:
                drawWorldSelect();
                break;

            case DIALOG_SCREEN:
                drawDialogScreen();
                break;

            case SOUND_PROMPT:
                drawSoundPrompt();
                break;

            case ENDING_SCREEN:
                drawTextScreen();
                break;

            case SPLASH_SCREEN:
                drawIntroScreen();
                break;

            case NOTICE_SCREEN:
                drawNotice();
                break;

            case TUTORIAL:
                updateTutorialHint();
                break;

            case CONFIRM_RESET:
                drawConfirmScreen();
                break;

            default:
                break;
            }
            // graphics is valid only during paint and is nulled after the frame. endFrameInput
            // turns the presses collected since the previous frame into this frame's lastKeys. An
            // exception thrown by a screen skips both steps and ends the frame.
            graphics = null;
            endFrameInput();
        }
        catch( Exception e ) { }
    }
    
    /**
     * Levels 0 to 2 use track 1, levels 3 and 4 use track 2, and every later level uses track 3.
     */
    public static final void playLevelMusic()
    {
        if( level < 3 )
            playMusic( 1 );
        else
        if( level < 5 )
            playMusic( 2 );
        else
            playMusic( 3 );
    }
    
    /**
     * Central screen transition. Music changes, per-screen setup and the overlay flag are decided
     * from newScreenId and from screen, which still holds the old id until the end of the method.
     */
    public static final void setScreen( int newScreenId )
    {
        // The first matching rule wins. Loading and result screens swap the music, and entering
        // gameplay or a dialog from LEVEL_LOADING starts the level's track. A move to GAMEPLAY
        // while previousScreen is PICKUP_SCREEN is redirected there instead. For example, pickup,
        // then dialog, then gameplay resumes the pickup animation so it can finish.
        if( newScreenId == LEVEL_LOADING )
            stopMusic();
        else
        if( newScreenId == GAME_OVER || newScreenId == RETRY_SCREEN )
        {
            stopMusic();
            playMusic( 7 );
        }
        else
        if( newScreenId == RESULTS_SCREEN )
        {
            stopMusic();
            playMusic( 6 );
        }
        else
        if( ( newScreenId == GAMEPLAY || newScreenId == DIALOG_SCREEN ) && screen == LEVEL_LOADING )
            playLevelMusic();
        else
        if( newScreenId == GAMEPLAY && previousScreen == PICKUP_SCREEN )
            newScreenId = PICKUP_SCREEN;
        if( newScreenId == ABOUT_SCREEN || newScreenId == STORY_SCREEN || newScreenId == ENDING_SCREEN )
        {
            createTextWindow();
            textScroll = textBufferHeight;
        }
        // The first "X.X.X" in the about text is replaced by the MIDlet-Version attribute; the 5
        // skipped characters are the placeholder's length. The edited string is stored back, so
        // later visits find no placeholder and keep the first result.
        if( newScreenId == ABOUT_SCREEN )
        {
            String s = getText( 0, 27 );
            String s1 = GLoftASCR.instance.getAppProperty("MIDlet-Version");
            int offset;
            if( ( offset = s.indexOf("X.X.X") ) != -1 )
                textTable[0][27] = s.substring(0, offset) + " " + s1 + s.substring(offset + 5);
        }
        // Byte 14 of the save is the highest level reached. With 0, the plain menu 0 is shown;
        // otherwise menu 3 is shown, which adds the continue item 2.
        if( newScreenId == MAIN_MENU )
        {
            if( byteAt( saveBuffer, 14 ) == 0 )
                subMenu = 0;
            else
                subMenu = 3;
            menuIndex = 0;
            // Returning from another menu screen keeps the menu music. Arriving from anywhere
            // else, such as gameplay or the results screen, restarts track 0.
            switch( screen )
            {
            case MAIN_MENU:
            case SUB_MENU_SCREEN:
            case HIGH_SCORES:
            case HELP_SCREEN:
            case ABOUT_SCREEN:
            case PORTAL_SCREEN:
            case TITLE_SCREEN:
            case WORLD_SELECT:
            case STORY_SCREEN:
            case CONFIRM_RESET:
                break;

            default:
                stopMusic();
                playMusic( 0 );
                break;
            }
        }
        if( newScreenId == PAUSE_MENU || newScreenId == PORTAL_SCREEN )
        {
            // Music for tracks 1 to 3, or -1, that is still playing is remembered, so leaving the
            // pause menu for GAMEPLAY resumes it.
            if( ( currentMusic == 1 || currentMusic == 2 || currentMusic == 3 || currentMusic == -1 ) && musicPlayer != null && musicPlayer.getState() == Player.STARTED )
                pendingMusic = currentMusic;
            stopMusic();
        }
        // Entering level loading clears the per-level counters and drops the title images. Only
        // the title and main menu screens load those images again.
        if( newScreenId == LEVEL_LOADING )
        {
            clearStats();
            titleLogo = null;
            titleImage = null;
        }
        if( newScreenId == HELP_SCREEN )
            sprites[14].buildImages( 0, 0, -1, -1 );
        // Every transition recomputes overlayActive from scratch. Only dialogs, retry, game over,
        // pickup, the weapon menu and the tutorial set it to true.
        overlayActive = false;
        if( newScreenId == DIALOG_SCREEN || newScreenId == RETRY_SCREEN || newScreenId == GAME_OVER || newScreenId == PICKUP_SCREEN || newScreenId == WEAPON_MENU || newScreenId == TUTORIAL )
            overlayActive = true;
        if( newScreenId == GAMEPLAY && pendingMusic >= 0 && screen == PAUSE_MENU )
            playMusic( pendingMusic );
        // screenTick restarts at 0, and clearInput discards the key that caused the change, so the
        // new screen does not act on that key in its first frame.
        screenTick = 0;
        previousScreen = screen;
        screen = newScreenId;
        clearInput();
    }
    
    /**
     * Game loop thread. It runs until screen becomes END_SCREEN, then asks the MIDlet to destroy
     * itself.
     */
    public final void run()
    {
        setFullScreenMode( true );
        while( screen != END_SCREEN )
        {
            frameStartTime = System.currentTimeMillis();
            if( !paused )
            {
                repaint();
                serviceRepaints();
                try
                {
                    Thread.sleep( 10L );
                }
                catch( Exception e ) { }
            }
            // Yields until 76 ms have passed since the frame began, which caps the rate near 13
            // frames per second. An elapsed time of zero or less ends the wait at once.
            for( frameElapsed = System.currentTimeMillis() - frameStartTime; frameElapsed > 0L && frameElapsed < 76L; frameElapsed = System.currentTimeMillis() - frameStartTime ) Thread.yield();

            // Play time for the results screen builds up in levelStats[2], in milliseconds. Only
            // gameplay frames without a running cutscene count.
            if( screen == GAMEPLAY && !hasPendingAnimation() && System.currentTimeMillis() > frameStartTime )
            {
                levelStats[2] += System.currentTimeMillis() - frameStartTime;
            }
            // A URL queued by WapPortal is taken off the queue before platformRequest is called,
            // so it is requested once even if the call throws.
            if( WapPortal.pendingUrl != null )
            {
                try
                {
                    String url = WapPortal.pendingUrl;
                    WapPortal.pendingUrl = null;
                    GLoftASCR.instance.platformRequest(url);
                    Thread.sleep( 200L );
                }
                catch(Exception exception) { }
            }
        }

        GLoftASCR.instance.destroyApp( true );
    }
    
    /**
     * Undoes pauseCanvas and restores full-screen mode. Does nothing when the canvas is not
     * paused.
     */
    public final void resumeCanvas()
    {
        if( paused )
        {
            paused = false;
            setFullScreenMode( true );
        }
    }
    
    public final void pauseCanvas()
    {
        paused = true;
    }
    
    private static void setClipRect( int x, int y, int w, int h )
    {
        graphics.setClip( x, y, w, h );
    }
    
    /**
     * Zeros all camera state, then updateCamera with FLAG_RESET snaps cameraX and cameraY straight
     * onto the player's target.
     */
    private static void resetCamera()
    {
        cameraY = 0;
        cameraX = 0;
        targetCameraY = 0;
        targetCameraX = 0;
        scrollStepY = 0;
        scrollStepX = 0;
        cameraLocked = false;
        cameraSettle = 0;
        updateCamera( FLAG_RESET );
    }
    
    /**
     * Computes a target from focusActor, focusZone, the opponent and the current animation. It
     * then moves toward that target by at most cameraSettle pixels horizontally and 18 vertically
     * per call, or jumps straight to it with FLAG_RESET. The view is 176 by 168 world pixels, so
     * subtracting 88 and 84 centers a point.
     */
    public static final void updateCamera( int flags )
    {
        // A reset makes the player the focus again and drops the opponent, the focus zone and any
        // one-shot pending targets.
        if( ( flags & FLAG_RESET ) != 0 )
        {
            playerActor.refresh();
            focusActor = playerActor;
            Actor.opponent = null;
            focusZone = null;
            pendingCameraY = 0;
            pendingCameraX = 0;
        }
        // cameraLocked is set by startAnimation. While it is on, cutscene tracks move cameraX and
        // cameraY directly, and only the clamps and shake below apply.
        if( !cameraLocked )
        {
            boolean followBoss;
            // A type-4 focus in animation 6 is kept centered horizontally. followBoss then forces
            // horizontal scrolling even while it stands still.
            if( focusActor.type == 4 && focusActor.anim == 6 )
            {
                targetCameraX = focusActor.x - 88;
                followBoss = true;
            }
            else
            {
                boolean skipTargetY = false;
                boolean skipTargetX = false;
                // followBoss is true for the player in the listed animations, or in 42, 43 or 45
                // while attached to a type-17 actor. It keeps the horizontal step active even when
                // velocityX is 0.
                followBoss = focusActor == playerActor && ( focusActor.anim == 97 || focusActor.anim == 94 || focusActor.anim == 96 || focusActor.anim == 50 || focusActor.anim == 51 || focusActor.anim == 78 || focusActor.anim == 102 || focusActor.anim == 105 || focusActor.anim == 106 || focusActor.anim == 126 || focusActor.anim == 125 || focusActor.anim == 65 || focusActor.anim == 66 || focusActor.anim == 67 || focusActor.anim == 81 || focusActor.anim == 5 || ( focusActor.anim == 42 || focusActor.anim == 43 || focusActor.anim == 45 ) && focusActor.attached != null && focusActor.attached.type == 17 );
                // Focus mode 0 pins the actor at the offset between the zone's position and
                // anchorRect[2..3]. Mode 2 does the same per axis, where an offset of 1 freezes
                // that axis and 0 leaves it to the normal rules. Example: zone x 100 with
                // anchorRect[2] 160 gives an offset of 60, so targetCameraX becomes the actor's x
                // minus 60.
                if( focusZone != null && focusZone.anchorRect != null )
                {
                    switch( focusZone.focusMode )
                    {
                    case 0:
                        targetCameraX = focusActor.x - ( focusZone.anchorRect[2] - focusZone.x );
                        targetCameraY = focusActor.y - ( focusZone.anchorRect[3] - focusZone.y );
                        followBoss = true;
                        skipTargetY = true;
                        skipTargetX = true;
                        break;

                    case 2:
                    {
                        int dx = focusZone.anchorRect[2] - focusZone.x;
                        int dy = focusZone.anchorRect[3] - focusZone.y;
                        if( dx == 1 )
                            skipTargetX = true;
                        else
                        if( dx > 1 )
                        {
                            targetCameraX = focusActor.x - dx;
                            skipTargetX = true;
                        }
                        if( dy == 1 )
                        {
                            skipTargetY = true;
                            break;
                        }
                        if( dy > 1 )
                        {
                            targetCameraY = focusActor.y - dy;
                            skipTargetY = true;
                        }
                        break;
                    }

                    default:
                        break;
                    }
                }
                // A nonzero pendingCameraX overrides the target once and is then consumed. This is
                // why 0 cannot be requested as a pending position.
                if( pendingCameraX != 0 )
                {
                    targetCameraX = pendingCameraX;
                    pendingCameraX = 0;
                }
                else
                if( !skipTargetX )
                {
                    // An opponent within 88 pixels, or within 176 if it is the carried actor, puts
                    // the camera on the midpoint between the two. Example: actor x 300 and
                    // opponent x 360 give 660 / 2 - 88 = 242.
                    if( Actor.opponent != null && ( Math.abs( Actor.opponent.x - focusActor.x ) < 88 || Actor.opponent == Actor.carried && Math.abs( Actor.opponent.x - focusActor.x ) < 176 ) )
                    {
                        targetCameraX = ( Actor.opponent.x + focusActor.x ) / 2 - 88;
                    }
                    else
                    if( focusActor.anim != 97 && focusActor.anim != 94 && focusActor.anim != 96 )
                    {
                        // For the listed animations the actor is centered. Otherwise the view
                        // leads in the facing direction: facing right, x - 44 puts the actor 44
                        // pixels from the left edge with 132 pixels of view ahead, and facing
                        // left, x - 132 mirrors this.
                        if( focusActor == playerActor && ( focusActor.anim == 50 || focusActor.anim == 51 || focusActor.anim == 78 || focusActor.anim == 126 || focusActor.anim == 125 || focusActor.anim == 102 || focusActor.anim == 105 || focusActor.anim == 106 || focusActor.anim == 65 || focusActor.anim == 66 || focusActor.anim == 67 || focusActor.anim == 35 || focusActor.anim == 81 || focusActor.anim == 5 || ( focusActor.anim == 42 || focusActor.anim == 43 || focusActor.anim == 45 ) && focusActor.attached != null && focusActor.attached.type == 17 ) )
                            targetCameraX = focusActor.x - 88;
                        else
                            targetCameraX = focusActor.facingLeft ? focusActor.x - 132 : focusActor.x - 44;
                    }
                    else
                    {
                        // Animations 97, 94 and 96 shift the centered view 40 pixels the other
                        // way. Facing right, the actor ends up 128 pixels from the left edge;
                        // facing left, 48 pixels.
                        targetCameraX = focusActor.x - 88 - ( focusActor.facingLeft ? -40 : 40 );
                    }
                }
                // The vertical pending target works the same way as the horizontal one.
                if( pendingCameraY != 0 )
                {
                    targetCameraY = pendingCameraY;
                    pendingCameraY = 0;
                }
                else
                if( !skipTargetY )
                {
                    // On a reset, or with Actor.highCamera set, the actor sits 108 pixels below
                    // the view top. The listed animations, and standing on a type-4 platform in
                    // animation 58, center it at 84. Animation 55 puts it at 112, and any other
                    // animation keeps the previous targetCameraY.
                    if( !Actor.highCamera && ( flags & FLAG_RESET ) == 0 )
                    {
                        if( focusActor.anim != 32 && focusActor.anim != 33 )
                        {
                            if( focusActor.anim != 56 && focusActor.anim != 102 && focusActor.anim != 105 && focusActor.anim != 106 && focusActor.anim != 48 && focusActor.anim != 49 && focusActor.anim != 50 && focusActor.anim != 51 && focusActor.anim != 52 && focusActor.anim != 78 && focusActor.anim != 79 && ( focusActor.anim != 42 || focusActor.attached == null || focusActor.attached.type != 17 ) && ( Actor.platform == null || Actor.platform.type != 4 || Actor.platform.anim != 58 ) )
                            {
                                if( focusActor.anim == 55 )
                                    targetCameraY = focusActor.y - 112;
                            }
                            else
                                targetCameraY = focusActor.y - 84;
                        }
                        else
                            targetCameraY = focusActor.y - 84;
                    }
                    else
                        targetCameraY = focusActor.y - 108;
                    // The hit box is then kept at least 32 pixels inside the 168-pixel view.
                    // Example: hitBox[1] 100 with targetCameraY 80 is above 80 + 32, so the target
                    // becomes 68.
                    if( focusActor.hitBox[1] < targetCameraY + 32 )
                        targetCameraY = focusActor.hitBox[1] - 32;
                    else
                    if( focusActor.hitBox[3] > targetCameraY + 168 - 32 )
                        targetCameraY = focusActor.hitBox[3] + 32 - 168;
                }
                // Mode-1 zones clamp the target so the whole view stays inside their bounds.
                // enterFocus also walls off those bounds in the collision map.
                if( focusZone != null && focusZone.bounds != null && focusZone.focusMode == 1 )
                {
                    int minX = focusZone.bounds[0];
                    int minY = focusZone.bounds[1];
                    int maxX = focusZone.bounds[2];
                    int maxY = focusZone.bounds[3];
                    if( targetCameraX < minX )
                        targetCameraX = minX;
                    else
                    if( targetCameraX + 176 > maxX )
                        targetCameraX = maxX - 176;
                    if( targetCameraY < minY )
                        targetCameraY = minY;
                    else
                    if( targetCameraY + 168 > maxY )
                        targetCameraY = maxY - 168;
                }
                if( cameraPanning && lastFocusX != focusActor.focusX && focusActor.focusX < cameraX && focusActor.focusX > cameraX + 176 )
                    cameraPanning = false;
                // cameraSettle is the horizontal speed cap. It is 18 while panning, rises by 1 per
                // call up to 18 while focusX keeps changing, and falls back to 9 once focusX holds
                // still.
                if( cameraPanning )
                    cameraSettle = 18;
                else
                if( lastFocusX != focusActor.focusX )
                {
                    if( cameraSettle < 18 ) cameraSettle++;
                }
                else
                    cameraSettle = 9;
                lastFocusX = focusActor.focusX;
            }
            // A reset jumps straight to the target and clears the min and max limits; a limit of 0
            // is read as unset.
            if( ( flags & FLAG_RESET ) != 0 )
            {
                cameraX = targetCameraX;
                cameraY = targetCameraY;
                scrollStepX = 0;
                scrollStepY = 0;
                cameraMaxY = 0;
                cameraMaxX = 0;
                cameraMinY = 0;
                cameraMinX = 0;
            }
            else
            {
                // Horizontal scrolling stops when the focus is not moving, unless FLAG_NO_SLIDE,
                // an opponent, followBoss or panning keeps it going. Vertical movement always
                // eases toward the target with a cap of 18.
                if( focusActor.velocityX == 0 && ( flags & FLAG_NO_SLIDE ) == 0 && Actor.opponent == null && !followBoss && !cameraPanning )
                    scrollStepX = 0;
                else
                    scrollStepX = clampCameraStep( targetCameraX - cameraX, cameraSettle );
                scrollStepY = clampCameraStep( targetCameraY - cameraY, 18 );
                cameraX += scrollStepX;
                cameraY += scrollStepY;
            }
        }
        // The debug camera, which takes effect only in cheat mode, centers on the focus actor
        // every frame.
        if( Actor.cheatMode && Actor.debugCamera )
        {
            cameraX = focusActor.x - 88;
            cameraY = focusActor.y - 84;
        }
        if( cameraX < 0 )
            cameraX = 0;
        else
        if( cameraX > mapPixelWidth - 176 )
            cameraX = mapPixelWidth - 176;
        if( cameraY < 0 )
            cameraY = 0;
        else
        if( cameraY > mapPixelHeight - 168 )
            cameraY = mapPixelHeight - 168;
        // Outside cutscenes, nonzero cameraMin and cameraMax values fence the view in further.
        // cameraMax is the far edge, so the camera stops at cameraMaxX - 176.
        if( !hasPendingAnimation() )
        {
            if( cameraMinX > 0 && cameraX < cameraMinX )
                cameraX = cameraMinX;
            else
            if( cameraMaxX > 0 && cameraX > cameraMaxX - 176 )
                cameraX = cameraMaxX - 176;
            if( cameraMinY > 0 && cameraY < cameraMinY )
                cameraY = cameraMinY;
            else
            if( cameraMaxY > 0 && cameraY > cameraMaxY - 168 )
                cameraY = cameraMaxY - 168;
        }
        // Shake offsets the view vertically by the remaining amount, flipping the sign every
        // frame, and decays by 1 per frame. Example: setShake(3) gives -3, +2, -1, then nothing.
        if( shakeAmount > 0 )
        {
            int value = shakeAmount;
            if( ( shakeAmount & 1 ) != 0 )
                value = -value;
            if( shakeNegative )
                cameraY += value;
            else
                cameraY += value;
            shakeAmount--;
        }
        // viewBounds holds the visible world rectangle as left, top, right and bottom.
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 176;
        viewBounds[3] = cameraY + 168;
    }
    
    /**
     * Moves half of the remaining distance, capped at limit in either direction. Example: delta 50
     * with limit 18 gives 18, delta 10 gives 5, and delta 1 or -1 gives 0, so the camera can rest
     * one pixel short of the target.
     */
    private static int clampCameraStep( int delta, int limit )
    {
        int step;
        if( ( step = delta / 2 ) > limit )
            step = limit;
        else
        if( step < -limit )
            step = -limit;
        return step;
    }
    
    /**
     * Makes the actor the camera zone. For mode 1 it also writes tile 20, the value getTile
     * reports outside the map, into a wall two tiles thick along each edge of the bounds,
     * recording every write for leaveFocus to undo. Example: bounds[0] 320 is column 20, so
     * columns 19 and 20 are walled.
     */
    public static final void enterFocus( Actor focus )
    {
        focusZone = focus;
        if( focusZone.focusMode == 1 )
        {
            int minCol = focusZone.bounds[0] / 16;
            int minRow = focusZone.bounds[1] / 16;
            int maxCol = focusZone.bounds[2] / 16;
            int maxRow = focusZone.bounds[3] / 16;
            // Side walls are skipped when either column is 0, which would put the outer column at
            // -1. Top and bottom walls are skipped the same way for rows.
            if( minCol != 0 && maxCol != 0 )
            {
                for( int r = minRow; r < maxRow; r++ )
                {
                    pushTile( minCol, r, 20 );
                    pushTile( minCol - 1, r, 20 );
                    pushTile( maxCol, r, 20 );
                    pushTile( maxCol + 1, r, 20 );
                }
            }
            if( minRow != 0 && maxRow != 0 )
            {
                for( int c = minCol; c < maxCol; c++ )
                {
                    pushTile( c, minRow, 20 );
                    pushTile( c, minRow - 1, 20 );
                    pushTile( c, maxRow, 20 );
                    pushTile( c, maxRow + 1, 20 );
                }
            }
        }
    }
    
    /**
     * restoreMapTiles empties the whole undo stack, so every tile recorded by pushTile is
     * restored, not only this zone's walls.
     */
    public static final void leaveFocus()
    {
        if( focusZone.focusMode == 1 )
            restoreMapTiles();
        focusZone = null;
    }
    
    // replaces a map tile and remembers the old one for restoreMapTiles
    static final void pushTile( int tx, int ty, int tile )
    {
        // Indexes past the end of the map are ignored. Each change pushes the old value and then
        // the index, two ints per tile.
        int mapIndex;
        if( ( mapIndex = tx + ty * mapWidth ) >= collisionTiles.length )
            return;
        undoStack[++undoTop] = collisionTiles[mapIndex];
        undoStack[++undoTop] = mapIndex;
        collisionTiles[mapIndex] = (byte)tile;
    }
    
    /**
     * Pops the pairs in reverse order, index first, so a tile written twice ends up with its
     * original value. The loop stops when undoTop drops to -1.
     */
    static final void restoreMapTiles()
    {
        while( undoTop > 0 )
        {
            int mapIndex = undoStack[undoTop--];
            collisionTiles[mapIndex] = (byte)undoStack[undoTop--];
        }
    }
    
    /**
     * A positive amplitude sets shakeNegative. A negative one stores its magnitude without setting
     * it. 0 stops any shake at once.
     */
    static final void setShake( int amplitude )
    {
        if( amplitude > 0 )
        {
            shakeAmount = amplitude;
            shakeNegative = true;
            return;
        }
        shakeAmount = -amplitude;
        shakeNegative = false;
    }
    
    /**
     * Draws the soft-label strip at y 181 to 194, leftText at the left edge and rightText at the
     * right.
     * Null or empty labels are skipped.
     */
    private static void drawBottomText( String rightText, String leftText )
    {
        setClipRect( 0, 181, 176, 14 );
        graphics.setColor( 0xffffff );
        font.palette = 0;
        graphics.setColor( 0 );
        graphics.fillRect( 0, 181, 176, 14 );
        if( leftText != null && leftText != "" )
            font.drawString( graphics, leftText, 1, 194, 36 );
        if( rightText != null && rightText != "" )
            font.drawString( graphics, rightText, 175, 194, 40 );
    }
    
    /**
     * Confirmation box drawn over the current menu while dialogOpen is set; handleMenuInput reads
     * the soft keys that answer it. The box spans past both screen edges, so only its top and
     * bottom lines show.
     */
    private static void drawDialogBox()
    {
        setClipRect( -32, 67, 240, 60 );
        graphics.setColor( 0 );
        graphics.fillRect( -32, 67, 239, 59 );
        graphics.setColor( 0xffffff );
        graphics.drawRect( -32, 67, 239, 59 );
        String title = getText( 0, 13 );
        font.drawString( graphics, title, 88, 97, 3 );
        drawBottomText( getText( 0, 15 ), getText( 0, 14 ) );
    }
    
    private static void drawLogoScreen()
        throws Exception
    {
        setClipRect( 0, 0, 176, 195 );
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 176, 195 );
        try
        {
            if( logoImage == null )
                logoImage = Image.createImage( "/logo.png" );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 176, 195 );
        graphics.drawImage( logoImage, 88, 97, 3 );
        drawProgressBar( screenTick, 50 );
        // Startup loading is spread over 50 frames while the progress bar fills. Tick 1 reads the
        // save and the sine table, tick 16 the text banks, tick 31 the shared sprites and menu
        // actors, and tick 50 moves on to the splash.
        if( screenTick == 1 )
        {
            // saveProgress(false) fills saveBuffer from the record, if one exists, before skill
            // and progress flags are read from offsets 8 and 10.
            saveProgress( false );
            skill = byteAt( saveBuffer, 8 );
            progressFlags = byteAt( saveBuffer, 10 );
            loadSinTable();
        }
        else
        if( screenTick == 16 )
        {
            loadText( 1 );
            loadText( 0 );
        }
        else
        if( screenTick == 31 )
        {
            // Sprites 15, 14 and 44 stay loaded for the whole run, because unloadLevel keeps them.
            // Sprite 44 is turned into images at once and its raw data is dropped.
            openResource( "/2" );
            sprites[15] = loadSprite( 15 );
            sprites[14] = loadSprite( 14 );
            sprites[44] = loadSprite( 44 );
            closeResource();
            sprites[44].buildImages( 0, 0, -1, -1 );
            sprites[44].releaseData();
            sprites[15].prepare( 3 );
            Sprite.setCacheLimit( 3, 5 );
            createMenuActors();
            createDialogActor();
        }
        else
        if( screenTick >= 50 )
        {
            logoImage = null;
            setScreen( SPLASH_SCREEN );
        }
        System.gc();
    }
    
    /**
     * Three pages of 25 frames each: the image with text 73, then text 78, then text 80, before
     * the sound prompt. At 76 ms a frame, each page lasts about two seconds.
     */
    private static void drawIntroScreen()
    {
        setClipRect( 0, 0, 176, 195 );
        try
        {
            if( logoImage == null )
                logoImage = Image.createImage( "/u.png" );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 176, 195 );
        if( screenTick < 25 )
        {
            graphics.drawImage( logoImage, 88, 78, 3 );
            font.drawText( graphics, getText( 0, 73 ), 88, 140, 3 );
        }
        else
        if( screenTick < 50 )
        {
            font.drawText( graphics, getText( 0, 78 ), 88, 97, 3 );
        }
        else
        if( screenTick < 75 )
        {
            font.drawText( graphics, getText( 0, 80 ), 88, 97, 3 );
        }
        else
        {
            setScreen( SOUND_PROMPT );
            logoImage = null;
        }
    }
    
    /**
     * Loads the full-screen background from sprite 1 in the palette given by type (0 on the title
     * screen, 1 in the menus) and the logo from sprite 2. Only the two images are kept.
     */
    private static void loadTitleImages( int type )
    {
        try
        {
            openResource( "/1" );
            tempSprite = loadSprite( 1 );
            tempSprite.buildImages( type, 0, -1, -1 );
            titleImage = tempSprite.images[type][0];
            tempSprite = loadSprite( 2 );
            tempSprite.buildImages( 0, 0, -1, -1 );
            titleLogo = tempSprite.images[0][0];
            tempSprite.images[0][0] = null;
            tempSprite = null;
            closeResource();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
    
    private static void drawTitleScreen()
    {
        setClipRect( 0, 0, 176, 195 );
        if( titleImage == null )
            loadTitleImages( 0 );
        graphics.drawImage( titleImage, 0, 0, 0 );
        graphics.drawImage( titleLogo, 88, 75, 17 );
        font.palette = 0;
        // The prompt shows on ticks 6 to 9 of every 10, so it blinks.
        if( screenTick % 10 > 5 )
            font.drawString( graphics, getText( 0, 9 ), 88, 175, 17 );
        // 0x10020 is key code -5 or the 5 key, as mapped by keyCodeToMask. The menu background is
        // loaded in palette 1 after the switch.
        if( hasPressedFlag( 0x10020 ) )
        {
            setScreen( MAIN_MENU );
            loadTitleImages( 1 );
        }
    }
    
    /**
     * Asks whether to enable sound. Key code -6 (0x20000) turns it off; -5, -7 or the 5 key
     * (0x50020) turn it on and start track 0.
     */
    private static void drawSoundPrompt()
    {
        setClipRect( 0, 0, 176, 195 );
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 176, 195 );
        font.drawString( graphics, getText( 0, 20 ), 88, 97, 3 );
        drawBottomText( getText( 0, 15 ), getText( 0, 14 ) );
        if( hasPressedFlag( 0x20000 ) )
        {
            soundOn = false;
            setScreen( TITLE_SCREEN );
        }
        else
        if( hasPressedFlag( 0x50020 ) )
        {
            soundOn = true;
            setScreen( TITLE_SCREEN );
            playMusic( 0 );
        }
    }
    
    private static void drawConfirmScreen()
    {
        setClipRect( 0, 0, 176, 195 );
        sprites[44].drawFrame( graphics, 0, 88, 97, 0, 0, 0 );
        font.drawText( graphics, getText( 0, 88 ), 88, 97, 3 );
        drawBottomText( getText( 0, 15 ), getText( 0, 14 ) );
        if( hasPressedFlag( 0x20000 ) )
        {
            setScreen( MAIN_MENU );
        }
        else
        if( hasPressedFlag( 0x40000 ) )
        {
            // -7 confirms the reset. The highest level goes back to 0 and is saved, health, bar
            // and item counts return to 60, 60 and 0, and the difficulty menu 4 opens. subMenu is
            // set after setScreen because setScreen picks menu 0 or 3 for MAIN_MENU.
            setScreen( MAIN_MENU );
            level = 0;
            writeByte( saveBuffer, 14, level );
            saveProgress( true );
            savedMaxHealth = 60;
            savedHealthBarLength = 60;
            savedCollectedCount = 0;
            subMenu = 4;
        }
    }
    
    /**
     * Game over and retry share this screen; retry picks its text by menuIndex, starting from 70.
     * -6 unloads the level and goes to the main menu. -7 restarts the level with restore set,
     * which can resume from a saved checkpoint.
     */
    private static void drawMessageScreen()
    {
        sprites[44].drawFrame( graphics, 0, 88, 97, 0, 0, 0 );
        font.palette = 1;
        if( screen == GAME_OVER )
        {
            font.drawString( graphics, getText( 0, 74 ), 88, 97, 3 );
        } else
        {
            font.drawText( graphics, getText( 0, 70 + menuIndex ), 88, 97, 3 );
        }
        font.palette = 0;
        font.drawText( graphics, getText( 0, 26 ), 88, 146, 3 );
        drawBottomText( getText( 0, 15 ), getText( 0, 14 ) );
        if( hasPressedFlag( 0x20000 ) )
        {
            unloadLevel();
            setScreen( MAIN_MENU );
            return;
        }
        if( hasPressedFlag( 0x40000 ) )
            startLevel( true );
    }
    
    /**
     * Scores are little-endian shorts at 46 + difficulty * 18 + level * 2, nine levels per
     * difficulty. Five rows are listed starting at menuIndex (0 to 3), so menuIndex 3 shows
     * entries 3 to 7. The total adds entries 0 to 7.
     */
    private static void drawHighScores()
    {
        setClipRect( 0, 0, 176, 195 );
        sprites[44].drawFrame( graphics, 0, 88, 97, 0, 0, 0 );
        font.palette = 1;
        font.drawString( graphics, getText( 0, 5 ), 88, 15, 17 );
        font.palette = 0;
        font.drawString( graphics, getText( 0, 47 + difficulty ), 88, 47, 3 );
        sprites[15].drawAnimFrame( graphics, 38, screenTick % 2, 48, 47, 0, 0, 0 );
        sprites[15].drawAnimFrame( graphics, 38, screenTick % 2, 128, 47, 1, 0, 0 );
        int total = 0;
        for( int i = 0; i < 5; i++ )
        {
            font.drawString( graphics, menuLabel( 2, 0 ) + " " + ( menuIndex + i + 1 ), 20, 63 + i * 16, 20 );
            font.drawString( graphics, "" + shortAt( saveBuffer, 46 + difficulty * 18 + ( menuIndex + i ) * 2 ), 156, 63 + i * 16, 24 );
        }

        for( int i = 0; i < 8; i++ )
            total += shortAt( saveBuffer, 46 + difficulty * 18 + i * 2 );

        if( menuIndex > 0 )
            sprites[15].drawAnimFrame( graphics, 42, screenTick % sprites[15].frameCount( 42 ), 88, 59, 0, 0, 0 );
        if( menuIndex < 3 )
            sprites[15].drawAnimFrame( graphics, 43, screenTick % sprites[15].frameCount( 43 ), 88, 143, 0, 0, 0 );
        font.drawString( graphics, getText( 0, 24 ), 20, 159, 20 );
        font.drawString( graphics, "" + total, 156, 159, 24 );
        drawBottomText( getText( 0, 17 ), "" );
        // 0x4004 (code -1 or key 2) and 0x8100 (-2 or 8) scroll the window. 0x2040 (-4 or 6) and
        // 0x1010 (-3 or 4) cycle the difficulty through 0, 1 and 2 with wrap-around. -6 returns to
        // the main menu.
        if( hasPressedFlag( 0x4004 ) )
        {
            if( menuIndex > 0 )
            {
                menuIndex--;
                return;
            }
        }
        else
        if( hasPressedFlag( 0x8100 ) )
        {
            if( menuIndex < 3 )
            {
                menuIndex++;
                return;
            }
        }
        else
        {
            if( hasPressedFlag( 0x2040 ) )
            {
                difficulty = ++difficulty % 3;
                return;
            }
            if( hasPressedFlag( 0x1010 ) )
            {
                difficulty--;
                if( difficulty < 0 )
                {
                    difficulty = 2;
                    return;
                }
            }
            else
            if( hasPressedFlag( 0x20000 ) )
                setScreen( MAIN_MENU );
        }
    }
    
    /**
     * Six pages, texts 60 to 65. Confirm keys step through them with wrap-around, and -6 returns
     * to whichever screen opened help, such as the main menu or the pause menu.
     */
    private static void drawHelpScreen()
    {
        setClipRect( 0, 0, 176, 195 );
        sprites[44].drawFrame( graphics, 0, 88, 97, 0, 0, 0 );
        font.palette = 1;
        font.drawString( graphics, getText( 0, 6 ), 88, 5, 17 );
        font.palette = 0;
        font.drawText( graphics, getText( 0, 60 + menuIndex ), 88, 97, 3 );
        font.drawText( graphics, ( menuIndex + 1 ) + " / " + 6, 88, 182, 33 );
        drawBottomText( getText( 0, 17 ), getText( 0, 16 ) );
        if( hasPressedFlag( 0x50020 ) )
            menuIndex = ( ++menuIndex ) % 6;
        if( hasPressedFlag( 0x20000 ) )
        {
            setScreen( previousScreen );
            menuIndex = 0;
        }
    }
    
    /**
     * Shown after the ending. Confirming opens the portal when it is enabled, and otherwise the
     * main menu.
     */
    public static final void drawNotice()
    {
        setClipRect( 0, 0, 176, 195 );
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 176, 195 );
        font.drawText( graphics, getText( 0, 84 ), 88, 97, 3 );
        drawBottomText( "", getText( 0, 16 ) );
        if( hasPressedFlag( 0x50020 ) )
        {
            if( WapPortal.enabled )
            {
                setScreen( PORTAL_SCREEN );
                WapPortal.open( getText( 0, 25 ) + "...", 0 );
                return;
            }
            setScreen( MAIN_MENU );
        }
    }
    
    /**
     * Maps this frame's keys to portal action codes. Digit keys become 1 plus their bit index: key
     * 0 (mask 1) gives 1, key 9 (mask 512) gives 10. When handleKey returns true, the portal is
     * left for the main menu and the background sprite 44 is loaded again from /2.
     */
    private static void drawPortalScreen()
    {
        WapPortal.paint( graphics );
        int action = 0;
        if( hasPressedFlag( 0x4004 ) )
            action = 21;
        else if( hasPressedFlag( 0x8100 ) )
            action = 32;
        else if( hasPressedFlag( 0x1010 ) )
            action = 23;
        else if( hasPressedFlag( 0x2040 ) )
            action = 24;
        else if( hasPressedFlag( 0x20000 ) )
            action = 26;
        else if( hasPressedFlag( 0x50020 ) )
            action = 25;
        else if( hasPressedFlag( 0x400 ) )
            action = 11;
        else if( hasPressedFlag( 0x3ff ) )
            action = 1 + highestBitIndex( lastKeys );
        if( WapPortal.handleKey( action ) )
        {
            setScreen( MAIN_MENU );
            try
            {
                openResource( "/2" );
                sprites[44] = loadSprite( 44 );
                closeResource();
                sprites[44].buildImages( 0, 0, -1, -1 );
                sprites[44].releaseData();
            }
            catch( Exception e ) { }
        }
    }
    
    private static void drawPauseMenu()
    {
        // The key combination toggles cheat mode, which unlocks all levels in level select and
        // enables the debug camera.
        if( checkCombo() )
            Actor.cheatMode = !Actor.cheatMode;
        // The menu is painted only when screenTick is 1. Any key resets screenTick to 0 below, and
        // so does closing the dialog, so the next frame redraws; on other frames the last picture
        // stays on screen.
        if( screenTick == 1 )
        {
            sprites[44].drawFrame( graphics, 0, 88, 97, 0, 0, 0 );
            font.palette = 0;
            drawMenuItems( 1, 88, 52 );
            if( dialogOpen )
                drawDialogBox();
        }
        if( anyKeyHeld() )
            screenTick = 0;
        if( !dialogOpen )
            menuNavigate( menuItems[1].length );
        handleMenuInput( 1 );
    }
    
    /**
     * Collects the actors to draw: those on screen or flagged 0x10 or 0x100 (except types 22 and
     * 2), cutscene-spawned actors while a cutscene runs, and the player, all sorted by depth. Each
     * is then rendered with its underlay, child and overlay bars inside the playfield below the
     * 27-pixel HUD band.
     */
    private static void buildActiveList()
    {
        setClipRect( 0, 27, 176, 168 );
        visibleCount = 0;
        for( int i = 0; i < actorCount; i++ )
            if( actors[i] != null )
            {
                Actor actor;
                if( ( actor = actors[i] ).isOnScreen() || ( actor.flags & 0x10 ) != 0 || ( actor.flags & 0x100 ) != 0 )
                {
                    if( actor.type != 22 && actor.type != 2 )
                        addVisibleActor( actor );
                }
                else
                if( actor == Actor.carried )
                {
                    // A carried actor that leaves the screen is released, and the carry state is
                    // cleared.
                    Actor.carried.release();
                    Actor.carried = null;
                    Actor.carryTimer = 0;
                    Actor.carryState = 0;
                }
            }
        if( hasPendingAnimation() )
        {
            for( int i = 0; i < spawnedCount; i++ )
            {
                Actor actor;
                if( spawnedActors[i] != null && ( actor = spawnedActors[i] ).isOnScreen() && ( actor.flags & 0x80 ) == 0 )
                    addVisibleActor( actor );
            }
        }
        // Flag 0x80 hides an actor. The player is inserted last, so addVisibleActor places it
        // before any actor of equal depth.
        if( ( playerActor.flags & 0x80 ) == 0 )
            addVisibleActor( playerActor );
        for( int i = 0; i < visibleCount; i++ )
        {
            Actor actor;
            if( ( actor = visibleActors[i] ).underlay != null )
                actor.underlay.render();
            actor.render();
            if( actor.child != null && actor.child.isOnScreen() && ( actor.child.flags & 0x80 ) == 0 )
                actor.child.render();
            drawActorOverlay( actor );
        }
    }
    
    // inserts the actor so the list stays sorted by depth
    private static void addVisibleActor( Actor actor )
    {
        // A new actor goes in front of any already listed with the same depth. Example: depths 1,
        // 3, 3 plus a new 3 give 1, new, 3, 3.
        int insertIndex;
        for( insertIndex = 0; insertIndex < visibleCount && visibleActors[insertIndex].depth < actor.depth; insertIndex++ );
        for( int shift = visibleCount; shift > insertIndex; shift-- )
            visibleActors[shift] = visibleActors[shift - 1];

        visibleActors[insertIndex] = actor;
        visibleCount++;
    }
    
    /**
     * Updates the player and its attached and child actors first, then switch zones on level type
     * 5, then every other active actor. An actor is active when it lacks 0x100 and is either below
     * alert level 3 without 0x20, or forced on by 0x10.
     */
    private static void updateActors()
    {
        playerActor.update();
        if( playerActor.attached != null )
            playerActor.attached.update();
        if( playerActor.child != null )
            playerActor.child.update();
        if( levelTypes[level] == 5 )
            updateSwitches();
        for( int i = 0; i < actorCount; i++ )
            if( actors[i] != null && ( actors[i].flags & 0x100 ) == 0 && ( actors[i].alertLevel < 3 && ( actors[i].flags & 0x20 ) == 0 || ( actors[i].flags & 0x10 ) != 0 ) )
            {
                // An update can remove actors, so the slot is checked for null again before its
                // attached and child actors are touched.
                actors[i].update();
                if( actors[i] != null && actors[i].attached != null )
                    actors[i].attached.update();
                if( actors[i] != null && actors[i].child != null )
                    actors[i].child.update();
            }
    }
    
    /**
     * While a cutscene runs, actors are frozen and stepAnimations advances it instead. skipAnims,
     * set by -6 during a cutscene, runs all remaining steps within this frame. The camera is
     * updated after drawing, so its move shows on the next frame.
     */
    private static void updateGameplay()
    {
        // '*' (0x800) toggles the debug camera, which updateCamera honors only in cheat mode.
        if( hasPressedFlag( 0x800 ) )
            Actor.debugCamera = !Actor.debugCamera;
        if( hasPendingAnimation() )
            stepAnimations();
        else
            updateActors();
        if( skipAnims )
        {
            for( ; hasPendingAnimation(); stepAnimations() );
            skipAnims = false;
        }
        drawGameplayView();
        if( hasPressedFlag( 0x40000 ) )
        {
            menuIndex = 0;
            setScreen( PAUSE_MENU );
        }
        updateCamera( FLAG_FOLLOW );
    }
    
    /**
     * During cutscenes the HUD and actor bars are hidden, and text 19 shows on the soft-key strip.
     */
    private static void drawGameplayView()
    {
        redrawRegion( cameraX, cameraY );
        buildActiveList();
        if( !hasPendingAnimation() )
            drawHud();
        drawLetterbox( screenTick >= 45 ? -1 : level );
        if( hasPendingAnimation() )
            drawBottomText( getText( 0, 19 ), "" );
    }
    
    /**
     * Each zone holds a rectangle passed to Actor.intersects, followed at index 4 by an occupied
     * flag, so entry and exit act once each. On entry, qualifying actors inside get 0x10, which
     * keeps them updated and drawn. On exit, 0x10 is cleared (0xffffffef is ~0x10), and any
     * attached actor is detached and loses 0x100.
     */
    private static void updateSwitches()
    {
        for( int i = 0; i < switchZoneCount; i++ )
        {
            int zone[];
            if( Actor.intersects( zone = switchZones[i], playerActor.bounds ) )
            {
                if( switchZones[i][4] == 0 )
                {
                    switchZones[i][4] = 1;
                    for( int j = 0; j < actorCount; j++ )
                        if( actors[j] != null && ( actors[j].flags & 0x100 ) == 0 && ( actors[j].type == 17 && actors[j].anim == 28 || actors[j].type == 9 && actors[j].anim == 39 || actors[j].type == 4 && ( actors[j].anim == 47 || actors[j].anim == 49 ) ) && Actor.intersects( zone, actors[j].bounds ) && ( actors[j].flags & 0x10 ) == 0 )
                            actors[j].flags |= 0x10;
                }
                continue;
            }
            if( switchZones[i][4] != 0 )
            {
                switchZones[i][4] = 0;
                for( int j = 0; j < actorCount; j++ )
                    if( actors[j] != null && ( actors[j].flags & 0x100 ) == 0 && actors[j].type != 22 && Actor.intersects( zone, actors[j].bounds ) && ( actors[j].flags & 0x10 ) != 0 )
                    {
                        actors[j].flags &= 0xffffffef;
                        if( actors[j].attached != null )
                        {
                            actors[j].attached.flags &= 0xfffffeff;
                            actors[j].attached = null;
                        }
                    }
            }
        }
    }
    
    public static final void incrementStat( int statIndex )
    {
        levelStats[statIndex]++;
    }
    
    /**
     * Zeros all five per-level counters. Runs on entering LEVEL_LOADING and on fresh level starts.
     */
    public static final void clearStats()
    {
        for( int i = 0; i < 5; i++ )
            levelStats[i] = 0;
    }
    
    /**
     * Tallies the finished level. Tick 1 unloads the level data; the counters read here are
     * untouched by that. Each row appears 10 frames after the previous one and adds its points
     * only once it is visible.
     */
    private static void drawResults()
    {
        String title;
        if( screenTick == 1 )
            unloadLevel();
        setClipRect( 0, 0, 176, 195 );
        sprites[44].drawFrame( graphics, 0, 88, 97, 0, 0, 0 );
        font.palette = 1;
        title = getText( 0, 75 );
        font.drawString( graphics, title, 88, 10, 17 );
        font.palette = 0;
        for( int i = 0; i < 5; i++ )
            if( screenTick > 10 * i )
                font.drawString( graphics, getText( 0, 51 + i ), 20, 60 + 15 * i, 6 );

        // The score is the skill's base value, plus unit points per levelStats[0] and per item,
        // plus a time bonus, plus the base again on levels 2, 5 and 8. Example at skill 0:
        // levelStats[0] of 3 and 2 items in 200 seconds on level 2 give 200 + 150 + 100 + 100 +
        // 200 = 750.
        int score = baseScores[skill];
        int kills = levelStats[0];
        if( screenTick > 0 )
        {
            font.drawString( graphics, "" + kills, 156, 60, 10 );
            score += kills * unitScores[skill];
        }
        if( screenTick > 10 )
            font.drawString( graphics, "" + levelStats[1], 156, 75, 10 );
        if( screenTick > 20 )
        {
            // collectedCount wraps to 0 after the fourth item (see updatePickupScreen), so a
            // negative difference gains 4. Example: 3 saved and 1 now gives 2.
            int items;
            if( ( items = collectedCount - savedCollectedCount ) < 0 )
                items += 4;
            font.drawString( graphics, "" + items, 156, 90, 10 );
            score += items * unitScores[skill];
        }
        if( screenTick > 30 )
            font.drawString( graphics, "" + levelStats[3], 156, 105, 10 );
        if( screenTick > 40 )
        {
            // Bonus tiers are under 180 seconds, under 300 and under 600, with none after that.
            // The time shows as minutes, an apostrophe and two-digit seconds: 125 seconds reads
            // 2'05".
            int seconds = levelStats[2] / 1000;
            int bonus = 0;
            if( seconds < 180 )
                bonus = fastBonuses[skill];
            else
            if( seconds < 300 )
                bonus = mediumBonuses[skill];
            else
            if( seconds < 600 )
                bonus = slowBonuses[skill];
            String timeText = ( seconds / 60 ) + "'";
            int remaining;
            if( ( remaining = seconds % 60 ) < 0 )
                remaining = -remaining;
            if( remaining < 10 )
                timeText += "0";
            font.drawString( graphics, timeText + remaining + "\"", 157, 120, 10 );
            score += bonus;
        }
        int row = 5;
        // Levels 2, 5 and 8 add one extra row and the base score again, and the total row moves
        // down one line.
        if( level == 2 || level == 5 || level == 8 )
        {
            if( screenTick > 50 )
            {
                font.drawString( graphics, getText( 0, 76 ), 20, 135, 6 );
                font.drawString( graphics, "1", 156, 135, 10 );
                score += baseScores[skill];
            }
            row++;
        }
        font.drawString( graphics, getText( 0, 56 ), 20, 60 + 15 * ( row + 1 ), 6 );
        font.drawString( graphics, "" + score, 156, 60 + 15 * ( row + 1 ), 10 );
        drawBottomText( getText( 0, 77 ), getText( 0, 16 ) );
        // 0x70020 covers both soft keys, -5 and the 5 key. Any of them stores a better score and
        // advances level. Below level 9 it also saves progress with the current health, bar and
        // item counts, and zeros the short at 32, which startLevel reads back as levelStats[0].
        if( hasPressedFlag( 0x70020 ) )
        {
            if( score > shortAt( saveBuffer, 46 + skill * 18 + level * 2 ) )
                writeShort( saveBuffer, 46 + skill * 18 + level * 2, (short)score );
            level++;
            if( level < 9 )
            {
                savedMaxHealth = maxHealth;
                savedHealthBarLength = healthBarLength;
                savedCollectedCount = collectedCount;
                writeByte( saveBuffer, 8, skill );
                writeByte( saveBuffer, 10, progressFlags );
                if( byteAt( saveBuffer, 14 ) < level )
                    writeByte( saveBuffer, 14, level );
                writeShort( saveBuffer, 40, (short)maxHealth );
                writeShort( saveBuffer, 42, (short)healthBarLength );
                writeShort( saveBuffer, 44, (short)collectedCount );
                writeShort( saveBuffer, 32, (short) 0 );
                saveProgress( true );
            }
            // The confirm keys then go to the next level, or after level 8 to the ending with
            // level reset to 0. -6 goes to the main menu with the advance already saved.
            if( hasPressedFlag( 0x50020 ) )
            {
                if( level < 9 )
                {
                    setScreen( LEVEL_LOADING );
                    return;
                }
                level = 0;
                menuIndex = 0;
                setScreen( ENDING_SCREEN );
                return;
            }
            if( hasPressedFlag( 0x20000 ) )
                setScreen( MAIN_MENU );
        }
    }
    
    /**
     * Draws an 88-pixel bar and a percentage; max must be nonzero. Example: 25 of 50 fills 44
     * pixels and shows 50%.
     */
    static final void drawProgressBar( int current, int max )
    {
        setClipRect( 44, 162, 88, 22 );
        graphics.setColor( 0x484848 );
        graphics.fillRect( 44, 162, 88, 2 );
        if( current > 0 )
        {
            graphics.setColor( 0xff0000 );
            graphics.fillRect( 44, 162, current * 88 / max, 2 );
        }
        font.drawString( graphics, "" + ( current * 100 / max ) + "%", 88, 168, 17 );
    }
    
    /**
     * Shows the progress bar for the first 60 ticks, matching the load steps, and a blinking
     * prompt afterwards. The level text comes from bank 2 + level, entry 0, or entry 2 on level 6.
     */
    private static void drawLevelLoading()
    {
        setClipRect( 0, 0, 176, 195 );
        sprites[44].drawFrame( graphics, 0, 88, 98, 0, 0, 0 );
        if( screenTick <= 60 )
        {
            sprites[15].drawAnimFrame( graphics, 39, screenTick % sprites[15].frameCount( 39 ), 88, 155, 0, 0, 0 );
            drawProgressBar( screenTick, 60 );
        }
        else
        {
            if( screenTick % 10 < 5 )
                font.drawString( graphics, getText( 0, 9 ), 88, 168, 17 );
            sprites[15].drawAnimFrame( graphics, 40, 0, 88, 155, 0, 0, 0 );
        }
        if( screenTick > 1 )
        {
            setClipRect( 0, 0, 176, 195 );
            if( level == 6 )
                font.drawText( graphics, getText( 2 + level, 2 ), 21, 87, 6 );
            else
                font.drawText( graphics, getText( 2 + level, 0 ), 21, 87, 6 );
        }
    }
    
    /**
     * Runs one load step per frame, chosen by screenTick. Once runLoadStep reports done, from tick
     * 60, -5 or the 5 key starts the level.
     */
    private static void updateLevelLoading()
    {
        drawLevelLoading();
        if( runLoadStep( screenTick ) && hasPressedFlag( 0x10020 ) )
        {
            // Zeroing the short at 15 clears the checkpoint marker, so a later retry restarts from
            // the level start instead of a saved position.
            writeShort( saveBuffer, 15, (short) 0 );
            maxHealth = savedMaxHealth;
            healthBarLength = savedHealthBarLength;
            collectedCount = savedCollectedCount;
            Actor.stats[1] = maxHealth;
            resetCamera();
            createPlayerActors();
            // A letterboxHeight of 97 makes the two bars cover the whole 195-pixel screen.
            // drawLetterbox opens them toward 0 by 20 pixels a frame.
            letterboxHeight = 97;
            letterboxTarget = 0;
            levelEventFlags = 0;
            // levelDialogs holds four entries per level: the first and last line of the intro,
            // then of the outro. -1 means none, and showDialog then returns false. Entering
            // DIALOG_SCREEN or GAMEPLAY from LEVEL_LOADING starts the level music in setScreen.
            if( showDialog( 1, 1, levelDialogs[level * 4], levelDialogs[level * 4 + 1] ) )
                setScreen( DIALOG_SCREEN );
            else
                setScreen( GAMEPLAY );
            // Weapons are granted after the screen change. Level 8 starts with 3 of each ammo
            // type; other levels use per-skill amounts.
            applyLevelFlags( level );
            if( level == 8 )
            {
                Actor.secondaryAmmo = 3;
                Actor.primaryAmmo = 3;
            }
            else
            {
                Actor.secondaryAmmo = Actor.secondaryAmmoByDifficulty[skill];
                Actor.primaryAmmo = Actor.primaryAmmoByDifficulty[skill];
            }
        }
        System.gc();
    }
    
    /**
     * Grants the weapons of all earlier levels. The parameter is counted down in the loop, so the
     * later test reads GameView.level. Example: level 3 calls unlockWeapon with
     * levelWeaponUnlocks[2], [1] and [0], that is 2, 0 and 0. Level 8 then clears ownership bits
     * 1, 2 and 4.
     */
    private static void applyLevelFlags( int level )
    {
        Actor.bonusFlags = 0;
        if( level > 0 )
            Actor.unlockBase( 1 );
        Actor.currentWeapon = 0;
        Actor.ownedWeapons = 0;
        // every weapon from the levels before this one is granted
        while( level-- > 0 )
            Actor.unlockWeapon( levelWeaponUnlocks[level] );
        if( GameView.level == 8 )
        {
            Actor.ownedWeapons &= ~1;
            Actor.ownedWeapons &= ~2;
            Actor.ownedWeapons &= ~4;
        }
    }
    
    /**
     * Actor 0 becomes the animated menu cursor in drawMenuItems. Actor 1 supplies the sprite whose
     * animation 41 frames the highlighted row.
     */
    private static void createMenuActors()
    {
        try
        {
            for( int i = 0; i < 2; i++ )
            {
                menuActors[i] = new Actor();
                menuActors[i].sprite = sprites[15];
                if( i == 1 )
                    menuActors[i].setAnim( 41 );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Menus 0 and 3 draw over the title background, the others over sprite 44. While the confirm
     * box is open, navigation is suspended, but handleMenuInput still reads the answer.
     */
    private static void drawMainMenu()
    {
        if( checkCombo() )
            Actor.cheatMode = !Actor.cheatMode;
        setClipRect( 0, 0, 176, 195 );
        if( subMenu != 0 && subMenu != 3 )
        {
            sprites[44].drawFrame( graphics, 0, 88, 97, 0, 0, 0 );
        }
        else
        {
            if( titleImage == null )
                loadTitleImages( 1 );
            graphics.drawImage( titleImage, 0, 0, 0 );
            graphics.drawImage( titleLogo, 88, 1, 17 );
        }
        font.palette = 0;
        drawMenuItems( subMenu, 88, subMenu == 2 ? 31 : subMenu == 4 ? 73 : 63 );
        font.palette = 0;
        if( dialogOpen )
        {
            drawDialogBox();
        }
        else
        {
            // The level list for the chosen world ends at maxLevel or at the next world's first
            // level, whichever comes first. Example: world 0 (levels 0 to 9) with maxLevel 4 lists
            // 4 levels.
            int limit = maxLevel - 1 < worldStartLevels[selectedWorld + 1] ? maxLevel : worldStartLevels[selectedWorld + 1];
            menuNavigate( subMenu == 2 ? limit - worldStartLevels[selectedWorld] : menuItems[subMenu].length );
        }
        handleMenuInput( subMenu );
    }
    
    /**
     * Saves screen, submenu and cursor on an eight-entry stack (savedDepth -1 means empty) and
     * resets the cursor. popMenu restores them directly, without setScreen, so no music or
     * screenTick change happens.
     */
    public static final void pushMenu()
    {
        savedDepth++;
        savedScreens[savedDepth] = screen;
        savedSubMenus[savedDepth] = subMenu;
        savedMenuIndices[savedDepth] = menuIndex;
        menuIndex = 0;
    }
    
    public static final void popMenu()
    {
        screen = savedScreens[savedDepth];
        subMenu = savedSubMenus[savedDepth];
        menuIndex = savedMenuIndices[savedDepth];
        savedDepth--;
    }
    
    /**
     * Handles the confirm box first (-6 cancels, -7 performs the pending item), then -6 as back,
     * then the confirm keys. Menu item values serve both as text indices and as action ids here.
     */
    private static void handleMenuInput( int menu )
    {
        if( dialogOpen )
        {
            if( hasPressedFlag( 0x20000 ) )
            {
                dialogOpen = false;
                screenTick = 0;
                return;
            }
            if( hasPressedFlag( 0x40000 ) )
            {
                dialogOpen = false;
                // Item 8 ends the run loop, item 12 restarts the level from its beginning, and
                // item 0 unloads the level and goes to the main menu.
                if( menuItems[menu][GameView.menuIndex] == 8 )
                {
                    screen = END_SCREEN;
                    return;
                }
                if( menuItems[menu][GameView.menuIndex] == 12 )
                {
                    startLevel( false );
                    return;
                }
                if( menuItems[menu][GameView.menuIndex] == 0 )
                {
                    unloadLevel();
                    setScreen( MAIN_MENU );
                    return;
                }
            }
        }
        else if( hasPressedFlag( 0x20000 ) )
        {
            // Back leaves level select through the menu stack, leaves the difficulty menu for the
            // main menu, and takes the pause menu back to gameplay.
            if( menu == 2 )
            {
                popMenu();
                return;
            }
            if( menu == 4 )
            {
                setScreen( MAIN_MENU );
                return;
            }
            if( menu == 1 )
            {
                setScreen( GAMEPLAY );
                hudDirty = true;
                return;
            }
        }
        else if( hasPressedFlag( 0x50020 ) )
        {
            // Level select: the chosen row plus the world's first level becomes level, and loading
            // begins after popMenu restores the menu state.
            if( menu == 2 )
            {
                titleLogo = null;
                titleImage = null;
                System.gc();
                level = GameView.menuIndex + worldStartLevels[selectedWorld];
                writeShort( saveBuffer, 15, (short) 0 );
                popMenu();
                setScreen( LEVEL_LOADING );
                return;
            }
            // Difficulty menu: the chosen row becomes skill, and the story screen runs before the
            // level loads.
            if( menu == 4 )
            {
                titleLogo = null;
                titleImage = null;
                skill = GameView.menuIndex;
                writeByte( saveBuffer, 15, skill );
                writeShort( saveBuffer, 15, (short)0 );
                setScreen( STORY_SCREEN );
                return;
            }
            switch( menuItems[menu][GameView.menuIndex] )
            {
            case 0:
                dialogOpen = true;
                return;

            case 1:
                // New game asks for confirmation when progress exists. Otherwise it resets the
                // same way drawConfirmScreen does and opens the difficulty menu.
                if( byteAt( saveBuffer, 14 ) > 0 )
                {
                    setScreen( CONFIRM_RESET );
                    return;
                }
                level = 0;
                writeByte( saveBuffer, 14, level );
                saveProgress( true );
                savedMaxHealth = 60;
                savedHealthBarLength = 60;
                savedCollectedCount = 0;
                subMenu = 4;
                return;

            case 2:
                titleLogo = null;
                titleImage = null;
                // Continue reloads level, health, bar, items, skill and flags from the save. A
                // stored 0 for health or bar counts as unset and becomes 60.
                level = byteAt( saveBuffer, 14 );
                savedMaxHealth = (byte)shortAt( saveBuffer, 40 );
                if( savedMaxHealth == 0 )
                    savedMaxHealth = 60;
                savedHealthBarLength = (byte)shortAt( saveBuffer, 42 );
                if( savedHealthBarLength == 0 )
                    savedHealthBarLength = 60;
                savedCollectedCount = shortAt( saveBuffer, 44 );
                skill = byteAt( saveBuffer, 8 );
                progressFlags = byteAt( saveBuffer, 10 );
                setScreen( LEVEL_LOADING );
                return;

            case 3:
                pushMenu();
                GameView.menuIndex = 0;
                // Level select unlocks up to one level past the highest reached, or all nine in
                // cheat mode. The screen stays MAIN_MENU with subMenu 2.
                if( Actor.cheatMode )
                    maxLevel = 9;
                else
                    maxLevel = byteAt( saveBuffer, 14 ) + 1;
                subMenu = 2;
                return;

            case 5:
                setScreen( HIGH_SCORES );
                GameView.menuIndex = 0;
                return;

            case 6:
                GameView.menuIndex = 0;
                setScreen( HELP_SCREEN );
                return;

            case 7:
                setScreen( ABOUT_SCREEN );
                return;

            case 8:
                dialogOpen = true;
                return;

            case 11:
                setScreen( GAMEPLAY );
                hudDirty = true;
                return;

            case 12:
                dialogOpen = true;
                hudDirty = true;
                return;

            case 23:
                // Sound toggle. Off stops the music and forgets the current track. On plays track
                // 8 in the pause menu, or track 0 in the main menu.
                soundOn = !soundOn;
                screenTick = 0;
                if( !soundOn )
                {
                    stopMusic();
                    currentMusic = -1;
                    return;
                }
                if( soundOn )
                {
                    if( menu == 1 )
                    {
                        playMusic( 8 );
                        return;
                    }
                    playMusic( 0 );
                    return;
                }
                break;

            case 45:
                // Opening the portal sets progress flag 16 and saves it. That stops the blinking
                // marker drawMenuItems shows next to this entry.
                if( WapPortal.enabled )
                {
                    addSaveFlag( 16 );
                    writeByte( saveBuffer, 10, progressFlags );
                    saveProgress( true );
                    setScreen( PORTAL_SCREEN );
                    WapPortal.open( getText( 0, 25 ) + "...", 0 );
                }
                break;

            default:
                break;
            }
        }
    }
    
    /**
     * First frame of the run. Allocates the 45 sprite slots, loads the font and the preloaded
     * music, prepares the portal and moves to the logo screen, where the rest of startup loading
     * happens.
     */
    private static void initGame()
        throws Exception
    {
        sprites = new Sprite[45];
        loadHeaderSprites();
        loadMusicStreams();
        WapPortal.init( GLoftASCR.instance );
        String s;
        if( ( s = GLoftASCR.instance.getAppProperty( "GL-Censored" ) ) != null )
        {
            s.trim().toLowerCase().compareTo( "true" );
        }
        setScreen( LOGO_SCREEN );
    }
    
    /**
     * Moves letterboxHeight 20 pixels a frame toward letterboxTarget, snapping once it is closer
     * than 20. Example: 97 toward 0 gives 77, 57, 37, 17, 0. At 27 or less the top bar lies within
     * the HUD band, so hudDirty makes the HUD repaint over it.
     */
    private static void drawLetterbox( int level )
    {
        if( letterboxTarget != letterboxHeight )
        {
            int delta;
            if( ( delta = letterboxTarget - letterboxHeight ) <= -20 || delta >= 20 )
                letterboxHeight += delta <= 0 ? -20 : 20;
            else
                letterboxHeight = letterboxTarget;
        }
        setClipRect( 0, 0, 176, 195 );
        if( letterboxHeight > 0 )
        {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 176, letterboxHeight + 1 );
            graphics.fillRect( 0, 195 - letterboxHeight, 176, letterboxHeight );
            if( letterboxHeight <= 27 )
                hudDirty = true;
        }
    }
    
    /**
     * Health icon animations 12, 13 and 14 belong to the 60, 80 and 100 health tiers; drawHud
     * moves between them after upgrades.
     */
    private static void createPlayerActors()
    {
        healthIcon = null;
        healthIcon = new Actor();
        healthIcon.sprite = sprites[15];
        if( maxHealth == 60 )
            healthIcon.setAnim( 12 );
        else
        if( maxHealth == 80 )
            healthIcon.setAnim( 13 );
        else
            healthIcon.setAnim( 14 );
        healthIcon.x = 0;
        healthIcon.y = 0;
        hudTimer = 0;
        Actor.lockedTarget = -1;
        Actor.lockedOn = false;
        createWeaponMenuActor();
        createPickupActor();
    }
    
    /**
     * Shows hudMessage in a box over the bottom of the playfield. A positive time counts down one
     * per drawn frame and clears the message at 0. A negative time keeps the message until it is
     * replaced.
     */
    private static void drawMessage()
    {
        if( hudMessage != null && hudMessageTime != 0 )
        {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 150, 176, 45 );
            font.drawText( graphics, hudMessage, 88, 157, 17 );
            if( hudMessageTime > 0 )
                hudMessageTime--;
            if( hudMessageTime == 0 )
            {
                hudMessage = null;
                hudDirty = true;
            }
        }
    }
    
    /**
     * The HUD band is repainted only when hudDirty is set or while the health icon plays upgrade
     * animation 27 or 28. When that animation finishes, maxHealth rises by 20, capped at 100, the
     * bar grows only when the cap was not hit, and the icon moves to the next tier.
     */
    private static void drawHud()
    {
        if( hudDirty || healthIcon.anim == 27 || healthIcon.anim == 28 )
        {
            setClipRect( 0, 0, 176, 27 );
            graphics.setColor( 0 );
            graphics.fillRect( 0, 5, 176, 17 );
            graphics.setColor( 0x0b507b );
            graphics.fillRect( 0, 0, 176, 5 );
            graphics.fillRect( 0, 22, 176, 5 );
            graphics.setColor( 0x24b1d9 );
            if( maxHealth == 0 )
                maxHealth = 60;
            if( healthIcon.anim == 27 || healthIcon.anim == 28 )
            {
                if( healthIcon.frame == 1 && healthIcon.frameTick == 0 )
                    playMusic( -1 );
                if( healthIcon.isAnimDone() )
                {
                    maxHealth += 20;
                    if( maxHealth > 100 )
                        maxHealth = 100;
                    else
                        healthBarLength += 20;
                    Actor.stats[1] = maxHealth;
                    if( healthIcon.anim == 27 )
                        healthIcon.setAnim( 13 );
                    else
                        healthIcon.setAnim( 14 );
                }
            }
            if( Actor.stats[1] > maxHealth )
                Actor.stats[1] = maxHealth;
            // The clip width reveals part of five 18-pixel segments spaced 21 pixels apart.
            // Example: health 60 of 60 with bar length 60 gives 60 + 3 = 63 pixels and shows three
            // segments; 100 of 100 with length 100 gives 105 and shows all five.
            setClipRect( 32, 12, Actor.stats[1] * healthBarLength / maxHealth + Actor.stats[1] / 20, 3 );
            for( int i = 0; i < 5; i++ )
                graphics.fillRect( 32 + i * 21, 12, 18, 3 );

            setClipRect( 0, 0, 176, 195 );
            healthIcon.drawAt( 0, 0 );
            healthIcon.advanceFrame();
            drawHudStats();
            hudDirty = false;
        }
        // Levels 3 and 4 also draw the gauge. The message and frame 84 are drawn every frame,
        // whether or not hudDirty is set.
        if( isBossStage() )
            updateGauge();
        drawMessage();
        sprites[15].drawFrame( graphics, 84, 7, 195, 0, 0, 0 );
    }
    
    /**
     * The icon frame is the bit length of currentWeapon, so weapons 0, 1, 2 and 4 give frames 0,
     * 1, 2 and 3. Ammo is shown only for weapons 4 and 1.
     */
    private static void drawHudStats()
    {
        setClipRect( 0, 0, 176, 195 );
        int digits = 0;
        for( int value = Actor.currentWeapon; value > 0; value /= 2 )
            digits++;

        sprites[15].drawFrame( graphics, digits, 145, 11, 0, 0, 0 );
        if( Actor.currentWeapon == 4 )
            font.drawString( graphics, "" + Actor.secondaryAmmo, 170, 11, 17 );
        if( Actor.currentWeapon == 1 )
            font.drawString( graphics, "" + Actor.primaryAmmo, 165, 11, 17 );
    }
    
    private static void createWeaponMenuActor()
    {
        weaponMenuActor = new Actor();
        weaponMenuActor.type = 48;
        weaponMenuActor.sprite = getSprite( 15 );
    }
    
    /**
     * Weapon menu state machine on weaponMenuActor's animation. 2 opens into 1 (idle), 4 to 7
     * highlight an entry, confirming plays 8 to 11, and 3 closes back to GAMEPLAY with the player's
     * velocity cleared. Every entry except the 0x8100 one needs its weapon's ownership bit.
     */
    private static void updateWeaponMenu()
    {
        weaponMenuActor.x = 88 + cameraX;
        weaponMenuActor.y = 97 + cameraY - 27;
        weaponMenuActor.render();
        if( weaponMenuActor.anim == 2 )
        {
            if( weaponMenuActor.isAnimDone() )
            {
                weaponMenuActor.setAnim( 1 );
                return;
            }
        }
        else
        if( weaponMenuActor.anim != 1 && ( weaponMenuActor.anim < 4 || weaponMenuActor.anim > 11 ) )
        {
            if( weaponMenuActor.anim == 3 && weaponMenuActor.isAnimDone() )
            {
                playerActor.velocityY = 0;
                playerActor.velocityX = 0;
                setScreen( GAMEPLAY );
            }
        }
        else
        {
            sprites[15].drawFrame( graphics, 0, 88, 117, 0, 0, 0 );
            font.drawText( graphics, getText( 0, 87 ), 88, 167, 17 );
            font.drawString( graphics, getText( 0, 33 ), 88, 135, 17 );
            if( ( Actor.ownedWeapons & 1 ) != 0 )
            {
                sprites[15].drawFrame( graphics, 1, 108, 97, 0, 0, 0 );
                font.drawString( graphics, getText( 0, 35 ), 108, 75, 20 );
            }
            if( ( Actor.ownedWeapons & 2 ) != 0 )
            {
                sprites[15].drawFrame( graphics, 2, 68, 97, 0, 0, 0 );
                font.drawString( graphics, getText( 0, 36 ), 68, 75, 24 );
            }
            if( ( Actor.ownedWeapons & 4 ) != 0 )
            {
                sprites[15].drawFrame( graphics, 3, 88, 77, 0, 0, 0 );
                font.drawString( graphics, getText( 0, 34 ), 88, 52, 17 );
            }
            if( weaponMenuActor.anim == 1 || weaponMenuActor.anim >= 4 && weaponMenuActor.anim <= 7 )
            {
                if( hasPressedFlag( 0x4004 ) && ( Actor.ownedWeapons & 4 ) != 0 )
                    weaponMenuActor.setAnim( 4 );
                else
                if( hasPressedFlag( 0x1010 ) && ( Actor.ownedWeapons & 2 ) != 0 )
                    weaponMenuActor.setAnim( 5 );
                else
                if( hasPressedFlag( 0x8100 ) )
                    weaponMenuActor.setAnim( 6 );
                else
                if( hasPressedFlag( 0x2040 ) && ( Actor.ownedWeapons & 1 ) != 0 )
                    weaponMenuActor.setAnim( 7 );
            }
            // Highlight 4 selects weapon 4, 5 selects weapon 2, 6 selects weapon 0 and 7 selects
            // weapon 1. Adding 4 to the highlight gives its confirm animation.
            if( weaponMenuActor.anim >= 4 && weaponMenuActor.anim <= 7 && hasPressedFlag( 0x10020 ) )
            {
                if( weaponMenuActor.anim == 4 )
                    playerActor.selectWeapon( 4 );
                else
                if( weaponMenuActor.anim == 5 )
                    playerActor.selectWeapon( 2 );
                else
                if( weaponMenuActor.anim == 6 )
                    playerActor.selectWeapon( 0 );
                else
                if( weaponMenuActor.anim == 7 )
                    playerActor.selectWeapon( 1 );
                weaponMenuActor.setAnim( weaponMenuActor.anim + 4 );
            }
            // Key 0 (mask 1) closes the menu from idle or a highlight without selecting anything.
            if( weaponMenuActor.anim >= 8 && weaponMenuActor.anim <= 11 && weaponMenuActor.isAnimDone() || ( weaponMenuActor.anim == 1 || weaponMenuActor.anim >= 4 && weaponMenuActor.anim <= 7 ) && hasPressedFlag( 1 ) )
            {
                weaponMenuActor.setAnim( 3 );
                return;
            }
        }
    }
    
    private static void createPickupActor()
    {
        pickupActor = new Actor();
        pickupActor.sprite = getSprite( 15 );
    }
    
    /**
     * Pickup sequence: intro animation 21, then 23 + collectedCount taken before the increment (23
     * for the first of four), then 22, after which gameplay resumes.
     */
    private static void updatePickupScreen()
    {
        pickupActor.x = 88 + cameraX;
        pickupActor.y = 97 + cameraY;
        pickupActor.render();
        switch( pickupActor.anim )
        {
        case 21:
            if( pickupActor.isAnimDone() )
            {
                pickupActor.setAnim( 23 + collectedCount );
                collectedCount++;
                return;
            }
            break;

        case 22:
            if( pickupActor.isAnimDone() )
                setScreen( GAMEPLAY );
            break;

        case 23:
        case 24:
        case 25:
        case 26:
            if( pickupActor.isAnimDone() )
            {
                pickupActor.setAnim( 22 );
                // The fourth item resets the count and starts the health icon's upgrade animation
                // for the 60 or 80 tier; at 100 no upgrade plays. Dialog 59 shows only once,
                // remembered by progress flag 8.
                if( collectedCount == 4 )
                {
                    if( lacksSaveFlag( 8 ) )
                    {
                        addSaveFlag( 8 );
                        if( showDialog( 0, 0, 59, -1 ) )
                            setScreen( DIALOG_SCREEN );
                    }
                    if( maxHealth == 60 )
                        healthIcon.setAnim( 27 );
                    else
                    if( maxHealth == 80 )
                        healthIcon.setAnim( 28 );
                    collectedCount = 0;
                    return;
                }
                // Other items show dialog 58 the first time only, remembered by flag 4. Opening
                // the dialog makes PICKUP_SCREEN the previous screen, so setScreen sends the
                // dialog's return to gameplay back here to finish animation 22.
                if( lacksSaveFlag( 4 ) )
                {
                    addSaveFlag( 4 );
                    if( showDialog( 0, 0, 58, -1 ) )
                    {
                        setScreen( DIALOG_SCREEN );
                        return;
                    }
                }
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * Draws health and progress bars for the actor types that have them. Bars that follow an actor
     * are placed using cameraX, cameraY and the 27-pixel HUD offset.
     */
    private static void drawActorOverlay( Actor actor )
    {
        if( actor.type == 21 && actor.anim != 17 && actor.anim != 0 && !hasPendingAnimation() && screen == GAMEPLAY )
        {
            sprites[15].drawFrame( graphics, 76, 96, 192, 0, 0, 0 );
            // Type 21 and type 16 actors get a bar at the bottom of the screen that scales health
            // over 900 to 104 pixels: 450 gives 52 pixels. Below 90 it flashes red and white each
            // frame, below 450 it is yellow, and otherwise green.
            if( actor.health < 90 )
            {
                graphics.setColor( screenTick % 2 != 0 ? 0xffffff : 0xff0000 );
                graphics.fillRect( 45, 190, actor.health * 104 / 900, 2 );
            }
            else
            if( actor.health < 450 )
            {
                graphics.setColor( 0xffff00 );
                graphics.fillRect( 45, 190, actor.health * 104 / 900, 2 );
            }
            else
            {
                graphics.setColor( 0xff00 );
                graphics.fillRect( 45, 190, actor.health * 104 / 900, 2 );
            }
            sprites[15].drawFrame( graphics, 50, 22, 185, 0, 0, 0 );
        }
        if( actor.type == 16 )
        {
            if( ( actor.phase == 0 && actor.anim != 17 || actor.phase == 1 && actor.anim != 27 ) && !hasPendingAnimation() )
            {
                sprites[15].drawFrame( graphics, 76, 96, 192, 0, 0, 0 );
                if( actor.health < 90 )
                {
                    graphics.setColor( screenTick % 2 != 0 ? 0xffffff : 0xff0000 );
                    graphics.fillRect( 45, 190, actor.health * 104 / 900, 2 );
                }
                else
                if( actor.health < 450 )
                {
                    graphics.setColor( 0xffff00 );
                    graphics.fillRect( 45, 190, actor.health * 104 / 900, 2 );
                }
                else
                {
                    graphics.setColor( 0xff00 );
                    graphics.fillRect( 45, 190, actor.health * 104 / 900, 2 );
                }
                sprites[15].drawFrame( graphics, 49, 22, 185, 0, 0, 0 );
            }
            // During animation 19, a 66-pixel bar centered between the actor and the player shows
            // Actor.bossHealth out of 40, filled from the actor's side. Example: bossHealth 20
            // gives 33 pixels.
            if( actor.phase == 0 && actor.anim == 19 )
            {
                int barLeft = ( actor.x + playerActor.x ) / 2 - cameraX - 33;
                int barTop = actor.y - 53 - cameraY + 27;
                int barWidth = Actor.bossHealth * 66 / 40;
                graphics.setColor( 0xffffff );
                graphics.drawRect( barLeft, barTop, 68, 5 );
                if( playerActor.x > actor.x )
                {
                    graphics.setColor( 0xff0000 );
                    graphics.fillRect( barLeft + 1, barTop + 1, barWidth, 4 );
                    return;
                }
                graphics.setColor( 0xff0000 );
                graphics.fillRect( ( barLeft + 66 - barWidth ) + 1, barTop + 1, barWidth, 4 );
            }
        }
        else if( actor.type == 0 && ( actor.anim == 137 || actor.anim == 156 && actor.attached != null ) )
        {
            // Small 33-pixel bars of bossHealth out of 40 follow the actor's bounds: below it in
            // animation 156, above it in 137.
            int rect[] = actor.bounds;
            graphics.setColor( 0xffffff );
            if( actor.anim == 156 )
            {
                graphics.drawRect( rect[0] - cameraX, ( rect[1] - cameraY ) + 12, 35, 4 );
                graphics.setColor( 0xff0000 );
                graphics.fillRect( ( rect[0] - cameraX ) + 1, ( rect[1] - cameraY ) + 13, Actor.bossHealth * 33 / 40, 3 );
                return;
            }
            graphics.drawRect( rect[0] - cameraX, rect[1] - cameraY - 20, 35, 4 );
            graphics.setColor( 0xff0000 );
            graphics.fillRect( ( rect[0] - cameraX ) + 1, ( rect[1] - cameraY ) - 19, Actor.bossHealth * 33 / 40, 3 );
        }
        else if( actor.type == 4 && actor.anim == 24 )
        {
            // A fixed bar near the top of the view shows progress over progressMax, scaled to 53
            // pixels.
            graphics.setColor( 0x7f7f7f );
            graphics.fillRect( 53, 53, 53, 4 );
            graphics.setColor( 0xffffff );
            graphics.drawRect( 52, 52, 54, 5 );
            graphics.setColor( 0xd800 );
            graphics.fillRect( 53, 53, actor.progress * 53 / actor.progressMax, 4 );
            actor.sprite.drawFrame( graphics, 0, 53, 40, 0, 0, 0 );
        }
        else if( actor.type == 4 && actor.anim == 40 )
        {
            int rect[] = actor.bounds;
            graphics.setColor( 0xffffff );
            graphics.drawRect( rect[0] - cameraX, ( rect[1] - cameraY ) + 15, 35, 4 );
            graphics.setColor( 0xff0000 );
            graphics.fillRect( ( rect[0] - cameraX ) + 1, ( rect[1] - cameraY ) + 16, Actor.bossHealth * 33 / 40, 3 );
        }
        else if( actor.type == 9 && actor.variant == 1 && actor.anim != 28 && actor.anim != 25 && actor.anim != 0 )
        {
            int rect[] = actor.bounds;
            graphics.setColor( 0xffffff );
            graphics.drawRect( ( actor.x - 16 ) - cameraX, ( ( rect[1] - cameraY ) - 10 ) + 27, 34, 4 );
            // Guard and officer bars change from green to flashing at half the skill's maximum
            // health; >> 1 halves it.
            if( actor.health > Actor.guardMaxHealth[skill] >> 1 )
                graphics.setColor( 0xff00 );
            else
                graphics.setColor( screenTick % 2 != 0 ? 0xffffff : 0xff0000 );
            graphics.fillRect( ( ( actor.x - 16 ) - cameraX ) + 1, ( ( rect[1] - cameraY ) - 9 ) + 27, actor.health * 33 / Actor.guardMaxHealth[skill], 3 );
        }
        else if( actor.type == 19 && actor.variant == 1 )
        {
            int rect[] = actor.bounds;
            graphics.setColor( 0xffffff );
            graphics.drawRect( rect[0] - cameraX, ( rect[1] - cameraY ) - 10 + 27, 34, 4 );
            if( actor.health > Actor.officerMaxHealth[skill] >> 1 )
                graphics.setColor( 0xff00 );
            else
                graphics.setColor( screenTick % 2 != 0 ? 0xffffff : 0xff0000 );
            graphics.fillRect( rect[0] - cameraX + 1, ( ( rect[1] - cameraY ) - 9 ) + 27, actor.health * 33 / Actor.officerMaxHealth[skill], 3 );
        }
        else if( actor.type == 17 && actor.anim == 1 && actor.progress > 0 )
        {
            // Shows progress out of 60, scaled to 56 pixels.
            graphics.setColor( 0x7f7f7f );
            graphics.fillRect( 56, 80, 56, 4 );
            graphics.setColor( 0xffffff );
            graphics.drawRect( 55, 79, 57, 5 );
            graphics.setColor( 0xd800 );
            graphics.fillRect( 56, 80, actor.progress * 56 / 60, 4 );
            sprites[15].drawFrame( graphics, 8, 56, 80, 0, 0, 0 );
        }
    }
    
    /**
     * Created on first use as a 64-pixel, 280-unit gauge; when animation 19 ends it grows to 80
     * pixels and 350 units. The fill is green above two thirds, yellow above one third, and red
     * otherwise. Example: gauge 140 of 280 at height 64 fills 32 pixels in yellow.
     */
    private static void updateGauge()
    {
        if( gaugeActor == null )
        {
            gaugeActor = new Actor();
            gaugeActor.sprite = getSprite( 15 );
            gaugeActor.setAnim( 18 );
            gaugeActor.x = 156;
            gaugeActor.y = 140;
            gaugeHeight = 64;
            gaugeMax = 280;
            Actor.gauge = gaugeMax;
        }
        setClipRect( 0, 0, 176, 195 );
        gaugeActor.drawAt( 0, 0 );
        gaugeActor.advanceFrame();
        if( gaugeActor.anim == 19 )
        {
            if( gaugeActor.isAnimDone() )
            {
                gaugeActor.setAnim( 20 );
                gaugeHeight = 80;
                Actor.gauge = 350;
                gaugeMax = 350;
            }
        } else
        {
            graphics.setColor( 0x36a7ee );
            graphics.drawRect( 157, ( 135 - gaugeHeight ) - 1, 5, gaugeHeight + 1 );
        }
        int v;
        if( ( v = Actor.gauge * gaugeHeight / gaugeMax ) > gaugeHeight * 2 / 3 )
            graphics.setColor( 0xff00 );
        else
        if( v > gaugeHeight / 3 )
            graphics.setColor( 0xffff00 );
        else
            graphics.setColor( 0xff0000 );
        graphics.fillRect( 158, 135 - v, 4, v );
    }
    
    /**
     * Tile sprite loading over steps 0 to 3 of runLoadStep. Step 0 opens /13 and loads the main
     * set, leaving the file open. Step 1 loads the secondary set, which type-5 levels lack, and
     * closes the file. Steps 2 and 3 build images in the level's palettes and drop the raw data.
     * The tables hold two entries per level.
     */
    private static void loadSprites( int type )
        throws Exception
    {
        if( type == 0 )
        {
            openResource( "/13" );
            spriteMain = loadSprite( tileSetIds[level * 2 + 0] );
        }
        else if( type == 1 )
        {
            if( levelTypes[level] != 5 )
                spriteSecondary = loadSprite( tileSetIds[level * 2 + 1] );
            mapDirty = true;
            closeResource();
        }
        else if( type == 2 )
        {
            byte palette = tileSetPalettes[level * 2 + 0];
            spriteMain.palette = palette;
            spriteMain.buildImages( palette, 0, -1, -1 );
            spriteMain.releaseData();
        }
        else if( type == 3 )
        {
            if( levelTypes[level] != 5 )
            {
                byte palette = tileSetPalettes[level * 2 + 1];
                spriteSecondary.palette = palette;
                spriteSecondary.buildImages( palette, 0, -1, -1 );
                spriteSecondary.releaseData();
            }
            Sprite.setCacheLimit( 1, 30 );
        }
        System.gc();
    }
    
    private static void runGC()
    {
        System.gc();
    }
    
    /**
     * The 192 by 192 buffer holds 12 by 12 tiles of 16 pixels. That is enough for the 176 by 168
     * view at any offset, which spans at most 12 tiles each way. mapDirty forces a full redraw on
     * first use.
     */
    private static void createBuffer()
    {
        if( bufferImage == null )
            bufferImage = Image.createImage( 192, 192 );
        if( bufferGraphics == null )
            bufferGraphics = bufferImage.getGraphics();
        mapDirty = true;
    }
    
    // the map is cached in a wrapping 192x192 buffer; only newly exposed tiles are redrawn
    private static void redrawRegion( int cameraX, int cameraY )
    {
        // Before dividing, a negative cameraY is moved down by one tile so that the division
        // rounds toward minus infinity: -5 becomes -21 and gives row -1 instead of 0. The value is
        // restored afterwards for drawTiles.
        if( cameraY < 0 )
            cameraY -= 16;
        int left;
        int tileLeft = left = cameraX / 16;
        int right;
        int tileRight = right = ( cameraX + 176 - 1 ) / 16;
        int top = cameraY / 16;
        int bottom = ( cameraY + 168 - 1 ) / 16;
        if( cameraY < 0 )
            cameraY += 16;
        if( left < 0 )
        {
            left = 0;
            tileLeft = 0;
        } else
        if( left > mapCols - 1 )
            left = mapCols - 1;
        // Rows above the map are kept only on level type 3.
        if( top < 0 && levelTypes[level] != 3 )
            top = 0;
        else
        if( top > mapRows - 1 )
            top = mapRows - 1;
        // When the new column range overlaps the cached one, only the newly exposed columns are
        // drawn. tileLeft or tileRight is narrowed to the old range so the row pass below does not
        // draw those columns again. No overlap forces a full redraw. Example: old columns 10 to 21
        // and new 11 to 22 draw column 22 only.
        if( !mapDirty && ( left != mapLeft || right != mapRight ) )
            if( right >= mapLeft && left <= mapRight )
            {
                if( left < mapLeft )
                {
                    tileLeft = mapLeft;
                    redrawTiles( left, top, mapLeft - 1, bottom );
                } else
                if( right > mapRight )
                {
                    tileRight = mapRight;
                    redrawTiles( mapRight + 1, top, right, bottom );
                }
            } else
            {
                mapDirty = true;
            }
        if( !mapDirty && ( top != mapTop || bottom != mapBottom ) )
            if( bottom >= mapTop && top <= mapBottom )
            {
                if( top < mapTop )
                {
                    redrawTiles( tileLeft, top, tileRight, mapTop - 1 );
                } else
                if( bottom > mapBottom )
                    redrawTiles( tileLeft, mapBottom + 1, tileRight, bottom );
            } else
            {
                mapDirty = true;
            }
        if( mapDirty )
        {
            mapDirty = false;
            redrawTiles( left, top, right, bottom );
        }
        // The range now held in the buffer is remembered for the next frame's comparison.
        mapLeft = left;
        mapTop = top;
        mapRight = right;
        mapBottom = bottom;
        drawTiles( cameraX, cameraY );
    }
    
    /**
     * Tile (i, j) goes to buffer cell (i % 12, j % 12), so tiles 12 apart share a cell. The
     * top-layer tile is drawn first and the bottom-layer tile over it; type-5 levels have no top
     * layer.
     */
    private static void redrawTiles( int left, int top, int right, int bottom )
    {
        for( int j = top; j <= bottom; j++ )
        {
            int mapY = j % 12;
            for( int i = left; i <= right; i++ )
            {
                int mapX = i % 12;
                if( levelTypes[level] != 5 )
                    drawTopTile( bufferGraphics, mapX * 16, mapY * 16, i + j * mapCols );
                drawBottomTile( bufferGraphics, mapX * 16, mapY * 16, i + j * mapCols );
            }

        }

    }
    
    /**
     * Copies the view out of the wrapping buffer onto the screen at y 27, split into two or four
     * pieces when the view crosses the buffer's right or bottom edge. Example: cameraX 180 gives
     * sx 180 and ex 164, so 12 columns come from x 180 and the other 164 from x 0.
     */
    private static void drawTiles( int cameraX, int cameraY )
    {
        // A negative cameraY is first moved into 0 to 191: -5 becomes 187.
        if( cameraY < 0 )
            cameraY = ( cameraY % 192 ) + 192;
        int sx = cameraX % 192;
        int sy = cameraY % 192;
        int ex = ( cameraX + 176 ) % 192;
        int ey = ( cameraY + 168 ) % 192;
        if( ex > sx )
        {
            if( ey > sy )
            {
                blitRegion( sx, sy, 176, 168, 0, 27 );
                return;
            }
            blitRegion( sx, sy, 176, 168 - ey, 0, 27 );
            blitRegion( sx, 0, 176, ey, 0, 195 - ey );
            return;
        }
        if( ey > sy )
        {
            blitRegion( sx, sy, 176 - ex, 168, 0, 27 );
            blitRegion( 0, sy, ex, 168, 176 - ex, 27 );
            return;
        }
        blitRegion( sx, sy, 176 - ex, 168 - ey, 0, 27 );
        blitRegion( sx, 0, 176 - ex, ey, 0, 195 - ey );
        blitRegion( 0, sy, ex, 168 - ey, 176 - ex, 27 );
        blitRegion( 0, 0, ex, ey, 176 - ex, 195 - ey );
    }
    
    /**
     * The clip limits drawing to the destination piece. Offsetting the whole image puts source
     * point (srcX, srcY) at (destX, destY).
     */
    private static void blitRegion( int srcX, int srcY, int width, int height, int destX, int destY )
    {
        setClipRect( destX, destY, width, height );
        graphics.drawImage( bufferImage, destX - srcX, destY - srcY, 0 );
    }
    
    private static void drawTopTile( Graphics g, int x, int y, int tileIndex )
    {
        if( ( topTileIds[tileIndex] & 0xff ) != 255 )
        {
            // 255 marks an empty cell. Flag pairs are read most significant pair first: cell 5
            // sits in byte 1 at shift (3 - 1) * 2 = 4. Bits 0 and 1 of the pair become flip values
            // 1 and 2.
            int flip = 0;
            int frame = topTileIds[tileIndex] & 0xff;
            int sub;
            // two flip bits per tile, four tiles per byte
            if( ( sub = ( topTileFlags[tileIndex >> 2] & 0xff ) >> ( ( 3 - ( tileIndex & 3 ) ) << 1 ) & 3 ) != 0 )
            {
                if( ( sub & 1 ) != 0 )
                    flip = 1;
                if( ( sub & 2 ) != 0 )
                    flip |= 2;
            }
            spriteSecondary.drawTile( g, frame, x, y, flip );
        }
    }
    
    private static void drawBottomTile( Graphics g, int x, int y, int tileIndex )
    {
        // An out-of-range index sets END_SCREEN, so run() stops after this frame. The array access
        // that follows then throws, and paint's catch ends the frame.
        if( tileIndex < 0 || tileIndex >= bottomTileIds.length )
        {
            System.out.println( "invalid bottom map index : " + tileIndex );
            screen = END_SCREEN;
        }
        if( ( bottomTileIds[tileIndex] & 0xff ) != 255 )
        {
            int flip = 0;
            int frame = bottomTileIds[tileIndex] & 0xff;
            int sub;
            if( ( sub = ( bottomTileFlags[tileIndex >> 2] & 0xff ) >> ( ( 3 - ( tileIndex & 3 ) ) << 1 ) & 3 ) != 0 )
            {
                if( ( sub & 1 ) != 0 )
                    flip = 1;
                if( ( sub & 2 ) != 0 )
                    flip |= 2;
            }
            spriteMain.drawTile( g, frame, x, y, flip );
        }
    }
    
    /**
     * Alerts every type-1 actor that is not above alert level 1, pointing it at the position of
     * except. The result is always 0.
     */
    public static final int alertNearbyActors( Actor except )
    {
        for( int i = 0; i < actorCount; i++ )
            if( actors[i] != null && actors[i] != except && actors[i].type == 1 && actors[i].alertLevel <= 1 )
                actors[i].alert( 10, except.x, except.y, except );
        return 0;
    }
    
    /**
     * Freed slots are reused, the most recently freed first, before the list grows. When the list
     * is full the actor is dropped silently. -98 marks an actor without a save slot; loadLevel
     * overwrites it for actors read from the level.
     */
    public static final void addActor( Actor actor )
    {
        actor.saveIndex = -98;
        if( freeSlotCount > 0 )
        {
            actors[freeSlots[--freeSlotCount]] = actor;
            return;
        }
        if( actorCount >= maxActors )
            return;
        actors[actorCount++] = actor;
    }
    
    /**
     * The slot is freed for reuse rather than compacted, so the indexes of other actors stay
     * valid. Actors read from the level file are also marked in actorRemoved.
     */
    public static final void removeActor( Actor actor )
    {
        if( actor == null )
            return;
        for( int i = 0; i < actorCount; i++ )
            if( actors[i] == actor )
            {
                if( actor.saveIndex != -98 )
                    actorRemoved[actor.saveIndex] = -99;
                actors[i].dispose();
                actors[i] = null;
                freeSlots[freeSlotCount++] = i;
                return;
            }
    }
    
    /**
     * The player is checked first. Otherwise a linear scan returns the first match, or null if
     * there is none.
     */
    public static final Actor findActorById( int id )
    {
        if( playerActor != null && playerActor.id == id )
            return playerActor;
        for( int i = 0; i < actorCount; i++ )
            if( actors[i] != null && actors[i].id == id )
                return actors[i];

        return null;
    }
    
    /**
     * Cutscene-spawned actors live in a separate ten-entry list; any beyond that are dropped.
     */
    public static final void addSpawnedActor( Actor actor )
    {
        if( spawnedCount >= maxSpawned )
            return;
        spawnedActors[spawnedCount++] = actor;
    }
    
    public static final void clearSpawnedActors()
    {
        for( int i = 0; i < spawnedCount; i++ )
            spawnedActors[i] = null;

        spawnedCount = 0;
    }
    
    public static final Actor findSpawnedActor( int id )
    {
        for( int i = 0; i < spawnedCount; i++ )
            if( spawnedActors[i] != null && spawnedActors[i].id == id )
                return spawnedActors[i];

        return null;
    }
    
    /**
     * Each actor owns 14 bytes: anim, frame, x and y as little-endian shorts, then variant and
     * flags as ints. Example: save index 2 starts at byte 28.
     */
    public static final void storeActorState( Actor actor, int idx )
    {
        actorSaveData[idx * 14] = (byte)actor.anim;
        actorSaveData[idx * 14 + 1] = (byte)actor.frame;
        writeShort( actorSaveData, idx * 14 + 2, (short)actor.x );
        writeShort( actorSaveData, idx * 14 + 4, (short)actor.y );
        writeInt( actorSaveData, idx * 14 + 6, actor.variant );
        writeInt( actorSaveData, idx * 14 + 10, actor.flags );
    }
    
    /**
     * Reverse of storeActorState. anim and frame come back as signed bytes.
     */
    public static final void loadActorState( Actor actor, int idx )
    {
        actor.anim = actorSaveData[idx * 14];
        actor.frame = actorSaveData[idx * 14 + 1];
        actor.x = shortAt( actorSaveData, idx * 14 + 2 );
        actor.y = shortAt( actorSaveData, idx * 14 + 4 );
        actor.variant = intAt( actorSaveData, idx * 14 + 6 );
        actor.flags = intAt( actorSaveData, idx * 14 + 10 );
    }
    
    /**
     * Builds the actors from levelBytes. Each record is a count byte followed by that many
     * little-endian shorts, with params[0] as the type. Actors of nonzero type get consecutive
     * save indexes. On a fresh load their state is recorded; on a restore, entries whose stored
     * anim byte is -99 are skipped and the rest take their stored state. The first type-0 actor
     * becomes the player; type 23 is initialized but not listed.
     */
    private static void loadLevel( boolean saveExists )
    {
        short params[] = new short[20];
        int read = 0;
        Actor.resetStatics();
        switchZoneCount = 0;
        switchZones = new int[10][];
        // A fresh load clears all removal marks.
        if( !saveExists )
        {
            for( int i = 0; i < maxActors; i++ )
                actorRemoved[i] = 0;

        }
        int count = 0;
        while( read < levelBytes.length )
        {
            byte paramCount = levelBytes[read++];
            for( int i = 0; i < paramCount; i++ )
                params[i] = (short)( ( levelBytes[read++] & 0xff ) + ( levelBytes[read++] << 8 ) );

            Actor actor;
            if( ( actor = new Actor( params ) ).type != 0 )
            {
                actor.saveIndex = count++;
                if( !saveExists )
                    storeActorState( actor, count - 1 );
                else
                {
                    if( actorSaveData[( count - 1 ) * 14] == -99 )
                        continue;
                    loadActorState( actor, count - 1 );
                }
            }
            actor.init( params );
            if( actor.type == 0 )
            {
                if( playerActor == null )
                    playerActor = actor;
                continue;
            }
            if( actor.type != 23 )
            {
                addActor( actor );
                // clearActors leaves no free slots, so addActor appends and actorCount - 1 is the
                // new actor's slot.
                actors[actorCount - 1].saveIndex = count - 1;
            }
        }
        Actor.gauge = gaugeMax;
    }
    
    /**
     * Disposes every actor, empties the table and the free list, drops the player, vehicle, zone
     * and message, and undoes the tile changes recorded by pushTile.
     */
    public static final void clearActors()
    {
        for( int i = 0; i < actorCount; i++ )
            if( actors[i] != null )
            {
                actors[i].dispose();
                actors[i] = null;
            }

        actorCount = 0;
        freeSlotCount = 0;
        playerActor = null;
        vehicleActor = null;
        focusZone = null;
        hudMessage = null;
        restoreMapTiles();
    }
    
    /**
     * The font is sprite 0 of /1 and stays loaded for the whole run.
     */
    private static void loadHeaderSprites()
        throws Exception
    {
        openResource( "/1" );
        font = loadSprite( 0 );
        font.prepare( 2 );
        Sprite.setCacheLimit( 2, 60 );
        closeResource();
    }
    
    /**
     * Entry 0 of the level file holds the actor records, and entry 7 the cutscene data.
     */
    private static void loadLevelData( int level )
        throws Exception
    {
        openResource( levelFileNames[level] );
        byte bytes[] = readBytesAt( 0 );
        byte bytes2[] = readBytesAt( 7 );
        closeResource();
        levelBytes = bytes;
        parseAnimations( bytes2 );
    }
    
    /**
     * A pass over the actor records that marks which sprites the level needs, so runLoadStep loads
     * only those. For types 3, 4 and 17, params[11] picks one of the item, guard or vehicle
     * sprites.
     */
    private static void scanLevelSprites()
    {
        for( int i = 0; i < 45; i++ )
            usedSprites[i] = 0;

        for( int i = 0; i < 10; i++ )
            usedItemSprites[i] = 0;

        for( int i = 0; i < 9; i++ )
            usedGuardSprites[i] = 0;

        for( int i = 0; i < 3; i++ )
            usedVehicleSprites[i] = 0;

        short params[] = new short[20];
        int offset = 0;
        while( offset < levelBytes.length )
        {
            byte paramCount = levelBytes[offset++];
            for( int i = 0; i < paramCount; i++ )
                params[i] = (short)( ( levelBytes[offset++] & 0xff ) + ( levelBytes[offset++] << 8 ) );

            if( params[0] < Actor.spriteSlots.length && Actor.spriteSlots[params[0]] != -1 )
                usedSprites[Actor.spriteSlots[params[0]]] = 1;
            if( params[0] == 3 )
                usedItemSprites[params[11]] = 1;
            if( params[0] == 4 )
                usedGuardSprites[params[11]] = 1;
            if( params[0] == 17 )
                usedVehicleSprites[params[11]] = 1;
        }
    }
    
    // loads one piece of the level per frame; returns true once everything is loaded
    private static boolean runLoadStep( int stepIndex )
    {
        try
        {
            // Step schedule by screenTick: 1 level text, 2 tile buffer, 3 map, 4 to 7 tile
            // sprites, 8 actor and cutscene data, 9 opens /2 and scans, 10 to 54 sprite ids 0 to
            // 44, 55 variant sprites and closing /2, 56 images for sprite 0, 59 actors, and from
            // 60 on done. An exception makes a step report not done, and the next frame still runs
            // the next step.
            if( stepIndex == 1 )
            {
                loadText( 2 + level );
                return false;
            }
            if( stepIndex == 2 )
            {
                createBuffer();
                return false;
            }
            if( stepIndex == 3 )
            {
                loadLevelMap( level );
                return false;
            }
            if( stepIndex < 8 )
            {
                loadSprites( stepIndex - 4 );
                return false;
            }
            if( stepIndex == 8 )
            {
                loadLevelData( level );
                return false;
            }
            if( stepIndex == 9 )
            {
                // /2 stays open across steps 10 to 55, and openResource returns early for the same
                // path.
                openResource( "/2" );
                scanLevelSprites();
                return false;
            }
            if( stepIndex < 55 )
            {
                // Example: step 14 loads sprite 4 if the level uses it. Sprites 0, 3, 4 and 17 are
                // not prepared here; sprite 0 gets its images at step 56.
                int spriteIndex = stepIndex - 10;
                if( usedSprites[spriteIndex] == 1 )
                {
                    sprites[spriteIndex] = loadSprite( spriteIndex );
                    if( spriteIndex != 4 && spriteIndex != 3 && spriteIndex != 17 && spriteIndex != 0 )
                    {
                        sprites[spriteIndex].prepare( 0 );
                        return false;
                    }
                }
                return false;
            }
            if( stepIndex == 55 )
            {
                for( int i = 0; i < 10; i++ )
                    if( usedItemSprites[i] == 1 )
                    {
                        Sprite.itemSprites[i] = loadSprite( 22 + i );
                        Sprite.itemSprites[i].prepare( 0 );
                    }

                for( int i = 0; i < 9; i++ )
                    if( usedGuardSprites[i] == 1 )
                    {
                        Sprite.guardSprites[i] = loadSprite( 32 + i );
                        Sprite.guardSprites[i].prepare( 0 );
                    }

                for( int i = 0; i < 3; i++ )
                    if( usedVehicleSprites[i] == 1 )
                    {
                        Sprite.vehicleSprites[i] = loadSprite( 41 + i );
                        Sprite.vehicleSprites[i].prepare( 0 );
                    }

                sprites[6] = loadSprite( 6 );
                sprites[12] = loadSprite( 12 );
                sprites[6].prepare( 0 );
                sprites[12].prepare( 0 );
                Sprite.setCacheLimit( 0, 120 );
                closeResource();
                return false;
            }
            if( stepIndex == 56 )
            {
                if( sprites[0] != null )
                {
                    sprites[0].buildImages( 0, 0, -1, -1 );
                    sprites[0].releaseData();
                }
                return false;
            }
            if( stepIndex == 57 || stepIndex == 58 )
                return false;
            if( stepIndex == 59 )
            {
                loadLevel( false );
                return false;
            }
            return stepIndex > 59;
        }
        catch( Exception exception )
        {
            return false;
        }
    }
    
    /**
     * Frees everything tied to the level. Sprites 14, 15 and 44 and text banks 0 and 1 survive for
     * the menus and HUD; banks 2 to 10 hold per-level texts.
     */
    private static void unloadLevel()
    {
        clearActors();
        levelBytes = null;
        bufferGraphics = null;
        bufferImage = null;
        Actor.resetStatics();
        clearAnimData();
        runGC();
        clearMapData();
        spriteMain = null;
        spriteSecondary = null;
        for( int i = 0; i < Sprite.imageCache[3].length; i++ )
            Sprite.imageCache[3][i] = null;

        for( int i = 0; i < Sprite.imageCache[2].length; i++ )
            Sprite.imageCache[2][i] = null;

        if( gaugeActor != null )
        {
            gaugeActor.sprite = null;
            gaugeActor = null;
        }
        if( healthIcon != null )
        {
            healthIcon.sprite = null;
            healthIcon = null;
        }
        for( int i = 0; i < 45; i++ )
            if( sprites[i] != null && i != 15 && i != 14 && i != 44 )
                sprites[i] = null;

        for( int i = 0; i < maxActors; i++ )
            if( visibleActors[i] != null )
            {
                visibleActors[i].sprite = null;
                visibleActors[i] = null;
            }

        for( int i = 2; i < 11; i++ )
            releaseTextBank( i );

        if( focusActor != null )
            focusActor.sprite = null;
        focusActor = null;
        weaponMenuActor = null;
        pickupActor = null;
        for( int i = 0; i < 10; i++ )
            Sprite.itemSprites[i] = null;

        for( int i = 0; i < 9; i++ )
            Sprite.guardSprites[i] = null;

        for( int i = 0; i < 3; i++ )
            Sprite.vehicleSprites[i] = null;

        switchZoneCount = 0;
        switchZones = null;
        Sprite.clearCache( 0 );
        Sprite.clearCache( 1 );
        System.gc();
    }
    
    /**
     * Restarts the current level without the loading screen. restore is true from the retry screen
     * and false from the pause menu's restart. Actors are rebuilt from levelBytes, which must
     * still be loaded. A restart also reloads the map.
     */
    private static void startLevel( boolean restore )
    {
        stopMusic();
        clearActors();
        loadLevel( restore );
        if( !restore )
        {
            clearMapData();
            System.gc();
            try
            {
                loadLevelMap( level );
            }
            catch( Exception _ex ) { }
        }
        for( int i = 0; i < Sprite.imageCache[0].length; i++ )
            Sprite.imageCache[0][i] = null;

        if( restore )
        {
            incrementStat( 1 );
            // A nonzero short at 15 marks a checkpoint. Position, facing, weapons, stats 0 and 3,
            // play time in seconds (multiplied by 1000 back to milliseconds), health, bar and
            // items come from offsets 16 to 36. Without a checkpoint the level starts from the
            // values taken when it was entered. incrementStat(1) counts the retry in both cases.
            if( shortAt( saveBuffer, 15 ) != 0 )
            {
                playerActor.x = shortAt( saveBuffer, 16 );
                playerActor.y = shortAt( saveBuffer, 18 );
                playerActor.facingLeft = shortAt( saveBuffer, 20 ) == 1;
                Actor.ownedWeapons = shortAt( saveBuffer, 22 );
                Actor.currentWeapon = shortAt( saveBuffer, 24 );
                levelStats[0] = shortAt( saveBuffer, 32 );
                levelStats[3] = shortAt( saveBuffer, 34 );
                levelStats[2] = shortAt( saveBuffer, 36 ) * 1000;
                maxHealth = (byte)shortAt( saveBuffer, 26 );
                healthBarLength = (byte)shortAt( saveBuffer, 28 );
                collectedCount = (byte)shortAt( saveBuffer, 30 );
                // An existing gauge keeps its base or upgraded size. The fresh-start paths null it
                // so that updateGauge recreates it at 280.
                if( gaugeActor != null )
                    if( gaugeActor.anim == 20 )
                    {
                        gaugeHeight = 80;
                        Actor.gauge = 350;
                        gaugeMax = 350;
                    } else
                    {
                        gaugeHeight = 64;
                        Actor.gauge = 280;
                        gaugeMax = 280;
                    }
            } else
            {
                clearStats();
                applyLevelFlags( level );
                maxHealth = savedMaxHealth;
                healthBarLength = savedHealthBarLength;
                collectedCount = savedCollectedCount;
                gaugeActor = null;
            }
        } else
        {
            clearStats();
            applyLevelFlags( level );
            writeShort( saveBuffer, 15, (short) 0 );
            maxHealth = savedMaxHealth;
            healthBarLength = savedHealthBarLength;
            collectedCount = savedCollectedCount;
            gaugeActor = null;
        }
        // Cutscene cursors and times are reset, so cutscenes can play again. setScreen starts
        // level music only when coming from loading, so it is started here; playMusicLoop ignores
        // the request if a resumed track is already playing.
        Actor.stats[1] = maxHealth;
        rebuildAnimOffsets();
        resetCamera();
        createPlayerActors();
        levelEventFlags = 0;
        Actor.secondaryAmmo = Actor.secondaryAmmoByDifficulty[skill];
        Actor.primaryAmmo = Actor.primaryAmmoByDifficulty[skill];
        setScreen( GAMEPLAY );
        hudDirty = true;
        playLevelMusic();
    }
    
    // reads a map chunk followed by a chunk holding its width and height
    private static byte[] readChunkWithSize( int idx )
        throws Exception
    {
        // mapWidth and mapHeight are overwritten as a side effect, so a caller must read them
        // before the next call.
        byte result[] = readBytesAt( idx );
        seekChunk( idx + 1 );
        mapWidth = readShort();
        mapHeight = readShort();
        return result;
    }
    
    private static byte[] readBytesOnly( int idx )
        throws Exception
    {
        return readBytesAt( idx );
    }
    
    /**
     * Loads the top layer and its size from the tile file (skipped on type-5 levels), then the
     * collision and bottom layers from the level file. mapCols and mapRows follow the top layer
     * when there is one. mapWidth and mapHeight, used for collision and the map's pixel size, end
     * up with the bottom layer's size.
     */
    private static void loadLevelMap( int level )
        throws Exception
    {
        if( levelTypes[level] != 5 )
        {
            openResource( tileFileNames[level] );
            topTileIds = readChunkWithSize( 8 );
            topTileFlags = readBytesOnly( 10 );
            mapCols = mapWidth;
            mapRows = mapHeight;
            closeResource();
        }
        openResource( levelFileNames[level] );
        collisionTiles = readChunkWithSize( 1 );
        if( levelTypes[level] == 5 )
        {
            mapCols = mapWidth;
            mapRows = mapHeight;
        }
        bottomTileIds = readChunkWithSize( 4 );
        bottomTileFlags = readBytesOnly( 6 );
        mapPixelWidth = mapWidth * 16;
        mapPixelHeight = mapHeight * 16;
        closeResource();
        // Collision bytes of -1 are stored as 0, and the undo stack starts empty for the new map.
        for( int i = 0; i < collisionTiles.length; i++ )
            if( collisionTiles[i] == -1 )
                collisionTiles[i] = 0;

        undoTop = -1;
    }
    
    private static void clearMapData()
    {
        bottomTileIds = null;
        bottomTileFlags = null;
        collisionTiles = null;
        topTileIds = null;
        topTileFlags = null;
    }
    
    /**
     * Every cell outside the map, whether above, below or to either side, reads as 20.
     */
    public static final int getTile( int tx, int ty )
    {
        if( tx >= 0 && tx < mapWidth && ty < mapHeight )
        {
            if( ty < 0 )
                return 20;
            return collisionTiles[tx + ty * mapWidth];
        }
        return 20;
    }
    
    /**
     * Writes out of range are ignored. Unlike pushTile, nothing is recorded for restoreMapTiles.
     */
    public static final void setTile( int tx, int ty, int tile )
    {
        if( tx >= 0 && ty >= 0 && tx < mapWidth && ty < mapHeight )
            collisionTiles[tx + ty * mapWidth] = (byte)tile;
    }
    
    /**
     * Reads 256 ints from entry 0 of /14, one per step of 360/256 degrees.
     */
    private static void loadSinTable()
        throws Exception
    {
        openResource( "/14" );
        seekChunk( 0 );
        sinTable = new int[256];
        for( int i = 0; i < 256; i++ )
            sinTable[i] = readInt();

        closeResource();
    }
    
    /**
     * Takes degrees. Negative angles are raised by 360 until non-negative, then 0 to 359 maps onto
     * 0 to 255. Example: 90 gives index 64, and -90 becomes 270 and index 192.
     */
    public static final int getSinAngle( int angle )
    {
        for( ; angle < 0; angle += 360 );
        return sinTable[( angle % 360 ) * 256 / 360];
    }
    
    /**
     * Cosine as the sine of 90 minus the angle; for example, 30 reads the 60-degree entry.
     */
    public static final int getCosAngle( int angle )
    {
        return getSinAngle( 90 - angle );
    }
    
    /**
     * Returns a value from min up to but not including max when max is greater than min, and max
     * when they are equal. Example: (3, 7) returns 3 + r % 4, so 3 to 6.
     */
    public static final int randomRange( int min, int max )
    {
        if( max != min )
        {
            int rand;
            if( ( rand = random.nextInt() ) < 0 )
                rand *= -1;
            return min + rand % ( max - min );
        } else
        {
            return max;
        }
    }
    
    /**
     * Distance estimate: dx + dy minus 5/8 of the smaller, computed with shifts. Examples: (3, 4)
     * gives 7 - 1 = 6 against a true 5, and (100, 100) gives 200 - 50 - 25 + 12 = 137 against
     * about 141.
     */
    public static final int approxMagnitude( int dx, int dy )
    {
        if( dx == 0 && dy == 0 )
            return 0;
        if( dx < 0 )
            dx = -dx;
        if( dy < 0 )
            dy = -dy;
        int min;
        min = dx > dy ? dy : dx;
        return dx + dy - ( min >> 1 ) - ( min >> 2 ) + ( min >> 3 );
    }
    
    /**
     * Splits a direction into sectors 0 to 6 by the slope ratio dY * 256 / |dX|, ignoring the
     * horizontal sign. 0 and 6 are the steepest with negative and positive dY, and 3 is level.
     * Example: dX 10, dY 5 gives ratio 128 and sector 4; dY -5 gives sector 2.
     */
    public static final int angleSector( int dX, int dY )
    {
        if( dX < 0 )
            dX = -dX;
        if( dX == 0 )
        {
            if( dY > 0 )
                return 6;
            else
                return 0;
        }
        if( dY == 0 )
            return 3;
        int ratio;
        if( ( ratio = ( dY << 8 ) / dX ) < 0 )
            ratio = -ratio;
        if( ratio <= 90 )
            return 3;
        if( ratio <= 215 )
        {
            if( dY > 0 )
                return 4;
            else
                return 2;
        }
        if( ratio <= 443 )
        {
            if( dY > 0 )
                return 5;
            else
                return 1;
        }
        if( dY > 0 )
            return 6;
        else
            return 0;
    }
    
    /**
     * Binary search for the index of the highest set bit, that is floor(log2 n) for n from 1; n of
     * 0 or 1 gives 0. Example: 512 gives 9, and 0x10000 gives 16.
     */
    public static final int highestBitIndex( int n )
    {
        int i;
        int n16;
        if( n >= 65536 )
        {
            i = 16;
            n16 = 16777216;
        } else
        {
            i = 0;
            n16 = 256;
        }
        int n4;
        if( n >= n16 )
        {
            i += 8;
            n4 = n16 << 4;
        } else
        {
            n4 = n16 >> 4;
        }
        int n2;
        if( n >= n4 )
        {
            i += 4;
            n2 = n4 << 2;
        } else
        {
            n2 = n4 >> 2;
        }
        int n1;
        if( n >= n2 )
        {
            i += 2;
            n1 = n2 << 1;
        } else
        {
            n1 = n2 >> 1;
        }
        if( n >= n1 )
            i++;
        return i;
    }
    
    /**
     * Reads entry id from the resource currently open; the caller opens and closes it.
     */
    private static Sprite loadSprite( int id )
        throws Exception
    {
        Sprite s = new Sprite();
        s.load( readBytesAt( id ), 0, id );
        return s;
    }
    
    public static final Sprite getSprite( int id )
    {
        return sprites[id];
    }
    
    /**
     * Bank bankId is entry bankId of /12. Bank 0 serves menus and the HUD, bank 1 the level
     * dialogs, and bank 2 + level the loading screen.
     */
    private static void loadText( int bankId )
        throws Exception
    {
        openResource( "/12" );
        byte rawFile[] = readBytesAt( bankId );
        closeResource();
        storeTextTable( bankId, rawFile );
    }
    
    private static void releaseTextBank( int bankId )
    {
        releaseTextTable( bankId );
    }
    
    /**
     * Skips a 6-byte header, then reads a big-endian count and that many readUTF strings, each a
     * two-byte length followed by modified UTF-8. A read error leaves the table partly filled;
     * null input leaves the bank unchanged.
     */
    static final void storeTextTable( int id, byte src[] )
    {
        if( src == null )
            return;
        try
        {
            InputStream stream = new ByteArrayInputStream( src );
            DataInputStream dis;
            ( dis = new DataInputStream( stream ) ).skip( 6L );
            short len = dis.readShort();
            textTable[id] = new String[len];
            for( int idx = 0; idx < len; idx++ )
                textTable[id][idx] = dis.readUTF();

            dis.close();
            stream.close();
        }
        catch( Exception e ) {}
    }
    
    static final void releaseTextTable( int id )
    {
        textTable[id] = null;
    }
    
    static final String getText( int bank, int index )
    {
        return textTable[bank][index];
    }
    
    /**
     * Little-endian writers and readers over saveBuffer and actorSaveData. Each writer returns the
     * offset after the value it wrote.
     */
    static final int writeByte( byte buffer[], int off, int v )
    {
        buffer[off++] = (byte)v;
        return off;
    }
    
    static final int writeShort( byte buffer[], int off, short v )
    {
        buffer[off++] = (byte)(v & 0xff);
        buffer[off++] = (byte)(v >>> 8 & 0xff);
        return off;
    }
    
    static final int writeInt( byte buffer[], int off, int v )
    {
        buffer[off++] = (byte)(v & 0xff);
        buffer[off++] = (byte)(v >>> 8 & 0xff);
        buffer[off++] = (byte)(v >>> 16 & 0xff);
        buffer[off++] = (byte)(v >>> 24 & 0xff);
        return off;
    }
    
    static final byte byteAt( byte buffer[], int off )
    {
        return buffer[off];
    }
    
    /**
     * The short cast sign-extends, so bytes 0xFF, 0xFF read as -1.
     */
    static final short shortAt( byte buffer[], int off )
    {
        return (short)( ( buffer[off++] & 0xff ) | ( buffer[off] & 0xff ) << 8 );
    }
    
    static final int intAt( byte buffer[], int off )
    {
        return ( buffer[off++] & 0xff ) | ( buffer[off++] & 0xff ) << 8 | ( buffer[off++] & 0xff ) << 16 | ( buffer[off] & 0xff ) << 24;
    }
    
    // opens a packed resource file; its header lists the entries and the chunk files they live in
    static final void openResource( String path )
        throws Exception
    {
        // Opening the path that is already open keeps the parsed header. If the stream was closed
        // in the meantime, seekChunk and seekResource reopen it at position 0 when it is next
        // read. Paths start with '/', so getResourceAsStream resolves them from the archive root,
        // whichever class does the lookup.
        if( resourceName != null && path.compareTo( resourceName ) == 0 )
            return;
        if( resourceStream != null )
            closeResource();
        resourceName = path;
        resourceStream = resourceName.getClass().getResourceAsStream( resourceName );
        // The header is the entry count and chunk count, then each chunk's first entry index, all
        // little-endian shorts, followed by chunk 0's offset table.
        entryCount = (short)readShort();
        chunkCount = (short)readShort();
        // chunkStarts[k] is the first entry index held in chunk k. Chunk 0 is the file
        // itself, and chunk k is stored as the name plus "." and k.
        chunkStarts = new short[chunkCount];
        for( int chunk = 0; chunk < chunkCount; chunk++ )
            chunkStarts[chunk] = (short)readShort();

        currentChunk = 0;
        readChunkTable();
    }
    
    /**
     * Reads size + 1 offsets for the current chunk; the extra one marks the end of the last entry,
     * so every entry's length is the difference of neighboring offsets.
     */
    private static void readChunkTable()
        throws Exception
    {
        int size;
        if( currentChunk == chunkCount - 1 )
            size = entryCount - chunkStarts[currentChunk];
        else
            size = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        chunkOffsets = new int[size + 1];
        for( int i = 0; i < size + 1; i++ )
            chunkOffsets[i] = readInt();

    }
    
    /**
     * Also resets resourcePos, which counts bytes from the start of the current file.
     */
    static final void closeResource()
        throws Exception
    {
        if( resourceStream != null )
        {
            resourceStream.close();
            resourceStream = null;
        }
        resourcePos = 0;
        System.gc();
    }
    
    /**
     * Picks the last chunk whose first entry is at or below idx and switches files when needed.
     * Example: chunkStarts {0, 10, 20} and idx 15 give chunk 1, file name + ".1", item 5. Chunk 0
     * is reopened by reading its header again, so resourcePos matches the offsets. Each entry
     * starts with one byte that readByte skips, hence the offset difference minus 1.
     */
    static final int seekChunk( int idx )
        throws Exception
    {
        int chunk;
        for( chunk = chunkCount - 1; chunk >= 0 && chunkStarts[chunk] > idx; chunk-- );
        if( currentChunk != chunk )
        {
            currentChunk = chunk;
            closeResource();
            if( currentChunk == 0 )
            {
                resourceStream = resourceName.getClass().getResourceAsStream( resourceName );
                readShort();
                readShort();
                for( int i = 0; i < chunkCount; i++ )
                    readShort();

            } else
            {
                resourceStream = resourceName.getClass().getResourceAsStream( resourceName + "." + currentChunk );
            }
            readChunkTable();
        } else
        if( resourceStream == null )
            if( currentChunk == 0 )
                resourceStream = resourceName.getClass().getResourceAsStream( resourceName );
            else
                resourceStream = resourceName.getClass().getResourceAsStream( resourceName + "." + currentChunk );
        int item = idx - chunkStarts[currentChunk];
        int itemStart = chunkOffsets[item];
        int length = chunkOffsets[item + 1] - chunkOffsets[item] - 1;
        seekResource( itemStart );
        readByte();
        return length;
    }
    
    /**
     * A length below 0, from two equal offsets, gives null instead of an array.
     */
    static final byte[] readBytesAt( int idx )
        throws Exception
    {
        int length;
        if( ( length = seekChunk( idx ) ) < 0 )
        {
            return null;
        } else
        {
            byte buffer[] = new byte[length];
            readInto( buffer, 0, buffer.length );
            return buffer;
        }
    }
    
    /**
     * Streams only read forward. Seeking backward reopens the file and skips from 0; seeking
     * forward skips only the difference.
     */
    static final void seekResource( int offset )
        throws Exception
    {
        if( resourcePos == offset )
        {
            return;
        }
        if( resourcePos > offset )
        {
            closeResource();
            if( currentChunk == 0 )
                resourceStream = resourceName.getClass().getResourceAsStream( resourceName );
            else
                resourceStream = resourceName.getClass().getResourceAsStream( resourceName + "." + currentChunk );
        } else
        {
            offset -= resourcePos;
        }
        skipBytes( offset );
    }
    
    /**
     * Skips by reading through a 256-byte scratch buffer, 256 bytes at a time.
     */
    static final void skipBytes( int count )
        throws Exception
    {
        if( count == 0 )
            return;
        if( skipBuffer == null )
            skipBuffer = new byte[256];
        for( ; count > 256; count -= 256 )
            readInto( skipBuffer, 0, 256 );

        if( count > 0 )
            readInto( skipBuffer, 0, count );
    }
    
    /**
     * At end of stream, -1 is returned and the position does not advance.
     */
    static final int readByte()
        throws Exception
    {
        int b;
        if( ( b = resourceStream.read() ) >= 0 )
            resourcePos++;
        return b;
    }
    
    static final int readShort()
        throws Exception
    {
        return ( readByte() & 0xff ) | ( readByte() & 0xff ) << 8;
    }
    
    static final int readInt()
        throws Exception
    {
        return ( readByte() & 0xff ) | ( readByte() & 0xff ) << 8 | ( ( readByte() & 0xff ) << 16 | ( readByte() & 0xff ) << 24 );
    }
    
    /**
     * Loops until count bytes have arrived, since read may return fewer.
     */
    static final int readInto( byte buff[], int offset, int count )
        throws Exception
    {
        int off = offset;
        for( int len = count; len > 0; )
        {
            int bc;
            len -= bc = resourceStream.read( buff, off, len );
            off += bc;
        }

        resourcePos += count;
        return count;
    }
    
    /**
     * Menu item values are indices into text bank 0.
     */
    private static String menuLabel( int menu, int itemIndex )
    {
        return getText( 0, menuItems[menu][itemIndex] );
    }
    
    /**
     * Level select (menu 2) lists the chosen world's level rows under the cursor actor. Other
     * menus list their items; a hidden portal entry does not advance the row counter ln, so later
     * rows close up. Menus 0 and 3 mark the cursor row with palette 2 instead of the cursor actor.
     */
    private static void drawMenuItems( int menu, int x, int y )
    {
        if( menu == 2 )
        {
            font.palette = 1;
            font.drawString( graphics, getText( 0, 85 ), 88, 5, 17 );
            font.palette = 0;
            y -= 4;
            int limit = maxLevel - 1 < worldStartLevels[selectedWorld + 1] ? maxLevel : worldStartLevels[selectedWorld + 1];
            for( int i = 0; i < limit - worldStartLevels[selectedWorld]; i++ )
            {
                if( GameView.menuIndex == i )
                {
                    menuActors[0].x = 86;
                    menuActors[0].y = y + 18 * i + 9;
                    menuActors[0].setAnim( 29 + i % 3 );
                    menuActors[1].sprite.drawAnimFrame( graphics, 41, 0, 88, y + 18 * i, 0, 0, 0 );
                    menuActors[1].sprite.drawAnimFrame( graphics, 41, 0, 88, y + 18 * i, 1, 0, 0 );
                    graphics.setColor( 0xa00010 );
                    graphics.fillRect( 33, y + 18 * i - 9, 110, 18 );
                    menuActors[0].drawAt( 0, 0 );
                }
                String s = menuLabel( 2, 0 ) + " " + ( i + worldStartLevels[selectedWorld] + 1 );
                font.palette = 0;
                font.drawString( graphics, s, 88, y + 18 * i, 3 );
            }

        } else
        {
            int ln = 0;
            for( int i = 0; i < menuItems[menu].length; i++ )
            {
                // the portal entry is hidden when the portal is unavailable
                if( ( menu == 0 || menu == 3 ) && !WapPortal.enabled && menuItems[menu][i] == 45 )
                    continue;
                int col = x;
                if( menu != 0 && menu != 3 && GameView.menuIndex == i )
                {
                    menuActors[0].x = 78;
                    menuActors[0].y = y + 18 * ln + 9;
                    menuActors[0].setAnim( 29 + ln % 3 );
                    menuActors[1].sprite.drawAnimFrame( graphics, 41, 0, 78, y + 18 * i, 0, 0, 0 );
                    menuActors[1].sprite.drawAnimFrame( graphics, 41, 0, 98, y + 18 * i, 1, 0, 0 );
                    graphics.setColor( 0xa00010 );
                    graphics.fillRect( 23, y + 18 * i - 9, 130, 18 );
                    menuActors[0].drawAt( 0, 0 );
                }
                String s = menuLabel( menu, i );
                if( ( menu == 0 || menu == 3 ) && WapPortal.enabled && menuItems[menu][i] == 45 )
                    font.palette = GameView.menuIndex != i ? 1 : 2;
                else
                if( menu == 0 || menu == 3 )
                    font.palette = GameView.menuIndex != i ? 0 : 2;
                else
                    font.palette = 0;
                // Rows are 18 pixels apart in menus 1 and 4 and 14 pixels elsewhere. The sound
                // item adds text 21 or 22 for on or off.
                if( menuItems[menu][i] == 23 )
                {
                    if( menu == 1 )
                        font.drawString( graphics, s + ": " + ( soundOn ? getText( 0, 21 ) : getText( 0, 22 ) ), col, ln * 18 + y, 3 );
                    else
                        font.drawString( graphics, s + ": " + ( soundOn ? getText( 0, 21 ) : getText( 0, 22 ) ), col, ln * 14 + y, 3 );
                } else
                if( menu == 1 || menu == 4 )
                    font.drawString( graphics, s, col, ln * 18 + y, 3 );
                else
                    font.drawString( graphics, s, col, ln * 14 + y, 3 );
                // Until progress flag 16 is set, a marker blinks beside the portal item on ticks 0
                // to 4 of every 10.
                if( ( menu == 0 || menu == 3 ) && WapPortal.enabled && menuItems[menu][i] == 45 && lacksSaveFlag( 16 ) && screenTick % 10 < 5 )
                    sprites[15].drawFrame( graphics, 77, 146, ( ln * 14 + y ) - Sprite.lineHeight / 2, 0, 0, 0 );
                ln++;
            }

        }
        drawBottomText( menu == 1 || menu == 2 || menu == 4 ? getText( 0, 17 ) : "", getText( 0, 16 ) );
    }
    
    /**
     * Up adds itemCount - 1, which steps back one with wrap-around: from 0 of 8 items to 7. In
     * menus 0 and 3, when the cursor lands on a hidden portal item, one more step skips it.
     */
    private static void menuNavigate( int itemCount )
    {
        if( itemCount <= 0 )
            return;
        if( hasPressedFlag( 0x4004 ) )
        {
            menuIndex += itemCount - 1;
            menuIndex %= itemCount;
            if( screen == MAIN_MENU && ( subMenu == 0 || subMenu == 3 ) && !WapPortal.enabled && menuItems[subMenu][menuIndex] == 45 )
            {
                menuIndex += itemCount - 1;
                menuIndex %= itemCount;
            }
        }
        else
        if( hasPressedFlag( 0x8100 ) )
        {
            menuIndex++;
            menuIndex %= itemCount;
            if( screen == MAIN_MENU && ( subMenu == 0 || subMenu == 3 ) && !WapPortal.enabled && menuItems[subMenu][menuIndex] == 45 )
            {
                menuIndex++;
                menuIndex %= itemCount;
            }
        }
    }
    
    // splits the cutscene data into per-track byte arrays; the cursor of each track is appended as two trailing bytes
    public static final void parseAnimations( byte seqData[] )
    {
        // Format: an anim count byte; per anim an id short, a track count byte and 2 unread bytes;
        // per track a type byte, one unread byte, a 2-byte id for types 2 and 3, an event count
        // short, then events made of a phase short, a command count byte and the commands. Parsing
        // only measures each track, whose bytes are copied unchanged.
        int off = 0;
        short animCount;
        off++;
        animTracks = new byte[animCount = (short)seqData[0]][][];
        animIds = new short[animCount];
        animCursors = new int[animCount][];
        for( int animIdx = 0; animIdx < animCount; animIdx++ )
        {
            animIds[animIdx] = (short)( ( seqData[off] & 0xff ) + ( ( seqData[off + 1] & 0xff ) << 8 ) );
            off += 2;
            byte trackCount = seqData[off++];
            off += 2;
            animTracks[animIdx] = new byte[trackCount][];
            animCursors[animIdx] = new int[trackCount];
            for( int trackIdx = 0; trackIdx < trackCount; trackIdx++ )
            {
                int start = off;
                byte entryType = seqData[off++];
                off++;
                switch( entryType )
                {
                case 2:
                    off += 2;
                    break;

                case 3:
                    off += 2;
                    break;

                default:
                    break;
                }
                short eventCount = (short)( ( seqData[off] & 0xff ) + ( ( seqData[off + 1] & 0xff ) << 8 ) );
                off += 2;
                int dataStart = off;
                for( int eventIdx = 0; eventIdx < eventCount; eventIdx++ )
                {
                    off += 2;
                    byte cmdCount = seqData[off++];
                    for( int cmdIdx = 0; cmdIdx < cmdCount; cmdIdx++ )
                    {
                        byte cmd;
                        if( ( cmd = seqData[off++] ) >= 100 )
                        {
                            off += animCost( cmd );
                            continue;
                        }
                        // Argument sizes: position commands take 4 bytes, animation commands 1,
                        // flag commands 4, 34 to 36 an id plus 1 to 3 shorts, and 37 to 39 take 1
                        // to 3 shorts. Example: 35 skips 2 + 2 * 2 = 6 bytes and 38 skips 4. Codes
                        // from 100 up use animCommandSizes.
                        switch( cmd )
                        {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                            off += 2;
                            off += 2;
                            break;

                        case 22:
                        case 32:
                        case 42:
                            off++;
                            break;

                        case 23:
                        case 24:
                        case 43:
                        case 44:
                            off += 4;
                            break;

                        case 34:
                        case 35:
                        case 36:
                            off += ( ( cmd - 34 ) % 3 + 1 << 1 ) + 2;
                            break;

                        case 37:
                        case 38:
                        case 39:
                            off += ( cmd - 34 ) % 3 + 1 << 1;
                            break;

                        default:
                            break;
                        }
                    }
                }
                // dataStart - start is the offset of the first event within the copied track. It
                // is kept both in the cursor table and in the two extra bytes, so
                // rebuildAnimOffsets can rewind.
                int length = off - start;
                animTracks[animIdx][trackIdx] = new byte[length + 2];
                animCursors[animIdx][trackIdx] = dataStart - start;
                System.arraycopy( seqData, start, animTracks[animIdx][trackIdx], 0, length );
                animTracks[animIdx][trackIdx][length] = (byte)( animCursors[animIdx][trackIdx] & 0xff );
                animTracks[animIdx][trackIdx][length + 1] = (byte)( animCursors[animIdx][trackIdx] >> 8 & 0xff );
            }

        }
        animTimes = new short[animCount];
        rebuildAnimOffsets();
    }
    
    /**
     * Marks every cutscene idle (-1) and rewinds each track's cursor to its first event using the
     * track's two trailing bytes.
     */
    public static final void rebuildAnimOffsets()
    {
        animsDisabled = false;
        for( int i = 0; i < animTimes.length; i++ )
            animTimes[i] = -1;

        for( int animIdx = 0; animIdx < animIds.length; animIdx++ )
        {
            byte tracks[][] = animTracks[animIdx];
            for( int i = 0; i < tracks.length; i++ )
            {
                byte track[] = tracks[i];
                animCursors[animIdx][i] = ( track[track.length - 2] & 0xff ) + ( track[track.length - 1] << 8 & 0xff );
            }

        }

    }
    
    public static final void clearAnimData()
    {
        animTracks = null;
        animIds = null;
        animTimes = null;
        animCursors = null;
    }
    
    /**
     * Starts a cutscene. The camera stops following, the letterbox closes to the 27-pixel HUD
     * band, and pending input is dropped.
     */
    public static final void startAnimation( int animIndex )
    {
        cameraLocked = true;
        animTimes[animIndex] = 0;
        letterboxTarget = 27;
        clearInput();
    }
    
    /**
     * -2 marks a finished cutscene, distinct from -1 for idle; hasPendingAnimation counts neither.
     * Spawned actors are forgotten, and a player left in animation 16 gets speed 1706 in its
     * facing direction.
     */
    public static final void endAnimation( int animIndex )
    {
        cameraLocked = false;
        animTimes[animIndex] = -2;
        letterboxTarget = 0;
        clearSpawnedActors();
        if( playerActor.anim == 16 )
            playerActor.velocityX = playerActor.facingLeft ? -1706 : 1706;
    }
    
    public static final int findAnimIndex( int animId )
    {
        for( int i = 0; i < animIds.length; i++ )
            if( animIds[i] == animId )
                return i;

        return -1;
    }
    
    /**
     * True while any cutscene time is 0 or more. animsDisabled hides them all.
     */
    public static final boolean hasPendingAnimation()
    {
        if( animsDisabled )
            return false;
        if( animTimes != null )
        {
            for( int i = 0; i < animTimes.length; i++ )
                if( animTimes[i] >= 0 )
                    return true;

        }
        return false;
    }
    
    /**
     * Advances every running cutscene by one tick. Each track's cursor points at its next event.
     * The cursor moves past an event only once now reaches the event's phase, so the same event is
     * read again each tick until then.
     */
    public static final void stepAnimations()
    {
        if( animsDisabled ) return;
        Actor animActor = null;
        if( hasPressedFlag( 0x20000 ) )
            skipAnims = true;
        for( int animIdx = 0; animIdx < animIds.length; animIdx++ )
        {
            if( animTimes[animIdx] < 0 )
                continue;
            boolean allDone = true;
            byte tracks[][] = animTracks[animIdx];
            // now is the time before the increment, so the first call sees 0.
            short now = animTimes[animIdx]++;
            for( int trackIdx = 0; trackIdx < tracks.length; trackIdx++ )
            {
                Actor target = null;
                byte track[] = tracks[trackIdx];
                if( animCursors[animIdx][trackIdx] >= track.length - 2 )
                    continue;
                byte trackType = track[0];
                // Type-2 tracks drive an existing actor by id, type-3 tracks an actor spawned on
                // first use, and other types have no target; type-1 tracks move the camera.
                switch( trackType )
                {
                case 2:
                    target = findActorById( ( track[2] & 0xff ) + ( ( track[3] & 0xff ) << 8 ) );
                    break;

                case 3:
                {
                    // actors spawned for a cutscene are identified by type, cutscene and track
                    short actorType = (short)( ( track[2] & 0xff ) + ( ( track[3] & 0xff ) << 8 ) );
                    // Example: actor type 5, cutscene 2 and track 1 give (5 << 16) + (2 << 8) + 1
                    // = 328193.
                    int spawnId = ( actorType << 16 ) + ( animIdx << 8 ) + trackIdx;
                    if( ( target = findSpawnedActor( spawnId ) ) == null )
                    {
                        playerActor.spawn( 0, actorType, 0, 200 );
                        target = Actor.lastSpawned;
                        Actor.lastSpawned = null;
                        target.id = spawnId;
                        target.facingLeft = false;
                        addSpawnedActor( target );
                    }
                    break;
                }

                default:
                    break;
                }
                int cursor = animCursors[animIdx][trackIdx];
                int camTargetX = 0;
                int camTargetY = 0;
                short movePhase = -1;
                short phase = (short)( ( track[cursor] & 0xff ) + ( ( track[cursor + 1] & 0xff ) << 8 ) );
                cursor += 2;
                byte cmdCount = track[cursor++];
                for( int cmdIdx = 0; cmdIdx < cmdCount; cmdIdx++ )
                {
                    byte verb;
                    if( ( verb = track[cursor++] ) >= 100 )
                    {
                        cursor += runAnimCommand( verb, track, cursor, now, phase );
                        continue;
                    }
                    switch( verb )
                    {
                    case 11:
                    case 12:
                    case 21:
                    case 31:
                    case 41:
                    {
                        short targetX = (short)( ( track[cursor] & 0xff ) + ( ( track[cursor + 1] & 0xff ) << 8 ) );
                        cursor += 2;
                        short targetY = (short)( ( track[cursor] & 0xff ) + ( ( track[cursor + 1] & 0xff ) << 8 ) );
                        cursor += 2;
                        // A move aims at its event's phase. Each tick covers (target - current) /
                        // (phase - now + 1), arriving exactly at the phase. Example: from 0 to 100
                        // with phase 4, starting at now 0, moves 20 each tick. Command 12 centers
                        // the view on the point, and 11 and 12 keep it inside the map.
                        if( now <= phase )
                        {
                            camTargetX = targetX;
                            camTargetY = targetY;
                            if( verb == 12 )
                            {
                                camTargetX -= 88;
                                camTargetY -= 84;
                            }
                            if( verb == 11 || verb == 12 )
                            {
                                if( camTargetX < 0 )
                                    camTargetX = 0;
                                else
                                if( camTargetX > mapPixelWidth - 176 )
                                    camTargetX = mapPixelWidth - 176;
                                if( camTargetY < 0 )
                                    camTargetY = 0;
                                else
                                if( camTargetY > mapPixelHeight - 168 )
                                    camTargetY = mapPixelHeight - 168;
                            }
                            movePhase = phase;
                        }
                        // A spawned actor is placed at its first position at once when its track
                        // starts with phase 0.
                        if( trackType == 3 && now == 0 && phase == 0 )
                        {
                            target.x = targetX;
                            target.y = targetY;
                        }
                        continue;
                    }

                    case 22:
                    case 32:
                    case 42:
                        // Animation and flag commands apply on every tick from their phase until
                        // the cursor moves past them. The animation byte is read as unsigned.
                        if( phase <= now )
                        {
                            int anim;
                            if( ( anim = track[cursor] ) < 0 )
                                anim += 256;
                            target.setAnim( anim );
                        }
                        cursor++;
                        continue;

                    case 23:
                    case 43:
                        if( phase <= now )
                        {
                            int mask = ( track[cursor] & 0xff ) + ( ( track[cursor + 1] & 0xff ) << 8 ) + ( track[cursor + 2] & 0xff ) << 16 + ( ( track[cursor + 3] & 0xff ) << 24 );
                            target.flags |= mask >> 16;
                            // Bit 0 of the resulting flags sets the facing.
                            target.facingLeft = ( target.flags & 1 ) != 0;
                        }
                        cursor += 4;
                        continue;

                    case 24:
                    case 44:
                        if( phase <= now )
                        {
                            int mask = ( track[cursor] & 0xff ) + ( ( track[cursor + 1] & 0xff ) << 8 ) + ( track[cursor + 2] & 0xff ) << 16 + ( ( track[cursor + 3] & 0xff ) << 24 );
                            target.flags &= ~( mask >> 16 );
                        }
                        cursor += 4;
                        continue;

                    case 34:
                    case 35:
                    case 36:
                    {
                        int targetId = ( track[cursor] & 0xff ) + ( ( track[cursor + 1] & 0xff ) << 8 );
                        cursor += 2;
                        // Commands 34 to 36 first name an actor by id. When one is found the
                        // parameters are only consumed; otherwise they go to applyAnimEvent at the
                        // exact phase.
                        animActor = findActorById( targetId );
                        break;
                    }

                    case 37:
                    case 38:
                    case 39:
                        break;

                    default:
                        continue;
                    }
                    // The parameter count, 1, 2 or 3, comes from the command number: 35 and 38
                    // carry two.
                    int paramCount = ( verb - 34 ) % 3 + 1;
                    int p2 = -1;
                    int p1 = -1;
                    int p0 = -1;
                    if( paramCount >= 1 )
                    {
                        p0 = ( track[cursor] & 0xff ) + ( ( track[cursor + 1] & 0xff ) << 8 );
                        cursor += 2;
                    }
                    if( paramCount >= 2 )
                    {
                        p1 = ( track[cursor] & 0xff ) + ( ( track[cursor + 1] & 0xff ) << 8 );
                        cursor += 2;
                    }
                    if( paramCount >= 3 )
                    {
                        p2 = ( track[cursor] & 0xff ) + ( ( track[cursor + 1] & 0xff ) << 8 );
                        cursor += 2;
                    }
                    if( animActor != null )
                        animActor = null;
                    else
                    if( phase == now )
                        applyAnimEvent( p0, p1, p2, paramCount );
                }

                // The cursor advances once the event's phase is reached; otherwise it stays, so
                // the event is read again next tick.
                if( phase == now )
                    animCursors[animIdx][trackIdx] = cursor;
                else
                if( phase < now )
                    animCursors[animIdx][trackIdx] = cursor;
                // A track past its last event is done, and its spawned actor is removed then. Any
                // unfinished track keeps the cutscene running.
                if( animCursors[animIdx][trackIdx] < track.length - 2 )
                    allDone = false;
                else
                if( trackType == 3 )
                    removeActor( target );
                // Type-1 tracks pan the camera directly; updateCamera only clamps it while
                // cameraLocked is set.
                if( movePhase >= 0 )
                {
                    if( trackType == 1 )
                    {
                        cameraX += ( camTargetX - cameraX ) / ( ( movePhase - now ) + 1 );
                        cameraY += ( camTargetY - cameraY ) / ( ( movePhase - now ) + 1 );
                    }
                    else
                    {
                        target.x += ( camTargetX - target.x ) / ( ( movePhase - now ) + 1 );
                        target.y += ( camTargetY - target.y ) / ( ( movePhase - now ) + 1 );
                        target.isOnScreen();
                    }
                }
            }

            if( allDone )
                endAnimation( animIdx );
        }

    }
    
    /**
     * Only two-parameter events act. Mode 0 closes the letterbox fully, 1 leaves it at the HUD
     * band, 2 opens it, and 3 shows the level's outro dialog, or the results screen when there is
     * none.
     */
    static final void applyAnimEvent( int mode, int nextAnim, int pendingAnim, int paramCount )
    {
        if( paramCount == 1 )
            return;
        if( paramCount == 2 )
            switch( mode )
            {
            case 0:
                letterboxTarget = 97;
                return;

            case 1:
                letterboxTarget = 27;
                return;

            case 2:
                letterboxTarget = 0;
                return;

            case 3:
                if( showDialog( 3, 1, levelDialogs[level * 4 + 2], levelDialogs[level * 4 + 3] ) )
                {
                    setScreen( DIALOG_SCREEN );
                    return;
                }
                setScreen( RESULTS_SCREEN );
                break;

            default:
                break;
            }
    }
    
    /**
     * Argument size of commands 100 to 104.
     */
    static final int animCost( int code )
    {
        return animCommandSizes[code - 100];
    }
    
    /**
     * Acts only on the exact phase tick but always returns the size, so the caller's cursor stays
     * in step. 100 sets an actor's animation at a position; 104 starts a shake with a signed
     * amplitude.
     */
    static final int runAnimCommand( int cmd, byte data[], int off, int currentPhase, int endPhase )
    {
        int cost = animCost( cmd );
        if( currentPhase != endPhase )
            return cost;
        switch( cmd )
        {
        case 100:
        {
            short actorId = (short)( ( data[off] & 0xff ) + ( ( data[off + 1] & 0xff ) << 8 ) );
            off += 2;
            short animId = (short)( ( data[off] & 0xff ) + ( ( data[off + 1] & 0xff ) << 8 ) );
            off += 2;
            short x = (short)( ( data[off] & 0xff ) + ( ( data[off + 1] & 0xff ) << 8 ) );
            findActorById( actorId ).setAnimAt( animId, x );
            break;
        }

        case 101:
            break;

        case 104:
        {
            setShake( (short)( ( data[off] & 0xff ) + ( ( data[off + 1] & 0xff ) << 8 ) ) );
            break;
        }

        default:
            break;
        }
        return cost;
    }
    
    /**
     * The save is one 512-byte record. The first record added gets id 1, which later calls read or
     * overwrite. Loading with no record leaves saveBuffer unchanged, and errors are discarded once
     * the store is closed.
     */
    public static final void saveProgress( boolean doSave )
    {
        RecordStore rs = null;
        try
        {
            if( ( rs = RecordStore.openRecordStore( "/assassin.sav", true ) ).getNumRecords() <= 0 )
            {
                if( !doSave )
                {
                    rs.closeRecordStore();
                    return;
                }
                rs.addRecord( saveBuffer, 0, 512 );
            } else
            if( doSave )
                rs.setRecord( 1, saveBuffer, 0, 512 );
            else
                rs.getRecord( 1, saveBuffer, 0 );
            rs.closeRecordStore();
        }
        catch( Exception e )
        {
            try
            {
                if( rs != null )
                    rs.closeRecordStore();
            }
            catch( Exception _ex ) { }
        }
    }
    
    /**
     * Progress flags are saved at offset 10, so only the low 8 bits are kept.
     */
    public static final boolean lacksSaveFlag( int flag )
    {
        if( ( progressFlags & flag ) == 0 )
            return true;
        else
            return false;
    }
    
    public static final void addSaveFlag( int flag )
    {
        progressFlags |= flag & 0xff;
    }
    
    /**
     * Level flags belong to the current level and are cleared to 0 at every level start.
     */
    public static final boolean lacksLevelFlag( int flag )
    {
        if( ( levelEventFlags & flag ) == 0 )
            return true;
        else
            return false;
    }
    
    public static final void addLevelFlag( int flag )
    {
        levelEventFlags |= flag & 0xff;
    }
    
    /**
     * Each key maps to one bit. Callers test combinations such as 0x4004 (code -1 or key 2),
     * 0x8100 (-2 or 8), 0x1010 (-3 or 4), 0x2040 (-4 or 6), 0x10020 (-5 or 5), 0x50020 (-5, -7 or
     * 5) and 0x3ff for any digit.
     */
    private static int keyCodeToMask( int key )
    {
        switch( key )
        {
        case -7:
            return 0x40000;

        case -6:
            return 0x20000;

        case -5:
            return 0x10000;

        case -4:
            return 8192;

        case -3:
            return 4096;

        case -2:
            return 0x8000;

        case -1:
            return 0x4000;

        case 35:
            return 1024;

        case 42:
            return 2048;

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

        default:
            return 0;
        }
    }
    
    // a key sequence that plays a jingle and reports success when completed
    private static boolean checkCombo()
    {
        // comboKeys holds masks from keyCodeToMask. A wrong key restarts the sequence, while a
        // frame with no press keeps the progress.
        if( hasPressedFlag( comboKeys[comboStep] ) )
        {
            comboStep++;
            if( comboStep == comboKeys.length )
            {
                comboStep = 0;
                playMusic( 8 );
                clearInput();
                return true;
            }
        }
        else
        if( anyKeyHeld() )
            comboStep = 0;
        return false;
    }
    
    /**
     * Called once per frame after the screen has run. Presses collected since the previous frame
     * become lastKeys, which hasPressedFlag reads, and releases move to keysReleased. tapKeys and
     * tapCount track the last press and the frames since it, for hasRepeatedFlag. holdCount counts
     * the frames the held set has stayed unchanged.
     */
    public static final void endFrameInput()
    {
        if( lastKeys != 0 )
        {
            tapKeys = lastKeys;
            tapCount = 0;
        }
        tapCount++;
        if( keysSeen != keysHeld )
            holdCount = -1;
        if( keysSeen != 0 )
            holdCount++;
        keysSeen = keysHeld;
        lastKeys = keysPressed;
        keysReleased = releaseBuffer;
        keysPressed = 0;
        releaseBuffer = 0;
    }
    
    /**
     * During a gameplay cutscene, any press other than -6 alone is discarded, so only the skip key
     * reaches stepAnimations.
     */
    protected final void keyPressed( int key )
    {
        keysPressed |= keyCodeToMask( key );
        if( hasPendingAnimation() && keysPressed != 0x20000 && screen == GAMEPLAY )
        {
            clearInput();
            return;
        }
        keysSeen |= keysPressed;
        keysHeld |= keysPressed;
    }
    
    /**
     * Releases are buffered for keysReleased and remove the keys from keysHeld at once.
     */
    protected final void keyReleased( int key )
    {
        releaseBuffer |= keyCodeToMask( key );
        keysHeld &= ~releaseBuffer;
    }
    
    /**
     * keysSeen includes keys still held, so this stays true while a key is down, unlike
     * hasPressedFlag, which fires for one frame.
     */
    public static final boolean hasInputFlag( int key )
    {
        if( ( keysSeen & key ) != 0 )
            return true;
        else
            return false;
    }
    
    public static final boolean hasPressedFlag( int key )
    {
        if( ( lastKeys & key ) != 0 )
            return true;
        else
            return false;
    }
    
    public static final boolean hasReleasedFlag( int key )
    {
        if( ( keysReleased & key ) != 0 )
            return true;
        else
            return false;
    }
    
    /**
     * True when the same keys were pressed again within 5 frames of the previous press.
     */
    public static final boolean hasRepeatedFlag( int key )
    {
        if( ( lastKeys & key ) != 0 && lastKeys == tapKeys && tapCount < 5 )
            return true;
        else
            return false;
    }
    
    /**
     * Means a new press in the previous frame interval, not a key being held.
     */
    public static final boolean anyKeyHeld()
    {
        if( lastKeys != 0 )
            return true;
        else
            return false;
    }
    
    /**
     * Forgets all pressed, held and released keys, so nothing carries over into a new screen or
     * past the start of a cutscene.
     */
    public static final void clearInput()
    {
        keysHeld = 0;
        keysSeen = 0;
        lastKeys = 0;
        keysReleased = 0;
        keysPressed = 0;
        releaseBuffer = 0;
    }
    
    public static final boolean isBossStage()
    {
        if( level != 3 && level != 4 )
            return false;
        return true;
    }
    
    /**
     * menuIndex picks one of three worlds. A world can be entered, or moved to with right, only
     * when its first level is below maxLevel. subMenu 2 is set after setScreen, which would
     * otherwise reset it.
     */
    private static void drawWorldSelect()
    {
        sprites[44].drawFrame( graphics, 0, 88, 97, 0, 0, 0 );
        font.palette = 1;
        font.drawString( graphics, getText( 0, 85 ), 88, 15, 17 );
        font.palette = 0;
        if( screenTick % 10 < 5 )
            font.drawText( graphics, getText( 0, 86 ), 88, 146, 17 );
        font.drawString( graphics, getText( 0, 66 + menuIndex ), 88, 55, 17 );
        drawBottomText( getText( 0, 17 ), getText( 0, 16 ) );
        if( hasPressedFlag( 0x50020 ) )
        {
            if( worldStartLevels[menuIndex] < maxLevel )
            {
                selectedWorld = menuIndex;
                menuIndex = 0;
                setScreen( MAIN_MENU );
                subMenu = 2;
                return;
            }
        } else
        {
            if( hasPressedFlag( 0x20000 ) )
            {
                setScreen( MAIN_MENU );
                return;
            }
            if( hasPressedFlag( 0x1010 ) && menuIndex > 0 )
            {
                menuIndex--;
                return;
            }
            if( hasPressedFlag( 0x2040 ) && menuIndex < 2 && maxLevel > worldStartLevels[menuIndex + 1] )
                menuIndex++;
        }
    }
    
    /**
     * Shared by the about, story and ending screens. The text scrolls up one pixel a frame, 4 more
     * while -5 or 5 is held, and starts again from the bottom once it has scrolled out. -7 starts
     * the level from the story and the notice from the ending; -6 returns to the menu except from
     * the ending.
     */
    private static void drawTextScreen()
    {
        setClipRect( 0, 0, 176, 195 );
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 176, 195 );
        setClipRect( 0, 0, 176, 181 );
        setClipRect( 0, 22, 176, textWindowHeight );
        String s = getText( 0, 32 );
        if( screen == ABOUT_SCREEN )
            s = getText( 0, 27 );
        else
        if( screen == ENDING_SCREEN )
            s = getText( 0, 69 );
        boolean completed = drawScrollText( graphics, s, textScroll, 22, textWindowHeight );
        textScroll--;
        if( completed )
            textScroll = textBufferHeight;
        // Clears the character range left by drawScrollText, so later strings draw whole.
        Sprite.rangeStart = -1;
        Sprite.rangeEnd = -1;
        font.palette = 0;
        drawBottomText( screen == ENDING_SCREEN ? "" : getText( 0, 17 ), screen == ABOUT_SCREEN ? "" : getText( 0, 16 ) );
        if( hasPressedFlag( 0x40000 ) && screen == STORY_SCREEN )
        {
            setScreen( LEVEL_LOADING );
            destroyTextWindow();
            return;
        }
        if( hasPressedFlag( 0x40000 ) && screen == ENDING_SCREEN )
        {
            setScreen( NOTICE_SCREEN );
            destroyTextWindow();
            return;
        }
        if( hasInputFlag( 0x10020 ) )
        {
            textScroll -= 4;
            return;
        }
        if( hasPressedFlag( 0x20000 ) && screen != ENDING_SCREEN )
        {
            setScreen( MAIN_MENU );
            destroyTextWindow();
        }
    }
    
    /**
     * The window is 140 pixels tall; the buffer adds 22, and textBufferHeight is also the starting
     * scroll value. Wrapping waits for the first draw.
     */
    static final void createTextWindow()
    {
        textWindowHeight = 140;
        textBufferHeight = 22 + textWindowHeight;
        textBufferImage = Image.createImage( 176, textBufferHeight );
        textBufferGraphics = textBufferImage.getGraphics();
        textNeedsWrap = true;
    }
    
    static final void destroyTextWindow()
    {
        textBufferImage = null;
        textBufferGraphics = null;
        System.gc();
    }
    
    // renders one line per call into a wrapping buffer and blits the buffer at the scroll offset
    static final boolean drawScrollText( Graphics g, String text, int offsetY, int windowY, int windowHeight )
    {
        int chunkSize = ( textWindowHeight / 14 + 1 ) * 14;
        if( textNeedsWrap )
        {
            wrapText( text );
            textNeedsWrap = false;
        }
        int line;
        if( ( line = ( textBufferHeight - offsetY ) / 14 ) >= lineCount + textBufferHeight / 14 )
            return true;
        int lineY = line * 14 % chunkSize;
        textBufferGraphics.setColor( 0 );
        textBufferGraphics.fillRect( 0, lineY, 176, 14 );
        // Line n draws the characters between lineBreaks[n] + 1 and lineBreaks[n + 1]; the range
        // is set on Sprite, so drawString is given the whole text.
        Sprite.setRange( lineBreaks[line] + 1, lineBreaks[line + 1] );
        font.drawString( textBufferGraphics, text, 88, lineY + 2, 17 );
        // The buffer is drawn at the scroll position wrapped by chunkSize, with a second copy
        // below when the first does not fill the window.
        int offset = ( offsetY - windowY ) % chunkSize;
        g.drawImage( textBufferImage, 0, offset + windowY, 20 );
        if( offset + chunkSize < windowHeight )
            g.drawImage( textBufferImage, 0, offset + windowY + chunkSize, 20 );
        return false;
    }
    
    // '^' forces a line break; lines longer than 20 characters break at the previous space
    static final void wrapText( String text )
    {
        // lineBreaks[0] is -1, so the first line starts at character 0, and each break stores the
        // index of its '^' or space. When a line passes 20 characters at a space, a '^' or the end
        // of the text, the break moves back to the last space after the previous break; with none,
        // the line is cut at the previous break plus lineLength. Example: "AB^CD" gives lineBreaks
        // -1, 2, 5 and lineCount 2.
        int breakCount = 0;
        int lineLength = 0;
        int length = text.length();
        int breaks[] = new int[200];
        for( int i = 0; i < lineBreaks.length; i++ )
            lineBreaks[i] = 0;

        lineBreaks[0] = -1;
        lineCount = 0;
        for( int k = 0; k < length; k++ )
            if( text.charAt( k ) == '^' && lineLength <= 20 )
            {
                breaks[breakCount++] = k;
                lineBreaks[breakCount] = k;
                lineLength = 0;
            } else
            {
                if( ( text.charAt( k ) == '^' || text.charAt( k ) == ' ' || k == length - 1 ) && lineLength > 20 )
                {
                    do
                        k--;
                    while( text.charAt( k ) != ' ' && k > ( breakCount <= 0 ? 0 : breaks[breakCount - 1] ) );
                    k = k != ( breakCount <= 0 ? 0 : breaks[breakCount - 1] ) ? k : ( breakCount <= 0 ? 0 : breaks[breakCount - 1] ) + lineLength;
                    breaks[breakCount++] = k;
                    lineBreaks[breakCount] = k;
                    lineLength = 0;
                    continue;
                }
                lineLength++;
            }
        breaks[breakCount++] = length;
        lineBreaks[breakCount] = text.length();
        lineCount = breakCount;
    }
    
    /**
     * Tracks flagged in cachedTracks (8, 11, 12, 13 and 16) are read once into memory streams; the
     * others are read from /15 each time they play.
     */
    private static void loadMusicStreams()
    {
        try
        {
            openResource( "/15" );
            for( int i = 0; i < 20; i++ )
                if( cachedTracks[i] )
                    trackStreams[i] = new ByteArrayInputStream( readBytesAt( i ) );

            closeResource();
        }
        catch( Exception exception ) { }
    }
    
    /**
     * A cached stream is rewound with reset, which returns a ByteArrayInputStream to its start.
     * Closing that stream after realize has no effect, so it can be used again.
     */
    private static void loadMusic( int type )
    {
        try
        {
            InputStream inputStream;
            if( !cachedTracks[type] )
            {
                openResource( "/15" );
                inputStream = new ByteArrayInputStream( readBytesAt( type ) );
                closeResource();
            }
            else
            {
                ( inputStream = trackStreams[type] ).reset();
            }
            musicPlayer = Manager.createPlayer( inputStream, "audio/midi" );
            musicPlayer.realize();
            inputStream.close();
        }
        catch( Exception exception ) { }
    }
    
    /**
     * Track -1 and muted sound are ignored. Any previous player is closed before loading.
     * loopCount 1 plays once. A track that starts clears pendingMusic, so nothing resumes it a
     * second time.
     */
    public static final void playMusicLoop( int type, int loopCount )
    {
        if( type == -1 || !soundOn ) return;
        // A request is ignored while a track is playing, so callers stop the current track first
        // to switch.
        if( musicPlayer != null && musicPlayer.getState() == Player.STARTED )
        {
            return;
        }
        if( musicPlayer != null )
        {
            stopMusic();
            musicPlayer.close();
            musicPlayer = null;
            currentMusic = -1;
            System.gc();
        }
        currentMusic = type;
        loadMusic( type );
        try
        {
            musicPlayer.setLoopCount( loopCount );
            musicPlayer.start();
            pendingMusic = -1;
        }
        catch( Exception exception ) { }
    }
    
    /**
     * Plays the track once.
     */
    public static final void playMusic( int type )
    {
        playMusicLoop( type, 1 );
    }
    
    /**
     * Stops a playing track and releases a prefetched one. The player itself is closed when the
     * next track loads, and currentMusic is kept.
     */
    public static final void stopMusic()
    {
        try
        {
            if( musicPlayer == null ) return;
            if( musicPlayer.getState() == Player.STARTED )
                musicPlayer.stop();
            if( musicPlayer.getState() == Player.PREFETCHED )
                musicPlayer.deallocate();
        }
        catch( Exception exception ) { }
    }
    
    // multi-line dialogs prefix each line with a digit naming the speaker
    public static final boolean showDialog( int type, int bank, int firstLine, int lastLine )
    {
        // -1 means no dialog and returns false. Types 0, 4, 5 and 7 show one message. Other types
        // show lines firstLine to lastLine of the bank, at most 15, each starting with the speaker
        // digit: '2' gives speaker 2.
        if( firstLine == -1 ) return false;
        dialogType = type;
        if( type != 0 && type != 4 && type != 5 && type != 7 )
        {
            if( lastLine < firstLine )
                lastLine = firstLine;
            dialogLineCount = ( lastLine - firstLine ) + 1;
            for( int i = 0; i < dialogLineCount; i++ )
            {
                String message = getText( bank, firstLine + i );
                dialogSpeakers[i] = message.charAt(0) - 48;
                dialogTexts[i] = message.substring(1, message.length());
            }

            dialogLine = 0;
        }
        else
        {
            dialogTexts[0] = getText( bank, firstLine );
        }
        return true;
    }
    
    /**
     * Speaker portrait drawn at the left of multi-line dialog boxes.
     */
    public static final void createDialogActor()
    {
        dialogActor = new Actor();
        dialogActor.sprite = sprites[15];
        dialogActor.x = 10;
    }
    
    public static final void drawFramedBox( int x, int y, int width, int height )
    {
        graphics.setColor( 0 );
        graphics.fillRect( x, y, width, height );
        graphics.setColor( 0x4dd3ea );
        graphics.drawLine( x, y - 2, x + width, y - 2 );
        graphics.drawLine( x, y + height + 1, x + width, y + height + 1 );
        if( width < 176 )
        {
            graphics.drawLine( x - 2, y, x - 2, y + height );
            graphics.drawLine( x + width + 1, y, x + width + 1, y + height );
        }
        graphics.setColor( 0x3274c2 );
        graphics.drawLine( x, y - 1, x + width, y - 1 );
        graphics.drawLine( x, y + height, x + width, y + height );
        if( width < 176 )
        {
            graphics.drawLine( x - 1, y, x - 1, y + height );
            graphics.drawLine( x + width, y, x + width, y + height );
        }
    }
    
    private static void drawDialogScreen()
    {
        setClipRect( 0, 0, 176, 195 );
        drawGameplayView();
        int lineY = 0;
        switch( dialogType )
        {
        case 0:
        case 4:
        case 5:
        case 7:
        {
            // A single message sits just above the 14-pixel soft-key strip. Confirming returns to
            // gameplay, or for type 5 goes to the results screen.
            int h = font.textHeight( dialogTexts[0] );
            int topY = 195 - h - 14 - 2;
            drawFramedBox( 0, topY, 176, h );
            font.drawText( graphics, dialogTexts[0], 88, topY + h / 2, 3 );
            if( hasPressedFlag( 0x50020 ) )
            {
                if( dialogType == 5 )
                {
                    setScreen( RESULTS_SCREEN );
                    break;
                }
                setScreen( GAMEPLAY );
            }
            break;
        }

        case 1:
        case 2:
        case 3:
        {
            int h = font.textHeight( dialogTexts[dialogLine] );
            // Speaker 1 is drawn at the bottom, speakers 2 and 3 at the top, each with its own
            // portrait animation; any other digit leaves the box at y 0. Confirm moves to the next
            // line, and -6 jumps past the last one.
            if( dialogSpeakers[dialogLine] == 1 )
            {
                lineY = 195 - h - 14 - 2 - 4;
                dialogActor.setAnim( 34 );
            }
            else if( dialogSpeakers[dialogLine] == 2 )
            {
                lineY = 2;
                dialogActor.setAnim( 32 );
            }
            else if( dialogSpeakers[dialogLine] == 3 )
            {
                lineY = 2;
                dialogActor.setAnim( 33 );
            }
            drawFramedBox( 0, lineY, 176, h + 4 );
            dialogActor.y = lineY + 13;
            dialogActor.drawAt( 0, 0 );
            font.drawText( graphics, dialogTexts[dialogLine], 23, lineY + 5, 20 );
            drawBottomText( getText( 0, 19 ), getText( 0, 16 ) );
            if( hasPressedFlag( 0x50020 ) )
            {
                if( dialogLine < dialogLineCount )
                    dialogLine++;
            }
            else if( hasPressedFlag( 0x20000 ) )
            {
                dialogLine = dialogLineCount;
            }
            // Past the last line: type 1 (level intro) enters gameplay, or returns to the menu on
            // level 9; type 3 (outro) goes to results. Other types start pendingAnim when it is
            // above -1, or else wake an idle type-21 opponent.
            if( dialogLine == dialogLineCount )
            {
                if( dialogType == 1 )
                {
                    if( level == 9 )
                    {
                        level = 0;
                        unloadLevel();
                        setScreen( MAIN_MENU );
                        break;
                    }
                    setScreen( GAMEPLAY );
                    break;
                }
                if( dialogType == 3 )
                {
                    setScreen( RESULTS_SCREEN );
                    break;
                }
                if( pendingAnim > -1 )
                    startAnimation( pendingAnim );
                else if( Actor.opponent != null && Actor.opponent.type == 21 && Actor.opponent.anim == 0 )
                    Actor.opponent.setAnim( 1 );
                setScreen( GAMEPLAY );
            }
            break;
        }

        default:
            break;
        }
        // Boxes at the top cover the HUD band, so the HUD repaints on the next frame.
        hudDirty = true;
    }
    
    /**
     * The hint actor uses sprite 11, which a level may not load; updateTutorialHint checks for it
     * before drawing.
     */
    private static void createHintActor()
    {
        hintActor = new Actor();
        hintActor.type = 12;
        hintActor.sprite = getSprite( 11 );
    }
    
    /**
     * Shows hint animation tutorialAnim 45 pixels above the player for at most 30 frames, under a
     * letterbox closed to the HUD band. Hints 1 and 7 end early while code -1 or key 2 is held,
     * setting tutorialDone. Otherwise, or without sprite 11, the hint is dropped and gameplay
     * resumes.
     */
    public static final void updateTutorialHint()
    {
        if( hintActor == null )
            createHintActor();
        if( tutorialAnim != -1 && sprites[11] != null && screenTick < 30 )
        {
            letterboxTarget = 27;
            drawGameplayView();
            hintActor.x = playerActor.x;
            hintActor.y = playerActor.y - 45;
            hintActor.setAnim( tutorialAnim );
            // overlayActive is cleared just for this render call and set again right after it.
            overlayActive = false;
            hintActor.render();
            overlayActive = true;
            if( ( tutorialAnim == 1 || tutorialAnim == 7 ) && hasInputFlag( 0x4004 ) )
            {
                tutorialDone = true;
                setScreen( GAMEPLAY );
                letterboxTarget = 0;
            }
        }
        else
        {
            letterboxTarget = 0;
            tutorialAnim = -1;
            tutorialDone = false;
            clearInput();
            setScreen( GAMEPLAY );
        }
    }

    /**
     * Screen ids dispatched by paint. END_SCREEN ends run(), and ids missing from paint's switch
     * draw nothing.
     */
    private static final int SCREEN_INIT = 0;
    private static final int LOGO_SCREEN = 1;
    private static final int MAIN_MENU = 2;
    private static final int SUB_MENU_SCREEN = 3;
    private static final int HIGH_SCORES = 4;
    private static final int HELP_SCREEN = 5;
    private static final int ABOUT_SCREEN = 6;
    private static final int PORTAL_SCREEN = 7;
    private static final int GAMEPLAY = 8;
    private static final int LEVEL_LOADING = 9;
    private static final int END_SCREEN = 11;
    static final int GAME_OVER = 12;
    static final int RETRY_SCREEN = 13;
    private static final int PAUSE_MENU = 14;
    static final int RESULTS_SCREEN = 15;
    static final int WEAPON_MENU = 16;
    static final int PICKUP_SCREEN = 17;
    private static final int TITLE_SCREEN = 18;
    private static final int WORLD_SELECT = 19;
    private static final int STORY_SCREEN = 20;
    static final int DIALOG_SCREEN = 21;
    private static final int SOUND_PROMPT = 23;
    private static final int ENDING_SCREEN = 24;
    private static final int SPLASH_SCREEN = 26;
    private static final int NOTICE_SCREEN = 27;
    static final int TUTORIAL = 28;
    private static final int CONFIRM_RESET = 30;

    static Sprite font;
    private static Sprite spriteMain;
    private static Sprite spriteSecondary;
    public static Sprite sprites[];
    private static Image titleImage;
    private static Image titleLogo;
    private static Random random;
    private static Graphics graphics;
    public static long lastPaintTime;
    public static int screen;
    public static int previousScreen;
    /**
     * Frames since the last setScreen; a screen's first frame sees 1.
     */
    public static int screenTick;
    public static long frameStartTime;
    public static long frameElapsed;
    public static boolean paused;
    public static int cameraX;
    public static int cameraY;
    public static int targetCameraX;
    public static int targetCameraY;
    public static int scrollStepX;
    public static int scrollStepY;
    public static int pendingCameraX;
    public static int pendingCameraY;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static int cameraSettle;
    public static int lastFocusX;
    public static boolean cameraLocked;
    public static int viewBounds[] = new int[4];
    /**
     * Bits for updateCamera's flags. FLAG_RESET snaps the camera to its target, and FLAG_NO_SLIDE
     * keeps horizontal scrolling going while the focus stands still. FLAG_FOLLOW, passed by
     * gameplay each frame, triggers nothing extra on its own.
     */
    public static int FLAG_FOLLOW = 1;
    public static int FLAG_RESET = 2;
    public static int FLAG_NO_SLIDE = 4;
    public static boolean cameraPanning = false;
    public static Actor focusActor;
    public static Actor focusZone;
    /**
     * Pairs of old tile value and map index pushed by pushTile; undoTop -1 means empty. 500 ints
     * hold 250 tile changes.
     */
    static int undoStack[] = new int[500];
    static int undoTop = -1;
    static int shakeAmount;
    static boolean shakeNegative;
    private static boolean dialogOpen;
    private static Image logoImage;
    private static Sprite tempSprite;
    private static int difficulty = 0;
    /**
     * Per level: type-5 levels have no top tile layer and use switch zones, and type-3 levels may
     * show rows above the map.
     */
    static final int levelTypes[] = {
        0, 0, 0, 1, 1, 5, 5, 5, 5
    };
    static final int levelDialogs[] = {
        0, 3, 4, 5, 6, 8, 9, 14, -1, -1, 
        -1, -1, 21, 22, 23, 26, 27, 28, 35, 37, 
        38, 43, -1, -1, 55, 57, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1
    };
    public static int level;
    public static int maxLevel;
    public static boolean overlayActive;
    public static int switchZones[][];
    public static int switchZoneCount;
    /**
     * Per-level counters read by the results screen. startLevel adds 1 to index 1 on each retry,
     * and index 2 is play time in milliseconds.
     */
    public static int levelStats[] = new int[5];
    /**
     * Score tables indexed by skill.
     */
    private static final int baseScores[] = {200, 300, 500};
    private static final int unitScores[] = {50, 100, 150};
    private static final int fastBonuses[] = {150, 200, 300};
    private static final int mediumBonuses[] = {100, 150, 200};
    private static final int slowBonuses[] = {50, 100, 150};
    /**
     * Weapon passed to Actor.unlockWeapon for each finished level, indexed by level.
     */
    static final int levelWeaponUnlocks[] = {
        0, 0, 2, 0, 4, 1, 0, 0, 0, 0, 
        0, 0, 0
    };
    private static Actor menuActors[] = new Actor[2];
    public static int skill = 0;
    private static int subMenu = 0;
    public static int menuIndex;
    /**
     * Menus 0 (no save yet), 1 (pause), 2 (level select), 3 (with continue) and 4 (difficulty).
     * Each value is both a text index in bank 0 and the action handleMenuInput performs.
     */
    private static int menuItems[][] = {
        {
            1, 3, 45, 23, 5, 6, 7, 8
        }, {
            11, 12, 23, 6, 0, 8
        }, {
            10
        }, {
            1, 2, 3, 45, 23, 5, 6, 7, 8
        }, {
            47, 48, 49
        }
    };
    /**
     * Menu stack used by pushMenu and popMenu, eight entries deep.
     */
    private static int savedScreens[] = new int[8];
    private static int savedSubMenus[] = new int[8];
    private static int savedMenuIndices[] = new int[8];
    private static int savedDepth = -1;
    /**
     * Letterbox bar height in pixels and the height it is moving toward: 97 covers the screen, 27
     * the HUD band, and 0 means no bars.
     */
    public static int letterboxTarget;
    public static int letterboxHeight;
    public static Actor healthIcon;
    /**
     * Health tier (60, 80 or 100) and bar length, with copies taken at level entry so a restart
     * returns to them.
     */
    public static byte maxHealth = 60;
    public static byte healthBarLength = 60;
    public static byte savedMaxHealth = 60;
    public static byte savedHealthBarLength = 60;
    public static int hudTimer;
    public static String hudMessage;
    public static int hudMessageTime;
    public static boolean hudDirty;
    public static Actor weaponMenuActor;
    public static Actor pickupActor;
    public static int collectedCount;
    public static int savedCollectedCount;
    public static Actor gaugeActor;
    static int gaugeHeight;
    static int gaugeMax = 280;
    /**
     * Two entries per level, the main and secondary tile sprite ids; -1 where type-5 levels have
     * no secondary set.
     */
    static byte tileSetIds[] = {
        0, 3, 0, 3, 0, 3, 1, 4, 1, 4, 
        2, -1, 2, -1, 2, -1, 2, -1
    };
    static byte tileSetPalettes[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0
    };
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static boolean mapDirty;
    private static int mapLeft;
    private static int mapTop;
    private static int mapRight;
    private static int mapBottom;
    public static Actor playerActor;
    public static Actor secondaryActor;
    public static Actor vehicleActor;
    public static Actor targetActor;
    /**
     * All actor tables share this capacity, including visibleActors, which holds the listed actors
     * plus the player.
     */
    public static int maxActors = 300;
    public static Actor actors[] = new Actor[maxActors];
    public static int actorCount;
    public static Actor visibleActors[] = new Actor[maxActors];
    public static int visibleCount;
    public static int freeSlots[] = new int[maxActors];
    public static int freeSlotCount = 0;
    public static int maxSpawned = 10;
    public static Actor spawnedActors[] = new Actor[maxSpawned];
    public static int spawnedCount;
    /**
     * 14 bytes of stored state per level actor, indexed by save index.
     */
    public static byte actorSaveData[] = new byte[maxActors * 14];
    public static byte actorRemoved[] = new byte[maxActors];
    private static byte levelBytes[];
    /**
     * Level files. tileFileNames below lists the same names, so the top and bottom layers come
     * from the same packed file.
     */
    private static String levelFileNames[] = {
        "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11"
    };
    private static int usedSprites[] = new int[45];
    private static int usedItemSprites[] = new int[10];
    private static int usedGuardSprites[] = new int[9];
    private static int usedVehicleSprites[] = new int[3];
    private static int mapWidth;
    private static int mapHeight;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    private static byte bottomTileIds[];
    private static byte bottomTileFlags[];
    private static byte collisionTiles[];
    private static byte topTileIds[];
    private static byte topTileFlags[];
    private static int mapCols;
    private static int mapRows;
    private static final String tileFileNames[] = {
        "/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11"
    };
    static int sinTable[];
    private static String textTable[][] = new String[11][];
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourcePos;
    private static short entryCount;
    private static int chunkOffsets[];
    private static short chunkCount;
    private static short chunkStarts[];
    private static int currentChunk;
    private static byte skipBuffer[];
    public static byte animTracks[][][];
    public static short animIds[];
    public static short animTimes[];
    public static int animCursors[][];
    public static boolean animsDisabled;
    public static boolean skipAnims;
    static final int animCommandSizes[] = {
        6, 2, 2, 0, 2
    };
    /**
     * Persistent 512-byte save record. Offsets used here: 8 skill, 10 progress flags, 14 highest
     * level reached, 15 to 36 a checkpoint (a nonzero short at 15 marks it set), 40, 42 and 44
     * saved health, bar and items, and from 46 the high scores, 18 bytes per skill.
     */
    static byte saveBuffer[] = new byte[512];
    public static int progressFlags;
    public static int levelEventFlags;
    /**
     * lastKeys holds the presses of the previous frame interval; keysPressed and releaseBuffer
     * collect presses and releases since then. keysHeld holds the keys down now, and keysSeen the
     * keys held or pressed since the last frame.
     */
    static int lastKeys;
    static int keysPressed;
    static int keysHeld;
    static int keysSeen;
    static int holdCount;
    static int keysReleased;
    static int releaseBuffer;
    static int tapKeys;
    static int tapCount;
    static int comboStep = 0;
    static final int comboKeys[] = {
        2, 1, 1, 32
    };
    /**
     * First level of each world; each world's level list ends at the next entry.
     */
    public static final int worldStartLevels[] = {
        0, 9, 8, 13
    };
    public static int selectedWorld;
    private static int textScroll;
    public static int textWindowHeight;
    public static int textBufferHeight;
    public static Image textBufferImage;
    public static Graphics textBufferGraphics;
    static boolean textNeedsWrap;
    /**
     * Character index of each line break from wrapText, with -1 before the first line.
     */
    public static int lineBreaks[] = new int[400];
    public static int lineCount;
    private static Player musicPlayer;
    public static boolean soundOn = true;
    private static int currentMusic;
    private static int pendingMusic = -1;
    /**
     * Tracks kept in memory by loadMusicStreams.
     */
    private static final boolean cachedTracks[] = {
        false, false, false, false, false, false, false, false, true, false, 
        false, true, true, true, false, false, true, false, false, false
    };
    private static InputStream trackStreams[] = new InputStream[20];
    private static Actor dialogActor;
    public static int dialogType;
    public static int dialogLine;
    public static int dialogLineCount;
    /**
     * Up to 15 dialog lines and their speaker digits.
     */
    public static String dialogTexts[] = new String[15];
    public static int dialogSpeakers[] = new int[15];
    /**
     * Cutscene started when a dialog of a type other than 1 or 3 ends; values above -1 start it.
     */
    public static int pendingAnim;
    /**
     * Hint animation shown by updateTutorialHint; -1 means none.
     */
    public static int tutorialAnim = -1;
    public static boolean tutorialDone;
    private static Actor hintActor;

}
