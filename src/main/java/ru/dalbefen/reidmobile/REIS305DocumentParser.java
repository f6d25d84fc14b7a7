/*
 * Decodes and encodes two kinds of document held in an XTDR: a table of named Ukor records
 * (document type 1) and a trace document (types 4-6). A trace document is laid out as a 16-byte
 * file header, a 48-byte parameter block, one or more sample arrays and an optional text
 * description. parse(byte[], XTDR) checks the raw bytes and splits them into xtdr.Body,
 * xtdr.buffer and xtdr.comment. It then calls parseXTDR, which turns those parts into a VOPTable
 * or into R305DataArray objects, each holding its own RFGParamBlock, and releases the raw parts.
 * parseXTDRjson rebuilds the same objects from JSON written by the serialize methods, and
 * IOParamBlock.prepare writes header and parameter block back to bytes. All binary fields are
 * little-endian, and doubles derived from stored codes are recomputed whenever the Ukor code
 * changes.
 */
package ru.dalbefen.reidmobile;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Apart from parseFromDevice the parser keeps no state; the nested classes are inner (non-static)
 * classes, so each of their instances is bound to a parser instance, and VOPTable.parse reads that
 * instance's parseFromDevice.
 */
public class REIS305DocumentParser implements REISDocumentParser, Serializable {
     private static final long serialVersionUID = 1;
     static final String LOG_TAG = "myLogs";
     /**
      * 320 has 23 leading zero bits in an int, so this is 22: the largest shift for which 320 <<
      * shift (1342177280) stays positive, while 320 << 23 would wrap negative; every 320 <<
      * oversample size is guarded by it.
      */
     private static final int MAX_DATA_SHIFT = Integer.numberOfLeadingZeros(320) - 1;
     /**
      * When true, VOPTable.parse runs each record's name bytes through Str_Decode.str_decode with
      * mode 0 before turning them into text; it starts false.
      */
     private boolean parseFromDevice = false;

