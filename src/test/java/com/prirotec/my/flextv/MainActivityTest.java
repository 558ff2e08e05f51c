/*
 * Builds MainActivity with Robolectric through its full setup and checks that a FlexTvCanvasView
 * is a direct child of the root layout inside the content frame.
 */
package com.prirotec.my.flextv;

import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTheCanvasViewInPlace() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        FlexTvCanvasView canvas = null;
        // Only the root's direct children are scanned, so a canvas nested deeper leaves the result
        // null and the test fails.
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof FlexTvCanvasView) canvas = (FlexTvCanvasView) root.getChildAt(i);
        }
        assertNotNull(canvas);
    }
}
