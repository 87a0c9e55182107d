/*
 * Loads each flow element of the bsFlowAcc.xml documents into the ac_bsFlowAcc cache, keyed by the
 * flow's module attribute. Each flow holds invoice, deposit and deposit-utilised items, and each
 * accepted item is registered as a source with BsFlowAccLib. process makes sure the cache exists,
 * sends every flow element through processFlow and gathers the module names of the flows that came
 * back without error. Only after all documents are read does processSourceTypePattern build option
 * patterns from the cached flows, so items added by later extending elements are included. It then
 * points data-dictionary column defaults at those patterns and at fixed pattern codes.
 */
package com.zaldator.erp.ac.share.server;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.cache.CawCacheEntryFactory;
import com.zaldator.core.server.config.ConfigProcessor;
import com.zaldator.core.server.config.DocumentInfo;
import com.zaldator.core.server.config.XmlBaseProcessor;
import com.zaldator.core.share.annotation.CawXmlProcessor;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pattern.OptionItem;
import com.zaldator.core.share.meta.pattern.OptionsPattern;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.server.XmlProcessException;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAcc;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccDepUtilised;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccDeposit;
import com.zaldator.erp.ac.share.meta.bsflowacc.BsFlowAccInvoice;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@CawXmlProcessor(namespace = "http://www.zaldator.com/ac/bsFlowAcc", path = "/META-INF/bsFlowAcc.xml", xsdPath = "/META-INF/bsFlowAcc.xsd")
public class BsFlowAccProcessor extends XmlBaseProcessor implements ConfigProcessor{

	@Override
	public void process(ServletContext sc, List<DocumentInfo> docs) {

		// The cache is created only when absent. If process runs again, flows already cached count
		// as duplicates unless their element sets extend.
		if (!CawCache.isCacheExist("ac_bsFlowAcc"))
			CawCache.addSelfPopulatingCache("ac_bsFlowAcc", 1000, 0, false, new CawCacheEntryFactory());
		// A module enters this set only when processFlow returns without throwing. Flows that fail
		// get no patterns from that element.
		Set<String> moduleSet = new HashSet<String>();
		for(DocumentInfo documentInfo : docs) {

			// Documents in docs whose path does not end in bsFlowAcc.xml are skipped.
			if (documentInfo.getSourceURI().getPath().endsWith("bsFlowAcc.xml")) {

				Document doc = documentInfo.getDocument();
				NodeList tableNode = doc.getElementsByTagName("flow");

				for (int i = 0; i < tableNode.getLength(); i++) {

					Node node = tableNode.item(i);
					// Failures are logged per flow element, so one bad element does not stop the
					// rest of the elements or documents.
					try {
						BsFlowAcc beFlowAcc =  processFlow((Element) node);
						if(beFlowAcc != null && !moduleSet.contains(beFlowAcc.getModule())) {
							moduleSet.add(beFlowAcc.getModule());
						}
					} catch (XmlProcessException e) {
						CawLog.logException(e);
					}
				}
			}
		}

		processSourceTypePattern(moduleSet);
	}

