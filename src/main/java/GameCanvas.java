/*
 * Runs a small role-playing game on a 128 by 128 full-screen canvas. A thread in run calls
 * updateFrame about every 100 ms: it advances the current scene, applies the key action that
 * keyPressed left in the renderer, and asks for a repaint, after which paint draws the same scene.
 * scene_state packs the scene into its top hex digit, a one-frame setup or sub-screen into the
 * next digit, and the open field menu into the third, and the update, input and paint dispatchers
 * all switch on those digits. On the map the player walks, findTriggeredEvent and runEvent fire
 * scripted objects, and a step counter starts random battles; a battle keeps its enemies in
 * parallel arrays and ends by granting experience, gold, levels and drops. The inventory,
 * equipment, shop and save code all work on the items table and the player's base stats, which
 * applyStatBonuses turns into the stats used in play.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable so that run can be the game loop; the loop thread and the system's paint and key
 * callbacks all read and write the public fields below.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public Main mainMidlet;
    public SaveStore saveStore;
    /**
     * Set by the title's load choice and read once during the new-game setup step, after the data
     * tables exist, to decide whether loadGame overwrites the fresh state.
     */
    public boolean loadRequested;
    public static boolean runFlag = false;
    /**
     * hideNotify and showNotify write this on the system thread and run reads it on the loop
     * thread, hence volatile. Frames advance only while it is true; the run loop itself continues
     * while runFlag is true.
     */
    public static volatile boolean s_visible = false;
    public long lastTime;
    public Runtime runtime;
    public long oldtotal;
    public long frameStart;
    /**
     * Holds the map, entities, object tables, text and key decoding; most state changes here go
     * through it.
     */
    public LevelRenderer engine = null;
    public static int frameCount = 0;
    /**
     * While false, keyPressed discards the decoded key action. runEvent and the victory branch of
     * updateBattle clear it while they show their dialogs and set it back to true afterwards.
     */
    boolean canPress = true;
    public int noticeFlag;
    public int noticeTimer;
    /**
     * Hex digits of this value select the screen. scene_state & 0xf000 is the scene: 0x1000 map,
     * 0x2000 battle, 0x3000 title, 0x4000 logo, 0x5000 help, 0x6000 intro text, 0x8000 exit,
     * 0x9000 ending. & 0xf00 is a step within it, where 0x100 is a one-frame setup, and on the map
     * 0x200 is new-game setup, 0x300 status, 0x400 menu opening and 0x600 a yes/no prompt. & 0xf0
     * is the open field menu. Example: 4208 = 0x1070 is the map with the shop sell list open.
     */
    public static int scene_state;
    /**
     * 3 lets handleMoveKey move the player. 1 hands movement to updateAutoMove and skips
     * handleInput completely, so keys do nothing until the script sets it back to 3.
     */
    public int controlMode;
    public byte sel;
    public byte menuIndex;
    public byte choiceIndex;
    public byte choiceCount;
    public byte shopTab;
    public byte confirmIndex;
    public byte menuPage;
    Player player;
    public int walking = 0;
    /**
     * Direction last walked, as set by handleMoveKey: 1 up, 2 right, 3 down, 4 left. keyReleased,
     * hideNotify and the menu key map these to standing frames 6, 7, 1 and 8.
     */
    public int facing;
    /**
     * Steps left before a random battle. Every map load sets it to at least 6; only scroll steps
     * on certain levels count it down, and reaching 0 while eventActive is 0 calls startBattle.
     */
    public int encounterSteps;
    public int[][] spareTable;
    public int subtitleTimer = 0;
    public int phase = 0;
    public int spareIndex;
    /**
     * Starting inventory with one [id, count] row per row of items. Only the first two rows hold
     * anything, five of item 0 and five of item 2, which is why setup sets itemCount to 2.
     */
    public int[][] initialItems = {{0, 5}, {2, 5}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0},
            {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Inventory rows [item id, count]. Rows below itemCount are live, each id indexes
     * engine.itemInfos, and addItem keeps every count at 9 or less.
     */
    public int[][] items = new int[23][2];
    public int itemCount;
    public int[] shopItems;
    public int shopItemCount;
    public int listSize;
    /**
     * Gold. Battle rewards and sales cap it at 9999; a purchase subtracts the price only when
     * addItem accepts the item.
     */
    public int money;
    public int spareAmount;
    public int spareOffset;
    /**
     * scrollTop and cursor are shared by every list: items, equipment, shop, skills and the battle
     * item list. Each opener sets both to 0 and sets listSize before changing state, and the list
     * handlers keep cursor within 0 to listSize - 1.
     */
    public int scrollTop;
    public int cursor;
    public int statusPage = 0;
    public byte startFlag;
    public int helpPage;
    public int[] spareValues;
    public int keepHint;
    public int spareNumber;
    public byte hintFlag;
    public byte exitChoice;
    public int skillCount;
    /**
     * 1 while the battle pause menu is open. Up, down and confirm then move and choose menuIndex
     * instead of battle commands, and the help and exit screens go back to battle (8192) rather
     * than to the field menu.
     */
    public byte pauseMenu;
    /**
     * Steps left in the current scripted walk; updateAutoMove moves 6 pixels per step, one step a
     * frame.
     */
    public int autoSteps;
    /**
     * Height of the black bar drawn at the top and at the bottom, so 64 covers the whole 128-pixel
     * screen. A fade starts with fadeHeight 64 and fadeDelay 10: updateEvents waits 9 frames,
     * shrinks the bars by 10 a frame (64, 54, ... 4, -6), then clears all three fade fields on the
     * next frame, about 1.7 seconds in all. keyPressed ignores keys while fadeHeight or fadeDone
     * is non-zero.
     */
    public int fadeHeight;
    public int fadeDelay;
    /**
     * Set to 1 by drawFadeOverlay on any paint where fadeHeight is exactly 64. The teleport event
     * waits for it before loading the next map, and the end of a fade resets it.
     */
    public int fadeDone;
    /**
     * While non-zero, updateEvents does not look for triggered objects. The title's new-game
     * choice sets it, and the end of the next fade in updateEvents clears it.
     */
    public byte eventsBlocked;
    public String promptText;
    public int promptChoice;
    public int collectedCount;
    /**
     * 1 while the collection quest runs. questItemA counts toward 2 and questItemB toward 1; event
     * type 6 checks both and ends the quest. questDropA and questDropB are what the current battle
     * adds on victory, counted from the enemy kinds rolled at setup.
     */
    public int questActive;
    public int questItemA;
    public int questDropA;
    public int questItemB;
    public int questDropB;
    /**
     * Index of the current wave of the level-18 battle. Waves 0 to 4 are fought in turn, each
     * sized by WAVE_SIZES[bossWave], and it returns to 0 after the last.
     */
    public int bossWave;
    public int battleMap;
    public int targetIndex;
    public int enemyCount;
    public int prevEnemyCount;
    public int attackerIndex;
    public int spareY;
    public int initialEnemyCount;
    /**
     * Enemy layout. enemyPos, markerPos and cursorPos hold x, y pairs with enemy i at 2i and 2i +
     * 1; enemySlots and usedSlots hold the stand slot, 0 to 3, picked for each enemy by
     * placeEnemies.
     */
    public int[] enemyPos = new int[20];
    public int[] enemySlots = new int[20];
    public int[] cursorPos = new int[20];
    public int[] markerPos = new int[20];
    public int[] usedSlots = new int[20];
    public int actionChosen;
    public int commandIndex;
    /**
     * Battle command stage used by handleBattleKey: 0 picking a command, 1 picking attack or
     * skill, 2 picking an attack target, 3 browsing skills, 4 picking a skill target. It is 5 only
     * during the castSkill call, which sets it back to 0.
     */
    public int battlePhase;
    /**
     * Frames left in the player's hit animation. attackEnemy and castSkill set it to 5,
     * updateBattle counts it down, and drawBattleSprites removes a dead target on the paint where
     * it reads 1.
     */
    public int hitTimer;
    /**
     * Frames of the hero's reaction to an enemy attack: 5 after damage, 10 after a miss.
     * updateBattle counts it down, and the next enemy only attacks once it is back to 0.
     */
    public int heroTimer;
    public int hitEnemy;
    public byte enemyBusy;
    /**
     * 0 for normal actions, 1 while an area skill is being aimed so every enemy gets a marker, 2
     * while the area hit plays so drawBattleSprites takes its area path.
     */
    public byte skillMode;
    /**
     * 1 from the moment the player acts until every enemy has attacked back; drawBattleSprites
     * then resets it to 0 and the next turn begins.
     */
    public byte playerActed;
    public int spareWidth;
    /**
     * Room for five enemies. In a fight only indices below enemyCount are alive, and enemyTypes[i]
     * indexes engine.enemyInfos for their stats, rewards and sprite.
     */
    public int[] enemyHp = new int[5];
    public int[] enemyMaxHp = new int[5];
    public int deathTimer;
    /**
     * x, y pairs of enemies killed by an area skill, kept for their sinking animation. A zero x
     * marks an unused pair.
     */
    public int[] deathPos = new int[10];
    /**
     * Percent chance to flee: tryEscape succeeds when randomInt(10) * 10 is below it, so with 20 a
     * roll of 0 or 1 passes. It is 0 in the scripted single-enemy fight and 100 once the level-18
     * fight is accepted.
     */
    public int escapeChance;
    /**
     * Defense added by the Defend command: 30, subtracted in the enemy damage formula.
     * updateBattle clears it once the turn is over.
     */
    public int guardBonus;
    public int[] enemyTypes = new int[5];
    public byte attackChoice;
    /**
     * Map to return to after a battle, copied from lastLevelId when the first wave of a fight is
     * set up.
     */
    public byte returnLevel;
    public byte missVisible;
    /**
     * missFrame runs from 0 to 5 over five paints, lifting the Miss text one pixel a paint, then
     * drawMiss hides it. It starts at 5 so no text shows before the first miss.
     */
    public byte missFrame = 5;
    public int missX;
    public int missY;
    public int freezeEntities;
    /**
     * While non-zero, the map ignores movement keys, stops updating entities and drawScene draws
     * nothing.
     */
    public int inputLocked;
    public byte spareFlag;
    public int spareCount;
    /**
     * While warpFrames is positive, each map frame forces the player's animation to
     * spawnPoints[warpIndex][0] and counts warpFrames down.
     */
    public int warpIndex;
    public int cutsceneStep;
    /**
     * Story progress. Random encounters on levels 13 and 14 count steps only at stage 5; a
     * level-14 message moves stage 0 to 3, and the teleport event turns stage 4 into 5.
     */
    public int storyStage;
    public int warpFrames;
    /**
     * Which script updateAutoMove runs: 1 a short walk up, 2 the multi-part path after the
     * scripted battle, 0 none. The teleport event sets 3 at story stage 3.
     */
    public int autoMoveMode;
    public int itemMenuOpen;
    public int standFrame;
    /**
     * 0 for random battles; 1 for the scripted single-enemy fight; 2 after winning that fight,
     * until the end of the next fade starts the walking cutscene and sets 3.
     */
    public int battleMode;
    /**
     * 0 or 1, choosing which ending line drawEndingText shows; player death sets 1.
     */
    public int endingType;
    public int endingTimer;
    /**
     * saveRequested and promptAction record what a yes answer in the prompt (0x600) does: save the
     * game, or set a level's progress flag.
     */
    public int saveRequested;
    public int promptAction;
    /**
     * Entity index of each item picked up on level 6, in pickup order, saved with the game.
     */
    public int[] collectedIds = new int[5];
    public int[] cameraPos = new int[2];
    /**
     * Last width of the player's HP bar, reused by drawHpBars when its formula would give more
     * than 50 pixels.
     */
    public int hpBarWidth;
    /**
     * 1 while a touch-triggered object is running; random battles wait until it is 0, and most
     * event types clear it at their end.
     */
    public int eventActive;
    public int logoTimer;
    Image logo;
    Image spareImage;
    Image frameImage;
    Image commandImage;
    Image heroImage;
    Image hitImage;
    Image slashImage;
    /**
     * Enemy battle images. drawSprite maps sprite kinds 2 and 3 to indices 0 and 1, and kinds 6 to
     * 8 to indices 4 to 6.
     */
    Image[] enemyImages = new Image[7];
    Image titleImage;

    public GameCanvas(Main mainMidlet) {
        this.mainMidlet = mainMidlet;
        // The renderer is given this canvas, so both objects read each other's state.
        engine = new LevelRenderer(this);
        engine.lastLevelId = 1;
        // The game starts in the logo scene. logoTimer 31 makes updateLogo show two images and
        // reach the title after 31 frames, about 3 seconds at 100 ms a frame.
        scene_state = 16384;
        logoTimer = 31;
        startFlag = 0;
        // Free walking is the default control mode.
        controlMode = 3;
        menuIndex = 0;
        menuPage = 0;
        bossWave = 0;
        storyStage = 0;
        spareTable = new int[10][3];
        canPress = true;
        // Saving and loading always use slot 1 of this store.
        saveStore = new SaveStore("Game0027");
        runFlag = true;
        s_visible = true;
        runtime = Runtime.getRuntime();
    }

    /**
     * One game tick. During a scripted walk it updates every entity, moves the player and checks
     * events, but skips handleInput. Otherwise the scene digit picks an update routine and
     * handleInput then consumes the key action decoded since the last tick. A repaint is requested
     * every tick; in the plain map state serviceRepaints makes the paint finish before the tick
     * ends.
     */
    public void updateFrame() {
        if (controlMode == 1) {
            // 自动行走（过场）模式
            for (int i = 0; i < engine.entityCount; i++) {
                engine.updateEntity(i);
            }
            // Mode 2 walks long paths, so the camera is re-centred on every step; mode 1 only
            // walks 3 steps and leaves the camera alone.
            if (autoMoveMode == 2) {
                centerCamera();
            }
            updateAutoMove();
            updateEvents();
        } else {
            switch (scene_state & 0xf000) {
                case 4096:
                    switch (scene_state & 0xf00) {
                        case 0:
                            // updateEvents sets cutsceneStep 1 at the end of the fade that follows
                            // the scripted battle; the map then starts the 20-step walk and gives
                            // control to updateAutoMove.
                            if (cutsceneStep == 1) {
                                autoSteps = 20;
                                controlMode = 1;
                                centerCamera();
                                return;
                            }
                            if (inputLocked == 0) {
                                // On levels 1, 9, 12 and 14 every entity is updated; on other
                                // levels only entity 0, the player.
                                if (engine.lastLevelId != 1 && engine.lastLevelId != 9 && engine.lastLevelId != 12
                                        && engine.lastLevelId != 14) {
                                    engine.updateEntity(0);
                                } else {
                                    for (int i = 0; i < engine.entityCount; i++) {
                                        engine.updateEntity(i);
                                    }
                                }
                                // Keeps the player's frame pinned to the spawn frame for
                                // warpFrames ticks.
                                if (warpFrames > 0) {
                                    engine.setEntityFrame(0, engine.spawnPoints[warpIndex][0]);
                                    warpFrames--;
                                }
                            }
                            updateEvents();
                            // 步数用完后遇敌
                            if (encounterSteps == 0 && eventActive == 0) {
                                // eventActive holds this off while a touch event is running.
                                // startBattle starts a fade and sets the battle setup state, so
                                // the next tick builds the fight.
                                startBattle();
                            }
                            break;
                        case 256:
                            // Map load step (0x1100), reached after new-game setup, after battles
                            // and after a successful escape. The encounter count is re-rolled on
                            // every load.
                            engine.loadLevel(engine.lastLevelId);
                            centerCamera();
                            // Math.abs plus the floor of 6 keep the count at 6 or more: a roll of
                            // 3 becomes 6, a roll of 8 stays 8.
                            encounterSteps = Math.abs(engine.randomInt(10));
                            if (encounterSteps < 6) {
                                encounterSteps = 6;
                            }
                            // The frame image is loaded once and then reused by every menu, list
                            // and prompt.
                            if (frameImage == null) {
                                frameImage = engine.images.load("kuang1");
                            }
                            // Returning from the scripted battle (battleMode 2) faces the player
                            // up with standing frame 6 for the cutscene; otherwise the frame from
                            // the last walk is restored.
                            if (battleMode == 2) {
                                facing = 0;
                                engine.setEntityFrameIfChanged(0, 6);
                            } else {
                                engine.setEntityFrameIfChanged(0, standFrame);
                            }
                            // The load runs only once; play continues in the plain map state.
                            scene_state = 4096;
                            break;
                        case 512:
                            {
                                // New-game and load setup (0x1200). The inventory is reset from
                                // initialItems first, so a load that follows overwrites only the
                                // rows it stores.
                                for (int i = 0; i < initialItems.length; i++) {
                                    items[i][0] = initialItems[i][0];
                                    items[i][1] = initialItems[i][1];
                                }
                                // Progress, gold, quests, skills and escape chance go back to
                                // their starting values before any save data is read.
                                eventActive = 0;
                                itemCount = 2;
                                money = 0;
                                questItemA = 0;
                                questItemB = 0;
                                storyStage = 0;
                                facing = 0;
                                skillCount = 0;
                                cutsceneStep = 0;
                                battleMode = 0;
                                standFrame = 6;
                                spareImage = null;
                                titleImage = null;
                                escapeChance = 20;
                                engine.lastLevelId = 1;
                                engine.groupImages = null;
                                engine.tileImages = null;
                                engine.entities = null;
                                // Old level images and entities are dropped before the config is
                                // parsed so that the collector can reclaim them.
                                System.gc();
                                // levelStrings holds DIALOG_TEXTS[17] only while loadLevelHeader
                                // parses the config, and is cleared straight after.
                                engine.levelStrings = GameConstants.DIALOG_TEXTS[17];
                                InputStream is = getClass().getResourceAsStream("sce/config.sce");
                                // Fixed table sizes: 40 items, 14 enemy kinds and 14 skills; the
                                // config loaded next fills them.
                                engine.itemInfos = new TextBlock[40];
                                engine.enemyInfos = new AnimationData[14];
                                engine.skillInfos = new DialogLine[14];
                                engine.loadLevelHeader(is);
                                engine.levelStrings = null;
                                // 100 map objects and their flags. Every flag starts at -1, a
                                // value at which findTriggeredEvent never fires an object;
                                // loadGame later overwrites flags 40 to 99.
                                engine.objects = new BattleStats[100];
                                engine.objectFlags = new byte[100];
                                for (int i = 0; i < 100; i++) {
                                    engine.objectFlags[i] = -1;
                                }
                                walking = 0;
                                // Entity 0 from the config is the player. player has to be set
                                // here, before loadGame and applyStatBonuses, which write through
                                // it.
                                player = (Player) engine.entities[0];
                                // Counts the skills whose required level the player already has;
                                // handleListKey and the battle skill list show only the first
                                // skillCount entries.
                                for (int i = 0; i < engine.skillInfoCount; i++) {
                                    if (player.level >= engine.skillInfos[i].requiredLevel) {
                                        skillCount++;
                                    }
                                }
                                // Loading runs after the defaults so that any value missing from
                                // the save keeps its new-game setting.
                                if (loadRequested) {
                                    loadGame();
                                }
                                // Turns the base stats, new or loaded, plus equipment into the
                                // stats used in play.
                                applyStatBonuses();
                                // 0x1100 loads lastLevelId on the next tick while the fade started
                                // on the title is still running.
                                scene_state = 4352;
                                break;
                            }
                        case 1024:
                            // 0x1400, set by the menu key, becomes 0x1010 so that handleMenuKey
                            // gets the next key.
                            scene_state = 4112;
                            break;
                        default:
                            break;
                    }
                    break;
                case 8192:
                    updateBattle();
                    break;
                case 12288:
                    updateTitle();
                    break;
                case 16384:
                    updateLogo();
                    break;
                case 20480:
                    updateHelp();
                    break;
                case 24576:
                    updateStart();
                    break;
                case 32768:
                    updateExit();
                    break;
                case 36864:
                    // 结局画面计时，结束后释放资源回到标题
                    if (endingTimer > 0) {
                        // The ending screen stays for endingTimer ticks, 10 when it is set, about
                        // one second.
                        endingTimer--;
                        break;
                    }
                    // After the timer, battle and map images are dropped and the title loads again
                    // (12544 = 0x3100) with the title choice reset to 0.
                    commandImage = null;
                    heroImage = null;
                    hitImage = null;
                    slashImage = null;
                    enemyImages[0] = null;
                    enemyImages[1] = null;
                    enemyImages[4] = null;
                    enemyImages[5] = null;
                    enemyImages[6] = null;
                    engine.tileImages = null;
                    engine.imageNames = null;
                    engine.tileMap = null;
                    sel = 0;
                    scene_state = 12544;
                    break;
                default:
                    break;
            }
            // Input is handled after the scene update, so a key acts on the state the update left.
            handleInput();
        }
        repaint();
        // Only the plain map state forces the paint to complete inside the tick.
        if (scene_state == 4096) {
            serviceRepaints();
        }
        frameCount++;
    }

    /**
     * Runs at most one triggered object per call and advances the shared fade. The fade branches
     * act only on a fade that is closing: while fadeDelay is above 1 they only count down; at 1
     * the bars shrink by 10; once fadeHeight is negative the fade, eventActive and eventsBlocked
     * are all cleared. A fade that is still growing has fadeDelay 0 and is left alone here.
     */
    public void updateEvents() {
        // Object scanning pauses while events are blocked, but the fade below keeps running so
        // that the block can end.
        if (eventsBlocked == 0) {
            int eventIndex = findTriggeredEvent();
            if (eventIndex >= 0) {
                runEvent(eventIndex);
            }
        }
        if (fadeDelay > 1) {
            fadeDelay--;
        } else if (fadeHeight > 0 && fadeDelay == 1) {
            // With fadeDelay at 1, the bars shrink 10 pixels a tick: 64 reaches -6 after 7 ticks.
            fadeHeight -= 10;
        } else if (fadeHeight < 0) {
            // End of a fade: events are unblocked and key input works again, since keyPressed
            // waits for fadeHeight and fadeDone to both be 0.
            eventActive = 0;
            eventsBlocked = 0;
            fadeHeight = 0;
            fadeDelay = 0;
            fadeDone = 0;
            // The first fade after winning the scripted battle starts the walking cutscene:
            // cutsceneStep 1 with autoMoveMode 2, object flag 49 set to 1, and battleMode 3 so the
            // cutscene starts only once.
            if (battleMode == 2) {
                cutsceneStep = 1;
                autoMoveMode = 2;
                engine.objectFlags[49] = 1;
                battleMode = 3;
            }
            // Step 3 of the walking cutscene waits for a fade; its end moves the script to step 4
            // with 6 steps, facing frame 4.
            if (cutsceneStep == 3) {
                cutsceneStep++;
                autoSteps = 6;
                engine.setEntityFrameIfChanged(0, 4);
            }
        }
    }

    /**
     * logoTimer starts at 31: the first call makes it 30 and loads the first image, the image
     * changes at 10, and at 0 the image is dropped, the collector is asked to run, and the title
     * load state 12544 (0x3100) follows.
     */
    protected void updateLogo() {
        if (logoTimer > 0) {
            logoTimer--;
        }
        if (logoTimer == 30) {
            logo = engine.images.load("Logo1");
        } else if (logoTimer == 10) {
            logo = engine.images.load("Logo3");
        }
        repaint();
        if (logoTimer == 0) {
            logo = null;
            System.gc();
            scene_state = 12544;
        }
    }

    /**
     * Title setup step: loads the title picture once and moves to the title screen, where
     * handleTitleKey takes over.
     */
    protected void updateTitle() {
        switch (scene_state & 0xf00) {
            case 256:
                titleImage = engine.images.load("title");
                walking = 1;
                scene_state = 12288;
                break;
            default:
                break;
        }
    }

    /**
     * Help setup step: opens page 0 and points levelStrings at the help text, which drawHelp reads
     * five lines at a time.
     */
    protected void updateHelp() {
        switch (scene_state & 0xf00) {
            case 256:
                helpPage = 0;
                engine.levelStrings = GameConstants.DIALOG_TEXTS[16];
                scene_state = 20480;
                break;
            default:
                break;
        }
    }

    /**
     * Intro text step. The game thread sleeps 3 seconds while the text painted by drawStart stays
     * up, then a fade into new-game setup (4608 = 0x1200) starts. keyPressed discards keys in this
     * scene.
     */
    protected void updateStart() {
        switch (scene_state & 0xf00) {
            case 0:
                LevelRenderer.sleep(3000);
                scene_state = 4608;
                fadeHeight = 64;
                fadeDelay = 10;
                break;
            default:
                break;
        }
    }

    protected void updateExit() {
        switch (scene_state & 0xf00) {
            case 0:
                // Only reached from the title, where menuIndex is 0: the goodbye text stays up for
                // 3 seconds, then the MIDlet is destroyed. From the field menu or the battle pause
                // menu menuIndex is above 0, and the screen waits for handleExitKey.
                if (menuIndex == 0) {
                    LevelRenderer.sleep(3000);
                    mainMidlet.destroyApp(true);
                }
                break;
            case 256:
                scene_state = 32768;
                break;
            default:
                break;
        }
    }

    /**
     * Battle tick. Step 0x100 builds a fight; step 0 counts down animation timers, updates effect
     * entities, and checks for victory and defeat. The player's actions are applied in
     * handleBattleKey and the enemies' attacks in drawBattleSprites.
     */
    protected void updateBattle() {
        switch (scene_state & 0xf00) {
            case 0:
                // heroTimer counts down to 1 and is then zeroed, so a value of 5 shows the hero's
                // reaction for 4 ticks.
                if (heroTimer > 1) {
                    heroTimer--;
                } else {
                    // After an item, Defend or a failed escape, once every timer is idle and the
                    // enemy turn is over, actionChosen is cleared so the command icons return with
                    // the first command selected.
                    if (deathTimer == 0 && targetIndex == 0 && playerActed == 0 && enemyBusy == 0 && actionChosen == 1
                            && battlePhase == 0) {
                        actionChosen = 0;
                        commandIndex = 0;
                    }
                    heroTimer = 0;
                }
                // The area-hit mode ends once both the hit and death animations are over.
                if (deathTimer <= 0 && hitTimer <= 0 && skillMode == 2) {
                    skillMode = 0;
                }
                // hitTimer counts down every tick; once it reaches 0 no enemy is marked as being
                // hit.
                if (hitTimer > 0) {
                    hitTimer--;
                } else {
                    if (deathTimer <= 0) {
                        hitTimer = 0;
                    }
                    hitEnemy = 0;
                }
                // The Defend bonus lasts through the enemy turn and is dropped once the player may
                // act again.
                if (targetIndex == 0 && playerActed == 0) {
                    guardBonus = 0;
                }
                // Index 0 is skipped; only entities from index 1 up are animated in battle.
                if (freezeEntities == 0) {
                    for (int i = 1; i < engine.entityCount; i++) {
                        engine.updateEntity(i);
                    }
                }
                updateEvents();
                // 敌人全灭：结算经验、金钱、升级和掉落
                if (enemyCount <= 0 && hitTimer == 0 && playerActed == 0) {
                    // Victory runs when no enemy is left, the last hit animation has ended and the
                    // enemy turn is over. Keys are discarded while the result dialogs show.
                    canPress = false;
                    // The level-18 fight gives no rewards; it moves on to the next wave instead.
                    if (engine.lastLevelId != 18) {
                        engine.showMenu(GameConstants.MENU_TEXTS[6][0], 1, 1, 2);
                        // Rewards add up over initialEnemyCount, the count at the start of the
                        // fight, because enemyCount is 0 by now.
                        int expGained = 0;
                        int goldGained = 0;
                        for (int i = 0; i < initialEnemyCount; i++) {
                            expGained += engine.enemyInfos[enemyTypes[i]].expReward;
                            goldGained += engine.enemyInfos[enemyTypes[i]].goldReward;
                        }
                        player.experience += expGained;
                        money += goldGained;
                        if (money > 9999) {
                            money = 9999;
                        }
                        engine.showMenu(GameConstants.MENU_TEXTS[6][1] + expGained + "," + GameConstants.MENU_TEXTS[7][5]
                                + goldGained, 2, 1, 2);
                        // Each level needs 16 + 126 * (level - 1) / 10 more experience than the
                        // last. Example with experience 50, levelExp 0 at level 1: 50 - 0 - 16 =
                        // 34 >= 0, so level 2 and levelExp 16; 50 - 16 - 16 = 18 >= 12, so level 3
                        // and levelExp 44; 50 - 44 - 16 = -10 < 25 stops the loop. Several levels
                        // can be gained from one battle.
                        while (player.experience - player.levelExp - 16 >= 126 * (player.level - 1) / 10) {
                            player.levelExp += 16 + 126 * (player.level - 1) / 10;
                            player.level++;
                            String message = "" + GameConstants.MENU_TEXTS[6][2] + player.level;
                            // HP gain is half the range plus randomInt over half the range plus
                            // one, and the range grows every 10 levels. At level 3 the range is 6,
                            // so the gain is 3 plus randomInt(4). HP and MP are refilled to the
                            // new maximum.
                            int hpRange = (player.level / 10 + 1) * 6;
                            int hpGain = (hpRange >> 1) + engine.randomInt((hpRange >> 1) + 1);
                            player.baseMaxHp += hpGain;
                            player.hp = player.baseMaxHp;
                            message = message + GameConstants.MENU_TEXTS[6][3] + player.baseMaxHp;
                            // MP range at level 3 is 3, so the gain is 1 plus randomInt(3).
                            int mpRange = (player.level / 10 + 1) * 3;
                            int mpGain = mpRange / 3 + engine.randomInt(mpRange / 3 * 2 + 1);
                            player.baseMaxMp += mpGain;
                            player.mp = player.baseMaxMp;
                            message = message + GameConstants.MENU_TEXTS[6][4] + player.baseMaxMp;
                            // Attack, defense, luck and evasion ranges grow every 20 levels
                            // instead of every 10: below level 20, attack and evasion gain 2 plus
                            // randomInt(3), defense and luck gain 1 plus randomInt(2).
                            int attackRange = (player.level / 20 + 1) * 4;
                            int attackGain = (attackRange >> 1) + engine.randomInt((attackRange >> 1) + 1);
                            player.baseAttack += attackGain;
                            message = message + GameConstants.MENU_TEXTS[6][5] + player.baseAttack;
                            int defenseRange = (player.level / 20 + 1) * 2;
                            int defenseGain = (defenseRange >> 1) + engine.randomInt((defenseRange >> 1) + 1);
                            player.baseDefense += defenseGain;
                            message = message + GameConstants.MENU_TEXTS[6][6] + player.baseDefense;
                            int luckRange = (player.level / 20 + 1) * 2;
                            int luckGain = (luckRange >> 1) + engine.randomInt((luckRange >> 1) + 1);
                            player.baseLuck += luckGain;
                            message = message + GameConstants.MENU_TEXTS[6][7] + player.baseLuck;
                            int evasionRange = (player.level / 20 + 1) * 4;
                            int evasionGain = (evasionRange >> 1) + engine.randomInt((evasionRange >> 1) + 1);
                            player.baseEvasion += evasionGain;
                            message = message + GameConstants.MENU_TEXTS[6][8] + player.baseEvasion;
                            // 学会新技能
                            for (int skill = skillCount; skill < engine.skillInfoCount; skill++) {
                                // Starting at skillCount keeps the skill list a prefix of
                                // skillInfos: each newly reached requirement adds one, and its
                                // name joins the level-up message.
                                if (player.level >= engine.skillInfos[skill].requiredLevel) {
                                    skillCount++;
                                    message = message + GameConstants.MENU_TEXTS[6][10] + engine.skillInfos[skill].name;
                                }
                            }
                            engine.showMenu(message, 3, 1, 2);
                            // Recomputed after every level so the equipment bonuses sit on top of
                            // the new base stats.
                            applyStatBonuses();
                        }
                        String dropText = GameConstants.MENU_TEXTS[6][11];
                        // One row per starting enemy is enough, since the rows merge equal item
                        // ids and each row holds [item id, count].
                        int[][] drops = new int[initialEnemyCount][2];
                        for (int i = 0; i < initialEnemyCount; i++) {
                            int length = engine.enemyInfos[enemyTypes[i]].dropChances.length;
                            for (int j = 0; j < length; j++) {
                                if (engine.randomChance(engine.enemyInfos[enemyTypes[i]].dropChances[j])) {
                                    // Each successful drop roll first looks for a row with the
                                    // same id, adding to its count, and otherwise takes the first
                                    // row still at count 0.
                                    for (int k = 0; k < initialEnemyCount; k++) {
                                        if (drops[k][0] == engine.enemyInfos[enemyTypes[i]].dropItems[j]) {
                                            drops[k][1]++;
                                            break;
                                        }
                                        if (drops[k][1] == 0) {
                                            drops[k][0] = engine.enemyInfos[enemyTypes[i]].dropItems[j];
                                            drops[k][1]++;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Each merged drop goes into the inventory through addItem, so stacks stay
                        // capped at 9.
                        for (int i = 0; i < initialEnemyCount; i++) {
                            if (drops[i][1] > 0) {
                                dropText = dropText + engine.itemInfos[drops[i][0]].name + " " + drops[i][1];
                                addItem(engine.itemInfos[drops[i][0]].itemType, drops[i][1]);
                            }
                        }
                        // compareTo is positive only when text has been added after the prefix, so
                        // the drop dialog appears only if something dropped.
                        if (dropText.compareTo(GameConstants.MENU_TEXTS[6][11]) > 0) {
                            engine.showMenu(dropText, 3, 1, 2);
                        }
                        // Quest counters grow by the drops counted at setup but stop adding once
                        // they reach their targets of 2 and 1.
                        if (questActive == 1) {
                            if (questItemA < 2) {
                                questItemA += questDropA;
                            }
                            if (questItemB < 1) {
                                questItemB += questDropB;
                            }
                        }
                        // Battle images are dropped before going back to the map.
                        commandImage = null;
                        heroImage = null;
                        hitImage = null;
                        slashImage = null;
                        enemyImages[0] = null;
                        enemyImages[1] = null;
                        enemyImages[4] = null;
                        enemyImages[5] = null;
                        enemyImages[6] = null;
                        fadeHeight = 64;
                        fadeDelay = 10;
                        // A random battle returns to the saved map. The scripted fight instead
                        // places the player at (157, 200) on level 1 and sets battleMode 2, so
                        // that the next fade starts the cutscene.
                        if (battleMode == 0) {
                            engine.lastLevelId = returnLevel;
                        } else {
                            player.x = 157;
                            player.y = 200;
                            engine.lastLevelId = 1;
                            battleMode = 2;
                        }
                        battleMap = 0;
                        // 0x1100 reloads the map on the next tick, behind the fade started above.
                        scene_state = 4352;
                    } else {
                        // Waves 0 to 3 lead straight into the setup of the next wave; bossWave is
                        // still above 0, so returnLevel keeps the map the fight began on.
                        if (bossWave < 4) {
                            bossWave++;
                            scene_state = 8448;
                            fadeHeight = 64;
                            fadeDelay = 10;
                        } else {
                            commandImage = null;
                            heroImage = null;
                            hitImage = null;
                            slashImage = null;
                            enemyImages[0] = null;
                            enemyImages[1] = null;
                            enemyImages[4] = null;
                            enemyImages[5] = null;
                            enemyImages[6] = null;
                            // After the fifth wave, escapeChance goes back to 20, four story flags
                            // are written, and play returns to the map the fight began on.
                            escapeChance = 20;
                            engine.objectFlags[63] = 2;
                            engine.objectFlags[55] = 2;
                            engine.objectFlags[56] = 1;
                            engine.objectFlags[44] = 1;
                            bossWave = 0;
                            engine.lastLevelId = returnLevel;
                            scene_state = 4352;
                        }
                        fadeHeight = 64;
                        fadeDelay = 10;
                    }
                    canPress = true;
                }
                // Checked every tick, even on the victory tick: reaching 0 HP goes to the ending
                // scene with ending type 1.
                if (player.hp <= 0) {
                    endingType = 1;
                    endingTimer = 10;
                    scene_state = 36864;
                }
                break;
            case 256:
                // returnLevel is taken only on the first wave, since later waves start while
                // lastLevelId is already the battle map.
                if (bossWave == 0) {
                    returnLevel = engine.lastLevelId;
                }
                engine.tileImages = null;
                engine.imageNames = null;
                // The battle background is a level of its own, loaded with the scroll reset to 0.
                engine.loadLevel(battleMap);
                engine.scrollX = 0;
                engine.scrollY = 0;
                itemMenuOpen = 0;
                commandImage = engine.images.load("ZD");
                heroImage = engine.images.load("Action1");
                hitImage = engine.images.load("xg2");
                slashImage = engine.images.load("xg1");
                // Enemy images depend on the map the fight came from: levels 6 and 9 load indices
                // 0 and 1, level 1 loads index 4, level 14 loads indices 5 and 6.
                if (returnLevel != 6 && returnLevel != 9) {
                    if (returnLevel == 1) {
                        enemyImages[4] = engine.images.load("Action8");
                    } else if (returnLevel == 14) {
                        enemyImages[5] = engine.images.load("Action6");
                        enemyImages[6] = engine.images.load("Action7");
                    }
                } else {
                    enemyImages[0] = engine.images.load("Action2");
                    enemyImages[1] = engine.images.load("Action3");
                }
                // The count is random, with 0 replaced by 2. Level 18 takes the count for each
                // wave from WAVE_SIZES, and battleMode 1 always fights a single enemy. The count
                // must stay at most 4 for placeEnemies.
                if (engine.lastLevelId != 18) {
                    enemyCount = engine.randomInt(5);
                    if (enemyCount == 0) {
                        enemyCount = 2;
                    }
                } else {
                    enemyCount = GameConstants.WAVE_SIZES[bossWave];
                }
                // The scripted fight always has exactly one enemy.
                if (battleMode == 1) {
                    enemyCount = 1;
                }
                // Kept for the reward and drop totals, which run after enemyCount has reached 0.
                initialEnemyCount = enemyCount;
                // -1 means no enemy has attacked yet this turn; drawBattleSprites increments it
                // before each attack.
                attackerIndex = -1;
                placeEnemies();
                // Clears the death positions used by the area-hit animation.
                for (int i = 0; i < 5; i++) {
                    deathPos[i * 2] = 0;
                    deathPos[i * 2 + 1] = 0;
                }
                skillMode = 0;
                deathTimer = 0;
                actionChosen = 0;
                battlePhase = 0;
                enemyBusy = 0;
                targetIndex = 0;
                hitTimer = 0;
                heroTimer = 0;
                playerActed = 0;
                questDropA = 0;
                questDropB = 0;
                // Random battles roll each enemy's kind: on level 14 all use kind 1, elsewhere
                // randomInt over enemyInfoCount. Each HP starts at that kind's maxHp.
                if (battleMode == 0) {
                    for (int i = 0; i < enemyCount; i++) {
                        if (returnLevel == 5) {
                            enemyTypes[i] = 0;
                        }
                        if (returnLevel == 14) {
                            enemyTypes[i] = 1;
                        } else {
                            enemyTypes[i] = engine.randomInt(engine.enemyInfoCount);
                        }
                        // Enemies with sprite kind 2 or 3 count toward the quest drops, but only
                        // while that counter is below its target.
                        if (engine.enemyInfos[enemyTypes[i]].spriteKind == 2 && questItemA < 2) {
                            questDropA++;
                        }
                        if (engine.enemyInfos[enemyTypes[i]].spriteKind == 3 && questItemB < 1) {
                            questDropB++;
                        }
                        enemyHp[i] = engine.enemyInfos[enemyTypes[i]].maxHp;
                        enemyMaxHp[i] = enemyHp[i];
                    }
                } else {
                    // The scripted fight cannot be fled and uses enemy kind 0.
                    escapeChance = 0;
                    enemyTypes[0] = 0;
                    enemyHp[0] = engine.enemyInfos[enemyTypes[0]].maxHp;
                    enemyMaxHp[0] = enemyHp[0];
                }
                scene_state = 8192;
                break;
            default:
                break;
        }
    }

    /**
     * Centers the 128x128 view on the player position, x and y, and
     * clamps it to the map. A map smaller than the screen gets a negative scroll that centers it:
     * a map 96 pixels wide gives (96 - 128) >> 1 = -16. cameraPos keeps a copy of the result.
     */
    protected void centerCamera() {
        if (engine.layerWidths[0] << engine.tileShiftX >= 128) {
            engine.scrollX = player.x - 64;
            if (engine.scrollX < 0) {
                engine.scrollX = 0;
            }
            if (engine.scrollX > (engine.layerWidths[0] << engine.tileShiftX) - 128) {
                engine.scrollX = (engine.layerWidths[0] << engine.tileShiftX) - 128;
            }
        } else {
            engine.scrollX = (engine.layerWidths[0] << engine.tileShiftX) - 128 >> 1;
        }
        if (engine.layerHeights[0] << engine.tileShiftY >= 128) {
            engine.scrollY = player.y - 64;
            if (engine.scrollY < 0) {
                engine.scrollY = 0;
            }
            if (engine.scrollY > (engine.layerHeights[0] << engine.tileShiftY) - 128) {
                engine.scrollY = (engine.layerHeights[0] << engine.tileShiftY) - 128;
            }
        } else {
            engine.scrollY = (engine.layerHeights[0] << engine.tileShiftY) - 128 >> 1;
        }
        cameraPos[0] = engine.scrollX;
        cameraPos[1] = engine.scrollY;
    }

    /**
     * Applies map object index, chosen by findTriggeredEvent. Its eventType picks the action: show
     * an entity's text, open a shop, teleport, run a scripted message, check the quest, or offer a
     * save. After that the object's flag lists are applied, and on level 6 the pickup counter is
     * tied to the entity that was collected.
     */
    protected void runEvent(int index) {
        // Keys are discarded while this event's dialogs run.
        canPress = false;
        switch (engine.objects[index].eventType) {
            case 1:
                // Type 1 shows the linked entity's name string as a dialog, unless it is null or
                // empty.
                if (engine.entities[engine.objects[index].entityIndex].name != null
                        && !engine.entities[engine.objects[index].entityIndex].name.equals("")) {
                    engine.showMenu(engine.entities[engine.objects[index].entityIndex].name, 2, 2, 2);
                }
                eventActive = 0;
                break;
            case 2:
                // Type 2 copies the object's stock into shopItems and opens the shop's top choice
                // (4192 = 0x1060) with two options.
                shopItemCount = engine.objects[index].shopItems.length;
                shopItems = new int[shopItemCount];
                for (int i = 0; i < shopItemCount; i++) {
                    shopItems[i] = engine.objects[index].shopItems[i];
                }
                scene_state = 4192;
                choiceIndex = 0;
                choiceCount = 2;
                eventActive = 0;
                break;
            case 3:
                // 传送：先淡出，完成后切换地图
                if (fadeHeight < 54) {
                    fadeHeight += 10;
                } else {
                    fadeHeight = 64;
                    fadeDelay = 10;
                }
                // Once the fade has reached full black, the new map is loaded and the player is
                // placed at spawn point spawnIndex, whose entry holds the frame, x and y.
                if (fadeDone == 1) {
                    engine.tileImages = null;
                    engine.imageNames = null;
                    byte spawn = engine.objects[index].spawnIndex;
                    engine.loadLevel(engine.objects[index].targetLevel);
                    player.x = engine.spawnPoints[spawn][1];
                    player.y = engine.spawnPoints[spawn][2];
                    engine.setEntityFrame(0, engine.spawnPoints[spawn][0]);
                    centerCamera();
                    LevelRenderer.sleep(200);
                }
                // Teleports also move the story along: stage 3 sets autoMoveMode 3, and stage 4
                // becomes 5, which turns on encounters on levels 13 and 14.
                if (storyStage == 3) {
                    autoMoveMode = 3;
                } else if (storyStage == 4) {
                    storyStage = 5;
                }
                eventActive = 0;
                // Clearing the key action stops the key held during the teleport from also acting
                // on the new map.
                engine.keyAction = 0;
                break;
            case 5:
                // Type 5 runs a script picked by params[0]: 1 a message plus a 3-step walk up, 2 a
                // message plus level-specific follow-ups, 3 a message with story or item side
                // effects, 4 a pickup counter.
                switch (engine.objects[index].params[0]) {
                    case 1:
                        {
                            engine.showMenu(engine.messages[engine.objects[index].params[1]], 2, 1, 2);
                            // Hands movement to updateAutoMove, which walks 3 steps up and then
                            // gives control back.
                            controlMode = 1;
                            autoSteps = 3;
                            autoMoveMode = 1;
                            eventActive = 0;
                            break;
                        }
                    case 2:
                        {
                            engine.showMenu(engine.messages[engine.objects[index].params[2]], 2, 2, 2);
                            // Object 63 at stage 1, or at stage 2 while no quest runs, offers the
                            // level-18 fight through the prompt; a yes answer starts it.
                            if (engine.objects[index].eventId == 63 && engine.objects[index].stage == 1
                                    || engine.objects[index].eventId == 63 && engine.objects[index].stage == 2
                                    && questActive == 0) {
                                battleMap = 18;
                                promptText = GameConstants.MENU_TEXTS[11][1];
                                scene_state = 5632;
                                bossWave = 0;
                            }
                            // Object 3 on level 9 or object 84 on level 14 offers a yes/no choice
                            // whose yes answer sets that level's progress flag.
                            if (engine.lastLevelId == 9 && engine.objects[index].eventId == 3
                                    || engine.lastLevelId == 14 && engine.objects[index].eventId == 84) {
                                engine.keyAction = 0;
                                promptAction = 1;
                                promptText = GameConstants.MENU_TEXTS[11][2];
                                scene_state = 5632;
                            }
                            // Object 79 on level 14 starts the scripted single-enemy fight on
                            // battle map 17.
                            if (engine.lastLevelId == 14 && engine.objects[index].eventId == 79) {
                                fadeHeight = 64;
                                fadeDelay = 10;
                                scene_state = 8448;
                                battleMode = 1;
                                battleMap = 17;
                            }
                            // Object 51 on level 2 ends the game with ending type 0.
                            if (engine.lastLevelId == 2 && engine.objects[index].eventId == 51) {
                                endingType = 0;
                                endingTimer = 10;
                                scene_state = 36864;
                            }
                            // Object 52 on level 1 starts the collection quest.
                            if (engine.lastLevelId == 1 && engine.objects[index].eventId == 52) {
                                questActive = 1;
                            }
                            eventActive = 0;
                            break;
                        }
                    case 3:
                        {
                            engine.showMenu(engine.messages[engine.objects[index].params[1]], 2, 1, 2);
                            // A message on level 14 at stage 0 moves the story to stage 3.
                            if (engine.lastLevelId == 14 && storyStage == 0) {
                                storyStage = 3;
                            }
                            // Object 54 on level 1 gives three of item 1.
                            if (engine.lastLevelId == 1 && engine.objects[index].eventId == 54) {
                                addItem((byte) 1, 3);
                            }
                            eventActive = 0;
                            break;
                        }
                    case 4:
                        {
                            // Each pickup increments collectedCount and shows the message with the
                            // new count appended.
                            collectedCount++;
                            engine.showMenu(engine.messages[engine.objects[index].params[1]] + collectedCount + "", 2, 1,
                                    2);
                            eventActive = 0;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 6:
                // Type 6 completes the quest only when both counters have reached their targets, 2
                // and 1; otherwise nothing changes.
                if (questItemA >= 2 && questItemB >= 1) {
                    engine.objectFlags[52] = 2;
                    engine.objectFlags[53] = 1;
                    engine.objectFlags[71] = 2;
                    questActive = 0;
                }
                eventActive = 0;
                break;
            case 7:
                // Type 7 opens the save prompt; handlePromptKey saves on a yes answer.
                saveRequested = 1;
                engine.keyAction = 0;
                promptText = GameConstants.MENU_TEXTS[11][3];
                scene_state = 5632;
                eventActive = 0;
                break;
            default:
                break;
        }
        // The lists are applied only when both are present. Each positive entry raises or lowers
        // that object's flag by one, and 0 entries are skipped. Since findTriggeredEvent only
        // fires objects whose flag is exactly 1, these steps switch objects on and off.
        if (engine.objects[index].setFlags != null && engine.objects[index].clearFlags != null) {
            for (int i = 0; i < engine.objects[index].setFlags.length; i++) {
                if (engine.objects[index].setFlags[i] > 0) {
                    engine.objectFlags[engine.objects[index].setFlags[i]]++;
                }
            }
            for (int i = 0; i < engine.objects[index].clearFlags.length; i++) {
                if (engine.objects[index].clearFlags[i] > 0) {
                    engine.objectFlags[engine.objects[index].clearFlags[i]]--;
                }
            }
        }
        // On level 6 the entity with luck 8 in the same group as the object is switched to frame 0
        // and recorded as the latest pickup. collectedCount must already be at least 1 here, which
        // the type 4 script provides.
        if (engine.lastLevelId == 6) {
            for (int i = 0; i < engine.entityCount; i++) {
                if (engine.entities[i].luck == 8 && engine.entities[i].groupId == engine.objects[index].groupId) {
                    engine.setEntityFrameIfChanged(i, 0);
                    collectedIds[collectedCount - 1] = i;
                    break;
                }
            }
            // With all five pickups made, flag 59 becomes 2.
            if (collectedCount == 5) {
                engine.objectFlags[59] = 2;
            }
        }
        // Key input resumes once the event has been handled.
        canPress = true;
    }

    /**
     * Scripted movement while controlMode is 1. Each step moves the player 6 pixels by changing
     * x or y directly, without calling moveDistance. Mode 1 walks 3 steps and
     * then returns control. Mode 2 is a multi-part path: step 3 stops until updateEvents moves it
     * to step 4 at the end of a fade, and step 5 ends the script.
     */
    protected void updateAutoMove() {
        // Mode 1: 3 steps of 6 pixels up, 18 pixels in all, then free walking resumes facing up.
        if (autoMoveMode == 1) {
            if (autoSteps > 0) {
                player.y -= 6;
                autoSteps--;
                engine.setEntityFrameIfChanged(0, 3);
            } else {
                engine.setEntityFrameIfChanged(0, 6);
                walking = 1;
                controlMode = 3;
                autoMoveMode = 0;
            }
        } else if (autoMoveMode == 2) {
            if (autoSteps > 0) {
                if (cutsceneStep == 1) {
                    player.y -= 6;
                    engine.setEntityFrameIfChanged(0, 3);
                } else if (cutsceneStep == 2) {
                    player.x -= 6;
                } else if (cutsceneStep == 3) {
                    player.y -= 6;
                } else if (cutsceneStep == 4) {
                    player.x -= 6;
                } else if (cutsceneStep == 5) {
                    player.y -= 6;
                }
                autoSteps--;
            } else if (cutsceneStep == 1) {
                // Step lengths of the cutscene: 20 steps up, 18 left, 12 up, then a wait; after
                // the fade, 6 left and 13 up. At 6 pixels a step that is 120 up, 108 left, 72 up,
                // 36 left and 78 up.
                cutsceneStep++;
                autoSteps = 18;
                engine.setEntityFrameIfChanged(0, 4);
            } else if (cutsceneStep == 2) {
                cutsceneStep++;
                autoSteps = 12;
                engine.setEntityFrameIfChanged(0, 3);
            } else if (cutsceneStep == 4) {
                cutsceneStep++;
                autoSteps = 13;
                engine.setEntityFrameIfChanged(0, 3);
            } else if (cutsceneStep == 5) {
                cutsceneStep = 0;
                controlMode = 3;
                engine.setEntityFrameIfChanged(0, 6);
                walking = 1;
                autoMoveMode = 0;
            }
        }
    }

    /**
     * Scans the current map's active objects in order and returns the first whose flag is exactly
     * 1 and whose trigger holds, or -1. Only the plain map state 4096 checks, so no object fires
     * while a menu, prompt or battle is open.
     */
    protected int findTriggeredEvent() {
        if (scene_state != 4096) {
            return -1;
        }
        for (int i = 0; i < engine.activeObjectCount; i++) {
            if (engine.objectFlags[engine.activeObjects[i]] == 1) {
                switch (engine.objects[engine.activeObjects[i]].triggerMode) {
                    // Trigger mode 0 fires as soon as its flag is 1, with no position check.
                    case 0:
                        return engine.activeObjects[i];
                    case 1:
                        {
                            // 与玩家碰撞框相交时触发
                            int[] bounds = engine.getEntityRect(0);
                            // The object's x and y act as its center: the width terms cancel,
                            // leaving |player center - x| < (player width + object width) >> 1, a
                            // box overlap test. A 16-pixel player and a 32-pixel object overlap
                            // while their centers are less than 24 apart. Touch enemyInfos also set
                            // eventActive, which holds off random battles.
                            if (Math.abs(bounds[0] + (bounds[2] >> 1)
                                    - (engine.objects[engine.activeObjects[i]].x
                                    - (engine.objects[engine.activeObjects[i]].width >> 1))
                                    - (engine.objects[engine.activeObjects[i]].width >> 1)) < bounds[2]
                                    + engine.objects[engine.activeObjects[i]].width >> 1
                                    && Math.abs(bounds[1] + (bounds[3] >> 1)
                                    - (engine.objects[engine.activeObjects[i]].y
                                    - (engine.objects[engine.activeObjects[i]].height >> 1))
                                    - (engine.objects[engine.activeObjects[i]].height >> 1)) < bounds[3]
                                    + engine.objects[engine.activeObjects[i]].height >> 1) {
                                eventActive = 1;
                                return engine.activeObjects[i];
                            }
                            break;
                        }
                    case 2:
                        // 站在范围内并按确认键时触发
                        if (Math.abs(engine.objects[engine.activeObjects[i]].x - player.x)
                                <= engine.objects[engine.activeObjects[i]].width >> 1
                                && Math.abs(engine.objects[engine.activeObjects[i]].y - player.y)
                                <= engine.objects[engine.activeObjects[i]].height >> 1
                                && engine.keyAction == 5) {
                            // Trigger mode 2 uses player.x and player.y directly, not the
                            // collision box: an object 24 wide at x 100 accepts player.x from 88
                            // to 112. The confirm action is used up here so it does nothing else
                            // this tick.
                            engine.keyAction = 0;
                            return engine.activeObjects[i];
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return -1;
    }

    /**
     * Counts the notice timer down, then passes the key action to the handler for the current
     * screen. Every handler clears engine.keyAction when done, so each key acts once.
     */
    protected void handleInput() {
        if (noticeTimer > 0) {
            noticeTimer--;
            if (noticeTimer == 0) {
                noticeFlag = 0;
            }
        }
        // On the map, a 0x300 step routes to the status screen, a 0x600 step to the prompt, and a
        // plain step routes by its menu digit: 0 walking, 0x10 the field menu, 0x20, 0x80 and 0xA0
        // yes/no choices, 0x30, 0x40, 0x70, 0x90 and 0xB0 lists, 0x50 equip, 0x60 the shop's top
        // choice.
        switch (scene_state & 0xf000) {
            case 4096:
                switch (scene_state & 0xf00) {
                    case 0:
                        switch (scene_state & 0xf0) {
                            case 0:
                                if (controlMode == 3) {
                                    handleMoveKey();
                                }
                                break;
                            case 16:
                                handleMenuKey();
                                break;
                            case 32:
                            case 128:
                            case 160:
                                handleChoiceKey(0);
                                break;
                            case 48:
                            case 64:
                            case 112:
                            case 144:
                            case 176:
                                handleListKey();
                                break;
                            case 80:
                                handleEquipKey();
                                break;
                            case 96:
                                handleChoiceKey(1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 768:
                        handleStatusKey();
                        break;
                    case 1536:
                        handlePromptKey();
                        break;
                    default:
                        break;
                }
                break;
            case 8192:
                // In battle, an open item list takes the keys away from the command handler.
                if (itemMenuOpen == 0) {
                    handleBattleKey();
                    break;
                }
                handleListKey();
                break;
            case 12288:
                handleTitleKey();
                break;
            case 20480:
                handleHelpKey();
                break;
            case 32768:
                handleExitKey();
                break;
            default:
                break;
        }
    }

    /**
     * Equip confirmation (0x1050): back returns to the field menu, and confirm puts the cursor
     * item into the slot named by its itemInfos entry, then recomputes stats.
     */
    protected void handleEquipKey() {
        switch (engine.keyAction) {
            case 3:
                scene_state = 4112;
                break;
            case 5:
            case 10:
                equip(engine.itemInfos[items[cursor][0]].equipSlot, (byte) items[cursor][0]);
                applyStatBonuses();
                scene_state = 4112;
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Shared cursor handling for item, equipment, shop and skill lists and the in-battle item
     * list. An empty list ignores every key except back (3). scrollTop moves with the cursor
     * whenever the list is longer than visibleRows. The list drawing code sets that value to
     * its visible row count, so it always holds the count from the last list painted.
     */
    protected void handleListKey() {
        // On an empty list only back works, so no handler below indexes an empty items or
        // shopItems table.
        if (listSize == 0 && engine.keyAction != 3) {
            return;
        }
        switch (engine.keyAction) {
            // Up and down move scrollTop along with the cursor by one row each, clamped to 0 and
            // listSize - visibleRows. Example with 5 rows and 3 visible: down from row 0 gives
            // cursor 1 and scrollTop 1.
            case 2:
                cursor--;
                if (cursor < 0) {
                    cursor = 0;
                }
                if (listSize > GameConstants.visibleRows) {
                    scrollTop--;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                }
                break;
            case 3:
                // Back goes to a place set by the list: the battle item list closes, the item and
                // equipment lists return to menu page 1, the shop lists return to the shop's top
                // choice with three options and the last tab, and the skill list returns to page
                // 0.
                switch (scene_state & 0xf0) {
                    case 0:
                        itemMenuOpen = 0;
                        break;
                    case 48:
                    case 64:
                        scene_state = 4112;
                        menuPage = 1;
                        menuIndex = 0;
                        break;
                    case 112:
                    case 144:
                        choiceCount = 3;
                        choiceIndex = shopTab;
                        engine.text = null;
                        scene_state = 4192;
                        break;
                    case 176:
                        scene_state = 4112;
                        menuPage = 0;
                        menuIndex = 1;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 10:
                switch (scene_state & 0xf0) {
                    case 0:
                        // 战斗中使用物品
                        if (engine.itemInfos[items[cursor][0]].equipSlot == 0) {
                            // Item types 0 and 1 restore only HP, types 2 and 3 only MP, and other
                            // types both.
                            if (engine.itemInfos[items[cursor][0]].itemType != 0
                                    && engine.itemInfos[items[cursor][0]].itemType != 1) {
                                if (engine.itemInfos[items[cursor][0]].itemType != 2
                                        && engine.itemInfos[items[cursor][0]].itemType != 3) {
                                    player.hp += engine.itemInfos[items[cursor][0]].hpRestore;
                                    player.mp += engine.itemInfos[items[cursor][0]].mpRestore;
                                } else {
                                    player.mp += engine.itemInfos[items[cursor][0]].mpRestore;
                                }
                            } else {
                                player.hp += engine.itemInfos[items[cursor][0]].hpRestore;
                            }
                            // Restores are clamped to baseMaxHp and baseMaxMp, the values without
                            // equipment bonuses.
                            if (player.hp > player.baseMaxHp) {
                                player.hp = player.baseMaxHp;
                            }
                            if (player.mp > player.baseMaxMp) {
                                player.mp = player.baseMaxMp;
                            }
                            // Using an item ends the player's action: the enemy turn follows and
                            // the command icons reset once it is over.
                            removeItem(cursor, 1);
                            itemMenuOpen = 0;
                            playerActed = 1;
                            actionChosen = 1;
                            commandIndex = 0;
                        }
                        break;
                    case 48:
                        // In the field only items with equipSlot 0 can be used; the screen then
                        // returns to the field menu.
                        if (engine.itemInfos[items[cursor][0]].equipSlot == 0) {
                            if (engine.itemInfos[items[cursor][0]].itemType != 0
                                    && engine.itemInfos[items[cursor][0]].itemType != 1) {
                                if (engine.itemInfos[items[cursor][0]].itemType != 2
                                        && engine.itemInfos[items[cursor][0]].itemType != 3) {
                                    player.hp += engine.itemInfos[items[cursor][0]].hpRestore;
                                    player.mp += engine.itemInfos[items[cursor][0]].mpRestore;
                                } else {
                                    player.mp += engine.itemInfos[items[cursor][0]].mpRestore;
                                }
                            } else {
                                player.hp += engine.itemInfos[items[cursor][0]].hpRestore;
                            }
                            if (player.hp > player.baseMaxHp) {
                                player.hp = player.baseMaxHp;
                            }
                            if (player.mp > player.baseMaxMp) {
                                player.mp = player.baseMaxMp;
                            }
                            removeItem(cursor, 1);
                            scene_state = 4112;
                        }
                        break;
                    case 64:
                        // Only equipment opens the equip confirmation (0x1050).
                        if (engine.itemInfos[items[cursor][0]].equipSlot > 0) {
                            scene_state = 4176;
                        }
                        break;
                    // Selling any row opens the sale confirmation (4224 = 0x1080) with no as the
                    // default choice.
                    case 112:
                        choiceIndex = 0;
                        confirmIndex = 0;
                        choiceCount = 2;
                        scene_state = 4224;
                        break;
                    case 144:
                        // Buying opens the confirmation (4256 = 0x10A0) only when the gold covers
                        // the price.
                        if (money >= engine.itemInfos[shopItems[cursor]].price) {
                            choiceIndex = 0;
                            confirmIndex = 0;
                            choiceCount = 2;
                            scene_state = 4256;
                        }
                        break;
                    case 176:
                        // A skill can be chosen only once the player's level meets its
                        // requirement; it becomes engine.activeSkill.
                        if (player.level >= engine.skillInfos[cursor].requiredLevel) {
                            engine.activeSkill = cursor;
                            scene_state = 4112;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // Moving down clamps the cursor to the last row, and scrollTop to the last full
                // page.
                cursor++;
                if (cursor > listSize - 1) {
                    cursor = listSize - 1;
                }
                if (listSize > GameConstants.visibleRows) {
                    scrollTop++;
                    if (scrollTop > listSize - GameConstants.visibleRows) {
                        scrollTop = listSize - GameConstants.visibleRows;
                    }
                }
                break;
            default:
                break;
        }
        // The description shown under the shop lists follows the cursor after every key.
        if (scene_state == 4208) {
            engine.setText(engine.itemInfos[items[cursor][0]].description, 5, 75, 118,
                    (engine.font.getHeight() + 8) * 2, false);
        } else if (scene_state == 4240) {
            engine.setText(engine.itemInfos[shopItems[cursor]].description, 5, 75, 118,
                    (engine.font.getHeight() + 8) * 2, false);
        }
        engine.keyAction = 0;
    }

    /**
     * Status pages: left and right move between pages 0 and 2, and back or confirm returns to the
     * field menu.
     */
    protected void handleStatusKey() {
        switch (engine.keyAction) {
            case 3:
            case 5:
            case 10:
                scene_state = 4112;
                break;
            case 4:
                statusPage--;
                if (statusPage < 0) {
                    statusPage = 0;
                }
                break;
            case 6:
                statusPage++;
                if (statusPage > 2) {
                    statusPage = 2;
                }
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Yes/no and shop choices. Left and right wrap choiceIndex within choiceCount. Confirm acts by
     * the menu digit: the shop's top choice (0x60), sale confirmation (0x80) or purchase
     * confirmation (0xA0); any other digit returns to the field menu. The result is mirrored into
     * shopTab or confirmIndex for drawing.
     */
    protected void handleChoiceKey(int mode) {
        switch (engine.keyAction) {
            // Back from the shop's top choice leaves to the map; back from anywhere else goes to
            // the field menu.
            case 3:
                if (scene_state != 4192) {
                    scene_state = 4112;
                    break;
                }
                scene_state = 4096;
                break;
            case 4:
                choiceIndex--;
                if (choiceIndex < 0) {
                    choiceIndex = (byte) (choiceCount - 1);
                }
                break;
            case 5:
                switch (scene_state & 0xf0) {
                    case 96:
                        // Choice 1 opens the sell list if anything is owned and otherwise shows a
                        // notice text. Choice 0 opens the buy list. Any other choice, reachable
                        // only when choiceCount is 3 after returning from a list, leaves the shop.
                        if (choiceIndex == 1) {
                            if (itemCount != 0) {
                                cursor = 0;
                                scrollTop = 0;
                                listSize = itemCount;
                                engine.setText(engine.itemInfos[items[cursor][0]].description, 5, 75, 118,
                                        (engine.font.getHeight() + 8) * 2, false);
                                scene_state = 4208;
                                break;
                            }
                            engine.setText(GameConstants.MENU_TEXTS[7][0], 5, 75, 118,
                                    (engine.font.getHeight() + 8) * 2, false);
                            break;
                        }
                        if (choiceIndex == 0) {
                            cursor = 0;
                            scrollTop = 0;
                            listSize = shopItemCount;
                            engine.setText(engine.itemInfos[shopItems[cursor]].description, 5, 75, 118,
                                    (engine.font.getHeight() + 8) * 2, false);
                            scene_state = 4240;
                            break;
                        }
                        scene_state = 4096;
                        break;
                    case 128:
                        // 卖出：得到半价
                        if (choiceIndex == 0) {
                            // A sale pays half the price, shifted right: a price of 25 gives 12.
                            money += engine.itemInfos[items[cursor][0]].price >> 1;
                            if (money > 9999) {
                                money = 9999;
                            }
                            removeItem(cursor, 1);
                            // Back to the sell list (0x70); if that sold the last item, back to
                            // the shop's top choice instead.
                            scene_state = scene_state & 0xf000 | 0x70;
                            if (itemCount == 0) {
                                engine.text = null;
                                choiceIndex = 0;
                                choiceCount = 3;
                                scene_state = scene_state & 0xf000 | 0x60;
                            }
                            break;
                        }
                        scene_state = scene_state & 0xf000 | 0x70;
                        break;
                    case 160:
                        if (choiceIndex == 0) {
                            // Money is taken only when addItem returns true. It returns false when
                            // the stack was already capped at 9 or all 23 rows are in use.
                            if (addItem((byte) shopItems[cursor], 1)) {
                                // The price is only taken when addItem took the item.
                                money -= engine.itemInfos[shopItems[cursor]].price;
                            }
                            if (money > 9999) {
                                money = 9999;
                            }
                        }
                        scene_state = scene_state & 0xf000 | 0x90;
                        break;
                    default:
                        scene_state = 4112;
                        break;
                }
                break;
            case 6:
                choiceIndex++;
                if (choiceIndex > choiceCount - 1) {
                    choiceIndex = 0;
                }
                break;
            default:
                break;
        }
        // The draw code reads shopTab for the highlighted tab and confirmIndex for the highlighted
        // answer.
        if (scene_state == 4192) {
            shopTab = choiceIndex;
        } else if (scene_state == 4224 || scene_state == 4256) {
            confirmIndex = choiceIndex;
        }
        engine.keyAction = 0;
    }

    /**
     * Field menu. Up and down wrap menuIndex within the current page's entries, so the length of
     * MENU_TEXTS[menuPage] sets the range. Confirm acts on page and index; back returns from pages
     * 1 and 2 to page 0, and from page 0 to the map.
     */
    protected void handleMenuKey() {
        switch (engine.keyAction) {
            case 2:
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = (byte) (GameConstants.MENU_TEXTS[menuPage].length - 1);
                }
                break;
            case 3:
                if (menuPage > 0) {
                    menuPage = 0;
                    menuIndex = 0;
                    break;
                }
                scene_state = 4096;
                break;
            case 5:
            case 10:
                switch (menuPage) {
                    case 0:
                        switch (menuIndex) {
                            case 0:
                                // Page 0: status (4864 = 0x1300), the skill list (4272 = 0x10B0),
                                // or pages 1 and 2.
                                statusPage = 0;
                                scene_state = 4864;
                                break;
                            case 1:
                                cursor = 0;
                                scrollTop = 0;
                                listSize = skillCount;
                                scene_state = 4272;
                                break;
                            case 2:
                                menuPage = 1;
                                menuIndex = 0;
                                break;
                            case 3:
                                menuPage = 2;
                                menuIndex = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Page 1: the equipment list (4160 = 0x1040) or the item list (4144 = 0x1030).
                    case 1:
                        switch (menuIndex) {
                            case 0:
                                cursor = 0;
                                scrollTop = 0;
                                listSize = itemCount;
                                scene_state = 4160;
                                break;
                            case 1:
                                cursor = 0;
                                scrollTop = 0;
                                listSize = itemCount;
                                scene_state = 4144;
                                break;
                            default:
                                break;
                        }
                        break;
                    // Page 2: back to page 0, help (20736 = 0x5100) or exit (33024 = 0x8100).
                    // menuIndex stays above 0, so those screens return here.
                    case 2:
                        switch (menuIndex) {
                            case 0:
                                menuPage = 0;
                                menuIndex = 0;
                                break;
                            case 1:
                                scene_state = 20736;
                                break;
                            case 2:
                                scene_state = 33024;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                menuIndex++;
                if (menuIndex > GameConstants.MENU_TEXTS[menuPage].length - 1) {
                    menuIndex = 0;
                }
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Walking. Each direction asks moveDistance how far the player's box can go, up to 6 pixels,
     * with direction argument 0 up, 3 left, 1 right and 2 down, then scrolls the view when the
     * player comes within 32 pixels of a screen edge on a map wider or taller than 128. Confirm
     * (10) opens the field menu facing still.
     */
    protected void handleMoveKey() {
        switch (engine.keyAction) {
            case 2:
                if (inputLocked == 0) {
                    player.y = player.y - engine.moveDistance(engine.getEntityRect(0), 0, 6);
                    // The view scrolls by 6 only on maps taller than 128 pixels; a map exactly 128
                    // high never scrolls, so walking there never counts down encounterSteps.
                    if (engine.layerHeights[0] << engine.tileShiftY > 128 && player.y - engine.scrollY < 32) {
                        engine.scrollY -= 6;
                        // Only scroll steps count toward a random battle, and only on level 6,
                        // level 9, or levels 13 and 14 once storyStage is 5; && binds before ||.
                        if (engine.lastLevelId == 6 || engine.lastLevelId == 9 || engine.lastLevelId == 13 && storyStage == 5
                                || engine.lastLevelId == 14 && storyStage == 5) {
                            encounterSteps--;
                        }
                        if (engine.scrollY < 0) {
                            engine.scrollY = 0;
                        }
                    }
                    // Walking frame, then the standing frame and facing kept for when the key is
                    // released.
                    engine.setEntityFrameIfChanged(0, 3);
                    standFrame = 6;
                    walking = 1;
                    facing = 1;
                }
                break;
            case 4:
                if (inputLocked == 0) {
                    player.x = player.x - engine.moveDistance(engine.getEntityRect(0), 3, 6);
                    if (engine.layerWidths[0] << engine.tileShiftX > 128 && player.x - engine.scrollX < 32) {
                        engine.scrollX -= 6;
                        if (engine.lastLevelId == 6 || engine.lastLevelId == 9 || engine.lastLevelId == 13 && storyStage == 5
                                || engine.lastLevelId == 14 && storyStage == 5) {
                            encounterSteps--;
                        }
                        if (engine.scrollX < 0) {
                            engine.scrollX = 0;
                        }
                    }
                    engine.setEntityFrameIfChanged(0, 4);
                    standFrame = 8;
                    walking = 1;
                    facing = 4;
                }
                break;
            case 6:
                if (inputLocked == 0) {
                    player.x = player.x + engine.moveDistance(engine.getEntityRect(0), 1, 6);
                    if (engine.layerWidths[0] << engine.tileShiftX > 128 && 128 - player.x + engine.scrollX < 32) {
                        engine.scrollX += 6;
                        if (engine.lastLevelId == 6 || engine.lastLevelId == 9 || engine.lastLevelId == 13 && storyStage == 5
                                || engine.lastLevelId == 14 && storyStage == 5) {
                            encounterSteps--;
                        }
                        if (engine.scrollX > (engine.layerWidths[0] << engine.tileShiftX) - 128) {
                            engine.scrollX = (engine.layerWidths[0] << engine.tileShiftX) - 128;
                        }
                    }
                    engine.setEntityFrameIfChanged(0, 5);
                    standFrame = 7;
                    walking = 1;
                    facing = 2;
                }
                break;
            case 8:
                if (inputLocked == 0) {
                    player.y = player.y + engine.moveDistance(engine.getEntityRect(0), 2, 6);
                    if (engine.layerHeights[0] << engine.tileShiftY > 128
                            && 128 - player.y + engine.scrollY < 32) {
                        engine.scrollY += 6;
                        if (engine.lastLevelId == 6 || engine.lastLevelId == 9 || engine.lastLevelId == 13 && storyStage == 5
                                || engine.lastLevelId == 14 && storyStage == 5) {
                            encounterSteps--;
                        }
                        if (engine.scrollY > (engine.layerHeights[0] << engine.tileShiftY) - 128) {
                            engine.scrollY = (engine.layerHeights[0] << engine.tileShiftY) - 128;
                        }
                    }
                    engine.setEntityFrameIfChanged(0, 2);
                    standFrame = 1;
                    walking = 1;
                    facing = 3;
                }
                break;
            case 10:
                if (facing == 1) {
                    engine.setEntityFrameIfChanged(0, 6);
                } else if (facing == 2) {
                    engine.setEntityFrameIfChanged(0, 7);
                } else if (facing == 3) {
                    engine.setEntityFrameIfChanged(0, 1);
                } else if (facing == 4) {
                    engine.setEntityFrameIfChanged(0, 8);
                }
                // 5120 = 0x1400 waits one tick in updateFrame before becoming the field menu
                // state.
                scene_state = 5120;
                menuPage = 0;
                menuIndex = 0;
                engine.keyAction = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Battle keys. With the pause menu closed, up and down move through the four command icons or,
     * later in a turn, between attack and skill and through the skill list; left and right cycle
     * targets in phases 2 and 4; confirm advances battlePhase. With pauseMenu 1 they drive the
     * pause menu, and key 10 opens it.
     */
    protected void handleBattleKey() {
        switch (engine.keyAction) {
            case 2:
                // While no action is chosen, up wraps commandIndex from 0 to 3.
                if (pauseMenu == 0) {
                    if (actionChosen == 0) {
                        if (commandIndex > 0) {
                            commandIndex--;
                        } else {
                            commandIndex = 3;
                        }
                    } else if (commandIndex == 0 && battlePhase == 1) {
                        // In phase 1 up picks attack (attackChoice 0) and down picks skill (1).
                        attackChoice = 0;
                    }
                    if (battlePhase == 3) {
                        if (cursor > 0) {
                            cursor--;
                        }
                        if (skillCount > GameConstants.visibleRows) {
                            scrollTop--;
                            if (scrollTop < 0) {
                                scrollTop = 0;
                            }
                        }
                    }
                    break;
                }
                if (menuIndex > 0) {
                    menuIndex--;
                }
                break;
            case 3:
                if (pauseMenu == 0) {
                    battlePhase = 0;
                    actionChosen = 0;
                    targetIndex = 0;
                    skillMode = 0;
                    attackChoice = 0;
                    break;
                }
                menuIndex = 0;
                pauseMenu = 0;
                break;
            case 4:
                // Target selection wraps: left from target 0 goes to enemyCount - 1.
                if (pauseMenu == 0 && (battlePhase == 2 || battlePhase == 4)) {
                    if (targetIndex > 0) {
                        targetIndex--;
                        break;
                    }
                    targetIndex = enemyCount - 1;
                }
                break;
            case 5:
                // Commands only work while the hero's reaction animation is not running.
                if (heroTimer == 0 && pauseMenu == 0) {
                    if (commandIndex == 0) {
                        switch (battlePhase) {
                            case 0:
                                battlePhase = 1;
                                actionChosen = 1;
                                break;
                            case 1:
                                // A new attack or skill can only be chosen after the enemy turn is
                                // over, which resets playerActed.
                                if (playerActed == 0 && attackChoice == 0) {
                                    battlePhase = 2;
                                    break;
                                }
                                if (playerActed == 0 && attackChoice == 1) {
                                    battlePhase = 3;
                                    cursor = 0;
                                    scrollTop = 0;
                                }
                                break;
                            case 2:
                                if (playerActed == 0 && attackChoice == 0) {
                                    attackEnemy();
                                }
                                break;
                            case 3:
                                // A skill needs strictly more MP than it costs: with 12 MP a skill
                                // costing 12 cannot be cast.
                                if (player.mp > engine.skillInfos[cursor].mpCost) {
                                    // Area skills set skillMode 1 so every enemy shows a marker
                                    // while the target step is confirmed.
                                    if (engine.skillInfos[cursor].areaFlag == 0) {
                                        battlePhase = 4;
                                        break;
                                    }
                                    battlePhase = 4;
                                    skillMode = 1;
                                }
                                break;
                            case 4:
                                // Phase 5 lets castSkill run; it resets the phase to 0.
                                battlePhase = 5;
                                castSkill();
                                break;
                            default:
                                break;
                        }
                    } else if (commandIndex == 3) {
                        // Command 3 opens the battle item list; handleInput then sends keys to
                        // handleListKey until it closes.
                        itemMenuOpen = 1;
                        cursor = 0;
                        scrollTop = 0;
                        listSize = itemCount;
                    } else if (commandIndex == 1) {
                        defend();
                    } else if (commandIndex == 2) {
                        tryEscape();
                    }
                }
                // This check runs after the command branch, so confirm also drives the pause menu
                // while it is open.
                if (pauseMenu == 1) {
                    if (menuIndex == 0) {
                        pauseMenu = 0;
                        break;
                    }
                    if (menuIndex == 1) {
                        scene_state = 20736;
                        break;
                    }
                    if (menuIndex == 2) {
                        scene_state = 33024;
                    }
                }
                break;
            case 6:
                if (pauseMenu == 0 && (battlePhase == 2 || battlePhase == 4)) {
                    if (targetIndex < enemyCount - 1) {
                        targetIndex++;
                        break;
                    }
                    targetIndex = 0;
                }
                break;
            case 8:
                if (pauseMenu == 0) {
                    if (actionChosen == 0) {
                        if (commandIndex < 3) {
                            commandIndex++;
                        } else {
                            commandIndex = 0;
                        }
                    } else if (commandIndex == 0 && battlePhase == 1) {
                        attackChoice = 1;
                    }
                    if (battlePhase == 3) {
                        if (cursor < skillCount - 1) {
                            cursor++;
                        }
                        if (skillCount > GameConstants.visibleRows) {
                            scrollTop++;
                            if (scrollTop > skillCount - GameConstants.visibleRows) {
                                scrollTop = skillCount - GameConstants.visibleRows;
                            }
                        }
                    }
                    break;
                }
                // The pause menu does not wrap; menuIndex stops at the last entry of
                // MENU_TEXTS[2].
                if (menuIndex < GameConstants.MENU_TEXTS[2].length - 1) {
                    menuIndex++;
                }
                break;
            case 10:
                if (pauseMenu == 1) {
                    if (menuIndex == 0) {
                        pauseMenu = 0;
                        break;
                    }
                    if (menuIndex == 1) {
                        scene_state = 20736;
                        break;
                    }
                    if (menuIndex == 2) {
                        scene_state = 33024;
                    }
                    break;
                }
                // Key 10 opens the pause menu at its first entry when it is closed.
                menuPage = 0;
                menuIndex = 0;
                pauseMenu = 1;
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Title menu: left and right wrap sel through 0 to 3. Confirm starts a new game through the
     * intro text, loads only when slot 1 holds data, or opens help or exit.
     */
    protected void handleTitleKey() {
        switch (engine.keyAction) {
            case 4:
                sel--;
                if (sel < 0) {
                    sel = 3;
                }
                break;
            case 5:
            case 10:
                switch (sel) {
                    case 0:
                        scene_state = 24576;
                        eventsBlocked = 1;
                        loadRequested = false;
                        break;
                    case 1:
                        // Loading fades into the same setup state as a new game; loadRequested
                        // tells that step to call loadGame.
                        if (saveStore.load(1) != null) {
                            fadeHeight = 64;
                            fadeDelay = 10;
                            scene_state = 4608;
                            loadRequested = true;
                        }
                        break;
                    case 2:
                        scene_state = 20736;
                        break;
                    case 3:
                        scene_state = 33024;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                sel++;
                if (sel > 3) {
                    sel = 0;
                }
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Help pages run from 0 to 4. Back or confirm returns to the battle when opened from the pause
     * menu, to the field menu when menuIndex is above 0, and to the title otherwise.
     */
    protected void handleHelpKey() {
        switch (engine.keyAction) {
            case 3:
            case 5:
            case 10:
                if (pauseMenu == 0) {
                    if (menuIndex > 0) {
                        scene_state = 4112;
                        // hintFlag is cleared when leaving unless keepHint is set.
                        if (keepHint == 0) {
                            hintFlag = 0;
                        }
                        break;
                    }
                    scene_state = 12544;
                    break;
                }
                scene_state = 8192;
                if (keepHint == 0) {
                    hintFlag = 0;
                }
                break;
            case 4:
                if (helpPage > 0) {
                    helpPage--;
                }
                break;
            case 6:
                if (helpPage < 4) {
                    helpPage++;
                }
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Exit confirmation. Left sets exitChoice 1, the option drawn at x 42; right sets 0, the one
     * at x 85. From the title menuIndex is 0 and not paused, so confirm does nothing, since
     * updateExit closes the app there.
     */
    protected void handleExitKey() {
        switch (engine.keyAction) {
            case 3:
                if (pauseMenu == 0) {
                    if (menuIndex > 0) {
                        scene_state = 4112;
                        if (keepHint == 0) {
                            hintFlag = 0;
                        }
                    }
                    break;
                }
                scene_state = 8192;
                if (keepHint == 0) {
                    hintFlag = 0;
                }
                break;
            case 4:
                exitChoice = 1;
                break;
            case 5:
            case 10:
                if (menuIndex <= 0 && pauseMenu != 1) {
                    break;
                }
                // exitChoice 0 cancels back to where the screen was opened; exitChoice 1 drops
                // battle and map images and returns to the title.
                if (exitChoice == 0) {
                    if (keepHint == 0) {
                        hintFlag = 0;
                    }
                    if (pauseMenu == 0) {
                        scene_state = 4112;
                        break;
                    }
                    scene_state = 8192;
                    break;
                }
                commandImage = null;
                heroImage = null;
                hitImage = null;
                slashImage = null;
                enemyImages[0] = null;
                enemyImages[1] = null;
                enemyImages[4] = null;
                enemyImages[5] = null;
                enemyImages[6] = null;
                engine.tileImages = null;
                engine.imageNames = null;
                menuIndex = 0;
                menuPage = 0;
                pauseMenu = 0;
                scene_state = 12544;
                sel = 0;
                break;
            case 6:
                exitChoice = 0;
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Every scene resets the small proportional font first, and the renderer's dialog is drawn
     * over whatever scene is showing.
     */
    public void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        switch (scene_state & 0xf000) {
            case 4096:
                drawGame(g);
                break;
            case 8192:
                drawBattle(g);
                break;
            case 12288:
                drawTitle(g);
                break;
            case 16384:
                drawLogo(g);
                break;
            case 20480:
                drawHelp(g);
                break;
            case 24576:
                drawStart(g);
                break;
            case 32768:
                drawExitMenu(g);
                break;
            case 36864:
                LevelRenderer.fillScreen(g, 0);
                drawEndingText(g, endingType);
                break;
            default:
                break;
        }
        engine.paintDialog(g);
    }

    protected void drawLogo(Graphics g) {
        LevelRenderer.fillScreen(g, 16777215);
        if (logo != null) {
            // Centres the logo; anchor 20 is TOP | LEFT. An image 100 pixels wide is drawn at x =
            // (128 - 100) >> 1 = 14.
            g.drawImage(logo, 128 - logo.getWidth() >> 1, 128 - logo.getHeight() >> 1, 20);
        }
    }

    protected void drawTitle(Graphics g) {
        switch (scene_state & 0xf00) {
            case 0:
                LevelRenderer.fillScreen(g, 0);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                LevelRenderer.drawImageRegion(g, 0, 0, titleImage, 0, 0, titleImage.getWidth(), titleImage.getHeight());
                g.setColor(16777215);
                g.setClip(0, 0, 128, 128);
                // The chosen title option is centred (anchor 17, TOP | HCENTER) between arrows at
                // x 17 and 101.
                g.drawString(GameConstants.MENU_TEXTS[14][sel], 64, 86, 17);
                engine.drawHorizontalArrow(g, 17, 88, 0, 16711680);
                engine.drawHorizontalArrow(g, 101, 88, 1, 16711680);
                g.setColor(16777215);
                g.setClip(0, 0, 128, 128);
                g.drawString(GameConstants.MENU_TEXTS[5][0], 4, 114, 0);
                break;
            default:
                break;
        }
    }

    protected void drawHelp(Graphics g) {
        switch (scene_state & 0xf00) {
            case 0:
                LevelRenderer.fillScreen(g, 0);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for (int i = 0; i < 5; i++) {
                    g.setColor(16777215);
                    g.drawString(engine.levelStrings[i + 5 * helpPage], 64, 10 + (engine.font.getHeight() + 10) * i, 17);
                }
                engine.drawHorizontalArrow(g, 48, 114, 0, 16711680);
                engine.drawHorizontalArrow(g, 72, 114, 1, 16711680);
                g.setColor(16777215);
                g.setClip(0, 0, 128, 128);
                g.drawString(GameConstants.MENU_TEXTS[5][0], 4, 114, 0);
                g.drawString(GameConstants.MENU_TEXTS[5][2], 100, 114, 0);
                break;
            default:
                break;
        }
    }

    protected void drawStart(Graphics g) {
        switch (scene_state & 0xf00) {
            case 0:
                LevelRenderer.fillScreen(g, 0);
                g.setColor(22, 154, 0);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                for (int i = 0; i < GameConstants.DIALOG_TEXTS[0].length; i++) {
                    g.drawString(GameConstants.DIALOG_TEXTS[0][i], 64, 128 - 20 * (6 - i), 17);
                }
                break;
            default:
                break;
        }
    }

    protected void drawExitMenu(Graphics g) {
        switch (scene_state & 0xf00) {
            case 0:
                LevelRenderer.fillScreen(g, 0);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Opened from the title, the screen only shows the goodbye text while updateExit
                // waits; from a menu it shows the question and the two choices.
                if (menuPage <= 0 && pauseMenu != 1) {
                    g.setColor(16777215);
                    g.drawString(GameConstants.MENU_TEXTS[4][3], 64, 56, 33);
                    g.drawString(GameConstants.MENU_TEXTS[4][4], 64, 72, 17);
                    break;
                }
                g.setColor(16711680);
                // The highlighted answer is drawn outlined in red, the other plain.
                if (exitChoice == 0) {
                    g.setColor(16777215);
                    g.drawString(GameConstants.MENU_TEXTS[4][1], 42, 77, 17);
                    engine.drawOutlinedString(g, GameConstants.MENU_TEXTS[4][2], 85, 77, 16711680, 16777215, 17);
                } else {
                    g.setColor(16777215);
                    g.drawString(GameConstants.MENU_TEXTS[4][2], 85, 77, 17);
                    engine.drawOutlinedString(g, GameConstants.MENU_TEXTS[4][1], 42, 77, 16711680, 16777215, 17);
                }
                g.setColor(16777215);
                g.drawString(GameConstants.MENU_TEXTS[4][0], 64, 34, 17);
                g.drawString(GameConstants.MENU_TEXTS[4][1], 42, 77, 17);
                g.drawString(GameConstants.MENU_TEXTS[4][2], 85, 77, 17);
                g.setClip(0, 0, 128, 128);
                g.drawString(GameConstants.MENU_TEXTS[5][0], 4, 114, 0);
                g.drawString(GameConstants.MENU_TEXTS[5][2], 100, 114, 0);
                break;
            default:
                break;
        }
    }

    protected void drawBattle(Graphics g) {
        switch (scene_state & 0xf00) {
            case 0:
                // Background fill, then HP bars for every living enemy and the hero's HP and MP
                // bars at (68, 108).
                LevelRenderer.fillScreen(g, 2573338);
                for (int i = 0; i < enemyCount; i++) {
                    drawHpBars(g, enemyHp[i], 0, enemyMaxHp[i], 0, GameConstants.ENEMY_HP_BARS[i * 2],
                            GameConstants.ENEMY_HP_BARS[i * 2 + 1], 1);
                }
                drawHpBars(g, player.hp, player.mp, player.baseMaxHp, player.baseMaxMp, 68, 108, 0);
                if (battlePhase < 5) {
                    drawBattleSprites(g);
                }
                drawMiss(g, missX, missY);
                if (enemyCount > 0) {
                    drawCommandBar(g);
                }
                if (commandIndex == 0 && battlePhase == 1 && playerActed == 0) {
                    engine.drawMenuAuto(g, GameConstants.MENU_TEXTS[9], attackChoice, 10, 10, 65280, 4737096, 16711680);
                }
                if (battlePhase == 3) {
                    drawSkillPanel(g);
                }
                if (itemMenuOpen == 1) {
                    drawInventoryPanel(g, 1);
                }
                if (pauseMenu == 1 && battlePhase < 5) {
                    engine.drawMenuAuto(g, GameConstants.MENU_TEXTS[2], menuIndex, 10, 10, 65280, 4737096, 16711680);
                }
                // Soft-key labels: one label while choosing commands, two while a sub-choice or
                // the pause menu is open.
                if (battlePhase < 5) {
                    if (pauseMenu == 0) {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(16777215);
                        g.setClip(4, 114, 32, 16);
                        g.drawString(GameConstants.MENU_TEXTS[5][1], 4, 114, 0);
                    } else {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(16777215);
                        g.setClip(4, 114, 32, 16);
                        g.drawString(GameConstants.MENU_TEXTS[5][0], 4, 114, 0);
                        g.setClip(100, 114, 32, 16);
                        g.drawString(GameConstants.MENU_TEXTS[5][2], 100, 114, 0);
                    }
                    if (itemMenuOpen == 1 && pauseMenu == 0 && playerActed == 0 && heroTimer == 0
                            || actionChosen > 0 && pauseMenu == 0 && playerActed == 0 && heroTimer == 0) {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(16777215);
                        g.setClip(0, 0, 128, 128);
                        g.drawString(GameConstants.MENU_TEXTS[5][1], 4, 114, 0);
                        g.drawString(GameConstants.MENU_TEXTS[5][2], 100, 114, 0);
                    }
                }
                drawFadeOverlay(g);
                break;
            case 256:
                LevelRenderer.fillScreen(g, 0);
                drawFadeOverlay(g);
                break;
            default:
                break;
        }
    }

    /**
     * Map screen: the scene with the open menu drawn on top by the menu digit, the status screen,
     * or the scene with a prompt. The setup steps show black under the fade.
     */
    protected void drawGame(Graphics g) {
        switch (scene_state & 0xf00) {
            case 0:
                LevelRenderer.fillScreen(g, 0);
                drawScene(g);
                switch (scene_state & 0xf0) {
                    case 16:
                        engine.drawMenuAuto(g, GameConstants.MENU_TEXTS[menuPage], menuIndex, 10, 10, 65280, 4737096,
                                16711680);
                        engine.drawLabel(g, GameConstants.MENU_TEXTS[7][5] + money, 58, 10, 60, 18, 65280);
                        break;
                    case 32:
                        engine.drawLabel(g, GameConstants.MENU_TEXTS[7][4], 10, 10, 80, 24, 65280);
                        engine.drawLabel(g, GameConstants.MENU_TEXTS[4][1], 25, 46, 20, 24,
                                choiceIndex == 0 ? 65280 : 16711680);
                        engine.drawLabel(g, GameConstants.MENU_TEXTS[4][2], 65, 46, 20, 24,
                                choiceIndex == 1 ? 65280 : 16711680);
                        break;
                    case 48:
                        drawInventoryPanel(g, 1);
                        break;
                    case 64:
                        drawInventoryPanel(g, 0);
                        break;
                    case 80:
                        drawEquipInfo(g);
                        break;
                    case 96:
                    case 112:
                    case 128:
                        drawShop(g, 1);
                        break;
                    case 144:
                    case 160:
                        drawShop(g, 0);
                        break;
                    case 176:
                        drawSkillPanel(g);
                        break;
                    default:
                        break;
                }
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                g.setColor(16777215);
                g.setClip(0, 0, 128, 128);
                // The plain map shows one soft label; any open menu shows two.
                if (scene_state == 4096) {
                    g.drawString(GameConstants.MENU_TEXTS[5][1], 4, 114, 0);
                } else {
                    g.drawString(GameConstants.MENU_TEXTS[5][0], 4, 114, 0);
                    g.drawString(GameConstants.MENU_TEXTS[5][2], 100, 114, 0);
                }
                drawFadeOverlay(g);
                break;
            case 256:
            case 512:
                LevelRenderer.fillScreen(g, 0);
                drawFadeOverlay(g);
                break;
            case 768:
                drawStatus(g);
                break;
            case 1536:
                drawScene(g);
                drawPrompt(g, promptText, 4, 24, 120, 80, promptChoice);
                break;
            default:
                break;
        }
    }

    /**
     * Shop screen: two tabs, a list frame and a description frame, then the sell list (4208, 4224)
     * or the buy list (4240, 4256) with the cursor item's text. The confirmation states add the
     * price, halved for a sale, and the two answers.
     */
    public void drawShop(Graphics g, int mode) {
        engine.drawLabel(g, GameConstants.MENU_TEXTS[7][6], 5, 5, 16, 20, shopTab == 0 ? 16711680 : 16777215);
        engine.drawLabel(g, GameConstants.MENU_TEXTS[7][7], 31, 5, 16, 20, shopTab == 1 ? 16711680 : 16777215);
        engine.drawTiledFrame(g, frameImage, 52, 0, 76, 60);
        engine.drawTiledFrame(g, frameImage, 0, 60, 128, 48);
        if (scene_state == 4208 || scene_state == 4224) {
            drawInventoryList(g, 2, 53, 2, 76, 2);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(engine.itemInfos[items[cursor][0]].description, 64, 70, 17);
        }
        if (scene_state == 4240 || scene_state == 4256) {
            drawShopList(g, 2, 53, 2, 76, 2);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(engine.itemInfos[shopItems[cursor]].description, 64, 70, 17);
        }
        engine.drawLabel(g, GameConstants.MENU_TEXTS[7][9] + money, 5, 35, 42, 20, 16777215);
        if (scene_state == 4224 || scene_state == 4256) {
            if (scene_state == 4224) {
                engine.drawLabel(g, GameConstants.MENU_TEXTS[7][9] + (engine.itemInfos[items[cursor][0]].price >> 1), 41,
                        65, 45, 20, 16777215);
            } else {
                engine.drawLabel(g, GameConstants.MENU_TEXTS[7][9] + engine.itemInfos[shopItems[cursor]].price, 41, 65,
                        45, 20, 16777215);
            }
            if (confirmIndex == 0) {
                g.setColor(16711680);
                g.drawString(GameConstants.MENU_TEXTS[7][12], 24, 88, 17);
            } else {
                g.setColor(16777215);
                g.drawString(GameConstants.MENU_TEXTS[4][1], 24, 88, 17);
            }
            if (confirmIndex == 1) {
                g.setColor(16711680);
                g.drawString(GameConstants.MENU_TEXTS[7][13], 104, 88, 17);
            } else {
                g.setColor(16777215);
                g.drawString(GameConstants.MENU_TEXTS[4][2], 104, 88, 17);
            }
        }
    }

    public void drawShopList(Graphics g, int mode, int x, int y, int width, int rows) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Drawing stores rows in GameConstants.visibleRows, which the list key handlers read.
        GameConstants.visibleRows = rows;
        g.setClip(0, 0, 128, 128);
        // Draws at most rows entries starting at scrollTop. Drawing also stores rows in
        // visibleRows for the list key handler.
        for (int row = scrollTop; row < (shopItemCount - scrollTop > rows ? rows + scrollTop : shopItemCount); row++) {
            // 买不起的物品用绿色系显示
            if (engine.itemInfos[shopItems[row]].price > money) {
                // Items the player cannot afford use one pair of colours and affordable items
                // another, with a different colour for the cursor row in each pair.
                if (cursor == row) {
                    g.setColor(65280);
                } else {
                    g.setColor(6842472);
                }
            } else if (cursor == row) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            g.drawString(engine.itemInfos[shopItems[row]].name, x + 5, (row - scrollTop) * 20 + y + 5, 20);
        }
        // Separator lines between rows: one fewer than the visible rows.
        for (int i = 0; i < GameConstants.visibleRows - 1; i++) {
            g.setColor(16777215);
            g.drawLine(x + 8, (i + 1) * 20 + y + 4, width + x - 10, (i + 1) * 20 + y + 4);
        }
    }

    public void drawInventoryList(Graphics g, int mode, int x, int y, int width, int rows) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameConstants.visibleRows = rows;
        g.setClip(0, 0, 128, 128);
        // Draws at most rows entries from scrollTop: with 5 items, scrollTop 2 and 3 rows, rows 2
        // to 4.
        for (int row = scrollTop; row < (itemCount - scrollTop > rows ? rows + scrollTop : itemCount); row++) {
            // Mode 1 greys out equipment and mode 0 greys out everything else, marking what the
            // current list cannot use; mode 2 greys nothing.
            if (mode != 2 && (mode == 1 ? engine.itemInfos[items[row][0]].equipSlot > 0
                    : engine.itemInfos[items[row][0]].equipSlot == 0)) {
                if (cursor == row) {
                    g.setColor(65280);
                } else {
                    g.setColor(6842472);
                }
            } else if (cursor == row) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            g.drawString(engine.itemInfos[items[row][0]].name + " " + items[row][1], x + 8,
                    (row - scrollTop) * 20 + y + 8, 20);
        }
        for (int i = 0; i < GameConstants.visibleRows - 1; i++) {
            g.setColor(16777215);
            g.drawLine(x + 8, (i + 1) * 20 + y + 4, width + x - 10, (i + 1) * 20 + y + 4);
        }
    }

    public void drawInventoryPanel(Graphics g, int mode) {
        engine.drawTiledFrame(g, frameImage, 4, 1, 120, 70);
        engine.drawTiledFrame(g, frameImage, 4, 71, 120, 45);
        drawInventoryList(g, mode, 4, 1, 120, 3);
        // The description only shows when an item exists for the cursor to index.
        if (itemCount > 0) {
            engine.setText(engine.itemInfos[items[cursor][0]].description, 9, 81, 120,
                    (engine.font.getHeight() + 8) * 2, false);
            engine.drawText(g);
        }
    }

    public void drawSkillList(Graphics g, int x, int y, int width, int rows) {
        GameConstants.visibleRows = rows;
        g.setClip(0, 0, 128, 128);
        for (int row = scrollTop; row < (skillCount - scrollTop > rows ? rows + scrollTop : skillCount); row++) {
            if (cursor == row) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            g.drawString(engine.skillInfos[row].name, x + 8, (row - scrollTop) * 20 + y + 8, 20);
        }
        // Skill separators are drawn for the smaller of the visible rows and the skill count.
        for (int i = 0; i < (skillCount > GameConstants.visibleRows ? GameConstants.visibleRows : skillCount); i++) {
            g.setColor(16777215);
            g.drawLine(x + 8, (i + 1) * 20 + y + 4, width + x - 10, (i + 1) * 20 + y + 4);
        }
    }

    public void drawSkillPanel(Graphics g) {
        engine.drawTiledFrame(g, frameImage, 4, 1, 120, 70);
        engine.drawTiledFrame(g, frameImage, 4, 71, 120, 45);
        drawSkillList(g, 4, 1, 120, 3);
        // cursor must index a valid skill, since skillInfos[cursor] is read on every paint.
        engine.setText(engine.skillInfos[cursor].description, 9, 81, 120, (engine.font.getHeight() + 8) * 2, false);
        engine.drawText(g);
    }

    /**
     * Three status pages: experience, HP, MP, attack and luck; then defense, level and evasion;
     * then the items in slots 2, 1, 3, 4 and 5.
     */
    public void drawStatus(Graphics g) {
        engine.drawTiledFrame(g, frameImage, 0, 0, 128, 128);
        g.setColor(16777215);
        if (statusPage == 0) {
            g.drawString(GameConstants.MENU_TEXTS[8][0] + player.experience, 10, 10, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][1] + player.hp + "/" + player.maxHp, 10, 30, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][2] + player.mp + "/" + player.maxMp, 10, 50, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][3] + player.attack, 10, 70, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][5] + player.luck, 10, 90, 20);
            engine.drawHorizontalArrow(g, 64, 108, 1, 16711680);
        } else if (statusPage == 1) {
            g.drawString(GameConstants.MENU_TEXTS[8][4] + player.defense, 10, 10, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][6] + player.evasion, 10, 50, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][7] + player.level, 10, 30, 20);
            engine.drawHorizontalArrow(g, 79, 108, 1, 16711680);
            engine.drawHorizontalArrow(g, 39, 108, 0, 16711680);
        } else {
            g.drawString(GameConstants.MENU_TEXTS[8][9] + engine.itemInfos[player.equipSlot2].bonusText(2), 10, 10, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][10] + engine.itemInfos[player.equipSlot1].bonusText(1), 10, 30, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][11] + engine.itemInfos[player.equipSlot3].bonusText(3), 10, 50, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][12] + engine.itemInfos[player.equipSlot4].bonusText(4), 10, 70, 20);
            g.drawString(GameConstants.MENU_TEXTS[8][13] + engine.itemInfos[player.equipSlot5].bonusText(5), 10, 90, 20);
            engine.drawHorizontalArrow(g, 64, 108, 0, 16711680);
        }
        g.setColor(16777215);
        g.setClip(0, 0, 128, 128);
        g.drawString(GameConstants.MENU_TEXTS[5][0], 4, 114, 0);
        g.drawString(GameConstants.MENU_TEXTS[5][2], 100, 114, 0);
    }

    public void drawEquipInfo(Graphics g) {
        engine.drawTiledFrame(g, frameImage, 0, 0, 128, 128);
        g.setColor(16777215);
        g.drawString(GameConstants.MENU_TEXTS[8][1] + player.maxHp, 52, 10, 20);
        g.drawString(GameConstants.MENU_TEXTS[8][2] + player.maxMp, 52, 30, 20);
        g.drawString(GameConstants.MENU_TEXTS[8][3] + player.attack, 52, 50, 20);
        g.drawString(GameConstants.MENU_TEXTS[8][4] + player.defense, 52, 70, 20);
        g.drawString(GameConstants.MENU_TEXTS[8][6] + player.evasion, 52, 90, 20);
        // 显示换装后的属性变化
        drawStatChange(g, engine.itemInfos[items[cursor][0]].maxHpBonus + player.maxHp
                - equipBonus(engine.itemInfos[items[cursor][0]].equipSlot, 4), player.maxHp, 92, 12);
        // Each line shows the stat with the cursor item in place of what the slot holds now.
        // Example: attack 40 with a +10 weapon and a +15 candidate gives 15 + 40 - 10 = 45, shown
        // with an up arrow.
        drawStatChange(g, engine.itemInfos[items[cursor][0]].maxMpBonus + player.maxMp
                - equipBonus(engine.itemInfos[items[cursor][0]].equipSlot, 3), player.maxMp, 92, 32);
        drawStatChange(g, engine.itemInfos[items[cursor][0]].attackBonus + player.attack
                - equipBonus(engine.itemInfos[items[cursor][0]].equipSlot, 0), player.attack, 92, 52);
        drawStatChange(g, engine.itemInfos[items[cursor][0]].defenseBonus + player.defense
                - equipBonus(engine.itemInfos[items[cursor][0]].equipSlot, 1), player.defense, 92, 72);
        drawStatChange(g, engine.itemInfos[items[cursor][0]].evasionBonus + player.evasion
                - equipBonus(engine.itemInfos[items[cursor][0]].equipSlot, 2), player.evasion, 92, 92);
        g.setColor(16777215);
        // Shows the name of the item in the candidate's slot, an arrow, and the candidate's name
        // below it.
        g.drawString(equippedName(engine.itemInfos[items[cursor][0]].equipSlot), 28, 50, 17);
        g.drawString("\u2193", 28, 70, 17);
        g.setColor(65280);
        g.drawString(engine.itemInfos[items[cursor][0]].name, 28, 90, 17);
    }

    /**
     * Puts item id into slot 1 to 6, removes one of it from the cursor row, and puts the old item
     * back unless its itemInfos entry has equipSlot 0. An unknown slot number leaves previous at
     * 0.
     */
    public void equip(byte slot, byte id) {
        byte previous = 0;
        switch (slot) {
            case 1:
                previous = player.equipSlot1;
                player.equipSlot1 = id;
                break;
            case 2:
                previous = player.equipSlot2;
                player.equipSlot2 = id;
                break;
            case 3:
                previous = player.equipSlot3;
                player.equipSlot3 = id;
                break;
            case 4:
                previous = player.equipSlot4;
                player.equipSlot4 = id;
                break;
            case 5:
                previous = player.equipSlot5;
                player.equipSlot5 = id;
                break;
            case 6:
                previous = player.equipSlot6;
                player.equipSlot6 = id;
                break;
            default:
                break;
        }
        // This takes one from the row under the cursor, so callers must keep cursor on the item
        // being equipped, as the equip screen does.
        removeItem(cursor, 1);
        // 旧装备放回物品栏
        if (engine.itemInfos[previous].equipSlot > 0) {
            addItem(previous, 1);
        }
    }

    /**
     * Takes count from row index. A row reaching 0 or less is removed by shifting the rows below
     * it up, and cursor and scrollTop step back when the rows left from scrollTop fit on one page:
     * with 5 items, scrollTop 2 and 3 visible rows, 5 - 2 = 3 <= 3, so both move back one. The old
     * last row keeps its values but falls outside itemCount.
     */
    public void removeItem(int index, int count) {
        items[index][1] -= count;
        if (items[index][1] <= 0) {
            for (int i = index; i < itemCount - 1; i++) {
                items[i][0] = items[i + 1][0];
                items[i][1] = items[i + 1][1];
            }
            if (itemCount - scrollTop <= GameConstants.visibleRows) {
                cursor--;
                scrollTop--;
                if (cursor < 0) {
                    cursor = 0;
                }
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            }
            itemCount--;
        }
        // listSize follows itemCount, so the list handler's bounds match the shortened list.
        listSize = itemCount;
    }

    /**
     * Adds to an existing stack of id, capped at 9, and returns false when the cap cut the stack.
     * A new id takes the next row if fewer than 23 are in use and count is positive, and else
     * returns false.
     */
    public boolean addItem(byte id, int count) {
        for (int i = 0; i < itemCount; i++) {
            if (items[i][0] == id) {
                items[i][1] += count;
                if (items[i][1] > 9) {
                    items[i][1] = 9;
                    return false;
                }
                return true;
            }
        }
        // A new row is only added with a positive count and while fewer than 23 rows are in use.
        if (itemCount < 23 && count > 0) {
            items[itemCount][0] = id;
            items[itemCount][1] = count;
            itemCount++;
            return true;
        }
        return false;
    }

    /**
     * Name of the item in a slot, or MENU_TEXTS[8][14] when the slot holds id 0; null for a slot
     * number outside 1 to 6.
     */
    public String equippedName(int slot) {
        switch (slot) {
            case 1:
                return player.equipSlot1 > 0 ? engine.itemInfos[player.equipSlot1].name : GameConstants.MENU_TEXTS[8][14];
            case 2:
                return player.equipSlot2 > 0 ? engine.itemInfos[player.equipSlot2].name : GameConstants.MENU_TEXTS[8][14];
            case 3:
                return player.equipSlot3 > 0 ? engine.itemInfos[player.equipSlot3].name : GameConstants.MENU_TEXTS[8][14];
            case 4:
                return player.equipSlot4 > 0 ? engine.itemInfos[player.equipSlot4].name : GameConstants.MENU_TEXTS[8][14];
            case 5:
                return player.equipSlot5 > 0 ? engine.itemInfos[player.equipSlot5].name : GameConstants.MENU_TEXTS[8][14];
            case 6:
                return player.equipSlot6 > 0 ? engine.itemInfos[player.equipSlot6].name : GameConstants.MENU_TEXTS[8][14];
            default:
                return null;
        }
    }

    /**
     * Draws the new value with an up arrow if it is higher, a down arrow if lower, and nothing
     * when equal.
     */
    public void drawStatChange(Graphics g, int value, int current, int x, int y) {
        if (value > current) {
            g.setColor(65280);
            g.drawString("\u2191 " + value, x, y, 20);
        } else if (value < current) {
            g.setColor(16711680);
            g.drawString("\u2193 " + value, x, y, 20);
        }
    }

    /**
     * Rebuilds the stats in use: each starts from its base value, then the bonuses of slots 0 to 6
     * are added. Slot 0 reads item id 0, which adds only if that item's equipSlot is positive.
     * Luck gets no bonus, and HP and MP are not changed.
     */
    public void applyStatBonuses() {
        player.defense = player.baseDefense;
        player.attack = player.baseAttack;
        player.evasion = player.baseEvasion;
        player.maxMp = player.baseMaxMp;
        player.luck = (short) player.baseLuck;
        player.maxHp = player.baseMaxHp;
        for (int i = 0; i < 7; i++) {
            player.attack += equipBonus(i, 0);
            player.defense += equipBonus(i, 1);
            player.evasion += equipBonus(i, 2);
            player.maxMp += equipBonus(i, 3);
            player.maxHp += equipBonus(i, 4);
        }
    }

    /**
     * Bonus of the item in slot for stat 0 attack, 1 defense, 2 evasion, 3 max MP, 4 max HP. Items
     * whose equipSlot is 0 add nothing.
     */
    private int equipBonus(int slot, int stat) {
        byte id = 0;
        switch (slot) {
            case 1:
                id = player.equipSlot1;
                break;
            case 2:
                id = player.equipSlot2;
                break;
            case 3:
                id = player.equipSlot3;
                break;
            case 4:
                id = player.equipSlot4;
                break;
            case 5:
                id = player.equipSlot5;
                break;
            case 6:
                id = player.equipSlot6;
                break;
            default:
                break;
        }
        if (engine.itemInfos[id].equipSlot > 0) {
            switch (stat) {
                case 0:
                    return engine.itemInfos[id].attackBonus;
                case 1:
                    return engine.itemInfos[id].defenseBonus;
                case 2:
                    return engine.itemInfos[id].evasionBonus;
                case 3:
                    return engine.itemInfos[id].maxMpBonus;
                case 4:
                    return engine.itemInfos[id].maxHpBonus;
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * When the canvas is hidden in the plain map state, the player stops walking and turns to the
     * standing frame for its facing, unless the confirm action is pending.
     */
    protected void hideNotify() {
        s_visible = false;
        if (scene_state == 4096 && engine.keyAction != 5) {
            if (scene_state == 4096) {
                if (facing == 1) {
                    engine.setEntityFrameIfChanged(0, 6);
                } else if (facing == 2) {
                    engine.setEntityFrameIfChanged(0, 7);
                } else if (facing == 3) {
                    engine.setEntityFrameIfChanged(0, 1);
                } else if (facing == 4) {
                    engine.setEntityFrameIfChanged(0, 8);
                }
                walking = 0;
            }
            engine.keyAction = 0;
        }
    }

    protected void showNotify() {
        // On return the game reopens paused: the field menu on the map, or the battle pause menu,
        // but only when no dialog, fade, item list or cast is in progress.
        if (scene_state == 4096 && engine.dialogState == 0 && fadeHeight == 0) {
            scene_state = 4112;
        } else if (scene_state == 8192 && engine.dialogState == 0 && itemMenuOpen == 0 && fadeHeight == 0
                && battlePhase < 5) {
            menuPage = 0;
            menuIndex = 0;
            pauseMenu = 1;
        }
        s_visible = true;
    }

    /**
     * Game loop. Each frame is padded to at least 100 ms by yielding until the time is up; a frame
     * that takes longer is followed at once by the next. While the canvas is hidden the loop keeps
     * spinning without running frames.
     */
    public void run() {
        // 主循环：约每100毫秒一帧
        while (runFlag) {
            if (s_visible) {
                frameStart = System.currentTimeMillis();
                updateFrame();
                while (System.currentTimeMillis() - frameStart < 100L) {
                    Thread.yield();
                }
            }
        }
    }

    protected void keyPressed(int keyCode) {
        // Keys are dropped on the logo and intro screens, and while any fade is running.
        if (scene_state != 16384 && scene_state != 24576) {
            if (fadeHeight == 0 && fadeDone == 0) {
                if (fadeDelay == 0 && fadeHeight == 0) {
                    engine.handleKey(keyCode);
                }
                // While an event or reward dialog runs, the decoded action is cleared at once.
                if (!canPress) {
                    engine.keyAction = 0;
                }
            }
            return;
        }
        engine.keyAction = 0;
    }

    protected void keyReleased(int keyCode) {
        // Releases are ignored right after the scripted battle so the cutscene's frame is kept.
        if (battleMode == 2) {
            return;
        }
        // Releasing a key outside confirm stops the walk and shows the standing frame for the
        // facing; the confirm action stays pending for findTriggeredEvent.
        if (scene_state == 4096 && engine.keyAction != 5) {
            if (scene_state == 4096) {
                if (facing == 1) {
                    engine.setEntityFrameIfChanged(0, 6);
                } else if (facing == 2) {
                    engine.setEntityFrameIfChanged(0, 7);
                } else if (facing == 3) {
                    engine.setEntityFrameIfChanged(0, 1);
                } else if (facing == 4) {
                    engine.setEntityFrameIfChanged(0, 8);
                }
                walking = 0;
            }
            engine.keyAction = 0;
        }
    }

    /**
     * Draws the battle and also runs part of it: dead enemies are removed and the enemy turn is
     * played out here, one attack per paint at which heroTimer is 0.
     */
    public void drawBattleSprites(Graphics g) {
        g.setClip(0, 0, 128, 128);
        for (int i = 0; i < enemyCount; i++) {
            if (skillMode != 2) {
                // On the last hit frame a dead target is removed, and a living one is drawn 5
                // pixels right as it recoils back.
                if (i == hitEnemy && hitTimer == 1) {
                    if (enemyHp[i] <= 0) {
                        removeEnemy();
                    } else {
                        drawSprite(g, engine.enemyInfos[enemyTypes[i]].spriteKind, enemyPos[i * 2] + 5,
                                enemyPos[i * 2 + 1], -1, -1);
                    }
                }
                // While the hit plays, the target is drawn 5 pixels left, the slash shows for
                // hitTimer 5 and 4 on a plain attack, and a dead target's clip moves up 12 pixels
                // a frame: at hitTimer 4 it starts at the enemy's y, at hitTimer 2 it is 24 pixels
                // higher.
                if (i == hitEnemy && hitTimer > 1) {
                    if (hitTimer > 1 && enemyHp[i] > 0) {
                        drawSprite(g, engine.enemyInfos[enemyTypes[i]].spriteKind, enemyPos[i * 2] - 5,
                                enemyPos[i * 2 + 1], -1, -1);
                    }
                    if (hitTimer > 3 && attackChoice == 0) {
                        LevelRenderer.drawImageRegion(g, enemyPos[i * 2] + 12, enemyPos[i * 2 + 1] + 16, slashImage, 0,
                                0, slashImage.getWidth(), slashImage.getHeight());
                    }
                    if (enemyHp[i] <= 0) {
                        g.setClip(enemyPos[hitEnemy * 2] + 8, enemyPos[hitEnemy * 2 + 1] - 12 * (5 - hitTimer) + 12, 16,
                                16);
                    }
                } else if (enemyCount > 0 && enemyHp[i] >= 0) {
                    drawSprite(g, engine.enemyInfos[enemyTypes[i]].spriteKind, enemyPos[i * 2], enemyPos[i * 2 + 1], -1,
                            -1);
                }
            }
        }
        // 全体技能：移除倒下的敌人并压缩队列
        if (skillMode == 2) {
            // During an area hit every enemy is drawn shifted 5 pixels left.
            for (int i = 0; i < enemyCount; i++) {
                if (hitTimer > 0) {
                    drawSprite(g, engine.enemyInfos[enemyTypes[i]].spriteKind, enemyPos[i * 2] - 5, enemyPos[i * 2 + 1],
                            -1, -1);
                }
            }
            // On the last frame of an area hit, the dead are counted out and their positions saved
            // in deathPos for the fade. Living enemies are then moved forward so indices 0 to
            // enemyCount - 1 are always the living ones. HP, max HP and type are swapped rather than
            // copied, so the dead entries end up past enemyCount.
            if (hitTimer == 1) {
                prevEnemyCount = enemyCount;
                hitEnemy = 0;
                for (int i = 0; i < 10; i++) {
                    deathPos[i] = 0;
                }
                for (int i = 0; i < prevEnemyCount; i++) {
                    if (enemyHp[i] <= 0) {
                        deathPos[i * 2] = enemyPos[i * 2];
                        deathPos[i * 2 + 1] = enemyPos[i * 2 + 1];
                        enemyCount--;
                    }
                }
                // Any death starts a 5-frame sinking animation.
                if (enemyCount != prevEnemyCount) {
                    deathTimer = 5;
                }
                for (int i = 0; i < prevEnemyCount; i++) {
                    if (enemyHp[i] <= 0) {
                        for (int j = i + 1; j < prevEnemyCount; j++) {
                            if (enemyHp[j] > 0) {
                                enemyPos[i * 2] = enemyPos[j * 2];
                                enemyPos[i * 2 + 1] = enemyPos[j * 2 + 1];
                                markerPos[i * 2] = markerPos[j * 2];
                                markerPos[i * 2 + 1] = markerPos[j * 2 + 1];
                                int hp = enemyHp[i];
                                enemyHp[i] = enemyHp[j];
                                enemyHp[j] = hp;
                                int maxHp = enemyMaxHp[i];
                                enemyMaxHp[i] = enemyMaxHp[j];
                                enemyMaxHp[j] = maxHp;
                                int type = enemyTypes[i];
                                enemyTypes[i] = enemyTypes[j];
                                enemyTypes[j] = type;
                                break;
                            }
                        }
                    }
                }
            }
            if (deathTimer > 0) {
                // Only the first four death positions are checked, since the loop runs to (10 >>
                // 1) - 1.
                for (int i = 0; i < (deathPos.length >> 1) - 1; i++) {
                    if (deathPos[i * 2] > 0) {
                        g.setClip(deathPos[i * 2] + 8, deathPos[i * 2 + 1] - 12 * (5 - deathTimer) + 12, 16, 16);
                    }
                }
                for (int i = 0; i < enemyCount; i++) {
                    drawSprite(g, engine.enemyInfos[enemyTypes[i]].spriteKind, enemyPos[i * 2] - 5, enemyPos[i * 2 + 1],
                            -1, -1);
                }
                deathTimer--;
            }
        }
        // The hero is drawn 5 pixels right while reacting to a hit; frame 1 is used at 0 HP.
        if (heroTimer == 0) {
            if (player.hp > 0) {
                drawSprite(g, 0, GameConstants.HERO_POS[0], 128 - GameConstants.HERO_POS[1], 0, 0);
            } else {
                drawSprite(g, 0, GameConstants.HERO_POS[0], 128 - GameConstants.HERO_POS[1], 1, 1);
            }
        } else if (player.hp > 0) {
            drawSprite(g, 0, GameConstants.HERO_POS[0] + 5, 128 - GameConstants.HERO_POS[1], 0, 0);
        } else {
            drawSprite(g, 0, GameConstants.HERO_POS[0], 128 - GameConstants.HERO_POS[1], 1, 1);
        }
        // Target markers show only while the player can act: all markers while an area skill is
        // aimed, the cursor marker in phase 0, the target marker in phases 2 and 4.
        if (heroTimer == 0 && playerActed != 1) {
            if (skillMode != 0 && skillMode != 2) {
                if (skillMode == 1) {
                    for (int i = 0; i < enemyCount; i++) {
                        engine.drawVerticalArrow(g, markerPos[i * 2], markerPos[i * 2 + 1], 1, 16776960);
                    }
                }
            } else {
                if (battlePhase == 0) {
                    engine.drawVerticalArrow(g, cursorPos[targetIndex * 2] + 4, cursorPos[targetIndex * 2 + 1], 1, 16776960);
                }
                if (battlePhase == 2 || battlePhase == 4) {
                    engine.drawVerticalArrow(g, markerPos[targetIndex * 2], markerPos[targetIndex * 2 + 1], 1, 16776960);
                }
            }
        }
        // 敌人回合：依次攻击玩家
        if (playerActed == 1 && hitTimer == 0 && deathTimer == 0) {
            // Each enemy attacks once per turn in index order. With 3 enemies attackerIndex goes
            // -1 to 0, 1 and 2, each attack waiting for heroTimer to reach 0, and the paint after
            // the last attack ends the turn.
            if (attackerIndex < enemyCount - 1) {
                if (heroTimer == 0) {
                    attackerIndex++;
                    if (attackerIndex >= 0) {
                        g.setClip(GameConstants.HERO_POS[0] - hitImage.getWidth() + 10,
                                128 - GameConstants.HERO_POS[1] + 8, hitImage.getWidth(), hitImage.getHeight());
                        g.drawImage(hitImage, GameConstants.HERO_POS[0] - hitImage.getWidth() + 10,
                                128 - GameConstants.HERO_POS[1] + 8, 0);
                    }
                    // When the enemy's attack is below defense plus guard, it still deals attack
                    // >> 3 and no dodge roll is made. Example: attack 40, defense 25, guard 30
                    // gives 40 - 25 - 30 = -15, so 40 >> 3 = 5 damage.
                    if (engine.enemyInfos[enemyTypes[attackerIndex]].attack - player.defense - guardBonus < 0) {
                        heroTimer = 5;
                        player.hp -= engine.enemyInfos[enemyTypes[attackerIndex]].attack >> 3;
                    } else if (engine.enemyInfos[enemyTypes[attackerIndex]].attack - player.defense - guardBonus >= 0
                            && !engine.randomChance(player.evasion)) {
                        // Otherwise a failed evasion roll deals attack - defense - guard: 15 for
                        // attack 40 and defense 25 with no guard.
                        heroTimer = 5;
                        player.hp -= engine.enemyInfos[enemyTypes[attackerIndex]].attack - player.defense - guardBonus;
                    } else {
                        // A dodge shows Miss above the hero and a longer 10-frame pause.
                        heroTimer = 10;
                        missX = GameConstants.HERO_POS[0] + 5;
                        missY = GameConstants.HERO_POS[1] - 50;
                        missFrame = 0;
                        missVisible = 1;
                    }
                    if (player.hp < 0) {
                        player.hp = 0;
                    }
                }
            } else {
                // End of the enemy turn: targeting, attack choice and skill mode reset and the
                // player acts again.
                targetIndex = 0;
                playerActed = 0;
                attackerIndex = -1;
                battlePhase = 0;
                attackChoice = 0;
                skillMode = 0;
            }
        }
    }

    /**
     * Draws a battle sprite by kind: 0 the hero, taking the left half of heroImage for frame 0 and
     * the right half for frame 1; 2 and 3 enemy images 0 and 1 moved down 8; 6 to 8 enemy images 4
     * to 6 moved right 4. Other kinds draw nothing.
     */
    public void drawSprite(Graphics g, int kind, int x, int y, int frame, int flip) {
        switch (kind) {
            case 0:
                if (frame == 0) {
                    LevelRenderer.drawImageRegion(g, x + 8, y, heroImage, 0, 0, heroImage.getWidth() >> 1,
                            heroImage.getHeight());
                    break;
                }
                if (frame == 1) {
                    LevelRenderer.drawImageRegion(g, x + 8, y, heroImage, heroImage.getWidth() >> 1, 0,
                            heroImage.getWidth() >> 1, heroImage.getHeight());
                }
                break;
            case 2:
            case 3:
                LevelRenderer.drawImageRegion(g, x, y + 8, enemyImages[kind - 2], 0, 0, enemyImages[kind - 2].getWidth(),
                        enemyImages[kind - 2].getHeight());
                break;
            case 6:
            case 7:
            case 8:
                LevelRenderer.drawImageRegion(g, x + 4, y, enemyImages[kind - 2], 0, 0, enemyImages[kind - 2].getWidth(),
                        enemyImages[kind - 2].getHeight());
                break;
            default:
                break;
        }
    }

    public void placeEnemies() {
        // Only the first four entries are reset, matching the four stand slots.
        for (int i = 0; i < 4; i++) {
            enemyPos[i * 2] = -1;
            enemySlots[i] = -1;
            usedSlots[i] = -1;
            cursorPos[i] = GameConstants.POINTER_POS[i];
            enemyTypes[i] = 0;
        }
        // 为每个敌人随机选取一个不重复的站位
        int clashes = 1;
        for (int i = 0; i < enemyCount; i++) {
            // Rejection sampling: a slot already used, or equal to the -1 marker of an empty
            // entry, counts as a clash and a new slot is rolled. With more than 4 enemies no free
            // slot would be left, so the loop would not end.
            while (clashes != 0) {
                clashes = 0;
                int slot = engine.randomInt(4);
                for (int j = 0; j < 4; j++) {
                    if (slot == usedSlots[j]) {
                        clashes++;
                    }
                }
                if (clashes == 0) {
                    for (int j = 0; j < 4; j++) {
                        if (enemyPos[j * 2] == -1) {
                            enemyPos[j * 2] = GameConstants.ENEMY_STANDS[slot * 2];
                            enemyPos[j * 2 + 1] = GameConstants.ENEMY_STANDS[slot * 2 + 1];
                            break;
                        }
                    }
                    for (int j = 0; j < 4; j++) {
                        if (enemySlots[j] == -1) {
                            enemySlots[j] = slot;
                            break;
                        }
                    }
                    for (int j = 0; j < 4; j++) {
                        if (usedSlots[j] == -1) {
                            usedSlots[j] = slot;
                            break;
                        }
                    }
                }
            }
            // Resets the clash count so the loop runs again for the next enemy.
            clashes = 1;
        }
        // Marker coordinates start at index 4 of POINTER_POS, because indices 0 to 3 were copied
        // into cursorPos above.
        for (int i = 0; i < enemyCount; i++) {
            markerPos[i * 2] = GameConstants.POINTER_POS[enemySlots[i] * 2 + 4];
            markerPos[i * 2 + 1] = GameConstants.POINTER_POS[enemySlots[i] * 2 + 4 + 1];
        }
    }

    /**
     * Removes the enemy at hitEnemy by moving every later enemy's position, marker, HP and max HP
     * down one place; types are swapped, so the dead type ends up past enemyCount. Example:
     * enemies A, B, C with A hit leave B, C. The target resets to the first enemy.
     */
    public void removeEnemy() {
        if (hitEnemy == enemyCount - 1) {
            enemyCount--;
        } else {
            for (int idx = hitEnemy; idx < enemyCount - 1; idx++) {
                enemyPos[idx * 2] = enemyPos[idx * 2 + 2];
                enemyPos[idx * 2 + 1] = enemyPos[idx * 2 + 3];
                markerPos[idx * 2] = markerPos[idx * 2 + 2];
                markerPos[idx * 2 + 1] = markerPos[idx * 2 + 3];
                enemyHp[idx] = enemyHp[idx + 1];
                enemyMaxHp[idx] = enemyMaxHp[idx + 1];
                int type = enemyTypes[idx];
                enemyTypes[idx] = enemyTypes[idx + 1];
                enemyTypes[idx + 1] = type;
            }
            enemyCount--;
        }
        targetIndex = 0;
    }

    /**
     * Damage is attack minus the enemy's defense when positive and the enemy fails its evasion
     * roll; otherwise Miss shows at the enemy. Example: attack 30 against defense 12 deals 18. The
     * hit animation runs either way and the enemy turn follows.
     */
    public void attackEnemy() {
        hitTimer = 5;
        hitEnemy = targetIndex;
        if (player.attack - engine.enemyInfos[enemyTypes[hitEnemy]].defense > 0
                && !engine.randomChance(engine.enemyInfos[enemyTypes[hitEnemy]].evasion)) {
            enemyHp[hitEnemy] -= player.attack - engine.enemyInfos[enemyTypes[hitEnemy]].defense;
        } else {
            missX = enemyPos[hitEnemy * 2];
            missY = enemyPos[hitEnemy * 2 + 1];
            missFrame = 0;
            missVisible = 1;
        }
        playerActed = 1;
    }

    /**
     * Only runs when handleBattleKey has set phase 5. Single-target skills deal the skill's damage
     * to the target; area skills deal a fixed 50 to every enemy and switch to the area animation.
     * The MP cost is paid in both cases.
     */
    public void castSkill() {
        if (battlePhase < 5) {
            return;
        }
        hitEnemy = targetIndex;
        if (engine.skillInfos[cursor].areaFlag == 0) {
            enemyHp[hitEnemy] -= engine.skillInfos[cursor].damage;
        } else {
            for (int i = 0; i < enemyCount; i++) {
                enemyHp[i] -= 50;
            }
            skillMode = 2;
        }
        hitTimer = 5;
        player.mp -= engine.skillInfos[cursor].mpCost;
        battlePhase = 0;
        playerActed = 1;
    }

    /**
     * Ends the player's action with 30 extra defense for this enemy turn.
     */
    public void defend() {
        commandIndex = 0;
        actionChosen = 1;
        guardBonus = 30;
        playerActed = 1;
    }

    public void tryEscape() {
        actionChosen = 1;
        commandIndex = 0;
        // On success the fight is left without rewards through a fade back to returnLevel; on
        // failure the enemies still get their turn.
        if (engine.randomInt(10) * 10 < escapeChance) {
            fadeHeight = 64;
            fadeDelay = 10;
            engine.lastLevelId = returnLevel;
            scene_state = 4352;
        }
        playerActed = 1;
    }

    /**
     * Command icons come from one strip image: icon i is drawn with the strip shifted 16 * i
     * pixels left and clipped to 16 by 16. Entries 4 to 7 of COMMAND_ICON_POS hold the highlight
     * positions, and the strip frame commandIndex + 4 is shown in the middle at (56, 56).
     */
    public void drawCommandBar(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (actionChosen == 0) {
            for (int i = 0; i < 4; i++) {
                g.setClip(GameConstants.COMMAND_ICON_POS[i * 2], GameConstants.COMMAND_ICON_POS[i * 2 + 1], 16, 16);
                g.drawImage(commandImage, GameConstants.COMMAND_ICON_POS[i * 2] - 16 * i, GameConstants.COMMAND_ICON_POS[i * 2 + 1],
                        0);
            }
            g.setColor(14839809);
            g.setClip(GameConstants.COMMAND_ICON_POS[(commandIndex + 4) * 2], GameConstants.COMMAND_ICON_POS[(commandIndex + 4) * 2 + 1],
                    18, 18);
            g.drawRect(GameConstants.COMMAND_ICON_POS[(commandIndex + 4) * 2], GameConstants.COMMAND_ICON_POS[(commandIndex + 4) * 2 + 1],
                    16, 16);
            g.setClip(56, 56, 16, 16);
            g.drawImage(commandImage, 56 - 16 * (commandIndex + 4), 56, 0);
        }
    }

    /**
     * Bars are 50 pixels wide inside a 51 by 6 border. With a maximum of 50 or more, the width is
     * 50 - lost / (max / 50): max 120 and current 60 give 50 - 60 / 2 = 20. A maximum below 50
     * draws one pixel per point. Empty bars draw nothing.
     */
    public void drawHpBars(Graphics g, int hp, int mp, int maxHp, int maxMp, int x, int y, int smooth) {
        g.setClip(0, 0, 128, 128);
        if (hp > 0) {
            g.setColor(0);
            g.drawRect(x, y, 51, 6);
            g.setColor(16711680);
            if (maxHp >= 50) {
                if (smooth == 0) {
                    // For the player (smooth 0) a width that would exceed 50 keeps the previous
                    // width, and other widths are kept at 1 or more.
                    if (maxHp - hp < maxHp && (maxHp - hp) / (maxHp / 50) > 50) {
                        g.fillRect(x + 1, y + 1, hpBarWidth, 5);
                    } else {
                        hpBarWidth = 50 - (maxHp - hp) / (maxHp / 50);
                        if (hpBarWidth <= 0) {
                            hpBarWidth = 1;
                        }
                        g.fillRect(x + 1, y + 1, hpBarWidth, 5);
                    }
                } else {
                    g.fillRect(x + 1, y + 1, 50 - (maxHp - hp) / (maxHp / 50), 5);
                }
            } else {
                g.fillRect(x + 1, y + 1, hp, 5);
            }
        }
        if (mp > 0) {
            g.setColor(0);
            g.drawRect(x, y + 8, 51, 6);
            g.setColor(255);
            if (maxMp >= 50) {
                g.fillRect(x + 1, y + 9, 50 - (maxMp - mp) / (maxMp / 50), 5);
            } else {
                g.fillRect(x + 1, y + 9, mp, 5);
            }
        }
    }

    /**
     * Advances the Miss animation on every paint, even while nothing is visible; anchor 36 is
     * BOTTOM | LEFT.
     */
    public void drawMiss(Graphics g, int x, int y) {
        g.setClip(0, 0, 128, 128);
        if (missFrame < 5) {
            missFrame++;
        } else {
            missVisible = 0;
        }
        if (missVisible == 1) {
            g.setColor(16711680);
            g.drawString("Miss", x, y - missFrame, 36);
        }
    }

    /**
     * Yes/no prompt in a frame: choice 1 highlights the left option and 0 the right.
     */
    public void drawPrompt(Graphics g, String text, int x, int y, int width, int height, int choice) {
        engine.drawTiledFrame(g, frameImage, x, y, width, height);
        g.setColor(16777215);
        g.drawString(text, x + 15, y + 15, 0);
        if (choice == 1) {
            g.setColor(16711680);
            g.drawString(GameConstants.MENU_TEXTS[7][12], x + 15, y + 40, 0);
            g.setColor(16777215);
            g.drawString(GameConstants.MENU_TEXTS[7][13], x + width - 33, y + 40, 0);
        } else {
            g.setColor(16777215);
            g.drawString(GameConstants.MENU_TEXTS[7][12], x + 15, y + 40, 0);
            g.setColor(16711680);
            g.drawString(GameConstants.MENU_TEXTS[7][13], x + width - 33, y + 40, 0);
        }
        g.setColor(16777215);
        g.setClip(0, 0, 128, 128);
        g.drawString(GameConstants.MENU_TEXTS[5][0], 4, 114, 0);
        g.drawString(GameConstants.MENU_TEXTS[5][2], 100, 114, 0);
    }

    /**
     * Prompt keys. Left selects choice 1, right choice 0. Back, or confirm on choice 0, declines:
     * on levels 9 and 14 the offering object's flag is put back to 1, so it can fire again.
     * Confirm on choice 1 carries out the offer: the level-18 fight with guaranteed escape, a
     * level's progress flag, or a save.
     */
    protected void handlePromptKey() {
        switch (engine.keyAction) {
            case 3:
                scene_state = 4096;
                if (engine.lastLevelId == 9) {
                    engine.objectFlags[3] = 1;
                } else if (engine.lastLevelId == 13) {
                    engine.objectFlags[87] = 1;
                } else if (engine.lastLevelId == 14) {
                    engine.objectFlags[84] = 1;
                }
                battleMap = 0;
                saveRequested = 0;
                promptAction = 0;
                promptChoice = 0;
                break;
            case 4:
                promptChoice = 1;
                break;
            case 5:
            case 10:
                if (promptChoice == 0) {
                    scene_state = 4096;
                    if (engine.lastLevelId == 9) {
                        engine.objectFlags[3] = 1;
                    } else if (engine.lastLevelId == 14) {
                        engine.objectFlags[84] = 1;
                    }
                    saveRequested = 0;
                    promptAction = 0;
                } else {
                    // Accepting the level-18 offer on level 1 starts its first wave with escape
                    // always succeeding.
                    if (engine.lastLevelId == 1 && battleMap == 18) {
                        fadeHeight = 64;
                        fadeDelay = 10;
                        escapeChance = 100;
                        scene_state = 8448;
                    } else if (engine.lastLevelId == 9 && promptAction == 1) {
                        engine.objectFlags[72] = 1;
                        promptAction = 0;
                        scene_state = 4096;
                    } else if (engine.lastLevelId == 14 && promptAction == 1) {
                        engine.objectFlags[74] = 1;
                        promptAction = 0;
                        scene_state = 4096;
                    }
                    // A save is only written on levels 1, 9, 12 and 14, with a fade over the
                    // write.
                    if (engine.lastLevelId == 1 && saveRequested == 1 || engine.lastLevelId == 9 && saveRequested == 1
                            || engine.lastLevelId == 12 && saveRequested == 1
                            || engine.lastLevelId == 14 && saveRequested == 1) {
                        fadeHeight = 64;
                        fadeDelay = 10;
                        saveGame();
                        saveRequested = 0;
                        scene_state = 4096;
                    }
                }
                promptChoice = 0;
                break;
            case 6:
                promptChoice = 0;
                break;
            default:
                break;
        }
        engine.keyAction = 0;
    }

    /**
     * Black bars fadeHeight high at the top and the bottom. At exactly 64 the screen is covered
     * and fadeDone is set; above 54 a line of text shows at the bottom right (anchor 40, BOTTOM |
     * RIGHT).
     */
    public void drawFadeOverlay(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (fadeHeight <= 64) {
            g.setColor(0);
            g.setClip(0, 0, 128, fadeHeight);
            g.fillRect(0, 0, 128, fadeHeight);
            g.setClip(0, 128 - fadeHeight, 128, 128);
            g.fillRect(0, 128 - fadeHeight, 128, 128);
        }
        if (fadeHeight == 64) {
            fadeDone = 1;
        }
        if (fadeHeight > 54) {
            g.setColor(12632256);
            g.drawString(GameConstants.MENU_TEXTS[11][0], 118, 118, 40);
        }
    }

    /**
     * Starts a random battle behind a fade: levels 6 and 9 fight on map 15, level 14 on map 17,
     * and other levels keep the last battleMap, which victory resets to 0.
     */
    public void startBattle() {
        fadeHeight = 64;
        fadeDelay = 10;
        if (engine.lastLevelId != 6 && engine.lastLevelId != 9) {
            if (engine.lastLevelId == 14) {
                battleMap = 17;
            }
        } else {
            battleMap = 15;
        }
        scene_state = 8448;
        engine.keyAction = 0;
    }

    /**
     * Ending line: type 0 and type 1 each show their own text, centred.
     */
    public void drawEndingText(Graphics g, int type) {
        if (type == 0) {
            g.setColor(16750080);
            g.drawString(GameConstants.MENU_TEXTS[13][0], 64, 64, 17);
        } else if (type == 1) {
            g.setColor(16750080);
            g.drawString(GameConstants.MENU_TEXTS[13][1], 64, 64, 17);
        }
    }

    /**
     * Writes the game to slot 1 as a fixed sequence of bytes and ints; loadGame must read the same
     * fields in the same order, including the equipment order 1, 2, 6, 4, 5, 3. The record is 179
     * bytes plus 8 per item row: 195 bytes with two rows.
     */
    public void saveGame() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeByte(engine.lastLevelId);
            out.writeInt(standFrame);
            out.writeInt(storyStage);
            out.writeInt(facing);
            out.writeInt(skillCount);
            out.writeInt(player.x);
            out.writeInt(player.y);
            out.writeInt(questItemA);
            out.writeInt(questItemB);
            out.writeInt(collectedCount);
            out.writeInt(player.level);
            out.writeInt(player.baseDefense);
            out.writeInt(player.baseAttack);
            out.writeInt(player.baseLuck);
            out.writeInt(player.baseEvasion);
            out.writeInt(player.experience);
            out.writeInt(player.levelExp);
            out.writeInt(player.hp);
            out.writeInt(player.mp);
            out.writeInt(player.baseMaxMp);
            out.writeInt(player.baseMaxHp);
            out.writeByte(player.equipSlot1);
            out.writeByte(player.equipSlot2);
            out.writeByte(player.equipSlot6);
            out.writeByte(player.equipSlot4);
            out.writeByte(player.equipSlot5);
            out.writeByte(player.equipSlot3);
            out.writeInt(money);
            out.writeInt(itemCount);
            out.writeInt(questActive);
            for (int i = 0; i < 5; i++) {
                out.writeInt(collectedIds[i]);
            }
            for (int i = 0; i < itemCount; i++) {
                out.writeInt(items[i][0]);
                out.writeInt(items[i][1]);
            }
            // Only object flags 40 to 99 are kept, 60 bytes; flags below 40 come from the new-game
            // setup on load.
            for (int i = 40; i < 100; i++) {
                out.writeByte(engine.objectFlags[i]);
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The bytes are stored even if writing failed part way.
        byte[] data = stream.toByteArray();
        saveStore.save(1, data);
    }

    /**
     * Reads the record that saveGame writes, in the same order, into the state built by the
     * new-game setup. If the data is shorter, the exception is printed and the fields read so far
     * keep their new values.
     */
    public void loadGame() {
        byte[] data = saveStore.load(1);
        // A null result from the store would fail here; the title only offers loading when load(1)
        // is not null.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            engine.lastLevelId = in.readByte();
            standFrame = in.readInt();
            storyStage = in.readInt();
            facing = in.readInt();
            skillCount = in.readInt();
            player.x = in.readInt();
            player.y = in.readInt();
            questItemA = in.readInt();
            questItemB = in.readInt();
            collectedCount = in.readInt();
            // Level is stored as an int but held as a byte.
            player.level = (byte) in.readInt();
            player.baseDefense = in.readInt();
            player.baseAttack = in.readInt();
            player.baseLuck = in.readInt();
            player.baseEvasion = in.readInt();
            player.experience = in.readInt();
            player.levelExp = in.readInt();
            player.hp = in.readInt();
            player.mp = in.readInt();
            player.baseMaxMp = in.readInt();
            player.baseMaxHp = in.readInt();
            player.equipSlot1 = in.readByte();
            player.equipSlot2 = in.readByte();
            player.equipSlot6 = in.readByte();
            player.equipSlot4 = in.readByte();
            player.equipSlot5 = in.readByte();
            player.equipSlot3 = in.readByte();
            money = in.readInt();
            itemCount = in.readInt();
            questActive = in.readInt();
            for (int i = 0; i < 5; i++) {
                collectedIds[i] = in.readInt();
            }
            for (int i = 0; i < itemCount; i++) {
                items[i][0] = in.readInt();
                items[i][1] = in.readInt();
            }
            for (int i = 40; i < 100; i++) {
                engine.objectFlags[i] = in.readByte();
            }
        } catch (Exception e) {
            // Failures are only printed; setup continues with applyStatBonuses on whatever was
            // read.
            e.printStackTrace();
        }
    }

    /**
     * Nothing is drawn while the screen is fully faded or input is locked. Entities are drawn in
     * passes from 0 to layerCount - 1, each pass covering those whose layer equals it, so
     * higher values draw on top. Positions are x and y minus the scroll.
     */
    public void drawScene(Graphics g) {
        if (fadeHeight < 64 && inputLocked == 0) {
            engine.drawLayerDebug(g, 0);
            for (byte layer = 0; layer < engine.layerCount; layer++) {
                for (int i = 0; i < engine.entityCount; i++) {
                    if (engine.entities[i].layer == layer) {
                        engine.drawGroup(g, engine.entities[i].x - engine.scrollX,
                                engine.entities[i].y - engine.scrollY, engine.entities[i].group,
                                engine.entities[i].animation, engine.entities[i].step);
                    }
                }
            }
        }
    }
}
