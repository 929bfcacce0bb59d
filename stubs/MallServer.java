/*
 * Stand-in for the mall's server (setting 1, http://www.mallvendor.example/mobile/index.php), which
 * cannot be reached from here. It answers the MIDlet's POSTs to /mobile/index.php from the events,
 * promotions and coupons it holds below, remembers redemptions, prints feedback, compares versions,
 * gives a user id to a phone that has none and keeps a welcome message for it.
 *
 * Start: java -cp target/test-classes MallServer PORT (listens on 127.0.0.1); the MIDlet reaches it
 * with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs a small HTTP server on a loopback port that answers POST requests to one path, so start
 * must be called before stop, and any other method gets status 405. Each request body is split on
 * ":-:" into a kind, the mall id, a user id and further fields; an unknown kind, a wrong field
 * count or another mall id yields an ERROR record. A blank user id is given a fresh number, a
 * setup record and a welcome message queued in that user's mailbox. Replies join their records and
 * any queued mailbox messages with ":--:", empty the mailbox and turn newlines into backslash-n.
 * Answering is synchronized because the user counter, redemptions and mailboxes are shared across
 * requests.
 */
public class MallServer {

    static final String MALL = "ikano";
    static final String URL = "http://www.mallvendor.example/mobile/index.php";
    static final String SMS_NUMBER = "+10005550101";
    static final String JAD = "http://www.mallvendor.example/mymall/ikano.jad";
    static final String BB_JAD = "http://www.mallvendor.example/mymall/bb/ikano.jad";
    static final String CHANNEL = "1";

    // title, description, from, to
    static final String[][] EVENTS = {
        {"Christmas Carnival", "Carols, a parade and Santa at the ground floor atrium.\nFree for all ages.", "20/12/2026", "26/12/2026"},
        {"Kids Art Workshop", "Painting and crafts for children aged 5 to 12 on the first floor.", "02/01/2027", "03/01/2027"},
    };
    // id, shop, title, description, from, to
    static final String[][] PROMOTIONS = {
        {"P100", "Padini Concept Store", "Year End Sale", "Up to 50% off selected men's wear.", "15/12/2026", "31/12/2026"},
        {"P200", "Aussino", "Bedding Bonanza", "Buy one quilt, get a pillow free.", "01/12/2026", "15/01/2027"},
    };
    // code, value, title, description, from, to
    static final String[][] COUPONS = {
        {"C10", "10", "RM10 off at Crocs", "RM10 off any purchase above RM100 at Crocs.", "01/12/2026", "31/01/2027"},
        {"C20", "5", "Free Coffee", "A free coffee at Justlife with any meal.", "01/12/2026", "31/12/2026"},
    };

    String newestVersion = "1.1.0";
    private int nextUser = 1001;
    private final Set redeemed = new HashSet();
    private final Map mailboxes = new HashMap();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new MallServer().start(Integer.parseInt(args[0]));
        System.out.println("Mall server stand-in on 127.0.0.1:" + port);
    }

    /** Listens on the loopback port given (0: any free one) and returns it. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile/index.php", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] reply;
        int status = 200;
        if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            reply = "POST only".getBytes("UTF-8");
        } else {
            String request = new String(readAll(exchange.getRequestBody()), "UTF-8");
            try {
                reply = answer(request).getBytes("UTF-8");
            } catch (RuntimeException e) {
                reply = "ERROR:-:The server could not read the request".getBytes("UTF-8");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** The reply to one request: its records joined by ":--:". */
    synchronized String answer(String request) {
        String[] field = request.split(":-:", -1);
        String kind = field[0];
        int wanted = kind.equals("EU") || kind.equals("P2U") || kind.equals("E2C") ? 4
                : kind.equals("FB") || kind.equals("UM") ? 5
                : kind.equals("PDU") || kind.equals("EDC") || kind.equals("ERC") ? 6 : -1;
        if (wanted < 0) {
            return "ERROR:-:Unknown request " + kind;
        }
        if (field.length != wanted || !field[1].equals(MALL)) {
            return "ERROR:-:The server could not read the request";
        }
        List records = new ArrayList();
        String user = field[2];
        if (user.equals("")) {
            user = "U" + nextUser++;
            records.add(join(new String[] {"SU", URL, SMS_NUMBER, user, JAD, CHANNEL, BB_JAD}));
            mailbox(user).add(join(new String[] {"PM", "Welcome", "Your user id is " + user + ". Enjoy your visit!"}));
        }
        if (kind.equals("EU")) {
            for (int i = 0; i < EVENTS.length; i++) {
                records.add("EU:-:" + join(EVENTS[i]));
            }
        } else if (kind.equals("P2U")) {
            for (int i = 0; i < PROMOTIONS.length; i++) {
                records.add(join(new String[] {"P2U", PROMOTIONS[i][2], PROMOTIONS[i][0], PROMOTIONS[i][1]}));
            }
        } else if (kind.equals("E2C")) {
            for (int i = 0; i < COUPONS.length; i++) {
                records.add(join(new String[] {"E2C", COUPONS[i][2], COUPONS[i][0], COUPONS[i][1]}));
            }
        } else if (kind.equals("FB")) {
            System.out.println("FEEDBACK from " + user + ": " + field[4]);
            records.add("FB");
        } else if (kind.equals("UM")) {
            if (compareVersions(field[4], newestVersion) < 0) {
                records.add("UM:-:1:-:Version " + newestVersion + " is out, with new shops and maps.\nDownload it now.");
            } else {
                records.add("NU:-:You have the newest version, " + field[4] + ".");
            }
        } else {
            String[][] table = kind.equals("PDU") ? PROMOTIONS : COUPONS;
            String[] item = null;
            for (int i = 0; i < table.length; i++) {
                if (table[i][0].equals(field[4]) && table[i][1].equals(field[5])) {
                    item = table[i];
                }
            }
            if (item == null) {
                records.add(kind.equals("ERC") ? "ERC:-:0:-:No such coupon" : "ERROR:-:No such " + (kind.equals("PDU") ? "promotion" : "coupon"));
            } else if (!kind.equals("ERC")) {
                records.add(join(new String[] {kind, item[2], item[3], item[4], item[5]}));
            } else if (redeemed.add(user + " " + item[0])) {
                records.add("ERC:-:1");
            } else {
                records.add("ERC:-:0:-:This coupon has already been redeemed");
            }
        }
        records.addAll(mailbox(user));
        mailbox(user).clear();
        StringBuffer reply = new StringBuffer();
        for (int i = 0; i < records.size(); i++) {
            reply.append(i == 0 ? "" : ":--:").append(records.get(i));
        }
        return reply.toString().replace("\n", "\\n");
    }

    private List mailbox(String user) {
        if (!mailboxes.containsKey(user)) {
            mailboxes.put(user, new ArrayList());
        }
        return (List) mailboxes.get(user);
    }

    private static String join(String[] fields) {
        return String.join(":-:", fields);
    }

    /** Negative when version a is older than b, by their dotted numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
            if (p != q) {
                return p - q;
            }
        }
        return 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
