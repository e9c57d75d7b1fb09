/*
 * Drives MinesweeperCanvas through the headless emulator the way a player would, and checks the
 * board arrays, cursor, clock, explosion effects, menus and high-score storage that result. play
 * fixes the board by swapping in a Random seeded with 1 and dealing again, so mineMap is the same
 * on every run and find can pick a known mine or safe cell from it. Moves go through
 * Emulator.gameKey, which waits until the tick has taken pendingKey, so the checks right after a
 * key see its effect; effects that play out over time are polled with waitFor instead. Some tests
 * write cells, the cursor or lastTickTime directly to set up a case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameTest {
	/**
	 * The game screen of the current test, set by play; tests that start the game another way
	 * leave it unset.
	 */
	MinesweeperCanvas game;

	/** Starts a game on a known board of the given difficulty. */
	void play(int difficulty) {
		// Set before the game starts, so that the board comes up at this level.
		MinesweeperCanvas.difficulty = difficulty;
		game = Emulator.startGame();
		// The seeded generator only counts once newGame deals again from it, and then mineMap
		// repeats from run to run.
		game.random = new Random(1);
		game.newGame();
	}

	/**
	 * Moves the cursor by writing its fields, then presses 5 and waits for the tick that takes the
	 * key, so the cell is settled on return.
	 */
	void reveal(int col, int row) {
		game.cursorCol = (short) col;
		game.cursorRow = (short) row;
		Emulator.gameKey(game, Canvas.KEY_NUM5);
	}

	/** The first cell, row by row, that is (or is not) a mine. */
	int[] find(boolean mine) {
		// Rows are the outer loop, so with the fixed seed the same cell comes back each time; no
		// match at all throws.
		for (int row = 0; row < game.gridRows; row++)
			for (int col = 0; col < game.gridCols; col++)
				if ((game.mineMap[col][row] == 10) == mine)
					return new int[] { col, row };
		throw new AssertionError();
	}

	/**
	 * minesLeft is private, so it is read by reflection.
	 */
	int minesLeft() throws Exception {
		Field f = MinesweeperCanvas.class.getDeclaredField("minesLeft");
		f.setAccessible(true);
		return f.getInt(game);
	}

	/**
	 * Renders one frame onto an off-screen image the size of the screen; the scroll-arrow checks
	 * read the sprite frame left by this paint.
	 */
	void paint() {
		game.paint(Image.createImage(game.screenWidth, game.screenHeight).getGraphics());
	}

	/**
	 * From cell 0,0, keys 4 and 2 push against the edges and change nothing, while 6 and 8 move
	 * one column right and one row down. The cursor sprite reaches its pixel offset of 12,12 over
	 * later ticks, so that part is polled.
	 */
	@Test
	public void cursorMovesACellAKeyAndStopsAtTheEdge() {
		play(0);
		Emulator.gameKey(game, Canvas.KEY_NUM4);
		Emulator.gameKey(game, Canvas.KEY_NUM2);
		assertEquals(0, game.cursorCol);
		assertEquals(0, game.cursorRow);
		Emulator.gameKey(game, Canvas.KEY_NUM6);
		Emulator.gameKey(game, Canvas.KEY_NUM8);
		assertEquals(1, game.cursorCol);
		assertEquals(1, game.cursorRow);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.cursorSprite.offsetX == 12 && game.cursorSprite.offsetY == 12;
			}
		});
	}

	/**
	 * A hard board starts with the arrow on frame 3. Seventeen presses of 6 take the cursor from
	 * column 0 to column 17, the last of the 18 columns that MenuTest expects at this level, and
	 * the view scrolls until a paint shows frame 2.
	 */
	@Test
	public void viewScrollsWithTheCursorToTheEdgeOfAHardBoard() {
		play(2);
		paint();
		assertEquals("more board to the right", 3, game.arrowVSprite.currentFrame);
		for (int i = 0; i < 17; i++)
			Emulator.gameKey(game, Canvas.KEY_NUM6);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				paint();
				return game.arrowVSprite.currentFrame == 2;
			}
		});
	}

	/**
	 * Revealing a safe cell copies its mineMap count into cells, starts the clock and leaves state
	 * at 0.
	 */
	@Test
	public void revealShowsTheCountAndStartsTheClock() {
		play(0);
		int[] safe = find(false);
		reveal(safe[0], safe[1]);
		assertEquals(game.mineMap[safe[0]][safe[1]], game.cells[safe[0]][safe[1]]);
		assertTrue(game.timerRunning);
		assertEquals(0, game.state);
	}

	/**
	 * Setting lastTickTime back stands in for time passing. 2300 and then another 1000 must come
	 * to at least 3300 but under 3500, so no span is counted twice. From 998500, one more 1000
	 * would pass 999 s, and elapsedMs must stop at maxTime.
	 */
	@Test
	public void clockCountsElapsedTimeOnceAndStopsAt999Seconds() {
		play(0);
		game.timerRunning = true;
		game.lastTickTime -= 2300;
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.elapsedMs >= 2300;
			}
		});
		game.lastTickTime -= 1000;
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.elapsedMs >= 3300;
			}
		});
		assertTrue(game.elapsedMs + " ms", game.elapsedMs < 3500);
		game.elapsedMs = 998500;
		game.lastTickTime -= 1000;
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.elapsedMs == MinesweeperCanvas.maxTime;
			}
		});
	}

	/**
	 * With the cursor at 0,0, key 7 turns the cell from 14 to 11 and minesLeft from 10 to 9, and
	 * pressing 5 on it leaves it at 11; key 0 brings both back.
	 */
	@Test
	public void flagTogglesAndKeepsTheCellCovered() throws Exception {
		play(0);
		Emulator.gameKey(game, Canvas.KEY_NUM7);
		assertEquals(11, game.cells[0][0]);
		assertEquals(9, minesLeft());
		reveal(0, 0);
		assertEquals(11, game.cells[0][0]);
		Emulator.gameKey(game, Canvas.KEY_NUM0);
		assertEquals(14, game.cells[0][0]);
		assertEquals(10, minesLeft());
	}

	/**
	 * Calls revealCell directly on the first zero cell, with a flag planted beside it. The flag
	 * must survive, each revealed cell must equal its mineMap value, no covered cell may touch a
	 * revealed 0, and at least one safe cell must stay covered.
	 */
	@Test
	public void zeroSpreadsToItsNeighboursAndStopsAtNumbersAndFlags() {
		play(0);
		int[] zero = null;
		for (int col = 0; col < 9 && zero == null; col++)
			for (int row = 0; row < 9 && zero == null; row++)
				if (game.mineMap[col][row] == 0)
					zero = new int[] { col, row };
		// Column 0 has no left neighbour, so the flag goes to column 1 there.
		int flagCol = zero[0] == 0 ? 1 : zero[0] - 1;
		game.cells[flagCol][zero[1]] = 11;
		game.revealCell(zero[0], zero[1]);
		assertEquals(11, game.cells[flagCol][zero[1]]);
		boolean covered = false;
		for (int col = 0; col < 9; col++)
			for (int row = 0; row < 9; row++) {
				byte cell = game.cells[col][row];
				if (cell != 14 && cell != 11)
					assertEquals(game.mineMap[col][row], cell);
				for (int c = col - 1; c <= col + 1; c++)
					for (int r = row - 1; r <= row + 1; r++)
						if (c >= 0 && r >= 0 && c < 9 && r < 9 && game.cells[c][r] == 0 && cell == 14) {
							fail("covered cell " + col + "," + row + " beside a revealed zero");
						}
				covered |= cell == 14 && game.mineMap[col][row] != 10;
			}
		assertTrue("the spread stops", covered);
	}

	/**
	 * A safe cell is marked with key 9 before a mine is revealed. Right after the hit the mine is
	 * 12, the marked cell 13, the big bomb on frame 1, five particles are out and state is 1. Once
	 * state turns 2 both effect lists are empty and every other mine shows 10; pressing 5 then
	 * returns to the menu.
	 */
	@Test
	public void revealingAMineLosesOnceTheExplosionIsOver() {
		play(0);
		int[] safe = find(false), mine = find(true);
		game.cursorCol = (short) safe[0];
		game.cursorRow = (short) safe[1];
		Emulator.gameKey(game, Canvas.KEY_NUM9);
		reveal(mine[0], mine[1]);
		assertEquals(12, game.cells[mine[0]][mine[1]]);
		assertEquals(13, game.cells[safe[0]][safe[1]]);
		assertEquals(1, game.bigBombSprite.currentFrame);
		assertEquals(5, game.particles.size());
		assertEquals(1, game.state);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.state == 2;
			}
		});
		assertTrue(game.particles.isEmpty() && game.sprites.isEmpty());
		for (int col = 0; col < 9; col++)
			for (int row = 0; row < 9; row++)
				if (game.mineMap[col][row] == 10 && (col != mine[0] || row != mine[1]))
					assertEquals(10, game.cells[col][row]);
		Emulator.key(Canvas.KEY_NUM5);
		Emulator.showing(SplashMenuCanvas.menuList);
	}

	/**
	 * Soft key -6 opens the menu over a game, and its command text 13 returns to the same board
	 * with the revealed cell kept. Soft key -7 opens it too, and New game there covers the cell
	 * again and stops the clock.
	 */
	@Test
	public void softKeyOpensTheMenuWhoseBackResumesAndNewGameDealsAgain() {
		play(0);
		int[] safe = find(false);
		reveal(safe[0], safe[1]);
		Emulator.key(-6);
		Emulator.showing(SplashMenuCanvas.menuList);
		Emulator.command(TextResources.getText(13));
		Emulator.showing(game);
		assertEquals(game.mineMap[safe[0]][safe[1]], game.cells[safe[0]][safe[1]]);
		Emulator.key(-7);
		Emulator.showing(SplashMenuCanvas.menuList);
		Emulator.select(TextResources.getText(1));
		Emulator.showing(game);
		assertEquals(14, game.cells[safe[0]][safe[1]]);
		assertFalse(game.timerRunning);
	}

	/**
	 * A press at y 5 queues no key and reveals nothing. A press at y 112 reveals the cell under
	 * the cursor, which this test placed on a safe cell.
	 */
	@Test
	public void tapOnTheBoardRevealsTheCellUnderTheCursorAndATapBesideItDoesNot() {
		play(0);
		int[] safe = find(false);
		game.cursorCol = (short) safe[0];
		game.cursorRow = (short) safe[1];
		Emulator.host().pointerPressed(50, 5);
		Emulator.delivered();
		assertEquals("top panel", -1, game.pendingKey);
		assertEquals(14, game.cells[safe[0]][safe[1]]);
		Emulator.host().pointerPressed(50, 112);
		Emulator.delivered();
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return game.cells[safe[0]][safe[1]] != 14;
			}
		});
	}

	/**
	 * Draws a Sprite named twoslices into a 1x1 image and expects the red slice, not the blue one,
	 * in the pixel read back.
	 */
	@Test
	public void aSpriteFrameMayShowASliceOfItsSheetPastItsFrameCount() throws Exception {
		Emulator.startGame();
		// A 2x1 sheet of 1x1 cells, blue then red, with one frame that shows the red slice.
		Sprite sprite = new Sprite("twoslices");
		Image image = Image.createImage(1, 1);
		sprite.draw(image.getGraphics(), 0, 0);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		// The alpha byte is masked off, so only the colour is compared.
		assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
	}

	/**
	 * Each still-covered safe cell is revealed in turn, with state 0 checked before each, so the
	 * win comes on the last one. After the win every mine shows 11 and minesLeft is 0. Key 5 opens
	 * the name form; saving "Ann" and pressing command text 12 on the screen titled text 26 shows
	 * the local table with Ann first.
	 */
	@Test
	public void revealingTheLastSafeCellWinsAndTheNewRecordIsSavedUnderTheName() throws Exception {
		play(0);
		for (int col = 0; col < 9; col++)
			for (int row = 0; row < 9; row++)
				if (game.mineMap[col][row] != 10 && game.cells[col][row] == 14) {
					assertEquals(0, game.state);
					reveal(col, row);
				}
		assertEquals(3, game.state);
		for (int col = 0; col < 9; col++)
			for (int row = 0; row < 9; row++)
				if (game.mineMap[col][row] == 10)
					assertEquals(11, game.cells[col][row]);
		assertEquals(0, minesLeft());
		Emulator.key(Canvas.KEY_NUM5);
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() instanceof Form;
			}
		});
		TextField name = (TextField) ((Form) Emulator.current()).get(0);
		name.setString("Ann");
		Emulator.command(TextResources.getText(11));
		Emulator.titled(TextResources.getText(26));
		Emulator.command(TextResources.getText(12));
		Emulator.showing(BombsApp.instance.highScores.scoreForm);
		assertTrue(Emulator.text(BombsApp.instance.highScores.scoreForm).contains("1. Ann"));

		// Record 1 starts with an int and a UTF string, which must hold the winning time and the
		// name. A fresh HighScores must read Ann back as the first name and as the player name.
		RecordStore store = RecordStore.openRecordStore("Bombs HighScore", false);
		DataInputStream easy = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(game.elapsedMs, easy.readInt());
		assertEquals("Ann", easy.readUTF());
		store.closeRecordStore();
		HighScores next = new HighScores(BombsApp.instance);
		assertEquals("Ann", next.names[0][0][0]);
		assertEquals("Ann", next.playerName);
	}
}
