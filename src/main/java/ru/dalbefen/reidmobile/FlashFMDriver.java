/*
 * Exposes a folder on external storage as a document store: it lists subfolders and files with
 * chosen suffixes, moves between folders, and opens, saves and deletes device documents. CurPath
 * and the values list are shared state. Each navigation, save or delete rewrites them and then
 * reports to the caller's Handler with a message delayed by 50 ms, using constants inherited from
 * the two listener interfaces. openFile reads either gzip-compressed JSON or a checksummed binary
 * format into the xtdr field, which the getters then read. Errors are logged and turned into
 * Handler messages rather than thrown to the caller.
 */
package ru.dalbefen.reidmobile;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class FlashFMDriver implements OnDiskDriverHandleListener, DeviceFileAccessListener  {

	final static String LOG_TAG = "myLogs";

	/**
	 * Keeps every subdirectory, and keeps a file only when its name ends with one of the given
	 * suffixes. The suffix test is case-sensitive, so a lower-case suffix does not match the same
	 * name in upper case.
	 */
	private class FileFilter implements FilenameFilter {
		private final String[] fileext;
		
		public FileFilter(String[] exts){
			fileext = exts;
		}
		
		
		@Override
		public boolean accept(File dir, String filename) {
			boolean ret = true;
			// Rebuilds the full path so the file system can be asked whether the entry is a
			// folder; folders always pass, so navigation can reach them whatever their names.
			File f = new File(dir.getAbsolutePath()+"/"+filename);
			if (f.isDirectory()){
				return ret;
			}
			for(int i=0; i<fileext.length; i++){
				if (filename.endsWith(fileext[i])){
					return ret;
				}
			}
			return false;
		}
		
	}
	
	/**
	 * Set only by setContext; the constructor takes its resources straight from its argument
	 * instead.
	 */
	private Activity context;
	/**
	 * The file-system root, not the app folder; CurPath equal to it is the stop point for
	 * changeDirUp and canChangeUp.
	 */
	private final String RootPath = new String("/");
	/**
	 * Absolute path of the folder being shown; it stays empty when storage was not mounted at
	 * construction.
	 */
	private String CurPath;
	/**
	 * Listing of CurPath, cleared and refilled in place by each navigation, save and delete, and
	 * handed out by reference, so holders see it change.
	 */
	private ArrayList<FileListItemInfo> values = new ArrayList<FileListItemInfo>();
	/**
	 * Becomes true only once the app folder exists or has been created.
	 */
	private boolean FlashIsAccessable;
	/**
	 * Document loaded by the last openFile; it is null before any open and after any failed one.
	 */
	private XTDR xtdr;
	Resources res;
	/**
	 * Document-type labels indexed by DocType, used by getFileInfo.
	 */
	private String[] alldoctypes;
	private String[] extensions;
	/**
	 * Suffixes appended to saved file names, indexed by DocType.
	 */
	private String[] saveextensions;
	


	/**
	 * Resolves the app folder under external storage, creates it if needed and fills values with
	 * its first listing. No Handler exists here, so failures are only logged and leave
	 * isAccessable false.
	 */
	public FlashFMDriver(Activity cntx) {
		res = cntx.getResources();
		alldoctypes = res.getStringArray(R.array.txt_all_doc_types);
		extensions = res.getStringArray(R.array.txt_file_extensions);		
		saveextensions = res.getStringArray(R.array.txt_save_extensions);				
		FlashIsAccessable = false;
		CurPath = new String("");
		try {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				CurPath = Environment.getExternalStorageDirectory().getAbsolutePath() + 
							"/" + cntx.getString(R.string.txt_FlashRootDir);
				File curdir = new File(CurPath);
				// mkdirs returns false when the folder already exists, so failure is reported only
				// when the path is still not a folder afterwards.
				if (!curdir.mkdirs() && !curdir.isDirectory()){
					throw new FMDriverThrow(FMDriverThrow.MSG_ROOT_DIR_CANNT_BE_CREATED);
				}
				FlashIsAccessable = true;
				// list returns null on an I/O error, and the listing then stays empty.
				String[] dirs = curdir.list(new FileFilter(extensions));
				if (dirs != null){
					for(int i=0; i<dirs.length; i++){
						FileListItemInfo fileinfo = new FileListItemInfo();
						File curfile = new File(CurPath+"/"+dirs[i]);
						fileinfo.FileName = dirs[i];
						fileinfo.FileType = curfile.isDirectory() ? FileListItemInfo.FILE_TYPE_DIR : FileListItemInfo.FILE_TYPE_FILE;
						Formatter frm = new Formatter();
						if (fileinfo.FileType == FileListItemInfo.FILE_TYPE_FILE) {
							String filesize = res.getString(R.string.txt_byte_b);
							long siz = curfile.length();
							// Sizes drop to whole units by integer division. For example,
							// 5,000,000 bytes is at least 1,048,576, so it shows as 4 with the
							// megabyte label; 3,000 bytes shows as 2 kilobytes; 500 bytes stays in
							// bytes.
							if (siz >= 1024 * 1024){
								filesize = res.getString(R.string.txt_byte_mb);
								siz /= 1024 * 1024;
							} else if (siz >= 1024){
								filesize = res.getString(R.string.txt_byte_kb);
								siz /= 1024;
							}
							// Files show their date, size and unit; folders show only the date.
							frm.format("%s %d %s", DateFormat.format("d.M.20y h:m", curfile.lastModified()),
									siz, filesize);
						} else {
							frm.format("%s", DateFormat.format("d.M.20y h:m", curfile.lastModified()));
						}
						fileinfo.datetime = frm.toString();
						frm.close();
						values.add(fileinfo);										
					}
				}				
			} else {
				throw new FMDriverThrow(FMDriverThrow.MSG_FLASH_NO_ACCESSABLE);
			}
		} catch (FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. FlashFMDriverError: " + e.getMessage());
		}
	}

	@Override
	public void setContext(Activity cntx) {
		context = cntx;
		res = context.getResources();
	}

	@Override
	public boolean isAccessable() {
		return FlashIsAccessable;
	}

	@Override
	public String getCurPath() {
		// This strips the leading RootPath, which is "/", so "/mnt/x" is returned as "mnt/x".
		// Unmounted storage leaves CurPath empty.
		return CurPath.isEmpty() ? CurPath : CurPath.substring(RootPath.length());
	}

	@Override
	public ArrayList<FileListItemInfo> getCurDirectoryFileList() {
		return values;
	}

	/**
	 * Empty, as are unregister, closeConnection and start; calling them has no effect.
	 */
	@Override
	public void register() {
		
	}

	@Override
	public void unregister() {
		
	}

	@Override
	public void closeConnection() {
		
	}

	/**
	 * Posts nothing to the Handler, so a caller must not wait for a reply from it.
	 */
	@Override
	public void updateDir(Handler callbackHandler) {
		
	}

	@Override
	public void changeDirIn(String dirName, Handler callbackHandler) {
		try {
			if (callbackHandler == null){
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);				
			}
			// CurPath is extended only once the entry proves to be a directory.
			File curdir = new File(CurPath + "/" + dirName);
			if (!curdir.isDirectory()){
				throw new FMDriverThrow(FMDriverThrow.MSG_WRONG_DIR_NAME);
			}
			CurPath += "/" + dirName;
			// Cleared only after the folder check has passed, so a bad name keeps the old listing
			// intact.
			values.clear();
			String[] dirs = curdir.list(new FileFilter(extensions));
			if (dirs != null){
				for(int i=0; i<dirs.length; i++){
					FileListItemInfo fileinfo = new FileListItemInfo();
					File curfile = new File(CurPath+"/"+dirs[i]);
					fileinfo.FileName = dirs[i];
					fileinfo.FileType = curfile.isDirectory() ? FileListItemInfo.FILE_TYPE_DIR : FileListItemInfo.FILE_TYPE_FILE;
					Formatter frm = new Formatter();
					long siz;
					if (fileinfo.FileType == FileListItemInfo.FILE_TYPE_FILE) {
						String filesize = res.getString(R.string.txt_byte_b);
						siz = curfile.length();
						if (siz >= 1024 * 1024){
							filesize = res.getString(R.string.txt_byte_mb);
							siz /= 1024 * 1024;
						} else if (siz >= 1024){
							filesize = res.getString(R.string.txt_byte_kb);
							siz /= 1024;
						}
						frm.format("%s %d %s", DateFormat.format("d.M.20y h:m", curfile.lastModified()),
								siz, filesize);
					} else {
						frm.format("%s", DateFormat.format("d.M.20y h:m", curfile.lastModified()));
					}
					fileinfo.datetime = frm.toString();
					frm.close();
					values.add(fileinfo);											
				}
			}						
			// Posted with a 50 ms delay, so the receiver handles it on the Handler's thread after
			// this method has returned.
			callbackHandler.sendEmptyMessageDelayed(HMSG_DISK_DRIVER_FILE_SEARCH_COMPLITE, 50L);	
		} catch (FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. changeDirIn: " + e.getMessage());
		}
		
	}

	@Override
	public void changeDirUp(Handler callbackHandler) {
		try{
			if (callbackHandler == null){
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);				
			}
			if (CurPath.equals(RootPath)){
				callbackHandler.sendEmptyMessageDelayed(HMSG_DISK_DRIVER_NOT_NEED_CHANGE_DIR, 50L);				
				return;
			}
			// getParentFile gives null for a path with no parent part, such as the empty CurPath
			// left when storage was unmounted.
			File curdir = new File(CurPath).getParentFile();
			if (curdir == null){
				callbackHandler.sendEmptyMessageDelayed(HMSG_DISK_DRIVER_NOT_NEED_CHANGE_DIR, 50L);								
				return;
			}			
			CurPath = curdir.getAbsolutePath();
			// The listing is read before values is cleared; a null result leaves the list empty
			// while CurPath has already moved.
			String[] dirs = curdir.list(new FileFilter(extensions));
			values.clear();
			if (dirs != null){
				for(int i=0; i<dirs.length; i++){
					FileListItemInfo fileinfo = new FileListItemInfo();
					File curfile = new File(CurPath+"/"+dirs[i]);
					fileinfo.FileName = dirs[i];
					fileinfo.FileType = curfile.isDirectory() ? FileListItemInfo.FILE_TYPE_DIR : FileListItemInfo.FILE_TYPE_FILE;
					Formatter frm = new Formatter();
					long siz;
					if (fileinfo.FileType == FileListItemInfo.FILE_TYPE_FILE) {
						String filesize = res.getString(R.string.txt_byte_b);
						siz = curfile.length();
						if (siz >= 1024 * 1024){
							filesize = res.getString(R.string.txt_byte_mb);
							siz /= 1024 * 1024;
						} else if (siz >= 1024){
							filesize = res.getString(R.string.txt_byte_kb);
							siz /= 1024;
						}
						frm.format("%s %d %s", DateFormat.format("d.M.20y h:m", curfile.lastModified()),
								siz, filesize);
					} else {
						frm.format("%s", DateFormat.format("d.M.20y h:m", curfile.lastModified()));
					}
					fileinfo.datetime = frm.toString();
					frm.close();
					values.add(fileinfo);
				}
			}
			callbackHandler.sendEmptyMessageDelayed(HMSG_DISK_DRIVER_FILE_SEARCH_COMPLITE, 50L);
		} catch (FMDriverThrow e) {
			Log.d(LOG_TAG, "ERROR. changeDirIn: " + e.getMessage());
		}
	}

	@Override
	public boolean canChangeUp() {
		return !CurPath.equals(RootPath);
	}

	@Override
	public String getFullPath() {
		return CurPath;
	}

	@Override
	public void openFile(String xtdrName, int deviceID, Handler callbackHandler) {
		try {
			// Cleared first, so a failed open never leaves the previous document visible through
			// getXTDR.
			xtdr = null;
			if (callbackHandler == null){
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);				
			}			
			if (xtdrName == null) {
				throw new FMDriverThrow(FMDriverThrow.MSG_FUNCTION_PARAM_NULL);
			}
			File f = new File(CurPath+"/"+xtdrName);
			if (!f.isFile()){
				throw new FMDriverThrow(FMDriverThrow.MSG_WRONG_FILE_NAME);
			}
			// The file-name suffix, not the content, decides between the JSON reader and the
			// binary reader.
			if (isJSONFormat(xtdrName)){
				xtdr = new XTDR();
				xtdr.xtdrName = xtdrName;
				BufferedReader reader = null;
				FileInputStream fstream = null;
				try {
					// JSON documents are gzip streams. A plain-text file fails in the
					// GZIPInputStream constructor and ends in the IOException branch.
					reader = new BufferedReader(
			                new InputStreamReader(new GZIPInputStream (fstream = new FileInputStream(f))));
					JSONTokener tokener = new JSONTokener(reader);
					// The common section is parsed first; it yields TDRType,
					// which selects the parser for the device section
					JSONObject jo = new JSONObject(tokener);
					JSONObject josub = jo.getJSONObject("unisection");
					// Parse body of XTDR and extract TDRType && ...
					if (!xtdr.parseJson(josub)){
						// error
						xtdr = null;
						callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
						return;
					}
					josub = jo.getJSONObject("devicesection");
					// now parse XTDR as TDRTYPE
					switch (xtdr.TDRType) {
					case XTDR.TDR_TYPE_REIS105:
						REIS105M1DocumentParser docp1 = new REIS105M1DocumentParser();
						if (!docp1.parseXTDRjson(xtdr, josub)){
							// error
							xtdr = null;
							callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
							return;
						}
						break;
					case XTDR.TDR_TYPE_REIS205:
						// This parser needs resources, so it is given res from the current context
						// before parsing.
						REIS205DocumentParser docp2 = new REIS205DocumentParser().loadResource(res);
						if (!docp2.parseXTDRjson(xtdr, josub)){
							// error
							xtdr = null;
							callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
							return;
						}
						break;
					case XTDR.TDR_TYPE_REIS305:
						REIS305DocumentParser docp3 = new REIS305DocumentParser();
						if (!docp3.parseXTDRjson(xtdr, josub)){
							// error
							xtdr = null;
							callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
							return;
						}						
						break;
					case XTDR.TDR_TYPE_ALL:
						// documents merged from several models
						if (new UniDocumentParser().parseXTDRjson(xtdr, josub))
							break;
					// Reached for unknown types and also, by fall-through, when the
					// merged-document parser fails.
					default:
						xtdr = null;
						callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);
						return;
					}
					Log.d(LOG_TAG, "JSon parse finished");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					xtdr = null;
					callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);
					Log.d(LOG_TAG, "ERROR. openFile.FileNotFoundException: " + e.getMessage());
					return;
				} catch (IOException | JSONException e) {
					// a cut or garbled file: the JSON classes wrap read errors in JSONException
					e.printStackTrace();
					xtdr = null;
					callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);
					Log.d(LOG_TAG, "ERROR. openFile.IOException: " + e.getMessage());
					return;
				} finally {
					try {
						if (reader != null) {
							reader.close();
						} else if (fstream != null) {
							// not gzip: the reader was never made
							fstream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}			
			} else {
				// The binary layout starts with a 3-byte signature and the stored CRC byte. Then
				// come one-byte header fields, except for a little-endian 4-byte body size and two
				// 4-byte fields that are only checksummed, making 32 header bytes in all. The
				// comment, the body and the optional blocks follow.
				CRC8 crc = CRC8.getInstance();
				xtdr = new XTDR();
				xtdr.xtdrName = xtdrName;
				byte[] tmpdw = new byte[4];
				BufferedInputStream istream = new BufferedInputStream(new FileInputStream(f));
				try {
					// The signature and the CRC byte itself are not fed to the checksum; it starts
					// at HeadVersion and covers every later byte read.
					istream.read(xtdr.Signature, 0, 3);
					xtdr.CRC = (short) istream.read();
					xtdr.HeadVersion = (short) istream.read();
					crc.update(xtdr.HeadVersion);
					// This byte is checksummed but not stored anywhere.
					short d16 = (short) istream.read();
					crc.update(d16);
					xtdr.dateTime.time.Sec = (byte) istream.read();
					crc.update(xtdr.dateTime.time.Sec);
					xtdr.dateTime.time.Min = (byte) istream.read();
					crc.update(xtdr.dateTime.time.Min);
					xtdr.dateTime.time.Hour = (byte) istream.read();
					crc.update(xtdr.dateTime.time.Hour);
					xtdr.dateTime.date.Day = (byte) istream.read();
					crc.update(xtdr.dateTime.date.Day);
					xtdr.dateTime.date.Month = (byte) istream.read();
					crc.update(xtdr.dateTime.date.Month);
					xtdr.dateTime.date.Year = (byte) istream.read();
					crc.update(xtdr.dateTime.date.Year);
					xtdr.DocType = (short) istream.read();
					crc.update(xtdr.DocType);
					xtdr.TDRType = (short) istream.read();
					crc.update(xtdr.TDRType);
					xtdr.CommentSize = (short) istream.read();
					crc.update(xtdr.CommentSize);
					istream.read(tmpdw);
					crc.update(tmpdw);
					// Read as little-endian: bytes 10 00 00 00 give a BodySize of 16.
					ByteBuffer bbuffer = ByteBuffer.wrap(tmpdw);
					bbuffer.order(ByteOrder.LITTLE_ENDIAN);
					xtdr.BodySize = bbuffer.getInt();
					xtdr.OptionalDataCount = (short) istream.read();
					crc.update(xtdr.OptionalDataCount);
					xtdr.Flags = (short) istream.read();
					crc.update(xtdr.Flags);
					xtdr.VerHi = (short) istream.read();
					crc.update(xtdr.VerHi);
					xtdr.VerLo = (short) istream.read();
					crc.update(xtdr.VerLo);
					xtdr.VerBuild = (short) istream.read();
					crc.update(xtdr.VerBuild);
					// These two 4-byte fields are checksummed and otherwise skipped.
					istream.read(tmpdw);
					crc.update(tmpdw);
					istream.read(tmpdw);
					crc.update(tmpdw);
					// CommentSize comes from a single byte, so the comment is at most 255 bytes;
					// it is decoded as Windows-1251 text.
					if (xtdr.CommentSize > 0){
						byte[] buf = new byte[xtdr.CommentSize];
						istream.read(buf, 0, xtdr.CommentSize);
						crc.update(buf);
						xtdr.comment = new String(buf, "CP1251");
					} else {
						xtdr.comment = new String("");
					}
					if (xtdr.BodySize > 0){
						// A body claimed larger than the whole file is not allocated, and a short
						// read also sets Body to null. A null body is left out of the checksum.
						if (xtdr.BodySize <= f.length()){
							xtdr.Body = new byte[xtdr.BodySize];
							if (istream.read(xtdr.Body, 0, xtdr.BodySize) != xtdr.BodySize){
								xtdr.Body = null;
							}
						} else {
							xtdr.Body = null;
						}
						if (xtdr.Body != null){
							crc.update(xtdr.Body);
						}
					}
					if (xtdr.OptionalDataCount > 0){
						// The count must fit both arrays, so the loop below cannot index past
						// either of them.
						if (xtdr.OptionalDataCount > xtdr.rfgHeaders.length
								|| xtdr.OptionalDataCount > xtdr.buffer.length){
							Log.d(LOG_TAG, "ERROR. OptionalDataCount:" + xtdr.OptionalDataCount);
							throw new FMDriverThrow(FMDriverThrow.MSG_ROOT_FILE_PARSE);
						}
						for(int i=0; i<xtdr.OptionalDataCount; i++){
							istream.read(tmpdw);
							crc.update(tmpdw);
							bbuffer = ByteBuffer.wrap(tmpdw);
							bbuffer.order(ByteOrder.LITTLE_ENDIAN);
							// block size including its 60-byte header
							int bsize = bbuffer.getInt();
							// A block must at least hold its 60-byte header, and its data part may
							// not exceed the file length. Example: a bsize of 100 leaves 40 data
							// bytes after the header.
							if (bsize < 60 || bsize - 60 > f.length()){
								Log.d(LOG_TAG, "ERROR. Block size:" + i);
								throw new FMDriverThrow(FMDriverThrow.MSG_ROOT_FILE_PARSE);
							}
							byte[] bheader = new byte[60];
							istream.read(bheader);
							crc.update(bheader);
							// A failed header parse leaves this slot null and aborts, which ends
							// in NO_FILE through the outer catch.
							xtdr.rfgHeaders[i] = xtdr.createRFGHeader();
							if (!xtdr.rfgHeaders[i].parse(bheader)){
								Log.d(LOG_TAG, "ERROR. Parse rfgHeaders:" + i);
								xtdr.rfgHeaders[i] = null;
								throw new FMDriverThrow(FMDriverThrow.MSG_ROOT_FILE_PARSE);
							}
							xtdr.buffer[i] = new byte[bsize - 60];
							istream.read(xtdr.buffer[i]);
							crc.update(xtdr.buffer[i]);
						}
					}
				} finally {
					if (istream != null){
						istream.close();
					}
				}
				// Both checks run after the stream is closed; a wrong signature or a checksum
				// mismatch posts FILE_READ_ERROR.
				String signature = new String(xtdr.Signature, "CP1251");
				if (signature.compareTo(XTDR.REF_SIGNE) != 0){
					// Error
					xtdr = null;
					callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
					return;
				}
				if (xtdr.CRC != crc.getValue()){
					xtdr = null;
					callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
					return;
				}
				//Будем парсить body XTDR документа
				switch (xtdr.TDRType) {
				case XTDR.TDR_TYPE_REIS105:
					REIS105M1DocumentParser docp1 = new REIS105M1DocumentParser();
					if (!docp1.parseXTDR(xtdr)){
						xtdr = null;
						callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
						return;
					}
					break;
				case XTDR.TDR_TYPE_REIS205:
					REIS205DocumentParser docp2 = new REIS205DocumentParser().loadResource(res);
					if (!docp2.parseXTDR(xtdr)){
						xtdr = null;
						callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
						return;
					}
					break;
				case XTDR.TDR_TYPE_REIS305:
					REIS305DocumentParser docp3 = new REIS305DocumentParser();
					if (!docp3.parseXTDR(xtdr)){
						xtdr = null;
						callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
						return;
					}
					break;
				default:
					xtdr = null;
					callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);
					return;
				}				
			}
			// Reached only when neither branch returned early.
			callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_OPENED, 50L);
		} catch (FMDriverThrow e) {
			xtdr = null;
			if (callbackHandler != null){
				callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_NO_FILE, 50L);		
			}
			Log.d(LOG_TAG, "ERROR. openFile: " + e.getMessage());
			return;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			xtdr = null;
			callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
			Log.d(LOG_TAG, "ERROR. openFile.FileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			xtdr = null;
			callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_READ_ERROR, 50L);		
			Log.d(LOG_TAG, "ERROR. openFile.IOException: " + e.getMessage());
		}
		return;
	}

	@Override
	public String getFileName() {
		// Reads xtdr directly, so it needs a successful openFile first.
		return xtdr.xtdrName;
	}

	@Override
	public String getFileInfo() {
		String ret = null;
		if (xtdr == null){
			return ret;
		}
		Formatter frm = new Formatter();
		// The year byte is an offset from 2000: a stored 24 prints as 2024.
		frm.format("%-15s %02d.%02d.%02d %02d:%02d\n", 
				res.getString(R.string.txt_InfoCreateDate), 
				xtdr.dateTime.date.Day, xtdr.dateTime.date.Month, (xtdr.dateTime.date.Year + 2000),
				xtdr.dateTime.time.Hour,xtdr.dateTime.time.Min);
		frm.format("%-15s %d.%d.%d\n",
				res.getString(R.string.txt_InfoVersionSW), 
				xtdr.VerHi, xtdr.VerLo, xtdr.VerBuild);
		String[] tdrs = res.getStringArray(R.array.arr_SupportDevices);
		// TDRType indexes the device-name array; 0 or a value past its end prints the unknown
		// label.
		if (xtdr.TDRType > 0 && xtdr.TDRType < tdrs.length){
			frm.format("%-15s  %s\n", 
					res.getString(R.string.txt_devicetype),
					tdrs[xtdr.TDRType]);
		} else {
			frm.format("%-15s  %s\n", 
					res.getString(R.string.txt_devicetype),
					res.getString(R.string.txt_unknown));
		}
		// Negative or too-large DocType values print the unknown label instead of indexing out of
		// range.
		frm.format("%-15s  %s\n", 
				res.getString(R.string.txt_doctype),
				(xtdr.DocType >= 0 && xtdr.DocType < alldoctypes.length)
						? alldoctypes[xtdr.DocType] : res.getString(R.string.txt_unknown));
		ret = frm.toString();
		frm.close();
		return ret;
	}

	@Override
	public int getDeviceId() {
		// 0 stands for no loaded document.
		return xtdr == null ? 0 : xtdr.TDRType;
	}

	@Override
	public String getFileComment() {
		return xtdr == null ? null : xtdr.comment;
	}

	@Override
	public XTDR getXTDR() {
		return xtdr;
	}

	@Override
	public void saveFile(XTDR aXTDR, Handler callbackHandler, int deviceID){
		Log.d(LOG_TAG, "FlashFMDriver.saveFile...");
		try {
			if (callbackHandler == null ){
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);				
			}
			if (aXTDR == null){
				throw new FMDriverThrow(FMDriverThrow.MSG_FUNCTION_PARAM_NULL);
			}
			// the file name depends on the document type
			String name = "";
			switch (aXTDR.DocType) {
			case XTDR.DOC_TYPE_IMPULSE_RFG:
			case XTDR.DOC_TYPE_SPARK_RFG:
			case XTDR.DOC_TYPE_WAVE_RFG:
				// Types 4 to 6 are named by the file name the editor set, or else after the first
				// optional block, so at least one block is required.
				if (aXTDR.OptionalDataCount == 0){
					throw new FMDriverThrow(FMDriverThrow.MSG_ROOT_FILE_CANNT_BE_CREATED);
				}
				// Example: with no editor-set name and a first block named X, the document is
				// saved as X followed by the suffix for its DocType.
				name = (aXTDR.xtdrName != null ? aXTDR.xtdrName : aXTDR.rfgHeaders[0].RFGName) + saveextensions[aXTDR.DocType];
				break;

			case XTDR.DOC_TYPE_UKOR_TABLE:
			case XTDR.DOC_TYPE_KABLE_TABLE:
			case XTDR.DOC_TYPE_BRG_DATA:
				// These types take their name only from xtdrName.
				name = aXTDR.xtdrName + saveextensions[aXTDR.DocType];
				break;
			default:
				// no name for another type: the target would be the folder itself
				throw new FMDriverThrow(FMDriverThrow.MSG_ROOT_FILE_CANNT_BE_CREATED);
			}
			File f = new File(CurPath + "/" + name);
			// The old file is removed before the write, so a write that fails leaves the earlier
			// content gone.
			if (f.exists()){
				f.delete();
			}
			aXTDR.serialize(new BufferedWriter(
		            new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)))));
			// The listing is rebuilt so the saved file appears in values.
			File curdir = new File(CurPath);
			if (!curdir.isDirectory()){
				throw new FMDriverThrow(FMDriverThrow.MSG_WRONG_DIR_NAME);
			}
			values.clear();
			String[] dirs = curdir.list(new FileFilter(extensions));
			if (dirs != null){
				for(int i=0; i<dirs.length; i++){
					FileListItemInfo fileinfo = new FileListItemInfo();
					File curfile = new File(CurPath+"/"+dirs[i]);
					fileinfo.FileName = dirs[i];
					fileinfo.FileType = curfile.isDirectory() ? FileListItemInfo.FILE_TYPE_DIR : FileListItemInfo.FILE_TYPE_FILE;
					Formatter frm = new Formatter();
					long s;
					if (fileinfo.FileType == FileListItemInfo.FILE_TYPE_FILE) {
						String filesize = res.getString(R.string.txt_byte_b);
						s = curfile.length();
						if (s >= 1024 * 1024){
							filesize = res.getString(R.string.txt_byte_mb);
							s /= 1024 * 1024;
						} else if (s >= 1024){
							filesize = res.getString(R.string.txt_byte_kb);
							s /= 1024;
						}
						frm.format("%s %d %s", DateFormat.format("d.M.20y h:m", curfile.lastModified()),
								s, filesize);
					} else {
						frm.format("%s", DateFormat.format("d.M.20y h:m", curfile.lastModified()));
					}
					fileinfo.datetime = frm.toString();
					frm.close();
					values.add(fileinfo);					
				}
			}
			callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_SAVED, 50L);
		} catch (FMDriverThrow e) {
			if (callbackHandler != null){
				callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_WRITE_ERROR, 50L);		
			}
			Log.d(LOG_TAG, "ERROR. saveFile: " + e.getMessage());
		} catch (IOException e) {
			if (callbackHandler != null){
				callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_WRITE_ERROR, 50L);		
			}
		}
	}

	@Override
	public void start() {
		
	}
	
	private boolean isJSONFormat(String name){
		// Compares the name's suffix with the JSON extensions from resources; a null name gives
		// false.
		boolean ret = false;
		if (name == null){
			return ret;
		}
		String jexts[] = res.getStringArray(R.array.txt_json_file_extensions);
		for(int i=0; i<jexts.length; i++){
			if (name.endsWith(jexts[i])){
				ret = true;
				return ret;
			}
		}
		return ret;
	}

	@Override
	public void deleteFile(String filename, Handler callbackHandler, int deviceID) {
		try {
			if (callbackHandler == null ){
				throw new FMDriverThrow(FMDriverThrow.MSG_NO_CALLBACK_HANDLER);				
			}
			if (filename == null){
				throw new FMDriverThrow(FMDriverThrow.MSG_FUNCTION_PARAM_NULL);
			}
			File f = new File(CurPath + "/" + filename);
			// The result of delete is not checked, so a missing file or a refused delete still
			// counts as success.
			if (f.exists()){
				f.delete();
			}						
			// обновить список файлов
			File curdir = new File(CurPath);
			if (!curdir.isDirectory()){
				throw new FMDriverThrow(FMDriverThrow.MSG_WRONG_DIR_NAME);
			}
			values.clear();
			// Rebuilt the same way as after a save, so the deleted entry drops out of values.
			String[] dirs = curdir.list(new FileFilter(extensions));
			if (dirs != null){
				for(int i=0; i<dirs.length; i++){
					FileListItemInfo fileinfo = new FileListItemInfo();
					File curfile = new File(CurPath+"/"+dirs[i]);
					fileinfo.FileName = dirs[i];
					fileinfo.FileType = curfile.isDirectory() ? FileListItemInfo.FILE_TYPE_DIR : FileListItemInfo.FILE_TYPE_FILE;
					Formatter frm = new Formatter();
					long s;
					if (fileinfo.FileType == FileListItemInfo.FILE_TYPE_FILE) {
						String filesize = res.getString(R.string.txt_byte_b);
						s = curfile.length();
						if (s >= 1024 * 1024){
							filesize = res.getString(R.string.txt_byte_mb);
							s /= 1024 * 1024;
						} else if (s >= 1024){
							filesize = res.getString(R.string.txt_byte_kb);
							s /= 1024;
						}
						frm.format("%s %d %s", DateFormat.format("d.M.20y h:m", curfile.lastModified()),
								s, filesize);
					} else {
						frm.format("%s", DateFormat.format("d.M.20y h:m", curfile.lastModified()));
					}
					fileinfo.datetime = frm.toString();
					frm.close();
					values.add(fileinfo);					
				}
			}
			callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_FILE_DELETED, 50L);
		} catch (FMDriverThrow e) {
			if (callbackHandler != null){
				callbackHandler.sendEmptyMessageDelayed(HMSG_DEV_FILE_ACCESS_DELETE_ERROR, 50L);		
			}
			Log.d(LOG_TAG, "ERROR. saveFile: " + e.getMessage());
		}

	}

}
