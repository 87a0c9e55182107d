package com.zaldator.core.ejb.ds;

public class CawDsInfo {

    public static Object dbName;
}
