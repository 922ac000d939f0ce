/*
 * Formats amounts given in cents as euro strings: the digits with a comma before the last two,
 * preceded by the EUR symbol. That symbol is looked up once and cached in a static field.
 */
package nl.mividex.lib.utils;

import java.util.Currency;

public class PriceUtils {

	private static String eur;


	public static String getString(long in)
	{
		return getString(in, true);
	}

	public static String getString(long in, boolean allowZero)
	{
		// With zero not allowed, 0 returns null instead of a formatted string.
		if(!allowZero && (in == 0)){
			return null;
		}else {

			final StringBuffer sb = new StringBuffer();
			sb.append(Math.abs(in));
			// Padding to three digits makes 5 read "0,05". The sign goes before the symbol, so -5
			// gives "-", then the symbol, then "0,05".
			while(sb.length() < 3)
			{
				sb.insert(0,"0");
			}
			sb.insert(sb.length()-2, ",");
			sb.insert(0, getEur());

			if(in < 0)
				sb.insert(0, "-");

			return sb.toString();
		}
	}


	public static String getEur() {
		if(eur == null){
			Currency cur = Currency.getInstance("EUR");
			eur = cur.getSymbol();
		}
		return eur;
	}




}
