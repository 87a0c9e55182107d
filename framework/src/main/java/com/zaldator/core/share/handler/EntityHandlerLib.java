package com.zaldator.core.share.handler;

import com.zaldator.core.share.entity.SqlEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityHandlerLib {

    public static void addHandler(String arg0, String arg1) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Long> getIdByCode(String arg0, String arg1, Collection<String> arg2, Object arg3, long arg4, String arg5, Object arg6, Object arg7, Object arg8, int arg9) {
        throw new UnsupportedOperationException();
    }

    public static Map<String,Long> getIdByCode(String arg0, Object arg1, List<String> arg2, HashMap<Object,Object> arg3, long arg4, Object arg5, SqlEntity arg6, String arg7, Object arg8, int arg9, Map<String,Object> arg10) {
        throw new UnsupportedOperationException();
    }
}
