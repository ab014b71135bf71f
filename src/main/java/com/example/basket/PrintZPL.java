/*
 * Sends a ZPL label to a Bluetooth printer. Each call starts its own thread, which opens an RFCOMM
 * socket to the given MAC address, writes the text, flushes and closes. The caller gets no result
 * back, and any failure only reaches the log.
 */
package com.example.basket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.util.UUID;

// печать этикетки ZPL на Bluetooth-принтере по профилю последовательного порта
public class PrintZPL {

    /**
     * This is the well-known Serial Port Profile UUID. The tests use this constant to find the
     * printer socket that received the bytes.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public void printZPLViaBluetooth(final String zpl, final String macAddress) {
        // соединение ждет ответа принтера, поэтому не в главном потоке
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter()
                            .getRemoteDevice(macAddress)
                            .createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    // A pure ASCII label gives exactly one UTF-8 byte per character, so the
                    // printer receives as many bytes as the string has characters.
                    socket.getOutputStream().write(zpl.getBytes("UTF-8"));
                    socket.getOutputStream().flush();
                    socket.close();
                } catch (Exception e) {
                    Log.e("PrintZPL", "ошибка печати на " + macAddress, e);
                }
            }
        }).start();
    }
}
