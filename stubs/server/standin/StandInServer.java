/*
 * Stand-in for the outside servers that Gid reaches and that can't be had here: the image search at
 * the address fixed in the code, the web pages that a user types and the images on them. It serves
 * one folder of its own data (stubs/www) on 127.0.0.1, whatever host was asked for; a JVM whose
 * http.proxyHost and http.proxyPort point at it sends it every request, with the full address in
 * the request line, so the addresses in the code stay as they are and nothing leaves the machine.
 *
 * /search?q=..&ijn=N answers an image results page: the PNG files of the folder whose names hold
 * every word of the query, page N of PAGE_SIZE. Any other path answers that file of the folder
 * (a folder answers its index.html).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInServer {
    public static final int PAGE_SIZE = 2;
    private final File folder;
    private final HttpServer server;

    public StandInServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Points this JVM's HTTP connections at the server. */
    public void proxyThisJvm() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /** Stops, letting answers under way finish first, so that no client waits on a dropped one. */
    public void stop() {
        // Waits at most one second for open exchanges.
        server.stop(1);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        File file = new File(folder, uri.getPath());
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        byte[] body;
        // Tested before the file, so /search always gives results; its file name does not end in
        // .png, so it answers text/html.
        if (uri.getPath().equals("/search")) {
            body = results(exchange.getRequestHeaders().getFirst("Host"), parameter(uri, "q"),
                    Integer.parseInt(parameter(uri, "ijn")));
        } else if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type",
                file.getName().endsWith(".png") ? "image/png" : "text/html; charset=utf-8");
        // A zero length means chunked to HttpServer, so an empty file still answers, with an empty
        // chunked body.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String parameter(URI uri, String name) {
        for (String pair : uri.getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                // Decoded after splitting on &, so an encoded & stays in the value and + becomes a
                // space.
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** A results page in the markup that the app parses, with the images' addresses on host. */
    private byte[] results(String host, String query, int page) {
        List<String> found = new ArrayList<>();
        String[] names = folder.list();
        // Sorted, so pages stay the same from run to run; the .png test below drops the thumbs
        // folder.
        Arrays.sort(names);
        for (String name : names) {
            boolean matches = name.endsWith(".png");
            // Every word must be in the name; an empty query splits into one empty word, which
            // every name contains, so all PNGs match.
            for (String word : query.trim().split("\\s+")) {
                matches &= name.contains(word);
            }
            if (matches) {
                found.add(name);
            }
        }
        StringBuilder html = new StringBuilder("<html><body>\n");
        // Example: page 1 of three matches runs i from 2 to 3, giving one result; a page past the
        // end gives none.
        int end = Math.min((page + 1) * PAGE_SIZE, found.size());
        for (int i = page * PAGE_SIZE; i < end; i++) {
            String name = found.get(i);
            // Inside an HTML attribute & is written &amp;; each thumbnail has the same name under
            // thumbs/.
            html.append("<div class=\"rg_di rg_el ivg-i\"><a href=\"/imgres?imgurl=http://").append(host)
                    .append('/').append(name).append("&amp;imgrefurl=http://").append(host)
                    .append("/&amp;h=30&amp;w=40\"><img data-src=\"http://").append(host)
                    .append("/thumbs/").append(name).append("\"></a></div>\n");
        }
        return html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }
}
