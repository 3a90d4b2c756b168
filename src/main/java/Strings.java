/**
 * The texts that the screens show, in the chosen language. Each language has a string table
 * /lang_<code>.bin holding the texts in the order read below (tools/strings.py writes them from
 * tools/strings/<code>.txt); a list is stored as its count and then its items. "~" in a text
 * breaks the line.
 */
public final class Strings {

    // The languages the game has: codes and names, from /lang.bin (code, name, code, name...).
    public static String[] languages;
    /**
     * Filled by load() from the same /lang.bin pairs: languageNames[i] is the display name for
     * languages[i].
     */
    public static String[] languageNames;

    public static String mainTitle;
    public static String[] mainMenu;
    public static String difficultyTitle;
    public static String pressAnyKey;
    public static String enterNameTitle;
    public static String nameHint1;
    public static String nameHint2;
    public static String resultTitle;
    public static String menuTitle;
    public static String[] menuTitles;
    public static String[] confirmOptions;
    public static String onLabel;
    public static String offLabel;
    public static String languageTitle;
    public static String raceStartText;
    public static String trackSelectTitle;
    public static String gameTitle;
    public static String[] gameMenu;
    public static String authorLabel;
    public static String thanksLabel;
    public static String footerLabel;
    public static String[][] helpPages;
    public static String carTitle;
    public static String[] carNames;
    public static String[] damageLabels;
    public static String trackTitle;
    public static String[] trackTitles;
    public static String[] trackDescriptions;
    public static String[] trackNameList;
    public static String lapText;
    public static String countdownText;
    public static String defaultBanner;
    public static String defaultSubtext;
    public static String[] placeNames;
    public static String[] placeNamesAlt;
    public static String finishText;
    public static String levelLabel;
    public static String stageLabel;
    public static String bestLabel;
    public static String playerLabel;
    public static String timeLabelFinal;
    public static String distanceLabel;
    public static String bestDistLabel;
    public static String pointsLabel;
    public static String bestTimeLabel;
    public static String backKey;
    public static String[] partNames;
    public static String partTemplate;
    public static String msgConfirm;
    public static String lockedCarMsg;
    public static String lockedTrackMsg;
    public static String lockedCupMsg;
    public static String templateItem;
    public static String templatePart;
    public static String templateCrash;
    public static String hintEasy;
    public static String hintMedium;
    public static String hintHard;
    public static String dialogText;
    public static String viewModeMsg;

    // The catalogue of other games.
    public static String[] resources;
    public static String title;
    public static String[] descriptions;
    public static String logDescription;
    public static String primaryLinkLabel;
    public static String infoText;
    public static String confirmText;
    public static String selectLabel;
    public static String backLabel;
    public static String moneyExtraLabel;
    public static String fifaLinkLabel;
    public static String fifaExtraLabel;
    public static String tetrisLinkLabel;
    public static String tetrisExtraLabel;
    public static String logLinkLabel;
    public static String logExtraLabel;
    public static String defaultLabel;
    public static String landscapeText;

    /**
     * Open only while the constructor reads; text() and list() work only until it is set to null.
     */
    private StringTable table;
    /**
     * The index of the next entry in the table. text() and list() share it, so each read moves
     * every later field one entry on.
     */
    private int next = 0;

    /**
     * Constructing an instance rewrites the static fields, so a new Strings switches every
     * screen's texts at once. The assignments must keep the table's exact order, or every later
     * field gets a wrong text. Before it runs, resources must hold at least 16 entries.
     */
    public Strings(String language) {
        table = new StringTable("/lang_" + language + ".bin");
        mainTitle = text();
        mainMenu = list();
        difficultyTitle = text();
        pressAnyKey = text();
        enterNameTitle = text();
        nameHint1 = text();
        nameHint2 = text();
        resultTitle = text();
        menuTitle = text();
        menuTitles = list();
        confirmOptions = list();
        onLabel = text();
        offLabel = text();
        languageTitle = text();
        raceStartText = text();
        trackSelectTitle = text();
        gameTitle = text();
        gameMenu = list();
        authorLabel = text();
        thanksLabel = text();
        footerLabel = text();
        // title, body, title, body...
        String[] pages = list();
        // Pairs are taken in order and an odd last item is dropped; for example, 5 items give 2
        // pages and the fifth is ignored.
        helpPages = new String[pages.length / 2][];
        for (int i = 0; i < helpPages.length; i++) {
            helpPages[i] = new String[] {pages[i * 2], pages[i * 2 + 1]};
        }
        carTitle = text();
        carNames = list();
        damageLabels = list();
        trackTitle = text();
        trackTitles = list();
        trackDescriptions = list();
        trackNameList = list();
        lapText = text();
        countdownText = text();
        defaultBanner = text();
        defaultSubtext = text();
        placeNames = list();
        placeNamesAlt = list();
        finishText = text();
        levelLabel = text();
        stageLabel = text();
        bestLabel = text();
        playerLabel = text();
        timeLabelFinal = text();
        distanceLabel = text();
        bestDistLabel = text();
        pointsLabel = text();
        bestTimeLabel = text();
        backKey = text();
        partNames = list();
        partTemplate = text();
        msgConfirm = text();
        lockedCarMsg = text();
        lockedTrackMsg = text();
        lockedCupMsg = text();
        templateItem = text();
        templatePart = text();
        templateCrash = text();
        hintEasy = text();
        hintMedium = text();
        hintHard = text();
        dialogText = text();
        viewModeMsg = text();

        // Drops the table once every text has been read; the rest of the constructor uses only
        // resources.
        table = null;
        // The catalogue's texts are GameController.resources, from the JAD, in the order of
        // GameController.TEXT_KEYS, then one description per entry.
        title = resources[0];
        primaryLinkLabel = resources[1];
        infoText = resources[2];
        confirmText = resources[3];
        selectLabel = resources[4];
        backLabel = resources[5];
        defaultLabel = resources[6];
        landscapeText = resources[7];
        logDescription = resources[8];
        logLinkLabel = resources[9];
        logExtraLabel = resources[10];
        moneyExtraLabel = resources[11];
        fifaLinkLabel = resources[12];
        fifaExtraLabel = resources[13];
        tetrisLinkLabel = resources[14];
        tetrisExtraLabel = resources[15];
        // Everything after the 16 fixed entries is one description per game; for example, 20
        // entries give 4 descriptions.
        descriptions = new String[resources.length - 16];
        System.arraycopy(resources, 16, descriptions, 0, descriptions.length);
    }

    /**
     * Returns the entry at next and moves on by one.
     */
    private String text() {
        return table.getString(next++);
    }

    /**
     * The first entry is the count written as decimal text; for example, the entries "2", "a", "b"
     * give {"a", "b"} and use up three entries.
     */
    private String[] list() {
        String[] items = new String[Integer.parseInt(text())];
        for (int i = 0; i < items.length; i++) {
            items[i] = text();
        }
        return items;
    }

    /**
     * Needs no language: it reads only the list of codes and names, so the choice can be made
     * before a Strings is built.
     */
    public static final void load() {
        StringTable list = new StringTable("/lang.bin");
        // Each language takes two entries, so an odd count drops the last entry.
        languages = new String[list.count / 2];
        languageNames = new String[languages.length];
        for (int i = 0; i < languages.length; i++) {
            languages[i] = list.getString(i * 2);
            languageNames[i] = list.getString(i * 2 + 1);
        }
    }
}
