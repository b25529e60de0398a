// Stand-in for the platform: reads entity metadata JSON (classpath metadata/<number>.json), resolving "extends".
package kd.bos.metadata.dao;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Stand-in internal. Caches the JSON of each entity. With {@code "extends"} the entity takes the
 * parent's keys, its own keys replace them, and its "fields" are added to the parent's (its own win
 * by name).
 */
public final class MetadataStore {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    /** The metadata of an entity, or null when the classpath has no such resource. */
    public static JSONObject get(String number) {
        JSONObject cached = CACHE.get(number);
        if (cached != null) {
            return cached;
        }
        JSONObject json = read(number);
        if (json == null) {
            return null;
        }
        String parentNo = (String) json.remove("extends");
        if (parentNo != null) {
            json = merge(get(parentNo), json);
        }
        JSONObject prev = CACHE.putIfAbsent(number, json);
        return prev == null ? json : prev;
    }

    private static JSONObject read(String number) {
        try (InputStream in = MetadataStore.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            return in == null ? null
                    : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject merge(JSONObject parent, JSONObject own) {
        JSONObject result = new JSONObject(true);
        result.putAll(parent);
        result.putAll(own);
        Map<String, Object> fields = new LinkedHashMap<>();
        for (JSONObject json : new JSONObject[] {parent, own}) {
            for (Object f : json.getJSONArray("fields")) {
                fields.put(((JSONObject) f).getString("name"), f);
            }
        }
        result.put("fields", new JSONArray(new ArrayList<>(fields.values())));
        return result;
    }
}
