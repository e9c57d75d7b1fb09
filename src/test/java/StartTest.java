/*
 * Checks that a key after the logo opens an eight-entry main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void aKeyAfterTheLogoOpensTheMainMenu() {
		Emulator.openMenu("bombs.jad");
		assertEquals(8, SplashMenuCanvas.menuList.size());
	}
}
