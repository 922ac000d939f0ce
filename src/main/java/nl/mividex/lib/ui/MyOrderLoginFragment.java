/*
 * Login screen: it takes a phone number and password, logs in and refreshes the balance in the
 * background, then either reports LOGIN_DONE to the activity or goes back. The showHome argument
 * chooses between the two, and the reset password link moves the flow to registration in
 * forgot-password mode. The host activity must implement OnFragmentStateChangeListener, and
 * analytics are logged only if it also implements PaymentAnalyticsListener.
 */
package nl.mividex.lib.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import myorder.MyOrder;
import myorder.http.utils.MOApiConnection;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MyOrderLoginFragment extends MyOrderFragment implements
        View.OnClickListener {

    private EditText phoneNumber, password;
    private CheckBox rememberButton;
    private Button loginButton;
    private OnFragmentStateChangeListener mCallback;

    /**
     * Takes the password as its only parameter and returns null on success or an error message; it
     * closes the progress dialog that onClick opened.
     */
    public class LoginAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            // Detached, as after a rotation: the screen that takes the result is gone.
            if (getActivity() == null) {
                return;
            }
            if (TextUtils.isEmpty(result)) {
                // showHome true reports LOGIN_DONE without adding to the back stack; false returns
                // to the screen that sent the user here, as the transaction fragment does after a
                // session error.
                if (showHome) {
                    mCallback.onStateChange(MyOrderStateEnum.LOGIN_DONE, false, getArguments());
                } else
                    getActivity().onBackPressed();
            } else
                showError(result);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A null password selects the no-argument login; onClick always passes a string,
                // even an empty one.
                if (params[0] == null)
                    MyOrder.getInstance().login();
                else
                    MyOrder.getInstance().login(params[0], rememberButton.isChecked());
                // The balance refresh is inside the same try, so a failure there is reported like
                // a login error.
                MyOrder.getInstance().updateBalance();
            } catch (Exception e) {
                return MyOrderUtils.getErrorMessage(e);
            }
            return null;

        }
    }

    /**
     * Stays true when there are no arguments or no showHome key.
     */
    private boolean showHome = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.mo_login_fragment, container, false);
        loginButton = (Button) v.findViewById(R.id.login_btn_login);
        loginButton.setOnClickListener(this);
        phoneNumber = (EditText) v.findViewById(R.id.phone_number);
        phoneNumber.setText(MyOrder.getInstance().getPhoneNumber());

        password = (EditText) v.findViewById(R.id.pass_field);
        rememberButton = (CheckBox) v.findViewById(R.id.store_password);

        v.findViewById(R.id.reset_password).setOnClickListener(this);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            showHome = getArguments().getBoolean("showHome", true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == loginButton.getId()) {
            if (!isNetworkAvailable()) {
                showError(MOApiConnection.getInternetNotAvailableMessage());
                return;
            }

            // The number is stored before the task runs, even if login then fails.
            MyOrder.getInstance().setPhoneNumber(
                    phoneNumber.getText().toString());
            showProgressDialog();
            new LoginAsyncTask().execute(password.getText().toString());

        } else {
            // The flag goes into this fragment's own arguments bundle, which is passed on; without
            // arguments, null is passed and no flag is set.
            if (getArguments() != null)
                getArguments().putBoolean(MyOrderConstant.IS_FORGOTPASSWORD, true);
            mCallback.onStateChange(MyOrderStateEnum.REGISTRATION, true, getArguments());
        }

    }


    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.login);
    }

    @Override
public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof OnFragmentStateChangeListener) {
        mCallback = (OnFragmentStateChangeListener) activity;
        if (activity instanceof PaymentAnalyticsListener) {
            analyticsListener = (PaymentAnalyticsListener) activity;

            // Logged on every attach.
            analyticsListener.logScreenName("LOGIN");
        }
        return;
    }
    throw new ClassCastException(activity.toString()
            + " must implement OnFragmentStateChangeListener");
}

}
