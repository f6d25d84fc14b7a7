/*
 * Edits a cable table carried in an XTDR that arrives in the launching intent under EXTRA_XTDR.
 * The activity holds one retained PlaceholderFragment and hands each menu action to it. The
 * fragment keeps the XTDR and the selected row index, shows the rows through a child
 * CableTableViewerFrag, and changes the table in place through insert, add, remove or a row edit
 * dialog. Row clicks in the list set pos, which edit, insert and remove need; they do nothing
 * while it is -1. Saving asks for a file name, writes it into the XTDR, returns the XTDR to the
 * caller with RESULT_SAVE_LOCALE and finishes.
 */
package ru.dalbefen.reidmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import ru.dalbefen.reidmobile.REIS205DocumentParser.CableTable;

public class CableEditActivity extends ActionBarActivity {

	private static final String LOG_TAG = "myLogs";
	/**
	 * Result codes for the caller; the fragment sets RESULT_SAVE_LOCALE when a local save is
	 * confirmed.
	 */
	public static final int RESULT_SAVE_LOCALE = 100, RESULT_SAVE_TO_DEVICE = 101;
	/**
	 * One key serves both ways: the incoming intent carries the XTDR to edit, and the result
	 * intent carries it back.
	 */
	public static final String EXTRA_XTDR = "EXTRA_XTDR";

