/*
 * Runs a file browser against a device reached over a Bluetooth RFCOMM socket. start() registers a
 * disconnect receiver and launches ConnectBTDevice, which opens the socket, starts BTInputReader
 * copying incoming bytes into the shared ring buffer, and then runs GetPathAndList to read the
 * root listing. Each later operation (open, change directory, update, delete, save) is an
 * AsyncTask that builds a REIS205_RS over the same socket and ring buffer in doInBackground. Its
 * onPostExecute, on the UI thread, updates the shared CurPath, values, xtdr or activeMethod and
 * posts a result code to the caller's Handler. At the root, only entries named in roots are
 * listed, renamed to the display name at the same index in rootnames, and activeMethod records the
 * 1-based index of the root folder last entered.
 */
package ru.dalbefen.reidmobile;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.UUID;

/**
 * Implements both listener interfaces over one connection, so every operation shares the socket,
 * the ring buffer and the browsing state held below.
 */
public class REIS205_FMDriver implements OnDiskDriverHandleListener, DeviceFileAccessListener {
	
	/**
	 * Target device; its address is compared against disconnect broadcasts, and it is set to null
	 * once that device drops.
	 */
	private BTDeviceInfo devinfo;
	
	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord when the socket is opened.
	 */
	private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final String LOG_TAG = "myLogs";
	
	/**
	 * Device-side file names used by saveFile for document types 1 and 2, encoded as CP1251 before
	 * sending.
	 */
	private static final String UKOR_TABLE_NAME = "UKOR.TABLE";
	private static final String CABLE_TABLE_NAME = "KBL.TABLE";
	
	/**
	 * Minimum byte length of a received file when activeMethod is 4; shorter data is rejected
	 * before the parser runs.
	 */
	private static final int TDRParamStructSize = 64;
	
	/**
	 * Listing returned by getCurDirectoryFileList; each task's onPostExecute rebuilds it, and at
	 * the root it holds only the renamed root folders.
	 */
	private ArrayList<FileListItemInfo> values = new ArrayList<FileListItemInfo>();
	/**
	 * Device folder names, parallel to rootnames: the same index maps a device name to its display
	 * name, and DocType - 1 indexes both.
	 */
	private final ArrayList<String> roots;
	private final ArrayList<String> rootnames;
	
	/**
	 * RootPath is taken from the first listing after connecting; CurPath equal to it means the
	 * browser is at the root (see canChangeUp).
	 */
	private String RootPath = new String("");
	private String CurPath = new String("");
	
	/**
	 * Last file opened by TaskGetFile; openFile clears it first, and a failed parse leaves it
	 * null.
	 */
	private XTDR xtdr;
	
	Activity context;
	Resources res; 
	
	/**
	 * Filled by BTInputReader and read by every REIS205_RS instance, so replies from the device
	 * arrive only through it.
	 */
	private RingBuffer ringbuf;
	
	/**
	 * Holds only the most recently launched operation task; starting a new one replaces the
	 * reference.
	 */
	private AsyncTask<Void, Void, CurRet> task;
	private ConnectBTDevice taskconnect;

	// Коды методов для указания заданий
	private byte activeMethod;
	
	/**
	 * Set only in ConnectBTDevice.onPostExecute; every task reads it, so operations depend on a
	 * completed connection.
	 */
	private BluetoothSocket socket;
	
	/**
	 * Receives the connection-lost message and is the handler that ConnectBTDevice and
	 * GetPathAndList report to.
	 */
	private Handler mainCallbackHandler;
	
