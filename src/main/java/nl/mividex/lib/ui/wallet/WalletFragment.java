/*
 * Builds the wallet screen, which either loads the wallet when no order is given or pays an
 * MOOrder passed in the arguments. onCreate reads the order, onCreateView wires the fixed option
 * rows and starts a balance refresh, and onActivityCreated fills the provider list from the
 * configured providers, filtered by mode and login state and sorted by priority. MiniTix gets its
 * own fixed row instead of a list item. onClick dispatches on the tapped view's id: fixed rows
 * send the host activity to their own states, MiniTix in order mode performs the transaction here,
 * and any other provider row goes to FILL_WALLET with the fragment class name to open.
 */
package nl.mividex.lib.ui.wallet;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import myorder.MyOrder;
import myorder.order.MOOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.auto.MOAutoRechargeTransaction;
import myorder.paymentprovider.minitix.MOMiniTixTransaction;
import myorder.paymentprovider.minitix.MOPayYourFriendTransaction;
import myorder.paymentprovider.withdraw.MOWithdrawTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.ui.handler.MOFragmentStateHandler;
import nl.mividex.lib.utils.BitmapDownloaderTask;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class WalletFragment extends MOTransactionFragment implements
		View.OnClickListener {

	private LinearLayout paymentLayout;
	private OnFragmentStateChangeListener mCallback;
	private View minitixLayout;
	private TextView totalAmount;
	private TextView txtPayWith;
	private TextView txtPayOrCharge;

	private View morePaymentLayout;
	private View autoRechargeLayout;
	private View withdrawLayout;
	private View payYourFriendLayout;
	private View myCashLess;

	/**
	 * Null means wallet mode; a non-null order switches the provider filter, header texts and
	 * click behaviour to paying that order.
	 */
	private MOOrder order;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			order = (MOOrder) getArguments().getSerializable(
					MOOrder.class.getSimpleName());
		}
	}

	/**
	 * Keys are lower-case provider names because getViewPaymentView lower-cases before lookup, so
	 * "PayPal" matches "paypal"; unlisted names keep the layout's default image.
	 */
	private static Map<String, Integer> imageMapping = new HashMap<String, Integer>() {
		{
			put("minitix", R.drawable.card_minitix);
			put("ideal", R.drawable.ic_payment_ideal);
			put("creditcard", R.drawable.ic_payment_mastercard);
			put("paypal", R.drawable.ic_payment_paypal);
			put("card", R.drawable.card_chargecard);
			put("ota", R.drawable.ic_payment_sepa);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.wallet_fragment, container, false);
		paymentLayout = (LinearLayout) v.findViewById(R.id.payment_providers);
		totalAmount = (TextView) v.findViewById(R.id.total_amount);
		minitixLayout = v.findViewById(R.id.minitix_layout);
		txtPayWith = (TextView) v.findViewById(R.id.txt_paywith);
		txtPayOrCharge = (TextView) v.findViewById(R.id.txt_payment_load_or_pay);
		morePaymentLayout = v.findViewById(R.id.morePaymentLayout);

		payYourFriendLayout = v.findViewById(R.id.payYourFriendLayout);
		// onClick casts the tags of these rows to PaymentProvider and reads the name from them, so
		// the info objects stored here must be providers.
		MOPayYourFriendTransaction paytransaction = new MOPayYourFriendTransaction();
		payYourFriendLayout.setTag(paytransaction.getInfo());

		autoRechargeLayout = v.findViewById(R.id.automaticChargeProvider);
		MOAutoRechargeTransaction autoRechargeTransaction = new MOAutoRechargeTransaction();
		autoRechargeLayout.setTag(autoRechargeTransaction.getInfo());

		withdrawLayout = v.findViewById(R.id.withdrawLayout);
		MOWithdrawTransaction withdrawTransaction = new MOWithdrawTransaction();
		withdrawLayout.setTag(withdrawTransaction.getInfo());

		myCashLess = v.findViewById(R.id.myCashless);
		myCashLess.setOnClickListener(this);

		// Must run after all four option rows are looked up, since it sets their visibility, and
		// it relies on the order read in onCreate.
		updatePaymentOptionsView();

		payYourFriendLayout.setOnClickListener(this);
		autoRechargeLayout.setOnClickListener(this);
		withdrawLayout.setOnClickListener(this);

		getActivity().setTitle(R.string.wallet);
		// Does nothing while logged out.
		getBalance();
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		List<PaymentProvider> providers = new ArrayList<PaymentProvider>();

		// Wallet mode keeps providers allowing wallet operations, order mode those allowing order
		// operations; logged-out users get only providers marked open. The header texts change
		// only if at least one provider matches the mode.
		for (PaymentProvider provider : MyOrder.getInstance()
				.getConfiguredPaymentProviders()) {
			if (order == null && provider.isAllowWalletOperation()) {
				if (MyOrder.getInstance().isLoggedIn()) {
					providers.add(provider);
				} else if (provider.isOpen()) {
					providers.add(provider);
				}
				txtPayWith.setText("");
				txtPayOrCharge.setText(getString(R.string.loadyourwallet));
			} else if (order != null && provider.isAllowOrderOperation()) {
				if (MyOrder.getInstance().isLoggedIn()) {
					providers.add(provider);
				} else if (provider.isOpen()) {
					providers.add(provider);
				}
				txtPayWith.setText(getString(R.string.paywith));
				txtPayOrCharge
						.setText(getString(R.string.selectdifferentpaymenttype));
			}
		}
		// Ascending priority: lhs 3 against rhs 1 gives 2, so the priority-1 provider comes first.
		Collections.sort(providers, new Comparator<PaymentProvider>() {

			@Override
			public int compare(PaymentProvider lhs, PaymentProvider rhs) {
				return lhs.getPriority() - rhs.getPriority();
			}
		});
		// Clears earlier rows so running this again does not duplicate entries.
		paymentLayout.removeAllViews();
		for (PaymentProvider provider : providers) {
			// MiniTix goes to its fixed row; it only gets a click handler in order mode, because
			// onClick's MiniTix branch only acts on an order.
			if (provider.getName().equalsIgnoreCase("MiniTix")) {
				minitixLayout.setVisibility(View.VISIBLE);
				if (order != null) {
					minitixLayout.setTag(provider);
					minitixLayout.setOnClickListener(this);
				}
			} else {
				paymentLayout.addView(getViewPaymentView(provider));
				// Every list row is followed by a divider, the last one included.
				View divider = new View(getActivity());
				divider.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, getResources()
								.getDimensionPixelSize(
										R.dimen.wallet_divier_height)));
				paymentLayout.addView(divider);
			}
		}
	}

	/**
	 * A null balance is shown as zero; both cases prefix the euro sign and a space.
	 */
	private void setBalanceAmount() {
		if (MyOrder.getInstance().getBalance() != null) {
			totalAmount.setText(getActivity().getString(R.string.eurosign)
					+ " "
					+ MyOrderUtils.getFormattedValue(getActivity(), MyOrder
							.getInstance().getBalance().doubleValue()));
		} else {
			totalAmount.setText(getActivity().getString(R.string.eurosign) +" "+
			MyOrderUtils.getFormattedValue(getActivity(), 0.0));
		}
	}

	private void getBalance() {
		if (MyOrder.getInstance().isLoggedIn()) {
			setBalanceAmount();
			// The cached balance is shown at once, then refreshed in the background and redrawn on
			// success; on failure the exception message is shown.
			AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					String errorMsg = null;
					try {
						MyOrder.getInstance().updateBalance();
					} catch (Exception e) {
						errorMsg = e.getMessage();
					}
					return errorMsg;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// Stops when the fragment is no longer attached, since setBalanceAmount and
					// showError need the activity.
					if (getActivity() == null) {
						return;
					}
					if (TextUtils.isEmpty(result)) {
						setBalanceAmount();
					} else if (getActivity() != null) {
						// handle exception
						showError(result);
					}
				}

			};
			task.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The extra-payments area is hidden only in order mode with at least one configured
		// payment option; otherwise it stays visible.
		if (getOrder() != null
				&& MyOrder.getInstance().getConfiguredPaymentOptions() != null
				&& MyOrder.getInstance().getConfiguredPaymentOptions().size() != 0) {
			morePaymentLayout.setVisibility(View.GONE);
		} else {
			morePaymentLayout.setVisibility(View.VISIBLE);
		}

	}

	public View getViewPaymentView(PaymentProvider provider) {
		View view = View.inflate(getActivity(),
				R.layout.payment_provider_item_layout, null);
		TextView tx = (TextView) view.findViewById(R.id.name);
		tx.setText(provider.getDisplayName());
		view.setTag(provider);
		view.setOnClickListener(this);
		// Any failure while reading or loading the stored bank image is swallowed so the row still
		// gets its name, click handler and provider image.
		try {
			// Only for iDEAL, and only when a selected-bank image URL is stored, the extra image
			// view is shown and filled by a background download.
			if (provider.getName().equalsIgnoreCase("iDEAL") && MyOrder.getInstance().getCredentialStorage() != null
					&& !TextUtils.isEmpty(MyOrder.getInstance()
							.getCredentialStorage().get(MyOrderConstant.SELECTED_BANK_IMAGE))) {
				String url = MyOrder.getInstance().getCredentialStorage()
						.get(MyOrderConstant.SELECTED_BANK_IMAGE);

				ImageView imgView = (ImageView) view
						.findViewById(R.id.rabo_bank_image);
				imgView.setVisibility(View.VISIBLE);
				BitmapDownloaderTask task = new BitmapDownloaderTask(imgView);
				task.execute(url);
			}
		} catch (Exception e) {

		}
		// A missing key or a zero id leaves the layout's default image in place.
		Integer resId = imageMapping.get(provider.getName().toLowerCase());
		if (resId != null && resId.intValue() != 0) {
			ImageView providerImage = (ImageView) view
					.findViewById(R.id.provider_image);
			providerImage.setImageResource(resId);
		}
		return view;
	}

	/**
	 * Hides every option row first, then shows those configured for wallet mode. In order mode, or
	 * while no options are configured, all of them stay hidden.
	 */
	private void updatePaymentOptionsView() {
		autoRechargeLayout.setVisibility(View.GONE);
		withdrawLayout.setVisibility(View.GONE);
		myCashLess.setVisibility(View.GONE);
		payYourFriendLayout.setVisibility(View.GONE);

		if (MyOrder.getInstance().getConfiguredPaymentOptions() == null) {
			return;
		}
		for (PaymentProvider provider : MyOrder.getInstance()
				.getConfiguredPaymentOptions()) {
			if (order == null && provider.isAllowWalletOperation()) {
				if (MyOrder.getInstance().isLoggedIn()) {
					showPaymentOptions(provider);
				} else if (provider.isOpen()) {
					showPaymentOptions(provider);
				}
				// Header texts are set for each matching option, the same values onActivityCreated
				// uses in wallet mode.
				txtPayWith.setText("");
				txtPayOrCharge.setText(getString(R.string.loadyourwallet));
			}
		}

	}

	/**
	 * Names are compared ignoring case; any other name shows no row.
	 */
	private void showPaymentOptions(PaymentProvider provider) {
		if ("AUTO".equalsIgnoreCase(provider.getName())) {
			autoRechargeLayout.setVisibility(View.VISIBLE);
		} else if ("Withdraw".equalsIgnoreCase(provider.getName())) {
			withdrawLayout.setVisibility(View.VISIBLE);
		} else if ("MyCashless".equalsIgnoreCase(provider.getName())) {
			myCashLess.setVisibility(View.VISIBLE);
		} else if ("PayYourFriend".equalsIgnoreCase(provider.getName())) {
			payYourFriendLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {

		// Fixed rows are matched by id first, then the MiniTix row; any other view is a provider
		// list row whose tag is its PaymentProvider.
		if (v.getId() == R.id.myCashless) {
			Bundle arg = new Bundle();
			arg.putString(MyOrderConstant.KEY, MyOrderConstant.ADD_TOKEN);
			mCallback.onStateChange(MyOrderStateEnum.MY_CASHLESS, true, arg);
		}else if (v.getId() == R.id.automaticChargeProvider) {
			Bundle arg = new Bundle();
			arg.putString(MyOrderConstant.SCREEN_TITLE, ((PaymentProvider)v.getTag()).getDisplayName());
			arg.putString(PaymentProvider.class.getSimpleName(), ((PaymentProvider)v.getTag()).getName());
			mCallback.onStateChange(MyOrderStateEnum.AUTORECHARGE_START, true, arg);
		} else if (v.getId() == R.id.payYourFriendLayout){
			Bundle arg = new Bundle();
			arg.putString(PaymentProvider.class.getSimpleName(), ((PaymentProvider)v.getTag()).getName());
			mCallback.onStateChange(MyOrderStateEnum.P2F_START, true, arg);
		}else if (v.getId() == R.id.withdrawLayout){
			Bundle arg = new Bundle();
			arg.putString(PaymentProvider.class.getSimpleName(), ((PaymentProvider)v.getTag()).getName());
			mCallback.onStateChange(MyOrderStateEnum.WITHDRAW, true, arg);
		}else if (v.getId() == R.id.minitix_layout) {
			String name = ((PaymentProvider) v.getTag()).getName();
			if (!TextUtils.isEmpty(name)) {
				// The name comes from the MiniTix row, so the new transaction is expected to be a
				// MiniTix one.
				final MOMiniTixTransaction minitixTransaction = (MOMiniTixTransaction) MyOrder
						.getInstance().newTransactionForProvider(name);
				if (order != null) {
					setOrder(order);
					// Once the transaction is performed, the listener moves the activity to
					// FINISH_TRANSACTION with the transaction in the bundle.
					performTransaction(minitixTransaction, true,
							new MOTransactionFragment.TransactionChangeListener() {

								@Override
								public void postPerformTransaction() {
									Bundle arg = new Bundle();
									arg.putSerializable(
											MOTransaction.class.getName(),
											minitixTransaction);
									((OnFragmentStateChangeListener) getActivity())
											.onStateChange(
													MyOrderStateEnum.FINISH_TRANSACTION,
													false, arg);
								}
							});
				}
			}
		} else {
			String name = ((PaymentProvider) v.getTag()).getName();
			Bundle arg = new Bundle();
			arg.putString(MyOrderConstant.SCREEN_TITLE, ((PaymentProvider)v.getTag()).getDisplayName());
			arg.putString(PaymentProvider.class.getSimpleName(), name);
			// The class name is the new transaction's simple name plus "Fragment", so a class
			// XTransaction yields "XTransactionFragment".
			arg.putString(MOFragmentStateHandler.FRAGMENT_CLASS_ARGS,MyOrder.getInstance()
					.newTransactionForProvider(name).getClass()
					.getSimpleName()
					+ "Fragment");
			// Only in order mode is the order passed on, so the next screen knows which order to
			// pay.
			if (order != null) {
				arg.putSerializable(MOOrder.class.getSimpleName(), order);
			}
			mCallback.onStateChange(MyOrderStateEnum.FILL_WALLET, true, arg);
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
				// The logged screen name depends on whether an order is set when the fragment
				// attaches.
				if(getOrder() != null){
					analyticsListener.logScreenName("ORDER");	
				}else{
					analyticsListener.logScreenName("WALLET");
				}
			}
		} else {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentStateChangeListener");
		}
	}

	@Override
	public MOOrder getOrder() {
		return order;
	}

	@Override
	public void setOrder(MOOrder order) {
		this.order = order;
	}

}
