package com.example.skypos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.example.skypos.MPT2.PrintMPT2Class;
import com.example.skypos.MPT2.WorkServiceMPT2;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The hosts' part, for the example and the tests: Android's start, a paired printer, the Dart side's calls. */
final class Host
{
    private Host()
    {
    }

    static String invoice(String path) throws IOException
    {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Launches the app from its launch intent and creates and starts the service it asked for. */
    static MainActivity start() throws Exception
    {
        // A new process: no link left open, hasError as the class starts it.
        ShadowPrinterSocket.reset();
        PrintMPT2Class.hasError = false;

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(
                Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                .create().startCommand(0, 1);
        for (int i = 0; i < 500 && WorkServiceMPT2.workThread.workHandler == null; i++) Thread.sleep(10);
        return (MainActivity) activity;
    }

    /** Pairs one printer of this name that offers the serial-port service. */
    static BluetoothDevice pair(String name)
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /**
     * Delivers one call on the app's channel as the Dart side would and waits for its answer:
     * the success value, "error: " and the code, or "notImplemented".
     */
    static String call(MainActivity activity, String method, Object arguments) throws InterruptedException
    {
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(MainActivity.CHANNEL,
                new MethodCall(method, arguments), answersTo(answers));
        String answer = answers.poll(10, TimeUnit.SECONDS);
        // Results from the work thread reach the app's handlers on the main looper, here only
        // after the answer, as on a busy main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return answer == null ? "no answer" : answer;
    }

    /** The Dart side's end of a call: puts each answer on answers, written as call returns it. */
    static MethodChannel.Result answersTo(BlockingQueue<String> answers)
    {
        return new MethodChannel.Result()
        {
            public void success(Object result)
            {
                answers.add(String.valueOf(result));
            }

            public void error(String errorCode, String errorMessage, Object errorDetails)
            {
                answers.add("error: " + errorCode);
            }

            public void notImplemented()
            {
                answers.add("notImplemented");
            }
        };
    }
}
