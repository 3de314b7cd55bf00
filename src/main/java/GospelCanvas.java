/*
 * Implements a paged, multi-book text reader for a MIDP phone as one canvas that keeps all of its
 * state in static fields. The constructor builds fixed page, glyph and font tables, loads one
 * XOR-masked text resource and indexes its length-prefixed entries. Slot files that list entry
 * numbers in reading order are loaded when a chapter is opened. A stack of Span records tracks
 * navigation, and the page type on its top decides how keys are handled and what paint draws. Key
 * and command handlers change the stack, rerun calcPageInfo when a page is entered, and usually
 * finish with refreshCommands, which swaps the soft keys and asks for a repaint.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas subclass that also acts as its own command listener. The constructor must finish before
 * paint or input are useful, because initBookData creates the commands, page stack, fonts, metrics
 * and line arrays that every handler reads.
 */
public final class GospelCanvas extends Canvas implements CommandListener
{
    /**
     * Placeholder for any build field that initBookData does not overwrite; the about screen and
     * the error screen print these fields.
     */
    private static String defaultString = "UNKNOWN";
    public static String productName = null;
    public static String buildNumber = defaultString;
    public static String buildDate = defaultString;
    public static String buildTime = defaultString;

    public static String copyrightEndYear = defaultString;
    public static String copyrightStartYear = defaultString;
    public static String contactEmail = defaultString;
    
    /**
     * Zero after a good load. Otherwise it is 500 plus the loadError code from readResource, so
     * 501, 502 or 503, and it is shown as the message of the EMP002 error.
     */
    private static int integrityError = 0;

    /**
     * The main text after unmasking: a run of entries, each a length byte followed by that many
     * bytes of UTF-8 text or of backslash markup.
     */
    public static byte[] textData;
    public static String dataFileName;
    public static int dataSize;
    /**
     * After loading, every byte of textData is XORed with this value once, in place, before any
     * entry is read.
     */
    public static int xorKey;
    public static int entryCount;
    /**
     * entryOffsets[i] holds the textData offset of entry i's length byte. It is filled by one
     * sequential pass, so an entry can then be reached by number in constant time.
     */
    public static int[] entryOffsets;

    public static int fileCount;
    /**
     * Slot files, indexed by pageFileIndex. fileSizes holds the exact byte size of each one, and
     * readResource rejects a file whose size differs.
     */
    public static String[] fileNames;
    public static int[] fileSizes;

    public static int resourceSize;
    /**
     * The slot file that is loaded now (see loadedFileIndex): two bytes per slot, each slot naming
     * an entry number in textData.
     */
    public static byte[] resourceData;
    public static int groupCount;
    /**
     * Indexed by group, where group is pageFirstIndex[page] plus the zero-based chapter.
     * pageFileIndex picks the slot file and lineStartOffsets gives the group's first slot within
     * that file.
     */
    public static short[] pageFileIndex;
    public static short[] lineStartOffsets;
    public static short reservedShort;
    public static short[] reservedShorts;

    /**
     * -1 means no slot file is loaded yet. calcPageInfo rereads resourceData only when the wanted
     * file index differs from this one.
     */
    private static int loadedFileIndex = -1;

    /**
     * Used only to size the line arrays, which hold a third of this many lines.
     */
    public static int verseSlotCount;

    public static int glyphCount;
    /**
     * The non-ASCII characters that measureEntry can measure. Their order is the column order of
     * glyphWidthTable. A multi-byte sequence not found here makes the whole entry unmeasurable.
     */
    public static Utf8Text[] glyphs;

    // Page data shared by all page types
    public static int pageCount;
    /**
     * A title that starts with '^' holds several '^'-separated variants from longest to shortest,
     * and pickTitleVariant chooses one by the room available.
     */
    public static String[] pageTitles;
    public static byte[] pageTypes;  // page mode: 0=menu, 1=chapter entry, 2=verse entry, 3=text, 4=options, 5=about, 6=key help, 7=screen metrics, 8=device info
    /**
     * -1 means there is no neighbour in that direction. isBlankPage also refuses a neighbour whose
     * type is neither 1 nor 3, so left and right stop there.
     */
    public static short[] prevPageIndex;
    public static short[] nextPageIndex;
    public static short[] parentPageIndex;
    /**
     * When true, the page is entered through verse-number entry before its text, both from the
     * menu and in openPage.
     */
    public static boolean[] hasChapters;
    /**
     * When true, the chapter number currentItem + 1 is appended to the page title on verse entry
     * and text screens.
     */
    public static boolean[] numberedPages;
    /**
     * When true, and the chapter has verses, the text header also shows ":n", the verse of the top
     * visible line.
     */
    public static boolean[] showVerseRefs;
    /**
     * Group index of the page's first chapter; -1 on menus, which have no text.
     */
    public static short[] pageFirstIndex;

    // Page data for choice pages
    public static byte[] itemCounts;
    /**
     * itemCounts gives menu entries for menus, chapters for chapter pages and 1 for single text
     * pages. itemNames and itemTargets are filled only for menus, and itemTargets[page][i] is the
     * page opened by item i.
     */
    public static String[][] itemNames;
    public static short[][] itemTargets;

    // Runtime page state
    private static int keyState = 0;    // progress of the hidden key sequence # 8 7 that unlocks the debug keys
    /**
     * Toggled from the options page; it swaps bodyBgColor and textColor between black and white.
     */
    private static boolean nightMode = false;
    /**
     * Toggled by the hidden key sequence. When set, drawStatus appends the seconds elapsed since
     * the last key to every title.
     */
    private static boolean showTimer = false;
    /**
     * paint draws nothing while this is set. Key and command handlers clear it before acting, and
     * paint clears it when it finishes.
     */
    private static boolean painting;
    /**
     * Time of the latest key or command in milliseconds, read by drawStatus for the timer display.
     */
    private static long lastKeyTime;

    /**
     * Colours are 0xRRGGBB. The header is filled with headerBgColor and titled in statusColor;
     * only the body colours change with night mode.
     */
    private static int headerBgColor = 0xFF;
    private static int statusColor = 0xFFFFFF;
    private static int bodyBgColor = 0xFFFFFF;
    private static int textColor = 0x0;

    /**
     * leftCommand and rightCommand are the two commands that are installed now, so refreshCommands
     * can remove exactly these before adding the next pair. noCommand, with an empty label, fills
     * a slot that has no action.
     */
    private static Command exitCommand;
    private static Command optionsCommand;
    private static Command noCommand;
    private static Command clearCommand;
    private static Command backCommand;
    private static Command leftCommand;
    private static Command rightCommand;

    /**
     * commandAction matches commands by label text, so these four labels must differ from each
     * other for each command to act as its own.
     */
    private static final String exitLabel = UiStrings.exit;
    private static final String optionsLabel = UiStrings.options;
    private static final String clearLabel = UiStrings.clear;
    private static final String backLabel = UiStrings.back;

    /**
     * lineBuffer collects the text of one display line; entryBuffer holds the single entry that
     * loadEntry last read.
     */
    private static Utf8Text lineBuffer;
    private static Utf8Text entryBuffer;

    /**
     * Twelve system fonts, indexed as style times 3 plus size, where style runs plain, bold,
     * italic, bold-italic and size runs small, medium, large. Markup letters A to L select indices
     * 0 to 11.
     */
    private static final Font[] fonts;
    /**
     * Index 1 is plain medium. The line height, space width and menu width are all taken from it.
     */
    private static int defaultFontIndex;
    
    /**
     * charWidthTable[font][c] is the pixel width of ASCII c for 0x21 to 0x7E. Space and control
     * codes stay 0, so the line breaker adds spaceWidth between entries itself.
     */
    private static byte[][] charWidthTable;
    private static byte[][] glyphWidthTable;
    /**
     * Outputs of the last measureEntry call. breakBefore and breakAfter say whether a break may
     * fall before or after the entry. lineMode classifies it: 0 text, 1 new line, 2 new paragraph,
     * 4 font change, 5 verse marker, 6 text with explicit break flags. lineFontIndex is the font
     * used to measure text.
     */
    private static boolean breakBefore;
    private static boolean breakAfter;
    private static int lineMode;
    private static int lineFontIndex;
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Usable line width, 2 pixels short of the screen width, matching the x of 2 at which text is
     * drawn.
     */
    private static int textRight;
    private static int bodyHeight;
    private static int spaceWidth;
    /**
     * Height of bold large text. The header band and several screen spacings use it, while body
     * rows use lineHeight.
     */
    private static int headerHeight;
    private static int lineHeight;

    // Platforms whose fonts draw the dash and quote glyphs without substitution
    public static String[] emDashPlatforms;
    /**
     * Substring searched for in the platform property; a match sets isEricsson, which keeps the
     * key-help page in the default font.
     */
    public static String manufacturerName;

    private static String platformName;
    private static boolean isEricsson;
    /**
     * True when the platform property contains any emDashPlatforms entry. When false, every drawn
     * title and text line passes through replaceDashes.
     */
    private static boolean isEmDash;
    private static Graphics graphics;
    private static MIDlet midlet;
    /**
     * Room left for a menu title after its widest key prefix "0 - ", passed to pickTitleVariant so
     * item names fit the line.
     */
    private static int menuTextWidth;
    /**
     * Shared by every readResource call and reset at its start, so only the array that
     * readResource returns may be kept.
     */
    private static ByteArrayOutputStream byteBuffer;

    /**
     * When hasError is set, paint shows drawError with errorCode, which tags where the failure
     * arose, and errorMessage; the next key or command then exits the MIDlet.
     */
    private static boolean hasError;
    private static String errorCode;
    private static String errorMessage;
    /**
     * Navigation stack of six Span records, each holding a page, a page type and a scroll offset.
     * stackTop indexes the visible record, and record 0 is the main menu.
     */
    private static Span[] pageStack;
    private static int stackTop;
    private static int currentPage;
    /**
     * Zero-based chapter within currentPage. Together with pageFirstIndex it selects the group
     * that calcPageInfo lays out.
     */
    private static int currentItem;
    /**
     * Number of display lines that the last layout produced, and so the scroll limit on text
     * pages.
     */
    private static int lineCount;
    private static int itemCount;
    private static int currentFileIndex;
    /**
     * First slot of the current group in resourceData. The slot indexes passed to loadEntry and
     * measureEntry are relative to it.
     */
    private static int lineBase;
    /**
     * On verse entry pages it holds the chapter's verse total from CodeTables. During layout it
     * counts the verse markers measured so far, ending at that chapter's count.
     */
    private static short verseCount;
    /**
     * The final layout, one element per display line: the first slot, the number of slots and the
     * verse number that starts on the line, or 0. A length of 0 is a blank line.
     */
    private static int[] lineStartIndex;
    private static byte[] lineLengths;
    private static short[] lineVerses;
    /**
     * Raw layout before runs of blank lines are merged; these are cleared to zero at the start of
     * each layout.
     */
    private static int[] tmpLineStart;
    private static byte[] tmpLineLength;
    private static short[] tmpLineVerse;
    private static int lineCapacity;
    /**
     * linesPerPage is the number of text rows, one fewer than fit in the body. linesPerScreen is
     * the same value capped at 10 for menus, so keys 1 to 9 and 0 can reach each visible item.
     */
    private static int linesPerPage;
    private static int linesPerScreen;
    /**
     * Digits typed on chapter entry. When Fresh, the next digit replaces the text. When Invalid,
     * the last submission exceeded the chapter count, and any key except FIRE clears it.
     */
    private static String pageInput;
    private static boolean pageInputFresh;
    private static boolean pageInputInvalid;
    /**
     * Verse entry counterpart of pageInput. It starts as UiStrings.introduction, and submitting
     * that unchanged opens the chapter at its top.
     */
    private static String verseInput;
    private static boolean verseInputFresh;
    private static boolean verseInputInvalid;
    /**
     * Layout cursor and the line limit it must stay under, one below lineCapacity.
     */
    private static int lineIndex;
    private static int lineLimit;
    /**
     * Result of the last readResource call: 0 ok, 1 when available() differs from the expected
     * size, 2 when the bytes read differ, 3 on any exception.
     */
    private static int loadError;

