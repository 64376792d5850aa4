/*
 * A MIDlet that builds the game canvas once and drives it through soft-key commands. Each command
 * swaps which commands sit on the canvas, sets the canvas state and picks the music for the new
 * screen. The Help and About forms are shown over the canvas and Back returns to it. lastState
 * remembers the screen shown before the high score view, so that Quit can go back there.
 * destroyApp saves the high score before ending the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class BrickRinger
        extends MIDlet
        implements CommandListener {

  Display display;
  Command playCommand, helpCommand, highScoreCommand, saveExitCommand, mapCommand,
      backFromFormCommand, backToGameCommand, aboutCommand, quitCommand;
  Form helpForm;
  Form aboutForm;
  Command soundOnCommand;
  Command soundOffCommand;
  GameCanvas gameCanvas;
  /**
   * Set only when the high score view opens, and read by Quit to restore the canvas state that was
   * shown before it.
   */
  static int lastState = 0;

  public void startApp() {
    // A resume after a pause, such as a call, goes on with the game already built.
    if (gameCanvas != null) {
      return;
    }
    display = Display.getDisplay(this);
    gameCanvas = new GameCanvas(this);
    quitCommand = new Command("Quit", Command.BACK, 1);
    backFromFormCommand = new Command("Back", Command.BACK, 1);
    // Also labelled "Back", but it is a separate object from backFromFormCommand. commandAction
    // tells them apart by identity: this one leaves a stage for the front page.
    backToGameCommand = new Command("Back", Command.SCREEN, 2);
    mapCommand = new Command("Map", Command.SCREEN, 1);
    playCommand = new Command("Play", Command.SCREEN, 4);
    helpCommand = new Command("Help", Command.SCREEN, 5);
    aboutCommand = new Command("About", Command.SCREEN, 6);
    highScoreCommand = new Command("High score", Command.SCREEN, 7);
    saveExitCommand = new Command("Save/Exit", Command.SCREEN, 9);
    // The two sound commands share priority 8. Only one of them is on the canvas at a time, chosen
    // here from SoundPlayer.enabled and swapped in commandAction.
    soundOnCommand = new Command("Sound on", Command.SCREEN, 8);
    soundOffCommand = new Command("Sound off", Command.SCREEN, 8);
    addMenuCommands();
    display.setCurrent(gameCanvas);
  }
  
  void addMenuCommands() {
    gameCanvas.addCommand(playCommand);
    gameCanvas.addCommand(helpCommand);
    gameCanvas.addCommand(aboutCommand);
    gameCanvas.addCommand(highScoreCommand);
    gameCanvas.addCommand(saveExitCommand);
    if(SoundPlayer.enabled)
      gameCanvas.addCommand(soundOffCommand);
    else
      gameCanvas.addCommand(soundOnCommand);
    gameCanvas.setCommandListener(this);
  }
  
  /**
   * Also adds quitCommand, so the high score view offers only Quit.
   */
  void removeMenuCommands() {
    gameCanvas.removeCommand(soundOnCommand);
    gameCanvas.removeCommand(soundOffCommand);
    gameCanvas.removeCommand(playCommand);
    gameCanvas.removeCommand(helpCommand);
    gameCanvas.removeCommand(aboutCommand);
    gameCanvas.removeCommand(highScoreCommand);
    gameCanvas.removeCommand(saveExitCommand);
    gameCanvas.addCommand(quitCommand);
    
  }
  
  void removeBackCommand() {
    gameCanvas.removeCommand(backToGameCommand);
  }
  
  void addPlayCommand() {
    gameCanvas.addCommand(playCommand);
  }

  void showInstructions() {
    helpForm = new Form("Instructions");
    helpForm.append("Press LEFT(4) or RIGHT(6) to move the brick ranger.  Press UP(2) or DOWN(8) to adjust the angle of the gun.  Press 5 to fire the bullet.  Avoid to be hit by the fallen bricks.");
    helpForm.addCommand(backFromFormCommand);
    helpForm.setCommandListener(this);
    display.setCurrent(helpForm);
  }

  void showAbout() {
    aboutForm = new Form("About");
    aboutForm.append("Name:\nBrick Ranger\n\nDeveloper:\nSample Studio\n\nVersion:\n1.0");
    aboutForm.addCommand(backFromFormCommand);
    aboutForm.setCommandListener(this);
    display.setCurrent(aboutForm);
  }

  public void commandAction(Command c, Displayable s) {
    // Quit leaves the high score view. addMenuCommands puts every command back, and then Quit and
    // Play are taken off again. Play returns only on the front page; a stage gets
    // backToGameCommand instead. Tune 0 or 1 resumes to match the screen, and no music plays if
    // the game is over.
    if (c == quitCommand) {
      addMenuCommands();
      gameCanvas.removeCommand(quitCommand);
      gameCanvas.removeCommand(playCommand);
      switch(lastState) {
        case GameCanvas.FRONT_PAGE:
          gameCanvas.addCommand(playCommand);
          gameCanvas.playMusic(0);
          break;
        case GameCanvas.STAGE:
          if(gameCanvas.gameOver==false) {
            gameCanvas.playMusic(1);
          }
          gameCanvas.addCommand(backToGameCommand);
          break;
        default:
          gameCanvas.addCommand(backToGameCommand);
          break;
      }
      gameCanvas.state = lastState;
      display.setCurrent(gameCanvas);
    }
    else if(c==soundOffCommand) {
      // Tune 3 makes the canvas stop the player. The stop happens before the flag is cleared,
      // because play() does nothing once enabled is false.
      gameCanvas.playMusic(3);
      gameCanvas.removeCommand(soundOffCommand);
      gameCanvas.addCommand(soundOnCommand);
      SoundPlayer.enabled = false;
    }
    else if(c==soundOnCommand) {
      gameCanvas.removeCommand(soundOnCommand);
      gameCanvas.addCommand(soundOffCommand);
      SoundPlayer.enabled = true;
      // Restarts the tune that belongs to the current screen. In the high score view no case
      // matches, so it stays silent.
      switch(gameCanvas.state) {
        case GameCanvas.FRONT_PAGE:
          gameCanvas.playMusic(0);
          break;
        case GameCanvas.STAGE:
          if(gameCanvas.gameOver==false) {
            gameCanvas.playMusic(1);
          }
          break;
      }
    }
    else if(c==saveExitCommand) {
      // Only sets the state. The canvas then paints a wait message and calls destroyApp on the
      // next repaint.
      gameCanvas.state = gameCanvas.SAVE_EXIT;
    }
    else if(c==highScoreCommand) {
      removeMenuCommands();
      gameCanvas.removeCommand(backToGameCommand);
      gameCanvas.addCommand(quitCommand);
      // Saved before the state changes, so Quit can restore it.
      lastState = gameCanvas.state;
      gameCanvas.state = gameCanvas.HIGHSCORE;
      gameCanvas.playMusic(3);
      display.setCurrent(gameCanvas);
    }
    else if(c==playCommand) {
      // resetLevel clears the score, fills the top row with new bricks and starts a round with the
      // two-second lives pause.
      gameCanvas.resetLevel();
      gameCanvas.state = gameCanvas.STAGE;
      gameCanvas.playMusic(1);
      gameCanvas.removeCommand(playCommand);
      gameCanvas.addCommand(backToGameCommand);
      display.setCurrent(gameCanvas);
    }
    else if (c == helpCommand) {
      showInstructions();
    }
    else if (c==aboutCommand) {
      showAbout();
    }
    else if (c == backFromFormCommand) {
      // Whichever form was shown is dropped, and it is rebuilt the next time it is opened.
      helpForm = null;
      aboutForm = null;
      display.setCurrent(gameCanvas);
    }
    else if(c == backToGameCommand) {
      // Abandons the running stage. Play is offered again and the front-page tune starts.
      gameCanvas.addCommand(playCommand);
      gameCanvas.removeCommand(backToGameCommand);
      gameCanvas.state = GameCanvas.FRONT_PAGE;
      gameCanvas.playMusic(0);
      display.setCurrent(gameCanvas);
    }
  }
  protected void destroyApp(boolean b) {
    // Writes the high score to the record store and closes it before the display is released and
    // the platform is told the MIDlet is done.
    gameCanvas.saveGame();
    display.setCurrent(null);
    this.notifyDestroyed();
  }

  /**
   * Nothing is stopped here, so the repaint thread and the player are left as they were.
   */
  protected void pauseApp() {
  }
}
