/*
 * Checks the game rules one piece at a time: bullet and falling-brick motion, row advance and game
 * over, scoring and lives, and the stored high score. Ball and FallingBrick are built directly.
 * The other checks get a canvas through JobsTest.launch, which reuses one emulator, and call
 * resetLevel first so each check starts from a fresh grid whatever an earlier one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on. The canvas ones run on a started MIDlet left on its front page, where
 * paint draws only the front image and leaves the game alone.
 */
public class RulesTest {

  @Test
  public void bulletReflectsOffWallsAndTopAndEndsAtTheBottom() {
    Ball ball = new Ball(163, 183);
    ball.dx = -16;
    ball.dy = -8;
    ball.launch(12, 20);
    ball.move();
    assertEquals(8, ball.x);
    assertEquals(16, ball.prevDx);
    ball.move();
    assertEquals(7, ball.y);
    assertEquals(8, ball.prevDy);
    ball.launch(160, 100);
    ball.move();
    assertEquals(163, ball.x);
    assertEquals(-16, ball.prevDx);
    assertTrue(ball.active);
    ball.launch(100, 180);
    ball.move();
    assertFalse(ball.active);
  }

  @Test
  public void fallingBrickLandsNearTheGroundAndIsFreedPastIt() {
    FallingBrick brick = new FallingBrick(183);
    brick.active = true;
    brick.y = 163;
    brick.fall();
    assertFalse(brick.landed);
    brick.fall();
    assertTrue(brick.landed);
    brick.fall();
    assertTrue(brick.active);
    brick.fall();
    assertFalse(brick.active);
    assertFalse(brick.landed);
  }

  @Test
  public void rowsMoveDownAndTheGameEndsWhenOneReachesTheLastRow() throws Exception {
    GameCanvas c = JobsTest.launch().gameCanvas;
    c.resetLevel();
    int[] top = new int[c.columns];
    for (int i = 0; i < c.columns; i++) {
      top[i] = c.grid[i][0];
    }
    // A brick four rows above the bottom reaches the last row on the third advance (rows-4, then
    // rows-3, rows-2, rows-1), so only that advance ends the game.
    c.grid[5][c.rows - 4] = 2;
    c.advanceRows();
    for (int i = 0; i < c.columns; i++) {
      assertEquals(top[i], c.grid[i][1]);
      assertTrue(c.grid[i][0] != 0);
    }
    assertFalse(c.gameOver);
    c.advanceRows();
    assertFalse(c.gameOver);
    // A nonzero count shows that the game over resets overTicks to 0.
    c.overTicks = 5;
    c.advanceRows();
    assertTrue(c.gameOver);
    assertEquals(0, c.overTicks);
  }

  @Test
  public void droppedBrickScoresTenGivesALifeBackAt800AndStopsAt99999() throws Exception {
    GameCanvas c = JobsTest.launch().gameCanvas;
    c.resetLevel();
    c.highScore = 0;
    c.dropBrick(2, 1, 4);
    assertEquals(10, c.score);
    assertEquals(10, c.highScore);
    FallingBrick brick = c.fallingBricks[0];
    assertTrue(brick.active);
    assertEquals(2 * 16 + 8, brick.x);
    assertEquals(8 + 7, brick.y);
    assertEquals(4, brick.kind);

    // The ten points for the drop take 790 to 800, the score that gives a life back.
    c.score = 790;
    c.lives = 2;
    c.dropBrick(0, 0, 1);
    assertEquals(3, c.lives);
    c.score = 1590;
    c.dropBrick(0, 0, 1);
    assertEquals(3, c.lives);

    // 99995 plus 10 would be 100005, so both the score and the high score stop at 99999.
    c.score = 99995;
    c.dropBrick(0, 0, 1);
    assertEquals(99999, c.score);
    assertEquals(99999, c.highScore);
  }

  @Test
  public void scoreStoreStartsAtZeroAndReadsBackAnUpdate() throws Exception {
    GameCanvas c = JobsTest.launch().gameCanvas;
    // MIDP deletes a record store only when no one holds it open, so the canvas's store is closed
    // first.
    c.scores.close();
    RecordStore.deleteRecordStore("BrickRMS");
    assertEquals(0, new ScoreStore().readHighScore());
    new ScoreStore().updateRecord(4321, 1);
    assertEquals(4321, new ScoreStore().readHighScore());
    // Reading and updating the score leaves a single record in the store.
    assertEquals(1, RecordStore.openRecordStore("BrickRMS", false).getNumRecords());
  }
}
