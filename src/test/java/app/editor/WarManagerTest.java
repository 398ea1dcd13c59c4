/*
 * A war's lifecycle through the world: declared between two neighbours, a step of fighting moves
 * control across the front while ownership stays, and peace either keeps the conquest or hands
 * every pixel back.
 */
package app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.GdxNativesLoader;

import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

public class WarManagerTest {
    /**
     * RED and BLUE are 24-bit RGB keys; the world's colour and owner lookups are compared against
     * them, while the pixmap gets them shifted left 8 with 0xFF alpha.
     */
    private static final int RED = 0xC84B31, BLUE = 0x3366CC;

    @BeforeClass
    public static void loadNatives() {
        GdxNativesLoader.load();
    }

    /** 24 x 10 map: a sea column at x 0, red land x 1..11, blue land x 12..23. */
    private static WarManager twoNations() {
        Pixmap map = new Pixmap(24, 10, Pixmap.Format.RGBA8888);
        // The opaque white base fill is left only in column 0, the sea, since the two rectangles
        // cover x 1..23.
        map.setColor(0xFFFFFFFF);
        map.fill();
        map.setColor(RED << 8 | 0xFF);
        // An 11 x 10 rectangle gives red 110 pixels; blue's 12 x 10 gives 120, the totals the
        // tests assert.
        map.fillRectangle(1, 0, 11, 10);
        map.setColor(BLUE << 8 | 0xFF);
        map.fillRectangle(12, 0, 12, 10);
        HashMap<Integer, String> tags = new HashMap<>();
        tags.put(RED, "aaa");
        tags.put(BLUE, "bbb");
        WarManager world = new WarManager(map, tags);
        // The pixmap is freed once the world is built; the tests read the world only through its
        // own lookups afterwards.
        map.dispose();
        return world;
    }

    /**
     * Counts control (colorAt), which fighting moves; countOwned below counts ownership (ownerAt),
     * which only peace changes.
     */
    private static int controlled(WarManager world, int key) {
        int n = 0;
        for (int y = 0; y < world.height; y++)
            for (int x = 0; x < world.width; x++)
                if (world.colorAt(x, y) == key) n++;
        return n;
    }

    @Test
    public void declareFightAndKeepConquest() {
        WarManager world = twoNations();
        WarManager.War war = world.declareWar(RED, BLUE, null, false);
        assertNotNull(war);
        assertTrue(world.isAtWar(BLUE, RED));
        // A second declaration on the same pair, in either order, returns null while the war runs.
        assertNull(world.declareWar(BLUE, RED, null, false));

        // Each step takes front pixels at random in proportion to strength; a few steps move it.
        for (int step = 0; step < 50 && war.attackerCapturedPixels.size == 0; step++) world.advance(1f);
        int taken = war.attackerCapturedPixels.size, lost = war.defenderCapturedPixels.size;
        assertTrue(taken > 0);
        // Red controls its own land plus captures minus losses, e.g. 110 + 3 - 1 = 112, while
        // ownership stays 110 and 120.
        assertEquals(110 + taken - lost, controlled(world, RED));
        assertEquals(110, countOwned(world, RED));
        assertEquals(120, countOwned(world, BLUE));

        // With 5, peace turns red's control into ownership, so both counts match afterwards.
        world.signPeace(war, 5);
        assertFalse(world.isAtWar(RED, BLUE));
        assertTrue(war.ended);
        assertEquals(controlled(world, RED), countOwned(world, RED));
        assertTrue(world.wasRecentlyFought(RED, BLUE));
        // The pair counts as recently fought, so a fresh declaration is refused even after peace.
        assertNull(world.declareWar(RED, BLUE, null, false));
    }

    @Test
    public void whitePeaceHandsEveryPixelBack() {
        WarManager world = twoNations();
        WarManager.War war = world.declareWar(RED, BLUE, null, false);
        for (int step = 0; step < 5; step++) world.advance(1f);
        // With 8, every captured pixel returns to its owner, so control and the player's pixel
        // count are back to 110 and 120.
        world.signPeace(war, 8);
        assertEquals(110, controlled(world, RED));
        assertEquals(120, controlled(world, BLUE));
        assertEquals(110, world.getPlayerByColor(RED).pixels);
    }

    private static int countOwned(WarManager world, int key) {
        int n = 0;
        for (int y = 0; y < world.height; y++)
            for (int x = 0; x < world.width; x++)
                if (world.ownerAt(x, y) == key) n++;
        return n;
    }
}
