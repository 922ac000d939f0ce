/*
 * Shows a plain list of four cashless sections and turns a tap into a WEB_VIEW state change
 * carrying the section key, with its label as the title. SECTIONS and LABELS are parallel arrays:
 * the list position indexes both, so they must keep the same length and order. When the fragment
 * is opened with a KEY argument, it forwards straight to that section once and then consumes the
 * key.
 */
package nl.mividex.lib.ui.cashless;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * Lists the cashless sections; a row opens the section's page. The section named by the KEY
 * argument is opened once, as soon as the list is shown.
 */
public class MyCashlessFragment extends MyOrderFragment implements AdapterView.OnItemClickListener {

	/**
	 * Index i here and in LABELS describe the same row. A new section must be added to both arrays
	 * at the same position, or openSection shows the wrong title or runs past the end of one
	 * array.
	 */
	private static final String[] SECTIONS = {MyOrderConstant.ADD_TOKEN, MyOrderConstant.COUPONS,
			MyOrderConstant.TRANSACTIONS, MyOrderConstant.LOYALTY_WALLETS};
	private static final int[] LABELS = {R.string.addtoken, R.string.coupons, R.string.transactions,
			R.string.loyaltywallets};

	private OnFragmentStateChangeListener mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R.string.mycashless);
		ListView listView = new ListView(getActivity());
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		for (int label : LABELS) {
			adapter.add(getString(label));
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This runs after onAttach has set mCallback, so openSection can use the listener.
		if (getArguments() != null) {
			String key = getArguments().getString(MyOrderConstant.KEY);
			// Removed so that coming back to the list does not open the section again.
			getArguments().remove(MyOrderConstant.KEY);
			// A key that matches no section, or no key at all, leaves the list showing; equals is
			// called on the constant, so a null key simply matches nothing.
			for (int i = 0; i < SECTIONS.length; i++) {
				if (SECTIONS[i].equals(key)) {
					openSection(i);
				}
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Adapter positions equal array indices because the adapter was filled from LABELS in
		// order; tapping row 1 opens COUPONS.
		openSection(position);
	}

	private void openSection(int position) {
		Bundle arg = new Bundle();
		arg.putString(MyOrderConstant.KEY, SECTIONS[position]);
		arg.putString(MyOrderConstant.SCREEN_TITLE, getString(LABELS[position]));
		// addToBackStack is true so Back returns to this list, where the removed KEY stops a
		// second redirect.
		mCallback.onStateChange(MyOrderStateEnum.WEB_VIEW, true, arg);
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
