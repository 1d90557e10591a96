/*
 * A Gson deserializer that ignores the requested type and walks the JSON tree recursively. It
 * turns each element into a HashMap, Object[], Boolean, String, Integer, Double or null.
 */
package com.renravel.killerbunny.utilities;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads JSON into plain Java values: an object becomes a HashMap, an array an Object[], a whole
 * number an Integer, any other number a Double, and booleans, strings and null stay what they are.
 */
public class NaturalDeserializer implements JsonDeserializer<Object> {

	public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		return toNatural(json);
	}

	private static Object toNatural(JsonElement json) {
		// Covers a null reference as well as JSON null.
		if (json == null || json.isJsonNull()) {
			return null;
		}
		if (json.isJsonObject()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
				map.put(entry.getKey(), toNatural(entry.getValue()));
			}
			return map;
		}
		if (json.isJsonArray()) {
			JsonArray array = (JsonArray) json;
			Object[] values = new Object[array.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = toNatural(array.get(i));
			}
			return values;
		}
		// Anything that is not null, an object or an array is a JsonPrimitive.
		JsonPrimitive primitive = (JsonPrimitive) json;
		if (primitive.isBoolean()) {
			return primitive.getAsBoolean();
		}
		if (primitive.isString()) {
			return primitive.getAsString();
		}
		// The BigDecimal keeps the exact value, so 3, 3.0 and 1e2 pass intValueExact as 3, 3 and
		// 100. 2.5 becomes a Double, and 3000000000, past the int range, becomes 3.0E9.
		BigDecimal number = primitive.getAsBigDecimal();
		try {
			return number.intValueExact();
		} catch (ArithmeticException notAnInt) {
			// a fraction, or too big for an Integer
			return number.doubleValue();
		}
	}
}
