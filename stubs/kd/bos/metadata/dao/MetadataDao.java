package kd.bos.metadata.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for the platform's metadata store: keeps each deployed script in memory. */
public class MetadataDao {
    private static final List<String> deployedScripts = Collections.synchronizedList(new ArrayList<>());

    public static void deployScript(String script, String bizAppId, String isv) {
        if (script == null || script.isBlank()) {
            throw new IllegalArgumentException("script is empty");
        }
        deployedScripts.add(script);
    }

    public static List<String> getDeployedScripts() {
        return List.copyOf(deployedScripts);
    }
}
