/*
 * Checks that the app opens on the splash screen, then shows the main menu, and that Help opens
 * and closes with one DOWN press.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends Emulator {

	@Test
	public void splashGivesWayToTheMainMenu() throws Exception {
		assertEquals(SPLASH, firstScreen);
		assertEquals(MENU, canvas.screenState);
		assertEquals(1, canvas.menuId);
		assertEquals("Quit", canvas.menuItems[1][7]);
		choose("Help");
		assertEquals(9, canvas.screenState);
		press(DOWN);
		assertEquals(MENU, canvas.screenState);
	}
}
