import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void aKeyAfterTheLogoOpensTheMainMenu() {
		Emulator.start("bombs.jad");
		Emulator.key(Canvas.KEY_NUM5);
		Emulator.showing(SplashMenuCanvas.menuList);
		assertEquals(8, SplashMenuCanvas.menuList.size());
	}
}
