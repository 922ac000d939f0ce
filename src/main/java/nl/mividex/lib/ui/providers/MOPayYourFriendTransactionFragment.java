/*
 * Lets the user send money to a phone number. The form takes a number, typed or picked from
 * contacts, an amount and a description. The next button validates these, fills the transaction
 * and performs it, then moves the host activity to P2F_CONFIRM. The transaction is created in
 * onActivityCreated from the provider name read in onCreate; startPayment does nothing, so only
 * the button starts a payment.
 */
package nl.mividex.lib.ui.providers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import myorder.MyOrder;
import myorder.order.MOOrder;
import myorder.paymentprovider.PaymentProvider;
import myorder.paymentprovider.minitix.MOPayYourFriendTransaction;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.MOTransactionFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;
import nl.mividex.lib.utils.PriceUtils;

public class MOPayYourFriendTransactionFragment extends MOTransactionFragment implements View.OnClickListener {

    private OnFragmentStateChangeListener mCallback;

    private String providerName;

    private MOPayYourFriendTransaction transaction;

    private Button btnNext;

    private EditText descriptionView;

    private EditText amountView;

    private EditText phoneNumberView;

    private ImageView selectContactButton;

    /**
     * Request code that routes the contact picker's answer to readContact in onActivityResult.
     */
    private static final int REQUESTCODE_CONTACT = 1007;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            providerName = getArguments().getString(PaymentProvider.class.getSimpleName());
            setOrder((MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName()));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The transaction is created only when none exists yet, so a second call keeps the same
        // one.
        if (transaction == null)
            transaction = (MOPayYourFriendTransaction) MyOrder.getInstance().newTransactionForProvider(providerName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnFragmentStateChangeListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentStateChangeListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pay_your_friends_fragment, container, false);
        getActivity().setTitle(getString(R.string.payfriends));

        selectContactButton = (ImageView) v.findViewById(R.id.selectContactButton);
        phoneNumberView = (EditText) v.findViewById(R.id.phoneNumberView);
        amountView = (EditText) v.findViewById(R.id.amountView);
        descriptionView = (EditText) v.findViewById(R.id.detailsView);
        btnNext = (Button) v.findViewById(R.id.btnNextPayFriend);

        selectContactButton.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        return v;
    }

    private void startContactIntent() {
        // Asks for a single phone-number entry; the result comes back in onActivityResult under
        // REQUESTCODE_CONTACT.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        startActivityForResult(intent, REQUESTCODE_CONTACT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUESTCODE_CONTACT:
                // Any exception while reading shows the contact-access-denied message, including
                // the null intent that comes back when the picker returns no data.
                try {
                    readContact(data.getData());
                } catch (Exception ex) {
                    showError(getString(R.string.msgcontactaccessdenied));
                }
                break;

            default:
                break;
        }
    }

    private void readContact(Uri contactUri) {
        // Only the number column is queried; the first row's value fills the phone field, and
        // focus then moves to the amount.
        String[] projection = {
            Phone.NUMBER
        };
        Cursor cursor = getActivity().getContentResolver().query(contactUri, projection, null, null, null);
        cursor.moveToFirst();
        int numberColumn = cursor.getColumnIndex(Phone.NUMBER);
        phoneNumberView.setText(cursor.getString(numberColumn));
        cursor.close();

        amountView.requestFocus();
    }

    /**
     * Checks run in order and stop at the first empty or too-low field, so only one error is shown
     * at a time.
     */
    private boolean validatePayDetail() {
        if (phoneNumberView.getText().toString().trim().length() == 0) {
            showError(getString(R.string.phonerequired));
            return false;
        }
        if (amountView.getText().toString().trim().length() == 0) {
            showError(getString(R.string.notfilledin, getString(R.string.amount)));
            return false;
        }
        // The parsed amount is compared with 100, the same number PriceUtils formats for the
        // message, so both must be changed together.
        if (MyOrderUtils.getAmount(amountView.getText().toString()) < 100) {
            showError(getString(R.string.nothighenough, getString(R.string.amount), PriceUtils.getString(100L)));
            return false;
        }
        if (descriptionView.getText().toString().trim().length() == 0) {
            showError(getString(R.string.detailsrequired));
            return false;
        }
        return true;
    }

    @Override
    protected void startPayment() {
    }

    private void startPaymentForFriend() {
        // All whitespace and hyphens are removed, e.g. "06 12-34" becomes "061234".
        transaction.setToMobileNumber(phoneNumberView.getText().toString().replaceAll("\\s", "").replaceAll("-", ""));
        transaction.setAmount(MyOrderUtils.getAmount(amountView.getText().toString()));
        try {
            // The description is URL-encoded as UTF-8 before it is stored, e.g. "a b" becomes
            // "a+b"; if encoding fails, the error is only logged and no description is set.
            transaction.setDescription(URLEncoder.encode(descriptionView.getText().toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(MOPayYourFriendTransactionFragment.class.getName(), e.getMessage());
        }

        // After the transaction succeeds, the host activity is switched to P2F_CONFIRM with no
        // arguments.
        performTransaction(transaction, false, new TransactionChangeListener() {
            @Override
            public void postPerformTransaction() {
                mCallback.onStateChange(MyOrderStateEnum.P2F_CONFIRM, false, null);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view id; other ids are ignored.
        if (v.getId() == R.id.selectContactButton)
            startContactIntent();
        else if (v.getId() == R.id.btnNextPayFriend) {
            if (!validatePayDetail())
                return;

            // Start a transaction
            startPaymentForFriend();
        }
    }
}
