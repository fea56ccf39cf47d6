package songapi;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the song API that Util.mApiUrl names (it can't be reached here), for the tests: a
 * small HTTP server over a folder of .mp3 files on a free loopback port. search?q= lists the
 * files whose name contains the query, case ignored; convert?url= answers the address of the file
 * whose id follows "v=" in the given URL; /files/NAME streams that file.
 */
public class SongApiServer {
    private final File folder;
    private final HttpServer server;
    private final String address;

    public SongApiServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        address = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        server.createContext("/search", this::search);
        server.createContext("/convert", this::convert);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The base address, ending in "/", as Util.mApiUrl takes it. */
    public String getAddress() {
        return address;
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String query = parameter(exchange, "q").toLowerCase(Locale.ROOT);
        List<Map<String, String>> items = new ArrayList<>();
        for (String name : names()) {
            if (name.toLowerCase(Locale.ROOT).contains(query)) {
                items.add(Map.of("id", encode(name), "title", name, "thumbnail", fileAddress(name + ".png")));
            }
        }
        answer(exchange, 200, new Gson().toJson(Map.of("items", items)));
    }

    private void convert(HttpExchange exchange) throws IOException {
        String url = parameter(exchange, "url");
        String name = url.contains("v=") ? URLDecoder.decode(url.substring(url.indexOf("v=") + 2), StandardCharsets.UTF_8) : "";
        if (names().contains(name)) {
            answer(exchange, 200, new Gson().toJson(Map.of("link", fileAddress(name + ".mp3"))));
        } else {
            answer(exchange, 404, "{}");
        }
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (!file.isFile() || !file.getParentFile().equals(folder)) {
            answer(exchange, 404, "");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file.toPath(), body);
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        String[] files = folder.list();
        for (String file : files == null ? new String[0] : files) {
            if (file.endsWith(".mp3")) names.add(file.substring(0, file.length() - 4));
        }
        Collections.sort(names);
        return names;
    }

    private String fileAddress(String file) {
        return address + "files/" + encode(file).replace("+", "%20");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
