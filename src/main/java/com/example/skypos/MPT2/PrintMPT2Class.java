/*
 * Drives a Bluetooth receipt printer: it picks a bonded device whose name contains "MPT", opens it
 * on a background looper thread, and prints the invoice held in the static printInvoiceModel as
 * 32-character text lines after an optional logo. Callers post Messages through
 * WorkThread.connectBt or handleCmd. WorkHandler runs them one at a time in queue order on that
 * thread, writes through the shared static Pos and BTPrinting objects, and replies to
 * targetHandler. WorkServiceMPT2 copies those replies to each registered MHandler, which records
 * the connect outcome in hasError. A caller fills the model with deSerializeJsonString and then
 * calls TextPrint, which queues a connect when the printer is not open, then the logo, then the
 * receipt.
 */
package com.example.skypos.MPT2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.example.skypos.MainActivity;
import com.example.skypos.models.PrintInvoiceItemsModel;
import com.example.skypos.models.PrintInvoiceModel;
import com.google.gson.Gson;
import com.lvrenyang.io.BTPrinting;
import com.lvrenyang.io.Pos;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Most print state lives in statics shared by the caller's thread, the work thread and the
 * handlers; an instance adds only mmDevice and the sample text.
 */
public class PrintMPT2Class
{
    /**
     * Written on the work thread as soon as a connect returns, again by MHandler when its result
     * arrives, and set by ConnectToBTPrinter when it cannot ask for a connect; read by
     * printInvoice on the work thread. It is true when the last attempt failed.
     */
    public  static volatile boolean           hasError = false;
    /**
     * Read by printInvoice and ImagePrint when the work thread handles their commands;
     * deSerializeJsonString replaces it, and until then the instance created here is the one
     * printed.
     */
    public static PrintInvoiceModel         printInvoiceModel = new PrintInvoiceModel();
    String                                  strEnglish  = "~!@#$%^&*()_+`[]{}\\|;',./:\"<>?1234567890-=abcdefghijklmnopqrstuvwxyz\n";
    /**
     * Each command id has a result id one higher: CMD_POS_WRITE 100100 is answered as
     * CMD_POS_WRITERESULT 100101. WorkHandler switches on the command ids and MHandler on the
     * result ids.
     */
    public static final int                 CMD_POS_WRITE                   = 100100;
    public static final int                 CMD_POS_WRITERESULT             = 100101;
    public static final int                 CMD_POS_PRINTPICTURE            = 100108;
    public static final int                 CMD_POS_PRINTPICTURERESULT      = 100109;
    public static final int                 CMD_POS_STEXTOUT                = 100110;
    public static final int                 CMD_POS_STEXTOUTRESULT          = 100111;
    public static final int                 CMD_POS_SALIGN                  = 100112;
    public static final int                 CMD_POS_SALIGNRESULT            = 100113;
    public static final int                 CMD_POS_SETCHARSETANDCODEPAGE   = 100118;

    /**
     * connectBt sends the connect request, and the reply carries arg1 1 on success or 0 on
     * failure; the service broadcasts MSG_ALLTHREAD_READY on each start command.
     */
    public static final int                 MSG_WORKTHREAD_HANDLER_CONNECTBT            = 100004;
    public static final int                 MSG_WORKTHREAD_SEND_CONNECTBTRESULT         = 100005;
    public static final int                 MSG_ALLTHREAD_READY                         = 100300;

    /**
     * Bundle keys shared by whoever sends a command and WorkHandler. printInvoice reads INTPARA1
     * to INTPARA5 as width times, height times, font type, font style and feed value, and a key
     * that was never put reads as 0.
     */
    public  static  final String            PARCE1                  = "parce1";
    public  static  final String            STRPARA1                = "strpara1";
    public  static  final String            STRPARA2                = "strpara2";
    public  static  final String            BYTESPARA1              = "bytespara1";
    public  static  final String            INTPARA1                = "intpara1";
    public  static  final String            INTPARA2                = "intpara2";
    public  static  final String            INTPARA3                = "intpara3";
    public  static  final String            INTPARA4                = "intpara4";
    public  static  final String            INTPARA5                = "intpara5";

