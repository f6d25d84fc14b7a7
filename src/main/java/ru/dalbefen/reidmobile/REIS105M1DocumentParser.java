/*
 * Turns recorded device documents into parsed objects, and back into JSON or raw bytes. DocType 1
 * carries a table of cable names with shortening-factor codes, and DocType 4 carries a 128-byte
 * parameter block followed by 8-bit samples. parse splits the raw bytes into XTDR.Body and
 * XTDR.buffer, stamps a version, switches to device byte order and hands off to parseXTDR, which
 * builds the typed objects. parseXTDRjson rebuilds the same objects from JSON. The inner classes
 * are non-static so that they can read the outer parseFromDevice flag, which selects big-endian or
 * little-endian decoding.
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
 * Stateless apart from parseFromDevice, which every inner block created through this parser
 * shares.
 */
public class REIS105M1DocumentParser implements REISDocumentParser, Serializable {

	static final String LOG_TAG = "myLogs";

	private static final long serialVersionUID = 2320233316298367198L;
	/**
	 * Starts false, so decoding is little-endian. enableParseDevice sets it to big-endian, and
	 * nothing here clears it again. RFGParamBlock.parse and VOPTable.parse read it at decode time.
	 */
	private boolean parseFromDevice = false;

	/**
	 * Ignores the resources and returns this, so the call can be chained.
	 */
	public REIS105M1DocumentParser loadResource(Resources r) {
		return this;
	}

	/**
	 * Accepts shifts 0..30, so that 1<<shift stays a positive int. A shift of 30 gives 1073741824,
	 * while a shift of 31 would flip the sign bit.
	 */
	private static boolean isValidShift(int shift) {
		return shift >= 0 && shift < Integer.SIZE - 1;
	}

	@Override
	public boolean parseXTDR(XTDR xtdr) {
		if(xtdr == null)
			return false;
		switch (xtdr.DocType) {
		case 1:
			if(xtdr.Body == null)
				return false;
			xtdr.ParsedBody = new VOPTable();
			if(!xtdr.ParsedBody.parse(xtdr.Body))
				return false;
			xtdr.Body = null;
			break;
		// Body has no null check here because RFGParamBlock.parse itself returns false on null.
		case 4:{
			xtdr.ParsedBody = new RFGParamBlock();
			if(!xtdr.ParsedBody.parse(xtdr.Body))
				return false;
			for(int i=0;i<xtdr.OptionalDataCount;++i){
				if(xtdr.buffer[i] == null){
					Log.d(LOG_TAG,"ERROR.parse xtdr. xtdr.buffer["+i+"] is null");
					return false;
				}
				// oversample+8 is checked because R105DataArray sizes mainmass as
				// 1<<(oversample+7) and shifts the start by oversample+8. For example, oversample
				// 0 gives 128 samples.
				if(!isValidShift(((RFGParamBlock)xtdr.ParsedBody).mOverSample + 8)){
					Log.d(LOG_TAG,"ERROR.parse xtdr. oversample="+((RFGParamBlock)xtdr.ParsedBody).mOverSample);
					return false;
				}
				R105DataArray arrdata = new R105DataArray(((RFGParamBlock)xtdr.ParsedBody).mOverSample);
				// Each array gets its own copy of the block, so setUkor on one channel leaves the
				// others and the shared ParsedBody untouched.
				arrdata.rfgParamBlock = ((RFGParamBlock)xtdr.ParsedBody.cloneBlock());
				xtdr.rfgDataArrays[i] = arrdata;
				if(!xtdr.rfgDataArrays[i].parse(xtdr.buffer[i]))
					return false;
			}
			// Cleared only after every channel parsed. On any earlier failure Body, buffer and
			// ParsedBody are left in place.
			xtdr.ParsedBody = null;
			xtdr.Body = null;
			for(int i=0;i<xtdr.OptionalDataCount;++i){
				xtdr.buffer[i] = null;
			}
		}
		break;
		}
		return true;
	}

	@Override
	public boolean parseXTDRjson(XTDR xtdr, JSONObject jo) throws IOException {
		if(xtdr == null)
			return false;
		switch (xtdr.DocType) {
		case 1:{
			JSONObject josub = jo.getJSONObject("body");
			xtdr.ParsedBody = new VOPTable();
			xtdr.ParsedBody.parseJson(josub);
		}
			break;
		}
		JSONArray jasub = jo.getJSONArray("buffer");
		if(jasub.length() < xtdr.OptionalDataCount)
			xtdr.OptionalDataCount = (short) jasub.length();			
		for(int i=0;i<xtdr.OptionalDataCount;++i){
			switch (xtdr.DocType) {
			case 4:{
				JSONObject josub = jasub.getJSONObject(i);
				xtdr.rfgDataArrays[i] = new R105DataArray();
				xtdr.rfgDataArrays[i].parseJson(josub);
			}
			break;
			}
		}
		return true;
	}

