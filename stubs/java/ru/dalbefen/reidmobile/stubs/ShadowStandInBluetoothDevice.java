/*
 * Stand-in for the Bluetooth link to the REIS devices, for Robolectric: a BluetoothDevice shadow
 * whose createRfcommSocketToServiceRecord returns a fresh socket per call (the stock shadow hands
 * out one static socket that cannot reconnect) and attaches the device's stand-in to it. As on a
 * phone, no socket is made while Bluetooth is off.
 * Register with @Config(shadows = ShadowStandInBluetoothDevice.class).
 */
package ru.dalbefen.reidmobile.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowStandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) throw new IOException("Bluetooth is not enabled");
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        StandInDevices.attach(realDevice.getAddress(), socket);
        return socket;
    }
}
