/*
 * Loads voucher options from each voucherOption.xml into two registries. Option elements define
 * global fields in VoucherOptionLib. Config elements build one VoucherOption per module, stored in
 * the CawCache region "ac_voucherOption". Within each document all options are registered before
 * its configs are read, because every optionMapping must name an option that already exists,
 * including one defined in an earlier document.
 */
package com.zaldator.erp.ac.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOption;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionField;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionItem;
import com.zaldator.erp.ac.share.meta.voucherOption.VoucherOptionLib;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(
        namespace = "http://www.zaldator.com/ac/voucherOption",
        path = "/META-INF/voucherOption.xml",
        xsdPath = "/META-INF/voucherOption.xsd"
)
public class VoucherOptionProcessor extends XmlBaseProcessor implements ConfigProcessor {

    /**
     * Cache region holding one VoucherOption per module name.
     */
    private static final String AC_VOUCHER_OPTION = "ac_voucherOption";

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        // The region is created only on first use, so repeated processing reuses the existing
        // cache.
        if (!CawCache.isCacheExist(AC_VOUCHER_OPTION)) {
            CawCache.addSelfPopulatingCache(AC_VOUCHER_OPTION, 1000L, 0L, false, new CawCacheEntryFactory());
        }
        for(DocumentInfo documentInfo : docs) {
            if (documentInfo.getSourceURI().getPath().endsWith("voucherOption.xml")) {
                Document doc = documentInfo.getDocument();
                NodeList tableNode = doc.getElementsByTagName("option");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);
                    try {
                        // A duplicate or faulty option is logged and skipped without stopping the
                        // remaining elements.
                        processField((Element) node);
                    } catch (XmlProcessException e) {
                        CawLog.logException(e);
                    }

                }
                // Configs are read only after all options in this document are registered.
                tableNode = doc.getElementsByTagName("config");
                for (int i = 0; i < tableNode.getLength(); i++) {
                    Node node = tableNode.item(i);
                    try {
                        processConf((Element) node);
                    } catch (XmlProcessException e) {
                        CawLog.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Registers a global option field; reusing an optionValue already registered, from any
     * document, throws.
     */
    private void processField(Element elem) throws XmlProcessException {
        String optionValue = getAttributeValue(elem, "optionValue");
        if(!VoucherOptionLib.isFieldExists(optionValue)){
            VoucherOptionField field = new VoucherOptionField();
            field.setOptionValue(optionValue);
            field.setOptionMess(getAttributeValue(elem, "optionMess"));
            field.setDisabled(ConvertLib.toBoolean(getAttributeValue(elem, "disabled")));
            field.setOptionCond(getAttributeValue(elem, "optionCond"));

            VoucherOptionLib.addField(field);
        } else {
            throw new XmlProcessException("Duplicate Option", "Option (" + optionValue + ")");
        }
    }

    /**
     * Builds or extends the module's VoucherOption and caches it only when every optionMapping is
     * valid. An existing module entry is merged only when extend is set.
     */
    private void processConf(Element elem) throws XmlProcessException {
        String moduleName = getAttributeValue(elem, "module");
        VoucherOption conf = (VoucherOption) CawCache.getObject(AC_VOUCHER_OPTION, moduleName);
        if (conf == null) {
            conf = new VoucherOption();
            conf.setModuleName(getAttributeValue(elem, "module"));
        }else if (!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))) {
            throw new XmlProcessException("Duplicate Config", "conf (" + conf.getModuleName() + ")");
        }

        NodeList optionList = elem.getElementsByTagName("optionMapping");
        for (int i = 0; i < optionList.getLength(); i++) {
            Node node = optionList.item(i);
            String optionValue = getAttributeValue(node, "optionValue");
            // Mapping an option that was never registered is fatal for this config.
            if(!VoucherOptionLib.isFieldExists(optionValue)){
                throw new XmlProcessException("Option not exists", "Option (" + optionValue + ")");
            }
            VoucherOptionItem item = conf.getOption(optionValue);
            // An option may be mapped only once per module, even when the config extends an
            // earlier one.
            if (item != null)
                throw new XmlProcessException("Duplicate item", "item (" + optionValue + ")");
            else {
                item = new VoucherOptionItem();
                item.setOptionValue(optionValue);
                item.setOptionField(getAttributeValue(node, "optionField"));
                conf.addOtpion(item);
            }
        }
        // Reached only when no mapping failed, so a failing config leaves the earlier cached entry
        // in place.
        CawCache.putObject(AC_VOUCHER_OPTION, moduleName, conf);
    }
}
