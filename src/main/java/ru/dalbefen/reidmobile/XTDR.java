/*
 * Holds one reflectogram document: unified header fields, an optional device-specific parameter
 * block, and up to four trace slots, each with an RFGHeader and a DataArray at the same index.
 * RFGHeader.parse decodes one trace header from a little-endian binary record. serialize writes
 * the header fields and trace headers under "unisection", and the body and data arrays under
 * "devicesection". parseJson reads the unisection keys back but fills only the trace headers, not
 * the data arrays. OptionalDataCount sets how many slots both methods touch, so slots below it
 * must be filled before serialize is called.
 */
package ru.dalbefen.reidmobile;

import android.graphics.Color;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class XTDR implements Serializable
{
    private static final long serialVersionUID = 5036211678373200778L;
    /**
     * serialize always writes this value as "headversion", not the HeadVersion field.
     */
    public static final int XTDR_VERSION = 2;
    public static final String LOG_TAG = "myLogs";
    /**
     * serialize writes this as "signature", and parseJson returns false when the read signature
     * differs from it.
     */
    public static final String REF_SIGNE = "STL";

    public static final String JSON_TAG_RFGHEADER = "rfgheader";

    public static final String JSON_TAG_UNISECTION = "unisection";
    public static final String JSON_TAG_DEVICESECTION = "devicesection";

    public static final String JSON_TAG_BODY = "body";
    public static final String JSON_TAG_BUFFER = "buffer";
    public static final String JSON_TAG_ARRAYS = "arrays";
    public static String JSON_TAG_SIGNATURE = "signature";
    public static String JSON_TAG_HEADVERSION = "headversion";
    public static String JSON_TAG_CREATE_DATETIME = "create_datetime";
    public static String JSON_TAG_DOCTYPE = "doctype";
    public static String JSON_TAG_TDRTYPE = "tdrtype";
    public static String JSON_TAG_OPTIONAL_DATA_CNT = "optional_data_cnt";
    public static String JSON_TAG_FLAGS = "flags";
    private static final String JSON_TAG_COMMENT = "comment";
    /**
     * Four entries, the same count as MAX_RFG_IN_FILE.
     */
    public static final int[] userRFGColors = new int[] { Color.RED,Color.GREEN,Color.BLUE,Color.YELLOW };

    static final byte DOC_TYPE_INVALID = 0;
    static final byte DOC_TYPE_UKOR_TABLE = 1;
    static final byte DOC_TYPE_KABLE_TABLE = 2;
    static final byte DOC_TYPE_BRG_DATA = 3;
    static final byte DOC_TYPE_IMPULSE_RFG = 4;
    static final byte DOC_TYPE_SPARK_RFG = 5;
    static final byte DOC_TYPE_WAVE_RFG = 6;

    static final byte TDR_TYPE_NONE = 0;
    static final byte TDR_TYPE_REIS105 = 1;
    static final byte TDR_TYPE_REIS205 = 2;
    static final byte TDR_TYPE_REIS305 = 3;
    static final byte TDR_TYPE_REIS50 = 7;
    static final byte TDR_TYPE_ALL = -1;
    static final byte TDR_TYPE_INNER = -2;
    
    /**
     * Sizes the three per-trace slot arrays, and parseJson caps OptionalDataCount at this value.
     */
    public static final byte MAX_RFG_IN_FILE = 4;

    /**
     * Three bytes, the length of REF_SIGNE.
     */
    public byte[] Signature = new byte[3];
    public short HeadVersion;
    public short VerHi;
    public short VerLo;
    public short VerBuild;
    public CommonReid.FDateTime dateTime;
    public short DocType;

    public short TDRType;
    public short OptionalDataCount;
    public short Flags;
    public short CommentSize;
    public int BodySize;
    public byte[] Body;


    public short CRC;
    //~unified header

    //device specific section
    BodyParamBlock ParsedBody;
    public interface BodyParamBlock {
        boolean parse(byte[] data); //data.Lenghth==BodySize
        BodyParamBlock cloneBlock();
        boolean comapre(BodyParamBlock lpBlock);
        void toByteArray(ByteBuffer bb);
        void serialize(JSONWriter jw) throws IOException;
        void parseJson(JSONObject jo) throws IOException;
    }

    /**
     * Adds trace-display and acquisition parameters to the basic block, with getters and setters
     * for the Ukor and cursor values.
     */
    public interface BodyTDRBlock extends BodyParamBlock {
        double getUkor();
        void setUkor(double newvalue);
        double getZeroCursor();
        void setZeroCursor(double newvalue);
        double getMeasureCursor();
        void setMeasureCursor(double newvalue);
        double getSimpleDiscrete();
        int getAverage();
        int getGain_dB();
        double getZond_ns();
        double getZWave();
        int getElementaryNumerator();
        int getElementaryDenumerator();
        int getElementaryPow();
        int getStretch();
        double getDiapLen(); //по!!! длине прибора (getStretch)
        double getDiapLenClear(); //maOriginDiapLen берется непосредственно из struct, всегда неизменен при зумировании
        double getShiftY_pcnt();
        double getStartDelay();
    }
    
    /**
     * One trace's samples as shorts, with the BodyTDRBlock they belong to and their own discrete,
     * numerator, denumerator and pow values.
     */
    public interface DataArray {
        boolean parse(byte[] data);
        BodyTDRBlock getBodyParamBlock();
        void setUkor(double newUkor);
        short[] getDataArray();
        double getDiscrete();
        int getNumerator();
        int getDenumerator();
        int getPow();
        void toByteArray(ByteBuffer bb);
        void serialize(JSONWriter jw) throws IOException;
        void parseJson(JSONObject jo) throws IOException;
    }

    /**
     * Table entry with a name and material, paired conversions between stored codes and values
     * (CodeToPogR/PogRToCode, CodeToPogC/PogCToCode), and binary and JSON output.
     */
    public interface ICableItem {
        String getName();
        void setName(String item);
        String getMaterialName();
        void setMaterialIndex(int ind);
        float CodeToPogR();
        void PogRToCode(double resKOm);
        float CodeToPogC();
        void PogCToCode(double nf);
        float getTC();
        ICableItem cloneItem();
        void set(ICableItem val);
        ICableItem importItem(ICableItem val); //from specified table
        void toByteArray(ByteBuffer bb);
        void serialize(JSONWriter jw)  throws IOException;;
        void parseJson(JSONObject jo) throws IOException;
        String ExportMaterialName();
    }

    public interface ICableTable {
        ArrayList<ICableItem> getItems();
        void insertNewItem(int position);
        void removeItem(int position);
        void addTable(ICableTable val);
        ICableTable newInstance();
        void importTable(ICableTable val);
    }

    public interface IVOPItem {
        String getName();
        void setName(String v);
        double CodeToUkor();
        void UkorToCode(double dUkor);
        void toByteArray(ByteBuffer bb);
        void serialize(JSONWriter jw)  throws IOException;;
        void parseJson(JSONObject jo) throws IOException;
        IVOPItem importItem(IVOPItem v);
    }

    /**
     * Editable list of IVOPItem entries; addItem builds an entry from a name and a Ukor value.
     */
    public interface IVOPTable {
        IVOPItem createItem();
        ArrayList<IVOPItem> getItems();
        void clear();
        void insertNewItem(int position);
        void addItem(String name, double ukor);
        void removeItem(int position);
        void addTable(IVOPTable v);
        IVOPTable newInstance();
        void importTable(IVOPTable v);
    }

    /**
     * Inner, non-static class, so each instance is bound to an XTDR; createRFGHeader builds one
     * from outside.
     */
    public class RFGHeader implements Serializable {

        private static final long serialVersionUID = 5177934384563231554L;
        private static final String JSON_TAG_RFGNAME = "rfgname";
        private static final String JSON_TAG_RFGCOLOR = "rfgcolor";
        private static final String JSON_TAG_RFGFLASG = "rfgflasg";
        private static final String JSON_TAG_XSHIFT = "xshift";
        private static final String JSON_TAG_YSHIFT = "yshift";
        private static final String JSON_TAG_POINTCOUNT = "pointccount";

        /**
         * 1 name-size byte + 4 color bytes + 1 flag byte + three 4-byte ints + 10 reserved = 28
         * bytes, plus up to MAX_RFG_NAME (32) name bytes = 60.
         */
        private static final int STRUCT_SIZE = 60;
        static final int MAX_RFG_NAME = 32;

        short RFGNameSize;
        String RFGName;
        int RFGColor;
        short RFGFlags;
        int XShift;
        int YShift;
        int PointsCount;
        //reserved +10bytes
        public boolean parse(byte[] data) {//RFGHeader_offset:: data.Length == STRUCT_SIZE

            // Rejects short input up front, so every fixed read and the longest name fit in the
            // buffer.
            if (data == null || data.length<STRUCT_SIZE)
                return false;

            ByteBuffer bbuffer = ByteBuffer.wrap(data);
            bbuffer.order(ByteOrder.LITTLE_ENDIAN);

            // get() returns a signed byte, so a size byte of 128..255 becomes negative and fails
            // the check below, leaving 0..32 as the only accepted sizes.
            RFGNameSize = bbuffer.get();
            if (RFGNameSize < 0 || RFGNameSize > MAX_RFG_NAME)
                return false;
            // Color bytes are stored R, G, B, A and masked to 0..255; Color.argb takes alpha
            // first, so bytes FF 00 00 FF give opaque red.
            int R = bbuffer.get()&0xFF;
            int G = bbuffer.get()&0xFF;
            int B = bbuffer.get()&0xFF;
            int A = bbuffer.get()&0xFF;
            RFGColor = Color.argb(A,R,G,B);
            RFGFlags = bbuffer.get();
            XShift = bbuffer.getInt();
            YShift = bbuffer.getInt();
            PointsCount = bbuffer.getInt();
            ((Buffer) bbuffer).position(bbuffer.position() + 10);//skip колличество байт соответствующее длине reserve[10]

            // Name bytes begin at offset 28; at most 32 of them end by offset 60, inside
            // STRUCT_SIZE.
            byte[] rfgName = new byte[RFGNameSize];
            for(int i=0;i<RFGNameSize;i++)
                rfgName[i] = bbuffer.get();

            try {
                // A zero-length name skips decoding and yields an empty string.
                if(RFGNameSize == 0)
                    RFGName = new String("");
                else
                    RFGName = new String(rfgName, "CP1251");
            }
            catch (UnsupportedEncodingException e) {
                Log.d(LOG_TAG, "ERROR. parse.RFGHeader UnsupportedEncodingException: "+e.getMessage());
                return false;
            }
            return true;
        }

        /**
         * RFGNameSize is not written, and parseJson leaves it unchanged.
         */
        public void serialize(JSONWriter jw) throws IOException {
            jw.object();
            jw.key(JSON_TAG_RFGNAME).value(RFGName);
            jw.key(JSON_TAG_RFGCOLOR).value(RFGColor);
            jw.key(JSON_TAG_RFGFLASG).value(RFGFlags);
            jw.key(JSON_TAG_XSHIFT).value(XShift);
            jw.key(JSON_TAG_YSHIFT).value(YShift);
            jw.key(JSON_TAG_POINTCOUNT).value(PointsCount);
            jw.endObject();
        }

        /**
         * Returns true in every case that reaches the end; it sets no RFGNameSize.
         */
        public boolean parseJson(JSONObject jo)  throws IOException {
            RFGName = jo.getString(JSON_TAG_RFGNAME);
            RFGColor = jo.getInt(JSON_TAG_RFGCOLOR);
            RFGFlags = (short) jo.getInt(JSON_TAG_RFGFLASG);
            XShift = jo.getInt(JSON_TAG_XSHIFT);
            YShift = jo.getInt(JSON_TAG_YSHIFT);
            PointsCount = jo.getInt(JSON_TAG_POINTCOUNT);
            return true;
        }
    }
    public RFGHeader createRFGHeader() {
        return new RFGHeader();
    }

    
    /**
     * The three arrays are indexed by trace slot, 0 to MAX_RFG_IN_FILE - 1.
     */
    byte[][] buffer = new byte[XTDR.MAX_RFG_IN_FILE][];
    RFGHeader[] rfgHeaders = new RFGHeader[XTDR.MAX_RFG_IN_FILE];
    DataArray[] rfgDataArrays = new DataArray[XTDR.MAX_RFG_IN_FILE];
    short xtdrIndex;
    String xtdrName;
    String comment;

    /**
     * Both serialize and parseJson call dateTime without a null check, so it is created here from
     * the CommonReid singleton.
     */
    public XTDR() {
        dateTime = CommonReid.getInstance().createFDateTime();
    }

    /**
     * Closes the writer once the JSON is complete, so the caller cannot append to it afterwards.
     */
    public void serialize(BufferedWriter w) throws IOException {
        JSONWriter jw = new JSONWriter(w);
        jw.object();
        jw.key(JSON_TAG_UNISECTION);
            jw.object();
            jw.key(JSON_TAG_SIGNATURE).value(REF_SIGNE);
            jw.key(JSON_TAG_HEADVERSION).value(XTDR_VERSION);
            jw.key(JSON_TAG_CREATE_DATETIME);
                dateTime.serialize(jw);
            jw.key(JSON_TAG_DOCTYPE).value(DocType);
            jw.key(JSON_TAG_TDRTYPE).value(TDRType);
            jw.key(JSON_TAG_OPTIONAL_DATA_CNT).value(OptionalDataCount);
            jw.key(JSON_TAG_FLAGS).value(Flags);
            jw.key(JSON_TAG_COMMENT).value(comment);
            jw.key(JSON_TAG_RFGHEADER);
                jw.array();
                // Writes OptionalDataCount headers; rfgHeaders[0..OptionalDataCount-1] must be
                // non-null.
                for(int i=0;i<OptionalDataCount;i++)
                    rfgHeaders[i].serialize(jw);
                jw.endArray();
            jw.endObject();
          jw.key(JSON_TAG_DEVICESECTION);
            jw.object();
                if(ParsedBody!=null) {
                    jw.key(JSON_TAG_BODY);
                    ParsedBody.serialize(jw);
                }
                jw.key(JSON_TAG_BUFFER);
                jw.array();
                // Uses the same count as the header array, so each written header has a matching
                // data array at the same index.
                for(int i=0;i<OptionalDataCount;i++)
                    rfgDataArrays[i].serialize(jw);
                jw.endArray();
            jw.endObject();
        jw.endObject();
        // Closing here also flushes the buffered output.
        w.close();
    }

    // returns false if the signature does not match
    public boolean parseJson(JSONObject jo)  throws IOException {
        if(jo.getString(JSON_TAG_SIGNATURE).equals(REF_SIGNE)) {
            // HeadVersion also becomes VerHi, and VerLo and VerBuild are zeroed, because the JSON
            // carries only one version number.
            HeadVersion = (short) jo.getInt(JSON_TAG_HEADVERSION);
            VerHi = HeadVersion;
            VerLo = 0;
            VerBuild = 0;
            // Fills the existing dateTime object in place.
            dateTime.parseJson(jo.getJSONObject(JSON_TAG_CREATE_DATETIME));
            DocType = (short) jo.getInt(JSON_TAG_DOCTYPE);
            TDRType = (short) jo.getInt(JSON_TAG_TDRTYPE);
            OptionalDataCount = (short) jo.getInt(JSON_TAG_OPTIONAL_DATA_CNT);
            Flags = (short) jo.getInt(JSON_TAG_FLAGS);
            comment = jo.getString(JSON_TAG_COMMENT);

            // Clamps the count first to the array length, then to MAX_RFG_IN_FILE: a count of 6
            // with 5 entries becomes 5, then 4. A negative count makes the loop run zero times.
            JSONArray jasub = jo.getJSONArray(JSON_TAG_RFGHEADER);
                if(jasub.length()<OptionalDataCount)
                    OptionalDataCount = (short)jasub.length();
                if(OptionalDataCount>MAX_RFG_IN_FILE)
                    OptionalDataCount = MAX_RFG_IN_FILE;
                for(int i=0;i<OptionalDataCount;i++) {
                    // Each used slot gets a new header, replacing any earlier one; rfgDataArrays
                    // and ParsedBody are not read here.
                    rfgHeaders[i] = new RFGHeader();
                    rfgHeaders[i].parseJson(jasub.getJSONObject(i));
                }
        }
        else
            return false;
        return true;
    }
}
