/*
 * Plays one game on stage 0, with the tests in name order, each starting where the one before it
 * ended. The sequence covers the new game and stage select, freezing and the quit dialog, a stage
 * cleared by hitting every round, a continue after one lost life, and losing every life. target
 * and emptySlot read the type-0 actors and their lanes to pick a slot. playRounds presses that
 * slot's key while the stage stays on screen 9.
 */
package BrateNo;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// one game, played in order: each test starts where the one before it ended
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Stage0Test {
    static int target() {
        // The first type-0 actor with a non-negative timer is the target, and its lane is the slot
        // number.
        for (int i = 0; i < GameWorld.spriteCount; i++)
            if (GameWorld.sprites[i].m_type == 0 && GameWorld.sprites[i].m_timer >= 0)
                return GameWorld.sprites[i].m_lane;
        return -1;
    }

    static int emptySlot() {
        // A slot is taken when any type-0 actor has it as its lane. The lowest free slot is
        // returned, or -1 when every slot is taken.
        for (int slot = 0; slot < GameWorld.slotCount; slot++) {
            boolean taken = false;
            for (int i = 0; i < GameWorld.spriteCount; i++)
                taken |= GameWorld.sprites[i].m_type == 0 && GameWorld.sprites[i].m_lane == slot;
            if (!taken)
                return slot;
        }
        return -1;
    }

    // plays each round of stage 0, pressing the key of the target's slot or of an empty slot
    static void playRounds(boolean hit) {
        while (Phone.screen() == 9) {
            // A key is pressed only while the game waits at subState 1 with a target present.
            // slotPos holds three values per slot, and the third is the action that keyFor maps to
            // a phone key.
            if (GameWorld.waiting && GameWorld.subState == 1 && target() >= 0) {
                int slot = hit ? target() : emptySlot();
                Phone.press(Phone.keyFor(GameWorld.slotPos[slot * 3 + 2]));
            }
            Phone.sleep();
        }
    }

    @Test(timeout = 90000)
    public void a_newGameReachesTheStageSelectWhereArrowsChangeTheStage() {
        Phone.newGame();
        assertEquals(15, GameWorld.lives);
        // A new game sets the field at 161 to 1. Losing every life clears it again.
        assertEquals(1, MainCanvas.readBitField(161, 1));
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameWorld.stage);
        Phone.frames(10);
        // Ten frames after the stage changes, the tracked sprite's m_genericVar1 shows stage 1.
        assertEquals(1, GameWorld.sprites[GameWorld.trackedSprite].m_genericVar1);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameWorld.stage);
    }

    @Test(timeout = 90000)
    public void b_helpBubbleFreezesPlayAndQuitDialogAsks() {
        Phone.playStage(0);
        Phone.press(Phone.STAR);
        // Star freezes the countdown for ten frames, and a second star lets it run again.
        // hideNotify freezes it as well.
        int countdown = GameWorld.countdown;
        Phone.frames(10);
        assertEquals(countdown, GameWorld.countdown);
        Phone.press(Phone.STAR);
        Phone.frames(3);
        assertNotEquals(countdown, GameWorld.countdown);
        MIDP_Main.canvas.hideNotify();
        countdown = GameWorld.countdown;
        Phone.frames(10);
        assertEquals(countdown, GameWorld.countdown);
        Phone.press(Phone.STAR);
        // Right soft opens the quit dialog over the stage. A second right soft closes it and
        // leaves play on screen 9.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(MainCanvas.dialogShown);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MainCanvas.dialogShown);
        assertEquals(9, Phone.screen());
        Phone.quitStage();
    }

    @Test(timeout = 90000)
    public void c_stageZeroClearedKeepsItsBestScore() {
        Phone.playStage(0);
        playRounds(true);
        assertEquals(11, Phone.screen());
        int score = GameWorld.score;
        // Hitting every round gives at least 16 rounds of 10 points with no life lost. The score
        // must be stored as stage 0's stat.
        assertTrue(score >= 16 * 10);
        assertEquals(15, GameWorld.lives);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(17, 5);
        assertEquals(score, GameWorld.readStat(0));
    }

    @Test(timeout = 90000)
    public void d_continueRestoresTheLives() {
        Phone.playStage(0);
        // Presses an empty slot until a life is lost, then quits to the menu. Continue must bring
        // back the stage select with 14 lives.
        while (GameWorld.lives == 15) {
            if (GameWorld.waiting && GameWorld.subState == 1 && target() >= 0)
                Phone.press(Phone.keyFor(GameWorld.slotPos[emptySlot() * 3 + 2]));
            Phone.sleep();
        }
        Phone.quitStage();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(1, 5);
        Phone.choose("Play");
        Phone.choose("Continue");
        Phone.waitScreen(17, 5);
        assertEquals(14, GameWorld.lives);
    }

    @Test(timeout = 90000)
    public void e_losingEveryLifeEndsTheGameIntoTheBestTotals() {
        // Reads the stored total before the game is lost. After screen 12 and fire, the field at 0
        // must hold that total, the flag at 161 must be cleared, and Play must offer only New game
        // and Back.
        int total = GameWorld.readStat(0);
        Phone.playStage(0);
        playRounds(false);
        assertEquals(12, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1, 5);
        assertEquals(0, MainCanvas.readBitField(161, 1));
        assertEquals(total, MainCanvas.readBitField(0, 4));
        assertArrayEquals(new String[] {"New game", "Back"}, shownAfterPlay());
    }

    static String[] shownAfterPlay() {
        Phone.choose("Play");
        return Phone.shownItems();
    }
}
