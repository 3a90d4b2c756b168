/**
 * The texts that the screens show, in the chosen language. Filled by the profile issue.
 */
public final class Strings {

    public static String[] resources;
    public static String[][] helpPages;
    public static String authorLabel;
    public static String backKey;
    public static String backLabel;
    public static String bestDistLabel;
    public static String bestLabel;
    public static String bestTimeLabel;
    public static String[] carNames;
    public static String carTitle;
    public static String[] confirmOptions;
    public static String confirmText;
    public static String countdownText;
    public static String[] damageLabels;
    public static String defaultBanner;
    public static String defaultLabel;
    public static String defaultSubtext;
    public static String[] descriptions;
    public static String dialogText;
    public static String difficultyTitle;
    public static String distanceLabel;
    public static String enterNameTitle;
    public static String fifaExtraLabel;
    public static String fifaLinkLabel;
    public static String finishText;
    public static String footerLabel;
    public static String[] gameMenu;
    public static String gameTitle;
    public static String hintEasy;
    public static String hintHard;
    public static String hintMedium;
    public static String infoText;
    public static String landscapeText;
    public static String[] languageNames;
    public static String languageTitle;
    public static String[] languages;
    public static String lapText;
    public static String levelLabel;
    public static String lockedCarMsg;
    public static String lockedCupMsg;
    public static String lockedTrackMsg;
    public static String logDescription;
    public static String logExtraLabel;
    public static String logLinkLabel;
    public static String[] mainMenu;
    public static String mainTitle;
    public static String menuTitle;
    public static String[] menuTitles;
    public static String moneyExtraLabel;
    public static String msgConfirm;
    public static String nameHint1;
    public static String nameHint2;
    public static String offLabel;
    public static String onLabel;
    public static String[] partNames;
    public static String partTemplate;
    public static String[] placeNames;
    public static String[] placeNamesAlt;
    public static String playerLabel;
    public static String pointsLabel;
    public static String pressAnyKey;
    public static String primaryLinkLabel;
    public static String raceStartText;
    public static String resultTitle;
    public static String selectLabel;
    public static String stageLabel;
    public static String templateCrash;
    public static String templateItem;
    public static String templatePart;
    public static String tetrisExtraLabel;
    public static String tetrisLinkLabel;
    public static String thanksLabel;
    public static String timeLabelFinal;
    public static String title;
    public static String[] trackDescriptions;
    public static String[] trackNameList;
    public static String trackSelectTitle;
    public static String trackTitle;
    public static String[] trackTitles;
    public static String viewModeMsg;

    public Strings(String language) {
        // Issue 6 (the catalogue): GameController.resources handed on to the catalogue's fields,
        // in the order of GameController.TEXT_KEYS, then one description per entry.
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
        descriptions = new String[resources.length - 16];
        System.arraycopy(resources, 16, descriptions, 0, descriptions.length);
        // end of issue 6
    }

    public static final void load() {
    }
}
