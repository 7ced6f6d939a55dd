/*
 * Checks state that outlives the MIDlet. main runs one game, with a file-backed record store,
 * inside a JVM of its own. run starts that JVM with a chosen home directory and returns its last
 * "sound=" line. The sound test shares one temporary home across two runs.
 */
package BrateNo;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordsTest {
    // one run of the MIDlet with a file-backed record store: chooses the given items, prints the sound setting and a best total
    public static void main(String[] args) {
        Phone.start("file");
        Phone.toMenu();
        for (String item : args) {
            Phone.choose(item);
            // Each chosen item must lead back to the main menu within ten seconds. Otherwise an
            // AssertionError ends the run before the "sound=" line is printed.
            Phone.waitScreen(1, 10);
        }
        System.out.println("sound=" + MainCanvas.soundEnabled + " best=" + MainCanvas.readBitField(0, 4));
        // Exiting closes the child's output, which ends the parent's read loop and lets waitFor
        // return.
        System.exit(0);
    }

    static String run(File home, String... items) throws Exception {
        String[] cmd = new String[5 + items.length];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        // The child JVM gets the temporary directory as its home, so two runs given the same
        // directory share it.
        cmd[1] = "-Duser.home=" + home;
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = "BrateNo.RecordsTest";
        System.arraycopy(items, 0, cmd, 5, items.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line, last = null;
        // Errors are merged into the same stream. Only the last line starting with "sound=" is
        // kept, and null is returned if none appears.
        while ((line = out.readLine()) != null)
            if (line.startsWith("sound="))
                last = line;
        p.waitFor();
        return last;
    }

    @Test(timeout = 90000)
    public void soundSettingSurvivesARestart() throws Exception {
        File home = Files.createTempDirectory("brateno").toFile();
        assertEquals("sound=false best=0", run(home, "Sound off"));
        // The second run chooses nothing and still reads sound=false, so the setting came from the
        // first run's stored records.
        assertEquals("sound=false best=0", run(home));
    }

    @Test(timeout = 90000)
    public void exitEndsTheMidlet() {
        Phone.toMenu();
        Phone.choose("Exit");
        long deadline = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for the emulator to stop reporting this MIDlet as current.
        while (MainCanvas.midlet == MIDletBridge.getCurrentMIDlet() && System.currentTimeMillis() < deadline)
            Phone.sleep();
        assertNotSame(MainCanvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
