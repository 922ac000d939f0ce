/*
 * Collects a confirmation code for the current pay-your-friend transaction and confirms it on a
 * background thread through its own confirmTransactionForP2F, not an inherited helper. A progress
 * dialog is shown before the task starts and dismissed when the task completes. On success the
 * listener hands the transaction to the host with FINISH_TRANSACTION; on failure the error text is
 * shown. Unlike the other confirmation screens, onAttach does not check the host, so a host
 * without OnFragmentStateChangeListener would fail at the cast in the success callback.
 */
package nl.mividex.lib.ui.providers.confirm;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import myorder.MyOrder;
import myorder.exception.MyOrderAPIException;
import myorder.paymentprovider.MOTransaction;
import myorder.paymentprovider.minitix.MOPayYourFriendTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

public class PayYourFriendConfirmationFragment extends MOTransactionFragment implements View.OnClickListener {

    private EditText payYourFriendConfirmationCode;

    private MOPayYourFriendTransaction transaction;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate( R.layout.payyourfriend_confirmation_fragment, container, false );
        payYourFriendConfirmationCode = (EditText) view.findViewById( R.id.confirmation_code );
        view.findViewById( R.id.confirm ).setOnClickListener( this );

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {

        super.onActivityCreated( savedInstanceState );

        // The cast requires the shared current transaction to be a pay-your-friend transaction, or
        // it throws ClassCastException.
        transaction = (MOPayYourFriendTransaction) MyOrder.getInstance().getCurrentTransaction();
    }

    @Override
    public void onAttach( Activity activity ) {

        super.onAttach( activity );
    }

    @Override
    public void onClick( View v ) {

        if ( TextUtils.isEmpty( payYourFriendConfirmationCode.getText().toString() ) ) {
            showError( getString( R.string.msg_fill_confirmation_code ) );
        } else {

            // The code is stored on the transaction before the background call, because
            // confirmPayYourFriend reads it from there.
            transaction.setConfirmationCode( payYourFriendConfirmationCode.getText().toString() );

            // after get confirmation, we will send new request to our api to
            // perform transaction
            confirmTransactionForP2F( transaction, new TransactionChangeListener() {

                @Override
                public void postPerformTransaction() {

                    Bundle arg = new Bundle();
                    arg.putSerializable( MOTransaction.class.getName(), transaction );
                    ( (OnFragmentStateChangeListener) getActivity() ).onStateChange( MyOrderStateEnum.FINISH_TRANSACTION, false, arg );
                }
            } );
        }
    }

    /**
     * The parameter shadows the field of the same name; onClick passes that field, so both refer
     * to one object.
     */
    private void confirmTransactionForP2F( final MOPayYourFriendTransaction transaction, final TransactionChangeListener listener ) {

        showProgressDialog();

        // The network call runs off the main thread, and the result is handled back on the main
        // thread in onPostExecute.
        new AsyncTask<Void, Void, String>() {

            // Returns null on success and the error text on failure. API exceptions supply their
            // own message, and any other exception is turned into text by
            // MyOrderUtils.getErrorMessage.
            @Override
            protected String doInBackground( Void... params ) {

                try {

                    transaction.confirmPayYourFriend();

                } catch ( MyOrderAPIException ex ) {

                    return ex.getMessage();
                } catch ( Exception e ) {

                    return MyOrderUtils.getErrorMessage(e);
                }

                return null;
            }

            @Override
            protected void onPostExecute( String error ) {

                super.onPostExecute( error );
                // The dialog is dismissed before the activity check, so it is closed even when the
                // screen has been left.
                dismissProgressDialog();
                // Left while confirming, as on a rotation: no screen remains to move on from.
                if ( getActivity() == null ) {
                    return;
                }

                // An empty or null result is read as success, matching the null that
                // doInBackground returns when confirmPayYourFriend completes.
                if ( TextUtils.isEmpty( error ) ) {

                    if ( listener != null ) {
                        listener.postPerformTransaction();
                    } else {
                        // Without a listener, success simply steps back one screen.
                        getActivity().onBackPressed();
                    }

                } else {

                    // if activity still attached
                    if ( getActivity() != null ) {
                        showError( error );
                    }

                }
            }
        }.execute();
    }
}
