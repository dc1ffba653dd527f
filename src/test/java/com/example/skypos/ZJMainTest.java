/*
 * Tests ZJMain both through printZJ on the channel and by calling it directly. The device each
 * test needs is paired with Host.pair. The tests cover the receipt layout with its logo raster,
 * feeds and cut, and the PINV change rule. They also cover each failure path with its toast and
 * error code, and a lost link that reaches ZJMain through BluetoothService's handler. The last two
 * tests check the link around onPageStart and onPageDestroy, and the byte bounds of the static
 * command builders.
 */
package com.example.skypos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.os.Looper;

import com.example.skypos.ZJBT.BluetoothService;
import com.example.skypos.ZJBT.ZJMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterSocket.class)
public class ZJMainTest
{
    private String invoice;
    private MainActivity activity;

    /**
     * No device is paired here, because each test pairs its own name, or a wrong one.
     */
    @Before
    public void start() throws Exception
    {
        invoice = Host.invoice("sample/invoice.json");
        activity = Host.start();
    }

    @Test
    public void printsLogoReceiptFeedsAndCut() throws Exception
    {
        Host.pair("BlueTooth Printer");

        assertEquals("Ok", Host.call(activity, "printZJ", invoice));
        // The channel handler ends each print with onPageDestroy, so the latest BluetoothService
        // is back in STATE_NONE.
        assertEquals(BluetoothService.STATE_NONE, BluetoothService.getBTInstance().getState());

        String printed = ShadowPrinterSocket.printed();
        int at = 0;
        // The ZJ layout is wider than MPT2's: a raster of 576 dots against 384, and 30 name
        // characters before the amount against 17. The receipt ends with feeds of 5 and 20 and
        // then the cut.
        for (String part : new String[]{"[raster 576x288]", "[align 1]Corner Mart", "[align 1]Email: sales@cornermart.example",
                "TRN: 100234567800003\n\nTax Invoice", "[align 0]Invoice #: INV-1042",
                "Description                               Amount", "Tea                                    AED 7.00\n",
                "[align 0]Basmati Rice Premium Long Grai         AED 22.00\n[align 0]n Extra Aged 5kg Bag\n[align 0]1.0 Bag [D: 2.0]\n",
                "[align 2]Total Discount: AED 2.0", "Change Amount: AED 8.25", "[align 1]\nThank you",
                "[feed 5][feed 20][cut 1]"})
        {
            at = printed.indexOf(part, at);
            assertTrue(part + " in order in:\n" + printed, at >= 0);
        }
    }

    @Test
    public void leavesOutChangeForPINV() throws Exception
    {
        Host.pair("BlueTooth Printer");

        assertEquals("Ok", Host.call(activity, "printZJ", invoice.replace("INV-1042", "PINV-77")));

        String printed = ShadowPrinterSocket.printed();
        assertTrue(printed, printed.contains("Outstanding Amount: AED 0.0\n"));
        assertFalse(printed, printed.contains("Change Amount"));
    }

    @Test
    public void failedConnectOrPrintIsToldAndAnswered() throws Exception
    {
        Host.pair("Office Printer");

        // No paired device has the name that ZJMain looks for, so it shows a No Device Found toast
        // and answers Connection Failed !.
        assertEquals("error: Connection Failed !", Host.call(activity, "printZJ", invoice));
        assertEquals("No Device Found", ShadowToast.getTextOfLatestToast());

        // A printer with the right name that lists no service UUIDs still fails to connect.
        shadowOf(Host.pair("BlueTooth Printer")).setUuids(null);
        assertEquals("error: Connection Failed !", Host.call(activity, "printZJ", invoice));

        Host.pair("BlueTooth Printer");
        assertEquals("error: Print Failed !",
                Host.call(activity, "printZJ", invoice.replace("\"+971 4 555 0199\"", "null")));

        // Only the toast is checked here, not the answer.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host.call(activity, "printZJ", invoice);
        assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lostLinkIsToldAndSetsHasErrorUntilAReconnect() throws Exception
    {
        Host.pair("BlueTooth Printer");
        ZJMain zjMain = new ZJMain(activity);
        zjMain.ConnectToBTDevice();

        // Closing the input feeder makes the ConnectedThread's read return -1. stop() did not ask
        // for this end, so the thread sets STATE_NONE and posts MESSAGE_CONNECTION_LOST, which
        // reaches ZJMain only when the main looper is idled.
        shadowOf(zjMain.mmsSocket).getInputStreamFeeder().close();
        // The loop waits up to 500 rounds of 10 ms, about five seconds.
        for (int i = 0; i < 500 && !zjMain.hasError; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
        assertTrue(zjMain.hasError);

        // A new connect clears hasError.
        zjMain.ConnectToBTDevice();
        assertFalse(zjMain.hasError);
    }

    @Test
    public void pageStartSwitchesBluetoothOnAndPageDestroyStopsTheLinkAndItsPrints() throws Exception
    {
        Host.pair("BlueTooth Printer");
        // Bluetooth is switched off first, so that the next step shows onPageStart switching it
        // back on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ZJMain zjMain = new ZJMain(activity);

        zjMain.onPageStart();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        zjMain.ConnectToBTDevice();
        assertEquals(BluetoothService.STATE_CONNECTED, BluetoothService.getBTInstance().getState());
        zjMain.onPageDestroy();
        assertEquals(BluetoothService.STATE_NONE, BluetoothService.getBTInstance().getState());
        // onPageDestroy also closes ZJMain's own socket, not only the service's link.
        assertFalse(zjMain.mmsSocket.isConnected());

        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // PrintInvoice answers through mainResult, which is set by hand here because this call
        // does not go through the channel.
        MainActivity.mainResult = Host.answersTo(answers);
        zjMain.deSerializeJsonString(invoice);
        zjMain.PrintInvoice();
        assertEquals("error: Connection Failed !", answers.poll());
    }

    @Test
    public void commandsKeepTheirBoundsAndTheLogoItsRasterSize()
    {
        // The argument has to fit in one byte: -1 and 256 give null, and 255 gives ESC J followed
        // by 0xFF.
        assertNull(ZJMain.POS_Set_PrtAndFeedPaper(-1));
        assertNull(ZJMain.POS_Set_PrtAndFeedPaper(256));
        assertArrayEquals(new byte[]{0x1B, 0x4A, (byte) 255}, ZJMain.POS_Set_PrtAndFeedPaper(255));
        assertNull(ZJMain.POS_Set_Cut(256));

        // Each result is the 8-byte GS v 0 header plus 72 bytes (576 dots) per row. A width of 570
        // rounds up to 576, so 100x50 becomes 576 wide and 50*576/100 = 288 rows; 576x10 stays as
        // it is, giving 8 + 720 bytes.
        byte[] scaled = ZJMain.POS_PrintBMP(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 570, 0);
        assertEquals(8 + 72 * 288, scaled.length);
        byte[] asIs = ZJMain.POS_PrintBMP(Bitmap.createBitmap(576, 10, Bitmap.Config.ARGB_8888), 576, 0);
        assertEquals(8 + 72 * 10, asIs.length);
    }
}
