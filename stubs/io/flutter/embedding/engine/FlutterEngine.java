// Stand-in for the Flutter engine (a host, not served here): it only carries the DartExecutor.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine
{
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor()
    {
        return dartExecutor;
    }
}
