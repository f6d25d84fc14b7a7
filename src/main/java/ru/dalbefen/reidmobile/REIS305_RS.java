/*
 * Runs a byte-level command protocol, through the REIS_RS base class and a Bluetooth socket, that
 * reads device capacity and identity and browses, uploads, downloads, creates and deletes entries
 * in the device's directory tree. Each public operation calls handShake, zeroes CheckSum, sends a
 * command byte (plus a 32-byte encoded name where needed) and the low byte of CheckSum, and
 * requires a 0 acknowledgement. It then zeroes CheckSum again, reads the reply and compares it
 * with the byte returned by getNoCRC, throwing RS_EXC on any mismatch. Because CheckSum and the
 * input buffer are shared object state, exchanges must not overlap on one instance.
 */
package ru.dalbefen.reidmobile;

import android.bluetooth.BluetoothSocket;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Formatter;

public class REIS305_RS extends REIS_RS {

	/**
	 * Names travel as fixed 32-byte fields, zero-padded on the right; directory headers start with
	 * a field of the same size.
	 */
	public static final int FILE_NAME_LEN = 32;
	/**
	 * Maximum number of path levels; with 33 bytes per level, the path reply is 16 * 33 = 528
	 * bytes.
	 */
	private static final int MAX_PATH_SIZE = 16;
	// Бит атрибута файла, обозначающий каталог
	private static final byte MYFFS_DIR = -128;
	/**
	 * Command codes, each sent as the first byte after handShake.
	 */
	private static final int RSCMD_ChDir = 112;
	private static final int RSCMD_CreateSubDirInCurDir = 117;
	private static final int RSCMD_DeleteFileFromCurDir = 116;
	private static final int RSCMD_GetCurDirList = 113;
	private static final int RSCMD_GetCurPath = 127;
	private static final int RSCMD_GetFileFromCurDir = 114;
	private static final int RSCMD_PutFileToCurDir = 115;


	/**
	 * Fixed 15-byte block read after the parameter block in getDevInfo; the whole block, including
	 * its own check bytes, must give 0 from CalcParamCS.
	 */
	public class Reis305BIOSTimePar {
		public static final int DATA_SIZE = 15;

		public byte[] buffer = new byte[DATA_SIZE];

		short CRC;

	}
	public class Reis305BIOSPar {
		public class DevDate {

			public short Day;
			public short Month;
			public short Year;

		}

		public static final int DATA_SIZE_OLD = 16;
		public static final int DATA_SIZE = 64;

		/**
		 * Holds the number of bytes actually read (DATA_SIZE_OLD or DATA_SIZE), and getDevInfo
		 * uses it to decide whether to checksum buffer.
		 */
		public int version;
		
		public byte[] buffer = new byte[DATA_SIZE];

		DevDate SaleDate = new DevDate();

		// Добавочная структура 64 байта, читаемая не в первую версию только
		String SerNum;
		short CRC;

		/**
		 * Takes the first 8 bytes of buffer as the serial number, decoded with the platform
		 * default charset; the return value is always false.
		 */
		public boolean parse() {

			ByteArrayInputStream inp = new ByteArrayInputStream(buffer);

			byte[] ser = new byte[8];
			try {
				inp.read(ser);
				SerNum = new String(ser);
				inp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}


			return false;
		}
				
	}

	public class MYFFS_FileHeader  {
	
		/**
		 * Layout of 46 bytes: a 32-byte name, then 14 bytes of attributes, length and timestamp,
		 * parsed below.
		 */
		byte[] buffer = new byte[46];
		
		

		String FileName;
		byte Attr;
		int FileLen;
		short ParentDir;

		CommonReid.FDateTime datetime;
		
