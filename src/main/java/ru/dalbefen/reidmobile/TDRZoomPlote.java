/*
 * Draws a zoomable waveform view and turns touch input into changes of its view window, vertical
 * zoom, cursors and per-trace shifts. onTouchEvent first hands each event to a GestureDetector,
 * which handles fling and double tap. It then runs one of three modes chosen by gestureState: the
 * default mode, or one of two modes that shift a single trace in X or Y. In the default mode a
 * touch grabs a cursor to drag, one finger pans and two fingers pinch-zoom. The visible window is
 * kept as two fractions of the full length in 0..1 (neg_diap_len_zoom, diap_len_zoom) plus zoomY
 * and shiftXAxis, and changes are reported through OnCursorsChangeListener while a fling is played
 * out in computeScroll through the shared Scroller.
 */
package ru.dalbefen.reidmobile;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import java.util.Formatter;

public class TDRZoomPlote extends TDRPlote implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener{
	private final static String LOG_TAG = "myLogs";
	/**
	 * Half-width, in dp, of the strip around a cursor line in which a touch grabs that cursor; it
	 * is multiplied by the display density before comparing with pixel coordinates.
	 */
	private final static float TOUCH_WIDTH_DP = 13; //Constant Touch width dp
	/**
	 * Vertical finger spread, in dp, above which a pinch also re-anchors the X axis so the level
	 * under the pinch centre stays put; below it only zoomY changes.
	 */
	private final static float ZOOM_Y_LIMIT = 200;
	/**
	 * Upper bound for zoomY; the lower bound of 1 is applied in the pinch code.
	 */
	private final static float MAX_ZOOM_Y = 100;
	
	/** State of escillogram drawing
	 */
	private enum ViewState{
		STATE_ZOOM_WAIT,
		STATE_ZOOM_ZERO_CURS,
		STATE_ZOOM_MEASURE_CURS,
		STATE_ZOOM_Y,
		STATE_ZOOM_MOVE_VIEW,
		STATE_ZOOM_AUTO_MOVE_VIEW
	}
	/**
	 * Current interaction in the default gesture mode: set on ACTION_DOWN, ACTION_POINTER_DOWN and
	 * ACTION_POINTER_UP, read on every ACTION_MOVE, while STATE_ZOOM_AUTO_MOVE_VIEW lets
	 * computeScroll drive a fling.
	 */
	private ViewState editstate = ViewState.STATE_ZOOM_WAIT;
	/** pointer 0 index */
	private int pointer0Index;
	/** pointer 1 index */
	private int pointer1Index;
	/** pointer 0 id */
	private int pointer0Id;
	/** pointer 1 id */
	private int pointer1Id;
	/** Last X move coordinate */
	private float lastX;
	/** Last Y move coordinate */
	private float lastY;
	/** Last X move pinch or double finger coordinate */
	private float middleX;
	/** Last Y move pinch or double finder coordinate */ 
	private float middleY;
    /** Last middle X move point */
    private float posMiddleX;
	/** Gestures */
	private GestureDetector gestures;
	
	/**
	 * Holds the fling started in onFling; ACTION_DOWN and setDiapZoom abort it, and computeScroll
	 * reads its positions.
	 */
	private Scroller scroller;
	
	private enum GestureState{
		GESTURE_DEFAULT,
		GESTURE_SHIFT_X,
		GESTURE_SHIFT_Y
	}
	/**
	 * GESTURE_DEFAULT gives cursor dragging, pan and zoom; the two shift states, set by
	 * enableShiftX and enableShiftY, move the trace at edit_position instead.
	 */
	private GestureState gestureState = GestureState.GESTURE_DEFAULT;
	/**
	 * Index into xtdr.rfgHeaders and xtdr.rfgDataArrays of the trace moved in the shift modes.
	 */
	private int edit_position;
	
