import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Title screen canvas that steps through brand logo, logo, blinking any-key splash, a tile
 * explosion, then the game, and that also owns the menu list and its forms.
 */
public class SplashMenuCanvas extends FullCanvas implements CommandListener
{
	public Image msLogo, brandLogo = null, anyKeyImage;
	public Image splashImage;
	/**
	 * Only states 0 to 4 are drawn or ticked; any other value paints nothing and tick does
	 * nothing.
	 */
	public byte state; //0=brandLogo 1=msLogo 2=anykey 3=exploding 4=starting game
	public short width, height, shiftX = 0, shiftY = 0;
	
	///exploding
	private int[][] piecePositions, pieceHomes, pieceVelocities;
	public int tileWidth, tileHeight, centerX, centerY;
	
	public static Command backCommand = new Command(TextResources.getText(13), Command.BACK, 1), okCommand = new Command(TextResources.getText(13), Command.BACK, 1), applyCommand = new Command(TextResources.getText(13), Command.BACK, 1);
	public static String[] difficultyNames = { TextResources.getText(17), TextResources.getText(18), TextResources.getText(19) };
	public static List menuList;
	public static String[] menuItems = { TextResources.getText(1), TextResources.getText(2), TextResources.getText(3), TextResources.getText(4), TextResources.getText(5), TextResources.getText(6), TextResources.getText(7), TextResources.getText(8) };
	public boolean menuReady = false, anyKeyVisible = true;
	public static Form optionsForm, helpForm, aboutForm, difficultyForm;
	public static ChoiceGroup optionsGroup, difficultyGroup;
	
	public BombsApp midlet;
	public TickTask tickTask;
	public Timer timer;
	
	/**
	 * Measured in elapsedTime units (ms counted by tick), not wall-clock time.
	 */
	public long stateStart = 0;
	private int elapsedTime = 0;
	