		void parse() {

			try {
				// The name field is decoded in place with mode 0, the same mode used for the path
				// reply, before it is read as CP1251 text.
				Str_Decode.str_decode(buffer, 0);
				FileName = new String(buffer, 0, 32, "CP1251");
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			                                                    
			
			// Byte offsets from 32: reserved, attribute, 4-byte little-endian length, 2 skipped
			// bytes, then six timestamp bytes, for 14 in all.
			ByteBuffer bb = ByteBuffer.wrap(buffer, 32, 14);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			bb.get(); // Reserved
			Attr = bb.get();
			FileLen = bb.getInt();
			bb.getShort();
			
			CommonReid comr = CommonReid.getInstance();
			
			datetime = comr.createFDateTime();

			// секунды в младшем байте!
			datetime.time.Sec  =  bb.get();
			datetime.time.Min  =  bb.get();
			datetime.time.Hour =  bb.get();

			datetime.date.Day   =  bb.get();
			datetime.date.Month =  bb.get();
			datetime.date.Year  =  bb.get();
			
		}
		
	};
	
	/**
	 * Upload chunk size; each chunk must be acknowledged before the next one is sent.
	 */
	private static final int TEMP_COMM_BUF_SIZE = 512;
	
	
    /**
     * Конструктор
     * @param s Сокет
     */
    public REIS305_RS(BluetoothSocket s, RingBuffer in, Resources r) throws IOException {

    	super(s, in, r);

    }