     /**
      * Ordered list of named Ukor records whose binary form is a plain run of 32-byte VopItem
      * records with no count or header, so parse reads until the buffer is exhausted and
      * toByteArray writes the items back in list order.
      */
     public class VOPTable
	      implements XTDR.BodyParamBlock, Serializable, XTDR.IVOPTable {
          public static final String JSON_TAG_VOP_TABLE = "vop_table";
          private static final String DEF_ITEM_NAME = "New Cable";
          private static final long serialVersionUID = -1077737477281468083L;
          /**
           * Created once by the constructor and only cleared, never replaced, by parse, parseJson
           * and clear, so a list reference obtained from getItems stays live.
           */
          private ArrayList<XTDR.IVOPItem> items;

          /**
           * One record: a 30-byte CP1251 name field followed by a 2-byte little-endian Ukor code,
           * 32 bytes in all (this_size).
           */
          public class VopItem implements Serializable, XTDR.IVOPItem {
               private static final String JSON_TAG_UKOR = "ukor";
               private static final String JSON_TAG_NAME = "name";
               private static final long serialVersionUID = 3889853727496334438L;

               public String Name;
               /**
                * Stored as an unsigned 16-bit code 0..65535; the real value is 1 + code / 10000,
                * so code 5000 means 1.5.
                */
               public int Ukor;
               public static final int UKOR_NAME_SIZE = 30;
               public static final int this_size = 32;

               public String getName() {
                    return Name;
               }

               public void setName(String name) {
                    Name = name;
               }

               public void serialize(JSONWriter jw) throws IOException {
                    jw.object();
                    jw.key(JSON_TAG_NAME).value(Name);
                    jw.key(JSON_TAG_UKOR).value(Ukor);
                    jw.endObject();

               }

               public void parseJson(JSONObject jo) throws IOException {
                    Name = jo.getString(JSON_TAG_NAME);
                    Ukor = jo.getInt(JSON_TAG_UKOR);
               }

               /**
                * Example: code 2500 gives 1.25; the largest code, 65535, gives 7.5535.
                */
               public double CodeToUkor() {
                    return Ukor / 10000.0 + 1.0;
               }

               /**
                * Rounds to the nearest code, so 1.23456 becomes round(2345.6) = 2346; there is no
                * range check, so values below 1.0 give negative codes and values above 7.5535 give
                * codes that do not fit 16 bits when written.
                */
               public void UkorToCode(double ukor) {
                    Ukor = (int) Math.round((ukor - 1.0) * 10000.0);
               }

               public void toByteArray(ByteBuffer dst) {
                    // Starts zero-filled, so names shorter than 30 bytes are padded with zero
                    // bytes, which parse later uses to find the end of the name.
                    byte[] nameBuffer = new byte[UKOR_NAME_SIZE];
                    try {
                         byte[] cname = Name.getBytes("CP1251");
                         // names longer than the fixed field are truncated
                         for (int i = 0; i < cname.length && i < nameBuffer.length; i++)
                              nameBuffer[i] = cname[i];
                         // The whole 30-byte field, padding included, goes through
                         // Str_Decode.str_decode with mode 1 before being written; parse applies
                         // mode 0 only when parseFromDevice is set.
                         Str_Decode.str_decode(nameBuffer, 1);
                         int tmpi = Ukor;
                         // Maps codes above 32767 into the negative short range, e.g. 65535
                         // becomes -1, so the short cast keeps the same 16 bits that parse turns
                         // back into 65535.
                         if (tmpi > 0x7FFF) {
                              tmpi = tmpi - 0x10000;
                         }
                         dst.put(nameBuffer);
                         dst.putShort((short) tmpi);
                    } catch (UnsupportedEncodingException e) {
                         e.printStackTrace();
                    }
               }

               /**
                * Copies through the real value rather than the raw code, so any IVOPItem
                * implementation can be converted; the result is rounded to this class's code
                * resolution of 1/10000.
                */
               public XTDR.IVOPItem importItem(XTDR.IVOPItem item) {
                    Name = new String(item.getName());
                    UkorToCode(item.CodeToUkor());
                    return this;
               }
          }

          /**
           * Returns an empty table bound to the same parser instance, not a copy of this one.
           */
          public VOPTable newInstance() {
               return new VOPTable();
          }

          public ArrayList<XTDR.IVOPItem> getItems() {
               return items;
          }

          /**
           * Shares the other table's item objects instead of copying them and casts each to
           * VopItem, so it works only for tables whose items are VopItem instances
           * (ClassCastException otherwise); importTable converts instead.
           */
          public void addTable(XTDR.IVOPTable table) {
               if (table != null)
                    for (XTDR.IVOPItem bitem : table.getItems()) {
                         items.add((VopItem) bitem);
                    }
          }

          /**
           * position may range from 0 to the current size; the new record gets the name "New
           * Cable" and code 5000, from Ukor 1.5.
           */
          public void insertNewItem(int position) {
               VopItem newItem = new VopItem();
               newItem.Name = DEF_ITEM_NAME;
               newItem.UkorToCode(1.5);
               items.add(position, newItem);
          }

          public void addItem(String name, double ukor) {
          }

          public VOPTable() {
               items = new ArrayList<XTDR.IVOPItem>();
          }

          /**
           * Positions outside 0..size-1 are ignored rather than raising an exception.
           */
          public void removeItem(int position) {
               if (position >= 0 && position < items.size())
                    items.remove(position);
          }

          public XTDR.IVOPItem createItem() {
               return new VopItem();
          }

          /**
           * Replaces the list with the records decoded from buffer, which should hold a whole
           * number of 32-byte records since each pass reads 30 name bytes and a short. Returns
           * false only if CP1251 decoding is unavailable, leaving the records read so far in the
           * list.
           */
          public boolean parse(byte[] buffer) {
               items.clear();
               ByteBuffer buf = ByteBuffer.wrap(buffer);
               buf.order(ByteOrder.LITTLE_ENDIAN);
               byte nameBuffer[] = new byte[VopItem.UKOR_NAME_SIZE];
               while (buf.remaining() != 0) {
                    VopItem curitem = new VopItem();
                    buf.get(nameBuffer);
                    if (parseFromDevice)
                         Str_Decode.str_decode(nameBuffer, 0);
                    try {
                         curitem.Name = new String(nameBuffer, 0, VopItem.UKOR_NAME_SIZE,
                                   "CP1251");
                         // The name is cut at the first NUL character, so the zero padding written
                         // by toByteArray is dropped; a name filling all 30 bytes has no NUL and
                         // is kept whole.
                         int lastByte = curitem.Name.indexOf(0);
                         if (lastByte >= 0)
                              curitem.Name = curitem.Name.substring(0, lastByte);
                         Log.d(LOG_TAG, "find Ukor name=" + curitem.Name);
                    } catch (UnsupportedEncodingException e) {
                         e.printStackTrace();
                         return false;
                    }
                    curitem.Ukor = buf.getShort();
                    // getShort sign-extends; adding 0x10000 restores the unsigned code, e.g. -1
                    // becomes 65535, matching what toByteArray wrote.
                    if (curitem.Ukor < 0)
                         curitem.Ukor = 0x10000 + curitem.Ukor;
                    items.add(curitem);
               }
               return true;
          }

          /**
           * Writes {"vop_table": [ {name, ukor}, ... ]}; parseJson expects exactly this shape and
           * restores the raw Ukor code, not the real value.
           */
          public void serialize(JSONWriter jw) throws IOException {
               jw.object();
               jw.key(JSON_TAG_VOP_TABLE);
               vop_table_serialize(jw);
               jw.endObject();
          }

          /**
           * Clears first, so loading replaces the records rather than appending to them.
           */
          public void parseJson(JSONObject jo) throws IOException {
               items.clear();
               parse_vop_table(jo.getJSONArray(JSON_TAG_VOP_TABLE));

          }

          /**
           * Needs 32 bytes of room per item in buf, which must already be little-endian for the
           * codes to match what parse reads.
           */
          public void toByteArray(ByteBuffer buf) {
               for (XTDR.IVOPItem i : items)
                    i.toByteArray(buf);
          }

          public XTDR.BodyParamBlock cloneBlock() {
               return null;
          }

          public boolean comapre(XTDR.BodyParamBlock cblock) {
               return false;
          }

          private void vop_table_serialize(JSONWriter jw) throws IOException {
               jw.array();
               for (XTDR.IVOPItem i : items)
                    i.serialize(jw);
               jw.endArray();
          }

          private void parse_vop_table(JSONArray ja) throws IOException {
               for (int i = 0; i < ja.length(); i++) {
                    VopItem citem = new VopItem();
                    citem.parseJson(ja.getJSONObject(i));
                    items.add(citem);
               }
          }

          public void clear() {
               items.clear();

          }

          /**
           * Appends converted copies of the other table's items; a null table leaves this one
           * unchanged.
           */
          public void importTable(XTDR.IVOPTable table) {
               if (table != null)
                    for (XTDR.IVOPItem bitem : table.getItems()) {
                         items.add(new VopItem().importItem(bitem));
                    }
          }
     }

