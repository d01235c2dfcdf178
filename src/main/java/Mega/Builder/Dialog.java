/*
 * Implements a framed, scrollable box of DialogItems driven by soft keys and navigation keys, plus
 * the static screens built from it: main menu, pause menu, options, help, about, achievements,
 * high scores, name entry, language choice, more-games and game-over prompts. A caller builds a
 * Dialog with initDialog, initMenu or initCaptionDialog, may pick an item with setSelectedIndex,
 * then calls showDialog, which hands the entity to Screen and returns the command that update
 * stored through endDialog; finishDialog then clears the soft-key labels. Layout is computed in
 * initDimensions and redone whenever Screen's mode-change counter moves. All instances share
 * static state: sprites from the menu package, a drifting tile background and brick particle
 * systems painted when no background entity is set, so loadResources must run before such a dialog
 * is painted.
 */
package Mega.Builder;

import java.io.IOException;

/**
 * Each instance keeps one layout: box geometry from initDimensions, a vertical stack of items
 * scrolled by contentPos, and the commands bound to the two soft keys.
 */
final class Dialog extends Entity {

    /** Color of scrollbar background. */
    static final int[] SCROLLBAR_BACK_COLOR = {
            0x182A,
            0x183100,
            0x4A0800,
            0x291808,
    };

    /** Color of the scrollbar thumb when Screen.anim is 0. */
    static final int[] SCROLLBAR_COLOR1 = {
            0x0D6BA6,
            0x527B29,
            0xB51810,
            0x7B6342,
    };

    /** Color of the scrollbar thumb when Screen.anim is not 0. */
    static final int[] SCROLLBAR_COLOR2 = {
            0x1081C8,
            0x629432,
            0xD71813,
            0x947850
    };

    /** Width of the dialog's scrollbar. */
    static final int SCROLLBAR_WIDTH = 8;

    /** Color of a dialog's frame. */
    static final int FRAME_COLOR = 0xFFFFFF;

    private static final boolean GUI_PARTICLES = true;

    /** Color of the fade effect. */
    static final int FADE_COLOR = 0;

    /** Color of the box's background. */
    public static final int[] COLOR_BOX_BACKGROUND = {
            0x114570,
            0x3A5117,
            0x801B15,
            0x5E4C24,
    };

    /** Thickness of a dialog's frame. */
    static final int FRAME_THICKNESS = 2;

    /** Frame thickness + frame thickness. */
    static final int FRAME_THICKNESS_X2 = FRAME_THICKNESS + FRAME_THICKNESS;

    /**
     * Height in pixels of the line under the title and of the lines above and below the logo
     * strip; paintOverlay also subtracts it from the scrollbar thumb and its travel.
     */
    static final int TITLE_UNDERLINE = 2;

    /**
     * Gap added above and below the title text, and at the top or bottom of the screen when Screen
     * reports no soft-key space there.
     */
    static final int BOX_MARGIN = 6;

    static final int BOX_MARGIN_X2 = BOX_MARGIN + BOX_MARGIN;

    /**
     * Padding inside the box around the item stack; it is added twice to both contents dimensions,
     * and it offsets the first item and the left edge of left-aligned items.
     */
    static final int CONTENTS_MARGIN = 6;

    static final int CONTENTS_MARGIN_X2 = CONTENTS_MARGIN + CONTENTS_MARGIN;

    /** Text ids of the main menu entries; -1 leaves a slot empty. */
    static final int[] MAIN_MENU = new int[]{
            29,
            20,
            4,
            40,
            59,
            22,
            -1,
            3,
    };

    /**
     * Slot of MAIN_MENU that holds -1, which initMenu turns into an empty (null) item that
     * navigation skips.
     */
    static final int MORE_GAMES_MAIN_MENU_INDEX = 6;

    /** List of pause menu options. */
    private static final int[] PAUSE_MENU = new int[]{
            13,
            20,
            4,
            12,
    };

    /** List of pause menu options including tutorial skip. */
    private static final int[] PAUSE_MENU_TUTORIAL = new int[]{
            13,
            79,
            20,
            4,
            12,
    };

    /** Difficulty menu. */
    private static final int[] DIFFICULTY_MENU = {
            37,
            38,
            39,
    };

    /** List of menu options shown when a saved game exists. */
    private static final int[] RESUME_SAVED_GAME_MENU = new int[]{
            13,
            30,
    };

    /** Menu to get a yes/no option. */
    static final int[] YES_NO = {
            18,
            19,
    };

    /** Menu to get a no/yes option. */
    static final int[] NO_YES = {
            19,
            18,
    };

    /**
     * Slot indices into the sprites array filled from the menu package: slot 0 holds the
     * background tiles, slots 1 to 4 the brick sprites for the four particle systems and slot 5
     * the logo, giving SPRITE_COUNT = 6 and SPRITE_BRICK_COUNT = 4 - 0 = 4.
     */
    private static final int SPRITE_BACK_TILES = 0;

    private static final int SPRITE_BRICKS1 = SPRITE_BACK_TILES + 1;

    private static final int SPRITE_BRICKS2 = SPRITE_BRICKS1 + 1;

    private static final int SPRITE_BRICKS3 = SPRITE_BRICKS2 + 1;

    private static final int SPRITE_BRICKS4 = SPRITE_BRICKS3 + 1;

    private static final int SPRITE_BRICK_COUNT = SPRITE_BRICKS4 - SPRITE_BACK_TILES;

    private static final int SPRITE_LOGO = SPRITE_BRICKS4 + 1;

    private static final int SPRITE_COUNT = SPRITE_LOGO + 1;

    /**
     * Index of the sprite read from the win or lose package in showGameOverRetry.
     */
    private static final int ID_GAMEOVER_SPRITE = 0;

    private static final int ID_GAMEOVER_MUSIC = 1;

    /**
     * Cap on the cursor position in showEnterHighscores, so at most 16 characters can be appended;
     * erasing lowers the cursor again.
     */
    private static final int MAX_NAME_LENGTH = 16;

    private static final int TRANSITION_START = 304;

    /**
     * Index of the main-menu entry last selected; being static, it restores the highlight each
     * time the menu is shown, across calls to showMainMenu.
     */
    private static int mainMenuSelection = 0;

    /** Boolean indicating if the graphics for the dialog boxes are loaded. */
    static boolean isResourceLoaded() {
        // Loaded means loadResources has filled the sprite array and unloadResources has not
        // dropped it since.
        return (sprites != null);
    }

    /**
     * Loads the resources necessary for the dialog boxes.
     * @param advanceProgress The allotted amount of progress.
     * @throws IOException In case of an error.
     */
    static void loadResources(final int advanceProgress) throws IOException {
        // The package is opened with the caller's share of the loading progress; all sprite slots
        // are then read in one call starting at SPRITE_BACK_TILES, so each slot constant is the
        // file's position counted from that start.
        final Storage pak = Storage.loadPackage("/menu", null, false, advanceProgress);
        sprites = new Sprite2Data[SPRITE_COUNT];
        pak.getFiles(Storage.TYPE_SPRITE2, SPRITE_BACK_TILES, sprites);

        // Menu music and beep sound.
        Sound.loadSound(Game.MUSIC_MENU, pak, 20);
        Sound.loadSound(Game.SFX_MENU_BEEP, pak, 20);
        // Background stuff.
        initBackground();
    }

    /**
     * Sizes the scrolling tile map and the particle camera to the current screen; it runs after
     * loading and again after a screen mode change or rotation. It does nothing until the sprites
     * are loaded, and it resets drift velocity and timer but keeps the scroll position.
     */
    static void initBackground() {
        if (sprites != null) {
            if (sprites[SPRITE_BACK_TILES] != null) {
                // Unit sizes are the tile size in fixed point with BACKGROUND_POS_SHIFT (4)
                // fractional bits, matching backgroundPosX and backgroundPosY: a 16-pixel tile
                // gives a unit of 256.
                backgroundUnitWidth = sprites[SPRITE_BACK_TILES].box[2] << BACKGROUND_POS_SHIFT;
                backgroundUnitHeight = sprites[SPRITE_BACK_TILES].box[3] << BACKGROUND_POS_SHIFT;
                // Two extra columns and rows cover the partial tiles at both edges, since painting
                // starts one tile left of and above the screen; a 240-pixel-wide screen with
                // 16-pixel tiles gives 240 / 16 + 2 = 17 columns.
                backgroundTileMapWidth = (Screen.width / sprites[SPRITE_BACK_TILES].box[2]) + 2;
                backgroundTileMapHeight = (Screen.height / sprites[SPRITE_BACK_TILES].box[3]) + 2;
                int backMapSize = backgroundTileMapWidth * backgroundTileMapHeight;
                // The map is reallocated only when its size changes; every cell is then set to the
                // current world's tile so the background starts uniform.
                if (backgroundMap == null || backgroundMap.length != backMapSize) {
                    backgroundMap = new int[backMapSize];
                }
                for (int i = 0; i < backgroundMap.length; ++i) {
                    backgroundMap[i] = Game.levelWorld;
                }
                backgroundVelX = 0;
                backgroundVelY = 0;
                backgroundTimer = 0;
            }
            if (sprites[SPRITE_BRICKS1] != null) {
                // The particle systems are built once and kept across calls; only the camera
                // rectangle below is recomputed each time.
                if (brickParticles == null) {
                    brickParticles = new SceneParticles[SPRITE_BRICK_COUNT];
                    for (int i = 0; i < brickParticles.length; ++i) {
                        brickParticles[i] = new SceneParticles();
                        brickParticles[i].setType(SceneParticles.TYPE_MENU_BRICKS);
                        brickParticles[i].create(16);
                        // System i draws sprite SPRITE_BRICKS1 + i, so all four brick sprites are
                        // in use; paintParticles later splits the systems into two layers of two.
                        brickParticles[i].setSprite(sprites[SPRITE_BRICKS1 + i], 0, false);
                        brickParticles[i].drag = 245;
                        brickParticles[i].animSpeed = 2;
                        brickParticles[i].gravity = 3;
                        brickParticles[i].setProperties(27);
                        brickParticles[i].setPosition(0, 0, true);
                        brickParticles[i].enabled = true;
                    }
                }
                // The camera rectangle holds the screen size in tile units with 8 fractional bits,
                // then half of each in slots 4 and 5; showDialog installs it as Game's camera when
                // the dialog paints the menu backdrop.
                camRect[2] = (Screen.width << 8) / Game.TILE_PIXEL_WIDTH;
                camRect[3] = (Screen.height << 8) / Game.TILE_PIXEL_HEIGHT;
                camRect[4] = camRect[2] >> 1;
                camRect[5] = camRect[3] >> 1;
            }
        }
    }

    /** Releases the resources needed for dialog boxes. */
    static void unloadResources() {
        // Dropping the array makes isResourceLoaded false, so showMainMenu and showEnterHighscores
        // load the package again on their next call.
        sprites = null;
        // Menu music and beep sound.
        Sound.unloadSound(Game.MUSIC_MENU, true);
        Sound.unloadSound(Game.SFX_MENU_BEEP, true);
        // Background stuff.
        backgroundMap = null;
        // The particle systems are released with the map; initBackground builds new ones after the
        // next load.
        brickParticles = null;
    }

    /**
     * Class constructor.
     */
    Dialog() {
        super();
    }

    // Position indices

    /** Dialog positions. */
    static final int POSITION_COUNT = 4;

    /** Box position: destination. */
    static final int DESTINATION = 0;

    /** Box position: origin. */
    static final int ORIGIN = 1;

    /** Dialog is on screen. */
    static final int ON_SCREEN = 2;

    /** Dialog is collapsed. */
    static final int COLLAPSED = 3;

