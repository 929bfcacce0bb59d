/*
 * Stand-in for the phone's SMS network (javax.wireless.messaging), which MicroEmulator does not have:
 * MicroEmulator opens this class for every sms:// address. Sending prints one line to standard
 * output with the address and the text, and nothing is received.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        // The messaging API also creates binary messages, but here any type other than text
        // throws.
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("Only text messages are sent: " + type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    /**
     * Always 1 here, whatever the text's length, whereas the messaging API counts the segments
     * needed, or gives 0 when the message cannot be sent.
     */
    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("No SMS is received here");
    }

    public void send(Message message) throws IOException {
        String to = message.getAddress();
        if (to == null || to.startsWith("sms://:") || to.equals("sms://")) {
            throw new IOException("No number to send to: " + to);
        }
        System.out.println("SMS " + to + " " + ((TextMessage) message).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    static class Text implements TextMessage {

        private String to;
        private String text;

        public String getAddress() {
            return to;
        }

        public void setAddress(String to) {
            this.to = to;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
