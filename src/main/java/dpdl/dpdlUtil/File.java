/*
 * Reads a file by path through a FileInputStream opened in the constructor. getScript and getBytes
 * copy the stream's bytes into arrays sized by maxChunkSize and maxScriptSize, length and
 * available report the stream's available() count, and print logs the content line by line. All
 * these readers draw from the one stream, so bytes consumed by one call are gone for the next.
 */
package dpdl.dpdlUtil;

import dpdl.dpdlEncDec.DpdlPacketCodec;
import dpdl.dpdlLogging.DpdlLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class File extends DpdlPacketCodec {

	public InputStream stream;

	private long length = 0;
	private String path = null;

	/**
	 * Static, so every File instance fills and returns this same array.
	 */
	private static byte[] buffer = new byte[maxScriptSize];

	public File(String path) {
		this.path = path;
		try {
			// If opening fails the error is thrown on, so stream is never null.
			stream = new FileInputStream(path);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot open " + path, e);
		}
	}

	/**
	 * True when the constructor can open the path for reading; any failure to open gives false.
	 */
	public static boolean exists(String path) {
		try {
			File file = new File(path);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public boolean delete() {
		// Deletes by path through java.io.File, independent of the open stream.
		java.io.File file = new java.io.File(path);

		try {
			if (!file.delete()) {
				return false;
			}
		} catch (Exception e) {
			DpdlLogger.log("error in deleting native file");
			return false;
		}

		return true;
	}

	public byte[] getScript() {
		byte[] result;
		// The result always holds maxChunkSize bytes; positions past the data read stay zero.
		result = new byte[maxChunkSize];

		try {
			int size,
			    value    = 0,
				offset   = 0;

			size = stream.available();

			// each byte is kept, up to the maxChunkSize bytes that result holds
			while ((value=stream.read()) != -1) {
				if (offset < result.length) {
					result[offset] = (byte)value;
				}
				offset++;
			}
		} catch (IOException ioe) {
			DpdlLogger.log("couldn't get script-byte[] from the specified file..");
		}
		return result;
	}

	public byte[] getBytes() {
		/*	Reads out the file completely and returns its contents as byte[]
		 */
		int value,
			offset = 0;

		try {
			// Stops at buffer.length bytes or end of stream, and returns the shared array, not a
			// copy, so callers get no count of bytes read.
			while (offset < buffer.length && (value=stream.read()) != -1) {
				buffer[offset] = (byte)value;
				offset++;
			}
		} catch (IOException ioe) {
			DpdlLogger.log("couldn't get byte[] from the specified file..");
		}
		return buffer;
	}

	public long length() {
		if (stream != null) {
			try {
				// available() gives the bytes readable without blocking from the current position;
				// on failure the previous cached value is returned.
				length = stream.available();
			} catch (IOException ioe) {
				DpdlLogger.log("ERROR: unable to determine length() of File");
			}
			return length;
		}
		return length;
	}

	public long available() {
		return this.length();
	}

	public void seek(long pos) {

	}

	public void close() {
		try {
			stream.close();
		} catch (Exception ex) {
			DpdlLogger.log("Error in closing dpdl.dpdlUtil.File");
		}
	}


	public void print() {
		try {
			InputStreamReader streamReader = new InputStreamReader(stream);
			BufferedReader bufferReader    = new BufferedReader(streamReader);

			String s = "";

			// Logs one readLine result per pass, including the null read at end of stream.
			while (s != null) {
				s = bufferReader.readLine();
				DpdlLogger.log(s);
			}

			// Closing the readers also closes stream, so this File cannot be read afterwards.
			bufferReader.close();
			streamReader.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
