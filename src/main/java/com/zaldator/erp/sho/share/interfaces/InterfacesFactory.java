/*
 * Returns the first implementation, found by MacUtil under the given interface name, whose
 * originAccept takes the origin, or null when none does.
 */
package com.zaldator.erp.sho.share.interfaces;

import com.zaldator.erp.core.share.util.MacUtil;

import java.util.List;

public class InterfacesFactory {

	public static GeneratedLOT generatedLot(String _origin){
		List<GeneratedLOT> implClz = MacUtil.getAllImplClassInstance("com.zaldator.erp.sho.interfaces.GeneratedLOT", GeneratedLOT.class);

		for(GeneratedLOT go:implClz){
			if(go.originAccept(_origin))return go;
		}

		return null;

	}

}
