/*
 * Keeps numbered byte records in one file: a 48-byte header of counts, next id, list heads and
 * data bounds, then blocks that each start with a 16-byte header read and written by RecordBlock.
 * New blocks go at dataEnd and become usedHead, linking back to the previous block through
 * nextUsed. Deleted blocks stay in that chain marked with id -1 and are threaded into a free list
 * through their dataLength field. openRecordStore must run first: it reads or creates the header,
 * then reopens the file through setAccessMode. Each change rewrites the header via saveHeader, and
 * the last close compacts the blocks.
 */
package dpdl.dpdlUtil;

import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.IOException;
import java.util.Vector;

import unnamed.RecordEnumerator;
import unnamed.RecordStoreException;
import unnamed.RecordStoreFullException;
import unnamed.RecordStoreMessageException;

public final class DpdlRecordStore extends EngineSettings {
  //----------------------------------------------------------------
  private static final byte stamp[] = new byte[] { 0x44, 0x70, 0x64, 0x6c,
                                           0x28, 0x74, 0x6d, 0x29,
                                           0x00, 0x00, 0x00, 0x00,
                                           0x00, 0x00, 0x00, 0x00,
                                           0x00, 0x00, 0x00, 0x00,
                                           0x00, 0x00, 0x00, 0x01,
                                           0x00, 0x00, 0x00, 0x00,
                                           0x00, 0x00, 0x00, 0x00,
                                           0x00, 0x00, 0x00, 0x00,
                                           0x00, 0x00, 0x00, 0x00,
                                           0x00, 0x00, 0x00, 0x00,
                                           0x00, 0x00, 0x00, 0x00 };
  //----------------------------------------------------------------
  private static Vector openStores = new Vector(3);
  /**
   * Shared by all stores; guards openStores during close and deleteRecordStore, and close takes it
   * inside syncLock.
   */
  private static final Object storeLock = new Object();
  //----------------------------------------------------------------
  public Object syncLock;
  /**
   * Full path from getFilePath; deleteRecordStore compares it against every open store to refuse
   * deleting one in use.
   */
  private String openPath;
  /**
   * Enumerators refreshed after each add or delete; emptied on the last close.
   */
  private Vector listeners;
  /**
   * Raised by each open and lowered by close; the file is compacted and closed only when it
   * reaches 0 or below.
   */
  private int openCount;
  /**
   * Raised on each add, delete and set; stored at header offset 16.
   */
  private int modCount;
  //----------------------------------------------------------------
  private BlockCache blockCache;
  /**
   * Slot count given to each store's BlockCache.
   */
  static private int cacheSize = 8;
  /**
   * Null before opening and after the last close; isOpen and checkOpen test it.
   */
  private FileStorage file;
  //----------------------------------------------------------------
  private byte[] headerBuffer = new byte[16];
  //----------------------------------------------------------------
  private int nextId = 1;
  /**
   * 0, 1 or 2 as chosen by setAccessMode; stored at header offset 12.
   */
  private int mode;
  /**
   * Live records only; it also sizes the array built by getRecordIds.
   */
  private int recordCount;
  private long lastModified;
  /**
   * Offset of the highest block, where the nextUsed chain starts; 0 ends the chain and means there
   * are no blocks.
   */
  private int usedHead;
  /**
   * Offset of the first free block; each free block's dataLength holds the next one, and 0 ends
   * the list.
   */
  private int freeHead;
  /**
   * Blocks begin right after the 48-byte file header.
   */
  private int dataStart = 0x30;
  /**
   * End of the last block; appended blocks start here.
   */
  private int dataEnd = dataStart;
  //----------------------------------------------------------------
  private byte[] metaBuffer = new byte[0x30];
  //----------------------------------------------------------------
  private static int sameSecondCount = 0;
  /**
   * Whole second, counted from the epoch, in which throttleAccess last reset its count.
   */
  private static long lastSecond = 0;
  /**
   * Running total of bytes charged to throttle by all stores; it is only ever added to.
   */
  private static int sleptTotal = 0;
  //----------------------------------------------------------------
  public final DpdlRecordStore openRecordStore(final String recordStoreName, final boolean create) {
    // Opens the named store, creating it when create is true, and sets access mode 1.
    // Returns null, after logging, if the open throws.
    String path = getFilePath(recordStoreName);
    DpdlRecordStore dpdlRecordStore = null;
    // open leaves the file closed after handling the header; setAccessMode then reopens it through
    // reopenFile, which is what makes the store usable.
    try {
      (dpdlRecordStore = open(path, create)).setAccessMode(recordStoreName, 1, true);
    } catch (RecordStoreException ex) {
      DpdlLogger.log("db was null...");
    }
    return dpdlRecordStore;
  }
  //------------------------------------------------------------------------
  private DpdlRecordStore open(final String recPath, final boolean create) throws RecordStoreException {
    // Every field is reset, with a fresh cache, lock and listener list, so an instance can be
    // opened again.
    nextId = 1;
    recordCount = 0;
    modCount = 0;
    usedHead = 0;
    freeHead = 0;
    dataStart = 0x30;
    dataEnd = dataStart;
    openPath = recPath;
    blockCache = new BlockCache(cacheSize);
    syncLock = new Object();
    listeners = new Vector(3);
    final boolean exists = FileStorage.fileExists(recPath);
    if (create || exists) {
      // A new file must at least have room for the 48-byte header within FileStorage.MAX_SPACE.
      if (create && !exists && (FileStorage.MAX_SPACE - 0x30 < 0)) {
        throw new RecordStoreFullException();
      }
    } else {
      throw new RecordStoreMessageException("cannot find record store file");
    }
    try {
      file = new FileStorage(recPath);
      // A new file gets the stamp array as its header, with the creation time at bytes 32 to 39
      // and dataStart and dataEnd both 0x30 at bytes 40 and 44; writeLong and writeInt put these
      // into the static stamp array itself before it is written.
      if (create && !exists) {
        file.seek(0);
        writeLong(System.currentTimeMillis(), stamp);
        writeInt(0x30, stamp, 0x28);
        writeInt(0x30, stamp, 0x2c);
        file.write(stamp);
      } else {
        final byte[] arrayOfByte = new byte[0x30];
        file.seek(0);
        file.read(arrayOfByte);
        // Only the first 8 bytes are compared as a signature; the remaining 40 are read as fields.
        for (int j = 0; j < 8; j++) {
          if (arrayOfByte[j] != stamp[j]) {
            throw new RecordStoreException("invalid record store stamp");
          }
        }
        // Offsets match saveHeader: count 8, mode 12, modCount 16, nextId 20, usedHead 24,
        // freeHead 28, time 32, dataStart 40, dataEnd 44.
        recordCount = readInt(arrayOfByte, 8);
        modCount = readInt(arrayOfByte, 16);
        mode = readInt(arrayOfByte, 12);
        nextId = readInt(arrayOfByte, 20);
        usedHead = readInt(arrayOfByte, 24);
        freeHead = readInt(arrayOfByte, 28);
        // Bytes 32 to 39 are assembled big-endian, with each lower byte masked with 0xFF so its
        // sign does not spread into the higher bits.
        lastModified =
          (((((((long) arrayOfByte[32] << 8 | arrayOfByte[33] & 0xFFL) << 8
              | arrayOfByte[34] & 0xFFL) << 8 | arrayOfByte[35] & 0xFFL) << 8
            | arrayOfByte[36] & 0xFFL) << 8 | arrayOfByte[37] & 0xFFL) << 8
           | arrayOfByte[38] & 0xFFL) << 8 | arrayOfByte[39] & 0xFFL;
        dataStart = readInt(arrayOfByte, 40);
        dataEnd = readInt(arrayOfByte, 44);
      }
    } catch (IOException ex) {
      DpdlLogger.log("I/O Error");
    }
    // The header is the only thing this FileStorage is used for; it is closed here, and
    // setAccessMode opens a new one.
    try {
      if (file != null) {
        file.close();
      }
    } catch (IOException ex) {
      file = null;
      DpdlLogger.log("dbraf == null");
    }
    // Each open adds this instance to openStores once more, alongside the count.
    openCount++;
    openStores.addElement(this);
    return this;
  }
  //------------------------------------------------------------------------
  static public final void deleteRecordStore(final String paramString) throws RecordStoreException {
    final String str = getFilePath(paramString);
    // Holding storeLock keeps close from changing openStores while the paths are checked.
    synchronized (storeLock) {
      for (int i = 0; i < openStores.size();
           i++) {
        if (((DpdlRecordStore) openStores.elementAt(i)).openPath.equals(str)) {
          throw new RecordStoreException("deleteRS error: record store is still open");
        }
      }
      if (!FileStorage.fileExists(str)) {
        throw new RecordStoreMessageException("deleteRS error: file not found");
      }
      // The file is removed only after no open store uses the path and the file is found to exist.
      if (!new java.io.File(str).delete()) {
        throw new RecordStoreException("deleteRS failed");
      }
    }
  }
  //------------------------------------------------------------------------
  public final void deleteRecord(final int recordId) throws RecordStoreException {
    synchronized (syncLock) {
      checkOpen();
      try {
        // The block is not cached since it is about to be freed; an unknown id gives null, and the
        // exception that follows is reported as a RecordStoreException.
        final RecordBlock tmpRecb = findBlock(recordId, false);
        freeBlock(tmpRecb);
        blockCache.remove(tmpRecb.recordId);
      } catch (Exception ex) {
        throw new RecordStoreException("error updating file after record deletion");
      }
      // The counters change only after the block is freed; the header is then rewritten before
      // enumerators refresh.
      recordCount--;
      modCount++;
      saveHeader();
      refreshListeners();
    }
  }
  /**
   * Tells each keep-updated enumerator that a record was added or deleted.
   */
  private void refreshListeners() {
    for (int i = 0; i < listeners.size(); i++) {
      ((RecordEnumerator) listeners.elementAt(i)).refresh();
    }
  }
  //------------------------------------------------------------------------
  public final void close() throws RecordStoreException {
    // drops one open count; on the last close, compacts the file and closes it
    synchronized (syncLock) {
      // Nesting storeLock inside syncLock lets openStores and this store's state change together.
      synchronized (storeLock) {
        checkOpen();
        DpdlRecordStore db = null;
        // Finds this instance in openStores to lower its count, stopping at the first match.
        for (int i = 0; i < openStores.size();
             i++) {
          db = (DpdlRecordStore) openStores.elementAt(i);
          if (db == this) {
            db.openCount--;
            break;
          }
        }
        if (db.openCount <= 0) {
          openStores.removeElement(db);
          try {
            if (!listeners.isEmpty()) {
              listeners.removeAllElements();
            }
            // Without free blocks there are no gaps, so compaction is skipped and only the file is
            // closed.
            if (freeHead != 0) {
              // slide used blocks down over the freed ones
              // i is the read offset and j the start of the first gap (0 while none seen). l is
              // the new offset of the previous used block, which becomes the moved block's
              // nextUsed.
              int i = dataStart;
              int j = 0;
              // Copy buffer: data moves at most 64 bytes per read and write.
              byte abyte0[] = new byte[64];
              RecordBlock recordblock = new RecordBlock(this);
              int l = 0;
              while (i < dataEnd) {
                try {
                  recordblock.load(i);
                } catch (Exception ex) {
                  DpdlLogger.log("Error: Unexpected IOException in shrinking!");
                }
                // A free block opens a gap if none is open yet; later free blocks are simply
                // skipped, because j stays at the start of the first gap.
                if (recordblock.recordId == -1) {
                  if (j == 0) {
                    j = i;
                  }
                  i += recordblock.blockSize;
                } else {
                  // A used block after a gap is rewritten at j: its header is saved there first,
                  // then its data is copied from behind i to behind j.
                  if (j != 0) {
                    // k keeps the block's new offset, so the next moved block can link back to it.
                    int k = j;
                    recordblock.offset = j;
                    recordblock.nextUsed = l;
                    try {
                      recordblock.save();
                      // Both cursors step past the 16-byte header; i now points at the old data
                      // and j at the new.
                      i += 16;
                      j += 16;
                      int i1 = recordblock.blockSize - 16;
                      // For example, a block of size 160 has 144 data bytes, which are copied as
                      // 64, 64 and 16.
                      while (i1 > 0) {
                        int j1;
                        if (i1 < abyte0.length) {
                          j1 = i1;
                        } else {
                          j1 = abyte0.length;
                        }
                        // Each chunk is read before it is written, and j stays below i, so the
                        // source bytes still to be read lie past the area being written.
                        file.seek(i);
                        file.read(abyte0, 0, j1);
                        file.seek(j);
                        file.write(abyte0, 0, j1);
                        i += j1;
                        j += j1;
                        i1 -= j1;
                      }
                    } catch (IOException ex) {
                      DpdlLogger.log("Error: Unexpected IOException in shrinking!");
                    }
                    l = k;
                  } else {
                    // Used blocks before any gap stay where they are; l just records the latest
                    // one.
                    l = i;
                    i += recordblock.blockSize;
                  }
                }
              }
              // j is now the end of the moved blocks and l the last used block, the new chain head.
              if (j != 0) {
                // Trailing free blocks are dropped as well, since dataEnd becomes the end of the
                // last moved block, or the start of a gap that had no used block after it.
                dataEnd = j;
              }
              usedHead = l;
              // After compaction the free list is empty; saveHeader then rewrites the header.
              freeHead = 0;
              saveHeader();
            }
            file.close();
          } catch (IOException ex) {
            throw new RecordStoreException("error closing RS file");
          } finally {
            file = null;
          }
          file = null;
          // A closed store has no cache; the next open builds a new one.
          blockCache = null;
        }
      }
    }
  }
  //------------------------------------------------------------------------
  public final int addRecord(final byte data[], final int numBytes) throws RecordStoreException {
    synchronized (syncLock) {
      checkOpen();
      // A null array is accepted only when numBytes is 0 or less.
      if (data == null && numBytes > 0) {
        throw new NullPointerException("Error: data is null");
      }
      // Ids come from nextId, which only grows here, so a deleted id is not issued again as long
      // as the header keeps nextId.
      final int i = nextId++;
      RecordBlock recb = allocBlock(i, numBytes);
      try {
        if (data != null) {
          // writeData writes the block's dataLength bytes, which allocBlock set to numBytes, so
          // data must hold at least that many.
          recb.writeData(data);
        }
      } catch (IOException ex) {
        throw new RecordStoreException("error writing new data");
      }
      recordCount++;
      modCount++;
      saveHeader();
      refreshListeners();
      return i;
    }
  }
  //------------------------------------------------------------------------
  public final RecordEnumerator newEnumerator(final boolean paramBoolean) {
    checkOpen();
    return new RecordEnumerator(this, paramBoolean);
  }
  //------------------------------------------------------------------------
  public final void addListener(final RecordEnumerator paramRecordEnumerator) {
    synchronized (syncLock) {
      // A listener is kept once, however often it is added.
      if (!listeners.contains(paramRecordEnumerator)) {
        listeners.addElement(paramRecordEnumerator);
      }
    }
  }
  //------------------------------------------------------------------------
  public final void removeListener(final RecordEnumerator paramRecordEnumerator) {
    synchronized (syncLock) {
      listeners.removeElement(paramRecordEnumerator);
    }
  }
  //------------------------------------------------------------------------
  public final void setAccessMode(final String recordStoreName, final int authMode, final boolean writable) throws RecordStoreException {
    synchronized (syncLock) {
      // Only 0 and 1 are accepted; 1 with writable false is stored as 2.
      if (authMode != 0 && authMode != 1) {
        throw new IllegalArgumentException();
      }
      mode = authMode;
      if (authMode == 1 && !writable) {
        mode = 2;
      }
      // reopenFile also writes the new mode into the header on disk.
      reopenFile(recordStoreName);
    }
  }
  //------------------------------------------------------------------------
  public final byte[] getRecord(final int recordId) {
    byte[] tmpBuffer = null;
    synchronized (syncLock) {
      checkOpen();
      try {
        // The block is cached so repeated reads of this id skip the chain walk.
        final RecordBlock tmpRec = findBlock(recordId, true);
        tmpBuffer = new byte[tmpRec.dataLength];
        tmpRec.readData(tmpBuffer);
      } catch (Exception ex) {
        // Any failure, including an unknown id, leaves tmpBuffer null, and null is returned.
        DpdlLogger.log("unable to getRecord(..)\n");
      }
      return tmpBuffer;
    }
  }
  //------------------------------------------------------------------------
  public final int readRecord(final int recordId, final byte[] buffer, final int offset, final int numBytes) throws RecordStoreException {
    synchronized (syncLock) {
      checkOpen();
      final RecordBlock tmpRec;
      try {
        tmpRec = findBlock(recordId, true);
        // buffer is filled from index 0; offset is the position inside the record's
        // data.
        tmpRec.readDataAt(buffer, offset, numBytes);
      } catch (IOException ex) {
        throw new RecordStoreException("error reading data");
      }
      // Returns the record's full data length, not the number of bytes copied.
      return tmpRec.dataLength;
    }
  }
  //------------------------------------------------------------------------
  public final void setRecord(final int recordId, final byte[] data, final int offset, final int numBytes) throws RecordStoreException {
    synchronized (syncLock) {
      checkOpen();
      if (data == null && numBytes > 0) {
        throw new NullPointerException();
      }
      RecordBlock tmpRec;
      try {
        tmpRec = findBlock(recordId, false);
      } catch (Exception ex) {
        throw new RecordStoreException("error finding data");
      }
      // offset is the position inside the record: the bytes before it stay and the record ends
      // after the written ones. If that fits the existing block (its size minus the 16-byte
      // header), the block is kept. The tail is split off when at least 32 bytes would be left.
      final int end = offset + numBytes;
      // For a 96-byte block holding 80 data bytes, writing 10 bytes at offset 4 gives end 14,
      // which fits; blockSizeFor(14) is 32, and 96 - 32 = 64, so the block is split down to 32.
      if (end <= tmpRec.blockSize - 16) {
        int i = blockSizeFor(end);
        if (tmpRec.blockSize - i >= 32) {
          splitBlock(tmpRec, i);
        }
        tmpRec.dataLength = end;
        try {
          // The header is saved and the cache refreshed with the new length and size before the
          // data is written.
          tmpRec.save();
          blockCache.put(tmpRec);
          if (data != null) {
            tmpRec.writeDataAt(data, offset, numBytes);
          }
        } catch (Exception ex) {
          throw new RecordStoreException("error writing data");
        }
      } else {
        // Too big for the block: the record moves, with its first offset bytes, to a new block
        // under the same id.
        final byte[] head = new byte[offset];
        try {
          tmpRec.readDataAt(head, 0, offset);
        } catch (IOException ex) {
          throw new RecordStoreException("error reading data");
        }
        freeBlock(tmpRec);
        // allocBlock caches the new block under the same id, which maps to the same slot and
        // replaces the old entry.
        tmpRec = allocBlock(recordId, end);
        try {
          tmpRec.writeDataAt(head, 0, offset);
          if (data != null) {
            tmpRec.writeDataAt(data, offset, numBytes);
          }
        } catch (IOException ex) {
          throw new RecordStoreException("error moving data");
        }
      }
      // Setting a record leaves recordCount alone and does not refresh listeners; only modCount
      // and the header change.
      modCount++;
      saveHeader();
    }
  }
  //------------------------------------------------------------------------
  public final boolean isOpen() {
    if (file != null) {
      return true;
    } else {
      return false;
    }
  }
  /**
   * Only logs when the file is null; it neither throws nor stops the caller.
   */
  private void checkOpen() {
    if (file == null) {
      DpdlLogger.log("Erro: RS not open..\n");
      return;
    }
  }
  //------------------------------------------------------------------------
  static int readInt(final byte abyte0[], int i) {
    // Big-endian, so bytes 00 00 01 02 give 258. The first byte is left unmasked, and since it
    // ends up in the top 8 bits its sign becomes the sign of the int.
    return ((abyte0[i++] << 8 | abyte0[i++] & 0xff) << 8 | abyte0[i++] & 0xff) << 8
        | abyte0[i] & 0xff;
  }
  /**
   * Writes i big-endian into four bytes from index j and returns 4, the number of bytes written.
   */
  static int writeInt(final int i, final byte abyte0[], int j) {
    abyte0[j++] = (byte) (i >> 24);
    abyte0[j++] = (byte) (i >> 16);
    abyte0[j++] = (byte) (i >> 8);
    abyte0[j] = (byte) i;
    return 4;
  }
  /**
   * Always writes bytes 32 to 39, the header's timestamp field, most significant byte first.
   */
  private static int writeLong(final long l, final byte abyte0[]) {
    abyte0[32] = (byte) (l >> 56 & 255L);
    abyte0[33] = (byte) (l >> 48 & 255L);
    abyte0[34] = (byte) (l >> 40 & 255L);
    abyte0[35] = (byte) (l >> 32 & 255L);
    abyte0[36] = (byte) (l >> 24 & 255L);
    abyte0[37] = (byte) (l >> 16 & 255L);
    abyte0[38] = (byte) (l >> 8 & 255L);
    abyte0[39] = (byte) (l & 255L);
    return 8;
  }
  /**
   * Walks the whole block chain from usedHead, so ids come out from the highest block down; freed
   * blocks still in the chain carry id -1 and are skipped.
   */
  public final int[] getRecordIds() {
    if (file != null) {
      int i = 0;
      int ai[] = new int[recordCount];
      int j = usedHead;
      final RecordBlock curr;
      curr = new RecordBlock(this);
      try {
        while (j != 0) {
          curr.load(j);
          if (curr.recordId > 0) {
            ai[i++] = curr.recordId;
          }
          j = curr.nextUsed;
        }
      } catch (Exception ex) {
        return null;
      }
      return ai;
    } else {
      return null;
    }
  }
  /**
   * Sleeps 100 ms per 40000 bytes, charging at most 40000 per call and returning the amount
   * charged. Callers loop until their total is covered, so 100000 bytes sleep 100, 100 and 50 ms.
   */
  static synchronized int throttle(int paramInt1) {
    if (paramInt1 > 40000) {
      paramInt1 = 40000;
    }
    try {
      Thread.sleep(paramInt1 * 100 / 40000);
    } catch (InterruptedException localInterruptedException) {
    }
    sleptTotal += paramInt1;
    return paramInt1;
  }
  /**
   * The first call in a new second resets the count; the fifth repeat within that same second
   * sleeps 10 ms and starts the count again.
   */
  static synchronized void throttleAccess() {
    if (System.currentTimeMillis() / 1000L != lastSecond) {
      sameSecondCount = 0;
      lastSecond = System.currentTimeMillis() / 1000L;
    } else {
      sameSecondCount++;
      if (sameSecondCount >= 5) {
        sameSecondCount = 0;
        try {
          Thread.sleep(10L);
        } catch (InterruptedException localInterruptedException) {
        }
      }
    }
  }
  // --------------------------------------
  public final int getRecordSize(final int id) {
    RecordBlock rec = null;
    try {
      // The block is looked up and cached; the size reported is its data length, not its block
      // size.
      rec = findBlock(id, true);
    } catch (Exception ex) {}
    return rec.dataLength;
  }
  // --------------------------------------
  public final int getNumRecords() {
    checkOpen();
    return recordCount;
  }

