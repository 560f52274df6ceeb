import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level, the player included, and the animated pieces of the menus and HUD.
 * Positions are world pixels with x at the centre of the feet and y at the feet; velocities are
 * in 1/256 px per frame.
 *
 * A level record is a count byte and that many little-endian shorts. The layout, shared with
 * tools/make_data.py, which writes it:
 * <pre>
 * 0 type      1 id         2 x          3 y          4 flags (bit 0 faces left)
 * 5 width     6 height (of zones; 0 gives the type's body size)
 * 7 a: guards' and vehicles' half-range in px; focus mode of a focus zone
 * 8 b: animation at the start          9 c, 10 d: camera offset x, y of a focus zone
 * 11 variant: item kind (3), guard sprite (4), vehicle (17); types 9 and 19: 1 shows a health bar
 * </pre>
 * Types: 0 player, 1, 4 and 9 guards, 19 officer, 3 item, 5 checkpoint, 6 level exit, 17 vehicle,
 * 16 and 21 bosses (width and height give their body), zones 2 (trigger), 22 (focus) and 23
 * (switch).
 * Flag 0x20 keeps a guard or vehicle still: a switch zone wakes it (0x10) in its animation 47 or
 * 49 (type 4), 39 (9) or 28 (17); a guard that engages stays awake, and one never woken is a body
 * the player can carry.
 * A trigger is an unseen zone of width by height that acts once per level when the player enters
 * it; variant is its level event flag (1, 2, 4 .. 128, one per trigger of the level) and a says
 * what it does:
 * <pre>
 * a 0, 4, 5 or 7  a one-message dialog of that type: b is the text of the level's bank
 * a 1, 2 or 3     a dialog of that type: lines b to c of bank 1; at its end cutscene d starts
 *                 (d -1: none, and a waiting boss wakes instead)
 * a 10            cutscene b starts
 * a 11            tutorial hint b (an animation of sprite 11) shows over the player
 * a 12            text b of the level's bank shows on the HUD for c ticks (c negative: until
 *                 another message replaces it)
 * a 13            a failed objective: seen by a guard in the zone, the player is shown RETRY
 *                 with its text b
 * </pre>
 */
final class Actor
{
    int type;
    int id;
    int x;
    int y;
    int anim;
    int frame;
    int frameTick;
    int flags;
    int health;
    int variant;
    int saveIndex;
    boolean facingLeft;
    int velocityX;
    int velocityY;
    int depth;
    Sprite sprite;
    Actor attached;
    Actor child;
    Actor underlay;
    int bounds[] = new int[4];
    int hitBox[] = new int[4];
    int anchorRect[];
    int focusMode;
    int focusX;
    int alertLevel;
    int phase;
    int progress;
    int progressMax;
    private int width = 14;
    private int height = 30;
    private int homeX;
    private int range;
    private int timer;
    private int cooldown;
    private int targetX;
    private boolean onGround;
    private int strikes;
    private short trigger[];

    static Graphics graphics;
    static Actor opponent;
    static Actor carried;
    static int carryTimer;
    static int carryState;
    static Actor platform;
    static int gauge;
    /**
     * stats[1] is the player's health.
     */
    static int stats[] = new int[4];
    static int bossHealth;
    static boolean cheatMode;
    static boolean debugCamera;
    static boolean highCamera;
    static int lockedTarget = -1;
    static boolean lockedOn;
    static int bonusFlags;
    /**
     * Bits 1, 2 and 4; currentWeapon is 0 (bare hands) or one of them.
     */
    static int ownedWeapons;
    static int currentWeapon;
    static int primaryAmmo;
    static int secondaryAmmo;
    static final int primaryAmmoByDifficulty[] = { 10, 8, 6 };
    static final int secondaryAmmoByDifficulty[] = { 5, 4, 3 };
    static final int guardMaxHealth[] = { 30, 40, 50 };
    static final int officerMaxHealth[] = { 50, 60, 80 };
    /**
     * Sprite slot of each type, -1 for none; types 3, 4 and 17 take theirs by variant. Triggers
     * (2) are never drawn; theirs makes a level with triggers load the tutorial hints.
     */
    static final int spriteSlots[] = {
        0, 1, 11, -1, -1, 6, 6, -1, -1, 9,
        -1, -1, 11, -1, -1, -1, 16, -1, -1, 19,
        -1, 21, -1, -1
    };
    static Actor lastSpawned;

