/*
 * Converts objects to and from JSON text through one shared Jackson ObjectMapper. Reading skips
 * properties the target type lacks, and writing a bean with no properties gives "{}" instead of
 * failing.
 */
package org.brivobex.utils;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON 工具：共享一个忽略未知属性的 Jackson 映射器。
 */
public final class JsonUtils {

    /**
     * Built once and shared by every call, with no further changes after configuration.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private JsonUtils() {
    }

    public static String toString(Object value) throws JsonProcessingException {
        return mapper.writeValueAsString(value);
    }

    public static <T> T toObject(String content, Class<? extends T> type) throws IOException, JsonProcessingException {
        return mapper.readValue(content, type);
    }
}
