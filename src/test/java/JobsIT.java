/*
 * Each test starts a fresh Phone on the built MIDlet, drives it with button presses and soft-key
 * commands, and then checks what the last paint drew. Phone.lines() gives the drawn strings in
 * draw order, and title() gives the one drawn at y 2. So the title of a menu or prompt comes last
 * in lines(), after the items. The tests walk the main menu, the introduction pages, chapter and
 * verse entry, reading, the options screen with its hidden key sequences, going home, going back
 * and exiting, and the error screen for a damaged data file.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** One short test a job of ../shared/jobs.md, through the MIDlet started in its host from the built JAR. */
public class JobsIT {
    /**
     * This heading is shared by two screens: the error page reached through the hidden options
     * keys, and the screen for a data file of the wrong size.
     */
    static final String ERROR_TITLE = "Erro de Aplicação";

    @Test
    public void startShowsTheMainMenu() throws Exception {
        Phone phone = new Phone();
        // The ten items of the first menu page come before the title because the title is drawn
        // last.
        List<String> menu = Arrays.asList("1 - Introdução e Testemunhas", "2 - 1 Néfi", "3 - 2 Néfi", "4 - Jacó",
                "5 - Enos", "6 - Jarom", "7 - Ômni", "8 - Palavras de Mórmon", "9 - Mosias", "0 - Alma", "Livro de Mórmon");
        assertEquals(menu, phone.lines());
        assertEquals("Livro de Mórmon", phone.title());
        assertTrue(phone.softKeys().containsAll(Arrays.asList("Sair", "Opções")));
        // interrupt() sets another Form as current and then restores this screen, so the repaint
        // must give the same strings again.
        assertEquals("drawn again when the phone gives the screen back", menu, phone.interrupt().lines());
    }

    @Test
    public void mainMenuScrollsAndOpensItemsByDigit() throws Exception {
        // DOWN shows the second page of seven items, and its digits count from 1 again within that
        // page.
        Phone phone = new Phone().press("DOWN");
        assertEquals(Arrays.asList("1 - Helamã", "2 - 3 Néfi", "3 - 4 Néfi", "4 - Mórmon", "5 - Éter", "6 - Morôni",
                "7 - Sobre", "Livro de Mórmon"), phone.lines());
        phone.press("8");
        // This page has seven items, so 8 has no item to open and the page stays as it was.
        assertEquals("a digit past the last item does nothing", "1 - Helamã", phone.lines().get(0));
        phone.press("UP");
        assertEquals("1 - Introdução e Testemunhas", phone.lines().get(0));
        // LEFT also goes back to the first page, just as UP does.
        phone.press("DOWN", "LEFT");
        assertEquals("1 - Introdução e Testemunhas", phone.lines().get(0));
        // On the first page 0 opens the tenth item.
        phone.press("0");
        assertEquals("Alma", phone.title());
        // ASTERISK returns to the first page of the main menu, so DOWN and then 7 reach the last
        // item of page two.
        phone.press("ASTERISK", "DOWN", "7");
        assertEquals("Sobre", phone.title());
    }

    @Test
    public void introductionMenuOpensEachOfItsSevenPages() throws Exception {
        Phone phone = new Phone().press("1");
        assertEquals("Introdução e Testemunhas", phone.title());
        assertEquals("7 - Breve Explicação", phone.lines().get(6));
        // Voltar returns to the introduction menu after each page, so the next digit in the loop
        // is read by that menu.
        for (int item = 1; item <= 7; item++) {
            phone.press(Integer.toString(item));
            assertTrue(phone.screen().get(0).bold);
            assertTrue("a text page under its heading", phone.lines().size() > 3);
            phone.command("Voltar");
        }
        // The loop ends on the menu again, so 3 opens a page whose heading matches its title.
        phone.press("3");
        assertEquals("Introdução", phone.title());
        assertEquals("Introdução", phone.lines().get(0));
    }

