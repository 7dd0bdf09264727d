package unnamed;

/**
 * A class for a file system directory.
 * It provides operations such as file
 * and directory creation and access,
 * and directory listing.
 */
public final class Directory extends FsNode {

	/**
	 * Head of a singly linked child list. addChild prepends, so the newest child comes first.
	 * After load, files sit ahead of directories, and each group is in reverse record order.
	 */
	private FsNode firstChild;

	// Private Directory constructor
	private Directory(FileSystem fileSystem, FsNode nextNode, String name, int recordId) {
		super(fileSystem, nextNode, name, recordId);
	}

	// Creates an new root Directory. (For FileSystem instances only)
	protected static Directory createRoot(FileSystem fileSystem) {
		// The root uses record 1. FileSystem adds the root record before any other record when it
		// creates a new file system.
		return new Directory(fileSystem, null, "", 1);
	}

	/**
	 * Retrieves an array of all files in this directory.
	 * @return
	 * A zero-length array if the directory does not
	 * have any child entries.
	 */
	public final FsFile[] listFiles() {
		return (FsFile[]) listChildren(false);
	}

	/**
	 * Retrieves an array of all directories.
	 * @return
	 * A zero-length array if the directory does not
	 * have any child entries.
	 */
	public final Directory[] listDirectories() {
		return (Directory[]) listChildren(true);
	}

	/**
	 * Creates a new File with the specified file name
	 * in this directory.
	 * @param fileName The name of the File
	 * @return The new File instance
	 * @throws FileSystemException If this Directory is not part of an open FileSystem,
	 * the name is not valid, an entry with the given name already exists
	 * or the record cannot be written.
	 */
	public final FsFile getFile(String fileName) throws FileSystemException {
		// This always creates a new file. A name already used by any child throws code 11, so use
		// FileSystem.getFile to fetch an existing one.
		return (FsFile) createChild(fileName, false);
	}

	/**
	 * Creates a new Directory with the specified directory name
	 * in this directory.
	 * @param dirName The name of the Directory
	 * @return The new Directory instance
	 * @throws FileSystemException If this Directory is not part of an open FileSystem,
	 * the name is not valid, an entry with the given name already exists
	 * or the record cannot be written.
	 */
	public final Directory getDirectory(String dirName) throws FileSystemException {
		return (Directory) createChild(dirName, true);
	}

	// Searches a child by name
	protected final FsNode findChild(String name, boolean isDir)
			throws FileSystemException {
		FsNode child = firstChild;
		while (child != null) {
			// Names are unique across files and directories because createChild rejects any
			// duplicate. The first name match therefore ends the search, and a match of the wrong
			// kind is reported as not found.
			if (child.name.equals(name)) {
				if (child instanceof Directory == isDir) {
					return child;
				} else break;
			}
			child = child.nextSibling;
		}
		if (isDir) {
			throw new FileSystemException(9); // path not found
		} else {
			throw new FileSystemException(10); // file not found
		}
	}

	// Loads the child tree from this directory's record
	protected final void load() throws FileSystemException {

		// Record layout: int directory count, then a UTF name and int record id per directory,
		// then int file count, then a UTF name and int record id per file. createChild writes the
		// same layout.
		DataReader reader = new DataReader(
			fileSystem.getRecord(recordId));

		// First directories..
		int entryCount = reader.readInt();
		// A negative count means the record is corrupted (code 5). A count of 0 just skips the
		// loop.
		checkLength(entryCount);
		for (int i = 0; i < entryCount; i++) {
			String name = reader.readUTF();
			checkName(name);
			int recordId = reader.readInt();
			// Only negative ids are rejected here. Zero passes.
			checkLength(recordId);
			// The subdirectory is loaded right after it is added, while it is still firstChild.
			// The cast on the next line relies on addChild prepending.
			addChild(name, recordId, true);
			((Directory) firstChild).load();
		}
			
		entryCount = reader.readInt();
		checkLength(entryCount);
		for (int i = 0; i < entryCount; i++) {
			String name = reader.readUTF();
			checkName(name);
			int recordId = reader.readInt();
			checkLength(recordId);
			addChild(name, recordId, false);
		}

	}

