/*
 * Stand-in for the WMA (JSR 120) type javax.wireless.messaging.MessageConnection, which no
 * registry serves: the members that GameEngine.sendSms uses.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection that makes and sends messages.
 */
public interface MessageConnection extends Connection {

    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
