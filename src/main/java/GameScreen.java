/*
 * Drives the 96x72 full-screen display in two modes. In title mode a 96x72 short buffer is filled
 * from an 80-byte-wide title image through the viewport palette. In game mode paint hands drawing
 * to the TileViewport. loadGame and loadTitle switch modes by loading or releasing resources, and
 * both hold the same lock as paint. Key events set keyStates by game action, and borderLevel
 * narrows the visible area with black side bars.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameScreen
extends FullCanvas
{
	private CleoApp app;
	private short[] screenBuffer;
	private TileViewport viewport;
	private byte[] titleImage;

	/**
	 * Pairs of first frame index and frame count; loadGame mirrors every second frame from each
	 * first index, so 0, 13 covers frames 0, 2, ... 24.
	 */
	private final static byte[] spriteRanges =
	{ 0, 13,   46, 7,   61, 7,   76, 4 };

	/**
	 * In loadGame each entry yields one mirrored 8x8 tile: its high byte sets how far the
	 * destination moves on, and its low byte sets how many tiles back the source lies.
	 */
	private final static char[] mirroredTileCodes = {
		0x0001, 0x0205, 0x1e01, 0x0103, 0x0105, 0x0107, 0x1e03, 0x0105,
		0x0107, 0x0389, 0x1e01, 0x0187, 0x2801, 0x0103, 0x0901, 0x0801,
		0x0103, 0x0e03, 0x0901, 0x0201, 0x0d05, 0x0107, 0x0109, 0x010b,
		0x010d, 0x010f, 0x1c07, 0x0109, 0x010b, 0x010d, 0x010f, 0x0111,
		0x0113 };

	/**
	 * Indexed by game action codes below 13, plus slot 13 for either soft key; true while the key
	 * is held.
	 */
	public boolean[] keyStates;
	public byte borderLevel;

	public GameScreen(CleoApp app, TileViewport viewport)
	{
		this.app = app;
		this.viewport = viewport;
		keyStates = new boolean[14];
		borderLevel = 8;
	}

	public synchronized void paint(Graphics g)
	{
		int b;
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
		if (borderLevel > 0)
		{
			// Each bar is 6 * borderLevel wide, so level 8 covers all 96 columns; at level 4, b =
			// 24 and the clip leaves the middle 48 columns.
			b = (12 * borderLevel) >> 1;
			g.setColor(0);
			g.fillRect(0, 0, b, 72);
			g.fillRect(96 - b, 0, b, 72);
		}
		else
		{
			b = 0;
		}

		// A null buffer means a load is under way or did not finish, so only the bars are drawn.
		if (screenBuffer != null)
		{
			if (titleImage == null)
			{
				g.setClip(b, 0, 96 - (b << 1), 72);
				viewport.render(dg, 0, 0);
			}
			else
			{
				g.setClip(b, 0, 96 - (b << 1), 72);
				// 444 selects the DirectGraphics 12-bit RGB short format, 96 pixels per row.
				dg.drawPixels(screenBuffer, false, 0, 96, 0, 0, 96, 72, 0, 444);
			}
		}
	}

	public void keyPressed(int k)
	{
		// -6 and -7 are the FullCanvas soft-key codes and have no game action, so both share slot
		// 13.
		if ((k == (-6)) || (k == (-7)))
		{
			keyStates[13] = true;
		}
		else
		{
			k = getGameAction(k);
			if (k < 13)
			{
				keyStates[k] = true;
			}
		}
	}

	public void keyReleased(int k)
	{
		if ((k == (-6)) || (k == (-7)))
		{
			keyStates[13] = false;
		}
		else
		{
			k = getGameAction(k);
			if (k < 13)
			{
				keyStates[k] = false;
			}
		}
	}

	public synchronized void loadGame()
	{
		byte[] frameTable;
		int dst, src;
		char c;

		// screenBuffer stays null until loading ends, so paint shows only the bars if a resource
		// load throws; a null titleImage selects viewport rendering.
		screenBuffer = null;
		titleImage = null;

		viewport.allocate();
		frameTable = viewport.frameTable = app.loadBytesResource("/dim", 618);
		byte[] tilePixels = viewport.tilePixels = app.loadBytesResource("/til", 32768);

		// Build horizontally mirrored copies of 8x8 tiles
		dst = 0x4480;
		for (int k = 0; k < mirroredTileCodes.length; k++)
		{
			c = mirroredTileCodes[k];
			// dst is already 64 past the last tile, so adding (high byte - 1) * 64 lands high-byte
			// tiles after the previous destination; the low byte * 64 gives the distance back to
			// the source, and + 7 starts at its rightmost pixel.
			dst = dst + ((((c >> 2) & 0x3fc0) - 0x40));
			src = ((dst - ((c << 6) & 0x3fc0)) + 0x0007);
			for (int y = 0; y < 0x08; y++)
			{
				for (int x = 0; x < 0x08; x++)
				{
					tilePixels[dst++] = tilePixels[src--];
				}
				// Eight backward reads leave src one byte before the row start; + 16 reaches
				// column 7 of the next row.
				src += (0x0010);
			}
		}

		// Build horizontally mirrored copies of sprite frames
		byte[] spritePixels = viewport.spritePixels = app.loadBytesResource("/spr", 32768);
		for (int i = 0; i < spriteRanges.length; i = i + 2)
		{
			for (int j = 0; j < spriteRanges[i + 1]; j++)
			{
				// Frame records are six bytes; the record after each listed frame receives its
				// mirror.
				int s = (spriteRanges[i] + j * 2) * 6;
				src = (frameTable[s] & 0xff) + frameTable[s + 1] * 256;
				int w = frameTable[s + 2];
				int h = frameTable[s + 3];
				// Starts at the rightmost column of the next frame's rectangle in the
				// 256-byte-wide sheet, written right to left.
				dst = (frameTable[s + 6] & 0xff) + w - 1 + frameTable[s + 7] * 256;
				for (int y = 0; y < h; y++)
				{
					for (int x = 0; x < w; x++)
					{
						spritePixels[dst--] = spritePixels[src++];
					}
					src += (0x0100 - w);
					// A row leaves dst w left of its start, so 256 + w reaches the next row's
					// rightmost column.
					dst += (0x0100 + w);
				}
			}
		}

		// The zero-length buffer only marks the game as loaded; in this mode paint renders the
		// viewport and does not read it.
		screenBuffer = new short[0x0000];
	}

	public synchronized void loadTitle()
	{
		screenBuffer = null;
		viewport.release();
		viewport.frameTable = null;
		viewport.tilePixels = null;
		viewport.spritePixels = null;
		titleImage = app.loadBytesResource("/tit", 14400);
		screenBuffer = new short[6912];
	}

	public void onTick(int turn, int day, int time)
	{
	}

	public void clearScreen()
	{
		for (int i = 0; i < 6912; i++)
		{
			screenBuffer[i] = 273;
		}
	}

	private void blitRect(int x0, int y0, int u0, int v0, int w, int h)
	{
		for (int i = 0; i < w; i++)
		{
			for (int j = 0; j < h; j++)
			{
				// The title image is 80 bytes per row; byte 0 gives the same 273 value clearScreen
				// uses, and other bytes go through the viewport palette.
				byte c = titleImage[u0 + i + (v0 + j) * 80];
				screenBuffer[x0 + i + ((y0 + j) * 96)] = ((c == 0) ? 273 : viewport.palette[c & 0xff]);
			}
		}
	}

	private void drawGlyph(int c, int x, int y)
	{
		if (c == 32)
		{
			return;
		}
		// Maps A-Z to 0-25, > < / . to 26-29 and digits to 30-39; glyphs sit ten per row in 8x8
		// cells from row 26, so '5' (35) comes from u 40, v 50.
		if ((c >= 65) && (c <= 90))
		{
			c -= 65;
		}
		else if (c == 62)
		{
			c = 26;
		}
		else if (c == 60)
		{
			c = 27;
		}
		else if (c == 47)
		{
			c = 28;
		}
		else if (c == 46)
		{
			c = 29;
		}
		else if ((c >= 48) && (c <= 57))
		{
			c = c - 48 + 30;
		}
		blitRect(x, y, ((c % 10) * 8), (26 + (c / 10) * 8), 8, 8);
	}

	public void drawText(String text, int x, int y)
	{
		for (int i = 0; i < text.length(); i++)
		{
			drawGlyph(text.charAt(i), x + i * 8, y);
		}
	}

	public void drawHeader(int x, int y)
	{
		blitRect(x, y, 0, 0, 80, 26);
	}

	public void drawPanelLeft(int x, int y)
	{
		blitRect(x, y, 0, 58, 38, 13);
	}

	public void drawPanelRight(int x, int y)
	{
		blitRect(x, y, 38, 58, 39, 13);
	}

	public void drawFooter(int x, int y)
	{
		blitRect(x, y, 0, 71, 45, 13);
	}

	public void drawDigit(int digit, int x, int y)
	{
		// Digit glyphs lie in the tile art at tiles 0-9, whose pixels the map never shows since
		// flatTileShades gives those tiles a flat shade.
		viewport.drawGlyph(digit, x, y);
	}

	public void drawIcon(int i, int x, int y)
	{
		// Icons are 26x31 cells, three per row with a 32-pixel row pitch from v 85, and are drawn
		// one pixel lower; icon 4 comes from u 26, v 117.
		blitRect(x, y + 1, (((i % 3) * 26)), (85 + (i / 3) * 32), 26, 31);
	}
}
