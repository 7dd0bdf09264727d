package unnamed;

import dpdl.dpdlUtil.DpdlRecordStore;

// RecordStore based file system
public final class FileSystem {
	
	/**
	 * Non-null exactly while open. isOpen and every node's checkMounted depend on this.
	 */
	private DpdlRecordStore recordStore = null;
	
/** The root directory of this FileSystem. 
	Note: <code>null</code> if the FileSystem is closed. */
	private Directory root = null;

	private FileSystem(String name, boolean create) throws FileSystemException {

		// A null name or one longer than 32 characters gives code 6. An empty name passes this
		// check.
		boolean valid = name != null &&	name.length() <= 32;

		if (!valid) {
			throw new FileSystemException(6); // bad file system name
		}
		
		// The store must be open before the root record is added or loaded.
		recordStore = openStore(name, create);

		// Create root
		root = Directory.createRoot(this);
		
		// When creating, the root record must be the first record added so it matches the id fixed
		// in createRoot. When opening, load reads the whole tree recursively and throws on a
		// corrupt record.
		if (create) {
			// Create root record (containing zero file count entry)
			addRecord(Directory.emptyData());
		}
		// ...or load directory-tree from root-record if created successfully,
		// exception if not
		else root.load();

	}

/* ******************** MAIN OPERATIONS ******************** */
	
	/**
	 * Retrieves the root directory of this FileSystem.
	 * @return The root directory.
	 */
	public final Directory getRoot() {
		return root;
	}

	/**
	 * Retrieves the File at the specified location from this FileSystem.
	 * 
	 * The given path must start with a {@code '/'} (e.g. {@code /dir/file}).
	 * If a file name is specified at the end of the path (e.g. {@code /myDir/name}),
	 * the method looks for a File called "name" inside "myDir".
	 * Otherwise, the method looks for a File within the root directory.
	 * @param fullPathName The File location.
	 * @return The File
	 * @throws FileSystemException If fullPathName is not a valid path,
	 * a part of the path does not exist or no such File exists, 
	 * or if the FileSystem is closed.
	 */
	public final FsFile getFile(String fullPathName)	throws FileSystemException {
		return (FsFile) resolve(fullPathName, false);
	}

	/**
	 * Retrieves the Directory at the specified location from this FileSystem.
	 * 
	 * The given path must start with a {@code '/'} (e.g. {@code /dir/dir}).
	 * If a directory name is specified at the end of the path (e.g. {@code /myDir/name}),
	 * the method looks for a directory called "name" inside "myDir".
	 * Otherwise, the method looks for a Directory within the root directory.
	 * @param fullPathName The Directory location.
	 * @return The Directory
	 * @throws FileSystemException If fullPathName is not a valid path,
	 * a part of the path does not exist or no such Directory exists, 
	 * or if the FileSystem is closed.
	 */
	public final Directory getDirectory(String fullPathName) throws FileSystemException {
		return (Directory) resolve(fullPathName, true);
	}
	
	/**
	 * Close this FileSystem.
	 * 
	 * After closing, all nodes of this FileSystem are invalidated.
	 * @throws FileSystemException If this FileSystem is already closed or another FileSystemException occurrs.
	 */
	public final void close() throws FileSystemException {
		// Closing twice throws code 2.
		checkOpen();
		try {
			recordStore.close();
		} catch (RecordStoreException e) {
			throw new FileSystemException(e);
		}
		recordStore = null;
		// Afterwards every node has a null fileSystem, so any node a caller still holds fails
		// checkMounted with code 2.
		root.destroy();
		root = null;
		recordStore = null;
	}

/* ******************** FILE SYSTEM RECORD OPERATIONS ******************** */

	// Creates a data record.
	// This should be the only method to add data to the RecordStore.
	protected final int addRecord(byte[] data) throws FileSystemException {
		try {
			// The store assigns the id. A full store gives code 4, and other store errors keep
			// their text after message 14.
			int recordId = recordStore.addRecord(data, data.length);
			return recordId;
		} catch (RecordStoreFullException e) {
			throw new FileSystemException(4); // full
		} catch (RecordStoreException e) {
			throw new FileSystemException(e);
		}
	}

	// Writes to a data record.
	protected final void setRecord(int recordId, byte[] data) throws FileSystemException {
		try {
			// The catch order is required: the two subclasses must be caught before
			// RecordStoreException.
			recordStore.setRecord(recordId, data, 0, data.length);
		} catch (RecordStoreFullException e) {
			throw new FileSystemException(4); // full
		} catch (InvalidRecordException e) {
			throw new FileSystemException(5); // corrupted
		} catch (RecordStoreException e) {
			throw new FileSystemException(e);
		}
	}