	// Generates empty data for a new directory
	protected static byte[] emptyData() {
		// Two zero ints: a directory count of 0 and a file count of 0. load reads this as an empty
		// directory.
		byte[] empty = new byte[2 * 4];
		for (int i = 0; i < empty.length; i++) {
			empty[i] = 0;
		}
		return empty;
	}

	// Invalidates this and all children at close()
	protected final void destroy() {
		FsNode child = firstChild;
		FsNode nextChild;
		while (child != null) {
			// The next sibling must be taken first, because invalidate clears nextSibling.
			nextChild = child.nextSibling;
			if (child instanceof Directory) {
				((Directory) child).destroy();
			} else child.invalidate();
			child = nextChild;
		}
		invalidate();
	}

	// Retrieves all Files or Directories inside this Directory.
	private FsNode[] listChildren(boolean listDirs) {
		Directory dir = this;
		int count = 0;
		FsNode child = dir.firstChild;
		while (child != null) {
			if (child instanceof Directory == listDirs) {
				count++;
			}
			child = child.nextSibling;
		}
		int index = 0;
		FsNode[] childList = listDirs ?
			(FsNode[]) new Directory[count] :
			(FsNode[]) new FsFile[count];
		child = firstChild;
		while (child != null) {
			if (child instanceof Directory == listDirs) {
				if (listDirs) {
					childList[index] = (Directory) child;
				} else {
					childList[index] =(FsFile) child;
				}
				index++;
			}
			child = child.nextSibling;
		}
		return childList;
	}

	// Creates a File or Directory with the specified name
	// and rewrites this directory's record
	private FsNode createChild(String name, boolean isDir) throws FileSystemException {

		checkMounted();

		// Check if name is valid
		boolean valid = name != null && name.length() > 0 && name.indexOf('/', 0) < 0;

		if (!valid) {
			throw new FileSystemException(8); // bad file / directory name
		}

		// Check if child doesn't already exist..
		String fileName = name;
		FsNode child = firstChild;
		valid = true;
		while (child != null) {
			if (fileName.equals(child.name)) {
				valid = false;
				break;
			}
			child = child.nextSibling;
		}

		if (!valid) {
			throw new FileSystemException(11); // already exists
		}

		// Creates new child record
		byte[] data = isDir ? emptyData() : new byte[0];
		int recordId = fileSystem.addRecord(data);
		addChild(name, recordId, isDir);

		Directory dir = this;

		// Write child index to parent's record
		DataWriter writer = new DataWriter();

		Directory[] subdirs = (Directory[]) dir.listChildren(true);
		int numDirEntries = subdirs.length;
		writer.writeInt(numDirEntries); // directory count

		for (int i = 0; i < numDirEntries; i++) {
			writer.writeUTF(subdirs[i].name);
			writer.writeInt(subdirs[i].recordId);
		}

		FsFile[] files = (FsFile[]) dir.listChildren(false);
		int numFileEntries = files.length;
		writer.writeInt(numFileEntries); // file count

		for (int i = 0; i < numFileEntries; i++) {
			writer.writeUTF(files[i].name);
			writer.writeInt(files[i].recordId);
		}

		dir.fileSystem.setRecord(dir.recordId,
				writer.toByteArray());

		// The new child is firstChild because addChild prepends.
		return firstChild;

	}

	// Instanciates and adds a child instance
	private void addChild(String name, int recordId, boolean isDir) {
		FsNode child;
		if (isDir) {
			child = new Directory(fileSystem, firstChild, name, recordId);
		} else {
			child = new FsFile(fileSystem, firstChild, name, recordId);
		}
		firstChild = child;
	}

	// Check functions
	private static void checkLength(int length)
			throws FileSystemException {
		if (length >= 0) {
			;
		} else throw new FileSystemException(5); // corrupted
	}

	private static void checkName(String string)
			throws FileSystemException {
		if (string == null || string.length() <= 0)
			throw new FileSystemException(5); // corrupted
	}

}
