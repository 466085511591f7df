package scoreserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the score server of unnamed.MainMidlet (its ScoreUploader), on 127.0.0.1. POST
 * /score takes "subid=...&gameID=...&score=N", keeps the score under the game and the subscriber
 * and answers "OK" ("Error." when the score is missing or no number). POST /table takes
 * "game_id=..." and answers that game's ten best scores as "name\nscore\n" pairs, best first.
 * Start: java -cp target/classes scoreserver.ScoreServer PORT (the port of the app properties
 * mainmidlet-url and mainmidlet-url2).
 */
public class ScoreServer implements HttpHandler {

    private final HttpServer server;

    /** Game id to its scores, each a String[] {name, score}, best first. */
    private final Hashtable games = new Hashtable();

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/score", this);
        server.createContext("/table", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Hashtable form = readForm(exchange.getRequestBody());
        String answer;
        if (exchange.getHttpContext().getPath().equals("/score")) {
            answer = addScore((String) form.get("gameID"), (String) form.get("subid"), (String) form.get("score"));
        } else {
            answer = table((String) form.get("game_id"));
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String addScore(String game, String name, String score) {
        try {
            int value = Integer.parseInt(score);
            Vector scores = (Vector) games.get(String.valueOf(game));
            if (scores == null) {
                scores = new Vector();
                games.put(String.valueOf(game), scores);
            }
            int n = 0;
            while (n < scores.size() && Integer.parseInt(((String[]) scores.elementAt(n))[1]) >= value) {
                n++;
            }
            scores.insertElementAt(new String[] {String.valueOf(name), String.valueOf(value)}, n);
            return "OK";
        } catch (NumberFormatException e) {
            return "Error.";
        }
    }

    private synchronized String table(String game) {
        Vector scores = (Vector) games.get(String.valueOf(game));
        StringBuffer answer = new StringBuffer();
        for (int n = 0; scores != null && n < scores.size() && n < 10; n++) {
            String[] entry = (String[]) scores.elementAt(n);
            answer.append(entry[0]).append('\n').append(entry[1]).append('\n');
        }
        return answer.toString();
    }

    private static Hashtable readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        Hashtable form = new Hashtable();
        String[] pairs = bytes.toString("UTF-8").split("&");
        for (int i = 0; i < pairs.length; i++) {
            int equals = pairs[i].indexOf('=');
            if (equals > 0) {
                form.put(pairs[i].substring(0, equals), URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        new ScoreServer(Integer.parseInt(args[0]));
    }
}
