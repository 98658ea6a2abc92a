package org.fenmetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import calls.Call;
import handlers.MethodCodec;
import messaging.Messenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: UiActivity launched, its setup channel ("waaiya/app") called as the UI calls it. */
final class Channel {
    final ActivityController<UiActivity> ui;
    final Messenger messenger;
    /** The state pushes, once listen() was sent. */
    final List<Map<?, ?>> pushes = new ArrayList<>();
    /** Run after each call before its reply is read. */
    Runnable settle = () -> shadowOf(Looper.getMainLooper()).idle();

    Channel() {
        this(new Intent(RuntimeEnvironment.getApplication(), UiActivity.class));
    }

    Channel(Intent intent) {
        ui = Robolectric.buildActivity(UiActivity.class, intent).setup();
        messenger = ui.get().getMessenger();
    }

    /** Listens on "waaiya/state" as the UI does; the pushes are kept. */
    Channel listen() {
        messenger.sender = (transport.MessageSender) (channel, message, callback) ->
                pushes.add((Map<?, ?>) ((List<?>) MethodCodec.INSTANCE.decode(message)).get(0));
        messenger.receive("waaiya/state", MethodCodec.INSTANCE.encodeCall(new Call("listen", null)), reply -> { });
        return this;
    }

    /** Sends one call; reply gets its decoded envelope whenever the app answers. */
    void send(String method, Consumer<List<?>> reply, Object... keysAndValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        messenger.receive("waaiya/app", MethodCodec.INSTANCE.encodeCall(new Call(method, args)),
                answer -> reply.accept((List<?>) MethodCodec.INSTANCE.decode(answer)));
    }

    /** The decoded envelope of one call: [result], [code, message, details], or null when not implemented. */
    List<?> call(String method, Object... keysAndValues) {
        List<List<?>> answer = new ArrayList<>();
        send(method, answer::add, keysAndValues);
        settle.run();
        return answer.get(0);
    }

    Object result(String method, Object... keysAndValues) {
        return call(method, keysAndValues).get(0);
    }

    Map<?, ?> map(String method, Object... keysAndValues) {
        return (Map<?, ?>) result(method, keysAndValues);
    }

    Map<?, ?> state() {
        return map("getState");
    }
}
