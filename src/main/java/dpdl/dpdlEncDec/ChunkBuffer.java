package dpdl.dpdlEncDec;

/**
 * Page buffer read by the linear chunk decoder.
 */
final class ChunkBuffer extends DpdlPacketCodec
{
    /// page buffer
    byte[] data;
    /**
     * create a new page buffer
     */
    public ChunkBuffer()
    {
        super();
        data = new byte[4096];
    }
}
