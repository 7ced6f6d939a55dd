/*
 * Plays stages 5 and 8 in name order on one game, waiting on actor states instead of screens.
 * Stage 5 repeats the script's notes as held keys, once right and once wrong. Stage 8 stops a
 * gauge inside and outside the fill the game accepts, then lets one signal pass unanswered.
 */
package BrateNo;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// stages 5 and 8, whose level scripts drive the turns
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedTest {
    /**
     * A note's value picks both the key and the hold time. For note 69, 69 >> 5 is 2, which
     * selects '1', and 69 & 31 is 5, so the key is held for 5 frames.
     */
    static final int[] LANE_KEYS = {'7', Phone.LEFT, '1'};

    static void waitState(Actor a, int state) {
        while (a.m_state != state)
            Phone.sleep();
    }

    @Test(timeout = 90000)
    public void a_stageFiveRepeatsASequenceRightThenWrong() {
        Phone.newGame();
        Phone.playStage(5);
        Actor player = GameWorld.sprites[0];
        waitState(player, 9);
        // m_genericVarQ0 gives how many notes to repeat. They are read from script starting at
        // counter.
        for (int i = 0; i < player.m_genericVarQ0; i++) {
            waitState(player, 9);
            int note = GameWorld.script[GameWorld.counter + i];
            Phone.hold(LANE_KEYS[note >> 5], note & 31);
        }
        waitState(player, 13);
        assertTrue(GameWorld.score >= 10);
        waitState(player, 0);
        assertEquals(4, player.m_genericVarQ0);
        waitState(player, 9);
        // The next sequence opens on lane 2, so holding lane 0's key is wrong and costs a life.
        assertEquals(2, GameWorld.script[GameWorld.counter] >> 5);
        Phone.hold(LANE_KEYS[0], 5);
        waitState(player, 12);
        assertEquals(14, GameWorld.lives);
        waitState(player, 0);
        assertEquals(1, GameWorld.missCount);
        Phone.clearStage();
    }

    @Test(timeout = 90000)
    public void b_stageEightStopsTheGaugeInAndOutOfTheBandAndMissesAReaction() {
        Phone.playStage(8);
        Actor gauge = GameWorld.sprites[1];
        waitState(gauge, 2);
        // Pressing once the fill reaches 60 scores 10. The second press comes right as state 2
        // begins again, before the fill grows, and costs a life.
        while (gauge.m_gaugeFill < 60)
            Phone.sleep();
        Phone.press(Phone.LEFT);
        assertEquals(10, GameWorld.score);
        waitState(gauge, 2);
        Phone.press(Phone.LEFT);
        assertEquals(13, GameWorld.lives);
        Actor signal = GameWorld.sprites[2];
        // A signal left to run from state 15 back to 0 costs a life. Pressing fire during the next
        // one leaves lives at 12.
        waitState(signal, 15);
        waitState(signal, 0);
        assertEquals(12, GameWorld.lives);
        waitState(signal, 15);
        Phone.press(Phone.FIRE);
        assertEquals(12, GameWorld.lives);
        Phone.waitScreen(11, 30);
    }
}
