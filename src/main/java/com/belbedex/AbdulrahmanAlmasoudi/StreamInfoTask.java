package com.belbedex.AbdulrahmanAlmasoudi;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its server: the SHOUTcast status page "7.html" at the server's
 * root, whose body is one comma-separated line. The result is a {@link StreamTrackInfo}, or
 * {@link StreamTrackInfo#empty()} when the page can't be had or read.
 */
public class StreamInfoTask extends InfoFetchTask<String> {
    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... urls) {
        try {
            HttpURLConnection connection = NetworkUtils.connect(new URL(new URL(urls[0]), "/7.html"));
            // A SHOUTcast server sends the stream itself, not the page, to a client that is no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // A cancelled task stops reading early, and what was read is still parsed.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    page.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            // This drops everything up to and including the body tag and everything from the
            // closing tag on. It ignores case and spans lines. A page without those tags is used
            // whole.
            String body = page.toString("UTF-8").replaceAll("(?is).*<body[^>]*>|</body>.*", "");
            return new StreamTrackInfo(Html.fromHtml(body).toString());
        } catch (Exception e) {
            return StreamTrackInfo.empty();
        }
    }
}