	@Override
	public boolean parse(byte[] data, XTDR xtdr) {
		switch (xtdr.DocType) {
		case 1:
			xtdr.Body = data.clone();
			break;
		case 4:{
			if(data.length < RFGParamBlock.thisSize)
				return false;
			xtdr.Body = new byte[RFGParamBlock.thisSize];
			xtdr.BodySize = RFGParamBlock.thisSize;
			ByteBuffer bb = ByteBuffer.wrap(data);
			bb.get(xtdr.Body);
			xtdr.OptionalDataCount = 1;
			// With exactly 128 input bytes this buffer is empty, and R105DataArray.parse later
			// rejects it because it needs at least 128 sample bytes.
			xtdr.buffer[0] = new byte[data.length - RFGParamBlock.thisSize];
			bb.get(xtdr.buffer[0]);
			xtdr.rfgHeaders[0] = xtdr.createRFGHeader();
			xtdr.rfgHeaders[0].RFGColor = Color.RED;
			xtdr.rfgHeaders[0].RFGName = new String(xtdr.xtdrName);			
		}
			break;
		}
		// Every document parsed from raw bytes is stamped version 2.0.0, whatever its type.
		xtdr.VerHi = 2;
		xtdr.VerLo = 0;
		xtdr.VerBuild = 0;
		// Must come before parseXTDR, because the inner parse methods read the flag to choose
		// big-endian order.
		enableParseDevice();
		return parseXTDR(xtdr);
	}

	@Override
	public void enableParseDevice() {
		parseFromDevice = true;
	}

	/**
	 * Описание класса заголовка
	 */
	public class RFGParamBlock implements XTDR.BodyTDRBlock,Serializable{

		/**
		 * Размер блока в байтах
		 */
		public static final int thisSize = 128;

		/**
		 * Числитель коэффициента дискретности в формуле dД= 1.5e8 * numerator/(ukor * denumerator)  [c]
		 */
		public static final int discrete_numerator = 125;

		/**
		 * Знаменатель коэффициента дискретности в формуле dД= 1.5e8 * numerator/(ukor * denumerator)  [c]
		 */
		public static final int discrete_denumerator = 8192;

		/**
		 * Степень множителя дискретности в формуле dД= 1.5e8 * numerator/(ukor * denumerator)  [c]
		 */
		public static final int discrete_pow = -9;

