import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet: starts the mall canvas and hands every screen's commands to it.
 */
public class MainMidlet extends MIDlet implements CommandListener {

    Display display;
    private MallCanvas canvas;

    public MainMidlet() {
        display = Display.getDisplay(this);
    }

    protected void startApp() {
        if (canvas == null) {
            // The canvas repaints when it is shown, which needs a screen already current
            display.setCurrent(new Form(""));
            canvas = new MallCanvas(this);
            canvas.gotoPage(0);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.timer.cancel();
        }
    }

    public void commandAction(Command c, Displayable d) {
        canvas.onCommand(c);
    }
}
