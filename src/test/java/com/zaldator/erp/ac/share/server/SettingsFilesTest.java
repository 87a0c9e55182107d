package com.zaldator.erp.ac.share.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.erp.core.share.server.MultiFlowProcessor;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The settings files that ship in META-INF sit where their processors look, in the processors'
 * namespaces, and keep the rules the processors reject a file for.
 */
public class SettingsFilesTest {

    private static Document load(Class<?> processor) throws Exception {
        CawXmlProcessor ann = processor.getAnnotation(CawXmlProcessor.class);
        assertNotNull(processor.getSimpleName(), ann);
        try (InputStream in = SettingsFilesTest.class.getResourceAsStream(ann.path())) {
            assertNotNull(ann.path(), in);
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(in);
            assertEquals(ann.path(), ann.namespace(), doc.getDocumentElement().getNamespaceURI());
            return doc;
        }
    }

    private static Set<String> values(Document doc, String tag, String attr) {
        Set<String> set = new HashSet<>();
        NodeList list = doc.getElementsByTagName(tag);
        for (int i = 0; i < list.getLength(); i++) {
            String v = ((Element) list.item(i)).getAttribute(attr);
            assertTrue("duplicate " + tag + " " + v, set.add(v));
        }
        return set;
    }

    @Test
    public void voucherOptionMappingsNameDeclaredOptions() throws Exception {
        Document doc = load(VoucherOptionProcessor.class);
        Set<String> options = values(doc, "option", "optionValue");
        assertTrue(options.contains("AIId"));
        values(doc, "config", "module");
        NodeList maps = doc.getElementsByTagName("optionMapping");
        assertTrue(maps.getLength() > 0);
        for (int i = 0; i < maps.getLength(); i++) {
            assertTrue(options.contains(((Element) maps.item(i)).getAttribute("optionValue")));
        }
    }

    @Test
    public void jlConfItemsAreWellFormed() throws Exception {
        Document doc = load(JlConfProcessor.class);
        assertTrue(values(doc, "mappingFieldHandler", "className")
                .contains("com.zaldator.erp.ac.share.server.mappingfield.FinanceMappingHandler"));
        values(doc, "config", "module");
        NodeList items = doc.getElementsByTagName("item");
        assertTrue(items.getLength() > 0);
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            int direction = Integer.parseInt(item.getAttribute("direction"));
            assertTrue(direction >= -1 && direction <= 1);
            String acc = item.getAttribute("accFormula");
            assertEquals(acc, 2, acc.split("\\.").length);
            assertTrue(item.getAttribute("amtFormula").startsWith("@D_" + item.getAttribute("sourceTable") + "_"));
        }
    }

    @Test
    public void chequeSettingsNameBothTables() throws Exception {
        Document doc = load(ChequeSettingProcessor.class);
        assertTrue(values(doc, "setting", "module").contains("jl"));
        NodeList list = doc.getElementsByTagName("setting");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            assertTrue(!e.getAttribute("mainTable").isEmpty() && !e.getAttribute("payeeTable").isEmpty());
        }
    }

    @Test
    public void extAICodeConfigAndMultiFlowLoad() throws Exception {
        values(load(ExtAICodeSetupProcessor.class), "availLink", "type");
        Document flows = load(MultiFlowProcessor.class);
        assertTrue(values(flows, "dataOption", "name").contains("save"));
        Set<String> keys = new HashSet<>();
        NodeList list = flows.getElementsByTagName("flow");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            assertTrue(keys.add(e.getAttribute("srcModule") + "^v^" + e.getAttribute("tarModule")));
            assertTrue(!e.getAttribute("ejbClass").isEmpty());
        }
    }
}
