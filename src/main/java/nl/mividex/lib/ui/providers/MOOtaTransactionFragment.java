/*
 * Runs a payment screen that links a MiniTix account's bank account through a mandate and then
 * confirms a payment. When the fragment resumes while visible, it checks in the background that
 * this service is allowed, then loads the account and masks its bank number into the input hint.
 * When the user taps OK, the typed amount and account are validated, a mandate is requested, and
 * the mandate is shown in a dialog. Accepting that dialog calls back into this fragment through
 * the static instance field and the static amount field to perform the transaction. Bank-account
 * and email error codes send the user to a wallet top-up or to email verification.
 */
package nl.mividex.lib.ui.providers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOApiConnection;
import myorder.model.MOMiniTixAccount;
import myorder.model.MOMiniTixMandate;
import myorder.order.MOOrder;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.ota.MOOtaTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.MONotificationHandler;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.ui.handler.MOFragmentStateHandler;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.utils.PriceUtils;

import org.json.JSONObject;

public class MOOtaTransactionFragment extends MOTransactionFragment {

    /**
     * Set in onAttach, which throws if the activity does not implement the listener, so later
     * state changes can call it without a null check.
     */
    private OnFragmentStateChangeListener mCallback;
    private String providerName;
    /**
     * Created in onActivityCreated from providerName and kept if already set, so allowance,
     * account, mandate and confirm calls all share one transaction object.
     */
    private MOOtaTransaction transaction;
    /**
     * Filled by setViews from the account lookup; it stays null until that lookup succeeds, and
     * the OK button then does nothing.
     */
    private MOMiniTixAccount minitixAccount;
    private EditText bankAccountView;
    private EditText iBanPrefixView;
    private CheckBox moreThan18Checkbox;
    /**
     * Assigned only when validateDirectChargeDetail rebuilds a number equal to the stored account
     * number; startMandateProcess sends it as FullBankAccount.
     */
    private String finalIBANAccountNumber;
    private Button btnChargeWallet;
    /**
     * Set to the most recent instance in onCreate so that MandateDialogFragment, a static nested
     * class, can call startConfirmMinitix.
     */
    public static MOOtaTransactionFragment moOtaTransactionFragment;

    //nonstatic needs to be fixed
    static EditText amountView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds the views and starts with the OK button disabled; only the age checkbox listener
        // enables it.
        View v = inflater.inflate(R.layout.manual_reload_fragment, container, false);

        getActivity().setTitle(R.string.ota);

        amountView = (EditText) v.findViewById(R.id.amountView);
        bankAccountView = (EditText) v.findViewById(R.id.bankAccountView);
        iBanPrefixView = (EditText) v.findViewById(R.id.iBanPrefix);

        moreThan18Checkbox = (CheckBox) v.findViewById(R.id.morethan18checkbox);
        moreThan18Checkbox.setOnCheckedChangeListener(moreThan18CheckChangeListener);

        btnChargeWallet = (Button) v.findViewById(R.id.okButton);
        btnChargeWallet.setEnabled(false);

        btnChargeWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mandate request starts only if every check passes and the account has been
                // loaded.
                if (!validateDirectChargeDetail()) {
                    return;
                }
                if (minitixAccount != null) {
                    startMandateProcess(minitixAccount);
                }
            }
        });
        return v;
    }

    /**
     * Validate the Ota charge detail
     *
     * @return boolean
     */
    private boolean validateDirectChargeDetail() {

        if(bankAccountView.length() == 0) {
            showError(getString(R.string.notfilledin, getString(R.string.bankaccountlabel)));
            return false;
        }

        // An empty amount and an amount below 100 share one message, which shows the minimum
        // formatted by PriceUtils.
        if (TextUtils.isEmpty(amountView.getText().toString())
                || MyOrderUtils.getAmount(amountView.getText().toString()) < 100) {

            showError(getString(R.string.nothighenough, getString(R.string.amount),
                    PriceUtils.getString(100L)));
            return false;
        }

        // When no stored account number exists, the match check is skipped and
        // finalIBANAccountNumber keeps its old value.
        if (minitixAccount != null && !TextUtils.isEmpty(minitixAccount.getBankAccountNumber())) {
            StringBuilder sb = new StringBuilder();
            sb.append(iBanPrefixView.getText().toString());
            String bankAccountNumber = minitixAccount.getBankAccountNumber();
            // Drops the first nine characters of the stored number; setViews shows the same nine
            // characters of the iBan as the fixed prefix.
            String bankAccountWithoutiBan = bankAccountNumber.substring(9, bankAccountNumber.length());
            int bankAccountChars = bankAccountView.getText().toString().trim().length();
            int bankAccountWithoutIBanChars = bankAccountWithoutiBan.length();
            // Pads with zeros between prefix and typed digits. If the stored number's tail has 10
            // characters and the user typed 8, two zeros are appended. If the user typed more
            // characters, the loop does not run.
            if (bankAccountChars != bankAccountWithoutIBanChars) {
                for (int i = 0; i < bankAccountWithoutIBanChars - bankAccountChars; i++) {
                    sb.append("0");
                }
            }
            sb.append(bankAccountView.getText().toString());
            // The comparison ignores case, so a prefix typed in lower case still matches.
            if (!sb.toString().equalsIgnoreCase(minitixAccount.getBankAccountNumber())) {
                showError(getString(R.string.ibannotvalid));
                return false;
            } else {
                finalIBANAccountNumber = sb.toString();
            }
        }

        if(!moreThan18Checkbox.isChecked()) {
            showError(getString(R.string.registerolder18error, getString(R.string.bankaccountlabel)));
            return false;
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the visible fragment runs the allowance check, for example when it sits in a pager.
        if(getUserVisibleHint()) {
            showProgressDialog();
            new AsyncTask<Void, Void, String>() {
                // Set only for MyOrderAPIException; onPostExecute uses it to choose between the
                // dialog, email verification and a plain error.
                private String errorCode;
                @Override
                protected String doInBackground(Void... params) {

                    try {
                        /**
                         * we assume this method throws an error
                         * if we are not allowed to use this service
                         */
                        transaction.checkAllowance();
                        // A null result means the check passed. Only a non-empty message counts as
                        // a failure in onPostExecute.
                        return null;
                    } catch (MyOrderAPIException e) {
                        errorCode = e.getErrorCode();
                        return e.getMessage();
                    } catch (Exception e) {
                        return e.getMessage();
                    }
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    dismissProgressDialog();
                    if (!TextUtils.isEmpty(result)) {
                        if (MyOrderConstant.BANKACCOUNT_ERROR.equalsIgnoreCase(errorCode)) {
                            // Made non-cancelable, so the user must choose between topping up the
                            // wallet and going back.
                            OtaDialogFragment dialog = new OtaDialogFragment();
                            dialog.setCancelable(false);
                            dialog.show(getActivity()
                                    .getSupportFragmentManager(), "OtaDialogFragment");
                        } else if (MyOrderConstant.EMAIL_ERROR.equalsIgnoreCase(errorCode)) {
                            // Switches to email verification first and then shows the server
                            // message as well.
                            mCallback.onStateChange(MyOrderStateEnum.EMAIL_VERIFICATION, false, null);
                            showError(result);
                        } else {
                            showError(result);
                        }
                    } else {
                        // Loads the account only after the allowance check has passed.
                        getMinitixAccountInfo();
                    }
                }
            }.execute();
        }
    }

    /**
     * Looks up the account for the phone number known to MOApiConnection and passes the map to
     * setViews. Errors follow the same routing as the allowance check.
     */
    private void getMinitixAccountInfo() {
        showProgressDialog();
        new AsyncTask<Void, Void, Map<String, Object>>() {
            private String errorCode;
            private String errorMessage;

            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                try {
                    Map<String, Object> apiParams = new HashMap<>();
                    apiParams.put("MobileNrToQuery", MOApiConnection.getPhone());
                    return transaction.getMoMinitixAccount(apiParams);
                } catch (MyOrderAPIException e) {
                    errorCode = e.getErrorCode();
                    errorMessage = e.getErrorMessage();
                    return null;
                } catch (Exception e) {
                    // A non-API exception puts its message into errorCode. It then reaches the
                    // final else branch, where errorCode is shown because errorMessage is empty.
                    errorCode = e.getMessage();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                dismissProgressDialog();
                if (!TextUtils.isEmpty(errorCode)) {
                    if (MyOrderConstant.BANKACCOUNT_ERROR.equalsIgnoreCase(errorCode)) {
                        new OtaDialogFragment().show(getActivity().getSupportFragmentManager(), "OtaDialogFragment");
                    } else if (MyOrderConstant.EMAIL_ERROR.equalsIgnoreCase(errorCode)) {
                        mCallback.onStateChange(MyOrderStateEnum.EMAIL_VERIFICATION, false, null);
                        showError(errorMessage);
                    } else {
                        showError(TextUtils.isEmpty(errorMessage) ? errorCode : errorMessage);
                    }
                } else if (!TextUtils.isEmpty(errorMessage)) {
                    showError(errorMessage);
                    autoBackPressed();
                } else if (result != null) {
                    setViews(result);
                }
            }
        }.execute();
    }

    /**
     * Builds the account from the KEY_ACCOUNT JSON object in the result, then masks the stored
     * number for the hint and fills the fixed prefix from the iBan.
     */
    private void setViews(Map<String, Object> moMinitixResult) {

        if(moMinitixResult != null){
            minitixAccount = new MOMiniTixAccount((JSONObject) moMinitixResult.get(MyOrderConstant.KEY_ACCOUNT));
        }

        if (minitixAccount != null) {
            String bankAccountNumber = minitixAccount.getBankAccountNumber();
            if (!TextUtils.isEmpty(bankAccountNumber)) {
                StringBuilder sb = new StringBuilder();
                String bankAccountWithoutiBan = bankAccountNumber.substring(9, bankAccountNumber.length());
                int charLength = bankAccountWithoutiBan.length();
                // The part after the first nine characters is masked except its last three. A
                // 10-character remainder becomes seven asterisks followed by those three
                // characters. The remainder must have at least three characters.
                String lastChars = bankAccountWithoutiBan.substring((charLength - 3), charLength);
                for (int i = 0; i < bankAccountWithoutiBan.substring(0, charLength - 3).length(); i++) {
                    sb.append("*");
                }
                sb.append(lastChars);
                bankAccountView.setHint(sb.toString());
            }

            String iBan = minitixAccount.getiBan();
            if (!TextUtils.isEmpty(iBan)) {
                iBanPrefixView.setVisibility(View.VISIBLE);
                // The prefix field shows the first nine characters of the iBan. It is hidden when
                // the account has no iBan.
                iBanPrefixView.setText(iBan.substring(0, 9));
            } else {
                iBanPrefixView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the validated full account number with IsOta set, after copying the account's iBan
     * onto the shared transaction. A successful map becomes a MOMiniTixMandate shown in
     * MandateDialogFragment.
     */
    private void startMandateProcess(final MOMiniTixAccount result) {
        showProgressDialog();
        new AsyncTask<Void, Void, Map<String, Object>>() {
            private String errorCode;
            private String errorMessage;

            @Override
            protected Map<String, Object> doInBackground(Void... params) {
                showProgressDialog();

                try {
                    Map<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("FullBankAccount", finalIBANAccountNumber);
                    paramsMap.put("IsOta", true);
                    transaction.setIban(result.getiBan());
                    return transaction.getInitMandate(paramsMap);
                } catch (MyOrderAPIException e) {
                    errorCode = e.getErrorCode();
                    errorMessage = e.getErrorMessage();
                    return null;
                } catch (Exception e) {
                    errorCode = e.getMessage();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Map<String, Object> result) {
                super.onPostExecute(result);
                dismissProgressDialog();
                if (!TextUtils.isEmpty(errorCode)) {
                    if (MyOrderConstant.BANKACCOUNT_ERROR.equalsIgnoreCase(errorCode)) {
                        new OtaDialogFragment().show(getActivity().getSupportFragmentManager(), "OtaDialogFragment");
                    } else if (MyOrderConstant.EMAIL_ERROR.equalsIgnoreCase(errorCode)) {
                        mCallback.onStateChange(MyOrderStateEnum.EMAIL_VERIFICATION, false, null);
                        showError(errorMessage);
                    } else {
                        showError(TextUtils.isEmpty(errorMessage) ? errorCode : errorMessage);
                    }
                } else if (!TextUtils.isEmpty(errorMessage)) {
                    showError(errorMessage);
                } else if (result != null) {
                    // The result map is wrapped in a JSONObject so that the mandate can be parsed
                    // by its JSON constructor.
                    JSONObject jsonObject = new JSONObject(result);
                    MOMiniTixMandate minitixMandate = new MOMiniTixMandate(jsonObject);
                    if (minitixMandate != null) {
                        DialogFragment dialogFragment = MandateDialogFragment.newInstance(minitixMandate);
                        dialogFragment.show(getActivity().getSupportFragmentManager(), "MandateDialogFragment");
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this instance before the arguments are read, so the mandate dialog always reaches
        // the fragment created last.
        moOtaTransactionFragment = this;
        if (getArguments() != null) {
            // The provider name is read under PaymentProvider's simple class name, and
            // onActivityCreated uses it to create the transaction.
            providerName = getArguments().getString(PaymentProvider.class.getSimpleName());
            setOrder((MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (transaction == null) {
            // The result is cast to MOOtaTransaction, so providerName must map to that provider.
            transaction = (MOOtaTransaction) MyOrder.getInstance().newTransactionForProvider(providerName);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentStateChangeListener) {
            mCallback = (OnFragmentStateChangeListener) activity;
            return;
        }
        throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
    }

    @Override
    protected void startPayment() {
        // dummy
    }

    /**
     * Shown when the server reports a bank-account error code. It offers either a wallet top-up
     * through iDeal or going back.
     */
    public static class OtaDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.bankaccounterror)
                    .setPositiveButton(R.string.ok
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Forwarding user to deposit Screen
                            Bundle arg = new Bundle();
                            // The target fragment's class name is the iDeal transaction's simple
                            // class name plus "Fragment", passed under FRAGMENT_CLASS_ARGS
                            // together with the provider name.
                            arg.putString(PaymentProvider.class.getSimpleName(), "iDeal");
                            arg.putString(MOFragmentStateHandler.FRAGMENT_CLASS_ARGS,
                                    MyOrder.getInstance().newTransactionForProvider("iDeal")
                                            .getClass().getSimpleName() + "Fragment");
                            ((OnFragmentStateChangeListener) getActivity()).onStateChange(MyOrderStateEnum.FILL_WALLET, false, arg);
                            dialog.dismiss();
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Dismissing first and then pressing back leaves the screen instead of
                            // just closing the dialog.
                            getActivity().onBackPressed();
                        }
                    });

            builder.setCancelable(false);
            return builder.create();
        }
    }

    /**
     * Shows the mandate text and confirms the payment once the user accepts the OTA terms and an
     * amount is present.
     */
    public static class MandateDialogFragment extends DialogFragment {

        /**
         * The mandate travels through the arguments under the key that onCreateDialog reads back.
         */
        static MandateDialogFragment newInstance(MOMiniTixMandate minitixMandate) {
            MandateDialogFragment dialogFragment = new MandateDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("MOMiniTixMandateObj", minitixMandate);
            dialogFragment.setArguments(bundle);
            return dialogFragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.minitix_mandate_dialog_layout, null);
            builder.setView(view);

            final Button btnCancel = (Button) view.findViewById(R.id.mandate_btn_cancel);
            Button btnAccept = (Button) view.findViewById(R.id.mandate_btn_accept);
            final CheckBox acceptOTA = (CheckBox) view.findViewById(R.id.checkbox_agree_ota);
            WebView webView = (WebView) view.findViewById(R.id.mandate_webview);

            // Without arguments the dialog still opens, but its buttons have no listeners.
            if (getArguments() != null) {
                final MOMiniTixMandate minitixMandate = (MOMiniTixMandate) getArguments().get("MOMiniTixMandateObj");
                // The mandate text is rendered as HTML in the WebView.
                webView.loadData(minitixMandate.getMandateText(), "text/html", "UTF-8");

                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getDialog().dismiss();
                    }
                });

                btnAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the amount from the fragment's static field. Errors go to the
                        // activity's MONotificationHandler when it has one, otherwise to a Toast.
                        if(TextUtils.isEmpty(amountView.getText().toString())) {
                            if (getActivity() instanceof MONotificationHandler) {
                                ((MONotificationHandler) getActivity()).onError(
                                        getString(R.string.amountrequired));
                            } else if(getActivity() != null) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.amountrequired), Toast.LENGTH_SHORT).show();
                            }
                            return;
                        }
                        // With the box unticked, tapping Accept does nothing and the dialog stays
                        // open.
                        if( acceptOTA.isChecked()){
                            getDialog().dismiss();
                            moOtaTransactionFragment.startConfirmMinitix(minitixMandate);
                        }
                    }
                });
            }
            return builder.create();
        }
    }

    /**
     * Copies the request id and confirmation code from the mandate and the locale-parsed amount
     * onto the shared transaction before performing it. After it completes, the flow moves to
     * OTA_CONFIRM.
     */
    final void startConfirmMinitix(MOMiniTixMandate minitixMandate) {
        transaction.setRequestId(minitixMandate.getRequestId());
        transaction.setPrice(MyOrderUtils.getLocaleAmount(amountView.getText().toString()));
        transaction.setConfirmationCode(minitixMandate.getConfirmationCode());

        performTransaction(transaction, false, new TransactionChangeListener() {
            @Override
            public void postPerformTransaction() {
                mCallback.onStateChange(MyOrderStateEnum.OTA_CONFIRM, false, null);
            }
        });
    }

    /**
     * Keeps the OK button's enabled state equal to the age box, which is the only way the button
     * becomes enabled.
     */
    private CheckBox.OnCheckedChangeListener moreThan18CheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if ( isChecked ) {
                btnChargeWallet.setEnabled(true);
            } else {
                btnChargeWallet.setEnabled(false);
            }
        }
    };
}
