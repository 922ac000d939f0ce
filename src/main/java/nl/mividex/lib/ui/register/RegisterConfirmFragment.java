/*
 * Shows a screen where the user enters the confirmation code sent to the stored phone number and a
 * new password, then verifies the registration and logs in on a background task. onClick checks
 * the network and the two fields, opens a progress dialog and starts ConfirmAsyncTask. The task
 * returns an empty result on success, which moves the host activity to the registration-finish
 * state, or an error message that is shown to the user. onAttach requires the host activity to
 * implement OnFragmentStateChangeListener, because the task's success path calls it.
 */
package nl.mividex.lib.ui.register;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import myorder.MyOrder;
import myorder.http.utils.MOApiConnection;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.ui.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class RegisterConfirmFragment extends MyOrderFragment implements
		View.OnClickListener {

	/**
	 * Returns null on success or a readable error message; the server calls run off the main
	 * thread and the result is handled back on it.
	 */
	public class ConfirmAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			// TextUtils.isEmpty treats the null that doInBackground returns on success as success.
			if (TextUtils.isEmpty(result)) {
				mCallback.onStateChange(
						MyOrderStateEnum.REGISTRATION_FINISH, false, null);
			} else {
				showError(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String errorMsg = null;
			try {
				// Verification must pass before login runs, because any exception skips the login
				// and becomes the returned error text.
				MyOrder.getInstance().verifyRegistration(
						confirmationCode.getText().toString(),
						newPassword.getText().toString());
				// The login uses the password just typed, so a successful verification leaves the
				// user signed in with it.
				MyOrder.getInstance().login(newPassword.getText().toString(),
						false);
			} catch (Exception e) {
				errorMsg = MyOrderUtils.getErrorMessage(e);
			}
			return errorMsg;
		}

	}

	private EditText confirmationCode;
	private EditText newPassword;

	private OnFragmentStateChangeListener mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.register_confirm_fragment,
				container, false);

		v.findViewById(R.id.confirm).setOnClickListener(this);

		confirmationCode = (EditText) v.findViewById(R.id.confirmation_code);

		newPassword = (EditText) v.findViewById(R.id.password);

		TextView tv = (TextView) v.findViewById(R.id.info_text);
		// The message template receives the phone number held by MyOrder, which RegisterFragment
		// stores before registering.
		tv.setText(getString(R.string.confirmationcodemessage, MyOrder
				.getInstance().getPhoneNumber()));
		return v;
	}

	@Override
	public void onClick(View v) {
		if (!isNetworkAvailable()) {
			showError(MOApiConnection.getInternetNotAvailableMessage());
			return;
		}

		// Returns an empty string when both fields are filled, otherwise a single "not filled in"
		// message.
		String returnValue = validateRegisterData();

		if (!TextUtils.isEmpty(returnValue)) {
			showError(returnValue);
		} else {
			showProgressDialog();
			ConfirmAsyncTask confirmTask = new ConfirmAsyncTask();
			confirmTask.execute();
		}
	}

	/**
	 * Password is checked before the code, so with both fields empty only the password message is
	 * returned; an empty builder means valid.
	 */
	private String validateRegisterData() {
		StringBuilder builder = new StringBuilder();
		if (TextUtils.isEmpty(newPassword.getText().toString())) {
			builder.append(getString(R.string.notfilledin,
					getString(R.string.password)));
		} else if (TextUtils.isEmpty(confirmationCode.getText().toString())) {
			builder.append(getString(R.string.notfilledin,
					getString(R.string.confirmationcode)));
		}
		return builder.toString();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		if (activity instanceof OnFragmentStateChangeListener) {
			mCallback = (OnFragmentStateChangeListener) activity;
			if (activity instanceof PaymentAnalyticsListener) {
				analyticsListener = (PaymentAnalyticsListener) activity;
				analyticsListener.logScreenName("VERIFICATION");
			}

		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentStateChangeListener");
		}
	}

}
