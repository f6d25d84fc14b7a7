/*
 * Shows a modal progress dialog whose text line is built from a format mask, and lets the owner
 * push new positions through setProgress. makeDialog stores the title, maximum and mask in fields,
 * and onCreateDialog builds the view from them. onSaveInstanceState copies these values and the
 * bar position into the bundle so a recreated fragment restores them. A maximum of -1 selects a
 * second layout and shows the mask as plain text instead of formatting it. Pressing the single
 * button reports the fragment's tag to the registered listener and dismisses the dialog.
 */
package ru.dalbefen.reidmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Formatter;

public class ProgressDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private static final String EXTRA_STATE_MASK 	= "ru.ooonppstell.reid.ProgressDialogFragment.EXTRA_STATE_MASK";
	private static final String EXTRA_MAX_PROGRESS 	= "ru.ooonppstell.reid.ProgressDialogFragment.EXTRA_MAX_PROGRESS";
	private static final String EXTRA_POS 			= "ru.ooonppstell.reid.ProgressDialogFragment.EXTRA_POS";
	private static final String EXTRA_TITLE	 		= "ru.ooonppstell.reid.ProgressDialogFragment.EXTRA_TITLE";
	private ProgressBar progress;
	private	TextView 	textstate;
	private int			progressMax;
	private String		progressStateMask;
	private String 		title	;
	/**
	 * Optional receiver of the cancel event; while it is null the button only dismisses the
	 * dialog.
	 */
	private OnProgressDialogListener	progressListener;
	
	public interface OnProgressDialogListener {
		public void OnProgressDialogCancel(String tag);
	}	
	public ProgressDialogFragment() {
		super();
	}
	/**
	 * Parameters go into plain fields, not fragment arguments, so they survive recreation only
	 * through onSaveInstanceState.
	 */
	public static ProgressDialogFragment makeDialog(String title, int progressMax, String statemask) {
		ProgressDialogFragment f = new ProgressDialogFragment();
		f.initParams(title, progressMax, statemask);
		return f;
	}
	private void initParams(String title, int progressMax, String statemask) {
		this.title = title;
		this.progressMax = progressMax;
		this.progressStateMask = statemask;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cancel label sits in the positive button slot, which is why onClick treats
        // BUTTON_POSITIVE as cancel.
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
				.setPositiveButton(android.R.string.cancel, this);
		// The maximum must be restored before inflating, because it decides which layout is used.
		if (savedInstanceState != null)
			progressMax = savedInstanceState.getInt(EXTRA_MAX_PROGRESS);
		LinearLayout layout = (LinearLayout) getActivity().getLayoutInflater().inflate(
				progressMax == -1? R.layout.progress_dlg2: R.layout.progress_dlg, 
				null);
		progress = (ProgressBar) layout.findViewById(android.R.id.progress);
		textstate = (TextView) layout.findViewById(android.R.id.text1);
		if (savedInstanceState != null) {
			progressStateMask = savedInstanceState.getString(EXTRA_STATE_MASK);
			if (progressMax != -1) {
				progress.setMax(progressMax);
				progress.setProgress(savedInstanceState.getInt(EXTRA_POS));
				// The mask takes the position and then the maximum; for example a mask "%d / %d"
				// with saved position 30 and maximum 120 shows "30 / 120".
				textstate.setText(String.format(progressStateMask, savedInstanceState.getInt(EXTRA_POS), progressMax));
 			}
			else
				textstate.setText(progressStateMask);
			// Restored before setTitle below, so a recreated dialog keeps its title.
			title = savedInstanceState.getString(EXTRA_TITLE);
		}
		else {
			if (progressMax != -1) {
				progress.setMax(progressMax);
				textstate.setText(String.format(progressStateMask, 0, progressMax));
			}
			else
				textstate.setText(progressStateMask);
		}
		adb.setView(layout).setTitle(title);
		// Inside a DialogFragment only the fragment's own flag stops Back from hiding the dialog.
		setCancelable(false);
		return adb.create();
	}
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    outState.putInt(EXTRA_MAX_PROGRESS, progressMax);
	    // Reads the bar created in onCreateDialog, so the position shown survives recreation.
	    outState.putInt(EXTRA_POS, progress.getProgress());
	    outState.putString(EXTRA_STATE_MASK, progressStateMask);
	    outState.putString(EXTRA_TITLE, title);
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case Dialog.BUTTON_POSITIVE:
			// The tag is the one the fragment was shown with, which lets one listener tell several
			// dialogs apart.
			if (progressListener != null)
				progressListener.OnProgressDialogCancel(getTag());
			dismiss();
			break;
		case Dialog.BUTTON_NEGATIVE:
			break;
		}		
	}
	/**
	 * May be called before the views exist: the bar and text are skipped while null, but the mask
	 * is still formatted, so it must be non-null and accept two integers.
	 */
	public void setProgress(int pos) {
		if (progress != null)
			progress.setProgress(pos);
		Formatter frm = new Formatter();
		frm.format(progressStateMask, pos, progressMax);
		// Right after show() the dialog's views are not made yet.
		if (textstate != null)
			textstate.setText(frm.toString());
		frm.close();
	}
	/**
	 * Returns this so the call can be chained after makeDialog.
	 */
	public ProgressDialogFragment setProcessDialogListener(ProgressDialogFragment.OnProgressDialogListener l) {
		progressListener = l;
		return this;
	}
}
