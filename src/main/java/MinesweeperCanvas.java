/*
 * Runs a minesweeper game on a full-screen canvas, and also handles the commands of the menu and
 * option screens. newGame sizes the board and viewport for the chosen difficulty, and
 * generateBoard places random mines and stores each cell's neighbour count. keyPressed and
 * pointerPressed only store a code in pendingKey. Each tick() call passes that code to handleKey,
 * advances a 50 ms game clock, eases the cursor and viewport, updates the timer and effects, and
 * repaints. cells holds what the player sees and mineMap holds the truth; handleKey and revealCell
 * copy values from mineMap into cells as tiles are uncovered.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MinesweeperCanvas extends FullCanvas implements CommandListener {
	/**
	 * Upper bound for elapsedMs in milliseconds, so the shown seconds never exceed 999, which fits
	 * three 10-pixel digit images.
	 */
	public static int maxTime = 999000;

	public static byte difficultyCount = 3;
	/**
	 * Indexed by difficulty, in step with gridWidths and gridHeights; newGame reads all three with
	 * the same index, so each needs difficultyCount entries.
	 */
	public static byte[] mineCounts = { 10, 30, 50 };
	public static byte[] gridWidths = { 9, 14, 18 };
	public static byte[] gridHeights = { 9, 14, 18 };

	public int mines;
	public int gridCols;
	public int gridRows;
	/**
	 * Visible state per cell, indexed [column][row]: 14 covered, 11 flagged, 0 to 8 an uncovered
	 * count, 10 a revealed mine, 12 the mine that exploded, and 13 a flag that was wrong. Values
	 * other than 14 are also indexes into tiles.
	 */
	public byte[][] cells;
	/**
	 * Hidden truth per cell: 10 for a mine, otherwise the number of mines among its up to eight
	 * neighbours.
	 */
	public byte[][] mineMap;

	public static boolean vibrationOn = true;
	public static boolean soundOn = true;
	public static boolean musicOn = true;

	/**
	 * Static and stored in the settings record store; newGame copies it into difficultyIndex, so
	 * choosing another difficulty changes only the next board.
	 */
	public static int difficulty = 0;

	// Digit images for time / mines
	private PixelImage[] digits;

	// Screen dimensions
	public short screenWidth;
	public short screenHeight;

	// The board's position, dimensions, and scroll position
	private int boardLeft; // leftmost pixel of the board on screen
	private int boardTop; // topmost pixel of the board on screen

	private int viewWidth; // width of the scrollable viewport
	private int viewHeight; // height of the scrollable viewport

	private int viewCenterX; // horizontal center of the viewport
	private int viewCenterY; // vertical center of the viewport

	private int mapWidth; // full board width in pixels
	private int mapHeight; // full board height in pixels

	private int scrollX; // current horizontal scroll offset (negative when scrolled right)
	private int scrollY; // current vertical scroll offset (negative when scrolled down)

	private int scrollMaxX; // right edge of the scrollable region(scrollX + mapWidth)
	private int scrollMaxY; // bottom edge of the scrollable region(scrollY + mapHeight)

	// Background area below the top panel
	private int panelWidth;
	private int panelBodyHeight;
	private int panelX;
	private int panelHeight;

	/**
	 * Half of a 12-pixel cell, so that cell column times 12 plus this offset gives the cell's
	 * centre for the scrolling checks.
	 */
	private short cursorOffsetX;
	private short cursorOffsetY;

	public Random random = new Random();
	private Font font;

	// Sprites
	public Sprite arrowHSprite;
	public Sprite arrowVSprite;
	public Sprite cursorSprite;
	public Sprite sparkSprite;
	public Sprite explosionSprite;
	public Sprite smokeSprite;
	public Sprite debrisSprite;
	public Sprite bigBombSprite; // Bomb icon at bottom-right

	// Tiles for covered cells, one per difficulty
	private PixelImage[] coverTiles;
	// Tiles
	private PixelImage[] tiles;
	// Toppanel
	private Image topPanelImage;
	// Gameover message
	private Image gameOverImage;
	// You won message
	private Image clearedImage;
	// Tile for mine counter
	private Image leftPanelImage;
	// Difficulty icons on top panel
	private Image[] difficultyImages;

	private Command backCommand = new Command(TextResources.getText(13),
			Command.BACK, 1);

	private BombsApp midlet;
	private byte[] buffer = new byte[2];

	// 0 = playing
	// 1 = game over, mine explosion running
	// 2 = game over waiting for key to return
	// 3 = game won
	public byte state;

	private int minesLeft;

	/**
	 * Grows only in steps of at least one second of wall time; paint shows it divided by 1000.
	 */
	public int elapsedMs;
	// lastInputTime is used for cursor blinking, lastTickTime for the timer
	public long lastInputTime = 0;
	public long lastTickTime = 0;

	// Flag to avoid needless redrawing of the top panel
	public boolean needsRedraw;
	// Holds latest keyPressed()
	public int pendingKey = -1;

	// Game clock, advanced by 50 ms per tick
	public long now = 0;
	public long lastSparkTime = 0;

	public short cursorCol;
	public short cursorRow;

	public int difficultyIndex = 0;
	public Vector particles = new Vector();
	public Vector sprites = new Vector();

	/**
	 * Stays false until the first reveal, so the clock does not run while the player only moves
	 * the cursor; generateBoard clears it for each new board.
	 */
	public boolean timerRunning = false;
	// Whether the high score entry has already been shown
	public boolean resultShown = false;

	public Display display;

	public static Sound[] sounds;

	/**
	 * Sets the static game links used by TimedEffect and Particle first, then registers this
	 * canvas as listener of the menu screens, loads all images and sprites, and calls newGame last
	 * because it uses cursorSprite and the sprite arrays.
	 */
	public MinesweeperCanvas(BombsApp midlet) throws Exception {
		System.gc();
		this.midlet = midlet;
		TimedEffect.game = this;
		Particle.game = this;

		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();

		display = Display.getDisplay(midlet);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		SplashMenuCanvas.difficultyForm.setCommandListener(this);
		SplashMenuCanvas.optionsForm.setCommandListener(this);
		SplashMenuCanvas.helpForm.setCommandListener(this);
		SplashMenuCanvas.menuList.setCommandListener(this);
		SplashMenuCanvas.menuList.addCommand(backCommand);

		state = 0;

		PixelImage numbers = new PixelImage("/resources/numbers.png");
		// Indexed by character code minus 45, so '-' (45) maps to 0 and '0' to '9' (48 to 57) map
		// to 3 to 12; indexes 1 and 2 stay null.
		digits = new PixelImage[13];
		for (int i = 0; i < 10; i++)
			digits[3 + i] = new PixelImage(numbers, i, 0, 10, 16);
		digits[0] = new PixelImage(numbers, 10, 0, 10, 16);

		PixelImage coverTileSheet = new PixelImage("/resources/covertiles.png");
		coverTiles = new PixelImage[difficultyCount];
		for (int i = 0; i < difficultyCount; i++)
			coverTiles[i] = new PixelImage(coverTileSheet, i, 0, 12, 12);

		PixelImage tileSheet = new PixelImage("/resources/tiles.png");
		tiles = new PixelImage[14];
		for (int i = 0; i < 14; i++)
			tiles[i] = new PixelImage(tileSheet, i, 0, 12, 12);

		// All Sprites
		arrowHSprite = new Sprite("arrowh");
		arrowVSprite = new Sprite("arrowv");
		debrisSprite = new Sprite("debris");
		explosionSprite = new Sprite("explosion");
		cursorSprite = new Sprite("cursor");
		smokeSprite = new Sprite("smoke");
		sparkSprite = new Sprite("spark");
		bigBombSprite = new Sprite("bigbomb");

		leftPanelImage = Image.createImage("/resources/left.png");
		topPanelImage = Image.createImage("/resources/toppanel.png");
		gameOverImage = Image.createImage("/resources/gameover.png");
		clearedImage = Image.createImage("/resources/cleared.png");
		difficultyImages = new Image[difficultyCount];
		for (int i = 0; i < difficultyCount; i++)
			difficultyImages[i] = Image.createImage("/resources/difficulty" + i
					+ ".png");

		// The grey background fills the full width below the top panel image.
		panelX = 0;
		panelHeight = topPanelImage.getHeight();
		panelWidth = screenWidth;
		panelBodyHeight = screenHeight - topPanelImage.getHeight();
		cursorOffsetX = 6;
		cursorOffsetY = 6;
		newGame();
	}

	/**
	 * Resetting lastTickTime keeps time spent on other screens out of elapsedMs, and needsRedraw
	 * makes the next paint draw the top panel.
	 */
	public void showNotify() {
		needsRedraw = true;
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Each character takes a 10-pixel slot. A character whose image is null draws nothing but
	 * still advances x.
	 */
	public void drawDigits(Graphics g, String digitStr, int x, int y) {
		int len = digitStr.length();

		for (int i = 0; i < len; i++) {
			if (digits[digitStr.charAt(i) - 45] != null)
				digits[digitStr.charAt(i) - 45].draw(g, x, y);
			x += 10;
		}
	}

	/**
	 * The back command restores play, with state 4 turned back into 0. The menu's OK command saves
	 * a changed difficulty, apply saves the options, and a list selection is matched by its text.
	 */
	public void commandAction(Command command, Displayable screen) {
		if (command == backCommand) {
			if (state == 4)
				state = 0;
			Display.getDisplay(midlet).setCurrent(this);
		} else if (command == SplashMenuCanvas.backCommand)
			Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.menuList);
		else if (command == SplashMenuCanvas.okCommand) {
			if (SplashMenuCanvas.difficultyGroup.getSelectedIndex() != difficulty) {
				difficulty = SplashMenuCanvas.difficultyGroup.getSelectedIndex();
				try {
					// Difficulty is kept as record 2. setRecord throws if that record does not
					// exist; the exception is ignored, so the change then lasts only in memory.
					RecordStore rec = RecordStore.openRecordStore("settings", true);
					rec.setRecord(2, new byte[] { (byte) difficulty }, 0, 1);
					rec.closeRecordStore();
				} catch (Exception e) {
				}
			}
			Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.menuList);
		} else if (command == SplashMenuCanvas.applyCommand) {
			SplashMenuCanvas.saveOptions();
			Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.menuList);
		} else if (command == List.SELECT_COMMAND) {
			// Entries are compared by their displayed text, so they must equal the TextResources
			// strings exactly.
			String selected = SplashMenuCanvas.menuList
					.getString(SplashMenuCanvas.menuList.getSelectedIndex());
			if (selected.equals(TextResources.getText(1))) {
				// Clearing pendingKey stops a key pressed before the menu opened from acting on
				// the fresh board.
				state = 0;
				pendingKey = -1;
				minesLeft = mines;
				elapsedMs = 0;
				newGame();
				Display.getDisplay(midlet).setCurrent(this);
			} else if (selected.equals(TextResources.getText(2)))
				Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.difficultyForm);
			else if (selected.equals(TextResources.getText(3)))
				midlet.highScores.enterMode((byte) 0, SplashMenuCanvas.menuList);
			else if (selected.equals(TextResources.getText(4)))
				midlet.highScores.enterMode((byte) 1, SplashMenuCanvas.menuList);
			else if (selected.equals(TextResources.getText(5)))
				Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.optionsForm);
			else if (selected.equals(TextResources.getText(6)))
				Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.helpForm);
			else if (selected.equals(TextResources.getText(7)))
				Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.aboutForm);
			else if (selected.equals(TextResources.getText(8)))
				BombsApp.quit();
		}
	}

	/**
	 * Does nothing while another screen is shown, so the game clock and effects pause there. Input
	 * is handled before movement, so a key moves the cursor target in the same tick.
	 */
	public void tick() {
		if (display.getCurrent() != this)
			return;
		now += 50;
		needsRedraw = false;

		// Handle keypressed
		if (handleKey(pendingKey)) {
			pendingKey = -1;
			cursorSprite.setFrame(0);
			lastInputTime = now;

			// Otherwise blink the cursor
		} else if (now - lastInputTime >= 300) {
			cursorSprite.nextFrame();
			lastInputTime = now;
		}

		// Sparkling star effect
		if (now - lastSparkTime >= 150) {
			sparkSprite.nextFrame();
			lastSparkTime = now;
		}

		// Move cursor smoothly
		// Coords to move cursor to
		int toX = cursorCol * 12;
		int toY = cursorRow * 12;
		// Cursor's position
		int fromX = cursorSprite.offsetX;
		int fromY = cursorSprite.offsetY;
		if (toX > fromX)
			fromX += 6;
		else if (toX < fromX)
			fromX -= 6;
		if (toY > fromY)
			fromY += 6;
		else if (toY < fromY)
			fromY -= 6;
		cursorSprite.setPosition(fromX, fromY);

		int cursorScreenX = cursorCol * 12 + cursorOffsetX;
		int cursorScreenY = cursorRow * 12 + cursorOffsetY;

		// Scrolling
		// Vertical
		if (scrollMaxY > viewHeight && cursorScreenY + scrollY > viewCenterY) {
			scrollY -= 3;
			if (scrollY <= viewHeight - mapHeight)
				scrollY = viewHeight - mapHeight;
			if (cursorScreenY + scrollY < viewCenterY)
				scrollY = viewCenterY - cursorScreenY;
			scrollMaxY = scrollY + mapHeight;
		} else if (scrollY < 0 && cursorScreenY + scrollY < viewCenterY) {
			scrollY += 3;
			if (scrollY > 0)
				scrollY = 0;
			if (cursorScreenY + scrollY > viewCenterY)
				scrollY = viewCenterY - cursorScreenY;
			scrollMaxY = scrollY + mapHeight;
		}

		// Horizontal
		if (scrollMaxX > viewWidth && cursorScreenX + scrollX > viewCenterX) {
			scrollX -= 3;
			if (scrollX <= viewWidth - mapWidth)
				scrollX = viewWidth - mapWidth;
			if (cursorScreenX + scrollX < viewCenterX)
				scrollX = viewCenterX - cursorScreenX;
			scrollMaxX = scrollX + mapWidth;
		} else if (scrollX < 0 && cursorScreenX + scrollX < viewCenterX) {
			scrollX += 3;
			if (scrollX > 0)
				scrollX = 0;
			if (cursorScreenX + scrollX > viewCenterX)
				scrollX = viewCenterX - cursorScreenX;
			scrollMaxX = scrollX + mapWidth;
		}

		if (timerRunning && state == 0) {
			long now = System.currentTimeMillis();
			int increment = (int) (now - lastTickTime);
			// The timer only moves once at least 1000 ms have passed, and then adds the full
			// amount. For example, 1350 ms since lastTickTime adds 1350.
			if (increment / 1000 >= 1) {
				elapsedMs += increment;
				// The whole increment was added, so the clock counts on from now and loses no time.
				lastTickTime = now;
				needsRedraw = true;
				if (elapsedMs > maxTime)
					elapsedMs = maxTime;
			}
		}

		// Update sprites
		TimedEffect tempSprite;
		int i = 0;
		int num = sprites.size();
		while (i < num) {
			tempSprite = (TimedEffect) sprites.elementAt(i);
			tempSprite.update();
			if (!tempSprite.alive) {
				sprites.removeElementAt(i);
				num--;
			} else
				i++;
		}

		Particle tempParticle;
		i = 0;
		num = particles.size();
		while (i < num) {
			tempParticle = (Particle) particles.elementAt(i);
			tempParticle.update();
			if (!tempParticle.alive) {
				particles.removeElementAt(i);
				num--;
			} else
				i++;
		}

		// The game-over screen appears only after every explosion sprite and particle has
		// finished.
		if (state == 1 && particles.size() == 0 && sprites.size() == 0) {
			state = 2;
			playSound(0, 1);
		}
		repaint();
		// Waits for paint to finish before tick returns, so a frame is drawn before the state
		// changes again.
		serviceRepaints();
	}

	/**
	 * Also called from the constructor, before a display is set.
	 */
	public void newGame() {
		this.mines = mineCounts[difficulty];
		this.gridCols = gridWidths[difficulty];
		this.gridRows = gridHeights[difficulty];

		cursorCol = cursorRow = 0;
		cursorSprite.setPosition(0, 0);

		minesLeft = mines;
		difficultyIndex = difficulty;

		cells = new byte[gridCols][gridRows];
		mineMap = new byte[gridCols][gridRows];

		mapWidth = 12 * gridCols;
		mapHeight = 12 * gridRows;

		// Center boards smaller than the viewport
		if (mapWidth >= 96) {
			viewWidth = 96;
			boardLeft = 8;
		} else {
			viewWidth = mapWidth;
			boardLeft = 8 + (96 - viewWidth) / 2;
		}
		if (mapHeight >= 96) {
			viewHeight = 96;
			boardTop = 24;
		} else {
			viewHeight = mapHeight;
			boardTop = 24 + (96 - viewHeight) / 2;
		}
		viewCenterX = viewWidth / 2;
		viewCenterY = viewHeight / 2;

		// Centres the view on the cursor and then clamps it. The cursor starts at 0, so 48 - 0 - 6
		// = 42 is clamped to 0.
		scrollX = viewCenterX - cursorSprite.offsetX - cursorOffsetX;
		if (scrollX > 0)
			scrollX = 0;
		else if (scrollX < viewWidth - mapWidth)
			scrollX = viewWidth - mapWidth;

		scrollY = viewCenterY - cursorSprite.offsetY - cursorOffsetY;
		if (scrollY > 0)
			scrollY = 0;
		else if (scrollY < viewHeight - mapHeight)
			scrollY = viewHeight - mapHeight;

		scrollMaxX = scrollX + mapWidth;
		scrollMaxY = scrollY + mapHeight;
		generateBoard();
	}

	/**
	 * Fills cells with 14 (covered) and mineMap with -1 first, so mine placement can test for 10
	 * against a known value.
	 */
	public void generateBoard() {
		particles.removeAllElements();
		sprites.removeAllElements();
		bigBombSprite.setFrame(0);
		timerRunning = false;

		for (int x = 0; x < gridCols; x++) {
			for (int y = 0; y < gridRows; y++) {
				cells[x][y] = 14;
				mineMap[x][y] = -1;
			}
		}

		int count = mines;
		int pos;
		// Picks random cells and counts only cells that were not already mines. The loop ends
		// because each difficulty has fewer mines than cells, at most 50 of 324.
		while (count > 0) {
			pos = Math.abs(random.nextInt()) % (gridCols * gridRows);
			// Maps the flat index into column and row. On a 9-column board, pos 40 gives column 4,
			// row 4.
			int x = pos % gridCols;
			int y = pos / gridCols;
			if (mineMap[x][y] != 10) {
				mineMap[x][y] = 10;
				count--;
			}
		}

		// Counts mines in the 3 by 3 block around each safe cell, skipping positions outside the
		// grid.
		for (int x = 0; x < gridCols; x++)
			for (int y = 0; y < gridRows; y++)
				if (mineMap[x][y] != 10) {
					count = 0;
					// Check neighbors for mines
					for (int x2 = x - 1; x2 <= x + 1; x2++)
						for (int y2 = y - 1; y2 <= y + 1; y2++)
							if (x2 >= 0 && y2 >= 0 && x2 < gridCols && y2 < gridRows)
								if (mineMap[x2][y2] == 10)
									count++;
					mineMap[x][y] = (byte) count;
				}
		// Restarts the wall-clock reference, so the first timer step counts from the new board.
		lastTickTime = System.currentTimeMillis();
	}

	/**
	 * Draws only the columns and rows inside the viewport; the clip set in paint hides partly
	 * visible edge tiles. Example: scrollX -30 gives startX 2 and endX 10, and the first tile is
	 * drawn at -30 % 12 + 8 = 2.
	 */
	public void drawBoard(Graphics g) {
		short startX = (short) (-scrollX / 12);
		short startY = (short) (-scrollY / 12);
		if (startX < 0)
			startX = 0;
		if (startY < 0)
			startY = 0;
		// End of viewport for board
		short endX = (short) (startX + viewWidth / 12);
		short endY = (short) (startY + viewHeight / 12);
		if (endX >= gridCols)
			endX = (short) (gridCols - 1);
		if (endY >= gridRows)
			endY = (short) (gridRows - 1);

		// Pixel position of the first visible tile
		int offsetX;
		if (scrollX < 0)
			offsetX = scrollX % 12 + boardLeft;
		else
			offsetX = scrollX + boardLeft;
		int offsetY;
		if (scrollY < 0)
			offsetY = scrollY % 12 + boardTop;
		else
			offsetY = scrollY + boardTop;

		for (short y = startY; y <= endY; y++) {
			int posX = offsetX;
			for (short x = startX; x <= endX; x++) {
				// A covered cell uses the difficulty's cover tile. A flag is drawn on top of a
				// cover tile, and every other value selects its tile directly.
				if (cells[x][y] == 14)
					coverTiles[difficultyIndex].draw(g, posX, offsetY);
				else if (cells[x][y] == 11) {
					coverTiles[difficultyIndex].draw(g, posX, offsetY);
					tiles[11].draw(g, posX, offsetY);
				} else
					tiles[cells[x][y]].draw(g, posX, offsetY);
				posX += 12;
			}
			offsetY += 12;
		}
	}

	/**
	 * Draws in order: background, the clipped board, its double border, the top panel, scroll
	 * arrows, the bomb icon and cursor, the mine counter, effects, then any end-of-game message.
	 */
	public void paint(Graphics g) {
		// Background below the top panel
		g.setColor(167, 167, 167);
		g.fillRect(panelX, panelHeight, panelWidth, panelBodyHeight);

		// The clip includes the 2-pixel border, so the board cannot draw over the arrows or
		// panels.
		g.setClip(boardLeft - 2, boardTop - 2, viewWidth + 4,
				viewHeight + 4);
		drawBoard(g);

		// Board border
		g.setColor(0x000000);
		g.drawRect(boardLeft - 1, boardTop - 1, viewWidth + 1,
				viewHeight + 1);
		g.drawRect(boardLeft - 2, boardTop - 2, viewWidth + 3,
				viewHeight + 3);

		g.setClip(0, 0, screenWidth, screenHeight);

		// Prints timer
		if (state == 1 || needsRedraw) {
			g.drawImage(topPanelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(difficultyImages[difficulty], 3, 4, Graphics.TOP
					| Graphics.LEFT);

			String elapsedSeconds = elapsedMs / 1000 + "";
			// The digits are right-aligned so they end at x 125. For example, "42" starts at 125 -
			// 20 = 105.
			drawDigits(g, elapsedSeconds, 125 - 10 * elapsedSeconds.length(), 1);
		}

		// Each arrow shows frame 0 or 2 when the board is at that edge, and frame 1 or 3 when more
		// board lies beyond it.
		if (scrollY == 0)
			arrowHSprite.setFrame(0);
		else
			arrowHSprite.setFrame(1);
		int arrowX = boardLeft + (viewWidth - arrowHSprite.getWidth()) / 2;
		arrowHSprite.draw(g, arrowX, boardTop - arrowHSprite.getHeight() - 2);

		if (scrollMaxY == viewHeight) // Scrolled to the bottom edge
			arrowHSprite.setFrame(2);
		else
			arrowHSprite.setFrame(3);
		arrowHSprite.draw(g, arrowX, boardTop + viewHeight + 2);

		if (scrollX == 0)
			arrowVSprite.setFrame(0);
		else
			arrowVSprite.setFrame(1);
		int arrowY = boardTop + (viewHeight - arrowVSprite.getHeight()) / 2;
		arrowVSprite.draw(g, boardLeft - arrowVSprite.getWidth() - 2, arrowY);

		if (scrollMaxX == viewWidth) // Scrolled to the right edge
			arrowVSprite.setFrame(2);
		else
			arrowVSprite.setFrame(3);
		arrowVSprite.draw(g, boardLeft + viewWidth + 2, arrowY);

		bigBombSprite.draw(g, 108, 110);

		// The cursor is drawn relative to the scrolled board origin, shifted 2 pixels up and left.
		if (state == 0) {
			cursorSprite.draw(g, scrollX + boardLeft - 2, scrollY + boardTop - 2);
			sparkSprite.draw(g, 123, 109);
		}

		g.drawImage(leftPanelImage, 108, 95, Graphics.TOP | Graphics.LEFT);
		// Centred over the counter image. The counter can go below zero when there are more flags
		// than mines, and then it is drawn with the '-' image.
		String markedLeft = minesLeft + "";
		drawDigits(
				g,
				markedLeft,
				108 + (leftPanelImage.getWidth() - 10 * markedLeft.length()) / 2, 78);

		int num = sprites.size();
		for (int i = 0; i < num; i++)
			((TimedEffect) sprites.elementAt(i)).draw(g, 0, 0);

		num = particles.size();
		for (int i = 0; i < num; i++)
			((Particle) particles.elementAt(i)).draw(g, 0, 0);

		// State 2 shows the game-over image and state 3 the cleared image, both centred on the
		// viewport.
		if (state == 2)
			g.drawImage(gameOverImage, boardLeft + viewWidth / 2, boardTop
					+ viewHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		else if (state == 3)
			g.drawImage(clearedImage, boardLeft + viewWidth / 2, boardTop
					+ viewHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Only the latest key before the next tick is kept, because each press overwrites pendingKey.
	 * Both soft keys open the menu, and 7, 9 and 0 toggle a flag.
	 */
	public void keyPressed(int keyCode) {
		switch (keyCode) {
			// Soft keys
			case -7:
			case -6:
				pendingKey = -6;
				break;
			case KEY_NUM2:
				pendingKey = Canvas.UP;
				break;
			case KEY_NUM6:
				pendingKey = Canvas.RIGHT;
				break;
			case KEY_NUM8:
				pendingKey = Canvas.DOWN;
				break;
			case KEY_NUM4:
				pendingKey = Canvas.LEFT;
				break;
			case KEY_NUM5:
				pendingKey = Canvas.FIRE;
				break;
			case KEY_NUM9:
			case KEY_NUM7:
			case KEY_NUM0:
				pendingKey = 10; // Mark as mine
				break;
			default:
				pendingKey = getGameAction(keyCode);
		}
	}

	/**
	 * A tap anywhere on the board acts as FIRE on the cursor's cell, not on the cell that was
	 * tapped.
	 */
	public void pointerPressed(int x, int y) {
		if (x >= boardLeft + scrollX && x < boardLeft + scrollMaxX
				&& y >= boardTop + scrollY && y < boardTop + scrollMaxY)
			pendingKey = Canvas.FIRE;
	}

	/**
	 * Returning true tells tick the key was used. Some branches test the field pendingKey rather
	 * than keyCode; tick passes the same value.
	 */
	public boolean handleKey(int keyCode) {
		// During the explosion, every key is reported as used, so tick discards it.
		if (state == 1)
			return true;
		else if (state == 3) {
			if (pendingKey != -1) {
				if (resultShown)
					Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.menuList);
				else {
					midlet.highScores.insertScore(elapsedMs, SplashMenuCanvas.menuList);
					resultShown = true;
				}
				pendingKey = -1;
				return true;
			}
		} else if (state == 2 && pendingKey != -1) {
			Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.menuList);
			pendingKey = -1;
			return true;
		}

		switch (keyCode) {
			case -6:
				Display.getDisplay(midlet).setCurrent(SplashMenuCanvas.menuList);
				pendingKey = -1;
				return true;
			case Canvas.UP:
				if (cursorRow > 0)
					cursorRow--;
				pendingKey = -1;
				return true;
			case Canvas.LEFT:
				if (cursorCol > 0)
					cursorCol--;
				pendingKey = -1;
				return true;
			case Canvas.RIGHT:
				if (cursorCol < gridCols - 1)
					cursorCol++;
				pendingKey = -1;
				return true;
			case Canvas.DOWN:
				if (cursorRow < gridRows - 1)
					cursorRow++;
				pendingKey = -1;
				return true;
			// Reveal tile
			case Canvas.FIRE:
			case Canvas.GAME_A:
				// The explosion state returns earlier, so this guard applies to the won and lost
				// states.
				if (state != 0) // Ignore input once the game is over
					return false;
				// The first reveal starts the clock from now.
				if (timerRunning == false) {
					timerRunning = true;
					lastTickTime = System.currentTimeMillis();
				}

				// Only covered cells can be revealed
				if (cells[cursorCol][cursorRow] == 14) {
					// Found a mine
					if (mineMap[cursorCol][cursorRow] == 10) {
						// On a loss, wrong flags become 13 and unflagged mines are shown as 10.
						// Correct flags stay 11.
						for (int x = 0; x < gridCols; x++)
							for (int y = 0; y < gridRows; y++)
								// If marked, but not a mine
								if (cells[x][y] == 11) {
									if (mineMap[x][y] != 10)
										cells[x][y] = 13; // Not a mine
								} else if (mineMap[x][y] == 10)
									cells[x][y] = 10; // Reveal this mine
						// Mine that killed the player
						cells[cursorCol][cursorRow] = 12;
						bigBombSprite.setFrame(1);
						int killX = cursorCol * 12 + boardLeft + scrollX;
						int killY = cursorRow * 12 + boardTop + scrollY;
						spawnSprite(explosionSprite, 1, 250, killX
								+ (12 - explosionSprite.getWidth()) / 2, killY
								+ (12 - explosionSprite.getHeight()) / 2);
						// A second explosion is centred on the big bomb icon at 108, 110.
						spawnSprite(explosionSprite, 1, 250, 108 + (bigBombSprite.getWidth() - explosionSprite.getWidth()) / 2, 110 + (bigBombSprite.getHeight() - explosionSprite.getHeight()) / 2);

						// Particles spreading out from mine that killed the
						// player, each with its own direction bits
						int j;
						// The five particles get direction codes 5, 9, 6, 10 and 5: bit 4 or 8 by
						// n's parity, and bit 1 or 2 by n / 2's parity.
						for (int n = 0; n < 5; n++) {
							j = 0;
							if (n % 2 == 0)
								j |= 4;
							else
								j |= 8;

							if (n / 2 % 2 == 0)
								j |= 1;
							else
								j |= 2;
							particles.addElement(new Particle(killX, killY, j));
						}
						state = 1;
						pendingKey = -1;
						playSound(3, 1);
						vibrate(200);
						return true;
					}
					// Not a mine, reveal tile
					revealCell(cursorCol, cursorRow);
					// Check to see if player won
					for (int x = 0; x < gridCols; x++)
						for (int y = 0; y < gridRows; y++)
							if (mineMap[x][y] != 10 && cells[x][y] == 14) {
								pendingKey = -1;
								return true;
							}
					// Player won, flag the remaining mines
					for (int x = 0; x < gridCols; x++)
						for (int y = 0; y < gridRows; y++)
							if (mineMap[x][y] == 10 && cells[x][y] == 14) {
								cells[x][y] = 11;
								minesLeft--;
							}
					state = 3;
					resultShown = false;
					playSound(1, 1);
				}
				pendingKey = -1;
				return true;

			// Mark as mine
			case 10:
				if (state != 0)
					return false;
				if (cells[cursorCol][cursorRow] == 14) {
					cells[cursorCol][cursorRow] = 11;
					minesLeft--;
					needsRedraw = true;
				} else if (cells[cursorCol][cursorRow] == 11) {
					cells[cursorCol][cursorRow] = 14;
					minesLeft++;
					needsRedraw = true;
				}
				pendingKey = -1;
				return true;
		}
		// Unknown codes, including -1 for no key, return false so the cursor keeps blinking.
		pendingKey = -1;
		return false;
	}

	/**
	 * Flood fill: a cell with a non-zero count stops the spread, and a zero opens all in-grid
	 * neighbours. Uncovered cells return at once, so recursion depth is bounded by the cell count.
	 */
	public void revealCell(int x, int y) {
		// Only covered cells without a mine are revealed
		if (cells[x][y] != 14 || mineMap[x][y] == 10)
			return;

		cells[x][y] = mineMap[x][y];
		if (cells[x][y] != 0)
			return;

		// Reveal neighbours
		for (byte i2 = -1; i2 <= 1; i2++)
			if (i2 + x >= 0 && i2 + x < gridCols)
				for (byte j2 = -1; j2 <= 1; j2++)
					if (i2 != 0 || j2 != 0)
						if (j2 + y >= 0 && j2 + y < gridRows)
							revealCell(i2 + x, j2 + y);
	}

	/**
	 * Uses a fixed strength of 50; any exception from the device is ignored.
	 */
	public static void vibrate(int length) {
		try {
			if (vibrationOn)
				DeviceControl.startVibra(50, length);
		} catch (Exception e) {
		}
	}

	/**
	 * Builds four tone sounds from hex strings. If one fails, the later entries stay null, and
	 * playSound then fails silently.
	 */
	public static void loadSounds() {
		try {
			sounds = new Sound[4];
			sounds[0] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400191C61A61862061A6D86A06986206185E061A000"), Sound.FORMAT_TONE);
			sounds[0].setGain(50);
			sounds[1] = new Sound(hexToBytes("024A3A59B58DD1BDB99404002F2A492418498498598418498418598418658418718418658418718418A22C20C24900"), Sound.FORMAT_TONE);
			sounds[1].setGain(50);
			sounds[2] = new Sound(hexToBytes("024A3A6589BDB589CD7DD1A19404007B1E4E04205604205A04206204206A04205A04206A04184206604205604206604184206204205204206204184204E04205604205A04206204206A04205A04206A0420A27021023021049A81081681081A8108288C0820830840000"), Sound.FORMAT_TONE);
			sounds[2].setGain(25);
			sounds[3] = new Sound(hexToBytes("024A3A59B58DD1BDB99404001B2CA27049A828A412620A2D04968000"), Sound.FORMAT_TONE);
			sounds[3].setGain(50);
		} catch (Exception e) {
		}
	}

	/**
	 * Sound 2 plays only with music enabled and only when it is stopped, so it is never restarted
	 * mid-play. The others follow soundOn.
	 */
	public static void playSound(int sound, int loop) {
		try {
			if (sound == 2) {
				if (musicOn && sounds[2].getState() == Sound.SOUND_STOPPED)
					sounds[2].play(loop);
			} else if (soundOn)
				sounds[sound].play(loop);
		} catch (Exception e) {
		}
	}

	public static void stopSound(int sound) {
		try {
			sounds[sound].stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Reads uppercase hex pairs with the high nibble first. For example, "2F" gives 2 * 16 + 15 =
	 * 47.
	 */
	private static byte[] hexToBytes(String str) {
		byte[] bytes = new byte[str.length() / 2];
		char c;
		for (int i = 0; i < str.length(); i += 2) {
			c = str.charAt(i + 1);
			byte bb;
			if (c >= '0' && c <= '9')
				bb = (byte) (c - 48);
			else
				bb = (byte) (c - 65 + 10);

			c = str.charAt(i);
			byte ba;
			if (c >= '0' && c <= '9')
				ba = (byte) (c - 48);
			else
				ba = (byte) (c - 65 + 10);
			bytes[i / 2] = (byte) (bb + (ba * 16));
		}
		return bytes;
	}

	/**
	 * The effect joins sprites, so tick updates it until it stops being alive and paint draws it
	 * at screen coordinates.
	 */
	public void spawnSprite(Sprite sprite, int loops, int millisecs, int x, int y) {
		TimedEffect tempSprite = new TimedEffect(sprite, loops, millisecs);
		tempSprite.setPosition(x, y);
		sprites.addElement(tempSprite);
	}
}