	/**
	 * получение общего объема
	 */
	public int getDiskSize() throws IOException, RS_EXC, RingBuffer.RingBufferException {

		// Reply is 4 data bytes plus a checksum byte; the data is decoded as a little-endian int,
		// so bytes 00 10 00 00 give 4096.
		handShake();

		CheckSum = 0;

		Log.d(LOG_TAG, "RSCMD_GetMaxFreeSectors");
		put(RSCMD_GetMaxFreeSectors);
		put(CheckSum & 0xff);
		
		if(get(SMALL_TIMEOUT_MS) != 0) {
			// Нет ответа (таймаут)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		}
		
		CheckSum = 0;
		byte[] num = new byte[4];
		
		getMas(SMALL_TIMEOUT_MS, num);
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
		
		Log.d(LOG_TAG, "CRC = " + crc + "CheckSum = " + (CheckSum & 0xff));
		
		if((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}
		
		ByteBuffer bb = ByteBuffer.wrap(num);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return  bb.getInt();
		
	}

	/**
	 * получение свободного объема
	 */
	public int getFreeSize() throws IOException, RS_EXC, RingBuffer.RingBufferException {

		// Same exchange as getDiskSize with a different command; getDevInfo divides this value by
		// that one.
		handShake();

		CheckSum = 0;

		Log.d(LOG_TAG, "RSCMD_GetFreeSectFiles");
		put(RSCMD_GetFreeSectFiles);
		put(CheckSum & 0xff);
		
		if(get(SMALL_TIMEOUT_MS) != 0) {
			// Нет ответа (таймаут)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		}
		
		CheckSum = 0;
		byte[] num = new byte[4];
		
		getMas(SMALL_TIMEOUT_MS, num);
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
		
		Log.d(LOG_TAG, "CRC = " + crc + "CheckSum = " + (CheckSum & 0xff));
		
		if((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}
		
		ByteBuffer bb = ByteBuffer.wrap(num);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return  bb.getInt();
		
	}

    /**
     * Получение информации о устройстве
     * @return 0 - Код ошибки, 1 -  Ресурс ошибки, 2 - Параметры, 3 - Номер устройства и Строка информации о версии, 
     */
	public int getDevInfo(String[] tval) throws RS_EXC,IOException, RingBuffer.RingBufferException
    {

		Log.d(LOG_TAG, "R305.getDevInfo");

		// Сброс входного буфера
		mmInputBuffer.clear();
    	
		handShake();

		CheckSum = 0;

        // Запрос версии ТДР
		Log.d(LOG_TAG, "RSCMD_GetFullInfo");
		put(RSCMD_GetFullInfo);
		put(CheckSum & 0xff);
		
		if(get(SMALL_TIMEOUT_MS) != 0) {
			// Нет ответа (таймаут)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		}
		
		CheckSum = 0;
				    
		
		// Low byte of the version comes first; bytes 7 and 1 mean version 1.7.
		int TDR_VerLo = get(SMALL_TIMEOUT_MS);
		int TDR_VerHi = get(SMALL_TIMEOUT_MS);
		
		// Идентификатор ТДР - пропускаем
		get(SMALL_TIMEOUT_MS);
		get(SMALL_TIMEOUT_MS);
		
		Log.d(LOG_TAG, "Version: " + TDR_VerHi + "." +  TDR_VerLo) ;
		
		
		Reis305BIOSPar biosPar = new Reis305BIOSPar();

		// Читаем ответ в зависимости от версии ТДР
		if((TDR_VerHi > 1) || (TDR_VerHi == 1 && TDR_VerLo >= 8)) {
			// это версия 1.8 и 64-byte структура
			biosPar.version = Reis305BIOSPar.DATA_SIZE;
			getMas(SMALL_TIMEOUT_MS, biosPar.buffer);
			
		} else {
			// версия меньше 1.8 и 64-структура не читается
			biosPar.version = Reis305BIOSPar.DATA_SIZE_OLD;
			getMas(SMALL_TIMEOUT_MS, biosPar.buffer, Reis305BIOSPar.DATA_SIZE_OLD);
			
		}
				
		Reis305BIOSTimePar biosTimePar = new Reis305BIOSTimePar();		
		
		getMas(SMALL_TIMEOUT_MS, biosTimePar.buffer);
		
		// The trailing checksum covers the version, ID, parameter and time bytes read since
		// CheckSum was zeroed.
		int crc = getNoCRC(SMALL_TIMEOUT_MS);

		Log.d(LOG_TAG, "CRC = " + crc + "CheckSum = " + (CheckSum & 0xff));
		
		if((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}


		
		// Only the full 64-byte block carries its own checksum; the 16-byte form is not checked
		// here.
		if (biosPar.version == Reis305BIOSPar.DATA_SIZE) {
			if (CommonReid.CalcParamCS((byte) 0, biosPar.buffer, biosPar.buffer.length) != 0) {
				throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR, "Reis305BIOSPar");
			}	
		};					

		
		if (CommonReid.CalcParamCS((byte) 0, biosTimePar.buffer, biosTimePar.buffer.length) != 0) {
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR, "Reis305BIOSTimePar");
		}	
		
		// все ок - парсим 
		biosPar.parse();
		
		// отдаем номер
		tval[0] = biosPar.SerNum;

		// Each size call runs its own full exchange, so both must come after this reply is
		// completely read. For example, 250 free out of 1000 gives 25.00.
		float free =(float)getFreeSize() / (float)getDiskSize() * 100;
		
		// Формируем информацию о версии
		Formatter frm = new Formatter();
		
        frm.format("%-15s %d.%d\n",
        		res.getString(R.string.txt_versionTDR),
        		TDR_VerHi,TDR_VerLo);
        frm.format("%-15s%2.2f%%\n",
        		res.getString(R.string.txt_free_memory),
        		free);

        tval[1] = frm.toString();
		
        return DeviceFileAccessListener.DEVICE_ID_REIS305;

    }

    
	
	/**
	 * Returns true when the device's result byte is 0. A name is copied into a 32-byte field, so
	 * it may be at most 32 CP1251 bytes.
	 */
	public boolean changeDir(String name)
			throws IOException, RS_EXC, RingBuffer.RingBufferException {

		handShake();

		CheckSum = 0;

		Log.d(LOG_TAG, "RSCMD_ChDir");
		put(RSCMD_ChDir);

		byte[] bname = new byte[FILE_NAME_LEN];
		
		byte[] src =  name.getBytes("CP1251"); // windows1251
		for(int i = 0; i<src.length;i++) {
			bname[i] = src[i];
		}
		    
		// Here the whole padded field is encoded in mode 1; the other name-sending methods encode
		// only the name bytes before padding.
		Str_Decode.str_decode(bname, 1);
		
		putMas(bname);
		put(CheckSum & 0xff);

		if (get(SMALL_TIMEOUT_MS) != 0) {
			// Нет ответа (таймаут)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		}

		CheckSum = 0;

		int ret = get(SMALL_TIMEOUT_MS);
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);

		if ((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}
		
		return (ret == 0);
	
	}

	
	/**
	 * Reads the fixed 528-byte path block and returns the text up to the first NUL.
	 */
	public String getCurPath() throws IOException, RS_EXC, RingBuffer.RingBufferException {
		

		handShake();

		CheckSum = 0;

		Log.d(LOG_TAG, "RSCMD_GetCurPath");
		
		put(RSCMD_GetCurPath);
		put(CheckSum & 0xff);

		
		if(get(SMALL_TIMEOUT_MS) != 0) {
			// Нет ответа (таймаут)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		}
		
		CheckSum = 0;

		byte[] bytepath = new byte[MAX_PATH_SIZE * (FILE_NAME_LEN + 1)];
		
		getMas(SMALL_TIMEOUT_MS, bytepath);
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);

		if ((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}

		Str_Decode.str_decode(bytepath, 0);
		
		String s = new String(bytepath, "CP1251");
	    // The result is cut at the first NUL; the bytes after it are padding.
	    return s.substring(0, s.indexOf('\0'));
	}
	

	
	
	
	
	/**
	 * Reads 46-byte headers until one begins with a zero byte, and turns each into a display item;
	 * the checksum byte follows that terminating header.
	 */
	public ArrayList<FileListItemInfo> getCurDirList() throws IOException, RS_EXC, RingBuffer.RingBufferException {

		
		handShake();

		CheckSum = 0;

		Log.d(LOG_TAG, "RSCMD_GetCurDirList");
		
		put(RSCMD_GetCurDirList);
		put(CheckSum & 0xff);

		
		if(get(SMALL_TIMEOUT_MS) != 0) {
			// Нет ответа (таймаут)
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		}
		
		CheckSum = 0;
		
		// One header object is reused, and parse overwrites every field on each pass.
		MYFFS_FileHeader fileheader = new MYFFS_FileHeader();

        ArrayList<FileListItemInfo> set = new ArrayList<FileListItemInfo>();

		// Заголовки файлов идут подряд, список завершается заголовком с нулевым первым байтом
		do {
			getMas(SMALL_TIMEOUT_MS, fileheader.buffer);
			
			if(fileheader.buffer[0]!=0) {

				fileheader.parse();
				
				FileListItemInfo fileinfo = new FileListItemInfo();
				
				// A name that fills all 32 bytes has no NUL after it.
				int namelen = fileheader.FileName.indexOf('\0');
				fileinfo.FileName  = namelen < 0 ? fileheader.FileName : fileheader.FileName.substring(0, namelen);
				
				Log.d(LOG_TAG, "getCurDirList.FileName="+fileinfo.FileName);
				// Время и дату файла выводим в текстовом виде
				fileinfo.FileType  = ((fileheader.Attr & MYFFS_DIR) != 0? FileListItemInfo.FILE_TYPE_DIR : FileListItemInfo.FILE_TYPE_FILE);
				
				Formatter frm = new Formatter();
				String sizetxt;
				int fsize;
				if(fileinfo.FileType == FileListItemInfo.FILE_TYPE_FILE){
					// Drops a 3-character extension, so report.dat becomes report; a name without
					// a dot in that position is kept as is.
					if(fileinfo.FileName.length() >= 4 && fileinfo.FileName.charAt(fileinfo.FileName.length() - 4)=='.')
				   		fileinfo.FileName = fileinfo.FileName.substring(0, fileinfo.FileName.length() - 4);
					fsize = fileheader.FileLen;
					// Integer division truncates: 3500000 bytes shows as 3 MB and 5000 bytes as 4
					// KB.
					if(fsize >= 0x100000){
						sizetxt = res.getString(R.string.txt_byte_mb);
						fsize /= 0x100000;
					} else {
						if(fsize >= 1024){
							sizetxt = res.getString(R.string.txt_byte_kb);
							fsize /= 1024;
						} else {
							sizetxt = res.getString(R.string.txt_byte_b);
						}
					}
					// The year byte is an offset from 2000.
					frm.format("%02d.%02d.%02d %02d:%02d %d %s",
						fileheader.datetime.date.Day, fileheader.datetime.date.Month, fileheader.datetime.date.Year+2000,
						fileheader.datetime.time.Hour, fileheader.datetime.time.Min, fsize, sizetxt);
				}else{
					frm.format("%02d.%02d.%02d %02d:%02d",
							fileheader.datetime.date.Day, fileheader.datetime.date.Month, fileheader.datetime.date.Year+2000,
							fileheader.datetime.time.Hour, fileheader.datetime.time.Min);
				}

				fileinfo.datetime = frm.toString();
				frm.close();
				
				fileinfo.createDate = fileheader.datetime;

				set.add(fileinfo);
			}
		} while (fileheader.buffer[0] != 0);
		
		Log.d(LOG_TAG, "getCurDirList.Buffer reseived. wait crc");
		
		
		// Uses the long timeout because the device may take longer after a long listing.
		int crc = getNoCRC(LARGE_TIMEOUT_MS);

		Log.d(LOG_TAG, "CRC = " + crc + "CheckSum = " + (CheckSum & 0xff));

		if ((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}

		return set;		
	
	}

	/**
	 * Steps: the name is acknowledged, the device reports the create result, the 4-byte length is
	 * sent, data goes in 512-byte chunks each answered by 255, then a final 0 result and the
	 * checksum.
	 */
	public void putFileToCurDir(String name, byte[] data)
			throws IOException, RS_EXC, RingBuffer.RingBufferException {

		handShake();

		CheckSum = 0;

		Log.d(LOG_TAG, "RSCMD_PutFileToCurDir");
		put(RSCMD_PutFileToCurDir);

		byte[] bname = new byte[FILE_NAME_LEN];
		
		byte[] src =  name.getBytes("CP1251"); // windows1251
	    // The name bytes are encoded with mode 1 before they are copied into the zeroed 32-byte
	    // field.
	    Str_Decode.str_decode(src, 1);
		
		for(int i = 0; i<bname.length; i++)
			bname[i] = 0;
		
		for(int i = 0; i<src.length;i++) {
			bname[i] = src[i];
		}
		    
		
		putMas(bname);
		put(CheckSum & 0xff);
		
		// The middle timeout is used for the name acknowledgement, longer than in the other
		// commands.
		int crcret = get(MIDDLE_TIMEOUT_MS);
		
		if (crcret != 0) {
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" + crcret);
		}
		
			
		CheckSum = 0;

		
		// The create result may take time, so it gets the long timeout; the byte after it must be
		// 0.
		int filecreateret = get(LARGE_TIMEOUT_MS);
		int crcret1 = get(SMALL_TIMEOUT_MS);	
		if (crcret1 != 0) {
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" + crcret1);
		}
		
		if (filecreateret != 0) {
			throw new RS_EXC(RS_EXC.MSG_RS_FILE_WRITE, 
					"file create ret=" + filecreateret
				);
		}
			
		// The final checksum covers everything from the length field onward.
		CheckSum = 0;

		int fsize = data.length;
		
		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.putInt(fsize);
		
        putMas(bb.array());
        
        int sz;

        byte[] tempbuf = new byte[TEMP_COMM_BUF_SIZE];
        
        bb = ByteBuffer.wrap(data);
        
	    
	    Log.d(LOG_TAG, "Total send bytes=" + fsize);

	    int ret;
        
		// A 1300-byte array goes as 512, 512 and 276 bytes. Empty data sends length 0 and no
		// chunks.
		while( (fsize > 0) ) {

			sz = TEMP_COMM_BUF_SIZE;
			if(fsize < TEMP_COMM_BUF_SIZE) {
	    		sz = fsize;
	    	}

        	Log.d(LOG_TAG, "Get "+sz+ " bytes and send");

			bb.get(tempbuf, 0, sz);
			
			fsize -= sz;

			putMas(tempbuf, sz);
			
			// Ждём подтверждения приёма
			ret = get(MIDDLE_TIMEOUT_MS);
			
			

			// Any reply other than 255 aborts the upload with the byte that was received.
			if (ret != 255) {
				throw new RS_EXC(RS_EXC.MSG_RS_FILE_WRITE, "file write ret=" + ret);
			}
		}
		
		ret = get(SMALL_TIMEOUT_MS);			
		if (ret != 0) {
			throw new RS_EXC(RS_EXC.MSG_RS_FILE_WRITE, 
				"file write result ret=" + ret
			);
		}
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);

		if ((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}
		
	}
	
	/**
	 * Returns the file's bytes. The reply is a little-endian 4-byte length, that many bytes, then
	 * the checksum.
	 */
	public byte[] getFileFromCurDir(String name)
			throws IOException, RS_EXC, RingBuffer.RingBufferException {

		handShake();

		CheckSum = 0;

		Log.d(LOG_TAG, "RSCMD_GetFileFromCurDir");
		put(RSCMD_GetFileFromCurDir);

		
		byte[] bname = new byte[FILE_NAME_LEN];
		
		byte[] src =  name.getBytes("CP1251"); // windows1251
	    Str_Decode.str_decode(src, 1);
		
		for(int i = 0; i<bname.length; i++)
			bname[i] = 0;
		
		for(int i = 0; i<src.length;i++) {
			bname[i] = src[i];
		}
		    
		
		putMas(bname);
		put(CheckSum & 0xff);

		int crcret = get(SMALL_TIMEOUT_MS);
		if (crcret != 0) {
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" + crcret);
		}
		
		
		CheckSum = 0;
		
		byte [] buf = new byte[4];
		
		getMas(SMALL_TIMEOUT_MS, buf);
		
		
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		int filelen = bb.getInt();
		
		
		Log.d(LOG_TAG, "Open file size=" + filelen);

		// A negative length is rejected before anything is allocated.
		if (filelen < 0) {
			throw new RS_EXC(RS_EXC.MSG_RS_FILE_WRITE, "file size=" + filelen);
		}

		// Initial capacity is at most 512, so a large declared length does not allocate up front.
		ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(filelen, TEMP_COMM_BUF_SIZE));
		
		for(int i=0;i<filelen;i++) {
			int a = get(SMALL_TIMEOUT_MS);
			// Values above 127 map into the signed byte range, so 200 becomes -56; the (byte) cast
			// below gives the same result.
			if (a>127) {
				a = a-256;
			}
			data.write((byte)(a));
		}
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);

		
		if ((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}

		return data.toByteArray();
		
	}
	
	
	/**
	 * Returns true when the device's result byte is 0; the checksum is still read and checked
	 * first.
	 */
	public boolean createSubDirInCurDir(String name) throws IOException, RS_EXC, RingBuffer.RingBufferException {

		handShake();

		CheckSum = 0;

		Log.d(LOG_TAG, "RSCMD_CreateSubDirInCurDir");
		put(RSCMD_CreateSubDirInCurDir);

		boolean ret;
		byte[] bname = new byte[FILE_NAME_LEN];
		
		byte[] src =  name.getBytes("CP1251"); // windows1251
	    Str_Decode.str_decode(src, 1);
		
		for(int i = 0; i<bname.length; i++)
			bname[i] = 0;
		
		for(int i = 0; i<src.length;i++) {
			bname[i] = src[i];
		}
		    
		
		putMas(bname);
		put(CheckSum & 0xff);

		
		int crcret = get(SMALL_TIMEOUT_MS);
		if (crcret != 0) {
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" + crcret);
		}
		
		CheckSum = 0;
		
		ret = (get(SMALL_TIMEOUT_MS) == 0);
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);

		if ((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}

		return ret;
		
	}

	
	public boolean deleteFileFromCurDir(String name) throws IOException, RS_EXC, RingBuffer.RingBufferException {

		handShake();

		CheckSum = 0;

		Log.d(LOG_TAG, "RSCMD_DeleteFileFromCurDir");
		put(RSCMD_DeleteFileFromCurDir);

		boolean ret;
		byte[] bname = new byte[FILE_NAME_LEN];
		
		byte[] src =  name.getBytes("CP1251"); // windows1251
	    Str_Decode.str_decode(src, 1);
		
		for(int i = 0; i<bname.length; i++)
			bname[i] = 0;
		
		for(int i = 0; i<src.length;i++) {
			bname[i] = src[i];
		}
		    
		
		putMas(bname);
		put(CheckSum & 0xff);

		
		int crcret = get(SMALL_TIMEOUT_MS);
		if (crcret != 0) {
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR, "ret=" + crcret);
		}

		
		CheckSum = 0;
		
		// The long timeout gives the device time to remove the entry; 0 means success.
		ret = (get(LARGE_TIMEOUT_MS) != 0 ? false : true);
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);

		if ((CheckSum & 0xff) != crc) {
			// CRC не сошлась
			throw new RS_EXC(RS_EXC.MSG_RS_CRC_ERROR);
		}

		return ret;

	}	
}
