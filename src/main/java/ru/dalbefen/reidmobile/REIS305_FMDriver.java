/*
 * Emulates file management on a REIS-305 device over a Bluetooth RFCOMM socket. start() registers
 * a disconnect receiver and runs ConnectBTDevice, which stores the socket, starts BTInputReader to
 * feed incoming bytes into ringbuf, and then runs GetPathAndList to read the root listing. Each
 * later operation (change directory, open, save, delete, refresh) is an AsyncTask that builds a
 * new REIS305_RS over the shared socket and ring buffer, talks to the device in the background,
 * and mostly updates CurPath, values and xtdr in onPostExecute before sending a Handler message.
 * At the root only folders named in roots are shown, under their rootnames; activeMethod tracks
 * the current folder and selects the device file extension.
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
import java.util.Collections;
import java.util.UUID;

import ru.dalbefen.reidmobile.REIS305DocumentParser.IOParamBlock;
import ru.dalbefen.reidmobile.REIS305DocumentParser.RFGParamBlock;
import ru.dalbefen.reidmobile.REIS_RS.RS_EXC;
import ru.dalbefen.reidmobile.RingBuffer.RingBufferException;

/**
 * Класс емулирует протокол системной работы с файлами в формате REIS-305 
 * 
 */
public class REIS305_FMDriver implements OnDiskDriverHandleListener, DeviceFileAccessListener {
	
	/**
	 * Tag used by every Log.d call in this driver and its inner classes.
	 */
	final static  String   LOG_TAG 			    		= "myLogs";

    /**
     * Service record UUID passed to createRfcommSocketToServiceRecord when ConnectBTDevice opens
     * the socket.
     */
    private static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * File name under which saveFile writes a DocType 1 table; it is sent as CP1251 bytes.
     */
    private static final String UKOR_TABLE_NAME        = "UKOR.TABLE";
    /**
     * Set to 0 at the root by GetPathAndList and to 1 plus the index into roots when a folder is
     * entered or written, so entering roots[2] gives 3. It indexes devFileExt when reading or
     * deleting, and a file opened from that folder takes it as its DocType.
     */
    private byte activeMethod;
    /**
     * The three lists run in parallel: roots[i] is a device folder name, rootnames[i] is the name
     * shown for it, and devFileExt is indexed by activeMethod.
     */
    private final ArrayList<String> roots;
    private final ArrayList<String> devFileExt;
    private final ArrayList<String> rootnames;
    Activity context;
    Resources res;
    /**
     * Listing handed to the UI; each task rebuilds it in onPostExecute, and it becomes null when
     * the device disconnects.
     */
    private ArrayList<FileListItemInfo> values = new ArrayList<FileListItemInfo>();
    /**
     * Path the device reports after GetPathAndList changes to "\\"; comparing CurPath with it
     * decides whether a listing is filtered as the root.
     */
    private String RootPath = new String(""); 
    private String CurPath = new String(""); 
    /**
     * Document from the last successful open; it stays null while an open is pending or after
     * parsing fails.
     */
    private XTDR   xtdr;
    private BluetoothSocket socket;
    /**
     * Holds only the most recently started task; each public operation replaces it.
     */
    private AsyncTask<Void, Void, CurRet> task;
    private BTInputReader btinputreader;
    private BTDeviceInfo devinfo;
    /**
     * Filled by BTInputReader and read by each REIS305_RS; it is shared by all tasks for the life
     * of the connection.
     */
    private RingBuffer ringbuf;
    
    private Handler mainCallbackHandler = null;
    private ConnectBTDevice taskconnect;

