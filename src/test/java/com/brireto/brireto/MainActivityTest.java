/*
 * Robolectric tests drive MainActivity through its views, intents, menu and the WebView, Chrome
 * and download clients its tabs carry, and check each tab's result through the shadow's last
 * loaded URL. The helpers start the activity from an intent, or from the launcher plus a number of
 * "+" presses; they also read the address field, find the front view of the container and send a
 * real tap through the decor view. Each test builds its own activity, so nothing is shared between
 * tests. Within a test the order of clicks matters, because tab indexes, botoes and ultima follow
 * them.
 */
package com.brireto.brireto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** One test for each job of MainActivity, with the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity as Android does on a touch screen. */
    private static MainActivity start(Intent intent) {
        // Touch mode is set before the activity is built, so its views start in the same mode as
        // on a touch screen. The focus and keyboard checks below run under that mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() runs the activity through create, start and resume and makes it visible. By the
        // time it returns, listeners are installed and the first page has been requested.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts from the launcher and presses "+" for each extra tab. */
    private static MainActivity start(int extraTabs) {
        // A launcher intent carries no data, so tab zero loads whatever the address field submits
        // on start.
        MainActivity activity = start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        for (int i = 0; i < extraTabs; i++) {
            // Each press adds one tab, so after n presses tabs 0 to n exist and botoes equals n,
            // as the three taps below show.
            activity.findViewById(R.id.button2).performClick();
        }
        return activity;
    }

    private static String loaded(WebView view) {
        // Null when the view has never been asked to load anything, which the mailto case relies
        // on.
        return shadowOf(view).getLastLoadedUrl();
    }

    private static String field(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.editText)).getText().toString();
    }

    private static View front(MainActivity activity) {
        // The last child is drawn on top, so the selected tab is expected to be the container's
        // last child.
        return activity.container.getChildAt(activity.container.getChildCount() - 1);
    }

    private static void assertTabSettings(WebView tab) {
        WebSettings settings = tab.getSettings();
        // One combined check, so a failure says only that some setting is off, not which one.
        assertTrue(settings.getJavaScriptEnabled() && settings.supportMultipleWindows()
                && settings.getJavaScriptCanOpenWindowsAutomatically() && settings.getBuiltInZoomControls());
    }

    /** Taps the screen at the middle of the view, as a finger does, and lets the UI settle. */
    private static void tap(MainActivity activity, View view) {
        // Window position plus half the size gives the centre. For example, a 100x40 button at
        // (20, 300) is tapped at (70, 320).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Events go through the decor view so hit-testing picks the view under the point. Unlike
        // performClick, this fails when a button is covered or off screen.
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // View posts its click handler on ACTION_UP instead of running it at once, so the looper
        // must be idled before the click takes effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startWithoutUriSubmitsTheFieldIntoTabZero() {
        MainActivity activity = start(0);
        WebView tab = activity.findViewById(R.id.webview1);
        // With no URI, the field's starting text is submitted into tab zero.
        assertEquals("http://www.google.com", loaded(tab));
        assertTabSettings(tab);
        // The title flag must be cleared from the action bar's display options.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Test
    public void viewUriLoadsOnlyHttpAndHttps() {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        assertEquals("https://example.org/a", loaded(activity.arrayWv[0]));
        activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone@example.org")));
        // A scheme other than http or https leaves tab zero with nothing loaded at all.
        assertNull(loaded(activity.arrayWv[0]));
    }

    @Test
    public void doneActionLoadsTheAddressInTheSelectedTab() {
        MainActivity activity = start(1);
        EditText field = activity.findViewById(R.id.editText);
        // The starting keyboard state is recorded, because each done action is expected to flip it
        // rather than set it.
        boolean keyboard = shadowOf(activity.imm).isSoftInputVisible();
        String[][] forms = {{"example.com", "http://www.example.com"},
                {"www.example.com", "http://www.example.com"}, {"https://example.com/b", "https://example.com/b"},
                {"http://example.com/a", "http://example.com/a"}};
        for (String[] form : forms) {
            field.requestFocus();
            field.setText(form[0]);
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(form[1], loaded(activity.arrayWv[1]));
            assertFalse(field.isFocused());
            keyboard = !keyboard;
            assertEquals(keyboard, shadowOf(activity.imm).isSoftInputVisible());
        }
        field.setText("other.org");
        // Only the done action submits. GO leaves tab one on the last address, and typed text is
        // not loaded.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://example.com/a", loaded(activity.arrayWv[1]));
    }

    @Test
    public void focusShowsTheUrlSelectedAndBlurShowsTheTitle() {
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
        EditText field = activity.findViewById(R.id.editText);
        // The typed text is replaced on focus by the tab's URL, fully selected so the next
        // keystroke overwrites it.
        field.setText("typed");
        field.requestFocus();
        assertEquals("https://example.org/", field(activity));
        assertEquals(0, field.getSelectionStart());
        assertEquals(field.length(), field.getSelectionEnd());
        // On blur the field shows the page title, whatever was typed meanwhile.
        field.setText("typed");
        field.clearFocus();
        assertEquals(activity.arrayWv[0].getTitle(), field(activity));
    }

    @Test
    public void pageEventsShowUrlThenSelectedTitleUnlessTheFieldHasFocus() {
        MainActivity activity = start(1);
        EditText field = activity.findViewById(R.id.editText);
        for (int i : new int[] {0, 1}) {
            WebView tab = activity.arrayWv[i];
            // Selecting the tab first makes the field follow that tab's page events.
            activity.buttons[i].performClick();
            WebViewClient client = shadowOf(tab).getWebViewClient();
            client.onPageStarted(tab, "http://started.org/", null);
            assertEquals("http://started.org/", field(activity));
            client.onPageFinished(tab, "http://started.org/");
            assertEquals(tab.getTitle(), field(activity));
            // While the field has focus, neither page event may overwrite what the user is typing.
            field.requestFocus();
            field.setText("typing");
            client.onPageStarted(tab, "http://started.org/", null);
            client.onPageFinished(tab, "http://started.org/");
            assertEquals("typing", field(activity));
            field.clearFocus();
        }
    }

    @Test
    public void pageErrorSearchesTheFieldTextInTheTabThatFailed() {
        MainActivity activity = start(2);
        for (String[] text : new String[][] {{"http://www.bad.example/", "bad.example"}, {"Bad", "Bad"}}) {
            activity.texto.setText(text[0]);
            for (WebView tab : new WebView[] {activity.arrayWv[0], activity.arrayWv[1]}) {
                // The error is raised on tabs zero and one in turn. Each must load the search in
                // itself, not in the selected tab.
                shadowOf(tab).getWebViewClient().onReceivedError(tab, -2, "failed", "http://www.bad.example/");
                assertEquals("http://www.google.com/search?q=" + text[1], loaded(tab));
            }
            // Tab two had no error and keeps the page an extra tab opens with.
            assertEquals("http://www.hotmail.com", loaded(activity.arrayWv[2]));
        }
    }

    @Test
    public void faviconGoesOnTheButtonOfTheTabThatLoadedIt() {
        MainActivity activity = start(2);
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        shadowOf(activity.arrayWv[0]).getWebChromeClient().onReceivedIcon(activity.arrayWv[0], icon);
        // The icon becomes the background of the button of the tab that received it, not of the
        // selected tab's button.
        assertSame(icon, ((BitmapDrawable) activity.buttons[0].getBackground()).getBitmap());
        Bitmap other = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(activity.arrayWv[1]).getWebChromeClient().onReceivedIcon(activity.arrayWv[1], other);
        assertSame(other, ((BitmapDrawable) activity.buttons[1].getBackground()).getBitmap());
        // A tab that got no icon keeps a background that is not a bitmap.
        assertFalse(activity.buttons[2].getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void newTabButtonOpensUpToFiveTabsEachWithItsOwnButtonOnScreen() {
        MainActivity activity = start(0);
        View newTab = activity.findViewById(R.id.button2);
        for (int i = 0; i < 3; i++) {
            // Real taps, so each new button must be placed where a finger can reach it.
            tap(activity, newTab);
        }
        assertEquals(3, activity.botoes);
        Set<Point> cells = new HashSet<>();
        View root = activity.getWindow().getDecorView();
        for (View button : new View[] {newTab, activity.findViewById(R.id.button3), activity.buttons[0],
                activity.buttons[1], activity.buttons[2], activity.buttons[3]}) {
            int[] at = new int[2];
            button.getLocationInWindow(at);
            // Each button's far corner lies within the decor view, that is, fully on screen.
            assertTrue(at[0] + button.getWidth() <= root.getWidth() && at[1] + button.getHeight() <= root.getHeight());
            cells.add(new Point(at[0], at[1]));
        }
        // Six distinct top-left points for six buttons, so no two buttons sit at the same spot.
        assertEquals(6, cells.size());
        // The newest tab becomes selected, comes to the front and gets the same settings as tab
        // zero.
        assertEquals(3, activity.ultima);
        assertSame(activity.arrayWv[3], front(activity));
        assertEquals("http://www.hotmail.com", loaded(activity.arrayWv[3]));
        assertTabSettings(activity.arrayWv[3]);

        for (int i = 0; i < 3; i++) {
            // Three more presses from botoes 3 stop at 5. abas then holds botoes plus three
            // children: 8 here, and 4 for botoes 1 in the close test.
            newTab.performClick();
        }
        assertEquals(5, activity.botoes);
        assertEquals(8, activity.abas.getChildCount());
    }

    @Test
    public void tabButtonBringsItsTabToTheFrontAndShowsItsTitle() {
        MainActivity activity = start(2);
        // The order 1, 0, 2 makes every selection move away from a different tab.
        for (int i : new int[] {1, 0, 2}) {
            activity.buttons[i].performClick();
            assertEquals(i, activity.ultima);
            assertSame(activity.arrayWv[i], front(activity));
            assertEquals(activity.arrayWv[i].getTitle(), field(activity));
        }
    }

    @Test
    public void closeRemovesTheSelectedExtraTabAndSelectsTabZero() {
        MainActivity activity = start(2);
        View close = activity.findViewById(R.id.button3);
        activity.buttons[0].performClick();
        // Close with tab zero selected removes nothing, so botoes stays at 2.
        close.performClick();
        assertEquals(2, activity.botoes);

        activity.buttons[1].performClick();
        WebView closed = activity.arrayWv[1];
        WebView later = activity.arrayWv[2];
        close.performClick();
        // The closed tab's WebView is detached, the count drops and tab zero becomes selected.
        assertNull(closed.getParent());
        assertEquals(4, activity.abas.getChildCount());
        assertEquals(1, activity.botoes);
        assertEquals(0, activity.ultima);
        assertSame(activity.arrayWv[0], front(activity));
        // After a close the field shows tab zero's URL, not its title.
        assertEquals(activity.arrayWv[0].getUrl(), field(activity));

        // The later tab keeps a button of its own after a new tab is opened.
        activity.findViewById(R.id.button2).performClick();
        // After the close, the old tab two answers to button one, and the newly opened tab to
        // button two.
        activity.buttons[1].performClick();
        assertSame(later, front(activity));
        activity.buttons[2].performClick();
        assertSame(activity.arrayWv[2], front(activity));
        assertEquals(5, activity.container.getChildCount());
    }

    @Test
    public void backLeavesTheFieldThenGoesBackThenLeavesTheApp() {
        MainActivity activity = start(0);
        EditText field = activity.findViewById(R.id.editText);
        field.requestFocus();
        shadowOf(activity.arrayWv[0]).setCanGoBack(true);
        // The first back press only clears focus from the field. goBack is not called even though
        // history exists.
        activity.onBackPressed();
        assertFalse(field.isFocused());
        assertEquals(0, shadowOf(activity.arrayWv[0]).getGoBackInvocations());
        // With history, back calls goBack once and the activity stays open.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.arrayWv[0]).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.arrayWv[0]).setCanGoBack(false);
        // Without history, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuIsInTheToolbarAndConsumesItem1Only() {
        MainActivity activity = start(0);
        // The toolbar's menu is filled by posted work, so the looper is idled before the menu is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Item 1", activity.toolbar.getMenu().findItem(R.id.item1).getTitle().toString());
        // item1 is consumed, and any other id is reported as not handled.
        assertTrue(activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.item1)));
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
    }

    @Test
    public void fullscreenVideoSwapsTheContentForOneViewAtATime() {
        MainActivity activity = start(1);
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (WebView tab : new WebView[] {activity.arrayWv[0], activity.arrayWv[1]}) {
            WebChromeClient chrome = shadowOf(tab).getWebChromeClient();
            int[] hidden = new int[2];
            // A hide with nothing shown must call no callback, as the zero count below proves.
            chrome.onHideCustomView();
            View video = new View(activity);
            chrome.onShowCustomView(video, () -> hidden[0]++);
            // The video is placed in a holder that becomes content's first child, and the tab
            // container is hidden.
            assertSame(video.getParent(), content.getChildAt(0));
            assertEquals(View.GONE, activity.container.getVisibility());
            // A second show while one is displayed is refused and its callback runs at once. The
            // first video stays and its callback is not called.
            chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
            assertEquals(0, hidden[0]);
            assertEquals(1, hidden[1]);
            // The hide detaches the video, calls its callback once and puts the container back,
            // visible, as content's first child.
            chrome.onHideCustomView();
            assertNull(video.getParent());
            assertEquals(1, hidden[0]);
            assertSame(activity.container, content.getChildAt(0));
            assertEquals(View.VISIBLE, activity.container.getVisibility());
            // A second hide is a no-op and does not call the callback again.
            chrome.onHideCustomView();
            assertEquals(1, hidden[0]);
        }
    }

    @Test
    public void downloadInAnyTabIsQueuedInPublicDownloads() {
        MainActivity activity = start(1);
        DownloadManager manager = (DownloadManager) activity.getSystemService(DownloadManager.class);
        for (int i : new int[] {1, 0}) {
            shadowOf(activity.arrayWv[i]).getDownloadListener()
                    .onDownloadStart("http://files.example/a.zip", "agent", "attachment", "application/zip", 10);
            // Requests are numbered in queue order. Tab one downloads first, so 1 - i maps i = 1
            // to request 0 and i = 0 to request 1.
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(1 - i));
            assertEquals(Uri.parse("http://files.example/a.zip"), request.getUri());
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The file goes to the public Downloads folder under the URL's last path segment, here
            // a.zip.
            assertEquals(Uri.fromFile(new File(folder, "a.zip")), request.getDestination());
            assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
            assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
        }
    }
}
