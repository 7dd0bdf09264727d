package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflater state of a ZStream. The zlib (RFC 1950) decoding is handed to java.util.zip.Inflater.
 * inflate returns 0 on progress, 1 at the end of the stream, -3 on bad data, -5 when no progress
 * is possible.
 */
final class InflateState {

    int mode;
    int marker;
    int windowBits;
    InflateCodes codes;
    Inflater inflater = new Inflater();

    static int inflate(ZStream z, int flush) {
        Inflater inf = z.internalState.inflater;
        if (inf.finished()) {
            return 1;
        }
        inf.setInput(z.nextIn, z.nextInIndex, z.availIn);
        int n;
        try {
            n = inf.inflate(z.nextOut, z.nextOutIndex, z.availOut);
        } catch (DataFormatException e) {
            z.msg = e.getMessage();
            return -3;
        }
        int used = z.availIn - inf.getRemaining();
        z.nextInIndex += used;
        z.availIn -= used;
        z.totalIn += used;
        z.nextOutIndex += n;
        z.availOut -= n;
        z.totalOut += n;
        if (inf.finished()) {
            return 1;
        }
        if (inf.needsDictionary()) {
            z.msg = "need dictionary";
            return 2;
        }
        return n == 0 && used == 0 ? -5 : 0;
    }
}
