/*
 * Builds two 256-entry byte tables once, in the static initializer, from the CP866 and CP1251
 * charsets, then translates byte arrays through them. The first pass pairs high bytes that decode
 * to the same character and encode back to one byte both ways; the second pass pairs the remaining
 * bytes in ascending order, so each table is a permutation and the other is its inverse.
 * str_decode picks a table by mode and rewrites bytes up to a terminating zero.
 */
package ru.dalbefen.reidmobile;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Converts byte strings in place between CP1251 (the app's charset) and CP866, the DOS Cyrillic
 * code page the devices use for names.
 * <p>
 * Bytes 0x00-0x7F are the same in both. On 0x80-0xFF the translation is a bijection: each
 * character the two code pages share goes to its counterpart, and the bytes left over on either
 * side (box drawing in CP866, typographic signs in CP1251) are paired with each other in
 * ascending order, so any name survives a round trip through the device.
 */
public final class Str_Decode {

    /** CP866 byte to CP1251 byte (mode 0). */
    private static final byte[] TO_1251 = new byte[256];
    /** CP1251 byte to CP866 byte (mode 1). */
    private static final byte[] TO_866 = new byte[256];

    static {
        // The ASCII half is the identity in both tables, so only 0x80-0xFF need charset lookups.
        for (int i = 0; i < 0x80; i++) {
            TO_1251[i] = (byte) i;
            TO_866[i] = (byte) i;
        }
        Charset cp1251 = Charset.forName("CP1251");
        Charset cp866 = Charset.forName("Cp866");
        boolean[] taken1251 = new boolean[256];
        boolean[] mapped866 = new boolean[256];
        for (int b = 0x80; b <= 0xFF; b++) {
            int t = translate(b, cp866, cp1251);
            // The pair is kept only if it holds both ways and the target is still free.
            if (t >= 0x80 && !taken1251[t] && translate(t, cp1251, cp866) == b) {
                TO_1251[b] = (byte) t;
                TO_866[t] = (byte) b;
                taken1251[t] = true;
                mapped866[b] = true;
            }
        }
        int t = 0x80;
        for (int b = 0x80; b <= 0xFF; b++) {
            if (mapped866[b]) {
                continue;
            }
            // t never runs past 0xFF: each first-pass pair marked one byte on each side, so the
            // bytes left unmapped here equal the targets still free.
            while (taken1251[t]) {
                t++;
            }
            TO_1251[b] = (byte) t;
            TO_866[t] = (byte) b;
            taken1251[t] = true;
        }
    }

    private Str_Decode() {
    }

    /**
     * The byte that stands for the same character as byte b of charset from, in charset to, or
     * -1 if there is none.
     */
    private static int translate(int b, Charset from, Charset to) {
        CharsetDecoder dec = from.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        CharsetEncoder enc = to.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        try {
            CharBuffer cb = dec.decode(ByteBuffer.wrap(new byte[] { (byte) b }));
            // A decoder may substitute U+FFFD instead of failing, so that character is treated
            // like an unmappable byte.
            if (cb.remaining() != 1 || cb.get(0) == '\uFFFD') {
                return -1;
            }
            ByteBuffer bb = enc.encode(cb);
            if (bb.remaining() != 1) {
                return -1;
            }
            return bb.get(0) & 0xFF;
        } catch (CharacterCodingException e) {
            return -1;
        }
    }

    /** Same as str_decode(buf, 0, buf.length, mode). */
    public static int str_decode(byte[] buf, int mode) {
        return str_decode(buf, 0, buf.length, mode);
    }

    /**
     * Translates buf[off .. off+len) in place, up to the first 0x00 byte; nothing after that
     * byte is touched.
     *
     * @param mode 0: device bytes (CP866) to CP1251; 1: CP1251 to CP866
     * @return the number of bytes before the first 0x00 within the range, or len if there is
     *         none
     */
    public static int str_decode(byte[] buf, int off, int len, int mode) {
        byte[] table;
        if (mode == 0) {
            table = TO_1251;
        } else if (mode == 1) {
            table = TO_866;
        } else {
            throw new IllegalArgumentException("mode must be 0 or 1: " + mode);
        }
        // Written as off > buf.length - len so that off + len cannot overflow int.
        if (off < 0 || len < 0 || off > buf.length - len) {
            throw new ArrayIndexOutOfBoundsException("off=" + off + " len=" + len
                    + " length=" + buf.length);
        }
        for (int i = 0; i < len; i++) {
            int b = buf[off + i] & 0xFF;
            // For buf {0x41, 0x00, 0x42} this returns 1 after 0x41 maps to itself, and 0x42 is
            // left as it was.
            if (b == 0) {
                return i;
            }
            buf[off + i] = table[b];
        }
        return len;
    }
}
