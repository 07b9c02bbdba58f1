/*
 * Runs AlarmReceiver under Robolectric against a local HTTP server from NewsServer, which serves
 * news.json and thumb.png from a temporary folder. It then checks the notification the receiver
 * posts, the preferences it writes and the alarm it sets next. Each test writes the item and edits
 * notify_data, then broadcasts BOOT_COMPLETED. The receiver goes async, so the helpers first idle
 * the main looper and then wait on the pending result's future before any assertion runs.
 */
package app.zendanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import stubs.NewsServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * Milliseconds in a minute; assertNextCheckIn also uses it as the allowed error on the trigger
     * time.
     */
    private static final long MINUTE = 60 * 1000;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private HttpServer server;
    private String base;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so base is built from the port actually bound.
        server = NewsServer.start(0, dir.getRoot().toPath());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("notify_data", Context.MODE_PRIVATE);
        // The receiver takes its server address from news_server in notify_data, so every request
        // goes to the local server.
        prefs.edit().putString("news_server", base).apply();
        try (OutputStream out = new FileOutputStream(new File(dir.getRoot(), "thumb.png"))) {
            // A 300×200 source image, which the first test expects to reach the notification at
            // 140×110.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void holdNews(String id, String text, String urgent) throws IOException {
        // Builds the JSON by plain concatenation, so id and text must not contain quotes or
        // backslashes; the thumbnail URL points back at this server's thumb.png.
        Files.writeString(dir.getRoot().toPath().resolve("news.json"), "{\"news_id\":\"" + id
                + "\",\"news_text\":\"" + text + "\",\"news_thumb\":\"" + base + "/thumb.png\","
                + "\"news_url\":\"https://news.example/" + id + "\",\"news_urgent\":\"" + urgent + "\"}");
    }

    /** Sends BOOT_COMPLETED and returns once the receiver's main-thread part is done. */
    private BroadcastReceiver sendBoot() {
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast and runs onReceive; work handed to another
        // thread may still be running when this returns.
        shadowOf(Looper.getMainLooper()).idle();
        // The first matching receiver is the one whose async state awaitFinish inspects.
        return shadowOf(app).getReceiversForIntent(intent).get(0);
    }

    /** Waits until the receiver has finished the broadcast it went async for. */
    private void awaitFinish(BroadcastReceiver receiver) throws Exception {
        // A receiver that never called goAsync has no pending result to wait on, so it fails here.
        assertTrue("went async", shadowOf(receiver).wentAsync());
        ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
        // The future completes when the receiver calls finish; the 60-second limit makes a hung
        // receiver end in a TimeoutException instead of a stuck test.
        result.getFuture().get(60, TimeUnit.SECONDS);
    }

    private Notification boot() throws Exception {
        awaitFinish(sendBoot());
        // Reads notification id 0; the shadow gives null when none was posted, which the
        // no-notification tests assert.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    private void assertNextCheckIn(long minutes, long windowMinutes) {
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The trigger must be within one minute of now plus the given minutes. For 40 minutes that
        // is 2,400,000 ms ahead, give or take 60,000, because some time passes between scheduling
        // and this check. The window must match exactly, so 20 minutes means 1,200,000 ms.
        assertEquals(minutes * MINUTE, alarm.getTriggerAtMs() - System.currentTimeMillis(), MINUTE);
        assertEquals(windowMinutes * MINUTE, alarm.getWindowLengthMs());
        // The alarm's PendingIntent must target AlarmReceiver, so the check runs again when it
        // fires.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootShowsNewNewsAndChecksAgainIn40Minutes() throws Exception {
        holdNews("42", "Rain in Tbilisi", "yes");

        Notification notification = boot();

        assertEquals("CHANNEL_01", notification.getChannelId());
        // contentView is a RemoteViews; applying it inflates a real view, so its text and image
        // can be read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Rain in Tbilisi", ((TextView) view.findViewById(R.id.text)).getText().toString());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.image)).getDrawable()).getBitmap();
        // The 300×200 thumb.png comes out at 140×110, so the aspect ratio is not kept.
        assertEquals(140, thumb.getWidth());
        assertEquals(110, thumb.getHeight());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("news_id"));
        assertEquals("Rain in Tbilisi", open.getStringExtra("news_title"));
        assertEquals("https://news.example/42", open.getStringExtra("news_url"));
        assertEquals("notify", open.getStringExtra("traffic_source"));
        // The receiver stores the id of the item it showed, and the next test depends on this to
        // show nothing for a repeat.
        assertEquals("42", prefs.getString("last_news_id", null));
        assertNextCheckIn(40, 20);
    }

    @Test
    public void sameNewsAgainShowsNothingAndChecksAgainIn15Minutes() throws Exception {
        holdNews("42", "Rain in Tbilisi", "yes");
        // Storing the same id as the held item marks that item as already shown.
        prefs.edit().putString("last_news_id", "42").apply();

        assertNull(boot());
        assertNextCheckIn(15, 10);
    }

    @Test
    public void soundOffPutsUrgentNewsOnTheSilentChannel() throws Exception {
        holdNews("43", "Storm warning", "yes");
        // With sound on, urgent news went to CHANNEL_01 in the first test; with sound off it must
        // go to CHANNEL_02.
        prefs.edit().putString("notify_sound", "no").apply();

        assertEquals("CHANNEL_02", boot().getChannelId());
    }

    @Test
    public void disabledNotificationsMakeNoRequest() throws Exception {
        holdNews("44", "Storm warning", "yes");
        prefs.edit().putString("notify_enabled", "no").apply();

        assertNull(boot());
        // No stored id shows the item was never fetched, even though the server holds one.
        assertFalse(prefs.contains("last_news_id"));
        assertNextCheckIn(15, 10);
    }

    @Test
    public void failedAnswersShowNothing() throws Exception {
        holdNews("45", "Storm warning", "yes");
        // Prefixing /missing moves the request path off /android/, so the server answers 404.
        prefs.edit().putString("news_server", base + "/missing").apply();
        assertNull("non-200 answer", boot());
        assertFalse(prefs.contains("last_news_id"));

        prefs.edit().putString("news_server", base).apply();
        holdNews("46", "", "yes");
        assertNull("empty text", boot());
        // An item with empty text is still stored as seen, although no notification is posted.
        assertEquals("46", prefs.getString("last_news_id", null));

        // Without news.json the server answers {"res":"no"}.
        Files.delete(dir.getRoot().toPath().resolve("news.json"));
        assertNull("no news", boot());

        holdNews("47", "Storm warning", "yes");
        // With the server stopped the connection is refused, and last_news_id stays at the earlier
        // 46.
        server.stop(0);
        assertNull("refused connection", boot());
        assertEquals("46", prefs.getString("last_news_id", null));
        assertNextCheckIn(15, 10);
    }

    @Test
    public void aSilentServerDoesNotHoldTheMainThread() throws Exception {
        // A backlog of 1 and no accept call mean the system takes the connection but never answers
        // it, so a request made on the main thread would hang.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            prefs.edit().putString("news_server", "http://127.0.0.1:" + silent.getLocalPort()).apply();
            long start = System.nanoTime();
            BroadcastReceiver receiver = sendBoot();
            // sendBoot returning within five seconds shows that the wait on the network happens
            // off the main thread.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
            // Closing the socket makes the pending request fail, which lets the receiver finish
            // and set its retry alarm.
            silent.close();
            awaitFinish(receiver);
        }
        assertNextCheckIn(15, 10);
    }

    @Test
    public void downloadTextEndsEveryLineWithANewline() throws IOException {
        Files.writeString(dir.getRoot().toPath().resolve("lines.txt"), "one\ntwo");

        // The file has no trailing newline, yet the text that comes back has a newline after each
        // of its two lines.
        assertEquals("one\ntwo\n", new AlarmReceiver().downloadText(base + "/lines.txt"));
    }
}
