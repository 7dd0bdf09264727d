/*
 * Caches record blocks in a direct-mapped array: an id goes to slot id modulo the slot count, so
 * with 8 slots ids 2 and 10 share slot 2 and each put evicts the other.
 */
package dpdl.dpdlUtil;

final class BlockCache {
  final RecordBlock get(final int recordId) {
    final int i = recordId % slots.length;
    final RecordBlock recb = slots[i];
    // An empty slot also returns null, so null only means the id is not cached.
    if (slots[i] == null || slots[i].recordId == recordId) {
      return recb;
    }
    return null;
  }
  final void put(final RecordBlock recb) {
    final int i = recb.recordId % slots.length;
    slots[i] = recb;
  }
  final void remove(final int id) {
    if (id > 0) {
      final int i = id % slots.length;
      if (slots[i] != null && slots[i].recordId == id) {
        slots[i] = null;
      }
    }
  }
  BlockCache(final int paramInt) {
    super();
    slots = new RecordBlock[paramInt];
  }
  private RecordBlock[] slots;
}
