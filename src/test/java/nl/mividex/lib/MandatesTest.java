/*
 * Tests the OTA top-up, automatic recharge and e-mail verification screens from the user's side.
 * Each test logs in a fresh user, may verify an e-mail, and opens a screen through the host's
 * state machine. Mandate dialogs are found by fragment tag and accepted with their own buttons,
 * and SMS and mail codes are read back from the server. Several tests break the flow midway, with
 * a rotation, an expired session or a destroyed host, and check where the user ends up and what
 * the server saved.
 */
package nl.mividex.lib;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import myorder.MyOrder;

import nl.mividex.lib.ui.email.verification.OtaConfirmEmailVerificationFragment;
import nl.mividex.lib.ui.email.verification.OtaEmailVerificationFragment;
import nl.mividex.lib.ui.providers.MOAutoRechargeTransactionFragment;
import nl.mividex.lib.ui.providers.MOIdealTransactionFragment;
import nl.mividex.lib.ui.providers.MOOtaTransactionFragment;
import nl.mividex.lib.ui.providers.confirm.AutoRechargeConfirmationFragment;
import nl.mividex.lib.ui.providers.confirm.OtaConfirmationFragment;
import nl.mividex.lib.ui.wallet.WalletFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OTA top-up, automatic recharge and e-mail verification. */
public class MandatesTest extends HostTestBase {

    private void verifiedEmail() throws Exception {
        // Verifies the address through the SDK directly, skipping the verification screens, using
        // the code the server mailed.
        MyOrder.getInstance().sendEmailVerification("me@example.com");
        MyOrder.getInstance().confirmEmailVerification(server.lastMail("me@example.com"));
    }

    private void openOta() {
        // OTA goes through FILL_WALLET with the screen named by FragmentClass, while auto recharge
        // has its own state and passes no class name.
        Bundle arg = new Bundle();
        arg.putString("PaymentProvider", "OTA");
        arg.putString("FragmentClass", "MOOtaTransactionFragment");
        go(MyOrderStateEnum.FILL_WALLET, arg);
    }

    private void openAutoRecharge() {
        Bundle arg = new Bundle();
        arg.putString("PaymentProvider", "AUTO");
        go(MyOrderStateEnum.AUTORECHARGE_START, arg);
    }

    /**
     * The OTA test ticks the agreement box before accepting; the auto recharge tests accept
     * without it.
     */
    private void acceptMandate(boolean tickAgreement) {
        Dialog mandate = dialog("MandateDialogFragment");
        if (tickAgreement) {
            mandate.findViewById(R.id.checkbox_agree_ota).performClick();
        }
        mandate.findViewById(R.id.mandate_btn_accept).performClick();
        settle();
    }

    @Test
    public void otaTopUpWithMandateAndSmsCodeRaisesBalance() throws Exception {
        // The 500-cent deposit links the account to IBAN; the masked hint and the prefix below
        // come from that linked account.
        loggedInUser(500);
        verifiedEmail();
        openOta();
        assertScreen(MOOtaTransactionFragment.class);
        assertEquals("******567", ((android.widget.EditText) view(R.id.bankAccountView)).getHint().toString());
        assertEquals("NL20INGB0", text(R.id.iBanPrefix));
        // OK stays disabled until the over-18 box is ticked.
        assertFalse(view(R.id.okButton).isEnabled());
        view(R.id.morethan18checkbox).performClick();
        assertTrue(view(R.id.okButton).isEnabled());

        type(R.id.bankAccountView, "1234567");
        // 0,50 is below the €1,00 minimum and 7654321 differs from the linked account, so both
        // presses stay on the form with a message.
        type(R.id.amountView, "0,50");
        click(R.id.okButton);
        assertEquals("Amount must be at least €1,00.", lastMessage());
        type(R.id.amountView, "25");
        type(R.id.bankAccountView, "7654321");
        click(R.id.okButton);
        assertEquals("This bank account does not match your linked account.", lastMessage());

        type(R.id.bankAccountView, "1234567");
        click(R.id.okButton);
        // The SMS confirmation screen appears only after the mandate is accepted.
        acceptMandate(true);
        assertScreen(OtaConfirmationFragment.class);
        type(R.id.confirmation_code, server.lastSms(phone));
        click(R.id.confirm);
        assertScreen(WalletFragment.class);
        // 500 cents from setup plus the 25 euros typed: 500 + 2500 = 3000.
        assertEquals(3000, balance());
    }

    @Test
    public void otaWithoutBankAccountOffersIdealDeposit() throws Exception {
        // With no deposit there is no linked account, so the host shows the OTA dialog; its
        // positive button leads to the iDEAL screen.
        loggedInUser(0);
        openOta();
        Dialog dialog = dialog("OtaDialogFragment");
        ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertScreen(MOIdealTransactionFragment.class);
    }

