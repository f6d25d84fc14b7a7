/*
 * Shows and edits the acquisition parameters of one trace, selected by position, inside an XTDR
 * document. setValue derives a DataMode from the document type, and onCreateView uses it to pick a
 * layout and decide which views to bind. updateValues then fills those views from the trace's
 * header and body parameter block. User edits flow back into the document: the name and comment
 * are saved on the IME Done action, and the shortening coefficient (ukor) is either typed and
 * clamped or picked from a spinner of stored velocity items. After a ukor change the VOP, speeds
 * and range shown are recomputed. setValue must run before onCreateView, since switching on a null
 * mDataMode throws.
 */
package ru.dalbefen.reidmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

public class TDRParametersEditFrag extends Fragment implements TextView.OnEditorActionListener, AdapterView.OnItemSelectedListener {

    private static final String LOG_TAG = "myLogs";

    /**
     * Bounds applied only to a typed ukor; values picked from the spinner are stored as the item
     * gives them.
     */
    private static final double MAX_UKOR = 7.0;
    private static final double MIN_UKOR = 1.0;
    /**
     * Megameters per second equal meters per microsecond, so LIGHT_SPEED / ukor gives the wave
     * speed in the trace's medium, e.g. ukor 1.5 gives 200.0 and half of that 100.0.
     */
    private static final double LIGHT_SPEED = 300.0; // megameters per second

    /**
     * Bundle key under which mCurrentUkor survives fragment recreation.
     */
    private static final String TAG_CURRENT_UKOR = "ru.ooonppstell.reid.TDRParametersEditFrag.CurrentUkor";

    private XTDR xtdr;
    /**
     * Index into both xtdr.rfgDataArrays and xtdr.rfgHeaders; the two arrays are read at the same
     * position.
     */
    private int mXTDR_Position;
    /**
     * Set only by setValue; a DocType other than 4, 5 or 6 leaves it unchanged, null on a fresh
     * fragment.
     */
    private DataMode mDataMode;
    TextView tvRange;
    TextView tvZondDuration;
    TextView tvZWave;
    TextView tvStartDelay;
    TextView tvAverage;
    TextView tvStretch;
    TextView tvGain;
    TextView tvShift;
    TextView tvVop;
    TextView tvV;
    TextView tvV2;
    EditText etUkor;
    EditText etName;
    EditText etComment;
    FrameLayout image;
    Spinner spCutList;
    /**
     * Spinner backing list: the inner table's items, with a "current value" entry inserted at
     * index 0, so spinner positions index straight into this list.
     */
    ArrayList<XTDR.IVOPItem> sysVOPList;
    private VOPAdapter mVOPAdapter;
    private InnerVOPTable mInnerVOPTable;
    /**
     * Ukor the trace had when first bound, restored from saved state after recreation, and used to
     * build the spinner's first entry.
     */
    private double mCurrentUkor;
    ColorShape shape;
    /**
     * Once true, setValue no longer overwrites mCurrentUkor, so the captured value stays the one
     * from the first binding or from saved state.
     */
    private boolean mBeenInitialized;

