/*
 * Drives the MIDlet through MidletDriver against one MallServer, which the class setup starts on a
 * free loopback port. The JVM's HTTP proxy properties are pointed at that port, so the MIDlet's
 * requests to the mall URL land there. Each test begins from StartJobsTest.registered(), so every
 * test has its own freshly registered phone and, once it first reaches the server, its own user
 * id. The server and port are static and shared. Tests that change the proxy or newestVersion put
 * them back in finally blocks, so later tests see the usual server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/*
 * Events, Promotions, E-Coupon, Feedback and Update against the mall server's stand-in,
 * the waiting page, and the replies and failures every request can meet.
 */
public class ServerJobsTest {

    private static MallServer server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MallServer();
        // Port 0 lets the OS pick a free port; start returns the port actually bound, which the
        // proxy settings need.
        port = server.start(0);
        useServerAt(port);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void useServerAt(int port) {
        // Java's HTTP client reads these two properties, so requests for the mall's host are sent
        // to this port instead. The failure test calls this again mid-test to switch servers,
        // relying on the next request picking up the new values.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    public void eventsComeWithAUserIdAndAWelcomeAndOneIsBookmarked() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        phone.select("Events");
        assertEquals("Christmas Carnival", ((List) phone.waitFor(15, "Events")).getString(0));
        assertTrue(StartJobsTest.setting(phone, 4).matches("U\\d+"));
        assertEquals("1", StartJobsTest.setting(phone, 6));
        phone.select("Christmas Carnival");
        phone.waitFor(23, "Description");
        assertTrue(phone.text(), phone.text().contains("Description: Carols, a parade and Santa at the ground floor atrium.\nFree for all ages.")
                && phone.text().contains("Duration: 20/12/2026 to 26/12/2026"));
        phone.command("Bookmark");
        phone.waitFor(17, "Info!");
        assertTrue(phone.text().contains("Item Bookmark!"));
        phone.command("Back");
        phone.waitFor(23, "Description");
        phone.command("Back");
        phone.waitFor(15, "Events");
        phone.command("Back");
        phone.waitFor(1, "Main Menu");
        phone.select("Inbox");
        // The welcome message queued for the new user came back with the events reply, which is
        // why it sits ahead of the bookmarked event.
        List inbox = (List) phone.waitFor(31, "Inbox");
        assertEquals("Welcome", inbox.getString(0));
        assertEquals("Christmas Carnival", inbox.getString(1));
    }

