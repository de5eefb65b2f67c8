/*
 * Drives the settings, name, score and statistics menus and checks the canvas fields and screens
 * that each leaves behind. statistics and enterName open text screens, press their commands
 * through the emulator, and return to the main menu so that the next step starts there.
 * playedOnTheViolinFast reads the sequence inside the current player to confirm that the chosen
 * instrument and tempo reached the MIDI. The last test builds a second canvas that must load every
 * saved value.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import org.junit.Test;
import org.microemu.MIDletBridge;

import eartraining.EarTraining;

public class SettingsTest extends Emulator {

	static String statistics(String... categories) throws Exception {
		choose("Statistics", "View/email stats");
		choose(categories);
		choose("View statistics");
		// The statistics form shows its whole text in one StringItem, its first item.
		String text = ((StringItem) shown(Form.class).get(0)).getText();
		command("OK");
		shown(EarTrainingCanvas.class);
		// OK returns to the statistics menu; two LEFT presses reach the main menu.
		press(LEFT, LEFT);
		assertEquals(1, canvas.menuId);
		return text;
	}

	static void enterName(String name) throws Exception {
		choose("Statistics", "Enter name");
		shown(TextBox.class).setString(name);
		command("OK");
		shown(EarTrainingCanvas.class);
		// One LEFT is enough here, since Enter name sits one menu below the main menu.
		press(LEFT);
	}

	/* Answers one question right and ends the session */
	static void playAQuestion() throws Exception {
		choose("Chords", "Triads", "Maj/min root", "Play chords");
		answer(asked());
		endSession();
	}

	@Test
	public void instrumentAndTempoPlayTheNextQuestion() throws Exception {
		choose("Settings", "Set instrument");
		// Each list opens on the current choice: 0 before a choice, and 9 once the violin is
		// chosen.
		assertEquals(0, canvas.cursor);
		choose("Violin");
		assertEquals(16, canvas.menuId);
		choose("Set instrument");
		assertEquals(9, canvas.cursor);
		press(LEFT);
		choose("Set tempo");
		// Tempo opens on entry 2, the normal tempo, and on 4 once Fast is chosen.
		assertEquals(2, canvas.cursor);
		choose("Fast");
		choose("Set tempo");
		assertEquals(4, canvas.cursor);
		press(LEFT, LEFT);
		choose("Intervals", "Individual intervals", "Major intervals", "Play intervals");
		playedOnTheViolinFast();
		endSession();
	}

	/* The player's sequence has the violin's program change and the fast tempo */
	static void playedOnTheViolinFast() throws Exception {
		// The player keeps the parsed MIDI in a private field named sequence, read here by
		// reflection.
		java.lang.reflect.Field f = canvas.player.getClass().getDeclaredField("sequence");
		f.setAccessible(true);
		Sequence played = (Sequence) f.get(canvas.player);
		// The tempo byte sets the division's high byte, so Fast, whose value is 15, gives 15 * 256
		// = 3840 ticks a quarter note.
		assertEquals(15 * 256, played.getResolution());
		boolean programmed = false;
		for (int i = 0; i < played.getTracks()[0].size(); i++)
			if (played.getTracks()[0].get(i).getMessage() instanceof ShortMessage) {
				ShortMessage m = (ShortMessage) played.getTracks()[0].get(i).getMessage();
				// General MIDI numbers the violin 41 counting from one, which is 40 in the
				// message.
				programmed |= m.getCommand() == ShortMessage.PROGRAM_CHANGE && m.getData1() == 40;
			}
		assertTrue(programmed);
	}

	@Test
	public void segment24OfTheChordBankHasTheChosenInstrumentAndTempo() throws Exception {
		// The settings menu is the one shown after each choice, so one chain of items reaches both
		// settings.
		choose("Settings", "Set instrument", "Violin", "Set tempo", "Fast");
		press(LEFT);
		choose("Chords", "9th,11th,13th,sus4", "Dom 9th,Dom 13th", "Play chords");
		answer(asked());
		press(FIRE);
		waitFor(() -> canvas.screenState == CORRECTOMETER && canvas.feedbackTimer == 0);
		canvas.currentSegment = 24; /* Dom 9th on A */
		press(SOFTLEFT); /* replays it */
		playedOnTheViolinFast();
		press(FIRE);
		waitFor(() -> canvas.screenState == QUIZ && canvas.keyCooldown == 0);
		endSession();
	}

	@Test
	public void clearScoreYesAndNo() throws Exception {
		playAQuestion();
		int score = canvas.score;
		// The right answer given by playAQuestion must have raised the score above zero before the
		// Yes and No cases are compared.
		assertTrue(score > 0);
		canvas.rank = 2;
		choose("Clear score", "No");
		assertEquals(score, canvas.score);
		assertEquals(2, canvas.rank);
		choose("Clear score", "Yes");
		assertEquals(1, canvas.menuId);
		assertEquals(0, canvas.score);
		assertEquals(0, canvas.rank);
	}

	@Test
	public void statisticsShowTheChosenCategoriesAndTheName() throws Exception {
		playAQuestion();
		enterName("Ann");
		String text = statistics("Triad chords", "Individual intervals");
		// Rank 0 shows as Newbie, the rank that clearing the score leaves.
		assertTrue(text, text.startsWith("User: Ann\nScore: " + canvas.score + "\nCurrent rank: Newbie\nTempo: "));
		// Hours, minutes and seconds are not zero-padded, and the total is still under one minute.
		assertTrue(text, text.contains("Total time: 0:0:"));
		int[] triads = canvas.categoryStats[7];
		// The rate shows 100% because every answer given to triads here is right.
		assertTrue(text, text.contains("Triad Chords\nTotal score: " + triads[0] + "/" + triads[1] + " (100%)\nSessions: " + triads[2]));
		assertTrue(text, text.contains("Maj root pos.: ") && text.contains("Individual intervals\n"));
		assertFalse(text, text.contains("Seventh Chords"));
		assertTrue(statistics("All statistics").contains("Seventh Chords"));
		// An empty name must still give a User line, with nothing after it.
		enterName("");
		assertTrue(statistics().startsWith("User: \n"));
	}

	@Test
	public void clearStatisticsEmptiesThem() throws Exception {
		playAQuestion();
		choose("Statistics", "Clear statistics", "Yes");
		// Yes returns to menu 13; one LEFT then reaches the main menu.
		assertEquals(13, canvas.menuId);
		press(LEFT);
		assertEquals(0, canvas.totalTimeMillis);
		// With a total of zero the rate shows 0%.
		assertTrue(statistics("Triad chords").contains("Triad Chords\nTotal score: 0/0 (0%)\nSessions: 0\n"));
	}

	@Test
	public void aNewCanvasReadsBackAllThatWasSaved() throws Exception {
		choose("Settings", "Set instrument", "Flute", "Set tempo", "Slow");
		press(LEFT);
		enterName("Zoé");
		playAQuestion(); /* End session last */
		EarTrainingCanvas[] again = new EarTrainingCanvas[1];
		// The canvas must be built on the display's thread; the one-element array carries it out
		// of the lambda.
		onDisplay(() -> again[0] = new EarTrainingCanvas((EarTraining) MIDletBridge.getCurrentMIDlet()));
		EarTrainingCanvas c = again[0];
		// Flute and Slow were saved as 73, the General MIDI flute counting from zero, and as tempo
		// value 2.
		assertEquals(73, c.instrument);
		assertEquals(2, c.tempo);
		assertEquals(canvas.score, c.score);
		assertEquals(canvas.rank, c.rank);
		assertEquals(canvas.totalTimeMillis, c.totalTimeMillis);
		assertEquals("Zoé", c.userName);
		// assertArrayEquals compares the nested arrays element by element.
		assertArrayEquals(canvas.categoryStats, c.categoryStats);
		assertArrayEquals(canvas.answerStats, c.answerStats);
	}
}