    /**
     * Calls setValue before the fragment is attached, so mDataMode is known by the time
     * onCreateView switches on it.
     */
    public static TDRParametersEditFrag newInstance(XTDR xtdr, int position) {
        Log.d(LOG_TAG, "TDRParametersEditFrag.newInstance");
        TDRParametersEditFrag frag = new TDRParametersEditFrag();
        frag.setValue(xtdr, position);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state marks the fragment initialized so a later setValue keeps the saved
        // ukor.
        if (savedInstanceState != null) {
            mBeenInitialized = true;
            mCurrentUkor = savedInstanceState.getDouble(TAG_CURRENT_UKOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = null;
        // Each mode inflates its own layout; views absent from a mode (tvAverage outside pulse,
        // tvStartDelay outside spark, tvZondDuration and tvZWave in wave) stay null, and
        // updateValues touches them only in the matching case.
        switch (mDataMode) {
            case DMODE_PULSE:
                v = inflater.inflate(R.layout.frag_tdr_parameters_edit, null);
                tvRange = (TextView) v.findViewById(R.id.tv_tdr_attr_range);
                tvStretch = (TextView) v.findViewById(R.id.tv_tdr_attr_stretch);
                tvGain = (TextView) v.findViewById(R.id.tv_tdr_attr_gain);
                tvZondDuration = (TextView) v.findViewById(R.id.tv_tdr_attr_zond_duration);
                tvShift = (TextView) v.findViewById(R.id.tv_tdr_attr_shift);
                tvAverage = (TextView) v.findViewById(R.id.tv_tdr_attr_average);
                tvZWave = (TextView) v.findViewById(R.id.tv_tdr_attr_z_wave);
                break;
            case DMODE_SPARK:
                v = inflater.inflate(R.layout.frag_tdr_spark_parameters_edit, null);
                tvRange = (TextView) v.findViewById(R.id.tv_tdr_attr_range);
                tvStretch = (TextView) v.findViewById(R.id.tv_tdr_attr_stretch);
                tvGain = (TextView) v.findViewById(R.id.tv_tdr_attr_gain);
                tvZondDuration = (TextView) v.findViewById(R.id.tv_tdr_attr_zond_duration);
                tvShift = (TextView) v.findViewById(R.id.tv_tdr_attr_shift);
                tvStartDelay = (TextView) v.findViewById(R.id.tv_tdr_attr_start_delay);
                tvZWave = (TextView) v.findViewById(R.id.tv_tdr_attr_z_wave);
                break;
            case DMODE_WAVE:
                v = inflater.inflate(R.layout.frag_tdr_wave_parameters_edit, null);
                tvRange = (TextView) v.findViewById(R.id.tv_tdr_attr_range);
                tvStretch = (TextView) v.findViewById(R.id.tv_tdr_attr_stretch);
                tvGain = (TextView) v.findViewById(R.id.tv_tdr_attr_gain);
                tvShift = (TextView) v.findViewById(R.id.tv_tdr_attr_shift);
                break;
        }
        // These views and editors exist in all three layouts, so they are bound after the switch.
        tvVop = (TextView) v.findViewById(R.id.tv_tdr_attr_vop);
        tvV = (TextView) v.findViewById(R.id.tv_tdr_attr_speed);
        tvV2 = (TextView) v.findViewById(R.id.tv_tdr_attr_speed_div_2);
        etUkor = (EditText) v.findViewById(R.id.et_tdr_attr_ukor);
        etUkor.setOnEditorActionListener(this);
        etComment = (EditText) v.findViewById(R.id.et_tdr_attr_comment);
        etComment.setOnEditorActionListener(this);
        spCutList = (Spinner) v.findViewById(R.id.spCutList);
        spCutList.setOnItemSelectedListener(this);
        mInnerVOPTable = InnerVOPTable.getInstance();
        // ArrayList.clone is a shallow copy of the list, so adding the extra entry below leaves
        // the shared table's own list unchanged.
        sysVOPList = (ArrayList<XTDR.IVOPItem>) mInnerVOPTable.getTable().getItems().clone();
        // The entry is made by the table so it has the same type as the stored items; its code is
        // set from mCurrentUkor, letting the user return to the trace's original coefficient.
        XTDR.IVOPItem item = mInnerVOPTable.getTable().createItem();
        item.setName(getString(R.string.txt_current_value));
        item.UkorToCode(mCurrentUkor);
        // Placed first, so it is the spinner's initial selection.
        sysVOPList.add(0, item);
        mVOPAdapter = new VOPAdapter(getActivity(), sysVOPList);
        spCutList.setAdapter(mVOPAdapter);
        // The name editor uses the framework id android.R.id.text1, which is the id onEditorAction
        // matches for name edits.
        etName = (EditText) v.findViewById(android.R.id.text1);
        etName.setOnEditorActionListener(this);
        image = (FrameLayout) v.findViewById(android.R.id.icon);
        // The color swatch is built in code and added to the icon frame; its color is set later by
        // updateValues.
        shape = new ColorShape(getActivity());
        image.addView(shape);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Guards against a fragment whose document was never set, such as one recreated by the
        // system without newInstance.
        if (xtdr != null) {
            updateValues();
        }
    }

    public void setValue(XTDR xtdr, int position) {
        this.xtdr = xtdr;
        mXTDR_Position = position;
        // document type selects which parameter set is shown
        switch (xtdr.DocType) {
            case 4:
                mDataMode = DataMode.DMODE_PULSE;
                break;
            case 5:
                mDataMode = DataMode.DMODE_SPARK;
                break;
            case 6:
                mDataMode = DataMode.DMODE_WAVE;
                break;
        }
        // Refreshes views only when they are already on screen; on the first call from newInstance
        // the fragment is not yet visible, and onViewCreated fills them instead.
        if (isVisible() && xtdr != null) {
            updateValues();
        }
        if (!mBeenInitialized) {
            // Captures the trace's ukor once, before any edit in this fragment changes it.
            mCurrentUkor = xtdr.rfgDataArrays[mXTDR_Position].getBodyParamBlock().getUkor();
            mBeenInitialized = true;
        }
    }

    /**
     * Formats every shown value in Locale.ENGLISH so decimals always use a dot. Derived values
     * come from ukor: with ukor 2.0, VOP shows 0.500, speed 150.0 and half speed 75.0.
     */
    private void updateValues() {
        XTDR.DataArray dataarray = xtdr.rfgDataArrays[mXTDR_Position];
        XTDR.BodyTDRBlock bodyparam = dataarray.getBodyParamBlock();
        XTDR.RFGHeader rfgheader = xtdr.rfgHeaders[mXTDR_Position];
        etName.setText(rfgheader.RFGName);
        shape.setColor(rfgheader.RFGColor);
        tvRange.setText(String.format(Locale.ENGLISH, "%.1f %s", bodyparam.getDiapLen(), getString(R.string.txt_dem_m)));
        tvStretch.setText(String.format(Locale.ENGLISH,"%d", bodyparam.getStretch()));
        tvGain.setText(String.format(Locale.ENGLISH,"%d %s", bodyparam.getGain_dB(), getString(R.string.txt_dem_db)));
        switch (mDataMode) {
            case DMODE_PULSE:
                tvZondDuration.setText(String.format(Locale.ENGLISH,"%.2f %s", bodyparam.getZond_ns(), getString(R.string.txt_dem_ns)));
                // The format forces a sign and appends a percent sign, e.g. 2.5 becomes "+2.500%".
                tvShift.setText(String.format(Locale.ENGLISH,"%+.3f%%", bodyparam.getShiftY_pcnt()));
                tvAverage.setText(Integer.toString(bodyparam.getAverage()));
                tvZWave.setText(String.format(Locale.ENGLISH, "%.1f", bodyparam.getZWave()));
                break;
            case DMODE_SPARK:
                tvZondDuration.setText(String.format(Locale.ENGLISH,"%.2f %s", bodyparam.getZond_ns(), getString(R.string.txt_dem_ns)));
                tvShift.setText(String.format(Locale.ENGLISH,"%+.3f%%", bodyparam.getShiftY_pcnt()));
                tvStartDelay.setText(String.format(Locale.ENGLISH, "%.3f", bodyparam.getStartDelay()));
                tvZWave.setText(String.format(Locale.ENGLISH,"%.1f", bodyparam.getZWave()));
                break;
            case DMODE_WAVE:
                tvShift.setText(String.format(Locale.ENGLISH,"%+.3f%%", bodyparam.getShiftY_pcnt()));
                break;
        }
        etUkor.setText(String.format(Locale.ENGLISH,"%.3f", bodyparam.getUkor()));
        tvVop.setText(String.format(Locale.ENGLISH, "%.3f", 1.0/bodyparam.getUkor()));
        tvV.setText(String.format(Locale.ENGLISH, "%.1f %s", LIGHT_SPEED / bodyparam.getUkor(), getString(R.string.txt_dem_light_speed)));
        tvV2.setText(String.format(Locale.ENGLISH, "%.1f %s", LIGHT_SPEED / 2.0 / bodyparam.getUkor(), getString(R.string.txt_dem_light_speed)));
        etComment.setText(xtdr.comment);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Dispatches on the id of the edited view. Returning false leaves the event unconsumed, so
        // the default Done handling still runs.
        switch (v.getId()) {
            case android.R.id.text1:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    xtdr.rfgHeaders[mXTDR_Position].RFGName = etName.getText().toString();
                }
                break;
            case R.id.et_tdr_attr_ukor:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    double ukor;
                    try {
                        // Unparsable text leaves the document and views untouched; the break exits
                        // the switch.
                        ukor = Double.parseDouble(etUkor.getText().toString());
                    } catch (NumberFormatException e) {
                        break;
                    }
                    // Clamps into [1, 7], e.g. 0.5 becomes 1.0 and 9 becomes 7.0.
                    if (ukor < MIN_UKOR) {
                        ukor = MIN_UKOR;
                    } else if (ukor > MAX_UKOR) {
                        ukor = MAX_UKOR;
                    }
                    XTDR.DataArray dataarray = xtdr.rfgDataArrays[mXTDR_Position];
                    XTDR.BodyTDRBlock bodyparam = dataarray.getBodyParamBlock();
                    // A Formatter with no destination writes into its own StringBuilder, read back
                    // by toString.
                    Formatter frm = new Formatter();
                    // VOP
                    frm.format(Locale.ENGLISH, "%.3f", 1.0/ukor);
                    tvVop.setText(frm.toString());
                    frm.close();
                    // The ukor is stored before the speeds, range and edit box are read back from
                    // bodyparam, so those lines show the updated block rather than the old value.
                    dataarray.setUkor(ukor);
                    // speed
                    Formatter frm1 = new Formatter();
                    frm1.format(Locale.ENGLISH, "%.1f %s", LIGHT_SPEED / bodyparam.getUkor(), getString(R.string.txt_dem_light_speed));
                    tvV.setText(frm1.toString());
                    frm1.close();
                    // speed/2
                    Formatter frm2 = new Formatter();
                    frm2.format(Locale.ENGLISH, "%.1f %s", LIGHT_SPEED / 2.0 / bodyparam.getUkor(), getString(R.string.txt_dem_light_speed));
                    tvV2.setText(frm2.toString());
                    frm2.close();
                    // range
                    Formatter frm3 = new Formatter();
                    frm3.format(Locale.ENGLISH, "%.1f %s", bodyparam.getDiapLen(), getString(R.string.txt_dem_m));
                    tvRange.setText(frm3.toString());
                    frm3.close();
                    // Ukor
                    Formatter frm4 = new Formatter();
                    // Rewrites the edit box with the stored value, so a clamped entry replaces the
                    // typed text, e.g. "9" becomes "7.000".
                    frm4.format(Locale.ENGLISH, "%.3f", bodyparam.getUkor());
                    etUkor.setText(frm4.toString());
                    frm4.close();
                }
                break;
            case R.id.et_tdr_attr_comment:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(LOG_TAG, etComment.getText().toString());
                    xtdr.comment = etComment.getText().toString();
                }
                break;
        }
        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Applies the picked item's ukor to the trace; picking index 0 restores the coefficient
        // captured in mCurrentUkor.
        if (position >= 0) {
            // The item converts its stored code back into a ukor; the same conversion feeds the
            // dropdown's second line.
            double ukor = (sysVOPList.get(position)).CodeToUkor();
            XTDR.DataArray dataarray = xtdr.rfgDataArrays[mXTDR_Position];
            XTDR.BodyTDRBlock bodyparam = dataarray.getBodyParamBlock();
            tvVop.setText(String.format(Locale.ENGLISH, "%.3f", 1.0/ukor));
            // As in onEditorAction, the value is stored before speeds and range are read back from
            // the block.
            dataarray.setUkor(ukor);
            // speed
            tvV.setText(String.format(Locale.ENGLISH, "%.1f %s", LIGHT_SPEED / bodyparam.getUkor(), getString(R.string.txt_dem_light_speed)));
            // speed/2
            tvV2.setText(String.format(Locale.ENGLISH, "%.1f %s", LIGHT_SPEED / 2.0 / bodyparam.getUkor(), getString(R.string.txt_dem_light_speed)));
            // range
            tvRange.setText(String.format(Locale.ENGLISH, "%.1f %s", bodyparam.getDiapLen(), getString(R.string.txt_dem_m)));
            // Ukor
            etUkor.setText(String.format(Locale.ENGLISH, "%.3f", ukor));
        }
    }

    /**
     * Nothing to do: the trace keeps its last ukor when the selection is cleared.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the captured ukor is saved; the edited name, comment and ukor already live in the
        // xtdr object.
        outState.putDouble(TAG_CURRENT_UKOR, mCurrentUkor);
        super.onSaveInstanceState(outState);
    }

    /**
     * Caches row views in the row's tag; text2 is bound only for dropdown rows.
     */
    private static class ViewHolder {
        TextView text1;
        TextView text2;
    }

    /**
     * Closed spinner rows show only the item name; dropdown rows add the item's ukor to three
     * decimals.
     */
    private class VOPAdapter extends ArrayAdapter<XTDR.IVOPItem> {

        private Context context;
        private final ArrayList<XTDR.IVOPItem> values;

        public VOPAdapter(Context context, ArrayList<XTDR.IVOPItem> objects) {
            super(context, android.R.layout.simple_list_item_1, objects);
            this.values = objects;
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            // New rows are inflated and tagged with a holder; recycled rows reuse the tag instead
            // of searching the view tree again.
            if (v == null) {
                LayoutInflater vi =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(android.R.layout.simple_list_item_1, null);
                holder = new ViewHolder();
                holder.text1 = (TextView) v.findViewById(android.R.id.text1);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            XTDR.IVOPItem item = values.get(position);
            holder.text1.setText(item.getName());
            return v;
        }

        /**
         * Uses the two-line layout, so recycled dropdown views carry a holder with both text
         * fields set.
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
            if (v == null) {
                LayoutInflater vi =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(android.R.layout.simple_list_item_2, null);
                holder = new ViewHolder();
                holder.text1 = (TextView) v.findViewById(android.R.id.text1);
                holder.text2 = (TextView) v.findViewById(android.R.id.text2);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            XTDR.IVOPItem item = values.get(position);
            holder.text1.setText(item.getName());
            holder.text2.setText(String.format(Locale.ENGLISH, "%.3f", item.CodeToUkor()));
            return v;
        }
    }

    /**
     * Small swatch that draws a filled, anti-aliased rounded square in the trace color.
     */
    private class ColorShape extends View {
        private final Context context;
        protected DisplayMetrics metrics;
        private Paint paint;
        private int draw_color;
        RectF rect;

        public ColorShape(Context context) {
            super(context);
            this.context = context;
            metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(metrics);
            // The square is 20 dp on a side, scaled by display density, e.g. 40 px at density 2.0.
            rect = new RectF(0, 0, 20*metrics.density, 20*metrics.density);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }

        public void setColor(int color) {
            draw_color = color;
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Corner radii are 3 raw pixels, not scaled by density.
            canvas.drawRoundRect(rect, 3f, 3f, paint);
        }
    }

    /**
     * Parameter set shown for a trace: document types 4, 5 and 6 map to pulse, spark and wave in
     * setValue.
     */
    private enum DataMode {
        DMODE_PULSE,
        DMODE_SPARK,
        DMODE_WAVE
    }

}
