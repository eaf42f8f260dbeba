/*
 * Stand-in for the WMA (JSR 120) type javax.wireless.messaging.Message, which no registry
 * serves: the members that GameEngine.sendSms uses.
 */
package javax.wireless.messaging;

/**
 * A message that a MessageConnection sends.
 */
public interface Message {
}
