/*
 * Runs a vertical-scrolling shooter on a full-screen canvas, driven by a game thread that the
 * constructor starts. run() is a state machine that steps at most once per frameInterval through
 * the intro, menu, stage loading, ability choice, play, between-stage, final, text and game-over
 * screens. Every screen is drawn into one off-screen image through a shared Graphics, and paint
 * just copies that image to the display. Key callbacks on the event thread set boolean flags, and
 * the game thread reads and clears them. During play, updateGame handles input, spawns enemies
 * from the tile map's flag grid, moves fixed pools of reusable Sprite objects, tests collisions
 * and draws the frame, with positions kept in hundredths of a pixel.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game thread runs on this object, so run executes apart from the event thread that calls
 * keyPressed, keyReleased, paint, hideNotify and showNotify. The two sides exchange key flags, the
 * paused flag and the off-screen buffer.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Picks the load that state 2 performs. At 0 it loads hero and shot images and then moves to
     * the ability screen. At 1 it loads the whole stage and moves into play. A new game from the
     * menu sets 0, and selectAbility sets 1 when the player confirms.
     */
    public int phase = 0;

    /**
     * selectAbility reads indices 0 and 1 directly, so this array must keep at least two entries.
     */
    private String[] abilityNames = {
        "化虚为实",
        "气波暴动"
    };
    // Direction tables for the 40-step circular bullet spread.
    private final int[] circleCosTable;
    private final int[] circleSinTable;
    {
        // Index k gives a point about 10 units from the centre. updateEnemies uses indices 0 to
        // 31, scaled by 80. Example: at index 4 the values are 7 and −7, so the boss fires one
        // bullet at (560, −560) and a mirrored one at (−560, −560).
        this.circleCosTable = new int[] {10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3,
                -2, 0, 2, 3, 6, 7, 8, 9, 10, 10, 10, 9, 8, 7, 6, 3, 2};
        this.circleSinTable = new int[] {0, -2, -3, -6, -7, -8, -9, -10, -10, -10, -9, -8, -7, -6, -3, -2, 0, 2, 3, 6, 7, 8,
                9, 10, 10, 10, 9, 8, 7, 6, 3, 2, 0, -2, -3, -6, -7, -8, -9, -10};
    }
    /**
     * Pattern number passed to firePlayerShot for the main gun. selectAbility maps selection 0 to
     * pattern 5 and selection 1 to pattern 1.
     */
    private byte shotType = 0;
    /**
     * Hero highlighted on the ability screen. The left and right keys wrap it between 0 and 1, and
     * it also indexes heroImages on the ability and between-stage screens.
     */
    private byte selection = 0;
    /**
     * Animation counter for the screens that loop outside play (ability and between-stage).
     * updatePlayerBullets reads it in place of tick while state is 10, because tick does not
     * advance there.
     */
    private int frameCounter = 0;
    /**
     * Chosen hero. It picks the hero image in play, and it is the type passed to spawnBombEffect,
     * so each hero has its own bomb effect.
     */
    private byte heroIndex = 0;
    /**
     * Latch for the type 0 beam. It is set when the beam's segments are spawned and cleared when
     * updatePlayerBullets removes them, and that clearing lets firePlayerShot(0) spawn a new beam.
     */
    private boolean fireHeld = false;
    /**
     * Chooses between the two key-code tables in keyPressed and keyReleased and moves the corner
     * labels to the opposite side. The constructor sets it false.
     */
    private boolean softKeyMode = false;
    /**
     * While set, handleInput skips the main gun and updatePlayerBullets removes beam segments.
     * keyReleased clears it when 5, −5 or * is released.
     */
    private boolean specialHeld = false;
    /**
     * These flags are set by keyPressed and cleared by keyReleased. Screens that treat a key as a
     * single action clear the flag once they have read it, so a held key acts once. Movement in
     * play reads them continuously.
     */
    private boolean upPressed = false;
    private boolean downPressed = false;
    private boolean rightPressed = false;
    private boolean leftPressed = false;
    private boolean selectPressed = false;
    private boolean confirmPressed = false;
    private boolean backPressed = false;
    private boolean zeroPressed = false;
    private boolean bombPressed = false;
    // Game coordinates are stored in hundredths of a pixel.
    private static int logicalWidth = 0;
    private static int logicalHeight = 0;
    /**
     * Used when the menu's last entry is chosen, to call destroyApp after the game loop has been
     * told to stop.
     */
    private MainMidlet midlet;
    /**
     * run's loop condition. Setting it false ends the game thread after the current step finishes.
     */
    private boolean running = true;
    /**
     * Set by hideNotify while inGame is 1, by the back key in play, and by the confirm key in play
     * (which also opens the menu). While it is set, state 3 draws the pause overlay in place of a
     * game frame, the menu offers its resume entry, and state 2 keeps the current hero.
     */
    private boolean paused = false;
    /**
     * True while the menu's sound entry has stopped the music. showNotify checks it so that
     * showing the canvas again does not restart muted music.
     */
    private boolean musicMuted = false;
    /**
     * Current screen for run. 0 intro, 1 menu, 2 load, 3 play, 5 a one-step hop into play, 6
     * between stages, 7 after the last stage, 8 and 9 text screens, 10 ability choice, 11 game
     * over. Blocking screens set the next value before returning.
     */
    private byte state = 0;
    /**
     * Minimum milliseconds between run steps. At 50 there are at most 20 steps a second, and the
     * frame-based timers below (explosions, bombs, the game-over countdown) count in these steps.
     */
    private byte frameInterval = 50;
    /**
     * Play-frame counter. It rises only in state 3 while not paused and is reset by initEntities.
     * Firing cadences and animation frames are derived from it, so it does not move on the ability
     * screen.
     */
    private int tick = 0;
    /**
     * Weapon power in steps of 3. Play starts at 3, weapon power-ups add 3 up to 9, and the
     * ability preview uses 9. handleInput divides tick by weaponLevel / 3, so in play that divisor
     * is 1, 2 or 3.
     */
    private int weaponLevel = 0;
    /**
     * Stage 1 to 3. It picks the map file, the background image and the boss. Moving past 3 shows
     * the final screen, and that screen sets it back to 1.
     */
    private byte stageNumber = 1;
    /**
     * Set when a boss (enemy type 7, 8 or 9) dies. updateGame then plays a 50-frame explosion
     * sequence and switches to state 6, and clearing it before the next stage stops that sequence
     * from repeating.
     */
    private boolean bossExploding = false;
    /**
     * Frames since the boss died, counted only while bossExploding is set.
     */
    private int explosionTimer = 0;
    /**
     * Looping MIDI player created at the end of showIntro. It is null until then, and the calls
     * that stop or start it catch the resulting exceptions.
     */
    private Player music;
    /**
     * Every screen draws into this 176 × 220 image through graphics, and paint copies it to the
     * display. Play calls serviceRepaints so a frame is shown before the next one is drawn over
     * it.
     */
    private Image backBuffer;
    private Graphics graphics;
    private Random random = new Random();
    /**
     * Replaced by loadStage for each stage. spawnWave reads its flag grid and scroll position, and
     * updateGame advances its scroll.
     */
    private TileMap map;
    private Hero hero;
    /**
     * Null before the first game. initEntities allocates this array and the image arrays below
     * with empty slots, and loadStage fills them by their lengths, so the array sizes set the file
     * counts loaded.
     */
    private Image[] heroImages = null;
    /**
     * Fixed pools of 50 sprites each. Spawning code takes the first slot whose active flag is
     * false and skips the spawn when none is free, so a crowded screen drops new bullets or
     * enemies rather than growing.
     */
    private Sprite[] playerBullets = new Sprite[50];
    private Image[] playerBulletImages;
    private Sprite[] enemies = new Sprite[50];
    private Image[] enemyImages;
    private Sprite[] enemyBullets = new Sprite[50];
    private Image[] enemyBulletImages;
    private Sprite[] explosions = new Sprite[50];
    private Image[] explosionImages;
    /**
     * A single sprite for the effect spawned when a bomb is used. spawnBombEffect does nothing
     * while it is active.
     */
    private Sprite bombEffect;
    private Image[] bombEffectImages;
    /**
     * Small pool for effect sprites: type 0 where an enemy touches the hero, type 1 where the hero
     * dies.
     */
    private Sprite[] specials = new Sprite[10];
    private Image[] specialImages;
    /**
     * Each pickup stores its kind in frame (0 weapon, 1 bomb), and checkCollisions reads the kind
     * from there. Its sprite type is set to 1 for every pickup.
     */
    private Sprite[] powerUps = new Sprite[6];
    /**
     * Pickup image. spawnPowerUp gives each pickup a third of its width, so the image holds three
     * columns.
     */
    private Image gunImage;
    private Image gameIcon;
    private Image bombIcon;
    private Image abilityImage;
    private Image selectImage;
    /**
     * Set when the player continues from the between-stage screen, so state 2 reloads for the next
     * stage without creating a new hero. Starting a new game clears it.
     */
    private boolean stageReady;
    /**
     * Menu images loaded by runMenu when they are null and released when the menu is left for
     * anything other than the sound entry. loadStage clears them as well.
     */
    public Image titleImage;
    public Image menuImage;
    public Image arrowImage;
    /**
     * Set to 1 when a new game starts and back to 0 when it ends. While it is 1, hiding the
     * canvas pauses the game.
     */
    public byte inGame;

    /**
     * Sets full-screen mode and the logical size, builds the back buffer, and starts the game
     * thread. The thread begins in state 0 (intro).
     */
    public GameCanvas(MainMidlet midlet) {
        this.selectImage = null;
        this.titleImage = null;
        this.menuImage = null;
        this.arrowImage = null;
        this.inGame = 0;
        this.setFullScreenMode(true);
        this.midlet = midlet;
        // In hundredths, 17600 × 22000 is 176 × 220 pixels, the size of the buffer created below.
        // Screen positions in this class divide these by 100 (full size) or 200 (centre).
        logicalWidth = 17600;
        logicalHeight = 22000;
        this.softKeyMode = false;
        this.backBuffer = Image.createImage(logicalWidth / 100, logicalHeight / 100);
        this.graphics = this.backBuffer.getGraphics();
        // Started last, after the buffer and its Graphics exist, because run draws into them in
        // its first step.
        new Thread(this).start();
    }

    /**
     * Runs the state machine until running is false. Each pass waits until frameInterval has
     * elapsed, then runs one step of the current state. Some states run their own loops and return
     * only after choosing the next state. An exception from any step is swallowed, and the same
     * state runs again on the next pass.
     */
    public final void run() {
        long lastFrameTime = 0L;
        while (this.running) {
            try {
                // The loop spins without sleeping until 50 ms have passed. A step that takes
                // longer starts the next one at once.
                if (System.currentTimeMillis() - lastFrameTime < this.frameInterval) continue;
                lastFrameTime = System.currentTimeMillis();
                switch (this.state) {
                    case 0: {
                        // The intro runs once, then the menu takes over.
                        this.showIntro();
                        this.state = 1;
                        break;
                    }
                    case 1: {
                        // Flags left over from the previous screen are cleared, so a key still
                        // held when the menu opens does not move or choose an entry.
                        this.upPressed = false;
                        this.downPressed = false;
                        this.rightPressed = false;
                        this.leftPressed = false;
                        this.selectPressed = false;
                        this.confirmPressed = false;
                        this.backPressed = false;
                        this.zeroPressed = false;
                        this.runMenu();
                        break;
                    }
                    case 2: {
                        this.upPressed = false;
                        this.downPressed = false;
                        this.rightPressed = false;
                        this.leftPressed = false;
                        this.selectPressed = false;
                        this.confirmPressed = false;
                        this.backPressed = false;
                        this.zeroPressed = false;
                        // Paused means resume from the menu, and stageReady means continue from
                        // the between-stage screen. In both cases the hero, lives, bombs and
                        // sprite pools carry over, and only images and the map are reloaded.
                        // Otherwise a fresh hero with 20 lives is built before initEntities, which
                        // writes to it.
                        if (!this.paused && !this.stageReady) {
                            this.hero = new Hero(this);
                            this.hero.lives = 20;
                            this.initEntities();
                            // Set after initEntities. handleInput reads hero.type to choose the
                            // bomb damage per enemy.
                            this.hero.type = 3;
                        }
                        // loadStage sets the next state. Phase 0 leads to the ability screen
                        // (state 10), and phase 1 leads to play through state 5, or straight to
                        // state 3 when resuming. If loading throws, the state stays 2 and this
                        // step runs again.
                        if (this.phase == 0) {
                            this.loadStage(1);
                            break;
                        }
                        if (this.phase == 1) {
                            this.loadStage(2);
                        }
                        break;
                    }
                    case 3: {
                        // No game frame is drawn while paused, so the band and captions are drawn
                        // over the last frame in the buffer on each step. Anchor 17 is
                        // HCENTER|TOP, and anchor 24 is RIGHT|TOP for the label at the right
                        // corner.
                        if (this.paused) {
                            if (!this.softKeyMode) {
                                this.graphics.setColor(0);
                                this.graphics.fillRect(0, logicalHeight / 200 - 10, logicalWidth / 100, 40);
                                this.graphics.setColor(0xFFFFFF);
                                this.graphics.drawString("\u6682\u505c\u6e38\u620f", logicalWidth / 200, logicalHeight / 200, 17);
                                this.graphics.drawString("\u8fd4\u56de", logicalWidth / 100 - 10, logicalHeight / 100 - 25, 24);
                            } else {
                                this.graphics.setColor(0);
                                this.graphics.fillRect(0, logicalHeight / 200 - 10, logicalWidth / 100, 40);
                                this.graphics.setColor(0xFFFFFF);
                                this.graphics.drawString("\u6682\u505c\u6e38\u620f", logicalWidth / 200, logicalHeight / 200, 17);
                                this.graphics.drawString("\u8fd4\u56de", 10, logicalHeight / 100 - 25, 0);
                            }
                        }
                        // tick advances only for frames that are actually simulated, so firing
                        // cadences stand still during a pause. The back key resumes play directly,
                        // while handleInput's confirm key goes to the menu.
                        if (!this.paused) {
                            ++this.tick;
                            this.updateGame();
                        } else if (this.backPressed) {
                            this.backPressed = false;
                            this.paused = false;
                        }
                        // serviceRepaints blocks until paint has copied the buffer, so the next
                        // update cannot draw over a frame that is still being shown.
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    // Reached after a fresh stage load and moves straight into play on the next
                    // step.
                    case 5: {
                        this.state = 3;
                        break;
                    }
                    case 6: {
                        // Reached when a boss's explosion sequence ends. After stage 3,
                        // stageNumber becomes 4, inGame is cleared so hiding the canvas no longer
                        // pauses, and the final screen follows.
                        ++this.stageNumber;
                        if (this.stageNumber >= 4) {
                            this.inGame = 0;
                            this.state = 7;
                            break;
                        }
                        // Loops every 70 ms on its own until confirm or select. Each pass redraws
                        // a black screen with the chosen hero animating and a caption.
                        while (true) {
                            ++this.frameCounter;
                            this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
                            this.graphics.setColor(0);
                            this.graphics.fillRect(0, 0, logicalWidth / 100, logicalHeight / 100);
                            this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
                            // The hero is placed at (7300, 11000), which is 73 by 110 pixels. Its
                            // width is half the image width, so only one of two frames shows, and
                            // that frame alternates with frameCounter.
                            this.hero.reset(this.heroIndex, logicalWidth / 2 - 1500, logicalHeight / 2, this.heroImages[this.selection].getWidth() / 2, this.heroImages[this.selection].getHeight(), 0);
                            this.hero.frame = (byte) (this.frameCounter % 2);
                            this.hero.draw(this.graphics, this.heroImages[this.selection]);
                            this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
                            this.graphics.setColor(0xFFFFFF);
                            this.graphics.drawString("\u6e38\u620f\u8fc7\u5173", logicalWidth / 200, logicalHeight / 200 - 50, 17);
                            if (this.softKeyMode) {
                                this.graphics.drawString("\u7ee7\u7eed", logicalWidth / 100 - 10, logicalHeight / 100 - 25, 24);
                            } else {
                                this.graphics.drawString("\u7ee7\u7eed", 10, logicalHeight / 100 - 20, 0);
                            }
                            this.repaint();
                            // Continuing sets stageReady so state 2 keeps the hero. bossExploding
                            // is cleared so the next stage's updateGame does not restart the
                            // explosion sequence at once.
                            if (this.confirmPressed || this.selectPressed) {
                                this.selectPressed = false;
                                this.confirmPressed = false;
                                this.bossExploding = false;
                                this.stageReady = true;
                                this.state = 2;
                                break;
                            }
                            try {
                                Thread.sleep(70L);
                            }
                            catch (Exception ex) {
                            }
                        }
                        break;
                    }
                    case 7: {
                        // Resets the stage so the next new game begins at stage 1. The screen is
                        // drawn once and then waits.
                        this.stageNumber = 1;
                        this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, logicalWidth / 100, logicalHeight / 100);
                        this.graphics.setColor(0xFFFFFF);
                        this.graphics.drawString("\u901a\u5173", logicalWidth / 200, logicalHeight / 200 - 50, 17);
                        if (this.softKeyMode) {
                            this.graphics.setColor(0xFFFFFF);
                            // The label is drawn twice, one pixel apart, to thicken it.
                            this.graphics.drawString("\u9000\u51fa", logicalWidth / 100 - 40, logicalHeight / 100 - 25, 0);
                            this.graphics.drawString("\u9000\u51fa", logicalWidth / 100 - 40 + 1, logicalHeight / 100 - 25, 0);
                        } else {
                            this.graphics.setColor(0xFFFFFF);
                            this.graphics.drawString("\u9000\u51fa", 10, logicalHeight / 100 - 20, 0);
                            this.graphics.drawString("\u9000\u51fa", 11, logicalHeight / 100 - 20, 0);
                        }
                        this.repaint();
                        // Waits in 70 ms sleeps for confirm, back or select, whichever comes
                        // first. All three are cleared afterwards so the menu does not act on the
                        // same press.
                        while (!this.confirmPressed) {
                            if (this.backPressed) break;
                            if (this.selectPressed) {
                                this.selectPressed = false;
                                break;
                            }
                            try {
                                Thread.sleep(70L);
                                continue;
                            }
                            catch (Exception ex) {
                            }
                        }
                        this.selectPressed = false;
                        this.confirmPressed = false;
                        this.backPressed = false;
                        this.state = 1;
                        break;
                    }
                    case 8: {
                        // A static text screen reached from menu entry 3. It is drawn once and
                        // then waits for a key.
                        this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, logicalWidth / 100, logicalHeight / 100);
                        this.graphics.setColor(0xFFFFFF);
                        int textX = logicalWidth / 200;
                        this.graphics.drawString("\u5173\u4e8e", textX, 15, 17);
                        this.graphics.drawString("\u661f\u6cb3\u6e38\u620f", textX, 33, 17);
                        this.graphics.drawString("\u5ba2\u670d\u7535\u8bdd:", textX, 51, 17);
                        this.graphics.drawString("000-00000000", textX, 69, 17);
                        this.graphics.drawString("\u5ba2\u670d\u90ae\u7bb1:", textX + 10, 87, 17);
                        this.graphics.drawString("support@studio.example", textX, 105, 17);
                        this.graphics.drawString("", textX, 123, 17);
                        if (this.softKeyMode) {
                            this.graphics.drawString("\u8fd4\u56de", 10, logicalHeight / 100 - 25, 0);
                        } else {
                            this.graphics.drawString("\u8fd4\u56de", logicalWidth / 100 - 10, logicalHeight / 100 - 25, 24);
                        }
                        this.repaint();
                        // The 500 ms delay before polling lets a key still held from the menu be
                        // released before it can close this screen.
                        try {
                            Thread.sleep(500L);
                        }
                        catch (Exception ex) {
                        }
                        // Any of eight keys returns to the menu. The flags are left set here, and
                        // state 1 clears them when it runs next.
                        while (!this.confirmPressed && !this.backPressed && !this.zeroPressed && !this.selectPressed && !this.upPressed && !this.downPressed && !this.leftPressed && !this.rightPressed) {
                            try {
                                Thread.sleep(70L);
                            }
                            catch (Exception ex) {
                            }
                        }
                        this.state = 1;
                        break;
                    }
                    // A static text screen reached from menu entry 2. Unlike state 8, it returns
                    // only on confirm or back, and it clears those two flags itself.
                    case 9: {
                        this.graphics.setClip(0, 0, logicalWidth, logicalHeight);
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, logicalWidth, logicalHeight);
                        this.graphics.setColor(0xFFFFFF);
                        int textX = logicalWidth / 200;
                        this.graphics.drawString("\u64cd\u4f5c\u65b9\u6cd5\uff1a", textX, 5, 17);
                        this.graphics.drawString("\u2191\u952e/2\u952e\uff1a\u5411\u4e0a\u79fb\u52a8", textX, 23, 17);
                        this.graphics.drawString("\u2193\u952e/8\u952e\uff1a\u5411\u4e0b\u79fb\u52a8", textX, 41, 17);
                        this.graphics.drawString("\u2190\u952e/4\u952e\uff1a\u5411\u5de6\u79fb\u52a8", textX, 59, 17);
                        this.graphics.drawString("\u2192\u952e/6\u952e\uff1a\u5411\u53f3\u79fb\u52a8", textX, 77, 17);
                        this.graphics.drawString("\u6570\u5b57#\u952e\uff1a\u4fdd\u9669", textX, 95, 17);
                        this.graphics.drawString("\u53f3\u952e\uff1a\u8fd4\u56de", textX, 113, 17);
                        this.graphics.drawString("\u5de6\u952e\uff1a\u786e\u5b9a", textX, 131, 17);
                        if (this.softKeyMode) {
                            this.graphics.drawString("\u8fd4\u56de", 10, logicalHeight / 100 - 25, 0);
                        } else {
                            this.graphics.drawString("\u8fd4\u56de", logicalWidth / 100 - 10, logicalHeight / 100 - 25, 24);
                        }
                        this.repaint();
                        try {
                            Thread.sleep(500L);
                        }
                        catch (Exception ex) {
                        }
                        while (!this.confirmPressed && !this.backPressed) {
                            try {
                                Thread.sleep(70L);
                            }
                            catch (Exception ex) {
                            }
                        }
                        this.backPressed = false;
                        this.confirmPressed = false;
                        this.state = 1;
                        break;
                    }
                    // selectAbility blocks until the player confirms and has already set state 2
                    // and phase 1 when it returns. Setting weaponLevel to 3 afterwards replaces
                    // the preview level 9 with the starting level for play.
                    case 10: {
                        this.upPressed = false;
                        this.downPressed = false;
                        this.rightPressed = false;
                        this.leftPressed = false;
                        this.selectPressed = false;
                        this.confirmPressed = false;
                        this.backPressed = false;
                        this.zeroPressed = false;
                        this.selectAbility();
                        this.weaponLevel = 3;
                        break;
                    }
                    // showEndScreen blocks until confirm and sets state 1 itself.
                    case 11: {
                        this.upPressed = false;
                        this.downPressed = false;
                        this.rightPressed = false;
                        this.leftPressed = false;
                        this.selectPressed = false;
                        this.confirmPressed = false;
                        this.backPressed = false;
                        this.zeroPressed = false;
                        this.showEndScreen();
                    }
                }
                continue;
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Ability selection loop, redrawn every 100 ms until confirm or select. It needs initEntities
     * and loadStage(1) to have run, since it uses the hero, the bullet pool, and the hero, shot,
     * ability and highlight images. The shot preview is real: it fires and moves pool bullets at
     * weaponLevel 9 from a hero placed on the right side.
     */
    private void selectAbility() {
        while (true) {
            // Maps the highlighted hero to its gun pattern and hero index. selection stays between
            // 0 and 1, so the pairs used are (5, 0) and (1, 1).
            switch (this.selection) {
                case 0: {
                    this.shotType = 5;
                    this.heroIndex = 0;
                    break;
                }
                case 1: {
                    this.shotType = 1;
                    this.heroIndex = 1;
                    break;
                }
                case 2: {
                    this.shotType = 0;
                    this.heroIndex = 2;
                }
            }
            // Preview at full power. With weaponLevel 9, pattern 1 fires type 2 bullets (1 + 9/5
            // and 1 + 9/7 are both 2) and pattern 5 fires three bullets.
            this.weaponLevel = 9;
            this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, logicalWidth / 100, logicalHeight / 100);
            // The highlight sits 3 pixels left of and 10 pixels above the portrait it marks. The
            // two portrait positions differ by 50 pixels, x = 88 − w/4 − 50·(1 − selection), where
            // w is the width of the third hero image.
            this.graphics.drawImage(this.selectImage, logicalWidth / 200 - this.heroImages[2].getWidth() / 4 - 50 * (1 - this.selection) - 3, 120, 0);
            this.graphics.setColor(0);
            // Each label is drawn first in black, 2 pixels down and right, as a shadow, then in
            // white twice, one pixel apart.
            this.graphics.drawString(this.abilityNames[0], 12, 22, 0);
            this.graphics.drawString(this.abilityNames[1], 12, 62, 0);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString(this.abilityNames[0], 10, 20, 0);
            this.graphics.drawString(this.abilityNames[1], 10, 60, 0);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString(this.abilityNames[0], 11, 20, 0);
            this.graphics.drawString(this.abilityNames[1], 11, 60, 0);
            // Each 51 × 12 window shows one 12-pixel row of ability.png, chosen by heroIndex. The
            // two windows shift in opposite directions as the selection changes.
            this.graphics.setClip(20, 40, 51, 12);
            this.graphics.drawImage(this.abilityImage, 20, 40 - this.heroIndex * 12, 0);
            this.graphics.setClip(20, 80, 51, 12);
            this.graphics.drawImage(this.abilityImage, 20, 56 + this.heroIndex * 12, 0);
            // The hero stands at x = 8800 + 25·w hundredths, where w is the image width, and at a
            // third of the screen height. The bullets fired next start from this position.
            this.hero.reset(this.shotType, logicalWidth / 2 + this.heroImages[this.selection].getWidth() * 100 / 4, logicalHeight / 3, this.heroImages[this.selection].getWidth() / 2, this.heroImages[this.selection].getHeight(), 0);
            this.hero.frame = (byte) (this.frameCounter % 2);
            // tick does not advance on this screen, so it stays at the 0 that initEntities set.
            // The tick % 5 and tick % 4 cadence checks therefore pass on each pass, and the
            // preview fires whenever pool slots are free.
            this.firePlayerShot(this.shotType);
            this.updatePlayerBullets();
            // The preview draws the lowest two or three pool slots. firePlayerShot fills the
            // lowest free slots after a selection change empties the pool. Selection 1 draws with
            // image 2 to match the type 2 bullets fired at level 9, and selection 0 uses image 5.
            for (int i = 0; i < (this.shotType == 0 ? 2 : 3); ++i) {
                this.playerBullets[i].draw(this.graphics, this.playerBulletImages[this.selection == 1 ? this.shotType + 1 : this.shotType]);
            }
            this.hero.draw(this.graphics, this.heroImages[this.selection]);
            for (int i = 0; i < 2; ++i) {
                // Both portraits are drawn 50 pixels apart at y 130. Each is clipped to half its
                // image width, so only the first animation frame shows.
                this.graphics.setClip(logicalWidth / 200 - this.heroImages[i].getWidth() / 4 - 50 * (1 - i), 130, this.heroImages[i].getWidth() / 2, this.heroImages[i].getHeight());
                this.graphics.drawImage(this.heroImages[i], logicalWidth / 200 - this.heroImages[i].getWidth() / 4 - 50 * (1 - i), 130, 0);
            }
            this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
            // Changing the selection clears every preview bullet and the firing latch, so the next
            // pass starts the new pattern from an empty pool.
            if (this.rightPressed) {
                this.rightPressed = false;
                this.hero.firing = false;
                for (int i = 0; i < this.playerBullets.length; ++i) {
                    this.playerBullets[i].active = false;
                }
                ++this.selection;
                if (this.selection > 1) {
                    this.selection = 0;
                }
            } else if (this.leftPressed) {
                this.leftPressed = false;
                this.hero.firing = false;
                for (int i = 0; i < this.playerBullets.length; ++i) {
                    this.playerBullets[i].active = false;
                }
                --this.selection;
                if (this.selection < 0) {
                    this.selection = 1;
                }
            }
            this.graphics.setColor(0);
            this.graphics.setColor(255, 255, 255);
            ++this.frameCounter;
            this.repaint();
            // Confirm or select ends the loop. The flags are cleared below so the loading step
            // does not see the same press.
            if (this.confirmPressed || this.selectPressed) break;
            try {
                Thread.sleep(100L);
                continue;
            }
            catch (Exception ex) {
            }
        }
        // The preview hero and bullets are deactivated so play starts with an empty bullet pool.
        // handleInput then respawns the hero at its start point on the first play frame.
        this.confirmPressed = false;
        this.selectPressed = false;
        this.phase = 1;
        this.state = 2;
        this.hero.active = false;
        this.hero.firing = false;
        for (int i = 0; i < this.playerBullets.length; ++i) {
            this.playerBullets[i].active = false;
        }
        return;
    }

    /**
     * Resets a game: drops every sprite pool and image array, asks for garbage collection, then
     * rebuilds the pools with new Sprite objects and allocates empty image arrays for loadStage to
     * fill. It writes to the hero, so a Hero must exist first.
     */
    private void initEntities() {
        // Hero health is 100. The health bar draws 7 · extra / 10 pixels, so 100 fills its
        // 70-pixel interior.
        this.hero.extra = 100;
        this.explosionTimer = 0;
        for (int i = 0; i < this.specials.length; ++i) {
            this.specials[i] = null;
        }
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = null;
        }
        for (int i = 0; i < this.playerBullets.length; ++i) {
            this.playerBullets[i] = null;
        }
        for (int i = 0; i < this.enemyBullets.length; ++i) {
            this.enemyBullets[i] = null;
        }
        for (int i = 0; i < this.explosions.length; ++i) {
            this.explosions[i] = null;
        }
        for (int i = 0; i < this.powerUps.length; ++i) {
            this.powerUps[i] = null;
        }
        this.bombEffect = null;
        this.playerBulletImages = null;
        this.enemyImages = null;
        this.enemyBulletImages = null;
        this.explosionImages = null;
        this.bombEffectImages = null;
        this.abilityImage = null;
        this.selectImage = null;
        this.specialImages = null;
        // The old pools and images are released before new ones are allocated, so both sets do not
        // need to fit in memory at the same time.
        System.gc();
        this.bossExploding = false;
        this.tick = 0;
        // The spawn methods treat a slot as free while its active flag is false, so these new
        // sprites are where enemies, bullets, explosions, pickups and effects are placed.
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = new Sprite(this, null);
        }
        for (int i = 0; i < this.playerBullets.length; ++i) {
            this.playerBullets[i] = new Sprite(this, null);
        }
        for (int i = 0; i < this.enemyBullets.length; ++i) {
            this.enemyBullets[i] = new Sprite(this, null);
        }
        for (int i = 0; i < this.explosions.length; ++i) {
            this.explosions[i] = new Sprite(this, null);
        }
        for (int i = 0; i < this.powerUps.length; ++i) {
            this.powerUps[i] = new Sprite(this, null);
        }
        this.bombEffect = new Sprite(this, null);
        for (int i = 0; i < this.specials.length; ++i) {
            this.specials[i] = new Sprite(this, null);
        }
        // These sizes are the file counts loadStage reads: 3 hero, 9 player shot, 11 enemy, 7
        // enemy shot, 3 explosion, 3 bomb effect and 2 special images.
        this.heroImages = new Image[3];
        this.playerBulletImages = new Image[9];
        this.enemyImages = new Image[11];
        this.enemyBulletImages = new Image[7];
        this.explosionImages = new Image[3];
        this.bombEffectImages = new Image[3];
        this.specialImages = new Image[2];
        this.hero.firing = false;
        this.hero.bombActive = false;
    }

    /**
     * One play frame. It runs the boss explosion timeline if active, updates every entity in a
     * fixed order, then draws the whole scene in layer order and the status bar at the top.
     */
    private void updateGame() {
        // After a boss dies, large explosions go off at frames 5, 10, 15 and 20, at (2200, 2750),
        // (11000, 2750), (2200, 5500) and (11000, 5500) in hundredths. Play keeps running
        // throughout.
        if (this.bossExploding) {
            ++this.explosionTimer;
            switch (this.explosionTimer) {
                case 5: {
                    this.spawnExplosion(1, logicalWidth / 8, logicalHeight / 8);
                    break;
                }
                case 10: {
                    this.spawnExplosion(1, logicalWidth / 8 * 5, logicalHeight / 8);
                    break;
                }
                case 15: {
                    this.spawnExplosion(1, logicalWidth / 8, logicalHeight / 4);
                    break;
                }
                case 20: {
                    this.spawnExplosion(1, logicalWidth / 8 * 5, logicalHeight / 4);
                }
            }
            // At 50 frames, about 2.5 seconds at 50 ms a frame, the between-stage screen takes
            // over.
            if (this.explosionTimer >= 50) {
                this.state = 6;
            }
        }
        // Input runs first so movement and firing use this frame's keys. Spawning precedes enemy
        // updates so new enemies move at once. Collisions run after every move, so hits are tested
        // on the positions drawn this frame.
        this.updateBombEffect();
        this.handleInput();
        this.updatePlayerBullets();
        this.spawnWave();
        this.updateEnemies();
        this.updateEnemyBullets();
        this.updatePowerUps();
        this.updateExplosions();
        this.updateSpecials();
        this.checkCollisions();
        // 176 × 220 is the buffer size in pixels, the same as logicalWidth / 100 by logicalHeight
        // / 100.
        this.graphics.setClip(0, 0, 176, 220);
        // The background image is drawn twice, one image height apart, so it tiles vertically as
        // backgroundOffset grows by 2 each frame. Example: with a 300-pixel image and an offset
        // of 310, the copies sit at y 10 and −290.
        this.graphics.drawImage(TileMap.tileImage, 0, this.map.backgroundOffset % TileMap.tileImage.getHeight(), 0);
        this.graphics.drawImage(TileMap.tileImage, 0, this.map.backgroundOffset % TileMap.tileImage.getHeight() - TileMap.tileImage.getHeight(), 0);
        // The map's own scroll and its pixel offset advance after the background has been drawn,
        // so the next frame shows the new positions.
        this.map.updateScroll();
        this.map.pixelY += this.map.scrollSpeed;
        this.map.backgroundOffset += 2;
        // Type 4 enemies are drawn before the others, so other enemies appear on top of them.
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].type != 4) continue;
            this.enemies[i].draw(this.graphics, this.enemyImages[4]);
        }
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].type == 4) continue;
            this.enemies[i].draw(this.graphics, this.enemyImages[this.enemies[i].type]);
        }
        for (int i = 0; i < this.enemyBullets.length; ++i) {
            this.enemyBullets[i].draw(this.graphics, this.enemyBulletImages[this.enemyBullets[i].type]);
        }
        for (int i = 0; i < this.playerBullets.length; ++i) {
            this.playerBullets[i].draw(this.graphics, this.playerBulletImages[this.playerBullets[i].type]);
        }
        if (!this.leftPressed && !this.rightPressed) {
            this.hero.draw(this.graphics, this.heroImages[this.heroIndex]);
        }
        if (this.leftPressed) {
            this.hero.draw(this.graphics, this.heroImages[this.heroIndex]);
        }
        if (this.rightPressed) {
            this.hero.draw(this.graphics, this.heroImages[this.heroIndex]);
        }
        for (int i = 0; i < this.explosions.length; ++i) {
            this.explosions[i].draw(this.graphics, this.explosionImages[this.explosions[i].type]);
        }
        for (int i = 0; i < this.powerUps.length; ++i) {
            this.powerUps[i].draw(this.graphics, this.gunImage);
        }
        this.bombEffect.draw(this.graphics, this.bombEffectImages[this.bombEffect.type]);
        for (int i = 0; i < this.specials.length; ++i) {
            this.specials[i].draw(this.graphics, this.specialImages[this.specials[i].type]);
        }
        // bombTimer has already been advanced by handleInput this frame. During a bomb it reads 1
        // to 14, so the screen flashes white on the seven even values, every other frame.
        if (this.hero.bombActive && this.hero.bombTimer % 2 == 0) {
            this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight);
            this.graphics.setColor(0xFFFFFF);
            this.graphics.fillRect(0, 0, logicalWidth / 100, logicalHeight);
        }
        // Status bar: the game icon at the top left, then a health bar starting 3 pixels to its
        // right.
        this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight);
        this.graphics.drawImage(this.gameIcon, 0, 0, 0);
        int barX = this.gameIcon.getWidth() + 3;
        this.graphics.setColor(0);
        this.graphics.fillRect(barX, 6, 74, 10);
        this.graphics.setColor(6210);
        this.graphics.drawRect(barX + 1, 7, 71, 7);
        this.graphics.setColor(10775660);
        this.graphics.fillRect(barX + 2, 8, 70, 6);
        this.graphics.setColor(0xFF0000);
        // 7 · extra / 10 pixels of red over the 70-pixel interior. Example: health 50 draws 35
        // pixels, and health 0 draws none.
        this.graphics.fillRect(barX + 2, 8, 7 * this.hero.extra / 10, 6);
        // Bomb icons run leftward from the right edge at x 166, 156 and 146. Pickups stop adding
        // bombs at 3.
        for (int bombIndex = 0; bombIndex < this.hero.bombs; ++bombIndex) {
            this.graphics.drawImage(this.bombIcon, logicalWidth / 100 - 10 - 10 * bombIndex, 6, 0);
        }
    }

    /**
     * Places one explosion of the given type in the first free slot and stops. A type outside 0 to
     * 2 reaches the final return without placing anything, and a full pool places nothing.
     */
    private void spawnExplosion(int type, int x, int y) {
        for (int i = 0; i < this.explosions.length; ++i) {
            if (this.explosions[i].active) continue;
            switch (type) {
                case 0: {
                    // Each sheet gets half its image width per frame and a timer of 6. frame
                    // starts at −1 because updateExplosions increments it before the check, so the
                    // explosion steps through −1, 0 and 1 and is retired when it reaches 2.
                    this.explosions[i].reset(type, x, y, this.explosionImages[type].getWidth() / 2, this.explosionImages[type].getHeight(), 6);
                    this.explosions[i].frame = -1;
                    return;
                }
                case 1: {
                    this.explosions[i].reset(type, x, y, this.explosionImages[type].getWidth() / 2, this.explosionImages[type].getHeight(), 6);
                    this.explosions[i].frame = -1;
                    return;
                }
                case 2: {
                    this.explosions[i].reset(type, x, y, this.explosionImages[type].getWidth() / 2, this.explosionImages[type].getHeight(), 6);
                    this.explosions[i].frame = -1;
                }
            }
            return;
        }
    }

    /**
     * Advances each active explosion one frame and retires it when frame reaches 2. The timer
     * counts down but does not decide when the explosion ends.
     */
    private void updateExplosions() {
        for (int i = 0; i < this.explosions.length; ++i) {
            if (!this.explosions[i].active) continue;
            ++this.explosions[i].frame;
            this.explosions[i].move();
            --this.explosions[i].timer;
            if (this.explosions[i].frame < 2) continue;
            this.explosions[i].active = false;
        }
    }

    /**
     * Same slot search as spawnExplosion for the two effect types, with a timer of 2. Types other
     * than 0 and 1 place nothing.
     */
    private void spawnSpecial(int type, int x, int y) {
        for (int i = 0; i < this.specials.length; ++i) {
            if (this.specials[i].active) continue;
            switch (type) {
                case 0: {
                    this.specials[i].reset(type, x, y, this.specialImages[type].getWidth() / 2, this.specialImages[type].getHeight(), 2);
                    this.specials[i].frame = -1;
                    return;
                }
                case 1: {
                    this.specials[i].reset(type, x, y, this.specialImages[type].getWidth() / 2, this.specialImages[type].getHeight(), 2);
                    this.specials[i].frame = -1;
                }
            }
            return;
        }
    }

    /**
     * Retires effects by frame count, like updateExplosions.
     */
    private void updateSpecials() {
        for (int i = 0; i < this.specials.length; ++i) {
            if (!this.specials[i].active) continue;
            ++this.specials[i].frame;
            this.specials[i].move();
            --this.specials[i].timer;
            if (this.specials[i].frame < 2) continue;
            this.specials[i].active = false;
        }
    }

    /**
     * Only one bomb effect exists. A new bomb while the previous effect is still active leaves the
     * old effect running, and the new one is not shown.
     */
    private void spawnBombEffect(int type, int x, int y) {
        if (!this.bombEffect.active) {
            this.bombEffect.reset(type, x, y, this.bombEffectImages[type].getWidth() / 2, this.bombEffectImages[type].getHeight(), 14);
            this.bombEffect.frame = -1;
        }
    }

    /**
     * Retires the bomb effect after its 14-frame timer goes below zero, so it lasts 15 updates,
     * while its animation cycles frames 0 to 4.
     */
    private void updateBombEffect() {
        switch (this.bombEffect.type) {
            case 0: {
                if (!this.bombEffect.active) break;
                --this.bombEffect.timer;
                ++this.bombEffect.frame;
                if (this.bombEffect.frame >= 5) {
                    this.bombEffect.frame = 0;
                }
                if (this.bombEffect.timer >= 0) break;
                this.bombEffect.active = false;
                break;
            }
            // Effects of types 1 and 2 take the hero's velocity each frame, so they move with the
            // hero. Type 0 stays where it was placed.
            case 1:
            case 2: {
                if (!this.bombEffect.active) break;
                --this.bombEffect.timer;
                ++this.bombEffect.frame;
                if (this.bombEffect.frame >= 5) {
                    this.bombEffect.frame = 0;
                }
                if (this.bombEffect.timer < 0) {
                    this.bombEffect.active = false;
                }
                this.bombEffect.dx = this.hero.dx;
                this.bombEffect.dy = this.hero.dy;
                this.bombEffect.move();
                break;
            }
        }
    }

    /**
     * The pickup kind is kept in frame and read back by checkCollisions. The width is a third of
     * the image, and the pickup starts with a downward velocity of 200.
     */
    private void spawnPowerUp(int type, int x, int y) {
        for (int i = 0; i < this.powerUps.length; ++i) {
            if (this.powerUps[i].active) continue;
            this.powerUps[i].reset(1, x, y, this.gunImage.getWidth() / 3, this.gunImage.getHeight(), 0);
            this.powerUps[i].frame = (byte) type;
            this.powerUps[i].dy = 200;
            return;
        }
    }

    /**
     * Pickups are removed once they pass the bottom of the play area. A pickup that is not
     * collected is lost.
     */
    private void updatePowerUps() {
        for (int i = 0; i < this.powerUps.length; ++i) {
            if (!this.powerUps[i].active) continue;
            this.powerUps[i].move();
            if (this.powerUps[i].y <= logicalHeight) continue;
            this.powerUps[i].active = false;
        }
    }

    /**
     * Handles pause keys, respawn and game-over countdown, movement, bombs and firing for one play
     * frame.
     */
    private void handleInput() {
        // Confirm sets both state 1 and paused, so the menu opens with its resume entry. Back
        // pauses without leaving play, and run's state 3 handles the resume.
        if (this.confirmPressed) {
            this.confirmPressed = false;
            this.state = 1;
            this.paused = true;
        } else if (!this.paused && this.backPressed) {
            this.backPressed = false;
            this.paused = true;
        }
        // With lives left, an inactive hero (after a death, or at stage start) is respawned at
        // once with full health. The respawn point is x 4400 and y logicalHeight, and the clamp
        // below moves it up so the hero sits on the bottom edge.
        if (this.hero.lives > 0) {
            if (!this.hero.active) {
                this.hero.reset(this.heroIndex, logicalWidth / 4, logicalHeight, this.heroImages[this.heroIndex].getWidth() / 2, this.heroImages[this.heroIndex].getHeight(), 0);
                this.hero.extra = 100;
            }
        } else {
            // With no lives left, the counter keeps going below zero as a delay. From 0 it takes
            // 60 frames, about 3 seconds, to reach −60, and then the game-over screen opens.
            this.hero.lives--;
            if (this.hero.lives <= -60) {
                this.inGame = 0;
                this.state = 11;
            }
        }
        if (this.hero.active) {
            // Up overrides down and left overrides right, at 400 hundredths (4 pixels) per frame.
            // Releasing both keys of an axis stops movement on that axis.
            if (this.upPressed) {
                this.hero.dy = -400;
            } else if (this.downPressed) {
                this.hero.dy = 400;
            }
            if (this.leftPressed) {
                this.hero.dx = -400;
            } else if (this.rightPressed) {
                this.hero.dx = 400;
            }
            // The hero's two animation frames alternate every 2 ticks.
            this.hero.frame = (byte) (this.tick / 2 % 2);
            if (!this.leftPressed && !this.rightPressed) {
                this.hero.dx = 0;
            }
            if (!this.upPressed && !this.downPressed) {
                this.hero.dy = 0;
            }
            // A bomb needs the # key and at least one bomb in stock. The flag is consumed so
            // holding # fires one bomb.
            if (this.bombPressed && this.hero.bombs > 0) {
                this.bombPressed = false;
                this.hero.bombActive = true;
                if (this.hero.bombs > 0) {
                    --this.hero.bombs;
                }
                if (this.heroIndex == 0) {
                    // For hero 0 the effect is centred on screen. Subtracting a quarter of the
                    // image width and half its height (in hundredths) centres a half-width frame.
                    // Example: a 100 × 60 image gives (6300, 8000).
                    this.spawnBombEffect(this.heroIndex, logicalWidth / 2 - this.bombEffectImages[this.heroIndex].getWidth() * 25, logicalHeight / 2 - this.bombEffectImages[this.heroIndex].getHeight() * 50);
                } else {
                    // For the other heroes the effect starts 28 pixels left of the hero with its
                    // full height above the hero, and updateBombEffect then moves it with the
                    // hero.
                    this.spawnBombEffect(this.heroIndex, this.hero.x - 2800, this.hero.y - this.bombEffectImages[this.heroIndex].getHeight() * 100);
                }
                this.hero.bombTimer = 0;
            }
            if (this.hero.bombActive) {
                ++this.hero.bombTimer;
                if (this.hero.bombTimer == 15) {
                    this.hero.bombActive = false;
                    this.hero.bombTimer = 0;
                }
                // Bomb damage lands on frames 3 to 5 of the bomb's 15-frame run. It is 600, 300 or
                // 150 per frame by hero type, so 1800, 900 or 450 in total. Every enemy
                // bullet is removed on those frames.
                if (this.hero.bombTimer > 2 && this.hero.bombTimer < 6) {
                    for (int i = 0; i < this.enemies.length; ++i) {
                        if (!this.enemies[i].active) continue;
                        switch (this.hero.type) {
                            case 0: {
                                this.enemies[i].extra -= 600;
                                break;
                            }
                            case 1: {
                                this.enemies[i].extra -= 300;
                                break;
                            }
                            case 2: {
                                this.enemies[i].extra -= 150;
                            }
                        }
                    }
                    for (int i = 0; i < this.enemyBullets.length; ++i) {
                        if (!this.enemyBullets[i].active) continue;
                        this.enemyBullets[i].active = false;
                    }
                }
            }
            // Clamps the hero inside the play area after moving. The short casts hold because the
            // largest bound, 22000, is below the short limit of 32767.
            this.hero.move();
            if (this.hero.y < 0) {
                this.hero.y = 0;
            }
            if (this.hero.y > logicalHeight - this.hero.height * 100) {
                this.hero.y = (short)(logicalHeight - this.hero.height * 100);
            }
            if (this.hero.x < 0) {
                this.hero.x= 0;
            }
            if (this.hero.x > logicalWidth - this.hero.width * 100) {
                this.hero.x = (short)(logicalWidth - this.hero.width * 100);
            }
            // No shots are fired while a bomb runs. updatePlayerBullets also removes the beam and
            // most shot types during a bomb.
            if (!this.hero.bombActive) {
                if (!this.specialHeld) {
                    this.firePlayerShot(this.shotType);
                }
                // Side missiles fire when tick / (weaponLevel / 3) is a multiple of 20. Level 3
                // fires once every 20 ticks; level 6 fires on ticks 0, 1, 40, 41 and so on; level
                // 9 fires three ticks in a row every 60. The average missile rate is the same at
                // each level.
                if (this.tick / (this.weaponLevel / 3) % 20 == 0) {
                    this.firePlayerShot((byte) 6);
                }
            }
        }
    }

    /**
     * Spawns the bullets of one gun pattern from the hero's position into free pool slots. A full
     * pool spawns fewer bullets or none.
     */
    private void firePlayerShot(byte type) {
        switch (type) {
            // Beam: spawns up to four segments once and holds them. hero.firing blocks a new beam
            // until fireHeld is cleared by the beam's removal. Each segment's dy carries its index
            // 0 to 3, which updatePlayerBullets turns into a height above the hero.
            case 0: {
                if (!this.fireHeld) {
                    this.hero.firing = false;
                }
                if (this.hero.firing) break;
                this.hero.firing = true;
                this.fireHeld = true;
                byte shotCount = 0;
                for (int i = 0; i < this.playerBullets.length; ++i) {
                    if (this.playerBullets[i].active) continue;
                    this.playerBullets[i].reset(type, 0, 0, this.playerBulletImages[type].getWidth() / 6, this.playerBulletImages[type].getHeight(), 22);
                    this.playerBullets[i].dy = shotCount;
                    if (++shotCount != 4) continue;
                    return;
                }
                break;
            }
            // Three shots every fifth tick. The centre shot's type is 1 + weaponLevel / 5, and the
            // side shots' type is 1 + weaponLevel / 7. Example: at level 6 the centre is type 2 at
            // hero.x + 700 and the sides are type 1; at level 9 all three are type 2, at x + 700,
            // x + 200 and x + 1100. frame picks each shot's column, since each shot gets a third
            // of its image width.
            case 1: {
                if (this.hero.firing || this.tick % 5 != 0) break;
                for (int i = 0; i < this.playerBullets.length; ++i) {
                    if (this.playerBullets[i].active) continue;
                    this.playerBullets[i].reset(type + this.weaponLevel / 5, this.hero.x + 1200 - this.weaponLevel / 5 * 500, this.hero.y + 300, this.playerBulletImages[type + this.weaponLevel / 5].getWidth() / 3, this.playerBulletImages[type + this.weaponLevel / 5].getHeight(), 22);
                    this.playerBullets[i].dy = -1200;
                    this.playerBullets[i].frame = 0;
                    break;
                }
                int i = 0;
                while (i < this.playerBullets.length) {
                    if (this.playerBullets[i].active) {
                        ++i;
                        continue;
                    }
                    this.playerBullets[i].reset(type + this.weaponLevel / 7, this.hero.x + 700 - this.weaponLevel / 7 * 500, this.hero.y + 300, this.playerBulletImages[type + this.weaponLevel / 7].getWidth() / 3, this.playerBulletImages[type + this.weaponLevel / 7].getHeight(), 22);
                    this.playerBullets[i].dy = -1000;
                    this.playerBullets[i].dx = -500;
                    this.playerBullets[i].frame = 1;
                    break;
                }
                for (i = 0; i < this.playerBullets.length; ++i) {
                    if (this.playerBullets[i].active) continue;
                    this.playerBullets[i].reset(type + this.weaponLevel / 7, this.hero.x + 1700 - this.weaponLevel / 7 * 600, this.hero.y + 300, this.playerBulletImages[type + this.weaponLevel / 7].getWidth() / 3, this.playerBulletImages[type + this.weaponLevel / 7].getHeight(), 22);
                    this.playerBullets[i].dy = -1000;
                    this.playerBullets[i].dx = 500;
                    this.playerBullets[i].frame = 2;
                    return;
                }
                break;
            }
            // One to three straight shots every fourth tick, by weaponLevel: level 3 fires at x +
            // 1400; levels 6 and 7 fire at x + 1900 and x + 900; level 9 fires at x + 1400, x +
            // 400 and x + 2400, all with dy −1000.
            case 5: {
                if (this.hero.firing || this.tick % 4 != 0) break;
                if (this.weaponLevel > 2) {
                    for (int i = 0; i < this.playerBullets.length; ++i) {
                        if (this.playerBullets[i].active) continue;
                        this.playerBullets[i].reset(5, this.hero.x + 1400 + (this.weaponLevel > 5 && this.weaponLevel < 8 ? 500 : 0), this.hero.y - 300, this.playerBulletImages[5].getWidth(), this.playerBulletImages[5].getHeight(), 22);
                        this.playerBullets[i].dy = -1000;
                        break;
                    }
                }
                if (this.weaponLevel > 5) {
                    for (int i = 0; i < this.playerBullets.length; ++i) {
                        if (this.playerBullets[i].active) continue;
                        this.playerBullets[i].reset(5, this.hero.x + 400 + (this.weaponLevel > 5 && this.weaponLevel < 8 ? 500 : 0), this.hero.y - 300, this.playerBulletImages[5].getWidth(), this.playerBulletImages[5].getHeight(), 22);
                        this.playerBullets[i].dy = -1000;
                        break;
                    }
                }
                if (this.weaponLevel <= 8) break;
                for (int i = 0; i < this.playerBullets.length; ++i) {
                    if (this.playerBullets[i].active) continue;
                    this.playerBullets[i].reset(5, this.hero.x + 2400, this.hero.y - 300, this.playerBulletImages[5].getWidth(), this.playerBulletImages[5].getHeight(), 22);
                    this.playerBullets[i].dy = -1000;
                    break;
                }
                break;
            }
            // Two side missiles, one starting 6 pixels and one 23 pixels right of the hero, moving
            // outward at 400. updatePlayerBullets slows their sideways speed and then sends them
            // upward.
            case 6: {
                for (int i = 0; i < this.playerBullets.length; ++i) {
                    if (this.playerBullets[i].active) continue;
                    this.playerBullets[i].reset(6, this.hero.x + 600, this.hero.y - 300, this.playerBulletImages[6].getWidth() / 2, this.playerBulletImages[6].getHeight(), 11);
                    this.playerBullets[i].dy = 0;
                    this.playerBullets[i].dx = -400;
                    break;
                }
                for (int i = 0; i < this.playerBullets.length; ++i) {
                    if (this.playerBullets[i].active) continue;
                    this.playerBullets[i].reset(6, this.hero.x + 2300, this.hero.y - 300, this.playerBulletImages[6].getWidth() / 2, this.playerBulletImages[6].getHeight(), 11);
                    this.playerBullets[i].dy = 0;
                    this.playerBullets[i].dx = 400;
                    break;
                }
            }
        }
    }

    /**
     * Applies per-type behaviour to each active player bullet, then counts down its timer and
     * moves it. The same code drives the ability preview.
     */
    private void updatePlayerBullets() {
        for (int i = 0; i < this.playerBullets.length; ++i) {
            if (!this.playerBullets[i].active) continue;
            switch (this.playerBullets[i].type) {
                // Beam segments are pinned to the hero on each update. Segment k sits 40 + 60k
                // pixels above it (40, 100, 160, 220). They are removed during a bomb or while
                // specialHeld is set, and that removal clears fireHeld so the beam can fire again.
                case 0: {
                    this.playerBullets[i].x = (short)(this.hero.x + 600 + this.playerBullets[i].dx);
                    this.playerBullets[i].y = (short)(this.hero.y - this.playerBullets[i].dy * 6000 - 4000);
                    // Two-frame flicker offset by weaponLevel / 4, so levels 3, 6 and 9 use frames
                    // 0–1, 2–3 and 4–5 of the six-column sheet.
                    this.playerBullets[i].frame = (byte)((this.state == 10 ? this.frameCounter : this.tick) % 2 + 2 * (this.weaponLevel / 4));
                    if (!this.hero.bombActive && !this.specialHeld) break;
                    this.playerBullets[i].active = false;
                    this.fireHeld = false;
                    break;
                }
                // The timer check runs before the decrement, so a shot spawned with timer 22 gets
                // 23 active updates. A bomb removes these shots at once.
                case 1:
                case 2: {
                    if (this.hero.bombActive || this.playerBullets[i].timer < 0) {
                        this.playerBullets[i].active = false;
                    }
                    break;
                }
                case 5: {
                    if (this.hero.bombActive || this.playerBullets[i].timer < 0) {
                        this.playerBullets[i].active = false;
                    }
                    this.playerBullets[i].frame = 0;
                    break;
                }
                // Missiles lose 50 or 100 of sideways speed on alternate ticks until it is below
                // 100, then gain 100 of upward speed per frame. Example: from 400 on an even tick,
                // dx goes 350, 250, 200, 100, 50, and then dy starts falling. They are removed
                // above the top or during a bomb.
                case 6: {
                    if (Math.abs(this.playerBullets[i].dx) >= 100) {
                        if (this.playerBullets[i].dx > 0) {
                            this.playerBullets[i].dx = (short)(this.playerBullets[i].dx - (this.tick % 2 + 1) * 50);
                        } else {
                            this.playerBullets[i].dx = (short)(this.playerBullets[i].dx + (this.tick % 2 + 1) * 50);
                        }
                    } else {
                        this.playerBullets[i].dy = (short)(this.playerBullets[i].dy - 100);
                    }
                    this.playerBullets[i].frame = (byte)(this.tick % 2);
                    if (this.hero.bombActive || this.playerBullets[i].y < 0) {
                        this.playerBullets[i].active = false;
                    }
                }
            }
            --this.playerBullets[i].timer;
            this.playerBullets[i].move();
        }
    }

    /**
     * Places the boss when the map ends and enemies from map rows as they come into range. It runs
     * once per play frame, before updateEnemies.
     */
    private void spawnWave() {
        // When the map is spent, the stage's boss appears centred 50 pixels above the top. Stage 1
        // gets type 8 with 5000 health, stage 2 type 7 with 8000, and stage 3 type 9 with 10000.
        // The loop below takes nextSpawnRow to −1 in the same call, so this test matches only once.
        if (this.map.nextSpawnRow == 0 && this.map.scrollY == 0) {
            int i;
            if (this.stageNumber == 1) {
                for (i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].active) continue;
                    // Centres the boss using its full image width: x = 8800 − w · 50. Its health
                    // is then set above the reset value.
                    this.enemies[i].reset(8, logicalWidth / 2 - this.enemyImages[8].getWidth() * 100 / 2, -5000, this.enemyImages[8].getWidth(), this.enemyImages[8].getHeight(), 0);
                    this.enemies[i].extra = 5000;
                    break;
                }
            } else if (this.stageNumber == 2) {
                for (i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].active) continue;
                    this.enemies[i].reset(7, logicalWidth / 2 - this.enemyImages[7].getWidth() * 100 / 2, -5000, this.enemyImages[7].getWidth(), this.enemyImages[7].getHeight(), 0);
                    this.enemies[i].extra = 8000;
                    break;
                }
            } else if (this.stageNumber == 3) {
                for (i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].active) continue;
                    this.enemies[i].reset(9, logicalWidth / 2 - this.enemyImages[9].getWidth() * 100 / 2, -5000, this.enemyImages[9].getWidth(), this.enemyImages[9].getHeight(), 0);
                    this.enemies[i].extra = 10000;
                    break;
                }
            }
        }
        // Processes every row whose index has come within scroll range, counting nextSpawnRow down.
        // For each column i, the row's flag decides the enemy placed in the first free slot. Other
        // flag values place nothing.
        while (this.map.nextSpawnRow >= Math.abs(this.map.scrollY)) {
            int i;
            // One enemy per map column. Each column takes the first free slot, and the switch
            // decides what to place. The break after the switch ends the slot search for any flag,
            // so a column with another value leaves that slot free. If the pool is full, the
            // column's enemy is skipped.
            for (i = 0; i < this.map.flags.length; ++i) {
                int j = 0;
                while (j < this.enemies.length) {
                    if (this.enemies[j].active) {
                        ++j;
                        continue;
                    }
                    // Flags 59 to 63 drop enemy types 0 to 4 in at the column's x, 30 pixels above
                    // the screen. Example: column 3 with tileSizeX 16 starts at x 4800. The health
                    // values are 150, 400, 650, 700 and 400.
                    switch (this.map.flags[i][this.map.nextSpawnRow]) {
                        case 59: {
                            this.enemies[j].reset(0, i * 100 * this.map.tileSizeX, -3000, this.enemyImages[0].getWidth(), this.enemyImages[0].getHeight(), 0);
                            this.enemies[j].extra = 150;
                            break;
                        }
                        case 60: {
                            this.enemies[j].reset(1, i * 100 * this.map.tileSizeX, -3000, this.enemyImages[1].getWidth(), this.enemyImages[1].getHeight(), 0);
                            this.enemies[j].extra = 400;
                            break;
                        }
                        case 61: {
                            this.enemies[j].reset(2, i * 100 * this.map.tileSizeX, -3000, this.enemyImages[2].getWidth(), this.enemyImages[2].getHeight(), 0);
                            this.enemies[j].extra = 650;
                            break;
                        }
                        case 62: {
                            this.enemies[j].reset(3, i * 100 * this.map.tileSizeX, -3000, this.enemyImages[3].getWidth() / 2, this.enemyImages[3].getHeight(), 0);
                            this.enemies[j].extra = 700;
                            break;
                        }
                        case 63: {
                            this.enemies[j].reset(4, i * 100 * this.map.tileSizeX, -3000, this.enemyImages[4].getWidth() / 8, this.enemyImages[4].getHeight(), 0);
                            this.enemies[j].frame = 0;
                            this.enemies[j].extra = 400;
                            break;
                        }
                        case 64: {
                            // Flags 64 and 65 bring in flying enemies from the sides. Here the
                            // column index sets the height, i · 1000 hundredths. Example: column 3
                            // enters 30 pixels past the right edge at y 3000, moving left and up.
                            this.enemies[j].reset(5, logicalWidth + 3000, i * 1000, this.enemyImages[5].getWidth() / 2, this.enemyImages[5].getHeight(), 0);
                            this.enemies[j].dx = -500;
                            this.enemies[j].dy = -200;
                            this.enemies[j].extra = 750;
                            break;
                        }
                        case 65: {
                            this.enemies[j].reset(6, -3000, i * 1000, this.enemyImages[6].getWidth() / 2, this.enemyImages[6].getHeight(), 0);
                            this.enemies[j].dx = 500;
                            this.enemies[j].dy = 200;
                            this.enemies[j].extra = 750;
                        }
                    }
                    break;
                }
            }
            // One row is handled per pass. Rows in the gap between nextSpawnRow and |scrollY| are
            // all handled in the same call.
            this.map.nextSpawnRow--;
        }
    }

    /**
     * Runs each active enemy's script by type. Most scripts read and advance the enemy's own
     * timer, which counts frames since it was placed.
     */
    private void updateEnemies() {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (!this.enemies[i].active) continue;
            switch (this.enemies[i].type) {
                // Falls with gravity: dy grows by 40 per frame. It is removed below the screen.
                case 0: {
                    this.enemies[i].dy = (short)(this.enemies[i].dy + 40);
                    this.enemies[i].move();
                    if (this.enemies[i].y <= logicalHeight) break;
                    this.enemies[i].active = false;
                    break;
                }
                // Descends 3 pixels a frame for 15 frames and waits until frame 20. From 21 to 99
                // it sways 30 pixels each way every 10 frames and drops a slow shot on frames 38,
                // 57, 76 and 95. After frame 100 it falls with growing speed and is removed below
                // the screen.
                case 1: {
                    if (this.enemies[i].timer < 15) {
                        this.enemies[i].y = (short)(this.enemies[i].y + 300);
                    } else if (this.enemies[i].timer > 20 && this.enemies[i].timer < 100) {
                        if (this.enemies[i].timer / 10 % 2 == 0) {
                            this.enemies[i].x = (short)(this.enemies[i].x + 300);
                        } else {
                            this.enemies[i].x = (short)(this.enemies[i].x - 300);
                        }
                        if (this.enemies[i].timer % 19 == 0) {
                            this.fireEnemyPattern(6, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 90);
                        }
                    } else if (this.enemies[i].timer > 100) {
                        this.enemies[i].dy = (short)(this.enemies[i].dy + 50);
                        this.enemies[i].y = (short)(this.enemies[i].y + this.enemies[i].dy);
                        if (this.enemies[i].y > logicalHeight) {
                            this.enemies[i].active = false;
                        }
                    }
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                    break;
                }
                // Descends for 15 frames, then from 21 to 149 circles: x reverses every 16 frames
                // and y does the same 8 frames later. It fires three-shot volleys on frames 22,
                // 36, 38, 40, 54, 56, 58 and so on. After 150 it flies upward with growing speed
                // and is removed 50 pixels above the top.
                case 2: {
                    if (this.enemies[i].timer < 15) {
                        this.enemies[i].y = (short)(this.enemies[i].y + 500);
                    } else if (this.enemies[i].timer > 20 && this.enemies[i].timer < 150) {
                        if (this.enemies[i].timer / 16 % 2 == 0) {
                            this.enemies[i].x = (short)(this.enemies[i].x + 200);
                        } else {
                            this.enemies[i].x = (short)(this.enemies[i].x - 200);
                        }
                        if ((this.enemies[i].timer + 8) / 16 % 2 == 0) {
                            this.enemies[i].y = (short)(this.enemies[i].y + 100);
                        } else {
                            this.enemies[i].y = (short)(this.enemies[i].y - 100);
                        }
                        if (this.enemies[i].timer / 6 % 3 == 0 && this.enemies[i].timer % 2 == 0) {
                            this.fireEnemyPattern(1, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50);
                        }
                    } else if (this.enemies[i].timer > 150) {
                        this.enemies[i].dy = (short)(this.enemies[i].dy + 60);
                        this.enemies[i].y = (short)(this.enemies[i].y - this.enemies[i].dy);
                        if (this.enemies[i].y < -5000) {
                            this.enemies[i].active = false;
                        }
                    }
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                    break;
                }
                // Descends for 15 frames, then loops like type 2 on a slower 32-frame x cycle. It
                // fires a falling shot when timer is a multiple of 16, the only values where timer
                // / 4 % 4 and timer % 8 are both 0. No off-screen check removes it.
                case 3: {
                    this.enemies[i].frame = (byte) (this.tick % 2);
                    if (this.enemies[i].timer < 15) {
                        this.enemies[i].y = (short)(this.enemies[i].y + 500);
                    } else {
                        if (this.enemies[i].timer / 32 % 2 == 0) {
                            this.enemies[i].x = (short)(this.enemies[i].x + 200);
                        } else {
                            this.enemies[i].x = (short)(this.enemies[i].x - 200);
                        }
                        if ((this.enemies[i].timer + 32) / 16 % 2 == 0) {
                            this.enemies[i].y = (short)(this.enemies[i].y + 100);
                        } else {
                            this.enemies[i].y = (short)(this.enemies[i].y - 100);
                        }
                        if (this.enemies[i].timer / 4 % 4 == 0 && this.enemies[i].timer % 8 == 0) {
                            this.fireEnemyPattern(11, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 90);
                        }
                    }
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                    break;
                }
                // A turret that scrolls down 2 pixels a frame. Each test compares its box with the
                // hero's box and picks one of eight facing frames (the image holds eight columns).
                // Every 40 ticks of the shared tick counter it fires an aimed shot from that side,
                // so all turrets fire together. If the boxes overlap on both axes no test matches,
                // and the frame is left unchanged.
                case 4: {
                    if (this.enemies[i].x > this.hero.x + this.hero.width * 100 && this.enemies[i].y > this.hero.y + this.hero.height * 100) {
                        this.enemies[i].frame = 5;
                        if (this.tick % 40 == 0) {
                            this.fireEnemyPattern(0, this.enemies[i].x + 1000, this.enemies[i].y + 800);
                        }
                    }
                    if (this.enemies[i].x > this.hero.x + this.hero.width * 100 && this.enemies[i].y + this.enemies[i].height * 100 < this.hero.y) {
                        this.enemies[i].frame = 7;
                        if (this.tick % 40 == 0) {
                            this.fireEnemyPattern(0, this.enemies[i].x + 600, this.enemies[i].y + this.enemies[i].height * 100 - 1600);
                        }
                    }
                    if (this.enemies[i].x > this.hero.x + this.hero.width * 100 && this.enemies[i].y < this.hero.y + this.hero.height * 100 && this.enemies[i].y + this.enemies[i].height * 100 > this.hero.y) {
                        this.enemies[i].frame = 6;
                        if (this.tick % 40 == 0) {
                            this.fireEnemyPattern(0, this.enemies[i].x, this.enemies[i].y + 2300);
                        }
                    }
                    if (this.enemies[i].x + this.enemies[i].width * 100 < this.hero.x && this.enemies[i].y < this.hero.y + this.hero.height * 100 && this.enemies[i].y + this.enemies[i].height * 100 > this.hero.y) {
                        this.enemies[i].frame = 2;
                        if (this.tick % 40 == 0) {
                            this.fireEnemyPattern(0, this.enemies[i].x + this.enemies[i].width * 100 - 1000, this.enemies[i].y + 2300);
                        }
                    }
                    if (this.enemies[i].x + this.enemies[i].width * 100 < this.hero.x && this.enemies[i].y > this.hero.y + this.hero.height * 100) {
                        this.enemies[i].frame = 3;
                        if (this.tick % 40 == 0) {
                            this.fireEnemyPattern(0, this.enemies[i].x + this.enemies[i].width * 100 - 1000, this.enemies[i].y + 800);
                        }
                    }
                    if (this.enemies[i].x + this.enemies[i].width * 100 < this.hero.x && this.enemies[i].y + this.enemies[i].height * 100 < this.hero.y) {
                        this.enemies[i].frame = 1;
                        if (this.tick % 40 == 0) {
                            this.fireEnemyPattern(0, this.enemies[i].x + this.enemies[i].width * 100 - 1500, this.enemies[i].y + this.enemies[i].height * 100 - 1500);
                        }
                    }
                    if (this.enemies[i].x < this.hero.x + this.hero.width * 100 && this.enemies[i].y > this.hero.y + this.hero.height * 100 && this.enemies[i].x + this.enemies[i].width * 100 > this.hero.x) {
                        this.enemies[i].frame = 4;
                        if (this.tick % 40 == 0) {
                            this.fireEnemyPattern(0, this.enemies[i].x + this.enemies[i].width * 50 - 400, this.enemies[i].y);
                        }
                    }
                    if (this.enemies[i].x < this.hero.x + this.hero.width * 100 && this.enemies[i].y + this.enemies[i].height * 100 < this.hero.y && this.enemies[i].x + this.enemies[i].width * 100 > this.hero.x) {
                        this.enemies[i].frame = 0;
                        if (this.tick % 40 == 0) {
                            this.fireEnemyPattern(0, this.enemies[i].x + this.enemies[i].width * 50 - 400, this.enemies[i].y + this.enemies[i].height * 85);
                        }
                    }
                    this.enemies[i].y = (short)(this.enemies[i].y + 200);
                    if (this.enemies[i].y > logicalHeight) {
                        this.enemies[i].active = false;
                    }
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                    break;
                }
                // Flies left at its spawn speed. After 15 frames it also climbs and switches to
                // frame 1. It is removed once it is fully past the left edge or the top.
                case 5: {
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                    this.enemies[i].frame = 0;
                    this.enemies[i].x = (short)(this.enemies[i].x + this.enemies[i].dx);
                    if (this.enemies[i].timer > 15) {
                        this.enemies[i].frame = 1;
                        this.enemies[i].y = (short)(this.enemies[i].y + this.enemies[i].dy);
                    }
                    if (this.enemies[i].y + this.enemies[i].height * 100 >= 0 && this.enemies[i].x + this.enemies[i].width * 100 >= 0) break;
                    this.enemies[i].active = false;
                    break;
                }
                // Mirror of type 5: it flies right, and after 15 frames also descends with frame
                // 0. It is removed past the right or bottom edge.
                case 6: {
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                    this.enemies[i].frame = 1;
                    this.enemies[i].x = (short)(this.enemies[i].x + this.enemies[i].dx);
                    if (this.enemies[i].timer > 15) {
                        this.enemies[i].frame = 0;
                        this.enemies[i].y = (short)(this.enemies[i].y + this.enemies[i].dy);
                    }
                    if (this.enemies[i].y <= logicalHeight && this.enemies[i].x <= logicalWidth) break;
                    this.enemies[i].active = false;
                    break;
                }
                // Stage 2 boss. It drops in for 10 frames, then drifts in a slow loop. A 200-frame
                // attack cycle runs: frames 0–39 fire a three-way spread every 4 frames, 56–87
                // fire a mirrored pair of ring bullets per frame, 101–169 fire an aimed shot every
                // 4 frames (17 shots), and the rest is quiet.
                case 7: {
                    if (this.enemies[i].timer < 10) {
                        this.enemies[i].y = (short)(this.enemies[i].y + 500);
                    } else {
                        if (this.enemies[i].timer / 30 % 2 == 0) {
                            this.enemies[i].x = (short)(this.enemies[i].x + 100);
                        } else {
                            this.enemies[i].x = (short)(this.enemies[i].x - 100);
                        }
                        if ((this.enemies[i].timer + 15) / 30 % 2 == 0) {
                            this.enemies[i].y = (short)(this.enemies[i].y + 50);
                        } else {
                            this.enemies[i].y = (short)(this.enemies[i].y - 50);
                        }
                        if (this.enemies[i].timer % 200 < 40) {
                            if (this.enemies[i].timer % 4 == 0) {
                                this.fireEnemyPattern(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50);
                            }
                        } else if (this.enemies[i].timer % 200 > 55 && this.enemies[i].timer % 200 < 88) {
                            // Steps through table indices 0 to 31 over the 32 frames. Each pair
                            // has the same vertical speed and opposite horizontal speeds, so the
                            // two streams sweep as mirror images.
                            int angle = this.enemies[i].timer % 200 - 56;
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, this.circleCosTable[angle] * 80, this.circleSinTable[angle] * 80);
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, -this.circleCosTable[angle] * 80, this.circleSinTable[angle] * 80);
                        } else if (this.enemies[i].timer % 200 > 100 && this.enemies[i].timer % 200 < 170 && this.enemies[i].timer % 4 == 0) {
                            this.fireEnemyPattern(8, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50);
                        }
                    }
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                    break;
                }
                // Stage 1 boss on a 100-frame cycle. Frames 0–19 fire spreads from points 20% and
                // 80% across it, every 3 frames. Frames 35, 40 and 45 each fire eight random shots
                // across its width. Frames 63 to 78 fire four aimed shots every 3 frames.
                case 8: {
                    if (this.enemies[i].timer < 10) {
                        this.enemies[i].y = (short)(this.enemies[i].y + 500);
                    } else {
                        if (this.enemies[i].timer / 30 % 2 == 0) {
                            this.enemies[i].x = (short)(this.enemies[i].x + 200);
                        } else {
                            this.enemies[i].x = (short)(this.enemies[i].x - 200);
                        }
                        if ((this.enemies[i].timer + 15) / 30 % 2 == 0) {
                            this.enemies[i].y = (short)(this.enemies[i].y + 50);
                        } else {
                            this.enemies[i].y = (short)(this.enemies[i].y - 50);
                        }
                        if (this.enemies[i].timer % 100 < 20) {
                            if (this.enemies[i].timer % 3 == 0) {
                                this.fireEnemyPattern(5, this.enemies[i].x + this.enemies[i].width * 20, this.enemies[i].y + this.enemies[i].height * 50);
                                this.fireEnemyPattern(5, this.enemies[i].x + this.enemies[i].width * 80, this.enemies[i].y + this.enemies[i].height * 50);
                            }
                        } else if (this.enemies[i].timer % 100 > 30 && this.enemies[i].timer % 100 < 50) {
                            if (this.enemies[i].timer % 5 == 0) {
                                // Shot k starts at k · 80 / 6 percent of the boss's width, from 0
                                // to about 93%. It is raised |3 − k| · 450 hundredths, so shot 3
                                // starts lowest and shot 7 highest, 18 pixels up.
                                for (int shot = 0; shot < 8; ++shot) {
                                    this.fireEnemyPattern(10, this.enemies[i].x + this.enemies[i].width * 80 * shot / 6, this.enemies[i].y + this.enemies[i].height * 80 - Math.abs(3 - shot) * 450);
                                }
                            }
                        } else if (this.enemies[i].timer % 100 > 60 && this.enemies[i].timer % 100 < 80 && this.enemies[i].timer % 3 == 0) {
                            // Aimed shots from four points: shots 0 and 1 start at 0% and 13% of
                            // the width, and again at 80% and 93%. They are raised 1350 and 900
                            // hundredths.
                            for (int shot = 0; shot < 2; ++shot) {
                                this.fireEnemyPattern(0, this.enemies[i].x + this.enemies[i].width * 80 * shot / 6 + this.enemies[i].width * 80, this.enemies[i].y + this.enemies[i].height * 80 - Math.abs(3 - shot) * 450);
                                this.fireEnemyPattern(0, this.enemies[i].x + this.enemies[i].width * 80 * shot / 6, this.enemies[i].y + this.enemies[i].height * 80 - Math.abs(3 - shot) * 450);
                            }
                        }
                    }
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                    break;
                }
                // Stage 3 boss on a 200-frame cycle. Frames 0, 3, 6 and 9 fire spreads. Frames 18
                // to 27 fire aimed shots from four points. Frames 56–64 fire an eight-way rotating
                // burst. Frames 102 to 177 fire two aimed shots every 3 frames, one from the
                // centre and one 20 pixels higher.
                case 9: {
                    if (this.enemies[i].timer < 15) {
                        this.enemies[i].y = (short)(this.enemies[i].y + 500);
                    } else {
                        if (this.enemies[i].timer / 30 % 2 == 0) {
                            this.enemies[i].x = (short)(this.enemies[i].x + 100);
                        } else {
                            this.enemies[i].x = (short)(this.enemies[i].x - 100);
                        }
                        if ((this.enemies[i].timer + 15) / 30 % 2 == 0) {
                            this.enemies[i].y = (short)(this.enemies[i].y + 50);
                        } else {
                            this.enemies[i].y = (short)(this.enemies[i].y - 50);
                        }
                        if (this.enemies[i].timer % 200 < 10) {
                            if (this.enemies[i].timer % 3 == 0) {
                                this.fireEnemyPattern(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50);
                            }
                        } else if (this.enemies[i].timer % 200 > 15 && this.enemies[i].timer % 200 < 30) {
                            if (this.enemies[i].timer % 3 == 0) {
                                for (int shot = 0; shot < 2; ++shot) {
                                    this.fireEnemyPattern(8, this.enemies[i].x + this.enemies[i].width * 80 * shot / 6, this.enemies[i].y + this.enemies[i].height * 80 - Math.abs(3 - shot) * 450);
                                    this.fireEnemyPattern(8, this.enemies[i].x + this.enemies[i].width * 100 - this.enemies[i].width * 80 * shot / 6, this.enemies[i].y + this.enemies[i].height * 80 - Math.abs(3 - shot) * 450);
                                }
                            }
                        } else if (this.enemies[i].timer % 200 > 55 && this.enemies[i].timer % 200 < 65) {
                            // Eight bullets per frame, their directions turning as shot goes from
                            // 0 to 8. Example: shot 2 gives (−200, −600), (200, 600), (−600, 200),
                            // (600, −200), (−740, −460), (−460, 740), (460, −740) and (740, 460).
                            int shot = this.enemies[i].timer % 200 - 56;
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, - shot * 100, -600);
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, shot * 100, 600);
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, -600, shot * 100);
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, 600, - shot * 100);
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, -600 - shot * 70, -600 + shot * 70);
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, -600 + shot * 70, 600 + shot * 70);
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, 600 - shot * 70, -600 - shot * 70);
                            this.spawnEnemyBullet(5, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50, 600 + shot * 70, 600 - shot * 70);
                        } else if (this.enemies[i].timer % 200 > 100 && this.enemies[i].timer % 200 < 180 && this.enemies[i].timer % 3 == 0) {
                            this.fireEnemyPattern(9, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50 - 2000);
                            this.fireEnemyPattern(9, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50);
                        }
                    }
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                    break;
                }
                // Descends for 10 frames, then sways 60 frames each way, firing at random.
                case 10: {
                    if (this.enemies[i].timer < 10) {
                        this.enemies[i].y = (short)(this.enemies[i].y + 200);
                    } else if (this.enemies[i].timer / 60 % 2 == 0) {
                        this.enemies[i].x = (short)(this.enemies[i].x + 100);
                    } else {
                        this.enemies[i].x = (short)(this.enemies[i].x - 100);
                    }
                    // nextInt() may be negative, but % 18 is 0 for multiples of 18 of either sign,
                    // so about one frame in 18 fires.
                    if (this.random.nextInt() % 18 == 0) {
                        this.fireEnemyPattern(3, this.enemies[i].x + this.enemies[i].width * 50, this.enemies[i].y + this.enemies[i].height * 50);
                    }
                    this.enemies[i].frame = (byte) (this.tick / 2 % 2);
                    this.enemies[i].timer = (short)(this.enemies[i].timer + 1);
                }
            }
        }
    }

    /**
     * Fires one bullet with an explicit velocity, used for the ring and spiral attacks. The full
     * image width is the size, and the timer is 50. With no free slot the bullet is dropped.
     */
    private void spawnEnemyBullet(int type, int x, int y, int dx, int dy) {
        for (int i = 0; i < this.enemyBullets.length; ++i) {
            if (this.enemyBullets[i].active) continue;
            this.enemyBullets[i].reset(type, x, y, this.enemyBulletImages[type].getWidth(), this.enemyBulletImages[type].getHeight(), 50);
            this.enemyBullets[i].dx = (short)dx;
            this.enemyBullets[i].dy = (short)dy;
            return;
        }
    }

    /**
     * Spawns the bullets of one numbered pattern at (x, y). Aimed patterns call
     * computeShotVelocity toward the hero's centre. Each pattern uses one bullet type, and that
     * type decides the motion in updateEnemyBullets.
     */
    private void fireEnemyPattern(int pattern, int x, int y) {
        switch (pattern) {
            // One aimed type 0 shot at speed 6, so 540 per frame along its main axis.
            case 0: {
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(0, x, y, this.enemyBulletImages[0].getWidth() / 3, this.enemyBulletImages[0].getHeight(), 50);
                    short[] velocity = GameCanvas.computeShotVelocity(x, y, this.hero.x + this.hero.width * 50, this.hero.y + this.hero.height * 50, 6);
                    this.enemyBullets[i].dx = velocity[0];
                    this.enemyBullets[i].dy = velocity[1];
                    return;
                }
                break;
            }
            // Three aimed shots: one at speed 6, and two at speed 5 pushed 300 sideways in
            // opposite directions to widen the spread.
            case 1: {
                int i = 0;
                while (i < this.enemyBullets.length) {
                    if (this.enemyBullets[i].active) {
                        ++i;
                        continue;
                    }
                    this.enemyBullets[i].reset(0, x, y, this.enemyBulletImages[0].getWidth() / 3, this.enemyBulletImages[0].getHeight(), 50);
                    short[] velocity = GameCanvas.computeShotVelocity(x, y, this.hero.x + this.hero.width * 50, this.hero.y + this.hero.height * 50, 6);
                    this.enemyBullets[i].dx = velocity[0];
                    this.enemyBullets[i].dy = velocity[1];
                    break;
                }
                i = 0;
                while (i < this.enemyBullets.length) {
                    if (this.enemyBullets[i].active) {
                        ++i;
                        continue;
                    }
                    this.enemyBullets[i].reset(0, x, y, this.enemyBulletImages[0].getWidth() / 3, this.enemyBulletImages[0].getHeight(), 50);
                    short[] velocity = GameCanvas.computeShotVelocity(x, y, this.hero.x + this.hero.width * 50, this.hero.y + this.hero.height * 50, 5);
                    this.enemyBullets[i].dx = (short)(velocity[0] + 300);
                    this.enemyBullets[i].dy = velocity[1];
                    break;
                }
                for (i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(0, x, y, this.enemyBulletImages[0].getWidth() / 3, this.enemyBulletImages[0].getHeight(), 50);
                    short[] velocity = GameCanvas.computeShotVelocity(x, y, this.hero.x + this.hero.width * 50, this.hero.y + this.hero.height * 50, 5);
                    this.enemyBullets[i].dx = (short)(velocity[0] - 300);
                    this.enemyBullets[i].dy = velocity[1];
                    return;
                }
                break;
            }
            // One type 1 shot falling straight at 700 per frame.
            case 2: {
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(1, x, y, this.enemyBulletImages[1].getWidth() / 2, this.enemyBulletImages[1].getHeight(), 50);
                    this.enemyBullets[i].dy = 700;
                    return;
                }
                break;
            }
            // A random lob. dy is 0 to 190, and dx is −190 to 590, since nextInt() % 40 ranges
            // from −39 to 39. From the right half (x above 8000), dx is negated, so shots there
            // lean left. Type 2 bullets then fall with gravity.
            case 3: {
                if (x > 8000) {
                    for (int i = 0; i < this.enemyBullets.length; ++i) {
                        if (this.enemyBullets[i].active) continue;
                        this.enemyBullets[i].reset(2, x, y, this.enemyBulletImages[2].getWidth() / 2, this.enemyBulletImages[2].getHeight(), 50);
                        this.enemyBullets[i].dy = (short)((this.random.nextInt() >>> 1) % 20 * 10);
                        this.enemyBullets[i].dx = (short)(-(this.random.nextInt() % 40 + 20) * 10);
                        return;
                    }
                    return;
                }
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(2, x, y, this.enemyBulletImages[2].getWidth() / 2, this.enemyBulletImages[2].getHeight(), 50);
                    this.enemyBullets[i].dy = (short)((this.random.nextInt() >>> 1) % 20 * 10);
                    this.enemyBullets[i].dx = (short)((this.random.nextInt() % 40 + 20) * 10);
                    return;
                }
                break;
            }
            // One aimed type 3 shot at speed 6. Type 3 bullets gain 60 of downward speed per
            // frame, so the aim sags.
            case 4: {
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(3, x, y, this.enemyBulletImages[3].getWidth() / 3, this.enemyBulletImages[3].getHeight(), 50);
                    short[] velocity = GameCanvas.computeShotVelocity(x, y, this.hero.x + this.hero.width * 50, this.hero.y + this.hero.height * 50, 6);
                    this.enemyBullets[i].dx = velocity[0];
                    this.enemyBullets[i].dy = velocity[1];
                    return;
                }
                break;
            }
            // Three type 4 shots: one straight down at 800, and two starting 3 pixels either side,
            // angled out at 300 with a speed of 700.
            case 5: {
                int i = 0;
                for (int i2 = 0; i2 < this.enemyBullets.length; ++i2) {
                    if (this.enemyBullets[i2].active) continue;
                    this.enemyBullets[i2].reset(4, x, y, this.enemyBulletImages[4].getWidth(), this.enemyBulletImages[4].getHeight(), 50);
                    this.enemyBullets[i2].dy = 800;
                    break;
                }
                while (i < this.enemyBullets.length) {
                    if (this.enemyBullets[i].active) {
                        ++i;
                        continue;
                    }
                    this.enemyBullets[i].reset(4, x - 300, y, this.enemyBulletImages[4].getWidth(), this.enemyBulletImages[4].getHeight(), 50);
                    this.enemyBullets[i].dy = 700;
                    this.enemyBullets[i].dx = -300;
                    break;
                }
                for (int i2 = 0; i2 < this.enemyBullets.length; ++i2) {
                    if (this.enemyBullets[i2].active) continue;
                    this.enemyBullets[i2].reset(4, x + 300, y, this.enemyBulletImages[4].getWidth(), this.enemyBulletImages[4].getHeight(), 50);
                    this.enemyBullets[i2].dy = 700;
                    this.enemyBullets[i2].dx = 300;
                    return;
                }
                break;
            }
            // One type 3 shot starting downward at 200. updateEnemyBullets adds gravity.
            case 6: {
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(3, x, y, this.enemyBulletImages[3].getWidth(), this.enemyBulletImages[3].getHeight(), 50);
                    this.enemyBullets[i].dy = 200;
                    return;
                }
                break;
            }
            // Fan of nine type 0 shots, count 0 to 8. Sideways speed is ±(count − 4)² · 80, and
            // downward speed is 800 − |4 − count| · 100. Example: count 0 gives (−1280, 400),
            // count 4 gives (0, 800), and count 8 gives (1280, 400). It stops after nine free
            // slots, or earlier if the pool runs out.
            case 7: {
                int count = 0;
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (!this.enemyBullets[i].active) {
                        this.enemyBullets[i].reset(0, x, y, this.enemyBulletImages[0].getWidth() / 3, this.enemyBulletImages[0].getHeight(), 50);
                        if (count > 4) {
                            this.enemyBullets[i].dx = (short)((count - 4) * (count - 4) * 80);
                        } else {
                            this.enemyBullets[i].dx = (short)(-(count - 4) * (count - 4) * 80);
                        }
                        this.enemyBullets[i].dy = (short)(800 - Math.abs(4 - count) * 100);
                        ++count;
                    }
                    if (count != 9) continue;
                    return;
                }
                break;
            }
            // Aimed shots at speed 6: pattern 8 uses type 1 and pattern 9 uses type 5, each sized
            // to its full image width.
            case 8: {
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(1, x, y, this.enemyBulletImages[1].getWidth(), this.enemyBulletImages[1].getHeight(), 50);
                    short[] velocity = GameCanvas.computeShotVelocity(x, y, this.hero.x + this.hero.width * 50, this.hero.y + this.hero.height * 50, 6);
                    this.enemyBullets[i].dx = velocity[0];
                    this.enemyBullets[i].dy = velocity[1];
                    return;
                }
                break;
            }
            case 9: {
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(5, x, y, this.enemyBulletImages[5].getWidth(), this.enemyBulletImages[5].getHeight(), 50);
                    short[] velocity = GameCanvas.computeShotVelocity(x, y, this.hero.x + this.hero.width * 50, this.hero.y + this.hero.height * 50, 6);
                    this.enemyBullets[i].dx = velocity[0];
                    this.enemyBullets[i].dy = velocity[1];
                    return;
                }
                break;
            }
            // Random type 5 shot. nextInt() % 3 ranges from −2 to 2, so dx is one of −600, −200,
            // 200, 600 or 1000, and dy is 300, 500 or 700.
            case 10: {
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(5, x, y, this.enemyBulletImages[5].getWidth(), this.enemyBulletImages[5].getHeight(), 50);
                    this.enemyBullets[i].dx = (short)(this.random.nextInt() % 3 * 400 + 200);
                    this.enemyBullets[i].dy = (short)(Math.abs(this.random.nextInt() % 3) * 200 + 300);
                    return;
                }
                break;
            }
            // One type 6 shot falling at 500, gaining 50 per frame in updateEnemyBullets.
            case 11: {
                for (int i = 0; i < this.enemyBullets.length; ++i) {
                    if (this.enemyBullets[i].active) continue;
                    this.enemyBullets[i].reset(6, x, y, this.enemyBulletImages[6].getWidth(), this.enemyBulletImages[6].getHeight(), 50);
                    this.enemyBullets[i].dy = 500;
                    return;
                }
            }
        }
    }

    /**
     * Moves each active enemy bullet by type and removes bullets that have left the play area.
     */
    private void updateEnemyBullets() {
        for (int i = 0; i < this.enemyBullets.length; ++i) {
            if (!this.enemyBullets[i].active) continue;
            // The bounds test clears active, but the switch below still moves the bullet this
            // frame. It is skipped from the next frame on.
            if (this.enemyBullets[i].x + this.enemyBullets[i].width * 100 < 0 || this.enemyBullets[i].x > logicalWidth || this.enemyBullets[i].y + this.enemyBullets[i].height < 0 || this.enemyBullets[i].y > logicalHeight) {
                this.enemyBullets[i].active = false;
            }
            switch (this.enemyBullets[i].type) {
                // Moves by its velocity directly and cycles three animation frames by tick. Type 0
                // is kept until it is 30 pixels beyond the left or top edge, or past the right or
                // bottom edge.
                case 0: {
                    this.enemyBullets[i].x = (short)(this.enemyBullets[i].x + this.enemyBullets[i].dx);
                    this.enemyBullets[i].y = (short)(this.enemyBullets[i].y + this.enemyBullets[i].dy);
                    this.enemyBullets[i].frame = (byte) (this.tick % 3);
                    if (this.enemyBullets[i].y <= logicalHeight && this.enemyBullets[i].x <= logicalWidth && this.enemyBullets[i].x >= -3000 && this.enemyBullets[i].y >= -3000) break;
                    this.enemyBullets[i].active = false;
                    break;
                }
                case 1: {
                    this.enemyBullets[i].move();
                    if (this.enemyBullets[i].y <= logicalHeight) break;
                    this.enemyBullets[i].active = false;
                    break;
                }
                // Lob: gains 60 of downward speed per frame. A leftward drift also grows by 10 per
                // frame, while a rightward one keeps its speed.
                case 2: {
                    this.enemyBullets[i].frame = (byte) (this.enemyBullets[i].timer % 2);
                    if (this.enemyBullets[i].dx < 0) {
                        this.enemyBullets[i].dx = (short)(this.enemyBullets[i].dx - 10);
                    } else if (this.enemyBullets[i].dx > 0) {
                        this.enemyBullets[i].dx = (short)(this.enemyBullets[i].dx + 0);
                    }
                    this.enemyBullets[i].dy = (short)(this.enemyBullets[i].dy + 60);
                    this.enemyBullets[i].move();
                    if (this.enemyBullets[i].y <= logicalHeight) break;
                    this.enemyBullets[i].active = false;
                    break;
                }
                // Types 3 and 6 fall with gravity of 60 and 50 per frame. Types 1, 4 and 5 keep
                // their spawn velocity, and types 1 to 6 are removed only when they pass the
                // bottom.
                case 3: {
                    this.enemyBullets[i].dy = (short)(this.enemyBullets[i].dy + 60);
                    this.enemyBullets[i].move();
                    if (this.enemyBullets[i].y <= logicalHeight) break;
                    this.enemyBullets[i].active = false;
                    break;
                }
                case 4: {
                    this.enemyBullets[i].move();
                    if (this.enemyBullets[i].y <= logicalHeight) break;
                    this.enemyBullets[i].active = false;
                    break;
                }
                case 5: {
                    this.enemyBullets[i].move();
                    if (this.enemyBullets[i].y <= logicalHeight) break;
                    this.enemyBullets[i].active = false;
                    break;
                }
                case 6: {
                    this.enemyBullets[i].dy = (short)(this.enemyBullets[i].dy + 50);
                    this.enemyBullets[i].move();
                    if (this.enemyBullets[i].y <= logicalHeight) break;
                    this.enemyBullets[i].active = false;
                }
            }
        }
    }

    /**
     * Runs after every move in a frame. In order, it tests player bullets against enemies, enemy
     * contact with the hero, enemy bullets against the hero and pickups against the hero, then
     * handles the hero's death and enemy deaths.
     */
    private void checkCollisions() {
        for (int i = 0; i < this.playerBullets.length; ++i) {
            if (!this.playerBullets[i].active) continue;
            for (int j = 0; j < this.enemies.length; ++j) {
                if (!this.enemies[j].active || !this.playerBullets[i].active) continue;
                boolean hit = false;
                // Enemies are hit only in the middle half of their box: the box is inset by a
                // quarter of the size on each side. Example: a 40 × 40 enemy at (5000, 3000) is
                // hit between x 6000–8000 and y 4000–6000. Boss types share the same test.
                switch (this.enemies[j].type) {
                    case 7: 
                    case 8: 
                    case 9: {
                        hit = GameCanvas.overlaps(this.playerBullets[i].x, this.playerBullets[i].y, this.playerBullets[i].width, this.playerBullets[i].height, this.enemies[j].x + this.enemies[j].width * 25, this.enemies[j].y + this.enemies[j].height * 25, this.enemies[j].width / 2, this.enemies[j].height / 2);
                        break;
                    }
                    default: {
                        hit = GameCanvas.overlaps(this.playerBullets[i].x, this.playerBullets[i].y, this.playerBullets[i].width, this.playerBullets[i].height, this.enemies[j].x + this.enemies[j].width * 25, this.enemies[j].y + this.enemies[j].height * 25, this.enemies[j].width / 2, this.enemies[j].height / 2);
                    }
                }
                if (!hit) continue;
                // Damage by bullet type: 30, 80, 60, 120 and 160 for types 1, 2, 5, 6 and 8, each
                // removing the bullet after one hit. The inner loop skips removed bullets, so such
                // a bullet hits one enemy.
                switch (this.playerBullets[i].type) {
                    // The beam is not removed on a hit. It damages every enemy it overlaps on each
                    // frame, by 12, 13 or 14 at weaponLevel 3, 6 or 9. Example: a 150-health enemy
                    // lasts 11 frames under a level 9 beam.
                    case 0: {
                        this.spawnExplosion(2, this.playerBullets[i].x, this.playerBullets[i].y);
                        switch (this.weaponLevel) {
                            case 3: {
                                this.enemies[j].extra -= 12;
                                break;
                            }
                            case 6: {
                                this.enemies[j].extra -= 13;
                                break;
                            }
                            case 9: {
                                this.enemies[j].extra -= 14;
                            }
                        }
                        break;
                    }
                    case 1: {
                        this.enemies[j].extra -= 30;
                        this.playerBullets[i].active = false;
                        this.spawnExplosion(2, this.playerBullets[i].x, this.playerBullets[i].y);
                        break;
                    }
                    case 2: {
                        this.enemies[j].extra -= 80;
                        this.playerBullets[i].active = false;
                        this.spawnExplosion(2, this.playerBullets[i].x, this.playerBullets[i].y);
                        break;
                    }
                    case 5: {
                        this.enemies[j].extra -= 60;
                        this.playerBullets[i].active = false;
                        this.spawnExplosion(2, this.playerBullets[i].x, this.playerBullets[i].y);
                        break;
                    }
                    case 6: {
                        this.enemies[j].extra -= 120;
                        this.playerBullets[i].active = false;
                        this.spawnExplosion(2, this.playerBullets[i].x, this.playerBullets[i].y);
                        break;
                    }
                    case 8: {
                        this.enemies[j].extra -= 160;
                        if (this.playerBullets[i].y < 0) {
                            this.playerBullets[i].active = false;
                        }
                        this.spawnExplosion(2, this.playerBullets[i].x + 1800, this.playerBullets[i].y);
                    }
                }
            }
        }
        // Contact uses a 17 × 20-pixel box 8 pixels into the hero and the middle third of the
        // enemy. It costs 2 health per frame of overlap and shows a spark effect while health
        // stays above 2.
        for (int i = 0; i < this.enemies.length; ++i) {
            if (!this.enemies[i].active || !this.hero.active) continue;
            if (GameCanvas.overlaps(this.hero.x + 800, this.hero.y, 17, 20, this.enemies[i].x + this.enemies[i].width * 100 / 3, this.enemies[i].y + this.enemies[i].height * 100 / 3, this.enemies[i].width / 3, this.enemies[i].height / 3)) {
                this.hero.extra -= 2;
                if (this.hero.extra <= 2) continue;
                this.spawnSpecial(0, this.hero.x, this.hero.y);
            }
        }
        // Bullets use a narrower 11-pixel-wide box 11 pixels into the hero. A hit removes the
        // bullet and costs 1 health for types 0 to 2, 2 for type 3 and 3 for types 4 to 6.
        for (int i = 0; i < this.enemyBullets.length; ++i) {
            if (!this.enemyBullets[i].active || !this.hero.active || !GameCanvas.overlaps(this.hero.x + 1100, this.hero.y, 11, 20, this.enemyBullets[i].x, this.enemyBullets[i].y, this.enemyBullets[i].width, this.enemyBullets[i].height)) continue;
            this.enemyBullets[i].active = false;
            this.spawnExplosion(2, this.enemyBullets[i].x, this.enemyBullets[i].y);
            switch (this.enemyBullets[i].type) {
                case 0: {
                    --this.hero.extra;
                    break;
                }
                case 1: {
                    --this.hero.extra;
                    break;
                }
                case 2: {
                    --this.hero.extra;
                    break;
                }
                case 3: {
                    this.hero.extra -= 2;
                    break;
                }
                case 4: {
                    this.hero.extra -= 3;
                    break;
                }
                case 5: {
                    this.hero.extra -= 3;
                    break;
                }
                case 6: {
                    this.hero.extra -= 3;
                }
            }
        }
        // Pickup kind 0 raises weaponLevel by 3 up to 9, and kind 1 adds a bomb up to 3. A pickup
        // is used up even when its stat is already at the cap.
        for (int i = 0; i < this.powerUps.length; ++i) {
            if (!this.powerUps[i].active || !this.hero.active || !GameCanvas.overlaps(this.hero.x + 800, this.hero.y, 21, 20, this.powerUps[i].x, this.powerUps[i].y, this.powerUps[i].width, this.powerUps[i].height)) continue;
            this.powerUps[i].active = false;
            switch (this.powerUps[i].frame) {
                case 0: {
                    if (this.weaponLevel >= 9) break;
                    this.weaponLevel += 3;
                    break;
                }
                case 1: {
                    if (this.hero.bombs >= 3) break;
                    ++this.hero.bombs;
                }
            }
        }
        // Health at or below zero kills an active hero. The hero loses a life and every player
        // bullet, and handleInput respawns it with full health on the next frame if lives remain.
        if (this.hero.extra <= 0) {
            this.hero.extra = 0;
            if (this.hero.active) {
                this.spawnSpecial(1, this.hero.x - this.specialImages[1].getWidth() * 8 + 1000, this.hero.y - this.specialImages[1].getHeight() * 8);
                this.hero.frame = 100;
                this.hero.active = false;
                --this.hero.lives;
                this.hero.firing = false;
                for (int i = 0; i < this.playerBullets.length; ++i) {
                    this.playerBullets[i].active = false;
                }
            }
        }
        // A dead enemy drops a pickup one time in four; >>> 1 makes the random value non-negative
        // before the modulus. Boss types start the boss explosion sequence, and other types get a
        // small explosion centred on the enemy horizontally.
        for (int i = 0; i < this.enemies.length; ++i) {
            if (!this.enemies[i].active || this.enemies[i].extra > 0) continue;
            if ((this.random.nextInt() >>> 1) % 4 == 0) {
                this.spawnPowerUp((this.random.nextInt() >>> 1) % 2, this.enemies[i].x, this.enemies[i].y);
            }
            this.enemies[i].active = false;
            if (this.enemies[i].type == 7 || this.enemies[i].type == 8 || this.enemies[i].type == 9) {
                this.bossExploding = true;
                this.explosionTimer = 0;
                // A large explosion at the boss's centre, offset by a quarter of the explosion
                // image width. updateGame adds four more over the following 20 frames.
                this.spawnExplosion(1, this.enemies[i].x + this.enemies[i].width * 50 - this.explosionImages[1].getWidth() / 2 * 50, this.enemies[i].y + this.enemies[i].height * 50 - this.explosionImages[1].getHeight() / 6 * 50);
                continue;
            }
            this.spawnExplosion(0, this.enemies[i].x + this.enemies[i].width * 50 - this.explosionImages[0].getWidth() / 2 * 50, this.enemies[i].y + this.enemies[i].height * 50 - this.explosionImages[0].getHeight() / 8 * 50);
        }
    }

    /**
     * Releases every stage and menu image, builds the TileMap for stageNumber, sets its starting
     * scroll, then loads images behind a progress bar. stage 1 loads the hero, shot, ability and
     * highlight images and goes to the ability screen. stage 2 loads those plus all enemy, effect,
     * pickup, background and status-bar images and goes into play.
     */
    private void loadStage(int stage) {
        try {
            int i;
            // Nulling old images and calling gc before loading lets the new images use the freed
            // memory.
            this.menuImage = null;
            this.arrowImage = null;
            this.titleImage = null;
            for (i = 0; i < this.heroImages.length; ++i) {
                this.heroImages[i] = null;
            }
            for (i = 0; i < this.playerBulletImages.length; ++i) {
                this.playerBulletImages[i] = null;
            }
            for (i = 0; i < this.enemyImages.length; ++i) {
                this.enemyImages[i] = null;
            }
            for (i = 0; i < this.enemyBulletImages.length; ++i) {
                this.enemyBulletImages[i] = null;
            }
            for (i = 0; i < this.explosionImages.length; ++i) {
                this.explosionImages[i] = null;
            }
            for (i = 0; i < this.bombEffectImages.length; ++i) {
                this.bombEffectImages[i] = null;
            }
            for (i = 0; i < this.specialImages.length; ++i) {
                this.specialImages[i] = null;
            }
            this.gunImage = null;
            TileMap.tileImage = null;
            this.gameIcon = null;
            this.bombIcon = null;
            this.abilityImage = null;
            this.selectImage = null;
            System.gc();
            // The map file name follows stageNumber, so after a stage clears the next map is
            // loaded here.
            this.map = new TileMap("level" + this.stageNumber + ".map");
            // flags[0].length is the row count. Example: 100 rows and tileSizeY 16 give pixelY =
            // −16000 + 2200 = −13800, scrollY = 862 and nextSpawnRow = 85. spawnWave holds back
            // the first enemies until |scrollY| falls to 85.
            this.map.pixelY = -this.map.flags[0].length * this.map.tileSizeY * 10 + logicalHeight / 10;
            this.map.nextSpawnRow = this.map.flags[0].length - 15;
            this.map.scrollY = Math.abs(this.map.pixelY / 16);
            if (this.map.scrollX > this.map.tiles.length - 1) {
                this.map.scrollX = this.map.tiles.length - 1;
            }
            this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
            this.graphics.setColor(0xFFFFFF);
            this.graphics.fillRect(0, 0, logicalWidth / 100, logicalHeight / 100);
            this.graphics.setColor(0xFF0000);
            // 17 steps in the stage 1 part and 30 in the stage 2 part make 47, the number of
            // 2-pixel steps that fill the bar, so a full load ends on a full bar.
            int progress = 0;
            if (stage >= 1) {
                for (i = 0; i < this.heroImages.length; ++i) {
                    this.heroImages[i] = Image.createImage("/player" + i + ".png");
                    progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                }
                for (i = 0; i < this.playerBulletImages.length; ++i) {
                    this.playerBulletImages[i] = Image.createImage("/playerShotImage" + i + ".png");
                    progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                }
                progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                this.abilityImage = Image.createImage("/ability.png");
                progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                this.selectImage = Image.createImage("/selectK.png");
                progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                // Only the first part runs for stage 1, and selectAbility then uses the hero and
                // shot images loaded here.
                if (stage == 1) {
                    this.state = 10;
                }
            }
            if (stage >= 2) {
                for (i = 0; i < this.enemyImages.length; ++i) {
                    this.enemyImages[i] = Image.createImage("/enemyImage" + i + ".png");
                    progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                }
                for (i = 0; i < this.enemyBulletImages.length; ++i) {
                    this.enemyBulletImages[i] = Image.createImage("/enemyShotImage" + i + ".png");
                    progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                }
                for (i = 0; i < this.explosionImages.length; ++i) {
                    this.explosionImages[i] = Image.createImage("/detonateImage" + i + ".png");
                    progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                }
                for (i = 0; i < this.bombEffectImages.length; ++i) {
                    this.bombEffectImages[i] = Image.createImage("/trumpImage" + i + ".png");
                    progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                }
                for (i = 0; i < this.specialImages.length; ++i) {
                    this.specialImages[i] = Image.createImage("/specialImage" + i + ".png");
                    progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                }
                this.gunImage = Image.createImage("/gun.png");
                progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                TileMap.tileImage = Image.createImage("/map" + this.stageNumber + ".png");
                progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                this.gameIcon = Image.createImage("/gameIcon.png");
                progress = this.drawLoadBar(progress, 40, 100, 2, 10);
                this.bombIcon = Image.createImage("/gameIcon1.png");
                this.drawLoadBar(progress, 40, 100, 2, 10);
                // Resuming from the menu returns straight to play and clears paused. A fresh load
                // goes through state 5.
                if (this.paused) {
                    this.state = 3;
                    this.paused = false;
                    return;
                }
                this.state = 5;
                return;
            }
        }
        catch (Exception exception) {
            // A missing resource stops loading here with the state unchanged, so run's state 2
            // runs again next step.
            exception.printStackTrace();
        }
    }

    /**
     * Advances the bar by one step and redraws the loading screen at once, because loading blocks
     * the game thread. The bar is 47 steps of barWidth pixels: a yellow frame 98 wide around a red
     * fill clipped to progress · barWidth. Example: after the 12 hero and shot images it is 24
     * pixels. Returns the new progress, capped at 47.
     */
    private int drawLoadBar(int progress, int x, int y, int barWidth, int barHeight) {
        if (++progress >= 47) {
            progress = 47;
        }
        this.graphics.setClip(0, 0, 176, 220);
        this.graphics.setColor(0);
        // Clears the screen black on each step, which covers the white fill that loadStage draws
        // before the first step.
        this.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        this.graphics.setColor(0xFFFF00);
        this.graphics.fillRect(x - 1, y - 1, 98, barHeight + 2);
        this.graphics.setColor(0xFF0000);
        // The fill is drawn full length, and the clip limits what shows to the current progress.
        this.graphics.setClip(x, y, progress * barWidth, barHeight);
        this.graphics.fillRect(x, y, barWidth * 47, barHeight);
        this.repaint();
        this.serviceRepaints();
        return progress;
    }

    /**
     * Records key presses as flags for the game thread. Number keys arrive as their character
     * codes (48 is 0, 50 is 2, 35 is #, 42 is *), and soft and arrow keys as negative device
     * codes.
     */
    public final void keyPressed(int keyCode) {
        // With softKeyMode off, −7 is back and −6 is confirm. The other table moves confirm, back
        // and select to ±22, ±21 and ±20 and reassigns the arrow codes.
        if (!this.softKeyMode) {
            switch (keyCode) {
                case -7: {
                    this.backPressed = true;
                    break;
                }
                case -6: {
                    this.confirmPressed = true;
                    break;
                }
                // The arrows and number keys 2, 8, 4 and 6 move. 5 or −5 selects, 0 sets
                // zeroPressed, and # sets bombPressed, which triggers a bomb in play.
                case -1: 
                case 50: {
                    this.upPressed = true;
                    break;
                }
                case -2: 
                case 56: {
                    this.downPressed = true;
                    break;
                }
                case -3: 
                case 52: {
                    this.leftPressed = true;
                    break;
                }
                case -4: 
                case 54: {
                    this.rightPressed = true;
                    break;
                }
                // * does nothing when pressed. Its release clears specialHeld in keyReleased.
                case 42: {
                    break;
                }
                case 48: {
                    this.zeroPressed = true;
                    break;
                }
                case -5: 
                case 53: {
                    this.selectPressed = true;
                    break;
                }
                case 35: {
                    this.bombPressed = true;
                }
            }
        } else {
            // Alternate table. 5 keeps select and the 2, 8, 4 and 6 keys keep their directions,
            // while confirm, back and the arrows use different codes.
            switch (keyCode) {
                case -22: 
                case 22: {
                    this.confirmPressed = true;
                    break;
                }
                case -21: 
                case 21: {
                    this.backPressed = true;
                    break;
                }
                case -20: 
                case 20: 
                case 53: {
                    this.selectPressed = true;
                    break;
                }
                case -6: 
                case 6: 
                case 56: {
                    this.downPressed = true;
                    break;
                }
                case -5: 
                case 5: 
                case 54: {
                    this.rightPressed = true;
                    break;
                }
                case -1: 
                case 1: 
                case 50: {
                    this.upPressed = true;
                    break;
                }
                case -2: 
                case 2: 
                case 52: {
                    this.leftPressed = true;
                    break;
                }
                case 42: {
                    break;
                }
                case 48: {
                    this.zeroPressed = true;
                    break;
                }
                case 35: {
                    this.bombPressed = true;
                }
            }
        }
    }

    /**
     * Mirrors keyPressed by clearing the flag of the released key. If a screen has already cleared
     * the flag, clearing it again changes nothing.
     */
    public final void keyReleased(int keyCode) {
        if (!this.softKeyMode) {
            switch (keyCode) {
                case -7: {
                    this.backPressed = false;
                    break;
                }
                case -6: {
                    this.confirmPressed = false;
                    break;
                }
                case -1: 
                case 50: {
                    this.upPressed = false;
                    break;
                }
                case -2: 
                case 56: {
                    this.downPressed = false;
                    break;
                }
                case -3: 
                case 52: {
                    this.leftPressed = false;
                    break;
                }
                case -4: 
                case 54: {
                    this.rightPressed = false;
                    break;
                }
                // Releasing select or * also clears specialHeld, which restores the main gun and
                // the beam.
                case -5: 
                case 53: {
                    this.selectPressed = false;
                    this.specialHeld = false;
                    break;
                }
                case 42: {
                    this.specialHeld = false;
                    break;
                }
                case 48: {
                    this.zeroPressed = false;
                    break;
                }
                case 35: {
                    this.bombPressed = false;
                }
            }
        } else {
            switch (keyCode) {
                case -22: 
                case 22: {
                    this.confirmPressed = false;
                    break;
                }
                case -21: 
                case 21: {
                    this.backPressed = false;
                    break;
                }
                case -20: 
                case 20: 
                case 53: {
                    this.selectPressed = false;
                    break;
                }
                case -6: 
                case 6: 
                case 56: {
                    this.downPressed = false;
                    break;
                }
                case -5: 
                case 5: 
                case 54: {
                    this.rightPressed = false;
                    break;
                }
                case -1: 
                case 1: 
                case 50: {
                    this.upPressed = false;
                    break;
                }
                case -2: 
                case 2: 
                case 52: {
                    this.leftPressed = false;
                    break;
                }
                case 42: {
                    break;
                }
                case 48: {
                    this.zeroPressed = false;
                    break;
                }
                case 35: {
                    this.bombPressed = false;
                }
            }
        }
    }

    /**
     * Copies the back buffer in one draw. All scene drawing happens on the game thread into that
     * buffer.
     */
    public final void paint(Graphics graphics) {
        graphics.drawImage(this.backBuffer, 0, 0, 0);
    }

    /**
     * Clears every key flag so a key released while the canvas was hidden does not stay held. It
     * pauses a game in progress and stops the music.
     */
    public final void hideNotify() {
        this.upPressed = false;
        this.downPressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
        this.selectPressed = false;
        this.confirmPressed = false;
        this.backPressed = false;
        this.zeroPressed = false;
        this.bombPressed = false;
        // With inGame at 1, play stops and the pause overlay shows when the canvas returns.
        // Outside a game the pause flag is cleared so the menu does not offer a resume entry.
        if (this.inGame == 1) {
            this.paused = true;
        } else if (this.inGame == 0) {
            this.paused = false;
        }
        // Before the intro creates the player, music is null, and the exception from stop is
        // caught and printed.
        try {
            this.music.stop();
        }
        catch (Exception ex) {
            System.out.println("music is err");
        }
    }

    /**
     * Restarts the music when the canvas is shown, unless the menu muted it.
     */
    public final void showNotify() {
        if (!this.musicMuted) {
            try {
                this.music.start();
            }
            catch (Exception ex) {
                System.out.println("music1 is err");
            }
        }
    }

    /**
     * Shows two splash images centred on a white screen (anchor 3 is HCENTER|VCENTER), then
     * creates the looping MIDI player. The timings below block the game thread. A missing splash
     * image leaves its variable null.
     */
    private void showIntro() {
        Image netImage = null;
        Image spImage = null;
        int waitTicks = 0;
        try {
            netImage = Image.createImage("/net.png");
            spImage = Image.createImage("/sp.png");
        }
        catch (Exception ex) {
        }
        this.graphics.setColor(0xFFFFFF);
        this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
        this.graphics.fillRect(0, 0, logicalWidth / 100, logicalHeight / 100);
        this.graphics.drawImage(netImage, logicalWidth / 200, logicalHeight / 200, 3);
        this.repaint();
        // The do-while sleeps 21 times, about 1.05 seconds for the first splash. The second waits
        // 300 ms plus 51 sleeps of 20 ms, about 1.32 seconds.
        do {
            ++waitTicks;
            try {
                Thread.sleep(50L);
            }
            catch (Exception ex) {
            }
        } while (waitTicks <= 20);
        waitTicks = 0;
        this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
        // The colour set before the first fill is still white, so this clears the screen to white
        // again.
        this.graphics.fillRect(0, 0, logicalWidth / 100, logicalHeight / 100);
        this.graphics.drawImage(spImage, logicalWidth / 200, logicalHeight / 200, 3);
        this.repaint();
        try {
            Thread.sleep(300L);
        }
        catch (Exception ex) {
        }
        do {
            ++waitTicks;
            try {
                Thread.sleep(20L);
            }
            catch (Exception ex) {
            }
        } while (waitTicks <= 50);
        // A loop count of −1 repeats the tune indefinitely. If the resource or player fails, the
        // game runs without music, and later stop and start calls catch the null reference.
        try {
            this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/1.mid"), "audio/midi");
            this.music.setLoopCount(-1);
            this.music.start();
        }
        catch (Exception ex) {
            System.out.println("music2 is err");
        }
        System.gc();
    }

    /**
     * Game-over screen, redrawn every 100 ms until confirm. It returns with state 1 so run opens
     * the menu.
     */
    private void showEndScreen() {
        while (true) {
            if (this.confirmPressed) {
                this.confirmPressed = false;
                this.state = 1;
                return;
            }
            this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, logicalWidth / 100, logicalHeight / 100);
            this.graphics.setColor(0);
            this.graphics.drawString("\u8fd4\u56de", 2, logicalHeight / 100 - 22 + 1, 0);
            this.graphics.setColor(255, 255, 255);
            this.graphics.drawString("\u8fd4\u56de", 1, logicalHeight / 100 - 22, 0);
            this.graphics.drawString("\u6e38\u620f\u7ed3\u675f", logicalWidth / 200, logicalHeight / 200, 17);
            this.repaint();
            try {
                Thread.sleep(100L);
                continue;
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Main menu loop, redrawn every 100 ms. It releases stage images, loads menu images if needed,
     * lets the player move through six entries, and returns after setting the state for the chosen
     * entry. The sound entry toggles the music and stays in the loop.
     */
    private void runMenu() {
        // Before the first game the image arrays are still null, so .length throws a
        // NullPointerException. This try absorbs it, and the remaining clears in the block are
        // skipped.
        try {
            for (int i = 0; i < this.heroImages.length; ++i) {
                this.heroImages[i] = null;
            }
            for (int i = 0; i < this.playerBulletImages.length; ++i) {
                this.playerBulletImages[i] = null;
            }
            for (int i = 0; i < this.enemyImages.length; ++i) {
                this.enemyImages[i] = null;
            }
            for (int i = 0; i < this.enemyBulletImages.length; ++i) {
                this.enemyBulletImages[i] = null;
            }
            for (int i = 0; i < this.explosionImages.length; ++i) {
                this.explosionImages[i] = null;
            }
            for (int i = 0; i < this.bombEffectImages.length; ++i) {
                this.bombEffectImages[i] = null;
            }
            for (int i = 0; i < this.specialImages.length; ++i) {
                this.specialImages[i] = null;
            }
            this.gunImage = null;
            TileMap.tileImage = null;
            this.gameIcon = null;
            this.bombIcon = null;
            this.abilityImage = null;
            this.selectImage = null;
        }
        catch (Exception exception) {
        }
        int selected = 0;
        int blink = 0;
        try {
            // Each image is loaded only if it is null. Leaving the menu releases them, so each new
            // visit reloads them.
            if (this.menuImage == null) {
                this.menuImage = Image.createImage("/menu.png");
            }
            if (this.arrowImage == null) {
                this.arrowImage = Image.createImage("/imgjt.png");
            }
            if (this.titleImage == null) {
                this.titleImage = Image.createImage("/title.png");
            }
        }
        catch (Exception exception) {
            System.out.println("menu pic is err");
        }

        // The resume entry (0) is only offered while a game is paused.
        int resumable;
        if (this.paused) {
            resumable = 1;
        } else {
            resumable = 0;
            selected = 1;
        }
        // Entry 0 (resume) exists only while paused. Otherwise the cursor starts on and wraps to
        // entry 1.
        while (true) {
            if (this.upPressed || this.leftPressed) {
                this.upPressed = false;
                this.leftPressed = false;
                --selected;
                // Up or left wraps from the first entry (0 or 1) to 5. Down or right wraps from 5
                // back to the first entry.
                if (resumable != 0 && selected < 0 || resumable == 0 && selected < 1) {
                    selected = 5;
                }
            } else if (this.downPressed || this.rightPressed) {
                this.downPressed = false;
                this.rightPressed = false;
                ++selected;
                if (resumable != 0 && selected > 5) {
                    selected = 0;
                }
                if (resumable == 0 && selected > 5) {
                    selected = 1;
                }
            }
            if (this.selectPressed || this.confirmPressed) {
                this.selectPressed = false;
                this.confirmPressed = false;
                // 0 resumes (state 2 with paused still set reloads and returns to play), 1 starts
                // a new game at stage 1 with 20 lives and no bombs, 2 and 3 open the two text
                // screens, 4 toggles sound, and 5 quits.
                switch (selected) {
                    case 0: {
                        this.state = 2;
                        break;
                    }
                    case 1: {
                        this.inGame = 1;
                        this.stageReady = false;
                        this.hero = new Hero(this);
                        this.hero.lives = 20;
                        this.stageNumber = 1;
                        this.hero.bombActive = false;
                        this.hero.bombTimer = 0;
                        this.hero.bombs = 0;
                        this.paused = false;
                        this.phase = 0;
                        this.state = 2;
                        break;
                    }
                    case 2: {
                        this.state = 9;
                        break;
                    }
                    case 3: {
                        this.state = 8;
                        break;
                    }
                    // Starts or stops the player to match the new mute state. showNotify and this
                    // entry both read musicMuted afterwards.
                    case 4: {
                        if (this.musicMuted) {
                            try {
                                this.music.start();
                            }
                            catch (Exception ex) {
                                System.out.println("music4 is err");
                            }
                        } else {
                            try {
                                this.music.stop();
                            }
                            catch (Exception ex) {
                                System.out.println("music5 is err");
                            }
                        }
                        this.musicMuted = !this.musicMuted;
                        break;
                    }
                    // Stops the music and the game loop before asking the MIDlet to destroy the
                    // application. The code below still runs and returns, and run then ends
                    // because running is false.
                    case 5: {
                        try {
                            this.music.stop();
                        }
                        catch (Exception exception) {
                        }
                        this.running = false;
                        this.midlet.destroyApp(false);
                    }
                }
                // Leaving the menu releases its three images. The sound entry keeps them because
                // the loop continues.
                if (selected != 4) {
                    this.titleImage = null;
                    this.menuImage = null;
                    this.arrowImage = null;
                    System.gc();
                    return;
                }
            }
            this.graphics.setClip(0, 0, logicalWidth / 100, logicalHeight / 100);
            this.graphics.drawImage(this.titleImage, 0, 0, 0);
            this.graphics.setColor(0);
            this.graphics.setColor(255, 255, 255);
            // menu.png is a vertical strip of 13-pixel rows, and the fixed 53 × 13 clip at (62,
            // 160) shows one row. Drawing the image at y 160 − 13k shows row k: entry 1 is row 0,
            // 2 is row 1, 3 is row 2, sound is row 3 or 4 by mute state, 5 is row 5 and resume is
            // row 6.
            switch (selected) {
                case 0: {
                    if (resumable == 0) break;
                    this.graphics.setClip(62, 160, 53, 13);
                    this.graphics.drawImage(this.menuImage, 62, 82, 0);
                    break;
                }
                case 1: {
                    this.graphics.setClip(62, 160, 53, 13);
                    this.graphics.drawImage(this.menuImage, 62, 160, 0);
                    break;
                }
                case 2: {
                    this.graphics.setClip(62, 160, 53, 13);
                    this.graphics.drawImage(this.menuImage, 62, 147, 0);
                    break;
                }
                case 3: {
                    this.graphics.setClip(62, 160, 53, 13);
                    this.graphics.drawImage(this.menuImage, 62, 134, 0);
                    break;
                }
                case 4: {
                    if (!this.musicMuted) {
                        this.graphics.setClip(62, 160, 53, 13);
                        this.graphics.drawImage(this.menuImage, 62, 121, 0);
                        break;
                    }
                    this.graphics.setClip(62, 160, 53, 13);
                    this.graphics.drawImage(this.menuImage, 62, 108, 0);
                    break;
                }
                case 5: {
                    this.graphics.setClip(62, 160, 53, 13);
                    this.graphics.drawImage(this.menuImage, 62, 95, 0);
                }
            }
            // The arrows show for two frames out of every four, a 200 ms on and off blink. The
            // right clip at 117 with the image drawn at 109 shows the image's pixels 8 to 15, a
            // second 8-pixel glyph.
            if (blink / 2 % 2 != 0) {
                this.graphics.setClip(52, 160, 8, 13);
                this.graphics.drawImage(this.arrowImage, 52, 160, 0);
                this.graphics.setClip(117, 160, 8, 13);
                this.graphics.drawImage(this.arrowImage, 109, 160, 0);
            }
            this.repaint();
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {
            }
            ++blink;
        }
    }

    /**
     * Axis-aligned box test with positions in hundredths and sizes in pixels, which are scaled by
     * 100 here. The inequalities are strict, so boxes that only touch do not overlap. Example:
     * (1000, 1000) at 4 × 4 against (1300, 1200) at 10 × 10 overlaps, since 1400 > 1300 and 1400 >
     * 1200.
     */
    private static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x1 + w1 * 100 > x2) && (x2 + w2 * 100 > x1) && (y1 + h1 * 100 > y2) && (y2 + h2 * 100 > y1)) {
            return true;
        }
        return false;
    }

    /**
     * Returns a velocity toward the target. The longer axis gets ±90 and the shorter gets 90 ·
     * minor / major, truncated, both multiplied by speed. Example: a target centre 4000 right of
     * and 2000 below the source at speed 6 gives (540, 270). Because the major component is fixed,
     * diagonal shots travel faster than straight ones.
     */
    private static short[] computeShotVelocity(int sourceX, int sourceY, int targetX, int targetY, int speed) {
        short[] velocity = {1, 2};
        int xVelocity = 0;
        int yVelocity = 0;
        // The offset is added in the same hundredths as the positions, so it moves the aim point
        // by less than a pixel.
        int targetCenterX = targetX + 14;
        int targetCenterY = targetY + 15;
        // Equal distances, including a target at the source itself, fall to the last branch and
        // give a full diagonal of ±90 on both axes. That branch never divides, so no division by
        // zero can happen.
        if (Math.abs(sourceX - targetCenterX) > Math.abs(sourceY - targetCenterY)) {
            if (targetCenterX < sourceX) {
                xVelocity = -90;
            } else {
                xVelocity = 90;
            }
            if (targetCenterY < sourceY) {
                yVelocity = -(Math.abs(sourceY - targetCenterY) * 90 / Math.abs(sourceX - targetCenterX));
            } else {
                yVelocity = Math.abs(sourceY - targetCenterY) * 90 / Math.abs(sourceX - targetCenterX);
            }
        } else if (Math.abs(sourceX - targetCenterX) < Math.abs(sourceY - targetCenterY)) {
            if (targetCenterY < sourceY) {
                yVelocity = -90;
            } else {
                yVelocity = 90;
            }
            if (targetCenterX < sourceX) {
                xVelocity = -(Math.abs(sourceX - targetCenterX) * 90 / Math.abs(sourceY - targetCenterY));
            } else {
                xVelocity = Math.abs(sourceX - targetCenterX) * 90 / Math.abs(sourceY - targetCenterY);
            }
        } else {
            if (targetCenterY < sourceY) {
                yVelocity = -90;
            } else {
                yVelocity = 90;
            }
            if (targetCenterX < sourceX) {
                xVelocity = -90;
            } else {
                xVelocity = 90;
            }
        }
        // The short casts hold for the speeds used here: 90 · 6 is 540.
        velocity[0] = (short)(xVelocity * speed);
        velocity[1] = (short)(yVelocity * speed);
        return velocity;
    }
}