	/** Callback listener interface for cursor moving */
	public interface OnCursorsChangeListener{
		/** This method implements callback for cursor moving
		 * @param plote TDRPlote object
		 * @param zero_cursor New X posirion value of zero cursor
		 * @param measure_cursor New X position value of measure cursor. 
		 * @param from_view True when the measure cursor was dragged on the view, false otherwise. 
		 */
		public void onCursorsChanged(TDRZoomPlote plote,double zero_cursor, double measure_cursor,boolean from_view);
		/** Called when zoomed plote updated (waveform shifted etc. */
		public void onZoomPloteUpdated();
		/** Called when zoom or view area changed.
		 * @param zoom - Vertical zoom.
		 * @param leftArea - Left border of view area.
		 * @param rightArea - Right border of view area.
		 * @param shift - Vertical shift of X axis.
		 */
		public void onZoomPloteZoomChanged(float zoom,double leftArea,double rightArea,float shift);
	}
	
private OnCursorsChangeListener cursor_change_listener;

	public TDRZoomPlote(Context context) {
		super(context);
		gestures = new GestureDetector(context, this);
		gestures.setOnDoubleTapListener(this);
		scroller = new Scroller(context);
	}
	
	/**
	 * Stopping the fling and going to the wait state keeps computeScroll from overwriting the
	 * window, axis shift and zoom set here.
	 */
	public void setDiapZoom(double leftzoom, double rightzoom,float newshiftAxis,float newZoomY){
		diap_len_zoom = rightzoom;
		neg_diap_len_zoom = leftzoom;
		shiftXAxis = newshiftAxis;
		zoomY = newZoomY;
		makeDrawData();
		editstate=ViewState.STATE_ZOOM_WAIT;
		if(!scroller.isFinished()){
			scroller.abortAnimation();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The GestureDetector sees the event before the switch below, so on ACTION_UP onFling has
		// already started the scroller and the isFinished check can hand over to computeScroll.
		super.onTouchEvent(event);
		gestures.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
	    // w and h exclude the border pixels and the scale strip, so pixel-to-length and
	    // pixel-to-shift conversions use the plot area only; xAxis is its vertical centre.
	    float w = getWidth()-2; //needed by pixel to len scale conversion
		float h = (getHeight()-1f-1f-RFG_SCALE_SIZE*metrics.density);
		float xAxis = h / 2 ; 
		int pointerIndex = event.getActionIndex();
		int pointerCount = event.getPointerCount();
		
		switch(gestureState){
		case GESTURE_DEFAULT:
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:

				if(!scroller.isFinished()){
					scroller.abortAnimation();
				}
				pointer0Id = event.getPointerId(pointerIndex);

				// The view is measured from the zero cursor while cursor_measure is absolute, so
				// the measure cursor's pixel comes from its distance to cursor_zero and the zero
				// cursor sits at length 0.
				float measure_curs_pos = (float) len2pixel(cursor_measure - cursor_zero, w);
				float zero_curs_pos = (float) len2pixel(0, w);

				// The measure cursor is tested first, so when both grab strips cover the touch the
				// measure cursor wins.
				if ((x >= (measure_curs_pos - TOUCH_WIDTH_DP * metrics.density))
						&& (x <= (measure_curs_pos + TOUCH_WIDTH_DP * metrics.density))){
					editstate=ViewState.STATE_ZOOM_MEASURE_CURS;
					cursorSelect = CursorSelectionState.CURSOR_SELECT_MEASURE;
					Log.d(LOG_TAG, "Measure cursor Selected");
				}
				else if ((x >= (zero_curs_pos - TOUCH_WIDTH_DP * metrics.density))
						&& (x <= (zero_curs_pos + TOUCH_WIDTH_DP * metrics.density))){
					editstate=ViewState.STATE_ZOOM_ZERO_CURS;
					cursorSelect = CursorSelectionState.CURSOR_SELECT_ZERO;
					Log.d(LOG_TAG, "Zero cursor Selected");
				}else{
					// A touch away from both cursors starts a one-finger pan; lastX and lastY hold
					// the pixel position used for the first move delta.
					editstate=ViewState.STATE_ZOOM_MOVE_VIEW;
					lastX = x;
					lastY = y;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(!scroller.isFinished()){
					editstate = ViewState.STATE_ZOOM_AUTO_MOVE_VIEW;
				}else{
					editstate = ViewState.STATE_ZOOM_WAIT;
				}
				cursorSelect = CursorSelectionState.CURSOR_SELECT_NO;
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				switch (editstate) {
				case STATE_ZOOM_ZERO_CURS:

					// The length under the finger is relative to the current zero cursor, so it is
					// added to cursor_zero; the measure cursor below likewise adds cursor_zero.
					cursor_zero += (getViewLen() * x) / (w - 1) + getViewLeft();
					invalidate();
					if (cursor_change_listener != null)
						cursor_change_listener.onCursorsChanged(this,
								cursor_zero, cursor_measure, false);
					break;
				case STATE_ZOOM_MEASURE_CURS:
					// Only the strip between the old and new measure cursor positions, widened by
					// 5 dp on each side, is invalidated; sort() puts the edges in order when the
					// cursor moves left.
					int OldX = getMeasureCursorScreenPos();
					cursor_measure = (getViewLen() * x / (w - 1)
							+ getViewLeft() + cursor_zero);

					int redrawX = getMeasureCursorScreenPos();

					redrawRect.set(OldX, 0, redrawX, getHeight() - 1);
					redrawRect.sort();
					invalidate((int) (redrawRect.left - 5 * metrics.density),
							redrawRect.top,
							(int) (redrawRect.right + 5 * metrics.density),
							redrawRect.bottom);

					if (cursor_change_listener != null)
						cursor_change_listener.onCursorsChanged(this,
								cursor_zero, cursor_measure, true);
					break;
				case STATE_ZOOM_Y:
					//Search pointer indexes
					for(int i=0;i<pointerCount;i++){
						if(pointer0Id == event.getPointerId(i)){
							pointer0Index=i;
						}else if(pointer1Id==event.getPointerId(i)){
							pointer1Index=i;
						}
					}
					float newdistance = event.getY(pointer0Index)- event.getY(pointer1Index);
					// pointshift uses the old zoomY; once zoomY changes, the pinch centre's offset
					// divided by the new zoom is added back to it, so the waveform level under
					// middleY stays in place.
					float pointshift = shiftXAxis - ((middleY - (1f + xAxis)) / xAxis) / zoomY;
					// zoomY scales by the ratio of new to last vertical spread, e.g. 100 to 150 px
					// turns 2 into 3; when the result is clamped to 1 or MAX_ZOOM_Y, lastY is
					// kept, so the next move is compared with the same spread.
					float dk = Math.abs(newdistance) / Math.abs(lastY);
					zoomY *= dk;if(zoomY<1)
						{ zoomY=1;
						}
					else if(zoomY>MAX_ZOOM_Y)
					{
						zoomY=MAX_ZOOM_Y;
					}
					else
					{
						lastY=newdistance;
					}
					if(Math.abs(newdistance)>(ZOOM_Y_LIMIT * metrics.density)){
						shiftXAxis = ((middleY - (1f + xAxis)) / xAxis) / zoomY + pointshift;
					}
					// z is the new window width: the old width divided by the horizontal spread
					// ratio, clamped between zoom_x_limit and the full length 1; lastX advances
					// only when z was not clamped.
					newdistance = event.getX(pointer0Index) - event.getX(pointer1Index);
					dk = Math.abs(newdistance) / Math.abs(lastX);
						double z = (diap_len_zoom - neg_diap_len_zoom) / dk;
						if (z > 1) {
						z = 1;
						}
						else
							if (z < zoom_x_limit) {
								z= zoom_x_limit;
							}
							else
							{
								lastX = newdistance;
							}
						// Below 50 dp of horizontal spread the width stays. Otherwise the left
						// edge keeps the anchor middleX at the same screen fraction: window
						// 0.2..0.6, middleX 0.3, z 0.2 gives left (0.3*0.2+0.2*0.2)/0.4 = 0.25,
						// right 0.45, with 0.3 still a quarter across.
						if(Math.abs(newdistance)>(50*metrics.density)){	
						neg_diap_len_zoom = (middleX * (diap_len_zoom - neg_diap_len_zoom - z) + neg_diap_len_zoom * z) / (diap_len_zoom - neg_diap_len_zoom);
						diap_len_zoom = neg_diap_len_zoom + z;
						if(diap_len_zoom > 1){
							diap_len_zoom = 1;
						};
						if(neg_diap_len_zoom < 0)
						{
							neg_diap_len_zoom = 0;
						};
						}
					// The window also pans by the pixel movement of the finger midpoint, turned
					// into a fraction of the full length through the current width.
					float newMiddle = (event.getX(pointer0Index)+event.getX(pointer1Index))/2f;
					double dzoom = ((posMiddleX-newMiddle) / w * (diap_len_zoom - neg_diap_len_zoom));
					posMiddleX=newMiddle;
					// Panning keeps the width: a left edge going below 0 stops at 0 and the right
					// edge moves only as far as the left did, e.g. 0.1..0.4 moved by -0.25 becomes
					// 0..0.3; the right edge is held against 1 the same way.
					if(dzoom < 0){
						double lastzoom = neg_diap_len_zoom;
						neg_diap_len_zoom += dzoom;
						if (neg_diap_len_zoom < 0) {
							neg_diap_len_zoom = 0;
							diap_len_zoom -= lastzoom;
						}else{
							diap_len_zoom += dzoom;
						}
					}else{
						double lastzoom = diap_len_zoom;
						diap_len_zoom += dzoom;
						if(diap_len_zoom > 1){
							diap_len_zoom = 1;
							neg_diap_len_zoom += (1 - lastzoom);
						}else{
							neg_diap_len_zoom += dzoom;
						}
					}
					newMiddle = (event.getY(pointer0Index)+event.getY(pointer1Index))/2;
					// The X axis may move at most 1-1/zoomY each way, so at zoomY 1 there is no
					// vertical pan and at 4 the limit is 0.75; a pixel delta becomes a shift by
					// 2/h/zoomY.
					float maxShiftY = 1-1/zoomY;
						float dshiftY = (newMiddle - middleY)*2/h/zoomY;
						middleY = newMiddle;
					shiftXAxis += dshiftY;
					if(shiftXAxis>maxShiftY){
						shiftXAxis = maxShiftY;
					}else if(shiftXAxis<-maxShiftY){
						shiftXAxis = -maxShiftY;
					}
					updateDrawData();
					invalidate();					
					cursor_change_listener.onZoomPloteZoomChanged(zoomY,  neg_diap_len_zoom, diap_len_zoom, shiftXAxis);
					break;
				case STATE_ZOOM_MOVE_VIEW:
					// Same width-keeping pan as for the pinch midpoint; dragging right makes the
					// delta negative and moves the window toward 0.
					double dzoomx= ((lastX - x) / w * (diap_len_zoom - neg_diap_len_zoom));
					lastX=x;
					if(dzoomx < 0){
						double lastzoom = neg_diap_len_zoom;
						neg_diap_len_zoom += dzoomx;
						if (neg_diap_len_zoom < 0) {
							neg_diap_len_zoom = 0;
							diap_len_zoom -= lastzoom;
						}else{
							diap_len_zoom += dzoomx;
						}
					}else{
						double lastzoom = diap_len_zoom;
						diap_len_zoom += dzoomx;
						if(diap_len_zoom > 1){
							diap_len_zoom = 1;
							neg_diap_len_zoom += (1 - lastzoom);
						}else{
							neg_diap_len_zoom += dzoomx;
						}
					};
					float maxShiftY1 = 1-1/zoomY;
					// Example: h 400 px, zoomY 2, a 100 px drag down adds 100*2/400/2 = 0.25 to
					// shiftXAxis, inside the 0.5 limit.
					float dshiftY1 = (y-lastY)*2/h/zoomY;
					lastY=y;
					shiftXAxis += dshiftY1;
					if(shiftXAxis>maxShiftY1){
						shiftXAxis = maxShiftY1;
					}else if(shiftXAxis < -maxShiftY1){
						shiftXAxis = -maxShiftY1;
					}
					invalidate();
					cursor_change_listener.onZoomPloteZoomChanged(zoomY,  neg_diap_len_zoom, diap_len_zoom, shiftXAxis);
					break;
				default:
					break;
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the first extra finger starts a pinch; more fingers during a pinch are
				// ignored here.
				if(editstate!=ViewState.STATE_ZOOM_Y)
				{
					cursorSelect = CursorSelectionState.CURSOR_SELECT_NO;
					editstate=ViewState.STATE_ZOOM_Y;
					pointer1Index = pointerIndex;
					pointer1Id = event.getPointerId(pointerIndex);
					for(int i=0;i<pointerCount;i++){
						if(pointer0Id == event.getPointerId(i)){
							pointer0Index=i;
							break;
						}
					}
					// In the pinch state lastX and lastY hold the signed finger spreads, not
					// positions; middleX becomes an anchor on the full length (window left plus
					// width times screen fraction), while posMiddleX and middleY keep pixel
					// midpoints.
					lastX=event.getX(pointer0Index)-event.getX(pointer1Index);
					lastY=event.getY(pointer0Index)-event.getY(pointer1Index);
					middleX=(event.getX(pointer0Index)+event.getX(pointer1Index))/2;
					posMiddleX=middleX;
					middleX = (float)(neg_diap_len_zoom+(diap_len_zoom-neg_diap_len_zoom)*(middleX/(w-1)));
				    middleY=(event.getY(pointer0Index)+event.getY(pointer1Index))/2;	
				};
				break;
							case MotionEvent.ACTION_POINTER_UP:
					int id; 
					// pointerCount still counts the lifting finger, so more than two means at
					// least two stay down; a lifted tracked finger is replaced by the first
					// untracked one and all baselines are reset so the zoom does not jump.
					if(pointerCount>2){
						id = event.getPointerId(pointerIndex);
						if(pointer0Id == id){
							for(int i=0; i<pointerCount; i++){
								int idnew = event.getPointerId(i);
								if(pointer0Id != idnew && pointer1Id != idnew){
									pointer0Id = idnew;
									break;
								}
							}
							for(int i=0;i<pointerCount;i++){
								if(pointer0Id == event.getPointerId(i)){
									pointer0Index=i;
								}else if(pointer1Id==event.getPointerId(i)){
									pointer1Index=i;
								}
							}
							lastX=event.getX(pointer0Index)-event.getX(pointer1Index);
							lastY=event.getY(pointer0Index)-event.getY(pointer1Index);
							middleX=(event.getX(pointer0Index)+event.getX(pointer1Index))/2;
							posMiddleX=middleX;
							middleX = (float)(neg_diap_len_zoom+(diap_len_zoom-neg_diap_len_zoom)*(middleX/(w-1)));
						    middleY=(event.getY(pointer0Index)+event.getY(pointer1Index))/2;	
						}else if(pointer1Id == id){
							for(int i=0; i<pointerCount; i++){
								int idnew = event.getPointerId(i);
								if(pointer0Id != idnew && pointer1Id != idnew){
									pointer1Id = idnew;
									break;
								}
							}
							for(int i=0;i<pointerCount;i++){
								if(pointer0Id == event.getPointerId(i)){
									pointer0Index=i;
								}else if(pointer1Id==event.getPointerId(i)){
									pointer1Index=i;
								}
							}
							lastX=event.getX(pointer0Index)-event.getX(pointer1Index);
							lastY=event.getY(pointer0Index)-event.getY(pointer1Index);
							middleX=(event.getX(pointer0Index)+event.getX(pointer1Index))/2;
							posMiddleX=middleX;
							middleX = (float)(neg_diap_len_zoom+(diap_len_zoom-neg_diap_len_zoom)*(middleX/(w-1)));
						    middleY=(event.getY(pointer0Index)+event.getY(pointer1Index))/2;	
						}
					}else{
						// With two fingers one is lifting, so the gesture falls back to a
						// one-finger pan from the other one at index 1-pointerIndex; pointer0Id
						// moves to it when the first finger was lifted.
						editstate=ViewState.STATE_ZOOM_MOVE_VIEW;
						lastX = event.getX(1-pointerIndex);
						lastY = event.getY(1-pointerIndex);
						if(pointer0Id == event.getPointerId(pointerIndex)){
							pointer0Id = pointer1Id;
						}
					};
					break;

			}
			break;
		case GESTURE_SHIFT_X:
			// getAction() is not masked here, so secondary-pointer events carry index bits and
			// match neither case; only ACTION_DOWN and ACTION_MOVE are handled.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				lastX = x;
				break;
			case MotionEvent.ACTION_MOVE:
				// The pixel drag becomes a length through the view scale and then a whole number
				// of samples by the trace's sample step; the int cast truncates toward zero.
				int dlen = (int) (getViewLen() * (x - lastX) / (w - 1 - 2)
						/ xtdr.rfgDataArrays[edit_position]
								.getBodyParamBlock().getSimpleDiscrete());
				lastX = x;
				Log.d(LOG_TAG, "XShift=" + xtdr.rfgHeaders[edit_position].XShift
						+ "dshift=" + dlen);
				xtdr.rfgHeaders[edit_position].XShift += dlen;
				postInvalidate();
				if (cursor_change_listener != null)
					cursor_change_listener.onZoomPloteUpdated();
				break;
			}
			break;
		case GESTURE_SHIFT_Y:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// ky is pixels per raw amplitude unit over half the plot height; with h/2-1 = 200
				// px and zoomY 1, a 10 px drag adds about 1638, and the result is clamped to
				// ±32767.
				float ky = (h / 2 - 1) / 32767f;
				int yshift = (int) (xtdr.rfgHeaders[edit_position].YShift
						+ (y - lastY) / ky / zoomY);
				if(yshift>32767){
					yshift = 32767;
				}else if(yshift < -32767){
					yshift = -32767;
				}
				xtdr.rfgHeaders[edit_position].YShift = yshift;
				lastY = y;
				postInvalidate();
				if(cursor_change_listener != null)
					cursor_change_listener.onZoomPloteUpdated();
				break;
			}
			break;
		}
		return true;
	}
	

