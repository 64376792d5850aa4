/*
 * Plays one MIDI resource at a time. play maps tunes 0, 1 and 2 to files, closes the previous
 * player and opens a new one, and tune 1 loops without end. enabled is static and shared with the
 * menu's sound commands.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

class SoundPlayer {

  static boolean enabled = true;
  private Player player;

  public void openPlayer(String sound, String type) {
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream(sound),
                                    type);
      player.realize();
      player.prefetch();
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }

  public void play(int snd, String type) {
      // An unknown number leaves name null, so nothing happens and the current tune keeps playing.
      String name = null;

      switch (snd) {
        case 0:
          name = "mid/opening.mid";
          break;
        case 1:
          name = "mid/bg.mid";
          break;
        case 2:
          name = "mid/gameover.mid";
          break;
      }

    try {
      if (enabled && name!=null) {
        stop();
        openPlayer(name, type);
        if (snd == 1) {  //bg
          player.setLoopCount( -1);
        }
        player.start();
      }
    }
    catch (Exception e) {}

  }

  public void stop() {
    try {
      // Before any player exists, the exception from the null player is caught and ignored.
      player.close();
    }
    catch (Exception e) {}
  }

}
