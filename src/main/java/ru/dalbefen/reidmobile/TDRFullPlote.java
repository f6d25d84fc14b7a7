/*
 * Draws the whole trace through TDRPlote and lays a cyan frame over it for the zoomed plot's
 * window. That window lives in view_left and view_right, as fractions of the full range, and in
 * view_shift and view_zoomY. The zoomed side pushes its window in with setViewZoom, and the frame
 * follows on the next redraw. A touch drag goes the other way: moveViewArea clamps the window,
 * calls the listener and invalidates. updateAll borrows TDRPlote's zoom fields only for the cursor
 * step and puts them back before the draw data are built.
 */
package ru.dalbefen.reidmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Overview of the whole trace for the pulse editor. It always draws the full range (TDRPlote's own
 * zoom fields stay at 1 / 0 / 1 / 0) and marks on top of it the window that the zoomed plot
 * shows. Dragging the frame moves that window, and the new window is reported through
 * OnViewAreaChangeListener. Cursors come in only through setCursors.
 */
public class TDRFullPlote extends TDRPlote {

	/** Callback listener interface for moving the view window */
	public interface OnViewAreaChangeListener{
		/** Called when the view window was moved on the overview.
		 * @param plote TDRFullPlote object
		 * @param leftzoom - Left border of view area, fraction of the full range.
		 * @param rightzoom - Right border of view area, fraction of the full range.
		 * @param newshiftAxis - Vertical shift of X axis.
		 * @param newZoomY - Vertical zoom.
		 */
		public void onViewAreaChanged(TDRFullPlote plote, double leftzoom, double rightzoom, float newshiftAxis, float newZoomY);
	}

	/**
	 * May stay null; moveViewArea checks it before every report, so the frame can be dragged with
	 * nobody listening.
	 */
	private OnViewAreaChangeListener area_change_listener;

	/**
	 * The zoomed plot's window. Kept apart from TDRPlote's diap_len_zoom, neg_diap_len_zoom,
	 * zoomY and shiftXAxis, which must stay 1 / 0 / 1 / 0 so that the whole trace is drawn.
	 */
	private double view_left = 0;
	private double view_right = 1;
	/**
	 * The shift and zoom use the zoomed plot's vertical units: the shift counts half-heights of
	 * the plot area, and a positive shift moves the band up, because top and bottom both subtract
	 * it. Zoom 1 means the full height.
	 */
	private float view_shift = 0;
	private float view_zoomY = 1;

	/** Last move coordinates */
	private float lastX;
	/**
	 * These are view pixels of the finger named by pointerId; each MOVE reports only the step
	 * since them, so the window follows the finger without drift.
	 */
	private float lastY;
	/** Id of the finger that drags the window */
	private int pointerId;

	/** Plot area, the same as TDRPlote draws into */
	private RectF area = new RectF();

	public TDRFullPlote(Context context) {
		super(context);
	}

	/** Set callback listener for view window moving*/
	public void setOnViewAreaChangeListener(OnViewAreaChangeListener listener){
		area_change_listener = listener;
	}

	/**
	 * Takes the window of the zoomed plot. The argument order differs from
	 * TDRZoomPlote.setDiapZoom. Only the frame changes; the caller redraws.
	 */
	public void setViewZoom(float newZoomY, double leftzoom, double rightzoom, float newshiftAxis){
		view_zoomY = newZoomY;
		view_left = leftzoom;
		view_right = rightzoom;
		view_shift = newshiftAxis;
	}

	/**
	 * Rebuilds the range and the draw data after the traces changed (X shift, parameters).
	 * With several traces updateXTDRMaxParams puts the measure cursor in the middle of the view,
	 * so it runs with the zoomed window set, to land on the same cursor as the zoomed plot. The
	 * full range is restored before the draw data are made.
	 */
	public void updateAll(){
		if(xtdr == null)
			return;
		neg_diap_len_zoom = view_left;
		diap_len_zoom = view_right;
		updateXTDRMaxParams();
		neg_diap_len_zoom = 0;
		diap_len_zoom = 1;
		makeDrawData();
	}

