/*
 * Runs payment steps on a MOTransaction in the background: confirming, placing an order or filling
 * a wallet, confirming an auto-recharge step, and saving Minitix for auto recharge. Each public
 * method checks the network, shows the shared progress dialog and calls the transaction off the UI
 * thread. Back on the UI thread it dismisses the dialog and routes the outcome. A SESSION_ERROR
 * sends the activity to the login state, success calls the given TransactionChangeListener or
 * presses back, and any other failure is shown as an error. The host activity must implement
 * OnFragmentStateChangeListener for the login redirect.
 */
package nl.mividex.lib.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOApiConnection;
import myorder.listeners.StartPaymentTransactionListener;
import myorder.paymentprovider.MOTransaction;

import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOTransactionFragment extends MyOrderFragment {

	/**
	 * Receives the sequence that starts a payment: it is stored as the order's external id, then
	 * startPayment runs. Nothing happens when there is no order or the sequence is empty.
	 */
	protected StartPaymentTransactionListener listener = new StartPaymentTransactionListener() {

		@Override
		public void startTransaction(String sequence) {

			if (getOrder() != null && !TextUtils.isEmpty(sequence)) {
				getOrder().setExternalOrderId(sequence);
				startPayment();
			}
		}
	};

    /**
     * Hook for subclasses; it is empty here, so a sequence from the listener has no further effect
     * unless a subclass overrides this.
     */
    protected void startPayment() {
    }

    /**
     * Without a network an error is shown and nothing runs. The background step returns null on
     * success or the exception message (its name when it has none) on failure. A
     * MyOrderAPIException is also kept so its error code can be checked on the UI thread.
     */
    public void confirmTransaction(final MOTransaction transaction, final TransactionChangeListener listener) {

        if (!isNetworkAvailable()) {
            showError(MOApiConnection
                    .getInternetNotAvailableMessage());
            return;
        }
        // Only one progress dialog exists at a time, so a second call while one is running reuses
        // it, and the first call to finish closes it.
        showProgressDialog();
        new AsyncTask<Void, Void, String>() {

            // Set only for a MyOrderAPIException, so only those failures can carry the
            // SESSION_ERROR code; other failures just produce a message.
            MyOrderAPIException excep;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    transaction.confirm();

                } catch (MyOrderAPIException e) {
                    excep = e;
                    return e.getMessage();
                } catch (Exception e) {
                    return MyOrderUtils.getErrorMessage(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                // The dialog is dismissed before the detached check, so it closes even when the
                // fragment has left its activity.
                dismissProgressDialog();
                // The fragment may be detached by the time the call finishes. Without an
                // activity there is nothing to show or leave.
                if (getActivity() == null) {
                    return;
                }
                // The code is compared without regard to case, so session_error also redirects.
                // The cast throws if the host does not implement OnFragmentStateChangeListener.
                // showHome false makes the login screen go back here after success instead of
                // moving on.
                if (this.excep != null && this.excep.getErrorCode() != null
                        && this.excep.getErrorCode().equalsIgnoreCase("SESSION_ERROR")) {
                    Bundle arg = new Bundle();
                    arg.putBoolean("showHome", false);
                    ((OnFragmentStateChangeListener) (getActivity())).onStateChange(MyOrderStateEnum.DO_LOGIN, true, arg);
                    return;
                }
                // An empty or null result means success. Here listener is the method parameter,
                // which shadows the field of the same name.
                if (TextUtils.isEmpty(result)) {
                    if (listener != null)
                        listener.postPerformTransaction();
                    else
                        getActivity().onBackPressed();
                } else if (getActivity() != null)
                    showError(result);
            }
        }.execute();
    }

    /**
     * Runs placeOrder or fillWallet, then optionally confirm, as one background call; a failure in
     * the first step skips the confirm.
     */
    public void performTransaction(final MOTransaction transaction, final boolean confirmTransaction, final TransactionChangeListener listener) {
        if (!isNetworkAvailable()) {
            showError(MOApiConnection.getInternetNotAvailableMessage());
            return;
        }
        showProgressDialog();
        new AsyncTask<Void, Void, String>() {

            MyOrderAPIException excep;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    // With an order set, the order is placed; without one, fillWallet runs
                    // instead.
                    if (getOrder() != null)
                        transaction.placeOrder(getOrder());
                    else
                        transaction.fillWallet();

                    // Confirmation is optional here, unlike confirmTransaction, which always
                    // confirms.
                    if (confirmTransaction)
                        transaction.confirm();
                } catch (MyOrderAPIException e) {
                    excep = e;
                    return e.getMessage();
                } catch (Exception e) {
                    return MyOrderUtils.getErrorMessage(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                if (this.excep != null && this.excep.getErrorCode() != null
                        && this.excep.getErrorCode().equalsIgnoreCase("SESSION_ERROR")) {
                    Bundle arg = new Bundle();
                    arg.putBoolean("showHome", false);
                    ((OnFragmentStateChangeListener) (getActivity())).onStateChange(MyOrderStateEnum.DO_LOGIN, true, arg);
                    return;
                }
                if (TextUtils.isEmpty(result)) {
                    // Without a listener, back is pressed only when the transaction was also
                    // confirmed; an unconfirmed success leaves the screen as it is.
                    if (listener != null)
                        listener.postPerformTransaction();
                    else if (confirmTransaction)
                        getActivity().onBackPressed();
                } else if (getActivity() != null)
                    showError(result);
            }
        }.execute();
    }

    /**
     * Same network check, dialog and result routing as confirmTransaction; only the background
     * call differs.
     */
    public void confirmTransactionForAutoRecharge(
            final MOTransaction transaction,
            final TransactionChangeListener listener) {

        if (!isNetworkAvailable()) {
            showError(MOApiConnection
                    .getInternetNotAvailableMessage());
            return;
        }
        showProgressDialog();
        new AsyncTask<Void, Void, String>() {

            MyOrderAPIException excep;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    transaction.confirmAutoRechargeStep(false);

                } catch (MyOrderAPIException e) {
                    excep = e;
                    return e.getMessage();
                } catch (Exception e) {
                    return MyOrderUtils.getErrorMessage(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                if (this.excep != null && this.excep.getErrorCode() != null
                        && this.excep.getErrorCode().equalsIgnoreCase("SESSION_ERROR")) {
                    Bundle arg = new Bundle();
                    arg.putBoolean("showHome", false);
                    ((OnFragmentStateChangeListener) (getActivity())).onStateChange(MyOrderStateEnum.DO_LOGIN, true, arg);
                    return;
                }
                if (TextUtils.isEmpty(result)) {
                    if (listener != null)
                        listener.postPerformTransaction();
                    else
                        getActivity().onBackPressed();
                } else if (getActivity() != null)
                    showError(result);
            }
        }.execute();
    }

    /**
     * Same flow as confirmTransaction with saveMinitix as the background call; success without a
     * listener presses back.
     */
    public void saveMinitixForAutoRecharge(final MOTransaction transaction, final TransactionChangeListener listener) {
        if (!isNetworkAvailable()) {
            showError(MOApiConnection
                    .getInternetNotAvailableMessage());
            return;
        }
        showProgressDialog();
        new AsyncTask<Void, Void, String>() {

            MyOrderAPIException excep;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    transaction.saveMinitix();
                } catch (MyOrderAPIException e) {
                    excep = e;
                    return e.getMessage();
                } catch (Exception e) {
                    return MyOrderUtils.getErrorMessage(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                dismissProgressDialog();
                if (getActivity() == null) {
                    return;
                }
                if (this.excep != null && this.excep.getErrorCode() != null
                        && this.excep.getErrorCode().equalsIgnoreCase("SESSION_ERROR")) {
                    Bundle arg = new Bundle();
                    arg.putBoolean("showHome", false);
                    ((OnFragmentStateChangeListener) (getActivity())).onStateChange(MyOrderStateEnum.DO_LOGIN, true, arg);
                    return;
                }
                if (TextUtils.isEmpty(result)) {
                    if (listener != null)
                        listener.postPerformTransaction();
                    else
                        getActivity().onBackPressed();
                } else if (getActivity() != null)
                    showError(result);
            }
        }.execute();
    }

    /**
     * Called on the UI thread after a step succeeds, in place of the default back press.
     */
    public interface TransactionChangeListener {
        void postPerformTransaction();
    }
}
