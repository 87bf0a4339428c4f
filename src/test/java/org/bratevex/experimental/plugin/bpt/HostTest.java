package org.bratevex.experimental.plugin.bpt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleHost;

/** Starts the plug-in as the console host does, on a fresh data folder with the sample world. */
public abstract class HostTest {
    @TempDir
    protected Path dir;
    protected ConsoleHost host;

    @BeforeEach
    void startHost() throws Exception {
        Path data = dataFolder();
        Files.createDirectories(data);
        // Both sample files go in before the host is built, so the plug-in always starts on the
        // sample world. Files.copy refuses an existing target, which a fresh temp folder never
        // has.
        for (String name : new String[] {"world.json", "port_regions.json"}) {
            Files.copy(Path.of("sample", name), data.resolve(name));
        }
        // The host takes the server folder, and the plug-in's data lives under
        // plugins/BurlanProTowny inside it.
        host = new ConsoleHost(dir.toFile());
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    protected Path dataFolder() {
        return dir.resolve("plugins/BurlanProTowny");
    }

    /** Stops the plug-in and starts it again on the same folder, with config.yml replaced when given. */
    protected void restart(String configYaml) throws Exception {
        // The old host must stop before config.yml is written and a new one is built on the same
        // folder, so saved data carries across. A null config keeps whatever config.yml is already
        // there.
        host.stop();
        if (configYaml != null) {
            Files.writeString(dataFolder().resolve("config.yml"), configYaml);
        }
        host = new ConsoleHost(dir.toFile());
    }

    protected BurlanProTowny plugin() {
        return (BurlanProTowny) host.getPlugin();
    }

    /** Runs the actions one after another and gives back all that was printed. */
    protected String run(String... actions) {
        List<String> out = new ArrayList<>();
        for (String action : actions) {
            out.addAll(host.run(action));
        }
        // All actions' output is joined by newlines, so an expected line may come from any action
        // in the call.
        return String.join("\n", out);
    }

    protected static void assertContains(String output, String expected) {
        assertTrue(output.contains(expected), () -> "expected \"" + expected + "\" in:\n" + output);
    }

    protected String read(String file) throws IOException {
        return Files.readString(new File(dataFolder().toFile(), file).toPath());
    }
}
