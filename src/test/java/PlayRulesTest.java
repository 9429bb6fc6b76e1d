/*
 * Each test builds one paused career round on its own Game, then sets GameScreen fields by name
 * and calls its methods by name to check a single rule. Game.gameVars() and the arrays fetched
 * through game.field are written in place, so a test first sets the inputs a method reads and then
 * calls that method. Every check runs inside synchronized on the screen object, so the game thread
 * cannot change these values between a test's writes, calls and asserts.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the play jobs rest on: the award of a trick, grind or bail, the end of a round, the
 * best score, coins, skill points and unlocking. Each test starts a career round by keys, pauses
 * it with '*' (the round's own steps then stand still) and drives GameScreen's own methods on the
 * running screen under its lock.
 */
public class PlayRulesTest {
    final Game game = new Game();

    @Before
    public void pausedCareerRound() {
        // Each await blocks until the named screen or state appears, so the keys that follow reach
        // the screen they are meant for.
        game.firstStart();
        game.select(261);
        game.awaitScreen(76);
        game.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        game.awaitScreen(424);
        game.keys(Phone.FIRE, Phone.FIRE);
        game.awaitState(0x20002000);
        game.key(Phone.FIRE);
        game.awaitState(0x20002001);
        // The star key pauses the running round, and screen 904 confirms the pause before any test
        // starts.
        game.key('*');
        game.awaitScreen(904);
    }

    @After
    public void stop() {
        // JUnit makes a new PlayRulesTest, and so a new Game, for each test, so every round is
        // stopped here.
        game.stop();
    }

    int var(int i) { return Game.gameVars()[i]; }
    void set(String field, int value) { game.setField(field, value); }
    /**
     * Going through Number lets this read int, short or byte fields alike.
     */
    int get(String field) { return ((Number) game.field(field)).intValue(); }

    /** finishRound for an element of the type that ended after one of actionType, with the given award. */
    void finish(int elementType, int actionType, int value, int bonus) {
        set("elementType", elementType);
        set("actionType", actionType);
        set("bonusValue", value);
        set("bonusScore", bonus);
        set("lastEnemy", 3);
        set("listedEnemy", 3);
        // Every field that finishRound reads is set just above, so no award or type is left over
        // from the previous call; the caller must hold the screen lock.
        game.call("finishRound");
    }

    @Test
    public void awardIsMultipliedFillsTheMeterAndABailResetsTheMultiplier() {
        synchronized (game.screenObject()) {
            int[] vars = Game.gameVars();
            set("multiplier", 3);
            vars[18] = 0;
            // Worked example: (100 + 20) x 3 = 360, and the meter goes from 0 to 360 / 25 = 14,
            // dropping the remainder.
            finish(0, 4, 100, 20);
            assertEquals("(trick + bonus) x multiplier", 360, vars[31]);
            assertEquals("120 x 3", game.field("pendingLabel"));
            assertEquals("meter + award / 25", 14, vars[18]);
            assertEquals("multiplier raised", 4, get("multiplier"));
            assertEquals("trick resets the combo count", 1, get("comboCount"));
            assertEquals(0, get("bonusValue") + get("bonusScore"));
            // The multiplier is now 4, so the grind pays 50 x 4 = 200; it also raises the
            // multiplier to 5, which the next trick uses.
            finish(0, 5, 50, 0);
            assertEquals("grind", 200, vars[31]);
            assertEquals("a grind raises the combo count", 2, get("comboCount"));
            // With the meter full at 256, the trick pays 10 x 5 plus a flat 1000 = 1050, and the
            // meter stays at 256.
            vars[18] = 256;
            finish(0, 4, 10, 0);
            assertEquals("+1000 with a full meter", 5 * 10 + 1000, vars[31]);
            assertEquals("10 x 5 + 1000", game.field("pendingLabel"));
            assertEquals("meter capped", 256, vars[18]);
            finish(1, 4, 100, 0);
            assertEquals("a bail scores nothing", 0, vars[31]);
            assertEquals(1, get("multiplier"));
            assertEquals("meter emptied", 0, vars[18]);
            assertEquals("longer tally after a bail", 1750, vars[28]);
            // An action type of 0 leaves bonusValue as it was, unlike the cases above, which clear
            // it.
            finish(0, 0, 100, 0);
            assertEquals("a plain ride element scores nothing", 0, vars[31]);
            assertEquals(100, get("bonusValue"));
        }
    }

