/*
 * Drives printMPT2 through the channel against a paired device named MPT-II, then reads
 * ShadowPrinterSocket.printed() to see what it sent. The tests cover the order of the logo raster
 * and the receipt lines, the wrapping of long item names, the discount and change rules for a PINV
 * invoice, and the error codes answered when the link or the print fails.
 */
package com.example.skypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPrinterSocket.class)
public class PrintMPT2ClassTest
{
    private String invoice;
    private MainActivity activity;

    /**
     * Each test relaunches, and Host.start resets the shared paper, so printed() holds only that
     * test's output.
     */
    @Before
    public void start() throws Exception
    {
        invoice = Host.invoice("sample/invoice.json");
        activity = Host.start();
        Host.pair("MPT-II");
    }

    @Test
    public void printsLogoAndReceiptInOrder() throws Exception
    {
        assertEquals("Ok", Host.call(activity, "printMPT2", invoice));

        String printed = ShadowPrinterSocket.printed();
        int at = 0;
        for (String part : new String[]{"[raster 384x192]", "Corner Mart", "Phone #: +971 4 555 0199",
                "PO Box: 12345", "TRN: 100234567800003", "Invoice #: INV-1042",
                "Description               Amount", "Tea                    AED 7.00\n", "2.0 Pcs\n\n",
                "Fresh Milk 1L         AED 12.75\n", "3.0 Btl\n", "Paid Amount: AED 50.0",
                "Change Amount: AED 8.25", "Thank you, please visit again"})
        {
            // Each search starts from the last match, so a part counts only if it comes after the
            // one before it; this checks the order, not just that each part is there.
            at = printed.indexOf(part, at);
            assertTrue(part + " in order in:\n" + printed, at >= 0);
        }
    }

    @Test
    public void wrapsLongNamesShowsOnlyNonZeroDiscountsAndLeavesOutChangeForPINV() throws Exception
    {
        String pinv = invoice.replace("INV-1042", "PINV-77");

        assertEquals("Ok", Host.call(activity, "printMPT2", pinv));

        String printed = ShadowPrinterSocket.printed();
        // The first line holds 17 characters of the name before the amount; each follow-on line
        // starts with its own align, mode and size commands, and the quantity line carries the
        // discount.
        assertTrue(printed, printed.contains("Basmati Rice Prem      AED 22.00\n"
                + "[align 0][mode 0][size 0]ium Long Grain Ex\n"
                + "[align 0][mode 0][size 0]tra Aged 5kg Bag\n"
                + "[align 0][mode 0][size 0]1.0 Bag [D: 2.0]\n"));
        // The tea item has no discount, so its quantity line must show no [D: part.
        assertFalse(printed, printed.contains("Pcs [D:"));
        assertTrue(printed, printed.contains("Outstanding Amount: AED 0.0\n"));
        // With an invoice number that starts with PINV, the outstanding amount line is printed and
        // the change line is left out.
        assertFalse(printed, printed.contains("Change Amount"));
    }

    @Test
    public void failedConnectOrPrintIsAnsweredWithItsError() throws Exception
    {
        ShadowPrinterSocket.switchedOff = true;

        // ShadowPrinterSocket.connect throws while switchedOff is set, so the link never opens and
        // the call is answered with the code Connection Failed !.
        assertEquals("error: Connection Failed !", Host.call(activity, "printMPT2", invoice));

        ShadowPrinterSocket.switchedOff = false;
        // A JSON null in place of the phone string leaves the link working but makes the print
        // itself fail.
        assertEquals("error: Print Failed !",
                Host.call(activity, "printMPT2", invoice.replace("\"+971 4 555 0199\"", "null")));
    }
}
