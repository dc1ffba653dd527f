package com.example.skypos;

import android.content.Intent;
import android.os.Bundle;

import com.example.skypos.MPT2.PrintMPT2Class;
import com.example.skypos.MPT2.WorkServiceMPT2;
import com.example.skypos.ZJBT.ZJMain;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Flutter screens print an invoice, given as JSON, by calling printMPT2 or printZJ on this
 * channel; the printer classes answer the call through mainResult.
 */
public class MainActivity extends FlutterActivity
{
    static final String CHANNEL = "com.example.skypos/printer";

    public static MainActivity Instance;
    public static MethodChannel.Result mainResult;

    private PrintMPT2Class printMPT2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Instance = this;
        super.onCreate(savedInstanceState);
        // Registered before the service starts, so that it is told MSG_ALLTHREAD_READY.
        printMPT2 = new PrintMPT2Class(this);
        startService(new Intent(this, WorkServiceMPT2.class));
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine)
    {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    mainResult = result;
                    switch (call.method)
                    {
                        case "printMPT2":
                            printMPT2.deSerializeJsonString((String) call.arguments);
                            printMPT2.TextPrint();
                            break;
                        case "printZJ":
                            // A page of its own for each print, started before it and destroyed
                            // after it, as the printer's screen would be.
                            ZJMain zjMain = new ZJMain(this);
                            zjMain.onPageStart();
                            zjMain.deSerializeJsonString((String) call.arguments);
                            zjMain.ConnectToBTDevice();
                            zjMain.PrintInvoice();
                            zjMain.onPageDestroy();
                            break;
                        default:
                            result.notImplemented();
                    }
                });
    }

    @Override
    protected void onDestroy()
    {
        printMPT2.distructor();
        super.onDestroy();
    }
}
