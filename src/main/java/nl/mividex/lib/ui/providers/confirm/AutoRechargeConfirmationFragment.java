/*
 * Collects a confirmation code for the current auto-recharge transaction and sends it through one
 * of two server flows. On the first visit the code goes to confirmTransactionForAutoRecharge and
 * then to saveMinitixForAutoRecharge. A result code of 1 finishes the transaction; a result code
 * of 2 reopens this screen with JUST_CONFIRMMINITIX set, so the next submit uses
 * confirmTransaction instead. The transaction is read from the MyOrder singleton in
 * onActivityCreated, so onClick depends on that having run first. The hosting activity must
 * implement OnFragmentStateChangeListener, because it receives the state changes.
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
import myorder.paymentprovider.auto.MOAutoRechargeTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderConstant;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class AutoRechargeConfirmationFragment extends MOTransactionFragment implements View.OnClickListener {

    private EditText confirmationCode;

    private MOAutoRechargeTransaction transaction;

    private OnFragmentStateChangeListener mCallback;

    /**
     * False on the first pass. It is true when startSaveMinitix reopens this screen after result
     * code 2, which makes onClick skip the save step.
     */
    private boolean isConfirmMinitix;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        View view = inflater.inflate( R.layout.ota_confirmation_fragment, container, false );
        getActivity().setTitle( getString( R.string.automaticcharge ) );

        confirmationCode = (EditText) view.findViewById( R.id.confirmation_code );
        view.findViewById( R.id.confirm ).setOnClickListener( this );

        // getArguments() is dereferenced directly, so the fragment needs an arguments Bundle even
        // on the first pass. The default false only covers a missing key, not a missing Bundle.
        isConfirmMinitix = this.getArguments().getBoolean( MyOrderConstant.JUST_CONFIRMMINITIX, false );
        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {

        super.onActivityCreated( savedInstanceState );

        // The cast assumes the shared current transaction is an auto-recharge one; any other type
        // throws ClassCastException here.
        transaction = (MOAutoRechargeTransaction) MyOrder.getInstance().getCurrentTransaction();
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public void onAttach( Activity activity ) {

        super.onAttach( activity );
        if ( activity instanceof OnFragmentStateChangeListener ) {
            mCallback = (OnFragmentStateChangeListener) activity;
            return;
        }
        // Failing at attach time means a host without the listener is caught at once, not at the
        // first state change.
        throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
    }

    public void onClick( View v ) {

        if ( TextUtils.isEmpty( confirmationCode.getText().toString() ) ) {
            showError( getString( R.string.msg_fill_confirmation_code ) );
        } else {

            // The code is stored on the transaction before branching, so both server flows send
            // it.
            transaction.setConfirmationCode( confirmationCode.getText().toString() );

            if ( isConfirmMinitix ) {
                startConfirmTransactionProcess();
            } else {
                confirmTransactionForAutoRecharge( transaction, new TransactionChangeListener() {

                    @Override
                    public void postPerformTransaction() {
                        startSaveMinitix();
                    }
                } );
            }
        }
    }

    private void startConfirmTransactionProcess() {

        confirmTransaction( transaction, new TransactionChangeListener() {

            @Override
            public void postPerformTransaction() {

                Bundle arg = new Bundle();
                // Any positive result code counts as success. Zero or a negative value shows the
                // incorrect-code message and keeps this screen open for another try.
                if ( transaction.getResultCode() > 0 ) {

                    arg.putSerializable( MOTransaction.class.getName(), transaction );
                    ( (OnFragmentStateChangeListener) getActivity() ).onStateChange( MyOrderStateEnum.FINISH_TRANSACTION, false, arg );

                } else {
                    showError( getString( R.string.verificationcodeincorrect ) );
                }
            }
        } );
    }

    private void startSaveMinitix() {

        saveMinitixForAutoRecharge( transaction, new TransactionChangeListener() {

            @Override
            public void postPerformTransaction() {

                // Only 1 finishes here, and 2 reopens the screen. Other result codes leave the
                // screen as it is.
                if ( transaction.getResultCode() == 1 ) {

                    Bundle arg = new Bundle();
                    arg.putSerializable( MOTransaction.class.getName(), transaction );
                    ( (OnFragmentStateChangeListener) getActivity() ).onStateChange( MyOrderStateEnum.FINISH_TRANSACTION, false, arg );

                } else if ( transaction.getResultCode() == 2 ) {

                    // show this screen again, this time only confirming the transaction
                    Bundle bundle = new Bundle();
                    // With this flag set, the reopened fragment's onClick calls
                    // startConfirmTransactionProcess. For example, result code 2 leads to
                    // AUTORECHARGE_CONFIRM with true, and the next submit confirms only.
                    bundle.putBoolean( MyOrderConstant.JUST_CONFIRMMINITIX, true );
                    mCallback.onStateChange( MyOrderStateEnum.AUTORECHARGE_CONFIRM, false, bundle );
                }
            }
        } );
    }
}
