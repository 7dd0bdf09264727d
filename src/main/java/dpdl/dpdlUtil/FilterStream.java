package dpdl.dpdlUtil;

import java.io.InputStream;

/**
 * The InputStream base of a stream that reads from another stream (the subclass keeps it).
 */
public abstract class FilterStream extends InputStream {

    protected FilterStream(InputStream in) {
    }
}
