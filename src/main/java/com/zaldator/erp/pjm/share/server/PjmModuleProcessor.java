/*
 * Reads pjmModule.xml configuration documents and stores one module descriptor per module element
 * in the "pjm_pjmModule" cache, keyed by module name. process makes sure the cache exists, reads
 * the app attribute of the first pjmModule element for logging, then passes each module element to
 * processModule. processModule either builds a new descriptor or, when PjmUtil already returns one
 * and the element has a true extend attribute, merges into it. parseTableDto fills table entries
 * from table elements for both paths. A module that fails is logged and skipped, so later modules
 * in the same document still load.
 */
package com.zaldator.erp.pjm.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.pjm.share.PjmModuleDto;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmTableDto;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(
        namespace = "http://www.zaldator.com/pjm/pjmModule",
        path = "/META-INF/pjmModule.xml")
public class PjmModuleProcessor extends XmlBaseProcessor implements ConfigProcessor {

    @Override
    public void process(ServletContext sc, List<DocumentInfo> docs) {
        // Creating the cache only when it is absent keeps entries added by earlier calls.
        if (!CawCache.isCacheExist("pjm_pjmModule")) {
            CawCache.addSelfPopulatingCache("pjm_pjmModule",
                    1000L, 0L, false, new CawCacheEntryFactory());
        }

        for (final DocumentInfo documentInfo : docs) {
            // Only documents whose URI path ends in pjmModule.xml are handled; any other document
            // in the list is ignored.
            if (documentInfo.getSourceURI().getPath().endsWith("pjmModule.xml")) {
                final Document doc = documentInfo.getDocument();
                // app stays empty when there is no pjmModule element; it is used only in the log
                // line.
                String app = "";
                final NodeList myRoots = doc.getElementsByTagName("pjmModule");
                if (myRoots.getLength() > 0) {
                    final Node root = myRoots.item(0);
                    if (root != null) {
                        app = this.getAttributeValue(root, "app");
                    }
                }
                CawLog.infoSrc("start process pjmModule.xml For app = " + app);
                final NodeList moduleNode = doc.getElementsByTagName("module");
                for (int i = 0; i < moduleNode.getLength(); i++) {
                    final Node node = moduleNode.item(i);
                    // An XmlProcessException from one module is logged, and the loop goes on with
                    // the next module.
                    try {
                        this.processModule(app, (Element) node);
                    } catch (final XmlProcessException e) {
                        CawLog.logException(e);
                    }
                }
            }
        }
    }

    /**
     * Fills the given entry, or a fresh one when null, so the same code serves new tables and
     * tables being extended in place. needSaveTable and expand are true unless the attribute is
     * exactly "false", while analyarap is true only for "true" and the negative flag only for
     * direction "-".
     */
    private PjmTableDto parseTableDto(PjmTableDto tableDto, final Node node, final String moduleName, final String tableName, final PjmStaticVar.TreeConfig.TreeType type) {
        if (tableDto == null) {
            tableDto = new PjmTableDto();
        }
        tableDto.setModuleName(moduleName);
        tableDto.setTableName(tableName);
        tableDto.setNeedSaveTable(!this.getAttributeValue(node, "needSaveTable").equals("false"));
        tableDto.setIsExpand(!this.getAttributeValue(node, "expand").equals("false"));
        tableDto.setAmtField(this.getAttributeValue(node, "amtfield"));
        tableDto.setType(type);
        tableDto.setIsNegatvie(this.getAttributeValue(node, "direction").equals("-"));
        tableDto.setNeedanalyarap(this.getAttributeValue(node, "analyarap").equals("true"));
        return tableDto;
    }