    // animations of the player and the guards
    private static final int IDLE = 0;
    private static final int WALK = 1;
    private static final int RUN = 2;
    private static final int JUMP = 3;
    private static final int FALL = 4;
    private static final int ATTACK = 6;
    private static final int HURT = 7;
    private static final int DEAD = 8;
    private static final int ENGAGED = 9;

    Actor()
    {
    }

    /**
     * Takes what a checkpoint stores for the actor (animation, position, variant and flags);
     * init sets the rest, so a state restored in between survives it.
     */
    Actor( short params[] )
    {
        type = params[0];
        id = params[1];
        x = params[2];
        y = params[3];
        flags = params[4];
        anim = params[8];
        variant = params[11];
        saveIndex = -98;
    }

    void init( short params[] )
    {
        facingLeft = ( flags & 1 ) != 0;
        homeX = params[2];
        range = params[7];
        if( params[5] > 0 )
        {
            width = params[5];
            height = params[6];
        }
        if( type == 3 )
            sprite = Sprite.itemSprites[variant];
        else
        if( type == 4 )
            sprite = Sprite.guardSprites[variant];
        else
        if( type == 17 )
            sprite = Sprite.vehicleSprites[variant];
        else
        if( type < spriteSlots.length && spriteSlots[type] != -1 )
            sprite = GameView.getSprite( spriteSlots[type] );
        health = type == 19 ? officerMaxHealth[GameView.skill] : guardMaxHealth[GameView.skill];
        if( type == 16 || type == 21 )
            health = 900;
        depth = type == 5 || type == 6 ? -1 : 0;
        if( type == 2 )
        {
            trigger = new short[] { params[7], params[8], params[9], params[10] };
            anim = 0;
        }
        refresh();
        if( type == 22 )
        {
            focusMode = params[7];
            anchorRect = new int[] { x, y, x + params[9], y + params[10] };
        }
        if( type == 23 )
            GameView.switchZones[GameView.switchZoneCount++] = new int[] { bounds[0], bounds[1], bounds[2], bounds[3], 0 };
    }

