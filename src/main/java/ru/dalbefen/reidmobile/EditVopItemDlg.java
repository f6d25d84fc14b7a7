/*
 * Edits one VOP item in an AlertDialog: its name plus a single number, temp_ukor, which is shown
 * in three linked fields as the ukor itself, its reciprocal and 150 divided by it. setVopItem,
 * usually called through makeDialog, must run before onCreateDialog because it sets item and seeds
 * temp_ukor from item.CodeToUkor(). Each editor action parses one field, clamps it to that field's
 * range, converts it back to temp_ukor and rewrites all three fields. Only OK writes back to the
 * item and notifies the listener.
 */
package ru.dalbefen.reidmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class EditVopItemDlg extends DialogFragment implements DialogInterface.OnClickListener,
		TextView.OnEditorActionListener {

	// диапазон значений укора
	private static final double	MIN_UKOR = 1.0;
	/**
	 * Every ukor typed in is clamped into this range before it is stored.
	 */
	private static final double	MAX_UKOR = 7.0;
	// диапазон значений поправки
	private static final double MIN_VOP = 1.0 / MAX_UKOR;
	/**
	 * Reciprocals of the ukor limits, from 1/7 (about 0.143) up to 1.0, so a clamped vop always
	 * maps back to a ukor between 1 and 7.
	 */
	private static final double MAX_VOP = 1.0 / MIN_UKOR;
	// диапазон значений ВД
	private static final double MIN_VD2 = 21.428571428571427;
	/**
	 * MAX_VD2 works out to 150, the value shown for a ukor of 1.0.
	 */
	private static final double MAX_VD2 = MAX_VOP * 150;
	
	public interface OnEditVopItemDlgListener {		
		void onEditVopItemDlgDismiss();		 
	}

	private OnEditVopItemDlgListener listener;
	/**
	 * Binds the item before the dialog is shown, so onCreateDialog finds item and temp_ukor
	 * already set.
	 */
	public static EditVopItemDlg makeDialog(XTDR.IVOPItem newitem) {
		EditVopItemDlg dlg = new EditVopItemDlg();
		dlg.setVopItem(newitem);
		return dlg;
	}
	
	private XTDR.IVOPItem item;
	private EditText etName;
	private EditText etUkor;
	private EditText etVop;
	private EditText etVd2;
	/**
	 * OK and Cancel both route to onClick, and the three numeric fields send their editor actions
	 * to onEditorAction; the fields are filled from item and temp_ukor before the dialog is built.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {		
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this);
		LinearLayout layout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_vopedit_dlg, null);
		etName = (EditText) layout.findViewById(R.id.et_vop_item_name);
		etUkor = (EditText) layout.findViewById(R.id.et_vop_item_ukor); etUkor.setOnEditorActionListener(this);
		etVop = (EditText) layout.findViewById(R.id.et_vop_item_vop); etVop.setOnEditorActionListener(this);
		etVd2 = (EditText) layout.findViewById(R.id.et_vop_item_vd2); etVd2.setOnEditorActionListener(this);
		etName.setText(item.getName());	
		adb.setTitle(R.string.txt_cable_options).setView(layout);
		updateValues();
		return adb.create();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Keeps the soft keyboard closed when the dialog first opens.
		this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// Only BUTTON_POSITIVE is acted on; Cancel just lets the dialog close and leaves the item
		// as it was.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			item.setName(etName.getText().toString());
			// Stores the last accepted temp_ukor, not the text currently in the fields, so an edit
			// that was never confirmed with an editor action is not saved.
			item.UkorToCode(temp_ukor);
			if(listener != null) {
				listener.onEditVopItemDlgDismiss();
			}
			break;	
		}		
	}
	
	/**
	 * Calls CodeToUkor at once, so newitem must not be null; returns this for chaining.
	 */
	public EditVopItemDlg setVopItem(XTDR.IVOPItem newitem){
		item = newitem;
		temp_ukor = item.CodeToUkor();
		return this;
	}
	
	private double temp_ukor;
	private void updateValues() {
		// Locale.ENGLISH forces '.' as the decimal separator so Double.parseDouble can read the
		// text back on any device locale; for example, temp_ukor 1.5 gives "1.500", "0.667" and
		// "100.0".
		etUkor.setText(String.format(Locale.ENGLISH, "%.3f", temp_ukor));
		etVop.setText(String.format(Locale.ENGLISH, "%.3f", 1 / temp_ukor));
		etVd2.setText(String.format(Locale.ENGLISH, "%.1f", 150.0 / temp_ukor));
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch(v.getId()) {
		case R.id.et_vop_item_ukor:
			double u_value;
			try {
				u_value = Double.parseDouble(etUkor.getText().toString());
			} catch (NumberFormatException e) {
				// Unparsable text changes nothing: temp_ukor stays as it was.
				break;
			}
			// For example, 9 is stored as 7.0 and 0.5 as 1.0, and updateValues then rewrites the
			// field with the clamped value.
			if(u_value < MIN_UKOR) {
				u_value = MIN_UKOR;
			} else if(u_value > MAX_UKOR) {
				u_value = MAX_UKOR;
			}
			temp_ukor = u_value;
			updateValues();
			break;
		case R.id.et_vop_item_vop: 
			double vp_value;
			try {
				vp_value = Double.parseDouble(etVop.getText().toString());
			} catch (NumberFormatException e) {
				break;
			}
			if(vp_value < MIN_VOP) {
				vp_value = MIN_VOP;
			} else if (vp_value > MAX_VOP) {
				vp_value = MAX_VOP;
			}
			// For example, a vop of 0.5 is in range and gives temp_ukor 2.0, so the fields read
			// "2.000", "0.500" and "75.0".
			temp_ukor = 1 / vp_value;
			updateValues();
			break;
		case R.id.et_vop_item_vd2: 
			double vd2_value;
			try {
				vd2_value = Double.parseDouble(etVd2.getText().toString());
			} catch (NumberFormatException e) {
				break;
			}
			if(vd2_value < MIN_VD2) {
				vd2_value = MIN_VD2;
			} else if(vd2_value > MAX_VD2) {
				vd2_value = MAX_VD2;
			}
			// The clamped value is converted through Metrolog.LIGHT_SPEED_MPUS and halved.
			temp_ukor = Metrolog.LIGHT_SPEED_MPUS / vd2_value / 2.0;
			updateValues();
			break;
		}
		return false;
	}
	
	/**
	 * Returns this so it can be chained after makeDialog.
	 */
	public EditVopItemDlg setOnEditVopItemDlgListener(OnEditVopItemDlgListener listener) {
		this.listener = listener;
		return this;
	}
}
