/*
 * Shows a local file list (a child FileManFragment backed by a FlashFMDriver) next to an optional
 * info text and a preview fragment that is chosen by document type. Opening, saving and deleting
 * go through the driver. The driver replies asynchronously to fileDriverCallback, and
 * handleMessage finishes each action. The field state records the single pending action:
 * onFileSelect refuses to start while it is not STATE_NONE, while loadFile, saveFile and
 * deleteFile overwrite it. Results of actions started by the owner go to the FSTabListener, which
 * has to be set before they run, and multyAction switches saves and deletes to batch reporting.
 */
package ru.dalbefen.reidmobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ru.dalbefen.reidmobile.FileManFragment.OnFileManActionListener;
import ru.dalbefen.reidmobile.FileManFragment.OnFileManActionListener.ActionState;

public class LocalFSFrag extends Fragment implements
		OnFileManActionListener, android.os.Handler.Callback, View.OnClickListener {

	private static final String EXTRAS_DRIVER = "ru.ooonppstell.reid.LocalFSFrag.DRIVER";

	private static final String LOG_TAG = "myLogs";
	
	private FileManFragment fileManFragment;
	private FilePreviewInterface rPreview;
	
	/**
	 * True only when the inflated layout contains tvMeasurementInfo; every write to tvFileInfo is
	 * guarded by it.
	 */
	private boolean landscape = false;
	private TextView tvFileInfo;
	/**
	 * When true, saveFile and deleteFile use the batch states, whose replies skip the toasts and
	 * the list re-enabling.
	 */
	private boolean multyAction = false;
	/**
	 * The pending driver action; every branch of handleMessage returns it to STATE_NONE.
	 */
	private ActionState state = ActionState.STATE_NONE;

	private FSTabListener fsTablistener;

    private Activity context;
    private FlashFMDriver mFMDriver;
    
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it mFMDriver and the file it holds, across activity
		// recreation; onAttach then hands the driver the new activity and onViewCreated reuses it.
		setRetainInstance(true);
	}
	
	public static LocalFSFrag newInstance() {
		return new LocalFSFrag();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		if(mFMDriver != null) {
			mFMDriver.setContext(context);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.local_tab, null);
        tvFileInfo = (TextView)v.findViewById(R.id.tvMeasurementInfo);
        landscape = tvFileInfo != null;
        
        return v;
	}
        
    public void onViewCreated (View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// The driver is created only on the first view creation; a retained instance keeps the
    	// existing one.
    	if(mFMDriver == null) {
    		mFMDriver = new FlashFMDriver(getActivity());
    	}
		// Wires the child list to the driver for directory access and to this fragment for
		// selection events.
		fileManFragment = (FileManFragment) getChildFragmentManager().findFragmentById(R.id.fragmFM_FileList);
		fileManFragment.setDiskDriverHandleListener(mFMDriver);
		fileManFragment.setFileManActionListener(this);
		
    	// The preview lives in the parent fragment manager; a preview that survived recreation
    	// gets the driver's current document again.
    	rPreview = (FilePreviewInterface)getFragmentManager().findFragmentById(R.id.fragmFM_MeasurementPreview);
		if(rPreview != null) {
			XTDR xtdr = mFMDriver.getXTDR();
			rPreview.setXTDR(xtdr);
		}
		
		if(landscape) {
			// The info text is the driver's file info plus its comment when info exists, then one
			// line per optional data header, so two headers add two lines of the form label:
			// RFGName.
			String s = mFMDriver.getFileInfo();
			if (s !=  null) {
				s = s + mFMDriver.getFileComment();
			}
			XTDR xtdr;
			xtdr = mFMDriver.getXTDR();

			if(xtdr != null && xtdr.OptionalDataCount > 0) {
				String tdrName = getResources().getString(R.string.txt_tdr_name);
				for(int i = 0; i < xtdr.OptionalDataCount; i++) {
					s = s + "\n" + tdrName + ": " + xtdr.rfgHeaders[i].RFGName;
				}
			}
			tvFileInfo.setText(s);
		}
    }

    
	@Override
	public void onFileSelect(FileManFragment f, int position) {
		// Only one driver action runs at a time, so the selection is refused with a toast and the
		// list is marked not updated.
		if(state != ActionState.STATE_NONE) {
			Toast.makeText(context, R.string.txt_last_action_in_process, Toast.LENGTH_LONG).show();
			fileManFragment.setFileUpdateComplite(false);
			return;
		} else {
			state = ActionState.STATE_LOADING_PREVIEW;
			// Opens the entry at this position in the current directory list; the reply arrives in
			// handleMessage under STATE_LOADING_PREVIEW.
			mFMDriver.openFile(mFMDriver.getCurDirectoryFileList().get(position).FileName, position, fileDriverCallback);
		}
	}

	@Override
	public void onFileUnSelect(FileManFragment f) { 
		// Clears the info text and preview so nothing stale stays shown for a deselected file.
		if(landscape) tvFileInfo.setText("");
		if(rPreview != null) {
			getFragmentManager().beginTransaction().remove((Fragment)rPreview).commit();
			rPreview = null;
		}
	}
	
	@Override
	public void onFileUpdated(FileManFragment f) { }

	/**
	 * A Handler built with this fragment as its callback, so driver replies run in handleMessage
	 * on the looper of the thread that constructs the fragment.
	 */
	private final Handler fileDriverCallback = new Handler(this);
	
	/**
	 * Completes the pending action named by state for each driver reply; a reply that does not
	 * match the state only resets state. It returns true for every message, so the Handler does no
	 * further handling.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		
		String s;
		XTDR xtdr;
		switch(msg.what)
		{
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_OPENED:
				// A file opened for selection: rebuild the same info text as onViewCreated,
				// replace the preview, then re-enable the list.
				if(state == ActionState.STATE_LOADING_PREVIEW) {
					if(landscape) {
						s = mFMDriver.getFileInfo();
						if (s !=  null) {
							s = s + mFMDriver.getFileComment();
						}
						xtdr = mFMDriver.getXTDR();
						if(xtdr.OptionalDataCount > 0) {
							String tdrName = getResources().getString(R.string.txt_tdr_name);
							for(int i = 0; i < xtdr.OptionalDataCount; i++) {
								s = s + "\n" + tdrName + ": " + xtdr.rfgHeaders[i].RFGName;
							}
						}
						tvFileInfo.setText(s);
					}
					
					// The old preview is removed before a new one is added to
					// fragmFM_MeasurementPreview; for a document type with no case below, the area
					// stays empty.
					if(rPreview != null) {
						getFragmentManager().beginTransaction().remove((Fragment)rPreview).commit();
						rPreview = null;
					}

					xtdr = mFMDriver.getXTDR();
					// preview fragment depends on the document type
					switch(xtdr.DocType) {
						case XTDR.DOC_TYPE_UKOR_TABLE:
							rPreview = new VOPTableViewerFrag();
							rPreview.setXTDR(xtdr);
							getFragmentManager().beginTransaction().add(R.id.fragmFM_MeasurementPreview, (Fragment)rPreview).commit();
							break;
						case XTDR.DOC_TYPE_KABLE_TABLE:
							// Cable tables are previewed only for REIS205 device files; other
							// devices get an unsupported-file toast and no preview.
							if(mFMDriver.getDeviceId() == DeviceFileAccessListener.DEVICE_ID_REIS205) {
								rPreview = new CableTableViewerFrag();
								rPreview.setXTDR(xtdr);
								getFragmentManager().beginTransaction().add(R.id.fragmFM_MeasurementPreview, (Fragment)rPreview).commit();
							} else {
								Toast.makeText(context, R.string.txt_file_not_support, Toast.LENGTH_LONG).show();
							}
							break;
						case XTDR.DOC_TYPE_BRG_DATA:
							if(mFMDriver.getDeviceId() == DeviceFileAccessListener.DEVICE_ID_REIS205) {
								rPreview = new REIS205BRGFrag();
								rPreview.setXTDR(xtdr);
								rPreview.setOnContentSelectListener(this);
								getFragmentManager().beginTransaction().add(R.id.fragmFM_MeasurementPreview, (Fragment)rPreview).commit();
							} else {
								Toast.makeText(context, R.string.txt_file_not_support, Toast.LENGTH_LONG).show();
							}
							break;
						case XTDR.DOC_TYPE_IMPULSE_RFG:
						case XTDR.DOC_TYPE_SPARK_RFG:
						case XTDR.DOC_TYPE_WAVE_RFG:
							rPreview = new TDRPreviewFrag();
							rPreview.setXTDR(xtdr);
							rPreview.setOnContentSelectListener(this);
							getFragmentManager().beginTransaction().add(R.id.fragmFM_MeasurementPreview, (Fragment)rPreview).commit();
							break;
					}
					fileManFragment.setFileUpdateComplite(true);
					state = ActionState.STATE_NONE;
				} else if(state == ActionState.STATE_LOADING) {
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationComplite(this, mFMDriver.getXTDR());
				} else {
					state = ActionState.STATE_NONE;
				}
				break;
				
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_NO_FILE: // file open failed
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR:
				// A failed open of a selected file: the error is shown as a toast and, when the
				// layout has the view, in the info text.
				if(state == ActionState.STATE_LOADING_PREVIEW) {
					state = ActionState.STATE_NONE;
					fileManFragment.setFileUpdateComplite(true);
					Toast.makeText(context, R.string.txt_FileOpenError, Toast.LENGTH_LONG).show();
					if(rPreview != null) {
						getFragmentManager().beginTransaction().remove((Fragment)rPreview).commit();
						rPreview = null;
					}
					if(landscape) tvFileInfo.setText(R.string.txt_FileOpenError);
				} else if(state == ActionState.STATE_LOADING) {
					// cleared first, as on success, so a request started by the listener keeps its state
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationFail(this);
				} else if(state == ActionState.STATE_SAVE) {
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationFail(this);
				} else {
					state = ActionState.STATE_NONE;
				}
				break;
				
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_SAVED:
				// A single save refreshes the list's volume and re-enables the list; batch saves
				// only report to the listener.
				if(state == ActionState.STATE_SAVE) {
					state = ActionState.STATE_NONE;
					Toast.makeText(context, R.string.txt_file_save_successfully, Toast.LENGTH_LONG).show();
					fileManFragment.updateValume();
					fileManFragment.setFileUpdateComplite(true);
					fsTablistener.onOperationComplite(this, null);
				} else if(state == ActionState.STATE_SAVE_MULTY) {
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationComplite(this, null);
				} else {
					state = ActionState.STATE_NONE;
				}
				break;
				
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_WRITE_ERROR:
				// A batch failure goes to the listener. A single save failure also shows a toast.
				if(state == ActionState.STATE_SAVE_MULTY) {
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationFail(this);
				} else {
					state = ActionState.STATE_NONE;
					Toast.makeText(context, R.string.txt_file_write_error, Toast.LENGTH_LONG).show();
					fileManFragment.setFileUpdateComplite(true);
					fsTablistener.onOperationFail(this);
				}
				break;

			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_DELETED:
				// The deleted file may be the previewed one, so the preview and info are cleared
				// before the list is refreshed.
				if(state == ActionState.STATE_DELETE) {
					state = ActionState.STATE_NONE;
					Toast.makeText(context, R.string.txt_file_delete_successfull, Toast.LENGTH_LONG).show();
					if(rPreview != null) {
						getFragmentManager().beginTransaction().remove((Fragment)rPreview).commit();
						rPreview = null;
					}
					if(landscape) tvFileInfo.setText("");
					fileManFragment.updateValume();
					fileManFragment.setFileUpdateComplite(true);
					fsTablistener.onOperationComplite(this, null);
					
				} else if(state == ActionState.STATE_DELETE_MULTY) {
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationComplite(this, null);
				} else {
					state = ActionState.STATE_NONE;
				}
				break;
				
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_DELETE_ERROR:
				// Batch delete failures only notify the listener; any other state also shows a
				// toast and re-enables the list.
				if(state == ActionState.STATE_DELETE_MULTY) {
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationFail(this);
				} else {
					state = ActionState.STATE_NONE;
					Toast.makeText(context, R.string.txt_file_delete_error, Toast.LENGTH_LONG).show();
					fileManFragment.setFileUpdateComplite(true);
					fsTablistener.onOperationFail(this);
				}
				break;
		}
		return true;
	}
	

	
	public void setFSTabListener(FSTabListener listener) {
		fsTablistener = listener;
	}
	
	/**
	 * Entering multi-select clears the single-file preview and info; leaving it keeps them empty
	 * until a file is selected.
	 */
	public void setMultiSelect(boolean newState) {
		fileManFragment.setMultiSelect(newState);
		if(newState) {
			if(landscape) tvFileInfo.setText("");
			if(rPreview != null) {
				getFragmentManager().beginTransaction().remove((Fragment)rPreview).commit();
				rPreview = null;
			}
		}
	}
	
	public ArrayList<FileListItemInfo> getMultiSelectList() {
		return fileManFragment.getMultiSelectList();
	}
	
	/**
	 * Opens a file for the owner rather than for preview, at position 0; the result reaches
	 * onOperationComplite or onOperationFail of fsTablistener.
	 */
	public void loadFile(FileListItemInfo fileinfo) {
		state = ActionState.STATE_LOADING;
		mFMDriver.openFile(fileinfo.FileName, 0, fileDriverCallback);
	}
	
	public XTDR getCurrentFile() {
		return mFMDriver.getXTDR();
	}
	

	/**
	 * In batch mode the list stays as setMultyAction left it; a single save marks the list not
	 * updated until the save reply arrives.
	 */
	public void saveFile(XTDR xtdr) {
		if(multyAction) {
			state = ActionState.STATE_SAVE_MULTY;
		} else {
			state = ActionState.STATE_SAVE;
			fileManFragment.setFileUpdateComplite(false);
		}
		mFMDriver.saveFile(xtdr, fileDriverCallback, 0);
	}
	
	/**
	 * Uses the same state choice as saveFile, for deleting a file by name.
	 */
	public void deleteFile(String name) {
		if(multyAction) {
			state = ActionState.STATE_DELETE_MULTY;
		} else {
			state = ActionState.STATE_DELETE;
			fileManFragment.setFileUpdateComplite(false);
		}
		mFMDriver.deleteFile(name, fileDriverCallback, 0);
	}

	/**
	 * Clears the preview, leaves batch mode and marks the list updated; state itself is not
	 * changed.
	 */
	public void reset() {
		if(landscape) tvFileInfo.setText("");
		if(rPreview != null) {
			getFragmentManager().beginTransaction().remove((Fragment)rPreview).commit();
			rPreview = null;
		}
		multyAction = false;
		fileManFragment.setFileUpdateComplite(true);
	}
	
	/**
	 * Starting a batch marks the list not updated; ending one marks it updated and refreshes the
	 * volume once for the whole batch. Either way the preview and info are cleared.
	 */
	public void setMultyAction(boolean newState) {
		multyAction = newState;
		fileManFragment.setFileUpdateComplite(!newState);
		if(!newState) {
			fileManFragment.updateValume();
		}
		if(landscape) tvFileInfo.setText("");
		if(rPreview != null) {
			getFragmentManager().beginTransaction().remove((Fragment)rPreview).commit();
			rPreview = null;
		}
	}

	public void changeDirUp() {
		fileManFragment.changeDirUp();
	}

		/**
		 * Asks the tab listener to open the driver's current document, if both exist.
		 */
		@Override
		public void onClick(View v) {
			if(fsTablistener != null) {
				XTDR xtdr = mFMDriver.getXTDR();
				if(xtdr != null) fsTablistener.onContentNeedOpen(this, xtdr);
			}
		}	
}
