/*
 * Checks, under Robolectric, how CodeEntryTracker turns key presses into a four-digit code: digits
 * fill the four text boxes in order, delete empties the last filled box, and other keys are
 * skipped. setEntry is expected to return null until the fourth digit, and then the whole code.
 */
package com.draratro.singstar.codeentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.singstar.MainActivityControllerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodeEntryTrackerTest {

    @Test
    public void digitsFillTheBoxesDeleteEmptiesTheLastAndTheFourthDigitGivesTheCode() {
        MainActivityControllerActivity activity = Robolectric.buildActivity(MainActivityControllerActivity.class).get();
        // The boxes are kept in an array so the test can read back what each one shows.
        TextView[] boxes = { new TextView(activity), new TextView(activity), new TextView(activity), new TextView(activity) };
        // One ImageView is passed for all four image arguments, because the test only reads the
        // text boxes.
        ImageView image = new ImageView(activity);
        // The test asserts nothing about the numbers, the null or the extra views passed here.
        CodeEntryTracker tracker = new CodeEntryTracker(activity, boxes[0], boxes[1], boxes[2], boxes[3], image, image, image, image,
                new TextView(activity), 80, 110, 80, 3, null, new RelativeLayout(activity), new ImageView(activity), new TextView(activity),
                0, 446, 320, new ImageView(activity), new ImageView(activity));

        // Delete on empty boxes is expected to do nothing and return null.
        assertNull(tracker.setEntry(KeyEvent.KEYCODE_DEL));
        assertNull(tracker.setEntry(KeyEvent.KEYCODE_7));
        assertNull(tracker.setEntry(KeyEvent.KEYCODE_2));
        // Trace: 7 fills box 0 and 2 fills box 1, then delete clears box 1 again, so the next
        // digit, 0, lands in box 1.
        assertNull(tracker.setEntry(KeyEvent.KEYCODE_DEL));
        assertEquals("", boxes[1].getText().toString());
        assertNull(tracker.setEntry(KeyEvent.KEYCODE_0));
        // The letter key is expected to be skipped, so 9 and 5 fill boxes 2 and 3 and the code
        // reads 7095.
        assertNull(tracker.setEntry(KeyEvent.KEYCODE_A));
        assertNull(tracker.setEntry(KeyEvent.KEYCODE_9));
        assertEquals("7095", tracker.setEntry(KeyEvent.KEYCODE_5));
        assertNull("a fifth digit is not taken", tracker.setEntry(KeyEvent.KEYCODE_1));
        // The boxes keep their digits after the code is returned and after the fifth digit is
        // refused.
        assertEquals("7", boxes[0].getText().toString());
        assertEquals("5", boxes[3].getText().toString());
    }
}
