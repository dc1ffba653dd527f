/*
 * Drives a Bluetooth receipt printer. InitializeBT creates a BluetoothService wired to mHandler.
 * ConnectToBTDevice opens an RFCOMM socket to a bonded device and passes it to the service.
 * PrintInvoice then streams ESC/POS command bytes and GBK-encoded text built from the static
 * printInvoiceModel, which deSerializeJsonString fills from JSON first. hasError is shared between
 * the connect path, the handler callbacks and PrintInvoice, so a failed or lost link blocks
 * printing until a later connect succeeds. The static command arrays are changed in place before
 * each send, so every text block sets its alignment byte again.
 */
package com.example.skypos.ZJBT;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import com.example.skypos.MainActivity;
import com.example.skypos.models.PrintInvoiceItemsModel;
import com.example.skypos.models.PrintInvoiceModel;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Set;

import zj.com.customize.sdk.Other;

public class ZJMain {
    private static final byte ESC = 27;
    private static final byte GS = 29;
    private static final byte FS = 28;
    private static final byte NL = 10; //new line
    /**
     * Gates only the state-change logging in mHandler.
     */
    public static final boolean DEBUG = true;
    public BluetoothAdapter mBluetoothAdapter = null;
    public BluetoothDevice mmDevice;
    public BluetoothSocket mmsSocket;

    /**
     * Every Toast in this class uses this context. InitializeBT assigns it again from
     * MainActivity.Instance.
     */
    public Context ctx = MainActivity.Instance;
    public static  String TAG = "ZJ_Main_Activity";


    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE    = 1;
    /**
     * mHandler acts on codes 1, 4, 6 and 7 only. Messages with codes 2, 3 and 5 reach it but fall
     * through the switch untouched.
     */
    public static final int MESSAGE_READ            = 2;
    public static final int MESSAGE_WRITE           = 3;
    public static final int MESSAGE_DEVICE_NAME     = 4;
    public static final int MESSAGE_TOAST           = 5;
    public static final int MESSAGE_CONNECTION_LOST = 6;
    public static final int MESSAGE_UNABLE_CONNECT  = 7;

    // Key names received from the BluetoothService Handler
    public static String DEVICE_NAME    = "device_name";
    public static String TOAST          = "toast";
    /**
     * Set to true by a failed connect or by handler messages 6 and 7, and cleared only by a
     * connect whose socket reports connected. PrintInvoice refuses to run while it is true.
     */
    public boolean hasError = false;
    // Name of the connected device
    public static String mConnectedDeviceName = null;

    /**
     * Created once in InitializeBT. Both SendData methods drop their data unless its state is
     * STATE_CONNECTED.
     */
    private BluetoothService mService = null;

    String title_connected_to = "connected: ";
    String title_connecting = "connecting…";
    String title_not_connected = "Is not connected";
    String not_connected = "Please connect a Bluetooth printer";
    String strLang = "en";
    /**
     * The third byte is the alignment value: 0x00 left, 0x01 centre and 0x02 right in ESC/POS. The
     * array is static and shared, so each block sets that byte just before it sends the array.
     */
    public static byte [] ESC_Align = { 0x1B, 0x61, 0x00 };
    public static byte[] ESC_Init = new byte[]{ 0x1B , 0x40};
    public static byte[] LF = {0x0A};
    /**
     * POS_Set_PrtAndFeedPaper overwrites the third byte with the feed amount.
     */
    public static byte[] ESC_J = {0x1B, 0x4A, 0x00};
    /**
     * POS_Set_Cut overwrites the fourth byte with the cut mode.
     */
    public static byte[] GS_V_m_n = new byte[]{0x1D, 0x56, 0x42, 0x00};
    /**
     * Static, so every instance prints the model most recently loaded by deSerializeJsonString.
     */
    public static PrintInvoiceModel printInvoiceModel = new PrintInvoiceModel();

    public ZJMain(Context context)
    {
        InitializeBT();
    }

