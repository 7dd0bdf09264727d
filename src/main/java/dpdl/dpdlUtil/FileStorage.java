package dpdl.dpdlUtil;

import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens a DPDL file for random access, creating an empty one first when it does not exist.
 */
public final class FileStorage extends EngineSettings {
	// FileStorage is taking care, that the engine
	// works with the DPDL files properly
	private RandomAccessStore handle = null, store;

	public FileStorage(String paramString) throws FileNotFoundException {

		// this method opens/changes access on a DPDL-File

		if (!FileStorage.fileExists(paramString)) {
			// Writes a zero-length file, so a new DPDL file starts empty.
			FileStorage.createFile(paramString);
		}

		this.handle = new RandomAccessStore();

		this.handle.open(paramString);

		// handle and store are the same object; once close clears store, seek, read and
		// write throw NullPointerException.
		this.store = this.handle;
	}

	private static boolean createFile(String paramString)
	{
		byte[] data = new byte[0];
		// creates a dpdl-file

		try {
			java.io.File file    = new java.io.File(paramString);
			FileOutputStream fos = new FileOutputStream(file);

			fos.write(data, 0, 0);
			fos.close();

			return true;

		} catch (Exception e) {
			DpdlLogger.log("cannot create file: + " + paramString + "\n");
		}

		return false;
	}

	public static boolean fileExists(String fileName)
	{
		return new java.io.File(fileName).exists();
	}

	public final void seek(int paramInt) throws IOException
	{
		// forwards to RandomAccessStore.seek
		this.store.seek(paramInt);
	}

	public final void write(byte[] paramArrayOfByte)
			throws IOException
	{
		// writes stream at store.position
		this.store.write(paramArrayOfByte, 0, paramArrayOfByte.length);
	}

	public final void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
			throws IOException
	{
		// writes stream at store.position
		this.store.write(paramArrayOfByte, paramInt1, paramInt2);
	}

	public final int read(byte[] paramArrayOfByte) throws IOException
	{
		// reads stream at store.position ; returns length
		return this.store.readInto(paramArrayOfByte, 0, 48);
	}

	public final int read(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
			throws IOException
	{
		// reads stream at store.position ; returns length
		return this.store.readInto(paramArrayOfByte, paramInt1, paramInt2);
	}

	/**
	 * A second call does nothing, because store is already null.
	 */
	public final void close() throws IOException
	{
		// closes the store and releases it

		if (this.store != null) {
			this.store.close();
			this.store = null;
		}
	}
}