    /** Number of animation positions for the dialog's contents. */
    static final int CONTENT_POSITION_COUNT = 2;


    // Dialog Instance Members

    /** Current position of dialog box. */
    int boxPosition = Dialog.ON_SCREEN;

    /** X-position of the dialog box's left edge. */
    int boxX;

    /** Y-position of the dialog box's vertical center. */
    int boxY;

    /** Width of the dialog box. */
    int boxWidth;

    /** Height of the dialog box. */
    int boxHeight;

    /** Y-position of contents. */
    int contentPos;

    /** Width of contents. */
    private int contentsWidth = 0;

    /** Height of contents. */
    private int contentsHeight = 0;

    /** Distance the contents can be scrolled. */
    private int scrollVolume = 0;

    /** Size of dialog page */
    private int page = 0;

    /** Color of the dialog box frame. */
    int frameColor;

    /** Color of the dialog box background. */
    int boxColor;

    /** Contents of dialog. */
    DialogItem[] items = null;

    /** Main title/header of dialog. */
    private DialogItem title = null;

    /** Selected dialog item. */
    private int selectedIndex;

    /** Command on left soft key. */
    private int leftCmd = -1;

    /** Command on right soft key. */
    private int rightCmd = -1;

    /** Choice item, selected at the end of a dialog. */
    private DialogItem resultItem = null;

    /** Value of the choice taken at the end of a dialog. */
    private int result = -1;

    /** Entity painted behind the dialog, or null to paint the menu background. */
    Entity background = null;

    int[] backColorAnim;

    int[] boxHeightAnim;

    int[] frameColorAnim;

    int[] contentPosAnim;
    /**
     * Value of Screen.screenModeChangeCounter when the layout was last computed; update and
     * showDialog compare it to redo initDimensions and initBackground after a mode change.
     */
    int initScreenModeChangeCount = 0;

    /**
     * Reset to 0 by initDimensions; update raises bit 1 once bit 2097152 is set and this is 0.
     */
    private int transitionFactor = 0;

    private int contentTransitionFactor = 0;

    /**
     * Pixels inserted between consecutive non-null items, both in the layout sums and while
     * painting; no gap is added before the first item.
     */
    private int itemSpacing = 0;

    /**
     * Initializes the dialog and computes its dimensions.
     * @param contents The dialog items.
     * @param titleItem The title item, or null.
     * @param cmd0 Command for the left side key.
     * @param cmd1 Command for the right side key.
     * @param flags Flags.
     * @param itemSpacing The amount of spacing between items.
     */
    void initDialog(final DialogItem[] contents, final DialogItem titleItem,
                    final int cmd0, final int cmd1, final int flags, final int itemSpacing) {
        // reset is called before set(flags, true), so the requested bits are applied last.
        reset();
        set(flags, true);
        this.items = contents;
        this.title = titleItem;

        this.leftCmd = cmd0;
        this.rightCmd = cmd1;

        this.itemSpacing = itemSpacing;

        // No item selected yet.
        selectedIndex = -1;

        // The box starts on screen when any bit of 132096 is set in the flags, otherwise
        // collapsed; showDialog moves it on screen either way.
        boxPosition = isAnyOf(132096) ? ON_SCREEN : COLLAPSED;

        // Layout comes last because it reads items, title and itemSpacing set above; selectedIndex
        // is -1 here, so no scrolling to an item happens.
        initDimensions();
    }

    /**
     * Displays a simple caption dialog.
     * @param text The dialog text string.
     * @param cmd0 Command for the left side key.
     * @param cmd1 Command for the right side key.
     * @param flags Flags.
     */
    void initCaptionDialog(final int text, final int cmd0, final int cmd1, final int flags) {
        // The single item gets id 0 and the given text id; its 1024 bit makes paintOverlay center
        // it horizontally.
        final DialogItem item = new DialogItem();
        item.initStringItem(0, text, 1024);
        initDialog(new DialogItem[] { item }, null, cmd0, cmd1, flags, 0);
    }

    /**
     * Title items are built like caption items; paintOverlay checks the same 1024 bit on the title
     * to center it.
     */
    static DialogItem createTitleItem(final int title) {
        final DialogItem titleItem = new DialogItem();
        titleItem.initStringItem(0, title, 1024);
        return titleItem;
    }

    /** Returns the maximum wrap width for dialog text. */
    static int fullWrapWidth() {
        // Leaves 36 pixels of the screen width free of text: 240 - 36 = 204 on a 240-pixel screen,
        // and with the contents margin added the widest interior becomes 216.
        return Screen.width - 36;
    }

    int getTitlePixelHeight() {
        // Title text height plus the margin above and below it and the underline: a 14-pixel title
        // takes 14 + 12 + 2 = 28 pixels; 0 without a title.
        return (title != null) ? title.getPixelHeight() + BOX_MARGIN_X2 + TITLE_UNDERLINE : 0;
    }

    int getTitlePixelWidth() {
        // Title text width plus a margin on each side, so a wide title can widen the box; 0
        // without a title.
        return (title != null) ? title.getPixelWidth() + BOX_MARGIN_X2 : 0;
    }

    /**
     * Computes box size and position from the screen, the title and the measured items, then
     * clamps the scroll state. items must be set (slots may be null), and with flag 256 the logo
     * sprite must be loaded.
     */
    void initDimensions() {
        initScreenModeChangeCount = Screen.screenModeChangeCounter;

        final int maxContentWidth = fullWrapWidth();

        // Initialize title height.
        if (title != null) {
            title.initDimensions(maxContentWidth);
        }

        // Soft-key space is refreshed before being read below for the available band.
        Screen.computeSoftSpace();

        final int titleHeight = getTitlePixelHeight();
        final int titleWidth = getTitlePixelWidth();

        // Initialize boxHeight and boxY.
        // Leave a margin at the top/bottom if there are no soft spaces.
        int availableTop = Screen.top + Screen.softSpaceTop;
        // With flag 256 a logo strip is reserved above the box, only when the logo is no taller
        // than a quarter of the screen height; paint uses the same test, so space is kept exactly
        // when the logo is drawn. The strip is the logo plus a margin and both frame lines.
        if (is(256) && ((sprites[SPRITE_LOGO].box[3]) <= (Screen.height >> 2))) {
            availableTop += sprites[SPRITE_LOGO].box[3] + BOX_MARGIN + FRAME_THICKNESS_X2;
        }
        if (Screen.softSpaceTop == 0) {
            availableTop += BOX_MARGIN;
        }

        int availableBottom = Screen.bottom - Screen.softSpaceBottom;
        if (Screen.softSpaceBottom == 0) {
            availableBottom -= BOX_MARGIN;
        }

        // Example: a 320-pixel screen with 20 pixels of soft space at top and bottom gives
        // availableTop 20 and availableBottom 300, so availableHeight 280; with a 28-pixel title
        // the interior may be at most 280 - 4 - 28 = 248.
        final int availableHeight = availableBottom - availableTop;
        int boxInteriorHeight = availableHeight - FRAME_THICKNESS_X2 - titleHeight;
        int boxInteriorWidth = maxContentWidth + CONTENTS_MARGIN_X2;
        int minimumInteriorWidth = Screen.width >> 1;

        // Initialize contents.
        for (int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                items[i].initDimensions(maxContentWidth);
            }
        }
        // The contents are a vertical stack, so height sums the items plus spacing and width takes
        // the widest item; both include the contents margin on each side.
        contentsHeight = getContentsHeight(false) + CONTENTS_MARGIN_X2;
        contentsWidth = getContentsWidth(false) + CONTENTS_MARGIN_X2;

        // If the title is wider than the contents, expand.
        if (contentsWidth < titleWidth) {
            contentsWidth = titleWidth;
        }

        // Unless this is a full-size dialog, fit the box to the contents.
        if (!is(512)) {
            // Without flag 512 the box shrinks to the contents but never below half the screen
            // width: on a 240-pixel screen, 100-pixel contents give an interior width of 120. With
            // flag 512 the full interior size is kept.
            if (contentsWidth < boxInteriorWidth) {
                boxInteriorWidth = contentsWidth;
            }
            if (contentsHeight < boxInteriorHeight) {
                boxInteriorHeight = contentsHeight;
            }
            if (boxInteriorWidth < minimumInteriorWidth) {
                boxInteriorWidth = minimumInteriorWidth;
            }
        }

        // Initialize properties.
        frameColor = FRAME_COLOR;
        // This and the other four-entry color tables are indexed by Game.levelWorld, so that value
        // must stay in 0 to 3 whenever a dialog is laid out or painted.
        boxColor = COLOR_BOX_BACKGROUND[Game.levelWorld];

        // Box dimensions add the frame on both sides and the title; boxY below is the vertical
        // center, so the box is centered in the available band.
        boxHeight = boxInteriorHeight + FRAME_THICKNESS_X2 + titleHeight;
        boxWidth = boxInteriorWidth + FRAME_THICKNESS_X2;

        // Initialize contentPos.
        scrollVolume = contentsHeight - boxInteriorHeight;

        // Put scrollbar on.
        if (scrollVolume > 0 && !is(262144)) {
            // Overflowing contents (scrollVolume is contents minus interior height, e.g. 250 - 100
            // = 150) get a scrollbar column unless bit 262144 is set.
            boxWidth += SCROLLBAR_WIDTH;
        } else {
            // Without overflow, or with bit 262144, scrollVolume is forced to 0, so the contents
            // cannot scroll and mustScroll reports false.
            scrollVolume = 0;
        }

        // Position the box and contents.
        boxX = Screen.hMiddle - (boxWidth >> 1);
        boxY = (availableHeight >> 1) + availableTop;
        contentPos = 0;
        transitionFactor = 0;
        contentTransitionFactor = 0;
        // A page step is the interior height less both margins and one line of the first font, so
        // a page scroll leaves one line of overlap: 200 - 12 - 14 = 174.
        page = boxInteriorHeight - CONTENTS_MARGIN_X2 - Text.lineHeight[0];
        setBoxPos(boxPosition);
        // Re-applies the scroll for the selected item, since contentPos was just reset to 0; from
        // initDialog selectedIndex is -1 and nothing moves.
        scrollToItem(selectedIndex, false);

