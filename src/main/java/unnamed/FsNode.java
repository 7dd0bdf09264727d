package unnamed;

/**
 * A super class for file system children,
 * i.e. File and Directory.
 */
class FsNode {

	protected FileSystem fileSystem;   // the FS hierachically above this FsObject
	/**
	 * Siblings form a singly linked list headed by Directory.firstChild.
	 */
	protected FsNode nextSibling;      // the next sibling on the same hierarchy level
	protected String name; // the name of this Node, same as the filename in the file system
	protected int recordId;            // the RecordId of the corresponding RecordStore record

	// FsNode constructor
	protected FsNode(FileSystem fileSystem, FsNode nextNode, String name, int recordId){
		this.fileSystem = fileSystem;
		this.nextSibling = nextNode;
		this.name = name;
		this.recordId = recordId;
	}
	
	// Gets this Node's file name
	public final String getName() {
		return name;
	}
	
	// Checks if this Node is valid (otherwise it shouldn't be mounted)
	protected final void checkMounted() throws FileSystemException {
		// Fails once the node is invalidated or its FileSystem is closed.
		boolean mounted = this.fileSystem != null &&
			this.fileSystem.isOpen();
		if (!mounted) {
			throw new FileSystemException(2); // not mounted
		}
	}

	// Detaches this Node from its FileSystem
	protected final void invalidate() {
		// Clearing fileSystem makes later checkMounted calls throw code 2. Afterwards name is null
		// and recordId is 0.
		this.fileSystem = null;
		this.nextSibling = null;
		this.name = null;
		this.recordId = 0;
	}

}
