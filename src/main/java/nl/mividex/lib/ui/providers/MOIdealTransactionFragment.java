/*
 * Runs an iDEAL payment screen that shows an amount, loads the banks (issuers) into a spinner and
 * pays through the chosen bank's URL. onCreate reads the provider name and optional order from the
 * arguments, onActivityCreated creates the transaction, and onResume chooses the next step from
 * the transaction status: confirm it, finish it, check its status, or load issuers. A click checks
 * the amount, the bank and the return URL, then either hands off to the order-verification
 * listener or calls startPayment, which opens the issuer URL with an ACTION_VIEW intent. The
 * chosen bank is kept in the shared credential storage so it is preselected the next time, and
 * completion is reported to the host activity through the callback captured in onAttach.
 */
package nl.mividex.lib.ui.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import myorder.MyOrder;
import myorder.order.MOOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.ideal.MOIdealTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.BitmapDownloaderTask;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOIdealTransactionFragment extends MOTransactionFragment implements
		AdapterView.OnItemSelectedListener, View.OnClickListener {

	private TextView amount;
	private String providerName;
	private Spinner spinner;
	/**
	 * Created only once, in onActivityCreated; onResume reads its status on every resume to decide
	 * what happens next.
	 */
	private MOIdealTransaction transaction;
	/**
	 * Null or empty means no bank is chosen, and onClick then refuses to pay; it is seeded from
	 * storage in onCreateView and updated by the spinner callbacks.
	 */
	private String issuerId;
	/**
	 * Once loaded, position 0 holds the placeholder issuer with id "-1" and the real banks follow
	 * it.
	 */
	private List<MOIdealTransaction.MOIdealTransactionIssuer> issuers;
	private OnFragmentStateChangeListener mCallback;
	/**
	 * When true for a confirmed or finished transaction, onResume finishes straight away, skips
	 * the status check and resets the flag.
	 */
	private boolean callbackFromIdeal;

	/**
	 * Fetches the iDEAL status description off the main thread; onPostExecute finishes on a null
	 * or "Success" result and otherwise shows an error and leaves the screen.
	 */
	public class CheckIdealStatusAsyncTask extends
			AsyncTask<Void, Void, Object> {

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			// A null result counts as success; for example "failure" maps to transactionfailed by
			// the case-insensitive match, and any other text keeps the datanotaccepted message.
			if ((result != null)
					&& (!"Success".equalsIgnoreCase(result.toString()))) {

				String message = getResources().getString(
						R.string.datanotaccepted);
				if ("CANCELATION"
						.equalsIgnoreCase(result.toString())) {
					message = getResources().getString(
							R.string.transactioncancelled);
				} else if ("FAILURE".equalsIgnoreCase(result
						.toString())) {
					message = getResources().getString(
							R.string.transactionfailed);
				} else if ("EXPIRATION"
						.equalsIgnoreCase(result.toString())) {
					message = getResources().getString(
							R.string.transactionexpired);
				}
				showError(message);
				getActivity().onBackPressed();
			} else {
				Bundle arg = new Bundle();
				arg.putSerializable(MOTransaction.class.getName(),
						transaction);
				mCallback.onStateChange(
						MyOrderStateEnum.FINISH_TRANSACTION, false, arg);

			}
		}

		@Override
		protected Object doInBackground(Void... params) {

			try {
				Map<String, Object> idealStatus = transaction
						.getIdealStatus();
				if (idealStatus == null) {
					return null;
				} else {
					// The value stored under "Description" is what onPostExecute compares against
					// the status names.
					return idealStatus.get("Description");
				}

			} catch (Exception e) {
				// An exception becomes its message text, which is handled like any other
				// non-success description.
				return MyOrderUtils.getErrorMessage(e);
			}
		}
	}

	/**
	 * Loads the issuer list in the background; a null or empty result means success, and any other
	 * string is an error message to show.
	 */
	public class IssuerAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if (TextUtils.isEmpty(result)) {
				issuers = transaction.getIssuers();
				// The placeholder goes first so the spinner starts on "select bank" instead of
				// selecting a real bank on its own.
				issuers.add(0, createTempIssuer());
				IssuerListAdapter adapter = new IssuerListAdapter(
						getActivity(), R.layout.issuer_list_item,
						android.R.id.text1, issuers);
				adapter.setDropDownViewResource(R.layout.issuer_list_item);
				spinner.setAdapter(adapter);
				// Restores the stored bank by comparing ids without regard to case; the loop does
				// not stop early, so the last match would win.
				if (!(TextUtils.isEmpty(issuerId))) {
					for (int i = 0; i < issuers.size(); i++) {
						if (issuerId.equalsIgnoreCase(issuers.get(i).getId())) {
							spinner.setSelection(i);
						}
					}
				}
			} else {
				showError(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				transaction.loadIssuers();
			} catch (Exception e) {
				return e.getMessage();
			}
			// Null tells onPostExecute that loading succeeded.
			return null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ideal_fragment, container, false);
		amount = (EditText) v.findViewById(R.id.amount);
		spinner = (Spinner) v.findViewById(R.id.spinner);
		spinner.setOnItemSelectedListener(this);

		getActivity().setTitle(R.string.ideal);
		Button button = (Button) v.findViewById(R.id.fill_wallet);
		button.setOnClickListener(this);
		// With an order the price is fixed: the field shows the rounded order price, cannot be
		// edited, and the button reads "pay".
		if (getOrder() != null) {
			amount.setText(MyOrderUtils.roundNumber(getActivity(),
					getOrder().getPrice()));

			amount.setEnabled(false);
			button.setText(R.string.pay);
		}
		// Any failure while reading the stored bank is swallowed, so the view is still returned.
		try {
			if ((MyOrder.getInstance().getCredentialStorage()) != null
					&& (!TextUtils.isEmpty(MyOrder.getInstance()
							.getCredentialStorage().get(MyOrderConstant.IDEAL_SELECTED_BANK)))) {
				issuerId = MyOrder.getInstance().getCredentialStorage()
						.get(MyOrderConstant.IDEAL_SELECTED_BANK);
			}
		} catch (Exception e) {

		}
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// An in-progress transaction is confirmed first, and only after that is FINISH_TRANSACTION
		// sent with the transaction in the bundle.
		if (transaction.getStatus() == MOTransaction.MOTransactionStatus.InProgress) {
			
			confirmTransaction(transaction, new TransactionChangeListener() {
				@Override
				public void postPerformTransaction() {
					Bundle arg = new Bundle();
					arg.putSerializable(MOTransaction.class.getName(),
							transaction);
					mCallback.onStateChange(
							MyOrderStateEnum.FINISH_TRANSACTION, false, arg);
				}
			});

		} else {
			if ((transaction.getStatus() == MOTransaction.MOTransactionStatus.Confirmed)
					|| (transaction.getStatus() == MOTransaction.MOTransactionStatus.Finished)) {

				if (isCallbackFromIdeal()) {
					setCallbackFromIdeal(false);
					Bundle arg = new Bundle();
					arg.putSerializable(MOTransaction.class.getName(),
							transaction);
					mCallback.onStateChange(
							MyOrderStateEnum.FINISH_TRANSACTION, false, arg);
				} else {
					new CheckIdealStatusAsyncTask().execute();
				}

			} else {
				// Issuers load only when none are held yet, so returning to the screen does not
				// fetch them again.
				if ((issuers == null || issuers.size() <= 0)) {
					showProgressDialog();
					new IssuerAsyncTask().execute();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(MOIdealTransactionFragment.class.getName(), "this called");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are looked up by the simple class names of PaymentProvider and MOOrder.
		if (getArguments() != null) {
			providerName = getArguments().getString(
					PaymentProvider.class.getSimpleName());
			setOrder((MOOrder) getArguments().getSerializable(
					MOOrder.class.getSimpleName()));
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The null check keeps an existing transaction, so its status survives when this callback
		// runs again on the same fragment.
		if (transaction == null) {
			transaction = (MOIdealTransaction) MyOrder.getInstance()
					.newTransactionForProvider(providerName);
		}
	}

	/**
	 * Shows each issuer's name and, when it has one, a downloaded logo, using the same row for
	 * both the closed spinner and the drop-down.
	 */
	public static class IssuerListAdapter extends
			ArrayAdapter<MOIdealTransaction.MOIdealTransactionIssuer> {

		private static final class ViewHolder {
			private TextView name;
			private ImageView image;
		}

		private int resource;
		private LayoutInflater mInflator;

		public IssuerListAdapter(Context mContext, int resource,
				int textViewResourceId,
				List<MOIdealTransaction.MOIdealTransactionIssuer> objects) {
			super(mContext, resource, textViewResourceId, objects);
			mInflator = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.resource = resource;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder viewHolder;
			// Rows are inflated once and then reused, with the view holder in the tag so the child
			// lookups are not repeated.
			if (convertView == null) {
				view = mInflator.inflate(resource, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) view.findViewById(R.id.name);
				viewHolder.image = (ImageView) view
						.findViewById(R.id.issuer_image);
				view.setTag(viewHolder);
			} else {
				view = convertView;
				viewHolder = (ViewHolder) view.getTag();
			}
			MOIdealTransaction.MOIdealTransactionIssuer issuer = getItem(position);
			viewHolder.name.setText(issuer.getName());
			// A logo download starts each time a row is bound; the placeholder has no URL, so its
			// image stays invisible but still takes up space.
			if (issuer.getImageUrl() != null) {
				new BitmapDownloaderTask(viewHolder.image).execute(issuer
						.getImageUrl());
				viewHolder.image.setVisibility(View.VISIBLE);
			} else {
				viewHolder.image.setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement the state-change listener, and attaching fails at once
		// if it does not.
		if (activity instanceof OnFragmentStateChangeListener) {
			mCallback = (OnFragmentStateChangeListener) activity;
		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentStateChangeListener");
		}
	}

	@Override
	public void onClick(View v) {
		// The checks run in order (amount, then bank, then return URL), and only the first failure
		// is shown.
		if (TextUtils.isEmpty(amount.getText().toString())) {
			showError(getString(R.string.amountrequired));
			return;
		}
		if (TextUtils.isEmpty(issuerId)) {
			showError(getString(R.string.selectbank));
			return;
		}
		if (TextUtils.isEmpty(transaction.getReturnUrl())) {
			showError("Please configure Ideal return URL in MyOrder Class");
			return;
		}
		// Only with both an order and a verification listener does payment wait for verifyOrder on
		// the inherited listener; otherwise it starts at once.
		if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null) {
			MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
		} else {
			startPayment();
		}
	}

	@Override
	protected void startPayment() {
		transaction.setIssuerId(issuerId);
		// The order price takes priority; only without an order is the typed text used.
		if (order != null) {
			transaction.setPrice(getOrder().getPrice());
		} else {
			// Without an order the typed amount is parsed; one that cannot be read counts as
			// zero.
			transaction.setPrice(MyOrderUtils
					.getLocaleAmount(amount.getText().toString()));
		}
		// The second argument is true only when an order exists; once the transaction is
		// performed, the issuer URL opens, and coming back to the screen triggers onResume.
		performTransaction(transaction, getOrder() != null,
				new TransactionChangeListener() {
					@Override
					public void postPerformTransaction() {
						/**
						 * Lets get redirect url
						 */
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(transaction.getIssuerUrl()));
						startActivity(i);
					}
				});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		MOIdealTransaction.MOIdealTransactionIssuer issuer = (MOIdealTransaction.MOIdealTransactionIssuer) spinner
				.getAdapter().getItem(position);
		// Choosing the placeholder clears the selection; a real bank is stored together with its
		// image URL for later preselection.
		if (!issuer.getId().equals("-1")) {
			issuerId = issuer.getId();
			try {
				if ((MyOrder.getInstance().getCredentialStorage()) != null) {
					MyOrder.getInstance().getCredentialStorage()
							.put(MyOrderConstant.IDEAL_SELECTED_BANK, issuer.getId());
					MyOrder.getInstance().getCredentialStorage()
							.put(MyOrderConstant.SELECTED_BANK_IMAGE, issuer.getImageUrl());
				}
			} catch (Exception e) {

			}
		} else {
			issuerId = null;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		issuerId = null;
	}

	/**
	 * Create temp issuer used as the "select bank" placeholder entry.
	 */
	private MOIdealTransaction.MOIdealTransactionIssuer createTempIssuer() {
		// Built as an inner instance of the transaction, with id "-1" and no image URL.
		return transaction.new MOIdealTransactionIssuer("-1", getResources()
				.getString(R.string.selectbank), null);
	}

	/**
	 * onResume reads this flag and clears it once it has been used.
	 */
	public boolean isCallbackFromIdeal() {
		return callbackFromIdeal;
	}

	public void setCallbackFromIdeal(boolean callbackFromIdeal) {
		this.callbackFromIdeal = callbackFromIdeal;
	}

}
