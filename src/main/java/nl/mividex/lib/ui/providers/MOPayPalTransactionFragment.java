/*
 * Runs the PayPal payment screen: onCreate reads the provider name and order from the arguments,
 * and onActivityCreated creates the transaction once and starts the payment at once, either
 * directly or through the registered verify-payment listener. Starting the payment performs the
 * transaction and then opens its issuer URL in an external viewer. When the fragment resumes with
 * the transaction Confirmed or Finished, it either reports completion straight away or checks the
 * PayPal status on a background task. On success it reports FINISH_TRANSACTION to the host
 * activity; on failure it shows an error and goes back.
 */
package nl.mividex.lib.ui.providers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import myorder.MyOrder;
import myorder.order.MOOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.paypal.MOPayPalTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOPayPalTransactionFragment extends MOTransactionFragment implements View.OnClickListener {

    private OnFragmentStateChangeListener mCallback;

    private String providerName;

    private MOPayPalTransaction transaction;

    private TextView amount;

    /**
     * Set through setCallbackFromPaypal; when true, onResume reports completion without a status
     * check and clears the flag, so the shortcut applies to one resume only.
     */
    private boolean callbackFromPaypal;

    /**
     * Fetches the PayPal status off the main thread; doInBackground yields the status map's
     * "Description" value, null when no map comes back, or an error message when the call throws.
     */
    public class CheckPayPalStatusAsyncTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            // A null result or "COMPLETED" in any case counts as success; any other string is a
            // failure, e.g. "failure" picks transactionfailed, while an unmatched text keeps
            // datanotaccepted.
            if (result != null && !("COMPLETED".equalsIgnoreCase(result.toString()))) {
                String message = getResources().getString(R.string.datanotaccepted);
                if ("CANCELATION".equalsIgnoreCase(result.toString())) {
                    message = getResources().getString(R.string.transactioncancelled);
                } else if ("FAILURE".equalsIgnoreCase(result.toString())) {
                    message = getResources().getString(R.string.transactionfailed);
                } else if ("EXPIRATION".equalsIgnoreCase(result.toString())) {
                    message = getResources().getString(R.string.transactionexpired);
                }
                showError(message);
                // After the error is shown, the screen is left by a simulated back press.
                getActivity().onBackPressed();
            } else {
                Bundle arg = new Bundle();
                // The transaction is keyed by MOTransaction's full class name, so the receiver
                // must read it with that same key.
                arg.putSerializable(MOTransaction.class.getName(), transaction);
                mCallback.onStateChange(MyOrderStateEnum.FINISH_TRANSACTION, false, arg);
            }
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                Map<String, Object> param = transaction.getPayPalStatus();
                if (param == null) {
                    return null;
                } else {
                    return param.get("Description");
                }
            } catch (Exception e) {
                // The error text becomes the result, so onPostExecute treats it as a failure and
                // shows the generic not-accepted message unless it matches one of the status
                // words.
                return MyOrderUtils.getErrorMessage(e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.ideal_fragment, container, false);
        amount = (EditText) v.findViewById(R.id.amount);
        // The shared ideal_fragment layout is reused, with its spinner hidden because PayPal needs
        // no selection.
        v.findViewById(R.id.spinner).setVisibility(View.GONE);
        getActivity().setTitle(R.string.paypal);
        Button button = (Button) v.findViewById(R.id.fill_wallet);
        button.setOnClickListener(this);

        // With an order, the amount is fixed to the order price and made read-only, and the button
        // reads pay; without one the field stays editable.
        if (getOrder() != null) {
            amount.setText(MyOrderUtils.roundNumber(getActivity(), getOrder().getPrice()));
            amount.setEnabled(false);
            button.setText(R.string.pay);
        }

        return v;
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
    public void onClick(View v) {
        // A registered verify-payment listener gets the order checked first through the inherited
        // listener; without it, or without an order, payment starts directly.
        if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null)
            MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
        else
            startPayment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a Confirmed or Finished transaction is acted on; with any other status the screen
        // is left as it is.
        if (transaction.getStatus() != MOTransaction.MOTransactionStatus.Confirmed && transaction.getStatus() != MOTransaction.MOTransactionStatus.Finished) {
            return;
        }

        if (isCallbackFromPaypal()) {
            setCallbackFromPaypal(false);
            Bundle arg = new Bundle();
            arg.putSerializable(MOTransaction.class.getName(), transaction);
            mCallback.onStateChange(MyOrderStateEnum.FINISH_TRANSACTION, false, arg);
        } else
            new CheckPayPalStatusAsyncTask().execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The transaction is created only when none exists yet, so a second call keeps the same
        // one.
        if (transaction == null)
            transaction = (MOPayPalTransaction) MyOrder.getInstance().newTransactionForProvider(providerName);

        // Payment starts automatically once the activity exists, before any button press.
        if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null)
            MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
        else
            startPayment();
    }

    @Override
    protected void startPayment() {
        // The price is copied onto the transaction only when an order is present.
        if (order != null) {
            transaction.setPrice(getOrder().getPrice());
        }
        // Once the transaction has been performed, postPerformTransaction opens the issuer URL
        // with ACTION_VIEW so the user pays outside the app; onResume runs when the user comes
        // back.
        performTransaction(transaction, true, new TransactionChangeListener() {
            @Override
            public void postPerformTransaction() {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(transaction.getIssuerUrl()));
                startActivity(i);
            }
        });
    }

    public boolean isCallbackFromPaypal() {
        return callbackFromPaypal;
    }

    public void setCallbackFromPaypal(boolean callbackFromPaypal) {
        this.callbackFromPaypal = callbackFromPaypal;
    }
}
