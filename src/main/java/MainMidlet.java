import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	public static RaceCanvas gameCanvas;
	public static GameController controller = null;
	public Display display;

	public MainMidlet() {
		// The canvas is created before the controller, so the controller's constructor can already
		// reach the static gameCanvas.
		gameCanvas = new RaceCanvas(this);
		display = Display.getDisplay(this);
		controller = new GameController(this);
		// Strings reads from the controller's resources, so this must follow the controller's
		// construction.
		Strings.resources = controller.resources;
	}

	public final void destroyApp(boolean unconditional) {
		RaceCanvas.exitRequested = true;
	}

	public final void resetState()
	{
		// Sets the current screen id to 99; RaceCanvas.screen must already exist.
		RaceCanvas.screen.screenId = 99;
	}
	
	// instructs this midlet to pause.
	public final void pauseApp() {
	}

	// instructs this midlet to continue.
	public final void startApp() {
		display.setCurrent(MainMidlet.gameCanvas);
	}

	public final String getProperty(String key) {
		return getAppProperty(key);
	}

	public final void openUrl(String url) {
		try {
			platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void returnToMenu() {		
		// Assets are reloaded before the canvas is shown again, so the first repaint draws with
		// them.
		RaceCanvas.screen.reloadAssets();
		display.setCurrent(gameCanvas);
	}

	public final void exitGame() {
		try {
			// The canvas is asked to exit first; any exception here skips destroyApp.
			gameCanvas.requestExit();
			destroyApp(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Fixed key codes are returned whatever the handset reports; the size is the screen's, as the
	 * game's full-screen canvas has it.
	 */
	public final int getLeftSoftKeyCode() {
		return -6;
	}

	public final int getRightSoftKeyCode() {
		return -7;
	}

	public final int getBackKeyCode() {
		return -11;
	}

	public final int getWidth() {
		return gameCanvas.getWidth();
	}

	public final int getHeight() {
		return gameCanvas.getHeight();
	}
	
}
