/*
 * Takes the canvas's static pendingRequest, posts it as UTF-8 text to the URL held in setting 1,
 * and passes the reply text to canvas.handleResponse on the display's event thread. Every path
 * ends in exactly one handleResponse call: a non-200 status or any exception turns into an
 * "ERROR:-:" string instead of a reply body. The thread also resets canvas.ctr, the counter
 * AnimationTask raises on each tick, so that count starts from zero for this request.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/*
 * Posts the pending request to the mall server (setting 1) and hands the reply to the canvas.
 */
final class LoadComponent extends Thread {

    private final MallCanvas canvas;

    public LoadComponent(MallCanvas canvas) {
        this.canvas = canvas;
    }

    public void run() {
        canvas.ctr = 0;
        String request = MallCanvas.pendingRequest;
        // Emptied as soon as it is read, so a later LoadComponent does not post the same request
        // again.
        MallCanvas.pendingRequest = "";
        String reply;
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(canvas.getSetting(1));
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            byte[] body = request.getBytes("UTF-8");
            OutputStream out = connection.openOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            // The body of a non-200 reply is not read; only the status code and message reach the
            // canvas.
            if (status != HttpConnection.HTTP_OK) {
                reply = "ERROR:-:The server answered " + status + " " + connection.getResponseMessage();
            } else {
                InputStream in = connection.openInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int c;
                // Collects every byte before decoding, so a multi-byte UTF-8 character is never
                // split between reads.
                while ((c = in.read()) != -1) {
                    bytes.write(c);
                }
                in.close();
                reply = new String(bytes.toByteArray(), "UTF-8");
            }
        } catch (Exception e) {
            // Covers a failed open, write or read alike, so the waiting page always gets an
            // answer.
            reply = "ERROR:-:Unable to reach the server: " + e;
        }
        // Runs on success and on failure; an error while closing is dropped because the reply is
        // already fixed.
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        final String answer = reply;
        // After the event that showed the waiting page has ended, so that its page is not written last
        canvas.midlet.display.callSerially(new Runnable() {
            public void run() {
                canvas.handleResponse(answer);
            }
        });
    }
}
