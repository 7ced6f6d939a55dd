/*
 * Checks that the intro on screen 0 leads into the main menu with its six items, and that
 * loadString reads the text at 199.
 */
package BrateNo;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test(timeout = 90000)
    public void introPlaysIntoTheMainMenu() {
        Phone.start();
        Phone.waitScreen(0, 10);
        Phone.waitScreen(1, 30);
        assertArrayEquals(new String[] {"Play", "Best totals", "Help", "About", "Sound off", "Exit"}, Phone.shownItems());
    }

    @Test(timeout = 90000)
    public void textsAfterAnEntryOf128BytesOrMoreRead() {
        // The string at 199 must read as "Ok".
        assertEquals("Ok", MainCanvas.loadString(199, 1));
    }
}
