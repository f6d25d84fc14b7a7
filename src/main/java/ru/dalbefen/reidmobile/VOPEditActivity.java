/*
 * Hosts an editor for a table of rows carried by the XTDR passed in the launching Intent, and
 * returns the edited object to the caller through a result code. The retained PlaceholderFragment
 * holds all editing state (the XTDR, the selected row and the pending save mode) and shows the
 * rows through a child VOPTableViewerFrag, whose clicks set the selection. Menu items in the
 * activity call the fragment's edit, insert, add, remove, save and copy methods. The settings item
 * swaps the editor for a preference screen until Up pops it back.
 */
package ru.dalbefen.reidmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

public class VOPEditActivity extends ActionBarActivity
{

	/**
	 * Read from EXTRA_TODO: EDO_EDIT_INTERNAL makes saving return the data at once, and any other
	 * value or no extra asks for a file name first.
	 */
	public enum EditTODO {EDO_EDIT_EXTERNAL, EDO_EDIT_INTERNAL}

	public static final String EXTRA_TODO = "EXTRA_TODO";
	public static final String EXTRA_XTDR = "EXTRA_XTDR";

	/**
	 * Result codes handed back with EXTRA_XTDR; RESULT_SAVE_TO_DEVICE is declared here but not set
	 * in this class.
	 */
	public static final int RESULT_SAVE_LOCALE = 100;
	public static final int RESULT_SAVE_TO_DEVICE = 101;
	public static final int RESULT_SAVE_INNER = 102;

	private static final String SAVE_INST_PREF_STATE =
			"VOPEditActivity.SAVE_INST_PREF_STATE";
	private static final String TAG_FRAGMENT_PREF = "TAG_FRAGMENT_PREF";
	private static final String TAG_FRAGMENT_PLACEHOLDER = "TAG_FRAGMENT_PLACEHOLDER";

	private static final String LOG_TAG = "myLogs";

	/**
	 * Owns the XTDR and the selected row index across rotations, and is the listener for both the
	 * table viewer and the row edit dialog.
	 */
	public static class PlaceholderFragment extends Fragment implements
			VOPTableViewerFrag.OnVOPTableViewerListener,
			EditVopItemDlg.OnEditVopItemDlgListener, DialogInterface.OnClickListener
	{

		private static final String TAG_EDIT_DLG = "TAG_VOP_EDIT_DLG";

		private enum SaveState
		{
			SAVE_STATE_NO, SAVE_STATE_LOCALE, SAVE_STATE_DEVICE
		}

		private XTDR xtdr;
		private VOPTableViewerFrag vopEditFrag;
		/**
		 * Index of the selected row, or -1 for none; edit, insert, remove and addToInnerTable do
		 * nothing while it is negative.
		 */
		private int pos = -1;
		private boolean isInnerData;
		private EditText newFileName;
		/**
		 * Records which save started the file-name dialog, so that onClick knows which result to
		 * send.
		 */
		private SaveState saveState = SaveState.SAVE_STATE_NO;
		InnerVOPTable innerTable;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Retained, so xtdr, pos and saveState outlive a rotation; only the views are rebuilt
			// in onCreateView.
			setRetainInstance(true);

			Intent intent = getActivity().getIntent();
			if (intent != null)
			{
				// Later casts need this extra to be an XTDR whose ParsedBody is an XTDR.IVOPTable.
				xtdr = (XTDR) intent.getSerializableExtra(EXTRA_XTDR);

				if (intent.hasExtra(EXTRA_TODO))
				{
					// Enum constants keep their identity through serialization, so == matches the
					// deserialized value.
					if (intent.getSerializableExtra(EXTRA_TODO) == EditTODO.EDO_EDIT_INTERNAL) isInnerData = true;
					else isInnerData = false;
				} else isInnerData = false;
			}

			// Shared table that addToInnerTable appends to and saves.
			innerTable = InnerVOPTable.getInstance();
		}

