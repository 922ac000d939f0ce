/*
 * Follows the path from the wallet's My cashless row to the cashless web pages. It checks the
 * screen title and the exact URL the web view loaded, including the request id, which the test
 * recomputes from the phone and today's date the same way CashlessWebFragment builds it.
 */
package nl.mividex.lib;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nl.mividex.lib.ui.CustomWebView;
import nl.mividex.lib.ui.cashless.CashlessWebFragment;
import nl.mividex.lib.ui.cashless.MyCashlessFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;
import nl.mividex.lib.utils.MyOrderUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** My cashless and its section pages. */
public class CashlessTest extends HostTestBase {

    private String loadedUrl() {
        // Robolectric's shadow records the last URL passed to loadUrl, so no page is actually
        // fetched.
        return shadowOf(first(screen().getView(), CustomWebView.class)).getLastLoadedUrl();
    }

    @Test
    public void walletRowOpensAddTokenPageOnceThenSectionsFromTheList() throws Exception {
        loggedInUser(0);
        go(MyOrderStateEnum.SHOW_WALLET, null);
        // The row opens the list with a key that forwards straight to the add-token page, leaving
        // the list on the back stack underneath.
        click(R.id.myCashless);

        assertScreen(CashlessWebFragment.class);
        assertEquals("Add token", activity.getTitle().toString());
        String requestId = MyOrderUtils.getSha1String(phone + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        assertEquals("http://localhost:8080/cashless?KEY=AddToken&RequestId=" + requestId, loadedUrl());

        // Back returns to the list, and because the key was consumed the list stays instead of
        // reopening the page.
        activity.onBackPressed();
        settle();
        assertScreen(MyCashlessFragment.class);
        ListView sections = first(screen().getView(), ListView.class);
        assertEquals(4, sections.getAdapter().getCount());
        assertEquals("Loyalty wallets", sections.getAdapter().getItem(3));
        // Position 1 is Coupons, the second entry of SECTIONS.
        sections.performItemClick(null, 1, 1);
        settle();
        assertScreen(CashlessWebFragment.class);
        assertEquals("Coupons", activity.getTitle().toString());
        assertEquals("http://localhost:8080/cashless?KEY=Coupons&RequestId=" + requestId, loadedUrl());
    }

    /** The screen's own view inside the wrappers the fragment manager puts around it. */
    private static <T extends View> T first(View view, Class<T> type) {
        // Descends through first children until the wanted type appears; the target has to sit on
        // that first-child chain.
        while (!type.isInstance(view)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return type.cast(view);
    }
}
