/*
 * Walks the stage 3 maze tile by tile. Tile coordinates are the player's pixel position divided by
 * 16. walkTo holds a key until the player rests on the target tile, giving up after ten seconds.
 * Assertions along the route check a wall, bonus tiles, ice, a power-up, a trap and the camera
 * mode, a block broken by fire, and the stored stage score.
 */
package BrateNo;

import static org.junit.Assert.*;

import org.junit.Test;

public class Stage3Test {
    static Actor player() {
        return GameWorld.sprites[0];
    }

    static int tileX() {
        // Tiles are 16 pixels wide, so an x of 88 lies on tile 5.
        return player().m_posX / 16;
    }

    static int tileY() {
        return player().m_posY / 16;
    }

    // holds the key until the player stands on the tile
    static void walkTo(int key, int x, int y) {
        Phone.keys().keyPressed(key);
        long deadline = System.currentTimeMillis() + 10000;
        // Stops only once m_state is 0, so the player has come to rest on the tile, not just
        // crossed into it.
        while (!(tileX() == x && tileY() == y && player().m_state == 0) && System.currentTimeMillis() < deadline)
            Phone.sleep();
        Phone.keys().keyReleased(key);
        assertEquals(x + "," + y, tileX() + "," + tileY());
    }

    @Test(timeout = 90000)
    public void mazePlaysToItsExit() {
        Phone.newGame();
        Phone.playStage(3);
        Phone.hold(Phone.UP, 10);
        // Ten frames of up leave the player on row 2, where a wall blocks further movement.
        assertEquals("wall", 2, tileY());
        walkTo(Phone.RIGHT, 5, 2);
        assertEquals("bonus tiles", 70, GameWorld.score);
        assertEquals(0, GameWorld.getTileAt(3, 2, 0));
        Phone.press(Phone.RIGHT);
        Phone.frames(20);
        // From tile 5, one press of right carries the player to tile 8.
        assertEquals("slid over the ice", 8, tileX());
        walkTo(Phone.RIGHT, 9, 2);
        walkTo(Phone.DOWN, 9, 4);
        walkTo(Phone.LEFT, 5, 4);
        // The power-up sets m_genericVar1 to a frame number later than the current one.
        assertTrue("power-up", player().m_genericVar1 > GameWorld.frameNo);
        Phone.press(Phone.LEFT);
        Phone.frames(6);
        assertEquals("trap", 14, GameWorld.lives);
        assertEquals(0, GameWorld.cameraMode);
        Phone.frames(20);
        assertEquals(3, GameWorld.cameraMode);
        walkTo(Phone.LEFT, 1, 4);
        walkTo(Phone.DOWN, 1, 6);
        Phone.hold(Phone.RIGHT, 8);
        assertEquals("the block stops", 1, tileX());
        int before = GameWorld.score;
        // Fires until the player is the only sprite left. Breaking the block must add 30 points
        // and empty tile (2, 6).
        while (GameWorld.spriteCount > 1) {
            Phone.press(Phone.FIRE);
            Phone.frames(10);
        }
        assertEquals("block broken", before + 30, GameWorld.score);
        assertEquals(0, GameWorld.getTileAt(2, 6, 0));
        Phone.keys().keyPressed(Phone.RIGHT);
        Phone.waitScreen(11, 20);
        Phone.keys().keyReleased(Phone.RIGHT);
        int score = GameWorld.score;
        Phone.press(Phone.FIRE);
        Phone.waitScreen(17, 5);
        assertEquals(score, GameWorld.readStat(3));
    }
}