	/*
     * Disconnect receiver
     */
    private final BroadcastReceiver brreceiver = new BroadcastReceiver() {
    	// Reacts only when the disconnected device's address matches devinfo, because
    	// ACTION_ACL_DISCONNECTED is broadcast for any remote device. It then unregisters itself,
    	// drops the session state and posts CONNECTION_LOST to mainCallbackHandler after 50 ms.
    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            	Log.d(LOG_TAG, "BT Device disconected...");
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	if (devinfo.device.getAddress().equals(device.getAddress())) {
            		Log.d(LOG_TAG, "Close device tab...");
            		// Once this runs, the receiver is no longer registered, so Android would throw
            		// IllegalArgumentException if unregister() were called afterwards.
            		context.unregisterReceiver(brreceiver);
            		task = null;
            		taskconnect = null;
            		RootPath = null;
            		CurPath = null;
            		values = null;
            		devinfo = null;
            		ringbuf = null;
            		btinputreader = null;
            		xtdr = null;
            		if (mainCallbackHandler != null)
            			mainCallbackHandler.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_CONNECTION_LOST, 50);
            	}	
            }
         }		
    };	
	
	/**
	 * Only stores references and loads the folder tables; no connection is made until start() is
	 * called.
	 */
	public REIS205_FMDriver(Activity context, BTDeviceInfo devinfo, Handler callback) {
		this.devinfo = devinfo;
		ringbuf = new RingBuffer();

		// Сохраняем указатель на главный активити
		this.context = context;
		mainCallbackHandler = callback;

		res = context.getResources();

		// Получаем массив корневых папок
        String[] tmp = res.getStringArray(R.array.arr_r205_roots);
        roots = new ArrayList<String>();
        // roots and rootnames are copied from two separate resource arrays, and lookups elsewhere
        // assume the two arrays have matching length and order.
        for (String s: tmp) roots.add(s);
        
        // Получаем массив имен корневых папок
        tmp = res.getStringArray(R.array.arr_r2005_roots_names);
        rootnames = new ArrayList<String>();
        for (String s: tmp) rootnames.add(s);
	}
	
	// Запустить работу с файловой системой
	@Override
	public void start() {
		Log.d(LOG_TAG, "Start connect to device...");
		// The receiver is registered before connecting, so a drop during the connection attempt is
		// also seen.
		context.registerReceiver(brreceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		taskconnect = new ConnectBTDevice(mainCallbackHandler);
		taskconnect.execute(devinfo.device);
	}
	
	@Override
	public void setContext(Activity context) {
		// register() and unregister() act on whichever context is current when they are called, so
		// a receiver registered on the previous activity stays with that activity.
		this.context = context;
		res = this.context.getResources();
	}
	
	@Override
	public void unregister() {
		Log.d(LOG_TAG, "context.unregisterReceiver(brreceiver);");
		context.unregisterReceiver(brreceiver);
	}
	
	@Override
	public void register() {
		Log.d(LOG_TAG, "context.registerReceiver(brreceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));");
		context.registerReceiver(brreceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}
	
	// Деструктор
	@Override 
	protected void finalize () throws Throwable {
		// Only logs; no connection or resource is released here.
		Log.d(LOG_TAG, "REIS205_FMDrive finalize...");
		super.finalize();
	}
	
	@Override
	public void openFile(String name, int position, Handler callbackHandler) {
		Log.d(LOG_TAG, "openFile... " + name);
		// Cleared before the read starts, so getFileInfo returns null and getDeviceId returns
		// unknown until the new file has been parsed.
		xtdr = null;
		// Проверяем правильность входных параметров
		try {
			// A null name sends HMSG_DEV_FILE_ACCESS_NO_FILE to the handler; a null handler can
			// only be logged.
			if (callbackHandler == null) 
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			if (name == null) 
				throw new FMDriverThrow(FMDriverThrow.MSG_FUNCTION_PARAM_NULL);
			
			task = new TaskGetFile(callbackHandler, name);
			task.execute();
		} catch (FMDriverThrow e) {
			if (callbackHandler != null) callbackHandler.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_NO_FILE);
			Log.d(LOG_TAG, "ERROR. openFile: " + e.getMessage());
		}
	}

	/**
	 * Builds four label-value lines, with each label left-padded to 15 columns. The date stores
	 * the year as an offset from 2000: Day 5, Month 3, Year 24, Hour 14, Min 7 gives "05.03.2024
	 * 14:07", and VerHi 1, VerLo 2, VerBuild 30 gives "1.2.30".
	 */
	@Override
	public String getFileInfo() {
		if (xtdr == null) return null;
		String result = "";
		Formatter frm = new Formatter();
		// Дата
		frm.format(
				"%-15s %02d.%02d.%02d %02d:%02d\n",
				res.getString(R.string.txt_InfoCreateDate),
		   		xtdr.dateTime.date.Day,
		   		xtdr.dateTime.date.Month,
		   		xtdr.dateTime.date.Year + 2000, 
		   		xtdr.dateTime.time.Hour,
		   		xtdr.dateTime.time.Min);
		// Версия
		frm.format(
				"%-15s %d.%d.%d\n", 
				res.getString(R.string.txt_InfoVersionSW), 
				xtdr.VerHi, 
				xtdr.VerLo, 
				xtdr.VerBuild);
		
		// Тип прибора
	  	if (xtdr.TDRType > 0) {
	  		// TDRType indexes arr_SupportDevices directly, and 0 or below is shown as unknown.
	  		String[] tdrs = res.getStringArray(R.array.arr_SupportDevices);
	  		frm.format("%-15s  %s\n", res.getString(R.string.txt_devicetype), tdrs[xtdr.TDRType]);
	  	} else 
	  		frm.format("%-15s  %s\n", res.getString(R.string.txt_devicetype), res.getString(R.string.txt_unknown));  		
		
	  	// Тип данных
	  	if (xtdr.DocType > 0) {
	  		// DocType is 1-based, so DocType 2 shows rootnames.get(1).
	  		frm.format("%-15s  %s\n", res.getString(R.string.txt_doctype), rootnames.get(xtdr.DocType - 1));
	  	} else
	  		frm.format("%-15s  %s\n", res.getString(R.string.txt_doctype), res.getString(R.string.txt_unknown));
	  	
	  	result = frm.toString();
		frm.close();
		return result;
	}

	@Override
	public int getDeviceId() {
		return xtdr == null ? DeviceFileAccessListener.DEVICE_ID_UNKNOWN : xtdr.TDRType;
	}

	@Override
	public String getFileComment() {
		return xtdr == null ? null : xtdr.comment;
	}

	@Override
	public String getFileName() {
		return xtdr.xtdrName;
	}

	@Override
	public XTDR getXTDR() {
		return xtdr;
	}

	@Override
	public boolean isAccessable() {
		return true;
	}

	/**
	 * Replaces the first path segment with its display name. If roots[i] is "A" and rootnames[i]
	 * is "Alpha", then "\A\SUB" finds the second backslash at index 2 and gives "\Alpha\SUB",
	 * while "\A" has no second backslash and gives "\Alpha". At the root, CurPath is returned
	 * unchanged.
	 */
	@Override
	public String getCurPath() {
		String result = "";
		if (canChangeUp()) {
			// The search starts at index 1 to skip the leading backslash.
			int endname = CurPath.indexOf('\\', 1);
			Log.d(LOG_TAG, "CurPath=" + CurPath + ", indexof \\=" + endname);
			if (endname > 0) {
				result += "\\" + rootnames.get(roots.indexOf(CurPath.substring(1, endname))) + CurPath.substring(endname);
			} else {
				Log.d(LOG_TAG, "Regim folder index=" + roots.indexOf(CurPath.substring(1)) );
				result += "\\" + rootnames.get(roots.indexOf(CurPath.substring(1)));
			}
		} else result = CurPath;
		return result;
	}

	@Override
	public String getFullPath() {
		return CurPath;
	}

	@Override
	public ArrayList<FileListItemInfo> getCurDirectoryFileList() {
		return values;
	}
	
	@Override
	public void changeDirIn(String dirName, Handler callbackHandler) {
		try {
			Log.d(LOG_TAG, "Device changeDirIn...");
			if (callbackHandler == null) 
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			task = new TaskChangeDir(callbackHandler, dirName);
			task.execute();
		} catch (FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. changeDirIn: " + e.getMessage());
		}
		
	}

	
	@Override
	public void changeDirUp(Handler callbackHandler) {
		try {
			Log.d(LOG_TAG, "Device changeDirUp...");
			if (callbackHandler == null) 
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			task = new TaskChangeDir(callbackHandler, "..");
			task.execute();
		} catch (FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. changeDirUp: " + e.getMessage());
		}
	}

	@Override
	public boolean canChangeUp() {
		// The comparison ignores case; the onPostExecute handlers below compare the same paths
		// with case-sensitive compareTo.
		return CurPath.compareToIgnoreCase(RootPath) != 0;
	}
	
	// Класс который получает текущую дирректорию и список файлов в ней
	private class GetPathAndList extends AsyncTask<Void, Void, CurRet> {
		private Handler callback;
		
		public GetPathAndList(Handler cback) {
			callback = cback;
		}
		/**
		 * The handshake comes before the first command on a new connection, and the task then
		 * moves to "\" so that the path and listing it reads are those of the device root.
		 */
		@Override
		protected CurRet doInBackground(Void... params) {
			CurRet ret = null;
			
			try {
				REIS205_RS reis = new REIS205_RS(socket, ringbuf, context.getResources());
				reis.pseudoHandShake();
				
				reis.changeDir("\\");
				ret = new CurRet();
				ret.path = reis.getCurPath();
				ret.filelist = reis.getCurDirList();
				
				FileListItemInfo filelist[] = ret.filelist.toArray(new FileListItemInfo[ret.filelist.size()]);
				
				for (String dname: roots) {
		
					for (FileListItemInfo fileinfo: filelist) {
						if (dname.compareTo(fileinfo.FileName) == 0) {
							break;
						}
					}
					
				}				
			} catch (IOException e) {
				// Any of the three exception types yields null, which onPostExecute reports as a
				// read error.
				ret = null;
				e.printStackTrace();
				Log.d(LOG_TAG, "ERROR.GetPathAndList.IOException." + e.getMessage());
			} catch (REIS_RS.RS_EXC e) {
				ret = null;
				e.printStackTrace();
				Log.d(LOG_TAG, "ERROR.GetPathAndList.RS_EXC." + e.getMessage());
			} catch (RingBuffer.RingBufferException e) {
				ret = null;
				e.printStackTrace();
				Log.d(LOG_TAG, "ERROR.GetPathAndList.RingBufferException." + e.getMessage());
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(CurRet result) {
			// Both paths come from this first listing, so RootPath is whatever the device reports
			// for "\". values is appended to rather than cleared, and activeMethod 0 means no root
			// folder has been entered.
			if (result != null) {
				// Обновляем информацию о директории
				CurPath = result.path;
				RootPath = CurPath;
				
				// Обновляем листинг файлов
				for (FileListItemInfo fileinfo: result.filelist) {
					if (roots.contains(fileinfo.FileName)) {
						fileinfo.FileName = rootnames.get(roots.indexOf(fileinfo.FileName));
						values.add(fileinfo);
					}
				}
				// Обозначаем метод,которым выполнялась операция
				activeMethod = 0;  // Получение дирректории
				Log.d(LOG_TAG, "Dir info OK...");
				// Вызываем соответствующий обработчик
				if (callback != null) callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_DATA_RETRIEVED_DEVICE, 50);
			} else {
				callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50);
			}
			
		}
		
	}
	
	// Класс который переходит в другую дирректорию и получает список файлов в ней
	private class TaskChangeDir extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;
		private final String name;		
		
		public TaskChangeDir(Handler cback, String name) {
			callback = cback;
			this.name = name;
		}
		
		/**
		 * At the root, name is a display name, which is mapped back to a device folder and sets
		 * activeMethod. For example, name equal to rootnames.get(2) gives roots.get(2) and
		 * activeMethod 3. Below the root, name is passed unchanged, including "..".
		 */
		@Override
		protected CurRet doInBackground(Void... params) {
			String correctname = name;
			// Если мы пытаемся перейти в папку методики и находимся в корне то...
			if (canChangeUp() == false) {
				// Определяем имя директории для перехода
				 activeMethod = (byte)rootnames.indexOf(name);
				 correctname = roots.get(activeMethod);
				 activeMethod++;
			} 
			
			CurRet ret = null;
			try {
				REIS205_RS reis = new REIS205_RS(socket, ringbuf, context.getResources());
				// The path stored in ret is read back from the device after the change, not built
				// locally.
				reis.changeDir(correctname);
				ret = new CurRet();
				ret.path = reis.getCurPath();
				ret.filelist = reis.getCurDirList();
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskChangeDir.IOException." + e.getMessage());
			} catch (REIS_RS.RS_EXC e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskChangeDir.RS_EXC." + e.getMessage());
			} catch (RingBuffer.RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskChangeDir.RingBufferException." + e.getMessage());
			} 
			return ret;
		}

		@Override
		protected void onPostExecute(CurRet result) {
			// A failed change is reported as ACCESS_DENIED, and CurPath and values keep their
			// previous contents.
			if (result == null) {
				callback.sendEmptyMessageDelayed(OnDiskDriverHandleListener.HMSG_DISK_DRIVER_ACCESS_DENIED, 50);
				return;
			}
			CurPath = result.path;
			values.clear();
			// Filtering depends on the new path, so moving up to the root again shows only the
			// renamed root folders.
			if (CurPath.compareTo(RootPath) == 0) { // Если текущая папка равна корневой, то отфильтровать файлы!
				for (FileListItemInfo fileinfo: result.filelist) {
					if (roots.contains(fileinfo.FileName)) {
						fileinfo.FileName = rootnames.get(roots.indexOf(fileinfo.FileName));
						values.add(fileinfo);
					}
				}
				
			} else {
				values.addAll(result.filelist);
			}
			callback.sendEmptyMessage(OnDiskDriverHandleListener.HMSG_DISK_DRIVER_FILE_SEARCH_COMPLITE);
		}
		
	}	

	@Override
	public void closeConnection() {
		
		// Closing the socket makes BTInputReader's blocking read fail, which ends that thread; the
		// browsing state is left unchanged.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
				
			}
		}
	}

	@Override
	public void saveFile(XTDR xtdr, Handler callbackHandler, int position) {
		Log.d(LOG_TAG, "Device saveFile...");
		// Works in two passes: it first computes the byte size of each outgoing file, then packs
		// them into a Parcel as a count followed, per file, by the size, the data, the name length
		// and the name. TaskPutFile reads these fields back in the same order.
		try {
			if (callbackHandler == null) 
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			// Получаем необходимый для формирования сохраняемого фала размер данных
			int[] bufsize = new int[4];
			switch (xtdr.DocType) {
			case 1:
				// Tables take 32 bytes per item, and type 3 is a fixed 32 bytes.
				bufsize[0] = ((REIS205DocumentParser.VOPTable)xtdr.ParsedBody).getItems().size() * 32;
				break;
			case 2:
				bufsize[0] = ((REIS205DocumentParser.CableTable)xtdr.ParsedBody).getItems().size() * 32;
				break;
			case 3:
				bufsize[0] = 32;
				break;
			case 4:
				for (int i = 0; i < xtdr.OptionalDataCount; i++) {
					// Each block takes (1 << (OverSample + 8)) * 2 + 320 bytes; with OverSample 2
					// that is 1024 * 2 + 320 = 2368.
					bufsize[i] = (1 << (((REIS205DocumentParser.RFGParamBlock)xtdr.rfgDataArrays[i].getBodyParamBlock()).OverSample + 8)) * 2 + 320;
				}
				break;
			default:
				break;
			}
			Log.d(LOG_TAG, "Filebuf size=" + bufsize);
			switch (xtdr.DocType) {
			case 1:
			{
				Parcel parcel = Parcel.obtain();
				parcel.writeInt(1);
				ByteBuffer bb = ByteBuffer.allocate(bufsize[0]);
				// ByteBuffer defaults to big-endian, so this order makes toByteArray write
				// multi-byte fields low byte first.
				bb.order(ByteOrder.LITTLE_ENDIAN);
				xtdr.ParsedBody.toByteArray(bb);
				byte[] bytename = null;		
				try {
					bytename = UKOR_TABLE_NAME.getBytes("CP1251");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// The explicit sizes let TaskPutFile allocate arrays of the right length before
				// calling readByteArray.
				parcel.writeInt(bufsize[0]); // Размер данных
				parcel.writeByteArray(bb.array());
				parcel.writeInt(bytename.length);
				parcel.writeByteArray(bytename);
				// The last argument is the index into roots; 0 sends the file to roots.get(0).
				task = new TaskPutFile(callbackHandler, position, parcel, 0);
				task.execute();
			}
				break;
			case 2:
			{
				Parcel parcel = Parcel.obtain();
				parcel.writeInt(1);
				ByteBuffer bb = ByteBuffer.allocate(bufsize[0]);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				xtdr.ParsedBody.toByteArray(bb);
				byte[] bytename = null;		
				try {
					bytename = CABLE_TABLE_NAME.getBytes("CP1251");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				parcel.writeInt(bufsize[0]); // Размер данных
				parcel.writeByteArray(bb.array());
				parcel.writeInt(bytename.length);
				parcel.writeByteArray(bytename);
				task = new TaskPutFile(callbackHandler, position, parcel, 1);
				task.execute();
			}
				break;
			case 3:
			{
				Parcel parcel = Parcel.obtain();
				parcel.writeInt(1);
				ByteBuffer bb = ByteBuffer.allocate(bufsize[0]);
				bb.order(ByteOrder.LITTLE_ENDIAN);
				xtdr.ParsedBody.toByteArray(bb);
				byte[] bytename = null;		
				try {
					// Drops the last five characters of the name, so "NAME1.abcd" (length 10)
					// becomes substring(0, 5), which is "NAME1".
					bytename = xtdr.xtdrName.substring(0, xtdr.xtdrName.length() - 1 - 4).getBytes("CP1251");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				parcel.writeInt(bufsize[0]); // Размер данных
				parcel.writeByteArray(bb.array());
				parcel.writeInt(bytename.length);
				parcel.writeByteArray(bytename);
				// DocType 3 gives index 2, so the file goes to roots.get(2).
				task = new TaskPutFile(callbackHandler, position, parcel, xtdr.DocType - 1);
				task.execute();
			}
				break;
			case 4:
			{
				Parcel parcel = Parcel.obtain();
				// One record per optional block, and in each buffer the body parameter block is
				// written before the block's data.
				parcel.writeInt(xtdr.OptionalDataCount);
				for (int i = 0; i < xtdr.OptionalDataCount; i++) {
					ByteBuffer bb = ByteBuffer.allocate(bufsize[i]);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					xtdr.rfgDataArrays[i].getBodyParamBlock().toByteArray(bb);
					xtdr.rfgDataArrays[i].toByteArray(bb);
					byte[] bytename = null;		
					try {
						// Each block is stored under its own header name.
						bytename = xtdr.rfgHeaders[i].RFGName.getBytes("CP1251");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					parcel.writeInt(bufsize[i]); // Размер данных
					parcel.writeByteArray(bb.array());
					parcel.writeInt(bytename.length);
					parcel.writeByteArray(bytename);
				}
				Log.d(LOG_TAG, "parcel data size=" + parcel.dataSize());
				task = new TaskPutFile(callbackHandler, position, parcel, xtdr.DocType - 1);
				task.execute();
			}
				break;
			default:
				break;
			}
		} catch (FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. saveFile: " + e.getMessage());
		}
	}

	@Override
	public void deleteFile(String name, Handler callbackHandler, int position) {
		Log.d(LOG_TAG, "Device deleteFile...");
		try {
			if (callbackHandler == null) 
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			// position is forwarded to the task; after a delete, the task replaces the listing
			// with a fresh one from the device.
			task = new TaskDelFile(callbackHandler, name, position);
			task.execute();
		} catch (FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. saveFile: " + e.getMessage());
		}		
	}

	@Override
	public void updateDir(Handler callbackHandler) {
		try {
			// Rereads the current directory without changing it, so CurPath stays the same.
			if (callbackHandler == null) 
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			task = new TaskUpdateDir(callbackHandler);
			task.execute();
		} catch (FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. saveFile: " + e.getMessage());
		}		
	}


	
	// Класс который устанавливает соединение с BT устройством в фоновом режиме
	private class ConnectBTDevice extends AsyncTask<BluetoothDevice, Void, BluetoothSocket> {
		
		Handler callback;
		
		public ConnectBTDevice(Handler cback) {
			callback = cback;	
		}

		/**
		 * Runs the blocking connect off the UI thread; if it fails, a partly created socket is
		 * closed and null is returned.
		 */
		@Override
		protected BluetoothSocket doInBackground(BluetoothDevice... device) {
			BluetoothSocket mmSocket = null;
			BluetoothDevice mmDevice = device[0];
			try {
				if (mmDevice == null) 
					Log.d(LOG_TAG, "mmDevice = null");
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
				mmSocket.connect();
				Log.d(LOG_TAG, "Socket connected...");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "ERROR.Create BT connection");
				try {
					if (mmSocket != null) mmSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.d(LOG_TAG, "ERROR.Close BT connection");
				}
				mmSocket = null;
			}	
			
			return mmSocket;
		}

		@Override
		protected void onPostExecute(BluetoothSocket retsocket) {
			// Order matters here: the socket is stored and the reader thread started before
			// GetPathAndList runs, because that task's replies reach it only through ringbuf.
			if (retsocket == null) {
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
			} else {
				try {
					Log.d(LOG_TAG, "Socket opened...");
					socket = retsocket;
					// getInputStream can throw, and in that case no listing is requested and a
					// read error is posted.
					btinputreader = new BTInputReader(retsocket, ringbuf);
					// Запускаем поток чтения Bluetooth пакетов 
					
					btinputreader.start();
				} catch (IOException e) {
					callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
					Log.d(LOG_TAG, "ERROR.BTInputReader create. " + e.getMessage());
					e.printStackTrace();
					return;
				}
				
				Log.d(LOG_TAG, "Start retrieve dir info");
				// Запускаем асинхронное получение текущего пути
				task = new GetPathAndList(callback);
				task.execute();
			}
				
		}
}
	// Класс который получает файл с прибора
	private class TaskGetFile extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;
		private final String name;
		
		public TaskGetFile(Handler cback, String name) {
			callback = cback;
			this.name = name;
		}

		/**
		 * Fetches the named file from the device's current directory as raw bytes; nothing is
		 * parsed until onPostExecute.
		 */
		@Override
		protected CurRet doInBackground(Void... params) {
			CurRet ret = null;
			
			try {
				REIS205_RS reis = new REIS205_RS(socket, ringbuf, context.getResources());
				ret = new CurRet();
				ret.data = reis.getFileFromCurDir(name);
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskGetFile.IOException." + e.getMessage());
			} catch (REIS_RS.RS_EXC e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskGetFile.RS_EXC." + e.getMessage());
			} catch (RingBuffer.RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskGetFile.RingBufferException." + e.getMessage());
			}

			return ret;
		}

		/*
		* Обрабатываем принятый файл
		*/
		@Override
		protected void onPostExecute(CurRet result) {
			
			// The document type comes from activeMethod, which TaskChangeDir or TaskPutFile set to
			// the root folder last entered, and the device type is fixed to REIS205.
			if (result != null) {
				
				// Файл пришел, начинаем его обработку
				Log.d(LOG_TAG, "Обрабатываем полученные данные");
				xtdr = new XTDR();
				xtdr.comment = new String("");
				xtdr.CommentSize = 0;
				xtdr.DocType = activeMethod;
				xtdr.TDRType = DeviceFileAccessListener.DEVICE_ID_REIS205;
				REIS205DocumentParser docparser = new REIS205DocumentParser().loadResource(res);
				switch (activeMethod) {
				case 4:
					// Файл короче блока параметров разобрать нельзя
					if (result.data.length < TDRParamStructSize) {
						xtdr = null;
						callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
						return;
					}
					break;
				default:
					break;
				}
				// The name is set before parsing so that the parser sees it in xtdr.
				xtdr.xtdrName = name;
				// Запарсим!!!
				if (docparser.parse(result.data, xtdr) == false) {
					xtdr = null;
					callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
					return;
				}
				// И установим дату!
				for (FileListItemInfo fileinfo: values) {
					if (fileinfo.FileName.equals(name)) {
						xtdr.dateTime = fileinfo.createDate.clone();
						break;
					}	
				}	
				
				Log.d(LOG_TAG, "Посылаем сообщение, что файл открыт...");
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_OPENED);
				
			} else {
				callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50);
			}
		}
	}
	
	// Класс который получает текущую дирректорию и список файлов в ней
	private class TaskUpdateDir extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;
		
		public TaskUpdateDir(Handler cback) {
			callback = cback;
		}

		/**
		 * Lists the current directory again without any change command, so no path is returned.
		 */
		@Override
		protected CurRet doInBackground(Void... params) {
			CurRet ret = null;
			
			try {
				REIS205_RS reis = new REIS205_RS(socket, ringbuf, context.getResources());
				ret = new CurRet();
				ret.filelist = reis.getCurDirList();
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskDelFile.IOException." + e.getMessage());
			} catch (REIS_RS.RS_EXC e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskDelFile.RS_EXC." + e.getMessage());
			} catch (RingBuffer.RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskDelFile.RingBufferException." + e.getMessage());
			} 
			return ret;
		}

		@Override
		protected void onPostExecute(CurRet result) {
			if (result == null) {
				// On failure, values keeps its previous listing.
				callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_UPDATE_DIR_ERROR, 50);
				return;
			}
			values.clear();
			if (CurPath.compareTo(RootPath) == 0) { // Если текущая папка равна корневой, то отфильтровать файлы!
				for (FileListItemInfo fileinfo: result.filelist) {
					if (roots.contains(fileinfo.FileName)) {
						fileinfo.FileName = rootnames.get(roots.indexOf(fileinfo.FileName));
						values.add(fileinfo);
					}
				}
				
			} else {
				values.addAll(result.filelist);
			}
			callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_UPDATE_DIR_COMPLITE);
		}
	}
	
    // Класс который удаляет файл с прибора
	private class TaskDelFile extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;
		private final String name;
		private final int position;
		
		public TaskDelFile(Handler cback, String name, int pos) {
			callback = cback;
			this.name = name;
			position = pos;
		}

		/**
		 * If deleteFileFromCurDir returns false, ret stays null and onPostExecute reports a delete
		 * error; otherwise the listing is read again after the delete.
		 */
		@Override
		protected CurRet doInBackground(Void... arg0) {
			CurRet ret = null;
			
			try {
				REIS205_RS reis = new REIS205_RS(socket, ringbuf, context.getResources());
				if (reis.deleteFileFromCurDir(name) == true) {
					ret = new CurRet();
					ret.filelist = reis.getCurDirList();
				}
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskDelFile.IOException." + e.getMessage());
			} catch (REIS_RS.RS_EXC e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskDelFile.RS_EXC." + e.getMessage());
			} catch (RingBuffer.RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskDelFile.RingBufferException." + e.getMessage());
			}
		
			return ret;
		}

		
		@Override
		protected void onPostExecute(CurRet result) {
			if (result == null) {
				callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_DELETE_ERROR, 50);
			} else {
				values.clear();
				if (CurPath.compareTo(RootPath) == 0) { // Если текущая папка равна корневой, то отфильтровать файлы!
					for (FileListItemInfo fileinfo: result.filelist) {
						if (roots.contains(fileinfo.FileName)) {
							fileinfo.FileName = rootnames.get(roots.indexOf(fileinfo.FileName));
							values.add(fileinfo);
						}
					}
					
				} else {
					values.addAll(result.filelist);
				}
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_DELETED);
			}
		}
		
	}
	
	// Класс который сохраняет файл на прибор
	private class TaskPutFile extends AsyncTask<Void, Void, CurRet> {
		/**
		 * Created by saveFile and owned by this task, which recycles it after use, so it must not
		 * be used again afterwards.
		 */
		private final Parcel parcel;
		private final Handler callback;
		private final int position;
		private final int dsttype;
		
		public TaskPutFile(Handler cback, int pos, Parcel data, int desttype) {
			callback = cback;
			position = pos;
			dsttype = desttype;
			parcel = data;
		}

		/**
		 * Moves to "\" and then into roots[dsttype], so the file is saved into that folder
		 * wherever the browser currently is, and activeMethod is set to the matching 1-based
		 * index.
		 */
		@Override
		protected CurRet doInBackground(Void... arg0) {
	
			CurRet ret = null;
			
			try {
				REIS205_RS reis = new REIS205_RS(socket, ringbuf, context.getResources());
				reis.changeDir("\\");
				reis.changeDir(roots.get(dsttype));
				activeMethod = (byte)(dsttype + 1);
				ret = new CurRet();
				ret.path = reis.getCurPath();
				// Writing left the Parcel's position at the end, so it is rewound before the
				// fields are read back.
				parcel.setDataPosition(0);
				Log.d(LOG_TAG, "parcel data size2=" + parcel.dataSize());
				int optCnt = parcel.readInt();
				
				for (int i = 0; i < optCnt; i++) {
					int bufsize  = parcel.readInt();
					byte[] buff = new byte[bufsize];
					parcel.readByteArray(buff);
					byte[] bytename = new byte[parcel.readInt()];
					parcel.readByteArray(bytename);
					String fname = new String(bytename, "CP1251");
					// put file to device
					reis.deleteFileFromCurDir(fname);
					reis.putFileToCurDir(fname, buff);
				}
				// Получаем список файлов текущей дирректории
				ret.filelist = reis.getCurDirList(); 
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskPutFile.IOException." + e.getMessage());
			} catch (REIS_RS.RS_EXC e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskPutFile.RS_EXC." + e.getMessage());
			} catch (RingBuffer.RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG, "ERROR.TaskPutFile.RingBufferException." + e.getMessage());
			} finally {
				// Очищаем память принятого пакета, и при ошибке тоже
				parcel.recycle();
			}
		
			return ret;
		}

		
		@Override
		protected void onPostExecute(CurRet result) {
			// On failure, CurPath and values are not changed.
			if (result == null) {
				Log.d(LOG_TAG, "R205Driver Send Write Error MSG");
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_WRITE_ERROR);
			} else {
				// CurPath moves to the destination folder, so the browser now shows the folder the
				// file was saved to.
				CurPath = result.path;
				values.clear();
				Log.d(LOG_TAG, "TaskPutFile. new cur path=" + CurPath);
				if (CurPath.compareTo(RootPath) == 0) { // Если текущая папка равна корневой, то отфильтровать файлы!
					for (FileListItemInfo fileinfo: result.filelist) {
						if (roots.contains(fileinfo.FileName)) {
							fileinfo.FileName = rootnames.get(roots.indexOf(fileinfo.FileName));
							values.add(fileinfo);
						}
					}
				} else {
					values.addAll(result.filelist);
				}
				
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_SAVED);
			}
		}
	}	
	
	//////////////// Чтение BT порта в отдельном потоке//////////////////////////////////////////////////////
	private BTInputReader btinputreader;
	// Класс который осуществляет чтение данных в фоновом потоке
	private class BTInputReader extends Thread {
		// Передаваемое в конструкторе
		private BluetoothSocket mmsocket;
		private RingBuffer ringbuffer;
		
		private InputStream mminput;
		
		/**
		 * getInputStream may throw IOException; this propagates to ConnectBTDevice, which reports
		 * a read error.
		 */
		public BTInputReader(BluetoothSocket socket, RingBuffer buffer) throws IOException {
			mmsocket = socket;
			ringbuffer = buffer;
			mminput = mmsocket.getInputStream();
		}
		
		@Override
		public void run() {
			// Читаем из BT порта в ring buffer до первой ошибки
			try {
				// Reads one byte at a time into the ring buffer. The loop ends at the end of the
				// stream or on an exception, for example when the socket is closed.
				while (true) {
					int n = mminput.read();
					if (n < 0)
						break;
					// A RingBufferException from put also ends the thread, and after that no
					// further replies reach ringbuf.
					ringbuffer.put(n);
				}
			} catch (IOException e) {
				Log.d(LOG_TAG, "ERROR.BTInputReader.Socket input stream error. " + e.getMessage());
			} catch (RingBuffer.RingBufferException e) {
				Log.d(LOG_TAG, "ERROR.BTInputReader.Ring Buffer. " + e.getMessage());
			}
		}
	}	
	
	/*
	 * Класс который содержит все данные для возврата коллу
	 */
	private class CurRet {
		/**
		 * Each task fills only the fields it needs: data for TaskGetFile, and path and/or filelist
		 * for the others.
		 */
		byte data[];
		String path;
		ArrayList<FileListItemInfo> filelist;
	}
	
}
