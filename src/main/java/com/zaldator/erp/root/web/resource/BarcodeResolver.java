/*
 * Plugs into resource lookup, answering only the name and library pairs that BarcodeResource
 * recognises, each with a new BarcodeResource.
 */
package com.zaldator.erp.root.web.resource;

import com.zaldator.erp.root.web.BarcodeResource;
import com.zaldator.ui.resource.ResourceResolver;

import javax.faces.application.Resource;

public class BarcodeResolver implements ResourceResolver {

	public BarcodeResolver() {}

	@Override
	public Resource resolveResource(String name, String library, String contentType) {

		if (BarcodeResource.isBarcodeResource(name, library)) {
			return new BarcodeResource(name, library);
		}
		// Null signals that this resolver does not handle the name.
		return null;
	}
}
