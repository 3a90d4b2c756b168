import javax.microedition.lcdui.Image;

/**
 * The catalogue of other games. Filled by the catalogue issue.
 */
public final class GameController {

    public static GameController instance;
    public static int gameCount;
    public static boolean[] selectEnabled;

    public MainMidlet midlet;
    public String[] gameCodes = new String[0];
    public Image[] gameImages = new Image[0];
    public String[] primaryUrls;
    public String[] secondaryUrls;
    public int linkMode;
    public String[] resources;

    public GameController(MainMidlet midlet) {
        this.midlet = midlet;
        instance = this;
    }

    public final void load() {
    }
}
