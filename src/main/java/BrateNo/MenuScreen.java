/*
 * Drives a hierarchical menu read from resource 103 as 8-byte records, showing one parent's
 * visible children at a time. loadMenuData fills the shared labels and images that paint draws, so
 * it must run before a MenuScreen is painted. The constructor reloads the record bytes, applies
 * the unlock conditions and lists the root level. Each paint call first passes the pressed action
 * to handleKey, which moves the selection or calls goToParent or activate, then draws and returns
 * result, which stays -1 until an exit item is chosen.
 */
package BrateNo;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public class MenuScreen
{
	boolean hidden = false;
	/**
	 * Eight bytes per record, read through getMenuField; bit 2 of field 6 hides a record from
	 * every list.
	 */
	static byte[] menuData;
	/**
	 * Slot 0 holds the record count, slot 1 the number of listed children, slot 2 the selected
	 * line, and slots from 3 on the record indices of those children in data order.
	 */
	static int[] menuState;
	static String[] labels;
	int result;
	static Image titleImage, footerImage;

	public static void loadMenuData() {
		ResourceArchive ad = ResourceArchive.open( 103 );
		int chunkSize = ad.available();
		// The first byte is the record count; every byte after it is record data, read as one
		// block.
		byte dataCount = ad.readByte();
		menuData = ad.readBytes( chunkSize - 1 );
		// Three header slots plus room for every record to be listed at once.
		menuState = new int[ dataCount + 3 ];
		menuState[ 0 ] = dataCount;

		labels = new String[ dataCount ];

		for ( int i = 0; i < dataCount; ++i ) {
			labels[ i ] = MainCanvas.loadString( 14, getMenuField( i, 2 ) );
		}

		titleImage = ResourceArchive.loadImage( 101 );
		footerImage = ResourceArchive.loadImage( 102 );
	}

	public MenuScreen()
	{
		ResourceArchive ad = ResourceArchive.open( 103 );
		int chunkSize = ad.available();
		byte dataCount = ad.readByte();
		menuData = ad.readBytes( chunkSize - 1 );
		menuState = new int[ dataCount + 3 ];
		menuState[ 0 ] = dataCount;
		refreshEnabled();
		if ( MainCanvas.soundToggled ) {
			buildChildList( 0, 4 );
			MainCanvas.soundToggled = false;
		}
		else {
			buildChildList( 0, 0 );
		}
		result = -1;
	}

	public void update() {
	}

	public int paint( Graphics g ) {

		g.setFont( Font.getDefaultFont() );
		int w = MainCanvas.screenWidth;
		int h = MainCanvas.screenHeight;
		int action = MainCanvas.getPressedAction();
		handleKey( action );
		GameWorld.fillRectColor( g, 0, 0, w, h, -1 );
		if ( !hidden ) {
			int spacing = 14;
			// The top 44 pixels belong to the title image; screens taller than 128 also give 35
			// pixels at the bottom to the footer.
			int areaHeight = h - 44;
			g.drawImage( titleImage, ( w - 132 ) >> 1, 0, 0 );
			if ( h > 128 ) {
				g.drawImage( footerImage, ( w - 99 ) >> 1, h - 35, 0 );
				areaHeight -= 35;
			}
			// For example h 208 leaves 208 - 44 - 35 = 129 pixels, so 129 / 14 = 9 lines fit.
			int maxLines = areaHeight / spacing;
			int lineCount = menuState[ 1 ];
			if ( lineCount >= maxLines ) {
				lineCount = maxLines;
			}
			int winY = ( areaHeight - ( lineCount * spacing ) ) >> 1;
			winY += 44;
			int selectedItem = menuState[ 2 ];
			int scrollOffset = 0;
			if ( selectedItem >= ( lineCount - 1 ) ) {
				scrollOffset = selectedItem - ( lineCount - 1 );
			}
			int y = winY + ( selectedItem - scrollOffset ) * spacing;

			g.setColor( 0, 0, 0 );
			char s[] = { '>' };
			g.drawChars( s, 0, s.length, 0, y, Graphics.TOP | Graphics.LEFT );
			s[ 0 ] = '<';
			g.drawChars( s, 0, s.length, w - 6, y, 0 );
			g.setColor( 148, 107, 82 );
			for ( int i = scrollOffset; i < scrollOffset + lineCount; i++ ) {
				int itemIndex = menuState[ 3 + i ];
				if ( i == selectedItem ) {
					g.setColor( 0, 0, 0 );
				}
				// Each label is centred; only the selected row is drawn black, the others brown.
				int dx = w - MainCanvas.measureWidth( labels[ itemIndex ]);
				g.drawString( labels[ itemIndex ], dx >> 1, winY, 0 );
				g.setColor( 148, 107, 82 );
				winY += spacing;
			}
		}
		return result;
	}

	public void handleKey(int action) {
		// Up and down clamp the selection to the listed lines without wrapping; action 3 goes back
		// and 8 activates the selected line.
		int count = menuState[ 1 ];
		int selected = menuState[ 2 ];
		switch ( action )
		{
		case 1: // up
			if ( selected > 0 ) {
				--selected;
			}
			menuState[ 2 ] = selected;
			break;
		case 6: // down
			if ( selected < ( count - 1 ) ) {
				++selected;
			}
			menuState[ 2 ] = selected;
			break;
		case 3:
			goToParent( selected );
			break;
		case 8:
			activate( selected );
			break;
		}
	}

	static int getMenuField( int index, int field ) {
		// Values come back as sign-extended bytes, so a stored 0xFF reads as -1.
		return menuData[ index * 8 + field ];
	}

	static void setMenuField( int index, int field, int value ) {
		menuData[ index * 8 + field ] = ( byte ) value;
	}

	void buildChildList( int parentId, int preselectIndex ) {
		menuState[ 2 ] = preselectIndex;
		int childCount = 0;
		int dataCount = menuState[ 0 ];
		for ( int i = 0; i < dataCount; i++ ) {
			if ( getMenuField( i, 0 ) == parentId ) {
				// Hidden children are skipped, so line numbers count visible items only.
				if ( ( getMenuField( i, 6 ) & 2 ) != 2 ) {
					menuState[ 3 + childCount ] = i;
					childCount++;
				}
			}
		}
		menuState[ 1 ] = childCount;
	}

	void goToParent( int fromIndex ) {
		int currentItem = menuState[ 3 + fromIndex ];
		int targetItem = getMenuField( currentItem, 1 );
		int parentId = getMenuField( targetItem, 0 );
		int lineCounter = 0;
		int dataCount = menuState[ 0 ];
		for ( int i = 0; i < dataCount; i++ ) {
			int f = getMenuField( i, 0 );
			if ( f == parentId ) {
				if ( i == targetItem ) {
					break;
				}
				if ( ( getMenuField( i, 6 ) & 2 ) != 2 ) {
					lineCounter++;
				}
			}
		}
		buildChildList( parentId, lineCounter );
	}

	void activate( int index )
	{
		// record fields: 0 parent, 1 back target, 2 label, 3 action, 4 action parameter, 5 condition, 6 state
		int itemIndex = menuState[ 3 + index ];
		int param = getMenuField( itemIndex, 4 );
		int action = getMenuField( itemIndex, 3 );
		// action
		// 0: quitter menu part 1: ouvrir menu part 2: fermer menu part
		switch ( action )
		{
		case 0:
			result = param;
			break;
		case 1:
			buildChildList( param, 0 );
			break;
		case 2:
			goToParent( index );
			break;
		}
	}

	void refreshEnabled() {
		int dataCount = menuState[ 0 ];
		for ( int i = 0; i < dataCount; i++ ) {
			int f = getMenuField( i, 5 );
			if ( f == -1 )
				continue;
			int state;
			// Masking undoes the sign extension so condition indices above 127 stay positive. A
			// set bit gives state 0 (shown), a clear one 2 (hidden); the whole state byte is
			// overwritten.
			if ( MainCanvas.readBitField( f & 0xff, 1 ) == 1 ) {
				state = 0;
			}
			else {
				state = 2;
			}
			setMenuField( i, 6, state );
		}
	}

}