    /**
     * Expects InitializeBT to have found an adapter, because a null adapter would throw here.
     */
    public void onPageStart() {
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    /**
     * When no adapter exists it still shows the toast and goes on to create the service. Because
     * of the null check, repeated calls keep the first service and its handler.
     */
    public void InitializeBT() {
        ctx = MainActivity.Instance;
        this.mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();


        if (mBluetoothAdapter == null) {
            Toast.makeText(ctx, "Bluetooth is not available", Toast.LENGTH_LONG).show();
        }

        if(mService == null){
            mService = new BluetoothService(ctx, mHandler);
        }

    }

    /**
     * Replaces the shared model, so it must run before PrintInvoice. Gson matches JSON keys to the
     * field names of PrintInvoiceModel.
     */
    public void deSerializeJsonString(String printInvoiceModelJson) {
        Gson gson = new Gson();
        printInvoiceModel = gson.fromJson(printInvoiceModelJson, PrintInvoiceModel.class);
    }

    /**
     * Only bonded devices are searched, with no discovery. The first one whose name is exactly
     * "BlueTooth Printer" is chosen. mmDevice is not cleared beforehand, so a device found by an
     * earlier call stays selected when nothing matches now.
     */
    public void ConnectToBTDevice() {
        mBluetoothAdapter  = BluetoothAdapter.getDefaultAdapter();


        if (mBluetoothAdapter == null) {
            Toast.makeText(ctx, "No bluetooth adapter found", Toast.LENGTH_LONG).show();
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName().equals("BlueTooth Printer")) {
                    mmDevice = device;
                    break;
                }
            }
        }

        ParcelUuid uuid = null;
        // When no paired device matched, or it has no cached service UUIDs, uuid stays null. The
        // try block below then throws and ends in the catch branch, which sets hasError.
        if(mmDevice == null)
        {
            Toast.makeText(ctx, "No Device Found", Toast.LENGTH_LONG).show();

        }
        else
        {
            // The device's first cached service UUID becomes the service record for the RFCOMM
            // socket.
            ParcelUuid[] uuids = mmDevice.getUuids();
            if (uuids != null && uuids.length > 0) uuid = uuids[0];
        }

