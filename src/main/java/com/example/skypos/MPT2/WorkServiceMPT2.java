/*
 * Android service that creates and starts the one printer work thread and relays its replies.
 * Every message reaching its MHandler is copied to each handler in targetsHandler, which is how
 * PrintMPT2Class instances hear connect and print results. The service must be created before
 * PrintMPT2Class uses workThread.
 */
package com.example.skypos.MPT2;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 后台service,创建打印工作线程并向已添加的handler转发消息
 */
public class WorkServiceMPT2 extends Service
{
    /**
     * Static so PrintMPT2Class reaches the work thread directly; null until onCreate runs and
     * again after onDestroy.
     */
    public static PrintMPT2Class.WorkThread         workThread                      = null;
    private static Handler                          mHandler                        = null;
    private static List<Handler>                    targetsHandler;

    static
    {
        targetsHandler = new ArrayList<Handler>(5);
    }

    static class MHandler extends Handler
    {
        WeakReference<WorkServiceMPT2> mService;

        MHandler(WorkServiceMPT2 service)
        {
            mService = new WeakReference<WorkServiceMPT2>(service);
        }

        @Override
        public void handleMessage(Message msg)
        {
            WorkServiceMPT2.notifyHandlers(msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate()
    {
        mHandler    = new MHandler(this);
        // An outer instance is needed to construct the inner WorkThread, whose replies go to this
        // service's handler.
        PrintMPT2Class printMptClass = new PrintMPT2Class();
        workThread  = printMptClass.new WorkThread(mHandler);

        workThread.start();

        Log.v("WorkServiceMPT2", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v("WorkServiceMPT2", "onStartCommand");
        Message msg = Message.obtain();
        msg.what = PrintMPT2Class.MSG_ALLTHREAD_READY;
        // PrintMPT2Class.MHandler has no case for this message.
        notifyHandlers(msg);
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        workThread = null;
        Log.v("DrawerService", "onDestroy");
    }

    /**
     * 添加handler
     */
    public static void addHandler(Handler handler)
    {
        // Duplicates are ignored, so each handler gets one copy per message.
        if (!targetsHandler.contains(handler))
        {
            targetsHandler.add(handler);
        }
    }

    /**
     * 删除handler
     */
    public static void delHandler(Handler handler)
    {
        if (targetsHandler.contains(handler))
        {
            targetsHandler.remove(handler);
        }
    }

    /**
     * 通知所有handler
     */
    public static void notifyHandlers(Message msg)
    {
        Message copy;
        for (int i = 0; i < targetsHandler.size(); i++)
        {
            // Each target gets its own copy, because one Message cannot be queued to several
            // handlers.
            copy = Message.obtain(msg);
            targetsHandler.get(i).sendMessage(copy);
        }
    }
}
