/*
 * Builds per-module vendor-score settings from venScore.xml documents and publishes each as an
 * option-list pattern. For each document, process first collects top-level score definitions into
 * a shared name-to-VenScore map, then walks module elements, whose nested score elements choose
 * which defined scores the module uses and may set their rendered flag. Module settings live in
 * the trdg_venScore cache keyed by module name, so several documents add to the same module. After
 * all documents, processScorePattern writes one OptionsPattern per cached module into
 * patternCache.
 */
package com.zaldator.erp.trdg.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.trdg.share.meta.venscore.ModuleScore;
import com.zaldator.erp.trdg.share.meta.venscore.VenScore;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(
    namespace = "http://www.zaldator.com/erp/venScore",
    path = "/META-INF/venScore.xml",
    xsdPath = "/META-INF/venScore.xsd")
public class VenScoreProcessor extends XmlBaseProcessor implements ConfigProcessor{
  @Override
  public void process(ServletContext sc, List<DocumentInfo> docs) {
    if (!CawCache.isCacheExist("trdg_venScore")) {
      CawCache.addSelfPopulatingCache(
          "trdg_venScore", 1000, 0, false, new CawCacheEntryFactory());
    }

    // Shared across documents, so a module can reference a score defined in an earlier document,
    // but not one defined only in a later document.
    Map<String, VenScore> scoresMap = new HashMap<>();

    for (DocumentInfo documentInfo : docs) {
      if (documentInfo.getSourceURI().getPath().endsWith("venScore.xml")) {
        Document doc = documentInfo.getDocument();
        NodeList tableNode = doc.getElementsByTagName("score");
        for (int i = 0; i < tableNode.getLength(); i++) {
          Node node = tableNode.item(i);
          // Score elements nested in a module are references, not definitions; processModule
          // handles them.
          if (isInModule(node)) {
            continue;
          }
          try {
            processScore((Element) node, scoresMap);
          } catch (XmlProcessException e) {
            CawLog.logException(e);
          }
        } // end of for loop for score node

        tableNode = doc.getElementsByTagName("module");
        for (int i = 0; i < tableNode.getLength(); i++) {
          Node node = tableNode.item(i);
          try {
            processModule((Element) node, scoresMap);
          } catch (XmlProcessException e) {
            CawLog.logException(e);
          }
        } // end of for loop for module node
      } // end of if block for valid xml path
    } // end of doc traverse
    processScorePattern();
  }


  /**
   * Checks every ancestor, not only the direct parent, so a score at any depth under a module
   * counts as nested.
   */
  private static boolean isInModule(Node node) {
    for (Node p = node.getParentNode(); p != null; p = p.getParentNode()) {
      if ("module".equals(p.getNodeName())) {
        return true;
      }
    }
    return false;
  }

  private void processScore(Element elem, Map<String, VenScore> scoresMap)
          throws XmlProcessException {
    String scoreName = getAttributeValue(elem, "name");
    // The first definition of a name wins; later definitions with the same name are ignored, not
    // merged.
    if (!scoresMap.containsKey(scoreName)) {
      VenScore score = new VenScore();
      score.setName(scoreName);
      score.setMess(getAttributeValue(elem, "mess"));
      score.setEjbClass(getAttributeValue(elem, "ejbClass"));
      score.setEjbMethod(getAttributeValue(elem, "ejbMethod"));
      scoresMap.put(scoreName, score);
    }
  }

  private void processModule(Element elem, Map<String, VenScore> scoresMap)
          throws XmlProcessException {
    String moduleName = getAttributeValue(elem, "name");

    // Modules that CawGlobal does not return are skipped without a log entry, and no cache entry
    // is made for them.
    if (CawGlobal.getModule(moduleName) == null) {
      return;
    }

    // Starting from the cached setting lets a module element in a later document add scores or
    // change defValue for the same module.
    ModuleScore moduleSetting =
        (ModuleScore) CawCache.getObject("trdg_venScore", moduleName);
    if (moduleSetting == null) {
      moduleSetting = new ModuleScore();
    }

    if (containAttribute(elem, "defValue")) {
      moduleSetting.setDefValue(getAttributeValue(elem, "defValue"));
    }

    NodeList paramNodeList = elem.getElementsByTagName("score");
    for (int i = 0; i < paramNodeList.getLength(); i++) {
      Node paramNode = paramNodeList.item(i);
      String scoreName = getAttributeValue(paramNode, "name");
      // A reference to a score name with no top-level definition is ignored.
      if (scoresMap.containsKey(scoreName)) {
        VenScore score = new VenScore();
        // A score already in the module keeps its earlier fields and can only have rendered
        // changed; a new one copies mess, ejbClass and ejbMethod from the definition.
        if (moduleSetting.containsKey(scoreName)) {
          score = moduleSetting.getScoresMap().get(scoreName);
        } else {
          score.setName(scoreName);
          score.setMess(scoresMap.get(scoreName).getMess());
          score.setEjbClass(scoresMap.get(scoreName).getEjbClass());
          score.setEjbMethod(scoresMap.get(scoreName).getEjbMethod());
        }

        if (containAttribute(paramNode, "rendered")) {
          score.setRendered(getAttributeValue(paramNode, "rendered"));
        }

        moduleSetting.addScore(score);
      }
    }
    CawCache.putObject("trdg_venScore", moduleName, moduleSetting);
  }

  private void processScorePattern() {
    // Every key in the cache is processed, including modules cached before this call.
    List<String> keys = CawCache.getCache("trdg_venScore").getKeys();

    for (String moduleName: keys) {
      OptionsPattern pattern = new OptionsPattern();

      // For a module named sales the pattern code is sales_venScore.
      pattern.setCode(moduleName + "_venScore");
      pattern.setType("options");
      pattern.setValueClass("String");

      List<OptionItem> items = new ArrayList<>();

      ModuleScore moduleSetting = (ModuleScore) CawCache.getObject("trdg_venScore", moduleName);
      for (String scoreName: moduleSetting.getScoresMap().keySet()) {
        // If no defValue was configured, the first score name this iteration yields becomes the
        // default; for the remaining names the check then fails.
        if (StringLib.isEmpty(moduleSetting.getDefValue())) {
          moduleSetting.setDefValue(scoreName);
        }
        VenScore score = moduleSetting.getScoresMap().get(scoreName);
        OptionItem item = new OptionItem();
        item.setValue(score.getName());
        item.setLabel(score.getMess());
        items.add(item);
      }

      pattern.setItems(items);

      CawCache.putObject("patternCache", pattern.getCode(), pattern);
    }
  }
}
