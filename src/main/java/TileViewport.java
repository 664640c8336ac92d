/*
 * Keeps a wrap-around pixel buffer two tiles wider and taller than the view, holding 8x8 map tiles
 * turned into 16-bit pixels through the palette, and draws it so the view appears unbroken.
 * scrollTo fills the whole buffer. scrollTowards then moves the view and redraws only the strip
 * scrolling in, skipping tiles equal to the ones they replace. drawSprite blits frames into the
 * buffer and records each covered rectangle for flushRects to overwrite with tiles. The map,
 * palette and pixel arrays must be set, and allocate called, before drawing.
 */
import com.nokia.mid.ui.DirectGraphics;

public class TileViewport {
	public int mapWidth, mapHeight;
	/**
	 * Row-major tile indices, mapWidth per row.
	 */
	public short[] tileMap;
	/**
	 * Tile indices below this array's length are filled with one shade instead of being read from
	 * tilePixels.
	 */
	public short[] flatTileShades;
	public byte[] tilePixels;
	public byte[] spritePixels;
	public byte[] frameTable;
	public short[] palette;

	private short[] pixelBuffer;
	/**
	 * Four shorts per sprite rectangle, stored h, w, y, x; 256 entries hold 64 rectangles between
	 * flushes.
	 */
	private short[] dirtyRects;
	private int dirtyCount;
	/**
	 * Buffer pixel x of each map tile column (and y of each row), wrapping every tileCols or
	 * tileRows tiles.
	 */
	private short[] columnOffsets;
	private short[] rowOffsets;
	private int tileCols, tileRows;
	/**
	 * Map pixel position of the buffer's first column and row; the part below 8 tells how much of
	 * the outgoing column or row is already replaced.
	 */
	private int tileOffsetX, tileOffsetY;

	public int scrollX, scrollY;

	public TileViewport(int cols, int rows) {
		tileCols = cols + 2;
		tileRows = rows + 2;
		columnOffsets = new short[256];
		rowOffsets = new short[256];
		int col = 0, row = 0;
		// With cols 12, tileCols is 14, so columnOffsets[15] = 8: map column 15 lives in buffer
		// column 1.
		for (int i = 0; i < 256; i++) {
			columnOffsets[i] = (short) (col << 3);
			rowOffsets[i] = (short) (row << 3);
			if (col < cols + 1)
				col++;
			else
				col = 0;
			if (row < rows + 1)
				row++;
			else
				row = 0;
		}
		scrollX = scrollY = tileOffsetX = tileOffsetY = 0;
	}

	public void allocate() {
		pixelBuffer = new short[(tileCols * tileRows) << 6];
		dirtyRects = new short[256];
	}

	public void release() {
		pixelBuffer = dirtyRects = null;
	}

