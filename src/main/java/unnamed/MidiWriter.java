package unnamed;

import java.io.ByteArrayOutputStream;

/* Writes the segments of the sound banks as standard MIDI files (format 0, one track) */
final class MidiWriter {

	/* The keys of a block of 12 and of a block of 10, in the order of the banks */
	private final static String[] KEYS12 = { "A", "Ab", "B", "Bb", "C", "D", "Db", "E", "Eb", "F", "G", "Gb" };
	private final static String[] KEYS10 = { "A", "Ab", "Bb", "D", "Db", "E", "Eb", "F", "G", "Gb" };
	private final static int NAMELENGTH	= 40;
	private final static int NOTELENGTH	= 512;	/* Ticks of a note of a scale */
	private final static int CHORDLENGTH	= 2048;	/* Ticks of a chord or an interval */


	/* Segment n of a bank of blocks, one a name, each in the keys of a block of sizes[block] (12 where sizes is null) */
	static byte[] readSegment(int n, String[] names, int[][] steps, int[] sizes, boolean together) {
		int block = 0;
		int size;
		while (n >= (size = (sizes == null ? 12 : sizes[block]))) {
			n -= size;
			block++;
		}
		String key = (size == 12 ? KEYS12 : KEYS10)[n];
		/* Roots from Ab (56) rising to G (67) */
		int root = 57 + "A BC D EF G".indexOf(key.charAt(0)) - (key.length() - 1);
		int[] notes = new int[steps[block].length];
		for (int i = 0; i < notes.length; i++)
			notes[i] = root + steps[block][i];
		return write(names[block] + " " + key, notes, together, 0, 4);
	}


	/* The notes one after another, or together; tempo is the high byte of the ticks of a quarter note */
	static byte[] write(String name, int[] notes, boolean together, int program, int tempo) {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		/* Track name, of a fixed length so that the program change stands at byte 75 of the file */
		put(track, new int[] { 0, 0xFF, 0x03, NAMELENGTH });
		for (int i = 0; i < NAMELENGTH; i++)
			track.write(i < name.length() ? name.charAt(i) : ' ');
		/* 120 beats a minute, then the program change on channel 1 */
		put(track, new int[] { 0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20, 0, 0xC0, program });
		for (int i = 0; i < notes.length; i++) {
			put(track, new int[] { 0, 0x90, notes[i], 100 });
			if (!together)
				noteOff(track, NOTELENGTH, notes[i]);
		}
		for (int i = 0; together && i < notes.length; i++)
			noteOff(track, i == 0 ? CHORDLENGTH : 0, notes[i]);
		put(track, new int[] { 0, 0xFF, 0x2F, 0 });

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		int length = track.size();
		put(file, new int[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, tempo, 0,
				'M', 'T', 'r', 'k', length >> 24, length >> 16 & 0xFF, length >> 8 & 0xFF, length & 0xFF });
		byte[] data = track.toByteArray();
		file.write(data, 0, data.length);
		return file.toByteArray();
	}


	private static void noteOff(ByteArrayOutputStream out, int delta, int note) {
		if (delta > 0x7F) /* Variable length delta time, two bytes at most */
			out.write(0x80 | delta >> 7);
		put(out, new int[] { delta & 0x7F, 0x80, note, 0 });
	}


	private static void put(ByteArrayOutputStream out, int[] bytes) {
		for (int i = 0; i < bytes.length; i++)
			out.write(bytes[i]);
	}
}
