/*
 * Plays the lane stages 1, 6 and 9 in name order on one game, each test starting on the stage
 * select left by the one before. find looks up an actor of a given type. shootA waits for such an
 * actor, then fires until the score moves. The tests check lane changes, hits, the score from a
 * beaten wave, and the script state that follows.
 */
package BrateNo;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// stages 1, 6 and 9: lanes and a level script (level kind 1)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanesTest {
    static int find(int type) {
        // Starts at 1 because sprite 0 is the player.
        for (int i = 1; i < GameWorld.spriteCount; i++)
            if (GameWorld.sprites[i].m_type == type)
                return i;
        return -1;
    }

    // fires until an enemy of the type is beaten
    static void shootA(int type) {
        while (find(type) < 0)
            Phone.sleep();
        int score = GameWorld.score;
        // Compares against the score read before firing, so any point gained ends the loop. The
        // game gets three frames between presses.
        while (GameWorld.score == score) {
            Phone.press(Phone.FIRE);
            Phone.frames(3);
        }
    }

    @Test(timeout = 90000)
    public void a_stageOneChangesLaneShootsAndTakesAHit() {
        Phone.newGame();
        Phone.playStage(1);
        Actor player = GameWorld.sprites[0];
        Phone.press(Phone.UP);
        Phone.frames(12);
        // After up the player is on the row at baseY. Down then moves it by exactly one rowHeight.
        assertEquals(GameWorld.baseY, player.m_posY);
        Phone.press(Phone.DOWN);
        Phone.frames(12);
        assertEquals(GameWorld.baseY + GameWorld.rowHeight, player.m_posY);
        shootA(2);
        assertTrue(GameWorld.score > 0);
        while (GameWorld.lives == 15)
            Phone.sleep();
        assertEquals(2, GameWorld.bubbleIdx);
        Phone.clearStage();
        assertTrue(GameWorld.readStat(1) > 0);
    }

    @Test(timeout = 90000)
    public void b_stageSixBeatsAWaveAndTheNextComes() {
        Phone.playStage(6);
        Actor player = GameWorld.sprites[0];
        while (find(7) < 0)
            Phone.sleep();
        Phone.keys().keyPressed(Phone.RIGHT);
        // Keeps right held until a type-7 enemy is at most 20 pixels ahead of the player on x.
        // find is called again each pass because the enemy can leave the list.
        while (find(7) < 0 || GameWorld.sprites[find(7)].m_posX - player.m_posX > 20)
            Phone.sleep();
        Phone.keys().keyReleased(Phone.RIGHT);
        // Fires while the script reports 1 and lives remain. Twenty frames after the wave, the
        // script must report 2.
        while (GameWorld.scriptBusy == 1 && GameWorld.lives > 0) {
            Phone.press(Phone.FIRE);
            Phone.frames(4);
        }
        assertEquals(30, GameWorld.score);
        Phone.frames(20);
        assertEquals(2, GameWorld.scriptBusy);
        Phone.quitStage();
    }

    @Test(timeout = 90000)
    public void c_stageNineShowsEntryEightWhereAnEnemyFell() {
        Phone.playStage(9);
        while (find(17) < 0) {
            Phone.press(Phone.FIRE);
            // No type-14 actor may appear before a type-17 one does.
            assertEquals("no group yet", -1, find(14));
        }
        assertEquals(8, GameWorld.sprites[find(17)].m_verb);
        assertEquals(25, GameWorld.score);
        Phone.clearStage();
    }
}