		/**
		 * Cursor index 0 is the measuring cursor and index 1 is the zero cursor, as the getters
		 * below show.
		 */
		int[] mCurs = new int[2];  //4.4	положение курсоров ИРИ	- координата курсоров ИРИ в отсчетах
		int mStart; //4.8	начало обр участка	- количество отсчетов задержки начала зондирования
		/**
		 * мКор - Коэффициент укорочения   (<50: 00 (ВОЛС)) + 1000. Например мКор=880 соответствует 0,88.
		 */
		int mUkor;	//4.12	Коэфф укорочения	- коэффициент укорочения линии в данный момент 
		/**
		 * Длительность зондирующего импульса, нс	(<9995.3479)/1.52587890625*10^9
		 */
		int mZond;	//4.16	Длительность зонд имп нс
		short mYShift;	//4.20	Смещение оси Y	
		byte mDiap;	//4.22	Диапазон
		byte mRast;	//4.23	растяжка - Коэффициент растяжки (1 2 4 8 16 32 64)
		short mNumAver;	//4.24	Число усреднений	- количество усреднений в точке
		short NumAverItem;	//4.26	Число усреднений шага	- число предварительных усреднений прежде, чем измерить результат
		short NumBitAver;	//4.28	Число бит усреднения	- теоретически 3-20 бит на усреднения для коммутированного канала ОВТ и
		short mYGain;	//4.30 X0.1дБ	Усиление (ВРУ)
		short mCompens;	//4.31	compebsPermill	- разница между усилением 14-го и 13-го бита. Чтение – State1
		int mZWave;	//4.34	Длина волны зондирования, 1...800
		byte mSelCurs;	//4.41	Активный курсор
		int mZatSt;	//4.50	Номер дес точки привязки
		byte mZatuhMode;	//4.49	Тип экспоненты при установке затухания,0...7
		float mKzat;	//4.54	Коэфф понижения затухания ( величина в доли смещения точки привязки)
		byte mSelectedMux;	//4.59	номер канала коммутатора
		/**
		 * Stored at byte offset 64 of the block. Sets the sample count 2^(7+mOverSample) and the
		 * start shift.
		 */
		byte mOverSample;
		/**
		 * Derived lengths in metres. parse, parse_paramblock and setUkor recompute them from the
		 * raw codes, and the cursor setters update both forms together.
		 */
		private double diap_m;
		/**
		 * Metres per count. For a given ukor it equals CodeToLenK(), because 1.5e8*125/8192 =
		 * 2.288818359375e6.
		 */
		private double simple_discrete;
		private double curs_m[] = new double[2];
		@Override
		public XTDR.BodyParamBlock cloneBlock() {
			RFGParamBlock block = new RFGParamBlock();
			block.mCurs[0] = this.mCurs[0];
			block.mCurs[1] = this.mCurs[1];
			block.mStart = this.mStart;
			block.mUkor = this.mUkor;
			block.mZond = this.mZond;
			block.mYShift = this.mYShift;
			block.mDiap = this.mDiap;
			block.mRast = this.mRast;
			block.mNumAver = this.mNumAver;
			block.NumAverItem = this.NumAverItem;
			block.NumBitAver = this.NumBitAver;
			block.mYGain = this.mYGain;
			block.mCompens = this.mCompens;
			block.mZWave = this.mZWave;
			block.mSelCurs = this.mSelCurs;
			block.mZatuhMode = this.mZatuhMode;
			block.mZatSt = this.mZatSt;
			block.mKzat = this.mKzat;
			block.mSelectedMux = this.mSelectedMux;
			block.mOverSample = this.mOverSample;
			block.diap_m = this.diap_m; 
			block.curs_m[0] = this.curs_m[0];
			block.curs_m[1] = this.curs_m[1];
			block.simple_discrete = this.simple_discrete;
			return block;
		}
		@Override
		public boolean comapre(XTDR.BodyParamBlock cblock) {
			return false;
		}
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
		@Override
		public double getDiapLen() {
			return diap_m;
		}
		@Override
		public double getZeroCursor() {
			return curs_m[1];
		}
		@Override
		public double getMeasureCursor() {
			return curs_m[0];
		}
		@Override
		public void setUkor(double newUkor) {
			// Rounds to the nearest code: 1.5 becomes 500, and 1.88, a hair below 880 in double,
			// becomes 880. The derived lengths are recomputed from the new factor, while the raw
			// cursor counts stay as they are.
			mUkor = (int) Math.round((newUkor - 1.0)*1000.0);
			// Range in metres is metres-per-count times 2^(mDiap-mRast). For example, mDiap 14 and
			// mRast 1 give 8192 counts.
			diap_m = CodeToLenK()*(1<<(mDiap-mRast));
			curs_m[0] = CodeToLenK() * mCurs[0];
			curs_m[1] = CodeToLenK() * mCurs[1];
			// With ukor 1.5: 1.5e8/1.5*125/8192*1e-9 = 1.52587890625e-3 m.
			simple_discrete = 1.5e8/getUkor()*discrete_numerator/discrete_denumerator*Math.pow(10,discrete_pow);
		}
		@Override
		public double getUkor() {
			return CodeToUkor(mUkor);
		}
		@Override
		public double getSimpleDiscrete() {
			return simple_discrete;
		}
		@Override
		public double getZond_ns() {
			// Scale factor 0.0152587890625 per code, so mZond 1000 gives about 15.26.
			return 1.52587890625e7*Math.pow(10,-9)*mZond;
		}
		@Override
		public int getAverage() {
			return mNumAver;
		}
		@Override
		public int getGain_dB() {
			return mYGain;
		}
		@Override
		public double getShiftY_pcnt() {
			// 327.68 is 32768/100, so the signed short range maps onto ±100. For example, 16384
			// gives 50.0.
			return mYShift/327.68;
		}
		@Override
		public int getStretch() {
			// Stretch is a power of two: mRast 3 gives 8.
			return 1<<mRast;
		}
		@Override
		public double getZWave() {
			// The stored code is in tenths, so 13100 gives 1310.0.
			return mZWave/10.0;
		}
		@Override
		public double getStartDelay() {
			// mStart is not reported here. It is used only when R105DataArray places samples in
			// datamass.
			return 0;
		}
		@Override
		public void setZeroCursor(double len) {
			// The count is truncated toward zero. With 1.52587890625e-3 m per count, 10 m becomes
			// 6553.6 and so 6553, and curs_m keeps the exact 10.
			curs_m[1] = len;
			mCurs[1] = (int) (curs_m[1]/CodeToLenK());
		}
		@Override
		public void setMeasureCursor(double len) {
			curs_m[0] = len;
			mCurs[0] = (int) (curs_m[0]/CodeToLenK());
		}
		@Override
		public double getDiapLenClear() {
			// Range for 2^mDiap counts, ignoring both ukor and stretch. For example, mDiap 10
			// gives 2.34375 m.
			return 2.288818359375e6*Math.pow(10,-9)*(1<<mDiap);
		}
		/**
		 *  Получает длину на отсчет в метрах
		 * @return длина на отсчет в метрах
		 */
		private double CodeToLenK(){
			// At ukor 1.5 the result is 1.52587890625e-3 m per count.
			return 2.288818359375e6*Math.pow(10,-9)/CodeToUkor(mUkor);
		}
		/**
		 * Получает коэффициент укорочения 	
		 * @param c код коэффициента укорочения
		 * @return коэффициент укорочения
		 */
		private double CodeToUkor(int c){
			// The code is thousandths above 1: 880 becomes 1.88.
			return c/1000.0 + 1.0;
		}
		/**
		 * Парсит данные и записывает в блок
		 * @param data
		 */
		@Override
		public boolean parse(byte[] data){
			if(data == null)
				return false;
			ByteBuffer bb = ByteBuffer.wrap(data);
			if(parseFromDevice == true){
				bb.order(ByteOrder.BIG_ENDIAN);
			}else{
				bb.order(ByteOrder.LITTLE_ENDIAN);
			}
			mCurs[0] = bb.getInt();
			mCurs[1] = bb.getInt();
			mStart = bb.getInt();
			// Masking reads the 16-bit fields as unsigned (0..65535), while mYShift stays signed.
			mUkor = (bb.getShort() & 0xFFFF);
			mZond = (bb.getShort() & 0xFFFF);
			mYShift = bb.getShort();
			mDiap = bb.get();
			mRast = bb.get();
			mNumAver = (short)(bb.get() & 0xFF);
			NumAverItem = (short)(bb.get() & 0xFF);
			NumBitAver = (short)(bb.get() & 0xFF);
			mYGain = (short)(bb.get() & 0xFF);
			mCompens = (short)(bb.get() & 0xFF);
			((Buffer) bb).position(bb.position() + 1);
			mZWave = (bb.getShort() & 0xFFFF);
			((Buffer) bb).position(bb.position() + 4);
			mSelCurs = bb.get();
			mZatuhMode = bb.get();
			mZatSt = bb.getInt();
			mKzat = bb.getFloat();
			mSelectedMux = bb.get();

			((Buffer) bb).position(bb.position() + 21);
			mOverSample = bb.get();
			diap_m = CodeToLenK()*(1<<(mDiap-mRast));

			curs_m[0] = CodeToLenK() * mCurs[0] ;
			curs_m[1] = CodeToLenK() * mCurs[1] ;
			simple_discrete = 1.5e8/getUkor()*discrete_numerator/discrete_denumerator*Math.pow(10,discrete_pow);
			return true;
		}
		public static final String JSON_TAG_RFG_PARAM_BLOCK = "rfgParamBlock";
		private static final String JSON_TAG_CURSORS = "cursors";
		private static final String JSON_TAG_START = "start";
		private static final String JSON_TAG_UKOR = "ukor";
		private static final String JSON_TAG_ZOND = "zond";
		private static final String JSON_TAG_SHIFT = "shift";
		private static final String JSON_TAG_DIAP = "diap";		
		private static final String JSON_TAG_RAST = "rast";
		private static final String JSON_TAG_NUMAVER = "numaver";
		private static final String JSON_TAG_NUMAVERITEM = "numaveritem";
		private static final String JSON_TAG_NUMBITITEM = "numbititem";
		private static final String JSON_TAG_GAIN = "gain";
		private static final String JSON_TAG_COMPENS = "compens";
		private static final String JSON_TAG_ZWAVE = "zwave";
		private static final String JSON_TAG_SELCURS = "selcurs";
		private static final String JSON_TAG_ZATUHMODE = "zatuhmode";
		private static final String JSON_TAG_ZATST = "zatst";
		private static final String JSON_TAG_KZAT = "kzat";
		private static final String JSON_TAG_SELECTEDMUX = "selectedmux";
		private static final String JSON_TAG_OVERSAMPLE = "oversample";
		/**
		 * Записать в буфер в виде json
		 */
		public void serialize_paramblock(JSONWriter jw) throws IOException{
			jw.object();
			jw.key(JSON_TAG_CURSORS);
			jw.array();
			jw.value(mCurs[0]);
			jw.value(mCurs[1]);
			jw.endArray();
			jw.key(JSON_TAG_START).value(mStart);
			jw.key(JSON_TAG_UKOR).value(mUkor);
			jw.key(JSON_TAG_ZOND).value(mZond);
			jw.key(JSON_TAG_SHIFT).value(mYShift);	
			jw.key(JSON_TAG_DIAP).value(mDiap);
			jw.key(JSON_TAG_RAST).value(mRast);	
			jw.key(JSON_TAG_NUMAVER).value(mNumAver);	
			jw.key(JSON_TAG_NUMAVERITEM).value(NumAverItem);	
			jw.key(JSON_TAG_NUMBITITEM).value(NumBitAver);	
			jw.key(JSON_TAG_GAIN).value(mYGain);	
			jw.key(JSON_TAG_COMPENS).value(mCompens);	
			jw.key(JSON_TAG_ZWAVE).value(mZWave);	
			jw.key(JSON_TAG_SELCURS).value(mSelCurs);	
			jw.key(JSON_TAG_ZATUHMODE).value(mZatuhMode);	
			jw.key(JSON_TAG_ZATST).value(mZatSt);	
			jw.key(JSON_TAG_KZAT).value(mKzat);	
			jw.key(JSON_TAG_SELECTEDMUX).value(mSelectedMux);
			jw.key(JSON_TAG_OVERSAMPLE).value(mOverSample);
			jw.endObject();
		}
		@Override
		public void serialize(JSONWriter jw) throws IOException{
			jw.object();
			jw.key(JSON_TAG_RFG_PARAM_BLOCK);
			serialize_paramblock(jw);
			jw.endObject();
		}
		/**
		 * Values are narrowed to each field's width, so an out-of-range shift of 40000 becomes
		 * -25536. simple_discrete is not set here, and parseJson computes it afterwards.
		 */
		public void parse_paramblock(JSONObject jo) throws IOException{
			JSONArray jasub = jo.getJSONArray(JSON_TAG_CURSORS);
			mCurs[0] = jasub.getInt(0);
			mCurs[1] = jasub.getInt(1);
			mStart = jo.getInt(JSON_TAG_START);
			mUkor = jo.getInt(JSON_TAG_UKOR);
			mZond = jo.getInt(JSON_TAG_ZOND);	
			mYShift = (short)jo.getInt(JSON_TAG_SHIFT);
			mDiap = (byte)jo.getInt(JSON_TAG_DIAP);
			mRast = (byte)jo.getInt(JSON_TAG_RAST);
			mNumAver = (short)jo.getInt(JSON_TAG_NUMAVER);
			NumAverItem = (short)jo.getInt(JSON_TAG_NUMAVERITEM);
			NumBitAver = (short)jo.getInt(JSON_TAG_NUMBITITEM);
			mYGain = (short)jo.getInt(JSON_TAG_GAIN);
			mCompens = (short)jo.getInt(JSON_TAG_COMPENS);
			mZWave = jo.getInt(JSON_TAG_ZWAVE);
			mSelCurs = (byte)jo.getInt(JSON_TAG_SELCURS);
			mZatuhMode = (byte)jo.getInt(JSON_TAG_ZATUHMODE);
			mZatSt = jo.getInt(JSON_TAG_ZATST);
			mKzat = (float)jo.getDouble(JSON_TAG_KZAT);
			mSelectedMux = (byte)jo.getInt(JSON_TAG_SELECTEDMUX);
			mOverSample = (byte)jo.getInt(JSON_TAG_OVERSAMPLE);
			diap_m = CodeToLenK()*(1<<(mDiap-mRast));

			curs_m[0] = CodeToLenK() * mCurs[0] ;
			curs_m[1] = CodeToLenK() * mCurs[1] ;
		}
		@Override
		public void parseJson(JSONObject jo) throws IOException{
			parse_paramblock(jo.getJSONObject(JSON_TAG_RFG_PARAM_BLOCK));
			simple_discrete = 1.5e8/getUkor()*discrete_numerator/discrete_denumerator*Math.pow(10,discrete_pow);
		}		
		@Override
		public void toByteArray(ByteBuffer bb) {
			bb.putInt(mCurs[0]);
			bb.putInt(mCurs[1]);
			bb.putInt(mStart);
			bb.putShort((short)mUkor);
			bb.putShort((short)mZond);
			bb.putShort(mYShift);
			bb.put(mDiap);
			bb.put(mRast);
			bb.put((byte)mNumAver);
			bb.put((byte)NumAverItem);
			bb.put((byte)NumBitAver);
			bb.put((byte)mYGain);
			bb.put((byte)mCompens);
			bb.put((byte)0);
			bb.putShort((short)mZWave);
			for(int i=0;i<4;++i){
				bb.put((byte)0);
			}
			bb.put(mSelCurs);
			bb.put(mZatuhMode);
			bb.putInt(mZatSt);
			bb.putFloat(mKzat);
			bb.put(mSelectedMux);
			for(int i=0;i<21;++i){
				bb.put((byte)0);
			}
			bb.put(mOverSample);
			for(int i=0;i<63;++i){
				bb.put((byte)0);
			}
		}
	}

