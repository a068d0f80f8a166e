/*
 * Checks that a new game opens map 6 with a player, and that the shared character sprite holds
 * film 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameOpensTheStartMapWithTheHero() {
        StageScene scene = Boot.newGame();
        assertEquals(6, StageScene.mapId);
        assertNotNull(scene.player);
        assertEquals(1, CharacterSprite.sharedSprite.filmId);
    }
}
