/*
 * Checks every segment that the canvas's quiz tables list. quiz plays a quiz through the menus so
 * that the canvas fills its segment tables and answer labels. check then parses each listed
 * segment with javax.sound.midi and tests its program change, note timing, key order and semitone
 * pattern against SOUNDS. check reads canvas.answerLabels by row, so each check call must come
 * right after the quiz that set up its table.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;

import org.junit.Test;

/* Every segment that the quizzes' tables name is MIDI that sounds what its label names */
public class BanksTest extends Emulator {

	/* Label: the semitones of its notes above the lowest, or of the intervals of a group */
	static final Map<String, String> SOUNDS = new HashMap<>();
	static {
		// Pairs of label and pattern; a pattern starting with "any" lists the single intervals of
		// a group, and a segment of such a group passes with any two notes that lie one listed
		// number of semitones apart.
		String[] s = { "Ionian", "0 2 4 5 7 9 11 12", "Dorian", "0 2 3 5 7 9 10 12", "Phrygian", "0 1 3 5 7 8 10 12",
				"Lydian", "0 2 4 6 7 9 11 12", "Mixolydian", "0 2 4 5 7 9 10 12", "Aeolian", "0 2 3 5 7 8 10 12",
				"Locrian", "0 1 3 5 6 8 10 12", "Melodic minor", "0 2 3 5 7 9 11 12", "Harmonic minor", "0 2 3 5 7 8 11 12",
				"Maj root pos.", "0 4 7", "Min root pos.", "0 3 7", "Maj 1st inv.", "0 3 8", "Min 1st inv.", "0 4 9",
				"Maj 2nd inv.", "0 5 9", "Min 2nd inv.", "0 5 8", "Maj 7th root", "0 4 7 11", "Dom 7th root", "0 4 7 10",
				"Maj 7th 2nd", "0 4 5 9", "Dom 7th 2nd", "0 3 5 9", "Min 7th root", "0 3 7 10", "Min 7th(b5) root", "0 3 6 10",
				"Min 7th 2nd", "0 3 5 8", "Min 7th(b5) 2nd.", "0 4 6 9", "Maj 9th", "0 4 7 11 14", "Maj 13th", "0 4 7 11 14 21",
				"Dom 9th", "0 4 7 10 14", "Dom 13th", "0 4 7 10 14 21", "9th sus4", "0 5 7 10 14", "13th sus4", "0 5 7 10 14 21",
				"Min 9th", "0 3 7 10 14", "Min 11th", "0 3 7 10 14 17", "Major 2nd", "0 2", "Major 3rd", "0 4",
				"Perfect 4th", "0 5", "Perfect 5th", "0 7", "Major 6th", "0 9", "Major 7th", "0 11", "Perfect 8th", "0 12",
				"Major 9th", "0 14", "Minor 2nd", "0 1", "Minor 3rd", "0 3", "Tritone", "0 6", "Minor 6th", "0 8",
				"Minor 7th", "0 10", "Minor 9th", "0 13", "Sharp diss.", "any 1 11 13", "Mild diss.", "any 2 6 10 14",
				"Imperfect cons.", "any 3 4 8 9", "Perfect cons.", "any 5 7 12" };
		// Reads the array two at a time, label then pattern, so each label must be followed
		// directly by its pattern.
		for (int i = 0; i < s.length; i += 2)
			SOUNDS.put(s[i], s[i + 1]);
	}

	@Test
	public void scaleBank() throws Exception {
		quiz("Scales", "Individual scales", "Ionian (Major Scale)", "Dorian", "Play scales");
		// Scales sound one note after another, so check requires their note-on ticks to rise
		// strictly.
		check(ScaleData::readSegment, canvas.scaleSequences, false);
	}

	@Test
	public void chordBank() throws Exception {
		quiz("Chords", "Triads", "Maj/min root", "Play chords");
		// Chords and intervals sound together, so every note-on must fall at tick 0.
		check(ChordData::readSegment, canvas.triadSequences, true);
		quiz("Chords", "Seventh chords", "7th maj 3rd root", "Play chords");
		check(ChordData::readSegment, canvas.seventhSequences, true);
		quiz("Chords", "9th,11th,13th,sus4", "Maj 9th,Maj 13th", "Play chords");
		check(ChordData::readSegment, canvas.ninthSequences, true);
	}

