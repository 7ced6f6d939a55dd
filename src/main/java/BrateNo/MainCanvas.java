/*
 * Runs the game's frame loop, screen switching, input, footer labels, music and saved settings on
 * one MIDP canvas. A thread started in the constructor calls tick about every frameDelay ms, and
 * tick forces a blocking repaint. paint first opens any pending screen, then draws the current one
 * and takes the id it returns as the next screen. It then closes the old screen, which saves the
 * record store, and draws the footer bar. Key handlers only store actions in static fields that
 * paint reads, and settings and best totals are bit fields in recordData, stored as record 1.
 */
package BrateNo;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends Canvas implements Runnable {
 static MIDlet midlet;
 /**
  * Id of the screen being drawn; it changes only in openPendingScreen, after the new screen has
  * opened.
  */
 private static int screenId;
 /**
  * -1 means no change was asked for; any other id is opened at the start of the next paint.
  */
 private int pendingScreen;
 public static boolean soundEnabled;
 public static boolean soundToggled;
 static int frameDelay;
 private static int frameCounter;
 public static int screenWidth;
 public static int screenHeight;
 /**
  * Rows kept below the play area for the footer; screenHeight does not include them.
  */
 public static int bannerHeight = 16;
 /**
  * Stays set until the key is released, so text boxes keep scrolling while a key is held; action 8
  * is also cleared after one paint.
  */
 public static int heldAction;
 /**
  * Cleared after every paint, so each key press acts only once.
  */
 public static int pressedAction;
 /**
  * False while a screen is failing to open or is being closed; paint then skips drawing and tries
  * to open it again on the next frame.
  */
 private boolean screenActive;
 private GameWorld gameScreens;
 private ScrollTextBox textBox;
 private ScrollTextBox dialog;
 public static boolean dialogShown;
 private MenuScreen menuScreen;
 /**
  * 300 persisted bytes: bytes 0-11 hold three 4-byte totals, and bytes 158 and 159 hold the sound
  * flags.
  */
 static byte[] recordData;
 public static byte[] midiData;
 public static Player player;
 String rightFooter;
 String leftFooter;
 public static Image backBuffer;
 boolean visible;
 boolean shown;
 /**
  * Footer labels waiting until delayTicks counts down to 0.
  */
 String pendingRight;
 String pendingLeft;
 int delayTicks;

 public MainCanvas(MIDlet owner){
  super();
  this.visible = false;
  this.shown = false;
  midlet = owner;
  // Runs before the thread starts, so the first tick finds backBuffer and pending screen 0 ready.
  this.initGame();
  Thread thread = new Thread(this);
  thread.setPriority(Thread.MAX_PRIORITY);
  thread.start();
 }

 protected void showNotify() {
  this.visible = true;
  if(!this.shown) {
   this.shown = true;
  }

 }

 protected void hideNotify() {
  this.visible = false;
  // Pauses only the level screen (9), and only when its dialog is not already up.
  if(screenActive && screenId == 9 && !dialogShown) {
   GameWorld.pause();
  }

  stopMusic();
 }

 public void run() {
  while(true) {
   long elapsed = System.currentTimeMillis();
   this.tick();
   elapsed = System.currentTimeMillis() - elapsed;
   // Sleeps for the rest of the frame: with frameDelay 100 and a 30 ms tick it sleeps 70 ms; a
   // tick over 100 ms gets no sleep.
   if(elapsed < frameDelay) {
    try {
     Thread.sleep(frameDelay - elapsed);
    } catch (Exception e) {
    }
   }
  }
 }

 public void tick() {
  ++frameCounter;
  this.tickMessage();
  this.repaint();
  // Blocks until paint returns, so the loop thread and paint never overlap.
  this.serviceRepaints();
 }

 public void paint(Graphics screen) {
  this.openPendingScreen();
  Graphics target;
  // renderTarget 0 draws off-screen and copies the image at the end; any other value draws
  // straight to the screen.
  if(GameWorld.renderTarget == 0) {
   target = backBuffer.getGraphics();
  } else {
   target = screen;
  }

  if(this.screenActive) {
   // -1 means stay; any other value becomes the pending screen.
   int nextScreen = -1;
   switch(screenId) {
   case 0:
    nextScreen = this.gameScreens.drawIntro(target);
    break;
   case 1:
    nextScreen = this.menuScreen.paint(target);
    break;
   case 3:
   case 7:
   // Text screens: a held action scrolls, handleKey returning 1 goes back to the menu (1), and
   // releasing the key resets the scroll.
   case 24: {
    int action = getHeldAction();
    this.textBox.paint(target);
    if(action != -1) {
     if(this.textBox.handleKey(action) == 1) {
      nextScreen = 1;
      showMessage("", "");
     }
    } else {
     this.textBox.resetScroll();
    }
    break;
   }
   case 9:
    // The pause dialog uses the one-shot pressed action, so it moves one step per press.
    if(dialogShown) {
     int action = getPressedAction();
     this.dialog.paint(target);
     if(action != -1) {
      if(this.dialog.handleKey(action) != -1) {
       // Flag 512 leads to screen 17 with music restarted and a white screen showing strings[41];
       // otherwise the dialog closes and the level footer comes back.
       if((this.dialog.getFlags() & 512) == 512) {
        startMusic();
        nextScreen = 17;
        screen.setColor(16777215);
        screen.setClip(0, 0, screenWidth, screenHeight);
        screen.fillRect(0, 0, screenWidth, screenHeight);
        screen.setColor(0);
        Font font = screen.getFont();
        int textWidth = font.stringWidth(GameWorld.strings[41]);
        int textHeight = font.getHeight();
        // Shift binds looser than minus, so x = (screenWidth - textWidth) / 2; a 176 px screen and
        // 60 px text give 58.
        screen.drawString(GameWorld.strings[41], screenWidth - textWidth >> 1, screenHeight - textHeight >> 1, 0);
        showMessage("", "");
       } else {
        dialogShown = false;
        showMessage(GameWorld.strings[38], "");
       }
      }
     } else {
      this.dialog.resetScroll();
     }
     break;
    }
    nextScreen = this.gameScreens.renderLevel(target);
    // Action 3 (key 3 or soft key -7) opens the pause dialog only while lives remain, and switches
    // drawing to the back buffer.
    if(pressedAction == 3 && GameWorld.lives > 0) {
     GameWorld.renderTarget = 0;
     dialogShown = true;
     showMessage(GameWorld.strings[36], GameWorld.strings[35]);
    }
    break;
   case 11:
    nextScreen = this.gameScreens.drawScoreScreen(target);
    break;
   case 12:
    nextScreen = this.gameScreens.drawGameOver(target);
    break;
   // Stage text screens chain: 22 leads to 23, and 23 leads to the level (9).
   case 22: {
    int action = getHeldAction();
    this.textBox.paint(target);
    if(action != -1) {
     if(this.textBox.handleKey(action) == 1) {
      nextScreen = 23;
     }
    } else {
     this.textBox.resetScroll();
    }
    break;
   }
   case 23: {
    int action = getHeldAction();
    this.textBox.paint(target);
    if(action != -1) {
     if(this.textBox.handleKey(action) == 1) {
      nextScreen = 9;
      screen.setColor(16777215);
      screen.setClip(0, 0, screenWidth, screenHeight);
      screen.fillRect(0, 0, screenWidth, screenHeight);
      screen.setColor(0);
      Font font = screen.getFont();
      int textWidth = font.stringWidth(GameWorld.strings[41]);
      int textHeight = font.getHeight();
      screen.drawString(GameWorld.strings[41], screenWidth - textWidth >> 1, screenHeight - textHeight >> 1, 0);
      showMessage("", "");
     }
    } else {
     this.textBox.resetScroll();
    }
    break;
   }
   case 25:
    // The sound change was already made when screen 25 opened; here the code only records that it
    // happened and returns to the menu.
    soundToggled = true;
    nextScreen = 1;
    break;
   default:
    nextScreen = this.gameScreens.drawState(target, screenId);
    // Any other screen returning 17 gets the same centred strings[41] on white, this time drawn
    // into target.
    if(17 == nextScreen) {
     target.setColor(16777215);
     target.setClip(0, 0, screenWidth, screenHeight);
     target.fillRect(0, 0, screenWidth, screenHeight);
     target.setColor(0);
     Font font = target.getFont();
     int textWidth = font.stringWidth(GameWorld.strings[41]);
     int textHeight = font.getHeight();
     target.drawString(GameWorld.strings[41], screenWidth - textWidth >> 1, screenHeight - textHeight >> 1, 0);
     showMessage("", "");
     System.out.println("fill rect with white");
    }
    break;
   }

   if(GameWorld.renderTarget == 0) {
    screen.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   setPendingScreen(nextScreen);
  }

  // Resets one-shot input only after the screen has used it this frame.
  pressedAction = -1;
  if(heldAction == 8) {
   heldAction = -1;
  }

  // Runs after drawing, so the new screen opens at the start of the next paint.
  this.closeCurrentScreen();
  screen.setFont(Font.getDefaultFont());
  // Widens the clip to the banner strip under the play area.
  screen.setClip(0, 0, screenWidth, screenHeight + bannerHeight);
  screen.setColor(255, 255, 255);
  screen.fillRect(0, screenHeight, screenWidth, bannerHeight);
  screen.setColor(0);
  screen.drawString(this.leftFooter, 2, screenHeight + 2, 0);
  // Right label is right-aligned with a 2 px margin.
  int rightX = screenWidth - screen.getFont().stringWidth(this.rightFooter);
  screen.drawString(this.rightFooter, rightX - 2, screenHeight + 2, 0);
 }

 protected void keyPressed(int keyCode) {
  int action = this.getGameAction(keyCode);
  heldAction = action;
  pressedAction = action;
 }

 protected void keyReleased(int keyCode) {
  heldAction = -1;
 }

 /**
  * Keypad digits map to directions, fire and game keys; -5/-6 give 8 and -7 gives 3. Key codes
  * with no platform action are returned unchanged, so results mix game actions and raw key codes.
  */
 public int getGameAction(int keyCode) {
  int action;
  switch(keyCode) {
  case KEY_POUND:
   action = KEY_POUND;
   break;
  case KEY_STAR:
   action = KEY_STAR;
   break;
  case KEY_NUM1:
   action = KEY_NUM1;
   break;
  case KEY_NUM2:
   action = UP;
   break;
  case KEY_NUM4:
   action = LEFT;
   break;
  case KEY_NUM5:
   action = FIRE;
   break;
  case KEY_NUM6:
   action = RIGHT;
   break;
  case KEY_NUM7:
   action = GAME_A;
   break;
  case KEY_NUM8:
   action = DOWN;
   break;
  case KEY_NUM9:
   action = GAME_B;
   break;
  default:
   if(keyCode == 3) {
    action = 3;
   } else if(keyCode == 4) {
    action = 4;
   } else {
    if(keyCode == -5 || keyCode == -6) {
     action = 8;
     return action;
    }

    if(keyCode == -7) {
     action = 3;
     return action;
    }

    action = super.getGameAction(keyCode);
    if(action == 0) {
     action = keyCode;
    }
   }
  }

  return action;
 }

 public void showMessage(String rightText, String leftText) {
  // A delay of 1 drops to 0 in the tickMessage call inside the overload, so the labels change at
  // once.
  this.showMessage(rightText, leftText, 1);
 }

 /**
  * A larger delay waits for ticks: 3 becomes 2 here and the labels appear two ticks later.
  */
 public void showMessage(String rightText, String leftText, int delay) {
  this.pendingRight = rightText;
  this.pendingLeft = leftText;
  this.delayTicks = delay;
  this.tickMessage();
 }

 public void tickMessage() {
  // Once past 0 the counter stops at -1, so labels are set only once per call.
  if(this.delayTicks >= 0) {
   --this.delayTicks;
   if(this.delayTicks == 0) {
    this.rightFooter = this.pendingRight;
    this.leftFooter = this.pendingLeft;
   }
  }

 }

 public void initGame() {
  this.setFullScreenMode(true);
  ResourceArchive.storeName = "BrateNo";
  ResourceArchive.init();
  screenWidth = this.getWidth();
  // The canvas height minus the banner becomes the play height, and the back buffer uses that
  // size.
  screenHeight = this.getHeight() - bannerHeight;
  backBuffer = Image.createImage(screenWidth, screenHeight);
  heldAction = -1;
  pressedAction = -1;
  this.screenActive = false;
  this.gameScreens = new GameWorld(this);
  recordData = new byte[300];
  // Records load before the sound flags are read from them.
  loadRecords();
  soundToggled = false;
  // A 0 in byte 159 means sound on; bytes 158 and 159 are then written with opposite values.
  soundEnabled = readBitField(159, 1) == 0;
  if(soundEnabled) {
   writeBitField(159, 1, 0);
   writeBitField(158, 1, 1);
  } else {
   writeBitField(159, 1, 1);
   writeBitField(158, 1, 0);
  }

  this.setPendingScreen(0);
  frameCounter = 0;
  frameDelay = 100;
  // One dialog box is made here and reused for every pause.
  this.dialog = new ScrollTextBox(528, null, 15);
  ScrollTextBox.backgroundImage = ResourceArchive.loadImage(105);
  MenuScreen.loadMenuData();
  // Music bytes come from an entry of archive 0 and are kept for each restart.
  ResourceArchive archive = ResourceArchive.open(0);
  byte[] data = archive.readEntry(archive.getEntryIndex());
  midiData = data;
  startMusic();
 }

 /**
  * Does nothing when sound is off or no music is loaded; if the player cannot be made, start
  * throws and player is left null.
  */
 public static void startMusic() {
  if(soundEnabled && midiData != null) {
   try {
    stopMusic();
    player = Manager.createPlayer(new ByteArrayInputStream(midiData), "audio/midi");
   } catch (Exception e) {
   }

   try {
    player.start();
   } catch (Exception e) {
    player = null;
   }

  }
 }

 /**
  * player is set to null even if close throws.
  */
 public static void stopMusic() {

  try {
   if (player != null ) {
     player.close();
   }
  } catch (Exception e) {
  }
  player = null;
 }

 /**
  * If the screen's start call returns false, pendingScreen is kept and opening is tried again on
  * the next paint.
  */
 private void openPendingScreen() {
  if(this.pendingScreen == -1) {
   return;
  }

  this.screenActive = true;
  switch(this.pendingScreen) {
  case 0:
   this.showMessage("", "");
   this.screenActive = this.gameScreens.startIntro();
   break;
  case 1:
   this.menuScreen = new MenuScreen();
   this.showMessage(GameWorld.strings[40], GameWorld.strings[39], 3);
   break;
  case 3:
   this.openBestTotals();
   this.showMessage("", GameWorld.strings[37]);
   break;
  case 7:
   this.textBox = new ScrollTextBox(0, null, 18);
   this.showMessage("", GameWorld.strings[37]);
   break;
  case 9:
   // Loads the level for GameWorld.stage and hides any dialog left from before.
   this.screenActive = this.gameScreens.updateLoad(GameWorld.stage);
   dialogShown = false;
   this.showMessage(GameWorld.strings[38], "", 3);
   break;
  case 11:
   this.showMessage("", GameWorld.strings[37]);
   this.screenActive = this.gameScreens.startStageCleared();
   break;
  case 12:
   this.showMessage("", GameWorld.strings[37]);
   this.screenActive = this.gameScreens.startGameOver();
   break;
  case 16:
   // Exit: the screen never becomes active, so pendingScreen stays 16.
   this.screenActive = false;
   midlet.notifyDestroyed();
   break;
  case 22:
   // Text ids are offset by the stage number.
   this.textBox = new ScrollTextBox(0, null, 110 + GameWorld.stage);
   this.showMessage("", GameWorld.strings[37]);
   break;
  case 23:
   this.textBox = new ScrollTextBox(1, null, 2 + GameWorld.stage);
   this.showMessage("", GameWorld.strings[37]);
   break;
  case 24:
   this.textBox = new ScrollTextBox(0, null, 12);
   this.showMessage("", GameWorld.strings[37]);
   break;
  case 25:
   // Toggles sound and rewrites the flag bytes in memory; they are saved when this screen closes.
   if(soundEnabled) {
    soundEnabled = false;
    stopMusic();
    writeBitField(159, 1, 1);
    writeBitField(158, 1, 0);
    break;
   }

   soundEnabled = true;
   startMusic();
   writeBitField(159, 1, 0);
   writeBitField(158, 1, 1);
   break;
  default:
   this.screenActive = this.gameScreens.enterState(this.pendingScreen);
   break;
  }

  if(this.screenActive) {
   screenId = this.pendingScreen;
   this.pendingScreen = -1;
  }

 }

 /**
  * Acts only when a screen is active and a new one is pending, so a save happens on each screen
  * change and not on each frame.
  */
 private void closeCurrentScreen() {
  if(!this.screenActive) {
   return;
  }

  if(this.pendingScreen == -1) {
   return;
  }

  switch(screenId) {
  case 0:
   this.gameScreens.clearImages();
   break;
  case 1:
   // The menu is updated once more before it is dropped.
   this.menuScreen.update();
   this.menuScreen = null;
   break;
  case 7:
  case 22:
  case 23:
  case 24:
   this.textBox = null;
   break;
  case 9:
   this.gameScreens.unloadLevel();
   break;
  case 11:
   this.gameScreens.clearLogo();
   break;
  case 12:
   this.gameScreens.clearGameOverImages();
   break;
  default:
   this.gameScreens.exitState(screenId);
  }

  this.screenActive = false;
  saveRecords();
 }

 private void setPendingScreen(int screen) {
  this.pendingScreen = screen;
 }

 public static int getPressedAction() {
  return pressedAction;
 }

 public static int getHeldAction() {
  return heldAction;
 }

 public static int measureWidth(String text) {
  return Font.getDefaultFont().stringWidth(text);
 }

 /**
  * Reads three 4-byte big-endian totals from bytes 0-11, joins them with '\r', and shows them as
  * the text of box 104.
  */
 public void openBestTotals() {
  StringBuffer buffer = new StringBuffer(128);
  buffer.append(readBitField(0, 4)).append('\r');
  buffer.append(readBitField(4, 4)).append('\r');
  buffer.append(readBitField(8, 4)).append('\r');
  this.textBox = new ScrollTextBox(0, buffer.toString(), 104);
 }

 /**
  * On first run the current buffer is added as record 1; later runs replace the buffer with record
  * 1. Store errors are ignored, and the in-memory data is kept.
  */
 public static void loadRecords() {
  try {
   RecordStore store = RecordStore.openRecordStore(ResourceArchive.storeName, true);
   if(store.getNumRecords() == 0) {
    store.addRecord(recordData, 0, recordData.length);
   } else {
    recordData = store.getRecord(1);
   }

   store.closeRecordStore();
  } catch (RecordStoreException e) {
  }

 }

 /**
  * Writes the whole buffer to record 1, adding it if the store is empty; errors are ignored.
  */
 public static void saveRecords() {
  try {
   RecordStore store = RecordStore.openRecordStore(ResourceArchive.storeName, true);
   if(store.getNumRecords() == 0) {
    store.addRecord(recordData, 0, recordData.length);
   } else {
    store.setRecord(1, recordData, 0, recordData.length);
   }

   store.closeRecordStore();
  } catch (RecordStoreException e) {
  }

 }

 /**
  * Converts byte units to bits: readBitField(4, 4) reads bits 32-63.
  */
 static int readBitField(int byteOffset, int byteCount) {
  return readBits(byteOffset << 3, byteCount << 3);
 }

 static void writeBitField(int byteOffset, int byteCount, int value) {
  writeBits(byteOffset << 3, byteCount << 3, value);
 }

 /**
  * Up to 32 bits fit in the int result; with recordData[0] = 0xA0, readBits(0, 8) gives 160.
  */
 static int readBits(int bitOffset, int bitCount) {
  int result = 0;
  int position = bitOffset;

  for (int bit = 1; bit <= bitCount; ++bit) {
   int byteIndex = position >> 3;
   int mask = 1 << 7 - (position - (byteIndex << 3));
   // Lee bitCount bits desde bitOffset; el bit 0 es el MSB del primer byte. ej. recordData[0] = 0b10000000
   // readBits(0,1) -> retorna 1
   // readBits(7,1) -> retorna 0

   // Zero si no está, la potencia de 2 con formato is bit está
   int masked = recordData[byteIndex] & mask;
   // DESplazo la posicion a la derecha para dejarla como un "numero de bit"
   int shift = 7 - (position - (byteIndex << 3));
   int bitValue = masked >> shift & 1;
   // placed: COlocar el bit en la posición que correspondría al numero bit
   int placed = bitValue << bitCount - bit;
   // The first bit read goes to the top position, bitCount - 1, so the result is big-endian.
   result += placed;
   ++position;
  }

  return result;
 }

 /**
  * Writes the low bitCount bits of value, high bit first, and leaves the other bits untouched;
  * writeBitField(159, 1, 1) sets byte 159 to 0x01.
  */
 static void writeBits(int bitOffset, int bitCount, int value) {
  int spare = 0;
  int spareOffset = 0;
  int position = bitOffset;

  for(int bit = 1; bit <= bitCount; ++bit) {
   // byteIndex: cual es el byte que uso
   int byteIndex = position >> 3;
   // mask: cual es el bit dentro de byteIndex
   int mask = 1 << 7 - (position - (byteIndex << 3));
   // Tests bit bitCount - bit of value, the same bit order readBits uses.
   if((value & 1 << bitCount - bit) > 0) {
    recordData[byteIndex] = (byte)(recordData[byteIndex] | mask);
   } else {
    // XOR with 0xff flips the mask, so the AND clears only the target bit.
    recordData[byteIndex] = (byte)(recordData[byteIndex] & (0xff ^ mask));
   }

   ++position;
  }

 }

 /**
  * Entry layout: byte 0 is the item count n, then n unsigned length bytes, then the items back to
  * back. For data {2, 3, 5, ...}, index 1 starts at 3 + 3 = 6 with length 5; out must hold at
  * least that many bytes.
  */
 public static int loadResource(int archiveId, int index, byte[] out) {
  ResourceArchive archive = ResourceArchive.open(archiveId);
  byte[] data = archive.readEntry(archive.getEntryIndex());

  int start = (data[0] & 255) + 1;

  for(int i = 0; i < index; ++i) {
   start += data[i + 1] & 255;
  }

  int length = data[index + 1] & 255;

  for(int i = 0; i < length; ++i) {
   out[i] = data[start + i];
  }

  return length;
 }

 public static String loadString(int archiveId, int index) {
  // 256 bytes hold the largest length a single byte can give (255).
  byte[] bytes = new byte[256];
  int length = loadResource(archiveId, index, bytes);
  StringBuffer buffer = new StringBuffer(length);

  for(int i = 0; i < length; ++i) {
   // Masking maps each byte to a char from 0 to 255.
   buffer.append((char)(bytes[i] & 255));
  }

  return buffer.toString();
 }
}
