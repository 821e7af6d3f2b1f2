/*
 * Drives the real game through HeadlessGame's key presses and walks, then checks GameCanvas fields
 * after each step. Each test starts a fresh game, goes through New Game and usually into the
 * field, and either finds a random battle or walks to the arena or the master. The tests read
 * scene_state 4096 as free roam, 8192 as a battle and 12288 as the title menu. enemiesCouldDeal
 * decides whether a measured HP loss fits the enemies' rolls, because blows may miss and the test
 * cannot know which did.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Encounters, commands, victory and defeat, the pause menu, the arena and the kill quest (issue 4). */
public class BattleTest {

    /** True when the hero's loss is what some of the enemies, each hitting or missing, deal. */
    static boolean enemiesCouldDeal(GameCanvas c, int[] types, int count, int loss, int guard) {
        // reachable[d] holds when some mix of hits and misses by the enemies seen so far totals d.
        // For two enemies each hitting for 5, the set grows from {0} to {0,5} to {0,5,10}, so a
        // loss of 10 passes and a loss of 7 fails. The loss must be zero or more, because the
        // arrays have loss + 1 entries.
        boolean[] reachable = new boolean[loss + 1];
        reachable[0] = true;
        for (int i = 0; i < count; i++) {
            int attack = c.engine.enemyInfos[types[i]].attack;
            // When attack less defence less guard is below zero, the blow is attack >> 3. For
            // example, attack 12 against defence 15 gives 12 >> 3 = 1. Otherwise the blow is the
            // difference itself.
            int hit = attack - c.player.defense - guard < 0 ? attack >> 3 : attack - c.player.defense - guard;
            // A clamped blow always lands, so its enemy cannot add a miss. At a difference of
            // exactly zero the blow is 0 and may miss, which leaves the total the same either way.
            boolean alwaysHits = attack - c.player.defense - guard < 0;
            boolean[] next = new boolean[loss + 1];
            for (int d = 0; d <= loss; d++) {
                if (reachable[d]) {
                    // A miss carries the total over unchanged, but only for enemies whose blows
                    // can miss.
                    if (!alwaysHits) {
                        next[d] = true;
                    }
                    // Totals above the loss are dropped, because later blows only add to them.
                    if (d + hit <= loss) {
                        next[d + hit] = true;
                    }
                }
            }
            // Using a fresh array per enemy lets each enemy's blow count at most once.
            reachable = next;
        }
        return reachable[loss];
    }

