/*
 * Shows the cable items of an XTDR's parsed body as a list, one row per item with its name,
 * material and scaled per-unit R and C values. The owner calls setXTDR, setCanSelect and
 * setOnCableTableListener, which chain, before the view is built, since onCreateView reads them
 * once to set the choice mode and the adapter. Clicks go to the listener with the row position,
 * and updateList redraws the rows after the owner changes the table.
 */
package ru.dalbefen.reidmobile;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import ru.dalbefen.reidmobile.REIS205DocumentParser.CableTable;

public class CableTableViewerFrag extends Fragment 
									 implements FilePreviewInterface, AdapterView.OnItemClickListener {

	private ListView lvList;
	private XTDR xtdr;
	private OnCableTableViewerListener mCablelistener;
	private boolean canSelect = false;
	public interface OnCableTableViewerListener {
		void onCableTableViewerItemClick(CableTable cableTable, int pos);
	}

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public Fragment setXTDR(XTDR xtdr){
		this.xtdr = xtdr;
		return this;
	}
	
	@Override
	public Fragment setOnContentSelectListener(View.OnClickListener b) {
		return null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cable_table_viewer, null);
		lvList = (ListView)v.findViewById(android.R.id.list);
		lvList.setOnItemClickListener(this);
		// With single choice the clicked row stays highlighted; with none, clicks still reach
		// onItemClick but nothing stays marked.
		lvList.setChoiceMode(canSelect?AbsListView.CHOICE_MODE_SINGLE:AbsListView.CHOICE_MODE_NONE);
		// Without an XTDR no adapter is set and the list stays empty.
		if (xtdr != null){
			XTDR.ICableTable cableTable = (XTDR.ICableTable) xtdr.ParsedBody;
			CableTableAdapter cad = new CableTableAdapter(getActivity(), cableTable.getItems(), getResources());
			lvList.setAdapter(cad);
		}
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mCablelistener != null){
			// The parsed body is passed on as a CableTable, together with the clicked row index.
			mCablelistener.onCableTableViewerItemClick((CableTable)xtdr.ParsedBody,position);		
		}
	}

	public void updateList(){
		// Calls getView again for the rows on screen, so edits made to the items appear without a
		// new adapter.
		lvList.invalidateViews();
	}
	
	public CableTableViewerFrag setOnCableTableListener(OnCableTableViewerListener l){
		this.mCablelistener = l;
		return this;
	}
	
	// draw list
	private class CableTableAdapter extends ArrayAdapter<XTDR.ICableItem> {

		/**
		 * Same list that was given to the superclass, so getView and the adapter's count read the
		 * same items.
		 */
		ArrayList<XTDR.ICableItem> values;
		FragmentActivity context;
		Resources res;
		String[] materials;
		public CableTableAdapter(FragmentActivity _context, ArrayList<XTDR.ICableItem> list, Resources _res) {
			super(_context, R.layout.cable_table_item, list);
			this.values = list;
			context = _context;
			res = _res;
			materials = res.getStringArray(R.array.txt_REIS205_materials);
		}

		private class ViewHolder {
			TextView name;
			TextView mater;
			TextView pogonR;
			TextView pogonC;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View row = convertView;
			// A row is inflated only when none is offered for reuse; its holder is kept in the
			// row's tag, so recycled rows skip the findViewById lookups.
			if (row == null) {
				row = context.getLayoutInflater().inflate(R.layout.cable_table_item, null);
				holder = new ViewHolder();
				holder.name = (TextView)row.findViewById(R.id.tv_cable_item_name);
				holder.mater = (TextView)row.findViewById(R.id.tv_cable_item_mater);
				holder.pogonR = (TextView)row.findViewById(R.id.tv_cable_item_pogon_r);	
				holder.pogonC = (TextView)row.findViewById(R.id.tv_cable_item_pogon_c);			
				row.setTag(holder);
			} else
				holder = (ViewHolder) row.getTag(); 

			// populating
			XTDR.ICableItem item = values.get(position);
			holder.name.setText(item.getName());
			// Scaled by 1e3 and shown with one decimal and a '.' separator in any locale, e.g.
			// 0.0125 becomes "12.5".
			holder.pogonR.setText(String.format(Locale.ENGLISH, "%.1f", item.CodeToPogR()*1e3f));
			// Scaled by 1e12 in total, e.g. 5e-11 becomes "50.0".
			holder.pogonC.setText(String.format(Locale.ENGLISH, "%.1f", item.CodeToPogC()*1.e9*1e3));
			holder.mater.setText(item.getMaterialName());
			return row;
		}
	}

	public CableTableViewerFrag setCanSelect(boolean b) {
		canSelect = b;
		return this;
	}
	
}
