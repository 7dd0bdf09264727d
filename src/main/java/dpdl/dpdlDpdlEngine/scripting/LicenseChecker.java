package dpdl.dpdlDpdlEngine.scripting;

import dpdl.dpdlDpdlEngine.EngineSettings;
import dpdl.dpdlUtil.CalendarClock;
import unnamed.BluetoothConnectionManager;
import unnamed.HashUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;

/**
 * Checks a key from the key file against a digest computed over installed files and a header
 * value; a mismatch throws.
 */
final class LicenseChecker implements Serializable
{
	private final byte[] keyFileBytes = {76, 105, 99, 101, 110, 115, 101, 75, 101, 121, 68, 112, 100, 108};
	private final byte[] classRefDirBytes = {108, 105, 98, 115, 47};
	private final char[] primaryCode = {'6', 'e'};
	private final char[] secondaryCode = {'6', 'd'};
	private char[] activeCode = null;
	private CalendarClock clock = null;

	public LicenseChecker()
	{
		activeCode = primaryCode;
		clock = new CalendarClock();
	}

	/*
	 * check license.
	 */
	protected final boolean checkLicense() throws IOException, URISyntaxException 
	{
		//Get the key from the key file.
		BufferedReader in = new BufferedReader(new FileReader(new String(keyFileBytes)));

		// Only the first line of the key file is read, and it needs at least two characters for
		// the prefix.
		String input = in.readLine().trim();
		in.close();

		//After a fixed date the second prefix is expected.
		int year = clock.getField(1);
		int month = clock.getField(2);
		// Past this point on the clock, the expected prefix changes from primaryCode to
		// secondaryCode.
		if(year >= 2024 && month > 4)
		{
			activeCode = secondaryCode;
		}

		//The first two characters select the value that goes into the digest.
		String header = null;
		// A prefix equal to activeCode binds the digest to the local MAC address; any other prefix
		// uses the jar name, so the two give different digests.
		if (input.substring(0,2).equals(new String(activeCode)))
		{
			header = BluetoothConnectionManager.getLocalMacAddress();
		}
		else
		{
			header = EngineSettings.DPDL_JAR;
		}

		//The rest of the key is the expected digest.
		input = input.substring(2);

		String digest = null;
		String dpdlPath = null;
		String dpdlStartup = null;
		String dpdlClassRef = null;
		String dpdlLibs = null;
		String dpdlHeader = null;
		String dpdlCfg = null;
		String dpdlValidator = null;
		String checker = null;

		//The code must run from the engine jar.
		dpdlPath = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		// Running from anything but the engine jar fails here.
		if (!dpdlPath.endsWith(EngineSettings.DPDL_JAR))
		{
			throw new NullPointerException();
		}	
		dpdlLibs = new String(classRefDirBytes);

		//Hash the files, recompose the hashes and hash the recomposed.
		dpdlPath = HashUtil.hash(HashUtil.hash(new File(dpdlPath)));
		dpdlStartup = HashUtil.hash(HashUtil.hash(new File(EngineSettings.DPDL_LIBRARY_PATH + EngineSettings.dpdl_startup)));
		dpdlClassRef = HashUtil.hash(HashUtil.hash(new File(EngineSettings.DPDL_LIBRARY_PATH + dpdlLibs + EngineSettings.dpdl_class_ref)));
		dpdlHeader = HashUtil.hash(HashUtil.hash(header));
		dpdlCfg = HashUtil.hash(HashUtil.hash(new File(EngineSettings.DPDL_CONFIG)));
		dpdlValidator = HashUtil.hash(HashUtil.hash(new File(EngineSettings.DPDL_LIBRARY_PATH + EngineSettings.dpdl_demo_validator)));
		checker = dpdlPath + dpdlStartup + dpdlClassRef + dpdlHeader + dpdlCfg + dpdlValidator;

		digest = new HashUtil(checker).digest();

		//Compare the computed value with the value from the key.
		if (!digest.equals(input))
		{
			// A mismatch throws, so a normal return is always true.
			throw new NullPointerException();
		}

		return digest.equals(input);
	}
}
