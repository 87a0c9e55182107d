/*
 * Holds two static, shared maps, one for Rnp and one for Pro, each from a string key to a set of
 * RnpDataGuardDto.
 */
package com.zaldator.erp.venrnp.ejb;

import com.zaldator.erp.venrnp.ejb.dto.RnpDataGuardDto;

import java.util.HashMap;
import java.util.Set;

public class VenrnpDataGuardUtil {
    public static HashMap<String, Set<RnpDataGuardDto>> RnpDataGuardConfigs = new HashMap<>();
    public static HashMap<String, Set<RnpDataGuardDto>> ProDataGuardConfigs = new HashMap<>();
}
