package unnamed;

/**
 * Represents a file system File, i.e. a file
 * encapsulated within a FileSystem.
 */
public final class FsFile extends FsNode {
	
	// Constructor 
	protected FsFile(FileSystem fileSystem, FsNode nextNode, String name, int recordId) {
		super(fileSystem, nextNode, name, recordId);	
	}

/* ******************** READING DATA ******************** */

	// Reads the File content
	private byte[] readData() throws FileSystemException {
		checkMounted();
		// Returns the whole record. An empty record comes back as a zero-length array.
		return fileSystem.getRecord(recordId);
	}

	/**
	 * Reads the File content and interpretes the result as a String.
	 * @return The String representation of the file content.
	 * @throws FileSystemException
	 * If this File is not part of an open FileSystem.
	 */
	public final String readString() throws FileSystemException {
		// Decodes with the platform default charset, the same one writeString encodes with.
		return new String(readData());
	}

	/**
	 * Reads the File content and interpretes the result as an int.
	 * @return The int representation of the file content.
	 * @throws FileSystemException
	 * If this File is not part of an open FileSystem.
	 */
	public final int readInt() throws FileSystemException {
		// Needs at least 4 bytes. A shorter file throws a FileSystemException carrying the EOF
		// IOException text.
		return new DataReader(readData()).readInt();
	}
	
/* ******************** WRITING DATA ******************** */
	
	/**
	 * Overwrites the File content.
	 * @param data The new file content.
	 * @throws FileSystemException
	 * If this File is not part of an open FileSystem
	 * or if the FileSystem is out of free space.
	 */
	public final void writeData(byte[] data) throws FileSystemException {
		checkMounted();
		fileSystem.setRecord(recordId, data);
	}
	
	/**
	 * Overwrites the File with the String representation
	 * of the specified String.
	 * @param data The file content.
	 * @throws FileSystemException
	 * If the record cannot be written,
	 * e.g. if the FileSystem is out of free space.
	 */
	public final void writeString(String data) throws FileSystemException {
		// A null data throws NullPointerException.
		checkMounted();
		fileSystem.setRecord(recordId, data.getBytes());
	}

	/**
	 * Overwrites the File with the int representation
	 * of the specified int.
	 * @param data The file content.
	 * @throws FileSystemException
	 * If this File is not part of an open FileSystem
	 * or if the FileSystem is out of free space.
	 */
	public final void writeInt(int data) throws FileSystemException {
		DataWriter writer = new DataWriter();
		// Four big-endian bytes, e.g. 1 becomes 00 00 00 01, which readInt reads back as 1.
		writer.writeInt(data);
		writeData(writer.toByteArray());
	}

}