  /**
   * Shrinks currRecb's blockSize to dataLen and turns the rest into free space; currRecb itself is
   * not saved here, so callers save it afterwards. Mid-file example: splitting a block of size 96
   * at 0x30 down to 32 puts a free block of 64 at 0x50, and the block at 0x90 is relinked to it.
   */
  private void splitBlock(final RecordBlock currRecb, final int dataLen) throws RecordStoreException {
    final int i = currRecb.blockSize - dataLen;
    final int j = currRecb.blockSize;
    currRecb.blockSize = dataLen;
    // Only a block below usedHead has a following block to relink; the highest block is just
    // shortened by moving dataEnd.
    if (currRecb.offset != usedHead) {
      final int k = currRecb.offset + dataLen;
      RecordBlock recb1 = new RecordBlock(this, k, -1, currRecb.offset, i, 0);
      try {
        freeBlock(recb1);
        final RecordBlock recordBlock = new RecordBlock(this, currRecb.offset + j);
        recordBlock.nextUsed = k;
        recordBlock.save();
        // The relinked block may sit in the cache with its old nextUsed, so that entry is dropped.
        blockCache.remove(recordBlock.recordId);
        saveHeader();
      } catch (IOException ex) {
        throw new RecordStoreException("Error: spliterror");
      }
    } else {
      dataEnd = currRecb.offset + currRecb.blockSize;
    }
  }

