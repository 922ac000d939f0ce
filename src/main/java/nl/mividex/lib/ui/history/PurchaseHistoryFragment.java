/*
 * Fetches the current account's purchase history on a background task and shows it in a list, with
 * refresh from the image button, a swipe gesture, and once after the activity is created. All
 * three triggers go through loadPurchaseHistory, which needs the views from onCreateView to exist.
 * The background work stores its list in a shared field, and onPostExecute reads it on the main
 * thread. Tapping an order, or a first order whose id matches the one passed in the arguments,
 * hands that order to the hosting activity to show its details.
 */
package nl.mividex.lib.ui.history;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.http.utils.MOApiConnection;
import myorder.model.OrderHistory;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.interfaces.PaymentAnalyticsListener;
import nl.mividex.lib.ui.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

/**
 * A fragment representing a list of Purchase history
 */
public class PurchaseHistoryFragment extends MyOrderFragment implements AdapterView.OnItemClickListener,SwipeRefreshLayout.OnRefreshListener {

    private ListView listView;
    
    /**
     * Written by the background task and read in onPostExecute; null until a load succeeds, and
     * replaced by an empty list if the load left it null.
     */
    private List<OrderHistory> orderHistory;

    /**
     * When true, the first successful load compares only the first order with externalOrderId and
     * opens its details; it is then cleared so later reloads don't navigate.
     */
    private boolean showDetailsScreen;

    /**
     * Stays null when the arguments have no "id"; equalsIgnoreCase then returns false and no
     * details screen opens.
     */
    private String externalOrderId;

    private ImageView refresh;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        	// The key defaults to false when it is absent.
        	showDetailsScreen = getArguments().getBoolean(MyOrderConstant.SHOW_DETAILS_SCREEN,false);
        	externalOrderId = getArguments().getString("id");
        }
        else
        {
        	showDetailsScreen = false;
        }
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// analyticsListener comes from MyOrderFragment and is only assigned when the activity
		// implements the interface.
		if (activity instanceof PaymentAnalyticsListener) {
			analyticsListener = (PaymentAnalyticsListener) activity;
			analyticsListener.logScreenName("PAST ORDERS");
		}
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment, container, false);
        getActivity().setTitle(R.string.transactions);

        listView = (ListView) v.findViewById(R.id.list);

        // Define a click listener for the items in the order list view
        listView.setOnItemClickListener(this);
        
        //Hook the refresh button to reload the purchase history
		refresh = (ImageView) v.findViewById(R.id.imgRefresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPurchaseHistory();
			}
		});
		

		
		//Swipe to refresh
		mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.container);
		// A swipe reaches loadPurchaseHistory through onRefresh below.
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_color_1,
                R.color.refresh_color_2,
                R.color.refresh_color_3,
                R.color.refresh_color_4);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load runs here rather than in onCreate because it uses listView and
        // mSwipeRefreshLayout, which only exist after onCreateView.
        loadPurchaseHistory();
        
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	// The cast assumes the adapter holds OrderHistory items, as the one set in onPostExecute
    	// does; the state change below passes true, while the automatic jump after loading passes
    	// false.
    	OrderHistory order = (OrderHistory) listView.getAdapter().getItem(position);

        Bundle arg = new Bundle();
        //Put the selected order in to the arguments for further processing flow
        arg.putSerializable(OrderHistory.class.getSimpleName(), order);

        //Transit to next screen to show the selected order's detail information.
        ((OnFragmentStateChangeListener) getActivity()).onStateChange(MyOrderStateEnum.PURCHASE_HISTORY_DETAILS, true, arg);
        
    }
    
    /**
     * Loads the purchase history of the current account
     *
     */
    private void loadPurchaseHistory() {
		// When offline, no task is started: the message is shown and a swipe's spinner stops.
		if (!isNetworkAvailable()) {
			showError(MOApiConnection.getInternetNotAvailableMessage());
			mSwipeRefreshLayout.setRefreshing(false);
		} else {
			// Each load shows the dialog, and onPostExecute always dismisses it before any early
			// return.
			showProgressDialog();
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {

					try {
						
						// The list goes into the field, not the return value; the returned string
						// is an error message, and null means success.
						orderHistory = MyOrder.getInstance().loadPurchaseHistory();

					} catch (MyOrderAPIException apiException) {
						return apiException.getErrorMessage();
					} catch (Exception e) {
						return MyOrderUtils.getErrorMessage(e);
					}

					return null;
				}

				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					dismissProgressDialog();
					// The spinner is only running when the load came from a swipe, so button and
					// initial loads skip this.
					if (mSwipeRefreshLayout!=null && mSwipeRefreshLayout.isRefreshing()) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
					// Left while loading, as on a rotation: there is no list to fill any more.
					if (getActivity() == null) {
						return;
					}
					// Either a null or an empty message counts as success.
					if (TextUtils.isEmpty(result)) {
						if (orderHistory==null)
						{
							orderHistory = new ArrayList<OrderHistory>();
						}
						
						// A new adapter is built on each successful load; the -1 is passed through
						// to OrderHistoryListAdapter unchanged.
						listView.setAdapter(new OrderHistoryListAdapter(getActivity(), R.layout.order_history_list_item, -1, orderHistory));

                        if (showDetailsScreen && orderHistory.size() > 0)
                        {
                            OrderHistory order = orderHistory.get(0);

                            if (order.getOrderId().equalsIgnoreCase(externalOrderId))
                            {
                                Bundle arg = new Bundle();
                                //Put the selected order in to the arguments for further processing flow
                                arg.putSerializable(OrderHistory.class.getSimpleName(), order);

                                //Transit to next screen to show the selected order's detail information.
                                ((OnFragmentStateChangeListener) getActivity()).onStateChange(MyOrderStateEnum.PURCHASE_HISTORY_DETAILS, false, arg);
                            }

                            // Cleared whether or not the id matched, so the check happens at most
                            // once.
                            showDetailsScreen = false;

                            if (getArguments() != null) {
                                // Also written back into the arguments because onCreate reads them
                                // again when the fragment is recreated, which would otherwise
                                // repeat the jump.
                                getArguments().putBoolean(MyOrderConstant.SHOW_DETAILS_SCREEN,false);
                            }
                        }
					}
					else
					{
						
						// On failure the list keeps whatever adapter it had before.
						showError(result);
						
					}

				}

			}.execute();
		}
	}

	@Override
	public void onRefresh() {
		// Swipe refresh uses the same load as the refresh image.
		loadPurchaseHistory();
	}

}
