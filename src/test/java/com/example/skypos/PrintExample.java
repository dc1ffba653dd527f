package com.example.skypos;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app under Robolectric, pairs a printer, sends one print call with the
 * invoice file of -Dinvoice to the printer of -Dprinter (MPT2 or ZJ), and shows what the printer
 * received and the answer. -Dpaired names the paired device instead of the one the printer class
 * looks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterSocket.class)
public class PrintExample
{
    @Test
    public void print() throws Exception
    {
        boolean zj = "ZJ".equalsIgnoreCase(System.getProperty("printer", "MPT2"));
        String invoice = Host.invoice(System.getProperty("invoice", "sample/invoice.json"));

        MainActivity activity = Host.start();
        Host.pair(System.getProperty("paired", zj ? "BlueTooth Printer" : "MPT-II"));
        String answer = Host.call(activity, zj ? "printZJ" : "printMPT2", invoice);

        System.out.println("---- the printer received ----");
        System.out.println(ShadowPrinterSocket.printed());
        System.out.println("---- end ----");
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Answer: " + answer);
    }
}
