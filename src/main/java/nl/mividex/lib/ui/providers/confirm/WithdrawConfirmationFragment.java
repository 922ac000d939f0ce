/*
 * Collects a confirmation code for the current withdraw transaction and submits it through the
 * inherited confirmTransaction. The callback of confirmTransaction passes the transaction to the
 * host activity with FINISH_TRANSACTION. The screen reuses the pay-your-friend layout. The
 * transaction is read from the MyOrder singleton in onActivityCreated, and the host must implement
 * OnFragmentStateChangeListener or attaching throws ClassCastException.
 */
package nl.mividex.lib.ui.providers.confirm;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import myorder.MyOrder;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.withdraw.MOWithdrawTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class WithdrawConfirmationFragment extends MOTransactionFragment implements View.OnClickListener {

    private EditText confirmationCode;

    private MOWithdrawTransaction transaction;

    private OnFragmentStateChangeListener mCallback;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // The shared layout must supply the ids confirmation_code and confirm, because both are
        // looked up here.
        View view = inflater.inflate( R.layout.payyourfriend_confirmation_fragment, container, false );
        confirmationCode = (EditText) view.findViewById( R.id.confirmation_code );
        view.findViewById( R.id.confirm ).setOnClickListener( this );

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {

        super.onActivityCreated( savedInstanceState );

        // The cast requires the shared current transaction to be a withdraw transaction, or it
        // throws ClassCastException.
        transaction = (MOWithdrawTransaction) MyOrder.getInstance().getCurrentTransaction();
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

        // An empty field shows a prompt and sends nothing, so the transaction is left untouched.
        if ( TextUtils.isEmpty( confirmationCode.getText().toString() ) ) {
            showError( getString( R.string.msg_fill_confirmation_code ) );
        } else {

            // The code is set on the transaction before confirmTransaction, so the confirmation
            // request includes it.
            transaction.setConfirmationCode( confirmationCode.getText().toString() );

            // after get confirmation, we will send new request to our api to
            // perform transaction
            confirmTransaction( transaction, new TransactionChangeListener() {

                @Override
                public void postPerformTransaction() {

                    // The transaction is stored under the MOTransaction class name as the key, the
                    // same key the other confirmation screens use for FINISH_TRANSACTION.
                    Bundle arg = new Bundle();
                    arg.putSerializable( MOTransaction.class.getName(), transaction );
                    ( (OnFragmentStateChangeListener) getActivity() ).onStateChange( MyOrderStateEnum.FINISH_TRANSACTION, false, arg );

                }
            } );
        }
    }
}
