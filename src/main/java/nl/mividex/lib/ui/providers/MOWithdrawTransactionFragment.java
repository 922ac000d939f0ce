/*
 * Runs the withdrawal screen: it takes an amount, checks that the field is not empty, sets the
 * amount on a withdraw transaction and performs it, then asks the host activity to switch to
 * WITHDRAW_CONFIRM. The provider name and order come from the arguments in onCreate, and the
 * transaction is created in onActivityCreated. startPayment does nothing, so only the OK button
 * starts a withdrawal.
 */
package nl.mividex.lib.ui.providers;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import myorder.MyOrder;
import myorder.order.MOOrder;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.withdraw.MOWithdrawTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOWithdrawTransactionFragment extends MOTransactionFragment implements View.OnClickListener {

    private OnFragmentStateChangeListener mCallback;

    private String providerName;

    private MOWithdrawTransaction transaction;

    private EditText amountView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.withdraw_fragment, container, false);
        getActivity().setTitle(R.string.withdraw);

        amountView = (EditText) view.findViewById(R.id.amountView);
        view.findViewById(R.id.okButton).setOnClickListener(this);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Keys are the simple class names of PaymentProvider and MOOrder, so whoever builds
            // the arguments must use the same keys.
            providerName = getArguments().getString(PaymentProvider.class.getSimpleName());
            setOrder((MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The transaction is created only when none exists yet, so a second call keeps the same
        // one.
        if (transaction == null)
            transaction = (MOWithdrawTransaction) MyOrder.getInstance().newTransactionForProvider(providerName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnFragmentStateChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the OK button is handled; a failed check stops before any transaction is made.
        if (v.getId() == R.id.okButton) {
            if (!validateWithdrawDetail())
                return;

            // Start a transaction
            startWithdrawProcess();
        }
    }

    @Override
    protected void startPayment() {
    }

    private void startWithdrawProcess() {
        // The typed text goes straight to getAmount, since validation only rejects an empty field.
        transaction.setAmount(MyOrderUtils.getAmount(amountView.getText().toString()));

        performTransaction(transaction, false, new TransactionChangeListener() {
            @Override
            public void postPerformTransaction() {
                // No bundle is passed, so the confirm step gets no transaction from here.
                mCallback.onStateChange(MyOrderStateEnum.WITHDRAW_CONFIRM, false, null);
            }
        });
    }

    private boolean validateWithdrawDetail() {
        // Whitespace-only input passes this check, since isEmpty does not trim.
        if (TextUtils.isEmpty(amountView.getText())) {
            showError(getString(R.string.amountrequired));
            return false;
        }
        return true;
    }
}
