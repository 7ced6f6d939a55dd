/*
 * Holds a grid of short cell values and draws it with images. setSize allocates the grid and sets
 * flag bit 2, and setTiles supplies images and tile size and sets bit 4. draw renders nothing
 * until both bits are set. A positive cell n draws frameSet[n-1], zero draws nothing, and a
 * negative cell -k is replaced by tileAliases[k-1].
 */
package BrateNo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	private int flags;
	protected Image[] frameSet;
	protected short[] tileAliases;
	protected int tileW;
	protected int tileH;
	private short[][] tiles;
	protected int cols;
	protected int rows;

	public void draw( Graphics g, int x, int y ) {
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int startX = -x;
		int startY = -y;

		int startTileX, startTileY;
		int writePixelOffsetX, writePixelOffsetY;
		// x is the map pixel shown at screen column 0. For example, x=50 with tileW=16 gives
		// startTileX=3 and offset -2, so map pixel 50 lands on 0. A non-positive x shifts tile 0
		// right by -x.
		if ( startX < 0 ) {
			startTileX = -startX / this.tileW;
			writePixelOffsetX = startX % this.tileW;
		}
		else {
			startTileX = 0;
			writePixelOffsetX = startX;
		}

		if ( startY < 0 ) {
			startTileY = -startY / this.tileH;
			writePixelOffsetY = startY % this.tileH;
		}
		else {
			startTileY = 0;
			writePixelOffsetY = startY;
		}
		if ( ( flags & 6 ) != 6 ) {
			return;
		}
		if ( startTileX >= this.cols || startTileY >= this.rows || writePixelOffsetX >= clipWidth || writePixelOffsetY >= clipHeight ) {
			return;
		}
		for ( int ty = startTileY, py = writePixelOffsetY; py < clipHeight && ty < this.rows; ty++, py += this.tileH ) {
			for ( int tx = startTileX, px = writePixelOffsetX; px < clipWidth && tx < this.cols; tx++, px += this.tileW ) {

				// The grid is indexed [column][row].
				int frameId = this.tiles[ tx ][ ty ];
				// negative cells refer to the alias table
				if ( frameId < 0 ) {
					frameId = this.tileAliases[ -frameId - 1 ];
				}
				// Zero draws nothing, and indices past frameSet are skipped.
				if ( frameId > 0 ) {
					frameId--;
					if ( frameId < (this.frameSet.length ) ) {
						g.drawImage( this.frameSet[ frameId ], px, py, 0 );
					}
				}
			}
		}
	}

	public int getTileHeight() {
		return this.tileH;
	}

	public short getCell( int i, int j ) {
		// Reads outside the grid return 0, the empty cell.
		if ( i < 0 || j < 0 || i >= this.cols || j >= this.rows ) {
			return 0;
		}
		return this.tiles[ i ][ j ];
	}

	public int getTileWidth() {
		return this.tileW;
	}

	public int getRows() {
		return this.rows;
	}

	public int getCols() {
		return this.cols;
	}

	public void setSize( int cols, int rows ) {
		// Replaces the grid, so every cell becomes 0.
		this.tiles = new short[ cols ][ rows ];
		this.cols = cols;
		this.rows = rows;
		this.flags |= 2;
	}

	public void setCell( int i, int j, int value ) {
		// Unlike getCell, out-of-range indices throw; value is narrowed to short.
		this.tiles[ i ][ j ] = ( short ) value;
	}

	public void setTiles( Image[] frameSet, int tileW, int tileH ) {
		this.frameSet = frameSet;
		this.tileW = tileW;
		this.tileH = tileH;
		this.flags |= 4;
	}
}
