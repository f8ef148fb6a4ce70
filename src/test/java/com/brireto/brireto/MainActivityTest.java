package com.brireto.brireto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private static String loaded(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    /** Taps the screen at the middle of the view, as a finger does, and lets the UI settle. */
    private static void tap(MainActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTabButtonOpensUpToFiveTabsEachWithItsOwnButtonOnScreen() {
        MainActivity activity = start();
        View newTab = activity.findViewById(R.id.button2);
        for (int i = 0; i < 3; i++) {
            tap(activity, newTab);
        }
        assertEquals(3, activity.botoes);
        Set<Point> cells = new HashSet<>();
        View root = activity.getWindow().getDecorView();
        for (View button : new View[] {newTab, activity.findViewById(R.id.button3), activity.buttons[0],
                activity.buttons[1], activity.buttons[2], activity.buttons[3]}) {
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(at[0] + button.getWidth() <= root.getWidth() && at[1] + button.getHeight() <= root.getHeight());
            cells.add(new Point(at[0], at[1]));
        }
        assertEquals(6, cells.size());
        WebView tab = activity.arrayWv[3];
        assertEquals(3, activity.ultima);
        assertEquals("http://www.hotmail.com", loaded(tab));
        assertSame(activity.container, tab.getParent());
        WebSettings settings = tab.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.supportMultipleWindows()
                && settings.getJavaScriptCanOpenWindowsAutomatically() && settings.getBuiltInZoomControls());

        for (int i = 0; i < 3; i++) {
            newTab.performClick();
        }
        assertEquals(5, activity.botoes);
        assertEquals(8, activity.abas.getChildCount());
    }
}
