/*
 * Each loadUrl is recorded by the base shadow and then posted to the main looper, where open
 * fetches the page, keeps its body as text and calls the app's onPageFinished. A javascript: URL
 * is not run. Instead the current document's markup is escaped and navigated to, relative to the
 * last page, so the app sees that markup in the URL it is given.
 */
package com.veldador.eliel.redecompleta;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The browser's part for tests: fetches each page over HTTP and runs AlarmReceiver's one script. */
@Implements(WebView.class)
public class BrowserShadow extends ShadowWebView {
    /**
     * Static and shared across all instances and tests. AppTest clears it before firing the alarm.
     */
    static final List<String> fetched = new ArrayList<>();
    @RealObject private WebView view;
    private URI page;
    private String text = "";

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // For example, with text ".NADA." the escaped markup is
        // "%3Chead%3E%3C/head%3E%3Cbody%3E.NADA.%3C/body%3E", which replaces the last path segment
        // of the page URL.
        String next = url.startsWith("javascript:") ? page.resolve(escape("<head></head><body>" + text + "</body>")).toString() : url;
        // Posting makes loading finish after loadUrl returns, as in a real WebView. It only runs
        // when the test idles the main looper.
        new Handler(Looper.getMainLooper()).post(() -> open(next));
    }

    private void open(String url) {
        fetched.add(url);
        page = URI.create(url);
        try (var in = page.toURL().openStream()) {
            // ISO-8859-1 maps each byte to one char, matching the encoding the server replies in.
            text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            // A failed fetch, such as a path the server does not serve, leaves the text empty, and
            // onPageFinished is still called.
            text = "";
        }
        getWebViewClient().onPageFinished(view, url);
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            boolean kept = c < 128 && (Character.isLetterOrDigit(c) || "@*_+-./".indexOf(c) >= 0);
            // Keeps the same characters as JavaScript's escape(). For example, 'á' becomes "%E1"
            // and '€' (U+20AC) becomes "%u20AC".
            b.append(kept ? String.valueOf(c) : String.format(c < 256 ? "%%%02X" : "%%u%04X", (int) c));
        }
        return b.toString();
    }
}