	public SplashMenuCanvas(BombsApp midlet, boolean msLogo)
	{
		//Turn the backlight on
		DeviceControl.setLights(0, 100);
		
		this.midlet = midlet;
		
		// Screen size is read once here; later layout uses these cached shorts.
		height = (short)getHeight();
		width = (short)getWidth();
		
		try
		{
			//Retrieve value of MIDlet property ms-highscoreUpload.
			String val = midlet.getAppProperty("ms-highscoreUpload");
			// A missing property leaves highscoreUploadFlag as it was; a non-numeric value throws and
			// is swallowed by the catch below.
			if (null != val)
			{
				//Save the highscore upload flag.
				HighScores.highscoreUploadFlag = Integer.parseInt(val);
			}
		}
		catch (Exception ex)
		{}
		
		try
		{
			splashImage = Image.createImage("/resources/splash.png");
			anyKeyImage = Image.createImage("/resources/anykey.png");
			
			// Without logos the canvas starts straight at the blinking splash (state 2).
			if (msLogo)
			{
				this.msLogo = Image.createImage("/resources/ms_logo.png");
				
				//Check for a brand logo
				try
				{
					brandLogo = Image.createImage("/resources/brand_logo.png");
				}
				catch (Exception ex)
				{
				}
				
				// A failed brand logo load leaves brandLogo null, so state 0 is skipped.
				if (brandLogo == null)
					state = 1;
				else
					state = 0;
			}
			else
			{
				state = 2;
			}
			
			try
			{
				RecordStore rs = RecordStore.openRecordStore("settings", true);
				// First run writes two one-byte records: record 1 is the music, sound and
				// vibration bit mask, record 2 is the difficulty index. RMS record ids start at 1,
				// so these become ids 1 and 2.
				if (rs.getNumRecords() == 0)
				{
					//Initialize settings
					byte[] data = new byte[1];
					
					// Bit 0 music, bit 1 sound, bit 2 vibration; 1|2|4 = 7 turns all three on.
					data[0] = 1 << 0 | 1 << 1 | 1 << 2; //all on
					rs.addRecord(data, 0, data.length);
					
					data[0] = 0; //easy
					rs.addRecord(data, 0, data.length);
				}
				else
				{
					// On first run the in-memory flags are not set from the record, so they keep
					// their existing values.
					byte[] data = rs.getRecord(1);
					MinesweeperCanvas.musicOn = (data[0] & (1 << 0)) == (1 << 0);
					MinesweeperCanvas.soundOn = (data[0] & (1 << 1)) == (1 << 1);
					MinesweeperCanvas.vibrationOn = (data[0] & (1 << 2)) == (1 << 2);
					
					data = rs.getRecord(2);
					MinesweeperCanvas.difficulty = data[0];
				}
				rs.closeRecordStore();
			}
			catch (Exception ex) { }
			
			// The icon sheet is one row of 16x16 cells: cells 0 to 7 are menu icons and cells 8 to
			// 10 are option checks.
			Image imgIcons = Image.createImage("/resources/icons.png");
			
			//Menu Item icons
			Image[] menuIcons = new Image[8];
			for (int i = 0; i < menuIcons.length; i++)
				menuIcons[i] = cropImage(imgIcons, i, 0, 16, 16, 0, 0);
			
			//Options menu icons
			Image[] imgOptionsCheck = new Image[3];
			imgOptionsCheck[0] = cropImage(imgIcons, 8, 0, 16, 16, 0, 0);
			imgOptionsCheck[1] = cropImage(imgIcons, 9, 0, 16, 16, 0, 0);
			imgOptionsCheck[2] = cropImage(imgIcons, 10, 0, 16, 16, 0, 0);
			
			//Help form
			helpForm = new Form(TextResources.getText(6));
			helpForm.append(TextResources.getText(15));
			helpForm.addCommand(backCommand);
			helpForm.setCommandListener(this);
			
			//About form
			aboutForm = new Form(TextResources.getText(7));
			aboutForm.append("Bombs" + "\n" + midlet.getAppProperty("MIDlet-Version") + "\n" + TextResources.getText(16));
			aboutForm.addCommand(backCommand);
			aboutForm.setCommandListener(this);
			
			//Difficulty form
			difficultyForm = new Form(TextResources.getText(2));
			difficultyGroup = new ChoiceGroup("", Choice.EXCLUSIVE, difficultyNames, null);
			// The stored difficulty must be 0 to 2 to index the three difficulty names.
			difficultyGroup.setSelectedIndex(MinesweeperCanvas.difficulty, true);
			difficultyForm.append(difficultyGroup);
			difficultyForm.addCommand(okCommand);
			difficultyForm.setCommandListener(this);
			
			//Settings form
			optionsForm = new Form(TextResources.getText(5));
			String[] optionStrings = { TextResources.getText(20), TextResources.getText(21), TextResources.getText(22) };
			optionsGroup = new ChoiceGroup("", Choice.MULTIPLE, optionStrings, imgOptionsCheck);
			optionsGroup.setSelectedIndex(0, MinesweeperCanvas.musicOn);
			optionsGroup.setSelectedIndex(1, MinesweeperCanvas.soundOn);
			optionsGroup.setSelectedIndex(2, MinesweeperCanvas.vibrationOn);
			optionsForm.append(optionsGroup);
			optionsForm.addCommand(applyCommand);
			optionsForm.setCommandListener(this);
			
			menuList = new List(TextResources.getText(0), List.IMPLICIT, menuItems, menuIcons);
			menuList.setCommandListener(this);
			// Index 3 is the fourth menu item; it stays only when highscoreUploadFlag is 1. Because
			// indices shift after the delete, the menu is handled by string, not index.
			if (HighScores.highscoreUploadFlag != 1)
				menuList.delete(3);
			
			timer = new Timer();
			tickTask = new TickTask(this);
			// All animation timing below assumes this 50 ms period, since tick adds 50 each call.
			timer.schedule(tickTask, 50, 50); //50ms tick
			
			// When the logos are skipped, the menu becomes available and music starts at once,
			// because tick never passes through state 1.
			if (state == 2)
			{
				menuReady = true;
				
				//Play music
				MinesweeperCanvas.playSound(2, 0);
			}
		}
		catch (Exception ex)
		{}
	}
	
