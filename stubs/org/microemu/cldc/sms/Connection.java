/*
 * Stand-in for the phone network behind "sms://" URLs. MicroEmulator loads this class for that
 * scheme; it opens for any number (a URL with none has no connection), and send prints the
 * number and the text on one line of standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // name is the whole URL, e.g. "sms://5550100".
        this.number = name.substring(name.indexOf("//") + 2);
        if (this.number.length() == 0) {
            throw new ConnectionNotFoundException("no number");
        }
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        System.out.println("SMS to " + this.number + ": " + ((Text) msg).text);
    }

    public void close() {
        this.number = null;
    }

    /**
     * A text message as the network carries it.
     */
    static final class Text implements TextMessage {

        String text;

        public void setPayloadText(String data) {
            this.text = data;
        }
    }
}
