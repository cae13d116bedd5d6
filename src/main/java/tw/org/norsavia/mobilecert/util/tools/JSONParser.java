/*
 * Wraps one Gson instance to turn JSON text into objects: one method maps a whole document to a
 * class, the other pulls one named array out of a top-level object.
 */
package tw.org.norsavia.mobilecert.util.tools;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONParser {

    public Gson gson;

    public JSONParser() {
        gson = new Gson();
    }

    public <T> T getJSONData(String response, Class<T> clazz) {
        return gson.fromJson(response, clazz);
    }

    /**
     * The first parse yields untyped maps, so the array under jsonTag is written back to JSON and
     * parsed again as List<T>; the result is null when the key is absent.
     */
    public <T> List<T> getJSONArrayData(String response, Class<T> clazz, String jsonTag) {
        Type jsonType = new TypeToken<Map<String, ArrayList<Object>>>() {
        }.getType();
        Map<String, ArrayList<T>> jsonLst = gson.fromJson(response, jsonType);
        List<T> list = null;
        Iterator<String> it = jsonLst.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            if (key.equals(jsonTag)) {
                Type arrayType = TypeToken.getParameterized(List.class, clazz).getType();
                list = gson.fromJson(gson.toJson(jsonLst.get(key)), arrayType);
            }
        }
        return list;
    }
}
