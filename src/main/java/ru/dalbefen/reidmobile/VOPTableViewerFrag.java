/*
 * Shows the rows of an XTDR's table in a ListView and reports row clicks to an
 * OnVOPTableViewerListener. The owner sets the XTDR, the listener and whether rows can be selected
 * through chained setters before the view is built, because onCreateView reads all three. A
 * default shared preference picks which derived value the single value column shows and sets its
 * header text. Rows come from a ViewHolder-based adapter that works out each shown value from the
 * item's CodeToUkor result.
 */
package ru.dalbefen.reidmobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class VOPTableViewerFrag extends Fragment implements
		AdapterView.OnItemClickListener, FilePreviewInterface
{

	/**
	 * Preference holding "0", "1" or "2" as a string; it is parsed with Integer.decode.
	 */
	private static final String VOP_COLUMN_KEY = "use_vop_units";

	private XTDR xtdr;
	private OnVOPTableViewerListener mVOPlistener;
	private boolean canSelect = false;

	private ListView lvList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.vop_table_viewer, null);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext());

		TextView text = (TextView) v.findViewById(R.id.tv_vop_item_use);
		// Any value other than 0, 1 or 2 leaves the header text from the layout.
		if (text != null) switch (Integer.decode(pref.getString(VOP_COLUMN_KEY, "0")))
		{
		case 0:
			text.setText(R.string.txt_cable_cut);
			break;
		case 1:
			text.setText(R.string.txt_cable_vop);
			break;
		case 2:
			text.setText(R.string.txt_cable_vd2);
			break;
		}

		lvList = (ListView) v.findViewById(android.R.id.list);
		lvList.setOnItemClickListener(this);
		// Single choice keeps the tapped row highlighted while it is the selection in the editor.
		lvList.setChoiceMode(canSelect ? ListView.CHOICE_MODE_SINGLE
									   : ListView.CHOICE_MODE_NONE);

		// Without an XTDR no adapter is set and the list stays empty.
		if (xtdr != null)
		{
			XTDR.IVOPTable table = (XTDR.IVOPTable) xtdr.ParsedBody;

			int column = 0;
			// Defaults to 0 when the preference has never been saved.
			if (pref.contains(VOP_COLUMN_KEY)) column =
					Integer.decode(pref.getString(VOP_COLUMN_KEY, "0"));

			VOPTableAdapter adapter = new VOPTableAdapter(getActivity(), table.getItems(),
														  column);
			lvList.setAdapter(adapter);
		}

		return v;
	}

	@Override public Fragment setXTDR(XTDR xtdr)
	{
		this.xtdr = xtdr;
		return this;
	}

	@Override public Fragment setOnContentSelectListener(View.OnClickListener listener)
	{
		return null;
	}

	public VOPTableViewerFrag setOnVopTableListener(OnVOPTableViewerListener listener)
	{
		mVOPlistener = listener;
		return this;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Only the position is passed on; the listener indexes into the table's items itself.
		if (mVOPlistener != null) mVOPlistener
				.onVOPTableViewerItemClick((XTDR.IVOPTable) xtdr.ParsedBody, position);
	}

	public void updateList()
	{
		// Rebinds the visible rows, so getView reads the edited items again without a new adapter.
		lvList.invalidateViews();
	}

	public VOPTableViewerFrag setCanSelect(boolean newState)
	{
		this.canSelect = newState;
		return this;
	}

	public interface OnVOPTableViewerListener
	{
		void onVOPTableViewerItemClick(XTDR.IVOPTable table, int position);
	}

	/**
	 * Binds each item to a row; the column value decides which derived figure fills the single
	 * value cell.
	 */
	private class VOPTableAdapter extends ArrayAdapter<XTDR.IVOPItem>
	{
		FragmentActivity context;
		ArrayList<XTDR.IVOPItem> values;
		private int use_column;

		public VOPTableAdapter(FragmentActivity context, ArrayList<XTDR.IVOPItem> objects,
							   int column)
		{
			super(context, R.layout.vop_table_item, R.id.tv_vop_item_name, objects);
			this.context = context;
			this.values = objects;
			this.use_column = column;
		}

		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			ViewHolder holder;
			// A recycled row already carries its ViewHolder in its tag, so the view lookups happen
			// only once per inflated row.
			if (row == null)
			{
				row = context.getLayoutInflater().inflate(R.layout.vop_table_item,
														  null, true);
				holder = new ViewHolder();
				holder.name = (TextView) row.findViewById(R.id.tv_vop_item_name);
				holder.use = (TextView) row.findViewById(R.id.tv_vop_item_use);

				// A layout with no single value cell is the wide variant that shows all four
				// figures at once.
				if (holder.use == null)
				{
					holder.ukor = (TextView) row.findViewById(R.id.tv_vop_item_ukor);
					holder.vop = (TextView) row.findViewById(R.id.tv_vop_item_vop);
					holder.v = (TextView) row.findViewById(R.id.tv_vop_item_v);
					holder.vd2 = (TextView) row.findViewById(R.id.tv_vop_item_vd2);
				}
				row.setTag(holder);
			} else holder = (ViewHolder) row.getTag();

			XTDR.IVOPItem item = values.get(position);
			holder.name.setText(item.getName());
			double ukor = item.CodeToUkor();

			if (holder.use == null)
			{
				// Locale.ENGLISH keeps '.' as the decimal mark. Example: ukor 1.468 gives "1.468"
				// here and 1/1.468 shown as "0.681" below.
				holder.ukor.setText(String.format(Locale.ENGLISH, "%.3f", ukor));
				holder.vop.setText(String.format(Locale.ENGLISH, "%.3f", 1 / ukor));
				holder.v.setText(String.format(Locale.ENGLISH, "%.1f", Metrolog.LIGHT_SPEED_MPUS / ukor));
				holder.vd2.setText(String.format(Locale.ENGLISH, "%.1f", 150d / ukor));
			} else switch (use_column)
			{
			case 0:
				holder.use.setText(String.format(Locale.ENGLISH, "%.3f", ukor));
				break;
			case 1:
				holder.use.setText(String.format(Locale.ENGLISH, "%.3f", 1 / ukor));
				break;
			case 2:
				holder.use.setText(String.format(Locale.ENGLISH, "%.1f", 150d / ukor));
				break;
			}

			return row;
		}

	}

	private class ViewHolder
	{
		TextView name;
		TextView use;
		TextView ukor;
		TextView vop;
		TextView v;
		TextView vd2;
	}
}
