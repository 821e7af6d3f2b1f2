/*
 * Drives the game menu and the shop of a headless game: the status pages, the spell list, using
 * and equipping items from the Material page, the System page's help and exit, buying and selling,
 * and the pause that follows when the canvas is hidden. inMenu and inShop start a new game and
 * bring it to the menu or to the shop's tabs, material steps into one Material entry, and count
 * reads a quantity from the bag. The bag of a new game holds Herbs first and Magic Medicines
 * second, which the row positions used below depend on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The game menu and the shop (issue 5). */
public class MenuTest {

    /**
     * Starts a new game and opens the game menu with the left soft key, waiting until scene_state
     * shows it.
     */
    static HeadlessGame inMenu() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        game.press(HeadlessGame.LEFT_SOFT);
        game.waitFor("the game menu", 2000, () -> GameCanvas.scene_state == 4112);
        return game;
    }

    /** Opens Material (page 1) and the given entry: 0 Equip, 1 Use. */
    static void material(HeadlessGame game, int entry) {
        // Two Downs from the first entry reach Material; fire opens page 1.
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.DOWN);
        game.fire();
        assertEquals(1, game.canvas.menuPage);
        // Moves down from the current menuIndex until it equals entry; if the cursor is already
        // past entry, no key is pressed.
        for (int i = game.canvas.menuIndex; i < entry; i++) {
            game.pressAction(Canvas.DOWN);
        }
        game.fire();
    }

    /**
     * Scans the first itemCount rows of items, each holding an id then a count, and returns the
     * count for id; an id not in the bag gives 0.
     */
    static int count(GameCanvas c, int id) {
        for (int i = 0; i < c.itemCount; i++) {
            if (c.items[i][0] == id) {
                return c.items[i][1];
            }
        }
        return 0;
    }

    /** From the start of level 1 to the shopkeeper, and the shop's tabs. */
    static HeadlessGame inShop() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        Player hero = game.canvas.player;
        // The shopkeeper is down and right of the start; fire there opens the shop's tabs.
        game.walkUntil(Canvas.DOWN, "the shop's row", () -> hero.y >= 196);
        game.walkUntil(Canvas.RIGHT, "the shop", () -> hero.x >= 292);
        game.fire();
        game.waitFor("the shop", 2000, () -> GameCanvas.scene_state == 4192);
        return game;
    }

    @Test
    public void statusShowsThreePagesAndBackReturnsToTheMenu() {
        HeadlessGame game = inMenu();
        game.fire();
        game.waitFor("the status", 2000, () -> GameCanvas.scene_state == 4864);
        List<String> page = game.screenText();
        // Page 0 shows a new game's exp, hit points, mana, attack and power.
        assertTrue(page.toString(), page.containsAll(java.util.Arrays.asList("Exp 0", "Hit point 120/120",
                "Mana 20/20", "Attack 20", "Power 12")));
        // Left on the first page keeps statusPage at 0, since pages do not wrap.
        game.pressAction(Canvas.LEFT);
        assertEquals(0, game.canvas.statusPage);
        game.pressAction(Canvas.RIGHT);
        page = game.screenText();
        assertTrue(page.toString(), page.containsAll(java.util.Arrays.asList("Armor 6", "Luck 5", "Level 2")));
        game.pressAction(Canvas.RIGHT);
        // From page 1 two more Rights leave statusPage at 2, so Right also stops at the last page.
        game.pressAction(Canvas.RIGHT);
        assertEquals(2, game.canvas.statusPage);
        page = game.screenText();
        assertTrue(page.toString(), page.containsAll(java.util.Arrays.asList("Body ", "Hand ", "Foot ",
                "Ring ", "Manteau ")));
        game.press(HeadlessGame.RIGHT_SOFT);
        assertEquals(4112, GameCanvas.scene_state);
    }

    @Test
    public void spellListShowsKnownSpellsAndChoosingOneReturns() {
        HeadlessGame game = inMenu();
        game.pressAction(Canvas.DOWN);
        game.fire();
        assertEquals(4272, GameCanvas.scene_state);
        // A new game knows one spell, Sword Wave; an unlearned one such as Fire Sea is left out,
        // and the entry shows its mana cost and target.
        assertEquals(1, game.canvas.listSize);
        List<String> page = game.screenText();
        assertTrue(page.toString(), page.contains("Sword Wave"));
        assertFalse(page.toString(), page.contains("Fire Sea "));
        assertTrue(page.toString(), String.join("", page).contains("Mana -4， Attack Single"));
        // Choosing it sets activeSkill to its index 0 and returns to the menu.
        game.fire();
        assertEquals(4112, GameCanvas.scene_state);
        assertEquals(0, game.canvas.engine.activeSkill);
    }

    @Test
    public void potionsRestoreUpToTheMaximumAndEquipmentIsNotUsed() {
        HeadlessGame game = inMenu();
        GameCanvas c = game.canvas;
        // hp and mp are lowered so the potions have room: 30 + 50 from a Herb gives 80, below the
        // maximum 120.
        c.player.hp = 30;
        c.player.mp = 5;
        c.addItem((byte) 5, 1); // an Iron Sword in the bag
        material(game, 1);
        game.waitFor("the list", 2000, () -> GameCanvas.scene_state == 4144);
        game.fire();
        assertEquals("Herb: HP +50", 80, c.player.hp);
        assertEquals(4, count(c, 0));
        assertEquals(4112, GameCanvas.scene_state);
        // Each pass reopens the list and uses the second row, Magic Medicine; mana from 5 is
        // capped at 20, and after the fifth use the emptied row is removed, so the sword moves up
        // to row 1.
        for (int i = 0; i < 5; i++) {
            game.fire();
            game.pressAction(Canvas.DOWN);
            game.fire();
        }
        assertEquals("Magic Medicine: MP, never above the maximum", 20, c.player.mp);
        assertEquals(80, c.player.hp);
        assertEquals("the emptied row left the list", 2, c.itemCount);
        assertEquals(5, c.items[1][0]);
        // Down to the sword and fire: equipment cannot be used, so the list stays open and the
        // sword count is unchanged.
        game.fire();
        game.pressAction(Canvas.DOWN);
        game.fire();
        assertEquals("the sword is not used", 4144, GameCanvas.scene_state);
        assertEquals(1, count(c, 5));
    }

    @Test
    public void equippingComparesStatsSwapsTheOldItemAndTheStatsFollow() {
        HeadlessGame game = inMenu();
        GameCanvas c = game.canvas;
        c.addItem((byte) 5, 1); // Iron Sword, attack +3
        c.addItem((byte) 6, 1); // Double-dragon Sword, attack +8
        material(game, 0);
        game.waitFor("the list", 2000, () -> GameCanvas.scene_state == 4160);
        // Fire on the first row, a potion, does nothing on the Equip list.
        game.fire();
        assertEquals("a potion is not equipped", 4160, GameCanvas.scene_state);
        // Rows are Herbs, Magic Medicine, then the two swords, so two Downs reach the Iron Sword,
        // whose comparison shows attack rising to 20 + 3 = 23.
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.DOWN);
        game.fire();
        assertEquals(4176, GameCanvas.scene_state);
        assertTrue(game.screenText().toString(), game.screenText().contains("\u2191 23"));
        // Confirming puts it in equipSlot1 and takes it out of the bag.
        game.fire();
        assertEquals(5, c.player.equipSlot1);
        assertEquals(23, c.player.attack);
        assertEquals(0, count(c, 5));
        // With the Iron Sword gone, the Double-dragon Sword is the third row; it shows 20 + 8 = 28
        // because the Iron Sword's +3 is replaced, not added.
        material(game, 0);
        game.pressAction(Canvas.DOWN);
        game.pressAction(Canvas.DOWN);
        assertEquals(6, c.items[c.cursor][0]);
        game.fire();
        assertTrue(game.screenText().toString(), game.screenText().contains("\u2191 28"));
        game.fire();
        assertEquals(6, c.player.equipSlot1);
        assertEquals(28, c.player.attack);
        assertEquals("the old sword is back", 1, count(c, 5));
        assertEquals(0, count(c, 6));
    }

    @Test
    public void systemGoesBackToHelpAndExitsWithYesOrNo() {
        HeadlessGame game = inMenu();
        // Up from the first entry wraps to System, which opens page 2; its first entry, Back,
        // returns to page 0.
        game.pressAction(Canvas.UP);
        game.fire();
        assertEquals(2, game.canvas.menuPage);
        game.fire();
        assertEquals("Back", 0, game.canvas.menuPage);
        game.pressAction(Canvas.UP);
        game.fire();
        // Help is the second entry on page 2, and leaving it with the right soft key comes back to
        // the game menu.
        game.pressAction(Canvas.DOWN);
        game.fire();
        game.waitFor("help", 2000, () -> GameCanvas.scene_state == 20480);
        game.press(HeadlessGame.RIGHT_SOFT);
        assertEquals(4112, GameCanvas.scene_state);
        // Down from Help reaches the exit entry; No keeps the menu, Yes goes to the title.
        game.pressAction(Canvas.DOWN);
        game.fire();
        game.answerExit(false);
        assertEquals("No", 4112, GameCanvas.scene_state);
        game.fire();
        game.answerExit(true);
        game.waitFor("the title", 2000, () -> GameCanvas.scene_state == 12288);
    }

    @Test
    public void buyingTakesThePriceOnlyWhenAffordableAndFullStacksCostNothing() {
        HeadlessGame game = inShop();
        GameCanvas c = game.canvas;
        // Buy is the first tab; with 0 gold, fire on the Herb is refused and the list stays.
        game.fire();
        assertEquals(4240, GameCanvas.scene_state);
        assertTrue(game.screenText().containsAll(java.util.Arrays.asList("Herb ", "Iron Sword", "Gold 0")));
        game.fire();
        assertEquals("too dear", 4240, GameCanvas.scene_state);
        // 70 gold buys the Iron Sword at 50, leaving 20, below the Cloth Armor's 40, so that
        // purchase is refused.
        c.money = 70;
        game.pressAction(Canvas.DOWN);
        game.fire();
        assertEquals(4256, GameCanvas.scene_state);
        game.fire();
        assertEquals(20, c.money);
        assertEquals(1, count(c, 5));
        game.pressAction(Canvas.DOWN);
        game.fire();
        assertEquals("Cloth Armor costs 40", 4240, GameCanvas.scene_state);
        game.pressAction(Canvas.UP);
        game.pressAction(Canvas.UP);
        // With 5 Herbs in a stack that tops out at 9, four buys at 10 take 100 down to 60, and the
        // fifth finds the stack full and charges nothing.
        c.money = 100;
        for (int i = 0; i < 5; i++) {
            game.fire();
            game.fire();
        }
        assertEquals(9, count(c, 0));
        assertEquals("the fifth Herb found the stack full", 60, c.money);
    }

    @Test
    public void sellingPaysHalfAndAnEmptyBagStaysOnTheTabs() {
        HeadlessGame game = inShop();
        GameCanvas c = game.canvas;
        // Right moves to the Sell tab; fire opens the bag, fire again asks to confirm, and a third
        // fire sells a Herb for half its price of 10.
        game.pressAction(Canvas.RIGHT);
        game.fire();
        assertEquals(4208, GameCanvas.scene_state);
        game.fire();
        assertEquals(4224, GameCanvas.scene_state);
        game.fire();
        assertEquals("half of 10", 5, c.money);
        assertEquals(4, count(c, 0));
        // Nine more sales empty the bag: the other four Herbs at 5 and five Magic Medicines at 10,
        // so 5·5 + 5·10 = 75 gold in all.
        for (int i = 0; i < 9; i++) {
            game.fire();
            game.fire();
        }
        assertEquals(5 * 5 + 5 * 10, c.money);
        assertEquals(0, c.itemCount);
        // When the last row goes the list closes back to the tabs, and the Sell tab will not open
        // on an empty bag.
        assertEquals("back on the tabs", 4192, GameCanvas.scene_state);
        game.pressAction(Canvas.RIGHT);
        game.fire();
        assertEquals(4192, GameCanvas.scene_state);
        game.press(HeadlessGame.RIGHT_SOFT);
        assertEquals(4096, GameCanvas.scene_state);
    }

    @Test
    public void suspendStopsTheHeroAndResumingOpensTheMenus() {
        HeadlessGame game = HeadlessGame.start();
        game.newGame();
        GameCanvas c = game.canvas;
        // Down is held until a step is under way.
        game.display.keyPressed(game.key(Canvas.DOWN));
        game.waitFor("a step", 2000, () -> c.walking == 1 && c.engine.keyAction == 8);
        // Showing another Displayable hides the canvas; s_visible turning false marks the pause.
        game.midlet.display.setCurrent(new Form("call"));
        game.waitFor("the pause", 2000, () -> !GameCanvas.s_visible);
        int y = c.player.y;
        // For 300 ms while hidden the hero does not move and walking is cleared.
        HeadlessGame.pause(300);
        assertEquals("stopped", y, c.player.y);
        assertEquals(0, c.walking);
        // Down is released while hidden; once the canvas is shown again the game menu is open
        // rather than free roam.
        game.display.keyReleased(game.key(Canvas.DOWN));
        game.midlet.display.setCurrent(c);
        game.waitFor("the menu", 2000, () -> GameCanvas.scene_state == 4112);
        game.press(HeadlessGame.RIGHT_SOFT);
        game.goToField();
        game.findBattle();
        // In a battle the same hide and show sets pauseMenu to 1 and the battle's pause scene
        // instead.
        game.midlet.display.setCurrent(new Form("call"));
        game.waitFor("the pause", 2000, () -> !GameCanvas.s_visible);
        game.midlet.display.setCurrent(c);
        game.waitFor("the pause menu", 2000, () -> c.pauseMenu == 1);
        assertEquals(8192, GameCanvas.scene_state);
    }
}
