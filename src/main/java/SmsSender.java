import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/*
 * Sends a text SMS through the Wireless Messaging API.
 */
final class SmsSender {

    private String port;
    String message = "";

    public SmsSender(String port) {
        this.port = port;
    }

    // Mode 0 sends an ordinary text for the phone's inbox; any other mode sends to the application port
    public boolean send(String number, int mode) {
        String address = "sms://" + number;
        if (mode != 0) {
            address += ":" + port;
        }
        MessageConnection connection = null;
        boolean sent = false;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            sms.setAddress(address);
            sms.setPayloadText(message);
            connection.send(sms);
            sent = true;
        } catch (Exception e) {
            System.out.println("Unable to send SMS to " + number + " " + e);
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {
            }
        }
        return sent;
    }
}
