package com.example.skypos;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The printers' stand-in for the example and the tests: every Bluetooth socket puts what is
 * written to it on one shared roll of paper, and a printer that is switched off refuses the link.
 */
@Implements(BluetoothSocket.class)
public class ShadowPrinterSocket extends ShadowBluetoothSocket
{
    private static final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    private static final List<BluetoothSocket> connected = new ArrayList<>();
    static volatile boolean switchedOff;

    @RealObject
    private BluetoothSocket socket;

    public ShadowPrinterSocket()
    {
        setOutputStream(new PipedOutputStream()
        {
            @Override
            public void write(int b)
            {
                paper.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len)
            {
                paper.write(b, off, len);
            }
        });
    }

    @Override
    @Implementation
    protected void connect() throws IOException
    {
        if (switchedOff) throw new IOException("the printer is switched off");
        super.connect();
        synchronized (connected)
        {
            connected.add(socket);
        }
    }

    /** A fresh start: links left open by an earlier run are closed, the paper is empty, the printer on. */
    static void reset() throws IOException
    {
        synchronized (connected)
        {
            for (BluetoothSocket open : connected) open.close();
            connected.clear();
        }
        paper.reset();
        switchedOff = false;
    }

    /** What the printers received: the text as it is, each ESC/POS command by name in brackets. */
    static String printed()
    {
        byte[] b = paper.toByteArray();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < b.length; i++)
        {
            if (b[i] != 0x1B && b[i] != 0x1D)
            {
                out.append((char) (b[i] & 0xFF));
                continue;
            }
            String command = (b[i] == 0x1B ? "ESC " : "GS ") + (char) b[i + 1];
            switch (command)
            {
                case "ESC @": out.append("[init]"); i += 1; break;
                case "ESC a": out.append("[align ").append(b[i + 2]).append(']'); i += 2; break;
                case "ESC !": out.append("[mode ").append(b[i + 2]).append(']'); i += 2; break;
                case "GS !": out.append("[size ").append(b[i + 2]).append(']'); i += 2; break;
                case "ESC J": out.append("[feed ").append(b[i + 2] & 0xFF).append(']'); i += 2; break;
                case "ESC d": out.append("[feed lines ").append(b[i + 2]).append(']'); i += 2; break;
                case "GS V": out.append("[cut ").append(b[i + 3]).append(']'); i += 3; break;
                case "GS v":
                    int lineBytes = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8;
                    int lines = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                    out.append("[raster ").append(lineBytes * 8).append('x').append(lines).append(']');
                    i += 7 + lineBytes * lines;
                    break;
                default: out.append("[").append(command).append(']'); i += 1;
            }
        }
        return out.toString();
    }
}
