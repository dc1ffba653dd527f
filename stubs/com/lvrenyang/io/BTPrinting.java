// Replaces the MPT-II printer maker's SDK, which no registry serves: a small working stand-in
// written from PrintMPT2Class's calls. The Bluetooth link: a new insecure RFCOMM socket to the
// printer over the serial-port profile.
package com.lvrenyang.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BTPrinting
{
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private OutputStream output;

    /** Opens the link to the bonded device at address; true when it is open, also if it already was. */
    public synchronized boolean Open(String address, Context context)
    {
        if (IsOpened()) return true;
        try
        {
            socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .createInsecureRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
            output = socket.getOutputStream();
            return true;
        }
        catch (IOException e)
        {
            Log.e("BTPrinting", "Open " + address + ": " + e.getMessage());
            close();
            return false;
        }
    }

    public boolean IsOpened()
    {
        return socket != null && socket.isConnected();
    }

    /** Sends count bytes of buffer from offset: the count sent, or -1 when the link is not open or fails. */
    public synchronized int Write(byte[] buffer, int offset, int count)
    {
        if (!IsOpened()) return -1;
        if (count <= 0) return 0;
        try
        {
            output.write(buffer, offset, count);
            output.flush();
            return count;
        }
        catch (IOException e)
        {
            close();
            return -1;
        }
    }

    private void close()
    {
        try
        {
            if (socket != null) socket.close();
        }
        catch (IOException e)
        {
            Log.e("BTPrinting", "close: " + e.getMessage());
        }
        socket = null;
    }
}
