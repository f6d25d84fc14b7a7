/*
 * Shows the current directory of a disk driver, reached through OnDiskDriverHandleListener, as a
 * list of files and folders. Clicking a folder, or calling changeDirUp, empties the list and asks
 * the driver to change directory asynchronously; the driver replies through callbackHandler, and
 * handleMessage then refreshes the path and list. The adapter is built over the list object the
 * driver returns, so the driver and the view share that list. The instance is retained, so single
 * or multiple selection mode survives recreation, and checked rows saved in onDestroyView are
 * restored the next time a driver listener is set.
 */
package ru.dalbefen.reidmobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FileManFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
		Handler.Callback {
	public FileManFragment() {
	}
//==========================[INTERFACES]=====================================
	/**Слушатель для отслеживания событий byba мобильного интерфрейса в плане 
	 * смены состояния, выбора/снятия выбора файла*/
	public interface OnFileManActionListener {
		enum ActionState{
			STATE_NONE,
			STATE_LOADING_PREVIEW,
			STATE_LOADING,
			STATE_LOADING_DIR,
			STATE_SAVE,
			STATE_SAVE_MULTY,
			STATE_DELETE,
			STATE_DELETE_MULTY,
			STATE_WAIT_DEVICE_CONNECTION,
			STATE_UPDATE_DIR};
		/**событие вызывается когда произошел выбор файла
		 * @param fileManFragment this object
		 * @param position позиция в списке
		 */
		void onFileSelect(FileManFragment fileManFragment, int position);	
		/**событие вызывается когда файл был сброшен с выбора
		 * @param fileManFragment this object
		 */
		void onFileUnSelect(FileManFragment fileManFragment);
		/**событие вызывается когда в файловом менеджере произошли какие-либо изменения
		 * @param fileManFragment this object
		 */
		void onFileUpdated(FileManFragment fileManFragment);
	}	
//===========================[EXTRAS]========================================
	private static final String EXTRAS_MULTY_STATE = "ru.ooonppstell.reid.FileManFragment.MULTY_STATE";
	private static final String EXTRAS_SELECT = "ru.ooonppstell.reid.FileManFragment.SELECT";
//===========================[VARS]==========================================
	private static final String LOG_TAG = "myLogs";
//===========================[OBJECTS]=======================================
	private OnDiskDriverHandleListener diskDriverListener;
	private OnFileManActionListener fileManActionListener;
	private ArrayList<FileListItemInfo> filelist; 
	private ArrayList<Integer> checked_list;
	private FileListItemAdapter filelistadapter;
	private TextView tvCurPath;
	private ListView lvfileList;
	private SparseBooleanArray lastCheckedItems;
	/**
	 * True while the list is in multiple-choice mode; in that mode clicks only check rows and
	 * never open folders.
	 */
	private boolean ismultipleSelect;
	//============================[FRAGMENT]======================================
	/**Аработка для опроса обратных вызовов драйвера*/
	private Handler callbackHandler = new Handler(this);	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fields, including ismultipleSelect and lastCheckedItems, when the activity is
		// recreated; only the views are rebuilt.
		setRetainInstance(true);
		ismultipleSelect = false;	
		Log.d(LOG_TAG, "FileManFragment.onCreate");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_file_man, null);
		tvCurPath = (TextView) v.findViewById(R.id.tvFMcurpath);
		lvfileList = (ListView)v.findViewById(R.id.lstvFM_Files);
		lvfileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvfileList.setOnItemClickListener(this);
		// Reapplies the retained selection mode to the new ListView.
		setMultiSelect(ismultipleSelect);
		return v;
	}
	@Override
	public void onDestroyView() {
		// Saves checked positions before the old views go; setDiskDriverHandleListener puts them
		// back.
		lastCheckedItems = lvfileList.getCheckedItemPositions();
		super.onDestroyView();
	}
	/**Установить слушатель событий драйвера ФС
	 * @param listener реализация слушателя
	 */
	public void setDiskDriverHandleListener(OnDiskDriverHandleListener listener) {
		// A null listener is ignored. The views must already exist, since lvfileList and tvCurPath
		// are used directly.
		if(listener != null){
			diskDriverListener = listener;
			filelist = diskDriverListener.getCurDirectoryFileList();
			filelistadapter = new FileListItemAdapter(getActivity(), R.layout.fm_fileitem_multi_compat, filelist);
			lvfileList.setAdapter(filelistadapter);
			tvCurPath.setText(diskDriverListener.getCurPath());
			// Restores the saved checks once, then drops them so a later call does not apply them
			// again.
			if(lastCheckedItems != null) {
				for(int i = 0; i < lastCheckedItems.size(); i++) {
					int key = lastCheckedItems.keyAt(i);
					if(lastCheckedItems.get(key)) {
						lvfileList.setItemChecked(key, true);
					}
				}			
				lastCheckedItems = null;
			}
		}
	}
	/**Установить слушатель событий файлового менеджера
	 * @param listener реализация слушателя
	 */
	public void setFileManActionListener(OnFileManActionListener listener) {
		fileManActionListener = listener;
	}
	
	/**
	 * Needs a driver listener to have been set first, because filelist is cleared without a null
	 * check.
	 */
	public void closeConnection() {		
		filelist.clear();
		lvfileList.setAdapter(null);
		filelistadapter = null;
		filelist = null;
		tvCurPath.setText("");
		diskDriverListener = null;
	}
	/**Установить текущую ситуацию. Предполагается, что пользователь хочет видеть лив и правом списке 
	 * или просто смотрит имеющиеся файлы.
	 * @param newState true - множественный выбор
	 */
	public void setMultiSelect(boolean newState) {
		ismultipleSelect = newState;
		// Both branches clear every choice and uncheck every row; they differ only in choice mode,
		// so switching modes always starts with nothing selected.
		if(newState) {
			lvfileList.clearChoices();
			lvfileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			for(int i = 0; i < lvfileList.getCount(); i++) {
				lvfileList.setItemChecked(i, false);
			}					
		}else{
			lvfileList.clearChoices();
			lvfileList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lvfileList.invalidate();
			for(int i = 0; i < lvfileList.getCount(); i++) {
				lvfileList.setItemChecked(i, false);
			}
		}		
	}

	public void unselectFile() {
		lvfileList.clearChoices();
	}
	/**метод для получения листа варов мульти селекта
	 * @return ArrayList<FileListItemInfo> выбраные элементы если они есть
	 */
	public ArrayList<FileListItemInfo> getMultiSelectList(){
		// The array may also hold false entries for rows that were unchecked, so only true values
		// are kept; the result follows ascending position.
		SparseBooleanArray items = lvfileList.getCheckedItemPositions();
		ArrayList<FileListItemInfo> checkedlist = new ArrayList<FileListItemInfo>();
		for(int i = 0 ; i < items.size(); i++) {
			if(items.valueAt(i)) {
				checkedlist.add(filelist.get(items.keyAt(i)));
			}
		}
		return checkedlist;
	}
