/*
 * Takes credit card details that are typed, scanned with card.io, or taken from a stored alias,
 * and pays or tops up with them through the provider's credit card transaction. onCreate reads the
 * provider name and order from the arguments. onActivityCreated creates the transaction and starts
 * a background load of the saved alias; if one is found, the stored-card option is shown and
 * ticked. onClick routes by view id: the stored-card and scan controls switch modes, and any other
 * click validates input, then either hands off to the verify-payment listener or calls
 * startPayment. startPayment copies the fields, price and save-alias choice onto the transaction,
 * performs it and reports FINISH_TRANSACTION to the host. onActivityResult fills the fields from a
 * scan, or clears them on cancel.
 */
package nl.mividex.lib.ui.providers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.order.MOOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.creditcard.MOCreditCardTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOCreditCardTransactionFragment extends MOTransactionFragment implements View.OnClickListener {

    /**
     * Created in onActivityCreated rather than onCreate, so it is null until then; startPayment
     * and getAlias both depend on it.
     */
    private MOCreditCardTransaction transaction;

    private TextView amount;
    private TextView creditCardNumberTxt;
    private TextView expirationMonth;
    private TextView expirationYear;
    private TextView cvcNumber;
    private String providerName;

    private final static String TAG = MOCreditCardTransactionFragment.class.getSimpleName();

    private View scanButton;
    private View storeCardView;
    private View storedCardView;
    private View creditCardFields;

    private CheckBox storeCard;
    private CheckBox useStoredCard;
    private CheckBox selectScan;

    /**
     * Set only when the alias load returns non-empty text. Together with a ticked use_stored_card,
     * it selects the stored-card payment branch in onClick.
     */
    private String storedCreditCard;

    /**
     * Matches the scan result in onActivityResult to the request sent by scanCreditCard.
     */
    private static int MYORDER_SCAN_REQUEST_CODE = 100;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.credit_card_fragment, container, false);

        amount = (EditText) v.findViewById(R.id.amount);
        getActivity().setTitle(R.string.creditcard);

        creditCardNumberTxt = (TextView) v.findViewById(R.id.cc_number);
        expirationMonth = (EditText) v.findViewById(R.id.ex_month);
        expirationYear = (EditText) v.findViewById(R.id.ex_year);
        cvcNumber = (EditText) v.findViewById(R.id.cc_cvc);

        final Button button = (Button) v.findViewById(R.id.fill_wallet);

        creditCardFields = v.findViewById(R.id.credit_card_fields);
        storeCardView = v.findViewById(R.id.store_card_layout);
        storeCard = (CheckBox) v.findViewById(R.id.store_credit_card);
        useStoredCard = (CheckBox) v.findViewById(R.id.use_stored_card);
        selectScan = (CheckBox) v.findViewById(R.id.select_scan);
        scanButton = v.findViewById(R.id.scan_credit_card);
        storedCardView = v.findViewById(R.id.stored_card_layout);

        scanButton.setOnClickListener(this);
        selectScan.setOnClickListener(this);
        useStoredCard.setOnClickListener(this);
        button.setOnClickListener(this);

        // With an order, the amount shows the order price rounded for display and is locked, and
        // the button reads pay.
        if (getOrder() != null) {
            amount.setText(MyOrderUtils.roundNumber(getActivity(), getOrder().getPrice()));
            amount.setEnabled(false);
            button.setText(R.string.pay);
        }

        return v;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PaymentAnalyticsListener) {
            analyticsListener = (PaymentAnalyticsListener) activity;
            analyticsListener.logEvent("ORDER", "PAYMENT AGREED", "CREDITCARD");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            providerName = getArguments().getString(PaymentProvider.class.getSimpleName());
            setOrder((MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName()));
        }

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MyOrder myOrder = MyOrder.getInstance();

        transaction = (MOCreditCardTransaction) myOrder.newTransactionForProvider(providerName);
        // By this point onCreateView has run, so the views that getAlias shows or hides already
        // exist.
        getAlias(transaction);
    }

    @Override
    public void onClick(final View v) {
        // Stored-card mode unticks scan and hides the manual fields, the number and the store-card
        // option, so that no new alias is requested.
        if (v.getId() == R.id.stored_card_layout || v.getId() == R.id.use_stored_card) {
            selectScan.setChecked(false);
            useStoredCard.setChecked(true);
            creditCardFields.setVisibility(View.GONE);
            creditCardNumberTxt.setVisibility(View.GONE);
            storeCardView.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);

        } else if (v.getId() == R.id.scan_credit_card || v.getId() == R.id.select_scan) {
            // Scan mode unticks the stored card and opens the scanner. The manual fields appear
            // only after a successful scan result.
            selectScan.setChecked(true);
            useStoredCard.setChecked(false);
            scanCreditCard();

        } else if (useStoredCard.isChecked() && !TextUtils.isEmpty(storedCreditCard)) {
            // Paying with the stored card requires only an amount; the card fields may be empty.
            if (TextUtils.isEmpty(amount.getText().toString())) {
                showError(getString(R.string.amountrequired));
            } else {
                if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null) {
                    MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);

                } else {
                    startPayment();
                }
            }
        } else if (TextUtils.isEmpty(amount.getText().toString()) || TextUtils.isEmpty(creditCardNumberTxt.getText().toString()) || TextUtils.isEmpty(expirationMonth.getText().toString()) || TextUtils.isEmpty(expirationYear.getText().toString())
                || TextUtils.isEmpty(cvcNumber.getText().toString())) {
            // Manual or scanned payment requires the amount and all four card fields.
            showError(getString(R.string.lblrequiredfield));
        } else {
            if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null) {
                MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);

            } else {
                startPayment();
            }
        }
    }

    @Override
    protected void startPayment() {
        // In stored-card mode these fields may be empty, and they are still copied.
        transaction.setCreditcardCvc(cvcNumber.getText().toString());
        if (!TextUtils.isEmpty(expirationMonth.getText().toString())) {
            // The date is set only when a month is present, as month "/" year, so "07" and "25"
            // give "07/25".
            transaction.setCreditcardDate(new StringBuilder(expirationMonth.getText().toString()).append("/").append(expirationYear.getText().toString()).toString());
        }
        transaction.setCreditcardNumber(creditCardNumberTxt.getText().toString());

        // With an order, the price comes from the order; otherwise, the typed amount is parsed by
        // getLocaleAmount.
        if (order != null) {
            transaction.setPrice(getOrder().getPrice());
        } else {
            transaction.setPrice(MyOrderUtils.getLocaleAmount(amount.getText().toString()));
        }
        // Saving the alias follows the store-card checkbox, whose row is shown only after a
        // successful scan.
        transaction.setSaveAlias(storeCard.isChecked());

        performTransaction(transaction, true, new TransactionChangeListener() {
            @Override
            public void postPerformTransaction() {

                final Bundle arg = new Bundle();
                arg.putSerializable(MOTransaction.class.getName(), transaction);
                // The charge event is logged only for top-ups, that is, when there is no order.
                if (analyticsListener != null && getOrder() == null) {
                    analyticsListener.logEvent("CHARGE", "CREDITCARD", "CHARGE");
                }
                // getActivity() returns null once the fragment is detached, so in that case the
                // state change is skipped instead of throwing.
                if (getActivity() != null) {
                    ((OnFragmentStateChangeListener) getActivity()).onStateChange(MyOrderStateEnum.FINISH_TRANSACTION, false, arg);
                }
            }

        });
    }

    public void scanCreditCard() {
        final Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);

        scanIntent.putExtra("io.card.payment.appToken", MyOrderConstant.MYORDER_CARDIO_APP_TOKEN);
        // The scanner must capture expiry and CVV, skips the postal code, and still allows manual
        // entry.
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);
        startActivityForResult(scanIntent, MYORDER_SCAN_REQUEST_CODE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == MYORDER_SCAN_REQUEST_CODE) {
            // A scan result reveals the filled number and fields, hides the scan button and offers
            // the store-card option.
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                final CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
                creditCardNumberTxt.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.GONE);
                creditCardFields.setVisibility(View.VISIBLE);

                // Whitespace is stripped from the formatted number, so "1234 5678 9012 3456"
                // becomes "1234567890123456".
                creditCardNumberTxt.setText(scanResult.getFormattedCardNumber().replaceAll("\\s+", ""));
                creditCardNumberTxt.setBackgroundResource(R.drawable.spinner);

                creditCardNumberTxt.setCompoundDrawables(null, null, null, null);

                // Expiry month and year are written in the two-digit form a user types, so month 7
                // of 2025 shows as "07" and "25".
                expirationMonth.setText(String.format(Locale.US, "%02d", scanResult.expiryMonth));
                expirationYear.setText(String.format(Locale.US, "%02d", scanResult.expiryYear % 100));
                cvcNumber.setText(String.valueOf(scanResult.cvv));
                storeCardView.setVisibility(View.VISIBLE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                creditCardNumberTxt.setText("");
                expirationMonth.setText("");
                cvcNumber.setText("");
                expirationYear.setText("");
            }
        }
    }

    /**
     * The alias is loaded off the main thread. The progress dialog is shown before the load and
     * dismissed in onPostExecute on the UI thread.
     */
    public void getAlias(final MOCreditCardTransaction transaction) {
        showProgressDialog();
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(final Void... params) {
                // Any failure is treated as "no stored card"
                try {
                    return transaction.loadSavedAliasOnSuccess();
                } catch (MyOrderAPIException e) {
                } catch (final Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(final String result) {
                super.onPostExecute(result);
                dismissProgressDialog();
                // A non-empty alias shows the stored-card row, routes its clicks to onClick and
                // ticks the checkbox. setChecked does not fire the click listener, so the manual
                // fields stay visible until the user clicks.
                if (!TextUtils.isEmpty(result)) {
                    storedCreditCard = result;
                    storedCardView.setVisibility(View.VISIBLE);
                    storedCardView.setOnClickListener(MOCreditCardTransactionFragment.this);
                    useStoredCard.setChecked(true);
                } else {
                    storedCardView.setVisibility(View.GONE);
                }
            }

        }.execute();
    }
}