    static
    {
        new Utf8Text(UiStrings.preloadText);
        lineBuffer = new Utf8Text(500);
        entryBuffer = new Utf8Text(100);
        fonts = new Font[12];
        defaultFontIndex = 1;
        manufacturerName = "";
        platformName = "";
        isEricsson = false;
        isEmDash = false;
        byteBuffer = new ByteArrayOutputStream();
        hasError = false;
        errorCode = "INIT000";
        errorMessage = "";
    }

    /**
     * Turns any exception from initBookData into the MainP001 error screen, so the MIDlet still
     * shows a screen instead of failing to start.
     */
    public GospelCanvas(MIDlet app)
    {
        midlet = app;
        try
        {
            initBookData();
        }
        catch (Exception ex)
        {
            hasError = true;
            errorCode = "MainP001";
            errorMessage = ex.toString();
            repaint();
        }
    }

    
    /**
     * The order of steps matters. Font metrics need getWidth and getHeight, the width tables need
     * the fonts and glyphs, and the entry index needs the unmasked text. If the text fails to
     * load, it returns before commands and line arrays exist, and only the error screen can be
     * shown.
     */
    private void initBookData() 
    {
        productName = "GospelLibraryV3-PorB-1030x8";
        buildNumber = "1030x8";
        buildDate = "Mar 13, 2015";
        buildTime = "12:19:38";
        copyrightEndYear = "2015";
        copyrightStartYear = "2014";
        contactEmail = "help@reader.example";
        this.manufacturerName = "Ericsson";
        this.emDashPlatforms = new String[1];
        this.emDashPlatforms[0] = "LG";
        this.textData = new byte[127594];
        dataFileName = "55685495.glv3";
        dataSize = 127594;
        xorKey = 11;
        entryCount = 14220;
        entryOffsets = new int[14220];
        fileCount = 13;
        fileNames = new String[13];
        fileSizes = new int[13];
        resourceSize = 49730;
        resourceData = new byte[49730];
        verseSlotCount = 3763;
        fileNames[0] = "84650432.glv3";
        fileNames[1] = "35839689.glv3";
        fileNames[2] = "45240623.glv3";
        fileNames[3] = "12346447.glv3";
        fileNames[4] = "31755204.glv3";
        fileNames[5] = "62745918.glv3";
        fileNames[6] = "23800233.glv3";
        fileNames[7] = "79184880.glv3";
        fileNames[8] = "52724637.glv3";
        fileNames[9] = "13282658.glv3";
        fileNames[10] = "42747883.glv3";
        fileNames[11] = "25253786.glv3";
        fileNames[12] = "58445628.glv3";
        fileSizes[0] = 45016;
        fileSizes[1] = 49376;
        fileSizes[2] = 43992;
        fileSizes[3] = 47892;
        fileSizes[4] = 48440;
        fileSizes[5] = 49376;
        fileSizes[6] = 48898;
        fileSizes[7] = 47442;
        fileSizes[8] = 49730;
        fileSizes[9] = 49410;
        fileSizes[10] = 48498;
        fileSizes[11] = 48686;
        fileSizes[12] = 23776;
        CodeTables.initTables();
        this.pageCount = 25;
        this.pageTitles = new String[25];
        this.pageTypes = new byte[25];
        this.prevPageIndex = new short[25];
        this.nextPageIndex = new short[25];
        this.parentPageIndex = new short[25];
        this.hasChapters = new boolean[25];
        this.numberedPages = new boolean[25];
        this.showVerseRefs = new boolean[25];
        this.pageFirstIndex = new short[25];
        this.itemCounts = new byte[25];
        this.itemNames = new String[25][];
        this.itemTargets = new short[25][];
        // Page 0 is the main menu. Its 17 items open page 1, a submenu, and pages 9 to 24.
        this.pageTitles[0] = "Livro de M\u00f3rmon";
        this.pageTypes[0] = (byte) 0;
        this.prevPageIndex[0] = (short) -1;
        this.nextPageIndex[0] = (short) 1;
        this.parentPageIndex[0] = (short) -2;
        this.hasChapters[0] = false;
        this.numberedPages[0] = false;
        this.showVerseRefs[0] = false;
        this.pageFirstIndex[0] = (short) -1;
        this.itemCounts[0] = (byte) 17;
        this.itemNames[0] = new String[17];
        this.itemNames[0][0] = "^Introdu\u00e7\u00e3o e Testemunhas^Intro e Testemunhas";
        this.itemNames[0][1] = "1 N\u00e9fi";
        this.itemNames[0][2] = "2 N\u00e9fi";
        this.itemNames[0][3] = "Jac\u00f3";
        this.itemNames[0][4] = "Enos";
        this.itemNames[0][5] = "Jarom";
        this.itemNames[0][6] = "\u00d4mni";
        this.itemNames[0][7] = "Palavras de M\u00f3rmon";
        this.itemNames[0][8] = "Mosias";
        this.itemNames[0][9] = "Alma";
        this.itemNames[0][10] = "Helam\u00e3";
        this.itemNames[0][11] = "3 N\u00e9fi";
        this.itemNames[0][12] = "4 N\u00e9fi";
        this.itemNames[0][13] = "M\u00f3rmon";
        this.itemNames[0][14] = "\u00c9ter";
        this.itemNames[0][15] = "Mor\u00f4ni";
        this.itemNames[0][16] = "Sobre";
        this.itemTargets[0] = new short[17];
        this.itemTargets[0][0] = (short) 1;
        this.itemTargets[0][1] = (short) 9;
        this.itemTargets[0][2] = (short) 10;
        this.itemTargets[0][3] = (short) 11;
        this.itemTargets[0][4] = (short) 12;
        this.itemTargets[0][5] = (short) 13;
        this.itemTargets[0][6] = (short) 14;
        this.itemTargets[0][7] = (short) 15;
        this.itemTargets[0][8] = (short) 16;
        this.itemTargets[0][9] = (short) 17;
        this.itemTargets[0][10] = (short) 18;
        this.itemTargets[0][11] = (short) 19;
        this.itemTargets[0][12] = (short) 20;
        this.itemTargets[0][13] = (short) 21;
        this.itemTargets[0][14] = (short) 22;
        this.itemTargets[0][15] = (short) 23;
        this.itemTargets[0][16] = (short) 24;
        // A submenu whose seven items open single text pages 2 to 8; those pages are chained by
        // prev and next and use groups 0 to 6.
        this.pageTitles[1] = "^Introdu\u00e7\u00e3o e Testemunhas^Intro e Testemunhas";
        this.pageTypes[1] = (byte) 0;
        this.prevPageIndex[1] = (short) -1;
        this.nextPageIndex[1] = (short) 2;
        this.parentPageIndex[1] = (short) -2;
        this.hasChapters[1] = false;
        this.numberedPages[1] = false;
        this.showVerseRefs[1] = false;
        this.pageFirstIndex[1] = (short) -1;
        this.itemCounts[1] = (byte) 7;
        this.itemNames[1] = new String[7];
        this.itemNames[1][0] = "P\u00e1gina De Rosto";
        this.itemNames[1][1] = "^P\u00e1gina De Rosto-Livro de M\u00f3rmon^P\u00e1gina De Rosto-Livro^P\u00e1gina De Rosto-Livro";
        this.itemNames[1][2] = "Introdu\u00e7\u00e3o";
        this.itemNames[1][3] = "^Depoimento de Tr\u00eas Testemunhas^Depoimento de 3 Testemunhas^Dep. de Tr\u00eas";
        this.itemNames[1][4] = "^Depoimento de Oito Testemunhas^Depoimento de 8 Testemunhas^Dep. de Oito";
        this.itemNames[1][5] = "^Depoimento de Profeta Joseph Smith^Depoimento de Joseph Smith^Depoimento de Joseph Smith^Dep. de J Smith";
        this.itemNames[1][6] = "^Breve Explica\u00e7\u00e3o Sobre O  Livro de M\u00f3rmon^Breve Explica\u00e7\u00e3o-Livro de M\u00f3rmon^Breve Explica\u00e7\u00e3o";
        this.itemTargets[1] = new short[7];
        this.itemTargets[1][0] = (short) 2;
        this.itemTargets[1][1] = (short) 3;
        this.itemTargets[1][2] = (short) 4;
        this.itemTargets[1][3] = (short) 5;
        this.itemTargets[1][4] = (short) 6;
        this.itemTargets[1][5] = (short) 7;
        this.itemTargets[1][6] = (short) 8;
        this.pageTitles[2] = "P\u00e1gina De Rosto";
        this.pageTypes[2] = (byte) 3;
        this.prevPageIndex[2] = (short) -1;
        this.nextPageIndex[2] = (short) 3;
        this.parentPageIndex[2] = (short) 1;
        this.hasChapters[2] = false;
        this.numberedPages[2] = false;
        this.showVerseRefs[2] = false;
        this.pageFirstIndex[2] = (short) 0;
        this.itemCounts[2] = (byte) 1;
        this.pageTitles[3] = "^P\u00e1gina De Rosto-Livro de M\u00f3rmon^P\u00e1gina De Rosto-Livro^P\u00e1gina De Rosto-Livro";
        this.pageTypes[3] = (byte) 3;
        this.prevPageIndex[3] = (short) 2;
        this.nextPageIndex[3] = (short) 4;
        this.parentPageIndex[3] = (short) 1;
        this.hasChapters[3] = false;
        this.numberedPages[3] = false;
        this.showVerseRefs[3] = false;
        this.pageFirstIndex[3] = (short) 1;
        this.itemCounts[3] = (byte) 1;
        this.pageTitles[4] = "Introdu\u00e7\u00e3o";
        this.pageTypes[4] = (byte) 3;
        this.prevPageIndex[4] = (short) 3;
        this.nextPageIndex[4] = (short) 5;
        this.parentPageIndex[4] = (short) 1;
        this.hasChapters[4] = false;
        this.numberedPages[4] = false;
        this.showVerseRefs[4] = false;
        this.pageFirstIndex[4] = (short) 2;
        this.itemCounts[4] = (byte) 1;
        this.pageTitles[5] = "^Depoimento de Tr\u00eas Testemunhas^Depoimento de 3 Testemunhas^Dep. de Tr\u00eas";
        this.pageTypes[5] = (byte) 3;
        this.prevPageIndex[5] = (short) 4;
        this.nextPageIndex[5] = (short) 6;
        this.parentPageIndex[5] = (short) 1;
        this.hasChapters[5] = false;
        this.numberedPages[5] = false;
        this.showVerseRefs[5] = false;
        this.pageFirstIndex[5] = (short) 3;
        this.itemCounts[5] = (byte) 1;
        this.pageTitles[6] = "^Depoimento de Oito Testemunhas^Depoimento de 8 Testemunhas^Dep. de Oito";
        this.pageTypes[6] = (byte) 3;
        this.prevPageIndex[6] = (short) 5;
        this.nextPageIndex[6] = (short) 7;
        this.parentPageIndex[6] = (short) 1;
        this.hasChapters[6] = false;
        this.numberedPages[6] = false;
        this.showVerseRefs[6] = false;
        this.pageFirstIndex[6] = (short) 4;
        this.itemCounts[6] = (byte) 1;
        this.pageTitles[7] = "^Depoimento de Profeta Joseph Smith^Depoimento de Joseph Smith^Depoimento de Joseph Smith^Dep. de J Smith";
        this.pageTypes[7] = (byte) 3;
        this.prevPageIndex[7] = (short) 6;
        this.nextPageIndex[7] = (short) 8;
        this.parentPageIndex[7] = (short) 1;
        this.hasChapters[7] = false;
        this.numberedPages[7] = false;
        this.showVerseRefs[7] = false;
        this.pageFirstIndex[7] = (short) 5;
        this.itemCounts[7] = (byte) 1;
        this.pageTitles[8] = "^Breve Explica\u00e7\u00e3o Sobre O  Livro de M\u00f3rmon^Breve Explica\u00e7\u00e3o-Livro de M\u00f3rmon^Breve Explica\u00e7\u00e3o";
        this.pageTypes[8] = (byte) 3;
        this.prevPageIndex[8] = (short) 7;
        this.nextPageIndex[8] = (short) 9;
        this.parentPageIndex[8] = (short) 1;
        this.hasChapters[8] = false;
        this.numberedPages[8] = false;
        this.showVerseRefs[8] = false;
        this.pageFirstIndex[8] = (short) 6;
        this.itemCounts[8] = (byte) 1;
        this.pageTitles[9] = "1 N\u00e9fi";
        // A chapter page: 22 chapters in groups 7 to 28. That is why the next book starts at group
        // 29, and 29 + 33 gives the 62 of the book after it.
        this.pageTypes[9] = (byte) 1;
        this.prevPageIndex[9] = (short) 8;
        this.nextPageIndex[9] = (short) 10;
        this.parentPageIndex[9] = (short) -2;
        this.hasChapters[9] = true;
        this.numberedPages[9] = true;
        this.showVerseRefs[9] = true;
        this.pageFirstIndex[9] = (short) 7;
        this.itemCounts[9] = (byte) 22;
        this.pageTitles[10] = "2 N\u00e9fi";
        this.pageTypes[10] = (byte) 1;
        this.prevPageIndex[10] = (short) 9;
        this.nextPageIndex[10] = (short) 11;
        this.parentPageIndex[10] = (short) -2;
        this.hasChapters[10] = true;
        this.numberedPages[10] = true;
        this.showVerseRefs[10] = true;
        this.pageFirstIndex[10] = (short) 29;
        this.itemCounts[10] = (byte) 33;
        this.pageTitles[11] = "Jac\u00f3";
        this.pageTypes[11] = (byte) 1;
        this.prevPageIndex[11] = (short) 10;
        this.nextPageIndex[11] = (short) 12;
        this.parentPageIndex[11] = (short) -2;
        this.hasChapters[11] = true;
        this.numberedPages[11] = true;
        this.showVerseRefs[11] = true;
        this.pageFirstIndex[11] = (short) 62;
        this.itemCounts[11] = (byte) 7;
        this.pageTitles[12] = "Enos";
        // A type 3 page with hasChapters set: a one-chapter book that the menu opens at verse
        // entry instead of a chapter list.
        this.pageTypes[12] = (byte) 3;
        this.prevPageIndex[12] = (short) 11;
        this.nextPageIndex[12] = (short) 13;
        this.parentPageIndex[12] = (short) -2;
        this.hasChapters[12] = true;
        this.numberedPages[12] = true;
        this.showVerseRefs[12] = true;
        this.pageFirstIndex[12] = (short) 69;
        this.itemCounts[12] = (byte) 1;
        this.pageTitles[13] = "Jarom";
        this.pageTypes[13] = (byte) 3;
        this.prevPageIndex[13] = (short) 12;
        this.nextPageIndex[13] = (short) 14;
        this.parentPageIndex[13] = (short) -2;
        this.hasChapters[13] = true;
        this.numberedPages[13] = true;
        this.showVerseRefs[13] = true;
        this.pageFirstIndex[13] = (short) 70;
        this.itemCounts[13] = (byte) 1;
        this.pageTitles[14] = "\u00d4mni";
        this.pageTypes[14] = (byte) 3;
        this.prevPageIndex[14] = (short) 13;
        this.nextPageIndex[14] = (short) 15;
        this.parentPageIndex[14] = (short) -2;
        this.hasChapters[14] = true;
        this.numberedPages[14] = true;
        this.showVerseRefs[14] = true;
        this.pageFirstIndex[14] = (short) 71;
        this.itemCounts[14] = (byte) 1;
        this.pageTitles[15] = "Palavras de M\u00f3rmon";
        this.pageTypes[15] = (byte) 3;
        this.prevPageIndex[15] = (short) 14;
        this.nextPageIndex[15] = (short) 16;
        this.parentPageIndex[15] = (short) -2;
        this.hasChapters[15] = true;
        this.numberedPages[15] = true;
        this.showVerseRefs[15] = true;
        this.pageFirstIndex[15] = (short) 72;
        this.itemCounts[15] = (byte) 1;
        this.pageTitles[16] = "Mosias";
        this.pageTypes[16] = (byte) 1;
        this.prevPageIndex[16] = (short) 15;
        this.nextPageIndex[16] = (short) 17;
        this.parentPageIndex[16] = (short) -2;
        this.hasChapters[16] = true;
        this.numberedPages[16] = true;
        this.showVerseRefs[16] = true;
        this.pageFirstIndex[16] = (short) 73;
        this.itemCounts[16] = (byte) 29;
        this.pageTitles[17] = "Alma";
        this.pageTypes[17] = (byte) 1;
        this.prevPageIndex[17] = (short) 16;
        this.nextPageIndex[17] = (short) 18;
        this.parentPageIndex[17] = (short) -2;
        this.hasChapters[17] = true;
        this.numberedPages[17] = true;
        this.showVerseRefs[17] = true;
        this.pageFirstIndex[17] = (short) 102;
        this.itemCounts[17] = (byte) 63;
        this.pageTitles[18] = "Helam\u00e3";
        this.pageTypes[18] = (byte) 1;
        this.prevPageIndex[18] = (short) 17;
        this.nextPageIndex[18] = (short) 19;
        this.parentPageIndex[18] = (short) -2;
        this.hasChapters[18] = true;
        this.numberedPages[18] = true;
        this.showVerseRefs[18] = true;
        this.pageFirstIndex[18] = (short) 165;
        this.itemCounts[18] = (byte) 16;
        this.pageTitles[19] = "3 N\u00e9fi";
        this.pageTypes[19] = (byte) 1;
        this.prevPageIndex[19] = (short) 18;
        this.nextPageIndex[19] = (short) 20;
        this.parentPageIndex[19] = (short) -2;
        this.hasChapters[19] = true;
        this.numberedPages[19] = true;
        this.showVerseRefs[19] = true;
        this.pageFirstIndex[19] = (short) 181;
        this.itemCounts[19] = (byte) 30;
        this.pageTitles[20] = "4 N\u00e9fi";
        this.pageTypes[20] = (byte) 3;
        this.prevPageIndex[20] = (short) 19;
        this.nextPageIndex[20] = (short) 21;
        this.parentPageIndex[20] = (short) -2;
        this.hasChapters[20] = true;
        this.numberedPages[20] = true;
        this.showVerseRefs[20] = true;
        this.pageFirstIndex[20] = (short) 211;
        this.itemCounts[20] = (byte) 1;
        this.pageTitles[21] = "M\u00f3rmon";
        this.pageTypes[21] = (byte) 1;
        this.prevPageIndex[21] = (short) 20;
        this.nextPageIndex[21] = (short) 22;
        this.parentPageIndex[21] = (short) -2;
        this.hasChapters[21] = false;
        this.numberedPages[21] = true;
        this.showVerseRefs[21] = true;
        this.pageFirstIndex[21] = (short) 212;
        this.itemCounts[21] = (byte) 9;
        this.pageTitles[22] = "\u00c9ter";
        this.pageTypes[22] = (byte) 1;
        this.prevPageIndex[22] = (short) 21;
        this.nextPageIndex[22] = (short) 23;
        this.parentPageIndex[22] = (short) -2;
        this.hasChapters[22] = true;
        this.numberedPages[22] = true;
        this.showVerseRefs[22] = true;
        this.pageFirstIndex[22] = (short) 221;
        this.itemCounts[22] = (byte) 15;
        this.pageTitles[23] = "Mor\u00f4ni";
        this.pageTypes[23] = (byte) 1;
        this.prevPageIndex[23] = (short) 22;
        this.nextPageIndex[23] = (short) 24;
        this.parentPageIndex[23] = (short) -2;
        this.hasChapters[23] = true;
        this.numberedPages[23] = true;
        this.showVerseRefs[23] = true;
        this.pageFirstIndex[23] = (short) 236;
        this.itemCounts[23] = (byte) 10;
        this.pageTitles[24] = "Sobre";
        // The last page. Its next index of -1 stops right-key navigation, and it has no chapter
        // number or verse header.
        this.pageTypes[24] = (byte) 3;
        this.prevPageIndex[24] = (short) 23;
        this.nextPageIndex[24] = (short) -1;
        this.parentPageIndex[24] = (short) -2;
        this.hasChapters[24] = false;
        this.numberedPages[24] = false;
        this.showVerseRefs[24] = false;
        this.pageFirstIndex[24] = (short) 246;
        this.itemCounts[24] = (byte) 1;
        // Only characters outside ASCII are listed, because charWidthTable already covers
        // printable ASCII.
        this.glyphCount = 73;
        this.glyphs = new Utf8Text[73];
        this.glyphs[0] = new Utf8Text("\u00a0");
        this.glyphs[1] = new Utf8Text("\u00a1");
        this.glyphs[2] = new Utf8Text("\u00a9");
        this.glyphs[3] = new Utf8Text("\u00b4");
        this.glyphs[4] = new Utf8Text("\u00b6");
        this.glyphs[5] = new Utf8Text("\u00b7");
        this.glyphs[6] = new Utf8Text("\u00bd");
        this.glyphs[7] = new Utf8Text("\u00bf");
        this.glyphs[8] = new Utf8Text("\u00c0");
        this.glyphs[9] = new Utf8Text("\u00c1");
        this.glyphs[10] = new Utf8Text("\u00c2");
        this.glyphs[11] = new Utf8Text("\u00c3");
        this.glyphs[12] = new Utf8Text("\u00c6");
        this.glyphs[13] = new Utf8Text("\u00c7");
        this.glyphs[14] = new Utf8Text("\u00c9");
        this.glyphs[15] = new Utf8Text("\u00ca");
        this.glyphs[16] = new Utf8Text("\u00cd");
        this.glyphs[17] = new Utf8Text("\u00d3");
        this.glyphs[18] = new Utf8Text("\u00d4");
        this.glyphs[19] = new Utf8Text("\u00da");
        this.glyphs[20] = new Utf8Text("\u00e0");
        this.glyphs[21] = new Utf8Text("\u00e1");
        this.glyphs[22] = new Utf8Text("\u00e2");
        this.glyphs[23] = new Utf8Text("\u00e3");
        this.glyphs[24] = new Utf8Text("\u00e4");
        this.glyphs[25] = new Utf8Text("\u00e6");
        this.glyphs[26] = new Utf8Text("\u00e7");
        this.glyphs[27] = new Utf8Text("\u00e9");
        this.glyphs[28] = new Utf8Text("\u00ea");
        this.glyphs[29] = new Utf8Text("\u00ed");
        this.glyphs[30] = new Utf8Text("\u00f1");
        this.glyphs[31] = new Utf8Text("\u00f3");
        this.glyphs[32] = new Utf8Text("\u00f4");
        this.glyphs[33] = new Utf8Text("\u00f5");
        this.glyphs[34] = new Utf8Text("\u00fa");
        this.glyphs[35] = new Utf8Text("\u00fc");
        this.glyphs[36] = new Utf8Text("\u0101");
        this.glyphs[37] = new Utf8Text("\u0103");
        this.glyphs[38] = new Utf8Text("\u0113");
        this.glyphs[39] = new Utf8Text("\u0115");
        this.glyphs[40] = new Utf8Text("\u012b");
        this.glyphs[41] = new Utf8Text("\u012d");
        this.glyphs[42] = new Utf8Text("\u014d");
        this.glyphs[43] = new Utf8Text("\u016b");
        this.glyphs[44] = new Utf8Text("\u05d0");
        this.glyphs[45] = new Utf8Text("\u05d1");
        this.glyphs[46] = new Utf8Text("\u05d2");
        this.glyphs[47] = new Utf8Text("\u05d3");
        this.glyphs[48] = new Utf8Text("\u05d4");
        this.glyphs[49] = new Utf8Text("\u05d5");
        this.glyphs[50] = new Utf8Text("\u05d6");
        this.glyphs[51] = new Utf8Text("\u05d7");
        this.glyphs[52] = new Utf8Text("\u05d8");
        this.glyphs[53] = new Utf8Text("\u05d9");
        this.glyphs[54] = new Utf8Text("\u05db");
        this.glyphs[55] = new Utf8Text("\u05dc");
        this.glyphs[56] = new Utf8Text("\u05de");
        this.glyphs[57] = new Utf8Text("\u05e0");
        this.glyphs[58] = new Utf8Text("\u05e1");
        this.glyphs[59] = new Utf8Text("\u05e2");
        this.glyphs[60] = new Utf8Text("\u05e4");
        this.glyphs[61] = new Utf8Text("\u05e6");
        this.glyphs[62] = new Utf8Text("\u05e7");
        this.glyphs[63] = new Utf8Text("\u05e8");
        this.glyphs[64] = new Utf8Text("\u05e9");
        this.glyphs[65] = new Utf8Text("\u05ea");
        this.glyphs[66] = new Utf8Text("\u2013");
        this.glyphs[67] = new Utf8Text("\u2014");
        this.glyphs[68] = new Utf8Text("\u2018");
        this.glyphs[69] = new Utf8Text("\u2019");
        this.glyphs[70] = new Utf8Text("\u201c");
        this.glyphs[71] = new Utf8Text("\u201d");
        this.glyphs[72] = new Utf8Text("\u2026");
        // The six Span records are created once, and pushes reuse them by overwriting page, type
        // and scroll. The stack starts with the main menu at the top of its list.
        pageStack = new Span[6];
        for (int i = 0; i < 6; i++)
        pageStack[i] = new Span();
        stackTop = 0;
        Span.setPage(pageStack[0], 0);
        Span.setPageType(pageStack[0], pageTypes[0]);
        Span.setScroll(pageStack[0], 0);
        currentPage = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The index order must match the A to L markup order, since measureEntry and drawTextPage
        // both turn a markup letter into an index here.
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        fonts[3] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_SMALL);
        fonts[4] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_MEDIUM);
        fonts[5] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  Font.SIZE_LARGE);
        fonts[6] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        fonts[7] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        fonts[8] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE);
        fonts[9] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
        fonts[10] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        fonts[11] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE);
        // Example: on a 240 by 320 screen with a 24-pixel header and 18-pixel lines, bodyHeight is
        // 296, linesPerPage is 296 / 18 - 1 = 15 and linesPerScreen is 10.
        textRight = screenWidth - 2;
        headerHeight = fonts[5].getHeight();
        bodyHeight = screenHeight - headerHeight;
        spaceWidth = fonts[1].charWidth(' ');
        lineHeight = fonts[1].getHeight();
        menuTextWidth = textRight - fonts[1].stringWidth("0 - ");
        linesPerPage = bodyHeight / lineHeight - 1;
        linesPerScreen = linesPerPage;
        if (linesPerScreen > 10)
        linesPerScreen = 10;
        try
        {
            // The property may be missing. An empty name then matches neither manufacturerName nor
            // any emDashPlatforms entry, so both flags stay false.
            platformName = System.getProperty("microedition.platform");
        }
        catch (Exception ex)
        {
        }
        if (platformName == null)
        platformName = "";
        isEricsson = platformName.indexOf(manufacturerName) >= 0;
        for (int i = 0; i < emDashPlatforms.length; i++)
        {
            if (platformName.indexOf(emDashPlatforms[i]) >= 0)
            {
                isEmDash = true;
                break;
            }
        }
        // Only 0x21 to 0x7E are measured. Other entries stay 0, and widths are stored as bytes.
        charWidthTable = new byte[12][128];
        for (int j = 0; j < 12; j++)
        {
            for (int k = 0; k < 128; k++)
            {
                int charWidth = 0;
                if (k > 0x20 && k < 0x7F)
                charWidth = fonts[j].charWidth((char) k);
                charWidthTable[j][k] = ((byte) charWidth);
            }
        }
        glyphWidthTable = new byte[12][glyphCount];
        for (int j = 0; j < 12; j++)
        {
            for (int k = 0; k < glyphCount; k++)
            {
                // Each glyph is measured as a whole string in every font, in the same order as
                // glyphs.
                int utfWidth = fonts[j].stringWidth(glyphs[k].toString());
                glyphWidthTable[j][k] = ((byte) utfWidth);
            }
        }
        // The text is loaded and then unmasked in place. The XOR step runs only when loading
        // succeeded, since textData is null otherwise.
        textData = readResource(dataFileName, dataSize);
        if (loadError > 0)
        {
            integrityError = 500 + loadError;
        }
        else
        {
            for (int i = 0; i < dataSize; i++)
            textData[i] = ((byte) (textData[i] ^ xorKey));
            integrityError = 0;
        }
        if (integrityError <= 0)
        {
            // Builds the entry index by stepping over length bytes. Example: if the first length
            // byte is 5, entry 1 starts at 6; if that byte is 2, entry 2 starts at 9.
            int offset = 0;
            for (int i = 0; i < entryCount; i++)
            {
                entryOffsets[i] = offset;
                offset += textData[offset] + 1;
            }
            integrityError = 0;
        }
        if (integrityError > 0)
        {
            hasError = true;
            errorCode = "EMP002";
            errorMessage = Integer.toString(integrityError);
            repaint();
            return;
        }
        // Line capacity is 3763 / 3 = 1254 lines, so a chapter may lay out to at most 1253 display
        // lines.
        lineCapacity = verseSlotCount / 3;
        // All commands share type and priority; only their labels tell commandAction which action
        // to run.
        exitCommand = new Command(exitLabel, Command.ITEM, 1);
        backCommand = new Command(backLabel, Command.ITEM, 1);
        optionsCommand = new Command(optionsLabel, Command.ITEM, 1);
        noCommand = new Command("", Command.ITEM, 1);
        clearCommand = new Command(clearLabel, Command.ITEM, 1);
        setCommandListener(this);
        leftCommand = noCommand;
        rightCommand = noCommand;
        lineStartIndex = new int[lineCapacity];
        lineLengths = new byte[lineCapacity];
        lineVerses = new short[lineCapacity];
        tmpLineStart = new int[lineCapacity];
        tmpLineLength = new byte[lineCapacity];
        tmpLineVerse = new short[lineCapacity];
        // Installs the soft keys for the main menu, where the left one is Exit because the stack
        // is at its bottom.
        refreshCommands();
    }

    /**
     * Reads a whole resource into a new array, or returns null and sets loadError. The size is
     * checked twice: first with available(), then by counting the bytes actually read.
     */
    private byte[] readResource(String name, int size)
    {
        int bytesRead = 0;
        InputStream input;
        byteBuffer.reset();
        // The chunk array is as large as the whole file, so one read usually finishes; the loop
        // still handles short reads.
        byte[] chunk = new byte[size];
        try
        {
            input = getClass().getResourceAsStream(name);
            if (input.available() != size)
            {
                input.close();
                loadError = 1;
                return null;
            }
            int len;
            while ((len = input.read(chunk)) > 0)
            {
                byteBuffer.write(chunk, 0, len);
                bytesRead += len;
            }
            input.close();
            if (bytesRead != size)
            {
                loadError = 2;
                return null;
            }
        }
        catch (Exception ex)
        {
            loadError = 3;
            return null;
        }
        loadError = 0;
        return byteBuffer.toByteArray();
    }

    /**
     * Maps a group-relative slot to its text. Example: with lineBase 100 and slotIndex 3, the
     * 16-bit value at bytes 206 and 207 of resourceData names the entry, and entryOffsets gives
     * where target reads it from.
     */
    private static void loadEntry(Utf8Text target, int slotIndex)
    {
        int slot = slotIndex + lineBase;
        int entry = TextUtils.readShortLe(resourceData, slot << 1);
        int dataOffset = entryOffsets[entry];
        target.readFrom(textData, dataOffset);
    }

    /**
     * Records a font change: mode 4 lets the layout count the entry into its line without adding
     * any width.
     */
    private static void setFontIndex(int index)
    {
        lineMode = 4;
        lineFontIndex = index;
    }

    /**
     * Returns the pixel width of one slot's entry and sets lineMode, lineFontIndex and the break
     * flags, or returns -1 for an empty or unmeasurable entry. A verse marker also increments
     * verseCount, so calling it changes layout state.
     */
    private static short measureEntry(int slotIndex)
    {
        short width = 0;
        breakBefore = true;
        breakAfter = true;
        int slot = slotIndex + lineBase;
        int entry = TextUtils.readShortLe(resourceData, slot << 1);
        int offset = entryOffsets[entry];
        int length = textData[offset];
        offset++;
        lineMode = 0;
        if (length <= 0)
        return -1;
        // Entries starting with a backslash are markup codes: A-L select a font,
        // n and p break lines, s sets word-break flags, v starts a verse
        if (textData[offset] == 92)
        {
            if (length < 2)
            return -1;
            switch (textData[offset + 1])
            {
            // Verse marker: its width is that of the label "n " in font 4, the bold medium font
            // that drawTextPage uses for the prefix. Because space has width 0 in the table, verse
            // 5 measures only the '5'.
            case 0x76:
                verseCount++;
                String verseLabel = "" + verseCount + " ";
                for (int i = 0; i < verseLabel.length(); i++)
                {
                    byte ch = (byte) verseLabel.charAt(i);
                    width += charWidthTable[4][ch];
                }
                lineMode = 5;
                lineFontIndex = defaultFontIndex;
                return width;
            case 0x6E:
                lineMode = 1;
                lineFontIndex = defaultFontIndex;
                return 0;
            case 0x70:
                lineMode = 2;
                lineFontIndex = defaultFontIndex;
                return 0;
            case 0x73:
                // Break-flag text: the two bytes after "\s" allow a break before or after when
                // they are 'y'. Then all four markup bytes are skipped and the rest is measured as
                // text. Example: "\syyabc" sets both flags and measures "abc".
                breakBefore = textData[offset + 2] == 121;
                breakAfter = textData[offset + 3] == 121;
                offset += 4;
                length -= 4;
                lineMode = 6;
                break;
            case 0x41:
                setFontIndex(0);
                return 0;
            case 0x42:
                setFontIndex(1);
                return 0;
            case 0x43:
                setFontIndex(2);
                return 0;
            case 0x44:
                setFontIndex(3);
                return 0;
            case 0x45:
                setFontIndex(4);
                return 0;
            case 0x46:
                setFontIndex(5);
                return 0;
            case 0x47:
                setFontIndex(6);
                return 0;
            case 0x48:
                setFontIndex(7);
                return 0;
            case 0x49:
                setFontIndex(8);
                return 0;
            case 0x4A:
                setFontIndex(9);
                return 0;
            case 0x4B:
                setFontIndex(10);
                return 0;
            case 0x4C:
                setFontIndex(11);
                return 0;
            // A bare "c" code measures as zero-width text in mode 0. drawTextPage reads a 'c' only
            // as the third byte of a font entry, where it centres the line.
            case 0x63:
                return 0;
            default:
                return -1;
            }
        }
        // Measures text one UTF-8 sequence at a time: ASCII through charWidthTable, and longer
        // sequences by matching them against glyphs. Example: bytes C3 A9 have a lead byte with
        // the 110 prefix, so byteCount is 2, and they match glyph 27.
        int idx = 0;
        search:
        while (idx < length)
        {
            byte firstByte = textData[offset];
            // Length of the UTF-8 sequence from its lead byte
            int byteCount;
            if ((firstByte & 0x80) == 0)
            byteCount = 1;
            else if ((firstByte & 0xE0) == 192)
            byteCount = 2;
            else if ((firstByte & 0xF0) == 224)
            byteCount = 3;
            else if ((firstByte & 0xF8) == 240)
            byteCount = 4;
            else if ((firstByte & 0xFC) == 248)
            byteCount = 5;
            else if ((firstByte & 0xFE) == 252)
            byteCount = 6;
            else
            byteCount = 0;
            if (byteCount == 1)
            {
                width += charWidthTable[lineFontIndex][firstByte];
                offset++;
                idx++;
                continue;
            }
            for (int gi = 0; gi < glyphCount; gi++)
            {
                if (glyphs[gi].matches(textData, offset, byteCount))
                {
                    width += glyphWidthTable[lineFontIndex][gi];
                    offset += byteCount;
                    idx += byteCount;
                    continue search;
                }
            }
            // A sequence that is in no glyph makes the whole entry return -1, not only that
            // character.
            return -1;
        }
        return width;
    }

    /**
     * Once an error is shown, any command exits. Otherwise the label picks the action, and a Clear
     * on a number entry page restores that page's initial input.
     */
    public final void commandAction(Command cmd, Displayable disp)
    {
        if (hasError)
        {
            midlet.notifyDestroyed();
            return;
        }
        painting = false;
        try
        {
            lastKeyTime = System.currentTimeMillis();
            if (cmd.getLabel().equals(exitLabel))
            {
                midlet.notifyDestroyed();
                return;
            }
            if (cmd.getLabel().equals(optionsLabel))
            {
                pushPage(4);
                return;
            }
            if (cmd.getLabel().equals(backLabel))
            {
                goBack();
                return;
            }
            if (cmd.getLabel().equals(clearLabel))
            {
                if (Span.getPageType(pageStack[stackTop]) == 1)
                {
                    pageInput = "";
                    pageInputFresh = true;
                    pageInputInvalid = false;
                    refreshCommands();
                }
                if (Span.getPageType(pageStack[stackTop]) == 2)
                {
                    verseInput = UiStrings.introduction;
                    verseInputFresh = true;
                    verseInputInvalid = false;
                    refreshCommands();
                }
            }
        }
        catch (Exception ex)
        {
            hasError = true;
            errorCode = "CA003";
            errorMessage = ex.toString();
            repaint();
        }
    }

    /**
     * Chooses the left and right soft commands for the top page type. The old pair is removed
     * before the new pair is added, so each slot holds one command. It ends with repaint, so
     * callers also use it to redraw.
     */
    private void refreshCommands()
    {
        Command newLeft = noCommand;
        Command newRight = noCommand;
        switch (Span.getPageType(pageStack[stackTop]))
        {
        case 0:
            newLeft = backCommand;
            newRight = optionsCommand;
            break;
        case 1:
        case 2:
            newLeft = backCommand;
            newRight = clearCommand;
            break;
        case 3:
            newLeft = backCommand;
            newRight = optionsCommand;
            break;
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
            newLeft = backCommand;
            break;
        }
        // At the bottom of the stack there is nothing to go back to, so the left command becomes
        // Exit.
        if (stackTop == 0)
        newLeft = exitCommand;
        removeCommand(leftCommand);
        removeCommand(rightCommand);
        addCommand(newLeft);
        addCommand(newRight);
        leftCommand = newLeft;
        rightCommand = newRight;
        repaint();
    }

    /**
     * Digits and # pass through as raw key codes. * returns to the main menu. Other keys are
     * mapped by game action to internal codes 100000 to 100004 (up, down, left, right, fire)
     * before the top page type handles them.
     */
    protected final void keyPressed(int keyCode)
    {
        if (hasError)
        {
            midlet.notifyDestroyed();
            return;
        }
        painting = false;
        try
        {
            int code = keyCode;
            lastKeyTime = System.currentTimeMillis();
            switch (code)
            {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
            case KEY_POUND:
                break;
            // Home key: it drops every pushed page and shows the main menu from its first item.
            case KEY_STAR:
                stackTop = 0;
                currentPage = 0;
                Span.setScroll(pageStack[0], 0);
                refreshCommands();
                return;
            default:
                switch (getGameAction(code))
                {
                default:
                    return;
                case UP:
                    code = 100000;
                    break;
                case LEFT:
                    code = 100002;
                    break;
                case RIGHT:
                    code = 100003;
                    break;
                case DOWN:
                    code = 100001;
                    break;
                case FIRE:
                    code = 100004;
                    break;
                }
            }
            switch (Span.getPageType(pageStack[stackTop]))
            {
            case 0:
                // Keys 1 to 9 pick the visible items in order and 0 picks the tenth. Example: with
                // scroll 10, key 3 selects item 12, and key 0 selects item 19.
                int pageItems = itemCounts[currentPage];
                int selectedIndex;
                switch (code)
                {
                case KEY_NUM0:
                    selectedIndex = 9 + Span.getScroll(pageStack[stackTop]);
                    break;
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    selectedIndex = Span.getScroll(pageStack[stackTop]) + code - KEY_NUM0 - 1;
                    break;
                case 100000:
                    Span.subtractScroll(pageStack[stackTop], linesPerScreen);
                    if (Span.getScroll(pageStack[stackTop]) < 0)
                    Span.setScroll(pageStack[stackTop], 0);
                    refreshCommands();
                    return;
                case 100001:
                    if ((Span.getScroll(pageStack[stackTop]) + linesPerScreen) < pageItems)
                    Span.addScroll(pageStack[stackTop], linesPerScreen);
                    refreshCommands();
                    return;
                case 100002:
                    if (Span.getScroll(pageStack[stackTop]) > 0)
                    {
                        Span.setScroll(pageStack[stackTop], 0);
                        refreshCommands();
                    }
                    return;
                default:
                    return;
                }
                // A key past the last item is ignored.
                if (selectedIndex >= pageItems)
                return;
                short target = itemTargets[currentPage][selectedIndex];
                if (stackTop < 6)
                {
                    stackTop++;
                    Span.setPage(pageStack[stackTop], target);
                    // A one-chapter page with verses opens at verse entry; other targets open as
                    // their own page type.
                    if (pageTypes[target] == 3 && hasChapters[target])
                    Span.setPageType(pageStack[stackTop], 2);
                    else
                    Span.setPageType(pageStack[stackTop], pageTypes[target]);
                    Span.setScroll(pageStack[stackTop], 0);
                    currentPage = target;
                    currentItem = 0;
                    itemCount = itemCounts[currentPage];
                    pageInput = "";
                    calcPageInfo();
                    refreshCommands();
                }
                return;
            case 4:
                switch (code)
                {
                // Hidden sequence state: # sets 1, then 8 moves to 2, then 7 moves to 3. At 3, 7
                // toggles the timer, 8 opens screen metrics, 9 opens device info and 0 raises an
                // exception. Any other key resets the state to 0.
                case KEY_POUND:
                    keyState = 1;
                    return;
                case KEY_NUM0:
                    if (keyState == 3)
                    {
                        // Deliberately throws to exercise the error screen
                        int[] dbgArr = new int[2];
                        dbgArr[4] = 0;
                        return;
                    }
                    keyState = 0;
                    return;
                case KEY_NUM1:
                    // Night mode flips both body colours and returns at once to the page under the
                    // options screen.
                    if (nightMode)
                    {
                        bodyBgColor = 0xFFFFFF;
                        textColor = 0;
                        nightMode = false;
                    }
                    else
                    {
                        bodyBgColor = 0;
                        textColor = 0xFFFFFF;
                        nightMode = true;
                    }
                    goBack();
                    break;
                case KEY_NUM2:
                    pushPage(6);
                    break;
                case KEY_NUM3:
                    pushPage(5);
                    break;
                case KEY_NUM7:
                    switch (keyState)
                    {
                    case 2:
                        keyState = 3;
                        return;
                    case 3:
                        if (showTimer)
                        {
                            showTimer = false;
                        }
                        else
                        {
                            showTimer = true;
                        }
                        keyState = 0;
                        break;
                    default:
                        keyState = 0;
                        return;
                    }
                    keyState = 0;
                    refreshCommands();
                    return;
                case KEY_NUM8:
                    switch (keyState)
                    {
                    case 1:
                        keyState = 2;
                        return;
                    case 3:
                        pushPage(7);
                        break;
                    default:
                        keyState = 0;
                        return;
                    }
                    keyState = 0;
                    refreshCommands();
                    return;
                case KEY_NUM9:
                    if (keyState == 3)
                    {
                        pushPage(8);
                        break;
                    }
                    keyState = 0;
                    return;
                default:
                    keyState = 0;
                    refreshCommands();
                    return;
                }
                keyState = 0;
                refreshCommands();
                return;
            // Chapter entry. After an invalid number, FIRE does nothing and any other key starts a
            // fresh entry.
            case 1:
                if (pageInputInvalid)
                {
                    if (code == 100004)
                    return;
                    pageInput = "";
                    pageInputFresh = true;
                    pageInputInvalid = false;
                }
                // Input submits by itself once it has enough digits. Example: with 22 chapters,
                // keys 1 then 5 submit 15. Keys 3 then 0 give 30, which is over 22 and marks the
                // input invalid.
                int maxDigits = 1;
                if (itemCount > 9)
                maxDigits = 2;
                switch (code)
                {
                case KEY_NUM0:
                    // A leading zero is ignored, since 0 counts only after another digit.
                    if (!pageInputFresh)
                    pageInput = pageInput + "0";
                    break;
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    String keyDigit = "" + (code - KEY_NUM0);
                    if (pageInputFresh)
                    pageInput = keyDigit;
                    else
                    pageInput = pageInput + keyDigit;
                    break;
                case 100004:
                    submitPageInput();
                    return;
                default:
                    return;
                }
                pageInputFresh = false;
                if (pageInput.length() >= maxDigits)
                submitPageInput();
                else
                refreshCommands();
                return;
            case 2:
                int verseDigits = 1;
                // Two digits are needed once the chapter has 9 or more verses. With fewer, a
                // single digit submits at once.
                if (verseCount >= 9)
                verseDigits = 2;
                if (verseInputInvalid)
                {
                    if (code == 100004)
                    return;
                    verseInput = UiStrings.introduction;
                    verseInputFresh = true;
                    verseInputInvalid = false;
                }
                switch (code)
                {
                case KEY_NUM0:
                    if (!verseInputFresh)
                    verseInput = verseInput + "0";
                    break;
                case KEY_NUM1:
                case KEY_NUM2:
                case KEY_NUM3:
                case KEY_NUM4:
                case KEY_NUM5:
                case KEY_NUM6:
                case KEY_NUM7:
                case KEY_NUM8:
                case KEY_NUM9:
                    String verseDigit = "" + (code - KEY_NUM0);
                    if (verseInputFresh)
                    verseInput = verseDigit;
                    else
                    verseInput = verseInput + verseDigit;
                    break;
                case 100004:
                    submitVerseInput();
                    return;
                default:
                    return;
                }
                verseInputFresh = false;
                if (verseInput.length() >= verseDigits)
                submitVerseInput();
                else
                refreshCommands();
                return;
            // Text page: up and down move by a full page, left and right move between chapters,
            // and other keys only redraw.
            case 3:
                switch (code)
                {
                case 100000:
                    Span.subtractScroll(pageStack[stackTop], linesPerPage);
                    if (Span.getScroll(pageStack[stackTop]) < 0)
                    Span.setScroll(pageStack[stackTop], 0);
                    break;
                case 100001:
                    // Down moves only while a further page exists. Example: with 40 lines and 15
                    // per page, scroll 15 goes to 30, and from 30 it stays, since 30 + 15 is not
                    // under 40.
                    if ((Span.getScroll(pageStack[stackTop]) + linesPerPage) < lineCount)
                    Span.addScroll(pageStack[stackTop], linesPerPage);
                    break;
                // Left first returns to the top of the chapter. Only from the top does it go to
                // the previous chapter, or to the last chapter of the previous page.
                case 100002:
                    if (Span.getScroll(pageStack[stackTop]) > 0)
                    {
                        Span.setScroll(pageStack[stackTop], 0);
                        refreshCommands();
                        return;
                    }
                    if (isBlankPage(prevPageIndex[currentPage]))
                    return;
                    if (currentItem > 0)
                    {
                        currentItem--;
                        reloadPage();
                    }
                    else
                    {
                        openPage(prevPageIndex[currentPage], true);
                    }
                    return;
                case 100003:
                    if (isBlankPage(nextPageIndex[currentPage]))
                    return;
                    if (currentItem < itemCount - 1)
                    {
                        currentItem++;
                        reloadPage();
                    }
                    else
                    {
                        openPage(nextPageIndex[currentPage], false);
                    }
                    return;
                default:
                    break;
                }
                refreshCommands();
            }
        }
        catch (Exception ex)
        {
            hasError = true;
            errorCode = "KP004" + ":" + "PageType=" + Span.getPageType(pageStack[stackTop]);
            errorMessage = ex.toString();
            repaint();
        }
    }

    /**
     * Turns the typed chapter number into a verse entry page for that chapter. Empty input picks
     * chapter 1, and a number above itemCount marks the input invalid. Example: "15" sets
     * currentItem to 14, and calcPageInfo then loads that chapter's verse total.
     */
    private void submitPageInput()
    {
        int requested = 1;
        if (pageInput.length() > 0)
        {
            requested = Integer.parseInt(pageInput);
            if (requested > itemCount)
            {
                pageInputInvalid = true;
                refreshCommands();
                return;
            }
        }
        pageInputFresh = true;
        int itemIndex = requested - 1;
        stackTop++;
        Span.setPage(pageStack[stackTop], currentPage);
        Span.setPageType(pageStack[stackTop], 2);
        Span.setScroll(pageStack[stackTop], 0);
        currentItem = itemIndex;
        calcPageInfo();
        refreshCommands();
    }

    /**
     * Submitting the untouched initial text opens the chapter at its top (verse 0). Otherwise the
     * number must not exceed verseCount, or the input is marked invalid.
     */
    private void submitVerseInput()
    {
        if (verseInput.equals(UiStrings.introduction))
        {
            verseInputFresh = true;
            openVerse(0);
            return;
        }
        int verseNum = 0;
        if (verseInput.length() > 0)
        {
            verseNum = Integer.parseInt(verseInput);
            if (verseNum > verseCount)
            {
                verseInputInvalid = true;
                refreshCommands();
                return;
            }
        }
        verseInputFresh = true;
        openVerse(verseNum);
    }

    /**
     * Pops one page and reruns calcPageInfo for the page revealed. currentItem is kept, so going
     * back to verse entry or text shows the same chapter.
     */
    private void goBack()
    {
        if (stackTop <= 0)
        return;
        stackTop--;
        currentPage = Span.getPage(pageStack[stackTop]);
        itemCount = itemCounts[currentPage];
        pageInput = "";
        calcPageInfo();
        refreshCommands();
    }

    /**
     * Returns true when a page cannot be entered by left or right: no index, or a type other than
     * chapter list (1) and text (3).
     */
    private static boolean isBlankPage(int pageIndex)
    {
        if (pageIndex == -1)
        return true;
        if (pageTypes[pageIndex] == 1)
        return false;
        if (pageTypes[pageIndex] == 3)
        return false;
        return true;
    }

    /**
     * Lays out another chapter of the same page in place: the stack record keeps its page and
     * type, and scroll returns to 0.
     */
    private void reloadPage()
    {
        Span.setScroll(pageStack[stackTop], 0);
        itemCount = itemCounts[currentPage];
        pageInput = "";
        calcPageInfo();
        refreshCommands();
    }

    /**
     * Rebuilds the stack for a neighbouring page as menu, then chapter entry if the type is 1,
     * then verse entry if the page has chapters, then text. Back then retraces those steps.
     * Example: left from chapter 1 of page 10 opens page 9 at chapter 22, with stackTop at 3.
     */
    private void openPage(int pageIndex, boolean atEnd)
    {
        stackTop = 0;
        currentPage = pageIndex;
        itemCount = itemCounts[currentPage];
        if (atEnd)
        {
            currentItem = itemCount - 1;
        }
        else
        {
            currentItem = 0;
        }
        if (pageTypes[pageIndex] == 1)
        {
            if (stackTop >= 6)
            return;
            stackTop++;
            Span.setPage(pageStack[stackTop], pageIndex);
            Span.setPageType(pageStack[stackTop], 1);
            Span.setScroll(pageStack[stackTop], 0);
        }
        if (hasChapters[pageIndex])
        {
            if (stackTop >= 6)
            return;
            stackTop++;
            Span.setPage(pageStack[stackTop], pageIndex);
            Span.setPageType(pageStack[stackTop], 2);
            Span.setScroll(pageStack[stackTop], 0);
        }
        if (stackTop >= 6)
        return;
        stackTop++;
        Span.setPage(pageStack[stackTop], pageIndex);
        Span.setPageType(pageStack[stackTop], 3);
        Span.setScroll(pageStack[stackTop], 0);
        calcPageInfo();
        refreshCommands();
    }

    /**
     * Opens an options-style screen (types 4 to 8). It sets currentPage to 0 because these screens
     * use no page data.
     */
    private void pushPage(int pageType)
    {
        if (stackTop >= 6)
        return;
        stackTop++;
        Span.setPage(pageStack[stackTop], 0);
        Span.setPageType(pageStack[stackTop], pageType);
        Span.setScroll(pageStack[stackTop], 0);
        currentPage = 0;
        refreshCommands();
    }

    /**
     * Pushes the text page, lays it out, then scrolls to the first line tagged with the verse.
     * Verse 0, or a verse that is not found, stays at the top.
     */
    private void openVerse(int verseNum)
    {
        stackTop++;
        Span.setPage(pageStack[stackTop], currentPage);
        Span.setPageType(pageStack[stackTop], 3);
        Span.setScroll(pageStack[stackTop], 0);
        calcPageInfo();
        if (verseNum > 0)
        {
            for (int line = 0; line < lineCount; line++)
            {
                if (lineVerses[line] == verseNum)
                {
                    Span.setScroll(pageStack[stackTop], line);
                    break;
                }
            }
        }
        refreshCommands();
    }

    /**
     * Prepares the page type on top of the stack. Verse entry only loads the chapter's verse
     * total. Chapter entry resets its input and then also runs the layout below. Text lays out the
     * chapter into display lines, using measureEntry with one entry of lookahead and then merging
     * blank lines.
     */
    private void calcPageInfo()
    {
        int groupIndex;
        boolean ok;
        System.out.println("CalcPageInfo");
        groupIndex = pageFirstIndex[currentPage] + currentItem;
        switch (Span.getPageType(pageStack[stackTop]))
        {
        case 1:
            pageInputFresh = true;
            pageInputInvalid = false;
            break;
        case 2:
            verseCount = CodeTables.codeLengths[groupIndex];
            verseInput = UiStrings.introduction;
            verseInputFresh = true;
            verseInputInvalid = false;
            return;
        case 3:
            break;
        default:
            return;
        }
        int pageWidth = textRight;
        int xPos = 0;
        lineIndex = 0;
        lineFontIndex = defaultFontIndex;
        lineLimit = lineCapacity - 1;
        ok = true;
        groupIndex = pageFirstIndex[currentPage] + currentItem;
        // The slot file is read only when the group lives in a different file from the one already
        // loaded.
        currentFileIndex = pageFileIndex[groupIndex];
        if (loadedFileIndex != currentFileIndex)
        {
            loadedFileIndex = currentFileIndex;
            resourceData = readResource(fileNames[currentFileIndex], fileSizes[currentFileIndex]);
            if (loadError > 0)
            {
                hasError = true;
                errorCode = "LT005";
                errorMessage = "F:" + fileNames[currentFileIndex];
                ok = false;
            }
        }
        if (!ok)
        return;
        // The group's slots run up to the next group's first slot. When the next offset is not
        // larger, the group runs to the end of the file, which is its size / 2 slots, for example
        // 23776 / 2 = 11888.
        lineBase = lineStartOffsets[groupIndex];
        int nextBase = lineStartOffsets[groupIndex + 1];
        if (nextBase <= lineBase)
        nextBase = fileSizes[currentFileIndex] / 2;
        int slotCount = nextBase - lineBase;
        for (int i = 0; i < lineCapacity; i++)
        {
            tmpLineStart[i] = 0;
            tmpLineLength[i] = 0;
            tmpLineVerse[i] = 0;
        }
        breakAfter = false;
        verseCount = 0;
        // Each pass places entry v using the measurement of entry v + 1 as lookahead. That is why
        // the first entry is measured before the loop and the loop stops one slot early.
        short currentWidth = measureEntry(0);
        int currentMode = lineMode;
        boolean currentBefore = breakBefore;
        boolean currentAfter = breakAfter;
        for (int v = 0; v < slotCount - 1; v++)
        {
            int startMode = currentMode;
            short startWidth = currentWidth;
            boolean startBefore = currentBefore;
            boolean startAfter = currentAfter;
            currentWidth = measureEntry(v + 1);
            currentMode = lineMode;
            currentBefore = breakBefore;
            currentAfter = breakAfter;
            switch (startMode)
            {
            // A verse marker tags the current line with the verse count and then falls through, so
            // its label width is placed like text.
            case 5:
                tmpLineVerse[lineIndex] = verseCount;
            case 0:
            case 6:
                int seg = startWidth;
                int extra = 0;
                if (tmpLineLength[lineIndex] <= 0)
                {
                    tmpLineStart[lineIndex] = v;
                }
                else
                {
                    if (startBefore)
                    seg += spaceWidth;
                }
                // When neither side's flags allow a break between this entry and the next, the
                // next entry's width is reserved too, so both wrap together. Example: at x 100,
                // with width 30, next 25 and line width 150, 155 exceeds 150 and both move down.
                if (!(currentBefore && startAfter) && (startBefore || startAfter))
                extra = currentWidth;
                // A wrap starts a new line with this entry and no leading space, so x becomes the
                // entry's own width.
                if (xPos + seg + extra > pageWidth)
                {
                    lineIndex += 1;
                    if (lineIndex >= lineLimit)
                    {
                        hasError = true;
                        errorCode = "CTPI007";
                        errorMessage = "LineIndexExceeded";
                        return;
                    }
                    tmpLineStart[lineIndex] = v;
                    tmpLineLength[lineIndex] = 1;
                    xPos = startWidth;
                }
                else
                {
                    tmpLineLength[lineIndex]++;
                    xPos += seg;
                }
                break;
            // Font changes join the line with no width, so drawTextPage meets them in order when
            // it rebuilds the line.
            case 4:
                if (tmpLineLength[lineIndex] <= 0)
                tmpLineStart[lineIndex] = v;
                tmpLineLength[lineIndex]++;
                break;
            // A paragraph advances two lines, leaving an empty one between; a line break falls
            // through and advances one. Both restart x at 0.
            case 2:
                lineIndex += 1;
            case 1:
                lineIndex += 1;
                if (lineIndex >= lineLimit)
                {
                    hasError = true;
                    errorCode = "CTPI006";
                    errorMessage = "LineIndexExceeded" + ":" + lineIndex + "/" + lineLimit;
                    return;
                }
                xPos = 0;
                break;
            case 3:
                tmpLineLength[lineIndex]++;
                break;
            }
        }
        // The last slot was only ever a lookahead, so it is added here when it is plain text.
        if (currentMode == 0)
        tmpLineLength[lineIndex]++;
        // Copies non-empty lines and keeps at most one blank line between them, with none at the
        // start. lineCount stops after the last non-empty line. Example: raw lengths 3, 0, 0, 2
        // become 3, 0, 2, with a lineCount of 3.
        boolean blankRun = true;
        int outIndex = 0;
        for (int i = 0; i <= lineIndex; i++)
        {
            if (tmpLineLength[i] <= 0)
            {
                if (!blankRun)
                {
                    lineStartIndex[outIndex] = 0;
                    lineLengths[outIndex] = 0;
                    lineVerses[outIndex] = 0;
                    outIndex++;
                    blankRun = true;
                }
            }
            else
            {
                blankRun = false;
                lineStartIndex[outIndex] = tmpLineStart[i];
                lineLengths[outIndex] = tmpLineLength[i];
                lineVerses[outIndex] = tmpLineVerse[i];
                outIndex++;
                lineCount = outIndex;
            }
        }
        System.out.println("CurrentLineCount=" + lineCount);
    }

    /**
     * Draws the top page type, or the error screen. An exception while drawing turns into the
     * Paint008 error, and the finally block clears the reentry flag.
     */
    public final void paint(Graphics g)
    {
        graphics = g;
        if (painting)
        return;
        painting = true;
        if (hasError)
        {
            drawError();
            painting = false;
            return;
        }
        try
        {
            int currentY;
            drawBackground();
            switch (Span.getPageType(pageStack[stackTop]))
            {
            // Menu rows are numbered 1 to 9 and then 0, matching how keyPressed maps number keys
            // to visible items.
            case 0:
                currentY = headerHeight;
                int keyNumber = 1;
                int itemIdx = Span.getScroll(pageStack[stackTop]);
                byte totalItems = itemCounts[currentPage];
                for (int i = 0; i < linesPerScreen; i++)
                {
                    if (itemIdx >= totalItems)
                    break;
                    String txt = pickTitleVariant(itemNames[currentPage][itemIdx], menuTextWidth);
                    if (!isEmDash)
                    txt = replaceDashes(txt);
                    if (keyNumber > 9)
                    keyNumber = 0;
                    String label = keyNumber + " - " + txt;
                    keyNumber++;
                    itemIdx++;
                    drawString(label, 2, currentY);
                    currentY += lineHeight;
                }
                drawPageTitle();
                break;
            case 1:
                currentY = headerHeight * 3 / 2;
                drawBackground();
                setFont(5);
                drawCentered(pageTitles[currentPage], currentY);
                currentY += lineHeight * 3 / 2;
                setFont(1);
                drawCentered(UiStrings.enterChapterNumber, currentY);
                currentY += lineHeight;
                drawCentered(UiStrings.chapterRange + " " + itemCount, currentY);
                currentY += headerHeight * 3 / 2;
                setFont(5);
                drawCentered(pageInput, currentY);
                currentY += headerHeight * 3 / 2;
                setFont(1);
                if (pageInputInvalid)
                {
                    graphics.setColor(0xFF0000);
                    drawCentered(UiStrings.chapterError, currentY);
                    currentY += lineHeight;
                    drawCentered(UiStrings.maxIsPrompt + " " + itemCount, currentY);
                }
                else
                {
                    drawCentered(UiStrings.pressOk, currentY);
                    currentY += lineHeight;
                    drawCentered(UiStrings.toAccept, currentY);
                }
                drawPageTitle();
                break;
            case 2:
                drawBackground();
                currentY = headerHeight * 3 / 2;
                setFont(5);
                String title = pageTitles[currentPage];
                if (numberedPages[currentPage])
                title = title + " " + Integer.toString(currentItem + 1);
                drawCentered(title, currentY);
                currentY += lineHeight * 3 / 2;
                setFont(1);
                // A verse entry page with no verses cannot be used, so it switches to the error
                // screen.
                if (verseCount <= 0)
                {
                    hasError = true;
                    errorCode = "PVM009" + ":";
                    errorMessage = "ZeroVerses";
                    drawError();
                    return;
                }
                drawCentered(UiStrings.enterVerseNumber, currentY);
                currentY += lineHeight;
                drawCentered(UiStrings.verseRange + " " + verseCount, currentY);
                currentY += headerHeight * 3 / 2;
                setFont(5);
                drawCentered(verseInput, currentY);
                currentY += headerHeight * 3 / 2;
                setFont(1);
                if (verseInputInvalid)
                {
                    graphics.setColor(0xFF0000);
                    drawCentered(UiStrings.verseError, currentY);
                    currentY += lineHeight;
                    drawCentered(UiStrings.verseMaxPrompt + " " + verseCount, currentY);
                }
                else
                {
                    drawCentered(UiStrings.pressOk, currentY);
                    currentY += lineHeight;
                    drawCentered(UiStrings.toAccept, currentY);
                }
                drawStatus(title);
                break;
            case 3:
                drawTextPage();
                break;
            case 4:
                currentY = headerHeight << 1;
                if (nightMode)
                drawLeft("  1 - " + UiStrings.nightMode, currentY);
                else
                drawLeft("  1 - " + UiStrings.nightMode, currentY);
                currentY += lineHeight;
                drawLeft("  2 - " + UiStrings.keyboardHelp, currentY);
                currentY += lineHeight;
                drawLeft("  3 - " + UiStrings.aboutSystem, currentY);
                drawStatus(UiStrings.options);
                break;
            case 5:
                currentY = headerHeight << 1;
                drawCentered(UiStrings.revision + " " + buildNumber, currentY);
                currentY += headerHeight;
                drawCentered(buildDate + " " + buildTime, currentY);
                currentY += (headerHeight << 1);
                // Shows one year when the start and end years are equal, and "start-end"
                // otherwise.
                String dateRange = copyrightStartYear;
                if (!copyrightEndYear.equals(copyrightStartYear))
                {
                    dateRange = dateRange + "-" + copyrightEndYear;
                }
                drawCentered("\u00a9 " + dateRange, currentY);
                currentY += headerHeight;
                drawCentered("Sample Works", currentY);
                currentY += headerHeight;
                drawCentered("Holdings Ltd.", currentY);
                currentY += headerHeight;
                drawCentered("All rights reserved.", currentY);
                drawStatus(UiStrings.aboutSystem);
                break;
            case 6:
                currentY = headerHeight;
                currentY += lineHeight;
                // Platforms that do not match manufacturerName get the small font for the key help
                // lines.
                if (!isEricsson)
                {
                    setFont(0);
                }
                drawCentered(UiStrings.asteriskMainMenu, currentY);
                currentY += lineHeight;
                drawCentered(UiStrings.topOfPage, currentY);
                currentY += lineHeight;
                drawCentered(UiStrings.previousChapter, currentY);
                currentY += lineHeight;
                drawCentered(UiStrings.nextChapter, currentY);
                currentY += lineHeight;
                drawCentered(UiStrings.scrollDown, currentY);
                currentY += lineHeight;
                drawCentered(UiStrings.scrollUp, currentY);
                currentY += lineHeight;
                drawStatus(UiStrings.keyboardHelp);
                break;
            case 7:
                currentY = headerHeight;
                drawCentered("W:" + screenWidth + ", " + "H:" + screenHeight, currentY);
                currentY += lineHeight;
                drawCentered("Text Height:" + lineHeight, currentY);
                currentY += lineHeight;
                int mW = fonts[1].charWidth('M');
                int lW = fonts[1].charWidth('l');
                drawCentered("M:" + mW + ", " + "l:" + lW + ", " + "Space:" + spaceWidth, currentY);
                currentY += lineHeight;
                drawString("1111111111111111111111111111111111111", 0, currentY);
                currentY += lineHeight;
                drawString("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", 0, currentY);
                currentY += lineHeight;
                drawString("MMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMMM", 0, currentY);
                drawStatus("Screen Metrics");
                break;
            case 8:
                drawDeviceInfo();
                return;
            default:
                return;
            }
        }
        catch (Exception ex)
        {
            hasError = true;
            errorCode = "Paint008" + ":" + Span.getPageType(pageStack[stackTop]);
            errorMessage = ex.toString();
            drawError();
        }
        finally
        {
            painting = false;
        }
    }

    /**
     * Paints the header band and body, then leaves the text colour and font 1 selected for the
     * caller.
     */
    private static void drawBackground()
    {
        graphics.setColor(headerBgColor);
        graphics.fillRect(0, 0, screenWidth, headerHeight);
        graphics.setColor(bodyBgColor);
        graphics.fillRect(0, headerHeight, screenWidth, bodyHeight);
        graphics.setColor(textColor);
        setFont(1);
    }

    /**
     * Draws linesPerPage rows from the scroll position. Each row is rebuilt by reading its entries
     * again: text entries are joined, and markup entries change the font, centre the line or add a
     * bold verse prefix. The status title gets the chapter and verse.
     */
    private void drawTextPage()
    {
        int currentY = headerHeight;
        int lineIdx = Span.getScroll(pageStack[stackTop]);
        short[] verseRef = new short[linesPerPage];
        String headerSuffix = "";
        boolean skipIndent = false;
        // Finds the verse for the header. If the top line is blank, it looks forward to the next
        // tagged line; otherwise it looks back to the verse that the top line continues.
        if (showVerseRefs[currentPage] && verseCount > 0)
        {
            int idx = lineIdx;
            if (lineLengths[lineIdx] <= 0)
            {
                for (int k = 0; k < linesPerPage; k++)
                {
                    if (lineVerses[idx] > 0)
                    {
                        headerSuffix = ":" + lineVerses[idx];
                        break;
                    }
                    idx++;
                }
            }
            else
            {
                for (int k = lineIdx; k >= 0; k--)
                {
                    if (lineVerses[idx] > 0)
                    {
                        headerSuffix = ":" + lineVerses[idx];
                        break;
                    }
                    idx--;
                }
            }
        }
        setFont(defaultFontIndex);
        // When scrolled, it walks back from the top line's first slot to restore the font in
        // effect there. It stops at the first font entry, or at a line, paragraph or verse marker,
        // which leaves the default font.
        if (lineIdx > 0)
        {
            for (int k = lineStartIndex[lineIdx]; k >= 0; k--)
            {
                loadEntry(entryBuffer, k);
                if (entryBuffer.byteAt(0) == 92)
                {
                    byte cmd = entryBuffer.byteAt(1);
                    if (cmd == 112 || cmd == 110 || cmd == 118)
                    {
                        break;
                    }
                    if (cmd >= 65 && cmd <= 76)
                    {
                        setFont(cmd - 65);
                        if (entryBuffer.byteAt(2) == 99)
                        {
                            skipIndent = true;
                        }
                        break;
                    }
                }
            }
        }
        for (int row = 0; row < linesPerPage; row++)
        {
            verseRef[row] = 0;
            if (lineIdx >= lineCount)
            break;
            // A blank line ends any font change and centring, like a paragraph break in the
            // layout.
            if (lineLengths[lineIdx] <= 0)
            {
                currentY += lineHeight;
                lineIdx++;
                setFont(defaultFontIndex);
                skipIndent = false;
                continue;
            }
            lineBuffer.clear();
            for (int seg = 0; seg < lineLengths[lineIdx]; seg++)
            {
                loadEntry(entryBuffer, lineStartIndex[lineIdx] + seg);
                if (entryBuffer.byteAt(0) == 92)
                {
                    byte cmd = entryBuffer.byteAt(1);
                    if (cmd == 118)
                    {
                        verseRef[row] = lineVerses[lineIdx];
                    }
                    else if (cmd >= 65 && cmd <= 76)
                    {
                        setFont(cmd - 65);
                        if (entryBuffer.byteAt(2) == 99)
                        {
                            skipIndent = true;
                        }
                    }
                }
                else
                {
                    lineBuffer.append(entryBuffer);
                }
            }
            String lineText = lineBuffer.toString();
            if (!isEmDash)
            lineText = replaceDashes(lineText);
            String prefix = "";
            // A line that starts a verse draws "n " in bold medium and the text after it in the
            // default font. Other lines use the font and centring that the line's own markup last
            // set.
            if (verseRef[row] <= 0)
            {
                if (skipIndent)
                drawCentered(lineText, currentY);
                else
                drawString(lineText, 2, currentY);
            }
            else
            {
                prefix = "" + verseRef[row] + " ";
                setFont(4);
                drawString(prefix, 2, currentY);
                int xAfterPrefix = 2 + fonts[4].stringWidth(prefix);
                setFont(defaultFontIndex);
                drawString(lineText, xAfterPrefix, currentY);
            }
            currentY += lineHeight;
            lineIdx++;
        }
        // The title variant is chosen to leave room for the ":n" verse suffix, then the chapter
        // number and suffix are appended.
        int rightLimit = textRight;
        if (headerSuffix.length() > 0)
        {
            rightLimit -= fonts[5].stringWidth(headerSuffix);
        }
        String status = pickTitleVariant(pageTitles[currentPage], rightLimit);
        if (numberedPages[currentPage])
        status = status + " " + Integer.toString(currentItem + 1);
        status = status + headerSuffix;
        drawStatus(status);
    }

    /**
     * Prints the platform property in 16-character pieces. Example: 40 characters give the pieces
     * 0 to 16, 16 to 32 and 32 to 40, as remaining goes from 40 to 24, 8 and -8.
     */
    private void drawDeviceInfo()
    {
        int currentY = headerHeight << 1;
        int length = platformName.length();
        int remaining = length;
        int chunkIndex = 1;
        int startIdx = 0;
        int endIdx = 16;
        if (16 > length)
        endIdx = length;
        drawString("Manufacturer >>>>", 2, currentY);
        currentY += lineHeight;
        if (platformName.length() <= 0)
        {
            drawString("No Manufacturer", 2, currentY);
            currentY += lineHeight;
        }
        else
        {
            while (remaining > 0)
            {
                String chunk = platformName.substring(startIdx, endIdx);
                String line = "" + chunkIndex + ". " + chunk;
                drawString(line, 2, currentY);
                startIdx += 16;
                endIdx += 16;
                if (endIdx > length)
                endIdx = length;
                remaining -= 16;
                currentY += lineHeight;
                chunkIndex++;
            }
        }
        drawString("<<< Manufacturer", 2, currentY);
        currentY += lineHeight;
        drawString("Ericsson: " + isEricsson, 2, currentY);
        currentY += lineHeight;
        drawString("EmDash: " + isEmDash, 2, currentY);
        drawStatus("Hardware String");
    }

    /**
     * Builds its own font and reads the canvas size directly, so it works even when initBookData
     * failed before fonts and metrics were set. The message is wrapped in 16-character pieces,
     * like drawDeviceInfo.
     */
    private void drawError()
    {
        Font currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int w = getWidth();
        int h = getHeight();
        int fontHeight = currentFont.getHeight();
        int y = 0;
        int length;
        int remaining;
        int startIdx = 0;
        int endIdx = 16;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, w, h);
        graphics.setColor(0);
        graphics.setFont(currentFont);
        drawString(UiStrings.applicationError, 2, y);
        y += fontHeight;
        drawString(UiStrings.supportContact, 2, y);
        y += fontHeight;
        drawString(contactEmail, 2, y);
        y += fontHeight;
        drawString(UiStrings.revision + " ErrorId:" + errorCode, 2, y);
        y += fontHeight;
        length = errorMessage.length();
        remaining = length;
        if (16 > length)
        endIdx = length;
        while (remaining > 0)
        {
            String part = errorMessage.substring(startIdx, endIdx);
            drawString(part, 2, y);
            startIdx += 16;
            endIdx += 16;
            if (endIdx > length)
            endIdx = length;
            remaining -= 16;
            y += fontHeight;
        }
    }

    /**
     * Anchors at the top-left, so y is the top of the text row.
     */
    private static void drawString(String txt, int x, int y)
    {
        graphics.drawString(txt, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Centres using the font currently set on graphics, so callers must select the font before
     * calling it.
     */
    private void drawCentered(String txt, int y)
    {
        int x = screenWidth - graphics.getFont().stringWidth(txt);
        drawString(txt, x / 2, y);
    }

    private static void drawLeft(String txt, int y)
    {
        graphics.drawString(txt, 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Used where the platform is not in emDashPlatforms: the en dash becomes "---", the em dash
     * "--" and the right single quote an ASCII apostrophe.
     */
    private static String replaceDashes(String s)
    {
        String result = "";
        for (int i = 0; i < s.length(); i++)
        {
            switch (s.charAt(i))
            {
            case '\u2013':
                result = result + "---";
                break;
            case '\u2014':
                result = result + "--";
                break;
            case '\u2019':
                result = result + "'";
                break;
            default:
                result = result + s.charAt(i);
                break;
            }
        }
        return result;
    }

    private void drawPageTitle()
    {
        drawStatus(pickTitleVariant(pageTitles[currentPage], screenWidth));
    }

    /**
     * Draws the title centred in the header at y 2, in statusColor and font 1. With the timer on,
     * 1500 ms since the last key appends "(1.5)".
     */
    private void drawStatus(String txt)
    {
        long elapsed = System.currentTimeMillis() - lastKeyTime;
        float elapsedSeconds = elapsed / 1000.0f;
        graphics.setColor(statusColor);
        setFont(1);
        if (showTimer)
        {
            txt = txt + "(" + elapsedSeconds + ")";
        }
        drawCentered(txt, 2);
    }

    private static void setFont(int index)
    {
        graphics.setFont(fonts[index]);
    }

    /**
     * A plain title is returned as it is. For a '^' list, it returns the first variant after the
     * leading separator that fits maxWidth in font 1, or the last, shortest one when none fits.
     * Example: with "^Long name^Short" and room for only "Short", it returns "Short".
     */
    private static String pickTitleVariant(String s, int maxWidth)
    {
        if (s.length() <= 0)
        return "";
        if (s.charAt(0) != '^')
        return s;
        String[] parts = TextUtils.split(s, "^");
        for (int i = 1; i < parts.length; i++)
        {
            if (fonts[1].stringWidth(parts[i]) <= maxWidth)
            return parts[i];
        }
        return parts[parts.length - 1];
    }
}
