/*
 * Static helpers for checking input, turning amount strings into numbers, formatting numbers for
 * display, building request URLs and hashing strings. The two amount parsers accept either '.' or
 * ',' as the decimal mark because both normalise to ','. roundNumber rounds first and then hands
 * the result to the locale-aware formatter. applyFonts finds its font by reflection on the
 * application object and caches it in one static field, so every later call reuses it.
 */
package nl.mividex.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import myorder.model.OrderHistory;

import org.apache.http.NameValuePair;

public final class MyOrderUtils {
	/**
	 * Shared by all applyFonts calls. It stays null until a lookup returns a font, so a failed
	 * lookup is retried on the next call.
	 */
	private static Typeface myOrderTypeFace;

	/**
	 * Email validation
	 * @param emailAddress
	 * @return True if its a valid format 
	 */
	public static boolean isValidEmail(String emailAddress) {
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(emailAddress);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}

	
	/**
	 * The text shown for a failure: its message, or its name when it has none, so that a failure
	 * never reads as the empty result of a success.
	 */
	public static String getErrorMessage(Exception e) {
		return TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage();
	}

	public static String roundNumber(Context context, Double price){
		// Rounds to two places before formatting, for example 3.456 becomes 3.46 and is then shown
		// in the device locale.
		double priceVal=round(price.doubleValue(), 2);
		return MyOrderUtils.getFormattedValue(context, priceVal);
	}
	

	public static double round(double value, int places) {
		if (places < 0)
			throw new IllegalArgumentException();

		// Scales, rounds to a whole number and scales back. For example 1.236 with 2 places gives
		// 123.6, which rounds to 124 and returns 1.24. A negative place count throws.
		long factor = (long) Math.pow(10, places);
		value = value * factor;
		long tmp = Math.round(value);
		return (double) tmp / factor;
	}

	public static int getAmount(String mAmount) {
		// A trailing separator gets a zero, so "12." becomes "12.0". An empty string throws here.
		char ch = mAmount.charAt(mAmount.length() - 1);
		if (ch == '.' || ch == ',') {
			mAmount = mAmount + "0";
		}
		// After this step "12.50" and "12,50" both read as 12.5 under the comma decimal mark.
		mAmount = mAmount.replace('.', ',');

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);

		otherSymbols.setDecimalSeparator(',');
		DecimalFormat decimalFormat = new DecimalFormat("0.##", otherSymbols);
		try {
			Number number = decimalFormat.parse(mAmount);
			// The result is in cents, for example "12,5" gives 1250. A parse failure returns 0.
			return Math.round(number.floatValue() * 100);
		} catch (Exception e) {
			return 0;
		}
	}
	

	public static double getLocaleAmount(String mAmount) {
		char ch = mAmount.charAt(mAmount.length() - 1);
		if (ch == '.' || ch == ',') {
			mAmount = mAmount + "0";
		}
		mAmount = mAmount.replace('.', ',');

		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.GERMAN);

		otherSymbols.setDecimalSeparator(',');
		DecimalFormat decimalFormat = new DecimalFormat("0.##", otherSymbols);
		try {
			Number number = decimalFormat.parse(mAmount);
			// Same normalisation as getAmount, but returns the decimal value itself, for example
			// "7," gives 7.0, and 0 on a parse failure.
			return number.doubleValue();
		} catch (Exception e) {
			return 0;
		}
	}
	
	
	public static boolean isOrderSuccess(OrderHistory.OrderStatus orderStatus) {		
		try {
			// Only the listed codes count as success. Any other code, a non-numeric code or any
			// exception gives false.
			switch (Integer.parseInt(orderStatus.getCode())) {
			case 14:
			case 15:
			case 16:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 30:
			case 216:
			case 230:
			case 231:
				return true;
			default:
				break;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	
	/**
	 * Generates sha1 number for identifier
	 * 
	 * @param shaForPhonenumberAndDate
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String getSha1String(String shaForPhonenumberAndDate) throws UnsupportedEncodingException {
		String shaString = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(shaForPhonenumberAndDate.getBytes());

			byte byteData[] = md.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < byteData.length; i++) {
				// Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 digest
				// gives 40 characters. The result is null if SHA-1 is unavailable.
				sb.append(String.format("%02x", byteData[i]));
			}
			shaString = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return shaString;

	}
	

	public static String getRequstPara(final String url, final List<NameValuePair> validVarList)
			throws UnsupportedEncodingException {
		final StringBuilder validVarStr = new StringBuilder();
		// An empty list returns the URL unchanged. Pairs with a null value are skipped, and only
		// values are UTF-8 URL-encoded. For example pairs (a,"b c") and (d,null) give url +
		// "?a=b+c". If every value is null, the URL ends in a bare "?".
		if (!validVarList.isEmpty()) {
			validVarStr.append("?");
			for (final NameValuePair p : validVarList) {
				if (p.getValue() != null) {
					String param = p.getName() + "=";
					param += URLEncoder.encode(p.getValue(), "UTF-8");

					// A length above 1 means a pair already follows the '?', so a separator is
					// needed.
					if (validVarStr.length() > 1) {
						validVarStr.append("&");
						validVarStr.append(param);
					} else {
						validVarStr.append(param);
					}
				}
			}
		}

		return url + validVarStr;
	}


	public static String getFormattedValue(Context context, double value) {
		String valueString = "";
		// Negative values give an empty string. Otherwise the value shows at least two decimals in
		// the device locale, for example 3.5 becomes "3,50" in a comma locale.
		if (value >= 0) {
			Locale current = context.getResources().getConfiguration().locale;
			DecimalFormat currencyFormatter = (DecimalFormat) NumberFormat.getInstance(current);
			currencyFormatter.setMinimumFractionDigits(2);
			valueString = currencyFormatter.format(value);
		}
		return valueString;
	}

	public static void applyFonts(final View view, final Activity activity) {
		if (null == myOrderTypeFace && activity != null) {
			myOrderTypeFace = runtimeGet(activity);
		}

		try {
			if (myOrderTypeFace != null) {

				// Recurses through containers. Only text views (and their subclasses) get the
				// font, and any exception is swallowed.
				if (view instanceof ViewGroup) {
					final ViewGroup vg = (ViewGroup) view;
					for (int i = 0; i < vg.getChildCount(); i++) {
						final View child = vg.getChildAt(i);
						applyFonts(child, activity);
					}
				} else if (view instanceof TextView) {
					final TextView txt = (TextView) view;
					txt.setTypeface(myOrderTypeFace);
				}
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Looks up the "Regular250Font" field on the application class hierarchy via reflection.
	 */
	public static Typeface runtimeGet(Activity activity) {
		if (activity == null) {
			return null;
		}
		// Walks from the application's runtime class up through its superclasses. The first class
		// that declares the field wins. Any other failure, such as a value that is not a Typeface,
		// stops the search and returns null.
		Class<?> aClass = activity.getApplication().getClass();
		while (aClass != null) {
			try {
				final Field field = aClass.getDeclaredField("Regular250Font");
				field.setAccessible(true);
				return (Typeface) field.get(activity.getApplication());
			} catch (final NoSuchFieldException e) {
				aClass = aClass.getSuperclass();
			} catch (final Exception e) {
				break;
			}
		}
		return null;
	}

}
