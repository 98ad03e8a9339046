package de.brametor.mailarchive.rest.utils;

import java.io.Writer;
import java.util.Map;

import org.json.JSONObject;

public class JsonUtils {

	/**
	 * Writes a map, or a bean by its getters, as one JSON object.
	 */
	public static void write(Object object, Writer writer) {
		JSONObject json = object instanceof Map ? new JSONObject((Map<?, ?>) object) : new JSONObject(object);

		json.write(writer);
	}
}
