// Stand-in for the platform: reads entity metadata JSON (classpath metadata/<number>.json), resolving "extends".
package kd.bos.metadata.dao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Stand-in internal. Caches the merged JSON of each entity. With {@code "extends"} the parent's
 * fields, entries and operations are inherited and the entity's own entries win by name; every
 * other key of the entity replaces the parent's.
 */
public final class MetadataStore {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private MetadataStore() {
    }

    /** The merged metadata of an entity, or null when the classpath has no such resource. */
    public static JSONObject get(String number) {
        if (number == null || number.isEmpty()) {
            return null;
        }
        JSONObject cached = CACHE.get(number);
        if (cached != null) {
            return cached;
        }
        JSONObject own = read(number);
        if (own == null) {
            return null;
        }
        String parentNo = own.getString("extends");
        JSONObject merged = own;
        if (parentNo != null && !parentNo.isEmpty()) {
            if (parentNo.equals(number)) {
                throw new IllegalStateException("Entity " + number + " extends itself.");
            }
            JSONObject parent = get(parentNo);
            if (parent == null) {
                throw new IllegalStateException("Entity " + number + " extends unknown entity " + parentNo + ".");
            }
            merged = merge(parent, own);
        }
        merged.remove("extends");
        if (merged.getString("number") == null) {
            merged.put("number", number);
        }
        JSONObject prev = CACHE.putIfAbsent(number, merged);
        return prev == null ? merged : prev;
    }

    private static JSONObject read(String number) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MetadataStore.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read metadata of " + number, e);
        }
    }

    private static JSONObject merge(JSONObject parent, JSONObject own) {
        JSONObject result = new JSONObject(true);
        result.putAll(parent);
        for (Map.Entry<String, Object> e : own.entrySet()) {
            String key = e.getKey();
            if (("fields".equals(key) || "entries".equals(key)) && e.getValue() instanceof JSONArray
                    && parent.get(key) instanceof JSONArray) {
                result.put(key, mergeByName(parent.getJSONArray(key), (JSONArray) e.getValue()));
            } else if ("operations".equals(key) && e.getValue() instanceof JSONObject
                    && parent.get(key) instanceof JSONObject) {
                JSONObject ops = new JSONObject(true);
                ops.putAll(parent.getJSONObject(key));
                ops.putAll((JSONObject) e.getValue());
                result.put(key, ops);
            } else {
                result.put(key, e.getValue());
            }
        }
        return result;
    }

    private static JSONArray mergeByName(JSONArray parent, JSONArray own) {
        Map<String, Object> byName = new LinkedHashMap<>();
        for (Object o : parent) {
            byName.put(((JSONObject) o).getString("name"), o);
        }
        for (Object o : own) {
            byName.put(((JSONObject) o).getString("name"), o);
        }
        return new JSONArray(new java.util.ArrayList<>(byName.values()));
    }
}
