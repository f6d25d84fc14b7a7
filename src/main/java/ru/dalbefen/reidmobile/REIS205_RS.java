/*
 * Runs a byte-level command and reply protocol over the BluetoothSocket passed to the REIS_RS base
 * class. The protocol covers device information, disk and free size, the current path, the
 * directory listing, changing and creating directories, and uploading, downloading and deleting
 * files. Each public method calls handShake, zeroes the shared CheckSum, sends a command byte and
 * sometimes a 32-byte name, then sends the low checksum byte and requires a 0 confirmation. It
 * then zeroes CheckSum again, reads the reply and compares the low byte of CheckSum with a
 * trailing byte read by getNoCRC. The inner classes hold and decode the fixed-size blocks the
 * device returns.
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

public class REIS205_RS extends REIS_RS{
	public REIS205_RS(BluetoothSocket socket, RingBuffer buff, Resources r) throws IOException {
		super(socket,buff,r);
	}
	
	private static final int   RSCMD_GetFullInfo       =  2;
	private static final int   RSCMD_GetCurPath        = 127;
	private static final int   RSCMD_GetCurDirList     = 113;
	private static final int   RSCMD_GetFileFromCurDir = 114;
	private static final int   RSCMD_PutFileToCurDir   = 115;
	private static final int   RSCMD_CreateSubDirInCurDir = 117; 
	private static final int   RSCMD_ChDir                = 112;
	private static final int   RSCMD_DeleteFileFromCurDir = 116;
	/**
	 * Bit in a file header's Attr byte that marks a directory entry.
	 */
	private static final byte   MYFFS_DIR             = (byte) 0x80;  
	private static final int   TEMP_COMM_BUF_SIZE       = 512;
	private static final int   RSCMD_GetFreeSectFiles   =  63;
	private static final int   RSCMD_GetMaxFreeSectors  =  62;
	
	private static final int   MAX_PATH_SIZE            =  16;	
	/**
	 * 16 * 2 = 32 bytes. This is the fixed name field sent by the name-carrying commands and the
	 * first 32 bytes of each MYFFS_FileHeader; shorter names are zero-padded.
	 */
	public static final int    FILE_NAME_LEN           = MAX_PATH_SIZE * 2;

	
	
	/**
	 * Returns a 4-byte little-endian count read after the confirmation byte; for example, bytes 00
	 * 10 00 00 decode to 4096. getDevInfo divides getFreeSize by this value, so the two need only
	 * share a unit.
	 */
	public int getDiskSize() throws IOException, RS_EXC, RingBuffer.RingBufferException{
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_GetMaxFreeSectors"); 
		put(RSCMD_GetMaxFreeSectors);
		// The checksum sent is the low byte of CheckSum after the reset above, so the command byte
		// must be put after the reset.
		put(CheckSum & 0xff);
		if(get(SMALL_TIMEOUT_MS) != 0)
			throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		// Zeroed again so the reply check covers only the four reply bytes and not the command.
		CheckSum = 0;	
		byte [] num = new byte[4];
		
		getMas(SMALL_TIMEOUT_MS,num);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);		
		Log.d(LOG_TAG,"CRC = " + crc + "CheckSum = " + (CheckSum & 0xff));
		if ( (CheckSum & 0xff) != crc)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}
		ByteBuffer bb = ByteBuffer.wrap(num);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt();
	}
	
	
	
	/**
	 * Same exchange as getDiskSize with a different command byte.
	 */
	public int getFreeSize() throws IOException, RS_EXC, RingBuffer.RingBufferException{
		handShake();
		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_GetFreeSectFiles"); 
		put(RSCMD_GetFreeSectFiles);
		put(CheckSum & 0xff);
		if(get(SMALL_TIMEOUT_MS) != 0)
			throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);
		CheckSum = 0;	
		byte [] num = new byte[4];
		getMas(SMALL_TIMEOUT_MS,num);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);		
		Log.d(LOG_TAG,"CRC = " + crc + "CheckSum = " + (CheckSum & 0xff));
		if ( (CheckSum & 0xff) != crc)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}
		ByteBuffer bb = ByteBuffer.wrap(num);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getInt();
	}
	
	
	
	/**
	 * Fills tval[0] with the serial number and tval[1] with formatted text giving both version
	 * pairs and the free-space percentage.
	 */
	public int getDevInfo(String tval[]) throws RS_EXC, IOException, RingBuffer.RingBufferException{   
		Log.d(LOG_TAG,"getDevInfo");
		// Drops anything already buffered before the handshake starts this exchange.
		mmInputBuffer.clear();				
		handShake();		
		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_GetFullInfo"); 
		put(RSCMD_GetFullInfo);
		
		put(CheckSum & 0xff);
		if(get(SMALL_TIMEOUT_MS) != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR); 
		CheckSum = 0;
		int TDR_VerLo = get(SMALL_TIMEOUT_MS);
		int TDR_VerHi = get(SMALL_TIMEOUT_MS);
		int BRG_VerLo = get(SMALL_TIMEOUT_MS);
		int BRG_VerHi = get(SMALL_TIMEOUT_MS);		
		
		// The size of the BIOS parameter block depends on the TDR version
		Reis205BIOSPar biosPar = new  Reis205BIOSPar();
		// For example, TDR 1.9 or 2.0 reads all 64 bytes, 1.8 reads 35, and 1.7 or 0.x reads 32.
		// version records that length so later checks know how much of the 64-byte buffer holds
		// data.
		if( TDR_VerHi > 1 || (TDR_VerHi == 1 && TDR_VerLo >= 9)){
				getMas(SMALL_TIMEOUT_MS, biosPar.buffer);				
				biosPar.version = Reis205BIOSPar.DATA_SIZE ;
		}else if( TDR_VerHi == 1 && TDR_VerLo == 8 ){
				getMas(SMALL_TIMEOUT_MS, biosPar.buffer,Reis205BIOSPar.DATA_SIZE_V8);
				biosPar.version = Reis205BIOSPar.DATA_SIZE_V8 ;
		}else{			
				getMas(SMALL_TIMEOUT_MS, biosPar.buffer,Reis205BIOSPar.DATA_SIZE_LV8);
				biosPar.version = Reis205BIOSPar.DATA_SIZE_LV8 ;
		}
		
		Reis205BIOSTimePar biosTimePar = new Reis205BIOSTimePar(); 
		
		// The 32-byte time block always follows, whatever length the BIOS block had.
		getMas(SMALL_TIMEOUT_MS,biosTimePar.buffer);		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
		Log.d(LOG_TAG,"CRC = " + crc + "CheckSum = " + (CheckSum & 0xff));
		
		// Unlike the other methods, a running checksum of zero is also accepted here.
		if ( (CheckSum & 0xff) != crc &&  (CheckSum & 0xff) != 0)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}				
		
		// The block self-check applies only to the full 64-byte form: CalcParamCS over the whole
		// block must yield 0. The shorter forms skip it.
		if(biosPar.version == Reis205BIOSPar.DATA_SIZE && CommonReid.CalcParamCS((byte) 0, biosPar.buffer, biosPar.buffer.length) != 0){
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR,"Reis205BIOSPar" );
		}
		if(CommonReid.CalcParamCS((byte) 0, biosTimePar.buffer, biosTimePar.buffer.length) != 0){
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR,"Reis205BIOSTimePar" );
		}
		
		biosPar.parse();
		
		
		tval[0] =  biosPar.SerNum; 
		// getFreeSize and getDiskSize each run a complete exchange of their own after this one has
		// finished. For example, 250 free of 1000 gives 25.00.
		float free =  ((float)getFreeSize()/(float)getDiskSize())*100; 
		Formatter frm = new Formatter();
		// Each line is the label padded to 15 columns followed by the value, so versions 1 and 9
		// print as 1.9.
		frm.format("%-15s %d.%d\n", res.getString(R.string.txt_versionTDR),TDR_VerHi,TDR_VerLo);
		frm.format("%-15s %d.%d\n", res.getString(R.string.txt_versionBRG),BRG_VerHi,BRG_VerLo );
		frm.format("%-15s%2.2f%%\n", res.getString(R.string.txt_free_memory),free);
		tval[1] = frm.toString();
		// tval must hold at least two entries; the value returned is the device type.
		return DeviceFileAccessListener.DEVICE_ID_REIS205;
	};
	
	
	
	/**
	 * Reads a fixed 528-byte block and passes it through Str_Decode.str_decode with mode 0. It
	 * then decodes the block as CP1251 and keeps the text before the first zero character.
	 */
	public String 		getCurPath() throws IOException, RS_EXC, RingBuffer.RingBufferException{
		
		handShake();

		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_GetCurPath"); 
		put(RSCMD_GetCurPath);
		
		put(CheckSum & 0xff);
		if(get(SMALL_TIMEOUT_MS) != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);  
		CheckSum = 0;
		
		byte bytepath[] = new byte[528];
		getMas(SMALL_TIMEOUT_MS,bytepath);
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);
		if ( (CheckSum & 0xff) != crc)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}	
		
		Str_Decode.str_decode(bytepath,0);
		String s = new String(bytepath,"CP1251");
		
		
		return s.substring(0,s.indexOf(0));
	}
	
	/**
	 * Reads 46-byte headers one at a time into a single reused MYFFS_FileHeader and builds a
	 * FileListItemInfo for each. It stops at a header whose first byte is 0, and the closing
	 * checksum is read with the large timeout.
	 */
	public ArrayList<FileListItemInfo> 		getCurDirList()throws IOException, RS_EXC, RingBuffer.RingBufferException{
		
		handShake();

		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_GetCurDirList"); 
		put(RSCMD_GetCurDirList);
		
		put(CheckSum & 0xff);
		if(get(SMALL_TIMEOUT_MS) != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);  
		CheckSum = 0;
		MYFFS_FileHeader fileheader = new MYFFS_FileHeader();
		
		ArrayList<FileListItemInfo> set = new ArrayList<FileListItemInfo>();
		
		// Headers are received until one with an empty name arrives
		do{		
			getMas(SMALL_TIMEOUT_MS,fileheader.buffer);
			// A continue in a do-while jumps to the condition, which is false for this header. The
			// terminating header therefore ends the loop without being added to the list.
			if(fileheader.buffer[0] == 0)
				continue;
			fileheader.parse();
			FileListItemInfo fileinfo = new FileListItemInfo();
			// A name that fills all 32 bytes has no zero byte and is taken whole.
			fileinfo.FileName  = fileheader.FileName.indexOf(0) < 0 ? fileheader.FileName : fileheader.FileName.substring(0,fileheader.FileName.indexOf(0));
			Log.d(LOG_TAG,"getCurDirList.FileName="+fileinfo.FileName); 
			// High bit of Attr marks a directory
			fileinfo.FileType  = (fileheader.Attr & MYFFS_DIR) != 0 ? FileListItemInfo.FILE_TYPE_DIR : FileListItemInfo.FILE_TYPE_FILE;
			
			Formatter frm = new Formatter();
			
			if(fileinfo.FileType == FileListItemInfo.FILE_TYPE_FILE){
				int fsize = fileheader.FileLen;
				String sizetxt;
				// Sizes are shown in whole units using integer division. For example, 3,500,000
				// bytes becomes 3 with the MB label, 5,000 becomes 4 with KB, and 900 stays 900
				// with B.
				if(fsize >= 1024*1024 ){
					sizetxt = res.getString(R.string.txt_byte_mb); 
					fsize /= 1024*1024; 
					
				}else if(fsize >= 1024 ){
					sizetxt = res.getString(R.string.txt_byte_kb); 
					fsize /= 1024;
				}else
					sizetxt = res.getString(R.string.txt_byte_b); 			
				// The year byte is printed with 2000 added, so 24 prints as 2024. Directory
				// entries get the same date and time without a size.
				frm.format("%02d.%02d.%02d %02d:%02d %d %s",						
						fileheader.datetime.date.Day,
						fileheader.datetime.date.Month,
						fileheader.datetime.date.Year+2000,
						fileheader.datetime.time.Hour,
						fileheader.datetime.time.Min,
						fsize,sizetxt);
			}else{
			frm.format("%02d.%02d.%02d %02d:%02d",						
				fileheader.datetime.date.Day,
				fileheader.datetime.date.Month,
				fileheader.datetime.date.Year+2000,
				fileheader.datetime.time.Hour,
				fileheader.datetime.time.Min);	
			}
			fileinfo.datetime =  frm.toString(); 
					
			frm.close();
			fileinfo.createDate = fileheader.datetime;
			set.add(fileinfo);
			}while(fileheader.buffer[0] != 0);
				
		
		Log.d(LOG_TAG,"getCurDirList.Buffer reseived. wait crc"); 
		int crc = getNoCRC(LARGE_TIMEOUT_MS);
		Log.d(LOG_TAG,"CRC = " + crc + "CheckSum = " + (CheckSum & 0xff));
		if ( (CheckSum & 0xff) != crc)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}
		return set;
	}
	
	
	
	/**
	 * Sends the name in the 32-byte field and returns true only when the device's result byte is
	 * 0.
	 */
	public boolean changeDir( String name ) throws IOException, RS_EXC, RingBuffer.RingBufferException{
		handShake();

		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_ChDir"); 
		put(RSCMD_ChDir);
		
		byte bname[]= new byte [FILE_NAME_LEN];		
		byte[] src  = name.getBytes("CP1251");
		for (int i = 0; i < src.length; i++) {
			bname[i] = src[i];
		}
		// Here the whole zero-padded 32-byte field goes through str_decode. The other name
		// commands transform only the name bytes before padding.
		Str_Decode.str_decode(bname,1);	
		
		putMas(bname);
		
		put(CheckSum & 0xff);
		if(get(SMALL_TIMEOUT_MS) != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR);  
		CheckSum = 0;	

		
		int ret = get(SMALL_TIMEOUT_MS);
		int crc = getNoCRC(SMALL_TIMEOUT_MS);	
		if ( (CheckSum & 0xff) != crc)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}
		return ret != 0 ? false : true;
	}
	
	
	
	/**
	 * After the confirmation, the device sends a create result that must be 0 and then a second
	 * byte that must also be 0. The method then sends a 4-byte little-endian length followed by
	 * the data.
	 */
	public void putFileToCurDir( String name , byte[] data)  throws IOException, RS_EXC, RingBuffer.RingBufferException{
		handShake();

		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_PutFileToCurDir"); 
		put(RSCMD_PutFileToCurDir);
		
		byte bname[]= new byte [FILE_NAME_LEN];		
		byte[] src  = name.getBytes("CP1251");
		Str_Decode.str_decode(src,1);	
		for (int i = 0; i < bname.length; i++) 
			bname[i] = 0;
		for (int i = 0; i < src.length && i < bname.length; i++) 
			bname[i] = src[i];
			
		
		putMas(bname);
		
		put(CheckSum & 0xff);
		int crcret = get(MIDDLE_TIMEOUT_MS);
		if(crcret != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR,"ret="+ crcret);  
		CheckSum = 0;
		int filecreateret = get(LARGE_TIMEOUT_MS);	
		int crcret1 = get(SMALL_TIMEOUT_MS);
		if(crcret1 != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR,"ret="+ crcret1);  
		if(filecreateret != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_FILE_WRITE,"file create ret="+ filecreateret);
		
		// The final comparison covers what is exchanged from this reset on: the length, the data
		// blocks, their acknowledgements and the result byte.
		CheckSum = 0;
		int fsize = data.length;
		
		ByteBuffer bb = ByteBuffer.allocate(4);  
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(fsize);
		
		putMas(bb.array());		
		byte[] tempbuf = new byte[TEMP_COMM_BUF_SIZE];
		
		bb = ByteBuffer.wrap(data);
		Log.d(LOG_TAG,"Total send bytes=" + fsize);
		// Data goes in blocks of up to 512 bytes, each acknowledged with 0xff
		while (fsize > 0) {
			// For example, 1300 bytes go as blocks of 512, 512 and 276. An empty array sends only
			// a zero length and skips the loop.
			int sz = fsize < TEMP_COMM_BUF_SIZE ? fsize : TEMP_COMM_BUF_SIZE;  
			Log.d(LOG_TAG,"Get " + sz + " bytes and send");
			bb.get(tempbuf, 0, sz);
			fsize -= sz;
			putMas(tempbuf,sz);
				int ret = get(MIDDLE_TIMEOUT_MS);
				if(ret != 0xff){
					throw new  RS_EXC(RS_EXC.MSG_RS_FILE_WRITE,"file write ret="+ ret); 
				}
		}		
		
		// After the last block, a reply of 0 means the whole write succeeded.
		int ret = get(SMALL_TIMEOUT_MS);
		if(ret != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_FILE_WRITE,"file write result ret="+ ret);  
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);	
		if ( (CheckSum & 0xff) != crc)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}
	}
	
	
	
	/**
	 * After the confirmation, the device sends a 4-byte little-endian length, then that many
	 * single bytes, then the checksum byte. The bytes read are returned as the file's content.
	 */
	public byte[] getFileFromCurDir(String name)  throws IOException, RS_EXC, RingBuffer.RingBufferException{
		handShake();

		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_GetFileFromCurDir"); 
		put(RSCMD_GetFileFromCurDir);
		
		byte bname[]= new byte [FILE_NAME_LEN];		
		byte[] src  = name.getBytes("CP1251");
		Str_Decode.str_decode(src,1);	
		for (int i = 0; i < bname.length; i++) 
			bname[i] = 0;
		for (int i = 0; i < src.length; i++) 
			bname[i] = src[i];
		
		putMas(bname);
		
		put(CheckSum & 0xff);
		int crcret = get(SMALL_TIMEOUT_MS);
		if(crcret != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR,"ret="+ crcret);  
		CheckSum = 0;

		byte buf[] = new byte[4];
		getMas(SMALL_TIMEOUT_MS,buf);
		ByteBuffer bb = ByteBuffer.wrap(buf);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		int filelen = bb.getInt();
		
		Log.d(LOG_TAG,"Open file size=" + filelen);

		// A negative length, meaning the top bit of the fourth byte is set, is rejected before any
		// data is read. A length of 0 yields an empty array.
		if(filelen < 0)
			throw new  RS_EXC(RS_EXC.MSG_RS_FILE_WRITE,"file size="+ filelen);

		// The initial capacity is capped at 512, and the stream grows as bytes arrive.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(filelen, TEMP_COMM_BUF_SIZE));
		
		for( int i = 0; i < filelen; i++){
			int a = get(SMALL_TIMEOUT_MS);
			if(a > 127)
				a = a  - 256;
			out.write((byte)a);
		}
		byte data[] = out.toByteArray();
		
		int crc = getNoCRC(SMALL_TIMEOUT_MS);	
		if ( (CheckSum & 0xff) != crc)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}
		return data;
	}
	
	
	
	/**
	 * Returns true when the device's result byte is 0. A refused creation returns false rather
	 * than throwing, while checksum and confirmation failures throw RS_EXC.
	 */
	public boolean  createSubDirInCurDir(String name)  throws IOException, RS_EXC, RingBuffer.RingBufferException{
		handShake();

		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_CreateSubDirInCurDir"); 
		put(RSCMD_CreateSubDirInCurDir);
		
		byte bname[]= new byte [FILE_NAME_LEN];		
		byte[] src  = name.getBytes("CP1251");
		Str_Decode.str_decode(src,1);	
		for (int i = 0; i < bname.length; i++) 
			bname[i] = 0;
		for (int i = 0; i < src.length; i++) 
			bname[i] = src[i];
		
		putMas(bname);
		
		put(CheckSum & 0xff);
		int crcret = get(SMALL_TIMEOUT_MS);
		if(crcret != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR,"ret="+ crcret);  
		CheckSum = 0;

		boolean ret = get(SMALL_TIMEOUT_MS) == 0;

		int crc = getNoCRC(SMALL_TIMEOUT_MS);	
		if ( (CheckSum & 0xff) != crc)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}
		return ret;	
	}
	
	
	
	/**
	 * Same shape as createSubDirInCurDir, but the result byte is awaited with the large timeout.
	 * true means the reply was 0.
	 */
	public boolean deleteFileFromCurDir(String name)  throws IOException, RS_EXC, RingBuffer.RingBufferException{
		handShake();

		CheckSum = 0;
		Log.d(LOG_TAG,"RSCMD_DeleteFileFromCurDir"); 
		put(RSCMD_DeleteFileFromCurDir);
		
		byte bname[]= new byte [FILE_NAME_LEN];		
		byte[] src  = name.getBytes("CP1251");
		Str_Decode.str_decode(src,1);	
		for (int i = 0; i < bname.length; i++) 
			bname[i] = 0;
		for (int i = 0; i < src.length && i < bname.length; i++) 
			bname[i] = src[i];
		
		putMas(bname);
		
		put(CheckSum & 0xff);
		int crcret = get(SMALL_TIMEOUT_MS);
		if(crcret != 0)		
				throw new  RS_EXC(RS_EXC.MSG_RS_CRC_CONFIRM_ERROR,"ret="+ crcret);  
		CheckSum = 0;

		int ret = get(LARGE_TIMEOUT_MS);

		int crc = getNoCRC(SMALL_TIMEOUT_MS);	
		if ( (CheckSum & 0xff) != crc)
		{
			throw   new RS_EXC( RS_EXC.MSG_RS_CRC_ERROR );
		}
		return ret != 0 ? false : true;	
	}
	
	
	
	/**
	 * Holds the BIOS parameter block read by getDevInfo. buffer is always 64 bytes long, and
	 * version holds how many leading bytes were filled: 64, 35 or 32.
	 */
	public class Reis205BIOSPar {
		public static final int DATA_SIZE  = 64;
		public static final int DATA_SIZE_V8 = 35;
		public static final int DATA_SIZE_LV8 = 32;
		public int version;
		short CRC;
		public byte[] buffer = new byte[DATA_SIZE];
		public class DevDate{
			public short Day;
			public short Month;
			public short Year;
		};
		
		DevDate SaleDate = new DevDate();
		String SerNum;
		
		/**
		 * Only SerNum is set. It is decoded with the platform default charset, not with the CP1251
		 * used elsewhere in this class.
		 */
		public boolean parse(){
			ByteArrayInputStream inp = new ByteArrayInputStream(buffer);
			// Serial number is the first 8 bytes
			byte ser[] = new byte[8];
			try {
				inp.read(ser);
				SerNum = new String(ser);
				inp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}  
			
			return false;
		}
	 };
		
	/**
	 * Fixed 32-byte block read right after the BIOS block. getDevInfo only checks it with
	 * CalcParamCS and does not decode its contents.
	 */
	public class Reis205BIOSTimePar {
			public static final int   DATA_SIZE=32;
			short CRC;
			public byte[] buffer = new byte[DATA_SIZE];
	}; 
		
	/**
	 * One 46-byte directory entry: a 32-byte name, then 14 bytes of little-endian fields (1 + 1 +
	 * 4 + 2 + 3 + 3). getCurDirList reuses one instance for every entry, so parse must overwrite
	 * every field it reports.
	 */
	public class MYFFS_FileHeader {

		byte[]buffer = new  byte[46];
		String   FileName;
		byte   Attr;
		int 	 FileLen;
		short    ParentDir;
		CommonReid.FDateTime datetime;
		
		void parse(){
			try {
				// The mode-0 transform runs over all 46 bytes before the name is cut from the
				// first 32.
				Str_Decode.str_decode(buffer,0);				
			 	FileName = new String(buffer,0,32,"CP1251");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();			
			}
			
			// Layout after the name: reserved byte, Attr, FileLen, ParentDir, time, date
			ByteBuffer bb = ByteBuffer.wrap(buffer,32,14);
			bb.order(ByteOrder.LITTLE_ENDIAN);
			
			bb.get();
		    Attr = bb.get();
			FileLen = bb.getInt();  

			// Reads past the 2-byte ParentDir value without storing it.
			bb.getShort();	
			
			CommonReid comr = CommonReid.getInstance();
			
		    datetime = comr.createFDateTime();
		    // Time precedes date: seconds, minutes and hours, then day, month and year, one byte
		    // each.
		    datetime.time.Sec = bb.get();
			datetime.time.Min = bb.get();
			datetime.time.Hour = bb.get();
			
			datetime.date.Day = bb.get();
			datetime.date.Month = bb.get();
			datetime.date.Year = bb.get();
			
		}
	}

}
