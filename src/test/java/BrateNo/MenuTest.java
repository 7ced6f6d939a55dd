/*
 * Drives the main menu, returning to screen 1 before each test. It reads private fields of the
 * text box by reflection. The tests cover help scrolling, the sound toggle and its stored bit, the
 * best totals text before and after writing values, and the Play submenu.
 */
package BrateNo;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void menu() {
        Phone.toMenu();
    }

    @Test(timeout = 90000)
    public void helpScrollsAndFireReturns() {
        Phone.choose("Help");
        Phone.waitScreen(7, 5);
        Object box = Phone.textBox();
        assertEquals(0, Phone.field(ScrollTextBox.class, box, "topLine"));
        Phone.hold(Phone.DOWN, 6);
        assertTrue((Integer) Phone.field(ScrollTextBox.class, box, "topLine") > 0);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1, 5);
    }

    @Test(timeout = 90000)
    public void soundItemTogglesAndSwaps() {
        Phone.choose("Sound off");
        Phone.waitScreen(1, 5);
        assertFalse(MainCanvas.soundEnabled);
        // menuState[2] is the cursor row. After the toggle the cursor stays on row 4, where "Sound
        // on" now replaces "Sound off". The field at 159 stores the setting as 1.
        assertEquals(4, MenuScreen.menuState[2]);
        assertEquals("Sound on", Phone.shownItems()[4]);
        assertEquals(1, MainCanvas.readBitField(159, 1));
        // the back key keeps the row, though the hidden "Sound off" stands before it
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, MenuScreen.menuState[2]);
        // Fire on the same row toggles sound back on and restores the label.
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1, 5);
        assertTrue(MainCanvas.soundEnabled);
        assertEquals("Sound off", Phone.shownItems()[4]);
    }

    @Test(timeout = 90000)
    public void bestTotalsShowTheStoredValues() {
        Phone.choose("Best totals");
        Phone.waitScreen(3, 5);
        // With nothing stored, the total shows as a padded "   0    " line of the String[]
        // visibleText.
        assertTrue(Arrays.asList((String[]) Phone.field(ScrollTextBox.class, Phone.textBox(), "visibleText")).contains("   0    "));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1, 5);
        // Values written into the fields at 0 and 4 must both show, padded, when the screen is
        // reopened.
        MainCanvas.writeBitField(0, 4, 900);
        MainCanvas.writeBitField(4, 4, 450);
        Phone.choose("Best totals");
        Phone.waitScreen(3, 5);
        String text = Arrays.asList((String[]) Phone.field(ScrollTextBox.class, Phone.textBox(), "visibleText")).toString();
        assertTrue(text, text.contains(" 900 ") && text.contains(" 450 "));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(1, 5);
    }

    @Test(timeout = 90000)
    public void playOpensNewGameAndBackReturns() {
        Phone.choose("Play");
        // Two frames let the submenu replace the main items.
        Phone.frames(2);
        assertArrayEquals(new String[] {"New game", "Back"}, Phone.shownItems());
        Phone.choose("Back");
        Phone.frames(2);
        assertEquals("Play", Phone.shownItems()[0]);
    }
}
