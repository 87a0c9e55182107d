/*
 * Extends the report variable holder with helpers that hand reports barcode and QR code images as
 * in-memory streams. Each path gets an image file, either from MacBarcodeLib or from the barcode
 * EJB, reads the whole file into a byte array and wraps it in a stream. Input that cannot be
 * resolved, a missing file or a read error gives null, and only read errors are logged. The
 * barcode EJB is looked up on first use and kept in a field.
 */
package com.zaldator.erp.root.share.util;

import com.google.zxing.BarcodeFormat;
import com.zaldator.core.share.lib.FileLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.util.BpmShareUtil;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.erp.root.share.interfaces.local.BarcodeLocal;
import com.zaldator.erp.root.share.lib.MacBarcodeLib;
import com.zaldator.logging.CawLog;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.naming.NamingException;

public class RootJrVar extends CawJrVar{
	/**
	 * Stays null until the first module-based image request, then is reused for later requests.
	 */
	private BarcodeLocal barcodeEJB;

	public RootJrVar(CawJrVar jrVar) {
		// Takes its user, company, watermark, language and image EJB from the given holder, so it
		// renders with the same context.
		super(jrVar.getUser(), jrVar.getCompany(), jrVar.getWaterMark(), jrVar.getLangCode());
		this.setImageEJB(jrVar.getImageEJB());
	}
	
	public ByteArrayInputStream getBarcodeImage(String format, String content) {
		// Uses a default size of 256 by 256 pixels.
		return getBarcodeImage(format, content, 256, 256);
	}
	
	public ByteArrayInputStream getBarcodeImage(String barcodeFormat, String barcodeContent, int width, int height) {
		BarcodeFormat curFormat = null;
		// Matches on the exact enum name, so "QR_CODE" finds a format, while "qr_code" or an
		// unknown name returns null before any file is made.
		for(BarcodeFormat format : BarcodeFormat.values()) {
			if(format.toString().equals(barcodeFormat))
				curFormat = format;
		}
		
		if(curFormat == null)
			return null;
		
		File file = MacBarcodeLib.genBarcodeImageFile(curFormat, barcodeContent, width, height);
		
		if(file!= null && file.exists()) {
			try {
				byte[] in2b = FileLib.getBytes(file);
				return new ByteArrayInputStream(in2b);
			}catch(Exception e) {
				CawLog.logException(e);
			}
		}
		
		return null;
	}
	
	public ByteArrayInputStream getBarcodeImage(String moduleName, long moduleId) {
		// An empty module name or an id of zero returns null before the EJB is looked up.
		if(StringLib.isEmpty(moduleName) || moduleId == 0)
			return null;
		
		initBarcodeEJB();
		
		File file = barcodeEJB.genBarcodeImage(moduleName, moduleId);
		
		if(file != null && file.exists()) {
			try {
				byte[] in2b = FileLib.getBytes(file);
				return new ByteArrayInputStream(in2b);
			}catch(Exception e) {
				CawLog.logException(e);
			}
		}
		
		return null;
	}
	
	public ByteArrayInputStream getApvQrCode(String fullCls, long recordId) {
		return getApvQrCode(fullCls, recordId, "");
	}
	
	public ByteArrayInputStream getApvQrCode(String fullCls, long recordId, String genQrCodeKey){
		// The key is built from the class name, the record id and the extra key, and the short
		// overload passes an empty extra key. The key is then drawn as a 256 by 256 QR code.
		String qrCodeKey = BpmShareUtil.genQrCodeKey(fullCls, recordId, genQrCodeKey);
		return getBarcodeImage("QR_CODE", qrCodeKey);
	}

	private void initBarcodeEJB() {
		if (barcodeEJB == null) {
			try {
				barcodeEJB = JNDILocator.getInstance()
						.lookupEJB("ce01_root/BarcodeEJB", BarcodeLocal.class);
			} catch (NamingException e) {
				CawLog.logException(e);
			}
		}
	}

	public ByteArrayInputStream getBarcodeImage(String barcodeKey) {
		if(StringLib.isEmpty(barcodeKey))
			return null;
		
		// Reads an image stored under the given key instead of generating a new one.
		File file = MacBarcodeLib.getBarcode(barcodeKey);
		
		if(file!= null && file.exists()) {
			try {
				byte[] in2b = FileLib.getBytes(file);
				return new ByteArrayInputStream(in2b);
			}catch(Exception e) {
				CawLog.logException(e);
			}
		}
		
		return null;
	}
}
