package com.zaldator.core.ejb.lib;

import com.zaldator.core.share.message.CheckMsg;

import java.util.List;

public class UdfFieldCheckLib {

    public static List<CheckMsg> checkTableStruct(String arg0) {
        throw new UnsupportedOperationException();
    }
}
