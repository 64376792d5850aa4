/**
 * Moves by prevDx and prevDy, copied from dx and dy at launch, so dx and dy must be set before
 * launch.
 */
public class Ball {

  boolean active = false;
  int y;
  int x;
  int prevDx;
  int prevDy;
  int maxX;
  int maxY;
  int bouncesLeft;

  int dx = 0;
  int dy = -1;

  public Ball(int maxX, int maxY) {
    this.maxX = maxX;
    this.maxY = maxY;
    dx = 0;
    dy = -1;
    bouncesLeft = 3;
  }

  //freshly started
  void launch(int x, int y) {
    // bouncesLeft is reset here, but move only ever sets it to 0.
    prevDx = dx;
    prevDy = dy;
    this.x = x;
    this.y = y;
    active = true;
    bouncesLeft = 3;
  }

  public void move() {
    x += prevDx;
    y += prevDy;
    if (x < 8) {
      x = 8;
      dx = -1 * dx;
      prevDx = dx;
    }
    if (y < 7) {
      y = 7;
      dy = -1 * dy;
      prevDy = dy;
    }
    if (x > maxX) {
      x = maxX;
      dx = -1 * dx;
      prevDx = dx;
    }
    // Reaching the bottom ends the shot instead of bouncing; the left, top and right edges reflect
    // it.
    if (y > maxY) {
      y = maxY;
      dy = -1 * dy;
      prevDy = dy;
      bouncesLeft = 0;
      active = false;
    }
    if(bouncesLeft<=0) {
      active = false;
    }
  }
}
