package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

/** Test helper: starts the host as a new process with data and runs script lines through it. */
public final class Scripts {
    private Scripts() {
    }

    /** A fresh host with the example data and the given test data resources loaded. */
    public static FormHost start(String... resources) {
        FormHost.reset();
        try {
            Store.get().loadFile(Paths.get("examples/seed.json"));
            for (String r : resources) {
                try (InputStream in = Scripts.class.getResourceAsStream("/" + r)) {
                    Store.get().loadJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new FormHost();
    }

    /** Runs the lines and returns all they printed, one line each. */
    public static String run(FormHost host, String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            for (String said : host.run(line)) {
                out.append(said).append('\n');
            }
        }
        return out.toString();
    }
}
