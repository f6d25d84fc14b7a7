/*
 * Builds small XTDR documents for the tests and writes them out as files. raw fills the header
 * fields and trace buffers by hand. vop, cable, bridge and reflectogram each pack a little-endian
 * Body in the layout that model's parser reads, then pass it through parsed, so every sample has
 * been accepted by the app's own parser before a test sees it. writeJson and writeBinary then
 * store a document either as a gzip JSON file or as a binary file with an "STL" head and a CRC8
 * check byte, for tests that load files from disk.
 */
package ru.dalbefen.reidmobile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

/** Sample documents for the tests, made through the app's own parsers and writers. */
final class Samples {
	/**
	 * Used for every name, the comment and the "STL" tag, so Cyrillic and Latin text takes one
	 * byte per character and byte lengths equal character lengths.
	 */
	static final Charset CP1251 = Charset.forName("CP1251");

	private Samples() {
	}

	/** The first view of class c in v's tree, depth first. */
	static <T extends View> T find(View v, Class<T> c) {
		// v itself is checked before its children, so a match at the top is returned first; the
		// loop only runs while v is a ViewGroup, and null comes back when nothing in the tree
		// matches.
		if (c.isInstance(v)) return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	/** A raw (unparsed) document: header fields, Body and trace buffers. */
	static XTDR raw(int tdrType, int docType, String name, byte[] body, byte[]... traces) {
		XTDR x = new XTDR();
		x.TDRType = (short) tdrType;
		x.DocType = (short) docType;
		x.xtdrName = name;
		// An empty comment keeps the comment length written by writeBinary at 0.
		x.comment = "";
		// Fixed version and date fields give every sample the same header.
		x.VerHi = 2;
		x.dateTime.date.Day = 14;
		x.dateTime.date.Month = 12;
		x.dateTime.date.Year = 26;
		x.Body = body;
		x.BodySize = body.length;
		// The trace count follows the varargs; more traces than x.buffer, x.rfgHeaders or
		// XTDR.userRFGColors can hold throw ArrayIndexOutOfBoundsException.
		x.OptionalDataCount = (short) traces.length;
		for (int i = 0; i < traces.length; i++) {
			x.buffer[i] = traces[i];
			// Each trace gets its own header, named name_0, name_1 and so on, with the user colour
			// of the same index.
			x.rfgHeaders[i] = x.createRFGHeader();
			x.rfgHeaders[i].RFGName = name + "_" + i;
			x.rfgHeaders[i].RFGColor = XTDR.userRFGColors[i];
		}
		return x;
	}

	static XTDR parsed(XTDR x) {
		boolean ok;
		// Picks the parser by model: 1 and 2 have their own, and any other TDRType falls to the
		// 305 parser; the 205 parser needs the app's resources loaded before it parses.
		switch (x.TDRType) {
			case 1: ok = new REIS105M1DocumentParser().parseXTDR(x); break;
			case 2: ok = new REIS205DocumentParser().loadResource(RuntimeEnvironment.getApplication().getResources()).parseXTDR(x); break;
			default: ok = new REIS305DocumentParser().parseXTDR(x); break;
		}
		// A sample the parser rejects fails the test where it is built, not later inside an
		// activity.
		if (!ok) throw new IllegalStateException("sample does not parse");
		return x;
	}

	/**
	 * All multi-byte fields of the samples are little-endian, and bytes that are never written
	 * stay 0.
	 */
	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void name(ByteBuffer bb, String name, int size) {
		byte[] b = name.getBytes(CP1251);
		// Always writes exactly size bytes: a longer name is cut and a shorter one is padded with
		// zeros, e.g. "ТПП" in a 30-byte field is 3 bytes followed by 27 zeros.
		bb.put(b, 0, Math.min(b.length, size));
		for (int i = b.length; i < size; i++) bb.put((byte) 0);
	}

	/** VOP table rows "name", factor 1 + i/10 (105M1: 16-byte rows, 205/305: 32-byte rows). */
	static XTDR vop(int tdrType, String file, String... rows) {
		// Each row is a name field of rowSize - 2 bytes followed by a 16-bit value, so two rows at
		// type 3 give a 64-byte Body.
		int rowSize = tdrType == 1 ? 16 : 32;
		ByteBuffer bb = le(rows.length * rowSize);
		for (int i = 0; i < rows.length; i++) {
			name(bb, rows[i], rowSize - 2);
			// Row 1 stores 200 in a 105M1 table and 2000 in the others.
			bb.putShort((short) (tdrType == 1 ? 100 * (i + 1) : 1000 * (i + 1)));
		}
		return parsed(raw(tdrType, 1, file, bb.array()));
	}

	/** REIS-205 cable table: rows alternate copper and aluminium. */
	static XTDR cable(String file, String... rows) {
		ByteBuffer bb = le(rows.length * 32);
		for (int i = 0; i < rows.length; i++) {
			// 27 name bytes, the byte i % 2 (0 on even rows, 1 on odd rows) and two shorts fill
			// the 32-byte row; row 0 holds 125 and 50, and row 1 holds 126 and 51.
			name(bb, rows[i], 27);
			bb.put((byte) (i % 2));
			bb.putShort((short) (125 + i));
			bb.putShort((short) (50 + i));
		}
		return parsed(raw(2, 2, file, bb.array()));
	}

	/** REIS-205 bridge memory of one measurement mode (ModeSch) with the given values. */
	static XTDR bridge(String file, int modeSch, float... values) {
		// An 8-byte head followed by one float per value. With no values the body still keeps one
		// float slot of zero bytes, so it is 12 bytes long.
		ByteBuffer bb = le(8 + 4 * Math.max(1, values.length));
		bb.putShort((short) 125).putShort((short) 50).put((byte) 0).put((byte) 20).put((byte) modeSch).put((byte) 1);
		for (float v : values) bb.putFloat(v);
		return parsed(raw(2, 3, file, bb.array()));
	}

	/** A reflectogram of a model (1, 2, 3) and type (4, 5, 6) with OverSample 0 and the measure cursor at 10 steps. */
	static XTDR reflectogram(int tdrType, int docType, String file, int traces) {
		byte[] body;
		int traceSize;
		// Each model gets its own header layout and trace length (128, 768 or 320 bytes). The
		// header is filled with absolute puts, so the offsets are exact and the gaps stay 0.
		if (tdrType == 1) {
			ByteBuffer bb = le(128);
			bb.putInt(0, 10).putShort(12, (short) 500).putShort(14, (short) 100).put(18, (byte) 7).put(20, (byte) 1);
			body = bb.array();
			traceSize = 128;
		} else if (tdrType == 2) {
			ByteBuffer bb = le(64);
			bb.putInt(0, 1).putInt(4, 10).putInt(16, 32).putShort(30, (short) 5000).putShort(32, (short) 500)
					.put(37, (byte) 10).put(38, (byte) 1).put(40, (byte) 3);
			body = bb.array();
			traceSize = 256 + 2 * 256;
		} else {
			ByteBuffer bb = le(16 + 48);
			bb.putInt(16, 10).putInt(28, 2).putShort(40, (short) 5000).putShort(42, (short) 1310)
					.putShort(44, (short) 1550).put(47, (byte) 12).put(50, (byte) 1);
			body = bb.array();
			traceSize = 320;
		}
		byte[][] data = new byte[traces][traceSize];
		for (int t = 0; t < traces; t++)
			for (int i = 0; i < traceSize; i++)
				data[t][i] = (byte) (i * (t + 3) / 7);
		return parsed(raw(tdrType, docType, file, body, data));
	}

	/** Writes a document as the app saves it: gzip JSON. */
	static File writeJson(XTDR x, File dir, String fileName) throws IOException {
		File f = new File(dir, fileName);
		// The folder must exist before FileOutputStream opens the file, or the open fails.
		dir.mkdirs();
		x.serialize(new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)))));
		return f;
	}

	/** Writes a raw document as a binary "STL" file with its CRC. */
	static File writeBinary(XTDR x, File dir, String fileName) throws IOException {
		// The whole file is assembled in memory because the CRC covers everything after the first
		// four bytes and is stored in byte 3 only at the end.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] comment = x.comment.getBytes(CP1251);
		ByteBuffer head = le(32);
		// The 32-byte head holds "STL", a 0 placeholder at byte 3 for the CRC, then time, date,
		// types, comment length, body length and trace count; its last 8 bytes stay 0. The comment
		// length is a single byte, so comments must stay within 255 bytes.
		head.put("STL".getBytes(CP1251)).put((byte) 0).put((byte) 2).put((byte) 0)
				.put(x.dateTime.time.Sec).put(x.dateTime.time.Min).put(x.dateTime.time.Hour)
				.put(x.dateTime.date.Day).put(x.dateTime.date.Month).put(x.dateTime.date.Year)
				.put((byte) x.DocType).put((byte) x.TDRType).put((byte) comment.length).putInt(x.Body.length)
				.put((byte) x.OptionalDataCount).put((byte) 0).put((byte) 2).put((byte) 0).put((byte) 0);
		out.write(head.array());
		out.write(comment);
		out.write(x.Body);
		for (int i = 0; i < x.OptionalDataCount; i++) {
			byte[] name = x.rfgHeaders[i].RFGName.getBytes(CP1251);
			ByteBuffer th = le(4 + 60);
			// In the 64-byte trace header, the leading int counts the 60 header bytes after it
			// plus the trace bytes, and the last int is half the trace length in bytes, e.g. 128
			// bytes gives 64.
			th.putInt(60 + x.buffer[i].length).put((byte) name.length).put((byte) 255).put((byte) 0).put((byte) 0)
					.put((byte) 255).put((byte) 0).putInt(0).putInt(0).putInt(x.buffer[i].length / 2);
			// The name goes at offset 32, which leaves 32 bytes for it; a longer CP1251 name
			// throws BufferOverflowException.
			th.position(4 + 28);
			th.put(name);
			out.write(th.array());
			out.write(x.buffer[i]);
		}
		byte[] file = out.toByteArray();
		CRC8 crc = CRC8.getInstance();
		// The CRC skips the first four bytes, including the placeholder it is stored in, so
		// storing it does not change the checked range.
		crc.update(file, 4, file.length - 4);
		file[3] = (byte) crc.getValue();
		dir.mkdirs();
		File f = new File(dir, fileName);
		try (FileOutputStream os = new FileOutputStream(f)) {
			os.write(file);
		}
		return f;
	}
}