    @Test
    public void chapterEntry() throws Exception {
        // Index 3 is the blank entry field between the range line and the OK hint.
        Phone phone = new Phone().press("2");
        assertEquals(Arrays.asList("1 Néfi", "Digite o Número do", "Capítulo Entre 1 e 22", "", "Presione OK",
                "Para Aceitar", "1 Néfi"), phone.lines());
        // The typed digit replaces the blank at index 3.
        phone.press("3");
        assertEquals("3", phone.lines().get(3));
        // SELECT submits chapter 3 and moves to its verse prompt, which carries the title 1 Néfi
        // 3.
        phone.press("SELECT");
        assertEquals("1 Néfi 3", phone.title());
        // Voltar leaves the verse prompt for the chapter prompt. The maximum 22 has two digits, so
        // 23 is judged as soon as its second digit is typed.
        phone.command("Voltar").press("2", "3");
        assertEquals(Arrays.asList("23", "ERRO - Capítulo", "Máximo é de 22"), phone.lines().subList(3, 6));
        // Limpar empties the field and brings back the blank and the OK hint.
        phone.command("Limpar");
        assertEquals(Arrays.asList("", "Presione OK"), phone.lines().subList(3, 5));
        // Voltar on the chapter prompt leads back to the main menu.
        phone.command("Voltar");
        assertEquals("Livro de Mórmon", phone.title());
    }

    @Test
    public void verseEntry() throws Exception {
        // With the field empty, the verse prompt shows Introdução where the typed number would go.
        Phone phone = new Phone().press("2", "3", "SELECT");
        assertEquals(Arrays.asList("1 Néfi 3", "Digite o Número do", "Versículo Entre 1 e 31", "Introdução"),
                phone.lines().subList(0, 4));
        // SELECT on the empty field opens the chapter at its heading rather than at a verse.
        phone.press("SELECT");
        assertEquals("1 Néfi 3", phone.title());
        assertEquals("Capítulo 3", phone.lines().get(0));
        phone.command("Voltar").press("7", "SELECT");
        assertEquals("1 Néfi 3:7", phone.title());
        // A page opened at a verse begins with that verse's number, which is drawn with a trailing
        // space.
        assertEquals("7 ", phone.lines().get(0));
        // The maximum 31 has two digits, so 35 is rejected once its second digit is typed.
        phone.command("Voltar").press("3", "5");
        assertEquals(Arrays.asList("35", "ERRO - Versículo", "Máximo é de 31"), phone.lines().subList(3, 6));
        phone.command("Limpar");
        assertEquals("Introdução", phone.lines().get(3));
        // Voltar from the verse prompt returns to the chapter prompt of the same book.
        phone.command("Voltar");
        assertEquals("Capítulo Entre 1 e 22", phone.lines().get(2));
        // From the main menu, 5 opens Enos, which goes to the verse prompt with no chapter prompt.
        phone.press("ASTERISK", "5");
        assertEquals("a one-chapter book asks for the verse at once", "Versículo Entre 1 e 27", phone.lines().get(2));
        assertEquals("Enos 1", phone.title());
    }

    @Test
    public void readingATextPage() throws Exception {
        Phone phone = new Phone().press("2", "3", "SELECT", "SELECT");
        Phone.Text heading = phone.screen().get(0);
        assertEquals("Capítulo 3", heading.text);
        // Verse numbers sit at x 2, so a heading drawn further right is taken as centred.
        assertTrue("a heading in bold, centred", heading.bold && heading.x > 2);
        Phone.Text number = phone.screen().get(1);
        assertEquals("1 ", number.text);
        assertTrue("a verse number in bold", number.bold && number.x == 2);
        assertFalse(phone.screen().get(2).bold);
        // Every string on the page must end within the screen width.
        for (Phone.Text text : phone.screen())
            assertTrue(text + " wraps to the screen", text.x + text.width <= phone.width());
        // The title follows the verse at the top of the page, so one DOWN moves it to verse 2.
        phone.press("DOWN");
        assertEquals("1 Néfi 3:2", phone.title());
        // After DOWN and then UP, the title is back on the verse it showed before.
        phone.press("DOWN", "UP");
        assertEquals("1 Néfi 3:2", phone.title());
        // Within a chapter, LEFT goes back to the chapter heading. A second LEFT goes to the
        // previous chapter.
        phone.press("LEFT");
        assertEquals("Capítulo 3", phone.lines().get(0));
        phone.press("LEFT");
        assertEquals("1 Néfi 2", phone.title());
        // RIGHT moves one chapter at a time, so two presses from chapter 2 reach chapter 4.
        phone.press("RIGHT", "RIGHT");
        assertEquals("1 Néfi 4", phone.title());
        // Each height from 160 to 179 starts a new phone on the same page. Only the height
        // changes, and the last string must end above the foot of the screen.
        for (int height = 160; height < 180; height++) {
            Phone sized = new Phone(Phone.JAR, height);
            sized.press("2", "3", "SELECT", "SELECT");
            for (Phone.Text text : sized.screen())
                assertTrue(height + ": " + text + " runs past the foot", text.y + text.height <= sized.height());
        }
    }

