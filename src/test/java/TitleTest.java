/*
 * Checks the game's start-up and title screen in a headless emulator: the two logos before the
 * title, the four-entry title menu that wraps both ways, the help pages, and the exit screen
 * before the MIDlet is destroyed. The first test launches the emulator itself; the others use
 * HeadlessGame.start and read scene_state and the canvas's fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, the title menu, help and exit (issue 2). */
public class TitleTest {

    @Test
    public void startShowsBothLogosThenTheTitleMenu() {
        // runFlag is static and outlives earlier runs; it is cleared and the test sleeps 300 ms
        // before the emulator's main starts Main on a new thread, leaving this thread free to
        // poll.
        GameCanvas.runFlag = false;
        HeadlessGame.pause(300);
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"})).start();
        HeadlessGame.waitUntil("the first logo", 10000,
                () -> MIDletBridge.getCurrentMIDlet() instanceof Main && ((Main) MIDletBridge.getCurrentMIDlet()).canvas.logo != null);
        GameCanvas canvas = ((Main) MIDletBridge.getCurrentMIDlet()).canvas;
        // The first logo is kept so that the second can be told apart by reference.
        Image first = canvas.logo;
        assertEquals(16384, GameCanvas.scene_state);
        HeadlessGame.waitUntil("the second logo", 5000, () -> canvas.logo != null && canvas.logo != first);
        HeadlessGame.waitUntil("the title", 5000, () -> GameCanvas.scene_state == 12288);
        assertNotNull(canvas.titleImage);
        assertEquals("New Game", GameConstants.MENU_TEXTS[14][canvas.sel]);
    }

    @Test
    public void titleMenuWrapsBothWaysAndContinueWithoutASaveStays() {
        HeadlessGame game = HeadlessGame.start();
        // Right steps sel through 1, 2, 3 and back to 0, so the menu has four entries and wraps.
        for (int i = 1; i <= 4; i++) {
            game.pressAction(Canvas.RIGHT);
            assertEquals(i % 4, game.canvas.sel);
        }
        // Left from New Game wraps to Exit at 3; two more Lefts reach Continue at 1.
        game.pressAction(Canvas.LEFT);
        assertEquals("E x i t", GameConstants.MENU_TEXTS[14][game.canvas.sel]);
        game.pressAction(Canvas.LEFT);
        game.pressAction(Canvas.LEFT);
        assertEquals("Continue", GameConstants.MENU_TEXTS[14][game.canvas.sel]);
        // With no save, Continue leaves the title up and loadRequested false.
        game.fire();
        HeadlessGame.pause(300);
        assertEquals(12288, GameCanvas.scene_state);
        assertFalse(game.canvas.loadRequested);
    }

    @Test
    public void helpTurnsItsFivePagesAndBackReturnsToTheTitle() {
        HeadlessGame game = HeadlessGame.start();
        game.pressAction(Canvas.RIGHT);
        game.pressAction(Canvas.RIGHT);
        game.fire();
        game.waitFor("help", 2000, () -> GameCanvas.scene_state == 20480);
        // Help's pages come from DIALOG_TEXTS[16], five strings per page, so page p starts at
        // index 5·p.
        assertSame(GameConstants.DIALOG_TEXTS[16], game.canvas.engine.levelStrings);
        assertEquals("CONTROLS ", game.canvas.engine.levelStrings[5 * game.canvas.helpPage]);
        // Right stops at page 4, the fifth page, and Left then goes to 3.
        for (int page = 1; page <= 5; page++) {
            game.pressAction(Canvas.RIGHT);
            assertEquals(Math.min(page, 4), game.canvas.helpPage);
        }
        game.pressAction(Canvas.LEFT);
        assertEquals(3, game.canvas.helpPage);
        game.press(HeadlessGame.RIGHT_SOFT);
        game.waitFor("the title", 2000, () -> GameCanvas.scene_state == 12288);
    }

    @Test
    public void exitThanksThePlayerAndTheMidletIsDestroyed() {
        HeadlessGame game = HeadlessGame.start();
        // Left from New Game selects Exit.
        game.pressAction(Canvas.LEFT);
        game.fire();
        game.waitFor("the exit screen", 2000, () -> GameCanvas.scene_state == 32768);
        assertEquals("Thank you", GameConstants.MENU_TEXTS[4][3]);
        assertSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        // The exit screen stays at least 2.5 seconds before the emulator's current MIDlet changes.
        long shown = System.currentTimeMillis();
        game.waitFor("the MIDlet to be destroyed", 6000, () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertTrue(System.currentTimeMillis() - shown >= 2500);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
