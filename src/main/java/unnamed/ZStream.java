package unnamed;

/**
 * Input and output cursors for the inflater; availIn and availOut count bytes left past the
 * matching index.
 */
public final class ZStream {

    public byte[] nextIn; //next input byte
    public int nextInIndex;
    public int availIn;
    public long totalIn; //total nb of input bytes read

    public byte[] nextOut;         // next output byte should be put there
    public int nextOutIndex;
    public int availOut;               // remaining free space at next out
    public long totalOut;    // total nb of bytes output so far

    public String msg;

    InflateState internalState;

    public ZStream() {
        new InflateTables();

    }

}
