/*
 * Sends report-based mass emails described by row 1 of a mass-mail settings table. The core flow
 * finds the report from the provider code and collects transaction ids, either from a given email
 * table or from a module search. It then builds the report data set and makes one log row per
 * transaction and receiver. Preview returns those rows as JSON. Sending can print PDFs, optionally
 * merging them per group, then builds one mail per row or per address, adds mails from
 * MassMailHandler implementations, sends them and saves the rows to rootmassmaillog. getCawReport
 * adds the moduleName field that getIdSet and addAuditTrail read, so it must run first.
 */
package com.zaldator.erp.root.ejb.eao.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.ejb.eao.curd.StReadParam;
import com.zaldator.core.ejb.eao.curd.StUpdateParam;
import com.zaldator.core.ejb.email.SendMailUtil;
import com.zaldator.core.ejb.lib.TpltLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.sort.SortField;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.core.share.dto.ge.FileInfoDto;
import com.zaldator.core.share.email.EmailServerCfg;
import com.zaldator.core.share.email.IMacEmailAttachment;
import com.zaldator.core.share.email.MacEmail;
import com.zaldator.core.share.email.MacEmailSenderLocal;
import com.zaldator.core.share.emsi.ModuleSenderInfo;
import com.zaldator.core.share.lib.CawLib;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateFormatLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.PdfLib;
import com.zaldator.core.share.lib.RestFulLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.localinterface.general.FileLocal;
import com.zaldator.core.share.localinterface.modules.SearchLocal;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.pr.CawReport;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchResult;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.restful.CawJrPrintRestful;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.core.share.util.PrintUtil;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.core.share.util.ireport.JRFileType;
import com.zaldator.core.share.util.ireport.ReportBaseDto;
import com.zaldator.erp.root.share.interfaces.MassMailHandler;
import com.zaldator.erp.root.share.interfaces.local.MassMailLocal;
import com.zaldator.erp.root.share.util.RootUtil;
import com.zaldator.ir.CawJrCompany;
import com.zaldator.ir.CawJrWaterMark;
import com.zaldator.ireport.provider.CawJrProvider;
import com.zaldator.logging.CawLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.core.Response;

/**
 * Stateless bean exposed through MassMailLocal; each call works only on the tables passed in plus
 * the injected beans below.
 */
@Stateless(name = "ce01_root/MassMailEJB")
@Local(MassMailLocal.class)
public class MassMailEJB implements MassMailLocal{

	/**
	 * Runs the module search that supplies transaction ids when no email table with tranId values
	 * is given.
	 */
	@EJB
	SearchLocal searchEJB;

	/**
	 * Delivers each built MacEmail with the server configuration chosen by the mass-mail "from"
	 * value.
	 */
	@EJB
	MacEmailSenderLocal senderEJB;

	/**
	 * Supplies the empty rootmassmaillog table layout and saves the finished log rows.
	 */
	@EJB
	SqlTableCurdEAO curd;

	/**
	 * Resolves file name and stored path for the fixed attachment ids of a mass mail.
	 */
	@EJB
	FileLocal fileEJB;

	/**
	 * Used only by searchColumnList.
	 */
	@EJB
	SqlTableCurdEAO curdEAO;

	/**
	 * Sends to the receivers configured on the mass mail, generating the email table from the
	 * report's main data.
	 */
	public CheckMsg sendMail(SqlTable massmail) {
		return sendMail(massmail, false, null, null);
	}

	/**
	 * Runs the same id, report and data steps as a send but returns the generated email table as
	 * JSON, without printing PDFs or sending anything.
	 */
	public CheckMsg preview(SqlTable massmail) {
		return sendMail(massmail, true, null, null);
	}

	/**
	 * Sends using a caller-built email table; when it has rows and a tranId field, those ids
	 * decide which transactions are reported.
	 */
	public CheckMsg sendMail(SqlTable massmail, SqlTable emailTable) {
		return sendMail(massmail, false, emailTable, null);
	}
	
	/**
	 * Like the two-table variant, but also passes dyncTable on to the subject and content
	 * rendering.
	 */
	@Override
	public CheckMsg sendMail(SqlTable massmail, SqlTable emailTable, SqlTable dyncTable) {
		return sendMail(massmail, false, emailTable, dyncTable);
	}
	
	/**
	 * Shared path for preview and send: report lookup, id set, report parameters, data set, then
	 * email table. Returns null when the data set or its main data is missing, including when the
	 * provider class fails to generate data.
	 */
	private CheckMsg sendMail(SqlTable massmail, boolean preview, SqlTable emailTable, SqlTable dyncTable) {
		
		// Must run before getIdSet, because it adds the moduleName field that getIdSet reads from
		// the mass-mail row.
		CawReport defaultReport = getCawReport(massmail);
		
		if(defaultReport == null) {
			CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED, "MassMailEJB: provider is empty!");
			msg.setInfo_desc(CawGlobal.getMess("core.requiredEmpty").replace("%s", CawGlobal.getMess("provider"))); //$NON-NLS-1$
			msg.getLocators().add(new MsgLocator("rootmassmail", "provider"));
			
			return msg;
		}
		// Yields -1 or 0 as sentinel ids when nothing matches, so the report still runs but finds
		// no rows.
		Set<Long> idSet = getIdSet(massmail , emailTable);
		
		IreportParam reportDto = getReportDto(massmail, defaultReport, idSet);
		
		CawReportDataSet dataSet = getDataSet(massmail, reportDto);
		
