/*
 * Stand-in for Flutter's embedding (not served): the method codec, here JSON as in Flutter's
 * JSONMethodCodec. A call is {"method": name, "args": arguments}; a success envelope is [result]; an error
 * envelope is [code, message, details]. Maps, lists, arrays, strings, numbers, booleans and null pass.
 */
package handlers;

import calls.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MethodCodec {
    public static final MethodCodec INSTANCE = new MethodCodec();

    /** The success envelope of result. */
    public ByteBuffer encode(Object result) {
        return bytes(new JSONArray().put(JSONObject.wrap(result)));
    }

    public ByteBuffer encodeError(String code, String message, Object details) {
        return bytes(new JSONArray().put(code).put(message == null ? JSONObject.NULL : message).put(JSONObject.wrap(details)));
    }

    public ByteBuffer encodeCall(Call call) {
        try {
            return bytes(new JSONObject().put("method", call.method).put("args", JSONObject.wrap(call.arguments)));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Call decodeCall(ByteBuffer message) {
        Object json = decode(message);
        if (!(json instanceof Map) || !(((Map<?, ?>) json).get("method") instanceof String)) {
            throw new IllegalArgumentException("not a method call");
        }
        Map<?, ?> map = (Map<?, ?>) json;
        // The arguments arrive as the LinkedHashMap and ArrayList values that decode builds, while
        // Flutter's JSONMethodCodec hands a MethodCall its arguments as JSONObject or JSONArray.
        return new Call((String) map.get("method"), map.get("args"));
    }

    /** The JSON value in message as maps, lists, strings, numbers, booleans and null. */
    public Object decode(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer copy = message.duplicate();
        byte[] data = new byte[copy.remaining()];
        copy.get(data);
        try {
            return toJava(new JSONTokener(new String(data, StandardCharsets.UTF_8)).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object toJava(Object json) throws JSONException {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        return json;
    }

    private static ByteBuffer bytes(Object json) {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data);
        buffer.flip();
        return buffer;
    }
}