     /**
      * Acquisition parameters of a trace: the raw codes of the binary block, plus values derived
      * from them (range, the two cursors, sample spacing) that depend on the Ukor code and are
      * recomputed by parse, parse_paramblock and setUkor.
      */
     public class RFGParamBlock
	      implements XTDR.BodyTDRBlock, Serializable {

          private static final long serialVersionUID = 1L;
          public static final String JSON_TAG_RFG_PARAM_BLOCK = "rfgParamBlock";
          private static final String JSON_TAG_SEC_SHIFT_Y = "secshifty";
          private static final String JSON_TAG_SEC_SHIFT_X = "secshiftx";
          private static final String JSON_TAG_SYNC_DELEY = "syncdeley";
          private static final String JSON_TAG_OVERSAMPLE = "oversample";
          private static final String JSON_TAG_NUMAVER = "numaver";
          private static final String JSON_TAG_RAST = "rast";
          private static final String JSON_TAG_GAIN = "gain";
          private static final String JSON_TAG_DIAP = "diap";
          private static final String JSON_TAG_LF = "lineflags";
          private static final String JSON_TAG_SECZWAVE = "seczwave";
          private static final String JSON_TAG_ZWAVE = "zwave";
          private static final String JSON_TAG_UKOR = "ukor";
          private static final String JSON_TAG_SKYLEN = "skylen";
          private static final String JSON_TAG_SHIFT = "shift";
          private static final String JSON_TAG_ZOND = "zond";
          private static final String JSON_TAG_START = "start";
          private static final String JSON_TAG_CURSORS = "cursors";

          /**
           * Cursor positions as raw codes, index 0 for the measure cursor and index 1 for the zero
           * cursor as the getters use them; curs_m holds the same positions multiplied by
           * CodeToLenK().
           */
          int[] mCurs;
          int mStart;
          int mZond;
          int mShift;
          int mSkiLen;
          /**
           * Unsigned 16-bit code read as 0..65535; the real value is 1 + mUkor / 10000.
           */
          int mUkor;
          int mZWave;
          int mSecZWave;
          byte mLineFlags;
          /**
           * mDiap, mGain, mRast, mNumAver and mOverSample are unsigned bytes 0..255 widened to
           * short; toByteArray writes only their low byte back.
           */
          short mDiap;
          short mGain;
          short mRast;
          short mNumAver;
          short mOverSample;
          int mSyncDelay;
          short mSecShiftX;
          short mSecShiftY;
          /**
           * CodeToLenK() * (320 << mDiap); e.g. Ukor 1.5 and mDiap 2 give 0.625 * 1280 = 800.
           */
          private double diap_m;
          /**
           * Size of the block's slot in the file; parse reads and toByteArray writes only the
           * first 42 bytes (six ints, three shorts, six bytes, three shorts), so the last six are
           * skipped.
           */
          public static final int thisSize = 48;
          private double[] curs_m;
          public static final int discrete_numerator = 25600;
          public static final int discrete_denumerator = 4096;
          public static final int discrete_pow = -9;
          /**
           * 150000000 / Ukor * 25600 / 4096 * 1e-9, which works out to 0.9375 / Ukor, the same
           * number CodeToLenK() returns; Ukor 1.5 gives 0.625.
           */
          private double simple_discrete;

          public RFGParamBlock() {
               mCurs = new int[2];
               curs_m = new double[2];
          }

          /**
           * buffer must hold at least the 42 bytes read below; fields are taken in file order, so
           * reordering these reads would shift every later field.
           */
          public boolean parse(byte[] buffer) {
               Log.d(LOG_TAG, "RFGParamBlock...");
               ByteBuffer buf = ByteBuffer.wrap(buffer);
               buf.order(ByteOrder.LITTLE_ENDIAN);
               mCurs[0] = buf.getInt();
               mCurs[1] = buf.getInt();
               mStart = buf.getInt();
               mZond = buf.getInt();
               mShift = buf.getInt();
               mSkiLen = buf.getInt();
               // The mask turns the signed short into its unsigned value, so 0xFFFF in the file
               // becomes 65535 rather than -1.
               mUkor = 0xFFFF & buf.getShort();
               mZWave = 0xFFFF & buf.getShort();
               mSecZWave = 0xFFFF & buf.getShort();
               mLineFlags = buf.get();
               mDiap = (short) (0xFF & buf.get());
               mGain = (short) (0xFF & buf.get());
               mRast = (short) (0xFF & buf.get());
               mNumAver = (short) (0xFF & buf.get());
               mOverSample = (short) (0xFF & buf.get());
               mSyncDelay = 0xFFFF & buf.getShort();
               mSecShiftX = buf.getShort();
               mSecShiftY = buf.getShort();
               // The derived values come last because they need mUkor, mDiap and the cursor codes
               // already set.
               diap_m = CodeToLenK() * (320 << mDiap);
               curs_m[0] = CodeToLenK() * mCurs[0];
               curs_m[1] = CodeToLenK() * mCurs[1];
               simple_discrete = 150000000
			    / getUkor()
			    * RFGParamBlock.discrete_numerator
			    / RFGParamBlock.discrete_denumerator
			    * Math.pow(10.0, RFGParamBlock.discrete_pow);

               Log.d(LOG_TAG, "mDiap= " + mDiap + "\nmRast= " + mRast
			    + "\nmOverSample= " + mOverSample + "\nsimple_discrete= "
			    + simple_discrete);
               return true;
          }

          /**
           * Writes every raw code but none of the derived doubles; parse_paramblock and parseJson
           * recompute those from the codes.
           */
          public void serialize_paramblock(JSONWriter jw) throws IOException {
               jw.object();
               jw.key(JSON_TAG_CURSORS);
               jw.array();
               jw.value(mCurs[0]);
               jw.value(mCurs[1]);
               jw.endArray();
               jw.key(JSON_TAG_START).value(mStart);
               jw.key(JSON_TAG_ZOND).value(mZond);
               jw.key(JSON_TAG_SHIFT).value(mShift);
               jw.key(JSON_TAG_SKYLEN).value(mSkiLen);
               jw.key(JSON_TAG_UKOR).value(mUkor);
               jw.key(JSON_TAG_ZWAVE).value(mZWave);
               jw.key(JSON_TAG_SECZWAVE).value(mSecZWave);
               jw.key(JSON_TAG_LF).value(mLineFlags);
               jw.key(JSON_TAG_DIAP).value(mDiap);
               jw.key(JSON_TAG_GAIN).value(mGain);
               jw.key(JSON_TAG_RAST).value(mRast);
               jw.key(JSON_TAG_NUMAVER).value(mNumAver);
               jw.key(JSON_TAG_OVERSAMPLE).value(mOverSample);
               jw.key(JSON_TAG_SYNC_DELEY).value(mSyncDelay);
               jw.key(JSON_TAG_SEC_SHIFT_X).value(mSecShiftX);
               jw.key(JSON_TAG_SEC_SHIFT_Y).value(mSecShiftY);

               jw.endObject();
          }

          public void serialize(JSONWriter jw) throws IOException {
               jw.object();
               jw.key(JSON_TAG_RFG_PARAM_BLOCK);
               serialize_paramblock(jw);
               jw.endObject();
          }

          /**
           * Restores the raw codes, the range and the cursor distances, but not simple_discrete;
           * parseJson computes that afterwards.
           */
          public void parse_paramblock(JSONObject jo) throws IOException {
               JSONArray ja = jo.getJSONArray(JSON_TAG_CURSORS);
               mCurs[0] = ja.getInt(0);
               mCurs[1] = ja.getInt(1);
               mStart = jo.getInt(JSON_TAG_START);
               mZond = jo.getInt(JSON_TAG_ZOND);
               mShift = jo.getInt(JSON_TAG_SHIFT);
               mSkiLen = jo.getInt(JSON_TAG_SKYLEN);
               mUkor = jo.getInt(JSON_TAG_UKOR);
               mZWave = jo.getInt(JSON_TAG_ZWAVE);
               mSecZWave = jo.getInt(JSON_TAG_SECZWAVE);
               // Only the low 8 bits survive this cast, e.g. 300 becomes 44, matching what
               // toByteArray would write.
               mLineFlags = (byte) jo.getInt(JSON_TAG_LF);
               mDiap = (short) jo.getInt(JSON_TAG_DIAP);
               mGain = (short) jo.getInt(JSON_TAG_GAIN);
               mRast = (short) jo.getInt(JSON_TAG_RAST);
               mNumAver = (short) jo.getInt(JSON_TAG_NUMAVER);
               mOverSample = (short) jo.getInt(JSON_TAG_OVERSAMPLE);
               mSyncDelay = jo.getInt(JSON_TAG_SYNC_DELEY);
               mSecShiftX = (short) jo.getInt(JSON_TAG_SEC_SHIFT_X);
               mSecShiftY = (short) jo.getInt(JSON_TAG_SEC_SHIFT_Y);
               diap_m = CodeToLenK() * (320 << mDiap);
               curs_m[0] = CodeToLenK() * mCurs[0];
               curs_m[1] = CodeToLenK() * mCurs[1];

          }

          public void parseJson(JSONObject jo) throws IOException {
               parse_paramblock(jo.getJSONObject(JSON_TAG_RFG_PARAM_BLOCK));
               simple_discrete = 150000000
			    / getUkor()
			    * RFGParamBlock.discrete_numerator
			    / RFGParamBlock.discrete_denumerator
			    * Math.pow(10.0, RFGParamBlock.discrete_pow);

          }

          /**
           * Writes the same 42 bytes parse reads, in the same order; buf must be little-endian,
           * and the short and byte casts keep only the low bits of each code.
           */
          public void toByteArray(ByteBuffer buf) {
               buf.putInt(mCurs[0]);
               buf.putInt(mCurs[1]);
               buf.putInt(mStart);
               buf.putInt(mZond);
               buf.putInt(mShift);
               buf.putInt(mSkiLen);
               buf.putShort((short) mUkor);
               buf.putShort((short) mZWave);
               buf.putShort((short) mSecZWave);
               buf.put(mLineFlags);
               buf.put((byte) mDiap);
               buf.put((byte) mGain);
               buf.put((byte) mRast);
               buf.put((byte) mNumAver);
               buf.put((byte) mOverSample);
               buf.putShort((short) mSyncDelay);
               buf.putShort(mSecShiftX);
               buf.putShort(mSecShiftY);
          }

          /**
           * Copies every field, derived doubles included, into new arrays, so cursor changes on
           * the clone never reach the original; parseXTDR relies on this to give each data array
           * its own block.
           */
          public XTDR.BodyParamBlock cloneBlock() {
               RFGParamBlock newblock = new RFGParamBlock();
               newblock.mCurs[0] = mCurs[0];
               newblock.mCurs[1] = mCurs[1];
               newblock.mStart = mStart;
               newblock.mZond = mZond;
               newblock.mShift = mShift;
               newblock.mSkiLen = mSkiLen;
               newblock.mUkor = mUkor;
               newblock.mZWave = mZWave;
               newblock.mSecZWave = mSecZWave;
               newblock.mLineFlags = mLineFlags;
               newblock.mDiap = mDiap;
               newblock.mGain = mGain;
               newblock.mRast = mRast;
               newblock.mNumAver = mNumAver;
               newblock.mOverSample = mOverSample;
               newblock.mSyncDelay = mSyncDelay;
               newblock.mSecShiftX = mSecShiftX;
               newblock.mSecShiftY = mSecShiftY;
               newblock.diap_m = diap_m;

               newblock.curs_m[0] = curs_m[0];
               newblock.curs_m[1] = curs_m[1];
               newblock.simple_discrete = simple_discrete;
               return newblock;
          }

          /**
           * Compares the acquisition codes only; cursors, both ZWave codes and mLineFlags are left
           * out, so blocks that differ only there count as equal. The cast throws
           * ClassCastException for any other block type.
           */
          public boolean comapre(XTDR.BodyParamBlock cblock) {
               RFGParamBlock cmblock = (RFGParamBlock) cblock;
               return (cmblock.mStart == mStart && cmblock.mZond == mZond
			    && cmblock.mShift == mShift
			    && cmblock.mSkiLen == mSkiLen && cmblock.mUkor == mUkor
			    && cmblock.mDiap == mDiap && cmblock.mGain == mGain
			    && cmblock.mRast == mRast && cmblock.mNumAver == mNumAver
			    && cmblock.mOverSample == mOverSample
			    && cmblock.mSyncDelay == mSyncDelay
			    && cmblock.mSecShiftX == mSecShiftX && cmblock.mSecShiftY == mSecShiftY);
          }

          /**
           * Like getDiapLen but without dividing by the Ukor value: mDiap 2 gives 0.9375 * 1280 =
           * 1200.
           */
          public double getDiapLenClear() {
               return 9.375E08 * Math.pow(10.0, -9.0) * (320 << mDiap);
          }

          public double getDiapLen() {
               return diap_m;
          }

          public double getZeroCursor() {
               return curs_m[1];
          }

          public double getMeasureCursor() {
               return curs_m[0];
          }

          /**
           * Stores the distance and converts it back to a code, truncating toward zero: at Ukor
           * 1.5, 100.3 / 0.625 = 160.48 becomes code 160, while getZeroCursor keeps returning the
           * unrounded 100.3 until the block is reloaded.
           */
          public void setZeroCursor(double new_curs) {
               curs_m[1] = new_curs;
               mCurs[1] = (int) (curs_m[1] / CodeToLenK());
          }

          public void setMeasureCursor(double new_curs) {
               curs_m[0] = new_curs;
               mCurs[0] = (int) (curs_m[0] / CodeToLenK());
          }

          public double getUkor() {
               return 1.0 + mUkor / 10000.0;
          }

          /**
           * Recomputes every value derived from mUkor; the raw cursor codes stay, so the cursor
           * distances change with the new Ukor value.
           */
          public void setUkor(double new_ukor) {
               mUkor = (int) Math.round((new_ukor - 1.0) * 10000.0);
               diap_m = CodeToLenK() * (320 << mDiap);
               curs_m[0] = CodeToLenK() * mCurs[0];
               curs_m[1] = CodeToLenK() * mCurs[1];
               simple_discrete = 150000000 / getUkor()
			    * RFGParamBlock.discrete_numerator
			    / RFGParamBlock.discrete_denumerator
			    * Math.pow(10.0, RFGParamBlock.discrete_pow);
          }

          private double CodeToUkor(int UkorCode) {
               return 1.0 + UkorCode / 10000.0;
          }

          private double CodeToLenK() {
               return 9.375E08 * Math.pow(10.0, -9.0)
			    / CodeToUkor(mUkor);
          }

          public double getSimpleDiscrete() {
               return simple_discrete;
          }

          /**
           * Math.pow(10, 0) is 1, so this is 6.25 per code unit, e.g. mZond 8 gives 50.
           */
          public double getZond_ns() {
               return 6.25 * Math.pow(10, 0) * mZond;
          }

          public int getAverage() {
               return mNumAver;
          }

          /**
           * Code 12 maps to 0 dB, e.g. code 20 gives 8.
           */
          public int getGain_dB() {
               return mGain - 12;
          }

          /**
           * Scales mShift against 262143, so 131072 gives about 50.0002.
           */
          public double getShiftY_pcnt() {
               return mShift * 100.0 / 262143.0;
          }

          /**
           * e.g. mRast 3 gives a stretch of 8.
           */
          public int getStretch() {
               return 1 << mRast;
          }

          public int getElementaryNumerator() {
               return RFGParamBlock.discrete_numerator;
          }

          public int getElementaryDenumerator() {
               return RFGParamBlock.discrete_denumerator;
          }

          public int getElementaryPow() {
               return RFGParamBlock.discrete_pow;
          }

          /**
           * In tenths: code 1310 gives 131.0. For the second of two data arrays, parseXTDR has
           * already copied mSecZWave into mZWave.
           */
          public double getZWave() {
               return mZWave / 10.0;
          }

          /**
           * e.g. mSyncDelay 1000 gives 0.8.
           */
          public double getStartDelay() {
               return mSyncDelay * 0.0008;
          }
     }

