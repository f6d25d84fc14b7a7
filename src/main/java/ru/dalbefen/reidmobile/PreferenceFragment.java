/*
 * Builds a small preference screen without the framework's preference classes. onCreate reads the
 * ListPreference elements of the XML resource named in the arguments into prefs, onCreateView
 * wraps that same list in an adapter on a plain ListView, and each row shows the title with the
 * entry matching the stored value. A click opens a single-choice dialog whose selection is
 * committed to the default SharedPreferences and then redrawn through notifyDataSetChanged; the
 * dialog is kept in a field only so onDestroyView can dismiss it.
 */
package ru.dalbefen.reidmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Support-library fragment that shows the ListPreference elements of a preference XML (its id in
 * the EXTRA_XML_ID argument) as a list of "title / current entry" rows. A click opens a single
 * choice dialog, and the chosen entry value is stored as a String in the default shared
 * preferences, where the viewers read it.
 */
public class PreferenceFragment extends Fragment implements AdapterView.OnItemClickListener
{
	public static final String EXTRA_XML_ID = "EXTRA_XML_ID";

	private static final String LOG_TAG = "myLogs";
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	/**
	 * Filled once in onCreate and shared by reference with the adapter, so it must be complete
	 * before onCreateView runs.
	 */
	private ArrayList<ListPref> prefs = new ArrayList<ListPref>();
	private ListPrefAdapter adapter;
	private AlertDialog dialog;

	public PreferenceFragment(){super();}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments no XML is read and the list stays empty.
		if (args != null) parsePreferences(args.getInt(EXTRA_XML_ID));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		ListView lvList = new ListView(getActivity());
		adapter = new ListPrefAdapter(getActivity(), prefs);
		lvList.setAdapter(adapter);
		lvList.setOnItemClickListener(this);
		return lvList;
	}

	@Override
	public void onDestroyView()
	{
		// The dialog is not a fragment, so it is closed with the view rather than leaked.
		if (dialog != null) dialog.dismiss();
		dialog = null;
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final ListPref pref = prefs.get(position);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				getActivity().getApplicationContext());
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle(pref.title)
				.setSingleChoiceItems(pref.entries, pref.getIndex(sp),
						new DialogInterface.OnClickListener()
						{
							@Override public void onClick(DialogInterface d, int which)
							{
								// Stored as a String: readers use getString and Integer.decode.
								sp.edit().putString(pref.key, pref.entryValues[which].toString())
										.commit();
								adapter.notifyDataSetChanged();
								d.dismiss();
							}
						})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.show();
	}

	/**
	 * Reads the ListPreference elements. Titles, entries and default values may be literals or
	 * @string / @array references; other elements are skipped.
	 */
	private void parsePreferences(int xmlId)
	{
		XmlResourceParser parser = getResources().getXml(xmlId);
		try
		{
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT)
			{
				// endsWith also matches a fully qualified tag, or any tag name that ends the same
				// way.
				if (event == XmlPullParser.START_TAG && parser.getName().endsWith("ListPreference"))
				{
					ListPref pref = new ListPref();
					pref.key = getStringAttr(parser, "key");
					pref.title = getStringAttr(parser, "title");
					pref.defaultValue = getStringAttr(parser, "defaultValue");
					pref.entries = getArrayAttr(parser, "entries");
					pref.entryValues = getArrayAttr(parser, "entryValues");
					if (pref.key != null) prefs.add(pref);
				}
			}
		} catch (XmlPullParserException e)
		{
			// Parse errors are only logged, so the list keeps whatever elements were read before
			// the error.
			Log.d(LOG_TAG, "Preference XML error: " + e.getMessage());
		} catch (IOException e)
		{
			Log.d(LOG_TAG, "Preference XML read error: " + e.getMessage());
		} finally
		{
			parser.close();
		}
	}

	private String getStringAttr(XmlResourceParser parser, String name)
	{
		// A nonzero resource id means the attribute is an @string reference, resolved here;
		// otherwise the raw text is returned, or null when the attribute is absent.
		int res = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
		if (res != 0) return getResources().getString(res);
		return parser.getAttributeValue(ANDROID_NS, name);
	}

	private CharSequence[] getArrayAttr(XmlResourceParser parser, String name)
	{
		int res = parser.getAttributeResourceValue(ANDROID_NS, name, 0);
		// Only @array references give entries; an absent or literal attribute gives an empty
		// array, so the dialog shows no choices.
		if (res != 0) return getResources().getTextArray(res);
		return new CharSequence[0];
	}

	/**
	 * One ListPreference. entries and entryValues go in pairs.
	 */
	private static class ListPref
	{
		String key;
		String title;
		String defaultValue;
		CharSequence[] entries;
		CharSequence[] entryValues;

		/** Position of the stored value in entryValues, or -1 */
		int getIndex(SharedPreferences sp)
		{
			// The XML default stands in until the preference has been stored; with neither,
			// nothing matches and -1 is returned.
			String value = sp.getString(key, defaultValue);
			if (value != null) for (int i = 0; i < entryValues.length; i++)
			{
				if (value.equals(entryValues[i].toString())) return i;
			}
			return -1;
		}
	}

	private class ListPrefAdapter extends ArrayAdapter<ListPref>
	{
		public ListPrefAdapter(Context context, ArrayList<ListPref> objects)
		{
			// super.getView fills text1 from the item's toString, so both text views are set again
			// below.
			super(context, android.R.layout.simple_list_item_2, android.R.id.text1, objects);
		}

		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = super.getView(position, convertView, parent);
			ListPref pref = getItem(position);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
					getContext().getApplicationContext());
			int index = pref.getIndex(sp);
			((TextView) row.findViewById(android.R.id.text1)).setText(pref.title);
			((TextView) row.findViewById(android.R.id.text2)).setText(
					(index >= 0 && index < pref.entries.length) ? pref.entries[index] : "");
			return row;
		}
	}
}