	/**
	 * Класс-шаблон для указателя на данные
	 */
	public class R105DataArray implements XTDR.DataArray, Serializable{		

		private static final long serialVersionUID = 3721660448523636759L;

		/**
		 * Тег для JSON объекта. По этому тегу идут массивы со значениями основной массив
		 */
		private static final String JSON_TAG_MAIN_MASS = "mainmass";
		/**
		 * Тег для JSON объекта. По этому тегу идут параметры массива
		 */
		private static final String JSON_TAG_PARAMETERS = "parameters";		

		@Override
		public short[] getDataArray() {
			return datamass;
		}

		@Override
		public int getNumerator() {
			return discrete_numerator;
		}

		@Override
		public int getDenumerator() {
			return discrete_denumerator;
		}

		@Override
		public int getPow() {
			return discrete_pow;
		}

		@Override
		public double getDiscrete() {
			return discrete;
		}
		/**
		 * Дискрета в формуле dД= 1.5e8 * numerator/(ukor * denumerator)  [c]
		 */
		public double discrete; 
		/**
		 * Числитель коэффициента дискретности в формуле dД= 1.5e8 * numerator/(ukor * denumerator)  [c]
		 */
		public int discrete_numerator;  
		/**
		 * Знаменатель коэффициента дискретности в формуле dД= 1.5e8 * numerator/(ukor * denumerator)  [c]
		 */
		public int discrete_denumerator;
		/**
		 * Степень множителя дискретности в формуле dД= 1.5e8 * numerator/(ukor * denumerator)  [c]
		 */
		public int discrete_pow;
		/**
		 * Основной первый масин данных. Всегда храниться в буфере и не масштабируется. 
		 */
		public short mainmass[];
		/**
		 * Основной вывод на экран  - это значит масштабированные данные. 
		 * Размер буфера должен совпадать с экземпляром rfgParamBlock.getDiapLen()/rfgParamBlock.getSimpleDiscrete()
		 */
		public short datamass[];
		private int oversample; //показатель доп. отсчётов: размер mainmass = 2^(7+oversample)
		/**
		 * Must be set before parse, which reads the shift and discrete settings from it. parseXTDR
		 * sets it to a clone, and parseJson builds its own.
		 */
		public RFGParamBlock rfgParamBlock;

