/*
 * Runs a byte-level request/response exchange over a Bluetooth socket. Outgoing bytes go straight
 * to the socket's output stream, and incoming bytes are polled from the RingBuffer passed to the
 * constructor. The put and get helpers share the CheckSum field and add each byte's unsigned value
 * to it, while callers zero it before a frame and compare its low 8 bits with a checksum byte.
 * getTDRVersion shows the order the device expects: handshake, reset the sum, send the command and
 * its sum, read a zero acknowledgment, reset the sum, read the payload, then check the sum against
 * an unsummed byte. Failures surface as RS_EXC, whose code indexes a message table.
 */
package ru.dalbefen.reidmobile;

import android.bluetooth.BluetoothSocket;
import android.content.res.Resources;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import ru.dalbefen.reidmobile.RingBuffer.RingBufferException;

public class REIS_RS {
    protected final String LOG_TAG = "myLogs";
    protected OutputStream mmOutputStream;
    protected RingBuffer  mmInputBuffer ;
    protected int         CheckSum      ;
    protected Resources res;

    /**
     * Timeouts in milliseconds for getNoCRC polls; the short ones serve single reply bytes, and
     * WERYLONG_TIMEOUT_MS is used only for the first wait in pseudoHandShake.
     */
    protected static final int SMALL_TIMEOUT_MS   = 200, 
            MIDDLE_TIMEOUT_MS  = 600, 
            LARGE_TIMEOUT_MS   = 1000, 
            LONG_TIMEOUT_MS    = 2000,
            WERYLONG_TIMEOUT_MS = 10000;

    protected static final int  MSG_REIS_RS_TIME_OUT   = 200;

    /**
     * Command codes sent as the first byte of a request frame; only RSCMD_GetTDRVersion is sent by
     * the code here.
     */
    protected static final int
            RSCMD_GetTDRVersion                  =   1
            ,RSCMD_GetFullInfo                    =   2
            ,RSCMD_GetMaxFreeSectors             =  62
            ,RSCMD_GetFreeSectFiles            =   63
    ;

    /**
     * Error carrying a code that indexes MSGS, so each code constant must stay in step with its
     * string's position, e.g. MSG_RS_CRC_ERROR = 4 gives "CRC Error".
     */
    public class RS_EXC extends Throwable {
        private final String [] MSGS = 
                        {   
                        "TimeOut",
                        "HandShake",
                        "CRC Confirm Error",
                        "Wrang params",
                        "CRC Error",
                        "File Write Error",
                        "Array Bond Error"
                        };
        static final int 
            MSG_RS_TIME_OUT         = 0, 
            MSG_RS_HANDSHAKE        = 1,
            MSG_RS_CRC_CONFIRM_ERROR= 2,
            MSG_RS_WRANG_PARAMS     = 3,
            MSG_RS_CRC_ERROR        = 4,
            MSG_RS_FILE_WRITE       = 5,
            MSG_RS_ARRAY_BOND_ERROR = 6;
        private int e;
        private String hint;
        
        public RS_EXC(int e) { this.e = e; }
        public RS_EXC(int e, String h) { this.e = e; this.hint = h; }
       
        public int getException() { return e; }
        public String getMessage() {
            // Appends the optional hint, e.g. code 6 with hint "getMas" gives "Array Bond Error.
            // getMas".
            return hint != null ? MSGS[e] +". "+hint : MSGS[e]; 
        }
    };
    
    //=============================================================================
    private BluetoothSocket mmSocket;

    /**
     * Only the output stream is taken from the socket; replies are read from the given buffer, not
     * from the socket's input stream.
     */
    public REIS_RS(BluetoothSocket socket, RingBuffer buffer, Resources r) throws IOException {
        mmSocket = socket;
        mmOutputStream= mmSocket.getOutputStream();
        mmInputBuffer= buffer;
        CheckSum = 0;
        res = r;
    }

    public void uninit() {
        try {
            mmOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
        
    protected void put(int x) throws IOException {
        // Adds x to the running sum before writing; OutputStream.write sends only the low 8 bits
        // of x.
        CheckSum+= x;
        try {
            mmOutputStream.write(x);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "ERROR.REIS_RS.Put: "+e.getMessage());
            throw e;
        }
    }
    
    protected void putMas(byte[] x) throws IOException {
        try {
            mmOutputStream.write(x);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "ERROR.REIS_RS.PutMas: "+e.getMessage());
            throw e;
        }
        // Java bytes are signed, so negative values get 256 added and the unsigned byte is summed,
        // e.g. 0xF0 read as -16 counts as 240.
        for (int a : x) CheckSum += (a<0) ? a+256 : a;
    }
    
    protected void putMas( byte[] x, int cnt) throws IOException, RS_EXC {
        // Counts larger than the array are rejected before anything is written, so CheckSum is
        // untouched on that error.
        if(cnt > x.length) throw new RS_EXC(RS_EXC.MSG_RS_ARRAY_BOND_ERROR, "putMas");
        try {
            mmOutputStream.write(x, 0, cnt);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(LOG_TAG, "ERROR.REIS_RS.PutMas: "+e.getMessage());
            throw e;
        }
        for (int i = 0; i < cnt; i++) CheckSum += (x[i]<0) ? x[i]+256 : x[i];
    }
    
