/*
 * Base fragment for the payment screens. It owns one progress dialog, the current order, keyboard
 * hiding, network checks and message display. Messages go to the activity when it implements
 * MONotificationHandler and otherwise appear as short toasts; nothing is shown once the fragment
 * is detached. Subclasses run their background calls between showProgressDialog and
 * dismissProgressDialog.
 */
package nl.mividex.lib.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import myorder.order.MOOrder;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.MONotificationHandler;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.utils.MyOrderUtils;

public class MyOrderFragment extends Fragment {

    /**
     * At most one dialog exists; null means none is showing.
     */
    private CustomDialog progressDialog;
    private InputMethodManager inputMethodManager;
    protected PaymentAnalyticsListener analyticsListener;


    public void showProgressDialog() {
        // Calls are not counted: a second show while a dialog is open does nothing, and a single
        // dismiss closes it.
        if (progressDialog == null) {
            progressDialog = new CustomDialog(getActivity(), getResources().getString(R.string.loading));
            hideSoftInput();
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Cleared so the next showProgressDialog builds a new dialog.
            progressDialog = null;
        }
    }

    /**
     * Null means no order; MOTransactionFragment then fills the wallet instead of placing an
     * order.
     */
    protected MOOrder order;

    public MOOrder getOrder() {
        return order;
    }

    public void setOrder(MOOrder order) {
        this.order = order;
    }

    /**
     * Hides softkeyboard
     */
    protected void hideSoftInput() {
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            // The manager is looked up once and cached for later calls.
            if (this.inputMethodManager == null) {
                this.inputMethodManager = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
            }
            // With no focused view there is no window token, so nothing is hidden.
            if (view != null)
                this.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void onStop() {
        super.onStop();
        hideSoftInput();
    }


    public void showError(String errMessage) {
        if (getActivity() instanceof MONotificationHandler) {
            ((MONotificationHandler) getActivity()).onError(errMessage);
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), errMessage, Toast.LENGTH_SHORT).show();
        }
    }

    public void autoBackPressed() {
        // Throws if the fragment is detached, since getActivity() is then null.
        getActivity().onBackPressed();
    }

    public void showNotification(String message) {
        if (getActivity() instanceof MONotificationHandler) {
            ((MONotificationHandler) getActivity()).onNotification(message);
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showWarrning(String message) {
        if (getActivity() instanceof MONotificationHandler) {
            ((MONotificationHandler) getActivity()).onWarrning(message);
        } else if (getActivity() != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void onResume() {
        super.onResume();
        // Fonts are applied again to the fragment's view tree on each resume.
        MyOrderUtils.applyFonts(getView(), getActivity());
    }

    public boolean isNetworkAvailable() {
        // Needs an attached activity. A network that is still connecting counts as available and
        // passes the check.
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

}
