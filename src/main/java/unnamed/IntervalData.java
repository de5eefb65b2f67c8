/*
 * Builds interval sound segments, both notes together, from fourteen interval shapes.
 */
package unnamed;

/* Interval bank: 168 segments, the two notes of each interval together */
final class IntervalData {

	private final static String[] NAMES = { "Major 2nd", "Major 3rd", "Major 6th", "Major 7th", "Major 9th",
			"Minor 2nd", "Minor 3rd", "Minor 6th", "Minor 7th", "Minor 9th", "Perfect 4th", "Perfect 5th",
			"Perfect 8th", "Tritone" };
	/**
	 * The second offset is the interval's width in semitones.
	 */
	private final static int[][] STEPS = { { 0, 2 }, { 0, 4 }, { 0, 9 }, { 0, 11 }, { 0, 14 }, { 0, 1 }, { 0, 3 },
			{ 0, 8 }, { 0, 10 }, { 0, 13 }, { 0, 5 }, { 0, 7 }, { 0, 12 }, { 0, 6 } };


	/**
	 * Null sizes gives every block 12 keys, so segment 13 is Major 3rd Ab: notes 56 and 60.
	 */
	static byte[] readSegment(int n) {
		return MidiWriter.readSegment(n, NAMES, STEPS, null, true);
	}
}
