import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startScreenWaitsForTheSoundChoiceThenLoadsTheTitle() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> GameCanvas.startScreen != null && GameCanvas.startScreen.ready));
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(() -> GameCanvas.state == 0 && !GameCanvas.loading));
        assertTrue(GameUtil.musicEnabled);
        assertTrue(MenuScreen.state == MenuScreen.STATE_SPLASH);
    }
}
