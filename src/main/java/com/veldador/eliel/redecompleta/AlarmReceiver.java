/*
 * Polls a server from a broadcast by loading pages in an off-screen WebView and reading each
 * page's HTML back through the URL of the next load. onReceive reads id.db and token.db, loads the
 * checkmsg page, and onPageFinished reacts to each load in turn. A plain message is shown as a
 * notification through Notify. A new asset name leads to a getb64 fetch whose decoded text
 * EscreveArqPrivado writes to a file. Two static fields carry state from one page load to the
 * next, and the goAsync result stays open until a final branch calls finish.
 */
package com.veldador.eliel.redecompleta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    /**
     * Name of the asset being fetched; set when the getb64 request is sent and read when its
     * content arrives on a later page load.
     */
    public static String arqNewAsset = "";
    /**
     * True only between the getb64 page finishing and the next page load, so that load is treated
     * as file content.
     */
    public static boolean VINDO_DA_BASE64 = false;

    WebView w;


    @Override public void onReceive(final Context context, Intent intent){

        // Keeps the broadcast alive after onReceive returns; each final branch below must call
        // finish.
        final PendingResult pendingResult = goAsync();
        final WebView w = new WebView(context);
        w.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {

                // JavaScript has to be on before the javascript: URLs below can run.
                w.getSettings().setJavaScriptEnabled(true);

                if(url.indexOf("?p=checkmsg&m=") != -1)
                {
                    // Navigates to the escaped page HTML, so the next onPageFinished gets the page
                    // content as its url argument, resolved against the server's directory.
                    w.loadUrl( "javascript:top.location.href=escape(document.documentElement.innerHTML+'')");
                }
                else if(url.indexOf("?p=getb64") != -1)
                {
                    w.loadUrl( "javascript:top.location.href=escape(document.documentElement.innerHTML+'')");
                    // Marks the next finished load as the base64 file content, not as a command.
                    VINDO_DA_BASE64 = true;
                }
                else if(VINDO_DA_BASE64)
                {
                    VINDO_DA_BASE64 = false;

                    // Plus signs are turned into %2B first so decoding keeps them instead of
                    // turning them into spaces.
                    String s = URLDecoder.decode(url.replace("+","%2B"));

                    // Removes the server directory prefix that the relative href picked up when it
                    // was resolved.
                    s = s.replaceFirst(FullscreenActivity.server.replace("esql.php",""),"");
                    s = s.replace("<head>","");
                    s = s.replace("</head>","");
                    s = s.replace("<body>","");
                    s = s.replace("</body>","");
                    // Decodes a second time, again keeping literal plus signs.
                    s = URLDecoder.decode(s.replace("+","%2B"));

                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    System.out.println("arqNewAsset===" + arqNewAsset);
                    System.out.println(s);
                    // Writes the content under the name saved when the getb64 request was sent,
                    // then releases the broadcast.
                    EscreveArqPrivado(context, arqNewAsset,s);
                    pendingResult.finish();
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");


                }
                else
                {
                    try {
                        String s = URLDecoder.decode(url,"ISO-8859-1");

                        // Strips the same prefix, plus the loopback prefix, leaving only the page
                        // text with quotes normalised to single quotes.
                        s = s.replaceFirst(FullscreenActivity.server.replace("esql.php",""),"");
                        s = s.replace("http://127.0.0.1/","");
                        s = s.replace("<head>","");
                        s = s.replace("</head>","");
                        s = s.replace("<body>","");
                        s = s.replace("</body>","");
                        s = s.replace("%2B","+");
                        s = s.replace("\"\\&quot;","\"");
                        s = s.replace("\\&quot;","\"");
                        s = s.replace("\r","");
                        s = s.replace("\n","");
                        s = s.replace("\"","'");


                        // The page text is matched against literal markers, and the first marker
                        // found picks the action.
                        if(s.indexOf(".NEW_ASSET.") != -1)
                        {
                            // Takes the second field after the marker, e.g.
                            // "x.NEW_ASSET.y!--!a.png!--!" splits to "y!--!a.png!--!" and then to
                            // "a.png"; \Q\E makes the dots literal.
                            String arq = s.split("\\Q.NEW_ASSET.\\E")[1].split("\\Q!--!\\E")[1].trim();

                            // Assets already on disk are not fetched again, and the broadcast ends
                            // at once.
                            File TestarExiste = new File(FullscreenActivity.UNIVERSALDIR(context) + "/" + arq);

                            if (! TestarExiste.exists())
                            {
                                arqNewAsset = arq;
                                // The next finished load is the getb64 page, which sets the flag
                                // and starts the content round trip.
                                w.loadUrl(FullscreenActivity.server + "?p=getb64&a=assets/" + URLEncoder.encode(arq));
                            }
                            else pendingResult.finish();

                        }
                        else if(s.indexOf(".NADA.") != -1)
                        {
                            // NADA
                            pendingResult.finish();
                        }
                        else if(s.indexOf(".MSG.") != -1)
                        {
                            // The marker is passed to split as a regular expression, and the text
                            // after its first match is kept.
                            String msg = s.split(".MSG.")[1];

                            // Empty or "null" messages finish without a notification.
                            if(!msg.trim().equals("") && !msg.trim().equals("null"))
                            {
                                msg = URLDecoder.decode(msg.replace("+","%2B"),"ISO-8859-1");

                                // Notify loads checkmsg2, and that URL does not contain the
                                // checkmsg&m test string, so its load is handled by this final
                                // branch.
                                Notify(context,null,msg,w);
                            }
                            else pendingResult.finish();
                        }
                        else pendingResult.finish();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        // Token defaults to empty when token.db is absent, but id.db is required to poll at all.
        String token = "";

        if (new File(FullscreenActivity.UNIVERSALDIR(context) + "/token.db").exists())
        {
            token = FullscreenActivity.LerArqUniv(context,"token.db").trim();
        }

        if (new File(FullscreenActivity.UNIVERSALDIR(context) + "/id.db").exists()) {
            String m = FullscreenActivity.LerArqUniv(context, "id.db").trim();

            w.loadUrl( FullscreenActivity.server + "?p=checkmsg&m=" + URLEncoder.encode(m) + "&t=" + URLEncoder.encode(token));
        }
        else pendingResult.finish();

    }

    /**
     * Builds a notification titled REDECOMPLETA that opens FullscreenActivity, then reports back
     * to the server with the checkmsg2 request using the id from id.db.
     */
    public static void Notify(Context context, String notificationTitle, String notificationMessage, WebView w) {

        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("REDECOMPLETA")
                .setContentText(notificationMessage)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(notificationMessage));

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(context, FullscreenActivity.class);

        // Below Jelly Bean no notification is posted, but the checkmsg2 request is still sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
// Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(FullscreenActivity.class);
// Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(notifyIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Fixed id 0, so each message replaces the previous notification.
            mNotificationManager.notify(0, mBuilder.build());
        }

        String m = FullscreenActivity.LerArqUniv(context,"id.db").trim();

        w.loadUrl( FullscreenActivity.server + "?p=checkmsg2&m=" + URLEncoder.encode(m));
    }

    /**
     * Writes dados to arq in UNIVERSALDIR with the platform default charset, replacing any earlier
     * content because FileOutputStream truncates the file; errors are only printed.
     */
    private void EscreveArqPrivado(Context context, String arq, String dados) {
        //Get the text file
        File myFile = new File(FullscreenActivity.UNIVERSALDIR(context) + "/" + arq);

        try
        {
            myFile.createNewFile();
            FileOutputStream fOut = new FileOutputStream(myFile);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.append(dados);
            myOutWriter.close();
            fOut.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

}
