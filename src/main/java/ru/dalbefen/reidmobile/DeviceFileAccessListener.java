/*
 * Sets the contract between the file system fragment and a device driver. Operations take a
 * Handler and answer later with one of the `HMSG` codes as the message's `what`. `getXTDR` and the
 * info getters are read after `FILE_OPENED` arrives. `getDeviceId` returns one of the `DEVICE_ID`
 * values.
 */
package ru.dalbefen.reidmobile;

import android.app.Activity;
import android.os.Handler;

public interface DeviceFileAccessListener {
	/**
	 * Message codes a driver posts; `DeviceFSFrag` reads `NO_FILE` and `FILE_READ_ERROR` together,
	 * by pending action.
	 */
	public static final int HMSG_DEV_FILE_ACCESS_NO_FILE				= 0;
	public static final int HMSG_DEV_FILE_ACCESS_FILE_OPENED			= 1;
	public static final int HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR		= 2;
	public static final int HMSG_DEV_FILE_ACCESS_DATA_RETRIEVED_DEVICE	= 3;
	public static final int HMSG_DEV_FILE_ACCESS_CONNECTION_LOST		= 4;
	public static final int HMSG_DEV_FILE_ACCESS_FILE_SAVED				= 5;
	public static final int HMSG_DEV_FILE_ACCESS_FILE_WRITE_ERROR		= 6;
	public static final int HMSG_DEV_FILE_ACCESS_FILE_DELETED			= 7;
	public static final int HMSG_DEV_FILE_ACCESS_DELETE_ERROR			= 8;
	public static final int HMSG_DEV_UPDATE_DIR_COMPLITE				= 9;
	public static final int HMSG_DEV_UPDATE_DIR_ERROR					= 10;
	
	/**
	 * `DeviceFSFrag` compares `getDeviceId` with `DEVICE_ID_REIS205` to allow cable table and
	 * `BRG` previews.
	 */
	public static final int DEVICE_ID_UNKNOWN = 0;
	public static final int DEVICE_ID_REIS105 = 1;
	public static final int DEVICE_ID_REIS205 = 2;
	public static final int DEVICE_ID_REIS305 = 3;
	public static final int DEVICE_ID_REIS50 = 4;
	public static final int DEVICE_ID_REIS45 = 5;

	void setContext(Activity contextFile);
	void start();
	int getDeviceId();

	/**
	 * DeviceFSFrag calls register from onAttach, and unregister from onDetach and after a failed
	 * connect.
	 */
	void register();
	void unregister();
	
	/**
	 * Each operation replies asynchronously on `answersToHandler` with a success or error code.
	 */
	void updateDir(Handler answersToHandler);
	void saveFile(XTDR xtdr, Handler answersToHandler, int index);
	void openFile(String filename, int DirCell, Handler answersToHandler);
	void deleteFile(String filename, Handler answersToHandler, int index);
	void closeConnection();

	String getFileName();
	String getFileComment();
	String getFileInfo();
	XTDR getXTDR();
}
