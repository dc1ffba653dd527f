// Stand-in for the Flutter engine's BinaryMessenger (a host, not served here). Messages are not
// encoded: send delivers a method call to the channel's handler as the Dart side would.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger
{
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler)
    {
        handlers.put(channel, handler);
    }

    /**
     * What the Dart side does with invokeMethod: a channel without a handler answers
     * notImplemented, and a handler that throws answers error("error", ...), as in Flutter.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result)
    {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
        {
            result.notImplemented();
            return;
        }
        try
        {
            handler.onMethodCall(call, result);
        }
        catch (RuntimeException e)
        {
            result.error("error", e.getMessage(), null);
        }
    }
}
