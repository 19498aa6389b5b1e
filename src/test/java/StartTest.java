/*
 * Checks the start screen's sound choice. In the emulator, the left soft key enables music and
 * leads to the title splash. A LogoScreen built directly, with its music player closed and nulled,
 * still moves to state 1 on setMusicPlaying.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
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

    @Test
    void aStartScreenWithoutItsMusicPlayerStillTakesTheSoundChoice() throws Exception {
        Phone.start();
        LogoScreen logo = new LogoScreen(GameUtil.canvasWidth, GameUtil.canvasHeight, -1, true, true);
        logo.music.close();
        logo.music = null;
        logo.setMusicPlaying(true);
        assertEquals(1, logo.state);
    }
}