	/**
	 * (x, y) is a cell index on a grid of width x height; for example cell 9 at 16x16 takes pixels
	 * starting at x = 144.
	 */
	public Image cropImage(Image orig, int x, int y, int width, int height, int offsetX, int offsetY)
	{
		Image ret = Image.createImage(width, height);
		ret.getGraphics().drawImage(orig, -offsetX - x * width, -offsetY - y * height, Graphics.TOP | Graphics.LEFT);
		
		//Re-create this image so it's immutable
		ret = Image.createImage(ret);
		return ret;
	}
	
	/**
	 * Writes record 1 only when a checkbox differs from the current flags. The record is assumed
	 * to exist from the constructor's first-run setup.
	 */
	public static void saveOptions()
	{
		//Save options if anything changed
		if (optionsGroup.isSelected(0) != MinesweeperCanvas.musicOn || optionsGroup.isSelected(1) != MinesweeperCanvas.soundOn || optionsGroup.isSelected(2) != MinesweeperCanvas.vibrationOn)
		{
			MinesweeperCanvas.musicOn = optionsGroup.isSelected(0);
			MinesweeperCanvas.soundOn = optionsGroup.isSelected(1);
			MinesweeperCanvas.vibrationOn = optionsGroup.isSelected(2);
			
			//Save arg
			try
			{
				RecordStore rs = RecordStore.openRecordStore("settings", true);
				
				byte[] data = new byte[1];
				data[0] = 0;
				if (MinesweeperCanvas.musicOn)
					data[0] |= 1 << 0;
				if (MinesweeperCanvas.soundOn)
					data[0] |= 1 << 1;
				if (MinesweeperCanvas.vibrationOn)
					data[0] |= 1 << 2;
				rs.setRecord(1, data, 0, data.length);
				
				rs.closeRecordStore();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * All three commands are separate objects with the same label and type, so they are told apart
	 * by identity.
	 */
	public void commandAction(Command c, Displayable d)
	{
		//Check for back command
		if (c == backCommand)
		{
			Display.getDisplay(midlet).setCurrent(menuList);
		}
		else if (c == okCommand)
		{
			//Difficulty submenu
			//Check if difficulty changed
			if (difficultyGroup.getSelectedIndex() != MinesweeperCanvas.difficulty)
			{
				//Save setting
				MinesweeperCanvas.difficulty = difficultyGroup.getSelectedIndex();
				
				try
				{
					//Write difficulty to RMS
					RecordStore rs = RecordStore.openRecordStore("settings", true);
					
					byte[] data = new byte[1];
					data[0] = (byte)MinesweeperCanvas.difficulty;
					rs.setRecord(2, data, 0, data.length);
					
					rs.closeRecordStore();
				}
				catch (Exception ex) { }
			}
			
			Display.getDisplay(midlet).setCurrent(menuList);
		}
		else if (c == applyCommand)
		{
			//Check for options submenu
			saveOptions();
			
			Display.getDisplay(midlet).setCurrent(menuList);
			
			//Start or stop music depending on the value
			if (!MinesweeperCanvas.musicOn)
				MinesweeperCanvas.stopSound(2);
			else
				MinesweeperCanvas.playSound(2, 0);
		}
		else if (c == List.SELECT_COMMAND)
		{
			//Main menu
			String selected = menuList.getString(menuList.getSelectedIndex());
			// Actions are matched on label text because the optional menu item may have been
			// removed.
			if (selected.equals(TextResources.getText(1)))
			{
				//Start game
				initExplosion();
				
				// The explosion state is set after the canvas becomes current; tick does nothing
				// while another screen is shown.
				Display.getDisplay(midlet).setCurrent(this);
				
				//Start explosion animation
				state = 3;
				
				//Play sound
				MinesweeperCanvas.playSound(3, 1);
			}
			else if (selected.equals(TextResources.getText(2)))
				Display.getDisplay(midlet).setCurrent(difficultyForm);
			else if (selected.equals(TextResources.getText(3)))
				midlet.highScores.enterMode((byte)0, menuList);
			else if (selected.equals(TextResources.getText(4)))
				midlet.highScores.enterMode((byte)1, menuList);
			else if (selected.equals(TextResources.getText(5)))
				Display.getDisplay(midlet).setCurrent(optionsForm);
			else if (selected.equals(TextResources.getText(6)))
				Display.getDisplay(midlet).setCurrent(helpForm);
			else if (selected.equals(TextResources.getText(7)))
				Display.getDisplay(midlet).setCurrent(aboutForm);
			else if (selected.equals(TextResources.getText(8)))
			{
				//Exit the game
				timer.cancel();
				BombsApp.quit();
			}
		}
	}
	public void paint(Graphics g)
	{
		Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		switch (state)
		{
			case 0:
			{
				//Brand logo
				//Draw white background.
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, width, height);
				g.drawImage(brandLogo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			case 1:
			{
				//MS Logo
				Font msLogoFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				
				g.setFont(msLogoFont);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, width, height);
				g.setColor(0x000000);
				g.drawImage(msLogo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
			}
			case 2:
			{
				//Anykey image
				g.drawImage(splashImage, (width / 2), height / 2, Graphics.HCENTER | Graphics.VCENTER);
				
				//Anykey image (top layer), only drawn while it blinks on
				if (anyKeyVisible)
				{
					g.drawImage(anyKeyImage, 25, 95, Graphics.LEFT | Graphics.TOP);
				}
				break;
			}
			case 3:
			{
				//Exploding
				g.setFont(smallPlainFont);
				// The alpha byte is ignored, so this fills white.
				g.setColor(0xFFFFFFFF);
				g.fillRect(0, 0, width, height);

				//Start game text
				g.setColor(0x000000);
				g.drawString(TextResources.getText(39) + "...", width / 2, (height - smallPlainFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
				
				// Each tile is clipped to its cell and drawn as a window onto the splash image,
				// shifted by how far it has moved from home.
				for (int i = 0; i < 16; i++)
				{
					int x = piecePositions[i][0] >> 10;
					int y = piecePositions[i][1] >> 10;
					int homeX = pieceHomes[i][0] >> 10;
					int homeY = pieceHomes[i][1] >> 10;
					
					// The clip is left set after the loop, which is why state 4 resets it.
					g.setClip(x, y, tileWidth >> 10, tileHeight >> 10);
					g.drawImage(splashImage, x - homeX, y - homeY, Graphics.LEFT | Graphics.TOP);
				}
				break;
			}
			case 4:
			{
				g.setFont(smallPlainFont);
				
				//Nothing on screen anymore, just show start game text
				g.setClip(0, 0, width, height);
				
				//Start game text
				g.setColor(0x000000);
				g.drawString(TextResources.getText(39) + "...", width / 2, (height - smallPlainFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
				break;
			}
		}
	}
	
	public void keyPressed(int keyCode)
	{
		// Any key opens the menu only once the splash is reached, and the flag is cleared during
		// the explosion.
		if (menuReady)
			Display.getDisplay(midlet).setCurrent(menuList);
	}
	
	public void initExplosion()
	{
		Random random = new Random();
		// Speed of 10 pixels per tick in 10-bit fixed point (10240 / 1024).
		final int initialVelocity = 10240;
		
		//Initialize explosion
		//Get position of center
		centerX = (width / 2) << 10;
		centerY = (height / 2) << 10;

		//Determine tile width/height
		tileWidth = (width / 4) << 10;
		tileHeight = (height / 4) << 10;

		//Determine center point of tile
		int tileCenterX = tileWidth / 2;
		int tileCenterY = tileHeight / 2;

		piecePositions = new int[16][2];
		pieceHomes = new int[16][2];
		pieceVelocities = new int[16][2];

		//Create the chunks, which each fly out from the center of the viewer
		for (int x = 0; x < 4; x++)
		{
			for (int y = 0; y < 4; y++)
			{
				// Tile index runs column by column: tile (x, y) is x*4+y.
				int piece = x * 4 + y;
				
				piecePositions[piece][0] = x * tileWidth;
				piecePositions[piece][1] = y * tileHeight;
				
				//Move all pieces back to their "home" locations
				pieceHomes[piece][0] = piecePositions[piece][0];
				pieceHomes[piece][1] = piecePositions[piece][1];
				
				//Get delta (direction vector)
				int deltaX = piecePositions[piece][0] + tileCenterX - centerX;
				int deltaY = piecePositions[piece][1] + tileCenterY - centerY;
				
				//Get velocity from delta, relative to the center position
				pieceVelocities[piece][0] = (initialVelocity * deltaX) / centerX;
				pieceVelocities[piece][1] = (initialVelocity * deltaY) / centerY;
				
				//Normalize velocity (Pythagorean distance should be the same for all fragments)
				int velocityLength = (int)FixedMath.fixedSqrt(FixedMath.fixedMul(pieceVelocities[piece][0], pieceVelocities[piece][0]) + FixedMath.fixedMul(pieceVelocities[piece][1], pieceVelocities[piece][1]));
				pieceVelocities[piece][0] = (int)FixedMath.fixedMul(initialVelocity, FixedMath.fixedDiv(pieceVelocities[piece][0], velocityLength));
				pieceVelocities[piece][1] = (int)FixedMath.fixedMul(initialVelocity, FixedMath.fixedDiv(pieceVelocities[piece][1], velocityLength));
				
				//Add some randomness to velocity - basically alter the length of the vector but not the angle
				int randomVal = Math.abs(random.nextInt());
				
				//Limit random velocity change (down to 50% speed)
				pieceVelocities[piece][0] = (pieceVelocities[piece][0] * ((randomVal % 6) + 5)) / 10;
				pieceVelocities[piece][1] = (pieceVelocities[piece][1] * ((randomVal % 6) + 5)) / 10;
			}
		}
	}

	/**
	 * Runs on the timer thread every 50 ms. It paints synchronously through serviceRepaints.
	 */
	public void tick()
	{
		//Don't do anything if this canvas is not current.
		if (Display.getDisplay(midlet).getCurrent() != this)
			return;
		
		// The counter advances only while this canvas is shown, so time spent in menus does not
		// count.
		elapsedTime += 50;
		switch (state)
		{
			case 0:
			{
				//Brand logo
				if (elapsedTime >= 1500)
				{
					// The logo image is released once it has been shown.
					brandLogo = null;
					state = 1;
					elapsedTime = 0;
					repaint();
					serviceRepaints();
				}
				break;
			}
			case 1:
			{
				//MS Logo
				if (elapsedTime >= 1500)
				{
					msLogo = null;
					state = 2;
					stateStart = elapsedTime;
					menuReady = true;
					repaint();
					serviceRepaints();
					
					//Play music
					MinesweeperCanvas.playSound(2, 0);
				}
				break;
			}
			case 2:
			{
				if (anyKeyVisible)
				{
					// The prompt is visible for 800 ms and hidden for 200 ms.
					if (elapsedTime - stateStart >= 800)
					{
						anyKeyVisible = false;
						repaint();
						serviceRepaints();
						
						//Reset state start time
						stateStart = elapsedTime;
					}
				}
				else
				{
					if (elapsedTime - stateStart >= 200)
					{
						anyKeyVisible = true;
						repaint();
						serviceRepaints();
						
						//Reset state start time
						stateStart = elapsedTime;
					}
				}
				break;
			}
			case 3:
			{
				//Turn menuReady flag off, so if the user presses a key while the animation is happening they don't get taken to the menu screen
				menuReady = false;
				boolean allOutOfView = true;
				for (int i = 0; i < 16; i++)
				{
					//For out of view check, need the whole sprite (i.e. piece->position + spriteWidth/spriteHeight) to be off-screen before considering it off screen
					if (allOutOfView && (piecePositions[i][0] + tileWidth >= 0 && piecePositions[i][0] < width << 10 && piecePositions[i][1] + tileHeight >= 0 && piecePositions[i][1] < height << 10))
						allOutOfView = false;

					//Move particle in its direction
					piecePositions[i][0] += pieceVelocities[i][0];
					piecePositions[i][1] += pieceVelocities[i][1];
				}
				
				//All of the pieces are out of view.  Proceed with destroying the graphics and starting the game.
				if (allOutOfView)
					state = 4;
				
				//Force an immediate repaint
				repaint();
				serviceRepaints();
				break;
			}
			// Runs only once: timer.cancel stops any further ticks.
			case 4:
			{
				//Destroy menu, set up game screen, and start the game
				anyKeyImage = null;
				splashImage = null;
				
				//Stop looping music
				MinesweeperCanvas.stopSound(2);
				
				timer.cancel();
				
				midlet.startGame();
				break;
			}
		}
	}
}
