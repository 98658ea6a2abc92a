/*
 * Stand-in for Flutter's embedding (not served): FlutterActivity. There is no Flutter engine or Dart UI
 * here: onCreate makes the engine's Messenger and hands it to configureFlutterEngine, and onDestroy hands
 * it to cleanUpFlutterEngine. Messages to the UI are dropped until a UI sets the messenger's sender; the
 * UI's messages come in through Messenger.receive.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import messaging.Messenger;

public class FlutterActivity extends Activity {
    private Messenger messenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new Messenger((channel, message, callback) -> { });
        configureFlutterEngine(messenger);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(messenger);
        super.onDestroy();
    }

    public Messenger getMessenger() {
        return messenger;
    }

    /** The app's channels are set up on messenger here. */
    public void configureFlutterEngine(Messenger messenger) {
    }

    /** Undoes configureFlutterEngine before the activity goes. */
    public void cleanUpFlutterEngine(Messenger messenger) {
    }
}
