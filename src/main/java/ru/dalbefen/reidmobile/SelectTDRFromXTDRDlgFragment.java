/*
 * Shows the traces of several source XTDR documents as an expandable list, with one group per
 * document and one checkable row per trace, and on OK builds a new XTDR from the checked rows.
 * Callers chain makeDialog, setXTDR and setBackListener before showing it. setXTDR fills groups,
 * choices and xtdrlist, which onCreateDialog then wraps in an RFGAdapter. Row clicks record checks
 * in choices and count them in choiceCnt, and prepareXTDR walks choices to copy the checked traces
 * before the result goes to the listener.
 */
package ru.dalbefen.reidmobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Checkable;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;

public class SelectTDRFromXTDRDlgFragment extends DialogFragment implements
		DialogInterface.OnClickListener, ExpandableListView.OnChildClickListener
{
	/**
	 * Receives the assembled document only when the user presses OK with at least one trace
	 * checked.
	 */
	public interface OnSelectTDRfromXTDRListener
	{
		void onSelectTDRComplite(XTDR newXTDR);
	}	
	private ExpandableListView explvcontainer;
	private ArrayList<RFGAdapterGroup> groups;
	private RFGAdapter adapter;
	/**
	 * One map per group, in the same order as groups; each maps a child position to whether that
	 * row is checked, and rows that were unchecked stay in the map with false.
	 */
	private ArrayList<SparseBooleanArray> choices=new ArrayList<SparseBooleanArray>();
	/**
	 * Number of rows currently checked across all groups, kept between 0 and XTDR.MAX_RFG_IN_FILE
	 * by onChildClick.
	 */
	private int choiceCnt;
	private OnSelectTDRfromXTDRListener backListener;
	private ArrayList<XTDR> xtdrlist;

	static public SelectTDRFromXTDRDlgFragment makeDialog()
	{
		return new SelectTDRFromXTDRDlgFragment();
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, this);
		adb.setTitle(R.string.txt_select_tdr_for_edit);
		explvcontainer = (ExpandableListView)getActivity().getLayoutInflater().inflate(
						android.R.layout.expandable_list_content, null);
		// setXTDR must run before the dialog is created; otherwise the list gets no adapter and
		// shows no rows.
		if(groups!=null)
		{
			adapter = new RFGAdapter(getActivity(), groups);
			explvcontainer.setAdapter(adapter);
		}
		adb.setView(explvcontainer);
		explvcontainer.setOnChildClickListener(this);
		return adb.create();
	}
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch(which)
		{
			case Dialog.BUTTON_POSITIVE:
				{
					// prepareXTDR returns null when nothing is checked, so OK with no selection
					// just closes the dialog without calling the listener.
					XTDR xtdr = prepareXTDR();
					if(xtdr!=null)
						if(backListener!=null) backListener.onSelectTDRComplite(xtdr);
				}
				break;
			case Dialog.BUTTON_NEGATIVE:
				break;
		}
	}
	/**
	 * A null list leaves the earlier state untouched. Otherwise groups and choices are rebuilt
	 * together so that index j in each refers to xtdrlist.get(j), and the check count restarts at
	 * zero. Only the first OptionalDataCount headers and data arrays of each source become rows.
	 */
	public SelectTDRFromXTDRDlgFragment setXTDR(ArrayList<XTDR> xtdrlst)
	{
		if(xtdrlst==null) return this;
		xtdrlist = xtdrlst;
		groups = new ArrayList<RFGAdapterGroup>();
		choices.clear();
		for(XTDR xtdr:xtdrlist)
		{
			RFGAdapterGroup group = new RFGAdapterGroup();
			group.text = xtdr.xtdrName;
			group.rfglist = new ArrayList<RFG_AdatpterElement>();
			for(int i=0;i<xtdr.OptionalDataCount;i++)
			{
				RFG_AdatpterElement element = new RFG_AdatpterElement();
				element.rfgHeader = xtdr.rfgHeaders[i];
				element.dataArray = xtdr.rfgDataArrays[i];
				group.rfglist.add(element);
			}
			groups.add(group);
			choices.add(new SparseBooleanArray());
		}
		choiceCnt = 0;
		return this;
	}
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id)
	{
		// The row view must implement Checkable, or this cast throws ClassCastException.
		Checkable cv =      ((Checkable)v);
		// Unchecking is always allowed. Checking is refused with a toast once choiceCnt has
		// reached XTDR.MAX_RFG_IN_FILE, so with that many rows already checked, a click on an
		// unchecked row leaves it unchecked.
		if(cv.isChecked())
		{
			cv.setChecked(false);
			choiceCnt--;
			choices.get(groupPosition).put(childPosition, false);
		}
		else
			if(choiceCnt<XTDR.MAX_RFG_IN_FILE)
			{
				cv.setChecked(true);
				choiceCnt++;
				choices.get(groupPosition).put(childPosition, true);
			}
			else
			{
				Toast.makeText(getActivity(), R.string.txt_msg_can_select_only_4_tdr,
						Toast.LENGTH_LONG).show();
			}
		
		// Returning true marks the click as handled by this listener.
		return true;
	}
	private XTDR prepareXTDR()
	{
		XTDR xtdr;
		if(choiceCnt==0) return null;
		xtdr = new XTDR();
		xtdr.comment = new String();
		xtdr.CommentSize = 0;
		Calendar calendar = Calendar.getInstance();
		xtdr.dateTime.date.Day = (byte)calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based (January is 0); files and devices hold months 1..12.
		xtdr.dateTime.date.Month = (byte)(calendar.get(Calendar.MONTH) + 1);
		// The year is stored as an offset from 2000, so 2024 becomes 24.
		xtdr.dateTime.date.Year = (byte)(calendar.get(Calendar.YEAR)-2000);
		xtdr.dateTime.time.Hour = (byte)calendar.get(Calendar.HOUR_OF_DAY);
		xtdr.dateTime.time.Min = (byte)calendar.get(Calendar.MINUTE);
		xtdr.dateTime.time.Sec = (byte)calendar.get(Calendar.SECOND);
		xtdr.VerHi=2; xtdr.VerLo=0; xtdr.VerBuild=0;
		// DocType is taken from the first source only, even when the sources differ.
		xtdr.DocType = xtdrlist.get(0).DocType;
		// The new document is named after the first source, so the editor can offer a name.
		xtdr.xtdrName = xtdrlist.get(0).xtdrName;
		xtdr.OptionalDataCount = 0;
		// When every source shares one TDRType, it is kept and the traces are shared. Otherwise
		// TDRType is set to -1 and the traces are converted through UniDocumentParser, as
		// FileManActivity.xtdrcat does.
		boolean sameType = compareDevTypes(xtdrlist);
		xtdr.TDRType = sameType ? xtdrlist.get(0).TDRType : XTDR.TDR_TYPE_ALL;
		UniDocumentParser uniparcer = new UniDocumentParser();
		// i is the output slot. Checked rows are packed into slots 0 to choiceCnt-1 in group order
		// and, inside a group, by ascending child position, because SparseBooleanArray keeps its
		// keys sorted. For example, checks at group 0 child 2 and group 1 child 0 fill slots 0 and
		// 1.
		int i=0;
		for(int j=0;j<choices.size();j++)
		{	
			SparseBooleanArray map = choices.get(j);
			for(int k=0;k<map.size();k++)
			{
				int key = map.keyAt(k);
				// Entries set to false by unchecking remain in the map and are skipped here.
				if(map.get(key))
				{
					xtdr.rfgHeaders[i] = xtdr.createRFGHeader();
					// The colour follows the output slot, not the source trace, so the first
					// chosen trace always gets userRFGColors[0].
					xtdr.rfgHeaders[i].RFGColor=XTDR.userRFGColors[i];
					xtdr.rfgHeaders[i].RFGName=new String(xtdrlist.get(j).rfgHeaders[key].RFGName);
					xtdr.rfgHeaders[i].XShift=xtdrlist.get(j).rfgHeaders[key].XShift;
					xtdr.rfgHeaders[i].YShift=xtdrlist.get(j).rfgHeaders[key].YShift;
					// With one TDRType the data array is shared by reference with the source
					// XTDR; only the name is copied into a new String.
					xtdr.rfgDataArrays[i] = sameType ? xtdrlist.get(j).rfgDataArrays[key]
							: uniparcer.createDataArray(xtdrlist.get(j).rfgDataArrays[key]);
					xtdr.OptionalDataCount++;
					i++;
				}
			}
		}
		return xtdr;
	}
	/**
	 * Returns true when every element has the same TDRType as the first. The list must be
	 * non-empty, which holds here because a checked row needs at least one group.
	 */
	private boolean compareDevTypes(ArrayList<XTDR> list)
	{
		short devtype = list.get(0).TDRType;
		for(XTDR xtdr:list)
		{
			if(devtype!=xtdr.TDRType) return false;
		}
		return true;
	}
	/**
	 * Serves rows straight from the groups list. getGroup and getChild return null and all ids are
	 * 0, so positions alone identify rows and nothing may rely on ids.
	 */
	private class RFGAdapter extends BaseExpandableListAdapter
	{
		private final Context mcontext;
		private final ArrayList<RFGAdapterGroup> mlist;
		public RFGAdapter(Context context, ArrayList<RFGAdapterGroup> list)
		{
			super();
			mcontext=context;
			mlist=list;
		}
		@Override public int getGroupCount() {return mlist.size();}
		@Override public int getChildrenCount(int groupPosition)
		{return mlist.get(groupPosition).rfglist.size();}
		@Override public Object getGroup(int groupPosition) {return null;}
		@Override public Object getChild(int groupPosition, int childPosition){return null;}
		@Override public long getGroupId(int groupPosition){return 0;}
		@Override public long getChildId(int groupPosition, int childPosition){return 0;}
		@Override public boolean hasStableIds(){return false;}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent)
		{
			if(convertView==null)
			{
				convertView = ((LayoutInflater)mcontext.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
										android.R.layout.simple_expandable_list_item_1, null);
			}
			TextView text = (TextView) convertView.findViewById(android.R.id.text1);
			text.setText(mlist.get(groupPosition).text);
			return convertView;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent)
		{
			ColorShape col;
			if(convertView==null)
			{
					convertView = ((LayoutInflater)mcontext.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE)).inflate(
										R.layout.rfg_select_item, null);
					// The swatch is created only when a row is first inflated and is kept in the
					// view tag, so a recycled row reuses its swatch and only gets a new colour.
					col = new ColorShape(getActivity());
					convertView.setTag(col);
					FrameLayout colorFrame = (FrameLayout)convertView.findViewById(R.id.rfg_select_item_rfg_color);
					colorFrame.addView(col);
			}
			col = (ColorShape)convertView.getTag();
			TextView text1 = (TextView)convertView.findViewById(
					android.R.id.text1);
			TextView text2 = (TextView)convertView.findViewById(
					android.R.id.text2);
			RFG_AdatpterElement element = mlist.get(groupPosition).rfglist.get(childPosition);
			text1.setText(element.rfgHeader.RFGName);
			// The second line shows getDiapLen of the trace's body parameter block, followed by a
			// unit string from resources.
			text2.setText(new StringBuilder(
						Double.toString(element.dataArray.getBodyParamBlock().getDiapLen())).
					append(" ").append(getString(R.string.txt_dem_m)).toString());
			col.setColor(element.rfgHeader.RFGColor);
			// A recycled row shows the check of the trace it now holds, not of its last one.
			((Checkable)convertView).setChecked(choices.get(groupPosition).get(childPosition));
			return convertView;
		}
		@Override public boolean isChildSelectable(int groupPosition,
					int childPosition){return true;}
	};
	private class RFGAdapterGroup
	{
		public String text;
		public ArrayList<RFG_AdatpterElement> rfglist;
	};
	private class RFG_AdatpterElement
	{
		XTDR.RFGHeader rfgHeader;
		XTDR.DataArray dataArray;
	};
	/**
	 * A square colour swatch SIDE_SIZE density-independent pixels wide with rounded corners; on a
	 * screen with density 2.0 the rectangle is 40 by 40 pixels. The corner radius of 3 is not
	 * scaled.
	 */
	private class ColorShape extends View
	{
		private static final float SIDE_SIZE = 20.0f;
		private final Context context;
		RectF rect;
		private Paint paint;
		protected DisplayMetrics metrics;

		public ColorShape(Context context)
		{
			super(context);
			this.context=context;
			metrics =  new DisplayMetrics();
			((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(metrics);
			rect = new RectF(0,0,SIDE_SIZE*metrics.density,SIDE_SIZE*metrics.density);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
		}
		public void setColor(final int color)
		{
			paint.setColor(color);
		}
		@Override protected void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			canvas.drawRoundRect(rect, 3, 3, paint);
		}
	};
	/**
	 * Returns this, so it can be chained after makeDialog and setXTDR.
	 */
	public SelectTDRFromXTDRDlgFragment setBackListener(final OnSelectTDRfromXTDRListener listener)
	{
		this.backListener = listener;
		return this;
	}
}