    @Test
    public void aPromotionIsFetchedAndBookmarked() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        phone.select("Promotions");
        phone.waitFor(16, "Promotion");
        phone.select("Bedding Bonanza");
        phone.waitFor(24, "Description");
        assertTrue(phone.text().contains("Buy one quilt, get a pillow free."));
        phone.command("Bookmark");
        phone.waitFor(17, "Info!");
        phone.command("Back");
        phone.waitFor(24, "Description");
    }

    @Test
    public void aCouponIsRedeemedOnceIntoTheInbox() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        for (int i = 0; i < 2; i++) {
            if (i == 0) {
                phone.select("E-Coupon");
            }
            phone.waitFor(7, "Coupon");
            phone.select("RM10 off at Crocs");
            phone.waitFor(30, "Description");
            assertTrue(phone.text().contains("RM10 off any purchase above RM100 at Crocs."));
            phone.command("Redeem");
            phone.waitFor(17, "Info!");
            assertTrue(phone.text(), phone.text().contains(i == 0 ? "Coupon Redeem!" : "This coupon has already been redeemed"));
            phone.command("Back");
        }
        phone.waitFor(7, "Coupon");
        phone.command("Back");
        phone.waitFor(1, "Main Menu");
        phone.select("Inbox");
        // Index 1, because the welcome message from this phone's first request is at index 0.
        assertEquals("RM10 off at Crocs", ((List) phone.waitFor(31, "Inbox")).getString(1));
    }

    @Test
    public void feedbackIsSentWhenBothFieldsAreFilled() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        phone.select("Feedback");
        phone.waitFor(28, "FeedBack");
        phone.type("Title", "Parking");
        phone.command("Send");
        phone.waitFor(17, "Info!");
        assertTrue(phone.text().contains("Please do not leave the field empty!"));
        phone.command("Back");
        phone.waitFor(28, "FeedBack");
        phone.type("Title", "Parking");
        phone.type("Description", "More bays, please");
        int mark = MidletDriver.mark();
        phone.command("Send");
        phone.waitFor(17, "Info!");
        assertTrue(phone.text().contains("Your feedback have been submitted. Thank you."));
        // MallServer runs in this JVM and prints the request field at index 4, which here holds
        // title and description joined by a bar.
        assertTrue(MidletDriver.printedSince(mark).matches("(?s).*FEEDBACK from U\\d+: Parking\\|More bays, please.*"));
    }

    @Test
    public void updateOffersANewerVersionOrSaysThereIsNone() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        phone.select("Update");
        phone.waitFor(8, "Update Midlet");
        assertTrue(phone.text().contains("Version 1.1.0 is out, with new shops and maps.\nDownload it now."));
        int mark = MidletDriver.mark();
        phone.command("Download");
        MidletDriver.waitForRequest(mark, "http://www.mallvendor.example/mymall/ikano.jad");
        phone.command("Back");
        phone.waitFor(1, "Main Menu");
        server.newestVersion = "1.0.0";
        try {
            phone.select("Update");
            phone.waitFor(17, "Info!");
            assertTrue(phone.text().contains("You have the newest version, 1.0.0."));
        } finally {
            server.newestVersion = "1.1.0";
        }
    }

    @Test
    public void aServerThatFailsOrIsSilentIsShownOrCancelled() throws Exception {
        final MidletDriver phone = StartJobsTest.registered();
        // Takes connections and never answers; left open, so that the cancelled request stays unanswered
        ServerSocket silent = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets status 503 with -1 as length, which HttpServer takes as no body.
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        try {
            useServerAt(failing.getAddress().getPort());
            phone.select("Events");
            phone.waitFor(17, "Info!");
            assertTrue(phone.text(), phone.text().contains("The server answered 503"));
            phone.command("Back");
            phone.waitFor(15, "Events");
            phone.command("Back");

            // Once stopped, nothing listens on the proxied port, so the next request cannot
            // connect at all and expects a different message than the 503.
            failing.stop(0);
            phone.waitFor(1, "Main Menu");
            phone.select("Promotions");
            phone.waitFor(17, "Info!");
            assertTrue(phone.text(), phone.text().contains("Unable to reach the server"));
            phone.command("Back");

            // The socket that never answers keeps the next request waiting, so waiting page 22
            // stays up long enough to be tested.
            useServerAt(silent.getLocalPort());
            phone.waitFor(16, "Promotion");
            phone.command("Back");
            phone.waitFor(1, "Main Menu");
            // Setting ctr high before the wait starts lets waitUntil below prove that opening the
            // waiting page resets it low.
            MidletDriver.setField(phone.canvas(), "ctr", new Integer(1000));
            phone.select("E-Coupon");
            phone.waitFor(22, null);
            MidletDriver.waitUntil("the wait restarted", new MidletDriver.Check() {
                public boolean done() throws Exception {
                    return phone.canvasInt("ctr") < 100;
                }
            });
            int width = phone.canvasInt("screenWidth");
            int height = phone.canvasInt("screenHeight");
            // Right after that reset, this touch near the bottom-right corner and the key press
            // both leave the page at 22.
            phone.touch(width - 2, height - 2);
            phone.press(-7);
            assertEquals(22, phone.page());
            // With ctr moved to 361, the same touch ends the wait and returns to the main menu.
            MidletDriver.setField(phone.canvas(), "ctr", new Integer(361));
            phone.touch(width - 2, height - 2);
            phone.waitFor(1, "Main Menu");
        } finally {
            // Restores the shared server even when an assertion fails, since later tests rely on
            // it.
            useServerAt(port);
        }
    }

    @Test
    public void repliesOfUpdateAndErrorShowTheirMessage() throws Exception {
        MidletDriver phone = StartJobsTest.registered();
        // Replies go straight to handleResponse, skipping HTTP. Both the Error and ERROR prefixes
        // must show their message, and each reply lands on page 17, titled Info! in the other
        // tests.
        String[] replies = {"UD:-:1", "UD:-:0", "Error:-:Try again later", "ERROR:-:Unknown request"};
        String[] shown = {"SUCCESS", "FAIL", "Try again later", "Unknown request"};
        for (int i = 0; i < replies.length; i++) {
            phone.call("handleResponse", new Class[] {String.class}, new Object[] {replies[i]});
            phone.waitForText(shown[i]);
            assertEquals(17, phone.page());
        }
    }
}
