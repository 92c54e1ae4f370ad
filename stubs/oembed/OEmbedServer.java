/*
 * Stand-in for Instagram's oEmbed endpoint and its picture server, which can't be reached here:
 * a small HTTP server on loopback. GET /oembed?url=<post link> looks the link's shortcode up in
 * the folder of pictures it is given (<shortcode>.jpg) and answers JSON whose thumbnail_url points
 * back at this server; an unknown post gets 404. GET /pictures/<name> serves that picture.
 */
package oembed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OEmbedServer {

    private static final Pattern SHORTCODE = Pattern.compile("url=.*/p/([^/?&#]+)");

    private final File pictures;
    private final HttpServer server;

    public OEmbedServer(File pictures) throws IOException {
        this.pictures = pictures;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oembed", this::oembed);
        server.createContext("/pictures/", this::picture);
        server.start();
    }

    /** The oEmbed address that the post link is appended to. */
    public String oembedUrl() {
        return address() + "/oembed?url=";
    }

    public void stop() {
        server.stop(0);
    }

    private String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void oembed(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Matcher matcher = SHORTCODE.matcher(query == null ? "" : query);
        String shortcode = matcher.find() ? matcher.group(1) : "";
        if (new File(pictures, shortcode + ".jpg").isFile()) {
            // Only thumbnail_url is sent, while a real oEmbed answer also carries the type and
            // version fields that oEmbed requires.
            String json = "{\"thumbnail_url\": \"" + address() + "/pictures/" + shortcode + ".jpg\"}";
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, ("No post " + shortcode).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void picture(HttpExchange exchange) throws IOException {
        File file = new File(pictures, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "No picture".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