     /**
      * The 16-byte file header before the parameter block: a 4-byte identifier, oversample, extra
      * data count, description length, file type, data version, six reserved bytes and a checksum
      * byte at offset 15.
      */
     public class IOParamBlock {
          public static final byte FILE_TYPE_TDR = 0;
          public static final byte FILE_TYPE_SPK = 1;
          public static final byte FILE_TYPE_WAV = 2;

          public static final int this_size = 16;

          /**
           * parse rejects any header whose first four bytes, read little-endian, differ from this
           * value, and prepare writes it.
           */
          public static final int DEVICE_ID = 0x35303352;
          private int mDeviceID;
          public short mOverSample;
          public byte mDataCount;
          public short mDescrSize;
          public byte mFileType;
          public byte mDataVer;
          public byte mCS;

          public IOParamBlock() {

          }

          /**
           * Returns false at once when the identifier differs from DEVICE_ID, leaving the other
           * fields untouched; otherwise reads the rest, with oversample and description size
           * unsigned (0..255) and the data count signed.
           */
          public boolean parse(byte[] buffer) {
               Log.d(LOG_TAG, "IOParamBlock...");
               ByteBuffer buf = ByteBuffer.wrap(buffer);
               buf.order(ByteOrder.LITTLE_ENDIAN);
               mDeviceID = buf.getInt();
               if (mDeviceID != DEVICE_ID)
                    return false;

               mOverSample = (short) (buf.get() & 0xFF);
               mDataCount = buf.get();
               mDescrSize = (short) (buf.get() & 0xFF);
               mFileType = buf.get();
               mDataVer = buf.get();
               // Skips the six reserved bytes so that mCS is read from offset 15.
               buf.position(buf.position() + 6); // RESERVED 0x00
               mCS = buf.get();
               Log.d(LOG_TAG, "mOverSample= " + mOverSample);

               return true;
          }

