/*
 * Represents one block of a DpdlRecordStore file: its offset plus a copy of its 16-byte header,
 * which holds record id, chain link, block size and data length as big-endian ints. load and save
 * move that header through the owner's shared header buffer. The data methods read or write the
 * bytes that follow the header, paced by the owner's static throttle methods.
 */
package dpdl.dpdlUtil;

import dpdl.dpdlLogging.DpdlLogger;

import java.io.IOException;

final class RecordBlock {
  final void load(final int blockOffset) {
    try {
      // offset is set before the read; failures are logged, not thrown, and the other fields then
      // keep whatever values they held.
      offset = blockOffset;
      DpdlRecordStore.fileOf(owner).seek(offset);
      DpdlRecordStore.fileOf(owner).read(DpdlRecordStore.getHeaderBuffer(owner), 0, 16);
      recordId = DpdlRecordStore.readInt(DpdlRecordStore.getHeaderBuffer(owner), 0);
      nextUsed = DpdlRecordStore.readInt(DpdlRecordStore.getHeaderBuffer(owner), 4);
      blockSize = DpdlRecordStore.readInt(DpdlRecordStore.getHeaderBuffer(owner), 8);
      dataLength = DpdlRecordStore.readInt(DpdlRecordStore.getHeaderBuffer(owner), 12);
    } catch (Exception ex) {
      DpdlLogger.log("unable to load Record Header\n");
    }
  }
  final void save() throws IOException {
    // The fields are packed into the shared buffer first, and the whole header is then written at
    // offset in a single call.
    DpdlRecordStore.writeInt(recordId, DpdlRecordStore.getHeaderBuffer(owner), 0);
    DpdlRecordStore.writeInt(nextUsed, DpdlRecordStore.getHeaderBuffer(owner), 4);
    DpdlRecordStore.writeInt(blockSize, DpdlRecordStore.getHeaderBuffer(owner), 8);
    DpdlRecordStore.writeInt(dataLength, DpdlRecordStore.getHeaderBuffer(owner), 12);
    DpdlRecordStore.fileOf(owner).seek(offset);
    DpdlRecordStore.fileOf(owner).write(DpdlRecordStore.getHeaderBuffer(owner), 0, 16);
  }
  final int readData(final byte[] paramArrayOfByte) throws IOException {
    // Data starts right after the 16-byte header; dataLength bytes go into the buffer from index
    // 0, so the buffer must be at least that long.
    DpdlRecordStore.fileOf(owner).seek(offset + 16);
    DpdlRecordStore.throttleAccess();
    int j = DpdlRecordStore.fileOf(owner).read(paramArrayOfByte, 0, dataLength);
    // The byte count read is charged to throttle in chunks of at most 40000.
    for (int i = j; i > 0; i -= DpdlRecordStore.throttle(i)) {
      ;
    }
    return j;
  }
  final int readDataAt(final byte[] paramArrayOfByte, final int paramInt1, final int paramInt2)
  throws IOException {
    // paramInt1 is a position within the record's data; the zero case seeks to the same place the
    // general case would.
    if (paramInt1 == 0) {
      DpdlRecordStore.fileOf(owner).seek(offset + 16);
    } else {
      DpdlRecordStore.fileOf(owner).seek(offset + 16 + paramInt1);
    }
    DpdlRecordStore.throttleAccess();
    final int j = DpdlRecordStore.fileOf(owner).read(paramArrayOfByte, 0, paramInt2);
    for (int i = j; i > 0; i -= DpdlRecordStore.throttle(i)) {
      ;
    }
    return j;
  }
  final void writeData(final byte[] paramArrayOfByte) throws IOException {
    DpdlRecordStore.fileOf(owner).seek(offset + 16);
    DpdlRecordStore.throttleAccess();
    DpdlRecordStore.fileOf(owner).write(paramArrayOfByte, 0, dataLength);
    for (int i = dataLength; i > 0; i -= DpdlRecordStore.throttle(i)) {
      ;
    }
  }
  final void writeDataAt(final byte[] paramArrayOfByte, final int paramInt1, final int paramInt2)
  throws IOException {
    if (paramInt1 == 0) {
      DpdlRecordStore.fileOf(owner).seek(offset + 16);
    } else {
      DpdlRecordStore.fileOf(owner).seek(offset + 16 + paramInt1);
    }
    DpdlRecordStore.throttleAccess();
    DpdlRecordStore.fileOf(owner).write(paramArrayOfByte, 0, paramInt2);
    for (int i = dataLength; i > 0; i -= DpdlRecordStore.throttle(i)) {
      ;
    }
  }
  RecordBlock(final DpdlRecordStore dpdlRecord) {
    super();
    owner = dpdlRecord;
  }
  RecordBlock(final DpdlRecordStore dpdlRecord, final int blockOffset) {
    super();
    owner = dpdlRecord;
    load(blockOffset);
  }
  RecordBlock(final DpdlRecordStore dpdlRecord, final int blockOffset, final int id, final int next, final int size, final int dataLen) {
    // Only fills the fields; nothing reaches the file until save is called.
    super();
    owner = dpdlRecord;
    offset = blockOffset;
    recordId = id;
    nextUsed = next;
    blockSize = size;
    dataLength = dataLen;
  }
  /**
   * File position of the block's header; its data begins 16 bytes later.
   */
  int offset;
  int recordId;
  int nextUsed;
  int blockSize;
  int dataLength;
  private final DpdlRecordStore owner;
}
