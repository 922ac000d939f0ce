/*
 * Turns a navigation state into one fragment transaction in a single shared container.
 * onFragmentStateChanged picks a MyOrderFragment for the state and lets a class named in the
 * arguments bundle override it. It then replaces the container's content and, if asked, records a
 * back stack entry. The one instance from getInstance keeps the container id and animation
 * resources between calls, so setResourceId and setcustomAnimations must be called before the
 * transitions they should affect. SHOW_HOME first empties the back stack, and states the switch
 * does not list produce no transaction.
 */
package nl.mividex.lib.ui.handler;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import nl.mividex.lib.R;
import nl.mividex.lib.ui.MyOrderFragment;
import nl.mividex.lib.ui.MyOrderLoginFragment;
import nl.mividex.lib.ui.cashless.CashlessWebFragment;
import nl.mividex.lib.ui.cashless.MyCashlessFragment;
import nl.mividex.lib.ui.email.verification.OtaConfirmEmailVerificationFragment;
import nl.mividex.lib.ui.email.verification.OtaEmailVerificationFragment;
import nl.mividex.lib.ui.history.PurchaseHistoryDetailsFragment;
import nl.mividex.lib.ui.history.PurchaseHistoryFragment;
import nl.mividex.lib.ui.providers.MOAutoRechargeTransactionFragment;
import nl.mividex.lib.ui.providers.MOPayYourFriendTransactionFragment;
import nl.mividex.lib.ui.providers.MOWithdrawTransactionFragment;
import nl.mividex.lib.ui.providers.confirm.AutoRechargeConfirmationFragment;
import nl.mividex.lib.ui.providers.confirm.OtaConfirmationFragment;
import nl.mividex.lib.ui.providers.confirm.PayYourFriendConfirmationFragment;
import nl.mividex.lib.ui.providers.confirm.WithdrawConfirmationFragment;
import nl.mividex.lib.ui.register.RegisterConfirmFragment;
import nl.mividex.lib.ui.register.RegisterFragment;
import nl.mividex.lib.ui.wallet.WalletFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

public class MOFragmentStateHandler {
    /**
     * Bundle key for a simple class name in nl.mividex.lib.ui.providers. For example
     * "MOWithdrawTransactionFragment" loads
     * nl.mividex.lib.ui.providers.MOWithdrawTransactionFragment in place of the fragment the state
     * would pick.
     */
    public static final String FRAGMENT_CLASS_ARGS = "FragmentClass";
    /**
     * Created eagerly when the class loads, so every getInstance call returns this same object and
     * all callers share its container id, animation settings and last fragment.
     */
    private static MOFragmentStateHandler ourInstance = new MOFragmentStateHandler();
    /**
     * Holds the fragment chosen by the most recent call that reached a listed state. It is
     * overwritten before use, so its old value matters only when reflection fails and the switch
     * result is kept.
     */
    private MyOrderFragment mContent;
    /**
     * Container view that the fragment replaces; the activity's layout must contain a view with
     * this id when a transaction commits.
     */
    private int resourceId = R.id.content_frame;
    /**
     * Zero counts as unset, because the transaction only applies animation ids greater than zero.
     */
    private Integer fragmentEnterAnimResource = 0;
    private Integer fragmentExitAnimResource = 0;
    private Integer fragmentPopEnterAnimResource = 0;
    private Integer fragmentPopExitAnimResource = 0;

    public static MOFragmentStateHandler getInstance() {
        return ourInstance;
    }

    private MOFragmentStateHandler() {
    }