          /**
           * Builds header plus parameter block as 64 bytes and appends them to buf, which needs
           * that much room. The oversample byte comes from params rather than this header and the
           * data version is always 1; mDataCount, mDescrSize and mFileType come from this object
           * and must be set first.
           */
          public void prepare(RFGParamBlock params, ByteBuffer buf) {
               ByteBuffer bodybuf = ByteBuffer.allocate(this_size
			    + RFGParamBlock.thisSize);
               bodybuf.order(ByteOrder.LITTLE_ENDIAN);
               bodybuf.putInt(DEVICE_ID);
               bodybuf.put((byte) params.mOverSample);// mOverSample
               bodybuf.put(mDataCount);
               bodybuf.put((byte) (mDescrSize));
               bodybuf.put(mFileType);
               bodybuf.put((byte) 1); // mDataVer
               // Seven zero bytes cover the six reserved bytes and the checksum slot at offset 15,
               // which stays zero while the checksum is computed.
               for (int i = 0; i < 7; i++) { // Reserved
                    bodybuf.put((byte) 0);
               }
               // Writes 42 bytes; the last six of the 48-byte slot stay zero from allocate.
               params.toByteArray(bodybuf);
               byte[] body = bodybuf.array();
               // The checksum is computed over all 64 bytes with byte 15 still zero and is then
               // stored in that byte.
               body[15] = CommonReid.CalcParamCS((byte) 0, body, body.length);
               buf.put(body);

          }
     }

