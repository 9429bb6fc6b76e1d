/*
 * Plays the game by simulated keys and checks each play job by polling its private fields and the
 * static gameVars array: clock, score, combo panels, element type, multiplier, turn phases and
 * sound slots. Helpers chain the usual path from first start to the level choice, then to goals,
 * intro and play, and a typed cheat ends a round at once. One test swaps the emulator's static
 * Device for a recording proxy, which the @After method puts back before stopping the game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * The play jobs of the MIDP 2 port, one test each, played by keys through the real
 * MIDlet: a career round, pause and quit, results and unlocks, a HORSE match, free tricks, music
 * and vibration. Level 0's line (res 117): a combo panel early on; a missed trick bails (element
 * type 1); the left soft key (RAIL) leads to a grind (element type 5). Free tricks: "DR" is a
 * trick at the first window of stage 4.
 */
public class PlayJobsTest {
    /**
     * Text ids of menu items, as select finds them; the next line holds screen ids for
     * awaitScreen.
     */
    static final int CAREER = 261, HORSE_MATCH = 262, FREE_TRICKS = 263, QUIT = 286, RESUME = 352, VIBRATION = 321;
    static final int LEVELS = 424, GOALS = 336, FREE_START = 404, WORD = 780, PAUSE = 904, RESULTS = 680,
            FREE_RESULTS = 500, HORSE_RESULTS = 796, UNLOCKED = 436, SKILL_POINTS = 584;
    /**
     * Play states, compared with game.state() by awaitState.
     */
    static final int INTRO = 0x20002000, PLAY = 0x20002001, PAUSED = 0x20002002, RESUMING = 0x20002004, OVER = 0x20002005;
    static final String END_ROUND = "62457";
    final Game game = new Game();
    /**
     * Filled by whichever thread calls vibrate through the proxy and read by the test thread,
     * hence the copy-on-write list.
     */
    final List<Integer> vibrations = new CopyOnWriteArrayList<>();
    /**
     * The device in place before the proxy; DeviceFactory holds it statically, so stop restores it
     * for later tests.
     */
    private Device device;

    @After
    public void stop() {
        if (device != null) DeviceFactory.setDevice(device);
        game.stop();
    }

    int[] slots() { return (int[]) game.field("eventSlots"); }
    /**
     * Index 0 is the round clock in milliseconds and index 1 the score, as the tests below use
     * them.
     */
    int var(int i) { return Game.gameVars()[i]; }
    int elementType() { return (Integer) game.field("elementType"); }
    int multiplier() { return (Integer) game.field("multiplier"); }

    /** First start with sound on or off, the tutorial read: the level choice. */
    void toLevels(boolean sound) {
        game.bootToLanguage();
        game.chooseLanguage(0);
        game.toMainMenu(sound);
        game.select(CAREER);
        game.awaitScreen(76);
        game.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        game.awaitScreen(LEVELS);
    }

    /** From the level choice: goals, start, the intro ticker, then play. */
    void startCareerRound() {
        game.key(Phone.FIRE);
        game.awaitScreen(GOALS);
        game.key(Phone.FIRE);
        game.awaitState(INTRO);
        game.key(Phone.FIRE);
        game.awaitState(PLAY);
    }

    /** Waits for combo panel 0 to take keys, then presses them. */
    void combo(int... keys) {
        // Slot 0 at 52 marks a panel ready for keys, so the keys are sent only then.
        game.await("a combo panel", () -> slots()[0] == 52);
        game.keys(keys);
    }

    /** The keys that panel 0 asks for (its arrows U D L R, codes 26-29). */
    int[] panelKeys() {
        // Any non-zero slot 0 is enough here, since only the codes are read.
        game.await("a combo panel", () -> slots()[0] != 0);
        int[] codes = (int[]) game.field("buttonCodes");
        int n = 0;
        while (n < 8 && codes[n] != 0) n++;
        int[] keys = new int[n];
        for (int i = 0; i < n; i++) keys[i] = new int[] { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT }[codes[i] - 26];
        return keys;
    }

    /** An arrow that neither panel asks for first: a miss on both. */
    int wrongKey() {
        int[] codes = (int[]) game.field("buttonCodes");
        int code = 26;
        while (code == codes[0] || code == codes[8]) code++;
        return new int[] { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT }[code - 26];
    }

    /** Ends the round with the cheat (score 500000, every goal, clock 0) and waits for its end. */
    void endRoundByCheat() {
        game.type(END_ROUND);
        game.awaitState(OVER);
    }