    @Test
    public void roundEndsOnlyWithTheClockOutAndNothingPending() {
        synchronized (game.screenObject()) {
            int[] vars = Game.gameVars();
            set("elementType", 0);
            set("bonusValue", 0);
            set("bonusScore", 0);
            // Every condition that blocks isIdle is cleared first, so each assert below tests
            // exactly one condition.
            vars[27] = 0;
            vars[21] = 0;
            int[] slots = (int[]) game.field("eventSlots");
            // Both panels are checked: index 0 and index 16 are the state words of the two event
            // panels.
            slots[0] = slots[16] = 0;
            vars[0] = 1;
            assertFalse("time left", (Boolean) game.call("isIdle"));
            vars[0] = 0;
            assertTrue((Boolean) game.call("isIdle"));
            vars[27] = 18;
            assertFalse("score tally running", (Boolean) game.call("isIdle"));
            vars[27] = 0;
            slots[0] = 52;
            assertFalse("combo panel open", (Boolean) game.call("isIdle"));
            slots[0] = 0;
            vars[21] = 51;
            assertFalse("balancing", (Boolean) game.call("isIdle"));
            vars[21] = 0;
            set("elementType", 4);
            assertFalse("in a trick", (Boolean) game.call("isIdle"));
            set("elementType", 5);
            assertTrue("on a grind's end", (Boolean) game.call("isIdle"));
        }
    }

    /** The results command for a career round on level 0 with the score and goal bits. */
    void results(int score, int goals) {
        Game.gameVars()[14] = score;
        Game.gameVars()[15] = goals;
        // The score and goal bits must already be in vars 14 and 15, because the command reads
        // them from there.
        game.call("handleCommand", 0x40000009);
    }

    @Test
    public void bestScoreCoinsAndSkillPointsCountOnlyWhatIsNew() {
        int[] best = (int[]) game.field("bestScores");
        short[] shop = (short[]) game.field("activeFlags");
        short[] pay = (short[]) game.field("goalCoins");
        byte[] skills = (byte[]) game.field("difficultyTable");
        synchronized (game.screenObject()) {
            results(400, 0x01);
            assertEquals(400, best[0]);
            assertEquals(65, get("resultCode"));
            assertEquals(pay[0], shop[0]);
            assertEquals(1, skills[0]);
            // Goal bits 0x09 add only goal 3 as new, so the player gets pay[3] but no skill point,
            // and best[1] now holds 0x09.
            results(300, 0x09);
            assertEquals("a lower score keeps the best", 400, best[0]);
            assertEquals("the new goal still earns the jingle", 65, get("resultCode"));
            assertEquals("goal 0 pays once", pay[0] + pay[3], shop[0]);
            assertEquals("no skill point for goal 3", 1, skills[0]);
            assertEquals(0x09, best[1]);
            // Nothing is new here: the score equals the best and the goals were already met, so
            // result code 66 pays no coins.
            results(400, 0x09);
            assertEquals(66, get("resultCode"));
            assertEquals(0, get("coinsEarned"));
            assertEquals(pay[0] + pay[3], shop[0]);
        }
    }

    @Test
    public void levelUnlocksWhenThisRoundReachesTheGoalCount() {
        int[] best = (int[]) game.field("bestScores");
        synchronized (game.screenObject()) {
            results(0, 0x03);
            assertFalse("two goals: level 2 stays locked", (Boolean) game.field("levelUnlocked"));
            // Going from 0x03 to 0x07 adds a third goal bit, and reaching three goals unlocks the
            // next level.
            results(0, 0x07);
            assertTrue("the third goal opens level 2", (Boolean) game.field("levelUnlocked"));
            game.call("handleCommand", 0x4000000A);
            assertEquals(436, game.screen());
            results(0, 0x0f);
            assertFalse("already open", (Boolean) game.field("levelUnlocked"));
            // These are the goal-bit entries of the other three levels, at odd indices as best[1]
            // is for level 0; setting all six bits in each leaves level 0 as the only one missing.
            best[3] = best[5] = best[7] = 0x3f;
            assertFalse((Boolean) game.field("allUnlocked"));
            results(0, 0x3f);
            assertTrue("every goal of the career", (Boolean) game.field("allUnlocked"));
        }
    }

    /** A trick entity of the level graph with the given number of keys, all in the first word. */
    int trickWithKeys(int count) {
        byte[] types = (byte[]) game.field("itemTypes");
        int[] bounds = (int[]) game.field("elementBounds");
        // Each entity takes 8 bytes in itemTypes and 4 ints in elementBounds. The key-count test
        // passes when the second word has exactly count significant bytes. For count 2, the word
        // lies between 0x100 and 0xFFFF, so it has 16 to 23 leading zeros, and 16 / 8 = 2 = 4 - 2.
        for (int n = 0; n < types.length / 8; n++)
            if (types[n * 8] == 4 && bounds[n * 4] == 0 && bounds[n * 4 + 1] != 0 && Integer.numberOfLeadingZeros(bounds[n * 4 + 1]) / 8 == 4 - count)
                return n;
        throw new AssertionError("no trick of " + count + " keys in res 117");
    }

