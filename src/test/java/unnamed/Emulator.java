package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/* Starts the MIDlet once in MicroEmulator, headless, and presses its keys as a user would */
public abstract class Emulator {

	static final int DOWN = -2, LEFT = -3, FIRE = -5, SOFTLEFT = -6;
	static final int MENU = 1, QUIZ = 2, SPLASH = 3, CORRECTOMETER = 4;
	static Display display;
	static EarTrainingCanvas canvas;
	static int firstScreen;

	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "eartraining.EarTraining" });
		display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		waitFor(() -> display.getCurrent() instanceof EarTrainingCanvas);
		canvas = (EarTrainingCanvas) display.getCurrent();
		// Taken before waiting for the menu, so StartTest can see the splash came first.
		firstScreen = canvas.screenState;
		waitFor(() -> canvas.screenState == MENU);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms and fails after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited too long", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/* Runs on the display's event thread and waits for it */
	static void onDisplay(Runnable r) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The latch blocks the test until the display thread has run r.
		display.callSerially(() -> {
			r.run();
			done.countDown();
		});
		done.await();
	}

	static void press(int... keys) throws InterruptedException {
		for (int k : keys)
			onDisplay(() -> canvas.keyPressed(k));
	}

	/* Moves the cursor to each item of the menu shown and presses FIRE on it */
	static void choose(String... items) throws InterruptedException {
		for (String item : items) {
			int i = java.util.Arrays.asList(canvas.menuItems[canvas.menuId]).indexOf(item);
			assertTrue(item, i >= 0);
			// Only DOWN is pressed, so an item above the cursor is reached only if the menu wraps
			// round.
			while (canvas.cursor != i)
				press(DOWN);
			press(FIRE);
		}
	}

	/* Answers with the cursor and FIRE */
	static void answer(int option) throws InterruptedException {
		while (canvas.answerOptions[canvas.cursor] != option)
			press(DOWN);
		press(FIRE);
	}

	static int asked() {
		return canvas.questionSequence[canvas.questionIndex];
	}

	/* Past the verdict and the Correct-o-meter to the next question */
	static void next() throws InterruptedException {
		press(FIRE);
		// FIRE is pressed again only after the meter's timer and the key cooldown have both
		// reached 0.
		waitFor(() -> canvas.screenState == CORRECTOMETER && canvas.feedbackTimer == 0);
		press(FIRE);
		waitFor(() -> canvas.screenState == QUIZ && canvas.keyCooldown == 0);
	}

	static void endSession() throws InterruptedException {
		if (canvas.feedbackTimer > 0)
			next();
		// Option 29, last in every offered list, ends the session.
		answer(29);
	}

	/* Presses the command of that label on the screen shown, as the emulator's soft keys do */
	static void command(String label) throws Exception {
		Displayable shown = display.getCurrent();
		// Displayable's getCommands is reached by reflection and made accessible.
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		// Presses every command of that label, and nothing if none matches.
		for (Object c : (Vector<?>) commands.invoke(shown))
			if (((Command) c).getLabel().equals(label))
				onDisplay(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) c, shown));
	}

	/* What the display shows, once it is of that class */
	static <T> T shown(Class<T> screen) throws InterruptedException {
		waitFor(() -> screen.isInstance(display.getCurrent()));
		return screen.cast(display.getCurrent());
	}
}