		if( dataSet != null && dataSet.getMainData() != null && dataSet.getMainData().getData() != null ) {
			SqlTable mainData = dataSet.getMainData().getData();
			
			/*
			 * see if emailTable is passed(key is not empty)
			 * or generate
			 */
			if(emailTable==null) {
				// A generated table holds one row per receiver address and main data row.
				emailTable = getEmailTable(massmail, mainData);
			}
			
			if(preview) {
				CheckMsg msg = new CheckMsg();
				// Preview output is the whole email table as JSON, so the caller sees every
				// receiver and transaction pairing before sending.
				msg.setJsonStr(JSON.toJSONString(emailTable));
				
				return msg;
			}
			else {
				return sendMail(massmail, emailTable, defaultReport, reportDto, dataSet, dyncTable);
			}
		}
		return null;
	}

	/**
	 * Sends the prepared mails in five phases: optional PDF printing, building mails from
	 * emailTable, adding handler mails, sending, and logging. msg starts as a passing message and
	 * is replaced by each later failure, so the last failure seen is returned. Its JSON string
	 * always carries the email table with the sendResult values set here.
	 */
	private CheckMsg sendMail(SqlTable massmail,
			SqlTable emailTable, CawReport defaultReport, IreportParam reportDto,
			CawReportDataSet dataSet, SqlTable dyncTable) {

		CheckMsg msg = new CheckMsg();
		
		//store all file key and path for check later
		Map<Long, String> fileKey = new HashMap<>();
		// fileKey maps a transaction id to its attachment file name, and fileMap maps that name to
		// the full path; together they turn a tranId into a PDF path.
		Map<String, String> fileMap = new HashMap<>();
		
		// When set, every mail row needs a printed PDF for its transaction, or the row is skipped.
		boolean incPrtDoc = massmail.getBoolean(1, "incPrtDoc");

		// Merging PDFs per group happens only when pdfGroup is true and groupList is not empty.
		boolean pdfGroup = massmail.getBoolean(1, "pdfGroup");
		String groupList = massmail.getValueStr(1, "groupList");
		// pdfGroupKeyMap holds, per group key, a table of code and path for the files in that
		// group; pdfGroupPathMap maps each single PDF path to the merged file path.
		Map<String, SqlTable> pdfGroupKeyMap = new HashMap<>();
		Map<String, String> pdfGroupPathMap = new HashMap<>();

		//record mainRec for ind of dataSet use
		Map<String, List<Integer>> mainSeekInds = SqlTableLib.genSeekIndex(dataSet.getMainData().getData(), "id");

		// Any exception in printing is logged and marks msg as failed; the method goes on, and
		// with fileKey empty every row is then skipped.
		if(incPrtDoc) {
			try {

				// The print service gets the serialized report parameters, the report's dto class
				// name and its module, and answers with a JSON body listing the printed files.
				CawJrPrintRestful jrPrintEJB = JNDILocator.getInstance().lookupEJB("CawJrPrintEJB", CawJrPrintRestful.class);
				Response res = jrPrintEJB.printPdf(JSON.toJSONString(reportDto), defaultReport.getReportDto(),
						defaultReport.getModule(), true);
				// A successful answer carries the "fileNames" array and the "fileDir" folder under
				// the server's ir/reportPdf directory.
				if(RestFulLib.isResponseOK(res)) {
					JSONObject jsObject = JSONObject.parseObject(
							RestFulLib.resolveResponse(res));
					JSONArray paths = jsObject.getJSONArray("fileNames");
					String fileDir = jsObject.getString("fileDir");
					// With no printed files, the failure reason is taken in order: noApvInfo, then
					// fulCountInfo, then a generic text; no file is recorded, so no PDF mail is
					// built.
					if(paths == null || paths.isEmpty()) {
						String noApvInfo = jsObject.getString("noApvInfo");
						String fulCountInfo = jsObject.getString("fulCountInfo");
						if(!StringLib.isEmpty(noApvInfo)) {
							msg = CheckMsgLib.createMsg(CawError.FAILED, "noApvInfo:" + noApvInfo);
							msg.setInfo_desc(CawGlobal.getMess("ce01_root.reportNoData"));
						}else if(!StringLib.isEmpty(fulCountInfo)) {
							msg = CheckMsgLib.createMsg(CawError.FAILED, "fulCountInfo:" + fulCountInfo);
							msg.setInfo_desc(CawGlobal.getMess("ce01_root.reportNoData"));
						}else {
							msg = CheckMsgLib.createMsg(CawError.FAILED, "paths == null || paths.isEmpty()");
							msg.setInfo_desc(CawGlobal.getMess("ce01_root.reportNoData"));
						}
						CawLog.info("MassMailEJB PrintPdf Msg : " + JSON.toJSONString(msg));
					}
					// All printed files of this call sit in one folder; entries below add only the
					// file name.
					String pathPrefix = CawLib.getPath_Jboss()+File.separator+"ir"+File.separator+"reportPdf"+File.separator+fileDir+File.separator;
					
					if( paths != null && !paths.isEmpty()) {

						//collect pdf paths by group key
						if(pdfGroup && !groupList.isEmpty()) {
							// Entries lacking "preview" or "fileName" are ignored; a missing id
							// counts as 0 and then matches no main row.
							for(int i=0; i<paths.size(); i++) {
								JSONObject file = paths.getJSONObject(i);
								if(!file.containsKey("preview") || !file.containsKey("fileName"))
									continue;
								long tranId = 0L;
								if(file.containsKey("id")) {
									tranId = file.getLongValue("id");
								}

								// Only files of transactions in the main data are grouped; the
								// first main row with that id supplies the values for the group
								// key.
								if(!mainSeekInds.containsKey(String.valueOf(tranId)))
									continue;
								int index = mainSeekInds.get(String.valueOf(tranId)).get(0);

								// Files whose main rows give the same group key are merged into
								// one PDF.
								String groupKey = MassMailUtil.genGroupListStr(massmail,defaultReport,dataSet,index);
								
								SqlTable pdfFilePath = null;

								//SqlTable , column 1 -> order by code , create path
								if(!pdfGroupKeyMap.containsKey(groupKey)) {
									// A new group table has a code column for sort order and a
									// path column for the file location.
									pdfFilePath = new SqlTable();
									pdfFilePath.addField(new SqlTableField("code", String.class));
									pdfFilePath.addField(new SqlTableField("path", String.class));
								} else {
									pdfFilePath = pdfGroupKeyMap.get(groupKey);
								}
								pdfGroupKeyMap.put(groupKey, pdfFilePath);
								String path = "";
								// Preview files carry a "preview" prefix, so fileName "INV001"
								// gives pathPrefix + "previewINV001.pdf", otherwise pathPrefix +
								// "INV001.pdf".
								if(file.getBooleanValue("preview")) {
									path = pathPrefix+"preview"+file.getString("fileName")+".pdf";
								} else {
									path = pathPrefix+file.getString("fileName")+".pdf";
								}

								int pdfFilePathRec = pdfFilePath.addRow();
								pdfFilePath.setValue(pdfFilePathRec, "code", file.getString("fileName"));
								pdfFilePath.setValue(pdfFilePathRec, "path", path);
							}

							//merge the pdfs of each group into one file
							for(String groupKey: pdfGroupKeyMap.keySet()) {

								// Sorting by code ascending puts the group's files in file-name
								// order before merging.
								SqlTable pdfFilePath = pdfGroupKeyMap.get(groupKey);

								//sort sqlTable
								List<SortField> sortFields = new ArrayList<>();
								SortField sortField = new SortField();
								sortField.setFieldName("code");
								sortField.setAscending(true);
								sortFields.add(sortField);

								SqlTableLib.sort(sortFields, pdfFilePath);

								//get filePath 
								String filePath = pdfFilePath.getValueStr(1, "path");

								//after sort , upadte into list method
								List<String> pathList = ListLib.newList();
								// Iterating the table yields row numbers; a path already listed is
								// skipped, so each file is appended once.
								for(int pdfFilePathRec:pdfFilePath) {
									String path = pdfFilePath.getValueStr(pdfFilePathRec, "path");
									if(!pathList.contains(path))	pathList.add(path);
								}

								//refer to subString name (handle path with ".pdf" str)
								String outputFilePath = filePath.substring(0,filePath.indexOf(".pdf"))+"_group.pdf";
								// The merged file is named after the first sorted path, cut at its
								// first ".pdf": ".../INV001.pdf" becomes ".../INV001_group.pdf".
								// It uses the print password from CawLib.
								PdfLib.appendPdf(pathList, outputFilePath, CawLib.getJrPrintPwd());

								// Every member file points to the merged file, so all transactions
								// of a group share one attachment path.
								for(String path:pathList) {
									pdfGroupPathMap.put(path, outputFilePath);
								}
							}
						}

						// Records name and path for each printed file, building the same path as
						// the grouping pass so the pdfGroupPathMap lookup matches.
						for(int i=0; i<paths.size(); i++) {
							JSONObject file = paths.getJSONObject(i);
							if(!file.containsKey("preview") || !file.containsKey("fileName"))
								continue;
							String fileName = file.getString("fileName")+".pdf";
							String path = pathPrefix+fileName;
							if(file.getBooleanValue("preview"))
								path = pathPrefix+"preview"+fileName;
							
							//group path record
							if(pdfGroup && !groupList.isEmpty() && pdfGroupPathMap.containsKey(path)) {
								// In a group, both path and attachment name switch to the merged
								// file, for example "INV001_group.pdf".
								path = pdfGroupPathMap.get(path);
								fileName = path.substring(path.lastIndexOf(File.separator)+1);
							}

							// Only files with an id can be matched to a mail row through fileKey.
							if(file.containsKey("id"))
								fileKey.put(file.getLong("id"), fileName);
							
							fileMap.put(fileName, path);
						}
					}
				} else {
					// On a failed response, the first message returned by the service becomes the
					// result; without any, a generic failure is set.
					List<CheckMsg> smsgs = RestFulLib.getMsgs(res);
					if(smsgs != null && !smsgs.isEmpty()) {
						msg = smsgs.get(0);
						CawLog.info("MassMailEJB PrintPdf Msg : " + JSON.toJSONString(smsgs));
					}
					else {
						msg.setPass(false);
						msg.setInfo_desc("MassMailEJB PrintPdf unknowMsg");
						CawLog.info("MassMailEJB PrintPdf unknowMsg");
					}
				}
			} catch (Exception e) {
				CawLog.logException(e);
				msg.setPass(false);
			}
		}
		
		
		
		// emailList and emailInds run in parallel: emailInds.get(i) lists the emailTable rows
		// carried by emailList.get(i), used to mark their sendResult after sending.
		List<MacEmail> emailList = new ArrayList<>();
		List<List<Integer> > emailInds = new ArrayList<>();
		
		// Fixed cc and bcc addresses, from typed addresses and user lists, are shared by every
		// generated mail.
		Set<String> cc = MassMailUtil.getFixedAddress(massmail.getValueStr(1, "ccEmailAddr"), massmail.getValueStr(1, "ccUserList"));
		Set<String> bcc = MassMailUtil.getFixedAddress(massmail.getValueStr(1, "bccEmailAddr"), massmail.getValueStr(1, "bccUserList"));
		
		// Every mail of this mass mail gets the same group key derived from its id.
		String groupKey = RootUtil.getMassMailGroupKey(massmail.getLong(1, "id"));
		boolean oneAttOneEmail = massmail.getBoolean(1, "oneAttOneEmail");
		// Holds bare receiver addresses and "address^-^tranId" keys, to tell a new address, a new
		// transaction for a known address and a repeated pair apart.
		Set<String> attEmailSet = new HashSet<>();
		
		// Groups emailTable rows by receiverEmail; each entry is one receiver with the list of its
		// row numbers.
		Map<String, List<Integer> > mailSeekInds = SqlTableLib.genSeekIndex(emailTable, "receiverEmail");
		for(Map.Entry<String, List<Integer> > et:mailSeekInds.entrySet() ) {
			
			/*
			 * for all records of current receiverEmail
			 */
			List<Integer> seeks = et.getValue();
			for(int i=0; i<seeks.size(); i++) {
				
				int rec = seeks.get(i);
				long tranId = emailTable.getLong(rec, "tranId");
				// Rows whose transaction got no PDF produce no mail and no result mark, so
				// addAuditTrail later logs them as sendFailed.
				if(incPrtDoc && !fileKey.containsKey(tranId))
				{
					//if get pdf fail, ignore this mail
					continue;
				}
				
				//get main record index
				if(!mainSeekInds.containsKey(String.valueOf(tranId))) {
					// Rows whose tranId is not in the report's main data are skipped the same way.
					continue;
				}
				// The first main data row with this id feeds the formula values for file names and
				// content.
				int index = mainSeekInds.get(String.valueOf(tranId)).get(0);
				
				/*
				 * get mac email by attach to receiver OR by persistence id & receiver
				 */
				MacEmail email = null;
				// One mail per row: each transaction of a receiver gets its own mail, although the
				// content is built from all main rows of that receiver.
				if(oneAttOneEmail) {
					
					email = new MacEmail();
					email.addTo(MassMailUtil.trimEmailAddress(et.getKey()));
					email.setCc(cc);
					email.setBcc(bcc);
					email.setGroupKey(groupKey);

					// Sender info tags the mail with key "ir", the report's module and provider,
					// and the transaction id as entity id.
					ModuleSenderInfo si = new ModuleSenderInfo();
					si.setSenderKey("ir");
					si.setFrom(defaultReport.getModule());
					si.setModule(defaultReport.getModule());
					si.setProviderCode(defaultReport.getProviderCode());
					si.setEntityId(tranId);
					
					email.setSi(si);
					
					//add attached files
					addAttachFiles(email, massmail);
					
					//set content
					MassMailUtil.setSubjectContent(email, massmail, defaultReport, dataSet, index, dyncTable, getDataSetRecList(seeks, emailTable, mainSeekInds));
				}
				else {
					// One mail per address. For a known address with a new transaction, the last
					// mail in emailList is taken back out so another attachment can be added. This
					// works because one address's rows are handled one after another. A repeated
					// address and tranId pair leaves email null and adds no mail.
					String attEmailKey = et.getKey()+"^-^"+tranId;
					if(!attEmailSet.contains(attEmailKey)) {
						
						if(attEmailSet.contains(et.getKey())) {
							email = emailList.remove(emailList.size()-1);
						}
						else {
							email = new MacEmail();
							email.addTo(MassMailUtil.trimEmailAddress(et.getKey()));
							email.setCc(cc);
							email.setBcc(bcc);
							email.setGroupKey(groupKey);

							ModuleSenderInfo si = new ModuleSenderInfo();
							si.setSenderKey("ir");
							si.setFrom(defaultReport.getModule());
							si.setModule(defaultReport.getModule());
							si.setProviderCode(defaultReport.getProviderCode());
							si.setEntityId(tranId);
							
							email.setSi(si);
							
							//add attached files
							addAttachFiles(email, massmail);
							
							//set content
							MassMailUtil.setSubjectContent(email, massmail, defaultReport, dataSet, index, dyncTable, getDataSetRecList(seeks, emailTable, mainSeekInds));
						}
						
					}
					// Recording the bare address makes later transactions of this receiver reuse
					// its mail instead of starting a new one.
					attEmailSet.add(et.getKey());			//besides allow multi ids for one email
					attEmailSet.add(attEmailKey);
					
				}
				/*
				 * add persistence id to ModuleSenderInfo
				 */
				if(email!=null) {
					
					// The transaction id is added to the id list that the sender info returns, if
					// it is not there yet.
					if(email.getSi()!=null && email.getSi() instanceof ModuleSenderInfo) {
						ModuleSenderInfo si  = email.getSi();
						Collection<Long> idList = si.getIdlsit();
						if(idList==null)
							idList = new HashSet<>();
						if(!idList.contains(tranId))
							idList.add(tranId);
						email.setSi(si);
					}
					
					// Attaches this transaction's printed PDF to the mail.
					if(incPrtDoc) {
						MacEmail.MacEmailAttachment attach = new MacEmail.MacEmailAttachment();
						attach.setContentType("pdf");
						
						// The configured file name may be a template rendered with this main row's
						// data; a render error leaves the text as it was.
						String fileName = ConvertLib.toString(massmail.getValueStr(1, "fileName"));

						if(MassMailUtil.mayContainFormula(fileName)) {
							Map<String, Object> datas = MassMailUtil.prepareFormulaData(dataSet, defaultReport.getModule(), index);
							try {
								if(MassMailUtil.mayContainFormula(fileName))
									fileName = TpltLib.renderText(fileName, datas);
							} catch (Exception e) {
								
							}
						}
						// An empty name falls back to the printed file name, such as "INV001.pdf";
						// a given name gets ".pdf" added, so "Invoice" becomes "Invoice.pdf".
						if(fileName.isEmpty()) {
							fileName = fileKey.get(tranId);
						}
						else {
							fileName = fileName + ".pdf";
						}
						attach.setFileName(fileName);
						attach.setFilePath(fileMap.get(fileKey.get(tranId)));
						// Grouped transactions share the merged path, so the PDF is attached only
						// if the mail has no attachment with that path yet.
						boolean isGroupPdfAdd = false;
						if(pdfGroup && !groupList.isEmpty() && email.getAttachments() != null) {
							for(IMacEmailAttachment temp:email.getAttachments()) {
								if(temp.getFilePath().equals(fileMap.get(fileKey.get(tranId)))) {
									 isGroupPdfAdd = true;
								}
							}
						}
						if(!isGroupPdfAdd) {
							email.addAttachment(attach);
						}
					}
					
					// A mail taken out above is added back at the end, keeping it last for the
					// next row of the same address.
					emailList.add(email);
				}
				
				/*
				 * store index of emailTable , to get si#idList to set log record of that tableRec
				 */
				List<Integer> inds = null;
				// If the list grew, a new mail was added and a new row list starts. Otherwise the
				// row joins the last mail's list. Example: the first row of an address gives sizes
				// 1 and 0, so a new list starts. A second transaction for that address removes and
				// re-adds its mail, so the sizes stay 1 and 1 and the row joins list 0.
				if(emailInds.size() < emailList.size()) {
					inds = new Vector<>();
					emailInds.add(inds);
				}
				else {
					inds = emailInds.get(emailList.size()-1);
				}
				inds.add(rec);				
			}
			
		}
		// Each MassMailHandler implementation may return extra mails; only those with at least one
		// attachment are kept. They come after the generated mails and have no emailInds entry.
		List<MassMailHandler> instanceList = RootUtil.getAllImplClassInstance("com.zaldator.erp.root.share.interfaces.MassMailHandler", MassMailHandler.class);
		for(MassMailHandler impl: instanceList) {
			Set<MacEmail> sendEmail = impl.sendEmail(massmail,  defaultReport,  dataSet,  fileKey,  fileMap);
			if(sendEmail != null && sendEmail.size() >0) {
				Iterator<MacEmail> myIterator = sendEmail.iterator();
				while(myIterator.hasNext()){
				    MacEmail impEmail = myIterator.next();
					if(impEmail.getAttachments() != null && impEmail.getAttachments().size() >0) {
						emailList.add(impEmail);
					}
				}
			}
		}
		
		/*
		 * send each mail, then mark its records of emailTable for the send log
		 */
		for(int i=0; i<emailList.size(); i++) {
			
			//mails added by handlers have no records in emailTable
			List<Integer> inds = i < emailInds.size() ? emailInds.get(i) : new ArrayList<>();
			
			// A mail is sent when it has To addresses with no empty one, or any cc or bcc. A mail
			// to the empty placeholder address is still sent when cc or bcc are set.
			Set<String> eto = emailList.get(i).getTo();
			Set<String> ecc = emailList.get(i).getCc();
			Set<String> ebcc = emailList.get(i).getBcc();
			if((eto != null && !eto.isEmpty() && !eto.contains("")) || (ecc != null && !ecc.isEmpty()) || (ebcc != null && !ebcc.isEmpty())) {
				// The sending server configuration is chosen by the mass mail's "from" value.
				EmailServerCfg cfg = SendMailUtil.getMailCfg(massmail.getLong(1, "from"));
				CheckResult result = senderEJB.sendEmail(emailList.get(i), cfg);
				
				// Only a first message whose description differs from the "mail delivered" text
				// counts as failure. Those rows stay unmarked, and addAuditTrail logs them as
				// sendFailed; otherwise all rows of the mail become "success".
				if(result.getMsgs().size() > 0 && !result.getMsgs().get(0).getInfo_desc().equals(CawGlobal.getMess("msg.mailDelivered"))) {
					msg = result.getMsgs().get(0); 
					
					CawLog.info("SenderEJB.sendEmail : " + JSON.toJSONString(msg));
				}
				else {
					for(int j=0; j<inds.size(); j++) {
						emailTable.setValue(inds.get(j),"sendResult", "success");
					}
				}
			}
			else {
				// Without any receiver the result fails with the no-address message, and the
				// mail's rows are marked sendFailed.
				msg.setPass(false);
				msg.setInfo_desc(CawGlobal.getMess("ce01_root.noEmailAddr"));
				for(int j=0; j<inds.size(); j++) {
					emailTable.setValue(inds.get(j),"sendResult", "sendFailed");
				}
				
			}		
		}
		
		/*
		 * record email into rootmassmaillog
		 */
		addAuditTrail(massmail, emailTable);
	
		// The returned JSON shows the email table after the audit fields were filled in.
		msg.setJsonStr(JSON.toJSONString(emailTable));
		
		return msg;
	}


	/**
	 * Looks up the report by the provider code. On success it adds a moduleName field to the
	 * mass-mail table and fills row 1 with the report's module. Returns null for an unknown
	 * provider, and callers then report that the provider is required.
	 */
	private CawReport getCawReport(SqlTable massmail) {
		
		String provider = massmail.getString(1, "provider");
		CawReport defaultReport = CawGlobal.getReportByProviderCode(provider);
		if(defaultReport != null ) {
			massmail.addField(new SqlTableField("moduleName", String.class));
			massmail.setValue(1,"moduleName", defaultReport.getModule());
		}
		
		return defaultReport;
	}

	/**
	 * Builds the print parameters. When printsettingId is non-zero and the print setting row
	 * exists, its settingInfo JSON is parsed into the report's dto class, and a non-empty
	 * reportcode overrides the dto's code. A parse error is logged and the default dto from
	 * PrintUtil is used. Handlers may then adjust it, with printsetting possibly null, before the
	 * common values are set.
	 */
	private IreportParam getReportDto(SqlTable massmail,
			CawReport defaultReport, Set<Long> idSet) {
		
		long beId = massmail.getLong(1, "beId");
		
		long printsettingId = massmail.getLong(1, "printsettingId");
		String reportCode = defaultReport.getCode();
		String reportDtoName = defaultReport.getReportDto();
		SqlTable printsetting = null;
		IreportParam reportDto = null;
		if(printsettingId != 0L) {
			String sql = "select id, settingInfo, reportcode, printFormat from printsetting where id = "+printsettingId;
			printsetting = CawDs.getResult(sql);
			if(printsetting != null && printsetting.size() >0) {
				String settingInfo = printsetting.getString(1, "settingInfo");
				try {
					reportDto = (ReportBaseDto) JSON.parseObject(settingInfo, Class.forName(reportDtoName));
					if(!StringLib.isEmpty(printsetting.getString(1, "reportcode"))) {
						reportDto.setReportCode(printsetting.getString(1, "reportcode"));
					}
				}catch (Exception e) {
					CawLog.logException(e);
				}
			}
		}
		if(reportDto == null) {
			reportDto = PrintUtil.initReportDtoByName(reportDtoName);
		}
		List<MassMailHandler> instanceList = RootUtil.getAllImplClassInstance("com.zaldator.erp.root.share.interfaces.MassMailHandler", MassMailHandler.class);
		for(MassMailHandler impl: instanceList) {
			impl.handleReportDto(massmail,  printsetting,  reportDto);
		}
		if(reportDto != null) {
			// A fresh unique progress key is set per call.
			String progressKey = "progressKey"+StringLib.genUqKey();
			reportDto.setProgressKey(progressKey);
			reportDto.setBeId(beId);
			// The collected transaction ids become the report's "main" id set, which limits the
			// printed and generated rows.
			reportDto.addIdSet("main", idSet);
			reportDto.setFileType(JRFileType.pdf);
			if(StringLib.isEmpty(reportDto.getReportCode())) {
				reportDto.setReportCode(reportCode);
			}
			// Without a language, the current user's language is used; with no user it stays
			// empty.
			if(StringLib.isEmpty(reportDto.getLangCode())) {

				UserDto user = CawContext.getUser();
				if(user != null)
					reportDto.setLangCode(user.getLang());
			}
		}
		return reportDto;
	}

	/**
	 * Finds the transaction ids to report. With an email table that has rows and a tranId field,
	 * its tranId values are used, with unapproved ones removed when printing is on. Otherwise the
	 * module search runs with the saved filter, a beId condition, an optional time window and the
	 * footer filter. Returns -1 when nothing matches and 0 when the module has no search info.
	 */
	private Set<Long> getIdSet(SqlTable massmail, SqlTable emailTable) {
		long beId = massmail.getLong(1, "beId");
		String provider = massmail.getString(1, "provider");
		String moduleName = massmail.getString(1, "moduleName");
		
		Set<Long> idSet = new HashSet<>();
		if(emailTable != null && emailTable.size() >0 && emailTable.isFieldExist("tranId")) {

			/*
			 * retrieve all idlist from emailTable directly if it is manually set
			 */
			for(int i=1; i<=emailTable.size(); i++) {
				idSet.add(emailTable.getLong(i, "tranId"));
			}
			//handle no approved idSet remove
			if(massmail.getBoolean(1, "incPrtDoc")) {
				// Removal happens only when a printcountsetting row exists for this module,
				// provider and beId with allowNoApv false. Then main table rows whose status is
				// not 'Y' are dropped.
				Set<Long> noApvIDSet = new HashSet<>();
				Module mm = CawGlobal.getModule(moduleName);
				String sql = "select allowNoApv from printcountsetting where module = '"+moduleName+"' and provider = '"+provider+"' and beId = "+beId;
				SqlTable printcountsetting = CawDs.getSqlResult(sql);
				if(printcountsetting != null && printcountsetting.size() >0 && mm != null) {
					if(!printcountsetting.getBoolean(1, "allowNoApv")) {
						// The list starts with -1 so it is never empty; ids 5 and 9 give "-1,5,9"
						// for find_in_set.
						StringBuffer tranIds = new StringBuffer("-1")	;
						for(Long id :idSet) {
							tranIds.append("," + id);						
						}
						sql = "select a.id from "+mm.getMainTable()+" a where find_in_set(a.id, '"+tranIds+"') and a.status != 'Y'" ;
						SqlTable noApvTable = CawDs.getSqlResult(sql);
						if(noApvTable != null && noApvTable.size() >0) {
							for(int i=1; i<=noApvTable.size(); i++) {
								idSet.remove(noApvTable.getLong(i, "id"));
								noApvIDSet.add(noApvTable.getLong(i, "id"));
							}		
						}
					}
				}
				if(noApvIDSet.size() > 0) {
					CawLog.info("MassMailEJB Remove NoApvID : " + JSON.toJSONString(noApvIDSet));
				}
			}
			
			// When every id was removed, -1 makes the report find no rows.
			if(idSet.isEmpty())
				idSet.add(-1L);
			
			return idSet;
		}
		
		
		StSearchInfo ssInfo = CawGlobal.getSearchInfo(moduleName);
		String filterCriteria = massmail.getString(1, "filterCriteria");
		String footerFilter = massmail.getString(1, "footerFilter");
		
		if(ssInfo != null) {
			
			StParameter param = new StParameter();
			param.setStSearch(moduleName);
			param.setNeedShow(true);
			// The parameter's beId stays 0, and the mass mail's beId is added as an explicit
			// condition below.
			param.setBeId(0L);
			param.setCheckAccess(true);
			param.setModuleSearch(true);
			
			FilterGroupDto filterData = RootUtil.jsonToObject(filterCriteria, FilterGroupDto.class);
			
			List<FormatCond> conds = StLookupLib.filter2Cond(filterData);
			conds.add(RootUtil.simpleCond("beId", "=", beId+""));
			
			/*
			 * send data for prefire date only
			 */
			if(massmail.getBoolean(1, "sendDataPreFire") && massmail.isFieldExist("jobFireTime")) {
				// Limits the search to source rows created between the previous job log time and
				// this fire time. The query takes the two newest cawjoblog rows for this job, and
				// row 2 is the earlier run. With fewer than two rows, the start is DateLib's empty
				// time.
				Date preFireTime = DateLib.getEmptyTime();
				Date jobFireTime = (Date)massmail.getValue(1, "jobFireTime");
				String sql = "select jobTime as lastSendTime from cawjoblog where jobName ='"+MassMailJob.JOBGROUP+"." + massmail.getLong(1, "id")+"' order by id desc limit 2";
				SqlTable table = CawDs.getSqlResult(sql);
				if(table != null && table.size() > 1) {
					preFireTime = (Date) table.getValue(2, "lastSendTime");
				}
				
				conds.add(RootUtil.simpleCond( "#"+ssInfo.getSrcSt()+"#.createDate between '" + DateFormatLib.getOrgDateFormat(preFireTime) + "' and '" + DateFormatLib.getOrgDateFormat(jobFireTime) +"'"));
			}

			param.setAppendConds(conds);
			
			FilterGroupDto footerFilterData = RootUtil.jsonToObject(footerFilter, FilterGroupDto.class);
			List<FormatCond> footerConds = StLookupLib.filter2Cond(footerFilterData);
			param.setFooterConds(footerConds);
			
			//search only
			SearchResult result = searchEJB.searchData(param);
				
			// Only the "id" column of the search result is read.
			SqlTable idlist = result.getResultTable();
			if(idlist != null && idlist.size() > 0) {
				for(int i=1; i<=idlist.size(); i++) {
					idSet.add(idlist.getLong(i, "id"));
				}
			}
			else {
				/*
				 * no record found
				 * set initial value = -1
				 * so no record will be retrieved
				 */
				idSet.add(-1L);
			}
		}
		else {

			/*
			 * handle module not defined in SearchInfo
			 * set initial value = 0
			 */
			idSet.add(0L);
		}
		
		return idSet;
	}

	/**
	 * The provider code is a class name, instantiated by reflection and given the current user,
	 * the parameters and the "macparam" and "macvar" values. Any exception is logged and null is
	 * returned, which makes sendMail return null.
	 */
	private CawReportDataSet getDataSet(SqlTable massmail, IreportParam reportDto) {
		String provider = massmail.getString(1, "provider");
		try {
			CawJrProvider jrProvider = (CawJrProvider) Class.forName(provider).newInstance();
			UserDto user = CawContext.getUser();
			jrProvider.setUser(user);
			jrProvider.setReportDto(reportDto);
			jrProvider.addParam("macparam", reportDto);
			jrProvider.addParam("macvar", new CawJrVar(user, new CawJrCompany(), new CawJrWaterMark(), reportDto.getLangCode()));
			
			return jrProvider.genData();
		}
		catch (Exception e) {
			CawLog.logException(e);			
		}
		return null;
	}


	/**
	 * Builds the rows for each receiver and transaction on the rootmassmaillog layout. Handlers
	 * may add rows first. Then each address from the semicolon list and from the listed users'
	 * emails gets one row per main data row, so 2 addresses and 3 rows give 6 rows. cc and bcc are
	 * then set on every row, including handler rows, and the rows are sorted.
	 */
	private SqlTable getEmailTable(SqlTable massmail, SqlTable mainData) {
		SqlTable emailTable = curd.getEmptyTable("rootmassmaillog");
		List<MassMailHandler> instanceList = RootUtil.getAllImplClassInstance("com.zaldator.erp.root.share.interfaces.MassMailHandler", MassMailHandler.class);
		for(MassMailHandler impl: instanceList) {
			impl.handleEmailTable(emailTable,  massmail,  mainData);
		}
		// Maps each address to its source, "email" or "user_<id>". An address is kept once, and
		// the first source wins, so typed addresses win over user emails.
		HashMap<String, String> mailAddrs = new HashMap<>();
		String emailAddrs = massmail.getString(1, "emailAddr");
		String userList = massmail.getString(1, "userList");
		if(!StringLib.isEmpty(emailAddrs)) {
			for(String addr:emailAddrs.split(";")) {
				if(!StringLib.isEmpty(addr) && !mailAddrs.containsKey(addr)) {
					mailAddrs.put(addr, "email");
				}
			}
		}
		if(!StringLib.isEmpty(userList)) {
			// The user id list passes through toIdListStr, so only numeric ids reach the query,
			// and "-1" when none parse.
			String sql = "select a.id, a.email from user a where a.id in ("+toIdListStr(userList)+")";
			SqlTable table = CawDs.getSqlResult(sql);
			if(table != null && table.size() > 0) {
				for(int i=1; i<=table.size(); i++) {
					long userId = table.getLong(i, "id");
					String addr = table.getString(i, "email");
					if(!StringLib.isEmpty(addr) && !mailAddrs.containsKey(addr)) {
						mailAddrs.put(addr, "user_"+userId);
					}
				}
			}
		}
		
		/*
		 *  if there is no receiver at all, add an empty mailAddr
		 *  mails to an empty mailAddr are not sent
		 */
		
		if(emailTable.size()==0 && mailAddrs.isEmpty())
			mailAddrs.put("", "email");

		for(Map.Entry<String, String> et: mailAddrs.entrySet()) {
			
			long receiverId = 0;
			String receiverEmail = et.getKey();
			
			String receiverType = et.getValue();
			// A value "user_42" gives receiverId 42 and type "user"; typed addresses keep
			// receiverId 0 and type "email".
			if(receiverType.startsWith("user_")) {
				receiverId = ConvertLib.toLong(receiverType.substring("user_".length()));
				receiverType = "user";
			}
			//for all tables, add all mails into emailTable
			for(int i=1; i<=mainData.size(); i++) {
				
				int rec = emailTable.addRow();

				emailTable.setValue(rec, "tranId", mainData.getValue(i, "id"));
				emailTable.setValue(rec, "tranCode", mainData.getValue(i, "code"));
				emailTable.setValue(rec, "tranDate", mainData.getValue(i, "tDate"));
				
				emailTable.setValue(rec, "receiverId", receiverId);
				emailTable.setValue(rec, "receiverType", receiverType);
				emailTable.setValue(rec, "receiverEmail", receiverEmail);
				
			}
		}


		// cc and bcc are stored as strings on each log row, built from the same fields as the
		// address sets used when sending.
		String cc = MassMailUtil.getFixedAddressStr(massmail.getString(1, "ccEmailAddr"), massmail.getString(1, "ccUserList"));
		String bcc = MassMailUtil.getFixedAddressStr(massmail.getString(1, "bccEmailAddr"), massmail.getString(1, "bccUserList"));

		for(int i=1; i<=emailTable.size(); i++) {
			emailTable.setValue(i, "cc", cc);
			emailTable.setValue(i, "bcc", bcc);
		}
		
		// Sorting by tranCode, then receiverEmail, then receiverType sets the order of the log
		// rows.
		String[] fieldList = new String[] {"tranCode", "receiverEmail", "receiverType"};
		List<SortField> sortFields = new ArrayList<>();
		for(String fieldName : fieldList) {
			SortField sortField = new SortField();
			sortField.setFieldName(fieldName);
			sortField.setAscending(true);
			sortFields.add(sortField);
		}
		SqlTableLib.sort(sortFields, emailTable);
		
		return emailTable;
	}

	/**
	 * Adds the mass mail's fixed attachments, given as a JSON array of file ids; ids without file
	 * info are skipped. Each new mail gets the same files.
	 */
	private void addAttachFiles(MacEmail email, SqlTable massmail) {
		String attachmentIds = massmail.getString(1, "attachmentIds");
		if(StringLib.isEmpty(attachmentIds))
			return;

		List<Long> attachment = JSON.parseArray(attachmentIds, Long.class);
		for(long fileId:attachment) {
			
			FileInfoDto fileInfo = fileEJB.getFileInfoDto(fileId);
			if(fileInfo == null)
				continue;
			
			MacEmail.MacEmailAttachment attach = new MacEmail.MacEmailAttachment();
			attach.setFileName(fileInfo.getFileName());
			attach.setFilePath(fileEJB.getFilePath(fileId));
			email.addAttachment(attach);
		}
	}

	/**
	 * Fills the audit fields on every row and saves them to rootmassmaillog. sendUserId comes from
	 * the mass mail if positive, else from the current user, else 0. Rows with no sendResult
	 * become "sendFailed", and all rows share one send time. A save error is only logged, so the
	 * caller still returns its message.
	 */
	private void addAuditTrail(SqlTable massmail, SqlTable emailTable) {
		
		Date now = new Date();
		for(int rec=1; rec<=emailTable.size(); rec++) {
			if(massmail.isFieldExist("sendUserId") && massmail.getLong(1, "sendUserId")>0) {
				emailTable.setValue(rec, "sendUserId", massmail.getLong(1, "sendUserId"));
			}
			else if(CawContext.getUser() != null) {
				emailTable.setValue(rec, "sendUserId", CawContext.getUser().getUid());
			}
			else {
				emailTable.setValue(rec, "sendUserId", 0L);
			}
			if(StringLib.isEmpty(emailTable.getValueStr(rec, "sendResult"))){
				emailTable.setValue(rec, "sendResult", "sendFailed");
			}
			emailTable.setValue(rec, "sendTime", now);
			emailTable.setValue(rec, "beId", massmail.getLong(1, "beId"));
			emailTable.setValue(rec, "moduleName", massmail.getValueStr(1, "moduleName"));
			emailTable.setValue(rec, "massmailId", massmail.getLong(1, "id"));
			emailTable.setValue(rec, "sendFrom", massmail.getValue(1, "sendFrom"));
			
		}

		StUpdateParam param = new StUpdateParam();
		param.setData(emailTable);
		param.setTableName("rootmassmaillog");
		try {
			curd.save(param);
		} catch (Exception e) {
			CawLog.logException(e);
		}

	}

	/**
	 * Reads the v_root_columnlist view filtered by the given simple condition string.
	 */
	public SqlTable searchColumnList(String conds) {
		StReadParam param = new StReadParam();
		param.setTableName("v_root_columnlist");
		param.setSimpleCond(conds);
		return curdEAO.read(param);
	}
	
	/**
	 * Returns the newest log rows of one mass mail in one beId, by send time descending; a
	 * non-positive logSize means 1000.
	 */
	public SqlTable getMailLog(long beId , long massmailId, int logSize) {
		if(logSize <= 0) {
			logSize = 1000;
		}
		
		StringBuilder sql = new StringBuilder();
		sql.append(" select * from rootmassmaillog ");
		sql.append(" where beId = "+beId+" ");
		sql.append(" and massmailId = ").append(massmailId);
		sql.append(" order by sendTime desc limit ").append(logSize);
		
		return CawDs.getSqlResult(sql.toString());
	}

	/**
	 * Loads, per table added for the module, the rows of the given ids. The main table matches on
	 * id and the others on hId. The map is keyed by table name, and an unknown module gives an
	 * empty map.
	 */
	public Map<String, SqlTable> loadModuleOneToOneTables(String moduleName, String ids) {
		List<String> tableList = RootUtil.getAddModuleFieldTables(moduleName);
		Module module = CawGlobal.getModule(moduleName);
		Map<String, SqlTable> tableMap = new HashMap<>();
		// Ids are normalized to a numeric list, or "-1" when none parse.
		ids = toIdListStr(ids);
		if(module != null) {
			for(String tableName: tableList) {
				StringBuffer sql =  new StringBuffer(" select * from "+tableName+" where ");
				if(tableName.equals(module.getMainTable())) {
					sql.append(" id in ("+ids+"); ");
				}
				else {
					sql.append(" hId in ("+ids+"); ");
				}
				
				if(!sql.toString().isEmpty()) {
					SqlTable result = CawDs.getResult(sql.toString());
					tableMap.put(tableName, result);
				}
			}
		}
		return tableMap;
	}
	
	/**
	 * Checks printing only: runs the id and parameter steps and prints, but builds no data set and
	 * sends nothing. The message passes unless the print answer has no files or fails. On a
	 * successful answer, its JSON holds the print answer as "jsObject" and the parameters as
	 * "reportDto".
	 */
	public CheckMsg previewRecords(SqlTable massmail, SqlTable emailTable) {
		CawReport defaultReport = getCawReport(massmail);
		if(defaultReport == null) {
			CheckMsg msg = CheckMsgLib.createMsg(CawError.FAILED, "MassMailEJB: provider is empty!");
			msg.setInfo_desc(CawGlobal.getMess("core.requiredEmpty").replace("%s", CawGlobal.getMess("provider"))); //$NON-NLS-1$
			msg.getLocators().add(new MsgLocator("rootmassmail", "provider"));
			
			return msg;
		}
		Set<Long> idSet = getIdSet(massmail , emailTable);
		IreportParam reportDto = getReportDto(massmail, defaultReport, idSet);
		CheckMsg msg = new CheckMsg();
		msg.setPass(true);
		try {
			CawJrPrintRestful jrPrintEJB = JNDILocator.getInstance().lookupEJB("CawJrPrintEJB", CawJrPrintRestful.class);
			Response res = jrPrintEJB.printPdf(JSON.toJSONString(reportDto), defaultReport.getReportDto(),
					defaultReport.getModule(), true);
			if(RestFulLib.isResponseOK(res)) {
				JSONObject result = new JSONObject();
				JSONObject jsObject = JSONObject.parseObject(RestFulLib.resolveResponse(res));
				result.put("jsObject", jsObject);
				result.put("reportDto", JSON.toJSONString(reportDto));
				
				JSONArray paths = jsObject.getJSONArray("fileNames");
				if(paths == null || paths.isEmpty()) {
					String noApvInfo = jsObject.getString("noApvInfo");
					String fulCountInfo = jsObject.getString("fulCountInfo");
					if(!StringLib.isEmpty(noApvInfo)) {
						msg = CheckMsgLib.createMsg(CawError.FAILED, "noApvInfo:" + noApvInfo);
						msg.setPass(false);
						msg.setInfo_desc(CawGlobal.getMess("ce01_root.reportNoData"));
					}else if(!StringLib.isEmpty(fulCountInfo)) {
						msg = CheckMsgLib.createMsg(CawError.FAILED, "fulCountInfo:" + fulCountInfo);
						msg.setPass(false);
						msg.setInfo_desc(CawGlobal.getMess("ce01_root.reportNoData"));
					}else {
						msg = CheckMsgLib.createMsg(CawError.FAILED, "paths == null || paths.isEmpty()");
						msg.setPass(false);
						msg.setInfo_desc(CawGlobal.getMess("ce01_root.reportNoData"));
					}
					CawLog.info("MassMailEJB PrintPdf Msg : " + JSON.toJSONString(msg));
				}
				// Set even when no files were printed, so the caller still gets the print answer
				// with the failure.
				msg.setJsonStr(result.toJSONString());
			}
			else {
				List<CheckMsg> smsgs = RestFulLib.getMsgs(res);
				if(smsgs != null && !smsgs.isEmpty()) {
					msg = smsgs.get(0);
					msg.setPass(false);
					CawLog.info("MassMailEJB PrintPdf Msg : " + JSON.toJSONString(smsgs));
				}
				else {
					msg.setPass(false);
					msg.setInfo_desc("MassMailEJB PrintPdf unknowMsg");
					CawLog.info("MassMailEJB PrintPdf unknowMsg");
				}
			}
			
		} catch (Exception e) {
			CawLog.logException(e);
			msg.setPass(false);
		}
		
		
		return msg;
	}

	/**
	 * Keeps only comma-separated parts that parse as long numbers: " 3, x,7" gives "3,7". Null or
	 * no valid part gives "-1", so an IN list is never empty.
	 */
	private String toIdListStr(String ids) {
		StringBuilder sb = new StringBuilder();
		if(ids != null) {
			for(String id : ids.split(",")) {
				try {
					long value = Long.parseLong(id.trim());
					if(sb.length() > 0)
						sb.append(",");
					sb.append(value);
				} catch (NumberFormatException e) {
					continue;
				}
			}
		}
		if(sb.length() == 0)
			sb.append("-1");
		return sb.toString();
	}

	/**
	 * Collects the main data row numbers of all given emailTable rows, each once and in first-seen
	 * order; rows whose tranId has no main row are skipped. This lets one mail's content cover
	 * every transaction of its receiver.
	 */
	private List<Integer> getDataSetRecList(List<Integer> seeks, SqlTable emailTable, Map<String, List<Integer>> mainSeekInds){
		List<Integer> dataSetRecList = ListLib.newList();
		for(int i=0; i< seeks.size(); i++) {
			
			int rec = seeks.get(i);
			long tranId = emailTable.getLong(rec, "tranId");
			
			if(!mainSeekInds.containsKey(String.valueOf(tranId)))
				continue;
			
			int index = mainSeekInds.get(String.valueOf(tranId)).get(0);
			if(!dataSetRecList.contains(index)) {
				dataSetRecList.add(index);
			}
		}
		return dataSetRecList;
	}
}
