package ru.dalbefen.reidmobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * DialogFragment, that show RFG List and return to parent control RFG user select
 * RFGSelectFrag reading previously formed List (using setXTDR) 
 * implement single select in simple mode by click on one RFG
 * it is single use/issue DialogFragment: after selection it dismiss themself
 * parent need to implement interface, for get select result
 *
 */
public class RFGSelectFrag extends DialogFragment implements AdapterView.OnItemClickListener    {
    private final String LOG_TAG = "myLogs";
    private static final String EXTRA_LIST = "ru.ooonppstell.reid.RFGSelectFrag.list";
    private ListView lvRFG;
    private RFG_ListAdapter adapter;
    private ArrayList <RFG_AdatpterElement> list = new ArrayList<RFG_AdatpterElement>();
    
    private OnRFGSelectFragListener thislistener;
    private XTDR xtdr;
    
    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. Data is
     * passed through setXTDR instead.
     */
    public RFGSelectFrag() {
        super();
    }
    
    /**
     * Call this before the view is created. It appends one row per optional data block, pairing
     * rfgHeaders[i] with rfgDataArrays[i], so both arrays need at least OptionalDataCount entries.
     * Null leaves the list unchanged, and a second call appends again. Returns this for chaining.
     */
    public RFGSelectFrag setXTDR(XTDR xtdr) {
        if(xtdr != null) {
            this.xtdr = xtdr;
            for (int i = 0; i < xtdr.OptionalDataCount; i++) {
                RFG_AdatpterElement element = new RFG_AdatpterElement();
                element.rfgHeader = xtdr.rfgHeaders[i];
                element.dataArray = xtdr.rfgDataArrays[i];
                list.add(element);
            }
        }
        return this;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(LOG_TAG, "onCreateView");
        getDialog().setTitle(R.string.txt_select_rfg);
        View v = inflater.inflate(R.layout.frag_rfg_select, null);
        lvRFG = (ListView) v.findViewById(android.R.id.list);
        // The adapter holds the same list object that setXTDR filled.
        adapter = new RFG_ListAdapter(getActivity(), R.layout.rfg_select_item, list);
        lvRFG.setAdapter(adapter);
        lvRFG.setOnItemClickListener(this);
        
        return v;
    }

    public RFGSelectFrag
    setOnRFGSelectFragListener(OnRFGSelectFragListener listener) {
        thislistener = listener;
        return this;
    }    

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // pos equals the block index i in the XTDR arrays because rows were added in that order.
        // The tag lets a parent with several dialogs tell them apart. The dialog closes even when
        // no listener is set.
        if((pos >= 0) && (thislistener != null)) thislistener.onRFGSelectFragItemSelect(getTag(), pos);
        dismiss();
    }
       
    /*
     * list item view for ListView
     * ArrayAdapter take from XTDR header with list of RFG and produce view with RFG Name, RFG params
     * view fills items:
     * 
     *  - Color plate (as FrameLayout with dinamic drawable ColorShape (inhereted from View)
     *  - Text 1 contains string with RFG Name
     *  - Text 2 contains range length of the RFG data
     */
    
    
    private class RFG_ListAdapter extends ArrayAdapter<RFG_AdatpterElement> {
        /**
         * Builds one row per RFG_AdatpterElement. The row layout must contain text1, text2 and the
         * colour frame.
         */
        private final Activity context;
        private final ArrayList <RFG_AdatpterElement> values;
        private final int resourceId;
        
        public RFG_ListAdapter(Activity context,  int textViewResourceId,ArrayList <RFG_AdatpterElement> objects) {
            super(context, textViewResourceId, objects);
            this.values = objects;
            this.context = context;
            this.resourceId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder h;
            
            // A new row builds its ColorShape once. Recycled rows reuse it and only change its
            // colour.
            if(v == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(resourceId, null);
                h = new ViewHolder();
                h.text1 = (TextView)v.findViewById(android.R.id.text1);
                h.text2 = (TextView)v.findViewById(android.R.id.text2);
                h.image = (FrameLayout)v.findViewById(R.id.rfg_select_item_rfg_color);
                h.shape = new ColorShape(getContext());
                h.image.addView(h.shape);
                v.setTag(h);
            }
            else h = (ViewHolder)v.getTag();
            
            RFG_AdatpterElement  element = values.get(position);
            h.text1.setText(new String(element.rfgHeader.RFGName)); 
            // Concatenating with "" yields text, because setText with a bare int would treat it as
            // a string resource id.
            h.text2.setText("" + element.dataArray.getBodyParamBlock().getDiapLen());
            h.shape.setColor(element.rfgHeader.RFGColor);
            return v;
            
        }
        
        private class ViewHolder {
            TextView text1;
            TextView text2;
            FrameLayout image;
            ColorShape shape;   
        }
        
    }
    /* special view that represent color block with round border 
     * draw as rectangle with rounded corners and heights colors
     */
    
    private class ColorShape  extends View {
        
        private static final float SIDE_SIZE = 20;
        private Paint paint;
        private final Context context;
        protected DisplayMetrics metrics;
        RectF rect;
       
        
        public ColorShape(Context context) {
            super(context);
            this.context = context;
            metrics = new DisplayMetrics();
            
            ((WindowManager)context.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay().getMetrics(metrics);
            // The side is 20 dp converted to pixels, so density 2.0 gives a 40×40 px square.
            rect = new RectF(0,0, SIDE_SIZE*metrics.density, SIDE_SIZE*metrics.density);
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
        }
       
        public void setColor(int color) {
            paint.setColor(color);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The corner radius 3 is in pixels and is not scaled by density.
            canvas.drawRoundRect(rect, 3, 3, paint);
        }
       
        
    }
    
    /**
     * Pairs a header with the data array of the same index.
     */
    private class RFG_AdatpterElement {
        XTDR.RFGHeader rfgHeader;
        XTDR.DataArray dataArray;
        
    }
    
    /*
     * for parent listener interface for return selected RFG
     */
    public static interface OnRFGSelectFragListener {
        public void onRFGSelectFragItemSelect(String tag, int pos);
    }

    

  

    
}