    /**
     * Affects only transactions committed after the call; fragments already shown stay in the old
     * container.
     */
    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Picks a fragment by state, applies the optional class override and arguments, then builds
     * and commits one replace transaction. Returns with no change for a null activity, an unlisted
     * state, an unknown override class, or when no fragment results.
     */
    public void onFragmentStateChanged(FragmentActivity activity, MyOrderStateEnum state, boolean supportBack, Bundle fragmentArguments) {
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        switch (state) {
            case SHOW_HOME:
                // The count is read once before the loop, and each popBackStack call queues one
                // pop, so count calls remove every entry that existed. Example: with three
                // entries, three pops are queued before the wallet transaction.
                int count = fm.getBackStackEntryCount();
                for (int i = 0; i < count; ++i) {
                    fm.popBackStack();
                }
                // falls through to show the wallet
            case SHOW_WALLET:
            case LOGIN_DONE:
            case REGISTRATION_FINISH:
            case OTA_EMAIL_VERIFICATION_COMPLETED:
                mContent = new WalletFragment();
                break;
            case DO_LOGIN:
                mContent = new MyOrderLoginFragment();
                break;
            case REGISTRATION:
                mContent = new RegisterFragment();
                break;
            case CONFIRM_REGISTRATION:
                mContent = new RegisterConfirmFragment();
                break;
            case FILL_WALLET:
            case LINK_ORDER_PAYMENT_KEY:
                // Only the class named in the arguments gives these states a fragment.
                mContent = null;
                break;
            case WEB_VIEW:
                mContent = new CashlessWebFragment();
                break;
            case OTA_CONFIRM:
                mContent = new OtaConfirmationFragment();
                break;
            case EMAIL_VERIFICATION:
                mContent = new OtaEmailVerificationFragment();
                break;
            case EMAIL_CONFIRM:
                mContent = new OtaConfirmEmailVerificationFragment();
                break;
            case PURCHASE_HISTORY:
                mContent = new PurchaseHistoryFragment();
                break;
            case PURCHASE_HISTORY_DETAILS:
                mContent = new PurchaseHistoryDetailsFragment();
                break;
            case FINISH_TRANSACTION:
                mContent = new WalletFragment();
                break;
            case P2F_START:
                mContent = new MOPayYourFriendTransactionFragment();
                break;
            case P2F_CONFIRM:
                mContent = new PayYourFriendConfirmationFragment();
                break;
            case AUTORECHARGE_START:
                mContent = new MOAutoRechargeTransactionFragment();
                break;
            case AUTORECHARGE_CONFIRM:
                mContent = new AutoRechargeConfirmationFragment();
                break;
            case WITHDRAW:
                mContent = new MOWithdrawTransactionFragment();
                break;
            case WITHDRAW_CONFIRM:
                mContent = new WithdrawConfirmationFragment();
                break;

            case MY_CASHLESS:
                mContent = new MyCashlessFragment();
                break;
            // Any state not listed leaves the screen and mContent as they were.
            default:
                return;
        }
        // The class named in the arguments takes precedence over the switch result. If
        // instantiation or access fails, the switch result is kept. An unknown class, or no
        // fragment at all, aborts without any transaction.
        if (fragmentArguments != null) {
            // Only a simple name is read; the package prefix below fixes where the class is looked
            // up.
            String fragmentName = fragmentArguments.getString(FRAGMENT_CLASS_ARGS);
            if (!TextUtils.isEmpty(fragmentName)) {
                try {
                    // newInstance needs a public no-argument constructor on the named class.
                    mContent = (MyOrderFragment) Class.forName("nl.mividex.lib.ui.providers." + fragmentName).newInstance();
                } catch (InstantiationException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                } catch (ClassNotFoundException e) {
                    Log.e("MOFragmentStateHandler", e.getMessage());
                    // Returning here skips the transaction entirely, unlike the two exceptions
                    // above, which fall through with the switch result.
                    return;
                }
            }
            // The same bundle, class name entry included, becomes the fragment's arguments whether
            // the fragment came from the switch or from the override.
            if (mContent != null) {
                mContent.setArguments(fragmentArguments);
            }
        }
        if (mContent == null) {
            return;
        }

        FragmentTransaction ft = fm.beginTransaction();
        // When all four ids are above zero, enter, exit, pop-enter and pop-exit are used.
        // Otherwise enter and exit alone are used when both are set. Example:
        // setcustomAnimations(a, b, 0, 0) with positive a and b gives the two-argument form, with
        // no pop animations.
        if (fragmentEnterAnimResource > 0 && fragmentExitAnimResource > 0 && fragmentPopEnterAnimResource > 0 && fragmentPopExitAnimResource > 0) {
            ft.setCustomAnimations(fragmentEnterAnimResource, fragmentExitAnimResource, fragmentPopEnterAnimResource, fragmentPopExitAnimResource);
        } else if (fragmentEnterAnimResource > 0 && fragmentExitAnimResource > 0) {
            ft.setCustomAnimations(fragmentEnterAnimResource, fragmentExitAnimResource);
        }
        if (supportBack) {
            // The entry is named after the fragment's class, so a later pop by name can target it.
            ft.addToBackStack(mContent.getClass().getName());
        }
        // replace removes the fragments currently added to that container, so only the new
        // fragment remains there.
        ft.replace(resourceId, mContent);
        ft.commit();
    }

    /**
     * Stores the ids without applying them; they take effect on the next onFragmentStateChanged
     * transaction, and passing zeros turns animations off.
     */
    public void setcustomAnimations(int enter, int exit, int popEnter, int popExit) {
        fragmentEnterAnimResource = enter;
        fragmentExitAnimResource = exit;
        fragmentPopEnterAnimResource = popEnter;
        fragmentPopExitAnimResource = popExit;
    }
}
