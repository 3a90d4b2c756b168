/*
 * Starts the MIDlet and checks that the loading image exists, the game canvas becomes current, and
 * three frames paint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsOnTheLoadingScreen() {
        Phone.start();
        assertNotNull(RaceCanvas.loadingImage);
        Phone.waitFor("the canvas shown", () -> Phone.current() == MainMidlet.gameCanvas, 5000);
        Phone.frames(3);
    }
}