     /**
      * One trace: mainmass holds the samples as stored, and datamass a copy placed and padded
      * according to rfgParamBlock, along with the sample spacing derived from the block.
      * rfgParamBlock must be assigned before parse is called.
      */
     public class R305DataArray
	      implements XTDR.DataArray, Serializable {
          private static final long serialVersionUID = 1;
          public short[] mainmass;
          public short[] datamass;
          public RFGParamBlock rfgParamBlock;
          private int oversample;
          public int discrete_numerator;
          public int discrete_denumerator;
          public int discrete_pow;
          public double discrete;
          private static final String JSON_TAG_MAIN_MASS = "mainmass";
          private static final String JSON_TAG_PARAMETERS = "parameters";

          public R305DataArray() {
          }

          /**
           * Sizes mainmass to 320 << over samples, one per stored byte; callers keep over within
           * MAX_DATA_SHIFT so the size stays positive.
           */
          public R305DataArray(int over) {
               oversample = over;
               mainmass = new short[320 << oversample];
          }

          public boolean parse(byte[] buffer) {
               boolean parseok = false;
               // Shorter buffers are rejected with false and nothing is changed; longer ones are
               // accepted and the extra bytes ignored.
               if (320 << oversample <= buffer.length) {
                    parseok = true;
                    ByteBuffer buf = ByteBuffer.wrap(buffer);
                    int i;
                    buf.order(ByteOrder.LITTLE_ENDIAN);
                    for (i = 0; i < mainmass.length; i++)
                         mainmass[i] = (short) (buf.get() * 256);
                    discrete_pow = rfgParamBlock.getElementaryPow();
                    discrete_denumerator = rfgParamBlock
				 .getElementaryDenumerator();
                    int zoom;
                    // Data stored without oversampling but with stretch takes its spacing from the
                    // stretch instead of the oversample.
                    if (rfgParamBlock.mOverSample == 0 && rfgParamBlock.mRast > 0)
                    {
                         zoom = rfgParamBlock.mDiap - rfgParamBlock.mRast;

                    } else {
                         zoom = rfgParamBlock.mDiap - rfgParamBlock.mOverSample;
                    }
                    // Example: mDiap 2, mOverSample 0 and mRast 0 give zoom 2 and numerator 25600
                    // << 2 = 102400; with Ukor 1.5, discrete = 1e8 * 102400 / 4096 * 1e-9 = 2.5.
                    discrete_numerator = rfgParamBlock.getElementaryNumerator()
				 << (zoom);
                    discrete = 150000000 / rfgParamBlock.getUkor()
				 * discrete_numerator
				 / discrete_denumerator
				 * Math.pow(10.0, discrete_pow);

                    int rig_beg;
                    if (rfgParamBlock.mOverSample == 0 && rfgParamBlock.mRast > 0)
                    {
                         // Stretched case: datamass is 320 << mRast long and the samples start at
                         // mStart >> (mDiap - mRast). With mRast 2, mDiap 3 and mStart 400 that is
                         // 1280 cells starting at 200: cells 0-199 repeat the first sample,
                         // 200-519 hold mainmass and 520-1279 repeat the last. The start plus 320
                         // must not exceed the length, or the copy loop runs past the end.
                         datamass = new short[320 << (rfgParamBlock.mOverSample + rfgParamBlock.mRast)];
                         rig_beg = rfgParamBlock.mStart
				      >> (rfgParamBlock.mDiap - rfgParamBlock.mRast);
                    } else {
                         // Otherwise datamass is as long as mainmass when the block's oversample
                         // equals the constructor's, and the samples are copied one to one.
                         datamass = new short[320 << rfgParamBlock.mOverSample];
                         rig_beg = 0;
                    }
                    i = 0;
                    for (i = 0; i < rig_beg; i++) {
                         datamass[i] = mainmass[0];
                    }
                    for (short s : mainmass)
                         datamass[i++] = s;
                    for (; i < datamass.length; i++) {
                         datamass[i] = mainmass[mainmass.length - 1];
                    }
               }
               else {
                    Log.d(LOG_TAG, "R305DataArray parse fail");
                    Log.d(LOG_TAG, "buflen=" + buffer.length + "need size="
				 + (320 << oversample));
               }
               return parseok;
          }

          /**
           * Writes the parameter block and the raw mainmass only; datamass and the spacing values
           * are rebuilt by parseJson.
           */
          public void serialize(JSONWriter jw) throws IOException {
               jw.object();
               jw.key(JSON_TAG_PARAMETERS);
               rfgParamBlock.serialize(jw);
               jw.key(JSON_TAG_MAIN_MASS);
               jw.array();

               for (short s : mainmass)
                    jw.value(s);
               jw.endArray();
               jw.endObject();
          }

          /**
           * Takes the oversample from the parameter block just read, then repeats parse's
           * derivation of zoom, spacing and datamass on the JSON samples.
           */
          public void parseJson(JSONObject jo) throws IOException {
               rfgParamBlock = new RFGParamBlock();
               rfgParamBlock
				      .parseJson(jo
						   .getJSONObject(JSON_TAG_PARAMETERS));
               oversample = rfgParamBlock.mOverSample;
               mainmass = new short[320 << oversample];
               JSONArray jam = jo.getJSONArray(JSON_TAG_MAIN_MASS);
               if (jam != null) {
                    // Copies at most 320 << oversample values; a shorter JSON array leaves the
                    // remaining samples at 0.
                    for (int i = 0; i < jam.length()
						 && i < 320 << oversample; i++)
                         mainmass[i] = (short) jam.getInt(i);
               }
               int zoom;
               discrete_pow = rfgParamBlock.getElementaryPow();
               discrete_denumerator = rfgParamBlock
				    .getElementaryDenumerator();

               if (rfgParamBlock.mOverSample == 0 && rfgParamBlock.mRast > 0) {
                    zoom = rfgParamBlock.mDiap - rfgParamBlock.mRast;

               } else {
                    zoom = rfgParamBlock.mDiap - rfgParamBlock.mOverSample;
               }
               discrete_numerator = rfgParamBlock.getElementaryNumerator()
				    << (zoom);
               discrete = 150000000 / rfgParamBlock.getUkor()
				    * discrete_numerator
				    / discrete_denumerator
				    * Math.pow(10.0, discrete_pow);

               int rig_beg;
               if (rfgParamBlock.mOverSample == 0 && rfgParamBlock.mRast > 0)
               {
                    datamass = new short[320 << (rfgParamBlock.mOverSample + rfgParamBlock.mRast)];
                    rig_beg = rfgParamBlock.mStart
				      >> (rfgParamBlock.mDiap - rfgParamBlock.mRast);
               } else {
                    datamass = new short[320 << rfgParamBlock.mOverSample];
                    rig_beg = 0;
               }
               int i = 0;
               for (i = 0; i < rig_beg; i++)
               {
                    datamass[i] = mainmass[0];
               }
               for (short s : mainmass)
                    datamass[i++] = s;
               for (; i < datamass.length; i++) {
                    datamass[i] = mainmass[mainmass.length - 1];
               }
          }

          /**
           * Writes one byte per sample, the high byte, so the low byte of any sample edited in
           * memory is not kept.
           */
          public void toByteArray(ByteBuffer data) {
               for (int i = 0; i < mainmass.length; i++) {
                    data.put((byte) (mainmass[i] >> 8));
               }
          }

          public short[] getDataArray() {
               return datamass;
          }

          public int getNumerator() {
               return discrete_numerator;
          }

          public int getDenumerator() {
               return discrete_denumerator;
          }

          public int getPow() {
               return discrete_pow;
          }

          public double getDiscrete() {
               return discrete;
          }

          public XTDR.BodyTDRBlock getBodyParamBlock() {
               return rfgParamBlock;
          }

          /**
           * Updates the block and rescales discrete with the numerator and denominator already
           * chosen, so zoom is not recomputed.
           */
          public void setUkor(double ukor) {
               rfgParamBlock.setUkor(ukor);
               discrete = 150000000 / rfgParamBlock.getUkor()
				    * discrete_numerator
				    / discrete_denumerator
				    * Math.pow(10.0, discrete_pow);
          }
     }

