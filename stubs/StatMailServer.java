/*
 * Stand-in for the statistics server, http://www.musicapp.example/stats/statmail.php, which can't be had here.
 * It takes the app's POST, reads the payload as EarTrainingCanvas.buildEmailPayload(), encodeCategoryStats()
 * and encodeAnswerStats() write it, composes the statistics mail to the address it carries and sends it by
 * writing it to standard output; it answers 200, or 400 to an empty address or a payload it can't read.
 * Start: java stubs/StatMailServer.java PORT (the app reaches it through Java's HTTP proxy settings).
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

public class StatMailServer {

	static final String[] RANKS = { "Newbie", "Novice", "Amateur", "Skilled", "Advanced", "Master", "Maestro" };
	static final int[] TEMPOS = { 2, 3, 4, 5, 15 };
	static final String[] TEMPONAMES = { "Slow", "Medium slow", "Normal (default)", "Medium fast", "Fast" };
	/* The canvas's categories by index, and the labels of their answers */
	static final String[] CATEGORIES = { null, null, null, null, null, "Individual scales", "Groups of scales",
			"Triad Chords", "Seventh Chords", "9th,11th,13th,sus4", "Consonance diss..", "Individual intervals" };
	static final String[] ANSWERS = { null, null, null, null, null,
			"Ionian,Dorian,Phrygian,Lydian,Mixolydian,Aeolian,Locrian,Melodic minor,Harmonic minor", null,
			"Maj root pos.,Min root pos.,Maj 1st inv.,Min 1st inv.,Maj 2nd inv.,Min 2nd inv.",
			"Maj 7th root,Dom 7th root,Maj 7th 2nd,Dom 7th 2nd,Min 7th root,Min 7th(b5) root,Min 7th 2nd,Min 7th(b5) 2nd.",
			"Maj 9th,Maj 13th,Dom 9th,Dom 13th,9th sus4,13th sus4,Min 9th,Min 11th",
			"Sharp diss.,Mild diss.,Imperfect cons.,Perfect cons.",
			",Major 2nd,Major 3rd,Perfect 4th,Perfect 5th,Major 6th,Major 7th,Perfect 8th,Major 9th,,,Minor 2nd,Minor 3rd,,Tritone,Minor 6th,Minor 7th,,Minor 9th" };

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/stats/statmail.php", exchange -> {
			int status = 200;
			try {
				byte[] payload = exchange.getRequestBody().readAllBytes();
				System.out.println(compose(new DataInputStream(new ByteArrayInputStream(payload))));
			} catch (IOException | RuntimeException e) {
				System.out.println("Refused: " + e);
				status = 400;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		System.out.println("Statistics server stand-in on port " + args[0]);
	}

	static String compose(DataInputStream in) throws IOException {
		if (in.read() != 1)
			throw new IOException("not a statistics payload");
		String to = text(in);
		if (to.isEmpty())
			throw new IOException("no address");
		StringBuilder mail = new StringBuilder("To: " + to + "\nSubject: Ear Training statistics\n\n");
		mail.append("User: ").append(text(in)).append("\nScore: ").append(in.readInt());
		mail.append("\nTempo: ").append(tempo(in.readInt())).append("\nRank: ").append(RANKS[in.read()]);
		mail.append("\nTotal time: ").append(time(in.readInt())).append('\n');
		for (int block; (block = in.read()) != -1;) {
			int category = in.read();
			if (block == 1) {
				mail.append('\n').append(CATEGORIES[category]).append("\nTotal score: ").append(figures(in));
				mail.append("\nSessions: ").append(in.readInt()).append("\nLast tempo: ").append(tempo(in.readInt()));
				mail.append("\nTotal time: ").append(time(in.readInt() / 1000));
				mail.append("\nTime bonus: ").append(in.readInt()).append('\n');
			} else if (block == 2) {
				String[] labels = ANSWERS[category].split(",");
				for (int n = in.read(); n > 0; n--)
					mail.append(labels[in.read()]).append(": ").append(figures(in)).append('\n');
			} else
				throw new IOException("unknown block " + block);
		}
		return mail.toString();
	}

	/* Correct, total and rate */
	static String figures(DataInputStream in) throws IOException {
		return in.readInt() + "/" + in.readInt() + " (" + in.readUnsignedByte() + "%)";
	}

	static String text(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readUnsignedByte()];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	static String tempo(int value) {
		for (int i = 0; i < TEMPOS.length; i++)
			if (TEMPOS[i] == value)
				return TEMPONAMES[i];
		return TEMPONAMES[2]; /* a category never played, as View statistics shows it */
	}

	static String time(int seconds) {
		return seconds / 3600 + ":" + seconds / 60 % 60 + ":" + seconds % 60;
	}
}
