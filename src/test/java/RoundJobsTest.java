/*
 * Plays one round with sound on, on a single game started at the title: launching and scoring,
 * sounds, the in-round menu, a host pause and resume, continuing, and game over with a new high
 * score named on the keypad. The tests share that game and run in name order; the static score and
 * time carry the round's values from d to e, so e can check that continue brings them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs of a round, with sound on, on one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundJobsTest {

    static Game g;
    static int score;
    static int time;

    @BeforeClass
    public static void startGame() {
        g = Game.title(true);
    }

    /**
     * A throw shows up as its kind in one of the round's launch slots.
     */
    static boolean launched(int kind) {
        for (int k : g.game.slotKinds) {
            if (k == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_roundLaunchesScoresAndRunsTheClock() {
        g.choose(1);
        g.awaitState(-1);
        // Target 3, which the fire throw's -3 marker names, stays up at tier 0 (5 points).
        g.game.cooldownLevel[2] = 0;
        g.game.cooldowns[2] = 1000;
        // Holding FIRE fills the gauge to at least 20; after the release a kind 1 throw appears
        // and the gauge is back at 0.
        g.hold(Game.FIRE, () -> g.game.comboLevel >= 20);
        Game.await("fire throw", () -> launched(1) && g.game.comboLevel == 0);
        Game.await("score", () -> g.game.score == 5);
        // Scoring clears the hit target's cooldown, the same rule RulesTest checks on one slot.
        assertEquals(0, g.game.cooldowns[2]);
        Game.await("a game second", () -> g.game.timeRemaining < 60);
        // The status bar (its image is 0x202020) shows the score ("5") and m:ss: 5 glyph cells of
        // 5 white px.
        final int y = g.engine.scrollEnd + 11;
        Game.await("status bar", () -> g.screenRow(y)[2] == 0x202020 && Game.white(g.screenRow(y), 240) == 25);
    }

    @Test
    public void b_gestureAndScriptsPlaySounds() {
        // Holding LEFT to 60 or more gives a kind 4 throw, which plays sound 0 for the gesture and
        // later its script's sound.
        g.hold(Game.LEFT, () -> g.game.comboLevel >= 60);
        Game.await("left throw", () -> launched(4));
        // A non-null soundPlayer shows a player was really made for sound 0, not just the index
        // recorded.
        Game.await("gesture sound", () -> g.engine.currentSound == 0 && g.engine.soundPlayer != null);
        // Script 4 has a -4 marker for sound 4.
        Game.await("script sound", () -> g.engine.currentSound == 4);
        final int frames = g.game.tickCount;
        // The round keeps running after the sounds, so playing them did not stall the frame loop.
        Game.await("round goes on", () -> g.game.tickCount > frames + 3);
    }

    @Test
    public void c_inRoundMenu() {
        // HASH opens the overlay and locks focus; its rows are continue (9), sound (4) and back to
        // title (10).
        g.press(Game.HASH);
        Game.await("overlay", () -> g.screen.overlayMode && g.screen.focusLocked);
        assertArrayEquals(new byte[] { 9, 4, 10 }, Arrays.copyOf(g.engine.keys, g.engine.keyCount));
        // RIGHT_SOFT toggles the overlay: here it closes it, and below it opens it again.
        g.press(Game.RIGHT_SOFT);
        Game.await("overlay closed", () -> !g.screen.overlayMode);
        final int frames = g.game.tickCount;
        Game.await("round goes on", () -> g.game.tickCount > frames + 3);
        g.press(Game.RIGHT_SOFT);
        Game.await("overlay", () -> g.screen.overlayMode);
        g.choose(4);
        Game.await("sound off", () -> g.engine.keys[1] == 5);
        assertFalse(g.engine.soundEnabled);
        g.choose(5);
        Game.await("sound on", () -> g.engine.keys[1] == 4);
        assertTrue(g.engine.soundEnabled);
        // Choosing 9 resumes play; dirty falling back shows the status bar was redrawn by the
        // round's frame.
        g.choose(9);
        Game.await("round goes on", () -> !g.screen.overlayMode && !g.screen.focusLocked);
        Game.await("status bar drawn", () -> !GameEngine2.dirty);
        assertEquals(-1, g.screen.state);
    }

    @Test
    public void d_pauseAndResume() throws Exception {
        // The lifecycle calls go through MicroEmulator's bridge, as the host would make them.
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        // A frame that had begun may still finish; after it the round and its clock stand still.
        Thread.sleep(200);
        final int frames = g.game.tickCount;
        final int clock = g.game.timeRemaining;
        // 1.5 s is longer than a game second, so a running clock would have ticked.
        Thread.sleep(1500);
        assertEquals(frames, g.game.tickCount);
        assertEquals(clock, g.game.timeRemaining);
        // Resuming brings the round back under the overlay menu rather than straight into play.
        MIDletBridge.getMIDletAccess(g.midlet).startApp();
        Game.await("overlay after resume", () -> g.screen.overlayMode);
        // Kept for e, which checks that continue restores this round.
        score = g.game.score;
        time = g.game.timeRemaining;
        g.choose(10);
        g.awaitState(0);
        g.press(Game.DOWN);
        g.press(Game.DOWN);
        assertEquals(2, g.engine.selectedIndex);
        // Pausing and resuming on the title rebuilds the menu, moving the cursor from row 2 back
        // to row 0.
        MIDletBridge.getMIDletAccess(g.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(g.midlet).startApp();
        Game.await("title rebuilt", () -> g.engine.selectedIndex == 0 && g.screen.state == 0);
    }

    @Test
    public void e_continueGoesBackToTheRound() {
        g.choose(0);
        g.awaitState(-1);
        assertEquals(score, g.game.score);
        // One second of slack, since the clock may tick between the round resuming and this check.
        assertTrue(g.game.timeRemaining >= time - 1);
        assertFalse(g.game.gameOver);
    }

    @Test
    public void f_gameOverAndNewHighScore() throws Exception {
        // With the clock at zero, the round ends and the game-over text, state 6, follows.
        g.game.score = 120;
        g.game.timeRemaining = 0;
        g.awaitState(6);
        Game.await("game over typed", () -> g.engine.subState == 2);
        g.press(Game.FIRE);
        // Confirming game over files 120 in the table and moves to state 7, used for a score that
        // beats a row.
        g.awaitState(7);
        // 120 beats the top row; the old top row moved down one.
        assertEquals(120, g.engine.scoreValues[0]);
        assertEquals("Score1", new String(g.engine.scoreNames[1], 0, 6));
        Game.await("prompt typed", () -> g.engine.subState > 0);
        g.press(Game.FIRE);
        g.awaitState(4);
        Game.await("name prompt typed", () -> g.engine.subState == 2);
        g.press(Game.FIRE);
        assertEquals(4, g.screen.state);
        // A digit just after deleting the only char starts the name again.
        for (int key : new int[] { '2', Game.RIGHT_SOFT, '2', '2', Game.RIGHT, '3', '2', Game.RIGHT_SOFT }) {
            g.press(key);
        }
        // Trace: 2 gives a, RIGHT_SOFT deletes it, 2 2 gives b, RIGHT closes the tap window, 3
        // gives bd, 2 appends a, and RIGHT_SOFT deletes that a, leaving bd.
        assertEquals("bd", new String(g.engine.nameBuf, 0, g.engine.nameLen));
        g.press(Game.FIRE);
        g.awaitState(5);
        // The new entry is row 0 and blinks through highlightTimer on the table screen.
        Game.await("new row blinks", () -> g.engine.subState == 4 && g.engine.highlightTimer > 0);
        assertEquals(0, g.engine.selectedScore);
        // The stored record is read directly to check the saved layout, not just the table in
        // memory.
        final RecordStore store = RecordStore.openRecordStore(GameController.SCORE_STORE, false);
        final byte[] saved = store.getRecord(1);
        store.closeRecordStore();
        // 120 as four 7-bit groups, then after the 8 values the first name.
        assertArrayEquals(new byte[] { 120, 0, 0, 0 }, Arrays.copyOf(saved, 4));
        // Eight values of four bytes end at byte 31, so offset 32 holds row 0's name, b and d and
        // then the first zero pad.
        assertArrayEquals(new byte[] { 'b', 'd', 0 }, Arrays.copyOfRange(saved, 32, 35));
    }
}
