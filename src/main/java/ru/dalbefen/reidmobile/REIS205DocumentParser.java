/*
 * Converts device documents between raw little-endian byte images, JSON and in-memory blocks,
 * choosing the block type by XTDR.DocType: 1 builds a VOPTable, 2 a CableTable, 3 a BRGMemory, and
 * 4 an RFGParamBlock whose sample buffers become R205DataArray objects. Raw device data enters
 * through parse(byte[], XTDR), which splits it into xtdr.Body and xtdr.buffer, turns on device
 * name decoding and hands over to parseXTDR; saved JSON enters through parseXTDRjson. Every block
 * type pairs parse with toByteArray for the byte form and parseJson with serialize for JSON, so
 * each pair must keep the same field order and keys. The block classes are inner classes that read
 * the outer parser's parseFromDevice flag and material name arrays, so loadResource should run
 * before cable material names are needed, and enableParseDevice changes how every later table
 * parse decodes names. For reflectograms the parameter block must be parsed and attached to each
 * data array before that array parses its samples.
 */
package ru.dalbefen.reidmobile;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Every block type below is a non-static inner class, so each instance is created from a parser
 * object and reads that parser's parseFromDevice flag and material name arrays; the parser itself
 * keeps no per-document state besides these fields.
 */
public class REIS205DocumentParser implements REISDocumentParser,Serializable {
    static final String LOG_TAG = "myLogs";
    private static final long serialVersionUID = -6045973541737494024L;
    /**
     * False until enableParseDevice sets it, and nothing in this class clears it again. While
     * true, CableTable.parse and VOPTable.parse run Str_Decode mode 0 over each name buffer before
     * decoding it as CP1251, so a parser that once handled device data decodes every later table
     * the same way.
     */
    private boolean parseFromDevice = false;
    /**
     * Indexed directly by CableItem.Mater in ExportMaterialName, so only material codes 0 and 1
     * have an export name; any other code throws ArrayIndexOutOfBoundsException.
     */
    private static final String[] export_material_names = {"Copper","Aluminum"};
    /**
     * Null until loadResource runs. parseXTDR and parseXTDRjson pass this array into every
     * CableTable they create, and CableItem.getMaterialName indexes it by material code, so
     * loadResource has to come first if names are needed.
     */
    private String[] cable_material_names;

    /**
     * Loads the localized material names from the app's string-array resource and returns this, so
     * construction and loading can be chained in one expression.
     */
    public REIS205DocumentParser loadResource(Resources r)
    {
        cable_material_names = r.getStringArray(R.array.txt_REIS205_materials);
        return this;
    }

    /**
     * Checks that a reflectogram's sample layout fits before R205DataArray allocates and fills
     * arrays from it. mainShift gives the raw sample count 2^(OverSample+8), dataShift the
     * stretched count 2^(OverSample+8+Rast), and startv the number of leading padding slots; the
     * check passes when padding plus raw samples fit in the stretched array. Example: OverSample
     * 0, Rast 2 and Start 0x300 give 256 samples, 1024 slots and startv 3, and 3 + 256 <= 1024
     * passes.
     */
    private static boolean isSampleLayoutValid(RFGParamBlock p)
    {
        // A null block or a negative shift amount fails at once, since Java masks negative shift
        // counts instead of rejecting them.
        if (p == null || p.OverSample < 0 || p.Rast < 0) return false;
        int mainShift = p.OverSample + 8;
        int dataShift = mainShift + p.Rast;
        // A dataShift of 31 or more is refused because R205DataArray builds the stretched length
        // with an int shift, where 1 << 31 is negative and larger counts wrap.
        if (dataShift >= Integer.SIZE - 1) return false;
        long startv = p.Start >> mainShift;
        // Both sides are computed as long, so the sum cannot overflow even for the largest
        // accepted shift.
        return startv + (1L << mainShift) <= (1L << dataShift);
    }

    /**
     * One bridge measurement record. The byte form is an 8-byte little-endian header (two unsigned
     * 16-bit codes, then Mater, CurTemp, ModeSch and ModeCom as single bytes) followed by a float
     * payload whose length depends on ModeSch; the JSON form mirrors it inside a "brgmemory"
     * wrapper. parse, toByteArray, parseJson and serialize each switch on ModeSch with the same
     * case list and touch only the payload object that state selects.
     */
    public class BRGMemory implements XTDR.BodyParamBlock,Serializable{
        private static final int BR_MAX_POGR_CODE = 9998;
        private static final int BR_MAX_POGC_CODE = 2999;
        public static final int BRG_CONNNECTION_NO = 0;
        public static final int BRG_CONNNECTION_AB = 1;
        public static final int BRG_CONNNECTION_AC = 2;
        public static final int BRG_CONNNECTION_BC = 3;
        public static final int BRG_CONNNECTION_BA = 4;
        public static final int BRG_CONNNECTION_CA = 5;
        public static final int BRG_CONNNECTION_CB = 6;
        /**
         * ABC reuses the value of AB, so a ModeCom of 1 cannot tell the two apart.
         */
        public static final int BRG_CONNNECTION_ABC = BRG_CONNNECTION_AB;

        public static final int BRG_STATE_SETUP = 0;
        public static final int BRG_STATE_CABLE = 1;
        public static final int BRG_STATE_CABLE_CALIBR = 2;
        public static final int BRG_STATE_CAP = 3;
        public static final int BRG_STATE_CAP_CALIBR = 4;
        public static final int BRG_STATE_INSULATION = 5;
        public static final int BRG_STATE_INSULATION_CALIBR = 6;
        public static final int BRG_STATE_UDC = 7;
        public static final int BRG_STATE_UAC = 8;
        public static final int BRG_STATE_CABLE_DIFF = 9;
        public static final int BRG_STATE_LEAKAGE = 10;
        public static final int BRG_STATE_BREAK = 11;
        public static final int BRG_STATE_UDC_CALIBR = 12;
        public static final int BRG_STATE_UAC_CALIBR = 13;
        public static final int BRG_STATE_CAP_BEGIN_CALIBR = 14;
        public static final int BRG_STATE_INT_RES_CALIBR = 15;
        public static final int BRG_STATE_IZOL_CALIBR  = 16;
        /**
         * CHECK is another name for 16, the same value as IZOL_CALIBR; that is why the ModeSch
         * switches below list CHECK but no IZOL_CALIBR case, since Java rejects two case labels
         * with one value, and state 16 always reads or writes the six-float CapIzAll payload.
         */
        public static final int BRG_STATE_CHECK = BRG_STATE_IZOL_CALIBR;

        public final static int thisSize = 32;
        private static final String JSON_TAG_POGR = "pogon_r";
        private static final String JSON_TAG_POGC = "pogon_c";
        private static final String JSON_TAG_MATER = "material";
        private static final String JSON_TAG_CURTEMP = "temp";
        private static final String JSON_TAG_SCHEM = "schem";
        private static final String JSON_TAG_CONNECTION = "connection";
        private static final String JSON_TAG_LOOP = "loop";
        private static final String JSON_TAG_CAP = "cap";
        private static final String JSON_TAG_INSULATION = "insulation";
        private static final String JSON_TAG_DC = "dc";
        private static final String JSON_TAG_AC = "ac";
        private static final String JSON_TAG_LOOP_DIF = "loop_dif";
        private static final String JSON_TAG_LEAKAGE = "leakage";
        private static final String JSON_TAG_BREAK = "break";
        private static final String JSON_TAG_CHECK = "check";
        public static final String JSON_TAG_BRG_MEMORY = "brgmemory";


        /**
         * PogR and PogC hold the unsigned 16-bit codes from the header, 0 to 65535 after a byte
         * parse; CodeToPogR, CodeToPogC and their inverses convert them to and from values.
         */
        public int PogR;
        public int PogC;
        /**
         * Mater through ModeCom are kept as signed bytes exactly as read, so codes above 127
         * appear negative here and in JSON.
         */
        public byte Mater;
        public byte CurTemp;
        public byte ModeSch;
        public byte ModeCom;

        //object
        Loop loop;
        /**
         * loop and the fields below each hold the payload for one measurement state. parse and
         * parseJson create only the one selected by ModeSch and leave the rest as they were, so
         * serialize and toByteArray need that same object set for the current ModeSch; changing
         * ModeSch by hand also requires setting the matching payload object.
         */
        Cap cap;
        Insul insul;
        DC dc;
        AC ac;
        LoopDif loopDif;
        Fault fault;
        Break mbreak;
        CapIzAll capIzAll;

        /**
         * Payload for BRG_STATE_CABLE: a single float, written as four bytes in the destination
         * buffer's byte order and as a one-key object in JSON.
         */
        public class Loop implements Serializable{
            private static final String JSON_TAG_RX = "rx";
            float Rx;

            public Loop(){/*default ctor for json parsing*/}

            public Loop(float nRx)
            {
                Rx = nRx;
            }

