package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A class for reading primitives from byte arrays.
 */
public final class DataReader extends ByteArrayInputStream {
	
	// An underlying DataInputStream (pipes this' read() calls to its byte array)
	private DataInputStream dataIn = new DataInputStream(this);

/* ******************** CONSTRUCTORS ******************** */

	
	/**
	 * Creates a new DataReader instance for a byte array.
	 * @param data The underlying byte array
	 */
	public DataReader(byte[] data) {
		// Reads start at offset 0 and advance through the array.
		super(data);
	}
	
/* ******************** READING FUNCTIONS ******************** */

	/**
	 * Reads a 32-bit integer value from this stream.
	 * @return The read integer value
	 * @throws FileSystemException if an exception occurred while reading
	 */
	public final int readInt() throws FileSystemException
	{
		try {
			// Reads 4 big-endian bytes. With fewer remaining, the EOFException is wrapped.
			return dataIn.readInt();
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	/**
	 * Reads a string from this stream.
	 * @return The read String value
	 * @throws FileSystemException if an exception occurred while reading
	 */
	public final String readUTF() throws FileSystemException
	{
		try {
			// Expects a 2-byte length and then modified UTF-8, as DataWriter.writeUTF produces.
			return dataIn.readUTF();
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

}
