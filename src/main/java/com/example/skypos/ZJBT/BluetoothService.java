package com.example.skypos.ZJBT;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the link to the ZJ printer: it takes over the socket that ZJMain connected, writes to it,
 * and tells ZJMain's handler the device name, each state change and a lost link.
 */
public class BluetoothService {
    private static final String TAG = "BluetoothService";

    // Connection states, as ZJMain checks them
    public static final int STATE_NONE      = 0;
    public static final int STATE_CONNECTED = 3;

    private static BluetoothService instance;

    private final Handler mHandler;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public BluetoothService(Context context, Handler handler) {
        mHandler = handler;
        instance = this;
    }

    /** The service made last, whose handler and writes belong to the current ZJMain. */
    public static BluetoothService getBTInstance() {
        return instance;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(ZJMain.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (mConnectedThread != null) mConnectedThread.cancel();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(ZJMain.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(ZJMain.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
        setState(STATE_NONE);
    }

    public void write(byte[] out) {
        ConnectedThread thread;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            thread = mConnectedThread;
        }
        thread.write(out);
    }

    /** Reads from the printer until the link ends; an end that stop() did not ask for is a lost link. */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private InputStream mmInStream;
        private OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "streams not available", e);
            }
        }

        public void run() {
            byte[] buffer = new byte[256];
            try {
                while (mmInStream.read(buffer) != -1) {
                    // the printer's status bytes are not used
                }
            } catch (IOException e) {
                Log.e(TAG, "read: " + e.getMessage());
            }
            synchronized (BluetoothService.this) {
                if (mConnectedThread != this) return;
                mConnectedThread = null;
                setState(STATE_NONE);
            }
            mHandler.obtainMessage(ZJMain.MESSAGE_CONNECTION_LOST).sendToTarget();
        }

        void write(byte[] buffer) {
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "write: " + e.getMessage());
            }
        }

        void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e.getMessage());
            }
        }
    }
}
