/*
 * Boots MainMidlet in MicroEmulator's headless mode and drives it from the test thread, reaching
 * inside it by reflection. It finds the running MIDlet through MIDletBridge, reads canvas fields
 * by name, and delivers commands, list picks, keys and touches by running them on the display's
 * event thread through callSerially. Waiting works by polling: waitUntil checks a condition every
 * 50 ms for up to 15 s, and waitFor combines the current screen's title with the canvas's page
 * field. System.out is copied into a buffer when the class loads, so tests can take a mark and
 * then look for the URL lines printed afterwards.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts the MIDlet in MicroEmulator without a window and drives it as a user would.
 */
class MidletDriver {

    /**
     * Holds every byte printed after the class loaded; it only grows, so a mark stays a valid
     * offset into it.
     */
    private static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    static {
        // The original stream is kept so output still appears as usual; each byte goes to both
        // streams, and the second PrintStream argument turns autoflush on.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public synchronized void write(int b) {
                out.write(b);
                // Locks console as mark() and printedSince() do, so they never read it halfway
                // through a write.
                synchronized (console) {
                    console.write(b);
                }
            }
        }, true));
    }

    MIDlet midlet;

    /** A new emulator with empty record stores, and the MIDlet started in it. */
    static MidletDriver start() throws Exception {
        MidletDriver driver = new MidletDriver();
        // Remembered so waitForMidlet waits for a new MIDlet instead of accepting one left from an
        // earlier test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // Loads the MIDlet from target/classes, so the main classes must be compiled there first.
        Headless.main(new String[] {"--appclasspath", "target/classes", "MainMidlet"});
        driver.waitForMidlet(before);
        return driver;
    }

    /** Waits until the MIDlet has ended. */
    void waitForEnd() throws Exception {
        waitUntil("the MIDlet ends", new Check() {
            public boolean done() {
                // The MIDlet has ended once MIDletBridge reports a different current MIDlet.
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    /** Starts the MIDlet again from the emulator's launcher, once it has ended; record stores are kept. */
    void restart() throws Exception {
        waitForEnd();
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        // Once the MIDlet ends, the current MIDlet is the emulator's launcher; initMIDlet(true) is
        // called on its private common field to start the app again.
        Object emulator = field(launcher, "common");
        emulator.getClass().getMethod("initMIDlet", new Class[] {boolean.class}).invoke(emulator, new Object[] {Boolean.TRUE});
        waitForMidlet(launcher);
    }

    private void waitForMidlet(final MIDlet before) throws Exception {
        waitUntil("the MIDlet starts", new Check() {
            public boolean done() {
                MIDlet now = MIDletBridge.getCurrentMIDlet();
                // Only a new MainMidlet instance counts, never the launcher or the previous
                // instance.
                return now != null && now != before && now.getClass().getName().equals("MainMidlet");
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    Displayable screen() {
        return Display.getDisplay(midlet).getCurrent();
    }

    Object canvas() throws Exception {
        return field(midlet, "canvas");
    }

    int page() throws Exception {
        return ((Integer) field(canvas(), "page")).intValue();
    }

    /** Waits until the canvas is on this page and shows the screen with this title (null: the canvas itself). */
    Displayable waitFor(final int page, final String title) throws Exception {
        try {
            waitUntil(title + " on page " + page, new Check() {
                public boolean done() throws Exception {
                    Displayable now = screen();
                    // A null title needs the canvas to be shown; any other title needs a different
                    // screen with exactly that title. The page must match too, because one title
                    // appears on several pages, such as "Shop List" on 4, 20 and 38.
                    boolean shown = title == null ? now == canvas() : now != null && now != canvas() && title.equals(now.getTitle());
                    return shown && page() == page;
                }
            });
        } catch (AssertionError e) {
            // Adds the title and page actually shown, so a timeout says where the MIDlet stopped.
            throw new AssertionError(e.getMessage() + "; shown: " + (screen() == null ? null : screen().getTitle()) + " on page " + page());
        }
        return screen();
    }

    /** The text of the current form, its items one after another. */
    String text() {
        Form form = (Form) screen();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            // Each item adds its label and, for a StringItem, its text, followed by a newline;
            // other item types add only their label.
            if (form.get(i).getLabel() != null) {
                text.append(form.get(i).getLabel());
            }
            if (form.get(i) instanceof javax.microedition.lcdui.StringItem) {
                text.append(((javax.microedition.lcdui.StringItem) form.get(i)).getText());
            }
            text.append('\n');
        }
        return text.toString();
    }

    /** Waits until the current form shows this text. */
    void waitForText(final String text) throws Exception {
        waitUntil("the text " + text, new Check() {
            public boolean done() {
                // Waits while the current screen is not a Form, since text() casts to Form.
                return screen() instanceof Form && text().contains(text);
            }
        });
    }

    boolean hasCommand(String label) throws Exception {
        return findCommand(label) != null;
    }

    /** Presses the soft key with this label on the current screen. */
    void command(String label) throws Exception {
        Command command = findCommand(label);
        if (command == null) {
            throw new AssertionError("No command " + label + " on " + screen().getTitle());
        }
        final Command pressed = command;
        // Screen and listener are captured on the test thread, so the command goes to the screen
        // that was current when it was requested.
        final Displayable on = screen();
        final CommandListener listener = listener();
        onEventThread(new Action() {
            public Object run() {
                // Calls the listener directly with the same arguments the platform passes when a
                // soft key is pressed.
                listener.commandAction(pressed, on);
                return null;
            }
        });
    }

    /** Picks an entry of the current list. */
    void select(String entry) throws Exception {
        final List list = (List) screen();
        final CommandListener listener = listener();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // The first row with exactly this text is selected, then SELECT_COMMAND is sent as
                // an implicit List does on selection.
                list.setSelectedIndex(i, true);
                onEventThread(new Action() {
                    public Object run() {
                        listener.commandAction(List.SELECT_COMMAND, list);
                        return null;
                    }
                });
                return;
            }
        }
        throw new AssertionError("No entry " + entry + " in " + list.getTitle());
    }

    /** Types into the text field with this label, or into the current text box. */
    void type(String label, String text) {
        // A TextBox has one text, so the label is ignored and the whole content replaced.
        if (screen() instanceof TextBox) {
            ((TextBox) screen()).setString(text);
            return;
        }
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(text);
                return;
            }
        }
        throw new AssertionError("No field " + label);
    }

    /** What was printed since the mark given. */
    static String printedSince(int mark) {
        synchronized (console) {
            // The substring from the mark to the end holds everything printed since mark() was
            // taken.
            return console.toString().substring(mark);
        }
    }

    static int mark() {
        synchronized (console) {
            return console.size();
        }
    }

    /** Calls a method of the canvas by name, on the event thread. */
    Object call(String name, Class[] types, final Object[] args) throws Exception {
        final Object canvas = canvas();
        // getDeclaredMethod searches only the canvas's own class, so the named method must be
        // declared there; setAccessible allows non-public ones.
        final Method method = canvas.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return onEventThread(new Action() {
            public Object run() throws Exception {
                return method.invoke(canvas, args);
            }
        });
    }

    /** A key press, a held key (repeated) or a touch on the canvas. */
    void press(int keycode) throws Exception {
        // The key code goes straight to keyPressed; a char such as '0' is passed as its code 48,
        // which equals Canvas.KEY_NUM0.
        call("keyPressed", new Class[] {int.class}, new Object[] {new Integer(keycode)});
    }

    void hold(int keycode) throws Exception {
        call("keyRepeated", new Class[] {int.class}, new Object[] {new Integer(keycode)});
    }

    void touch(int x, int y) throws Exception {
        call("pointerPressed", new Class[] {int.class, int.class}, new Object[] {new Integer(x), new Integer(y)});
    }

    int canvasInt(String name) throws Exception {
        return ((Integer) field(canvas(), name)).intValue();
    }

    /** Waits until the MIDlet has asked the phone to open this URL. */
    static void waitForRequest(final int mark, final String url) throws Exception {
        waitUntil("a request for " + url, new Check() {
            public boolean done() {
                // The trailing newline makes the whole URL match, not just a prefix of a longer
                // one.
                return printedSince(mark).contains("handle the following URL: " + url + "\n");
            }
        });
    }

    interface Action {
        Object run() throws Exception;
    }

    /** Runs the action where the phone runs key presses and commands, and waits for it. */
    Object onEventThread(final Action action) throws Exception {
        // Slot 0 holds the action's result; slot 1 stays null until the action finishes, then
        // holds its Throwable or Boolean.TRUE.
        final Object[] result = new Object[2];
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = action.run();
                } catch (Throwable e) {
                    result[1] = e;
                }
                synchronized (result) {
                    // Set under the lock before notifyAll, so the waiting thread sees the finished
                    // state once it wakes.
                    result[1] = result[1] == null ? Boolean.TRUE : result[1];
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            long end = System.currentTimeMillis() + 15000;
            // Checking result[1] before each wait covers an action that finished before waiting
            // began; one-second waits also recheck the 15-second limit.
            while (result[1] == null && System.currentTimeMillis() < end) {
                result.wait(1000);
            }
        }
        if (result[1] instanceof Throwable) {
            // The event-thread failure becomes the cause, so a failure inside a reflective call
            // shows its InvocationTargetException.
            throw new AssertionError("Failed on the event thread", (Throwable) result[1]);
        }
        if (result[1] == null) {
            throw new AssertionError("The event thread did not run the action");
        }
        return result[0];
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class as owner reads a static field, as the tests do for locationLabel; get then takes
        // null as its object.
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        // Only instance fields declared on the owner's own class can be set; fields of its
        // superclasses are not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private CommandListener listener() throws Exception {
        // MIDP's Displayable has setCommandListener but no public getter, so the listener is read
        // through the declared getCommandListener method by reflection.
        Method getter = Displayable.class.getDeclaredMethod("getCommandListener");
        getter.setAccessible(true);
        return (CommandListener) getter.invoke(screen());
    }

    private Command findCommand(String label) throws Exception {
        Method getter = Displayable.class.getDeclaredMethod("getCommands");
        getter.setAccessible(true);
        // getCommands is read the same way; the first command whose label equals the text is
        // returned.
        Vector commands = (Vector) getter.invoke(screen());
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        return null;
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The check runs on the test thread; after 15 s without success it throws AssertionError,
        // which waitFor catches to add what is shown.
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
