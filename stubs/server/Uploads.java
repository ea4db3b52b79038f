// Stand-in for the app's backend: the replacement server's /upload (multipart, with a thumbnail) and the files it serves.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Keeps each upload in the store under a new name, with a PNG thumbnail no larger than
 * THUMB_SIZE on either side, and serves both under FILES_PATH. A file that is no image gets no
 * thumbnail: its thumb_url is its url.
 */
public class Uploads {
    static final String FILES_PATH = "/files";
    static final int THUMB_SIZE = 200;

    private final Store store;

    Uploads(Store store) {
        this.store = store;
    }

    /** One part of a multipart body. */
    private static class Part {
        String name;
        String filename;
        byte[] content;
    }

    /** POST /upload: the file is the multipart part named "file". */
    Api.Reply upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Part file = null;
        String boundary = (contentType == null) ? null : boundaryOf(contentType);
        if (boundary != null) {
            for (Part part : parts(body, boundary)) {
                if ("file".equals(part.name)) {
                    file = part;
                    break;
                }
            }
        }
        if (file == null) return Api.fail(400, "no_file");

        String format = null;
        BufferedImage image = null;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file.content))) {
            Iterator<ImageReader> readers = (in == null) ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    image = reader.read(0);
                    format = reader.getFormatName().toLowerCase(Locale.ROOT);
                } finally {
                    reader.dispose();
                }
            }
        } catch (Exception e) {
            image = null;
        }

        String extension = extensionOf(file.filename);
        if (format != null) extension = format.equals("jpeg") ? "jpg" : format;
        if (extension.isEmpty()) extension = "bin";

        String base = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String name = base + "." + extension;
        put(name, file.content);
        String thumbName = name;
        if (image != null) {
            thumbName = base + "_thumb.png";
            put(thumbName, thumbnail(image));
        }
        return Api.ok("url", FILES_PATH + "/" + name, "thumb_url", FILES_PATH + "/" + thumbName);
    }

    /** GET /files/NAME: the stored bytes with their content type. */
    void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length() + 1);
        Store.StoredFile file = store.files.get(name);
        if (file == null || !exchange.getRequestMethod().equals("GET")) {
            BackendServer.sendBytes(exchange, 404, "text/plain; charset=utf-8",
                    "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BackendServer.sendBytes(exchange, 200, file.contentType, file.bytes);
    }

    private void put(String name, byte[] bytes) {
        Store.StoredFile file = new Store.StoredFile();
        file.name = name;
        String type = URLConnection.guessContentTypeFromName(name);
        file.contentType = (type != null) ? type : "application/octet-stream";
        file.bytes = bytes;
        store.files.put(name, file);
    }

    private static byte[] thumbnail(BufferedImage image) throws IOException {
        int width = image.getWidth();
        int height = image.getHeight();
        double scale = Math.min(1.0, (double) THUMB_SIZE / Math.max(width, height));
        int w = Math.max(1, (int) Math.round(width * scale));
        int h = Math.max(1, (int) Math.round(height * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        return out.toByteArray();
    }

    private static String extensionOf(String filename) {
        if (filename == null) return "";
        int dot = filename.lastIndexOf('.');
        if (dot < 0) return "";
        String extension = filename.substring(dot + 1).toLowerCase(Locale.ROOT);
        return extension.matches("[a-z0-9]{1,5}") ? extension : "";
    }

    private static String boundaryOf(String contentType) {
        if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) return null;
        for (String piece : contentType.split(";")) {
            String trimmed = piece.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                String boundary = trimmed.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                return boundary;
            }
        }
        return null;
    }

    /** The parts between "--boundary" lines; each has headers, a blank line and its content. */
    private static List<Part> parts(byte[] body, String boundary) {
        List<Part> parts = new ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
            int headerEnd = indexOf(body, blank, pos);
            if (headerEnd < 0) break;
            int end = indexOf(body, next, headerEnd + blank.length);
            if (end < 0) break;

            Part part = new Part();
            String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
                part.name = attribute(line, "name");
                part.filename = attribute(line, "filename");
            }
            int start = headerEnd + blank.length;
            part.content = new byte[end - start];
            System.arraycopy(body, start, part.content, 0, end - start);
            parts.add(part);
            pos = end + 2;
        }
        return parts;
    }

    /** The value of key="value" in a Content-Disposition line, or null. */
    private static String attribute(String line, String key) {
        for (String piece : line.split(";")) {
            String trimmed = piece.trim();
            if (trimmed.startsWith(key + "=")) {
                String value = trimmed.substring(key.length() + 1);
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
