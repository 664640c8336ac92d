// Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Its DirectGraphics draws
// the one pixel format the game passes, 444 (one short per pixel, 4 bits each of red, green and
// blue), through MIDP's drawRGB, cut to the Graphics clip since the emulator's drawRGB throws for
// pixels outside the display.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
				int x0 = Math.max(x, g.getClipX());
				int y0 = Math.max(y, g.getClipY());
				int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
				int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
				if (x0 >= x1 || y0 >= y1)
					return;
				int[] rgb = new int[(x1 - x0) * (y1 - y0)];
				int i = 0;
				for (int row = y0; row < y1; row++) {
					for (int col = x0; col < x1; col++) {
						int p = pixels[offset + (row - y) * scanlength + col - x];
						// Each 4-bit channel times 17 spreads 0..15 over 0..255.
						rgb[i++] = 0xff000000 | ((p >> 8 & 15) * 17) << 16 | ((p >> 4 & 15) * 17) << 8 | (p & 15) * 17;
					}
				}
				g.drawRGB(rgb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0, false);
			}
		};
	}
}