    /**
     * Polls in 5 ms steps until a byte is available or the deadline passes, returning 0..255 as
     * given by RingBuffer.get; CheckSum is not touched, which is why handshakes and trailing
     * checksum bytes use it.
     */
    protected int getNoCRC(int TimeOutMs) throws RS_EXC, IOException,  RingBufferException {
        long to = ((long)TimeOutMs) + SystemClock.elapsedRealtime();
        while(SystemClock.elapsedRealtime() <= to) {
            if(mmInputBuffer.getCount() > 0) {
                return mmInputBuffer.get(); 
            }
            try {
                TimeUnit.MILLISECONDS.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        throw new RS_EXC(RS_EXC.MSG_RS_TIME_OUT);
    }

    protected int get(int TimeOutMs) throws IOException, RS_EXC,  RingBufferException {
        int ret =  getNoCRC(TimeOutMs);
        // Adds the unsigned value 0..255, so sums match those built by put and putMas.
        CheckSum+= ret;
        return ret;
    }

    protected void getMas(int TimeOutMs, byte[] x) throws IOException, RS_EXC,  RingBufferException
    {
        // Each byte gets its own full timeout, so the total wait can reach TimeOutMs times the
        // array length.
        for(int i = 0; i < x.length; i++) {
            int a = get(TimeOutMs);
            // Turns the unsigned value back into a signed byte, e.g. 200 becomes -56.
            x[i] = (byte)((a > 127) ? a-256 : a);
        }
    }
    
    protected void getMas(int TimeOutMs, byte[] x, int cnt) throws IOException, RS_EXC,  RingBufferException
    {
        if(cnt > x.length)        throw new RS_EXC(RS_EXC.MSG_RS_ARRAY_BOND_ERROR, "getMas");
        for(int i = 0; i < cnt; i++) {
            int a = get(TimeOutMs);
            x[i] = (byte)((a > 127) ? a-256 : a);
        }
    }
    
    
    protected void flushInputBuf() throws IOException {
        mmInputBuffer.clear();
       
    }
    //=========================RS upper level====================================
    public void handShake() throws IOException, RS_EXC,  RingBufferException {
        Log.d(LOG_TAG, "handShake");
        // Stale bytes are dropped first so the byte read next is the device's answer to this 0x55
        // 0xAA pair.
        flushInputBuf();
        mmOutputStream.write(0x55);
        mmOutputStream.write(0xAA);
        
        // The handshake bypasses CheckSum by writing directly and reading with getNoCRC.
        int N = getNoCRC(LONG_TIMEOUT_MS);
        Log.d(LOG_TAG, "Handshake ret = "+N);
        if(N != 0xA5) throw new RS_EXC(RS_EXC.MSG_RS_HANDSHAKE);
    }
    
    /**
     * Sends the handshake pair but accepts any reply: up to two bytes are read and logged, and
     * timeouts and empty-buffer errors are caught. After a 600 ms pause the buffer is cleared so
     * late bytes don't reach the next exchange.
     */
    public void pseudoHandShake() throws IOException {
        Log.d(LOG_TAG, "pseudohandShake");
        mmOutputStream.write(0x55);
        mmOutputStream.write(0xAA);
        try {
            int N = getNoCRC(WERYLONG_TIMEOUT_MS);
            Log.d(LOG_TAG, "pseudoHandShake ret= " + N);
            N = getNoCRC(LONG_TIMEOUT_MS);
            Log.d(LOG_TAG, "pseudoHandShake ret= " + N);
        } catch (RS_EXC e) {
            e.printStackTrace();
        }
        catch (RingBufferException ringBufferException) {
        }
        try {
            TimeUnit.MILLISECONDS.sleep(MIDDLE_TIMEOUT_MS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mmInputBuffer.clear();
    }
    
    public void getTDRVersion(int Versions[]) throws IOException, RS_EXC,  RingBufferException {
        Log.d(LOG_TAG, "getTDRVersion");
        // Versions must hold at least two ints, one for each version byte.
        if((Versions == null) || (Versions.length < 2)) throw new RS_EXC(RS_EXC.MSG_RS_WRANG_PARAMS);
        handShake();
        // Zeroing here makes the sent checksum cover only the command byte, e.g. command 1 is
        // followed by 0x01.
        CheckSum = 0;
        Log.d(LOG_TAG, "RSCMD_GetTDRVersion");
        put(RSCMD_GetTDRVersion);
        put (0xFF & CheckSum);
        
        // The device acknowledges the request with one byte that must be 0; it is read through
        // get, but the sum is reset right after.
        if(get(SMALL_TIMEOUT_MS) != 0) throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);

        CheckSum = 0;
        Versions[0] = get(SMALL_TIMEOUT_MS);
        Versions[1] = get(SMALL_TIMEOUT_MS);
        // The trailing checksum is read without being summed and is compared with the low 8 bits
        // of the two version bytes' sum, e.g. 3 and 250 give 253.
        int crc = getNoCRC(SMALL_TIMEOUT_MS); 
        Log.d(LOG_TAG, "CRC = "+crc + "CheckSum = "+CheckSum);
        if((0xFF & CheckSum) != crc ) throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
    }


}
