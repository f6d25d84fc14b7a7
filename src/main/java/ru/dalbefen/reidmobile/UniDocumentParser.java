/*
 * Converts reflectogram documents merged from several models between JSON and memory, and builds
 * sample arrays from raw readings. parseXTDRjson chooses what to read by the document's DocType: a
 * VOPTable for the DocType 1 body, and one UniDataArray for each "buffer" entry of DocTypes 4 to
 * 6. Each UniDataArray owns a UniRFGParameters block, and both derive lengths in metres from a
 * numerator, denominator and power of ten divided by Ukor. Changing Ukor through setUkor
 * recomputes those lengths, so later reads see values consistent with the new Ukor. The table and
 * parameter classes are inner classes, so each needs an enclosing parser instance.
 */
package ru.dalbefen.reidmobile;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class UniDocumentParser implements REISDocumentParser, Serializable
{
    private static final long serialVersionUID = -7895830741301115889L;
    /**
     * Half of 3e8 m/s. Dividing it by Ukor and multiplying by a sample time in seconds gives
     * metres per sample.
     */
    private static final double LIGHT_SPEED_DIV_2_MPS = 150000000;
    static final String LOG_TAG = "myLogs";

    @Override
    public boolean parseXTDR(XTDR xtdr)
    {
        return false;
    }

    public UniDocumentParser()
    {

    }

    /**
     * JSON counterpart of the model parsers' parseXTDRjson for documents merged from several
     * models: DocType 1 reads "body", DocTypes 4..6 read each trace from "buffer".
     */
    @Override
    public boolean parseXTDRjson(XTDR xtdr, JSONObject jo) throws IOException
    {
        // A null document is rejected before jo is read, so jo may also be null in that case.
        if(xtdr == null)return false;
        JSONArray jasub;
        switch (xtdr.DocType)
        {
            case 1: // Ukor table
                // The previous ParsedBody is replaced outright. "body" must hold a "vop_table"
                // array for VOPTable.parseJson.
                xtdr.ParsedBody = new VOPTable();
                xtdr.ParsedBody.parseJson(jo.getJSONObject("body"));
                break;
            default:
                break;
        }
        // This is read for every DocType, so even a DocType 1 document needs a "buffer" array.
        jasub = jo.getJSONArray("buffer");
        // The count only shrinks, never grows: a count of 5 with 3 entries becomes 3, while a
        // count of 2 with 3 entries stays 2 and the third entry is skipped. The cast cannot
        // overflow, because the length is below a value that already fits in a short.
        if(jasub.length() < xtdr.OptionalDataCount)xtdr.OptionalDataCount = (short)jasub.length();
        // rfgDataArrays must already have at least OptionalDataCount slots. For DocTypes other
        // than 4 to 6 the loop leaves the slots untouched.
        for(int i=0; i<xtdr.OptionalDataCount; i++)
        {
            switch (xtdr.DocType)
            {
                case 4:
                case 5:
                case 6: // reflectogram data
                    // A size of 0 is enough, because parseJson allocates the sample array to match
                    // the JSON array.
                    xtdr.rfgDataArrays[i] = new UniDataArray(0);
                    xtdr.rfgDataArrays[i].parseJson(jasub.getJSONObject(i));
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * VOPTable is an inner class, so code outside the parser needs an instance to create one; this
     * returns a table bound to this parser.
     */
    public VOPTable createVOPTable()
    {
        return new VOPTable();
    }
    /**
     * Holds an ordered list of named entries, each with an integer code derived from a Ukor value.
     * Only the JSON form carries the data: serialize writes {"vop_table":[...]}, and parseJson
     * rebuilds the list from it.
     */
    public class VOPTable implements XTDR.BodyParamBlock, Serializable, XTDR.IVOPTable
    {
        public static final String JSON_TAG_VOP_TABLE = "vop_table";
        public class VopItem implements Serializable, XTDR.IVOPItem
        {
            private static final String JSON_TAG_NAME = "name";
            private static final String JSON_TAG_UKOR = "ukor";
            /**
             * 30 and 32 respectively.
             */
            public static final int UKOR_NAME_SIZE = 32 - 1 - 1;
            public static final int this_size      = UKOR_NAME_SIZE + 1 + 1;
            public int Ukor;
            public String Name;

            public void toByteArray(ByteBuffer dst)
            {

            }

            /**
             * The stored integer code is written, not the decoded value; a Ukor of 1.5 appears as
             * 5000.
             */
            public void serialize(JSONWriter jw) throws IOException
            {
                jw.object();
                jw.key(JSON_TAG_NAME).value(Name);
                jw.key(JSON_TAG_UKOR).value(Ukor);
                jw.endObject();
            }

            /**
             * The raw code is taken as it is, with no range check.
             */
            public void parseJson(JSONObject jo) throws IOException
            {
                Name = jo.getString(JSON_TAG_NAME);
                Ukor = jo.getInt(JSON_TAG_UKOR);
            }

            // Ukor is stored as (ukor - 1) * 10000
            public double CodeToUkor()
            {
                // Example: a code of -2000 gives 0.8, and 0 gives 1.0.
                return 1 + Ukor / 10000.0;
            }

            public void UkorToCode(double ukor)
            {
                // Rounds to the nearest code, so a product that lands a hair below an integer
                // keeps its code; a ukor below 1 gives a negative code. Example: 1.5 gives 5000.
                Ukor = (int)Math.round((ukor - 1) * 10000);
            }

            public String getName()
            {
                return Name;
            }

            public void setName(String name)
            {
                Name = name;
            }

            public XTDR.IVOPItem importItem(XTDR.IVOPItem item)
            {
                // The value is re-encoded through CodeToUkor, so it passes the same rounding as
                // UkorToCode. A null name throws NullPointerException from the String constructor.
                Name = new String(item.getName());
                UkorToCode(item.CodeToUkor());
                return this;
            }
        }

        private static final String DEF_ITEM_NAME = "New Cable";
        private static final long serialVersionUID = -2447176110457316123L;
        /**
         * Items may be VopItem objects or any other IVOPItem passed in through addTable.
         */
        private ArrayList<XTDR.IVOPItem> items = new ArrayList<XTDR.IVOPItem>();
        public XTDR.IVOPTable newInstance()
        {
            return new VOPTable();
        }
        public void addTable(XTDR.IVOPTable table)
        {
            // The very same item objects are added, not copies, so both tables then share them. An
            // item that is not a VopItem throws ClassCastException partway through, leaving the
            // items before it already added.
            if(table != null)
                for(XTDR.IVOPItem bitem : table.getItems())
                    items.add((VOPTable.VopItem) bitem);
        }

        /**
         * Unlike addTable, each item is copied through importItem, so items of any model's table
         * are taken.
         */
        public void importTable(XTDR.IVOPTable table)
        {
            if(table != null)
                for(XTDR.IVOPItem bitem : table.getItems())
                    items.add(new VopItem().importItem(bitem));
        }

        /**
         * This returns the live list, so changes made by callers change the table.
         */
        public ArrayList<XTDR.IVOPItem> getItems()
        {
            return items;
        }

        /**
         * position must lie in 0..size(), or ArrayList.add throws IndexOutOfBoundsException. The
         * new entry gets code 5000, which is a Ukor of 1.5.
         */
        public void insertNewItem(int position)
        {
            VopItem item = new VopItem();
            item.Name = DEF_ITEM_NAME;
            item.UkorToCode(1.5);
            items.add(position, item);
        }

        public void removeItem(int position)
        {
            // An out-of-range position is ignored silently instead of throwing.
            if((position >= 0) && (position < items.size()))
                items.remove(position);
        }

        private void vop_table_serialize(JSONWriter jw) throws IOException
        {
            // Items are written in list order, each as its own {"name","ukor"} object.
            jw.array();
            for(XTDR.IVOPItem item : items)
                item.serialize(jw);
            jw.endArray();
        }

        private void parse_vop_table(JSONArray ja) throws IOException
        {
            // Entries are appended, not replacing existing ones; parseJson clears the list first.
            for(int i = 0; i < ja.length(); i++)
            {
                VopItem item = new VopItem();
                item.parseJson(ja.getJSONObject(i));
                items.add(item);
            }
        }

        @Override
        public boolean parse(byte[] data)
        {
            return false;
        }

        @Override
        public void toByteArray(ByteBuffer bb)
        {

        }

        @Override
        public void serialize(JSONWriter jw) throws IOException
        {
            // The result is {"vop_table":[{"name":..,"ukor":code},...]}.
            jw.object();
            jw.key(JSON_TAG_VOP_TABLE);
            vop_table_serialize(jw);
            jw.endObject();
        }

        @Override
        public void parseJson(JSONObject jo) throws IOException
        {
            // Clearing first makes parsing replace the table rather than merge into it. If the
            // array is missing or bad, the table is left empty.
            items.clear();
            parse_vop_table(jo.getJSONArray(JSON_TAG_VOP_TABLE));
        }

        @Override
        public XTDR.BodyParamBlock cloneBlock()
        {
            return null;
        }

        @Override
        public boolean comapre(XTDR.BodyParamBlock cblock)
        {
            return false;
        }

        public void clear()
        {
            items.clear();
        }
        /**
         * A null name throws NullPointerException before anything is added. Example: addItem("A",
         * 1.47) stores code 4700.
         */
        public void addItem(String name, double shortingValue)
        {
            VopItem item = new VopItem();
            item.Name = new String(name);
            item.UkorToCode(shortingValue);
            items.add(item);
        }

        public XTDR.IVOPItem createItem()
        {
            return new VopItem();
        }
    }

    /**
     * Keeps a list of cable entries, each with a name, material name, per-metre resistance and
     * capacitance, and a value returned by getTC.
     */
    public class CableTable implements XTDR.BodyParamBlock, Serializable, XTDR.ICableTable
    {
        public static final String JSON_TAG_CABLE_TABLE = "cable_table";
        public class CableItem implements Serializable, XTDR.ICableItem
        {
            private static final long serialVersionUID = 558239373996613944L;
            private static final String JSON_TAG_NAME = "name";
            private static final String JSON_TAG_MATER = "mater";
            private static final String JSON_TAG_POGR = "pogr";
            private static final String JSON_TAG_POGC = "pogc";
            /**
             * 27.
             */
            public static final int CAB_NAME_SIZE = 32 - 1 - 4 * 1;
            public static final int this_size      = 32;

            private String Name;
            private String MaterName;
            private float mTC;
            private float PogR_Ohm_per_m;
            private float PogC_F_per_m;

            public void toByteArray(ByteBuffer dst)
            {

            }

            public void serialize(JSONWriter jw) throws IOException
            {

            }

            public void parseJson(JSONObject jo) throws IOException
            {

            }

            public float CodeToPogR()
            {
                return PogR_Ohm_per_m;
            }

            public float CodeToPogC()
            {
                return PogC_F_per_m;
            }

            public void PogRToCode(double Ohm_per_m)
            {
                // The double is narrowed to float, so about seven significant digits survive.
                PogR_Ohm_per_m = (float) Ohm_per_m;
            }

            public void PogCToCode(double F_per_m)
            {
                PogC_F_per_m = (float) F_per_m;
            }

            public String getName()
            {
                return Name;
            }

            public void setName(String name)
            {
                Name = name;
            }

            public String getMaterialName()
            {
                return MaterName;
            }

            public String ExportMaterialName()
            {
                return MaterName;
            }

            public void setMaterialIndex(int index) { }

            /**
             * This is a deep copy of the strings. A null Name or MaterName throws
             * NullPointerException.
             */
            public XTDR.ICableItem cloneItem()
            {
                CableItem item = new CableItem();
                item.MaterName = new String(MaterName);
                item.Name = new String(Name);
                item.PogC_F_per_m = PogC_F_per_m;
                item.PogR_Ohm_per_m = PogR_Ohm_per_m;
                item.mTC = mTC;
                return item;
            }
            public void set(XTDR.ICableItem item)
            {
                // The argument must be a CableItem, or this throws ClassCastException before any
                // field changes.
                CableItem nitem = (CableItem)item;
                MaterName = new String(nitem.MaterName);
                Name = new String(nitem.Name);
                PogC_F_per_m = nitem.PogC_F_per_m;
                PogR_Ohm_per_m = nitem.PogR_Ohm_per_m;
                mTC = nitem.mTC;
            }

            public XTDR.ICableItem importItem(XTDR.ICableItem item)
            {
                return this;
            }

            public float getTC() {
                return mTC;
            }
        }

        private static final long serialVersionUID = -7095267768588793499L;
        private static final String DEF_ITEM_NAME = "New Cable";

        private static final int BR_MIN_POGR_CODE = 0;
        private static final int BR_MAX_POGR_CODE = 9998;
        private static final int BR_MIN_POGC_CODE = 0;
        private static final int BR_MAX_POGC_CODE = 2999;

        private ArrayList<XTDR.ICableItem> items = new ArrayList<XTDR.ICableItem>();

        /**
         * The live list is returned, so callers' changes affect the table.
         */
        public ArrayList<XTDR.ICableItem> getItems() { return items; }
        public void addTable(XTDR.ICableTable table)
        {
            // Items are shared by reference and not cast, so entries of any ICableItem type are
            // taken.
            if(table != null)
                for(XTDR.ICableItem bitem : table.getItems())
                    items.add(bitem);
        }
        public void insertNewItem(int position)
        {

        }

        public void removeItem(int position)
        {
            if((position >= 0) && (position < items.size()))
                items.remove(position);
        }

        public boolean parse(byte[] data)
        {
            return false;
        }


        @Override
        public void toByteArray(ByteBuffer bb)
        {

        }

        @Override
        public void serialize(JSONWriter jw) throws IOException
        {

        }

        @Override
        public void parseJson(JSONObject jo) throws IOException
        {

        }

        @Override
        public XTDR.BodyParamBlock cloneBlock()
        {
            return null;
        }

        @Override
        public boolean comapre(XTDR.BodyParamBlock cblock)
        {
            return false;
        }

        public XTDR.ICableTable newInstance()
        {
            return new CableTable();
        }

        public void importTable(XTDR.ICableTable table)
        {

        }
    }
    /**
     * Measurement settings for one trace: the sample-time fraction, range, Ukor, the two cursors
     * and acquisition values. simple_discrete_m and diap_m are derived from the other fields and
     * are refreshed only by setUkor, the copying constructor and parseJson.
     */
    public class UniRFGParameters implements XTDR.BodyTDRBlock, Serializable
    {
        public static final String JSON_TAG_RFG_PARAM_BLOCK = "rfgParamBlock";
        private static final String JSON_TAG_NUMERATOR = "numerator";
        private static final String JSON_TAG_DENUMERATOR = "denumerator";
        private static final String JSON_TAG_POW = "pow";
        private static final String JSON_TAG_CLEAR_DIAP = "clear_diap";
        private static final String JSON_TAG_UKOR = "ukor";
        private static final String JSON_TAG_MEASURE_CURSOR = "measure_cursor";
        private static final String JSON_TAG_ZERO_CURSOR = "zero_cursor";
        private static final String JSON_TAG_ZOND = "zond";
        private static final String JSON_TAG_NUMAVER = "numaver";
        private static final String JSON_TAG_GAIN = "gain";
        private static final String JSON_TAG_ZWAVE = "zwave";
        private static final String JSON_TAG_SHIFTY = "shifty";
        private static final String JSON_TAG_START_DELAY = "start_delay";
        private int discrete_numerator;
        private int discrete_denumerator;
        private int discrete_pow;
        private double diap_m;
        private double clear_diap_m;
        double Ukor;
        /**
         * Index 0 is the measure cursor and index 1 is the zero cursor, both in metres.
         */
        private double  curs_m[] = new double[2];
        /**
         * Metres per sample at the current Ukor.
         */
        private double simple_discrete_m;
        double Zond_ns;
        int NumAver;
        int Gain_db;
        double ZWave;
        double ShiftY_pnt;
        public boolean rfgCaused;
        double StartDelay_ns;

        public UniRFGParameters()
        {

        }

        /**
         * Ukor stays 0 and the derived lengths stay 0 until setUkor is called; setDataArray calls
         * it right after this constructor.
         */
        public UniRFGParameters(int numerator, int denumerator, int pow, double len_m)
        {
            discrete_numerator = numerator;
            discrete_denumerator = denumerator;
            discrete_pow = pow;
            clear_diap_m = len_m * 1.5; // len_m is the range at Ukor 1.5, as setDataArray takes it
            rfgCaused = false;
        }

        public UniRFGParameters(XTDR.BodyTDRBlock srcblock)
        {
            discrete_numerator   = srcblock.getElementaryNumerator();
            discrete_denumerator = srcblock.getElementaryDenumerator();
            discrete_pow         = srcblock.getElementaryPow();
            Ukor = srcblock.getUkor();
            curs_m[0]            = srcblock.getMeasureCursor();
            curs_m[1]            = srcblock.getZeroCursor();
            clear_diap_m         = srcblock.getDiapLenClear();
            // The left-to-right double arithmetic avoids integer division of numerator by
            // denumerator. Example: Ukor 1.5, numerator 1, denumerator 1, pow -8 gives 1e8 * 1e-8
            // = 1 m. A zero Ukor or denumerator gives an infinite or NaN value, not an exception.
            simple_discrete_m    = (LIGHT_SPEED_DIV_2_MPS / Ukor) * discrete_numerator / discrete_denumerator * Math.pow(10, discrete_pow);
            // Example: a clear_diap_m of 1500 with Ukor 1.5 gives 1000 m.
            diap_m               = clear_diap_m / Ukor;
            Zond_ns = srcblock.getZond_ns();
            NumAver = srcblock.getAverage();
            Gain_db = srcblock.getGain_dB();
            ZWave = srcblock.getZWave();
            ShiftY_pnt = srcblock.getShiftY_pcnt();
            StartDelay_ns = srcblock.getStartDelay();
            rfgCaused = false;
        }

        @Override
        public boolean parse(byte[] data)
        {
            return false;
        }

        /**
         * This writes {"rfgParamBlock":{...}} like the model parsers' parameter blocks. The
         * lengths derived from Ukor are not written; parseJson derives them again.
         */
        @Override
        public void serialize(JSONWriter jw) throws IOException
        {
            jw.object();
            jw.key(JSON_TAG_RFG_PARAM_BLOCK);
            jw.object();
            jw.key(JSON_TAG_NUMERATOR).value(discrete_numerator);
            jw.key(JSON_TAG_DENUMERATOR).value(discrete_denumerator);
            jw.key(JSON_TAG_POW).value(discrete_pow);
            jw.key(JSON_TAG_CLEAR_DIAP).value(clear_diap_m);
            jw.key(JSON_TAG_UKOR).value(Ukor);
            jw.key(JSON_TAG_MEASURE_CURSOR).value(curs_m[0]);
            jw.key(JSON_TAG_ZERO_CURSOR).value(curs_m[1]);
            jw.key(JSON_TAG_ZOND).value(Zond_ns);
            jw.key(JSON_TAG_NUMAVER).value(NumAver);
            jw.key(JSON_TAG_GAIN).value(Gain_db);
            jw.key(JSON_TAG_ZWAVE).value(ZWave);
            jw.key(JSON_TAG_SHIFTY).value(ShiftY_pnt);
            jw.key(JSON_TAG_START_DELAY).value(StartDelay_ns);
            jw.endObject();
            jw.endObject();
        }

        /**
         * Reads what serialize writes. The two lengths are derived as in the copying constructor.
         */
        @Override
        public void parseJson(JSONObject jo) throws IOException
        {
            JSONObject josub = jo.getJSONObject(JSON_TAG_RFG_PARAM_BLOCK);
            discrete_numerator   = josub.getInt(JSON_TAG_NUMERATOR);
            discrete_denumerator = josub.getInt(JSON_TAG_DENUMERATOR);
            discrete_pow         = josub.getInt(JSON_TAG_POW);
            clear_diap_m         = josub.getDouble(JSON_TAG_CLEAR_DIAP);
            setUkor(josub.getDouble(JSON_TAG_UKOR)); // after the discrete and clear_diap fields
            curs_m[0]            = josub.getDouble(JSON_TAG_MEASURE_CURSOR);
            curs_m[1]            = josub.getDouble(JSON_TAG_ZERO_CURSOR);
            Zond_ns              = josub.getDouble(JSON_TAG_ZOND);
            NumAver              = josub.getInt(JSON_TAG_NUMAVER);
            Gain_db              = josub.getInt(JSON_TAG_GAIN);
            ZWave                = josub.getDouble(JSON_TAG_ZWAVE);
            ShiftY_pnt           = josub.getDouble(JSON_TAG_SHIFTY);
            StartDelay_ns        = josub.getDouble(JSON_TAG_START_DELAY);
            rfgCaused = false;
        }

        @Override
        public void toByteArray(ByteBuffer bb)
        {

        }

        @Override
        public int getElementaryNumerator()
        {
            return discrete_numerator;
        }

        @Override
        public int getElementaryDenumerator()
        {
            return discrete_denumerator;
        }

        @Override
        public int getElementaryPow()
        {
            return discrete_pow;
        }

        @Override
        public double getDiapLen()
        {
            return diap_m;
        }

        @Override
        public double getZeroCursor()
        {
            return curs_m[1];
        }

        @Override
        public double getMeasureCursor()
        {
            return curs_m[0];
        }

        @Override
        public double getUkor()
        {
            return Ukor;
        }

        @Override
        public void setUkor(double newUkor)
        {
            Ukor = newUkor;
            // The same derivation as the copying constructor, so the discrete fields and
            // clear_diap_m must be set before this is called. Example: 1.5 with 1/1 and pow -8
            // gives 1 m per sample.
            simple_discrete_m    = (LIGHT_SPEED_DIV_2_MPS / Ukor) * discrete_numerator / discrete_denumerator * Math.pow(10, discrete_pow);
            diap_m               = clear_diap_m / Ukor;
        }

        @Override
        public double getSimpleDiscrete()
        {
            return simple_discrete_m;
        }

        @Override
        public double getZond_ns()
        {
            return Zond_ns;
        }

        @Override
        public int getAverage()
        {
            return NumAver;
        }

        @Override
        public int getGain_dB()
        {
            return Gain_db;
        }

        @Override
        public double getShiftY_pcnt()
        {
            return ShiftY_pnt;
        }

        @Override
        public int getStretch()
        {
            return 0;
        }

        @Override
        public XTDR.BodyParamBlock cloneBlock()
        {
            // Copying the cursor array keeps the clone's cursors independent. The derived lengths
            // are copied as they are, not recomputed.
            UniRFGParameters block = new UniRFGParameters();
            block.clear_diap_m = clear_diap_m;
            block.curs_m = curs_m.clone();
            block.diap_m = diap_m;
            block.discrete_denumerator = discrete_denumerator;
            block.discrete_numerator = discrete_numerator;
            block.discrete_pow = discrete_pow;
            block.Gain_db = Gain_db;
            block.NumAver = NumAver;
            block.rfgCaused = rfgCaused;
            block.ShiftY_pnt = ShiftY_pnt;
            block.simple_discrete_m = simple_discrete_m;
            block.StartDelay_ns = StartDelay_ns;
            block.Ukor = Ukor;
            block.Zond_ns = Zond_ns;
            block.ZWave = ZWave;
            return block;
        }

        @Override
        public boolean comapre(XTDR.BodyParamBlock cblock)
        {
            return false;
        }

        @Override
        public double getZWave()
        {
            return ZWave;
        }

        @Override
        public double getStartDelay()
        {
            return StartDelay_ns;
        }

        public void setZeroCursor(double len)
        {
            curs_m[1] = len;
        }

        public void setMeasureCursor(double len)
        {
            curs_m[0] = len;
        }

        public double getDiapLenClear()
        {
            return clear_diap_m;
        }
    }
    /**
     * One trace: raw short samples plus their sample-time fraction and their own parameter block.
     * discrete_m is the sample step in metres, derived from this array's numerator, denumerator
     * and pow together with the block's Ukor.
     */
    public class UniDataArray implements XTDR.DataArray, Serializable
    {
        private static final String JSON_TAG_PARAMETERS = "parameters";
        private static final String JSON_TAG_NUMERATOR = "numerator";
        private static final String JSON_TAG_DENUMERATOR = "denumerator";
        private static final String JSON_TAG_POW = "pow";
        private static final String JSON_TAG_DATA_MASS = "datamass";
        public short datamass[];
        public int discrete_numerator;
        public int discrete_denumerator;
        public int discrete_pow;
        public UniRFGParameters rfgParamBlock;
        private double discrete_m;

        public UniDataArray(XTDR.DataArray dataArray)
        {
            super();
            discrete_numerator = dataArray.getNumerator();
            discrete_denumerator = dataArray.getDenumerator();
            discrete_pow = dataArray.getPow();
            // The source's parameter block must be non-null; its derived lengths are recomputed
            // here from its Ukor.
            rfgParamBlock = new UniRFGParameters(dataArray.getBodyParamBlock());
            // The samples are copied, so editing this array does not touch the source.
            datamass = dataArray.getDataArray().clone();
            // This uses this array's own fraction, which may differ from the block's, combined
            // with the block's Ukor.
            discrete_m = (LIGHT_SPEED_DIV_2_MPS / rfgParamBlock.getUkor()) * discrete_numerator / discrete_denumerator * Math.pow(10, discrete_pow);
        }

        public UniDataArray(int datasize)
        {
            // rfgParamBlock stays null here, so serialize and setUkor need parseJson, setDataArray
            // or a field assignment first.
            datamass = new short[datasize];

        }
        @Override
        public boolean parse(byte[] buffer)
        {
            return false;
        }

        /**
         * This writes {"parameters":{...},"numerator":..,"denumerator":..,"pow":..,"datamass":[...]},
         * the shape that parseJson reads back.
         */
        @Override
        public void serialize(JSONWriter jw) throws IOException
        {
            jw.object();
            jw.key(JSON_TAG_PARAMETERS);
            // The block writes its own wrapping object, so "parameters" holds
            // {"rfgParamBlock":{...}}, which is the shape UniRFGParameters.parseJson expects.
            rfgParamBlock.serialize(jw);
            jw.key(JSON_TAG_NUMERATOR).value(discrete_numerator);
            jw.key(JSON_TAG_DENUMERATOR).value(discrete_denumerator);
            jw.key(JSON_TAG_POW).value(discrete_pow);
            jw.key(JSON_TAG_DATA_MASS);
            jw.array();
            for(short x : datamass)
                jw.value(x);
            jw.endArray();
            jw.endObject();
        }

        /**
         * Builds its own parameter block from "parameters" and sizes the samples by the JSON array.
         */
        @Override
        public void parseJson(JSONObject jo) throws IOException
        {
            rfgParamBlock = new UniRFGParameters();
            rfgParamBlock.parseJson(jo.getJSONObject(JSON_TAG_PARAMETERS));
            discrete_numerator = jo.getInt(JSON_TAG_NUMERATOR);
            discrete_denumerator = jo.getInt(JSON_TAG_DENUMERATOR);
            discrete_pow = jo.getInt(JSON_TAG_POW);
            JSONArray jasub = jo.getJSONArray(JSON_TAG_DATA_MASS);
            datamass = new short[jasub.length()];
            for(int i = 0; i < datamass.length; i++)
                datamass[i] = (short) jasub.getInt(i);
            // This must come after the block is parsed, because it reads the block's Ukor.
            discrete_m = (LIGHT_SPEED_DIV_2_MPS / rfgParamBlock.getUkor()) * discrete_numerator / discrete_denumerator * Math.pow(10, discrete_pow);
        }

        @Override
        public void toByteArray(ByteBuffer bb)
        {

        }

        @Override
        public short[] getDataArray()
        {
            return datamass;
        }
        @Override
        public int getNumerator()
        {
            return discrete_numerator;
        }
        @Override
        public int getDenumerator()
        {
            return discrete_denumerator;
        }
        @Override
        public int getPow()
        {
            return discrete_pow;
        }
        @Override
        public XTDR.BodyTDRBlock getBodyParamBlock()
        {
            return rfgParamBlock;
        }
        @Override
        public double getDiscrete()
        {
            return discrete_m;
        }
        @Override
        public void setUkor(double newUkor)
        {
            rfgParamBlock.setUkor(newUkor);
            // The block is updated first, so discrete_m uses the new Ukor.
            discrete_m = (LIGHT_SPEED_DIV_2_MPS / rfgParamBlock.getUkor()) * discrete_numerator / discrete_denumerator * Math.pow(10, discrete_pow);
        }
    }

    @Override
    public boolean parse(byte[] data, XTDR xtdr)
    {
        return false;
    }
    @Override
    public void enableParseDevice()
    {

    }
    /**
     * Builds a trace from data[offset..]. The sample step and range are computed at Ukor 1.5, and
     * then the block and the array are set to that Ukor.
     */
    public UniDataArray setDataArray(int numerator, int denumerator, int pow, short[] data, int offset)
    {
        UniDataArray dataarray = new UniDataArray(data.length);
        dataarray.discrete_denumerator = denumerator;
        dataarray.discrete_numerator = numerator;
        dataarray.discrete_pow = pow;
        // The cast makes the division exact; with ints alone, 1/2 would give 0.
        double discrete_s = ((double) numerator / denumerator) * Math.pow(10, pow);
        // len_m is the length that the samples from offset cover.
        len_m = (data.length - offset) * ((LIGHT_SPEED_DIV_2_MPS * discrete_s) / 1.5);
        // This recovers the sample count from len_m. The 0.001 keeps a quotient such as
        // 899.9999999 from truncating to 899. Example: length 1000, offset 100 and 1 m per sample
        // give len_m 900 and 900 points. An offset past the end gives a negative count and
        // NegativeArraySizeException.
        int point_cnt = (int)(len_m / ((LIGHT_SPEED_DIV_2_MPS * discrete_s) / 1.5) + 0.001);
        dataarray.datamass = new short[ point_cnt ];
        System.arraycopy(data, offset, dataarray.datamass, 0, point_cnt);
        // The block receives len_m and stores 1.5 * len_m as clear_diap_m; setUkor(1.5) then gives
        // diap_m = len_m, 900 m in the example.
        dataarray.rfgParamBlock = new UniRFGParameters(numerator, denumerator, pow, len_m);
        dataarray.setUkor(1.5);
        return dataarray;
    }
    UniDataArray createDataArray(XTDR.DataArray dataArray)
    {
        // The copy constructor copies the samples and rebuilds the parameter block from the
        // source's.
        return new UniDataArray(dataArray);
    }
    private int point_cnt;
    public void reSampling(int numerator, int denumerator, int pow, double len_m)
    {
    }
    private double len_m;
}
