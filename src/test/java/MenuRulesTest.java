/*
 * Drives the game by simulated keys through its Game helper and checks the menu rules by reading
 * private fields and calling private methods. It covers screen layouts and soft keys, the save
 * record and what happens when it is rejected, the cached string lookup, the first-start locale,
 * the unlock cheat and the career level locks. Each test starts the game afresh, waits on screen
 * ids before each check, and the @After method stops the game.
 */
import static org.junit.Assert.*;

import java.util.Map;
import org.junit.After;
import org.junit.Test;

/** The rules that the menu jobs rest on: screen table and soft keys, the save record, the string lookup, cheats and locks. */
public class MenuRulesTest {
    private final Game game = new Game();

    @After
    public void stop() {
        game.stop();
        // firstStartTextsFollowThePhoneLocale sets this system property, and a leftover value
        // would change the first-start language of every later test in the same JVM.
        System.clearProperty("microedition.locale");
    }

    /** Text id and command of each item of a screen layout. */
    private static int[] itemsAndCommands(int[] layout) {
        // The layout holds its item count at index 2 and items of four ints from index 4, text id
        // first and command last; with a count of 4, item 1 gives layout[8] and layout[11], stored
        // in pairs[2] and pairs[3].
        int[] pairs = new int[2 * layout[2]];
        for (int i = 0; i < layout[2]; i++) {
            pairs[2 * i] = layout[4 + 4 * i];
            pairs[2 * i + 1] = layout[7 + 4 * i];
        }
        return pairs;
    }

    @Test
    public void screensGetTheItemsAndSoftKeysTheCodeAdds() {
        game.firstStart();
        game.select(266);
        game.awaitScreen(Game.OPTIONS);
        assertArrayEquals("sound, vibration and language before the table's reset item",
                new int[] { 320, 0x04000100, 321, 0x04000200, 325, 0x00040040, 298, 0x00040000 },
                itemsAndCommands((int[]) game.field("menuDef")));
        // Built by a direct call while the options screen shows, so the pause layout is checked
        // without starting a round.
        assertArrayEquals("pause: resume, sound and vibration before the trick list and quit",
                new int[] { 352, 0x40000007, 320, 0x04000100, 321, 0x04000200, 315, 0x000400A0, 286, 0x40000010 },
                itemsAndCommands((int[]) game.call("buildScreenLayout", 904)));
        game.select(325);
        game.awaitScreen(Game.LANGUAGE);
        assertArrayEquals(new int[] { 250, 0x40000032, 251, 0x40000033, 252, 0x40000034, 253, 0x40000035, 254, 0x40000036 },
                itemsAndCommands((int[]) game.field("menuDef")));
        assertEquals("back shown once a language is set", 0x00080000, game.softKey(2));
        game.keys(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        game.awaitScreen(Game.MAIN_MENU);
        game.select(264);
        game.awaitScreen(532);
        assertEquals("skills from a menu: only the key that returns", 0x40000013, game.softKey(1));
        assertEquals(0, game.softKey(2));
        game.key('5');
        game.awaitScreen(Game.MAIN_MENU);
        int[] afterResults = (int[]) game.call("buildScreenLayout", 532);
        // This is the index just past the item block; the two soft-key values read below sit at
        // offsets 1 and 5 from it, four ints apart, e.g. with 3 items keys is 16 and the reads are
        // at 17 and 21.
        int keys = 4 + 4 * afterResults[2];
        assertEquals("skills after the results: only the key that goes on", 0, afterResults[keys + 1]);
        assertEquals(1, afterResults[keys + 5]);
    }

    @Test
    public void wapLinkItemAndPageFollowTheJadProperty() {
        // A null value hides the JAD property altogether, unlike the value "NO" set below, which
        // brings in a link item as the last entry, at cursor 7.
        game.phone.jad.put("WAP-LINK", null);
        game.firstStart();
        game.key(Phone.UP);
        assertEquals("no link item: up from the first item wraps to Help", 6, game.cursor());
        game.phone.jad.put("WAP-LINK", "NO");
        game.restartToMainMenu();
        game.key(Phone.UP);
        assertEquals(7, game.cursor());
        game.key(Phone.FIRE);
        game.awaitScreen(828);
        assertEquals("no link key", 0, game.softKey(1));
        assertEquals(0x00080000, game.softKey(2));
        assertEquals("the no-link picture", 0x444444, game.pixel(120, 160));
    }

    /** Gives the running game progress in every field of the save record. */
    private void setProgress() {
        game.setField("languageIndex", 2);
        game.setField("lastRound", true);
        game.setField("allUnlocked", true);
        game.setField("unlockedMask", (byte) 0x0A);
        int[] best = (int[]) game.field("bestScores");
        // Distinct values per slot, e.g. -5 for slot 0 and 99998 for slot 1, past the 16-bit
        // range, so the comparison checks full ints and the order of slots.
        for (int i = 0; i < best.length; i++) best[i] = i * 100003 - 5;
        System.arraycopy(new byte[] { 4, 5, 3, 2, 1 }, 0, game.field("difficultyTable"), 0, 5);
        System.arraycopy("abcdefghijkl".toCharArray(), 0, game.field("nameChars"), 0, 12);
        System.arraycopy(new short[] { 1234, -150, 300, -500 }, 0, game.field("activeFlags"), 0, 4);
    }

    @Test
    public void saveRecordKeepsEveryFieldOfTheProgress() {
        game.firstStart();
        setProgress();
        int[] best = ((int[]) game.field("bestScores")).clone();
        game.call("save");
        // Changed after the save, so it is not in the record; the last assertion shows that the
        // restart keeps this value anyway.
        game.setField("targetFps", 200);
        game.restart();
        game.awaitScreen(Game.SOUND);
        assertEquals("the saved language", Game.dataText("fr", 268), game.text(0));
        assertEquals(true, game.field("lastRound"));
        assertEquals(true, game.field("allUnlocked"));
        assertEquals((byte) 0x0A, game.field("unlockedMask"));
        assertArrayEquals(best, (int[]) game.field("bestScores"));
        assertArrayEquals(new byte[] { 4, 5, 3, 2, 1 }, (byte[]) game.field("difficultyTable"));
        assertEquals("abcdefghijkl", new String((char[]) game.field("nameChars")));
        assertArrayEquals(new short[] { 1234, -150, 300, -500 }, (short[]) game.field("activeFlags"));
        assertEquals("the rate kept at the end", 200, game.field("targetFps"));
    }

    @Test
    public void saveRecordWithAWrongMarkerGivesTheDefaults() {
        game.firstStart();
        setProgress();
        game.call("save");
        byte[] saved = game.midlet().getSlot(0);
        byte[] wrongMarker = saved.clone();
        // Only the first byte, the record's marker, changes; every other byte stays as saved, so
        // the defaults checked below come from that byte alone.
        wrongMarker[0] = 0;
        game.midlet().setSlot(0, wrongMarker, true);
        game.restart();
        game.awaitScreen(Game.LANGUAGE);
        assertEquals(false, game.field("lastRound"));
        assertEquals(false, game.field("allUnlocked"));
        assertArrayEquals(new int[24], (int[]) game.field("bestScores"));
        assertArrayEquals(new byte[] { 0, 1, 1, 1, 1 }, (byte[]) game.field("difficultyTable"));
        assertEquals("horse", new String((char[]) game.field("nameChars")).trim());
        assertArrayEquals("no coins, the prices of res 60", new short[] { 0, 150, 300, 500 }, (short[]) game.field("activeFlags"));
    }

    @Test
    public void getStringFindsEveryTextThroughItsCache() {
        game.bootToLanguage();
        GameMidlet app = game.midlet();
        Map<Integer, String> english = Game.dataTexts("en");
        Integer[] ids = english.keySet().toArray(new Integer[0]);
        // Two passes, forward then backward, so lookups reach the cached blocks in both orders; a
        // '~' in a returned text is compared as a space.
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < ids.length; i++) {
            int id = ids[pass == 0 ? i : ids.length - 1 - i];
            assertEquals("text " + id, english.get(id), String.valueOf(app.getString(id)).replace('~', ' '));
        }
        // Id 271 falls inside a block already cached by the passes above, yet has no text.
        assertNull("a gap in a cached block", app.getString(271));
        assertNull("a block without texts", app.getString(9999));
        assertEquals(english.get(260), app.getString(260));
    }

