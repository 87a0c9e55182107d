/*
 * Prints the selected records of a view through two web-service calls, then drives the browser
 * with script callbacks. printPdf builds an IreportParam from the provider's report setting and
 * picks the output file type from the action. For PDF output it asks printSetting/isDirectPrint
 * whether to send the file straight to the printer, then posts the request to jrPrint/printPdf.
 * The returned file names go into a session map keyed by the file directory, and the browser
 * receives a single "all" entry through a PDF viewer, a direct-print script or a download script.
 * getAction turns an action name into the ModuleAction that printPdf switches on.
 */
package com.zaldator.erp.core.bean.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.dto.PrintCountType;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.WsLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.PrintUtil;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.core.share.util.ireport.JRFileType;
import com.zaldator.core.share.util.ireport.PrintLib;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.erp.core.bean.view.MacModuleBeanDelegate;
import com.zaldator.erp.core.bean.view.MacViewBeanDelegate;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.WebUtil;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;

public class MacPrintUtil {

	/**
	 * Returns the raw jrPrint response whether or not it succeeded. ids must not be empty on the
	 * PDF path, because its first element is read without a check.
	 */
	public static HttpResponse printPdf(String providerCode, String reportCode, ReportBaseDto reportJrDto, MacViewBeanDelegate delegate, Set<Long> ids, ModuleAction action) {
		long beId = reportJrDto.getBeId();

		// The delegate's stored variables are the fallback; a module bean delegate supplies its
		// own module and menu code instead.
		String module = ConvertLib.toString(delegate.getVariable("module"));
		String menuCode = ConvertLib.toString(delegate.getVariable("menuCode"));
		if (delegate instanceof MacModuleBeanDelegate) {
			module = ((MacModuleBeanDelegate) delegate).getModule();
			menuCode = ((MacModuleBeanDelegate) delegate).getMenuCode();
		}

		// providerCode must resolve to a report, because the result is used without a null check.
		CawReport defaultReport = CawGlobal.getReportByProviderCode(providerCode);
		String reportDtoName = defaultReport.getReportDto();
		UserDto user = WebUtil.getCurrentUserInfo();
		IreportParam reportDto = PrintUtil.initReportDtoBySettingInfoJSON(reportDtoName, reportJrDto, reportCode);
		// When the saved print settings name no report, the provider's default report code is
		// used.
		if (StringLib.isEmpty(reportDto.getReportCode())) {
			reportDto.setReportCode(defaultReport.getCode());
		}

		// A fresh key on each call keeps the progress of concurrent prints apart.
		String progressKey = "progressKey" + StringLib.genUqKey();
		reportDto.setProgressKey(progressKey);
		reportDto.setLangCode(user.getLang());
		reportDto.addIdSet("main", ids);

		// A null action, or any action type other than the three listed, produces PDF.
		if (action != null) {
			switch (action.getActionType()) {
				case printAsHtml:
					reportDto.setFileType(JRFileType.html);
					break;
				case printAsRtf:
					reportDto.setFileType(JRFileType.rtf);
					break;
				case printAsExcel:
					reportDto.setFileType(JRFileType.xlsx);
					break;
				default:
					reportDto.setFileType(JRFileType.pdf);
					break;
			}
		} else {
			reportDto.setFileType(JRFileType.pdf);
		}

		// Only PDF output asks about direct printing; if that request fails, directPrint stays
		// false.
		boolean directPrint = false;
		if (JRFileType.pdf.equals(reportDto.getFileType())) {
			RestfulWs param = WsFactory.createWS("printSetting/isDirectPrint", WsType.get);
			param.addQueryParam("beId", String.valueOf(reportDto.getBeId()));
			param.addQueryParam("menuCode", menuCode);
			param.addQueryParam("provider", providerCode);
			HttpResponse response = param.sendRequest();
			if (WsLib.isResponseOK(response)) {
				directPrint = ConvertLib.toBoolean(WsLib.resolveResponse(response));
			}
		}

		RestfulWs ws = WsFactory.createWS("jrPrint/printPdf", WsType.post);
		ws.addQueryParam("paramDto", JSON.toJSONString(reportDto));
		ws.addQueryParam("dtoClass", reportDtoName);
		ws.addQueryParam("menuCode", menuCode);
		// The direct-print flag is passed as skipLog, so a direct print skips the service's own
		// logging; counting and logging happen further down instead.
		ws.addQueryParam("skipLog", ConvertLib.toString(Boolean.valueOf(directPrint)));
		HttpResponse response = ws.sendRequest();

		if (WsFactory.isResponseOK(response)) {
			String fileType = reportDto.getFileType().toString();
			FacesUtil.getAssistant().addCallbackParam("fileType", fileType.toString());
			JSONObject jsObject = JSONObject.parseObject(WsFactory.resolveResponse(response));
			JSONArray paths = jsObject.getJSONArray("fileNames");

			// For PDF, preview takes the value of the last entry read, because each entry
			// overwrites it; for other types it stays false.
			boolean preview = false;
			Map<Long, String> fileNameMap = new LinkedHashMap<>();
			// The map is put into the session before it is filled, and later writes still show
			// there because the same map is stored. LinkedHashMap keeps the order the server
			// returned.
			FacesUtil.getSessionMap(FacesUtil.getContext()).put(jsObject.getString("fileDir"), fileNameMap);
			for (int i = 0; i < paths.size(); i++) {

				JSONObject jsonObject = paths.getJSONObject(i);
				String fileName = jsonObject.getString("fileName");
				if (JRFileType.pdf.equals(reportDto.getFileType())) {
					preview = jsonObject.getBooleanValue("preview");
				}
				// A numeric id is read directly. A string id is parsed as JSON array text, so
				// "[42]" gives 42; a parse failure is printed and the id stays 0. Entries that
				// resolve to the same id overwrite one another.
				long id = 0L;
				Object obj = jsonObject.get("id");
				if (obj != null) {
					if (obj instanceof Long || obj instanceof Integer) {
						id = jsonObject.getLongValue("id");
					} else if (obj instanceof String) {
						try {
							id = ConvertLib.toLong(jsonObject.getJSONArray("id").get(0));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// For example, fileName "A01" with type pdf and preview true is stored as
				// "previewA01.pdf".
				if (preview) {
					fileNameMap.put(id, "preview" + fileName + "." + fileType);
				} else {
					fileNameMap.put(id, fileName + "." + fileType);
				}
			}

			// The per-record list is replaced with one entry, {"preview":…, "fileName":"all",
			// "id":1}, and the client gets that entry instead of the individual files.
			paths.clear();
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("preview", preview);
			jsonObject.put("fileName", "all");
			jsonObject.put("id", 1L);
			paths.add(jsonObject);

			if (JRFileType.pdf.equals(reportDto.getFileType())) {
				JSONObject ob = new JSONObject();
				ob.put("beId", reportDto.getBeId());
				ob.put("module", module);
				ob.put("providerCode", providerCode);
				ob.put("fileName", paths.toJSONString());
				ob.put("lang", reportDto.getLangCode());
				ob.put("fileDir", jsObject.getString("fileDir"));
				ob.put("fileType", reportDto.getFileType().toString());
				ob.put("columnName", CawGlobal.getMess("fileList"));
				ob.put("allFile", CawGlobal.getMess("allFile"));
				ob.put("menuCode", menuCode);
				// The payload carries only the first id of the set; which id comes first depends
				// on the Set implementation passed in.
				ob.put("id", ids.toArray()[0]);

				if (directPrint) {
					PrintCountType countType = PrintLib.getPrintCountSetting(reportDto.getBeId(), menuCode, providerCode);
					// If this returns any ids, nothing is printed, and the codes of those records
					// are shown in a message instead.
					Set<Long> fullCountIds = PrintLib.checkPrintCount(ids, reportDto.getBeId(), menuCode, providerCode, countType);
					if (fullCountIds.size() > 0) {
						StringBuilder codeSb = new StringBuilder();
						// The cache is filled for all flagged ids at once before each dto is read;
						// ids with no dto are left out of the joined list, e.g. "A01; A02".
						StLookupLib.fillCacheDto(module, fullCountIds);
						boolean first = true;
						for (Long id : fullCountIds) {
							StLookupDto dto = StLookupLib.getDto(module, id);
							if (dto == null) {
								continue;
							}
							if (first) {
								first = false;
							} else {
								codeSb.append("; ");
							}
							codeSb.append(dto.getCode());
						}
						WebUtil.showMessageInfo(response, null, CawGlobal.getMess("outstripSetting") + ": " + codeSb.toString());

					} else {
						// paths now holds only the "all" entry, so this normally yields
						// ["all.pdf"].
						JSONArray fileNames = new JSONArray();
						for (int i = 0; i < paths.size(); i++) {
							if (!StringLib.isEmpty(paths.getJSONObject(i).getString("fileName"))) {
								fileNames.add(paths.getJSONObject(i).getString("fileName") + ".pdf");
							}
						}
						JSONObject jsonParam = new JSONObject();
						jsonParam.put("fileName", fileNames);
						jsonParam.put("dir", jsObject.getString("fileDir"));

						// The script does nothing on pages that do not define myFrame.
						FacesUtil.getAssistant().execute("if(myFrame){myFrame._directPrint(" + jsonParam.toJSONString() + ");}");

						// The print count and log are recorded after the script is queued. A
						// failure here is printed, not rethrown, so the print still goes ahead.
						try {
							Module moduleSetting = CawGlobal.getModule(module);
							PrintLib.addPrintCount(ids, moduleSetting);
							PrintLib.insterPrintInfo(ids, beId, "print.clickPrint", menuCode, module, moduleSetting.getMainTable(), providerCode, 0L);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					// Calls that carry an action open the viewer through printSetting; calls
					// without one go through the page's myFrame.
					if (action != null) {
						FacesAssistant.getCurrentInstance().execute("printSetting.openPDfViewer(" + ob.toJSONString() + ");");
					} else {
						FacesAssistant.getCurrentInstance().execute("if(myFrame){myFrame.openPDfViewer(" + ob.toJSONString() + ");}");
					}
				}
			} else {
				// Non-PDF output skips direct print and the viewer and is offered as a download.
				JSONObject ob = new JSONObject();
				ob.put("fileName", paths.toJSONString());
				ob.put("fileDir", jsObject.getString("fileDir"));
				ob.put("fileType", fileType.toString());
				FacesAssistant.getCurrentInstance().execute("printSetting.downloadPrintFile(" + ob.toJSONString() + ");");
			}
		} else {
			WebUtil.showMessageInfo(response, null, "printFail");
		}
		return response;
	}

	/**
	 * Any name other than the three listed, including "print", maps to print, which printPdf
	 * renders as PDF. actionName must not be null.
	 */
	public static ModuleAction getAction(String actionName) {
		ModuleAction.ActionType type = actionName.equals("printAsExcel")
				? ModuleAction.ActionType.printAsExcel
				: actionName.equals("printAsHtml")
				? ModuleAction.ActionType.printAsHtml
				: actionName.equals("printAsRtf")
				? ModuleAction.ActionType.printAsRtf
				: ModuleAction.ActionType.print;

		return new ModuleAction(type, null);
	}
}
