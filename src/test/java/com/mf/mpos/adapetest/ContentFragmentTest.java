/*
 * Adds a ContentFragment to a bare Robolectric activity, then checks the retry button's label and
 * visibility and the text view's text.
 */
package com.mf.mpos.adapetest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ContentFragment in an activity: its text in a scroll view and its retry button. */
@RunWith(RobolectricTestRunner.class)
public class ContentFragmentTest {
    @Test
    public void showsItsTextAndRetryButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commitNow attaches the fragment and builds its views before it returns, so findViewById
        // finds them at once; a plain commit would leave them absent at this point.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new ContentFragment()).commitNow();
        Button retry = activity.findViewById(R.id.btnretry);
        assertEquals("重试", retry.getText().toString());
        assertTrue(retry.isShown());
        assertEquals("Hello world!", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
    }
}
