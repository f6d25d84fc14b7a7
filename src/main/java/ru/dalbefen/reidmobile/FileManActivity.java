/*
 * Runs a file manager with two pages, one for local files and one for files on a device reached
 * over Bluetooth, and sends each menu command to the fragment behind the current page. Long jobs
 * run as chains of asynchronous fragment callbacks. A command stores the job in mFMTask and starts
 * its first step, and onOperationComplite or onOperationFail then moves the job on, ends it or
 * aborts it according to that field, with tasklist and copyindex holding the batch and its
 * position. The edit, copy, delete, refresh and multi-select commands refuse to start while
 * another job is pending. Batch edits collect the loaded documents in xtdrlist and merge them with
 * xtdrcat before an editor opens, and onActivityResult saves the edited document to local storage.
 */
package ru.dalbefen.reidmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The activity is the listener for list navigation, dialog buttons, tabs, page fragments, the
 * scanner, the progress dialog and the trace picker, so all of these events reach this one object
 * and share its fields.
 */
public class FileManActivity extends ActionBarActivity 
		implements ActionBar.OnNavigationListener
		, DialogInterface.OnClickListener, ActionBar.TabListener
		, FSTabListener, REISScanner.OnBluetoothScannerListener 
		, ProgressDialogFragment.OnProgressDialogListener		
		, SelectTDRFromXTDRDlgFragment.OnSelectTDRfromXTDRListener
		{

	/**
	 * The screen width is compared against this value in density-independent units. For example,
	 * 1280 px at density 2.0 gives 640, which is above 600 and selects tabs. 1200 px at density
	 * 2.0 gives exactly 600, which is not above it and selects the drop-down list.
	 */
	private static final int PAD_MIN_WIDTH = 600;
	/**
	 * Bundle keys. onSaveInstanceState writes under them and onCreate reads back under the same
	 * constants, so a key changed on only one side loses that piece of state when the activity is
	 * recreated.
	 */
	private static final String EXTRA_TASK = "ru.ooonppstell.reid.FileManActivity.EXTRA_TASK";
	private static final String EXTRA_MULTY_LOCAL = "ru.ooonppstell.reid.FileManActivity.EXTRA_MULTY_LOCAL";
	private static final String EXTRA_MULTY_DEVICE = "ru.ooonppstell.reid.FileManActivity.EXTRA_MULTY_DEVICE";
	private static final String EXTRA_TASK_LIST = "ru.ooonppstell.reid.FileManActivity.EXTRA_TASK_LIST";
	private static final String EXTRA_BTSTATE = "ru.ooonppstell.reid.FileManActivity.EXTRA_BTSTATE";
	private static final String EXTRA_COPY_INDEX = "ru.ooonppstell.reid.FileManActivity.EXTRA_COPY_INDEX";
	private static final String EXTRA_DEV_ADDR = "ru.ooonppstell.reid.FileManActivity.EXTRA_DEV_ADDR";
	/**
	 * Fragment tags. onCreate uses them to find the progress and scanner dialogs again after
	 * recreation, so callbacks can keep reaching them.
	 */
	private static final String TAG_DLG_PROGRESS = "ru.ooonppstell.reid.FileManActivity.TAG_DLG_PROGRESS";
	private static final String TAG_DLG_BT_SCANNER = "ru.ooonppstell.reid.FileManActivity.TAG_DLG_BT_SCANNER";
	private ViewPager pager;
	private FileManPageAdapter pageadapter;
	/**
	 * The job in progress. TASK_NONE means idle. Every fragment callback switches on this value to
	 * decide what its result means, so it must be set before or right after the first asynchronous
	 * step starts.
	 */
	private FMTask mFMTask;
	private MenuItem searchMenuItem;
	private MenuItem multiSelectMenuItem;
	private MenuItem copyFileMenuItem;
	/**
	 * Multi-select mode for each page. It decides whether a command reads getMultiSelectList or
	 * getCurrentFile on that page, and it sets which icon and title the multi-select menu item
	 * shows.
	 */
	private boolean multiSelectFlashActive = false;
	private boolean multiSelectDeviceActive = false;
	/**
	 * Entries of the running batch, in processing order. Finished or cancelled batches set it back
	 * to null.
	 */
	ArrayList<FileListItemInfo> tasklist;
	/**
	 * Index into tasklist of the entry now being processed. Each completion callback increments
	 * it, and the batch ends when it reaches tasklist.size().
	 */
	private int copyindex;
	/**
	 * Set in onDeviceAccepted and cleared on a disconnect from the menu or in
	 * onFSTabConnectionLost. Every device-page command checks it before touching DeviceFSFrag.
	 */
	private boolean connectionIsEstablished = false;
	private static final String TAG_DEVICE = "tabDeviceFile";
	private static final String TAG_LOCAL = "tabLocalFile";
	/**
	 * The text field of the device label dialog. onClick reads it when the positive button is
	 * pressed.
	 */
	private EditText etBTLable;
	private BT_Options btOptions;
	private MenuItem btLableItem;
	/**
	 * The Bluetooth address of the connected device, used as the key into btOptions.mBT_Lables for
	 * its label.
	 */
	private String curDevAddr;
	private REISScanner scanner;
	private ProgressDialogFragment progressDialog;
	/**
	 * Request codes passed to the editor activities. onActivityResult dispatches on them, and it
	 * also compares the result code against REQUEST_CODE_IMPULSE and REQUEST_CODE_UKOR_TABLE.
	 */
	private static final int REQUEST_CODE_IMPULSE = 100;
	private static final int REQUEST_CODE_BRIDGE = 101;
	private static final int REQUEST_CODE_UKOR_TABLE = 102;
	private static final int REQUEST_CODE_CABLE_TABLE = 103;
	private static final int REQUEST_CODE_TEST_GAME = 104;
	/**
	 * Documents loaded during a batch edit, in load order. They are the input to xtdrcat and to
	 * the trace picker.
	 */
	private ArrayList<XTDR> xtdrlist;
	/**
	 * DocType of the first document loaded in a batch edit, where 0 means none has loaded yet.
	 * Later loads must match it, and xtdrcat switches on it.
	 */
	private short multiDocType;
	
	final String LOG_TAG = "myLogs";
	
	/**
	 * The TASK_LOCAL_ and TASK_DEVICE_ prefixes, and the copy direction, tell which page fragment
	 * does the work, and onFSTabConnectionLost uses this to decide which jobs to cancel.
	 */
	private enum FMTask {
		TASK_NONE,
		TASK_LOCAL_DELETE,
		TASK_DEVICE_DELETE,
		TASK_LOCAL_MULTY_DELETE,
		TASK_DEVICE_MULTY_DELETE,
		TASK_COPY_TO_DEVICE,
		TASK_COPY_TO_LOCAL,
		TASK_MULTY_COPY_TO_DEVICE,
		TASK_MULTY_COPY_TO_LOCAL,
		TASK_MULTY_EDIT_LOCAL,
		TASK_MULTY_EDIT_DEVICE,
		TASK_SAVE_LOCALE,
		TASK_UPDATE_DEVICE,
		TASK_UPDATE_LOCAL
	}
	/**
	 * Besides feeding the pager, the adapter keeps its own array of live page fragments, and the
	 * activity calls getItem directly to reach the fragment that is on screen.
	 */
	private class FileManPageAdapter extends FragmentPagerAdapter {
		
		/**
		 * TAB_LOCAL and TAB_DEVICE are at once pager positions, action bar tab indices and
		 * drop-down list positions, so these three must stay in the same order.
		 */
		private static final int TAB_COUNT = 2;
		public static final int TAB_LOCAL = 0;
		public static final int TAB_DEVICE= 1;
		/**
		 * Filled through the outer activity's getString when the adapter is built, and indexed by
		 * page position.
		 */
		private final String[] titles = new String[] {
				getString(R.string.txt_SelectLocalFiles),
				getString(R.string.txt_SelectDeviceFiles),
		}; 

		/**
		 * A cache of page fragments by position, filled by getItem and instantiateItem and cleared
		 * by destroyItem.
		 */
		private Fragment[] pages = new Fragment[TAB_COUNT];
		private FSTabListener contextListener;

		public FileManPageAdapter(FragmentManager fm) {
			super(fm);
		}


		/**
		 * Creates a page fragment only when its slot is empty, so repeated calls from the activity
		 * return the same instance. The listener is set on every call, so a page always reports to
		 * the current activity. Positions other than 0 and 1 return null.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case TAB_LOCAL: {
					if (pages[TAB_LOCAL] == null) {
						pages[TAB_LOCAL] = LocalFSFrag.newInstance();
					}
					((LocalFSFrag)pages[TAB_LOCAL]).setFSTabListener(contextListener);
					return pages[TAB_LOCAL];
				}
				case TAB_DEVICE: {
					if (pages[TAB_DEVICE] == null) {
						pages[TAB_DEVICE] = DeviceFSFrag.newInstance();
					}
					((DeviceFSFrag)pages[TAB_DEVICE]).setFSTabListener(contextListener);
					return pages[TAB_DEVICE];
				}
				default:
					return null;
			}
		}

		@Override
		public int getCount() {
			return TAB_COUNT;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	        
		/**
		 * After recreation the FragmentManager can hand back a restored fragment without calling
		 * getItem. The listener is therefore attached here again, and the cache is overwritten, so
		 * a later getItem returns that restored instance instead of building a second, unattached
		 * one.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment frag = (Fragment)super.instantiateItem(container, position);

			
			switch (position) {
				case TAB_LOCAL: {
					((LocalFSFrag)frag).setFSTabListener(contextListener);
					break;
				}
				case TAB_DEVICE: {
					((DeviceFSFrag)frag).setFSTabListener(contextListener);
					break;
				}
			}

			pages[position] = frag;
			return frag;
		}
			
		/**
		 * With the slot cleared, the next getItem for this position builds a new fragment.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			pages[position] = null;
			super.destroyItem(container, position, object);
		}
			
		/**
		 * Must be called before the pager asks for pages, otherwise the fragments would be given a
		 * null listener. onCreate calls it before setAdapter for this reason.
		 */
		public void setContext(FSTabListener context) {
			contextListener = context;
		}
	}
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		// The width in pixels divided by density gives density-independent units, which is the
		// value compared with PAD_MIN_WIDTH.
		DisplayMetrics displaymeterics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymeterics);
		boolean doubleTabPanelMode = ( (displaymeterics.widthPixels / displaymeterics.density) > PAD_MIN_WIDTH);
		
		final ActionBar actionBar = getSupportActionBar();
		// Wide screens show the pages as action bar tabs, and narrow ones as a drop-down list.
		// Both are filled in the adapter's order so that a navigation position equals a page
		// index.
		if (doubleTabPanelMode) { 
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		} else {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}
		actionBar.setDisplayShowTitleEnabled(false);
		
		pageadapter = new FileManPageAdapter(getSupportFragmentManager());
		// The listener is set before setAdapter, because setAdapter can make the pager create its
		// pages at once.
		pageadapter.setContext(this);
		pager = (ViewPager)findViewById(R.id.file_man_pager);
		pager.setAdapter(pageadapter);
		
		if (doubleTabPanelMode) { 
			for (int i  = 0; i < pageadapter.getCount(); i++) {
				actionBar.addTab( actionBar.newTab()
						.setText(pageadapter.getPageTitle(i))
						.setTabListener(this));
			}
		} else {
			// The drop-down holds the two page titles in TAB_LOCAL, TAB_DEVICE order. Selections
			// come back through onNavigationItemSelected.
			actionBar.setListNavigationCallbacks(
					new ArrayAdapter<String>(actionBar.getThemedContext(),
							android.R.layout.simple_list_item_1,
							android.R.id.text1, 
	                        new String[] {
	                        		(String)pageadapter.getPageTitle(FileManPageAdapter.TAB_LOCAL),
	                        		(String)pageadapter.getPageTitle(FileManPageAdapter.TAB_DEVICE),
	                        		}
	                        ), this);
		}
		
		// Keeps the action bar selection in step with swipes and relabels the copy and
		// multi-select items for the new page. The menu items are null until onCreateOptionsMenu
		// has run, which is why each one is checked.
		pager.setOnPageChangeListener(
				new ViewPager.SimpleOnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						actionBar.setSelectedNavigationItem(position);
						switch (position) {
						case FileManPageAdapter.TAB_LOCAL: {
							if (copyFileMenuItem != null) { 
								copyFileMenuItem
								.setIcon(R.drawable.ico_upload)
								.setTitle(R.string.txt_upload_file);
							}							
							if (multiSelectMenuItem != null) {
								multiSelectMenuItem
									.setIcon(!multiSelectFlashActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
									.setTitle(!multiSelectFlashActive ? R.string.txt_action_multicopy : R.string.txt_action_singlecopy);									
							}
							break;
						}
						case FileManPageAdapter.TAB_DEVICE: {
							if (copyFileMenuItem != null) {
								copyFileMenuItem
								.setIcon(R.drawable.ico_download)
								.setTitle(R.string.txt_download_file);
							}							
							if (multiSelectMenuItem != null) {
								multiSelectMenuItem
									.setIcon(!multiSelectDeviceActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
									.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);									
							}
							break;
						}
						}
					}
				});
		
		// Defaults for a fresh start. The restore block below overwrites them when the activity is
		// recreated.
		mFMTask = FMTask.TASK_NONE;
		xtdrlist = new ArrayList<XTDR>();
		btOptions = BT_Options.getInstance();
		
		if (savedInstanceState != null) {
			// A null value here would mean no state was saved under this key. The restore assumes
			// the Bundle came from onSaveInstanceState below.
			mFMTask = (FMTask) savedInstanceState.getSerializable(EXTRA_TASK);
			multiSelectFlashActive = savedInstanceState.getBoolean(EXTRA_MULTY_LOCAL);
			multiSelectDeviceActive = savedInstanceState.getBoolean(EXTRA_MULTY_DEVICE);
			connectionIsEstablished = savedInstanceState.getBoolean(EXTRA_BTSTATE);
			FileListItemInfo[] fileInfoList = (FileListItemInfo[])savedInstanceState.getParcelableArray(EXTRA_TASK_LIST);
			// tasklist is rebuilt only from a non-empty array. Otherwise it stays null, matching
			// onSaveInstanceState, which writes nothing when tasklist is null.
			if (fileInfoList != null && 0 != fileInfoList.length) {
				tasklist = new ArrayList<FileListItemInfo>();
				for (FileListItemInfo fileinfo : fileInfoList) {
					tasklist.add(fileinfo);
				}
			}
			copyindex = savedInstanceState.getInt(EXTRA_COPY_INDEX);
			curDevAddr = savedInstanceState.getString(EXTRA_DEV_ADDR);
			Log.d(LOG_TAG, "restore copyindex=" + copyindex);
		}
		// Finds the progress dialog shown before recreation, so completion callbacks can still
		// move its progress bar and dismiss it.
		progressDialog = (ProgressDialogFragment)getSupportFragmentManager()
		.findFragmentByTag(TAG_DLG_PROGRESS);
		
		// Points a surviving scanner dialog at this new activity instance, so onDeviceAccepted
		// still arrives.
		scanner = (REISScanner) getSupportFragmentManager().findFragmentByTag(TAG_DLG_BT_SCANNER);
		if (scanner != null) {
			scanner.setCallbackListener(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	    
	/**
	 * Saves the job, both selection modes, the connection flag, the batch, its index and the
	 * device address, which are everything onCreate restores. xtdrlist and multiDocType are not
	 * saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRA_TASK, mFMTask);
		outState.putBoolean(EXTRA_MULTY_LOCAL, multiSelectFlashActive);
		outState.putBoolean(EXTRA_MULTY_DEVICE, multiSelectDeviceActive);
		outState.putBoolean(EXTRA_BTSTATE, connectionIsEstablished);
		if (tasklist != null) {
			FileListItemInfo[] fileInfoArray = tasklist.toArray(new FileListItemInfo[tasklist.size()]);
			outState.putParcelableArray(EXTRA_TASK_LIST, fileInfoArray);
		}
		outState.putInt(EXTRA_COPY_INDEX, copyindex);
		outState.putString(EXTRA_DEV_ADDR, curDevAddr);
		Log.d(LOG_TAG, "save copyindex=" + copyindex);
	}
	
	/**
	 * super is never called, so Back moves the current page one directory up instead of closing
	 * the activity. On the device page with no connection it does nothing. The app is closed
	 * through action_exit_app.
	 */
	@Override
	public void onBackPressed() {
		switch (pager.getCurrentItem()) {
			case FileManPageAdapter.TAB_LOCAL: {
				LocalFSFrag frag = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
				frag.changeDirUp();
				break;
			}
			case FileManPageAdapter.TAB_DEVICE: {
				if (connectionIsEstablished) {
					DeviceFSFrag frag = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);	
					frag.changeDirUp();
				}
				break;
			}
		}
	}
	
	/**
	 * Caches the menu items that other handlers relabel or enable. Until this runs those fields
	 * are null.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		searchMenuItem = menu.findItem(R.id.action_search_devices);
		// When the menu is rebuilt while a device is still connected, the search item shows its
		// disconnect form.
		if (connectionIsEstablished) {
			searchMenuItem
			.setTitle(R.string.txt_menui_SearchDevices_disconnect)
			.setIcon(R.drawable.ico_disconnect);
		}
		copyFileMenuItem = menu.findItem(R.id.action_copy_file);
		multiSelectMenuItem = menu.findItem(R.id.action_multicopy);
		// Gives the multi-select item the icon and title that match the current page's mode, the
		// same mapping the page-change listener uses.
		switch (pager.getCurrentItem()) {
			case FileManPageAdapter.TAB_LOCAL: {
				multiSelectMenuItem
				.setIcon(!multiSelectFlashActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
				.setTitle(!multiSelectFlashActive ? R.string.txt_action_multicopy : R.string.txt_action_singlecopy);
				break;
			}
			case FileManPageAdapter.TAB_DEVICE: {
				multiSelectMenuItem
				.setIcon(!multiSelectDeviceActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
				.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
				break;
			}
		}
		btLableItem = menu.findItem(R.id.action_set_bt_lable);
		// The device label can only be set while a device is connected, because it is keyed by
		// that device's address.
		btLableItem.setEnabled(connectionIsEstablished);
		return true;
	}
	    
	/**
	 * Menu dispatcher. Most branches return true directly. result is used only by the search,
	 * settings and default branches.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.action_search_devices: {
			// The item acts as a toggle. When connected it closes the link and relabels itself.
			// Otherwise it opens the scanner dialog, and a connection is made later in
			// onDeviceAccepted.
			if (connectionIsEstablished) {
				DeviceFSFrag devfrag = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
				devfrag.closeBTConnection();
				searchMenuItem
				.setIcon(R.drawable.ico_connect)
				.setTitle(R.string.txt_menui_SearchDevices);
				connectionIsEstablished = false;
			} else {
				// showIfBTPresent returning false leads to a warning that Bluetooth is not
				// supported, instead of the scanner.
				if (!REISScanner
						.makeScanner()
						.setCallbackListener(this)
						.showIfBTPresent(
								getSupportFragmentManager(),
								TAG_DLG_BT_SCANNER)
							) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.txt_warning)
						.setMessage(R.string.txt_BT_not_support)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, null);
						AlertDialog alert = builder.create();
						alert.show();
					}
			}
			result = true;
			break;
		}
		case R.id.action_edit: {
			// Only one job may run at a time, because all the callbacks share mFMTask, tasklist
			// and copyindex.
			if (mFMTask != FMTask.TASK_NONE) {
				Toast.makeText(this, R.string.txt_last_action_in_process, Toast.LENGTH_LONG).show();
				return true;
			}
			LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
			DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
			switch (pager.getCurrentItem()) {
			case FileManPageAdapter.TAB_LOCAL:
				// A batch edit only loads the first selected file here. onOperationComplite under
				// TASK_MULTY_EDIT_LOCAL loads the rest, collects them in xtdrlist and finally
				// opens one editor on the merged result.
				if (multiSelectFlashActive) {
					tasklist = local.getMultiSelectList();
					if (tasklist == null || tasklist.size() == 0) {
						Toast.makeText(this, R.string.txt_no_selected_files, Toast.LENGTH_LONG).show();
						return true;
					}
					mFMTask = FMTask.TASK_MULTY_EDIT_LOCAL;
					// Resets the batch state. A multiDocType of 0 lets the first loaded document
					// set the type the others must match.
					copyindex = 0;
					xtdrlist.clear();
					multiDocType = 0;
					local.setMultyAction(true);
					local.loadFile(tasklist.get(copyindex));
					// The progress bar's maximum is the number of selected files, and each
					// completion sets it to copyindex.
					progressDialog = ProgressDialogFragment
							.makeDialog(getString(R.string.txt_load_file), tasklist.size(), getString(R.string.txt_load_mask_state));
					progressDialog
							.setProcessDialogListener(this)
							.show(getSupportFragmentManager(), TAG_DLG_PROGRESS);
								    	
				} else {
					// A single edit opens the current file directly, with no job recorded. The
					// editor is chosen by DocType, and a type not listed opens nothing.
					XTDR xtdr = local.getCurrentFile();
					if (xtdr == null) {
						Toast.makeText(this, R.string.txt_file_not_select, Toast.LENGTH_LONG).show();
						return true;
					}
					switch (xtdr.DocType) {
						case XTDR.DOC_TYPE_UKOR_TABLE: {
							// "EXTRA_XTDR" carries the document, and EDO_EDIT_EXTERNAL tells the
							// table editor that this is a file, not the system table.
							Intent intent = new Intent(this, VOPEditActivity.class);
							intent.putExtra("EXTRA_XTDR", xtdr);
							intent.putExtra("EXTRA_TODO", VOPEditActivity.EditTODO.EDO_EDIT_EXTERNAL);
							startActivityForResult(intent, REQUEST_CODE_UKOR_TABLE);
							break;
						}
						case XTDR.DOC_TYPE_KABLE_TABLE: {
							Intent intent = new Intent(this, CableEditActivity.class);
							intent.putExtra("EXTRA_XTDR", xtdr);
							startActivityForResult(intent, REQUEST_CODE_CABLE_TABLE);
							break;
						}
						case XTDR.DOC_TYPE_BRG_DATA: {
							Intent intent = new Intent(this, BRGEditActivity.class);
							intent.putExtra("EXTRA_XTDR", xtdr);
							startActivityForResult(intent, REQUEST_CODE_BRIDGE);
							break;
						}
						case XTDR.DOC_TYPE_IMPULSE_RFG:
						case XTDR.DOC_TYPE_SPARK_RFG:
						case XTDR.DOC_TYPE_WAVE_RFG: {
							Intent intent = new Intent(this, EditPulseActivity.class);
							// The pulse editor takes its document under its own extra key, and
							// onActivityResult reads the result back under the same key.
							intent.putExtra("ru.ooonppstell.reid.EditPulseActivity.extra_xtdr", xtdr);
							startActivityForResult(intent, REQUEST_CODE_IMPULSE);
							break;
						}
						default:
					}
				}
				return true;
			case FileManPageAdapter.TAB_DEVICE:
				// The device page can only be read while a connection exists.
				if (!connectionIsEstablished) {
					Toast.makeText(getApplicationContext(), R.string.txt_need_connect_device, Toast.LENGTH_LONG).show();
					return true;
				}
				// Same flow as the local batch edit, but the files are loaded by DeviceFSFrag and
				// collected under TASK_MULTY_EDIT_DEVICE.
				if (multiSelectDeviceActive) {
					tasklist = device.getMultiSelectList();
					if (tasklist == null || tasklist.size() == 0) {
						Toast.makeText(this, R.string.txt_no_selected_files, Toast.LENGTH_LONG).show();
						return true;
					}
					mFMTask = FMTask.TASK_MULTY_EDIT_DEVICE;
					copyindex = 0;
					xtdrlist.clear();
					multiDocType = 0;
					device.setMultyAction(true);
					device.loadFile(tasklist.get(copyindex));
					progressDialog = ProgressDialogFragment
							.makeDialog(getString(R.string.txt_load_file), tasklist.size(), getString(R.string.txt_load_mask_state));
					progressDialog
							.setProcessDialogListener(this)
							.show(getSupportFragmentManager(), TAG_DLG_PROGRESS);
					    	
				} else {
					// A single device edit opens the document the device page already holds, with
					// no job recorded.
					XTDR xtdr = device.getCurrentFile();
					if (xtdr == null) {
						Toast.makeText(this, R.string.txt_file_not_select, Toast.LENGTH_LONG).show();
						return true;
					}
					switch (xtdr.DocType) {
						case XTDR.DOC_TYPE_UKOR_TABLE: {
							Intent intent = new Intent(this, VOPEditActivity.class);
							intent.putExtra("EXTRA_XTDR", xtdr);
							intent.putExtra("EXTRA_TODO", VOPEditActivity.EditTODO.EDO_EDIT_EXTERNAL);
							startActivityForResult(intent, REQUEST_CODE_UKOR_TABLE);
							break;
						}
						case XTDR.DOC_TYPE_KABLE_TABLE: {
							Intent intent = new Intent(this, CableEditActivity.class);
							intent.putExtra("EXTRA_XTDR", xtdr);
							startActivityForResult(intent, REQUEST_CODE_CABLE_TABLE);
							break;
						}
						case XTDR.DOC_TYPE_BRG_DATA: {
							Intent intent = new Intent(this, BRGEditActivity.class);
							intent.putExtra("EXTRA_XTDR", xtdr);
							startActivityForResult(intent, REQUEST_CODE_BRIDGE);
							break;
						}
						case XTDR.DOC_TYPE_IMPULSE_RFG:
						case XTDR.DOC_TYPE_SPARK_RFG:
						case XTDR.DOC_TYPE_WAVE_RFG: {
							Intent intent = new Intent(this, EditPulseActivity.class);
							intent.putExtra("ru.ooonppstell.reid.EditPulseActivity.extra_xtdr", xtdr);
							startActivityForResult(intent, REQUEST_CODE_IMPULSE);
							break;
						}
						default:
					}
				}
				return true;
			}
			return true;
		}
		case R.id.action_copy_file: {
			if (mFMTask != FMTask.TASK_NONE) {
				Toast.makeText(this, R.string.txt_last_action_in_process, Toast.LENGTH_LONG).show();
				return true;
			}
			// Both copy directions involve the device, so a connection is required before either
			// page is checked.
			if (!connectionIsEstablished) {
				Toast.makeText(getApplicationContext(), R.string.txt_need_connect_device, Toast.LENGTH_LONG).show();
				return true;
			}
			LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
			DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
			switch (pager.getCurrentItem()) {
				case FileManPageAdapter.TAB_LOCAL:
					// Each file takes two steps. local.loadFile reports back from the local
					// fragment, onOperationComplite then calls device.saveFile, and the device's
					// completion moves on to the next index.
					if (multiSelectFlashActive) {
						tasklist = local.getMultiSelectList();
						if (tasklist == null || tasklist.size() == 0) {
							Toast.makeText(this, R.string.txt_no_selected_files, Toast.LENGTH_LONG).show();
							return true;
						}
						mFMTask = FMTask.TASK_MULTY_COPY_TO_DEVICE;
						copyindex = 0;
						// Both fragments enter multi-action mode, since each one performs a step
						// for every file.
						local.setMultyAction(true);
						device.setMultyAction(true);
						local.loadFile(tasklist.get(copyindex));
						progressDialog = ProgressDialogFragment
								.makeDialog(getString(R.string.txt_copy_files), tasklist.size(), getString(R.string.txt_copy_mask_state));
						progressDialog
								.setProcessDialogListener(this)
								.show(getSupportFragmentManager(), TAG_DLG_PROGRESS);
					} else {
						// A single copy writes the current file straight to the device. A maximum
						// of -1 gives a dialog with no file count, and onOperationComplite closes
						// it.
						final XTDR xtdr = local.getCurrentFile();
						if (xtdr != null) {
							device.saveFile(xtdr);
							mFMTask = FMTask.TASK_COPY_TO_DEVICE;
							progressDialog = ProgressDialogFragment
									.makeDialog(getString(R.string.txt_copy_files), -1, getString(R.string.txt_copy_files));
							progressDialog
									.setProcessDialogListener(this)
									.show(getSupportFragmentManager(), TAG_DLG_PROGRESS);
						} else {
							Toast.makeText(getApplicationContext(), R.string.txt_file_not_select, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case FileManPageAdapter.TAB_DEVICE:
					if (multiSelectDeviceActive) {
						tasklist = device.getMultiSelectList();
						if (tasklist == null || tasklist.size() == 0) {
							Toast.makeText(this, R.string.txt_no_selected_files, Toast.LENGTH_LONG).show();
							return true;
						}
						// The mirror of the upload batch: device.loadFile reports from the device
						// fragment, and local.saveFile then writes the file. Here the dialog is
						// shown before the first load starts.
						mFMTask = FMTask.TASK_MULTY_COPY_TO_LOCAL;
						copyindex = 0;
						local.setMultyAction(true);
						device.setMultyAction(true);
						progressDialog = ProgressDialogFragment
								.makeDialog(getString(R.string.txt_copy_files), tasklist.size(), getString(R.string.txt_copy_mask_state));
						progressDialog
								.setProcessDialogListener(this)
								.show(getSupportFragmentManager(), TAG_DLG_PROGRESS);
						device.loadFile(tasklist.get(copyindex));
					} else {
						final XTDR xtdr = device.getCurrentFile();
						if (xtdr != null) {
							// The document the device page holds is written locally, so one save
							// completes the job.
							local.saveFile(xtdr);
							mFMTask = FMTask.TASK_COPY_TO_LOCAL;
							progressDialog = ProgressDialogFragment
									.makeDialog(getString(R.string.txt_copy_files), -1, getString(R.string.txt_copy_files));
							progressDialog
									.setProcessDialogListener(this)
									.show(getSupportFragmentManager(), TAG_DLG_PROGRESS);
						} else {
							Toast.makeText(getApplicationContext(), R.string.txt_file_not_select, Toast.LENGTH_LONG).show();
						}
					}
					break;
			}
			return true;
		}
		// These two commands only report that the feature is not available.
		case R.id.action_new_vop_table:
			Toast.makeText(this, R.string.txt_msg_feature_not_realised, Toast.LENGTH_LONG).show();
			return true;
		case R.id.action_new_cable_table:
			Toast.makeText(this, R.string.txt_msg_feature_not_realised, Toast.LENGTH_LONG).show();
			return true;
		case R.id.action_delete_file: {
			if (mFMTask != FMTask.TASK_NONE) {
				Toast.makeText(this, R.string.txt_last_action_in_process, Toast.LENGTH_LONG).show();
				return true;
			}
			LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
			DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
			switch (pager.getCurrentItem()) {
			case FileManPageAdapter.TAB_LOCAL:
				if (multiSelectFlashActive) {
					tasklist = local.getMultiSelectList();
					if (tasklist == null || tasklist.size() == 0) {
						Toast.makeText(this, R.string.txt_no_selected_files, Toast.LENGTH_LONG).show();
						return true;
					}
					// The local batch delete shows no progress dialog. Each completion deletes the
					// next entry by FileName until the list is used up.
					mFMTask = FMTask.TASK_LOCAL_MULTY_DELETE;
					Log.d(LOG_TAG, "action_delete_file.TAB_LOCAL.multiSelectFlashActive this=" + this);
					copyindex = 0;
					local.setMultyAction(true);
					local.deleteFile(tasklist.get(copyindex).FileName);
				} else {
					final XTDR xtdr = local.getCurrentFile();
					if (xtdr != null) {
						
						// A single local delete uses the document's xtdrName, whereas the batch
						// uses FileListItemInfo.FileName.
						local.deleteFile(xtdr.xtdrName);
						
						mFMTask = FMTask.TASK_LOCAL_DELETE;
					} else {
						Toast.makeText(getApplicationContext(), R.string.txt_file_not_select, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case FileManPageAdapter.TAB_DEVICE:
				if (!connectionIsEstablished) {
					Toast.makeText(getApplicationContext(), R.string.txt_need_connect_device, Toast.LENGTH_LONG).show();
					return true;
				}
				if (multiSelectDeviceActive) {
					tasklist = device.getMultiSelectList();
					if (tasklist == null || tasklist.size() == 0) {
						Toast.makeText(this, R.string.txt_no_selected_files, Toast.LENGTH_LONG).show();
						return true;
					}
					mFMTask = FMTask.TASK_DEVICE_MULTY_DELETE;
					// The REIS-105M1 deletes by table position, which closes up behind each delete,
					// so the batch runs from the last selected file to the first.
					java.util.Collections.reverse(tasklist);
					// After the reverse, index 0 is the last file selected. For a selection a, b,
					// c the deletes run c, b, a.
					copyindex = 0;
					device.setMultyAction(true);
					progressDialog = ProgressDialogFragment
							.makeDialog(getString(R.string.txt_delete_files), tasklist.size(), getString(R.string.txt_delete_mask_state));
					progressDialog
							.setProcessDialogListener(this)
							.show(getSupportFragmentManager(), TAG_DLG_PROGRESS);
					// Device deletes take the file index as well as the name, so the order of the
					// list matters.
					device.deleteFile(tasklist.get(copyindex).FileName, tasklist.get(copyindex).FileIndex);
				} else {
					final XTDR xtdr = device.getCurrentFile();
					if (xtdr != null) {
						device.deleteFile(xtdr.xtdrName, xtdr.xtdrIndex);
						mFMTask = FMTask.TASK_DEVICE_DELETE;
						progressDialog = ProgressDialogFragment
								.makeDialog(getString(R.string.txt_deleting_file), -1, getString(R.string.txt_deleting_file));
						progressDialog
								.setProcessDialogListener(this)
								.show(getSupportFragmentManager(), TAG_DLG_PROGRESS);
					} else {
						Toast.makeText(getApplicationContext(), R.string.txt_file_not_select, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
			Log.d(LOG_TAG, "onOptionsItemSelected exit mFMTask=" + mFMTask);
			return true;
		}
		case R.id.action_update_dir: {
			// Refreshing is refused while a job runs, because its completion would be read as that
			// job's result.
			if (mFMTask != FMTask.TASK_NONE) {
				Toast.makeText(this, R.string.txt_last_action_in_process, Toast.LENGTH_LONG).show();
				return true;
			}
			LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
			DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
			// Only the device page is refreshed. On the local page the command does nothing.
			switch (pager.getCurrentItem()) {
				case FileManPageAdapter.TAB_DEVICE:
					if (!connectionIsEstablished) {
						Toast.makeText(getApplicationContext(), R.string.txt_need_connect_device, Toast.LENGTH_LONG).show();
						return true;
					}
					// Multi-select is switched off first, so the refreshed list does not carry a
					// selection built from the old entries.
					if (multiSelectDeviceActive) {
						multiSelectDeviceActive = false;
						device.setMultiSelect(multiSelectDeviceActive);
						multiSelectMenuItem
								.setIcon(multiSelectDeviceActive ? R.drawable.ico_single_select : R.drawable.ic_menu_selectall_holo_dark)
								.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
					}
					// The job is set so that the refresh completion reaches onOperationComplite as
					// TASK_UPDATE_DEVICE and clears it.
					mFMTask = FMTask.TASK_UPDATE_DEVICE;
					device.updateDir();
					break;
			}
			return true;
		}
		// Toggles the selection mode of the current page only. The other page keeps its own flag.
		case R.id.action_multicopy: {
			if (mFMTask != FMTask.TASK_NONE) {
				Toast.makeText(this, R.string.txt_last_action_in_process, Toast.LENGTH_LONG).show();
				return true;
			}
			switch (pager.getCurrentItem()) {
				case FileManPageAdapter.TAB_LOCAL: {
					multiSelectFlashActive = !multiSelectFlashActive;
					LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
					local.setMultiSelect(multiSelectFlashActive);
					multiSelectMenuItem
							.setIcon(multiSelectFlashActive ? R.drawable.ico_single_select : R.drawable.ic_menu_selectall_holo_dark)
							.setTitle(multiSelectFlashActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
					break;
				}
				case FileManPageAdapter.TAB_DEVICE:
					// The device page can only switch modes while connected, since its list comes
					// from the device.
					if (!connectionIsEstablished) {
						Toast.makeText(getApplicationContext(), R.string.txt_need_connect_device, Toast.LENGTH_LONG).show();
						return true;
					}
					multiSelectDeviceActive = !multiSelectDeviceActive;
					DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
					device.setMultiSelect(multiSelectDeviceActive);
					multiSelectMenuItem
							.setIcon(multiSelectDeviceActive ? R.drawable.ico_single_select : R.drawable.ic_menu_selectall_holo_dark)
							.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
					break;
			}
			return true;
		}
		case R.id.action_edit_system_ukor_table: {
			// Wraps the shared system table in a new XTDR marked TDR_TYPE_INNER and opens it with
			// EDO_EDIT_INTERNAL. The editor answers with result code REQUEST_CODE_UKOR_TABLE,
			// which onActivityResult writes back into InnerVOPTable.
			InnerVOPTable innerTable = InnerVOPTable.getInstance();
			XTDR vopxtdr = new XTDR();
			vopxtdr.DocType = XTDR.DOC_TYPE_UKOR_TABLE;
			// internal (system) table
			vopxtdr.TDRType = XTDR.TDR_TYPE_INNER;
			vopxtdr.ParsedBody = (XTDR.BodyParamBlock) innerTable.getTable();
			Intent intent = new Intent(this, VOPEditActivity.class);
			intent.putExtra("EXTRA_XTDR", vopxtdr);
			intent.putExtra("EXTRA_TODO", VOPEditActivity.EditTODO.EDO_EDIT_INTERNAL);
			startActivityForResult(intent, REQUEST_CODE_UKOR_TABLE);
			return true;
		}
		case R.id.action_set_bt_lable: {
			// The dialog's OK and Cancel buttons call back into onClick, which stores the label.
			makeFileNameDlg().show();
			return true;
		}
		case R.id.action_exit_app: {
			// Closes the Bluetooth link before finishing the activity.
			DeviceFSFrag devFrag = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
			if (devFrag != null) {
				devFrag.closeBTConnection();
			}
			finish();
			return true;
		}
		case R.id.action_test_game: {
			// onActivityResult has no branch for REQUEST_CODE_TEST_GAME, so this activity's result
			// is ignored.
			startActivityForResult(new Intent(this, SurfaceGameActivity.class), REQUEST_CODE_TEST_GAME);
			return true;
		}
		case R.id.action_settings: {
			// The settings item is consumed but nothing else is done.
			result = true;
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		} 
		return result;
	}

	/**
	 * Used in drop-down mode. It moves the pager and relabels the menu exactly as onTabSelected
	 * does.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		pager.setCurrentItem(itemPosition);
		switch (itemPosition) {
			case FileManPageAdapter.TAB_LOCAL: {
				if (copyFileMenuItem != null) {
					copyFileMenuItem
					.setIcon(R.drawable.ico_upload)
					.setTitle(R.string.txt_upload_file);
				}							
				if (multiSelectMenuItem != null) {
					multiSelectMenuItem
						.setIcon(!multiSelectFlashActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
						.setTitle(!multiSelectFlashActive ? R.string.txt_action_multicopy : R.string.txt_action_singlecopy);									
				}
				break;
			}
			case FileManPageAdapter.TAB_DEVICE: {
				if (copyFileMenuItem != null) {
					copyFileMenuItem
					.setIcon(R.drawable.ico_download)
					.setTitle(R.string.txt_download_file);
				}
				if (multiSelectMenuItem != null) {
					multiSelectMenuItem
						.setIcon(!multiSelectDeviceActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
						.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);									
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Only makeFileNameDlg registers this activity as a button listener. OK stores the text as the
	 * label for curDevAddr and saves the options, and Cancel changes nothing.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case AlertDialog.BUTTON_POSITIVE: {
			btOptions.mBT_Lables.put(curDevAddr, etBTLable.getText().toString());
			btOptions.saveBT_Options();
			break;
		}			
		case AlertDialog.BUTTON_NEGATIVE:
			break;
		}
	}

	/**
	 * Called by the scanner when the user picks a device. The device page is brought forward
	 * before connectDevice runs, so the connection shows up on the visible page.
	 */
	@Override
	public void onDeviceAccepted(BTDeviceInfo devinfo) {
		searchMenuItem
		.setIcon(R.drawable.ico_disconnect)
		.setTitle(R.string.txt_menui_SearchDevices_disconnect);
		getSupportActionBar().setSelectedNavigationItem(FileManPageAdapter.TAB_DEVICE);
		pager.setCurrentItem(FileManPageAdapter.TAB_DEVICE);
		DeviceFSFrag devfrag = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
		devfrag.connectDevice(devinfo);
		// The flag and the label item are switched on right after connectDevice returns, without
		// waiting for any completion callback.
		connectionIsEstablished = true;
		btLableItem.setEnabled(true);
		curDevAddr = devinfo.device.getAddress();
	}
	
	/**
	 * Merges the documents collected in xtdrlist into one new document: version 2.0, stamped with
	 * the current time, and with the DocType of the first entry. It returns null when nothing was
	 * collected. When every entry has the same TDRType, that type is kept and the bodies are
	 * merged natively. Otherwise TDRType is set to -1 and the data are converted through
	 * UniDocumentParser; cable tables, which only the REIS-205 has, go into a REIS-205 table.
	 */
	private XTDR xtdrcat(ArrayList<XTDR> list) {
		// Returns null for an empty list. Every caller checks for null before starting an editor.
		XTDR xtdr = null;		
		if (xtdrlist.size() == 0) {
			return xtdr;
		}
		xtdr = new XTDR();
		xtdr.comment = new String();
		xtdr.CommentSize = 0;
		xtdr.dateTime.initInCurTime();
		xtdr.VerHi = 2;
		xtdr.VerLo = 0;
		xtdr.VerBuild = 0;
		// Every member of xtdrlist has the same DocType, because onOperationComplite aborts a
		// batch as soon as a different type is loaded.
		xtdr.DocType = xtdrlist.get(0).DocType;
		// The merged document is named after the first source, so the editors can offer a name.
		xtdr.xtdrName = xtdrlist.get(0).xtdrName;
		xtdr.OptionalDataCount = 0;
		// compareDevTypes is true when every document has the TDRType of the first, including the
		// case of a single document.
		if (compareDevTypes(xtdrlist)) {
			xtdr.TDRType = xtdrlist.get(0).TDRType;
			// Bridge documents have no case here and leave ParsedBody unset. The callers never
			// pass them to this method and open the first bridge document directly instead.
			switch (multiDocType) {
				case XTDR.DOC_TYPE_UKOR_TABLE: {
					// newInstance on the first body gives an empty table of the same concrete
					// type. Every document, the first one included, is then appended to it in list
					// order.
					XTDR.IVOPTable table = ((XTDR.IVOPTable)xtdrlist.get(0).ParsedBody).newInstance();
					xtdr.ParsedBody = (XTDR.BodyParamBlock) table;
					for (int i = 0; i < xtdrlist.size(); i++) {
						table.addTable((XTDR.IVOPTable) xtdrlist.get(i).ParsedBody);
					}
					break;
				}
				case XTDR.DOC_TYPE_KABLE_TABLE: {
					XTDR.ICableTable table = ((XTDR.ICableTable)xtdrlist.get(0).ParsedBody).newInstance();
					xtdr.ParsedBody = (XTDR.BodyParamBlock) table;
					for (int i = 0; i < xtdrlist.size(); i++) {
						table.addTable((XTDR.ICableTable) xtdrlist.get(i).ParsedBody);
					}
					break;
				}
				case XTDR.DOC_TYPE_IMPULSE_RFG:
				case XTDR.DOC_TYPE_SPARK_RFG:
				case XTDR.DOC_TYPE_WAVE_RFG: {
					// ro is the output slot, counted across all documents. For example, documents
					// with 2 and 3 traces fill slots 0 to 1 and then 2 to 4, and OptionalDataCount
					// ends at 5. The callers only get here when the total is at most
					// XTDR.MAX_RFG_IN_FILE.
					int ro = 0;
					for (XTDR xtdrItem : xtdrlist) {
						for (short ri = 0; ri < xtdrItem.OptionalDataCount; ri++) {
							xtdr.rfgHeaders[ro] = xtdr.createRFGHeader();
							// Colours come from XTDR.userRFGColors by output slot, so each merged
							// trace gets the colour of its new position, not its old one.
							xtdr.rfgHeaders[ro].RFGColor = XTDR.userRFGColors[ro];
							xtdr.rfgHeaders[ro].RFGName = new String(xtdrItem.rfgHeaders[ri].RFGName);
							xtdr.rfgHeaders[ro].XShift = xtdrItem.rfgHeaders[ri].XShift;
							xtdr.rfgHeaders[ro].YShift = xtdrItem.rfgHeaders[ri].YShift;
							// When the types match, the data array is assigned by reference, so
							// the merged document and its source share that array object.
							xtdr.rfgDataArrays[ro] = xtdrItem.rfgDataArrays[ri];
							xtdr.OptionalDataCount++;
							ro++;
						}
					}
					break;
				}
			}
		} else {
			// Different device types: convert to the universal format
			UniDocumentParser uniparcer = new UniDocumentParser();
			// Mixed device types give a document of type TDR_TYPE_ALL, whose bodies are built by
			// UniDocumentParser.
			xtdr.TDRType = XTDR.TDR_TYPE_ALL;
			switch (multiDocType) {
				case XTDR.DOC_TYPE_UKOR_TABLE: {
					// Each source table is imported into the universal table in list order.
					UniDocumentParser.VOPTable table = uniparcer.createVOPTable();
					xtdr.ParsedBody = table;
					for (int i = 0; i < xtdrlist.size(); i++) {
						table.importTable((XTDR.IVOPTable) xtdrlist.get(i).ParsedBody);
					}
					break;
				}
				case XTDR.DOC_TYPE_KABLE_TABLE: {
					// Only the REIS-205 parser reads cable tables, so the rows are merged into its
					// table and the document stays a REIS-205 one, which the editors and the
					// preview take.
					xtdr.TDRType = XTDR.TDR_TYPE_REIS205;
					XTDR.ICableTable table = new REIS205DocumentParser()
							.new CableTable(getResources().getStringArray(R.array.txt_REIS205_materials));
					xtdr.ParsedBody = (XTDR.BodyParamBlock) table;
					for (int i = 0; i < xtdrlist.size(); i++) {
						table.addTable((XTDR.ICableTable) xtdrlist.get(i).ParsedBody);
					}
					break;
				}
				case XTDR.DOC_TYPE_IMPULSE_RFG:
				case XTDR.DOC_TYPE_SPARK_RFG:
				case XTDR.DOC_TYPE_WAVE_RFG: {
					int ro = 0;
					for (XTDR xtdrItem : xtdrlist) {
						for (short ri = 0; ri < xtdrItem.OptionalDataCount; ri++) {
							xtdr.rfgHeaders[ro] = xtdr.createRFGHeader();
							xtdr.rfgHeaders[ro].RFGColor = XTDR.userRFGColors[ro];
							xtdr.rfgHeaders[ro].RFGName = new String(xtdrItem.rfgHeaders[ri].RFGName);
							xtdr.rfgHeaders[ro].XShift = xtdrItem.rfgHeaders[ri].XShift;
							xtdr.rfgHeaders[ro].YShift = xtdrItem.rfgHeaders[ri].YShift;
							// Unlike the matching-type branch, each trace's data goes through
							// createDataArray, which builds a new array in the universal format.
							xtdr.rfgDataArrays[ro] = uniparcer.createDataArray(xtdrItem.rfgDataArrays[ri]);
							xtdr.OptionalDataCount++;
							ro++;
						}
					}
					break;
				}
			}
		}
		return xtdr;
	}
	
	/**
	 * Precondition: the list is not empty, since list.get(0) runs first. A list of one document
	 * always returns true.
	 */
	private boolean compareDevTypes(ArrayList<XTDR> list) {
		short devtype = list.get(0).TDRType;
		for (XTDR xtdr  : list) {
			if (devtype != xtdr.TDRType) {
				return false;
			}
		}
		return true;
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {		
	}
	
	/**
	 * Used in tab mode. It moves the pager to the chosen page and relabels the copy and
	 * multi-select items. The menu items can still be null if the menu has not been built.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
		pager.setCurrentItem(tab.getPosition());
		switch (tab.getPosition()) {
		case FileManPageAdapter.TAB_LOCAL: {
			if (copyFileMenuItem != null) {
				copyFileMenuItem
				.setIcon(R.drawable.ico_upload)
				.setTitle(R.string.txt_upload_file);
			}
			if (multiSelectMenuItem != null) {
				multiSelectMenuItem
					.setIcon(!multiSelectFlashActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
					.setTitle(!multiSelectFlashActive ? R.string.txt_action_multicopy : R.string.txt_action_singlecopy);									
			}
			break;
		}
		case FileManPageAdapter.TAB_DEVICE: {
			if (copyFileMenuItem != null) {
				copyFileMenuItem
				.setIcon(R.drawable.ico_download)
				.setTitle(R.string.txt_download_file);
			}
			if (multiSelectMenuItem != null) {
				multiSelectMenuItem
					.setIcon(!multiSelectDeviceActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
					.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);									
			}
			break;
		}
		}
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
	}
	
	/**
	 * Called by a page when the device link drops. The UI returns to the disconnected state, and
	 * the label item is disabled because there is no address to label.
	 */
	@Override
	public void onFSTabConnectionLost() {
		searchMenuItem
		.setIcon(R.drawable.ico_connect)
		.setTitle(R.string.txt_menui_SearchDevices);
		connectionIsEstablished = false;
		btLableItem.setEnabled(false);
		// The device tab drops the late report of a task that ran on the device, so that task is
		// cancelled here, as with the progress dialog's Cancel; a local task goes on.
		switch (mFMTask) {
			case TASK_DEVICE_DELETE:
			case TASK_DEVICE_MULTY_DELETE:
			case TASK_COPY_TO_DEVICE:
			case TASK_MULTY_COPY_TO_DEVICE:
			case TASK_MULTY_COPY_TO_LOCAL:
			case TASK_MULTY_EDIT_DEVICE:
			case TASK_UPDATE_DEVICE:
				// connectionIsEstablished is already false at this point, so
				// OnProgressDialogCancel skips device.setMultyAction. It still clears the job and
				// resets the selection state, and reset then clears the device page.
				OnProgressDialogCancel(TAG_DLG_PROGRESS);
				((DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE)).reset();
				// The progress dialog is dismissed here because OnProgressDialogCancel does not
				// touch it.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
		}
	}
	
	/**
	 * Completion dispatcher for every asynchronous step. fragment tells which page finished, which
	 * matters for the two-step copies, and xtdr is the document produced by a load, if any.
	 */
	@Override
	public void onOperationComplite(Fragment fragment, XTDR xtdr) {
		Log.d(LOG_TAG, "onOperationComplite");
		LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
		DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
		switch (mFMTask) {
		// Single-file jobs finish in one callback, which clears the job, closes the dialog and
		// reports.
		case TASK_COPY_TO_DEVICE:
		case TASK_COPY_TO_LOCAL: {
			mFMTask = FMTask.TASK_NONE;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			Toast.makeText(this, R.string.txt_file_copy_successfull, Toast.LENGTH_LONG).show();
			break;
		}
		case TASK_LOCAL_DELETE:
		case TASK_DEVICE_DELETE: {
			mFMTask = FMTask.TASK_NONE;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			Toast.makeText(this, R.string.txt_file_delete_successfull, Toast.LENGTH_LONG).show();
			break;
		}
		case TASK_LOCAL_MULTY_DELETE: {
			Log.d(LOG_TAG, "onOperationComplite.TASK_LOCAL_MULTY_DELETE");
			copyindex++;
			// For three selected files, the deletes run at copyindex 0, 1 and 2, and the third
			// completion raises it to 3, which equals size() and ends the batch.
			if (copyindex < tasklist.size()) {
				local.deleteFile(tasklist.get(copyindex).FileName);
			} else {
				// At the end of the batch, local multi-select is switched off and tasklist
				// released, which matches the state before the command.
				local.setMultyAction(false);
				mFMTask = FMTask.TASK_NONE;				
				Toast.makeText(this, R.string.txt_file_delete_successfull, Toast.LENGTH_LONG).show();
				multiSelectFlashActive = false;
				multiSelectMenuItem
						.setIcon(multiSelectFlashActive ? R.drawable.ico_single_select : R.drawable.ic_menu_selectall_holo_dark)
						.setTitle(multiSelectFlashActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
				local.setMultiSelect(multiSelectFlashActive);
				tasklist = null;
			}
			break;
		}
		case TASK_DEVICE_MULTY_DELETE: {
			copyindex++;
			if (progressDialog != null) {
				// copyindex counts the deletes already done, so the bar reads 1, 2, 3 for three
				// files.
				progressDialog.setProgress(copyindex);
			}
			if (copyindex < tasklist.size()) {
				device.deleteFile(tasklist.get(copyindex).FileName, tasklist.get(copyindex).FileIndex);
			} else {
				device.setMultyAction(false);
				mFMTask = FMTask.TASK_NONE;
				Toast.makeText(this, R.string.txt_file_delete_successfull, Toast.LENGTH_LONG).show();
				multiSelectDeviceActive = false;
				multiSelectMenuItem
						.setIcon(multiSelectDeviceActive ? R.drawable.ico_single_select : R.drawable.ic_menu_selectall_holo_dark)
						.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
				device.setMultiSelect(multiSelectDeviceActive);
				tasklist = null;
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			break;
		}
		case TASK_MULTY_COPY_TO_DEVICE: {
			// The local page reporting means a file has just been loaded, so it is handed to the
			// device to save. A report from the device page means the save is done, and the next
			// file is loaded.
			if (local == fragment) {
				device.saveFile(xtdr);
			} else {
				copyindex++;
				if (progressDialog != null) {
					progressDialog.setProgress(copyindex);
				}
				if (copyindex < tasklist.size()) {
					local.loadFile(tasklist.get(copyindex));
				} else {
					local.setMultyAction(false);
					device.setMultyAction(false);
					mFMTask = FMTask.TASK_NONE;
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					Toast.makeText(this, R.string.txt_files_copy_successfull, Toast.LENGTH_LONG).show();
					multiSelectFlashActive = false;
					multiSelectMenuItem
							.setIcon(multiSelectFlashActive ? R.drawable.ico_single_select : R.drawable.ic_menu_selectall_holo_dark)
							.setTitle(multiSelectFlashActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
					local.setMultiSelect(multiSelectFlashActive);
					tasklist = null;
				}
			}
			break;
		}
		case TASK_MULTY_COPY_TO_LOCAL: {
			// The mirror of the upload case: the device page reports a loaded file, and a report
			// from the local page means that file has been saved.
			if (device == fragment) {
				local.saveFile(xtdr);
			} else {
				copyindex++;
				if (progressDialog != null) {
					progressDialog.setProgress(copyindex);
				}
				if (copyindex < tasklist.size()) {
					device.loadFile(tasklist.get(copyindex));
				} else {
					local.setMultyAction(false);
					device.setMultyAction(false);
					progressDialog.dismiss();
					progressDialog = null;
					mFMTask = FMTask.TASK_NONE;
					Toast.makeText(this, R.string.txt_files_copy_successfull, Toast.LENGTH_LONG).show();
					multiSelectDeviceActive = false;
					multiSelectMenuItem
							.setIcon(multiSelectDeviceActive ? R.drawable.ico_single_select : R.drawable.ic_menu_selectall_holo_dark)
							.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
					device.setMultiSelect(multiSelectDeviceActive);
					tasklist = null;
				}
			}
			break;
		}
		case TASK_MULTY_EDIT_LOCAL: {
			// A null document is skipped, but copyindex still advances, so the batch goes on with
			// the next file.
			if (xtdr != null) {
				// The first loaded document sets the batch type. Any later document of another
				// DocType ends the batch, discards what was collected and leaves multi-select.
				if (multiDocType == 0) {
					multiDocType = xtdr.DocType;
				} else {
					if (multiDocType != xtdr.DocType) {
						Toast.makeText(this, R.string.txt_multi_diff_files_format, Toast.LENGTH_LONG).show();
						mFMTask = FMTask.TASK_NONE;
						xtdrlist.clear();
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						local.setMultiSelect(false);
						local.setMultyAction(false);
						multiSelectFlashActive = false;
						multiSelectMenuItem
								.setIcon(R.drawable.ic_menu_selectall_holo_dark)
								.setTitle(multiSelectFlashActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
						break;
					}
				}
				xtdrlist.add(xtdr);
			}
			// Each load, kept or skipped, moves the progress bar and either loads the next
			// selected file or finishes.
			copyindex++;
			if (progressDialog != null) {
				progressDialog.setProgress(copyindex);
			}
			if (copyindex < tasklist.size()) {
				local.loadFile(tasklist.get(copyindex));
			} else {
				// Once every file has been attempted, the selection UI is reset first, and then
				// the collected documents are opened.
				mFMTask = FMTask.TASK_NONE;
				local.setMultiSelect(false);
				local.setMultyAction(false);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				multiSelectFlashActive = false;
				multiSelectMenuItem
						.setIcon(R.drawable.ic_menu_selectall_holo_dark)
						.setTitle(multiSelectFlashActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);				
				// rfgcnt is the total number of traces that a merge would need. For example, three
				// files of 4 traces each give 12, and the picker is shown whenever that total is
				// above XTDR.MAX_RFG_IN_FILE.
				int rfgcnt = 0;
				for (XTDR item : xtdrlist) {
					rfgcnt += item.OptionalDataCount;
				}
				// too many traces to merge: let the user pick the ones to open
				if (rfgcnt > XTDR.MAX_RFG_IN_FILE) {
					// The picker returns its result through onSelectTDRComplite, which opens the
					// pulse editor.
					SelectTDRFromXTDRDlgFragment
						.makeDialog()
						.setXTDR(xtdrlist)
						.setBackListener(this)
						.show(getSupportFragmentManager(), null);
				} else {
					Intent intent = null;
					XTDR editxtdr = null;
					switch (multiDocType) {
						case XTDR.DOC_TYPE_UKOR_TABLE: {
							editxtdr = xtdrcat(xtdrlist);
							if (editxtdr != null) {
								intent = new Intent(this, VOPEditActivity.class);
								intent.putExtra("EXTRA_XTDR", editxtdr);
								startActivityForResult(intent, REQUEST_CODE_UKOR_TABLE);
							}
							break;							
						}
						// Bridge documents are not merged. Only the first is opened, with a
						// warning when more than one was selected.
						case XTDR.DOC_TYPE_BRG_DATA: {
							if (xtdrlist.size() > 1) {
								Toast.makeText(this, R.string.txt_bridge_doc_type_multyselect_error, Toast.LENGTH_LONG).show();
							} 
							if (xtdrlist.size() >= 1) {
								intent = new Intent(this, BRGEditActivity.class);
								intent.putExtra("EXTRA_XTDR", xtdrlist.get(0));
								startActivityForResult(intent, REQUEST_CODE_BRIDGE);
							}
							break;
						}
						case XTDR.DOC_TYPE_KABLE_TABLE: {
							editxtdr = xtdrcat(xtdrlist);
							if (editxtdr != null) {
								intent = new Intent(this, CableEditActivity.class);
								intent.putExtra("EXTRA_XTDR", editxtdr);
								startActivityForResult(intent, REQUEST_CODE_CABLE_TABLE);
							}
							break;
						}
						case XTDR.DOC_TYPE_IMPULSE_RFG:
						case XTDR.DOC_TYPE_SPARK_RFG:
						case XTDR.DOC_TYPE_WAVE_RFG: {
							editxtdr = xtdrcat(xtdrlist);
							if (editxtdr != null) {
								intent = new Intent(this, EditPulseActivity.class);
								intent.putExtra("ru.ooonppstell.reid.EditPulseActivity.extra_xtdr", editxtdr);
								startActivityForResult(intent, REQUEST_CODE_IMPULSE);
							}
							break;
						}
						default:
							break;
					}
				}
			}
			break;
		}
		case TASK_MULTY_EDIT_DEVICE: {
			// Same flow as the local batch edit, with the device page loading the files and its
			// selection mode being reset.
			if (xtdr != null) {
				if (multiDocType == 0) {
					multiDocType = xtdr.DocType;
				} else {
					if (multiDocType != xtdr.DocType) {
						Toast.makeText(this, R.string.txt_multi_diff_files_format, Toast.LENGTH_LONG).show();
						mFMTask = FMTask.TASK_NONE;
						xtdrlist.clear();
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						device.setMultiSelect(false);
						device.setMultyAction(false);
						multiSelectDeviceActive = false;
						multiSelectMenuItem
								.setIcon(R.drawable.ic_menu_selectall_holo_dark)
								.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
						break;
					}
				}
				xtdrlist.add(xtdr);
			}
			copyindex++;
			if (progressDialog != null) {
				progressDialog.setProgress(copyindex);
			}
			// The next device load starts only after this completion, so one request is pending on
			// the link at a time.
			if (copyindex < tasklist.size()) {
				device.loadFile(tasklist.get(copyindex));
			} else {
				mFMTask = FMTask.TASK_NONE;
				device.setMultiSelect(false);
				device.setMultyAction(false);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				multiSelectDeviceActive = false;
				multiSelectMenuItem
						.setIcon(R.drawable.ic_menu_selectall_holo_dark)
						.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
				int rfgcnt = 0;
				for (XTDR item : xtdrlist) {
					rfgcnt += item.OptionalDataCount;
				}
				// too many traces to merge: let the user pick the ones to open
				if (rfgcnt > XTDR.MAX_RFG_IN_FILE) {
					SelectTDRFromXTDRDlgFragment
						.makeDialog()
						.setXTDR(xtdrlist)
						.setBackListener(this)
						.show(getSupportFragmentManager(), null);
				} else {
					Intent intent = null;
					XTDR editxtdr = null;
					switch (multiDocType) {
						case XTDR.DOC_TYPE_UKOR_TABLE: {
							editxtdr = xtdrcat(xtdrlist);
							if (editxtdr != null) {
								intent = new Intent(this, VOPEditActivity.class);
								intent.putExtra("EXTRA_XTDR", editxtdr);
								startActivityForResult(intent, REQUEST_CODE_UKOR_TABLE);
							}
							break;							
						}
						case XTDR.DOC_TYPE_BRG_DATA: {
							if (xtdrlist.size() > 1) {
								Toast.makeText(this, R.string.txt_bridge_doc_type_multyselect_error, Toast.LENGTH_LONG).show();
							} 
							if (xtdrlist.size() >= 1) {
								intent = new Intent(this, BRGEditActivity.class);
								intent.putExtra("EXTRA_XTDR", xtdrlist.get(0));
								startActivityForResult(intent, REQUEST_CODE_BRIDGE);
							}
							break;
						}
						case XTDR.DOC_TYPE_KABLE_TABLE: {
							editxtdr = xtdrcat(xtdrlist);
							if (editxtdr != null) {
								intent = new Intent(this, CableEditActivity.class);
								intent.putExtra("EXTRA_XTDR", editxtdr);
								startActivityForResult(intent, REQUEST_CODE_CABLE_TABLE);
							}
							break;
						}
						case XTDR.DOC_TYPE_IMPULSE_RFG:
						case XTDR.DOC_TYPE_SPARK_RFG:
						case XTDR.DOC_TYPE_WAVE_RFG: {
							editxtdr = xtdrcat(xtdrlist);
							if (editxtdr != null) {
								intent = new Intent(this, EditPulseActivity.class);
								intent.putExtra("ru.ooonppstell.reid.EditPulseActivity.extra_xtdr", editxtdr);
								startActivityForResult(intent, REQUEST_CODE_IMPULSE);
							}
							break;
						}
					}
				}
			}
			break;
		}
		case TASK_SAVE_LOCALE: {
			// Completion of a save requested by onActivityResult.
			mFMTask = FMTask.TASK_NONE;
			Toast.makeText(this, R.string.txt_file_save_successfully, Toast.LENGTH_LONG).show();
			break;
		}
		// Completion of a directory refresh, including the one started by a failed device delete.
		case TASK_UPDATE_DEVICE:
		case TASK_UPDATE_LOCAL: {
			mFMTask = FMTask.TASK_NONE;
			Toast.makeText(this, R.string.txt_dir_updated_successful, Toast.LENGTH_LONG).show();
			break;
		}
		}
	}
	
	/**
	 * Failure dispatcher. Each branch clears or replaces the job and resets the fragments
	 * involved, so the next command is not refused as busy.
	 */
	@Override
	public void onOperationFail(Fragment fragment) {
		Log.d(LOG_TAG, "onOperationFail mFMTask=" + mFMTask);
		switch (mFMTask) {
			// A failed local delete stops the batch at that file, and the remaining entries are
			// not tried.
			case TASK_LOCAL_DELETE:
			case TASK_LOCAL_MULTY_DELETE: {
				mFMTask = FMTask.TASK_NONE;
				LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
				Toast.makeText(this, R.string.txt_file_delete_error, Toast.LENGTH_LONG).show();
				local.reset();
				break;
			}
			// After a failed device delete, multi-select is switched off and the directory is
			// reloaded, so the list shows what is actually left on the device.
			case TASK_DEVICE_DELETE:
			case TASK_DEVICE_MULTY_DELETE: {
				mFMTask = FMTask.TASK_NONE;
				DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
				Toast.makeText(this, R.string.txt_file_delete_error, Toast.LENGTH_LONG).show();
				device.reset();
				if (multiSelectDeviceActive) {
					multiSelectDeviceActive = false;
					device.setMultiSelect(multiSelectDeviceActive);
					multiSelectMenuItem
							.setIcon(multiSelectDeviceActive ? R.drawable.ico_single_select : R.drawable.ic_menu_selectall_holo_dark)
							.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
				}
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// The job is replaced rather than cleared, so the refresh completion is handled as
				// TASK_UPDATE_DEVICE.
				mFMTask = FMTask.TASK_UPDATE_DEVICE;
				device.updateDir();
				break;
			}
			// Any copy failure ends the whole copy job and resets both pages, since both can hold
			// a partly finished step.
			case TASK_COPY_TO_DEVICE:
			case TASK_COPY_TO_LOCAL:
			case TASK_MULTY_COPY_TO_DEVICE:
			case TASK_MULTY_COPY_TO_LOCAL: {
				mFMTask = FMTask.TASK_NONE;
				LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
				DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
				Toast.makeText(this, R.string.txt_file_write_error, Toast.LENGTH_LONG).show();
				local.reset();
				device.reset();
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				break;
			}
			// A failed load ends the batch edit. Documents already in xtdrlist stay there until
			// the next batch clears the list.
			case TASK_MULTY_EDIT_LOCAL: {
				mFMTask = FMTask.TASK_NONE;
				LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
				Toast.makeText(this, R.string.txt_file_load_error, Toast.LENGTH_LONG).show();
				local.setMultiSelect(false);
				local.setMultyAction(false);
				local.reset();
				// the batch is over: its dialog goes and the menu returns to single select
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				multiSelectFlashActive = false;
				multiSelectMenuItem.setIcon(R.drawable.ic_menu_selectall_holo_dark).setTitle(R.string.txt_action_multicopy);
				break;
			}
			case TASK_MULTY_EDIT_DEVICE: {
				// as the local multi-edit: the batch ends with the file that failed
				mFMTask = FMTask.TASK_NONE;
				DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
				Toast.makeText(this, R.string.txt_file_load_error, Toast.LENGTH_LONG).show();
				device.setMultiSelect(false);
				device.setMultyAction(false);
				device.reset();
				if (progressDialog != null) progressDialog.dismiss();
				progressDialog = null;
				multiSelectDeviceActive = false;
				multiSelectMenuItem.setIcon(R.drawable.ic_menu_selectall_holo_dark).setTitle(R.string.txt_action_multicopy);
				break;
			}
			// The failing fragment has shown its own message already.
			case TASK_SAVE_LOCALE:
			case TASK_UPDATE_DEVICE:
				mFMTask = FMTask.TASK_NONE;
				break;
		}
	}
	
	/**
	 * A page asks for a document to be opened. The editor is chosen by DocType, as in the single
	 * edit, but the page is taken from the pager's current item, not from the fragment argument.
	 */
	@Override
	public void onContentNeedOpen(Fragment fragment, XTDR xtdr) {
		if (mFMTask != FMTask.TASK_NONE) {
			Toast.makeText(this, R.string.txt_last_action_in_process, Toast.LENGTH_LONG).show();
			return;
		}
		LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
		DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
		switch (pager.getCurrentItem()) {
		case FileManPageAdapter.TAB_LOCAL:
			if (xtdr == null) {
				Toast.makeText(this, R.string.txt_file_not_select, Toast.LENGTH_LONG).show();
				return;
			}
			switch (xtdr.DocType) {
				case XTDR.DOC_TYPE_UKOR_TABLE: {
					Intent intent = new Intent(this, VOPEditActivity.class);
					intent.putExtra("EXTRA_XTDR", xtdr);
					intent.putExtra("EXTRA_TODO", VOPEditActivity.EditTODO.EDO_EDIT_EXTERNAL);
					startActivityForResult(intent, REQUEST_CODE_UKOR_TABLE);
					break;
				}
				case XTDR.DOC_TYPE_KABLE_TABLE: {
					Intent intent = new Intent(this, CableEditActivity.class);
					intent.putExtra("EXTRA_XTDR", xtdr);
					startActivityForResult(intent, REQUEST_CODE_CABLE_TABLE);
					break;
				}
				case XTDR.DOC_TYPE_BRG_DATA: {
					Intent intent = new Intent(this, BRGEditActivity.class);
					intent.putExtra("EXTRA_XTDR", xtdr);
					startActivityForResult(intent, REQUEST_CODE_BRIDGE);
					break;
				}
				case XTDR.DOC_TYPE_IMPULSE_RFG:
				case XTDR.DOC_TYPE_SPARK_RFG:
				case XTDR.DOC_TYPE_WAVE_RFG: {
					Intent intent = new Intent(this, EditPulseActivity.class);
					intent.putExtra("ru.ooonppstell.reid.EditPulseActivity.extra_xtdr", xtdr);
					startActivityForResult(intent, REQUEST_CODE_IMPULSE);
					break;
				}
			}
			break;
		case FileManPageAdapter.TAB_DEVICE:
			// A device document can only be opened while connected.
			if (!connectionIsEstablished) {
				Toast.makeText(getApplicationContext(), R.string.txt_need_connect_device, Toast.LENGTH_LONG).show();
				return;
			} 
			if (xtdr == null) {
				Toast.makeText(this, R.string.txt_file_not_select, Toast.LENGTH_LONG).show();
				return;
			}
			switch (xtdr.DocType) {
				case XTDR.DOC_TYPE_UKOR_TABLE: {
					Intent intent = new Intent(this, VOPEditActivity.class);
					intent.putExtra("EXTRA_XTDR", xtdr);
					intent.putExtra("EXTRA_TODO", VOPEditActivity.EditTODO.EDO_EDIT_EXTERNAL);
					startActivityForResult(intent, REQUEST_CODE_UKOR_TABLE);
					break;
				}
				case XTDR.DOC_TYPE_KABLE_TABLE: {
					Intent intent = new Intent(this, CableEditActivity.class);
					intent.putExtra("EXTRA_XTDR", xtdr);
					startActivityForResult(intent, REQUEST_CODE_CABLE_TABLE);
					break;
				}
				case XTDR.DOC_TYPE_BRG_DATA: {
					Intent intent = new Intent(this, BRGEditActivity.class);
					intent.putExtra("EXTRA_XTDR", xtdr);
					startActivityForResult(intent, REQUEST_CODE_BRIDGE);
					break;
				}
				case XTDR.DOC_TYPE_IMPULSE_RFG:
				case XTDR.DOC_TYPE_SPARK_RFG:
				case XTDR.DOC_TYPE_WAVE_RFG: {
					Intent intent = new Intent(this, EditPulseActivity.class);
					intent.putExtra("ru.ooonppstell.reid.EditPulseActivity.extra_xtdr", xtdr);
					startActivityForResult(intent, REQUEST_CODE_IMPULSE);
					break;
				}
			}
			break;
		}
	}
	
	/**
	 * Builds the device label dialog. The field shows the stored label for curDevAddr when there
	 * is one, and a default text otherwise. onClick reads etBTLable when OK is pressed.
	 */
	private Dialog makeFileNameDlg() {
	AlertDialog.Builder adb = new AlertDialog.Builder(this)
		.setPositiveButton(android.R.string.ok, this)
		.setNegativeButton(android.R.string.cancel, this)
		.setTitle(R.string.title_bt_adapter_lable);
		etBTLable = (EditText) getLayoutInflater().inflate(R.layout.file_name_edit, null);
		if (btOptions.mBT_Lables.containsKey(curDevAddr)) {
			etBTLable.setText(btOptions.mBT_Lables.get(curDevAddr));
		} else {
			etBTLable.setText("REIS");
		}
	adb.setView(etBTLable);
	return adb.create();
	}

	/**
	 * Called by the progress dialog's Cancel and by onFSTabConnectionLost. It clears the job and,
	 * for batches that touch the local selection or copy to local, ends multi-select on the page
	 * the batch came from. Any other job, such as a device delete or a device batch edit, only has
	 * mFMTask cleared.
	 */
	@Override
	public void OnProgressDialogCancel(String tag) {
		Log.d(LOG_TAG, "OnProgressDialogCancel");
		LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
		DeviceFSFrag device = (DeviceFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_DEVICE);
		switch (mFMTask) {
			case TASK_MULTY_EDIT_LOCAL: {
				xtdrlist.clear();
			}
			// fall through: reset local multi-select state as well
			case TASK_MULTY_COPY_TO_DEVICE: {
				mFMTask = FMTask.TASK_NONE;
				local.setMultyAction(false);
				// The device page is touched only while the link is up. After a dropped connection
				// this step is skipped.
				if (connectionIsEstablished) device.setMultyAction(false);
				multiSelectFlashActive = false;
				multiSelectMenuItem
						.setIcon(!multiSelectFlashActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
						.setTitle(multiSelectFlashActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
				local.setMultiSelect(multiSelectFlashActive);
				tasklist = null;
				break;
			}
			case TASK_MULTY_COPY_TO_LOCAL: {
				mFMTask = FMTask.TASK_NONE;
				local.setMultyAction(false);
				if (connectionIsEstablished) device.setMultyAction(false);
				multiSelectDeviceActive = false;
				multiSelectMenuItem
						.setIcon(!multiSelectDeviceActive ? R.drawable.ic_menu_selectall_holo_dark : R.drawable.ico_single_select)
						.setTitle(multiSelectDeviceActive ? R.string.txt_action_singlecopy : R.string.txt_action_multicopy);
				device.setMultiSelect(multiSelectDeviceActive);
				tasklist = null;
				break;
			}
			default: {
				mFMTask = FMTask.TASK_NONE;				
			}
		}
		// The cancel message is shown for every job, including the cancel triggered by a lost
		// connection.
		Toast.makeText(this, getString(R.string.txt_operation_canceled), Toast.LENGTH_LONG).show();
	}

	/**
	 * The merged document is opened for a result, so its save comes back to onActivityResult.
	 */
	@Override
	public void onSelectTDRComplite(XTDR newXTDR) {
		// A null document opens nothing.
		if (newXTDR != null) {
			Intent intent = new Intent(this, EditPulseActivity.class);
			intent.putExtra("ru.ooonppstell.reid.EditPulseActivity.extra_xtdr", newXTDR);
			startActivityForResult(intent, REQUEST_CODE_IMPULSE);
		}
	}
	/**
	 * A result code equal to REQUEST_CODE_IMPULSE means the returned document is to be saved
	 * locally. TASK_SAVE_LOCALE is set so that onOperationComplite reports the save. A result code
	 * of REQUEST_CODE_UKOR_TABLE from the table editor means the system table was edited.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(LOG_TAG, "onActivityResult requestCode=" + requestCode);
		// All saves go through the local page, whichever page the document came from.
		LocalFSFrag local  = (LocalFSFrag) pageadapter.getItem(FileManPageAdapter.TAB_LOCAL);
		XTDR saveXTDR;
		InnerVOPTable innerVOP;
		switch (requestCode) {
			case REQUEST_CODE_IMPULSE: {
				if (resultCode == REQUEST_CODE_IMPULSE) {
					
					// The pulse editor returns its document under its own extra key. The other
					// editors use "EXTRA_XTDR".
					saveXTDR = (XTDR) data.getSerializableExtra("ru.ooonppstell.reid.EditPulseActivity.extra_xtdr");
					if (saveXTDR != null) {
						Log.d(LOG_TAG, "onActivityResult Save File=" + saveXTDR.xtdrName);
						mFMTask = FMTask.TASK_SAVE_LOCALE;	
						local.saveFile(saveXTDR);
					}
				} 
				break;
			}
			case REQUEST_CODE_BRIDGE: {
				if (resultCode == REQUEST_CODE_IMPULSE) {

					saveXTDR = (XTDR) data.getSerializableExtra("EXTRA_XTDR");
					if (saveXTDR != null) {
						Log.d(LOG_TAG, "onActivityResult Save File=" + saveXTDR.xtdrName);
						mFMTask = FMTask.TASK_SAVE_LOCALE;	
						local.saveFile(saveXTDR);
					}
				}
				break; 
			}
			case REQUEST_CODE_UKOR_TABLE: {
				if (resultCode == REQUEST_CODE_IMPULSE) {
					
					saveXTDR = (XTDR) data.getSerializableExtra("EXTRA_XTDR");
					if (saveXTDR != null) {
						mFMTask = FMTask.TASK_SAVE_LOCALE;
						local.saveFile(saveXTDR);
					}
				} else if (resultCode == REQUEST_CODE_UKOR_TABLE){					
					// The system table is emptied, refilled from the edited body and then
					// persisted. Skipping clear() would append the edited rows to the old ones.
					// When the body is the system table itself (an unparcelled extra), it already
					// holds the edit, and clear() would empty it.
					innerVOP = InnerVOPTable.getInstance();
					saveXTDR = (XTDR) data.getSerializableExtra("EXTRA_XTDR");
					if (saveXTDR != null) {
						XTDR.IVOPTable tbl = innerVOP.getTable(); 
						if (tbl != saveXTDR.ParsedBody) {
							tbl.clear();
							tbl.addTable((XTDR.IVOPTable)saveXTDR.ParsedBody);
						}
						// The system table is saved even when the returned body was the table
						// object itself, so the edit is always written.
						innerVOP.save();
					}
				}
				break;
			}
			case REQUEST_CODE_CABLE_TABLE: {
				if (resultCode == REQUEST_CODE_IMPULSE) {
					saveXTDR = (XTDR) data.getSerializableExtra("EXTRA_XTDR");
					if (saveXTDR != null) {
						mFMTask = FMTask.TASK_SAVE_LOCALE;	
						local.saveFile(saveXTDR);
					}
				}
				break;
			}
		}
	}
}
