/*
 * Runs the game's screens and levels: the opening intro, the stage-select menu, each stage's title
 * card, level loading, per-frame level play, and the score and game-over screens. Most screens
 * follow one pattern: a start or enterState call loads images, a per-frame draw method returns -1
 * to stay or a state number to move to, and a clear or exitState call drops the references. A
 * level loads in pieces through repeated updateLoad calls until one returns true, then renderLevel
 * sends each frame to the runLevel method chosen by levelKind. That method advances subState,
 * updates sprites and camera, and draws the map, sprites and HUD. All state is static and shared
 * with Actor, which works on the same sprite pool, tile helpers and script fields. Lives,
 * per-stage scores and best totals persist through MainCanvas bit fields.
 */
package BrateNo;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {

    /**
     * Set by the first updateLoad call after it parses the stage header and cleared by
     * unloadLevel, so the header is read once per level.
     */
    static boolean loaded = false;
    public static MainCanvas game;
    /**
     * Zero while the level runs; drawPause toggles it, and renderLevel only advances the level
     * while it is zero.
     */
    static int pauseState = 0;
    /**
     * False while the stage-select menu (state 17) is active, so drawPause neither toggles nor
     * draws the pause box there.
     */
    static boolean pauseEnabled = true;
    /**
     * Lines shown by the pause box (one entry) or by the stage-select menu (two entries); each
     * user replaces the array.
     */
    static String[] messages;
    /**
     * The 42 strings read in the constructor; the shown code uses 0-1 for menu lines, 2-17 for
     * bubbles, 18-27 for stage names, 31 for pause, 32 for the title and 39-40 for soft labels.
     */
    public static String[] strings;
    /**
     * Picks the loadLevel, runLevel and release methods; kinds 0-4 and 6 are handled, any other
     * kind finishes loading at once and renders nothing.
     */
    static int levelKind;
    public static int score;
    public static int stage;
    /**
     * Phase shared by all level kinds: 0 playing, 1 the level-0 input window, 2 a finishing
     * countdown that ends with result 11, and 3 a failure countdown that ends with result 12.
     */
    static int subState;
    static int lives;
    static ResourceArchive archive;
    /**
     * Index of the next updateLoad step: 0-5 are common to every level, and 6 or more goes to the
     * kind-specific loader.
     */
    static int loadStep;
    public static int introTimer;
    public static int introY;
    /**
     * Top-left of the view in map pixels; it is passed to map and sprite drawing every frame.
     */
    static int cameraX;
    static int cameraY;
    static TileMap[] maps;
    static int mapCount;
    /**
     * Position inside the image list (step 0) or the map list (step 1) while updateLoad reads one
     * entry per call.
     */
    static int loadIndex;
    static Image[] images;
    static int imageCount;
    static Actor[] sprites;
    static int spriteCount;
    static int maxSprites;
    /**
     * Level timeline: level 0 stores rows of 2 + slotCount bytes, and level 2 stores pairs of
     * delay and event byte.
     */
    static byte[] frameData;
    static int frameCount;
    static int frameIndex;
    /**
     * Frames left before the next timeline event, or before a result is returned in subStates 2
     * and 3.
     */
    static int countdown;
    /**
     * In level 0, frames since the input window opened; level 4 reuses it as the ground colour.
     */
    static int counter;
    /**
     * Byte n gives where the x,y offset pairs for image n start; see readFrameOffsetX.
     */
    static byte[] frameOffsets;
    /**
     * Cursor and buffer of the most-significant-bit-first reader used by readBits.
     */
    public static int bitPos;
    public static byte[] bitData;
    static int skyColor;
    static boolean waiting;
    /**
     * While non-zero, readInput returns scriptedKey instead of the held action, so a script can
     * drive input.
     */
    static int keyOverride = 0;
    static int scriptedKey = -1;
    static int pendingAction = -1;
    /**
     * Counts unpaused level frames; level 2 uses it for scrolling and flicker.
     */
    static int frameNo = 0;
    static int renderTarget = 0;
    static int missCount;
    public static Image logoImage;
    public static Image overlayImage;
    /**
     * Vertical jolt of the lives icon: loseLives sets it to 4, and each HUD frame makes it -(value
     * >> 1), giving 4, -2, 1, 0.
     */
    public static int bobOffset;
    static Image headerImage;
    /**
     * Y of the bottom header image; 0 means no header is drawn.
     */
    static int headerY;
    /**
     * In level 0 the prompt icon slides up from the bottom edge while this is true; a press that
     * spawns a feedback sprite clears it.
     */
    static boolean firstFrame = true;
    /**
     * How far the level-0 prompt icon has risen, 0 to 16 in steps of 4.
     */
    static int flashOffset;
    /**
     * Resting HUD positions for mode 0 (hudX0, hudY0) and mode 1 (hudX1, hudY1), read as
     * percentages of the screen plus pixel adjustments.
     */
    public static int hudX0;
    public static int hudY0;
    public static int hudX1;
    public static int hudY1;
    /**
     * Current HUD origin; drawHud slides it 3 pixels per frame toward the resting position of the
     * current mode.
     */
    public static int hudX;
    public static int hudY;
    /**
     * Level timer in ticks, eight ticks per displayed second and one tick per frame; -1 hides the
     * timer and turns off expiry.
     */
    static int timeLeft;
    public static int hudIconIdx;
    public static int frameBaseX;
    /**
     * 0 draws the HUD as a column sliding in from the right, 1 as a row sliding down from above,
     * and 2 or more hides it.
     */
    public static int hudMode;
    public static int barOffX;
    public static int barOffY;
    public static int scoreOffX;
    public static int scoreOffY;
    public static int iconOffX;
    public static int iconOffY;
    public static int livesOffX;
    public static int livesOffY;
    public static int frameOffX;
    public static int frameOffY;
    public static int timerOffX;
    public static int timerOffY;
    public static int timerDigitX;
    public static int timerDigitY;
    public static int spareX;
    public static int spareY;
    /**
     * HUD animation list: each non-negative entry selects a frame column, and a negative entry
     * jumps back by its value.
     */
    public static byte[] frameDelays;
    /**
     * Current position in frameDelays; -1 stops the HUD animation.
     */
    public static int frameIdx;
    public static int frameW;
    public static int frameH;
    /**
     * Start positions in frameDelays used after a hit and after a miss; both are -1 when the level
     * has no animation.
     */
    public static int hitFrame;
    public static int missFrame;
    public static Image iconImage;
    public static Image fontImage;
    public static String titleText;
    /**
     * Sixteen bubble texts copied from strings 2-17; showBubble picks one by index.
     */
    public static String[] bubbleTexts;
    public static int bubbleX;
    public static int bubbleY;
    public static int bubbleIdx;
    /**
     * Frames the bubble has left; showBubble sets it to 5.
     */
    public static int bubbleTimer;
    /**
     * 1 uses a fixed position, 2 follows a sprite horizontally with easing, 3 centres on a sprite,
     * and 4 follows pathData; other values leave the camera alone.
     */
    public static int cameraMode;
    public static int savedCameraMode;
    public static int trackedSprite;
    public static int trackOffX;
    public static int trackOffY;
    /**
     * Last horizontal easing step of camera mode 2; the stage-select menu ignores input while its
     * size is 32 or more.
     */
    public static int camSlide;
    /**
     * Camera mode 1 keeps the fixed top-left here; mode 4 keeps the path position in quarter
     * pixels.
     */
    public static int camX;
    public static int camY;
    /**
     * Per-frame step of the path camera in quarter pixels; only one of the two is non-zero within
     * a segment.
     */
    public static int panDX;
    public static int panDY;
    /**
     * Speed of the current path segment, the low five bits of its entry.
     */
    public static int panSpeed;
    /**
     * Quarter pixels travelled in the current path segment.
     */
    public static int panFrac;
    /**
     * Length of the current path segment in tiles; 0 makes the next update read a new entry.
     */
    public static int panThreshold;
    public static int pathIdx;
    /**
     * Path entries for camera mode 4; the bit layout is described in updateCamera.
     */
    public static short[] pathData;
    /**
     * Y of lane row 0, used for scripted spawns, lane drawing and the mode-2 camera height.
     */
    static int baseY;
    /**
     * World width in pixels for levels with a looping map; mode 2 clamps the camera to it.
     */
    static int mapWidth;
    /**
     * The map's looped middle section starts at loopStart and is loopLen pixels long; loopEnd is
     * what remains of the map after it.
     */
    static int loopStart;
    static int loopLen;
    static int rowHeight;
    static int laneCount;
    static int loopEnd;
    static int slotCount;
    static int slotWidth;
    static int slotOffsetY;
    /**
     * Three ints per slot: centre x, y, and the action code that hits the slot.
     */
    static int[] slotPos;
    /**
     * A hit within quickHitFrames frames of the window opening scores quickHitBonus extra.
     */
    static int quickHitFrames;
    static int quickHitBonus;
    static int spawnKind;
    static int spawnFlags;
    static int spawnMode;
    static int slotDropY;
    /**
     * Seven ints per column: x, y, distance limit in pixels, speed in eighths of a pixel per
     * frame, a fifth value from the archive, ring tail, and ring head.
     */
    static int[] laneData;
    /**
     * Per column, a ring of ringSize pairs holding a note kind and its travelled distance in
     * eighths of a pixel.
     */
    static int[] laneTimes;
    /**
     * noteKinds records of noteStride shorts; fields 1-5 give image index, source x, width, height
     * and frame-offset index.
     */
    static short[] noteData;
    static int noteKinds;
    static int noteStride;
    static int columnCount;
    /**
     * 0 draws notes relative to the lane origin in map space; otherwise distance is scaled so that
     * 80 pixels of travel span the screen height.
     */
    static int dirFlag;
    static int ringSize;
    static int originX;
    static int originY;
    /**
     * Maps a tile value to a type; bit 0 of the type marks a blocking tile.
     */
    static byte[] typeMap;
    static int typeCount;
    /**
     * Score added for each displayed second left when the timer is cashed in on level 3.
     */
    static int pointsPerSecond;
    /**
     * Script interpreter state: mode, the mode saved by setScriptMode, frames to wait, read
     * position in script, and a flag that mode 3 waits on.
     */
    public static int scriptMode;
    public static int savedScriptMode;
    public static int scriptDelay;
    public static int scriptPtr;
    public static int scriptBusy;
    /**
     * One-level script loop: remaining passes, and the position just after the loop-start opcode.
     */
    public static int loopCount;
    public static int loopReturn;
    /**
     * Stage that script mode 4 last spawned a sprite for; -1 forces a spawn and a camera snap.
     */
    public static int lastLoadedStage;
    /**
     * Ten half-size stage images, built on the first entry to stage select and kept afterwards.
     */
    public static Image[] iconCache = null;
    /**
     * Left x of the two centred menu lines, of the ten centred stage names, and of the arrows
     * beside the first menu line.
     */
    public int[] labelX = new int[2];
    public int[] itemX = new int[10];
    public int leftArrowX;
    public int rightArrowX;
    /**
     * Opcode bytes run by runScript; levels 1, 4 and 6 load it.
     */
    public static byte[] script;

    /**
     * Keeps the canvas, reads the 42 strings from string table 16, and loads the HUD icon and
     * digit-font images used by every level.
     */
    public GameWorld(MainCanvas mainCanvas) {
        game = mainCanvas;
        strings = new String[42];
        for (int i = 0; i < 42; i++) {
            strings[i] = game.loadString(16, i);
        }
        iconImage = ResourceArchive.loadImage(13);
        fontImage = ResourceArchive.loadImage(106);
    }
    /**
     * Resets the frame counter and loads the image shown by drawScoreScreen.
     */
    public boolean startStageCleared() {
        introTimer = 0;
        logoImage = ResourceArchive.loadImage(120);
        MainCanvas.startMusic();
        return true;
    }
    public void clearLogo() {
        logoImage = null;
    }
    /**
     * Shows the stage-clear image for 30 frames or until action 8 is pressed. It then keeps the
     * stage's best score, stores the total of all ten stage scores as the pending total, and
     * returns 17 to go back to stage select. With a screen height of 160 and an image height of
     * 100, y is 30: the top band covers rows 0-29 and the bottom band starts at 130.
     */
    public int drawScoreScreen(Graphics g) {
        int x = (game.screenWidth - logoImage.getWidth()) >> 1;
        int y = (game.screenHeight - logoImage.getHeight()) >> 1;

        int keys = game.getPressedAction();
        g.drawImage(logoImage, x, y, 0);

        fillRectColor(g, 0, 0, game.screenWidth, y, 0xFF21DEFF);
        fillRectColor(g, 0, y + logoImage.getHeight(), game.screenWidth, y + 1, 0xFFFFDE00);

        introTimer++;
        if (keys == 8)
            introTimer = 30;
        if (introTimer >= 30) {
            raiseStat(stage, score);
            // saveStats later merges this pending total into the best-three list.
            game.writeBitField(12, 4, sumStats());
            game.showMessage("", "");
            return 17;
        }
        return -1;

    }
    /**
     * Loads the two game-over images and clears bit field 161, which enterState(19) sets when a
     * new game starts.
     */
    public boolean startGameOver() {
        introTimer = 0;
        logoImage = ResourceArchive.loadImage(17);
        overlayImage = ResourceArchive.loadImage(53);
        game.writeBitField(161, 1, 0);
        MainCanvas.startMusic();
        return true;
    }
    public void clearGameOverImages() {
        logoImage = null;
        overlayImage = null;
    }

    /**
     * Draws the game-over screen for 40 frames or until action 8, then merges the pending total
     * into the stored best totals and returns 1.
     */
    public int drawGameOver(Graphics g) {

        int x = (game.screenWidth - logoImage.getWidth()) >> 1;
        int y = (game.screenHeight - logoImage.getHeight()) >> 1;

        int keys = game.getPressedAction();

        fillRectColor(g, 0, 0, game.screenWidth, game.screenHeight, 0xFFFFFFFF);

        // The overlay is centred vertically at the left edge, and the band above it is then filled
        // with a flat colour.
        g.drawImage(overlayImage, 0, (game.screenHeight - overlayImage.getHeight()) >> 1, Graphics.LEFT | Graphics.TOP);

        g.setColor(0xB5DEFF);
        g.fillRect(0, 0, game.screenWidth, (game.screenHeight - overlayImage.getHeight()) >> 1);

        g.drawImage(logoImage, x, y, 0);

        introTimer++;
        if (keys == 8)
            introTimer = 40;
        if (introTimer >= 40) {
            saveStats();
            game.showMessage("", "");
            return 1;
        }

        return -1;
    }
    public boolean startIntro() {
        introTimer = 0;
        logoImage = ResourceArchive.loadImage(65);
        return true;
    }
    public void clearImages() {
        logoImage = null;
        overlayImage = null;
    }

    /**
     * Plays the intro in three 30-frame phases. In the first, one image is shown with the text
     * below it. In the second, a new image slides into place over the next. In the third, the
     * screen holds. The function returns 1 at frame 120, or on action 8 during the last phase.
     * Action 8 in an earlier phase skips ahead to the next phase.
     */
    public int drawIntro(Graphics g) {

        int x = (game.screenWidth - logoImage.getWidth()) >> 1;
        int y = (game.screenHeight - logoImage.getHeight()) >> 1;
        int keys = game.getPressedAction();
        // Background by phase: 0 white, 1-2 two coloured bands, 3 black; after frame 120 nothing
        // is filled.
        switch (introTimer / 30) {
            case 1:
            case 2:
                fillRectColor(g, 0, 0, game.screenWidth, y, 0xFF21DEFF);
                fillRectColor(g, 0, y + logoImage.getHeight(), game.screenWidth, y, 0xFFFFFFFF);
                break;
            case 3: {
                fillRectColor(g, 0, 0, game.screenWidth, game.screenHeight, 0xFF000000);
                break;
            }
            case 0: {
                fillRectColor(g, 0, 0, game.screenWidth, game.screenHeight, 0xFFFFFFFF);
            }
        }
        g.drawImage(logoImage, x, y, 0);

        introTimer++;

        final boolean skip = (keys == 8);


        // Frames 1-30: at frame 30, or on a skip, the images are swapped and the slide starts 4
        // screen heights above the screen.
        if (introTimer < 31) {
            g.drawString("Presents...", x + (logoImage.getWidth() - 66) / 2, y + logoImage.getHeight() + 1, 0);
            if (skip || introTimer == 30) {
                logoImage = ResourceArchive.loadImage(66);
                overlayImage = ResourceArchive.loadImage(109);
                // Setting 30 means the next frame's increment lands in the sliding branch.
                introTimer = 30;
                introY = -(game.screenHeight << 2);
            }
        } else if (introTimer < 91) {

            // slide the title down until it rests on the bottom edge of the logo
            introY += (y + logoImage.getHeight() - overlayImage.getHeight() + (game.screenHeight << 2)) / 20;
            if (introY > y + logoImage.getHeight() - overlayImage.getHeight() + 1)
                introY = y + logoImage.getHeight() - overlayImage.getHeight() + 1;
            g.drawImage(overlayImage, (game.screenWidth - overlayImage.getWidth()) >> 1, introY, 0);

            g.drawString("©ACMEGAME 2003", (game.screenWidth - 90) / 2, game.screenHeight - 16, 0);
            if (skip || introTimer == 90) {
                logoImage = ResourceArchive.loadImage(1);
                introTimer = 90;
            }
        } else {
            // Only the 30-frame hold remains, ended early by action 8.
            if (skip || introTimer == 120)
                return 1;
        }

        return -1;
    }
    /**
     * Called once per frame until it returns true, so a level's resources load over several
     * frames. The first call reads the header of archive 67 + stageId: an unused int, levelKind,
     * an unused byte, the sprite pool size, the header flag, and the image and map counts. The
     * following calls read images, maps, frame offsets, the actor script, the HUD layout and the
     * camera setup, in that order. The archive's read position is the only link between steps, so
     * they must not be reordered.
     */
    public boolean updateLoad(int stageId) {
        boolean ended = false;

        if (false == loaded) {
            mapCount = loadIndex = loadStep = 0;
            imageCount = 0;
            cameraX = 0;
            cameraY = 0;
            score = 0;
            timeLeft = -1;
            keyOverride = 0;

            archive = ResourceArchive.openArchive(67 + stageId);
            archive.readInt();
            levelKind = archive.readByte();
            archive.readByte();
            spriteCount = 0;
            maxSprites = archive.readByte();
            // The pool is filled up front, and each Actor remembers its slot index.
            sprites = new Actor[maxSprites];
            for (int i = 0; i < maxSprites; i++) {
                sprites[i] = new Actor();
                sprites[i].m_index = i;
            }

            // The header image is loaded only when the flag is non-zero and the screen is at least
            // 140 pixels tall.
            if (0 != toUnsigned(archive.readByte()) && game.screenHeight >= 140) {
                headerImage = ResourceArchive.loadImage(107);
                headerY = game.screenHeight - headerImage.getHeight();
            } else
                headerY = 0;


            imageCount = archive.readByte();
            images = new Image[imageCount];
            mapCount = archive.readByte();
            maps = new TileMap[mapCount];
            loaded = true;
        }

        switch (loadStep) {
            case 0:
                if (loadIndex < imageCount) {
                    // One image per call; after the last, the fall-through lets the first map load
                    // in the same call.
                    images[loadIndex++] = loadTileImage(archive.readByte());
                    break;
                }
                loadIndex = 0;
                loadStep++;
                // falls through to the next step in the same call
            case 1:
                if (loadIndex < mapCount) {
                    // The two bytes are the map id and its tile-image id, read in that order as
                    // arguments.
                    maps[loadIndex++] = loadTileMap(archive.readByte(), archive.readByte());
                    break;
                }
                loadIndex = 0;
                loadStep++;
                // falls through to the next step in the same call
            case 2: {
                // The table length is an unsigned byte, so at most 255 entries.
                frameOffsets = archive.readBytes(toUnsigned(archive.readByte()));
                loadStep++;
            }
            break;
            case 3: {
                Actor.loadScript();
                loadStep++;
            }
            break;
            case 4: {
                // Positions are percentages of the screen, with a signed pixel adjustment added to
                // hudY0 and hudX1.
                hudX0 = (archive.readByte() * game.screenWidth) / 100;
                hudY0 = (archive.readByte() * game.screenHeight) / 100;
                hudY0 += archive.readByte();
                hudX1 = (archive.readByte() * game.screenWidth) / 100;
                hudY1 = (archive.readByte() * game.screenHeight) / 100;
                hudX1 += archive.readByte();
                hudIconIdx = archive.readByte();
                frameBaseX = readShort();
                frameW = archive.readByte();
                frameH = archive.readByte();
                timeLeft = readShort();
                int hudMode = archive.readByte();

                // n is the length of the HUD animation list; zero turns the animation off.
                int n = archive.readByte();
                if (0 < n) {
                    hitFrame = archive.readByte();
                    missFrame = archive.readByte();
                    frameDelays = archive.readBytes(n);
                    frameIdx = 0;
                } else
                    missFrame = hitFrame = frameIdx = -1;

                titleText = strings[32];

                // Also places the HUD away from its resting position so that drawHud slides it in.
                setHudMode(hudMode);
                bobOffset = 0;
                bubbleTexts = new String[16];
                for (int i = 0; i < 16; i++)
                    bubbleTexts[i] = strings[2 + i];
                bubbleIdx = -1;
                // The bubble is centred on this x, 6 pixels right of the given percentage.
                bubbleX = (archive.readByte() * game.screenWidth) / 100 + 6;
                bubbleY = (archive.readByte() * game.screenHeight) / 100;
                loadStep++;
            }
            break;
            case 5: {
                cameraMode = archive.readByte();
                switch (cameraMode) {
                    case 1: {
                        // Camera mode 1 reads an absolute map point and then subtracts screen
                        // percentages, so the point lands at that place on screen.
                        camX = toUnsigned(archive.readByte());
                        camY = toUnsigned(archive.readByte());
                        camX -= (archive.readByte() * game.screenWidth) / 100;
                        camY -= (archive.readByte() * game.screenHeight) / 100;
                    }
                    break;
                    case 2: {
                        camSlide = 0;
                        trackedSprite = archive.readByte();
                        trackOffX = (archive.readByte() * game.screenWidth) / 100;
                        trackOffY = (archive.readByte() * game.screenHeight) / 100;
                    }
                    break;
                    case 3: {
                        trackedSprite = archive.readByte();
                    }
                    break;
                    case 4: {
                        TileMap tm = maps[0];
                        int tileW = tm.getTileWidth();
                        int tileH = tm.getTileHeight();
                        // Mode 4 starts at the centre of the given tile, in quarter pixels: with
                        // tile width 16 and tile column 3, x is (48 + 8) << 2 = 224.
                        camX = (archive.readByte() * tileW) + (tileW >> 1);
                        camX <<= 2;
                        camY = (archive.readByte() * tileH) + (tileH >> 1);
                        camY <<= 2;
                        int m = archive.readByte();
                        pathData = archive.readShorts(m);

                        pathIdx = panDX = panDY = 0;

                        panSpeed = 0;
                        panFrac = 0;
                        panThreshold = 0;

                        // With panThreshold 0, this first update reads the first path entry and
                        // sets the camera before the first frame.
                        updateCamera();
                    }
                    break;
                }
                loadStep++;
            }
            break;
            default: {
                // Each loadLevel method does its work at step 6 and returns true; a kind with no
                // loader ends loading here.
                switch (levelKind) {
                    case 0: ended = loadLevel0();
                        break;
                    case 1:
                        ended = loadLevel1();
                        break;
                    case 2:
                        ended = loadLevel2();
                        break;
                    case 3:
                        ended = loadLevel3();
                        break;
                    case 4:
                        ended = loadLevel4();
                        break;
                    case 6:
                        ended = loadLevel6();
                        break;
                    default: {
                        ended = true;
                    }
                }
            }
            break;
        }

        // Music keeps playing when the loaded level is the stage-select background (stage id 10).
        if (stageId != 10 && ended)
            MainCanvas.stopMusic();
        return ended;
    }
    /**
     * Frees the data of the current level kind, then the shared arrays, and clears loaded so that
     * the next updateLoad reads a new header; loadStep is reset there.
     */
    public void unloadLevel() {

        switch (levelKind) {
            case 0: clearTables();
                break;
            case 1:
                releaseScript();
                break;
            case 2:
                releaseTrack();
                break;
            case 3:
                releaseTypes();
                break;
            case 4:
                releaseLevel4();
                break;
            case 6:
                releaseLevel6();
                break;
        }
        clearArray(bubbleTexts);
        clearArray(maps);
        clearArray(images);
        clearArray(sprites);
        Actor.script = null;
        frameDelays = null;
        pathData = null;
        frameOffsets = null;
        headerImage = null;
        loaded = false;
    }
    /**
     * A paused frame shows the saved screen and skips the level, so frameNo, timers and sprites
     * stay as they are. Unpaused frames run the kind's logic and then draw the bottom header over
     * it. The result is -1, or 11 or 12 from the level.
     */
    public int renderLevel(Graphics g) {

        int result = -1;

        if (0 == drawPause(g)) {
            frameNo++;
            switch (levelKind) {
                case 0: result = runLevel0(g);
                    break;
                case 1:
                    result = runLevel1(g);
                    break;
                case 2:
                    result = runLevel2(g);
                    break;
                case 3:
                    result = runLevel3(g);
                    break;
                case 4:
                    result = runLevel4(g);
                    break;
                case 6:
                    result = runLevel6(g);
                    break;
            }
            if (0 < headerY)
                drawRegionImage(g, headerImage, 0, headerY, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 0);
        }
        return result;
    }
    /**
     * Live sprites always occupy slots 0 to spriteCount - 1; a full pool gives -1.
     */
    public static int allocSprite() {
        return (spriteCount < maxSprites) ? ( spriteCount++ ) : -1;
    }
    /**
     * Removes by copying the last live sprite into slot n and shrinking the count. Order is not
     * kept, and any index stored for the moved sprite now names slot n. Loops that remove must
     * look at the same index again.
     */
    public static void removeSprite(int n) {
        if (n < spriteCount)
            sprites[n].copyFrom(sprites[--spriteCount]);
    }
    public static void removeSpritesOfType(int type) {
        for (int i = 0; i < spriteCount; i++) {
            if (type == sprites[i].m_type)
                removeSprite(i--);
        }
    }
    /**
     * update returns a negative value for a finished sprite. After a removal, i-- revisits the
     * slot so the sprite moved there is still updated this frame; every sprite is updated once.
     */
    public static void removeDeadSprites() {
        for (int i = 0; i < spriteCount; i++)
            if (0 > sprites[i].update())
                removeSprite(i--);
    }
    public static void drawSprites(Graphics g) {
        for (int i = 0; i < spriteCount; i++)
            sprites[i].paint(g, cameraX, cameraY);
    }
    /**
     * Draws from the last slot down, so slot 0 ends up on top.
     */
    public static void drawSpritesReverse(Graphics g) {
        int i = spriteCount;
        while (0 != i--)
            sprites[i].paint(g, cameraX, cameraY);
    }
    public static Image loadTileImage(int id) {
        return ResourceArchive.loadImage(19 + id);
    }
    /**
     * Map archive 88 + id holds a size int, width, height and bits per cell, followed by size - 3
     * bytes of cells packed row by row. With 4 bits per cell, byte 0x3A yields cells 3 and 10.
     * Tiles are cut 16x16 from image resource 53 + imgId.
     */
    public static TileMap loadTileMap(int id, int imgId) {
        int i;
        int j;
        ResourceArchive ar = ResourceArchive.openArchive(88 + id);
        int size = ar.readInt();
        int width = ar.readByte();
        int height = ar.readByte();
        int bpc = ar.readByte();

        byte[] mapData = ar.readBytes(size - 3);

        Image[] tileImages = ResourceArchive.loadImages(53 + imgId, 16, 16);
        TileMap tm = new TileMap();
        tm.setTiles(tileImages, 16, 16);
        tm.setSize(width, height);
        setBitData(mapData);
        for (j = 0; j < height; j++) {
            for (i = 0; i < width; i++)
                tm.setCell(i, j, readBits(bpc));
        }
        return tm;
    }
    /**
     * Byte n holds the start of image n's pairs: if byte 2 is 10, frame 3 of image 2 has x at
     * index 16 and y at index 17.
     */
    public static int readFrameOffsetX(int n, int i) {
        return frameOffsets[ frameOffsets[n] + (i << 1)];
    }
    public static int readFrameOffsetY(int n, int i) {
        return frameOffsets[ frameOffsets[n] + (i << 1) + 1];
    }
    /**
     * Returns false only on the call that empties lives, which starts the failure countdown. Calls
     * after that, and non-positive amounts, change nothing and return true. Lives are saved after
     * every loss.
     */
    public static boolean loseLives(int amount) {
        if (3 == subState || 0 >= amount)
            return true;
        bobOffset = 4;

        lives -= amount;
        saveLives(lives);
        if (lives <= 0) {
            countdown = 20;
            lives = 0;
            subState = 3;
            return false;
        }
        return true;
    }
    public static void triggerGameOver() {
        countdown = 20;
        subState = 2;
    }
    public static void saveLives(int value) {
        game.writeBitField(160, 1, value);
    }
    /**
     * Stage slots are 4-bit-wide fields starting at offset 162, so slots 0-9 lie at 162 to 198.
     */
    public static void writeStat(int slot, int value) {
        int offset = 162 + slot * 4;
        game.writeBitField(offset, 4, value);
    }
    public static int readStat(int slot) {
        int offset = 162 + (slot << 2);
        return game.readBitField(offset, 4);
    }
    // keeps the higher of the stored and the given value
    public static void raiseStat(int slot, int value) {
        if (readStat(slot) < value)
            writeStat(slot, value);
    }
    // inserts the pending total into the three stored best totals
    public static void saveStats() {
        int max = game.readBitField(12, 4);
        int[] list = new int[3];
        for (int i = 0; i < 3; i++)
            list[i] = game.readBitField(i << 2, 4);
        // The carried value moves down the list, so a larger total is inserted and the smallest
        // falls off: with stored 50, 30, 10 and a pending 40, the list becomes 50, 40, 30.
        for (int i = 0; i < 3; i++) {
            if (max > list[i]) {
                int tmp = max;
                max = list[i];
                list[i] = tmp;
            }
        }
        for (int i = 0; i < 3; i++)
            game.writeBitField(i << 2, 4, list[i]);
        // Clearing the pending total stops a second call from inserting it again.
        game.writeBitField(12, 4, 0);
    }
    /**
     * Adds up the ten stage slots; drawScoreScreen stores the sum as the pending total.
     */
    public static int sumStats() {
        int total = 0;
        for (int i = 0; i < 10; i++)
            total += readStat(i);
        return total;
    }
    /**
     * Reads the note-lane level: note records, lane geometry, the timeline, and one sprite of kind
     * 0; stage 4 also loads a tiled background.
     */
    public boolean loadLevel2() {
        boolean ended = false;
        switch (loadStep) {
            case 6: {
                noteKinds = archive.readByte();
                noteStride = archive.readByte();
                int i = noteKinds * noteStride;

                noteData = archive.readShorts(i);

                columnCount = archive.readByte();
                dirFlag = archive.readByte();
                ringSize = archive.readByte();
                originX = archive.readByte();
                originY = archive.readByte();
                laneData = new int[ 7 * columnCount];
                for (i = 0; i < columnCount; i++) {
                    int o = (i * 7);
                    // Lane positions in the archive are relative to originX and originY.
                    laneData[o + 0] = readShort() + originX;
                    laneData[o + 1] = readShort() + originY;
                    laneData[o + 2] = readShort();
                    laneData[o + 3] = readShort();
                    laneData[o + 4] = readShort();
                    laneData[o + 5] = laneData[o + 6] = 0;
                }
                // Each column gets a ring of ringSize pairs, matching the offsets used by
                // enqueueLaneEvent and advanceLanes.
                laneTimes = new int[ 2 * ringSize * columnCount];
                frameCount = readShort();
                frameIndex = 0;

                frameData = archive.readBytes(frameCount * 2);


                // The first delay is loaded here, and subState 0 of runLevel2 starts counting it
                // down.
                countdown = frameData[0];
                subState = 0;
                int n = allocSprite();
                if (-1 < n)
                    sprites[n].initFromScript(0, 0, 0, 0, 0);
                if (4 == stage) {
                    logoImage = ResourceArchive.loadImage(105);
                }
                archive = null;
                ended = true;
            }
            break;
            default:
                break;
        }
        return ended;
    }
    public void releaseTrack() {
        noteData = null;
        laneData = null;
        laneTimes = null;
        frameData = null;
        logoImage = null;
    }
    /**
     * In subState 0, every timeline entry whose delay has run out is handled in the same frame, so
     * a 0 delay fires together with the entry before it. After the last entry the level waits 80
     * frames and returns 11. A failure from loseLives returns 12 after 20 frames. Lanes, sprites
     * and camera then update, and the frame is drawn.
     */
    public int runLevel2(Graphics g) {

        int result = -1;

        switch (subState) {
            case 0: {
                while (0 >= countdown) {
                    int o = frameIndex * 2 + 1;
                    // Event byte 0x1A gives lane 0x1A & 7 = 2 and note kind (0x1A >> 3) & 15 = 3.
                    int actorIdx = frameData[o] & 7;
                    int val = (frameData[o] >> 3) & 15;
                    // A negative delay is not a wait: it sets that lane's speed to its magnitude,
                    // and the while loop goes straight on to the next entry.
                    if (0 > countdown)
                        laneData[actorIdx * 7 + 3] = -countdown;
                    else
                        enqueueLaneEvent(actorIdx, val);
                    if (++frameIndex < frameCount)
                        countdown = frameData[2 * frameIndex];
                    else {
                        countdown = 80;
                        subState = 2;
                        break;
                    }
                }
                countdown--;
            }
            break;
            case 2:
                if (0 >= countdown--)
                    result = 11;
                break;
            case 3:
                if (0 >= countdown--)
                    result = 12;
                break;
        }

        advanceLanes();
        removeDeadSprites();
        updateCamera();
        if (4 == stage) {
            final int w = game.screenWidth + logoImage.getWidth();
            final int h = game.screenHeight + ( logoImage.getHeight() << 1 );
            // The background shifts left 2 pixels per frame and wraps every 32 frames, tiled
            // across the screen plus one image of margin.
            int x1 = (frameNo & 31) << 1;
            int y1 = -32 + ( ( ( (frameNo & 63) << 5 ) ) % 64 );
            for (int y = -logoImage.getHeight(); y < h; y += logoImage.getHeight())
                for (int x = 0; x < w; x += logoImage.getWidth())
                    g.drawImage(logoImage, x - x1, y + y1, 0);
        }
        maps[0].draw(g, cameraX, cameraY);
        // Stage 10 draws an outlined box at the lane origin behind the sprites.
        if (10 == stage) {
            g.setColor(0xFFFFFF);
            g.drawRect(originX - cameraX - 3, originY - cameraY - 4, 26 + 1, 82);
            g.setColor(0x6B6B52);
            g.fillRect(originX - cameraX - 2, originY - cameraY - 3, 26, 80 + 1);
        }
        drawSprites(g);
        drawLanes(g);
        drawHud(g);
        return result;
    }
    /**
     * Adds each lane's speed to every pending note from tail to head. A note whose distance in
     * pixels (value >> 3) reaches the lane limit is dropped by moving the tail past it. All notes
     * in a lane share one speed and older notes lie farther along, so notes reach the limit from
     * the tail first.
     */
    public void advanceLanes() {
        int offR = 0;
        int offD = 0;
        for (int a = 0; a < columnCount; a++) {
            int head = laneData[offR + 6];
            int tail = laneData[offR + 5];
            while (tail != head) {
                int o = tail * 2;
                int v = laneTimes[offD + o + 1] + laneData[offR + 3];
                tail++;
                if (tail == ringSize)
                    tail = 0;
                if ((v >> 3) >= laneData[offR + 2]) {
                    laneData[offR + 5] = tail;
                    continue;
                }
                laneTimes[offD + o + 1] = v;
            }
            offD += 2 * ringSize;
            offR += 7;
        }
    }
    /**
     * Appends a note at distance 0 at the head of the lane's ring. Head equal to tail means empty,
     * so a lane can hold at most ringSize - 1 notes at once.
     */
    public void enqueueLaneEvent(int actorIdx, int val) {
        int offR = actorIdx * 7;
        int head = laneData[offR + 6];
        int offD = actorIdx * 2 * ringSize + head * 2;
        laneTimes[offD + 0] = val;
        laneTimes[offD + 1] = 0;
        head++;
        if (head == ringSize)
            head = 0;
        laneData[offR + 6] = head;
    }
    /**
     * Draws each pending note that does not have bit 256 set in its kind, using the note record's
     * image region and frame offset. A finished note's distance is never stored, so it is not
     * drawn again.
     */
    public void drawLanes(Graphics g) {
        int i = 0;
        int offR = 0;
        int offD = 0;
        int tail;
        for (int a = 0; a < columnCount; a++) {
            int head = laneData[offR + 6];
            tail = laneData[offR + 5];
            while (tail != head) {
                int o = tail * 2;
                int v = laneTimes[offD + o + 0];
                if (256 != (v & 256)) {
                    int x = laneData[offR + 0];
                    int y = 0;
                    int fl = 0;
                    i = ( (v & ~256) * noteStride );
                    // Example for the other case: a distance of 160 eighths is 20 pixels, so on a
                    // 160-pixel screen y = 20 * 160 / 80 = 40.
                    if (0 == dirFlag) {
                        y = laneData[offR + 1] + (laneTimes[offD + o + 1] >> 3) - cameraY - noteData[i + 4] + 1;
                    } else {
                        y = (laneTimes[offD + o + 1] >> 3) * game.screenHeight / 80;
                        if (2 == (v & ~256))
                            fl = (1 == (frameNo & 1)) ? 0 : 2;
                    }

                    drawRegionImage(g, images[noteData[i + 1]],
                                    -cameraX + x + readFrameOffsetX(noteData[i + 1], noteData[i + 5]), y,
                                    noteData[i + 2], 0,
                                    noteData[i + 3], noteData[i + 4], fl);
                }
                if (++tail == ringSize)
                    tail = 0;
            }
            offD += 2 * ringSize;
            offR += 7;
        }
    }
    /**
     * Reads the slot level: slot positions and keys, scoring settings, the feedback sprite, and
     * the timeline rows. Each row holds a delay before the prompt, the length of the input window,
     * and one sprite kind per slot, negative for none.
     */
    public boolean loadLevel0() {
        boolean ended = false;
        switch (loadStep) {
            case 6: {
                slotCount = archive.readByte();
                int x = archive.readByte();
                int y = archive.readByte();
                slotWidth = archive.readByte();
                slotOffsetY = archive.readByte();
                slotPos = new int[3 * slotCount];
                for (int i = 0, o = 0; i < slotCount; i++, o += 3) {
                    // x is the slot's left edge plus half the slot width, giving its centre.
                    slotPos[o + 0] = x + archive.readByte() + (slotWidth >> 1);
                    slotPos[o + 1] = y + archive.readByte() + slotOffsetY;
                    slotPos[o + 2] = archive.readByte();
                }

                quickHitFrames = archive.readByte();
                quickHitBonus = archive.readByte();
                spawnKind = archive.readByte();
                spawnFlags = archive.readByte();
                spawnMode = archive.readByte();
                slotDropY = archive.readByte();
                frameCount = archive.readByte();

                frameData = new byte[frameCount * ( 2 + slotCount)];

                int o = 0;
                for (int i = 0; i < frameCount; i++) {
                    frameData[o++] = archive.readByte();
                    frameData[o++] = archive.readByte();
                    for (int k = 0; k < slotCount; k++)
                        frameData[o++] = archive.readByte();
                }

                subState = 0;
                waiting = true;
                frameIndex = 0;

                firstFrame = true;
                flashOffset = 0;
                countdown = frameData[0];

                archive = null;
                ended = true;
            }
            break;
            default:
                break;
        }
        return ended;
    }
    public void clearTables() {
        slotPos = null;
        frameData = null;
    }
    /**
     * subState 0 waits for the row's delay, then spawns that row's sprites and opens the input
     * window. subState 1 closes the window once the row's second byte runs out. It then removes
     * type-0 targets and moves to the next row's delay, or to the 20-frame finish after the last
     * row. With countdown--, a value d fires on the frame d + 1 later: 3 is checked as 3, 2, 1, 0.
     */
    public int runLevel0(Graphics g) {

        int result = -1;

        switch (subState) {
            case 0:
                if (0 >= countdown--) {
                    int o = ( 2 + slotCount) * frameIndex + 1;
                    countdown = frameData[o];
                    for (int i = 0, o1 = o + 1; i < slotCount; i++) {
                        int b = frameData[o1];
                        if (0 <= b) {
                            int ai = allocSprite();
                            if (-1 < ai) {
                                int o2 = i * 3;
                                sprites[ai].initFromScript(b, slotPos[o2], slotPos[o2 + 1], 0, 0);
                                // Only type-0 sprites are targets; checkHit matches them by
                                // m_lane.
                                if (0 == sprites[ai].m_type)
                                    sprites[ai].m_lane = i;
                            }
                        }
                        o1++;
                    }
                    frameIndex++;
                    subState = 1;
                    waiting = true;
                    counter = 0;
                }
                break;
            case 1:
                if (0 >= countdown--) {
                    waiting = false;
                    removeSpritesOfType(0);
                    firstFrame = true;
                    if (frameIndex < frameCount) {
                        int o = ( 2 + slotCount) * frameIndex;
                        countdown = frameData[o];
                        subState = 0;
                    } else {
                        subState = 2;
                        countdown = 20;
                    }
                }
                break;
            case 2:
                if (0 >= countdown--)
                    result = 11;
                break;
            case 3:
                if (0 >= countdown--)
                    result = 12;
                break;
        }

        checkHit();
        removeDeadSprites();
        updateCamera();
        TileMap tmi = maps[0];
        tmi.draw(g, cameraX, cameraY);
        // A single map draws sprites in slot order plus the rising prompt icon; more than one map
        // draws them in reverse.
        if (1 == mapCount) {
            drawSprites(g);
            if (true == firstFrame) {
                Image img = images[0];
                drawRegionImage(g, img, slotPos[1] - cameraX, game.screenHeight - flashOffset,
                                96, 0, 16, 16, 0);
                if (16 > flashOffset)
                    flashOffset += 4;
            }
        } else
            drawSpritesReverse(g);
        drawHud(g);
        return result;
    }
    /**
     * While the window is open, the first action equal to a slot's key closes it; other actions
     * are ignored. A type-0 sprite in that slot with a non-negative m_timer scores that value,
     * plus the bonus if fewer than quickHitFrames frames have passed. Pressing a slot with no
     * target, or with a negative timer, costs a life. Either way a feedback sprite of spawnKind
     * appears below the slot, in state 1 for a hit or 2 for a miss.
     */
    public void checkHit() {
        if (true == waiting) {
            int scr = -1;
            int keys;
            if (-1 != (keys = game.getPressedAction())) {
                int n = -1;
                for (int i = 0; i < slotCount; i++) {
                    if (keys == slotPos[i * 3 + 2]) {
                        n = i;
                        break;
                    }
                }
                if (-1 < n) {
                    waiting = false;
                    for (int i = 0; i < spriteCount; i++) {
                        if (0 == sprites[i].m_type) {
                            // Any type-0 sprite seen resets the prompt icon's rise, even one in
                            // another lane.
                            flashOffset = 0;
                            if (n == sprites[i].m_lane) {
                                if (0 <= sprites[i].m_timer) {
                                    if (11 == stage) {
                                        sprites[i].m_frameTimer = 127;
                                        sprites[i].m_frame = 1;
                                    }
                                    scr = sprites[i].m_timer;

                                    // Example: with quickHitFrames 10, a press on frame 6 of the
                                    // window gets quickHitBonus and bubble 9.
                                    if (counter < quickHitFrames) {
                                        scr += quickHitBonus;
                                        showBubble(9);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    if (-1 < scr) {
                        frameIdx = hitFrame;
                        score += scr;
                    } else {
                        frameIdx = missFrame;
                        loseLives(1);
                    }

                    int ai = allocSprite();
                    if (-1 < ai) {
                        int o2 = n * 3;
                        sprites[ai].initFromScript(spawnKind, slotPos[o2], slotPos[o2 + 1] + slotDropY, 0, -1 < scr ? 1 : 2);
                        firstFrame = false;
                    }
                }
            }
            // Counts only while the window is open, which is what the quick-hit test measures.
            counter++;
        }
    }
    /**
     * Reads the scrolling lane level: the lane origin, the world width, the loop section of map i,
     * the row layout, and the script, which starts in opcode mode.
     */
    public boolean loadLevel1() {
        boolean ended = false;
        switch (loadStep) {
            case 6: {
                baseY = readShort();
                mapWidth = readShort();
                loopStart = readShort();
                loopLen = readShort();
                int i = archive.readByte();
                rowHeight = archive.readByte();
                laneCount = archive.readByte();
                archive.readByte();
                // loopEnd is whatever part of map i lies after the looped section.
                loopEnd = maps[i].getCols() * maps[i].getTileWidth() - loopStart - loopLen;
                i = readShort();
                script = archive.readBytes(i);
                scriptMode = 1;
                scriptDelay = 0;
                scriptPtr = 0;
                scriptBusy = 0;
                subState = 0;
                archive = null;
                ended = true;
            }
            break;
            default:
                break;
        }
        return ended;
    }
    public void releaseScript() {
        script = null;
    }
    /**
     * Runs the script first, because its opcodes can change subState before this frame's phase
     * logic. In subState 0 the timer runs out into failure. In subState 2, reached through script
     * opcode 12, the remaining time turns into score and the level returns 11.
     */
    public int runLevel1(Graphics g) {

        int result = -1;

        runScript();

        switch (subState) {
            case 0:
                if (0 < timeLeft && 0 == --timeLeft) {
                    countdown = 20;
                    subState = 3;
                }
                break;
            case 2:
                if (0 < timeLeft) {
                    // Action 8 cashes in all the time at once: timeLeft 100 gives (100 >> 3) << 2
                    // = 48 points.
                    if (game.getPressedAction() == 8) {
                        score += ( timeLeft >> 3 ) << 2;
                        timeLeft = 0;
                    } else {
                        score += 4;
                        timeLeft -= 8;
                        if (0 > timeLeft)
                            timeLeft = 0;
                    }
                } else {
                    if (0 >= countdown--)
                        result = 11;
                }
                break;
            case 3:
                if (0 >= countdown--)
                    result = 12;
                break;
        }

        removeDeadSprites();
        updateCamera();
        drawLoopingMap(g, 0);
        drawLaneSprites(g);
        drawHud(g);
        return result;
    }
    /**
     * Turns the world camera x into a map x. Before loopStart it is used as is. In the middle it
     * wraps into the looped section. In the last loopEnd pixels of the world it maps onto the
     * map's tail. With loopStart 100, loopLen 200, loopEnd 50 and mapWidth 1000, camera 450 gives
     * 100 + 350 % 200 = 250 and camera 960 gives 100 + 200 + (50 - 40) = 310. Sprites still draw
     * with the world cameraX.
     */
    public void drawLoopingMap(Graphics g, int n) {
        int x = cameraX - loopStart;
        if (0 > x)
            x = cameraX;
        else if ((mapWidth - cameraX) > loopEnd)
            x = loopStart + ( x % loopLen );
        else
            x = loopStart + loopLen + (loopEnd - (mapWidth - cameraX));
        maps[n].draw(g, x, cameraY);
    }
    /**
     * Draws row by row for laneCount rows, with row = (y - baseY) / rowHeight. Lower rows
     * therefore overlap higher ones, and sprites in other rows are not drawn. With baseY 40 and
     * rowHeight 16, y 75 is row 2; Java division rounds toward zero, so y 30 also counts as row 0.
     */
    public void drawLaneSprites(Graphics g) {
        for (int j = 0; j < laneCount; j++) {
            int i = spriteCount;
            while (0 != i--) {
                if ((sprites[i].m_posY - baseY) / rowHeight == j)
                    sprites[i].paint(g, cameraX, cameraY);
            }
        }
    }
    /**
     * Reads the tile-type level: the type table, points per second, and the starting sprites, each
     * placed at the centre of its given tile.
     */
    public boolean loadLevel3() {
        boolean ended = false;
        switch (loadStep) {
            case 6: {
                typeCount = archive.readByte();
                typeMap = archive.readBytes(typeCount);
                pointsPerSecond = archive.readByte();

                int b = archive.readByte();
                int tw = maps[0].getTileWidth();
                int th = maps[0].getTileHeight();
                for (int i = 0; i < b; i++) {
                    int kind = archive.readByte();
                    int x = (archive.readByte() * tw) + (tw >> 1);
                    int y = (archive.readByte() * th) + (th >> 1);
                    int state = archive.readByte();
                    int ai = allocSprite();
                    if (-1 < ai)
                        sprites[ai].initFromScript(kind, x, y, 0, state);
                }

                subState = 0;
                pendingAction = -1;
                archive = null;
                ended = true;
            }
            break;
            default:
                break;
        }
        return ended;
    }
    public void releaseTypes() {
        typeMap = null;
    }
    /**
     * Sprites update only in subState 0, so they freeze during the finish and failure countdowns.
     * The timer and time cash-in work as in level 1, with pointsPerSecond per displayed second.
     */
    public int runLevel3(Graphics g) {

        int result = -1;

        switch (subState) {
            case 0: {
                removeDeadSprites();
                if (0 < timeLeft && 0 == --timeLeft) {
                    countdown = 20;
                    subState = 3;
                }
            }
            break;
            case 2: {
                if (0 < timeLeft) {
                    if (game.getPressedAction() == 8) {
                        score += ( timeLeft >> 3 ) * pointsPerSecond;
                        timeLeft = 0;
                    } else {
                        score += pointsPerSecond;
                        timeLeft -= 8;
                        if (0 > timeLeft)
                            timeLeft = 0;
                    }
                } else {
                    if (0 >= countdown--)
                        result = 11;
                }
            }
            break;
            case 3: {
                if (0 >= countdown--)
                    result = 12;
            }
            break;
        }

        updateCamera();
        maps[0].draw(g, cameraX, cameraY);
        drawSpritesReverse(g);

        drawHud(g);
        return result;
    }
    /**
     * Takes cell coordinates, not pixels, and returns the tile's type from typeMap. It returns -1
     * outside the map or for tile values beyond typeMap.
     */
    public static int getTileAt(int x, int y, int mapId) {
        if (x >= 0 && x < maps[mapId].getCols() &&
            y >= 0 && y < maps[mapId].getRows()) {
            int v = maps[mapId].getCell(x, y);
            if (typeCount > v)
                return typeMap[v];
        }
        return -1;
    }
    /**
     * Cell coordinates; writes outside the map are ignored.
     */
    public static void setTileAt(int x, int y, int mapId, int value) {
        if (x >= 0 && x < maps[mapId].getCols() &&
            y >= 0 && y < maps[mapId].getRows())
            maps[mapId].setCell(x, y, value);
    }
    /**
     * Cells outside the map and unmapped tiles count as blocked; otherwise bit 0 of the type
     * decides.
     */
    public static boolean isBlocked(int x, int y, int mapId) {
        int v;
        if (0 <= (v = getTileAt(x, y, mapId)))
            return(1 == ( v & 1 ));
        return true;
    }
    public boolean loadLevel4() {
        boolean ended = false;
        switch (loadStep) {
            case 6: {
                // Three bytes form an RGB colour: 0x20, 0x40, 0x80 give 0x204080. The second
                // colour is stored in counter and used for the ground.
                skyColor = (toUnsigned(archive.readByte()) << 16) | (toUnsigned(archive.readByte()) << 8) | (toUnsigned(archive.readByte()));
                counter = (toUnsigned(archive.readByte()) << 16) | (toUnsigned(archive.readByte()) << 8) | (toUnsigned(archive.readByte()));
                int i = readShort();
                script = archive.readBytes(i);
                scriptMode = 1;
                scriptDelay = 0;
                scriptPtr = 0;
                scriptBusy = 0;
                subState = 0;
                archive = null;
                ended = true;
            }
            break;
            default:
                break;
        }
        return ended;
    }
    public void releaseLevel4() {
        script = null;
    }
    /**
     * Draws no map: the sky colour fills the top 60 percent and the ground colour the bottom 40
     * percent, and script opcodes 16 and 15 can change them. The level only ends when the script
     * sets subState to 2 or 3.
     */
    public int runLevel4(Graphics g) {

        int result = -1;

        runScript();

        switch (subState) {
            case 2: {
                if (0 >= countdown--)
                    result = 11;
            }
            break;
            case 3: {
                if (0 >= countdown--)
                    result = 12;
            }
            break;
        }

        removeDeadSprites();
        updateCamera();

        g.setColor(skyColor);
        g.fillRect(0, 0, game.screenWidth, (game.screenHeight * 60) / 100);

        g.setColor(counter);
        g.fillRect(0, (game.screenHeight * 60) / 100, game.screenWidth, (game.screenHeight * 40) / 100);

        drawSpritesReverse(g);
        drawHud(g);
        return result;
    }
    public boolean loadLevel6() {
        boolean ended = false;
        switch (loadStep) {
            case 6: {
                int i = readShort();
                script = archive.readBytes(i);
                scriptMode = 1;
                scriptDelay = 0;
                scriptPtr = 0;
                scriptBusy = 0;
                subState = 0;
                archive = null;
                ended = true;
            }
            break;
            default:
                break;
        }
        return ended;
    }
    public void releaseLevel6() {
        script = null;
    }
    /**
     * Same flow as level 4, but with the tile map behind the sprites and drawing in slot order.
     */
    public int runLevel6(Graphics g) {

        int result = -1;

        runScript();

        switch (subState) {
            case 2: {
                if (0 >= countdown--)
                    result = 11;
            }
            break;
            case 3: {
                if (0 >= countdown--)
                    result = 12;
            }
            break;
        }

        removeDeadSprites();
        updateCamera();
        maps[0].draw(g, cameraX, cameraY);
        drawSprites(g);
        drawHud(g);
        return result;
    }
    public boolean startStageSelect() {
        return true;
    }
    /**
     * State 17 is called repeatedly until updateLoad(10) returns true. The menu setup runs only on
     * the first call, because that call's header read sets loaded.
     */
    public boolean enterState(int state) {
        boolean ok = true;
        switch (state) {
            // stage selection menu with the demo level in the background
            case 17:
                loadIcons();
                if (false == loaded) {
                    Actor.popupImages = new Image[4];
                    lastLoadedStage = -1;
                    Actor.nextSlot = 0;
                    pauseEnabled = false;
                    messages = new String[2];
                    messages[0] = strings[0];
                    messages[1] = strings[1];
                    for (int i = 0; i < 10; i++) {
                        String label = strings[18 + i];
                        // >> binds more loosely than -, so this is (screenWidth - width) >> 1, a
                        // centred x.
                        itemX[i] = game.screenWidth - game.measureWidth(label) >> 1;
                    }
                    labelX[0] = game.screenWidth - game.measureWidth(messages[0]) >> 1;
                    labelX[1] = game.screenWidth - game.measureWidth(messages[1]) >> 1;
                    // The left arrow sits 10 pixels left of the first line, or of x 128 when the
                    // line starts further right; the right arrow sits 6 pixels past the line's
                    // end. On a 176-pixel screen with an 80-pixel line, labelX is 48, giving
                    // arrows at 38 and 134.
                    leftArrowX = 128;
                    if (labelX[0] < leftArrowX)
                        leftArrowX = labelX[0];
                    rightArrowX = leftArrowX + game.measureWidth(messages[0]) + 6;
                    leftArrowX = leftArrowX - 6 - 4;
                }
                ok = updateLoad(10);
                game.showMessage(strings[40], strings[39], 3);
                break;
            // title card of the chosen stage
            case 18:
                game.showMessage("", "");
                introTimer = 0;
                logoImage = ResourceArchive.loadImage(78 + stage);
                break;
            // new game: reset lives and stored stage scores
            case 19:
                stage = 0;
                // A new game starts with 15 lives and merges any pending total before clearing the
                // ten stage scores.
                lives = 15;
                saveLives(lives);
                saveStats();
                for (int i = 0; i < 10; i++)
                    writeStat(i, 0);
                game.writeBitField(161, 1, 1);
                break;
            // continue: restore the saved lives
            case 20:
                lives = game.readBitField(160, 1);
                break;
            default:
                break;
        }
        return ok;
    }
    /**
     * Leaving stage select also unloads the background level and turns pausing back on.
     */
    public void exitState(int state) {
        switch (state) {
            case 17:
                clearArray(Actor.popupImages);
                unloadLevel();
                pauseEnabled = true;
                clearArray(messages);
                messages = null;
                Actor.spareImage = null;
                break;
            case 18:
                logoImage = null;
                break;
            default:
                break;
        }
    }
    /**
     * In state 17, actions 2 and 5 step the stage within 0-9, action 3 sets lives to 0 and returns
     * 1, and action 8 opens the title card (18). Input is ignored while the camera is still
     * sliding fast. The background level then runs, and the menu is drawn over it in a small font,
     * which is restored afterwards. State 18 returns 22 after 30 frames or on action 8 or 3;
     * states 19 and 20 go straight to 17.
     */
    public int drawState(Graphics g, int state) {
        int result = -1;
        switch (state) {
            case 17: {
                if (32 > (0 > camSlide ? -camSlide : camSlide)) {
                    switch (game.getHeldAction()) {
                        case 2:
                            if (0 > --stage)
                                stage = 0;
                            break;
                        case 3:
                            lives = 0;
                            result = 1;
                            break;
                        case 5:
                            if (++stage >= 10)
                                stage = 9;
                            break;
                        case 8:
                            result = 18;
                            break;
                        default:
                            break;
                    }
                }
                renderLevel(g);
                int minX = 128;
                Font font = g.getFont();
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                int i;
                for (i = 0; i < 2; i++) {
                    int x = game.screenWidth - game.measureWidth(messages[i]) >> 1;
                    drawOutlinedText(g, x, 2 * game.screenHeight / 100 + 17 * i, messages[i]);
                    if (x < minX)
                        minX = x;
                }
                String label = strings[18 + stage];
                // i is 2 after the loop, so the stage name sits 34 pixels below the 2 percent top
                // line.
                drawOutlinedText(g, itemX[stage] - 3, 2 * game.screenHeight / 100 + 13 * i + 8, label);
                if (0 < stage)
                    drawOutlinedText(g, leftArrowX, 2 * game.screenHeight / 100, "<");
                if (9 > stage)
                    drawOutlinedText(g, rightArrowX, 2 * game.screenHeight / 100, ">");
                g.setFont(font);
                break;
            }
            case 18: {
                int x = (game.screenWidth - logoImage.getWidth()) >> 1;
                int y = (game.screenHeight - logoImage.getHeight()) >> 1;
                int keys = game.getPressedAction();
                g.drawImage(logoImage, x, y, 0);
                fillRectColor(g, 0, 0, game.screenWidth, y, 0xFF000000);
                fillRectColor(g, 0, y + logoImage.getHeight(), game.screenWidth, y + 1, 0xFF000000);
                if (keys == 8 || keys == 3)
                    result = 22;
                introTimer++;
                if (introTimer == 30)
                    result = 22;
                break;
            }
            case 19:
            case 20:
                result = 17;
                break;
            default:
                break;
        }
        return result;
    }
    static void clearArray(Object[] array) {
        if (null != array) {
            for (int i = 0; i < array.length; i++)
                array[i] = null;
            array = null;
        }
    }
    /**
     * Three black copies offset up and left, then white text on top, give a shadow edge.
     */
    static void drawOutlinedText(Graphics g, int x, int y, String text) {
        g.setColor(0);
        g.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }
    /**
     * Draws exactly digits digits with leading zeros, each a 5x7 cell taken at x = digit * 4 in
     * the font strip and spaced 4 pixels apart: 123 with 5 digits draws 0, 0, 1, 2, 3.
     */
    static void drawNumber(Graphics g, int val, int digits, int x, int y) {
        int o = 1;
        while (0 < --digits)
            o *= 10;
        for (; 0 < o; x += 4) {
            int c = val / o;
            val %= o;
            o /= 10;
            drawRegionImage(g, fontImage, x, y, c * 4, 0, 5, 7, 0);
        }
    }
    static void showBubble(int msgIndex) {
        bubbleIdx = msgIndex;
        bubbleTimer = 5;
    }
    /**
     * Slides the HUD toward its resting position. It draws the score bar, score, lives icon and
     * count, the optional animation, the timer and the bubble. The bob offset and bubble timer are
     * updated as it draws.
     */
    static void drawHud(Graphics g) {

        if (2 <= hudMode)
            return;

        byte[] digit = new byte[4];



        if (0 == hudMode) {
            if (hudX > hudX0)
                hudX -= 3;
        } else if (hudY < hudY1)
            hudY += 3;
        // The bar graphic is the part of the font strip from x 44 onward.
        drawRegionImage(g, fontImage, hudX + barOffX, hudY + barOffY, 44, 0, fontImage.getWidth() - 44, 7, 0);
        drawNumber(g, score, 5, hudX + scoreOffX, hudY + scoreOffY);
        drawRegionImage(g, iconImage, hudX + iconOffX, hudY + iconOffY + bobOffset, 0, 0, 16, 16, 0);
        drawNumber(g, lives, 2, hudX + livesOffX, hudY + livesOffY + bobOffset);

        // 4 becomes -2, then 1, then 0.
        if (0 != bobOffset)
            bobOffset = -( bobOffset >> 1 );

        if (-1 < frameIdx) {
            drawRegionImage(g, images[hudIconIdx], hudX + frameOffX, hudY + frameOffY,
                            frameBaseX + frameW * frameDelays[frameIdx], 0,
                            frameW, frameH, 0);
            int d;
            // a negative entry jumps back to loop the animation
            if (0 > (d = frameDelays[++frameIdx]))
                frameIdx += d;
        }
        if (0 <= timeLeft) {

            drawRegionImage(g, iconImage, hudX + timerOffX, hudY + timerOffY, 16, 0, 12, 12, 0);
            // Minutes, separator glyph 10, then tens and units of seconds: timeLeft 600 is 75
            // seconds, drawn as 1, separator, 1, 5.
            digit[0] = (byte) ( (timeLeft >> 3) / 60 );
            digit[1] = 10;
            int t2 = (timeLeft >> 3) % 60;
            digit[2] = (byte) ( (t2 < 10) ? 0 : (t2 / 10) );
            digit[3] = (byte) ( t2 % 10 );
            int i = 0;
            int x = hudX + timerDigitX;
            while (i < 4) {
                drawRegionImage(g, fontImage, x, hudY + timerDigitY, digit[i] * 4, 0, 5, 7, 0);
                x += 4;
                i++;
            }
        }
        if (-1 < bubbleIdx) {
            g.setColor(0x000000);
            // Centring assumes 6 pixels per character; a black copy 1 pixel down and right gives
            // the shadow.
            g.drawString(bubbleTexts[bubbleIdx], bubbleX - ((bubbleTexts[bubbleIdx].length() * 6) >> 1) + 1, bubbleY + 1, 0);
            g.setColor(0xFFFFFF);
            g.drawString(bubbleTexts[bubbleIdx], bubbleX - ((bubbleTexts[bubbleIdx].length() * 6) >> 1), bubbleY, 0);

            if (0 >= --bubbleTimer) {
                bubbleIdx = -1;
            }
        }
        g.setColor(0xFF, 0, 0);


    }
    /**
     * Mode 0 starts 21 pixels right of rest, reached in 7 frames at 3 pixels each. Mode 1 starts
     * 18 pixels above rest, reached in 6 frames. Each call resets the slide.
     */
    static void setHudMode(int mode) {
        hudMode = mode;
        if (0 == hudMode) {
            hudX = hudX0 + 21;
            hudY = hudY0;
            barOffX = 1;
            barOffY = 1;
            scoreOffX = 1;
            scoreOffY = 7;
            iconOffX = 3;
            iconOffY = 15;
            livesOffX = 8;
            livesOffY = 32;
            frameOffX = 2;
            frameOffY = 55;
            timerOffX = 5;
            timerOffY = 40;
            timerDigitX = 3;
            timerDigitY = 53;
            spareX = 2;
            spareY = 17;
        } else {
            hudX = hudX1;
            hudY = hudY1 - 18;
            barOffX = 1;
            barOffY = 1;
            scoreOffX = 1;
            scoreOffY = 7;
            iconOffX = 30;
            iconOffY = 1;
            livesOffX = 49;
            livesOffY = 5;
            frameOffX = 64;
            frameOffY = 1;
            timerOffX = 67;
            timerOffY = 1;
            timerDigitX = 80;
            timerDigitY = 7;
            spareX = 96;
            spareY = 1;
        }
    }
    static int readInput() {
        return (0 == keyOverride) ? game.getHeldAction() : scriptedKey;
    }
    /**
     * Leaves the colour set to black afterwards, which later plain drawString calls rely on.
     */
    static void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(0x000000);
    }
    /**
     * Takes the destination before the source region, unlike Graphics.drawRegion, and anchors at
     * the top-left.
     */
    static void drawRegionImage(Graphics g, Image img, int dx, int dy, int sx, int sy, int w, int h, int transform) {
        g.drawRegion(img, sx, sy, w, h, transform, dx, dy, Graphics.LEFT | Graphics.TOP);
    }
    static int randomInt() {
        return (( new Random( System.currentTimeMillis() ) ).nextInt());
    }
    static int absValue(int n) {
        return(Math.abs(n));
    }
    /**
     * Reads a byte as 0-255: -1 becomes 255.
     */
    public static int toUnsigned(byte n) {
        if (n < 0)
            return (256 + n);
        return n;
    }
    public static int toUnsignedShort(short n) {
        if (n < 0)
            return (65536 + n);
        return n;
    }
    /**
     * Little-endian: the bytes 0x34 then 0x12 give 0x1234.
     */
    public static short readShort() {
        return (short) ( (toUnsigned(archive.readByte())) | (toUnsigned(archive.readByte()) << 8) );
    }
    /**
     * Puts the given map point at the screen centre, then clamps so that the view stays inside map
     * 0.
     */
    public static void centerCamera(int x, int y) {
        TileMap tm = maps[0];
        int width = tm.getCols() * tm.getTileWidth();
        int height = tm.getRows() * tm.getTileHeight();
        x -= game.screenWidth >> 1;
        y -= game.screenHeight >> 1;

        if (x < 0)
            x = 0;
        else if (x + game.screenWidth > width)
            x = width - game.screenWidth;
        if (y < 0)
            y = 0;
        else if (y + game.screenHeight > height)
            y = height - game.screenHeight;
        cameraX = x;
        cameraY = y;
    }
    /**
     * Saves only one earlier mode; a second call overwrites it.
     */
    public static void setCamMode(int mode) {
        savedCameraMode = cameraMode;
        cameraMode = mode;
    }
    public static void restoreCamMode() {
        cameraMode = savedCameraMode;
    }
    /**
     * Run once per frame after sprites move. Each mode sets cameraX and cameraY from its own
     * source, and any other mode leaves them unchanged.
     */
    public static void updateCamera() {
        switch (cameraMode) {
            case 1: {
                cameraX = camX;
                cameraY = camY;
                if (0 > cameraX)
                    cameraX = 0;
                if (0 > cameraY)
                    cameraY = 0;
            }
            break;
            case 2: {
                TileMap tm = maps[0];
                final int h = tm.getRows() * tm.getTileHeight();

                // Mode 2 follows only x; y is fixed from baseY.
                int x = (sprites[trackedSprite].m_posX - trackOffX);
                int y = baseY - trackOffY;

                if (0 > x)
                    x = 0;
                else if (x + game.screenWidth > mapWidth)
                    x = mapWidth - game.screenWidth;
                if (0 > y)
                    y = 0;
                else if (y + game.screenHeight > h)
                    y = h - game.screenHeight;
                // Eases halfway each frame: a gap of 40 moves 20, 10, 5, 2, 1, and a step that
                // shifts to 0 snaps to the target.
                if (x != cameraX) {
                    if (0 != (camSlide = (x - cameraX) >> 1))
                        cameraX += camSlide;
                    else
                        cameraX = x;
                }

                cameraY = y;
            }
            break;
            case 4: {
                camX += panDX;
                camY += panDY;
                panFrac += panSpeed;

                TileMap tm = maps[0];
                int tileW = tm.getTileWidth();

                // path entry: bits 0-4 speed, bits 5-6 direction, high byte tile count
                if (((panFrac >> 2) / tileW) >= panThreshold) {
                    int pv = pathData[pathIdx++];
                    panSpeed = pv & 31;
                    panFrac = 0;
                    panThreshold = pv >> 8;
                    camX = ( (((camX >> 2) / tileW) * tileW) + (tileW >> 1) );
                    camX <<= 2;
                    camY = ( (((camY >> 2) / tileW) * tileW) + (tileW >> 1) );
                    camY <<= 2;
                    panDX = panDY = 0;

                    switch ((pv >> 5) & 3) {
                        case 0:
                            panDY = -panSpeed;
                            break;
                        case 1:
                            panDX = panSpeed;
                            break;
                        case 2:
                            panDY = panSpeed;
                            break;
                        case 3:
                            panDX = -panSpeed;
                            break;
                    }

                    // Vertical directions (0, 2) give HUD mode 0, and horizontal ones give mode 1.
                    setHudMode((pv >> 5) & 1);
                }
                centerCamera((camX >> 2), (camY >> 2));
            }
            break;
            case 3: {
                centerCamera(sprites[trackedSprite].m_posX, sprites[trackedSprite].m_posY);
            }
            break;
        }
    }
    /**
     * Returns the new slot, or -1 with nothing spawned when the pool is full.
     */
    public static int spawnSprite(int type, int x, int y, int anim, int state) {
        int ai = allocSprite();
        if (-1 < ai)
            sprites[ai].initFromScript(type, x, y, anim, state);
        return ai;
    }
    /**
     * One level of saving, as with setCamMode.
     */
    public static void setScriptMode(int newMode) {
        savedScriptMode = scriptMode;
        scriptMode = newMode;
    }
    public static void restoreScriptMode() {
        scriptMode = savedScriptMode;
    }
    public static byte readScriptByte() {
        return script[scriptPtr++];
    }
    public static short readScriptShort() {
        return (short) ( (toUnsigned(script[scriptPtr++])) | (toUnsigned(script[scriptPtr++]) << 8) );
    }
    // mode 0 waits scriptDelay frames, 1 runs opcodes, 3 waits for scriptBusy to clear,
    // 4 spawns the stage sprite whenever the stage changes
    public void runScript() {
        boolean stop;
        // The loop keeps running while an opcode sets stop, so such opcodes chain within one
        // frame. Opcodes 0, 1 and 11, and any unlisted byte, end the frame's run. Opcode 0 with
        // delay d resumes d + 1 frames later. Opcodes 2 and 10 check their delay in the same
        // frame, so they resume d frames later.
        do {
            stop = false;
            switch (scriptMode) {
                case 0: {
                    if (0 < scriptDelay--)
                        break;
                    scriptMode = 1;
                }
                case 1: {
                    int b = readScriptByte();
                    switch (b) {
                        case 0: {
                            scriptDelay = toUnsigned(readScriptByte());
                            scriptMode = 0;
                        }
                        break;
                        case 1: {
                            scriptMode = 2;
                        }
                        break;
                        case 2: {
                            scriptDelay = toUnsigned(readScriptByte());
                            b = readScriptByte();
                            // Spawn byte: bits 0-2 row, bits 3-5 kind, bit 6 animation 2 instead
                            // of 0. For 0x4B that is row 3, kind 1, animation 2.
                            spawnSprite((b >> 3) & 7, 0, baseY + (rowHeight * (b & 7)), 0 == (b & 64) ? 0 : 2, 0);
                            scriptMode = 0;
                            stop = true;
                        }
                        break;
                        case 3: {
                            b = readScriptByte();
                            // Low 4 bits select the sprite. The high bits of the signed byte give
                            // a speed from -8 to 7, which is applied at once only to a sprite
                            // moving right.
                            Actor a = sprites[b & 15];
                            a.m_vspeed = b >> 4;
                            if (0 < a.m_velX)
                                a.m_velX = a.m_vspeed;
                            stop = true;
                        }
                        break;
                        case 4: {
                            sprites[readScriptByte()].m_state = readScriptByte();
                            stop = true;
                        }
                        break;
                        case 5: {
                            keyOverride = readScriptByte();
                            stop = true;
                        }
                        break;
                        case 6: {
                            scriptedKey = readScriptByte();
                            stop = true;
                        }
                        break;
                        case 7: {
                            scriptedKey = -1;
                            stop = true;
                        }
                        break;
                        case 8: {
                            subState = readScriptByte();
                            stop = true;
                        }
                        break;
                        case 9: {
                            cameraMode = readScriptByte();
                            stop = true;
                        }
                        break;
                        case 10: {
                            scriptDelay = toUnsigned(readScriptByte());
                            b = readScriptByte();
                            int delay = readScriptByte();
                            spawnSprite((b >> 3) & 7, 0, baseY + (rowHeight * (b & 7)), 0 == (b & 64) ? 0 : 2, delay);
                            scriptMode = 0;
                            stop = true;
                        }
                        break;
                        case 11: {
                            scriptMode = 3;
                        }
                        break;
                        case 12: {
                            // Starts the finishing phase with no countdown, so runLevel moves on
                            // as soon as its own phase allows.
                            subState = 2;
                            countdown = 0;
                            stop = true;
                        }
                        break;
                        case 13: {
                            int kind = readScriptByte();
                            // Absolute pixel coordinates, each 0-255.
                            int x = toUnsigned(readScriptByte());
                            int y = toUnsigned(readScriptByte());
                            int anim = readScriptByte();
                            int delay = readScriptByte();
                            spawnSprite(kind, x, y, 0 == anim ? 0 : 2, delay);
                            stop = true;
                        }
                        break;
                        case 15: {
                            counter = readScriptShort();
                            stop = true;
                        }
                        break;
                        case 16: {
                            skyColor = readScriptByte();
                            stop = true;
                        }
                        break;
                        case 17: {
                            loopCount = readScriptByte();
                            // Opcode 18 jumps back here while passes remain, so a count of 3 runs
                            // the body three times. A nested loop would overwrite this single
                            // pair.
                            loopReturn = scriptPtr;
                            stop = true;
                        }
                        break;
                        case 18: {
                            if (0 < --loopCount)
                                scriptPtr = loopReturn;
                            stop = true;
                        }
                        break;
                        case 19: {
                            int idx = readScriptByte();
                            int ptr = readScriptByte();
                            sprites[idx].m_scriptPos = ptr;
                            stop = true;
                        }
                        break;
                        case 20: {
                            int mode = readScriptByte();
                            setScriptMode(mode);
                            stop = true;
                        }
                        break;
                        case 21: {
                            int kind = readScriptByte();
                            int sx = readScriptByte();
                            int y = readScriptByte();
                            int anim = readScriptByte();
                            int delay = readScriptByte();
                            // Position as percentages of the screen.
                            spawnSprite(kind, (game.screenWidth * sx) / 100, (y * game.screenHeight) / 100, 0 == anim ? 0 : 2, delay);
                            stop = true;
                        }
                        break;
                    }
                }
                break;
                case 3: {
                    // Resumes opcodes in the same frame once scriptBusy is zero.
                    if (0 == scriptBusy) {
                        scriptMode = 1;
                        stop = true;
                    }
                }
                break;
                case 4: {
                    if (lastLoadedStage != stage) {
                        // Spawns a kind-0 sprite on row 2 for the new stage. The first time, the
                        // camera snaps to the tracked sprite instead of easing.
                        spawnSprite(0, 0, baseY + ( rowHeight * 2 ), 2, stage);

                        if (-1 == lastLoadedStage) {
                            cameraX = sprites[trackedSprite].m_posX - trackOffX;
                            if (cameraX < 0)
                                cameraX = 0;
                        }
                        lastLoadedStage = stage;
                    }
                }
                break;
            }
        }while (false != stop);
    }
    /**
     * Turns pause on directly with the pause message.
     */
    public static void pause() {
        pauseState = 1;
        messages = new String[1];
        messages[0] = strings[31];
    }
    /**
     * Action 35 or 42 toggles pause. While paused, the saved back buffer is drawn with a boxed
     * message 6 pixels per character wide plus an 8-pixel margin. The result is non-zero while
     * paused; when pausing is disabled the state is returned unchanged.
     */
    public static int drawPause(Graphics g) {
        if(pauseEnabled){
            final int keys = game.getPressedAction();
            if ((keys == 35 || keys == 42)) {
                if (0 != (pauseState ^= 1)) {
                    messages = new String[1];
                    messages[0] = strings[31];
                } else {
                    clearArray(messages);
                    messages = null;
                }
            }
            if (0 != pauseState) {
                g.drawImage(game.backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                final int w = messages[0].length() * 6, wx = 8;
                int x = (( game.screenWidth - w ) >> 1) - (wx >> 1);
                int y = (( game.screenHeight - 12 ) >> 1) - (8 >> 1);
                int h = 20;

                g.setColor(0, 0, 0);
                g.fillRect(x, y, w + wx, h);
                g.setColor(0xFFFFFF);
                g.drawRect(x, y, w + wx, h);
                g.drawString(messages[0],
                             x + (4), y + (4),
                             Graphics.LEFT | Graphics.TOP);
            }
        }

        return pauseState;
    }
    /**
     * Reads n bits, most significant first, across byte boundaries: from 0xB4, readBits(3) gives
     * 5, the next readBits(3) gives 5, and then readBits(2) gives 0.
     */
    static int readBits(int n) {
        int k = 0;

        for (int i = 1; i <= n; i++) {
            int b = bitPos >> 3;
            k += (( bitData[b] >> (7 - (bitPos - (b << 3))) ) & 1) << (n - i);
            bitPos++;
        }
        return k;
    }
    /**
     * Must be called before readBits, because it resets the cursor to the first bit.
     */
    static void setBitData(byte[] data) {
        bitPos = 0;
        bitData = data;
    }

    /**
     * Builds the ten half-size stage images from the same resources as the stage title cards, only
     * on the first call.
     */
    private void loadIcons(){
        if(null==iconCache){
            iconCache=new Image[10];
            for(int i=0;i<iconCache.length;i++){
               Image img=ResourceArchive.loadImage(78+i);
                iconCache[i]=Actor.buildHalfImage(img);
            }
        }
    }

}
