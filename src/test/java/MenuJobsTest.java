/*
 * Each test plays one menu job through the real MIDlet with the Game helper: it starts the game,
 * usually reaches the main menu, picks items by their text id and waits for screens by id. It then
 * checks the shown texts against the data's language files, reads GameScreen fields by reflection,
 * or counts screen pixels of one colour. Every test runs on its own Game, which the @After method
 * stops, and most tests assume the steps before them have already reached a given screen.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

/** The menu jobs of the MIDP 2 port, one test each, played by keys through the real MIDlet. */
public class MenuJobsTest {
    /**
     * Text ids of menu items. Game.select finds an item by matching one of these against the text
     * slot of each menuDef record.
     */
    private static final int CAREER = 261, HORSE_MATCH = 262, SKILLS = 264, SHOP = 265, OPTIONS = 266, HELP = 267,
            WAP_LINK = -4000, BONUS = 303, HOW_TO_PLAY = 305, TRICK_LIST = 307, SOUND = 320, VIBRATION = 321,
            LANGUAGE = 325, RESET = 298;
    /**
     * Screen ids, which are offsets in the screen table that awaitScreen compares with
     * currentScreen. RESET_QUESTION is the screen packed at offset 0.
     */
    private static final int TUTORIAL = 76, HELP_PAGES = 140, TRICKS = 160, GOALS = 336, LEVELS = 424, WORD = 780,
            SKILL_POINTS = 532, SHOP_SCREEN = 632, LINK_PAGE = 876, RESET_QUESTION = 0, BONUS_SCREEN = 924;
    /**
     * JUnit 4 creates a new instance for each test method, so each test gets a new Phone with an
     * empty record store.
     */
    private final Game game = new Game();

    @After
    public void stop() {
        // Ends the main loop and waits for its threads, so a test's game cannot run on into the
        // next test.
        game.stop();
    }

    /**
     * Reads src/data/strings/en.txt again on each call.
     */
    private String en(int id) { return Game.dataText("en", id); }

    /** Texts 1..count of the current screen's items. */
    private List<String> items(int count) {
        // game.text(0) is the title, so indices 1 to count are the first count items. An item with
        // no lines gives null.
        List<String> shown = new ArrayList<>();
        for (int i = 1; i <= count; i++) shown.add(game.text(i));
        return shown;
    }

    /** Pixels of the colour on the screen. */
    private int count(int rgb) {
        BufferedImage s = game.image();
        int n = 0;
        // Counts only exact matches. The lock (16x16 of 0x999999) and check-mark (10x10 of
        // 0x33ff33) checks rely on that colour appearing nowhere else on the screen.
        for (int y = 0; y < s.getHeight(); y++) for (int x = 0; x < s.getWidth(); x++) if ((s.getRGB(x, y) & 0xffffff) == rgb) n++;
        return n;
    }

    /**
     * Precondition: the main menu is shown and the tutorial is unread. Once it has been read,
     * CAREER goes straight to LEVELS (see progressIsSaved...).
     */
    private void readTutorial() {
        game.select(CAREER);
        game.awaitScreen(TUTORIAL);
        // Four FIREs: three move from page 1 to page 4, and the fourth leaves the last page.
        game.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        game.awaitScreen(LEVELS);
    }

    @Test
    public void firstStartAsksTheLanguageAndGoesOnInIt() {
        game.bootToLanguage();
        assertEquals(Game.LANGUAGE_STATE, game.state());
        assertEquals(Arrays.asList("English", "Deutsch", "Français", "Español", "Italiano"), items(5));
        // softKey(2) is the left soft key, and 0 means it is hidden.
        assertEquals("no back key before a language is chosen", 0, game.softKey(2));
        game.chooseLanguage(1);
        game.awaitScreen(Game.SOUND);
        // Texts 268 and 269 are the sound question's title and first item, here in German.
        assertEquals(Game.dataText("de", 268), game.text(0));
        assertEquals(Game.dataText("de", 269), game.text(1));
    }