    static boolean intersects( int a[], int b[] )
    {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static void unlockBase( int flag )
    {
        bonusFlags |= flag;
    }

    static void unlockWeapon( int weapon )
    {
        ownedWeapons |= weapon;
    }

    /**
     * Clears what refers to the actors of a level.
     */
    static void resetStatics()
    {
        opponent = null;
        carried = null;
        carryTimer = 0;
        carryState = 0;
        platform = null;
        highCamera = false;
        lastSpawned = null;
        lockedTarget = -1;
        lockedOn = false;
    }

    void setAnim( int anim )
    {
        this.anim = anim;
        frame = 0;
        frameTick = 0;
    }

    private void changeAnim( int anim )
    {
        if( this.anim != anim )
            setAnim( anim );
    }

    void setAnimAt( int anim, int x )
    {
        setAnim( anim );
        this.x = x;
        refresh();
    }

    void advanceFrame()
    {
        if( ++frameTick >= sprite.frameTicks( anim ) )
        {
            frameTick = 0;
            if( ++frame >= sprite.frameCount( anim ) )
                frame = 0;
        }
    }

    /**
     * True on the last tick of the animation's last frame.
     */
    boolean isAnimDone()
    {
        return frame == sprite.frameCount( anim ) - 1 && frameTick == sprite.frameTicks( anim ) - 1;
    }

    /**
     * Draws the current frame at x, y less the given offset, in screen pixels.
     */
    void drawAt( int offsetX, int offsetY )
    {
        sprite.drawAnimFrame( graphics, anim, frame, x - offsetX, y - offsetY, facingLeft ? 1 : 0, 0, 0 );
    }

    /**
     * Draws in the play view, which starts 27 px down the screen, and advances the animation.
     */
    void render()
    {
        if( sprite == null )
            return;
        drawAt( GameView.cameraX, GameView.cameraY - 27 );
        advanceFrame();
    }

    void refresh()
    {
        bounds[0] = x - width / 2;
        bounds[1] = y - height;
        bounds[2] = x + width / 2;
        bounds[3] = y;
        System.arraycopy( bounds, 0, hitBox, 0, 4 );
        focusX = x;
    }

    boolean isOnScreen()
    {
        refresh();
        return intersects( bounds, GameView.viewBounds );
    }

    void release()
    {
        attached = null;
    }

    void dispose()
    {
        if( opponent == this )
            opponent = null;
        sprite = null;
        attached = null;
        child = null;
        underlay = null;
    }

    void selectWeapon( int weapon )
    {
        if( weapon == 0 || ( ownedWeapons & weapon ) != 0 )
            currentWeapon = weapon;
        GameView.hudDirty = true;
    }

    /**
     * A new actor of the given type at this actor's position plus dx, dy, left in lastSpawned.
     */
    void spawn( int kind, short type, int dx, int dy )
    {
        short params[] = new short[12];
        params[0] = type;
        params[2] = (short)( x + dx );
        params[3] = (short)( y + dy );
        lastSpawned = new Actor( params );
        lastSpawned.init( params );
    }

    /**
     * A noise at x, y reaches an unaware guard within level tiles, which goes to look.
     */
    void alert( int level, int x, int y, Actor source )
    {
        if( alertLevel <= 1 && health > 0 && Math.abs( x - this.x ) < level * 16 )
        {
            alertLevel = 1;
            targetX = x;
        }
    }

    void update()
    {
        switch( type )
        {
        case 0:
        {
            int oldY = y;
            updatePlayer();
            standOn( oldY );
            if( carried != null )
                updateCarried();
            break;
        }

        case 22:
            updateFocusZone();
            break;

        case 17:
            // A vehicle woken by a switch zone drives to and fro and takes along who stands on it.
            if( anim == 28 && attached == null )
            {
                if( Math.abs( ( facingLeft ? homeX - range : homeX + range ) - x ) < 2 )
                    facingLeft = !facingLeft;
                int dx = facingLeft ? -2 : 2;
                x += dx;
                refresh();
                if( platform == this )
                    GameView.playerActor.move( dx, 0 );
            }
            break;

        case 1:
        case 4:
        case 9:
        case 19:
            updateGuard();
            break;

        case 2:
            if( touchesPlayer() && GameView.lacksLevelFlag( variant ) && ( trigger[0] != 13 || opponent != null ) )
                fire();
            break;

        case 16:
        case 21:
            updateBoss();
            break;

        case 3:
            // An item is taken by touching it and counted on the pickup screen.
            if( touchesPlayer() )
            {
                GameView.removeActor( this );
                if( GameView.isBossStage() )
                    fillGauge();
                GameView.pickupActor.setAnim( 21 );
                GameView.setScreen( GameView.PICKUP_SCREEN );
            }
            break;

        case 5:
            // A checkpoint is reached once; its reached animation is stored with it.
            if( anim == IDLE && touchesPlayer() )
            {
                setAnim( ATTACK );
                storeCheckpoint();
                GameView.hudMessage = GameView.getText( 2 + GameView.level, 3 );
                GameView.hudMessageTime = 20;
            }
            break;

        case 6:
            if( touchesPlayer() )
                endLevel();
            break;

        default:
            break;
        }
    }

    /**
     * Does what the trigger's record says (see the table at the top) and sets its level flag.
     */
    private void fire()
    {
        GameView.addLevelFlag( variant );
        int what = trigger[0];
        if( what == 10 )
            GameView.startAnimation( GameView.findAnimIndex( trigger[1] ) );
        else
        if( what == 11 )
        {
            GameView.tutorialAnim = trigger[1];
            GameView.setScreen( GameView.TUTORIAL );
        }
        else
        if( what == 13 )
        {
            GameView.menuIndex = trigger[1];
            GameView.setScreen( GameView.RETRY_SCREEN );
        }
        else
        if( what == 12 )
        {
            GameView.hudMessage = GameView.getText( 2 + GameView.level, trigger[1] );
            GameView.hudMessageTime = trigger[2];
        }
        else
        {
            boolean lines = what >= 1 && what <= 3;
            GameView.pendingAnim = GameView.findAnimIndex( trigger[3] );
            if( GameView.showDialog( what, lines ? 1 : 2 + GameView.level, trigger[1], trigger[2] ) )
                GameView.setScreen( GameView.DIALOG_SCREEN );
        }
    }

    private boolean isGuard()
    {
        return type == 1 || type == 4 || type == 9 || type == 19;
    }

    /**
     * The level is over: its outro dialog where it has one, else the results.
     */
    private static void endLevel()
    {
        if( GameView.showDialog( 3, 1, GameView.levelDialogs[GameView.level * 4 + 2], GameView.levelDialogs[GameView.level * 4 + 3] ) )
            GameView.setScreen( GameView.DIALOG_SCREEN );
        else
            GameView.setScreen( GameView.RESULTS_SCREEN );
    }

    private boolean touchesPlayer()
    {
        return intersects( bounds, GameView.playerActor.bounds );
    }

    /**
     * Save bytes 15 to 37 as GameView.startLevel(true) reads them, and the state of every actor of
     * the level; removed ones are marked -99 so that the restart leaves them out.
     */
    private static void storeCheckpoint()
    {
        byte save[] = GameView.saveBuffer;
        Actor player = GameView.playerActor;
        GameView.writeByte( save, 15, 1 );
        GameView.writeShort( save, 16, (short)player.x );
        GameView.writeShort( save, 18, (short)player.y );
        GameView.writeShort( save, 20, (short)( player.facingLeft ? 1 : 0 ) );
        GameView.writeShort( save, 22, (short)ownedWeapons );
        GameView.writeShort( save, 24, (short)currentWeapon );
        GameView.writeShort( save, 26, (short)GameView.maxHealth );
        GameView.writeShort( save, 28, (short)GameView.healthBarLength );
        GameView.writeShort( save, 30, (short)GameView.collectedCount );
        GameView.writeShort( save, 32, (short)GameView.levelStats[0] );
        GameView.writeShort( save, 34, (short)GameView.levelStats[3] );
        GameView.writeShort( save, 36, (short)( GameView.levelStats[2] / 1000 ) );
        for( int i = 0; i < GameView.maxActors; i++ )
            if( GameView.actorRemoved[i] == -99 )
                GameView.actorSaveData[i * 14] = -99;

        for( int i = 0; i < GameView.actorCount; i++ )
            if( GameView.actors[i] != null && GameView.actors[i].saveIndex >= 0 )
                GameView.storeActorState( GameView.actors[i], GameView.actors[i].saveIndex );
    }

    private boolean solidAt( int px, int py )
    {
        return GameView.getTile( px >> 4, py >> 4 ) == 20;
    }

    /**
     * Moves by whole pixels against the walls of the map, at most 15 px per call on each axis.
     */
    private void move( int dx, int dy )
    {
        int left = x - width / 2;
        int right = x + width / 2 - 1;
        if( dx != 0 )
        {
            int edge = dx > 0 ? right + dx : left + dx;
            boolean blocked = false;
            for( int py = y - height; py < y && !blocked; py += 8 )
                blocked = solidAt( edge, py );
            blocked |= solidAt( edge, y - 1 );
            if( !blocked )
                x += dx;
            else
            {
                x = dx > 0 ? ( edge >> 4 << 4 ) - width / 2 : ( ( edge >> 4 ) + 1 << 4 ) + width / 2;
                velocityX = 0;
            }
            left = x - width / 2;
            right = x + width / 2 - 1;
        }
        onGround = false;
        int edge = dy >= 0 ? y + dy : y - height + dy;
        if( solidAt( left, edge ) || solidAt( right, edge ) || solidAt( x, edge ) )
        {
            if( dy >= 0 )
            {
                y = edge >> 4 << 4;
                onGround = true;
            }
            else
                y = ( ( edge >> 4 ) + 1 << 4 ) + height;
            velocityY = 0;
        }
        else
            y += dy;
        refresh();
    }

    private void fall()
    {
        velocityY += 256;
        if( velocityY > 2560 )
            velocityY = 2560;
        move( velocityX >> 8, velocityY >> 8 );
    }

    /**
     * Damage from the given x: the actor is pushed away from it. At no health the player dies
     * and a guard counts a kill. A player held by the boss takes no other blow.
     */
    private void hurt( int damage, int fromX )
    {
        if( anim == HURT || anim == DEAD || anim == 137 || anim == 156 )
            return;
        setAnim( HURT );
        timer = 6;
        facingLeft = fromX < x;
        velocityX = facingLeft ? 512 : -512;
        if( type == 0 )
        {
            stats[1] -= damage;
            GameView.hudDirty = true;
            if( stats[1] <= 0 )
            {
                stats[1] = 0;
                setAnim( DEAD );
                timer = 15;
            }
            return;
        }
        health -= damage;
        if( health <= 0 )
        {
            health = 0;
            setAnim( DEAD );
            timer = 15;
            GameView.incrementStat( 0 );
            if( opponent == this )
                opponent = null;
            return;
        }
        engage();
    }

    /**
     * Left and right walk, and run after eight frames of walking; up jumps, fire attacks and '#'
     * opens the weapon menu.
     */
    private void updatePlayer()
    {
        if( anim == DEAD )
        {
            fall();
            if( --timer == 0 )
                GameView.setScreen( GameView.GAME_OVER );
            return;
        }
        if( GameView.isBossStage() && timeIsUp() )
            return;
        if( anim == 137 || anim == 156 )
        {
            struggle();
            return;
        }
        if( anim == HURT )
        {
            fall();
            if( --timer <= 0 )
                setAnim( IDLE );
            return;
        }
        if( anim == ATTACK )
        {
            velocityX = 0;
            fall();
            if( --timer <= 0 )
                setAnim( IDLE );
            return;
        }
        if( attached != null )
        {
            ride();
            return;
        }
        if( onGround && mountOrCarry() )
            return;
        int direction = 0;
        if( GameView.hasInputFlag( 0x1010 ) )
            direction = -1;
        else
        if( GameView.hasInputFlag( 0x2040 ) )
            direction = 1;
        if( direction == 0 )
            timer = 0;
        else
        {
            facingLeft = direction < 0;
            timer++;
        }
        velocityX = direction * ( timer > 8 ? 1024 : 512 );
        if( onGround && GameView.hasPressedFlag( 0x4004 ) )
            velocityY = -2816;
        fall();
        if( GameView.hasPressedFlag( 0x400 ) )
        {
            GameView.weaponMenuActor.setAnim( 2 );
            GameView.setScreen( GameView.WEAPON_MENU );
            return;
        }
        if( GameView.hasPressedFlag( 0x10020 ) && carried != null )
            carryState = 2;
        else
        if( GameView.hasPressedFlag( 0x10020 ) && attack() )
            return;
        if( !onGround )
            changeAnim( velocityY < 0 ? JUMP : FALL );
        else
        if( direction == 0 )
            changeAnim( IDLE );
        else
            changeAnim( timer > 8 ? RUN : WALK );
    }

    /**
     * The current weapon: bare hands (0) reach 24 px for 10 damage, weapon 2 reaches 40 px for
     * 20, and weapons 1 and 4 shoot 120 px for 15 and 30, each shot taking one of their ammo.
     * With no ammo left there is no shot and false is returned.
     */
    private boolean attack()
    {
        int distance = currentWeapon == 0 ? 24 : currentWeapon == 2 ? 40 : 120;
        int damage = currentWeapon == 0 ? 10 : currentWeapon == 2 ? 20 : currentWeapon == 1 ? 15 : 30;
        if( currentWeapon == 1 && primaryAmmo == 0 || currentWeapon == 4 && secondaryAmmo == 0 )
            return false;
        if( currentWeapon == 1 )
            primaryAmmo--;
        else
        if( currentWeapon == 4 )
            secondaryAmmo--;
        GameView.hudDirty = true;
        setAnim( ATTACK );
        timer = 4;
        int reach[] = { facingLeft ? x - distance : x, y - height, facingLeft ? x : x + distance, y };
        for( int i = 0; i < GameView.actorCount; i++ )
        {
            Actor actor = GameView.actors[i];
            if( actor != null && actor.health > 0 && actor.isGuard() && intersects( reach, actor.bounds ) )
                actor.hurt( damage, x );
            else
            if( actor != null && ( actor.type == 16 || actor.type == 21 ) && intersects( reach, actor.bounds ) )
                actor.hitBoss( damage * 5 );
        }
        return true;
    }

    /**
     * A boss stage is played against the gauge, which loses 1 every fourth frame; when it is
     * empty the level is failed with "Time is up" (RETRY text 2), and true is returned.
     */
    private static boolean timeIsUp()
    {
        if( GameView.screenTick % 4 == 0 )
            gauge--;
        if( gauge > 0 )
            return false;
        gauge = 0;
        GameView.menuIndex = 2;
        GameView.setScreen( GameView.RETRY_SCREEN );
        return true;
    }

    /**
     * The first item taken on a boss stage upgrades the gauge (GameView then makes it 350 and
     * full); later ones fill it.
     */
    private static void fillGauge()
    {
        if( GameView.gaugeActor.anim == 18 )
            GameView.gaugeActor.setAnim( 19 );
        else
            gauge = GameView.gaugeMax;
    }

    /**
     * Held by the boss (attached), the player struggles: each press of fire pushes bossHealth 3
     * down, and the boss pushes it 1 up every other frame. At 0 the player breaks free and the
     * boss takes 150; at 40 the boss throws the player, who takes 15.
     */
    private void struggle()
    {
        Actor boss = attached;
        if( GameView.hasPressedFlag( 0x10020 ) )
            bossHealth -= 3;
        if( GameView.screenTick % 2 == 0 )
            bossHealth++;
        if( bossHealth > 0 && bossHealth < 40 )
            return;
        attached = null;
        setAnim( IDLE );
        boss.setAnim( WALK );
        boss.cooldown = 16;
        if( bossHealth <= 0 )
        {
            bossHealth = 0;
            boss.hitBoss( 150 );
        }
        else
        {
            bossHealth = 40;
            hurt( 15, boss.x );
        }
    }

    /**
     * A fighting boss (animation 1 or striking) loses the damage, and flinches unless it is
     * striking. Type 16 is knocked down (17) at half health and gets up in phase 1; at no health a
     * boss is beaten: 17 for type 21, 27 for type 16.
     */
    private void hitBoss( int damage )
    {
        if( anim != WALK && anim != ATTACK )
            return;
        health -= damage;
        timer = 20;
        if( type == 16 && phase == 0 && health <= 450 )
        {
            health = 450;
            setAnim( 17 );
        }
        else
        if( health <= 0 )
        {
            health = 0;
            setAnim( type == 16 ? 27 : 17 );
            GameView.incrementStat( 0 );
        }
        else
        if( anim == WALK )
        {
            setAnim( HURT );
            timer = 4;
        }
    }

    /**
     * A boss stands in animation 0 until the player comes within 120 px: type 16 then fights (1);
     * type 21 becomes the opponent and waits for the end of its dialog, which wakes it. A fighting
     * boss walks up and strikes every 16 frames (10 in type 16's phase 1); in phase 0 every third
     * time it holds the player instead (19), and the player struggles: type 16 holds the player in
     * animation 137, type 21 in 156. Knocked down, type 16 gets up in phase 1; beaten, a boss ends
     * the level with its outro dialog or the results.
     */
    private void updateBoss()
    {
        Actor player = GameView.playerActor;
        int dx = player.x - x;
        velocityX = 0;
        if( anim == IDLE )
        {
            if( Math.abs( dx ) < 120 )
            {
                opponent = this;
                if( type == 16 )
                    setAnim( WALK );
            }
        }
        else
        if( anim == 17 || anim == 27 )
        {
            if( --timer == 0 )
            {
                if( anim == 17 && type == 16 )
                {
                    phase = 1;
                    setAnim( WALK );
                }
                else
                    endLevel();
            }
        }
        else
        if( anim == HURT )
        {
            if( --timer <= 0 )
                setAnim( WALK );
        }
        else
        if( anim == ATTACK )
        {
            if( --timer == 3 && Math.abs( dx ) < 30 && Math.abs( player.y - y ) < 24 )
                player.hurt( 8 + 4 * GameView.skill, x );
            if( timer <= 0 )
                setAnim( WALK );
        }
        else
        if( anim == WALK )
        {
            opponent = this;
            facingLeft = dx < 0;
            if( cooldown > 0 )
                cooldown--;
            if( Math.abs( dx ) < 28 && cooldown == 0 && player.anim != HURT && player.anim != DEAD )
            {
                cooldown = phase == 0 ? 16 : 10;
                if( phase == 0 && ++strikes % 3 == 0 && player.anim <= RUN )
                {
                    setAnim( 19 );
                    player.setAnim( type == 16 ? 137 : 156 );
                    player.attached = this;
                    player.velocityX = 0;
                    bossHealth = 20;
                }
                else
                {
                    setAnim( ATTACK );
                    timer = 6;
                }
            }
            else
            if( Math.abs( dx ) > 20 && player.anim != DEAD )
                velocityX = facingLeft ? -384 - 128 * phase : 384 + 128 * phase;
        }
        fall();
    }

    /**
     * Down held by a parked vehicle fills its bar, and at 60 the player gets on (true while it
     * fills). Down by a body picks it up and again sets it down.
     */
    private boolean mountOrCarry()
    {
        boolean down = GameView.hasPressedFlag( 0x8100 );
        if( carried != null )
        {
            if( down && carryState == 1 )
                letGo();
            return false;
        }
        for( int i = 0; i < GameView.actorCount; i++ )
        {
            Actor actor = GameView.actors[i];
            if( actor == null || !intersects( bounds, actor.bounds ) )
                continue;
            if( actor.type == 17 && actor.anim < 2 && actor.attached == null )
            {
                if( !GameView.hasInputFlag( 0x8100 ) )
                {
                    actor.progress = 0;
                    actor.changeAnim( 0 );
                    continue;
                }
                velocityX = 0;
                changeAnim( IDLE );
                actor.changeAnim( 1 );
                if( ++actor.progress == 60 )
                {
                    actor.progress = 0;
                    actor.setAnim( 0 );
                    actor.attached = this;
                    attached = actor;
                    setAnim( 42 );
                }
                return true;
            }
            if( down && ( actor.flags & 0x30 ) == 0x20 && actor.isGuard() )
            {
                carried = actor;
                actor.attached = this;
                carryState = 1;
                return false;
            }
        }
        return false;
    }

    /**
     * Left and right drive the vehicle the player rides; down gets off.
     */
    private void ride()
    {
        Actor vehicle = attached;
        if( GameView.hasPressedFlag( 0x8100 ) )
        {
            vehicle.attached = null;
            attached = null;
            setAnim( IDLE );
            return;
        }
        int direction = GameView.hasInputFlag( 0x1010 ) ? -1 : GameView.hasInputFlag( 0x2040 ) ? 1 : 0;
        if( direction != 0 )
            facingLeft = vehicle.facingLeft = direction < 0;
        vehicle.velocityX = velocityX = direction * 1024;
        vehicle.fall();
        x = vehicle.x;
        y = vehicle.y;
        refresh();
        changeAnim( direction == 0 ? 42 : 43 );
    }

    /**
     * A player falling onto the top of a vehicle stands on it: it is the platform, which takes
     * the player along, and the camera keeps the view high.
     */
    private void standOn( int oldY )
    {
        platform = null;
        for( int i = 0; i < GameView.actorCount && velocityY >= 0 && attached == null; i++ )
        {
            Actor actor = GameView.actors[i];
            if( actor != null && actor.type == 17 && actor.attached == null && oldY <= actor.bounds[1] && y >= actor.bounds[1] && x > actor.bounds[0] && x < actor.bounds[2] )
            {
                y = actor.bounds[1];
                velocityY = 0;
                onGround = true;
                platform = actor;
                if( anim == FALL )
                    setAnim( IDLE );
                refresh();
            }
        }
        highCamera = platform != null;
    }

    /**
     * The carried body is held in front of the player, and a thrown one flies ahead 8 px a
     * frame; a wall in the way sets it down. Off screen, GameView lets go of it.
     */
    private void updateCarried()
    {
        carryTimer++;
        if( carryState == 1 )
        {
            carried.x = x + ( facingLeft ? -16 : 16 );
            carried.y = y;
            carried.facingLeft = facingLeft;
        }
        else
            carried.x += carried.facingLeft ? -8 : 8;
        carried.refresh();
        if( solidAt( carried.x, carried.y - 1 ) )
        {
            carried.x += carried.facingLeft ? 16 : -16;
            carried.refresh();
            letGo();
        }
    }

    private static void letGo()
    {
        carried.release();
        carried = null;
        carryTimer = 0;
        carryState = 0;
    }

    /**
     * The camera keeps to a focus zone while the player is in it. A mode 1 zone walls the player
     * in once past its first column, and lets go when no guard is standing in it.
     */
    private void updateFocusZone()
    {
        Actor player = GameView.playerActor;
        boolean inside = touchesPlayer();
        if( focusMode == 1 )
        {
            inside = player.bounds[0] >= bounds[0] + 16 && player.bounds[2] <= bounds[2];
            boolean guard = false;
            for( int i = 0; i < GameView.actorCount && !guard; i++ )
            {
                Actor actor = GameView.actors[i];
                guard = actor != null && actor.health > 0 && actor.isGuard() && intersects( bounds, actor.bounds );
            }
            inside &= guard;
        }
        if( inside && GameView.focusZone == null )
            GameView.enterFocus( this );
        else
        if( !inside && GameView.focusZone == this )
            GameView.leaveFocus();
    }

    private void engage()
    {
        flags &= ~0x20;
        if( alertLevel != 2 )
        {
            alertLevel = 2;
            GameView.incrementStat( 3 );
            GameView.alertNearbyActors( this );
        }
        opponent = this;
    }

    /**
     * Unaware guards patrol around their start; one that sees the player ahead within 80 px, or
     * is hit, engages: it walks up and strikes every 12 frames, and gives up beyond 160 px. A
     * guard that heard an alert walks to its place first.
     */
    private void updateGuard()
    {
        Actor player = GameView.playerActor;
        int dx = player.x - x;
        if( anim == DEAD )
        {
            fall();
            if( --timer <= 0 )
                GameView.removeActor( this );
            return;
        }
        if( anim == HURT )
        {
            fall();
            if( --timer <= 0 )
                setAnim( ENGAGED );
            return;
        }
        if( cooldown > 0 )
            cooldown--;
        if( anim == ATTACK )
        {
            velocityX = 0;
            fall();
            // The blow lands on the third frame of the strike.
            if( --timer == 3 && Math.abs( dx ) < 26 && Math.abs( player.y - y ) < 24 && player.health >= 0 )
                player.hurt( 4 + 3 * GameView.skill, x );
            if( timer <= 0 )
                setAnim( ENGAGED );
            return;
        }
        if( alertLevel < 2 && Math.abs( dx ) < 80 && Math.abs( player.y - y ) < 32 && ( dx < 0 ) == facingLeft && player.anim != DEAD )
            engage();
        if( alertLevel == 2 )
        {
            if( Math.abs( dx ) > 160 || player.anim == DEAD )
            {
                alertLevel = 0;
                if( opponent == this )
                    opponent = null;
                changeAnim( IDLE );
                return;
            }
            opponent = this;
            facingLeft = dx < 0;
            if( Math.abs( dx ) < 22 && cooldown == 0 )
            {
                setAnim( ATTACK );
                timer = 6;
                cooldown = 12;
                return;
            }
            velocityX = Math.abs( dx ) < 18 ? 0 : facingLeft ? -384 : 384;
            changeAnim( ENGAGED );
        }
        else
        {
            // Patrol, or walk to where the alert came from.
            int goal = alertLevel == 1 ? targetX : ( facingLeft ? homeX - range : homeX + range );
            if( Math.abs( goal - x ) < 4 )
            {
                if( alertLevel == 1 )
                    alertLevel = 0;
                else
                    facingLeft = !facingLeft;
            }
            else
                facingLeft = goal < x;
            velocityX = facingLeft ? -256 : 256;
            changeAnim( ( flags & 0x20 ) != 0 ? anim : IDLE );
        }
        int oldX = x;
        fall();
        // A guard blocked by a wall turns round.
        if( alertLevel == 0 && x == oldX && velocityX == 0 )
            facingLeft = !facingLeft;
    }
}