    @Test
    public void optionsNightModeHelpAndAbout() throws Exception {
        // The options menu draws its three items indented by two spaces, followed by the title.
        Phone phone = new Phone().command("Opções");
        assertEquals(Arrays.asList("  1 - Modo Noturno", "  2 - Ajuda Com o Teclado", "  3 - Sistema Sobre", "Opções"),
                phone.lines());
        // Item 1 switches night mode on and returns to the screen the options were opened from.
        // Here that is the main menu, whose first string is then drawn white.
        phone.press("1");
        assertEquals("Livro de Mórmon", phone.title());
        assertEquals("light text in night mode", 0xFFFFFF, phone.screen().get(0).color);
        phone.command("Opções").press("2");
        assertEquals("Ajuda Com o Teclado", phone.title());
        assertEquals("Asterisco-Menu Principa", phone.lines().get(0));
        phone.command("Voltar").press("3");
        assertEquals(Arrays.asList("Revisão 1030x8", "Mar 13, 2015 12:19:38", "© 2014-2015", "Sample Works",
                "Holdings Ltd.", "All rights reserved.", "Sistema Sobre"), phone.lines());
    }

    @Test
    public void hiddenKeysOfTheOptionsScreen() throws Exception {
        // Until the hidden sequence is entered, 7 on the options menu changes nothing.
        Phone phone = new Phone().command("Opções").press("7");
        assertEquals("locked: 7 does nothing", "Opções", phone.title());
        // POUND, 8, 7 and then a last digit pick a hidden action. With 7, a number in parentheses
        // is added to the title, and entering the same sequence again removes it.
        phone.press("POUND", "8", "7", "7");
        assertTrue(phone.title(), phone.title().matches("Opções\\([0-9.]+\\)"));
        phone.press("POUND", "8", "7", "7");
        assertEquals("Opções", phone.title());
        phone.press("POUND", "8", "7", "8");
        assertEquals("Screen Metrics", phone.title());
        // These are the measures of the default device's screen.
        assertEquals("W:176, H:176", phone.lines().get(0));
        phone.command("Voltar").press("POUND", "8", "7", "9");
        assertEquals("Hardware String", phone.title());
        // The second line of the hardware page begins with the emulator's name.
        assertEquals("1. MicroEmulator-2.", phone.lines().get(1));
        // Ending with 0 shows the error screen, with an error id that names the key sequence.
        phone.command("Voltar").press("POUND", "8", "7", "0");
        assertEquals(ERROR_TITLE, phone.lines().get(0));
        assertEquals("Revisão ErrorId:KP004:PageType=4", phone.lines().get(3));
    }

    @Test
    public void asteriskGoesHomeBackGoesBackExitEnds() throws Exception {
        // Opening the options and pressing Voltar returns to the reading page rather than to the
        // main menu.
        Phone phone = new Phone().press("2", "3", "SELECT", "SELECT").command("Opções").command("Voltar");
        assertEquals("1 Néfi 3", phone.title());
        // ASTERISK leaves the options menu for the main menu.
        phone.command("Opções").press("ASTERISK");
        assertEquals("Livro de Mórmon", phone.title());
        // Voltar on the verse prompt goes back to the chapter prompt.
        phone.press("2", "3", "SELECT").command("Voltar");
        assertEquals("Capítulo Entre 1 e 22", phone.lines().get(2));
        // running() is false once the current MIDlet is no longer the application's class.
        phone.command("Voltar").command("Sair");
        assertFalse(phone.running());
    }

    @Test
    public void aDataFileOfTheWrongSizeShowsTheErrorScreenAndAKeyEnds() throws Exception {
        // The data entry is replaced with 100 zero bytes, which is the wrong size, so the error
        // screen appears at start.
        Phone phone = new Phone(Phone.jarWith("55685495.glv3", new byte[100]));
        List<String> error = Arrays.asList(ERROR_TITLE, "Contato Suporte Técnico No", "help@reader.example",
                "Revisão ErrorId:EMP002", "501");
        assertEquals(error, phone.lines());
        // The error screen is drawn again after an interruption, just as the main menu is.
        assertEquals("drawn again when the phone gives the screen back", error, phone.interrupt().lines());
        // Any key ends the MIDlet here; 5 is only one example.
        phone.press("5");
        assertFalse(phone.running());
    }
}
