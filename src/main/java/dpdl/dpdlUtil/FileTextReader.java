package dpdl.dpdlUtil;

import java.io.InputStreamReader;

public final class FileTextReader extends InputStreamReader {

	public FileTextReader(String paramString) {
		// Uses the platform default charset; if the file cannot be opened this constructor throws
		// IllegalArgumentException.
		super(new File(paramString).stream);
	}
}
