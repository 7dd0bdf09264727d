/*
 * Compresses and expands byte streams in chunks with an LZ77-style scheme that encodes runs of one
 * byte and back-references to earlier bytes of the same chunk. The constructor allocates static
 * buffers and a hash table that all instances share, and setStreams must be called before compress
 * or decompress. compress reads the input chunk by chunk and writes each chunk as a little-endian
 * 16-bit size word plus a body, then a zero word. decompress reads that layout back, using
 * readChunk to fill a buffer completely.
 */
package unnamed;

import dpdl.dpdlLogging.DpdlLogger;
import dpdl.dpdlEncDec.DpdlPacketCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Class to compress/decompress streams with an LZ77 style codec working on
 * chunks of chunkSize bytes. Every chunk is prefixed with a 16 bit size word;
 * a negative size marks a chunk stored uncompressed, a zero size ends the stream.
 */
public final class LzssStreamCodec extends DpdlPacketCodec {

	/**
	 * Scaled by the inherited formatVersion; it also bounds how far back compress lets a match
	 * reach.
	 */
	private static final int hashSize = (4096 * LzssStreamCodec.formatVersion);
	/**
	 * Bytes read per chunk; a read returning fewer bytes than this is treated as the last chunk.
	 */
	private static final int chunkSize = (16384 * LzssStreamCodec.formatVersion);
	private static final int bufferSize = (16384 * LzssStreamCodec.formatVersion);
	// shared buffers, (re)allocated by every new instance
	private static byte[] outBuffer;
	private static byte[] inBuffer;
	/**
	 * Maps a hash of three bytes to the last inBuffer position where they started; it is zeroed
	 * only when compress starts, so entries carry over between chunks.
	 */
	private static int[] hashTable;

	private InputStream input;
	private OutputStream output;

	/**
	 * In compress this sums the bytes read from the input.
	 */
	private long bytesProcessed;

	/** Create compressor. */
	public LzssStreamCodec() {
		outBuffer = new byte[LzssStreamCodec.chunkSize];
		inBuffer = new byte[LzssStreamCodec.bufferSize];
		hashTable = new int[LzssStreamCodec.hashSize];
	}

	public final void setStreams(ByteArrayInputStream in, ByteArrayOutputStream out) {
		this.input = in;
		this.output = out;
		if (this.input == null) {
			DpdlLogger.log("Inputstream is NULL");
		}
	}