	/**
	 * Reuses the cached flow for the module when extend is true, keeping its tables and items, or
	 * builds a new flow from the element's attributes. It then validates and adds every invoice,
	 * deposit and depUtilised child. The first duplicate or unknown module throws, and the flow is
	 * then not written back to the cache by this call.
	 */
	private BsFlowAcc processFlow(Element elem) throws XmlProcessException {

		String moduleName = getAttributeValue(elem, "module");

		BsFlowAcc flow = (BsFlowAcc) CawCache.getObject("ac_bsFlowAcc", moduleName);
		if (flow == null) {

			flow = new BsFlowAcc();
			flow.setModule(getAttributeValue(elem, "module"));
			flow.setPosting(ConvertLib.toBoolean(getAttributeValue(elem, "hasPosting")));
			flow.setInvoiceTable(getAttributeValue(elem, "invoiceTable"));
			flow.setDepositTable(getAttributeValue(elem, "depositTable"));
			flow.setDepUtilisedTable(getAttributeValue(elem, "depUtilisedTable"));
		} else if(!ConvertLib.toBoolean(getAttributeValue(elem, "extend"))){

			// A second element for a module already cached is rejected unless its extend attribute
			// converts to true.
			throw new XmlProcessException("Duplicate Flow", "flow (" + flow.getModule() + ")");
		}

		// getElementsByTagName searches all descendants, not only direct children, so nested
		// invoice elements are picked up too.
		NodeList invoiceNodeList = elem.getElementsByTagName("invoice");

		for (int i = 0; i < invoiceNodeList.getLength(); i++) {

			Node node = invoiceNodeList.item(i);


			String itemName = getAttributeValue(node, "module");
			Module module = CawGlobal.getModule(itemName);

			// An item is accepted only when CawGlobal knows its module and the flow has no invoice
			// under that name yet. For example, a second invoice with module X in the same flow,
			// or in an extending flow, throws Duplicate invoice.
			if (!flow.getInvoiceList().containsKey(itemName) && module != null) {

				BsFlowAccInvoice invoiceItem = new BsFlowAccInvoice();
				invoiceItem.setModule(itemName);
				invoiceItem.setMess(getAttributeValue(node, "mess"));
				invoiceItem.setAIType(getAttributeValue(node, "AIType"));
				invoiceItem.setLookupType(getAttributeValue(node, "lookupType"));
				invoiceItem.setLedger(getAttributeValue(node,"ledger"));
				invoiceItem.setSkipCommonUdfUpdateSetting(ConvertLib.toBoolean(getAttributeValue(node, "skipCommonUdfUpdateSetting", "false")));

				flow.addInvoice(invoiceItem);

				BsFlowAccLib.addSource(moduleName, itemName);
			} else {

				if (flow.getInvoiceList().containsKey(itemName)) {

					throw new XmlProcessException("Duplicate invoice", "flow (" + flow.getModule() + ") invoice ("
							+ itemName + ")");
				} else {

					throw new XmlProcessException("Module does not exist ", "flow (" + flow.getModule() + ") module ("
							+ itemName + ")");
				}
			}
		}

		NodeList depositNodeList = elem.getElementsByTagName("deposit");

		for (int i = 0; i < depositNodeList.getLength(); i++) {

			Node node = depositNodeList.item(i);

			String itemName = getAttributeValue(node, "module");
			Module module = CawGlobal.getModule(itemName);

			// The module name "--" skips both the module lookup and the duplicate check, so it is
			// accepted even though no such module exists.
			if (((itemName.equals("--")) || (!flow.getDepositList().containsKey(itemName) && module != null))) {

				BsFlowAccDeposit depositItem = new BsFlowAccDeposit();
				depositItem.setModule(itemName);
				depositItem.setMess(getAttributeValue(node, "mess"));
				depositItem.setAIType(getAttributeValue(node, "AIType"));
				depositItem.setLookupType(getAttributeValue(node, "lookupType"));
				depositItem.setLedger(getAttributeValue(node,"ledger"));
				depositItem.setSkipCommonUdfUpdateSetting(ConvertLib.toBoolean(getAttributeValue(node, "skipCommonUdfUpdateSetting", "false")));

				flow.addDeposit(depositItem);

				BsFlowAccLib.addSource(moduleName, itemName);
			} else {

				if (flow.getDepositList().containsKey(itemName)) {

					throw new XmlProcessException("Duplicate deposit", "flow (" + flow.getModule() + ") deposit ("
							+ itemName + ")");
				} else {

					throw new XmlProcessException("Module does not exist ", "flow (" + flow.getModule() + ") module ("
							+ itemName + ")");
				}
			}
		}

		NodeList depUtilisedNodeList = elem.getElementsByTagName("depUtilised");

		for (int i = 0; i < depUtilisedNodeList.getLength(); i++) {

			Node node = depUtilisedNodeList.item(i);

			String itemName = getAttributeValue(node, "module");
			Module module = CawGlobal.getModule(itemName);

			// Uses the same rules as invoices, with no "--" exception. It is registered through
			// addDepUtilisedSource rather than addSource.
			if (!flow.getDepUtilisedList().containsKey(itemName) && module != null) {

				BsFlowAccDepUtilised depUtilisedItem = new BsFlowAccDepUtilised();
				depUtilisedItem.setModule(itemName);
				depUtilisedItem.setMess(getAttributeValue(node, "mess"));
				depUtilisedItem.setAIType(getAttributeValue(node, "AIType"));
				depUtilisedItem.setLookupType(getAttributeValue(node, "lookupType"));
				depUtilisedItem.setLedger(getAttributeValue(node, "ledger"));
				depUtilisedItem.setSkipCommonUdfUpdateSetting(ConvertLib.toBoolean(getAttributeValue(node, "skipCommonUdfUpdateSetting", "false")));

				flow.addDepositUtilised(depUtilisedItem);

				BsFlowAccLib.addDepUtilisedSource(moduleName, itemName);
			}  else {
				if (flow.getDepUtilisedList().containsKey(itemName)) {
					throw new XmlProcessException("Duplicate deposit utilise",
							"flow (" + flow.getModule() + ") deposit (" + itemName + ")");
				} else {
					throw new XmlProcessException("Module does not exist ",
							"flow (" + flow.getModule() + ") module (" + itemName + ")");
				}
			}
		}

		// The flow, new or extended, is stored only after every child item was accepted.
		CawCache.putObject("ac_bsFlowAcc", moduleName, flow);

		return flow;
	}

