/*
 * Plays one game through the story maps across five tests that must run in name order, since the
 * static game is created only by the first and each later test continues where the previous one
 * stopped. They cover the ferry's seller and save point, the town's shop and the grocer who raises
 * storyStage, the soldier's scripted walk at stage 3, the battles that appear at stage 5, and the
 * scripted battle with the walk home. A failure in one test leaves the later ones starting from
 * the wrong place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story maps (issue 6), played in order in one game: the ferry, the town, outside the town,
 * story stage 5, then the scripted battle and the walk home.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Shared by all five tests; set only by the first.
     */
    static HeadlessGame game;

    /**
     * Waits up to 10 seconds until the given level is current and the hero can roam.
     */
    static void at(String what, int level) {
        game.waitFor(what, 10000, () -> game.canvas.engine.lastLevelId == level && game.roaming());
    }

    /** Key 5 at the spot, the line, then the "Buy?" prompt. */
    static void buyPrompt() {
        game.fire();
        game.closeText();
        game.waitFor("the prompt", 2000, () -> GameCanvas.scene_state == 5632);
        assertEquals("Buy?", game.canvas.promptText);
    }

    @Test
    public void a_ferryBuyPromptSavePointAndBattles() {
        game = HeadlessGame.start();
        game.newGame();
        GameCanvas c = game.canvas;
        Player hero = c.player;
        game.goToField();
        // From the field, walking right reaches the ferry, level 9.
        game.walkUntil(Canvas.RIGHT, "the ferry", () -> c.engine.lastLevelId == 9);
        at("the ferry", 9);
        game.walkUntil(Canvas.UP, "the seller's row", () -> hero.y <= 66);
        game.walkUntil(Canvas.LEFT, "the seller", () -> hero.x <= 166);
        buyPrompt();
        // Backing out of the prompt with the right soft key sets flag 3 back to 1, so the seller
        // can be asked again.
        game.press(HeadlessGame.RIGHT_SOFT);
        assertEquals(4096, GameCanvas.scene_state);
        assertEquals("back re-arms event 3", 1, c.engine.objectFlags[3]);
        buyPrompt();
        // Left selects Yes; the shop it opens has 4 items, and afterwards flag 72 is 0.
        game.pressAction(Canvas.LEFT);
        game.fire();
        game.waitFor("the shop that Yes opens", 2000, () -> GameCanvas.scene_state == 4192);
        assertEquals(4, c.shopItemCount);
        game.press(HeadlessGame.RIGHT_SOFT);
        game.waitFor("the ferry", 2000, game::roaming);
        assertEquals("the shop opened once", 0, c.engine.objectFlags[72]);
        game.walkUntil(Canvas.DOWN, "the save point", () -> hero.y >= 194);
        game.fire();
        game.waitFor("the save prompt", 2000, () -> GameCanvas.scene_state == 5632);
        game.pressAction(Canvas.LEFT);
        game.fire();
        assertNotNull(c.saveStore.load(1));
        game.waitFor("the fade", 5000, game::roaming);
        // A battle here is fought on level 15 with returnLevel 9, and winning it puts the game
        // back on level 9.
        game.findBattle(200);
        assertEquals(15, c.engine.lastLevelId);
        assertEquals(9, c.returnLevel);
        assertNotNull(c.enemyImages[0]);
        game.winBattle();
        assertEquals(9, c.engine.lastLevelId);
    }

    @Test
    public void b_townShopBuyPromptAndStageThree() {
        GameCanvas c = game.canvas;
        Player hero = c.player;
        game.walkUntil(Canvas.UP, "the gate's row", () -> hero.y <= 140);
        game.walkUntil(Canvas.LEFT, "the town", () -> c.engine.lastLevelId == 14);
        at("the town", 14);
        game.walkUntil(Canvas.UP, "the shops' row", () -> hero.y <= 66);
        game.walkUntil(Canvas.LEFT, "the shop", () -> hero.x <= 106);
        game.fire();
        game.waitFor("the shop", 2000, () -> GameCanvas.scene_state == 4192);
        // This town shop stocks 6 items against the ferry's 4.
        assertEquals(6, c.shopItemCount);
        game.press(HeadlessGame.RIGHT_SOFT);
        game.walkUntil(Canvas.RIGHT, "the grocer", () -> hero.x >= 194);
        // Before the grocer storyStage is 0; Yes at his prompt shows DIALOG_TEXTS[14][5], leaves
        // flag 74 at 0 and moves storyStage to 3.
        assertEquals(0, c.storyStage);
        buyPrompt();
        game.press(HeadlessGame.RIGHT_SOFT);
        assertEquals("back re-arms event 84", 1, c.engine.objectFlags[84]);
        buyPrompt();
        game.pressAction(Canvas.LEFT);
        game.fire();
        assertEquals(GameConstants.DIALOG_TEXTS[14][5], game.closeText());
        assertEquals(1, c.engine.objectFlags[74] + 1);
        assertEquals(3, c.storyStage);
    }

    @Test
    public void c_atStageThreeTheSoldierWalksOffAndArmsTheEvents() {
        GameCanvas c = game.canvas;
        Player hero = c.player;
        game.walkUntil(Canvas.DOWN, "the gate's row", () -> hero.y >= 124);
        game.walkUntil(Canvas.LEFT, "outside the town", () -> c.engine.lastLevelId == 12);
        // At stage 3, entering level 12 starts an automatic move with autoMoveMode 3.
        assertEquals(3, c.autoMoveMode);
        Actor soldier = null;
        // The soldier is the last entity whose luck is 84; if none matches, soldier stays null and
        // the next line throws.
        for (int i = 0; i < c.engine.entityCount; i++) {
            soldier = c.engine.entities[i].luck == 84 ? c.engine.entities[i] : soldier;
        }
        assertEquals(4, soldier.groupId);
        int start = soldier.x;
        // Closing his line moves storyStage to 4 while he walks right past x 188.
        assertEquals(GameConstants.DIALOG_TEXTS[12][0], game.closeText());
        assertEquals(4, c.storyStage);
        assertTrue("walked off to the right", soldier.x > 188 && soldier.x > start);
        Actor walker = soldier;
        game.waitFor("the soldier hidden", 1000, () -> walker.frameId == 0);
        // Once he is hidden, flags 78 and 79 are 1 and autoMoveMode is back to 0.
        assertEquals(1, c.engine.objectFlags[78]);
        assertEquals(0, c.autoMoveMode);
        assertEquals(1, c.engine.objectFlags[79]);
    }

    @Test
    public void d_atStageFiveTheTownAndLevel13HaveBattles() {
        GameCanvas c = game.canvas;
        Player hero = c.player;
        at("outside the town", 12);
        game.walkUntil(Canvas.RIGHT, "the town", () -> c.engine.lastLevelId == 14);
        // Re-entering the town from level 12 raises storyStage to 5.
        assertEquals(5, c.storyStage);
        at("the town", 14);
        game.waitFor("the soldier, kind 10, at 200,180 on frame 1", 2000, () -> Arrays.stream(c.engine.entities, 0,
                c.engine.entityCount).anyMatch(a -> a.luck == 10 && a.x == 200 && a.y == 180 && a.frameId == 1));
        // Stage 5 places a soldier with luck 10 at 200,180 on frame 1 and sets flag 84 to 2.
        assertEquals(2, c.engine.objectFlags[84]);
        game.findBattle(200);
        // Town battles now run on level 17 with every enemy of type 1.
        assertEquals(17, c.engine.lastLevelId);
        for (int i = 0; i < c.enemyCount; i++) {
            assertEquals(1, c.enemyTypes[i]);
        }
        assertNotNull(c.enemyImages[5]);
        game.winBattle();
        assertEquals(14, c.engine.lastLevelId);
        game.walkUntil(Canvas.UP, "the gate's row", () -> hero.y <= 140);
        game.walkUntil(Canvas.LEFT, "outside the town", () -> c.engine.lastLevelId == 12);
        at("outside the town", 12);
        // Level 13, left of level 12, also has battles, and winning one returns to 13.
        game.walkUntil(Canvas.LEFT, "level 13", () -> c.engine.lastLevelId == 13);
        at("level 13", 13);
        game.findBattle(150);
        assertEquals(13, c.returnLevel);
        game.winBattle();
        assertEquals(13, c.engine.lastLevelId);
    }

    @Test
    public void e_theScriptedBattleThenTheWalkHome() {
        GameCanvas c = game.canvas;
        Player hero = c.player;
        game.walkUntil(Canvas.UP, "the gate's row", () -> hero.y <= 104);
        game.walkUntil(Canvas.RIGHT, "outside the town", () -> c.engine.lastLevelId == 12);
        at("outside the town", 12);
        game.walkUntil(Canvas.RIGHT, "the town", () -> c.engine.lastLevelId == 14);
        at("the town", 14);
        game.walkUntil(Canvas.DOWN, "the soldier's row", () -> hero.y >= 176);
        // Talking to the soldier shows DIALOG_TEXTS[14][7] and then starts the scripted battle.
        game.walkUntil(Canvas.RIGHT, "the soldier", () -> hero.x >= 194);
        game.fire();
        assertEquals(GameConstants.DIALOG_TEXTS[14][7], game.closeText());
        game.waitFor("the battle", 8000, game::commandReady);
        assertEquals(17, c.engine.lastLevelId);
        // The scripted battle has one enemy of type 0 and an escapeChance of 0.
        assertEquals(1, c.enemyCount);
        assertEquals(0, c.enemyTypes[0]);
        assertEquals("no escape", 0, c.escapeChance);
        game.defeatEnemies();
        // After the victory texts no input is given: the hero is put on level 1 at x 157, event 49
        // warps him to level 2's arrival at x 150, and controlMode 3 marks the end of his walk at
        // 114,82.
        game.closeTextsUntil(() -> c.controlMode == 1);
        assertEquals(1, c.engine.lastLevelId);
        assertEquals(157, hero.x);
        game.waitFor("the warp of event 49", 15000, () -> c.engine.lastLevelId == 2);
        assertEquals("level 2's arrival", 150, hero.x);
        game.waitFor("the walk's end", 15000, () -> c.controlMode == 3);
        assertEquals(114, hero.x);
        assertEquals(82, hero.y);
        // Holding Right then moves the hero, so input works again.
        game.hold(Canvas.RIGHT, 2);
        assertTrue("control is back", hero.x > 114);
    }
}
