/*
 * Polls a news server from an alarm broadcast and posts one custom-layout notification that opens
 * NewsActivity when the server reports an item that was not seen before. onReceive moves the work
 * to a worker thread. checkNews gets JSON text through downloadText and keeps the newest news ID
 * in the "notify_data" preferences. It then gets the image through downloadThumbnail and builds
 * the notification. Afterwards checkNews re-arms an AlarmManager alarm aimed back at this
 * receiver, so each run schedules the next one, with a longer delay after a notification than
 * after none.
 */
package app.zendanex.android;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Fetches an image over HTTP and turns it into a 140x110 thumbnail with ThumbnailUtils, which
     * center-crops to that aspect ratio and then scales. Returns null on IOException, and the
     * finally block disconnects whether or not the fetch succeeded.
     */
    public Bitmap downloadThumbnail(String url) {
        HttpURLConnection httpUrlConnection = null;
        try {
            httpUrlConnection = (HttpURLConnection) new URL(url).openConnection();
            int bitmapWidth = 140, bitmapHeight = 110;
            // Allows 10 s to connect and 20 s per read, so a stalled server costs a bounded wait
            // on the worker thread rather than an open-ended one.
            httpUrlConnection.setConnectTimeout(10000);
            httpUrlConnection.setReadTimeout(20000);
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.connect(); // throws IOException
            InputStream in = httpUrlConnection.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return ThumbnailUtils.extractThumbnail(bmp, bitmapWidth, bitmapHeight);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (httpUrlConnection != null)
                httpUrlConnection.disconnect();
        }
    }

    /**
     * Returns the body only for a 200 or 201 response. Any other status falls through to the final
     * null, and any exception also yields null, so callers must treat null as "nothing to show".
     */
    public String downloadText(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(20000);
            con.connect(); // throws IOException
            int rspCode = con.getResponseCode();

            if (rspCode == HttpURLConnection.HTTP_OK || rspCode == HttpURLConnection.HTTP_CREATED) {
                BufferedReader bReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bReader.readLine()) != null) {
                    // readLine strips line terminators, so one "\n" is put back per line; the JSON
                    // parser later skips this whitespace.
                    sb.append(line).append("\n");
                }
                bReader.close();
                return sb.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (con != null)
                try {
                    con.disconnect();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both downloads in checkNews are synchronous and can take up to a minute, too long for
        // the main thread, so they run on a worker thread and goAsync keeps the broadcast open.
        final PendingResult pendingResult = goAsync();
        new Thread(() -> {
            try {
                checkNews(context, intent);
            } finally {
                // In finally so the broadcast is released even when checkNews throws an unchecked
                // error.
                pendingResult.finish();
            }
        }).start();
    }

    /**
     * Uses two separate try blocks so that a failed download, missing JSON key or notification
     * error is swallowed by the first, and the rescheduling in the second still runs.
     */
    private void checkNews(Context context, Intent intent) {
        final int SDK_INT = Build.VERSION.SDK_INT;
        // Chooses the next alarm delay below: true only once an item with non-empty text,
        // thumbnail and URL has been accepted.
        boolean isThereNotify = false;

        try {
            String myPreferences = "notify_data";
            SharedPreferences prefs = context.getSharedPreferences(myPreferences, Context.MODE_PRIVATE);
            // A missing key reads as "yes", so notifications are on until something stores another
            // value. When off, nothing is fetched, but the next check is still scheduled.
            String notify_enabled = prefs.getString("notify_enabled", "yes");

            if (notify_enabled.equals("yes")) {
                int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                String url = prefs.getString("news_server", "https://news.example") + "/android/?ajax=notify&act=get";
                // Sends the current hour (0–23) to the server. The millisecond timestamp makes
                // every URL unique, so no cache can replay an old answer; at 14:05 the query ends
                // with "&h=14&noCache=" followed by the current millis.
                url += "&h=" + h;
                url += "&noCache=" + System.currentTimeMillis();

                String inString = downloadText(url);

                // The null check covers every failure path of downloadText.
                if (null != inString && !TextUtils.isEmpty(inString)){
                    JSONObject jObj = new JSONObject(inString);
                    // getString throws JSONException when "res" is absent; the outer catch absorbs
                    // it.
                    String jRes = jObj.getString("res");

                    if(jRes.equals("yes")) {
                        JSONObject jNews = jObj.getJSONObject("news");
                        // The default "0" means the first poll notifies for any ID other than "0";
                        // afterwards an ID equal to the stored one is skipped, so each item is
                        // shown at most once.
                        String lastNewsId = prefs.getString("last_news_id", "0");
                        String news_id = jNews.getString("news_id");

                        if(!news_id.equals(lastNewsId)) {
                            // Set last notified news ID
                            SharedPreferences.Editor editor = prefs.edit();
                            // The ID is stored before the fields are checked and the notification
                            // built. An item with an empty field, or whose build throws, is
                            // therefore never retried on later polls.
                            editor.putString("last_news_id", news_id);
                            editor.apply();
                            // Set last notified news ID end

                            String news_text = jNews.getString("news_text");
                            String news_thumb = jNews.getString("news_thumb");
                            String news_url = jNews.getString("news_url");

                            String news_urgent = "no";
                            String notify_sound = prefs.getString("notify_sound", "yes");

                            if(notify_sound.equals("yes")) {
                                // The server's urgency flag is read only when the user allows
                                // sound; otherwise news_urgent stays "no". For example,
                                // notify_sound "no" with server urgent "yes" routes the item to
                                // CHANNEL_02 without sound.
                                news_urgent = jNews.getString("news_urgent");
                            }

                            if (!TextUtils.isEmpty(news_text) && !TextUtils.isEmpty(news_thumb) && !TextUtils.isEmpty(news_url)) {
                                // Counts as notified even if building the notification fails
                                isThereNotify = true;
                                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                String CHANNEL_ID = "";

                                // Uses two channel IDs because from Android O on, sound and
                                // vibration belong to the channel. Once a channel exists,
                                // re-creating it with the same ID does not change those settings,
                                // so each ID keeps one behavior.
                                if (news_urgent.equals("yes")) {
                                    CHANNEL_ID = "CHANNEL_01";
                                } else {
                                    CHANNEL_ID = "CHANNEL_02";
                                }

                                if (SDK_INT >= Build.VERSION_CODES.O) {
                                    int importance = NotificationManager.IMPORTANCE_HIGH;
                                    // Both channels get the same fixed display name and high
                                    // importance; they differ only in sound and vibration.
                                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "ახალი ამბები", importance);
                                    // urgent news vibrates, other news is silent
                                    if (news_urgent.equals("yes")) {
                                        notificationChannel.enableVibration(true);
                                    } else {
                                        notificationChannel.enableVibration(false);
                                        notificationChannel.setSound(null, null);
                                    }

                                    if (notificationManager != null) {
                                        notificationManager.createNotificationChannel(notificationChannel);
                                    }
                                }

                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

                                // Open NewsActivity, start
                                int request_code = 0;
                                Intent newsIntent = new Intent(context, NewsActivity.class);
                                newsIntent.putExtra("news_id", news_id);
                                newsIntent.putExtra("news_title", news_text);
                                newsIntent.putExtra("news_url", news_url);
                                newsIntent.putExtra("traffic_source", "notify");
                                // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent
                                // is reused and its extras are replaced by the newest item's, so
                                // tapping an older notification opens the latest news.
                                PendingIntent pendingIntent = PendingIntent.getActivity(context, request_code, newsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                // Open NewsActivity, end

                                // Building Custom Notification Layout, start
                                RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.notification_custom_small);
                                // The image downloads synchronously here, adding up to its connect
                                // and read timeouts to this run.
                                smallView.setBitmap(R.id.image, "setImageBitmap", downloadThumbnail(news_thumb));
                                smallView.setTextViewText(R.id.text, news_text);
                                // Building Custom Notification Layout, end

                                builder.setAutoCancel(true);
                                builder.setSmallIcon(R.mipmap.ic_launcher);
                                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
                                builder.setCustomContentView(smallView);
                                // The same view serves as the collapsed and the expanded layout,
                                // so expanding shows no extra content.
                                builder.setCustomBigContentView(smallView);
                                builder.setContentIntent(pendingIntent);

                                // The builder's sound and vibration settings apply before Android
                                // O, where channels do not exist. The pattern waits 0 ms, vibrates
                                // 250 ms, pauses 250 ms, then vibrates 250 ms.
                                if (news_urgent.equals("yes")) {
                                    Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                                    builder.setSound(soundUri);
                                    builder.setVibrate(new long[]{0, 250, 250, 250});
                                } else {
                                    builder.setSound(null);
                                }

                                if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    // Before Android O, maximum priority is what makes the
                                    // notification prominent; from O on, the channel importance
                                    // set above does this.
                                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                                }

                                if (notificationManager != null) {
                                    // With the fixed ID 0, each new item replaces the previous
                                    // notification instead of stacking beside it.
                                    notificationManager.notify(0, builder.build());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Schedule the next check
        try {
            int interval = 0;
            Intent notificationIntent = new Intent(context, AlarmReceiver.class);
            // Builds the same intent and request code on every run, so the PendingIntent matches
            // the one already registered, and AlarmManager replaces that alarm instead of adding a
            // second.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (null != alarmManager) {
                // After a notification, KitKat and later fire somewhere between 40 and 60 minutes
                // later, while older releases fire at exactly 60 minutes. Without one, the window
                // is 15 to 25 minutes, or exactly 20 on older releases. RTC_WAKEUP wakes the
                // device for each check.
                if (isThereNotify) {
                    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        interval = 40 * 60 * 1000;
                        // Half the interval: 2,400,000 / 2 = 1,200,000 ms, a 20-minute window that
                        // lets the system batch this alarm with others.
                        long windowLength = interval / 2;
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, windowLength, pendingIntent);
                    } else {
                        interval = 60 * 60 * 1000;
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                    }
                } else {
                    if (SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        interval = 15 * 60 * 1000;
                        long windowLength = 10 * 60 * 1000;
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, windowLength, pendingIntent);
                    } else {
                        interval = 20 * 60 * 1000;
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pendingIntent);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
