// Stand-in for the site's esql.php (the real server can't be had here): answers the three
// requests of AlarmReceiver from files in a data folder. Start: java stubs/esql/EsqlServer.java PORT DIR
// DIR/<id>.msg: the message waiting for <id>; DIR/<id>.token: <id>'s push token; DIR/assets/: asset files.
package esql;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class EsqlServer {
    private static int offered;

    public static void main(String[] args) throws IOException {
        System.out.println("esql.php at http://localhost:" + start(Integer.parseInt(args[0]), new File(args[1])).getAddress().getPort() + "/esql.php");
    }

    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/esql.php", exchange -> reply(exchange, answer(exchange.getRequestURI().getRawQuery(), dir)));
        server.start();
        return server;
    }

    static String answer(String query, File dir) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        File msg = new File(dir, q.get("m") + ".msg");
        switch (String.valueOf(q.get("p"))) {
            case "checkmsg":
                Files.writeString(new File(dir, q.get("m") + ".token").toPath(), q.get("t"));
                if (msg.exists()) {
                    return ".MSG." + URLEncoder.encode(Files.readString(msg.toPath()), StandardCharsets.ISO_8859_1);
                }
                String[] assets = new File(dir, "assets").list();
                if (assets != null && assets.length > 0) {
                    Arrays.sort(assets);
                    return ".NEW_ASSET.!--!" + assets[offered++ % assets.length];
                }
                return ".NADA.";
            case "checkmsg2":
                return msg.delete() ? ".OK." : ".NADA.";
            case "getb64":
                byte[] bytes = Files.readAllBytes(new File(dir, "assets/" + new File(q.get("a")).getName()).toPath());
                return Base64.getEncoder().encodeToString(bytes);
            default:
                return "";
        }
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
