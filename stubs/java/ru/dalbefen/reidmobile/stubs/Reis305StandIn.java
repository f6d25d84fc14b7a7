/*
 * Stand-in for a REIS-305 reflectometer over Bluetooth SPP, for Robolectric. Same file commands
 * and store as Reis205StandIn; top folders are arr_r305_roots without the two placeholders [1] and
 * [2], and GetFullInfo has the 305 layout.
 */
package ru.dalbefen.reidmobile.stubs;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;

import java.nio.charset.StandardCharsets;

import ru.dalbefen.reidmobile.R;

public class Reis305StandIn extends Reis205StandIn {

    public Reis305StandIn(BluetoothDevice device, Resources res) {
        super(device, folders(res.getStringArray(R.array.arr_r305_roots)));
    }

    private static String[] folders(String[] roots) {
        return new String[] {roots[0], roots[3], roots[4], roots[5]};
    }

    /**
     * Version 1.8, ID, 64-byte BIOS block, 15-byte time block. The scanner tries REIS205_RS first:
     * at version 1.8 it reads a 35-byte BIOS block and a 32-byte time block, 71 of the 83 bytes,
     * and its checks fail (code 4, no timeout). From 1.9 on (2.0 too) it would wait for 100 bytes,
     * a timeout that Robolectric's frozen clock never ends.
     */
    @Override
    protected byte[] fullInfo() {
        byte[] r = new byte[2 + 2 + 64 + 15];
        r[0] = 8;
        r[1] = 1;
        r[2] = 0x05;
        r[3] = 0x03;
        System.arraycopy("30500017".getBytes(StandardCharsets.US_ASCII), 0, r, 4, 8);
        checkByte(r, 4, 64);
        byte[] time = {30, 20, 10, 17, 5, 16};
        System.arraycopy(time, 0, r, 68, time.length);
        checkByte(r, 68, 15);
        return r;
    }
}
