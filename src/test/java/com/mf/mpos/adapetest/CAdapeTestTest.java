/*
 * Runs CAdapeTest.Test in a Robolectric activity and checks the dialog it shows: its title, and
 * the text in CAdapeTest.mTextView, which repeats the device model and a version line seven times.
 */
package com.mf.mpos.adapetest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** CAdapeTest.Test: its dialog with the phone's model and the SDK's version. */
@RunWith(RobolectricTestRunner.class)
public class CAdapeTestTest {
    @Test
    public void testShowsTheModelAndSdkVersionSevenTimes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CAdapeTest.Test(activity);
        // Idling the main looper runs the work that Test posted, so the dialog exists before
        // getLatestDialog is called.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("适配性测试", shadowOf(dialog).getTitle().toString());
        String text = CAdapeTest.mTextView.getText().toString();
        // new char[7] holds seven NUL chars, and each becomes one newline-led block, which gives
        // seven copies.
        assertEquals(new String(new char[7]).replace("\0", "\n" + Build.MODEL + "\nstand-in 1.0"), text);
    }
}