	/** Same plot area as TDRPlote.onDraw: 1 px frame and the scale strip at the bottom */
	private void updateArea(){
		// Called at every draw and every touch, so a size change is picked up without overriding
		// onSizeChanged.
		area.set(1, 1, getWidth() - 2, getHeight() - RFG_SCALE_SIZE * metrics.density - 1 - 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(xtdr == null)
			return;
		updateArea();
		// Half the area height: the axis row at shift 0, and also the pixel size of one shift
		// unit.
		float xAxis = area.height() / 2;
		// The zoomed plot shows the band of half-height 1/zoomY around its axis, which is moved by
		// the shift. E.g. zoom 2, shift 0: the middle half of the height.
		float left = (float) (area.left + view_left * (area.width() - 1));
		float right = (float) (area.left + view_right * (area.width() - 1));
		// Example: height 200 gives xAxis 100; with zoom 2 and shift 0.5, top is area.top and
		// bottom is area.top + 100, so the frame covers the upper half.
		float top = area.top + xAxis * (1 - view_shift - 1 / view_zoomY);
		float bottom = area.top + xAxis * (1 - view_shift + 1 / view_zoomY);

		paint.setStyle(Paint.Style.STROKE);
		// The paint belongs to TDRPlote, so any dash or width the plot left on it is cleared
		// first, and the width goes back to 0 once the frame is drawn.
		paint.setPathEffect(null);
		paint.setStrokeWidth(2);
		paint.setColor(Color.CYAN);
		canvas.drawRect(left, top, right, bottom, paint);
		paint.setStrokeWidth(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(xtdr == null)
			return true;
		// The area is refreshed here as well, because a touch can arrive before any draw has set
		// it.
		updateArea();
		float w = area.width() - 1;
		float xAxis = area.height() / 2;
		// A view too small for the frame margins gives w or xAxis of 0 or less; the event is still
		// consumed, but nothing is divided by them.
		if(w <= 0 || xAxis <= 0)
			return true;
		// The action index is used for DOWN and POINTER_UP; MOVE finds its pointer again by id,
		// since indices shift when fingers come and go.
		int pointerIndex = event.getActionIndex();

		switch(event.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			pointerId = event.getPointerId(pointerIndex);
			lastX = event.getX(pointerIndex);
			lastY = event.getY(pointerIndex);
			// A touch outside the frame first centres the window on the finger, then the drag
			// goes on from there.
			float left = area.left + (float) view_left * w;
			float right = area.left + (float) view_right * w;
			float top = area.top + xAxis * (1 - view_shift - 1 / view_zoomY);
			float bottom = area.top + xAxis * (1 - view_shift + 1 / view_zoomY);
			if(lastX < left || lastX > right || lastY < top || lastY > bottom){
				// Example: frame from 100 to 200 px, finger at 300, w 400: dzoom = (300 - 150) /
				// 400 = 0.375, which puts the frame's middle under the finger unless an edge
				// clamps it. dy moves the frame's middle row onto the finger in the same way.
				moveViewArea((lastX - (left + right) / 2) / w, lastY - (top + bottom) / 2, xAxis);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// findPointerIndex returns -1 once the tracked finger is gone; that MOVE is then
			// ignored.
			int index = event.findPointerIndex(pointerId);
			if(index < 0)
				break;
			float x = event.getX(index);
			float y = event.getY(index);
			moveViewArea((x - lastX) / w, y - lastY, xAxis);
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When the dragging finger lifts, another one goes on from where it is now.
			if(event.getPointerId(pointerIndex) == pointerId){
				// The other of the first two pointers takes over; lastX and lastY are reset to it
				// so that the next MOVE does not jump.
				int newIndex = (pointerIndex == 0) ? 1 : 0;
				pointerId = event.getPointerId(newIndex);
				lastX = event.getX(newIndex);
				lastY = event.getY(newIndex);
			}
			break;
		default:
			break;
		}
		// Consuming every event, even while nothing is drawn, keeps the MOVE events of the gesture
		// coming to this view.
		return true;
	}

	/**
	 * Moves the window by dzoom (fraction of the full range) and dy (pixels down), then reports
	 * it. The width is kept: at an edge the other bound moves only as far as the clamped one
	 * could, as in TDRZoomPlote's pan. Example: [0.1, 0.5] with dzoom -0.2 becomes [0, 0.4].
	 */
	private void moveViewArea(double dzoom, float dy, float xAxis){
		// Only the bound on the side of the motion can cross its limit. Example for the right
		// side: [0.7, 0.9] with dzoom 0.2 gives right 1.1, clamped to 1, and left moves by 1 - 0.9
		// to 0.8.
		if(dzoom < 0){
			double lastzoom = view_left;
			view_left += dzoom;
			if (view_left < 0) {
				view_left = 0;
				view_right -= lastzoom;
			}else{
				view_right += dzoom;
			}
		}else{
			double lastzoom = view_right;
			view_right += dzoom;
			if(view_right > 1){
				view_right = 1;
				view_left += (1 - lastzoom);
			}else{
				view_left += dzoom;
			}
		}
		// Moving the frame down lowers the shift. It is bounded by ±(1 - 1/zoomY), as in the
		// zoomed plot.
		float maxShiftY = 1 - 1 / view_zoomY;
		// Pixels become shift units through xAxis: with xAxis 100, dy 20 lowers the shift by 0.2.
		// Zoom 2 bounds it to ±0.5; zoom 1 bounds it to 0, so the frame cannot move vertically.
		view_shift -= dy / xAxis;
		if(view_shift > maxShiftY){
			view_shift = maxShiftY;
		}else if(view_shift < -maxShiftY){
			view_shift = -maxShiftY;
		}
		// The listener gets a report at every step, including the centring on DOWN, so the zoomed
		// plot tracks the drag live.
		if(area_change_listener != null)
			area_change_listener.onViewAreaChanged(this, view_left, view_right, view_shift, view_zoomY);
		invalidate();
	}
}
