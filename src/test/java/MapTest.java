/*
 * Drives a headless run of the game by key presses and checks the static scene state and the
 * canvas's fields: a new game's start, walking and scrolling, map events, warps between levels,
 * collected mushrooms, the level-record loader, saving and continuing, and the ending. Each test
 * starts its own game with HeadlessGame.start, and most reach free roaming with newGame. Places
 * are reached by walking one direction until a condition on the hero or the level holds, so the
 * pixel coordinates checked are those the maps give.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** New game, walking, events, warps, mushrooms, saving and the ending (issue 3). */
public class MapTest {

    @Test
    public void newGameShowsTheStoryThenLevelOneWithTheHeroFull() {
        HeadlessGame game = HeadlessGame.start();
        // At the title the first entry, New Game, is selected, so fire starts a new game and its
        // story text comes first.
        game.fire();
        game.waitFor("the story text", 2000, () -> GameCanvas.scene_state == 24576);
        assertEquals("The legend begins… ", GameConstants.DIALOG_TEXTS[0][5]);
        game.waitText();
        Player hero = game.canvas.player;
        // The new game opens on level 1 at 96,176 with hit points and mana at their maxima.
        assertEquals(1, game.canvas.engine.lastLevelId);
        assertEquals(96, hero.x);
        assertEquals(176, hero.y);
        assertEquals(120, hero.hp);
        assertEquals(hero.maxHp, hero.hp);
        assertEquals(20, hero.mp);
        assertEquals(hero.maxMp, hero.mp);
        assertEquals(2, hero.level);
    }

