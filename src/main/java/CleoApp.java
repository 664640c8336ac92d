/*
 * Runs a side-scrolling platform game as a MIDlet. The constructor loads terrain profiles and a
 * palette and shows a GameScreen, and startApp launches run on its own thread. run loops through
 * the main menu, an optional level select, level loading and a frame loop of at least 30 ms per
 * frame that moves the player, updates the objects near the view and draws through a TileViewport;
 * it then shows a result screen and saves progress to the record store. Collision goes through
 * tileAt, columnHeight and slopeAt, which read tileMap, an array shared with the renderer, so tile
 * edits during play change both drawing and collision. Each menu, text and result screen polls the
 * canvas key states and steps the canvas borderLevel counter up to 8 before it returns.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the MIDlet and as the Runnable of its own game thread: all menus and gameplay run
 * inside run, and the lifecycle methods only start that thread or raise the paused flag that run
 * polls.
 */
public class CleoApp extends MIDlet implements Runnable {
    /**
     * Created in the constructor and started by the first startApp only; a later startApp, after
     * pauseApp, just clears paused, because a Thread can't be started twice.
     */
    private Thread gameThread;
    /**
     * Seeded from the clock, so tile variants and object timers differ between runs; it picks the
     * replacement for tile 427 and the start phases and pauses of several object types.
     */
    public Random random;
    /**
     * Sixteen offsets read with an index masked by & 0xf; type 4 objects add them to their drawn x
     * and y, and each object's index shifts the phase so that neighbouring objects don't move in
     * step.
     */
    private static final byte[] waveTable = {
        0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2, -2, -2, -1, -1
    };
    /**
     * Map size in 8-pixel tiles; each is a power of two, read as an exponent byte from the level
     * data, and the renderer gets the same values.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Row-major tile ids, mapWidth per row, and the same array the renderer draws from, so the
     * writes made by object types 11 and 12 change both what is drawn and what tileAt returns for
     * collision.
     */
    private short[] tileMap;
    /**
     * Eight bytes per tile id, one per pixel column, read whole from /alt (4096 bytes, so ids 0 to
     * 511); slopeAt splits each byte into a high and a low nibble.
     */
    private byte[] columnHeights;
    private TileViewport renderer;
    private GameScreen gameCanvas;
    /**
     * Set by pauseApp and polled by the frame loop in run, which opens the pause menu; startApp
     * clears it.
     */
    private boolean paused;
    /**
     * Indexed by level >> 1 in the level select list; its eight entries line up with
     * levelDataOffsets and with the level value 16 that ends a game, since 16 >> 1 is 8.
     */
    private static final String[] levelNames =
        {"CITY GATES", "CHEOPS", "VINEYARDS", "CHEFREN",
         "CITADELS", "TUTANKHAMUN", "ALEXANDRIA", "NEFERTITI"};
    /**
     * Byte counts to skip in resource /k, where k = level >> 1, before reading the data of an even
     * level; odd levels start at offset 0.
     */
    private static final int[] levelDataOffsets =
        {0x843, 0x847, 0x83c, 0x851, 0x838, 0x850, 0x846, 0x856};
    /**
     * Order matters: the switch in run takes index 0 as start, 1 as help and 2 as exit, and in the
     * pause menu index 1 ends the MIDlet.
     */
    private static final String[] mainMenuItems = {"START", "HELP", "EXIT"};
    private static final String[] pauseMenuItems = {"RESUME", "EXIT"};
    /**
     * Drawn by showTextScreen, centred, one line per 10 px; the empty string only adds a gap.
     */
    private static final String[] helpLines = {
        "PRESS DOWN", "TO FIRE", "", "COLLECT ALL", "STARS FOR", "BONUS LEVEL"
    };
    /**
     * Handed to the renderer in the constructor; no code in this class reads it.
     */
    private static final short[] flatTileShades = {
        0x555, 0xdb7, 0xb73, 0xfc5,
        0x8ef, 0xedb, 0xfc0, 0x444,
        0xeec, 0x4cf, 0x110, 0x865
    };
    
    /**
     * Maps a pixel position to the id of the tile under it, or to -1 off the map. Example with
     * mapWidth 32: pixel (17, 9) is tile column 2 and row 1, so the index is 2 + 32 = 34.
     */
    private int tileAt(int x, int y) {
        if (x < 0 || x >= mapWidth << 3 ||
            y < 0 || y >= mapHeight << 3)
            return -1;
        return tileMap[(x >> 3) + (y >> 3) * mapWidth];
    }
    
    /**
     * Returns the profile byte for pixel column x & 7 of the tile at (x, y), as a value from 0 to
     * 255. Off the map it returns 8, which has high nibble 0 and low nibble 8.
     */
    private int columnHeight(int x, int y) {
        int tile = tileAt(x, y);
        if (tile < 0)
            return 8;
        return columnHeights[(tile << 3) + (x & 7)] & 255;
    }
    
    /**
     * Callers treat the result as the signed distance from y down to the surface in column x:
     * positive means open space below, 0 resting on the surface, negative sunk into it. The code
     * reads the high nibble of the profile as the row where solid starts and the low nibble as the
     * row where it ends. Example: byte 0x35 at y & 7 = 2 gives 3 - 2 = 1.
     */
    private int slopeAt(int x, int y) {
        int col = columnHeight(x, y);
        int high = col >> 4;
        int yb = y & 7;
        // Below the solid band, the result is the next tile's high nibble plus the rows left in
        // this tile: yb 6 above a tile whose high nibble is 2 gives 2 + 8 - 6 = 4.
        if (yb >= (col & 15))
            return (columnHeight(x, y + 8) >> 4) + 8 - yb;
        // A high nibble of 0 under a tile whose low nibble is 8 takes that tile's high nibble
        // minus 8 instead, so the surface can lie in the tile above and the result comes out
        // negative.
        if (high == 0) {
            int above = columnHeight(x, y - 8);
            if ((above & 15) == 8)
                high = (above >> 4) - 8;
        }
        return high - yb;
    }
    
    /**
     * Classifies the tile under a pixel for the run loop. The default, 3, is handled like air,
     * with strong damping and full acceleration. Any other value selects low friction and is
     * multiplied by 24 into a sideways push per frame: -48 for tile 423, +48 for tile 424, none
     * for tiles 439 to 442.
     */
    private int tileSurfaceType(int x, int y) {
        switch (tileAt(x, y)) {
        case 412: 
        case 413: 
            return -1;

        case 414: 
        case 415: 
            return 1;

        case 424: 
            return 2;

        case 423: 
            return -2;

        case 439: 
        case 440: 
        case 441: 
        case 442: 
            return 0;
        }
        return 3;
    }
    
