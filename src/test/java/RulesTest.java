/*
 * Checks the rules the jobs rest on, on one game started with sound off whose frame loop is then
 * ended, so that each test drives GameEngine and GameEngine2 by setting key and state fields and
 * calling single steps. The rules covered are score filing, name entry, paged text, menu confirm,
 * the record codec, sounds, the random picker, number formatting, target spawning, the throw gauge
 * and scoring. The tests share that engine and no test resets all of it, so each sets up the
 * fields its steps read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on the loaded game with its frame loop stopped, so that each test
 * steps the engine itself.
 */
public class RulesTest {

    static GameEngine p;
    static GameEngine2 r;

    @BeforeClass
    public static void loadAndStop() throws Exception {
        final Game g = Game.title(false);
        // Clearing running makes the loop break after its current frame; once run has left every
        // stack, the test thread alone works the engine.
        g.midlet.running = false;
        Game.await("loop end", () -> !Game.looping());
        p = g.engine;
        r = g.game;
    }

    /**
     * Feeds one key as the frame's last press to the name editor and returns its result, true when
     * a confirm accepts the name.
     */
    static boolean key(int code) {
        p.lastPress = code;
        return p.updateNameEntry(0);
    }

    static String name() {
        return new String(p.nameBuf, 0, p.nameLen);
    }

    /**
     * formatInt writes into lineBuf and returns the count of chars written.
     */
    static String format(int value, int flags) {
        return new String(p.lineBuf, 0, p.formatInt(value, flags));
    }

    /**
     * Ends the game-over text with a confirm, which files newScore into the table.
     */
    static void gameOverWith(int score) {
        p.newScore = score;
        p.changeState(6, false);
        // A first tick with no action starts the text; the tick with action 5, confirm, ends it
        // and files the score.
        p.secondaryAction = 0;
        p.tickState();
        p.secondaryAction = 5;
        p.tickState();
    }

