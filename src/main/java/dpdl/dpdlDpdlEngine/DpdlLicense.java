/*
 * Checks a license line read from a file against a digest computed from the running jar, several
 * library files, the config file and a string taken from either the machine or the jar setting.
 * verifyLicense uses the first two characters of the line as a key and the rest as the expected
 * digest. Each input is hashed twice with HashUtil, and the concatenated results are digested once
 * more. A jar path that does not end in DPDL_JAR, or a digest mismatch, ends the method with a
 * NullPointerException.
 */
package dpdl.dpdlDpdlEngine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;

import dpdl.dpdlUtil.CalendarClock;
import unnamed.BluetoothConnectionManager;
import unnamed.HashUtil;

final class DpdlLicense
implements Serializable {
    private final byte[] licenseFileName = new byte[]{76, 105, 99, 101, 110, 115, 101, 75, 101, 121, 68, 112, 100, 108};
    private final byte[] libraryFolderName = new byte[]{108, 105, 98, 115, 47};
    private final char[] primaryKey = new char[]{'6', 'e'};
    private final char[] fallbackKey = new char[]{'6', 'd'};
    private String licenseCode = "";
    private char[] activeKey = null;
    private CalendarClock licenseChecker = null;

    public DpdlLicense() {
        this.activeKey = this.primaryKey;
        this.licenseChecker = new CalendarClock();
    }

    public DpdlLicense(byte by) {
        this.activeKey = this.primaryKey;
        this.licenseChecker = new CalendarClock();
    }

    protected final String getLicenseCode() {
        return this.licenseCode;
    }

    /**
     * The file name is relative, so it is resolved against the working directory. An empty file
     * makes readLine return null and trim throw, and a line shorter than two characters makes
     * substring throw.
     */
    protected final boolean verifyLicense() throws IOException, URISyntaxException {
        String string;
        Object object;
        String string2;
        BufferedReader bufferedReader = new BufferedReader(new FileReader(new String(this.licenseFileName)));
        String string3 = bufferedReader.readLine().trim();
        bufferedReader.close();
        int n = this.licenseChecker.getField(1);
        int n2 = this.licenseChecker.getField(2);
        // When getField(1) and getField(2) exceed the limits in this condition, the expected
        // prefix switches from primaryKey to fallbackKey.
        if (n >= 2024 && n2 > 4) {
            this.activeKey = this.fallbackKey;
        }
        // A matching prefix makes the local MAC address one of the hashed inputs, and otherwise
        // the DPDL_JAR value is used. In both cases the expected digest is the text after the
        // first two characters.
        if (string3.substring(0, 2).equals(new String(this.activeKey))) {
            object = BluetoothConnectionManager.getLocalMacAddress();
            string2 = string3.substring(2);
        } else {
            object = EngineSettings.DPDL_JAR;
            string2 = string3.substring(2);
        }
        if (!(string = this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).endsWith(EngineSettings.DPDL_JAR)) {
            ((Object) null).toString();
        }
        String string4 = new String(this.libraryFolderName);
        String string5 = HashUtil.hash(HashUtil.hash(new File(string)));
        String string6 = HashUtil.hash(HashUtil.hash(new File(EngineSettings.DPDL_LIBRARY_PATH + EngineSettings.dpdl_startup)));
        String string7 = HashUtil.hash(HashUtil.hash(new File(EngineSettings.DPDL_LIBRARY_PATH + string4 + EngineSettings.dpdl_class_ref)));
        String string8 = HashUtil.hash(HashUtil.hash((String)object));
        String string9 = HashUtil.hash(HashUtil.hash(new File(EngineSettings.DPDL_CONFIG)));
        String string10 = HashUtil.hash(HashUtil.hash(new File(EngineSettings.DPDL_LIBRARY_PATH + EngineSettings.dpdl_demo_validator)));
        // The six hashes are concatenated in a fixed order, so changing any input file or the
        // order changes the final digest.
        String string11 = string5 + string6 + string7 + string8 + string9 + string10;
        if (!(object = new HashUtil(string11).digest()).equals(string2)) {
            ((Object) null).toString();
        }
        // Reached only after the digests matched, so this returns true.
        return ((String)object).equals(string2);
    }
}
