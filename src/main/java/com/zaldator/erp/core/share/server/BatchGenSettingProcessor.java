/*
 * Loads batch-generation settings from each batchGenSetting.xml document into BatchGenModule
 * objects cached in ErpXmlCache under erp_batchGenSetting, keyed by module name. processModule
 * merges one module element into the cached object, or into a new one if none is cached, so
 * several documents can add to the same module. Modules unknown to CawGlobal are skipped. After
 * all documents are read, processModuleMenu adds one navigation entry per cached module under the
 * bsFlowSetting menu, copied from the batchGenSetting menu item. It then clears the cached udfMenu
 * object and reruns UdfMenu.init.
 */
package com.zaldator.erp.core.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ClassLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.menu.UdfMenu;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.core.share.ErpXmlCache;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenModule;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenOptionField;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenShowField;
import com.zaldator.erp.core.share.meta.batchgen.BatchGenSource;
import com.zaldator.logging.CawLog;

import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/erp/batchGenSetting",
    path = "/META-INF/batchGenSetting.xml",
    xsdPath = "/META-INF/batchGenSetting.xsd")
public class BatchGenSettingProcessor extends XmlBaseProcessor implements ConfigProcessor {

  @Override
  public void process(ServletContext sc, List<DocumentInfo> docs) {
    for (DocumentInfo documentInfo : docs) {
      if (documentInfo.getSourceURI().getPath().endsWith("batchGenSetting.xml")) {
        Document doc = documentInfo.getDocument();
        NodeList tableNode = doc.getElementsByTagName("module");
        for (int i = 0; i < tableNode.getLength(); i++) {
          Node node = tableNode.item(i);
          try {
            processModule((Element) node);
          } catch (XmlProcessException e) {
            CawLog.logException(e);
          }
        }
      }
    }
    // Runs once after every document, so the cache key set already holds the modules from all of
    // them.
    processModuleMenu();
  }

  private void processModuleMenu() {
    MenuItemConfig foldMenu = CawGlobal.getNavMenu("bsFlowSetting");
    MenuItemConfig stdMenu = CawGlobal.getNavMenu("batchGenSetting");
    // Both the parent menu and the template item are needed. If either is missing, no entries are
    // added and UdfMenu is not reinitialised.
    if (foldMenu == null || stdMenu == null) return;
    Set<String> modules = ErpXmlCache.getInstance().getCacheKeySet("erp_batchGenSetting");
    // count shifts each copy's order past the template's, e.g. template order 50 gives 51, 52 and
    // so on, in the order the key set yields the names.
    int count = 1;
    for (String moduleName : modules) {
      String newCode = "batchGenSetting_" + moduleName;
      // Skips codes that already exist, so repeated runs add no duplicates; count is not raised
      // for skipped modules.
      if (CawGlobal.getNavMenu(newCode) != null) continue;
      // Falls back to the raw module name when CawGlobal has no such module.
      String moduleMess = moduleName;
      if (CawGlobal.getModule(moduleName) != null)
        moduleMess = CawGlobal.getModule(moduleName).getMess();
      // The template is copied so that changing the code, message and order does not alter the
      // batchGenSetting item itself.
      MenuItemConfig moduleMenu = ClassLib.copyObject(stdMenu);
      moduleMenu.setCode(newCode);
      moduleMenu.setMessCode("#ce01_core.batchGenSetting#(#" + moduleMess + "#)");
      moduleMenu.setOrder(moduleMenu.getOrder() + count);
      foldMenu.addChild(moduleMenu);
      CawCache.putObject("menuCache", newCode, moduleMenu);
      count++;
    }
    // The cached sysObject.udfMenu entry is dropped before UdfMenu.init runs, after all new
    // children are added.
    CawCache.getCache("sysObject").remove("sysObject.udfMenu");
    UdfMenu.init();
  }