    @Test
    public void arrowsMoveSixPixelsATickWallsStopAndTheViewFollows() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        Player hero = game.canvas.player;
        int x = hero.x;
        int y = hero.y;
        game.hold(Canvas.DOWN, 3);
        // Three ticks of Down must move the hero by a whole multiple of 6 pixels, so the check
        // accepts however many steps were taken instead of exactly 18.
        assertTrue((hero.y - y) > 0 && (hero.y - y) % 6 == 0);
        assertEquals(x, hero.x);
        // The facing frame is kept after the key is released: 1 after Down, 8 after Left, 7 after
        // Right.
        assertEquals("standing, facing down", 1, hero.frameId);
        game.walkUntil(Canvas.LEFT, "the left wall", () -> hero.x <= 22);
        // Three more ticks into the wall must leave x at 22, so the wall stops the move rather
        // than being passed.
        game.hold(Canvas.LEFT, 3);
        assertEquals("stopped at the wall", 22, hero.x);
        assertEquals("standing, after walking left", 8, hero.frameId);
        int scroll = game.canvas.engine.scrollX;
        game.walkUntil(Canvas.RIGHT, "the view to scroll", () -> game.canvas.engine.scrollX > scroll);
        // Rearranged, this is hero.x − scrollX ≥ 90: once the view has scrolled, the hero stays at
        // least 90 pixels right of scrollX, e.g. with scrollX 6 the hero must be at 96 or more.
        assertTrue(128 - hero.x + game.canvas.engine.scrollX <= 38);
        assertEquals("standing, after walking right", 7, hero.frameId);
        y = hero.y;
        game.hold(Canvas.UP, 2);
        assertTrue(hero.y < y);
    }

    @Test
    public void eventsShowLinesAtOnceOnKeyFiveOnTouchAndByName() {
        HeadlessGame game = HeadlessGame.start();
        game.fire();
        // The opening event shows its lines at once, starting with "You lose again!"; three closes
        // later DIALOG_TEXTS[1][3] is up.
        assertEquals("You lose again!", game.waitText());
        game.closeText();
        game.closeText();
        game.closeText();
        assertEquals(GameConstants.DIALOG_TEXTS[1][3], game.waitText());
        int y = game.canvas.player.y;
        game.closeText();
        // After the last line the hero walks three steps by himself, 3 × 6 = 18 pixels up.
        game.waitFor("the three-step walk", 5000, game::roaming);
        assertEquals(y - 18, game.canvas.player.y);
        Player hero = game.canvas.player;
        // The master stands at 96,120: key 5 beside him starts the kill quest.
        game.walkUntil(Canvas.UP, "the master", () -> hero.y <= 130);
        game.fire();
        assertEquals(GameConstants.DIALOG_TEXTS[1][8], game.waitText());
        game.closeText();
        // Talking to the master sets questActive to 1.
        assertEquals(1, game.canvas.questActive);
        // The neighbour at 200,60 shows his name (event type 1).
        game.walkUntil(Canvas.UP, "row of the neighbour", () -> hero.y <= 64);
        game.walkUntil(Canvas.RIGHT, "the neighbour", () -> hero.x >= 190);
        game.fire();
        assertEquals("Not going out now.", game.waitText());
        game.closeText();
        // Walking past the arena's doorway shows its line on touch, once.
        game.walkUntil(Canvas.DOWN, "the doorway's row", () -> hero.y >= 94);
        // The walk stops as soon as screenState becomes 2, the state in which a line is shown, so
        // the touch event's text can be read directly.
        game.walkUntil(Canvas.RIGHT, "the arena's line", () -> game.canvas.engine.screenState == 2);
        assertEquals(GameConstants.DIALOG_TEXTS[1][6], game.canvas.engine.text);
        game.closeText();
        // The doorway's flag at index 55 is 0 once its line has been shown.
        assertEquals(0, game.canvas.engine.objectFlags[55]);
    }

    @Test
    public void warpsFadeToTheOtherLevelsArrivalPointAndBack() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        Player hero = game.canvas.player;
        game.walkUntil(Canvas.UP, "the row of the right gate", () -> hero.y <= 124);
        // fadeHeight rising above 0 marks the start of the warp's fade; level 6 loads during it
        // with the hero at its arrival point 48,200.
        game.walkUntil(Canvas.RIGHT, "the fade", () -> game.canvas.fadeHeight > 0);
        game.waitFor("level 6", 5000, () -> game.canvas.engine.lastLevelId == 6);
        assertEquals(48, hero.x);
        assertEquals(200, hero.y);
        game.waitFor("the fade to end", 5000, game::roaming);
        game.canvas.encounterSteps = 1000; // no random battle on the way back
        // Going back left lands on level 1's arrival point for that gate, 340,136.
        game.walkUntil(Canvas.LEFT, "level 1", () -> game.canvas.engine.lastLevelId == 1);
        game.waitFor("the fade to end", 5000, game::roaming);
        assertEquals(340, hero.x);
        assertEquals(136, hero.y);
    }

    @Test
    public void mushroomsAreCountedHiddenAndStayHidden() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        Player hero = game.canvas.player;
        game.walkUntil(Canvas.UP, "the row of the right gate", () -> hero.y <= 124);
        game.walkUntil(Canvas.RIGHT, "level 6", () -> game.canvas.engine.lastLevelId == 6);
        game.waitFor("the fade to end", 5000, game::roaming);
        game.canvas.encounterSteps = 1000; // the walk is not about battles
        for (int n = 1; n <= 5; n++) {
            // Mushrooms 1 to 3 lie to the right and 4 and 5 below, so the direction switches after
            // the third; each one stops the walk with the line "Mushroom：n".
            int direction = n <= 3 ? Canvas.RIGHT : Canvas.DOWN;
            game.walkUntil(direction, "mushroom " + n, () -> game.canvas.engine.screenState == 2);
            assertEquals("Mushroom：" + n, game.canvas.engine.text);
            game.closeText();
            // collectedIds holds each mushroom's entity index in pickup order; each has luck 8, is
            // hidden with frame 0, and clears flag 89 + n, i.e. flags 90 to 94 for the five.
            int entity = game.canvas.collectedIds[n - 1];
            assertEquals(8, game.canvas.engine.entities[entity].luck);
            assertEquals("hidden", 0, game.canvas.engine.entities[entity].frameId);
            assertEquals(0, game.canvas.engine.objectFlags[89 + n]);
        }
        // After all five, flag 59 reads 2.
        assertEquals(2, game.canvas.engine.objectFlags[59]);
        // The third mushroom's index is kept so that, after leaving level 6 and entering it again,
        // its entity can be checked as still hidden.
        int third = game.canvas.collectedIds[2];
        game.walkUntil(Canvas.UP, "the gate's row", () -> hero.y <= 200);
        game.walkUntil(Canvas.LEFT, "level 1", () -> game.canvas.engine.lastLevelId == 1);
        game.waitFor("the fade to end", 5000, game::roaming);
        game.walkUntil(Canvas.RIGHT, "level 6", () -> game.canvas.engine.lastLevelId == 6);
        game.waitFor("the fade to end", 5000, game::roaming);
        assertEquals(8, game.canvas.engine.entities[third].luck);
        assertEquals("still hidden", 0, game.canvas.engine.entities[third].frameId);
    }

    /**
     * Writes the low bytes of value in little-endian order: out.write keeps only the low 8 bits,
     * so shifting by 8·i gives byte i, e.g. le(out, 300, 4) writes 44, 1, 0, 0, and negative
     * values come out in two's complement. Java masks int shift distances to 5 bits, so counts
     * above 4 repeat the value's bytes; it is only called that way with 0.
     */
    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> 8 * i);
        }
    }

    /** A level record: type, x, y and 36 empty bytes, then fields of id, byte count and value. */
    static void record(ByteArrayOutputStream out, int type, int x, int y, int... fields) {
        // Layout: 2-byte type, 4-byte x and y, 36 zero bytes, then a 4-byte field count of
        // fields.length / 3, so fields must come in triples; a record without fields is 50 bytes.
        le(out, type, 2);
        le(out, x, 4);
        le(out, y, 4);
        le(out, 0, 36);
        le(out, fields.length / 3, 4);
        for (int i = 0; i < fields.length; i += 3) {
            // Each field is a 2-byte marker, 0 for a one-byte value and 2 otherwise, then its
            // 2-byte id and its value in the given number of bytes; e.g. (783, 4, 5) becomes 2,
            // 783 and 5 across 8 bytes.
            le(out, fields[i + 1] == 1 ? 0 : 2, 2);
            le(out, fields[i], 2);
            le(out, fields[i + 2], fields[i + 1]);
        }
    }

    @Test
    public void aReloadsRecordsLoadWhenTheStreamGivesOneByteARead() {
        HeadlessGame game = HeadlessGame.start();
        // The renderer is set up by hand with only the hero in entities and room for 100 objects
        // and flags, so loadEntities runs without a level file.
        LevelRenderer engine = new LevelRenderer(game.canvas);
        engine.entities = new Actor[] {new Player((short) 0)};
        engine.objects = new BattleStats[100];
        engine.objectFlags = new byte[100];
        ByteArrayOutputStream level = new ByteArrayOutputStream();
        // The stream opens with a 4-byte record count of 4, matching the four records that follow.
        le(level, 4, 4);
        record(level, 0, 300, 40);
        record(level, 31, 0, 0, 26636, 1, 1, -32697, 4, 3); // an event's start frame and group
        record(level, 20, 0, 0, 783, 4, 5); // a type that no loader reads
        record(level, 1, 300, 500, 26636, 1, 1);
        // Each read returns at most one byte, so the loader must keep reading until all of a
        // value's bytes are in; a single read per value would come up short.
        ByteArrayInputStream in = new ByteArrayInputStream(level.toByteArray()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1)); // as a stream from a jar may
            }
        };
        engine.loadEntities(in);
        // read returning -1 shows every byte was consumed, including the type-20 record that
        // nothing uses, so unused records are still read past.
        assertEquals("read to the end", -1, in.read());
        // The type-0 record moved the hero to x 300; of the other two only the type-1 record adds
        // an entity, giving a count of 2, with its one-byte field as luck 1 and y 500.
        assertEquals("the hero and the drawn entity", 2, engine.entityCount);
        assertEquals(300, engine.entities[0].x);
        assertEquals(1, engine.entities[1].luck);
        assertEquals(500, engine.entities[1].y);
    }

    @Test
    public void saveThenContinueRestoresTheGame() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        Player hero = game.canvas.player;
        game.walkUntil(Canvas.LEFT, "the save point's column", () -> hero.x <= 46);
        game.walkUntil(Canvas.DOWN, "the save point", () -> hero.y >= 196);
        // Fire at the save point raises the "Save Game?" prompt.
        game.fire();
        game.waitFor("the save prompt", 2000, () -> GameCanvas.scene_state == 5632);
        assertEquals("Save Game?", game.canvas.promptText);
        // The right soft key leaves the prompt without saving, so slot 1 still loads as null.
        game.press(HeadlessGame.RIGHT_SOFT);
        assertEquals(4096, GameCanvas.scene_state);
        assertEquals(null, game.canvas.saveStore.load(1));
        game.fire();
        // Fire reopens the prompt and the second fire takes its default answer, No, which also
        // leaves the slot empty.
        game.fire();
        assertEquals("No leaves it unsaved", null, game.canvas.saveStore.load(1));
        game.waitFor("free roam", 2000, game::roaming);
        game.fire();
        // Left selects Yes before fire, and slot 1 then holds a save.
        game.pressAction(Canvas.LEFT);
        game.fire();
        assertNotNull(game.canvas.saveStore.load(1));
        game.waitFor("the fade to end", 5000, game::roaming);
        int x = hero.x;
        int y = hero.y;
        // Move away, then quit to the title through the game menu.
        game.hold(Canvas.UP, 3);
        game.press(HeadlessGame.LEFT_SOFT);
        game.waitFor("the game menu", 2000, () -> GameCanvas.scene_state == 4112);
        // Up then fire opens the System page; Up from Back wraps to the exit entry, whose Yes
        // returns to the title.
        game.pressAction(Canvas.UP);
        game.fire();
        game.pressAction(Canvas.UP);
        game.fire();
        game.answerExit(true);
        game.waitFor("the title", 2000, () -> GameCanvas.scene_state == 12288);
        // Right moves the title cursor from New Game to Continue, which loads slot 1.
        game.pressAction(Canvas.RIGHT);
        game.fire();
        game.waitFor("the saved game", 5000, game::roaming);
        Player loaded = game.canvas.player;
        // The loaded game is at the spot where it was saved, not the one walked to afterwards,
        // with the stats, the two item rows and the opening event's done flag as saved.
        assertEquals(1, game.canvas.engine.lastLevelId);
        assertEquals(x, loaded.x);
        assertEquals(y, loaded.y);
        assertEquals(120, loaded.hp);
        assertEquals(20, loaded.attack);
        assertEquals(2, game.canvas.itemCount);
        assertEquals("the opening lines stay done", 0, game.canvas.engine.objectFlags[40]);
        assertEquals(0, game.canvas.engine.screenState);
    }

    @Test
    public void eventFiftyOneOnLevelTwoEndsTheGame() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        Player hero = game.canvas.player;
        game.walkUntil(Canvas.DOWN, "the bottom row", () -> hero.y >= 232);
        game.walkUntil(Canvas.RIGHT, "the bottom gate", () -> hero.x >= 270);
        // Level 1's bottom gate, reached along the bottom row at x ≥ 270, leads down to level 2,
        // arriving at x 128.
        game.walkUntil(Canvas.DOWN, "level 2", () -> game.canvas.engine.lastLevelId == 2);
        game.waitFor("the fade to end", 5000, game::roaming);
        assertEquals(128, hero.x);
        game.walkUntil(Canvas.UP, "the master", () -> hero.y <= 60);
        // Talking to the master on level 2 runs event 51; after its line the ending scene follows.
        game.fire();
        game.closeText();
        game.waitFor("the ending", 3000, () -> GameCanvas.scene_state == 36864);
        // endingType picks the ending's text from MENU_TEXTS[13].
        assertEquals("To be Continued...", GameConstants.MENU_TEXTS[13][game.canvas.endingType]);
        game.waitFor("the title", 5000, () -> GameCanvas.scene_state == 12288);
        // After the ending the title returns with its first entry selected.
        assertSame(GameConstants.MENU_TEXTS[14][0], GameConstants.MENU_TEXTS[14][game.canvas.sel]);
    }
}
