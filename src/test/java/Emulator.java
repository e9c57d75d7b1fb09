import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs BombsApp in MicroEmulator's headless host and plays it the way a player would. */
public class Emulator {
	public interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet with the properties of the given JAD. */
	public static void start(String jad) {
		BombsApp.instance = null;
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "BombsApp" });
		waitFor(new Condition() {
			public boolean holds() {
				return BombsApp.instance != null && current() != null;
			}
		});
	}

	public static Displayable current() {
		return Display.getDisplay(BombsApp.instance).getCurrent();
	}

	/** A key press, delivered by the host to the current screen. */
	public static void key(int keyCode) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
	}

	public static void waitFor(Condition condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
