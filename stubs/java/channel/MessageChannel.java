/*
 * Stand-in for Flutter's embedding (not served). One class plays the three shapes the app's code reads
 * through these fields: a MethodChannel, an EventChannel, and the EventChannel's stream relay (its
 * incoming stream-request handler).
 */
package channel;

import calls.Call;
import handlers.CallHandler;
import handlers.EventSink;
import handlers.MethodCodec;
import handlers.StreamHandler;
import messaging.Messenger;
import replies.Reply;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class MessageChannel {
    /** The Messenger; for a stream relay, its StreamHandler. */
    public final Object messenger;
    /** The channel name; for a stream relay, the AtomicReference to its active EventSink. */
    public final Object name;
    /** The MethodCodec; for a stream relay, its event channel. */
    public final Object codec;
    private CallHandler handler;

    /** A method channel; kind is not used. */
    public MessageChannel(Messenger messenger, String name, MethodCodec codec, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** An event channel. */
    public MessageChannel(Messenger messenger, String name) {
        this(messenger, name, MethodCodec.INSTANCE, 0);
    }

    /** The stream relay of the event channel events, serving streamHandler. */
    public MessageChannel(MessageChannel events, Object streamHandler) {
        this.messenger = streamHandler;
        this.name = new AtomicReference<EventSink>();
        this.codec = events;
    }

    /** Method calls on this channel go to handler; null detaches it. */
    public void attach(CallHandler handler) {
        this.handler = handler;
        ((Messenger) messenger).register((String) name, handler == null ? null : this);
    }

    /** A message from the UI for this channel (or relay); reply gets the encoded answer. */
    public void onMessage(ByteBuffer message, Consumer<ByteBuffer> reply) {
        if (codec instanceof MessageChannel) {
            onStreamRequest(message, reply);
            return;
        }
        MethodCodec encoder = (MethodCodec) codec;
        Call call;
        try {
            call = encoder.decodeCall(message);
        } catch (RuntimeException e) {
            reply.accept(encoder.encodeError("error", e.getMessage(), null));
            return;
        }
        try {
            handler.handleCall(call, new Reply() {
                @Override
                public void reply(Object result) {
                    reply.accept(encoder.encode(result));
                }

                @Override
                public void error(Object details, String code, String text) {
                    reply.accept(encoder.encodeError(code, text, details));
                }

                @Override
                public void notFound() {
                    reply.accept(null);
                }
            });
        } catch (RuntimeException e) {
            reply.accept(encoder.encodeError("error", e.getMessage(), String.valueOf(e)));
        }
    }

    @SuppressWarnings("unchecked")
    private void onStreamRequest(ByteBuffer message, Consumer<ByteBuffer> reply) {
        AtomicReference<EventSink> active = (AtomicReference<EventSink>) name;
        StreamHandler streamHandler = (StreamHandler) messenger;
        MethodCodec encoder = (MethodCodec) ((MessageChannel) codec).codec;
        Call call;
        try {
            call = encoder.decodeCall(message);
        } catch (RuntimeException e) {
            reply.accept(encoder.encodeError("error", e.getMessage(), null));
            return;
        }
        if ("listen".equals(call.method)) {
            EventSink session = new EventSink(this);
            // A new listen replaces the active stream, which is cancelled first.
            if (active.getAndSet(session) != null) {
                streamHandler.onCancel(null);
            }
            try {
                streamHandler.onListen(call.arguments, session);
                reply.accept(encoder.encode(null));
            } catch (RuntimeException e) {
                active.set(null);
                reply.accept(encoder.encodeError("error", e.getMessage(), null));
            }
        } else if ("cancel".equals(call.method)) {
            if (active.getAndSet(null) != null) {
                streamHandler.onCancel(call.arguments);
                reply.accept(encoder.encode(null));
            } else {
                reply.accept(encoder.encodeError("error", "No active stream to cancel", null));
            }
        } else {
            reply.accept(null);
        }
    }
}