    private void processModule(final String app, final Element elem) throws XmlProcessException {
        final String moduleName = this.getAttributeValue(elem, "name");
        // A null result means the module has not been defined before.
        PjmModuleDto dto = PjmUtil.getPjModuleDto(moduleName);

        boolean isNew = false;
        if (dto == null) {
            dto = new PjmModuleDto(moduleName);
            isNew = true;
        } else if (!ConvertLib.toBoolean(this.getAttributeValue(elem, "extend"))) {
            throw new XmlProcessException("Exited pjmModule", "moduleName (" + moduleName + ")");
        }

        // When extending, only attributes present on the element overwrite stored values; a new
        // module reads every attribute.
        if (isNew || this.containAttribute(elem, "needbs")) {
            dto.setNeedbs(this.getAttributeValue(elem, "needbs").equals("true"));
        }
        if (isNew || this.containAttribute(elem, "overBudgetCheckHandler")) {
            String overBudgetCheckHandler = this.getAttributeValue(elem, "overBudgetCheckHandler");
            // A blank handler name, checked after trimming, falls back to the PjmOverBudgetChecker
            // class.
            if (StringLib.isEmpty(overBudgetCheckHandler.trim())) {
                overBudgetCheckHandler = "com.zaldator.erp.pjm.ejb.checker.bsrule.PjmOverBudgetChecker";
            }
            dto.setOverBudgetCheckhandler(overBudgetCheckHandler);
        }

        List<PjmTableDto> tableDtos = null;
        // With no tables yet, every table element is parsed; type "cost" gives Cost and any other
        // value gives Price.
        if (!SHOUtil.hasData(dto.getTableNames())) {

            tableDtos = new ArrayList<>();
            final NodeList tableNodeList = elem.getElementsByTagName("table");
            for (int i = 0; i < tableNodeList.getLength(); ++i) {
                final Node node = tableNodeList.item(i);
                final PjmTableDto tableDto = this.parseTableDto(null, node, moduleName,
                        this.getAttributeValue(node, "name"),
                        this.getAttributeValue(node, "type").equals("cost") ? PjmStaticVar.TreeConfig.TreeType.Cost
                                : PjmStaticVar.TreeConfig.TreeType.Price);
                tableDtos.add(tableDto);
            }
        } else {
            // The existing list is reused, so new tables are appended to the descriptor's own
            // list.
            tableDtos = dto.getTableNames();

            // map <tableName-type>-pjmTableDto

            final Map<String, PjmTableDto> tableDtosMap = tableDtos.stream()
                    .collect(Collectors.toMap(val -> val.getTableName() + "-_-" + val.getType().getTypeStr(), val -> val));

            final NodeList tableNodeList = elem.getElementsByTagName("table");
            for (int i = 0; i < tableNodeList.getLength(); ++i) {
                PjmTableDto tableDto = null;
                final Node node = tableNodeList.item(i);
                final String name = this.getAttributeValue(node, "name");
                final String type = this.getAttributeValue(node, "type");
                final String extend = this.getAttributeValue(node, "extend");
                // Keys join name and type with "-_-", so name "bud" and type "cost" give
                // "bud-_-cost"; one name may appear once per type.
                if (tableDtosMap.containsKey(name + "-_-" + type)) {
                    // A matching table without extend="true" is reported through SHOUtil.error and
                    // skipped. With extend it is updated in place and tableDto stays null, so the
                    // entry is not added a second time.
                    if (!ConvertLib.toBoolean(extend)) {
                        SHOUtil.error("cannot override existed table");
                        continue;
                    } else
                        this.parseTableDto(tableDtosMap.get(name + "-_-" + type), node, moduleName,
                                name,
                                PjmStaticVar.TreeConfig.TreeType.getType(type));
                } else
                    tableDto = this.parseTableDto(null, node, moduleName,
                            name,
                            PjmStaticVar.TreeConfig.TreeType.getType(type));

                // Only tables that were not already in the list are appended.
                if (tableDto != null)
                    tableDtos.add(tableDto);

            }
        }

        // A module left with no tables is not cached and throws instead.
        if (tableDtos != null && tableDtos.size() > 0) {
            dto.setTableNames(tableDtos);
            CawCache.putObject("pjm_pjmModule", moduleName, dto);
        } else {
            throw new XmlProcessException("Error pjmModule", "pjmModule (" + dto.getModuleName() + ") should have one table at least;");
        }
        // When the attribute is empty, the first table's name is used, so tables "a" then "b" give
        // "a". The list cannot be empty here because that case threw above.
        if (isNew || this.containAttribute(elem, "overBudgetCheckTable")) {
            String overBudgetCheckTable = this.getAttributeValue(elem, "overBudgetCheckTable");
            if (StringLib.isEmpty(overBudgetCheckTable)) {
                overBudgetCheckTable = tableDtos.get(0).getTableName();
            }
            dto.setOverBudgetCheckTable(overBudgetCheckTable);
        }
    }

}
