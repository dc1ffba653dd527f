// Stand-in for the Flutter engine's DartExecutor (a host, not served here): no Dart runs; it only
// hands out the messenger that method channels are set on.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor
{
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger()
    {
        return binaryMessenger;
    }
}
