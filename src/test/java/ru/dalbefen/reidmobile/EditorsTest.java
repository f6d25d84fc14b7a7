/*
 * Robolectric tests that write sample documents into the local folder, start FileManActivity, and
 * pick files through its list and menu. Each test then builds the editor activity from the intent
 * started for a result, and drives it by menu clicks, dialog fields, taps and synthetic touch
 * gestures. A save goes through the file-name dialog, handBack feeds the editor's result to
 * FileManActivity, and reopen parses the written file with FlashFMDriver to check what was kept.
 * The tests share the dir and main fields, the static InnerVOPTable singleton cleared before each
 * test, and Robolectric's latest-dialog and latest-toast records, which most assertions read. Call
 * order matters: write, then startMain, then edit and open, then menu actions, then answer and
 * handBack, then reopen.
 */
package ru.dalbefen.reidmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The editors, each started by FileManActivity for a result (menu Edit on a tapped file or on a
 * multi-selection, or the system-table menu item), driven as a user does, and saved back through
 * FileManActivity.onActivityResult into the local folder.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
	private File dir;
	/**
	 * FileManActivity of the current test, set by startMain; tap, edit, started, handBack and
	 * reopen all dereference it, so startMain must run first.
	 */
	private FileManActivity main;

	/**
	 * Runs before every test, and is also called directly mid-test to make the next system-table
	 * access start over from the file on storage.
	 */
	@Before
	public void mountStorageAndForgetTheSystemTable() throws Exception {
		// Storage has to report mounted before the directory is resolved, and before
		// FileManActivity lists files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), str(R.string.txt_FlashRootDir));
		// The system VOP table is a static singleton: start each test from its (empty) file.
		Field f = InnerVOPTable.class.getDeclaredField("instance");
		f.setAccessible(true);
		// The field is static, so set takes null as its receiver; the second null clears the
		// cached table.
		f.set(null, null);
	}

	// ---- helpers ----

	private static String str(int id) {
		// Reads resources through the Robolectric application, so expected strings can be built
		// before any activity exists.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void idle() {
		// Advances the paused main looper by 100 ms and runs everything that falls due, so posted
		// work, delayed handlers and dialog shows finish before the next assertion; almost every
		// helper ends with it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void write(XTDR x, String name) throws Exception {
		// Every test writes its documents before startMain, so they are on disk when the file list
		// is first filled.
		Samples.writeJson(x, dir, name);
	}

	private void startMain() {
		// setup drives create, start and resume, so the menu and the file list exist when the test
		// first touches them.
		main = Robolectric.buildActivity(FileManActivity.class).setup().get();
		idle();
	}

	private ListView fileList() {
		return (ListView) main.findViewById(R.id.lstvFM_Files);
	}

	/** Position of a file in the local list (File.list order, which the multi-edit follows). */
	private int pos(String name) {
		// Linear search over the adapter items by FileName; the index is what performItemClick
		// needs, and listed() sorts by it to predict merge order.
		ListView lv = fileList();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (name.equals(((FileListItemInfo) lv.getAdapter().getItem(i)).FileName)) return i;
		// A missing file fails the test with its name, rather than leaving a -1 to be clicked.
		throw new AssertionError(name + " not listed");
	}

	private void tap(String... names) {
		for (String n : names) {
			int p = pos(n);
			// Clicks with a null view and an id equal to the position; the idle after each tap
			// lets the selection settle before the next tap.
			fileList().performItemClick(null, p, p);
			idle();
		}
	}

	/** Menu Edit (after tapping files, or selecting them in multi-select); returns the editor's start. */
	private ShadowActivity.IntentForResult edit(boolean multi, String... names) {
		// In multi mode the multicopy item switches the list to multi-selection first, so that
		// every later tap adds a file instead of replacing the choice.
		if (multi) shadowOf(main).clickMenuItem(R.id.action_multicopy);
		tap(names);
		shadowOf(main).clickMenuItem(R.id.action_edit);
		return started();
	}

	private ShadowActivity.IntentForResult started() {
		ShadowActivity.IntentForResult r = null;
		// Polls up to 50 times, each idle adding 100 ms, so about 5 s of looper time; the editor
		// may be started from posted work rather than inside the menu click.
		for (int i = 0; i < 50 && (r = shadowOf(main).getNextStartedActivityForResult()) == null; i++) idle();
		assertNotNull("no editor started", r);
		return r;
	}

	private static <T extends Activity> T open(Class<T> c, ShadowActivity.IntentForResult r) {
		// Checks that the request targets the expected editor class before building it from that
		// same intent, so the editor receives the extras FileManActivity put there.
		assertEquals(c.getName(), r.intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, r.intent).setup().get();
		idle();
		return a;
	}

	private static void menu(Activity a, int id) {
		// clickMenuItem goes through the activity's options-item handling, like a tap on the
		// action bar or overflow entry.
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	/** Types into the latest alert dialog's own EditText (the file name) and presses OK. */
	private static void answer(String text) {
		// Assumes the most recent dialog is the file-name prompt, whose whole custom view is the
		// EditText, so the cast on getView holds.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		// Pressing the positive button is what makes the editor save and finish; handBack expects
		// it to be finishing afterwards.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void done(TextView field, String text) {
		// setText alone does not commit: the editors apply a typed number in their editor-action
		// handling, which Done triggers, as the tests' checks right after done() show.
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
	}

	/** Hands the finished editor's result back to FileManActivity, as the system does. */
	private void handBack(ShadowActivity.IntentForResult r, Activity editor, int expectedCode) {
		// The editor must already be finishing with the expected code; the tests pass 100 for a
		// file save and 102 for the system table.
		assertTrue(editor.isFinishing());
		assertEquals(expectedCode, shadowOf(editor).getResultCode());
		// receiveResult hands FileManActivity the request intent with the editor's result code and
		// data, as the system would after the editor finishes.
		shadowOf(main).receiveResult(r.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		idle();
	}

	private XTDR reopen(String name) {
		// The latest toast must be the save message, so reopen has to follow handBack directly,
		// with no other toast in between.
		assertEquals(str(R.string.txt_file_save_successfully), ShadowToast.getTextOfLatestToast());
		FlashFMDriver d = new FlashFMDriver(main);
		// A fresh FlashFMDriver parses the written file with a main-looper handler; a null getXTDR
		// afterwards means it could not be read back.
		d.openFile(name, 0, new Handler(Looper.getMainLooper()));
		assertNotNull(name + " does not reopen", d.getXTDR());
		return d.getXTDR();
	}

	/**
	 * Returns the first ListView under the decor view: the row list in the table editors, or the
	 * preference list while the settings screen is shown (used that way in the first test).
	 */
	@SuppressWarnings("unchecked")
	private static ListView list(Activity a) {
		return Samples.find(a.getWindow().getDecorView(), ListView.class);
	}

	private static void click(ListView lv, int p) {
		// Same null-view, id-equals-position click as tap(), for lists inside editors and dialogs.
		lv.performItemClick(null, p, p);
		idle();
	}

	private static List<String> vopRows(XTDR x) {
		List<String> rows = new ArrayList<>();
		// Each row becomes its name and its Ukor rounded to three decimals: a CodeToUkor of 1.2496
		// gives Math.round(1249.6) = 1250, then 1.25, so the row reads "Sys 1.25"; 2 prints as
		// "2.0" because the value is a double.
		for (XTDR.IVOPItem i : ((XTDR.IVOPTable) x.ParsedBody).getItems())
			rows.add(i.getName() + " " + Math.round(i.CodeToUkor() * 1000) / 1000.0);
		return rows;
	}

	private static void touch(View v, int action, float x, float y) {
		// One single-pointer event whose down time and event time are both now; it is recycled
		// after dispatch because obtain draws from a pool.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// Down, a midpoint move, the end move and up: a 100 px drag reaches the view as two 50 px
		// steps, so move handling that works on deltas is exercised.
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	/** Two fingers spreading apart horizontally: x spread 100 → 200 px, y spread unchanged. */
	private static void pinch(View v, float cx, float cy) {
		// Pointer ids 0 and 1 keep the two fingers apart across the events.
		MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		pp[0].id = 0;
		pp[1].id = 1;
		// Finger x positions for the three steps: spread 100, 150 and 200 px around cx, so the
		// span doubles and the plot should report x2.0.
		float[][] steps = {{cx - 50, cx + 50}, {cx - 75, cx + 75}, {cx - 100, cx + 100}};
		long t = SystemClock.uptimeMillis();
		// The first finger goes down alone as a one-pointer event; the loop then adds the second.
		touch(v, MotionEvent.ACTION_DOWN, steps[0][0], cy - 20);
		for (int s = 0; s < steps.length; s++) {
			MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
			pc[0].x = steps[s][0];
			// The fingers stay 40 px apart vertically in every step, so only the horizontal spread
			// changes.
			pc[0].y = cy - 20;
			pc[1].x = steps[s][1];
			pc[1].y = cy + 20;
			// The first step ORs ACTION_POINTER_DOWN with pointer index 1 shifted by
			// ACTION_POINTER_INDEX_SHIFT to announce the second finger; later steps are plain
			// moves carrying both pointers.
			int action = s == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			// Two pointers with their properties and coordinates, no meta state or buttons,
			// precision 1 on both axes, and zero device, edge, source and flags.
			MotionEvent e = MotionEvent.obtain(t, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
		// A single-pointer up at the last position of the second finger ends the gesture, and idle
		// lets the zoom label update.
		touch(v, MotionEvent.ACTION_UP, cx + 100, cy + 20);
		idle();
	}

	// ---- VOP table editor ----

	@Test
	public void vopTablesOfEachModelAreEditedAndSavedUnderATypedName() throws Exception {
		// Writes one two-row VOP table for each of the models 1 to 3, each named after its file so
		// that the suggested save name can be checked.
		for (int m = 1; m <= 3; m++) write(Samples.vop(m, "v" + m, "A", "B"), "v" + m + ".ukor");
		startMain();
		for (int m = 1; m <= 3; m++) {
			ShadowActivity.IntentForResult r = edit(false, "v" + m + ".ukor");
			VOPEditActivity ed = open(VOPEditActivity.class, r);
			// The checks below rely on the editor changing this very object: reading the extra
			// again shows the edits without a save.
			XTDR.IVOPTable table = (XTDR.IVOPTable) ((XTDR) r.intent.getSerializableExtra("EXTRA_XTDR")).ParsedBody;
			if (m == 1) {
				// Nothing is selected yet, so neither remove nor edit may act: the table keeps 2
				// rows and no dialog was ever created.
				menu(ed, R.id.action_remove_row); // no row selected: nothing happens
				menu(ed, R.id.action_edit);
				assertEquals(2, table.getItems().size());
				assertNull(ShadowAlertDialog.getLatestAlertDialog());
			}
			// Selects row 1 (B) for editing; the same dialog instance is checked again later to
			// prove no new one opened.
			click(list(ed), 1);
			menu(ed, R.id.action_edit);
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dlg.findViewById(R.id.et_vop_item_name)).setText("B" + m);
			// After Done the dialog recomputes the other number fields from the VOP typed, as the
			// next two assertions show.
			done((TextView) dlg.findViewById(R.id.et_vop_item_vop), "0.5"); // VOP 0.5 is Ukor 2
			assertEquals("2.000", ((TextView) dlg.findViewById(R.id.et_vop_item_ukor)).getText().toString());
			assertEquals("75.0", ((TextView) dlg.findViewById(R.id.et_vop_item_vd2)).getText().toString());
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// Insert puts a new row before the selected one and add appends one: A, New Cable, Bm,
			// New Cable; removing index 3 leaves the three rows listed below.
			menu(ed, R.id.action_insert_row);
			menu(ed, R.id.action_add_row);
			click(list(ed), 3);
			menu(ed, R.id.action_remove_row);
			menu(ed, R.id.action_edit); // the removed last row is no longer selected
			assertEquals(dlg, ShadowAlertDialog.getLatestAlertDialog());
			// The expected rows for every model; Bm shows 2.0 from the VOP of 0.5 typed above.
			List<String> rows = Arrays.asList("A 1.1", "New Cable 1.5", "B" + m + " 2.0");
			assertEquals(rows, vopRows((XTDR) r.intent.getSerializableExtra("EXTRA_XTDR")));
			if (m == 1) {
				// Row 2 is Bm; the system table was cleared before the test, so after the copy it
				// holds exactly that row, and the file is written to REID/inner_vop.dat.
				click(list(ed), 2);
				menu(ed, R.id.action_add_to_inner_table);
				assertEquals(Arrays.asList("B1 2.0"), vopRows(wrap(InnerVOPTable.getInstance().getTable())));
				assertTrue(new File(Environment.getExternalStorageDirectory(), "REID/inner_vop.dat").isFile());
				menu(ed, R.id.action_settings);
				// While the settings screen shows, list() finds its preference list; entry 0 opens
				// a choice dialog whose item 1 selects the VOP column.
				click(list(ed), 0); // the use_vop_units preference
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // VOP column
				idle();
				// Home returns from settings to the rows without finishing the editor; the list is
				// then found again and row 2 shows 0.500, the VOP typed for B1.
				shadowOf(ed).clickMenuItem(android.R.id.home);
				idle();
				ListView shown = list(ed);
				View row = shown.getAdapter().getView(2, null, shown);
				assertEquals("0.500", ((TextView) row.findViewById(R.id.tv_vop_item_use)).getText().toString());
				assertEquals(str(R.string.txt_cable_vop),
						((TextView) ed.findViewById(R.id.tv_vop_item_use)).getText().toString());
				assertFalse(ed.isFinishing());
			}
			menu(ed, R.id.action_save_local);
			// The name prompt suggests the document's name, "v1" to "v3", without its extension.
			assertEquals("v" + m, ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
			answer("out" + m);
			// Expects result code 100; reopen then checks that the model number and the rows
			// survived the file round trip.
			handBack(r, ed, 100);
			XTDR back = reopen("out" + m + ".ukor");
			assertEquals(m, back.TDRType);
			assertEquals(rows, vopRows(back));
		}
	}

	// ---- the system VOP table, and the trace parameters that offer its rows ----

	@Test
	public void systemVopTableIsSavedReopenedAndOfferedToTraceParameters() throws Exception {
		// A pulse reflectogram is written up front, because startMain lists files only once and
		// the second half of the test edits this document.
		write(Samples.reflectogram(2, 4, "line", 1), "line.puls");
		startMain();
		// The system-table item starts the VOP editor without any file selected; the table is
		// empty because the singleton was cleared.
		shadowOf(main).clickMenuItem(R.id.action_edit_system_ukor_table);
		ShadowActivity.IntentForResult r = started();
		VOPEditActivity ed = open(VOPEditActivity.class, r);
		menu(ed, R.id.action_remove_row); // empty table, nothing selected
		// Two default rows, then row 1 is edited by typing Ukor directly instead of VOP.
		menu(ed, R.id.action_add_row);
		menu(ed, R.id.action_add_row);
		click(list(ed), 1);
		menu(ed, R.id.action_edit);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.et_vop_item_name)).setText("Sys");
		done((TextView) dlg.findViewById(R.id.et_vop_item_ukor), "1.25");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		menu(ed, R.id.action_save_local); // internal: no file name is asked
		// The system table returns code 102 instead of 100, and FileManActivity writes it to
		// REID/inner_vop.dat without asking for a name.
		handBack(r, ed, 102);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "REID/inner_vop.dat").isFile());

		mountStorageAndForgetTheSystemTable(); // as after a restart: read back from the file
		shadowOf(main).clickMenuItem(R.id.action_edit_system_ukor_table);
		// Opening the system editor again after the reset shows the rows read back from the file:
		// the untouched default row and Sys.
		XTDR sys = (XTDR) started().intent.getSerializableExtra("EXTRA_XTDR");
		assertEquals(Arrays.asList("New Cable 1.5", "Sys 1.25"), vopRows(sys));

		r = edit(false, "line.puls");
		EditPulseActivity pe = open(EditPulseActivity.class, r);
		menu(pe, R.id.action_edit_tdr_params);
		// The parameters dialog is found by the fixed tag EditPulseActivity uses; frag is the page
		// inside it that holds the trace fields.
		TDRParametersEditDlgFrag params = (TDRParametersEditDlgFrag) pe.getSupportFragmentManager()
				.findFragmentByTag("ru.ooonppstell.reid.EditPulseActivity.tag_dlg_tdr_params");
		Spinner vops = (Spinner) params.frag.getView().findViewById(R.id.spCutList);
		// The spinner offers the trace's current value first, then one entry per system row, so
		// index 2 is Sys.
		assertEquals(3, vops.getCount()); // the current value, then the system rows
		assertEquals("Sys", ((XTDR.IVOPItem) vops.getItemAtPosition(2)).getName());
		vops.setSelection(2);
		idle();
		// Choosing a system row fills the Ukor field with 1.250; OK applies it to the trace, and
		// the saved file reads 1.25 back.
		assertEquals("1.250", ((TextView) params.frag.getView().findViewById(R.id.et_tdr_attr_ukor)).getText().toString());
		params.getView().findViewById(R.id.tdr_params_ok).performClick();
		idle();
		menu(pe, R.id.action_save_local);
		answer("line2");
		handBack(r, pe, 100);
		assertEquals(1.25, reopen("line2.puls").rfgDataArrays[0].getBodyParamBlock().getUkor(), 1e-9);
	}

	// ---- cable table editor ----

	@Test
	public void cableTableRowsAreEditedInsertedRemovedAndSaved() throws Exception {
		// A 64-byte little-endian buffer receives the cable body's bytes; Samples.raw wraps them
		// into a binary file so that the editor is reached through the binary parser.
		ByteBuffer body = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
		((XTDR.BodyParamBlock) Samples.cable("kab", "A", "B").ParsedBody).toByteArray(body);
		Samples.writeBinary(Samples.raw(2, 2, "kab", body.array()), dir, "kab.STL"); // a short binary name
		startMain();
		ShadowActivity.IntentForResult r = edit(false, "kab.STL");
		CableEditActivity ed = open(CableEditActivity.class, r);
		XTDR.ICableTable table = (XTDR.ICableTable) ((XTDR) r.intent.getSerializableExtra("EXTRA_XTDR")).ParsedBody;
		// With no row selected, remove does nothing and the table keeps both rows.
		menu(ed, R.id.action_remove_row); // no row selected: nothing happens
		assertEquals(2, table.getItems().size());
		click(list(ed), 1);
		menu(ed, R.id.action_edit);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, ((Spinner) dlg.findViewById(R.id.sp_material)).getSelectedItemPosition()); // aluminium
		((EditText) dlg.findViewById(R.id.et_cable_item_name)).setText("B2");
		// After Done, R shows 25.2 for 25.25 typed; the saved row later reads 0.0252 from
		// CodeToPogR and 1.02e-11 from CodeToPogC for the 10.25 typed.
		done((TextView) dlg.findViewById(R.id.et_cable_item_pogr), "25.25");
		done((TextView) dlg.findViewById(R.id.et_cable_item_pogc), "10.25");
		assertEquals("25.2", ((TextView) dlg.findViewById(R.id.et_cable_item_pogr)).getText().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Same insert, add, select-last and remove sequence as the VOP test, giving A, New Cable,
		// B2.
		menu(ed, R.id.action_insert_row);
		menu(ed, R.id.action_add_row);
		click(list(ed), 3);
		menu(ed, R.id.action_remove_row);
		menu(ed, R.id.action_edit); // the removed last row is no longer selected
		assertEquals(dlg, ShadowAlertDialog.getLatestAlertDialog());
		// The prompt suggests "kab", and the file is saved with the .cabl extension although it
		// was read from kab.STL.
		menu(ed, R.id.action_save_local);
		assertEquals("kab", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answer("kab2");
		handBack(r, ed, 100);
		List<XTDR.ICableItem> rows = ((XTDR.ICableTable) reopen("kab2.cabl").ParsedBody).getItems();
		String[] mater = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.txt_REIS205_materials);
		assertEquals(3, rows.size());
		assertEquals("A New Cable B2", rows.get(0).getName() + " " + rows.get(1).getName() + " " + rows.get(2).getName());
		// Row 0 keeps material index 0; row 2 keeps index 1 (aluminium), set in the sample and
		// unchanged by the dialog.
		assertEquals(mater[0], rows.get(0).getMaterialName());
		assertEquals(mater[1], rows.get(2).getMaterialName());
		assertEquals(0.0252, rows.get(2).CodeToPogR(), 1e-7);
		assertEquals(1.02e-11, rows.get(2).CodeToPogC(), 1e-16);
	}

	// ---- bridge memory ----

	@Test
	public void bridgeMemoriesShowTheirSchemeAndRecomputeLengths() throws Exception {
		// The third argument selects the scheme: 1 gives the loop-resistance caption and 3 the
		// capacitance caption, as the caption assertion shows.
		write(Samples.bridge("loop", 1, 126f), "loop.brdg");
		write(Samples.bridge("cap", 3, 5.1e-8f), "cap.brdg");
		startMain();
		// Two bridge documents cannot be merged: a warning, and the first one opens.
		ShadowActivity.IntentForResult r = edit(true, "loop.brdg", "cap.brdg");
		assertEquals(str(R.string.txt_bridge_doc_type_multyselect_error), ShadowToast.getTextOfLatestToast());
		String first = pos("loop.brdg") < pos("cap.brdg") ? "loop.brdg" : "cap.brdg";
		assertEquals(first, ((XTDR) r.intent.getSerializableExtra("EXTRA_XTDR")).xtdrName);
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String m = str(R.string.txt_dem_m);
		for (String f : new String[] {"loop.brdg", "cap.brdg"}) {
			boolean loop = f.equals("loop.brdg");
			r = edit(false, f);
			BRGEditActivity ed = open(BRGEditActivity.class, r);
			// The results text holds the computed lengths; they are compared as FloatToStrF text
			// followed by the metre unit.
			TextView values = (TextView) ed.findViewById(R.id.tvR205BRG_MeasureResultContent);
			assertEquals(str(loop ? R.string.txt_loop_resistence : R.string.txt_loop_capacitance),
					((TextView) ed.findViewById(R.id.tvR205BRG_MeasureCaption)).getText().toString());
			assertNotNull(((ImageView) ed.findViewById(R.id.ivR205BRG_Cable)).getDrawable());
			assertTrue(values.getText().toString().contains(Metrolog.FloatToStrF(10000f, -1, loop ? 4 : 3, false, res) + m));
			// Entering the per-unit value and pressing Done recomputes the results: a length of
			// 10000 m before becomes 5000 m after, for both schemes.
			done((TextView) ed.findViewById(loop ? R.id.etResPerUnit : R.id.etCapPerUnit), loop ? "25.25" : "10.25");
			assertTrue(values.getText().toString(), values.getText().toString().contains(Metrolog.FloatToStrF(5000f, -1, loop ? 4 : 3, false, res) + m));
			if (loop) {
				((Spinner) ed.findViewById(R.id.sp_material)).setSelection(1);
				idle();
				assertTrue(values.getText().toString().startsWith(res.getStringArray(R.array.txt_REIS205_materials)[1]));
			}
			menu(ed, R.id.action_save_local);
			// "loop.brdg" becomes the name "loop2", and the editor adds the .brdg extension back
			// when saving.
			answer(f.replace(".brdg", "2"));
			handBack(r, ed, 100);
			REIS205DocumentParser.BRGMemory back = (REIS205DocumentParser.BRGMemory) reopen(f.replace(".brdg", "2.brdg")).ParsedBody;
			// Mater reads 1 for the loop file, whose spinner was changed, and 0 for the
			// capacitance file, which keeps its sample value.
			assertEquals(loop ? 1 : 0, back.Mater);
			assertEquals(loop ? 0.0252 : 1.02e-11, loop ? back.CodeToPogR() : back.CodeToPogC(), loop ? 1e-7 : 1e-16);
		}
	}

	// ---- pulse editor ----

	private static String length(TDRZoomPlote zp) {
		// Same format as the length label, so a label that follows the cursors equals this string
		// exactly.
		return String.format("L= %.3f %s", zp.getMeasureCursor() - zp.getZeroCursor(), str(R.string.txt_dem_m));
	}

	/**
	 * Drags, pinch, pan, centring, action-bar hiding, shift modes and save, all on a single-trace
	 * reflectogram.
	 */
	@Test
	public void pulseEditorOnOneTraceMovesCursorsZoomsAndKeepsTheCursorsThroughSave() throws Exception {
		XTDR x = Samples.reflectogram(2, 4, "line", 1);
		XTDR.BodyTDRBlock b = x.rfgDataArrays[0].getBodyParamBlock();
		double step = b.getMeasureCursor() / 10; // one cursor code; the measure cursor is at 10
		b.setZeroCursor(5.5 * step); // stored as code 5
		write(x, "line.puls");
		startMain();
		ShadowActivity.IntentForResult r = edit(false, "line.puls");
		EditPulseActivity pe = open(EditPulseActivity.class, r);
		TDRZoomPlote zp = zoom(pe);
		TDRFullPlote fp = (TDRFullPlote) ((ViewGroup) pe.findViewById(R.id.act_edit_full_view)).getChildAt(0);
		TextView len = (TextView) pe.findViewById(R.id.tvRFGEditLength);
		// w is the width the test passes to len2pixel; y is a third of the height, a point inside
		// the plot for every drag.
		float w = zp.getWidth() - 2, y = zp.getHeight() / 3f;
		assertTrue(w > 100);
		// Measure at code 10 and zero at code 5 give an initial length of 10 - 5 = 5 steps.
		assertEquals(String.format("L= %.3f %s", 5 * step, str(R.string.txt_dem_m)), len.getText().toString());
		// Drag the measure cursor right, then the zero cursor (now apart from it): each follows the finger.
		float pm = (float) zp.len2pixel(zp.getMeasureCursor() - zp.getZeroCursor(), w);
		// Starts 8 px right of the cursor line to grab it, and ends 100 px further right; the
		// cursor must land within 1 px of the finger.
		drag(zp, pm + 8, y, pm + 108, y);
		assertEquals(pm + 108, zp.len2pixel(zp.getMeasureCursor() - zp.getZeroCursor(), w), 1);
		float p0 = (float) zp.len2pixel(0, w);
		// Moving the zero cursor 45 px right must leave the measure cursor's pixel unchanged, so
		// the length shrinks and the label has to follow.
		drag(zp, p0 - 5, y, p0 + 40, y);
		assertEquals(p0 + 40, zp.len2pixel(0, w), 1);
		assertEquals(pm + 108, zp.len2pixel(zp.getMeasureCursor() - zp.getZeroCursor(), w), 1);
		assertEquals(length(zp), len.getText().toString());
		// Pinch: x2 in X; one-finger pan; dragging the overview's window moves the zoomed view.
		pinch(zp, 240, y);
		assertEquals(String.format("%s: x2.0", str(R.string.txt_zoom_by_x)), ((TextView) pe.findViewById(R.id.tvRFGEditXZoom)).getText().toString());
		double left = zp.getLeftViewArea();
		drag(zp, 200, y, 250, y);
		// A 50 px drag to the right moves the content with the finger: the left edge drops by 50/w
		// of the view's width, and at x2 that is 50/w × 0.5 of the range.
		assertEquals(left - 50 / w * 0.5, zp.getLeftViewArea(), 1e-3);
		left = zp.getLeftViewArea();
		float aw = fp.getWidth() - 3;
		// fx is the pixel at the centre of the overview's window, mapping the mean of left and
		// right over aw - 1 pixels with a 1 px offset.
		float fx = (float) (1 + (left + zp.getRightViewArea()) / 2 * (aw - 1));
		drag(fp, fx, fp.getHeight() / 3f, fx + 30, fp.getHeight() / 3f);
		// Dragging the window 30 px moves the zoom view by 30/(aw - 1) of the range, and its 0.5
		// width is kept.
		assertEquals(left + 30 / (aw - 1), zp.getLeftViewArea(), 1e-3);
		assertEquals(0.5, zp.getRightViewArea() - zp.getLeftViewArea(), 1e-6);
		// Centre the measure cursor on the screen.
		menu(pe, R.id.action_center_cursor_at_screen);
		// Centring puts the measure cursor at w / 2, and the length label is refreshed as well.
		assertEquals(w / 2, zp.len2pixel(zp.getMeasureCursor() - zp.getZeroCursor(), w), 1);
		assertEquals(length(zp), len.getText().toString());
		// Hide the action bar; Back shows it again.
		menu(pe, R.id.action_hide_system_ui);
		assertFalse(pe.getSupportActionBar().isShowing());
		assertEquals(str(R.string.txt_hint_on_hide_action_bar), ShadowToast.getTextOfLatestToast());
		// Back while the bar is hidden shows it again instead of finishing the editor.
		pe.onBackPressed();
		idle();
		assertTrue(pe.getSupportActionBar().isShowing());
		assertFalse(pe.isFinishing());
		// Shift X needs several traces; shift Y moves the only one.
		menu(pe, R.id.action_shift_X);
		// With a single trace, shift X is refused with a toast and no trace-choice dialog appears.
		assertEquals(str(R.string.txt_malo_rfg_for_shift_x), ShadowToast.getTextOfLatestToast());
		XTDR edited = (XTDR) r.intent.getSerializableExtra(EditPulseActivity.EXTRA_XTDR);
		menu(pe, R.id.action_shift_Y);
		// In shift-Y mode a 30 px downward drag raises YShift above zero; after cancel the same
		// drag must leave it unchanged.
		drag(zp, 150, y, 150, y + 30);
		int yshift = edited.rfgHeaders[0].YShift;
		assertTrue(yshift > 0);
		menu(pe, R.id.action_cancel);
		drag(zp, 150, y, 150, y + 30); // no longer shifts
		assertEquals(yshift, edited.rfgHeaders[0].YShift);
		// The file keeps absolute cursors: the opened zero cursor (code 5, so 5 × step) plus the
		// zoom view's offsets, within one step because codes are whole numbers.
		double zero = zp.getZeroCursor() + 5 * step, measure = zp.getMeasureCursor() + 5 * step;
		menu(pe, R.id.action_save_local);
		// The prompt suggests the document name "line".
		assertEquals("line", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answer("line2");
		handBack(r, pe, 100);
		XTDR back = reopen("line2.puls");
		assertEquals(edited.rfgHeaders[0].YShift, back.rfgHeaders[0].YShift);
		assertEquals(zero, back.rfgDataArrays[0].getBodyParamBlock().getZeroCursor(), step);
		assertEquals(measure, back.rfgDataArrays[0].getBodyParamBlock().getMeasureCursor(), step);
	}

	private static <T extends DialogFragment> T dialog(EditPulseActivity pe, String tag) {
		@SuppressWarnings("unchecked")
		T f = (T) pe.getSupportFragmentManager().findFragmentByTag("ru.ooonppstell.reid.EditPulseActivity.tag_dlg_" + tag);
		assertNotNull(tag, f);
		return f;
	}

	@Test
	public void pulseEditorOnSeveralTracesShiftsOneAndEditsEachTracesParameters() throws Exception {
		// A spark document with two traces, which makes shift X and shift Y ask which trace to
		// move.
		write(Samples.reflectogram(3, 5, "spark", 2), "spark.sprk");
		startMain();
		ShadowActivity.IntentForResult r = edit(false, "spark.sprk");
		EditPulseActivity pe = open(EditPulseActivity.class, r);
		XTDR edited = (XTDR) r.intent.getSerializableExtra(EditPulseActivity.EXTRA_XTDR);
		TDRZoomPlote zp = zoom(pe);
		float y = zp.getHeight() / 3f;
		// The first trace's Ukor is kept to prove the VOP change later reaches the second trace
		// alone.
		double ukor0 = edited.rfgDataArrays[0].getBodyParamBlock().getUkor();
		// Shift X of the second trace, chosen in RFGSelectFrag.
		menu(pe, R.id.action_shift_X);
		// The shift-X choice lists both traces; picking index 1 must dismiss the fragment before
		// the drag.
		RFGSelectFrag select = dialog(pe, "shift_x");
		ListView traces = (ListView) select.getView().findViewById(android.R.id.list);
		assertEquals(2, traces.getAdapter().getCount());
		click(traces, 1);
		assertNull(pe.getSupportFragmentManager().findFragmentByTag(select.getTag()));
		// A 60 px drag to the right shifts the chosen second trace, and leaves the first at 0.
		drag(zp, 100, y, 160, y);
		assertTrue(edited.rfgHeaders[1].XShift > 0);
		assertEquals(0, edited.rfgHeaders[0].XShift);
		menu(pe, R.id.action_cancel);
		// Shift Y of the first trace.
		menu(pe, R.id.action_shift_Y);
		click((ListView) ((RFGSelectFrag) dialog(pe, "shift_y")).getView().findViewById(android.R.id.list), 0);
		// Shift Y on the first trace with an upward drag gives a negative YShift and leaves the
		// second trace at 0.
		drag(zp, 100, y, 100, y - 30);
		assertTrue(edited.rfgHeaders[0].YShift < 0);
		assertEquals(0, edited.rfgHeaders[1].YShift);
		menu(pe, R.id.action_cancel);
		// Move the zero cursor: closing the parameters later puts the measure cursor mid-screen.
		float w = zp.getWidth() - 2, p0 = (float) zp.len2pixel(0, w);
		// Drags the zero cursor to pixel 60; closing the parameters later re-lays the plot with
		// the measure cursor centred at (w - 1) / 2.
		drag(zp, p0 + 5, y, 60, y);
		assertEquals(60, zp.len2pixel(0, w), 1);
		// The parameters: a page per trace; name and comment of the first, VOP of the second.
		menu(pe, R.id.action_edit_tdr_params);
		TDRParametersEditDlgFrag params = dialog(pe, "tdr_params");
		ViewGroup icons = (ViewGroup) params.getView().findViewById(R.id.layoutPageIcons);
		// One page icon per trace; the first page is shown on open, and its start-delay field
		// marks it as the spark layout.
		assertEquals(2, icons.getChildCount());
		// text1 on the page is the trace name; the comment field edits the document's comment,
		// which reopens as back.comment.
		done((TextView) params.frag.getView().findViewById(android.R.id.text1), "near end");
		done((TextView) params.frag.getView().findViewById(R.id.et_tdr_attr_comment), "after repair");
		assertNotNull(params.frag.getView().findViewById(R.id.tv_tdr_attr_start_delay)); // the spark page
		// The second icon switches the page to trace 1, whose Ukor is then typed.
		icons.getChildAt(1).performClick();
		idle();
		TextView ukor = (TextView) params.frag.getView().findViewById(R.id.et_tdr_attr_ukor);
		done(ukor, "9"); // clamped to 7
		assertEquals("7.000", ukor.getText().toString());
		params.getView().findViewById(R.id.tdr_params_ok).performClick();
		idle();
		assertEquals((w - 1) / 2, zp.len2pixel(zp.getMeasureCursor() - zp.getZeroCursor(), w), 1);
		menu(pe, R.id.action_save_local);
		answer("spark2");
		handBack(r, pe, 100);
		XTDR back = reopen("spark2.sprk");
		assertEquals(2, back.OptionalDataCount);
		assertEquals("near end", back.rfgHeaders[0].RFGName);
		// The second trace keeps its sample name, and the second trace's XShift and the first
		// trace's YShift survive the file.
		assertEquals("spark_1", back.rfgHeaders[1].RFGName);
		assertEquals("after repair", back.comment);
		assertEquals(edited.rfgHeaders[1].XShift, back.rfgHeaders[1].XShift);
		assertEquals(edited.rfgHeaders[0].YShift, back.rfgHeaders[0].YShift);
		assertEquals(7.0, back.rfgDataArrays[1].getBodyParamBlock().getUkor(), 1e-3);
		assertEquals(ukor0, back.rfgDataArrays[0].getBodyParamBlock().getUkor(), 1e-3);
	}

	// ---- several local files of one type open merged ----

	/** The names in the local list's order (the order the merge takes them in). */
	private List<String> listed(String... names) {
		// Copies the names and orders them by list position, which is the order the multi-edit
		// takes them in.
		List<String> l = new ArrayList<>(Arrays.asList(names));
		l.sort((a, b) -> pos(a) - pos(b));
		return l;
	}

	@Test
	public void tablesOfSeveralFilesOpenMergedAndSave() throws Exception {
		// Two VOP files of models 1 and 3, and two cable files; each pair is merged by one
		// multi-edit.
		write(Samples.vop(1, "va", "A", "B"), "va.ukor");
		write(Samples.vop(3, "vb", "C"), "vb.ukor");
		write(Samples.cable("ka", "A", "B"), "ka.cabl");
		write(Samples.cable("kb", "C"), "kb.cabl");
		startMain();
		// VOP tables of two models: merged through UniDocumentParser (TDRType -1).
		ShadowActivity.IntentForResult r = edit(true, "va.ukor", "vb.ukor");
		VOPEditActivity ved = open(VOPEditActivity.class, r);
		XTDR merged = (XTDR) r.intent.getSerializableExtra("EXTRA_XTDR");
		// Merged tables of different models get TDRType -1 and keep all rows, file by file in list
		// order.
		assertEquals(-1, merged.TDRType);
		List<String> rows = pos("va.ukor") < pos("vb.ukor") ? Arrays.asList("A 1.1", "B 1.2", "C 1.1") : Arrays.asList("C 1.1", "A 1.1", "B 1.2");
		assertEquals(rows, vopRows(merged));
		menu(ved, R.id.action_save_local);
		// The prompt suggests the name of whichever file is first in the list.
		assertEquals(listed("va.ukor", "vb.ukor").get(0).replace(".ukor", ""),
				((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answer("vm");
		handBack(r, ved, 100);
		XTDR back = reopen("vm.ukor");
		assertEquals(-1, back.TDRType);
		// The saved document is stamped with the current month; Calendar months count from 0,
		// hence the + 1.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, back.dateTime.date.Month); // 1..12
		assertEquals(rows, vopRows(back));
		// Cable tables of one model.
		r = edit(true, "ka.cabl", "kb.cabl");
		CableEditActivity ced = open(CableEditActivity.class, r);
		// The cable pair is of one model: 2 + 1 rows open as one table of 3.
		assertEquals(3, ((XTDR.ICableTable) ((XTDR) r.intent.getSerializableExtra("EXTRA_XTDR")).ParsedBody).getItems().size());
		menu(ced, R.id.action_save_local);
		answer("km");
		handBack(r, ced, 100);
		assertEquals(3, ((XTDR.ICableTable) reopen("km.cabl").ParsedBody).getItems().size());
	}

	private static short[] data(XTDR x, int i) {
		// Raw samples of trace i, compared by value across documents.
		return x.rfgDataArrays[i].getDataArray();
	}

	/** The reopened document has the edited one's traces: samples, scale, Ukor and cursors. */
	private static void sameTraces(XTDR edited, XTDR back) {
		// Trace counts must match before the loop indexes both documents' arrays.
		assertEquals(edited.OptionalDataCount, back.OptionalDataCount);
		for (int i = 0; i < edited.OptionalDataCount; i++) {
			XTDR.DataArray a = edited.rfgDataArrays[i], b = back.rfgDataArrays[i];
			assertEquals(edited.rfgHeaders[i].RFGName, back.rfgHeaders[i].RFGName);
			// Samples must be identical; scale, Ukor, range and cursors must match within the
			// tolerances below.
			assertTrue(Arrays.equals(a.getDataArray(), b.getDataArray()));
			assertEquals(a.getDiscrete(), b.getDiscrete(), 1e-12);
			assertEquals(a.getBodyParamBlock().getUkor(), b.getBodyParamBlock().getUkor(), 1e-9);
			assertEquals(a.getBodyParamBlock().getDiapLen(), b.getBodyParamBlock().getDiapLen(), 1e-9);
			assertEquals(a.getBodyParamBlock().getSimpleDiscrete(), b.getBodyParamBlock().getSimpleDiscrete(), 1e-12);
			assertEquals(a.getBodyParamBlock().getZeroCursor(), b.getBodyParamBlock().getZeroCursor(), 1e-9);
			assertEquals(a.getBodyParamBlock().getMeasureCursor(), b.getBodyParamBlock().getMeasureCursor(), 1e-9);
		}
	}

	@Test
	public void reflectogramsOfSeveralFilesOpenMergedAndSave() throws Exception {
		// The first two numbers are passed straight to Samples.reflectogram; the last one is how
		// many traces the document holds.
		XTDR w1 = Samples.reflectogram(3, 6, "wa", 1), w2 = Samples.reflectogram(3, 6, "wb", 1);
		XTDR p1 = Samples.reflectogram(1, 4, "pa", 1), p2 = Samples.reflectogram(2, 4, "pb", 2);
		XTDR p3 = Samples.reflectogram(3, 4, "pc", 3);
		write(w1, "wa.wave");
		write(w2, "wb.wave");
		write(p1, "pa.puls");
		write(p2, "pb.puls");
		write(p3, "pc.puls");
		startMain();
		// Wave reflectograms of one model.
		ShadowActivity.IntentForResult r = edit(true, "wa.wave", "wb.wave");
		EditPulseActivity pe = open(EditPulseActivity.class, r);
		menu(pe, R.id.action_save_local);
		answer("wm");
		handBack(r, pe, 100);
		XTDR back = reopen("wm.wave");
		// Two wave documents of one model keep their TDRType, 3, after the merge.
		assertEquals(3, back.TDRType);
		sameTraces((XTDR) r.intent.getSerializableExtra(EditPulseActivity.EXTRA_XTDR), back);
		// Pulse reflectograms of two models (3 traces): TDRType -1, and they reopen with their traces.
		r = edit(true, "pa.puls", "pb.puls");
		pe = open(EditPulseActivity.class, r);
		menu(pe, R.id.action_save_local);
		answer("pm");
		handBack(r, pe, 100);
		back = reopen("pm.puls");
		XTDR merged = (XTDR) r.intent.getSerializableExtra(EditPulseActivity.EXTRA_XTDR);
		assertEquals(-1, back.TDRType);
		sameTraces(merged, back);
		// The merged traces come file by file in list order, keeping each file's own trace order.
		List<short[]> sources = pos("pa.puls") < pos("pb.puls") ? Arrays.asList(data(p1, 0), data(p2, 0), data(p2, 1))
				: Arrays.asList(data(p2, 0), data(p2, 1), data(p1, 0));
		for (int i = 0; i < 3; i++) assertTrue(Arrays.equals(sources.get(i), data(back, i)));
		// Five traces: pick up to four in SelectTDRFromXTDRDlgFragment; a fifth is refused.
		shadowOf(main).clickMenuItem(R.id.action_multicopy);
		tap("pb.puls", "pc.puls");
		shadowOf(main).clickMenuItem(R.id.action_edit);
		for (int i = 0; i < 20; i++) idle();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.txt_select_tdr_for_edit), shadowOf(dlg).getTitle().toString());
		ExpandableListView groups = (ExpandableListView) shadowOf(dlg).getView();
		// Both groups are expanded so that every trace appears as a child row the loop can click.
		groups.expandGroup(0);
		groups.expandGroup(1);
		idle();
		int checked = 0;
		for (int p = 0; p < groups.getCount(); p++) {
			// Group headers are skipped; only child rows are clicked.
			if (ExpandableListView.getPackedPositionType(groups.getExpandableListPosition(p)) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) continue;
			// Each row is built fresh and clicked; reading isChecked on that row view counts the
			// choices that were accepted.
			View row = groups.getAdapter().getView(p, null, groups);
			groups.performItemClick(row, p, p);
			if (((Checkable) row).isChecked()) checked++;
		}
		// Four of the five clicks are accepted; the fifth is refused with a toast.
		assertEquals(4, checked);
		assertEquals(str(R.string.txt_msg_can_select_only_4_tdr), ShadowToast.getTextOfLatestToast());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		r = started();
		// The chosen traces start the editor with request code 100, and it holds TDRType -1 and
		// the 4 traces.
		assertEquals(100, r.requestCode);
		pe = open(EditPulseActivity.class, r);
		XTDR chosen = (XTDR) r.intent.getSerializableExtra(EditPulseActivity.EXTRA_XTDR);
		assertEquals(-1, chosen.TDRType);
		assertEquals(4, chosen.OptionalDataCount);
		menu(pe, R.id.action_save_local);
		assertEquals(listed("pb.puls", "pc.puls").get(0).replace(".puls", ""),
				((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		answer("sel");
		handBack(r, pe, 100);
		back = reopen("sel.puls");
		sameTraces(chosen, back);
		assertEquals(Calendar.getInstance().get(Calendar.MONTH) + 1, back.dateTime.date.Month);
	}

	// ---- pulse editor cursors, ukor and save; empty number fields in the table editors ----

	private static TDRZoomPlote zoom(EditPulseActivity pe) {
		// The zoom plot is the first child of its container in the pulse editor's layout.
		return (TDRZoomPlote) ((ViewGroup) pe.findViewById(R.id.act_edit_zoom_view)).getChildAt(0);
	}

	/**
	 * After a cursor drag, OK in the parameters dialog re-lays the plot; the length label must
	 * match the cursors as they are afterwards.
	 */
	@Test
	public void lengthLabelFollowsTheCursorWhenTheParametersClose() throws Exception {
		write(Samples.reflectogram(2, 4, "line", 1), "line.puls");
		startMain();
		EditPulseActivity pe = open(EditPulseActivity.class, edit(false, "line.puls"));
		TDRZoomPlote zp = zoom(pe);
		float w = zp.getWidth() - 2, y = zp.getHeight() / 3f, pm = (float) zp.len2pixel(zp.getMeasureCursor() - zp.getZeroCursor(), w);
		drag(zp, pm + 8, y, pm + 108, y);
		menu(pe, R.id.action_edit_tdr_params); // closing it re-lays the plot: the cursor goes back
		((TDRParametersEditDlgFrag) dialog(pe, "tdr_params")).getView().findViewById(R.id.tdr_params_ok).performClick();
		idle();
		assertEquals(length(zp), ((TextView) pe.findViewById(R.id.tvRFGEditLength)).getText().toString());
	}

	/**
	 * Typing Ukor rescales the range fields so that the physical length stays the same, both for a
	 * stretched single file and for a merged document.
	 */
	@Test
	public void ukorTypedInTheParametersScalesTheRange() throws Exception {
		XTDR stretched = Samples.reflectogram(2, 4, "st", 1);
		((REIS205DocumentParser.RFGParamBlock) stretched.rfgDataArrays[0].getBodyParamBlock()).Rast = 1; // stretch x2
		write(stretched, "st.puls");
		write(Samples.reflectogram(1, 4, "pa", 1), "pa.puls");
		write(Samples.reflectogram(2, 4, "pb", 1), "pb.puls");
		startMain();
		for (boolean merged : new boolean[] {false, true}) {
			ShadowActivity.IntentForResult r = merged ? edit(true, "pa.puls", "pb.puls") : edit(false, "st.puls");
			EditPulseActivity pe = open(EditPulseActivity.class, r);
			XTDR.BodyTDRBlock b = ((XTDR) r.intent.getSerializableExtra(EditPulseActivity.EXTRA_XTDR)).rfgDataArrays[0].getBodyParamBlock();
			// Physical range and step in length units: DiapLen and SimpleDiscrete multiplied by
			// the current Ukor.
			double range = b.getDiapLen() * b.getUkor(), step = b.getSimpleDiscrete() * b.getUkor();
			menu(pe, R.id.action_edit_tdr_params);
			done((TextView) ((TDRParametersEditDlgFrag) dialog(pe, "tdr_params")).frag.getView().findViewById(R.id.et_tdr_attr_ukor), "2");
			// With Ukor u, the range field D becomes D × u / 2 after typing 2, so D × Ukor is
			// unchanged; the step field follows the same way.
			assertEquals(range / 2, b.getDiapLen(), 1e-9);
			assertEquals(step / 2, b.getSimpleDiscrete(), 1e-12);
		}
	}

	/**
	 * Each trace keeps its own zero cursor and the header's XShift through an open and save with
	 * no edits.
	 */
	@Test
	public void saveKeepsEachTracesOwnCursorsAndShift() throws Exception {
		XTDR x = Samples.reflectogram(2, 4, "two", 2);
		double step = x.rfgDataArrays[0].getBodyParamBlock().getMeasureCursor() / 10;
		x.rfgDataArrays[0].getBodyParamBlock().setZeroCursor(1.5 * step); // stored as code 1
		x.rfgDataArrays[1].getBodyParamBlock().setZeroCursor(4.5 * step); // code 4
		x.rfgHeaders[1].XShift = 40; // kept in the header and applied on each opening
		write(x, "two.puls");
		startMain();
		ShadowActivity.IntentForResult r = edit(false, "two.puls");
		EditPulseActivity pe = open(EditPulseActivity.class, r);
		// The measure-minus-zero length shown on opening; both traces should keep it, within one
		// step.
		double len = zoom(pe).getMeasureCursor() - zoom(pe).getZeroCursor();
		menu(pe, R.id.action_save_local);
		answer("two2");
		handBack(r, pe, 100);
		XTDR back = reopen("two2.puls");
		for (int i = 0; i < 2; i++) {
			XTDR.BodyTDRBlock b = back.rfgDataArrays[i].getBodyParamBlock();
			// Zero cursors reopen at codes 1 and 4, that is step and 4 × step.
			assertEquals(i == 0 ? step : 4 * step, b.getZeroCursor(), 1e-9);
			assertEquals(len, b.getMeasureCursor() - b.getZeroCursor(), step);
		}
		assertEquals(40, back.rfgHeaders[1].XShift);
	}

	/**
	 * Done or OK on empty number fields must not change the model, in all three table-type
	 * editors.
	 */
	@Test
	public void emptyNumberFieldsInTheTableEditorsChangeNothing() throws Exception {
		write(Samples.vop(2, "v", "A"), "v.ukor");
		write(Samples.cable("k", "A"), "k.cabl");
		write(Samples.bridge("loop", 1, 126f), "loop.brdg");
		startMain();
		// VOP row: Done in each empty number field, then OK.
		ShadowActivity.IntentForResult r = edit(false, "v.ukor");
		VOPEditActivity ved = open(VOPEditActivity.class, r);
		click(list(ved), 0);
		menu(ved, R.id.action_edit);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Done on each empty field in turn, then OK; the row still reads "A 1.1".
		for (int id : new int[] {R.id.et_vop_item_ukor, R.id.et_vop_item_vop, R.id.et_vop_item_vd2}) done((TextView) dlg.findViewById(id), "");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("A 1.1"), vopRows((XTDR) r.intent.getSerializableExtra("EXTRA_XTDR")));
		// Cable row: a new name, Done in the empty R and C fields, then OK with them empty.
		r = edit(false, "k.cabl");
		CableEditActivity ced = open(CableEditActivity.class, r);
		XTDR.ICableItem row = ((XTDR.ICableTable) ((XTDR) r.intent.getSerializableExtra("EXTRA_XTDR")).ParsedBody).getItems().get(0);
		// Snapshot of the name and both values; the test expects all three unchanged after OK,
		// including the name typed as "B".
		String was = row.getName() + " " + row.CodeToPogR() + " " + row.CodeToPogC();
		click(list(ced), 0);
		menu(ced, R.id.action_edit);
		dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.et_cable_item_name)).setText("B");
		done((TextView) dlg.findViewById(R.id.et_cable_item_pogr), "");
		done((TextView) dlg.findViewById(R.id.et_cable_item_pogc), "");
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(was, row.getName() + " " + row.CodeToPogR() + " " + row.CodeToPogC());
		// Bridge memory: Done in the empty resistance and capacitance fields.
		r = edit(false, "loop.brdg");
		BRGEditActivity bed = open(BRGEditActivity.class, r);
		REIS205DocumentParser.BRGMemory mem = (REIS205DocumentParser.BRGMemory) ((XTDR) r.intent.getSerializableExtra("EXTRA_XTDR")).ParsedBody;
		// In the bridge editor Done is the only commit step, so emptying both fields must leave R
		// and C unchanged.
		was = mem.CodeToPogR() + " " + mem.CodeToPogC();
		done((TextView) bed.findViewById(R.id.etResPerUnit), "");
		done((TextView) bed.findViewById(R.id.etCapPerUnit), "");
		assertEquals(was, mem.CodeToPogR() + " " + mem.CodeToPogC());
	}

	// ---- rotation, the file name dialog closed with Back, a second recording, a damaged system table ----

	/** A table editor rotated while its row dialog shows: the dialog, the list and OK go on working. */
	@Test
	public void tableEditorsAndTheirRowDialogsSurviveARotation() throws Exception {
		write(Samples.cable("k", "A", "B"), "k.cabl");
		write(Samples.vop(2, "v", "A", "B"), "v.ukor");
		write(Samples.bridge("loop", 1, 126f), "loop.brdg");
		startMain();
		for (String f : new String[] {"k.cabl", "v.ukor"}) {
			boolean cable = f.equals("k.cabl");
			ShadowActivity.IntentForResult r = edit(false, f);
			Class<? extends Activity> editor = cable ? CableEditActivity.class : VOPEditActivity.class;
			// The controller is kept so the same editor can be recreated; c.get() then returns the
			// new instance.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(editor, r.intent).setup();
			idle();
			click(list(c.get()), 1);
			menu(c.get(), R.id.action_edit);
			// Recreated while the row dialog shows; the latest dialog afterwards is the rebuilt
			// one, which must still show row 1 with the name "B".
			c.recreate();
			idle();
			AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			EditText name = (EditText) dlg.findViewById(cable ? R.id.et_cable_item_name : R.id.et_vop_item_name);
			assertEquals("B", name.getText().toString());
			name.setText("B2");
			dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			// OK in the rebuilt dialog must reach the shared model, and the new instance's list
			// must show B2.
			XTDR x = (XTDR) r.intent.getSerializableExtra("EXTRA_XTDR");
			assertEquals("B2", cable ? ((XTDR.ICableTable) x.ParsedBody).getItems().get(1).getName() : vopRows(x).get(1).split(" ")[0]);
			ListView shown = list(c.get());
			View row = shown.getAdapter().getView(1, null, shown);
			assertEquals("B2", ((TextView) row.findViewById(cable ? R.id.tv_cable_item_name : R.id.tv_vop_item_name)).getText().toString());
		}
		// Bridge memory: the material spinner and the value fields still reach the scheme.
		ShadowActivity.IntentForResult r = edit(false, "loop.brdg");
		ActivityController<BRGEditActivity> c = Robolectric.buildActivity(BRGEditActivity.class, r.intent).setup();
		idle();
		// After a rebuild, Done on the resistance field must still update the memory and the
		// results text, which shows 5000 m.
		c.recreate();
		idle();
		done((TextView) c.get().findViewById(R.id.etResPerUnit), "25.25");
		assertEquals(0.0252, ((REIS205DocumentParser.BRGMemory) ((XTDR) r.intent.getSerializableExtra("EXTRA_XTDR")).ParsedBody).CodeToPogR(), 1e-7);
		String m = str(R.string.txt_dem_m);
		String values = ((TextView) c.get().findViewById(R.id.tvR205BRG_MeasureResultContent)).getText().toString();
		assertTrue(values, values.contains(Metrolog.FloatToStrF(5000f, -1, 4, false, RuntimeEnvironment.getApplication().getResources()) + m));
	}

	@Test
	public void fileNameDialogClosedWithBackLeavesThePulseEditorAndItsCursorsAsTheyWere() throws Exception {
		write(Samples.reflectogram(2, 4, "line", 1), "line.puls");
		startMain();
		ShadowActivity.IntentForResult r = edit(false, "line.puls");
		EditPulseActivity pe = open(EditPulseActivity.class, r);
		TDRZoomPlote zp = zoom(pe);
		float w = zp.getWidth() - 2, y = zp.getHeight() / 3f, pm = (float) zp.len2pixel(zp.getMeasureCursor() - zp.getZeroCursor(), w);
		drag(zp, pm + 8, y, pm + 108, y);
		float p0 = (float) zp.len2pixel(0, w);
		drag(zp, p0 - 5, y, p0 + 40, y);
		XTDR.BodyTDRBlock b = ((XTDR) r.intent.getSerializableExtra(EditPulseActivity.EXTRA_XTDR)).rfgDataArrays[0].getBodyParamBlock();
		// Absolute cursor positions: the zoom view's offsets plus the opened block's zero cursor,
		// with one sample step as the tolerance.
		double step = b.getSimpleDiscrete(), zero = zp.getZeroCursor() + b.getZeroCursor(), measure = zp.getMeasureCursor() + b.getZeroCursor();
		// The zero cursor must have moved by more than one step, or the later check could pass
		// without the drag.
		assertTrue(zp.getZeroCursor() > step);
		menu(pe, R.id.action_save_local);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		// clickMenuItem returning true shows the menu handles clicks again after the dialog was
		// dismissed.
		assertTrue(shadowOf(pe).clickMenuItem(R.id.action_shift_Y)); // the menu works again
		idle();
		menu(pe, R.id.action_cancel);
		menu(pe, R.id.action_save_local);
		answer("line2");
		handBack(r, pe, 100);
		XTDR back = reopen("line2.puls");
		assertEquals(zero, back.rfgDataArrays[0].getBodyParamBlock().getZeroCursor(), step);
		assertEquals(measure, back.rfgDataArrays[0].getBodyParamBlock().getMeasureCursor(), step);
	}

	/**
	 * No assertions: the test passes if drawing the opened trace and then a given two-trace
	 * document does not throw.
	 */
	@Test
	public void pulsePlotDrawsASecondRecordingItIsGiven() throws Exception {
		write(Samples.reflectogram(2, 4, "line", 1), "line.puls");
		startMain();
		TDRZoomPlote zp = zoom(open(EditPulseActivity.class, edit(false, "line.puls")));
		// An ARGB_8888 bitmap the size of the view gives the draw calls a canvas of their own.
		Canvas canvas = new Canvas(Bitmap.createBitmap(zp.getWidth(), zp.getHeight(), Bitmap.Config.ARGB_8888));
		zp.draw(canvas);
		zp.setDrawData(Samples.reflectogram(2, 4, "two", 2));
		zp.draw(canvas);
	}

	@Test
	public void damagedSystemVopTableFileOpensAsAnEmptyTable() throws Exception {
		// mkdirs makes sure the REID folder exists, since no save has created it in this test.
		File sys = new File(Environment.getExternalStorageDirectory(), "REID/inner_vop.dat");
		sys.getParentFile().mkdirs();
		startMain();
		// A JSON array and a truncated object; each is written, the cached table is cleared, and
		// the system editor must open with no rows.
		for (String text : new String[] {"[1, 2]", "{\"vop_table\": [{\"name\": "}) {
			try (FileWriter fw = new FileWriter(sys)) {
				fw.write(text);
			}
			mountStorageAndForgetTheSystemTable();
			shadowOf(main).clickMenuItem(R.id.action_edit_system_ukor_table);
			assertEquals(Arrays.asList(), vopRows((XTDR) started().intent.getSerializableExtra("EXTRA_XTDR")));
		}
	}

	// ---- SurfaceGameActivity (the test screen, started from the main menu's overflow) ----

	@Test
	public void surfaceGameSecondButtonTogglesTheCheckedLayout() {
		// Built without FileManActivity: the screen is started straight from Robolectric.
		SurfaceGameActivity a = Robolectric.buildActivity(SurfaceGameActivity.class).setup().get();
		idle();
		CheckedLinearLayout layout = (CheckedLinearLayout) a.findViewById(R.id.checkedLayout);
		// Unchecked at start, checked after button2, and unchecked again after button1 then
		// button2.
		assertFalse(layout.isChecked());
		a.findViewById(R.id.button2).performClick();
		assertTrue(layout.isChecked());
		a.findViewById(R.id.button1).performClick();
		a.findViewById(R.id.button2).performClick();
		assertFalse(layout.isChecked());
	}

	/**
	 * A bare XTDR whose only field set is ParsedBody, so vopRows can read the system table; the
	 * cast expects the table to be a BodyParamBlock.
	 */
	private static XTDR wrap(XTDR.IVOPTable t) {
		XTDR x = new XTDR();
		x.ParsedBody = (XTDR.BodyParamBlock) t;
		return x;
	}
}
