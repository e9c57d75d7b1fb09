import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs BombsApp in MicroEmulator's headless host and plays it the way a player would. */
public class Emulator {
	public interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet with the properties of the given JAD and waits for the splash's menu. */
	public static SplashMenuCanvas start(String jad) {
		// A fresh start, as in a new JVM: the game's static settings back at their defaults.
		BombsApp.instance = null;
		MinesweeperCanvas.difficulty = 0;
		MinesweeperCanvas.musicOn = MinesweeperCanvas.soundOn = MinesweeperCanvas.vibrationOn = true;
		HighScores.highscoreUploadFlag = 1;
		// The MIDlet comes up on its own; the wait below polls until its menu is ready.
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "BombsApp" });
		waitFor(new Condition() {
			public boolean holds() {
				// Checks instance first, because current() dereferences it.
				return BombsApp.instance != null && current() instanceof SplashMenuCanvas
						&& ((SplashMenuCanvas) current()).menuReady;
			}
		});
		return (SplashMenuCanvas) current();
	}

	/** Starts the MIDlet and opens the splash's menu with a key. */
	public static SplashMenuCanvas openMenu(String jad) {
		SplashMenuCanvas splash = start(jad);
		// Key 5 leaves the splash for the main menu.
		key(Canvas.KEY_NUM5);
		showing(SplashMenuCanvas.menuList);
		return splash;
	}

	/** Starts the MIDlet, opens the menu and picks New game, then waits for the board. */
	public static MinesweeperCanvas startGame() {
		openMenu("bombs.jad");
		return newGame();
	}

	/** Picks New game in the menu shown and waits for the board. */
	public static MinesweeperCanvas newGame() {
		// Text 1 is the New game entry.
		select(TextResources.getText(1));
		waitFor(new Condition() {
			public boolean holds() {
				// gameScreen may still be null just after the pick.
				return BombsApp.instance.gameScreen != null && current() == BombsApp.instance.gameScreen;
			}
		});
		return BombsApp.instance.gameScreen;
	}

	public static Displayable current() {
		return Display.getDisplay(BombsApp.instance).getCurrent();
	}

	public static void showing(final Displayable screen) {
		waitFor(new Condition() {
			public boolean holds() {
				return current() == screen;
			}
		});
	}

	public static void titled(final String title) {
		waitFor(new Condition() {
			public boolean holds() {
				return title.equals(current().getTitle());
			}
		});
	}

	static DisplayAccess host() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key press, delivered by the host to the current screen. */
	public static void key(int keyCode) {
		host().keyPressed(keyCode);
		delivered();
	}

	/** Waits until the host's event thread has handled what was sent to it so far. */
	public static void delivered() {
		// A one-element array lets the runnable set a flag that the anonymous class could not
		// reassign.
		final boolean[] done = { false };
		// Queued behind the events already sent, so it runs only after they are handled.
		Display.getDisplay(BombsApp.instance).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return done[0];
			}
		});
	}

	/** A key press on the game board, waiting for the tick that takes it. */
	public static void gameKey(final MinesweeperCanvas game, int keyCode) {
		key(keyCode);
		waitFor(new Condition() {
			public boolean holds() {
				// The tick sets pendingKey back to -1 once it has taken the key.
				return game.pendingKey == -1;
			}
		});
	}

	/** Picks the entry of the current list with the given text. */
	public static void select(String entry) {
		// Fails with a ClassCastException unless a List is showing.
		List list = (List) current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				// Setting the selection and then sending SELECT_COMMAND does what a press on the
				// entry does.
				host().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		throw new AssertionError("no menu entry " + entry);
	}

	/** Presses the command of the current screen with the given label. */
	public static void command(String label) {
		Displayable screen = current();
		try {
			// getCommands is called through reflection, with access forced.
			Method commands = Displayable.class.getDeclaredMethod("getCommands");
			commands.setAccessible(true);
			Vector all = (Vector) commands.invoke(screen);
			for (int i = 0; i < all.size(); i++) {
				Command c = (Command) all.elementAt(i);
				if (c.getLabel().equals(label)) {
					host().commandAction(c, screen);
					return;
				}
			}
		} catch (Exception e) {
			// Any reflection failure fails the test.
			throw new AssertionError(e);
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	/** All the text a form shows. */
	public static String text(Form form) {
		String text = "";
		for (int i = 0; i < form.size(); i++)
			text += ((StringItem) form.get(i)).getText();
		return text;
	}

	public static void waitFor(Condition condition) {
		// Gives up after 10 s, checking every 20 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the wait instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}
}
