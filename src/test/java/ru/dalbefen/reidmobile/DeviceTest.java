/*
 * Drives FileManActivity in Robolectric the way a user does, against the devices that
 * StandInDevices installs. Every app AsyncTask runs on one real daemon thread, counted in busy.
 * step, await and settle advance the paused main looper only while no task runs, so the protocol
 * timeouts measured on the frozen clock are not hit falsely. Helpers tap menu items, tabs and list
 * rows, and count ACL_DISCONNECTED broadcasts to see a link close. Each test then checks both the
 * UI and the device side through names and file.
 */
package ru.dalbefen.reidmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ru.dalbefen.reidmobile.stubs.ReisDeviceStandIn;
import ru.dalbefen.reidmobile.stubs.Reis105M1StandIn;
import ru.dalbefen.reidmobile.stubs.Reis205StandIn;
import ru.dalbefen.reidmobile.stubs.Reis305StandIn;
import ru.dalbefen.reidmobile.stubs.ShadowStandInBluetoothDevice;
import ru.dalbefen.reidmobile.stubs.StandInDevices;

/**
 * The device jobs, run from FileManActivity as a user runs them, against the REIS
 * stand-ins of stubs/: connect through the scanner, browse, download and preview, copy to the
 * phone, upload, delete, edit, label, disconnect, connection lost and exit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInBluetoothDevice.class)
public class DeviceTest {
	/**
	 * Counts app tasks queued or running; it rises before the hand-off, so a task that is queued
	 * but not yet started already counts as busy.
	 */
	private final AtomicInteger busy = new AtomicInteger();
	/**
	 * Rebuilt in every setUp, so no task of an earlier test stays queued.
	 */
	private ExecutorService tasks;
	private ActivityController<FileManActivity> ctl;
	/**
	 * Reassigned after ctl.recreate, since the controller then holds a new activity.
	 */
	private FileManActivity act;
	/**
	 * The local folder; sample files are written into it before start, so the local tab lists
	 * them.
	 */
	private File dir;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir = new File(Environment.getExternalStorageDirectory(), str(R.string.txt_FlashRootDir));
		// The app's AsyncTasks keep their one-at-a-time order, on one real thread. The frozen
		// clock is moved on only while none of them runs, so no protocol wait times out falsely.
		tasks = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "app tasks");
			t.setDaemon(true);
			return t;
		});
		// Every AsyncTask the app executes passes through this lambda.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			busy.incrementAndGet();
			tasks.execute(() -> {
				try {
					r.run();
				} finally {
					// Decremented in finally, so a task that throws still lets settle see calm.
					busy.decrementAndGet();
				}
			});
		});
		// Installed before any activity is built, so the scanner finds the devices already bonded.
		StandInDevices.install();
	}

	@After
	public void tearDown() {
		// Interrupts a task that is still waiting on a device and drops any queued one.
		tasks.shutdownNow();
	}

	// ---- driving the app ----

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String[] arr(int id) {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(id);
	}

	private void start() {
		// setup takes the activity through create, start and resume before settle lets its first
		// posts and tasks finish.
		ctl = Robolectric.buildActivity(FileManActivity.class).setup();
		act = ctl.get();
		settle();
	}

	private void step() {
		try {
			// The short real sleep gives the task thread time to progress.
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// While a task runs, idle only runs what is due now and leaves the clock still. Once none
		// runs, the clock moves 50 ms, so delayed posts fall due.
		if (busy.get() > 0) shadowOf(Looper.getMainLooper()).idle();
		else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private void await(String what, BooleanSupplier done) {
		// A real-time limit of 30 s (30_000_000_000 ns), independent of the looper clock.
		long end = System.nanoTime() + 30_000_000_000L;
		while (!done.getAsBoolean()) {
			if (System.nanoTime() > end) fail("waited in vain: " + what);
			step();
		}
	}

	/** Runs the main looper until no task runs and nothing falls due for 200 ms. */
	private void settle() {
		long end = System.nanoTime() + 30_000_000_000L;
		// calm counts the steps in a row that end with no task; any busy step resets it to 0. Four
		// calm steps of 50 ms each make the 200 ms.
		for (int calm = 0; calm < 4; calm = busy.get() > 0 ? 0 : calm + 1) {
			if (System.nanoTime() > end) fail("the app does not settle");
			step();
		}
	}

	private void awaitToast(int id) {
		// showedToast looks at every toast since the last reset, which is why menu and tap reset
		// first.
		await("toast \"" + str(id) + "\"", () -> ShadowToast.showedToast(str(id)));
	}

	private void menu(int id) {
		// The reset keeps a toast from an earlier job from satisfying the next awaitToast.
		ShadowToast.reset();
		// clickMenuItem returns false when no item with that id is handled, so a missing menu
		// entry fails here.
		assertTrue(shadowOf(act).clickMenuItem(id));
	}

	private MenuItem item(int id) {
		// The item is read from the action menu view in the decor, so its title and enabled state
		// are the ones on screen.
		return Samples.find(act.getWindow().getDecorView(), ActionMenuView.class).getMenu().findItem(id);
	}

	private void tab(int page) {
		// Page 0 is the local tab, page 1 the device tab.
		act.getSupportActionBar().setSelectedNavigationItem(page);
		settle();
	}

	private <T> T frag(Class<T> c) {
		// The first fragment of that class, or null; isInstance is false for null entries.
		for (Fragment f : act.getSupportFragmentManager().getFragments())
			if (c.isInstance(f)) return c.cast(f);
		return null;
	}

	private ListView dev() {
		// Both tabs use the id lstvFM_Files, so each lookup is made inside its own fragment's
		// view.
		return (ListView) frag(DeviceFSFrag.class).getView().findViewById(R.id.lstvFM_Files);
	}

	private ListView local() {
		return (ListView) frag(LocalFSFrag.class).getView().findViewById(R.id.lstvFM_Files);
	}

	private String path() {
		// The device tab's path line: "\\" at a device root and empty once the device is
		// disconnected.
		return ((TextView) frag(DeviceFSFrag.class).getView().findViewById(R.id.tvFMcurpath)).getText().toString();
	}

	private static List<String> names(ListView l) {
		List<String> n = new ArrayList<>();
		// With no adapter yet the list reads as empty.
		for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			n.add(((FileListItemInfo) l.getAdapter().getItem(i)).FileName);
		return n;
	}

	/** Taps the laid-out row of a name (in multi-select this checks it). */
	private void tap(ListView l, String name) {
		// Settling first makes the list reflect the last answer before the name is searched.
		settle();
		int pos = names(l).indexOf(name);
		assertTrue(name + " listed in " + names(l), pos >= 0);
		// setSelection scrolls the row into view, and the settle that follows lays it out, so
		// getChildAt, offset by the first visible position, finds it.
		l.setSelection(pos);
		settle();
		View row = l.getChildAt(pos - l.getFirstVisiblePosition());
		// Checks that the row on screen is bound to that name before it is clicked.
		assertEquals(name, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		ShadowToast.reset();
		l.performItemClick(row, pos, l.getItemIdAtPosition(pos));
	}

	/** Enters a device folder, or opens a device file and waits for its preview. */
	private void open(String name, Class<?> preview) {
		tap(dev(), name);
		// A folder counts as entered once the path ends with it; a file counts as open once the
		// preview slot holds the expected fragment class.
		if (preview == null) await("folder " + name, () -> path().endsWith("\\" + name));
		else await("preview of " + name, () -> preview.isInstance(preview()));
	}

	private void up(String to) {
		// Back on the activity climbs one device folder; to is the path expected after it.
		act.onBackPressed();
		await("back to " + to, () -> path().equals(to));
	}

	private Fragment preview() {
		return act.getSupportFragmentManager().findFragmentById(R.id.fragmFM_DeviceMeasurementPreview);
	}

	private XTDR current() {
		// Null after a file fails to parse, as reis205FileThatDoesNotParseIsNotKeptAsTheOpenFile
		// checks.
		return frag(DeviceFSFrag.class).getCurrentFile();
	}

	private void select(ListView l, String... names) {
		// The multicopy item switches the list to multi-select; the taps then check the rows.
		menu(R.id.action_multicopy);
		for (String n : names) tap(l, n);
	}

	/** Copy (download on the device tab, upload on the local tab) of what is open or selected. */
	private void copy(int doneToast) {
		// Page 1 is the device tab, so the copy there is a download.
		boolean download = ((ViewPager) act.findViewById(R.id.file_man_pager)).getCurrentItem() == 1;
		menu(R.id.action_copy_file);
		// idle runs the menu's immediate posts without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
		// a download ends with a save on the phone that is posted 50 ms late, so its dialog is up now
		if (download) assertNotNull("progress shown", frag(ProgressDialogFragment.class));
		awaitToast(doneToast);
		settle();
		// After the done toast and a settle, the progress dialog must be gone.
		assertNull(frag(ProgressDialogFragment.class));
	}

	private void delete(int... toasts) {
		menu(R.id.action_delete_file);
		// The toasts are awaited in order, for example a delete error followed by the re-read
		// listing.
		for (int t : toasts) awaitToast(t);
		settle();
	}

	private void refresh() {
		menu(R.id.action_update_dir);
		awaitToast(R.string.txt_dir_updated_successful);
		// The device tab's progress bar must be hidden once the refresh is done.
		assertEquals(View.INVISIBLE, frag(DeviceFSFrag.class).getView().findViewById(R.id.prgbarConnectionStateDevice).getVisibility());
	}

	private XTDR localFile(String name) {
		FlashFMDriver d = new FlashFMDriver(act);
		// Reads the file back through the app's own phone-storage driver; a file that does not
		// parse fails here.
		d.openFile(name, 0, new Handler(Looper.getMainLooper()));
		assertNotNull(name + " saved on the phone", d.getXTDR());
		return d.getXTDR();
	}

	// ---- the scanner and the link ----

	private int linksClosed(String mac) {
		// Counts over every broadcast of the test; callers take the count first and wait for it to
		// grow.
		int n = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(i.getAction())
					&& mac.equals(((BluetoothDevice) i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress())) n++;
		return n;
	}

	private View scanner() {
		// The search-devices item opens the REISScanner fragment while no device is connected.
		menu(R.id.action_search_devices);
		settle();
		assertNotNull("the scanner opens", frag(REISScanner.class));
		return frag(REISScanner.class).getView();
	}

	/** The device's row, scrolled into view where the list is short. */
	private View row(View scanner, String mac) {
		ListView lv = (ListView) scanner.findViewById(R.id.lvDevList);
		// Scans the visible rows, and while the device is not among them scrolls one position
		// further and lays out again; it fails past the last position.
		for (int top = 0; top < lv.getCount(); lv.setSelection(++top), settle())
			for (int i = 0; i < lv.getChildCount(); i++)
				if (((TextView) lv.getChildAt(i).findViewById(android.R.id.text2)).getText().toString().endsWith(mac))
					return lv.getChildAt(i);
		throw new AssertionError(mac + " not listed");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the device in the scanner; waits for the probe and for its link to close. Returns the row. */
	private View probe(String mac) {
		// The count of closed links is taken before the tap, so only this probe's closing is
		// awaited.
		View sc = scanner();
		View row = row(sc, mac);
		ListView lv = (ListView) sc.findViewById(R.id.lvDevList);
		int closed = linksClosed(mac), pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
		// OK becomes enabled once the probe has answered.
		await("probe of " + mac, () -> sc.findViewById(R.id.btnOk).isEnabled());
		// Waiting for the probe link to close keeps it from overlapping the connect that OK
		// starts.
		await("probe link of " + mac + " closed", () -> linksClosed(mac) > closed);
		settle(); // the row is drawn again with what the probe found
		return row;
	}

	/** The device answers the probe, then goes out of range before OK: the tab says so. */
	private void connectFails(String mac, ReisDeviceStandIn device) {
		probe(mac);
		View sc = frag(REISScanner.class).getView();
		// The device answers no more from here; comeBack at the end lets the next connect in the
		// same test succeed.
		device.loseConnection();
		ShadowToast.reset();
		sc.findViewById(R.id.btnOk).performClick();
		awaitToast(R.string.txt_dev_connect_error);
		settle();
		assertEquals(str(R.string.txt_menui_SearchDevices), item(R.id.action_search_devices).getTitle().toString());
		assertEquals(Collections.emptyList(), names(dev()));
		device.comeBack();
	}

	private void connect(String mac, String model, String info, String... root) {
		View row = probe(mac), sc = frag(REISScanner.class).getView();
		assertEquals(model + " (REIS)", text(row, android.R.id.text1));
		// (?s) lets the pattern span lines: the info fragment must appear in the info text
		// somewhere before a "%".
		assertTrue(text(sc, R.id.tvDeviceInfo), text(sc, R.id.tvDeviceInfo).matches("(?s).*" + info + ".*%.*"));
		sc.findViewById(R.id.btnOk).performClick();
		await(model + " lists " + Arrays.toString(root), () -> names(dev()).equals(Arrays.asList(root)));
		settle(); // the driver fills its list before it tells the tab
		// Once connected, the same menu item reads as disconnect and the label item is enabled.
		assertEquals(str(R.string.txt_menui_SearchDevices_disconnect), item(R.id.action_search_devices).getTitle().toString());
		assertTrue(item(R.id.action_set_bt_lable).isEnabled());
	}

	/**
	 * The job just started is waiting for the device, which goes away: the app hears of the lost
	 * link before the job's own wait for an answer runs out.
	 */
	private void linkLostDuringTheJob(String mac) {
		int closed = linksClosed(mac);
		await("link lost", () -> linksClosed(mac) > closed);
		// 100 ms lets the disconnect handling post its toast, which is checked at once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(ShadowToast.showedToast(str(R.string.txt_connection_lost)));
		// Three more seconds let delayed work from the lost link fall due before settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		settle();
	}

	/** Edit on the open device file, Save in its editor: the document is written on the phone. */
	private void editAndSave(Class<? extends Activity> editor, String saveAs) {
		menu(R.id.action_edit);
		// The editor is not started by Robolectric; it is built here from the intent that the app
		// started for a result.
		IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		assertNotNull("an editor starts", r);
		assertEquals(editor.getName(), r.intent.getComponent().getClassName());
		Activity ed = Robolectric.buildActivity(editor, r.intent).setup().get();
		settle();
		assertTrue(shadowOf(ed).clickMenuItem(R.id.action_save_local));
		settle();
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText(saveAs);
		name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(ed.isFinishing());
		ShadowToast.reset();
		// Delivers the editor's result to the app as the system would; the app then saves and
		// shows the toast.
		shadowOf(act).receiveResult(r.intent, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
		awaitToast(R.string.txt_file_save_successfully);
	}

	// ---- the jobs ----

	@Test
	public void withoutBluetoothOrAConnectionTheAppSaysWhatIsMissing() {
		// Before any connect, every device action on tab 1 answers with the need-connect toast.
		start();
		tab(1);
		for (int id : new int[] {R.id.action_edit, R.id.action_copy_file, R.id.action_delete_file, R.id.action_update_dir}) {
			menu(id);
			assertEquals(str(R.string.txt_need_connect_device), ShadowToast.getTextOfLatestToast());
		}

		// Bluetooth off: the scanner asks to switch it on, then lists the bonded devices.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		menu(R.id.action_search_devices);
		settle();
		// With the adapter off, the scanner first starts the enable request for a result.
		IntentForResult ask = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		shadowOf(adapter).setEnabled(true);
		// Switching the adapter on before replying lets the scanner go on and list the devices.
		shadowOf(act).receiveResult(ask.intent, Activity.RESULT_OK, null);
		settle();
		View sc = frag(REISScanner.class).getView();
		// Before any probe, every bonded device shows the plain default label.
		for (String mac : new String[] {StandInDevices.MAC_105M1, StandInDevices.MAC_205, StandInDevices.MAC_305})
			assertEquals("REIS", text(row(sc, mac), android.R.id.text1));
		sc.findViewById(R.id.btnCancel).performClick();
		settle();
		assertNull(frag(REISScanner.class));

		// No Bluetooth at all: the app says so; OK just closes the alert.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		menu(R.id.action_search_devices);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(str(R.string.txt_BT_not_support), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(alert.isShowing());
		assertNull(frag(REISScanner.class));
		// The item title is unchanged, since no connection was made.
		assertEquals(str(R.string.txt_menui_SearchDevices), item(R.id.action_search_devices).getTitle().toString());
	}

	@Test
	public void reis205FromConnectThroughEveryFileJobToExit() throws Exception {
		XTDR up = Samples.reflectogram(2, 4, "up", 2);
		((REIS205DocumentParser.RFGParamBlock) up.rfgDataArrays[0].getBodyParamBlock()).Shift = 300;
		Samples.writeJson(up, dir, "up.puls");
		Samples.writeJson(Samples.vop(2, "tbl", "New1", "New2"), dir, "tbl.ukor");
		Samples.writeJson(Samples.bridge("brg", 1, 12.5f), dir, "brg.brdg");
		start();
		Reis205StandIn d = StandInDevices.reis205();
		// roots are the device folder names, shown the names the tab displays, both in the same
		// order.
		String[] roots = arr(R.array.arr_r205_roots), shown = arr(R.array.arr_r2005_roots_names);

		connectFails(StandInDevices.MAC_205, d);
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", shown);
		assertEquals("\\", path());

		// every folder, and each kind of file previewed as on the local tab
		String[] files = {"UKOR.TABLE", "KBL.TABLE", "BRG001", "RFG001"};
		Class<?>[] previews = {VOPTableViewerFrag.class, CableTableViewerFrag.class, REIS205BRGFrag.class, TDRPreviewFrag.class};
		// Folder k holds files[k], previewed by previews[k], with DocType k + 1; the last folder
		// is not left, so what follows runs in the reflectogram folder.
		for (int k = 0; k < 4; k++) {
			open(shown[k], null);
			open(files[k], previews[k]);
			assertEquals(k + 1, current().DocType);
			if (k < 3) up("\\");
		}
		assertEquals(Arrays.asList("RFG001", "RFG002"), names(dev()));
		copy(R.string.txt_file_copy_successfull);
		// The download keeps the sample array unchanged.
		assertArrayEquals(current().rfgDataArrays[0].getDataArray(), localFile("RFG001.puls").rfgDataArrays[0].getDataArray());
		refresh();
		assertEquals(Arrays.asList("RFG001", "RFG002"), names(dev()));
		select(dev(), "RFG001", "RFG002");
		copy(R.string.txt_files_copy_successfull);
		// Both selected files were saved; puls files read back as DocType 4.
		assertEquals(4, localFile("RFG002.puls").DocType);

		up("\\");
		open(shown[2], null);
		open("BRG001", REIS205BRGFrag.class);
		editAndSave(BRGEditActivity.class, "brgcopy");
		// The edited bridge file is saved on the phone as DocType 3.
		assertEquals(3, localFile("brgcopy.brdg").DocType);

		// upload: each trace of the open reflectogram goes to the reflectogram folder
		tab(0);
		tap(local(), "up.puls");
		settle();
		copy(R.string.txt_file_copy_successfull);
		// The sample holds two traces, so the upload makes one device file per trace, named with
		// the trace index.
		assertEquals(Arrays.asList("RFG001", "RFG002", "up_0", "up_1"), d.names(roots[3]));
		// The uploaded trace holds the shift as a 4-byte little-endian int at offset 45.
		assertEquals(300, ByteBuffer.wrap(d.file(roots[3], "up_0"), 45, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		tab(1);
		// After the upload the device tab shows the folder the file went to.
		assertEquals("\\" + shown[3], path());
		open("up_0", TDRPreviewFrag.class);
		assertEquals(300, ((REIS205DocumentParser.RFGParamBlock) current().rfgDataArrays[0].getBodyParamBlock()).Shift);

		// several files, each to the folder of its type
		tab(0);
		select(local(), "tbl.ukor", "brg.brdg");
		copy(R.string.txt_files_copy_successfull);
		// The table is rewritten with 32 bytes per row, two rows here.
		assertEquals(2 * 32, d.file(roots[0], "UKOR.TABLE").length);
		// The bridge file lands in the bridge folder under its sample name.
		assertEquals(Arrays.asList("BRG001", "brg"), d.names(roots[2]));

		tab(1);
		up("\\");
		open(shown[2], null);
		assertEquals(Arrays.asList("BRG001", "brg"), names(dev()));
		open("brg", REIS205BRGFrag.class);
		delete(R.string.txt_file_delete_successfull);
		// The deletion reaches both the device and the listing.
		assertEquals(Collections.singletonList("BRG001"), d.names(roots[2]));
		assertEquals(Collections.singletonList("BRG001"), names(dev()));
		up("\\");
		open(shown[3], null);
		select(dev(), "up_0", "up_1");
		delete(R.string.txt_file_delete_successfull);
		assertEquals(Arrays.asList("RFG001", "RFG002"), d.names(roots[3]));
		assertEquals(Arrays.asList("RFG001", "RFG002"), names(dev()));

		// a folder cannot be deleted: the error is shown and the listing re-read
		up("\\");
		select(dev(), shown[3]);
		// A folder delete fails with an error toast, after which the listing is read again.
		delete(R.string.txt_file_delete_error, R.string.txt_dir_updated_successful);
		assertEquals(Arrays.asList(shown), names(dev()));
		// The device root still holds every folder.
		assertEquals(Arrays.asList(roots), d.names(""));

		int closed = linksClosed(StandInDevices.MAC_205);
		menu(R.id.action_exit_app);
		assertTrue(act.isFinishing());
		// Finishing alone is not enough: the link is closed once the activity is destroyed.
		ctl.pause().stop().destroy();
		await("link closed on exit", () -> linksClosed(StandInDevices.MAC_205) > closed);
		settle();
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land")
	public void reis305OnAWideScreenFromConnectToConnectionLost() throws Exception {
		XTDR spark = Samples.reflectogram(3, 5, "sp", 1);
		// A Cyrillic trace name and comment, which must survive the upload, the listing and the
		// download.
		spark.rfgHeaders[0].RFGName = "Линия_0";
		spark.comment = "Муфта 2";
		Samples.writeJson(spark, dir, "sp.sprk");
		Samples.writeJson(Samples.vop(3, "tbl", "Кабель"), dir, "tbl.ukor");
		// Here a file with two like traces goes up as one device file, unlike the 205 upload.
		Samples.writeJson(Samples.reflectogram(3, 4, "pl", 2), dir, "pl.puls"); // two traces alike: one file
		start();
		Reis305StandIn d = StandInDevices.reis305();
		String[] roots = arr(R.array.arr_r305_roots), shown = arr(R.array.arr_r305_roots_names);
		TextView info = (TextView) frag(DeviceFSFrag.class).getView().findViewById(R.id.tvDeviceMeasurementInfo);

		connectFails(StandInDevices.MAC_305, d);
		// The root of this device lists only four of its folders.
		connect(StandInDevices.MAC_305, "REIS-305", "1\\.8", shown[0], shown[3], shown[4], shown[5]);

		open(shown[5], null);
		assertEquals(Collections.singletonList("WAVE01"), names(dev()));
		open("WAVE01", TDRPreviewFrag.class);
		// The info text names the model and the folder of the open file.
		assertTrue(info.getText().toString(), info.getText().toString().matches("(?s).*REIS-305.*" + shown[5] + ".*"));
		copy(R.string.txt_file_copy_successfull);
		assertEquals(6, localFile("WAVE01.wave").DocType);
		up("\\");
		refresh();

		// upload: a spark trace with a Cyrillic name and comment lands in the spark folder
		tab(0);
		tap(local(), "sp.sprk");
		settle();
		copy(R.string.txt_file_copy_successfull);
		// On the device the file carries its .SPK extension; the listing shows names without it.
		assertEquals(Arrays.asList("SPARK01.SPK", "Линия_0.SPK"), d.names(roots[4]));
		tab(1);
		assertEquals("\\" + shown[4], path());
		assertEquals(Arrays.asList("SPARK01", "Линия_0"), names(dev()));
		open("Линия_0", TDRPreviewFrag.class);
		assertEquals("Муфта 2", current().comment);
		assertTrue(info.getText().toString().contains("Муфта 2"));
		select(dev(), "SPARK01", "Линия_0");
		copy(R.string.txt_files_copy_successfull);
		assertEquals("Муфта 2", localFile("Линия_0.sprk").comment);
		assertEquals(5, localFile("SPARK01.sprk").DocType);
		// The file is opened again because the multi-select copy left no file open.
		open("Линия_0", TDRPreviewFrag.class);
		delete(R.string.txt_file_delete_successfull);
		assertEquals(Collections.singletonList("SPARK01.SPK"), d.names(roots[4]));

		// several: the VOP table and a pulse file, each to the folder of its type
		tab(0);
		select(local(), "tbl.ukor", "pl.puls");
		copy(R.string.txt_files_copy_successfull);
		// One table row gives 32 bytes.
		assertEquals(32, d.file(roots[0], "UKOR.TABLE").length);
		assertEquals(Arrays.asList("PULSE01.PLS", "pl.PLS"), d.names(roots[3]));
		tab(1);
		up("\\");
		open(shown[3], null);
		open("pl", TDRPreviewFrag.class);
		// The uploaded pulse file reads back with both traces.
		assertEquals(2, current().OptionalDataCount);
		editAndSave(EditPulseActivity.class, "plcopy");
		assertEquals(4, localFile("plcopy.puls").DocType);
		select(dev(), "PULSE01", "pl");
		delete(R.string.txt_file_delete_successfull);
		assertEquals(Collections.emptyList(), d.names(roots[3]));
		assertEquals(Collections.emptyList(), names(dev()));

		up("\\");
		select(dev(), shown[5]);
		delete(R.string.txt_file_delete_error, R.string.txt_dir_updated_successful);
		assertEquals(Collections.singletonList("WAVE01.WAV"), d.names(roots[5]));
		// garbleNextRequest spoils the device's next exchange, so the refresh fails with an error
		// toast.
		d.garbleNextRequest(); // a refresh that fails leaves the app free for the next one
		menu(R.id.action_update_dir);
		awaitToast(R.string.txt_dir_update_error);
		refresh();
		assertEquals(Arrays.asList(shown[0], shown[3], shown[4], shown[5]), names(dev()));

		// the device goes away: the tab is cleared and the connect item comes back
		d.loseConnection();
		awaitToast(R.string.txt_connection_lost);
		settle();
		assertEquals(Collections.emptyList(), names(dev()));
		// Disconnected, the tab shows an empty path and disables the label item.
		assertEquals("", path());
		assertEquals(str(R.string.txt_menui_SearchDevices), item(R.id.action_search_devices).getTitle().toString());
		assertFalse(item(R.id.action_set_bt_lable).isEnabled());
		menu(R.id.action_update_dir);
		assertEquals(str(R.string.txt_need_connect_device), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void connectDialogOnALandscapePhoneShowsItsButtons() {
		start();
		View sc = scanner();
		Rect shown = new Rect();
		// Each button must be fully on screen: its visible rect is as tall as the view, and the
		// view is at least its minimum height.
		for (int id : new int[] {R.id.btnCancel, R.id.btnOk}) {
			View b = sc.findViewById(id);
			assertTrue(b.getGlobalVisibleRect(shown));
			assertTrue(shown.height() + " of " + b.getMinimumHeight(), shown.height() == b.getHeight() && b.getHeight() >= b.getMinimumHeight());
		}
		assertTrue(sc.findViewById(R.id.lvDevList).getHeight() > 0);
		sc.findViewById(R.id.btnCancel).performClick();
		settle();
		// A connect from the same dialog still works afterwards.
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", arr(R.array.arr_r2005_roots_names));
	}

	// ---- the link lost while a device job runs: the job ends, a new connect and a listing work ----

	@Test
	public void linkLostDuringARefreshEndsTheRefresh() {
		start();
		Reis205StandIn d = StandInDevices.reis205();
		String[] shown = arr(R.array.arr_r2005_roots_names);
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", shown);
		// The device drops the link in its next exchange, which is the refresh's first.
		d.loseConnectionInNextExchange();
		menu(R.id.action_update_dir);
		linkLostDuringTheJob(StandInDevices.MAC_205);
		d.comeBack();
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", shown);
		refresh();
	}

	@Test
	public void linkLostDuringAMultiCopyFromTheDeviceCancelsTheCopy() {
		start();
		Reis205StandIn d = StandInDevices.reis205();
		String[] shown = arr(R.array.arr_r2005_roots_names);
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", shown);
		open(shown[3], null);
		select(dev(), "RFG001", "RFG002");
		// The link drops in the first exchange of the copy.
		d.loseConnectionInNextExchange();
		menu(R.id.action_copy_file);
		linkLostDuringTheJob(StandInDevices.MAC_205);
		assertNull(frag(ProgressDialogFragment.class));
		// The copy ends with the cancelled toast and no progress dialog left up.
		assertEquals(str(R.string.txt_operation_canceled), ShadowToast.getTextOfLatestToast());
		d.comeBack();
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", shown);
		// The list must take taps again after the cancelled copy.
		assertTrue("the device list takes taps", dev().isEnabled());
		refresh();
	}

	@Test
	public void reis105M1FromConnectThroughLabelToDisconnect() throws Exception {
		Samples.writeJson(Samples.reflectogram(1, 4, "up", 1), dir, "up.puls");
		Samples.writeJson(Samples.reflectogram(1, 4, "up2", 1), dir, "up2.puls");
		Samples.writeJson(Samples.vop(1, "tbl", "ПВХ", "ТПП"), dir, "tbl.ukor");
		start();
		Reis105M1StandIn d = StandInDevices.reis105M1();
		String[] shown = arr(R.array.arr_r105M1_roots_names);
		String mac = StandInDevices.MAC_105M1;

		connectFails(mac, d);
		// This device opens straight into its data folder, so the path is that folder and the
		// listing its files.
		connect(mac, "REIS-105M1", "2\\.3.*1\\.5", "RFG001", "RFG002");
		assertEquals("\\" + shown[3], path());
		open("RFG001", TDRPreviewFrag.class);
		copy(R.string.txt_file_copy_successfull);
		assertArrayEquals(current().rfgDataArrays[0].getDataArray(), localFile("RFG001.puls").rfgDataArrays[0].getDataArray());

		// the root holds the data folder and the VOP table, which is edited but cannot be deleted
		up("");
		assertEquals(Arrays.asList(shown[3], shown[0]), names(dev()));
		open(shown[0], VOPTableViewerFrag.class);
		editAndSave(VOPEditActivity.class, "vopcopy");
		assertEquals(1, localFile("vopcopy.ukor").DocType);
		delete(R.string.txt_file_delete_error, R.string.txt_dir_updated_successful);
		// The failed delete left the data files in place.
		assertEquals(Arrays.asList("RFG001", "RFG002"), d.names());

		tab(0);
		tap(local(), "tbl.ukor");
		settle();
		copy(R.string.txt_file_copy_successfull);
		// Two rows of 16 bytes each.
		assertEquals(2 * 16, d.ukorTable().length);
		tab(1);
		open(shown[0], VOPTableViewerFrag.class);
		List<String> rows = new ArrayList<>();
		for (XTDR.IVOPItem i : ((XTDR.IVOPTable) current().ParsedBody).getItems()) rows.add(i.getName());
		assertEquals(Arrays.asList("ПВХ", "ТПП"), rows);

		open(shown[3], null);
		refresh();
		tab(0);
		select(local(), "up.puls", "up2.puls");
		copy(R.string.txt_files_copy_successfull);
		List<String> files = d.names();
		assertEquals(Arrays.asList("RFG001", "RFG002"), files.subList(0, 2));
		// The two uploads may land in either order, so they are compared as a set.
		assertEquals(new HashSet<>(Arrays.asList("up_0", "up2_0")), new HashSet<>(files.subList(2, 4)));
		byte[] trace = new byte[128]; // the samples as Samples.reflectogram made them
		// Integer division, e.g. i = 10 gives 30 / 7 = 4; the device file holds these samples at
		// bytes 128 to 255.
		for (int i = 0; i < trace.length; i++) trace[i] = (byte) (i * 3 / 7);
		assertArrayEquals(trace, Arrays.copyOfRange(d.file("up_0"), 128, 256));
		tab(1);
		assertEquals(files, names(dev()));
		select(dev(), "RFG002", "up_0");
		copy(R.string.txt_files_copy_successfull);
		// The downloaded trace reads back with TDRType 1.
		assertEquals(1, localFile("up_0.puls").TDRType);

		// deleting goes by table position: each delete must hit the file chosen
		select(dev(), "RFG001", "RFG002");
		// Both selected files go, and the two uploads remain in place.
		delete(R.string.txt_file_delete_successfull);
		assertEquals(files.subList(2, 4), d.names());
		open("up_0", TDRPreviewFrag.class);
		delete(R.string.txt_file_delete_successfull);
		assertEquals(Collections.singletonList("up2_0"), d.names());
		// With nothing open or selected, delete only reports that no file is chosen.
		delete(R.string.txt_file_not_select);
		assertEquals(Collections.singletonList("up2_0"), d.names());

		// the label is kept for the device's address and offered next time
		menu(R.id.action_set_bt_lable);
		AlertDialog label = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) shadowOf(label).getView();
		// The first label offered is the plain default.
		assertEquals("REIS", field.getText().toString());
		field.setText("Line 7");
		label.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		String saved = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "REID/bt_options.dat").toPath()), StandardCharsets.UTF_8);
		// The label is written as JSON under REID/bt_options.dat, keyed by the device address.
		assertTrue(saved, saved.matches(".*\"bt_labes_to_macs\":\\{\"" + mac + "\":\"Line 7\"}.*"));
		menu(R.id.action_set_bt_lable);
		assertEquals("Line 7", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		// The negative button closes the second label dialog without saving.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		// disconnect with the same item: the link closes, the tab is cleared
		int closed = linksClosed(mac);
		// Connected, this item disconnects; the lost-connection toast follows even on a disconnect
		// the user asked for.
		menu(R.id.action_search_devices);
		await("link closed", () -> linksClosed(mac) > closed);
		awaitToast(R.string.txt_connection_lost);
		settle();
		assertEquals(Collections.emptyList(), names(dev()));
		assertEquals(str(R.string.txt_menui_SearchDevices), item(R.id.action_search_devices).getTitle().toString());
		assertFalse(item(R.id.action_set_bt_lable).isEnabled());
		// The scanner now shows the label in place of the default.
		assertEquals("Line 7", text(row(scanner(), mac), android.R.id.text1));
	}

	@Test
	public void linkLostBeforeTheFirstListingLeavesTheTabReadyForTheNextConnect() throws Exception {
		start();
		Reis205StandIn d = StandInDevices.reis205();
		String[] shown = arr(R.array.arr_r2005_roots_names);
		String mac = StandInDevices.MAC_205;
		probe(mac);
		// The drop hits the driver's first exchange, before any listing.
		d.loseConnectionInNextExchange(); // the driver's first exchange, before any listing
		int closed = linksClosed(mac);
		frag(REISScanner.class).getView().findViewById(R.id.btnOk).performClick();
		await("link lost", () -> linksClosed(mac) > closed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(ShadowToast.showedToast(str(R.string.txt_connection_lost)));
		// the first listing waits for the device in vain: its waits run out
		for (int i = 0; i < 60 && busy.get() > 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Thread.sleep(50);
		}
		settle();
		// The tab is back to its unconnected state.
		assertEquals(str(R.string.txt_menui_SearchDevices), item(R.id.action_search_devices).getTitle().toString());
		assertEquals(Collections.emptyList(), names(dev()));
		d.comeBack();
		connect(mac, "REIS-205", "1\\.9.*1\\.2", shown);
		refresh();
	}

	@Test
	public void aLoadThatFailsEndsTheDeviceMultiEdit() {
		start();
		Reis205StandIn d = StandInDevices.reis205();
		String[] shown = arr(R.array.arr_r2005_roots_names);
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", shown);
		open(shown[3], null);
		select(dev(), "RFG001", "RFG002");
		// The first selected file fails to load.
		d.garbleNextRequest(); // the first file does not come
		menu(R.id.action_edit);
		awaitToast(R.string.txt_file_load_error);
		settle();
		assertNull(frag(ProgressDialogFragment.class));
		// No editor is started for the files that did load.
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		// Multi-select is over: the item shows its plain title again.
		assertEquals(str(R.string.txt_action_multicopy), item(R.id.action_multicopy).getTitle().toString());
		refresh(); // the next job is taken
		open("RFG001", TDRPreviewFrag.class);
	}

	// ---- drivers and link protocols of the REIS-105M1 and REIS-205 ----

	@Test
	public void reis105M1TakesBackWhileConnectingAndCutsALongTraceNameToItsField() throws Exception {
		Samples.writeJson(Samples.reflectogram(1, 4, "longtracename", 1), dir, "long.puls");
		start();
		Reis105M1StandIn d = StandInDevices.reis105M1();
		probe(StandInDevices.MAC_105M1);
		frag(REISScanner.class).getView().findViewById(R.id.btnOk).performClick();
		// Back is pressed while the first listing is still on its way; the data folder must still
		// be listed.
		act.onBackPressed(); // before the first listing has come
		await("the data folder listed", () -> names(dev()).equals(Arrays.asList("RFG001", "RFG002")));
		settle();

		// the trace "longtracename_0" has 15 characters: the device table takes 14
		tab(0);
		tap(local(), "long.puls");
		settle();
		copy(R.string.txt_file_copy_successfull);
		// The name is stored cut to the device's field.
		assertEquals(Arrays.asList("RFG001", "RFG002", "longtracename_"), d.names());
		tab(1);
		assertEquals(d.names(), names(dev()));
	}

	@Test
	public void reis105M1UploadRefusedAtTheRootLeavesTheRootAsItWas() throws Exception {
		Samples.writeJson(Samples.reflectogram(1, 4, "up", 1), dir, "up.puls");
		start();
		Reis105M1StandIn d = StandInDevices.reis105M1();
		String[] shown = arr(R.array.arr_r105M1_roots_names);
		connect(StandInDevices.MAC_105M1, "REIS-105M1", "2\\.3.*1\\.5", "RFG001", "RFG002");
		up("");
		// A 253 * 256 byte file fills the device memory, so the next upload is refused.
		d.addFile("FULL", new byte[253 * 256]); // the device memory is full now
		tab(0);
		tap(local(), "up.puls");
		settle();
		menu(R.id.action_copy_file);
		awaitToast(R.string.txt_file_write_error);
		settle();
		assertNull(frag(ProgressDialogFragment.class));
		tab(1);
		// The refused upload leaves the root listing as it was.
		assertEquals(Arrays.asList(shown[3], shown[0]), names(dev()));
		open(shown[0], VOPTableViewerFrag.class);
		delete(R.string.txt_file_delete_error, R.string.txt_dir_updated_successful);
		// The VOP table still cannot be deleted, and FULL stays.
		assertEquals(Arrays.asList("RFG001", "RFG002", "FULL"), d.names());
	}

	@Test
	public void reis205UpTwiceBeforeTheAnswerListsTheRootOnce() throws Exception {
		start();
		String[] shown = arr(R.array.arr_r2005_roots_names);
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", shown);
		open(shown[3], null);
		// Two backs from the data folder, sent before any answer is shown.
		act.onBackPressed();
		act.onBackPressed();
		long end = System.nanoTime() + 30_000_000_000L;
		// Only real time passes here, so both answers wait on the looper and are shown in the same
		// settle.
		while (busy.get() > 0) { // both requests answered before either answer is shown
			if (System.nanoTime() > end) fail("the device does not answer");
			Thread.sleep(5);
		}
		settle();
		assertEquals("\\", path());
		// The root is listed once, without duplicate entries.
		assertEquals(Arrays.asList(shown), names(dev()));
		open(shown[0], null);
		assertEquals(Collections.singletonList("UKOR.TABLE"), names(dev()));
	}

	@Test
	public void reis205WithFirmware20ConnectsAndMakesAFolder() throws Throwable {
		start();
		Reis205StandIn d = StandInDevices.reis205();
		String[] roots = arr(R.array.arr_r205_roots), shown = arr(R.array.arr_r2005_roots_names);
		// The firmware is changed before any link is made, so the info text checked later shows
		// it.
		d.setFirmware(2, 0);

		// a folder made in the reflectogram folder, over a link of its own as the drivers run one
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInDevices.MAC_205)
				.createRfcommSocketToServiceRecord(StandInDevices.SPP);
		// The driver is used directly, over a socket to the SPP service.
		REIS205_RS rs = new REIS205_RS(socket, link(socket), act.getResources());
		// The handshake must come before the folder commands.
		rs.pseudoHandShake();
		rs.changeDir("\\");
		rs.changeDir(roots[3]);
		assertTrue(rs.createSubDirInCurDir("SUB1"));
		// A second make of the same folder is refused.
		assertFalse("made once", rs.createSubDirInCurDir("SUB1"));
		// The socket is closed before the app connects, since the drivers run one link.
		socket.close();
		assertEquals(Arrays.asList("RFG001", "RFG002", "SUB1"), d.names(roots[3]));

		connect(StandInDevices.MAC_205, "REIS-205", "2\\.0.*1\\.2", shown);
		open(shown[3], null);
		assertEquals(Arrays.asList("RFG001", "RFG002", "SUB1"), names(dev()));
	}

	@Test
	public void reis205FileThatDoesNotParseIsNotKeptAsTheOpenFile() throws Exception {
		start();
		Reis205StandIn d = StandInDevices.reis205();
		String[] roots = arr(R.array.arr_r205_roots), shown = arr(R.array.arr_r2005_roots_names);
		// A copy of RFG001 cut to 200 bytes, which cannot be parsed.
		d.putFile(roots[3], "RFG003", Arrays.copyOf(d.file(roots[3], "RFG001"), 200)); // cut short
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", shown);
		open(shown[3], null);
		open("RFG001", TDRPreviewFrag.class);
		tap(dev(), "RFG003");
		awaitToast(R.string.txt_FileOpenError);
		settle();
		// The failed file is not kept as the open one, so copy has nothing to save.
		assertNull(current());
		menu(R.id.action_copy_file);
		assertEquals(str(R.string.txt_file_not_select), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir, "RFG003.puls").exists());
	}

	@Test
	public void reis205UploadOfALongTraceNameEndsWithItsAnswer() throws Exception {
		String name = "a trace name of forty characters, or so";
		XTDR x = Samples.reflectogram(2, 4, "long", 1);
		x.rfgHeaders[0].RFGName = name;
		Samples.writeJson(x, dir, "long.puls");
		start();
		Reis205StandIn d = StandInDevices.reis205();
		String[] roots = arr(R.array.arr_r205_roots);
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", arr(R.array.arr_r2005_roots_names));
		tab(0);
		tap(local(), "long.puls");
		settle();
		menu(R.id.action_copy_file);
		// the name goes in its 32-byte field, which this device takes only with a terminator
		awaitToast(R.string.txt_file_write_error);
		settle();
		assertNull(frag(ProgressDialogFragment.class));
		// The refused upload adds nothing to the folder.
		assertEquals(Arrays.asList("RFG001", "RFG002"), d.names(roots[3]));
		tab(1);
		// A refresh afterwards shows the app still takes jobs.
		refresh();
	}

	// ---- the REIS-305 driver and link, the scanner, the Bluetooth options ----

	/** A link of the test's own to a device, its replies read into a RingBuffer as the drivers read theirs. */
	private static RingBuffer link(BluetoothSocket socket) throws IOException {
		socket.connect();
		RingBuffer replies = new RingBuffer();
		InputStream in = socket.getInputStream();
		Thread reader = new Thread(() -> {
			try {
				// Copies every byte into the buffer until the stream ends or fails.
				for (int b; (b = in.read()) >= 0; ) replies.put(b);
			} catch (IOException | RingBuffer.RingBufferException e) {
				// the link is closed
			}
		}, "test link reader");
		// Daemon, so a link that stays open cannot keep the JVM running.
		reader.setDaemon(true);
		reader.start();
		return replies;
	}

	@Test
	public void reis305NewFoldersLongNamesAndQuickBackPresses() throws Throwable {
		Reis305StandIn d = StandInDevices.reis305();
		String[] roots = arr(R.array.arr_r305_roots), shown = arr(R.array.arr_r305_roots_names), ext = arr(R.array.arr_r305_dev_extensions);
		// a folder made in the wave folder with the 305 file protocol (command 117)
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandInDevices.MAC_305)
				.createRfcommSocketToServiceRecord(StandInDevices.SPP);
		REIS305_RS rs = new REIS305_RS(socket, link(socket), RuntimeEnvironment.getApplication().getResources());
		rs.pseudoHandShake();
		assertTrue(rs.changeDir(roots[5]));
		assertTrue(rs.createSubDirInCurDir("2016"));
		assertFalse("made once", rs.createSubDirInCurDir("2016"));
		// uninit runs before the socket is closed, and the wait for the disconnect keeps this link
		// from overlapping the app's connect.
		rs.uninit();
		socket.close();
		await("the test's link closed", () -> linksClosed(StandInDevices.MAC_305) > 0);
		// a file whose name fills the whole 32-byte name field
		String full = "FEEDER_7_NORTH_COUPLING_2016";
		// The new file is a copy of WAVE01 under the long name.
		d.putFile(roots[5], full + ext[6], d.file(roots[5], "WAVE01" + ext[6]));

		start();
		connect(StandInDevices.MAC_305, "REIS-305", "1\\.8", shown[0], shown[3], shown[4], shown[5]);
		open(shown[5], null);
		// The listing shows the new folder and the long name in full.
		assertEquals(Arrays.asList("WAVE01", "2016", full), names(dev()));
		open(full, TDRPreviewFrag.class);
		assertEquals(6, current().DocType);
		open("2016", null);
		assertEquals("\\" + shown[5] + "\\2016", path());
		// The new folder lists empty.
		assertEquals(Collections.emptyList(), names(dev()));

		// Back twice at once climbs two levels: the root alone is listed
		act.onBackPressed();
		act.onBackPressed();
		await("back to the root", () -> path().equals("\\"));
		settle();
		assertEquals(Arrays.asList(shown[0], shown[3], shown[4], shown[5]), names(dev()));
	}

	@Test
	public void reis305ConnectWithBluetoothSwitchedOffSaysSo() {
		start();
		String[] shown = arr(R.array.arr_r305_roots_names);
		probe(StandInDevices.MAC_305);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth goes off between the probe and OK, so the connect fails.
		shadowOf(adapter).setEnabled(false);
		ShadowToast.reset();
		frag(REISScanner.class).getView().findViewById(R.id.btnOk).performClick();
		awaitToast(R.string.txt_dev_connect_error);
		settle();
		assertEquals(str(R.string.txt_menui_SearchDevices), item(R.id.action_search_devices).getTitle().toString());
		assertEquals(Collections.emptyList(), names(dev()));
		shadowOf(adapter).setEnabled(true);
		// Switched on again, the same device connects.
		connect(StandInDevices.MAC_305, "REIS-305", "1\\.8", shown[0], shown[3], shown[4], shown[5]);
	}

	@Test
	public void theScannerKeepsEachDevicesTypeOverARotation() {
		start();
		probe(StandInDevices.MAC_205);
		// recreate rebuilds the activity as a rotation does, so act must be fetched again.
		ctl.recreate();
		act = ctl.get();
		settle();
		View sc = frag(REISScanner.class).getView();
		assertEquals("REIS", text(row(sc, StandInDevices.MAC_105M1), android.R.id.text1));
		assertEquals("REIS", text(row(sc, StandInDevices.MAC_305), android.R.id.text1));
		// The probed device's row is found by the serial text the probe put in it.
		View row = row(sc, "Serial: 20500017"); // the probe found it
		assertEquals("REIS-205 (REIS)", text(row, android.R.id.text1));
		// Recreation brings back the probe results but not the choice.
		assertFalse("nothing chosen yet", sc.findViewById(R.id.btnOk).isEnabled());
		ListView lv = (ListView) sc.findViewById(R.id.lvDevList);
		int pos = lv.getPositionForView(row);
		lv.performItemClick(row, pos, lv.getItemIdAtPosition(pos));
		sc.findViewById(R.id.btnOk).performClick();
		String[] shown = arr(R.array.arr_r2005_roots_names);
		await("REIS-205 lists " + Arrays.toString(shown), () -> names(dev()).equals(Arrays.asList(shown)));
		settle();
	}

	@Test
	public void aBluetoothOptionsFileCutShortStopsNeitherTheAppNorAConnect() throws Exception {
		File options = new File(Environment.getExternalStorageDirectory(), "REID/bt_options.dat");
		assertTrue(options.getParentFile().mkdirs() || options.getParentFile().isDirectory());
		// A JSON options file cut off in the middle of its first address.
		Files.write(options.toPath(), ("{\"bt_spp_support_macs\":[\"" + StandInDevices.MAC_105M1.substring(0, 8)).getBytes(StandardCharsets.UTF_8));
		start();
		connect(StandInDevices.MAC_205, "REIS-205", "1\\.9.*1\\.2", arr(R.array.arr_r2005_roots_names));
		String saved = new String(Files.readAllBytes(options.toPath()), StandardCharsets.UTF_8);
		// After the connect the file is written whole again, listing only the device just
		// connected.
		assertTrue(saved, saved.matches("\\{\"bt_spp_support_macs\":\\[\"" + StandInDevices.MAC_205 + "\"],.*}"));
	}
}
