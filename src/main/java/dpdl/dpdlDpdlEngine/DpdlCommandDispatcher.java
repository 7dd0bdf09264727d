/*
 * Routes script commands, named by string, to the resources this class holds in fixed-size arrays
 * indexed by slot: record stores with their enumerators, network servers, network clients and file
 * systems. dispatchCommand reads each command's arguments by position from the Vector, calls one
 * private helper and boxes that helper's int or String result, and an unknown command yields -1.
 * The helpers catch exceptions and report failure as -1 or 0, or as the text "null" for reads.
 * Record-store and file-system slots come from static counters shared by all instances, and an
 * enumerator lives in the same slot as its store.
 */
package dpdl.dpdlDpdlEngine;

import java.util.Vector;

import dpdl.dpdlUtil.DpdlRecordStore;
import unnamed.ConnectionManager;
import unnamed.FileSystemManager;
import unnamed.RecordEnumerator;

public final class DpdlCommandDispatcher
extends EngineSettings {
    /**
     * recordStores and enumerators are parallel arrays, so enumerators[i] iterates the store held
     * in recordStores[i].
     */
    private DpdlRecordStore[] recordStores = new DpdlRecordStore[MAX_RS];
    private RecordEnumerator[] enumerators = new RecordEnumerator[MAX_RS];
    private ConnectionManager[] servers = new ConnectionManager[MAX_NET_SERVER];
    private ConnectionManager[] clients = new ConnectionManager[MAX_NET_CLIENTS];
    /**
     * Static, so every dispatcher draws from the same sequence, and openRecordStoreWithId also
     * advances it.
     */
    private static int nextRecordStoreIndex = 0;
    private FileSystemManager[] fileSystems = new FileSystemManager[MAX_FS];
    /**
     * Nothing shown ever decrements this counter, so once MAX_FS file systems exist
     * createFileSystem returns -1 even after an unmount.
     */
    private static int nextFileSystemIndex = 0;

    /**
     * The slot comes from the shared counter. Only the value 1 counts as true for create and
     * writable. The result is the slot on success and -1 on any failure.
     */
    private int openRecordStore(String fileName, int authMode, int writable, int create) {
        int slot;
        // The modulo wraps the slot, so with MAX_RS 5 the sixth open reuses slot 0 and closes
        // its store first. If the counter overflows to a negative value, the remainder is
        // negative and the open returns -1.
        if ((slot = nextRecordStoreIndex % MAX_RS) >= 0 && slot < MAX_RS) {
            try {
                // Closing first also drops the old store's enumerator, so an enumerator never
                // outlives the store it was built on.
                this.closeRecordStore(slot);
                if (create == 1) {
                    this.recordStores[slot] = new DpdlRecordStore().openRecordStore(fileName, true);
                } else {
                    this.recordStores[slot] = new DpdlRecordStore().openRecordStore(fileName, false);
                }
                if (writable == 1) {
                    this.recordStores[slot].setAccessMode(fileName, authMode, true);
                } else {
                    this.recordStores[slot].setAccessMode(fileName, authMode, false);
                }
                // The counter advances only after both the open and setAccessMode succeed, so a
                // failed open leaves the next call aiming at the same slot.
                ++nextRecordStoreIndex;
                return slot;
            }
            catch (Exception exception) {
                // If the open succeeded but setAccessMode threw, this closes the new store and
                // empties the slot. The previous occupant was already closed before the open.
                this.closeRecordStore(slot);
                return -1;
            }
        }
        return -1;
    }

    /**
     * The slot is chosen by the caller, and any store already in it is closed first. This also
     * advances the shared counter, which shifts the next automatic slot.
     */
    private int openRecordStoreWithId(int slot, String fileName, int authMode, int writable, int create) {
        if (slot >= 0 && slot < MAX_RS) {
            try {
                this.closeRecordStore(slot);
                if (create == 1) {
                    this.recordStores[slot] = new DpdlRecordStore().openRecordStore(fileName, true);
                } else {
                    this.recordStores[slot] = new DpdlRecordStore().openRecordStore(fileName, false);
                }
                if (writable == 1) {
                    this.recordStores[slot].setAccessMode(fileName, authMode, true);
                } else {
                    this.recordStores[slot].setAccessMode(fileName, authMode, false);
                }
                ++nextRecordStoreIndex;
                return slot;
            }
            catch (Exception exception) {
                this.closeRecordStore(slot);
                return -1;
            }
        }
        return -1;
    }

    /**
     * Returns 1 only when a store was present and closed. An empty slot gives 0, and so does an
     * out-of-range index, through the caught exception. If close throws, the slot keeps its store
     * and its enumerator.
     */
    private int closeRecordStore(int n) {
        try {
            if (this.recordStores[n] == null) {
                return 0;
            }
            this.recordStores[n].close();
            this.recordStores[n] = null;
            this.enumerators[n] = null;
            return 1;
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Works by name and does not touch any open slot. It reports Type.dpdlTrue or Type.dpdlFalse
     * rather than 1 or 0.
     */
    private static int deleteRecordStore(String fileName) {
        try {
            DpdlRecordStore.deleteRecordStore(fileName);
            return Type.dpdlTrue;
        }
        catch (Exception exception) {
            return Type.dpdlFalse;
        }
    }

    /**
     * Returns -1 for an empty slot, for an out-of-range index through the caught exception, and
     * for a failing count.
     */
    private int getNumRecords(int n) {
        try {
            if (this.recordStores[n] == null) {
                return -1;
            }
            return this.recordStores[n].getNumRecords();
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Returns 0 and keeps the existing enumerator if the slot already has one, and 1 when a new
     * enumerator is created. It returns -1 when the store slot is empty or the index is out of
     * range, because the resulting exception is caught. A second argument of 1 is passed to
     * newEnumerator as true.
     */
    private int createEnumerator(int n, int n2) {
        try {
            if (this.enumerators[n] != null) {
                return 0;
            }
            this.enumerators[n] = this.recordStores[n].newEnumerator(n2 == 1);
            return 1;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    private String getRecordData(int n, int n2) {
        if (n < 0 || n >= MAX_RS) {
            return "null";
        }
        try {
            if (this.recordStores[n] == null) {
                return "null";
            }
            int size;
            try {
                size = this.recordStores[n].getRecordSize(n2);
            }
            catch (Exception exception) {
                // When the size lookup fails, a 32768-byte buffer is used instead. The whole
                // buffer becomes the string, so any bytes the read leaves unfilled stay in the
                // result as zero characters.
                size = 32768;
            }
            byte[] byArray = new byte[size];
            this.recordStores[n].readRecord(n2, byArray, 0, byArray.length);
            // Decodes with the platform default charset, the same charset getBytes() uses in
            // setRecordData and addRecordData, so text written through this class reads back
            // unchanged.
            return new String(byArray);
        }
        catch (Exception exception) {
            return "null";
        }
    }

    /**
     * Returns 0 for a bad index or an empty slot, 1 after a delete, and -1 when deleteRecord
     * throws.
     */
    private int deleteRecordData(int n, int n2) {
        if (n < 0 || n >= MAX_RS) {
            return 0;
        }
        try {
            if (this.recordStores[n] == null) {
                return 0;
            }
            this.recordStores[n].deleteRecord(n2);
            return 1;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * The new ConnectionManager is stored in slot n even when startServer returns false, and it
     * replaces whatever was there. The result is 1 if started, 0 if not or if the slot is out of
     * range, and -1 on an exception.
     */
    private int createServer(int n, int n2) {
        if (n < 0 || n >= MAX_NET_SERVER) {
            return 0;
        }
        try {
            this.servers[n] = new ConnectionManager();
            if (this.servers[n].startServer(n2)) {
                return 1;
            }
            return 0;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Like createServer, the manager stays in the slot even when connectClient returns false. In
     * that case sendClientData and readClientData still reach it.
     */
    private int createClient(int n, String string, int n2) {
        if (n < 0 || n >= MAX_NET_CLIENTS) {
            return 0;
        }
        try {
            this.clients[n] = new ConnectionManager();
            if (this.clients[n].connectClient(string, n2)) {
                return 1;
            }
            return 0;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Returns 0 for a bad index, an empty slot or a send that returns false, and -1 only when
     * sendMessage throws.
     */
    private int sendClientData(int n, String string) {
        if (n < 0 || n >= MAX_NET_CLIENTS) {
            return 0;
        }
        try {
            if (this.clients[n] == null) {
                return 0;
            }
            if (this.clients[n].sendMessage(string)) {
                return 1;
            }
            return 0;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Every failure path returns the literal text "null", so a caller cannot tell it apart from a
     * received message with that content.
     */
    private String readClientData(int n) {
        if (n < 0 || n >= MAX_NET_CLIENTS) {
            return "null";
        }
        try {
            if (this.clients[n] == null) {
                return "null";
            }
            return this.clients[n].readMessage();
        }
        catch (Exception exception) {
            return "null";
        }
    }

    /**
     * The returned id is the slot before the counter moves. For example, the first success returns
     * 0 and the second returns 1. A constructor that throws leaves the counter unchanged.
     */
    private int createFileSystem(String string) {
        if (nextFileSystemIndex < 0 || nextFileSystemIndex >= MAX_FS) {
            return -1;
        }
        try {
            this.fileSystems[nextFileSystemIndex] = new FileSystemManager(string);
            return nextFileSystemIndex++;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Passes back whatever close returns. The slot is not cleared, so later calls with this index
     * still reach the closed manager.
     */
    private int unmountFileSystem(int n) {
        if (n < 0 || n >= MAX_FS || this.fileSystems[n] == null) {
            return -1;
        }
        try {
            return this.fileSystems[n].close();
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * The result is whatever openDirectory returns, or -1 for a bad or empty slot or an exception.
     */
    private int makeDirectory(int n, String string) {
        if (n < 0 || n >= MAX_FS || this.fileSystems[n] == null) {
            return -1;
        }
        try {
            return this.fileSystems[n].openDirectory(string);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * The result is whatever openFile returns, or -1 for a bad or empty slot or an exception.
     */
    private int makeFile(int n, String string, String string2) {
        if (n < 0 || n >= MAX_FS || this.fileSystems[n] == null) {
            return -1;
        }
        try {
            return this.fileSystems[n].openFile(string, string2);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * n2 is passed to writeFile as the file id. It is presumably the value makeFile returned,
     * though nothing here checks that.
     */
    private int writeFileSystem(int n, int n2, String string) {
        if (n < 0 || n >= MAX_FS || this.fileSystems[n] == null) {
            return -1;
        }
        try {
            return this.fileSystems[n].writeFile(n2, string);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * On failure this returns DpdlEngine.lastError as an ordinary String, so by type an error
     * looks the same as file content.
     */
    private String readFileSystem(int n, int n2) {
        if (n < 0 || n >= MAX_FS || this.fileSystems[n] == null) {
            return DpdlEngine.lastError;
        }
        try {
            return this.fileSystems[n].readFile(n2);
        }
        catch (Exception exception) {
            return DpdlEngine.lastError;
        }
    }

    private int printDirectory(int n) {
        if (n < 0 || n >= MAX_FS || this.fileSystems[n] == null) {
            return -1;
        }
        try {
            return this.fileSystems[n].printTree();
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Needs an enumerator created earlier through DPDLLIB_enumRecords, and returns -1 without one.
     */
    private int getNextRecordId(int n) {
        if (n < 0 || n >= MAX_RS || this.enumerators[n] == null) {
            return -1;
        }
        try {
            return this.enumerators[n].next();
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * n3 goes to setRecord as the offset argument, alongside the full encoded length.
     */
    private int setRecordData(int n, int n2, int n3, String string) {
        if (n < 0 || n >= MAX_RS) {
            return -1;
        }
        try {
            if (this.recordStores[n] == null) {
                return -1;
            }
            byte[] byArray = string.getBytes();
            this.recordStores[n].setRecord(n2, byArray, n3, byArray.length);
            return 1;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Returns the record id from addRecord, or -1 for a bad or empty slot or an exception.
     */
    private int addRecordData(int n, String string) {
        if (n < 0 || n >= MAX_RS) {
            return -1;
        }
        try {
            if (this.recordStores[n] == null) {
                return -1;
            }
            byte[] byArray = string.getBytes();
            return this.recordStores[n].addRecord(byArray, byArray.length);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * There is no range check here, so an out-of-range slot raises an exception that is caught and
     * returned as -1.
     */
    private int getRecordSize(int n, int n2) {
        try {
            if (this.recordStores[n] == null) {
                return -1;
            }
            return this.recordStores[n].getRecordSize(n2);
        }
        catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Arguments are read by position and cast to Integer or String. A missing element or a wrong
     * type throws out of this method, since the exception is not caught here. A null command
     * throws at the first equals.
     */
    protected final Object dispatchCommand(String command, Vector vector) {
        int n;
        if (command.equals("DPDLLIB_openRS")) {
            String string = (String)vector.elementAt(0);
            int authMode = (Integer)vector.elementAt(1);
            int writable = (Integer)vector.elementAt(2);
            int create = (Integer)vector.elementAt(3);
            return new Integer(this.openRecordStore(string, authMode, writable, create));
        }
        if (command.equals("DPDLLIB_openRSId")) {
            int slot = (Integer)vector.elementAt(0);
            String string = (String)vector.elementAt(1);
            int authMode = (Integer)vector.elementAt(2);
            int writable = (Integer)vector.elementAt(3);
            int create = (Integer)vector.elementAt(4);
            return new Integer(this.openRecordStoreWithId(slot, string, authMode, writable, create));
        }
        if (command.equals("DPDLLIB_closeRS")) {
            n = (Integer)vector.elementAt(0);
            return new Integer(this.closeRecordStore(n));
        }
        if (command.equals("DPDLLIB_deleteRS")) {
            String string = (String)vector.elementAt(0);
            return new Integer(DpdlCommandDispatcher.deleteRecordStore(string));
        }
        if (command.equals("DPDLLIB_getNumRecords")) {
            n = (Integer)vector.elementAt(0);
            return new Integer(this.getNumRecords(n));
        }
        if (command.equals("DPDLLIB_enumRecords")) {
            n = (Integer)vector.elementAt(0);
            int keepUpdated = (Integer)vector.elementAt(1);
            return new Integer(this.createEnumerator(n, keepUpdated));
        }
        // This command and the two after it index enumerators directly, without a range check, so
        // an out-of-range slot throws out of dispatchCommand instead of returning -1.
        if (command.equals("DPDLLIB_resetEnum")) {
            n = (Integer)vector.elementAt(0);
            int result;
            if (this.enumerators[n] != null) {
                this.enumerators[n].reset();
                result = 1;
            } else {
                result = -1;
            }
            return new Integer(result);
        }
        if (command.equals("DPDLLIB_rebuildEnum")) {
            n = (Integer)vector.elementAt(0);
            int result;
            if (this.enumerators[n] != null) {
                this.enumerators[n].refresh();
                result = 1;
            } else {
                result = -1;
            }
            return new Integer(result);
        }
        if (command.equals("DPDLLIB_getEnumNumRecords")) {
            n = (Integer)vector.elementAt(0);
            // Returns -1 when the slot has no enumerator, and otherwise the enumerator's size.
            return new Integer(this.enumerators[n] != null ? this.enumerators[n].size() : -1);
        }
        if (command.equals("DPDLLIB_getNextRecordID")) {
            n = (Integer)vector.elementAt(0);
            return new Integer(this.getNextRecordId(n));
        }
        if (command.equals("DPDLLIB_getRecordSize")) {
            n = (Integer)vector.elementAt(0);
            int recordId = (Integer)vector.elementAt(1);
            return new Integer(this.getRecordSize(n, recordId));
        }
        if (command.equals("DPDLLIB_addRSData")) {
            n = (Integer)vector.elementAt(0);
            String string = (String)vector.elementAt(1);
            return new Integer(this.addRecordData(n, string));
        }
        if (command.equals("DPDLLIB_setRSData")) {
            n = (Integer)vector.elementAt(0);
            int recordId = (Integer)vector.elementAt(1);
            int offset = (Integer)vector.elementAt(2);
            String string = (String)vector.elementAt(3);
            return new Integer(this.setRecordData(n, recordId, offset, string));
        }
        if (command.equals("DPDLLIB_getRSData")) {
            n = (Integer)vector.elementAt(0);
            int recordId = (Integer)vector.elementAt(1);
            return new String(this.getRecordData(n, recordId));
        }
        if (command.equals("DPDLLIB_deleteRSData")) {
            n = (Integer)vector.elementAt(0);
            int recordId = (Integer)vector.elementAt(1);
            return new Integer(this.deleteRecordData(n, recordId));
        }
        if (command.equals("DPDLLIB_createServer")) {
            n = (Integer)vector.elementAt(0);
            int port = (Integer)vector.elementAt(1);
            return new Integer(this.createServer(n, port));
        }
        if (command.equals("DPDLLIB_createClient")) {
            n = (Integer)vector.elementAt(0);
            String string = (String)vector.elementAt(1);
            int port = (Integer)vector.elementAt(2);
            return new Integer(this.createClient(n, string, port));
        }
        if (command.equals("DPDLLIB_sendClientData")) {
            n = (Integer)vector.elementAt(0);
            String string = (String)vector.elementAt(1);
            return new Integer(this.sendClientData(n, string));
        }
        if (command.equals("DPDLLIB_readClientData")) {
            n = (Integer)vector.elementAt(0);
            return new String(this.readClientData(n));
        }
        if (command.equals("DPDLLIB_createFS")) {
            String string = (String)vector.elementAt(0);
            return new Integer(this.createFileSystem(string));
        }
        if (command.equals("DPDLLIB_unmountFS")) {
            n = (Integer)vector.elementAt(0);
            return new Integer(this.unmountFileSystem(n));
        }
        if (command.equals("DPDLLIB_mkdirFS")) {
            n = (Integer)vector.elementAt(0);
            String string = (String)vector.elementAt(1);
            return new Integer(this.makeDirectory(n, string));
        }
        if (command.equals("DPDLLIB_mkfileFS")) {
            n = (Integer)vector.elementAt(0);
            String string = (String)vector.elementAt(1);
            String string2 = (String)vector.elementAt(2);
            return new Integer(this.makeFile(n, string, string2));
        }
        if (command.equals("DPDLLIB_writeFS")) {
            n = (Integer)vector.elementAt(0);
            int fileId = (Integer)vector.elementAt(1);
            String string = (String)vector.elementAt(2);
            return new Integer(this.writeFileSystem(n, fileId, string));
        }
        if (command.equals("DPDLLIB_readFS")) {
            n = (Integer)vector.elementAt(0);
            int fileId = (Integer)vector.elementAt(1);
            return new String(this.readFileSystem(n, fileId));
        }
        if (command.equals("DPDLLIB_printdirFS")) {
            n = (Integer)vector.elementAt(0);
            return new Integer(this.printDirectory(n));
        }
        // Any command name not matched above gets -1 as its result.
        return new Integer(-1);
    }
}
