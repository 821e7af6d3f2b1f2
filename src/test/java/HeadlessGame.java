import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, on HeadlessDevice, and presses its keys
 * through the emulator's display, as a player would. One game runs at a time; start() ends the one before.
 */
final class HeadlessGame {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final Main midlet;
    final GameCanvas canvas;
    final DisplayAccess display;

    private HeadlessGame(Main midlet) {
        this.midlet = midlet;
        this.canvas = midlet.canvas;
        this.display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Ends the game before, if any, starts the MIDlet and waits for its title menu. */
    static HeadlessGame start() {
        final Object previous = MIDletBridge.getCurrentMIDlet();
        if (previous instanceof Main) {
            endLoop((Main) previous);
        }
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--device", "HeadlessDevice", "Main"})).start();
        waitUntil("the MIDlet starts", 10000, () -> MIDletBridge.getCurrentMIDlet() instanceof Main
                && MIDletBridge.getCurrentMIDlet() != previous);
        HeadlessGame game = new HeadlessGame((Main) MIDletBridge.getCurrentMIDlet());
        game.waitFor("the title menu", 10000, () -> GameCanvas.scene_state == 12288);
        return game;
    }

    /**
     * Clears runFlag and waits until the game's loop has ended, so that no old loop goes on beside
     * the next game's, which sets runFlag again. A loop held in a text box spins there without
     * looking at runFlag, so the box is closed.
     */
    private static void endLoop(Main midlet) {
        Thread loop;
        try {
            Field field = Main.class.getDeclaredField("gameThread");
            field.setAccessible(true);
            loop = (Thread) field.get(midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        long end = System.currentTimeMillis() + 10000;
        while (loop.isAlive()) {
            if (System.currentTimeMillis() >= end) {
                fail("the last game's loop did not end: " + Arrays.toString(loop.getStackTrace()));
            }
            GameCanvas.runFlag = false;
            if (midlet.canvas.engine.screenState != 0) {
                midlet.canvas.engine.textFinished = 1;
            }
            pause(20);
        }
    }

    int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** One press and release, long enough for one game tick to take the key. */
    void press(int keyCode) {
        display.keyPressed(keyCode);
        pause(250);
        display.keyReleased(keyCode);
        pause(50);
    }

    void pressAction(int gameAction) {
        press(key(gameAction));
    }

    void fire() {
        pressAction(Canvas.FIRE);
    }

    /** Holds a key for about the given number of 100-ms ticks. */
    void hold(int gameAction, int ticks) {
        display.keyPressed(key(gameAction));
        pause(100 * ticks);
        display.keyReleased(key(gameAction));
        pause(150);
    }

    void waitFor(String what, long millis, BooleanSupplier condition) {
        waitUntil(what, millis, condition, () -> "; " + state());
    }

    /** Where the hero stands and what decides whether he moves, for the messages of a timeout. */
    String state() {
        GameCanvas c = canvas;
        String hero = c.player == null ? "no hero" : "hero at " + c.player.x + "," + c.player.y;
        return hero + " on level " + c.engine.lastLevelId + ", keyAction " + c.engine.keyAction + ", screenState "
                + c.engine.screenState + ", scene_state " + GameCanvas.scene_state + ", fadeHeight " + c.fadeHeight
                + ", fadeDelay " + c.fadeDelay + ", fadeDone " + c.fadeDone + ", canPress " + c.canPress
                + ", controlMode " + c.controlMode + ", eventActive " + c.eventActive + ", visible "
                + GameCanvas.s_visible + ", last tick "
                + (System.currentTimeMillis() - c.frameStart) + " ms ago";
    }

    static void waitUntil(String what, long millis, BooleanSupplier condition) {
        waitUntil(what, millis, condition, () -> "");
    }

    /** Polls the condition; a timeout names what was awaited, followed by the given details. */
    private static void waitUntil(String what, long millis, BooleanSupplier condition, Supplier<String> details) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                fail("timed out waiting for " + what + details.get());
            }
            pause(20);
        }
    }

