/*
 * Stand-in for a REIS cable reflectometer at the far end of a Bluetooth SPP link, for Robolectric.
 * Real devices can't be had in tests. Each RFCOMM socket the app opens (ShadowStandInBluetoothDevice)
 * gets one Session: a long-lived thread that reads what the app writes through
 * ShadowBluetoothSocket's output sink and answers through its input feeder, with the byte protocol
 * that REIS_RS and its subclasses expect. The model subclasses answer the commands. A test can
 * have the next request arrive garbled, as on a noisy line (garbleNextRequest), or the device go
 * away in the middle of the next exchange (loseConnectionInNextExchange).
 */
package ru.dalbefen.reidmobile.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.dalbefen.reidmobile.Str_Decode;

import static org.robolectric.Shadows.shadowOf;

public abstract class ReisDeviceStandIn {
    /** Replies go out in slices with a pause between them, so the app's 5120-byte RingBuffer keeps up. */
    private static final int SLICE = 128;

    public final BluetoothDevice device;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private volatile boolean reachable = true;
    /** Set when a later StandInDevices.install() replaced this stand-in: its sessions end without a broadcast. */
    private volatile boolean retired;
    private volatile boolean garbleNext;
    private volatile boolean loseInNext;

    protected ReisDeviceStandIn(BluetoothDevice device) {
        this.device = device;
    }

    /** Answers one command. s.sum already holds cmd; the handler reads the rest of the request. */
    protected abstract void command(int cmd, Session s) throws IOException;

    /** Serves the socket the app has just created for this device, or makes its connect() fail. */
    void attach(BluetoothSocket socket) {
        if (!reachable) {
            failConnect(socket, "device out of range");
            return;
        }
        Session s = new Session(socket);
        sessions.add(s);
        s.start();
    }

