package ru.dalbefen.reidmobile;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Lazily created single table of VOP items kept in external storage. getInstance has no locking,
 * so it should be called from one thread.
 */
public class InnerVOPTable {
	private static InnerVOPTable instance = null;
	public static InnerVOPTable getInstance(){
		if(instance == null){
			instance = new InnerVOPTable();
		}
		return instance;
	}
	private XTDR.IVOPTable table;
	private static final String OPT_DIR = "REID";
	private static final String INNER_VOP_TABLE_FILE = "inner_vop.dat";
	private InnerVOPTable(){
		// If storage is not mounted or the file is missing, the table stays as createVOPTable
		// built it.
		table = new UniDocumentParser().createVOPTable();
		load();
	}
	
	public void save(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File sdPath = Environment.getExternalStorageDirectory();			
			// Save and load share the path <external storage>/REID/inner_vop.dat.
			File optDir = new File(sdPath.getAbsolutePath() + "/" + OPT_DIR);
			optDir.mkdirs();
			File optFile = new File(optDir, INNER_VOP_TABLE_FILE);
			// Closing flushes the BufferedWriter; until then the file may hold nothing. It is
			// closed whether or not serializing succeeds.
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(optFile)))) {
				JSONWriter jw = new JSONWriter(writer);
				((XTDR.BodyParamBlock) table).serialize(jw);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void load(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File sdPath = Environment.getExternalStorageDirectory();			
			File optDir = new File(sdPath.getAbsolutePath() + "/" + OPT_DIR);
			optDir.mkdirs();
			File optFile = new File(optDir, INNER_VOP_TABLE_FILE);
			if(optFile.exists()) {
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
							new FileInputStream(optFile)))) {
					JSONTokener jt = new JSONTokener(reader);
					// The file must hold one top-level JSON object, or the cast throws
					// ClassCastException. A damaged file is reported and passed over; the table
					// keeps what parseJson read of it.
					JSONObject jo = (JSONObject) jt.nextValue();
					((XTDR.BodyParamBlock) table).parseJson(jo);					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException | JSONException | ClassCastException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	public XTDR.IVOPTable getTable(){
		return table;
	}
}
