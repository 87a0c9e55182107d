/*
 * Runs a JSF screen that posts profit-and-loss balances to a target account at year end, and
 * reverses those postings, for one business entity at a time. refresh rebuilds
 * yearEndPostingFooter, a tree of accounting periods grouped under one header row per financial
 * year, and marks each period with the year-end voucher that covers it. Row buttons reach
 * actionPerformed. Generation runs a chain of checks before calling the generate web service:
 * required fields, decorator checks, vouchers that block posting, and a leftover balance at the
 * previous posting. Reversal collects the affected vouchers and calls the reverse service for each
 * one. View variables such as accClosed_v, postPlAccPrdId, noValidJl and postPlAsAtIndex carry
 * state between these steps, and the export of blocking vouchers, a background thread, and the
 * save/load of form settings as JSON.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.util.FileUtil;
import com.zaldator.bean.view.DecorateVisitCallback;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.server.longrequest.LongRequestCache;
import com.zaldator.core.server.longrequest.LongRequestLib;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckResult;
import com.zaldator.core.share.meta.mess.MessLib;
import com.zaldator.core.share.meta.navmenu.MenuItemConfig;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.bean.decorator.PostPlDecorator;
import com.zaldator.erp.ac.share.interfaces.local.YearEndVoucherLocal;
import com.zaldator.erp.ac.share.lib.AcEJBLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacViewBean;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.util.AccPeriodUtil;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.core.share.util.VirDeptUtil;
import com.zaldator.ui.component.buttonselect.BtnSelectOption;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.ActionMessage;
import com.zaldator.web.FieldLocator;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebMessage;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogCallback;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;
import com.zaldator.web.util.MessageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

import org.apache.http.HttpResponse;

/**
 * View-scoped, so one instance holds the period table, the option flags and the export thread
 * across requests from the same page.
 */
@ManagedBean(name = "acPostPl")
@ViewScoped
public class PostPlBean extends MacViewBean {

	private static final long serialVersionUID = -4014447619337008213L;

	/**
	 * Selected business entity. The lookups, period and voucher queries, global settings and
	 * web-service paths all use it; initialized, valueChange and loadSetting change it, and each
	 * time they then call refresh.
	 */
	private long beId = 0;
	/**
	 * Voucher code sent to generation as "jlCode"; refresh clears it to an empty string.
	 */
	private String jlCode = "";
	private long jlTypeId = 0;
	/**
	 * Staff for the generated voucher. refresh sets it to the user's default staff, and generation
	 * refuses to start while it is 0.
	 */
	private long staffId = 0;
	/**
	 * Period tree shown on the page, read with 1-based rows. The button logic treats a row with id
	 * 0 as a non-period row and skips it; the year header rows written by checkParentId set no id.
	 */
	private SqlTable yearEndPostingFooter;
	/**
	 * Written by export on the worker thread and read later by downloadExport in a separate
	 * request.
	 */
	private String exportFilePath = "";
	/**
	 * Transient, so it is left out when the bean is serialized. prepareExport interrupts it if a
	 * previous export is still running.
	 */
	private transient Thread waitThread = null;
	/**
	 * Both period flags start true and change only when refreshAccPeriod finds a cached setting
	 * row for the entity.
	 */
	private boolean monthlyPeriodEnable = true;
	private boolean weeklyPeriodEnable = true;
	
	/**
	 * Id of the settings record last saved or loaded. It is passed to the save dialog so that a
	 * later save targets the same record.
	 */
	private long saveSettingId = 0;

	/**
	 * Option flags for generation. genVoucher sends them as "true"/"false" strings, saveSetting
	 * and loadSetting store and restore them as booleans, and refresh resets them all to false.
	 */
	private boolean dept;
	private boolean cus;
	private boolean ven;
	private boolean pro;
	private boolean staff;
	private boolean virDept;
	/**
	 * ai1 to ai30 are sent to generation only in combination with the matching aiCode_N_visible
	 * view variable, so a flag left set for a code that is not visible is sent as "false".
	 */
	private boolean ai1;
	private boolean ai2;
	private boolean ai3;
	private boolean ai4;
	private boolean ai5;
	private boolean ai6;
	private boolean ai7;
	private boolean ai8;
	private boolean ai9;
	private boolean ai10;
	private boolean ai11;
	private boolean ai12;
	private boolean ai13;
	private boolean ai14;
	private boolean ai15;
	private boolean ai16;
	private boolean ai17;
	private boolean ai18;
	private boolean ai19;
	private boolean ai20;
	private boolean ai21;
	private boolean ai22;
	private boolean ai23;
	private boolean ai24;
	private boolean ai25;
	private boolean ai26;
	private boolean ai27;
	private boolean ai28;
	private boolean ai29;
	private boolean ai30;

	@Override
	protected void initialized() {
		super.initialized();
		ArrayList<BtnSelectOption> beList = MacBeanUtil.createBeSelectList();
		beId = getDefBeId();
		boolean match = false;
		if (beList != null && beList.size() > 0) {
			for (BtnSelectOption comb : beList) {
				if (ConvertLib.toLong(comb.getValue()) == (beId)) {
					match = true;
					break;
				}
			}

			// For example, with a default entity of 5 and options 2 and 3, match stays false and
			// beId becomes 2.
			if (!match && beList != null && beList.size() > 0) {
				beId = ConvertLib.toLong(beList.get(0).getValue());
			}
		}
		// Stored under "beList", the same id that valueChange reacts to.
		setVariable("beList", beList);
		// Must run after beId is settled, because it builds the period table and loads the global
		// settings for that entity.
		refresh();
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);
		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		List<FormatCond> appendConds = param.getAppendConds();
		param.setBeId(getBeId());
		event.getLookupAction().setBeId(getBeId());

		// Keeps only document types that have a detail row for the 'jl' module with required set.
		if (param.getStSearch().equals("approvedDoctype")) {
			appendConds.add(ErpQueryUtil.simpleCond(
					" exists (select 1 from doctypet where doctypet.hId = #doctype#.id and doctypet.module = 'jl' and doctypet.required = 1)"));
		} else if (param.getStSearch().equals("coreGenSetting2")) {
			param.setCheckAccess(true);
			param.setCheckExpired(true);
			param.getAppendConds().add(ErpQueryUtil.simpleCond("ce01Module", "=", "postPl"));
			param.getAppendConds().add(ErpQueryUtil.simpleCond("beId", "in", "0," + getBeId()));
		}
		
