import javax.microedition.lcdui.Image;

/**
 * The catalogue of other games, as the JAD's properties describe it. Entry n (from 1) is
 * "Catalog-n" (its code), "Catalog-n-Url" and "Catalog-n-Url2" (its primary and secondary
 * addresses, either may be left out); "Catalog-Mode" is the link mode. The texts sit under the
 * names in TEXT_KEYS, then one description per entry under "Catalog-<code>-Text".
 */
public final class GameController {

    // The order of resources, which Strings hands on to its fields.
    private static final String[] TEXT_KEYS = {
        "Catalog-Title", "Catalog-Link", "Catalog-Info", "Catalog-Confirm", "Catalog-Select", "Catalog-Back",
        "Catalog-Default", "Catalog-Landscape", "Catalog-LOG-Text", "Catalog-LOG-Link", "Catalog-LOG-Extra",
        "Catalog-MONYHN-Extra", "Catalog-FIFA08-Link", "Catalog-FIFA08-Extra", "Catalog-TETRIS-Link", "Catalog-TETRIS-Extra"
    };

    public static GameController instance;
    public static int gameCount;
    public static boolean[] selectEnabled;

    public MainMidlet midlet;
    public String[] gameCodes;
    public Image[] gameImages;
    public String[] primaryUrls;
    public String[] secondaryUrls;
    public int linkMode;
    public String[] resources;

    public GameController(MainMidlet midlet) {
        this.midlet = midlet;
        // The last controller built becomes the instance, and it resets the static counts.
        instance = this;
        gameCount = 0;
        // Entries are counted up to the first missing number, so a gap ends the catalogue. For
        // example, Catalog-1 and Catalog-3 give one entry.
        while (midlet.getProperty("Catalog-" + (gameCount + 1)) != null) {
            gameCount++;
        }
        String mode = midlet.getProperty("Catalog-Mode");
        // A missing mode means 0. A value that is not a number makes this constructor throw.
        this.linkMode = mode == null ? 0 : Integer.parseInt(mode.trim());
        this.gameCodes = new String[gameCount];
        this.gameImages = new Image[gameCount];
        this.primaryUrls = new String[gameCount];
        this.secondaryUrls = new String[gameCount];
        selectEnabled = new boolean[gameCount];
        // The texts of TEXT_KEYS come first, then entry i's description at TEXT_KEYS.length + i. A
        // property that is absent leaves null.
        this.resources = new String[TEXT_KEYS.length + gameCount];
        for (int i = 0; i < TEXT_KEYS.length; i++) {
            this.resources[i] = midlet.getProperty(TEXT_KEYS[i]);
        }
        for (int i = 0; i < gameCount; i++) {
            // The trimmed code also names the entry's description property.
            this.gameCodes[i] = midlet.getProperty("Catalog-" + (i + 1)).trim();
            this.primaryUrls[i] = midlet.getProperty("Catalog-" + (i + 1) + "-Url");
            this.secondaryUrls[i] = midlet.getProperty("Catalog-" + (i + 1) + "-Url2");
            this.resources[TEXT_KEYS.length + i] = midlet.getProperty("Catalog-" + this.gameCodes[i] + "-Text");
            // Select does nothing only in link mode 2 on an entry with no address.
            selectEnabled[i] = this.linkMode != 2 || this.primaryUrls[i] != null || this.secondaryUrls[i] != null;
        }
    }

    // Shows the catalogue; GameScreen has loaded the pictures into gameImages.
    public final void load() {
        MenuCanvas canvas = new MenuCanvas();
        canvas.init();
        this.midlet.display.setCurrent(canvas);
    }
}
