package unnamed;

/**
 * Resets the inflater of an InflateState.
 */
final class InflateCodes {

    private final InflateState state;

    InflateCodes(ZStream z, InflateState s) {
        state = s;
    }

    void process(ZStream z, Object unused) {
        state.inflater.reset();
    }
}