    /**
     * Background result; a task fills only the fields it needs: data for a file read, path and
     * filelist for a listing.
     */
    private class CurRet {
    	byte[] data;
    	ArrayList<FileListItemInfo> filelist;
    	String path;
    }

    
    /**
     * Runs once the socket is open: it handshakes, moves to the device root and records that path
     * and listing as the root view.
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
				REIS305_RS reis = new REIS305_RS(socket, ringbuf, 
						context.getResources());
				// The handshake comes before any directory command, so the first exchange with a
				// freshly connected device is this one.
				reis.pseudoHandShake();
				reis.changeDir("\\");
				
				ret = new CurRet();
				ret.path = reis.getCurPath();
				ret.filelist = reis.getCurDirList();
		    	FileListItemInfo[] filelist = new FileListItemInfo[ret.filelist.size()];
		    	filelist = ret.filelist.toArray(filelist);
		    	for(String dname:roots) {
		    		for(FileListItemInfo fileinfo:filelist) {
		    			if(dname.compareTo(fileinfo.FileName)==0) {
		    				break;
		    			}
		    		}
		    	}
			} catch (IOException e) {
				ret = null;
				e.printStackTrace();
				Log.d(LOG_TAG,"ERROR.GetPathAndList.IOException."+e.getMessage());
			} catch (RS_EXC exc) {
				ret = null;
				exc.printStackTrace();
				Log.d(LOG_TAG,"ERROR.GetPathAndList.RS_EXC."+exc.getMessage());
			} catch (RingBufferException e) {
				ret = null;
				e.printStackTrace();
				Log.d(LOG_TAG,"ERROR.GetPathAndList.RingBufferException."+e.getMessage());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(CurRet result) {
			// At the root only entries whose name appears in roots are kept, each renamed to the
			// rootnames entry at the same index; entries are appended to values without clearing
			// it first.
			if (result != null) {
	        	CurPath = result.path;
				RootPath = CurPath;
		    	for(FileListItemInfo fileinfo:result.filelist) {
		    		if(roots.contains(fileinfo.FileName)) {
		    			fileinfo.FileName = rootnames.get(roots.
		    					indexOf(fileinfo.FileName));
		    			values.add(fileinfo);
		    		}
		    	}
				// Zero marks the root, so devFileExt.get(0) is the extension used while no folder
				// has been entered.
				activeMethod = 0;
				Log.d(LOG_TAG,"Dir info OK...");
				if(callback != null)
					callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_DATA_RETRIEVED_DEVICE, 50);
			} else {
				callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50);
			}
		}
	
    }

    
	/**
	 * Reads one file from the current device directory and parses it into a fresh xtdr.
	 */
	private class TaskGetFile extends AsyncTask<Void, Void, CurRet> {
		private final String name;
		private final Handler callback;
		
		public TaskGetFile(Handler cback, String name) {
			callback = cback;
			this.name = name;
		}

