/*
 * Stand-in for the Nokia UI API's DirectGraphics, with the members the game calls: pixels in the
 * 4444 ARGB format, read from and drawn onto MicroEmulator's J2SE graphics.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectGraphics
{
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/** Reads width x height pixels at x, y of the image that g draws on, as 4444 ARGB. */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format)
	{
		// Both methods ignore format and always use 4444 ARGB, where Nokia's supports several
		// formats.
		int[] argb = new int[width * height];
		((DisplayGraphics)g).getImage().getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++)
			{
				int c = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short)((c >>> 28) << 12 | (c >> 20 & 0xF) << 8 | (c >> 12 & 0xF) << 4 | (c >> 4 & 0xF));
			}
	}

	/** Draws 4444 ARGB pixels at x, y, flipped as manipulation says; see-through where their alpha is. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++)
			{
				int srcCol = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - col : col;
				int srcRow = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - row : row;
				int p = pixels[offset + srcRow * scanlength + srcCol];
				int a = transparency ? (p >> 12 & 0xF) * 0x11 : 0xFF;
				img.setRGB(col, row, a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11);
			}
		((J2SEDisplayGraphics)g).getGraphics().drawImage(img, x, y, null);
	}
}