     /**
      * Turns the raw parts left by parse into objects. Type 1 decodes Body as a VOPTable. Types
      * 4-6 decode the parameter block and one R305DataArray per raw buffer, then drop Body,
      * ParsedBody and the raw buffers, so that only rfgDataArrays carries the data. Other types
      * return true unchanged, and a null xtdr gives false.
      */
     public boolean parseXTDR(XTDR xtdr) {

          boolean parsed = true;
          if (xtdr == null)
               return false;
          switch (xtdr.DocType) {
          case 1:
               if (xtdr.Body == null) {
                    Log.d(LOG_TAG, "ERROR.Parse xtdr body.wrang size.");
                    parsed = false;
               } else {
                    xtdr.ParsedBody = new REIS305DocumentParser.VOPTable();
                    if (!xtdr.ParsedBody.parse(xtdr.Body))
                         return false;
                    // The raw bytes are released only after a successful decode; on failure they
                    // are kept and false is returned.
                    xtdr.Body = null;
               }
               break;
          case 4:
          case 5:
          case 6:

               ByteBuffer rfgbuf = ByteBuffer.wrap(xtdr.Body);
               rfgbuf.order(ByteOrder.LITTLE_ENDIAN);
               // Skips the 16-byte header slot; in the Body built by parse that slot is zero and
               // the parameter block starts at offset 16.
               rfgbuf.position(IOParamBlock.this_size);
               byte tmpbuf[] = new byte[RFGParamBlock.thisSize];
               rfgbuf.get(tmpbuf);
               xtdr.ParsedBody = new REIS305DocumentParser.RFGParamBlock();
               if (!xtdr.ParsedBody.parse(tmpbuf))
                    return false;
               for (int i = 0; i < xtdr.OptionalDataCount; i++) {
                    if (xtdr.buffer[i] == null) {
                         Log.d(LOG_TAG, "ERROR.parse xtdr. xtdr.buffer[" + i
					      + "] is null");
                         return false;
                    }
                    int over = ((RFGParamBlock) xtdr.ParsedBody).mOverSample;
                    // The MAX_DATA_SHIFT test comes first, so the shift after it is never
                    // evaluated with a size that would wrap negative.
                    if (over > MAX_DATA_SHIFT
					 || (320 << over) > xtdr.buffer[i].length) {
                         Log.d(LOG_TAG, "ERROR.parse xtdr. wrong oversample " + over);
                         return false;
                    }
                    R305DataArray dataarray = new R305DataArray(
					 ((RFGParamBlock) xtdr.ParsedBody).mOverSample);
                    // Each array gets its own clone, so changes to one trace's cursors or Ukor
                    // leave the others alone.
                    dataarray.rfgParamBlock = (RFGParamBlock) xtdr.ParsedBody
					 .cloneBlock();
                    xtdr.rfgDataArrays[i] = dataarray;
                    xtdr.rfgDataArrays[i].parse(xtdr.buffer[i]);
               }
               // With exactly two arrays, the second trace reports the second ZWave code; this
               // edits only its own clone.
               if (xtdr.OptionalDataCount == 2) {
                    RFGParamBlock parsedBody = (RFGParamBlock)
					 xtdr.rfgDataArrays[1].getBodyParamBlock();
                    parsedBody.mZWave = parsedBody.mSecZWave;
               }
               xtdr.ParsedBody = null;
               xtdr.Body = null;
               for (int i = 0; i < xtdr.OptionalDataCount; i++)
                    xtdr.buffer[i] = null;
               break;

          default:
          }

          return parsed;
     }