    /**
     * Returns with a battle on the field waiting for the hero's first command, because findBattle
     * ends on commandReady.
     */
    static HeadlessGame inFieldBattle() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        game.goToField();
        game.findBattle();
        return game;
    }

    @Test
    public void walkingTheFieldCountsDownToABattleOnDistinctStands() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        game.goToField();
        GameCanvas c = game.canvas;
        Player hero = c.player;
        // A new field visit starts the encounter countdown somewhere from 6 to 9 steps.
        assertTrue(c.encounterSteps >= 6 && c.encounterSteps <= 9);
        game.walkUntil(Canvas.UP, "the battle row", () -> hero.y <= 164);
        int steps = c.encounterSteps;
        int scroll = c.engine.scrollX;
        // Each counted step lowers encounterSteps by one, and these two steps scroll the view by
        // 12.
        game.walk(Canvas.RIGHT, "two scrolls", () -> c.encounterSteps <= steps - 2);
        assertEquals(steps - 2, c.encounterSteps);
        assertEquals(scroll + 12, c.engine.scrollX);
        game.walk(Canvas.RIGHT, "the battle", () -> GameCanvas.scene_state != 4096);
        // The battle opens with the fade at its full height of 64.
        assertEquals(64, c.fadeHeight);
        game.waitFor("the battle", 5000, game::commandReady);
        assertEquals(15, c.engine.lastLevelId);
        // Level 15 is the battle stage, and returnLevel records the field (level 6) to come back
        // to.
        assertEquals(6, c.returnLevel);
        assertTrue(c.enemyCount >= 1 && c.enemyCount <= 4);
        for (int i = 0; i < c.enemyCount; i++) {
            boolean stand = false;
            // ENEMY_STANDS holds four x,y pairs. Each enemy must sit on one of them, and no two
            // enemies may share a slot.
            for (int s = 0; s < 4; s++) {
                stand |= c.enemyPos[2 * i] == GameConstants.ENEMY_STANDS[2 * s]
                        && c.enemyPos[2 * i + 1] == GameConstants.ENEMY_STANDS[2 * s + 1];
            }
            assertTrue("enemy " + i + " on a stand", stand);
            for (int j = 0; j < i; j++) {
                assertTrue(c.enemySlots[i] != c.enemySlots[j]);
            }
            int kind = c.engine.enemyInfos[c.enemyTypes[i]].spriteKind;
            // Field enemies are only of sprite kinds 2 and 3, the kinds the kill quest counts.
            assertTrue(kind == 2 || kind == 3);
        }
    }

    @Test
    public void attackDealsAttackLessDefenceOrMissesThenEveryEnemyStrikes() {
        HeadlessGame game = inFieldBattle();
        GameCanvas c = game.canvas;
        int count = c.enemyCount;
        // Two presses of fire open target choice (battlePhase 2), the same route that attack()
        // takes.
        game.fire();
        game.fire();
        assertEquals(2, c.battlePhase);
        // From target 0, LEFT wraps to the last enemy and RIGHT wraps back to 0. With a single
        // enemy, both presses stay on 0.
        game.pressAction(Canvas.LEFT);
        assertEquals("left wraps to the last", count - 1, c.targetIndex);
        game.pressAction(Canvas.RIGHT);
        assertEquals("right wraps to the first", 0, c.targetIndex);
        int target = count - 1;
        for (int i = 0; i < target; i++) {
            game.pressAction(Canvas.RIGHT);
        }
        int before = c.enemyHp[target];
        int damage = c.player.attack - c.engine.enemyInfos[c.enemyTypes[target]].defense;
        int hp = c.player.hp;
        // The types are copied before the turn, because enemies that fall are taken out of the
        // arrays.
        int[] types = c.enemyTypes.clone();
        game.fire();
        game.waitFor("the blow", 2000, () -> c.playerActed == 1);
        // Either the full attack less defence landed, or the HP is unchanged and a miss is shown.
        assertTrue(c.enemyHp[target] == before - damage || c.enemyHp[target] == before && c.missVisible == 1);
        game.waitForEnemies();
        assertTrue("the enemies' blows", enemiesCouldDeal(c, types, count, hp - c.player.hp, 0));
    }

    @Test
    public void spellsHitOneOrAllChargeMpAndAreRefusedWithoutEnoughMp() {
        HeadlessGame game = inFieldBattle();
        GameCanvas c = game.canvas;
        // FIRE, DOWN, FIRE picks the second command and opens the spell list (battlePhase 3).
        game.fire();
        game.pressAction(Canvas.DOWN);
        game.fire();
        assertEquals("the spell list", 3, c.battlePhase);
        assertEquals("Sword Wave", c.engine.skillInfos[c.cursor].name);
        game.fire();
        int before = c.enemyHp[0];
        // The key is held rather than pressed, so the spell lands before the release. Sword Wave
        // takes 40 HP from the first enemy and 4 MP from 20.
        game.display.keyPressed(game.key(Canvas.FIRE));
        game.waitFor("the spell", 2000, () -> c.player.mp < 20);
        assertEquals(before - 40, c.enemyHp[0]);
        game.display.keyReleased(game.key(Canvas.FIRE));
        assertEquals(16, c.player.mp);
        game.waitForEnemies();
        if (c.enemyCount > 0) {
            c.player.mp = 4; // no more than Sword Wave costs
            game.fire();
            game.pressAction(Canvas.DOWN);
            game.fire();
            game.fire();
            // With too little MP the game stays in the spell list, and the right soft key backs
            // out.
            assertEquals("refused", 3, c.battlePhase);
            game.press(HeadlessGame.RIGHT_SOFT);
            c.player.mp = 16;
        }
        game.winBattle();
        // Three levels are needed before Fire Sea is in the spell list.
        while (c.player.level < 3) {
            game.findBattle();
            game.winBattle();
        }
        game.findBattle();
        while (c.enemyCount < 2) {
            game.winBattle();
            game.findBattle();
        }
        int count = c.enemyCount;
        c.enemyTypes[0] = 1 - c.enemyTypes[count - 1]; // the first falls, unlike the last
        c.enemyHp[count - 1] = 51; // which outlives the spell
        c.player.hp = c.player.maxHp; // and cannot end the game with its blow
        // The experience is summed after the type edit, because the reward follows the edited
        // types.
        int exp = 0;
        for (int i = 0; i < count; i++) {
            exp += c.engine.enemyInfos[c.enemyTypes[i]].expReward;
        }
        int[] hp = c.enemyHp.clone();
        int mp = c.player.mp;
        game.fire();
        game.pressAction(Canvas.DOWN);
        game.fire();
        game.pressAction(Canvas.DOWN);
        assertEquals("Fire Sea", c.engine.skillInfos[c.cursor].name.trim());
        game.fire();
        // Fire Sea marks every enemy at once, so no target choice follows.
        assertEquals("every enemy marked", 1, c.skillMode);
        game.display.keyPressed(game.key(Canvas.FIRE));
        game.waitFor("the spell", 2000, () -> c.player.mp < mp);
        game.display.keyReleased(game.key(Canvas.FIRE));
        // Fire Sea costs 3 MP and deals 50 to each enemy.
        assertEquals(mp - 3, c.player.mp);
        game.waitFor("the fallen to go", 3000, () -> c.enemyCount == 1);
        // The survivor's 51 HP drops to 1, and it now sits in slot 0.
        assertEquals("the survivor moved to the front", 1, c.enemyHp[0]);
        for (int i = 1; i < count; i++) {
            // Slots past enemyCount keep the fallen enemies' HP less 50. The first enemy's record
            // now sits in the last slot, having changed places with the survivor.
            assertEquals(hp[i == count - 1 ? 0 : i] - 50, c.enemyHp[i]);
        }
        game.defeatEnemies();
        assertEquals("Win the battle", game.closeText());
        assertTrue(game.closeText().startsWith("Increased Exp " + exp + ","));
        game.closeTextsUntil(game::roaming);
    }

    @Test
    public void defendItemsAndEscape() {
        HeadlessGame game = inFieldBattle();
        GameCanvas c = game.canvas;
        int hp = c.player.hp;
        // DOWN then FIRE chooses the second command, guarding.
        game.pressAction(Canvas.DOWN);
        game.fire();
        game.waitForEnemies();
        int floor = 0;
        for (int i = 0; i < c.enemyCount; i++) {
            floor += c.engine.enemyInfos[c.enemyTypes[i]].attack >> 3;
        }
        assertEquals("guarded blows do attack >> 3", hp - floor, c.player.hp);
        // The guard bonus lasts only for the turn it was chosen in.
        assertEquals(0, c.guardBonus);

        // At 50 HP, the 50-point heal brings the hero to exactly 100, the base the loss is then
        // measured from.
        c.player.hp = 50;
        int[] types = c.enemyTypes.clone();
        int count = c.enemyCount;
        // UP from the first command reaches the item command, and FIRE opens its menu. The second
        // FIRE uses the first item, leaving a count of 4.
        game.pressAction(Canvas.UP);
        game.fire();
        assertEquals(1, c.itemMenuOpen);
        game.fire();
        assertEquals(4, c.items[0][1]);
        game.waitForEnemies();
        assertEquals(0, c.itemMenuOpen);
        assertTrue("healed by 50, then struck", enemiesCouldDeal(c, types, count, 100 - c.player.hp, 0));

        c.player.hp = 9999; // outlasts any run of failed escapes
        for (int tries = 0; GameCanvas.scene_state == 8192; tries++) {
            assertTrue("an escape within 100 tries", tries < 100); // each fails at 80%: 0.8^100 is 2e-10
            game.waitFor("the hero's command", 10000, () -> game.commandReady() || GameCanvas.scene_state != 8192);
            if (GameCanvas.scene_state == 8192) {
                // Two DOWN presses move to the third command, escape.
                game.pressAction(Canvas.DOWN);
                game.pressAction(Canvas.DOWN);
                game.fire();
            }
        }
        game.waitFor("the field", 5000, game::roaming);
        // A successful escape returns the hero to the field.
        assertEquals(6, c.engine.lastLevelId);
    }

    @Test
    public void victoryPaysRewardsLevelsUpAndReturnsToTheField() {
        HeadlessGame game = inFieldBattle();
        GameCanvas c = game.canvas;
        // Starting 10 short of 9999 shows that the gold reward is capped there.
        c.money = 9990;
        int exp = 0;
        int gold = 0;
        for (int i = 0; i < c.enemyCount; i++) {
            exp += c.engine.enemyInfos[c.enemyTypes[i]].expReward;
            gold += c.engine.enemyInfos[c.enemyTypes[i]].goldReward;
        }
        int items = c.items[0][1] + c.items[1][1];
        game.defeatEnemies();
        assertEquals("Win the battle", game.closeText());
        assertEquals("Increased Exp " + exp + ",Money " + gold, game.closeText());
        assertEquals(exp, c.player.experience);
        assertEquals(9999, c.money);
        // At 28 experience or more the hero reaches level 3, which teaches Fire Sea. At 69 or more
        // he also reaches level 4.
        if (exp >= 28) {
            String levelUp = game.closeText();
            assertTrue(levelUp, levelUp.startsWith("Congratulations! Your level increases to3,your HP increases to"));
            assertTrue(levelUp, levelUp.trim().endsWith("Increased Mana:Fire Sea"));
            if (exp >= 69) { // four enemies can pay for level 4 too, and its spell
                levelUp = game.closeText();
                assertTrue(levelUp, levelUp.startsWith("Congratulations! Your level increases to4,"));
            }
            // A level-up refills HP to the new base maximum.
            assertEquals(c.player.baseMaxHp, c.player.hp);
            assertTrue(c.player.baseMaxHp >= 123 && c.player.baseAttack >= 22);
            assertEquals(exp >= 69 ? 3 : 2, c.skillCount);
        }
        game.closeTextsUntil(game::roaming);
        int dropped = 0;
        for (int i = 0; i < c.itemCount; i++) {
            dropped += c.items[i][1];
        }
        // Item drops only ever add to the bag.
        assertTrue(dropped >= items);
        assertEquals(6, c.engine.lastLevelId);
    }

    @Test
    public void atZeroHpTheDefeatEndingLeadsToTheTitle() {
        HeadlessGame game = inFieldBattle();
        // With 1 HP, the hero guards and the enemies' blows are expected to end the game.
        game.canvas.player.hp = 1;
        game.pressAction(Canvas.DOWN);
        game.fire();
        game.waitFor("the defeat", 5000, () -> GameCanvas.scene_state == 36864);
        // Defeat is ending type 1, shown in scene 36864 before the game goes back to the title.
        assertEquals(1, game.canvas.endingType);
        assertEquals(0, game.canvas.player.hp);
        game.waitFor("the title", 5000, () -> GameCanvas.scene_state == 12288);
    }

    @Test
    public void pauseMenuGoesBackToHelpAndToExit() {
        HeadlessGame game = inFieldBattle();
        GameCanvas c = game.canvas;
        game.press(HeadlessGame.LEFT_SOFT);
        assertEquals(1, c.pauseMenu);
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.DOWN);
        // The third DOWN stays on Exit, the last of the three entries, rather than wrapping.
        game.pressAction(Canvas.DOWN);
        assertEquals("the last of Back, Help, Exit", 2, c.menuIndex);
        game.pressAction(Canvas.UP);
        game.fire();
        // UP then FIRE selects Help (scene 20480), and the right soft key returns straight to the
        // battle.
        game.waitFor("help", 2000, () -> GameCanvas.scene_state == 20480);
        game.press(HeadlessGame.RIGHT_SOFT);
        assertEquals(8192, GameCanvas.scene_state);
        game.pressAction(Canvas.UP);
        game.fire();
        assertEquals("Back closes the menu", 0, c.pauseMenu);
        game.press(HeadlessGame.LEFT_SOFT);
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.DOWN);
        game.fire();
        // Answering No keeps the menu open on Exit, so a single FIRE reopens the prompt.
        game.answerExit(false);
        assertEquals("No returns to the battle", 8192, GameCanvas.scene_state);
        assertEquals("its menu still open on Exit", 2, c.menuIndex);
        game.fire();
        game.answerExit(true);
        game.waitFor("the title", 2000, () -> GameCanvas.scene_state == 12288);
    }

    @Test
    public void theArenaIsFiveWavesThenTheFlagsAreSet() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        GameCanvas c = game.canvas;
        Player hero = c.player;
        game.walkUntil(Canvas.UP, "the arena's row", () -> hero.y <= 64);
        game.walkUntil(Canvas.RIGHT, "the arena", () -> hero.x >= 294);
        game.fire();
        assertEquals(GameConstants.DIALOG_TEXTS[1][7], game.closeText());
        // Scene 5632 is the yes/no prompt. LEFT then FIRE accepts the challenge.
        game.waitFor("the prompt", 2000, () -> GameCanvas.scene_state == 5632);
        assertEquals("Challenge？", c.promptText);
        game.pressAction(Canvas.LEFT);
        game.fire();
        for (int wave = 0; wave < 5; wave++) {
            game.waitFor("wave " + (wave + 1), 8000, game::commandReady);
            assertEquals(18, c.engine.lastLevelId);
            assertEquals(GameConstants.WAVE_SIZES[wave], c.enemyCount);
            // Escape is certain during the arena's waves and falls back to 20 once they are over.
            assertEquals(100, c.escapeChance);
            assertEquals(6, c.engine.enemyInfos[c.enemyTypes[0]].spriteKind);
            game.defeatEnemies();
        }
        game.waitFor("level 1", 8000, game::roaming);
        assertEquals(1, c.engine.lastLevelId);
        // Winning sets these object flags on level 1.
        assertEquals(2, c.engine.objectFlags[63]);
        assertEquals(2, c.engine.objectFlags[55]);
        assertEquals(1, c.engine.objectFlags[56]);
        assertEquals(1, c.engine.objectFlags[44]);
        assertEquals(20, c.escapeChance);
    }

    /** From the field back through the left gate to level 1, and up beside the master. */
    static void fromTheFieldToTheMaster(HeadlessGame game) {
        GameCanvas c = game.canvas;
        Player hero = c.player;
        // The hero walks down to the gate's row, then left through it, ending beside the master at
        // x 100 or less.
        game.walkUntil(Canvas.DOWN, "the gate's row", () -> hero.y >= 190);
        game.walkUntil(Canvas.LEFT, "level 1", () -> c.engine.lastLevelId == 1);
        game.waitFor("the fade to end", 5000, game::roaming);
        game.walkUntil(Canvas.UP, "the master's row", () -> hero.y <= 124);
        game.walkUntil(Canvas.LEFT, "the master", () -> hero.x <= 100);
    }

    @Test
    public void theKillQuestCountsVictoriesWhileItRunsAndPaysThreeHerbalMedicines() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        GameCanvas c = game.canvas;
        game.goToField();
        game.findBattle();
        game.winBattle();
        // Victories before the quest is taken count nothing.
        assertEquals("nothing counted before the quest", 0, c.questItemA + c.questItemB);
        fromTheFieldToTheMaster(game);
        game.fire();
        assertEquals(GameConstants.DIALOG_TEXTS[1][8], game.closeText());
        assertEquals(1, c.questActive);
        game.walkUntil(Canvas.RIGHT, "the field", () -> c.engine.lastLevelId == 6);
        game.waitFor("the fade to end", 5000, game::roaming);
        while (c.questItemA < 2 || c.questItemB < 1) {
            game.findBattle();
            int bees = 0;
            int deer = 0;
            for (int i = 0; i < c.enemyCount; i++) {
                bees += c.engine.enemyInfos[c.enemyTypes[i]].spriteKind == 2 ? 1 : 0;
                deer += c.engine.enemyInfos[c.enemyTypes[i]].spriteKind == 3 ? 1 : 0;
            }
            int a = c.questItemA;
            int b = c.questItemB;
            game.winBattle();
            // Sprite kind 2 adds to questItemA until it reaches 2, and kind 3 adds to questItemB
            // until it reaches 1. One battle can take a count past its goal.
            assertEquals(a < 2 ? a + bees : a, c.questItemA);
            assertEquals(b < 1 ? b + deer : b, c.questItemB);
        }
        fromTheFieldToTheMaster(game);
        // The herbal medicine count is read first, because the reward adds 3 capped at 9.
        int herbal = MenuTest.count(c, 1);
        game.fire();
        assertEquals(GameConstants.DIALOG_TEXTS[1][9], game.closeText());
        assertEquals(GameConstants.DIALOG_TEXTS[1][10], game.closeText());
        assertEquals(0, c.questActive);
        assertEquals(Math.min(9, herbal + 3), MenuTest.count(c, 1));
    }
}