    /** Waits for a text box and returns its text. */
    String waitText() {
        waitFor("a text box", 8000, () -> canvas.engine.screenState == 2 && canvas.engine.text != null);
        return canvas.engine.text;
    }

    /** Presses 5, page by page, until the open text box has closed; returns its first page. */
    String closeText() {
        String first = waitText();
        String shown = first;
        while (true) {
            final String before = shown;
            display.keyPressed(key(Canvas.FIRE));
            waitFor("the text to move on", 3000,
                    () -> canvas.engine.screenState != 2 || canvas.engine.text != before);
            display.keyReleased(key(Canvas.FIRE));
            shown = canvas.engine.text;
            if (canvas.engine.screenState != 2 || shown == null || !before.endsWith(shown)) {
                return first;
            }
        }
    }

    /** Free roam with no fade, text or scripted walk running. */
    boolean roaming() {
        return GameCanvas.scene_state == 4096 && canvas.fadeHeight == 0 && canvas.engine.screenState == 0
                && canvas.controlMode == 3;
    }

    /** New Game from the title, through the story text and the opening lines on level 1. */
    void newGame() {
        fire();
        for (int i = 0; i < 4; i++) {
            closeText();
        }
        waitFor("the three-step walk to end", 5000, this::roaming);
    }

    /**
     * Walks (holding the key) until the condition holds; a text or a random battle on the way, or
     * a battle that starts as the walk ends, is closed or won, and the walk goes on.
     */
    void walkUntil(int gameAction, String what, BooleanSupplier condition) {
        walk(gameAction, what, condition);
        if ((GameCanvas.scene_state & 0xf000) == 8192) {
            waitFor("the battle", 5000, this::commandReady);
            winBattle();
        }
    }