    /** Makes the socket's connect() throw (the shadow throws its connect exception only once closed). */
    static void failConnect(BluetoothSocket socket, String why) {
        shadowOf(socket).setConnectException(new IOException(why));
        try {
            socket.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device goes away: open connections end (the app gets ACTION_ACL_DISCONNECTED), new ones fail. */
    public void loseConnection() {
        reachable = false;
        for (Session s : sessions) s.end();
    }

    /** The next request arrives garbled, as on a noisy line: the device refuses it with status 01. */
    public void garbleNextRequest() {
        garbleNext = true;
    }

    /** The device goes away once the app has begun its next exchange: the app waits for an answer in vain. */
    public void loseConnectionInNextExchange() {
        loseInNext = true;
    }

    /** The device is back in range: new connections succeed again. */
    public void comeBack() {
        reachable = true;
    }

    void retire() {
        retired = true;
        for (Session s : sessions) s.end();
    }

    /** App name → raw device bytes (as a Latin-1 string): CP1251, then Str_Decode mode 1, as the app sends names. */
    static String toDevice(String name) {
        try {
            byte[] b = name.getBytes("CP1251");
            Str_Decode.str_decode(b, 1);
            return new String(b, StandardCharsets.ISO_8859_1);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Raw device name → app name, as the app reads names (Str_Decode mode 0, then CP1251). */
    static String fromDevice(String raw) {
        try {
            byte[] b = raw.getBytes(StandardCharsets.ISO_8859_1);
            Str_Decode.str_decode(b, 0);
            return new String(b, "CP1251");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] le32(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    /** Sets the last byte of b[off, off+n) so that the n bytes sum to 0xFF (CommonReid.CalcParamCS gives 0). */
    static void checkByte(byte[] b, int off, int n) {
        int sum = 0;
        for (int i = off; i < off + n - 1; i++) sum += b[i];
        b[off + n - 1] = (byte) (0xFF - sum);
    }

    /** One connection. Every read and write of it happens on this thread (the pipes break when their writer dies). */
    protected final class Session extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;
        private volatile boolean ended;
        private boolean firstHandshake = true;
        /** Running sum of the request bytes read with param(); the handlers reset it where the app resets CheckSum. */
        int sum;

        Session(BluetoothSocket socket) {
            super(device.getName() + " stand-in session");
            setDaemon(true);
            this.socket = socket;
            in = shadowOf(socket).getOutputStreamSink();
            out = shadowOf(socket).getInputStreamFeeder();
        }

        @Override
        public void run() {
            Thread watch = new Thread(this::watchSocket, getName() + " watch");
            watch.setDaemon(true);
            watch.start();
            try {
                for (int b; (b = read()) >= 0; ) {
                    if (b == 0x55) {
                        if (read() != 0xAA) continue;
                        if (loseInNext) {
                            loseInNext = false;
                            loseConnection();
                            continue;
                        }
                        // The first exchange of a connection is the app's pseudoHandShake, which waits
                        // for two bytes; under Robolectric's frozen clock a missing one is never timed out.
                        send(firstHandshake ? new byte[] {(byte) 0xA5, (byte) 0xA5} : new byte[] {(byte) 0xA5});
                        firstHandshake = false;
                        continue;
                    }
                    sum = b;
                    command(b, this);
                }
            } catch (IOException e) {
                // the app or the test ended the connection
            } finally {
                ended = true;
                sessions.remove(this);
                if (!retired && sessions.isEmpty()) broadcastDisconnected();
            }
        }

        /**
         * ShadowBluetoothSocket.close() leaves the pipes open, so a closed socket is noticed by
         * polling. The app's writes never notify the pipe, whose read() then sleeps up to 1 s per
         * byte; waking it every millisecond keeps the replies prompt.
         */
        private void watchSocket() {
            boolean connected = false;
            while (!ended) {
                if (socket.isConnected()) connected = true;
                else if (connected) end();
                synchronized (in) {
                    in.notifyAll();
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        void end() {
            ended = true;
            interrupt();
        }

        /** Next byte from the app, or -1 at the end of the connection (the app closed its output, or end()). */
        private int read() throws IOException {
            while (!ended) {
                try {
                    return in.read();
                } catch (InterruptedIOException e) {
                    return -1;
                } catch (IOException e) {
                    // "Write end dead" / "Pipe broken": the app thread that wrote last has ended; the
                    // app's next task writes from another thread.
                    pause(2);
                }
            }
            return -1;
        }

        private void pause(int ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                ended = true;
            }
        }

        /** A request byte, added to sum. */
        int param() throws IOException {
            int b = read();
            if (b < 0) throw new EOFException();
            sum += b;
            return b;
        }

        byte[] params(int n) throws IOException {
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) b[i] = (byte) param();
            return b;
        }

        /** Reads the request's checksum byte; on a mismatch (or garbling) answers status 01 and returns false. */
        boolean request() throws IOException {
            int cs = read();
            if (cs < 0) throw new EOFException();
            if (cs == (sum & 0xFF) && !garbleNext) return true;
            garbleNext = false;
            send(new byte[] {1});
            return false;
        }

        /** Reads the checksum of a request this model does not know and refuses it with status 01. */
        void refuse() throws IOException {
            if (request()) send(new byte[] {1});
        }

        /** Status 00, the payload, then the payload's checksum. */
        void ok(byte[] payload) throws IOException {
            byte[] b = new byte[payload.length + 2];
            System.arraycopy(payload, 0, b, 1, payload.length);
            int cs = 0;
            for (byte x : payload) cs += x & 0xFF;
            b[b.length - 1] = (byte) cs;
            send(b);
        }

        void send(byte[] b) throws IOException {
            for (int off = 0; off < b.length; off += SLICE) {
                if (off > 0) pause(1);
                if (ended) throw new EOFException();
                out.write(b, off, Math.min(SLICE, b.length - off));
                out.flush(); // wakes the app's reader at once instead of after its 1 s wait
            }
        }
    }

    /** What the system sends when the last link to a device drops; the drivers' receivers compare the address. */
    private void broadcastDisconnected() {
        Intent intent = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(intent));
    }
}
