/*
 * Runs one timed round of a game on a device canvas. Assets come in through a stepwise loader,
 * then runFrame is called once per frame to keep time, spawn scoring targets, turn player input
 * into a charge gauge and play scripted sprite animations. advanceLoad must be called repeatedly
 * until it returns true, because later steps reuse decoders and arrays made by earlier ones. Each
 * frame, updateLogic spawns targets and turns a finished input into an animation kind queued in a
 * four-entry ring. updateSlot replays those scripts, and their markers award points for live
 * targets, which drawHud draws with the gauge and a rising score effect. When the clock runs out,
 * finishGame hands the score to the engine and switches the controller state.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameEngine2 {

    /**
     * Created in the constructor and given this object; it supplies screen size, clipping, timing,
     * sound, random numbers and input state.
     */
    public GameEngine engine;
    public MainClass midlet;

    /**
     * Static, so its value is shared by all instances; advanceLoad only increments it and stops
     * incrementing at step 9.
     */
    public static int loadStep = 0;

    /**
     * A byte, so it wraps from 127 to -128.
     */
    public byte frameTick;
    public static byte phase2; // 0-1, 2
    public byte phase3; // 0-2, 3
    public byte phase4; // 0-3, 4
    public byte phase5; // 0-4, 5
    public byte phase6; // 0-5, 6
    public byte phase10; // 0-9, 10
    /**
     * Counts calls to updateFrame; tickCount % 6 < 3 gives the blink used in drawBackground and
     * drawHud (three frames on, three off).
     */
    public int tickCount;

    /**
     * Set when score or time changes and cleared by drawStatus.
     */
    public static boolean dirty = false;

    /**
     * Shared by the load methods: loadAnimFramesA opens it and loadAnimFramesB to D keep reading
     * from it, so those four must run in that order.
     */
    public FrameDecoder resourceLoader;

    /**
     * Milliseconds since the previous updateFrame, held between 0 and 100.
     */
    public int frameDelta = 0;
    public long lastFrameTime;
    /**
     * Milliseconds gathered toward the next one-second tick; reset to 0 when it passes 1000.
     */
    public int elapsedAccum;
    public boolean oneSecondElapsed;

    public int score;

    public static byte[] buffer;

    /**
     * Kept alive after loading as engine.textReader.
     */
    public static FrameDecoder tileLoader;

    /**
     * Null until load step 9, so drawStatus and ensureImages must not run before loading finishes.
     */
    public GameController controller;

    public ImageSprite[] uiImages;
    public ImageSprite[] animFrames;
    public ImageSprite[] tileImages;

    /**
     * Difficulty 0 to 8, recomputed from spawnTimer each logic tick; it indexes cooldownDuration
     * and cooldownPoints through the level picked for each target.
     */
    public int level;

    /**
     * Counts up, not down: it starts at 400 and rises by one each logic tick, and only feeds the
     * level formula.
     */
    public int spawnTimer;

    /**
     * Seconds left; counted down once per second by updateLogic.
     */
    public int timeRemaining;

    public boolean gameOver;

    /**
     * Animation script: records of three ints (animFrames index, x, y) in unscaled coordinates. A
     * negative first int is a marker: -1 ends the script, -2 makes the following record draw in
     * the same update, -3 tries to score the target numbered by its second int (1 to 5), and -4
     * plays the sound numbered by its second int.
     */
    public int[] scriptOne = {
        0, 170, 341,
        1, 158, 160, 2, 133, 97, 3, 136, 72, 4, 144, 80, 5, 146, 80,
        6, 160, 80,
        6, 159, 85,
        7, 175, 120,
        8, 186, 176,
        8,
        186, 238, -4, 5,
        0,
        8, 186, 302, -3, 3, 0, 13, 195, 313, 14, 159, 301, 15, 140, 295, 16, 138, 304, 17, 133, 312, 18, 133, 325, 19, 125, 335, 20, 128, 349, 21, 125, 354, 9, 192, 234, 9, 192, 204, 9, 192, 195, 9, 192, 192, 9, 192, 190, 10, 192, 190, 9, 192, 190, 10, 192, 190, 9, 192, 190, 10, 192, 190, 9, 192, 190, 10, 192, 190, 9, 192, 190, 11, 190, 198, 9, 186, 204, 11, 170, 208, 9, 140, 211, 11, 110, 213, 9, 80, 214, 11, 50, 215, 9, 20, 215, 11, -10, 215, 9, -40, 215, -1};

    public int[] scriptTwo = {
        0, 170, 341,
        1, 170, 160, 2, 181, 97, 3, 201, 72, 4, 228, 80, 5, 252, 80,
        6, 282, 80,
        6, 303, 90,
        7, 323, 120,
        8, 344, 176,
        8,
        353, 238, -4, 2,
        0,
        8, 364, 302, -3, 5, 0, 23, 370, 316, 24, 334, 304, 25, 315, 298, 26, 313, 307, 27, 308, 315, 28, 308, 328, 29, 300, 338, 30, 303, 352, 31, 300, 357, 12, 370, 353, 12, 370, 336, 12, 370, 322, 12, 370, 319, 12, 370, 315, 12, 370, 315, 12, 370, 315, 12, 370, 315, 12, 370, 315, 12, 370, 316, 12, 370, 318, 12, 370, 320, 12, 370, 321, 12, 370, 322, 12, 370, 322, 12, 370, 322, 12, 370, 321, 12, 370, 320, 12, 370, 318, 12, 370, 316, 12, 370, 315, 12, 370, 315, 12, 370, 315, 12, 370, 315, 12, 370, 319, 12, 370, 322, 12, 370, 336, 12, 370, 353, -1};

    public int[] scriptThree = {
        0, 170, 341,
        1, 169, 160, 2, 167, 97, 3, 180, 72, 4, 206, 58, 35, 228, 59, 35, 241, 54, 36, 266, 63, 36, 281, 69, 37, 306, 91, 37, 326, 103, -4, 3, 0,
        37, 338, 133, -2, 0, 0, 32, 379, 208,
        37, 343, 170, -2, 0, 0, 33, 377, 195,
        -3, 4, 0, 38, 264, 232, -2, 0, 00, 34, 346, 180,
        38, 67, 232, -2, 0, 0, 34, 346, 180, 34, 346, 180, 34, 346, 180, 34, 346, 180, 34, 346, 180, 32, 379, 208, -1
    };

    public int[] scriptFour = {
        0, 170, 341,
        1, 155, 232, 2, 113, 157, 3, 76, 90, 4, 56, 64, 35, 46, 39,
        -3, 1, 0,
        39, 74, 29, 39, 74, 29, 40, 76, 29, 40, 76, 29,
        -4, 4, 0,
        39, 74, 29, 39, 74, 29, 42, 76, 29, 42, 76, 29, 39, 74, 29, 39, 74, 29, 40, 76, 29, 40, 76, 29, 39, 74, 29, 39, 74, 29, 42, 76, 29, 42, 76, 29, 39, 74, 29, 39, 74, 29, 41, 77, 29, 41, 77, 29, 43, 74, 31, 44, 80, 32, 45, 64, 66, 45, 64, 70, 45, 64, 80, 46, 85, 117, 46, 85, 167, 46, 85, 218, 46, 85, 263, 46, 85, 263, 47, 85, 365, 47, 85, 365, 48, 57, 319, 48, 45, 300, 48, 21, 283, 48, -10, 269, 48, -45, 262, -1
    };

    /**
     * Each "0, 0, 1000" record takes one update and draws animFrames[0] at scaled (0, 500).
     */
    public int[] scriptFive = {
        0, 170, 365,
        1, 159, 181, 1, 159, -138,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        -4, 1, 0,
        46, 218, -42, 46, 218, 32,
        -3, 2, 0,
        47, 190, 139, 47, 190, 139, 47, 190, 139, 47, 190, 139, 47, 190, 139, 47, 190, 139, 49, 208, 128, 50, 215, 117, 49, 221, 103, 51, 226, 88, 49, 235, 73, 50, 245, 56, 49, 253, 47, 51, 261, 35, 49, 269, 27, 50, 278, 16, 49, 289, 10, 51, 298, 2, 49, 308, -1, 50, 320, -7, 49, 331, -8, 51, 342, -11, 49, 350, -9, 50, 367, -9, 49, 381, -2, 51, 396, 3, 49, 411, 13, 50, 425, 22, 49, 437, 35, 51, 450, 46, 49, 463, 62, -1
    };

    public int[] scriptSix = {
        0, 170, 365,
        1, 159, 181, 1, 159, -138,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        52, 260, 48, 52, 260, 61, 52, 260, 75, 52, 260, 89, 52, 260, 103, 52, 260, 117, 52, 260, 131, 52, 260, 145, 52, 260, 160, 52, 260, 174, 52, 260, 190, 52, 260, 215, -1
    };

    public int[] scriptSeven = {
        0, 170, 365,
        1, 181, 181, 1, 198, -138,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        52, 409, -10, 52, 416, 3, 52, 423, 17, 52, 429, 32, 52, 435, 48, 52, 441, 65, 52, 445, 83, 52, 449, 102, 52, 453, 122, 52, 466, 143, 52, 469, 165, -1
    };
    /**
     * Each "-2, 0, 0" is followed by "22, 0, 0", so in those updates frame 52 and frame 22 at (0,
     * 0) are both drawn.
     */
    public int[] scriptEight = {
        0, 170, 365,
        1, 137, 181, 1, 120, -138,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        0, 0, 1000,
        52, 68, -4, -2, 0, 0, 22, 0, 0, 52, 58, 9, -2, 0, 0, 22, 0, 0, 52, 50, 23, -2, 0, 0, 22, 0, 0, 52, 43, 38, -2, 0, 0, 22, 0, 0, 52, 37, 54, -2, 0, 0, 22, 0, 0, 52, 31, 71, -2, 0, 0, 22, 0, 0, 52, 27, 89, -2, 0, 0, 22, 0, 0, 52, 23, 108, 52, 19, 128, 52, 16, 149, 52, 13, 171, 52, 10, 196, -1
    };
    public int[] scriptNine = {
        0, 170, 341,
        1, 158, 160, 2, 133, 97, 3, 136, 72, 4, 144, 80, 35, 152, 78, 36, 174, 89, 36, 175, 123, 37, 198, 170, 37, 200, 219, 47, 189, 285, 48, 163, 249, 48, 139, 229, 48, 113, 211, 48, 73, 200, 48, 33, 196, 48, -7, 197, 48, -47, 206, -1
    };
    public int[] scriptTen = {
        0, 170, 341,
        1, 175, 160, 2, 179, 97, 3, 209, 72, 4, 241, 80, 35, 272, 78, 36, 308, 89, 36, 327, 123, 37, 369, 170, 37, 376, 219, 37, 380, 269, 47, 374, 299, 53, 387, 263, 53, 406, 246, 53, 434, 230, 53, 464, 219, -1
    };
    public int[] scriptEleven = {
        0, 170, 341,
        1, 139, 160, 2, 105, 97, 3, 80, 72, 4, 60, 80, 35, 51, 78, 36, 56, 89, 36, 33, 123, 37, 37, 170, 37, 32, 219, 37, 28, 269, 47, 14, 299, 48, 6, 263, 48, -18, 246, 48, -44, 230, -1
    };
    public int[] scriptTwelve = {
        0, 170, 400,
        1, 160, 324, 2, 140, 298, 3, 136, 284,
        5, 147, 265,
        54, 145, 265,
        54, 145, 289,
        54, 145, 340,
        54, 145, 412,
        54, 145, 497,
        54, 145, 582,
        54, 145, 667, -1
    };
    public int[] scriptThirteen = {
        0, 170, 400,
        1, 174, 324, 2, 186, 298, 3, 209, 284,
        5, 266, 265,
        54, 279, 265,
        54, 289, 289,
        54, 297, 340,
        54, 305, 412,
        54, 310, 497,
        54, 315, 582,
        54, 320, 667, -1
    };
    public int[] scriptFourteen = {
        0, 170, 400,
        1, 137, 324, 2, 94, 298, 3, 73, 284,
        5, 55, 265,
        54, 26, 265,
        54, 12, 289,
        54, 0, 340,
        54, -8, 412,
        54, -12, 497,
        54, -14, 582,
        54, -14, 667, -1
    };

    /**
     * Drawn under a script during its first ten updates, one record per update; the -1 stops
     * slotIndex from advancing further.
     */
    public int[] slotSpawns = {
        55, 165, 501,
        55, 221, 314,
        55, 227, 302,
        55, 227, 302,
        55, 227, 302,
        55, 227, 302,
        55, 227, 302,
        55, 221, 320,
        55, 198, 386,
        55, 170, 507, -1
    };

    /**
     * Subtracted from every drawSprite position; drawBackground sets it each frame, so script and
     * target coordinates are in background space.
     */
    public int offsetX;
    public int offsetY;

    // 4-slot animation state, allocated in resetFields().
    public int[] slotKinds;
    /**
     * Per-slot record index into the active script, and per-slot index into slotSpawns; both are
     * zeroed by pushSlot. slotKinds holds 0 for an empty slot or a script number 1 to 14.
     */
    public int[] slotFrame;
    public int[] slotIndex;
    /**
     * Next ring position to fill, cycling 0 to 3; a fifth push overwrites slot 0 even if its
     * script is still running.
     */
    public int slotNext;

    /**
     * Scratch reference, reselected at the start of every updateSlot call from that slot's kind.
     */
    public int[] activeScript;
    /**
     * Charge from 0 to 100 in steps of 5, one step per latched tick with a direction held;
     * pushSlot zeroes it.
     */
    public int comboLevel;
    /**
     * 0 when nothing is held; 1, 2 or 3 for the direction mapped from engine.primaryAction in
     * updateLogic.
     */
    public int gestureKind;
    /**
     * True from a trigger input until the gesture ends; while it is true updateLogic reads
     * directions without needing a new trigger.
     */
    public boolean gestureLatched;
    /**
     * Ticks left before a new gesture may latch; set to 10 on each latch.
     */
    public int gestureCooldown;

    /**
     * Ticks left before another sound may play; sound calls set it to 8 and skip playing while it
     * is nonzero.
     */
    public int sfxCooldown;

    /**
     * Remaining life in ticks for each of the five targets; 0 means the target is absent and
     * cannot score.
     */
    public int[] cooldowns;
    /**
     * Level 0 to 8 picked when each target spawned; indexes cooldownDuration, cooldownPoints and
     * the tile image row.
     */
    public int[] cooldownLevel;
    /**
     * Ticks since the last spawn attempt, compared against 100 - level * 10.
     */
    public int spawnTick;

    /**
     * Unscaled (x, y) pairs for the five targets, indexed by target * 2.
     */
    public int[] cooldownPosition = {
        105, 58,
        231, 170,
        231, 363,
        411, 202,
        409, 354
    };
    /**
     * Points per target level: for example, scoring a level 8 target adds 1000 and a level 0
     * target adds 5.
     */
    public int[] cooldownPoints = {5, 10, 20, 50, 100, 200, 400, 600, 1000};
    /**
     * Lifetime in ticks per target level; higher levels live shorter, from 120 ticks at level 0 to
     * 35 at level 8.
     */
    public int[] cooldownDuration = {120, 100, 80, 70, 60, 50, 45, 40, 35};

    /**
     * Score popup state: effectTimer counts 10 frames down while effectY rises by effectSpeed,
     * which itself drops by one each frame.
     */
    public int effectTimer;
    public int effectIndex;
    public int effectX;
    public int effectY;
    public int effectSpeed;

    /**
     * Builds the engine with a back-reference to this object, lays out the screen and buffers,
     * then marks the engine uninitialized.
     */
    public GameEngine2() {
        int[] pathTable = {56, 285, 282, 57, 272, 315, 58, 259, 344, 59, 220, 394, 60, 195, 383, 60, 174, 375, 60, 168, 374,
                60, 171, 397, 60, 182, 413, 60, 200, 438, 60, 222, 458, 59, 272, 496, 58, 321, 479, 57, 350, 461, 56,
                377, 442, 56, 372, 457, 56, 363, 476, 57, 347, 499, 58, 335, 519, 58, 317, 544, 58, 301, 560, 58, 272,
                584, -1};
        int[] levelTableA = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 10, 7, 5, 0, 0, 0, 0};
        int[] levelTableB = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 22, 29, 0, 0, 0, 0};
        engine = new GameEngine(this);
        engine.layoutScreen();
        engine.initBuffers();
        // With initialized false, loadHudImages loads the background and status images straight
        // away instead of leaving them to ensureImages.
        engine.initialized = false;
    }

    /**
     * Does one load step per call and returns false until step 9, which creates the controller and
     * returns true. Step 9 does not advance loadStep, so each further call repeats it and builds a
     * new controller.
     */
    public final boolean advanceLoad() {
        switch (loadStep) {
            case 0:
                engine.updateFrameTimer();

                // Dropping the old decoder before System.gc lets its memory be reclaimed before
                // the new one is allocated.
                tileLoader = null;
                System.gc();

                tileLoader = new FrameDecoder(engine);
                tileLoader.loadData("/a");
                tileLoader.parseHeader();
                // The header-parsed decoder stays in use by the engine as its text source after
                // loading.
                engine.textReader = tileLoader;

                resourceLoader = new FrameDecoder(engine);
                resourceLoader.loadData("/b");
                engine.readGlyphTable(null, resourceLoader, 0);

                resourceLoader = null;

                engine.glyphImage = new ImageSprite("/c");
                break;

            case 1:
                uiImages = new ImageSprite[12];
                loadHudImages();
                break;
            case 2:
                tileImages = new ImageSprite[64];
                loadTileImages();
                break;
            case 3:
                // The array is allocated here because loadAnimFramesB to D write into it in the
                // next three steps.
                animFrames = new ImageSprite[64];
                loadAnimFramesA();
                break;
            case 4:
                loadAnimFramesB();
                break;
            case 5:
                loadAnimFramesC();
                break;
            case 6:
                loadAnimFramesD();
                break;
            case 7:
                // Does nothing, but loadStep still advances.
                break;
            case 8:
                engine.loadSoundFlags("/r");
                break;
            case 9:
                controller = new GameController(this);
                controller.focusLocked = true;
                engine.dirty = false;
                return true;
        }
        loadStep++;

        return false;
    }

    /**
     * Reads the first HUD frames from a palette decoder, releases it, then loads uiImages[2]
     * separately. uiImages[2] is drawn as the gauge frame by drawHud, and its width is used by
     * drawBackground.
     */
    public final void loadHudImages() {
        resourceLoader = new FrameDecoder(engine);
        resourceLoader.loadWithPalette("/d", true);
        resourceLoader.readFrames(uiImages, 0, 8);

        resourceLoader = null;
        System.gc();

        uiImages[2] = new ImageSprite("/p");

        // The background and status images are skipped while engine.initialized is true.
        // ensureImages loads them later.
        if (!engine.initialized) {
            uiImages[0] = new ImageSprite("/n");
            uiImages[3] = new ImageSprite("/o");
        }
    }

    /**
     * Fills tileImages rows of ten per animation frame, indexed level + 1 + frame * 10. Frames 4
     * and 5 share one image per group of levels: levels 0 to 3 use 41 to 44 and 51 to 54, levels 4
     * to 7 use 45 to 48 and 55 to 58, and level 8 uses 49 and 59.
     */
    public final void loadTileImages() {
        resourceLoader = new FrameDecoder(engine);
        resourceLoader.loadWithPalette("/f", false);
        resourceLoader.readFrames(tileImages, 1, 39);

        tileImages[41] = tileImages[42] = tileImages[43] = tileImages[44] = resourceLoader.nextFrame();
        tileImages[45] = tileImages[46] = tileImages[47] = tileImages[48] = resourceLoader.nextFrame();
        tileImages[49] = resourceLoader.nextFrame();
        tileImages[51] = tileImages[52] = tileImages[53] = tileImages[54] = resourceLoader.nextFrame();
        tileImages[55] = tileImages[56] = tileImages[57] = tileImages[58] = resourceLoader.nextFrame();
        tileImages[59] = resourceLoader.nextFrame();

        resourceLoader = null;
        System.gc();
    }

    /**
     * Opens the animation decoder and leaves it in resourceLoader for the next three steps.
     */
    public final void loadAnimFramesA() {
        resourceLoader = new FrameDecoder(engine);
        resourceLoader.loadWithPalette("/e", false);
        resourceLoader.readFrames(animFrames, 0, 14);
    }

    /**
     * Continues from the decoder left open by loadAnimFramesA, so it fails if that step has not
     * run.
     */
    public final void loadAnimFramesB() {
        resourceLoader.readFrames(animFrames, 15, 28);
    }

    public final void loadAnimFramesC() {
        resourceLoader.readFrames(animFrames, 29, 42);
    }

    /**
     * The last range; after it the decoder is released and garbage-collected.
     */
    public final void loadAnimFramesD() {
        resourceLoader.readFrames(animFrames, 43, 55);
        resourceLoader = null;
        System.gc();
    }

    public final void resetAll() {
        resetFields();
    }

    public final void startNewGame() {
        resetAll();
    }

    /**
     * Goes on with the round in progress. The frame clock restarts so that time spent in menus
     * is not counted.
     */
    public final void resumeGame() {
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Prepares a new round. With spawnTimer at 400, the first logic tick gives level (401 + 200) /
     * 200 = 3. The slot and target arrays are reallocated empty, so no script or target carries
     * over.
     */
    public final void resetFields() {
        score = 0;
        spawnTimer = 400;
        timeRemaining = 60;
        gameOver = false;
        slotKinds = new int[4];
        slotFrame = new int[4];
        slotIndex = new int[4];
        spawnTick = 0;
        cooldowns = new int[5];
        cooldownLevel = new int[5];
        comboLevel = 0;
    }

    /**
     * All world sprites go through here so the background scroll offset applies to them uniformly.
     */
    public final void drawSprite(ImageSprite sprite, int x, int y, int flags) {
        sprite.draw(x - offsetX, y - offsetY, flags);
    }

    /**
     * Index 0 or below means no button on that side; the images sit 3 pixels in from the bottom
     * corners.
     */
    public final void drawButtons(int left, int right) {
        if (left > 0) {
            uiImages[left].draw(3, engine.height - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (right > 0) {
            uiImages[right].draw(engine.width - 3, engine.height - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public final void drawStatus() {
        // The round clips its drawing to the area above the status bar.
        GameEngine.setClipRect(0, 0, engine.width, engine.height);
        // The status image uiImages[3] may not be loaded yet, so it is ensured first.
        ensureImages();

        uiImages[3].draw(0, engine.scrollEnd, 0);

        int barY = engine.scrollEnd + 6;
        engine.drawInt(score, 110, barY, Graphics.TOP | Graphics.RIGHT, 0);
        engine.drawTime(timeRemaining, 165, barY);

        // While input focus is locked both soft buttons show (8 and 7); otherwise only the right
        // one (6).
        if (controller.focusLocked) {
            drawButtons(8, 7);
        } else {
            drawButtons(0, 6);
        }

        dirty = false;
    }

    /**
     * Reloads the background and status images when uiImages[0] is missing. The controller's
     * sprites[1] is released and garbage-collected first so the two images can be allocated; only
     * uiImages[0] is tested, but both are reloaded.
     */
    public final void ensureImages() {
        if (uiImages[0] == null) {
            controller.sprites[1] = null;
            System.gc();
            uiImages[0] = new ImageSprite("/n");
            uiImages[3] = new ImageSprite("/o");
        }
    }

    /**
     * Advances the per-frame clocks; it must run before updateLogic, which reads oneSecondElapsed.
     */
    public final void updateFrame() {
        tickCount++;
        ensureImages();

        long now = System.currentTimeMillis();
        frameDelta = (int) (now - lastFrameTime);
        // A clock going backwards counts as 0; a long stall counts as at most 100 ms, so the game
        // slows rather than jumping.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 100) {
            frameDelta = 100;
        }

        lastFrameTime = now;
        elapsedAccum += frameDelta;
        oneSecondElapsed = false;
        // The test is strictly greater than 1000, and the leftover is dropped. With deltas capped
        // at 100 ms, a second tick therefore takes at least 11 frames.
        if (elapsedAccum > 1000) {
            oneSecondElapsed = true;
            elapsedAccum = 0;
        }

        // Play drawing this frame is clipped to the engine's content area until flushFrame or
        // drawStatus changes the clip.
        GameEngine.setClipRect(engine.listTop, engine.topOffset, engine.contentWidth, engine.contentBottom);

        frameTick++;
        phase2++;
        if (phase2 > 1) {
            phase2 = 0;
        }
        phase3++;
        if (phase3 > 2) {
            phase3 = 0;
        }
        phase4++;
        if (phase4 > 3) {
            phase4 = 0;
        }
        phase5++;
        if (phase5 > 4) {
            phase5 = 0;
        }
        phase6++;
        if (phase6 > 5) {
            phase6 = 0;
        }
        phase10++;
        if (phase10 > 9) {
            phase10 = 0;
        }
    }

    /**
     * Passes the score to the engine, switches the controller to state 6 with focus locked, and
     * sets the engine frame interval to 3000 ms.
     */
    public final void finishGame() {
        engine.newScore = score;
        controller.changeState(6, true);
        controller.focusLocked = true;
        engine.frameIntervalMs = 3000L;
    }

    /**
     * Scales an unscaled coordinate to about half, with integer truncation: 373 * 5003 / 10000 =
     * 186, and -10 gives -5.
     */
    public final int scaleX(int x) {
        return x * 5003 / 10000;
    }

    public final int scaleY(int y) {
        return y * 5003 / 10000;
    }

    /**
     * Resets the clip to the content area from the origin, undoing the tighter clip updateSlot
     * sets for sprite 12.
     */
    public final void flushFrame() {
        GameEngine.setClipRect(0, 0, engine.contentWidth, engine.contentBottom);
    }

    /**
     * Starts a script in the next ring slot from its first record and resets the charge gauge.
     */
    public final void pushSlot(int kind) {
        slotKinds[slotNext] = kind;
        slotFrame[slotNext] = 0;
        slotIndex[slotNext] = 0;
        comboLevel = 0;
        slotNext++;
        if (slotNext > 3) {
            slotNext = 0;
        }
    }

    /**
     * Picks the script for the gesture that just ended from its direction and charge; for example
     * gestureKind 2 with comboLevel 60 falls in 55 to 69 and pushes kind 9. With gestureKind 0
     * nothing is pushed and comboLevel is kept.
     */
    public final void maybePopSlot() {
        if (gestureKind == 1) {
            if (comboLevel < 20) {
                pushSlot(14);
            } else if (comboLevel < 40) {
                pushSlot(11);
            } else if (comboLevel < 50) {
                pushSlot(11);
            } else if (comboLevel < 90) {
                pushSlot(4);
            } else {
                pushSlot(8);
            }
        } else if (gestureKind == 2) {
            if (comboLevel < 15) {
                pushSlot(12);
            } else if (comboLevel < 55) {
                pushSlot(1);
            } else if (comboLevel < 70) {
                pushSlot(9);
            } else if (comboLevel < 90) {
                pushSlot(5);
            } else {
                pushSlot(6);
            }
        } else if (gestureKind == 3) {
            if (comboLevel < 15) {
                pushSlot(13);
            } else if (comboLevel < 50) {
                pushSlot(2);
            } else if (comboLevel < 70) {
                pushSlot(10);
            } else if (comboLevel < 90) {
                pushSlot(3);
            } else {
                pushSlot(7);
            }
        }
    }

    /**
     * Runs once per frame: advances difficulty and spawns targets, ages targets, counts down the
     * clock, then handles input. The input step first waits for a trigger to latch a gesture, then
     * charges comboLevel while one direction is held. The gesture ends, queuing an animation
     * through maybePopSlot, when the direction changes or is released, or when the charge reaches
     * 100.
     */
    public final void updateLogic() {
        spawnTimer++;

        // Example: spawnTimer 600 gives (600 + 200) / 200 = 4; the clamp keeps level at 8 from
        // spawnTimer 1400 on.
        level = engine.clamp((spawnTimer + 200) / 200, 0, 8);

        spawnTick++;

        // At level 3 a spawn is tried every 71 ticks (spawnTick must exceed 70); at level 8 every
        // 21 ticks.
        if (spawnTick > 100 - level * 10) {
            spawnTick = 0;
            int c = engine.pickRandom(5);
            // A target that is still alive is left alone, so a pick that lands on it spawns
            // nothing this time.
            if (cooldowns[c] == 0) {
                // Starting at -50 forces at least one draw; the loop redraws until the level is at
                // least level - 3, so at level 8 only values 5 or higher end it.
                int i = -50;
                while (i < level - 3) {
                    i = engine.pickRandom(level + 1);
                }
                // Targets 2 and 4 never take levels 7 or 8, so they never live fewer than 45 ticks
                // or give more than 400 points.
                if (c == 2 || c == 4) {
                    if (i > 6) {
                        i = 6;
                    }
                }
                cooldowns[c] = cooldownDuration[i];
                cooldownLevel[c] = i;
            }
        }

        // This runs after the spawn in the same tick, so a new target is first drawn with
        // cooldownDuration - 1, which drawHud uses for its pop-in frames.
        for (int i = 0; i < 5; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i]--;
            }
        }

        // From 60, gameOver is set on the 61st second tick, the one that would take the clock
        // below 0.
        if (oneSecondElapsed) {
            timeRemaining--;
            if (timeRemaining < 0) {
                timeRemaining = 0;
                gameOver = true;
            }
            dirty = true;
        }

        if (sfxCooldown > 0) {
            sfxCooldown--;
        }

        if (gestureCooldown > 0) {
            gestureCooldown--;
        }

        // Without a latched gesture, input counts only when gestureCooldown is 0 and a trigger is
        // seen (secondaryAction 1 or 2, or lastPress KEY_NUM5 or -5); otherwise the rest of the
        // method is skipped.
        if (!gestureLatched) {
            if (gestureCooldown != 0 || !(engine.secondaryAction == 1 || engine.secondaryAction == 2
                    || engine.lastPress == Canvas.KEY_NUM5 || engine.lastPress == -5)) {
                return;
            }
            gestureLatched = true;
            gestureCooldown = 10;
        }

        // Maps primaryAction 1, 5 and 2 to directions 1, 2 and 3; anything else leaves k at 0.
        int k = 0;

        if (engine.primaryAction == 1) {
            k = 1;
        }
        if (engine.primaryAction == 5) {
            k = 2;
        }
        if (engine.primaryAction == 2) {
            k = 3;
        }
        // A different direction, including release (k 0), ends the gesture: a sound plays if the
        // cooldown allows, the charged animation is queued, and the latch is dropped.
        if (gestureKind != 0 && gestureKind != k) {
            if (sfxCooldown == 0) {
                engine.playSound(0, 0, false);
                sfxCooldown = 8;
            }
            gestureLatched = false;
            maybePopSlot();
            gestureKind = 0;
            return;
        }

        // Twenty ticks of one held direction reach 100, which queues the strongest animation at
        // once.
        if (k != 0) {
            comboLevel += 5;
            gestureKind = k;
            if (comboLevel >= 100) {
                maybePopSlot();
                gestureLatched = false;
                gestureKind = 0;
                return;
            }
        }
    }

    /**
     * Advances the script in one slot by one update and draws it, returning false when the slot is
     * or becomes empty. Markers right after the drawn record are handled in the order -2, -4, -3
     * within the same call. A marker met out of that order is read on the next call as an ordinary
     * record with a negative index: it draws nothing, and its sound or score is skipped.
     */
    public final boolean updateSlot(int slot) {
        if (slotKinds[slot] == 0) {
            return false;
        }

        switch (slotKinds[slot]) {
            case 1:
                activeScript = scriptOne;
                break;
            case 2:
                activeScript = scriptTwo;
                break;
            case 3:
                activeScript = scriptThree;
                break;
            case 4:
                activeScript = scriptFour;
                break;
            case 5:
                activeScript = scriptFive;
                break;
            case 6:
                activeScript = scriptSix;
                break;
            case 7:
                activeScript = scriptSeven;
                break;
            case 8:
                activeScript = scriptEight;
                break;
            case 9:
                activeScript = scriptNine;
                break;
            case 10:
                activeScript = scriptTen;
                break;
            case 11:
                activeScript = scriptEleven;
                break;
            case 12:
                activeScript = scriptTwelve;
                break;
            case 13:
                activeScript = scriptThirteen;
                break;
            case 14:
                activeScript = scriptFourteen;
                break;
        }

        boolean done = false;
        int spriteIndex;

        // The slotSpawns overlay is drawn before the script record, so the script sprite appears
        // on top of it.
        if ((spriteIndex = slotSpawns[slotIndex[slot] * 3]) >= 0) {
            int x = scaleX(slotSpawns[slotIndex[slot] * 3 + 1]);
            int y = scaleY(slotSpawns[slotIndex[slot] * 3 + 2]);
            drawSprite(animFrames[spriteIndex], x, y, 0);
            slotIndex[slot]++;
        }

        while (!done) {
            // Reaching -1 frees the slot, so pushSlot can reuse it without waiting for the ring to
            // come round.
            if ((spriteIndex = activeScript[slotFrame[slot] * 3]) == -1) {
                slotKinds[slot] = 0;
                return false;
            }

            // Sprite 12 is clipped to above scaled y 186 (scaleY(373)) in screen space, so it
            // disappears behind that line.
            if (spriteIndex == 12) {
                GameEngine.setClipRect(0, 0, engine.width, scaleY(373) - offsetY);
            }

            if (spriteIndex >= 0) {
                int x = scaleX(activeScript[slotFrame[slot] * 3 + 1]);
                int y = scaleY(activeScript[slotFrame[slot] * 3 + 2]);
                drawSprite(animFrames[spriteIndex], x, y, 0);
            }

            // The clip must be reset after each draw so the sprite 12 clip never leaks into later
            // drawing.
            flushFrame();
            slotFrame[slot]++;
            done = true;

            // After a -2 the loop runs again, so the record that follows is drawn in this same
            // update.
            if (activeScript[slotFrame[slot] * 3] == -2) { // gap marker
                slotFrame[slot]++;
                done = false;                              // same slot, next frame
            }
            // Example from scriptOne: after drawing frame 8 at (93, 119), the -4 record plays
            // sound 5 unless sfxCooldown is running; the sound is skipped, not delayed, either way
            // the marker is consumed.
            if (activeScript[slotFrame[slot] * 3] == -4) { // SFX marker
                if (sfxCooldown == 0) {
                    engine.playSound(activeScript[slotFrame[slot] * 3 + 1], 0, false);
                    sfxCooldown = 8;
                }
                slotFrame[slot]++;
            }
            // Scores only if that target is still alive: points come from its level, the popup
            // starts at the target's position, and the target is cleared so it cannot score twice.
            if (activeScript[slotFrame[slot] * 3] == -3) { // score-tap marker
                int idx = activeScript[slotFrame[slot] * 3 + 1] - 1;
                if (cooldowns[idx] > 0) {
                    int points = cooldownPoints[cooldownLevel[idx]];
                    score += points;
                    dirty = true;
                    effectTimer = 10;
                    effectIndex = cooldownLevel[idx];
                    effectX = scaleX(cooldownPosition[idx * 2]);
                    effectY = scaleY(cooldownPosition[idx * 2 + 1]);
                    effectSpeed = 10;
                    cooldowns[idx] = 0;
                }
                slotFrame[slot]++;
            }

        }

        return true;
    }

    /**
     * Draws the gauge frame and its fill, each live target with pop-in, pulse and pop-out frames,
     * the rising score popup, the low-time warning and the game-over image.
     */
    public final void drawHud() {
        int x = engine.width - 15;
        int hudY = 0;
        int centerX = 0;

        uiImages[2].draw(x, hudY, 0);
        x += 4;
        // The fill grows up from y 207: comboLevel 50 gives 68 pixels and 100 gives 136.
        int gaugeH = comboLevel * 136 / 100;
        GameEngine.setDrawColor(16711680);
        GameEngine.fillRectClipped(x, 207 - gaugeH, 8, gaugeH);

        for (int slot = 0; slot < 5; slot++) {
            if (cooldowns[slot] > 0) {
                int px = scaleX(cooldownPosition[slot * 2]);
                int py = scaleY(cooldownPosition[slot * 2 + 1]);
                int frame = 0;

                // Targets of level 4 and up pulse on a six-tick cycle: remainders 0 and 1 give
                // frame 0, 2 gives 1, 3 and 4 give 2, and 5 gives 1.
                if (cooldownLevel[slot] > 3) {
                    if (cooldowns[slot] % 6 == 2) {
                        frame = 1;
                    }
                    if (cooldowns[slot] % 6 == 3) {
                        frame = 2;
                    }
                    if (cooldowns[slot] % 6 == 4) {
                        frame = 2;
                    }
                    if (cooldowns[slot] % 6 == 5) {
                        frame = 1;
                    }
                }

                // The first six drawn ticks after a spawn override the pulse with frames 5, 4, 3,
                // 1, 2, 1.
                if (cooldowns[slot] == cooldownDuration[cooldownLevel[slot]] - 1) {
                    frame = 5;
                }
                if (cooldowns[slot] == cooldownDuration[cooldownLevel[slot]] - 2) {
                    frame = 4;
                }
                if (cooldowns[slot] == cooldownDuration[cooldownLevel[slot]] - 3) {
                    frame = 3;
                }
                if (cooldowns[slot] == cooldownDuration[cooldownLevel[slot]] - 4) {
                    frame = 1;
                }
                if (cooldowns[slot] == cooldownDuration[cooldownLevel[slot]] - 5) {
                    frame = 2;
                }
                if (cooldowns[slot] == cooldownDuration[cooldownLevel[slot]] - 6) {
                    frame = 1;
                }
                // The last three ticks before expiry show frames 3, 4, 5; at 0 the target is no
                // longer drawn.
                if (cooldowns[slot] == 3) {
                    frame = 3;
                }
                if (cooldowns[slot] == 2) {
                    frame = 4;
                }
                if (cooldowns[slot] == 1) {
                    frame = 5;
                }

                // Example: a level 4 target on frame 2 uses tileImages[4 + 1 + 20] =
                // tileImages[25].
                drawSprite(tileImages[cooldownLevel[slot] + 1 + frame * 10], px, py, Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        // Over ten frames the speed falls from 10 to 1, so the popup rises 55 pixels in total
        // while showing the target's frame 0 image.
        if (effectTimer > 0) {
            effectTimer--;
            effectY -= effectSpeed;
            effectSpeed--;
            drawSprite(tileImages[effectIndex + 1], effectX, effectY, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Below 6 seconds the warning image blinks three frames on, three off.
        if (timeRemaining < 6 && !gameOver) {
            x = engine.width - 22;
            hudY = engine.height - 35;
            if (tickCount % 6 < 3) {
                uiImages[4].draw(x, hudY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // gameOver is set by updateLogic earlier in the same frame, so this image shows for that
        // frame; on the next frame runFrame calls finishGame instead of drawing.
        if (gameOver) {
            centerX = (engine.width - 11) / 2;
            hudY = engine.contentBottom / 2;
            uiImages[5].draw(centerX, hudY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The offset puts the background's right edge at engine.width minus the width of uiImages[2],
     * and every drawSprite call shares it.
     */
    public final void drawBackground() {
        offsetX = uiImages[0].getWidth() - (engine.width - uiImages[2].getWidth());
        offsetY = 0;

        drawSprite(uiImages[0], 0, 0, 0);

        // The blinking image sits at scaled (93, 195), drawn one pixel lower at y 196.
        if (tickCount % 6 < 3) {
            int x = scaleX(186);
            int y = scaleY(391);
            drawSprite(uiImages[1], x, y + 1, 0);
        }
    }

    /**
     * Per-frame entry point; its order matters: timing first, then background, logic, the four
     * slots in order (later slots drawn over earlier ones), the HUD, and the status bar last.
     */
    public final void runFrame() {
        updateFrame();

        // Once the clock has run out, the frame only updates timing and hands over to finishGame,
        // with no further drawing.
        if (gameOver) {
            finishGame();
            return;
        }

        drawBackground();
        updateLogic();
        updateSlot(0);
        updateSlot(1);
        updateSlot(2);
        updateSlot(3);
        drawHud();

        engine.checkOverlayRequest();

        if (controller.focusLocked) {
            drawStatus();
        }
    }
}