	/**
	 * Fills buffer rectangle sx, sy, w, h with the tiles mapped there, cut at tile boundaries. A
	 * tile equal to tileMap[s + o], the tile the buffer held before, is skipped; o = 0 draws all.
	 */
	private void drawTiles(int sx, int sy, int w, int h, int o) {
		int mx0 = columnOffsets[tileOffsetX >> 3] >> 3;
		int my0 = rowOffsets[tileOffsetY >> 3] >> 3;
		// Buffer column c maps to map column baseX + c, minus tileCols once it lies past the wrap
		// point mx0.
		int baseX = (tileOffsetX >> 3) + tileCols - mx0;
		int baseY = (tileOffsetY >> 3) + tileRows - my0;

		byte[] pixels = tilePixels;
		short[] pal = palette;
		short[] buffer = pixelBuffer;

		int y = sy;
		while (h > 0) {
			// Number of rows up to the next tile boundary
			int ty = (8 - (y & 7));
			if (ty > h)
				ty = h;
			int x = sx;
			int w2 = w;
			while (w2 > 0) {
				// Number of columns up to the next tile boundary
				int tx = (8 - (x & 7));
				if (tx > w2)
					tx = w2;

				// Map tile coordinates for this buffer position, taking the
				// wrap-around of the buffer into account.
				int qx = baseX + (x >> 3);
				int qy = baseY + (y >> 3);
				// Column mx0 is part-way through replacement: rows below the threshold already
				// hold the column tileCols ahead. With tileRows 11 and offset fraction 3, rows
				// with y >> 3 below 4 hold the new tiles.
				if (((x >> 3) > mx0) || (((x >> 3) == mx0) && ((y >> 3) >= (((tileOffsetX & 7) * tileRows) >> 3))))
					qx -= tileCols;
				if (((y >> 3) > my0) || (((y >> 3) == my0) && ((x >> 3) >= (((tileOffsetY & 7) * tileCols) >> 3))))
					qy -= tileRows;

				// Skip the tile if it equals the tile at offset o.
				int s = qx + qy * mapWidth;
				int u = tileMap[s];
				if ((o == 0) || (u != tileMap[s + o])) {
					// A tile index within the lookup table is a flat tile
					// with a single shade.
					if (u < flatTileShades.length) {
						short shade = flatTileShades[u];
						int i1 = x + y * (tileCols << 3);
						for (int i = 0; i < ty; i++) {
							// Cases fall through, so tx from 1 to 8 writes exactly tx pixels.
							switch (tx) {
							case 8:
								buffer[i1++] = shade;
							case 7:
								buffer[i1++] = shade;
							case 6:
								buffer[i1++] = shade;
							case 5:
								buffer[i1++] = shade;
							case 4:
								buffer[i1++] = shade;
							case 3:
								buffer[i1++] = shade;
							case 2:
								buffer[i1++] = shade;
							case 1:
								buffer[i1++] = shade;
							default:
								break;
							}
							i1 += (tileCols << 3) - tx;
						}
					} else {
						// The tile has several shades. Use the palette to
						// render the line.
						int i0 = (x & 7) + ((y & 7) << 3) + (u << 6);
						int i1 = x + y * (tileCols << 3);
						for (int i = 0; i < ty; i++) {
							switch (tx) {
							case 8:
								buffer[i1++] = pal[(pixels[i0++] & 0xff)];
							case 7:
								buffer[i1++] = pal[(pixels[i0++] & 0xff)];
							case 6:
								buffer[i1++] = pal[(pixels[i0++] & 0xff)];
							case 5:
								buffer[i1++] = pal[(pixels[i0++] & 0xff)];
							case 4:
								buffer[i1++] = pal[(pixels[i0++] & 0xff)];
							case 3:
								buffer[i1++] = pal[(pixels[i0++] & 0xff)];
							case 2:
								buffer[i1++] = pal[(pixels[i0++] & 0xff)];
							case 1:
								buffer[i1++] = pal[(pixels[i0++] & 0xff)];
							default:
								break;
							}
							i0 += 8 - tx;
							i1 += (tileCols << 3) - tx;
						}
					}
				}
				x += tx;
				w2 -= tx;
			}
			y += ty;
			h -= ty;
		}
	}

	public void drawTileAt(int tx, int ty) {
		int x = columnOffsets[tx];
		int y = rowOffsets[ty];
		drawTiles(x, y, 8, 8, 0);
	}

	private int clamp(int v, int min, int max) {
		if (v < min)
			return min;
		if (v > max)
			return max;
		return v;
	}

	/**
	 * Set the scroll position to X, Y pixels and redraw the whole buffer.
	 */
	public void scrollTo(int x, int y) {
		// The buffer starts one tile before the view and is clamped to the map. With mapWidth 40
		// and tileCols 14, scrollX is clamped to 0-224 and tileOffsetX to 0-208.
		scrollX = clamp(x, 0, (mapWidth << 3) - ((tileCols - 2) << 3));
		scrollY = clamp(y, 0, (mapHeight << 3) - ((tileRows - 2) << 3));
		tileOffsetX = clamp(x - 8, 0, (mapWidth << 3) - (tileCols << 3));
		tileOffsetY = clamp(y - 8, 0, (mapHeight << 3) - (tileRows << 3));
		drawTiles(0, 0, tileCols << 3, tileRows << 3, 0);
	}