  /**
   * Freeing the highest block shortens the data area instead: usedHead moves to the previous
   * block, dataEnd moves to this offset, and the header on disk is left as it was.
   */
  private void freeBlock(final RecordBlock tmpBlock) throws RecordStoreException {
    if (tmpBlock.offset == usedHead) {
      usedHead = tmpBlock.nextUsed;
      dataEnd = tmpBlock.offset;
      return;
    }
    // Any other block stays in the chain, marked free with id -1 and pushed onto the front of the
    // free list through dataLength.
    tmpBlock.recordId = -1;
    tmpBlock.dataLength = freeHead;
    freeHead = tmpBlock.offset;
    try {
      tmpBlock.save();
    } catch (IOException ex) {
      throw new RecordStoreException("free data failed");
    }
  }
  /**
   * Finds room for dataLen bytes: first fit from the free list, otherwise a new block appended at
   * dataEnd. The block is saved and cached before it is returned.
   */
  private RecordBlock allocBlock(final int id, final int dataLen) throws RecordStoreException {
    final int bSize = blockSizeFor(dataLen);
    boolean flag = false;
    RecordBlock recb = new RecordBlock(this);
    try {
      int i = freeHead;
      while (i != 0) {
        recb.load(i);
        // The first free block at least bSize long is taken, even when a later one would fit more
        // closely.
        if (recb.blockSize >= bSize) {
          flag = true;
          break;
        }
        i = recb.dataLength;
      }
    } catch (Exception ex) {
      throw new RecordStoreException("error finding 1st block fit");
    }
    if (!flag) {
      if (FileStorage.MAX_SPACE < bSize) {
        throw new RecordStoreFullException();
      }
      // The appended block links to the old usedHead and then becomes usedHead itself.
      recb = new RecordBlock(this, dataEnd, id, usedHead, bSize, dataLen);
      try {
        recb.save();
      } catch (IOException ex) {
        throw new RecordStoreException("error writing new data");
      }
      usedHead = dataEnd;
      dataEnd += bSize;
    } else {
      // A block on the free list must carry id -1; any other id means the free list does not match
      // the blocks.
      if (recb.recordId != -1) {
        throw new RecordStoreException("Error: alloc " + recb.recordId + " != free");
      }
      removeFromFreeList(recb);
      recb.recordId = id;
      // Leftover space of 32 bytes or more becomes a new free block, and anything smaller stays
      // inside this block; a 128-byte free block taken for bSize 48 splits off 80.
      if (recb.blockSize - bSize >= 32) {
        splitBlock(recb, bSize);
      }
      // Until now dataLength held the free-list link; only here is it set to the record's length.
      recb.dataLength = dataLen;
      try {
        recb.save();
      } catch (IOException ex) {
        throw new RecordStoreException("error writing free block");
      }
    }
    blockCache.put(recb);
    return recb;
  }
  /**
   * Unlinks block from the free list by pointing its predecessor, or freeHead, at its successor.
   */
  private void removeFromFreeList(final RecordBlock block) throws RecordStoreException {
    RecordBlock curr;
    RecordBlock prev;
    curr = new RecordBlock(this);
    // prev starts with offset 0, which marks that no predecessor has been passed yet.
    prev = new RecordBlock(this);
    try {
      int i = freeHead;
      while (i != 0) {
        curr.load(i);
        if (curr.offset == block.offset) {
          if (curr.recordId != -1) {
            throw new RecordStoreException("rm free block id != -1");
          }
          if (prev.offset == 0) {
            freeHead = curr.dataLength;
          } else {
            prev.dataLength = curr.dataLength;
            prev.save();
          }
        }
        i = curr.dataLength;
        // curr and prev trade objects, so only two RecordBlock instances serve the whole walk.
        final RecordBlock tmpRecb = prev;
        prev = curr;
        curr = tmpRecb;
      }
    } catch (IOException ex) {
      throw new RecordStoreException("rm free block not found");
    }
  }
  /**
   * Writes header bytes 8..47 only, leaving the signature untouched. metaBuffer belongs to this
   * store.
   */
  private void saveHeader() throws RecordStoreException {
    try {
      // Every field is taken from the in-memory state, so callers must update counters and list
      // heads before calling this.
      lastModified = System.currentTimeMillis();
      writeInt(recordCount, metaBuffer, 8);
      writeInt(mode, metaBuffer, 12);
      writeInt(modCount, metaBuffer, 16);
      writeInt(nextId, metaBuffer, 20);
      writeInt(usedHead, metaBuffer, 24);
      writeInt(freeHead, metaBuffer, 28);
      writeLong(lastModified, metaBuffer);
      writeInt(dataStart, metaBuffer, 40);
      writeInt(dataEnd, metaBuffer, 44);
      file.seek(8);
      // Writes the 40 bytes from index 8 of metaBuffer to the same position in the file.
      file.write(metaBuffer, 8, 32 + 8);
    } catch (IOException ex) {
      throw new RecordStoreException("error writing record metadata");
    }
  }
  //------------------------------------------------------------------------
  private void reopenFile(final String recordStoreName) throws RecordStoreException {
    // Closes the store's current FileStorage, opens a fresh one for the named store, then writes
    // the header exactly as saveHeader does.
    try {
      // The path is resolved again from the name, so the new file follows the name passed to
      // setAccessMode.
      final String path = getFilePath(recordStoreName);
      if (file != null) {
        file.close();
      }
      file = new FileStorage(path);
      lastModified = System.currentTimeMillis();
      writeInt(recordCount, metaBuffer, 8);
      writeInt(mode, metaBuffer, 12);
      writeInt(modCount, metaBuffer, 16);
      writeInt(nextId, metaBuffer, 20);
      writeInt(usedHead, metaBuffer, 24);
      writeInt(freeHead, metaBuffer, 28);
      writeLong(lastModified, metaBuffer);
      writeInt(dataStart, metaBuffer, 40);
      writeInt(dataEnd, metaBuffer, 44);
      if (file == null) {
        DpdlLogger.log("file stream == null");
      }
      file.seek(8);
      file.write(metaBuffer, 8, 32 + 8);
    } catch (Exception ex) {
      throw new RecordStoreException("error writing record metadata");
    }
  }
  //------------------------------------------------------------------------
  private RecordBlock findBlock(final int id, final boolean addToCache) {
    // Checks the cache first, otherwise walks the used chain from usedHead. addToCache decides
    // whether the walked result is cached.
    int i = usedHead;
    // BlockCache.get returns null both for an empty slot and for a slot holding another id; either
    // way the lookup falls back to the walk.
    RecordBlock recb = blockCache.get(id);
    if (recb != null) {
      // if it's not null, the cache hit was successful
      return recb;
    }
    recb = new RecordBlock(this);
    // Walks nextUsed from the highest block downward; free blocks in the chain hold id -1 and so
    // never match a positive id.
    while (i != 0) {
      recb.load(i);
      if (recb.recordId == id) {
        break;
      }
      i = recb.nextUsed;
    }
    // A missing id ends the walk at 0 and finds no block.
    if (i == 0) {
      return null;
    }
    if (addToCache) {
      blockCache.put(recb);
    }
    return recb;
  }
  //------------------------------------------------------------------------
  private static int blockSizeFor(final int dataLength) {
    int i = dataLength + 16; // 0x10 = 16
    int padding;
    // Rounds the data plus its 16-byte header up to a multiple of 16: 20 bytes give 36, padded to
    // 48, while 16 bytes give 32, which is already aligned.
    if ((padding = 16 - i % 16) != 16) {
      i += padding;
    }
      return i;
  }
  //------------------------------------------------------------------------
  private static String getFilePath(final String recName) {
    // Each store is a file named after it with the .dpdlrec suffix, in the db folder under
    // DPDL_STORAGE_PATH.
    final String base = DPDL_STORAGE_PATH + "/db/";
    final String path = base + recName + ".dpdlrec";
    try {
      final String baseDir = new java.io.File(base).getCanonicalPath() + java.io.File.separator;
      // A name whose canonical path leaves the db folder is rejected; for example "../x" resolves
      // to x.dpdlrec beside db rather than inside it.
      if (!new java.io.File(path).getCanonicalPath().startsWith(baseDir)) {
        throw new IllegalArgumentException("invalid record store name");
      }
    } catch (IOException ex) {
      throw new IllegalArgumentException("invalid record store name");
    }
    return new String(path);
  }
  //------------------------------------------------------------------------
  // --- gettersetters ---
  //------------------------------------------------------------------------
  static FileStorage fileOf(DpdlRecordStore dpdlrecordstore) {
    // Gives RecordBlock access to its store's current file.
    return dpdlrecordstore.file;
  }
  /**
   * One 16-byte buffer a store shares among its block header reads and writes.
   */
  static byte[] getHeaderBuffer(DpdlRecordStore dpdlrecordstore) {
    return dpdlrecordstore.headerBuffer;
  }
  //------------------------------------------------------------------------
  // --- end of gettersetters ---
}