     /**
      * Rebuilds the parsed objects from JSON: type 1 from "body", types 4-6 from the "buffer"
      * array with one R305DataArray per element. OptionalDataCount is lowered to the array's
      * length when the JSON holds fewer entries, never raised. Always returns true once xtdr is
      * non-null.
      */
     public boolean parseXTDRjson(XTDR xtdr, JSONObject jo) throws IOException {
          boolean retval = true;
          if (xtdr == null)
               return false;
          JSONObject josub;
          if (xtdr.DocType == 1) {
               // a VOP table carries its rows in "body", as serialize writes them
               xtdr.ParsedBody = new REIS305DocumentParser.VOPTable();
               xtdr.ParsedBody.parseJson(jo.getJSONObject(XTDR.JSON_TAG_BODY));
          }
          JSONArray jasub = jo.getJSONArray("buffer");
          if (jasub.length() < xtdr.OptionalDataCount)
               xtdr.OptionalDataCount = (short)jasub.length();
          for (int i = 0; i < xtdr.OptionalDataCount; i++) {
               switch (xtdr.DocType) {

               case 4:
               case 5:
               case 6:
                    josub = jasub.getJSONObject(i);
                    xtdr.rfgDataArrays[i] = new R305DataArray();
                    xtdr.rfgDataArrays[i].parseJson(josub);
                    break;
               }
          }
          return retval;

     }

     public void enableParseDevice() {
     }

     /**
      * Entry point for raw file bytes. Type 1 is rejected here with false. For types 4-6 it checks
      * the checksum and header, splits the bytes into xtdr.Body, one buffer per trace and the
      * description, then sets version 2.0.0 and hands over to parseXTDR. Other types go straight
      * to the version and parseXTDR.
      */
     public boolean parse(byte[] buffer, XTDR xtdr) {
          switch (xtdr.DocType) {
          case 1:
               return false;
          case 4:
          case 5:
          case 6:
               ByteBuffer rfgbuf = ByteBuffer.wrap(buffer);
               rfgbuf.order(ByteOrder.LITTLE_ENDIAN);
               byte tmpbuf[] = new byte[IOParamBlock.this_size];
               rfgbuf.get(tmpbuf);
               // Body is 64 bytes with the first 16 left zero; only the parameter block is copied
               // in, at offset 16, which is the layout parseXTDR expects.
               xtdr.Body = new byte[IOParamBlock.this_size
			    + RFGParamBlock.thisSize];
               xtdr.BodySize = IOParamBlock.this_size
			    + RFGParamBlock.thisSize;
               rfgbuf.get(xtdr.Body, IOParamBlock.this_size,
			    RFGParamBlock.thisSize);
               byte cs = 0;
               // The header goes through CalcParamCSShift and the result seeds CalcParamCS over
               // Body; any nonzero outcome rejects the file before the header is even parsed.
               cs = CommonReid.CalcParamCSShift(tmpbuf);
               cs = CommonReid.CalcParamCS(cs, xtdr.Body, xtdr.Body.length);
               if (cs != 0) return false;

               IOParamBlock pRFGFileInfo = new IOParamBlock();

               if (!pRFGFileInfo.parse(tmpbuf))
                    return false;

               // Checked before dataSize is computed: oversample 22 gives 1342177280 bytes, and 23
               // would wrap negative.
               if (pRFGFileInfo.mOverSample > MAX_DATA_SHIFT)
                    return false;
               int dataSize = 320 << pRFGFileInfo.mOverSample;

               // The header counts extra arrays, so the total is mDataCount + 1; a negative count
               // byte yields no arrays at all.
               xtdr.OptionalDataCount = pRFGFileInfo.mDataCount;
               xtdr.OptionalDataCount++;
               // Rejects counts that do not fit xtdr's arrays or the color table, and files too
               // short for all the samples; the long product avoids int overflow, e.g. 1342177280
               // * 2.
               if (xtdr.OptionalDataCount > xtdr.buffer.length
			    || xtdr.OptionalDataCount > xtdr.rfgHeaders.length
			    || xtdr.OptionalDataCount > xtdr.rfgDataArrays.length
			    || xtdr.OptionalDataCount > XTDR.userRFGColors.length
			    || (long) dataSize * xtdr.OptionalDataCount > rfgbuf.remaining())
                    return false;
               for (int i = 0; i < xtdr.OptionalDataCount; i++) {
                    xtdr.buffer[i] = new byte[dataSize];
                    rfgbuf.get(xtdr.buffer[i]);
                    // Each trace gets a header with a color from XTDR.userRFGColors and a name
                    // made of xtdrName, an underscore and its index.
                    xtdr.rfgHeaders[i] = xtdr.createRFGHeader();
                    xtdr.rfgHeaders[i].RFGColor = XTDR.userRFGColors[i];
                    xtdr.rfgHeaders[i].RFGName = new String(xtdr.xtdrName + "_"
				 + i);
               }

               // The description follows the sample arrays; its bytes go through
               // Str_Decode.str_decode with mode 0 and are read as CP1251.
               if (pRFGFileInfo.mDescrSize > 0) {
                    tmpbuf = new byte[pRFGFileInfo.mDescrSize];
                    rfgbuf.get(tmpbuf);
                    Str_Decode.str_decode(tmpbuf, 0);
                    xtdr.comment = new String(tmpbuf, java.nio.charset.Charset.forName("CP1251"));
               }
               break;
          default:
               break;
          }
          xtdr.VerHi = 2;
          xtdr.VerLo = 0;
          xtdr.VerBuild = 0;
          enableParseDevice();
          return parseXTDR(xtdr);
     }

     public IOParamBlock createIOParamBlock() {
          return new IOParamBlock();
     }

}
