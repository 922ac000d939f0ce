/*
 * Shared string constants for the library: keys for the last selected bank and its image URL,
 * section names such as "Transactions" and "Coupons", screen and request keys, the "wk" and "mnd"
 * period keys, and the bank-account and email error codes. Callers refer to each value by its
 * constant name, so the same string is used everywhere.
 */
package nl.mividex.lib.utils;

/**
 * Constants which are used in libaray
 */

public interface MyOrderConstant {
	
	/*********** GENERAL CONSTANTS *****************/
	
	public static final String IDEAL_SELECTED_BANK = "lastSelectedBank";
	public static final String SELECTED_BANK_IMAGE = "lastSelectedBankURL";
	public static final String KEY = "KEY";
	
	public static final String ADD_TOKEN = "AddToken";
	public static final String COUPONS = "Coupons";
	public static final String TRANSACTIONS = "Transactions";
	public static final String LOYALTY_WALLETS = "LoyaltyWallets";
	public static final String SHOW_DETAILS_SCREEN = "showDetailsScreen";
	public static final String SCREEN_TITLE = "screenTitle";
	public static final String CAP_REQUEST_ID = "RequestId";
	public static final String IS_FORGOTPASSWORD = "isForgotPassword";
	/**
	 * Week and month keys are short tokens, so comparisons against them should use these
	 * constants.
	 */
	public static final String KEY_WEEK = "wk";
	public static final String KEY_MONTH = "mnd";
	public static final String BANKACCOUNT_ERROR = "BANKACCOUNT_ERROR";
	public static final String EMAIL_ERROR = "EMAIL_ERROR";
	public static final String KEY_ACCOUNT = "Account";
	public static final String JUST_CONFIRMMINITIX = "justConfirmMinitix";
	
	/*********CARDIO CONSTANTS********/
	public static final String MYORDER_CARDIO_APP_TOKEN = "YOUR_CARDIO_APP_TOKEN";

}
