/*
 * Reads the code typed on the confirmation screen and rejects an empty one locally. It then calls
 * MyOrder.confirmEmailVerification off the main thread. The result comes back as a string: empty
 * means success and moves to OTA_EMAIL_VERIFICATION_COMPLETED, while any other text is shown as an
 * error and the user stays to retry. A progress dialog covers the call and is dismissed before
 * either outcome.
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
 * Takes the code mailed to the user; once the SDK confirms it, the account's e-mail is verified.
 */
public class OtaConfirmEmailVerificationFragment extends MyOrderFragment implements View.OnClickListener {

	private EditText confirmationCode;
	private OnFragmentStateChangeListener mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ota_confirmation_fragment, container, false);
		getActivity().setTitle(R.string.emailcodemessage);
		confirmationCode = (EditText) v.findViewById(R.id.confirmation_code);
		v.findViewById(R.id.confirm).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// The code is read on the main thread and captured as final, so the background thread
		// never touches the EditText.
		final String code = confirmationCode.getText().toString();
		if (TextUtils.isEmpty(code)) {
			showError(getString(R.string.msg_fill_confirmation_code));
			return;
		}
		showProgressDialog();
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					MyOrder.getInstance().confirmEmailVerification(code);
				} catch (Exception e) {
					// Any exception becomes its display message, so doInBackground never throws
					// and onPostExecute always runs to close the dialog.
					return MyOrderUtils.getErrorMessage(e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				dismissProgressDialog();
				// isEmpty treats both null and an empty message as success.
				if (TextUtils.isEmpty(result)) {
					// This state change sends no arguments and is not added to the back stack.
					mCallback.onStateChange(MyOrderStateEnum.OTA_EMAIL_VERIFICATION_COMPLETED, false, null);
				} else {
					showError(result);
				}
			}
		}.execute();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// mCallback is set here, before any click can reach onClick.
		if (activity instanceof OnFragmentStateChangeListener) {
			mCallback = (OnFragmentStateChangeListener) activity;
			return;
		}
		throw new ClassCastException(activity.toString()
				+ " must implement OnFragmentStateChangeListener");
	}
}
