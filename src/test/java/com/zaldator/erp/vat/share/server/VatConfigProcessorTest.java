/*
 * Feeds an in-memory vatConfig XML to VatConfigProcessor and reads the resulting VatInfoConfig
 * objects from the CawCache region VatStaticVar.vatConfigInfo, keyed by table name. The XML
 * defines one template table and two tables that inherit it. Only one of the inheriting tables
 * overrides the amt field message. The assertions check that this override stays on its own table,
 * and that neither the template nor the other table picks it up. The finally block removes all
 * three entries, so later tests see no leftover config.
 */
package com.zaldator.erp.vat.share.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.vat.share.VatStaticVar;
import com.zaldator.erp.vat.share.meta.vatConfig.VatInfoConfig;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

/** The VAT settings as the start reads them: tables that inherit one template each keep their own field messages. */
public class VatConfigProcessorTest {

    @Test
    public void tablesInheritingATemplateKeepTheirOwnFieldMessages() throws Exception {
        // template="true" marks vatFieldTpl as the base. consigncot inherits it and redefines amt
        // with cotMess, while consigncsrt inherits it with no fields of its own.
        String xml = "<vatConfig><info table=\"vatFieldTpl\" fType=\"ac\" template=\"true\"><field name=\"amt\" mess=\"tplMess\"/></info>"
                + "<info table=\"consigncot\" fType=\"ac\"><inherit name=\"vatFieldTpl\"/><field name=\"amt\" mess=\"cotMess\"/></info>"
                + "<info table=\"consigncsrt\" fType=\"ac\"><inherit name=\"vatFieldTpl\"/></info></vatConfig>";
        CawGlobal.init();
        // process gets a null first argument and a one-element list of DocumentInfo, which pairs a
        // META-INF/vatConfig.xml URI with the DOM parsed from the string above.
        new VatConfigProcessor().process(null, Collections.singletonList(new DocumentInfo(URI.create("file:/test/META-INF/vatConfig.xml"),
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))))));
        try {
            VatInfoConfig template = CawCache.getObject(VatStaticVar.vatConfigInfo, "vatFieldTpl");
            VatInfoConfig cot = CawCache.getObject(VatStaticVar.vatConfigInfo, "consigncot");
            VatInfoConfig csrt = CawCache.getObject(VatStaticVar.vatConfigInfo, "consigncsrt");
            assertEquals("cotMess", cot.getFields().get("amt").getTarMessCode());
            assertEquals("tplMess", csrt.getFields().get("amt").getTarMessCode());
            assertEquals("tplMess", template.getFields().get("amt").getTarMessCode());
            // Only the target message code is set on the template's own field; its original
            // message code stays null.
            assertNull(template.getFields().get("amt").getOriMessCode());
        } finally {
            // Cleans the cache whether or not the assertions passed.
            for (String table : new String[] {"vatFieldTpl", "consigncot", "consigncsrt"}) {
                CawCache.remove(VatStaticVar.vatConfigInfo, table);
            }
        }
    }
}