	// Reads from a data record.
	protected final byte[] getRecord(int recordId) throws FileSystemException {
		try {
			byte[] data = recordStore.getRecord(recordId);;
			// A null record is treated as empty. Any failure, including an unknown id, is reported
			// as corrupted (code 5).
			return data == null ? new byte[0] : data;
		} catch (Exception e) {
			throw new FileSystemException(5); // corrupted
		}
	}

/* ******************** INTERNAL FILE SYSTEM OPERATIONS ******************** */

	// Helper method for state check (only for this FS)
	private void checkOpen() throws FileSystemException {
		if (!isOpen())
			throw new FileSystemException(2); // not mounted
	}

	// Checks if the RecordStore is open
	protected final boolean isOpen() {
		return recordStore != null;
	}

	// Opens a RecordStore, throws a FileSystemException on failure
	private static DpdlRecordStore openStore(String name, boolean create)
			throws FileSystemException {
		// exists opens and closes the store, so creating under a taken name fails with code 3
		// before anything is opened.
		if (create && exists(name))
			throw new FileSystemException(3); // already exists

		try {
			return java.util.Objects.requireNonNull(new DpdlRecordStore().openRecordStore(name, create));
		} catch (Exception e) {
			// Every open failure is reported as not found (code 1), including a failed create.
			throw new FileSystemException(1); // not found
		}
	}

	// Searches and retrieves a Node from the present FsNode tree
	private FsNode resolve(	String fullPathName, boolean isDirectory)
			throws FileSystemException {

		checkOpen();

		// A path must be non-null and start with '/', otherwise code 7.
		boolean valid = fullPathName != null &&
			fullPathName.length() > 0 &&
			fullPathName.charAt(0) == '/';
						
		if (!valid) {
			throw new FileSystemException(7); // bad path
		}

		// Parsing path...
		String toSplit = fullPathName;
		String regex = "/";

		
		String[] parts = null;
		if (toSplit == null) {
			parts = null;
		} else {
			// Splits on '/', keeping empty parts. Example: "/a/b" has 2 separators and gives ["",
			// "a", "b"]; "/a/" gives ["", "a", ""].
			int stringLen = toSplit.length();
			int sepLen = regex.length();
			int pieces = 0;
			int pos = toSplit.indexOf(regex, 0);
			while (pos >= 0) {
				pieces++;
				pos = toSplit.indexOf(regex, pos + sepLen);
			}
			parts = new String[pieces + 1];
			int i = 0;
			int lastPos = -sepLen;
			pos = toSplit.indexOf(regex, 0);
			while (pos >= 0) {
				parts[i] = toSplit.substring(lastPos + sepLen, pos);
				i++;
				lastPos = pos;
				pos = toSplit.indexOf(regex, pos + sepLen);
			}
			parts[i] = toSplit.substring(lastPos + sepLen, stringLen);
		}

		
		// ...and searching the tree
		FsNode node;
		int length = parts.length;
		Directory currentDir = this.root;
		if (length == 1) { // we were looking for root
			if (isDirectory) {
				node = this.root;
			} else {
				throw new FileSystemException(10); // no file called "/"
			}
		} else {
			// parts[0] is the empty text before the leading '/'. Middle parts must be directories,
			// and the last part is looked up as the requested kind.
			for (int i = 1; i < length - 1; i++) {
				currentDir = (Directory)currentDir.findChild(parts[i], true);
			}
			node = currentDir.findChild(parts[length - 1],isDirectory);
		}
		return node;
	}

/* ******************** STATIC METHODS ******************** */
	
	/** Checks, if a FileSystem with the given name exists. */
	public static boolean exists(String fileSystemName) {
		try {
			// Any failure, including a null name, yields false.
			DpdlRecordStore store = openStore(fileSystemName, false);
			store.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Opens an existing FileSystem.
	 * @param fileSystemName The file system name
	 * @return The FileSystem instance
	 * @throws FileSystemException If fileSystemName is not a valid FileSystem name
	 * or the FileSystem does not exist.
	 */
	public static FileSystem open(String fileSystemName) throws FileSystemException {
		return new FileSystem(fileSystemName, false);
	}

	/**
	 * Creates an new FileSystem.
	 * @param fileSystemName The file system name
	 * @return The FileSystem instance
	 * @throws FileSystemException If fileSystemName is not a valid FileSystem name
	 * or the FileSystem already exists
	 */
	public static FileSystem create(String fileSystemName) throws FileSystemException {
		return new FileSystem(fileSystemName, true);
	}

}
