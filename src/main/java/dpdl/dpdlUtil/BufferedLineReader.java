/*
 * Buffers characters from a wrapped Reader in a char array and serves single-char, bulk, line and
 * skip reads plus mark/reset, all synchronized on the Reader lock passed to the superclass. The
 * region from pos up to limit is the unread part of chars, and fill refills it, keeping marked
 * characters while a mark is live. A mark of -1 means never marked and -2 means the read-ahead
 * limit was passed, which reset reports with different messages. After close, the reads, skip,
 * ready, mark and reset throw IOException.
 */
package dpdl.dpdlUtil;

import java.io.IOException;
import java.io.Reader;

public final class BufferedLineReader extends Reader {

	private Reader source;

	/**
	 * Replaced by a larger array in fill when a mark's read-ahead limit exceeds its length.
	 */
	private char chars[];

	private int limit;
	private int pos;
	private int mark = -1;
	private int readAheadLimit;

	private static int DEFAULT_BUFFER_SIZE = 8192;
	private static int LINE_HINT = 80;

	/**
	 * The buffer size must be positive, because fill and read rely on chars having room for at
	 * least one character.
	 */
	private BufferedLineReader(Reader paramReader, int paramInt) {
		super(paramReader);

		// Constructor with specified buffer size

		if (paramInt <= 0) {
			throw new IllegalArgumentException("Buffer size <= 0");
		}

		this.source = paramReader;
		this.chars = new char[paramInt];
		this.limit = 0;
		this.pos = 0;
	}

	public BufferedLineReader(Reader paramReader) {
		this(paramReader, DEFAULT_BUFFER_SIZE);
	}

	private void ensureOpen() throws IOException
	{
		if (this.source == null) {
			throw new IOException("Stream closed");
		}
	}

	private void fill() throws IOException
	{
		int dst;

		if (this.mark < 0) {
			// no mark; forget about contents
			dst = 0;
		} else {

			// Number of characters read since the mark, all of which must survive the refill.
			int delta = this.pos - this.mark;

			if (delta >= this.readAheadLimit) {
				// invalidate the mark
				this.mark = -2;
				this.readAheadLimit = 0;
				dst = 0;
			} else {
				// Example: mark=100, pos=150, readAheadLimit=200 in an 8192 buffer copies chars
				// 100..149 to 0..49, so mark becomes 0 and new data lands from index 50.
				if (this.readAheadLimit <= this.chars.length) {
					// copy rest to beginning of buffer
					System.arraycopy(this.chars, this.mark, this.chars, 0, delta);
					this.mark = 0;
					dst = delta;
				} else {
					// grow buffer
					char temp[] = new char[this.readAheadLimit];
					// A readAheadLimit of 10000 with an 8192 buffer grows chars to 10000 so the
					// marked span fits.
					System.arraycopy(this.chars, this.mark, temp, 0, delta);
					this.chars = temp;
					this.mark = 0;
					dst = delta;
				}
			}
		}

		int n;
		// A zero-length read from the source is retried, so fill returns only with new data or end
		// of stream.
		do {
			n = source.read(chars, dst, chars.length - dst);
		} while (n == 0);

		// At end of stream pos and limit are left as they were, so callers detect end by checking
		// pos >= limit again after fill.
		if (n > 0) {
			this.limit = dst + n;
			this.pos = dst;
		}
	}

	public final int read() throws IOException
	{
		synchronized (this.lock) {
			this.ensureOpen();

			if (this.pos >= this.limit) {
				fill();
				if (this.pos >= this.limit) {
					return -1;
				}
			}

			return this.chars[this.pos++];
		}
	}

	public final int read(char cbuf[], int off, int len) throws IOException
	{
		synchronized (this.lock) {
			this.ensureOpen();

			if (pos >= limit) {

				// Large reads with no live mark go straight to the source into cbuf, skipping the
				// internal copy.
				if (len >= this.chars.length && this.mark < 0) {
					return this.source.read(cbuf, off, len);
				}

				fill();
			}

			if (pos >= limit) {
				return -1;
			}

			int n = Math.min(len, limit - pos);
			System.arraycopy(chars, pos, cbuf, off, n);
			pos += n;

			return n;
		}
	}

	public final String readLine() throws IOException
	{
		StringBuffer buffer = new StringBuffer(LINE_HINT);

		synchronized (lock) {
			this.ensureOpen();

			// Each pass scans the buffered span for '\n' or '\r', appends what precedes it, and
			// refills when no terminator is found yet.
			do {

				if (this.pos >= this.limit) {
					fill();
				}

				// Text with no final terminator is still returned as the last line; null only
				// means nothing was left.
				if (this.pos >= this.limit) {
					if (buffer.length() > 0) {
						return buffer.toString();
					}

					return null;
				}

				boolean eol = false;
				char c = 0;
				int i;

				for (i = this.pos; i < this.limit; i++) {
					c = this.chars[i];
					if (c == '\n' || c == '\r') {
						eol = true;
						break;
					}
				}

				buffer.append(chars, pos, i - pos);
				pos = i;

				if (eol) {

					this.pos++;

					// A '\r' followed by '\n' counts as one terminator, refilling first if the
					// '\n' may sit in the next buffer load.
					if (c == '\r') {

						if (this.pos >= this.limit) {
							fill();
						}

						if (this.pos < this.limit && this.chars[this.pos] == '\n') {
							this.pos++;
						}
					}
					break;
				}

			} while (true);
		}

		return buffer.toString();
	}

	public final long skip(long n) throws IOException
	{
		synchronized (this.lock) {
			this.ensureOpen();

			long todo = n;
			while (todo > 0) {
				if (pos >= limit) {
					fill();
				}

				if (pos >= limit) {
					break;
				}

				// Example: skip(100) with 30 buffered chars consumes those 30, refills, then moves
				// pos 70 further; the result is less than n only at end of stream.
				long d = limit - pos;
				if (todo <= d) {
					pos += todo;
					todo = 0;
					break;
				}
				todo -= d;
				pos = limit;
			}

			return n - todo;
		}
	}

	public final boolean ready() throws IOException
	{
		synchronized (this.lock) {
			ensureOpen();
			// True when buffered characters remain or the source itself says a read won't block.
			return pos < limit || source.ready();
		}
	}

	public final boolean markSupported()
	{
		return true;
	}

	public final void mark(int readAheadLimit) throws IOException
	{
		if (readAheadLimit < 0) {
			throw new IllegalArgumentException("Read-ahead limit < 0");
		}

		synchronized (this.lock) {
			this.ensureOpen();
			this.readAheadLimit = readAheadLimit;
			this.mark = this.pos;
		}
	}

	public final void reset() throws IOException
	{
		synchronized (this.lock) {
			this.ensureOpen();
			if (this.mark < 0) {
				throw new IOException(this.mark == -2 ? "Mark invalid" : "Stream not marked");
			}
			// Characters from the mark onward are still in chars because fill keeps them until
			// readAheadLimit is exceeded.
			this.pos = this.mark;
		}
	}

	public final void close() throws IOException
	{
		synchronized (this.lock) {
			if (this.source == null) {
				return;
			}

			this.source.close();
			this.source = null;
			this.chars = null;
		}
	}
}
