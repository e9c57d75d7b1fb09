/*
 * Stand-in for the Nokia UI API's DirectUtils, on MicroEmulator's J2SE device: images made here
 * keep an alpha channel, which MicroEmulator's own mutable images do not.
 */
package com.nokia.mid.ui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

public class DirectUtils
{
	/** A mutable image of w x h pixels, every one of them argb, alpha included. */
	public static Image createImage(int w, int h, int argb)
	{
		return new ArgbImage(w, h, argb);
	}

	public static DirectGraphics getDirectGraphics(Graphics g)
	{
		return new DirectGraphics(g);
	}

	static class ArgbImage extends J2SEMutableImage
	{
		private BufferedImage img;

		ArgbImage(int w, int h, int argb)
		{
			super(w, h);
			img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, argb);
		}

		public Graphics getGraphics()
		{
			Graphics2D g = img.createGraphics();
			g.setClip(0, 0, getWidth(), getHeight());
			return new J2SEDisplayGraphics(g, this);
		}

		public java.awt.Image getImage()
		{
			return img;
		}

		/**
		 * Unlike MIDP, an out-of-bounds region or short scanlength throws no
		 * IllegalArgumentException.
		 */
		public void getRGB(int[] argb, int offset, int scanlength, int x, int y, int width, int height)
		{
			img.getRGB(x, y, width, height, argb, offset, scanlength);
		}
	}
}
