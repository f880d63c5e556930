// Stand-in for the app's media server (MovesUtil.ENDPOINT_URL) and its cloud functions
// (functions.campusapp.example): one HTTP server on 127.0.0.1, in this process. It keeps uploaded
// media by post_id and serves it back, and runs the functions on the FirebaseDatabase stand-in.
// start() points the app at it through the moves.server.url system property.
package standin;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {
    private static HttpServer server;
    private static String url;

    /** Uploaded media by "part/post_id", e.g. "image/-Nabc..." or "overlay/-Nabc...". */
    public static final Map<String, byte[]> media = new ConcurrentHashMap<>();
    /** The verification links sendLinkToEmail has mailed, by address. */
    public static final Map<String, String> mailedLinks = new ConcurrentHashMap<>();
    private static final Map<String, String> linkTokens = new ConcurrentHashMap<>();

    public static synchronized String start() throws IOException {
        if (server == null) {
            // Port 0 takes a free port on the loopback address, so the URL changes with each run
            // and only this machine can reach it. A later start() reuses the running server and
            // only sets the property again.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", StandInServer::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("moves.server.url", url);
        return url;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/upload/")) {
                upload(exchange);
            } else if (path.startsWith("/download/")) {
                byte[] bytes = media.get(path.substring("/download/".length()) + "/" + query.get("post_id"));
                if (bytes == null) reply(exchange, 404, "No such media");
                else reply(exchange, 200, bytes);
            } else if (path.equals("/checkForUsernameUniqueness")) {
                boolean unique = usersWhere("username", query.get("username")).isEmpty();
                reply(exchange, 200, "{\"unique\": " + unique + "}");
            } else if (path.equals("/checkForReferalCodeCorrectness")) {
                checkCode(exchange, query.get("code"), query.get("uid"));
            } else if (path.equals("/addEduToDB")) {
                boolean stored = usersWhere("email", query.get("email")).contains(query.get("uid"));
                reply(exchange, stored ? 200 : 400, stored ? "Successfully added " + query.get("email") : "No user holds that email");
            } else if (path.equals("/sendLinkToEmail")) {
                String email = query.get("email");
                String token = UUID.randomUUID().toString();
                linkTokens.put(token, email);
                // Nothing is mailed here: the link is only recorded in mailedLinks, so a caller
                // must read it from there and request it to mark the user verified. The token is
                // removed on its first use, so a second request of the same link gets the 404.
                mailedLinks.put(email, url + "/verifyEmail?token=" + token);
                reply(exchange, 200, "Successfully sent a link to " + email);
            } else if (path.equals("/verifyEmail") && linkTokens.containsKey(query.get("token"))) {
                for (String uid : usersWhere("email", linkTokens.remove(query.get("token")))) {
                    users().child(uid).child("verified").setValue(true);
                }
                reply(exchange, 200, "Your email is verified.");
            } else {
                reply(exchange, 404, "Not found");
            }
        } catch (Exception e) {
            reply(exchange, 500, "Error: " + e);
        }
    }

    private static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference().child("users");
    }

    private static List<String> usersWhere(String property, String value) {
        List<String> uids = new ArrayList<>();
        for (DataSnapshot user : users().get().getResult().getChildren()) {
            if (value != null && value.equals(user.child(property).getValue(String.class))) uids.add(user.getKey());
        }
        return uids;
    }

    /** A code is right when another user holds it; the asking user is then verified. */
    private static void checkCode(HttpExchange exchange, String code, String uid) throws IOException {
        for (DataSnapshot user : users().get().getResult().getChildren()) {
            for (DataSnapshot held : user.child("codes").getChildren()) {
                if (!user.getKey().equals(uid) && String.valueOf(held.getValue()).equals(code)) {
                    users().child(uid).child("verified").setValue(true);
                    reply(exchange, 200, "Successfully verified");
                    return;
                }
            }
        }
        reply(exchange, 200, "Code is not valid");
    }

    /** Keeps each file part of a multipart form under "part name/post_id". */
    private static void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> fields = new HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            String name = headers.replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=")) files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
            else fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        String postId = fields.get("post_id");
        if (postId == null) {
            reply(exchange, 400, "Missing post_id");
            return;
        }
        StringBuilder answer = new StringBuilder();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            media.put(file.getKey() + "/" + postId, file.getValue());
            answer.append("Stored ").append(file.getKey()).append(" (").append(file.getValue().length).append(" bytes)\n");
        }
        reply(exchange, 200, answer + "Upload of " + postId + " complete\n");
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
