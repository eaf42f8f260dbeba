/*
 * Stand-in for the WMA (JSR 120) type javax.wireless.messaging.TextMessage, which no registry
 * serves: the members that GameEngine.sendSms uses.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {

    public void setPayloadText(String data);
}
