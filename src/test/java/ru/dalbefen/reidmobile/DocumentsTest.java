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
			assertArrayEquals(rfg.rfgDataArrays[i].getDataArray(), back.rfgDataArrays[i].getDataArray());
			assertEquals(rfg.rfgDataArrays[i].getDiscrete(), back.rfgDataArrays[i].getDiscrete(), 1e-12);
			assertEquals(rfg.rfgDataArrays[i].getBodyParamBlock().getZeroCursor(),
					back.rfgDataArrays[i].getBodyParamBlock().getZeroCursor(), 1e-9);
		}
	}

	@Test
	public void binaryFileOpensThroughTheLocalDriver() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.txt_FlashRootDir));
		XTDR raw = Samples.raw(2, 2, "cab", cableBody());
		raw.comment = "кабель";
		Samples.writeBinary(raw, dir, "cab.STL");
		FlashFMDriver driver = new FlashFMDriver(activity);
		final List<Integer> got = new ArrayList<>();
		driver.openFile("cab.STL", 0, new Handler(Looper.getMainLooper(), (Message m) -> got.add(m.what) || true));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		assertEquals(List.of(1), got);
		XTDR x = driver.getXTDR();
		assertNotNull(x);
		assertEquals("кабель", x.comment);
		XTDR.ICableItem item = ((XTDR.ICableTable) x.ParsedBody).getItems().get(0);
		assertEquals("ТЗГ", item.getName());
		assertEquals(activity.getResources().getStringArray(R.array.txt_REIS205_materials)[1], item.getMaterialName());
	}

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
		byte[] cp866 = "Кабель МКСБ".getBytes("Cp866");
		for (int i = 0; i < cp866.length; i++) assertEquals(cp866[i], device.get(i));

		XTDR fromDevice = new XTDR();
		fromDevice.DocType = 1;
		fromDevice.TDRType = 2;
		assertTrue(new REIS205DocumentParser().loadResource(RuntimeEnvironment.getApplication().getResources())
				.parse(device.array(), fromDevice));
		assertEquals("Кабель МКСБ", ((XTDR.IVOPTable) fromDevice.ParsedBody).getItems().get(0).getName());
	}

	@Test
	public void strDecodeStopsAtZeroAndCountsTheName() {
		byte[] b = {(byte) 0x8A, (byte) 0xA0, 0, (byte) 0x8A};
		assertEquals(2, Str_Decode.str_decode(b, 0));
		assertEquals((byte) 0xCA, b[0]);
		assertEquals((byte) 0x8A, b[3]);
	}
}
