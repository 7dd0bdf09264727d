package unnamed;

import java.io.IOException;

/**
 * Thrown when the compressed stream is not valid zlib data.
 */
public class InflateException extends IOException {

    public InflateException(String message) {
        super(message);
    }
}