//===================================<<LISTENERS>>=============================	
	/**set focused and pass position to fragment manager	
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In multiple-choice mode the ListView toggles the check itself, so nothing else happens
		// here.
		if(!ismultipleSelect){
			FileListItemInfo fileinfo = filelistadapter.getItem(position); 
			if(fileinfo.FileType == FileListItemInfo.FILE_TYPE_DIR){
				lvfileList.clearChoices();
				// Clearing the adapter also empties the list shared with the driver, so stale
				// entries are not shown while the driver works.
				filelistadapter.clear();
				// The new listing arrives later through callbackHandler and handleMessage.
				diskDriverListener.changeDirIn(fileinfo.FileName, callbackHandler);	
				if(fileManActionListener != null) {
					fileManActionListener.onFileUnSelect(this);
				}
			}else{
				if(fileManActionListener != null) {
					// Only files are reported; position is the row index in the adapter's list.
					fileManActionListener.onFileSelect(this, position);
				}
			}	
		}
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}
	@Override
	public boolean handleMessage(Message msg) {		
		switch(msg.what){
		// directory change finished; path and list are read again. The adapter keeps the list
		// it was built with, which the driver refills in place, so the adapter is told.
		case OnDiskDriverHandleListener.HMSG_DISK_DRIVER_FILE_SEARCH_COMPLITE:
			tvCurPath.setText(diskDriverListener.getCurPath());
			filelist = diskDriverListener.getCurDirectoryFileList();
			filelistadapter.notifyDataSetChanged();
			if(fileManActionListener != null) {
				fileManActionListener.onFileUpdated(this);
			}
			break;
		case OnDiskDriverHandleListener.HMSG_DISK_DRIVER_ACCESS_DENIED:
		// Both are handled as failures: views are refreshed and an error toast is
		// shown.
		case OnDiskDriverHandleListener.HMSG_DISK_DRIVER_NOT_NEED_CHANGE_DIR:
			lvfileList.invalidateViews();
			if(fileManActionListener != null) {
				fileManActionListener.onFileUpdated(this);
			}
			Toast.makeText(getActivity(), R.string.txt_update_directory_error, Toast.LENGTH_LONG).show();			
			break;
		}
		// Every message is treated as consumed, including codes not listed above.
		return true;
	}
//========================================<<ADAPTER_CLASS>>==========================	
	/**Адаптер листвью
	 *	
	 */
	private class FileListItemAdapter extends ArrayAdapter<FileListItemInfo> {
		/**
		 * Same list object that was given to the ArrayAdapter constructor, so getView reads
		 * exactly what the adapter holds.
		 */
		private final Activity context;
		private final List<FileListItemInfo> values;
		private final int resource;

		public FileListItemAdapter(Activity activity_, int layout_,
				List<FileListItemInfo> objects) {
			super(activity_, layout_, android.R.id.text1, objects);
			context = activity_;
			values = objects;
			resource = layout_;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View row = convertView;
			// Inflates a new row only when there is no recycled one and caches its child views in
			// a ViewHolder tag; recycled rows reuse that holder and are simply refilled.
			if (row == null) {
				LayoutInflater inflayter = context.getLayoutInflater();
				row = inflayter.inflate(resource, null, true);
				holder = new ViewHolder();
				holder.text = (TextView) row.findViewById(android.R.id.text1);
				holder.datetext = (TextView) row.findViewById(android.R.id.text2);
				holder.icon = (ImageView) row.findViewById(R.id.listicon);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			FileListItemInfo fileinfo = values.get(position);

			holder.text.setText(fileinfo.FileName);
			holder.datetext.setText(fileinfo.datetime);
			// The icon is set on every call, because a recycled row may still show the icon of its
			// previous entry.
			if (fileinfo.FileType == FileListItemInfo.FILE_TYPE_DIR) {
				holder.icon.setImageResource(R.drawable.ico_folder);
			} else {
				holder.icon.setImageResource(R.drawable.ico_rfg);
			}

			return row;
		}

		private class ViewHolder {
			ImageView icon;	
			TextView datetext;	
			TextView text;
		}
	}
	
	private enum FileSortType {
		SORT_ALPHABETICALLY,
		SORT_BY_SIZE,
		SORT_CREATE_DATE
	}

	/**
	 * Rereads path and list from the driver and clears the selection, without notifying the action
	 * listener.
	 */
	public void updateValume() {
		tvCurPath.setText(diskDriverListener.getCurPath());
		filelist = diskDriverListener.getCurDirectoryFileList();
		filelistadapter.notifyDataSetChanged();
		lvfileList.clearChoices();
		
	}

	public void setFileUpdateComplite(boolean newState) {
		// Passing false disables the list, so rows cannot be clicked while an update is in
		// progress.
		lvfileList.setEnabled(newState);
	}
	
	public void changeDirUp() {		
		// Does nothing at the top level; otherwise it follows the same steps as opening a folder
		// in onItemClick.
		if(diskDriverListener.canChangeUp()){
			lvfileList.clearChoices();
			filelistadapter.clear();
			diskDriverListener.changeDirUp(callbackHandler);
			if(fileManActionListener != null) {
				fileManActionListener.onFileUnSelect(this);
			}
		}		
	}
}
