import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class PMMIDlet extends MIDlet
  implements CommandListener
{
  private Engine mainScreen;

  public final void startApp()
  {
    // Create the main screen if it hasn't been created yet
    if (mainScreen == null)
    try {
            // If this throws, mainScreen stays null and the next startApp retries; a later throw
            // leaves it set.
            mainScreen = new Engine();
                    Display display = Display.getDisplay(this); 
                    display.setCurrent(mainScreen);
      
            Engine.init(display);
      mainScreen.start(this);
    } catch (IOException ioe) { return; }
  }

  public final void pauseApp() {
        GameScreen.backRequested = true;
               notifyPaused();
   }
  public final void destroyApp(boolean unconditional) {}

  public final void commandAction(Command command, Displayable displayable)
  {
    // All command types but EXIT are ignored.
    if (command.getCommandType() == Command.EXIT)
    {
      exitIfDone();
    }
  }

  public final void exitIfDone() {
        
    // Exit is ignored until the main screen exists and Engine.exitRequested is set.
    if ((this.mainScreen != null) && (Engine.exitRequested)) {
            notifyDestroyed();
            
    }
  }

}
