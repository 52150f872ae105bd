import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void hostStartsTheMidletAndItsGameThreadRunsTheIntro() throws Exception {
        SWRCApp app = MidletHost.start();

        assertSame(app, SWRCApp.instance);
        assertTrue(app.initialized);
        assertTrue(app.gameThread.isAlive());
        assertEquals("4.5.6", app.appVersion);
        // The first frame of the game thread loads the first intro image for 4 s.
        MidletHost.waitFor(() -> app.introIndex == 0, 2000);
        assertTrue(app.introTimer > 0);
    }
}
