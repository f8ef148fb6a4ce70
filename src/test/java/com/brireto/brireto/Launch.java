package com.brireto.brireto;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part: starts MainActivity as Android does, with ACTION_VIEW and -Durl when one is
 * given and with the launcher's MAIN intent when none is, makes it visible and prints what shows.
 * Left out of the plain test run: mvn -q test -Dtest=Launch -Durl=https://example.org
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("address field: " + activity.texto.getText());
        for (int i = 0; i <= activity.botoes; i++) {
            System.out.println("tab " + i + ": " + shadowOf(activity.arrayWv[i]).getLastLoadedUrl());
        }
    }
}