    @Test
    public void soundQuestionTurnsTheMenuMusicOnOrOff() {
        game.bootToLanguage();
        game.chooseLanguage(0);
        game.toMainMenu(true);
        assertEquals(1, game.midlet().getSetting(1));
        // Polls because the music starts some steps after the main menu appears.
        game.await("the menu music", () -> ((short[]) game.field("soundIds"))[0] == 62);
        game.restart();
        game.toMainMenu(false);
        assertEquals(0, game.midlet().getSetting(1));
        // Gives the game time to start a sound, so that six zero slots mean nothing played.
        Phone.sleep(300);
        assertArrayEquals("no sound played", new short[6], (short[]) game.field("soundIds"));
    }

    @Test
    public void splashAndTitleLeadToTheMainMenu() {
        game.bootToLanguage();
        game.chooseLanguage(0);
        game.answerSound(false);
        // Checks one point inside the picture and one corner.
        game.await("the splash picture on white", () -> game.pixel(120, 160) == 0x003366 && game.pixel(5, 5) == 0xffffff);
        long splash = System.currentTimeMillis();
        game.awaitState(Game.TITLE_STATE);
        // The clock starts only once the splash is seen, so the bound is looser than the 6 s in
        // the message.
        assertTrue("splash and loading last 6 s", System.currentTimeMillis() - splash > 4000);
        game.await("the title picture on red", () -> game.pixel(120, 160) == 0xffcc00 && game.pixel(5, 5) == 0xcc3333);
        Phone.sleep(500);
        assertEquals("the title waits for a key", Game.TITLE_STATE, game.state());
        // SOFT_RIGHT also works here: side 1 covers both the right soft key and FIRE.
        game.key(Phone.SOFT_RIGHT);
        game.awaitScreen(Game.MAIN_MENU);
        assertEquals(en(260), game.text(0));
        // Seven texts 261 to 267, then url.dat's en link label.
        assertEquals(Arrays.asList(en(261), en(262), en(263), en(264), en(265), en(266), en(267), "more games"), items(8));
    }

    @Test
    public void tutorialPagesGoForwardAndBackThenToTheLevelChoice() {
        game.firstStart();
        game.select(CAREER);
        game.awaitScreen(TUTORIAL);
        // The title is the page text id (390 + page - 1) with " page/4" appended.
        assertEquals(en(390) + " 1/4", game.text(0));
        assertEquals(en(400), game.text(1));
        game.key(Phone.FIRE);
        game.awaitScreen(TUTORIAL);
        assertEquals(en(391) + " 2/4", game.text(0));
        // The left soft key steps back one page.
        game.key(Phone.SOFT_LEFT);
        game.awaitScreen(TUTORIAL);
        assertEquals(en(390) + " 1/4", game.text(0));
        game.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        game.awaitScreen(TUTORIAL);
        assertEquals(en(393) + " 4/4", game.text(0));
        game.key(Phone.FIRE);
        game.awaitScreen(LEVELS);
        // lastRound true marks the tutorial as read.
        assertTrue("tutorial marked as read", (Boolean) game.field("lastRound"));
    }

    @Test
    public void helpPagesGoForwardAndBackThenReturnToTheHelpMenu() {
        game.firstStart();
        game.select(HELP);
        game.awaitScreen(Game.HELP_MENU);
        game.select(HOW_TO_PLAY);
        game.awaitScreen(HELP_PAGES);
        // The help has five pages: texts 390 to 394.
        assertEquals(en(390) + " 1/5", game.text(0));
        game.keys(Phone.FIRE, Phone.FIRE);
        game.awaitScreen(HELP_PAGES);
        assertEquals(en(392) + " 3/5", game.text(0));
        assertEquals(en(402), game.text(1));
        game.key(Phone.SOFT_LEFT);
        game.awaitScreen(HELP_PAGES);
        assertEquals(en(391) + " 2/5", game.text(0));
        game.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        game.awaitScreen(HELP_PAGES);
        assertEquals(en(394) + " 5/5", game.text(0));
        game.key(Phone.FIRE);
        game.awaitScreen(Game.HELP_MENU);
    }

