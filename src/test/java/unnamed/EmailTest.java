/*
 * Starts an HTTP server on the loopback address and points the JVM's HTTP proxy at it, so the
 * app's statistics POSTs arrive at its handler. The handler keeps each request body in posts and
 * answers with the shared status. The tests then drive the email screens and decode the posted
 * payload field by field.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/* Email statistics through Java's HTTP proxy to a server of the test's own on this machine */
public class EmailTest extends Emulator {

	/**
	 * A Vector, because the handler adds to it on the server's own thread while the test thread
	 * reads it.
	 */
	static final List<byte[]> posts = new Vector<>();
	/**
	 * Read by the handler on each request; a test that changes it must set it back to 200 for the
	 * tests after it.
	 */
	static int status = 200;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/stats/statmail.php", exchange -> {
			posts.add(exchange.getRequestBody().readAllBytes());
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		// With these set, the app's plain HTTP requests go to this server whatever host their URL
		// names, and the handler serves the path they ask for.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	static void email(String command, String... categories) throws Exception {
		choose("Statistics", "View/email stats");
		choose(categories);
		choose("Email statistics");
		shown(TextBox.class).setString("ann@example.org");
		command(command);
		shown(EarTrainingCanvas.class);
		waitFor(() -> canvas.screenState == MENU);
		// After sending or cancelling, the app shows menu 14; the two LEFT presses must lead back
		// to the main menu, 1.
		assertEquals(14, canvas.menuId);
		press(LEFT, LEFT);
		assertEquals(1, canvas.menuId);
	}

	static String text(DataInputStream in) throws Exception {
		// A one-byte length, then that many ISO-8859-1 bytes, one per character, so a name with an
		// accented letter reads back unchanged.
		byte[] b = new byte[in.read()];
		in.readFully(b);
		return new String(b, "ISO-8859-1");
	}

	@Test
	public void emailPostsTheChosenCategories() throws Exception {
		SettingsTest.enterName("Zoé");
		email("OK", "Seventh chords", "Consonance diss..");
		assertEquals(1, posts.size());
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(posts.get(0)));
		assertEquals(1, in.read());
		assertEquals("ann@example.org", text(in));
		assertEquals("Zoé", text(in));
		assertEquals(canvas.score, in.readInt());
		// Tempo value 4, the normal tempo.
		assertEquals(4, in.readInt());
		in.skip(5); /* rank, seconds */
		StringBuilder blocks = new StringBuilder();
		for (int block; (block = in.read()) != -1;) {
			int category = in.read();
			blocks.append(block + "." + category + " ");
			// A block of kind 1 holds 25 bytes (correct, total, a rate byte, sessions, tempo, time
			// and bonus: 6 ints of 4 and 1 byte); a block of kind 2 starts with a count of entries
			// of 10 bytes each, an index byte plus the 9 bytes of the figures.
			in.skip(block == 1 ? 25 : in.read() * 10);
		}
		// Each chosen category, 8 then 10, gets a block of kind 1 followed by one of kind 2.
		assertEquals("1.8 2.8 1.10 2.10 ", blocks.toString());
	}

	@Test
	public void aServerErrorLeavesTheAppWorking() throws Exception {
		// A 500 answer must still leave one recorded post, and the Help screen (state 9) must
		// still open and close.
		status = 500;
		int before = posts.size();
		email("OK", "All statistics");
		assertEquals(before + 1, posts.size());
		status = 200;
		choose("Help");
		assertEquals(9, canvas.screenState);
		press(DOWN);
	}

	@Test
	public void cancelSendsNothing() throws Exception {
		int before = posts.size();
		email("Cancel", "All statistics");
		// Gives any post that the app might send on its own thread time to arrive before the count
		// is compared.
		Thread.sleep(500);
		assertEquals(before, posts.size());
	}
}
