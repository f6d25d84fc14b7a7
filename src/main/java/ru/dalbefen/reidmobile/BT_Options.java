/*
 * Keeps two Bluetooth settings in memory and in one JSON file, REID/bt_options.dat, on external
 * storage: a list of MAC addresses that support SPP, and a map from MAC address to label.
 * getInstance creates the single instance on first use and reloads the file on every call, so
 * edits made to the lists are lost unless saveBT_Options runs before the next getInstance. Nothing
 * is read or written while external storage is not mounted.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class BT_Options {

    private static BT_Options instance;

    private static final String BLUETOOTH_OPTIONS_FILE = "bt_options.dat";
    /**
     * Key of the MAC array in the file's root object.
     */
    private static final String JSON_TAG_BT_SPP_SUPPORT_MACS = "bt_spp_support_macs";

    private static final String BLUETOOTH_LABLES = "bt_lables.dat";
    /**
     * Key of the MAC-to-label object, stored in the same file as the MAC list.
     */
    private static final String JSON_TAG_BT_LABLES = "bt_labes_to_macs";
    private static final String OPT_DIR = "REID";

    public ArrayList<String> btWithSupportSpp = new ArrayList<>();
    public HashMap<String, String> mBT_Lables = new HashMap<String, String>();

    private BT_Options() { }

    public static BT_Options getInstance() {
        if(instance == null) {
            instance = new BT_Options();
        }
        // Reloads on every call, replacing whatever the lists hold in memory with the file's
        // contents.
        instance.loadBT_Options();
        return instance;
    }

    private void loadBT_WithSppSupport(JSONArray macs) throws IOException {
        for (int i = 0 ; i < macs.length(); i++) {
            // Entries are appended as read, so a MAC listed twice in the file appears twice in the
            // list.
            btWithSupportSpp.add(macs.getString(i));
        }
    }

    private void loadBT_Lables(JSONObject labels) {
        if (labels != null) {
            Iterator<String> iter = labels.keys();
            while (iter.hasNext()) {
                String mac = iter.next();
                mBT_Lables.put(mac, labels.getString(mac));
            }
        }
    }

    public void loadBT_Options() {
        // Cleared first so a reload replaces the lists instead of appending. If storage is
        // unmounted or the file is absent, both stay empty; a damaged file keeps what was read
        // before the damage.
        btWithSupportSpp.clear();
        mBT_Lables.clear();
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdPath = Environment.getExternalStorageDirectory();
            File optDir = new File(sdPath.getAbsolutePath()+"/"+OPT_DIR);
            optDir.mkdirs();
            File optFile = new File(optDir, BLUETOOTH_OPTIONS_FILE);
            if(optFile.exists()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(optFile)))) {
                    JSONTokener tokener = new JSONTokener(reader);
                    JSONObject root = (JSONObject)tokener.nextValue();
                    loadBT_WithSppSupport(root.getJSONArray(JSON_TAG_BT_SPP_SUPPORT_MACS));

                    // The labels object is optional: isNull is true both when the key is missing
                    // and when it holds JSON null.
                    if (!root.isNull(JSON_TAG_BT_LABLES)) {
                        loadBT_Lables(root.getJSONObject(JSON_TAG_BT_LABLES));
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the MACs as a JSON array in list order.
     */
    private void saveBT_WithSppSupport(JSONWriter jsonWriter) throws IOException {
        jsonWriter.array();
        for(String s : btWithSupportSpp) {
            jsonWriter.value(s);
        }
        jsonWriter.endArray();
    }

    /**
     * Writes one key per MAC. The order follows HashMap iteration, so it is unspecified.
     */
    private void saveBT_Lables(JSONWriter jsonWriter) {
        jsonWriter.object();
        Iterator<String> iter = mBT_Lables.keySet().iterator();
        while(iter.hasNext()) {
            String key = iter.next();
            jsonWriter.key(key).value(mBT_Lables.get(key));
        }
        jsonWriter.endObject();
    }

    /**
     * Rewrites the whole file from the current lists. When storage is not mounted nothing is saved
     * and no error is reported.
     */
    public void saveBT_Options() {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdPath = Environment.getExternalStorageDirectory();
            File optDir = new File(sdPath.getAbsolutePath()+"/"+OPT_DIR);
            optDir.mkdirs();
            File optFile = new File(optDir, BLUETOOTH_OPTIONS_FILE);
            try {
                // FileOutputStream truncates any existing file, so the old contents are replaced,
                // not merged.
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(optFile)));
                JSONWriter jsonWriter = new JSONWriter(writer);
                // Produces a root object of the form
                // {"bt_spp_support_macs":[...],"bt_labes_to_macs":{...}}, which is the shape
                // loadBT_Options expects.
                jsonWriter.object();
                jsonWriter.key(JSON_TAG_BT_SPP_SUPPORT_MACS);
                saveBT_WithSppSupport(jsonWriter);
                jsonWriter.key(JSON_TAG_BT_LABLES);
                saveBT_Lables(jsonWriter);
                jsonWriter.endObject();
                // Closing flushes the BufferedWriter; until then the JSON may sit in the buffer
                // and not reach the file.
                writer.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
