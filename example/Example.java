// Example: boots the engine on the sample folder, installs, loads and queries the sample packet,
// then runs the sample script. Run it from an empty working folder (see README.md).
import dpdl.dpdlDpdlEngine.DpdlEngineInterface;
import dpdl.dpdlDpdlEngine.EngineSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class Example {

    static void copy(Path from, String to) throws Exception {
        Files.createDirectories(Path.of(to).toAbsolutePath().getParent());
        Files.copy(from, Path.of(to), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void main(String[] args) throws Exception {
        Path sample = Path.of(args.length > 0 ? args[0] : "sample");
        copy(sample.resolve("settings.ini"), EngineSettings.DPDL_CONFIG);
        DpdlEngineInterface engine = new DpdlEngineInterface(true);
        // the settings read at boot name the storage and library folders
        copy(sample.resolve("people.dpdl"), EngineSettings.DPDL_STORAGE_PATH + "people.dpdl");
        copy(sample.resolve("hello.dpdl"), EngineSettings.DPDL_LIBRARY_PATH + "hello.dpdl");
        engine.DPDLAPI_deinstallPacket_("people");
        System.out.println("install: " + engine.DPDLAPI_installPacket_("people"));
        System.out.println("malloc: " + engine.DPDLAPI_mallocDpdlService_("people"));
        System.out.println("swap: " + Arrays.toString(engine.DPDLAPI_swapDpdlChunks_("people", new String[] {"people"})));
        engine.DPDLAPI_selectDpdlServices_("people", new String[] {"people"}, new String[] {"bob"}, null);
        System.out.println("selected: " + engine.DPDLAPI_getResultSet(0, "name") + " " + engine.DPDLAPI_getResultSet(0, "age"));
        System.out.println("script: " + engine.DPDLAPI_execCode_(EngineSettings.DPDL_LIBRARY_PATH + "hello.dpdl"));
    }
}