		/**
		 * Leaves mainmass and rfgParamBlock null. Only parseJson fills them for an instance made
		 * this way.
		 */
		public R105DataArray() {
			super();
		}

		/**
		 * Создание массива с учётом доп. отсчётов
		 * @param overSample
		 */
		public R105DataArray(int overSample) {
			super();
			oversample = overSample;
			mainmass = new short[1<<(oversample+7)];
		}

		@Override
		public boolean parse(byte[] buffer){
			if(1<<(oversample+7) <= buffer.length){
				ByteBuffer bb = ByteBuffer.wrap(buffer);
				for(int i=0;i<mainmass.length;++i){
					mainmass[i] = (short)((127 - bb.get())*256);
				}
				discrete_pow = rfgParamBlock.getElementaryPow();
				discrete_denumerator = rfgParamBlock.getElementaryDenumerator();
				// Numerator is 125 << (mDiap-7-mOverSample-mRast). With mDiap 14, oversample 0 and
				// mRast 1 the shift is 6, giving 8000. At ukor 1.5 the discrete is then
				// 1e8*8000/8192*1e-9 = 0.09765625.
				discrete_numerator = rfgParamBlock.getElementaryNumerator() << (rfgParamBlock.mDiap-7 - rfgParamBlock.mOverSample - rfgParamBlock.mRast);
				discrete = 1.5e8/(rfgParamBlock.getUkor())*discrete_numerator/discrete_denumerator*Math.pow(10,discrete_pow);

				//строим основной вывод
				//масштабирование массива
				int dataShift = rfgParamBlock.mOverSample+7+rfgParamBlock.mRast;
				if(!isValidShift(dataShift) || !isValidShift(rfgParamBlock.mOverSample+8)){
					Log.d(LOG_TAG,"R205DataArray parse fail");
					return false;
				}
				//начало вывода
				int ibegin = rfgParamBlock.mStart >> (rfgParamBlock.mOverSample+8);
				// Summed in long so the check itself cannot overflow. With 16+128 against 256 the
				// data fits.
				if((long)Math.max(ibegin, 0) + mainmass.length > (1L<<dataShift)){
					Log.d(LOG_TAG,"R205DataArray parse fail");
					return false;
				}
				datamass = new short[1<<dataShift];
				int i=0;
				while(i<ibegin) datamass[i++] = mainmass[0];
				for(short x : mainmass){
					datamass[i++] = x;
				}
				while(i<datamass.length) datamass[i++] = mainmass[mainmass.length-1];

				return true;
			}
			else{
				Log.d(LOG_TAG,"R205DataArray parse fail");
				Log.d(LOG_TAG,"buflen="+buffer.length+"need size="+(1<<(oversample+7)));
			}
			return false;
		}
		@Override
		public void serialize(JSONWriter jw)throws IOException{
			jw.object();
			jw.key(JSON_TAG_PARAMETERS);
			rfgParamBlock.serialize(jw);
			jw.key(JSON_TAG_MAIN_MASS);
			jw.array();
			for(short sh : mainmass){
				jw.value(sh);
			}
			jw.endArray();
			jw.endObject();
		}
		@Override
		public void parseJson(JSONObject jo) throws IOException{
			rfgParamBlock = new RFGParamBlock();
			rfgParamBlock.parseJson(jo.getJSONObject(JSON_TAG_PARAMETERS));
			oversample = rfgParamBlock.mOverSample;
			if(!isValidShift(oversample+8))
				throw new IOException("oversample=" + oversample);
			mainmass = new short[1<<(oversample+7)];
			JSONArray jasub = jo.getJSONArray(JSON_TAG_MAIN_MASS);
			if(jasub != null){
				for(int i=0;i<jasub.length() && i<mainmass.length;++i){
					mainmass[i] = (short)jasub.getInt(i);
				}
			}

			discrete_pow = rfgParamBlock.getElementaryPow();
			discrete_denumerator = rfgParamBlock.getElementaryDenumerator();
			discrete_numerator = rfgParamBlock.getElementaryNumerator() << (rfgParamBlock.mDiap-7 - rfgParamBlock.mOverSample - rfgParamBlock.mRast);
			discrete = 1.5e8/(rfgParamBlock.getUkor())*discrete_numerator/discrete_denumerator*Math.pow(10,discrete_pow);

			//строим основной вывод
			//масштабирование массива
			int dataShift = rfgParamBlock.mOverSample+7+rfgParamBlock.mRast;
			if(!isValidShift(dataShift))
				throw new IOException("data size shift=" + dataShift);
			//начало вывода
			int ibegin = rfgParamBlock.mStart >> (rfgParamBlock.mOverSample+8);
			if((long)Math.max(ibegin, 0) + mainmass.length > (1L<<dataShift))
				throw new IOException("start=" + rfgParamBlock.mStart);
			datamass = new short[1<<dataShift];
			int i=0;
			while(i<ibegin) datamass[i++] = mainmass[0];
			for(short x : mainmass){
				datamass[i++] = x;
			}
			while(i<datamass.length) datamass[i++] = mainmass[mainmass.length-1];
		}
		@Override
		public void toByteArray(ByteBuffer bb) {
			for(int i=0;i<mainmass.length;++i){
				bb.put((byte)(127 - mainmass[i]/256) );
			}
		}

