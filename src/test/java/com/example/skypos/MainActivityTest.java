/*
 * Checks three things. Host.start readies the MPT2 work thread. A handler that was registered
 * before the start is told MSG_ALLTHREAD_READY, and told nothing else. A channel method that
 * MainActivity does not know is answered notImplemented.
 */
package com.example.skypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.skypos.MPT2.PrintMPT2Class;
import com.example.skypos.MPT2.WorkServiceMPT2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterSocket.class)
public class MainActivityTest
{
    @Test
    public void startReadiesTheWorkThreadAndListensOnTheChannel() throws Exception
    {
        List<Integer> told = new ArrayList<>();
        Handler registered = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                told.add(msg.what);
            }
        };
        // The handler has to be registered before Host.start, since the ready message is sent
        // while the service starts; removing it right after keeps later messages out of told.
        WorkServiceMPT2.addHandler(registered);

        MainActivity activity = Host.start();
        WorkServiceMPT2.delHandler(registered);

        assertNotNull(WorkServiceMPT2.workThread.workHandler);
        assertEquals(List.of(PrintMPT2Class.MSG_ALLTHREAD_READY), told);
        // No case of the channel's switch matches openDrawer, so the default branch answers
        // notImplemented, which Host.call returns as that word.
        assertEquals("notImplemented", Host.call(activity, "openDrawer", null));
    }
}