    /** Records Display.vibrate calls (MicroEmulator hands them to the Device, which ignores them). */
    void recordVibrations() {
        device = DeviceFactory.getDevice();
        Device real = device;
        // The proxy passes every call on to the real device and records only the first argument of
        // vibrate.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
                (proxy, m, args) -> {
                    if (m.getName().equals("vibrate")) vibrations.add((Integer) args[0]);
                    try {
                        // The reflective call wraps the device's own exceptions, so the cause is
                        // rethrown and callers see the device's exception itself.
                        return m.invoke(real, args);
                    } catch (InvocationTargetException e) { throw e.getCause(); }
                }));
    }

    /**
     * The game plays the track (res id): it is the current track and has a player slot. A slot is
     * taken only past playSound's sound-on gate. (MicroEmulator's WAV player needs a javax.sound
     * line, which a machine without audio lacks, so the Player itself may not come up here.)
     */
    boolean playing(int track) {
        short[] ids = (short[]) game.field("soundIds");
        boolean slot = false;
        // A slot alone does not show the track is current, so activeTrackId must match as well.
        for (short id : ids) slot |= id == track;
        return slot && (Integer) game.field("activeTrackId") == track;
    }

    @Test
    public void careerRoundStartsFromTheGoalsWithTheIntroAndTheClock() {
        toLevels(false);
        startCareerRound();
        assertEquals("career mode, level 1", 0, var(12));
        assertEquals(0, var(11));
        int clock = var(0);
        // Some play time passes before the read, hence a lower bound of 110000 ms under the 120000
        // ms start.
        assertTrue("a two-minute clock", clock <= 120000 && clock > 110000);
        // A drop of over 500 ms shows the clock counts down in real time.
        game.await("the clock running", () -> var(0) < clock - 500);
        assertEquals("score", 0, var(1));
    }

    @Test
    public void careerRoundPlaysTricksBranchesGrindsBailsAndPickups() {
        toLevels(false);
        startCareerRound();
        combo(panelKeys());
        game.await("the trick landed", () -> var(1) > 0 && var(27) == 0);
        assertEquals("multiplier raised", 2, multiplier());
        int[] softKeys = (int[]) game.field("softKeyRecords");
        assertArrayEquals("branch keys PIPE (right) and RAIL (left)", new int[] { 494, 1, 495, 2 },
                new int[] { softKeys[4], softKeys[5], softKeys[8], softKeys[9] });
        game.key(Phone.SOFT_LEFT);
        game.await("the grind of the rail", () -> elementType() == 5);
        game.await("balancing", () -> var(21) == 51);
        int score = var(1);
        game.await("grind points", () -> (Integer) game.field("bonusScore") > 0);
        // Holding the needle's side pushes it to the end of the bar: a bail.
        int side = var(23) > 0 ? Phone.RIGHT : Phone.LEFT;
        // Pressed and held, not tapped, so the needle keeps moving to that end; the release comes
        // only after the bail.
        game.phone.press(side);
        game.await("the bail after the grind", () -> elementType() == 1);
        game.phone.release(side);
        assertEquals("multiplier reset by the bail", 1, multiplier());
        assertEquals("no score for the bail", score, var(1));
        int[] keys = panelKeys();
        // Only the first key is swapped, so the panel is missed on its first press while the
        // others stay right.
        keys[0] = wrongKey();
        combo(keys);
        game.await("the missed trick's bail", () -> elementType() == 1);
        assertEquals(score, var(1));
        assertEquals("every collectable of the line picked up", 31, var(26));
        assertTrue("messages found", var(40) < 5);
    }

    @Test
    public void roundEndsWhenTheClockRunsOut() {
        toLevels(false);
        startCareerRound();
        // Writing the clock under that lock keeps a step from running halfway through the change;
        // 3000 ms left is enough for the one-second check below to see play go on.
        synchronized (game.screenObject()) { // the lock of the game's steps
            Game.gameVars()[0] = 3000;
        }
        Phone.sleep(1000);
        assertEquals("still playing with time left", PLAY, game.state());
        game.await("the round over", () -> game.state() == OVER);
        // The clock stops at 0 rather than going below it.
        assertEquals(0, var(0));
        game.key(Phone.FIRE);
        game.awaitScreen(RESULTS);
    }

    /** Resumes from the pause menu: the ticker, then fire; the clock runs again. */
    void resume() {
        game.awaitScreen(PAUSE);
        // With the pause screen up, the clock must stand for the half second below.
        int clock = var(0);
        Phone.sleep(500);
        assertEquals("the clock stands", clock, var(0));
        game.select(RESUME);
        game.awaitState(RESUMING);
        game.key(Phone.FIRE);
        game.awaitState(PLAY);
        game.await("the clock running", () -> var(0) < clock);
    }

    @Test
    public void starHashAndHidingPauseTheRoundUntilResumed() {
        toLevels(false);
        startCareerRound();
        game.key('*');
        game.awaitState(PAUSED);
        resume();
        game.key('#');
        game.awaitState(PAUSED);
        resume();
        game.call("hideNotify"); // as the phone does when it covers the game (a call, a message)
        int clock = var(0);
        Phone.sleep(500);
        assertEquals("the game stands while hidden", clock, var(0));
        // Coming back shows the pause state rather than play, so the player resumes by hand.
        game.call("showNotify");
        game.awaitState(PAUSED);
        resume();
    }

    @Test
    public void quitLeavesTheRoundForTheMainMenuWithoutScoring() {
        toLevels(false);
        startCareerRound();
        combo(panelKeys());
        game.await("the trick landed", () -> var(1) > 0);
        game.key('*');
        game.awaitScreen(PAUSE);
        game.select(QUIT);
        game.awaitScreen(Game.MAIN_MENU);
        // Slot 0 holds the level-0 best score; the trick's points were scored before quitting yet
        // are not kept.
        assertEquals("no best score", 0, ((int[]) game.field("bestScores"))[0]);
    }

    @Test
    public void resultsSaveTheBestScoreCoinsAndSkillPointsAndShowTheUnlock() {
        toLevels(false);
        startCareerRound();
        endRoundByCheat();
        game.key(Phone.FIRE);
        game.awaitScreen(RESULTS);
        assertEquals("500000", game.text(2));
        assertEquals(Game.dataText("en", 379), game.text(3));
        // Slot 0 of activeFlags holds the coins, read again after the restart below.
        int coins = ((short[]) game.field("activeFlags"))[0];
        assertTrue("coins earned", coins > 0);
        assertEquals(String.valueOf(coins), game.text(5));
        game.key(Phone.FIRE);
        game.awaitScreen(UNLOCKED);
        assertEquals(Game.dataText("en", 378).replace("%A", Game.dataText("en", 346)), game.text(1));
        game.key(Phone.FIRE);
        game.awaitScreen(SKILL_POINTS);
        // The values read after the restart must come from what the results saved.
        game.restartToMainMenu();
        int[] best = (int[]) game.field("bestScores");
        assertEquals("best score kept", 500000, best[0]);
        assertEquals("every goal kept", 0x3f, best[1]);
        assertEquals("coins kept", coins, ((short[]) game.field("activeFlags"))[0]);
        assertEquals("three skill points kept", 3, ((byte[]) game.field("difficultyTable"))[0]);
    }

    @Test
    public void everyCareerGoalDoneShowsTheBonusItem() {
        toLevels(false);
        int[] best = (int[]) game.field("bestScores");
        // Odd slots hold goal masks; 0x3f sets all six goals for levels 0, 1 and 2, and the three
        // RIGHT presses move on to level 3.
        for (int level = 0; level < 3; level++) best[2 * level + 1] = 0x3f;
        game.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(Game.dataText("en", 348), game.text(1));
        startCareerRound();
        endRoundByCheat();
        game.key(Phone.FIRE);
        game.awaitScreen(RESULTS);
        assertTrue((Boolean) game.field("allUnlocked"));
        game.restartToMainMenu();
        assertEquals(Game.dataText("en", 303), game.text(9));
    }

    @Test
    public void horseMatchGivesALetterForEachFailedTurn() {
        game.firstStart();
        game.select(HORSE_MATCH);
        game.awaitScreen(WORD);
        char[] word = (char[]) game.field("nameChars");
        java.util.Arrays.fill(word, 1, word.length, (char) 0); // the word "h": one failed turn ends the match
        game.key(Phone.FIRE);
        game.awaitState(INTRO);
        game.key(Phone.FIRE);
        game.awaitState(PLAY);
        game.await("player 1's prompt", () -> (Integer) game.field("turnPhase") == 1);
        game.key(Phone.FIRE);
        combo(panelKeys());
        game.await("player 1 scores", () -> var(1) > 0);
        // Player 2 is currentPlayer 1; var(17) then holds player 1's score as the target, and the
        // score is reset.
        game.await("player 2 to beat the score", () -> (Integer) game.field("turnPhase") == 4 && (Integer) game.field("currentPlayer") == 1);
        assertTrue("player 1's score is the target", var(17) > 0);
        assertEquals(0, var(1));
        assertArrayEquals("no letter for player 1", new String[] { "", "" }, (String[]) game.field("hints"));
        // Fire starts player 2's turn; with no combo keys the turn fails and the first letter of
        // the word goes to hints[1].
        game.key(Phone.FIRE);
        game.await("player 2's failed turn", () -> (Integer) game.field("turnPhase") == 3);
        assertArrayEquals(new String[] { "", "h" }, (String[]) game.field("hints"));
        // With the word cut to one letter, that letter ends the match.
        game.key(Phone.FIRE);
        game.awaitScreen(HORSE_RESULTS);
        assertEquals(Game.dataText("en", 463).replace("%A", "2").replace("%B", "h"), game.text(1));
    }

    @Test
    public void freeTricksTakeCombosTypedInTheTwoSecondWindow() {
        game.firstStart();
        game.select(FREE_TRICKS);
        game.awaitScreen(FREE_START);
        game.key(Phone.FIRE);
        game.awaitState(INTRO);
        game.key(Phone.FIRE);
        game.awaitState(PLAY);
        assertEquals(2, var(12));
        game.await("the input window", () -> slots()[0] == 52);
        // DOWN then RIGHT types the trick "DR" of the first window.
        game.keys(Phone.DOWN, Phone.RIGHT);
        game.await("the trick scored", () -> var(1) > 0);
        game.await("the window closed", () -> slots()[0] != 52);
        game.await("the next window", () -> slots()[0] == 52);
        // Timed between polls of 20 ms, so the bounds leave room on both sides of two seconds.
        long open = System.currentTimeMillis();
        game.await("its end", () -> slots()[0] != 52);
        long window = System.currentTimeMillis() - open;
        assertTrue("about two seconds: " + window, window > 1500 && window < 2800);
    }

    @Test
    public void musicAndJinglesPlayWithSoundOnOnly() {
        toLevels(true);
        // The left soft key leaves the level choice for the main menu, where the menu music should
        // start.
        game.keys(Phone.SOFT_LEFT);
        game.awaitScreen(Game.MAIN_MENU);
        game.await("the menu music", () -> playing(62));
        game.select(CAREER);
        game.awaitScreen(LEVELS);
        startCareerRound();
        game.await("the play music", () -> playing(63));
        // Track 62 loses its place once the play music starts.
        assertFalse(playing(62));
        endRoundByCheat();
        game.key(Phone.FIRE);
        game.awaitScreen(RESULTS);
        game.await("the new-best jingle", () -> playing(65));
        game.key(Phone.FIRE);
        game.awaitScreen(UNLOCKED);
        game.await("the unlock jingle", () -> playing(64));
        // A new start with sound off, so playSound's gate takes no slot.
        game.restart();
        game.toMainMenu(false);
        game.select(CAREER);
        game.awaitScreen(LEVELS);
        startCareerRound();
        Phone.sleep(500);
        // Half a second of play gives any track time to start; all six slots must stay 0.
        assertArrayEquals("no player with sound off", new short[6], (short[]) game.field("soundIds"));
    }

    @Test
    public void bailVibratesWithVibrationOnOnly() {
        toLevels(false);
        recordVibrations();
        startCareerRound();
        panelKeys();
        combo(wrongKey());
        game.await("the bail", () -> elementType() == 1);
        // 800 is the length in milliseconds passed to vibrate.
        game.await("a vibration", () -> vibrations.contains(800));
        game.key('*');
        game.awaitScreen(PAUSE);
        // Cleared after the pause, so only calls made once vibration is off count.
        vibrations.clear();
        // Selecting the item toggles vibration and leaves the pause screen up.
        game.select(VIBRATION);
        game.awaitScreen(PAUSE);
        game.select(RESUME);
        game.awaitState(RESUMING);
        game.key(Phone.FIRE);
        game.awaitState(PLAY);
        // The earlier bail must end first, or the wait below would see it at once.
        game.await("the next bail", () -> elementType() != 1);
        panelKeys();
        combo(wrongKey());
        game.await("the next bail", () -> elementType() == 1);
        // A short grace for a vibrate call that comes after the bail is shown.
        Phone.sleep(300);
        assertEquals("no vibration with vibration off", 0, vibrations.size());
    }
}
