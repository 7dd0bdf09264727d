package dpdl.dpdlEncDec;

public final class SectionWriter extends DpdlPacketCodec
{
    /**
     * create a new instance.
     */
    public SectionWriter() {
        super();
    }
}
