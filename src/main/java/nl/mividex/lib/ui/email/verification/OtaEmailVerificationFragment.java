/*
 * Validates the typed e-mail address, then calls MyOrder.sendEmailVerification on a background
 * thread to have a code mailed to it. Success moves to EMAIL_CONFIRM without adding to the back
 * stack. Failure shows the returned message and keeps the form filled for another try. A progress
 * dialog covers the request.
 */
package nl.mividex.lib.ui.email.verification;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import myorder.MyOrder;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

/**
 * Asks for the e-mail address the OTA and auto-recharge screens need, and has a code sent to it.
 */
public class OtaEmailVerificationFragment extends MyOrderFragment implements View.OnClickListener {

	private EditText email;
	private OnFragmentStateChangeListener mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.email_verification_fragment, container, false);
		getActivity().setTitle(R.string.email);
		email = (EditText) v.findViewById(R.id.email);
		v.findViewById(R.id.confirm).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// The address is trimmed so spaces around an otherwise valid address still pass
		// isValidEmail; HelpersTest shows a space inside the address fails.
		final String address = email.getText().toString().trim();
		if (!MyOrderUtils.isValidEmail(address)) {
			showError(getString(R.string.emailnotvalid));
			return;
		}
		showProgressDialog();
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					MyOrder.getInstance().sendEmailVerification(address);
				} catch (Exception e) {
					// Exceptions are turned into display text instead of being thrown, so the
					// dialog is always dismissed in onPostExecute.
					return MyOrderUtils.getErrorMessage(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissProgressDialog();
				// A null or empty result counts as sent.
				if (TextUtils.isEmpty(result)) {
					mCallback.onStateChange(MyOrderStateEnum.EMAIL_CONFIRM, false, null);
				} else {
					showError(result);
				}
			}
		}.execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnFragmentStateChangeListener) {
			mCallback = (OnFragmentStateChangeListener) activity;
			return;
		}
		throw new ClassCastException(activity.toString()
				+ " must implement OnFragmentStateChangeListener");
	}
}
