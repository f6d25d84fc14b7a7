/*
 * Presents a Bluetooth serial device as a small file manager. start opens an RFCOMM socket and
 * starts a thread that copies incoming bytes into a shared ring buffer. Each later operation runs
 * an AsyncTask that builds a REIS105M1_RS over that socket and buffer, then lists, reads, writes
 * or deletes on the device. On the UI thread, onPostExecute updates the shared fields CurPath,
 * values, xtdr and activeMethod and posts an empty message to the caller's Handler. activeMethod
 * picks the mode: 0 for the single table shown at the root, 4 for the directory of data files. A
 * broadcast receiver drops all of this state when this device's link goes down, and no operation
 * can reach the device before start has connected.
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
import java.util.Locale;
import java.util.UUID;

public class REIS105M1_FMDriver implements OnDiskDriverHandleListener, DeviceFileAccessListener {
	/**
	 * The well-known Serial Port Profile UUID, so the RFCOMM socket connects to the device's
	 * serial service.
	 */
	private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Root entry names from a string array. Index 3 names the data directory and index 0 the table
	 * file. getFileInfo indexes it with DocType - 1, so DocType 1 maps to index 0 and DocType 4 to
	 * index 3.
	 */
	private final ArrayList<String> rootnames;
	/**
	 * Empty at the root, or a backslash plus rootnames[3] inside the data directory. canChangeUp
	 * and TaskPutFile's error path both compare it with the empty string to tell which mode the
	 * shown listing belongs to.
	 */
	private String CurPath = "";
	/**
	 * The listing handed out by getCurDirectoryFileList. Most tasks clear and refill this same
	 * list object rather than replacing it, so a caller holding the reference sees the new
	 * contents.
	 */
	private ArrayList<FileListItemInfo>values = new ArrayList<FileListItemInfo>();
	/**
	 * Reacts only to ACL disconnects, and only when the disconnected device has the same address
	 * as this driver's device.
	 */
	private final BroadcastReceiver brreceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Log.d(LOG_TAG, "BT Device disconected...");
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(devinfo.device.getAddress().equals(device.getAddress())) {
					Log.d(LOG_TAG, "Close device tab...");
					// The receiver unregisters itself before clearing fields, so a second
					// disconnect broadcast cannot reach the fields it is about to set to null.
					context.unregisterReceiver(brreceiver);
					task = null;
					taskconnect = null;
					CurPath = null;
					values = null;
					devinfo = null;
					ringbuf = null;
					btinputreader = null;
					xtdr = null;
					if(mainCallbackHandler != null) {
						// The caller learns of the lost link 50 ms later, through the handler
						// passed to the constructor.
						mainCallbackHandler.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_CONNECTION_LOST, 50);
					}
				}
			}
		}
	};
	private BTDeviceInfo devinfo;
	
	/**
	 * The document parsed by the last successful TaskGetFile. It is set back to null by openFile
	 * in mode 4, by a successful delete and by a disconnect.
	 */
	private XTDR xtdr;
	private BluetoothSocket socket;
	/**
	 * Created once in the constructor and shared by the reader thread, which fills it, and by
	 * every REIS105M1_RS instance the tasks create, which read from it.
	 */
	private RingBuffer ringbuf;
	private BTInputReader btinputreader;
	/**
	 * Holds the most recently started task. Each operation overwrites it without waiting for or
	 * cancelling the one before.
	 */
	private AsyncTask<Void, Void, CurRet> task;
	private ConnectBTDevice taskconnect;
	static final String LOG_TAG = "myLogs";
	/**
	 * Holds 0 (root, table mode) or 4 (data directory); these are the only values assigned
	 * anywhere in this class. It starts at 0 as a byte field default.
	 */
	private byte activeMethod;
	private Handler mainCallbackHandler;
	Activity context;		//Текущий контекст
	Resources res;			//ресурсы модуля
	
	/**
	 * Only stores references and loads the root names; no Bluetooth connection is made until start
	 * is called.
	 */
	public REIS105M1_FMDriver(Activity c, BTDeviceInfo dev, Handler cb) {
		devinfo = dev;
		ringbuf = new RingBuffer();
		context = c;
		mainCallbackHandler = cb;
		res = context.getResources();
		rootnames = new ArrayList<String>();
		// Инициализация
		for(String str: res.getStringArray(R.array.arr_r105M1_roots_names)) rootnames.add(str);
	}

	@Override
	public void openFile(String filename, int idx, Handler callback) {
		// Any activeMethod value other than 0 or 4 would fall through with no task and no message;
		// the class itself never assigns other values.
		switch(activeMethod) {
		case 0:
			try {
				if(callback == null) throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
				if(filename == null) throw new FMDriverThrow(FMDriverThrow.MSG_FUNCTION_PARAM_NULL);
				// The index is narrowed to short. The task itself decides in the background
				// whether to read the table (mode 0) or the file at this index (mode 4).
				task = new TaskGetFile(callback, filename, (short)idx);
				task.execute();
			} catch(FMDriverThrow e) {
				// Both a missing handler and a null name end here; the NO_FILE message can only be
				// sent when a handler exists.
				if(callback != null) callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_NO_FILE);
				Log.d(LOG_TAG, "ERROR. openFile: " + e.getMessage());
			}
			break;
		case 4:
			// In mode 4 the previous document is dropped before the read, so getXTDR returns null
			// until the new file parses. In mode 0 the old document stays until the new one
			// replaces it.
			xtdr = null;
			try {
				if(callback == null) throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
				if(filename == null) throw new FMDriverThrow(FMDriverThrow.MSG_FUNCTION_PARAM_NULL);
				task = new TaskGetFile(callback, filename, (short)idx);
				task.execute();
			} catch(FMDriverThrow e) {
				if(callback != null) callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_NO_FILE);
				Log.d(LOG_TAG, "ERROR. openFile: " + e.getMessage());
			}
			break;
		}
	}

	@Override
	public String getFileInfo() {
		// Builds a four-line text block: creation date and time, software version, device type and
		// document type. Each label is left-justified in 15 columns.
		String ret;
		if(xtdr == null) ret = null;
		else {
			Formatter frm = new Formatter();
			// The date prints as day.month.year, with the stored year counted from 2000 and so
			// shifted by 2000.
			frm.format("%-15s %02d.%02d.%02d %02d:%02d\n",
					res.getString(R.string.txt_InfoCreateDate),
					xtdr.dateTime.date.Day, xtdr.dateTime.date.Month, xtdr.dateTime.date.Year + 2000,
					xtdr.dateTime.time.Hour, xtdr.dateTime.time.Min);
			frm.format("%-15s %d.%d.%d\n", res.getString(R.string.txt_InfoVersionSW), xtdr.VerHi, xtdr.VerLo, xtdr.VerBuild);
			String[] tdrs;
			// TDRType indexes arr_SupportDevices directly. Zero or a negative value prints the
			// unknown text instead.
			if(xtdr.TDRType > 0) {
				tdrs = res.getStringArray(R.array.arr_SupportDevices);
				frm.format("%-15s  %s\n", res.getString(R.string.txt_devicetype), tdrs[xtdr.TDRType]);
			} else frm.format("%-15s  %s\n", res.getString(R.string.txt_devicetype), res.getString(R.string.txt_unknown));
			// DocType is 1-based into rootnames, so a table document (DocType 1) prints
			// rootnames[0].
			if(xtdr.DocType > 0)
				frm.format("%-15s  %s\n", res.getString(R.string.txt_doctype), rootnames.get(xtdr.DocType - 1));
			else frm.format("%-15s  %s\n", res.getString(R.string.txt_doctype), res.getString(R.string.txt_unknown));
			ret = frm.toString();
			frm.close();
		}
		return ret;
	}

	@Override
	public int getDeviceId() {
		// Falls back to the unknown id when no document is open.
		return xtdr == null? DeviceFileAccessListener.DEVICE_ID_UNKNOWN:xtdr.TDRType;
	}

	@Override
	public String getFileComment() {
		return xtdr == null? null:xtdr.comment;
	}

	@Override
	public XTDR getXTDR() {
		return xtdr;
	}

	@Override
	public void closeConnection() {
		// Closing the socket makes the reader thread's blocked read fail with an IOException,
		// which it logs before its run method returns.
		if(socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void saveFile(XTDR file, Handler callback, int idx) {
		try {
			if(callback == null) throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			// Room for up to four data blocks, one per optional data array.
			int bufsize[] = new int[4];
			switch(file.DocType) {
			case 1:
				// Each table entry takes 16 bytes, so 10 entries give 160. One more byte for the
				// entry count is added when the buffer is allocated.
				bufsize[0] = ((XTDR.IVOPTable)file.ParsedBody).getItems().size() * 16;
				break;
			case 4:
				for(int i = 0; i < file.OptionalDataCount; ++i) {
					//Размер блока данных по передискретизации плюс 128 байт запаса.
					bufsize[i] =
							 (1 << (((REIS105M1DocumentParser.RFGParamBlock)file.rfgDataArrays[i].getBodyParamBlock()).mOverSample + 7)) +
							 128;
				}
				break;
			}
			Log.d(LOG_TAG, "Filebuf size=" + bufsize);
			// Set now so the task's doInBackground takes the matching branch. If the write fails,
			// TaskPutFile's error path rebuilds the mode from CurPath.
			activeMethod = (file.DocType == 4)? (byte)4:(byte)0;
			switch(file.DocType) {
			case 1: {	//Для таблицы УКОР
				XTDR.IVOPTable ukortable = (XTDR.IVOPTable)file.ParsedBody;
				final Parcel parcel = Parcel.obtain();
				parcel.writeInt(1);		//Количество итераций для записи данных (таблица УКОР - 1)
				ByteBuffer bb = ByteBuffer.allocate(bufsize[0] + 1).order(ByteOrder.BIG_ENDIAN);
				bb.position(0);
				// The count is written as a single byte, so only its low 8 bits reach the buffer.
				bb.put((byte)ukortable.getItems().size());	//Количество записей
				file.ParsedBody.toByteArray(bb);
				parcel.writeInt(bufsize[0] + 1);	//Размер буфера данных + байт количества записей
				parcel.writeByteArray(bb.array());	//Данные
				parcel.writeInt(0);					//Размер имени файла (для таблицы УКОР всегда =0)
				task = new TaskPutFile(callback, idx, parcel, 0);
				task.execute();
			}
			break;
			case 4: {	//Для файлов данных УРВ
				final Parcel parcel = Parcel.obtain();
				parcel.writeInt(file.OptionalDataCount);	//Количество итераций для записи данных (количество файлов данных)
				for(int i = 0; i < file.OptionalDataCount; ++i) {
					// The parameter block goes in first and the sample data after it. array()
					// hands over the whole allocated buffer, including any unused tail.
					ByteBuffer bb = ByteBuffer.allocate(bufsize[i]);
					bb.order(ByteOrder.BIG_ENDIAN);
					file.rfgDataArrays[i].getBodyParamBlock().toByteArray(bb);
					file.rfgDataArrays[i].toByteArray(bb);
					byte[] bytename = null;
					try {
						// The name is encoded as Windows-1251 (CP1251), and TaskPutFile decodes it
						// with the same charset.
						bytename = file.rfgHeaders[i].RFGName.getBytes("CP1251");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					parcel.writeInt(bufsize[i]);	//Размер буфера данных
					parcel.writeByteArray(bb.array());	//Данные
					parcel.writeInt(bytename.length);	//Размер имени файла (в байтах)
					parcel.writeByteArray(bytename);	//Имя файла
				}
				task = new TaskPutFile(callback, idx, parcel, file.DocType - 1);
				task.execute();
			}
			break;
			}
		} catch(FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. saveFile: " + e.getMessage());
		}
	}

	@Override
	public void deleteFile(String filename, Handler callback, int idx) {
		try {
			// Only a missing handler is checked here; a null or out-of-range index is left to the
			// device call.
			if(callback == null) throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			task = new TaskDelFile(callback, filename, (short)idx);
			task.execute();
		} catch(FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. saveFile: " + e.getMessage());
		}
	}
	
	@Override
	public void updateDir(Handler callback) {
		// At the root there is no device listing to reload, so the completion message is posted at
		// once.
		switch(activeMethod) {
		case 0:
			callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_UPDATE_DIR_COMPLITE);
			break;
		case 4:
			try {
				if(callback == null) throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
				task = new TaskUpdateDir(callback);
				task.execute();
			} catch(FMDriverThrow e) {
				Log.d(LOG_TAG, "ERROR. saveFile: " + e.getMessage());
			}
			break;
		}
	}
	
	@Override
	public String getFileName() {
		// Reads the name stored when a document was opened, so a document must be open before this
		// is called.
		return xtdr.xtdrName;
	}
	
	@Override
	public void setContext(Activity c) {
		context = c;
		res = context.getResources();
	}
	
	
	@Override
	public void register() {
		Log.d(LOG_TAG, "context.registerReceiver(brreceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));");
		context.registerReceiver(brreceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}

	@Override
	public void unregister() {
		Log.d(LOG_TAG, "context.unregisterReceiver(brreceiver);");
		context.unregisterReceiver(brreceiver);
	}

	//Общие методы		
	@Override
	public void start() {
		Log.d(LOG_TAG, "Start connect to device...");
		// Registered before connecting, so a link drop during any later operation clears the
		// driver state.
		context.registerReceiver(brreceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		taskconnect = new ConnectBTDevice(mainCallbackHandler);
		// The connect task receives the device as its single parameter and, once connected, starts
		// the first listing.
		taskconnect.execute(devinfo.device);
	}

	@Override
	public boolean isAccessable() {
		return true;
	}

	@Override
	public String getCurPath() {
		return CurPath;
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
	public void changeDirIn(String infoparam, Handler callback) {
		try {
			Log.d(LOG_TAG, "Device changeDirIn...");
			if(callback == null) throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			task = new TaskChangeDir(callback, infoparam);
			task.execute();
		} catch(FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. changeDirIn: " + e.getMessage());
		}
	}

	@Override
	public void changeDirUp(Handler callback) {
		// Returns to the root view: empty path, table mode (0), and two synthetic entries.
		// FileType 0 is named by rootnames[3] and FileType 1 by rootnames[0]. They replace the
		// listing in values.
		if(callback != null) {
			CurPath = "";
			activeMethod = 0;
			// The two root entries are synthetic, so they carry a fixed timestamp rather than one
			// read from the device.
			CommonReid.FDateTime datetime = CommonReid.getInstance().createFDateTime();
			datetime.date.Day = 2;
			datetime.date.Month = 10;
			datetime.date.Year = 14;
			datetime.time.Hour = 10;
			datetime.time.Min = 11;
			datetime.time.Sec = 12;
			FileListItemInfo fileinfo = new FileListItemInfo();
			fileinfo.FileType = FileListItemInfo.FILE_TYPE_DIR;
			fileinfo.datetime = String.format(Locale.ENGLISH, "%02d.%02d.%02d %02d:%02d", datetime.date.Day, datetime.date.Month, datetime.date.Year + 2000, datetime.time.Hour, datetime.time.Min); 
			fileinfo.FileName = new String(rootnames.get(3));
			fileinfo.createDate = datetime;
			values.clear();
			values.add(fileinfo);
			
			FileListItemInfo fileinfo1 = new FileListItemInfo();
			fileinfo1.FileType = FileListItemInfo.FILE_TYPE_FILE;
			fileinfo1.datetime = String.format(Locale.ENGLISH, "%02d.%02d.%02d %02d:%02d", datetime.date.Day, datetime.date.Month, datetime.date.Year + 2000, datetime.time.Hour, datetime.time.Min); 
			fileinfo1.FileName = new String(rootnames.get(0));
			fileinfo1.createDate = datetime;
			values.add(fileinfo1);
			
			// Reported to the caller as a finished file search after 50 ms, the same message
			// TaskChangeDir uses.
			callback.sendEmptyMessageDelayed(OnDiskDriverHandleListener.HMSG_DISK_DRIVER_FILE_SEARCH_COMPLITE, 50);
		}
	}
	
	@Override
	public boolean canChangeUp() {
		// CurPath is empty, as at the root, until the first listing has set it.
		return CurPath.compareToIgnoreCase("") != 0;
	}

	//Результат выполнения фоновых задач
	private class CurRet {
		ArrayList<FileListItemInfo> filelist;
		String path;
		byte[] data;
	}
	//Асинхронный поток чтения данных с порта.
	//Нужен для того, чтобы поток чтения не заблокировал главный поток.
	//Выполняется в фоновом режиме
	private class BTInputReader extends Thread {
		private RingBuffer ringbuffer;
		private InputStream mminput;
		private BluetoothSocket mmsocket;
		public BTInputReader(BluetoothSocket socket, RingBuffer buffer) throws IOException {
			mmsocket = socket;
			ringbuffer = buffer;
			mminput = mmsocket.getInputStream();
		}

		@Override
		public void run() {
			int n;
			try {
				while(true) {
					// read blocks for one byte, which is why it runs on its own thread and not in
					// the tasks. A value of -1 marks the end of the stream.
					n = mminput.read();
					if(n < 0)
						break;
					// A RingBufferException thrown here ends the thread, and after that no further
					// device replies reach the buffer.
					ringbuffer.put(n);
				}
			} catch(IOException e) {
				Log.d(LOG_TAG, "ERROR.BTInputReader.Socket input stream error. " + e.getMessage());
			} catch(RingBuffer.RingBufferException e) {
				Log.d(LOG_TAG, "ERROR.BTInputReader.Ring Buffer. " + e.getMessage());
			}
		}
	}
	//Asyncronious task for connecting to Bluetooth device
	private class ConnectBTDevice extends AsyncTask<BluetoothDevice, Void, BluetoothSocket> {
		Handler callback;
		public ConnectBTDevice(Handler cback) {
			callback = cback;
		}
		@Override
		protected BluetoothSocket doInBackground(BluetoothDevice... params) {
			BluetoothSocket mmSocket = null;
			BluetoothDevice mmDevice = params[0];
			try {
				if(mmDevice == null) Log.d(LOG_TAG, "mmDevice = null");
				// mmSocket is still null if socket creation throws, which is why the cleanup below
				// checks it before closing.
				mmSocket = mmDevice.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
				mmSocket.connect();
				Log.d(LOG_TAG, "Socket connected...");
			} catch(IOException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "ERROR.Create BT connection");
				if(mmSocket != null) {
					try {
						mmSocket.close();
					} catch(IOException e1) {
						e1.printStackTrace();
						Log.d(LOG_TAG, "ERROR.Close BT connection");
					}
				}
				// Returning null is the only failure signal; onPostExecute turns it into a
				// read-error message.
				mmSocket = null;
			}
					
			return mmSocket;
		}
		
		@Override
		protected void onPostExecute(BluetoothSocket result) {
			if(result == null) {
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
			} else {
				try {
					Log.d(LOG_TAG, "Socket opened...");
					// The only place the socket field is set. Every task that runs later reads
					// this socket.
					socket = result;
					// The reader must run before the listing task, because REIS105M1_RS reads
					// replies from the ring buffer this thread fills.
					btinputreader = new REIS105M1_FMDriver.BTInputReader(socket, ringbuf);
					btinputreader.start();
					if(btinputreader == null) {
						Toast.makeText(context, R.string.txt_dev_connect_error, Toast.LENGTH_LONG).show();
						Log.d(LOG_TAG, "ERROR.BTInputReader create. class not created");
						return;
					}
				} catch (IOException e) {
					callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
					Log.d(LOG_TAG, "ERROR.BTInputReader create. " + e.getMessage());
					e.printStackTrace();
					return;
				}
				Log.d(LOG_TAG, "Start retrieve dir info");
				// Chains straight into the first listing, using the same caller handler.
				task = new GetPathAndList(callback);
				task.execute();
			}
		}
		
	}
	/**
	 * The first exchange after connecting: a handshake, then the data directory listing.
	 */
	private class GetPathAndList extends AsyncTask<Void, Void, CurRet> {
		private Handler callback;
		public GetPathAndList(Handler cback) {
			callback = cback;
		}
		@Override
		protected CurRet doInBackground(Void... params) {
			CurRet ret;
			try {
				REIS105M1_RS reis = new REIS105M1_RS(socket, ringbuf, context.getResources());
				// The handshake comes before any other request on a new connection.
				reis.pseudoHandShake();
				ret = new CurRet();
				ret.path = "";
				ret.filelist = reis.getCurDirList();
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "ERROR.GetPathAndList.IOException." + e.getMessage());
				ret = null;
			} catch (REIS_RS.RS_EXC e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "ERROR.GetPathAndList.RS_EXC." + e.getMessage());
				ret = null;
			} catch (RingBuffer.RingBufferException e) {
				e.printStackTrace();
				Log.d(LOG_TAG, "ERROR.GetPathAndList.RingBufferException." + e.getMessage());
				ret = null;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(CurRet ret) {
			if(ret == null) callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50);
			else {
				// A successful first listing puts the driver in the data directory and mode 4.
				CurPath = "\\" + rootnames.get(3);
				activeMethod = 4;
				// Appends without clearing. On a new connection values is still the empty list
				// built at construction.
				values.addAll(ret.filelist);
				Log.d(LOG_TAG, "Dir info OK...");
				if(callback != null) callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_DATA_RETRIEVED_DEVICE, 50);
			}
		}
	}

	//Получение файла с устройства
	private class TaskGetFile extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;
		private final String name;
		private final short index;
		
		public TaskGetFile(Handler cback, String fname, short idx) {
			callback = cback;
			name = fname;
			index = idx;
		}
		
		@Override
		protected CurRet doInBackground(Void... params) {
			CurRet ret;
			try {
				REIS105M1_RS reis = new REIS105M1_RS(socket, ringbuf, context.getResources());
				ret = new CurRet();
				// The mode is read in the background, when the task runs, not when openFile was
				// called.
				if(activeMethod == 4) ret.data = reis.getFileFromCurDir(index);
				else ret.data = reis.getUkorTable();
			} catch (IOException e) {
				Log.d(LOG_TAG, "ERROR.TaskGetFile.IOException." + e.getMessage());
				ret = null;
			} catch (REIS_RS.RS_EXC e) {
				Log.d(LOG_TAG, "ERROR.TaskGetFile.RS_EXC." + e.getMessage());
				ret = null;
			} catch (RingBuffer.RingBufferException e) {
				Log.d(LOG_TAG, "ERROR.TaskGetFile.RingBufferException." + e.getMessage());
				ret = null;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(CurRet ret) {
			if(ret == null) callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50);
			else {
				Log.d(LOG_TAG, "Обрабатываем полученные данные");
				xtdr = new XTDR();
				xtdr.comment = new String("");
				xtdr.CommentSize = 0;
				// The document type follows the mode: 4 in the data directory, 1 for the table.
				xtdr.DocType = (activeMethod != 4)? (short)1:(short)4;
				xtdr.TDRType = DeviceFileAccessListener.DEVICE_ID_REIS105;
				xtdr.xtdrIndex = index;
				REIS105M1DocumentParser docparser = new REIS105M1DocumentParser().loadResource(res);
				xtdr.xtdrName = name;
				// A failed parse drops the half-built document, so getXTDR returns null rather
				// than partial data.
				if(!docparser.parse(ret.data, xtdr)) {
					xtdr = null;
					callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
					return;
				}
				CommonReid.FDateTime datetime = CommonReid.getInstance().createFDateTime();
				datetime.date.Day = 2;
				datetime.date.Month = 10;
				datetime.date.Year = 14;
				datetime.time.Hour = 10;
				datetime.time.Min = 11;
				datetime.time.Sec = 12;
				// A fixed timestamp is stored instead of one taken from the parsed data.
				xtdr.dateTime = datetime;
				Log.d(LOG_TAG, "Посылаем сообщение, что файл открыт...");
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_OPENED);
			}
		}
	}
	//Запись файла в модуль Reic.
	private class TaskPutFile extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;
		private final Parcel parcel;
		private final int position;
		private final int dsttype;
		
		public TaskPutFile(Handler cback, int pos, Parcel data, int desttype) {
			callback = cback;
			position = pos;
			dsttype = desttype;
			parcel = data;
		}
		
		@Override
		protected CurRet doInBackground(Void... v) {
			CurRet ret;
			try {
				REIS105M1_RS reis = new REIS105M1_RS(socket, ringbuf, context.getResources());
				ret = new CurRet();
				if(activeMethod == 4) {
					// The Parcel's position sits at its end after saveFile wrote it, so it is
					// rewound before reading.
					parcel.setDataPosition(0);
					int optCnt = parcel.readInt();
					byte[] buff;
					int bufsize;
					String fname;
					for(int i = 0; i < optCnt; ++i) {
						bufsize = parcel.readInt();
						buff = new byte[bufsize];
						parcel.readByteArray(buff);
						byte[] bytename = new byte[parcel.readInt()];
						parcel.readByteArray(bytename);
						fname = new String(bytename, "CP1251");
						// Each file is written in turn. The directory is listed once, after all of
						// them, and that listing becomes the new view.
						reis.putFileToCurDir(fname, buff);
					}
					ret.filelist = reis.getCurDirList();
				} else {
					parcel.setDataPosition(0);
					int optCnt = parcel.readInt();	//Количество записываемых таблиц
					byte[] buff;
					int bufsize;
					for(int i = 0; i < optCnt; ++i) {
						bufsize = parcel.readInt();	//Длина таблицы УКОР (+ 1 байт для данных о количестве записей)
						buff = new byte[bufsize];
						parcel.readByteArray(buff);
						// In table mode each buffer is sent as a whole table. saveFile writes a
						// count of 1, so one table is sent.
						reis.putUkorTable(buff);
					}
				}
			} catch (IOException e) {
				Log.d(LOG_TAG, "ERROR.TaskPutFile.IOException." + e.getMessage());
				ret = null;
			} catch (REIS_RS.RS_EXC e) {
				Log.d(LOG_TAG, "ERROR.TaskPutFile.RS_EXC." + e.getMessage());
				ret = null;
			} catch (RingBuffer.RingBufferException e) {
				Log.d(LOG_TAG, "ERROR.TaskPutFile.RingBufferException." + e.getMessage());
				ret = null;
			} finally {
				// The parcel goes back to the pool whether the write succeeded or failed.
				parcel.recycle();
			}
			return ret;			
		}
		
		@Override
		protected void onPostExecute(CurRet ret) {
			if(ret == null) {
				Log.d(LOG_TAG, "R105Driver Send Write Error MSG");
				// The listing shown stays, so the mode goes back to the one it was read in.
				activeMethod = "".equals(CurPath)? (byte)0:(byte)4;
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_WRITE_ERROR);
			} else {
				// On success in mode 4 the fresh listing replaces values and the path points at
				// the data directory.
				if(activeMethod == 4) {
					CurPath = "\\" + rootnames.get(3);
					values.clear();
					values.addAll(ret.filelist);
				} else {
					// In table mode the root view is rebuilt with the same two entries changeDirUp
					// creates.
					values.clear();
					CurPath = "";
					CommonReid.FDateTime datetime = CommonReid.getInstance().createFDateTime();
					datetime.date.Day = 2;
					datetime.date.Month = 10;
					datetime.date.Year = 14;
					datetime.time.Hour = 10;
					datetime.time.Min = 11;
					datetime.time.Sec = 12;
					
					FileListItemInfo fileinfo = new FileListItemInfo();
					fileinfo.FileType = FileListItemInfo.FILE_TYPE_DIR;
					fileinfo.datetime = String.format(Locale.ENGLISH, "%02d.%02d.%02d %02d:%02d", datetime.date.Day, datetime.date.Month, datetime.date.Year + 2000, datetime.time.Hour, datetime.time.Min); 
					fileinfo.FileName = new String(rootnames.get(3));
					fileinfo.createDate = datetime;
					values.add(fileinfo);
					
					FileListItemInfo fileinfo1 = new FileListItemInfo();
					fileinfo1.FileType = FileListItemInfo.FILE_TYPE_FILE;
					fileinfo1.datetime = String.format(Locale.ENGLISH, "%02d.%02d.%02d %02d:%02d", datetime.date.Day, datetime.date.Month, datetime.date.Year + 2000, datetime.time.Hour, datetime.time.Min); 
					fileinfo1.FileName = new String(rootnames.get(0));
					fileinfo1.createDate = datetime;
					values.add(fileinfo1);
				}
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_SAVED);
			}			
		}
	}
	
	/**
	 * Enters the data directory by switching to mode 4 and listing the device's current directory.
	 */
	private class TaskChangeDir extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;
		private final String name;
		
		public TaskChangeDir(Handler cback, String dirname) {
			callback = cback;
			name = dirname;
		}
		@Override
		protected CurRet doInBackground(Void... arg0) {
			CurRet ret;
			// Set on the background thread before the request, so mode 4 stays even if the listing
			// then fails.
			activeMethod = 4;
			try {
				REIS105M1_RS reis = new REIS105M1_RS(socket, ringbuf, context.getResources());
				ret = new CurRet();
				ret.filelist = reis.getCurDirList();
			} catch (IOException e) {
				Log.d(LOG_TAG, "ERROR.TaskChangeDir.IOException." + e.getMessage());
				ret = null;
			} catch (REIS_RS.RS_EXC e) {
				Log.d(LOG_TAG, "ERROR.TaskChangeDir.RS_EXC." + e.getMessage());
				ret = null;
			} catch (RingBuffer.RingBufferException e) {
				Log.d(LOG_TAG, "ERROR.TaskChangeDir.RingBufferException." + e.getMessage());
				ret = null;
			}
			
			return ret;
		}
		
		@Override
		protected void onPostExecute(CurRet ret) {
			// A failed listing is reported as access denied after 50 ms.
			if(ret == null) callback.sendEmptyMessageDelayed(OnDiskDriverHandleListener.HMSG_DISK_DRIVER_ACCESS_DENIED, 50);
			else {
				CurPath = "\\" + rootnames.get(3);
				// The listing replaces what values held.
				values.clear();
				values.addAll(ret.filelist);
				callback.sendEmptyMessage(OnDiskDriverHandleListener.HMSG_DISK_DRIVER_FILE_SEARCH_COMPLITE);
			}
		}
	}

	/**
	 * Deletes a data file by its table index and then reloads the listing.
	 */
	private class TaskDelFile extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;
		private final String name;
		private final short position;
		
		public TaskDelFile(Handler cback, String fname, short idx) {
			callback = cback;
			name = fname;
			position = idx;
		}

		@Override
		protected CurRet doInBackground(Void... v) {
			CurRet ret;
			try {
				REIS105M1_RS reis = new REIS105M1_RS(socket, ringbuf, context.getResources());
				// If the device reports the delete as failed, the task yields null and message 8
				// is sent. If it succeeds, the directory is listed again. Only data files (method
				// 4) are deleted by their table index; the UKOR table at the root is not one.
				if(activeMethod == 4 && reis.deleteFileFromCurDir(position)) {
					ret = new CurRet();
					ret.filelist = reis.getCurDirList();
				} else ret = null;
			} catch (IOException e) {
				Log.d(LOG_TAG, "ERROR.TaskDelFile.IOException." + e.getMessage());
				ret = null;
			} catch (REIS_RS.RS_EXC e) {
				Log.d(LOG_TAG, "ERROR.TaskDelFile.RS_EXC." + e.getMessage());
				ret = null;
			} catch (RingBuffer.RingBufferException e) {
				Log.d(LOG_TAG, "ERROR.TaskDelFile.RingBufferException." + e.getMessage());
				ret = null;
			}
			
			return ret;
		}
		
		
		@Override
		protected void onPostExecute(CurRet ret) {
			// Any failure, including a delete attempted in table mode, ends with the delete-error
			// message after 50 ms.
			if(ret == null) callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_DELETE_ERROR, 50);
			else {
				// The deleted file is no longer open: its table position now names another file.
				xtdr = null;
				CurPath = "\\" + rootnames.get(3);
				values.clear();
				values.addAll(ret.filelist);
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_DELETED);
			}
		}
	}

	/**
	 * Re-reads the data directory listing without changing path or mode.
	 */
	private class TaskUpdateDir extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;
		
		public TaskUpdateDir(Handler cback) {
			callback = cback;
		}
		
		@Override
		protected CurRet doInBackground(Void... v) {
			CurRet ret;
			try {
				REIS105M1_RS reis = new REIS105M1_RS(socket, ringbuf, context.getResources());
				ret = new CurRet();
				ret.filelist = reis.getCurDirList();
			} catch (IOException e) {
				Log.d(LOG_TAG, "ERROR.TaskDelFile.IOException." + e.getMessage());
				ret = null;
			} catch (REIS_RS.RS_EXC e) {
				Log.d(LOG_TAG, "ERROR.TaskDelFile.RS_EXC." + e.getMessage());
				ret = null;
			} catch (RingBuffer.RingBufferException e) {
				Log.d(LOG_TAG, "ERROR.TaskDelFile.RingBufferException." + e.getMessage());
				ret = null;
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(CurRet ret) {
			if(ret == null) callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_UPDATE_DIR_ERROR, 50);
			else {
				// Only the listing is replaced; CurPath stays as it was.
				values.clear();
				values.addAll(ret.filelist);
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_UPDATE_DIR_COMPLITE);
			}
		}
	}
	
}
