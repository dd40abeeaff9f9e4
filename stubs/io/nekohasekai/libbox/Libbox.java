// Stand-in for sing-box's libbox (Go core, not served): the package functions. It rebuilds no proxy; it only
// lets the project's code run on the config it is given.
package io.nekohasekai.libbox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public final class Libbox {
    public static final int CommandLog = 0;
    public static final int CommandStatus = 1;
    public static final int CommandGroup = 2;
    public static final int CommandConnections = 4;

    /** The options of the last setup. */
    static volatile SetupOptions setupOptions;

    private Libbox() {
    }

    public static void setup(SetupOptions options) throws Exception {
        setupOptions = options;
    }

    public static String version() {
        return "stand-in";
    }

    public static void checkConfig(String config) throws Exception {
        parseConfig(config);
    }

    /** The config as a JSON object, or Exception("parse config: ...") when it is not one. */
    static JsonObject parseConfig(String config) throws Exception {
        JsonElement root;
        try {
            root = JsonParser.parseString(config == null ? "" : config);
        } catch (JsonParseException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String reason = String.valueOf(cause.getMessage());
            // gson may append a troubleshooting link on a second line; the first line is the reason.
            int newline = reason.indexOf('\n');
            throw new Exception("parse config: " + (newline < 0 ? reason : reason.substring(0, newline)));
        }
        if (!root.isJsonObject()) {
            throw new Exception("parse config: not a JSON object");
        }
        return root.getAsJsonObject();
    }
}