        set(4194304, true);
    }

    void setBoxPos(final int pos) {
        boxPosition = pos;
    }

    /**
     * Like setBoxPos, this only stores the position index, one of DESTINATION to COLLAPSED.
     */
    void moveBox(final int pos) {
        boxPosition = pos;
    }

    /**
     * Raises bit 1 and then yields until bit 2 is set, so another thread must set that bit or the
     * call never returns. A dialog already carrying bit 1 returns at once.
     */
    void destroy() {
        if (!is(1)) {
            set(1, true);
            while (!is(2)) {
                Thread.yield();
            }
        }
    }

    void finishDialog(final boolean modal) {
        // With bit 524288 a soft key whose command is -1 keeps its label, matching update, which
        // also skips labels for unused commands; otherwise both labels are cleared to -1.
        final boolean leaveUnusedCommands = is(524288);
        if (!leaveUnusedCommands || leftCmd != -1) {
            Screen.setSoftkeyLabel(0, -1);
        }
        if (!leaveUnusedCommands || rightCmd != -1) {
            Screen.setSoftkeyLabel(1, -1);
        }
        if (modal && result != -1) {
            // Clear key clicks so the buttons don't get handled again in Dialog.update() when the modal is quit.
            Screen.resetKeyClickedState();
        }
    }

    /**
     * Shows a modal dialog.
     * @param modal If the dialog is modal.
     * @param duration Duration of the dialog in milliseconds.
     * @return The command code to indicate the choice taken.
     */
    int showDialog(final boolean modal, final int duration) {
        // result is cleared first, so a non-modal call always returns -1 and a modal one returns
        // the command stored by endDialog, or -1 if none was stored.
        result = -1;
        // A dialog built before a screen mode change is laid out again before it is shown.
        if (initScreenModeChangeCount != Screen.screenModeChangeCounter) {
            initDimensions();
            initBackground();
        }
        // When this dialog paints the menu backdrop, Game's camera is switched to camRect at
        // position 0,0 before painting starts.
        if (background == null && !is(2048)) {
            Game.currentCameraRect = camRect;
            Game.currentCameraX = 0;
            Game.currentCameraY = 0;
        }

        // Show box.
        set(2097152, false);
        moveBox(ON_SCREEN);

        if (modal) {
            // Clicks from before the dialog opened are dropped so they cannot trigger a command at
            // once.
            Screen.resetKeyClickedState();
            Screen.show(this, Screen.FRAME_MS, 1, duration);
        }
        return result;
    }

    /**
     * Ends dialog.
     * @param item The item taken.
     * @param cmd A command code.
     */
    void endDialog(final DialogItem item, final int cmd) {
        // Records the item and command, then raises bit 1, the same bit destroy and update use to
        // end a dialog.
        resultItem = item;
        result = cmd;
        set(1, true);
    }

    /**
     * @return Value of choice taken.
     */
    int getResult() {
        return result;
    }

    /**
     * @return Item selected when dialog ended.
     */
    DialogItem getResultItem() {
        return resultItem;
    }

    /**
     * @return The currently selected item, or null if none is selected.
     */
    DialogItem getSelectedItem() {
        // choice, showMainMenu and others read .id from this result, so they rely on a selectable
        // item being selected when the dialog ends.
        return (selectedIndex >= 0) ? items[selectedIndex] : null;
    }

    /**
     * @return Index of curr item.
     */
    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Sets the current selection.
     * @param i Index of new item.
     * @param animate Animate scrolling towards the item?
     */
    void setSelectedIndex(final int i, final boolean animate) {
        // The old item is deselected first. A negative index or null slot clears the selection; an
        // item without bit 8192 is refused, leaving selectedIndex unchanged although select(false)
        // has already been called on that item. i must be below items.length; an accepted item is
        // scrolled into view.
        if (selectedIndex >= 0) {
            items[selectedIndex].select(false);
        }
        if (i < 0 || items[i] == null) {
            selectedIndex = -1;
        } else if (items[i].is(8192)) {
            items[i].select(true);
            selectedIndex = i;
            scrollToItem(i, animate);
        }
    }

    /**
     * Sums the heights (or widths when sideBySide) of the non-null items before index item, with
     * itemSpacing between them but not before the first: heights 20, null, 30 and spacing 4 put
     * item 3 at 20 + 4 + 30 = 54.
     */
    private int getItemOffset(final int item, final boolean sideBySide) {
        int result = 0;

        for (int i = 0; i < item; ++i) {
            if (items[i] != null) {
                if (result != 0) {
                    result += itemSpacing;
                }
                result += sideBySide ? items[i].getPixelWidth() : items[i].getPixelHeight();
            }
        }
        return result;
    }

    /**
     * Returns how far contentPos must move for the item to sit where the dialog wants it, 0 for a
     * null slot or an item already in place. boxDim is the visible height inside frame, title and
     * margins.
     */
    private int getScrollDistance(final int item) {
        int distance = 0;
        if (items[item] != null) {
            final int titleHeight = getTitlePixelHeight();
            final int boxDim = boxHeight - titleHeight - BOX_MARGIN_X2 - FRAME_THICKNESS_X2;
            final int itemDim = items[item].getPixelHeight();
            final int itemOffset = getItemOffset(item, false);
            final int itemPos = contentPos + itemOffset;

            // With bit 1048576 the item is centered, pulled up by itemSpacing except for the first
            // item: boxDim 100, a 20-pixel item at position 60 and spacing 4 give a desired
            // position of (80 >> 1) - 4 = 36 and a distance of -24.
            if (is(1048576)) {
                // Scroll the item to the center of the dialog.
                final int desiredPos = ((boxDim - itemDim) >> 1) - ((item == 0) ? 0 : itemSpacing);
                distance = desiredPos - itemPos;
            } else {
                // Otherwise the view moves as little as possible: an item above the top, or taller
                // than the view, is aligned to the top, and one below the bottom is aligned to the
                // bottom; boxDim 100 and a 20-pixel item at position 160 give maxPos 80 and a
                // distance of -80.
                if (itemPos < 0 || itemDim > boxDim) {
                    distance = -itemPos;
                } else {
                    final int maxPos = boxDim - itemDim;
                    if (itemPos > maxPos) {
                        distance = maxPos - itemPos;
                    }
                }
            }
        }
        return distance;
    }

    /**
     * Applies the item's scroll distance and clamps contentPos to the range -scrollVolume to 0, so
     * the contents never leave a gap above their top or below their end; with scrollVolume 0
     * contentPos stays 0.
     */
    void scrollToItem(final int i, final boolean animate) {
        if (i >= 0) {
            int contentDestination = contentPos;
            contentDestination += getScrollDistance(i);
            if (contentDestination < -scrollVolume) {
                contentDestination = -scrollVolume;
            } else if (contentDestination > 0) {
                contentDestination = 0;
            }
            contentPos = contentDestination;
        }
    }

    /**
     * Moves one page, clamped to the same range: with page 174 and scrollVolume 150, a step down
     * from 0 stops at -150. Nothing happens when the contents fit.
     */
    void scrollPage(final boolean down) {
        if (scrollVolume > 0) {
            int contentDestination = contentPos;
            if (down) {
                contentDestination -= page;
                if (contentDestination < -scrollVolume) {
                    contentDestination = -scrollVolume;
                }
            } else {
                contentDestination += page;
                if (contentDestination > 0) {
                    contentDestination = 0;
                }
            }
            contentPos = contentDestination;
        }
    }

    /**
     * Moves to the next or previous item carrying bit 8192, skipping null slots; at either end it
     * wraps to the first or last selectable item only when the dialog has bit 128, otherwise the
     * selection stays.
     */
    void menuSelect(final boolean next) {
        if (next) {
            int select = selectedIndex + 1;
            while (select < items.length && (items[select] == null || !items[select].is(8192))) {
                ++select;
            }
            if (select < items.length && items[select] != null) {
                setSelectedIndex(select, true);
            } else if (is(128)) {
                select = 0;
                while (select < items.length && (items[select] == null || !items[select].is(8192))) {
                    ++select;
                }
                if (select < items.length && items[select] != null) {
                    setSelectedIndex(select, true);
                }
            }
        } else {
            int select = selectedIndex - 1;
            while (select >= 0 && (items[select] == null || !items[select].is(8192))) {
                --select;
            }
            if (select >= 0 && items[select] != null) {
                setSelectedIndex(select, true);
            } else if (is(128)) {
                select = items.length - 1;
                while (select >= 0 && (items[select] == null || !items[select].is(8192))) {
                    --select;
                }
                if (select >= 0 && items[select] != null) {
                    setSelectedIndex(select, true);
                }
            }
        }
    }

    /**
     * Key handler used by update. If the next selectable item is less than a page away, or the
     * dialog has bit 8192, it is selected and scrolled to; if farther, the view pages toward it
     * instead. With no further selectable item the view pages until the end of the contents and
     * only then wraps, when bit 128 is set.
     */
    void scrollSelect(final boolean next) {
        if (next) {
            int select = selectedIndex + 1;
            while (select < items.length && (items[select] == null || !items[select].is(8192))) {
                ++select;
            }
            if (select < items.length && items[select] != null) {
                final int scrollDist = getScrollDistance(select);
                // An item 200 pixels out of view with page 174 is not selected at first: the view
                // scrolls 174, and the next press finds a distance of 26 and selects it.
                if (is(8192) || Math.abs(scrollDist) < page) {
                    setSelectedIndex(select, true);
                } else {
                    scrollPage(next);
                }
            } else if (contentPos > -scrollVolume) {
                // No selectable item lies below, so the view keeps paging while it has not reached
                // -scrollVolume.
                scrollPage(next);
            } else if (is(128)) {
                select = 0;
                while (select < items.length && (items[select] == null || !items[select].is(8192))) {
                    ++select;
                }
                if (select < items.length && items[select] != null) {
                    setSelectedIndex(select, true);
                }
            }
        } else {
            int select = selectedIndex - 1;
            while (select >= 0 && (items[select] == null || !items[select].is(8192))) {
                --select;
            }
            if (select >= 0 && items[select] != null) {
                final int scrollDist = getScrollDistance(select);
                if (is(8192) || Math.abs(scrollDist) < page) {
                    setSelectedIndex(select, true);
                } else {
                    scrollPage(next);
                }
            } else if (contentPos < 0) {
                // Mirror case upward: page while the view is not back at 0.
                scrollPage(next);
            } else if (is(128)) {
                select = items.length - 1;
                while (select >= 0 && (items[select] == null || !items[select].is(8192))) {
                    --select;
                }
                if (select >= 0 && items[select] != null) {
                    setSelectedIndex(select, true);
                }
            }
        }
    }

    /**
     * For a vertical stack (sideBySide false) the width is the widest item; side by side it is the
     * sum with spacing between. initDimensions uses only the vertical case.
     */
    private int getContentsWidth(final boolean sideBySide) {
        int width = 0;

        for (int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                final int w = items[i].getPixelWidth();
                if (sideBySide) {
                    if (width != 0) {
                        width += itemSpacing;
                    }
                    width += w;
                } else {
                    if (w > width) {
                        width = w;
                    }
                }
            }
        }

        return width;
    }

    /**
     * For a vertical stack the height is the sum of item heights plus spacing between them; side
     * by side it is the tallest item.
     */
    private int getContentsHeight(final boolean sideBySide) {
        int height = 0;

        for (int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                final int h = items[i].getPixelHeight();
                if (sideBySide) {
                    if (h > height) {
                        height = h;
                    }
                } else {
                    if (height != 0) {
                        height += itemSpacing;
                    }
                    height += h;
                }
            }
        }

        return height;
    }

    /** Logic update. */
    @Override
    void update() {
        // Layout and backdrop are rebuilt here too, since a mode change can happen while the
        // dialog is showing.
        if (initScreenModeChangeCount != Screen.screenModeChangeCounter) {
            initDimensions();
            initBackground();
        }

        // The backdrop animates on every update, also while the box is ending.
        updateBackground();

        // While bit 2097152 is clear the items update and, for the dialog at Screen's root, keys
        // are handled; once it is set only the check that raises bit 1 when transitionFactor is 0
        // runs.
        if (!is(2097152)) {
            for (int i = 0; i < items.length; ++i) {
                if (items[i] != null) {
                    items[i].update(this);
                }
            }

            // Only the root entity reacts to keys, so a dialog painted behind another dialog does
            // not consume them.
            final boolean active = (this == Screen.rootEntity);
            if (active) {
                final int keysClicked = Screen.getKeysClicked();

                // The chain handles at most one action per update, in priority order: left soft
                // key, right soft key, next, previous, then the two keys that end with -12 or -13
                // when bit 8388608 or 16777216 is set. A soft key whose command is -1 does
                // nothing, and each endDialog passes the selected item or null.
                if (keysClicked != 0) {
                    // Execute soft keys.
                    if ((keysClicked & 0x2000300) != 0) {
                        if (leftCmd != -1) {
                            endDialog((selectedIndex < 0) ? null : items[selectedIndex], leftCmd);
                        }
                    } else if ((keysClicked & 0x400) != 0) {
                        if (rightCmd != -1) {
                            endDialog((selectedIndex < 0) ? null : items[selectedIndex], rightCmd);
                        }
                    } else if ((keysClicked & 0x10000040) != 0) {
                        scrollSelect(true);
                    } else if ((keysClicked & 0x400002) != 0) {
                        scrollSelect(false);
                    } else if ((keysClicked & 0x4000020) != 0 && is(8388608)) {
                        endDialog((selectedIndex < 0) ? null : items[selectedIndex], -12);
                    } else if ((keysClicked & 0x1000004) != 0 && is(16777216)) {
                        endDialog((selectedIndex < 0) ? null : items[selectedIndex], -13);
                    }
                }

                boolean hasBackCmd = false;
                final boolean leaveUnusedCommands = is(524288);
                // Set softkeys.
                final int cmd0;
                final int cmd1;
                // A selected item's own command overrides the dialog's for that soft key, with -1
                // on the item falling back to the dialog's; labels are refreshed on every update
                // so they follow the selection.
                if ((selectedIndex >= 0) && items[selectedIndex].getLeftCmd() != -1) {
                    cmd0 = items[selectedIndex].getLeftCmd();
                } else {
                    cmd0 = leftCmd;
                }
                if (!leaveUnusedCommands || cmd0 != -1) {
                    Screen.setSoftkeyLabel(0, cmd0);
                }

                hasBackCmd |= (cmd0 == -23);

                if ((selectedIndex >= 0) && items[selectedIndex].getRightCmd() != -1) {
                    cmd1 = items[selectedIndex].getRightCmd();
                } else {
                    cmd1 = rightCmd;
                }
                if (!leaveUnusedCommands || cmd1 != -1) {
                    Screen.setSoftkeyLabel(1, cmd1);
                }

                hasBackCmd |= (cmd1 == -23);

                // If there's a back command on a soft key and the back key is clicked, end with the back command.
                if (hasBackCmd && (keysClicked & 0x40000) != 0) {
                    endDialog((selectedIndex < 0) ? null : items[selectedIndex], -23);
                    return;
                }
            }
        } else if (transitionFactor == 0) {
            set(1, true);
        }
    }

    /**
     * Paints behind the box: the background entity and its overlay when one is set, otherwise the
     * menu backdrop (scrolling tiles, or with bit 2048 a plain fill), then particle layer 0, the
     * logo strip under flag 256 and particle layer 1, so the logo sits between the two brick
     * layers. Bit 4096 hides the particles.
     */
    @Override
    void paint(final Graphics g) {
        if (background != null) {
            background.paint(g);
            background.paintOverlay(g);
        } else {
            if (!is(2048)) {
                paintBackground(g);
            } else {
                Screen.clear(g, getBackColor());
            }

            if (!is(4096)) {
                paintParticles(g, 0);
            }
            if (is(256)) {
                // Same size test as initDimensions; the strip is two 2-pixel lines around a band
                // as tall as the logo, filled with the world's box color, with the logo centered
                // on it.
                if ((sprites[SPRITE_LOGO].box[3]) <= (Screen.height >> 2)) {
                    final int logoHeight = sprites[SPRITE_LOGO].box[3];
                    int y = Screen.top + ((Screen.softSpaceTop == 0) ? BOX_MARGIN : Screen.softSpaceTop);
                    g.setColor(FRAME_COLOR);
                    g.fillRect(Screen.left, y, Screen.width, TITLE_UNDERLINE);
                    y += TITLE_UNDERLINE;
                    g.fillRect(Screen.left, y + logoHeight, Screen.width, TITLE_UNDERLINE);
                    g.setColor(COLOR_BOX_BACKGROUND[Game.levelWorld]);
                    g.fillRect(Screen.left, y, Screen.width, logoHeight);
                    sprites[SPRITE_LOGO].paint(g, Screen.hMiddle - (sprites[SPRITE_LOGO].box[2] >> 1), y, 1, 0);
                }
            }
            if (!is(4096)) {
                paintParticles(g, 1);
            }
        }
    }

    /**
     * Paints the box itself: framed rectangle, then inside a clip the title with underline, the
     * scrollbar when contents overflow, and the visible items. The top edge is boxY minus half
     * boxHeight, since boxY is the center.
     */
    @Override
    void paintOverlay(final Graphics g) {
        final int color = getColor();
        final int shadowColor = getShadowColor();

        int interiorBoxLeft = boxX;
        int interiorBoxTop = boxY - (boxHeight >> 1);
        int interiorBoxWidth = boxWidth;
        int interiorBoxHeight = boxHeight;

        // Bit 1024 suppresses the frame and fill; the contents still paint.
        final boolean drawFrame = !is(1024);
        if (drawFrame) {
            Screen.drawFramedBox(g, interiorBoxLeft, interiorBoxTop, interiorBoxWidth, interiorBoxHeight, FRAME_THICKNESS, boxColor, color);
        }

        // Paint contents.
        interiorBoxLeft += FRAME_THICKNESS;
        interiorBoxTop += FRAME_THICKNESS;
        interiorBoxWidth -= FRAME_THICKNESS_X2;
        interiorBoxHeight -= FRAME_THICKNESS_X2;

        // Items with bit 1024 are drawn from the interior center, others from the left margin; the
        // title follows the same rule.
        final int contentCenter = interiorBoxLeft + (interiorBoxWidth >> 1);
        final int contentLeft = interiorBoxLeft + CONTENTS_MARGIN;

        int contentOffset = interiorBoxTop;
        // The clip pushed here is narrowed by clipRect below, and the single popClip at the end
        // restores the earlier one.
        Screen.pushClip(g, interiorBoxLeft, interiorBoxTop, interiorBoxWidth, interiorBoxHeight);
        if (title != null) {
            final int titleHeight = getTitlePixelHeight();

            // Draw title underline.
            g.setColor(color);
            g.fillRect(interiorBoxLeft, contentOffset + titleHeight - TITLE_UNDERLINE, interiorBoxWidth, TITLE_UNDERLINE);

            // Draw title.
            title.paint(g, title.is(1024) ? contentCenter : contentLeft, contentOffset + BOX_MARGIN, color, shadowColor);

            // Below the title the remaining area starts after the underline, so the scrollbar and
            // the item clip cover only that region.
            contentOffset += titleHeight;
            interiorBoxHeight -= titleHeight;
            interiorBoxTop += titleHeight;
        }

        // Draw scrollbar.
        if (scrollVolume > 0) {
            interiorBoxWidth -= SCROLLBAR_WIDTH;

            // Thumb height is the visible share of the contents less the underline height, at
            // least 1: interior 100 and contents 250 give 100 * 100 / 250 - 2 = 38. The thumb
            // travels 100 - 38 - 2 = 60 pixels, so at contentPos -75 with scrollVolume 150 it sits
            // 75 * 60 / 150 = 30 pixels down.
            int scrollerHeight = (interiorBoxHeight * interiorBoxHeight) / contentsHeight - TITLE_UNDERLINE;
            if (scrollerHeight <= 0)
                scrollerHeight = 1;
            final int scrollerVolume = interiorBoxHeight - scrollerHeight - TITLE_UNDERLINE;
            final int scrollerY = -(contentPos * scrollerVolume) / scrollVolume;

            g.setColor(SCROLLBAR_BACK_COLOR[Game.levelWorld]);
            final int scrollX = interiorBoxLeft + interiorBoxWidth;
            g.fillRect(scrollX, interiorBoxTop, SCROLLBAR_WIDTH, interiorBoxHeight);

            // The thumb alternates between the two color tables as Screen.anim changes.
            g.setColor((Screen.anim == 0) ? SCROLLBAR_COLOR1[Game.levelWorld] : SCROLLBAR_COLOR2[Game.levelWorld]);
            g.fillRect(scrollX + FRAME_THICKNESS - 1, interiorBoxTop + scrollerY + FRAME_THICKNESS - 1, SCROLLBAR_WIDTH - FRAME_THICKNESS, scrollerHeight);
        }

        // Items are clipped to the area left of the scrollbar and below the title.
        Screen.clipRect(g, interiorBoxLeft, interiorBoxTop, interiorBoxWidth, interiorBoxHeight);
        int y = contentPos + contentOffset + CONTENTS_MARGIN;
        int h;

        g.setColor(color);

        for (int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                h = items[i].getPixelHeight();
                // Items wholly above the clip are skipped but still advance y; the loop stops at
                // the first item starting at or below the clip bottom, since later ones only lie
                // lower.
                if ((y + h) > Screen.clipTop) {
                    if (y >= Screen.clipBottom) {
                        break;
                    }
                    final int x = (items[i].is(1024)) ? contentCenter : contentLeft;
                    items[i].paint(g, x, y, color, shadowColor);
                }
                y += itemSpacing + h;
            }
        }
        // Remove the clip.
        Screen.popClip(g, true);
    }

    /**
     * True only when the contents overflow and bit 262144 was clear at layout time, since
     * initDimensions zeroes scrollVolume otherwise.
     */
    boolean mustScroll() {
        return (scrollVolume != 0);
    }

    /**
     * A dialog reports the background entity's size, or 0 without one.
     */
    @Override
    int getWidth() {
        return (background != null) ? background.getWidth() : 0;
    }

    @Override
    int getHeight() {
        return (background != null) ? background.getHeight() : 0;
    }

    /**
     * Returns frameColor, which paintOverlay uses for the frame outline, the title underline and
     * as the text color of every item.
     */
    @Override
    int getColor() {
        return frameColor;
    }

    /**
     * Forwards an option change to every item and the background, then re-lays out the box when
     * this dialog or any item lacks bit 4194304 (set by initDimensions on the dialog), or when
     * rotation or language changed. Rotation also rebuilds the backdrop, vibration plays a 500 ms
     * sample, and sound or volume plays the beep. Only this dialog advances the caller's progress;
     * items and background get 0.
     */
    @Override
    void optionChanged(final int id, final int value, final int advanceProgress) {
        boolean initDims = !is(4194304);
        for (int i = 0; i < items.length; ++i) {
            if (items[i] != null) {
                items[i].optionChanged(id, value, 0);
                initDims |= !items[i].is(4194304);
            }
        }
        if (id == Storage.OPTION_ROTATE_SCREEN) {
            initDims = true;
            initBackground();
        } else if (id == Storage.OPTION_LANGUAGE) {
            initDims = true;
        } else if (id == Storage.OPTION_VIBRATION) {
            Screen.vibrate(500);
        }
        if (id == Storage.OPTION_SOUND || id == Storage.OPTION_VOLUME) {
            beep();
        }
        if (background != null) {
            background.optionChanged(id, value, 0);
        }
        if (initDims) {
            initDimensions();
        }
        Screen.advanceProgress(advanceProgress);
    }

    /**
     * Plays the beep only with sound on and either no menu music loaded or bit 64 set on the
     * dialog; showPauseMenu passes 64 in its flags.
     */
    void beep() {
        if (Storage.isOptionOn(Storage.OPTION_SOUND) && (!Sound.isLoaded(Game.MUSIC_MENU) || is(64))) {
            Sound.play(Game.SFX_MENU_BEEP, true, 0);
        }
    }

    /**
     * Initializes a menu dialog.
     * @param menu The menu to show.
     * @param title The dialog title (null if none).
     * @param cmdRight The command of the right soft key.
     * @param flags Flags.
     */
    void initMenu(final int[] menu, final DialogItem title, final int cmdRight, final int flags) {
        // Each text id becomes a selectable item whose id is that text id, so callers read the
        // choice from getSelectedItem().id. Negative ids, and id 46 when Screen.mgSetup is 0,
        // leave a null slot that navigation skips. Every item puts -24 on the left soft key.
        final DialogItem[] items = new DialogItem[menu.length];
        for (int i = 0; i < menu.length; ++i) {
            if (menu[i] < 0 || (menu[i] == 46 && Screen.mgSetup == 0)) {
                items[i] = null;
            } else {
                items[i] = new DialogItem();
                // 9216 contains the 8192 bit that setSelectedIndex requires and the 1024 bit that
                // centers the item.
                items[i].initStringItem(menu[i], menu[i], 9216);
                items[i].setCommands(-24, -1);
            }
        }
        // Menus add 0x2000 (8192, select directly instead of paging), 0x80 (128, wrap at the ends)
        // and 0x100000 (1048576, center the selected item), the bits tested in scrollSelect,
        // menuSelect and getScrollDistance. The dialog has no left command of its own; only the
        // items supply -24.
        initDialog(items, title, -1, cmdRight, flags | 0x2000 | 0x80 | 0x100000, 0);
        // Slot 0 must be a non-null selectable item for the first entry to be highlighted.
        setSelectedIndex(0, false);
    }

    /**
     * Runs the main menu until a choice leaves it and returns the text id chosen: 29 after a game
     * is resumed or started, 46 after a more-games link opens, 3 when exit is confirmed. Flag 256
     * reserves the logo strip. Submenus return here by leaving choice at -24, which repeats the
     * loop.
     */
    static int showMainMenu() throws IOException {
        final int flags = 256;
        // Load dialog sprites.
        if (!isResourceLoaded()) {
            loadResources(Screen.initProgress());
            Screen.endProgress(true);
        }

        initBackground();

        // Reset the view track and start the menu music.
        Screen.viewTrack = null;
        final Dialog menu = new Dialog();
        playMenuMusic();

        int result;
        int choice;
        boolean refresh = true;

        do {
            // Each pass starts from result 3, so leaving through the right soft key (-22) and
            // confirming returns 3.
            result = 3;

            if (refresh) {
                // Items are rebuilt only on the first pass and after the options screen, so their
                // text follows a language change made there.
                menu.initMenu(MAIN_MENU, null, -22, flags);
                refresh = false;
            }

            menu.setSelectedIndex(mainMenuSelection, false);

            choice = menu.showDialog(true, 0);
            menu.finishDialog(true);
            // The selection is saved before handling so the same entry is highlighted when the
            // menu reappears.
            mainMenuSelection = menu.getSelectedIndex();

            if (choice == -24) {
                result = menu.getSelectedItem().id;
                if (result == 29) {
                    // selection starts at 30 so that, without a saved game (currentLevel 0), the
                    // flow goes straight to the difficulty menu.
                    int selection = 30;
                    // Check for a saved game.
                    Game.loadGame();
                    if (Game.currentLevel > 0) {
                        final Dialog dlg = new Dialog();
                        dlg.initMenu(RESUME_SAVED_GAME_MENU, null, -23, flags);
                        // Resume menu loop: choosing 30 with a saved game first asks a no/yes
                        // question, and answering 19 reopens the resume menu; 13 or back (-23)
                        // leave the loop with that value.
                        do {
                            selection = dlg.showDialog(true, 0);
                            dlg.finishDialog(true);
                            if (selection == -24) {
                                selection = dlg.getSelectedItem().id;
                                if (selection == 30 && choice(65568, NO_YES, dlg, flags) == 19) {
                                    selection = 19;
                                }
                            }
                        } while (selection == 19);
                    }
                    // The difficulty menu starts on the current difficulty and resets the game
                    // with the chosen index when confirmed; backing out leaves selection at -23.
                    if (selection == 30) {
                        // Ask for the difficulty of the new game.
                        final Dialog dlg = new Dialog();
                        dlg.initMenu(DIFFICULTY_MENU, Dialog.createTitleItem(30), -23, flags);
                        dlg.setSelectedIndex(Game.levelDifficulty, false);
                        selection = dlg.showDialog(true, 0);
                        dlg.finishDialog(true);
                        if (selection == -24) {
                            Game.resetGame(dlg.getSelectedIndex(), true);
                        }
                    }
                    // Any outcome but -23 leaves the main menu with result 29, a resumed or new
                    // game; -23 keeps choice at -24 so the main menu shows again.
                    if (selection != -23) {
                        choice = -1;
                    }
                } else if (result == 3) {
                    // Entry 3 goes through the same exit confirmation as the right soft key.
                    choice = -22;
                } else if (result == 46) {
                    // Show More Games menu.
                    if (showMoreGames()) {
                        // A launched link ends the menu with result 46.
                        choice = -1;
                    }
                } else {
                    // Other entries open their screen over the menu backdrop; only 4 (options)
                    // forces a rebuild.
                    showScreen(result, null, flags);
                    if (result == 4) {
                        refresh = true;
                    }
                }
            }

            // Exit confirmation: the music stops while the no/yes question is open, and any answer
            // but 18 resumes it and keeps the menu running.
            if (choice == -22) {
                stopMenuMusic();
                if (choice(16, NO_YES, null, flags) != 18) {
                    choice = -24;
                    playMenuMusic();
                }
            }
        } while (choice == -24);

        // Music stops on every way out, a started game included.
        stopMenuMusic();

        return result;
    }

    /**
     * Shows one product of Screen.mgProducts at a time, with the left and right keys stepping
     * between them, and offers buy and catalog links. Returns true only if a link was launched, so
     * the caller can leave its menu; false after backing out. If the image sheet fails to load,
     * the exception is printed and mg stays null.
     */
    static boolean showMoreGames() {
        final int flags = 0;
        Screen.fadeOut(false, COLOR_BOX_BACKGROUND[Game.levelWorld], 0);
        Sprite2Data mg = null;
        try {
            mg = Sprite2Data.load("/mg.s2", null, Screen.initProgress());
            Screen.endProgress(true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        Screen.fadeIn(0, Game.WORLD_BACK_COLOR[Game.levelWorld]);

        final DialogItem[] compositeContents = new DialogItem[3];
        // Three-slot row: arrows in slots 0 and 2 only when there is more than one product, the
        // product image in slot 1.
        compositeContents[1] = new DialogItem(0, 0, 2, 2);
        int composite1Flags = 0;
        if (Screen.mgProducts.length > 1) {
            compositeContents[0] = new DialogItem().initArrowItem(15, 2, 3, 128);
            compositeContents[2] = new DialogItem().initArrowItem(15, 0, 3, 128);
        } else {
            compositeContents[0] = null;
            compositeContents[2] = null;
            if (Screen.mgProducts.length > 1) {
                composite1Flags |= 0x44000;
            }
        }
        final DialogItem composite = new DialogItem().initCompositeItem(0, compositeContents, 66560);
        final DialogItem nonComposite = new DialogItem();

        // The contents.
        final DialogItem[] items = new DialogItem[4];
        for (int i = 0; i < items.length; ++i) {
            items[i] = new DialogItem();
        }

        final Dialog dlg = new Dialog();
        // 25174016 includes the 8388608 and 16777216 bits, so the left and right keys end the
        // dialog with -12 or -13 and the product changes, and the 8192 bit, so selection does not
        // page. The left soft key confirms with -24 and the right goes back with -23.
        dlg.initDialog(items, Dialog.createTitleItem(46), -24, -23, 25174016, 0);
        int result;
        int product = 0;
        int selectIndex = 2;
        do {
            int i = 0;
            // The image frame is the product's entry plus one; items and layout are rebuilt on
            // each pass because text and image change per product.
            compositeContents[1].initImageItem(0, mg, Screen.mgProducts[product] + 1, composite1Flags | 0x80);
            // Repopulate everything for the current product.
            composite.setFormat(0, 0, 0, 0);
            items[i] = composite;
            ++i;
            nonComposite.initStringItem(0, Screen.getMoreGamesString(product, 65587), 1024);
            nonComposite.setFormat(4, 4, 0, 0);
            items[i] = nonComposite;
            i++;
            // Without a buy link the slot becomes a spacer and the default selection moves to the
            // catalog entry at index 3; with mgSetup 1 and no catalog link that slot becomes a
            // spacer and the selection moves to index 2. The later assignment wins when both
            // apply.
            if (Screen.mgBuyURI == null || Screen.mgBuyURI[product] == null) {
                items[i].initSpacerItem(0);
                selectIndex = i + 1;
            } else {
                items[i].initStringItem(1, 48, 9216);
            }
            ++i;
            if (Screen.mgSetup == 1 && (Screen.mgCatURI == null || Screen.mgCatURI[product] == null)) {
                items[i].initSpacerItem(0);
                selectIndex = i - 1;
            } else {
                items[i].initStringItem(2, Screen.getMoreGamesString(product, 52), 9216);
            }
            ++i;

            dlg.initDimensions();
            dlg.setSelectedIndex(selectIndex, false);

            result = dlg.showDialog(true, 0);
            // The selection is kept across products so the same entry stays highlighted while
            // paging.
            selectIndex = dlg.getSelectedIndex();

            if (result == -24) {
                dlg.finishDialog(true);
                final int id = dlg.getSelectedItem().id;
                String url = null;
                // Id 1 is the buy entry, any other id uses the catalog link; a product without
                // that link shows a popup. If launching fails the menu music resumes and the
                // dialog stays open.
                if (id == 1) {
                    if (Screen.mgBuyURI != null) {
                        url = Screen.mgBuyURI[product];
                    }
                } else if (Screen.mgCatURI != null) {
                    url = Screen.mgCatURI[product];
                }
                if (url != null) {
                    stopMenuMusic();
                    if (Screen.launchUrl(url)) {
                        return true;
                    } else {
                        playMenuMusic();
                    }
                }
                if (url == null) {
                    popup(65585, 0, flags, null);
                }
            } else if (result == -23) {
                // Back sets product to -1, which ends the loop.
                product = -1;
            } else if (result == -13) {
                // Products wrap at both ends of the list.
                --product;
                if (product < 0) {
                    product = Screen.mgProducts.length - 1;
                }
            } else if (result == -12) {
                ++product;
                if (product >= Screen.mgProducts.length) {
                    product = 0;
                }
            }
        } while (product >= 0);

        dlg.finishDialog(true);

        // These fades mirror the ones at entry, going from the world color back to the box color.
        Screen.fadeOut(false, Game.WORLD_BACK_COLOR[Game.levelWorld], 0);
        Screen.fadeIn(0, COLOR_BOX_BACKGROUND[Game.levelWorld]);

        return false;
    }

    /**
     * Dispatches a menu text id to its screen; ids without a screen are ignored.
     */
    static void showScreen(final int screen, final Entity background, final int flags) {
        if (screen == 4) {
            showOptions(background, flags);
        } else if (screen == 20) {
            showHelp(background, flags);
        } else if (screen == 59) {
            showAchievements(background, flags, false, Game.achievementsUnlocked);
        } else if (screen == 40) {
            showHighscores(background, flags);
        } else if (screen == 22) {
            showAbout(background, flags);
        }
    }

    /**
     * Builds a list of two items per achievement, its text and a value entity. With unlockedOnly
     * only achievements whose bits are set in unlockedMask are shown, confirmed by the left soft
     * key; otherwise the enabled locked ones and a star summary in the first three slots are
     * added, closed by the right soft key.
     */
    static void showAchievements(final Entity background, final int flags, final boolean unlockedOnly, final int unlockedMask) {
        int unlockedCount = 0;
        // Counts set bits with an unsigned shift, so bit 31 counts too: mask 0b1011 gives 3.
        for (int bit = unlockedMask; bit != 0; bit >>>= 1) {
            if ((bit & 1) != 0) {
                ++unlockedCount;
            }
        }
        final int count;
        if (unlockedOnly) {
            count = unlockedCount;
        } else {
            count = Game.ACHIEVEMENT_ENABLED_COUNT + 3;
        }
        final int cmdLeft;
        final int cmdRight;
        final int titleText;
        // Two slots per counted achievement; unused slots stay null and are skipped by layout and
        // painting.
        final DialogItem[] items = new DialogItem[count << 1];
        int mask = unlockedMask;
        // The first three slots hold the star summary when all achievements are shown.
        int item = unlockedOnly ? 0 : 3;
        // Unlocked entries come first, in bit order, where the bit position is the achievement
        // index; their value entities get 2, locked ones below get 1.
        for (int achievementIndex = 0; mask != 0; mask >>>= 1, ++achievementIndex) {
            if ((mask & 1) != 0) {
                final Object text = Game.getAchievementText(achievementIndex);
                items[item] = new DialogItem(item == 0 ? 0 : 2, 0, 0, 0).initStringItem(0, text, -1, 1024);
                ++item;
                items[item] = new DialogItem()
                        .initEntityItem(0, Game.getAchievementValueEntity(achievementIndex, Screen.achievements, 2), 1024);
                ++item;
            }
        }
        if (!unlockedOnly) {
            int lockedStars = 0;
            int unlockedStars = 0;
            mask = unlockedMask;
            // Walks every achievement in step with the mask, skipping disabled ones: locked
            // enabled entries are listed after the unlocked ones and their values summed into
            // lockedStars, while unlocked enabled ones add to unlockedStars.
            for (int achievementIndex = 0; achievementIndex < Game.ACHIEVEMENT_COUNT; ++achievementIndex) {
                if (Game.ACHIEVEMENTS[(achievementIndex * Game.ACHIEVEMENT_FIELD_COUNT) + Game.ACHIEVEMENT_DISABLED] == 0) {
                    final int value = Game.ACHIEVEMENTS[(achievementIndex * Game.ACHIEVEMENT_FIELD_COUNT) + Game.ACHIEVEMENT_VALUE];
                    if ((mask & 1) == 0) {
                        final Object text = Game.getAchievementText(achievementIndex);
                        items[item] = new DialogItem(item == 0 ? 0 : 4, 0, 0, 0).initStringItem(0, text, -1, 1024);
                        ++item;
                        items[item] = new DialogItem()
                                .initEntityItem(0, Game.getAchievementValueEntity(achievementIndex, Screen.achievements, 1), 1024);
                        ++item;
                        lockedStars += value;
                    } else {
                        unlockedStars += value;
                    }
                }
                mask >>>= 1;
            }
            final DialogItem[] statusItems = new DialogItem[2];
            final Sprite2 star = new Sprite2(Screen.achievements);
            star.frame = 2;
            statusItems[0] = new DialogItem().initEntityItem(0, star, 128);

            final int colon = Text.getChar(':', 0);
            final int slash = Text.getChar('/', 0);

            // Build ":<unlocked>/<total>".
            Object text = Text.assertTextSize(null, 7);
            text = Text.copyChar(colon, text, 0);
            // With 5 stars unlocked and 7 locked the text reads :5/12.
            text = Text.convertNumber(unlockedStars, 1, text, Text.appendPos + 1);
            text = Text.copyChar(slash, text, Text.appendPos);
            text = Text.convertNumber(lockedStars + unlockedStars, 1, text, Text.appendPos);
            statusItems[1] = new DialogItem(0, 0, 0, 2).initStringItem(0, text, -1, 128);
            // Slots 0 to 2 hold a heading, the star icon with the count, and text 59.
            items[0] = new DialogItem().initStringItem(0, 65596, 0);
            items[1] = new DialogItem(2, 2, 0, 0).initCompositeItem(0, statusItems, 66560);
            items[2] = new DialogItem().initStringItem(0, 59, 0);
            titleText = 59;
            cmdLeft = -1;
            cmdRight = -23;
        } else {
            titleText = 61;
            cmdLeft = -24;
            cmdRight = -1;
        }
        final Dialog dlg = new Dialog();
        dlg.background = background;
        dlg.initDialog(items, createTitleItem(titleText), cmdLeft, cmdRight, flags, 0);
        dlg.showDialog(true, 0);
        dlg.finishDialog(true);
    }

    /**
     * Loops between a difficulty menu and the score table for the chosen difficulty until back
     * (-23) is pressed on the menu. The table dialog and its name/score item pairs are made once
     * and reused; scores are reloaded only when the difficulty differs from the one last loaded.
     */
    static void showHighscores(final Entity background, final int flags) {
        final Dialog dlg = new Dialog();
        dlg.background = background;
        dlg.initMenu(DIFFICULTY_MENU, Dialog.createTitleItem(41), -23, flags);

        Dialog highscoreDlg = null;
        DialogItem[] highscoreItems = null;

        int loadedDifficulty = -1;

        int result;

        do {
            result = dlg.showDialog(true, 0);
            dlg.finishDialog(true);

            if (result != -23) {
                final int difficulty = dlg.getSelectedIndex();

                if (highscoreDlg == null) {
                    highscoreDlg = new Dialog();
                    highscoreDlg.background = background;
                    final int pairCount = Game.highscoreValues.length;
                    highscoreItems = new DialogItem[pairCount << 1];
                    // The counter is advanced before each store, so i - 1 is the slot being
                    // filled: even slots take names, odd slots scores, and only the very first
                    // name gets 0 as its first constructor argument, the others 4.
                    for (int i = 0; i < highscoreItems.length;) {
                        ++i;
                        highscoreItems[i - 1] = new DialogItem(i == 1 ? 0 : 4, 0, 0, 0);
                        ++i;
                        highscoreItems[i - 1] = new DialogItem();
                    }
                }
                if (difficulty != loadedDifficulty) {
                    Game.loadHighScores(difficulty, 0);

                    int item = 0;
                    for (int i = 0; i < Game.highscoreValues.length; ++i) {
                        highscoreItems[item].initStringItem(0, Game.highscoreNames[i], -1, 1024);
                        ++item;
                        // Each score is converted into a new text buffer on every load.
                        final Object score = Text.convertNumber(Game.highscoreValues[i], 1, null, 0);
                        highscoreItems[item].initStringItem(0, score, -1, 1024);
                        ++item;
                    }
                    loadedDifficulty = difficulty;
                }
                highscoreDlg.initDialog(highscoreItems, Dialog.createTitleItem(40), -1, -23, flags, 0);
                highscoreDlg.showDialog(true, 0);
                highscoreDlg.finishDialog(true);
            }
        } while (result != -23);
    }

    /**
     * Lets the player edit a name with a row of letter items, an erase entry and a done entry.
     * name is reassigned from Text.copyChar, so callers must use the returned value rather than
     * the one passed in.
     */
    static Object showEnterHighscores(final Entity background, final int flags, Object name) throws IOException {
        // Load dialog sprites.
        if (!isResourceLoaded()) {
            loadResources(Screen.initProgress());
            Screen.endProgress(true);
        }

        // The letters come from text 43, one item per character.
        final int letterCount = Text.getTextLength(43);
        final DialogItem[] letterItems = new DialogItem[letterCount + 1];
        // Unary minus binds before the shift, so a 9-pixel arrow gives -9 >> 1 = -5; the negative
        // value goes to each letter item's constructor.
        final int halfArrowWidthSub = -Screen.arrows.box[2] >> 1;
        int i = 0;

        for (; i < letterCount; ++i) {
            letterItems[i] = new DialogItem(0, 0, halfArrowWidthSub, halfArrowWidthSub);
            letterItems[i].initCharItem(0, Text.getCharAt(43, i), 8192);
        }
        // The erase entry follows the letters.
        letterItems[i] = new DialogItem();
        letterItems[i].initStringItem(44, 44, 8192);
        letterItems[i].setShortcut(524288);

        final DialogItem[] items = new DialogItem[3];
        items[0] = new DialogItem();
        items[0].initCompositeItem(0, letterItems, 1647616);

        // The cursor starts at the end of the existing name.
        int cursorPos = Text.getTextLength(name);
        items[1] = new DialogItem();
        items[1].initStringItem(0, name, cursorPos, 8389632);

        items[2] = new DialogItem();
        items[2].initStringItem(45, 45, 9216);

        final Dialog dlg = new Dialog();
        // The left soft key confirms, the flags add direct selection and wrapping, and items are
        // spaced 2 pixels apart.
        dlg.initDialog(items, Dialog.createTitleItem(42), -24, -1, flags | 0x2000 | 0x80, 2);
        dlg.background = background;

        dlg.setSelectedIndex(0, false);

        int result;
        do {
            int letter = -1;
            result = dlg.showDialog(true, 0);
            if (result == -24) {
                if (dlg.getSelectedItem().id == 45) {
                    result = 45;
                } else {
                    // The letter row is one composite item; its own selection field tells which
                    // letter, or the erase entry, is highlighted.
                    final DialogItem letterItem = letterItems[items[0].selection];
                    if (letterItem.id == 44) {
                        result = 44;
                    } else {
                        letter = letterItem.getChar();
                    }
                }
            } else if (result == -2) {
                // A dialog ended with command -2 is resolved through the item it reported, so it
                // acts like choosing that item: 44 erases, 45 finishes.
                result = dlg.getResultItem().id;
            }

            boolean nameChanged = false;

            // Erase removes the character before the cursor and does nothing at position 0. A
            // letter is appended only below MAX_NAME_LENGTH, and character value 0 is refused as
            // the first character.
            if (result == 44) {
                if (cursorPos > 0) {
                    --cursorPos;
                    Text.delete(name, cursorPos, 1);
                    nameChanged = true;
                }
            } else if ((letter >= 0) && (cursorPos < MAX_NAME_LENGTH)
                       && (letter != 0 || cursorPos != 0)) {
                name = Text.copyChar(letter, name, cursorPos);
                ++cursorPos;
                nameChanged = true;
            }
            // The name item is re-created with the new text and cursor and measured again; the
            // dialog's own layout is not recomputed here.
            if (nameChanged) {
                items[1].initStringItem(0, name, cursorPos, 8389632);
                items[1].initDimensions(fullWrapWidth());
                System.out.println("new name: \"" + Text._debugToString(name, 0, cursorPos, 0) + "\", length=" + cursorPos
                                   + ", width=" + items[1].getPixelWidth());
            }
        } while (result != 45);

        dlg.finishDialog(true);

        return name;
    }

    /**
     * Lists the options enabled for the current mode: flag 0x40, as passed by the pause menu,
     * selects the game set, otherwise the menu set. Options with a value list become option items,
     * others command entries confirmed with -24. The dialog reopens after each confirmed entry and
     * closes on any other result, such as back.
     */
    static void showOptions(final Entity background, final int flags) {
        int count = 0;
        int i;
        // Count the options enabled in the current mode.
        final int mode = ((flags & 0x40) != 0) ? Storage.ENABLE_GAME : Storage.ENABLE_MENU;
        for (i = 0; i < Storage.optionEnabled.length; ++i) {
            if ((Storage.optionEnabled[i] & mode) != 0) {
                count++;
            }
        }
        i = 0;
        final DialogItem[] items = new DialogItem[count];
        // Both loops index optionEnabled with the same j, so optionValues must not be longer than
        // optionEnabled; item ids are option indices, compared below with OPTION_RESET and
        // OPTION_LANGUAGE.
        for (int j = 0; j < Storage.optionValues.length; ++j) {
            if ((Storage.optionEnabled[j] & mode) != 0) {
                items[i] = new DialogItem();
                // A null value list, or a first value of -101, makes the option a plain command
                // entry.
                if (Storage.optionValues[j] != null && Storage.optionValues[j][0] != -101) {
                    items[i].initOptionItem(j, 9216);
                } else {
                    items[i].initStringItem(j, Storage.optionStrings[j], 9216);
                    items[i].setCommands(-24, -1);
                }
                i++;
            }
        }
        final Dialog dlg = new Dialog();
        dlg.initDialog(items, Dialog.createTitleItem(4), -1, -23, flags | 0x2000 | 0x80 | 0x100000, 4);
        dlg.background = background;
        int selection = 0;
        int result = -1;
        // result stays -1 while the dialog should reopen, and the selection is kept across
        // reopenings.
        while (result == -1) {
            dlg.setSelectedIndex(selection, false);
            result = dlg.showDialog(true, 0);
            selection = dlg.getSelectedIndex();
            if (result == -24) {
                dlg.finishDialog(true);
                final DialogItem resultItem = dlg.getResultItem();
                if (resultItem.id == Storage.OPTION_RESET) {
                    // The master reset runs only after answering 18 to the no/yes question, inside
                    // a fade with progress, and the layout is recomputed afterwards.
                    if (choice(65550, NO_YES, dlg, flags) == 18) {
                        Screen.fadeOut(false, COLOR_BOX_BACKGROUND[Game.levelWorld], 0);
                        Storage.masterReset(Screen.initProgress());
                        dlg.initDimensions();
                        Screen.endProgress(true);
                        Screen.fadeIn(0, COLOR_BOX_BACKGROUND[Game.levelWorld]);
                    }
                } else if (resultItem.id == Storage.OPTION_LANGUAGE) {
                    // Language selection.
                    final int language = showLanguageSelection(null, 256);
                    // showLanguageSelection returns -1 when the choice equals the loaded language,
                    // so nothing reloads then. A text load failure is rethrown unchecked; the
                    // option is stored only after loading, and the dialog is laid out again for
                    // the new strings.
                    if (language >= 0) {
                        Screen.fadeOut(false, COLOR_BOX_BACKGROUND[Game.levelWorld], 0);
                        try {
                            Text.loadText(language, Screen.initProgress());
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new RuntimeException(e.getMessage());
                        }
                        Storage.setOptionValue(Storage.OPTION_LANGUAGE, language, 0, true, true);
                        dlg.initDimensions();
                        Screen.endProgress(true);
                        Screen.fadeIn(0, COLOR_BOX_BACKGROUND[Game.levelWorld]);
                    }
                }
                // Keep the options dialog open.
                result = -1;
            }
        }
        dlg.finishDialog(true);
    }

    /**
     * Shows the application name from the MIDlet-Name property (or text 65559), then text 24
     * followed by the MIDlet-Version property when present, then text 65561; the fourth slot stays
     * null.
     */
    static void showAbout(final Entity background, final int flags) {
        final DialogItem[] items = new DialogItem[4];
        int i = 0;

        items[i] = new DialogItem();
        final String name = Screen.theMidlet.getAppProperty("MIDlet-Name");
        if (name == null) {
            items[i].initStringItem(0, 65559, 131072);
        } else {
            items[i].initStringItem(0, Text.convertString(name, null, 0, 0), -1, 131072);
        }
        i++;

        final String version = Screen.theMidlet.getAppProperty("MIDlet-Version");
        if (version != null) {
            // The buffer holds text 24, one skipped cell and the version: a 7-character text and
            // version 1.0.3 need 7 + 5 + 1 = 13.
            final int size = Text.getTextLength(24) + version.length() + 1;
            Object text = Text.assertTextSize(null, size);
            text = Text.copy(24, text, 0);
            text = Text.convertString(version, text, Text.appendPos + 1, 0);
            items[i] = new DialogItem();
            items[i].initStringItem(0, text, -1, 131072);
        } else {
            items[i] = null;
        }
        i++;

        items[i] = new DialogItem();
        items[i].initStringItem(0, 65561, 131072);

        final Dialog dlg = new Dialog();
        dlg.background = background;
        dlg.initDialog(items, Dialog.createTitleItem(22), -1, -23, flags,
                       2);
        dlg.showDialog(true, 0);
        dlg.finishDialog(true);
    }

    /**
     * Runs the pause menu over the game entity until the player resumes, skips the tutorial or
     * quits. Flag 64 makes showOptions list the game options and lets beep play even with menu
     * music loaded.
     */
    static void showPauseMenu() {
        final int flags = 64;

        final Dialog menu = new Dialog();
        menu.background = game;

        int selectedItem = 0;
        boolean refresh = true;
        int choice;
        do {
            if (refresh) {
                // The tutorial variant adds entry 79, which turns tutorialMode off and resumes.
                menu.initMenu(Game.tutorialMode ? PAUSE_MENU_TUTORIAL : PAUSE_MENU, null, -23, flags);
                refresh = false;
            }

            menu.setSelectedIndex(selectedItem, false);
            choice = menu.showDialog(true, 0);
            menu.finishDialog(true);
            selectedItem = menu.getSelectedIndex();
            if (choice == -24) {
                final int result = menu.getSelectedItem().id;
                if (result == 13) {
                    choice = -23;
                } else if (result == 79) {
                    Game.tutorialMode = false;
                    choice = -23;
                } else if (result == 12) {
                    // Quitting needs answer 18 to the no/yes question; the dialog at Screen's
                    // root, if any, then gets bit 2097152 and ends with -1 before Game.exit runs.
                    if (choice(65551, NO_YES, game, flags) == 18) {
                        // Close the dialog...
                        choice = -1;
                        if (Screen.rootEntity instanceof Dialog) {
                            final Dialog dlg = (Dialog) Screen.rootEntity;
                            dlg.set(2097152, true);
                            dlg.endDialog(null, -1);
                        }

                        // ...and exit.
                        Game.exit();
                    }
                } else if (result == 4) {
                    // Options set refresh so the entries are rebuilt, for example after a language
                    // change.
                    showOptions(game, flags);
                    refresh = true;
                } else {
                    showScreen(result, game, flags);
                }
            }

            // Resuming calls finishDialog a second time, clearing the soft keys again; -23 or -1
            // then ends the loop.
            if (choice == -23) {
                // Resume the game.
                menu.finishDialog(true);
            }
        } while (choice == -24);
    }

    /**
     * Shows the world number and the level number within that world for 2000 ms, with no soft
     * keys, over the game entity. Both numbers are 1-based: if LEVELS_PER_WORLD were 10, level 12
     * in world 1 would read world 2, level 3 + 0 = 12 + 1 - 10 = 3.
     */
    static void showLevelDialog(final int level, final int world) {
        System.out.println("Dialog.showLevelDialog() level: " + level + ", world: " + world);
        final DialogItem[] items = new DialogItem[2];
        int item = 0;
        // The buffers leave 2 and 3 cells beyond the label text for the skipped cell and the
        // number.
        Object worldText = Text.assertTextSize(null, Text.getTextLength(33) + 2);
        worldText = Text.copy(33, worldText, 0);
        worldText = Text.convertNumber(world + 1, 0, worldText, Text.appendPos + 1);
        items[item] = new DialogItem().initStringItem(0, worldText, -1, 1024);
        ++item;

        Object levelText = Text.assertTextSize(null, Text.getTextLength(34) + 3);
        levelText = Text.copy(34, levelText, 0);
        levelText = Text.convertNumber(level + 1 - (Game.LEVELS_PER_WORLD * world), 0, levelText, Text.appendPos + 1);
        items[item] = new DialogItem().initStringItem(0, levelText, -1, 1024);

        final Dialog dlg = new Dialog();
        dlg.background = game;
        dlg.initDialog(items, null, -1, -1, 0, 0);
        dlg.showDialog(true, 2000);
        dlg.finishDialog(true);
    }

    /**
     * Shows text 65557 as a single item under title 20, closed by the right soft key.
     */
    static void showHelp(final Entity background, final int flags) {
        final DialogItem[] items = new DialogItem[] { new DialogItem() };
        items[0].initStringItem(0, 65557, 131072);

        final Dialog dlg = new Dialog();
        dlg.background = background;
        dlg.initDialog(items, Dialog.createTitleItem(20), -1, -23, flags,
                       2);
        dlg.showDialog(true, 0);
        dlg.finishDialog(true);
    }

    /**
     * Show a choice.
     * @param question Text describing the choice.
     * @param choices Text ids of the selectable answers.
     * @param background The entity to be painted in the background, or <code>null</code> if there is none.
     * @param flags Dialog flags.
     * @return The text id of the selected answer.
     */
    static int choice(final int question, final int[] choices, final Entity background, final int flags) {
        // The question is item 0 and has only the 1024 bit, so setSelectedIndex never accepts it;
        // the first answer at index 1 is preselected and navigation moves only among answers,
        // wrapping at the ends. The returned id is the answer's text id, read from the selection
        // whatever command ended the dialog.
        final DialogItem[] items = new DialogItem[choices.length + 1];
        items[0] = new DialogItem(0, 4, 0, 0);
        items[0].initStringItem(0, question, 1024);
        for (int i = 0; i < choices.length; ++i) {
            items[i + 1] = new DialogItem();
            items[i + 1].initStringItem(choices[i], choices[i], 9216);
        }
        final Dialog msgDlg = new Dialog();
        msgDlg.background = background;
        msgDlg.initDialog(items, null, -24, -1, flags | 0x2000 | 0x80, 0);
        msgDlg.setSelectedIndex(1, false);
        msgDlg.showDialog(true, 0);
        msgDlg.finishDialog(true);
        return msgDlg.getSelectedItem().id;
    }

    /**
     * Shows a pop-up message.
     * @param msg The message ID of the message.
     * @param actDuration The duration of the pop-up. If zero, a button is shown for the user to confirm.
     * @param flags Flags for the pop-up box.
     * @param background The entity to be painted in the background, or <code>null</code> if there is none.
     * @return <code>true</code> if the player confirmed the message, <code>false</code> otherwise.
     */
    static boolean popup(final int msg, final int actDuration, final int flags, final Entity background) {
        final Dialog msgDlg = new Dialog();
        msgDlg.background = background;
        // A timed popup without flag 0x10 gets no confirm command.
        final int cmdLeft = (actDuration != 0 && (flags & 0x10) == 0) ? -1 : -24;

        // A timed popup without a confirm command cannot end with -24, so it returns false;
        // actDuration 2000 with flags 0 gives cmdLeft -1.
        msgDlg.initCaptionDialog(msg, cmdLeft, -1, flags);
        final int confirm = msgDlg.showDialog(true, actDuration);
        msgDlg.finishDialog(true);

        return (confirm == -24);
    }

    /**
     * Shows the language selection screen.
     * @param background The entity to be painted in the background, or <code>null</code> if there is none.
     * @param flags Flags.
     * @return The newly chosen language, or -1 if it equals the loaded language.
     */
    static int showLanguageSelection(final Entity background, final int flags) {
        // Preselects the stored language option, or 0 when it is negative. Only confirming with
        // -24 changes the choice; the right soft key gets -23 only while the loaded language is 0.
        // Item ids are language indices, so the selected index is the language.
        final int loadedLanguage = Text.getLoadedText();
        int selectedLanguage = Storage.getOption(Storage.OPTION_LANGUAGE);
        if (selectedLanguage < 0) {
            selectedLanguage = 0;
        }
        final DialogItem[] items = new DialogItem[Text.languageCount];
        for (int i = 0; i < Text.languageCount; ++i) {
            items[i] = new DialogItem();
            items[i].initStringItem(i, Text.localeStrings[i], -1, 9216);
        }
        final Dialog dlg = new Dialog();
        dlg.initDialog(items, null, -24, (loadedLanguage != 0) ? -1 : -23,
                       flags | 0x2000 | 0x80 | 0x100000, 2);
        dlg.background = background;
        dlg.setSelectedIndex(selectedLanguage, false);
        final int result = dlg.showDialog(true, 0);
        if (result == -24) {
            selectedLanguage = dlg.getSelectedIndex();
        }
        dlg.finishDialog(true);
        // Return the chosen language or -1 if it did not change.
        return (selectedLanguage != loadedLanguage) ? selectedLanguage : -1;
    }

    /**
     * Loads the win or lose package, plays its music and shows its sprite for 1500 ms, then asks:
     * a win shows a message and returns false, a loss asks yes/no and returns true for 18. If
     * loading fails the exception is printed and the prompt has no background entity. The music is
     * unloaded at the end either way.
     */
    static boolean showGameOverRetry(final boolean won) {
        Entity gameOverSprite = null;
        try {
            final Storage pak = Storage.loadPackage((won) ? "/win" : "/lose", null, false, Screen.initProgress());
            Screen.endProgress(true);
            Sound.loadSound(Game.MUSIC_GAME_OVER, pak, 20);
            Sound.setMusic(Game.MUSIC_GAME_OVER, Sound.MUSIC_REPLACE_CURRENT);
            gameOverSprite = new Sprite2(pak.getSpriteData(ID_GAMEOVER_SPRITE));
            gameOverSprite.set(32, true);
            Screen.initScene(gameOverSprite, 3);
            Screen.show(gameOverSprite, Screen.FRAME_MS, 1, 1500);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final boolean playAgain;

        if (won) {
            Dialog.popup(65572, 0, 6176, gameOverSprite);
            playAgain = false;
        } else {
            playAgain = (choice(65571, Dialog.YES_NO, gameOverSprite,
                                6176) == 18);
        }

        Sound.unloadSound(Game.MUSIC_GAME_OVER, false);

        return playAgain;
    }

    // + Background stuff
    private void updateBackground() {
        // With a background entity, it is updated and, under bit 16384, the view pans by bgVelX
        // and bgVelY; an axis whose view position did not change has its velocity negated, so the
        // pan bounces. Without one, the tile map drifts unless bit 2048 is set and the bricks fall
        // unless bit 4096 is set.
        if (background != null) {
            background.update();
            if (is(16384)) {
                int ox = Screen.viewLeft;
                int oy = Screen.viewTop;
                Screen.moveView(bgVelX, bgVelY, true);
                if (ox == Screen.viewLeft) {
                    bgVelX *= -1;
                }
                if (oy == Screen.viewTop) {
                    bgVelY *= -1;
                }
            }
        } else {
            if (!is(2048)) {
                // change velocity
                if (--backgroundTimer < 0) {
                    // Every 100 updates a new target is drawn per axis: ((0..511) - 256) * 48 >> 8
                    // lies in -48 to 47 sixteenths of a pixel per update. The velocity then steps
                    // by one toward it on each update, so direction changes are gradual.
                    backgroundTimer = 100;
                    backgroundVelXTarget = ((((random.nextInt() & 0x1FF) - 256) * 48) >> 8);
                    backgroundVelYTarget = ((((random.nextInt() & 0x1FF) - 256) * 48) >> 8);
                }
                if (backgroundVelX > backgroundVelXTarget) {
                    --backgroundVelX;
                }
                if (backgroundVelX < backgroundVelXTarget) {
                    ++backgroundVelX;
                }
                if (backgroundVelY > backgroundVelYTarget) {
                    --backgroundVelY;
                }
                if (backgroundVelY < backgroundVelYTarget) {
                    ++backgroundVelY;
                }
                // change position
                backgroundPosX += backgroundVelX;
                backgroundPosY += backgroundVelY;
                // horizontal
                int last;
                int idx;
                // The position stays within 0 to one tile unit: when it passes a unit the map
                // shifts one column and a fresh column enters on the side being uncovered. One
                // shift per update is enough because speeds stay under 48 while a unit is the tile
                // size times 16.
                if (backgroundPosX >= backgroundUnitWidth) {
                    backgroundPosX -= backgroundUnitWidth;
                    last = 0;
                    for (int y = 0; y < backgroundTileMapHeight; ++y) {
                        // shift map to the right
                        for (int i = (backgroundTileMapWidth - 2); i >= 0; --i) {
                            backgroundMap[last + i + 1] = backgroundMap[last + i];
                        }
                        // set random tile
                        idx = (random.nextInt() & 0x1F);
                        // random & 0x1F gives 0 to 31, so one draw in eight picks a random tile of
                        // 0 to 3 and the rest use the current world's tile.
                        if (idx < 4) {
                            idx &= 3;
                        } else {
                            idx = Game.levelWorld;
                        }
                        backgroundMap[last] = idx;
                        last += backgroundTileMapWidth;
                    }
                }
                if (backgroundPosX < 0) {
                    backgroundPosX += backgroundUnitWidth;
                    last = 0;
                    for (int y = 0; y < backgroundTileMapHeight; ++y) {
                        // shift map to the left
                        for (int i = 0; i < (backgroundTileMapWidth - 1); ++i) {
                            backgroundMap[last + i] = backgroundMap[last + i + 1];
                        }
                        // set random tile
                        idx = (random.nextInt() & 0x1F);
                        if (idx < 4) {
                            idx &= 3;
                        } else {
                            idx = Game.levelWorld;
                        }
                        backgroundMap[last + backgroundTileMapWidth - 1] = idx;
                        last += backgroundTileMapWidth;
                    }
                }
                // vertical
                if (backgroundPosY >= backgroundUnitHeight) {
                    backgroundPosY -= backgroundUnitHeight;
                    // Rows are copied bottom-up so each row receives the one above before that row
                    // is overwritten; row 0 gets new tiles.
                    int i = (backgroundTileMapHeight - 1) * backgroundTileMapWidth;
                    for (int y = backgroundTileMapHeight - 1; y >= 0; --y) {
                        for (int x = 0; x < backgroundTileMapWidth; ++x) {
                            if (y == 0) {
                                // set random tile
                                idx = (random.nextInt() & 0x1F);
                                if (idx < 4) {
                                    idx &= 3;
                                } else {
                                    idx = Game.levelWorld;
                                }
                                backgroundMap[i + x] = idx;
                            } else {
                                backgroundMap[i + x] = backgroundMap[i + x - backgroundTileMapWidth];
                            }
                        }
                        i -= backgroundTileMapWidth;
                    }
                }
                if (backgroundPosY < 0) {
                    backgroundPosY += backgroundUnitHeight;
                    // Rows are copied top-down so each row receives the one below; the last row
                    // gets new tiles.
                    int i = 0;
                    for (int y = 0; y < backgroundTileMapHeight; ++y) {
                        for (int x = 0; x < backgroundTileMapWidth; ++x) {
                            if (y == (backgroundTileMapHeight - 1)) {
                                // set random tile
                                idx = (random.nextInt() & 0x1F);
                                if (idx < 4) {
                                    idx &= 3;
                                } else {
                                    idx = Game.levelWorld;
                                }
                                backgroundMap[i + x] = idx;
                            } else {
                                backgroundMap[i + x] = backgroundMap[i + x + backgroundTileMapWidth];
                            }
                        }
                        i += backgroundTileMapWidth;
                    }
                }
            }
            if (!is(4096)) {
                if (brickParticles != null) {
                    for (int i = 0; i < brickParticles.length; ++i) {
                        brickParticles[i].update();
                        brickParticles[i].updateToScreen();
                        brickParticles[i].postUpdate();
                    }
                }
                // A brick is emitted every fourth tick into a random system at x = (0..255) *
                // width / tile width, which spans the camera width held in camRect[2], at y -64,
                // with horizontal speed -48 to 47.
                if ((Screen.tick & 3) == 0) {
                    // Masking with 0x7FFFFFF clears the sign bit so the modulo is never negative.
                    final int i = ((random.nextInt() & 0x7FFFFFF) % brickParticles.length);
                    final int px = (random.nextInt() & 0xFF) * Screen.width / Game.TILE_PIXEL_WIDTH;
                    final int vx = (((random.nextInt() & 0x1FF) - 256) * 48) >> 8;
                    brickParticles[i].emitParticleAbs(px, -64, vx, 0, 110, 0);
                }
            }
        }
    }

    /**
     * Draws the tile map starting one tile above and left of the screen, offset by the integer
     * pixel part of the position (>> 4); tile value v is drawn as frame v + 1. Offsets up to one
     * tile are covered by the extra row and column.
     */
    private void paintBackground(final Graphics g) {
        int last = 0;
        int yPos = Screen.top - sprites[SPRITE_BACK_TILES].box[3];
        final int bgX = (backgroundPosX >> BACKGROUND_POS_SHIFT);
        final int bgY = (backgroundPosY >> BACKGROUND_POS_SHIFT);
        for (int y = 0; y < backgroundTileMapHeight; ++y) {
            int xPos = Screen.left - sprites[SPRITE_BACK_TILES].box[2];
            for (int x = 0; x < backgroundTileMapWidth; ++x) {
                sprites[SPRITE_BACK_TILES].paint(g, xPos + bgX, yPos + bgY, backgroundMap[last++] + 1, 0);
                xPos += sprites[SPRITE_BACK_TILES].box[2];
            }
            yPos += sprites[SPRITE_BACK_TILES].box[3];
        }
    }

    /**
     * Layer 0 paints systems 0 and 1, layer 1 systems 2 and 3, from layer << 1 up to (layer + 1)
     * << 1.
     */
    private void paintParticles(final Graphics g, final int layer) {
        if (brickParticles != null) {
            for (int x = layer << 1; x < (layer + 1) << 1; ++x) {
                brickParticles[x].paint(g, true);
            }
        }
    }
    // - Background stuff

    static void playMenuMusic() {
        // Replaces the current music with the menu track; stopMenuMusic passes -1 instead.
        Sound.setMusic(Game.MUSIC_MENU, Sound.MUSIC_REPLACE_CURRENT);
    }

    static void stopMenuMusic() {
        Sound.setMusic(-1, Sound.MUSIC_REPLACE_CURRENT);
    }

    /** Array of loaded sprites for the dialog backgrounds. */
    private static Sprite2Data[] sprites = null;

    /**
     * Background positions are kept in sixteenths of a pixel.
     */
    private static final int BACKGROUND_POS_SHIFT = 4;

    private static final int BACKGROUND_VEL_RANGE = 3;

    /**
     * Tile indices in row-major order, backgroundTileMapWidth per row; each value selects frame
     * value + 1 of the tile sprite.
     */
    private static int[] backgroundMap;

    /**
     * Scroll offset within one tile unit, kept in 0 to backgroundUnitWidth by updateBackground.
     */
    private static int backgroundPosX;

    private static int backgroundPosY;

    /**
     * Current drift per update, moving one step toward its target on each update.
     */
    private static int backgroundVelX;

    private static int backgroundVelY;

    private static int backgroundVelXTarget;

    private static int backgroundVelYTarget;

    private static int backgroundTileMapWidth;

    private static int backgroundTileMapHeight;

    private static int backgroundUnitWidth;

    private static int backgroundUnitHeight;

    /**
     * Updates left until new drift targets are drawn; initBackground resets it to 0 so the first
     * update draws them.
     */
    private static int backgroundTimer;

    private static SceneParticles[] brickParticles;

    /**
     * Their signs flip in updateBackground when the view stops moving on that axis; being static,
     * the direction carries over to the next dialog.
     */
    private static int bgVelX = 500;             // Speed for Dialog Background
    private static int bgVelY = 200;             // Speed for Dialog Background
    /**
     * Camera rectangle for the menu backdrop, filled by initBackground in slots 2 to 5 and
     * installed by showDialog.
     */
    private static int[] camRect = new int[6];
    // - Background stuff
}
