/*
 * Creates barcode image files from a ZXing format and key, with optional width and height, or from
 * a module name and id.
 */
package com.zaldator.erp.root.share.interfaces.local;

import com.google.zxing.BarcodeFormat;

import java.io.File;

public interface BarcodeLocal {
  File genBarcodeImage(final BarcodeFormat barcodeFormat, final String barcodeKey);
  File genBarcodeImage(final BarcodeFormat barcodeFormat, final String barcodeKey, int width , int height);
  File genBarcodeImage(final String moduleName, final long moduleId);
}
