/*
 * Checks that XTDR documents survive being written and read back. Samples builds each document and
 * writes it either as a gzip JSON file or as a binary file, and readBack, FlashFMDriver or the
 * REIS parsers read it again. Binary opens are checked through the message codes FlashFMDriver
 * posts to a main-looper handler, so every such test drains the looper before asserting. The
 * remaining tests work on the fixed-size device records: CP866 names, names cut to their fields,
 * damaged trace records and how Ukor rescales range and sample spacing.
 */
package ru.dalbefen.reidmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Documents: the JSON form, the binary form and device names, through the app's parsers. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

	/**
	 * Reads the file as gzip JSON; the unisection must be parsed first because it sets TDRType,
	 * which picks the device parser: 1 gives 105M1, 2 gives 205 with its resources loaded, and any
	 * other value gives 305. Both parse steps must report success.
	 */
	private static XTDR readBack(File f) throws Exception {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f))))) {
			JSONObject jo = new JSONObject(new JSONTokener(r));
			XTDR x = new XTDR();
			assertTrue(x.parseJson(jo.getJSONObject("unisection")));
			REISDocumentParser parser = x.TDRType == 1 ? new REIS105M1DocumentParser()
					: x.TDRType == 2 ? new REIS205DocumentParser().loadResource(RuntimeEnvironment.getApplication().getResources())
					: new REIS305DocumentParser();
			assertTrue(parser.parseXTDRjson(x, jo.getJSONObject("devicesection")));
			return x;
		}
	}

	@Test
	public void tableKeepsItsRowsThroughJson() throws Exception {
		// Two rows, one name in Cyrillic and one with embedded quotes, so the JSON escaping is
		// exercised; the comment is nulled to check that null comes back as null and not as text.
		XTDR table = Samples.vop(2, "ukor", "ТПП 10x2", "P-296 \"new\"");
		table.comment = null;
		XTDR back = readBack(Samples.writeJson(table, RuntimeEnvironment.getApplication().getFilesDir(), "t.ukor"));
		List<XTDR.IVOPItem> items = ((XTDR.IVOPTable) back.ParsedBody).getItems();
		assertEquals(2, items.size());
		assertEquals("ТПП 10x2", items.get(0).getName());
		assertEquals("P-296 \"new\"", items.get(1).getName());
		assertEquals(1.1, items.get(0).CodeToUkor(), 1e-9);
		assertEquals(1.2, items.get(1).CodeToUkor(), 1e-9);
		assertNull(back.comment);
		assertEquals(12, back.dateTime.date.Month);
	}

	@Test
	public void reflectogramKeepsTracesAndCursorsThroughJson() throws Exception {
		XTDR rfg = Samples.reflectogram(2, 4, "line", 2);
		XTDR back = readBack(Samples.writeJson(rfg, RuntimeEnvironment.getApplication().getFilesDir(), "r.puls"));
		assertEquals(2, back.OptionalDataCount);
		for (int i = 0; i < 2; i++) {
			assertEquals("line_" + i, back.rfgHeaders[i].RFGName);
			// The samples must match exactly and the spacing to within 1e-12, so no precision may
			// be lost in the JSON form.
			assertArrayEquals(rfg.rfgDataArrays[i].getDataArray(), back.rfgDataArrays[i].getDataArray());
			assertEquals(rfg.rfgDataArrays[i].getDiscrete(), back.rfgDataArrays[i].getDiscrete(), 1e-12);
			assertEquals(rfg.rfgDataArrays[i].getBodyParamBlock().getZeroCursor(),
					back.rfgDataArrays[i].getBodyParamBlock().getZeroCursor(), 1e-9);
		}
	}

	@Test
	public void binaryFileOpensThroughTheLocalDriver() throws Exception {
		// FlashFMDriver looks under external storage, so storage has to be mounted and the file
		// placed in the txt_FlashRootDir folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.txt_FlashRootDir));
		XTDR raw = Samples.raw(2, 2, "cab", cableBody());
		raw.comment = "кабель";
		Samples.writeBinary(raw, dir, "cab.STL");
		FlashFMDriver driver = new FlashFMDriver(activity);
		final List<Integer> got = new ArrayList<>();
		// The callback records each message code; add already returns true, so the handler always
		// reports the message as handled.
		driver.openFile("cab.STL", 0, new Handler(Looper.getMainLooper(), (Message m) -> got.add(m.what) || true));
		// idle runs what is already queued and runToEndOfTasks runs anything posted later, so
		// every driver message arrives before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		// Exactly one message, with code 1, is expected for a valid file.
		assertEquals(List.of(1), got);
		XTDR x = driver.getXTDR();
		assertNotNull(x);
		assertEquals("кабель", x.comment);
		XTDR.ICableItem item = ((XTDR.ICableTable) x.ParsedBody).getItems().get(0);
		assertEquals("ТЗГ", item.getName());
		// The material byte written by cableBody is 1, so the item must name entry 1 of
		// txt_REIS205_materials.
		assertEquals(activity.getResources().getStringArray(R.array.txt_REIS205_materials)[1], item.getMaterialName());
	}

	/**
	 * Builds a 32-byte little-endian cable record: the CP1251 name starts at offset 0 and is
	 * followed by zeros, then byte 1 sits at offset 27 and the shorts 125 and 50 follow it; 27 + 1
	 * + 2 + 2 fills all 32 bytes.
	 */
	private static byte[] cableBody() {
		ByteBuffer bb = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("ТЗГ".getBytes(Samples.CP1251)).position(27);
		bb.put((byte) 1).putShort((short) 125).putShort((short) 50);
		return bb.array();
	}

	@Test
	public void cyrillicNameSurvivesTheDeviceForm() throws Exception {
		XTDR table = Samples.vop(2, "ukor", "Кабель МКСБ");
		ByteBuffer device = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		((XTDR.IVOPTable) table.ParsedBody).getItems().get(0).toByteArray(device);
		// The device form must hold the name as CP866 bytes from the start of the record.
		byte[] cp866 = "Кабель МКСБ".getBytes("Cp866");
		for (int i = 0; i < cp866.length; i++) assertEquals(cp866[i], device.get(i));

		// A bare device record has no header, so DocType and TDRType are set by hand before
		// parsing.
		XTDR fromDevice = new XTDR();
		fromDevice.DocType = 1;
		fromDevice.TDRType = 2;
		assertTrue(new REIS205DocumentParser().loadResource(RuntimeEnvironment.getApplication().getResources())
				.parse(device.array(), fromDevice));
		assertEquals("Кабель МКСБ", ((XTDR.IVOPTable) fromDevice.ParsedBody).getItems().get(0).getName());
	}

	@Test
	public void strDecodeStopsAtZeroAndCountsTheName() {
		// str_decode rewrites bytes in place up to the first zero and returns 2, the count before
		// it; the assertions show b[0] changed and the byte after the zero left as it was.
		byte[] b = {(byte) 0x8A, (byte) 0xA0, 0, (byte) 0x8A};
		assertEquals(2, Str_Decode.str_decode(b, 0));
		assertEquals((byte) 0xCA, b[0]);
		assertEquals((byte) 0x8A, b[3]);
	}

	// ---- document formats ----

	/** Opens a local file through FlashFMDriver as the local tab does; returns the messages sent. */
	private static List<Integer> openLocal(Activity activity, String name) {
		FlashFMDriver driver = new FlashFMDriver(activity);
		final List<Integer> got = new ArrayList<>();
		driver.openFile(name, 0, new Handler(Looper.getMainLooper(), (Message m) -> got.add(m.what) || true));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		return got;
	}

	/** A 105M1 parameter block (little-endian, as in a local file). */
	private static byte[] body105(int diap, int rast) {
		// Only the listed offsets are non-zero in the 128-byte block; callers vary just diap and
		// rast.
		return ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 10).putShort(12, (short) 500)
				.putShort(14, (short) 100).put(18, (byte) diap).put(19, (byte) rast).put(20, (byte) 1).array();
	}

	@Test
	public void damagedTracesInABinaryFileGiveTheOpenErrorNotSuccessOrACrash() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.txt_FlashRootDir));
		// a 105M1 trace of 64 bytes where OverSample 0 needs 128
		Samples.writeBinary(Samples.raw(1, 4, "short", body105(7, 0), new byte[64]), dir, "short.STL");
		// A trace that is too short must give a single message with code 2.
		assertEquals(List.of(2), openLocal(activity, "short.STL"));
		// a trace header whose name size byte says 40 or 200 (-56): the 60-byte record holds 32
		for (int size : new int[] {40, 200}) {
			// The written file is patched in place at byte 164 (32 + 128 + 4); (byte) 200 stores
			// -56, so both a size that is too large and a negative size are tried, and each must
			// give a single message with code 0.
			File f = Samples.writeBinary(Samples.raw(1, 4, "n", body105(7, 0), new byte[128]), dir, "n" + size + ".STL");
			byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
			b[32 + 128 + 4] = (byte) size;
			java.nio.file.Files.write(f.toPath(), b);
			assertEquals(List.of(0), openLocal(activity, f.getName()));
		}
	}

	@Test
	public void ukorChangeOnAStretched105M1TraceScalesTheRangeAsParsed() {
		// range is diapLen × Ukor; after setUkor(2) diapLen must become range / 2, so the product
		// stays the same (for example a range of 3000 gives diapLen 1500).
		XTDR x = Samples.parsed(Samples.raw(1, 4, "st", body105(8, 1), new byte[128])); // stretch x2
		XTDR.BodyTDRBlock b = x.rfgDataArrays[0].getBodyParamBlock();
		double range = b.getDiapLen() * b.getUkor();
		x.rfgDataArrays[0].setUkor(2);
		assertEquals(range / 2, b.getDiapLen(), 1e-9);
	}

	@Test
	public void tooLongTableNamesAreCutToTheDeviceField() throws Exception {
		String name = "Кабель МКСБ 10x2x0.5 ТПП 30x2x0.4";
		// Each case is {document, record size, name field}: a 105M1 VOP row is 16 bytes with 14
		// name characters, a 205 VOP row is 32 with 30, and a cable row is 32 with 27. The
		// 33-character name is longer than every field.
		Object[][] cases = {{Samples.vop(1, "v", "A"), 16, 14}, {Samples.vop(2, "v", "A"), 32, 30}, {Samples.cable("k", "A"), 32, 27}};
		for (Object[] c : cases) {
			XTDR t = (XTDR) c[0];
			int size = (Integer) c[1], field = (Integer) c[2];
			boolean cable = t.DocType == 2;
			if (cable) ((XTDR.ICableTable) t.ParsedBody).getItems().get(0).setName(name);
			else ((XTDR.IVOPTable) t.ParsedBody).getItems().get(0).setName(name); // as the table editors do
			// A 105M1 record is big-endian and the others are little-endian; writing in the wrong
			// order would break the numeric fields on reparse.
			ByteBuffer device = ByteBuffer.allocate(size).order(t.TDRType == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			((XTDR.BodyParamBlock) t.ParsedBody).toByteArray(device);
			// The writer must fill the record exactly, however long the name is.
			assertEquals(size, device.position());
			XTDR back = new XTDR();
			back.DocType = t.DocType;
			back.TDRType = t.TDRType;
			REISDocumentParser p = t.TDRType == 1 ? new REIS105M1DocumentParser()
					: new REIS205DocumentParser().loadResource(RuntimeEnvironment.getApplication().getResources());
			assertTrue(p.parse(device.array(), back));
			// Only the first field characters of the name may come back.
			assertEquals(name.substring(0, field), cable ? ((XTDR.ICableTable) back.ParsedBody).getItems().get(0).getName()
					: ((XTDR.IVOPTable) back.ParsedBody).getItems().get(0).getName());
		}
	}

	@Test
	public void mergedTraceParametersCloneTheirCursorsAndArraysKeepTheirSamples() {
		UniDocumentParser uni = new UniDocumentParser();
		XTDR.BodyTDRBlock merged = uni.createDataArray(Samples.reflectogram(2, 4, "m", 1).rfgDataArrays[0]).getBodyParamBlock();
		double zero = merged.getZeroCursor();
		// cloneBlock must copy the cursors, so moving the copy's zero cursor by 5 leaves the
		// original's unchanged.
		XTDR.BodyTDRBlock copy = (XTDR.BodyTDRBlock) merged.cloneBlock();
		copy.setZeroCursor(zero + 5);
		assertEquals(zero, merged.getZeroCursor(), 0);
		assertEquals(zero + 5, copy.getZeroCursor(), 0);

		// 1e-8 s per sample is 1 m at Ukor 1.5; the samples from offset 1 are kept
		UniDocumentParser.UniDataArray a = uni.setDataArray(1, 1, -8, new short[] {9, 1, 2, 3, 4}, 1);
		// The first sample (9) is dropped because the offset argument is 1.
		assertArrayEquals(new short[] {1, 2, 3, 4}, a.getDataArray());
		assertEquals(1.0, a.getDiscrete(), 1e-12);
		a.setUkor(2);
		// The spacing scales as 1.5 / Ukor: 1.0 m at Ukor 1.5 becomes 0.75 m at Ukor 2.
		assertEquals(0.75, a.getDiscrete(), 1e-12);
		// diapLen is the sample count times the spacing: 4 × 0.75 = 3.0.
		assertEquals(4 * 0.75, a.getBodyParamBlock().getDiapLen(), 1e-9);
	}
}