	/**
	 * Compresses the input stream chunk by chunk into the output stream.
	 */
	public final int compress() {

		bytesProcessed = 0L;
		for (int i = 0; i < LzssStreamCodec.hashTable.length; i++) {
			LzssStreamCodec.hashTable[i] = 0;
		}
		try {
			input.available();
			int len;
			// The read stops at chunkSize, so both inBuffer and outBuffer can hold every chunk.
			while ((len = input.read(LzssStreamCodec.inBuffer, 0, LzssStreamCodec.chunkSize)) > 0) {

				bytesProcessed += len;
				int j = 0;
				final int compressEnd = len;
				int offsetMask = LzssStreamCodec.hashSize - 1;
				// one flag bit per code: 1 = command, 0 = plain byte
				char flags = '\0';
				int codeCount = 0;
				// Starting at 2 leaves room for the first flag word at flagPos 0, which is filled
				// in later.
				int outPos = 2;
				int flagPos = 0;
				// Once the output passes len minus 49 bytes, the chunk is written raw instead of
				// compressed.
				final int outLimit = len - 48 - 1;
				short size;

				encode: {
					if (len <= 18) {
						// too small to compress, store as is
						System.arraycopy(LzssStreamCodec.inBuffer, 0, LzssStreamCodec.outBuffer, 0, len);
						size = (short) -len;
					} else {
						offsetMask--;
						while (j < compressEnd) {
							// codeCount counts the codes in the current flag word, and each word
							// holds 16 codes.
							if (codeCount++ == 16) {
								// flag word full: store it and reserve the next one
								LzssStreamCodec.outBuffer[flagPos] = (byte) flags;
								LzssStreamCodec.outBuffer[flagPos + 1] = (byte) (flags >> 8);
								codeCount = 1;
								flagPos = outPos;
								outPos += 2;
								if (outPos > outLimit) {
									// compression does not pay off, store the chunk uncompressed
									System.arraycopy(LzssStreamCodec.inBuffer, 0, LzssStreamCodec.outBuffer, 0, len);
									size = (short) -len;
									break encode;
								}
							}
							int seqEnd = j;
							final byte c = LzssStreamCodec.inBuffer[j++];
							// check for a run of the same byte
							while ((j < compressEnd) && (LzssStreamCodec.inBuffer[j] == c) && ((j - seqEnd) < 4114)) {
								j++;
							}
							int l;
							if ((l = j - seqEnd) > 2) {
								if (l <= 18) { // run as 2 byte code
									// Example: a run of 5 gives bytes 0x02 and c, and the high
									// nibble 0 tells the decoder it is a short run.
									LzssStreamCodec.outBuffer[outPos++] = (byte) (l - 3);
									LzssStreamCodec.outBuffer[outPos++] = c;
								} else { // run as 3 byte code
									// Example: a run of 100 gives l = 81, so the bytes are 0x11,
									// 0x05 and c, and the decoder rebuilds 1 + 80 + 19 = 100.
									l -= 19;
									LzssStreamCodec.outBuffer[outPos++] = (byte) (16 + (l & 0xf));
									LzssStreamCodec.outBuffer[outPos++] = (byte) (l >> 4);
									LzssStreamCodec.outBuffer[outPos++] = c;
								}
								flags = (char) (flags << 1 | 1);
								continue;
							}

							// no run: look for an earlier occurrence of the next three bytes
							j = seqEnd;
							if ((compressEnd - j) > 2) {
								char c0, c1, c2;
								// A negative byte becomes a char above 0xff. Shifting left then
								// right keeps its low 8 bits, so for example byte -1 gives 0xff.
								if ((c0 = (char) LzssStreamCodec.inBuffer[j]) > '\u00ff') {
									c0 = (char) ((char) (c0 << 8) >> 8);
								}
								if ((c1 = (char) LzssStreamCodec.inBuffer[j + 1]) > '\u00ff') {
									c1 = (char) ((char) (c1 << 8) >> 8);
								}
								if ((c2 = (char) LzssStreamCodec.inBuffer[j + 2]) > '\u00ff') {
									c2 = (char) ((char) (c2 << 8) >> 8);
								}
								final int hashcode = (((c0 & 0xf) << 8 | c1) ^ (c0 >> 4 | c2 << 4)) & offsetMask;
								int offset = LzssStreamCodec.hashTable[hashcode];
								// Stores the current position, so the next occurrence of this hash
								// points here.
								LzssStreamCodec.hashTable[hashcode] = j;
								int diff;
								if ((diff = j - offset) <= LzssStreamCodec.hashSize + 2) {
									// Stopping at seqEnd keeps every source byte before the match
									// start, so the decoder's copy never overlaps itself. The byte
									// comparison checks the candidate, because colliding hashes
									// and zeroed entries can point anywhere.
									while ((j < compressEnd) && (offset < seqEnd)
											&& (LzssStreamCodec.inBuffer[offset] == LzssStreamCodec.inBuffer[j]) && ((j - seqEnd) < 271)) {
										j++;
										offset++;
									}
									if ((l = j - seqEnd) > 2) { // match of 3 or more bytes
										// Example: a 6-byte match at distance 40 gives diff 37 and
										// the bytes 0x65, 0x02. The decoder reads command 6 and
										// low 5, then computes 5 + 3 + (2 << 4) = 40.
										diff -= 3;
										if (l <= 15) {
											LzssStreamCodec.outBuffer[outPos++] = (byte) ((l << 4) + (diff & 0xf));
											LzssStreamCodec.outBuffer[outPos++] = (byte) (diff >> 4);
										} else {
											// A match is at least 3 bytes, so short-match commands
											// use nibbles 3 to 15. That leaves 0, 1 and 2 free for
											// the two run codes and this long-match code, whose
											// length byte is stored minus 16.
											LzssStreamCodec.outBuffer[outPos++] = (byte) (32 + (diff & 0xf));
											LzssStreamCodec.outBuffer[outPos++] = (byte) (diff >> 4);
											LzssStreamCodec.outBuffer[outPos++] = (byte) (l - 16);
										}
										flags = (char) (flags << 1 | 1);
										continue;
									}
								}
							}
							// no match: copy the plain byte
							LzssStreamCodec.outBuffer[outPos++] = c;
							seqEnd++;
							j = seqEnd;
							flags <<= 1;
						}
						// Left-aligns the flags so the first code sits in bit 15. Example: 3 codes
						// with flags 101 are shifted by 13 to give 0xA000.
						final char lastFlags = (char) (flags << 16 - codeCount);
						LzssStreamCodec.outBuffer[flagPos] = (byte) lastFlags;
						LzssStreamCodec.outBuffer[flagPos + 1] = (byte) ((short) lastFlags >> 8);
						// A positive size is the length of the compressed body, flag words
						// included.
						size = (short) outPos;
					}
				}

				short count = size;
				final byte sizeHigh = (byte) (size >> 8);
				// The low byte goes first; a negative value marks a raw chunk.
				output.write((byte) count);
				output.write(sizeHigh);
				if (count < 0) {
					count = (short) -count;
				}
				output.write(LzssStreamCodec.outBuffer, 0, count);
				// A short read means the input is used up, so the terminator follows.
				if (len != LzssStreamCodec.chunkSize) {
					break; // Last Chunk
				}
			}

			output.write(0); // terminate
			output.write(0); // terminate
			return 1;
		} catch (final Exception e) {
			System.err.println(e);
		}
		return 1;
	}