    @Test
    public void scoreTableShiftsLowerRowsAndKeepsTheOlderOnATie() {
        p.scoreValues = new int[] { 500, 400, 300, 200, 100, 50, 20, 10 };
        for (int i = 0; i < 8; ++i) {
            p.scoreNames[i] = new char[] { 'r', (char) ('0' + i), 0, 0, 0, 0, 0, 0 };
        }
        // Trace for 300: it ties row 2, so it goes in below it at row 3 with an empty name, rows 3
        // to 6 move down one and 10 drops off.
        gameOverWith(300);
        assertEquals(7, p.savedState);
        assertEquals(3, p.selectedScore);
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200, 100, 50, 20 }, p.scoreValues);
        assertEquals("r2", new String(p.scoreNames[2], 0, 2));
        assertEquals(0, p.scoreNames[3][0]);
        assertEquals("r3", new String(p.scoreNames[4], 0, 2));
        assertEquals("r6", new String(p.scoreNames[7], 0, 2));
        // A score that beats no row goes straight to the table, which stays as it was.
        gameOverWith(20);
        assertEquals(5, p.savedState);
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200, 100, 50, 20 }, p.scoreValues);
    }

    @Test
    public void nameEntryMultiTapDeleteAndEmptyName() {
        p.initNameEntry();
        final StringBuilder cycle = new StringBuilder();
        // Key 2 cycles a, b, c, 2 and back to a within one tap window, so the name after each of
        // five taps reads a, b, c, 2, a.
        for (int i = 0; i < 5; ++i) {
            key('2');
            cycle.append(name());
        }
        assertEquals("abc2a", cycle.toString());
        // RIGHT closes the tap window, so the next 2 starts a new char.
        key(Game.RIGHT);
        key('2');
        assertEquals("aa", name());
        // The window also closes after 20 idle frames.
        for (int i = 0; i < 20; ++i) {
            key(0);
        }
        // Two taps of 3 in one window give d, then e.
        key('3');
        key('3');
        assertEquals("aae", name());
        // A key with one char appends on every press.
        key('1');
        key('1');
        assertEquals("aae11", name());
        // -8 and RIGHT_SOFT each delete one char, taking the two 1s off.
        key(-8);
        key(Game.RIGHT_SOFT);
        assertEquals("aae", name());
        // FIRE accepts a non-empty name; once three deletes empty it, neither FIRE nor -6 accepts.
        assertTrue(key(Game.FIRE));
        for (int i = 0; i < 3; ++i) {
            key(-8);
        }
        assertFalse(key(Game.FIRE));
        assertFalse(key(-6));
        // At most 7 chars.
        for (int i = 0; i < 9; ++i) {
            key('1');
        }
        assertEquals(7, p.nameLen);
    }

    @Test
    public void textTypesACharAFrameAndPages() {
        p.initTextPage(1);
        // The first update with no action starts the page at subState 1; each later one types one
        // more char.
        p.secondaryAction = 0;
        p.updateText();
        assertEquals(1, p.subState);
        p.updateText();
        p.updateText();
        assertEquals(2, p.charIndex);
        // While measuring, confirm waits for the page to be typed.
        p.measuring = true;
        p.secondaryAction = 5;
        p.updateText();
        assertEquals(0, p.pageCount);
        p.measuring = false;
        // Otherwise confirm goes to the next page at once, and past the last page ends the text.
        assertFalse(p.updateText());
        assertEquals(1, p.pageCount);
        assertTrue(p.updateText());
        p.initTextPage(1);
        p.secondaryAction = 0;
        p.updateText();
        // Action 6 ends the text at once and asks to leave through exitRequested.
        p.secondaryAction = 6;
        assertTrue(p.updateText());
        assertTrue(p.exitRequested);
    }

    @Test
    public void menuConfirmFlashesExceptForTheOkKey() {
        // A menu of two rows, ids 1 and okKey, with the cursor on row 0, the row confirmed below.
        p.beginKeys(0);
        p.addKey(1);
        p.addKey(p.okKey);
        p.secondaryAction = 5;
        p.updateMenu(0);
        final int flash = p.flashCounter;
        p.secondaryAction = 0;
        int frames = 0;
        // pendingAction stays -1 while the row flashes and takes the row's id after exactly
        // flashCounter more frames.
        while (p.pendingAction == -1) {
            p.updateMenu(0);
            ++frames;
        }
        assertEquals(1, p.pendingAction);
        assertEquals(flash, frames);
        // With okKey alone, confirm acts at once with no flash.
        p.beginKeys(0);
        p.addKey(p.okKey);
        p.secondaryAction = 5;
        p.updateMenu(0);
        assertEquals(p.okKey, p.pendingAction);
    }

    @Test
    public void recordRoundTrip() {
        p.beginWrite("rules");
        p.writeVarInt(300);
        // 268435455 is 2^28 - 1, the largest value four 7-bit groups can hold.
        p.writeVarInt(268435455);
        p.writeByte((byte) -5);
        assertTrue(p.saveRecord());
        assertTrue(p.loadRecord("rules"));
        // The loaded buffer is 256 bytes, longer than the nine bytes written.
        assertEquals(256, p.buffer.length);
        assertEquals(300, p.readVarInt());
        assertEquals(268435455, p.readVarInt());
        assertEquals(-5, p.readByte());
        // A store that does not exist loads as false.
        assertFalse(p.loadRecord("missing"));
    }

    @Test
    public void aSoundWhoseFileIsMissingPlaysNothing() {
        p.soundEnabled = true;
        // Adds a seventh sound, flagged 1, whose resource is absent.
        p.soundCount = 7;
        p.soundFlags = Arrays.copyOf(p.soundFlags, 7);
        p.soundFlags[6] = 1;
        p.playSound(0, 0, false);
        // There is no "/sound_6.snd".
        p.playSound(6, 0, false);
        // Playing it twice must not throw, and afterwards sound 0 still plays and stopSound sets
        // currentSound back to -1.
        p.playSound(6, 0, false);
        p.stopSound();
        p.playSound(0, 0, false);
        assertEquals(0, p.currentSound);
        p.stopSound();
        assertEquals(-1, p.currentSound);
    }

    @Test
    public void pickRandomStaysInRange() {
        // Every n from 1 to 150 is sampled 200 times for a value in [0, n).
        for (int n = 1; n <= 150; ++n) {
            for (int i = 0; i < 200; ++i) {
                final int v = p.pickRandom(n);
                assertTrue(n + " gave " + v, v >= 0 && v < n);
            }
        }
        final int index = p.randIndex;
        // Zero and negative bounds give 0 without moving randIndex, so they use up no random
        // value.
        assertEquals(0, p.pickRandom(0));
        assertEquals(0, p.pickRandom(-3));
        assertEquals(index, p.randIndex);
    }

    @Test
    public void formatIntFlags() {
        // By the results, flag 2 pads 5 to 05 but leaves 12 as is, flag 1 adds %, flag 3 gives 5%
        // with no pad, and flag 4 puts + before positives while negatives keep their -.
        assertEquals("0", format(0, 0));
        assertEquals("05", format(5, 2));
        assertEquals("12", format(12, 2));
        assertEquals("42%", format(42, 1));
        assertEquals("5%", format(5, 3));
        assertEquals("+7", format(7, 4));
        assertEquals("-42", format(-42, 4));
    }

    @Test
    public void targetsSpawnFasterAsTheLevelRisesAndTheClockEndsTheRound() {
        // With no second passing and no input, the calls are counted until spawnTick is back at 0
        // for the first time, after 71 calls and at level 3.
        r.resetAll();
        r.oneSecondElapsed = false;
        p.secondaryAction = 0;
        p.lastPress = 0;
        int calls = 0;
        do {
            r.updateLogic();
            ++calls;
        } while (r.spawnTick != 0);
        assertEquals(3, r.level);
        assertEquals(71, calls);
        // With spawnTimer at 2000, every spawn comes 21 calls apart and the level ends at 8;
        // clearing cooldowns on every call lets any target be picked.
        r.spawnTimer = 2000;
        int last = calls;
        for (int i = 0; i < 3000; ++i) {
            Arrays.fill(r.cooldowns, 0);
            r.updateLogic();
            ++calls;
            if (r.spawnTick == 0) {
                assertEquals(21, calls - last);
                last = calls;
            }
            // A spawned target gets a cooldown level of at least 5, and for indices 2 and 4 at
            // most 6.
            for (int c = 0; c < 5; ++c) {
                if (r.cooldowns[c] > 0) {
                    assertTrue(r.cooldownLevel[c] >= 5);
                    assertTrue(c != 2 && c != 4 || r.cooldownLevel[c] <= 6);
                }
            }
        }
        assertEquals(8, r.level);
        // At zero time, the next second ends the round with the clock held at 0.
        r.timeRemaining = 0;
        r.oneSecondElapsed = true;
        r.updateLogic();
        assertTrue(r.gameOver);
        assertEquals(0, r.timeRemaining);
    }

    /**
     * slotNext is the next slot to fill, so in a ring of 4 the slot before it, (slotNext + 3) % 4,
     * holds the last launch.
     */
    static int lastLaunch() {
        return r.slotKinds[(r.slotNext + 3) % 4];
    }

    @Test
    public void gaugeFillsAndFiresByDirectionAndLevel() {
        r.resetAll();
        r.oneSecondElapsed = false;
        r.gestureCooldown = 0;
        // RIGHT with both actions at 2 starts a rightward gesture; each call then adds 5 to the
        // gauge, up to 95 after 19 calls.
        p.lastPress = Game.RIGHT;
        p.secondaryAction = 2;
        p.primaryAction = 2;
        for (int i = 1; i < 20; ++i) {
            r.updateLogic();
            p.secondaryAction = 0;
            assertEquals(5 * i, r.comboLevel);
        }
        // A full gauge fires on its own.
        r.updateLogic();
        assertEquals(0, r.comboLevel);
        assertEquals(7, lastLaunch());
        // Changing direction fires what the gauge holds.
        p.secondaryAction = 1;
        p.primaryAction = 1;
        r.updateLogic();
        r.updateLogic();
        p.primaryAction = 5;
        r.updateLogic();
        assertEquals(14, lastLaunch());
        // A new gesture waits out the cooldown.
        p.secondaryAction = 1;
        p.primaryAction = 1;
        r.updateLogic();
        assertFalse(r.gestureLatched);
        // Each band is gesture kind, gauge level and the kind maybePopSlot launches; for example,
        // gesture 2 gives 12 at 10, 1 at 30 and 9 at 60.
        final int[][] bands = { { 1, 10, 14 }, { 1, 45, 11 }, { 1, 60, 4 }, { 1, 95, 8 }, { 2, 10, 12 }, { 2, 30, 1 },
                { 2, 60, 9 }, { 2, 80, 5 }, { 2, 95, 6 }, { 3, 10, 13 }, { 3, 30, 2 }, { 3, 60, 10 }, { 3, 80, 3 } };
        for (int[] band : bands) {
            r.gestureKind = band[0];
            r.comboLevel = band[1];
            r.maybePopSlot();
            assertEquals(band[2], lastLaunch());
        }
    }

    @Test
    public void scoreMarkerScoresOnlyATargetStillUp() {
        r.resetAll();
        r.slotNext = 0;
        // Slot 0 gets a kind 1 launch, the fire throw, and updateSlot runs its script to the end.
        r.pushSlot(1);
        while (r.updateSlot(0)) {
        }
        // Target 3 has no cooldown after resetAll, so it is not up and the marker scores nothing.
        assertEquals(0, r.score);
        r.slotNext = 0;
        r.pushSlot(1);
        r.cooldowns[2] = 50;
        r.cooldownLevel[2] = 4;
        while (r.updateSlot(0)) {
        }
        // At cooldown level 4 the hit is worth 100, against 5 at level 0 in RoundJobsTest, and it
        // clears the cooldown.
        assertEquals(100, r.score);
        assertEquals(0, r.cooldowns[2]);
    }
}
