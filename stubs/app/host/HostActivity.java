// Stand-in for Flutter's activity (FlutterActivity): during onCreate it creates the engine and hands
// it to the activity through configureFlutterEngine. The engine is kept in flutterEngine, where the
// Dart side (the example or a test) reaches the registered channels.
package app.host;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class HostActivity extends Activity {
    public FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here; FlutterActivity's default registers the generated plugins on the engine.
     */
    public void configureFlutterEngine(FlutterEngine engine) {
    }
}