	private PlaceholderFragment pf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editors);
		
        // After recreation the retained fragment is already in the container, so a new one is
        // added only when none is found; adding it anyway would stack two editors.
        pf = (PlaceholderFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		if (pf == null) {
			pf = new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.container, pf).commit();
		}
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
        // Keeps the soft keyboard closed when the screen opens, even though the layout has text
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public boolean onSupportNavigateUp() {
		// Closing this way sets no result, so the caller gets RESULT_CANCELED and no saved table.
		finish();
		return super.onSupportNavigateUp();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cable_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the item as handled; action_settings is consumed with no effect.
		boolean result = true;
		switch (item.getItemId()){
			case R.id.action_settings:
				break;
			case R.id.action_save_local:
				pf.saveLocale();
				break;
			case R.id.action_edit:
				pf.edit();
				break;
			case R.id.action_insert_row:
				pf.insert();
				break;
			case R.id.action_add_row:
				pf.add();
				break;
			case R.id.action_remove_row:
				pf.remove();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	public static class PlaceholderFragment extends Fragment 
	implements CableTableViewerFrag.OnCableTableViewerListener, DialogInterface.OnClickListener,
		EditCableItemDlg.OnEditCableItemDlgListener {

		private XTDR xtdr;
		private CableTableViewerFrag mCableFrag;
		/**
		 * Index into the table's item list of the last clicked row; -1 means no row is selected.
		 */
		private int pos = -1;
		/**
		 * Edit box of the file name dialog that is open; onClick reads the new name from it on OK.
		 */
		private EditText newFileName;
		private enum SaveState{SAVE_STATE_NO, SAVE_STATE_LOCALE, SAVE_STATE_DEVICE};
		/**
		 * Which save the name dialog was opened for; onClick acts on it on OK and resets it to
		 * SAVE_STATE_NO on either button.
		 */
		private SaveState saveState = SaveState.SAVE_STATE_NO;
		private static final String TAG_EDIT_DLG = "TAG_VOP_EDIT_DLG";

		public PlaceholderFragment(){
			super();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retained so that xtdr and pos survive configuration changes; the child list comes
			// back through the child manager (see onCreateView).
			setRetainInstance(true);
			// The XTDR is taken once here; since the fragment is retained, later view rebuilds
			// reuse it rather than reading the intent again.
			Intent incoming = getActivity().getIntent();
			if (incoming != null)
				xtdr = (XTDR)incoming.getSerializableExtra(EXTRA_XTDR);
		}

		@Override
		public void onDestroy() {
			mCableFrag = null;
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_cable_edit, container, false);
			// After a rotation the child manager brings back its own list and row dialog, without
			// what their setters gave them: they take the old ones' place and get it again (the
			// dialog's Cancel then goes back to the row as it was at the rotation).
			CableTableViewerFrag restored = (CableTableViewerFrag) getChildFragmentManager().findFragmentById(android.R.id.list);
			if (restored != null) {
				mCableFrag = restored;
				mCableFrag.setOnCableTableListener(this).setCanSelect(true).setXTDR(xtdr);
			}
			EditCableItemDlg editDlg = (EditCableItemDlg) getChildFragmentManager().findFragmentByTag(TAG_EDIT_DLG);
			if (editDlg != null)
				editDlg.setCableItem(((XTDR.ICableTable) xtdr.ParsedBody).getItems().get(pos)).setOnEditCableItemDlgListener(this);
			if (mCableFrag == null) {
				mCableFrag = new CableTableViewerFrag();
				mCableFrag
				.setOnCableTableListener(this)
				.setCanSelect(true)
				.setXTDR(xtdr);
				getChildFragmentManager().beginTransaction()
				.add(android.R.id.list, mCableFrag)
				.commit();
			}
			return rootView;
		}

		@Override
		public void onCableTableViewerItemClick(CableTable table, int position) {
			// Only the position is kept; every edit action reads the row from xtdr's own table, so
			// the table argument is not needed.
			pos = position;
		}
		
		@Override
		public void onEditCableItemDlgDismiss() {
			// Redraws the rows after the dialog closes so values changed in it show in the list.
			mCableFrag.updateList();
		}
		
		/**
		 * Hands the selected row object to the dialog; the list is redrawn when the dialog reports
		 * that it was dismissed.
		 */
		public void edit(){
			if (pos >= 0){
				XTDR.ICableItem cabitem = ((XTDR.ICableTable) xtdr.ParsedBody).getItems().get(pos);
				EditCableItemDlg editDlg = EditCableItemDlg.makeDialog(cabitem);
				editDlg.setOnEditCableItemDlgListener(this).show(getChildFragmentManager(), TAG_EDIT_DLG);
			}		
		}

		/**
		 * New item goes in at index pos; pos itself is not changed.
		 */
		public void insert() {
			if (pos >= 0){
				((CableTable)xtdr.ParsedBody).insertNewItem(pos);
				mCableFrag.updateList();
			}
		}

		public void add() {
			CableTable tbl = (CableTable)xtdr.ParsedBody;
			// Using the size as the index appends after the last row, e.g. a table of 3 rows gets
			// insertNewItem(3); it needs no selection and works on an empty table.
			tbl.insertNewItem(tbl.getItems().size());
			mCableFrag.updateList();			
		}

		public void remove() {
			if (pos >= 0){
				((CableTable)xtdr.ParsedBody).removeItem(pos);
				// Once the last row is gone, pos points past the end: nothing is selected.
				if (pos >= ((CableTable)xtdr.ParsedBody).getItems().size()) pos = -1;
				mCableFrag.updateList();
			}
		}

		public void saveLocale(){
			// Set before the dialog shows, so the OK handler knows which save to carry out.
			saveState = SaveState.SAVE_STATE_LOCALE;
			makeFileNameDlg(xtdr.xtdrName).show();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case Dialog.BUTTON_POSITIVE:
					// The typed name replaces xtdrName before the XTDR is put into the result
					// intent.
					xtdr.xtdrName = newFileName.getText().toString();
					Intent answerIntent = new Intent();
					answerIntent.putExtra(EXTRA_XTDR,xtdr);
					switch (saveState) {
					case SAVE_STATE_DEVICE:
						
						break;
					case SAVE_STATE_LOCALE:
						// Passes the edited XTDR back and closes the editor; the caller receives
						// it under EXTRA_XTDR.
						getActivity().setResult(RESULT_SAVE_LOCALE, answerIntent);
						getActivity().finish();
						break;						
					}
					saveState = SaveState.SAVE_STATE_NO;
					break;
				case Dialog.BUTTON_NEGATIVE:
					// Drops the edit box of the dismissed dialog.
					newFileName = null;
					saveState = SaveState.SAVE_STATE_NO;
					break;
			}
		}
		private Dialog makeFileNameDlg(String defName){
			// Strips a 3-letter or else a 4-letter extension. For example, "report.json" (length 11)
			// has no '.' at index 7 but has one at index 6, giving "report". Shorter names pass
			// unchanged.
			if (defName.length() >= 4 && defName.charAt(defName.length()-4) == '.')
				defName = defName.substring(0,defName.length()-4);
			else if (defName.length() >= 5 && defName.charAt(defName.length()-5) == '.')
				defName = defName.substring(0,defName.length()-5);
			// Both buttons go to this fragment's onClick, which tells them apart by the button
			// index.
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
										 .setPositiveButton(android.R.string.ok, this)
										 .setNegativeButton(android.R.string.cancel, this)
										 .setTitle(R.string.title_dlg_file_name_edit);
			// Inflated with no parent because setView makes the dialog its parent.
			newFileName = (EditText)(getActivity()).getLayoutInflater().inflate(R.layout.file_name_edit, null);
			newFileName.setText(defName);
			adb.setView(newFileName);
			return adb.create();
		}

	}
}
