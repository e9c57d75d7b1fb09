import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class PixelImage
{
    public short pixels[];
    
    /** Image width. */
    public short width;
    
    /** Image height. */
    public short height;

    private int drawFlags = 0;
    
    /** Creates a PixelImage object from another image
    * @param spriteSheet  PixelImage slice to copy
    * @param x  Image slice
    * @param y  Image slice
    * @param w  Width of the image slice
    * @param h  Height of the image slice
    * */
    public PixelImage(PixelImage spriteSheet, int x, int y, int w, int h)
    {
        width = (short)w;
        height = (short)h;
        
        // The cell index is converted to a pixel origin, for example cell x = 2 with w = 16 starts
        // at column 32.
        short copyX = (short)(x * w), copyY = (short)(y * h);
        
        pixels = new short[w * h];
        for (int i = 0; i < h; i++)
        {
            //Copy entire row
            System.arraycopy(spriteSheet.pixels, spriteSheet.width * (copyY + i) + copyX, pixels, i * w, w);
        }
    }
    
    /**
   * Creates a new instance of PixelImage class from an existing
   * PixelImage object and a transformation code
   * @param img Source PixelImage
   * @param transform transformation code
   */
    public PixelImage(PixelImage img, int transform)
    {
        // Only a reference to the pixel array is shared; the flip is applied at draw time.
        pixels = img.pixels;
        width = img.width;
        height = img.height;
        
        int flags = 0;
        if ((transform & 1) != 0)
            flags |= DirectGraphics.FLIP_HORIZONTAL;
        if ((transform & 2) != 0)
            flags |= DirectGraphics.FLIP_VERTICAL;
        
        drawFlags = flags;
    }
    
    /**
   * Creates a new instance of PixelImage class from an image file
   * @param filename image file (like MYIMAGE.PNG)
   */
    public PixelImage(String filename) throws Exception
    {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(filename);
        width = (short)image.getWidth();
        height = (short)image.getHeight();
        
        //Create a blank transparent image and draw the loaded one into it
        javax.microedition.lcdui.Image target = DirectUtils.createImage(width, height, 0);
        target.getGraphics().drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        //Copy pixels to the array in 4444 ARGB format
        Graphics g = target.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        pixels = new short[width * height];
        dg.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);        
    }
    
    /**
   * Draw the image with 0,0 pixel in the scissor point.
   * @param g a reference to graphics to draw on
   * @param x X coordinate of the image.
   * @param y Y coordinate of the image.
   */
    public void draw(Graphics g, int x, int y)
    {
        //Use native draw code for speed, pass transformation flags for display
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // drawFlags applies the stored flips; width is also the scan length because rows are
        // packed.
        dg.drawPixels(pixels, true, 0, width, x, y, width, height, drawFlags, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }
}