		@Override
		public XTDR.BodyTDRBlock getBodyParamBlock() {
			return rfgParamBlock;
		}

		@Override
		public void setUkor(double newUkor) {
			rfgParamBlock.setUkor(newUkor);
			discrete = 1.5e8/(rfgParamBlock.getUkor())*discrete_numerator/discrete_denumerator*Math.pow(10,discrete_pow);
		}

	}

	/**
	 * Описание класса таблицы укорочения
	 */
	public class VOPTable implements XTDR.BodyParamBlock,Serializable,XTDR.IVOPTable {
		/**
		 * Тег для JSON объекта. По этому тегу идут данные (массив)
		 */
		public static final String JSON_TAG_VOP_TABLE = "vop_table";

		private static final long serialVersionUID = -1357786635055660176L;
		/**
		 * Name given to rows made by insertNewItem.
		 */
		private static final String DEF_ITEM_NAME = "New Cable";
		/**
		 * Описание класса строки таблицы укорочения
		 */
		public class VopItem implements Serializable,XTDR.IVOPItem {

			private static final long serialVersionUID = -7833354493234144565L;
			/**
			 * One record is 16 bytes: a 14-byte name followed by a 2-byte code.
			 */
			public static final int UKOR_NAME_SIZE = 14;
			public static final int this_size = UKOR_NAME_SIZE+2;
			/**
			 * Тег для JSON объекта. По этому тегу идет наименование типа кабеля.
			 */
			private static final String JSON_TAG_NAME = "name";
			/**
			 * Тег для JSON объекта. По этому тегу идет целое, отражающее коэффициент укорочения.
			 */
			private static final String JSON_TAG_UKOR = "ukor";
			/**
			 * Наименование типа кабеля
			 * 14 байт в кодировке WIN1251. Если длина сроки меньше 14 байт - дополняется пробелами
			 */
			public String Name;
			/**
			 * Thousandths above 1, as in CodeToUkor: 500 means 1.5.
			 */
			public int Ukor;

