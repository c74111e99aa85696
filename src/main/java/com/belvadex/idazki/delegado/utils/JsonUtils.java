/*
 * Writes an object as JSON text, for the log.
 */
package com.belvadex.idazki.delegado.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtils() {
	}

	public static String toJSON(final Object object) throws JsonProcessingException {
		return MAPPER.writeValueAsString(object);
	}
}
