/*
 * Keeps a checked flag on a LinearLayout and turns it into drawable state: setChecked changes the
 * flag and asks for a drawable refresh, and onCreateDrawableState then adds state_checked, so the
 * row's background selector follows the flag.
 */
package ru.dalbefen.reidmobile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * LinearLayout with a checked state, for list rows that are checked as a whole. When checked it
 * adds android.R.attr.state_checked to its drawable state, so a background selector with
 * state_checked shows it.
 */
public class CheckedLinearLayout extends LinearLayout implements Checkable {

	/**
	 * Merged into the drawable state while checked; shared by all instances and never changed.
	 */
	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked;

	public CheckedLinearLayout(Context context) {
		super(context);
	}

	public CheckedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		if(mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Called from the View constructor too, before mChecked is set; it is false then.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		// The extra slot requested from super above is where state_checked is merged; without it
		// the returned array would have no room for it.
		if(isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
