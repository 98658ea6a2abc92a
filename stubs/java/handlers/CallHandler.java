/*
 * Stand-in for Flutter's embedding (not served): MethodChannel.MethodCallHandler.
 */
package handlers;

import calls.Call;
import replies.Reply;

public interface CallHandler {
    void handleCall(Call call, Reply reply);
}