			@Override
			public String getName() {
				return Name;
			}
			@Override
			public void setName(String name) {
				Name = name;
			}				
			@Override
			public void serialize(JSONWriter jw)throws IOException{
				jw.object();
				jw.key(JSON_TAG_NAME).value(Name);
				jw.key(JSON_TAG_UKOR).value(Ukor);
				jw.endObject();
			}
			@Override
			public void parseJson(JSONObject jo) throws IOException{
				Name = jo.getString(JSON_TAG_NAME);
				Ukor = jo.getInt(JSON_TAG_UKOR);
			}

			/**
			 * Конвертируем целое значение в коэффициент укорочения
			 * @return коэффициент укорачивания
			 */
			@Override
			public double CodeToUkor(){
				return Ukor/1000.0+1.0;
			}	
			/**
			 * Конвертируем коэффициент укорочения в целое значение
			 * @param ukor коэффициент укорачивания
			 */
			@Override
			public void UkorToCode(double ukor){
				// Rounded to the nearest code, so 1.88 gives 880 even though it is slightly below
				// that in double.
				Ukor = (int) Math.round((ukor - 1.0)*1000.0);
			}
			
			@Override
			public void toByteArray(ByteBuffer dst) {
				byte[] nameBuffer = new byte[UKOR_NAME_SIZE];
				byte[] name;
				try {
					name = Name.getBytes("CP1251");
				
					// Short names are padded with spaces to the full 14 bytes, matching the
					// padding that parse strips; longer ones are cut to 14 bytes.
					for(int i=0;i<nameBuffer.length;++i)
						nameBuffer[i] = ' ';
					for(int i=0;i<name.length && i<nameBuffer.length;++i)
						nameBuffer[i] = name[i];		
					// Run on the padded 14 bytes with mode 1. VOPTable.parse runs the same helper
					// with mode 0 on device data.
					Str_Decode.str_decode(nameBuffer, 1);

					dst.put(nameBuffer);
					dst.putShort((short)Ukor);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();		
				}
			}

