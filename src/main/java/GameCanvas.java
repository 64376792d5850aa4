/*
 * A canvas that runs the whole game. It holds a grid of brick kinds that shifts down over time, a
 * pool of falling bricks, one bullet and the ranger. A RepaintThread requests repaints every
 * repainter.interval milliseconds. In STAGE, paint both advances the game one tick and draws it,
 * so game speed follows the repaint rate. The key handlers only set moveDir, change gunAngle or
 * fire, and paint applies the movement. Score and lives change in dropBrick, and saveGame stores
 * the high score through ScoreStore. Music goes through playMusic: tunes 0 to 2 play and 3 stops.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas {

  RepaintThread repainter;
  Thread repaintThread;
  MIDlet midlet;
  SoundPlayer sound = new SoundPlayer();
  Random random;
  /**
   * paint also uses state 11, set after SAVE_EXIT has drawn its wait message.
   */
  public final static int FRONT_PAGE = 3;
  public final static int STAGE = 7;
  public final static int HIGHSCORE = 8;
  public final static int SAVE_EXIT = 10;
  int state = FRONT_PAGE;
  int startLives = 3;
  ScoreStore scores;

  int lives = 3;
  int highScore = 0;
  int score = 0;
  boolean gameOver = false;
  int shotCount = 0;
  int frame = 0;

  Image hitImage;
  Ball bullet;

  final int wallLeft = 8;
  final int wallTop = 7;
  final int playWidth = 163;
  final int playHeight = 183;

  int columns = 10;
  int rows = 19;
  int brickWidth = 16;
  int brickHeight = 8;
  /**
   * Indexed as grid[column][row], with row 0 at the top. 0 means empty, and a value from 1 to 6
   * selects brickImagesA[value - 1].
   */
  int[][] grid = new int[columns][rows];
  /**
   * One slot per grid cell. dropBrick takes the first inactive slot and adds nothing if none is
   * free.
   */
  FallingBrick[] fallingBricks = new FallingBrick[columns * rows];

  Image arrowImage;
  int playerX = 60;
  int playerY = 170;
  int moveSteps = 0;
  int moveDir = 0;

  /**
   * While true, the next STAGE paint shows the lives box for one frame instead of advancing the
   * game.
   */
  boolean waitingRespawn = true;
  boolean hitPending = false;
  int tickCount = 0;

  Image floorImage;
  Image topScoreImage;
  Image barImage;
  Image smallDigitImage;
  Image brickImage;
  Image heartImage;
  Image lifeBoxImage;
  Image[] brickImagesA = new Image[6];
  Image[] brickImagesB = new Image[6];
  Image digitImage;
  Image wallImage;
  Image bgImage;
  Image frontImage;
  Image weaponImage;
  Image[] wheelImages = new Image[3];
  Image playerImage;
  Image gameOverImage;
  int overTicks = 0;
  int gunAngle = 3; //0-3

  private void loadImages() {
    try {
      hitImage = Image.createImage("/hit.png");
      arrowImage = Image.createImage("/dir.png");
      barImage = Image.createImage("/bar.png");
      smallDigitImage = Image.createImage("/scorenumbers.png");
      brickImage = Image.createImage("/brick.png");
      floorImage = Image.createImage("/floor.png");
      lifeBoxImage = Image.createImage("/lifebox.png");
      heartImage = Image.createImage("/heart.png");
      wallImage = Image.createImage("/wall.png");
      topScoreImage = Image.createImage("/topscore.png");
      weaponImage = Image.createImage("/weapon.png");
      bgImage = Image.createImage("/bg.png");
      gameOverImage = Image.createImage("/gameover.png");
      frontImage = Image.createImage("/frontpage.png");
      playerImage = Image.createImage("/cha.png");
      digitImage = Image.createImage("/number.png");
      for (int i = 0; i < 6; i++) {
        brickImagesA[i] = Image.createImage("/brick/a" + (i + 1) + ".png");
        brickImagesB[i] = Image.createImage("/brick/b" + (i + 1) + ".png");
      }
      for (int i = 0; i < 3; i++) {
        wheelImages[i] = Image.createImage("/wheel0" + (i + 1) + ".png");
      }

    }catch (Exception ex) {
    }
  }

  /**
   * Only row 0 is filled, with random kinds from 1 to 6, because randomInt(6) returns 0 to 5.
   */
  void resetLevel() {
    score = 0;
    for (int i = 0; i < columns; i++) {
      for (int j = 0; j < rows; j++) {
        if (j == 0) {
          grid[i][j] = randomInt(6) + 1;
        }
        else {
          grid[i][j] = 0;
        }
      }
    }
    lives = startLives;
    gameOver = false;
    resetRound();
  }

  /**
   * Keeps the grid but replaces every falling brick with a fresh inactive one. The 2000 ms
   * interval delays the next paint, which shows the lives box and sets the interval back to 100.
   */
  void resetRound() {
    tickCount = 0;
    hitPending = false;
    waitingRespawn = true;
    repainter.interval = 2000; //pause 2 seconds
    shotCount = 0;
    frame = 0;
    moveSteps = 0;
    // A direction key released while the round restarts is ignored, so the ranger starts still.
    moveDir = 0;
    bullet.active = false;
    for (int i = 0; i < columns * rows; i++) {
      fallingBricks[i] = new FallingBrick(playHeight);
    }
  }

  public GameCanvas(MIDlet midlet) {
    this.midlet = midlet;
    random = new Random();
    repainter = new RepaintThread(this);
    repaintThread = new Thread(repainter);
    repaintThread.start();
    loadImages();
    bullet = new Ball(playWidth,
                      playHeight);

    //load high score
    scores = new ScoreStore();
    loadHighScore();

    state = FRONT_PAGE;
    playMusic(0);
  }

  boolean hitsPlayer(int i) {
    // Player box is 12x22: x from playerX - 3, y from playerY - 14. With playerX 60 and playerY
    // 170 that covers x 57 to 69 and y 156 to 178, tested against the 8x8 brick.
    if (intersects(playerX - (25 / 2) + 2 + 7,
                   playerY - (25 / 2) - 2, 25 / 2, 22,
                   fallingBricks[i].x, fallingBricks[i].y, 8, 8)) {
      return true;
    }

    return false;
  }

  void drawFallingBricks(Graphics g) {
    for (int i = 0; i < columns * rows; i++) {
      if (fallingBricks[i].active) {
        // Landed bricks use the plain brick image; bricks still falling use the kind's image from
        // the B set.
        if (fallingBricks[i].landed) {
          g.drawImage(brickImage,
                      fallingBricks[i].x, fallingBricks[i].y,
                      Graphics.LEFT | Graphics.TOP);
        }
        else {
          g.drawImage(brickImagesB[fallingBricks[i].kind-1],
                      fallingBricks[i].x, fallingBricks[i].y,
                      Graphics.LEFT | Graphics.TOP);
        }
      }
    }
  }

  void drawBackground(Graphics g) {
    g.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    //animation
    drawImageClipped(g, wheelImages[0], 123 + 3, 20 - 3, 38, 37,
                     frame % 3, 0);
    drawImageClipped(g, wheelImages[1], 0, 0, 65, 64, frame % 3, 0);
    drawImageClipped(g, wheelImages[2], 77, 83, 99, 100, frame % 3, 0);

    // The floor is centred at x 88 and bottom-aligned with the play area at y 183.
    g.drawImage(floorImage, 88, playHeight, Graphics.HCENTER | Graphics.BOTTOM);
    // The wall strip holds two 8-pixel columns: column 1 is drawn at the right edge (x 168) and
    // column 0 at the left edge.
    drawImageClipped(g, wallImage, 168, 0, 8, playHeight, 1, 0);
    drawImageClipped(g, wallImage, 0, 0, 8, playHeight, 0, 0);
    g.drawImage(barImage, 88, 0, Graphics.HCENTER | Graphics.TOP);
    drawSmallNumber(g, score, 5, 63, 1);
    // Counts paints, so frame % 3 steps the wheel frames once per repaint.
    frame++;
  }

  public void paint(Graphics g) {
    switch (state) {
      case FRONT_PAGE:
        g.drawImage(frontImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        break;

      case STAGE:
        // 4 = moving left, 6 = moving right
        if (moveDir == 4) {
          // Moves 8 pixels per paint while the key is held, clamped between 15 and 156. moveSteps
          // alternates the walking frame.
          playerX -= 8;
          if (playerX < 15) {
            playerX = 15;
          }
          moveSteps++;
        }
        else if (moveDir == 6) {
          playerX += 8;
          if (playerX > 156) {
            playerX = 156;
          }
          moveSteps++;
        }
        drawBackground(g);
        drawBrickGrid(g);
        drawWeapon(g);
        drawImageClipped(g, arrowImage,
                         8, 2 + brickHeight * (rows - 1), 8, 5, 0, 0);
        drawImageClipped(g, arrowImage,
                         160, 2 + brickHeight * (rows - 1), 8, 5, 1, 0);
        // The sprite strip has 25-pixel columns. The column is gunAngle * 2 + moveSteps % 2, so
        // angle 3 on an odd step picks column 7 and the image is shifted left by 175.
        drawImageClipped(g, playerImage, playerX - (25 / 2) + 2,
                         playerY - (25 / 2) - 2, 25, 25, gunAngle * 2 + moveSteps % 2, 0);
        drawFallingBricks(g);
        if (!gameOver) {
          // The break skips this tick's game update. The interval goes back to 100 ms, so play
          // resumes on the following paint.
          if (waitingRespawn) {
            g.drawImage(lifeBoxImage, 88, 91,
                        Graphics.HCENTER | Graphics.VCENTER);
            for (int i = 0; i < lives; i++) {
              g.drawImage(heartImage, 60 + i * 28, 91,
                          Graphics.HCENTER | Graphics.VCENTER);
            }
            waitingRespawn = false;
            repainter.interval = 100;
            break;
          }
          else if (hitPending) {
            g.drawImage(hitImage, playerX, playerY - (25 / 2),
                        Graphics.LEFT | Graphics.TOP);
            lives--;
            if (lives <= 0) {
              gameOver = true;
              resetRound();
              overTicks = 0;
              playMusic(2);
            }
            else {
              waitingRespawn = true;
              resetRound();
            }
          }
          tickCount++;
          // Rows advance every 100 ticks below 5000 points, every 90 below 10000 and every 80
          // above that. For example, tickCount 99 triggers the first advance, which is about 10
          // seconds at 100 ms per tick.
          if (tickCount % 100 == 99 && score < 5000) {
            advanceRows();
          }
          else if(tickCount % 90 == 89 && score < 10000 && score >= 5000) {
            advanceRows();
          }
          else if(tickCount % 80 == 79 && score >= 10000) {
            advanceRows();
          }
          // Bricks fall before they are tested against the ranger, so a hit is judged at their new
          // position.
          for (int i = 0; i < columns * rows; i++) {
            if (fallingBricks[i].active) {
              fallingBricks[i].fall();
              if (hitsPlayer(i)) {
                hitPending = true;
              }
            }
          }
          if (bullet.active) {
            bullet.move();
          }
          checkBulletHits();
        }
        else {
          g.drawImage(gameOverImage, 88, 91,
                        Graphics.HCENTER | Graphics.VCENTER);
          overTicks++;
          // Returns to the front page on the third game-over paint. The casts require the MIDlet
          // to be a BrickRinger.
          if(overTicks>2) {
            state = FRONT_PAGE;
            ((BrickRinger)midlet).addPlayCommand();
            ((BrickRinger)midlet).removeBackCommand();
            playMusic(0);
          }

        }
        break;

      case HIGHSCORE:
        g.drawImage(topScoreImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        drawNumber(g, highScore, 5, 60, 94);
        break;

      case SAVE_EXIT:
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 213);
        g.setColor(0, 0, 0);
        g.drawString("Please wait...", 88, 50, Graphics.HCENTER | Graphics.TOP);
        // Moving to 11 lets the wait message appear on this paint; destroyApp runs on the next
        // one.
        state = 11;
        break;
        
      case 11:
        ((BrickRinger)midlet).destroyApp(true);
    }
  }

  void drawWeapon(Graphics g) {
    if (bullet.active) {
      g.drawImage(weaponImage, bullet.x, bullet.y, Graphics.LEFT | Graphics.TOP);
    }
  }

  void drawBrickGrid(Graphics g) {
    for (int i = 0; i < columns; i++) {
      for (int j = 0; j < rows; j++) {
        if (grid[i][j] != 0) {
          g.drawImage(brickImagesA[grid[i][j]-1],
                      wallLeft + i * brickWidth,
                      wallTop + j * brickHeight,
                      Graphics.LEFT | Graphics.TOP);
        }
      }
    }
  }

  /**
   * Each freed brick scores 10. An extra life comes when the score lands on a multiple of 800
   * while lives are below startLives, for example on the 80th brick. The score is capped at 99999,
   * and the high score is updated on every drop.
   */
  void dropBrick(int gridX, int gridY, int kind) {
    for (int i = 0; i < columns * rows; i++) {
      if (!fallingBricks[i].active) {
        fallingBricks[i].x = gridX * brickWidth + wallLeft;
        fallingBricks[i].y = gridY * brickHeight + wallTop;
        fallingBricks[i].kind = kind;
        fallingBricks[i].active = true;
        fallingBricks[i].landed = false;
        score += 10;
        if (score % 800 == 0 && lives < startLives) {
          lives++;
        }
         //hi -score
        if(score >= 99999) {
          score = 99999;
        }
        updateHighScore(score);
        return;
      }
    }
  }

//check all grids; if hit brick, erase it, drop it, score ++
  void checkBulletHits() {
    // The 5x5 bullet box is tested against every cell, so a bullet overlapping two bricks frees
    // both in the same tick.
    int bulletWidth = 5;
    int bulletHeight = 5;
    if (bullet.active) {
      for (int i = 0; i < columns; i++) {
        for (int j = 0; j < rows; j++) {
          if (intersects(bullet.x,
                         bullet.y,
                         bulletWidth,
                         bulletHeight,
                         wallLeft + i * brickWidth,
                         wallTop + j * brickHeight,
                         brickWidth,
                         brickHeight)) {
            if (grid[i][j]!=0) {
              int kind = grid[i][j];
              grid[i][j] = 0;
              dropBrick(i, j, kind);
            }
          }
        }
      }
    }
  }

  /**
   * Only one bullet can fly at a time. dx comes from gunAngle and dy is always -8, which is
   * upward. dx and dy must be set before launch copies them into the step values.
   */
  void fireBullet() {
    if (!bullet.active) {
      switch(gunAngle) {
        case 0:
          bullet.dx = -16;
          break;
        case 1:
          bullet.dx = -8;
          break;
        case 2:
          bullet.dx = 8;
          break;
        case 3:
          bullet.dx = 16;
          break;

      }
      bullet.dy = -8;

      bullet.launch(playerX, playerY);
      // Every second shot advances the rows: shotCount 0 does not, shotCount 1 does, and so on.
      if ((shotCount % 2) == 1) {
        advanceRows();
      }
      shotCount++;
    }
  }

//brick rows
  void advanceRows() {
    //shift all rows down one
    for (int j = rows - 2; j >= 0; j--) {
      for (int i = 0; i < columns; i++) {
        grid[i][j + 1] = grid[i][j];
      }
    }
    //add a row of new brick at top
    for (int i = 0; i < columns; i++) {
      grid[i][0] = randomInt(6) + 1;
    }
    //if brick on last row, game over
    for (int i = 0; i < columns; i++) {
      if (grid[i][rows - 1] != 0) {
        gameOver = true;
        i = columns + 1; //break
        overTicks = 0;
      }
    }
  }

  protected void keyReleased(int key) {

    // getGameAction maps the key to a direction; the numeric key codes are checked directly as
    // well.
    int realKey = this.getGameAction(key);
    switch (state) {
      case STAGE:
        if (!gameOver && !waitingRespawn) {
          if(realKey==Canvas.LEFT || key == Canvas.KEY_NUM4) {
            moveDir = 0;
          }
          else if(realKey==Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            moveDir = 0;
          }
        }
        break;
    }
  }

  public void keyPressed(int key) {
    int realKey = this.getGameAction(key);
    switch (state) {
      case STAGE:
        if (!gameOver && !waitingRespawn) {
          //stop the bullet
          if (key == Canvas.KEY_NUM1) {
            // Setting bouncesLeft to 0 makes the next move deactivate the bullet, so a new shot
            // can be fired.
            bullet.bouncesLeft = 0;
          }
          else if (realKey == Canvas.LEFT || key == Canvas.KEY_NUM4) {
            moveDir = 4;
          }
          else if (realKey == Canvas.RIGHT || key == Canvas.KEY_NUM6) {
            moveDir = 6;
          }
          else if(realKey==Canvas.DOWN || key == Canvas.KEY_NUM8) {
            //down
            if(gunAngle<3) {
              gunAngle++;
            }
          }
          else if (realKey == Canvas.UP || key == Canvas.KEY_NUM2) {
            //up
            if(gunAngle>0) {
              gunAngle--;
            }
          }
          else if(realKey==Canvas.FIRE || key == Canvas.KEY_NUM5) {
            //fire
            fireBullet();
          }
        }
    }
  }

  private void updateHighScore(int newScore) {
    if (newScore > highScore) {
      highScore = newScore;
    }
  }

  void saveGame() {
      scores.updateRecord(highScore, 1);
      scores.close();
  }

  private void loadHighScore() {
    highScore = scores.readHighScore();
  }

  private int randomInt(int max) {
    // The remainder can be negative, so abs brings it into 0 to max-1. For example, -7 % 6 is -1,
    // which becomes 1.
    return Math.abs(random.nextInt() % max);
  }

  private boolean intersects(int x1, int y1, int x1Width, int y1Height,
                             int x2, int y2, int x2Width, int y2Height) {
    boolean intersects = false;
    // The overlap test is strict, so boxes that only touch do not count. For example, x1 = 0 with
    // width 8 against x2 = 8 gives 8 > 8, which is false.
    if ((x1 < x2 + x2Width) &&
        (x1 + x1Width > x2) &&
        (y1 < y2 + y2Height) &&
        (y1 + y1Height > y2)) {
      intersects = true;
    }
    return intersects;
  }

  /**
   * Pads with zeros to the given number of digits. Each digit is clipped to 10x10 at an 11-pixel
   * spacing, and the strip is shifted left by the digit times 10, so 7 shifts it by 70.
   */
  private void drawNumber(Graphics g, int number, int digits, int x, int y) {
    String stringVersion = "" + number;
    while (digits > stringVersion.length()) {
      stringVersion = "0" + stringVersion;
    }

    for (int i = 0; i < digits; i++) {
      g.setClip(x + i * 11, y, 10, 10);
      g.drawImage(digitImage, x + i * 11 - Integer.parseInt("" +
          stringVersion.charAt(i)) * 10, y,
                  Graphics.LEFT | Graphics.TOP);
    }
    // Clipping is reset to the 176x183 area that the repaint thread redraws.
    g.setClip(0, 0, 176, playHeight);

  }

  private void drawSmallNumber(Graphics g, int number, int digits, int x, int y) {
    String stringVersion = "" + number;
    while (digits > stringVersion.length()) {
      stringVersion = "0" + stringVersion;
    }

    for (int i = 0; i < digits; i++) {
      g.setClip(x + i * 10, y, 9, 5);
      g.drawImage(smallDigitImage, x + i * 10 - Integer.parseInt("" +
          stringVersion.charAt(i)) * 9, y,
                  Graphics.LEFT | Graphics.TOP);
    }
    g.setClip(0, 0, 176, playHeight);

  }

  /**
   * col is scaled by clipWidth, but row is subtracted as plain pixels.
   */
  private void drawImageClipped(Graphics g, Image img, int x, int y,
                                int clipWidth, int clipHeight, int col, int row) {
    g.setClip(x, y, clipWidth, clipHeight);
    g.drawImage(img, x - col * clipWidth, y - row,
                Graphics.LEFT | Graphics.TOP);
    g.setClip(0, 0, 176, playHeight);
  }

  void playMusic(int tune) {
    // Tune 3 stops the current tune; any other number goes to SoundPlayer, which ignores numbers
    // it has no file for.
    if(tune==3) {
      sound.stop();
    }
    else {
      sound.play(tune, "audio/midi");
    }
  }

}
