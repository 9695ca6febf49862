/*
 * Plays the game through HeadlessGame, which starts a fresh MIDlet for each test, presses keys on
 * the canvas and reads or writes its private fields by reflection. Most tests follow one pattern:
 * freeze, place sprites or change map fields, unfreeze, waitFor a condition, then freeze again
 * before asserting, so the loop cannot change the values between the check and the assertion.
 * Positions are in hundredths of a pixel; the hero's corners at 17600 and 22000 show a 176 by 220
 * pixel frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class GamePlayTest {

    /**
     * Set by each test through startToMenu or startPlaying, each of which ends the loop of the
     * game started before it.
     */
    private HeadlessGame game;

    @Test
    public void newGameSwitchesBetweenTheTwoHeroesAndLoadsTheWholeStageForTheChosenOne() throws Exception {
        // The hero choice is a byte that wraps both ways: RIGHT from 1 gives 0, and LEFT from 0
        // gives 1; CONFIRM then takes hero 1 into play, state 3.
        game = HeadlessGame.startToMenu();
        game.press(HeadlessGame.SELECT);
        game.waitForAbilitySelection();
        game.press(HeadlessGame.RIGHT);
        assertEquals((byte) 1, game.get("selection"));
        game.press(HeadlessGame.RIGHT);
        assertEquals((byte) 0, game.get("selection"));
        game.press(HeadlessGame.LEFT);
        assertEquals((byte) 1, game.get("selection"));
        game.press(HeadlessGame.CONFIRM);
        game.waitFor("play", () -> game.state() == 3);
        assertEquals((byte) 1, game.get("shotType"));
        assertEquals((byte) 1, game.get("heroIndex"));
        assertEquals(3, game.get("weaponLevel"));
        // bombIcon is the last image loaded, so a non-null value shows the whole stage loaded
        // before play began.
        assertNotNull("the last image of the load", game.get("bombIcon"));
    }

    @Test
    public void playScrollsMovesTheHeroFiresAndSpawnsAndHitsEnemies() throws Exception {
        game = HeadlessGame.startPlaying(false);
        TileMap map = (TileMap) game.get("map");
        Hero hero = game.hero();
        int offset = map.backgroundOffset;
        int x = hero.x;
        int y = hero.y;
        // 54 and 50 are Canvas.KEY_NUM6 and KEY_NUM2; held together they move the hero right and
        // up in the same frames.
        game.canvas.keyPressed(54);
        game.canvas.keyPressed(50);
        game.waitFor("the hero to move right and up", () -> hero.x > x && hero.y < y);
        game.canvas.keyReleased(54);
        game.canvas.keyReleased(50);
        // Kinds 5 and 6 are the straight shots and the side missiles, which appear without any
        // fire key being pressed.
        game.waitFor("shots and side missiles", () -> game.anyActive("playerBullets", 5) && game.anyActive("playerBullets", 6));
        game.freeze();
        assertTrue(map.backgroundOffset > offset);
        // Skips the scroll ahead to row 8: rows 14 to 8 of level1.map hold the seven kinds.
        map.pixelY = -1300;
        map.scrollY = 8;
        game.unfreeze();
        // nextSpawnRow falling below 8 means row 8, the last of the seven kinds' rows, has
        // spawned.
        game.waitFor("rows 14 to 8", () -> map.nextSpawnRow < 8);
        game.freeze();
        Set<Integer> kinds = new HashSet<>();
        for (Sprite enemy : game.sprites("enemies")) {
            if (enemy.active) {
                kinds.add((int) enemy.type);
            }
        }
        for (int kind = 0; kind <= 6; kind++) {
            assertTrue("kind " + kind + " in " + kinds, kinds.contains(kind));
        }
        // Clears the spawned enemies and their shots, so that only the placed enemy can be hit
        // next.
        game.clearField();
        // A type 4 enemy keeps its column, so one placed over the hero's straight shots meets them.
        Sprite enemy = game.placeEnemy(4, hero.x + 1100, 2000, 0, 120);
        game.unfreeze();
        // Any drop below the 120 health it was given proves a shot landed; the enemy then goes
        // inactive as it explodes.
        game.waitFor("a hit", () -> enemy.extra < 120);
        game.waitFor("the enemy to explode", () -> !enemy.active);
        game.freeze();
        boolean exploded = false;
        for (Sprite explosion : game.sprites("explosions")) {
            exploded |= explosion.type == 0 && explosion.width == 32;
        }
        assertTrue(exploded);
    }

    @Test
    public void heroStaysInsideTheScreen() throws Exception {
        game = HeadlessGame.startPlaying(false);
        Hero hero = game.hero();
        game.freeze();
        game.clearField();
        // Health 30000 keeps the hero alive for the whole trip to both corners.
        hero.extra = 30000;
        game.unfreeze();
        game.canvas.keyPressed(HeadlessGame.LEFT);
        game.canvas.keyPressed(HeadlessGame.UP);
        game.waitFor("the top left corner", () -> hero.x == 0 && hero.y == 0);
        // LEFT and UP stay held for five more frames, so a hero not stopped at 0 would move past
        // it; frames ends frozen, hence the unfreeze that follows.
        game.frames(5);
        assertEquals(0, hero.x);
        assertEquals(0, hero.y);
        game.unfreeze();
        game.canvas.keyReleased(HeadlessGame.LEFT);
        game.canvas.keyReleased(HeadlessGame.UP);
        game.canvas.keyPressed(HeadlessGame.RIGHT);
        game.canvas.keyPressed(HeadlessGame.DOWN);
        // The far corner is the frame size minus the hero's size, so the hero stops when its right
        // and bottom edges meet the frame's edges.
        game.waitFor("the bottom right corner", () -> hero.x == 17600 - hero.width * 100 && hero.y == 22000 - hero.height * 100);
        game.canvas.keyReleased(HeadlessGame.RIGHT);
        game.canvas.keyReleased(HeadlessGame.DOWN);
    }

    @Test
    public void shotsTakeEnemyHealthAndBulletsTakeHeroHealthByKind() throws Exception {
        game = HeadlessGame.startPlaying(false);
        Hero hero = game.hero();
        game.freeze();
        game.clearField();
        Sprite enemy = game.placeEnemyOnTheRight(1000);
        // Pairs of shot kind and the enemy health it takes: kind 1 takes 30, so 1000 becomes 970.
        int[][] shotDamage = {{1, 30}, {2, 80}, {5, 60}, {6, 120}};
        for (int[] kindAndDamage : shotDamage) {
            enemy.extra = 1000;
            // Slot 49 is reused for every shot, which is placed 10 pixels right of and below the
            // enemy's corner so that it overlaps at once.
            Sprite shot = game.sprites("playerBullets")[49];
            shot.reset(kindAndDamage[0], enemy.x + 1000, enemy.y + 1000, 4, 4, 22);
            game.unfreeze();
            game.waitFor("the shot to hit", () -> !shot.active);
            game.freeze();
            assertEquals("shot kind " + kindAndDamage[0], 1000 - kindAndDamage[1], enemy.extra);
        }
        // Takes the enemy out, so that only the placed bullets act on the hero's health.
        enemy.active = false;
        // Hero damage for enemy bullet kinds 0 to 6: kinds 0 to 2 take 1, kind 3 takes 2, and
        // kinds 4 to 6 take 3.
        int[] bulletDamage = {1, 1, 1, 2, 3, 3, 3};
        for (int kind = 0; kind < bulletDamage.length; kind++) {
            int health = hero.extra;
            Sprite bullet = game.sprites("enemyBullets")[49];
            bullet.reset(kind, hero.x + 1500, hero.y + 500, 4, 4, 50);
            game.unfreeze();
            game.waitFor("the bullet to hit", () -> !bullet.active);
            game.freeze();
            assertEquals("bullet kind " + kind, health - bulletDamage[kind], hero.extra);
        }
        assertEquals("the health bar's last pixel", 10775660, game.pixel(94, 10));
    }

    @Test
    public void killsDropPowerUpsThatRaiseTheWeaponUpToNineAndBombsUpToThree() throws Exception {
        game = HeadlessGame.startPlaying(false);
        Hero hero = game.hero();
        game.freeze();
        game.clearField();
        Sprite[] powerUps = game.sprites("powerUps");
        // Each pass places a zero-health enemy and runs one frame so that it dies and may drop an
        // item; the loop ends at the first active type 1 power-up, or after 100 kills.
        for (int kill = 0; kill < 100 && !game.anyActive("powerUps", 1); kill++) {
            game.placeEnemyOnTheRight(0);
            game.frames(1);
        }
        Sprite dropped = null;
        for (Sprite powerUp : powerUps) {
            if (powerUp.active) {
                dropped = powerUp;
            }
        }
        assertNotNull("a drop in 100 kills", dropped);
        // Frame 0 marks a weapon item and frame 1 a bomb; a new game starts at weapon level 3 with
        // no bombs, so a weapon makes 6 and a bomb makes 1.
        boolean weapon = dropped.frame == 0;
        pickUp(dropped, hero);
        assertEquals(weapon ? 6 : 3, game.get("weaponLevel"));
        assertEquals(weapon ? 0 : 1, hero.bombs);

        // From 6 and 2, the first pass reaches 9 and 3, and the second pass shows that both stay
        // at those caps.
        game.set("weaponLevel", 6);
        hero.bombs = 2;
        for (int i = 0; i < 2; i++) {
            // reset makes the item active again as type 1, and pickUp then moves it onto the hero.
            powerUps[0].reset(1, 0, 0, 16, 16, 0);
            powerUps[0].frame = 0;
            pickUp(powerUps[0], hero);
            powerUps[0].reset(1, 0, 0, 16, 16, 0);
            powerUps[0].frame = 1;
            pickUp(powerUps[0], hero);
            assertEquals(9, game.get("weaponLevel"));
            assertEquals(3, hero.bombs);
        }
    }

    @Test
    public void bombSpendsOneFlashesClearsEnemyShotsAndDamagesOnlyOnItsThirdToFifthFrames() throws Exception {
        game = HeadlessGame.startPlaying(false);
        Hero hero = game.hero();
        game.freeze();
        game.clearField();
        // One bomb in stock, an enemy with 2000 health, and a kind 4 bullet at (150, 30) pixels
        // for the bomb to clear.
        hero.bombs = 1;
        Sprite enemy = game.placeEnemyOnTheRight(2000);
        Sprite bullet = game.sprites("enemyBullets")[0];
        bullet.reset(4, 15000, 3000, 6, 10, 50);
        game.unfreeze();
        // 35 is Canvas.KEY_POUND, the bomb key.
        game.canvas.keyPressed(HeadlessGame.BOMB);
        game.waitFor("the bomb", () -> hero.bombActive);
        game.canvas.keyReleased(HeadlessGame.BOMB);
        assertEquals(0, hero.bombs);
        boolean flashed = false;
        // Steps one frame at a time while the bomb lasts; a flash is a white pixel at (5, 60) on a
        // frame with an even bombTimer.
        while (hero.bombActive) {
            game.frames(1);
            flashed |= hero.bombActive && hero.bombTimer % 2 == 0 && game.pixel(5, 60) == 0xFFFFFF;
        }
        assertTrue("a white frame", flashed);
        Sprite effect = (Sprite) game.get("bombEffect");
        assertEquals(0, effect.type);
        assertTrue(effect.width > 0);
        assertFalse(bullet.active);
        // Damage lands on three frames at 600 each, so 2000 - 1800 leaves 200.
        assertEquals(2000 - 3 * 600, enemy.extra);
    }

    @Test
    public void typeFourEnemyOverlappingTheHeroDrainsItsHealthWithoutTurningRight() throws Exception {
        game = HeadlessGame.startPlaying(false);
        Hero hero = game.hero();
        game.freeze();
        game.clearField();
        int health = hero.extra;
        // The enemy is 10 pixels right of the hero on the same row, so they overlap; its 30000
        // health lets it live through the frame.
        Sprite enemy = game.placeEnemy(4, hero.x + 1000, hero.y, 0, 30000);
        game.frames(1);
        // Frame 0 shows the enemy did not turn right, and the hero's lower health shows the
        // overlap drained it.
        assertEquals(0, enemy.frame);
        assertTrue(hero.extra < health);
    }

    @Test
    public void aimedShotsStepNinetyOnTheLongerAxisTimesTheSpeed() throws Exception {
        // computeShotVelocity is private and static, so it is reached by reflection and invoked
        // with a null receiver.
        java.lang.reflect.Method aim = GameCanvas.class.getDeclaredMethod("computeShotVelocity", int.class, int.class, int.class, int.class, int.class);
        aim.setAccessible(true);
        // The target is offset by (14, 15) before the distances are compared.
        assertArrayEquals(new short[] {540, 270}, (short[]) aim.invoke(null, 0, 0, 986, 485, 6));
        // Expected values fit 90 times the speed on the longer axis and, on the shorter axis, that
        // distance times 90 over the longer, truncated, times the speed. Here the target is (750,
        // 1000) from (1000, 2000): y is longer at -1000, so -360, and x is 250 × 90 / 1000 = 22,
        // times 4, so -88.
        assertArrayEquals(new short[] {-88, -360}, (short[]) aim.invoke(null, 1000, 2000, 736, 985, 4));
        // Equal distances of 400 give 90 on both axes, so 450 each way with the signs of (-400,
        // 400).
        assertArrayEquals(new short[] {-450, 450}, (short[]) aim.invoke(null, 500, 500, 86, 885, 5));
    }

    @Test
    public void rightSoftKeyPausesEverythingAndResumes() throws Exception {
        game = HeadlessGame.startPlaying(false);
        // BACK, -7, is the right soft key, which toggles the pause.
        game.press(HeadlessGame.BACK);
        game.waitFor("the pause", () -> (Boolean) game.get("paused"));
        int tick = game.tick();
        int x = game.hero().x;
        // While paused, the tick count and the hero's x stay fixed for half a second, and the
        // overlay is black at (2, 105).
        Thread.sleep(500);
        assertEquals(tick, game.tick());
        assertEquals(x, game.hero().x);
        assertEquals("the overlay's band", 0, game.pixel(2, 105));
        game.press(HeadlessGame.BACK);
        game.waitFor("play to go on", () -> game.tick() > tick);
    }

    @Test
    public void leftSoftKeyLeavesForTheMenuAndResumeOptionZeroGoesOnWithTheSameHero() throws Exception {
        game = HeadlessGame.startPlaying(true);
        Hero hero = game.hero();
        Object map = game.get("map");
        // CONFIRM, -6, is the left soft key: it leaves play for the menu and leaves the game
        // paused.
        game.press(HeadlessGame.CONFIRM);
        game.waitForMenu();
        assertTrue((Boolean) game.get("paused"));
        // With a paused game, option 0 is in the range: up from 0 wraps to 5, and down from 5 to 0.
        game.press(HeadlessGame.UP);
        game.press(HeadlessGame.DOWN);
        game.press(HeadlessGame.SELECT);
        game.waitFor("play", () -> game.state() == 3 && !(Boolean) game.get("paused"));
        // Resuming keeps the same Hero object and the second hero's shotType, but the map is a new
        // object.
        assertSame(hero, game.hero());
        assertEquals((byte) 1, game.get("shotType"));
        assertNotSame(map, game.get("map"));
    }

    @Test
    public void deathSpendsALifeAndRespawnsAndTheLastLeadsThroughTheEndScreenToTheMenu() throws Exception {
        game = HeadlessGame.startPlaying(false);
        Hero hero = game.hero();
        assertEquals("a new game's lives", 20, hero.lives);
        game.freeze();
        game.clearField();
        // Zero health kills the hero on the next frame: it goes inactive and a type 1 special 40
        // pixels wide appears.
        hero.extra = 0;
        game.frames(1);
        assertFalse(hero.active);
        boolean deathEffect = false;
        for (Sprite special : game.sprites("specials")) {
            deathEffect |= special.type == 1 && special.width == 40;
        }
        assertTrue(deathEffect);
        // One frame later the hero is back, with one life fewer and 100 health.
        game.frames(1);
        assertTrue("a respawn", hero.active);
        assertEquals(19, hero.lives);
        assertEquals(100, hero.extra);
        // With one life left, the next death leads to the end screen, state 11, drawn black at (5,
        // 60); CONFIRM returns from it to the menu, state 1.
        hero.lives = 1;
        hero.extra = 0;
        game.unfreeze();
        game.waitFor("the end screen's black", () -> game.state() == 11 && game.pixel(5, 60) == 0);
        game.press(HeadlessGame.CONFIRM);
        game.waitFor("the menu", () -> game.state() == 1);
    }

    @Test
    public void hidingTheCanvasClearsKeysPausesAndStopsTheMusicAndShowingRestartsIt() throws Exception {
        game = HeadlessGame.startPlaying(false);
        Player music = (Player) game.get("music");
        Display display = Display.getDisplay(game.midlet);
        // LEFT is held while the canvas is hidden, to show that hiding clears the leftPressed
        // flag.
        game.canvas.keyPressed(HeadlessGame.LEFT);
        // Making a Form current hides the canvas, which pauses play and stops the music; showing
        // the canvas again restarts the music.
        display.setCurrent(new Form("other"));
        game.waitFor("the pause", () -> (Boolean) game.get("paused"));
        assertFalse((Boolean) game.get("leftPressed"));
        game.waitFor("the music to stop", () -> music.getState() != Player.STARTED);
        display.setCurrent(game.canvas);
        game.waitFor("the music to start", () -> music.getState() == Player.STARTED);
        game.canvas.keyReleased(HeadlessGame.LEFT);
    }

    /**
     * Expects play to be frozen: puts the item 10 pixels right of and 5 below the hero's corner,
     * zeroes dy so it stays there, then runs play until the item is collected and freezes again.
     */
    private void pickUp(Sprite powerUp, Hero hero) throws InterruptedException {
        powerUp.x = (short) (hero.x + 1000);
        powerUp.y = (short) (hero.y + 500);
        powerUp.dy = 0;
        game.unfreeze();
        game.waitFor("the pickup", () -> !powerUp.active);
        game.freeze();
    }

    /**
     * Compares short arrays by their string form, so a failure message shows both arrays in full.
     */
    private static void assertArrayEquals(short[] expected, short[] actual) {
        assertEquals(java.util.Arrays.toString(expected), java.util.Arrays.toString(actual));
    }
}