    /**
     * Static, so the handler of the most recently built instance replaces the reference stored
     * here.
     */
    public  static Handler                  mHandler = null;
    /**
     * Set only by the Context constructor and passed to bt.Open on the work thread, so that
     * constructor must run before any connect.
     */
    public  static Context                  mContext;
    /**
     * Set by the WorkThread constructor to the service's handler; every WorkHandler reply goes
     * here and is then copied to each registered handler.
     */
    public  static   Handler                targetHandler;
    BluetoothDevice mmDevice;

    /**
     * pos is replaced by each new WorkThread, but bt is created once and kept, so IsConnected
     * reports the same link across work threads; pos.Set(bt) binds the two before a connect.
     */
    static Pos                              pos;
    private static BTPrinting bt;

    /**
     * A single looper thread runs every printer command, so commands execute one at a time in the
     * order they were posted.
     */
    public class WorkThread extends Thread
    {
        private final String            TAG              = "WorkThread";
        public Handler                  workHandler      = null;
        private Looper                  mLooper          = null;
        private boolean                 threadInitOK     = false;
        private boolean                 isConnecting     = false;

        /**
         * Only stores references. The looper and handler exist only after start() has run run(),
         * so commands sent before that are dropped.
         */
        public  WorkThread(Handler target)
        {
            this.threadInitOK   = false;
            targetHandler       = target;
            pos                 = new Pos();

            if (bt == null)
            {
                bt = new BTPrinting();
            }
        }

        public void run()
        {
            // prepare must come before WorkHandler is created, because a Handler built with no
            // looper argument binds to the current thread's looper; loop() then blocks and
            // dispatches messages.
            Looper.prepare();
            mLooper = Looper.myLooper();
            if (mLooper == null)
            {
                Log.v(TAG, "mLooper is null pointer");
            } else
            {
                Log.v(TAG, "mLooper is valid");
            }
            workHandler     = new WorkHandler();
            threadInitOK    = true;
            Looper.loop();
        }

        /**
         * Posts cmd with its bundle to the work thread. If run() has not created the handler yet,
         * the command is only logged and lost, and no result message follows.
         */
        public void handleCmd(int cmd, Bundle bundle)
        {
            if (workHandler == null || mLooper == null)
            {
                if (workHandler == null)
                {
                    Log.v(TAG, "workHandler is null pointer");
                }
                if (mLooper == null)
                {
                    Log.v(TAG, "mLooper is null pointer");
                }
            }
            else
            {
                Message msg = workHandler.obtainMessage(cmd);
                msg.setData(bundle);
                workHandler.sendMessage(msg);
            }
        }

        /**
         * Queues a connect to btAdr. The work thread opens it and replies with
         * MSG_WORKTHREAD_SEND_CONNECTBTRESULT, and the request is dropped the same way as in
         * handleCmd if the thread has not started.
         */
        public void  connectBt(String btAdr)
        {
            if (workHandler != null && mLooper != null)
            {
                Message msg = workHandler.obtainMessage(MSG_WORKTHREAD_HANDLER_CONNECTBT);
                msg.obj = btAdr;
                workHandler.sendMessage(msg);
            }
            else
            {
                if (workHandler == null)
                {
                    Log.v(TAG, "workHandler is null pointer");
                }
                if (mLooper == null)
                {
                    Log.v(TAG, "mLooper is null pointer");
                }

            }
        }

        /**
         * Reads bt straight from the calling thread, not through the queue, so a connect still
         * waiting in the queue reads as not connected.
         */
        public  boolean IsConnected()
        {
            return bt.IsOpened();
        }
    }

    public  PrintMPT2Class()
    {

    }

    /**
     * If Bluetooth is off and enable() returns false, it returns before mHandler is made, so this
     * instance is never registered and gets no forwarded results; mContext is still set.
     */
    public PrintMPT2Class(Context context)
    {
        mContext                = context;
        BluetoothAdapter bleAda = BluetoothAdapter.getDefaultAdapter();

        if (bleAda != null && !bleAda.isEnabled()) {
            if (!bleAda.enable()) {
                return;
            }
            Log.v("MainActivity", "Enable BluetoothAdapter");
        }
        // Registering makes WorkServiceMPT2 copy every work-thread reply to this handler.
        mHandler = new MHandler(this);

        WorkServiceMPT2.addHandler(mHandler);
    }

