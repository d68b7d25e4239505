// Stand-in for the platform: what a user would see, as lines the host prints after each command.
package host;

import java.util.ArrayList;
import java.util.List;

public final class Screen {
    private static final List<String> LINES = new ArrayList<>();

    private Screen() {
    }

    public static synchronized void say(String line) {
        LINES.add(line);
    }

    /** The lines said since the last call, which are then forgotten. */
    public static synchronized List<String> take() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }
}
