/*
 * Launches the example host under Robolectric and lets the main looper finish queued fragment
 * work. It then prints the title and every visible text in the content frame, giving a quick look
 * at the first screen.
 */
package nl.mividex.example;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.mividex.lib.R;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host under Robolectric and prints what its first screen shows. Run it with
 * the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        ExampleHostActivity activity = Robolectric.setupActivity(ExampleHostActivity.class);
        // Running the main looper's pending work lets the login fragment's transaction commit and
        // its view inflate before the tree is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getTitle());
        print(activity.findViewById(R.id.content_frame));
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets, so an unfilled input still shows what it
            // is for; a null hint prints as [null].
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
