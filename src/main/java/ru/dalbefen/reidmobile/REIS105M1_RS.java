/*
 * Talks to the instrument over the base class's stream, one request-reply exchange per public
 * method: listing, reading, writing and deleting files in the current directory, reading and
 * writing a table, reading disk and free size, and gathering device info. Every exchange keeps one
 * order: handShake, reset CheckSum, send the command code, any parameters and the low byte of the
 * checksum, then expect a zero confirmation byte. CheckSum is then reset again, the payload is
 * read, and a final byte read with getNoCRC must equal the low byte of the checksum gathered over
 * that payload. All exchanges share CheckSum and the stream, so they must not overlap. Nested
 * classes parse fixed-size records out of received buffers.
 */
package ru.dalbefen.reidmobile;

import android.bluetooth.BluetoothSocket;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Formatter;

public class REIS105M1_RS extends REIS_RS {
	/**
	 * Fixed width of a name, both in a root-table record and in a put request.
	 */
	public static final int 	FILE_NAME_LEN		= 14;
	public static final int 	MaxRootTableSize	= 240;
	public static final int 	UKOR_NAME_LEN		= FILE_NAME_LEN;
	/**
	 * Each record is a name followed by one sector byte and one size byte.
	 */
	private static final int 	UKOR_ITEM_SIZE		= FILE_NAME_LEN + 2;
	public static final int 	MaxUkorTableSize	= 64;

	
	private static final int 	RSCMD_GetSysSector		= 16;
	private static final int 	RSCMD_GetBIOSVersion	= 129;
	private static final int 	RSCMD_GetRootTable		= 48;
	private static final int 	RSCMD_GetUkorTable		= 64;
	private static final int 	RSCMD_PutUkorTable		= 65;
	private static final int 	RSCMD_GetFileFromCurDir	= 49;
	private static final int 	RSCMD_PutFileToCurDir	= 50;
	private static final int 	RSCMD_DeleteFileFromCurDir	= 51;

	public REIS105M1_RS(BluetoothSocket socket, RingBuffer buffer, Resources r) throws IOException {
		super(socket, buffer, r);
	}

	/**
	 * Returns one entry per record, with FileIndex numbered from 0 in arrival order;
	 * getFileFromCurDir and deleteFileFromCurDir send that index back.
	 */
	public ArrayList<FileListItemInfo> getCurDirList() throws IOException, RS_EXC, RingBuffer.RingBufferException {
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_GetRootTable");
		put(RSCMD_GetRootTable);
		put(CheckSum&0xFF);
		short FileCnt;
		// Any non-zero confirmation means the device rejected the request checksum.
		if (get(SMALL_TIMEOUT_MS)!=0)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		CheckSum = 0;
		// One byte gives the record count; each record is then read as UKOR_ITEM_SIZE bytes.
		FileCnt = (short)get(SMALL_TIMEOUT_MS);

		ArrayList<FileListItemInfo> set = new ArrayList<FileListItemInfo>();
		// One record object is reused: getMas refills its buffer on every pass before parse runs.
		SRootTableItem tableItem = new SRootTableItem();
		short findex = 0;
		for(short i =  FileCnt; i > 0; i--) {
			getMas(SMALL_TIMEOUT_MS, tableItem.buffer);
			tableItem.parse();
			FileListItemInfo fileinfo = new FileListItemInfo();
			fileinfo.FileIndex = findex++;
			fileinfo.FileName = new String(tableItem.Name);
			Log.d(LOG_TAG, "getCurDirList.FileName="+fileinfo.FileName);
			fileinfo.FileType = FileListItemInfo.FILE_TYPE_FILE;
			CommonReid.FDateTime datetime = CommonReid.getInstance().createFDateTime();
			datetime.date.Day = 2;
			datetime.date.Month = 10;
			datetime.date.Year = 2014-2000;
			datetime.time.Hour = 10;
			datetime.time.Min = 11;
			datetime.time.Sec = 12;
			fileinfo.createDate = datetime;
			Formatter frm = new Formatter();
			String sizetxt;
			// The size comes in 256-byte units; for example FSize 200 gives 51200 bytes, which is
			// at least 1024 and is shown as 50 with the kilobyte label.
			int fsize = tableItem.FSize*256;
			if (fsize >= 1024*1024) {
				sizetxt = res.getString(R.string.txt_byte_mb);
				fsize /= 1024*1024;
			}
				
			else if (fsize >= 1024) {
				sizetxt = res.getString(R.string.txt_byte_kb);
				fsize /= 1024;
			}
			else
				sizetxt = res.getString(R.string.txt_byte_b);
				
			frm.format("%02d.%02d.%02d %02d:%02d %d %s", 
					datetime.date.Day, datetime.date.Month, datetime.date.Year+2000, datetime.time.Hour, datetime.time.Min, 
					fsize, sizetxt);
			fileinfo.datetime = frm.toString();
			frm.close();
			set.add(fileinfo);
		}
		Log.d(LOG_TAG, "getCurDirList.Buffer reseived. wait crc");
		// Read without adding to the checksum, then compared with the sum gathered over the count
		// and all records.
		int crc = getNoCRC(LARGE_TIMEOUT_MS);
        Log.d(LOG_TAG, "CRC = " + crc + "CheckSum = " + (CheckSum & 0xFF));
	    if ((CheckSum & 0xFF) != crc)
	        throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);

