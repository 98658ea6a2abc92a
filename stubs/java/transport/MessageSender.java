/*
 * Stand-in for Flutter's embedding (not served): the engine side of BinaryMessenger.send (DartMessenger),
 * which hands a message to the Dart UI.
 */
package transport;

import java.nio.ByteBuffer;

public interface MessageSender {
    /** Sends message on channel to the UI; callback is unused by the app (null). */
    void send(String channel, ByteBuffer message, Object callback);
}
