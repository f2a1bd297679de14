package std.services.collectors;

import java.util.Map;
import java.util.TreeMap;

import de.brilaro.core.json.JSONObject;
import std.services.services.ServiceCrashDataCollector;

/**
 * Writes the system properties, the environment of the JVM and its memory into an incident
 * ("system").
 */
public class CollectorSystem implements ServiceCrashDataCollector.DataCollector {

    @Override
    public void collect(ServiceCrashDataCollector.CollectorContext c) {
        JSONObject json = new JSONObject();
        JSONObject props = new JSONObject();
        for (Map.Entry<Object, Object> e : new TreeMap<>(System.getProperties()).entrySet()) {
            props.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        json.put("properties", props);
        Runtime rt = Runtime.getRuntime();
        JSONObject memory = new JSONObject();
        memory.put("max", rt.maxMemory());
        memory.put("total", rt.totalMemory());
        memory.put("free", rt.freeMemory());
        json.put("memory", memory);
        json.put("processors", rt.availableProcessors());
        json.put("time", System.currentTimeMillis());
        c.write("system", json);
    }
}
