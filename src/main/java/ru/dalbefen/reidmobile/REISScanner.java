/*
 * Shows a non-cancelable dialog that lists Bluetooth devices whose reported name equals an entry
 * of arr_SupportDevices, starting with bonded devices that offer BLUETOOTH_SPP_UUID and adding
 * more through discovery. A broadcast receiver gathers found devices into tmpdevlist. When
 * discovery finishes they become BTDeviceInfo candidates in supporteddevices, and a chain of
 * ConnectBTDevice and BTDeviceValidater tasks probes the bonded ones one at a time.
 * testDeviceIndex is the shared cursor, and scanInProgress tells each task whether it serves that
 * walk or a single tapped row. While a socket is open, BTInputReader feeds its bytes into the
 * shared RingBuffer that the probe classes read; OK hands the chosen row to the listener.
 */
package ru.dalbefen.reidmobile;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * The fragment is also the click, list-item, spinner and Handler callback, so every UI event and
 * the timeout message work on the same fields.
 */
public class REISScanner extends DialogFragment 
	implements View.OnClickListener, AdapterView.OnItemClickListener, Handler.Callback, AdapterView.OnItemSelectedListener  {
	
	private static final String LOG_TAG = "myLogs";

	private boolean Inited = false;
	/**
	 * Request code for the ACTION_REQUEST_ENABLE activity; onActivityResult matches it to tell the
	 * enable answer apart from other results.
	 */
	private static final int REQUEST_BLUETOOTH_ASK_RET = 1;	
	/**
	 * Used both to open the RFCOMM socket and, compared case-insensitively as text, to recognise
	 * the profile in a device's UUID list.
	 */
	private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * STATE_FIRST_START loads bonded devices on the first view creation. STATE_WAIT_FOR_BT_ON
	 * marks the enable request as already pending, so a recreated view does not ask again.
	 * STATE_DO_NOTHING means the list is filled, and it is the only state whose devlist is saved.
	 */
	private enum EScannerState
	{
		STATE_FIRST_START,
		STATE_DO_NOTHING,
		STATE_WAIT_FOR_BT_ON
	}
	/**
	 * Saved by name under EXTRA_STATE and read back with valueOf, so a constant's name must match
	 * the string that was saved.
	 */
	private EScannerState state = EScannerState.STATE_FIRST_START;
	private static final String EXTRA_STATE = "REISScanner.State";
	private static final String EXTRA_DEVLIST_SIZE = "REISScanner.DevListSize";
	private static final String EXTRA_DEVLIST = "REISScanner.DevList";
	/**
	 * Set only once a validator starts. dismiss, the MSG_REIS_RS_TIME_OUT message and the
	 * validator's onPostExecute close it, and the validator then sets it to null.
	 */
	private BluetoothSocket cursocket; //Текущий сокет нужно закрыть когда происходит закрытие диалога
	
	private static final String BLUETOOTH_OPTIONS_FILE = "bt_options.dat";
	private static final String BLUETOOTH_LABLES = "bt_lables.dat";
	private static final String JSON_TAG_BT_LABLES = "bt_labes_to_macs";
	private static final String JSON_TAG_BT_SPP_SUPPORT_MACS = "bt_spp_support_macs"; 
	private static final String OPT_DIR = "REID"; 
	
	/**
	 * Holds the latest connect task and is overwritten by every new probe.
	 */
	private ConnectBTDevice btconnector;
	
	
	
	/**
	 * Carries the two strings filled by a probe's getDevInfo and its return value. The first
	 * string becomes the "Serial: " line, the second the extended info shown in tvDeviceInfo, and
	 * the number an index into devTypeNames and the spinner.
	 */
	private class RetreiveResult
	{
		public String serial;
		public String info;
		public int deviceNum;
		
		public RetreiveResult(String serail, String info, int devnum) 
		{
			this.serial = serail;
			this.info = info;
			this.deviceNum = devnum;
		}
	};
	
	/**
	 * Built in code rather than inflated; it takes the place of lvDevList inside layoutDevList
	 * while discovery and the probe walk run.
	 */
	private ProgressBar prgbScanState;					
	private LinearLayout layoutDevList;		
	private ImageButton btnSearchDevice;
	private Button btnSelect; //Кнока продолжения работы нажимается, если к одному прибору приложение подключилось нормально	
	private ListView lvDevList;
	private TextView tvDeviceInfo;
	private Spinner spSelDev;
	
	/**
	 * Serves both as the name filter, where a device is kept only if getName equals an entry
	 * exactly, and as the label looked up by devType in the adapter.
	 */
	private String[] devTypeNames;
	/**
	 * Devices reported by ACTION_FOUND during one discovery, each at most once and only with a
	 * matching name.
	 */
	ArrayList<BluetoothDevice> tmpdevlist;	
	/**
	 * Rows shown in the list and the backing list of devadapter; after clearing or adding, the
	 * view needs notifyDataSetChanged or invalidateViews to catch up.
	 */
	ArrayList<BTDeviceInfo> devlist;
	/**
	 * Candidates built from tmpdevlist when discovery ends; during a scan testDeviceIndex walks
	 * this list, not devlist.
	 */
	ArrayList<BTDeviceInfo> supporteddevices;
	BTDevAdapter devadapter;
		
	/**
	 * Null when there is no Bluetooth adapter; showIfBTPresent then refuses to show the dialog.
	 */
	BluetoothAdapter badapter;	
		
	/**
	 * Set in onAttach and used for views, receivers, the adapter and toasts.
	 */
	private Activity activity; 	
	
	/**
	 * Receives the chosen BTDeviceInfo when OK is pressed while a row is selected.
	 */
	public interface OnBluetoothScannerListener
	{
		public void onDeviceAccepted(BTDeviceInfo devinfo);			
	}
	
	/**
	 * Takes the default adapter and the shared BT_Options instance. With setCancelable(false),
	 * Back and outside taps do not close the dialog, and both the Cancel and OK buttons go through
	 * dismiss.
	 */
	public REISScanner()
	{
		super();
		badapter = BluetoothAdapter.getDefaultAdapter();
		
	    setCancelable(false); 
	    btOptions = BT_Options.getInstance();
	}
	
	public static REISScanner makeScanner() //Создание диалога
	{
		return new REISScanner();
	}
	
	/**
	 * Returns true and shows the dialog only when a default Bluetooth adapter exists; otherwise it
	 * returns false and shows nothing.
	 */
	public  boolean showIfBTPresent(FragmentManager manager, String tag)
	{
	    boolean ret=true;
	    if(badapter != null)
	    	this.show(manager, tag);
	    else
	    	ret=false;
	    return ret;
	}
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }    
    
    /**
     * Runs before onCreateView and prepares the lists and the progress spinner that the view code
     * uses. On recreation devlist comes back from the bundle only in STATE_DO_NOTHING. In the
     * other two states it starts empty, because the bonded list is loaded by onCreateView or
     * onActivityResult once Bluetooth is on.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		tmpdevlist = new ArrayList<BluetoothDevice>();
		supporteddevices = new ArrayList<BTDeviceInfo>();
				
		prgbScanState = new ProgressBar(activity);
				
		prgbScanState.setIndeterminate(true);
		LinearLayout.LayoutParams lpProgress = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
		lpProgress.gravity = Gravity.CENTER;
		prgbScanState.setLayoutParams(lpProgress);
		
		if(savedInstanceState != null)	//Пересоздание диалога
		{
			// valueOf throws if the saved string is missing or unknown; onSaveInstanceState always
			// writes EXTRA_STATE, which is what this relies on.
			state = EScannerState.valueOf(savedInstanceState.getString(EXTRA_STATE));
			
			switch(state)
			{
				case STATE_FIRST_START:
				case STATE_WAIT_FOR_BT_ON:
					devlist = new ArrayList<BTDeviceInfo>();
					break;
				case STATE_DO_NOTHING:
					devlist = savedInstanceState.getParcelableArrayList(EXTRA_DEVLIST);
					break;							
			}			
		}
		else
		{
			devlist =  new ArrayList<BTDeviceInfo>();
		}
		
        // The base dialog is returned unchanged; its content comes from onCreateView.
        return super.onCreateDialog(savedInstanceState);		      
    }    
	
    private OnBluetoothScannerListener callback; 
    
    /**
     * Returns this so the call can be chained after makeScanner.
     */
    public REISScanner setCallbackListener(OnBluetoothScannerListener cback)
    {
    	callback = cback;    	
    	return this;
    }
	
	/**
	 * Wires the buttons, the disabled type spinner and the receivers, then picks the start-up
	 * action from the Bluetooth state. If Bluetooth is off and no request is pending, it asks the
	 * user and moves to STATE_WAIT_FOR_BT_ON. If Bluetooth is on and this is the first start, it
	 * loads the bonded devices. The receiver registered here is removed in onDestroyView.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		getDialog().setTitle(R.string.txt_menui_SearchDevices);		
	    	        
		View v = inflater.inflate(R.layout.reis_scanner_dlg_frag, null);
		btnSelect = (Button) v.findViewById(R.id.btnOk);
		btnSelect.setOnClickListener(this);
		v.findViewById(R.id.btnCancel).setOnClickListener(this);
		btnSearchDevice = (ImageButton) v.findViewById(R.id.btnSearch_Device);
		btnSearchDevice.setOnClickListener(this);
		lvDevList = (ListView) v.findViewById(R.id.lvDevList);
		lvDevList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		layoutDevList = (LinearLayout) v.findViewById(R.id.linearDevListConteiner);
		
		// Built from the same array as devTypeNames, so a spinner position and a devType index
		// mean the same device type.
		ArrayAdapter<CharSequence> spinadapter = ArrayAdapter.createFromResource(activity, R.array.arr_SupportDevices,android.R.layout.simple_spinner_item);
		spinadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSelDev = (Spinner) v.findViewById(R.id.spinDevSelect);
		spSelDev.setAdapter(spinadapter);
		// Stays disabled until the probe of a tapped row finds nothing, at which point the user
		// may pick the type by hand.
		spSelDev.setEnabled(false);
		spSelDev.setPrompt(getString(R.string.txt_title_dev_select));
		spSelDev.setOnItemSelectedListener(this);
		tvDeviceInfo = (TextView) v.findViewById(R.id.tvDeviceInfo);
		 		
		// One receiver object handles all four actions; a single unregisterReceiver call in
		// onDestroyView removes it for all of them.
		activity.registerReceiver(brreceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		activity.registerReceiver(brreceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		activity.registerReceiver(brreceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		activity.registerReceiver(brreceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));		
											
		devTypeNames = getResources().getStringArray(R.array.arr_SupportDevices);
				
		devadapter = new BTDevAdapter(activity, R.layout.simple_list_item_activated_2_progress, devlist);
		ringbuf = new RingBuffer();
		reisName = getResources().getString(R.string.txt_reis);
		// Reset on every view creation, because a recreated view sees no ACTION_DISCOVERY_STARTED
		// for a scan that was already running.
		scanInProgress = false;
						
		if(badapter.isEnabled() == false)
		{
			if(state != EScannerState.STATE_WAIT_FOR_BT_ON)
			{
				Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(i, REQUEST_BLUETOOTH_ASK_RET);
				state = EScannerState.STATE_WAIT_FOR_BT_ON;
			}
		}
		else if(state == EScannerState.STATE_FIRST_START)
		{						
			// No row is selected yet, so OK only closes the dialog.
			testDeviceIndex=-1;
			getBondedDevices(); //получим список спаренных устройств
			state = EScannerState.STATE_DO_NOTHING;
			
		}		
		
		lvDevList.setAdapter(devadapter);
		lvDevList.setOnItemClickListener(this);
																
		return v;
	}
	
	/**
	 * Only a RESULT_OK answer to the enable request loads the bonded devices. A refusal leaves the
	 * state at STATE_WAIT_FOR_BT_ON with an empty list, and onCreateView does not ask again while
	 * in that state.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode)
		{
		case REQUEST_BLUETOOTH_ASK_RET:
			if(resultCode == Activity.RESULT_OK)
			{				
				getBondedDevices(); 
				state = EScannerState.STATE_DO_NOTHING;
				
			}
			break;
		}
	}
	
	/**
	 * Persists BT_Options, closes the probe socket, which also ends BTInputReader's blocking read,
	 * and cancels a running scan before the base dismiss. The candidate lists and the info text
	 * are cleared as well.
	 */
	@Override
	public void dismiss() {
	
		btOptions.saveBT_Options();
		spSelDev.setEnabled(false);
				
		if(cursocket != null)
		{
			try{
				cursocket.close();
			}catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		if(scanInProgress)
		{
			badapter.cancelDiscovery();			
		}
		tmpdevlist.clear();		
		supporteddevices.clear();
		tvDeviceInfo.setText("");
				
		super.dismiss();
	}
	
	/**
	 * Cancels discovery if it is running, unregisters brreceiver, and sets the Activity's
	 * orientation back to sensor-driven.
	 */
	@Override
	public void onDestroyView() {
		if(badapter.isDiscovering())
		{
			badapter.cancelDiscovery();
		}		
		activity.unregisterReceiver(brreceiver);
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onDestroyView();
	}
	
	/**
	 * Only STATE_DO_NOTHING stores the rows. The other states store just the state name and
	 * rebuild an empty list on restore.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_STATE, state.toString());
		switch(state)
		{
		case STATE_DO_NOTHING:
			outState.putParcelableArrayList(EXTRA_DEVLIST, devlist);
			break;
		}
	}
	
	/**
	 * True from ACTION_DISCOVERY_STARTED until the probe walk that follows discovery runs past the
	 * last candidate. While it is true, the probe tasks index supporteddevices; otherwise they
	 * index devlist.
	 */
	private boolean scanInProgress; //поиск устройств запущен
	/**
	 * -1 means no row. During a scan it is the supporteddevices candidate being probed; otherwise
	 * it is the devlist row last tapped, which OK and the spinner act on.
	 */
	private int testDeviceIndex = -1;
	
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
		case R.id.btnSearch_Device:
			// OK stays disabled through a new scan or its cancellation until a probed row is
			// tapped.
			btnSelect.setEnabled(false);
			if(badapter != null)
			{
				if(scanInProgress)
				{
					// Cancelling only stops discovery; the ACTION_DISCOVERY_FINISHED branch then
					// runs the probe walk over whatever was found so far.
					badapter.cancelDiscovery();										
				}
				else
				{
					// All lists and the info text are emptied before startDiscovery so the new
					// scan's rows do not mix with the previous ones.
					devlist.clear();
					devadapter.notifyDataSetChanged();
					tmpdevlist.clear(); 					
					supporteddevices.clear();
					tvDeviceInfo.setText("");
					
					
					badapter.startDiscovery();
				}
					
				
			}
			
			break;
			
		case R.id.btnCancel:
			dismiss();
			break;
		// A row counts only when testDeviceIndex points to one, which a tap sets; the dialog
		// closes in every case.
		case R.id.btnOk:
			if(callback != null && testDeviceIndex >= 0)
			{
				Log.d(LOG_TAG, "Dialog OK...");
				BTDeviceInfo devinfo = devlist.get(testDeviceIndex);
				callback.onDeviceAccepted(devinfo);
			}
			dismiss();
			break;
		default:
			v.toString();
			break;
		}
		
	}
	
	/**
	 * True when the default adapter exists, i.e. when showIfBTPresent would show the dialog.
	 */
	public boolean canScan()
	{
		return  badapter != null;
	}
	
				
	/**
	 * Drives the scan. STARTED swaps the list for the spinner and switches the search button to
	 * cancel, FOUND fills tmpdevlist, and FINISHED turns the found devices into candidates and
	 * starts the probe walk.
	 */
	private final BroadcastReceiver brreceiver = new BroadcastReceiver() 
	{
		
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();	        

	        if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED))
	        {
	        	Log.d(LOG_TAG, "ACTION_DISCOVERY_STARTED");
	        	layoutDevList.removeView(lvDevList);
	        	// The list view is removed rather than hidden, so every path that ends the scan
	        	// must add it back and remove prgbScanState.
	        	layoutDevList.addView(prgbScanState); 
	        	btnSearchDevice.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
	        	btnSearchDevice.setEnabled(true);
	        	scanInProgress = true;
	        }
	        else  if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
	        {
	        	Log.d(LOG_TAG, "ACTION_DISCOVERY_FINISHED");
	        	// Every found device becomes a candidate. devType -1 means the type is unknown, a
	        	// label saved in mBT_Lables replaces the default name, and isOnline is true
	        	// because discovery has just seen the device.
	        	supporteddevices.clear();
	        	if(tmpdevlist.size() > 0 )
	        	{
	        		for(BluetoothDevice dev : tmpdevlist)
	        		{
	        			Log.d(LOG_TAG, "dev = " + dev.getAddress());
	        			BTDeviceInfo devinfo = new BTDeviceInfo();
	        			devinfo.device = dev;
	        			devinfo.devType = -1;
	        			if(btOptions.mBT_Lables.containsKey(dev.getAddress()))
	        			{
	        				devinfo.deviceName = btOptions.mBT_Lables.get(dev.getAddress());
	        			}	
	        			else
	        				devinfo.deviceName=reisName;	        			
	        			String s = "MAC: ";
	        			s = s + devinfo.device.getAddress();
	        			devinfo.deviceInfo = new String(s);
	        			devinfo.isRetrieveInfo = false; //Не запрашивалось
	        			devinfo.needRetrieveInfo = true; //нужно запросить информацию
	        			devinfo.Bonded = (devinfo.device.getBondState() == BluetoothDevice.BOND_BONDED);
	        			devinfo.isOnline = true;
	        				        			 
	        			supporteddevices.add(devinfo);
	        				
	        		}
					//Если список устройств не пуст, то поставим в очередь процедуру опроса устройств на поддержку протокола
					Log.d(LOG_TAG, "Start scaning devices...");
					// The probe walk starts at 0. Each unbonded candidate goes straight into
					// devlist without a connection, and the first bonded one starts a
					// ConnectBTDevice and stops the loop; that task's onPostExecute resumes the
					// walk. Example: for [unbonded A, bonded B, unbonded C], A is added, B is
					// connected to and added only if its socket opens, and C is handled after B's
					// probe ends.
					devlist.clear();
					tmpdevlist.clear();
					testDeviceIndex = 0; //ТК список отобранных устройств не пустой 
					while(testDeviceIndex < supporteddevices.size())
					{
						BTDeviceInfo devinfo = supporteddevices.get(testDeviceIndex);
						
						if(devinfo.device.getBondState() != BluetoothDevice.BOND_BONDED)
						{							
							devlist.add(supporteddevices.get(testDeviceIndex));
							testDeviceIndex++;
						}
						else
						{							
							devinfo.isRetrieveInfo = true;
							
							btconnector = new ConnectBTDevice(devinfo.device);
							btconnector.execute();
							break; //Выйдем из цикла до окончания опроса
						}
					}//while testDeviceIndex <  supporteddevices.size()
					// Reached only when no bonded candidate was left to probe; the scan ends here
					// and the list view returns.
					if(testDeviceIndex >= supporteddevices.size()) //Если не нашлось сопряженны устройств, то завершим процесс опроса
					{
						scanInProgress = false;				
						layoutDevList.removeView(prgbScanState);
			        	layoutDevList.addView(lvDevList);
			        	btnSearchDevice.setImageResource(android.R.drawable.ic_menu_search);
			        	
			        					
						// Back to -1 so OK does not accept a candidate index as a devlist row.
						testDeviceIndex = -1;
						lvDevList.setSelection(-1);
						supporteddevices.clear();
						Log.d(LOG_TAG, "Опрос устройств окончен");
					}
				}				
										
	        	else
	        	{		        		        		        	       	
					scanInProgress = false;				
					layoutDevList.removeView(prgbScanState);
		        	layoutDevList.addView(lvDevList);
		        	btnSearchDevice.setImageResource(android.R.drawable.ic_menu_search);	  		        	
	        	}
	        }	        	     	        	
        	else  if(action.equals(BluetoothDevice.ACTION_FOUND))
	        {
	        	Log.d(LOG_TAG, "ACTION_FOUND");
	        	// A device is kept once and only when its broadcast name equals a devTypeNames
	        	// entry; a null or differing name drops it.
	        	BluetoothDevice devread = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	        	
	        	if(tmpdevlist.contains(devread) == false)
	        	{
	        		String hardname = devread.getName();
	        		for(String name : devTypeNames)
	        		{
	        			if(name.equals(hardname))
	        			{	        				        			        				        				
	        				tmpdevlist.add(devread);	        				
	        				break;
	        			}	        			
	        		}
	        	}
	        }	
	    }	    
	};
	
		
	
	/**
	 * Dispatches to handleMessage on the looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler(this);
	/**
	 * Started for each connected socket and stopped only when that socket's stream ends or throws.
	 */
	private BTInputReader btinputreader;
	/**
	 * Shared between the reader thread, which puts bytes into it, and the probe classes in the
	 * validator; it is cleared before each connection so stale bytes from the previous device are
	 * gone.
	 */
	private RingBuffer ringbuf;
	private BTDeviceValidater btvalidator;
	/**
	 * Default row name for devices without a label saved in mBT_Lables.
	 */
	private String reisName;
	/**
	 * Holds the saved labels and the set of addresses that have accepted an SPP connection;
	 * dismiss writes it out.
	 */
	BT_Options btOptions;
	
	
	//Проверяет по списку UUID устройства, поддерживает ли оно SPP
	public boolean isDevSPP(BluetoothDevice dev)
	{
		boolean ret = false;
		
		if(dev!=null)
		{
			try
			{
				  Method method = dev.getClass().getMethod("getUuids");
				  ParcelUuid[] puuid = (ParcelUuid[])method.invoke(dev);
				  
				  if(puuid != null)
				  {
					  for(int i=0; i<puuid.length; i++)
					  {
						  if(puuid[i].toString().equalsIgnoreCase(BLUETOOTH_SPP_UUID.toString()))
						  {
							  ret = true;
							  break;
						  }
					  }
				  }				  
			}
			catch(Exception e)
			{
				e.printStackTrace();			
			}
		}
		return ret;
	}
		
	
	
	/**
	 * Same case-insensitive text comparison over any array of Parcelables; a null array gives
	 * false.
	 */
	public boolean isSPP(Parcelable[] puuid)
	{
		boolean ret = false;

		if(puuid != null)
		{
			for(int i=0; i<puuid.length; i++)
			{
				if(puuid[i].toString().equalsIgnoreCase(BLUETOOTH_SPP_UUID.toString()))
				{
					ret = true;
					break;
				}
			}
		}

		return ret;
	}
			
	/**
	 * An already probed row only shows its stored extended info and enables OK. Otherwise the
	 * row's progress bar is shown, OK is disabled, and the whole list is disabled so no second
	 * probe starts before ConnectBTDevice runs for that device. The probe's completion re-enables
	 * the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		Log.d(LOG_TAG, "Device list item click");
		
		BTDeviceInfo devinfo = devlist.get(position);
				
		if(devinfo.needRetrieveInfo == false)
		{
			spSelDev.setEnabled(false);
			if(devinfo.deviceInfoExt != null)
			{
				tvDeviceInfo.setText(devinfo.deviceInfoExt);
			}
			btnSelect.setEnabled(true);
			testDeviceIndex = position;
		}
		else
		{
			btnSelect.setEnabled(false);
			spSelDev.setEnabled(false);
			
			ProgressBar progress = (ProgressBar) v.findViewById(android.R.id.progress);			
			if(progress != null)
			{
				progress.setVisibility(View.VISIBLE);				
			}
			
			devinfo.isRetrieveInfo = true;
			testDeviceIndex = position;
			
			btconnector = new ConnectBTDevice(devinfo.device);
			btconnector.execute();
			
			lvDevList.setEnabled(false);			
		}
	}
	
	/**
	 * On MSG_REIS_RS_TIME_OUT the current socket is closed, which also ends BTInputReader's read.
	 * Every message, handled or not, is reported as consumed because true is returned.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what)
		{
		case REIS_RS.MSG_REIS_RS_TIME_OUT:
			if(cursocket != null)
			{
				try{
					cursocket.close();
				}catch(IOException e)
				{
					e.printStackTrace();
				}
			}										
			break;
		}
		return true;
	}

	
	/**
	 * Opens an RFCOMM socket to BLUETOOTH_SPP_UUID off the UI thread and returns it, or returns
	 * null after an IOException once the half-open socket is closed. onPostExecute runs on the UI
	 * thread and branches on scanInProgress. On success it records the address in btWithSupportSpp
	 * and starts the reader and validator; on failure it either moves the probe walk on or reports
	 * the error on the tapped row.
	 */
	private class ConnectBTDevice extends AsyncTask<Void, Void, BluetoothSocket> 
	{
	 
	    private final BluetoothDevice device;	 
	    
	    public ConnectBTDevice(BluetoothDevice device) 
	    {
	        this.device = device;
	        Log.d(LOG_TAG, "Try connect to " + device.getAddress());
	    }

	
	    @Override
		protected BluetoothSocket doInBackground(Void... params) 
	    {
	    	// Соединяемся с устройством
	        BluetoothSocket mmSocket = null;
	    	BluetoothDevice mmDevice = device;
	    	try 
	    	{
	        	if(mmDevice == null)
	        		Log.d(LOG_TAG, "mmDevice = null");
	        	
	        	mmSocket = mmDevice.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
	        	
	        	mmSocket.connect();
	        	
	        	Log.d(LOG_TAG, "Socket connected...");
	        } catch (IOException connectException) 
	        {	        	
	        	// Невозможно соединиться. Закрываем сокет и выходим.
	            Log.d(LOG_TAG, "ERROR.Create BT connection");
	        	try 	            
	        	{
	        		if(mmSocket != null)
	        			mmSocket.close();
	                
	            } catch (IOException closeException) { Log.d(LOG_TAG, "ERROR.Close BT connection");}
	        	// Null is the only failure signal that onPostExecute receives.
	        	mmSocket = null;
	        }
	        
	        return mmSocket;	        
	    }
	    
	    @Override
		protected void onPostExecute(BluetoothSocket socket) 
	    {
	    	if(socket != null)
	        {	    			    		    
	        	if(scanInProgress)
				{
	        		// Добавить найденное и поддерживающее спп устройство в список
					devlist.add(supporteddevices.get(testDeviceIndex));
	        		
	        		//Список устройств с поддержкой спп
	        		BTDeviceInfo devinfo = supporteddevices.get(testDeviceIndex);
	        		// During a scan the candidate joins devlist as soon as it connects, before
	        		// validation; the validator later fills in the same object.
	        		if(!btOptions.btWithSupportSpp.contains(devinfo.device.getAddress()))
	        			btOptions.btWithSupportSpp.add(devinfo.device.getAddress());
				}
	        	else
	        	{
	        		//Список устройств с поддержкой спп
	        		BTDeviceInfo devinfo = devlist.get(testDeviceIndex);
	        		if(!btOptions.btWithSupportSpp.contains(devinfo.device.getAddress()))
	        			btOptions.btWithSupportSpp.add(devinfo.device.getAddress());
	        	}	        	
	        	
	        	// Начинаем опрос устройства на предмет рида и удачного завершения протокола
	        	Log.d(LOG_TAG, "Start Validate");
								
				// Cleared before the reader starts so the probes see only bytes from this socket.
				ringbuf.clear();
				try {
					btinputreader = new BTInputReader(socket, ringbuf);
				} catch (IOException e1) {				
					e1.printStackTrace();
					//Не смогли создать поток чтения
					try {
						socket.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					// During a scan the probe walk goes on with the next device, as after a failed connect.
					if(scanInProgress)
					{
						// Clears the row's progress flag and reuses the failure branch, which
						// advances testDeviceIndex past this candidate, already in devlist, and
						// continues the walk.
						supporteddevices.get(testDeviceIndex).isRetrieveInfo = false;
						onPostExecute(null);
						return;
					}
					BTDeviceInfo devinfo = devlist.get(testDeviceIndex);
					Toast.makeText(activity, R.string.txt_dev_connect_error, Toast.LENGTH_LONG).show();
					// Row views exist only for visible positions, so the child index is the row
					// minus the first visible position; for example, row 5 with row 3 first on
					// screen is child 2.
					ProgressBar progress = (ProgressBar) lvDevList.getChildAt(testDeviceIndex - lvDevList.getFirstVisiblePosition()).findViewById(android.R.id.progress);
					if(progress != null)
					{
						progress.setVisibility(View.INVISIBLE); 
					}
					
					devinfo.isRetrieveInfo = false;
					lvDevList.setEnabled(true);
					return;
				}
				Log.d(LOG_TAG, "befor btinputreader execute");
				// The reader starts before the validator so probe replies reach ringbuf. cursocket
				// is set so a timeout or dismiss can close this socket while validation runs.
				btinputreader.start();
				Log.d(LOG_TAG, "After btinputreader execute");
				btvalidator = new BTDeviceValidater();
				cursocket = socket;
				Log.d(LOG_TAG, "Start btvalidator");
				btvalidator.execute(socket);
				Log.d(LOG_TAG, "after btvalidator execute");		
							
	        }
	        else
	        {
	        	if(scanInProgress)
				{
	        		//Получить очередное по порядку устройство
					testDeviceIndex++;
					while(testDeviceIndex < supporteddevices.size()) 
					{
						BTDeviceInfo devinfo = supporteddevices.get(testDeviceIndex);
						if(devinfo.device.getBondState() != BluetoothDevice.BOND_BONDED)
						{							
							devlist.add(supporteddevices.get(testDeviceIndex));
							testDeviceIndex++;
						}
						else
						{
							devinfo.isRetrieveInfo=true; //Начали получение информации
							btconnector = new ConnectBTDevice(devinfo.device);
							btconnector.execute();
							
							break; //Выйдем из цикла до окончания опроса
						}
					}
					// Past the last candidate: the scan ends, the list view returns, and the
					// candidates are dropped.
					if(testDeviceIndex >= supporteddevices.size())
					{
						//Никакое устройство не потребовало запросить информацию. Закончим процесс поиска
						scanInProgress = false;				
						layoutDevList.removeView(prgbScanState);
			        	layoutDevList.addView(lvDevList);
			        	btnSearchDevice.setImageResource(android.R.drawable.ic_menu_search);
			        	
			        					
						testDeviceIndex = -1;
						lvDevList.setSelection(-1);
						supporteddevices.clear();
						Log.d(LOG_TAG, "Опрос устройств окончен");
					}									
				}
	        	else
	        	{
	        		// Only the tapped row's progress bar is hidden and the list re-enabled; the
	        		// row stays unprobed, so another tap tries again.
	        		BTDeviceInfo devinfo = devlist.get(testDeviceIndex);
	        		
	        		Toast.makeText(activity, R.string.txt_dev_connect_error, Toast.LENGTH_LONG).show();
	        		ProgressBar progress = (ProgressBar) lvDevList.getChildAt(testDeviceIndex - lvDevList.getFirstVisiblePosition()).findViewById(android.R.id.progress);
					if(progress != null)
					{
						progress.setVisibility(View.INVISIBLE); 
					}
					devinfo.isRetrieveInfo = false;
					lvDevList.setEnabled(true);
	        	}	        		         	
	        }
	    	
		}
	
	}
	
	/**
	 * Identifies the instrument by trying the probe classes in a fixed order on the same socket
	 * and ring buffer: REIS205_RS, which also needs pseudoHandShake, then REIS305_RS, then
	 * REIS105M1_RS. An RS_EXC of kind MSG_RS_HANDSHAKE stops the chain after uninit; any other
	 * RS_EXC moves to the next class. An IOException stops the chain, and a RingBufferException
	 * also closes the socket. The result stays null unless one getDevInfo call succeeds.
	 */
	private class BTDeviceValidater extends AsyncTask<BluetoothSocket, Void, RetreiveResult> 
	{
		
		@Override
		protected RetreiveResult doInBackground(BluetoothSocket... socket) 
		{
			RetreiveResult result=null;
			
			Log.d(LOG_TAG, "Validate Thread");
			
			REIS_RS reis_uni = null;
			
			//Определим тип устройства, пробуя протоколы по очереди
			try {
				REIS205_RS reis = new REIS205_RS(socket[0], ringbuf, getResources());
				reis_uni = reis;
				reis.pseudoHandShake();
				String[] ss = new String[2];
				int devnum = reis.getDevInfo(ss);				
				Log.d(LOG_TAG, "Test string ret = " + ss[0]);
				// ss[0] becomes the serial, ss[1] the extended info, and the return value the
				// device type index.
				result = new RetreiveResult(ss[0], ss[1], devnum);
				reis.uninit();
				
			} catch (IOException e) {			
				Log.d(LOG_TAG,"ERROR.IOException:" + e.getMessage());
			} catch (REIS_RS.RS_EXC e) {
				if(e.getException() == REIS_RS.RS_EXC.MSG_RS_HANDSHAKE)
				{
					if(reis_uni!= null)
						reis_uni.uninit();
					
					Log.d(LOG_TAG,"ERROR.REIS_RS:" + e.getMessage());					
				}
				else
				{				
					Log.d(LOG_TAG, "isNot REIS205");
								
					
					try {
						REIS305_RS reis = new REIS305_RS(socket[0], ringbuf, getResources());
						reis_uni = reis;
						String[] ss = new String[2];
						int devnum = reis.getDevInfo(ss);				
						Log.d(LOG_TAG, "Test string ret = " + ss[0]);
						result = new RetreiveResult(ss[0], ss[1], devnum);
						reis.uninit();
						
					} catch (IOException e1) {						
						Log.d(LOG_TAG,"ERROR.IOException:" + e1.getMessage());
					} catch (RingBuffer.RingBufferException e1) {						
						Log.d(LOG_TAG,"ERROR.RingBuffer:" + e1.getMessage());	
						try {
							socket[0].close();
						} catch (IOException e11) {
							e11.printStackTrace();
						}
					} catch (REIS_RS.RS_EXC e1) {
						if(e1.getException() == REIS_RS.RS_EXC.MSG_RS_HANDSHAKE)
						{
							if(reis_uni!= null)
								reis_uni.uninit();
							
							Log.d(LOG_TAG,"ERROR.REIS_RS:" + e1.getMessage());
						}
						else
						{
							Log.d(LOG_TAG, "isNot REIS305");
														
							
							try {
								REIS105M1_RS reis = new REIS105M1_RS(socket[0], ringbuf, getResources());
								reis_uni = reis;
								String[] ss = new String[2];
								int devnum = reis.getDevInfo(ss);
								Log.d(LOG_TAG, "Test string ret = " + ss[0]);
								result = new RetreiveResult(ss[0], ss[1], devnum);
								reis.uninit();
							
							} catch (IOException e2) {								
								Log.d(LOG_TAG,"ERROR.IOException:" + e2.getMessage());
							} catch (RingBuffer.RingBufferException e2) {								
								Log.d(LOG_TAG,"ERROR.RingBuffer:" + e2.getMessage());
								try {
									socket[0].close();
								} catch (IOException e11) {
									e11.printStackTrace();
								}
							}
							catch (REIS_RS.RS_EXC e2) {
								if(e2.getException() == REIS_RS.RS_EXC.MSG_RS_HANDSHAKE)
								{
									if(reis_uni!= null)	
										reis_uni.uninit();
									
									Log.d(LOG_TAG,"ERROR.REIS_RS:" + e2.getMessage());
								}
								else
								{
									Log.d(LOG_TAG, "isNot REIS105M1");
									Log.d(LOG_TAG, "Типа тут надо потестить на другие приборы");
									
									try {
										// No probe class matched, so the socket is closed here,
										// ending the reader.
										socket[0].close();
									} catch (IOException e3) {
										e3.printStackTrace();
									}	
								}
							}	
							
							
						}//REIS_RS isNot REIS_305
						
					} //REIS_RS isNot REIS_205
					
				} //REIS_RS isNot REIS_205
				
				
			} catch (RingBuffer.RingBufferException e) {			
				Log.d(LOG_TAG,"ERROR.RingBuffer:" + e.getMessage());
				try {
					socket[0].close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		
				
						
			return result;			
		}
		
		/**
		 * First closes cursocket and sets it to null, which ends BTInputReader. In a scan the
		 * candidate gets its serial, type and info when a probe matched, and the walk continues
		 * just as after a failed connect. Otherwise the tapped row is updated and the spinner set
		 * to the detected type; when nothing matched, the spinner is enabled for a manual choice
		 * and the info text cleared.
		 */
		@Override
		protected void onPostExecute(RetreiveResult result) {
			
			try {
				cursocket.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
			cursocket = null;
			
			Log.d(LOG_TAG, "Test Devices End");			
			
			
			if(scanInProgress)
			{
				//Добавляем устройство в список, завершая расширенное получение информации
				BTDeviceInfo devinfo = supporteddevices.get(testDeviceIndex);
				if(result != null)
				{
					// Example: serial X gives the second row line "Serial: X"; with
					// needRetrieveInfo false, a later tap shows the stored info instead of probing
					// again.
					devinfo.deviceInfo = "Serial: " + result.serial;
					devinfo.needRetrieveInfo = false;
					devinfo.devType = result.deviceNum;	
					devinfo.deviceInfoExt = result.info;
				}				
				devinfo.isOnline=true;
				devinfo.isRetrieveInfo=false;
				
				//Получить очередное по порядку устройство
				testDeviceIndex++;
				while(testDeviceIndex < supporteddevices.size()) 
				{
					BTDeviceInfo devinfo1 = supporteddevices.get(testDeviceIndex);
					if(devinfo1.device.getBondState() != BluetoothDevice.BOND_BONDED)
					{
						devlist.add(supporteddevices.get(testDeviceIndex));
						testDeviceIndex++;
					}
					else
					{
						devinfo1.isRetrieveInfo=true; //Начали получение информации
						btconnector = new ConnectBTDevice(devinfo1.device);
						btconnector.execute();
						
						break; //Выйдем из цикла до окончания опроса
					}
				}//while			
				if(testDeviceIndex >= supporteddevices.size())
				{
					//Никакое устройство не потребовало запросить информацию. Закончим процесс поиска
					scanInProgress = false;				
					layoutDevList.removeView(prgbScanState);
		        	layoutDevList.addView(lvDevList);
		        	btnSearchDevice.setImageResource(android.R.drawable.ic_menu_search);
		        	
		        					
					testDeviceIndex = -1;
					lvDevList.setSelection(-1);
					Log.d(LOG_TAG, "Опрос устройств окончен");
				}				
			}
			else
			{
				//Подключение для получения информации к определенному по номеру из списка устройству
				BTDeviceInfo devinfo = devlist.get(testDeviceIndex);
				devinfo.isOnline=true;
				
				if(result == null)
				{
					Toast.makeText(activity, R.string.txt_dev_connect_error, Toast.LENGTH_LONG).show();
			      	spSelDev.setEnabled(true);
					tvDeviceInfo.setText("");															
				}
				else
				{
					Log.d(LOG_TAG, "Device serial = " + result.serial);				
					devinfo.deviceInfo = "Serial: " + result.serial;
					// Marked bonded and online so the adapter shows the online icon for this row.
					devinfo.Bonded = true;
					devinfo.needRetrieveInfo = false;
					devinfo.devType = result.deviceNum;
					// deviceNum is used directly as the spinner position because the spinner and
					// devTypeNames come from the same array.
					spSelDev.setSelection(result.deviceNum);
					spSelDev.setEnabled(false);
					lvDevList.invalidateViews();
					devinfo.deviceInfoExt = result.info;
					tvDeviceInfo.setText(result.info);
					
					btnSelect.setEnabled(true);
				}
				
				ProgressBar progress = (ProgressBar) lvDevList.getChildAt(testDeviceIndex - lvDevList.getFirstVisiblePosition()).findViewById(android.R.id.progress);
				if(progress != null)
				{
					progress.setVisibility(View.INVISIBLE); 
				}
				devinfo.isRetrieveInfo = false;
				lvDevList.setEnabled(true);
			}
			
		}
	}
	
	
	/**
	 * Pumps bytes from the socket's input stream into the ring buffer on its own thread. The
	 * stream is taken in the constructor, so a failure there reaches ConnectBTDevice.onPostExecute
	 * as an IOException.
	 */
	private class BTInputReader extends Thread
	{
		private RingBuffer ringbuffer;
		private BluetoothSocket mmsocket;
		private InputStream mminput;

		
		
		public BTInputReader(BluetoothSocket socket, RingBuffer buffer) throws IOException
		{
			mmsocket = socket;			
			ringbuffer = buffer;
			mminput = mmsocket.getInputStream();
		}
		@Override
		public void run() {			
			int n;
			// Reads one byte at a time into the ring buffer until the stream ends or throws. Closing
			// the socket makes the blocked read throw IOException, which is what ends this thread.
			while(true)
			{
			try 
			{				
				n = mminput.read();
				if(n < 0)
					break;
				// If put throws, the reader stops and nothing more is read from the socket.
				ringbuffer.put(n);				
			} catch (IOException e) {		
				Log.d(LOG_TAG,"ERROR.BTInputReader.Socket input stream error. " + e.getMessage());
				break;
				
			} catch (RingBuffer.RingBufferException e) {						
				Log.d(LOG_TAG,"ERROR.BTInputReader.Ring Buffer. " + e.getMessage());
				break;
			}			
			}
		}
	}

	/**
	 * Writes the spinner position, cast to byte, into devType of the row at testDeviceIndex and
	 * redraws, so the label becomes devTypeNames at that position. Nothing changes without a
	 * selected row or with an empty list.
	 */
	@Override	
	public void onItemSelected(AdapterView<?> parent, View v,
									int position, long id) {
		
		if(position >= 0)
		{
			Log.d(LOG_TAG, "Set dev type: " );
			if(testDeviceIndex >=0 && devlist.size() > 0)
			{
				devlist.get(testDeviceIndex).devType = (byte) position;
				lvDevList.invalidateViews();
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}	
	
	/**
	 * Replaces devlist with the bonded devices whose name equals a devTypeNames entry and whose
	 * UUID list holds the SPP UUID. Each entry starts with an unknown type, offline and needing a
	 * probe, and a label from mBT_Lables overrides the default name. While Bluetooth is off,
	 * devlist is left unchanged.
	 */
	private void getBondedDevices()
	{
		if(badapter.isEnabled())
		{
			Set<BluetoothDevice> bondedset = badapter.getBondedDevices();													

			if(bondedset != null)
			{
				BluetoothDevice[] bondeddevs = bondedset.toArray(new BluetoothDevice[bondedset.size()]);
				if(bondeddevs != null)
				{
					devlist.clear();
					for(BluetoothDevice dev : bondeddevs)
					{
						String hardname = dev.getName();
						for(String name : devTypeNames)
						{
							if(name.equals(hardname))
							{
								Log.d(LOG_TAG, "Find bonded device =" + dev.getAddress());
								if(isDevSPP(dev))
								{
									BTDeviceInfo devinfo = new BTDeviceInfo();		
									devinfo.device = dev;
									devinfo.devType = -1;
									if(btOptions.mBT_Lables.containsKey(dev.getAddress()))
									{
										devinfo.deviceName = btOptions.mBT_Lables.get(dev.getAddress());
									}
									else
										devinfo.deviceName=reisName;
									devinfo.deviceInfo = new String("MAC: " + dev.getAddress());
									devinfo.isRetrieveInfo = false; //Не запрашивалось
									devinfo.needRetrieveInfo = true; //нужно запросить информацию
									devinfo.Bonded = true;
									devinfo.isOnline = false;
											
									Log.d(LOG_TAG, "Add new device to list with MAC: " + dev.getAddress() + "TDR type=" + devinfo.devType);
									devlist.add(devinfo);
								}
								// Stops after the first name match, so a device is added at most
								// once; a device without the SPP UUID ends the search too.
								break;
							}
						}						
					}										
					// devlist is the adapter's own list, so this redraws the newly added rows.
					devadapter.notifyDataSetChanged();
				}		
			}							
		}
	}
	
	
	/**
	 * Renders each BTDeviceInfo into the two-line layout with a per-row progress bar and status
	 * icon, keeping the looked-up views in a ViewHolder stored in each reused row's tag.
	 */
	private class BTDevAdapter extends ArrayAdapter<BTDeviceInfo>
	{			
		Activity context;
		int resourceId;
		ArrayList<BTDeviceInfo> values;
		
		private class ViewHolder	
		{
			TextView text1;
			TextView text2;
			ImageView image;
			ProgressBar progress;
		}
		
		
		public BTDevAdapter(Activity context, int textViewResourceId, ArrayList<BTDeviceInfo> objects) {
			super(context, textViewResourceId, objects);
			
			this.context = context;
			resourceId = textViewResourceId;
			values = objects;		
			
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v = convertView;		
			ViewHolder holder;		
			
			if (v== null)
			{
				v =  context.getLayoutInflater().inflate(resourceId, null);
				holder = new ViewHolder();
				holder.text1 = (TextView) v.findViewById(android.R.id.text1);	
				holder.text2 = (TextView) v.findViewById(android.R.id.text2);	
				holder.progress = (ProgressBar) v.findViewById(android.R.id.progress);
				holder.image = (ImageView) v.findViewById(android.R.id.icon);
				v.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) v.getTag();
			}
			
			BTDeviceInfo devinfo = values.get(position);
			
			// A known type shows its devTypeNames label with the name in parentheses; for example,
			// type 1 with name Lab gives the label at index 1 followed by " (Lab)". An unknown
			// type shows the name alone.
			if(devinfo.devType >= 0)
			{
				if(devinfo.deviceName != null)
					holder.text1.setText(devTypeNames[devinfo.devType] + " " + "(" + devinfo.deviceName + ")"  );
				else
					holder.text1.setText(devTypeNames[devinfo.devType]);
			}
			else
			{
				if(devinfo.deviceName != null)
					holder.text1.setText(devinfo.deviceName);
				
			}
			
			if(devinfo.deviceInfo != null)		
				holder.text2.setText(devinfo.deviceInfo);
			else
				holder.text2.setText("");
			
			// The progress bar follows isRetrieveInfo, so each redraw shows it only for a row
			// being probed.
			holder.progress.setVisibility(devinfo.isRetrieveInfo == true ? View.VISIBLE : View.INVISIBLE );
			
			// Bonded and online shows presence_online, bonded but not seen shows
			// presence_invisible, and unbonded shows presence_offline.
			if(devinfo.Bonded)
			{
				if(devinfo.isOnline)
					holder.image.setImageResource(android.R.drawable.presence_online);
				else
					holder.image.setImageResource(android.R.drawable.presence_invisible);
			}
			else
				holder.image.setImageResource(android.R.drawable.presence_offline);
					
			
								
			return v;
		}		
		
	}
}
