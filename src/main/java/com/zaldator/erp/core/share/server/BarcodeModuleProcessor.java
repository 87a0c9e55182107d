/*
 * Merges the module elements of every barcodeModule.xml document into one SqlTable held in the
 * erp_barcodeModule cache under the key erp_barcodeModule. process makes sure the cache exists and
 * takes the cached table, or builds an empty one with the expected columns. It then passes each
 * module element to processModule, which finds the row whose moduleName equals the element's name,
 * or appends a new one, and writes the element's attributes into that row. The filled table is put
 * back into the cache once all documents are done.
 */
package com.zaldator.erp.core.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/barcodeModule",
    path = "/META-INF/barcodeModule.xml",
    xsdPath = "/META-INF/barcodeModule.xsd")
public class BarcodeModuleProcessor extends XmlBaseProcessor implements ConfigProcessor {

  @Override
  public void process(ServletContext sc, List<DocumentInfo> docs) {
    // The cache has to exist before getObject below reads from it, so it is created here on first
    // use.
    if (!CawCache.isCacheExist("erp_barcodeModule")) {
      CawCache.addSelfPopulatingCache("erp_barcodeModule", 1000L, 0L, false, new CawCacheEntryFactory());
    }
    SqlTable barcodeModule = (SqlTable) CawCache.getObject("erp_barcodeModule", "erp_barcodeModule");
    // No table is cached on the first run, so an empty table with the expected columns is built
    // and the rows are added to it.
    if (barcodeModule == null) {
      barcodeModule = genEmptyBarcodeModule();
    }
    for (DocumentInfo documentInfo : docs) {
      // Only documents whose path ends in barcodeModule.xml are read; other documents passed in
      // are ignored.
      if (documentInfo.getSourceURI().getPath().endsWith("barcodeModule.xml")) {
        Document doc = documentInfo.getDocument();
        NodeList tableNode = doc.getElementsByTagName("module");
        for (int i = 0; i < tableNode.getLength(); i++) {
          Node node = tableNode.item(i);
          // A failing element is logged and skipped, so the other modules and documents are still
          // loaded.
          try {
            processModule(barcodeModule, (Element) node);
          } catch (XmlProcessException e) {
            CawLog.logException(e);
          }
        }
      }
    }
    // The table is put back even when it was already cached, so a freshly built table is stored
    // too.
    CawCache.putObject("erp_barcodeModule", "erp_barcodeModule", barcodeModule);
  }

  private void processModule(SqlTable barcodeModule, Element elem) throws XmlProcessException {
    TableStaticIndexAdapter barcodeModuleIndex = MacUtil.getStaticIndex(barcodeModule, new String[] {"moduleName"});
    // A negative seek result means no row has this moduleName yet, so a row is appended. Otherwise
    // the found row is overwritten, so a later element with the same name replaces the earlier
    // values.
    int rec = barcodeModuleIndex.seek(getAttributeValue(elem, "name"));
    if (rec < 0)
      rec = barcodeModule.addRow();
    barcodeModule.setString(rec, "moduleName", getAttributeValue(elem, "name"));
    barcodeModule.setString(rec, "mainTable", getAttributeValue(elem, "mainTable"));
    barcodeModule.setString(rec, "codeField", getAttributeValue(elem, "codeField"));
    // barcodeTable falls back to mainTable when the attribute is absent, e.g. mainTable="stock"
    // with no barcodeTable gives barcodeTable "stock".
    barcodeModule.setString(rec, "barcodeTable", getAttributeValue(elem, "barcodeTable", getAttributeValue(elem, "mainTable")));
    barcodeModule.setString(rec, "barcodeField", getAttributeValue(elem, "barcodeField"));
    barcodeModule.setValue(rec, "barcodeInFooter", ConvertLib.toBoolean(getAttributeValue(elem, "barcodeInFooter")));
    // Each row loaded from XML is marked sysUse = true.
    barcodeModule.setValue(rec, "sysUse", true);
  }

  /**
   * Defines the column layout that processModule writes into, so each column name set there must
   * exist here.
   */
  private SqlTable genEmptyBarcodeModule() {
    SqlTable barcodeModule = new SqlTable();
    // the rows that ErpCacheLib.reInitBarcodeModule reads from barcodemodule keep their ids, so the global setting's
    // grid saves them again rather than inserting them anew
    barcodeModule.addField(new SqlTableField("id", Long.class));
    barcodeModule.addField(new SqlTableField("moduleName", String.class));
    barcodeModule.addField(new SqlTableField("mainTable", String.class));
    barcodeModule.addField(new SqlTableField("codeField", String.class));
    barcodeModule.addField(new SqlTableField("barcodeTable", String.class));
    barcodeModule.addField(new SqlTableField("barcodeField", String.class));
    barcodeModule.addField(new SqlTableField("barcodeInFooter", Boolean.class));
    barcodeModule.addField(new SqlTableField("sysUse", Boolean.class));
    return barcodeModule;
  }

}
