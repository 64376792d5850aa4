/**
 * Moves a dropped brick 10 pixels down per fall call; it counts as landed within 10 of groundY and
 * is freed once 10 past it.
 */
public class FallingBrick {

  boolean active = false;
  int x;
  int y;
  int groundY = 0;
  int kind = 0;
  boolean landed = false;

  public FallingBrick(int wallHeight) {
    groundY = wallHeight;
  }

  public void fall() {
    y += 10;
    if(y>groundY-10) {
      landed = true;
    }
    if (y > groundY + 10) {
      active = false;
      landed = false;
    }
  }


}