  private void processModule(Element elem) throws XmlProcessException {
    String moduleName = getAttributeValue(elem, "name");
    Module module = CawGlobal.getModule(moduleName);
    // Elements naming a module that CawGlobal does not know are ignored without error.
    if (module == null) return;
    BatchGenModule genModule = (BatchGenModule) ErpXmlCache.getInstance().getCacheObject("erp_batchGenSetting", moduleName);
    if (genModule == null) {
      genModule = new BatchGenModule();
      genModule.setName(moduleName);
    }
    // The footer name is taken from the attribute if present, else from the cached object. If the
    // result is empty or not a table of the module, the module's mainFooter parameter is used.
    // Example: genFooterName="x" with no table x gives mainFooter.
    String genFooterName = genModule.getGenFooterName();
    if (containAttribute(elem, "genFooterName"))
      genFooterName = getAttributeValue(elem, "genFooterName");
    if (StringLib.isEmpty(genFooterName) ||
        !module.getTable().containsKey(genFooterName)) {
      genFooterName = module.getParam().get("mainFooter");
    }
    genModule.setGenFooterName(genFooterName);
    // Unlike the footer name, both listeners are overwritten on every element, even when the
    // attribute is absent.
    genModule.setViewListener(getAttributeValue(elem, "viewListener"));
    genModule.setBeanListener(getAttributeValue(elem, "beanListener"));

    // getElementsByTagName matches optionField elements at any depth below the module element.
    NodeList optionNodeList = elem.getElementsByTagName("optionField");
    for (int i = 0; i < optionNodeList.getLength(); i++) {
      Node node = optionNodeList.item(i);
      String fieldName = getAttributeValue(node, "fieldName");
      BatchGenOptionField field = genModule.getOptionField(fieldName);
      // Name, message, edit type and pattern are set only when the field is first created, so
      // later documents cannot change them. requiredCond and showCond change only when present,
      // while expired is reset on every element.
      if (field == null) {
        field = new BatchGenOptionField();
        field.setFieldName(fieldName);
        field.setFieldMess(getAttributeValue(node, "fieldMess"));
        field.setEditType(getAttributeValue(node, "editType"));
        field.setPattern(getAttributeValue(node, "pattern"));
        genModule.addOptionField(field);
      }
      if (containAttribute(node, "requiredCond"))
        field.setRequiredCond(getAttributeValue(node, "requiredCond"));
      if (containAttribute(node, "showCond"))
        field.setShowCond(getAttributeValue(node, "showCond"));
      field.setExpired(ConvertLib.toBoolean(getAttributeValue(node, "expired")));
    }

    NodeList fieldNodeList = elem.getElementsByTagName("showField");
    for (int i = 0; i < fieldNodeList.getLength(); i++) {
      Node node = fieldNodeList.item(i);
      String fieldName = getAttributeValue(node, "fieldName");
      // Show fields are matched by fieldName in the same way. editType is fixed at creation, and
      // most other attributes are changed only when they are present on the element.
      BatchGenShowField field = genModule.getField(fieldName);
      if (field == null) {
        field = new BatchGenShowField();
        field.setFieldName(fieldName);
        field.setEditType(getAttributeValue(node, "editType"));
        genModule.addField(field);
      }
      if (containAttribute(node, "fieldMess"))
        field.setFieldMess(getAttributeValue(node, "fieldMess"));
      if (containAttribute(node, "pattern"))
        field.setPattern(getAttributeValue(node, "pattern"));
      if (containAttribute(node, "fieldDependency"))
        field.setFieldDependency(getAttributeValue(node, "fieldDependency"));
      if (containAttribute(node, "fieldClass"))
        field.setFieldClass(getAttributeValue(node, "fieldClass"));
      if (containAttribute(node, "readonlyCond"))
        field.setReadonlyCond(getAttributeValue(node, "readonlyCond"));
      if (containAttribute(node, "requiredCond"))
        field.setRequiredCond(getAttributeValue(node, "requiredCond"));
      if (containAttribute(node, "showCond"))
        field.setShowCond(getAttributeValue(node, "showCond"));
      if (containAttribute(node, "showAfter"))
        field.setShowAfter(getAttributeValue(node, "showAfter"));
      if (containAttribute(node, "footerField"))
        field.setFooterField(ConvertLib.toBoolean(getAttributeValue(node, "footerField")));
      // fieldGroup is always overwritten, even when the attribute is absent.
      field.setFieldGroup(ConvertLib.toString(getAttributeValue(node, "fieldGroup")));
      if (containAttribute(node, "batchUpdate"))
        field.setBatchUpdate(ConvertLib.toBoolean(getAttributeValue(node, "batchUpdate")));
      if (containAttribute(node, "expired"))
        field.setExpired(ConvertLib.toBoolean(getAttributeValue(node, "expired")));
    }

    NodeList sourceNodeList = elem.getElementsByTagName("source");
    for (int i = 0; i < sourceNodeList.getLength(); i++) {
      Node node = sourceNodeList.item(i);
      // Sources are matched by their moduleName attribute, and viewListener and expired are
      // overwritten on every element.
      String sourceName = getAttributeValue(node, "moduleName");
      BatchGenSource source = genModule.getSource(sourceName);
      if (source == null) {
        source = new BatchGenSource();
        source.setModuleName(sourceName);
        genModule.addSource(source);
      }
      source.setViewListener(getAttributeValue(node, "viewListener"));
      source.setExpired(ConvertLib.toBoolean(getAttributeValue(node, "expired")));
    }

    // The object is stored again even if it came from the cache, so a newly created module is
    // cached too.
    ErpXmlCache.getInstance().putCache("erp_batchGenSetting", moduleName, genModule);
  }
}