    /**
     * The arrow icons of the screen row by row: U, D, L, R for the 12x12 pictures of res 49-52 (found by
     * their top 12x8 pixels: the next row's text may cover their foot).
     */
    private List<String> arrowRows() {
        BufferedImage s = game.image();
        int[] colours = { 0xffffff, 0xdddddd, 0xbbbbbb, 0x999999 };
        List<String> rows = new ArrayList<>();
        // A block's top-left corner is a pixel of colour c whose left and upper neighbours are not
        // c, and whose 12x8 area (i runs over 96 = 12 x 8 pixels) is all c. Each matching corner
        // appends its letter, so a row string reads left to right and rows come top to bottom. A y
        // with no match adds no row.
        for (int y = 1; y + 12 <= s.getHeight(); y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 1; x + 12 <= s.getWidth(); x++) for (int k = 0; k < 4; k++) {
                int c = colours[k];
                boolean block = (s.getRGB(x - 1, y) & 0xffffff) != c && (s.getRGB(x, y - 1) & 0xffffff) != c;
                for (int i = 0; i < 96 && block; i++) block = (s.getRGB(x + i % 12, y + i / 12) & 0xffffff) == c;
                if (block) row.append("UDLR".charAt(k));
            }
            if (row.length() > 0) rows.add(row.toString());
        }
        return rows;
    }

    @Test
    public void trickListShowsTheTricksWithTheirArrowCombos() {
        game.firstStart();
        game.select(HELP);
        game.awaitScreen(Game.HELP_MENU);
        game.select(TRICK_LIST);
        game.awaitScreen(TRICKS);
        assertEquals(Arrays.asList(en(500), en(501), en(526), en(527), en(528)), items(5));
        // The first three tricks' combos, top of the list.
        assertEquals(Arrays.asList("UU", "DR", "UDU"), arrowRows().subList(0, 3));
        // The key is held rather than pressed with key(), so the list scrolls until the last combo
        // is seen, and only then released.
        game.phone.press(Phone.DOWN);
        game.await("the end of the list", () -> arrowRows().contains("DURLD"));
        game.phone.release(Phone.DOWN);
        List<String> rows = arrowRows();
        assertEquals(Arrays.asList("LRLR", "DURLD"), rows.subList(rows.size() - 2, rows.size()));
    }

    @Test
    public void careerLevelChoiceShowsLocksAndTheGoalsOfOpenLevels() {
        game.firstStart();
        readTutorial();
        assertEquals(en(345), game.text(1));
        // No lock pixels while level 1 is selected.
        assertEquals("no lock on the first level", 0, count(0x999999));
        game.key(Phone.RIGHT);
        game.awaitScreen(LEVELS);
        assertEquals(en(346), game.text(1));
        // A locked level hides the goals soft key.
        assertEquals("goals key hidden", 0, game.softKey(1));
        game.await("the lock picture", () -> count(0x999999) == 16 * 16);
        game.key(Phone.FIRE);
        // No await: FIRE on a locked level is expected to leave the screen unchanged.
        assertEquals(LEVELS, game.screen());
        game.key(Phone.LEFT);
        game.key(Phone.FIRE);
        game.awaitScreen(GOALS);
        assertEquals(en(428), game.text(0));
        // Goals sit at odd item indices: 1, 3, 5 hold the scores, and 7, 9, 11 hold texts 274 to
        // 276.
        assertEquals(Arrays.asList("Score 300 points", "Score 1000 points", "Score 2500 points"),
                Arrays.asList(game.text(1), game.text(3), game.text(5)));
        assertEquals(Arrays.asList(en(274), en(275), en(276)), Arrays.asList(game.text(7), game.text(9), game.text(11)));
    }

    @Test
    public void horseWordIsEditedLetterByLetter() {
        game.firstStart();
        game.select(HORSE_MATCH);
        game.awaitScreen(WORD);
        assertEquals("Word: horse", game.text(1));
        // As the expected word shows, UP changed 'h' to 'i', five RIGHTs moved to a sixth slot
        // past "horse", and two DOWNs there gave 'y'.
        game.keys(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN);
        // trim drops the padding of the fixed char array.
        assertEquals("iorsey", new String((char[]) game.field("nameChars")).trim());
        game.key(Phone.SOFT_LEFT);
        game.awaitScreen(Game.MAIN_MENU);
        game.select(HORSE_MATCH);
        game.awaitScreen(WORD);
        // Backing out with the left soft key keeps the edited word.
        assertEquals("Word: iorsey", game.text(1));
    }

    @Test
    public void soundAndVibrationTogglesAreKeptAcrossARestart() {
        game.firstStart();
        game.select(OPTIONS);
        game.awaitScreen(Game.OPTIONS);
        assertEquals(Arrays.asList("Sound: Off", "Vibration: On"), items(2));
        game.select(SOUND);
        game.awaitScreen(Game.OPTIONS);
        game.select(VIBRATION);
        game.awaitScreen(Game.OPTIONS);
        assertEquals(Arrays.asList("Sound: On", "Vibration: Off"), items(2));
        game.key(Phone.SOFT_LEFT);
        game.awaitScreen(Game.MAIN_MENU);
        game.restart();
        // The saved language skips the language question.
        game.awaitScreen(Game.SOUND);
        assertEquals("sound as saved, until the question is answered", 1, game.midlet().getSetting(1));
        game.toMainMenu(true);
        game.select(OPTIONS);
        game.awaitScreen(Game.OPTIONS);
        assertEquals(Arrays.asList("Sound: On", "Vibration: Off"), items(2));
    }

    @Test
    public void languageChangedInTheOptionsGivesTheNextTexts() {
        game.firstStart();
        game.select(OPTIONS);
        game.awaitScreen(Game.OPTIONS);
        game.select(LANGUAGE);
        game.awaitScreen(Game.LANGUAGE);
        assertEquals("the language in use is selected", 0, game.cursor());
        assertNotEquals("back key shown", 0, game.softKey(2));
        game.chooseLanguage(4);
        game.awaitScreen(Game.MAIN_MENU);
        assertEquals(Game.dataText("it", 260), game.text(0));
        assertEquals(Game.dataText("it", 261), game.text(1));
        assertEquals("the link label of url.dat's it entry", "altri giochi", game.text(8));
    }

    @Test
    public void skillPointsMoveBetweenThePoolAndTheSkills() {
        game.firstStart();
        game.select(SKILLS);
        game.awaitScreen(SKILL_POINTS);
        // Typing this keypad sequence is asserted to leave 3 points in the pool (index 0).
        game.type("773339");
        game.awaitScreen(SKILL_POINTS);
        // The test keeps this array reference and reads it after the keys, so it relies on the
        // game changing the array in place.
        byte[] skills = (byte[]) game.field("difficultyTable");
        assertArrayEquals(new byte[] { 3, 1, 1, 1, 1 }, skills);
        // Two RIGHTs move two pool points into skill 1, leaving 1. On skill 2 the first RIGHT
        // takes that last point and the second finds none. The three LEFTs give one point back, as
        // a skill stays at 1 or more.
        game.keys(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertArrayEquals("pool, then skills 1-4 from 1 to 5 stars", new byte[] { 1, 3, 1, 1, 1 }, skills);
        // The right soft key leaves the skills screen, and the restart shows the values were
        // saved.
        game.key(Phone.SOFT_RIGHT);
        game.awaitScreen(Game.MAIN_MENU);
        game.restartToMainMenu();
        assertArrayEquals(new byte[] { 1, 3, 1, 1, 1 }, (byte[]) game.field("difficultyTable"));
    }

    @Test
    public void shopSellsATrickOnlyForEnoughCoins() {
        game.firstStart();
        game.select(SHOP);
        game.awaitScreen(SHOP_SCREEN);
        short[] shop = (short[]) game.field("activeFlags");
        // Slot 0 holds the coins and slots 1 to 3 the prices.
        assertArrayEquals("coins, then the prices of res 60", new short[] { 0, 150, 300, 500 }, shop);
        assertEquals("no buy key without the coins", 0, game.softKey(1));
        // FIRE and the right soft key change nothing without enough coins.
        game.keys(Phone.FIRE, Phone.SOFT_RIGHT);
        assertArrayEquals(new short[] { 0, 150, 300, 500 }, shop);
        // The same sequence sets the coins to 5000.
        game.type("773339");
        game.awaitScreen(SHOP_SCREEN);
        assertEquals(5000, shop[0]);
        game.keys(Phone.DOWN, Phone.FIRE);
        // The second trick (300) is bought: 5000 - 300 = 4700, and its price is negated to mark it
        // bought.
        assertArrayEquals("the second trick bought", new short[] { 4700, 150, -300, 500 }, shop);
        assertEquals("no buy key for a bought trick", 0, game.softKey(1));
        game.await("its check mark", () -> count(0x33ff33) == 10 * 10);
        game.key(Phone.SOFT_LEFT);
        game.awaitScreen(Game.MAIN_MENU);
    }

    @Test
    public void resetProgressForgetsTheProgressButKeepsTheLanguage() {
        game.bootToLanguage();
        game.chooseLanguage(1);
        game.toMainMenu(false);
        readTutorial();
        // From the level choice, the left soft key goes back to the main menu.
        game.key(Phone.SOFT_LEFT);
        game.awaitScreen(Game.MAIN_MENU);
        game.select(OPTIONS);
        game.awaitScreen(Game.OPTIONS);
        game.select(RESET);
        game.awaitScreen(RESET_QUESTION);
        assertEquals(Game.dataText("de", 299), game.text(1));
        // Confirming the reset keeps German (text 260 below) but forgets the read tutorial, so
        // CAREER shows TUTORIAL again.
        game.key(Phone.SOFT_RIGHT);
        game.awaitScreen(Game.MAIN_MENU);
        assertEquals(Game.dataText("de", 260), game.text(0));
        game.select(CAREER);
        game.awaitScreen(TUTORIAL);
    }

    @Test
    public void linkPageOpensTheLinkAndEndsTheGame() {
        game.firstStart();
        game.select(WAP_LINK);
        game.awaitScreen(LINK_PAGE);
        assertEquals(Arrays.asList("more games", "get more games", en(301)), items(3));
        game.key(Phone.FIRE);
        // phone.requests records the URL the game asked the phone to open.
        game.await("the game to end", () -> game.phone.destroyed);
        assertEquals(Arrays.asList("http://localhost/games"), game.phone.requests);
    }

    @Test
    public void backReturnsToTheScreenBeforeWithItsCursor() {
        game.firstStart();
        game.select(OPTIONS);
        game.awaitScreen(Game.OPTIONS);
        game.select(LANGUAGE);
        game.awaitScreen(Game.LANGUAGE);
        game.key(Phone.SOFT_LEFT);
        game.awaitScreen(Game.OPTIONS);
        // Back restores each screen's cursor: Language is options item 2, and Options is main menu
        // item 5 (ids 261 to 266).
        assertEquals("on Language", 2, game.cursor());
        game.key(Phone.SOFT_LEFT);
        game.awaitScreen(Game.MAIN_MENU);
        assertEquals("on Options", 5, game.cursor());
    }

    @Test
    public void exitEndsTheGame() {
        game.firstStart();
        // The left soft key on the main menu exits.
        game.key(Phone.SOFT_LEFT);
        game.await("the game to end", () -> game.phone.destroyed);
        // The exit clears gameThread itself, unlike the link page.
        assertNull("main loop stopped", GameMidlet.gameThread);
        assertTrue(game.phone.requests.isEmpty());
    }

    @Test
    public void progressIsSavedAndLoadedAtTheNextStart() {
        game.bootToLanguage();
        game.chooseLanguage(3);
        game.toMainMenu(false);
        readTutorial();
        // Restarts without resetting the record store, so the language and the read tutorial stay
        // saved.
        game.restart();
        game.awaitScreen(Game.SOUND);
        assertEquals("no language question: the saved one is used", Game.dataText("es", 268), game.text(0));
        game.toMainMenu(false);
        game.select(CAREER);
        game.awaitScreen(LEVELS);
    }

    @Test
    public void cheatCodeOpensTheBonusAndTheShownLevel() {
        game.firstStart();
        // On the main menu this sequence adds item 9, text 303.
        game.type("3733");
        game.awaitScreen(Game.MAIN_MENU);
        assertEquals(en(303), game.text(9));
        game.select(BONUS);
        game.awaitScreen(BONUS_SCREEN);
        assertEquals(en(311), game.text(1));
        game.key(Phone.SOFT_LEFT);
        game.awaitScreen(Game.MAIN_MENU);
        readTutorial();
        // Two RIGHTs select level 3, whose hidden goals key shows it is locked.
        game.keys(Phone.RIGHT, Phone.RIGHT);
        assertEquals("level 3 locked", 0, game.softKey(1));
        // The same sequence typed on the level choice opens the level being shown.
        game.type("3733");
        game.awaitScreen(LEVELS);
        assertEquals(en(347), game.text(1));
        assertNotEquals("level 3 open", 0, game.softKey(1));
    }
}
