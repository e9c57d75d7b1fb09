import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void aKeyAfterTheLogoOpensTheMainMenu() {
		Emulator.start("bombs.jad");
		final SplashMenuCanvas splash = (SplashMenuCanvas) Emulator.current();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return splash.menuReady;
			}
		});
		Emulator.key(Canvas.KEY_NUM5);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() == SplashMenuCanvas.menuList;
			}
		});
		assertEquals(8, SplashMenuCanvas.menuList.size());
	}
}