        try {

            // An insecure RFCOMM socket does not require an authenticated link key.
            mmsSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(uuid.getUuid());

            // connect() blocks the calling thread until the link is up or an IOException is
            // thrown.
            mmsSocket.connect();

            if(mmsSocket.isConnected())
            {

                // The open socket and device go to the BluetoothService singleton, and only this
                // branch clears hasError.
                BluetoothService.getBTInstance().connected(mmsSocket, mmDevice);
                hasError = false;
            }
            else
            {
                Toast.makeText(ctx, "Connection was unsuccessfull", Toast.LENGTH_LONG).show();
                hasError = true;
            }
        } catch (Exception ex) {
            // Closing the socket here releases a half-opened connection before the error flag is
            // set.
            Log.e("Connect to BT Device Ex", ex.getMessage());
            try {
                if (mmsSocket != null) {
                    mmsSocket.close();
                }
                hasError = true;
            } catch (IOException ex2) {
                hasError = true;
                Log.e("Connection inner Ex",ex2.getMessage());
            }
        }

    }

    /**
     * Does nothing when the service is not connected or the string is empty. The text is sent as
     * GBK bytes; ASCII passes through unchanged and unmappable characters are replaced.
     */
    public void SendDataString(String data)
    {

        if (mService.getState() != BluetoothService.STATE_CONNECTED)
        {

            return;
        }
        if (data.length() > 0)
        {
            try
            {
                mService.write(data.getBytes("GBK"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Silently discards the bytes unless the service reports STATE_CONNECTED.
     */
    public void SendDataByte(byte[] data)
    {

        if (mService.getState() != BluetoothService.STATE_CONNECTED)
        {
            return;
        }
        mService.write(data);
    }

    /**
     * Prints the company logo when companyLogoPath decodes to a bitmap. A missing or unreadable
     * file makes decodeFile return null, so nothing is sent. The image is scaled to 576 dots,
     * followed by a 30-unit feed and a printer reset, which returns the printer to default modes
     * before the invoice text.
     */
    public void Print_BMP()
    {
        byte[] bytedata = null;
        Bitmap bmp = BitmapFactory.decodeFile(printInvoiceModel.companyLogoPath);
        if(bmp != null)
        {
            bytedata = POS_PrintBMP(bmp, 576, 0);

            SendDataByte(ESC_Init);
            SendDataByte(LF);
            SendDataByte(bytedata);
            SendDataByte(POS_Set_PrtAndFeedPaper(30));
            SendDataByte(POS_Set_PrtInit());
        }
    }

    /**
     * Stops the service. Sending is refused afterwards, since its state no longer reads connected.
     */
    public void onPageDestroy()
    {

        if (mService != null) mService.stop();
    }

    /**
     * Answers the Flutter-style result held in MainActivity.mainResult: an error when not
     * connected, success after the full receipt is sent, or an error carrying the exception
     * message.
     */
    public void PrintInvoice() {
        // hasError is set by a failed connection or a lost link and cleared by a successful
        // connection. Without a connected service nothing would reach the printer.
        if(hasError || mService.getState() != BluetoothService.STATE_CONNECTED)
        {
            MainActivity.mainResult.error("Connection Failed !",null,null);
            return;
        }


        // 48 dashes, the same 48-column line width assumed by FormatTitle and the item row
        // arithmetic.
        String rowDivider = "------------------------------------------------";
        printInvoiceModel.rowDivider = rowDivider;

        try {

            Print_BMP();

            ESC_Align[2] = 0x01;

            // change line
            ESC_Align[2] = 0x01;
            SendDataByte(ESC_Align);
            SendDataString(" \n");
            String mainTitle = printInvoiceModel.companyName + "\n\n";


            ESC_Align[2] = 0x01;
            SendDataByte(ESC_Align);
            SendDataString(mainTitle);

            String subTitle = printInvoiceModel.addressLine1 + " " + printInvoiceModel.addressLine2 +"\n" +
                    printInvoiceModel.countryName + "\n";

            ESC_Align[2] = 0x01;
            SendDataByte(ESC_Align);
            SendDataString(subTitle);

            // The optional header lines print only when their field is non-empty. A null field
            // throws inside the try, and the call is answered with "Print Failed !".
            if(!printInvoiceModel.mobileNumber.isEmpty()) {
               subTitle = "Phone #: " + printInvoiceModel.mobileNumber + "\n";
                ESC_Align[2] = 0x01;
                SendDataByte(ESC_Align);
                SendDataString(subTitle);
            }

            if(!printInvoiceModel.email.isEmpty()) {
                subTitle = "Email: " + printInvoiceModel.email + "\n";
                ESC_Align[2] = 0x01;
                SendDataByte(ESC_Align);
                SendDataString(subTitle);
            }

            if(!printInvoiceModel.postalCode.isEmpty()) {
                subTitle = "PO Box: " + printInvoiceModel.postalCode + "\n";
                ESC_Align[2] = 0x01;
                SendDataByte(ESC_Align);
                SendDataString(subTitle);
            }

            // With no fax number a blank line is printed instead, so the gap before the TRN line
            // stays.
            if(!printInvoiceModel.faxNumber.isEmpty()) {
                subTitle = "Fax #: " + printInvoiceModel.faxNumber + "\n\n";
                ESC_Align[2] = 0x01;
                SendDataByte(ESC_Align);
                SendDataString(subTitle);
            }
            else
            {
                subTitle = " " + "\n";
                ESC_Align[2] = 0x01;
                SendDataByte(ESC_Align);
                SendDataString(subTitle);
            }

            subTitle = "TRN: " + printInvoiceModel.trn + "\n\n" + "Tax Invoice" + "\n\n" +
                    printInvoiceModel.rowDivider + "\n";


            ESC_Align[2] = 0x01;
            SendDataByte(ESC_Align);
            SendDataString(subTitle);


            String strMessage =
                    "Invoice #" +": " +
                    printInvoiceModel.receiptNumber + "\n" +
                    "Date" + ": "+
                    printInvoiceModel.invoiceDate + "\n" +
                    printInvoiceModel.partyType + ": " +
                    printInvoiceModel.partyInfo + "\n" +
                    "Served By" + ": " +
                    printInvoiceModel.userFullName + "\n" +
                    "Payment Status" + ": " +
                    printInvoiceModel.invoiceStatus + "\n" + "Print Date:" + " " +
                    printInvoiceModel.printDate + "\n\n";

            // left alignment
            ESC_Align[2] = 0x00;
            SendDataByte(ESC_Align);
            SendDataString(strMessage);


            ESC_Align[2] = 0x00;
            String mTitle = FormatTitle(printInvoiceModel);
            SendDataByte(ESC_Align);
            SendDataString(mTitle);


            // Counts items from 1 so the last item can be detected by comparing with the list
            // size.
            int itemCount = 1;
            for (PrintInvoiceItemsModel itemsModel: printInvoiceModel.itemsList
            ) {

                // Formats with the default locale, e.g. 12.5 becomes "12.50".
                String itemAmount = String.format("%.2f", itemsModel.amount);
                String itemName = itemsModel.itemName;
                String currencyUnit = printInvoiceModel.currencyUnit;

                // width of the description column on the first line
                int descriptionMaxLength = 30;

                // A name truncated to 30 characters fills exactly 30 columns. A shorter name
                // counts one extra column, so its row comes out one character short of 48.
                int subLength = 0;
                if (itemName.length() > descriptionMaxLength) {
                    itemName = itemName.substring(0, descriptionMaxLength);
                    subLength = descriptionMaxLength;
                } else {
                    subLength = itemName.length() + 1;
                }


                // Pads so the currency and amount end at the right edge. Example: a 40-character
                // name, currency "USD" and amount "12.50" give 48-30-3-1-5 = 9 spaces, so
                // 30+9+3+1+5 = 48 columns. If the result is negative the loop adds no spaces.
                int blankSpaceLength = 48 - subLength - currencyUnit.length() - 1 - itemAmount.length();

                String blankLine = "";

                for (int i = 0; i < blankSpaceLength; i++) {
                    blankLine = blankLine + " ";
                }

                blankLine = itemName + blankLine + currencyUnit + " " + itemAmount;

                blankLine += "\n";

                ESC_Align[2] = 0x00;
                SendDataByte(ESC_Align);
                SendDataString(blankLine);


                // print the rest of a long description on following lines
                int nameOffset = descriptionMaxLength;
                // Only names over 30 characters get here, so subLength is 30 and the rest prints
                // in 30-character lines. A 75-character name prints 0-29 on the amount row, then
                // 30-59, then 60-74, after which nameOffset becomes 76 and the loop ends.
                while (itemsModel.itemName.length() > nameOffset) {
                    if ((itemsModel.itemName.length() - nameOffset) > subLength) {


                        String subItemName = itemsModel.itemName.substring(nameOffset, nameOffset + subLength);
                        nameOffset = nameOffset + subLength;

                        blankLine = subItemName;
                        blankLine += "\n";

                        ESC_Align[2] = 0x00;
                        SendDataByte(ESC_Align);
                        SendDataString(blankLine);

                    }
                    else{
                        String subItemName = itemsModel.itemName.substring(nameOffset, itemsModel.itemName.length());

                        blankLine = subItemName;
                        blankLine += "\n";

                        ESC_Align[2] = 0x00;
                        SendDataByte(ESC_Align);
                        SendDataString(blankLine);

                        // Moving the offset past the end of the name is what ends the loop after
                        // the final piece.
                        nameOffset = itemsModel.itemName.length() + 1;
                    }

                }


                // itemName is reused as the trailing line break: one newline after the last item
                // and two between items.
                if(itemCount == printInvoiceModel.itemsList.size())
                    itemName =  "\n";
                else
                    itemName =  "\n\n";

                // A nonzero discount is appended in brackets after the quantity and unit.
                if(itemsModel.itemDiscount == 0)
                {
                    blankLine =  itemsModel.qty + " " + itemsModel.uom + itemName ;
                    ESC_Align[2] = 0x00;
                    SendDataByte(ESC_Align);
                    SendDataString(blankLine);
                }
                else
                {
                    blankLine =  itemsModel.qty + " " + itemsModel.uom + " [D: " + itemsModel.itemDiscount+ "]" + itemName ;
                     ESC_Align[2] = 0x00;
                    SendDataByte(ESC_Align);
                    SendDataString(blankLine);
                }

                itemCount++;
            }


            ESC_Align[2] = 0x00;
            SendDataByte(ESC_Align);
            SendDataString(rowDivider);


            // Adds the change back, e.g. paid 45 and change 5 print as "50.0" through
            // String.valueOf(float).
            float paidAmount = printInvoiceModel.paidAmount +  printInvoiceModel.changeAmount;
            String str;

            // Receipt numbers containing "PINV" get the same totals block without the Change
            // Amount line.
            if(printInvoiceModel.receiptNumber.contains("PINV"))
            {
                str = "Total Discount: " + printInvoiceModel.currencyUnit + " " +
                        printInvoiceModel.totalDiscount + "\n" + "Total before VAT: " +
                        printInvoiceModel.currencyUnit + " " + printInvoiceModel.netTotal + "\n" + "VAT Incl.: " +
                        printInvoiceModel.currencyUnit + " " + printInvoiceModel.taxAmount + "\n" + "Grand Total: " +
                        printInvoiceModel.currencyUnit + " " + printInvoiceModel.grandTotal + "\n" + "Paid Amount: " +
                        printInvoiceModel.currencyUnit + " " + String.valueOf(paidAmount) + "\n" + "Outstanding Amount: " +
                        printInvoiceModel.currencyUnit + " " +  printInvoiceModel.outstandingAmount + "\n";
            }
            else
            {
                str = "Total Discount: " + printInvoiceModel.currencyUnit + " " +
                        printInvoiceModel.totalDiscount + "\n" + "Total before VAT: " +
                        printInvoiceModel.currencyUnit + " " + printInvoiceModel.netTotal + "\n" + "VAT Incl.: " +
                        printInvoiceModel.currencyUnit + " " + printInvoiceModel.taxAmount + "\n" + "Grand Total: " +
                        printInvoiceModel.currencyUnit + " " + printInvoiceModel.grandTotal + "\n" + "Paid Amount: " +
                        printInvoiceModel.currencyUnit + " " + String.valueOf(paidAmount) + "\n" + "Outstanding Amount: " +
                        printInvoiceModel.currencyUnit + " " +  printInvoiceModel.outstandingAmount + "\n" + "Change Amount: " +
                        printInvoiceModel.currencyUnit + " " +  printInvoiceModel.changeAmount + "\n";
            }

            // The totals block is right-aligned.
            ESC_Align[2] = 0x02;

            SendDataByte(ESC_Align);
            SendDataString(str);


            // thank-you and powered-by lines, centered
            str = "\n" + printInvoiceModel.thankYou + "\n" + printInvoiceModel.poweredBy + "\n\n\n";

            ESC_Align[2] = 0x01;

            SendDataByte(ESC_Align);
            SendDataString(str);

            // Two feeds of 5 and 20 units, then a cut command with mode 1.
            SendDataByte(POS_Set_PrtAndFeedPaper(5));
            SendDataByte(POS_Set_PrtAndFeedPaper(20));
            SendDataByte(POS_Set_Cut(1));

            // Success is reported only when no exception occurred. On an exception the call is
            // answered with an error.
            MainActivity.mainResult.success("Ok");
        } catch (Exception ex) {
            ex.printStackTrace();
            MainActivity.mainResult.error("Print Failed !", ex.getMessage(), null);
            Log.e("=== ZJ Excp: ===", ex.getMessage());
        }


    }

    /**
     * Puts "Description" (11 characters) and "Amount" (6) at opposite ends of a 48-column line by
     * inserting 31 spaces. The divider follows with no newline, so the header and divider come out
     * as 96 characters. As a side effect it also stores the divider in the model.
     */
    public String FormatTitle(PrintInvoiceModel printInvoiceModel) {
        String rowDivider = "------------------------------------------------";
        printInvoiceModel.rowDivider = rowDivider;

        String first = "Description";
        String mid = "";
        String last = "Amount";
        String title = first + mid + last;

        int titleLength = first.length() + mid.length() + last.length();

        int maxLine = 48;

        if (titleLength < maxLine) {
            int blankCount = maxLine - titleLength;
            for (int i = 0; i < blankCount; i++) {
                mid = mid + " ";
                title = first + mid + last;
            }
            Log.e("ZJ BT Printer Heading", title);
        } else
            Log.e("ZJ BT Printer Heading", title);
        String mTitle = title + rowDivider;
        return mTitle;
    }


    /**
     * Converts a bitmap into printer raster data, scaled to nWidth dots.
     * nMode is passed on to the SDK's line encoder.
     */
    public static byte[] POS_PrintBMP(Bitmap mBitmap, int nWidth, int nMode) {
        // Rounds the width up to a multiple of 8, because each raster byte holds 8 dots, so 576
        // stays 576. The height is scaled by integer division and then rounded the same way: a
        // 300x150 logo gives 150*576/300 = 288.
        int width = ((nWidth + 7) / 8) * 8;
        int height = mBitmap.getHeight() * width / mBitmap.getWidth();
        height = ((height + 7) / 8) * 8;
        Bitmap rszBitmap = mBitmap;
        // Resizing is skipped only when the bitmap is already exactly the target width.
        if (mBitmap.getWidth() != width) {
            rszBitmap = Other.resizeImage(mBitmap, width, height);
        }
        // The scaled image passes through the SDK's grayscale, threshold and per-line encoding
        // steps in order, and the last step yields the bytes to send.
        Bitmap grayBitmap = Other.toGrayscale(rszBitmap);
        byte[] dithered = Other.thresholdToBWPic(grayBitmap);
        byte[] data = Other.eachLinePixToCmd(dithered, width, nMode);
        return data;
    }

    /**
     * Values outside 0-255 return null. Otherwise the feed is written into the shared ESC_J before
     * the result is built.
     */
    public static byte[] POS_Set_PrtAndFeedPaper(int feed) {
        if (feed < 0 | feed > 255) {
            return null;
        }
        ESC_J[2] = (byte) feed;
        return Other.byteArraysToBytes(new byte[][]
                {ESC_J});
    }

    /**
     * Same range rule as the feed command. The mode is written into the shared GS_V_m_n.
     */
    public static byte[] POS_Set_Cut(int mode) {
        if (mode < 0 | mode > 255) {
            return null;
        }
        GS_V_m_n[3] = (byte) mode;
        return Other.byteArraysToBytes(new byte[][]{GS_V_m_n});
    }

    public static byte[] POS_Set_PrtInit() {
        return Other.byteArraysToBytes(new byte[][]{ESC_Init});
    }
    /**
     * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
     * that constructs ZJMain. Toasts here need that to be the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (DEBUG) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    break;
                case MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);

                    break;
                case MESSAGE_CONNECTION_LOST:    //Bluetooth connection broken
                    // Setting hasError makes the next PrintInvoice call answer "Connection Failed
                    // !" until a reconnect succeeds.
                    Toast.makeText(ctx, "Device connection was lost", Toast.LENGTH_SHORT).show();
                    hasError = true;
                    break;
                case MESSAGE_UNABLE_CONNECT:     //Unable to connect device
                    Toast.makeText(ctx, "Unable to connect device", Toast.LENGTH_SHORT).show();
                    hasError = true;
                    break;
            }
        }
    };


}
