package unnamed;

/* Scale bank: 109 segments, the scales rising from the root to its octave, and the splash theme at 24 */
final class ScaleData {

	private final static String[] NAMES = { "Aeolian", "Dorian", "Harmonic minor", "Ionian", "Locrian",
			"Lydian", "Melodic minor", "Mixolydian", "Phrygian" };
	private final static int[][] STEPS = {
		{ 0, 2, 3, 5, 7, 8, 10, 12 },
		{ 0, 2, 3, 5, 7, 9, 10, 12 },
		{ 0, 2, 3, 5, 7, 8, 11, 12 },
		{ 0, 2, 4, 5, 7, 9, 11, 12 },
		{ 0, 1, 3, 5, 6, 8, 10, 12 },
		{ 0, 2, 4, 6, 7, 9, 11, 12 },
		{ 0, 2, 3, 5, 7, 9, 11, 12 },
		{ 0, 2, 4, 5, 7, 9, 10, 12 },
		{ 0, 1, 3, 5, 7, 8, 10, 12 } };
	private final static int SPLASH	= 24;
	private final static int[] THEME = { 60, 64, 67, 72, 76, 79, 84 };


	static byte[] readSegment(int n) {
		if (n == SPLASH) /* Vibraphone, a little faster than the normal tempo */
			return MidiWriter.write("Ear Training", THEME, false, 11, 6);
		return MidiWriter.readSegment(n < SPLASH ? n : n - 1, NAMES, STEPS, null, false);
	}
}
