/*
 * Collects a confirmation code for the current OTA transaction and submits it in two chained
 * steps. performTransaction sends it to the API, and only inside that callback does
 * confirmTransaction run. The callback of confirmTransaction hands the transaction to the host
 * activity with FINISH_TRANSACTION. The transaction comes from the MyOrder singleton in
 * onActivityCreated, and the host must implement OnFragmentStateChangeListener or attaching
 * throws.
 */
package nl.mividex.lib.ui.providers.confirm;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import myorder.MyOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.ota.MOOtaTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class OtaConfirmationFragment extends MOTransactionFragment implements View.OnClickListener {

    /**
     * Holds the input field from the layout. Only getText is used, which TextView already
     * provides.
     */
    private TextView confirmationCode;

    private MOOtaTransaction transaction;

    private OnFragmentStateChangeListener mCallback;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate( R.layout.ota_confirmation_fragment, container, false );
        confirmationCode = (EditText) view.findViewById( R.id.confirmation_code );
        view.findViewById( R.id.confirm ).setOnClickListener( this );

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {

        super.onActivityCreated( savedInstanceState );

        // The cast requires the shared current transaction to be an OTA transaction, or it throws
        // ClassCastException.
        transaction = (MOOtaTransaction) MyOrder.getInstance().getCurrentTransaction();
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public void onAttach( Activity activity ) {

        super.onAttach( activity );
        if ( activity instanceof OnFragmentStateChangeListener ) {
            mCallback = (OnFragmentStateChangeListener) activity;
            return;
        }
        throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
    }

    public void onClick( View v ) {

        if ( TextUtils.isEmpty( confirmationCode.getText().toString() ) ) {
            showError( getString( R.string.msg_fill_confirmation_code ) );
        } else {

            // The code must be set before performTransaction so that the request carries it.
            transaction.setConfirmationCode( confirmationCode.getText().toString() );

            // after get confirmation, we will send new request to our api to
            // perform transaction
            performTransaction( transaction, false, new TransactionChangeListener() {

                @Override
                public void postPerformTransaction() {

                    // after perform transaction on our api, then we may
                    // continue to step
                    confirmTransaction( transaction, new TransactionChangeListener() {

                        @Override
                        public void postPerformTransaction() {

                            // The transaction is stored under the MOTransaction class name as the
                            // key, so the host can read it back from the Bundle.
                            Bundle arg = new Bundle();
                            arg.putSerializable( MOTransaction.class.getName(), transaction );
                            ( (OnFragmentStateChangeListener) getActivity() ).onStateChange( MyOrderStateEnum.FINISH_TRANSACTION, false, arg );
                        }
                    } );

                }
            } );
        }
    }
}
