/*
 * Shows one stored bridge-mode measurement record as a preview: a combined picture of the cable
 * and a connection scheme, a caption, a mode description and a block of formatted values. A caller
 * passes an XTDR to setXTDR, whose ParsedBody is kept as the BRGMemory that every display method
 * reads. If the fragment is already visible the content is redrawn at once; otherwise
 * onViewCreated draws it once the views exist. updatePicture and updateMeasureInfo both switch on
 * ModeSch, and in most scheme families ModeCom picks among three picture variants. The setters
 * setMaterial, setPogonRes and setPogonCap change the record and rebuild only the text, and a
 * double tap on the picture is forwarded to the content-select listener.
 */
package ru.dalbefen.reidmobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Formatter;

public class REIS205BRGFrag extends  Fragment
								    implements FilePreviewInterface, View.OnTouchListener,
								               GestureDetector.OnGestureListener, 
								               GestureDetector.OnDoubleTapListener
{
	/**
	 * Used to blank tvModeDesc in modes where the picture step sets no description.
	 */
	static final String EMPTY_TXT = "";
	/**
	 * Display limits: a value at or above MAX_LOOP_VAL, MAX_CAP_VAL or MAX_INSUL_VAL is printed
	 * with a leading '>'. Computed lengths are capped at BR_MAX_LEN and marked the same way.
	 * BR_MAX_LEN is a float like the others, so it is compared and printed without conversion.
	 */
	private static final float MAX_LOOP_VAL = 1e5f,
							   MAX_CAP_VAL = 2e-5f,
							   MAX_INSUL_VAL = 50e9f,
							   BR_MAX_LEN = 999900;
	/**
	 * Last record passed to setXTDR; it is null until then, and a null argument never replaces it.
	 */
	private XTDR xtdr;
	/**
	 * Parsed body of xtdr; every display method and setter dereferences it, so none of them may
	 * run before a successful setXTDR.
	 */
	private REIS205DocumentParser.BRGMemory brgMemory;
	private TextView tvCaption,
					 tvModeDesc,
					 tvMeasureResult,
					 tvMeasureResultContent;
	
	/**
	 * Null when the inflated layout has no such view; picture drawing and gesture handling are
	 * then skipped.
	 */
	private ImageView ivCable;
	/**
	 * bCable is decoded once in onCreate and forms the left part of every composite picture;
	 * bScheme holds the most recent composite.
	 */
	private Bitmap bScheme,
				   bCable;
	/**
	 * Indexed directly by brgMemory.Mater, so Mater must be a valid index into this resource
	 * array.
	 */
	private String[] material_names;
	private REIS205_Materials materials;
	/**
	 * Called with a null View on a double tap; it may stay null.
	 */
	private View.OnClickListener mOnContentSelect = null;
	/**
	 * Created only when ivCable exists, and onTouch is attached only then, so onTouch never sees a
	 * null detector.
	 */
	private GestureDetector gestures;

	public static REIS205BRGFrag newInstance(){return new REIS205BRGFrag();}
	public REIS205BRGFrag(){super();}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		material_names = getResources().getStringArray(R.array.txt_REIS205_materials);
		materials = REIS205_Materials.getInstance();
		// Decoded once per fragment creation so that makeBitmapScheme can reuse it;
		// makeBitmapScheme therefore must not run before onCreate.
		bCable = BitmapFactory.decodeResource(getResources(), R.drawable.sp_cable);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.r205_bridge_preview, null);
		tvCaption = (TextView)v.findViewById(R.id.tvR205BRG_MeasureCaption);
		ivCable = (ImageView)v.findViewById(R.id.ivR205BRG_Cable);
		tvModeDesc = (TextView)v.findViewById(R.id.tvR205BRG_MeasureDesc);
		tvMeasureResult = (TextView)v.findViewById(R.id.tvR205BRG_MeasureResult);
		tvMeasureResultContent = (TextView)v.findViewById(R.id.tvR205BRG_MeasureResultContent);
		// Touch handling is wired only to the picture; the text views get no listener.
		if(ivCable != null) {
			gestures = new GestureDetector(getActivity(), this);
			gestures.setOnDoubleTapListener(this);
			ivCable.setOnTouchListener(this);
		}
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		// Covers the case where setXTDR ran before the views existed; without this the first
		// record would not appear until setXTDR is called again.
		if(xtdr != null)
			updateContent();
	}

	@Override
	public Fragment setXTDR(XTDR xtdr) {
		// A null record is ignored and the previous one stays in place.
		if(xtdr != null) {
			this.xtdr = xtdr;
			// The cast throws ClassCastException if ParsedBody is not a BRGMemory, so only
			// bridge-mode records may be passed here.
			this.brgMemory = (REIS205DocumentParser.BRGMemory)xtdr.ParsedBody;
			// isVisible is false before the view is attached, so in that case drawing is left to
			// onViewCreated.
			if(isVisible()) updateContent();
		}
		return this;
	}
	
	/**
	 * tvModeDesc is written by updatePicture only in scheme 1 and by updateMeasureInfo only in the
	 * other listed schemes, so the two calls share that view without overwriting each other.
	 */
	private void updateContent(){
		updatePicture();
		updateMeasureInfo();
	}

	// Cable picture on the left, the measurement scheme picture to its right
	private Bitmap makeBitmapScheme(int res){
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		
		// The scheme drawable is decoded on every call. The result is as wide as both pictures
		// together but takes its height from bCable alone, so a taller scheme is cut off at the
		// bottom. Example: a 100x200 cable and a 300x250 scheme give a 400x200 bitmap, with the
		// scheme starting at x = 100.
		Bitmap srcbit = BitmapFactory.decodeResource(getResources(), res);
		Bitmap destbit = Bitmap.createBitmap(bCable.getWidth() + srcbit.getWidth(), bCable.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(destbit);
		c.drawBitmap(bCable, 0, 0, paint);
		c.drawBitmap(srcbit, bCable.getWidth(), 0, paint);
		return destbit;
	}
	
	private void updatePicture(){
		// Without the image view nothing is drawn, and in scheme 1 the loop description is then
		// not set either.
		if(ivCable == null) return;
		// ModeSch picks the picture family. For schemes 1, 3, 5, 7 and 8, ModeCom 1, 2 or 3 picks
		// one of three variants, while 9, 10, 11 and 16 have a single picture each. Any other
		// combination leaves the previous picture and bScheme in place.
		switch (brgMemory.ModeSch) {
		// This is the only family that also writes tvModeDesc, with one text for each ModeCom
		// value.
		case 1:
			switch (brgMemory.ModeCom) {
			case 1:
				bScheme = makeBitmapScheme(R.drawable.sp_loop12);
				ivCable.setImageBitmap(bScheme);
				tvModeDesc.setText(R.string.txt_loop_desc_ab);
				break;
			case 2:
				bScheme = makeBitmapScheme(R.drawable.sp_loop13);
				ivCable.setImageBitmap(bScheme);
				tvModeDesc.setText(R.string.txt_loop_desc_ac);
				break;
			case 3:
				bScheme = makeBitmapScheme(R.drawable.sp_loop23);
				ivCable.setImageBitmap(bScheme);
				tvModeDesc.setText(R.string.txt_loop_desc_bc);
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (brgMemory.ModeCom) {
			case 1:
				bScheme = makeBitmapScheme(R.drawable.sp_cap12);
				ivCable.setImageBitmap(bScheme);
				break;
			case 2:
				bScheme = makeBitmapScheme(R.drawable.sp_cap13);
				ivCable.setImageBitmap(bScheme);
				break;
			case 3:
				bScheme = makeBitmapScheme(R.drawable.sp_cap23);
				ivCable.setImageBitmap(bScheme);
				break;
			default:
				break;
			}
			break;
		case 5:
			switch (brgMemory.ModeCom) {
			case 1:
				bScheme = makeBitmapScheme(R.drawable.sp_insul12);
				ivCable.setImageBitmap(bScheme);
				break;
			case 2:
				bScheme = makeBitmapScheme(R.drawable.sp_insul13);
				ivCable.setImageBitmap(bScheme);
				break;
			case 3:
				bScheme = makeBitmapScheme(R.drawable.sp_insul23);
				ivCable.setImageBitmap(bScheme);
				break;
			default:
				break;
			}
			break;
		case 7:
			switch (brgMemory.ModeCom) {
			case 1:
				bScheme = makeBitmapScheme(R.drawable.sp_udc12);
				ivCable.setImageBitmap(bScheme);
				break;
			case 2:
				bScheme = makeBitmapScheme(R.drawable.sp_udc13);
				ivCable.setImageBitmap(bScheme);
				break;
			case 3:
				bScheme = makeBitmapScheme(R.drawable.sp_udc23);
				ivCable.setImageBitmap(bScheme);
				break;
			default:
				break;
			}
			break;
		case 8:
			switch (brgMemory.ModeCom) {
			case 1:
				bScheme = makeBitmapScheme(R.drawable.sp_uac12);
				ivCable.setImageBitmap(bScheme);
				break;
			case 2:
				bScheme = makeBitmapScheme(R.drawable.sp_uac13);
				ivCable.setImageBitmap(bScheme);
				break;
			case 3:
				bScheme = makeBitmapScheme(R.drawable.sp_uac23);
				ivCable.setImageBitmap(bScheme);
				break;
			default:
				break;
			}
			break;
		case 9:
			bScheme = makeBitmapScheme(R.drawable.sp_loop_dif);
			ivCable.setImageBitmap(bScheme);
			break;
		case 10:
			bScheme = makeBitmapScheme(R.drawable.sp_fault);
			ivCable.setImageBitmap(bScheme);
			break;
		case 11:
			bScheme = makeBitmapScheme(R.drawable.sp_break);
			ivCable.setImageBitmap(bScheme);
			break;
		case 16:
			bScheme = makeBitmapScheme(R.drawable.sp_cap_iz_all);
			ivCable.setImageBitmap(bScheme);
		default:
			break;
		}
		}
	
	/**
	 * Rebuilds the caption, result label and value block from brgMemory for the current ModeSch; a
	 * ModeSch not listed here leaves all texts as they were. Each value is compared with its limit
	 * and printed through Metrolog.FloatToStrF, followed by a unit string from resources.
	 */
	private void updateMeasureInfo(){
		switch (brgMemory.ModeSch) {
		case 1:
			tvCaption.setText(R.string.txt_loop_resistence);
			tvMeasureResult.setText(R.string.txt_measureResCap_loop);
			// Content lines in order: material name, CodeToPogR() times 1000 with one decimal,
			// signed temperature, loop.Rx, then the length estimate.
			Formatter frm = new Formatter();
			frm.format("%s\n%.1f %s\n", material_names[brgMemory.Mater], brgMemory.CodeToPogR() * 1000,
					getString(R.string.txt_val_ompkm));
			// %+d always shows the sign: 5 prints as +5 °C and -3 as -3 °C.
			frm.format("%+d °C\n", brgMemory.CurTemp);

			boolean bigValue = (brgMemory.loop.Rx >= MAX_LOOP_VAL);
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.loop.Rx, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_ohm));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.loop.Rx, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_ohm));}

			// The estimate divides loop.Rx by CodeToPogR() and by 1 + tc·(CurTemp − 20) for the
			// selected material, so at 20 degrees the factor is 1. Example: Rx = 10 and
			// CodeToPogR() = 0.01 give 1000; with tc = 0.004 at 45 degrees the factor becomes 1.1
			// and the result about 909. A zero CodeToPogR() with a nonzero Rx gives Infinity,
			// which the cap below turns into BR_MAX_LEN.
			float lenapprox = brgMemory.loop.Rx 
					/ brgMemory.CodeToPogR() 
					/ (1 + materials.getMaterial(brgMemory.Mater).tc * (brgMemory.CurTemp - 20));
			// This cap uses a strict '>' test, so exactly 999900 prints without the prefix, while
			// the capacitance branches test with '>='.
			bigValue = (lenapprox > BR_MAX_LEN);
			if(bigValue) lenapprox = BR_MAX_LEN;
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(lenapprox, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_m));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(lenapprox, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_m));}

			tvMeasureResultContent.setText(frm.toString());
			frm.close();
			break;
		case 3:
			tvCaption.setText(R.string.txt_loop_capacitance);
			tvModeDesc.setText(EMPTY_TXT);
			tvMeasureResult.setText(R.string.txt_measureResCap_cap);

			frm = new Formatter();
			// CodeToPogC() is divided by 1e-9, multiplied by 1000 and shown with one decimal; for
			// example 5e-11 prints as 50.0.
			frm.format("%.1f %s\n", brgMemory.CodeToPogC()/1e-9f*1000, getString(R.string.txt_dem_nfpkm));
        	bigValue = (brgMemory.cap.Cx >= MAX_CAP_VAL);
        	if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.cap.Cx, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}
        	else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.cap.Cx, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}

			// Length is Cx / CodeToPogC(): Cx = 5e-8 with CodeToPogC() = 5e-11 gives 1000. Results
			// at or above BR_MAX_LEN are capped and marked with '>'.
			lenapprox = brgMemory.cap.Cx / brgMemory.CodeToPogC();
			bigValue = (lenapprox >= BR_MAX_LEN);
			if(bigValue) lenapprox = BR_MAX_LEN;
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(lenapprox, -1, 3,false, getResources()),
                    getString(R.string.txt_dem_m));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(lenapprox, -1, 3,false, getResources()),
                    getString(R.string.txt_dem_m));}

			tvMeasureResultContent.setText(frm.toString());
			frm.close();
			break;
		case 5:
			tvCaption.setText(R.string.txt_loop_insulation);
			tvModeDesc.setText(EMPTY_TXT);
			tvMeasureResult.setText(R.string.txt_measureResCap_insulation);
			
			frm = new Formatter();
			// A single line; Ri at or above 50e9 gets the '>' mark. The same FloatToStrF arguments
			// 2 and 3 are used for the other values checked against MAX_INSUL_VAL in schemes 10
			// and 16.
			bigValue = (brgMemory.insul.Ri >= MAX_INSUL_VAL);
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.insul.Ri, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.insul.Ri, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}
			tvMeasureResultContent.setText(frm.toString());
			frm.close();
			break;
		case 7:
			tvCaption.setText(R.string.txt_direct_voltage);
			tvModeDesc.setText(EMPTY_TXT);
			tvMeasureResult.setText(R.string.txt_measureResCap_direct_voltage);
			
			frm = new Formatter();
            // Only this call passes true as the fourth FloatToStrF argument; scheme 8 passes
            // false.
            frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.dc.U, -1, 4, true, getResources()),
                    getString(R.string.txt_dem_v));
			tvMeasureResultContent.setText(frm.toString());
			frm.close();
			break;
		case 8:
			tvCaption.setText(R.string.txt_alternate_voltage);
			tvModeDesc.setText(EMPTY_TXT);
			tvMeasureResult.setText(R.string.txt_measureResCap_alternate_voltage);	
			
			frm = new Formatter();
            frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.ac.U, -1, 4, false, getResources()),
                    getString(R.string.txt_dem_v));
			tvMeasureResultContent.setText(frm.toString());
			frm.close();
			break;
		case 9:
			tvCaption.setText(R.string.txt_loop_difference);

			frm = new Formatter();
			// loopDif.Rs is always listed; a second value follows only when the Rc check below
			// passes.
			bigValue = (brgMemory.loopDif.Rs >= MAX_LOOP_VAL);
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.loopDif.Rs, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_ohm));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.loopDif.Rs, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_ohm));}

			// Rc at or above MAX_LOOP_VAL − 1, i.e. 99999, selects the error label and the plain
			// loop description, and the Rl line is left out.
			if(brgMemory.loopDif.Rc >= MAX_LOOP_VAL - 1){
				tvModeDesc.setText(R.string.txt_loop_desc_ab);
				tvMeasureResult.setText(R.string.txt_measureResCap_loop_diff_error);
			}
			else{
				tvMeasureResult.setText(R.string.txt_measureResCap_loop_diff);
				String modedesc = getString(R.string.txt_loop_desc_diff);
				// The description suffix depends on which of Rla and Rlb is larger; equal values
				// take the second text.
				if(brgMemory.loopDif.Rla > brgMemory.loopDif.Rlb){
					modedesc += getString(R.string.txt_loop_desk_rbbra);
				}
				else{
					modedesc += getString(R.string.txt_loop_desk_rabrb);
				}
				tvModeDesc.setText(modedesc);
				
				// Rl is used by magnitude both for the limit test and for printing, so −12.5 and
				// 12.5 give the same line.
				bigValue = (Math.abs(brgMemory.loopDif.Rl) >= MAX_LOOP_VAL);
				if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(Math.abs(brgMemory.loopDif.Rl), -1, 4,false, getResources()),
                        getString(R.string.txt_dem_ohm));}
				else{frm.format("%s%s\n", Metrolog.FloatToStrF(Math.abs(brgMemory.loopDif.Rl), -1, 4,false, getResources()),
                        getString(R.string.txt_dem_ohm));}
			}
			tvMeasureResultContent.setText(frm.toString());
			frm.close();
			break;
		case 10:
			tvCaption.setText(R.string.txt_mode_leakage);
			tvModeDesc.setText(EMPTY_TXT);
			frm = new Formatter();
			
			// Same header lines as scheme 1, followed by fault.Rs, its length estimate, fault.Rl,
			// fault.Ri and finally the distance line.
			frm.format("%s\n%.1f %s\n", material_names[brgMemory.Mater], brgMemory.CodeToPogR() * 1000,
					getString(R.string.txt_val_ompkm));
			frm.format("%+d °C\n", brgMemory.CurTemp);
			bigValue = (brgMemory.fault.Rs >= MAX_LOOP_VAL);
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.fault.Rs, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_ohm));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.fault.Rs, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_ohm));}

			// Same temperature-adjusted estimate as in scheme 1, with fault.Rs in place of
			// loop.Rx; the result is already capped at BR_MAX_LEN before Lx uses it.
			lenapprox = brgMemory.fault.Rs	/ brgMemory.CodeToPogR() / (1 + materials.getMaterial(brgMemory.Mater).tc * (brgMemory.CurTemp - 20));
			bigValue = (lenapprox > BR_MAX_LEN);
			if(bigValue) lenapprox = BR_MAX_LEN;
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(lenapprox, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_m));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(lenapprox, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_m));}

			bigValue = (brgMemory.fault.Rl >= MAX_LOOP_VAL);
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.fault.Rl, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_ohm));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.fault.Rl, -1, 4,false, getResources()),
                    getString(R.string.txt_dem_ohm));}

			bigValue = (brgMemory.fault.Ri >= MAX_INSUL_VAL);
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.fault.Ri, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.fault.Ri, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}
				
			// Distance to the fault from the loop length and the resistance ratio
			float Lx = 2 * lenapprox * brgMemory.fault.Rl / brgMemory.fault.Rs;
			// Folding keeps Lx at or below lenapprox. With lenapprox = 1000, Rl = 3 and Rs = 4,
			// the first value is 1500, which folds to 2000 − 1500 = 500; Rl = 1 gives 500
			// directly.
			if(Lx > lenapprox){Lx = 2 * lenapprox - Lx;}
			
			// fault.Ri is compared with the fixed figure 99999000, independent of MAX_INSUL_VAL.
			// At or above it, the error label is shown and no distance line is added.
			if(brgMemory.fault.Ri >= 99999000){ // ≥ 99999 kOhm
				tvMeasureResult.setText(R.string.txt_measureResCap_leakage_error);
			}
			else{
				tvMeasureResult.setText(R.string.txt_measureResCap_leakage);
				// Because Lx never exceeds lenapprox, this branch is reached only when both equal
				// BR_MAX_LEN, and it then writes limit lines instead of Lx.
				if(Lx >= BR_MAX_LEN){
					frm.format(">%.1f %s\n", BR_MAX_LEN/1000.0f, getString(R.string.txt_dem_m));
                    frm.format(">%s%s\n", Metrolog.FloatToStrF(BR_MAX_LEN, -1, 4,false, getResources()),
                            getString(R.string.txt_dem_m));
				}
				else{
					// The '>' mark on the distance follows fault.Rl reaching MAX_LOOP_VAL, not the
					// size of the distance itself.
					bigValue = (brgMemory.fault.Rl >= MAX_LOOP_VAL);
					if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(Lx, -1, 4,false, getResources()),
                            getString(R.string.txt_dem_m));}
					else{frm.format("%s%s\n", Metrolog.FloatToStrF(Lx, -1, 4,false, getResources()),
                            getString(R.string.txt_dem_m));}
				}
			}
			
			tvMeasureResultContent.setText(frm.toString());
			frm.close();
			break;
		case 11:
			tvCaption.setText(R.string.txt_mode_break);
			tvModeDesc.setText(EMPTY_TXT);
			tvMeasureResult.setText(R.string.txt_measureResCap_break);
			
			frm = new Formatter();
			// Same per-length header line as scheme 3.
			frm.format("%.1f %s\n", brgMemory.CodeToPogC()/1e-9f*1000, getString(R.string.txt_dem_nfpkm));
        	bigValue = (brgMemory.mbreak.FullCx >= MAX_CAP_VAL);
        	if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.mbreak.FullCx, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}
        	else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.mbreak.FullCx, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}

			// Each capacitance is turned into a length by dividing by CodeToPogC() and clamped to
			// 0..BR_MAX_LEN; a negative result becomes 0 without the '>' mark. Example: FullCx =
			// 1e-7 and CodeToPogC() = 5e-11 give 2000.
			float Lx1 = brgMemory.mbreak.FullCx / brgMemory.CodeToPogC();
			bigValue = (Lx1 >= BR_MAX_LEN);
			if(bigValue) Lx1 = BR_MAX_LEN;
			if(Lx1 < 0) Lx1 = 0;
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(Lx1, -1, 3,false, getResources()),
                    getString(R.string.txt_dem_m));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(Lx1, -1, 3,false, getResources()),
                    getString(R.string.txt_dem_m));}
			
			bigValue = (brgMemory.mbreak.Cx >= MAX_CAP_VAL);
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.mbreak.Cx, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.mbreak.Cx, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}
			
			// The same conversion is applied to mbreak.Cx, so the block lists FullCx, its length,
			// Cx and its length, in that order.
			Lx1 = brgMemory.mbreak.Cx / brgMemory.CodeToPogC();
			bigValue = (Lx1 >= BR_MAX_LEN);
			if(bigValue) Lx1 = BR_MAX_LEN;
			if(Lx1 < 0) Lx1 = 0;
			if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(Lx1, -1, 3,false, getResources()),
                    getString(R.string.txt_dem_m));}
			else{frm.format("%s%s\n", Metrolog.FloatToStrF(Lx1, -1, 3,false, getResources()),
                    getString(R.string.txt_dem_m));}
			
			tvMeasureResultContent.setText(frm.toString());
			frm.close();
			break;
		case 16:
			tvCaption.setText(R.string.txt_mode_check);
			tvModeDesc.setText(EMPTY_TXT);
			tvMeasureResult.setText(R.string.txt_measureResCap_check);	
            frm = new Formatter();
            // Three values are checked against MAX_INSUL_VAL, then three against MAX_CAP_VAL. The
            // leading "\n" on the first line of each group puts a blank line before that group.
            bigValue = (brgMemory.capIzAll.Rab >= MAX_INSUL_VAL);
            if(bigValue){frm.format("\n>%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Rab, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}
            else{frm.format("\n%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Rab, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}

            bigValue = (brgMemory.capIzAll.Rac >= MAX_INSUL_VAL);
            if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Rac, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}
            else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Rac, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}

            bigValue = (brgMemory.capIzAll.Rbc >= MAX_INSUL_VAL);
            if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Rbc, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}
            else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Rbc, 2, 3, false, getResources()),
                    getString(R.string.txt_dem_ohm));}


            bigValue = (brgMemory.capIzAll.Cab >= MAX_CAP_VAL);
            if(bigValue){frm.format("\n>%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Cab, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}
            else{frm.format("\n%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Cab, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}

            bigValue = (brgMemory.capIzAll.Cac >= MAX_CAP_VAL);
            if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Cac, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}
            else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Cac, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}

            bigValue = (brgMemory.capIzAll.Cbc >= MAX_CAP_VAL);
            if(bigValue){frm.format(">%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Cbc, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}
            else{frm.format("%s%s\n", Metrolog.FloatToStrF(brgMemory.capIzAll.Cbc, -10, 3, false, getResources()),
                    getString(R.string.txt_dem_f));}

            tvMeasureResultContent.setText(frm.toString());

			break;
		}
	}

    /**
     * Changes only the material index and rebuilds the text; the picture stays. materNum is
     * narrowed to byte, so 130 becomes −126. Needs setXTDR to have run and the views to exist.
     */
    public void setMaterial(int materNum){
        brgMemory.Mater = (byte)materNum;
        updateMeasureInfo();
    }
    /**
     * Hands the value to PogRToCode and rebuilds the text; CodeToPogR() is read in schemes 1 and
     * 10. The same preconditions as setMaterial apply.
     */
    public void setPogonRes(double resOhmPerKm){
        brgMemory.PogRToCode(resOhmPerKm);
        updateMeasureInfo();
    }

    /**
     * Hands the value to PogCToCode and rebuilds the text; CodeToPogC() is read in schemes 3 and
     * 11.
     */
    public void setPogonCap(double capnFPerKm){
        brgMemory.PogCToCode(capnFPerKm);
        updateMeasureInfo();
    }

	@Override
	public Fragment setOnContentSelectListener(View.OnClickListener listener) {
		mOnContentSelect = listener;
		return this;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true claims the whole touch sequence for the picture, so the detector also
		// receives the later events it needs to recognise a double tap.
		gestures.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false here and in the other unused callbacks leaves those gestures unhandled;
		// double taps are still reported because the detector is fed every event.
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// The listener gets null instead of a View, so it must not rely on its argument.
		if(mOnContentSelect != null) mOnContentSelect.onClick(null);
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
}
