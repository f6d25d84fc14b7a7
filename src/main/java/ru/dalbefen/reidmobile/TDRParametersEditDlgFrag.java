/*
 * Shows one edit page per optional data entry of an XTDR record inside a dialog, with a row of
 * coloured icons below, one per entry, marking the page on screen. Every page fragment is added to
 * one container and detached up front, and switching pages detaches the current fragment and
 * attaches the chosen one. An icon tap or a horizontal fling both update the same state: the
 * current fragment, its index, and which icon is drawn at full opacity. Pressing OK dismisses the
 * dialog, and dismissing first reports the dialog's tag to the registered listener.
 */
package ru.dalbefen.reidmobile;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as click listener for the OK button and for every page icon, and as touch listener for
 * the root view, which forwards to a gesture detector.
 */
public class TDRParametersEditDlgFrag extends DialogFragment implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener {
    private static final String LOG_TAG = "myLogs";
    /**
     * A fling must travel more than this many pixels along X, and faster than
     * SWIPE_THRESHOLD_VELOCITY in pixels per second, to change page.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    Button btnOk;
    TDRParametersEditFrag frag;
    /**
     * Must be set through setXTDR before the view is created, because onViewCreated reads its
     * entry count and colours.
     */
    private XTDR xtdr;
    private ViewPager pager;
    private RDTEditAdapter pageAdapter;
    /**
     * Icons in entry order, so a list index equals the page index and the icon's serial index.
     */
    private ArrayList<ColorShape> mPageIconsList;
    private LinearLayout mIconsLayout;
    /**
     * Index of the shown page; it is kept in step with frag and with the one fully opaque icon.
     */
    private int mCurrentActivePageIcon;
    private GestureDetector mGestures;
    /**
     * Page fragments in entry order; the same index selects the icon and the fragment.
     */
    ArrayList<TDRParametersEditFrag> mFragList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_tdr_parameters_edit_dlg, container, false);
        getDialog().setTitle(R.string.txt_tdr_parameters);
        btnOk = (Button) v.findViewById(R.id.tdr_params_ok);
        btnOk.setOnClickListener(this);
        mIconsLayout = (LinearLayout) v.findViewById(R.id.layoutPageIcons);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter counts pages from this dialog's xtdr and fills each page from the record
        // passed here.
        pageAdapter = new RDTEditAdapter(getChildFragmentManager());
        pageAdapter.setRestoreXTDR(xtdr);

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        int tmpActiveFragIndex = 0; //default
        // Read before any new fragments are added, so on recreation it holds the fragments the
        // child manager restored.
        List<Fragment> tmpFragList = getChildFragmentManager().getFragments();
        frag = (TDRParametersEditFrag) getChildFragmentManager().findFragmentById(R.id.tdr_param_container);
        // With no fragment in the container this is a first creation; otherwise the child manager
        // has restored the pages.
        if(frag == null) { //first creation event
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            mFragList = new ArrayList<TDRParametersEditFrag>();
            // Each page is added and at once detached in the same transaction, so all exist but
            // none shows until one is attached.
            for (int i = 0; i < xtdr.OptionalDataCount; i++) {
                TDRParametersEditFrag tmpFrag = TDRParametersEditFrag.newInstance(xtdr, i);
                mFragList.add(tmpFrag);
                transaction.add(R.id.tdr_param_container, tmpFrag).detach(tmpFrag);
            }

            // Assumes at least one entry; page 0 is the one shown first.
            frag = mFragList.get(0);
            transaction.attach(frag);
            transaction.commit();
        } else { //onReturn dialog after background or after config rotation
            // Restored fragments take their index from their position in the manager's list and
            // get the current record again through setValue.
            mFragList = new ArrayList<TDRParametersEditFrag>();
            for(int i = 0; i<tmpFragList.size(); i++) {
                TDRParametersEditFrag tmpFrag = (TDRParametersEditFrag) tmpFragList.get(i);
                mFragList.add(tmpFrag);
                tmpFrag.setValue(xtdr, i);
                if(frag == tmpFrag)
                    tmpActiveFragIndex = i;
            }
        }

        //add shapes
        for (int i=0; i < xtdr.OptionalDataCount; i++) {
            // One icon per entry, coloured from the matching header; only the active page's icon
            // starts fully opaque.
            ColorShape shape = new ColorShape(getActivity());
            mPageIconsList.add(shape);
            shape.setActivatedState(i == tmpActiveFragIndex);
            shape.setColor(xtdr.rfgHeaders[i].RFGColor);
            // Width and height are both demens, which is 40dp in pixels.
            mIconsLayout.addView(shape, (int)shape.demens, (int)shape.demens);
            shape.setSerialIndex(i);
            shape.setOnClickListener(this);
            if(i == tmpActiveFragIndex)
                mCurrentActivePageIcon = i;
        }
        // Touches on the root view go to the gesture detector, which calls onFling.
        view.setOnTouchListener(this);
    }

    /**
     * Returns this so the call can be chained when building the dialog.
     */
    public TDRParametersEditDlgFrag setXTDR(XTDR ixtdr)
    {
        xtdr = ixtdr;
        return this;
    }

    /**
     * The listener hears the close before the framework dismisses, so it still gets this dialog's
     * tag.
     */
    @Override
    public void dismiss() {
        if (callback != null) {
            callback.onTDRParametersEditDlgClose(getTag());
        }
        super.dismiss();
    }

    public  interface OnTDRParametersEditDlgListener{
        void onTDRParametersEditDlgClose(String tag);
    }

    OnTDRParametersEditDlgListener callback;
    public TDRParametersEditDlgFrag setOnTDRParametersEditDlgListener( OnTDRParametersEditDlgListener icallback)
    {
        callback = icallback;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.tdr_params_ok:
                dismiss();
            break;
            default:
                // Any click that is not the OK button comes from a page icon, since only these two
                // kinds register this listener.
                ColorShape shape = (ColorShape)v;
                // Tapping the icon of the page already shown changes nothing.
                if(mCurrentActivePageIcon == shape.getSerialIndex())
                    break;
                mPageIconsList.get(mCurrentActivePageIcon).setActivatedState(false);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // Moving to a lower index slides the new page in from the left; a higher index
                // slides it in from the right.
                if(mCurrentActivePageIcon > shape.getSerialIndex())
                    transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                else
                    transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                // Same detach and attach swap as a fling, but it can jump any number of pages in
                // one step.
                transaction.detach(frag).attach(mFragList.get(shape.getSerialIndex())).commit();
                frag = mFragList.get(shape.getSerialIndex());
                shape.setActivatedState(true);
                mCurrentActivePageIcon = shape.getSerialIndex();
            break;
        }
    }

    /**
     * Pager adapter with one page per entry; when xtdr is null it reports zero pages and builds
     * none.
     */
    class RDTEditAdapter extends FragmentPagerAdapter {
        private XTDR restoreXTDR;

        public RDTEditAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Checks the dialog's xtdr for null but builds the page from restoreXTDR.
            return xtdr==null?null:TDRParametersEditFrag.newInstance(restoreXTDR, position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page may be a fragment reused by the manager, so setValue gives it the current
            // record and index each time.
            Object obj = super.instantiateItem(container, position);
            TDRParametersEditFrag frag = (TDRParametersEditFrag)obj;
            frag.setValue(restoreXTDR, position);
            return obj;
        }

        @Override
        public int getCount() {
            return xtdr==null?0:xtdr.OptionalDataCount;
        }

        public void setRestoreXTDR(XTDR ixtdr)
        {
            restoreXTDR = ixtdr;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Param Dlg OnCreate");
        super.onCreate(savedInstanceState);
        // Built here so it exists before onViewCreated registers the touch listener that feeds it.
        mGestures = new GestureDetector(getActivity(), this);
        mPageIconsList = new ArrayList<ColorShape>();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(LOG_TAG, "Param Dlg OnCreateDialog");
        return super.onCreateDialog(savedInstanceState);
    }


    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Param Dlg OnDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns true, so the root view consumes every touch sequence it receives.
        mGestures.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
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
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Example: a fling from x=500 to x=300 moves 200 pixels left, over 120, and at velocityX -800
     * its speed of 800 is over 200, so the next page is shown.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // right to left swipe
        if((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
            // On the last page a right-to-left fling does nothing.
            if(mCurrentActivePageIcon < mPageIconsList.size()-1) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                // Post-increment: the old icon is dimmed, then the index moves on to the next
                // page.
                mPageIconsList.get(mCurrentActivePageIcon++).setActivatedState(false);
                transaction.detach(frag);
                mPageIconsList.get(mCurrentActivePageIcon).setActivatedState(true);
                transaction.attach(mFragList.get(mCurrentActivePageIcon)).commit();
                frag = mFragList.get(mCurrentActivePageIcon);
            }
        }  else  if((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
                && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
            // On the first page a left-to-right fling does nothing.
            if(mCurrentActivePageIcon > 0){
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                // Post-decrement: the old icon is dimmed, then the index moves back to the
                // previous page.
                mPageIconsList.get(mCurrentActivePageIcon--).setActivatedState(false);
                transaction.detach(frag);
                mPageIconsList.get(mCurrentActivePageIcon).setActivatedState(true);
                transaction.attach(mFragList.get(mCurrentActivePageIcon)).commit();
                frag = mFragList.get(mCurrentActivePageIcon);
            }
        }
        // Returns false whether or not the page changed.
        return false;
    }

    /**
     * Square page marker filled with its entry's colour; it shows whether it is active through the
     * view's alpha, not through the paint.
     */
    private class ColorShape extends View {
        private final Context context;
        protected DisplayMetrics metrics;
        RectF rect;
        private Paint paint;
        private int draw_color;
        private int mSerialIndex;
        private boolean mActivated;
        /**
         * View alpha used for icons of pages not on screen; the active icon uses 1.0.
         */
        static final float INACTIVE_ALPHA = 0.5f;
        public float demens;

        public ColorShape(Context context) {
            super(context);
            this.context = context;
            metrics = new DisplayMetrics();
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // Side length in pixels: 40dp times the density, so a density of 2.0 gives 80 pixels.
            demens = 40.0f * metrics.density;
            rect = new RectF(0, 0, demens, demens);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            mActivated = false;
            // Paint.setColor sets the alpha from the colour as well, so setColor later replaces
            // this zero.
            paint.setAlpha(0);
        }

        public void setColor(int color) { draw_color = color; paint.setColor(color); }
        public void setSerialIndex(int si) { mSerialIndex = si; }
        public int getSerialIndex() { return mSerialIndex; }
        public void setActivatedState(boolean state) {
            mActivated = state;
            // Works on the whole view's opacity, separate from the alpha in the paint colour.
            setAlpha(mActivated ? 1.0f : INACTIVE_ALPHA);
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The 3-pixel corner radius is not scaled by density, unlike the square's size.
            canvas.drawRoundRect(rect, 3, 3, paint);
        }
    }
}
