package com.belbedex.AbdulrahmanAlmasoudi;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

/**
 * STAND-IN for the podcast's host, a web server that can't be had here. It serves the files of
 * stubs/podcast (the sample feed and its episodes) over HTTP on localhost, at the port that the
 * app's track_files array names. A missing file answers 404.
 */
public final class PodcastHostServer {
    private static final File FOLDER = new File("stubs/podcast");
    private static HttpServer server;

    private PodcastHostServer() {
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void start(Context context) throws IOException {
        if (server != null) {
            return;
        }
        URL feed = new URL(context.getResources().getStringArray(R.array.Podcast_1580493829_92059439d0_track_files)[0]);
        server = HttpServer.create(new InetSocketAddress("localhost", feed.getPort()), 0);
        server.createContext("/", exchange -> {
            File file = new File(FOLDER, exchange.getRequestURI().getPath().substring(1));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(FOLDER.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        return name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }
}
