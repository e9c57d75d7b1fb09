import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animation built from a sheet of equal cells plus a .sprite file with a frame count, cell
 * width and height, then one (slice, transform) byte pair per frame.
 */
public class Sprite
{
	private PixelImage[] frames;

	/** Frames in the order to be displayed.
	 * 
	 * This is so we can animate just by changing a pointer to the next frame we should display. */
	private byte[] frameOrder;
	
	/** Current frame. */
	public short currentFrame = 0;
	/** X position. */
	public short offsetX = 0;
	/** Y position. */
	public short offsetY = 0;
	/** Flag indicating if this sprite is visible or not. */
	private boolean visible = true;
	
	/** Sprite variant */
	public short variant;
	
	public Sprite(String imageName) throws Exception
	{
		System.out.println("loading sprite " + imageName);
		//Load image
		PixelImage img = new PixelImage("/resources/" + imageName + ".png");
		
		//Read in the animation data
		InputStream is = getClass().getResourceAsStream("/resources/" + imageName + ".sprite");
		
		//First byte is the number of frames, second byte is width, third byte is height
		byte frameCt = (byte)is.read();
		// Casting to byte makes dimensions of 128 or more negative.
		short imageWidth = (byte)is.read();
		short imageHeight = (byte)is.read();
		
		int sliceCols = img.width / imageWidth;
		int sliceRows = img.height / imageHeight;
		short tileCt = (short)(sliceCols * sliceRows);
		
		//Get images for each slice (set of frames can reference these with variant if need be)
		PixelImage[] slices = new PixelImage[tileCt];
		int cur = 0;
		for (int y = 0; y < sliceRows; y++)
		{
			for (int x = 0; x < sliceCols; x++)
			{
				slices[cur] = new PixelImage(img, x, y, imageWidth, imageHeight);
				cur++;
			}
		}
		
		//Go through the frames
		frames = new PixelImage[frameCt];
		for (int i = 0; i < frameCt; i++)
		{
			int sliceIndex = is.read(), transform = is.read();
			if (transform == 0)
			{
				frames[i] = slices[sliceIndex];
			}
			else
			{
				// A non-zero second byte is a flip code that shares the slice's pixels instead of
				// copying them.
				frames[i] = new PixelImage(slices[sliceIndex], transform);
			}
		}
		is.close();
		
		//Set the draw order
		frameOrder = new byte[frameCt];
		for (byte i = 0; i < frameCt; i++) frameOrder[i] = i;
		System.out.println("end loading sprite " + imageName);
	}
	
	/** Creates a Sprite from another Sprite object.  This allows us to copy sprites around without compromising RAM.
	* @param sprite  Original sprite
	* @param variant  Variant code
	* */
	public Sprite(Sprite sprite, int variant)
	{
		//Load image data from another sprite
		this.frames = sprite.frames;
		this.frameOrder = sprite.frameOrder;
		this.currentFrame = sprite.currentFrame;
		this.offsetX = sprite.offsetX;
		this.offsetY = sprite.offsetY;
		this.visible = sprite.visible;
		this.variant = (short)variant;
	}
	
	public short getWidth() { return frames[0].width; }
	public short getHeight() { return frames[0].height; }

	/** Sets the current frame of the sprite */
	public void setFrame(int index)
	{
		// The value is stored through a byte, so indices above 127 wrap.
		currentFrame = (byte)index;
	}

	/** Sets the position of the sprite on the screen.  The offsets are zero by default.
	* @param x  Position of the sprite on x-axis
	* @param y  Position of the sprite on y-axis
	* */
	public void setPosition(int x, int y)
	{
		this.offsetX = (short)x;
		this.offsetY = (short)y;
	}

	/** Sets the sprite to its next animation frame  */
	public void nextFrame()
	{
		currentFrame++;
		if (currentFrame >= frameOrder.length)
		{
			currentFrame = 0;
		}
	}

	/** Draws the image of the sprite
	* @param g  Graphics object which draws the sprite
	* @param dx  Position of the sprite on x-axis
	* @param dy  Position of the sprite on y-axis
	* */
	public void draw(Graphics g, int dx, int dy)
	{
		if (visible)
		{
			int x = offsetX + dx;
			int y = offsetY + dy;

			frames[frameOrder[currentFrame]].draw(g, x, y);
		}
	}
}