	/**
	 * Reads the compressed format from the input stream and writes the expanded
	 * data to the output stream.
	 */
	public final void decompress() {

		bytesProcessed = 0L;

		try {
			input.available();
		} catch (final Exception e) {
		}
		// If an exception occurs, this loop logs it and goes on reading the next size word. The
		// method flushes and returns only once the inner loop breaks on a zero size word or end of
		// stream.
		while (true) {
			try {
				while (true) {
					int sizeLow = 0;
					int sizeHigh = 0;
					if (input != null) {
						sizeLow = input.read();
						sizeHigh = input.read();
						if (sizeLow < 0 || sizeHigh < 0) {
							break; // end of stream
						}
					} else {
						DpdlLogger.log("null stream");
					}
					short len;
					// Rebuilds the signed size from its two bytes, so that negative values mark
					// raw chunks.
					if ((len = (short) ((short) sizeHigh << 8 | (short) sizeLow)) == 0) {
						break;
					}
					int c = 0;
					if (len < 0) {
						// stored uncompressed
						c = -len;
						// Rejects sizes larger than the buffer, so a bad header cannot overflow
						// outBuffer.
						if (c > LzssStreamCodec.outBuffer.length) {
							throw new IOException("Invalid chunk size: " + c);
						}
						if (LzssStreamCodec.readChunk(input, LzssStreamCodec.outBuffer, c) < c) {
							throw new IOException("Truncated chunk");
						}
					} else {
						if (len > LzssStreamCodec.inBuffer.length) {
							throw new IOException("Invalid chunk size: " + len);
						}
						if (LzssStreamCodec.readChunk(input, LzssStreamCodec.inBuffer, len) < len) {
							throw new IOException("Truncated chunk");
						}
						char flags = '\0';
						char flagBits = '\0';
						int j = 0;
						int outPos = 0;
						try {
							while (j < len) {
								// flagBits starts at zero and falls to zero after 16 codes, and
								// either way this loads a new flag word.
								if ((flagBits >>= 1) == '\0') {
									// load the next 16 bit flag word
									char flagsHigh = (char) LzssStreamCodec.inBuffer[j + 1];
									char flagsLow = (char) LzssStreamCodec.inBuffer[j];
									if (flagsHigh > '\u00ff') {
										flagsHigh = (char) ((char) (flagsHigh << 8) >> 8);
									}
									if (flagsLow > '\u00ff') {
										flagsLow = (char) ((char) (flagsLow << 8) >> 8);
									}
									flags = (char) ((char) (flagsHigh << 8) | flagsLow);
									j += 2;
									flagBits = '\u8000';
								}
								if ((flags & flagBits) == 0) { // Expand plain char
									LzssStreamCodec.outBuffer[outPos++] = LzssStreamCodec.inBuffer[j++];
									continue;
								}
								// Process command byte
								final char command = (char) (LzssStreamCodec.inBuffer[j] >>> 4 & 0xf);
								int low = (char) (LzssStreamCodec.inBuffer[j++] & 0xf);
								switch (command) {
								case 0: {
									// short run
									low += 3;
									final byte[] out = LzssStreamCodec.outBuffer;
									int index = outPos;
									final byte b = LzssStreamCodec.inBuffer[j++];
									for (int k = low; k > 0; k--) {
										out[index] = b;
										index++;
									}
									outPos += low;
									continue;
								}
								case 1: {
									// long run
									int count = (char) (low + ((LzssStreamCodec.inBuffer[j++] & 0xff) << 4));
									count += 19;
									final byte[] out = LzssStreamCodec.outBuffer;
									int index = outPos;
									final byte b = LzssStreamCodec.inBuffer[j++];
									for (int k = count; k > 0; k--) {
										out[index] = b;
										index++;
									}
									outPos += count;
									continue;
								}
								case 2: {
									// long match
									final int offset = low + 3;
									char high;
									if ((high = (char) LzssStreamCodec.inBuffer[j++]) > '\u00ff') {
										high = (char) ((char) (high << 8) >> 8);
									}
									final int distance = offset + (high << 4);
									int count;
									if ((count = (char) LzssStreamCodec.inBuffer[j++]) > 255) {
										count = (char) ((char) (count << 8) >> 8);
									}
									count += 16;
									// The distance is offset plus high shifted left by 4, which is
									// the encoder's diff plus 3.
									System.arraycopy(LzssStreamCodec.outBuffer, outPos - distance, LzssStreamCodec.outBuffer, outPos, count);
									outPos += count;
									continue;
								}
								default: {
									// short match, the command is the length
									final int offset = low + 3;
									char high;
									if ((high = (char) LzssStreamCodec.inBuffer[j++]) > '\u00ff') {
										high = (char) ((char) (high << 8) >> 8);
									}
									System.arraycopy(LzssStreamCodec.outBuffer, outPos - (offset + (high << 4)), LzssStreamCodec.outBuffer, outPos, command);
									outPos += command;
									continue;
								}
								}
							}
							// For a compressed chunk, c becomes the expanded length.
							c = outPos;
						} catch (final ArrayIndexOutOfBoundsException e) {
							DpdlLogger.log("--> i0");
							throw new IOException("Corrupt chunk");
						}
					}
					bytesProcessed += len + 1;
					if (c != 0) {
						output.write(LzssStreamCodec.outBuffer, 0, c);
						continue;
					}
					output.write(LzssStreamCodec.outBuffer, 0, LzssStreamCodec.chunkSize);
				}
			} catch (final Exception e) {
				System.err.println(e);
				DpdlLogger.log(new StringBuffer("Failed to read Compressed Stream:").append(e.getMessage()).toString());
				e.printStackTrace();
				continue;
			}
			try {
				output.flush();
				return;
			} catch (final IOException e) {
				return;
			}
		}
	}

	/**
	 * Loops because a single read may return fewer bytes than asked. It returns less than len only
	 * when the stream ends first.
	 */
	private static int readChunk(final InputStream in, final byte[] buf, final int len) throws IOException {
		int total = 0;
		while (total < len) {
			final int n = in.read(buf, total, len - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

}
