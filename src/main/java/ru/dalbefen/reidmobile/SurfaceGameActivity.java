/*
 * Places a PlaceholderFragment in its container and inflates an options menu. The fragment wires
 * two buttons: the second toggles a CheckedLinearLayout and the first does nothing. The fragment
 * also holds a pair of routines. One writes a fixed JSON object with a name and an age to a text
 * file in a folder on external storage, and the other reads that file back and shows the values in
 * a text view.
 */
package ru.dalbefen.reidmobile;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SurfaceGameActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_surface_game);
		// The fragment is added only on first creation; after a restore the fragment manager
		// brings back the existing one, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.surface_game, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed without any action.
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public static class PlaceholderFragment extends Fragment implements View.OnClickListener
	{
		Button butSave;
		Button butLoad;
		TextView text1;
		private static final String LOG_TAG = "myLogs";
		private static final String FILE_NAME = "test.json.txt";
		private static final String JSON_TAG_NAME = "name";
		private static final String JSON_TAG_AGE = "age";
		/**
		 * The view with id checkedLayout must be a CheckedLinearLayout, or the cast in
		 * onCreateView fails.
		 */
		CheckedLinearLayout layout;

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_surface_game, container,
					false);
			butSave =(Button)rootView.findViewById(R.id.button1); butSave.setOnClickListener(this); 
			butLoad =(Button)rootView.findViewById(R.id.button2); butLoad.setOnClickListener(this); 
			layout = (CheckedLinearLayout)rootView.findViewById(R.id.checkedLayout);
			return rootView;
		}
		@Override public void onClick(View v)
		{
			switch(v.getId())
			{
				case R.id.button1:
					break;
				case R.id.button2:
					layout.toggle();
					break;
			}
		}
		/**
		 * Builds the path from the external storage root, the folder named by txt_FlashRootDir and
		 * FILE_NAME. It returns silently when storage is not mounted or the folder cannot be made.
		 */
		private void textSave()
		{
			String state = Environment.getExternalStorageState();
			if(state.equals(Environment.MEDIA_MOUNTED)==false) return;
			final StringBuilder sb = new StringBuilder(
					Environment.getExternalStorageDirectory().getAbsolutePath());
			sb.append("/").append(getString(R.string.txt_FlashRootDir));
			File curdir = new File(sb.toString());
			// mkdirs also returns false for a folder that already exists, so isDirectory separates
			// that case from a real failure.
			if((curdir.mkdirs()==false)&&(curdir.isDirectory()==false)) return;
			File curFile = new File(new StringBuilder(curdir.getAbsolutePath())
					.append("/").append(FILE_NAME).toString());
			try {
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(curFile));
				JSONWriter jw = new JSONWriter(writer);
				jw.object();
				jw.key(JSON_TAG_NAME).value("Jon");
				jw.key(JSON_TAG_AGE).value("25");
				jw.endObject();
				// Closing the writer flushes the buffered JSON text to the file.
				writer.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Mirrors textSave: it uses the same path rules, opens the same file, reads the name and
		 * age from it and shows them in text1.
		 */
		private void textLoad()
		{
			String state = Environment.getExternalStorageState();
			if(state.equals(Environment.MEDIA_MOUNTED)==false) return;
			final StringBuilder sb = new StringBuilder(
					Environment.getExternalStorageDirectory().getAbsolutePath());
			sb.append("/").append(getString(R.string.txt_FlashRootDir));
			File curdir = new File(sb.toString());
			if((curdir.mkdirs()==false)&&(curdir.isDirectory()==false)) return;
			File curFile = new File(new StringBuilder(curdir.getAbsolutePath())
					.append("/").append(FILE_NAME).toString());
			try {
				InputStreamReader reader = new InputStreamReader(new FileInputStream(curFile));
				JSONTokener jt = new JSONTokener(reader);
				// The cast expects the file to start with a JSON object, as textSave writes.
				JSONObject obj = (JSONObject)jt.nextValue();
				Log.d(LOG_TAG, "readed obj="+obj+" class:"+obj.getClass().getName());
			    StringBuffer info = new StringBuffer(200);
			    info.append("Name: " + obj.getString(JSON_TAG_NAME));
			    info.append("\nAge: " + obj.getInt(JSON_TAG_AGE));
			    text1.setText(info.toString());
				reader.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
