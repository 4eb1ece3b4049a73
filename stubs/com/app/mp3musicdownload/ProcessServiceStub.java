/*
 * Stand-in for the web service that DownAsynTask.postData posts a track's page link to, which can't
 * be reached here. It serves a folder of tracks on 127.0.0.1: POST /process/ with the form field
 * "url" answers a page whose single-item form holds this server's address of the file named by the
 * link's last path segment plus ".mp3" when the folder holds it, else a page without that form;
 * a GET of that address, /tracks/<file>, answers the file's bytes.
 */
package com.app.mp3musicdownload;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class ProcessServiceStub {
    private final File tracks;
    private final HttpServer server;

    /** Starts serving tracks on a free loopback port. */
    public ProcessServiceStub(File tracks) throws IOException {
        this.tracks = tracks;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/process/", this::process);
        server.createContext("/tracks/", this::track);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** This server's address of path, such as "/process/". */
    public String address(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void process(HttpExchange exchange) throws IOException {
        String link = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            if (field.startsWith("url=")) {
                link = URLDecoder.decode(field.substring(4), UTF_8);
            }
        }
        link = link.replaceAll("[?#].*", "").replaceAll("/+$", "");
        String file = link.substring(link.lastIndexOf('/') + 1) + ".mp3";
        String page = "<html><body><p>No track found</p></body></html>";
        if (new File(tracks, file).isFile()) {
            String address = address("/tracks/" + URLEncoder.encode(file, UTF_8).replace("+", "%20"));
            page = "<html><body><div class=\"artwork-common artwork-single\"><form class=\"single-form\">"
                    + "<input type=\"hidden\" name=\"url\" value=\"" + address + "\"></form></div></body></html>";
        }
        send(exchange, page.getBytes(UTF_8));
    }

    private void track(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/tracks/".length());
        File file = new File(tracks, name);
        if (!file.isFile() || !file.getName().equals(name)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
