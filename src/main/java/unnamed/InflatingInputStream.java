/*
 * Decompresses data read from a wrapped InputStream. Compressed bytes are pulled into a 512-byte
 * buffer that the shared ZStream uses as input. Each read points the ZStream's output at the
 * caller's array and calls InflateState.inflate until some output appears or the stream ends.
 * finish changes the flush mode passed to every later inflate call.
 */
package unnamed;

import dpdl.dpdlUtil.FilterStream;

import java.io.IOException;
import java.io.InputStream;

public final class InflatingInputStream extends FilterStream {

    private ZStream inflateState = new ZStream();
    private int bufferSize = 512;
    private int flushMode = 0;
    private byte[] buffer = new byte[bufferSize];
    private byte[] singleByte = new byte[1];
    private InputStream input = null;
    private boolean eof = false;

    public InflatingInputStream(InputStream is) {
        // Sets 15 window bits, attaches codes, zeroes the counters and message, puts the state in
        // mode 0 and runs codes.process once with null; input then points at the empty buffer, so
        // the first read refills it.
        super(is);
        input = is;
        inflateState.internalState = new InflateState();
        ZStream z = inflateState;
        InflateState s = z.internalState;
        z.msg = null;
        s.codes = null;
        s.marker = 0;
        s.windowBits = 15;
        s = z.internalState;
        s.codes = new InflateCodes(z, s);
        ZStream z1 = z;
        if (z1 != null && z1.internalState != null) {
            z1.totalOut = 0;
            z1.totalIn = 0;
            z1.msg = null;
            s = z1.internalState;

            s.mode = 0;
            z1.internalState.codes.process(z1, null);
        }
        inflateState.nextIn = buffer;
        inflateState.nextInIndex = 0;
        inflateState.availIn = 0;

    }

    public final int read() throws IOException {

        // The mask gives 0..255, so a byte of -1 is returned as 255 and never mistaken for the end
        // marker.
        if (read(singleByte, 0, 1) == -1) {
            return -1;
        }
        return singleByte[0] & 0xFF;

    }

    public final int read(byte[] dest, int offset, int len) throws IOException {

        // Loops while no output is produced and inflate returns 0. A -5 result after end of input
        // returns -1, as does end of input or a result of 1 with nothing produced; any result
        // other than 0 or 1 throws. With len 100 and 40 bytes produced, 40 is returned.
        if (len == 0) {
            return 0;
        }
        int retVal;
        inflateState.nextOut = dest;
        inflateState.nextOutIndex = offset;
        inflateState.availOut = len;
        do {
            if (inflateState.availIn == 0 && !eof) {
                inflateState.nextInIndex = 0;
                inflateState.availIn = input.read(buffer, 0, bufferSize);
                if (inflateState.availIn == -1) {
                    inflateState.availIn = 0;
                    eof = true;
                }
            }
            retVal = inflateState.internalState == null ? -2 : InflateState.inflate(inflateState, flushMode);
            if (eof && retVal == -5) {
                return -1;
            }
            if (retVal != 0 && retVal != 1) {
                throw new InflateException("inflating: " + inflateState.msg);
            }
            if ((eof || retVal == 1) && inflateState.availOut == len) {
                return -1;
            }
        } while (inflateState.availOut == len && retVal == 0);

        return len - inflateState.availOut;
    }

    public final long skip(long n) throws IOException {
        // Skips at most 512 bytes per call and returns whatever the read returned.
        int len = 512;
        if (n < len) {
            len = (int) n;
        }
        byte[] tmpBuf = new byte[len];
        return read(tmpBuf);
    }

    public final void finish() {
        flushMode = 3;
    }

    public final void close() throws IOException {
        input.close();
    }
}
