/*
 * Drives play to each stage's boss by moving the map to its last row, then checks the boss's kind
 * and health, how it moves, the clear into the next stage, and the all-clear after stage 3. Stages
 * 1, 2 and 3 bring boss types 8, 7 and 9 with 5000, 8000 and 10000 health. Each new stage is told
 * apart by its map's row count and a background pixel at (5, 60).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StagesTest {

    private HeadlessGame game;

    @Test
    public void stageOneEndsWithItsBossThatComesInMovesAndFires() throws Exception {
        game = HeadlessGame.startPlaying(false);
        Sprite boss = reachTheBoss();
        assertEquals(8, boss.type);
        assertEquals(5000, boss.extra);
        int x = boss.x;
        int y = boss.y;
        game.unfreeze();
        // The boss must move down and sideways and fire kind 4 bullets.
        game.waitFor("the boss to move and fire", () -> boss.y > y && boss.x != x && game.anyActive("enemyBullets", 4));
    }

    @Test
    public void killingTheBossClearsIntoTheNextStageWithItsOwnMapAndTheSameHero() throws Exception {
        game = HeadlessGame.startPlaying(false);
        Hero hero = game.hero();
        game.freeze();
        hero.bombs = 2;
        game.set("weaponLevel", 6);
        // Zero health kills the boss; bossExploding and then the black clear screen, state 6,
        // follow.
        reachTheBoss().extra = 0;
        game.unfreeze();
        game.waitFor("the boss's explosions", () -> (Boolean) game.get("bossExploding"));
        game.waitFor("the clear screen", () -> game.state() == 6 && game.pixel(5, 60) == 0);
        game.press(HeadlessGame.CONFIRM);
        game.waitFor("stage 2", () -> game.state() == 3 && game.pixel(5, 60) == 0x104020);
        // Stage 2's map has 32 rows, and the same hero carries weapon level 6 and 2 bombs over.
        assertEquals(32, ((TileMap) game.get("map")).numRows);
        assertSame(hero, game.hero());
        assertEquals(6, game.get("weaponLevel"));
        assertEquals(2, hero.bombs);
        // The bombs carried over deal the chosen hero's damage.
        game.freeze();
        game.clearField();
        hero.x = 0;
        // With the hero at x 0 and a type 3 enemy at 2000 health, the bomb leaves 200, the same 3
        // × 600 as in stage 1.
        Sprite enemy = game.placeEnemyOnTheRight(2000);
        game.unfreeze();
        game.press(HeadlessGame.BOMB);
        game.waitFor("the bomb to end", () -> hero.bombs == 1 && !hero.bombActive);
        assertEquals(200, enemy.extra);
        Sprite boss = reachTheBoss();
        assertEquals(7, boss.type);
        assertEquals(8000, boss.extra);
    }

    @Test
    public void clearingStageThreeShowsTheAllClearAndANewGameStartsAtStageOne() throws Exception {
        game = HeadlessGame.startPlaying(false);
        game.freeze();
        // The boss that spawns follows stageNumber, so setting 3 during stage 1's map brings type
        // 9.
        game.set("stageNumber", (byte) 3);
        Sprite boss = reachTheBoss();
        assertEquals(9, boss.type);
        assertEquals(10000, boss.extra);
        boss.extra = 0;
        game.unfreeze();
        game.waitFor("the all-clear screen", () -> game.state() == 7 && game.pixel(5, 60) == 0);
        game.press(HeadlessGame.SELECT);
        game.waitForMenu();
        // The all-clear resets stageNumber to 1, so the new game loads stage 1's 30-row map.
        assertEquals((byte) 1, game.get("stageNumber"));
        game.press(HeadlessGame.SELECT);
        game.waitForAbilitySelection();
        game.press(HeadlessGame.SELECT);
        game.waitFor("stage 1", () -> game.state() == 3 && game.pixel(5, 60) == 0x102040);
        assertEquals(30, ((TileMap) game.get("map")).numRows);
    }

    /**
     * Skips the scroll to the map's last row, with the hero at the left edge out of the boss's
     * way, and returns the boss frozen as it comes in.
     */
    private Sprite reachTheBoss() throws InterruptedException {
        game.freeze();
        game.clearField();
        game.hero().x = 0;
        TileMap map = (TileMap) game.get("map");
        // With row 0 left to spawn, pixelY -170 and scrollY 1 put the map just before its end.
        // After clearField, the first active enemy found below is the boss.
        map.nextSpawnRow = 0;
        map.pixelY = -170;
        map.scrollY = 1;
        game.unfreeze();
        game.waitFor("the boss", () -> map.nextSpawnRow < 0);
        game.freeze();
        assertTrue(map.scrollY == 0);
        for (Sprite enemy : game.sprites("enemies")) {
            if (enemy.active) {
                return enemy;
            }
        }
        throw new AssertionError("no boss");
    }
}
