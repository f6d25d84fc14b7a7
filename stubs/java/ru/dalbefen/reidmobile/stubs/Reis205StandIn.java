/*
 * Stand-in for a REIS-205 reflectometer (its file system over Bluetooth SPP), for Robolectric.
 * Answers the commands REIS205_RS sends (GetFullInfo, disk/free size, ChDir, listing, get, put,
 * delete, create folder, current path) over an in-memory folder tree whose top folders are
 * arr_r205_roots.
 * Names are kept as the raw device bytes the app sends (Latin-1 strings here). Reis305StandIn
 * reuses it: the 305 file commands are the same.
 */
package ru.dalbefen.reidmobile.stubs;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.dalbefen.reidmobile.R;

public class Reis205StandIn extends ReisDeviceStandIn {
    static final int DISK_SIZE = 4 << 20;
    private static final int NAME_FIELD = 32, ENTRY = 46, PATH_BLOCK = 528, CHUNK = 512;

    /** A folder (children != null) or a file. */
    static final class Node {
        final Node parent;
        final String name;
        final Map<String, Node> children;
        byte[] data;
        LocalDateTime time;

        Node(Node parent, String name, boolean folder, LocalDateTime time) {
            this.parent = parent;
            this.name = name;
            this.children = folder ? new LinkedHashMap<>() : null;
            this.time = time;
        }
    }

    private final Node root = new Node(null, "", true, null);
    private Node cwd = root;
    private volatile int verHi = 1, verLo = 9;

    public Reis205StandIn(BluetoothDevice device, Resources res) {
        this(device, res.getStringArray(R.array.arr_r205_roots));
    }

    protected Reis205StandIn(BluetoothDevice device, String... folders) {
        super(device);
        for (String f : folders) folder(toDevice(f));
    }

    /** The TDR firmware version GetFullInfo reports: 1.9 unless set; the layout is that of 1.9 and later. */
    public void setFirmware(int hi, int lo) {
        verHi = hi;
        verLo = lo;
    }

    /** GetFullInfo: TDR 1.9 or as set (64-byte BIOS block), bridge 1.2, serial, time block. */
    protected byte[] fullInfo() {
        byte[] r = new byte[4 + 64 + 32];
        r[0] = (byte) verLo;
        r[1] = (byte) verHi;
        r[2] = 2;
        r[3] = 1;
        System.arraycopy("20500017".getBytes(StandardCharsets.US_ASCII), 0, r, 4, 8);
        checkByte(r, 4, 64);
        byte[] time = {30, 20, 10, 17, 5, 16};
        System.arraycopy(time, 0, r, 68, time.length);
        checkByte(r, 68, 32);
        return r;
    }

    // ---- the store, for the sample filler and for tests (names as the app shows them) ----

    /** Stores a file in a top folder ("" = the root), replacing one of that name. */
    public synchronized void putFile(String folder, String name, byte[] data) {
        store(folder.isEmpty() ? root : folder(toDevice(folder)), toDevice(name), data, LocalDateTime.of(2016, 5, 17, 10, 20, 30));
    }

    /** The bytes the device holds for folder/name, or null. */
    public synchronized byte[] file(String folder, String name) {
        Node d = dir(folder), n = d == null ? null : d.children.get(toDevice(name));
        return n == null || n.data == null ? null : n.data.clone();
    }

    /** Entry names of a top folder ("" = the root), files and folders, in listing order. */
    public synchronized List<String> names(String folder) {
        List<String> names = new ArrayList<>();
        Node d = dir(folder);
        if (d != null) for (String raw : d.children.keySet()) names.add(fromDevice(raw));
        return names;
    }

    /** A top folder ("" = the root), or null. */
    private Node dir(String folder) {
        Node d = folder.isEmpty() ? root : root.children.get(toDevice(folder));
        return d == null || d.children == null ? null : d;
    }

    private Node folder(String raw) {
        return root.children.computeIfAbsent(raw, n -> new Node(root, n, true, LocalDateTime.of(2016, 5, 17, 9, 0, 0)));
    }

    private static void store(Node dir, String raw, byte[] data, LocalDateTime time) {
        Node f = new Node(dir, raw, false, time);
        f.data = data.clone();
        dir.children.put(raw, f);
    }

    private static int used(Node dir) {
        int n = 0;
        for (Node c : dir.children.values()) n += c.children != null ? used(c) : c.data.length;
        return n;
    }

    // ---- protocol ----

