/*
 * Builds chord sound segments on request by passing the chord names, semitone shapes and block
 * sizes to MidiWriter, which picks the block and key from the segment number.
 */
package unnamed;

/* Chord bank: 248 segments, the notes of each chord together */
final class ChordData {

	/**
	 * Each name heads one block of keys, so its index selects the matching rows of STEPS and
	 * SIZES.
	 */
	private final static String[] NAMES = { "Dom 7th 2nd inv.", "Dom 7th root", "Dom 9th", "Dom 13th",
			"Min 7th(b5) 2nd inv.", "Min 7th(b5) root", "Maj 7th 2nd inv.", "Maj 7th root", "Maj 9th", "Maj 13th",
			"Maj 1st inv.", "Maj 2nd inv.", "Maj root pos.", "Min 7th 2nd inv.", "Min 7th root", "Min 9th",
			"Min 11th", "Min 1st inv.", "Min 2nd inv.", "Min root pos.", "9th sus4", "13th sus4" };
	/**
	 * Semitone offsets above the key's root, with inversions starting above zero.
	 */
	private final static int[][] STEPS = {
		{ 7, 10, 12, 16 },
		{ 0, 4, 7, 10 },
		{ 0, 4, 7, 10, 14 },
		{ 0, 4, 7, 10, 14, 21 },
		{ 6, 10, 12, 15 },
		{ 0, 3, 6, 10 },
		{ 7, 11, 12, 16 },
		{ 0, 4, 7, 11 },
		{ 0, 4, 7, 11, 14 },
		{ 0, 4, 7, 11, 14, 21 },
		{ 4, 7, 12 },
		{ 7, 12, 16 },
		{ 0, 4, 7 },
		{ 7, 10, 12, 15 },
		{ 0, 3, 7, 10 },
		{ 0, 3, 7, 10, 14 },
		{ 0, 3, 7, 10, 14, 17 },
		{ 3, 7, 12 },
		{ 7, 12, 15 },
		{ 0, 3, 7 },
		{ 0, 5, 7, 10, 14 },
		{ 0, 5, 7, 10, 14, 21 } };
	/* Keys in each block: the 9th, 11th, 13th and sus4 chords have 10 */
	private final static int[] SIZES = { 12, 12, 10, 10, 12, 12, 12, 12, 10, 10, 12, 12, 12, 12, 12, 10, 10, 12, 12, 12, 10, 10 };


	/**
	 * Segment 25 passes two blocks of 12 and lands on index 1 of the Dom 9th block of 10: Ab, root
	 * 56, notes 56, 60, 63, 66, 70.
	 */
	static byte[] readSegment(int n) {
		return MidiWriter.readSegment(n, NAMES, STEPS, SIZES, true);
	}
}
