import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void retryChangeSquadAndQuitAfterTheSquadIsLost() throws Exception {
        GameWorld world = MidletHost.startCampaign();
        SWRCApp app = SWRCApp.instance;
        app.score = 120;
        OptionMenu over = MidletHost.downTheSquad(world);
        // Back is blocked here.
        MidletHost.press(-7);
        assertEquals(over, MidletHost.waitForMenu(6));

        // Retry restarts the stage with the score it started with.
        MidletHost.press(-5);
        GameWorld retried = MidletHost.waitForStage(0, 0);
        assertNotSame(world, retried);
        assertEquals(0, app.score);

        // Change Squad picks again, then the same stage starts without its briefing.
        MidletHost.downTheSquad(retried);
        MidletHost.press(-2, -5);
        MidletHost.waitFor(() -> MidletHost.top() instanceof GridMenu, 3000);
        MidletHost.press(-4, '5', '5', '5', '5');
        GameWorld changed = MidletHost.waitForStage(0, 0);
        assertEquals(1, changed.squad[0].level);

        MidletHost.downTheSquad(changed);
        MidletHost.press(-2, -2, -5);
        MidletHost.waitForMenu(0);
    }
}
