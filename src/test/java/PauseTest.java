/*
 * Starts the game, waits for its start screen, then calls pauseApp as the platform does on a
 * system pause and checks which soft key clears the canvas's paused flag.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PauseTest {
    @Test
    void systemPauseShowsThePauseScreenUntilTheResumeKey() throws Exception {
        MIDACT midlet = Phone.start();
        // The wait ensures the start screen exists before pausing.
        assertTrue(Phone.waitFor(() -> GameCanvas.startScreen != null && GameCanvas.startScreen.ready));
        midlet.pauseApp();
        assertTrue(midlet.canvas.paused);
        // Only the resume soft key (left with telType 0) leaves the pause screen.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(midlet.canvas.paused);
        Phone.key(Phone.LEFT_SOFT);
        assertFalse(midlet.canvas.paused);
    }
}
