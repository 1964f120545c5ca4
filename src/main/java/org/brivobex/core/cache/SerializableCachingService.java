/*
 * Stores objects in a string cache as JSON: each object is serialized with JsonUtils before put
 * and parsed back after get. Failures either way become CachingException.
 */
package org.brivobex.core.cache;

import org.brivobex.utils.JsonUtils;
import org.brivobex.utils.StringUtils;

/**
 * 支持对象序列化的缓存接口。
 */
public interface SerializableCachingService extends CachingService<String> {

    default <T> void putObject(String name, T instance,int expire){
        String content;
        try {
            content = JsonUtils.toString(instance);
        } catch (Exception cause) {
            throw new CachingException(cause);
        }
        put(name,content,expire);
    }

    default <T> void putObject(String name, T instance) {
        // The default lifetime is 24 * 3600 = 86400 units of put's expire argument.
        int expire = 24 * 3600;
        putObject(name,instance,expire);
    }

    default <T> T getObject(String name, Class<? extends T> instanceType){
        String content = get(name);
        // A missing or empty entry yields null without any parsing.
        if (StringUtils.isNullOrEmpty(content)) {
            return null;
        }
        try {
            return JsonUtils.toObject(content, instanceType);
        } catch (Exception cause) {
            throw new CachingException(cause);
        }
    }

}