    @Override
    protected synchronized void command(int cmd, Session s) throws IOException {
        switch (cmd) {
            case 2:
                if (s.request()) s.ok(fullInfo());
                break;
            case 62:
                if (s.request()) s.ok(le32(DISK_SIZE));
                break;
            case 63:
                if (s.request()) s.ok(le32(DISK_SIZE - used(root)));
                break;
            case 112: {
                String name = name(s.params(NAME_FIELD));
                if (s.request()) s.ok(new byte[] {(byte) (changeDir(name) ? 0 : 1)});
                break;
            }
            case 113:
                if (s.request()) s.ok(listing());
                break;
            case 114: {
                Node f = cwd.children.get(name(s.params(NAME_FIELD)));
                if (!s.request()) break;
                if (f == null || f.data == null) s.ok(le32(-1));
                else {
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(le32(f.data.length));
                    b.write(f.data);
                    s.ok(b.toByteArray());
                }
                break;
            }
            case 115:
                put(s);
                break;
            case 116: {
                String name = name(s.params(NAME_FIELD));
                if (!s.request()) break;
                Node f = cwd.children.get(name);
                boolean deleted = f != null && f.data != null && cwd.children.remove(name) != null;
                s.ok(new byte[] {(byte) (deleted ? 0 : 1)});
                break;
            }
            case 117: {
                String name = name(s.params(NAME_FIELD));
                if (!s.request()) break;
                boolean created = !name.isEmpty() && !cwd.children.containsKey(name);
                if (created) cwd.children.put(name, new Node(cwd, name, true, LocalDateTime.now()));
                s.ok(new byte[] {(byte) (created ? 0 : 1)});
                break;
            }
            case 127:
                if (s.request()) s.ok(pathBlock());
                break;
            default:
                s.refuse();
        }
    }

    /** The name in a 32-byte field: the bytes before the first 0. */
    private static String name(byte[] field) {
        int n = 0;
        while (n < field.length && field[n] != 0) n++;
        return new String(field, 0, n, StandardCharsets.ISO_8859_1);
    }

    private boolean changeDir(String name) {
        if (name.equals("\\")) cwd = root;
        else if (name.equals("..") && cwd != root) cwd = cwd.parent;
        else {
            Node d = cwd.children.get(name);
            if (d == null || d.children == null) return false;
            cwd = d;
        }
        return true;
    }

    /** "\" at the root, else "\TOP\SUB", NUL-terminated in a 528-byte block. */
    private byte[] pathBlock() {
        String path = "";
        for (Node d = cwd; d != root; d = d.parent) path = "\\" + d.name + path;
        byte[] p = (path.isEmpty() ? "\\" : path).getBytes(StandardCharsets.ISO_8859_1);
        byte[] block = new byte[PATH_BLOCK];
        System.arraycopy(p, 0, block, 0, Math.min(p.length, PATH_BLOCK - 1));
        return block;
    }

    /**
     * 46-byte entries of the current folder (a name of all 32 bytes has no NUL), then an all-zero
     * entry that ends the list.
     */
    private byte[] listing() {
        byte[] b = new byte[(cwd.children.size() + 1) * ENTRY];
        int off = 0;
        for (Node n : cwd.children.values()) {
            byte[] name = n.name.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(name, 0, b, off, Math.min(name.length, NAME_FIELD));
            b[off + 33] = (byte) (n.children != null ? 0x80 : 0);
            System.arraycopy(le32(n.data == null ? 0 : n.data.length), 0, b, off + 34, 4);
            LocalDateTime t = n.time;
            byte[] time = {(byte) t.getSecond(), (byte) t.getMinute(), (byte) t.getHour(),
                    (byte) t.getDayOfMonth(), (byte) t.getMonthValue(), (byte) (t.getYear() - 2000)};
            System.arraycopy(time, 0, b, off + 40, time.length);
            off += ENTRY;
        }
        return b;
    }

    /**
     * 115: status, create result and its checksum; then the size (int32 LE) and the data in
     * 512-byte chunks, each acknowledged with FF; then the write result and a checksum over the
     * size, the data, the acks and the result.
     */
    private void put(Session s) throws IOException {
        String name = name(s.params(NAME_FIELD));
        if (!s.request()) return;
        Node old = cwd.children.get(name);
        int created = name.isEmpty() || name.length() >= NAME_FIELD || (old != null && old.data == null) ? 1 : 0;
        s.send(new byte[] {0, (byte) created, (byte) created});
        if (created != 0) return;
        s.sum = 0;
        byte[] size = s.params(4);
        int left = (size[0] & 0xFF) | (size[1] & 0xFF) << 8 | (size[2] & 0xFF) << 16 | size[3] << 24;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (left > 0) {
            int n = Math.min(CHUNK, left);
            data.write(s.params(n));
            left -= n;
            s.send(new byte[] {(byte) 0xFF});
            s.sum += 0xFF;
        }
        int result = data.size() <= DISK_SIZE - used(root) + (old == null ? 0 : old.data.length) ? 0 : 1;
        if (result == 0) store(cwd, name, data.toByteArray(), LocalDateTime.now());
        s.send(new byte[] {(byte) result, (byte) (s.sum + result)});
    }
}
