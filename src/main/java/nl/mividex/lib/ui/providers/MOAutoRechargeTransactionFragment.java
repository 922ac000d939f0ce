/*
 * Lets a user view and change the automatic recharge settings of their account, then agree to a
 * payment mandate for them. On each visible resume it loads the account in the background and
 * fills the form: amount and period spinners, a masked bank account hint, the IBAN prefix and the
 * active checkbox. The Next button is enabled only while the over-18 box is checked. Pressing it
 * validates the typed bank account against the stored one, copies the form into the shared
 * transaction and performs it. A returned mandate text is shown in a dialog whose accept button
 * confirms through startConfirmMinitix; otherwise the settings are saved directly. Every outcome
 * reaches the host activity as a state change, and all steps reuse the single transaction created
 * in onActivityCreated.
 */
package nl.mividex.lib.ui.providers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOApiConnection;
import myorder.model.MOMiniTixAccount;
import myorder.order.MOOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.auto.MOAutoRechargeTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.utils.PriceUtils;

import org.json.JSONObject;

public class MOAutoRechargeTransactionFragment extends MOTransactionFragment implements View.OnClickListener {
	
	/**
	 * Set in onAttach, which throws if the host activity does not implement the listener, so later
	 * callbacks can use it without a null check.
	 */
	private OnFragmentStateChangeListener mCallback;
    
	/**
	 * Created once in onActivityCreated and kept across rotation by the retained instance; each
	 * step of the flow sets fields on it before passing it on.
	 */
	private MOAutoRechargeTransaction transaction;
	private String providerName;
	
