/*
 * Formats a float with an engineering prefix: the value is divided by a power of 1000, k, and
 * printed with the label at index k+4 of a string array, so k=0 uses index 4.
 */
package ru.dalbefen.reidmobile;

import android.content.res.Resources;

import java.util.Formatter;

public class Metrolog {

	public static final double LIGHT_SPEED_MPUS = 300,		// (м/мкс)
							   LIGHT_SPEED_DIV_2 = 1.5e8;
	
	private static final float MIN_FLOAT = 1e-20f;
	
	//перевод числа в строку с учетом разрядности и множителей
	//NumDig - число значащих цифр
	//MinDelta - число в которое число должно быть кратно
	public static String FloatToStrF(float D,int MinDelta,int NumDig,boolean UseSign,Resources res)
	{
		String[] dementions = res.getStringArray(R.array.txt_dementions);
		boolean sgn = false;
		if(D < 0) {
			if(UseSign) {
				D = -D;
				sgn = true;
			} else {
				D = MIN_FLOAT;
			}
		}
		// Values below 1e-20, including zero and negatives without UseSign, are raised to it so
		// that log10 stays finite.
		if(D < MIN_FLOAT) D = MIN_FLOAT;
		int kmin, n, k, m, i;
		String pmask;

		kmin = MinDelta / 3;
		if(MinDelta > 0) kmin += 1;
		double f = Math.log10(D);
		
		if (f >= 0) n = (int)f;
			else{
				n = - (int)Math.ceil(-f);
			}
		
		if(n < 0) {
			k = (n - 2) / 3;
			if(k < kmin) k = kmin;
		} else {
			k = n / 3;
			if(k < kmin) k = kmin;
		}

		m = Math.abs(3 * k - n) + 1;
		
		D /= Math.pow(10.0, 3 * k);
		
		if(m > NumDig) {
			i = 0;
		} else {
			i = NumDig - m;
		}
		
		// Example: D=0.005, MinDelta=-3, NumDig=3 gives n=-3, k=-1, D becomes 5 and i=2; here i is
		// clamped to 0, giving "5" and the label at index 3.
		if((3 * k - i) < MinDelta) {
			i = 3 * k - MinDelta;
		}
			
		pmask = "%." + i + "f %s";
		float f1 = sgn ? -D : D;
		
		Formatter frm = new Formatter();
		frm.format(pmask, f1, dementions[k + 4]);
		String ret = frm.toString();
		frm.close();
		return ret;
	}
	
	public static double log2(double x) {
		 
		 return (Math.log(x)/Math.log(2));
		}
}
