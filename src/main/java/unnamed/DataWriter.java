package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A class for writing primitives to byte arrays.
 */
public final class DataWriter extends ByteArrayOutputStream{
	
	// An underlying DataOutputStream (pipes write() calls to its byte array)
	private DataOutputStream dataOut = new DataOutputStream(this);

/* ******************** CONSTRUCTORS ******************** */

	/**
	 * Creates a new, empty DataWriter instance.
	 */
	public DataWriter() {
		super();
	}
	
/* ******************** WRITING FUNCTIONS ******************** */

	/**
	 * Writes the complete content of b to this stream.
	 */
	public final void write(byte[] b)
	{
		// This override drops the checked IOException that OutputStream.write(byte[]) declares.
		write(b, 0, b.length);
	}

	/**
	 * Writes a 32-bit integer value to this stream.
	 * @param i The int value to write
	 * @throws FileSystemException if an exception occurred while writing
	 */
	public final void writeInt(int i) throws FileSystemException
	{
		try {
			// DataOutputStream writes straight into this buffer, so toByteArray sees the value
			// without a flush.
			dataOut.writeInt(i);
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	/**
	 * Writes a String value to this stream.
	 * @param s The String value to write
	 * @throws FileSystemException if an exception occurred while writing
	 */
	public final void writeUTF(String s) throws FileSystemException
	{
		try {
			// A string whose encoded form exceeds 65535 bytes makes writeUTF throw, and that error
			// is wrapped.
			dataOut.writeUTF(s);
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}
	
}
