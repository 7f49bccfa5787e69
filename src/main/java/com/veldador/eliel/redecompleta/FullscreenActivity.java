/*
 * Shows the page at server full screen in a WebView with JavaScript enabled, and on each launch
 * schedules a broadcast to AlarmReceiver that repeats every minute, starting immediately. The
 * static helpers read files from the app's private files folder.
 */
package com.veldador.eliel.redecompleta;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FullscreenActivity extends Activity {
    /**
     * onCreate reads this field once. A new value only takes effect for activities created after
     * it is set, which is how the tests point the page at their own server.
     */
    public static String server = "http://localhost:8080/esql.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView w = new WebView(this);
        w.getSettings().setJavaScriptEnabled(true);
        // With any WebViewClient set, clicked links load inside this WebView instead of being
        // handed to another app.
        w.setWebViewClient(new WebViewClient());
        setContentView(w);
        w.loadUrl(server);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Relaunching registers the same PendingIntent again (same component, request code 0), so
        // AlarmManager replaces the earlier alarm instead of adding another. The first alarm fires
        // right away, and later ones follow about every 60,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, alarmIntent);
    }

    public static String UNIVERSALDIR(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The whole file is decoded with the platform default charset. A missing or unreadable file
     * yields "" after printing the stack trace, so callers cannot tell it apart from an empty
     * file.
     */
    public static String LerArqUniv(Context context, String arq) {
        try {
            return new String(Files.readAllBytes(new File(UNIVERSALDIR(context) + "/" + arq).toPath()));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