		@Override
		protected CurRet doInBackground(Void... params) {
	    	CurRet ret;
	    	try {
				REIS305_RS reis = new REIS305_RS(socket, ringbuf, 
						context.getResources());
				ret = new CurRet();
				// The caller passes the name without extension; the extension of the current
				// folder is added here, so with activeMethod 2 the request is name +
				// devFileExt[2].
				ret.data = reis.getFileFromCurDir(name+devFileExt.get(activeMethod));
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskGetFile.IOException."+e.getMessage());
			} catch (RS_EXC exc) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskGetFile.RS_EXC."+exc.getMessage());
			} catch (RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskGetFile.RingBufferException."+e.getMessage());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(CurRet result) {
			if (result != null) {
				Log.d(LOG_TAG,"Обрабатываем полученные данные");
				xtdr = new XTDR();
				xtdr.comment = new String("");
				xtdr.CommentSize = 0;
				// DocType takes the folder index, which later decides the file layout in saveFile
				// and the document type shown in getFileInfo.
				xtdr.DocType = activeMethod;
				xtdr.TDRType = DeviceFileAccessListener.DEVICE_ID_REIS305;
				REIS305DocumentParser docparser = new REIS305DocumentParser();
				// For DocType 4, 5 and 6, data shorter than 64 bytes fails here before parsing is
				// tried; saveFile adds the same 64 bytes of header space to these files.
				switch(activeMethod) {
					case 4:
					case 5:
					case 6:
						if(result.data.length<64) {
							xtdr = null;
					    	callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
							return;
						}
						break;
				}
				xtdr.xtdrName = name;
				// When parsing fails xtdr is set back to null, so getXTDR and getFileInfo keep
				// reporting no document.
				if(!docparser.parse(result.data, xtdr)) {
					xtdr = null;
			    	callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
					return;
				}
		    	// The creation date comes from the listing entry whose name equals the requested
		    	// name; when none matches, dateTime stays as XTDR builds it.
		    	for(FileListItemInfo fileinfo:values) {
		    		if(fileinfo.FileName.equals(name)) {
		            	xtdr.dateTime = fileinfo.createDate.clone();
		    			break;
		    		}
		    	}
				Log.d(LOG_TAG,"Посылаем сообщение, что файл открыт...");
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_OPENED);
			} else {
		    	callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50);
			}
		}
	
    }

    
    /**
     * Only loads the folder and extension tables from resources; nothing connects until start() is
     * called.
     */
    public REIS305_FMDriver(Activity cfrom, BTDeviceInfo binfo, Handler cback) {
    	devinfo = binfo;
    	ringbuf = new RingBuffer();
		context = cfrom;
		mainCallbackHandler = cback;
		res = context.getResources();
		String[] regims = res.getStringArray(R.array.arr_r305_roots);
		roots = new ArrayList<String>();
    	Collections.addAll(roots, regims);
		regims = res.getStringArray(R.array.arr_r305_roots_names);
		rootnames = new ArrayList<String>();
		Collections.addAll(rootnames, regims);
		regims = res.getStringArray(R.array.arr_r305_dev_extensions);
		devFileExt = new ArrayList<String>();
		Collections.addAll(devFileExt, regims);
    }
    
	@Override
	public void changeDirIn(String dirName, Handler callback) {
		try {
			Log.d(LOG_TAG,"Device changeDirIn...");
			if (callback == null)
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
	    	task = new TaskChangeDir(callback, dirName);
	    	task.execute();
		} catch(FMDriverThrow e) {
			Log.d(LOG_TAG,"ERROR. changeDirIn: "+e.getMessage());
		}
	}

	@Override
	public void changeDirUp(Handler callback) {
		try {
			Log.d(LOG_TAG,"Device changeDirUp...");
			if (callback == null)
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			task = new TaskChangeDir(callback, "..");
	    	task.execute();
		} catch(FMDriverThrow e) {
			Log.d(LOG_TAG,"ERROR. changeDirUp: "+e.getMessage());
		}
	}

	@Override
	public boolean canChangeUp() {
		return CurPath.compareToIgnoreCase(RootPath) != 0;
	}

	@Override
	public ArrayList<FileListItemInfo> getCurDirectoryFileList() {
		return values;
	}

	@Override
	public String getFullPath() {
		return CurPath;
	}

	@Override
	public String getCurPath() {
		if (canChangeUp()) {
			// The search starts at 1 to skip the leading separator, so endname is the end of the
			// first component.
			int endname = CurPath.indexOf('\\', 1);
			Log.d(LOG_TAG, "CurPath="+CurPath + ", indexof \\="+endname);
			if (endname > 0) {
				return '\\'
						+ rootnames.get(roots.indexOf(CurPath.substring(1,
								endname))) + CurPath.substring(endname);
			} else {
				Log.d(LOG_TAG,
						"Regim folder index="
								+ roots.indexOf(CurPath.substring(1)));
				return '\\'
						+ rootnames.get(roots.indexOf(CurPath.substring(1)));
			}
		} else {
			return CurPath;
		}
	}

	@Override
	public String getFileName() {
    	// Valid only after a successful open, because xtdr is null before that.
    	return xtdr.xtdrName;
	}

	@Override
	public void saveFile(XTDR _xtdr, Handler callback, int position) {
		Log.d(LOG_TAG,"Device saveFile...");
		try {
			if (callback == null)
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
	        // One buffer size per output file, so up to four separate data blocks can be saved.
	        int bufsize[] = new int[4];
			boolean updatesec = false;
			switch(_xtdr.DocType) {
				case 1:
					// Each table item takes 32 bytes.
					bufsize[0] = ((XTDR.IVOPTable)_xtdr.ParsedBody).getItems().size() * 32;
					break;
				case 6:
				case 4:
				case 5:
					// When there are exactly two blocks with matching parameters, both data arrays
					// go into one file, so the data part doubles: with mOverSample 1 the size is
					// (0x140<<1)*2 + 64 + comment length = 1280 + 64 + comment length; otherwise
					// each block is 640 + 64 + comment length. CP1251 uses one byte per character,
					// so the comment length in characters equals its byte count.
					if (_xtdr.OptionalDataCount == 2 
							&& _xtdr.rfgDataArrays[0].getBodyParamBlock()
								.comapre(_xtdr.rfgDataArrays[1].getBodyParamBlock())) {
						updatesec = true;
						bufsize[0] = (0x140 << ((RFGParamBlock)_xtdr.rfgDataArrays[0]
								.getBodyParamBlock()).mOverSample)*2 + 64 +_xtdr.comment.length();
					} else
						for(int i=0; i < _xtdr.OptionalDataCount; i++)
					        bufsize[i] = (0x140 << ((RFGParamBlock)_xtdr.rfgDataArrays[i]
					        		.getBodyParamBlock()).mOverSample) + 64 +_xtdr.comment.length();
					break;
			}
 
			Log.d(LOG_TAG,"Filebuf size="+bufsize);
	        Parcel parcel = null;
			switch(_xtdr.DocType) {
				case 1:
					parcel = Parcel.obtain();
					// The leading int is the number of files that TaskPutFile reads back.
					parcel.writeInt(1);
			        ByteBuffer bb = ByteBuffer.allocate(bufsize[0]);
			        bb.order(ByteOrder.LITTLE_ENDIAN);
					_xtdr.ParsedBody.toByteArray(bb);
					byte[] bytename = null;
					try {
						bytename = UKOR_TABLE_NAME.getBytes("CP1251");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					parcel.writeInt(bufsize[0]);
					parcel.writeByteArray(bb.array());
					parcel.writeInt(bytename.length);
					parcel.writeByteArray(bytename);
					// A destination index of 0 writes into roots[0], so TaskPutFile sets
					// activeMethod to 1.
					task = new TaskPutFile(callback, position, parcel, 0);
					task.execute();
					break;
				case 6:
				case 4:
				case 5:
					REIS305DocumentParser docparcer = new REIS305DocumentParser();
					IOParamBlock ioBlock = docparcer.createIOParamBlock();
					parcel = Parcel.obtain();
					if (updatesec) {
						// The buffer is filled strictly as header, first data array, second data
						// array and comment, which adds up to bufsize[0].
						parcel.writeInt(1);
						bb = ByteBuffer.allocate(bufsize[0]);
						bb.order(ByteOrder.LITTLE_ENDIAN);
						ioBlock.mDataCount = 1;
						ioBlock.mFileType = 0;
						ioBlock.mDescrSize = (short) _xtdr.comment.length(); 
						RFGParamBlock rfgBlock = ((RFGParamBlock) _xtdr.rfgDataArrays[0].getBodyParamBlock());
						// The second block's mZWave is copied into the first block's mSecZWave
						// before prepare writes the header from that first block.
						rfgBlock.mSecZWave = ((RFGParamBlock) _xtdr.rfgDataArrays[1].getBodyParamBlock()).mZWave; 
						ioBlock.prepare((RFGParamBlock) _xtdr.rfgDataArrays[0].getBodyParamBlock(), bb);
						_xtdr.rfgDataArrays[0].toByteArray(bb);
						_xtdr.rfgDataArrays[1].toByteArray(bb);
						bytename = null;
						try {
							// the comment goes in the device code page, as parse reads it back
							byte[] cmt = _xtdr.comment.getBytes("CP1251");
							// The comment bytes are transformed in place by str_decode before
							// being appended.
							Str_Decode.str_decode(cmt, 1);
				        	bb.put(cmt);
							// The file keeps xtdrName without its last five characters and adds
							// the extension that matches DocType.
							bytename = (_xtdr.xtdrName.substring(0,
									_xtdr.xtdrName.length() - 5) +
									devFileExt.get(_xtdr.DocType)).getBytes("CP1251");

						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						parcel.writeInt(bufsize[0]);
						parcel.writeByteArray(bb.array());
						parcel.writeInt(bytename.length);
						parcel.writeByteArray(bytename);
					} else {
						// Otherwise each block becomes its own file, named from its rfgHeaders
						// entry plus the DocType extension.
						parcel.writeInt(_xtdr.OptionalDataCount);
						for(int i=0; i < _xtdr.OptionalDataCount; i++) {
					        bb = ByteBuffer.allocate(bufsize[i]);
					        bb.order(ByteOrder.LITTLE_ENDIAN);
							ioBlock.mDataCount = 0;
							ioBlock.mFileType = 0;
							ioBlock.mDescrSize = (short) _xtdr.comment.length(); 
							ioBlock.prepare((RFGParamBlock) _xtdr.rfgDataArrays[i].getBodyParamBlock(), bb);
							_xtdr.rfgDataArrays[i].toByteArray(bb);
							bytename = null;
							try {
								byte[] cmt = _xtdr.comment.getBytes("CP1251");
								Str_Decode.str_decode(cmt, 1);
					        	bb.put(cmt);
						        bytename = (_xtdr.rfgHeaders[i].RFGName + devFileExt.get(_xtdr.DocType)).getBytes("CP1251");

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							parcel.writeInt(bufsize[i]);
							parcel.writeByteArray(bb.array());
							parcel.writeInt(bytename.length);
							parcel.writeByteArray(bytename);
						}
					}
					Log.d(LOG_TAG,"parcel data size="+parcel.dataSize());
			        // The destination folder is roots[DocType-1], which lines up with activeMethod
			        // being DocType while the file was open.
			        task = new TaskPutFile(callback, position, parcel, _xtdr.DocType-1);
			        task.execute();
					break;
			}
		} catch(FMDriverThrow e) {
			Log.d(LOG_TAG,"ERROR. saveFile: "+e.getMessage());
		}
	}

	@Override
	public void deleteFile(String filename, Handler callback, int position) {
		Log.d(LOG_TAG,"Device deleteFile...");
		try {
			if (callback == null)
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
	    	task = new TaskDelFile(callback, filename, position);
	    	task.execute();
		} catch(FMDriverThrow e) {
			Log.d(LOG_TAG,"ERROR. saveFile: "+e.getMessage());
		}
	}
    
    /**
     * Writes every file packed in the Parcel into one device folder, then reports the new listing
     * of that folder.
     */
    private class TaskPutFile extends AsyncTask<Void, Void, CurRet> {
		private final int position;
		private final int dsttype;
		private final Handler callback;
		private final Parcel parcel;

		public TaskPutFile(Handler cback, int pos, Parcel data, int desttype) {
			callback = cback;
			position = pos;
			dsttype = desttype;
			parcel = data;
		}

		@Override
		protected CurRet doInBackground(Void... arg0) {
			CurRet ret;
	    	try {
				REIS305_RS reis = new REIS305_RS(socket, ringbuf, 
						context.getResources());
				// Moving to the root first and then to the target makes the write land in
				// roots[dsttype] whatever directory was current.
				reis.changeDir("\\");
				reis.changeDir(roots.get(dsttype));
				// Later opens and deletes append the extension of the folder written to.
				activeMethod = (byte)(dsttype + 1);
				ret = new CurRet();
				ret.path = reis.getCurPath();
				// Writing left the Parcel position at its end; reads must rewind and follow
				// exactly the order in which saveFile wrote.
				parcel.setDataPosition(0);
				Log.d(LOG_TAG,"parcel data size2="+parcel.dataSize());
				int optCnt = parcel.readInt();
				for(int i=0; i<optCnt; i++) {
					int bufsize = parcel.readInt();
					byte[] buff = new byte[bufsize];
					parcel.readByteArray(buff);
					byte[] bytename = new byte[parcel.readInt()];
					parcel.readByteArray(bytename);
					String fname = new String(bytename, "CP1251");
					// Any file of the same name is deleted before the new contents are put, so
					// writing replaces the old file.
					reis.deleteFileFromCurDir(fname);
					reis.putFileToCurDir(fname, buff);
				}
				ret.filelist = reis.getCurDirList();
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskPutFile.IOException."+e.getMessage());
			} catch (RS_EXC exc) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskPutFile.RS_EXC."+exc.getMessage());
			} catch (RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskPutFile.RingBufferException."+e.getMessage());
			} finally {
				// The Parcel is recycled whether or not the transfer worked, so it must not be
				// reused after this task.
				parcel.recycle();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(CurRet result) {
			if (result == null) {
		    	Log.d(LOG_TAG,"R205Driver Send Write Error MSG");
		    	callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_WRITE_ERROR);
			} else {
	        	CurPath = result.path;
				values.clear();
				Log.d(LOG_TAG,"TaskPutFile. new cur path="+CurPath);
				// The listing is filtered the same way as at startup only when the new path equals
				// the root; a folder listing is copied as it is.
				if(CurPath.compareTo(RootPath)==0) {
			    	for(FileListItemInfo fileinfo:result.filelist) {
			    		if(roots.contains(fileinfo.FileName)) {
			    			fileinfo.FileName = rootnames.get(roots.
			    					indexOf(fileinfo.FileName));
			    			values.add(fileinfo);
			    		}
			    	}
				} else
			    	values.addAll(result.filelist);
		    	callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_SAVED);
			}
		}
    }

    
    /**
     * Opens the RFCOMM connection to the selected device and, on success, starts the reader thread
     * and the root listing.
     */
    private class ConnectBTDevice extends AsyncTask<BluetoothDevice, Void, BluetoothSocket> {
		private Handler callback; 
		
		public ConnectBTDevice(Handler cback) {
			callback = cback;
		}

		@Override
		protected BluetoothSocket doInBackground(BluetoothDevice... device) {
			BluetoothSocket mmSocket = null;
		    BluetoothDevice mmDevice;
		    mmDevice = device[0];
	 
		    // Get a BluetoothSocket for a connection with the
		    // given BluetoothDevice
		    try {
		        if (mmDevice == null) 
		            Log.d(LOG_TAG, "mmDevice = null");
		  
				mmSocket = mmDevice
						.createRfcommSocketToServiceRecord(BLUETOOTH_SPP_UUID);
				// connect() blocks until the link is made or fails, which is why it runs in
				// doInBackground.
				mmSocket.connect();
				Log.d(LOG_TAG,"Socket connected...");
		    } catch (IOException e) {
				e.printStackTrace();
				Log.d(LOG_TAG,"ERROR.Create BT connection");
		        try {
					if (mmSocket != null)
						mmSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					Log.d(LOG_TAG,"ERROR.Close BT connection");
				}
				mmSocket = null;
		    }
		    return mmSocket;
		}
		
		@Override
		protected void onPostExecute(BluetoothSocket retsocket) {
			if(retsocket == null)
				callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
			else {
				try {
					Log.d(LOG_TAG,"Socket opened...");
					// The socket is stored and the reader thread started before GetPathAndList
					// runs, so the device's replies to the handshake reach ringbuf.
					socket = retsocket;
					btinputreader = new BTInputReader(socket, ringbuf);
					btinputreader.start();
				} catch (IOException e) {
					callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR);
					Log.d(LOG_TAG, "ERROR.BTInputReader create. " + e.getMessage());
					e.printStackTrace();
					return;
				}
				Log.d(LOG_TAG,"Start retrieve dir info");
    	    	task = new GetPathAndList(callback);
    	    	task.execute();
			}
		}

    }

    
    /**
     * Copies the socket stream byte by byte into the shared ring buffer. It stops for good at the
     * end of the stream or on the first stream or ring buffer error, including when the socket is
     * closed, and nothing here restarts it.
     */
    private class BTInputReader extends Thread {
        private InputStream mminput;
        private BluetoothSocket mmsocket; 
        private RingBuffer ringbuffer;

        public BTInputReader(BluetoothSocket socket, RingBuffer buffer) throws IOException {
        	mmsocket = socket;
        	ringbuffer = buffer;
			mminput = mmsocket.getInputStream();
        }
	 
	    public void run() {
        	int nread;
        	while (true) {
        		try {
        			// Each call returns one byte as 0..255, or -1 at end of stream.
        			nread = mminput.read();
        			if (nread < 0)
        				break;
        			ringbuffer.put(nread);
				} catch (IOException e) {
					Log.d(LOG_TAG, "ERROR.BTInputReader.Socket input stream error. "+e.getMessage());
					break;
				} catch (RingBufferException e) {
					Log.d(LOG_TAG, "ERROR.BTInputReader.Ring Buffer. "+e.getMessage());
					break;
				}
        	}
        }
    }

    /**
     * Acts only when the disconnected device's address matches this driver's device; it then
     * unregisters itself, drops the shared state and sends CONNECTION_LOST, after which this
     * driver must not be used for further operations.
     */
    private final BroadcastReceiver brreceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Log.d(LOG_TAG,"BT Device disconected...");
				BluetoothDevice disconnecteddev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(devinfo.device.getAddress().equals(disconnecteddev.getAddress())) {
					Log.d(LOG_TAG,"Close device tab...");
					context.unregisterReceiver(brreceiver);
					ringbuf = null;
					xtdr = null;
					devinfo = null;
					RootPath = null;
					CurPath = null;
					values = null; 
					if(mainCallbackHandler != null)
						mainCallbackHandler.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_CONNECTION_LOST, 50);
				}
			}
		}
	};
	
    
	/**
	 * Changes the device directory and rebuilds values from the new listing.
	 */
	private class TaskChangeDir extends AsyncTask<Void, Void, CurRet> {
		private final String name;
		private final Handler callback;

		public TaskChangeDir(Handler cback, String name) {
			callback = cback;
			this.name = name;
		}

		@Override
		protected CurRet doInBackground(Void... params) {
	    	CurRet ret;
	    	String correctname;
	    	// At the root the name is a display name: its index in rootnames picks the device
	    	// folder in roots, and activeMethod becomes that index plus 1, so display name 2 opens
	    	// roots[2] with activeMethod 3. Inside a folder, names such as ".." are sent
	    	// unchanged.
	    	if(!canChangeUp()) {
	    		activeMethod = (byte) rootnames.indexOf(name);
	    		correctname = roots.get(activeMethod);
	    		activeMethod++;
	    	} else
	    		correctname = name;
	    	try {
				REIS305_RS reis = new REIS305_RS(socket, ringbuf, 
						context.getResources());
		    	reis.changeDir(correctname);
		    	ret = new CurRet();
		    	ret.path = reis.getCurPath();
		    	ret.filelist = reis.getCurDirList();
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskChangeDir.IOException."+e.getMessage());
			} catch (RS_EXC exc) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskChangeDir.RS_EXC."+exc.getMessage());
			} catch (RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskChangeDir.RingBufferException."+e.getMessage());
			}
	    	return ret;
		}

		@Override
		protected void onPostExecute(CurRet result) {
			// A failed change is reported as access denied and leaves CurPath and values
			// untouched.
			if(result == null)
				callback.sendEmptyMessageDelayed(OnDiskDriverHandleListener.HMSG_DISK_DRIVER_ACCESS_DENIED, 50);
			else {
				values.clear();
	    		CurPath = result.path;
		    	// The listing is filtered to the root folders only when the new path equals the
		    	// recorded root.
		    	if(CurPath.compareTo(RootPath)==0) {
			    	for(FileListItemInfo fileinfo:result.filelist) {
			    		if(roots.contains(fileinfo.FileName)) {
			    			fileinfo.FileName = rootnames.get(roots.
			    					indexOf(fileinfo.FileName));
			    			values.add(fileinfo);
			    		}
			    	}
		    	} else
			    	values.addAll(result.filelist);
		    	callback.sendEmptyMessage(OnDiskDriverHandleListener.HMSG_DISK_DRIVER_FILE_SEARCH_COMPLITE);
			}
		}

    }

    
	/**
	 * Deletes a file from the current directory and refreshes values with the listing that
	 * follows.
	 */
	private class TaskDelFile extends AsyncTask<Void, Void, CurRet> {
    	private final String name;
    	private final Handler callback;
    	private final int    position;
    	
    	public TaskDelFile(Handler cback, String name, int pos) {
    		callback = cback;
    		this.name = name;
    		position = pos;
    	}

		@Override
		protected CurRet doInBackground(Void... arg0) {
	    	CurRet ret;
	    	try {
				REIS305_RS reis = new REIS305_RS(socket, ringbuf, 
						context.getResources());
	    		// A false result from the device is handled the same way as an exception and
	    		// produces the delete error message.
	    		if(reis.deleteFileFromCurDir(name + devFileExt.get(activeMethod))) {
			    	ret = new CurRet();
			    	ret.filelist = reis.getCurDirList();
	    		} else
	    			ret = null;
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskDelFile.IOException."+e.getMessage());
			} catch (RS_EXC exc) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskDelFile.RS_EXC."+exc.getMessage());
			} catch (RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskDelFile.RingBufferException."+e.getMessage());
			}
		    return ret;
		}

		@Override
		protected void onPostExecute(CurRet result) {
			if (result == null) 
		    	callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_DELETE_ERROR, 50);
			else {
				values.clear();
		    	if(CurPath.compareTo(RootPath)==0) {
			    	for(FileListItemInfo fileinfo:result.filelist) {
			    		if(roots.contains(fileinfo.FileName)) {
			    			fileinfo.FileName = rootnames.get(roots.
			    					indexOf(fileinfo.FileName));
			    			values.add(fileinfo);
			    		}
			    	}
		    	} else
			    	values.addAll(result.filelist);
		    	callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_FILE_DELETED);
			}
		}
    }

    
	/**
	 * Rereads the current directory listing without changing directory or CurPath.
	 */
	private class TaskUpdateDir extends AsyncTask<Void, Void, CurRet> {
		private final Handler callback;

    	public TaskUpdateDir(Handler cback) {
    		callback = cback;
    	}

		@Override
		protected CurRet doInBackground(Void... params) {
	    	CurRet ret;
	    	try {
				REIS305_RS reis = new REIS305_RS(socket, ringbuf, 
						context.getResources());
			    ret = new CurRet();
			    ret.filelist = reis.getCurDirList();
			} catch (IOException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskDelFile.IOException."+e.getMessage());
			} catch (RS_EXC exc) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskDelFile.RS_EXC."+exc.getMessage());
			} catch (RingBufferException e) {
				ret = null;
				Log.d(LOG_TAG,"ERROR.TaskDelFile.RingBufferException."+e.getMessage());
			}
			return ret;
		}

		@Override
		protected void onPostExecute(CurRet result) {
			if (result == null)
		    	callback.sendEmptyMessageDelayed(DeviceFileAccessListener.HMSG_DEV_UPDATE_DIR_ERROR, 50);
			else {
				values.clear();
		    	if(CurPath.compareTo(RootPath)==0) {
			    	for(FileListItemInfo fileinfo:result.filelist) {
			    		if(roots.contains(fileinfo.FileName)) {
			    			fileinfo.FileName = rootnames.get(roots.
			    					indexOf(fileinfo.FileName));
			    			values.add(fileinfo);
			    		}
			    	}
		    	} else
			    	values.addAll(result.filelist);
		    	callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_UPDATE_DIR_COMPLITE);
			}
		}
    }

	
	@Override
	public void setContext(Activity cfrom) {
		context = cfrom;
		res = context.getResources();
	}

	@Override
	public void register() {
		context.registerReceiver(brreceiver,new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
	}

	@Override
	public void unregister() {
    	context.unregisterReceiver(brreceiver);
	}

	@Override
	public void start() {
		context.registerReceiver(brreceiver,new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    	taskconnect = new ConnectBTDevice(mainCallbackHandler);
    	taskconnect.execute(devinfo.device);
		
	}

	@Override
	public int getDeviceId() {
		return xtdr==null?DeviceFileAccessListener.DEVICE_ID_UNKNOWN:xtdr.TDRType;
	}

	@Override
	public String getFileInfo() {
		if (xtdr == null)
			return null;
		java.util.Formatter frm = new java.util.Formatter();
		frm.format("%-15s %02d.%02d.%02d %02d:%02d\n", res.getString(R.string.txt_InfoCreateDate),
				xtdr.dateTime.date.Day,
				xtdr.dateTime.date.Month,
				xtdr.dateTime.date.Year+2000,
				xtdr.dateTime.time.Hour,
				xtdr.dateTime.time.Min);
		frm.format("%-15s %d.%d.%d\n", res.getString(R.string.txt_InfoVersionSW), 
				xtdr.VerHi,
				xtdr.VerLo,
				xtdr.VerBuild);
		if(xtdr.TDRType > 0) {
			String[] tdrs = res.getStringArray(R.array.arr_SupportDevices);
			frm.format("%-15s  %s\n", res.getString(R.string.txt_devicetype),
					tdrs[xtdr.TDRType]);
			Log.d(LOG_TAG,"getFile info. dev num="+xtdr.TDRType);
		} else
			frm.format("%-15s  %s\n", res.getString(R.string.txt_devicetype),
					res.getString(R.string.txt_unknown));
		// DocType counts from 1, so DocType 1 shows rootnames[0], matching activeMethod = folder
		// index + 1.
		if(xtdr.DocType >0) {
			frm.format("%-15s  %s\n", res.getString(R.string.txt_doctype), 
					rootnames.get(xtdr.DocType-1));
		} else
			frm.format("%-15s  %s\n", res.getString(R.string.txt_doctype),
					res.getString(R.string.txt_unknown));

			String res = frm.toString();
		frm.close();
		return res;
	}

	@Override
	public String getFileComment() {
		return xtdr==null?null:xtdr.comment;
	}

	@Override
	public XTDR getXTDR() {
		return xtdr;
	}

	@Override
	public void openFile(String name, int position, Handler callback) {
		Log.d(LOG_TAG,"openFile... "+name);
		// xtdr is cleared first so that getXTDR returns null until the new file has been read and
		// parsed.
		xtdr = null;
		try {
			if (callback == null)
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
			if (name == null)
				throw new FMDriverThrow(FMDriverThrow.MSG_FUNCTION_PARAM_NULL);
		task = new TaskGetFile(callback, name);
		task.execute();
		} catch(FMDriverThrow e) {
	    	// A missing name or callback is reported as NO_FILE, and only when a callback exists
	    	// to receive it.
	    	if(callback != null)
	    		callback.sendEmptyMessage(DeviceFileAccessListener.HMSG_DEV_FILE_ACCESS_NO_FILE);
			Log.d(LOG_TAG,"ERROR. openFile: "+e.getMessage());
		}
	}
	
	@Override
	public void updateDir(Handler callbackHandler) {
		Log.d(LOG_TAG,"Device deleteFile...");
		try {
			if (callbackHandler == null)
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);
		task = new TaskUpdateDir(callbackHandler);
		task.execute();
		} catch(FMDriverThrow e) {
			Log.d(LOG_TAG,"ERROR. saveFile: "+e.getMessage());
		}
	}

	@Override
	public void closeConnection() {
		// Only closes the socket; the socket field and the registered receiver are left as they
		// are.
		if(socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isAccessable() {
		return true;
	}

}
