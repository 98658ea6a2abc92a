/*
 * Stand-in for Flutter's embedding (not served): the engine's BinaryMessenger (DartExecutor). Channels are
 * kept by name; a message from the UI is handed to the channel registered under its name, and what the app
 * sends to the UI goes out through sender.
 */
package messaging;

import channel.MessageChannel;
import transport.MessageSender;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class Messenger {
    /** The transport.MessageSender that carries messages to the UI. */
    public Object sender;
    private final Map<String, MessageChannel> channels = new ConcurrentHashMap<>();

    public Messenger(MessageSender sender) {
        this.sender = sender;
    }

    /** Messages on name go to handler; a null handler removes the channel. */
    public void register(String name, MessageChannel handler) {
        if (handler == null) {
            channels.remove(name);
        } else {
            channels.put(name, handler);
        }
    }

    /** A message from the UI on name; reply gets the encoded answer, or null when no channel has that name. */
    public void receive(String name, ByteBuffer message, Consumer<ByteBuffer> reply) {
        MessageChannel handler = channels.get(name);
        if (handler == null) {
            reply.accept(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
