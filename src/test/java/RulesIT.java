/*
 * These tests check the rules behind the jobs on a fresh Phone each: entries that submit
 * themselves, how errors in the field behave, walking every page in order with RIGHT and LEFT,
 * jumps to a verse, the night mode switch, and data files left out of the JAR. Some tests build a
 * modified JAR with Phone.jarWith, which drops or replaces one entry. Most checks read the title,
 * the drawn strings and their positions, just as the job tests do.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The rules that the jobs rest on: entry, reading, options and errors. */
public class RulesIT {
    /**
     * Entries alternate between a book's name and its chapter count, in the order RIGHT walks
     * them: 15 books and 239 chapters in all.
     */
    static final Object[] BOOKS = { "1 Néfi", 22, "2 Néfi", 33, "Jacó", 7, "Enos", 1, "Jarom", 1, "Ômni", 1,
            "Palavras de Mórmon", 1, "Mosias", 29, "Alma", 63, "Helamã", 16, "3 Néfi", 30, "4 Néfi", 1, "Mórmon", 9,
            "Éter", 15, "Morôni", 10 };

    /**
     * This checks only the right edge; the bottom edge is checked separately for each screen
     * height.
     */
    static void assertFitsTheScreen(Phone phone) {
        for (Phone.Text text : phone.screen())
            assertTrue(phone.title() + ": " + text + " runs past the screen's edge", text.x + text.width <= phone.width());
    }

    // Chapter and verse entry

    @Test
    public void chapterEntrySubmitsItselfAtAsManyDigitsAsTheMaximum() throws Exception {
        // 1 Néfi's maximum, 22, has two digits, so 1 and 5 submit chapter 15 with no SELECT.
        // Jacó's maximum, 7, has one digit, so 5 alone opens chapter 5.
        Phone phone = new Phone().press("2", "1", "5");
        assertEquals("1 Néfi 15", phone.title());
        phone.command("Voltar").press("SELECT");
        assertEquals("FIRE on an empty entry opens chapter 1", "1 Néfi 1", phone.title());
        phone.press("ASTERISK", "4", "5");
        assertEquals("Jacó 5", phone.title());
    }

    @Test
    public void afterAnEntryErrorFireDoesNothingAndADigitStartsAnew() throws Exception {
        // The error appears at two digits. The following 1 then starts a new entry, and 1 and 6
        // submit chapter 16.
        Phone phone = new Phone().press("2", "2", "3", "SELECT");
        assertEquals("ERRO - Capítulo", phone.lines().get(4));
        phone.press("1", "6");
        assertEquals("1 Néfi 16", phone.title());
        // Chapter 16 has 39 verses, so 40 is rejected at its second digit.
        phone.press("4", "0");
        assertEquals("ERRO - Versículo", phone.lines().get(4));
        phone.press("SELECT");
        assertEquals("ERRO - Versículo", phone.lines().get(4));
        phone.press("3");
        assertEquals("3", phone.lines().get(3));
    }

    @Test
    public void verseEntrySubmitsItselfAtAsManyDigitsAsTheMaximum() throws Exception {
        // 3 Néfi has 30 chapters, so 3 and 0 submit chapter 30. By the same rule, the single digit
        // 2 submits the verse.
        Phone phone = new Phone().press("2", "3", "SELECT", "1", "0");
        assertEquals("1 Néfi 3:10", phone.title());
        phone.press("ASTERISK", "DOWN", "2", "3", "0", "2");
        assertEquals("3 Néfi 30:2", phone.title());
    }

    // Reading

    @Test
    public void everyChapterOfEveryBookOpensInTurn() throws Exception {
        // The walk starts on the first of the seven introduction pages. Each RIGHT after that must
        // land on the next page in BOOKS order, then on Sobre. That comes to 6 + 239 + 1 presses
        // before the last check.
        Phone phone = new Phone().press("1", "1");
        assertEquals("Página De Rosto", phone.title());
        phone.press("LEFT");
        assertEquals("LEFT on the first page does nothing", "Página De Rosto", phone.title());
        for (int page = 2; page <= 7; page++) {
            phone.press("RIGHT");
            assertTrue(phone.screen().get(0).bold);
            assertFitsTheScreen(phone);
        }
        assertEquals("Breve Explicação", phone.title());
        for (int book = 0; book < BOOKS.length; book += 2) {
            for (int chapter = 1; chapter <= (Integer) BOOKS[book + 1]; chapter++) {
                phone.press("RIGHT");
                assertEquals(BOOKS[book] + " " + chapter, phone.title());
                assertEquals("Capítulo " + chapter, phone.lines().get(0));
                // Every chapter opens at its heading, followed by the number of verse 1.
                assertEquals("1 ", phone.lines().get(1));
                assertFitsTheScreen(phone);
            }
        }
        phone.press("RIGHT");
        assertEquals("Sobre", phone.title());
        phone.press("RIGHT");
        assertEquals("RIGHT on the last page does nothing", "Sobre", phone.title());
        assertTrue(phone.running());
    }

