/*
 * Loads a level from a scene resource, keeps its tile layers, collision grid, entities and
 * animation groups, and draws tiles, animated sprites, framed menus and paged dialog text on a 128
 * by 128 screen. loadLevel opens the scene stream and passes it to loadLevelHeader, which reads
 * map size, sheet names, tile layers and the grid, then calls loadEntities. loadEntities sends
 * each record by its type to a loader that walks a list of size-tagged properties, then loads one
 * animation file per distinct entity type found in ANIM_FRAMES into parallel tables that
 * drawGroup, setEntityFrame, updateEntity and the box getters read. Dialog text goes from showText
 * through drawText, while handleKey pages it and sets the flag that ends the blocking loop in
 * showText.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelRenderer {

    /**
     * Owning canvas; it supplies getGameAction, repaint, the frame image and the story and
     * movement state that updateEntity reads and writes.
     */
    public GameCanvas game = null;

    /**
     * Shared by every instance and replaced by each constructor call; randomInt and randomChance
     * draw from it.
     */
    public static Random random;

    /**
     * Input code left by handleKey: 2, 4, 6 and 8 for the four directions, 5 for fire, plus 3 and
     * 10 from raw key codes. It is reset to 0 whenever a key arrives in dialog states 2 and 3, so
     * that key does not reach game input.
     */
    public int keyAction;
    /**
     * Cached height of font, used for line spacing in menus and in drawMenuAuto's box size.
     */
    public int fontHeight = 0;
    /**
     * Sheet loader; loadLevel treats a null result from its load method as a missing sheet.
     */
    public RspImageLoader images;
    /**
     * Dialog states are 2 and 3: only then does paintDialog draw the text and handleKey page it.
     * showText sets it and returns it to 0 once the text has closed.
     */
    public int screenState;

    public int textX = 0;
    public int textY = 0;
    public int textWidth = 0;
    public int textHeight = 0;
    public int selectedOption = -1;
    /**
     * Number of characters drawText fitted on the current page, counted from the start of text;
     * handleKey cuts that prefix off to show the next page.
     */
    public int textOffset = 0;
    public String text;

    /**
     * Set from setText's last argument; when true, drawText paints a band behind the text whose
     * height follows textAnimStep.
     */
    public boolean showBackground;
    /**
     * Open and close counter: showText raises it to 5 while text shows and lowers it after
     * textFinished is set, closing the text when it drops below 0.
     */
    public int textAnimStep = 0;
    /**
     * Set to 1 by handleKey once the last page has been dismissed, and reset to 0 by setText.
     */
    public int textFinished = 0;

    public int ITEM_COUNT;
    public int skillInfoCount;

    /**
     * Number of tile images cut from the sheets; tile ids at or above it are not drawn. Read from
     * the header and clamped so it is never negative.
     */
    public int tileCount;
    /**
     * Next free slot in enemyInfos.
     */
    public int enemyInfoCount;

    public AnimationData[] enemyInfos;

    /**
     * Text table of the level being loaded. loadItem, loadSkillInfo and loadObject look names up
     * in it by a one-byte index, so it must be set while the scene is read.
     */
    public String[] levelStrings;

    /**
     * Copy of the level's dialog texts in a 100-slot array, or null when the level has none.
     */
    public String[] messages;

    private InputStream levelStream;

    /**
     * Object records indexed by eventId, filled by loadObject; the array must be large enough for
     * every eventId a scene uses.
     */
    public BattleStats[] objects;

    /**
     * Two line slots, cleared whenever fire pages dialog text.
     */
    public String[] dialogLines;
    /**
     * Reset to 0 together with dialogMode when the last page is dismissed.
     */
    public int dialogState;
    public int dialogMode;
    /**
     * Index 0 gets the text origin plus 5 when a page turns while dialogMode is 0.
     */
    public int[] dialogBaseX;
    public int[] dialogBaseY;
    /**
     * Reset to 0 on every page turn.
     */
    public int dialogTick;
    public int dialogFlag;

    public int ACTOR_COUNT;
    /**
     * Count of occupied entity slots, counting slot 0 once a player is loaded or carried over;
     * typed objects take slot entityCount as they are read.
     */
    public int entityCount;
    /**
     * Slot 0 holds the player; later slots hold typed objects in the order their records appear.
     */
    public Actor[] entities;

    /**
     * lastLevelId is set at the end of loadLevel, loadingLevel at its start; updateEntity keys its
     * story rules on lastLevelId and loadEntities on loadingLevel.
     */
    public byte lastLevelId;
    public byte loadingLevel;
    /**
     * Top-left of the 128 by 128 view in world pixels, used by drawLayer and drawLayerDebug.
     */
    public int scrollX;
    public int scrollY;

    /**
     * Number of draw layers, derived by loadEntities from entity layer values; loadLevel resets it
     * to 0.
     */
    public byte layerCount;
    /**
     * Maps a group number (an entity's group, its type's position in loadEntities' type list) to
     * the dense slot used by groupNames and groupImages. The two differ once a type has no
     * animation file.
     */
    public int[] groupIndices;
    /**
     * Sheet image per dense group slot; slot 0 is kept across levels after the first load.
     */
    public Image[] groupImages;
    /**
     * Number of groups loaded so far; loadGroup hands out the next dense slot from it.
     */
    public int GROUP_COUNT;
    public String[] groupNames;
    /**
     * Source rectangles of the sprite pieces in a group's sheet, indexed [group][piece]; widths
     * and heights are stored as differences of the two corners.
     */
    private int[][] frameSrcX;
    private int[][] frameSrcY;
    private int[][] frameWidths;
    private int[][] frameHeights;

    /**
     * Per group and cell: the cell's offset (partGroupX and partGroupY), its defense box (cellSrcX
     * and cellSrcY with the defense sizes), its attack box, and its placed pieces with their
     * offsets.
     */
    private short[][] partGroupX;
    private short[][] partGroupY;
    private int[][] cellSrcX;
    private int[][] cellSrcY;
    private int[][] defenseWidths;
    private int[][] defenseHeights;
    private int[][] attackX;
    private int[][] attackY;
    private int[][] attackWidths;
    private int[][] attackHeights;
    private int[][] partCounts;
    private short[][][] partIds;
    private short[][][] partOffsetX;
    private short[][][] partOffsetY;

    /**
     * Per group animations: how many there are, the DIRECTION_NAMES index of each, its length in
     * steps and the cell shown at each step.
     */
    private int[] frameCounts;
    private int[][] frameNameIndex;
    private int[][] frameLengths;
    private short[][][] frameCells;

    /**
     * Up to 4 skill records by slot, filled by loadSkillInfo.
     */
    public DialogLine[] skillInfos;
    /**
     * Item records by itemType, filled by loadItem for types below 30.
     */
    public TextBlock[] itemInfos;
    /**
     * objects, objectFlags, enemyInfos, itemInfos and skillInfos are filled by index during
     * loading and must be allocated before loadLevel runs. skillInfos needs 4 slots.
     */
    public byte[] objectFlags;
    /**
     * eventIds of the objects loadObject registered this level, in load order; activeObjectCount
     * is their number.
     */
    public int[] activeObjects;
    public int activeObjectCount;
    public int activeSkill;
    public int[][] spawnPoints;

    /**
     * Allocates the two dialog slots and the spawn table, picks the font and caches its height;
     * the canvas reference serves input mapping, repainting and shared game state.
     */
    public LevelRenderer(GameCanvas game) {
        text = null;
        levelStream = null;

        dialogLines = new String[2];
        dialogBaseX = new int[2];
        dialogBaseY = new int[2];

        this.game = game;
        this.images = new RspImageLoader();
        random = new Random();
        // Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
        font = Font.getFont(0, 0, 8);
        fontHeight = font.getHeight();
        screenState = 0;
        // Rows are addressed by the index in spawn-point records, so that index must stay below 20.
        spawnPoints = new int[20][3];
    }

    /**
     * Turns a key code into keyAction in three passes, each later match overriding earlier ones:
     * the canvas game action, then a set of raw key codes, then one more code. In dialog states it
     * then uses fire to page the text.
     */
    public void handleKey(int keyCode)
   {
        switch (this.game.getGameAction(keyCode)) {
            case Canvas.UP:
                keyAction = 2;
                break;
            case Canvas.LEFT:
                keyAction = 4;
                break;
            case Canvas.RIGHT:
                keyAction = 6;
                break;
            case Canvas.DOWN:
                keyAction = 8;
                break;
            case Canvas.FIRE:
                keyAction = 5;
        }
        // Raw codes are checked after the game action, so where both match, the raw mapping wins.
        switch (keyCode) {
            case -7:
                keyAction = 3;
                break;
            case -6:
                keyAction = 10;
                break;
            case -4:
                keyAction = 6;
                break;
            case -3:
                keyAction = 4;
                break;
            case -2:
                keyAction = 8;
                break;
            case -1:
                keyAction = 2;
                break;
            case 53:
                keyAction = 5;
        }
        switch (keyCode) {
            case -21:
                keyAction = 3;
        }
        switch (screenState) {
            case 2:
            case 3:
                // Fire pages the dialog. drawText has already stored in textOffset how much of
                // text fit, so paging relies on at least one paint after the text changed.
                if (keyAction == 5) {
                    if (dialogLines[0] != null) {
                        dialogLines[0] = null;
                    }
                    if (dialogLines[1] != null) {
                        dialogLines[1] = null;
                    }
                    dialogTick = 0;
                    // Everything fit on this page, so it is marked finished and the loop in
                    // showText starts shrinking and then closes the box. Otherwise only the
                    // unshown rest is kept, e.g. 120 characters with 70 shown leave the last 50.
                    if (textOffset >= text.length()) {
                        dialogState = 0;
                        dialogMode = 0;
                        textFinished = 1;
                    } else {
                        if (dialogMode == 0) {
                            dialogBaseX[0] = textX + 5;
                            dialogBaseY[0] = textY + 5;
                        }
                        text = text.substring(textOffset, text.length());
                    }
                }
                // Any key in a dialog state is consumed here.
                keyAction = 0;
        }
    }

    /**
     * Only dialog states 2 and 3 draw anything.
     */
    public void paintDialog(Graphics g) {
        switch (screenState) {
            case 2:
            case 3:
                drawText(g);
                return;
            default:
                return;
        }
    }

    public Font font = null;

    /**
     * Draws a frame 5 px larger on every side than the box and centers the label at its top;
     * anchor 17 is HCENTER | TOP.
     */
    public void drawLabel(Graphics g, String label, int x, int y, int boxWidth, int boxHeight, int color) {
        drawTiledFrame(g, game.frameImage, x - 5, y - 5, boxWidth + 10, boxHeight + 10);
        g.setFont(font);
        g.setColor(color);
        g.drawString(label, x + (boxWidth >> 1), y + 2, 17);
    }

    /**
     * Draws a framed list; item i sits boxWidth / 2 + startOffsetX * i across and 2 + lineHeight *
     * i down from the box origin. The item at selectedIndex is outlined in selectedColor with
     * normalColor text.
     */
    public void drawMenu(Graphics g, String[] items, byte selectedIndex, int x, int y, int boxWidth, int boxHeight, int highlightIndex, int normalColor, int selectedColor, int startOffsetX, int lineHeight) {
        drawTiledFrame(g, game.frameImage, x - 5, y - 5, boxWidth + 10, boxHeight + 10);
        g.setFont(font);
        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                drawOutlinedString(g, items[i], x + (boxWidth >> 1) + (startOffsetX * i), y + 2 + (lineHeight * i), selectedColor, normalColor, 17);
            } else {
                // Unselected items use one fixed color rather than normalColor.
                g.setColor(65280);
                g.drawString(items[i], x + (boxWidth >> 1) + (startOffsetX * i), y + 2 + (lineHeight * i), 17);
            }
        }
    }

    /**
     * Sizes the box from the first item's width plus 4 and from fontHeight + 2 per item plus 4,
     * e.g. three items with a 12-px font give 4 + 14 * 3 = 46 px of height.
     */
    public void drawMenuAuto(Graphics g, String[] items, byte selectedIndex, int x, int y, int startOffsetX, int normalColor, int selectedColor) {
        drawMenu(g, items, selectedIndex, x, y, font.stringWidth(items[0]) + 4, 4 + (fontHeight + 2) * items.length, startOffsetX, normalColor, selectedColor, 0, fontHeight + 2);
    }

    /**
     * Draws one page: as many lines as fit the box, each filled by wrapLength, then records in
     * textOffset how many characters the page used.
     */
    public void drawText(Graphics g) {
        if (this.text == null) {
            return;
        }
        // Lines per page are the box height minus 8 over font height plus 4, e.g. a 56-px box with
        // a 12-px font gives 48 / 16 = 3 lines.
        int lineCount = (this.textHeight - 8) / (this.font.getHeight() + 4);
        int nextTextY = 0;
        int nextTextX = 0;
        int lineWidth1 = 0;
        int textLen = this.text.length();
        int textLeft = this.textX + 5;
        int lineY = this.textY + 3;
        // Resets the clip to the whole screen, since earlier drawing may have left a small clip.
        g.setClip(0, 0, 128, 128);
        if (this.showBackground) {
            // The band is centered on the box and grows with textAnimStep: at step 5 of a 56-px
            // box it is 11 * 5 + 14 = 69 px high and starts 7 px above textY; at step 0 it is 14
            // px high.
            g.setColor(1347);
            g.fillRect(0, ((this.textY + (this.textHeight >> 1)) - ((this.textHeight / 10) * this.textAnimStep)) - 10, 128, ((this.textHeight / 5) * this.textAnimStep) + 14);
        }
        g.setColor(255, 255, 255);
        int start = 0;
        for (int lineIdx = 0; lineIdx < lineCount; lineIdx++) {
            // The width passed is textWidth minus the absolute left edge textLeft, so textX 8 and
            // width 112 give 112 - 13 = 99 px per line. Once the text runs out advance is 0 and
            // the remaining lines draw empty strings.
            int advance = wrapLength(this.text, start, this.textWidth - textLeft);
            // Drawn 4 px above the line position with anchor 0, which the Graphics API treats as
            // TOP | LEFT.
            g.drawString(this.text.substring(start, start + advance), textLeft, lineY - 4, 0);
            start += advance;
            lineY += this.font.getHeight() + 4;
        }
        this.textOffset = start;
    }

    // Number of characters from pos that fit before the width reaches maxWidth.
    public int wrapLength(String str, int pos, int maxWidth) {
        int charStart;
        int totalWidth = charStart = 0;
        while (pos + charStart < str.length()) {
            int charLen = charLength(str, pos + charStart);
            // substringWidth gives the pixel width of the whole run in the current font.
            totalWidth += this.font.substringWidth(str, pos + charStart, charLen);
            if (totalWidth >= maxWidth) break;
            charStart += charLen;
        }
        return charStart;
    }

    // Length of the run of Latin letters starting at pos, at least 1.
    public int charLength(String str, int pos) {
        int i = pos;
        while (true) {
            String ch = str.substring(i, i + 1);
            if (ch.compareTo("A") >= 0 && ch.compareTo("z") <= 0) {
                i++;
                if (i < str.length()) continue;
                i = str.length() - 1;
            }
            return i > pos ? i - pos : 1;
        }
    }

    /**
     * Blocks the calling thread: sets the text, enters showMode and spins, calling repaint each
     * pass, until the closing animation returns screenState to 0. In this class only handleKey
     * sets textFinished, and the loop cannot end until something does.
     */
    public void showText(String content, int posX, int posY, int width, int height, int showMode) {
        setText(content, posX, posY, width, height, true);
        // Entering showMode makes paintDialog draw this text and handleKey page it.
        screenState = showMode;
        while (screenState == showMode) {
            if (textFinished == 0) {
                // The step changes once per loop pass, not per paint or per timed tick.
                if (textAnimStep < 5) {
                    ++textAnimStep;
                }
            } else if (textAnimStep >= 0) {
                --textAnimStep;
                if (textAnimStep < 0) {
                    text = null;
                    // Closing a state-3 text also sets scene_state and opens a three-choice
                    // selection on the canvas.
                    if (screenState == 3) {
                        GameCanvas.scene_state = 4192;
                        game.choiceIndex = 0;
                        game.choiceCount = 3;
                    }
                    screenState = 0;
                }
            }
            this.game.repaint();
        }
    }

    /**
     * Sizes the box for lineCount lines of font height plus 4, plus 8, 112 px wide at x 8.
     * Position 1 centers it: the shift binds after the additions, so with a 12-px font and 3 lines
     * y is (128 - 48 + 8) >> 1 = 44. Position 2 puts its bottom on the screen edge, y 72. Other
     * positions show nothing, and the result is always 0.
     */
    public int showMenu(String content, int lineCount, int position, int showMode) {
        selectedOption = -1;
        switch (position) {
            case 1: 
                showText(content, 8, 128 - ((this.font.getHeight() + 4) * lineCount) + 8 >> 1, 112, ((this.font.getHeight() + 4) * lineCount) + 8, showMode);
                return 0;
            
            case 2: 
                showText(content, 8, 128 - ((this.font.getHeight() + 4) * lineCount) - 8, 112, ((this.font.getHeight() + 4) * lineCount) + 8, showMode);
                return 0;
            
        }
        return 0;
    }

    /**
     * Only position 2 shows anything: a box at x 30 and 128 wide whose bottom ends 2 px above the
     * screen edge, e.g. y 70 for three 12-px lines.
     */
    public void showMessage(String content, int selectedIndex, int lineCount, int position, int showMode) {
        selectedOption = selectedIndex;
        switch (position) {
            case 2: 
                showText(content, 30, 128 - ((this.font.getHeight() + 4) * lineCount) - 10, 128, ((this.font.getHeight() + 4) * lineCount) + 8, showMode);
                return;
            
        }
    }

    /**
     * Stores the text box and restarts the open animation; autoWrap only decides whether drawText
     * paints the band behind the text, and wrapping happens in drawText either way.
     */
    public void setText(String content, int posX, int posY, int width, int height, boolean autoWrap) {
        this.text = content;
        this.textX = posX;
        this.textY = posY;
        this.textWidth = width;
        this.textHeight = height;
        this.showBackground = autoWrap;
        this.textAnimStep = 0;
        this.textFinished = 0;
    }

    /**
     * Returns the next byte as a signed value, so 0x80 to 0xFF come back negative; end of stream
     * gives (byte) -1 and a read error gives 0.
     */
    public byte readByte(InputStream in) {
        byte value = 0;
        try {
            value = (byte) in.read();
        } catch (Exception ex) {
            // ignore read errors
        }
        return value;
    }

    public short readShort(InputStream in) {
        byte[] buffer = null;
        short value = 0;
        buffer = new byte[2];
        try {
            new DataInputStream(in).readFully(buffer, 0, 2);
            // Little-endian. (b + 256) & 0xFF is the unsigned byte, so bytes 34 12 give 0x1234.
            // Values above 0x7FFF come out negative, e.g. FF FF gives -1. A stream that ends first
            // gives 0.
            value = (short) (((buffer[0] + 256) & 0xFF) + (((buffer[1] + 256) & 0xFF) << 8));
            buffer = null;
        } catch (Exception ex) {
            // ignore read errors
        }
        return value;
    }

    /**
     * Little-endian 32-bit read: bytes 78 56 34 12 give 0x12345678. Nothing is assigned before
     * readFully succeeds, so a short stream or an error gives 0.
     */
    public int readInt(InputStream in) {
        byte[] buffer = null;
        int value = 0;
        buffer = new byte[4];
        try {
            new DataInputStream(in).readFully(buffer, 0, 4);
            value = (buffer[0] + 256) & 0xFF;
            value += ((buffer[1] + 256) & 0xFF) << 8;
            value += ((buffer[2] + 256) & 0xFF) << 16;
            value += ((buffer[3] + 256) & 0xFF) << 24;
            buffer = null;
        } catch (Exception ex) {
            // ignore read errors
        }
        return value;
    }

    /**
     * Used for the fixed prefixes of scene records; any exception is swallowed.
     */
    public void skipBytes(InputStream in, int count) {
        try {
            in.skip(count);
        } catch (Exception ex) {
            // ignore read errors
        }
    }

    /**
     * Reads exactly length bytes through readByte and decodes them as UTF-8, so a fixed 32-byte
     * name field keeps any padding it holds; indexOfName trims before comparing.
     */
    public String readString(InputStream in, int length) {
        String value = "";
        byte[] buffer = null;
        buffer = new byte[length];
        int readCount = 0;
        for (readCount = 0; readCount < length; readCount++) {
            buffer[readCount] = readByte(in);
        }
        try {
            value = new String(buffer, 0, readCount , "UTF-8");
        } catch (UnsupportedEncodingException e) {
            System.out.println("change error!!!");
        }
        return value;
    }

    /**
     * Map size in tiles, after loadLevelHeader divides the pixel size by the tile size.
     */
    public int mapTilesWide;
    public int mapTilesHigh;
    public int tileWidth;
    public int tileHeight;
    /**
     * Base-2 logarithm of the tile size, set in loadLevel; drawLayer and moveDistance turn pixels
     * into tiles with these shifts.
     */
    public int tileShiftX;
    public int tileShiftY;
    /**
     * Tile ids per layer, indexed [layer][col][row].
     */
    public short[][][] tileMap;
    /**
     * Collision values indexed [col][row]; see getTileFlag.
     */
    public byte[][] tileFlags;
    public int[] layerWidths;
    public int[] layerHeights;
    public int imageCount;
    public String[] imageNames;
    public Image[] tileImages;
    /**
     * False when the new level's first sheet name matches the cached one, so loadLevel keeps the
     * tile images already cut.
     */
    public boolean needsReload = true;
    public int[] spriteTypes;

    /**
     * Reads the scene header in stream order: map size in pixels, tile size, a flag word, the
     * sheet names, the tile count, the tile layers, the collision grid and finally the entity
     * records. Bits 0 to 3 of the flag word each add one tile layer, bit 5 adds the grid and bit 4
     * the entity records; 0x35 means two layers, a grid and entities.
     */
    public void loadLevelHeader(InputStream in) {
        int layersPresent = 0;
        this.mapTilesWide = this.readInt(in);
        this.mapTilesHigh = this.readInt(in);
        this.tileWidth = this.readByte(in);
        this.tileHeight = this.readByte(in);
        // 640 by 480 pixels with 16-px tiles become 40 by 30 tiles.
        this.mapTilesWide /= this.tileWidth;
        this.mapTilesHigh /= this.tileHeight;
        short layerFlags = this.readShort(in);
        if ((layerFlags & 1) == 1) {
            ++layersPresent;
        }
        if ((layerFlags & 2) == 2) {
            ++layersPresent;
        }
        if ((layerFlags & 4) == 4) {
            ++layersPresent;
        }
        if ((layerFlags & 8) == 8) {
            ++layersPresent;
        }
        // Each sheet name is a fixed 32-byte field.
        this.imageCount = this.readInt(in);
        String[] names = new String[this.imageCount];
        for (int i = 0; i < this.imageCount; ++i) {
            names[i] = this.readString(in, 32);
        }
        // The cached sheets are kept only when more than one was cached and the first name
        // repeats; the other names are not compared.
        if (this.imageNames != null && this.imageNames.length > 1 && this.imageNames[0].equals(names[0])) {
            this.needsReload = false;
        } else {
            this.needsReload = true;
            this.imageNames = names;
        }
        this.tileCount = this.readShort(in);
        if (this.tileCount < 0) {
            this.tileCount = 0;
        }
        int layer;
        // The stream stores each layer row by row while the array is [col][row]. tileMap is only
        // replaced here, so a header with none of bits 0 to 3 keeps the earlier level's layers.
        if ((layerFlags & 0xF) != 0) {
            this.tileMap = new short[layersPresent][][];
            this.layerWidths = new int[layersPresent];
            this.layerHeights = new int[layersPresent];
            for (layer = 0; layer < layersPresent; ++layer) {
                this.layerWidths[layer] = this.readInt(in);
                this.layerHeights[layer] = this.readInt(in);
                this.tileMap[layer] = new short[this.layerWidths[layer]][this.layerHeights[layer]];
                int y = 0;
                while (y < this.layerHeights[layer]) {
                    int x = 0;
                    while (x < this.layerWidths[layer]) {
                        this.tileMap[layer][x][y] = this.readShort(in);
                        ++x;
                    }
                    ++y;
                }
            }
        }
        // One byte per map tile, again row by row; the grid size comes from the divided map size,
        // not from any layer.
        if ((layerFlags & 0x20) == 32) {
            this.tileFlags = new byte[this.mapTilesWide][this.mapTilesHigh];
            for (layer = 0; layer < this.mapTilesHigh; ++layer) {
                for (int col = 0; col < this.mapTilesWide; ++col) {
                    this.tileFlags[col][layer] = this.readByte(in);
                }
            }
        }
        // Read last, since the entity records follow the grid in the stream.
        if ((layerFlags & 0x10) == 16) {
            this.loadEntities(in);
        }
    }

    /**
     * Reads readCount records, each led by a type, and sends each to its loader; types not handled
     * are skipped by skipSection. Animated types get group numbers in first-seen order, then their
     * animation files are loaded and every entity is set to its start animation.
     */
    public void loadEntities(InputStream in) {
        int readCount = this.readInt(in);
        this.entityCount = 0;
        // On a reload the previous player stays in slot 0 and is counted at once; the array's
        // extra slot leaves room for it.
        if (this.entities != null) {
            Player player = (Player) this.entities[0];
            this.entities = new Actor[readCount + 1];
            this.entities[0] = player;
            this.entityCount = 1;
        } else {
            this.entities = new Actor[readCount + 1];
        }
        short type = 0;
        this.activeObjects = new int[30];
        this.activeObjectCount = 0;
        // Distinct animated types in first-seen order, with the player's type 0 at index 0. A
        // type's position here becomes its entities' group, e.g. records 5, 72, 5 give groups 1,
        // 2, 1.
        short[] list = new short[readCount + 1];
        int listIdx = 0;
        list[listIdx] = 0;
        ++listIdx;
        for (int i = 0; i < readCount; ++i) {
            type = this.readShort(in);
            if (type == 0) {
                this.loadPlayer(in);
                // Slot 0 counts once, also when a reload carried a player over.
                if (this.entityCount == 0) {
                    ++this.entityCount;
                }
                continue;
            }
            if (type == 30) {
                this.loadItem(in);
                continue;
            }
            if (type == 31 || type == 33) {
                this.loadObject(type, -1, in);
                continue;
            }
            if (type == 32) {
                this.loadSpawnPoint(in);
                continue;
            }
            if (type == 34) {
                this.loadSkillInfo(in);
                continue;
            }
            if (type == 13) {
                this.loadEnemyInfo(in);
                continue;
            }
            if (type >= 1 && type <= 10 || type >= 60 && type <= 63 || type >= 70 && type <= 84) {
                int k = 0;
                while (k != listIdx) {
                    if (type == list[k]) break;
                    ++k;
                }
                if (k == listIdx) {
                    list[listIdx] = type;
                    ++listIdx;
                }
                // k is this type's group number, whether new or found.
                this.loadObject(type, k, in);
                ++this.entityCount;
                continue;
            }
            this.skipSection(in);
        }
        // On the first level GROUP_COUNT starts at 0 and every group is loaded, the player's
        // included; later it starts at 1 and group 0 is kept. A type with no ANIM_FRAMES entry
        // loads nothing, which shifts the dense slots of later groups down.
        this.allocateGroups(50);
        for (int i = this.GROUP_COUNT; i < listIdx; ++i) {
            for (int j = 0; j < GameConstants.ANIM_FRAMES.length; ++j) {
                if (GameConstants.ANIM_FRAMES[j] != list[i]) continue;
                // The file is chosen by the matching NAMES entry; loadGroup closes the stream.
                this.loadGroup(this.getClass().getResourceAsStream("anj/" + GameConstants.NAMES[j] + ".anj"), i);
                break;
            }
        }
        // layerCount becomes the largest layer, and each entity starts on its startFrame.
        for (int i = 0; i < this.entityCount; ++i) {
            if (this.entities[i].layer > this.layerCount) {
                this.layerCount = this.entities[i].layer;
            }
            this.setEntityFrame(i, this.entities[i].startFrame);
        }
        // In level 6 with the canvas's subtitleTimer at 0, each positive entity index among the
        // first five collectedIds is set back to animation 0.
        if (this.loadingLevel == 6 && this.game.subtitleTimer == 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.game.collectedIds[i] <= 0) continue;
                this.setEntityFrame(this.game.collectedIds[i], 0);
            }
        }
        // After this, layerCount is one more than the largest layer, or 1 with no entities.
        ++this.layerCount;
    }

    /**
     * Allocates the group tables once with size slots and starts GROUP_COUNT at 0. On every later
     * call the tables stay and GROUP_COUNT becomes 1, so group 0 survives and loading resumes at
     * slot 1.
     */
    public void allocateGroups(int size) {
        this.GROUP_COUNT = 0;
        if (this.groupIndices != null) {
            ++this.GROUP_COUNT;
            return;
        }
        this.groupIndices = new int[size];
        this.groupNames = new String[size];
        this.frameSrcX = new int[size][];
        this.frameSrcY = new int[size][];
        this.frameWidths = new int[size][];
        this.frameHeights = new int[size][];
        this.cellSrcX = new int[size][];
        this.cellSrcY = new int[size][];
        this.defenseWidths = new int[size][];
        this.defenseHeights = new int[size][];
        this.attackX = new int[size][];
        this.attackY = new int[size][];
        this.attackWidths = new int[size][];
        this.attackHeights = new int[size][];
        this.partGroupX = new short[size][];
        this.partGroupY = new short[size][];
        this.partCounts = new int[size][];
        this.partIds = new short[size][][];
        this.partOffsetX = new short[size][][];
        this.partOffsetY = new short[size][][];
        this.frameCounts = new int[size];
        this.frameNameIndex = new int[size][];
        this.frameLengths = new int[size][];
        this.frameCells = new short[size][][];
    }

    /**
     * Reads one animation file into the tables at index typeId: two 32-byte names (the second
     * names the sheet), an ignored int, the piece rectangles, the cells with their boxes and
     * placed pieces, then the animations with their cell lists. Rectangles arrive as two corners,
     * so 10, 20, 42, 52 becomes a 32 by 32 piece at 10, 20.
     */
    public void loadGroup(InputStream in, int typeId) {
        readString(in, 32);
        // The sheet name goes to the next dense slot, so groupNames and groupImages stay packed
        // even when some types loaded nothing.
        groupIndices[typeId] = GROUP_COUNT;
        groupNames[groupIndices[typeId]] = readString(in, 32);
        ++GROUP_COUNT;
        readInt(in); 
        int frameCount = readInt(in);
        frameSrcX[typeId] = new int[frameCount];
        frameSrcY[typeId] = new int[frameCount];
        frameWidths[typeId] = new int[frameCount];
        frameHeights[typeId] = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameSrcX[typeId][i] = readInt(in);
            frameSrcY[typeId][i] = readInt(in);
            frameWidths[typeId][i] = readInt(in) - frameSrcX[typeId][i];
            frameHeights[typeId][i] = readInt(in) - frameSrcY[typeId][i];
        }
        int cellCount = readInt(in);
        partGroupX[typeId] = new short[cellCount];
        partGroupY[typeId] = new short[cellCount];
        cellSrcX[typeId] = new int[cellCount];
        cellSrcY[typeId] = new int[cellCount];
        defenseWidths[typeId] = new int[cellCount];
        defenseHeights[typeId] = new int[cellCount];
        attackX[typeId] = new int[cellCount];
        attackY[typeId] = new int[cellCount];
        attackWidths[typeId] = new int[cellCount];
        attackHeights[typeId] = new int[cellCount];
        partCounts[typeId] = new int[cellCount];
        partIds[typeId] = new short[cellCount][];
        partOffsetX[typeId] = new short[cellCount][];
        partOffsetY[typeId] = new short[cellCount][];
        for (int i = 0; i < cellCount; i++) {
            readString(in, 32);
            partGroupX[typeId][i] = readShort(in);
            partGroupY[typeId][i] = readShort(in);
            cellSrcX[typeId][i] = readInt(in);
            cellSrcY[typeId][i] = readInt(in);
            defenseWidths[typeId][i] = readInt(in) - cellSrcX[typeId][i];
            defenseHeights[typeId][i] = readInt(in) - cellSrcY[typeId][i];
            attackX[typeId][i] = readInt(in);
            attackY[typeId][i] = readInt(in);
            attackWidths[typeId][i] = readInt(in) - attackX[typeId][i];
            attackHeights[typeId][i] = readInt(in) - attackY[typeId][i];
            partCounts[typeId][i] = readInt(in);
            partIds[typeId][i] = new short[partCounts[typeId][i]];
            partOffsetX[typeId][i] = new short[partCounts[typeId][i]];
            partOffsetY[typeId][i] = new short[partCounts[typeId][i]];
            for (int j = 0; j < partCounts[typeId][i]; j++) {
                partIds[typeId][i][j] = readShort(in);
                partOffsetX[typeId][i][j] = readShort(in);
                partOffsetY[typeId][i][j] = readShort(in);
                // Each placed piece carries a fourth short that is read and dropped.
                readShort(in); 
            }
        }
        frameCounts[typeId] = readInt(in);
        frameNameIndex[typeId] = new int[frameCounts[typeId]];
        frameLengths[typeId] = new int[frameCounts[typeId]];
        frameCells[typeId] = new short[frameCounts[typeId]][];
        for (int i = 0; i < frameCounts[typeId]; i++) {
            String frameName = readString(in, 32);
            // Animations are stored by their DIRECTION_NAMES index; setEntityFrame later finds an
            // animation by that index.
            frameNameIndex[typeId][i] = indexOfName(frameName);
            readShort(in); 
            frameLengths[typeId][i] = readInt(in);
            frameCells[typeId][i] = new short[frameLengths[typeId][i]];
            for (int j = 0; j < frameLengths[typeId][i]; j++) {
                frameCells[typeId][i][j] = readShort(in);
            }
        }
        // The stream was opened for this group alone.
        try {
            in.close();
        } catch (Exception ex) {
            // ignore close errors
        }
    }

    /**
     * Returns -1 when no map is loaded or the column or row lies past the layer's size, and logs
     * the second case.
     */
    public short getTile(int layer, int col, int row) {
        if (this.tileMap == null) {
            return -1;
        }
        if (col < this.layerWidths[layer] && row < this.layerHeights[layer]) {
            return this.tileMap[layer][col][row];
        }
        System.out.println("Get map ID failed: use the coordinate based on tile or check the coordinate if correct.");
        return -1;
    }

    // Outside the map counts as blocked (1); without a flag table nothing is blocked.
    public byte getTileFlag(int col, int row) {
        if (this.tileFlags == null) {
            return 0;
        }
        if (col < this.mapTilesWide && row < this.mapTilesHigh && col >= 0 && row >= 0) {
            // Values are returned as stored; moveDistance blocks only where the value is exactly
            // 1.
            return this.tileFlags[col][row];
        }
        return 1;
    }

    /**
     * Loads the level from sce/lv followed by the level number and .sce, in a fixed order:
     * levelStrings is set before the header so records can resolve text indices and cleared after
     * it; the stream is closed; messages are copied; tile shifts are derived; tiles are cut if the
     * sheets changed; group sheets are loaded for the groups loadEntities read.
     */
    public void loadLevel(int level) {
        this.loadingLevel = (byte) level;
        this.layerCount = 0;
        this.levelStrings = null;
        this.levelStrings = GameConstants.DIALOG_TEXTS[level];
        this.levelStream = null;
        this.enemyInfoCount = 0;
        this.levelStream = this.getClass().getResourceAsStream("sce/lv" + level + ".sce");
        this.loadLevelHeader(this.levelStream);
        try {
            this.levelStream.close();
        } catch (Exception ex) {
            // ignore close errors
        }
        this.messages = null;
        this.messages = new String[100];
        // The copy holds at most 100 texts.
        if (GameConstants.DIALOG_TEXTS[level] != null) {
            for (int i = 0; i < GameConstants.DIALOG_TEXTS[level].length; i++) {
                this.messages[i] = GameConstants.DIALOG_TEXTS[level][i];
            }
        } else {
            this.messages = null;
        }
        this.levelStrings = null;
        // Shifts are found by repeated halving, so a 16-px tile gives 4.
        int widthBits = this.tileWidth;
        this.tileShiftX = 0;
        this.tileShiftY = 0;
        while (widthBits > 1) {
            widthBits >>= 1;
            this.tileShiftX++;
        }
        int heightBits = this.tileHeight;
        while (heightBits > 1) {
            heightBits >>= 1;
            this.tileShiftY++;
        }
        // Without a reload the tile images cut for an earlier level are reused as they are.
        if (this.needsReload) {
            this.tileImages = null;
            this.tileImages = new Image[this.tileCount];
            int tile = 0;
            for (int n = 0; n < this.imageCount; n++) {
                Image image = this.images.load(this.imageNames[n]);
                if (image == null) {
                    // Missing sheet: fill the remaining tiles with blank white images.
                    for (; tile < this.tileCount; tile++) {
                        this.tileImages[tile] = Image.createImage(this.tileWidth, this.tileHeight);
                        Graphics graphics = this.tileImages[tile].getGraphics();
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, this.tileWidth, this.tileHeight);
                    }
                    break;
                }
                // Sheets are cut as if 256 px wide. With 16-px tiles that is 16 per row, so a
                // 256x64 sheet yields 64 tiles. Numbering runs on across sheets and stops at
                // tileCount.
                int tilesPerRow = 256 >> this.tileShiftX;
                int rows = image.getHeight() >> this.tileShiftY;
                int cell = 0;
                for (; cell < tilesPerRow * rows && tile < this.tileCount; tile++, cell++) {
                    this.tileImages[tile] = Image.createImage(this.tileWidth, this.tileHeight);
                    this.tileImages[tile].getGraphics().drawImage(image, -(cell % tilesPerRow << this.tileShiftX), -(cell / tilesPerRow << this.tileShiftY), 20);
                }
            }
        }
        int group;
        // The first load creates 20 image slots and fills them from slot 0; later loads keep slot
        // 0 and refill from 1, matching allocateGroups.
        if (this.groupImages == null) {
            this.groupImages = new Image[20];
            group = 0;
        } else {
            group = 1;
        }
        for (; group < this.GROUP_COUNT; group++) {
            this.groupImages[group] = this.images.load(this.groupNames[group]);
        }
        // Set last; loadingLevel already held the id during loading.
        this.lastLevelId = (byte) level;
    }

    public void drawLayer(Graphics g, int layer) {
        // The masks and shifts here only work when tile sizes are powers of two. For scrollX 37 with
        // 16-px tiles, drawing starts at column 2, x = -5. One extra column and row are drawn to
        // cover partly visible tiles.
        int x = -(this.scrollX & (this.tileWidth - 1));
        int col = this.scrollX >> this.tileShiftX;
        while (col <= (this.scrollX + 128) >> this.tileShiftX) {
            // Each column restarts the row walk at the partial vertical offset.
            int y = -(this.scrollY & (this.tileHeight - 1));
            int row = this.scrollY >> this.tileShiftY;
            while (row <= (this.scrollY + 128) >> this.tileShiftY) {
                // Columns and rows outside the layer, e.g. when scrolled past an edge, stay
                // undrawn.
                if (col >= 0 && col < this.layerWidths[layer] && row >= 0 && row < this.layerHeights[layer]) {
                    short tileId = getTile(layer, col, row);
                    if (tileId != -1) {
                        // Each tile is clipped to its cell, and the clip stays at the last tile
                        // drawn when the method returns.
                        g.setClip(x, y, this.tileWidth, this.tileHeight);
                        // Bits 0-13 of a tile id number the tiles loadLevel cut, as in
                        // drawLayerDebug; with 16 tiles a row, id 0x23 is row 2, column 3 of the
                        // first sheet.
                        if ((tileId & 0x3FFF) < this.tileCount && this.tileImages[tileId & 0x3FFF] != null) {
                            g.drawImage(this.tileImages[tileId & 0x3FFF], x, y, 20);
                        }
                    }
                }
                y += this.tileHeight;
                ++row;
            }
            x += this.tileWidth;
            ++col;
        }
    }

    /**
     * Walks the visible tiles exactly as drawLayer does, but an id at or past tileCount is
     * outlined and logged with its position instead of being skipped.
     */
    public void drawLayerDebug(Graphics g, int layer) {
        int x = -(this.scrollX & (this.tileWidth - 1));
        int col = this.scrollX >> this.tileShiftX;
        while (col <= (this.scrollX + 128) >> this.tileShiftX) {
            int y = -(this.scrollY & (this.tileHeight - 1));
            int row = this.scrollY >> this.tileShiftY;
            while (row <= (this.scrollY + 128) >> this.tileShiftY) {
                if (col >= 0 && col < this.layerWidths[layer] && row >= 0 && row < this.layerHeights[layer]) {
                    short tileId = getTile(layer, col, row);
                    if (tileId != -1) {
                        g.setClip(x, y, this.tileWidth, this.tileHeight);
                        if ((tileId & 0x3FFF) < this.tileCount) {
                            g.drawImage(this.tileImages[tileId & 0x3FFF], x, y, 20);
                        } else {
                            g.setColor(16711680);
                            g.drawRect(x, y, this.tileWidth, this.tileHeight);
                            System.out.println("Map ID error: " + (tileId & 0x3FFF) + "/" + this.tileCount + " at (" + Integer.toString(col) + "," + Integer.toString(row) + ") on layer " + Integer.toString(layer));
                        }
                    }
                }
                y += this.tileHeight;
                ++row;
            }
            x += this.tileWidth;
            ++col;
        }
    }

    /**
     * Draws one animation step: frameIdx picks the animation and state the step, which selects a
     * cell. Each piece of that cell is drawn by clipping to its rectangle at x plus cell offset
     * plus piece offset, then drawing the whole sheet shifted back by the piece's source corner; a
     * piece at 50, 60 cut from 32, 0 clips to 50, 60 and draws the sheet at 18, 60.
     */
    public void drawGroup(Graphics g, int x, int y, int groupIdx, int frameIdx, int state) {
        short cell = this.frameCells[groupIdx][frameIdx][state];
        for (int part = 0; part < this.partCounts[groupIdx][cell]; part++) {
            short frame = this.partIds[groupIdx][cell][part];
            g.setClip(x + this.partGroupX[groupIdx][cell] + this.partOffsetX[groupIdx][cell][part], y + this.partGroupY[groupIdx][cell] + this.partOffsetY[groupIdx][cell][part], this.frameWidths[groupIdx][frame], this.frameHeights[groupIdx][frame]);
            // The sheet comes from the dense slot, while all geometry is indexed by groupIdx
            // directly.
            g.drawImage(this.groupImages[this.groupIndices[groupIdx]], (x + this.partGroupX[groupIdx][cell] + this.partOffsetX[groupIdx][cell][part]) - this.frameSrcX[groupIdx][frame], (y + this.partGroupY[groupIdx][cell] + this.partOffsetY[groupIdx][cell][part]) - this.frameSrcY[groupIdx][frame], 20);
        }
    }

    /**
     * Position of the trimmed name in DIRECTION_NAMES, or 0 when none matches, so an unknown name
     * maps to the first entry.
     */
    private int indexOfName(String str) {
        int i = 0;
        while (!str.trim().equals(GameConstants.DIRECTION_NAMES[i])) {
            i++;
            if (i == GameConstants.DIRECTION_NAMES.length) {
                return 0;
            }
        }
        return i;
    }

    /**
     * Position of the animation whose name index equals frameId in that group, or 0 when the group
     * has no such animation.
     */
    private int indexOfFrame(int entityType, int frameId) {
        int i = 0;
        while (frameId != this.frameNameIndex[entityType][i]) {
            i++;
            if (i == this.frameCounts[entityType]) {
                return 0;
            }
        }
        return i;
    }

    /**
     * Restarts an entity on the animation with the given name index at step 0 and caches its
     * length for updateEntity.
     */
    public void setEntityFrame(int index, int frameIdx) {
        // frameId keeps the requested id, and animation is its index in the entity's group.
        this.entities[index].animation = this.indexOfFrame(this.entities[index].group, frameIdx);
        this.entities[index].frameId = (byte) frameIdx;
        this.entities[index].step = 0;
        this.entities[index].animationLength = this.frameLengths[this.entities[index].group][this.entities[index].animation];
    }

    /**
     * Compares with the stored requested id, so asking again for the running animation does not
     * restart it; updateEntity relies on this when it calls every tick.
     */
    public void setEntityFrameIfChanged(int index, int frameIdx) {
        if (this.entities[index].frameId != frameIdx) {
            this.setEntityFrame(index, frameIdx);
        }
    }

    /**
     * Applies level- and story-specific animation rules, then advances the entity one step.
     * Returns true only on the step that reaches the last cell: for length 4 the steps go 1, 2, 3
     * (true), then wrap to 0 (false); a length of 1 never returns true.
     */
    public boolean updateEntity(int index) {
        // In levels 13 and 14 at story stage 5, entities switch animation by their luck value, and
        // flag 82 at 1 turns flags 82 to 87 into 2.
        if ((this.lastLevelId == 13 && this.game.storyStage == 5) || (this.lastLevelId == 14 && this.game.storyStage == 5)) {
            if (this.entities[index].luck == 9 || this.entities[index].luck == 10) {
                this.setEntityFrameIfChanged(index, 1);
            }
            if (this.entities[index].luck > 1 && this.entities[index].luck <= 6) {
                this.setEntityFrameIfChanged(index, 0);
            }
            if (this.objectFlags[82] == 1) {
                for (int i = 0; i < 6; ++i) {
                    this.objectFlags[82 + i] = 2;
                }
            }
        }
        if (this.lastLevelId == 12 && this.game.storyStage == 4 && this.entities[index].luck == 84) {
            this.setEntityFrameIfChanged(index, 1);
        }
        // Flag 78 is set by the end-of-walk branch below, so once the walk ends the luck-84 entity
        // returns to animation 0.
        if (this.game.engine.objectFlags[78] == 1 && this.entities[index].luck == 84) {
            this.setEntityFrameIfChanged(index, 0);
        }
        this.entities[index].step++;
        if (this.game.autoMoveMode == 3 && this.entities[index].luck == 84 && this.lastLevelId == 12 && this.game.storyStage == 4) {
            // The soldier walks 4 px right per tick.
            this.entities[index].x += 4;
        }
        if (this.entities[index].step >= this.entities[index].animationLength) {
            this.entities[index].step = 0;
            // A finished animation in level 12 at stage 3 moves the story to stage 4 and phase 1.
            if (this.lastLevelId == 12 && this.game.storyStage == 3) {
                this.game.storyStage = 4;
                this.game.phase = 1;
            }
            // When the walking entity with groupId 4 is past x 188 at the end of a cycle, auto
            // movement stops and flags 78 and 81 are set.
            if ((this.entities[index].luck == 84 && this.entities[index].groupId == 4 && this.entities[index].x > 188) && this.game.autoMoveMode == 3) {
                this.game.autoMoveMode = 0;
                this.game.phase = 3;
                this.game.engine.objectFlags[78] = 1;
                this.game.engine.objectFlags[81] = 1;
            }
            return false;
        }
        if (this.entities[index].step < this.entities[index].animationLength - 1) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the current cell's attack box has zero width or height, so that step has
     * no attack area. An entity at 100, 50 whose cell box runs from 8, -4 to 24, 12 gives {108,
     * 46, 16, 16}.
     */
    public int[] getAttackBox(int index) {
        int[] hitBox = new int[4];
        // The box is {x, y, w, h} in world pixels: the entity position plus the current cell's
        // offset, and the cell's size.
        hitBox[0] = this.entities[index].x + this.attackX[this.entities[index].group][this.frameCells[this.entities[index].group][this.entities[index].animation][this.entities[index].step]];
        hitBox[1] = this.entities[index].y + this.attackY[this.entities[index].group][this.frameCells[this.entities[index].group][this.entities[index].animation][this.entities[index].step]];
        hitBox[2] = this.attackWidths[this.entities[index].group][this.frameCells[this.entities[index].group][this.entities[index].animation][this.entities[index].step]];
        hitBox[3] = this.attackHeights[this.entities[index].group][this.frameCells[this.entities[index].group][this.entities[index].animation][this.entities[index].step]];
        if (hitBox[2] == 0 || hitBox[3] == 0) {
            return null;
        }
        return hitBox;
    }

    /**
     * Same lookup as getAttackBox but for the cell's defense box: position plus the defense
     * corner, and its size, or null when either size is 0.
     */
    public int[] getEntityRect(int index) {
        int[] defenseBox = new int[4];
        defenseBox[0] = this.entities[index].x + this.cellSrcX[this.entities[index].group][this.frameCells[this.entities[index].group][this.entities[index].animation][this.entities[index].step]];
        defenseBox[1] = this.entities[index].y + this.cellSrcY[this.entities[index].group][this.frameCells[this.entities[index].group][this.entities[index].animation][this.entities[index].step]];
        defenseBox[2] = this.defenseWidths[this.entities[index].group][this.frameCells[this.entities[index].group][this.entities[index].animation][this.entities[index].step]];
        defenseBox[3] = this.defenseHeights[this.entities[index].group][this.frameCells[this.entities[index].group][this.entities[index].animation][this.entities[index].step]];
        if (defenseBox[2] == 0 || defenseBox[3] == 0) {
            return null;
        }
        return defenseBox;
    }

    /**
     * The direction is 0 up, 1 right, 2 down or 3 left. A strip speed pixels deep
     * is checked along the leading edge of the box. The result is the largest step, at most speed,
     * that stays out of every blocked tile. A null box moves freely.
     */
    public int moveDistance(int[] box, int direction, int speed) {
        int left;
        int right;
        int top;
        int bottom;
        if (box == null) {
            return speed;
        }
        int out = speed;
        // Each case builds the strip just beyond the box edge in the direction of travel.
        switch (direction) {
            case 0: {
                left = box[0];
                right = box[0] + box[2];
                top = box[1] - speed;
                bottom = box[1];
                break;
            }
            case 1: {
                left = box[0] + box[2];
                right = box[0] + box[2] + speed;
                top = box[1];
                bottom = box[1] + box[3];
                break;
            }
            case 2: {
                left = box[0];
                right = box[0] + box[2];
                top = box[1] + box[3];
                bottom = box[1] + box[3] + speed;
                break;
            }
            case 3: {
                left = box[0] - speed;
                right = box[0];
                top = box[1];
                bottom = box[1] + box[3];
                break;
            }
            default: {
                return speed;
            }
        }
        // Covers every tile the strip touches; right - 1 and bottom - 1 are shifted after the
        // subtraction, so an edge lying exactly on a tile border does not pull in the next tile.
        int tx = left >> this.tileShiftX;
        while (tx <= right - 1 >> this.tileShiftX) {
            int ty = top >> this.tileShiftY;
            while (ty <= bottom - 1 >> this.tileShiftY) {
                if (getTileFlag(tx, ty) == 1) {
                    // Each blocked tile limits the step to the gap between the box edge and that
                    // tile. Moving right with box {0, 0, 12, 16}, speed 8 and 16-px tiles checks
                    // 12 to 20; a blocked tile in column 1 gives 8 - (20 - 16) = 4, so the box
                    // stops touching it. The result is not clamped at zero.
                    switch (direction) {
                        case 0: {
                            out = Math.min(out, speed - ((ty + 1 << this.tileShiftY) - top));
                            break;
                        }
                        case 1: {
                            out = Math.min(out, speed - (right - (tx << this.tileShiftX)));
                            break;
                        }
                        case 2: {
                            out = Math.min(out, speed - (bottom - (ty << this.tileShiftY)));
                            break;
                        }
                        case 3: {
                            out = Math.min(out, speed - ((tx + 1 << this.tileShiftX) - left));
                            break;
                        }
                    }
                }
                ++ty;
            }
            ++tx;
        }
        return out;
    }

    /**
     * Reads an item record: the 44-byte prefix is skipped, then count properties follow, each a
     * size, a field id and a value. Known ids fill the TextBlock; any other property is skipped by
     * its size, where 0 means a byte, 1 a short, 2 an int and anything else a string of size - 3
     * bytes, e.g. size 35 for 32 bytes.
     */
    public void loadItem(InputStream in) {
        TextBlock block = new TextBlock();
        this.skipBytes(in, 44);
        int count = this.readInt(in);
        for (int i = 0; i < count; i++) {
            short size = this.readShort(in);
            short field = this.readShort(in);
            switch (field) {
                case -2779: {
                    // Text fields hold a one-byte index into levelStrings, which loadLevel sets
                    // before the scene is read.
                    block.name = this.levelStrings[this.readByte(in)];
                    continue;
                }
                case -3010: {
                    block.description = this.levelStrings[this.readByte(in)];
                    continue;
                }
                case -20306: {
                    block.equipSlot = this.readByte(in);
                    continue;
                }
                case 10649: {
                    block.hpRestore = this.readInt(in);
                    continue;
                }
                case 28069: {
                    block.price = this.readInt(in);
                    continue;
                }
                case -6348: {
                    block.defenseBonus = this.readInt(in);
                    continue;
                }
                case 28698: {
                    block.maxMpBonus = this.readInt(in);
                    continue;
                }
                case 11410: {
                    block.attackBonus = this.readInt(in);
                    continue;
                }
                case -1842: {
                    block.maxHpBonus = this.readInt(in);
                    continue;
                }
                case -9940: {
                    block.evasionBonus = this.readInt(in);
                    continue;
                }
                case -9723: {
                    block.mpRestore = this.readInt(in);
                    continue;
                }
                case 835: {
                    block.itemType = this.readByte(in);
                    continue;
                }
            }
            // Reached only for unknown field ids, since every known id continues the loop.
            switch (size) {
                case 0: {
                    this.readByte(in);
                    continue;
                }
                case 1: {
                    this.readShort(in);
                    continue;
                }
                case 2: {
                    this.readInt(in);
                    continue;
                }
            }
            this.readString(in, size - 3);
        }
        // block.itemType is the slot in itemInfos and must be 0..29.
        if (block.itemType < 30) {
            this.itemInfos[block.itemType] = block;
        }
    }

    /**
     * Same property layout as loadItem. A slot below 4 stores the record and raises skillInfoCount
     * to slot + 1 when that is higher, so slots 0 and 2 give a count of 3; the count is never
     * lowered here.
     */
    public void loadSkillInfo(InputStream in) {
        DialogLine skillInfo = new DialogLine();
        this.skipBytes(in, 44);
        int count = this.readInt(in);
        for (int i = 0; i < count; i++) {
            short size = this.readShort(in);
            short field = this.readShort(in);
            switch (field) {
                case -3010: {
                    skillInfo.description = this.levelStrings[this.readByte(in)];
                    continue;
                }
                case -2779: {
                    skillInfo.name = this.levelStrings[this.readByte(in)];
                    continue;
                }
                case -2710: {
                    skillInfo.damage = this.readInt(in);
                    continue;
                }
                case 28069: {
                    skillInfo.requiredLevel = this.readInt(in);
                    continue;
                }
                case -9723: {
                    skillInfo.mpCost = this.readInt(in);
                    continue;
                }
                case -24023: {
                    skillInfo.areaFlag = this.readByte(in);
                    continue;
                }
                case 835: {
                    skillInfo.slot = this.readByte(in);
                    continue;
                }
            }
            switch (size) {
                case 0: {
                    this.readByte(in);
                    continue;
                }
                case 1: {
                    this.readShort(in);
                    continue;
                }
                case 2: {
                    this.readInt(in);
                    continue;
                }
            }
            this.readString(in, size - 3);
        }
        if (skillInfo.slot < 4) {
            this.skillInfos[skillInfo.slot] = skillInfo;
            if (skillInfo.slot > this.skillInfoCount - 1) {
                this.skillInfoCount = skillInfo.slot + 1;
            }
        }
    }

    /**
     * Builds a new Player in slot 0, replacing any player loadEntities carried over, reads
     * position and level from the 44-byte prefix (4 + 4 + 1 + 35), then its properties. Max HP and
     * max MP also fill the current values. Ids -292 and -10322 override the position, while
     * loadObject reads the same ids as width and height.
     */
    public void loadPlayer(InputStream in) {
        this.entities[0] = new Player((short) 0);
        this.entities[0].x = this.readInt(in);
        this.entities[0].y = this.readInt(in);
        this.entities[0].level = this.readByte(in);
        // Group 0 is the player's type at the head of loadEntities' type list.
        this.entities[0].group = 0;
        this.skipBytes(in, 35);
        int count = this.readInt(in);
        for (int i = 0; i < count; i++) {
            short size = this.readShort(in);
            short field = this.readShort(in);
            switch (field) {
                case -9940: {
                    ((Player) this.entities[0]).baseEvasion = this.readInt(in);
                    continue;
                }
                case 11174: {
                    ((Player) this.entities[0]).baseLuck = this.readInt(in);
                    continue;
                }
                case 28069: {
                    ((Player) this.entities[0]).levelExp = this.readInt(in);
                    continue;
                }
                case 20189: {
                    ((Player) this.entities[0]).equipSlot3 = this.readByte(in);
                    continue;
                }
                case -2710: {
                    ((Player) this.entities[0]).baseAttack = this.readInt(in);
                    continue;
                }
                case -6348: {
                    ((Player) this.entities[0]).baseDefense = this.readInt(in);
                    continue;
                }
                case -25967: {
                    ((Player) this.entities[0]).equipSlot5 = this.readByte(in);
                    continue;
                }
                case -13525: {
                    ((Player) this.entities[0]).walkFrame = this.readInt(in);
                    continue;
                }
                case -9723: {
                    ((Player) this.entities[0]).baseMaxMp = this.readInt(in);
                    ((Player) this.entities[0]).mp = ((Player) this.entities[0]).baseMaxMp;
                    continue;
                }
                case -292: {
                    this.entities[0].x = this.readInt(in);
                    continue;
                }
                case -10322: {
                    this.entities[0].y = this.readInt(in);
                    continue;
                }
                case 26636: {
                    this.entities[0].startFrame = this.readByte(in);
                    continue;
                }
                case -12069: {
                    this.entities[0].layer = this.readByte(in);
                    continue;
                }
                case -25977: {
                    ((Player) this.entities[0]).equipSlot2 = this.readByte(in);
                    continue;
                }
                case -30492: {
                    ((Player) this.entities[0]).equipSlot1 = this.readByte(in);
                    continue;
                }
                case 10967: {
                    ((Player) this.entities[0]).equipSlot6 = this.readByte(in);
                    continue;
                }
                case 4626: {
                    ((Player) this.entities[0]).equipSlot4 = this.readByte(in);
                    continue;
                }
                case 10649: {
                    ((Player) this.entities[0]).baseMaxHp = this.readInt(in);
                    ((Player) this.entities[0]).hp = ((Player) this.entities[0]).baseMaxHp;
                    continue;
                }
            }
            switch (size) {
                case 0: {
                    this.readByte(in);
                    continue;
                }
                case 1: {
                    this.readShort(in);
                    continue;
                }
                case 2: {
                    this.readInt(in);
                    continue;
                }
            }
            this.readString(in, size - 3);
        }
    }

    /**
     * Reads one object record with the shared property layout into a BattleStats, and for typed
     * objects also into a new Actor at slot entityCount; loadEntities raises entityCount
     * afterwards.
     */
    public void loadObject(short typeId, int typeIndex, InputStream in) {
        BattleStats monster = new BattleStats();
        // Typed entities take slot entityCount and keep their position in x and y.
        // Untyped records (-1) only carry stats. Both prefixes total 44 bytes.
        if (typeIndex >= 0) {
            this.entities[this.entityCount] = new Actor(typeId);
            this.entities[this.entityCount].x = this.readInt(in);
            this.entities[this.entityCount].y = this.readInt(in);
            this.entities[this.entityCount].level = this.readByte(in);
            this.entities[this.entityCount].group = typeIndex;
            this.skipBytes(in, 35);
            monster.x = this.entities[this.entityCount].x;
            monster.y = this.entities[this.entityCount].y;
        } else {
            monster.x = this.readInt(in);
            monster.y = this.readInt(in);
            this.skipBytes(in, 36);
        }
        int count = this.readInt(in);
        for (int i = 0; i < count; i++) {
            short size = this.readShort(in);
            short field = this.readShort(in);
            switch (field) {
                case 19520: {
                    monster.targetLevel = this.readInt(in);
                    continue;
                }
                case -292: {
                    monster.width = this.readInt(in);
                    continue;
                }
                case -19286: {
                    monster.stage = this.readInt(in);
                    continue;
                }
                case -10322: {
                    monster.height = this.readInt(in);
                    continue;
                }
                case -21655: {
                    // List fields hold size - 3 characters of three-digit numbers, decoded by
                    // parseIntArray.
                    monster.clearFlags = this.parseIntArray(this.readString(in, size - 3));
                    continue;
                }
                case -13858: {
                    monster.setFlags = this.parseIntArray(this.readString(in, size - 3));
                    continue;
                }
                case 6658: {
                    monster.shopItems = this.parseIntArray(this.readString(in, size - 3));
                    continue;
                }
                case 29761: {
                    monster.params = this.parseIntArray(this.readString(in, size - 3));
                    continue;
                }
                // groupId and startFrame are also copied to the actor, where setEntityFrame and
                // updateEntity read them.
                case -32697: {
                    monster.groupId = this.readInt(in);
                    if (typeIndex >= 0) {
                        this.entities[this.entityCount].groupId = monster.groupId;
                    }
                    continue;
                }
                case 26636: {
                    monster.startFrame = this.readByte(in);
                    if (typeIndex >= 0) {
                        this.entities[this.entityCount].startFrame = monster.startFrame;
                    }
                    continue;
                }
                case 26864: {
                    monster.critRate = this.readByte(in);
                    continue;
                }
                case 6077: {
                    monster.dodgeRate = this.readByte(in);
                    continue;
                }
                case 783: {
                    monster.eventId = this.readInt(in);
                    continue;
                }
                case -753: {
                    monster.eventType = this.readByte(in);
                    continue;
                }
                case -24822: {
                    monster.spawnIndex = this.readByte(in);
                    continue;
                }
                case -1051: {
                    monster.triggerMode = this.readByte(in);
                    continue;
                }
                case 13912: {
                    monster.startFlag = this.readByte(in);
                    continue;
                }
                case -12069: {
                    this.entities[this.entityCount].layer = this.readByte(in);
                    continue;
                }
                case -2779: {
                    this.entities[this.entityCount].name = this.levelStrings[this.readByte(in)];
                    continue;
                }
            }
            switch (size) {
                case 0: {
                    this.readByte(in);
                    continue;
                }
                case 1: {
                    this.readShort(in);
                    continue;
                }
                case 2: {
                    this.readInt(in);
                    continue;
                }
            }
            this.readString(in, size - 3);
        }
        // Only these types are registered in objects, keyed by eventId. entityIndex keeps the
        // entity slot. activeObjects holds at most 30 entries per level.
        if ((typeId == 31) || (typeId == 33) || (typeId >= 1 && typeId <= 9)) {
            monster.entityIndex = this.entityCount;
            this.objects[monster.eventId] = monster;
            this.activeObjects[this.activeObjectCount++] = monster.eventId;
            // objectFlags persists across levels. A non-negative flag overrides startFlag, while
            // a negative one becomes flag + startFlag + 1, so -1 with startFlag 3 gives 3.
            if (this.objectFlags[monster.eventId] >= 0) {
                this.objects[monster.eventId].startFlag = this.objectFlags[monster.eventId];
            } else {
                this.objectFlags[monster.eventId] += this.objects[monster.eventId].startFlag + 1;
            }
        }
    }

    /**
     * Reads an enemy record with the shared property layout into the next AnimationData slot; the
     * drop lists are strings of three-digit numbers.
     */
    public void loadEnemyInfo(InputStream in) {
        // Appends at enemyInfoCount, which loadLevel resets to 0.
        this.enemyInfos[this.enemyInfoCount] = new AnimationData();
        this.skipBytes(in, 44);
        int count = this.readInt(in);
        for (int i = 0; i < count; i++) {
            short size = this.readShort(in);
            short field = this.readShort(in);
            switch (field) {
                case 31114: {
                    this.enemyInfos[this.enemyInfoCount].spriteKind = this.readInt(in);
                    continue;
                }
                case -2710: {
                    this.enemyInfos[this.enemyInfoCount].attack = this.readInt(in);
                    continue;
                }
                case 28069: {
                    this.enemyInfos[this.enemyInfoCount].expReward = this.readInt(in);
                    continue;
                }
                case -6348: {
                    this.enemyInfos[this.enemyInfoCount].defense = this.readInt(in);
                    continue;
                }
                case -17024: {
                    this.enemyInfos[this.enemyInfoCount].duration = this.readInt(in);
                    continue;
                }
                case -9940: {
                    this.enemyInfos[this.enemyInfoCount].evasion = this.readInt(in);
                    continue;
                }
                case 10649: {
                    this.enemyInfos[this.enemyInfoCount].maxHp = this.readInt(in);
                    continue;
                }
                case 11174: {
                    this.enemyInfos[this.enemyInfoCount].goldReward = this.readInt(in);
                    continue;
                }
                case -3165: {
                    this.enemyInfos[this.enemyInfoCount].dropChances = this.parseIntArray(this.readString(in, size - 3));
                    continue;
                }
                case 6658: {
                    this.enemyInfos[this.enemyInfoCount].dropItems = this.parseIntArray(this.readString(in, size - 3));
                    continue;
                }
            }
            switch (size) {
                case 0: {
                    this.readByte(in);
                    continue;
                }
                case 1: {
                    this.readShort(in);
                    continue;
                }
                case 2: {
                    this.readInt(in);
                    continue;
                }
            }
            this.readString(in, size - 3);
        }
        ++this.enemyInfoCount;
    }

    /**
     * Only spawnIndex and frame are kept from the properties; a later record with the same index
     * overwrites an earlier one.
     */
    public void loadSpawnPoint(InputStream in) {
        // The two leading ints, the point's x and y, plus 36 skipped bytes make the usual 44-byte
        // prefix.
        int x = this.readInt(in);
        int y = this.readInt(in);
        byte frame = 0;
        byte spawnIndex = 0;
        this.skipBytes(in, 36);
        int count = this.readInt(in);
        for (int i = 0; i < count; i++) {
            short size = this.readShort(in);
            short field = this.readShort(in);
            switch (field) {
                case -24822: {
                    spawnIndex = this.readByte(in);
                    continue;
                }
                case 26636: {
                    frame = this.readByte(in);
                    continue;
                }
            }
            switch (size) {
                case 0: {
                    this.readByte(in);
                    continue;
                }
                case 1: {
                    this.readShort(in);
                    continue;
                }
                case 2: {
                    this.readInt(in);
                    continue;
                }
            }
            this.readString(in, size - 3);
        }

        // spawnIndex defaults to 0 when absent and must be 0..19 for spawnPoints.
        this.spawnPoints[spawnIndex][0] = frame;
        this.spawnPoints[spawnIndex][1] = x;
        this.spawnPoints[spawnIndex][2] = y;
    }

    /**
     * Consumes a record of an unhandled type: the 44-byte prefix, then each property by its size,
     * with the field id read and ignored.
     */
    public void skipSection(InputStream in) {
        this.skipBytes(in, 44);
        int count = this.readInt(in);
        for (int i = 0; i < count; i++) {
            short size = this.readShort(in);
            switch (this.readShort(in)) {
                default: {
                    switch (size) {
                        case 0: {
                            this.readByte(in);
                            break;
                        }
                        case 1: {
                            this.readShort(in);
                            break;
                        }
                        case 2: {
                            this.readInt(in);
                            break;
                        }
                        default: {
                            this.readString(in, size - 3);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocks the calling thread; an interrupt ends the sleep early and is swallowed.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Returns 0 to limit - 1: the remainder takes the sign of nextInt and abs folds it, e.g. -7 %
     * 5 is -2, giving 2. A limit of 0 throws ArithmeticException.
     */
    public int randomInt(int limit) {
        return Math.abs(random.nextInt() % limit);
    }

    /**
     * chance is a percentage: 30 is true for 30 of the 100 possible draws, 100 or more is always
     * true and 0 or less never.
     */
    public boolean randomChance(int chance) {
        if (this.randomInt(100) < chance) {
            return true;
        }
        return false;
    }

    // Parses fixed-width fields: every 4 characters hold a 3-digit number.
    public int[] parseIntArray(String str) {
        // The fourth character of each field is never read and a trailing partial field is
        // dropped: 005,120, gives {5, 120} and 005,12 gives {5}. Null input gives null.
        int count = 0;
        if (str != null) {
            int len = str.length() / 4;
            int[] array = new int[len];
            for (int i = 0; i < len; i++) {
                array[i] = Integer.parseInt(str.substring(i * 4, (i * 4) + 3));
            }
            return array;
        }
        return null;
    }

    /**
     * Draws a nine-part frame from a 48 by 48 image of 16-px cells: corners from the outer cells,
     * edges tiled from the middle ones, the inside from the center. The right and bottom edges sit
     * at width - 16 and height - 16, so a 50-px width puts cells at 0, 16, 32 and the right edge
     * at 34, overlapping by 14.
     */
    public void drawTiledFrame(Graphics g, Image image, int x, int y, int width, int height) {
        int i;
        int xc = width >> 4;
        int yc = height >> 4;
        
        drawImageRegion(g, x, y, image, 0, 0, 16, 16);
        for (i = 1; i < xc; i++) {
            drawImageRegion(g, x + (i << 4), y, image, 16, 0, 16, 16);
        }
        drawImageRegion(g, x + width - 16, y, image, 32, 0, 16, 16);
        for (i = 1; i < yc; i++) {
            drawImageRegion(g, x, y + (i << 4), image, 0, 16, 16, 16);
            for (int j = 1; j < xc; j++) {
                drawImageRegion(g, x + (j << 4), y + (i << 4), image, 16, 16, 16, 16);
            }
            drawImageRegion(g, x + width - 16, y + (i << 4), image, 32, 16, 16, 16);
        }
        drawImageRegion(g, x, y + height - 16, image, 0, 32, 16, 16);
        for (i = 1; i < xc; i++) {
            drawImageRegion(g, x + (i << 4), y + height - 16, image, 16, 32, 16, 16);
        }
        drawImageRegion(g, x + width - 16, y + height - 16, image, 32, 32, 16, 16);

        // Every piece set its own clip, so the full-screen clip is restored at the end.
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Leaves the clip set to the filled rectangle.
     */
    public static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void fillScreen(Graphics g, int color) {
        fillRect(g, color, 0, 0, 128, 128);
    }

    /**
     * Clips to the destination and draws the whole source shifted so its point srcX, srcY lands on
     * x, y, so only that w by h region shows. A null image leaves only the clip changed.
     */
    public static void drawImageRegion(Graphics g, int x, int y, Image src, int srcX, int srcY, int w, int h) {
        g.setClip(x, y, w, h);
        if (src != null) {
            g.drawImage(src, x - srcX, y - srcY, 0);
        }
    }

    public void drawOutlinedString(Graphics g, String str, int x, int y, int outlineColor, int textColor, int anchor) {
        // Eight copies offset by 1 px form the outline, and the text is drawn last so it sits on
        // top.
        g.setColor(outlineColor);
        g.drawString(str, x - 1, y - 1, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.drawString(str, x + 1, y - 1, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x - 1, y + 1, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x + 1, y + 1, anchor);
        g.setColor(textColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * A pulsing arrow pointing left (direction 0) or right (1).
     */
    public void drawHorizontalArrow(Graphics g, int x, int y, int direction, int strokeColor) {
        g.setClip(0, 0, 128, 128);

        int iFrameCount = GameCanvas.frameCount;
        g.setColor(strokeColor);
        switch (direction) {
            case 0: {
                // frameCount & 7 cycles 0 to 7, so the start runs 4, 3, 2, 1, 0, 1, 2, 3: at phase
                // 4 nine lines fan from 0 to 8 into a full triangle, and at phase 0 one line at 4
                // remains. All lines meet at x, y + 4, the tip. Other directions draw nothing.
                for (int i = Math.abs(4 - (iFrameCount & 7)); i < 9 - Math.abs(4 - (iFrameCount & 7)); i++) {
                    g.drawLine(x, y + 4, x + 10, y + i);
                }
                break;
            }
            case 1: {
                for (int i = Math.abs(4 - (iFrameCount & 7)); i < 9 - Math.abs(4 - (iFrameCount & 7)); i++) {
                    g.drawLine(x, y + i, x + 10, y + 4);
                }
                break;
            }
        }
    }

    /**
     * A pulsing arrow pointing up (direction 0) or down (1).
     */
    public void drawVerticalArrow(Graphics g, int x, int y, int direction, int strokeColor) {
        g.setClip(0, 0, 128, 128);
        int iFrameCount = GameCanvas.frameCount;
        g.setColor(strokeColor);
        switch (direction) {
            case 0: {
                // Same pulse as the horizontal arrow; the tip is x + 4, y for up and x + 4, y + 5
                // for down, with the lines spread from x to x + 8.
                for (int i = Math.abs(4 - (iFrameCount & 7)); i < 9 - Math.abs(4 - (iFrameCount & 7)); i++) {
                    g.drawLine(x + 4, y, x + i, y + 5);
                }
                break;
            }
            case 1: {
                for (int i = Math.abs(4 - (iFrameCount & 7)); i < 9 - Math.abs(4 - (iFrameCount & 7)); i++) {
                    g.drawLine(x + i, y, x + 4, y + 5);
                }
                break;
            }
        }
    }
}
