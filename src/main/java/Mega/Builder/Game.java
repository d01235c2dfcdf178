/*
 * Runs a brick-stacking platform game level as shared static state, with positions in fixed point
 * where one tile is 256 map units and 48 screen pixels. loadResources and loadLevel fill the level
 * settings, world sprites and the items array. Each update() call runs handleCheats, then
 * updateGame for input, item spawning, movement and collision, then updateState for the level's
 * state machine, and then plays at most one queued sound. paint and paintOverlay draw the map,
 * items and HUD from that same state. A scripted tutorial, game stats with achievement unlocks,
 * the save slot and per-difficulty high-score tables live here too, and are stored through
 * Storage.
 */
package Mega.Builder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Apart from the Entity overrides, every member is static. loadResources stores its one instance
 * in game, so calls such as game.set reach the object that update and paint run on.
 */
final class Game extends Entity {
    /**
     * Turns the first disabled slot among the 16 free slots after firstItemOffset into a falling
     * crate and returns it. It returns null and changes nothing when all 16 are enabled. Slots are
     * chosen only by !enabled, so whatever item last used the slot is overwritten. The crate
     * starts invisible, with velY 12 and timer 180. Its miscVar entries hold the parachute
     * countdown, the animation frame, and the brick set and subset it carries.
     */
    static SceneItem insertCrate(int type, int brickSet, int brickSubset, boolean justAboveView) {
        for (int i = firstItemOffset; i < firstItemOffset + 16; i++) {
            if (items[i] != null && !items[i].enabled) {
                items[i].setType(type);
                items[i].setSprite(sprites[SPRITE_CRATE], 0, true);
                items[i].timer = 180;
                items[i].enabled                            = true;
                items[i].visible                            = false;
                items[i].velX                               = 0;
                items[i].velY                               = 12;
                // (r&0x1ff)-256 spans -256..255, so scaling it by cullingRect[4] and shifting
                // right by 8 gives an offset from -cullingRect[4] up to just under +cullingRect[4]
                // around the container's posX. For example, 384 gives +cullingRect[4]/2.
                int x = brickContainer.posX + ((((random.nextInt() & 0x1ff)-256)*brickContainer.cullingRect[4])>>8);
                int y, parachuteTime;
                // Crates refilled during play appear at the top of the view and hang on their
                // parachute for 20 ticks. Scheduled drops start at map row 0 with 80..119 parachute
                // ticks, which is 100 plus -20..19.
                if (justAboveView) {
                    y = camY;
                    parachuteTime = 20;
                } else {
                    y = 0;
                    parachuteTime = 100+((((random.nextInt() & 0x1ff)-256)*20)>>8);
                }
                // The position is set before calcSegmentSize runs, the same order every spawn path
                // in this class uses.
                items[i].setPosition(x, y, true);
                ((SceneItem)items[i]).miscVar[SceneItem.MV_TYPE_CRATE_PARACHUTE_COUNT]             = parachuteTime;

                ((SceneItem)items[i]).miscVar[SceneItem.MV_TYPE_CRATE_FRAME]             = 0;
                ((SceneItem)items[i]).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SET]             = brickSet;
                ((SceneItem)items[i]).miscVar[SceneItem.MV_TYPE_CRATE_BRICKCONFIG_CUR_SUBSET]             = brickSubset;
                items[i].calcSegmentSize();
                return ((SceneItem)items[i]);
            }
        }
        return null;
    }

    /**
     * Releases a carried item. The pickup collision bit is cleared first, so the item no longer
     * qualifies for pickup in the collision pass. The item is then detached from its carrier and
     * given the throw velocity. Callers set any further properties afterwards, such as the bomb's
     * die-on-collision flag or the crate's gravity and drag.
     */
    static void throwItem(SceneNode item, int velX, int velY) {
        item.collisionType         &= ~SceneNode.COLLIDE_PICKUP;
        item.detachFromParent();
        item.setVelocity(velX, velY);
    }

    /**
     * Picks which crate the timed spawner in updateGame drops and delegates to insertCrate. It
     * returns null when no slot is free. justAboveView is passed straight through and controls the
     * drop height and parachute time.
     */
    static SceneItem insertRandomCrate(boolean justAboveView) {
        SceneItem crate;
        // type is a random byte, 0..255. Values 0..11 (12 of 256) request shoes and 12..32 (21 of
        // 256) request filler. Any other value, or a request whose conditions fail, falls through
        // to a brick-configuration crate.
        int type = random.nextInt()&0xff;
        int brickSet;
        int brickSubset;
        // Shoes need bit 2 of levelItemsAllowed, a player without jumpBoost, and no shoes crate
        // already enabled. This keeps at most one shoes crate in play.
        if (type < 12 && !player.jumpBoost && (levelItemsAllowed&2)!=0 && getActiveItem(SceneNode.CLASS_TYPE_ITEM, SceneItem.TYPE_CRATE_SHOES)==null) {
            crate = insertCrate(SceneItem.TYPE_CRATE_SHOES, 0, 0, justAboveView);
                
        } else if (type >= 12 && type <= 32 && (levelItemsAllowed&1)!=0) {
            crate = insertCrate(SceneItem.TYPE_CRATE_FILLER, 0, 0, justAboveView);

        } else {
            int rnd = random.nextInt();
            // Each pick scales a 16-bit half of rnd by a count and drops 16 bits, giving
            // 0..count-1. With 9 bindings and a low half of 0x8000, 0x8000*9>>16 = 4. The subset
            // uses the upper half against the chosen set's configuration count in BRICK_BINDINGS,
            // so set 9, which has 3 configurations, yields 0..2.
            brickSet = ((rnd&0xffff)*levelNumBrickBindings)>>16;
            brickSubset = ((((rnd>>>16)&0xffff)*BRICK_BINDINGS[(brickSet<<1)+1])>>16);
            crate = insertCrate(SceneItem.TYPE_CRATE_BRICKCONFIG, brickSet, brickSubset, justAboveView);
        }
        return crate;
    }

    /**
     * Uses the same free-slot search as insertCrate, but creates a bomb at map row 0 at a random x
     * around the container. It returns null when every free slot is enabled. Unlike a crate, the
     * bomb is given a random sideways speed instead of a parachute.
     */
    static SceneItem insertBombInLevel() {
        for (int i = firstItemOffset; i < firstItemOffset + 16; i++) {
            if (items[i] != null && !items[i].enabled) {
                items[i].setType(SceneItem.TYPE_BOMB);
                items[i].setSprite(sprites[SPRITE_ITEM_BOMB], 0, true);
                items[i].setPosition(brickContainer.posX + ((((random.nextInt() & 0x1ff)-256)*brickContainer.cullingRect[4])>>8), 0, true);
                if (tutorialMode) items[i].timer               = 200; // 20 seconds
                else items[i].timer               = 100; // 10 seconds
                items[i].enabled                  = true;
                items[i].visible                  = false;
                // ((r&0x1ff)-256)*320>>8 ranges from -320 to 318 map units per tick, so bombs
                // drift either way.
                items[i].velX                     = ((random.nextInt() & 0x1ff)-256)*320>>8;
                items[i].velY                     = 0;
                items[i].calcSegmentSize();
                return ((SceneItem)items[i]);
            }
        }
        return null;
    }

    /**
     * Set by loadItems from the level's type 1, subtype 0 entry and cleared by unloadLevel. Camera
     * setup, crate spawning and updateGame read it.
     */
    static SceneActor player;
    static int currentLevel = 0;
    static int levelWorld = 0;

    /**
     * Pixel positions of the main and background views. updateCamera derives them as
     * Screen.left/top plus the map-unit position times 48 >> 8.
     */
    static int camPositionX, camPositionY;
    static int camBackgroundPositionX,  camBackgroundPositionY;
    /**
     * The camera that setCurrentCamera publishes for the nodes being updated. updateGame switches
     * it to the background view for background items, then back to the main view for items.
     */
    static int currentCameraX, currentCameraY;
    static int camBackgroundX, camBackgroundY;
    private static int camVelX, camVelY;
    /**
     * Main view origin in map units, kept inside the map by updateCamera. camBackgroundX/Y are
     * half of it, which gives the background its slower parallax scroll.
     */
    static int camX, camY;

    static int tileBufCols, tileBufRows, tileBufFirstCol, tileBufFirstRow, tileBufPreviousFirstCol, tileBufPreviousFirstRow;
    static Image tileBuffer = null;
    static Graphics tileBufGraphics;
    static boolean tileBufValid;
    static int tileBufferWidth;
    static int tileBufferHeight;

    /**
     * Clear colour per world, indexed by levelWorld. When a world's background sprite is present,
     * loadLevel overwrites that world's entry with pixel (0,0) of the sprite's frame 1.
     */
    static final int[] WORLD_BACK_COLOR  = { 0xadb5ef, 0xefff4a, 0xff736b, 0xf7efbd };

    /**
     * Throw speeds in map units per tick. Y grows downward on the map, so negative Y speeds throw
     * upward.
     */
    private static final int PLAYER_THROW_CRATE_VELX  =  128;
    private static final int PLAYER_THROW_CRATE_VELY  =  -64;
    private static final int PLAYER_THROW_BOMB_VELX   =  128;
    private static final int PLAYER_THROW_BOMB_VELY   = -256;
    /**
     * A thrown bomb explodes within this many ticks: updateGame cuts any longer remaining timer
     * down to it.
     */
    private static final int BOMB_THROW_FUSE          =   20;

    /**
     * Cached "MM:SS" timer text. updateGame rewrites only the two digits that changed and then
     * recomputes timerWidth, the width of the text plus the timer icon plus a 6-pixel gap.
     */
    private static Object gameTimerText;
    private static int timerMinutes, timerSeconds, timerWidth;

    /**
     * gameScoreCnt is the score shown on the HUD. updateGame counts it up toward gameScore in
     * decimal steps, and gameScoreText and gameScoreWidth hold its rendered form.
     */
    private static Object gameScoreText;
    private static int gameScoreWidth;
    private static int gameScoreCnt;

    /**
     * paintOverlay hides an element on frames where flashTick & its bit is non-zero. Bit 2 gives
     * two frames shown and two hidden, bit 4 gives four and four, and 0 keeps the element shown.
     */
    private static int flashTimerBit, flashStabilityBit;
    private static int flashTick;

    private static int gameScorePos;
    static int gameScore, hudHeight;

    /**
     * Which screen currently owns the game. updateState switches it to FOCUS_LEVEL_COMPLETE or
     * FOCUS_GAME_OVER so that the end-of-level work runs once, and loadLevel sets it back to
     * FOCUS_GAME.
     */
    static int focus;
    static int focusPausedReturn;

    /**
     * Fixed-point scale: a map value v is v*48>>8 pixels, and p pixels are (p<<8)/48 map units.
     * For example, 512 units (two tiles) are 96 pixels.
     */
    static final int TILE_WIDTH = 256;
    static final int TILE_HEIGHT = 256;
    static final int TILE_PIXEL_WIDTH = 48;
    static final int TILE_PIXEL_HEIGHT = 48;

    static final int SPRITE_AI = 0;
    static final int SPRITE_PLAYER = 1;
    static final int SPRITE_CRATE = 2;
    static final int SPRITE_TIMER = 3;
    static final int SPRITE_ITEM_BOMB = 4;
    static final int SPRITE_STABILITYINDICATOR = 5;
    static final int SPRITE_PARTICLE01STARS = 6;
    static final int SPRITE_PARTICLE02SMOKE = 7;
    static final int SPRITE_PARTICLE03SPARK = 8;
    static final int SPRITE_PARTICLE04FILLER = 9;
    static final int SPRITE_PARTICLE05SMASH = 10;
    static final int SPRITE_PARTICLE06SMOKE02 = 11;
    static final int SPRITE_PARTICLE07JUMPEX = 12;
    static final int SPRITE_ITEM_DOOR = 13;
    static final int SPRITE_NUMBERS = 14;
    static final int GAME_SPRITE_COUNT = 14;

    static final boolean USE_BACKGROUND = true;
    /**
     * Indexes into worldSprites as filled from a world package, followed by frame-sequence numbers
     * of the tile sprite. Sequence 0 lists the collidable tile indices, and the first entry of
     * sequence 1 is the tile fixMapDepth searches for.
     */
    static final int WORLD_BGCLOUDS = 0;
    static final int WORLD_PARTICLESLEAF = 1;
    static final int WORLD_TILES = 2;
    static final int WORLD_BG = 3;
    static final int WORLD_TILES_COLLIDABLE_SEQUENCE = 0;
    static final int WORLD_TILES_BOTTOM_TILE_SEQUENCE = 1;

    /**
     * levelState values. STARTING becomes GAME_RUNNING on the first updateState. A running level
     * ends in LEVEL_COMPLETE when the player passes the brick container, or in GAME_OVER when
     * levelTimer reaches 0.
     */
    static final int LEVEL_STATE_GAME_RUNNING = 0;
    static final int LEVEL_STATE_LEVEL_COMPLETE = 1;
    static final int LEVEL_STATE_GAME_OVER = 2;
    static final int LEVEL_STATE_GAME_COMPLETE = 3;
    static final int LEVEL_STATE_STARTING = 4;
    static final int LEVEL_STATE_LEVEL_COMPLETE_SHOWING_BOX = 5;
    static final int LEVEL_STATE_GAME_OVER_SHOWING_BOX = 6;

    static final int GAME_OVER_SHOW_BOX = 170;
    /**
     * The value levelTimer restarts at when the game ends on time.
     */
    static final int GAME_OVER_TIMER = 200;
    private static final int NUM_SOLVER_ITERATIONS = 4;
    private static final int STATUS_TIME = 2000;

    private Game() {

    }

    /**
     * Raises flag 1 on the game entity, the same flag updateState raises on a dialog to close it.
     * It is called after the game-over popup and when the last level is finished.
     */
    static void exit() {
        game.set(1, true);
    }

    static final boolean MUSIC = false;
    static final int MUSIC_MENU           = 0xF;
    static final int MUSIC_GAME_OVER      = 0xE;
    static final int MUSIC_GAME           = 0x1000D;
    static final boolean SFX = true;
    static final int SFX_MENU_BEEP        = 0x10;
    // The upper 16 bits hold the sound priority.
    static final int SFX_COLLAPSE         = 0x50000;
    static final int SFX_EXPLOSION        = 0x60001;
    static final int SFX_CRASH            = 0x70007;
    static final int SFX_PICKUP           = 0x30005;
    static final int SFX_ELECTRIC_SHOCK   = 0x40006;
    static final int SFX_INSERT_BRICK     = 0x40002;
    static final int SFX_INSERT_BRICK_COMPLETE     = 0x90009;
    static final int SFX_GRENADE_BOUNCE   = 0x20003;
    static final int SFX_FILLER           = 0x40004;
    static final int JINGLE_ACHIEVEMENT   = 0xA000A;
    static final int JINGLE_LEVEL_COMPLETE = 0xA000B;
    static final int JINGLE_GAME_OVER     = 0xA000C;
    static final int SFX_EXPLOSION_AI     = 0x90008;

    /**
     * Indexes into gameStats. The three levels-completed stats are consecutive, so updateState can
     * address them as STAT_EASY_LEVELS_COMPLETED + levelDifficulty.
     */
    static final int STAT_SOLID_ROWS_COUNT              = 0;
    static final int STAT_BRICKS_PLACED_COUNT           = 1;
    static final int STAT_BOMBS_THROW_COUNT    = 2;
    static final int STAT_ROBOTS_DESTROYED_COUNT    = 3;
    static final int STAT_EASY_LEVELS_COMPLETED = 4;
    static final int STAT_NORMAL_LEVELS_COMPLETED = 5;
    static final int STAT_HARD_LEVELS_COMPLETED = 6;
    static final int STAT_COUNT                             = STAT_HARD_LEVELS_COMPLETED+1;

    /**
     * Field offsets within one ACHIEVEMENTS row of ACHIEVEMENT_FIELD_COUNT ints. VALUE is the
     * number of symbols getAchievementValueEntity draws, and APPEND is a number placed between the
     * two texts, or -1 for none.
     */
    static final int ACHIEVEMENT_STAT       = 0;
    static final int ACHIEVEMENT_GOAL       = 1;
    static final int ACHIEVEMENT_VALUE      = 2;
    static final int ACHIEVEMENT_TEXT1      = 3;
    static final int ACHIEVEMENT_APPEND     = 4;
    static final int ACHIEVEMENT_TEXT2      = 5;
    static final int ACHIEVEMENT_DISABLED   = 6;
    static final int ACHIEVEMENT_FIELD_COUNT = 7;

    static final int ACHIEVEMENT_SOLID_ROWS = 0;
    static final int ACHIEVEMENT_BRICKS_PLACED = 1;
    static final int ACHIEVEMENT_BOMBS_THROWN = 2;
    static final int ACHIEVEMENT_ROBOTS_DESTROYED = 3;
    static final int ACHIEVEMENT_LEVEL_COMPLETED = 4;

    /**
     * Actions reported to tutorialCheckState, which compares them with the objective and allowed
     * fields of tutorialStateRules rows.
     */
    static final int TUTORIAL_ACTION_ANY                = 0;
    static final int TUTORIAL_ACTION_PICKUP_CRATE       = 1;
    static final int TUTORIAL_ACTION_PICKUP_BOMB        = 2;
    static final int TUTORIAL_ACTION_PICKUP_SHOES       = 3;
    static final int TUTORIAL_ACTION_PLACE_BRICK        = 4;
    static final int TUTORIAL_ACTION_THROW_BOMB         = 5;
    static final int TUTORIAL_ACTION_THROW_CRATE        = 6;
    static final int TUTORIAL_ACTION_BUILD_ROW          = 7;
    static final int TUTORIAL_ACTION_CHANGE_BRICK_CONFIG = 8;
    static final int TUTORIAL_ACTION_PICKUP_OTHER_CRATE = 9;
    static final int TUTORIAL_ACTION_USE_FILLER		= 10;
    static final int TUTORIAL_ACTION_BOMB_EXPLODE	= 11;
    static final int TUTORIAL_ACTION_NEW_LEVEL		= 12;

    /**
     * Default table, best first, which loadHighScores installs when no table is stored for a
     * difficulty.
     */
    static final String[] DEFAULT_HIGHSCORE_NAMES = {
        "ACE", "BOLT", "COMET", "DYNAMO", "EMBER", "FALCON", "GIZMO", "HAWK"
    };

    static final int[] DEFAULT_HIGHSCORE = {
        10000, 8000, 7000, 6000, 5000, 4000, 3000, 2000
    };

    /**
     * The difficulty whose table is held in highscoreValues and highscoreNames, or -1 before any
     * load. saveHighScores writes back to this difficulty's storage slot.
     */
    static int loadedHighscore = -1;
    /**
     * Dirty means the table in memory has not been written since it changed. Default means it
     * holds DEFAULT_HIGHSCORE, which lets loadHighScores skip rebuilding it.
     */
    static boolean highscoreIsDirty = false;
    static boolean highscoreIsDefault = false;
    static int[] highscoreValues = new int[DEFAULT_HIGHSCORE.length];
    static Object[] highscoreNames = new Object[DEFAULT_HIGHSCORE.length];
    /**
     * The last name entered. handleHighScore offers it as the starting text for the next entry.
     */
    static Object highscoreName = null;

    /**
     * Set by resetGame. It is cleared when loadGame finds a save, when the player declines the
     * opening tutorial question, and when the tutorial runs past its last rule.
     */
    static boolean tutorialMode;

    static final int FOCUS_GAME = 0;
    static final int FOCUS_PAUSE = 1;
    static final int FOCUS_GAME_OVER = 2;
    static final int FOCUS_LEVEL_COMPLETE = 3;

    static final int FOCUS_TRANSITION_SPEED = 32;

    /**
     * sprites is loaded once by loadResources and kept until unloadResources clears it.
     * worldSprites are reloaded only when the level's world differs from loadedWorld.
     */
    static Sprite2Data[] sprites        = null;
    static Sprite2Data [] worldSprites  = new Sprite2Data[4];
    static Sprite2Data bricks           = null;
    static int loadedWorld = -1;

    /**
     * Ticks until the next timed drop in normal play, reset to levelAddItemTimeBase+15. The
     * tutorial's THROW_CRATES_3 mode reuses it with a period of 64.
     */
    static int addSomethingTimer;
    /**
     * One bit per ACHIEVEMENTS row, bit k for row k. The 27 rows fit in the int.
     */
    static int achievementsUnlocked = 0;

    // Per difficulty, one row per level:
    // add time, extra items, bomb random threshold, depth, width, time, valid brick bindings, respawn timer.
    private static final int[][] LEVEL_SETTINGS = {
        {
            // Easy.
            40, 0, 248, 0, 0, 165, 5, 900,
            40, 1, 248, 0, 0, 150, 5, 900,
            40, 5, 248, 1, 0, 240, 6, 900,
            40, 5, 248, 1, 0, 240, 8, 900,
            35, 5, 244, 1, 0, 255, 9, 900,
            35, 7, 244, 2, 0, 300, 9, 900,
            35, 7, 244, 1, 1, 285, 9, 900,
            35, 23, 244, 2, 1, 405, 9, 900,
            30, 7, 240, 1, 0, 180, 11, 900,
            30, 21, 240, 2, 0, 300, 11, 900,
            30, 23, 240, 1, 1, 225, 13, 900,
            30, 15, 240, 2, 1, 570, 13, 900,
            25, 21, 236, 1, 0, 180, 13, 900,
            25, 31, 236, 2, 1, 645, 14, 900,
            25, 31, 236, 2, 0, 450, 14, 900,
            25, 29, 236, 2, 1, 600, 14, 900,
        },
        {
            // Normal.
            37, 0, 240, 0, 0, 110, 5, 450,
            37, 1, 240, 0, 0, 90, 5, 450,
            37, 5, 240, 1, 0, 160, 6, 450,
            37, 5, 240, 1, 0, 160, 8, 450,
            32, 5, 236, 1, 0, 170, 9, 450,
            32, 15, 236, 2, 0, 200, 9, 450,
            32, 23, 236, 1, 1, 190, 9, 450,
            32, 31, 236, 2, 1, 270, 9, 450,
            27, 15, 232, 1, 0, 120, 11, 450,
            27, 29, 232, 2, 0, 200, 11, 450,
            27, 31, 232, 1, 1, 150, 13, 450,
            27, 63, 232, 2, 1, 380, 13, 450,
            22, 53, 228, 1, 0, 120, 13, 450,
            22, 31, 228, 2, 1, 380, 14, 450,
            22, 61, 228, 2, 1, 380, 14, 450,
            22, 60, 228, 2, 1, 420, 14, 450,
        },
        {
            // Hard.
            35, 0, 236, 0, 0, 82, 5, 300,
            35, 1, 236, 0, 0, 67, 5, 300,
            35, 5, 236, 1, 0, 120, 6, 300,
            35, 5, 236, 1, 0, 120, 8, 300,
            30, 5, 232, 1, 0, 180, 9, 300,
            30, 7, 232, 2, 0, 180, 9, 300,
            30, 7, 232, 1, 1, 180, 9, 300,
            30, 23, 232, 2, 1, 270, 9, 300,
            25, 7, 228, 1, 0, 135, 11, 300,
            25, 21, 228, 2, 0, 225, 11, 300,
            25, 23, 228, 1, 1, 180, 13, 300,
            25, 15, 228, 2, 1, 285, 13, 300,
            20, 53, 224, 1, 0, 90, 13, 300,
            20, 31, 224, 2, 1, 322, 14, 300,
            20, 61, 224, 2, 1, 300, 14, 300,
            20, 60, 224, 2, 1, 330, 14, 450,
        }
    };
    /**
     * Column offsets within one level row of LEVEL_SETTINGS_STRIDE values. EXTRA_ITEMS is a
     * bitmask: 1 filler crates, 2 shoes, 4 bombs, 8 and 0x10 the two robots, 0x20 robot respawn.
     * For example, 23 allows filler, shoes, bombs and the second robot. TIME is multiplied by 20
     * into ticks, so 165 becomes 3300 ticks, shown as 05:30.
     */
    private static final int LEVEL_ADD_TIME     = 0;
    private static final int LEVEL_EXTRA_ITEMS  = 1;
    private static final int LEVEL_BOMB_RANDOM  = 2;
    private static final int LEVEL_DEPTH        = 3;
    private static final int LEVEL_WIDTH        = 4;
    private static final int LEVEL_TIME         = 5;
    private static final int LEVEL_NUM_VALID_TILES = 6;
    private static final int LEVEL_RESPAWN_TIMER = 7;
    private static final int LEVEL_SETTINGS_STRIDE = 8;

    /**
     * 128 values per difficulty row divided by 8 gives 16 levels, four per world. LEVELS_PER_WORLD
     * and WORLD_LEVEL_COUNT are the same value.
     */
    static final int LEVEL_COUNT = LEVEL_SETTINGS[0].length / LEVEL_SETTINGS_STRIDE;
    static final int LEVELS_PER_WORLD = LEVEL_COUNT / 4;
    static final int WORLD_LEVEL_COUNT = LEVEL_COUNT / 4;

    /**
     * Copied by loadLevel from the current LEVEL_SETTINGS row. levelTimeTotal is already converted
     * to ticks.
     */
    private static int levelAddItemTimeBase = 0;
    private static int levelItemsAllowed;
    private static int levelDepth;
    private static int levelWidth;
    static int levelTimeTotal;
    private static int levelBombRandomThresh;
    private static int levelNumBrickBindings;
    private static int levelRespawnTimer;
    static int levelCollapseCount;

    // Stat, goal, value, text 1, appended number, text 2, disabled.
    static final int[] ACHIEVEMENTS = {
        // Easy levels.
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*1, 1, 71, 1, 73, 0,
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*2, 1, 71, 2, 73, 0,
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*3, 1, 71, 3, 73, 0,
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 1, 71, 4, 73, 0,
        STAT_EASY_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 1, 72, -1, 73, 0,
        // Normal levels.
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*1, 2, 71, 1, 74, 0,
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*2, 2, 71, 2, 74, 0,
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*3, 2, 71, 3, 74, 0,
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 2, 71, 4, 74, 0,
        STAT_NORMAL_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 2, 72, -1, 74, 0,
        // Hard levels.
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*1, 3, 71, 1, 75, 0,
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*2, 3, 71, 2, 75, 0,
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*3, 3, 71, 3, 75, 0,
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 3, 71, 4, 75, 0,
        STAT_HARD_LEVELS_COMPLETED, WORLD_LEVEL_COUNT*4, 3, 72, -1, 75, 0,
        // Solid rows.
        STAT_SOLID_ROWS_COUNT, 100, 1, 62, 100, 63, 0,
        STAT_SOLID_ROWS_COUNT, 500, 2, 62, 500, 63, 0,
        STAT_SOLID_ROWS_COUNT, 1000, 3, 62, 1000, 63, 0,
        // Bombs thrown.
        STAT_BOMBS_THROW_COUNT, 50, 1, 64, 50, 65, 0,
        STAT_BOMBS_THROW_COUNT, 100, 2, 64, 100, 65, 0,
        STAT_BOMBS_THROW_COUNT, 500, 3, 64, 500, 65, 0,
        // Bricks placed.
        STAT_BRICKS_PLACED_COUNT, 1000, 1, 66, 1000, 67, 0,
        STAT_BRICKS_PLACED_COUNT, 5000, 2, 66, 5000, 67, 0,
        STAT_BRICKS_PLACED_COUNT, 10000, 3, 66, 10000, 67, 0,
        // Robots destroyed.
        STAT_ROBOTS_DESTROYED_COUNT, 1, 1, 68, -1, 69, 0,
        STAT_ROBOTS_DESTROYED_COUNT, 10, 2, 68, 10, 70, 0,
        STAT_ROBOTS_DESTROYED_COUNT, 100, 3, 68, 100, 70, 0,
    };
    /**
     * Counts rows whose disabled field is 0. Every row in the table has 0, so this equals
     * ACHIEVEMENT_COUNT, 27.
     */
    static final int ACHIEVEMENT_ENABLED_COUNT;
    static final int ACHIEVEMENT_COUNT = ACHIEVEMENTS.length / ACHIEVEMENT_FIELD_COUNT;

    static {
        int enabledCount = 0;
        // Starting at offset 6 and stepping by the row size visits only the disabled field of each
        // row.
        for (int i = ACHIEVEMENT_DISABLED; i < ACHIEVEMENTS.length; i += ACHIEVEMENT_FIELD_COUNT) {
            if (ACHIEVEMENTS[i] == 0) {
                enabledCount++;
            }
        }
        ACHIEVEMENT_ENABLED_COUNT = enabledCount;
    }

    // Dialog text, dialog time, objective, jump if false, continue on timeout, action, allowed, suspend game.
    private static final int[] tutorialStateRules = {
        65613, 0, -1, -1, 1, 0, -1, 0,
        65616, 5000, -1, -1, 1, 0, -1, 0,
        65617, 5000, 1, -1, 0, 1, -1, 0,
        65618, 7500, 4, 2, 0, 0, -1, 0,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65617, 5000, 1, -1, 0, 2, -1, 0,
        65619, 7500, 8, 5, 0, 0, -1, 0,
        65618, 5000, 4, 5, 0, 0, 8, 0,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65617, 5000, 1, -1, 0, 2, -1, 0,
        65620, 5000, 6, 9, 0, 0, 8, 0,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65621, 10000, -1, -1, 1, 6, -1, 1,
        65622, 5000, 7, -1, 0, 8, -1, 0,
        87, 2000, -1, -1, 1, 0, -1, 0,
        65624, 7500, 3, -1, 0, 5, 0, 1,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65625, 7500, 10, -1, 0, 4, -1, 0,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65626, 7500, 5, -1, 0, 3, -1, 1,
        92, 2000, -1, -1, 1, 0, -1, 0,
        65627, 10000, -1, -1, 1, 7, -1, 1,
    };
    /**
     * tutorialCurrentState is the rule row being shown, or -1 before the tutorial starts.
     * tutorialNextState is the row to move to, and tutorialUpdate shows a new row whenever the two
     * differ.
     */
    private static int tutorialCurrentState;
    private static int tutorialNextState;

    /**
     * Options for the opening tutorial question. tutorialUpdate continues the tutorial only when
     * Dialog.choice returns the first option.
     */
    private static final int[] TUTORIAL_CHOICE = {78, 79};

    /**
     * Field offsets within one tutorialStateRules row. JUMP_IF_FALSE holds a row index or -1, and
     * ACTION holds one of the TUTORIAL_MODE values.
     */
    private static final int TUTORIAL_STATE_DIALOG_TEXT = 0;
    private static final int TUTORIAL_STATE_DIALOG_TIME = 1;
    private static final int TUTORIAL_STATE_OBJECTIVE   = 2;
    private static final int TUTORIAL_STATE_JUMP_IF_FALSE       = 3;
    private static final int TUTORIAL_STATE_CONTINUE_ON_TIMEOUT = 4;
    private static final int TUTORIAL_STATE_ACTION      = 5;
    private static final int TUTORIAL_STATE_ALLOWED     = 6;
    private static final int TUTORIAL_STATE_SUSPEND_GAME = 7;
    private static final int TUTORIAL_NUM_VARS_PER_RULE = TUTORIAL_STATE_SUSPEND_GAME+1;

    /**
     * Values of a rule's ACTION field. While the row is current, tutorialUpdate spawns the
     * matching item, and the two FLASH modes make the stability meter or the timer blink.
     */
    static final int TUTORIAL_MODE_DO_NOTHING           = 0;
    static final int TUTORIAL_MODE_THROW_CRATES_1       = 1;
    static final int TUTORIAL_MODE_THROW_CRATES_2       = 2;
    static final int TUTORIAL_MODE_THROW_BOMB           = 3;
    static final int TUTORIAL_MODE_THROW_FILLER         = 4;
    static final int TUTORIAL_MODE_THROW_SHOES          = 5;
    static final int TUTORIAL_MODE_FLASH_SHAKYMETER     = 6;
    static final int TUTORIAL_MODE_FLASH_TIMER          = 7;
    static final int TUTORIAL_MODE_THROW_CRATES_3       = 8;
    static final int TUTORIAL_MODE_EXIT                 = 9;

    static int levelDifficulty;
    private static final String[] LEVEL_FILES = { "level01.lvl", "level02.lvl" };
    static int levelState;
    /**
     * Counts down once per updateGame call, 10 ticks per HUD second. After a level completes or
     * the game ends on time, it is restarted as the countdown for that phase.
     */
    static int levelTimer;

    /**
     * A two-step cheat code waiting for its value in handleCheats, or 0 when none is waiting.
     */
    private static int activeCheat = 0;
    private static int robot01RespawnTimer, robot02RespawnTimer;

    /**
     * Index [0],[1] is the view origin, [2],[3] the view size and [4],[5] half the size, all in
     * map units. For example, a 240-pixel-wide screen gives [2] = (240<<8)/48 = 1280, which is
     * five tiles.
     */
    static int[] camRect = new int[6];
    static int[] camBackgroundRect = new int[6];
    static int[] currentCameraRect = null;
    /**
     * Pixel size of one brick cell drawn on a crate, taken in loadResources from the crate sprite.
     */
    static int crateBrickWidth;
    static int crateBrickHeight;

    /**
     * Map size in tiles, in map units (<<8) and in pixels (*48). mapData holds one tile index per
     * cell in row-major order, so cell (x, y) is at y*mapCols + x.
     */
    static int mapCols, mapPixelWidth, mapWidth;
    static int mapRows, mapPixelHeight, mapHeight;
    static byte[] mapData;

    /**
     * The stability meter's spring, in units of 1/256 of the meter height. updateGame drives it
     * toward the container's instabilityFactor.
     */
    static int indicatorVel;
    static int indicatorPos;
    static int indicatorTargetPos;

    /**
     * All scene nodes of the level. loadItems puts the level's own entries first, then 16 reusable
     * slots starting at firstItemOffset, then 9 particle emitters. Update, collision and painting
     * all walk the array in index order.
     */
    static SceneNode [] items;
    static SceneNode [] backgroundItems;
    static SceneBrickContainer brickContainer;

    /**
     * updateGame cycles configurations and tests placement only while brickSetPicked is true, and
     * throwing or placing the crate clears it. curBrickConfig is the first configuration of
     * curBrickSet plus curBrickSetSubSet.
     */
    static boolean brickSetPicked;
    static int curBrickSet, curBrickSetSubSet;
    static int curBrickConfig;
    static int numBrickTests;
    static boolean canInsertBrick;

    /**
     * Shake spring state: acceleration feeds velocity, each tick velocity pulls the acceleration
     * back by a quarter, and velocity decays by CAM_SHAKE_DRAG/256.
     */
    private static int camShakeAccX, camShakeAccY;
    private static int camShakeVelX, camShakeVelY;
    private static final int CAM_SHAKE_DRAG = 224;

    /**
     * Leaf particles are emitted with windVelX and the negated windVelY.
     */
    static int windVelX = 2;
    static int windVelY = -3;

    /**
     * Offsets into a BRICK_CONFIGS row: brick count, width, height, a colour index into
     * BRICK_COLORS, then count records of two ints from index 4, so a row holds 4 + 2*count ints.
     * BRICK_PLACEMENT shares index 1 with WIDTH.
     */
    static final int BRICK_CONFIG_COUNT                             = 0;
    static final int BRICK_CONFIG_BRICK_PLACEMENT                   = 1;
    static final int BRICK_CONFIG_WIDTH                             = 1;
    static final int BRICK_CONFIG_HEIGHT                    = 2;
    static final int BRICK_CONFIG_COLOR                             = 3;
    static final int BRICK_CONFIG_BRICK_SIZE                        = 0;
    static final int BRICK_CONFIG_BRICK_RECORD_SIZE         = 2;
    static final int BRICK_CONFIG_BRICK_RECORD_OFFSET       = 4;

    // Pairs of first brick configuration and number of configurations in the set.
    static final int[] BRICK_BINDINGS = { 0,1, 1,1, 2,1, 21,1, 22,1, 23,1, 3,2, 5,2, 19,2, 7,3, 10,3, 13,2, 15,2, 17,2 };

    /**
     * Indexed by a configuration's colour field. BRICK_SHADOW_COLORS holds the matching darker
     * shade at the same index.
     */
    static final int[] BRICK_COLORS         = { 0x0d58ff, 0xff2600, 0xffff04, 0x5beb00, 0x666666 };
    static final int[] BRICK_SHADOW_COLORS = { 0x3ee4, 0xae1900, 0x9a7f00, 0x2e7b00, 0 };

    /**
     * The row index is the configuration number that BRICK_BINDINGS and curBrickConfig refer to.
     * For example, row 3 {2, 2,2,3, 1,0, 2,0} has 2 bricks in a 2 by 2 footprint with colour 3,
     * and records (1,0) and (2,0).
     */
    static final int[][] BRICK_CONFIGS = {
        {  1, 1,1,0,1,0, },
        {  1, 2,1,1,2,0, },
        {  1, 3,1,2,3,0, },
        {  2, 2,2,3,1,0,2,0, },
        {  2, 2,2,3,1,1,2,0, },
        {  2, 2,2,3,2,0,1,0, },
        {  2, 2,2,3,2,0,1,1, },
        {  2, 3,2,2,1,0,3,0, },
        {  2, 3,2,2,1,1,3,0, },
        {  2, 3,2,2,1,2,3,0, },
        {  2, 3,2,2,3,0,1,0, },
        {  2, 3,2,2,3,0,1,1, },
        {  2, 3,2,2,3,0,1,2, },
        {  2, 3,2,4,2,0,3,0, },
        {  2, 3,2,4,2,1,3,0, },
        {  2, 3,2,4,3,0,2,0, },
        {  2, 3,2,4,3,0,2,1, },
        {  3, 3,3,0,1,0,3,0,1,2, },
        {  3, 3,3,0,1,2,3,0,1,0, },
        {  2, 3,2,1,2,0,2,1, },
        {  2, 3,2,1,2,1,2,0, },
        {  2, 2,2,0,2,0,2,0, },
        {  2, 1,2,1,1,0,1,0, },
        {  3, 1,3,2,1,0,1,0,1,0, }
    };

    /**
     * One bit per tile index, built by loadLevel from the tile sprite's collidable sequence.
     */
    static int tileCollisionFlags = 0;

    /**
     * Tests a tile coordinate against tileCollisionFlags. Coordinates outside the map count as not
     * colliding. An int has one bit per tile index, so only indices 0..31 map to distinct bits.
     */
    static boolean collidingMap(int tX, int tY) {
        if(tX < 0 || tX >= mapCols || tY < 0 || tY >= mapRows) {
            return false;
        }
        int tileIndex = tY*mapCols + tX;
        return ((tileCollisionFlags & (1<<mapData[tileIndex])) != 0);
    }
    /**
     * View sizes in map units, computed from the screen size. It must run before loadLevel, which
     * centres the camera using camRect[2] and camRect[3]. The background view uses the same sizes.
     */
    static void initCameras() {
        camBackgroundRect[2] = camRect[2] = (Screen.width<<8)/TILE_PIXEL_WIDTH;
        camBackgroundRect[3] = camRect[3] = (Screen.height<<8)/TILE_PIXEL_HEIGHT;
        camBackgroundRect[4] = camRect[4] = camRect[2] >> 1;
        camBackgroundRect[5] = camRect[5] = camRect[3] >> 1;
    }

    /**
     * Publishes the camera that item update and updateToScreen calls use until the next call to
     * this method.
     */
    static void setCurrentCamera(int cPX, int cPY, int [] cRect) {
        currentCameraX     = cPX;
        currentCameraY     = cPY;
        currentCameraRect = cRect;
    }

    /**
     * Adds a random kick to the shake acceleration: ((r&0x1ff)-256)*factor>>8 lies between -factor
     * and just under +factor on each axis.
     */
    static void setCameraRandomShake(int shakeFactorX, int shakeFactorY) {
        camShakeAccX += (((random.nextInt()&0x1ff)-256)*shakeFactorX)>>8;
        camShakeAccY += (((random.nextInt()&0x1ff)-256)*shakeFactorY)>>8;
    }

    /**
     * Adds a fixed kick. The (0, 48) used after placing a brick moves camY by 0, 42, 68 and then
     * 74 units over the next four updates, before the acceleration turns negative and tracking
     * pulls the view back.
     */
    static void setCameraShake(int shakeX, int shakeY) {
        camShakeAccX += shakeX;
        camShakeAccY += shakeY;
    }

    /**
     * Moves the view toward camTrackNode, adds the shake, clamps the view to the map, then
     * advances the shake spring and recomputes the pixel positions. loadLevel calls it once right
     * after centring, and updateGame calls it every tick.
     */
    static void updateCamera() {
        // Each tick the view closes 48/256 (about 19%) of its distance to the target. For example,
        // a gap of 1000 units gives a velocity of 187. The X target puts the tracked node at the
        // horizontal centre of the view.
        camVelX  = ( ((camTrackNode.posX-camRect[4]-camX)*48)>>8);
        // Subtracting one and a half half-heights places the tracked node three quarters of the
        // way down the view.
        camVelY  = ( ((camTrackNode.posY-((camRect[5]*3)>>1)-camY)*48)>>8);

        camX += camVelX + camShakeVelX;
        camY += camVelY + camShakeVelY;

        // These clamps keep the whole view inside the map. A map smaller than the view ends up
        // with a negative origin, because the far-edge clamps run last.
        if(camX < 0) {
            camX = 0;
        }
        if(camY < 0) {
            camY = 0;
        }
        if((camX + camRect[2]) > (mapCols<<8)) {
            camX = (mapCols<<8)-camRect[2];
        }
        if((camY + camRect[3]) > (mapRows<<8)) {
            camY = (mapRows<<8)-camRect[3];
        }

        // The background moves at half the camera speed, which gives the parallax effect.
        camBackgroundX = (camX>>1);
        camBackgroundY = (camY>>1);

        camVelX = ((camVelX*208)>>8);
        camVelY = ((camVelY*208)>>8);

        camRect[0]             = camX;
        camRect[1]             = camY;
        camBackgroundRect[0] = camBackgroundX;
        camBackgroundRect[1] = camBackgroundY;

        // The velocity picks up the acceleration, then the acceleration is pulled back by a
        // quarter of the new velocity, so a kick swings past zero and dies out.
        camShakeVelX += camShakeAccX;
        camShakeVelY += camShakeAccY;
        camShakeAccX -= ((camShakeVelX*64)>>8);
        camShakeAccY -= ((camShakeVelY*64)>>8);

        // Negative values are scaled as magnitudes because >> on a negative number rounds toward
        // minus infinity. Scaling the magnitude makes the decay round toward zero on both sides.
        if(camShakeVelX < 0) {
            camShakeVelX = -((-camShakeVelX*CAM_SHAKE_DRAG)>>8);
        } else {
            camShakeVelX = ((camShakeVelX*CAM_SHAKE_DRAG)>>8);
        }
        
        if(camShakeVelY < 0) {
            camShakeVelY = -((-camShakeVelY*CAM_SHAKE_DRAG)>>8);
        } else {
            camShakeVelY = ((camShakeVelY*CAM_SHAKE_DRAG)>>8);
        }
        // These pixel positions are what paintMap and item drawing read.
        camPositionX = Screen.left+((camX*TILE_PIXEL_WIDTH)>>8);
        camPositionY = Screen.top+((camY*TILE_PIXEL_HEIGHT)>>8);
        camBackgroundPositionX = Screen.left+((camBackgroundX*TILE_PIXEL_WIDTH)>>8);
        camBackgroundPositionY = Screen.top+((camBackgroundY*TILE_PIXEL_HEIGHT)>>8);
    }
    private final static int HURRY_UP_TIME = 300; // 30 seconds;

    static void _showGameDialog(int dialogIndex, boolean freezePlayer, int dialogTime, boolean showIcons) {
    }

    /**
     * The level-complete countdown restarts at 150. From 140 down to 96 the player stands still;
     * from 95 the player runs right, with the timer held at 95.
     */
    static final int LEVEL_COMPLETE_SHOW_BOX = 130;
    static final int LEVEL_COMPLETE_WAIT_TIMER = 140;
    static final int LEVEL_COMPLETE_RUN_TO_EXIT_TIMER = 95;
    static final int LEVEL_COMPLETE_TIMER = 150;

    static boolean leaveGame;


    static final int BRICK_TILE_WIDTH_GAMESPACE = 64;
    static final int BRICK_TILE_STACKED_HEIGHT_GAMESPACE = 69;
    /**
     * Slot of each robot in items, or 0 when the level has none. The respawn code in updateGame
     * treats 0 as no robot.
     */
    private static int itemOffsetRobot01, itemOffsetRobot02;

    /**
     * Index of the first of the 16 reusable slots that insertCrate and insertBombInLevel search.
     */
    static int firstItemOffset;
    /**
     * Slots of the particle emitters created at the end of loadItems. updateGame emits leaves
     * through itemOffsetParticlesLeaves.
     */
    static int itemOffsetParticlesStars;
    static int itemOffsetParticlesSmoke;
    static int itemOffsetParticlesSparks;
    static int itemOffsetParticlesFiller;
    static int itemOffsetParticlesSmoke2;
    static int itemOffsetParticlesSmash;
    static int itemOffsetParticlesJumpEx;
    static int itemOffsetParticlesElectricity;
    static int itemOffsetParticlesLeaves;

    /**
     * Counts update calls since loadResources. The tutorial waits until it passes 30, and leaf
     * emission uses its low two bits.
     */
    static int tick = 0;
    /**
     * The sound queued for this update, or -1 for none. playSound keeps the higher-priority
     * request, and update plays it once at the end of the frame.
     */
    private static int soundToPlay;

    /**
     * Clears flag 64. If flag 1 was not yet raised, it raises it and yields the thread until flag
     * 2 is set, then drops the shared game reference.
     */
    void destroy() {
        set(64, false);
        if (!is(1)) {
            set(1, true);
            while (!is(2)) Thread.yield();
        }
        game              = null;
    }

    /**
     * Reads numbers typed in the screen's input mode. With no pending input, a click of key bit
     * 0x10000 opens input mode. On the next update Screen.input is parsed and cleared, and
     * anything that is not a non-negative integer is ignored. Four codes work in two steps: the
     * code is stored in activeCheat, input reopens, and the next entry supplies its value. Any
     * recognised code or value marks the game as cheated.
     */
    private static void handleCheats() {
        if (Screen.input == null) {
            if ((Screen.getKeysClicked() & 0x10000) != 0) {
                Screen.activateInputMode();
            }
            return;
        }

        // A failed parse leaves -1, which the check below rejects.
        int inputValue = -1;
        try {
            inputValue = Integer.parseInt(Screen.input);
        } catch (NumberFormatException e) {}
        Screen.input = null;

        if (inputValue < 0) return;

        boolean cheating = true;
        if (activeCheat != 0) {
            int cheat = activeCheat;
            activeCheat = 0;

            if (cheat == 181) {
                if (levelState == LEVEL_STATE_GAME_RUNNING) {
                    // updateState adds one when it handles the completion, so the typed value is a
                    // 1-based level number. For example, entering 5 stores 3, and the level loaded
                    // next is index 4, the fifth.
                    currentLevel = (inputValue-2);
                    levelTimer = LEVEL_COMPLETE_TIMER;
                    levelState = LEVEL_STATE_LEVEL_COMPLETE;
                }
            } else if (cheat == 72673) {
                gameScore = inputValue;
            } else if (cheat == 3411) {
                if (brickContainer != null) {
                    if (brickContainer.bricks != null && inputValue < brickContainer.rows) {
                        // The value becomes a cell count: 2 rows with 8 columns fill the last 16
                        // cells of the brick array, counting back from the end. Then the player is
                        // moved to row 0.
                        inputValue *= brickContainer.cols;
                        for(int i = brickContainer.bricks.length-1; inputValue > 0; inputValue--,i--) {
                            brickContainer.bricks[i] = 1 | (BRICK_COLORS.length<<4) | 0x80000;
                        }
                        player.setPosition(player.posX, 0, false);
                    }
                }
            } else if (cheat == 8463) {
                levelTimer = inputValue;
            } else {
                cheating = false;
            }
        } else if (inputValue == 181 || inputValue == 72673 || inputValue == 3411 || inputValue == 8463) {
            activeCheat = inputValue;
        } else if (inputValue == 6398) { // Next level
            if (levelState == LEVEL_STATE_GAME_RUNNING) {
                levelTimer = LEVEL_COMPLETE_TIMER;
                levelState = LEVEL_STATE_LEVEL_COMPLETE;
            }
        } else if (inputValue == 7837) { // Step the game on key clicks only
            game.toggle(2048);
        } else if (inputValue == 324) { // Toggle debug display
            Screen.enableDebug = !Screen.enableDebug;
        } else {
            cheating = false;
        }

        // Reopens input so that a two-step code can receive its value.
        if (activeCheat != 0) Screen.activateInputMode();
        if (cheating) {
            // Mark the game as cheated.
            game.set(16384, true);
        }
    }

    /**
     * One frame of game logic. Cheats run first. The frame is then skipped while a modal from this
     * class is up or while step mode waits for a key. Otherwise it either opens the pause menu or
     * runs the tutorial, updateGame and updateState, then plays the queued sound.
     */
    @Override
    void update() {
        handleCheats();
        // Flag 1024 is raised around dialogs opened from this class, such as the achievement
        // dialog, and update does nothing while it is set.
        if (is(1024)) return;
        // Step mode, which cheat 7837 toggles: a frame runs only on a tick where some key was
        // clicked.
        if (is(2048) && Screen.getKeysClicked() == 0) return;
        // Pause opens when flag 524288 is set, or when key bit 0x400 is clicked while flag 256 is
        // clear. The pause menu runs inside this call, and play resumes on the next update.
        if(focus == FOCUS_GAME && (is(524288) || !is(256) && (Screen.getKeysClicked() & 0x400) != 0)) {
            onOff(1024, 524288);
            Dialog.showPauseMenu();
            set(1024, false);
        } else {
            Screen.setSoftkeyLabel(1, -21);

            tick++;
            // The tutorial waits 30 ticks after loading before it shows its first rule.
            if(tick > 30) {
                if(tutorialMode) {
                    tutorialUpdate();
                }
            }

            updateGame();
            updateState();

            // The one queued sound plays only when storage option 0 is on, and the queue is
            // emptied either way.
            if (Storage.isOptionOn(0)) Game.playSoundNow(soundToPlay);
            soundToPlay = -1;
        }
    }

    /**
     * Creates the game entity. The first time, or after unloadResources, it also loads the shared
     * package: sprites are rescaled from 256-unit to 48-pixel coordinates, and the sound effects
     * and font 1 are loaded. It then sets up the cameras and HUD and loads the current level. The
     * progress budget is split 5/7 to the package and the rest to loadLevel, so 70 gives 50 and
     * 20. When sprites are already loaded, the whole budget goes to loadLevel.
     */
    static void loadResources(int advanceProgress) throws IOException {
        game = new Game();
        tutorialGameSuspended = false;
        if (sprites == null) {
            int gameAdvanceProgress = advanceProgress*5/7;
            advanceProgress -= gameAdvanceProgress;
            Storage pak = Storage.loadPackage("/game", null, false, gameAdvanceProgress);
            sprites = new Sprite2Data[GAME_SPRITE_COUNT];
            pak.getFiles(Storage.TYPE_SPRITE2, 0, sprites);
            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null) {
                    sprites[i].scaleCoordinates(TILE_WIDTH, TILE_PIXEL_WIDTH);
                }
            }
            Sound.loadSound(SFX_COLLAPSE, pak, 20);
            Sound.loadSound(SFX_EXPLOSION, pak, 20);
            Sound.loadSound(SFX_INSERT_BRICK, pak, 20);
            Sound.loadSound(SFX_GRENADE_BOUNCE, pak, 20);
            Sound.loadSound(SFX_FILLER, pak, 20);
            Sound.loadSound(SFX_PICKUP, pak, 20);
            Sound.loadSound(SFX_ELECTRIC_SHOCK, pak, 20);
            Sound.loadSound(SFX_CRASH, pak, 20);
            Sound.loadSound(SFX_EXPLOSION_AI, pak, 20);
            Sound.loadSound(SFX_INSERT_BRICK_COMPLETE, pak, 20);
            Sound.loadSound(JINGLE_ACHIEVEMENT, pak, 20);
            Sound.loadSound(JINGLE_LEVEL_COMPLETE, pak, 20);
            Sound.loadSound(JINGLE_GAME_OVER, pak, 20);
            Text.initFormat(1, pak, 14);
            short [] r = sprites[SPRITE_CRATE].getImageBoundingRect(1);
            // A brick cell on the crate is the width of frame 1's bounds minus 4, divided by 3.
            // For example, 40 pixels gives 12.
            crateBrickWidth = (r[2]-4)/3;
            crateBrickHeight = (r[3]-4)/3;
        }
        // initCameras has to run before loadLevel, which centres the camera with the camRect
        // sizes.
        initCameras();
        tick = 0;
        gameScoreCnt = 0;
        // The HUD row is as tall as the taller of font 1's line and the timer icon. paintOverlay
        // centres both within it.
        hudHeight = Math.max(Text.lineHeight[1], sprites[SPRITE_TIMER].box[3]);
        updateGameScoreText();
        loadLevel(advanceProgress);
    }

    /**
     * Releases the shared sprites, the sounds and the level. worldSprites and loadedWorld are left
     * alone, so a later level in the same world does not reload them.
     */
    static void unloadResources() {
        sprites = null;
        Sound.unloadSound(SFX_COLLAPSE, true);
        Sound.unloadSound(SFX_EXPLOSION, true);
        Sound.unloadSound(SFX_INSERT_BRICK, true);
        Sound.unloadSound(SFX_GRENADE_BOUNCE, true);
        Sound.unloadSound(SFX_FILLER, true);
        Sound.unloadSound(SFX_PICKUP, true);
        Sound.unloadSound(SFX_ELECTRIC_SHOCK, true);
        Sound.unloadSound(SFX_CRASH, true);
        Sound.unloadSound(SFX_EXPLOSION_AI, true);
        Sound.unloadSound(SFX_INSERT_BRICK_COMPLETE, true);
        Sound.unloadSound(JINGLE_ACHIEVEMENT, true);
        Sound.unloadSound(JINGLE_LEVEL_COMPLETE, true);
        Sound.unloadSound(JINGLE_GAME_OVER, true);
        tileBuffer = null;
        unloadLevel();
    }

    /**
     * Deepens the map under the brick container by levelDepth rows. It finds the first cell
     * holding the bottom tile, copies a three-cell-wide strip down one row per step, and then
     * moves the container down to match. If the tile is not found, neither the map nor the
     * container changes. It reads mapData and brickContainer, so both must be loaded first, and
     * the tile must lie at least two rows below the top.
     */
    private static void fixMapDepth() {
        // The tile searched for is the first frame listed in the tile sprite's sequence 1.
        int bottomTile = worldSprites[WORLD_TILES].frameSequences[WORLD_TILES_BOTTOM_TILE_SEQUENCE][0];
        int bottomTileIndex = -1;
        int tileCount = mapCols*mapRows;
        for(int i = 0; i < tileCount; i++) {
            if(mapData[i] == bottomTile) {
                bottomTileIndex = i;
                break;
            }
        }
        if(bottomTileIndex != -1) {
            // Each step copies the strip's row above into the current row, and the row two above
            // into the row above. This pushes the strip's lower edge one row deeper per step,
            // filled with copies of what was above it.
            for(int i = 0, index; i < levelDepth; i++) {
                index = mapCols*i+bottomTileIndex;
                mapData[index] = mapData[index-mapCols];
                mapData[index+1] = mapData[index+1-mapCols];
                mapData[index+2] = mapData[index+2-mapCols];
                mapData[index-mapCols] = mapData[index-2*mapCols];
                mapData[index+1-mapCols] = mapData[index+1-2*mapCols];
                mapData[index+2-mapCols] = mapData[index+2-2*mapCols];
            }
            int bottomRow = bottomTileIndex/mapCols;
            // The container sits levelDepth rows below the row where the tile was found. For
            // example, found at row 10 with depth 2, it moves to y (12<<8) = 3072.
            brickContainer.setPosition(brickContainer.posX, ((bottomRow+levelDepth)<<8), true);

        }
    }

    /**
     * Runs one tick of play. It handles input for the carried item, level-complete walking and
     * level completion, then moves the camera, respawns robots and spawns items. It then tests
     * brick placement, updates and collides the items, springs the stability meter, emits leaves,
     * counts down the timer, and animates the score. Item update runs before collision and
     * collision before updateToScreen, so the pairs tested use this tick's positions.
     */
    static void updateGame() {

        int keysPressed = Screen.getKeysPressed();
        int keysClicked = Screen.getKeysClicked();

        switch(levelState) {
        case LEVEL_STATE_GAME_RUNNING: case LEVEL_STATE_STARTING:
            // Movement uses held keys and actions use clicks. Each mask combines several key bits.
            if((keysPressed & 0x1200004) != 0) {
                player.pressedLeft();
            }
            if((keysPressed & 0x4800020) != 0) {
                player.pressedRight();
            }
            if((keysPressed & 0xe00002) != 0) {
                player.pressedUp();
            }

            // Only an item carried as the player's child is handled here. What a click does
            // depends on the carried item's type.
            if(player.childNode != null && player.childNode.classType == SceneNode.CLASS_TYPE_ITEM) {
                SceneItem item = (SceneItem)player.childNode;

                // Carried items other than brick and filler crates can only be thrown, and of
                // those only the bomb reacts to a key.
                if(item.type != SceneItem.TYPE_CRATE_BRICKCONFIG && item.type != SceneItem.TYPE_CRATE_FILLER) {
                    if(item.type == SceneItem.TYPE_BOMB && (keysClicked&0x2a080100) != 0) {
                        int velX = PLAYER_THROW_BOMB_VELX;
                        // Keys in 0x2000100 throw the bomb straight up. Otherwise it flies left
                        // for keys in 0x8000000, or when no key in 0x20080000 was clicked and the
                        // player faces left (mirrored), and right in all other cases.
                        if((keysClicked&0x2000100) != 0) {
                            velX = 0;
                        } else if((keysClicked&0x8000000) != 0 || ((keysClicked&0x20080000) == 0 && player.isMirrored)) {
                            velX = -velX;
                        }
                        throwItem(item, velX, PLAYER_THROW_BOMB_VELY);
                        item.properties |= SceneItem.FLAG_DIE_ON_COLLISION;
                        // Throwing shortens the fuse to at most 20 ticks but never lengthens it,
                        // and the bomb now also dies when it hits something.
                        if(item.timer > BOMB_THROW_FUSE) {
                            item.timer = BOMB_THROW_FUSE;
                        }
                        setStat(STAT_BOMBS_THROW_COUNT, gameStats[STAT_BOMBS_THROW_COUNT]+1, true);
                        tutorialCheckState(TUTORIAL_ACTION_THROW_BOMB);
                    }
                } else if((keysClicked&0x28080000) != 0) {
                    int velX = PLAYER_THROW_CRATE_VELX;
                    if((keysClicked&0x8000000) != 0 || ((keysClicked&0x20080000) == 0 && player.isMirrored)) {
                        velX = -velX;
                    }
                    throwItem(item, velX, PLAYER_THROW_CRATE_VELY);
                    item.properties            = SceneItem.FLAG_DISABLE_WHEN_NOT_VISIBLE | SceneItem.FLAG_DRAG | SceneItem.FLAG_GRAVITY;
                    brickSetPicked = false;
                    tutorialCheckState(TUTORIAL_ACTION_THROW_CRATE);

                } else if(item.type == SceneItem.TYPE_CRATE_BRICKCONFIG) {
                    // The same key that throws a bomb upward cycles through the set's
                    // configurations while a set is picked. It wraps back to 0 after the last
                    // configuration. Tutorial credit is given only for a change that does not
                    // wrap.
                    if((keysClicked&0x2000100) != 0 && brickSetPicked) {
                        curBrickSetSubSet++;
                        if(curBrickSetSubSet >= BRICK_BINDINGS[(curBrickSet<<1)+1]){
                            curBrickSetSubSet = 0;
                        } else if(tutorialMode) tutorialCheckState(TUTORIAL_ACTION_CHANGE_BRICK_CONFIG);
                    }

                    // A placement succeeds only when this tick's projection found a position that
                    // fits.
                    if((keysClicked&0x10000040) != 0) {
                        if(canInsertBrick && brickContainer != null) {
                            int rowsCompleted = brickContainer.insertBrickConfiguration();
                            player.detachChild().enabled = false;
                            player.jump(256);
                            player.setState(SceneActor.STATE_PLAYER_INSERT_BRICK);
                            if(rowsCompleted == 0) {
                                tutorialCheckState(TUTORIAL_ACTION_PLACE_BRICK);
                                Game.playSound(SFX_INSERT_BRICK);
                                gameScore += 10;
                            } else {
                                Game.playSound(SFX_INSERT_BRICK_COMPLETE);
                                // Scoring is 100*(2n-1) for n completed rows: 100 for one row, 300
                                // for two, 500 for three. A placement that completes no row scores
                                // 10.
                                gameScore += 100*(rowsCompleted-1+rowsCompleted);
                                rowsCompleted += gameStats[STAT_SOLID_ROWS_COUNT];
                                setStat(STAT_SOLID_ROWS_COUNT, rowsCompleted, true);
                                
                                tutorialCheckState(TUTORIAL_ACTION_BUILD_ROW);
                            }
                            brickSetPicked = false;
                            setCameraShake(0, 48);
                        }
                    }
                } else if((keysClicked&0x12000140) != 0 && brickContainer.insertFillers(player)) {
                    tutorialCheckState(TUTORIAL_ACTION_USE_FILLER);
                    player.jump(128);
                    player.detachChild().enabled = false;
                }
            }
            break;
        // After completion the player keeps walking right. Once past the map's right edge, the
        // player is detached and disabled.
        case LEVEL_STATE_LEVEL_COMPLETE:
            if(player != null) {
                if(player.posX > mapWidth) {
                    player.detachFromParent();
                    player.enabled = false;
                }
                // While the timer is between 96 and 140, the player stands still. Below 95 the
                // timer is pinned at 95, so the player keeps running right.
                if(levelTimer <= LEVEL_COMPLETE_WAIT_TIMER && levelTimer > LEVEL_COMPLETE_RUN_TO_EXIT_TIMER) break;
                player.pressedRight();
                if(levelTimer < LEVEL_COMPLETE_RUN_TO_EXIT_TIMER) {
                    levelTimer = LEVEL_COMPLETE_RUN_TO_EXIT_TIMER;
                }
            }
            break;
        default:
            break;
        }

        // Reaching the container's right culling edge completes a running level and scores 1500.
        // Any carried item is thrown back to the left, so it is not taken out of the level.
        if(player.posX > brickContainer.posX+brickContainer.cullingRect[4]) {
            if(levelState == LEVEL_STATE_GAME_RUNNING) {
                levelTimer = LEVEL_COMPLETE_TIMER;
                levelState = LEVEL_STATE_LEVEL_COMPLETE;
                gameScore += 1500;
            }
            if(player.childNode != null && player.childNode.classType == SceneNode.CLASS_TYPE_ITEM) {
                SceneItem item = (SceneItem)player.childNode;
                throwItem(item, -PLAYER_THROW_CRATE_VELX, PLAYER_THROW_CRATE_VELY);
                item.properties            = SceneItem.FLAG_DISABLE_WHEN_NOT_VISIBLE | SceneItem.FLAG_DRAG | SceneItem.FLAG_GRAVITY;
                brickSetPicked = false;

            }
        }

        updateCamera();

        // Bit 0x20 enables respawn. Each missing robot counts the ticks it has been disabled and
        // comes back after more than levelRespawnTimer ticks, so 900 means 901 ticks.
        if((levelItemsAllowed & 0x20) != 0) {
            if(itemOffsetRobot01!=0 && !items[itemOffsetRobot01].enabled) {
                robot01RespawnTimer++;
                if(robot01RespawnTimer > levelRespawnTimer) {
                    robot01RespawnTimer = 0;
                    ((SceneActor)items[itemOffsetRobot01]).respawn();
                }
            }
            if(itemOffsetRobot02!=0 && !items[itemOffsetRobot02].enabled) {
                robot02RespawnTimer++;
                if(robot02RespawnTimer > levelRespawnTimer) {
                    robot02RespawnTimer = 0;
                    ((SceneActor)items[itemOffsetRobot02]).respawn();
                }
            }
        }
        // Timed drops happen only outside the tutorial. When the timer runs out, a bomb drops if
        // bombs are allowed and a random byte reaches levelBombRandomThresh; otherwise a crate
        // drops from the map top. Between drops, a crate is dropped at the top of the view
        // whenever none is active.
        if(!tutorialMode) {
            addSomethingTimer--;
            if(addSomethingTimer < 0) {
                boolean itemInserted = false;
                // With a threshold of 248, a bomb is chosen for 8 of the 256 byte values.
                if((levelItemsAllowed & 4) != 0  && (random.nextInt()&0xff) >= levelBombRandomThresh) {
                    insertBombInLevel();
                    itemInserted = true;
                }
                if(!itemInserted) {
                    insertRandomCrate(itemInserted);
                }
                // For example, an add time of 40 gives a drop every 56 ticks: the timer is reset
                // to 55 and fires when it goes below 0.
                addSomethingTimer = levelAddItemTimeBase+15;
            } else if(getActiveCrate() == null) {
                insertRandomCrate(true);
            }
        }

        // Reset every tick, so a placement key press acts only on a position found this tick.
        canInsertBrick = false;

        if(brickSetPicked) {
            curBrickConfig = BRICK_BINDINGS[(curBrickSet<<1)]+curBrickSetSubSet;
        }
        if(brickContainer != null && player != null && brickSetPicked) {
            // From the projected cell, up to 4 rows are tried, moving upward, until the current
            // configuration fits. The search stops early when it passes row 0.
            if(brickContainer.projectPosition(player, PROJECTION_DEPTH)){
                for(int i = 0; i < 4; i++){
                    if(brickContainer.projectionY < 0) break;
                    if(brickContainer.canBrickBePlaced(curBrickConfig, brickContainer.projectionX, brickContainer.projectionY)) {
                        canInsertBrick = true;
                        break;
                    }
                    brickContainer.projectionY--;
                }
            }
        }

        // Background items are updated against the half-speed background camera before the main
        // camera is set for the items.
        if(backgroundItems != null) {
            setCurrentCamera(camBackgroundPositionX, camBackgroundPositionY, camBackgroundRect);
            for(int i= 0; i < backgroundItems.length; i++) {
                backgroundItems[i].update();
                backgroundItems[i].updateToScreen();
                backgroundItems[i].postUpdate();
            }
        }
        setCurrentCamera(camPositionX, camPositionY, camRect);
        for(int i= 0; i < items.length; i++) {
            if(items[i] != null) items[i].update();
        }
        // For SceneNode Collision iteration.
        for(int i= 0; i < items.length; i++) {
            // Every enabled pair whose members both have checkCollision set is tested once, with j
            // > i.
            if(items[i] == null || !items[i].enabled || !items[i].checkCollision) continue;

            for(int j= i+1; j < items.length; j++) {
                if(items[j] == null || !items[j].enabled || !items[j].checkCollision) continue;
                // The segment bitmasks act as a coarse test. The exact intersection runs only when
                // the two items share at least one X segment bit and one Y segment bit.
                if((items[i].segmentX & items[j].segmentX) != 0 && (items[i].segmentY & items[j].segmentY) != 0){
                    if(items[i].intersecting(items[j])) {
                        items[i].isIntersecting(items[j]);
                        items[j].isIntersecting(items[i]);
                        // When both items have collision bit 8, each records the other in
                        // canPickup.
                        if((items[i].collisionType&8&items[j].collisionType) != 0) {
                            items[i].canPickup = items[j];
                            items[j].canPickup = items[i];
                        }
                    }
                }
            }

            // The flag is cleared after the item's pairs are tested, so an item takes part again
            // only once its own update sets checkCollision.
            items[i].checkCollision = false;
        }
        // End

        for(int i= 0; i < items.length; i++) {
            if(items[i] != null && items[i].enabled) {
                items[i].updateToScreen();
                items[i].postUpdate();
            }
        }

        if(brickContainer != null) {
            // The target maps instability 0..7 onto 0..256 and caps it there. For example,
            // instability 3 gives (3<<8)/7 = 109.
            indicatorTargetPos = ((brickContainer.instabilityFactor<<8)/7);
            if(indicatorTargetPos > 256) indicatorTargetPos = 256;
        } else {
            indicatorTargetPos = 0;
        }
        // The meter follows a damped spring: velocity keeps 240/256 of itself and gains 48/256 of
        // the remaining gap. The position is then clamped to 0..256, and velocity is zeroed at the
        // limits.
        indicatorVel = (indicatorVel*240)>>8;
        indicatorVel = indicatorVel+(((indicatorTargetPos-indicatorPos)*48)>>8);
        indicatorPos = indicatorPos+indicatorVel;

        if(indicatorPos > 256) {
            indicatorVel = 0;
            indicatorPos = 256;
        }
        if(indicatorPos < 0) {
            indicatorVel = 0;
            indicatorPos = 0;
        }

        // Every fourth tick one leaf is spawned 192 units outside the view. Bit 0x100 of a random
        // value chooses a random x along the top edge or a random y along the left edge.
        if((tick&0x3) == 0) {
            int r = Entity.random.nextInt();
            if((r&0x100) == 0) {
                ((SceneParticles)items[itemOffsetParticlesLeaves]).emitParticleAbs(camX+(((Entity.random.nextInt()&0xff)*camRect[2])>>8), camY-192, windVelX, -windVelY, 0x10000|(Entity.random.nextInt()&0x1ff)+0x7F00, 0);

            } else {
                ((SceneParticles)items[itemOffsetParticlesLeaves]).emitParticleAbs(camX-192, camY+(((Entity.random.nextInt()&0xff)*camRect[3])>>8), windVelX, -windVelY,0x10000|(Entity.random.nextInt()&0x1ff)+0x7F00, 0);
            }
        }

        // The timer counts down in every level state. Only a running level turns it into HUD
        // digits, the hurry-up warning and, in updateState, game over.
        levelTimer--;
        if(levelState == LEVEL_STATE_GAME_RUNNING) {
            // From 300 ticks (30 HUD seconds) down, the timer blinks two frames on and two off.
            // The warning popup appears only on the tick it equals 300.
            if(levelTimer <= HURRY_UP_TIME) {
                flashTimerBit = 0x2;
                if(levelTimer == HURRY_UP_TIME) {
                    System.out.println("Game.updateGame() hurry up!");
                    Dialog.popup(26, 1500, 0, game);
                }
            }

            if(gameTimerText == null) {
                timerMinutes = timerSeconds = 0;
                gameTimerText = Text.convertString("00:00", gameTimerText, 0, 1);
            }

            if(levelTimer >= 0) {
                boolean changed = false;
                // Ten ticks make a HUD second. For example, 3300 ticks are 330 seconds, shown as
                // 05:30.
                int newTimerSeconds = (levelTimer/10);
                int newTimerMinutes = newTimerSeconds/60;
                newTimerSeconds -= newTimerMinutes*60;

                // A time of 100 minutes or more shows as 99:99.
                if(newTimerMinutes > 99) {
                    newTimerMinutes = newTimerSeconds = 99;
                }

                if(timerMinutes != newTimerMinutes) {
                    gameTimerText = Text.convertNumber(newTimerMinutes, 2, gameTimerText, 0);
                    timerMinutes = newTimerMinutes;
                    changed = true;
                }
                if(timerSeconds != newTimerSeconds) {
                    gameTimerText = Text.convertNumber(newTimerSeconds, 2, gameTimerText, 3 /* 3 = MM:SS */);
                    timerSeconds = newTimerSeconds;
                    changed = true;
                }
                if(changed) {
                    // The width covers the five characters of the text, plus the timer icon and
                    // the 6-pixel gap paintOverlay leaves after it.
                    timerWidth = Text.getSubStringWidth(gameTimerText, 1, 0/* start */, 5/* end */, false, true) + sprites[SPRITE_TIMER].box[2]+6;
                }   
            }
        } else {
            flashTimerBit = 0;
        }

        // The shown score climbs toward gameScore by the largest power of ten below the gap, one
        // step per tick. A gap of 2500 goes 1000, 1000, then 100 steps. A gap over 100000, or a
        // drop, snaps the shown score at once.
        if(gameScore != gameScoreCnt || gameScoreText == null) {
            int gameScoreDelta = gameScore-gameScoreCnt;


            if(gameScoreDelta > (100000) || gameScoreDelta <= 0) {
                gameScoreCnt = gameScore;
            } else if(gameScoreDelta > (10*1000)) {
                gameScoreCnt += 1000*10;
            } else if(gameScoreDelta > (1000)) {
                gameScoreCnt += 1000;
            } else if(gameScoreDelta > (100)) {
                gameScoreCnt += 100;
            } else if(gameScoreDelta > (10)) {
                gameScoreCnt += 10;
            } else {
                gameScoreCnt ++;
            }
            updateGameScoreText();
        }

    }

    /**
     * Re-renders gameScoreCnt into the reused text buffer and measures it for placement in
     * paintOverlay.
     */
    private static void updateGameScoreText() {
        Text.clear(gameScoreText, 0, -1);
        gameScoreText = Text.convertNumber(gameScoreCnt, 5, gameScoreText, 0);
        gameScoreWidth = Text.getSubStringWidth(gameScoreText, 1, 0, Text.appendPos, false, true);
    }

    /**
     * Acts on levelState after updateGame. On level complete or game over it first closes whatever
     * dialog is on top, then runs that state's end work once, guarded by focus. On timeout it ends
     * the game, and on starting it switches to running.
     */
    private static void updateState() {
        Screen.getKeysClicked();

        switch(levelState) {
        case LEVEL_STATE_LEVEL_COMPLETE:
            if(focus != FOCUS_LEVEL_COMPLETE) {
                // Another root entity is a dialog over the game. It is asked to close, and the
                // end-of-level work runs on a later update, once the game is on top again.
                if(Screen.rootEntity != game) {
                    // Closing dialog
                    System.out.println("Level complete: closing dialog");
                    Screen.rootEntity.set(1, true);
                } else {
                    focus = FOCUS_LEVEL_COMPLETE;
                    // After the increment, currentLevel equals the number of levels completed, and
                    // it is recorded as that difficulty's stat. For example, finishing index 3
                    // records 4.
                    currentLevel++;
        
                    if(currentLevel < LEVEL_COUNT) {
                        playSoundNow(JINGLE_LEVEL_COMPLETE);
        
                        Dialog.popup(65564, 0, 80, game);
                        setStat(STAT_EASY_LEVELS_COMPLETED + levelDifficulty, currentLevel, true);
                        Screen.fadeOut(false, WORLD_BACK_COLOR[levelWorld], 0);
                        try {
                            loadLevel(Screen.initProgress());
                        } catch(IOException e) {
                            // The checked load error is rethrown unchecked, because update cannot
                            // throw IOException.
                            throw new RuntimeException(e.toString());
                        }
                        Screen.endProgress(true);
                        Screen.fadeIn(0, WORLD_BACK_COLOR[levelWorld]);
                        focus = FOCUS_GAME;
                    } else {
                        setStat(STAT_EASY_LEVELS_COMPLETED + levelDifficulty, currentLevel, true);
        
                        // After the last level, the game is marked complete and the entity exits.
                        // No further level is loaded.
                        levelState = LEVEL_STATE_GAME_COMPLETE;
                        exit();
                    }
                }
            }
            break;
        case LEVEL_STATE_GAME_RUNNING:
            // Running out of time ends the game. An active door gets gravity and the camera follows
            // it.
            if(levelTimer <= 0) {
                SceneItem door = (SceneItem) getActiveItem(SceneNode.CLASS_TYPE_ITEM, SceneItem.TYPE_DOOR);
                if(door != null) {
                    door.properties |= SceneItem.FLAG_GRAVITY;
                    camTrackNode = door;
                }
                levelState = LEVEL_STATE_GAME_OVER;
                levelTimer = GAME_OVER_TIMER;
                break;
            } else if(tutorialMode) {
                // In the tutorial this cancels the tick's countdown, so the timer stands still.
                levelTimer++;
            }
            break;
        case LEVEL_STATE_GAME_OVER:
            // On timeout the state changes straight away, but the game-over jingle and popup wait,
            // like level completion, until no dialog is over the game.
            if(focus != FOCUS_GAME_OVER) {
                
                if(Screen.rootEntity != game) {
                    // Closing dialog
                    System.out.println("Game over: closing dialog");
                    Screen.rootEntity.set(1, true);
                } else {
                    focus = FOCUS_GAME_OVER;
                    playSoundNow(JINGLE_GAME_OVER);
                    Dialog.popup(65563, 3000, 80, game);
                    exit();
                }
            }
            break;
        case LEVEL_STATE_STARTING:
            // The level dialog is shown once per level, on the first running tick, and never in
            // the tutorial.
            levelState = LEVEL_STATE_GAME_RUNNING;
            if(!tutorialMode)
                Dialog.showLevelDialog(currentLevel, levelWorld);
            break;
        }
    }

    /**
     * The upper 16 bits of an id are its priority. A request replaces the queued sound only with a
     * strictly higher priority: SFX_COLLAPSE (5) replaces SFX_INSERT_BRICK (4), but a second
     * request of priority 4 does not.
     */
    static void playSound(int id) {
        // If no sound queued, queue sound from any priority,
        // If a sound is queued, only queue sound from higher priority
        if(soundToPlay < 0 || (id>>>16) > (soundToPlay>>>16)) {
            soundToPlay = id;
        }
    }

    /**
     * Plays at once, bypassing the queue, and clears any queued sound so the same update does not
     * play a second one.
     */
    static void playSoundNow(int id) {
        if(id >= 0) {
            Sound.play(id, false, 0);
            soundToPlay = -1;
        }
    }

    /**
     * Clears to the world colour, draws the background items, then draws tiles row by row from the
     * top, offset by the camera's pixel position. Rows entirely above the screen are skipped while
     * still advancing j, the index of the row's first cell. A row's column loop stops at the
     * screen's right edge. Tiles with an index of 0 or below are not drawn.
     */
    static void paintMap(Graphics g){
        Screen.clear(g, WORLD_BACK_COLOR[levelWorld]);
        int y, yOut, i, j;

        if(backgroundItems != null) {
            for(i = 0; i < backgroundItems.length; i++) {
                backgroundItems[i].paint(g, true);
            }
        }

        yOut = Screen.top-camPositionY;
        j = y = 0;

        // Drawing stops at the first row that starts below the screen bottom.
        for(; y < mapRows && yOut <= Screen.bottom; yOut+=TILE_PIXEL_HEIGHT, y++) {
            if(yOut+TILE_PIXEL_HEIGHT < 0) {
                j += mapCols;
                continue;
            }
            int xOut = Screen.left-camPositionX;
            for(int x = 0; x < mapCols; x++) {
                i = j+x;
                if(xOut >= Screen.right) break;
                if(xOut+TILE_PIXEL_WIDTH >= 0 && mapData[i] > 0) {
                    worldSprites[WORLD_TILES].paint(g, xOut, yOut, mapData[i], 0);
                }
                xOut+=TILE_PIXEL_WIDTH;

            }
            j+=mapCols;
        }
    }

    @Override
    void paint(Graphics g) {
        // Flag 512 makes one frame clear to white instead of drawing the scene, and the flag is
        // cleared so that the next frame draws normally.
        if(!is(512)) {
            paintMap(g);
            //Sprite Paint
            for(int i= 0; i < items.length; i++) {
                if(items[i] != null) items[i].paint(g, true);
            }

            // A second pass draws overlays for items with FLAG_POST_PAINT after all items, so they
            // sit on top.
            if(items != null) {
                for(int i= 0; i < items.length; i++) {
                    if(items[i] != null && (items[i].properties & SceneNode.FLAG_POST_PAINT) != 0) {
                        items[i].postPaint(g);
                    }
                }
            }
        } else {
            Screen.clear(g, 0xffffff);
            set(512, false);
            return;
        }
    }

    @Override
    void paintOverlay(Graphics g) {
        final int padding = 6;
        // Text is centred in the HUD row, which may be taller than the font because of the timer
        // icon.
        int textYOffset = (hudHeight - (Text.lineHeight[1]))>>1;
        
        Screen.computeSoftPos(3, gameScoreWidth, hudHeight, padding, padding);
        Text.drawText(g, gameScoreText, -1, 1, Screen.softX, Screen.softY+textYOffset, false, Screen.width);

        flashTick++;

        // The timer is hidden on frames where flashTick shares a bit with flashTimerBit, which
        // gives the hurry-up and tutorial blinking.
        if((flashTick&flashTimerBit) == 0) {
            int iconYOffset = (hudHeight-sprites[SPRITE_TIMER].box[3])>>1;
            Screen.computeSoftPos(2, timerWidth, hudHeight, padding, padding);
            sprites[SPRITE_TIMER].paint(g, Screen.softX, Screen.softY+iconYOffset, 1, 0);
            Text.drawText(g, gameTimerText, -1, 1, Screen.softX+sprites[SPRITE_TIMER].box[2]+6, Screen.softY+textYOffset, false, 0);
        }

        if(levelState == LEVEL_STATE_GAME_RUNNING && (flashTick&flashStabilityBit) == 0) {
            int indicatorHeight = sprites[SPRITE_STABILITYINDICATOR].getImageBoundingRect(1)[3];
            int indicatorY = Screen.vMiddle-(indicatorHeight>>1);
            // The lit part is indicatorPos/256 of the sprite height. For example, a 100-pixel
            // meter at 128 lights 50 pixels.
            int indicatorOnHeight = (indicatorPos*indicatorHeight)>>8;

            int x = Screen.left+padding;
            int y = indicatorY;
            // While the container is shaking, the meter jitters by up to one pixel on each axis,
            // using two bits of its random value.
            if(brickContainer != null && brickContainer.instabilityShaking) {
                x += (brickContainer.instabilityRandomValue&1);
                y += ((brickContainer.instabilityRandomValue>>1)&1);
            }
            sprites[SPRITE_STABILITYINDICATOR].paint(g, x, y, 1, 0);
            // Frame 2 is drawn clipped to the bottom indicatorOnHeight pixels of the meter, so the
            // meter fills from the bottom up.
            Screen.pushClip(g, Screen.clipLeft, indicatorHeight-indicatorOnHeight+y, Screen.clipWidth, indicatorOnHeight);
            sprites[SPRITE_STABILITYINDICATOR].paint(g, x, y, 2, 0);
            Screen.popClip(g, true);
        }
    }
    /**
     * Reads rows, then columns, as unsigned shorts, followed by rows*cols tile bytes. It derives
     * the map's size in map units and pixels from them.
     */
    static void loadMap(InputStream is, int advanceProgress) throws IOException {
        mapRows = Storage.readUnsignedShort(is);
        mapCols = Storage.readUnsignedShort(is);

        mapWidth                = mapCols<<8;
        mapHeight = mapRows<<8;

        mapPixelWidth     = mapCols*TILE_PIXEL_WIDTH;
        mapPixelHeight    = mapRows*TILE_PIXEL_HEIGHT;

        mapData     = new byte[mapCols*mapRows];
        Storage.readArray(is, mapData, 0, mapData.length, advanceProgress);
    }
    /**
     * Reads the level's item records, then appends the 16 reusable slots and the 9 particle
     * emitters. Each record holds a type byte, a subtype byte, signed x and y shorts, and three
     * property bytes. Robots that the level settings do not allow leave their slot null, but each
     * record still takes exactly one slot, so offsets stay aligned. worldSprites and the level
     * settings must already be loaded.
     */
    static void loadItems(InputStream is, int advanceProgress) throws IOException {
        int numItems = Storage.readUnsignedShort(is);
        // 16 reusable slots and 9 emitters follow the level's own items.
        items = new SceneNode[numItems+9+16];
        int curItem = 0;
        for(int i = 0; i < numItems; i++) {
            boolean enable = true;
            // Spreads the remaining progress evenly over the remaining records.
            advanceProgress -= Screen.advanceProgress(advanceProgress/(numItems-curItem));
            int type = Storage.readUnsignedByte(is);
            int subType = Storage.readUnsignedByte(is);
            int itemX = (short)Storage.readUnsignedShort(is);
            int itemY = (short)Storage.readUnsignedShort(is);
            // File coordinates are in 32 units per tile. Scaling to pixels here and to map units
            // at setPosition is the same as multiplying by 8, apart from rounding. For example, 64
            // becomes 96 pixels and then 512 units, which is two tiles.
            itemX = (itemX*TILE_PIXEL_WIDTH)/32;
            itemY = (itemY*TILE_PIXEL_HEIGHT)/32;
            int prop1 = Storage.readUnsignedByte(is);
            int prop2 = Storage.readUnsignedByte(is);
            int prop3 = Storage.readUnsignedByte(is);

            switch(type) {
            case 1:
                switch(subType) {
                case 0:
                    items[curItem] = new SceneActor();
                    items[curItem].setSprite(sprites[SPRITE_PLAYER], 0, true);
                    player = (SceneActor)items[curItem];
                    player.setGravity(10);
                    break;

                case 1:
                    // Robots are created only when bit 8 (first robot) or bit 0x10 (second robot)
                    // is set in the level's allowed items. Their slot is remembered for
                    // respawning.
                    if((levelItemsAllowed & 8) != 0) {
                        itemOffsetRobot01 = curItem;
                        items[curItem] = new SceneActor();
                        items[curItem].setSprite(sprites[SPRITE_AI], 0, true);
                        ((SceneActor)items[curItem]).curFrameSequence = 0;
                    }
                    break;
                case 2:
                    if((levelItemsAllowed & 0x10) != 0) {
                        itemOffsetRobot02 = curItem;
                        items[curItem] = new SceneActor();
                        items[curItem].setSprite(sprites[SPRITE_AI], 0, true);
                        ((SceneActor)items[curItem]).curFrameSequence = 1;
                    }
                    break;
                default:
                    break;
                }
                // The null check covers robots that were not allowed and unknown subtypes.
                if(items[curItem] != null) {
                    items[curItem].ID = prop1;
                    items[curItem].setType(subType);
                }
                break;
            case 0:
                switch(subType) {
                case 0:
                    items[curItem] = new SceneBrickContainer();
                    items[curItem].ID = prop1;
                    items[curItem].setType(subType);
                    items[curItem].setSprite(bricks, 0, false);
                    ((SceneBrickContainer)items[curItem]).createContainer(prop2, prop3);
                    brickContainer = (SceneBrickContainer)items[curItem];
                    break;
                default:
                    break;
                }
                break;
            case 2:
                items[curItem] = new SceneItem();
                items[curItem].ID = prop1;
                switch(subType) {
                case 0:
                    items[curItem].setType(SceneItem.TYPE_DOOR);
                    items[curItem].setSprite(sprites[SPRITE_ITEM_DOOR], 0, true);
                    // The door is moved up one tile.
                    itemY -= TILE_PIXEL_HEIGHT;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            
            if(items[curItem] != null) {
                items[curItem].enabled          = enable;
                // Pixels are converted to map units, the reverse of the *48>>8 used for drawing.
                items[curItem].setPosition(((itemX << 8)/TILE_PIXEL_WIDTH), ((itemY << 8)/TILE_PIXEL_HEIGHT), true);
                items[curItem].calcSegmentSize();
            }
            curItem++;     
        }
        // The reusable slots start here. They are created disabled so that insertCrate and
        // insertBombInLevel can claim them.
        firstItemOffset = curItem;

        // Free slots for crates and bombs.
        for(int i = 0; i < 16; i++) {
            items[curItem] = new SceneItem();
            items[curItem].enabled = false;
            curItem++;      
        }


        // Particles
        itemOffsetParticlesStars                = curItem;
        // Each emitter is created with a particle capacity, a sprite, drag and animation speed. It
        // is enabled from the start and sits at a fixed offset that the rest of the code uses to
        // emit through it.
        items[curItem]                                        = new SceneParticles();
        items[curItem].setType(0x01);
        ((SceneParticles)items[curItem]).create(32);
        items[curItem].setSprite(sprites[SPRITE_PARTICLE01STARS], 0, true);
        ((SceneParticles)items[curItem]).drag = 224;
        ((SceneParticles)items[curItem]).animSpeed = 2;
        ((SceneParticles)items[curItem]).setProperties(25);

        items[curItem++].enabled                = true;

        itemOffsetParticlesSmoke                = curItem;
        items[curItem]                                        = new SceneParticles();
        items[curItem].setType(0x02);
        ((SceneParticles)items[curItem]).create(32);
        items[curItem].setSprite(sprites[SPRITE_PARTICLE02SMOKE], 0, true);
        ((SceneParticles)items[curItem]).drag = 160;
        ((SceneParticles)items[curItem]).animSpeed = 1;
        ((SceneParticles)items[curItem]).setProperties(25);
        items[curItem].setGravity(-4);
        items[curItem++].enabled                = true;

        itemOffsetParticlesSparks              = curItem;
        items[curItem]                                        = new SceneParticles();
        items[curItem].setType(0x03);
        ((SceneParticles)items[curItem]).create(32);
        items[curItem].setSprite(sprites[SPRITE_PARTICLE03SPARK], 0, true);
        ((SceneParticles)items[curItem]).drag = 240;
        ((SceneParticles)items[curItem]).setProperties(139);
        items[curItem].setGravity(6);
        items[curItem++].enabled            = true;

        itemOffsetParticlesFiller                 = curItem;
        items[curItem]                                        = new SceneParticles();
        items[curItem].setType(0x04);
        ((SceneParticles)items[curItem]).create(32);
        items[curItem].setSprite(sprites[SPRITE_PARTICLE04FILLER], 0, true);
        ((SceneParticles)items[curItem]).drag = 192;
        ((SceneParticles)items[curItem]).animSpeed = 2;
        ((SceneParticles)items[curItem]).setProperties(25);
        items[curItem].setGravity(6);

        items[curItem++].enabled = true;

        itemOffsetParticlesSmash                 = curItem;
        items[curItem]                          = new SceneParticles();
        items[curItem].setType(0x05);
        ((SceneParticles)items[curItem]).create(16);
        items[curItem].setSprite(sprites[SPRITE_PARTICLE05SMASH], 0, true);
        ((SceneParticles)items[curItem]).animSpeed = 1;
        ((SceneParticles)items[curItem]).setProperties(16);

        items[curItem++].enabled                          = true;

        itemOffsetParticlesSmoke2                 = curItem;
        items[curItem]                          = new SceneParticles();
        items[curItem].setType(0x06);
        ((SceneParticles)items[curItem]).create(16);
        items[curItem].setSprite(sprites[SPRITE_PARTICLE06SMOKE02], 0, true);
        ((SceneParticles)items[curItem]).drag = 160;
        ((SceneParticles)items[curItem]).animSpeed = 1;
        ((SceneParticles)items[curItem]).setProperties(24);

        items[curItem++].enabled                          = true;

        itemOffsetParticlesJumpEx                 = curItem;
        items[curItem]                          = new SceneParticles();
        items[curItem].setType(0x07);
        ((SceneParticles)items[curItem]).create(16);
        items[curItem].setSprite(sprites[SPRITE_PARTICLE07JUMPEX], 0, true);
        ((SceneParticles)items[curItem]).drag = 144;
        ((SceneParticles)items[curItem]).animSpeed = 1;
        ((SceneParticles)items[curItem]).setProperties(24);

        items[curItem++].enabled                          = true;

        itemOffsetParticlesElectricity                 = curItem;
        items[curItem]                          = new SceneParticles();
        // The electricity emitter has no sprite. Its look comes from the bolt colours set below.
        items[curItem].setType(0x08);
        ((SceneParticles)items[curItem]).subType = SceneParticles.SUB_TYPE_ELECTRICITY;
        ((SceneParticles)items[curItem]).create(16);
        ((SceneParticles)items[curItem]).setProperties(2);
        ((SceneParticles)items[curItem]).boltColor = 0xd0b8ff;
        ((SceneParticles)items[curItem]).boltEdgeColor = 0x7050af;

        items[curItem++].enabled                          = true;

        itemOffsetParticlesLeaves                 = curItem;
        items[curItem]                          = new SceneParticles();
        items[curItem].setType(0x06);
        ((SceneParticles)items[curItem]).subType = SceneParticles.SUB_TYPE_LEAVES;

        // Leaves use the world's particle sprite, so this needs the world sprites loaded.
        items[curItem].setSprite(worldSprites[WORLD_PARTICLESLEAF], 0, true);
        ((SceneParticles)items[curItem]).create(32);
        ((SceneParticles)items[curItem]).setProperties(9);
        items[curItem].gravity = 6;
        ((SceneParticles)items[curItem]).drag = 224;

        items[curItem++].enabled                          = true;
    }

    /**
     * Fills the 16 background slots. An optional wide strip is anchored at the bottom of the area
     * the half-speed camera can show, and randomly placed cloud frames fill the remaining slots.
     * That area is the view size plus half of what the map exceeds it by. For example, a
     * 5120-unit-tall map with a 1280-unit view gives (3840>>1)+1280 = 3200.
     */
    static void setupBackgroundItems() {
        int backHeight = ((mapRows<<8)-camBackgroundRect[3])>>1;
        backHeight += camBackgroundRect[3];
        int backWidth= ((mapCols<<8)-camBackgroundRect[2])>>1;
        backWidth += camBackgroundRect[2];

        backgroundItems = new SceneNode[16];
        int i = 0;
        if(worldSprites[WORLD_BG] != null) {
            int h = ((worldSprites[WORLD_BG].box[3]<<8)/TILE_PIXEL_HEIGHT);
            backHeight -= h;
            backgroundItems[i] = new SceneItem();
            backgroundItems[i].setType(SceneItem.TYPE_STATIC_REPEATER);
            backgroundItems[i].setPosition(0, backHeight, true);
            backgroundItems[i].setSprite(worldSprites[WORLD_BG], 0, false);
            // The strip repeats over the full int width, so it never runs out horizontally.
            backgroundItems[i].setRects(0, 0, Integer.MAX_VALUE, h, false);
            backgroundItems[i++].enabled = true;
        }
        if(worldSprites[WORLD_BGCLOUDS] != null) {
            // When the strip exists, clouds take the 15 remaining slots; otherwise they take all
            // 16.
            for(; i < backgroundItems.length; i++) {
                int frame = (random.nextInt() & 0x1ff) % worldSprites[WORLD_BGCLOUDS].frameCount;
                short [] r = worldSprites[WORLD_BGCLOUDS].getImageBoundingRect(frame);
                int frameWidth = (r[2]<<8)/TILE_PIXEL_WIDTH;
                int frameHeight = (r[3]<<8)/TILE_PIXEL_HEIGHT;

                // Each cloud is centred on a random point within the background area: half the
                // frame's size is subtracted from the random point.
                int xRandom = (((random.nextInt() & 0xff)*backWidth)>>8);
                frameWidth >>= 1; // / 2;
                int x = xRandom-frameWidth;
                int yRandom = (((random.nextInt() & 0xff)*backHeight)>>8);
                frameHeight >>= 1; // / 2;
                int y = yRandom-frameHeight;

                backgroundItems[i] = new SceneItem();
                backgroundItems[i].setType(SceneItem.TYPE_STATIC_OBJECT);
                backgroundItems[i].setPosition(x, y, true);
                backgroundItems[i].setSprite(worldSprites[WORLD_BGCLOUDS], frame, false);
                backgroundItems[i].enabled = true;
            }
        }
    }
    /**
     * Destroys and drops every level node. The items array itself is released, while
     * backgroundItems keeps its array with emptied entries until setupBackgroundItems replaces it.
     */
    private static void unloadLevel() {
        player = null;
        brickContainer = null;

        if(items != null) {
            for(int i= 0; i < items.length; i++) {
                if(items[i] == null) continue;
                items[i].destroy();
                items[i] = null;
            }
        }
        if(backgroundItems != null) {
            for(int i= 0; i < backgroundItems.length; i++) {
                if(backgroundItems[i] == null) continue;
                backgroundItems[i].destroy();
                backgroundItems[i] = null;
            }
        }
        items = null;
    }

    /**
     * Builds an achievement's caption as text1, then the appended number when it is 0 or more,
     * then text2. Each later part is written starting at Text.appendPos+1. Rows with -1, such as
     * the final level goals and the first robot, show no number.
     */
    static Object getAchievementText(int achievement) {
        int offset = achievement * ACHIEVEMENT_FIELD_COUNT;
        int text1  = ACHIEVEMENTS[offset + ACHIEVEMENT_TEXT1];
        int append = ACHIEVEMENTS[offset + ACHIEVEMENT_APPEND];
        int text2  = ACHIEVEMENTS[offset + ACHIEVEMENT_TEXT2];

        Object text = Text.assertTextSize(null, 
            (Text.getTextLength(text1) + 
            Text.getTextLength(text2) + 
            append) >= 0 ? 5 : 1);

        text = Text.copy(text1, text, 0);
        if (append >= 0) text = Text.convertNumber(append, 1 /* No comma */, text, Text.appendPos+1);
        text = Text.copy(text2, text, Text.appendPos+1);
        return text;
    }

    /**
     * Shows an achievement's value field as that many copies of one symbol frame in a grid, so a
     * value of 3 gives three symbols.
     */
    static Entity getAchievementValueEntity(int achievement, Sprite2Data symbol, int symbolFrame) {
        int offset = achievement * ACHIEVEMENT_FIELD_COUNT;
        int value  = ACHIEVEMENTS[offset + ACHIEVEMENT_VALUE];

        byte[] grid = new byte[value];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = (byte)symbolFrame;
        }
        Sprite2 s = new Sprite2(symbol);
        s.setGrid(grid, grid.length);
        return s;
    }

    /**
     * Raises a stat and unlocks every enabled achievement for that stat whose goal the new value
     * reaches for the first time. A value at or below the current one is ignored, so stats only
     * increase. Unlocking requires oldValue < goal <= value: going from 95 to 102 solid rows
     * unlocks the 100-row goal. Both final level goals share the top goal, so they unlock
     * together.
     */
    static void setStat(int stat, int value, boolean isEarned) {
        if (value <= gameStats[stat]) return;
        int oldValue = gameStats[stat];
        gameStats[stat] = value;
        gameStatsDirty = true;

        int unlocked = 0;
        // mask moves one bit per row, in step with i, so bit k always belongs to row k.
        for (int i = 0, mask = 1; i < ACHIEVEMENTS.length; i += ACHIEVEMENT_FIELD_COUNT, mask <<= 1) {
            if ((achievementsUnlocked & mask) != 0) continue; // Already achieved!
            if (stat != ACHIEVEMENTS[i + ACHIEVEMENT_STAT]) continue; // Wrong stat
            if (ACHIEVEMENTS[i + ACHIEVEMENT_DISABLED] != 0) continue; // Disabled
            int goal = ACHIEVEMENTS[i + ACHIEVEMENT_GOAL];
            if (oldValue >= goal || value < goal) continue;

            unlocked |= mask;
        }
        if (unlocked != 0) {
            achievementsUnlocked |= unlocked;

            // Earned unlocks play the jingle and show the achievement dialog, with flag 1024
            // raised so that update skips frames meanwhile. Restored ones only set their bits.
            if (isEarned) {
                playSoundNow(JINGLE_ACHIEVEMENT);
                game.set(1024, true);
                Dialog.showAchievements(game, 64, true, unlocked);
                game.set(1024, false);
            }
        }
        // Earned progress is saved right away. saveStats writes only when something changed.
        if (isEarned) {
            Game.saveStats();
        }
    }

    /**
     * Restores stats from storage slot 1, 4 bytes per stat in gameStats order. Each value goes
     * through setStat without earning, so achievement bits are rebuilt from goals crossed since
     * the values held in memory, which are zero when the game starts. With no stored data,
     * everything is reset to zero.
     */
    static void loadStats() {
        byte[] data = Storage.loadData(1);

        if (data != null) {
            achievementsUnlocked = 0;
            for (int i = 0, offset = 0; i < gameStats.length; i++, offset += 4) {
                setStat(i, Storage.parseInt(data, offset), false);
            }
        } else {
            for (int i = 0; i < gameStats.length; i++) {
                gameStats[i] = 0;
            }
            achievementsUnlocked = 0;
        }
        // The restore itself marked the stats dirty. Clearing the flag stops an immediate rewrite
        // of what was just read.
        gameStatsDirty = false;
    }

    /**
     * Writes every stat as 4 bytes into storage slot 1, in the layout loadStats reads, but only
     * when a change is pending.
     */
    static void saveStats() {
        if (gameStatsDirty == false) return;

        byte[] data = new byte[gameStats.length * 4];
        for (int i = 0, offset = 0; i < gameStats.length; i++, offset += 4) {
            Storage.getIntBytes(gameStats[i], data, offset);
        }
        Storage.saveData(1, data, 0, data.length);
        gameStatsDirty = false;
    }

    /**
     * Returns the first enabled item, in slot order, with the given class and type, or null.
     */
    static SceneNode getActiveItem(int classType, int type) {
        for(int i = 0; i < items.length; i++) {
            if(items[i] == null || !items[i].enabled) continue;
            if(items[i].classType == classType && items[i].type == type) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * Returns the first enabled crate of any of the three kinds, or null. The spawners use it to
     * keep one crate in play.
     */
    static SceneItem getActiveCrate() {
        for(int i = 0; i < items.length; i++) {
            if(items[i] != null && items[i].enabled && items[i].classType == SceneNode.CLASS_TYPE_ITEM) {
                if(items[i].type == SceneItem.TYPE_CRATE_BRICKCONFIG
                   || items[i].type == SceneItem.TYPE_CRATE_FILLER
                   || items[i].type == SceneItem.TYPE_CRATE_SHOES) {

                    return (SceneItem)items[i];
                }
            }
        }
        return null;
    }

    /**
     * Moves the tutorial's pending row in response to a player action. Actions count only after
     * the tutorial has started. The action is compared with the objective of row
     * tutorialNextState, which is the row on screen when nothing is pending. A match advances the
     * pending row by one; a mismatch jumps to that row's JUMP_IF_FALSE, if set. For example, on
     * row 3, placing a brick advances to row 4, while throwing the crate jumps back to row 2.
     */
    static void tutorialCheckState(int tutorialAction) {
        if(!tutorialMode || tutorialCurrentState < 0) return;

        int curState = tutorialCurrentState*TUTORIAL_NUM_VARS_PER_RULE;
        int allowed = tutorialStateRules[curState+TUTORIAL_STATE_ALLOWED];
        // The action is ignored when it equals the current row's allowed action. When the allowed
        // value is ANY, only the current row's objective counts. A value of -1 leaves every action
        // able to count.
        if((allowed == -1 || allowed != tutorialAction) &&
           (allowed != TUTORIAL_ACTION_ANY || tutorialStateRules[curState+TUTORIAL_STATE_OBJECTIVE] == tutorialAction) &&
           tutorialNextState >= 0) {
            int nextState = tutorialNextState*TUTORIAL_NUM_VARS_PER_RULE;
            if(tutorialAction == tutorialStateRules[nextState+TUTORIAL_STATE_OBJECTIVE]) {
                tutorialNextState++;
            } else if(tutorialStateRules[nextState+TUTORIAL_STATE_JUMP_IF_FALSE] != -1) {
                tutorialNextState = tutorialStateRules[nextState+TUTORIAL_STATE_JUMP_IF_FALSE];
            }
        }
    }

    /**
     * Runs the tutorial while the level is running. When the pending row differs from the shown
     * one and the game is on top, it shows the new row: row 0 asks whether to play the tutorial,
     * other rows show timed text. When a row is pending but a dialog is on top without flag
     * 2097152, that dialog is ended so the new row can appear. When nothing is pending, the
     * current row's timeout and item-spawning modes are applied.
     */
    private static void tutorialUpdate() {
        if(levelState != LEVEL_STATE_GAME_RUNNING) return;

        if(tutorialCurrentState != tutorialNextState) {
            if(Screen.rootEntity == game) {
                tutorialCurrentState = tutorialNextState;
                int curState = tutorialCurrentState*TUTORIAL_NUM_VARS_PER_RULE;
                // Running past the last row ends tutorial mode and stops both flashes.
                if(curState >= tutorialStateRules.length) {
                    tutorialMode = false;
                    flashTimerBit = 0;
                    flashStabilityBit = 0;
                    return;
                }

                // A crate-pickup objective is skipped when the player already holds a brick set.
                if(tutorialStateRules[curState+TUTORIAL_STATE_OBJECTIVE] == TUTORIAL_ACTION_PICKUP_CRATE && brickSetPicked) {
                    tutorialNextState++;
                    return;
                }
                int action = tutorialStateRules[curState+TUTORIAL_STATE_ACTION];
                flashTick        = 0;
                // Each new row restarts the flash counter and blinks only the meter or the timer
                // that its action names.
                flashStabilityBit = (action == TUTORIAL_MODE_FLASH_SHAKYMETER? 4:0);
                flashTimerBit        = (action == TUTORIAL_MODE_FLASH_TIMER? 4:0);
		
                // Row 0 asks the opening question. The first option moves to row 1, and the other
                // ends tutorial mode.
                if(curState == 0) {
                    game.onOff(1024, 524288);
                    if(Dialog.choice(65613, TUTORIAL_CHOICE, game, 0) == 78) {
                        tutorialNextState++;
                    } else {
                        tutorialMode = false;
                    }
                    game.set(1024, false);
                } else {
                   
                    DialogItem [] tutorialItems = new DialogItem[1];
                    tutorialItems[0] = new DialogItem();
                    tutorialItems[0].initStringItem(0, tutorialStateRules[curState+TUTORIAL_STATE_DIALOG_TEXT], 0);

                    // Rows with the suspend field keep update paused while their dialog is shown.
                    // Other rows let play continue under the dialog.
                    boolean tutorialGameSuspended = (tutorialStateRules[curState+TUTORIAL_STATE_SUSPEND_GAME] != 0);
                    int tutorialDialogTime = tutorialStateRules[curState+TUTORIAL_STATE_DIALOG_TIME];

                    Dialog tutorialDialog = new Dialog();
                    tutorialDialog.background = game;
                    tutorialDialog.initDialog(tutorialItems, null, -24, -1, (tutorialGameSuspended ? 0 : 524288), 0);
                    if(tutorialGameSuspended) game.onOff(1024, 524288);
                    
                    tutorialDialog.showDialog(true, tutorialDialogTime);

                    tutorialDialog.finishDialog(true);
                    if(tutorialGameSuspended) game.set(1024, false);
                    
                }
            } else if(Screen.rootEntity instanceof Dialog && !Screen.rootEntity.is(2097152)) {
                ((Dialog)Screen.rootEntity).endDialog(null, -1);
            }
        } else if(tutorialCurrentState >= 0) {
            int curState = tutorialCurrentState*TUTORIAL_NUM_VARS_PER_RULE;
            // Rows that continue on timeout advance once their dialog has closed and the game is
            // on top again.
            if(tutorialStateRules[curState+TUTORIAL_STATE_CONTINUE_ON_TIMEOUT]> 0) {
                if(Screen.rootEntity == game) {
                    tutorialNextState++;
                }
            }
            int action = tutorialStateRules[curState+TUTORIAL_STATE_ACTION];
            // While a row is current its mode keeps the needed item in play: crates from set 0 or
            // set 6, a shoes crate, a filler crate or a bomb, each dropped only when none is
            // active.
            if(action == TUTORIAL_MODE_THROW_CRATES_1) {
                if(getActiveCrate() == null) {
                    insertCrate(SceneItem.TYPE_CRATE_BRICKCONFIG, 0, 0, true);
                }
            } else if(action == TUTORIAL_MODE_THROW_CRATES_2) {
                if(getActiveCrate() == null) {
                    insertCrate(SceneItem.TYPE_CRATE_BRICKCONFIG, 6, 0, true);
                }
            } else if(action == TUTORIAL_MODE_THROW_CRATES_3) {
                // This mode drops a crate from map row 0 every 65 ticks, with a random set from 0
                // to 3, whether or not other crates are active.
                addSomethingTimer--;
                if(addSomethingTimer < 0) {
                    addSomethingTimer = 64;
                    insertCrate(SceneItem.TYPE_CRATE_BRICKCONFIG, random.nextInt()&3, 0, false);
                }
            } else if(action == TUTORIAL_MODE_THROW_SHOES) {
                if(getActiveCrate() == null && getActiveItem(SceneNode.CLASS_TYPE_ITEM, SceneItem.TYPE_CRATE_SHOES) == null) {
                    insertCrate(SceneItem.TYPE_CRATE_SHOES, 0, 0, true);
                }
            } else if(action == TUTORIAL_MODE_THROW_FILLER) {
                if(getActiveCrate() == null) {
                    insertCrate(SceneItem.TYPE_CRATE_FILLER, 0, 0, true);
                }
            } else if(action == TUTORIAL_MODE_THROW_BOMB) {
                if(getActiveItem(SceneNode.CLASS_TYPE_ITEM, SceneItem.TYPE_BOMB) == null) {
                    insertBombInLevel();
                }
            }
        }
    }

    static boolean tutorialGameSuspended;

    /**
     * Prepares the level currentLevel at levelDifficulty. It clears the old level, saves progress,
     * copies the level settings, reloads world sprites if the world changed, and loads the level
     * package. It then deepens the map, builds the background and centres the camera on the
     * player. The progress budget is split into eighths: one for the save, five for a world
     * package, and the rest for the level package. The level starts in STARTING with a new timer.
     */
    private static void loadLevel(int advanceProgress) throws IOException {
        game.onOff(2, 524288);
        unloadLevel();
        System.gc();

        focus         = FOCUS_GAME; 
        focusPausedReturn = 0;
        
        itemOffsetRobot01 = itemOffsetRobot02 = 0;
        levelCollapseCount = 0;

        int worldAdvanceProgress;

        int dAdvance = advanceProgress/8;

        // Level 0 saves nothing, so a new game leaves no save until the first level is completed.
        if(currentLevel > 0) saveGame();
        advanceProgress -= Screen.advanceProgress (dAdvance);

        // Level settings.
        int curLevelIndex = currentLevel*LEVEL_SETTINGS_STRIDE;
        levelAddItemTimeBase     = LEVEL_SETTINGS[levelDifficulty][(curLevelIndex + LEVEL_ADD_TIME)];
        levelItemsAllowed         = LEVEL_SETTINGS[levelDifficulty][(curLevelIndex + LEVEL_EXTRA_ITEMS)];
        levelBombRandomThresh = LEVEL_SETTINGS[levelDifficulty][(curLevelIndex + LEVEL_BOMB_RANDOM)];
        levelDepth                 = LEVEL_SETTINGS[levelDifficulty][(curLevelIndex + LEVEL_DEPTH)];
        levelWidth                 = LEVEL_SETTINGS[levelDifficulty][(curLevelIndex + LEVEL_WIDTH)];
        // The table time is scaled by 20 into ticks. At 10 ticks per HUD second, each table unit
        // is 2 seconds.
        levelTimeTotal         = LEVEL_SETTINGS[levelDifficulty][curLevelIndex + LEVEL_TIME]*20;
        levelNumBrickBindings = LEVEL_SETTINGS[levelDifficulty][curLevelIndex + LEVEL_NUM_VALID_TILES];
        levelRespawnTimer = LEVEL_SETTINGS[levelDifficulty][curLevelIndex + LEVEL_RESPAWN_TIMER];

        // Four worlds spread over LEVEL_COUNT levels. With 16 levels, indexes 0..3 are world 0 and
        // 12..15 are world 3.
        levelWorld        = (currentLevel*4)/LEVEL_COUNT;

        levelTimer        = levelTimeTotal;

        // World sprites, the world colour and tile collision bits are rebuilt only when the world
        // changes. Skipping them keeps those of the previous level.
        if(loadedWorld != levelWorld) {
            if(loadedWorld >= 0) {
                for(int i = 0; i < worldSprites.length; i++) worldSprites[i] = null;
            }
            worldAdvanceProgress = dAdvance * 5;
            Storage pak = Storage.loadPackage("/w" + levelWorld, null, false, worldAdvanceProgress);
            advanceProgress -= worldAdvanceProgress;
            pak.getFiles(Storage.TYPE_SPRITE2, 0, worldSprites);
            if(worldSprites[WORLD_BG] != null) {
                WORLD_BACK_COLOR[levelWorld] = worldSprites[WORLD_BG].getPixel(1, 0, 0);
                System.out.println("Backcolor world "+levelWorld+" is 0x"+Integer.toHexString(WORLD_BACK_COLOR[levelWorld]).toUpperCase());
            }
            // One bit is set for each tile index listed in the collidable sequence. collidingMap
            // tests these bits.
            tileCollisionFlags = 0;
            if(worldSprites != null) {
                byte [] collidableTiles = worldSprites[WORLD_TILES].frameSequences[WORLD_TILES_COLLIDABLE_SEQUENCE];
                for(int i = 0; i < collidableTiles.length; i++) {
                    tileCollisionFlags |= 1<<collidableTiles[i];
                }
            }
            loadedWorld = levelWorld;
        }

        // The first timed drop in a level comes after 21 ticks.
        addSomethingTimer        = 20;

        levelState = LEVEL_STATE_STARTING;
        brickSetPicked = false;

        // The level package is chosen by the level's width setting: "/l0" or "/l1".
        Storage.loadPackage("/l" + levelWidth, null, false, advanceProgress);

        // Set the level progress bar to its end point.
        Screen.endProgress (true);

        // fixMapDepth runs after the level package, because it edits the map data and moves the
        // brick container.
        fixMapDepth();

        setupBackgroundItems();
        camTrackNode = player;

        // The camera starts centred on the player, and updateCamera then moves and clamps it
        // within the map.
        camX = camTrackNode.posX-(camRect[2] >> 1);
        camY = camTrackNode.posY-(camRect[3] >> 1);
        updateCamera();
        timerMinutes = timerSeconds = 0;
        soundToPlay = -1;
        activeCheat = 0;

        flashTick = flashTimerBit = flashStabilityBit = 0;
        gameScoreCnt = 0;
        updateGameScoreText();
        
        game.set(2, false);
        // Reports the new level to the tutorial, as the last step once the level is ready.
        tutorialCheckState(TUTORIAL_ACTION_NEW_LEVEL);
    }

    private static final int PROJECTION_DEPTH = 5;

    static SceneNode camTrackNode;

    /**
     * Loads the table for the current difficulty. If gameScore beats the last entry, the player's
     * name is asked for and the score is inserted in order. Returns whether it was inserted. The
     * caller saves the table with saveHighScores.
     */
    static boolean handleHighScore() throws IOException {
        loadHighScores(levelDifficulty, 0);

        boolean newHighscore;

        int i = highscoreValues.length-1;

        if(gameScore > highscoreValues[i]) {
            Object highScorePushedOut = highscoreNames[i];

            // Entries below the score are shifted down one place, and a tie goes below the
            // existing entry. For example, 6500 against 10000, 8000, 7000, 6000 and lower shifts
            // the 6000 entry and those below it, then lands at index 3. i never goes below 0.
            for(int c = i-1; i > 0 && highscoreValues[c] < gameScore; i--, c--) {
                highscoreValues[i] = highscoreValues[c];
                highscoreNames[i] = highscoreNames[c];
            }

            Dialog.playMenuMusic();
            highscoreName = Dialog.showEnterHighscores(null, 256, highscoreName);
            highscoreValues[i] = gameScore;
            // The last entry's name buffer, pushed off the table, is cleared and reused for the
            // new name.
            Text.clear(highScorePushedOut, 0, -1);
            highscoreNames[i] = Text.copy(highscoreName, highScorePushedOut, 0);

            highscoreIsDirty = true;
            highscoreIsDefault = false;
            newHighscore = true;
        } else {
            newHighscore = false;
        }

        return newHighscore;
    }

    /**
     * Starts a fresh game at level 0 in tutorial mode. The tutorial rows reset so that row 0 is
     * shown first. When resetSave is true, the saved game in storage slot 0 is deleted.
     */
    static void resetGame(int difficulty, boolean resetSave) {
        tutorialMode         = true;
        currentLevel         = 0;
        levelWorld        = 0;
        levelDifficulty = difficulty;
        gameScore        = 0;
        tutorialCurrentState         = -1;
        tutorialNextState         = 0;
        flashStabilityBit = 0;
        flashTimerBit = 0;
        if (resetSave) Storage.deleteData(0);
    }

    /**
     * Resets to normal difficulty with the tutorial on. A stored save of exactly 6 bytes then
     * restores the level, difficulty and score, and turns the tutorial off.
     */
    static void loadGame() {
        resetGame(1, false);
        
        byte [] buf = Storage.loadData(0);
        // The layout is the one saveGame writes: byte 0 level, byte 1 difficulty, bytes 2..5
        // score.
        if(buf != null && buf.length == 6) {
            currentLevel            = Storage.convertByte(buf[0]);
            levelDifficulty    = Storage.convertByte(buf[1]);
            gameScore        = Storage.parseInt(buf, 2);
            tutorialMode        = false;
            levelWorld        = (currentLevel*4)/LEVEL_COUNT;
        }

    }
    /**
     * Stores the current level, difficulty and score in storage slot 0. The level and difficulty
     * are narrowed to one byte each.
     */
    static void saveGame() {
        byte [] buf = new byte[6];
        buf[0] = (byte)currentLevel;
        buf[1] = (byte)levelDifficulty;
        Storage.getIntBytes(gameScore, buf, 2);
        Storage.saveData(0, buf, 0, buf.length);
    }

    /**
     * One counter per STAT index, stored by saveStats. gameStatsDirty marks values that have not
     * been written yet.
     */
    static int[] gameStats = new int[STAT_COUNT];
    static boolean gameStatsDirty = false;

    /**
     * Loads a difficulty's table from storage slot difficulty+2, only when it is not the one
     * already held. Each entry is an int followed by a text. A read error leaves that entry as it
     * was. With no stored data, the default table is installed unless it is already in place. The
     * progress budget is advanced whether or not anything was read.
     */
    static void loadHighScores(int difficulty, int advanceProgress) {
        if (difficulty != loadedHighscore) {
            final byte[] data = Storage.loadData(difficulty + 2);
            if (data != null){
                final ByteArrayInputStream bis = new ByteArrayInputStream(data);

                for(int i = 0; i < highscoreValues.length; i++) {
                    try {
                        highscoreValues[i] = Storage.readInteger(bis);
                        highscoreNames[i]  = Text.read(bis);
                    } catch (IOException e) {}
                }

                highscoreIsDefault = false;
            } else if (!highscoreIsDefault) {
                for(int i = 0; i < highscoreValues.length; i++) {
                    highscoreValues[i]                 = DEFAULT_HIGHSCORE[i];
                    Text.clear(highscoreNames[i], 0/* font */, -1);
                    highscoreNames[i]         = Text.convertString(DEFAULT_HIGHSCORE_NAMES[i], highscoreNames[i], 0 /* start */, 0 /* font */);
                }

                highscoreIsDefault = true;
            }

            highscoreIsDirty = false;
            loadedHighscore = difficulty;
        }

        Screen.advanceProgress (advanceProgress);
    }

    /**
     * Writes the table held in memory back to the slot of loadedHighscore, in the layout
     * loadHighScores reads, only when an entry changed. The progress budget is advanced in both
     * cases.
     */
    static void saveHighScores(int advanceProgress) {
        if (!highscoreIsDirty) {
            Screen.advanceProgress (advanceProgress);
            return;
        }

        final ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
        for(int i = 0; i < highscoreValues.length; i++) {
            try {
                Storage.writeInteger(bos, highscoreValues[i]);
                Text.write(bos, highscoreNames[i], 0, Text.getTextLength(highscoreNames[i]));
            } catch (IOException e) {}
        }

        byte[] data = bos.toByteArray();
        // The slot number comes from the difficulty last loaded, not from levelDifficulty, so the
        // table is written to the slot it was read from.
        Storage.saveData(loadedHighscore + 2, data, 0, data.length);

        highscoreIsDirty = false;
        highscoreIsDefault = false;
        Screen.advanceProgress (advanceProgress);
    }
}
