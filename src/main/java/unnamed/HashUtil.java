/*
 * Computes the lowercase hex text of a SHA-256 digest, taken over a string's bytes or a whole
 * file's content. An instance keeps one string and hashes it again on each digest call.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The hashing class of the licence checks: hex text of a SHA-256 digest.
 */
public class HashUtil {
    private final String text;

    public HashUtil(String text) {
        this.text = text;
    }

    public String digest() {
        return hash(text);
    }

    public static String hash(String s) {
        // getBytes uses the platform default charset, so non-ASCII text can give different digests
        // under different default charsets.
        return hex(s.getBytes());
    }

    /** A missing file throws. */
    public static String hash(File f) throws IOException {
        return hex(Files.readAllBytes(f.toPath()));
    }

    private static String hex(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two hex digits, so the 32 digest bytes give 64 characters; for
            // example, the byte -1 masked with 0xff is 255 and prints as "ff".
            for (int i = 0; i < d.length; i++) sb.append(String.format("%02x", d[i] & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