    @Test
    public void firstStartTextsFollowThePhoneLocale() {
        // Each pair is a phone locale and the data file whose text 270 the first screen must show:
        // de-AT uses the de file, and pt-BR is expected to show English.
        String[][] localeAndFile = { { "fr", "fr" }, { "de-AT", "de" }, { "pt-BR", "en" } };
        for (String[] c : localeAndFile) {
            System.setProperty("microedition.locale", c[0]);
            game.bootToLanguage();
            assertEquals("locale " + c[0], Game.dataText(c[1], 270), game.text(0));
        }
    }

    @Test
    public void cheatCodeCountsOnlyWhenTypedAfterAnotherKey() {
        game.firstStart();
        // These digits end in 3733, the same four typed after LEFT below; here they follow another
        // digit and leave everything locked.
        game.type("13733");
        assertFalse("digits typed before spoil the code", (Boolean) game.field("allUnlocked"));
        game.key(Phone.LEFT);
        game.type("3733");
        game.await("the cheat", () -> (Boolean) game.field("allUnlocked"));
    }

    @Test
    public void careerLevelOpensWithEnoughGoalsOfTheLevelBefore() {
        game.firstStart();
        game.select(261);
        game.awaitScreen(76);
        game.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        game.awaitScreen(424);
        int[] best = (int[]) game.field("bestScores");
        for (int level = 1; level <= 3; level++) {
            // Shifting binds looser than addition, so this is 1 << (level + 1): for level 1 the
            // goal mask best[1] of level 0 becomes 3, two bits, which keeps the level locked,
            // while the 7 set below, three bits, opens it.
            best[2 * level - 1] = (1 << level + 1) - 1;
            game.key(Phone.RIGHT);
            assertEquals("level " + level + " with " + (level + 1) + " goals before", 0, game.softKey(1));
            best[2 * level - 1] = (1 << level + 2) - 1;
            game.keys(Phone.LEFT, Phone.RIGHT);
            assertEquals("level " + level + " with " + (level + 2) + " goals before", 0x40000004, game.softKey(1));
        }
    }
}
