/*
 * Plays the column stages 2, 4 and 7 in name order on one running game, so each test starts on the
 * stage select where the one before it ended, and only the first test starts a new game. noteY
 * scans one column's ring of notes for the lowest unplayed one. hitNote polls every column until a
 * note lies in the hit window, then presses that column's key. The assertions then read the score,
 * lives, bubble index and stored stat that the game sets.
 */
package BrateNo;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// stages 2, 4 and 7: notes falling down columns (level kind 2)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ColumnsTest {
    // the lowest unplayed note's y in the column, or -1
    static int noteY(int column) {
        // Each column owns seven laneData entries. Entry 5 is where the scan starts and entry 6 is
        // where it stops. In laneTimes each column owns 2 * ringSize entries, two per note.
        int o = column * 7;
        int tail = GameWorld.laneData[o + 5];
        int base = column * 2 * GameWorld.ringSize;
        while (tail != GameWorld.laneData[o + 6]) {
            // Bit 256 of a note's first entry marks it as played, so it is skipped. The second
            // entry shifted right by 3 is the note's offset below the column's start y in entry 1.
            if ((GameWorld.laneTimes[base + tail * 2] & 256) == 0)
                return GameWorld.laneData[o + 1] + (GameWorld.laneTimes[base + tail * 2 + 1] >> 3);
            // The index wraps, so with a ringSize of 8 a scan starting at 6 reads 6, 7, 0 and 1.
            tail = (tail + 1) % GameWorld.ringSize;
        }
        return -1;
    }

    // waits for a note on the bar and presses its column's key
    static void hitNote() {
        while (true) {
            for (int c = 0; c < GameWorld.columnCount; c++) {
                int y = noteY(c);
                // A note counts as on the bar when its y is between 152 and 164 inclusive. Until
                // one is, the loop sleeps and rescans.
                if (y >= 152 && y <= 164) {
                    Phone.press(Phone.keyFor(GameWorld.laneData[c * 7 + 4]));
                    return;
                }
            }
            Phone.sleep();
        }
    }

    @Test(timeout = 90000)
    public void a_stageTwoHitsANoteOnTimeAndMissesOne() {
        Phone.newGame();
        Phone.playStage(2);
        hitNote();
        assertTrue(GameWorld.score > 0);
        assertEquals(15, GameWorld.lives);
        assertTrue(GameWorld.bubbleIdx >= 7 && GameWorld.bubbleIdx <= 11);
        // Waits until no column holds an unplayed note. Centre is then pressed with nothing on the
        // bar, which costs one life and sets the bubble to 6.
        while (noteY(0) >= 0 || noteY(1) >= 0 || noteY(2) >= 0)
            Phone.sleep();
        Phone.press(Phone.CENTRE);
        assertEquals(14, GameWorld.lives);
        assertEquals(6, GameWorld.bubbleIdx);
        Phone.clearStage();
        assertTrue(GameWorld.readStat(2) > 0);
    }

    @Test(timeout = 90000)
    public void b_stageFourPlaysOverItsBackdrop() {
        Phone.playStage(4);
        assertNotNull(GameWorld.logoImage);
        hitNote();
        assertTrue(GameWorld.score > 0);
        assertTrue(GameWorld.bubbleIdx >= 13 && GameWorld.bubbleIdx <= 15);
        Phone.clearStage();
    }

    @Test(timeout = 90000)
    public void c_stageSevenCatchesAnItemAndTakesAHazard() {
        Phone.playStage(7);
        while (GameWorld.score == 0)
            Phone.sleep();
        assertEquals(10, GameWorld.score);
        while (GameWorld.lives == 14)
            Phone.sleep();
        assertEquals(13, GameWorld.lives);
        Phone.keys().keyPressed(Phone.RIGHT);
        while (GameWorld.sprites[0].m_posX < 88)
            Phone.sleep();
        Phone.keys().keyReleased(Phone.RIGHT);
        while (GameWorld.score == 10)
            Phone.sleep();
        assertEquals(20, GameWorld.score);
        Phone.clearStage();
    }
}