		// The target account lookup offers only accounts flagged as profitLoss.
		if ("targetAccId".equals(compId)) {
			appendConds.add(ErpQueryUtil.simpleCond("profitLoss", "=", "1"));
		}
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {
		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String id = component.getId();
		if ("beList".equals(id)) {
			this.setBeId(ConvertLib.toLong(vce.getNewValue()));
			refresh();
			WebUtil.update(new String[] { "postPlForm" });
		}
	}

	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
		CawDialog dialog = (CawDialog) vae.getSource();
		String dialogName = dialog.getDialogName();
		if ("viewGenSetting".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.OK) {
				JSONObject obj = (JSONObject) dialog.getReturn().getResult();
				if (obj != null && obj.containsKey("id")) {
					// saveSettingId changes as soon as an id comes back, even if the record or its
					// optionJson turns out to be missing, in which case nothing is loaded.
					saveSettingId = ConvertLib.toLong(obj.get("id"));
					
					SqlEntity entity = MacBeanUtil.readModuleEntity("coreGenSetting2", saveSettingId);
					if (entity != null) {
						String optionStr = entity.getMainData().getValueStr(1, "optionJson");
						if (!StringLib.isEmpty(optionStr)) {
							JSONObject option = MacJSONUtil.jsonToObject(optionStr, JSONObject.class);
							
							this.loadSetting(option);
						}
						
					}
				}
			}
		}
		
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		String command = vae.getActionCommand();
		if (vae.getComponent() instanceof EditTable) {
			EditTable eTable = (EditTable) vae.getComponent();
			// Used directly as the row number in yearEndPostingFooter.
			int rowIndex = eTable.getCellRow();
			if ("btnGenVoucher".equals(command)) {

				// Clears earlier messages and hides both check panels, so a new attempt does not
				// show results left over from the last one.
				MessageUtil.clearMessage();
				setVariable("showDataCheck", false);
				setVariable("showPostplViewBal", false);
				WebUtil.update(new String[] { "fpVoucherInfo" });

				// Both ends of the range start at the clicked period, and accPrdIds starts as that
				// single id. The backward walk below can move sPeriodId earlier and add more ids.
				long sPeriodId = yearEndPostingFooter.getLong(rowIndex, "id");
				long ePeriodId = yearEndPostingFooter.getLong(rowIndex, "id");
				String accPrdIds = String.valueOf(ePeriodId);
				boolean isExtra = yearEndPostingFooter.getBoolean(rowIndex, "isExtra");
				
				long targetAccId = ConvertLib.toLong(getVariable("targetAccId"));
				
				List<ActionMessage> msgList = ListLib.newList();
				// A missing staff and a missing target account share one error message, with a
				// field locator for each missing field.
				if (getStaffId() == 0 || targetAccId == 0) {
					ActionMessage msg = new ActionMessage(WebMessage.MessageType.ERROR, CawGlobal.getMess("msg.requiredFieldMiss"));
					msg.setAutoClose(true);
					msg.setClosable(true);
					msg.setDelayClose(6000);
					if (getStaffId() == 0) {
						msg.addLocator(new FieldLocator("staff"));
					}
					if (targetAccId == 0) {
						msg.addLocator(new FieldLocator("targetAccId"));
					}
					msgList.add(msg);
				}
				
				// Before gen voucher check
				DecorateVisitCallback<PostPlDecorator> keysCallBack = new DecorateVisitCallback<PostPlDecorator>() {
					@Override
					public boolean visited(PostPlDecorator decorator, Object returnObject) {
						if (returnObject == null) {
							return true;
						}
						
						ActionMessage chkMsg = (ActionMessage) returnObject;
						if (chkMsg != null) {
							boolean hasSameMsg = false;
							for (ActionMessage msg : msgList) {
								if (msg != null && msg.getSummary().equals(chkMsg.getSummary())) {
									hasSameMsg = true;
									if (chkMsg.getLocator() != null) {
										for (FieldLocator loc : chkMsg.getLocator()) {
											msg.addLocator(loc);
										} 
									}
								}
							}
							if (!hasSameMsg) {
								msgList.add(chkMsg);
							}
						}
						
						return true;
					}
				};
				// Each PostPlDecorator gets the row index through beforeGenVoucherCheck, and its
				// returned ActionMessage goes through keysCallBack.
				controller.visitDecorator(PostPlDecorator.class,
						(decorator, params) -> decorator.beforeGenVoucherCheck((int) params[0]),
						new Object[] { rowIndex }, keysCallBack);
				
				// Any message, whether built here or by a decorator, stops generation after all of
				// them are posted.
				if (msgList.size() > 0) {
					for (ActionMessage msg : msgList) {
						MessageUtil.postMessage(msg);
					}
					return;
				}
				
				// For a regular period, walks back from the row above and includes each earlier
				// regular period until it reaches one already posted. Extra periods and id-0 rows
				// are passed over. Example: rows 2, 3, 4 hold periods 11, 12, 13, and the user
				// clicks row 4; 12 is unposted and 11 is posted, so accPrdIds becomes "13,12" and
				// sPeriodId becomes 12.
				if (!isExtra) {
					for (int i = rowIndex - 1; i > 0; i--) {
						if (!yearEndPostingFooter.getBoolean(i, "isExtra")) {
							if (yearEndPostingFooter.getLong(i, "id") == 0) {
								continue;
							}
							if (yearEndPostingFooter.getBoolean(i, "isPostPl")) {
								break;
							}
							sPeriodId = yearEndPostingFooter.getLong(i, "id");
							accPrdIds = accPrdIds + "," + sPeriodId;
						}
					}
				}
				
				// The field name is the entity's main period type followed by "PeriodId", so the
				// voucher queries below filter on the period column of that type.
				String periodName = AccPeriodUtil.getMainAccountPeriodType(getBeId()) + "PeriodId";
				List<FormatCond> appendConds = new ArrayList<>();
				// Lists vouchers in the covered periods that are not voided and are either not
				// approved or not posted. These block generation.
				appendConds
						.add(ErpQueryUtil.simpleCond("(#t.hId.maint#.status <> 'Y' OR #t.hId.maint#.postStatus <> 'P') AND #t.hId.maint#.expired = 0 "));
				// Limits the blocking-voucher check to the selected entity.
				appendConds.add(ErpQueryUtil.simpleCond("t.hId.maint.beId", "=", beId + ""));
				// Limits it to the periods this posting will cover.
				appendConds.add(ErpQueryUtil.simpleCond(periodName, "in", accPrdIds));
				// Code, date, status, post status and module are fetched so the vouchers can be
				// listed and exported.
				List<String> extraFields = new ArrayList<>();
				extraFields.add("t.hId.maint.code");
				extraFields.add("t.hId.maint.tDate");
				extraFields.add("t.hId.maint.status");
				extraFields.add("t.hId.maint.postStatus");
				extraFields.add("t.hId.maint.ce01Module");
				SqlTable noValidJl = ErpQueryUtil.searchWsData("allt", extraFields, appendConds, false);

				// The same check against temporary vouchers; an asset's depreciation that its disposal set aside
				// (status 'N', no longer offered to batch generation) blocks nothing.
				List<FormatCond> appendTempConds = new ArrayList<>();
				appendTempConds.add(ErpQueryUtil
						.simpleCond("(#tempAcc.hId.tempVoucher#.status <> 'Y' OR #tempAcc.hId.tempVoucher#.postStatus <> 'P') AND NOT (#tempAcc.hId.tempVoucher#.ce01Module = 'faFixedAsset' AND #tempAcc.hId.tempVoucher#.status = 'N') "));
				appendTempConds.add(ErpQueryUtil.simpleCond("tempAcc.hId.tempVoucher.beId", "=", beId + ""));
				appendTempConds.add(ErpQueryUtil.simpleCond(periodName, "in", accPrdIds));
				List<String> extraTempFields = new ArrayList<>();
				extraTempFields.add("tempAcc.hId.tempVoucher.code");
				extraTempFields.add("tempAcc.hId.tempVoucher.tDate");
				extraTempFields.add("tempAcc.hId.tempVoucher.status");
				extraTempFields.add("tempAcc.hId.tempVoucher.postStatus");
				extraTempFields.add("tempAcc.hId.tempVoucher.ce01Module");
				SqlTable noValidTempJl = ErpQueryUtil.searchWsData("alltempt", extraTempFields, appendTempConds, false);
				// Copies the temporary-voucher columns under the regular voucher column names.
				// After that, the merged table and export can read t.hId.maint.* for both kinds of
				// voucher.
				if (noValidTempJl != null && noValidTempJl.size() > 0) {
					noValidTempJl.addDupCol(extraTempFields.get(0), extraFields.get(0));
					noValidTempJl.addDupCol(extraTempFields.get(1), extraFields.get(1));
					noValidTempJl.addDupCol(extraTempFields.get(2), extraFields.get(2));
					noValidTempJl.addDupCol(extraTempFields.get(3), extraFields.get(3));
					noValidTempJl.addDupCol(extraTempFields.get(4), extraFields.get(4));

					if (noValidJl == null || noValidJl.size() == 0) {
						noValidJl = noValidTempJl;
					} else {
						SqlTableLib.append(noValidJl, noValidTempJl);
					}
				}

				// Blocking vouchers are kept in "noValidJl" for the dataCheck export, the check
				// panel is shown, and generation stops.
				if (noValidJl != null && noValidJl.size() > 0) {
					setVariable("noValidJl", noValidJl);
					setVariable("showDataCheck", true);
					WebUtil.update(new String[] { "fpVoucherInfo" });

					MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR,
							CawGlobal.getMess("ce01_ac.nAppUPostJVFound"), false, true);
					return;
				}

				// The balance check applies only to regular periods, and only when the year-end
				// voucher EJB can be obtained.
				YearEndVoucherLocal ejb = AcEJBLib.getYearEndVoucherEJB();
				if (ejb != null && !isExtra) {
					// Finds the nearest earlier regular period that is already posted. If one
					// exists, the closing balance as at its end date must come back empty before a
					// new posting can be made.
					int postPlAsAtIndex = 0;
					for (int i = rowIndex - 1; i > 0; i--) {
						if (!yearEndPostingFooter.getBoolean(i, "isExtra") 
								&& yearEndPostingFooter.getBoolean(i, "isPostPl")) {
							postPlAsAtIndex = i;
							break;
						}
					}
					if (postPlAsAtIndex > 0) {
						Date asAt = (Date) yearEndPostingFooter.getValue(postPlAsAtIndex, "endDate");
						SqlTable balTable = ejb.getClosingBalanceByAsAt(getBeId(), asAt);

						// Any returned balance row blocks generation. The message names that
						// earlier period by putting its periodAnalysis text in place of %xxxx%,
						// and postPlAsAtIndex is saved for the postplViewBal command.
						if (balTable != null && balTable.size() > 0) {
							setVariable("showPostplViewBal", true);
							setVariable("postPlAsAtIndex", postPlAsAtIndex);
							WebUtil.update(new String[] { "fpVoucherInfo" });
							String mess = CawGlobal.getMess("ce01_ac.nZeroPostBalFound");
							mess = mess.replace("%xxxx%", yearEndPostingFooter.getString(postPlAsAtIndex, "periodAnalysis"));
							MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR, mess, false, true);
							return;
						}
					}
				}

				String voucherCode = this.getJlCode();

				// On success, refresh(false) keeps the current tree and only re-reads which
				// voucher covers each period.
				if (genVoucher(sPeriodId, ePeriodId, targetAccId, voucherCode, accPrdIds)) {
					MessageUtil.postHtmlMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_core.performSuccess"),
							false, true);
					this.refresh(false);
				}

			} else if ("btnGenReverseVoucher".equals(command)) {

				MessageUtil.clearMessage();
				setVariable("showDataCheck", false);
				setVariable("showPostplViewBal", false);
				WebUtil.update(new String[] { "fpVoucherInfo" });

				// Parallel lists: entry i of voucherList is reversed together with entry i of
				// accPrdList.
				List<Long> voucherList = ListLib.newList();
				List<Long> accPrdList = ListLib.newList();

				long sPeriodId = yearEndPostingFooter.getLong(rowIndex, "id");
				long sVoucherId = yearEndPostingFooter.getLong(rowIndex, "voucherId");
				boolean isExtra = yearEndPostingFooter.getBoolean(rowIndex, "isExtra");

				// The clicked row's own voucher and period always come first in the lists.
				voucherList.add(sVoucherId);
				accPrdList.add(sPeriodId);
				if (!isExtra) {
					// Scans rows before the clicked one whose periods end on or before
					// accClosed_v, stopping at the first period that ends later. If any of those
					// closed periods shares the clicked row's voucher, the reversal is refused
					// with postplInfo1.
					if (sVoucherId != 0) {
						for (int i = 1; i <= rowIndex - 1; i++) {
							if (yearEndPostingFooter.getLong(i, "id") == 0) {
								continue;
							}
							Date endDate = (Date) yearEndPostingFooter.getValue(i, "endDate");
							if (endDate.compareTo((Date) getVariable("accClosed_v")) > 0) {
								break;
							}
							long voucherId = yearEndPostingFooter.getLong(i, "voucherId");
							if (voucherId == sVoucherId) {
								MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR,
										CawGlobal.getMess("ce01_ac.postplInfo1"), false, true);
								return;
							}
						}
					}
					// Walks forward from the clicked row up to the period in postPlAccPrdId and
					// collects each regular period's voucher once, always inserting at the front.
					// Example: row 3 has V1, row 4 has V1, and row 5 has V2 and is the
					// postPlAccPrdId period; the lists end as [V2, V1] with periods [row 5, row
					// 3], so V2 is reversed first.
					for (int i = rowIndex; i <= yearEndPostingFooter.size(); i++) {
						long periodId = yearEndPostingFooter.getLong(i, "id");
						boolean canBreak = periodId == ConvertLib.toLong(getVariable("postPlAccPrdId"));
						
						// When the clicked row is itself the postPlAccPrdId period, nothing
						// further is added.
						if (i == rowIndex && canBreak) {
							break;
						}
						if (periodId == 0) {
							continue;
						}

						if (!yearEndPostingFooter.getBoolean(i, "isExtra")) {
							long voucherId = yearEndPostingFooter.getLong(i, "voucherId");
							if (!voucherList.contains(voucherId)) {
								voucherList.add(0, voucherId);
								accPrdList.add(0, periodId);
							}
							
							if (canBreak) {
								break;
							}
						}
						
					}
				}
				// The compound assignment still calls reverseVoucher for every entry after one
				// fails. The success message needs all of them to pass, and the table is refreshed
				// either way.
				boolean success = true;
				for (int i = 0; i < voucherList.size(); i++) {
					success &= this.reverseVoucher(voucherList.get(i), accPrdList.get(i));
				}
				if (success) {
					MessageUtil.postHtmlMessage(WebMessage.MessageType.SUCCESS, CawGlobal.getMess("ce01_ac.reverseSuccess"),
							false, true);
				}
				this.refresh(false);

			} else if ("btnViewVoucher".equals(command)) {

				// Opens the voucher screen on the voucher linked to the clicked row.
				Map<String, Object> params = new HashMap<>();
				params.put("id", yearEndPostingFooter.getLong(rowIndex, "voucherId"));
				WebUtil.openFrame("jl", params);

			}
		} else if ("refresh".equals(command)) {
			this.refresh();
		} else if ("dataCheck".equals(command)) {
			this.prepareExport();
		} else if ("afterExport".equals(command)) {
			this.afterExport();
		} else if ("downloadFile".equals(command)) {
			this.downloadExport();
		} else if ("postplViewBal".equals(command)) {
			this.showPostplViewBal();
		} else if ("langChanged".equals(command)) {
			if (MessLib.isUseI18n("dept", "desc")) {
				setVariable("beList", MacBeanUtil.createBeSelectList());
			}
		} else if (command.equals("saveSetting")) {
			// Opens the save dialog with the current options as JSON and the id of the current
			// settings record. On OK, the returned id becomes saveSettingId.
			CawDialog dialog = new CawDialog("/view/erp/core/dialog/saveGenSetting.faces");
			dialog.addParam("beId", getBeId());
			dialog.addParam("dialogModule", "coreGenSetting2");
			dialog.addParam("dialogModuleId", saveSettingId);
			dialog.addParam("sourceMenu", "postPl");
			dialog.addParam("optionJSON", saveSetting().toJSONString());
			dialog.setCallback(new DialogCallback() {
				private static final long serialVersionUID = -6857964033526056354L;

				@Override
				public void processAction(CawDialog dialog) {
					if (dialog.getCloseStatus().equals(DialogObject.DialogStatus.OK)) {
						saveSettingId = ConvertLib.toLong(dialog.getReturn().getResult());
					}
				}
			});
			WebUtil.showDialog(dialog);
		} else if (command.equals("viewSetting")) {
			// The dialog name passed here is the one dialogCallback matches.
			MacWebUtil.browseData("coreGenSetting2", false, "viewGenSetting");
		}
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

		if ("yearEndPostingFooter".equals(tableName) 
				&& isIn(columnName, new String[] { "btnViewVoucher", "btnGenReverseVoucher", "btnGenVoucher" })) {

			if (yearEndPostingFooter.getLong(rowIndex, "id") == 0) {
				return false;
			}

			boolean postPlLock = this.yearEndPostingFooter.getBoolean(rowIndex, "isPostPl");
			Date endDate = (Date) this.yearEndPostingFooter.getValue(rowIndex, "endDate");
			boolean accClosedLock = endDate.compareTo((Date) getVariable("accClosed_v")) <= 0;

			if ("btnViewVoucher".equals(columnName)) {
				return yearEndPostingFooter.getLong(rowIndex, "voucherId") != 0;
			}
			if ("btnGenReverseVoucher".equals(columnName)) {
				return postPlLock && !accClosedLock;
			}
			if ("btnGenVoucher".equals(columnName)) {
				return !postPlLock && !accClosedLock;
			}
		}

		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public String getFooterCellStyle(String tableName, int rowIndex, String columnName) {

		if (tableName.equals("yearEndPostingFooter")) {
			if (columnName.equals("finYear") || columnName.equals("accPeriod")) {
				return " text-align:center !important; ";
			}
			if (isIn(columnName, new String[] { "btnViewVoucher", "btnGenVoucher", "btnGenReverseVoucher" })
					&& footerCellEditable(tableName, rowIndex, columnName)) {
				return " background : #37BC9B !important; ";
			}
		}
		return super.getFooterCellStyle(tableName, rowIndex, columnName);
	}

	/**
	 * Full reset for the current entity. It reads the period flags, rebuilds and fills the tree,
	 * loads the global dates, and then puts every form option back to its default, so nothing
	 * carries over from another entity or setting.
	 */
	private void refresh() {
		this.refreshAccPeriod();
		this.refresh(true);
		setVariable("showDataCheck", false);
		setVariable("showPostplViewBal", false);
		setVariable("closePrdType", "account");
		setVariable("enabledVirDept", false);
		// A target account of 0 counts as missing in the generate check.
		setVariable("targetAccId", 0l);
		setVariable("postPlDirType", "netDir");

		staffId = MacUtil.getDefStaffId();
		// The staff field stays disabled unless MacUtil.isEditStaff allows changes, so users
		// without that right keep the default staff.
		WebUtil.setDisabled(!MacUtil.isEditStaff(), new String[] { "staff" });

		// Passes the entity on to MacBeanUtil.setDefBeId and to the view data, so other components
		// see the same entity.
		MacBeanUtil.setDefBeId(this.getBeId());
		WebUtil.getViewData().setBeId(beId);

		jlCode = "";
		jlTypeId = 0;

		// The voucher description starts from a fixed message text and is sent to generation as
		// "bDesc".
		String bDesc = CawGlobal.getMess("ce01_ac.plAccUnAppPro");
		setVariable("bDesc", bDesc);

		// Clearing these here means loadSetting has to run its refresh before it applies the saved
		// flags.
		dept = false;
		cus = false;
		ven = false;
		pro = false;
		staff = false;
		virDept = false;

		ai1 = false;
		ai2 = false;
		ai3 = false;
		ai4 = false;
		ai5 = false;
		ai6 = false;
		ai7 = false;
		ai8 = false;
		ai9 = false;
		ai10 = false;
		ai11 = false;
		ai12 = false;
		ai13 = false;
		ai14 = false;
		ai15 = false;
		ai16 = false;
		ai17 = false;
		ai18 = false;
		ai19 = false;
		ai20 = false;
		ai21 = false;
		ai22 = false;
		ai23 = false;
		ai24 = false;
		ai25 = false;
		ai26 = false;
		ai27 = false;
		ai28 = false;
		ai29 = false;
		ai30 = false;
	}

	/**
	 * Reads row 1 of the cached period setting for the entity. If the cache or the row is missing,
	 * both flags keep their current values.
	 */
	private void refreshAccPeriod() {
		if (CawCache.isCacheExist("erp_accPrdSetting") && CawCache.getObject("erp_accPrdSetting", beId) != null) {
			SqlTable accPrdSetting = (SqlTable) CawCache.getObject("erp_accPrdSetting", beId);
			if (accPrdSetting != null) {
				if (accPrdSetting.size() > 0) {
					monthlyPeriodEnable = accPrdSetting.getBoolean(1, "monthlyEnable");
					weeklyPeriodEnable = accPrdSetting.getBoolean(1, "weeklyEnable");
				}
			}
		}
	}

	/**
	 * Rebuilds the tree only when initTable is true. The voucher columns and the global dates are
	 * always re-read.
	 */
	private void refresh(boolean initTable) {
		if (initTable) {
			this.initAccPeriodTable();
		}
		this.updateAccPeriodTable();

		SqlTable beFile = MacUtil.getBeGlobalSetting(getBeId());
		// The global settings supply the lock and closing dates, the last posting change, and
		// postPlAccPrdId, which the reverse walk uses as its stop period. With no settings, the
		// dates become the empty time and the ids become 0.
		if (beFile != null && beFile.size() > 0) {
			setVariable("lockDateAc_v", (Date) beFile.getValue(1, "lockDateAc"));
			setVariable("accClosed_v", (Date) beFile.getValue(1, "accClosed"));
			setVariable("modifyDate", (Date) beFile.getValue(1, "postPlModifyDate"));
			setVariable("modifyUid", beFile.getLong(1, "postPlModifyUid"));
			setVariable("postPlAccPrdId", beFile.getLong(1, "postPlAccPrdId"));
		} else {
			setVariable("lockDateAc_v", DateLib.getEmptyTime());
			setVariable("accClosed_v", DateLib.getEmptyTime());
			setVariable("modifyDate", DateLib.getEmptyTime());
			setVariable("modifyUid", 0l);
			setVariable("postPlAccPrdId", 0l);
		}

		// formatted copies of the dates as strings
		setVariable("lockDateAc", MacUtil.formatDate((Date) getVariable("lockDateAc_v")));
		// accClosed_v stays a Date for comparisons in footerCellEditable and the reverse check;
		// accClosed is the display string.
		setVariable("accClosed", MacUtil.formatDate((Date) getVariable("accClosed_v")));

		WebUtil.update(new String[] { "fpVoucherInfo" });

		// Sets aiCode_N_visible for each code the entity reports. When beId is 0 this step is
		// skipped, so visibility variables from an earlier entity remain.
		if (getBeId() != 0) {
			Map<Integer, Boolean> visibleMap = MacBeanUtil.getIfAICodeVisible(getBeId());
			for (Map.Entry<Integer, Boolean> entry : visibleMap.entrySet()) {
				Integer aiCode = entry.getKey();
				Boolean show = entry.getValue();
				setVariable("aiCode_" + aiCode + "_visible", show);
			}
		}
		WebUtil.update(new String[] { "fpPreciseLevel" });
	}

	/**
	 * Builds the tree from the entity's periods of its main type. With no periods the table stays
	 * empty, and every button check then has no rows to work on.
	 */
	private void initAccPeriodTable() {
		yearEndPostingFooter = new SqlTable();

		String mainAccPeriodType = AccPeriodUtil.getMainAccountPeriodType(getBeId());

		SqlTable accPrdTable = AccPeriodUtil.getAccPrd(getBeId(), mainAccPeriodType);

		if (accPrdTable != null && accPrdTable.size() > 0) {
			// The new table takes the period columns from accPrdTable, then adds voucher link
			// columns and tree columns.
			yearEndPostingFooter = accPrdTable.genEmptyTable();
			yearEndPostingFooter.addField(new SqlTableField("voucherId", Long.class));
			yearEndPostingFooter.addField(new SqlTableField("voucherNo", String.class));
			yearEndPostingFooter.addField(new SqlTableField("voucherDate", Date.class));
			yearEndPostingFooter.addField(new SqlTableField("monthlyPeriodId", Long.class));
			yearEndPostingFooter.addField(new SqlTableField("weeklyPeriodId", Long.class));

			yearEndPostingFooter.addField(new SqlTableField("targetAccId", Long.class));

			yearEndPostingFooter.addField(new SqlTableField("tree_id", Long.class));
			yearEndPostingFooter.addField(new SqlTableField("parentId", Integer.class));
			yearEndPostingFooter.addField(new SqlTableField("level", Integer.class));
			yearEndPostingFooter.addField(new SqlTableField("isLeaf", Boolean.class));
			yearEndPostingFooter.addField(new SqlTableField("expanded", Boolean.class));
			yearEndPostingFooter.addField(new SqlTableField("loaded", Boolean.class));
			yearEndPostingFooter.addField(new SqlTableField("periodAnalysis", String.class));

			// Each period becomes a level-1 leaf whose parentId is its year header's tree_id.
			// Example: the first period of a year gets tree_id 1; checkParentId finds no header,
			// adds one with tree_id 2 and returns 2; the next period of that year gets tree_id 3
			// and parent 2.
			for (int i = 1; i <= accPrdTable.size(); i++) {
				int newRow = SqlTableLib.copyRow(i, accPrdTable, yearEndPostingFooter);
				yearEndPostingFooter.setValue(newRow, "tree_id", this.getNextTreeId(yearEndPostingFooter));
				yearEndPostingFooter.setValue(newRow, "isLeaf", true);
				yearEndPostingFooter.setValue(newRow, "level", 1);
				yearEndPostingFooter.setValue(newRow, "parentId",
						this.checkParentId(yearEndPostingFooter, accPrdTable.getInteger(i, "finYear"), false));
			}

			// Header rows carry accPeriod 0, so this ordering places them among their year's
			// periods by the same keys.
			MacSqlTableLib.changeOrder(yearEndPostingFooter, new String[] { "finYear", "accPeriod", "extraNo", "isExtra" });

			if (yearEndPostingFooter != null && yearEndPostingFooter.size() > 0) {
				for (int i = 1; i <= yearEndPostingFooter.size(); i++) {
					// itemNo is the row number padded on the left with spaces to width 6; for
					// example, row 12 gives four spaces followed by "12".
					yearEndPostingFooter.setValue(i, "itemNo", StringLib.padl(i+"", 6, ' '));
				}
			}

		}
	}

	/**
	 * Marks each period with the year-end voucher that covers it. indexMap maps a period id to a
	 * row in vouchers, or to -1 for a period that is posted but has no voucher of its own. An EJB
	 * that cannot be obtained returns before fpAccprdFooter is re-rendered.
	 */
	private void updateAccPeriodTable() {
		if (yearEndPostingFooter != null && yearEndPostingFooter.size() > 0) {
			Map<Long, Integer> indexMap = new HashMap<>();
			YearEndVoucherLocal ejb = AcEJBLib.getYearEndVoucherEJB();
			if (ejb == null) {
				return;
			}
			SqlTable vouchers = ejb.getYearEndVoucher(beId);
			if (vouchers != null && vouchers.size() > 0) {
				for (int i = 1; i <= vouchers.size(); i++) {
					// Each voucher is first keyed by the period it starts from.
					indexMap.put(vouchers.getLong(i, "yearEndVoucherFromPeriod"), i);
				}
			}

			String mainAccPeriodType = AccPeriodUtil.getMainAccountPeriodType(getBeId());

			SqlTable accPrdTable = AccPeriodUtil.getAccPrd(getBeId(), mainAccPeriodType);

			if (accPrdTable != null && accPrdTable.size() > 0) {
				MacSqlTableLib.changeOrder(accPrdTable, new String[] { "finYear", "accPeriod", "extraNo", "isExtra" });
				// The loop counter is shared with the inner do-while, so periods consumed there
				// are not visited again by the outer loop.
				for (int i = 1; i <= accPrdTable.size(); i++) {
					if (accPrdTable.getBoolean(i, "isPostPl")) {
						if (indexMap.containsKey(accPrdTable.getLong(i, "id"))) {
							if (!accPrdTable.getBoolean(i, "isExtra")) {
								int index = indexMap.get(accPrdTable.getLong(i, "id"));
								long toAccPrdId = vouchers.getLong(index, "yearEndVoucherToPeriod");
								// For a voucher that spans several periods, each following posted
								// regular period without its own entry gets the same voucher row,
								// up to the voucher's end period. Example: a voucher from period
								// 10 to period 12 maps 10, 11 and 12 to one row, and the outer
								// loop resumes after 12.
								if (accPrdTable.getLong(i, "id") != toAccPrdId) {
									do {
										i++;
										if (accPrdTable.getBoolean(i, "isPostPl")
												&& !indexMap.containsKey(accPrdTable.getLong(i, "id"))) {
											if (accPrdTable.getBoolean(i, "isExtra")) {
												indexMap.put(accPrdTable.getLong(i, "id"), -1);
											} else {
												indexMap.put(accPrdTable.getLong(i, "id"), index);
											}
										}
									} while (i <= accPrdTable.size() && accPrdTable.getLong(i, "id") != toAccPrdId);
								}
							}
						} else {
							// A period that is posted but not the start of any voucher becomes -1.
							indexMap.put(accPrdTable.getLong(i, "id"), -1);
						}
					}
				}
			}

			for (int i = 1; i <= yearEndPostingFooter.size(); i++) {
				// Only real periods are updated; year header rows have accPeriod 0.
				if (yearEndPostingFooter.getInteger(i, "accPeriod") > 0) {
					int index = 0;
					if (indexMap.containsKey(yearEndPostingFooter.getLong(i, "id"))) {
						index = indexMap.get(yearEndPostingFooter.getLong(i, "id"));
					}
					if (index > 0) {
						yearEndPostingFooter.setLong(i, "voucherId", vouchers.getLong(index, "id"));
						yearEndPostingFooter.setValue(i, "voucherNo", vouchers.getString(index, "code"));
						yearEndPostingFooter.setValue(i, "voucherDate", vouchers.getValue(index, "tDate"));
						yearEndPostingFooter.setValue(i, "monthlyPeriodId", vouchers.getLong(index, "monthlyPeriodId"));
						yearEndPostingFooter.setValue(i, "weeklyPeriodId", vouchers.getLong(index, "weeklyPeriodId"));
						yearEndPostingFooter.setValue(i, "targetAccId", vouchers.getValue(index, "targetAccId"));
						// isPostPl in the tree is overwritten from the voucher map here, and the
						// button rules in footerCellEditable read this value.
						yearEndPostingFooter.setValue(i, "isPostPl", true);
					} else {
						yearEndPostingFooter.setLong(i, "voucherId", 0l);
						// A -1 period shows "N/A" and still counts as posted; a period missing
						// from the map is left unposted with an empty voucher number.
						yearEndPostingFooter.setValue(i, "voucherNo", index == -1 ? "N/A" : "");
						yearEndPostingFooter.setValue(i, "voucherDate", DateLib.getEmptyTime());
						yearEndPostingFooter.setValue(i, "monthlyPeriodId", 0l);
						yearEndPostingFooter.setValue(i, "weeklyPeriodId", 0l);
						yearEndPostingFooter.setValue(i, "targetAccId", 0l);
						yearEndPostingFooter.setValue(i, "isPostPl", index == -1);
					}
				}
			}
		}
		WebUtil.update(new String[] { "fpAccprdFooter" });
	}

	/**
	 * Sends a GET request to the generate service for the entity, with all options JSON-encoded in
	 * the "data" query parameter. It returns false after posting the errors when the service's
	 * CheckResult does not pass.
	 */
	private boolean genVoucher(long startPeriodId, long endPeriodId, long targetAccId, String voucherCode, String accPrdIds) {
		StringBuffer path = new StringBuffer();
		path.append("erp/ac/yearEndVoucher").append("/generateByAccPeriod/").append(beId);
		RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

		// Turns virDept on when the entity has virtual departments enabled. It is not turned off
		// here, so the flag stays on until refresh or loadSetting resets it.
		if (VirDeptUtil.enableVirDept(this.getBeId())) {
			virDept = true;
		}
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("startAccPeriodId", startPeriodId);
		jsonObj.put("endAccPeriodId", endPeriodId);
		jsonObj.put("targetAccId", targetAccId+"");
		jsonObj.put("jlCode", voucherCode);
		jsonObj.put("jlType", jlTypeId);
		jsonObj.put("staffId", staffId);
		jsonObj.put("postPlDirType", ConvertLib.toString(getController().getVariable("postPlDirType")));
		jsonObj.put("virDeptId", ConvertLib.toLong(getVariable("virDeptId"))+"");
		jsonObj.put("bDesc", ConvertLib.toString(getController().getVariable("bDesc")));

		jsonObj.put("accPrdIds", accPrdIds);

		jsonObj.put("dept", dept ? "true" : "false");
		jsonObj.put("cus", cus ? "true" : "false");
		jsonObj.put("ven", ven ? "true" : "false");
		jsonObj.put("pro", pro ? "true" : "false");
		jsonObj.put("staff", staff ? "true" : "false");
		jsonObj.put("virDept", virDept ? "true" : "false");
		jsonObj.put("ai1", ai1 && ConvertLib.toBoolean(getVariable("aiCode_1_visible")) ? "true" : "false");
		jsonObj.put("ai2", ai2 && ConvertLib.toBoolean(getVariable("aiCode_2_visible")) ? "true" : "false");
		jsonObj.put("ai3", ai3 && ConvertLib.toBoolean(getVariable("aiCode_3_visible")) ? "true" : "false");
		jsonObj.put("ai4", ai4 && ConvertLib.toBoolean(getVariable("aiCode_4_visible")) ? "true" : "false");
		jsonObj.put("ai5", ai5 && ConvertLib.toBoolean(getVariable("aiCode_5_visible")) ? "true" : "false");
		jsonObj.put("ai6", ai6 && ConvertLib.toBoolean(getVariable("aiCode_6_visible")) ? "true" : "false");
		jsonObj.put("ai7", ai7 && ConvertLib.toBoolean(getVariable("aiCode_7_visible")) ? "true" : "false");
		jsonObj.put("ai8", ai8 && ConvertLib.toBoolean(getVariable("aiCode_8_visible")) ? "true" : "false");
		jsonObj.put("ai9", ai9 && ConvertLib.toBoolean(getVariable("aiCode_9_visible")) ? "true" : "false");
		jsonObj.put("ai10", ai10 && ConvertLib.toBoolean(getVariable("aiCode_10_visible")) ? "true" : "false");
		jsonObj.put("ai11", ai11 && ConvertLib.toBoolean(getVariable("aiCode_11_visible")) ? "true" : "false");
		jsonObj.put("ai12", ai12 && ConvertLib.toBoolean(getVariable("aiCode_12_visible")) ? "true" : "false");
		jsonObj.put("ai13", ai13 && ConvertLib.toBoolean(getVariable("aiCode_13_visible")) ? "true" : "false");
		jsonObj.put("ai14", ai14 && ConvertLib.toBoolean(getVariable("aiCode_14_visible")) ? "true" : "false");
		jsonObj.put("ai15", ai15 && ConvertLib.toBoolean(getVariable("aiCode_15_visible")) ? "true" : "false");
		jsonObj.put("ai16", ai16 && ConvertLib.toBoolean(getVariable("aiCode_16_visible")) ? "true" : "false");
		jsonObj.put("ai17", ai17 && ConvertLib.toBoolean(getVariable("aiCode_17_visible")) ? "true" : "false");
		jsonObj.put("ai18", ai18 && ConvertLib.toBoolean(getVariable("aiCode_18_visible")) ? "true" : "false");
		jsonObj.put("ai19", ai19 && ConvertLib.toBoolean(getVariable("aiCode_19_visible")) ? "true" : "false");
		jsonObj.put("ai20", ai20 && ConvertLib.toBoolean(getVariable("aiCode_20_visible")) ? "true" : "false");
		jsonObj.put("ai21", ai21 && ConvertLib.toBoolean(getVariable("aiCode_21_visible")) ? "true" : "false");
		jsonObj.put("ai22", ai22 && ConvertLib.toBoolean(getVariable("aiCode_22_visible")) ? "true" : "false");
		jsonObj.put("ai23", ai23 && ConvertLib.toBoolean(getVariable("aiCode_23_visible")) ? "true" : "false");
		jsonObj.put("ai24", ai24 && ConvertLib.toBoolean(getVariable("aiCode_24_visible")) ? "true" : "false");
		jsonObj.put("ai25", ai25 && ConvertLib.toBoolean(getVariable("aiCode_25_visible")) ? "true" : "false");
		jsonObj.put("ai26", ai26 && ConvertLib.toBoolean(getVariable("aiCode_26_visible")) ? "true" : "false");
		jsonObj.put("ai27", ai27 && ConvertLib.toBoolean(getVariable("aiCode_27_visible")) ? "true" : "false");
		jsonObj.put("ai28", ai28 && ConvertLib.toBoolean(getVariable("aiCode_28_visible")) ? "true" : "false");
		jsonObj.put("ai29", ai29 && ConvertLib.toBoolean(getVariable("aiCode_29_visible")) ? "true" : "false");
		jsonObj.put("ai30", ai30 && ConvertLib.toBoolean(getVariable("aiCode_30_visible")) ? "true" : "false");
		
		// Decorators may add their own keys to the payload before it is serialized.
		controller.notifyDecorator(PostPlDecorator.class,
				(decorator, params) -> decorator.addGenVoucherParam((JSONObject) params[0]),
				new Object[] { jsonObj });

		ws.addQueryParam("data", JSON.toJSONString(jsonObj));
		HttpResponse response = ws.sendRequest();

		if (WsFactory.isResponseOK(response)) {
			String info = WsFactory.resolveResponse(response);
			CheckResult result = MacJSONUtil.jsonToObject(info, CheckResult.class);

			if (!(result.isPass())) {
				MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR,
						CawGlobal.getMess("ce01_ac.noVoucherGenerate"), false, true);
				// Each failed check is posted as its own message that does not close
				// automatically, beneath the general error.
				for (CheckMsg tempMsg : result.getMsgs()) {
					if (!tempMsg.isPass()) {
						WebMessage message = MessageUtil.createMessage(tempMsg);
						message.setAutoClose(false);
						MessageUtil.postMessage(message);
					}
				} // end for tempMsg-
				return false;
			}
		} // end if response ok-
		return true;

	}

	/**
	 * Sends a GET request to the reverse service for one voucher and period. Failed checks are
	 * listed as warnings after a general error, and the method then returns false.
	 */
	private boolean reverseVoucher(long voucherId, long accPrdId) {
		StringBuffer path = new StringBuffer();
		path.append("erp/ac/yearEndVoucher").append("/reverse/").append(beId);
		RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

		ws.addQueryParam("id", voucherId + "");
		ws.addQueryParam("accPrdId", accPrdId + "");

		HttpResponse response = ws.sendRequest();

		if (WsFactory.isResponseOK(response)) {
			String info = WsFactory.resolveResponse(response);
			CheckResult result = MacJSONUtil.jsonToObject(info, CheckResult.class);

			if (!(result.isPass())) {
				MessageUtil.postHtmlMessage(WebMessage.MessageType.ERROR,
						CawGlobal.getMess("ce01_ac.cannotReverseYearEndVoucher"), false, true);
				for (CheckMsg tempMsg : result.getMsgs()) {
					if (!tempMsg.isPass()) {
						MessageUtil.postMessage(WebMessage.MessageType.WARNING, tempMsg.getInfo_desc(), false, true);
					}
				} // end for temp-
				return false;
			}
		} // end if response ok-
		return true;
	}

	/**
	 * Runs export on a new thread and returns the long-request key to the client through a
	 * callback parameter. The client presents that key again to afterExport. The true result is
	 * stored only after export returns normally.
	 */
	public void prepareExport() {
		if (waitThread != null && waitThread.isAlive()) {
			waitThread.interrupt();
		}
		final String longReqKey = LongRequestLib.addLrCache();

		waitThread = new Thread(new Runnable() {
			@Override
			public void run() {
				export();
				LongRequestLib.putResult(longReqKey, true);
			}
		});
		waitThread.start();
		FacesUtil.getAssistant().addCallbackParam("longReqKey", longReqKey);
	}

	/**
	 * Looks up the export result by the key from the request. True asks the client to download;
	 * any other stored result posts an export failure; an unknown key does nothing.
	 */
	public void afterExport() {
		String longReqKey = FacesUtil.getRequestParamMap().get("longReqKey");
		LongRequestCache longReqCache = LongRequestLib.get(longReqKey);
		if (longReqCache != null) {
			boolean download = ConvertLib.toBoolean(longReqCache.getResult());
			if (download) {
				FacesUtil.getAssistant().addCallbackParam("download", true);
			} else {
				MessageUtil.postMessage(CawGlobal.getMess("core.exportFailed"));
			}
		}
	}

	/**
	 * Runs on the worker thread and reads the noValidJl table left by the last generate check. It
	 * removes duplicate vouchers, orders them by date and then code, turns codes into readable
	 * text and writes an Excel file.
	 */
	public void export() {
		String excelName = CawGlobal.getMess("ce01_ac.journalVoucher");

		List<String> fieldsName = new ArrayList<>();
		fieldsName.add("t.hId.maint.code");
		fieldsName.add("t.hId.maint.tDate");
		fieldsName.add("t.hId.maint.ce01Module");
		fieldsName.add("t.hId.maint.status");
		fieldsName.add("t.hId.maint.postStatus");

		List<String> fieldsMess = new ArrayList<>();
		fieldsMess.add("ce01_ac.jlno");
		fieldsMess.add("ce01_ac.voucherDate");
		fieldsMess.add("ce01_ac.voucherType");
		fieldsMess.add("ce01_core.approvalStatus");
		fieldsMess.add("ce01_ac.postStatus");

		String[] fieldsStr = new String[fieldsName.size()];
		fieldsName.toArray(fieldsStr);

		SqlTable myTable = MacSqlTableLib.selectDistinctTable((SqlTable) getVariable("noValidJl"), fieldsStr);

		MacSqlTableLib.changeOrder(myTable, new String[] { "t.hId.maint.tDate", "t.hId.maint.code" });

		for (int i = 1; i <= myTable.size(); i++) {
			// The module column shows the menu label when a menu exists for the module, and
			// otherwise keeps the raw module value.
			MenuItemConfig menu = CawGlobal.getNavMenu(myTable.getValueStr(i, "t.hId.maint.ce01Module"));
			if (menu != null) {
				myTable.setValue(i, "t.hId.maint.ce01Module", CawGlobal.getMess(menu.getMessCode()));
			}

			String apvStatus = MacUtil.getApvStatus(myTable.getValueStr(i, "t.hId.maint.status"));
			myTable.setString(i, "t.hId.maint.status", CawGlobal.getMess(apvStatus));

			// Only "P" counts as posted; any other value is labelled unposted.
			String postStatus = myTable.getValueStr(i, "t.hId.maint.postStatus").equals("P")
					? "ce01_ac.posted"
					: "ce01_ac.unposted";
			myTable.setString(i, "t.hId.maint.postStatus", CawGlobal.getMess(postStatus));
		}

		File file = MacBeanUtil.genExcel(myTable, fieldsName, fieldsMess, excelName);
		exportFilePath = file.getPath();
	}

	public void downloadExport() {
		// Streams the file written by the last export, under a translated name with the .xlsx
		// extension.
		FileUtil.fileToRespStream(exportFilePath, CawGlobal.getMess("ce01_ac.postpl") + ".xlsx");
	}

	/**
	 * Returns the tree_id of the header row for a year, adding that row if it is missing. The
	 * index key joins finYear and accPeriod as strings, so a header (accPeriod 0) is found under
	 * the year followed by "0". The index is rebuilt on every call, so rows added earlier are
	 * seen.
	 */
	private int checkParentId(SqlTable targetTable, int year, boolean expanded) {
		int rec = 0;
		int treeId = 0;
		if (targetTable != null && targetTable.size() > 0) {
			TableStaticIndexAdapter accPrdIndex = new TableStaticIndexAdapter(targetTable) {
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "finYear") + src.getValueStr(srcRow, "accPeriod");
				}
			};
			accPrdIndex.action();
			rec = accPrdIndex.seek(year + "0");
		}

		if (targetTable != null) {
			if (rec <= 0) {
				rec = targetTable.addRow();
				treeId = this.getNextTreeId(targetTable);
				targetTable.setValue(rec, "tree_id", treeId);
				targetTable.setValue(rec, "loaded", true);
				targetTable.setValue(rec, "expanded", expanded);
				targetTable.setValue(rec, "parentId", 0);
				targetTable.setValue(rec, "level", 0);
				targetTable.setValue(rec, "isLeaf", false);
				targetTable.setValue(rec, "periodAnalysis", year);
				targetTable.setValue(rec, "finYear", year);
				targetTable.setValue(rec, "accPeriod", 0);
			} else {
				treeId = targetTable.getInteger(rec, "tree_id");
			}
		}

		return treeId;
	}

	/**
	 * Returns the largest positive tree_id plus one, or 1 for a null or empty table.
	 */
	private int getNextTreeId(SqlTable accPeriod) {
		int newTreeId = 0;
		if (accPeriod != null && accPeriod.size() > 0) {
			for (int i = 1; i <= accPeriod.size(); i++) {
				int curTreeId = accPeriod.getInteger(i, "tree_id");
				if (curTreeId > 0 && curTreeId > newTreeId) {
					newTreeId = curTreeId;
				}
			}
		}
		return newTreeId + 1;
	}

	/**
	 * Uses the row index saved by the generate balance check, re-reads the closing balance as at
	 * that period's end date, and opens the balance dialog with the domestic currency symbol. It
	 * does nothing when no index was saved.
	 */
	public void showPostplViewBal() {
		int postPlAsAtIndex = ConvertLib.toInteger(getVariable("postPlAsAtIndex"));
		YearEndVoucherLocal ejb = AcEJBLib.getYearEndVoucherEJB();
		if (ejb != null && postPlAsAtIndex > 0) {

			Date asAt = (Date) yearEndPostingFooter.getValue(postPlAsAtIndex, "endDate");
			SqlTable balTable = ejb.getClosingBalanceByAsAt(getBeId(), asAt);
			if (balTable != null && balTable.size() > 0) {
				CawDialog dialog = new CawDialog("/view/erp/ac/dialog/postPlViewBalDialog.faces", "postPlViewBal");
				dialog.addParam("balTable", balTable);
				dialog.addParam("repSym", "(" + this.getCurSym() + ")");
				WebUtil.showDialog(dialog);
			}

		}
	}

	/**
	 * Returns the domestic currency's symbol, or an empty string when the entity has no domestic
	 * currency or the search returns no row.
	 */
	public String getCurSym() {
		long curId = MacUtil.getDomCurId(getBeId());
		String curSym = "";
		if (curId != 0) {
			SqlTable cur = ErpQueryUtil.getWsData("erp/search/id/cur/" + curId);
			if (cur != null && cur.size() > 0) {
				curSym = cur.getValueStr(1, "sym");
			}
		}
		return curSym;
	}

	// getter & setter
	public long getBeId() {
		return beId;
	}

	/**
	 * Assigns the entity only. Callers that change it also call refresh so that the table and
	 * options follow.
	 */
	public void setBeId(long beId) {
		this.beId = beId;
	}

	public long getJlTypeId() {
		return jlTypeId;
	}

	public void setJlTypeId(long jlTypeId) {
		this.jlTypeId = jlTypeId;
	}

	public long getStaffId() {
		return staffId;
	}

	public void setStaffId(long staffId) {
		this.staffId = staffId;
	}

	public String getJlCode() {
		return jlCode;
	}

	public void setJlCode(String jlCode) {
		this.jlCode = jlCode;
	}

	public SqlTable getYearEndPostingFooter() {
		return yearEndPostingFooter;
	}

	public void setYearEndPostingFooter(SqlTable yearEndPostingFooter) {
		this.yearEndPostingFooter = yearEndPostingFooter;
	}

	public boolean isDept() {
		return dept;
	}

	public void setDept(boolean dept) {
		this.dept = dept;
	}

	public boolean isCus() {
		return cus;
	}

	public void setCus(boolean cus) {
		this.cus = cus;
	}

	public boolean isVen() {
		return ven;
	}

	public void setVen(boolean ven) {
		this.ven = ven;
	}

	public boolean isPro() {
		return pro;
	}

	public void setPro(boolean pro) {
		this.pro = pro;
	}

	public boolean isStaff() {
		return staff;
	}

	public void setStaff(boolean staff) {
		this.staff = staff;
	}

	public boolean isVirDept() {
		return virDept;
	}

	public void setVirDept(boolean virDept) {
		this.virDept = virDept;
	}

	public boolean isAi1() {
		return ai1;
	}

	public void setAi1(boolean ai1) {
		this.ai1 = ai1;
	}

	public boolean isAi2() {
		return ai2;
	}

	public void setAi2(boolean ai2) {
		this.ai2 = ai2;
	}

	public boolean isAi3() {
		return ai3;
	}

	public void setAi3(boolean ai3) {
		this.ai3 = ai3;
	}

	public boolean isAi4() {
		return ai4;
	}

	public void setAi4(boolean ai4) {
		this.ai4 = ai4;
	}

	public boolean isAi5() {
		return ai5;
	}

	public void setAi5(boolean ai5) {
		this.ai5 = ai5;
	}

	public boolean isAi6() {
		return ai6;
	}

	public void setAi6(boolean ai6) {
		this.ai6 = ai6;
	}

	public boolean isAi7() {
		return ai7;
	}

	public void setAi7(boolean ai7) {
		this.ai7 = ai7;
	}

	public boolean isAi8() {
		return ai8;
	}

	public void setAi8(boolean ai8) {
		this.ai8 = ai8;
	}

	public boolean isAi9() {
		return ai9;
	}

	public void setAi9(boolean ai9) {
		this.ai9 = ai9;
	}

	public boolean isAi10() {
		return ai10;
	}

	public void setAi10(boolean ai10) {
		this.ai10 = ai10;
	}

	public boolean isAi11() {
		return ai11;
	}

	public void setAi11(boolean ai11) {
		this.ai11 = ai11;
	}

	public boolean isAi12() {
		return ai12;
	}

	public void setAi12(boolean ai12) {
		this.ai12 = ai12;
	}

	public boolean isAi13() {
		return ai13;
	}

	public void setAi13(boolean ai13) {
		this.ai13 = ai13;
	}

	public boolean isAi14() {
		return ai14;
	}

	public void setAi14(boolean ai14) {
		this.ai14 = ai14;
	}

	public boolean isAi15() {
		return ai15;
	}

	public void setAi15(boolean ai15) {
		this.ai15 = ai15;
	}

	public boolean isAi16() {
		return ai16;
	}

	public void setAi16(boolean ai16) {
		this.ai16 = ai16;
	}

	public boolean isAi17() {
		return ai17;
	}

	public void setAi17(boolean ai17) {
		this.ai17 = ai17;
	}

	public boolean isAi18() {
		return ai18;
	}

	public void setAi18(boolean ai18) {
		this.ai18 = ai18;
	}

	public boolean isAi19() {
		return ai19;
	}

	public void setAi19(boolean ai19) {
		this.ai19 = ai19;
	}

	public boolean isAi20() {
		return ai20;
	}

	public void setAi20(boolean ai20) {
		this.ai20 = ai20;
	}

	public boolean isAi21() {
		return ai21;
	}

	public void setAi21(boolean ai21) {
		this.ai21 = ai21;
	}

	public boolean isAi22() {
		return ai22;
	}

	public void setAi22(boolean ai22) {
		this.ai22 = ai22;
	}

	public boolean isAi23() {
		return ai23;
	}

	public void setAi23(boolean ai23) {
		this.ai23 = ai23;
	}

	public boolean isAi24() {
		return ai24;
	}

	public void setAi24(boolean ai24) {
		this.ai24 = ai24;
	}

	public boolean isAi25() {
		return ai25;
	}

	public void setAi25(boolean ai25) {
		this.ai25 = ai25;
	}

	public boolean isAi26() {
		return ai26;
	}

	public void setAi26(boolean ai26) {
		this.ai26 = ai26;
	}

	public boolean isAi27() {
		return ai27;
	}

	public void setAi27(boolean ai27) {
		this.ai27 = ai27;
	}

	public boolean isAi28() {
		return ai28;
	}

	public void setAi28(boolean ai28) {
		this.ai28 = ai28;
	}

	public boolean isAi29() {
		return ai29;
	}

	public void setAi29(boolean ai29) {
		this.ai29 = ai29;
	}

	public boolean isAi30() {
		return ai30;
	}

	public void setAi30(boolean ai30) {
		this.ai30 = ai30;
	}

	/**
	 * Read-only. refreshAccPeriod supplies the values from the cached period setting.
	 */
	public boolean isMonthlyPeriodEnable() {
		return monthlyPeriodEnable;
	}

	public boolean isWeeklyPeriodEnable() {
		return weeklyPeriodEnable;
	}

	/**
	 * When a new target account is created from its lookup, the entity is pre-filled. Every other
	 * field gets an empty object.
	 */
	public JSONObject getLookupAddNewObj(String fieldName) {
		JSONObject obj = new JSONObject();
		
		if (fieldName.equals("targetAccId")) {
			obj.put("beId", ConvertLib.toLong(getBeId()));
		}
		
		return obj;
	}

	public long getSaveSettingId() {
		return saveSettingId;
	}
	
	public void setSaveSettingId(long saveSettingId) {
		this.saveSettingId = saveSettingId;
	}
	
	/**
	 * Captures the current form as JSON under keys that loadSetting reads back. Decorators add
	 * their own keys, and the result is passed to the save dialog.
	 */
	public JSONObject saveSetting() {
		JSONObject option = new JSONObject();
		
		option.put("beId", getBeId());
		option.put("jlCode", getJlCode());
		option.put("virDeptId", getVariable("virDeptId"));
		option.put("jlTypeId", getJlTypeId());
		option.put("staffId", getStaffId());
		option.put("bDesc", getVariable("bDesc"));
		option.put("postPlDirType", getVariable("postPlDirType"));
		option.put("targetAccId", getVariable("targetAccId"));
		
		option.put("dept", isDept());
		option.put("cus", isCus());
		option.put("ven", isVen());
		option.put("pro", isPro());
		option.put("staff", isStaff());
		option.put("virDept", isVirDept());
		option.put("ai1", isAi1());
		option.put("ai2", isAi2());
		option.put("ai3", isAi3());
		option.put("ai4", isAi4());
		option.put("ai5", isAi5());
		option.put("ai6", isAi6());
		option.put("ai7", isAi7());
		option.put("ai8", isAi8());
		option.put("ai9", isAi9());
		option.put("ai10", isAi10());
		option.put("ai11", isAi11());
		option.put("ai12", isAi12());
		option.put("ai13", isAi13());
		option.put("ai14", isAi14());
		option.put("ai15", isAi15());
		option.put("ai16", isAi16());
		option.put("ai17", isAi17());
		option.put("ai18", isAi18());
		option.put("ai19", isAi19());
		option.put("ai20", isAi20());
		option.put("ai21", isAi21());
		option.put("ai22", isAi22());
		option.put("ai23", isAi23());
		option.put("ai24", isAi24());
		option.put("ai25", isAi25());
		option.put("ai26", isAi26());
		option.put("ai27", isAi27());
		option.put("ai28", isAi28());
		option.put("ai29", isAi29());
		option.put("ai30", isAi30());
		
		controller.notifyDecorator(PostPlDecorator.class,
				(decorator, params) -> decorator.addSaveSetting((JSONObject) params[0]),
				new Object[] { option });
		
		return option;
	}
	
	/**
	 * Applies a saved setting. When the setting belongs to another entity, refresh runs first; it
	 * resets every option, so the values below must be applied after it and not before.
	 */
	public void loadSetting(JSONObject option) {
		
		long beId = option.getLong("beId");
		if (this.getBeId() != beId) {
			this.setBeId(option.getLong("beId"));
			refresh();
		}
		this.setJlCode(option.getString("jlCode"));
		this.setVariable("virDeptId", option.getLong("virDeptId"));
		this.setJlTypeId(option.getLong("jlTypeId"));
		this.setStaffId(option.getLong("staffId"));
		this.setVariable("postPlDirType", option.getString("postPlDirType"));
		this.setVariable("bDesc", option.getString("bDesc"));
		this.setVariable("targetAccId", option.getLong("targetAccId"));
		
		this.setDept(option.getBoolean("dept"));
		this.setCus(option.getBoolean("cus"));
		this.setVen(option.getBoolean("ven"));
		this.setPro(option.getBoolean("pro"));
		this.setStaff(option.getBoolean("staff"));
		this.setVirDept(option.getBoolean("virDept"));
		this.setAi1(option.getBoolean("ai1"));
		this.setAi2(option.getBoolean("ai2"));
		this.setAi3(option.getBoolean("ai3"));
		this.setAi4(option.getBoolean("ai4"));
		this.setAi5(option.getBoolean("ai5"));
		this.setAi6(option.getBoolean("ai6"));
		this.setAi7(option.getBoolean("ai7"));
		this.setAi8(option.getBoolean("ai8"));
		this.setAi9(option.getBoolean("ai9"));
		this.setAi10(option.getBoolean("ai10"));
		this.setAi11(option.getBoolean("ai11"));
		this.setAi12(option.getBoolean("ai12"));
		this.setAi13(option.getBoolean("ai13"));
		this.setAi14(option.getBoolean("ai14"));
		this.setAi15(option.getBoolean("ai15"));
		this.setAi16(option.getBoolean("ai16"));
		this.setAi17(option.getBoolean("ai17"));
		this.setAi18(option.getBoolean("ai18"));
		this.setAi19(option.getBoolean("ai19"));
		this.setAi20(option.getBoolean("ai20"));
		this.setAi21(option.getBoolean("ai21"));
		this.setAi22(option.getBoolean("ai22"));
		this.setAi23(option.getBoolean("ai23"));
		this.setAi24(option.getBoolean("ai24"));
		this.setAi25(option.getBoolean("ai25"));
		this.setAi26(option.getBoolean("ai26"));
		this.setAi27(option.getBoolean("ai27"));
		this.setAi28(option.getBoolean("ai28"));
		this.setAi29(option.getBoolean("ai29"));
		this.setAi30(option.getBoolean("ai30"));
		
		// Decorators receive the same JSON to restore the keys they added in saveSetting.
		controller.notifyDecorator(PostPlDecorator.class,
				(decorator, params) -> decorator.addLoadSetting((JSONObject) params[0]),
				new Object[] { option });
		
		// Re-renders the whole form so that every restored value appears.
		WebUtil.update(new String[] { "postPlForm" });
	}
	
	
}
