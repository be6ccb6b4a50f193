/*
 * Part of the cloud stand-in (see CloudStandIn): splits a multipart/form-data body and returns its
 * first file part (or its first part when none names a file).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads only each part's filename and Content-Type, with application/octet-stream when a part has
 * none. A part without a blank line before the next delimiter ends the scan, which then returns
 * the first part seen so far, or null.
 */
final class Multipart {

    static final class Part {
        final String fileName, contentType;
        final byte[] data;
        Part(String fileName, String contentType, byte[] data) { this.fileName = fileName; this.contentType = contentType; this.data = data; }
    }

    private Multipart() {}

    static Part firstFile(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(contentType);
        if (!b.find()) return null;
        String delimiter = "--" + b.group(1);
        String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
        Part first = null;
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (text.startsWith("--", start)) break; // closing delimiter
            int headEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, start);
            if (headEnd < 0 || next < 0 || headEnd > next) break;
            String head = text.substring(start, headEnd);
            byte[] data = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE).matcher(head);
            Matcher t = Pattern.compile("(?m)^content-type:\\s*(\\S[^\\r\\n]*)", Pattern.CASE_INSENSITIVE).matcher(head);
            Part part = new Part(f.find() ? f.group(1) : "", t.find() ? t.group(1).trim() : "application/octet-stream", data);
            if (!part.fileName.isEmpty()) return part;
            if (first == null) first = part;
            at = next + 2;
        }
        return first;
    }
}