			@Override
			public XTDR.IVOPItem importItem(XTDR.IVOPItem item) {
				// The name is cut to 14 characters. The factor is copied through
				// CodeToUkor/UkorToCode, so the code follows this class's encoding.
				Name = new String(item.getName());
				if(Name.length() > UKOR_NAME_SIZE)
					Name = Name.substring(0, UKOR_NAME_SIZE);

				UkorToCode(item.CodeToUkor());

				return this;}

		}
		/**
		 * Rows in table order. toByteArray writes them in this order, and parse rebuilds them in
		 * the order read.
		 */
		private ArrayList<XTDR.IVOPItem> items;

		public VOPTable() {
			super();
			items = new ArrayList<XTDR.IVOPItem>();		
		}	

		@Override
		public ArrayList<XTDR.IVOPItem> getItems(){
			return items;
		}
		@Override
		public void addTable(XTDR.IVOPTable table) {
			// Appends the same item objects rather than copies, so edits show in both tables. An
			// item that is not a VopItem fails the cast with ClassCastException.
			if(table != null){
				for(XTDR.IVOPItem bitem : table.getItems()){
					VopItem item = (VopItem)bitem;
					items.add(item);
				}
			}
		}

		@Override
		public void importTable(XTDR.IVOPTable table) {
			if(table != null){
				for(XTDR.IVOPItem bitem : table.getItems()){
					VopItem item = new VopItem();
					item.importItem(bitem);
					items.add(item);
				}
			}
		}
		@Override
		public void insertNewItem(int position){
			VopItem item = new VopItem();
			item.Name = DEF_ITEM_NAME;
			// New rows get factor 1.5, stored as code 500. The position must lie in 0..size, or
			// ArrayList.add throws.
			item.UkorToCode(1.5);
			items.add(position,item);
		}
		@Override
		public void removeItem(int position){
			// Out-of-range positions are ignored rather than thrown.
			if((position >= 0)&&(position < items.size())){
				items.remove(position);
			}
		}


		@Override
		public void addItem(String name, double ukor) {
			//@todo don't use it
		}


		@Override
		public XTDR.IVOPItem createItem() {		
			return new VopItem();
		}


		@Override
		public void clear() {
			items.clear();	
		}

		@Override
		public XTDR.IVOPTable newInstance() {
			return new VOPTable();
		}
		/**
		 * Парсит данные и записывает в блок
		 * @param data записи таблицы: имя (14 байт) и код укорочения (2 байта)
		 */
		@Override
		public boolean parse(byte[] data){
			items.clear();
			ByteBuffer bb = ByteBuffer.wrap(data).order(parseFromDevice == true ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
			byte namebuf[] = new byte[VopItem.UKOR_NAME_SIZE];
			while(bb.remaining() != 0){
				VopItem item = new VopItem();
				bb.get(namebuf);
				// Only trailing spaces become zeros, and the scan stops at the first non-space, so
				// inner spaces stay: "ABC" followed by 11 spaces yields "ABC".
				int pos = VopItem.UKOR_NAME_SIZE-1;
				while((pos >= 0)&&(namebuf[pos] == ' ')){
					namebuf[pos] = 0;
					pos--;
				}
				try {
					// Device data uses the length returned by the helper. File data decodes all 14
					// bytes and cuts at the first NUL.
					if(parseFromDevice == true){
						int len = Str_Decode.str_decode(namebuf,0);
						item.Name = new String(namebuf,0,len,"CP1251");
					}
					else{
						item.Name = new String(namebuf,0,VopItem.UKOR_NAME_SIZE,"CP1251");
						int pos2 = item.Name.indexOf(0);
						if(pos2 >= 0){
							item.Name = item.Name.substring(0,pos2);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return false;
				}
				// Read as unsigned, so codes 0..65535 are possible.
				item.Ukor = (bb.getShort() & 0xFFFF); 
				items.add(item);
			}
			return true;
		}	

		/**
		 * Emits a bare array of item objects with no wrapper.
		 */
		private void vop_table_serialize(JSONWriter jw)throws IOException{
			jw.array();
			for(XTDR.IVOPItem item : items){
				item.serialize(jw);
			}
			jw.endArray();
		}
		@Override
		public void serialize(JSONWriter jw)throws IOException{
			jw.object();
			jw.key(JSON_TAG_VOP_TABLE);
			vop_table_serialize(jw);	
			jw.endObject();
		}
		private void parse_vop_table(JSONArray ja)throws IOException{
			// Appends without clearing, so parseJson clears first.
			for(int i=0;i<ja.length();++i){
				VopItem item = new VopItem();
				item.parseJson(ja.getJSONObject(i));
				items.add(item);
			}
		}
		@Override
		public void parseJson(JSONObject jo) throws IOException{
			items.clear();
			parse_vop_table(jo.getJSONArray(JSON_TAG_VOP_TABLE));
		}
		@Override
		public void toByteArray(ByteBuffer bb)  {
			for(XTDR.IVOPItem item : items){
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


}
