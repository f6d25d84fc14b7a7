/*
 * Shows a small plot of the first trace of the document given through setXTDR, or a caption when
 * there is no document or no trace data. updateContent runs both when the document arrives and
 * when the view is built; whichever comes last finds plote set and fills it. onDestroyView clears
 * the views, so later calls only store the document. Touches anywhere on the frame go to a
 * GestureDetector, whose double tap calls the content-select listener.
 */
package ru.dalbefen.reidmobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Preview of a reflectogram file (DocType 4, 5 and 6). Trace 0 is drawn with PloteMini; without
 * a document a caption is shown instead. A double tap asks for the content to be opened.
 */
public class TDRPreviewFrag extends Fragment
							implements FilePreviewInterface, View.OnTouchListener
{
	/** PloteMini draws 256 columns, so the samples are averaged by 2^overSample into them */
	private static final int PLOTE_COLUMNS = 256;

	/**
	 * Held by the fragment rather than the views, so a rebuilt view shows the same document.
	 */
	private XTDR xtdr;
	private PloteMini plote;
	private TextView tvCaption;
	private View.OnClickListener mOnContentSelect = null;
	/**
	 * Built in onCreateView together with the views; onTouch relies on it, and only the frame it
	 * is attached to sends touches.
	 */
	private GestureDetector gestures;

	public TDRPreviewFrag(){super();}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// PloteMini has only the (Context) constructor, so the view is built here, not inflated.
		FrameLayout v = new FrameLayout(getActivity());
		plote = new PloteMini(getActivity());
		v.addView(plote, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
													  FrameLayout.LayoutParams.MATCH_PARENT));
		tvCaption = new TextView(getActivity());
		tvCaption.setGravity(Gravity.CENTER);
		tvCaption.setText(R.string.txt_file_not_select);
		v.addView(tvCaption, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
														  FrameLayout.LayoutParams.MATCH_PARENT));

		gestures = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if(mOnContentSelect != null) mOnContentSelect.onClick(getView());
				return true;
			}
		});
		v.setOnTouchListener(this);

		// Shows a document that was set before the view existed.
		updateContent();
		return v;
	}

	@Override
	public void onDestroyView()
	{
		// setXTDR may come between views, so it must not reach the old ones.
		plote = null;
		tvCaption = null;
		super.onDestroyView();
	}

	@Override
	public Fragment setXTDR(XTDR newxtdr) {
		// Before the view exists the document is only kept; onCreateView shows it.
		xtdr = newxtdr;
		updateContent();
		return this;
	}

	@Override
	public Fragment setOnContentSelectListener(View.OnClickListener listener) {
		mOnContentSelect = listener;
		return this;
	}

	private void updateContent(){
		// plote and tvCaption are set and cleared together, so checking one of them is enough.
		if(plote == null) return;

		short[] data = null;
		XTDR.DataArray dataArray = null;
		// The count check keeps index 0 of rfgDataArrays from being read when the document holds
		// no trace.
		if(xtdr != null && xtdr.OptionalDataCount > 0) {
			dataArray = xtdr.rfgDataArrays[0];
			if(dataArray != null) data = dataArray.getDataArray();
		}

		if(data == null) {
			plote.setDrawData(null);
			plote.setVisibility(View.INVISIBLE);
			tvCaption.setVisibility(View.VISIBLE);
			return;
		}

		// overSample is the smallest o with N <= 256 << o, that is max(0, ceil(log2(N/256))).
		// E.g. 1000 samples: o = 2, 4 samples per column. PloteMini overruns its columns when N is
		// larger.
		int o = 0;
		while((PLOTE_COLUMNS << o) < data.length) o++;

		// The sample step is used both as the plot's lambda and to turn the zero cursor into
		// samples.
		double discrete = dataArray.getDiscrete();
		// The scale starts at the first sample, which lies zero cursor metres left of zero.
		int startScale = 0;
		XTDR.BodyTDRBlock body = dataArray.getBodyParamBlock();
		if(body != null && discrete > 0) {
			// Example: zero cursor 50 m with a 0.5 m step gives -100, so the scale starts 100
			// samples left of zero. Without a body block or a positive step it stays 0.
			startScale = (int) Math.round(-body.getZeroCursor() / discrete);
		}

		plote.setDrawData(data);
		// 8 + o is the exponent of 256 << o, the sample count the columns cover; for 1000 samples
		// it is 10, that is 1024.
		plote.setMetrics((short) 0, (short) (8 + o), (short) o);
		plote.setLambda(discrete);
		plote.setStartScale(startScale);

		tvCaption.setVisibility(View.GONE);
		plote.setVisibility(View.VISIBLE);
		// Redrawn explicitly, because the data can change while the visibility stays the same.
		plote.invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always consuming the event keeps the down and up events flowing to the detector, so
		// double taps are recognised.
		gestures.onTouchEvent(event);
		return true;
	}
}
