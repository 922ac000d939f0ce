/*
 * Runs a MiniTix payment screen. onCreate reads the provider name and optional order and creates
 * the transaction. When an order is given, the view shows its price as a fixed amount and starts
 * the payment (or order verification) as soon as the view is created; without an order, the button
 * does this after checking that an amount was entered. startPayment performs the transaction and
 * then reports FINISH_TRANSACTION with the transaction to the host activity.
 */
package nl.mividex.lib.ui.providers;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import myorder.MyOrder;
import myorder.order.MOOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.minitix.MOMiniTixTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOMiniTixTransactionFragment extends MOTransactionFragment
		implements View.OnClickListener {

	private TextView amount;
	private String providerName;
	private MOMiniTixTransaction transaction;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.ota_fragment, container, false);
		getActivity().setTitle(R.string.minitix);
		amount = (EditText) v.findViewById(R.id.amount);
		Button button = (Button) v.findViewById(R.id.fill_wallet);
		button.setOnClickListener(this);
		// With an order, payment begins without any click, so it starts again each time the view
		// is created.
		if (getOrder() != null) {
			amount.setText(MyOrderUtils.roundNumber(getActivity(),
					getOrder().getPrice()));

			amount.setEnabled(false);
			button.setText(R.string.pay);
			if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null) {
				MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
			} else {
				startPayment();
			}
		}
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Analytics are optional; a host that supports them logs the agreed payment once, when the
		// fragment attaches.
		if (activity instanceof PaymentAnalyticsListener) {
			analyticsListener = (PaymentAnalyticsListener) activity;
			analyticsListener.logEvent("ORDER", "PAYMENT AGREED", "MINITIX");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			providerName = getArguments().getString(
					PaymentProvider.class.getSimpleName());
			setOrder((MOOrder) getArguments().getSerializable(
					MOOrder.class.getSimpleName()));
		}
		// A new transaction is created on every onCreate, including when no arguments were passed
		// and the provider name is null.
		transaction = (MOMiniTixTransaction) MyOrder.getInstance()
				.newTransactionForProvider(providerName);
	}

	@Override
	public void onClick(View v) {

		// An empty amount blocks payment; there is no issuer or return URL check here, unlike the
		// iDEAL screen.
		if (TextUtils.isEmpty(amount.getText().toString())) {
			showError(getString(R.string.amountrequired));
			return;
		}
		if (MyOrder.getInstance().getVerifyPaymentOrderListener() != null && getOrder() != null) {
			MyOrder.getInstance().getVerifyPaymentOrderListener().verifyOrder(listener);
		} else {
			startPayment();
		}
	}

	@Override
	protected void startPayment() {
		// The host is cast to the state-change listener only when the transaction completes, so a
		// host that does not implement it fails with a ClassCastException at that point.
		performTransaction(transaction, true, new TransactionChangeListener() {
			@Override
			public void postPerformTransaction() {
				Bundle arg = new Bundle();
				arg.putSerializable(MOTransaction.class.getName(), transaction);
				/**
				 * Pass control to calling activity.
				 */

				((OnFragmentStateChangeListener) getActivity())
						.onStateChange(MyOrderStateEnum.FINISH_TRANSACTION,
								false, arg);
			}
		});
	}
}
