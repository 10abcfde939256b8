package com.ixvalio.cookrecipe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenrorio.jniGLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startBringsUpGameViewAndBanner() {
        ActivityController<StartActivity> c = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity a = c.get();
        FrameLayout frame = a.findViewById(R.id.GLFrame);
        assertTrue(frame.getChildAt(0) instanceof jniGLSurfaceView);
        assertEquals(2, frame.getChildCount());
        RelativeLayout rel = a.findViewById(R.id.relative_layout);
        assertTrue(rel.getChildAt(rel.getChildCount() - 1) instanceof LinearLayout);
        assertTrue(StartActivity.is_booting);
    }
}
