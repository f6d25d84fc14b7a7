/*
 * Shows a connected device's file system as a file list child fragment and a preview pane, plus an
 * info text and progress bar when the layout has them. Each user action sets `state` and calls the
 * driver with `fileDriverCallback`. The driver answers with a message code, and `handleMessage`
 * picks its reaction from that code and the pending `state`. It then updates the list, the preview
 * and the `FSTabListener`. The fragment is retained, so the driver and `state` outlive activity
 * re-creation. `onAttach` re-binds the driver to the new activity and `onDetach` unregisters it.
 */
package ru.dalbefen.reidmobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * UI device file system fragment
 */
public class DeviceFSFrag extends Fragment
		implements 
		FileManFragment.OnFileManActionListener,
		Handler.Callback,
		View.OnClickListener
{
	private static final String LOG_TAG = "myLogs";
	private static final String TAG_PREVIEW = "ru.ooonppstell.reid.DeviceFSFrag.TAG_PREVIEW"; 
	
	private FileManFragment fileManFragment;
	/**
	 * The preview fragment now in the preview container, or null; each removal path commits a
	 * remove transaction and then nulls this field, so a later add never stacks two previews.
	 */
	private FilePreviewInterface rPreview;
	/**
	 * Activity from `onAttach`, used for toasts and handed to drivers on creation and on
	 * re-attach.
	 */
	private Activity context;
	
	private TextView tvFileInfo;
	private ProgressBar prgbConnectionProgressDevice;
	
	private View mDevNoConnectedView;
	private FrameLayout mPreviewContainer;
	
	private FSTabListener fsTablistener;
	/**
	 * True when the inflated layout has the info text view; it guards the uses of `tvFileInfo` and
	 * the progress bar, which the other layout lacks.
	 */
	private boolean landscape = false;
	/**
	 * When true, `saveFile` and `deleteFile` use the `_MULTY` states, whose replies only notify
	 * `fsTablistener` and leave the list, preview and progress bar alone.
	 */
	private boolean multyAction = false; 
	
	/**
	 * Null until `connectDevice`, and set back to null after a lost or failed connection.
	 */
	private DeviceFileAccessListener mFMDriver; 
	
	
	/**
	 * The one action awaiting a driver reply; `STATE_NONE` means idle, and a new preview request
	 * is refused while it is anything else.
	 */
	private ActionState state = ActionState.STATE_NONE;

	/**
	 * A Handler built without a Looper binds to the constructing thread's Looper, so driver
	 * replies run `handleMessage` on that thread.
	 */
	private final Handler fileDriverCallback = new Handler(this);
	
	public DeviceFSFrag() {
		
	}
	
	static public DeviceFSFrag newInstance() {
		return new DeviceFSFrag();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps `mFMDriver`, `state` and `multyAction` across activity
		// re-creation; only the views are rebuilt in `onCreateView`.
		setRetainInstance(true);
		Log.d(LOG_TAG,"DeviceFSFrag.onCreate");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
		// On first attach there is no driver yet; after re-creation the retained driver gets the
		// new activity and registers again.
		if (mFMDriver != null) {
			mFMDriver.setContext(context);
			mFMDriver.register();
		}
	}
	
	@Override
	public void onDetach() {
		if (mFMDriver != null) {
			// Undoes the `register` from `onAttach`, so attach and detach stay paired across
			// re-creations.
			mFMDriver.unregister();
		}
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate (R.layout.device_tab, null);
		// Placeholder put in the preview container while no device listing has arrived; it is
		// added when no preview exists and removed on `DATA_RETRIEVED_DEVICE`.
		mDevNoConnectedView = inflater.inflate(R.layout.dev_not_connected_preview, null);
		tvFileInfo = (TextView)v.findViewById(R.id.tvDeviceMeasurementInfo);
		prgbConnectionProgressDevice = (ProgressBar)v.findViewById(R.id.prgbarConnectionStateDevice);
		mPreviewContainer = (FrameLayout)v.findViewById(R.id.fragmFM_DeviceMeasurementPreview);		
		// Only the landscape layout has the info view, so its presence sets `landscape`; the
		// progress bar starts hidden.
		if (tvFileInfo != null) {
			landscape = true;
			prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
		} else {
			landscape = false;
		}
		return v;
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		fileManFragment = (FileManFragment) getChildFragmentManager().findFragmentById(R.id.fragmFM_DeviceFileList);
		fileManFragment.setFileManActionListener(this);
		if (mFMDriver != null) {
			// A rebuilt view gets the retained driver as the list's data source.
			fileManFragment.setDiskDriverHandleListener((OnDiskDriverHandleListener) mFMDriver);
		}
		
		// Previews are added through the parent fragment manager, so after re-creation an earlier
		// preview is found here again; otherwise the placeholder is shown.
		rPreview = (FilePreviewInterface)getFragmentManager().findFragmentById(R.id.fragmFM_DeviceMeasurementPreview);
		
		if (rPreview != null) {
			XTDR xtdr = mFMDriver.getXTDR();
			rPreview.setXTDR(xtdr);
		}else {
			mPreviewContainer.addView(mDevNoConnectedView);
		}

		// Rebuilds the info text: file info, comment, then one line per optional data header, e.g.
		// `OptionalDataCount` 2 appends two lines of the TDR label and `RFGName`.
		if ((mFMDriver != null) && (landscape)) {
			String s = mFMDriver.getFileInfo();
			if (s != null)
				s += mFMDriver.getFileComment();
			XTDR xtdr = mFMDriver.getXTDR();
			if ((xtdr != null) && (xtdr.OptionalDataCount > 0)) {
				String tdrName = getResources().getString(R.string.txt_tdr_name);
				for (int i = 0; i < xtdr.OptionalDataCount; i++) {
					s += "\n"+tdrName+" "+xtdr.rfgHeaders[i].RFGName;
				}
			}
			tvFileInfo.setText(s);
		}
	}
	
	@Override
	public void onDestroy() {
		// The driver's receiver is unregistered once, in onDetach, which follows.
		super.onDestroy();
	}


	@Override
	public void onFileSelect(FileManFragment f, int position) {
		// Only one action may be pending; the list is told the update did not complete and the
		// selection is not loaded.
		if (state != ActionState.STATE_NONE) {
			Toast.makeText(context, R.string.txt_last_action_in_process, Toast.LENGTH_LONG).show();
			fileManFragment.setFileUpdateComplite(false);
			return;
		}
		state = ActionState.STATE_LOADING_PREVIEW;
		// The position indexes the driver's current directory list, the same list the file list
		// fragment shows; the reply arrives as `FILE_OPENED`, `NO_FILE` or `FILE_READ_ERROR`.
		FileListItemInfo fileinfo = ((OnDiskDriverHandleListener)mFMDriver).getCurDirectoryFileList().get(position);
		mFMDriver.openFile(fileinfo.FileName, fileinfo.FileIndex, fileDriverCallback);
		if (landscape) {
			prgbConnectionProgressDevice.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFileUnSelect(FileManFragment f) {
		// Clearing a selection empties the info text, shows the progress bar and drops the
		// preview.
		if (landscape) {
			tvFileInfo.setText("");
			prgbConnectionProgressDevice.setVisibility(View.VISIBLE);
		}
		if (rPreview != null) {
			getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
			rPreview = null;
		}
	}

	@Override
	public void onFileUpdated(FileManFragment f) {
		if (landscape) {
			prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
		}
	}

	//device drivers
	public void connectDevice(BTDeviceInfo devinfo) {
		// `devType` 1, 2 and 3 each pick a driver class; each driver gets `fileDriverCallback`, so
		// its connection results arrive in `handleMessage`.
		switch (devinfo.devType) {
			case 1:
				mFMDriver = new REIS105M1_FMDriver(context, devinfo, fileDriverCallback);
				break;
				
			case 2:
				mFMDriver = new REIS205_FMDriver(context, devinfo, fileDriverCallback);
				break;
				
			case 3:
				mFMDriver = new REIS305_FMDriver(context, devinfo, fileDriverCallback);
				break;

			default:
				break;
		}
		
		fileManFragment.setDiskDriverHandleListener((OnDiskDriverHandleListener)mFMDriver);
		mFMDriver.start();
		if (landscape)
			prgbConnectionProgressDevice.setVisibility(View.VISIBLE);
		// While waiting for connection, `NO_FILE` or `FILE_READ_ERROR` means the connect failed,
		// and `DATA_RETRIEVED_DEVICE` means it succeeded.
		state = ActionState.STATE_WAIT_DEVICE_CONNECTION;
	}
	
	//device drivers
	public void closeBTConnection() {
		// Closes the link but keeps the driver object, and clears any pending action.
		if(mFMDriver != null)
			mFMDriver.closeConnection();
		
		state = ActionState.STATE_NONE;
	}


	@Override
	public boolean handleMessage(Message msg) {
		// Returns true for every code, so the Handler does not pass the message on.
		switch (msg.what) {
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_OPENED:{
				// A preview open fills the info text, then replaces the old preview with one
				// chosen by document type.
				if (state == ActionState.STATE_LOADING_PREVIEW) {
					if (landscape) {
						String s = mFMDriver.getFileInfo();
						if (s != null)
							s += mFMDriver.getFileComment();
						XTDR xtdr = mFMDriver.getXTDR();
						String tdrName = getResources().getString(R.string.txt_tdr_name);
						for (int i = 0; i < xtdr.OptionalDataCount; i++) {
							s += "\n"+tdrName+": "+xtdr.rfgHeaders[i].RFGName;
						}
						tvFileInfo.setText(s);
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
					}
	
					if (rPreview != null) {
						getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
						rPreview = null;
					}				
					
					XTDR xtdr = mFMDriver.getXTDR();
					// choose the preview by document type
					switch (xtdr.DocType) {
						case XTDR.DOC_TYPE_UKOR_TABLE:{
							rPreview = new VOPTableViewerFrag();
							rPreview.setXTDR(xtdr);
							getFragmentManager().beginTransaction().add(R.id.fragmFM_DeviceMeasurementPreview, (Fragment)rPreview).commit();
						}
						break;
						
						case XTDR.DOC_TYPE_KABLE_TABLE:
							if (mFMDriver.getDeviceId() == DeviceFileAccessListener.DEVICE_ID_REIS205) {
								rPreview = new CableTableViewerFrag();
								rPreview.setXTDR(xtdr);
								getFragmentManager().beginTransaction().add(R.id.fragmFM_DeviceMeasurementPreview, (Fragment)rPreview).commit();
							}
							else {
								Toast.makeText(context, R.string.txt_file_not_support, Toast.LENGTH_LONG).show();
							}
							break;

						case XTDR.DOC_TYPE_BRG_DATA:{
							if (mFMDriver.getDeviceId() == DeviceFileAccessListener.DEVICE_ID_REIS205) {
								rPreview = new REIS205BRGFrag();
								rPreview.setXTDR(xtdr);
								// The `BRG` and RFG previews also get this fragment as their
								// listener; `onClick` opens the driver's current document via
								// `fsTablistener`.
								rPreview.setOnContentSelectListener(this);
								getFragmentManager().beginTransaction().add(R.id.fragmFM_DeviceMeasurementPreview, (Fragment)rPreview).commit();
							}
							else {
								Toast.makeText(context, R.string.txt_file_not_support, Toast.LENGTH_LONG).show();
							}
							break;
						}

						case XTDR.DOC_TYPE_IMPULSE_RFG:
						case XTDR.DOC_TYPE_SPARK_RFG:
						case XTDR.DOC_TYPE_WAVE_RFG:{
							rPreview = new TDRPreviewFrag();
							rPreview.setXTDR(xtdr);
							rPreview.setOnContentSelectListener(this);
							getFragmentManager().beginTransaction().add(R.id.fragmFM_DeviceMeasurementPreview, (Fragment)rPreview).commit();
							break;
						}
					}

					fileManFragment.setFileUpdateComplite(true);
					state = ActionState.STATE_NONE;
				}
				else if  (state == ActionState.STATE_LOADING){
					//load completed
					fsTablistener.onOperationComplite(this, mFMDriver.getXTDR());
					state = ActionState.STATE_NONE;
				}else{
					state = ActionState.STATE_NONE;
				}
				break;}	
				
			// Both codes share one handler, whose meaning depends on the pending state: failed
			// preview, failed load, failed save or failed connection.
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_NO_FILE:
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR:{		
				if (state == ActionState.STATE_LOADING_PREVIEW){
					//load prev failed	
					state = ActionState.STATE_NONE;
					fileManFragment.setFileUpdateComplite(true);
					if (landscape) {
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
						tvFileInfo.setText(R.string.txt_FileOpenError);
					}
					Toast.makeText(context, R.string.txt_FileOpenError, Toast.LENGTH_LONG).show();
			
					if (rPreview != null) {
						getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
						rPreview = null;
					}
					// Drops the list selection so it does not point at a file that failed to open.
					fileManFragment.unselectFile();
				}
				else if (state == ActionState.STATE_LOADING){
					//load failed
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationFail(this);
					if (landscape) {
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
						tvFileInfo.setText("");
					}
				}
				else if (state == ActionState.STATE_SAVE) {
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationFail(this);
					if (landscape) {
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
						tvFileInfo.setText("");
					}
				}
				//device connection error
				else if (state == ActionState.STATE_WAIT_DEVICE_CONNECTION){
					state = ActionState.STATE_NONE;
					// The failed driver goes with its link and its disconnect receiver, as after a
					// lost connection; otherwise a later disconnect of this device reaches it too.
					mFMDriver.closeConnection();
					mFMDriver.unregister();
					mFMDriver = null;
					fsTablistener.onOperationFail(this);
					Toast.makeText(getActivity(), R.string.txt_dev_connect_error, Toast.LENGTH_LONG).show();
					fsTablistener.onFSTabConnectionLost();
					if (landscape) {
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
						tvFileInfo.setText("");
					}
				}
				else {
					state = ActionState.STATE_NONE;
				}
				break;}	
				
			// First listing from the device: the list is refreshed and the placeholder leaves the
			// preview container.
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_DATA_RETRIEVED_DEVICE:
				state = ActionState.STATE_NONE;
				fileManFragment.updateValume();
				
				mPreviewContainer.removeView(mDevNoConnectedView);
				
				if (landscape) {
					prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
				}
				break;
					
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_CONNECTION_LOST:{
				// A lost link ends any pending action regardless of state, drops the preview and
				// driver, and tells the list and the tab listener.
				state = ActionState.STATE_NONE;
				if (rPreview!=null) {
					getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
					rPreview = null;
				}
				// `isVisible` also keeps the views from being touched while the fragment is
				// hidden.
				if (landscape && isVisible()){
					tvFileInfo.setText("");
					prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
				}
				fileManFragment.closeConnection();
				Toast.makeText(context, R.string.txt_connection_lost, Toast.LENGTH_LONG).show();
				mFMDriver = null;
				if (fsTablistener!=null)
					fsTablistener.onFSTabConnectionLost();
				
				// A link lost before the first listing finds the placeholder still shown.
				if (mDevNoConnectedView.getParent() == null)
					mPreviewContainer.addView(mDevNoConnectedView);
				break;}

			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_SAVED:{
				// A single save updates the list and UI; a multi save only reports completion; in
				// any other state the reply just clears `state`.
				if (state == ActionState.STATE_SAVE) {
					state = ActionState.STATE_NONE;
					Toast.makeText(context, R.string.txt_file_save_successfully, Toast.LENGTH_LONG).show();
					fileManFragment.updateValume();
					if (landscape) {
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
					}
					fileManFragment.setFileUpdateComplite(true);
					fsTablistener.onOperationComplite(this, null);
				}
				else if (state == ActionState.STATE_SAVE_MULTY) {
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationComplite(this, null);
				}else {		
					state = ActionState.STATE_NONE;
				}
				break;}
				
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_WRITE_ERROR:{
				Log.d(LOG_TAG,"DevFSFrag HMSG_DEV_FILE_ACCESS_FILE_WRITE_ERROR");
				// The write error is reported only for a pending save; `state` is cleared in every
				// case after the branch.
				if (state == ActionState.STATE_SAVE) {
					fsTablistener.onOperationFail(this);
					if (landscape) {
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
						tvFileInfo.setText("");
					}
					fileManFragment.setFileUpdateComplite(true);

					if (rPreview!=null) {
						getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
						rPreview = null;
					}
					Toast.makeText(context, R.string.txt_file_write_error, Toast.LENGTH_LONG).show();
				} else if (state == ActionState.STATE_SAVE_MULTY){
					fsTablistener.onOperationFail(this);
				}
				state = ActionState.STATE_NONE;
				break;}
				
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_DELETED:{
				// A single delete clears preview and info and refreshes the list; a multi delete
				// only reports completion.
				if (state == ActionState.STATE_DELETE) {
					state = ActionState.STATE_NONE;
					Toast.makeText(context, R.string.txt_file_delete_successfull, Toast.LENGTH_LONG).show();
					if (rPreview != null) {
						getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
						rPreview = null;
					}
					if (landscape) {
						tvFileInfo.setText("");
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
					}
					fileManFragment.updateValume();
					fileManFragment.setFileUpdateComplite(true);
					fsTablistener.onOperationComplite(this, null);
				}
				else if (state == ActionState.STATE_DELETE_MULTY) {
					state = ActionState.STATE_NONE;
					fsTablistener.onOperationComplite(this, null);
				}
				else {
					state = ActionState.STATE_NONE;
				}
				break;}
				
			case DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_DELETE_ERROR:{
				// Cleared before the listener hears of it, since it answers with a refresh.
				ActionState failed = state;
				state = ActionState.STATE_NONE;
				if (failed == ActionState.STATE_DELETE) {
					fsTablistener.onOperationFail(this);
					fileManFragment.setFileUpdateComplite(true);
					if (landscape) {
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
						tvFileInfo.setText(R.string.txt_FileOpenError);
					}
					if (rPreview != null) {
						getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
						rPreview = null;
					}
					Toast.makeText(context, R.string.txt_file_delete_error, Toast.LENGTH_LONG).show();
				}
				else if (failed == ActionState.STATE_DELETE_MULTY) {
					fsTablistener.onOperationFail(this);
				}
				break;}
				
			case DeviceFileAccessListener.HMSG_DEV_UPDATE_DIR_COMPLITE:{
				// A finished refresh clears preview and info, reloads the list and reports
				// completion; in other states it only clears `state`.
				if (state == ActionState.STATE_UPDATE_DIR) {
					state = ActionState.STATE_NONE;
					Toast.makeText(context, R.string.txt_dir_updated_successful, Toast.LENGTH_LONG).show();
					if (rPreview!=null) {
						getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
						rPreview = null;
					}
					if (landscape) {
						tvFileInfo.setText("");
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
					}
					fileManFragment.updateValume();
					fileManFragment.setFileUpdateComplite(true);
					fsTablistener.onOperationComplite(this, null);
				}
				else {
					state = ActionState.STATE_NONE;
				}
				break;}
				
			case DeviceFileAccessListener.HMSG_DEV_UPDATE_DIR_ERROR:{
				// A refresh error is reported only when a refresh is pending; `state` is cleared
				// in every case.
				if (state == ActionState.STATE_UPDATE_DIR) {
					fsTablistener.onOperationFail(this);
					fileManFragment.setFileUpdateComplite(true);
					if (landscape) {
						prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
						tvFileInfo.setText(R.string.txt_FileOpenError);
					}
					if (rPreview!=null) {
						getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
						rPreview = null;
					}
					Toast.makeText(context, R.string.txt_dir_update_error, Toast.LENGTH_LONG).show();
				}
				state = ActionState.STATE_NONE;
				break;}
		}
		return true;
	}

	public void setFSTabListener(FSTabListener listener) {
		fsTablistener = listener;
	}

	/**
	 * Turning multi-select on clears the info text and preview, since no single file is shown
	 * then.
	 */
	public void setMultiSelect(boolean newState) {
		fileManFragment.setMultiSelect(newState);
		if (newState) {
			if (landscape)
				tvFileInfo.setText("");
			if (rPreview != null) {
				getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
				rPreview = null;
			}
		}
	}

	public ArrayList<FileListItemInfo> getMultiSelectList() {
		return fileManFragment.getMultiSelectList();
	}

	/**
	 * The outcome goes to the tab listener as `onOperationComplite` with the document, or
	 * `onOperationFail`; unlike `onFileSelect` it does not check for a pending action.
	 */
	public void loadFile(FileListItemInfo fileinfo) {
		state = ActionState.STATE_LOADING;
		mFMDriver.openFile(fileinfo.FileName, fileinfo.FileIndex, fileDriverCallback);
	}

	/**
	 * Gives null when no driver is connected.
	 */
	public XTDR getCurrentFile() {
		return mFMDriver == null ? null : mFMDriver.getXTDR();
	}

	/**
	 * The reply is `FILE_SAVED` or `FILE_WRITE_ERROR`; `NO_FILE` or `FILE_READ_ERROR` during a
	 * single save also counts as a failure.
	 */
	public void saveFile(XTDR xtdr) {
		if (multyAction)
			state = ActionState.STATE_SAVE_MULTY;
		else {
			state = ActionState.STATE_SAVE;
			fileManFragment.setFileUpdateComplite(false);
			if (landscape)
				prgbConnectionProgressDevice.setVisibility(View.VISIBLE);
		}
		mFMDriver.saveFile(xtdr, fileDriverCallback, 0);
	}

	/**
	 * The reply is `FILE_DELETED` or `DELETE_ERROR`; the `_MULTY` state skips the list and
	 * progress bar updates.
	 */
	public void deleteFile(String name, short index) {
		if (multyAction)
			state = ActionState.STATE_DELETE_MULTY;
		else {
			state = ActionState.STATE_DELETE;
			fileManFragment.setFileUpdateComplite(false);
			if (landscape)
				prgbConnectionProgressDevice.setVisibility(View.VISIBLE);
		}
		mFMDriver.deleteFile(name, fileDriverCallback, index);
	}

	public void updateDir() {
		// Leaves multi mode first, which refreshes the list and drops the preview, before marking
		// the refresh as pending.
		setMultyAction(false);
		state = ActionState.STATE_UPDATE_DIR;
		fileManFragment.setFileUpdateComplite(false);
		if (landscape)
			prgbConnectionProgressDevice.setVisibility(View.VISIBLE);
		mFMDriver.updateDir(fileDriverCallback);
	}
	
	/**
	 * Clears info, preview and multi mode but leaves `state` as it is.
	 */
	public void reset() {
		if (landscape) {
			tvFileInfo.setText("");
		}

		if (rPreview != null) {
			getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
			rPreview = null;
		}

		multyAction = false;
		fileManFragment.setFileUpdateComplite(true);
	}
	
	public void setMultyAction(boolean newState) {
		multyAction = newState;
		// The list receives the opposite of the new mode; leaving multi mode also reloads the
		// list, and the progress bar stays visible for the whole multi action.
		fileManFragment.setFileUpdateComplite(!newState);
		if (!newState)
			fileManFragment.updateValume();
		
		if (landscape){
			tvFileInfo.setText("");
			if (newState)
				prgbConnectionProgressDevice.setVisibility(View.VISIBLE);
			else
				prgbConnectionProgressDevice.setVisibility(View.INVISIBLE);
		}
		if (rPreview != null) {
			getFragmentManager().beginTransaction().remove((Fragment) rPreview).commit();
			rPreview = null;
		}
	}
	
	public void changeDirUp() {
		// Does nothing before a driver is connected.
		if (mFMDriver != null)
			fileManFragment.changeDirUp();
	}

	@Override
	public void onClick(View v) {
		if (fsTablistener!= null) {
			XTDR xtdr = mFMDriver.getXTDR();
			if (xtdr != null)
				fsTablistener.onContentNeedOpen(this, xtdr);
		}
	}
}
