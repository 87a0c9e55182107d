/*
 * Picks the GeneratedLOT implementation for a module: it gets an instance of each implementing
 * class from MacUtil and returns the first in list order whose originAccept accepts the module, or
 * null if none does.
 */
package com.zaldator.erp.trdg.interfaces;

import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

public class InterfacesFactory {

    public static GeneratedLOT generatedLot(String m){
        List<GeneratedLOT> instanceList = MacUtil.getAllImplClassInstance("com.zaldator.erp.trdg.interfaces.GeneratedLOT", GeneratedLOT.class);
        for (GeneratedLOT instance : instanceList){
            if (instance.originAccept(m))
                return instance;
        }

        return null;
    }
}