	@Test
	public void intervalBank() throws Exception {
		quiz("Intervals", "Consonance diss..", "Sharp dissonance", "Mild dissonance", "Play intervals");
		check(IntervalData::readSegment, canvas.dissonanceSequences, true);
		quiz("Intervals", "Individual intervals", "Major intervals", "Play intervals");
		check(IntervalData::readSegment, canvas.intervalSequences, true);
	}

	/* Plays a quiz from the main menu, so that the canvas sets up its tables and labels */
	static void quiz(String... items) throws Exception {
		// The menus that reach a quiz are only chosen from the menu screen, so a running quiz is
		// ended first; endSession answers option 29 to leave it.
		if (canvas.screenState == QUIZ)
			endSession();
		choose(items);
		// Returns only once the canvas has entered the quiz, which is when its tables and labels
		// are ready for check.
		waitFor(() -> canvas.screenState == QUIZ);
	}

	/**
	 * Row v of table holds the segment numbers of answer v, and canvas.answerLabels[v] names its
	 * sound; a null row is skipped, and the final assertion fails if no segment at all was
	 * checked.
	 */
	static void check(IntFunction<byte[]> bank, int[][] table, boolean together) throws Exception {
		int checked = 0, previous = 0;
		for (int v = 0; v < table.length; v++)
			for (int k = 0; table[v] != null && k < table[v].length; k++) {
				int n = table[v][k];
				checked++;
				byte[] b = bank.apply(n);
				// Byte 75 follows 22 bytes of file and track headers, the 4-byte name event, 40
				// name bytes, the 7-byte tempo event, the delta and 0xC0, so it is the program
				// number; byte 12 is the high byte of the division, giving 5 * 256 = 1280 ticks a
				// quarter note.
				b[75] = 42; /* as playMidi writes the instrument and the tempo */
				b[12] = 5;
				Sequence s = MidiSystem.getSequence(new ByteArrayInputStream(b));
				assertEquals(5 * 256, s.getResolution());
				List<Integer> notes = new ArrayList<>();
				long tick = -1;
				boolean programmed = false;
				for (int i = 0; i < s.getTracks()[0].size(); i++) {
					MidiEvent e = s.getTracks()[0].get(i);
					if (!(e.getMessage() instanceof ShortMessage))
						continue;
					ShortMessage m = (ShortMessage) e.getMessage();
					if (m.getCommand() == ShortMessage.PROGRAM_CHANGE)
						programmed = notes.isEmpty() && m.getData1() == 42 && m.getChannel() != 9;
					if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0) {
						// A note-on with velocity 0 acts as a note-off, so it is excluded here and
						// does not count as a played note.
						assertTrue(together ? e.getTick() == 0 : e.getTick() > tick);
						tick = e.getTick();
						notes.add(m.getData1());
					}
				}
				assertTrue("program change before the notes", programmed);
				if (together)
					notes.sort(null);
				int low = notes.get(0);
				// The first segment of each run of 12 sets a new baseline; after it, each key's
				// lowest note must lie above the one before.
				assertTrue("keys rise from Ab to G", k % 12 == 0 || low > previous);
				previous = low;
				String label = canvas.answerLabels[v], sound = SOUNDS.get(label);
				// Worked example: notes 57 59 60 62 64 66 67 69 give "0 2 3 5 7 9 10 12", the
				// Dorian pattern.
				String got = notes.stream().map(x -> "" + (x - low)).collect(Collectors.joining(" "));
				// Worked example: for "any 1 11 13", notes 57 and 68 differ by 11, and " any 1 11
				// 13 " contains " 11 "; the appended space lets the last number match too.
				if (sound.startsWith("any")) /* a group of intervals */
					assertTrue(label + " " + n, notes.size() == 2 && (sound + " ").contains(" " + (notes.get(1) - low) + " "));
				else
					assertEquals(label + " " + n, sound, got);
			}
		assertTrue(checked > 0);
	}
}
