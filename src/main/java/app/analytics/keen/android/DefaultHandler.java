/*
 * Adapts Keen's JSON reading and writing to org.json. readJson drains the whole reader into one
 * string, parses it as a single JSONObject and hands it to toMap. toMap and toValue call each
 * other, so nested objects and arrays become HashMaps and ArrayLists at any depth. writeJson goes
 * the other way: it builds a JSONObject from the map, writes its text and flushes.
 */
package app.analytics.keen.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import io.keen.client.java.KeenJsonHandler;

/**
 * Reads and writes Keen's events with org.json. Objects become maps, arrays lists; values of other
 * classes (e.g. a Locale) are written as their text.
 */
class DefaultHandler implements KeenJsonHandler {

  @Override
  public Map<String, Object> readJson(Reader reader) throws IOException {
    StringBuilder text = new StringBuilder();
    // Reads in 4096-char chunks until read returns -1, appending only the first n chars of each
    // chunk because the last one is usually partial.
    char[] buffer = new char[4096];
    int n;
    while ((n = reader.read(buffer)) != -1) {
      text.append(buffer, 0, n);
    }
    try {
      return toMap(new JSONObject(text.toString()));
    } catch (JSONException e) {
      // Malformed text, or text whose top level is not an object, reaches callers as the
      // IOException this method declares.
      throw new IOException(e);
    }
  }

  @Override
  public void writeJson(Writer writer, Map<String, ?> value) throws IOException {
    writer.write(new JSONObject(value).toString());
    // Flushes so the text reaches the underlying stream before returning; the writer is not closed
    // here, so closing it is left to the caller.
    writer.flush();
  }

  private static Map<String, Object> toMap(JSONObject json) throws JSONException {
    Map<String, Object> map = new HashMap<>();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      map.put(key, toValue(json.get(key)));
    }
    return map;
  }

  private static Object toValue(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      return toMap((JSONObject) value);
    } else if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(toValue(array.get(i)));
      }
      return list;
    } else if (value == JSONObject.NULL) {
      return null;
    }
    // Strings, numbers and booleans pass through as org.json produced them.
    return value;
  }
}
