package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** One test a job of the game, played through GameApp in MicroEmulator. */
public class JobsTest {

    @Test
    public void startShowsTitleWithBlinkingPrompt() throws Exception {
        Game game = new Game();
        assertEquals(0, game.num(game.controller, "state"));
        assertNotNull(game.get(game.controller, "backgroundImage"));
        boolean shown = false, hidden = false;
        for (int i = 0; i < 8; i++) {
            game.step(1);
            // the prompt at y 144 covers the flat title image while the frame counter is below 4
            if (game.count(0x5A1414, 0, 144, 176, 16) < 176 * 16 - 100) shown = true; else hidden = true;
        }
        assertTrue(shown && hidden);
        game.key(Game.DOWN);
        assertEquals(1, game.num(game.controller, "state"));
    }
}