	    return set;
	}

	public boolean deleteFileFromCurDir(short index) throws IOException, RS_EXC, RingBuffer.RingBufferException {
		// Only the low byte of the index is sent.
		if (index > MaxRootTableSize)
			throw new RS_EXC(RS_EXC.MSG_RS_WRANG_PARAMS);
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_DeleteFileFromCurDir");
		put(RSCMD_DeleteFileFromCurDir);
		put(index&0xFF);
		put(CheckSum&0xFF);
		int ret;
		int crcret;
		if ((crcret = get(SMALL_TIMEOUT_MS))!=0) {
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" +crcret);
		}
		CheckSum = 0;
		// The device's result byte; zero means the file was deleted and is returned as true.
		ret = get(LARGE_TIMEOUT_MS);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
	    if ((CheckSum & 0xFF) != crc)
	        throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);

	    return ret==0;
	}

	public void putFileToCurDir(String name, byte[] data) throws IOException, RS_EXC, RingBuffer.RingBufferException {
		int i;
		byte bname[] = new byte[FILE_NAME_LEN];
		// Encodes with a single-byte charset so each character fills one byte of the fixed-width
		// field.
		byte src[] = name.getBytes("CP1251");
		Str_Decode.str_decode(src, 1);
		// Padding with spaces matches the trailing spaces SRootTableItem.parse strips; for example
		// "AB" is sent as A, B and twelve spaces.
		for(i = 0; i < bname.length; i++)
			bname[i] = (byte)' ';

		// Copying stops at 14 bytes or at a zero byte, whichever comes first, so longer names are
		// cut.
		for(i = 0; i < src.length && i < bname.length; i++)	{
			if (src[i] == 0)
				break;
			bname[i] = src[i];
		}

		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_PutFileToCurDir");
		put(RSCMD_PutFileToCurDir);
		putMas(bname);
		// The data follows the name directly; no length is sent in this request.
		putMas(data);
		put(CheckSum&0xFF);

		int ret;
		int crcret;
		if ((crcret = get(4000))!=0)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" +crcret);
		CheckSum = 0;
		// Any non-zero write result throws before the trailing checksum byte is read.
		ret = get(LONG_TIMEOUT_MS);
		if ( ret != 0)
			throw new RS_EXC(RS_EXC.MSG_RS_FILE_WRITE, "file write result ret=" +ret);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
		if ((CheckSum & 0xFF) != crc)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
	}

	public byte[] getFileFromCurDir(short index) throws IOException, RS_EXC, RingBuffer.RingBufferException {
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_GetFileFromCurDir");
		put(RSCMD_GetFileFromCurDir);
		put(index&0xFF);
		put(CheckSum&0xFF);
		int WaveSize;
		short OverSample;
		int crcret;
		if ((crcret = get(SMALL_TIMEOUT_MS))!=0) {
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" +crcret);
		}
		CheckSum = 0;
		// The reply starts with a 128-byte header whose byte at offset 64 sets the wave length.
		byte[] rfgparam = new byte[128];
		getMas(MIDDLE_TIMEOUT_MS, rfgparam);
		ByteBuffer bb = ByteBuffer.wrap(rfgparam).order(ByteOrder.BIG_ENDIAN);
		bb.position(64);
		OverSample = (short)(bb.get()&0xFF);
		// Keeps the shift at most 30 so the size stays a positive int.
		if (OverSample + 6 + 1 > Integer.SIZE - 2)
			throw new RS_EXC(RS_EXC.MSG_RS_WRANG_PARAMS, "OverSample=" +OverSample);
		// Addition binds tighter than the shift, so this is 1 << (OverSample + 7); OverSample 3
		// gives 1024 wave bytes and a 1152-byte result.
		WaveSize = (1 << OverSample + 6 + 1);
		Log.d(LOG_TAG, "OverSample= " +OverSample +", WaveSize= " +WaveSize );
		byte[] waveData = new byte[WaveSize];
		getMas(MIDDLE_TIMEOUT_MS, waveData);
		// Header first, then wave data, sized exactly so the backing array holds nothing else.
		ByteBuffer data = ByteBuffer.allocate(WaveSize + 128).order(ByteOrder.BIG_ENDIAN);
		data.position(0);
		data.put(rfgparam).put(waveData);

		int crc = getNoCRC(SMALL_TIMEOUT_MS);
		if ((CheckSum & 0xFF) != crc)
		        throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);

		return data.array().clone();
	}

	public byte[] getUkorTable() throws IOException, RS_EXC, RingBuffer.RingBufferException {
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_GetUkorTable");
		put(RSCMD_GetUkorTable);
		put(CheckSum&0xFF);
		short ItemCnt;
		int crcret;
		if ((crcret = get(SMALL_TIMEOUT_MS))!=0)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" +crcret);
		CheckSum = 0;

		// ItemCnt items of 16 bytes follow; 3 items make a 48-byte buffer, and a count of 0 gives
		// an empty array.
		ItemCnt = (short)(get(MIDDLE_TIMEOUT_MS)&0xFF);
		byte buf[] = new byte[ItemCnt * UKOR_ITEM_SIZE];
		getMas(MIDDLE_TIMEOUT_MS, buf);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
	    if ((CheckSum & 0xFF) != crc)
	        throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);

	    return buf;
	}

	public void putUkorTable(byte[] data) throws IOException, RS_EXC, RingBuffer.RingBufferException {
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_PutUkorTable");
		put(RSCMD_PutUkorTable);
		// The caller supplies the whole table already laid out; no count byte is added here.
		putMas(data);
		put(CheckSum&0xFF);

		int ret;
		int crcret;
		if ((crcret = get(MIDDLE_TIMEOUT_MS))!=0)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" +crcret);
		CheckSum = 0;
		ret = get(SMALL_TIMEOUT_MS);
		if ( ret != 0)
			throw new RS_EXC(RS_EXC.MSG_RS_FILE_WRITE, "file write result ret=" +ret);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
		if ((CheckSum & 0xFF) != crc)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
	}

	/**
	 * The reply is one byte counting 256-byte units, so the result ranges from 0 to 65280.
	 */
	public int getDiskSize() throws IOException, RS_EXC, RingBuffer.RingBufferException {
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_GetMaxFreeSectors");
		put(RSCMD_GetMaxFreeSectors);
		put(CheckSum&0xFF);
		short num;
		if (get(SMALL_TIMEOUT_MS)!=0)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		CheckSum = 0;
		num = (short)(get(SMALL_TIMEOUT_MS) & 0xFF);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);

		Log.d(LOG_TAG, "CRC = " + crc + "CheckSum = " + (CheckSum & 0xFF));
	    if ((CheckSum & 0xFF) != crc)
	        throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);

	    // For example a reply byte of 40 gives 10240.
	    return 256*num;
	}
	/**
	 * Uses the same one-byte, 256-unit encoding as getDiskSize.
	 */
	public int getFreeSize() throws IOException, RS_EXC, RingBuffer.RingBufferException {
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_GetFreeSectFiles");
		put(RSCMD_GetFreeSectFiles);
		put(CheckSum&0xFF);
		short num;
		if (get(SMALL_TIMEOUT_MS)!=0)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		CheckSum = 0;
		num = (short)(get(SMALL_TIMEOUT_MS) & 0xFF);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);

		Log.d(LOG_TAG, "CRC = " + crc + "CheckSum = " + (CheckSum & 0xFF));
	    if ((CheckSum & 0xFF) != crc)
	        throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);

	    return 256*num;
	}
	/**
	 * Versions needs at least two slots; the first byte received goes to index 1, the second to
	 * index 0.
	 */
	private void getBIOSVersion(int[] Versions) throws IOException, RS_EXC, RingBuffer.RingBufferException {
		Log.d(LOG_TAG, "getTDRVersion");
		if (Versions == null || Versions.length < 2)
			throw new RS_EXC(RS_EXC.MSG_RS_WRANG_PARAMS);
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_GetBIOSVersion");
		put(RSCMD_GetBIOSVersion);
		put(CheckSum&0xFF);
		if (get(SMALL_TIMEOUT_MS)!=0)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		CheckSum = 0;
		
		Versions[1] = get(SMALL_TIMEOUT_MS);
		Versions[0] = get(SMALL_TIMEOUT_MS);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
		Log.d(LOG_TAG, "CRC = " + crc + "CheckSum = " +CheckSum);
	    if ((CheckSum & 0xFF) != crc)
	        throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
	}
	
	
	private byte[] getSysSector() throws IOException, RS_EXC, RingBuffer.RingBufferException {
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG, "RSCMD_GetSysSector");
		put(RSCMD_GetSysSector);
		put(CheckSum&0xFF);
		if (get(SMALL_TIMEOUT_MS)!=0)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		// The sector reply is a fixed 256 bytes.
		byte[] buf = new byte[256];
		CheckSum = 0;
		getMas(MIDDLE_TIMEOUT_MS, buf);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
		Log.d(LOG_TAG, "CRC = " + crc + "CheckSum = " + CheckSum);
	    if ((CheckSum & 0xFF) != crc)
	        throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);

	    return buf;
	}

	/**
	 * tval needs two slots: the serial goes to tval[0] and a text of versions and free memory to
	 * tval[1]. Both stay untouched when the first BIOS byte received is 0. The return value is
	 * always DEVICE_ID_REIS105.
	 */
	public int getDevInfo(String[] tval) throws RS_EXC, IOException, RingBuffer.RingBufferException {
		Log.d(LOG_TAG, "getDevInfo");
		int TDR_Ver[] = new int[2];
		int BIOS_Ver[] = new int[2];
		// Drops bytes still queued from earlier traffic before the first exchange starts.
		mmInputBuffer.clear();
		getBIOSVersion(BIOS_Ver);
		getTDRVersion(TDR_Ver);
		if (BIOS_Ver[1] != 0) {
			SysParams sysParams = new SysParams();
			sysParams.buffer = getSysSector();
			sysParams.parse();
			tval[0] = new String(sysParams.Serial);
			// Free space as a percentage of disk size; 10240 free of 40960 gives 25.00. A zero
			// disk size yields a non-finite float, not an exception.
			float free = (float)getFreeSize()/(float)getDiskSize()*100;
			Formatter frm = new Formatter();
			frm.format("%-15s %d.%d\n", res.getString(R.string.txt_versionTDR), 
					TDR_Ver[0], TDR_Ver[1]);
			frm.format("%-15s %d.%d\n", res.getString(R.string.txt_versionBIOS), 
					BIOS_Ver[1], BIOS_Ver[0]);
			frm.format("%-15s%2.2f%%\n", res.getString(R.string.txt_free_memory), 
					free);
			tval[1] = frm.toString();
		}
		return DeviceFileAccessListener.DEVICE_ID_REIS105;
	}
	
	/**
	 * Reads the device serial out of the 256-byte system sector.
	 */
	private class SysParams {
		private static final int THIS_SIZE = 256;
		byte[] buffer;
		String Serial;
		void parse() {
			if (buffer == null)
				return;
			ByteBuffer bb = ByteBuffer.wrap(buffer);
			((Buffer)bb).position(16);
			byte[] serialBytes = new byte[6];
			bb.get(serialBytes);
			try {
				Serial = new String(serialBytes, "CP1251");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	private class BootParams {
		private static final int THIS_SIZE = 256;
		byte[] buffer;
	
		void parse() {
			if (buffer == null)
				return;
		}
	}
	
	/**
	 * One root-table record: name in bytes 0 to 13, then a sector byte and a size byte.
	 */
	public class SRootTableItem {
		public String	Name	;
		public short	FSect	;
		public short	FSize	;

		byte[] buffer = new byte[UKOR_ITEM_SIZE];
	
		/**
		 * Overwrites trailing spaces with zeros and then decodes the name; this changes buffer in
		 * place, so it must be refilled before the next call.
		 */
		void parse() {
			int i;
			try { 
				// trailing spaces of the name are cut off
				for(i = FILE_NAME_LEN - 1; i >= 0; i--) 
					if (buffer[i] == ' ')
						buffer[i] = 0;
					else
						break;

				// The length that str_decode returns for the first 14 bytes bounds the decoded
				// name.
				Name = new String(buffer, 0, Str_Decode.str_decode(buffer, 0, buffer.length-2, 0), "CP1251");

				// The two bytes are read one at a time as unsigned values, so byte order has no
				// effect.
				ByteBuffer bb = ByteBuffer.wrap(buffer, buffer.length-2, 2).order(ByteOrder.LITTLE_ENDIAN);
				FSect = (short)(bb.get()&0xFF);
				FSize = (short)(bb.get()&0xFF);
				

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}			
		}
	}

}