	/**
	 * Scroll the map towards pixel position X, Y, redrawing only the newly
	 * exposed strips of tiles.
	 */
	public void scrollTowards(int mx, int my) {
		int tmp;

		mx = clamp(mx, 0, (mapWidth << 3) - ((tileCols - 2) << 3));
		while (scrollX > mx) {
			// Each step stops at a tile boundary, so one drawTiles call touches one buffer column;
			// from scrollX 21 toward 0 the steps are 5, 8 and 8.
			tmp = scrollX - ((scrollX - 1) & ~7);
			if (tmp > scrollX - mx)
				tmp = scrollX - mx;
			scrollX -= tmp;
			// Near the map edges the view moves within the buffer's one-tile margin and nothing is
			// redrawn.
			if ((scrollX >= 8) && (scrollX < (mapWidth << 3) - ((tileCols - 1) << 3))) {
				tileOffsetX -= tmp;
				// Rows ya to yb are the share of the column this step returns to tile column
				// tileOffsetX >> 3; o = tileCols compares each tile with the one it replaces.
				int ya = ((tileOffsetX & 7) * tileRows) & ~7;
				int yb = (((tileOffsetX & 7) + tmp) * tileRows) & ~7;
				drawTiles(columnOffsets[tileOffsetX >> 3], ya, 8, yb - ya, tileCols);
			}
		}
		while (scrollX < mx) {
			tmp = ((scrollX + 8) & ~7) - scrollX;
			if (tmp > mx - scrollX)
				tmp = mx - scrollX;
			scrollX += tmp;
			if ((scrollX > 8) && (scrollX <= (mapWidth << 3) - ((tileCols - 1) << 3))) {
				// ya and yb use the offset from before the step; those rows of the outgoing column
				// receive the tiles tileCols ahead.
				int ya = ((tileOffsetX & 7) * tileRows) & ~7;
				int yb = (((tileOffsetX & 7) + tmp) * tileRows) & ~7;
				tileOffsetX += tmp;
				drawTiles(columnOffsets[(tileOffsetX - tmp) >> 3], ya, 8, yb - ya, -tileCols);
			}
		}

		my = clamp(my, 0, (mapHeight << 3) - ((tileRows - 2) << 3));
		while (scrollY > my) {
			tmp = scrollY - ((scrollY - 1) & ~7);
			if (tmp > scrollY - my)
				tmp = scrollY - my;
			scrollY -= tmp;
			if ((scrollY >= 8) && (scrollY < (mapHeight << 3) - ((tileRows - 1) << 3))) {
				tileOffsetY -= tmp;
				// Same scheme on rows: a band of the outgoing row is redrawn, and mapWidth *
				// tileRows is the map distance of tileRows rows.
				int xa = ((tileOffsetY & 7) * tileCols) & ~7;
				int xb = (((tileOffsetY & 7) + tmp) * tileCols) & ~7;
				drawTiles(xa, rowOffsets[tileOffsetY >> 3], xb - xa, 8, mapWidth * tileRows);
			}
		}
		while (scrollY < my) {
			tmp = ((scrollY + 8) & ~7) - scrollY;
			if (tmp > my - scrollY)
				tmp = my - scrollY;
			scrollY += tmp;
			if ((scrollY > 8) && (scrollY <= (mapHeight << 3) - ((tileRows - 1) << 3))) {
				int xa = ((tileOffsetY & 7) * tileCols) & ~7;
				int xb = (((tileOffsetY & 7) + tmp) * tileCols) & ~7;
				tileOffsetY += tmp;
				drawTiles(xa, rowOffsets[(tileOffsetY - tmp) >> 3], xb - xa, 8, -mapWidth * tileRows);
			}
		}
	}

