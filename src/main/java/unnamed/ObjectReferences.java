package unnamed;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

public final class ObjectReferences {

    // "libs/"
    private final byte[] libDirBytes = {108, 105, 98, 115, 47};

    /**
     * Static and shared by all instances; each constructor reloads the file into the same map.
     */
    private static HashMap references = new HashMap(100);

    public ObjectReferences() {
        loadReferences();
    }

    private void loadReferences() {

        String libDir = new String(libDirBytes);

        BufferedReader in = null;
        String input;

        // loading the classids from file
        try {
            in = new BufferedReader(new FileReader(dpdl.dpdlDpdlEngine.EngineSettings.DPDL_LIBRARY_PATH + libDir + dpdl.dpdlDpdlEngine.EngineSettings.dpdl_class_ref));
            input = in.readLine();
            while (input != null) {

                // format: <value> <key>
                String keyValues[] = input.split(" ");
                // The second field is the key and the first the value; extra fields are ignored,
                // a line with fewer than two fields is skipped and a repeated key keeps its last
                // value.
                if (keyValues.length > 1) {
                    references.put(keyValues[1], keyValues[0]);
                }

                input = in.readLine();
            }
        } catch (IOException e) {
            System.out.println("Error in loading object references...");
        } finally {
            try { if (in != null) in.close(); } catch (IOException e) {}
        }
    }

    /**
     * Returns null for an unknown key or when no instance has loaded the file yet.
     */
    public static String lookup (String str) {
        return (String) references.get(str);
    }
}
