import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator (Headless, in this JVM) and plays it through the canvas's
 * keys, as a player does.
 */
final class Game {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int RIGHT_SOFT = -7;
    static final int HASH = 35;

    final MainClass midlet;
    final GameEngine2 game;
    final GameEngine engine;
    final GameController screen;

    private Game(MainClass midlet) {
        this.midlet = midlet;
        this.game = midlet.game;
        this.engine = midlet.game.engine;
        this.screen = midlet.game.controller;
    }

    /**
     * Starts the MIDlet and waits for the sound question.
     */
    static Game start() {
        final String[] args = { "--appclassloader", "system", "--resizableDevice", "240", "320", "--rms", "memory",
                "--propertiesjad", "src/main/jad/arcade.jad", "MainClass" };
        final Thread host = new Thread(() -> org.microemu.app.Headless.main(args));
        host.setDaemon(true);
        host.start();
        await("the sound question", () -> MIDletBridge.getCurrentMIDlet() instanceof MainClass
                && ((MainClass) MIDletBridge.getCurrentMIDlet()).game != null
                && ((MainClass) MIDletBridge.getCurrentMIDlet()).game.controller != null
                && ((MainClass) MIDletBridge.getCurrentMIDlet()).game.controller.state == 10);
        return new Game((MainClass) MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Answers the sound question and waits for the title menu.
     */
    static Game title(boolean sound) {
        final Game g = start();
        g.choose(sound ? 12 : 11);
        g.awaitState(0);
        return g;
    }

    static void await(String what, BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(2);
            }
            catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
    }

    /**
     * Frames run so far, by the state machine or by the round.
     */
    int frames() {
        return this.engine.frameTicks + this.game.tickCount;
    }

    /**
     * Waits until the frame running now has finished.
     */
    void nextFrame() {
        final int f = this.frames();
        await("a frame", () -> this.frames() >= f + 2);
    }

    /**
     * Waits for a state that takes keys: past the wipe, and for the title past its first frame.
     */
    void awaitState(int state) {
        await("state " + state, () -> this.screen.state == state && (state != 0 || !this.engine.menuChanged));
    }

    void press(int key) {
        this.midlet.canvas.keyPressed(key);
        await("key " + key + " read", () -> this.engine.pendingPress == 0);
        this.midlet.canvas.keyReleased(key);
        this.nextFrame();
    }

    /**
     * Holds a key down until the condition holds.
     */
    void hold(int key, BooleanSupplier until) {
        this.midlet.canvas.keyPressed(key);
        await("while holding " + key, until);
        this.midlet.canvas.keyReleased(key);
        this.nextFrame();
    }

    /**
     * Moves the cursor of the open menu to the row with this id and confirms it.
     */
    void choose(int id) {
        await("menu row " + id, () -> this.engine.flashCounter == 0 && this.row(id) >= 0
                && !(this.screen.state == 0 && this.engine.menuChanged));
        for (int i = 0; this.engine.keys[this.engine.selectedIndex] != id; ++i) {
            if (i > 16) {
                fail("cursor stuck at " + this.engine.selectedIndex + " in state " + this.screen.state
                        + ", flash " + this.engine.flashCounter + ", changed " + this.engine.menuChanged);
            }
            this.press(this.engine.selectedIndex < this.row(id) ? DOWN : UP);
        }
        this.press(FIRE);
    }

    int row(int id) {
        for (int i = 0; i < this.engine.keyCount; ++i) {
            if (this.engine.keys[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One row of the screen buffer, as RGB.
     */
    int[] screenRow(int y) {
        final int[] row = new int[240];
        this.midlet.canvas.buffer.getRGB(row, 0, 240, 0, y, 240, 1);
        for (int x = 0; x < 240; ++x) {
            row[x] &= 0xFFFFFF;
        }
        return row;
    }

    /**
     * White pixels of a row from x = 0 up to end; every glyph of the placeholder sheet is a 5 px
     * white cell.
     */
    static int white(int[] row, int end) {
        int n = 0;
        for (int x = 0; x < end; ++x) {
            n += row[x] == 0xFFFFFF ? 1 : 0;
        }
        return n;
    }

    /**
     * Whether the frame loop is still running.
     */
    static boolean looping() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().equals("MainClass") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }
}
