import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * One test a job: each starts BrickRinger in MicroEmulator with no window, as the host does, and
 * plays it through its commands, keys and the emulator's own paint ticks.
 */
public class JobsTest {

  static Common emulator;
  BrickRinger midlet;

  /**
   * Starts the MIDlet; the first call starts the emulator, later ones start the MIDlet again in it,
   * so the in-memory record store carries over like a phone's.
   */
  static BrickRinger launch() throws Exception {
    // A new start loads the classes anew on a phone; these statics are all they hold.
    SoundPlayer.enabled = true;
    BrickRinger.lastState = 0;
    if (emulator == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BrickRinger"});
      emulator = (Common) MIDletBridge.getMicroEmulator();
    }
    else {
      emulator.initMIDlet(true);
    }
    final BrickRinger m = (BrickRinger) MIDletBridge.getCurrentMIDlet();
    waitFor("the canvas to show", () -> m.display.getCurrent() == m.gameCanvas);
    return m;
  }

  static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
      Thread.sleep(10);
    }
  }

  static Player tune(BrickRinger m) {
    try {
      Field player = SoundPlayer.class.getDeclaredField("player");
      player.setAccessible(true);
      return (Player) player.get(m.gameCanvas.sound);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static Vector commands(Displayable d) throws Exception {
    Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
    getCommands.setAccessible(true);
    return (Vector) getCommands.invoke(d);
  }

  /** Waits until the events queued so far on the emulator's event thread, paints too, have run. */
  void settle() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    midlet.display.callSerially(done::countDown);
    assertTrue("timed out waiting for the event thread", done.await(15, TimeUnit.SECONDS));
  }

  /**
   * Gives a command on the event thread, where the emulator shows screens and paints: its command
   * bar breaks if two threads update it at once. Then waits until the screen it asks for is shown.
   */
  void command(final Command c, final Displayable d) throws InterruptedException {
    final CountDownLatch done = new CountDownLatch(1);
    midlet.display.callSerially(() -> {
      midlet.commandAction(c, d);
      done.countDown();
    });
    assertTrue("timed out waiting for " + c.getLabel(), done.await(15, TimeUnit.SECONDS));
    settle();
  }

  /** Play, then wait for the paint that shows the lives box and starts the round. */
  GameCanvas play() throws Exception {
    command(midlet.playCommand, midlet.gameCanvas);
    final GameCanvas c = midlet.gameCanvas;
    waitFor("the round to start", () -> c.state == GameCanvas.STAGE && !c.waitingRespawn);
    return c;
  }

  void assertFrontPage() throws Exception {
    assertEquals(GameCanvas.FRONT_PAGE, midlet.gameCanvas.state);
    waitFor("the opening tune", () -> tune(midlet).getState() == Player.STARTED);
    assertTrue(commands(midlet.gameCanvas).contains(midlet.playCommand));
    assertFalse(commands(midlet.gameCanvas).contains(midlet.backToGameCommand));
  }

  @After
  public void stopTune() throws InterruptedException {
    if (midlet != null) {
      settle();
      midlet.gameCanvas.playMusic(3);
    }
  }

  @Test
  public void launchShowsFrontPageMenuAndOpeningTune() throws Exception {
    midlet = launch();
    assertFrontPage();
    Vector menu = commands(midlet.gameCanvas);
    assertTrue(menu.contains(midlet.helpCommand) && menu.contains(midlet.aboutCommand)
        && menu.contains(midlet.highScoreCommand) && menu.contains(midlet.soundOffCommand)
        && menu.contains(midlet.saveExitCommand));
  }

  @Test
  public void playStartsANewGameEvenRightAfterAGameOver() throws Exception {
    midlet = launch();
    for (int game = 0; game < 8; game++) {
      final GameCanvas c = play();
      assertFalse(c.gameOver);
      assertEquals(3, c.lives);
      for (int i = 0; i < c.columns; i++) {
        assertTrue(c.grid[i][0] != 0);
        assertEquals(0, c.grid[i][1]);
      }
      assertTrue(commands(c).contains(midlet.backToGameCommand));
      assertFalse(commands(c).contains(midlet.playCommand));
      assertEquals(Player.STARTED, tune(midlet).getState());
      // The bricks reach the last row: game over, then the front page.
      for (int i = 0; i < c.rows - 1; i++) {
        c.advanceRows();
      }
      waitFor("the front page", () -> c.state == GameCanvas.FRONT_PAGE);
    }
  }

  @Test
  public void keysMoveTheRangerAndTurnTheGun() throws Exception {
    midlet = launch();
    final GameCanvas c = play();
    // The ticks come back after a pause of the repaint thread, long enough for its spin to be
    // compiled.
    c.repainter.paused = true;
    Thread.sleep(3000);
    c.repainter.paused = false;
    final int start = c.playerX;
    c.keyPressed(Canvas.KEY_NUM6);
    waitFor("a move right", () -> c.playerX > start);
    c.keyReleased(Canvas.KEY_NUM6);
    int stopped = c.playerX;
    final int frame = c.frame;
    waitFor("two ticks", () -> c.frame > frame + 2);
    assertEquals(stopped, c.playerX);
    c.keyPressed(c.getKeyCode(Canvas.LEFT));
    waitFor("a move left", () -> c.playerX < stopped);
    c.keyReleased(c.getKeyCode(Canvas.LEFT));

    assertEquals(3, c.gunAngle);
    c.keyPressed(Canvas.KEY_NUM2);
    c.keyPressed(c.getKeyCode(Canvas.UP));
    c.keyPressed(Canvas.KEY_NUM2);
    c.keyPressed(Canvas.KEY_NUM2);
    assertEquals(0, c.gunAngle);
    c.keyPressed(Canvas.KEY_NUM8);
    c.keyPressed(c.getKeyCode(Canvas.DOWN));
    assertEquals(2, c.gunAngle);
  }

  @Test
  public void fireClearsBricksThatFallAndScore() throws Exception {
    midlet = launch();
    final GameCanvas c = play();
    // Aimed so that the cleared brick falls clear of the ranger.
    c.keyPressed(Canvas.KEY_NUM2);
    c.keyPressed(Canvas.KEY_NUM5);
    assertTrue(c.bullet.active);
    waitFor("a brick hit", () -> c.score > 0);
    assertTrue(c.fallingBricks[0].active);
    int cleared = 0;
    for (int i = 0; i < c.columns; i++) {
      cleared += c.grid[i][0] == 0 ? 1 : 0;
    }
    assertEquals(c.score, cleared * 10);
    // A pause, as for a call, and the resume keep the game and its score.
    MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
    host.pauseApp();
    host.startApp();
    assertSame(c, midlet.gameCanvas);
    assertSame(c, midlet.display.getCurrent());
    waitFor("the shot to end at the bottom", () -> !c.bullet.active);

    // The second shot pushes the rows down; key 1 ends it on the next tick.
    c.keyPressed(c.getKeyCode(Canvas.FIRE));
    assertTrue(c.bullet.active);
    for (int i = 0; i < c.columns; i++) {
      assertTrue(c.grid[i][0] != 0);
    }
    c.keyPressed(Canvas.KEY_NUM1);
    final int frame = c.frame;
    waitFor("the shot to end", () -> !c.bullet.active);
    assertTrue(c.frame <= frame + 2);

    // The tick count pushes them too, into the empty third row.
    c.tickCount = 90;
    waitFor("rows pushed by the clock", () -> {
      for (int i = 0; i < c.columns; i++) {
        if (c.grid[i][2] != 0) {
          return true;
        }
      }
      return false;
    });
  }

  @Test
  public void aHitCostsALifeAndTheLastEndsTheGame() throws Exception {
    midlet = launch();
    final GameCanvas c = play();
    // The ranger runs to the left wall and is still running there when the brick hits.
    c.keyPressed(Canvas.KEY_NUM4);
    waitFor("the left wall", () -> c.playerX == 15);
    // A brick cleared straight above the ranger falls onto it.
    c.dropBrick((c.playerX - c.wallLeft) / c.brickWidth, 10, 1);
    waitFor("a life lost and the lives box", () -> c.lives == 2 && c.waitingRespawn);
    c.keyReleased(Canvas.KEY_NUM4);
    waitFor("the round to start again", () -> !c.waitingRespawn);
    assertEquals(0, c.moveDir);
    c.lives = 1;
    c.dropBrick((c.playerX - c.wallLeft) / c.brickWidth, 10, 1);
    waitFor("game over", () -> c.gameOver);
    waitFor("the front page", () -> c.state == GameCanvas.FRONT_PAGE);
    assertFrontPage();
  }

  @Test
  public void backLeavesTheGameForTheFrontPage() throws Exception {
    midlet = launch();
    play();
    Player background = tune(midlet);
    command(midlet.backToGameCommand, midlet.gameCanvas);
    assertNotSame(background, tune(midlet));
    assertFrontPage();
  }

  /** Opens a form from the canvas menu, checks what it says, and goes back with its Back. */
  void assertFormAndBack(Command open, String title, String text) throws Exception {
    command(open, midlet.gameCanvas);
    waitFor("the " + title + " form", () -> midlet.display.getCurrent() instanceof Form);
    Form form = (Form) midlet.display.getCurrent();
    assertEquals(title, form.getTitle());
    assertTrue(((StringItem) form.get(0)).getText().contains(text));
    assertSame(midlet.backFromFormCommand, commands(form).get(0));
    command(midlet.backFromFormCommand, form);
    waitFor("the canvas", () -> midlet.display.getCurrent() == midlet.gameCanvas);
  }

  @Test
  public void helpShowsInstructionsAndBackReturns() throws Exception {
    midlet = launch();
    assertFormAndBack(midlet.helpCommand, "Instructions", "Press LEFT(4)");
  }

  @Test
  public void aboutShowsTheAboutFormAndBackReturns() throws Exception {
    midlet = launch();
    assertFormAndBack(midlet.aboutCommand, "About", "Brick Ranger");
  }

  @Test
  public void highScoreScreenQuitsBackToWhereThePlayerWas() throws Exception {
    midlet = launch();
    command(midlet.highScoreCommand, midlet.gameCanvas);
    assertEquals(GameCanvas.HIGHSCORE, midlet.gameCanvas.state);
    assertEquals(1, commands(midlet.gameCanvas).size());
    assertEquals(Player.CLOSED, tune(midlet).getState());
    command(midlet.quitCommand, midlet.gameCanvas);
    assertFrontPage();

    final GameCanvas c = play();
    c.keyPressed(Canvas.KEY_NUM4);
    command(midlet.highScoreCommand, c);
    final int frame = c.frame;
    final int x = c.playerX;
    command(midlet.quitCommand, c);
    assertEquals(GameCanvas.STAGE, c.state);
    assertEquals(Player.STARTED, tune(midlet).getState());
    assertTrue(commands(c).contains(midlet.backToGameCommand));
    assertFalse(commands(c).contains(midlet.playCommand));
    waitFor("the game to go on", () -> c.frame > frame && c.playerX < x);
  }

  @Test
  public void soundOffStopsTheTuneAndSoundOnPlaysTheOneForTheScreen() throws Exception {
    midlet = launch();
    command(midlet.soundOffCommand, midlet.gameCanvas);
    assertEquals(Player.CLOSED, tune(midlet).getState());
    assertTrue(commands(midlet.gameCanvas).contains(midlet.soundOnCommand));
    assertFalse(commands(midlet.gameCanvas).contains(midlet.soundOffCommand));
    Player off = tune(midlet);
    play();
    assertSame(off, tune(midlet));
    command(midlet.soundOnCommand, midlet.gameCanvas);
    assertNotSame(off, tune(midlet));
    assertEquals(Player.STARTED, tune(midlet).getState());
    assertTrue(commands(midlet.gameCanvas).contains(midlet.soundOffCommand));
  }

  @Test
  public void saveExitStoresTheHighScoreForTheNextLaunch() throws Exception {
    midlet = launch();
    final GameCanvas c = play();
    c.keyPressed(Canvas.KEY_NUM5);
    waitFor("a score", () -> c.highScore > 0 && !c.bullet.active);
    int best = c.highScore;
    command(midlet.saveExitCommand, c);
    final BrickRinger old = midlet;
    waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != old);
    assertEquals(best, new ScoreStore().readHighScore());

    midlet = launch();
    assertEquals(best, midlet.gameCanvas.highScore);
    command(midlet.highScoreCommand, midlet.gameCanvas);
    assertEquals(GameCanvas.HIGHSCORE, midlet.gameCanvas.state);
  }
}
