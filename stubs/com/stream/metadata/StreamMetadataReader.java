/* Replacement for the stream metadata reader: reads one ICY (SHOUTcast/Icecast) metadata block of a stream. */
package com.stream.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StreamMetadataReader {

    private HttpURLConnection connection;
    private String artist;
    private String title;

    public StreamMetadataReader() {
    }

    public void open(URL url) throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.connect();

        String metaInt = connection.getHeaderField("icy-metaint");
        if (metaInt == null) {
            throw new IOException("No icy-metaint header");
        }
        int interval = Integer.parseInt(metaInt.trim());

        InputStream in = connection.getInputStream();
        readFully(in, interval);
        int length = in.read();
        if (length < 0) {
            throw new IOException("Stream ended before metadata");
        }
        byte[] block = readFully(in, length * 16);
        parse(new String(block, "UTF-8"));
    }

    private static byte[] readFully(InputStream in, int count) throws IOException {
        byte[] buffer = new byte[count];
        int done = 0;
        while (done < count) {
            int n = in.read(buffer, done, count - done);
            if (n < 0) {
                throw new IOException("Stream ended early");
            }
            done += n;
        }
        return buffer;
    }

    private void parse(String metadata) {
        String key = "StreamTitle='";
        int start = metadata.indexOf(key);
        if (start < 0) {
            return;
        }
        start += key.length();
        int end = metadata.indexOf("';", start);
        if (end < 0) {
            end = metadata.lastIndexOf('\'');
        }
        if (end < start) {
            end = metadata.length();
        }
        String text = metadata.substring(start, end).trim();

        int separator = text.indexOf(" - ");
        if (separator >= 0) {
            artist = text.substring(0, separator).trim();
            title = text.substring(separator + 3).trim();
        } else {
            title = text;
        }
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
