/*
 * Shows a scrolling block of centred text built from a resource layout and a source string, with
 * an optional scroll band and image markers. The constructor parses the resource into textBuffer,
 * records where each line starts in lineOffsets, and fills padded fields from successive source
 * lines through layoutLine. handleKey sets a scroll direction that persists until resetScroll or
 * an end of the text; each paint call advances at most one line through scrollBy, updates the
 * cached visibleText window, then draws background, frame, band, images and text and restores the
 * caller's clip.
 */
package BrateNo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollTextBox
{
	private int lineCount;

	/**
	 * Laid-out text with carriage returns removed; line i runs from lineOffsets[i] up to
	 * lineOffsets[i + 1].
	 */
	private byte[] textBuffer;
	/**
	 * Each packs an image number in the top byte, a 10-bit x offset from bit 14 and a 10-bit y
	 * offset from bit 4.
	 */
	private int[] markers;
	private int[] lineOffsets;

	private int lastTopLine;

	private int scrollOffset;
	/**
	 * Pixels moved in the current step; reaching 9 ends the step.
	 */
	private int scrollFraction;
	private int scrollSpeed;

	private int thumbTop;
	private int thumbLength;
	private int thumbStep;
	private int topLine;
	private int visibleLines;

	private int boxX, boxY, boxWidth, boxHeight;
	private int scrollDirection;
	private int mode;
	/**
	 * Bit 0x4 marks a scroll band, 0x10 costs one visible line, and 0x200 records whether the box
	 * was left with key 8 rather than key 3.
	 */
	private int flags;
	/**
	 * Decoded lines starting at lastTopLine, at most screenHeight / 13 + 2 of them.
	 */
	private String[] visibleText;

	// text resource + textbox
	public ScrollTextBox( int flags, String text, int resourceIndex ) {
		byte thisChar[] = new byte[ 1 ];
		int lastinlevel = 0;

		int pos = 0;
		int cline = 0;
		int cm = 0;
		this.boxX = 0;
		this.boxY = 0;
		this.boxWidth = MainCanvas.screenWidth;
		this.boxHeight = MainCanvas.screenHeight;
		this.sourceReadPos = 0;

		this.flags = flags;
		this.flags |= 0x4;
		this.mode = 0;

		this.sourceText = text;
		this.scrollDirection = 0;
		ResourceArchive f = ResourceArchive.open( resourceIndex );
		int chunkSize = f.available();
		// The four header bytes are not part of the content the parsing loop walks.
		int chunkSize2 = chunkSize - 4;

		this.lineCount = f.readByte() & 0xFF;

		// Big-endian 16-bit size; textBuffer gets two extra bytes for the newlines appended at the
		// end.
		int textSize = ( f.readByte() & 0xFF ) << 8 | f.readByte() & 0xFF;
		int markerCount = f.readByte() & 0xFF;

		this.textBuffer = new byte[ textSize + 2 ];
		this.markers = new int[ markerCount ];
		this.lineOffsets = new int[ this.lineCount + 3 ];
		this.lineOffsets[ 0 ] = 0;
		cline++;

		for ( int i = 0; i < chunkSize2; i++ ) {
			thisChar[ 0 ] = f.readByte();
			if ( thisChar[ 0 ] != -1 ) {
				// A carriage return is not stored; it marks where the next line starts.
				if ( thisChar[ 0 ] == '\r' ) {
					this.lineOffsets[ cline ] = pos;
					cline++;
				}
				else {
					this.textBuffer[ pos ] = thisChar[ 0 ];
					pos++;
				}
			}
			else {
				// 0xFF escape: 'I' starts an image marker, anything else a line layout command
				thisChar[ 0 ] = f.readByte();
				if ( thisChar[ 0 ] == 'I' ) {
					int markerPos = ( ( ( ( ( f.readByte() & 0xFF ) << 8 ) | f.readByte() & 0xFF ) << 8 ) | f.readByte() & 0xFF ) << 8 | f.readByte() & 0xFF;
					this.markers[ cm ] = markerPos;
					// The loop increment counts the escape byte; 'I' and the four position bytes
					// account for the other five.
					i += 5;
					cm++;
				}
				else {
					// The command byte serves as the fill byte and is followed by width and
					// alignment; pos advances only by the length layoutLine reports.
					int lineWraps = layoutLine( thisChar[ 0 ], f.readByte() & 0xFF, f.readByte() & 0xFF, lastinlevel, pos );
					i += 3;
					lastinlevel++;
					pos += lineWraps;
				}
			}
		}
		this.scrollOffset = 0;
		this.scrollFraction = 0;
		this.scrollSpeed = 0;
		this.thumbTop = 0;
		this.topLine = 0;
		this.visibleLines = this.boxHeight / 13;
		if ( ( this.flags & 0x10 ) == 16 ) {
			this.visibleLines--;
		}
		// When every line fits there is no scroll band, so up and down keys do nothing.
		if ( ( this.lineCount - this.visibleLines ) <= 0 ) {
			this.flags &= ~0x4;
		}
		// For a 208-pixel box with 30 lines and 16 visible: step 206 / 30 = 6, thumb 6 * 16 + 26 =
		// 122, and after the 14 possible steps the thumb spans 84 to 206, the bottom.
		this.thumbStep = ( this.boxHeight - 2 ) / this.lineCount;
		this.thumbLength = this.thumbStep * this.visibleLines;
		this.thumbLength += ( this.boxHeight - 2 ) % this.lineCount;
		// With more lines than pixels the step would be 0; step and thumb are both forced to 1.
		if ( this.thumbStep <= 0 ) {
			this.thumbStep = 1;
			this.thumbLength = 1;
		}
		this.visibleText = new String[ ( this.lineCount > ( ( MainCanvas.screenHeight / 13 ) + 2 ) ? ( ( MainCanvas.screenHeight / 13 ) + 2 ) : this.lineCount ) ];
		this.lastTopLine = 0;
		for ( int i = 0; i < this.visibleText.length; i++ ) {
			this.visibleText[ i ] = new String( copyBytes( this.textBuffer, this.lineOffsets[ i ], this.lineOffsets[ i + 1 ] - this.lineOffsets[ i ] ) );
		}
		// Closes the final line's end offset and appends one line holding a newline byte, counted
		// in lineCount, followed by a second newline byte.
		this.lineCount++;
		this.lineOffsets[ cline++ ] = pos;
		this.textBuffer[ pos++ ] = '\n';
		this.lineOffsets[ cline++ ] = pos;
		this.textBuffer[ pos++ ] = '\n';
	}

	public int getFlags() {
		return this.flags;
	}

	private String sourceText;
	private int sourceReadPos;

	// returns 0 on key 3, 1 on key 8, -1 otherwise
	public int handleKey( int keyCode ) {
		int ret = -1;
		switch ( keyCode ) {
		case 3:
			this.flags &= ~0x200;
			ret = 0;
			break;
		case 1:
		case 6:
			// Up gives +1 and down -1; the direction then repeats on every paint.
			if ( ( this.flags & 0x4 ) == 0x4 ) {
				this.scrollDirection = 1;
				if ( keyCode == 6 ) {
					this.scrollDirection = -1;
				}
			}
			break;
		case 8:
			this.flags |= 0x200;
			ret = 1;
			break;
		}
		return ret;
	}

	public void resetScroll() {
		this.scrollDirection = 0;
	}

	public void paint( Graphics g ) {
		// Down stops once the last line is visible, up once the first line is at the top.
		if ( this.scrollDirection == -1 ) {
			if ( this.topLine + this.visibleLines >= this.lineCount ) {
				this.scrollDirection = 0;
			}
		}
		if ( this.scrollDirection == 1 ) {
			if ( this.topLine <= 0 ) {
				this.scrollDirection = 0;
			}
		}
		scrollBy( this.scrollDirection );
		// An idle scrollBy sets the speed to plus or minus 9, so a whole step lands in one frame
		// and the fraction reset lets the next step start on the following call.
		this.scrollOffset += this.scrollSpeed;
		this.scrollFraction += GameWorld.absValue( this.scrollSpeed );
		if ( this.scrollFraction >= 9 ) {
			this.scrollSpeed = 0;
			this.scrollFraction = 0;
		}

		int boxHeight = this.boxHeight;

		int boxX2 = this.boxX + this.boxWidth;

		int boxWidth = this.boxWidth - 1;
		int boxHeight2 = this.boxHeight - 1;

		// The caller's clip is saved here and restored after drawing.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip( boxX, boxY, boxX2, this.boxHeight );

		for ( int i = 0; i < ( MainCanvas.screenHeight ); i += backgroundImage.getHeight() ) {
			for ( int j = 0; j < ( MainCanvas.screenWidth ); j += backgroundImage.getWidth() ) {
				g.drawImage( backgroundImage, j, i, Graphics.TOP | Graphics.LEFT );
			}
		}

		g.setColor( 0xffffff );

		int textInset = 1;

		g.setColor( 0, 0, 0 );
		g.drawRect( boxX, boxY, boxWidth, boxHeight2 );

		g.setColor( 0xffffff );
		g.drawRect( boxX, boxY + 1, boxWidth, boxHeight2 - 2 );
		// if this text box has a scroll band
		if ( ( this.flags & 0x4 ) == 0x4 ) {
			g.drawRect( boxX2 - 3, boxY + 1, 2, boxHeight2 - 2 );
			g.drawLine( boxX2 - 2, ( boxY + this.thumbTop ) + 1, boxX2 - 2, ( boxY + this.thumbTop ) + this.thumbLength );
		}

		g.setClip( boxX + textInset, boxY + 2, boxX2 - 3, boxHeight - 4 );
		int markerCount = this.markers.length;
		for ( int i = 0; i < markerCount; i++ ) {
			int xpos = ( MainCanvas.screenWidth - 87 ) >> 1;
			int coderef = this.markers[ i ];
			// Images are placed inside an 87-pixel-wide area centred on screen and move with
			// scrollOffset.
			int marker = ( coderef & 0xff000000 ) >> 24;
			g.drawImage( ResourceArchive.loadImage( 121 + marker ), xpos + boxX + ( ( coderef >> 14 ) & 1023 ), ( ( ( coderef >> 4 ) & 1023 ) + boxY ) + this.scrollOffset, 0 );
		}
		int xpos0 = boxX + textInset;
		int ypos0 = boxY + 2;

		int top = -( this.scrollOffset / 9 );
		int ypos = ypos0 + ( top * 9 );

		// shift the cached lines when the top line changed
		if ( top > this.lastTopLine ) {
			int newindice = ( top + this.visibleText.length ) - 1;
			this.lastTopLine = top;
			int i = 0;
			for ( ; i < this.visibleText.length - 1; i++ ) {
				this.visibleText[ i ] = this.visibleText[ i + 1 ];
			}
			if ( newindice >= this.lineCount ) {
				this.visibleText[ i ] = "";
			}
			else {
				this.visibleText[ i ] = new String( copyBytes( this.textBuffer, this.lineOffsets[ newindice ], this.lineOffsets[ newindice + 1 ] - this.lineOffsets[ newindice ] ) );
			}
		}
		else if ( top < this.lastTopLine ) {
			// Scrolling up, slot 0 receives the line just above the old top, clamped at 0.
			int newindice = this.lastTopLine - 1;
			this.lastTopLine = top;
			if ( newindice < 0 ) {
				newindice = 0;
			}
			int i = this.visibleText.length - 1;
			for ( ; i > 0; i-- ) {
				this.visibleText[ i ] = this.visibleText[ i - 1 ];
			}
			this.visibleText[ i ] = new String( copyBytes( this.textBuffer, this.lineOffsets[ newindice ], this.lineOffsets[ newindice + 1 ] - this.lineOffsets[ newindice ] ) );
		}

		int i = 0;
		// Rows stop once one would start below the box height and are skipped while above 0; each
		// is drawn in white over a black copy one pixel down and right.
		while ( ( ( ypos + this.scrollOffset ) < ( this.boxHeight ) ) && ( i < this.visibleText.length ) ) {
			if ( ( ypos + this.scrollOffset ) >= 0 ) {
				String textString = this.visibleText[ i ];
				int c = xpos0;
				c += ( this.boxWidth - MainCanvas.measureWidth( textString ) ) >> 1;
				g.setColor( 0 );
				g.drawString( textString, c + 1, ypos + this.scrollOffset + 1, 0 );
				g.setColor( 0xffffff );
				g.drawString( textString, c, ypos + this.scrollOffset, 0 );
			}
			ypos += 13;
			i++;
		}
		g.setClip( clipX, clipY, clipWidth, clipHeight );
	}

	/**
	 * Counts bytes up to the next carriage return or the end of the array.
	 */
	private int measureLine( byte[] text, int from ) {
		int limit = text.length;
		int len = 0;
		for ( int i = from; i < limit; i++ ) {
			if ( text[ i ] == '\r' ) {
				break;
			}
			len++;
		}
		return len;
	}

	private byte[] copyBytes( byte[] text, int start, int length ) {
		byte[] ret = new byte[ length ];
		for ( int i = 0; i < length; i++ ) {
			ret[ i ] = text[ start + i ];
		}
		return ret;
	}

	private byte[] readLine( byte[] text, int from ) {
		int length = measureLine( text, from );
		byte[] ret = new byte[ length ];
		for ( int i = 0; i < length; i++ ) {
			ret[ i ] = text[ from + i ];
		}
		return ret;
	}

	// lays out the next source text line into the buffer, padded with the fill byte
	private int layoutLine( byte fillByte, int width, int alignment, int lineNumber, int layoutStartPos ) {
		String lineText = null;
		int ret = 0;

		lineText = new String( readLine( this.sourceText.getBytes(), this.sourceReadPos ) );

		int layoutCol = 0;
		int textLength = lineText.length();

		// Moves past the line and its separator byte.
		this.sourceReadPos += textLength + 1;
		byte codedText[] = lineText.getBytes();

		// Returns width, except left-aligned text no longer than width returns its own length, so
		// later bytes overwrite its trailing fill. E.g. "42" in width 5 with fill '0' gives
		// "00042" and 5; "ab" with 'l' writes "ab" plus three fill bytes and returns 2.
		ret = width;
		int n = width - textLength;
		if ( ( width == textLength ) || ( alignment == 'l' ) ) {
			alignment = 'L';
			if ( textLength <= width ) {
				ret = textLength;
			}
		}

		if ( n < 0 ) {
			n = 0;
			textLength = width;
		}

		if ( fillByte == '0' )
			alignment = 'R';

		switch ( alignment ) {
		case 'C':
			n = n / 2; // centred
			break;
		case 'L':
			n = 0;
			break;
		}
		for ( layoutCol = 0; layoutCol < n; layoutCol++ ) {
			this.textBuffer[ layoutCol + layoutStartPos ] = fillByte;
		}
		int col = 0;
		for ( col = 0; col < textLength; col++ ) {
			this.textBuffer[ col + layoutCol + layoutStartPos ] = codedText[ col ];
		}

		col += layoutCol;

		for ( ; col < width; col++ ) {
			this.textBuffer[ col + layoutStartPos ] = fillByte;
		}
		return ( ret );
	}

	private void scrollBy( int delta ) {
		// Ignored while a step is still moving. Delta -1 moves the thumb down by thumbStep and
		// topLine forward by one.
		if ( this.scrollSpeed == 0 ) {
			int factor = 1;
			this.scrollSpeed = ( 9 ) * delta;
			this.thumbTop += -this.thumbStep * delta * factor;
			this.topLine += -factor * delta;
		}
	}

	/**
	 * Must be set before the first paint; it is tiled across the screen behind the box.
	 */
	public static Image backgroundImage;
}