	// Copies a sprite region into the buffer, clipped to the given window,
	// and records the covered rectangle so the tiles can be restored later.
	private void blitClipped(int x1, int y1, int w, int h, int x2, int y2, int cx, int cy, int cw, int ch, int ox, int oy) {
		// x2, y2 and the window are map pixels; ox, oy is the window's corner in the buffer.
		if (x2 < cx) {
			x1 += cx - x2;
			w -= cx - x2;
			x2 = cx;
		}
		if (x2 + w > cx + cw)
			w = cx + cw - x2;
		if (w <= 0)
			return;
		if (y2 < cy) {
			y1 += cy - y2;
			h -= cy - y2;
			y2 = cy;
		}
		if (y2 + h > cy + ch)
			h = cy + ch - y2;
		if (h <= 0)
			return;
		x2 = x2 - cx + ox;
		y2 = y2 - cy + oy;

		int u;
		byte[] b = spritePixels;
		short[] pal = palette;
		short[] buffer = pixelBuffer;
		// The sheet in spritePixels is 256 bytes per row.
		int ib = x1 + y1 * 256;
		int ic = x2 + y2 * (tileCols << 3);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				u = b[ib];
				// Sprite byte 0 is transparent.
				if (u != 0) {
					buffer[ic] = pal[(u & 0xff)];
				}
				ic++;
				ib++;
			}
			ic += (tileCols << 3) - w;
			ib += 256 - w;
		}
		// Pushed in reverse so flushRects pops x, y, w, h in drawTiles order.
		dirtyRects[dirtyCount++] = (short) h;
		dirtyRects[dirtyCount++] = (short) w;
		dirtyRects[dirtyCount++] = (short) y2;
		dirtyRects[dirtyCount++] = (short) x2;
	}

	public void drawSprite(int index, int x, int y) {
		int it = index * 6;
		// Frame record: sheet x, sheet y, width, height, then the anchor subtracted from x and y.
		int x1 = (frameTable[it] & 0xff);
		int y1 = frameTable[it + 1];
		int w = frameTable[it + 2];
		int h = frameTable[it + 3];
		int x2 = x - (frameTable[it + 4] & 0xff);
		int y2 = y - frameTable[it + 5];
		// cx, cy is where the view's top-left pixel lies in the buffer.
		int cx = columnOffsets[scrollX >> 3] + (scrollX & 7);
		int cy = rowOffsets[scrollY >> 3] + (scrollY & 7);
		// The view is 16 pixels narrower than the buffer, so past cx 16 it wraps and is split into
		// cw columns from cx plus cx - 16 from column 0; with a 112-pixel buffer and cx 40 that is
		// 72 + 24.
		if (cx > 16) {
			if (cy > 16) {
				int cw = (tileCols << 3) - cx;
				int ch = (tileRows << 3) - cy;
				blitClipped(x1, y1, w, h, x2, y2, scrollX, scrollY, cw, ch, cx, cy);
				blitClipped(x1, y1, w, h, x2, y2, scrollX + cw, scrollY, cx - 16, ch, 0, cy);
				blitClipped(x1, y1, w, h, x2, y2, scrollX, scrollY + ch, cw, cy - 16, cx, 0);
				blitClipped(x1, y1, w, h, x2, y2, scrollX + cw, scrollY + ch, cx - 16, cy - 16, 0, 0);
			} else {
				int cw = (tileCols << 3) - cx;
				blitClipped(x1, y1, w, h, x2, y2, scrollX, scrollY, cw, (tileRows - 2) << 3, cx, cy);
				blitClipped(x1, y1, w, h, x2, y2, scrollX + cw, scrollY, cx - 16, (tileRows - 2) << 3, 0, cy);
			}
		} else {
			if (cy > 16) {
				int ch = (tileRows << 3) - cy;
				blitClipped(x1, y1, w, h, x2, y2, scrollX, scrollY, (tileCols - 2) << 3, ch, cx, cy);
				blitClipped(x1, y1, w, h, x2, y2, scrollX, scrollY + ch, (tileCols - 2) << 3, cy - 16, cx, 0);
			} else {
				blitClipped(x1, y1, w, h, x2, y2, scrollX, scrollY, (tileCols - 2) << 3, (tileRows - 2) << 3, cx, cy);
			}
		}
	}

	// Redraws the tiles under every rectangle recorded by blitClipped.
	public void flushRects() {
		while (dirtyCount > 0) {
			// Arguments are evaluated left to right, so the pops yield x, y, w, h in turn.
			drawTiles(dirtyRects[--dirtyCount], dirtyRects[--dirtyCount], dirtyRects[--dirtyCount], dirtyRects[--dirtyCount], 0);
		}
	}

	// Draws the 8x8 tile u at view position x, y. No rectangle is recorded, so it stays until the
	// tiles there are redrawn.
	public void drawGlyph(int u, int x, int y) {
		int bw = tileCols << 3;
		int bh = tileRows << 3;
		int cx = columnOffsets[scrollX >> 3] + (scrollX & 7) + x;
		int cy = rowOffsets[scrollY >> 3] + (scrollY & 7) + y;
		for (int j = 0; j < 8; j++) {
			for (int i = 0; i < 8; i++) {
				// The modulo wraps each pixel into the buffer; byte 0 is drawn through the
				// palette, not skipped.
				pixelBuffer[(cx + i) % bw + (cy + j) % bh * bw] = palette[tilePixels[(u << 6) + (j << 3) + i] & 0xff];
			}
		}
	}

	public void render(DirectGraphics g, int x0, int y0) {
		// Starting at minus the view's buffer position and stepping by the buffer size draws up to
		// two copies per axis, so wrapped parts follow the first copy; the caller's clip bounds
		// output. With cx 40 and a 112-pixel buffer, copies go at x -40 and 72.
		for (int y = -(rowOffsets[scrollY >> 3] + (scrollY & 7)); y < ((tileRows - 2) << 3); y += (tileRows << 3)) {
			for (int x = -(columnOffsets[scrollX >> 3] + (scrollX & 7)); x < ((tileCols - 2) << 3); x += (tileCols << 3)) {
				g.drawPixels(pixelBuffer, false, 0, tileCols << 3, x + x0, y + y0, tileCols << 3, tileRows << 3, 0, 444);
			}
		}
	}
}
