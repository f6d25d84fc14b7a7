/*
 * Draws a miniature trace of up to 256 columns, each the average of 2^overSample samples. The
 * trace is plotted in red on black, with a dashed gray grid and green distance labels. Callers set
 * the samples and the scale metrics before drawing. onDraw runs DrawScale first, which fills the
 * shared path with grid lines, then resets that path for the trace.
 */
package ru.dalbefen.reidmobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public class PloteMini extends View {

	final static String LOG_TAG = "myLogs";
	
	static final double DeltaTable[] = {
			0.1, 0.2, 0.5, 1, 2, 5, 10, 20, 
			50, 100, 200, 500, 1000, 2000, 5000, 10000
		}; 
	
	//значения для сеток, масштабируются кратно 10
	private static final double[][] ScaleMapTable = {
		{0.1, 0.1}, 
		{0.2, 0.15}, 
		{0.4, 0.3},
		{0.5,0.4},
		{0.6, 0.6},
		{0.8, 0.75}
	};
	
	private Paint paint = new Paint();
	Path p;
	/**
	 * Exponents set by setMetrics: ticks shift a sample index by diap-8-baseRast to reach a
	 * column, so the 256 columns span 2^(diap-baseRast) sample indices.
	 */
	private short baseRast;
	private short diap;
	private short overSample;
	private short[] drawData;
	
	private int shiftY;
	/**
	 * The sample index at the left edge.
	 */
	private int startScale;
	/**
	 * The value per sample index; a tick value divided by it gives the sample index where the tick
	 * falls.
	 */
	private double lambda = 0.0;
    Context context;
    DisplayMetrics metrics;
    
	
	public PloteMini(Context context) {
		super(context);
		
		this.context = context;
		this.metrics = new DisplayMetrics();
		
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay().getMetrics(this.metrics);
		
        p = new Path();
	}
	
	public void setDrawData(short[] data) {
		drawData = data;
	}
	
	public void setLambda(double lamb) {
		lambda = lamb;
	}
	
	public void setStartScale(int scal) {
		startScale = scal;
	}
	
	public void setShiftY(int shift) {
		shiftY = shift;
	}

	public void setMetrics(short Rast,short Diap, short overSample)
	{
	  baseRast = Rast;
	  diap = Diap;
	  this.overSample = overSample;
	}

	private double CalcScalStep(double n)
	{
		for(int i=0;i<DeltaTable.length;i++) {
			if ( n < DeltaTable[i] ) {
				n = DeltaTable[i];
				break;
			}
		}
		
		return n;
	}
	
	/**
	 * Picks a grid step from a 0.1-0.2-0.4-0.5-0.6-0.8 ladder scaled by powers of 10, returning
	 * the value reached before a tenth of the range first falls below a threshold. Example: for
	 * diap=30, 3 is below no threshold at mult 1; at mult 10 it first falls below 4, so 4 is
	 * returned.
	 */
	private double getScaleStep(double diap)
	{
	  double mult = 1.0,base = ScaleMapTable[0][0]*mult;

	  for(int p = 0;p < 6;p++) {
		for(int i = 0;i < ScaleMapTable.length;i++) {
		  if( (diap / 10.0) < (ScaleMapTable[i][1] * mult) ) {
		    return base;
		  }

		  base = ScaleMapTable[i][0] * mult;
		}

	    mult *= 10.0;
	  }

	  return base;
	}
	
	private void DrawScale(Canvas canvas,float top, float left, float dx, float w) {
		String s;
		boolean restrictedDrawText = false, canDrawText = true;
		int cnt = 256;
		
		// On views narrower than 480 px the labels alternate: after one is drawn, the next tick
		// gets none.
		if(w < 480) {
			restrictedDrawText = true;
		}
	
	    double CurX,Xb,Step;
	    Xb = lambda * startScale;
	    Step = getScaleStep(lambda * (1 << (diap - baseRast)));
	    // The first tick is at or below the left edge value when that value is negative, and the
	    // nearest multiple of Step otherwise; ticks left of column 0 are skipped in the loop.
	    if(Xb < 0.0) {
	      CurX = -Math.floor(-Xb / Step + 1.0)*Step;
	    } else {
	      CurX = Math.floor( Xb / Step + 0.5)*Step;
	    }
	   
	    paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GREEN);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(13.3f * metrics.density);

	    p.reset();
	    int i;
	    do {
	    	// Maps the tick value to a column; the loop ends at the first tick at or past column
	    	// 256.
	    	i = ((int)(CurX / lambda) - startScale) >> (diap-8-baseRast);
	    	if(i < 0) {
	    		CurX += Step;
	    		continue;
	    	}
	    	
    		p.moveTo(i * dx, 0);
	    	p.lineTo(i * dx, top + 3);

	    	if((restrictedDrawText && canDrawText) || !restrictedDrawText) {
	    		// Labels are drawn only for columns 3 through 253.
	    		if(i > 2 && i < (cnt - 2)) {
	    			// Values within 0.05 of zero print as "0.0".
	    			if(CurX < 0.05 && CurX > -0.05) {
	    				s = new String("0.0");
	    			} else {
	    				// Ticks are multiples of 0.1; rounding drops the noise of the summed steps.
	    				s = new String("" + Math.round(CurX * 10.0) / 10.0);
	    			}
	    			canvas.drawText(s, i * dx, top + 13.3f * metrics.density, paint);
	    			canDrawText = false;
	    		}
	    	} else {
	    		canDrawText = true;
	    	}
	    	CurX += Step;
	    } while(i < cnt);
	    
	    float curY, hstep;
	    
	    // Grid lines sit at each tenth of the plot height, stopping before its bottom edge.
	    hstep = top / 10;
	    for(curY = hstep; curY < top - 1; curY += hstep) {
	    	p.moveTo(left, curY);
	    	p.lineTo(left + w, curY);
	    }
	   
	    paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		// Ticks and grid share one dashed path; onDraw clears this dash effect before drawing the
		// trace.
		paint.setPathEffect(new DashPathEffect(new float[]{5,5}, 1));
		paint.setStrokeWidth(0);
		canvas.drawPath(p, paint);
	}
	
	@Override
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);
		float ky, dx;
		int j;
		
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// A 14.67 dp strip at the bottom holds the labels; the plot area is the rest of the view.
		float rfgW = w - 2, rfgScaleH = 14.67f * metrics.density, rfgLeft = 1;
		Log.d(LOG_TAG, "Density = " + metrics.density);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		canvas.drawPaint(paint);
		
		if(drawData != null) {
			float xAxis = (h - rfgScaleH) / 2;
			int i, cnt = 256, proreg = 1 << overSample;
			
			dx = rfgW / (cnt - 1);
			// Maps ±32767 to ±half the plot height around its middle, xAxis.
			ky = xAxis / 32767.0f;
			
			DrawScale(canvas, h - rfgScaleH, rfgLeft, dx, rfgW);
				
			// усреднение отсчетов с учетом передискретизации
			short[] shortdrawData = new short[cnt];
			int sample, inColumn;
			int sum = 0;
			
			// Example: overSample=2 averages every 4 samples into one column, so 1024 samples fill
			// all 256; a trailing partial group is dropped, and unfilled columns stay 0, on the
			// axis.
			for(j = 0, sample = 0, inColumn = 0; sample < drawData.length; sample++) {
				sum += drawData[sample];
				inColumn++;
				if(inColumn == proreg) {
					shortdrawData[j++] = (short)(sum / proreg);
					inColumn = sum = 0;
				}
			}
			
			p.reset();
			p.moveTo(rfgLeft, shortdrawData[0] * ky + xAxis);
			for(i = 1; i < cnt; i++) {
				p.lineTo(i * dx + rfgLeft, shortdrawData[i] * ky + xAxis); 
			}
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(null);
			paint.setStrokeWidth(2);
			canvas.drawPath(p, paint);
			paint.setStrokeWidth(0);
	
			// A white frame around the plot area, drawn as hairlines since the stroke width is
			// back to 0.
			paint.setColor(Color.WHITE);
			canvas.drawLine(0, 0, w, 0, paint);
			canvas.drawLine(0, 0, 0, h - rfgScaleH, paint);
			canvas.drawLine(w - 1, 0, w - 1, h - rfgScaleH, paint);
			canvas.drawLine(0, h - rfgScaleH, w, h - rfgScaleH, paint);
		}
	}
}