		@Override public void onDestroy()
		{
			vopEditFrag = null;
			super.onDestroy();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState)
		{

			View v = inflater.inflate(R.layout.fragment_vopedit, null);

			// After a rotation the child manager brings back its own viewer and row dialog, without
			// what their setters gave them: they take the old ones' place and get it again.
			VOPTableViewerFrag restored = (VOPTableViewerFrag) getChildFragmentManager().findFragmentById(android.R.id.list);
			if (restored != null)
			{
				vopEditFrag = restored;
				vopEditFrag.setOnVopTableListener(this).setCanSelect(true).setXTDR(xtdr);
			}
			EditVopItemDlg editDlg = (EditVopItemDlg) getChildFragmentManager().findFragmentByTag(TAG_EDIT_DLG);
			// Works because pos is retained and still names the row the dialog was opened for.
			if (editDlg != null)
				editDlg.setVopItem(((XTDR.IVOPTable) xtdr.ParsedBody).getItems().get(pos)).setOnEditVopItemDlgListener(this);
			if (vopEditFrag == null)
			{
				vopEditFrag = new VOPTableViewerFrag();
				// setCanSelect and setXTDR must come before the viewer builds its view, since it
				// reads both in onCreateView.
				vopEditFrag.setOnVopTableListener(this).setCanSelect(true).setXTDR(xtdr);
				getChildFragmentManager().beginTransaction()
										 .add(android.R.id.list, vopEditFrag).commit();
			}

			return v;
		}

		@Override public void onVOPTableViewerItemClick(XTDR.IVOPTable table, int position)
		{
			pos = position;
		}

		@Override public void onEditVopItemDlgDismiss()
		{
			// Redraws the list so values changed in the dialog show up.
			vopEditFrag.updateList();
		}

		public void edit()
		{
			if (pos >= 0)
			{
				EditVopItemDlg.makeDialog(
						((XTDR.IVOPTable) xtdr.ParsedBody).getItems().get(pos))
							  .setOnEditVopItemDlgListener(this)
							  .show(getChildFragmentManager(), TAG_EDIT_DLG);
			}
		}

		public void insert()
		{
			if (pos >= 0)
			{
				((XTDR.IVOPTable) xtdr.ParsedBody).insertNewItem(pos);
				vopEditFrag.updateList();
			}
		}

		public void add()
		{
			XTDR.IVOPTable table = (XTDR.IVOPTable) xtdr.ParsedBody;
			// Passing the current size as the index puts the new row after the last one.
			table.insertNewItem(table.getItems().size());
			vopEditFrag.updateList();
		}

		public void remove()
		{
			// Example: with 3 rows and pos 2, removal leaves 2 rows, so pos becomes -1.
			if (pos >= 0)
			{
				((XTDR.IVOPTable) xtdr.ParsedBody).removeItem(pos);
				// Once the last row is gone, pos points past the end: nothing is selected.
				if (pos >= ((XTDR.IVOPTable) xtdr.ParsedBody).getItems().size()) pos = -1;
				vopEditFrag.updateList();
			}
		}

		public void saveLocale()
		{
			// Internal data skips naming: the XTDR goes straight back under RESULT_SAVE_INNER and
			// the activity closes.
			if (isInnerData)
			{
				Intent answerIntent = new Intent();
				answerIntent.putExtra(EXTRA_XTDR, xtdr);
				getActivity().setResult(RESULT_SAVE_INNER, answerIntent);

				getActivity().finish();
			} else
			{
				saveState = SaveState.SAVE_STATE_LOCALE;
				makeFileNameDlg(xtdr.xtdrName).show();
			}
		}