	/** Set callback listener for cursor moving*/
		public void setOnCursorsChangeListener(OnCursorsChangeListener listener){
		cursor_change_listener = listener;
	}
		

	/** Returns cursor difference (delta) as readable string*/
		public String getCursorLen()
		{
			// Formats the signed distance from zero to measure cursor with three decimals plus the
			// unit string from resources, then closes the Formatter.
			Formatter frm = new Formatter();
			frm.format("%.3f %s", (cursor_measure-cursor_zero),context.getString(R.string.txt_dem_m));
			String ret = frm.toString();
			frm.close();
			return ret;
		}
		
		/**
		 * Leaving X-shift mode recomputes the XTDR maximum parameters and rebuilds the draw data
		 * so the drawing reflects the changed XShift.
		 */
		public void enableShiftX(boolean state,int position){
			if(state){
				gestureState = GestureState.GESTURE_SHIFT_X;
				edit_position = position;
			}else{
				gestureState = GestureState.GESTURE_DEFAULT;
				updateXTDRMaxParams();
				makeDrawData();
			}
		}

		/**
		 * Unlike enableShiftX, leaving this mode only restores the default gestures and recomputes
		 * nothing.
		 */
		public void enableShiftY(boolean state, int position){
			if(state){
				gestureState = GestureState.GESTURE_SHIFT_Y;
				edit_position = position;
			}else{
				gestureState = GestureState.GESTURE_DEFAULT;
			}
		}