    /**
     * Walks until the condition holds, which may be the start of a battle. The game drops a press
     * that comes while it runs an event, so when the hero has stood still for a second in free
     * roam, the key is pressed again, as a player would.
     */
    void walk(int gameAction, String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        display.keyPressed(key(gameAction));
        int x = -1;
        int y = -1;
        long still = 0;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                fail("timed out walking to " + what + "; " + state());
            }
            if (canvas.engine.screenState == 2 || (GameCanvas.scene_state & 0xf000) == 8192) {
                display.keyReleased(key(gameAction));
                if (canvas.engine.screenState == 2) {
                    closeText();
                } else {
                    waitFor("the battle", 5000, this::commandReady);
                    winBattle();
                }
                end = System.currentTimeMillis() + 20000;
                display.keyPressed(key(gameAction));
                x = -1;
            } else if (!roaming() || canvas.player.x != x || canvas.player.y != y) {
                x = canvas.player.x;
                y = canvas.player.y;
                still = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - still > 1000) {
                System.err.println("walking to " + what + ", the hero stood still: pressing again; " + state());
                display.keyReleased(key(gameAction));
                display.keyPressed(key(gameAction));
                x = -1;
            }
            pause(20);
        }
        display.keyReleased(key(gameAction));
        pause(150);
    }

    /** From level 1's start to the field (level 6), standing at its arrival point. */
    void goToField() {
        Player hero = canvas.player;
        walkUntil(Canvas.UP, "the row of the right gate", () -> hero.y <= 124);
        walkUntil(Canvas.RIGHT, "the field", () -> canvas.engine.lastLevelId == 6);
        waitFor("the fade to end", 5000, this::roaming);
    }

    /** Walks the field, clear of the mushrooms, until a random battle is ready for commands. */
    void findBattle() {
        findBattle(164);
    }

    /** Walks to the row y, then right and left along it until a random battle is ready. */
    void findBattle(int y) {
        Player hero = canvas.player;
        if (hero.y > y) {
            walk(Canvas.UP, "the battle row", () -> hero.y <= y || GameCanvas.scene_state != 4096);
        } else {
            walk(Canvas.DOWN, "the battle row", () -> hero.y >= y || GameCanvas.scene_state != 4096);
        }
        for (int i = 0; GameCanvas.scene_state == 4096 && i < 10; i++) {
            final int x = hero.x;
            walk(i % 2 == 0 ? Canvas.RIGHT : Canvas.LEFT, "a battle or a wall",
                    () -> GameCanvas.scene_state != 4096 || stoppedAt(x));
        }
        waitFor("the battle", 5000, this::commandReady);
    }

    private long movedAt;
    private int lastX = -1;

    private boolean stoppedAt(int start) {
        if (canvas.player.x != lastX) {
            lastX = canvas.player.x;
            movedAt = System.currentTimeMillis();
        }
        return lastX != start && System.currentTimeMillis() - movedAt > 600;
    }

    /** The battle waits for the hero's command: no animation, turn, menu or fade is running. */
    boolean commandReady() {
        GameCanvas c = canvas;
        return GameCanvas.scene_state == 8192 && c.fadeHeight == 0 && c.actionChosen == 0 && c.playerActed == 0
                && c.heroTimer == 0 && c.hitTimer == 0 && c.deathTimer == 0 && c.pauseMenu == 0
                && c.battlePhase == 0 && c.itemMenuOpen == 0 && c.engine.screenState == 0 && c.enemyCount > 0;
    }

    /** Attack (the first command), the target that many steps right of the first, confirm. */
    void attack(int target) {
        waitFor("the hero's command", 10000, this::commandReady);
        fire();
        fire();
        for (int i = 0; i < target; i++) {
            pressAction(Canvas.RIGHT);
        }
        fire();
    }

    /** Waits for the enemies' turn that follows the hero's action to end. */
    void waitForEnemies() {
        waitFor("the enemies' turn", 10000, () -> GameCanvas.scene_state != 8192 || commandReady()
                || canvas.enemyCount <= 0);
    }

    /** Attacks the first enemy until none is left, then closes the victory texts. */
    void winBattle() {
        defeatEnemies();
        closeTextsUntil(this::roaming);
    }

    /**
     * Attacks the first enemy until none is left. The fights of a walk or a quest are not about the
     * hero's HP, so before each command that the enemies' next blows could make his last, his HP is
     * filled: chance cannot end the game there.
     */
    void defeatEnemies() {
        while (GameCanvas.scene_state == 8192 && canvas.enemyCount > 0) {
            waitFor("the hero's command", 10000, this::commandReady);
            int blows = 0;
            for (int i = 0; i < canvas.enemyCount; i++) {
                blows += canvas.engine.enemyInfos[canvas.enemyTypes[i]].attack;
            }
            if (canvas.player.hp <= blows) {
                canvas.player.hp = canvas.player.maxHp;
            }
            attack(0);
            waitForEnemies();
        }
    }

    /** Closes every text box shown until the condition holds. */
    void closeTextsUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out closing texts", System.currentTimeMillis() < end);
            if (canvas.engine.screenState == 2) {
                closeText();
            }
            pause(20);
        }
    }

    /** At the exit prompt (opened by the last key), answers Yes (left) or No (right). */
    void answerExit(boolean yes) {
        waitFor("the exit prompt", 2000, () -> GameCanvas.scene_state == 32768);
        pressAction(yes ? Canvas.LEFT : Canvas.RIGHT);
        fire();
    }

    /** The strings the canvas draws now, read by painting it onto a recording Graphics. */
    List<String> screenText() {
        TextRecorder recorder = new TextRecorder();
        canvas.paint(recorder);
        return recorder.strings;
    }

    /** A Graphics that keeps the strings drawn on it and draws nothing. */
    static final class TextRecorder extends Graphics {
        final List<String> strings = new ArrayList<String>();

        public void drawString(String s, int x, int y, int anchor) {
            strings.add(s);
        }

        public void setFont(Font font) {
        }

        public void setColor(int rgb) {
        }

        public void setClip(int x, int y, int width, int height) {
        }

        public void drawImage(Image image, int x, int y, int anchor) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawRect(int x, int y, int width, int height) {
        }

        public void fillRect(int x, int y, int width, int height) {
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
