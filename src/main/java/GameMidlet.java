import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game screen and runs its thread, and saves the record
 * store when the game ends.
 */
public class GameMidlet extends MIDlet {
  private GameScreen screen;

  protected void startApp() {
    // startApp runs again after a pause, and starting the same thread twice throws, so only the
    // first call builds the screen.
    if (screen == null) {
      screen = new GameScreen(this);
      Display.getDisplay(this).setCurrent(screen);
      GameScreen.gameThread.start();
    }
  }

  protected void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    GameScreen.saveRecords();
    notifyDestroyed();
  }
}
