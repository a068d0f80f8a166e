/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no registry serves:
 * only what the game's SmsSender calls. See README, "stubs/".
 */
package javax.wireless.messaging;

public interface Message {
}
