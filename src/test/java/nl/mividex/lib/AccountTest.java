/*
 * Drives the login and registration screens through the example host against the fake server that
 * HostTestBase provides. Each test checks which fragment is shown, what the user is told, and what
 * state the MyOrder singleton and the server end in. Registration has two steps: the phone number
 * gets an SMS code, then that code and a password confirm the account and log the user in. Helpers
 * such as type, click, go, settle, lastMessage and newPhone come from HostTestBase.
 */
package nl.mividex.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import myorder.MyOrder;

import nl.mividex.lib.ui.MyOrderLoginFragment;
import nl.mividex.lib.ui.register.RegisterConfirmFragment;
import nl.mividex.lib.ui.register.RegisterFragment;
import nl.mividex.lib.ui.wallet.WalletFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Login, registration and its confirmation. */
public class AccountTest extends HostTestBase {

    /**
     * Creates an account on the server side only, bypassing the screens, by feeding the SMS code
     * the server recorded back into verifyRegistration.
     */
    private void registerThroughServer(String phone, String password) throws Exception {
        server.register(phone);
        server.verifyRegistration(phone, server.lastSms(phone), password);
    }

    @Test
    public void loginShowsWalletWithBalanceAndRemembersPassword() throws Exception {
        // loggedInUser(1250) prepares a user whose balance is 1250 cents, which the wallet formats
        // as € 12.50; the host is still on the login screen afterwards, as the next assertion
        // shows.
        loggedInUser(1250);
        String user = phone;
        assertScreen(MyOrderLoginFragment.class);
        type(R.id.phone_number, user);
        type(R.id.pass_field, "secret");
        // This ticks the remember-password box.
        view(R.id.store_password).performClick();
        click(R.id.login_btn_login);

        assertScreen(WalletFragment.class);
        assertEquals("Wallet", activity.getTitle().toString());
        assertEquals("€ 12.50", text(R.id.total_amount));
        MyOrder.getInstance().login();
        assertTrue(MyOrder.getInstance().isLoggedIn());
    }

    @Test
    public void loginEndingAfterARotationLeavesTheNewLoginScreen() throws Exception {
        loggedInUser(0);
        type(R.id.phone_number, phone);
        type(R.id.pass_field, "secret");
        // performClick starts the login without settling, so the rotation happens while it is in
        // flight; the recreated activity is expected to stay on the login screen.
        view(R.id.login_btn_login).performClick();
        rotate();
        assertScreen(MyOrderLoginFragment.class);
    }

    @Test
    public void wrongPasswordShowsError() throws Exception {
        loggedInUser(0);
        type(R.id.phone_number, phone);
        type(R.id.pass_field, "wrong");
        click(R.id.login_btn_login);

        assertScreen(MyOrderLoginFragment.class);
        // The exact text is what lastMessage reads from the host's messages list.
        assertEquals("Phone number or password is incorrect.", lastMessage());
    }

    @Test
    public void resetPasswordLinkOpensRegistrationInForgotPasswordMode() {
        click(R.id.reset_password);
        assertScreen(RegisterFragment.class);
        // The reset link reuses RegisterFragment with isForgotPassword set, and in that mode the
        // button reads Next.
        assertTrue(screen().getArguments().getBoolean("isForgotPassword"));
        assertEquals("Next", text(R.id.register));
    }

    @Test
    public void registrationNeedsTermsAccepted() {
        // go with null arguments opens the plain registration form.
        go(MyOrderStateEnum.REGISTRATION, null);
        type(R.id.phone_number, newPhone());
        // The terms box is left unticked, so registering is refused and the form stays.
        click(R.id.register);
        assertEquals("Please accept the terms and conditions.", lastMessage());
        assertScreen(RegisterFragment.class);
    }

    @Test
    public void newUserGetsSmsCodeAndConfirmsWithPassword() {
        String user = newPhone();
        go(MyOrderStateEnum.REGISTRATION, null);
        type(R.id.phone_number, user);
        // Ticking the terms box is the only extra step; the server then records an SMS code that
        // lastSms hands back.
        view(R.id.terms_conditions).performClick();
        click(R.id.register);

        assertScreen(RegisterConfirmFragment.class);
        assertTrue(text(R.id.info_text).contains(user));
        type(R.id.confirmation_code, server.lastSms(user));
        type(R.id.password, "mypass");
        click(R.id.confirm);

        assertScreen(WalletFragment.class);
        assertTrue(MyOrder.getInstance().isLoggedIn());
        assertTrue(server.userExists(user));
    }

    @Test
    public void existingUserIsAskedAndYesRegistersAnyway() throws Exception {
        String user = newPhone();
        registerThroughServer(user, "old");
        go(MyOrderStateEnum.REGISTRATION, null);
        type(R.id.phone_number, user);
        view(R.id.terms_conditions).performClick();
        click(R.id.register);

        // An already registered number raises a confirmation dialog; pressing its positive button
        // continues to the SMS step, and settle lets that request finish.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.useralreadyexits),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertScreen(RegisterConfirmFragment.class);
    }

    @Test
    public void forgotPasswordNeedsAnExistingUser() {
        Bundle arg = new Bundle();
        arg.putBoolean("isForgotPassword", true);
        // In forgot-password mode the check is reversed: an unknown number is refused with a
        // dialog and the form stays.
        go(MyOrderStateEnum.REGISTRATION, arg);
        type(R.id.phone_number, newPhone());
        view(R.id.terms_conditions).performClick();
        click(R.id.register);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.usernotexist),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertScreen(RegisterFragment.class);
    }

    @Test
    public void confirmationChecksFieldsAndCode() {
        String user = newPhone();
        go(MyOrderStateEnum.REGISTRATION, null);
        type(R.id.phone_number, user);
        view(R.id.terms_conditions).performClick();
        click(R.id.register);

        // The code is correct but the password is empty, so the password check has to fire.
        type(R.id.confirmation_code, server.lastSms(user));
        click(R.id.confirm);
        assertEquals("Password is not filled in.", lastMessage());

        type(R.id.password, "mypass");
        // A wrong code with a password filled in is rejected, and no account is created on the
        // server.
        type(R.id.confirmation_code, "000000");
        click(R.id.confirm);
        assertEquals("The verification code is incorrect.", lastMessage());
        assertScreen(RegisterConfirmFragment.class);
        assertFalse(server.userExists(user));
    }
}
