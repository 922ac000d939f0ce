/*
 * Collects a twelve-character charge code typed across three fields and pays with it through the
 * provider's card transaction. onCreate reads the provider name and optional order from the
 * arguments and creates the transaction. onCreateView wires the three fields so that each edit
 * moves focus and re-checks the total length, and the button is enabled only when that length is
 * exactly 12. A click either hands off to the verify-payment listener, when both that listener and
 * an order exist, or calls startPayment directly. startPayment puts the joined code on the
 * transaction, performs it, and then tells the host activity the transaction finished.
 */
package nl.mividex.lib.ui.providers;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import myorder.MyOrder;
import myorder.order.MOOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.card.MOCardTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * The host activity must implement OnFragmentStateChangeListener, because postPerformTransaction
 * casts getActivity() to it without a check.
 */
public class MOCardTransactionFragment extends MOTransactionFragment implements View.OnClickListener {

    /**
     * Created once in onCreate and reused by every startPayment, so a repeated attempt overwrites
     * the code on the same object.
     */
    private MOCardTransaction transaction;

    /**
     * The three parts of the code, joined in field order by getVerificationCode.
     */
    private TextView code1;
    private TextView code2;
    private TextView code3;
    private Button button;

    /**
     * Stays null when there are no arguments, and is still passed to newTransactionForProvider in
     * that case.
     */
    private String providerName;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.card_fragment, container, false);

        code1 = (EditText) v.findViewById(R.id.charge_code1);
        code2 = (TextView) v.findViewById(R.id.charge_code2);
        code3 = (TextView) v.findViewById(R.id.charge_code3);

        getActivity().setTitle(R.string.card);

        button = (Button) v.findViewById(R.id.fill_wallet);
        button.setOnClickListener(this);
        // The button starts disabled and only validateVerificationCode enables it, once the three
        // fields together hold 12 characters.
        button.setEnabled(false);

        // With an order the fragment pays for it, so the label becomes pay and the info text is
        // hidden; without one, the layout's own label and text remain.
        if (getOrder() != null) {
            button.setText(R.string.pay);
            v.findViewById(R.id.infotext).setVisibility(View.GONE);
        }

        code1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Reaching 4 characters moves focus to the next field. Emptying a field keeps or
                // returns focus to the earlier field. Every change re-checks the full code.
                if (code1.getText().toString().length() == 4) {
                    code2.requestFocus();
                } else if (code1.getText().toString().length() == 0) {
                    code1.requestFocus();
                }
                validateVerificationCode();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        code2.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Emptying the second field sends focus back to the first field, not to itself.
                if (code2.getText().toString().length() == 4) {
                    code3.requestFocus();
                } else if (code2.getText().toString().length() == 0) {
                    code1.requestFocus();
                }
                validateVerificationCode();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        code3.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // The third field has no field after it, so only emptying it moves focus, back to
                // the second field.
                if (code3.getText().toString().length() == 0) {
                    code2.requestFocus();
                }
                validateVerificationCode();
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        return v;
    }

    /**
     * Only the combined length is checked, not the split between fields: 4 + 4 + 4 enables the
     * button, and any 11-character total disables it.
     */
    private void validateVerificationCode() {
        if (getVerificationCode().length() == 12) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument keys are the simple class names, so a caller must store the values
            // under the same PaymentProvider and MOOrder names.
            providerName = getArguments().getString(PaymentProvider.class.getSimpleName());
            setOrder((MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName()));
        }
        // The result is cast to MOCardTransaction, so the named provider must produce a card
        // transaction or this throws ClassCastException.
        transaction = (MOCardTransaction) MyOrder.getInstance().newTransactionForProvider(providerName);
    }

    @Override
    public void onClick(final View v) {
        // Each field must be non-empty, on top of the 12-character rule that governs whether the
        // button is enabled.
        if (TextUtils.isEmpty(code1.getText().toString()) || TextUtils.isEmpty(code2.getText().toString()) || TextUtils.isEmpty(code3.getText().toString())) {
            showError(getResources().getString(R.string.charge_code_missing));
        } else {
            // With a verify listener and an order, startPayment is not called here; the inherited
            // listener is handed to verifyOrder instead.
            if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null) {
                MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);

            } else {
                startPayment();
            }
        }
    }

    /**
     * Concatenates with no separators, so "ABCD", "EFGH" and "IJKL" give "ABCDEFGHIJKL".
     */
    private String getVerificationCode() {
        final StringBuilder verificationCode = new StringBuilder();
        verificationCode.append(code1.getText().toString());
        verificationCode.append(code2.getText().toString());
        verificationCode.append(code3.getText().toString());
        return verificationCode.toString();
    }

    @Override
    protected void startPayment() {
        transaction.setCode(getVerificationCode());

        performTransaction(transaction, true, new TransactionChangeListener() {
            @Override
            public void postPerformTransaction() {

                final Bundle arg = new Bundle();
                // The result bundle is keyed by the full class name of MOTransaction, unlike the
                // simple names used for the arguments.
                arg.putSerializable(MOTransaction.class.getName(), transaction);
                // The charge event is logged only for wallet top-ups, that is, when there is no
                // order.
                if (analyticsListener != null && getOrder() == null) {
                    analyticsListener.logEvent("CHARGE", "CHARGECARD", "CHARGE");
                }
                ((OnFragmentStateChangeListener) getActivity()).onStateChange(MyOrderStateEnum.FINISH_TRANSACTION, false, arg);
            }

        });
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, analyticsListener stays as it was and
        // no payment-agreed event is logged.
        if (activity instanceof PaymentAnalyticsListener) {
            analyticsListener = (PaymentAnalyticsListener) activity;
            analyticsListener.logEvent("ORDER", "PAYMENT AGREED", "CARD");
        }
    }

}