    @Test
    public void leftAtTheTopOfABooksFirstChapterOpensThePreviousBooksLastChapter() throws Exception {
        // Chapter 1 is submitted, and SELECT on the empty verse field opens it at its top. There,
        // LEFT crosses to the last chapter of the previous book.
        Phone phone = new Phone().press("3", "1", "SELECT", "SELECT", "LEFT");
        assertEquals("1 Néfi 22", phone.title());
        phone.press("ASTERISK", "2", "1", "SELECT", "SELECT", "LEFT");
        assertEquals("Breve Explicação", phone.title());
        // 6 is Jarom, a one-chapter book, so it goes straight to its verse prompt. LEFT from its
        // top reaches Enos, which also has one chapter.
        phone.press("ASTERISK", "6", "SELECT", "SELECT", "LEFT");
        assertEquals("Enos 1", phone.title());
    }

    @Test
    public void theLastChapterOfADataFileLaysOutAndJumpsToItsLastVerse() throws Exception {
        Phone phone = new Phone().press("2", "1", "6", "3", "9");
        assertEquals("1 Néfi 16:39", phone.title());
        assertEquals("39 ", phone.lines().get(0));
        // UP from a page that opened on the last verse brings the verse before it into view.
        phone.press("UP");
        assertFitsTheScreen(phone);
        assertTrue(phone.lines().contains("38 "));
    }

    @Test
    public void theLongestChapterLaysOutAndJumpsToItsLastVerse() throws Exception {
        // Jacó's maximum, 7, takes one digit, so 5 opens chapter 5 at once, and 7 and 7 then open
        // its last verse.
        Phone phone = new Phone().press("4", "5", "7", "7");
        assertEquals("Jacó 5:77", phone.title());
        assertEquals("77 ", phone.lines().get(0));
        assertFitsTheScreen(phone);
        // The page cannot scroll past its last verse, so DOWN leaves the title unchanged.
        phone.press("DOWN", "DOWN", "DOWN");
        assertEquals("Jacó 5:77", phone.title());
    }

    // Options

    @Test
    public void nightModeOnAndOffAgain() throws Exception {
        // Night mode is switched on from a reading page, which is drawn again with the verse
        // number in white.
        Phone phone = new Phone().press("2", "3", "SELECT", "SELECT").command("Opções").press("1");
        assertEquals("1 Néfi 3", phone.title());
        assertEquals(0xFFFFFF, phone.screen().get(1).color);
        // A second press of item 1 switches night mode off and brings back black text.
        phone.command("Opções").press("1");
        assertEquals(0x000000, phone.screen().get(1).color);
    }

    // Errors

    @Test
    public void aMissingTextDataFileShowsItsErrorWhenItsPageOpensAndACommandEnds() throws Exception {
        Phone phone = new Phone(Phone.jarWith("84650432.glv3", null));
        // The main menu still appears, because this file is needed only when its page opens.
        assertEquals("Livro de Mórmon", phone.title());
        phone.press("1", "1");
        assertEquals(Arrays.asList("Revisão ErrorId:LT005", "F:84650432.glv3"), phone.lines().subList(3, 5));
        // After this error, Voltar ends the MIDlet instead of going back.
        phone.command("Voltar");
        assertFalse(phone.running());
    }

    @Test
    public void aMissingWordDataFileShowsTheErrorAtStart() throws Exception {
        // This file is needed at start, so its absence shows the error screen at once, with 503
        // where the wrong-size case shows 501.
        Phone phone = new Phone(Phone.jarWith("55685495.glv3", null));
        assertEquals(Arrays.asList("Revisão ErrorId:EMP002", "503"), phone.lines().subList(3, 5));
    }
}
