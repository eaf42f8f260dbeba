/*
 * Plays through the jobs a player meets outside a round, on a single game started once: loading
 * and the sound question, the title menu, help and about pages, the high-score table, continuing
 * with no round played, sending a text message and exiting. The tests share that game, so they run
 * in name order, and from b on each one leaves the title menu open for the next, except h, which
 * ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs outside a round, in the order a player meets them, on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerJobsTest {

    static Game g;

    @BeforeClass
    public static void startGame() {
        g = Game.start();
    }

    @Test
    public void a_startLoadsWithProgressThenAsksForSound() {
        assertEquals(9, GameEngine2.loadStep);
        // One progress bar step per load step, the last one when loading is done.
        assertEquals(g.engine.progressMax, g.engine.frameCount);
        // The first change asked for the title; the engine saved it and asked about sound.
        assertEquals(0, g.engine.savedState);
        assertEquals(10, g.screen.state);
    }

    @Test
    public void b_soundQuestionSetsSoundAndOpensTitle() {
        // The sound question has two rows, ids 11 and 12; 12 turns sound on, and sound starts off.
        assertArrayEquals(new byte[] { 11, 12 }, java.util.Arrays.copyOf(g.engine.keys, g.engine.keyCount));
        assertFalse(g.engine.soundEnabled);
        g.choose(12);
        g.awaitState(0);
        assertTrue(g.engine.soundEnabled);
    }

    @Test
    public void c_titleMenuClampsAndSwapsSoundRow() {
        // The title rows are ids 0 to 7 without 5; 4 is the sound row, which turns into 5 while
        // sound is off.
        assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 6, 7 }, java.util.Arrays.copyOf(g.engine.keys, g.engine.keyCount));
        // The cursor stops at both ends instead of wrapping: UP on row 0 stays there, and eight
        // DOWNs over seven rows stop at row 6.
        g.press(Game.UP);
        assertEquals(0, g.engine.selectedIndex);
        for (int i = 0; i < 8; ++i) {
            g.press(Game.DOWN);
        }
        assertEquals(6, g.engine.selectedIndex);
        g.choose(4);
        // Confirm flashes the row first; the choice acts when the flash ends.
        assertTrue(g.engine.flashCounter > 0);
        assertTrue(g.engine.soundEnabled);
        // Choosing 4 turns sound off once the flash ends and puts id 5 in the same row; choosing 5
        // reverses both.
        Game.await("sound off", () -> g.engine.keys[4] == 5);
        assertFalse(g.engine.soundEnabled);
        g.choose(5);
        Game.await("sound on", () -> g.engine.keys[4] == 4);
        assertTrue(g.engine.soundEnabled);
    }

    @Test
    public void d_helpPagesAndAboutVersion() {
        g.choose(3);
        g.awaitState(2);
        // subState 2 marks a page fully typed; each confirm moves on, and the second leaves help
        // for the title.
        Game.await("page 1 typed", () -> g.engine.subState == 2);
        g.press(Game.FIRE);
        Game.await("page 2 typed", () -> g.engine.pageCount == 1 && g.engine.subState == 2);
        g.press(Game.FIRE);
        g.awaitState(0);

        g.choose(6);
        g.awaitState(3);
        Game.await("about typed", () -> g.engine.subState == 2);
        // The third row is 6 blanks and the version tag, from the left edge: 6 + 5 ("1.0.0")
        // glyph cells.
        final int y = g.engine.penY - g.engine.rowSpacing + g.engine.lineHeight / 2;
        assertEquals(11 * 5, Game.white(g.screenRow(y), 120));
        // The right soft key goes from About straight back to the title.
        g.press(Game.RIGHT_SOFT);
        g.awaitState(0);
    }

    @Test
    public void e_highScoresShowTheStoredTable() {
        g.engine.scoreValues[0] = 900;
        g.engine.scoreNames[0] = new char[] { 'a', 'n', 'n', 0, 0, 0, 0, 0 };
        // The top row is written and saved, then the table in memory is cleared, so the values
        // checked below can only come from the record store.
        g.screen.saveData();
        g.engine.initScores();
        // What a restart does: a new controller reads the table from the record store.
        new GameController(g.game);
        // The new controller made itself engine.screen; pointing it back keeps the running loop
        // and the test on the same controller.
        g.engine.screen = g.screen;
        g.choose(2);
        g.awaitState(5);
        Game.await("rows drawn", () -> g.engine.subState == 4);
        assertEquals(900, g.engine.scoreValues[0]);
        assertEquals("ann", new String(g.engine.scoreNames[0], 0, 3));
        g.press(Game.FIRE);
        g.awaitState(0);
    }

    @Test
    public void f_continueBeforeAnyRoundStartsAFreshOne() {
        // Continue with no earlier round starts a fresh one: score 0, no game over, and a clock
        // near its 60-second start.
        g.choose(0);
        g.awaitState(-1);
        final int start = g.game.tickCount;
        Game.await("round frames", () -> g.game.tickCount > start + 5);
        assertEquals(0, g.game.score);
        assertFalse(g.game.gameOver);
        assertTrue(g.game.timeRemaining >= 59);
        // HASH opens the in-round menu, where id 10 goes back to the title.
        g.press(Game.HASH);
        g.choose(10);
        g.awaitState(0);
    }

    @Test
    public void g_textMessageGoesToTheNetwork() {
        final PrintStream out = System.out;
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // sendSms prints the message to standard output, so System.out is captured; the empty
        // number fails and prints nothing, leaving one line.
        System.setOut(new PrintStream(sent, true));
        try {
            assertTrue(g.engine.sendSms("5550100", "hello"));
            assertFalse(g.engine.sendSms("", "hello"));
        }
        finally {
            System.setOut(out);
        }
        assertEquals("SMS to 5550100: hello", sent.toString().trim());
    }

    @Test
    public void h_exitEndsTheMidlet() throws Exception {
        g.choose(7);
        // Exit is id 7; the loop has ended once no thread has MainClass.run on its stack.
        Game.await("exit", () -> g.screen.state == 8 && !Game.looping());
        // The MIDlet class keeps its destroyed flag private, so reflection reads it to confirm the
        // MIDlet was marked destroyed.
        final java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(g.midlet));
    }
}
