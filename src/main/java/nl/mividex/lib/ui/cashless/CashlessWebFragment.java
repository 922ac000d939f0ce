/*
 * Builds a CustomWebView as the whole screen and loads the cashless URL with two query parameters:
 * the section key taken from the arguments and a request id. The id is the hex SHA-1 of the
 * logged-in phone number joined with today's date, so it changes every day. CashlessTest
 * recomputes it the same way. The title comes from the SCREEN_TITLE argument, which
 * MyCashlessFragment.openSection fills with the section's label.
 */
package nl.mividex.lib.ui.cashless;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import myorder.MyOrder;
import myorder.http.utils.MOApiConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.CustomWebView;
import nl.mividex.lib.ui.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderUtils;

/**
 * Shows the page of the cashless section named by the KEY argument, under the SCREEN_TITLE
 * argument. The request id is the SHA-1 of the phone number and today's date.
 */
public class CashlessWebFragment extends MyOrderFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CustomWebView webView = new CustomWebView(getActivity(), null);
		// Missing arguments fall back to an empty bundle, so the title and KEY become null instead
		// of throwing.
		Bundle args = getArguments() != null ? getArguments() : new Bundle();
		getActivity().setTitle(args.getString(MyOrderConstant.SCREEN_TITLE));
		try {
			// yyyyMMdd with Locale.US yields eight ASCII digits, year then month then day,
			// whatever the device locale; this matters because the text is hashed and must match
			// what the server expects.
			String date = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair(MyOrderConstant.KEY, args.getString(MyOrderConstant.KEY)));
			params.add(new BasicNameValuePair(MyOrderConstant.CAP_REQUEST_ID,
					MyOrderUtils.getSha1String(MyOrder.getInstance().getPhoneNumber() + date)));
			// getRequstPara form-encodes each pair and appends them after a question mark;
			// HelpersTest shows that a pair with a null value is dropped.
			webView.loadUrl(MyOrderUtils.getRequstPara(MOApiConnection.getCashlessUrl(), params));
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure the error is shown, and the web view is still returned with
			// nothing loaded.
			showError(e.getMessage());
		}
		return webView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only the host's type is checked here; this fragment keeps no reference to the listener.
		if (!(activity instanceof OnFragmentStateChangeListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentStateChangeListener");
		}
	}
}
