package dpdl.dpdlEncDec;

public final class SectionReader extends DpdlPacketCodec
{

    /**
     * create a new instance.
     */
    public SectionReader() {
        super();
    }
}
