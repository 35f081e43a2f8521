/*
 * Stand-in for the app's server, run with the JDK alone:  java stubs/server/SymServer.java PORT FOLDER
 *
 * POST /igtv/V2/ with {"url": "<an Instagram link>"}: the post's code is the link's path segment after
 * /p/, /tv/ or /reel/; the answer lists the files of FOLDER/<code>/ by name as
 * {"media":[{"id":"<code>_<n>","is_video":<true for .mp4>,"image_url":"<its URL here>","video_url":"..."}]},
 * or 404 where there is no such folder.
 * GET /<path> serves the file FOLDER/<path> with its length (the media, and a policy page).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SymServer {

    private static final Pattern URL_FIELD = Pattern.compile("\"url\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern POST_CODE = Pattern.compile("/(?:p|tv|reel)/([^/?#]+)");

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/SymServer.java PORT FOLDER");
            System.exit(2);
        }
        // The folder is made absolute and normalized so that the startsWith checks in lookUp and
        // serve compare it with resolved paths of the same form.
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        // The server binds to the loopback address only, so only clients on this machine can reach
        // it; a backlog of 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // One context on "/" receives every request path, and the handler routes on method and
        // path itself; the finally block closes the exchange whatever branch ran.
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if ("POST".equals(exchange.getRequestMethod()) && "/igtv/V2/".equals(path)) {
                    lookUp(exchange, folder);
                } else if ("GET".equals(exchange.getRequestMethod())) {
                    serve(exchange, folder, path);
                } else {
                    send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // Any exception from the handlers is reported to the client as a plain-text 500
                // whose body is the exception's string form.
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("SymServer on http://127.0.0.1:" + args[0] + "/ serving " + folder);
    }

    private static void lookUp(HttpExchange exchange, Path folder) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher url = URL_FIELD.matcher(body);
        // JSON-escaped slashes ("\/") are unescaped before the code is looked for; a body with no
        // "url" field is matched as an empty string, so no code is found and the answer is 404.
        Matcher code = POST_CODE.matcher(url.find() ? url.group(1).replace("\\/", "/") : "");
        Path post = code.find() ? folder.resolve(code.group(1)).normalize() : null;
        // A code that normalizes to a path outside the folder (such as ".."), to the folder
        // itself, or to something that is not a directory gets 404 with an empty media list.
        if (post == null || !post.startsWith(folder) || post.equals(folder) || !Files.isDirectory(post)) {
            send(exchange, 404, "application/json", "{\"media\":[]}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Path> files;
        try (Stream<Path> listing = Files.list(post)) {
            // Subfolders are skipped, and the files are sorted so that each id's number n+1 stays
            // the same from one request to the next.
            files = listing.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        // Links are built from the request's Host header, so they point back at this server under
        // the name the client used.
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + code.group(1) + "/";
        StringBuilder json = new StringBuilder("{\"media\":[");
        for (int n = 0; n < files.size(); n++) {
            String name = files.get(n).getFileName().toString();
            // Only names ending in ".mp4", in any letter case, count as video; image_url is still
            // filled in for videos.
            boolean video = name.toLowerCase().endsWith(".mp4");
            // URLEncoder writes spaces as "+", which a URL path would not read as a space, so they
            // are turned into %20: "a b.jpg" becomes "a%20b.jpg".
            String fileUrl = base + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
            json.append(n == 0 ? "" : ",")
                .append("{\"id\":\"").append(code.group(1)).append('_').append(n + 1)
                .append("\",\"is_video\":").append(video)
                .append(",\"image_url\":\"").append(fileUrl).append('"')
                .append(video ? ",\"video_url\":\"" + fileUrl + "\"" : "")
                .append('}');
        }
        send(exchange, 200, "application/json", json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void serve(HttpExchange exchange, Path folder, String path) throws IOException {
        // Leading slashes are stripped so that resolve treats the path as relative, and normalize
        // followed by startsWith keeps ".." from leaving the folder.
        Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // probeContentType may give null for an unknown type, in which case the response falls
        // back to a generic binary type.
        String type = Files.probeContentType(file);
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Passing the exact byte count sends a fixed Content-Length; an empty body gives 0.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
