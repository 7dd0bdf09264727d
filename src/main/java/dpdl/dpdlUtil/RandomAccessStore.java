/*
 * Thin wrapper over a RandomAccessFile opened in read-write mode, creating the file when absent.
 * state is -1 while closed and 1 once open, and close uses it to skip closing when nothing was
 * opened. Reads and writes start at the file pointer, which seek sets.
 */
package dpdl.dpdlUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class RandomAccessStore {
	// Storage class for working with files
	private RandomAccessFile file = null;

	private int state;

	public RandomAccessStore() {
		this.state = -1;
	}

	public final void open(String paramString) throws FileNotFoundException
	{
		if (this.state != 1) {
			this.file = new RandomAccessFile(paramString, "rw");

			this.state = 1;

		} else {

			// Reopening while already open assigns a new RandomAccessFile to file.
			this.file = new RandomAccessFile(paramString, "rw");
		}
	}

	public final void close() throws IOException
	{
		if (this.state == -1) {
			return;
		}

		this.file.close();
		this.state = -1;
	}

	public final int read(byte[] paramArrayOfByte, int paramInt)
			throws IOException
	{
		// A zero count returns 0 before touching file.
		if (paramInt == 0) {
			return 0;
		}

		// Always fills from index 0 of the array; readInto takes an offset instead.
		return this.file.read(paramArrayOfByte, 0, paramInt);
	}

	public final int write(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
			throws IOException
	{
		if (paramInt2 == 0) {
			return 0;
		}

		file.write(paramArrayOfByte, paramInt1, paramInt2);

		// Reports the requested count, since RandomAccessFile.write writes all bytes or throws.
		return paramInt2;
	}

	public final int readInto(byte[] paramArrayOfByte, int paramInt1,
			int paramInt2) throws IOException
	{
		if (paramInt2 == 0) {
			return 0;
		}

		// Returns the count actually read, or -1 at end of file.
		return file.read(paramArrayOfByte, paramInt1, paramInt2);
	}

	public final void seek(int paramInt) throws IOException
	{
		// The offset is absolute, counted in bytes from the start of the file.
		this.file.seek(paramInt);
	}
}