		@Override public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
			case Dialog.BUTTON_POSITIVE:
				// The typed name replaces xtdrName before the XTDR is packed, so the caller
				// receives the new name.
				xtdr.xtdrName = newFileName.getText().toString();
				Intent answerIntent = new Intent();
				answerIntent.putExtra(EXTRA_XTDR, xtdr);
				switch (saveState)
				{
				case SAVE_STATE_LOCALE:
					getActivity().setResult(RESULT_SAVE_LOCALE, answerIntent);
					getActivity().finish();
					break;
				case SAVE_STATE_DEVICE:
					break;
				}
				saveState = SaveState.SAVE_STATE_NO;
				break;
			case Dialog.BUTTON_NEGATIVE:
				// Cancel drops the field and clears saveState, so a later save starts afresh.
				newFileName = null;
				saveState = SaveState.SAVE_STATE_NO;
				break;
			}

		}

		private Dialog makeFileNameDlg(String defName)
		{

			// Strip a 3- or 4-character extension from the suggested name
			boolean stripped = defName.length() >= 4 && defName.charAt(defName.length() - 4) == '.';
			if (stripped)
				defName = defName.substring(0, defName.length() - 4);
			String baseName;
			if (!stripped && defName.length() >= 5 && defName.charAt(defName.length() - 5) == '.')
				baseName = defName.substring(0, defName.length() - 5);
			else
				baseName = defName;
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
					.setPositiveButton(android.R.string.ok, this)
					.setNegativeButton(android.R.string.cancel, this)
					.setTitle(R.string.title_dlg_file_name_edit);

			// The field is kept in newFileName so that onClick can read the text when OK is
			// pressed.
			newFileName = (EditText) getActivity().getLayoutInflater()
												  .inflate(R.layout.file_name_edit, null);
			newFileName.setText(baseName);
			adb.setView(newFileName);

			return adb.create();
		}

		public void addToInnerTable()
		{
			if (pos >= 0)
			{

				XTDR.IVOPItem item = ((XTDR.IVOPTable) xtdr.ParsedBody).getItems().get(pos);
				// Copies only the row's name and its CodeToUkor value into the shared table, then
				// saves that table.
				innerTable.getTable().addItem(item.getName(), item.CodeToUkor());
				innerTable.save();
			}
		}
	}

	private PlaceholderFragment placeholder;
	/**
	 * True while the preference screen stands in for the editor; kept in the saved state so Up
	 * still knows to pop it after a rotation.
	 */
	private boolean prefIsActive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editors);

		// On re-creation the fragment manager has already restored the retained placeholder, so it
		// is only looked up by tag.
		if (savedInstanceState != null)
		{
			prefIsActive = savedInstanceState.getBoolean(SAVE_INST_PREF_STATE);
			placeholder = (PlaceholderFragment) getSupportFragmentManager()
					.findFragmentByTag(TAG_FRAGMENT_PLACEHOLDER);
		} else
		{
			placeholder = (PlaceholderFragment) getSupportFragmentManager()
					.findFragmentByTag(TAG_FRAGMENT_PLACEHOLDER);
			// Adding only when the tag lookup fails keeps a second editor from stacking in the
			// container.
			if (placeholder == null)
			{
				placeholder = new PlaceholderFragment();
				getSupportFragmentManager().beginTransaction()
										   .add(R.id.container, placeholder,
												TAG_FRAGMENT_PLACEHOLDER).commit();
			}
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		Log.d(LOG_TAG, "Soft back pressed");
		if (prefIsActive)
		{
			// Popping reverses the settings transaction: the preference fragment is removed and
			// the placeholder is attached again.
			getSupportFragmentManager().popBackStack();
			prefIsActive = false;
		} else
		{
			this.finish();
		}
		return super.onSupportNavigateUp();
	}

	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVE_INST_PREF_STATE, prefIsActive);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vopedit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{

		case R.id.action_settings:
			Bundle args = new Bundle();
			args.putInt(PreferenceFragment.EXTRA_XML_ID, R.xml.vop_edit_pref_main);
			PreferenceFragment frag = new PreferenceFragment();
			frag.setArguments(args);
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			// Detaching keeps the placeholder and its state while its view is removed;
			// addToBackStack lets Up or Back undo the swap.
			trans.detach(placeholder);
			trans.add(R.id.container, frag, TAG_FRAGMENT_PREF);
			trans.addToBackStack(null);
			trans.commit();
			prefIsActive = true;
			break;
		case R.id.action_edit:
			// Each of these items hands off to the placeholder, which does nothing when no row is
			// selected, except for add and save.
			placeholder.edit();
			break;
		case R.id.action_insert_row:
			placeholder.insert();
			break;
		case R.id.action_add_row:
			placeholder.add();
			break;
		case R.id.action_remove_row:
			placeholder.remove();
			break;
		case R.id.action_save_local:
			placeholder.saveLocale();
			break;
		case R.id.action_add_to_inner_table:
			placeholder.addToInnerTable();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

}