		public void updateAll(){
			updateXTDRMaxParams();
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Only a one-finger pan flings. W is the pixel width the full length would have at the
			// current window width and left the window's pixel offset in it, so lastX becomes a
			// position in that space; H is half the plot height times zoomY, and the fling is
			// bounded to 0..W and 0..H.
			if(editstate == ViewState.STATE_ZOOM_MOVE_VIEW){
				float W = (float) (getWidth() / (diap_len_zoom - neg_diap_len_zoom));
				float left = (float) (W * getViewLeft() / getFullViewLen());
				lastX += left;
				float H, h;
				h = (getHeight()-RFG_SCALE_SIZE*metrics.density-1-1)/2;
				H = h*zoomY;
				lastY = H*(1-shiftXAxis)/2 - (lastY-1) + h/2;
				scroller.fling((int)lastX, (int)lastY, (int)velocityX, (int)velocityY, 0, (int)W, 0, (int)H);
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
					return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
						// Double tap shows the full length at zoom 1 with the X axis unshifted and
						// reports this through the listener.
						zoomY=1;
						 neg_diap_len_zoom=0;
						 diap_len_zoom=1;
						 shiftXAxis=0;
						cursor_change_listener.onZoomPloteZoomChanged(zoomY,  neg_diap_len_zoom, diap_len_zoom, shiftXAxis);
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}
		
		@Override
		public void computeScroll() {
			// On each redraw in the auto-move state, the scroller's position change is applied
			// with the same width-keeping pan as a finger drag; once the scroller finishes, the
			// view returns to the wait state.
			if(editstate == ViewState.STATE_ZOOM_AUTO_MOVE_VIEW){
				if(scroller.computeScrollOffset()){
					float w = getWidth()-2;
					// h is the full plot height, as in onTouchEvent, so vertical motion converts
					// the same way as a finger drag.
					float h = getHeight()-RFG_SCALE_SIZE*metrics.density-1-1;
					float x = scroller.getCurrX();
					float y = scroller.getCurrY();
					double dzoom = ((lastX - x) / w * (diap_len_zoom - neg_diap_len_zoom));
					lastX=x;
					if(dzoom < 0){
						double lastzoom = neg_diap_len_zoom;
						neg_diap_len_zoom += dzoom;
						if (neg_diap_len_zoom < 0) {
							neg_diap_len_zoom = 0;
							diap_len_zoom -= lastzoom;
						}else{
							diap_len_zoom += dzoom;
						}
					}else{
						double lastzoom = diap_len_zoom;
						diap_len_zoom += dzoom;
						if(diap_len_zoom > 1){
							diap_len_zoom = 1;
							neg_diap_len_zoom += (1 - lastzoom);
						}else{
							neg_diap_len_zoom += dzoom;
						}
					};
					float maxShiftY1 = 1-1/zoomY;
					float dshiftY1 = (y-lastY)*2/h/zoomY;
					lastY=y;
					shiftXAxis += dshiftY1;
					if(shiftXAxis>maxShiftY1){
						shiftXAxis = maxShiftY1;
					}else if(shiftXAxis < -maxShiftY1){
						shiftXAxis = -maxShiftY1;
					}
					postInvalidate();
					cursor_change_listener.onZoomPloteZoomChanged(zoomY,  neg_diap_len_zoom, diap_len_zoom, shiftXAxis);
				}else{
					editstate = ViewState.STATE_ZOOM_WAIT;
				}
			};
			super.computeScroll();
		}
		/**
		 * Both view-area borders are fractions of the full length, kept within 0..1 by the pan
		 * code.
		 */
		public double getLeftViewArea () { // get left border of selected view area
			return neg_diap_len_zoom;
		}
		public double getRightViewArea () { // get right border of selected view area
			return diap_len_zoom;
		}
		public double getMeasureCursor(){
			return cursor_measure;
		};
		public double getZeroCursor(){
			return cursor_zero;
		};
		public double getZoom(){
			return zoomY;
		};
		public float getShiftXAxis() {
			return shiftXAxis;
		}
		public void centerMeasureCursor(){
			// Puts the measure cursor at the centre of the visible window. The view edges are
			// relative to the zero cursor, cursor_measure is not.
			cursor_measure = (getViewLeft() + getViewRight())/2 + cursor_zero;
			if(cursor_change_listener!=null)
			cursor_change_listener.onCursorsChanged(this, cursor_zero, cursor_measure, false);
		}

}
