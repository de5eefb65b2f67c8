/*
 * Starts the ear-training MIDlet, creating its canvas on the first startApp and showing it on
 * every start or resume.
 */
package eartraining;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.EarTrainingCanvas;

public class EarTraining extends MIDlet {

	private EarTrainingCanvas canvas;


	protected void startApp() {
		// startApp also runs after a pause, so the existing canvas is reused rather than rebuilt.
		if (canvas == null)
			canvas = new EarTrainingCanvas(this);
		getDisplay().setCurrent(canvas);
	}


	protected void pauseApp() {
	}


	protected void destroyApp(boolean unconditional) {
	}


	public Display getDisplay() {
		return Display.getDisplay(this);
	}
}
