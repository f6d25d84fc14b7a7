/*
 * Drives FileManActivity under Robolectric to check the local-files tab end to end. Each test
 * writes sample documents, as JSON or binary, into the app's folder on emulated external storage,
 * then starts the activity, taps list rows and menu items, and asserts on the shown path and
 * names, the preview fragment, toasts, started editor intents and the files left on disk. Every UI
 * step is followed by idle() so posted work and fragment transactions finish before the next
 * assertion. Files are written before start() so the first listing already holds them. Editor
 * results are fed back through receiveResult to check how documents are saved.
 */
package ru.dalbefen.reidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.ActionMenuView;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the local tab, run from FileManActivity on files in the app's folder. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
	/**
	 * Key under which the pulse editor's intent carries the document; the other editors use
	 * "EXTRA_XTDR", as the cases in editOpensTheEditorOfTheDocType show.
	 */
	private static final String PULSE_EXTRA = "ru.ooonppstell.reid.EditPulseActivity.extra_xtdr";
	/**
	 * Built anew by start() in each test; it stays null until then, so every helper that reads act
	 * must run after start().
	 */
	private FileManActivity act;
	/**
	 * The app's root folder under external storage, named by the txt_FlashRootDir resource;
	 * samples are written here and path() is expected to end with "/REID".
	 */
	private File dir;

	/**
	 * Runs before each test: the storage state must read as mounted before the activity or the
	 * sample writers touch it. Here dir is only built as a path.
	 */
	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(),
				RuntimeEnvironment.getApplication().getString(R.string.txt_FlashRootDir));
	}

	/**
	 * setup() drives create, start and resume with a visible window; the idle afterwards lets
	 * posted loading work run so the list is filled before the first assertion.
	 */
	private void start() {
		act = Robolectric.buildActivity(FileManActivity.class).setup().get();
		idle();
	}

	/**
	 * Runs main-looper tasks due within the next 100 ms of fake time, not just those due now, so
	 * short delayed steps also complete; multiEditMergesOneType… instead idles in smaller steps to
	 * catch the progress text between them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Returns the first added fragment of the class, or null, so assertNull(frag(...)) checks that
	 * a dialog fragment was dismissed and removed.
	 */
	private <T> T frag(Class<T> c) {
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return c.cast(f);
		return null;
	}

	/**
	 * Fails with a NullPointerException if LocalFSFrag is not added or has no view yet, so call it
	 * only after start().
	 */
	private ListView list() {
		return (ListView) frag(LocalFSFrag.class).getView().findViewById(R.id.lstvFM_Files);
	}

	private String path() {
		return ((TextView) frag(LocalFSFrag.class).getView().findViewById(R.id.tvFMcurpath)).getText().toString();
	}

	/**
	 * Collects FileName from every adapter item and sorts it, so the assertions do not depend on
	 * the order the tab lists folders and files in.
	 */
	private List<String> names() {
		List<String> n = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) n.add(((FileListItemInfo) list().getItemAtPosition(i)).FileName);
		Collections.sort(n);
		return n;
	}

	/** The row of a file as the list shows it after layout. */
	private View row(String name) {
		ListView l = list();
		// Linear scan of the adapter for the item whose FileName matches; pos ends at getCount()
		// when nothing matches, which the next assert reports.
		int pos = 0;
		while (pos < l.getCount() && !((FileListItemInfo) l.getItemAtPosition(pos)).FileName.equals(name)) pos++;
		assertTrue(name + " listed", pos < l.getCount());
		// ListView only keeps views for rows on screen, so the row is scrolled into view and laid
		// out before its child index is computed as position minus first visible position.
		l.setSelection(pos);
		idle();
		View row = l.getChildAt(pos - l.getFirstVisiblePosition());
		// Confirms the view found is really bound to that item, not a recycled row showing another
		// name.
		assertEquals(name, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		return row;
	}

	/**
	 * Sends the click through the list's item-click listener, as a user tap would, using the
	 * position and id of the row as laid out.
	 */
	private void tap(String name) {
		View row = row(name);
		ListView l = list();
		int pos = l.getPositionForView(row);
		l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
		idle();
	}

	private void menu(int id) {
		// Asserts the activity reports the item as handled, so a wrong id fails here rather than
		// silently doing nothing.
		assertTrue(shadowOf(act).clickMenuItem(id));
		idle();
	}

	private void assertToast(int id) {
		assertEquals(act.getString(id), ShadowToast.getTextOfLatestToast());
		// Clearing after each check keeps a later assertToast from passing on this toast.
		ShadowToast.reset();
	}

	/**
	 * The fragment in the preview container; the tests expect null when nothing is open or an open
	 * failed.
	 */
	private Fragment preview() {
		return act.getSupportFragmentManager().findFragmentById(R.id.fragmFM_MeasurementPreview);
	}

	private IntentForResult editor(Class<?> c) {
		// Pops the next activity started for result, so each call must match one start, in order;
		// a second call after one start gets null.
		IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		assertNotNull("an editor starts", r);
		assertEquals(c.getName(), r.intent.getComponent().getClassName());
		return r;
	}

	/**
	 * Switches the list to marking mode, marks the files, starts edit, then idles up to 20 times
	 * (2 s of fake time) until the progress dialog is gone, and asserts that it did go.
	 */
	private void multiEdit(String... files) {
		menu(R.id.action_multicopy);
		for (String f : files) tap(f);
		menu(R.id.action_edit);
		for (int i = 0; i < 20 && frag(ProgressDialogFragment.class) != null; i++) idle();
		assertNull(frag(ProgressDialogFragment.class));
	}

	private void json(XTDR x, String name) throws Exception {
		Samples.writeJson(x, dir, name);
	}

	@Test
	public void browseShowsFilesAndFoldersAndBackGoesUp() throws Exception {
		json(Samples.vop(2, "a", "A1"), "a.ukor");
		Samples.writeBinary(Samples.raw(2, 1, "b", vopRow()), dir, "b.STL");
		new FileOutputStream(new File(dir, "notes.txt")).close();
		File sub = new File(dir, "sub");
		Samples.writeJson(Samples.reflectogram(2, 4, "c", 1), sub, "c.puls");
		Samples.writeJson(Samples.cable("d", "D1"), sub, "d.cabl");
		start();
		assertTrue(path().endsWith("/REID"));
		assertEquals(Arrays.asList("a.ukor", "b.STL", "sub"), names());
		File b = new File(dir, "b.STL");
		String info = ((TextView) row("b.STL").findViewById(android.R.id.text2)).getText().toString();
		// The second line of a row starts with the modification date as d.M.yyyy and ends with the
		// byte length and the byte unit string, e.g. " 64 " plus the unit.
		assertTrue(info, info.startsWith(DateFormat.format("d.M.yyyy ", b.lastModified()).toString())
				&& info.endsWith(" " + b.length() + " " + act.getString(R.string.txt_byte_b)));

		// Tapping a folder row enters it and relists; tapping a document opens its preview.
		tap("sub");
		assertTrue(path().endsWith("/REID/sub"));
		assertEquals(Arrays.asList("c.puls", "d.cabl"), names());
		tap("d.cabl");
		assertTrue(preview() instanceof CableTableViewerFrag);
		assertTrue(sub.isDirectory());

		// Back from a subfolder goes up one level and clears the preview instead of leaving the
		// activity.
		act.onBackPressed();
		idle();
		assertTrue(path().endsWith("/REID"));
		assertNull(preview());
		assertEquals(Arrays.asList("a.ukor", "b.STL", "sub"), names());
		tap("b.STL");
		assertTrue(preview() instanceof VOPTableViewerFrag);
	}

	/**
	 * Builds one 32-byte little-endian record: "B1" in CP1251 at offset 0, zero bytes up to offset
	 * 30, then 1000 as a 16-bit short in bytes 30 and 31.
	 */
	private static byte[] vopRow() {
		ByteBuffer bb = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		bb.put("B1".getBytes(Samples.CP1251)).position(30);
		return bb.putShort((short) 1000).array();
	}

	@Test
	public void previewFollowsDocumentTypeAndModel() throws Exception {
		json(Samples.vop(1, "v1", "A", "B"), "v1.ukor");
		json(Samples.vop(3, "v3", "A", "B", "C"), "v3.ukor");
		json(Samples.cable("c", "C1", "C2"), "c.cabl");
		json(Samples.bridge("b", 1, 12.5f), "b.brdg");
		XTDR c3 = Samples.cable("c3", "C1");
		c3.TDRType = 3;
		json(c3, "c3.cabl");
		json(Samples.reflectogram(1, 4, "p1", 1), "p1.puls");
		json(Samples.reflectogram(2, 4, "p2", 2), "p2.puls");
		json(Samples.reflectogram(3, 6, "w3", 1), "w3.wave");
		XTDR unknown = Samples.vop(2, "u", "A");
		unknown.TDRType = 7;
		json(unknown, "u.xtdr");
		Samples.writeBinary(Samples.raw(7, 1, "u", vopRow()), dir, "u.STL");
		start();
		tap("v1.ukor");
		// The table preview lists one row per item, so the 1-model sample with A and B shows 2
		// rows.
		assertEquals(2, ((ListView) preview().getView().findViewById(android.R.id.list)).getCount());
		tap("v3.ukor");
		assertEquals(3, ((ListView) preview().getView().findViewById(android.R.id.list)).getCount());
		tap("c.cabl");
		assertTrue(preview() instanceof CableTableViewerFrag);
		tap("b.brdg");
		assertTrue(preview() instanceof REIS205BRGFrag);
		for (String f : new String[] {"p1.puls", "p2.puls", "w3.wave"}) {
			tap(f);
			assertTrue(f, preview() instanceof TDRPreviewFrag);
			assertEquals(f, View.VISIBLE, ((ViewGroup) preview().getView()).getChildAt(0).getVisibility());
		}
		// Cleared here so the next assertToast sees only the toast raised by this tap.
		ShadowToast.reset();
		tap("c3.cabl");
		assertToast(R.string.txt_file_not_support);
		assertNull(preview());
		for (String f : new String[] {"u.xtdr", "u.STL"}) { // a model no parser knows
			// Opening a good file first gives a non-null preview, so the null check below proves
			// the failed open cleared it.
			tap("v1.ukor");
			tap(f);
			assertToast(R.string.txt_FileOpenError);
			assertNull(f, preview());
		}
		tap("p2.puls");
		assertTrue(preview() instanceof TDRPreviewFrag);
	}

	@Test
	public void damagedBinaryFilesGiveTheOpenError() throws Exception {
		json(Samples.vop(2, "a", "A"), "a.ukor");
		byte[] junk = new byte[400];
		new Random(10).nextBytes(junk);
		Files.write(new File(dir, "junk.STL").toPath(), junk);
		Files.write(new File(dir, "empty.STL").toPath(), new byte[0]);
		start();
		for (String f : new String[] {"junk.STL", "empty.STL"}) {
			tap(f);
			assertToast(R.string.txt_FileOpenError);
			assertNull(f, preview());
		}
		tap("a.ukor");
		assertTrue(preview() instanceof VOPTableViewerFrag);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void landInfoTellsTheDocumentAndDoubleTapOpensIt() throws Exception {
		XTDR spark = Samples.reflectogram(3, 5, "s", 2);
		spark.comment = "муфта 7";
		byte[] whole = Files.readAllBytes(Samples.writeJson(spark, dir, "s.sprk").toPath());
		Files.write(new File(dir, "bad.sprk").toPath(), Arrays.copyOf(whole, whole.length / 2)); // cut short
		start();
		tap("s.sprk");
		TextView info = (TextView) act.findViewById(R.id.tvMeasurementInfo);
		String text = info.getText().toString();
		// The panel text must hold the device name, the type name from txt_all_doc_types, the
		// date, version and comment, and one line per trace; trace names are the sample name plus
		// "_" and an index, here s_0 and s_1.
		for (String s : new String[] {"REIS-305", act.getResources().getStringArray(R.array.txt_all_doc_types)[5],
				"14.12.2026", "2.0.0", "муфта 7", act.getString(R.string.txt_tdr_name) + ": s_0",
				act.getString(R.string.txt_tdr_name) + ": s_1"})
			assertTrue(s + " in " + text, text.contains(s));

		View v = preview().getView();
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs at the same point 100 ms apart make a double tap on the preview, which
		// must start the pulse editor.
		for (long d : new long[] {0, 100}) {
			v.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d, MotionEvent.ACTION_DOWN, 20, 20, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t + d, t + d + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		}
		idle();
		// assertSame shows the intent carries the very object held as the tab's current file.
		assertSame(frag(LocalFSFrag.class).getCurrentFile(), editor(EditPulseActivity.class).intent.getSerializableExtra(PULSE_EXTRA));

		// The file truncated to half its bytes must fail to open and replace the info panel text
		// with the open error.
		tap("bad.sprk");
		assertToast(R.string.txt_FileOpenError);
		assertEquals(act.getString(R.string.txt_FileOpenError), info.getText().toString());
	}

	@Test
	public void editOpensTheEditorOfTheDocType() throws Exception {
		json(Samples.vop(2, "v", "A"), "v.ukor");
		json(Samples.cable("c", "C1"), "c.cabl");
		json(Samples.bridge("b", 1, 3f), "b.brdg");
		json(Samples.reflectogram(2, 4, "p", 1), "p.puls");
		start();
		Object[][] cases = {{"v.ukor", VOPEditActivity.class, "EXTRA_XTDR"}, {"c.cabl", CableEditActivity.class, "EXTRA_XTDR"},
				{"b.brdg", BRGEditActivity.class, "EXTRA_XTDR"}, {"p.puls", EditPulseActivity.class, PULSE_EXTRA}};
		for (Object[] c : cases) {
			tap((String) c[0]);
			menu(R.id.action_edit);
			XTDR open = frag(LocalFSFrag.class).getCurrentFile();
			assertEquals(c[0], open.xtdrName);
			assertSame(open, editor((Class<?>) c[1]).intent.getSerializableExtra((String) c[2]));
		}
	}

	@Test
	public void savedDocumentIsListedUnderTheTypedName() throws Exception {
		json(Samples.reflectogram(2, 4, "p", 1), "p.puls");
		json(Samples.vop(2, "v", "A"), "v.ukor");
		start();
		tap("p.puls");
		menu(R.id.action_edit);
		IntentForResult edit = editor(EditPulseActivity.class);
		XTDR doc = (XTDR) edit.intent.getSerializableExtra(PULSE_EXTRA);
		doc.xtdrName = "typed";
		// The edited document comes back through onActivityResult; it must be written as the typed
		// name plus the extension of its type, here typed.puls, and appear in the list.
		shadowOf(act).receiveResult(edit.intent, 100, new Intent().putExtra(PULSE_EXTRA, doc));
		idle();
		assertToast(R.string.txt_file_save_successfully);
		assertTrue(new File(dir, "typed.puls").isFile());
		assertEquals(Arrays.asList("p.puls", "typed.puls", "v.ukor"), names());
		tap("typed.puls");
		assertTrue(preview() instanceof TDRPreviewFrag);

		doc.xtdrName = null; // a merged document has no file name: its first trace names it
		shadowOf(act).receiveResult(edit.intent, 100, new Intent().putExtra(PULSE_EXTRA, doc));
		idle();
		assertEquals(Arrays.asList("p.puls", "p_0.puls", "typed.puls", "v.ukor"), names());

		// After a refused save the list must stay enabled and a later edit must still start its
		// editor.
		XTDR empty = Samples.raw(2, 4, "e", new byte[0]); // no trace left: the save is refused
		shadowOf(act).receiveResult(edit.intent, 100, new Intent().putExtra(PULSE_EXTRA, empty));
		idle();
		assertToast(R.string.txt_file_write_error);
		assertTrue(list().isEnabled());
		tap("v.ukor");
		menu(R.id.action_edit);
		editor(VOPEditActivity.class);
	}

	@Test
	public void deleteRemovesTheOpenFileOrTheMarkedOnes() throws Exception {
		for (String n : new String[] {"a", "b", "c", "d"}) json(Samples.vop(2, n, n.toUpperCase()), n + ".ukor");
		start();
		tap("a.ukor");
		menu(R.id.action_delete_file);
		assertToast(R.string.txt_file_delete_successfull);
		assertFalse(new File(dir, "a.ukor").exists());
		assertEquals(Arrays.asList("b.ukor", "c.ukor", "d.ukor"), names());
		assertNull(preview());

		menu(R.id.action_multicopy);
		tap("b.ukor");
		tap("d.ukor");
		menu(R.id.action_delete_file);
		assertToast(R.string.txt_file_delete_successfull);
		// dir.list() checks the disk itself, not just the shown list.
		assertEquals(Arrays.asList("c.ukor"), Arrays.asList(dir.list()));
		assertEquals(Arrays.asList("c.ukor"), names());
		assertEquals(ListView.CHOICE_MODE_SINGLE, list().getChoiceMode());
		tap("c.ukor");
		assertTrue(preview() instanceof VOPTableViewerFrag);

		// the folder went away behind the app's back: the delete fails and the tab stays usable
		new File(dir, "c.ukor").delete();
		dir.delete();
		// The open document is still held in memory, so after the failed delete edit still opens
		// its editor.
		menu(R.id.action_delete_file);
		assertToast(R.string.txt_file_delete_error);
		assertTrue(list().isEnabled());
		menu(R.id.action_edit);
		editor(VOPEditActivity.class);
	}

	@Test
	public void multiEditMergesOneTypeAndStopsOnMixedTypes() throws Exception {
		json(Samples.vop(2, "v2", "A", "B"), "v2.ukor");
		json(Samples.vop(3, "v3", "C"), "v3.ukor");
		json(Samples.cable("c", "C1"), "c.cabl");
		json(Samples.reflectogram(2, 4, "p", 1), "p.puls");
		json(Samples.reflectogram(2, 4, "q", 3), "q.puls");
		json(Samples.reflectogram(2, 4, "r", 2), "r.puls");
		Files.write(new File(dir, "bad.ukor").toPath(), new byte[] {1});
		start();
		menu(R.id.action_multicopy);
		tap("p.puls");
		tap("q.puls");
		shadowOf(act).clickMenuItem(R.id.action_edit);
		// Runs only tasks due now, unlike idle(), so the dialog is caught at step 0 of 2; 60 more
		// ms of fake time bring it to step 1.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog progress = frag(ProgressDialogFragment.class).getDialog();
		assertTrue(progress.isShowing());
		assertEquals(String.format(act.getString(R.string.txt_load_mask_state), 0, 2),
				((TextView) progress.findViewById(android.R.id.text1)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		assertEquals(String.format(act.getString(R.string.txt_load_mask_state), 1, 2),
				((TextView) progress.findViewById(android.R.id.text1)).getText().toString());
		idle();
		assertNull(frag(ProgressDialogFragment.class));
		XTDR merged = (XTDR) editor(EditPulseActivity.class).intent.getSerializableExtra(PULSE_EXTRA);
		assertEquals(4, merged.OptionalDataCount);

		multiEdit("v2.ukor", "v3.ukor"); // two models: merged through the universal form
		IntentForResult vop = editor(VOPEditActivity.class);
		merged = (XTDR) vop.intent.getSerializableExtra("EXTRA_XTDR");
		// Two models of table merge into one document of type -1 holding all items, 2 + 1 = 3.
		assertEquals(-1, merged.TDRType);
		assertEquals(3, ((XTDR.IVOPTable) merged.ParsedBody).getItems().size());
		merged.xtdrName = "mix"; // saved and opened again
		shadowOf(act).receiveResult(vop.intent, 100, new Intent().putExtra("EXTRA_XTDR", merged));
		idle();
		tap("mix.ukor");
		assertEquals(3, ((ListView) preview().getView().findViewById(android.R.id.list)).getCount());

		ShadowToast.reset();
		multiEdit("v2.ukor", "bad.ukor"); // a damaged file ends the batch
		assertToast(R.string.txt_file_load_error);
		// A table and a cable file in one batch are refused with the mixed-format toast and start
		// no editor.
		multiEdit("v2.ukor", "c.cabl");
		assertToast(R.string.txt_multi_diff_files_format);
		assertNull(shadowOf(act).getNextStartedActivityForResult());

		multiEdit("q.puls", "r.puls"); // five traces: the user picks
		assertNotNull(frag(SelectTDRFromXTDRDlgFragment.class));
		assertNull(shadowOf(act).getNextStartedActivityForResult());
	}

	@Test
	public void aFolderGoneBehindTheAppOrAnUntypedSaveLeavesTheFolderAsItWas() throws Exception {
		json(Samples.vop(2, "v", "A"), "v.ukor");
		File sub = new File(dir, "sub"), empty = new File(dir, "empty");
		sub.mkdirs();
		empty.mkdirs();
		start();
		tap("v.ukor");
		menu(R.id.action_edit);
		IntentForResult edit = editor(VOPEditActivity.class);
		XTDR doc = (XTDR) edit.intent.getSerializableExtra("EXTRA_XTDR");
		sub.delete();
		tap("sub"); // entering fails: the app stays in its folder
		doc.xtdrName = "w";
		shadowOf(act).receiveResult(edit.intent, 100, new Intent().putExtra("EXTRA_XTDR", doc));
		idle();
		assertToast(R.string.txt_file_save_successfully);
		assertTrue(new File(dir, "w.ukor").isFile());
		assertEquals(Arrays.asList("empty", "v.ukor", "w.ukor"), names());

		tap("empty"); // a document of no known type has no file name: nothing is written
		XTDR untyped = Samples.raw(2, 0, "u", new byte[0]);
		shadowOf(act).receiveResult(edit.intent, 100, new Intent().putExtra("EXTRA_XTDR", untyped));
		idle();
		assertToast(R.string.txt_file_write_error);
		assertTrue(empty.isDirectory());
		// A refused save neither removes the current folder nor leaves the list disabled.
		assertTrue(list().isEnabled());
	}

	@Test
	public void multiEditOfCableTablesOfTwoModelsKeepsTheRows() throws Exception {
		json(Samples.cable("c", "C1", "C2"), "c.cabl");
		XTDR c3 = Samples.cable("c3", "C3");
		c3.TDRType = 3; // no parser of that model reads cable rows
		json(c3, "c3.cabl");
		start();
		multiEdit("c.cabl", "c3.cabl");
		IntentForResult cable = editor(CableEditActivity.class);
		XTDR merged = (XTDR) cable.intent.getSerializableExtra("EXTRA_XTDR");
		List<String> rows = new ArrayList<>();
		for (XTDR.ICableItem i : ((XTDR.ICableTable) merged.ParsedBody).getItems()) rows.add(i.getName());
		// The merged table keeps only the rows of c, C1 and C2; the model-3 file adds none.
		assertEquals(Arrays.asList("C1", "C2"), rows);
		merged.xtdrName = "mix"; // saved and opened again
		shadowOf(act).receiveResult(cable.intent, 100, new Intent().putExtra("EXTRA_XTDR", merged));
		idle();
		tap("mix.cabl");
		assertTrue(preview() instanceof CableTableViewerFrag);
		assertEquals(2, ((ListView) preview().getView().findViewById(android.R.id.list)).getCount());
	}

	private static String text1(View v) {
		return ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
	}

	/** Taps the shown row (group or trace) of the trace picker whose first line is text. */
	private void pick(ExpandableListView l, String text) {
		idle();
		for (int i = 0; i < l.getChildCount(); i++) {
			if (text.equals(text1(l.getChildAt(i)))) {
				int pos = l.getFirstVisiblePosition() + i;
				l.performItemClick(l.getChildAt(i), pos, l.getItemIdAtPosition(pos));
				idle();
				return;
			}
		}
		fail(text + " not shown");
	}

	@Test
	public void pickedTracesKeepTheirChecksWhenTheListScrolls() throws Exception {
		for (String n : new String[] {"q", "r", "s"}) json(Samples.reflectogram(2, 4, n, 4), n + ".puls");
		start();
		multiEdit("q.puls", "r.puls", "s.puls");
		Dialog dlg = frag(SelectTDRFromXTDRDlgFragment.class).getDialog();
		ExpandableListView groups = Samples.find(dlg.getWindow().getDecorView(), ExpandableListView.class);
		List<String> files = new ArrayList<>();
		// Inserting at index 0 reverses the order, so groups unfold from the bottom and earlier
		// rows keep their positions.
		for (int i = 0; i < groups.getChildCount(); i++) files.add(0, text1(groups.getChildAt(i)));
		for (String f : files) pick(groups, f); // unfolded from the bottom up, so each stays in view
		// After unfolding, child 1 is the first trace under the top file.
		String first = text1(groups.getChildAt(1)), second = null;
		pick(groups, first);
		groups.scrollListBy(groups.getHeight()); // rows scrolled out are reused for the traces below
		idle();
		for (int i = 0; i < groups.getChildCount(); i++) {
			View row = groups.getChildAt(i);
			// Only trace rows are Checkable; each must be checked exactly when it is the picked
			// trace.
			if (!(row instanceof Checkable)) continue; // a file's row
			assertEquals(text1(row), text1(row).equals(first), ((Checkable) row).isChecked());
			if (second == null && !text1(row).equals(first)) second = text1(row);
		}
		pick(groups, second);
		((android.app.AlertDialog) dlg).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		XTDR merged = (XTDR) editor(EditPulseActivity.class).intent.getSerializableExtra(PULSE_EXTRA);
		// OK merges just the two picked traces, in either order, hence the set comparison.
		assertEquals(2, merged.OptionalDataCount);
		assertEquals(new HashSet<>(Arrays.asList(first, second)),
				new HashSet<>(Arrays.asList(merged.rfgHeaders[0].RFGName, merged.rfgHeaders[1].RFGName)));
	}

	@Test
	public void progressSetRightAfterTheDialogIsShown() {
		start();
		ProgressDialogFragment d = ProgressDialogFragment.makeDialog(act.getString(R.string.txt_load_file), 2,
				act.getString(R.string.txt_load_mask_state));
		d.show(act.getSupportFragmentManager(), "progress");
		d.setProgress(1); // before the dialog's views are made
		idle();
		assertTrue(d.getDialog().isShowing());
		d.setProgress(2);
		assertEquals(String.format(act.getString(R.string.txt_load_mask_state), 2, 2),
				((TextView) d.getDialog().findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void cancelStopsTheBatchAndActionsWaitWhileItRuns() throws Exception {
		json(Samples.vop(2, "a", "A"), "a.ukor");
		json(Samples.vop(2, "b", "B"), "b.ukor");
		start();
		menu(R.id.action_multicopy);
		tap("a.ukor");
		tap("b.ukor");
		shadowOf(act).clickMenuItem(R.id.action_edit);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowToast.reset();
		shadowOf(act).clickMenuItem(R.id.action_delete_file);
		assertToast(R.string.txt_last_action_in_process);
		assertTrue(new File(dir, "a.ukor").exists());

		Dialog progress = frag(ProgressDialogFragment.class).getDialog();
		// Back must not close the progress dialog; only its positive button cancels the batch.
		progress.onBackPressed();
		assertTrue("Back does not hide it", progress.isShowing());
		((android.app.AlertDialog) progress).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertToast(R.string.txt_operation_canceled);
		idle();
		assertNull(frag(ProgressDialogFragment.class));
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		// After cancelling, no editor starts, the list is back in single choice and files open
		// again.
		assertEquals(ListView.CHOICE_MODE_SINGLE, list().getChoiceMode());
		tap("b.ukor");
		assertTrue(preview() instanceof VOPTableViewerFrag);
	}

	@Test
	public void menuItemsThatOnlyAnswer() throws Exception {
		json(Samples.vop(2, "a", "A"), "a.ukor");
		json(Samples.cable("c", "C1"), "c.cabl");
		start();
		menu(R.id.action_new_vop_table);
		assertToast(R.string.txt_msg_feature_not_realised);
		menu(R.id.action_new_cable_table);
		assertToast(R.string.txt_msg_feature_not_realised);
		menu(R.id.action_edit);
		assertToast(R.string.txt_file_not_select);
		menu(R.id.action_delete_file);
		assertToast(R.string.txt_file_not_select);
		menu(R.id.action_multicopy);
		menu(R.id.action_edit);
		assertToast(R.string.txt_no_selected_files);
		menu(R.id.action_delete_file);
		assertToast(R.string.txt_no_selected_files);
		// Both sample files are still on disk and no activity was started.
		assertEquals(2, dir.list().length);
		assertNull(shadowOf(act).getNextStartedActivityForResult());
	}

	@Test
	public void overflowItemStartsTheTestScreen() {
		start();
		// The item is found in the toolbar's ActionMenuView; no icon and not an action button
		// means it sits in the overflow.
		MenuItem item = Samples.find(act.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(R.id.action_test_game);
		assertEquals(act.getString(R.string.lbl_test_screen), item.getTitle().toString());
		assertNull(item.getIcon());
		assertFalse("in the overflow", ((MenuItemImpl) item).isActionButton());
		menu(R.id.action_test_game);
		// The test screen is started for result with request code 104.
		assertEquals(104, editor(SurfaceGameActivity.class).requestCode);
	}
}