    /**
     * Reads a 16-bit value saved by writeStoredValue from the first two bytes of the first record,
     * big-endian and unsigned. Opening with create set to true makes an absent store come back
     * empty, so the first launch returns 0; any failure, including a record shorter than two
     * bytes, also returns 0. Example: bytes 0x01 and 0x2C give 300.
     */
    private int readStoredValue(String recordName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            RecordEnumeration re =
                    rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                byte data[] = re.nextRecord();
                rs.closeRecordStore();
                return (data[0] << 8) & 0xff00 |
                        data[1] & 0xff;
            }
            rs.closeRecordStore();
        } catch (Exception exception) {
            return 0;
        }
        return 0;
    }

    /**
     * Replaces the whole store with one two-byte record, so readStoredValue finds it first and
     * records never pile up. Only the low 16 bits are kept, so 70000 reads back as 4464.
     */
    private void writeStoredValue(String recordName, int value) {
        byte data[];
        data = new byte[2];
        data[0] = (byte) (value >> 8);
        data[1] = (byte) value;
        // Deleting fails when the store doesn't exist yet, as on the first save; that failure is
        // ignored.
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception exception) {
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception exception) {
            return;
        }
    }
    
    /**
     * Loads everything the first frame needs: the column profiles, then the palette as 256
     * big-endian shorts. It then builds the canvas around the renderer and shows it. The game
     * thread is created here but only startApp starts it.
     */
    public CleoApp() {
        gameThread = new Thread(this);
        random = new Random(System.currentTimeMillis());
        columnHeights = loadBytesResource("/alt", 4096);

        renderer = new TileViewport(12, 9);
        renderer.palette = loadShortResource("/pal", 256);
        renderer.flatTileShades = flatTileShades;
        gameCanvas = new GameScreen(this, renderer);

        Display.getDisplay(this).setCurrent(gameCanvas);
        paused = false;
    }
    
    /**
     * readFully throws EOFException, an IOException, when the stream holds fewer than length
     * bytes, so callers never get a partly filled array.
     */
    public byte[] readBytes(DataInputStream dis, int length) throws IOException {
        byte dest[] = new byte[length];
        dis.readFully(dest);
        return dest;
    }

    /**
     * Returns null when the resource is shorter than length; the callers here pass 4096 for /alt
     * and 143 for /thm.
     */
    public byte[] loadBytesResource(String resourceName, int length) {
        byte data[] = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
            data = readBytes(dis, length);
            dis.close();
        } catch (IOException ex) {
            return null;
        }
        return data;
    }

    /**
     * Each value is two bytes, big-endian, as DataInputStream.readShort reads them.
     */
    public short[] readShorts(DataInputStream dis, int numShorts) throws IOException {
        short dest[] = new short[numShorts];
        for (int s = 0; s < numShorts; s++)
            dest[s] = dis.readShort();
        return dest;
    }

    /**
     * Returns null when the resource holds fewer than capacity shorts.
     */
    public short[] loadShortResource(String resourceName, int capacity) {
        short data[] = null;
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(resourceName));
            data = readShorts(dis, capacity);
            dis.close();
        } catch (IOException ex) {
            return null;
        }
        return data;
    }

    /**
     * The first call starts the game thread. Later calls follow pauseApp and only clear paused;
     * the pause menu that the flag opened stays up until the player picks RESUME.
     */
    public void startApp()
            throws MIDletStateChangeException {
        if (paused)
            paused = false;
        else
            gameThread.start();
    }

    public void destroyApp(boolean flag)
            throws MIDletStateChangeException {
    }

    /**
     * Only raises the flag; the frame loop sees it on its next pass and opens the pause menu.
     * Menus outside a level don't read it.
     */
    public void pauseApp() {
        paused = true;
    }
    
    /**
     * Draws the result once, then animates the icon until a new press of RIGHT or FIRE. It returns
     * only after borderLevel has reached 8, one step per 30 ms frame. Scores are shown times ten.
     */
    private void showResultScreen(boolean finished, int score, int highScore) {
        boolean done;
        boolean prevFire;
        boolean fire;
        int icon;
        int iconFrame;
        
        done = false;
        // Sampled before the loop so a key still held from the previous screen doesn't confirm at
        // once; only a new press counts.
        prevFire = gameCanvas.keyStates[Canvas.RIGHT] || gameCanvas.keyStates[Canvas.FIRE];
        iconFrame = 0;

        gameCanvas.clearScreen();
        // A finished game and a game over draw different panel pairs; the score lines below are
        // the same for both.
        if (finished) {
            gameCanvas.drawPanelLeft(5, 2);
            gameCanvas.drawPanelRight(51, 2);
        } else {
            gameCanvas.drawPanelLeft(2, 2);
            gameCanvas.drawFooter(48, 2);
        }
        gameCanvas.drawText((new StringBuffer()).append("SCORE ").append(score * 10).toString(), 0, 49);
        gameCanvas.drawText((new StringBuffer()).append("HIGH ").append(highScore * 10).toString(), 8, 57);

        // Goes on after the press until borderLevel is back at 8, one step per frame, so closing
        // takes at most 8 frames.
        while (!done || gameCanvas.borderLevel < 8) {
            long time = System.currentTimeMillis();
            if (!done) {
                fire = gameCanvas.keyStates[Canvas.RIGHT] || gameCanvas.keyStates[Canvas.FIRE];
                if (fire && !prevFire)
                    done = true;
                prevFire = fire;
            }
            // icon animation sequences are packed two bits per step
            if (finished)
                icon = 4 + ((441 >> (iconFrame++ & 0x1e)) & 3);
            else
                icon = (0x00E79E79 >> (iconFrame++ & 0x1e)) & 3;
            
            // The shift iconFrame & 0x1e steps through 0, 0, 2, 2 and so on up to 30, 30, so each
            // two-bit code is shown for two frames and the whole sequence repeats every 32 frames;
            // a finished game adds 4 to the codes.
            gameCanvas.drawIcon(icon, 35, 14);
            
            // borderLevel drops toward 0 while waiting and rises toward 8 once confirmed; the loop
            // condition waits for the rise to finish.
            if (done) {
                if (gameCanvas.borderLevel < 8)
                    gameCanvas.borderLevel += 1;
            } else if (gameCanvas.borderLevel > 0) {
                gameCanvas.borderLevel -= 1;
            }
            
            // serviceRepaints blocks until the paint is done, so the frame is on screen before the
            // wait starts.
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            // Yields until 30 ms have passed since the frame began, capping the loop at about 33
            // frames per second; time lost on slow frames isn't made up.
            while (System.currentTimeMillis() - time < 30L)
                Thread.yield();
        }
    }
    
    /**
     * Returns the chosen index 0..items.length - 1. UP and DOWN move the cursor without wrapping,
     * and RIGHT or FIRE confirms.
     */
    private int showMenu(String items[]) {
        boolean done;
        boolean prevUp;
        boolean prevDown;
        boolean prevFire;
        int cursor;
        int updateScreen;
        int numMenuOptions;
        long time;
        
        done = false;
        // Starting from the current key states means a key held while the menu opens must be
        // released and pressed again before it acts.
        prevUp = gameCanvas.keyStates[Canvas.UP];
        prevDown = gameCanvas.keyStates[Canvas.DOWN];
        prevFire = gameCanvas.keyStates[Canvas.RIGHT] || gameCanvas.keyStates[Canvas.FIRE];
        cursor = 0;
        numMenuOptions = items.length;
        // Starts at 1 so the first frame draws the menu; after that only a cursor move redraws it.
        updateScreen = 1;

        while (!done || gameCanvas.borderLevel < 8) {
            time = System.currentTimeMillis();
            if (!done) {
                boolean nextUp = gameCanvas.keyStates[Canvas.UP];
                boolean nextDown = gameCanvas.keyStates[Canvas.DOWN];
                boolean nextFire = gameCanvas.keyStates[Canvas.RIGHT] || gameCanvas.keyStates[Canvas.FIRE];

                // Edge-triggered: a move needs the key down now and up on the last frame, so
                // holding UP moves one step. The cursor stops at 0 and at the last item without
                // wrapping.
                if (nextUp && !prevUp && cursor > 0) {
                    cursor--;
                    updateScreen = 1;
                }
                if (nextDown && !prevDown && cursor < numMenuOptions - 1) {
                    cursor++;
                    updateScreen = 1;
                }
                if (nextFire && !prevFire)
                    done = true;
                
                prevUp = nextUp;
                prevDown = nextDown;
                prevFire = nextFire;
            }
            
            if (updateScreen != 0) {
                String cursorText = ">          <";
                gameCanvas.clearScreen();
                gameCanvas.drawHeader(8, 4);
                // Items are centred for a 96 px width at 8 px per character and stacked 10 px
                // apart: with three items y is 34, 44 and 54, with two it is 39 and 49.
                for (int i = 0; i < items.length; i++)
                    gameCanvas.drawText(items[i], (96 - items[i].length() * 8) / 2, 49 - (items.length - i * 2) * 5);
                
                // The 12-character cursor string is 96 px wide, so x comes out 0; it is drawn on
                // the row of the chosen item, whose text sits between its end characters.
                gameCanvas.drawText(cursorText, (12 - cursorText.length()) * 4, 49 - (items.length - cursor * 2) * 5);
                updateScreen = 0;
            }
            
            if (done) {
                if (gameCanvas.borderLevel < 8)
                    gameCanvas.borderLevel += 1;
            } else if (gameCanvas.borderLevel > 0) {
                gameCanvas.borderLevel -= 1;
            }
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            while (System.currentTimeMillis() - time < 30L)
                Thread.yield();
        }
        // Returned only once borderLevel is 8, the point at which run changes the graphics and the
        // screen.
        return cursor;
    }
    
    /**
     * Lists levelNames 0 to maxLevel and returns the chosen index, with the same input and border
     * handling as showMenu. maxLevel must be at most 7, as levelNames has eight entries; run
     * passes the stored stage and shifts the result left by one to get a regular level number.
     */
    private int showLevelSelect(int maxLevel) {
        boolean done;
        boolean prevUp;
        boolean prevDown;
        boolean prevFire;
        int cursor;
        boolean updateScreen;
        int numMenuOptions;
        long time;
        
        done = false;
        prevUp = gameCanvas.keyStates[Canvas.UP];
        prevDown = gameCanvas.keyStates[Canvas.DOWN];
        prevFire = gameCanvas.keyStates[Canvas.RIGHT] || gameCanvas.keyStates[Canvas.FIRE];
        cursor = 0;
        updateScreen = true;
        numMenuOptions = maxLevel + 1;

        while (!done || gameCanvas.borderLevel < 8) {
            time = System.currentTimeMillis();
            if (!done) {
                boolean nextUp = gameCanvas.keyStates[Canvas.UP];
                boolean nextDown = gameCanvas.keyStates[Canvas.DOWN];
                boolean nextFire = gameCanvas.keyStates[Canvas.RIGHT] || gameCanvas.keyStates[Canvas.FIRE];

                if (nextUp && !prevUp && cursor > 0) {
                    cursor--;
                    updateScreen = true;
                }
                if (nextDown && !prevDown && cursor < numMenuOptions - 1) {
                    cursor++;
                    updateScreen = true;
                }
                if (nextFire && !prevFire)
                    done = true;
                prevUp = nextUp;
                prevDown = nextDown;
                prevFire = nextFire;
            }
            
            if (updateScreen) {
                String cursorText = ">             <";
                gameCanvas.clearScreen();
                // Rows are 8 px apart and centred on y 36: with maxLevel 2 the block is 24 px tall
                // and the rows sit at 24, 32 and 40.
                for (int i = 0; i < numMenuOptions; i++)
                    gameCanvas.drawText(levelNames[i], (96 - levelNames[i].length() * 8) / 2, 36 - ((numMenuOptions - 1) * 8 + 8) / 2 + i * 8);
                
                // The cursor string has 15 characters, 120 px, so x -12 centres it on the 96 px
                // width.
                gameCanvas.drawText(cursorText, -12, 36 - ((numMenuOptions - 1) * 8 + 8) / 2 + cursor * 8);
                updateScreen = false;
            }
            
            if (done) {
                if (gameCanvas.borderLevel < 8)
                    gameCanvas.borderLevel += 1;
            } else if (gameCanvas.borderLevel > 0) {
                gameCanvas.borderLevel -= 1;
            }
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            while (System.currentTimeMillis() - time < 30L)
                Thread.yield();
        }
        return cursor;
    }
    
    /**
     * Shows lines centred at 10 px spacing until a new RIGHT or FIRE press, then closes. The text
     * is drawn once before the loop since it never changes; with the six help lines the block
     * starts at y 7, as 36 - (50 + 8) / 2 = 7.
     */
    private void showTextScreen(String textLines[]) {
        boolean done;
        boolean prevFire;
        boolean fire;
        done = false;
        prevFire = gameCanvas.keyStates[Canvas.RIGHT] || gameCanvas.keyStates[Canvas.FIRE];

        gameCanvas.clearScreen();
        for (int i = 0; i < textLines.length; i++)
            gameCanvas.drawText(textLines[i], (96 - textLines[i].length() * 8) / 2, 36 - ((textLines.length - 1) * 10 + 8) / 2 + i * 10);

        while (!done || gameCanvas.borderLevel < 8) {
            long time = System.currentTimeMillis();
            if (!done) {
                fire = gameCanvas.keyStates[Canvas.RIGHT] || gameCanvas.keyStates[Canvas.FIRE];
                if (fire && !prevFire)
                    done = true;
                prevFire = fire;
            }
            if (done) {
                if (gameCanvas.borderLevel < 8)
                    gameCanvas.borderLevel += 1;
            } else if (gameCanvas.borderLevel > 0) {
                gameCanvas.borderLevel -= 1;
            }
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
            while (System.currentTimeMillis() - time < 30L)
                Thread.yield();
        }
    }
    
    /**
     * Draws the remaining lives as one digit at x 17.
     */
    private void drawLivesCounter(int lives) {
        gameCanvas.drawDigit(lives, 17, 4);
    }

    /**
     * Draws hp as one digit at x 45.
     */
    private void drawHpCounter(int hp) {
        gameCanvas.drawDigit(hp, 45, 4);
    }

    /**
     * Draws the low five decimal digits, least significant first, from x 68 leftward in 8 px steps
     * down to x 36; higher digits are dropped and leading zeros are drawn.
     */
    private void drawScore(int score) {
        for (int i = 0; i < 5; i++) {
            gameCanvas.drawDigit(score % 10, (12 - i) * 8 - 28, 4);
            score /= 10;
        }
    }
    
    /**
     * Everything after startup: the main menu, games made of levels, and the frame loop of each
     * level. It returns only through the exit choices of the main menu or the pause menu, after
     * notifyDestroyed.
     */
    public void run() {
        gameCanvas.loadTitle();
        // highestLevel is a stage index from 0 to 7, as saved at the end of a level; 0 also covers
        // nothing saved yet, and then the level select is skipped.
        int highestLevel = readStoredValue("level");
        int highScore = readStoredValue("score");
        Sound music = null;
        
        // The title tune plays once; if the resource or the Sound call fails, music stays null and
        // the menu is silent.
        try {
            music = new Sound(loadBytesResource("/thm", 143), Sound.FORMAT_TONE);
            music.play(1);
        } catch (Exception ex) {
        }
        mainLoop:
        while (true) {
            switch (showMenu(mainMenuItems)) {
                // Starting a game frees the tune and drops the reference, so later visits to the
                // main menu are silent. Score, lives and hp carry over from level to level; only a
                // new game resets them.
                case 0: {
                    if (music != null)
                        music.release();
                    music = null;
                    // level counts two per stage: level >> 1 picks the stage's resource and name,
                    // and an odd level is that stage's bonus level, so 5 is the bonus level of
                    // stage 2.
                    int level = 0;
                    int lives = 3;
                    int hp = 3;
                    int score = 0;
                    if (highestLevel > 0)
                        level = showLevelSelect(highestLevel) << 1;
                    gameCanvas.loadGame();

                    // One pass per level played; it is left only by continue mainLoop after a game
                    // over or the last level, or by a return from the pause menu.
                    while (true) {
                        int cameraX = 0;
                        int hpDisplay = 0;
                        // frame restarts at 0 for each level and is the clock for every timer
                        // below.
                        int frame = 0;
                        int startX = 0;
                        int startY = 0;
                        int exitX = 0;
                        int exitY = 0;
                        int starsLeft = 0;
                        int gridWidth = 0;
                        // Object lookup, rebuilt per level: the map is split into cells of 8 by 8
                        // tiles (64 px), and each cell has a chain of links to the objects
                        // overlapping it. The byte arrays hold at most 255 links, and rectTree
                        // holds at most 149 objects.
                        byte firstLink[] = null;
                        byte linkObject[] = new byte[255];
                        byte nextLink[] = new byte[255];
                        // Per-object row: [0] the frame it was last updated, [1] its type, [2] and
                        // [3] its pixel position, and [4] to [8] state whose meaning depends on
                        // the type.
                        int rectTree[][] = new int[149][9];
                        try {
                            // The data for stage k is resource /k. An IOException, such as a
                            // stream that ends early, is swallowed, and the level runs with
                            // whatever was read before it.
                            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream((new StringBuffer()).append("/").append(level >> 1).toString()));
                            // even levels are stored after the bonus level's data
                            for (long skip = (level & 1) != 0 ? 0L : levelDataOffsets[level >> 1]; skip > 0L; skip -= dis.skip(skip))
                                ;
                            // Sizes are stored as exponents, so a byte of 5 means 32 tiles; the
                            // renderer gets the same width and height.
                            mapWidth = renderer.mapWidth = (short) (1 << dis.readUnsignedByte());
                            mapHeight = renderer.mapHeight = (short) (1 << dis.readUnsignedByte());
                            // Both references are dropped first so the previous level's map is
                            // unreachable while the new array is allocated.
                            renderer.tileMap = null;
                            tileMap = null;
                            tileMap = renderer.tileMap = new short[mapWidth * mapHeight];
                            
                            // Tiles are big-endian shorts in row-major order. Id 427 is replaced
                            // at random: by 427, 428 or 429 with five chances in sixteen each, or
                            // by 426 with one in sixteen, so repeated tiles vary.
                            for (int tile = 0; tile < mapWidth * mapHeight; tile++) {
                                short type = dis.readShort();
                                if (type == 427)
                                    switch (random.nextInt() & 0xf) {
                                    case 0: 
                                    case 1: 
                                    case 2: 
                                    case 3: 
                                    case 4: 
                                        type = 427;
                                        break;

                                    case 5: 
                                    case 6: 
                                    case 7: 
                                    case 8: 
                                    case 9: 
                                        type = 428;
                                        break;

                                    case 10: 
                                    case 11: 
                                    case 12: 
                                    case 13: 
                                    case 14: 
                                        type = 429;
                                        break;

                                    case 15:
                                        type = 426;
                                        break;
                                    }
                                tileMap[tile] = type;
                            }
                            
                            // Start and exit are stored in tiles and converted to pixels.
                            startX = dis.readUnsignedByte() << 3;
                            startY = dis.readUnsignedByte() << 3;
                            exitX = dis.readUnsignedByte() << 3;
                            exitY = dis.readUnsignedByte() << 3;
                            // Cells span 8 tiles, so a mapWidth of 64 gives a grid 8 cells wide;
                            // every firstLink entry starts at -1, an empty chain.
                            gridWidth = mapWidth >> 3;
                            int gridHeight = mapHeight >> 3;
                            firstLink = new byte[gridWidth * gridHeight];
                            
                            for (int cell = 0; cell < gridWidth * gridHeight; cell++)
                                firstLink[cell] = -1;
                            int numLinks = 0;

                            // The count byte comes first, and objects are read from the highest
                            // index down to 0. Each record is type, x and y in tiles, followed by
                            // extra bytes only for types 2, 5 and 6 (one), 4 (two) and 12 (three).
                            for (int object = dis.readUnsignedByte() - 1; object >= 0; object--) {
                                int type = dis.readUnsignedByte();
                                int x = dis.readUnsignedByte();
                                int y = dis.readUnsignedByte();
                                rectTree[object][1] = type;
                                rectTree[object][2] = x << 3;
                                rectTree[object][3] = y << 3;
                                int rectX1 = 0;
                                int rectY1 = 0;
                                int rectX2 = 0;
                                int rectY2 = 0;
                                
                                // Each case sets up the type's state and the range of grid cells,
                                // rectX1 to rectX2 and rectY1 to rectY2, that the object is linked
                                // into. Example, type 0 at tile (16, 8): columns 15 >> 3 = 1 to 16
                                // >> 3 = 2 and rows 7 >> 3 = 0 to 8 >> 3 = 1, four cells.
                                switch (type) {
                                case 0:
                                    // Counted in starsLeft; [4] is a random start phase from 0 to
                                    // 11 in its 12-frame loop.
                                    rectTree[object][4] = (random.nextInt() & 0x7fffffff) % 12;
                                    rectX1 = x - 1 >> 3;
                                    rectY1 = y - 1 >> 3;
                                    rectX2 = x >> 3;
                                    rectY2 = y >> 3;
                                    starsLeft++;
                                    break;

                                case 1:
                                    // Shifted 4 px right; [4] becomes its bounce animation
                                    // counter.
                                    rectTree[object][2] += 4;
                                    rectX1 = x - 2 >> 3;
                                    rectY1 = y + 1 >> 3;
                                    rectX2 = x + 1 >> 3;
                                    rectY2 = y + 1 >> 3;
                                    break;

                                case 2:
                                case 5:
                                case 6:
                                    // [4] is the patrol length in pixels, size tiles times 8, and
                                    // [5], starting at 0, is the current offset along it.
                                    int size = dis.readUnsignedByte();
                                    rectTree[object][4] = size << 3;
                                    rectTree[object][7] = random.nextInt() % 12;
                                    rectX1 = x - 1 >> 3;
                                    rectY1 = y >> 3;
                                    rectX2 = x + size >> 3;
                                    rectY2 = y + 1 >> 3;
                                    break;

                                case 3:
                                    rectX1 = x - 1 >> 3;
                                    rectY1 = y - 4 >> 3;
                                    rectX2 = x >> 3;
                                    rectY2 = y + 1 >> 3;
                                    break;

                                case 4:
                                    // [4] and [5] bound the roaming area in half-pixels, 16 per
                                    // tile, and [6] and [7] are a random start offset inside it,
                                    // also in half-pixels.
                                    int rw = dis.readUnsignedByte();
                                    int rh = dis.readUnsignedByte();
                                    rectTree[object][4] = rw << 4;
                                    rectTree[object][5] = rh << 4;
                                    rectTree[object][6] = (random.nextInt() & 0x7fffffff) % (rectTree[object][4] + 1);
                                    rectTree[object][7] = (random.nextInt() & 0x7fffffff) % (rectTree[object][5] + 1);
                                    rectX1 = x - 1 >> 3;
                                    rectY1 = y - 1 >> 3;
                                    rectX2 = x + rw >> 3;
                                    rectY2 = y + rh >> 3;
                                    break;

                                case 7:
                                    rectX1 = x - 1 >> 3;
                                    rectY1 = y >> 3;
                                    rectX2 = x >> 3;
                                    rectY2 = y + 1 >> 3;
                                    break;

                                case 9:
                                    rectX1 = x - 1 >> 3;
                                    rectY1 = y - 2 >> 3;
                                    rectX2 = x >> 3;
                                    rectY2 = y >> 3;
                                    break;

                                case 10:
                                    rectX1 = x - 1 >> 3;
                                    rectY1 = y >> 3;
                                    rectX2 = x >> 3;
                                    rectY2 = y + 1 >> 3;
                                    break;

                                case 11:
                                    rectX1 = x - 1 >> 3;
                                    rectY1 = y >> 3;
                                    rectX2 = x >> 3;
                                    rectY2 = y >> 3;
                                    break;

                                case 12:
                                    // [4], [5] and [6] are the tile column, row and height used
                                    // when it triggers; [7] stays 0 until then.
                                    rectTree[object][4] = dis.readUnsignedByte();
                                    rectTree[object][5] = dis.readUnsignedByte();
                                    rectTree[object][6] = dis.readUnsignedByte();
                                    rectX1 = x - 1 >> 3;
                                    rectY1 = y >> 3;
                                    rectX2 = x >> 3;
                                    rectY2 = y + 1 >> 3;
                                    break;
                                }
                                
                                // link the object into every grid cell it covers
                                int cell = rectX1 + rectY1 * gridWidth;
                                for (int my = rectY1; my <= rectY2; my++) {
                                    for (int mx = rectX1; mx <= rectX2; mx++) {
                                        // Pushes a new link onto the head of the cell's chain, so
                                        // each cell lists its objects newest first; an object
                                        // spanning n cells uses n links.
                                        linkObject[numLinks] = (byte) object;
                                        nextLink[numLinks] = firstLink[cell];
                                        firstLink[cell] = (byte) numLinks++;
                                        cell++;
                                    }
                                    // After each row, cell moves to the rectangle's left edge on
                                    // the next grid row.
                                    cell += gridWidth - (rectX2 - rectX1 + 1);
                                }
                            }
                            dis.close();
                        } catch (IOException ex) {
                        }
                        
                        // Positions are in pixels, with the foot point used for ground checks 16
                        // px below playerY. Speeds are in 1/256 px per frame, so -1280 rounds to 5
                        // px up.
                        int playerX = startX;
                        int playerY = startY;
                        int playerSpeedX = 0;
                        int playerSpeedY = 0;
                        int animFrame = 0;
                        // Starting with hurtFrame equal to frame and invulnerable set gives 64
                        // frames of immunity at the start of each level.
                        int hurtFrame = frame;
                        boolean facingLeft = false;
                        boolean walking = false;
                        boolean attacking = false;
                        boolean invulnerable = true;
                        boolean controlEnabled = true;
                        int fireX = 0;
                        int fireY = 0;
                        int fireVelX = 0;
                        int fireVelY = 0;
                        int fireFrame = 0;
                        boolean isFiring = false;
                        // scrollTo jumps the view and the frame loop then eases it with
                        // scrollTowards; the player sits 48 px from the left and 28 px from the
                        // top of the view, shifted by the cameraX lead.
                        renderer.scrollTo(playerX + cameraX - 48, playerY - 28);

                        drawLivesCounter(lives);
                        drawHpCounter(hp);
                        drawScore(score);
                        boolean showPauseMenu = false;
                        boolean levelComplete = false;
                        
                        while (true) {
                            long time = System.currentTimeMillis();
                            // frame is incremented before objects update, so treeData[0] from an
                            // earlier frame never matches and each object updates once per frame
                            // even when reached through several cells.
                            frame++;
                            renderer.flushRects();
                            // After death the view stays where it is while the body falls.
                            if (hp > 0)
                                renderer.scrollTowards(playerX + cameraX - 48, playerY - 28);
                            else
                                renderer.scrollTowards(renderer.scrollX, renderer.scrollY);
                            
                            // The view is 96 by 72 px, and only the cells it touches are
                            // processed, so objects elsewhere stand still. Example: scrollX 100
                            // covers cell columns 1 to 3, as 195 >> 6 = 3.
                            int cellX1 = renderer.scrollX >> 6;
                            int cellY1 = renderer.scrollY >> 6;
                            int cellX2 = renderer.scrollX + 95 >> 6;
                            int cellY2 = renderer.scrollY + 71 >> 6;
                            int cell = cellX1 + cellY1 * gridWidth;
                            // Stomps set this flag instead of changing speed at once, so several
                            // stomps in one frame give a single bounce, applied after all objects.
                            boolean bounce = false;
                            
                            for (int my = cellY1; my <= cellY2; my++) {
                                for (int mx = cellX1; mx <= cellX2; mx++) {
                                    // firstLink holds each cell's first link, and nextLink chains the
                                    // rest. A byte of -1, read as 255, ends a chain. linkObject
                                    // maps a link to its row in rectTree.
                                    for (int link = firstLink[cell] & 0xff; link != 255; link = nextLink[link] & 0xff) {
                                        int treeData[] = rectTree[linkObject[link] & 0xff];
                                        if (treeData[0] != frame) {
                                            treeData[0] = frame;
                                            // xdif and ydif are the object's position minus the
                                            // player's; most cases test them against fixed boxes.
                                            int xdif = treeData[2] - playerX;
                                            int ydif = treeData[3] - playerY;
                                            switch (treeData[1]) {
                                            // Loops [4] over 0 to 11 until it is touched by the
                                            // player or comes within 8 px of the shot. Collection
                                            // sets [6] and jumps [4] to 12; it then counts on,
                                            // drawing sprites 40 to 42, and vanishes at 18. Each
                                            // one is worth 1 and lowers starsLeft.
                                            case 0: {
                                                treeData[4]++;
                                                if (treeData[4] == 12 && treeData[6] == 0)
                                                    treeData[4] = 0;
                                                
                                                int bulletXdif = treeData[2] - fireX;
                                                int bulletYdif = treeData[3] - fireY;
                                                
                                                if ((treeData[6] == 0 && (hp > 0 && xdif > -16 && xdif < 16 &&
                                                      ydif > -16 && ydif < 20 ||
                                                      isFiring && bulletXdif > -8 && bulletXdif < 8 &&
                                                      bulletYdif > -8 && bulletYdif < 8))) {
                                                    treeData[4] = 12;
                                                    treeData[6] = 1;
                                                    starsLeft--;
                                                    score += 1;
                                                    drawScore(score);
                                                }

                                                if (treeData[4] < 18)
                                                    renderer.drawSprite(34 +
                                                                        (treeData[4] >> 1),
                                                                        treeData[2],
                                                                        treeData[3]);
                                                break;
                                            }

                                            // When the player drops onto it within its box, it
                                            // sets speed to -2048, 8 px in the first frame against
                                            // the 5 px of a jump. [4] then counts from 1 to 9 and
                                            // back to 0, showing sprites 43 to 45.
                                            case 1:
                                                if (treeData[4] > 0) {
                                                    treeData[4]++;
                                                    if (treeData[4] == 10)
                                                        treeData[4] = 0;
                                                }

                                                if (hp > 0 && xdif >= -8 && xdif <= 16 && ydif > 0 &&
                                                    ydif < 8 && playerSpeedY > 0) {
                                                    treeData[4] = 1;
                                                    playerSpeedY = -2048;
                                                }
                                                renderer.drawSprite(43 +
                                                                    (treeData[4] + 2 >> 2),
                                                                    treeData[2], treeData[3]);
                                                break;

                                            // States in [6]: 0 and 1 patrol right and left, 2 and
                                            // 3 are the same directions stomped flat for 64
                                            // frames, and 4 and 5 are knocked out by the shot or a
                                            // second stomp. [8] counts frames within the current
                                            // state.
                                            case 2:
                                                switch (treeData[6]) {
                                                case 0:
                                                case 1:
                                                    treeData[8]++;
                                                    if (treeData[8] == 12)
                                                        treeData[8] = 0;
                                                    break;

                                                case 2:
                                                case 3:
                                                    treeData[8]++;
                                                    if (treeData[8] == 64) {
                                                        treeData[6] &= 1;
                                                        treeData[8] = 0;
                                                    }
                                                    break;
                                                }
                                                
                                                // While patrolling, the offset moves on 8 of every
                                                // 12 frames, pausing when [8] is 0, 3, 6 or 9, and
                                                // turns around at 0 and at [4].
                                                switch (treeData[6]) {
                                                case 0:
                                                    if (treeData[8] != 0 && treeData[8] != 3 &&
                                                        treeData[8] != 6 && treeData[8] != 9) {
                                                        treeData[5]++;
                                                        if (treeData[5] == treeData[4])
                                                            treeData[6] = 1;
                                                    }
                                                    break;

                                                case 1:
                                                    if (treeData[8] != 0 && treeData[8] != 3 &&
                                                        treeData[8] != 6 && treeData[8] != 9) {
                                                        treeData[5]--;
                                                        if (treeData[5] == 0)
                                                            treeData[6] = 0;
                                                    }
                                                    break;

                                                // Knocked-out walkers slide 16 px per frame until
                                                // 128 px past either end of the patrol, where they
                                                // are no longer drawn.
                                                case 4:
                                                    if (treeData[5] < treeData[4] + 128)
                                                        treeData[5] += 16;
                                                    break;

                                                case 5:
                                                    if (treeData[5] > -128)
                                                        treeData[5] -= 16;
                                                    break;
                                                }

                                                xdif += treeData[5];
                                                // A falling player above it stomps it: adding 2 to
                                                // the state flattens an upright walker for 64
                                                // frames, and stomping one already flat scores 5 and
                                                // moves it on to state 4 or 5. Touching an upright
                                                // one while not invulnerable costs a hit point
                                                // instead.
                                                if (hp > 0 && xdif > -16 && xdif < 16 && ydif > -24 &&
                                                    ydif < 12) {
                                                    if ((treeData[6] < 4 && ydif > 0 &&
                                                         playerSpeedY > 0)) {
                                                        if (treeData[6] > 1) {
                                                            score += 5;
                                                            drawScore(score);
                                                        }
                                                        treeData[6] += 2;
                                                        treeData[8] = 0;
                                                        bounce = true;
                                                    } else if (treeData[6] < 2 &&
                                                               !invulnerable) {
                                                        // Hurt response, repeated in several cases: restart
                                                        // the 64-frame immunity and 24-frame loss of
                                                        // control, and knock the player 3 px per frame away
                                                        // from the object and 5 px up, with no sideways push
                                                        // once hp reaches 0.
                                                        hurtFrame = frame;
                                                        hp--;
                                                        drawHpCounter(hp);
                                                        invulnerable = true;
                                                        controlEnabled = false;
                                                        if (hp > 0)
                                                            playerSpeedX = xdif > 0 ? -768 : 768;
                                                        else
                                                            playerSpeedX = 0;
                                                        playerSpeedY = -1280;
                                                    }
                                                }

                                                // The shot has its own box and only hits while
                                                // fireFrame is below 8, so during its impact frames
                                                // it can't hit again. The new state follows the
                                                // shot's direction, so the walker slides the way the
                                                // shot was travelling.
                                                xdif = treeData[2] + treeData[5] - fireX;
                                                ydif = treeData[3] - fireY;
                                                if (isFiring && fireFrame < 8 && xdif > -8 &&
                                                    xdif < 8 && ydif > -16 && ydif < 4 &&
                                                    treeData[6] < 4) {
                                                    score += 5;
                                                    drawScore(score);
                                                    if (fireVelX > 0)
                                                        treeData[6] = 4;
                                                    else
                                                        treeData[6] = 5;
                                                    treeData[8] = 0;
                                                    fireFrame = 8;
                                                }
                                                if (treeData[5] > -128 &&
                                                    treeData[5] < treeData[4] + 128) {
                                                    int sprite;
                                                    // Walk frames 0, 2, 4, 2 follow [8] in steps of
                                                    // three, a flat walker uses 6, and the low bit of
                                                    // the state picks the facing.
                                                    if (treeData[6] < 2)
                                                        if (treeData[8] < 3)
                                                            sprite = 0;
                                                        else if (treeData[8] < 6)
                                                            sprite = 2;
                                                        else if (treeData[8] < 9)
                                                            sprite = 4;
                                                        else
                                                            sprite = 2;
                                                    else
                                                        sprite = 6;
                                                    renderer.drawSprite(46 + sprite + (treeData[6] & 1), treeData[2] + treeData[5], treeData[3]);
                                                }

                                                break;
                                            // [4] is a timer: from -16 to 16 the object arcs up
                                            // out of its base, sprite 60, and back down by ([4] *
                                            // [4] >> 3) - 28 px, which is 4 at either end and -28
                                            // at 0. At 17 it restarts at a random -64 to -127 for
                                            // a hidden pause.
                                            case 3:
                                                if (treeData[5] == 0) {
                                                    treeData[4]++;
                                                    if (treeData[4] == 17)
                                                        treeData[4] = -(random.nextInt() & 0x3f) - 64;
                                                    int dx = treeData[2] - fireX;
                                                    int dy = treeData[3] - fireY;
                                                    if (isFiring && fireFrame < 8 &&
                                                        dx > -12 && dx < 12 && dy > -18 &&
                                                        dy < 2) {
                                                        score += 4;
                                                        drawScore(score);
                                                        // A shot hit scores 4 and sends it off: [5] records
                                                        // which side of the player it was on, and [6] its
                                                        // current height, which stays 0 if it was hidden.
                                                        treeData[5] = treeData[2] > playerX ? 1 : 2;
                                                        if (treeData[4] > -16)
                                                            treeData[6] = (treeData[4] * treeData[4] >> 3) - 28;
                                                        fireFrame = 8;
                                                    }
                                                    if (treeData[4] > -16) {
                                                        ydif += (treeData[4] * treeData[4] >> 3) - 28;
                                                        if (hp > 0 && xdif > -10 && xdif < 10 &&
                                                            ydif > -8 && ydif < 16 && !invulnerable) {
                                                            hurtFrame = frame;
                                                            hp--;
                                                            drawHpCounter(hp);
                                                            invulnerable = true;
                                                            controlEnabled = false;
                                                            if (hp > 0)
                                                                playerSpeedX = xdif > 0 ? -768 : 768;
                                                            else
                                                                playerSpeedX = 0;
                                                            playerSpeedY = -1280;
                                                        }
                                                        int sprite;
                                                        if (treeData[4] < 0)
                                                            sprite = 0;
                                                        else if (treeData[4] > 0)
                                                            sprite = 4;
                                                        else
                                                            sprite = 2;
                                                        renderer.drawSprite(54 + sprite +
                                                                            (treeData[2] > playerX ? 1 : 0),
                                                                            treeData[2],
                                                                            treeData[3] + ((treeData[4] * treeData[4]) >> 3) - 28);
                                                    }
                                                    renderer.drawSprite(60, treeData[2],
                                                                        treeData[3]);
                                                } else if (treeData[6] > -256) {
                                                    treeData[6] -= 16;
                                                    treeData[7] += treeData[5] != 1 ? -16 : 16;
                                                    renderer.drawSprite(54 + (treeData[2] > playerX ? 1 : 0),
                                                                        treeData[2],
                                                                        treeData[3] + treeData[6]);
                                                    renderer.drawSprite(60, treeData[2] +
                                                                        treeData[7],
                                                                        treeData[3]);
                                                }
                                                break;

                                            // Homes in on the player by one half-pixel per frame
                                            // on each axis while [8] cycles 0 to 7, never leaving
                                            // the box from 0 to [4] and 0 to [5]. Its drawn
                                            // position is also offset by waveTable values indexed
                                            // by frame and object index.
                                            case 4:
                                                if (treeData[8] < 8) {
                                                    treeData[8]++;
                                                    if (treeData[8] == 8)
                                                        treeData[8] = 0;
                                                    xdif += treeData[6] >> 1;
                                                    ydif += treeData[7] >> 1;
                                                    if (xdif < 0 && treeData[6] < treeData[4])
                                                        treeData[6]++;
                                                    else if (xdif > 0 && treeData[6] > 0)
                                                        treeData[6]--;
                                                    if (ydif < 0 && treeData[7] < treeData[5])
                                                        treeData[7]++;
                                                    else if (ydif > 0 && treeData[7] > 0)
                                                        treeData[7]--;
                                                    int bulletXdif = treeData[2] + (treeData[6] >> 1) -
                                                                     fireX;
                                                    int bulletYdif = treeData[3] + (treeData[7] >> 1) -
                                                                     fireY;
                                                    // A shot or a stomp scores 6 and sets it falling:
                                                    // [8] = 8 ends the homing, and [4] is reused as a
                                                    // vertical speed starting at -640.
                                                    if (isFiring && fireFrame < 8 &&
                                                        bulletXdif > -12 && bulletXdif < 12 &&
                                                        bulletYdif > -12 && bulletYdif < 12) {
                                                        score += 6;
                                                        drawScore(score);
                                                        treeData[4] = -640;
                                                        treeData[8] = 8;
                                                        fireFrame = 8;
                                                    } else if (hp > 0 && xdif > -16 && xdif < 16 &&
                                                               ydif > -12 && ydif < 16) {
                                                        if (ydif > 4 && playerSpeedY > 0) {
                                                            score += 6;
                                                            drawScore(score);
                                                            treeData[4] = -640;
                                                            treeData[8] = 8;
                                                            bounce = true;
                                                        } else if (!invulnerable && xdif > -12 &&
                                                                   xdif < 12) {
                                                            hurtFrame = frame;
                                                            hp--;
                                                            drawHpCounter(hp);
                                                            invulnerable = true;
                                                            controlEnabled = false;
                                                            if (hp > 0)
                                                                playerSpeedX = xdif > 0 ? -768 : 768;
                                                            else
                                                                playerSpeedX = 0;
                                                            playerSpeedY = -1280;
                                                        }
                                                    }
                                                    int sprite;
                                                    if (treeData[8] < 2)
                                                        sprite = 0;
                                                    else if (treeData[8] < 4)
                                                        sprite = 2;
                                                    else if (treeData[8] < 6)
                                                        sprite = 0;
                                                    else
                                                        sprite = 4;

                                                    renderer.drawSprite(61 + sprite +
                                                                        (treeData[2] +
                                                                         (treeData[6] >> 1) > playerX ? 1 : 0),
                                                                        treeData[2] +
                                                                        (treeData[6] >> 1) +
                                                                        waveTable[frame + linkObject[link] * 5 & 0xf],
                                                                        treeData[3] +
                                                                        (treeData[7] >> 1) +
                                                                        waveTable[(5 * frame >> 2) + linkObject[link] * 7 & 0xf]);
                                                } else {
                                                    // The fall uses the player's 1/256 units: [4] grows
                                                    // by 120 a frame and [7] moves by its rounded value,
                                                    // so the first step is -392 >> 8 = -2 half-pixels.
                                                    // It stops being drawn once it is 128 px below the
                                                    // box.
                                                    if (treeData[7] < treeData[5] + 256) {
                                                        treeData[4] += 120;
                                                        treeData[7] += treeData[4] + 128 >> 8;
                                                        renderer.drawSprite(65 +
                                                                            (treeData[2] +
                                                                             (treeData[6] >> 1) > playerX ? 1 : 0),
                                                                            treeData[2] +
                                                                            (treeData[6] >> 1),
                                                                            treeData[3] +
                                                                            (treeData[7] >> 1));
                                                    }
                                                }
                                                break;

                                            // Patrols like type 2 but can't be stomped or scored:
                                            // it moves 1 and 2 px on alternate frames and hurts on
                                            // touch. A shot only makes it move the way the shot
                                            // travels, unless it already sits at that end.
                                            case 5:
                                            case 6: {
                                                treeData[8]++;
                                                if (treeData[8] == 12)
                                                    treeData[8] = 0;
                                                switch (treeData[6]) {
                                                case 0:
                                                    treeData[5] += (frame & 1) + 1;
                                                    if (treeData[5] >= treeData[4])
                                                        treeData[6] = 1;
                                                    break;

                                                case 1:
                                                    treeData[5] -= (frame & 1) + 1;
                                                    if (treeData[5] <= 0)
                                                        treeData[6] = 0;
                                                    break;
                                                }

                                                xdif += treeData[5];
                                                if (hp > 0 && xdif > -16 && xdif < 16 && ydif > -24 &&
                                                    ydif < 20 && !invulnerable) {
                                                    hurtFrame = frame;
                                                    hp--;
                                                    drawHpCounter(hp);
                                                    invulnerable = true;
                                                    controlEnabled = false;
                                                    if (hp > 0)
                                                        playerSpeedX = xdif > 0 ? -768 : 768;
                                                    else
                                                        playerSpeedX = 0;
                                                    playerSpeedY = -1280;
                                                }

                                                int bulletXdif = treeData[2] + treeData[5] - fireX;
                                                int bulletYdif = treeData[3] - fireY;
                                                if (isFiring && fireFrame < 8 && bulletXdif > -10 &&
                                                    bulletXdif < 10 && bulletYdif > -16 && bulletYdif < 8) {
                                                    if (fireVelX > 0 && treeData[5] < treeData[4])
                                                        treeData[6] = 0;
                                                    if (fireVelX < 0 && treeData[5] > 0)
                                                        treeData[6] = 1;
                                                    fireFrame = 8;
                                                }
                                                int sprite;
                                                // At either end of the patrol it shows sprite 8;
                                                // otherwise four walk frames of three frames each
                                                // plus the direction bit. Type 5 draws from sprite
                                                // 67 and type 6 from sprite 76.
                                                if (treeData[5] > 0 && treeData[5] < treeData[4]) {
                                                    int step;
                                                    if (treeData[8] < 3)
                                                        step = 0;
                                                    else if (treeData[8] < 6)
                                                        step = 2;
                                                    else if (treeData[8] < 9)
                                                        step = 4;
                                                    else
                                                        step = 6;
                                                    sprite = step + treeData[6];
                                                } else {
                                                    sprite = 8;
                                                }
                                                renderer.drawSprite((treeData[1] == 5 ? 67 : 76) + sprite,
                                                                    treeData[2] + treeData[5], treeData[3]);
                                                break;
                                            }

                                            // Runs [4] from 0 to 23 and then waits 64 to 127
                                            // frames counting up from below 0. It hurts only
                                            // during its first 8 frames, with a box that widens as
                                            // [4] grows, from 2 px at 0 to 16 px at 7. It draws
                                            // sprites 85 to 92 rising and then falling back.
                                            case 7:
                                                treeData[4]++;
                                                if (treeData[4] == 24)
                                                    treeData[4] = -(random.nextInt() & 0x3f) - 64;
                                                if (hp > 0 && xdif > -8 &&
                                                    xdif < (treeData[4] + 1 << 1) && ydif > -24 &&
                                                    ydif < 8 && treeData[4] >= 0 &&
                                                    treeData[4] < 8 && !invulnerable) {
                                                    hurtFrame = frame;
                                                    hp--;
                                                    drawHpCounter(hp);
                                                    invulnerable = true;
                                                    controlEnabled = false;
                                                    if (hp > 0)
                                                        playerSpeedX = xdif > 0 ? -768 : 768;
                                                    else
                                                        playerSpeedX = 0;
                                                    playerSpeedY = -1280;
                                                }
                                                if (treeData[4] >= 0) {
                                                    int sprite;
                                                    if (treeData[4] < 8)
                                                        sprite = treeData[4];
                                                    else
                                                        sprite = 23 - treeData[4] >> 1;
                                                    renderer.drawSprite(85 + sprite, treeData[2], treeData[3]);
                                                }

                                                break;

                                            // Decoration only: sprites 93 to 96, changing every 4
                                            // frames.
                                            case 9:
                                                if ((frame & 3) == 0)
                                                    treeData[8] = treeData[8] + 1 & 3;
                                                renderer.drawSprite(93 + treeData[8], treeData[2], treeData[3]);
                                                break;

                                            // Restores hp to 3 once, when touched with 1 or 2 hp;
                                            // it then plays sprites 97 to 99 over six frames and
                                            // is gone. At full hp it stays for later.
                                            case 10:
                                                if (treeData[4] == 0) {
                                                    if (hp > 0 && hp < 3 && xdif > -16 && xdif < 16 &&
                                                        ydif > -24 && ydif < 12) {
                                                        treeData[4] = 1;
                                                        hp = 3;
                                                        drawHpCounter(hp);
                                                    }
                                                } else if (treeData[4] < 6) {
                                                    treeData[4]++;
                                                }
                                                if (treeData[4] < 6)
                                                    renderer.drawSprite(97 +
                                                                        (treeData[4] >> 1),
                                                                        treeData[2],
                                                                        treeData[3]);
                                                break;

                                            // Waits until the player stands on it, with the foot
                                            // exactly at its y and the player 0 to 15 px to its
                                            // right, not moving vertically. Then [8] runs to 48,
                                            // and every 4th frame the two tiles at its spot are
                                            // rewritten as 366 and 367 plus an offset going 2, 4,
                                            // 6 and back down to 0, after which it can trigger
                                            // again. Collision follows the new tiles.
                                            case 11:
                                                if (treeData[8] == 0) {
                                                    if (xdif > -16 && xdif <= 0 && ydif == 16 &&
                                                        playerSpeedY == 0)
                                                        treeData[8] = 1;
                                                    break;
                                                }
                                                treeData[8] = treeData[8] + 1;
                                                if ((treeData[8] & 3) == 0) {
                                                    int sprite = 6;
                                                    if (treeData[8] < 12)
                                                        sprite = treeData[8] >> 1;
                                                    else if (treeData[8] > 36)
                                                        sprite = 48 - treeData[8] >> 1;
                                                    int tileX = treeData[2] >> 3;
                                                    int tileY = treeData[3] >> 3;
                                                    tileMap[tileX + tileY * mapWidth] = (short) (366 + sprite);
                                                    tileMap[tileX + tileY * mapWidth + 1] = (short) (367 + sprite);
                                                    renderer.drawTileAt(tileX, tileY);
                                                    renderer.drawTileAt(tileX + 1, tileY);
                                                    if (treeData[8] == 48)
                                                        treeData[8] = 0;
                                                }
                                                break;

                                            case 12:
                                                if (treeData[7] == 0 && xdif > -16 && xdif < 16 &&
                                                    ydif > -24 && ydif < 12) {
                                                    score += 20;
                                                    drawScore(score);
                                                    // Copies each tile of a 2-wide, [6]-tall block at
                                                    // tile ([4], [5]) from two columns to its left, and
                                                    // redraws it. This happens once, worth 20.
                                                    for (int y = 0; y < treeData[6]; y++) {
                                                        for (int x = 0; x < 2; x++) {
                                                            int off = treeData[4] + x +
                                                                      (treeData[5] + y) * mapWidth;
                                                            tileMap[off] = tileMap[off - 2];
                                                            renderer.drawTileAt(treeData[4] + x, treeData[5] + y);
                                                        }
                                                    }
                                                    treeData[7] = 1;
                                                }
                                                // Sprite 100 shows it before use and 101 after.
                                                renderer.drawSprite(100 + treeData[7], treeData[2],
                                                                    treeData[3]);
                                                break;
                                            }
                                        }
                                    }
                                    // Same row stepping as when linking: after the last visible
                                    // column, cell jumps to the first visible column of the next
                                    // grid row.
                                    cell++;
                                }
                                cell += gridWidth - (cellX2 - cellX1 + 1);
                            }
                            if (bounce)
                                playerSpeedY = -1280;
                            // Standing on tile 101 or 336, tested 12 px below playerY, costs a hit
                            // point; the knockback is opposite to the facing, since there is no
                            // object to push away from.
                            if (hp > 0 && !invulnerable) {
                                int downTileType = tileAt(playerX, playerY + 12);
                                if (downTileType == 101 || downTileType == 336) {
                                    hurtFrame = frame;
                                    hp--;
                                    drawHpCounter(hp);
                                    invulnerable = true;
                                    controlEnabled = false;
                                    if (hp > 0)
                                        playerSpeedX = facingLeft ? 768 : -768;
                                    else
                                        playerSpeedX = 0;
                                    playerSpeedY = -1280;
                                }
                            }
                            if (hp != 0) {
                                // groundYFoot is slopeAt at the foot, 16 px below playerY: 0 means
                                // standing on the surface, a positive value the gap below, a
                                // negative one sunk into it.
                                int groundYFoot = slopeAt(playerX, playerY + 16);
                                // An attack starts only when standing exactly on the surface
                                // (slope 0) with DOWN held and no shot out.
                                if (groundYFoot == 0 && !attacking && controlEnabled && gameCanvas.keyStates[Canvas.DOWN] && !isFiring) {
                                    animFrame = 0;
                                    attacking = true;
                                }
                                // Grounded means not rising and the foot at or below the surface.
                                // UP or FIRE jumps at 5 px per frame; otherwise landing also ends
                                // a knockback's loss of control.
                                if (playerSpeedY >= 0 && groundYFoot <= 0) {
                                    if (!attacking && controlEnabled && (gameCanvas.keyStates[Canvas.UP] || gameCanvas.keyStates[Canvas.FIRE])) {
                                        playerSpeedY = -1280;
                                    } else {
                                        controlEnabled = true;
                                        playerSpeedY = 0;
                                    }
                                } else {
                                    // Gravity adds 80 and then keeps 31/32, so speed levels off
                                    // near 2480, about 10 px per frame: 2480 + 80 = 2560, and 2560
                                    // * 31 / 32 = 2480.
                                    playerSpeedY = (playerSpeedY + 80) * 31 >> 5;
                                }
                                // Rounds to whole pixels: -1280 gives -1152 >> 8 = -5.
                                int yMovement = playerSpeedY + 128 >> 8;
                                if (yMovement < 0) {
                                    // Rising moves first and then steps the foot down one pixel at
                                    // a time while slopeAt is negative, so the foot never ends a
                                    // frame inside a solid band.
                                    for (playerY += yMovement; (groundYFoot = slopeAt(playerX, playerY + 16)) < 0; playerY++)
                                        ;
                                } else {
                                    // Falling is clamped to the gap so the foot lands exactly on
                                    // the surface; groundYFoot is then 0 and the next frame counts
                                    // as grounded.
                                    if (yMovement > groundYFoot)
                                        yMovement = groundYFoot;
                                    playerY += yMovement;
                                    groundYFoot -= yMovement;
                                }
                                // Falling to within 24 px of the map bottom kills at once,
                                // whatever hp was left.
                                if (playerY > mapHeight * 8 - 24) {
                                    hurtFrame = frame;
                                    hp = 0;
                                    drawHpCounter(hp);
                                    controlEnabled = false;
                                    playerSpeedX = 0;
                                }
                                int groundSurfaceType = tileSurfaceType(playerX, playerY + 16);
                                
                                if (controlEnabled) {
                                    // Airborne or on ordinary ground, speed keeps 5/8 per frame
                                    // and input adds 288, settling at 768, 3 px per frame. On
                                    // other surfaces it keeps 61/64, input adds only 36 and the
                                    // surface adds its push; with no push this also settles at
                                    // 768, but it gets there more slowly and slides longer.
                                    if (groundYFoot > 0 || groundSurfaceType == 3) {
                                        playerSpeedX = playerSpeedX * 5 >> 3;
                                    } else {
                                        playerSpeedX = (playerSpeedX * 61 >> 6) + (groundSurfaceType << 3) * 3;
                                    }
                                }
                                
                                // Both are false during knockback; pressing both directions counts
                                // as neither.
                                boolean left = controlEnabled && gameCanvas.keyStates[Canvas.LEFT];
                                boolean right = controlEnabled && gameCanvas.keyStates[Canvas.RIGHT];
                                
                                if (left ^ right) {
                                    if (!walking && !attacking)
                                        animFrame = 0;
                                    if (left) {
                                        if (groundYFoot > 0 || groundSurfaceType == 3)
                                            playerSpeedX -= 36 * 8;
                                        else
                                            playerSpeedX -= 36;
                                        facingLeft = true;
                                    } else {
                                        if (groundYFoot > 0 || groundSurfaceType == 3)
                                            playerSpeedX += 36 * 8;
                                        else
                                            playerSpeedX += 36;
                                        facingLeft = false;
                                    }
                                    walking = true;

                                } else {
                                    walking = false;
                                }

                                // Horizontal motion is applied one pixel at a time so slopes and
                                // walls are tested at every step.
                                int xMovementSign;
                                int xMovement = playerSpeedX + 128 >> 8;
                                if (xMovement > 0)
                                    xMovementSign = 1;
                                else
                                    xMovementSign = -1;

                                for (; xMovement != 0; xMovement -= xMovementSign) {
                                    int ySlope = slopeAt(playerX + xMovementSign, playerY + 16);
                                    // A slopeAt of -2 or less at the next column is a wall: the
                                    // move stops and speed is zeroed. A change of one row at most
                                    // either way is followed, so the player walks up and down
                                    // gentle slopes; a larger gap leaves the player over open
                                    // space for gravity to take over.
                                    if (ySlope <= -2) {
                                        playerSpeedX = 0;
                                        break;
                                    }
                                    playerX += xMovementSign;
                                    if (ySlope <= 1) {
                                        playerY += ySlope;
                                        groundYFoot = 0;
                                    } else {
                                        groundYFoot = ySlope;
                                    }
                                }
                                // The camera leads by up to 24 px in the running direction, moving
                                // 1 px a frame while speed is at least 1 px per frame.
                                if (playerSpeedX <= -256 && cameraX > -24)
                                    cameraX--;
                                if (playerSpeedX >= 256 && cameraX < 24)
                                    cameraX++;
                                animFrame++;

                                // The attack releases the shot on its 4th frame at 14 px per
                                // frame, 3584 / 256, in the facing direction, and ends on frame
                                // 12. Walking loops animFrame every 16 frames and standing every
                                // 128.
                                if (attacking) {
                                    if (animFrame == 4) {
                                        fireX = playerX;
                                        fireY = playerY;
                                        if (facingLeft)
                                            fireVelX = -3584;
                                        else
                                            fireVelX = 3584;
                                        fireVelY = 0;
                                        fireFrame = 0;
                                        isFiring = true;
                                    } else if (animFrame == 12) {
                                        attacking = false;
                                    }
                                } else if (walking) {
                                    if (animFrame == 16)
                                        animFrame = 0;
                                } else if (animFrame == 128) {
                                    animFrame = 0;
                                }
                                // After a hit, control returns after 24 frames or on landing, and
                                // immunity ends after 64.
                                if (invulnerable && frame > hurtFrame + 64)
                                    invulnerable = false;
                                if (!controlEnabled && frame > hurtFrame + 24)
                                    controlEnabled = true;
                                int sprite;
                                // Sprite numbers come in pairs, the odd one facing left. Knockback
                                // uses 22 or 23 by the push direction; the attack 14, 16, 18, 16;
                                // walking 0, 2, 4, 6 over 16 frames; standing 8, with 10 and 12
                                // between frames 93 and 127; in the air 20 while rising fast, 22
                                // near the top and 24 falling.
                                if (!controlEnabled) {
                                    sprite = 22 + (playerSpeedX > 0 ? 1 : 0);
                                } else {
                                    if (attacking) {
                                        if (animFrame < 4)
                                            sprite = 14;
                                        else if (animFrame < 6)
                                            sprite = 16;
                                        else if (animFrame < 10)
                                            sprite = 18;
                                        else
                                            sprite = 16;
                                    } else if (playerSpeedY >= 0 && groundYFoot <= 0) {
                                        if (walking)
                                            sprite = 0 + (animFrame >> 2 << 1);
                                        else if (animFrame > 112)
                                            sprite = 10;
                                        else if (animFrame > 108)
                                            sprite = 12;
                                        else if (animFrame > 92)
                                            sprite = 10;
                                        else
                                            sprite = 8;
                                    } else if (playerSpeedY <= -384)
                                        sprite = 20;
                                    else if (playerSpeedY < 384)
                                        sprite = 22;
                                    else
                                        sprite = 24;
                                    sprite += facingLeft ? 1 : 0;
                                }
                                // blink while invulnerable
                                if (!invulnerable || (frame & 1) == 0)
                                    renderer.drawSprite(sprite, playerX, playerY);

                                // Collects garbage only when the player is nearly still on the
                                // ground and no attack or shot is under way.
                                if (playerSpeedX > -256 && playerSpeedX < 256 && groundYFoot == 0 && !attacking && !isFiring) {
                                    System.gc();
                                }
                            } else {
                                // After death the body falls with gravity and no collision. 60
                                // frames later the player respawns at the level start with full hp
                                // and one life fewer, or the level loop ends when no lives are
                                // left.
                                playerSpeedY = (playerSpeedY + 80) * 31 >> 5;
                                playerY += playerSpeedY + 128 >> 8;
                                if (frame > hurtFrame + 60) {
                                    playerX = startX;
                                    playerY = startY;
                                    playerSpeedX = 0;
                                    playerSpeedY = 0;
                                    animFrame = 0;
                                    hurtFrame = frame;
                                    hp = 3;
                                    lives--;
                                    cameraX = 0;
                                    if (lives == 0) {
                                        break;
                                    }
                                    facingLeft = false;
                                    walking = false;
                                    attacking = false;
                                    invulnerable = true;
                                    controlEnabled = true;
                                    renderer.scrollTo(playerX + cameraX - 48, playerY - 28);
                                    drawLivesCounter(lives);
                                    drawHpCounter(hp);
                                }
                                renderer.drawSprite(26, playerX, playerY);
                            }
                            if (isFiring) {
                                // the shot is pulled back towards the player
                                int toPlayerX = playerX - fireX;
                                int toPlayerY = playerY + 8 - fireY;
                                // The shot returns to the player once within 8 px of playerY + 8,
                                // the only way it ends before its impact frames.
                                if (toPlayerX > -8 && toPlayerX < 8 && toPlayerY > -8 && toPlayerY < 8)
                                    isFiring = false;
                                // In flight it keeps 61/64 of its speed each frame and adds twice
                                // the distance to the player, so it slows, turns and comes back;
                                // meeting a surface starts the impact frames.
                                if (fireFrame < 8) {
                                    fireVelX = (fireVelX * 61 >> 6) + (toPlayerX << 1);
                                    fireVelY = (fireVelY * 61 >> 6) + (toPlayerY << 1);
                                    fireX += fireVelX + 128 >> 8;
                                    fireY += fireVelY + 128 >> 8;
                                    if (slopeAt(fireX, fireY) < 0)
                                        fireFrame = 8;
                                }
                                // fireFrame cycles 0 to 7 in flight, drawing sprites 27 to 30. Set
                                // to 8 by a hit, it counts on from 9 to 13, drawing sprites 31 to
                                // 33, and the shot ends at 14.
                                fireFrame++;
                                if (fireFrame == 8)
                                    fireFrame = 0;
                                if (fireFrame == 14)
                                    isFiring = false;
                                if (isFiring)
                                    renderer.drawSprite(27 + (fireFrame >> 1),
                                                        fireX, fireY);
                            }
                            // hpDisplay moves one step per frame toward hp times 6 and starts at 0
                            // each level, so the hearts fill and drain gradually. Each full 6
                            // draws sprite 97, and a remainder of 1 to 5 draws 99, 98 or 97: 3
                            // gives 97 + 2 - 1 = 98.
                            if (hpDisplay > hp * 6)
                                hpDisplay--;
                            if (hpDisplay < hp * 6)
                                hpDisplay++;
                            int heart = 0;
                            for (int remaining = hpDisplay; remaining > 0; remaining -= 6) {
                                renderer.drawSprite(97 +
                                                    (remaining > 5 ? 0 : 2 - (remaining >> 1)),
                                                    renderer.scrollX + 7 + heart * 12,
                                                    renderer.scrollY - 2);
                                heart++;
                            }
                            // Odd levels show sprite 102 at the centre of the view for their first
                            // 39 frames.
                            if (frame < 40 && (level & 1) == 1)
                                renderer.drawSprite(102, renderer.scrollX + 48,
                                                    renderer.scrollY + 36);
                            // Pausing first raises borderLevel to 8 and then loads the title
                            // graphics for the menu. EXIT calls notifyDestroyed and ends run;
                            // RESUME reloads the game graphics, snaps the view, redraws the
                            // counters, and borderLevel then falls again.
                            if (showPauseMenu) {
                                if (gameCanvas.borderLevel == 8) {
                                    gameCanvas.loadTitle();
                                    if (showMenu(pauseMenuItems) == 1) {
                                        notifyDestroyed();
                                        return;
                                    }
                                    gameCanvas.loadGame();
                                    renderer.scrollTo(playerX + cameraX - 48, playerY - 28);
                                    drawLivesCounter(lives);
                                    drawHpCounter(hp);
                                    drawScore(score);
                                    showPauseMenu = false;
                                }
                            } else if (gameCanvas.keyStates[13] || paused)
                                showPauseMenu = true;
                            // Reaching the 16 by 24 px box at the exit starts the closing steps,
                            // and the level loop ends once borderLevel is 8.
                            if (levelComplete) {
                                if (gameCanvas.borderLevel == 8) {
                                    break;
                                }
                            } else if (playerX >= exitX && playerX < exitX + 16 &&
                                       playerY >= exitY &&
                                       playerY < exitY + 24) {
                                levelComplete = true;
                            }
                            // After death borderLevel starts rising at frame hurtFrame + 49 and
                            // reaches 8 by about hurtFrame + 56, before the respawn at hurtFrame +
                            // 61.
                            if ((hp == 0 && frame > hurtFrame + 48) || showPauseMenu || levelComplete) {
                                if (gameCanvas.borderLevel < 8)
                                    gameCanvas.borderLevel += 1;
                            } else if (gameCanvas.borderLevel > 0) {
                                gameCanvas.borderLevel -= 1;
                            }
                            gameCanvas.repaint();
                            gameCanvas.serviceRepaints();
                            while (System.currentTimeMillis() - time < 30L)
                                Thread.yield();
                        }
                        // Game over: save the score if it beats the high score, show the result
                        // screen and return to the main menu.
                        if (lives == 0) {
                            if (score > highScore) {
                                highScore = score;
                                writeStoredValue("score", score);
                            }
                            gameCanvas.loadTitle();
                            showResultScreen(false, score, highScore);
                            continue mainLoop;
                        }
                        // the bonus level after a regular one is only reached when all stars were collected
                        level += starsLeft != 0 && (level & 1) != 1 ? 2 : 1;
                        // Passing the last stage, through its bonus level 15 or by skipping it
                        // from 14, ends the game as finished.
                        if (level == 16) {
                            if (score > highScore) {
                                highScore = score;
                                writeStoredValue("score", score);
                            }
                            gameCanvas.loadTitle();
                            showResultScreen(true, score, highScore);
                            continue mainLoop;
                        }

                        // Unlocks the reached stage for the level select; only stages 0 to 7 can
                        // be stored, because 16 is handled above.
                        if (level >> 1 > highestLevel) {
                            highestLevel = level >> 1;
                            writeStoredValue("level", highestLevel);
                        }
                    }
                }

                case 1:
                    showTextScreen(helpLines);
                    continue;

                case 2:
                    notifyDestroyed();
                    return;

                default:
                    continue;
            }
        }
    }
}
