package unnamed;

import dpdl.dpdlUtil.DpdlRecordStore;

public class RecordEnumerator {
    /** The RecordStore this RecordEnumerator works with. */
    private DpdlRecordStore store;

    /** The filter for this RecordEnumerator. */
    private RecordFilter filter;

    /** The sorter for this RecordEnumerator. */
    private RecordFilter sorter;

    /** Indicates whether this RecordEnumerator should keep updated 
        when record changes are made. */
    private boolean keepUpdated;

    /** The element index of this RecordEnumerator. */
    private int currentIndex;

    /** The internal RecordEnumerator list. */
    private int[] recordIds;

/* ******************** RecordEnumerator Virtual Methods ******************** */

    /** Returns the number of records available via this RecordEnumerator. */
    public synchronized int size() {
        // Reflects the ids from the last refresh only.
        return recordIds.length;
    }

    /**
     * Returns the recordId of the next record in the enumeration,
     * or -1 if the end has been reached.
     */
    public synchronized int next() {
        // Before the first call the index is -1. With an empty list, length - 1 is also -1, so -1
        // is returned at once.
        if (currentIndex == (recordIds.length - 1)) {
            return -1;
        }

        if (currentIndex == -1) {
            currentIndex = 0;
        } else {
            currentIndex++;
        }

        return recordIds[currentIndex];
    }

    /** Checks if there's another record in this RecordEnumerator. */
    public boolean hasNext() {
        // Am I still valid?
        if (!store.isOpen()) {
            // Once the store is closed the enumerator reports no more records.
            return false;
        }

        // Check the current index..
        if (currentIndex == (recordIds.length - 1)) {
            return false;
        }

        return true;
    }

    /** Resets this RecordEnumerator. */
    public void reset() {
        currentIndex = -1;
    }

    /** Refreshes the internal list. */
    public void refresh() {
        // Lock the RecordStore so nothing changes while we refresh..
        synchronized (store.syncLock) {
            // Taken under the store lock so the list and the index reset together.
            recordIds = store.getRecordIds();
            currentIndex = -1;
        }
    }

/* ******************** Cunstructor ******************** */

    /** Default constructor (for extensions) */
    public RecordEnumerator() { }

    /** Creates a new RecordEnumerator instance. */
    public RecordEnumerator(DpdlRecordStore store, boolean keepUpdated) {
        this.store = store;

        // Create empty filter
        filter = null;

        // Create empty sorter
        sorter = null;

        // Create empty list
        recordIds = new int[0];

        // The field starts false, so only true registers this enumerator with the store and
        // refreshes it.
        if (keepUpdated != this.keepUpdated) {
            // Set it
            this.keepUpdated = keepUpdated;

            // Change value?
            if (keepUpdated == true) {
                // Store me and create me
                this.store.addListener(this);
                this.refresh();
            } else {
                // Remove me
                this.store.removeListener(this);
            }
        }

        if (!keepUpdated) {
            // A non-updating enumerator is filled once here.
            this.refresh();
        }
    }
}