    /**
     * After this, connect replies no longer reach MHandler, though the work thread still writes
     * hasError itself.
     */
    public void distructor()
    {
        WorkServiceMPT2.delHandler(mHandler);
        mHandler = null;
    }

    /**
     * Returns at once when bt is already open; otherwise it picks a paired printer and queues a
     * connect, so the link is open only once the work thread has handled that message.
     */
    public void ConnectToBTPrinter()
    {
        if (WorkServiceMPT2.workThread.IsConnected()) return;

        try
        {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices;
            if (adapter == null) {
                Toast.makeText(mContext, "No bluetooth adapter found",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // enable() only requests that Bluetooth be turned on and returns before it is on;
            // getBondedDevices can then return an empty set, which leaves mmDevice unchanged.
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            pairedDevices = adapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                // The first bonded device whose name contains "MPT" wins. If none matches,
                // mmDevice keeps its previous value. When that value is null, getAddress throws,
                // no connect is requested, and the print is marked failed. A device with a null
                // name throws the same way.
                for (BluetoothDevice device : pairedDevices) {

                    if (device.getName().contains("MPT")) {
                        mmDevice = device;
                        break;
                    }
                }
            }

            // pos is bound to bt here and again on the work thread just before the open.
            pos.Set(bt);
            String btAdr        = mmDevice.getAddress();
            WorkServiceMPT2.workThread.connectBt(btAdr);

        } catch (Exception e) {
            e.printStackTrace();
            // A failure before the request is queued, such as no matching device, marks the print
            // failed; nothing resets hasError until a later connect reply arrives.
            hasError = true;
        }
    }

    /**
     * Connects if needed, then queues the company logo. The connect message is queued first, so
     * the work thread opens the printer before drawing. A logo path that does not decode gives
     * null, and no picture is sent.
     */
    public void ImagePrint()
    {
        ConnectToBTPrinter();
        try {
            Bitmap image = BitmapFactory.decodeFile(printInvoiceModel.companyLogoPath);
            // Swaps the stored handler for a new one bound to this instance; removing the old one
            // first stops it from also receiving copies.
            WorkServiceMPT2.delHandler(mHandler);
            mHandler = new MHandler(this);
            WorkServiceMPT2.addHandler(mHandler);

            if (image != null) {
                Bundle bp = new Bundle();
                bp.putParcelable(PARCE1, image);
                // 384 is the picture width passed to POS_PrintPicture. INTPARA2 is not put, so the
                // mode read on the work thread is 0.
                bp.putInt(INTPARA1, 384);
                WorkServiceMPT2.workThread.handleCmd(CMD_POS_PRINTPICTURE, bp);
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Queues the whole receipt: the logo through ImagePrint, then the alignment and the text
     * command whose handler builds the invoice. All of these share one queue, so they print in
     * this order after any queued connect.
     */
    public void TextPrint()
    {
        ImagePrint();
        // Returns at once only if the earlier connect has already finished; otherwise it queues
        // another connect to the same device, which the work thread runs before the text commands.
        ConnectToBTPrinter();
        try {
            Bundle bs = new Bundle();
            Bundle ba = new Bundle();
            Bundle bp = new Bundle();
            Bundle bs2 = new Bundle();
            bs.putInt(INTPARA1, 0);
            bs.putInt(INTPARA2, 0);
            // Alignment 1 is applied on the work thread before the text command runs.
            ba.putInt(INTPARA1, 1);
            bp.putString(STRPARA1, strEnglish);
            bp.putString(STRPARA2, "US-ASCII");
            // Width times 0 and font style 0. INTPARA2, INTPARA3 and INTPARA5 are never put, so
            // printInvoice reads them as 0.
            bp.putInt(INTPARA1, 0);

            bp.putInt(INTPARA4, 0);
            bs2.putInt(INTPARA1, 0);

            WorkServiceMPT2.workThread.handleCmd(CMD_POS_SETCHARSETANDCODEPAGE, bs);
            WorkServiceMPT2.workThread.handleCmd(CMD_POS_SALIGN, ba);
            // Handled by printInvoice, which prints from printInvoiceModel and answers
            // MainActivity.mainResult.
            WorkServiceMPT2.workThread.handleCmd(CMD_POS_STEXTOUT, bp);
            WorkServiceMPT2.workThread.handleCmd(CMD_POS_WRITE, bs2);

        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    /**
     * Runs on the work thread and builds the receipt for a 32-character line from
     * printInvoiceModel. Only the size and font values come from the bundle. Any exception, such
     * as one from a null field, stops the receipt at that point, and the call is answered with an
     * error.
     */
    void printInvoice(Bundle bundle)
    {
        // hasError holds the outcome of the last connect, which the work thread ran before this
        // print.
        if (hasError)
        {
            MainActivity.mainResult.error("Connection Failed !", null, null);
        }
        else {
            try {
                int nWidthTimes = bundle.getInt(INTPARA1);
                int nHeightTimes = bundle.getInt(INTPARA2);
                int nFontType = bundle.getInt(INTPARA3);
                int nFontStyle = bundle.getInt(INTPARA4);
                int feedbill = bundle.getInt(INTPARA5);

                String companyName = printInvoiceModel.companyName;
                // Header block of company name, address and country. Because POS_S_Align is sent
                // just before every TextOut, each block carries its own alignment.
                String outlet = "\n\n" + companyName + "\n\n" + printInvoiceModel.addressLine1 + " " +
                        printInvoiceModel.addressLine2 + "\n" + printInvoiceModel.countryName + "\n";
                pos.POS_S_Align(1);
                pos.POS_S_TextOut(outlet, nWidthTimes, nHeightTimes,
                        nFontType, nFontStyle, feedbill);

                // Each optional contact line is skipped when its field is empty.
                if (!printInvoiceModel.mobileNumber.isEmpty()) {
                    String mobile = "Phone #: " + printInvoiceModel.mobileNumber + "\n";
                    pos.POS_S_Align(1);
                    pos.POS_S_TextOut(mobile, nWidthTimes, nHeightTimes,
                            nFontType, nFontStyle, feedbill);
                }

                if (!printInvoiceModel.email.isEmpty()) {
                    String email = "Email: " + printInvoiceModel.email + "\n";
                    pos.POS_S_Align(1);
                    pos.POS_S_TextOut(email, nWidthTimes, nHeightTimes,
                            nFontType, nFontStyle, feedbill);
                }

                if (!printInvoiceModel.postalCode.isEmpty()) {
                    String po = "PO Box: " + printInvoiceModel.postalCode + "\n";
                    pos.POS_S_Align(1);
                    pos.POS_S_TextOut(po, nWidthTimes, nHeightTimes,
                            nFontType, nFontStyle, feedbill);
                }

                if (!printInvoiceModel.faxNumber.isEmpty()) {
                    String fax = "Fax #: " + printInvoiceModel.faxNumber + "\n\n";
                    pos.POS_S_Align(1);
                    pos.POS_S_TextOut(fax, nWidthTimes, nHeightTimes,
                            nFontType, nFontStyle, feedbill);
                }
                else
                {
                    // With no fax number, a line holding one space takes its place, so the header
                    // still ends with a line feed before the TRN block.
                    String fax = " \n";
                    pos.POS_S_Align(1);
                    pos.POS_S_TextOut(fax, nWidthTimes, nHeightTimes,
                            nFontType, nFontStyle, feedbill);
                }

                String trn = "TRN: " + printInvoiceModel.trn + "\n\nTax Invoice\n\n" + printInvoiceModel.rowDivider + "\n";
                pos.POS_S_Align(1);
                pos.POS_S_TextOut(trn, nWidthTimes, nHeightTimes,
                        nFontType, nFontStyle, feedbill);

                String invoiceDetails = "Invoice #: " + printInvoiceModel.receiptNumber + "\nDate: " + printInvoiceModel.invoiceDate +
                        "\n" + printInvoiceModel.partyType + ": " + printInvoiceModel.partyInfo + "\nServed By: " +
                        printInvoiceModel.userFullName + "\nPayment Status: " + printInvoiceModel.invoiceStatus + "\nPrint Date: "    +
                        printInvoiceModel.printDate    + "\n\n";
                pos.POS_S_Align(0);
                pos.POS_S_TextOut(invoiceDetails, nWidthTimes, nHeightTimes,
                        nFontType, nFontStyle, feedbill);

                // Column heading with "Description" and "Amount" spread over 32 characters,
                // followed by the divider.
                String title = FormatTitle(printInvoiceModel);
                pos.POS_S_Align(0);
                pos.POS_S_TextOut(title, nWidthTimes, nHeightTimes,
                        nFontType, nFontStyle, feedbill);

                // count starts at 1, so it equals itemsList.size() on the last item.
                int count = 1;
                for (PrintInvoiceItemsModel item : printInvoiceModel.itemsList) {
                    // String.format without a locale uses the device's default locale, so the
                    // decimal separator follows it.
                    String amount = String.format("%.2f", item.amount);
                    String currency = printInvoiceModel.currencyUnit;
                    String itemName = item.itemName;
                    // index is the width of the name column: 17 for a long name cut to 17
                    // characters, otherwise the name length plus one for a separating space.
                    int index = 17;
                    if (itemName.length() > 17) {
                        itemName = itemName.substring(0, 17);
                    } else index = itemName.length() + 1;

                    // Pads so the amount ends the line. With name "Tea", currency "AED" and amount
                    // "12.50", index is 4 and spaces = 32-4-3-1-5 = 19, so the line is 3+19+3+1+5
                    // = 31 characters; a long name gives 17+6+3+1+5 = 32. When spaces is zero or
                    // negative, no padding is added and the line runs past 32.
                    int spaces = 32 - index - currency.length() - 1 - amount.length();
                    for (int i = 0; i < spaces; i++) {
                        itemName = itemName + " ";
                    }
                    itemName = itemName + currency + " " + amount;
                    pos.POS_S_Align(0);
                    pos.POS_S_TextOut(itemName + "\n", nWidthTimes, nHeightTimes,
                            nFontType, nFontStyle, feedbill);

                    // Rest of a long item name goes on following lines, in chunks of the first line's name width
                    int start = 17;
                    // Only names of more than 17 characters enter this loop. A 40-character name
                    // prints characters 0-16 on the first line, then 17-33, then 34-39.
                    while (item.itemName.length() > start) {
                        if (item.itemName.length() - start > index) {
                            itemName = item.itemName.substring(start, start + index);
                            start = start + index;

                            pos.POS_S_Align(0);
                            pos.POS_S_TextOut(itemName + "\n", nWidthTimes, nHeightTimes,
                                    nFontType, nFontStyle, feedbill);
                        } else {
                            itemName = item.itemName.substring(start, item.itemName.length());
                            // Moving start past the end stops the loop after the last chunk.
                            start = item.itemName.length() + 1;

                            pos.POS_S_Align(0);
                            pos.POS_S_TextOut(itemName + "\n", nWidthTimes, nHeightTimes,
                                    nFontType, nFontStyle, feedbill);
                        }
                    }

                    // Items are separated by a blank line, but the last item ends with a single
                    // newline before the divider.
                    String nextLine = "\n\n";
                    if (count == printInvoiceModel.itemsList.size())
                        nextLine = "\n";
                    // Only an item whose discount is exactly zero leaves out the [D: ...] tag.
                    if (item.itemDiscount == 0.00) {
                        pos.POS_S_Align(0);
                        pos.POS_S_TextOut(item.qty + " " + item.uom + nextLine, nWidthTimes, nHeightTimes,
                                nFontType, nFontStyle, feedbill);
                    } else {
                        pos.POS_S_Align(0);
                        pos.POS_S_TextOut(item.qty + " " + item.uom + " [D: " + item.itemDiscount +
                                "]" + nextLine, nWidthTimes, nHeightTimes, nFontType, nFontStyle, feedbill);
                    }
                    ++count;
                }
                String devider = printInvoiceModel.rowDivider ;
                pos.POS_S_Align(0);
                pos.POS_S_TextOut(devider, nWidthTimes, nHeightTimes,
                        nFontType, nFontStyle, feedbill);


                String secondPartContent;
                // Paid Amount shows paid plus change. The sum is a float concatenated as text, so
                // paid 10.0 and change 2.5 print as 12.5, not 12.50.
                float amtPaid = (printInvoiceModel.paidAmount + printInvoiceModel.changeAmount);
                // Receipt numbers containing "PINV" get the same totals without the Change Amount
                // line.
                if (printInvoiceModel.receiptNumber.contains("PINV")) {
                    secondPartContent = "Total Discount: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.totalDiscount +
                            "\nTotal before VAT: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.netTotal +
                            "\nVAT Incl.: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.taxAmount +
                            "\nGrand Total: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.grandTotal +
                            "\nPaid Amount: " + printInvoiceModel.currencyUnit + " " + amtPaid +
                            "\nOutstanding Amount: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.outstandingAmount + "\n";
                }
                else
                {
                    secondPartContent = "Total Discount: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.totalDiscount +
                            "\nTotal before VAT: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.netTotal +
                            "\nVAT Incl.: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.taxAmount +
                            "\nGrand Total: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.grandTotal +
                            "\nPaid Amount: " + printInvoiceModel.currencyUnit + " " + amtPaid +
                            "\nOutstanding Amount: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.outstandingAmount +
                            "\nChange Amount: " + printInvoiceModel.currencyUnit + " " + printInvoiceModel.changeAmount + "\n";
                }
                // Totals print with alignment 2, and the footer below with alignment 1 followed by
                // blank lines.
                pos.POS_S_Align(2);
                pos.POS_S_TextOut(secondPartContent, nWidthTimes, nHeightTimes,
                        nFontType, nFontStyle, feedbill);


                String thanks = "\n" + printInvoiceModel.thankYou + "\n" + printInvoiceModel.poweredBy + "\n\n\n";
                pos.POS_S_Align(1);
                pos.POS_S_TextOut(thanks, nWidthTimes, nHeightTimes,
                        nFontType, nFontStyle, feedbill);

                // Reached only when every TextOut call returned without an exception; each print
                // answers the caller once, with success here or an error in the catch.
                MainActivity.mainResult.success("Ok");
            } catch (Exception exp) {
                exp.printStackTrace();
                MainActivity.mainResult.error("Print Failed !", exp.getMessage(), null);
            }
        }
    }

    /**
     * "Description" (11) plus "Amount" (6) is 17, so 15 spaces go between them for exactly 32
     * characters, and rowDivider is appended straight after with no newline.
     */
    public String FormatTitle(PrintInvoiceModel printInvoiceModel)
    {
        String description = "Description";
        String amount = "Amount";
        String heading = description + amount;
        String spaces = "";

        int totalLength = description.length() + amount.length();

        if (totalLength < 32)
        {
            int spacesCount = 32 - totalLength;
            for (int i = 0; i < spacesCount; i++)
            {
                spaces = spaces + " ";
                // Rebuilt on each pass; only the last pass, holding all spacesCount spaces, is
                // kept.
                heading = description + spaces + amount;
            }

            Log.e("MPT-II Heading", heading);
            heading += printInvoiceModel.rowDivider;
            return heading;
        }
        else
        {
            Log.e("MPT-II Heading", heading);
            heading += printInvoiceModel.rowDivider;
            return heading;
        }
    }

    /**
     * Receives the copies WorkServiceMPT2 forwards, on the looper of the thread that constructed
     * it; only the connect reply changes state.
     */
    static class MHandler extends Handler
    {
        WeakReference<PrintMPT2Class> mPrintClass;

        MHandler(PrintMPT2Class printClass)
        {
            mPrintClass = new WeakReference<PrintMPT2Class>(printClass);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Print results are only logged, and their arg1 never touches hasError.
                case CMD_POS_STEXTOUTRESULT:
                case CMD_POS_WRITERESULT:
                case CMD_POS_PRINTPICTURERESULT:
                {
                    int result        = msg.arg1;

                    if (hasError)
                    {
                        break;
                    }
                    Log.e("MPT2", "Result: " + result);
                    break;
                }
                case MSG_WORKTHREAD_SEND_CONNECTBTRESULT:
                {
                    int result = msg.arg1;
                    // Stores the same value the work thread already wrote before sending this
                    // reply.
                    if (result == 1)
                    {
                        hasError = false;
                        Log.e("Connection", "Connection Success");
                    }
                    else
                    {
                        Log.e("Connection", "Connection Fail");
                        hasError = true;
                    }
                    Log.e("MPT2", "Result: " + result);
                    break;
                }
            }
        }
    }

    /**
     * Replaces the shared invoice used by every later print. It must run before the work thread
     * handles the text command, because printInvoice reads the model then, not when the command is
     * queued.
     */
    public void deSerializeJsonString(String jsonString)
    {
        Gson gson                   = new Gson();
        printInvoiceModel           = gson.fromJson(jsonString, PrintInvoiceModel.class);
    }

    /**
     * Runs on the work thread; each case does the printer I/O and replies to targetHandler with
     * the matching result id, where arg1 1 means success.
     */
    private class WorkHandler extends Handler
    {
        public void handleMessage(Message msg)
        {
            int result;
            switch (msg.what)
            {
                case MSG_WORKTHREAD_HANDLER_CONNECTBT:
                {
                    pos.Set(bt);
                    String btStr = (String) msg.obj;
                    // Blocks the work thread until Open returns. hasError is written before the
                    // reply is sent, so a print queued behind this connect sees the outcome.
                    result          = bt.Open(btStr, mContext) ? 1 : 0;
                    hasError        = result != 1;
                    Message mrs     = targetHandler.obtainMessage(MSG_WORKTHREAD_SEND_CONNECTBTRESULT);
                    mrs.arg1        = result;
                    targetHandler.sendMessage(mrs);
                    break;
                }
                case CMD_POS_WRITE:
                {
                    Bundle              data            = msg.getData();
                    byte[]              bytes           = data.getByteArray(BYTESPARA1);
                    int                 offset          = data.getInt(INTPARA1);
                    int                 length          = data.getInt(INTPARA2);
                    Message             mrs             = targetHandler.obtainMessage(CMD_POS_WRITERESULT);
                    pos.POS_S_Align(1);

                    // Success means Write reported every one of length bytes written; a short
                    // write replies 0.
                    if (pos.GetIO().Write(bytes, offset, length) == length)
                    {
                        mrs.arg1    = 1;
                        result      = 1;
                    }
                    else
                    {
                        mrs.arg1    = 0;
                        result      = 0;
                    }
                    targetHandler.sendMessage(mrs);
                    break;
                }
                case CMD_POS_PRINTPICTURE:
                {
                    Bundle              data                = msg.getData();
                    Bitmap              c_bitmap            = data.getParcelable(PARCE1);
                    int                 nWidth              = data.getInt(INTPARA1);
                    int                 nMode               = data.getInt(INTPARA2);
                    Message             mrs                 = targetHandler.obtainMessage(CMD_POS_PRINTPICTURERESULT);
                    pos.POS_S_Align(1);
                    pos.POS_PrintPicture(c_bitmap, nWidth, nMode, 0);
                    // arg1 is 1 here whatever POS_PrintPicture did.
                    mrs.arg1        = 1;
                    targetHandler.sendMessage(mrs);
                    break;
                }
                case CMD_POS_STEXTOUT:
                {
                    Bundle              data                = msg.getData();
                    Message             mrs                 = targetHandler.obtainMessage(CMD_POS_STEXTOUTRESULT);

                    // printInvoice answers MainActivity.mainResult itself, and the reply's arg1 is
                    // 1 even when that print failed.
                    printInvoice(data);
                    mrs.arg1        = 1;
                    targetHandler.sendMessage(mrs);
                    break;
                }
                case CMD_POS_SALIGN:
                {
                    Bundle              data                = msg.getData();
                    int                 align               = data.getInt(INTPARA1);
                    Message             mrs                 = targetHandler.obtainMessage(CMD_POS_SALIGNRESULT);
                    pos.POS_S_Align(align);
                    mrs.arg1        = 1;
                    targetHandler.sendMessage(mrs);
                    break;
                }
            }
        }
    }
}
