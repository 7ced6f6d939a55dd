/*
 * Entry point: on each start it creates the single MainCanvas only once, stores it and the Display
 * in static fields, and shows the canvas.
 */
package BrateNo;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDP_Main extends MIDlet {
	public static Display display;
	public static MainCanvas canvas;

	protected void destroyApp(boolean arg0) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		if ( canvas == null ) {
			canvas = new MainCanvas( this );
		}
		
		display = Display.getDisplay( this );
		display.setCurrent( canvas );
	}

}
