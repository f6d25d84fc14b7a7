/*
 * Robolectric tests of the app's start. The launcher activity is built over a storage folder that
 * holds one document and one other file, and its list and path label are checked. Each editor
 * activity is then opened with a small sample document from Samples in its intent.
 */
package ru.dalbefen.reidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The app's start: the launcher activity lists the local folder; each screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherActivityListsTheLocalFolder() throws Exception {
		// The file manager only reads the folder when storage is mounted, which the next test
		// checks from the other side.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(),
				RuntimeEnvironment.getApplication().getString(R.string.txt_FlashRootDir));
		// One VOP document saved as the app saves it, plus a .txt file the list must leave out, so
		// the count of 1 also checks the filtering.
		Samples.writeJson(Samples.vop(2, "ukor", "ТПП"), dir, "table.ukor");
		new File(dir, "notes.txt").createNewFile();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		FileManActivity activity = Robolectric.buildActivity(FileManActivity.class, launch).setup().get();
		// Runs work posted to the main looper during startup before the asserts read the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView list = (ListView) activity.findViewById(R.id.lstvFM_Files);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("table.ukor", ((FileListItemInfo) list.getAdapter().getItem(0)).FileName);
		assertTrue(((TextView) activity.findViewById(R.id.tvFMcurpath)).getText().toString().endsWith("REID"));
	}

	@Test
	public void unmountedStorageShowsAnEmptyList() {
		// Storage is not set to mounted here, so the list is expected to be empty rather than to
		// fail.
		FileManActivity activity = Robolectric.buildActivity(FileManActivity.class).setup().get();
		assertEquals(0, ((ListView) activity.findViewById(R.id.lstvFM_Files)).getAdapter().getCount());
	}

	private static void opens(Class<? extends Activity> editor, String key, XTDR x) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), editor).putExtra(key, x);
		Activity a = Robolectric.buildActivity(editor, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// An editor that could not take its document would be finishing; a running activity with a
		// content view counts as opened.
		assertFalse(a.isFinishing());
		assertNotNull(a.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	@Test
	public void everyEditorOpensOnASmallDocument() {
		opens(VOPEditActivity.class, VOPEditActivity.EXTRA_XTDR, Samples.vop(3, "ukor", "A", "B"));
		opens(CableEditActivity.class, CableEditActivity.EXTRA_XTDR, Samples.cable("cab", "A", "B"));
		opens(BRGEditActivity.class, BRGEditActivity.EXTRA_XTDR, Samples.bridge("brg", 1, 12.5f));
		opens(EditPulseActivity.class, EditPulseActivity.EXTRA_XTDR, Samples.reflectogram(1, 4, "rfg", 2));
		// SurfaceGameActivity takes no document, so it gets a null extra under a key it does not
		// read.
		opens(SurfaceGameActivity.class, "unused", null);
	}
}
