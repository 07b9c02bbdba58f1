/*
 * Launches NewsActivity with the extras the notification puts on its intent, then checks the title
 * and the URL its WebView loaded. setup() runs the activity through create, start and resume, so
 * onCreate is done before the assertions. news_id and traffic_source are passed but not checked.
 */
package app.zendanex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsActivityTest {

    @Test
    public void showsTheNewsPageUnderItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class)
                .putExtra("news_id", "7")
                .putExtra("news_title", "Rain in Tbilisi")
                .putExtra("news_url", "https://news.example/7")
                .putExtra("traffic_source", "notify");
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();

        assertEquals("Rain in Tbilisi", activity.getTitle().toString());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // getChildAt(0) works because the WebView is the only view placed in android.R.id.content.
        assertEquals("https://news.example/7", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }
}
