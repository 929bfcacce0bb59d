/*
 * Starts the MIDlet through MidletDriver and follows registration, restarts, invitations and
 * stored settings as pages change. Sent SMS messages are checked in standard output, where the SMS
 * connection stub prints them, using a mark taken just before each send. registered() and
 * setting() are shared with ServerJobsTest, which builds every test on a phone that registered()
 * has brought to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/*
 * Start, Register, Invite Friends and Quit, run as a user runs them.
 */
public class StartJobsTest {

    @Test
    public void firstRunRegistersAndALaterStartGoesToTheMenu() throws Exception {
        MidletDriver phone = MidletDriver.start();
        phone.waitFor(0, null);
        phone.waitFor(10, "Register");
        int mark = MidletDriver.mark();
        register(phone, "Ann Lee", "010190");
        phone.waitFor(11, "Registration Complete");
        // The registration SMS goes to the default number in setting 2 with port 10000, and Male
        // is sent although the test picks no gender.
        assertTrue(MidletDriver.printedSince(mark).contains("SMS sms://+10005550101:10000 REG:-:ikano:-:Ann Lee:-:010190:-:Male"));
        phone.command("OK");
        phone.waitFor(1, "Main Menu");
        phone.command("Quit");
        phone.waitFor(2, null);
        // After a completed registration, a restart skips the Register page and opens the main
        // menu directly.
        phone.restart();
        phone.waitFor(0, null);
        phone.waitFor(1, "Main Menu");
        phone.select("Quit");
        phone.waitFor(2, null);
        phone.waitForEnd();
    }

    @Test
    public void registerRefusesBadInputAndAFailedSendQuits() throws Exception {
        MidletDriver phone = MidletDriver.start();
        phone.waitFor(10, "Register");
        register(phone, "", "010190");
        phone.waitFor(12, "Error input!");
        phone.command("OK");
        phone.waitFor(10, "Register");
        // A five-digit date of birth is refused, just as an empty name was.
        register(phone, "Ann", "01019");
        phone.waitFor(12, "Error input!");
        phone.command("OK");
        phone.waitFor(10, "Register");

        // With setting 2 empty, the registration SMS has no number, which the SMS stub refuses by
        // throwing an IOException. Registration therefore fails, and the later restart comes back
        // to Register.
        phone.call("setSetting", new Class[] {String.class, int.class}, new Object[] {"", new Integer(2)});
        register(phone, "Ann", "010190");
        phone.waitFor(25, "Registration Failed");
        phone.command("OK");
        phone.waitFor(2, null);
        phone.restart();
        phone.waitFor(10, "Register");
        phone.command("Quit");
        phone.waitFor(2, null);
        phone.waitForEnd();
    }

    @Test
    public void inviteSendsTheInvitationToTheNumberEntered() throws Exception {
        MidletDriver phone = registered();
        phone.select("Invite Friends");
        phone.waitFor(1, "Enter phone number to invite");
        // Sending with the number field empty is refused with an info page.
        phone.command("Send");
        phone.waitFor(17, "Info!");
        assertTrue(phone.text().contains("Please enter a phone number to send!"));
        phone.command("Back");
        phone.waitFor(1, "Main Menu");
        phone.select("Invite Friends");
        phone.waitFor(1, "Enter phone number to invite");
        phone.type(null, "0123456789");
        int mark = MidletDriver.mark();
        phone.command("Send");
        phone.waitFor(1, "Main Menu");
        assertTrue(MidletDriver.printedSince(mark).contains("SMS sms://0123456789 Visit get.mallvendor.example"));
        phone.select("Invite Friends");
        // After a successful send, the number field is cleared for the next invitation.
        assertEquals("", ((javax.microedition.lcdui.TextBox) phone.waitFor(1, "Enter phone number to invite")).getString());
        phone.command("Cancel");
        phone.waitFor(1, "Main Menu");
    }

    @Test
    public void settingsAndInboxAreKeptAcrossStarts() throws Exception {
        MidletDriver phone = registered();
        // Settings 0 to 10 have these defaults and 11 to 19 are empty. Setting 4 is still empty
        // and setting 6 still 0 here, since this phone has not yet made a server request.
        String[] defaults = {"1", "http://www.mallvendor.example/mobile/index.php", "+10005550101", "1.0.0", "", "0", "0",
                "http://www.mallvendor.example/mymall/ikano.jad", "0", "ikano", "http://www.mallvendor.example/mymall/bb/ikano.jad"};
        for (int i = 0; i < 20; i++) {
            assertEquals(i < defaults.length ? defaults[i] : "", setting(phone, i));
        }
        phone.call("setSetting", new Class[] {String.class, int.class}, new Object[] {"http://example.test/new.jad", new Integer(7)});
        assertEquals(12, ((String) phone.call("randomToken", new Class[] {int.class}, new Object[] {new Integer(12)})).length());

        // Two PM records joined by ":--:" arrive as one reply, and Delete removes the first. After
        // the restart only Second is left, showing that the inbox was stored along with setting 7.
        phone.call("handleResponse", new Class[] {String.class}, new Object[] {"PM:-:First:-:One:--:PM:-:Second:-:Two"});
        phone.select("Inbox");
        phone.waitFor(31, "Inbox");
        phone.command("Delete");
        phone.waitFor(31, "Inbox");
        phone.command("Back");
        phone.waitFor(1, "Main Menu");
        phone.command("Quit");
        phone.restart();
        phone.waitFor(1, "Main Menu");
        assertEquals("http://example.test/new.jad", setting(phone, 7));
        assertEquals("+10005550101", setting(phone, 2));
        phone.select("Inbox");
        javax.microedition.lcdui.List inbox = (javax.microedition.lcdui.List) phone.waitFor(31, "Inbox");
        assertEquals(1, inbox.size());
        assertEquals("Second", inbox.getString(0));
        assertFalse(phone.hasCommand("Description"));
    }

    static String setting(MidletDriver phone, int n) throws Exception {
        // Calls the MIDlet's getSetting by reflection with the setting's index.
        return (String) phone.call("getSetting", new Class[] {int.class}, new Object[] {new Integer(n)});
    }

    private static void register(MidletDriver phone, String name, String dob) throws Exception {
        phone.type("Name", name);
        phone.type("D.O.B(DDMMYY)", dob);
        phone.command("Register");
    }

    /** A new phone, registered, on the main menu. */
    static MidletDriver registered() throws Exception {
        // Each call starts a new phone, so every test that uses it gets its own registration.
        MidletDriver phone = MidletDriver.start();
        phone.waitFor(10, "Register");
        register(phone, "Ann", "010190");
        phone.waitFor(11, "Registration Complete");
        phone.command("OK");
        phone.waitFor(1, "Main Menu");
        return phone;
    }
}
