/*
 * Thin wrappers over fastjson that convert between JSON text and Java objects.
 */
package com.zaldator.erp.core.share.util;

import com.alibaba.fastjson.JSON;
import com.zaldator.logging.CawLog;

import java.util.List;

/**
 * json utils
 */
public class MacJSONUtil {
    /**
     * json 转 Object数组
     */
    public static <T> List<T> jsonToList(String jsonStr, Class<T> clazz) {
        List<T> list = null;
        try {
            // A parse failure is logged at info level and leaves null, so callers must handle a
            // null list.
            list = JSON.parseArray(jsonStr, clazz);
        } catch (Exception e) {
            CawLog.info(e.getMessage());
        }
        return list;
    }

    /**
     * json 转 Object
     */
    public static <T> T jsonToObject(String jsonStr, Class<T> clazz) {
        T returnObject = null;
        try {
            // As with lists, a failed parse returns null instead of throwing.
            returnObject = JSON.parseObject(jsonStr, clazz);
        } catch (Exception e) {
            CawLog.info(e.getMessage());
        }
        return returnObject;
    }

    /**
     * Object 转 json
     */
    public static <T> String objectToJson(T object) {
        // Unlike the parsers, this does not catch exceptions from serialization.
        return JSON.toJSONString(object);
    }
}