	/**
	 * For each module, builds three option patterns. DepoSource has a blank entry followed by the
	 * deposits, InvSource has the invoices, and AllInvDepoSource has the deposits then the
	 * invoices with no blank entry. The deposit and invoice patterns are always cached. The
	 * combined one is cached only when a footer column takes it as its default. The fixed tables
	 * after the loop are updated even when moduleSet is empty.
	 */
	private void processSourceTypePattern (Set<String> moduleSet) {

		// set pattern
		for(String moduleName : moduleSet) {
			// Relies on the entry that processFlow stored for this module.
			BsFlowAcc flow = (BsFlowAcc) CawCache.getObject("ac_bsFlowAcc", moduleName);
	    	OptionsPattern allPattern = new OptionsPattern();
	    	// For a module named "ar", the codes are ac_arAllInvDepoSource, ac_arDepoSource and
	    	// ac_arInvSource.
	    	allPattern.setCode("ac_"+moduleName+"AllInvDepoSource");
	        allPattern.setType("options");
	        allPattern.setValueClass("String");

			OptionsPattern depoPattern = new OptionsPattern();
			depoPattern.setCode("ac_"+moduleName+"DepoSource");
			depoPattern.setType("options");
			depoPattern.setValueClass("String");

			List<OptionItem> allItems = new ArrayList<OptionItem>();
	        List<OptionItem> depoItems = new ArrayList<OptionItem>();

	        // This empty-value item heads only the deposit list, giving a "no source" choice
	        // there.
	        OptionItem emptyItem = new OptionItem();
	        emptyItem.setValue("");
	        emptyItem.setLabel("ce01_core.noSource");

	        depoItems.add(emptyItem);
	        // Item order follows the key iteration order of the map that getDepositList returns.
	        for(String sourceType: flow.getDepositList().keySet()) {
	        	BsFlowAccDeposit flowItem = flow.getDepositList().get(sourceType);
	        	OptionItem item = new OptionItem();
	        	item.setValue(flowItem.getModule());
	        	item.setLabel(flowItem.getMess());

	        	depoItems.add(item);
	        	// The same OptionItem instance goes into both the deposit list and the combined
	        	// list.
	        	allItems.add(item);
	        }

	        depoPattern.setItems(depoItems);

	        CawCache.putObject("patternCache", depoPattern.getCode(), depoPattern);
	        //end of set depoPattern


	        OptionsPattern invPattern = new OptionsPattern();
	        invPattern.setCode("ac_"+moduleName+"InvSource");
	        invPattern.setType("options");
	        invPattern.setValueClass("String");

	        List<OptionItem> invItems = new ArrayList<OptionItem>();
	        for(String sourceType: flow.getInvoiceList().keySet()) {
	        	BsFlowAccInvoice flowItem = flow.getInvoiceList().get(sourceType);
	        	OptionItem item = new OptionItem();
	        	item.setValue(flowItem.getModule());
	        	item.setLabel(flowItem.getMess());

	        	invItems.add(item);
	        	allItems.add(item);
	        }

	        invPattern.setItems(invItems);

	        CawCache.putObject("patternCache", invPattern.getCode(), invPattern);
	      //end of set invPattern


	        allPattern.setItems(allItems);

			// Module params name data-dictionary tables whose columns get a default pattern.
			Module module = CawGlobal.getModule(moduleName);
			if(module != null) {
				// The combined pattern is set as the default of the footer's sTranType column and
				// cached only here. Without this param, table or column, it is built but never
				// stored.
				if(module.getParam().containsKey("invDepoSetFooter")) {
					DdTable mainFooter = CawGlobal.getDDTable(ConvertLib.toString(module.getParam().get("invDepoSetFooter")));
					if(mainFooter != null && mainFooter.getColumn().containsKey("sTranType")) {
						DdColumn ddc = mainFooter.getColumn().get("sTranType");
						ddc.setDefPattern(allPattern.getCode());

						CawCache.putObject("patternCache", allPattern.getCode(), allPattern);
					}
				}

				// The deposit footers' refType columns get fixed codes that this method does not
				// build.
				if(module.getParam().containsKey("arDepoFooter")) {
					DdTable depoFooter = CawGlobal.getDDTable(ConvertLib.toString(module.getParam().get("arDepoFooter")));
					if(depoFooter != null && depoFooter.getColumn().containsKey("refType")) {
						DdColumn ddc = depoFooter.getColumn().get("refType");
						ddc.setDefPattern("ac_drIniDepoSource");
					}
				}

				if(module.getParam().containsKey("apDepoFooter")) {
					DdTable depoFooter = CawGlobal.getDDTable(ConvertLib.toString(module.getParam().get("apDepoFooter")));
					if(depoFooter != null && depoFooter.getColumn().containsKey("refType")) {
						DdColumn ddc = depoFooter.getColumn().get("refType");
						ddc.setDefPattern("ac_dpIniDepoSource");
					}
				}
			}
		}

        // These fixed tables and codes do not depend on any flow, so they are set once after the
        // loop.
        DdTable drIni = CawGlobal.getDDTable("maindrini");
        if(drIni!= null && drIni.getColumn().containsKey("sTranType")) {
        	DdColumn ddc = drIni.getColumn().get("sTranType");
        	ddc.setDefPattern("ac_drIniDepoSource");
        }

        DdTable dpIni = CawGlobal.getDDTable("maindpini");
        if(dpIni != null && dpIni.getColumn().containsKey("sTranType")) {
        	DdColumn ddc = dpIni.getColumn().get("sTranType");
        	ddc.setDefPattern("ac_dpIniDepoSource");
        }

        DdTable arDepo = CawGlobal.getDDTable("v_ar_depo");
        if(arDepo!= null) {
            if(arDepo.getColumn().containsKey("sTranType")) {
            	DdColumn ddc = arDepo.getColumn().get("sTranType");
            	ddc.setDefPattern("ac_recRegDepoUsedTranType");
            }
            if(arDepo.getColumn().containsKey("refType")) {
            	DdColumn ddc = arDepo.getColumn().get("refType");
            	ddc.setDefPattern("ac_drIniDepoSource");
            }

        }
        DdTable apDepo = CawGlobal.getDDTable("v_ap_depo");
        if(apDepo != null) {
            if(apDepo.getColumn().containsKey("sTranType")) {
            	DdColumn ddc = apDepo.getColumn().get("sTranType");
            	ddc.setDefPattern("ac_payRegDepoUsedTranType");
            }
            if(apDepo.getColumn().containsKey("refType")) {
            	DdColumn ddc = apDepo.getColumn().get("refType");
            	ddc.setDefPattern("ac_dpIniDepoSource");
            }
        }
	}
}
