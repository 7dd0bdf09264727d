package dpdl.dpdlUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class IniParser {
    /*	Description:
     *	IniParser allows to load a standard *.ini file
     *	and access values, sections, keys..
     */

    /*	Section and key names are stored in lowercase,
     *	so lookups ignore case
     */
    private Hashtable sections = new Hashtable();

    public IniParser() {}

    public IniParser(String path) throws FileNotFoundException {
        this();
        this.load(new FileInputStream(path));
    }

    public final Hashtable getSection(String section) {
        // Unknown sections return null.
        return (Hashtable)this.sections.get(section.toLowerCase());
    }

    public final String getValue(String section, String key) {
        try {
            // A missing section makes getSection return null; the caught exception turns that into
            // null, the same as a missing key.
            return (String)this.getSection(section).get(key.toLowerCase());
        } catch (NullPointerException npe) {
            return null;
        }
    }

    private void load(InputStream iStream) {
        try {
            BufferedReader bReader = new BufferedReader(new InputStreamReader(iStream));
            String temp            = "";

            Hashtable currentSection = null;

            while ((temp = bReader.readLine()) != null) {

                // Only lines beginning with ; or # in the first column are comments; leading
                // spaces make them ordinary lines.
                if ((temp.startsWith(";")) || (temp.startsWith("#")))
                    continue; // comment line

                if (temp.startsWith("[")) {

                    // Remove brackets
                    String section = temp.substring(1, temp.indexOf("]")).toLowerCase();

                    // Try to get the section
                    if ((currentSection = (Hashtable)this.sections.get(section)) != null);
                    // Create the section if it couldn't be found
                    else {
                        currentSection = new Hashtable();
                        this.sections.put(section, currentSection);
                    }

                    continue;
                }

                // Splits at the first '=', so "Path = a=b" stores key "path" with value "a=b";
                // pairs before any section header are dropped.
                if (temp.indexOf("=") != -1) {

                    // make sure, we have a current section where we can save
                    // information
                    if (currentSection != null) {
                        // put key-value
                        currentSection.put(
                            temp.substring(0, temp.indexOf("=")).trim().toLowerCase(),
                            temp.substring(temp.indexOf("=") + 1).trim()
                        );
                    }
                }
            }

        } catch (Exception e) {
            // Errors are only printed; whatever was parsed before them stays available.
            e.printStackTrace();
        }
    }
}
