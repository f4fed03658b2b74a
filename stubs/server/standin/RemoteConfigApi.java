/*
 * Stand-in for the app's config server: Firebase Remote Config's fetch
 * (firebaseremoteconfig.googleapis.com, POST /v1/projects/{project}/namespaces/firebase:fetch).
 * Part of StandInServer. It holds one config: a test sets it with set(), a person with the system
 * property standin.remoteConfig ("key=value,key=value") when the server starts. While nothing is
 * set the fetch answers NO_TEMPLATE, and the app keeps its defaults.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class RemoteConfigApi {
    private final Map<String, String> parameters = new ConcurrentHashMap<>();

    RemoteConfigApi() {
        for (String pair : System.getProperty("standin.remoteConfig", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /** Sets one parameter of the config; null takes it out. */
    public void set(String key, String value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
    }

    StandInServer.Reply handle(StandInServer.Req req) {
        if (!req.method.equals("POST") || !req.path.matches("/v1/projects/[^/]+/namespaces/firebase:fetch")) {
            return null;
        }
        Map<String, Object> rv = new LinkedHashMap<>();
        if (parameters.isEmpty()) {
            rv.put("state", "NO_TEMPLATE");
        } else {
            rv.put("entries", new TreeMap<>(parameters));
            rv.put("state", "UPDATE");
        }
        return StandInServer.Reply.json(200, rv);
    }
}