    @Test
    public void comboPanelGetsTimeByItsLengthBeforeTheTarget() {
        synchronized (game.screenObject()) {
            int[] slots = (int[]) game.field("eventSlots");
            int[] codes = (int[]) game.field("buttonCodes");
            int trick = trickWithKeys(2);
            set("elementType", 0);
            slots[6] = trick;
            // A value of -1 here leaves the second panel unused.
            slots[22] = -1;
            game.call("updateSlots", 5000);
            assertEquals("armed", 1, slots[0]);
            assertEquals("second panel unused", 0, slots[16]);
            // Worked example with a target of 5000: the panel lasts 400 x (2 + 1) = 1200 ms and
            // starts at 5000 - 1200 - 1000 = 2800. Its step is 1048576 / 1200 = 873.
            assertEquals("400 ms x (keys + 1)", 1200, slots[7]);
            assertEquals("ends 1000 ms before the target", 5000 - 1200 - 1000, slots[9]);
            assertEquals(1048576 / 1200, slots[8]);
            // A 2-key trick fills key codes up to index 1, and index 2 stays 0.
            assertNotEquals(0, codes[1]);
            assertEquals(0, codes[2]);
            // With a target of 1500, only 1500 - 1000 = 500 ms is left, so the panel takes all 500
            // ms and starts at 0.
            game.call("updateSlots", 1500);
            assertEquals("short of time: what is left", 500, slots[7]);
            assertEquals(0, slots[9]);
            game.call("updateSlots", 1000);
            assertEquals("no time left: 1 ms", 1, slots[7]);
        }
    }

    /**
     * A key code minus 26 gives the index into this table.
     */
    static final long[] MASKS = { 0x40004, 0x80100, 0x10010, 0x20040 }; // U D L R, codes 26..29

    /** Types on an open panel for a 3-key trick: for each key true = the right one, false = another. */
    void type(boolean... right) {
        int[] slots = (int[]) game.field("eventSlots");
        int[] codes = (int[]) game.field("buttonCodes");
        for (boolean r : right) {
            int want = codes[slots[5]] - 26;
            // A wrong key is always the next direction round the table, so it never matches the
            // wanted code.
            long mask = MASKS[r ? want : (want + 1) % 4];
            game.call("updateState", 1, mask, mask);
        }
    }

    @Test
    public void trickCountsWithMoreThanSixtyPercentOfItsKeysHit() {
        synchronized (game.screenObject()) {
            int[] slots = (int[]) game.field("eventSlots");
            int trick = trickWithKeys(3);
            int weight = ((short[]) game.field("elementWeights"))[2 * trick + 1];
            for (boolean third : new boolean[] { true, false }) {
                set("elementType", 0);
                // The loop runs twice: first with 2 of 3 keys hit (about 67%, enough), then with 1
                // of 3 (about 33%, too few).
                slots[6] = 1 << 16 | trick;
                slots[22] = -1;
                game.call("updateSlots", 10000);
                slots[0] = 52;
                // Opening the panel by hand with key index and hit count at 0 makes the three
                // typed keys the whole attempt.
                slots[5] = slots[10] = 0;
                type(true, false, third);
                assertEquals("the panel closes after its keys", 53, slots[0]);
                assertEquals(third ? 2 : 1, slots[10]);
                assertEquals(third ? "2 of 3: branch 1" : "1 of 3: no trick", third ? 1 : 0, get("comboIndex"));
                if (third) assertEquals("weight x hits / keys", weight * 2 / 3, get("bonusValue"));
                game.call("updateState", 1, MASKS[0], MASKS[0]);
                assertEquals("keys after the panel closed count nothing", third ? 2 : 1, slots[10]);
            }
        }
    }

    @Test
    public void panelOfEightKeysClosesAfterTheEighthForEitherPlayer() {
        synchronized (game.screenObject()) {
            int[] slots = (int[]) game.field("eventSlots");
            // Every code is set to 29, so MASKS[3] is always the right key.
            java.util.Arrays.fill((int[]) game.field("buttonCodes"), 29);
            for (int base = 0; base <= 16; base += 16) {
                slots[0] = slots[16] = 0;
                slots[base] = 52;
                // Seven keys already count as typed, so the single key below is the eighth. The
                // loop runs this for the panel at 0 and then the one at 16.
                slots[base + 5] = 7;
                slots[base + 6] = trickWithKeys(3);
                game.call("updateState", 1, MASKS[3], MASKS[3]);
                assertEquals("closed by the eighth key", 53, slots[base]);
            }
        }
    }

    @Test
    public void longGrindAlwaysPushesTheWayTheBoardTips() {
        synchronized (game.screenObject()) {
            int[] vars = Game.gameVars();
            set("bonusScore", 5000);
            // Setting the same inputs 20 times means that any run where the push direction varied
            // would fail.
            for (int i = 0; i < 20; i++) {
                vars[21] = 51;
                vars[23] = 5;
                vars[38] = 100;
                game.call("updateState", 1, 0L, 0L);
                assertEquals(1, vars[37]);
            }
        }
    }

    @Test
    public void outlineBoxSpansItsPointsWhereverTheFirstOneIs() {
        synchronized (game.screenObject()) {
            ((byte[]) game.field("mapMeta"))[74] = 10; // the quarter pipe of res 105 starts at (10, 0)
            game.call("loadStage", game.field("currentMode"));
            int[] layer2 = ((int[][]) game.field("hitBoxes"))[4];
            // Each box in the layer takes 16 ints, so box 4 starts at 4 << 4 = 64.
            assertEquals("260 - 10", 250, layer2[(4 << 4) + 1]);
            assertEquals(200, layer2[(4 << 4) + 2]);
        }
    }
}
