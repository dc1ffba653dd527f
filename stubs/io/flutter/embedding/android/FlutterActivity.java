// Stand-in for the Flutter engine's FlutterActivity (a host, not served here): no Dart and no
// rendering, only what MainActivity uses. Like the real one, onCreate makes the engine and hands
// it to configureFlutterEngine.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity
{
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine)
    {
    }

    /** The engine that the Dart side talks through. */
    public FlutterEngine getFlutterEngine()
    {
        return flutterEngine;
    }
}
