/*
 * Stand-in for Flutter's embedding (not served): EventChannel.StreamHandler. onListen starts a stream of
 * events to the UI through session; onCancel ends it.
 */
package handlers;

public interface StreamHandler {
    void onListen(Object arguments, EventSink session);

    void onCancel(Object arguments);
}
