package com.zaldator.erp.root.web.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.zaldator.erp.root.share.lib.MacBarcodeLib;

import java.io.InputStream;

import javax.faces.application.Resource;

import org.junit.Test;

/** A barcode made by MacBarcodeLib is served as a JSF resource of the "barcode" library, as the resource handler asks the resolver. */
public class BarcodeResolverTest {

    @Test
    public void barcodeKeyOfTheBarcodeLibraryGivesItsJpegImage() throws Exception {
        String key = MacBarcodeLib.genBarcodeImage(BarcodeFormat.QR_CODE, "ERP-0001", 120, 120);
        Resource resource = new BarcodeResolver().resolveResource(key, "barcode", null);
        assertNotNull(resource);
        try (InputStream in = resource.getInputStream()) {
            // a JPEG file starts with FF D8
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        assertNull(new BarcodeResolver().resolveResource(key, "images", null));
    }
}
