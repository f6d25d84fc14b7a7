/*
 * Stand-in for a REIS-105M1 reflectometer over Bluetooth SPP, for Robolectric. Answers the
 * commands REIS105M1_RS sends: versions (129, 1), system sector (16), disk/free sectors (62/63),
 * the flat root table of data files (48 list, 49 get, 50 put, 51 delete) and the UKOR table
 * (64 get, 65 put). GetFullInfo (2) is refused with a non-zero status, so the scanner's 205 and
 * 305 probes fail at once and the 105M1 probe follows.
 */
package ru.dalbefen.reidmobile.stubs;

import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Reis105M1StandIn extends ReisDeviceStandIn {
    private static final int NAME = 14, ITEM = 16, HEADER = 128, MAX_FILES = 240, DISK_SECTORS = 255, FIRST_SECTOR = 16;

    /** Data files in table order: 14-byte space-padded raw name, then the 128-byte header and samples. */
    private final List<byte[]> names = new ArrayList<>();
    private final List<byte[]> files = new ArrayList<>();
    /** UKOR table items, 16 bytes each (name, code big-endian). */
    private byte[] ukor = new byte[0];

    public Reis105M1StandIn(BluetoothDevice device) {
        super(device);
    }

    // ---- the store, for the sample filler and for tests ----

    /** Appends a data file (128-byte header with OverSample at 64, then 2^(OS+7) sample bytes). */
    public synchronized void addFile(String name, byte[] data) {
        byte[] field = new byte[NAME];
        Arrays.fill(field, (byte) ' ');
        byte[] raw = toDevice(name).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(raw, 0, field, 0, Math.min(raw.length, NAME));
        names.add(field);
        files.add(data.clone());
    }

    /** Names in table order (index = FileIndex), trailing spaces cut. */
    public synchronized List<String> names() {
        List<String> list = new ArrayList<>();
        for (byte[] n : names) list.add(fromDevice(new String(n, StandardCharsets.ISO_8859_1)).replaceAll(" +$", ""));
        return list;
    }

    /** The last data file of that name (the table may hold several), or null. */
    public synchronized byte[] file(String name) {
        int i = names().lastIndexOf(name);
        return i < 0 ? null : files.get(i).clone();
    }

    /** UKOR table items (16 bytes each), without the count byte. */
    public synchronized byte[] ukorTable() {
        return ukor.clone();
    }

    public synchronized void setUkorTable(byte[] items) {
        ukor = items.clone();
    }

    private int usedSectors() {
        int n = 0;
        for (byte[] f : files) n += sectors(f);
        return n;
    }

    private static int sectors(byte[] f) {
        return (f.length + 255) / 256;
    }

    // ---- protocol ----

    @Override
    protected synchronized void command(int cmd, Session s) throws IOException {
        switch (cmd) {
            case 129: // BIOS version, major first
                if (s.request()) s.ok(new byte[] {1, 5});
                break;
            case 1: // TDR version, major first
                if (s.request()) s.ok(new byte[] {2, 3});
                break;
            case 16: {
                byte[] sys = new byte[256];
                System.arraycopy("105017".getBytes(StandardCharsets.US_ASCII), 0, sys, 16, 6);
                if (s.request()) s.ok(sys);
                break;
            }
            case 62:
                if (s.request()) s.ok(new byte[] {(byte) DISK_SECTORS});
                break;
            case 63:
                if (s.request()) s.ok(new byte[] {(byte) (DISK_SECTORS - usedSectors())});
                break;
            case 48:
                if (s.request()) s.ok(rootTable());
                break;
            case 49: {
                int i = s.param();
                if (!s.request()) break;
                if (i < files.size()) s.ok(files.get(i));
                else s.send(new byte[] {3});
                break;
            }
            case 50:
                put(s);
                break;
            case 51: {
                int i = s.param();
                if (!s.request()) break;
                boolean deleted = i < files.size();
                if (deleted) {
                    names.remove(i);
                    files.remove(i);
                }
                s.ok(new byte[] {(byte) (deleted ? 0 : 1)});
                break;
            }
            case 64: {
                if (!s.request()) break;
                byte[] b = new byte[1 + ukor.length];
                b[0] = (byte) (ukor.length / ITEM);
                System.arraycopy(ukor, 0, b, 1, ukor.length);
                s.ok(b);
                break;
            }
            case 65: {
                byte[] items = s.params(s.param() * ITEM);
                if (!s.request()) break;
                ukor = items;
                s.ok(new byte[] {0});
                break;
            }
            default:
                s.refuse();
        }
    }

    /** Count, then per file: name, first sector, size in 256-byte sectors. */
    private byte[] rootTable() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(files.size());
        int sector = FIRST_SECTOR;
        for (int i = 0; i < files.size(); i++) {
            b.write(names.get(i), 0, NAME);
            b.write(sector);
            b.write(sectors(files.get(i)));
            sector += sectors(files.get(i));
        }
        return b.toByteArray();
    }

    /** 50 carries no length: the name, the 128-byte header, then 2^(OverSample+7) bytes, then the checksum. */
    private void put(Session s) throws IOException {
        byte[] name = s.params(NAME);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] header = s.params(HEADER);
        data.write(header);
        data.write(s.params(1 << ((header[64] & 0xFF) + 7)));
        if (!s.request()) return;
        byte[] f = data.toByteArray();
        boolean fits = files.size() < MAX_FILES && usedSectors() + sectors(f) <= DISK_SECTORS;
        if (fits) {
            names.add(name);
            files.add(f);
        }
        s.ok(new byte[] {(byte) (fits ? 0 : 1)});
    }
}
