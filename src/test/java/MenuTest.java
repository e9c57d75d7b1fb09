/*
 * Walks the main menu in the emulator and checks that settings chosen there reach the game and the
 * settings record store, that the score, help and about screens show their texts, and that Exit
 * ends the MIDlet and its timers. choose picks an entry, changes the form's choice group directly,
 * then leaves with command text 13, and the tests expect that to store the choice. setting reads
 * the first byte of a record in that store: record 1 for the option bits, record 2 for the
 * difficulty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
	/**
	 * Opened without creating it, so the call fails if the menu has not stored anything yet.
	 */
	static byte setting(int record) throws Exception {
		RecordStore store = RecordStore.openRecordStore("settings", false);
		byte value = store.getRecord(record)[0];
		store.closeRecordStore();
		return value;
	}

	static SplashMenuCanvas openMenu() {
		return Emulator.openMenu("bombs.jad");
	}

	/** Picks the menu entry, sets one choice of its form's group and leaves with the form's command. */
	static void choose(int entry, Form form, ChoiceGroup group, int index, boolean selected) {
		Emulator.select(TextResources.getText(entry));
		Emulator.showing(form);
		group.setSelectedIndex(index, selected);
		Emulator.command(TextResources.getText(13));
		Emulator.showing(SplashMenuCanvas.menuList);
	}

	static void newGame(int cols, int mines) {
		MinesweeperCanvas game = Emulator.newGame();
		assertEquals(cols, game.gridCols);
		assertEquals(mines, game.mines);
	}

	/**
	 * Choosing difficulty 2 stores 2 and the next New game deals 18 columns with 50 mines.
	 * Choosing 1 from the menu opened over that game with soft key -6 stores 1 and deals 14
	 * columns with 30 mines.
	 */
	@Test
	public void difficultyIsStoredAndDealsTheNextBoardFromBothMenus() throws Exception {
		openMenu();
		assertEquals(0, SplashMenuCanvas.difficultyGroup.getSelectedIndex());
		choose(2, SplashMenuCanvas.difficultyForm, SplashMenuCanvas.difficultyGroup, 2, true);
		assertEquals(2, setting(2));
		newGame(18, 50);

		Emulator.key(-6);
		Emulator.showing(SplashMenuCanvas.menuList);
		choose(2, SplashMenuCanvas.difficultyForm, SplashMenuCanvas.difficultyGroup, 1, true);
		assertEquals(1, setting(2));
		newGame(14, 30);
	}

	/**
	 * Clearing choice 0 takes the stored byte from 7 to 6 and stops sounds[2], and setting it
	 * again restarts it. Clearing choices 1 and 2 leaves 1, so choice i is the bit 1 << i. With
	 * those two off, stepping on mines until play ends must print no play or vibrate line.
	 */
	@Test
	public void optionsAreStoredMusicFollowsAndSoundAndVibrationStayOff() throws Exception {
		openMenu();
		choose(5, SplashMenuCanvas.optionsForm, SplashMenuCanvas.optionsGroup, 0, false);
		assertEquals(6, setting(1));
		assertEquals(com.nokia.mid.sound.Sound.SOUND_STOPPED, MinesweeperCanvas.sounds[2].getState());
		choose(5, SplashMenuCanvas.optionsForm, SplashMenuCanvas.optionsGroup, 0, true);
		assertFalse(com.nokia.mid.sound.Sound.SOUND_STOPPED == MinesweeperCanvas.sounds[2].getState());

		newGame(9, 10);
		MinesweeperCanvas game = BombsApp.instance.gameScreen;
		Emulator.key(-6);
		Emulator.showing(SplashMenuCanvas.menuList);
		choose(5, SplashMenuCanvas.optionsForm, SplashMenuCanvas.optionsGroup, 1, false);
		choose(5, SplashMenuCanvas.optionsForm, SplashMenuCanvas.optionsGroup, 2, false);
		assertEquals(1, setting(1));
		Emulator.command(TextResources.getText(13));
		Emulator.showing(game);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			// cell runs over the 9x9 board row by row as column cell % 9 and row cell / 9 (cell 20
			// is column 2, row 2), and 5 is pressed on each mine until state leaves 0.
			for (int cell = 0; game.state == 0; cell++)
				if (game.mineMap[cell % 9][cell / 9] == 10) {
					game.cursorCol = (short) (cell % 9);
					game.cursorRow = (short) (cell / 9);
					Emulator.gameKey(game, Canvas.KEY_NUM5);
				}
		} finally {
			System.setOut(out);
		}
		assertEquals(1, game.state);
		assertFalse(printed.toString(), printed.toString().contains("play") || printed.toString().contains("vibrate"));
	}

	/**
	 * A fresh start stores 7 and 0. After 5 and 2 are written, a new SplashMenuCanvas reads them
	 * back: 5 holds bits 1 and 4, so music and vibration are on and sound is off, and both choice
	 * groups match.
	 */
	@Test
	public void aNewStartReadsTheStoredSettingsBack() throws Exception {
		openMenu();
		assertEquals(7, setting(1));
		assertEquals(0, setting(2));
		RecordStore store = RecordStore.openRecordStore("settings", false);
		store.setRecord(1, new byte[] { 5 }, 0, 1);
		store.setRecord(2, new byte[] { 2 }, 0, 1);
		store.closeRecordStore();
		new SplashMenuCanvas(BombsApp.instance, false);
		assertTrue(MinesweeperCanvas.musicOn && !MinesweeperCanvas.soundOn && MinesweeperCanvas.vibrationOn);
		assertEquals(2, MinesweeperCanvas.difficulty);
		assertEquals(2, SplashMenuCanvas.difficultyGroup.getSelectedIndex());
		assertFalse(SplashMenuCanvas.optionsGroup.isSelected(1));
	}

	/**
	 * The local table opens at Easy with ten default entries under text 23, from 100.000 to
	 * 280.000 secs. Command text 14 steps to Normal, Hard and back to Easy, each one polled until
	 * the form shows it.
	 */
	@Test
	public void highScoresStartAtEasyAndNextLevelCycles() {
		openMenu();
		Emulator.select(TextResources.getText(3));
		HighScores scores = BombsApp.instance.highScores;
		Emulator.showing(scores.scoreForm);
		String easy = Emulator.text(scores.scoreForm);
		assertTrue(easy, easy.startsWith("-Easy-\n1. " + TextResources.getText(23) + "\n  100.000 secs"));
		assertTrue(easy, easy.endsWith("10. " + TextResources.getText(23) + "\n  280.000 secs\n"));
		String[] levels = { "-Normal-", "-Hard-", "-Easy-" };
		for (final String level : levels) {
			Emulator.command(TextResources.getText(14));
			Emulator.waitFor(new Emulator.Condition() {
				public boolean holds() {
					return Emulator.text(BombsApp.instance.highScores.scoreForm).startsWith(level);
				}
			});
		}
		Emulator.command(TextResources.getText(13));
		Emulator.showing(SplashMenuCanvas.menuList);
	}

	@Test
	public void helpAndAboutShowTheirTexts() {
		openMenu();
		Emulator.select(TextResources.getText(6));
		Emulator.showing(SplashMenuCanvas.helpForm);
		assertEquals(TextResources.getText(15), Emulator.text(SplashMenuCanvas.helpForm));
		Emulator.command(TextResources.getText(13));
		Emulator.showing(SplashMenuCanvas.menuList);
		Emulator.select(TextResources.getText(7));
		Emulator.showing(SplashMenuCanvas.aboutForm);
		assertEquals("Bombs\n1.0.0\n" + TextResources.getText(16), Emulator.text(SplashMenuCanvas.aboutForm));
		Emulator.command(TextResources.getText(13));
		Emulator.showing(SplashMenuCanvas.menuList);
	}

	/**
	 * Picks entry text 8 and waits for BombsApp.instance to become null. A cancelled Timer throws
	 * IllegalStateException on schedule, so reaching the AssertionError means this timer still
	 * runs.
	 */
	static void exits(Timer timer) {
		Emulator.select(TextResources.getText(8));
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return BombsApp.instance == null;
			}
		});
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 1000);
			throw new AssertionError("the timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	/**
	 * Once from the menu right after start, and once from the menu opened with soft key -7 over a
	 * game, checking the timer the game ran with.
	 */
	@Test
	public void exitEndsTheMidletAndItsTimersFromBothMenus() {
		exits(openMenu().timer);
		Emulator.startGame();
		Timer ticks = BombsApp.instance.timer;
		Emulator.key(-7);
		Emulator.showing(SplashMenuCanvas.menuList);
		exits(ticks);
	}
}