    @Test
    public void otaWithoutEmailLeadsThroughEmailVerification() throws Exception {
        // The deposit links an account but no e-mail is verified, so OTA first opens the e-mail
        // verification screens.
        loggedInUser(500);
        openOta();
        assertScreen(OtaEmailVerificationFragment.class);

        type(R.id.email, "not-an-address");
        click(R.id.confirm);
        assertEquals("Please enter a valid e-mail address.", lastMessage());
        type(R.id.email, "me@example.com");
        click(R.id.confirm);
        assertScreen(OtaConfirmEmailVerificationFragment.class);

        // A wrong code keeps the user on the confirmation screen; the mailed code leads on to the
        // wallet.
        type(R.id.confirmation_code, "000000");
        click(R.id.confirm);
        assertEquals("The verification code is incorrect.", lastMessage());
        type(R.id.confirmation_code, server.lastMail("me@example.com"));
        click(R.id.confirm);
        assertScreen(WalletFragment.class);

        // With the e-mail now verified, the same entry opens the OTA form itself.
        openOta();
        assertScreen(MOOtaTransactionFragment.class);
        assertEquals(View.VISIBLE, view(R.id.iBanPrefix).getVisibility());
    }

    @Test
    public void autoRechargeSignsMandateThenSavesWithResultOne() throws Exception {
        loggedInUser(500);
        verifiedEmail();
        openAutoRecharge();
        assertEquals("******567", ((android.widget.EditText) view(R.id.bankAccountView)).getHint().toString());
        // Amount and period are hidden until the active box is ticked.
        assertEquals(View.GONE, view(R.id.amountAndPeriodLayout).getVisibility());
        view(R.id.activeCheckBox).performClick();
        // Amount selection 2 and period selection 1 are expected to be saved as 5000 and mnd in
        // the account checked below.
        assertEquals(View.VISIBLE, view(R.id.amountAndPeriodLayout).getVisibility());
        ((Spinner) view(R.id.amountSpinner)).setSelection(2);
        ((Spinner) view(R.id.periodSpinner)).setSelection(1);
        type(R.id.bankAccountView, "1234567");
        view(R.id.morethan18checkbox).performClick();
        click(R.id.okButton);

        acceptMandate(false);
        assertScreen(AutoRechargeConfirmationFragment.class);
        type(R.id.confirmation_code, server.lastSms(phone));
        click(R.id.confirm);
        assertScreen(WalletFragment.class);
        // The account is read from the server, not the SDK, so this checks what was actually
        // saved.
        JSONObject account = server.accountJson(MyOrder.getInstance().getSessionToken());
        assertEquals("5000", account.getString("AutoChargeAmount"));
        assertEquals("mnd", account.getString("AutoChargePeriod"));
        assertEquals("true", account.getString("AutoCharge"));
    }

    @Test
    public void autoRechargeStartsNothingWhileItsAccountIsMissing() throws Exception {
        loggedInUser(500);
        // With sessions expired the account cannot load, and pressing OK leaves the form on screen
        // without starting a mandate.
        server.expireSessions();
        openAutoRecharge();
        type(R.id.bankAccountView, "1234567");
        view(R.id.morethan18checkbox).performClick();
        click(R.id.okButton);
        assertScreen(MOAutoRechargeTransactionFragment.class);
    }

    @Test
    public void autoRechargeAccountArrivingAfterTheHostClosedIsDropped() throws Exception {
        loggedInUser(500);
        Bundle arg = new Bundle();
        arg.putString("PaymentProvider", "AUTO");
        // Called directly instead of through go, so settle does not run. Only the main looper
        // idles, leaving the account fetch queued until after the host is destroyed; the test
        // passes if running it then throws nothing.
        activity.onStateChange(MyOrderStateEnum.AUTORECHARGE_START, true, arg);
        shadowOf(Looper.getMainLooper()).idle();
        activity.finish();
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void autoRechargeMandateAcceptedAfterARotationSavesTheChoices() throws Exception {
        loggedInUser(500);
        verifiedEmail();
        openAutoRecharge();
        // The period spinner keeps its default; only the amount is checked afterwards.
        view(R.id.activeCheckBox).performClick();
        ((Spinner) view(R.id.amountSpinner)).setSelection(2);
        type(R.id.bankAccountView, "1234567");
        view(R.id.morethan18checkbox).performClick();
        click(R.id.okButton);
        // The mandate dialog is open when the device turns; it is found and accepted on the new
        // host and must still carry the amount chosen before.
        rotate();
        acceptMandate(false);
        type(R.id.confirmation_code, server.lastSms(phone));
        click(R.id.confirm);
        assertScreen(WalletFragment.class);
        assertEquals("5000", server.accountJson(MyOrder.getInstance().getSessionToken()).getString("AutoChargeAmount"));
    }

    @Test
    public void autoRechargeWithSignedMandateConfirmsOnlyTheCode() throws Exception {
        loggedInUser(500);
        verifiedEmail();
        // A mandate already signed at the server makes OK go straight to code confirmation,
        // flagged by justConfirmMinitix.
        server.signMandate(MyOrder.getInstance().getSessionToken());
        openAutoRecharge();
        type(R.id.bankAccountView, "1234567");
        view(R.id.morethan18checkbox).performClick();
        click(R.id.okButton);

        assertScreen(AutoRechargeConfirmationFragment.class);
        assertTrue(screen().getArguments().getBoolean("justConfirmMinitix"));
        type(R.id.confirmation_code, "000000");
        click(R.id.confirm);
        assertEquals("The verification code is incorrect.", lastMessage());
        assertScreen(AutoRechargeConfirmationFragment.class);
        type(R.id.confirmation_code, server.lastSms(phone));
        click(R.id.confirm);
        assertScreen(WalletFragment.class);
        // The active box was never ticked, so the saved choice is AutoCharge false.
        assertEquals("false", server.accountJson(MyOrder.getInstance().getSessionToken()).getString("AutoCharge"));
    }
}
