/*
 * Stand-in for Flutter's embedding (not served): the EventChannel's EventSink. An event is sent while the
 * session is not closed and is still the active one of channel (its stream relay).
 */
package handlers;

import channel.MessageChannel;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EventSink {
    public final AtomicBoolean closed = new AtomicBoolean(false);
    public final MessageChannel channel;

    public EventSink(MessageChannel channel) {
        this.channel = channel;
    }
}
