/*
 * Collects a phone number and acceptance of the terms, then registers the number, both for new
 * users and in forgot-password mode. onClick stores the number in MyOrder and starts
 * UserExistAsyncTask, whose onPostExecute either starts RegisterAsyncTask at once or first asks
 * the user through a yes/cancel dialog. A successful registration moves the host activity to the
 * confirm-registration state. The progress dialog opened in onClick stays up across both tasks and
 * is dismissed when the question dialog appears or when registration finishes.
 */
package nl.mividex.lib.ui.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import myorder.MyOrder;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class RegisterFragment extends MOTransactionFragment implements View.OnClickListener {

	/**
	 * Returns null on success or the error message from MyOrderUtils; an empty result advances to
	 * the confirmation screen.
	 */
	public class RegisterAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if (TextUtils.isEmpty(result)) {
				mCallback.onStateChange(MyOrderStateEnum.CONFIRM_REGISTRATION,
						false, null);
			} else {
				showError(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			String errorMsg = null;
			try {
				MyOrder.getInstance().register();
			} catch (Exception e) {
				errorMsg = MyOrderUtils.getErrorMessage(e);
			}
			return errorMsg;
		}

	}

	/**
	 * The result is a non-null marker string when the user exists and null otherwise; callers only
	 * test it for emptiness, never its text.
	 */
	public class UserExistAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			// check if user already exist or not
			if (MyOrder.getInstance().userExist()) {
				return "User exists";
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Forgot-password mode expects an existing user, so existing means register at once
			// and missing means ask first; normal mode is the reverse.
			if (isForgetPassword) {
				if(!TextUtils.isEmpty(result)){
					RegisterAsyncTask task = new RegisterAsyncTask();
					task.execute();
				}else{
					// The progress dialog is closed here because the question dialog waits for the
					// user; the yes button reopens it.
					dismissProgressDialog();
					showUserAlreadyExistDialog(getActivity().getString(
							R.string.usernotexist));
				}
			} else {
				if (!TextUtils.isEmpty(result)) {
					dismissProgressDialog();
					showUserAlreadyExistDialog(getActivity().getString(
							R.string.useralreadyexits));
				} else {
					RegisterAsyncTask task = new RegisterAsyncTask();
					task.execute();
				}
			}
		}

	}

	private Button registerBtn;
	private EditText phoneNumber;
	private OnFragmentStateChangeListener mCallback;
	private boolean isForgetPassword;
	
	private CheckBox termsConditionCheckbox;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.mo_register_fragment, container,
				false);

		registerBtn = (Button) v.findViewById(R.id.register);
		registerBtn.setOnClickListener(this);

		phoneNumber = (EditText) v.findViewById(R.id.phone_number);
		// Prefills the field with the number MyOrder already holds.
		if (!TextUtils.isEmpty(MyOrder.getInstance().getPhoneNumber())) {
			phoneNumber.setText(MyOrder.getInstance().getPhoneNumber());
		}
		
		TextView terms = (TextView) v.findViewById(R.id.terms_condtionText);
		termsConditionCheckbox = (CheckBox) v.findViewById(R.id.terms_conditions);
		// LinkMovementMethod makes links inside the terms text tappable.
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		
		Bundle args = getArguments();
		// Without arguments isForgetPassword keeps its default false.
		if(args != null){
			isForgetPassword = args.getBoolean(MyOrderConstant.IS_FORGOTPASSWORD,false);
		}
		
		if(isForgetPassword){
			// Only the label changes here; the forgot-password flow itself is chosen in
			// UserExistAsyncTask.
			registerBtn.setText(R.string.next);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
	   // The terms checkbox is the only check before the request; the phone number is not
	   // validated here.
	   if(!termsConditionCheckbox.isChecked()){
		   showError(getString(R.string.accepttermsconditions));
		}
		else{

			// Both tasks call MyOrder without arguments, so the number is set on the shared
			// instance before they start.
			MyOrder.getInstance().setPhoneNumber(
					phoneNumber.getText().toString());
			showProgressDialog();
			UserExistAsyncTask userExistAsyncTask = new UserExistAsyncTask();
			userExistAsyncTask.execute();
		}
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
				analyticsListener.logScreenName("PHONE NUMBER");
			}

		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentStateChangeListener");
		}
	}
	
	/**
	 * The yes button runs registration in either mode and reopens the progress dialog; cancel only
	 * closes the dialog and leaves the user on this screen.
	 */
	private AlertDialog showUserAlreadyExistDialog(String errorMsg) {
		AlertDialog userExistDialog = new AlertDialog.Builder(getActivity()).setMessage(errorMsg)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						showProgressDialog();
						RegisterAsyncTask registrationAsyncTask = new RegisterAsyncTask();
						registrationAsyncTask.execute();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create();
		userExistDialog.show();

		return userExistDialog;
	}

}
