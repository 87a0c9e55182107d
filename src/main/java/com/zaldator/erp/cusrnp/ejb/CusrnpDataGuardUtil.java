/*
 * Holds two public static HashMaps, shared by all callers, from a string key to a set of
 * RnpDataGuardDto, one map named for rnp configs and one for pro configs.
 */
package com.zaldator.erp.cusrnp.ejb;

import com.zaldator.erp.cusrnp.ejb.dto.RnpDataGuardDto;

import java.util.HashMap;
import java.util.Set;

public class CusrnpDataGuardUtil {

    public static HashMap<String, Set<RnpDataGuardDto>> RnpDataGuardConfigs = new HashMap<>();
    public static HashMap<String, Set<RnpDataGuardDto>> ProDataGuardConfigs = new HashMap<>();
    
}
