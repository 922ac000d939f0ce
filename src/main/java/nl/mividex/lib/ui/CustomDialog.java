/*
 * A borderless, untitled, non-cancelable dialog that shows the progress bar layout, optionally
 * with a message or without the spinner. Fragments show it as the loading dialog during background
 * calls, and it can close itself after a set delay.
 */
package nl.mividex.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import nl.mividex.lib.R;

public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
        init(false);
    }

    public CustomDialog(Context context, String userMessage) {
        super(context);
        init(false);
        // A null or empty message keeps whatever text the layout already has.
        if (!TextUtils.isEmpty(userMessage)) {
            ((TextView) findViewById(R.id.message)).setText(userMessage);
        }
    }

    public CustomDialog(Context context, boolean hideProgressBar) {
        super(context);
        init(hideProgressBar);
    }

    private void init(boolean hideProgressBar) {
        this.setCancelable(false);
        // requestWindowFeature must come before setContentView, and Android enforces this by
        // throwing.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progressbar_dialog_layout);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        if (hideProgressBar) {
            findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        super.show();

    }

    /**
     * delayMillis is a delay in milliseconds after which the dialog cancels and dismisses itself. For
     * example, 2000 closes it after two seconds.
     */
    public void show(int delayMillis) {
        super.show();
        // The Handler binds to the calling thread's looper, so show(int) must be called from a
        // thread that has one, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // cancel() notifies any cancel listener before the dialog closes.
                cancel();
                CustomDialog.this.dismiss();
            }
        }, delayMillis);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    protected CustomDialog(Context context, boolean cancelable,
                           DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

}