            public void toByteArray(ByteBuffer dst)
            {
                dst.putFloat(Rx);
            }
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_RX).value(Rx);
                jw.endObject();
            }
            public void parseJson(JSONObject jo) throws IOException {
                // The JSON double is narrowed to float, so a value serialize wrote from a float
                // reads back unchanged while other doubles lose precision.
                Rx = (float) jo.getDouble(JSON_TAG_RX);
            }
        };

        /**
         * Payload for BRG_STATE_CAP: a single float, handled like Loop.
         */
        public class Cap implements Serializable{
            private static final String JSON_TAG_CX = "cx";
            float Cx;

            public Cap(){/*default ctor for json parsing*/}
            public Cap(float nCx)
            {
                Cx = nCx;
            }
            public void toByteArray(ByteBuffer dst)
            {
                dst.putFloat(Cx);
            }
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_CX).value(Cx);
                jw.endObject();
            }
            public void parseJson(JSONObject jo) throws IOException {
                Cx = (float) jo.getDouble(JSON_TAG_CX);
            }
        };

        /**
         * Payload for BRG_STATE_INSULATION: a single float, handled like Loop.
         */
        public class Insul implements Serializable{
            private static final String JSON_TAG_RI = "ri";
            float Ri;

            public Insul(){/*default ctor for json parsing*/}
            public Insul(float nRi)
            {
                Ri = nRi;
            }
            public void toByteArray(ByteBuffer dst)
            {
                dst.putFloat(Ri);
            }
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_RI).value(Ri);
                jw.endObject();
            }
            public void parseJson(JSONObject jo) throws IOException {
                Ri = (float) jo.getDouble(JSON_TAG_RI);
            }
        };
        /**
         * Payload for BRG_STATE_UDC; AC below has the same shape for BRG_STATE_UAC, and both use
         * key "u" inside their own nested JSON object.
         */
        public class DC implements Serializable{
            private static final String JSON_TAG_U = "u";
            float U;

            public DC(){/*default ctor for json parsing*/}
            public DC(float nU)
            {
                U = nU;
            }
            public void toByteArray(ByteBuffer dst)
            {
                dst.putFloat(U);
            }
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_U).value(U);
                jw.endObject();
            }
            public void parseJson(JSONObject jo) throws IOException {
                U = (float) jo.getDouble(JSON_TAG_U);
            }
        };
        public class AC implements Serializable{
            private static final String JSON_TAG_U = "u";
            float U;

            public AC(){/*default ctor for json parsing*/}
            public AC(float nU)
            {
                U = nU;
            }
            public void toByteArray(ByteBuffer dst)
            {
                dst.putFloat(U);
            }
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_U).value(U);
                jw.endObject();
            }
            public void parseJson(JSONObject jo) throws IOException {
                U = (float) jo.getDouble(JSON_TAG_U);
            }
        };
        /**
         * Payload for BRG_STATE_CABLE_DIFF: five floats. toByteArray writes them in the order Rs,
         * Rl, Rc, Rla, Rlb, the same order BRGMemory.parse reads them, so reordering either side
         * swaps values in the byte form.
         */
        public class LoopDif implements Serializable{
            private static final String JSON_TAG_RS = "rs";
            private static final String JSON_TAG_RL = "rl";
            private static final String JSON_TAG_RC = "rc";
            private static final String JSON_TAG_RLA = "rla";
            private static final String JSON_TAG_RLB = "rlb";
            float Rs;
            float Rl;
            float Rc;
            float Rla;
            float Rlb;
            public void toByteArray(ByteBuffer dst)
            {
                dst.putFloat(Rs);
                dst.putFloat(Rl);
                dst.putFloat(Rc);
                dst.putFloat(Rla);
                dst.putFloat(Rlb);
            }
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_RS).value(Rs);
                jw.key(JSON_TAG_RL).value(Rl);
                jw.key(JSON_TAG_RC).value(Rc);
                jw.key(JSON_TAG_RLA).value(Rla);
                jw.key(JSON_TAG_RLB).value(Rlb);
                jw.endObject();
            }
            public void parseJson(JSONObject jo) throws IOException {
                Rs = (float) jo.getDouble(JSON_TAG_RS);
                Rl = (float) jo.getDouble(JSON_TAG_RL);
                Rc = (float) jo.getDouble(JSON_TAG_RC);
                Rla = (float) jo.getDouble(JSON_TAG_RLA);
                Rlb = (float) jo.getDouble(JSON_TAG_RLB);

            }

        };
        /**
         * Payload for BRG_STATE_LEAKAGE: three floats in the order Rs, Rl, Ri, matching the order
         * BRGMemory.parse reads.
         */
        public class Fault implements Serializable{
            private static final String JSON_TAG_RS = "rs";
            private static final String JSON_TAG_RL = "rl";
            private static final String JSON_TAG_RI = "ri";

            float Rs;
            float Rl;
            float Ri;

            public void toByteArray(ByteBuffer dst)
            {
                dst.putFloat(Rs);
                dst.putFloat(Rl);
                dst.putFloat(Ri);
            }
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_RS).value(Rs);
                jw.key(JSON_TAG_RL).value(Rl);
                jw.key(JSON_TAG_RI).value(Ri);
                jw.endObject();
            }
            public void parseJson(JSONObject jo) throws IOException {
                Rs = (float) jo.getDouble(JSON_TAG_RS);
                Rl = (float) jo.getDouble(JSON_TAG_RL);
                Ri = (float) jo.getDouble(JSON_TAG_RI);
            }
        };
        /**
         * Payload for BRG_STATE_BREAK: FullCx, Cx and Ri as three floats in that order, matching
         * BRGMemory.parse.
         */
        public class Break implements Serializable{
            private static final String JSON_TAG_FULLCX = "fullcx";
            private static final String JSON_TAG_CX = "cx";
            private static final String JSON_TAG_RI = "ri";

            float FullCx;
            float Cx;
            float Ri;

            public void toByteArray(ByteBuffer dst)
            {
                dst.putFloat(FullCx);
                dst.putFloat(Cx);
                dst.putFloat(Ri);
            }
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_FULLCX).value(FullCx);
                jw.key(JSON_TAG_CX).value(Cx);
                jw.key(JSON_TAG_RI).value(Ri);
                jw.endObject();
            }
            public void parseJson(JSONObject jo) throws IOException {
                FullCx = (float) jo.getDouble(JSON_TAG_FULLCX);
                Cx = (float) jo.getDouble(JSON_TAG_CX);
                Ri = (float) jo.getDouble(JSON_TAG_RI);
            }

        };
        /**
         * Payload for state 16 (BRG_STATE_CHECK): the three R values followed by the three C
         * values as six floats, the order BRGMemory.parse reads them.
         */
        public class CapIzAll implements Serializable{
            private static final String JSON_TAG_RAB = "rab";
            private static final String JSON_TAG_RAC = "rac";
            private static final String JSON_TAG_RBC = "rbc";

            private static final String JSON_TAG_CAB = "cab";
            private static final String JSON_TAG_CAC = "cac";
            private static final String JSON_TAG_CBC = "cbc";

            float Rab;
            float Rac;
            float Rbc;
            float Cab;
            float Cac;
            float Cbc;

            public void toByteArray(ByteBuffer dst)
            {
                dst.putFloat(Rab);
                dst.putFloat(Rac);
                dst.putFloat(Rbc);
                dst.putFloat(Cab);
                dst.putFloat(Cac);
                dst.putFloat(Cbc);
            }
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_RAB).value(Rab);
                jw.key(JSON_TAG_RAC).value(Rac);
                jw.key(JSON_TAG_RBC).value(Rbc);
                jw.key(JSON_TAG_CAB).value(Cab);
                jw.key(JSON_TAG_CAC).value(Cac);
                jw.key(JSON_TAG_CBC).value(Cbc);
                jw.endObject();
            }
            public void parseJson(JSONObject jo) throws IOException {
                Rab = (float) jo.getDouble(JSON_TAG_RAB);
                Rac = (float) jo.getDouble(JSON_TAG_RAC);
                Rbc = (float) jo.getDouble(JSON_TAG_RBC);
                Cab = (float) jo.getDouble(JSON_TAG_CAB);
                Cac = (float) jo.getDouble(JSON_TAG_CAC);
                Cbc = (float) jo.getDouble(JSON_TAG_CBC);
            }

        };

        /**
         * Reads the header and, for a measurement state, its payload from a little-endian view of
         * data. It always returns true; input shorter than header plus payload makes ByteBuffer
         * throw BufferUnderflowException, and bytes past the payload are ignored. A ModeSch with
         * no case, such as BRG_STATE_SETUP (0) or any value above 16, reads only the header.
         */
        @Override
        public boolean parse(byte[] data) {
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            PogR = bb.getShort();
            // getShort is signed, so adding 65536 restores the unsigned code: bytes FF FF read as
            // -1 and become 65535.
            if (PogR<0) PogR += 65536;
            PogC = bb.getShort();
            if (PogC<0) PogC += 65536;
            Mater = bb.get();
            CurTemp = bb.get();
            ModeSch = bb.get();
            ModeCom = bb.get();

            switch(ModeSch) {
                case BRGMemory.BRG_STATE_CABLE:
                    Log.d(LOG_TAG,"BRG SCH: шлейф");
                    loop = new BRGMemory.Loop(bb.getFloat());
                    break;
                case BRGMemory.BRG_STATE_CAP:
                    Log.d(LOG_TAG,"BRG SCH: ёмкость");
                    cap = new BRGMemory.Cap(bb.getFloat());
                    break;
                case BRGMemory.BRG_STATE_INSULATION:
                    Log.d(LOG_TAG,"BRG SCH: изоляция");
                    insul = new BRGMemory.Insul(bb.getFloat());
                    break;
                case BRGMemory.BRG_STATE_UDC:
                    dc = new DC(bb.getFloat());
                    break;

                case BRGMemory.BRG_STATE_UAC:
                    ac = new AC(bb.getFloat());
                    break;
                case BRGMemory.BRG_STATE_CABLE_DIFF:
                    loopDif = new LoopDif();

                    loopDif.Rs=bb.getFloat();
                    loopDif.Rl=bb.getFloat();
                    loopDif.Rc=bb.getFloat();
                    loopDif.Rla=bb.getFloat();
                    loopDif.Rlb=bb.getFloat();
                    break;
                case BRGMemory.BRG_STATE_LEAKAGE:
                    fault = new Fault();
                    fault.Rs = bb.getFloat();
                    fault.Rl = bb.getFloat();
                    fault.Ri = bb.getFloat();
                    break;
                case BRGMemory.BRG_STATE_BREAK:
                    mbreak = new Break();
                    mbreak.FullCx = bb.getFloat();
                    mbreak.Cx = bb.getFloat();
                    mbreak.Ri = bb.getFloat();
                    break;
                case BRGMemory.BRG_STATE_CHECK:
                    capIzAll = new CapIzAll();
                    capIzAll.Rab = bb.getFloat();
                    capIzAll.Rac = bb.getFloat();
                    capIzAll.Rbc = bb.getFloat();
                    capIzAll.Cab = bb.getFloat();
                    capIzAll.Cac = bb.getFloat();
                    capIzAll.Cbc = bb.getFloat();
                    break;

                // Calibration states carry no payload in this layout; any bytes after the header
                // are left unread and no payload object is created.
                case BRGMemory.BRG_STATE_CABLE_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_CAP_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_INSULATION_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_UDC_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_UAC_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_CAP_BEGIN_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_INT_RES_CALIBR:
                    break;

            }

            return true;
        }

        /**
         * Writes the header fields under their keys, then one nested object for the payload
         * ModeSch selects. The byte fields go out as their signed values, which parse_BRGMemory
         * reads back with the same byte casts. Calibration states and unknown ModeSch values write
         * the header only.
         */
        private void brgMemory_serialize(JSONWriter jw) throws IOException
        {
            jw.object();
            jw.key(JSON_TAG_POGR).value(PogR);
            jw.key(JSON_TAG_POGC).value(PogC);
            jw.key(JSON_TAG_MATER).value(Mater);
            jw.key(JSON_TAG_CURTEMP).value(CurTemp);
            jw.key(JSON_TAG_SCHEM).value(ModeSch);
            jw.key(JSON_TAG_CONNECTION).value(ModeCom);

            switch(ModeSch){
                case BRGMemory.BRG_STATE_CABLE:
                    jw.key(JSON_TAG_LOOP);
                    loop.serialize(jw);
                    break;
                case BRGMemory.BRG_STATE_CAP:
                    jw.key(JSON_TAG_CAP);
                    cap.serialize(jw);
                    break;
                case BRGMemory.BRG_STATE_INSULATION:
                    jw.key(JSON_TAG_INSULATION);
                    insul.serialize(jw);
                    break;
                case BRGMemory.BRG_STATE_UDC:
                    jw.key(JSON_TAG_DC);
                    dc.serialize(jw);
                    break;
                case BRGMemory.BRG_STATE_UAC:
                    jw.key(JSON_TAG_AC);
                    ac.serialize(jw);
                    break;
                case BRGMemory.BRG_STATE_CABLE_DIFF:
                    jw.key(JSON_TAG_LOOP_DIF);
                    loopDif.serialize(jw);
                    break;
                case BRGMemory.BRG_STATE_LEAKAGE:
                    jw.key(JSON_TAG_LEAKAGE);
                    fault.serialize(jw);
                    break;
                case BRGMemory.BRG_STATE_BREAK:
                    jw.key(JSON_TAG_BREAK);
                    mbreak.serialize(jw);
                    break;
                case BRGMemory.BRG_STATE_CHECK:
                    jw.key(JSON_TAG_CHECK);
                    capIzAll.serialize(jw);
                    break;

                case BRGMemory.BRG_STATE_CABLE_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_CAP_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_INSULATION_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_UDC_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_UAC_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_CAP_BEGIN_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_INT_RES_CALIBR:
                    break;

            }

            jw.endObject();

        }
        /**
         * Wraps the record as {"brgmemory": {...}}; parseJson expects this wrapper, so the two
         * must stay in step.
         */
        @Override
        public void serialize(JSONWriter jw) throws IOException
        {
            jw.object();
            jw.key(JSON_TAG_BRG_MEMORY);
            brgMemory_serialize(jw);
            jw.endObject();
        }

        /**
         * Counterpart of brgMemory_serialize. The byte casts keep only the low 8 bits, so a JSON
         * value of 200 becomes -56, the value serialize would have written for that byte. PogR and
         * PogC are stored as given.
         */
        private void parse_BRGMemory(JSONObject jo) throws IOException
        {
            PogR = jo.getInt(JSON_TAG_POGR);
            PogC = jo.getInt(JSON_TAG_POGC);
            Mater = (byte) jo.getInt(JSON_TAG_MATER);
            CurTemp = (byte) jo.getInt(JSON_TAG_CURTEMP);
            ModeSch = (byte) jo.getInt(JSON_TAG_SCHEM);
            ModeCom = (byte) jo.getInt(JSON_TAG_CONNECTION);

            switch (ModeSch) {
                case BRGMemory.BRG_STATE_CABLE:
                    loop = new BRGMemory.Loop();
                    loop.parseJson(jo.getJSONObject(JSON_TAG_LOOP));
                    break;
                case BRGMemory.BRG_STATE_CAP:
                    cap = new BRGMemory.Cap();
                    cap.parseJson(jo.getJSONObject(JSON_TAG_CAP));
                    break;
                case BRGMemory.BRG_STATE_INSULATION:
                    insul = new BRGMemory.Insul();
                    insul.parseJson(jo.getJSONObject(JSON_TAG_INSULATION));
                    break;
                case BRGMemory.BRG_STATE_UDC:
                    dc = new DC();
                    dc.parseJson(jo.getJSONObject(JSON_TAG_DC));
                    break;
                case BRGMemory.BRG_STATE_UAC:
                    ac = new AC();
                    ac.parseJson(jo.getJSONObject(JSON_TAG_AC));
                    break;
                case BRGMemory.BRG_STATE_CABLE_DIFF:
                    loopDif = new LoopDif();
                    loopDif.parseJson(jo.getJSONObject(JSON_TAG_LOOP_DIF));
                    break;
                case BRGMemory.BRG_STATE_LEAKAGE:
                    fault = new Fault();
                    fault.parseJson(jo.getJSONObject(JSON_TAG_LEAKAGE));
                    break;
                case BRGMemory.BRG_STATE_BREAK:
                    mbreak = new Break();
                    mbreak.parseJson(jo.getJSONObject(JSON_TAG_BREAK));
                    break;
                case BRGMemory.BRG_STATE_CHECK:
                    capIzAll = new CapIzAll();
                    capIzAll.parseJson(jo.getJSONObject(JSON_TAG_CHECK));
                    break;

                case BRGMemory.BRG_STATE_CABLE_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_CAP_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_INSULATION_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_UDC_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_UAC_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_CAP_BEGIN_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_INT_RES_CALIBR:
                    break;

            }
        }
        /**
         * Expects the object serialize produced and reads the record from its "brgmemory" member.
         */
        @Override
        public void parseJson(JSONObject jo) throws IOException
        {
            parse_BRGMemory(jo.getJSONObject(JSON_TAG_BRG_MEMORY));
        }

        /**
         * Writes the same 8-byte header and payload that parse reads. Codes above 32767 are moved
         * into the signed short range before the cast, so 40000 becomes -25536 and is written as
         * the bytes 40 9C, which parse turns back into 40000. Numbers go out in dst's byte order,
         * so dst must be little-endian for parse to read them back.
         */
        @Override
        public void toByteArray(ByteBuffer dst) {
            int tmpi;
            tmpi = PogR;
            if(tmpi>Short.MAX_VALUE)tmpi -= 65536;
            dst.putShort((short)tmpi);
            tmpi = PogC;
            if(tmpi>Short.MAX_VALUE)tmpi -= 65536;
            dst.putShort((short)tmpi);

            dst.put(Mater);
            dst.put(CurTemp);
            dst.put(ModeSch);
            dst.put(ModeCom);
            switch(ModeSch){

                case BRGMemory.BRG_STATE_CABLE:
                    loop.toByteArray(dst);
                    break;
                case BRGMemory.BRG_STATE_CAP:
                    cap.toByteArray(dst);
                    break;
                case BRGMemory.BRG_STATE_INSULATION:
                    insul.toByteArray(dst);
                    break;
                case BRGMemory.BRG_STATE_UDC:
                    dc.toByteArray(dst);
                    break;
                case BRGMemory.BRG_STATE_UAC:
                    ac.toByteArray(dst);
                    break;
                case BRGMemory.BRG_STATE_CABLE_DIFF:
                    loopDif.toByteArray(dst);
                    break;
                case BRGMemory.BRG_STATE_LEAKAGE:
                    fault.toByteArray(dst);
                    break;
                case BRGMemory.BRG_STATE_BREAK:
                    mbreak.toByteArray(dst);
                    break;
                case BRGMemory.BRG_STATE_CHECK:
                    capIzAll.toByteArray(dst);
                    break;

                case BRGMemory.BRG_STATE_CABLE_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_CAP_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_INSULATION_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_UDC_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_UAC_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_CAP_BEGIN_CALIBR:
                    break;
                case BRGMemory.BRG_STATE_INT_RES_CALIBR:
                    break;
            }

        }

        /**
         * Clamps the code to 9998 and maps it to (code + 1) / 10000, so code 0 gives 0.0001, code
         * 999 gives 0.1 and every code above 9998 gives 0.9999.
         */
        public float CodeToPogR()
        {
            int code;
            code = PogR>BR_MAX_POGR_CODE?BR_MAX_POGR_CODE:PogR;
            return (code + 1)/10000.0f;
        }
        /**
         * Same scheme with divisor 1e13 and cap 2999: code 999 gives 1e-10 and the cap gives
         * 3e-10.
         */
        public float CodeToPogC ()
        {
            int code;
            code = PogC>BR_MAX_POGC_CODE?BR_MAX_POGC_CODE:PogC;
            return (code + 1)/10000000000000.0f;
        }
        /**
         * Inverse of CodeToPogR: takes the magnitude of r, scales by 10000, subtracts 1 and
         * truncates toward zero, then caps at 9998. For r = 0.1, 10000 * 0.1 is 1000.0, so the
         * code is 999, which CodeToPogR maps back to 0.1.
         */
        public void PogRToCode(double r)
        {
            PogR = (int)(10000.0*Math.abs(r) -1);
            if(PogR>BR_MAX_POGR_CODE)PogR = BR_MAX_POGR_CODE;
        }
        /**
         * Inverse of CodeToPogC on the same pattern: c = 1e-10 gives 1000 - 1 = 999, and larger
         * magnitudes are capped at 2999.
         */
        public void PogCToCode(double c)
        {
            PogC = (int) (10000000000000.0 * Math.abs(c) - 1);
            if(PogC>BR_MAX_POGC_CODE)PogC = BR_MAX_POGC_CODE;
        }
        @Override
        public XTDR.BodyParamBlock cloneBlock() {
            return null;
        }
    @Override
    public boolean comapre(XTDR.BodyParamBlock cblock) {
        return false;
    }
}

    /**
     * Editable list of cable entries. In byte form the table is a run of 32-byte little-endian
     * records, each 27 name bytes, one material byte and two unsigned 16-bit codes, with no count
     * or header; in JSON it is an array under "cable_table". mMaterials comes from the constructor
     * and supplies display names for material codes.
     */
    public class CableTable implements XTDR.BodyParamBlock,Serializable,XTDR.ICableTable{
        public static final String JSON_TAG_CABLE_TABLE = "cable_table";
        private static final int BR_MAX_POGR_CODE = 9998;
        private static final int BR_MIN_POGR_CODE = 0;
        private static final int BR_MAX_POGC_CODE = 2999;
        private static final int BR_MIN_POGC_CODE = 0;
        private static final String DEF_ITEM_NAME = "New Cable";
        /**
         * Declared with the interface type, so addTable can put in items from other ICableTable
         * implementations; set, however, casts its argument to CableItem.
         */
        private ArrayList<XTDR.ICableItem> items = new ArrayList<XTDR.ICableItem>();
        private String[] mMaterials;
        private static final long serialVersionUID = 1091665954874436885L;
        public class CableItem implements Serializable,XTDR.ICableItem{


            private static final long serialVersionUID = 7459377485235306566L;
            /**
             * 27 name bytes + 1 material byte + 2 + 2 code bytes; CableTable.parse steps through
             * the data with exactly these field widths.
             */
            public final static int this_size = 32;
            public final static int CAB_NAME_SIZE = 27;

            private static final String JSON_TAG_NAME = "name";
            private static final String JSON_TAG_MATER = "mater";
            private static final String JSON_TAG_POGR = "pogr";
            private static final String JSON_TAG_POGC = "pogc";

            public String Name;
            public byte Mater;
            public int PogR;
            public int PogC;
            /**
             * The name is cut to 27 CP1251 bytes. Shorter names are zero-padded, and a 27-byte
             * name has no terminating zero. The whole padded buffer passes through
             * Str_Decode mode 1 before writing. dst must be little-endian. If CP1251 is
             * unavailable, nothing is written for this item.
             */
            @Override
            public void toByteArray(ByteBuffer dst) {
                byte[] nameBuffer = new byte [CAB_NAME_SIZE];
                byte[] name;
                int tmpi;
                try {
                    name = Name.getBytes("CP1251");
                    // Copies at most 27 bytes; CP1251 uses one byte per character, so a
                    // 30-character name keeps its first 27 characters.
                    for(int i=0;i<name.length && i<nameBuffer.length;i++){
                        nameBuffer[i] = name[i];
                    }
                    Str_Decode.str_decode(nameBuffer,1);
                    dst.put(nameBuffer);
                    dst.put(Mater);
                    // Same unsigned-to-short conversion as BRGMemory.toByteArray: code 65535
                    // becomes -1 and is written as FF FF.
                    tmpi = PogR;
                    if(tmpi>Short.MAX_VALUE)tmpi -= 65536;
                    dst.putShort((short)tmpi);
                    tmpi = PogC;
                    if(tmpi>Short.MAX_VALUE)tmpi -= 65536;
                    dst.putShort((short)tmpi);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            /**
             * Writes the name, the signed material byte and both codes; parseJson reads the same
             * four keys.
             */
            @Override
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_NAME).value(Name);
                jw.key(JSON_TAG_MATER).value(Mater);
                jw.key(JSON_TAG_POGR).value(PogR);
                jw.key(JSON_TAG_POGC).value(PogC);
                jw.endObject();
            }
            @Override
            public void parseJson(JSONObject jo) throws IOException {
                Name = jo.getString(JSON_TAG_NAME);
                Mater = (byte) jo.getInt(JSON_TAG_MATER);
                PogR = jo.getInt(JSON_TAG_POGR);
                PogC = jo.getInt(JSON_TAG_POGC);
            }
            /**
             * BR_MIN_POGR_CODE is 0, so this gives the same values as BRGMemory.CodeToPogR: code
             * 999 maps to 0.1 and codes above 9998 to 0.9999.
             */
            @Override
            public float CodeToPogR()
            {
                int code;
                code = PogR>BR_MAX_POGR_CODE?BR_MAX_POGR_CODE:PogR;
                return (code + BR_MIN_POGR_CODE + 1)/10000.0f;
            }
            @Override
            public float CodeToPogC ()
            {
                int code;
                code = PogC>BR_MAX_POGC_CODE?BR_MAX_POGC_CODE:PogC;
                return (code + BR_MIN_POGC_CODE + 1)/10000000000000.0f;
            }
            /**
             * Unlike the BRGMemory version it keeps the sign of r and clamps on both ends: r = 0.1
             * gives 999, r = 2 gives 19999 capped to 9998, and any r below 0.0001 gives 0.
             */
            @Override
            public void PogRToCode(double r)
            {
                PogR = (int)(10000.0*r -1);
                if(PogR>BR_MAX_POGR_CODE)PogR = BR_MAX_POGR_CODE;
                else if(PogR<BR_MIN_POGR_CODE)PogR = BR_MIN_POGR_CODE;
            }
            /**
             * Same pattern for PogC with the 1e13 scale and the range 0 to 2999; insertNewItem's
             * default of 10e-11, that is 1e-10, gives 999.
             */
            @Override
            public void PogCToCode(double c)
            {
                PogC = (int) (10000000000000.0 * c - 1);
                if(PogC>BR_MAX_POGC_CODE)PogC = BR_MAX_POGC_CODE;
                else if(PogC<BR_MIN_POGC_CODE)PogC = BR_MIN_POGC_CODE;
            }

            /**
             * Indexes mMaterials by the signed material byte. A table built by this parser gets
             * cable_material_names, which is null until loadResource runs; a Mater that is
             * negative or past the array end throws ArrayIndexOutOfBoundsException.
             */
            @Override
            public String getMaterialName() {
                return mMaterials[Mater];
            }

            @Override
            public String getName() {
                return Name;
            }

            @Override
            public void setName(String name) {
                Name = name;
            }

            /**
             * Uses the fixed two-entry export list instead of the localized names, so the result
             * does not depend on the app's resources.
             */
            @Override
            public String ExportMaterialName() {
                return export_material_names[Mater];
            }

            @Override
            public void setMaterialIndex(int index) {
                Mater = (byte)index;
            }

            /**
             * Copies all four fields into a new item created through this item's enclosing table,
             * so the copy shares that table's material names; it is not added to any list.
             */
            @Override
            public XTDR.ICableItem cloneItem() {
                CableItem nitem = new CableItem();
                nitem.Mater = Mater;
                nitem.Name = new String(Name);
                nitem.PogC = PogC;
                nitem.PogR = PogR;
                return nitem;
            }

            /**
             * Overwrites this item with another's fields. The argument must be a CableItem or the
             * cast throws ClassCastException, and its Name must not be null because new String
             * copies it.
             */
            @Override
            public void set(XTDR.ICableItem item) {
                CableItem citem = (CableItem)item;
                Mater = citem.Mater;
                Name = new String(citem.Name);
                PogC = citem.PogC;
                PogR= citem.PogR;
            }

            @Override
            public XTDR.ICableItem importItem(XTDR.ICableItem item) {
                return this;
            }

            @Override
            public float getTC() {
                return REIS205_Materials.getInstance().getMaterial(Mater).tc;
            }
        }

        public CableTable(String[] materials){
            mMaterials = materials;
        }
        @Override
        public XTDR.ICableTable newInstance() {
            return new CableTable(mMaterials);
        }
        /**
         * Appends the other table's item objects themselves, not copies, so both tables then share
         * them and an edit through one shows in the other. A null table is ignored.
         */
        @Override
        public void addTable(XTDR.ICableTable table)
        {
            if(table == null)return;
            for(XTDR.ICableItem bitem:table.getItems()){
                items.add(bitem);
            }
        }

        @Override
        public void importTable(XTDR.ICableTable table) {
            if(table == null)return;
            for(XTDR.ICableItem item:table.getItems()){
                items.add(new CableItem().importItem(item));
            }
        }


        /**
         * Returns the live list; changes made by callers alter this table directly.
         */
        @Override
        public ArrayList<XTDR.ICableItem> getItems()
        {
            return items;
        }

        /**
         * Inserts a default entry named "New Cable" with material 0 and code 999 for both values
         * (see PogRToCode and PogCToCode). position must be in 0..size, or ArrayList.add throws
         * IndexOutOfBoundsException.
         */
        @Override
        public void insertNewItem(int position) {
            CableItem item = new CableItem();
            item.Name = DEF_ITEM_NAME;
            item.Mater =0;
            item.PogRToCode(0.1);
            item.PogCToCode(10e-11);
            items.add(position,item);
        }
        /**
         * Out-of-range positions are ignored without error, unlike insertNewItem.
         */
        @Override
        public void removeItem(int position) {
            if(position < 0 || position >= items.size())return;
            items.remove(position);

        }

        /**
         * Each item writes its own object into one JSON array, in list order.
         */
        private void cable_table_serialize(JSONWriter jw) throws IOException
        {
            jw.array();
            for(XTDR.ICableItem item:items){
                item.serialize(jw);
            }
            jw.endArray();
        }
        /**
         * Appends to items without clearing; parseJson clears first.
         */
        private void parse_cable_table(JSONArray ja) throws IOException
        {

            CableItem item;
            for(int i=0;i<ja.length();i++){
                item = new CableItem();
                item.parseJson(ja.getJSONObject(i));
                items.add(item);
            }

        }
        /**
         * Rebuilds the table from a byte image of back-to-back 32-byte records. Empty data gives
         * an empty table and true. A length that is not a multiple of 32 makes the trailing
         * partial record throw BufferUnderflowException, with the complete records before it
         * already added.
         */
        @Override
        public boolean parse(byte[] data) {
            items.clear();
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            CableItem item;

            // One name buffer serves every record; bb.get overwrites all 27 bytes each time and
            // the String constructor copies them, so nothing carries over between items.
            byte[] nameBuffer = new byte[CableItem.CAB_NAME_SIZE];

            while(bb.remaining()!=0){
                item = new CableItem();
                bb.get(nameBuffer);
                // Device images pass through Str_Decode mode 0 here, the counterpart of mode 1 in
                // CableItem.toByteArray. Bytes from any other source are decoded as they are,
                // unless enableParseDevice has been called on this parser.
                if(parseFromDevice)Str_Decode.str_decode(nameBuffer,0);
                try {
                    item.Name= new String(nameBuffer,0,CableItem.CAB_NAME_SIZE,"CP1251");
                    // Cuts the name at the first zero char, so a name that starts with a zero is
                    // empty.
                    int i = item.Name.indexOf(0);
                    if(i>=0)item.Name=item.Name.substring(0,i);
                    Log.d(LOG_TAG, "find Cable name=" + item.Name);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Returning here leaves the records read so far in items.
                    return false;
                }
                // Mater is kept as a signed byte; the two codes get the same unsigned fix as in
                // BRGMemory.parse.
                item.Mater = bb.get();

                item.PogR = (bb.getShort());
                if(item.PogR<0)item.PogR += 65536;
                item.PogC = (bb.getShort());
                if(item.PogC<0)item.PogC += 65536;
                items.add(item);
            }
            return true;
        }

        @Override
        public void serialize(JSONWriter jw) throws IOException
        {
            jw.object();
            jw.key(JSON_TAG_CABLE_TABLE);
            cable_table_serialize(jw);
            jw.endObject();
        }
        @Override
        public void parseJson(JSONObject jo) throws IOException
        {
            // Clears first so parsing replaces the table instead of appending to it.
            items.clear();
            parse_cable_table(jo.getJSONArray(JSON_TAG_CABLE_TABLE));
        }

        /**
         * Writes every item in list order with no count or header, the layout parse reads back;
         * dst needs room for 32 bytes per item.
         */
        @Override
        public void toByteArray(ByteBuffer bb) {
            for(XTDR.ICableItem item:items){
                item.toByteArray(bb);
            }
        }

        @Override
        public XTDR.BodyParamBlock cloneBlock() {
            return null;
        }
        @Override
    public boolean comapre(XTDR.BodyParamBlock cblock) {
        return false;
    }
    }
    /**
     * List of named Ukor entries with the same structure as CableTable. In byte form each record
     * is 32 bytes, a 30-byte CP1251 name and one unsigned 16-bit Ukor code, with no header; in
     * JSON the array sits under "vop_table".
     */
    public class VOPTable implements XTDR.BodyParamBlock,Serializable, XTDR.IVOPTable{
        public static final String JSON_TAG_VOP_TABLE = "vop_table";
        /**
         * New entries get the same default name text CableTable uses.
         */
        private static final String DEF_ITEM_NAME = "New Cable";
        private ArrayList<XTDR.IVOPItem> items = new ArrayList<XTDR.IVOPItem>();
        public class VopItem implements Serializable,XTDR.IVOPItem{


            private static final long serialVersionUID = 2691217609843278971L;
            /**
             * 30 name bytes + 2 code bytes, the step VOPTable.parse advances per record.
             */
            public final static int this_size = 32;
            public final static int UKOR_NAME_SIZE = 30;
            private static final String JSON_TAG_NAME = "name";
            private static final String JSON_TAG_UKOR = "ukor";
            public String Name;
            public int    Ukor;
            /**
             * The name is cut to 30 CP1251 bytes; padding and Str_Decode mode 1 work as in
             * CableItem. dst must be little-endian.
             */
            @Override
            public void toByteArray(ByteBuffer dst) {
                byte[] nameBuffer = new byte [UKOR_NAME_SIZE];
                byte[] name;
                int tmpi;
                try {
                    name = Name.getBytes("CP1251");
                    for(int i=0;i<name.length && i<nameBuffer.length;i++){
                        nameBuffer[i] = name[i];
                    }
                    Str_Decode.str_decode(nameBuffer,1);
                    // The code is converted to the signed short range after the name is encoded,
                    // and name and code are written only if the encoding succeeded.
                    tmpi = Ukor;
                    if(tmpi>Short.MAX_VALUE)tmpi -= 65536;
                    dst.put(nameBuffer);
                    dst.putShort((short)tmpi);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            /**
             * Writes the name and the raw code; parseJson reads them back without range checks.
             */
            @Override
            public void serialize(JSONWriter jw) throws IOException {
                jw.object();
                jw.key(JSON_TAG_NAME).value(Name);
                jw.key(JSON_TAG_UKOR).value(Ukor);
                jw.endObject();
            }
            @Override
            public void parseJson(JSONObject jo) throws IOException {
                Name = jo.getString(JSON_TAG_NAME);
                Ukor = jo.getInt(JSON_TAG_UKOR);
            }
            /**
             * Code 5000 gives 1.5, the same mapping as RFGParamBlock.CodeToUkor. UkorToCode
             * rounds to the nearest code, and a factor below 1 gives a negative code.
             */
            @Override
            public double CodeToUkor() {
                return (Ukor)/10000.0 + 1;
            }
            /**
             * For example 1.2345 gives code 2345.
             */
            @Override
            public void UkorToCode(double ukor) {
                Ukor = (int)Math.round((ukor-1) * 10000);
            }
            @Override
            public String getName() {
                return Name;
            }
            @Override
            public void setName(String name) {
                Name = name;
            }

            /**
             * Copies another IVOPItem through its public factor rather than its code field, so
             * items of any implementation convert to this table's code scale; the name is copied
             * into a new String.
             */
            @Override
            public XTDR.IVOPItem importItem(XTDR.IVOPItem item) {
                Name = new String(item.getName());
                UkorToCode(item.CodeToUkor());
                return this;
            }
        }
        @Override
        public XTDR.IVOPTable newInstance() {
            return new VOPTable();
        }
        /**
         * Adds the other table's items themselves, not copies; each must be a VopItem or the cast
         * throws ClassCastException. A null table is ignored.
         */
        @Override
        public void addTable(XTDR.IVOPTable table)
        {
            if(table == null)return;
            for(XTDR.IVOPItem bitem:table.getItems()){
                items.add((VopItem)bitem);
            }
        }

        /**
         * Unlike addTable, builds a new VopItem for each source item through importItem, so any
         * IVOPItem implementation is accepted and the source table keeps its own objects.
         */
        @Override
        public void importTable(XTDR.IVOPTable table) {
            if(table == null)return;
            for(XTDR.IVOPItem item:table.getItems()){
                items.add(new VopItem().importItem(item));
            }
        }


        @Override
        public ArrayList<XTDR.IVOPItem> getItems()
        {
            return items;
        }

        /**
         * Inserts "New Cable" with factor 1.5; position must be in 0..size or ArrayList.add throws
         * IndexOutOfBoundsException.
         */
        @Override
        public void insertNewItem(int position) {
            VopItem item = new VopItem();
            item.Name = DEF_ITEM_NAME;
            item.UkorToCode(1.5);
            items.add(position,item);
        }
        /**
         * Out-of-range positions are ignored without error.
         */
        @Override
        public void removeItem(int position) {
            if(position < 0 || position >= items.size())return;
            items.remove(position);

        }

        private void vop_table_serialize(JSONWriter jw) throws IOException
        {
            jw.array();
            for(XTDR.IVOPItem item:items){
                item.serialize(jw);
            }
            jw.endArray();
        }
        private void parse_vop_table(JSONArray ja) throws IOException
        {

            VopItem item;
            for(int i=0;i<ja.length();i++){
                item = new VopItem();
                item.parseJson(ja.getJSONObject(i));
                items.add(item);
            }

        }
        /**
         * Same loop as CableTable.parse with 32-byte records: a 30-byte name, Str_Decode mode 0
         * when parseFromDevice is set, a cut at the first zero character, then the Ukor code read
         * as unsigned. A trailing partial record throws BufferUnderflowException; an encoding
         * failure returns false with the earlier records kept.
         */
        @Override
        public boolean parse(byte[] data) {
            items.clear();
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            VopItem item;

            byte[] nameBuffer = new byte[VopItem.UKOR_NAME_SIZE];

            while(bb.remaining()!=0){
                item = new VopItem();
                bb.get(nameBuffer);
                if(parseFromDevice)Str_Decode.str_decode(nameBuffer,0);
                try {
                    item.Name= new String(nameBuffer,0,VopItem.UKOR_NAME_SIZE,"CP1251");
                    int i = item.Name.indexOf(0);
                    if(i>=0)item.Name=item.Name.substring(0,i);
                    Log.d(LOG_TAG, "find Ukor name=" + item.Name);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
                item.Ukor = bb.getShort();
                // Adding 65536 turns the signed short into the unsigned code, so bytes FF FF give
                // 65535, a factor of 7.5535.
                if(item.Ukor<0)item.Ukor += 65536;
                items.add(item);
            }
            return true;
        }

        @Override
        public void serialize(JSONWriter jw) throws IOException
        {
            jw.object();
            jw.key(JSON_TAG_VOP_TABLE);
            vop_table_serialize(jw);
            jw.endObject();
        }
        @Override
        public void parseJson(JSONObject jo) throws IOException
        {
            // Clears first so parsing replaces the list.
            items.clear();
            parse_vop_table(jo.getJSONArray(JSON_TAG_VOP_TABLE));
        }

        @Override
        public void toByteArray(ByteBuffer bb) {
            for(XTDR.IVOPItem item:items){
                item.toByteArray(bb);
            }
        }

        @Override
        public XTDR.BodyParamBlock cloneBlock() {
            return null;
        }
        @Override
        public boolean comapre(XTDR.BodyParamBlock cblock) {
            return false;
        }
        @Override
        public void addItem(String name, double ukor) {

        }
        /**
         * Returns a fresh item tied to this table but does not add it to items.
         */
        @Override
        public XTDR.IVOPItem createItem()
        {
            return new VopItem();
        }
        @Override
        public void clear() {
            items.clear();
        }
    }
    /**
     * Parameter block that precedes a reflectogram's samples. The byte form is 64 bytes: seven
     * ints, three unsigned 16-bit values, two unused bytes, nine single bytes, an int and FineGain
     * fill bytes 0 to 49, then zeros and a checksum in byte 63. Besides the raw codes it caches
     * diap_m, curs_m and simple_discrete, which parse, parseJson and setUkor recompute from Ukor,
     * Diap, Rast and the cursors.
     */
    public class RFGParamBlock implements XTDR.BodyTDRBlock,Serializable{
        public static final String JSON_TAG_RFG_PARAM_BLOCK = "rfgParamBlock";
        private static final String JSON_TAG_DATA_VER = "dataversion";
        private static final String JSON_TAG_CURSORS = "cursors";
        private static final String JSON_TAG_START = "start";
        private static final String JSON_TAG_ZOND = "zond";
        private static final String JSON_TAG_BASESHIFT = "baseshift";
        private static final String JSON_TAG_BASESTART = "basestart";
        private static final String JSON_TAG_SKYLEN = "skylen";
        private static final String JSON_TAG_UKOR = "ukor";
        private static final String JSON_TAG_ZWAVE = "zwave";
        private static final String JSON_TAG_LF= "lineflags";
        private static final String JSON_TAG_DIAP = "diap";
        private static final String JSON_TAG_NUMAVER = "numaver";
        private static final String JSON_TAG_NUMAVERITEM = "numaveritem";
        private static final String JSON_TAG_GAIN = "gain";
        private static final String JSON_TAG_RAST = "rast";
        private static final String JSON_TAG_OVERSAMPLE = "oversample";
        private static final String JSON_TAG_BASERAST = "baserast";
        private static final String JSON_TAG_BASEGAIN = "basegain";
        private static final String JSON_TAG_SHIFT= "shift";
        private static final String JSON_TAG_FINEGAIN = "finegain";
        private static final long serialVersionUID = -612224015749125017L;
        /**
         * The byte image size; parseXTDR refuses a body shorter than this, and toByteArray always
         * writes exactly this many bytes.
         */
        public static final int thisSize = 64;
        /**
         * numerator / denominator x 10^pow is the elementary step 125/4096 x 10^-9; getZond_ns
         * multiplies Zond by 125/4096 itself, written there as 30517578.125 x 10^-9.
         */
        public static final int discrete_numerator = 125;
        public static final int discrete_denumerator = 4096;
        public static final int discrete_pow = -9;
        int DataVer;
        /**
         * Curs[0] is the measure cursor and Curs[1] the zero cursor, both as raw codes; curs_m
         * holds the matching lengths in the same order.
         */
        int Curs[]=new int[2];
        int Start;
        int Zond;
        int BaseShift;
        int BaseStart;
        int SkyLen;
        int Ukor;
        int ZWave;
        /**
         * LF is read as a signed byte, while Diap through BaseGain are read as unsigned 0..255 and
         * kept in shorts.
         */
        short LF;
        short Diap;
        short NumAver;
        short NumAverItem;
        short Gain;
        short Rast;
        short OverSample;
        short BaseRast;
        short BaseGain;
        int Shift;
        byte FineGain;
        /**
         * Cached values derived from the codes. Any code path that changes Ukor, Diap, Rast or a
         * cursor code must refresh them, as parse, parse_paramblock, setUkor and the cursor
         * setters do; cloneBlock copies them as they are.
         */
        private double diap_m;
        private double[] curs_m={0,0};
        private double simple_discrete;

        @Override
        public int getElementaryNumerator() {
            return discrete_numerator;
        }

        @Override
        public int getElementaryDenumerator() {
            return discrete_denumerator;
        }

        @Override
        public int getElementaryPow() {
            return discrete_pow;
        }

        /**
         * Factor = code / 10000 + 1: code 0 gives 1.0 and 2500 gives 1.25; getUkor and CodeToLenK
         * both go through here.
         */
        private double CodeToUkor(int c)
        {
            return c/10000.0d + 1;
        }
        /**
         * Length per cursor code: 4577636.71875 equals 1.5e8 x 125 / 4096, so this is 1.5e8 x
         * 125/4096 x 10^-9 divided by the factor. With Ukor 5000 it is 0.00457763671875 / 1.5 =
         * 0.0030517578125.
         */
        private double CodeToLenK()
        {
            return 4577636.71875d * Math.pow(10.0,discrete_pow) / CodeToUkor(Ukor);
        }

        @Override
        public double getUkor() {
            return  CodeToUkor(Ukor);
        }
        @Override
        public boolean parse(byte[] data)
        {
            // Null data returns false, but a short array is not checked here: fewer than 50 bytes
            // make ByteBuffer throw BufferUnderflowException, and parseXTDR checks for 64 before
            // calling. Bytes 50 to 63, including the checksum toByteArray writes, are not read.
            if(data == null) return false;
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            DataVer = bb.getInt();
            Curs[0] = bb.getInt();
            Curs[1] = bb.getInt();

            Start = bb.getInt();
            Zond = bb.getInt();
            BaseShift = bb.getInt();
            BaseStart = bb.getInt();

            // Masking with 0xFFFF keeps these three unsigned 0..65535 in ints, so bytes FF FF give
            // 65535 rather than -1.
            SkyLen = bb.getShort()&0xFFFF;
            Ukor = bb.getShort()&0xFFFF;
            ZWave = bb.getShort()&0xffff;
            // skip two unused bytes
            ((Buffer) bb).position(bb.position()+2);
            // LF keeps the sign of its byte, unlike the masked fields after it.
            LF = bb.get();
            Diap = (short) (bb.get()&0xFF);
            NumAver = (short) (bb.get()&0xFF);
            NumAverItem = (short) (bb.get()&0xFF);
            Gain = (short) (bb.get()&0xFF);
            Rast = (short) (bb.get()&0xFF);
            OverSample = (short) (bb.get()&0xFF);
            BaseRast = (short) (bb.get()&0xFF);
            BaseGain = (short) (bb.get()&0xFF);
            Shift = bb.getInt();
            FineGain = bb.get();


            // diap_m = length per code x 2^(Diap - Rast). Example: Diap 12, Rast 2 and Ukor 5000
            // give 0.0030517578125 x 1024 = 3.125. Diap must be at least Rast, since Java reduces
            // a negative shift count modulo 32 instead of shifting right.
            diap_m = CodeToLenK() * (1<<(Diap-Rast));
            curs_m[0] = CodeToLenK() * Curs[0];
            curs_m[1] = CodeToLenK() * Curs[1];

            // With the constants above this is the same formula as CodeToLenK() in another order:
            // 1.5e8 x 125 / 4096 x 10^-9 / factor.
            simple_discrete = 1.5e8 / getUkor() * discrete_numerator / discrete_denumerator * Math.pow(10,discrete_pow);
            return true;
        }
        /**
         * Builds the 64-byte image in its own little-endian buffer and copies the bytes into dst,
         * so unlike the other blocks the result does not depend on dst's byte order. Bytes 50 to
         * 62 stay zero from allocate.
         */
        @Override
        public void toByteArray(ByteBuffer dst)
        {
            Log.d(LOG_TAG, "RFGParamBlock.toByteArray");
            byte CS=0;
            ByteBuffer  bb = ByteBuffer.allocate(thisSize);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.putInt(DataVer);
            bb.putInt(Curs[0]);
            bb.putInt(Curs[1]);
            bb.putInt(Start);
            bb.putInt(Zond);
            bb.putInt(BaseShift);
            bb.putInt(BaseStart);

            int tmpi;

            tmpi = SkyLen;
            // Values above 32767 move into the signed short range so the cast writes their low 16
            // bits; 65535 is written as FF FF, which parse masks back to 65535.
            if(tmpi>Short.MAX_VALUE)tmpi -= 65536;
            bb.putShort((short)tmpi);
            tmpi = Ukor;
            if(tmpi>Short.MAX_VALUE)tmpi -= 65536;
            bb.putShort((short) tmpi);
            tmpi = ZWave;
            if(tmpi>Short.MAX_VALUE)tmpi -= 65536;
            bb.putShort((short) tmpi);
            // two unused bytes
            bb.put((byte) 0);
            bb.put((byte) 0);
            // The byte cast keeps only the low 8 bits of LF, matching the signed byte parse reads.
            bb.put((byte) LF);
            tmpi = Diap;
            // Values 128..255 become -128..-1 so the byte cast writes the same bits parse masks
            // back; 200 becomes -56, written as C8.
            if(tmpi>Byte.MAX_VALUE)tmpi -= 256;
            bb.put((byte) tmpi);
            tmpi = NumAver;
            if(tmpi>Byte.MAX_VALUE)tmpi -= 256;
            bb.put((byte) tmpi);
            tmpi = NumAverItem;
            if(tmpi>Byte.MAX_VALUE)tmpi -= 256;
            bb.put((byte) tmpi);
            tmpi = Gain;
            if(tmpi>Byte.MAX_VALUE)tmpi -= 256;
            bb.put((byte) tmpi);
            tmpi = Rast;
            if(tmpi>Byte.MAX_VALUE)tmpi -= 256;
            bb.put((byte) tmpi);
            tmpi = OverSample;
            if(tmpi>Byte.MAX_VALUE)tmpi -= 256;
            bb.put((byte) tmpi);
            tmpi = BaseRast;
            if(tmpi>Byte.MAX_VALUE)tmpi -= 256;
            bb.put((byte) tmpi);
            tmpi = BaseGain;
            if(tmpi>Byte.MAX_VALUE)tmpi -= 256;
            bb.put((byte) tmpi);
            bb.putInt(Shift);
            bb.put(FineGain);

            // last byte holds the checksum of all preceding bytes
            byte[] arr=bb.array();
            // Checksum over bytes 0 to 62, stored in byte 63. Byte addition wraps modulo 256, so
            // bytes 200 and 100 sum to 44.
            for(int i=0;i<arr.length-1;i++)
            {
                CS+=arr[i];
            }
            arr[arr.length-1]=CS;
            dst.put(arr);
            Log.d(LOG_TAG, "RFGParamBlock.toByteArray.OK...");
        }

        /**
         * Writes the raw codes only, with the two cursors as a two-element array; derived lengths
         * are not stored, and parse_paramblock recomputes them.
         */
        public void serialize_paramblock(JSONWriter jw) throws IOException
        {
            jw.object();
            jw.key(JSON_TAG_DATA_VER).value(DataVer);
            jw.key(JSON_TAG_CURSORS);
            jw.array();
            jw.value(Curs[0]);
            jw.value(Curs[1]);
            jw.endArray();
            jw.key(JSON_TAG_START).value(Start);
            jw.key(JSON_TAG_ZOND).value(Zond);
            jw.key(JSON_TAG_BASESHIFT).value(BaseShift);
            jw.key(JSON_TAG_BASESTART).value(BaseStart);
            jw.key(JSON_TAG_SKYLEN).value(SkyLen);
            jw.key(JSON_TAG_UKOR).value(Ukor);
            jw.key(JSON_TAG_ZWAVE).value(ZWave);
            jw.key(JSON_TAG_LF).value(LF);
            jw.key(JSON_TAG_DIAP).value(Diap);
            jw.key(JSON_TAG_NUMAVER).value(NumAver);
            jw.key(JSON_TAG_NUMAVERITEM).value(NumAverItem);
            jw.key(JSON_TAG_GAIN).value(Gain);
            jw.key(JSON_TAG_RAST).value(Rast);
            jw.key(JSON_TAG_OVERSAMPLE).value(OverSample);
            jw.key(JSON_TAG_BASERAST).value(BaseRast);
            jw.key(JSON_TAG_BASEGAIN).value(BaseGain);
            jw.key(JSON_TAG_SHIFT).value(Shift);
            jw.key(JSON_TAG_FINEGAIN).value(FineGain);
            jw.endObject();
        }
        @Override
        public void serialize(JSONWriter jw) throws IOException
        {
            jw.object();
            jw.key(JSON_TAG_RFG_PARAM_BLOCK);
            serialize_paramblock(jw);
            jw.endObject();
        }

        /**
         * Reads the keys serialize_paramblock writes and refreshes diap_m and curs_m but not
         * simple_discrete; parseJson sets that afterwards, so calling this method directly leaves
         * simple_discrete from the previous state.
         */
        public void parse_paramblock(JSONObject jo) throws IOException
        {
            DataVer = jo.getInt(JSON_TAG_DATA_VER);
            JSONArray jasub = jo.getJSONArray(JSON_TAG_CURSORS);
            Curs[0] = jasub.getInt(0);
            Curs[1] = jasub.getInt(1);
            Start = jo.getInt(JSON_TAG_START);
            Zond = jo.getInt(JSON_TAG_ZOND);
            BaseShift = jo.getInt(JSON_TAG_BASESHIFT);
            BaseStart = jo.getInt(JSON_TAG_BASESTART);
            SkyLen = jo.getInt(JSON_TAG_SKYLEN);
            Ukor = jo.getInt(JSON_TAG_UKOR);
            ZWave = jo.getInt(JSON_TAG_ZWAVE);
            LF = (short) jo.getInt(JSON_TAG_LF);
            Diap = (short) jo.getInt(JSON_TAG_DIAP);
            NumAver = (short) jo.getInt(JSON_TAG_NUMAVER);
            NumAverItem = (short) jo.getInt(JSON_TAG_NUMAVERITEM);
            Gain = (short) jo.getInt(JSON_TAG_GAIN);
            Rast = (short) jo.getInt(JSON_TAG_RAST);
            OverSample = (short) jo.getInt(JSON_TAG_OVERSAMPLE);
            BaseRast = (short) jo.getInt(JSON_TAG_BASERAST);
            BaseGain = (short) jo.getInt(JSON_TAG_BASEGAIN);
            Shift = jo.getInt(JSON_TAG_SHIFT);
            FineGain = (byte) jo.getInt(JSON_TAG_FINEGAIN);

            diap_m = CodeToLenK() * (1<<(Diap-Rast));
            curs_m[0] = CodeToLenK() * Curs[0];
            curs_m[1] = CodeToLenK() * Curs[1];
        }

        /**
         * Expects the {"rfgParamBlock": {...}} wrapper that serialize writes.
         */
        @Override
        public void parseJson(JSONObject jo) throws IOException
        {
            parse_paramblock(jo.getJSONObject(JSON_TAG_RFG_PARAM_BLOCK));
            simple_discrete = 1.5e8 / getUkor() * discrete_numerator / discrete_denumerator * Math.pow(10,discrete_pow);
        }

        /**
         * Copies every field into a new block, including fresh Curs and curs_m arrays, so cursor
         * changes on the copy leave this block untouched. parseXTDR gives each data array its own
         * copy this way.
         */
        @Override
        public XTDR.BodyParamBlock cloneBlock()
        {
            RFGParamBlock cloned = new RFGParamBlock();
            cloned.DataVer = DataVer;
            cloned.Curs[0] = Curs[0];
            cloned.Curs[1] = Curs[1];

            cloned.Start = Start;
            cloned.Zond = Zond;
            cloned.BaseShift = BaseShift;
            cloned.BaseStart = BaseStart;

            cloned.SkyLen = SkyLen;
            cloned.Ukor = Ukor;
            cloned.ZWave = ZWave;
            cloned.LF = LF;
            cloned.Diap = Diap;
            cloned.NumAver = NumAver;
            cloned.NumAverItem = NumAverItem;
            cloned.Gain    = Gain;
            cloned.Rast    = Rast;
            cloned.OverSample = OverSample;
            cloned.BaseRast = BaseRast;
            cloned.BaseGain = BaseGain;
            cloned.Shift    = Shift;
            cloned.FineGain = FineGain;

            cloned.diap_m = diap_m;
            cloned.curs_m[0] = curs_m[0];
            cloned.curs_m[1] = curs_m[1];

            cloned.simple_discrete = simple_discrete;

            return cloned;
        }

        @Override
        public boolean comapre(XTDR.BodyParamBlock cblock)
        {
            return false;
        }

        @Override
        public double getDiapLen()
        {
            return diap_m;
        }

        /**
         * The zero cursor is index 1 and the measure cursor index 0, in both Curs and curs_m.
         */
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

        /**
         * Stores the exact length but truncates the code toward zero. With Ukor 5000, a length of
         * 1.0 gives 1.0 / 0.0030517578125 = 327.68, so Curs[1] becomes 327; curs_m[1] keeps 1.0
         * until the next recompute turns it into 327 x 0.0030517578125 = 0.9979248046875.
         */
        @Override
        public void setZeroCursor(double len)
        {
            curs_m[1] = len;
            Curs[1] = (int)(curs_m[1] / CodeToLenK());
        }

        /**
         * Same as setZeroCursor, for index 0.
         */
        @Override
        public void setMeasureCursor(double len)
        {
            curs_m[0] = len;
            Curs[0] = (int)(curs_m[0] / CodeToLenK());
        }

        /**
         * Rounds the factor to the nearest code, 1.25 giving 2500, and recomputes every cached
         * length from it. The cursor codes stay the same, so the cursor lengths change in inverse
         * proportion to the factor.
         */
        @Override
        public void setUkor(double newUkor)
        {
            Ukor = (int)Math.round((newUkor-1)*10000);
            diap_m = CodeToLenK() * (1<<(Diap-Rast));
            curs_m[0] = CodeToLenK() * Curs[0];
            curs_m[1] = CodeToLenK() * Curs[1];

            simple_discrete = 1.5e8 / getUkor() * discrete_numerator / discrete_denumerator * Math.pow(10,discrete_pow);
        }

        @Override
        public double getSimpleDiscrete()
        {
            return simple_discrete;
        }

        /**
         * ZWave is stored in tenths: 750 gives 75.0.
         */
        @Override
        public double getZWave()
        {
            return ZWave / 10.0;
        }

        /**
         * Zond x 30517578.125 x 10^-9, which is Zond x 125/4096: Zond 4096 gives 125.0.
         */
        @Override
        public double getZond_ns()
        {
            return 30517578.125 * Math.pow(10.0, discrete_pow) * Zond;
        }

        @Override
        public int getAverage()
        {
            return NumAver;
        }

        /**
         * Gain counts steps of 6 and FineGain adds a signed remainder: Gain 3 with FineGain 2
         * gives 20.
         */
        @Override
        public int getGain_dB()
        {
            return Gain * 6 + FineGain;
        }

        /**
         * 262143 is 2^18 - 1, so Shift 262143 gives 100.0 and 131072 about 50.0.
         */
        @Override
        public double getShiftY_pcnt()
        {
            return Shift * 100.0d / 262143.0d;
        }

        @Override
        public double getStartDelay()
        {
            return 0;
        }

        /**
         * 2^Rast, the ratio between R205DataArray's stretched array and its raw sample array: Rast
         * 2 gives 4.
         */
        @Override
        public int getStretch()
        {
            return 1 << Rast;
        }

        /**
         * Like diap_m but without Ukor and Rast: 0.00457763671875 x 2^Diap, so Diap 12 gives
         * 18.75.
         */
        @Override
        public double getDiapLenClear()
        {
            return 4577636.71875d * Math.pow(10.0, discrete_pow) * (1 << Diap);
        }
    }
    /**
     * One reflectogram trace. fullmass holds the 256 bytes before the samples, mainmass the
     * 2^(OverSample+8) raw samples with their sign flipped, and datamass a stretched copy of
     * 2^(OverSample+8+Rast) entries in which the raw samples start at slot Start >> (OverSample+8)
     * and the edges are padded with the first and last sample. rfgParamBlock must be assigned
     * before parse; parseJson creates its own.
     */
    public class R205DataArray implements XTDR.DataArray,Serializable
    {
        public final static int FULL_ARR_SIZE = 0x100;
        public byte[] fullmass;
        public short[] mainmass;
        public short[] datamass;

        public RFGParamBlock rfgParamBlock;

        /**
         * These describe the step of one datamass entry as numerator / denominator x 10^pow;
         * discrete is that step scaled by 1.5e8 / factor.
         */
        public int discrete_numerator;
        public int discrete_denumerator;
        public int discrete_pow;
        public double discrete;

        private int oversample;

        private static final String JSON_TAG_PARAMETERS = "parameters";
        private static final String JSON_TAG_FULL_MASS  = "fullmass";
        private static final String JSON_TAG_MAIN_MASS  = "mainmass";

        /**
         * Allocates the raw sample array for the given oversample value; parse accepts only a
         * block whose OverSample matches, since it compares mainmass.length.
         */
        public R205DataArray(int over)
        {
            oversample = over;
            fullmass  = new byte[FULL_ARR_SIZE];
            mainmass  = new short[1<<(oversample + 8)];
        }
        /**
         * Used for JSON: mainmass and datamass stay null until parseJson sizes them from the
         * parameter block.
         */
        public R205DataArray()
        {
            fullmass = new byte[FULL_ARR_SIZE];
        }
        @Override
        public boolean parse(byte[] buffer)
        {
            // Refuses a missing or unfitting parameter block and a sample array sized for a
            // different OverSample before anything is overwritten.
            if (!isSampleLayoutValid(rfgParamBlock) || mainmass == null
                    || mainmass.length != (1 << (rfgParamBlock.OverSample + 8)))
            {
                Log.d(LOG_TAG, "R205DataArray parse fail");
                return false;
            }
            // The buffer must hold the 256-byte prefix plus two bytes per sample: with oversample
            // 0 that is 256 + 512 = 768 bytes. Longer buffers are accepted and the excess is
            // ignored.
            if ((FULL_ARR_SIZE + ((1<<(oversample + 8))*2)) > buffer.length)
            {
                Log.d(LOG_TAG, "R205DataArray parse fail");
                Log.d(LOG_TAG, "buflen=" + buffer.length + "need size=" + (FULL_ARR_SIZE + ((1 << (oversample + 8)) * 2)));
                return false;
            }

            ByteBuffer bb = ByteBuffer.wrap(buffer);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            int i;

            for(i = 0; i < FULL_ARR_SIZE; i++)
            {
                fullmass[i] = bb.get();
            }

            // samples are stored inverted
            for(i = 0; i < mainmass.length; i++)
            {
                // Negating -32768 overflows and gives -32768 again, so that one value keeps its
                // sign.
                mainmass[i]  = (short)(bb.getShort()*(-1));
            }
            discrete_pow         = rfgParamBlock.getElementaryPow();
            discrete_denumerator = rfgParamBlock.getElementaryDenumerator();
            // The elementary numerator is shifted by Diap - 8 - OverSample - Rast: Diap 12,
            // OverSample 0 and Rast 2 give 125 << 2 = 500. Java takes a negative shift count
            // modulo 32, so Diap must be at least OverSample + Rast + 8.
            discrete_numerator   = rfgParamBlock.getElementaryNumerator() << (rfgParamBlock.Diap - 8 - rfgParamBlock.OverSample - rfgParamBlock.Rast);

            // With numerator 500 and Ukor 5000: 1.5e8 / 1.5 x 500 / 4096 x 10^-9 = 0.01220703125.
            discrete = (((1.5e8 / rfgParamBlock.getUkor()) * discrete_numerator) / discrete_denumerator) * Math.pow(10,discrete_pow);

            // isSampleLayoutValid has already checked that this size is positive and holds the
            // padding plus all raw samples.
            datamass = new short[1 << (rfgParamBlock.OverSample + 8 + rfgParamBlock.Rast)];

            // pad the leading and trailing parts with the edge samples
            int startv = rfgParamBlock.Start >> (rfgParamBlock.OverSample + 8);
            // With OverSample 0, Rast 2 and Start 0x300, startv is 3: slots 0..2 get mainmass[0],
            // slots 3..258 the 256 samples, and slots 259..1023 mainmass[255].
            for(i = 0; i < startv; i++)
            {
                datamass[i] = mainmass[0];
            }
            for(short x:mainmass)
            {
                datamass[i] = x;
                i++;
            }
            for(;i < datamass.length; i++)
            {
                datamass[i] = mainmass[mainmass.length - 1];
            }
            return true;
        }

        /**
         * Writes the prefix and the samples with their sign flipped back, the layout parse reads.
         * The parameter block is not written, and samples follow dst's byte order, so dst must be
         * little-endian.
         */
        @Override
        public void toByteArray(ByteBuffer bb)
        {
            Log.d(LOG_TAG,"R205DataArray.toByteArray. bb pos="+bb.position()+",mainmas size="+mainmass.length);
            bb.put(fullmass);
            Log.d(LOG_TAG,"bb pos="+bb.position());
            for(short x:mainmass)
                bb.putShort((short)(x*-1));
            Log.d(LOG_TAG,"R205DataArray.toByteArray.OK...");
        }

        /**
         * Nests the parameter block, then both arrays. mainmass is written with the sign parse
         * gave it, not as the device stored it, and parseJson reads it back without flipping;
         * datamass is rebuilt on reading.
         */
        @Override
        public void serialize(JSONWriter jw) throws IOException
        {
            jw.object();
            //params
            jw.key(JSON_TAG_PARAMETERS);
            rfgParamBlock.serialize(jw);
            // fullmass
            jw.key(JSON_TAG_FULL_MASS);
            jw.array();
            for(byte b:fullmass)
            {
                jw.value(b);
            }
            jw.endArray();
            //mainmass
            jw.key(JSON_TAG_MAIN_MASS);
            jw.array();
            for(short x:mainmass)
            {
                jw.value(x);
            }
            jw.endArray();
            jw.endObject();
        }

        /**
         * Rebuilds everything from JSON: a new parameter block, a layout check that throws
         * IOException on failure, a raw array sized from the block's OverSample, then the same
         * derived values and padding as parse.
         */
        @Override
        public void parseJson(JSONObject jo) throws IOException
        {
            int i;
            JSONArray jasub;
            rfgParamBlock = new RFGParamBlock();
            rfgParamBlock.parseJson(jo.getJSONObject(JSON_TAG_PARAMETERS));
            if (!isSampleLayoutValid(rfgParamBlock))
            {
                throw new IOException("Invalid reflectogram sample layout");
            }
            oversample = rfgParamBlock.OverSample;

            mainmass = new short[1<<(oversample + 8)];

            //parse full mass
            jasub = jo.getJSONArray(JSON_TAG_FULL_MASS);
            // A shorter array leaves the remaining bytes as they were, zero in a new object; a
            // longer one is cut at 256.
            if(jasub != null)
            {
                for(i = 0; (i < jasub.length()) && (i < fullmass.length); i++)
                {
                    fullmass[i] = (byte)jasub.getInt(i);
                }
            }
            //parse data mass
            jasub = jo.getJSONArray(JSON_TAG_MAIN_MASS);
            if(jasub != null)
            {
                // Missing samples stay zero because mainmass was just allocated, and extra ones
                // are ignored.
                for(i = 0; (i < jasub.length()) && (i < (1<<(oversample + 8))); i++)
                {
                    mainmass[i] = (short)jasub.getInt(i);
                }
            }

            discrete_pow         = rfgParamBlock.getElementaryPow();
            discrete_denumerator = rfgParamBlock.getElementaryDenumerator();
            discrete_numerator   = rfgParamBlock.getElementaryNumerator() << (rfgParamBlock.Diap - 8 - rfgParamBlock.OverSample - rfgParamBlock.Rast);

            discrete = (((1.5e8 / rfgParamBlock.getUkor()) * discrete_numerator) / discrete_denumerator) * Math.pow(10,discrete_pow);
            Log.d(LOG_TAG,"Parse.Diap="+rfgParamBlock.Diap+", discrete="+discrete);

            datamass = new short[1 << (rfgParamBlock.OverSample + 8 + rfgParamBlock.Rast)];

            int startv = rfgParamBlock.Start >> (rfgParamBlock.OverSample + 8);
            for(i = 0; i < startv; i++)
            {
                datamass[i] = mainmass[0];
            }
            for(short x:mainmass)
            {
                datamass[i] = x;
                i++;
            }
            for(;i < datamass.length; i++)
            {
                datamass[i] = mainmass[mainmass.length - 1];
            }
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
        public double getDiscrete() {
            return discrete;
        }
        /**
         * Changes the factor in the parameter block and rescales discrete with the numerator and
         * denominator already set; neither of those nor datamass depends on the factor, so they
         * are not rebuilt.
         */
        @Override
        public void setUkor(double newUkor)
        {
            rfgParamBlock.setUkor(newUkor);
            discrete = (((1.5e8 / rfgParamBlock.getUkor()) * discrete_numerator) / discrete_denumerator) * Math.pow(10,discrete_pow);
        }
    }

    /**
     * Builds xtdr.ParsedBody, or for reflectograms xtdr.rfgDataArrays, from the raw bytes held in
     * xtdr. A DocType other than 1 to 4 is left alone and reported as success. On a failed parse
     * it returns false and keeps xtdr.Body, so the caller still has the raw data.
     */
    @Override
    public boolean parseXTDR(XTDR xtdr)
    {
        boolean rc = false;
        if (xtdr == null) return rc;

        switch (xtdr.DocType)
        {
            case 1: // Ukor table
                Log.d(LOG_TAG,"Parsing Ukor Table");
                if(xtdr.Body == null){
                    Log.d(LOG_TAG,"ERROR.Parse xtdr body.wrang size.");
                    return rc;
                }
                xtdr.ParsedBody = new VOPTable();
                rc = xtdr.ParsedBody.parse(xtdr.Body);
                if (rc == false) return rc;
                // The raw body is dropped only after a successful parse; ParsedBody now holds the
                // content.
                xtdr.Body = null;

                break;
            case 2: // cable table
                Log.d(LOG_TAG,"Parsing Cable Table");
                if(xtdr.Body == null){
                    Log.d(LOG_TAG,"ERROR.Parse xtdr body.wrang size.");
                    return rc;
                }
                xtdr.ParsedBody = new CableTable(cable_material_names);
                rc = xtdr.ParsedBody.parse(xtdr.Body);
                if (rc == false) return rc;
                xtdr.Body = null;

                break;
            case 3: // bridge memory
                Log.d(LOG_TAG,"Parsing Bridge");
                if(xtdr.Body == null){
                    Log.d(LOG_TAG,"ERROR.Parse xtdr body.wrang size.");
                    return rc;
                }
                xtdr.ParsedBody = new BRGMemory();
                rc = xtdr.ParsedBody.parse(xtdr.Body);
                if (rc == false) return rc;
                xtdr.Body = null;
                break;
            case 4: // reflectogram data
                // A reflectogram body must hold at least the 64-byte parameter block.
                if(xtdr.Body.length < RFGParamBlock.thisSize){
                    Log.d(LOG_TAG,"ERROR.Parse xtdr body.wrang size.");
                    return rc;
                }
                xtdr.ParsedBody = new RFGParamBlock();
                rc = xtdr.ParsedBody.parse(xtdr.Body);
                if (rc == false) return rc;

                Log.d(LOG_TAG,"rfgParamBlock parse ok...");
                // Each of the OptionalDataCount buffers becomes one data array; xtdr.buffer and
                // xtdr.rfgDataArrays must have at least that many slots.
                for(int i= 0;i<xtdr.OptionalDataCount;i++){
                    if(xtdr.buffer[i] == null){
                        Log.d(LOG_TAG,"ERROR.parse xtdr. xtdr.buffer["+i+"] is null");
                        return false;
                    }
                    RFGParamBlock paramBlock = (RFGParamBlock)xtdr.ParsedBody;
                    // Checks the layout and that the buffer holds 256 bytes plus two per sample,
                    // computed with 2L so the sum stays in long. This is the same length test
                    // R205DataArray.parse makes, done here so a bad buffer returns false for the
                    // whole document.
                    if(!isSampleLayoutValid(paramBlock)
                            || xtdr.buffer[i].length < R205DataArray.FULL_ARR_SIZE + (2L << (paramBlock.OverSample + 8))){
                        Log.d(LOG_TAG,"ERROR.parse xtdr. xtdr.buffer["+i+"] wrong size");
                        return false;
                    }
                    // Each array gets its own clone of the parameter block, so a later setUkor or
                    // cursor change on one trace does not affect the others.
                    R205DataArray arrdata = new R205DataArray(((RFGParamBlock)xtdr.ParsedBody).OverSample);
                    arrdata.rfgParamBlock = (RFGParamBlock)xtdr.ParsedBody.cloneBlock();
                    xtdr.rfgDataArrays[i] = arrdata;
                    // Every condition under which parse returns false was already tested above:
                    // the layout, the buffer length, and mainmass length, which matches because
                    // the array was built with the same OverSample.
                    xtdr.rfgDataArrays[i].parse(xtdr.buffer[i]);
                }
                // Once the arrays are built, the parameter block, raw body and sample buffers are
                // all released, so the document's content lives only in rfgDataArrays.
                xtdr.ParsedBody = null;
                xtdr.Body = null;
                for(int i=0;i<xtdr.OptionalDataCount;i++){
                    xtdr.buffer[i] = null;
                }
                break;
            default:
                break;
        }
        return true;
    }
    /**
     * Restores a document from JSON. Types 1 to 3 read their block from the "body" object. Every
     * type then reads the "buffer" array, which can only lower OptionalDataCount, and only type 4
     * turns its entries into R205DataArray objects. It returns true unless xtdr is null or a read
     * throws.
     */
    @Override
    public boolean parseXTDRjson(XTDR xtdr, JSONObject jo) throws IOException
    {
        Log.d(LOG_TAG,"XTDR.parseXTDRjson");
        if(xtdr == null)return false;
        JSONObject josub;
        JSONArray  jasub;

        switch (xtdr.DocType)
        {
            case 1: // Ukor table
                josub = jo.getJSONObject("body");
                xtdr.ParsedBody = new VOPTable();
                xtdr.ParsedBody.parseJson(josub);
                break;
            case 2: // cable table
                josub = jo.getJSONObject("body");
                xtdr.ParsedBody = new CableTable(cable_material_names);
                xtdr.ParsedBody.parseJson(josub);
                break;
            case 3: // bridge memory
                josub = jo.getJSONObject("body");
                xtdr.ParsedBody = new BRGMemory();
                xtdr.ParsedBody.parseJson(josub);
                break;
            default:
                break;
        }
        jasub = jo.getJSONArray("buffer");
        // Only shrinks the count: with OptionalDataCount 3 and two entries in "buffer" it becomes
        // 2, while a longer array leaves it at 3.
        if(jasub.length() < xtdr.OptionalDataCount)xtdr.OptionalDataCount = (short)jasub.length();
        for(int i=0; i<xtdr.OptionalDataCount; i++)
        {
            switch (xtdr.DocType)
            {
                case 4: // reflectogram data
                    josub = jasub.getJSONObject(i);
                    xtdr.rfgDataArrays[i] = new R205DataArray();
                    xtdr.rfgDataArrays[i].parseJson(josub);
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    @Override
    public void enableParseDevice() {
        parseFromDevice = true;
    }

    /**
     * Entry point for raw device data: stores the bytes in xtdr the way parseXTDR expects, stamps
     * version 2.0.0, turns on device decoding and parses. A DocType outside 1 to 4 stores nothing
     * but still gets the version and a true result.
     */
    @Override
    public boolean parse(byte[] data, XTDR xtdr) {
        switch(xtdr.DocType){
            case 4: // reflectogram data: parameter block followed by samples
                // A reflectogram download is the 64-byte parameter block followed by one sample
                // buffer; data shorter than 64 bytes throws ArrayIndexOutOfBoundsException in the
                // copy loop below.
                xtdr.Body = new byte[RFGParamBlock.thisSize];
                xtdr.BodySize =RFGParamBlock.thisSize;
                for(int i=0;i<RFGParamBlock.thisSize;i++){
                    xtdr.Body[i]=data[i];
                }
                xtdr.OptionalDataCount = 1;
                xtdr.buffer[0] = new byte[data.length-RFGParamBlock.thisSize];
                for(int i=0;i<data.length-RFGParamBlock.thisSize;i++){
                    xtdr.buffer[0][i]= data[i+RFGParamBlock.thisSize];
                }
                // The single trace gets a header colored red and named after the document, copied
                // into a new String.
                xtdr.rfgHeaders[0] = xtdr.createRFGHeader();
                xtdr.rfgHeaders[0].RFGColor = Color.RED;
                xtdr.rfgHeaders[0].RFGName = new String(xtdr.xtdrName);
                break;
            case 1: // Ukor table
                // Table and bridge data are cloned, so later changes to the caller's array do not
                // reach xtdr.Body.
                xtdr.Body =data.clone();
                Log.d(LOG_TAG,"Set data for Ukor table. size="+xtdr.Body.length);
                break;
            case 2: // cable table
                xtdr.Body = data.clone();
                Log.d(LOG_TAG,"Set data for Cable table. size="+xtdr.Body.length);
                break;
            case 3: // bridge memory
                xtdr.Body = data.clone();
                Log.d(LOG_TAG,"Set data for bridge. size="+xtdr.Body.length);
                break;
        }
        xtdr.VerHi=2;
        xtdr.VerLo=0;
        xtdr.VerBuild=0;
        // The flag is set before parseXTDR so table names get Str_Decode mode 0; it stays set for
        // every later call on this parser.
        enableParseDevice();
        return parseXTDR(xtdr);
    }
}