	private Spinner amountSpinner;
	private Spinner periodSpinner;
	private CheckBox activeCheckBox;
	private EditText bankAccountView;
	private EditText iBanPrefixView;
	private Button btnNext;
	private CheckBox moreThan18Checkbox;
	/**
	 * Holds the latest instance created, and onDestroy clears it only while it still points to
	 * that instance.
	 */
	public static MOAutoRechargeTransactionFragment moAutoTransactionFragment;
	private LinearLayout amountAndPeriodLayout;
	/**
	 * Stays null until an account load succeeds; onClick refuses to start the mandate while it is
	 * null.
	 */
	private MOMiniTixAccount minitixAccount;
	/**
	 * Written only by a successful validateAutoChargeDetail when the stored account has a bank
	 * number; otherwise it keeps its earlier value, null at first.
	 */
	private String finalIBANAccountNumber;
	/**
	 * Filled with the two period labels here but attached to periodSpinner only in setViews, after
	 * the account has loaded.
	 */
	private ArrayAdapter<String> periodAdapter;
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.auto_reload_fragment, container, false);
		
        amountAndPeriodLayout =  (LinearLayout) v.findViewById(R.id.amountAndPeriodLayout);
        amountSpinner =  (Spinner) v.findViewById(R.id.amountSpinner);
		periodSpinner =  (Spinner) v.findViewById(R.id.periodSpinner);
		activeCheckBox = (CheckBox) v.findViewById(R.id.activeCheckBox);
		bankAccountView = (EditText)v.findViewById(R.id.bankAccountView);
		iBanPrefixView = (EditText)v.findViewById(R.id.iBanPrefix);
		btnNext = (Button)v.findViewById(R.id.okButton);
		btnNext.setOnClickListener(this);
		// Stays disabled until moreThan18CheckChangeListener sees the over-18 box checked.
		btnNext.setEnabled(false);
			
		moreThan18Checkbox = (CheckBox)v.findViewById(R.id.morethan18checkbox);
		moreThan18Checkbox.setOnCheckedChangeListener(moreThan18CheckChangeListener);
		
		ArrayAdapter<String> amountAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		amountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner position i shows getAmount(i), so positions 0 to 4 hold 1000, 2000, 5000, 10000
		// and 15000 as formatted by PriceUtils.getString; getPosition and startMandateProcess rely
		// on this same order.
		for (int i = 0; i < 5; i++) {
			amountAdapter.add(PriceUtils.getString(getAmount(i)));
		}
		
		amountSpinner.setAdapter(amountAdapter);
		periodAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
		periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		periodAdapter.add(getString(R.string.perweek));
		periodAdapter.add(getString(R.string.permonth));
		activeCheckBox.setOnCheckedChangeListener(isAutoChargeEnabledListener);
		
		return v;
	
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Kept across a rotation, so the mandate dialog calls back the instance whose transaction
		// holds the user's choices.
		setRetainInstance(true);
		// The latest created instance; it is released in onDestroy. MandateDialogFragment calls
		// back the instance that showed it, its target fragment.
		moAutoTransactionFragment = this;
			
		// The arguments carry the provider name under PaymentProvider's simple class name and the
		// order under MOOrder's simple class name.
		if (getArguments() != null) {
			providerName = getArguments().getString(PaymentProvider.class.getSimpleName());
			setOrder((MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName()));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Comparing with this keeps a newer instance's reference from being cleared by an older
		// instance's destruction.
		if (moAutoTransactionFragment == this) {
			moAutoTransactionFragment = null;
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A retained instance runs onActivityCreated again after rotation, and this check keeps
		// the transaction it already holds.
		if (transaction == null) {
			transaction = (MOAutoRechargeTransaction) MyOrder.getInstance().newTransactionForProvider(providerName);
		}

	}
	
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the host activity has implemented the callback interface
        // If not, it throws an exception
        
        if (activity instanceof OnFragmentStateChangeListener) {
        
        	mCallback = (OnFragmentStateChangeListener) activity;
            
        } else {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only while the fragment is visible to the user, and loads again on every such
		// resume.
		if(getUserVisibleHint()){
			getMinitixAccountInfo();
		}
		
	}
	
	private void getMinitixAccountInfo(){
		
		showProgressDialog();
		
		new AsyncTask<Void, Void, Map<String, Object>>(){
			
			// Per-task fields written in doInBackground and read in onPostExecute, which AsyncTask
			// runs on the main thread after the background work.
			private String errorCode;
			private String errorMessage;
			
			@Override
			protected Map<String,Object> doInBackground(Void... params) {
				
				try {
					Map<String,Object> mapParam = new HashMap<String, Object>();
					// The account is looked up by the phone number that MOApiConnection holds.
					mapParam.put("MobileNrToQuery", MOApiConnection.getPhone());
					return transaction.getMoMinitixAccount(mapParam);
				
				} catch(MyOrderAPIException e){
					
					errorCode = e.getErrorCode();
					errorMessage = e.getErrorMessage();
									
					return null;
					
				} catch (Exception e) {
					
					// Other exceptions set only errorCode, with a readable message, so
					// onPostExecute reaches the last branch and shows that code as the error.
					errorCode = MyOrderUtils.getErrorMessage(e);
					return null;
				}
				
			}
			
			@Override
			protected void onPostExecute(Map<String,Object> result) {
				
				super.onPostExecute(result);
				
				dismissProgressDialog();
				// Left while loading: no screen remains to show the account or an error on.
				if (getActivity() == null) {
					return;
				}
				
				if(!TextUtils.isEmpty(errorCode)){
					
					if(MyOrderConstant.BANKACCOUNT_ERROR.equalsIgnoreCase(errorCode)){
						
						MOOtaTransactionFragment.OtaDialogFragment dialog = new MOOtaTransactionFragment.OtaDialogFragment();
						// Not cancelable, so the user has to act inside the dialog.
						dialog.setCancelable(false);
						dialog.show(getActivity().getSupportFragmentManager(), "OtaDialogFragment");
						
					} else if(MyOrderConstant.EMAIL_ERROR.equalsIgnoreCase(errorCode)){
						mCallback.onStateChange(MyOrderStateEnum.EMAIL_VERIFICATION, false, null);
						showError(errorMessage);
					} else {
						showError(TextUtils.isEmpty(errorMessage) ? errorCode : errorMessage);
					}
					
				} else if(result != null){
					setViews(result);
				} else if(!TextUtils.isEmpty(errorMessage)){
					showError(errorMessage);
					autoBackPressed();
				}
				
			}
			
		}.execute();
		
	}
	
	/**
	 * Treats the literal text "null" from the server the same as an empty address.
	 */
	private boolean isEmailNotVerified(MOMiniTixAccount minitixAccount){
		if(minitixAccount.getEmailAddress().equalsIgnoreCase("null") || TextUtils.isEmpty(minitixAccount.getEmailAddress())){
			
			return true;
		}
		
		return false;
	}
	
	private void setViews(Map<String, Object> moMinitixResult){
		
		if(moMinitixResult != null ){
			 // The account is built from the JSONObject stored under KEY_ACCOUNT in the result
			 // map.
			 minitixAccount = new MOMiniTixAccount((JSONObject) moMinitixResult.get(MyOrderConstant.KEY_ACCOUNT));
		}
		if(minitixAccount != null)
		{
			// An unverified email hands over to EMAIL_VERIFICATION and leaves the form unfilled,
			// without attaching the period adapter.
			if(isEmailNotVerified(minitixAccount)){
				mCallback.onStateChange(MyOrderStateEnum.EMAIL_VERIFICATION, false, null);
				return;
			}
		
				String bankAccountNumber = minitixAccount.getBankAccountNumber();
				if(!TextUtils.isEmpty(bankAccountNumber)){
					
					StringBuilder builder= new StringBuilder();
					// The first 9 characters are taken as the IBAN prefix and the rest as the
					// local number, so the stored number needs at least 12 characters. Example: 19
					// characters leave 10 after the prefix; the last 3 are kept and the hint
					// becomes 7 asterisks followed by them.
					String bankAccountWithoutiBan = bankAccountNumber.substring(9, bankAccountNumber.length());
					
					int charLength = bankAccountWithoutiBan.length();
					String lastChars = bankAccountWithoutiBan.substring(charLength-3, charLength);
					int maskedChars = bankAccountWithoutiBan.substring(0, charLength-3).length();
					
					for(int i=0;i<maskedChars;i++){
						builder.append("*");
					}
					
					builder.append(lastChars);
					// Set as a hint, not as text, so the user still has to type the full local
					// number for validateAutoChargeDetail to compare.
					bankAccountView.setHint(builder.toString());
				}
													
				String iBan = minitixAccount.getiBan();
				
				if(!TextUtils.isEmpty(iBan)){
					
					iBanPrefixView.setVisibility(View.VISIBLE);
					// validateAutoChargeDetail reads this prefix back when it rebuilds the full
					// number.
					iBanPrefixView.setText(iBan.substring(0, 9));
					
				} else {
					iBanPrefixView.setVisibility(View.GONE);
					
				}
			
				// getPosition rounds down to the nearest listed amount; for example, a stored 7500
				// selects position 2, which is 5000.
				amountSpinner.setSelection(getPosition(Long.valueOf(minitixAccount.getAutoChargeAmount())));
				
				periodSpinner.setAdapter(periodAdapter);
				int periodSelected = getPositionForChargePeriod(minitixAccount.getAutoChargePeriod());
				periodSpinner.setSelection(periodSelected);
				
				// parseBoolean gives true only for "true" in any letter case; anything else,
				// including null, gives false.
				boolean isAutoCharge = Boolean.parseBoolean(minitixAccount.getAutoCharge());
				
				// setChecked also fires isAutoChargeEnabledListener, which sets the same
				// visibility as the branch below.
				activeCheckBox.setChecked(isAutoCharge);
				if(!isAutoCharge){
					amountAndPeriodLayout.setVisibility(View.GONE);
				} else {
					amountAndPeriodLayout.setVisibility(View.VISIBLE);
				}
			
		}
	}
	
	@Override
	public void onClick(View v) {

		// Nothing starts before the account has loaded, as the mandate needs its details.
		if(!validateAutoChargeDetail() || minitixAccount == null){
			return;
		}
		
		startMandateProcess(minitixAccount);
	}
	
	
	/**
	 * The active flag comes from the checkbox while the auto-charge flag comes from the stored
	 * account, so the transaction carries both the new and the previous state.
	 */
	private void startMandateProcess(MOMiniTixAccount result) {

		transaction.setIsOta(false);
		transaction.setFullBankaccount(finalIBANAccountNumber);
		transaction.setEmailAddress(result.getEmailAddress());
		// Uses the same position-to-amount mapping that filled the spinner.
		transaction.setAmount(getAmount(amountSpinner.getSelectedItemPosition()));
		transaction.setMonthly(isMonthly());
		transaction.setAutoCharge(Boolean.parseBoolean(minitixAccount.getAutoCharge()));
		transaction.setActive(activeCheckBox.isChecked());
		
		performTransaction(transaction, false, new MOTransactionFragment.TransactionChangeListener() {
			@Override
			public void postPerformTransaction() {
				// show the mandate text when one was returned, otherwise save directly
				if(transaction.getResultCode() != 2 && transaction.getMandateText() != null && 
						!transaction.getMandateText().equalsIgnoreCase("null")){
					
					// The dialog receives the request id, confirmation code and mandate text as
					// arguments. Result code 2, a missing text or the literal "null" skips the
					// dialog and saves directly.
					DialogFragment dialogFragment = MandateDialogFragment.newInstance(transaction.getRequestId(),transaction.getConfirmationCode(),transaction.getMandateText());
					// The target fragment is how the dialog's accept button reaches
					// startConfirmMinitix on this instance.
					dialogFragment.setTargetFragment(MOAutoRechargeTransactionFragment.this, 0);
					dialogFragment.show(getActivity().getSupportFragmentManager(), "MandateDialogFragment");
				} else {
					startSaveMinitix();
				}
				
			}
		});
	}
	
	/**
	 * Result code 1 finishes with the transaction in the bundle, keyed by MOTransaction's full
	 * class name. Code 2 goes to AUTORECHARGE_CONFIRM with JUST_CONFIRMMINITIX set, and any other
	 * code leads to no state change here.
	 */
	private void startSaveMinitix(){
		
		saveMinitixForAutoRecharge(transaction, new MOTransactionFragment.TransactionChangeListener() {
			@Override
			public void postPerformTransaction() {
				if(transaction.getResultCode() == 1) {
					Bundle arg = new Bundle();
					arg.putSerializable(MOTransaction.class.getName(), transaction);
					((OnFragmentStateChangeListener)getActivity()).onStateChange(MyOrderStateEnum.FINISH_TRANSACTION, false, arg);
				
				} else if(transaction.getResultCode() == 2){
					Bundle bundle = new Bundle();
					bundle.putBoolean(MyOrderConstant.JUST_CONFIRMMINITIX, true);
					mCallback.onStateChange(MyOrderStateEnum.AUTORECHARGE_CONFIRM, false, bundle);
				}
			}
		});
		
	}

	/**
	 * Shows the mandate HTML with only an accept button; the cancel button and the OTA agree
	 * checkbox in the shared layout are hidden.
	 */
	public static class MandateDialogFragment extends DialogFragment {
		
		static MandateDialogFragment newInstance(String requestId, String confirmationCode, String mandateText) {
			MandateDialogFragment dialogFragment = new MandateDialogFragment();
			Bundle args = new Bundle();
			args.putString("requestId", requestId);
			args.putString("confirmationCode", confirmationCode);
			args.putString("mandateText", mandateText);

			dialogFragment.setArguments(args);

			return dialogFragment;
		}
		

		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Bundle args = getArguments();
					
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View view = getActivity().getLayoutInflater().inflate(R.layout.minitix_mandate_dialog_layout, null);
				
			builder.setView(view);
				
			view.findViewById(R.id.mandate_btn_cancel).setVisibility(View.GONE);
			Button btnAccept = (Button) view.findViewById(R.id.mandate_btn_accept);
			WebView webView = (WebView) view.findViewById(R.id.mandate_webview);
			view.findViewById(R.id.checkbox_agree_ota).setVisibility(View.GONE);
			// Without arguments, the web view stays empty and the accept button has no listener.
			if (args != null) {
				webView.loadData(args.getString("mandateText"), "text/html", "UTF-8");
								
				btnAccept.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Dismisses first, then casts the target fragment set in
							// startMandateProcess to call back into the flow.
							MandateDialogFragment.this.getDialog().dismiss();
							((MOAutoRechargeTransactionFragment) getTargetFragment()).startConfirmMinitix(args.getString("requestId"), args.getString("confirmationCode"));
						}
				});
			}
				
			return builder.create();
		}
	}
	
	/**
	 * Called from the mandate dialog with the values it got from the transaction. Once
	 * confirmTransactionForAutoRecharge calls back, it reports AUTORECHARGE_CONFIRM with an empty
	 * bundle, without the JUST_CONFIRMMINITIX flag that the save path sets.
	 */
	final void startConfirmMinitix(String requestId, String confirmationCode) {
		
		transaction.setRequestId(requestId);
		transaction.setConfirmationCode(confirmationCode);
		
		confirmTransactionForAutoRecharge(transaction, new MOTransactionFragment.TransactionChangeListener() {
			@Override
			public void postPerformTransaction() {
				Bundle args = new Bundle();
				mCallback.onStateChange(MyOrderStateEnum.AUTORECHARGE_CONFIRM, false, args);
			}
		});
	}
	
	
	/**
	 * Requires text in the bank field. If a stored number exists, it rebuilds the full number and
	 * compares it, ignoring case, with the stored one, then requires the over-18 box.
	 */
	private boolean validateAutoChargeDetail(){
				
		if (bankAccountView.length() == 0) {
			showError(getString(R.string.notfilledin, getString(R.string.bankaccountlabel)));
			return false;
		}
					
		if (minitixAccount != null && !TextUtils.isEmpty(minitixAccount.getBankAccountNumber())) {
			
			StringBuilder sb = new StringBuilder();
			sb.append(iBanPrefixView.getText().toString());
			
			String bankAccountNumber = minitixAccount.getBankAccountNumber();
			String bankAccountWithoutiBan = bankAccountNumber.substring(9, bankAccountNumber.length());
			
			int bankAccountChars = bankAccountView.getText().toString().trim().length();
			int bankAccountWithoutIBanChars = bankAccountWithoutiBan.length();
			// The typed text is padded with zeros after the prefix up to the stored local length.
			// Example: a 10-character local part and 8 typed characters add two zeros. Typing more
			// characters than stored makes newlen negative, so no zeros are added.
			if(bankAccountChars != bankAccountWithoutIBanChars){
				int newlen = bankAccountWithoutIBanChars - bankAccountChars;
				for(int i=0;i<newlen;i++){
					sb.append("0");
				}
			}
			
			sb.append(bankAccountView.getText().toString());
			
			if(!sb.toString().equalsIgnoreCase(minitixAccount.getBankAccountNumber())){
				showError(getString(R.string.ibannotvalid));
				return false;
			}
			// The rebuilt number is what startMandateProcess sends as the full bank account.
			finalIBANAccountNumber = sb.toString();
		} 
							
			
			// The checkbox already gates the Next button, and this check repeats that rule before
			// anything is sent.
			if (!moreThan18Checkbox.isChecked()) {
				showError(getString(R.string.registerolder18error, getString(R.string.bankaccountlabel)));
				return false;
			}
			
			return true;
		}
	

		
		/**
		 * Zero or negative positions, such as -1 when the spinner has no selection, give 1000;
		 * positions from 4 up give 15000.
		 */
		private long getAmount(int position) {
			if (position <= 0) return 1000L;
			else if (position == 1) return 2000L;
			else if (position == 2) return 5000L;
			else if (position == 3) return 10000L;
			else return 15000L;
		}
		
		/**
		 * Inverse of getAmount that rounds down: anything below 2000 maps to 0, and anything from
		 * 15000 up maps to 4.
		 */
		private int getPosition(long amount) {
			if (amount < 2000L) return 0;
			else if (amount < 5000L) return 1;
			else if (amount < 10000L) return 2;
			else if (amount < 15000L) return 3;
			else return 4;
		}
		
		/**
		 * An unknown period falls back to position 0, the weekly label, matching the order the
		 * labels were added to periodAdapter.
		 */
		private int getPositionForChargePeriod(String chargePeriod) {
			if (chargePeriod.equalsIgnoreCase(MyOrderConstant.KEY_WEEK)) return 0;
			if (chargePeriod.equalsIgnoreCase(MyOrderConstant.KEY_MONTH)) return 1;		
			return 0;
		}
		
		/**
		 * Compares the shown label with the same strings used to fill periodAdapter; an unmatched
		 * label counts as weekly.
		 */
		private boolean isMonthly() {
			
			String selectedItem = (String) periodSpinner.getSelectedItem();
			if (selectedItem.equalsIgnoreCase(getString(R.string.perweek))) return false;
			if (selectedItem.equalsIgnoreCase(getString(R.string.permonth))) return true;
			
			return false;
		}
		
		/**
		 * Keeps the Next button's enabled state equal to the over-18 box's checked state.
		 */
		private CompoundButton.OnCheckedChangeListener moreThan18CheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					btnNext.setEnabled(true);
				} else {
					btnNext.setEnabled(false);
				}
			}
		};
		
		/**
		 * Shows the amount and period choices only while auto-charge is checked.
		 */
		private CompoundButton.OnCheckedChangeListener isAutoChargeEnabledListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					amountAndPeriodLayout.setVisibility(View.VISIBLE);
				} else {
					amountAndPeriodLayout.setVisibility(View.GONE);
				}
			}
		};
		
}
