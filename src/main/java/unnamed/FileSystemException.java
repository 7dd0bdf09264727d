package unnamed;

import java.io.IOException;

/**
 * A FileSystem specific exception.
 */
public final class FileSystemException extends Exception {

/** All file system exception messages. */
	private static final String[] messages = {
		"File system error.",
		"File system not found.",
		"File system not mounted.",
		"File system already exists.",
		"File system is full.",
		"File system is corrupted.",
		"Bad file system name.",
		"Bad path.",
		"Bad file / directory name.",
		"Path not found.",
		"File not found.",
		"File / directory already exists.",
		"Path is not empty.",
		"Can't delete root directory.",
		"RecordStore related error:",
		"InputOutput related error:"
	};

/* ******************** CONSTRUCTORS ******************** */

	/**
	 * Create a new FileSystemException instance
	 * from a file system specific error id.
	 */
	public FileSystemException(int id) {
		// Ids index messages, so the table order must stay fixed (2 not mounted, 5 corrupted). Ids
		// outside 0..15 fall back to messages[0].
		super((id < 0 ||
			id > 15) ? messages[0] : messages[id]);
	}

	/**
	 * Creates a new FileSystemException instance
	 * from a RecordStoreException.
	 */
	public FileSystemException(RecordStoreException cause) {
		// Messages 14 and 15 end in ':' because the cause text is appended.
		super(messages[14] + cause.toString());
	}

	/**
	 * Create a new FileSystemException instance
	 * from an IOException.
	 */
	public FileSystemException(IOException cause) {
		super(messages[15] + cause.toString());
	}
	
}
