/*
 * Base view bean for trade document editors. It layers trade settings, business-flow sourcing and
 * lot handling onto the generic module bean's lifecycle hooks: creation, draft and save-as,
 * saving, validation, value changes, lookups, dialog callbacks and footer-row events. Each hook
 * reads or writes the header (row 1 of the main table) and the main footer table, then publishes
 * derived flags as named view variables. Steps share state through those variables: a value change
 * or lookup stores a row index, id list or old value, and a later lookup, dialog callback or
 * footer update reads it and often sets it back to null. Most rules are delegated to the
 * TradeUtil, TradeBeanUtil, TradeWebUtil and BsFlowUtil helpers.
 */
package com.zaldator.erp.trdg.bean.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.bean.decorator.VersionCompareDecorator;
import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.app.AppManager;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.dto.EntityDiffDto;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.EntityLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.MathLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.lib.UserLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.MsgLocator;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.core.share.meta.search.StSearchInfo;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.bean.view.MacModuleBean;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.erp.core.share.meta.bsflow.BsFlow;
import com.zaldator.erp.core.share.meta.bsflow.BsFlowItem;
import com.zaldator.erp.core.share.util.BsFlowCoreUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.util.TradeWebUtil;
import com.zaldator.erp.trdg.bean.view.util.ProPackUtil;
import com.zaldator.erp.trdg.bean.view.util.TradeBeanUtil;
import com.zaldator.erp.trdg.interfaces.LoadingOption;
import com.zaldator.erp.trdg.share.TradeStaticVar;
import com.zaldator.erp.trdg.share.interfaces.ITradingHelper;
import com.zaldator.erp.trdg.share.interfaces.LoadDataHelper;
import com.zaldator.erp.trdg.share.util.BsFlowUtil;
import com.zaldator.erp.trdg.share.util.BuyXGetYUtil;
import com.zaldator.erp.trdg.share.util.TradeUtil;
import com.zaldator.ui.component.form.fileupload.FileCell;
import com.zaldator.ui.component.form.inputcombo.ComboOption;
import com.zaldator.web.FieldLocator;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.config.CawDialog;
import com.zaldator.web.config.DialogObject;
import com.zaldator.web.util.MessageUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;

/**
 * Abstract base that subclasses make concrete for each trade module. Several hooks are empty
 * defaults meant to be overridden: getSourceAddSql and getAsnType return empty strings, and
 * afterRelpaceFieldsFromHeaderToFooters does nothing. The bean also stands in as the LoadingOption
 * in askLoadingOption when the controller supplies none, and as the ITradingHelper passed to
 * load_footer and to LoadDataHelper lookups.
 */
public abstract class TradeModuleBean extends MacModuleBean implements LoadingOption, ITradingHelper,
		VersionCompareDecorator {
	private static final long serialVersionUID = 1L;
	/**
	 * Cached lookup display for the header location. It starts as an empty DTO and is replaced
	 * only when the header locId differs from the cached id, so repeated getter calls during one
	 * render don't repeat the lookup.
	 */
	private StLookupDto defaultLocDto = new StLookupDto();

	/**
	 * <p>isInventoryModule.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isInventoryModule() {
		// The answer depends on both the current business entity id and the module name given to
		// TradeUtil.
		return TradeUtil.checkInventoryModule(getBeId(), getModule());
	}

	/**
	 * <p>getDefaultLocDto.</p>
	 *
	 * @return a {@link com.zaldator.core.share.meta.search.StLookupDto} object.
	 */
	public StLookupDto getDefaultLocDto() {
		// Reads locId from header row 1 and compares it with the cached DTO's id. For example, a
		// cached id of 5 with a header locId of 7 fetches again through the approvedLoc lookup,
		// while 7 and 7 return the cache.
		final long locId = getMainData().getLong(1, "locId");
		if (defaultLocDto.getId() != locId) {
			defaultLocDto = StLookupLib.getDto("approvedLoc", locId);
		}
		return defaultLocDto;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isViewStatus(Long beId) {
		// Both checks must pass: the core view status and the trade-specific status for this
		// module. Either one returning false makes the result false. The trade check runs even
		// when the core check has already failed.
		final boolean coreStatus = super.isViewStatus(beId);

		final boolean trdgStatus = TradeWebUtil.checkViewStatus(beId, getModule());
		return coreStatus && trdgStatus;
	}

	/** {@inheritDoc} */
	@Override
	public void handlerDraftTemplate(SqlEntity entity, List<CheckMsg> msgList, boolean isDraft) {
		// The core draft/template handling runs first, so the trade date and rate written below
		// replace whatever it set.
		super.handlerDraftTemplate(entity, msgList, isDraft);

		final SqlTable mainData = entity.getMainData();
		// Dates are adjusted only when the entity has a header row and the business entity's
		// trading setting table is not empty.
		if (mainData != null && mainData.size() > 0) {
			final SqlTable tradingFile = TradeUtil.getTradingSettingData(getBeId());
			if (!MacSqlTableLib.isEmptyTable(tradingFile)) {
				Date tranDate = null;
				// With dateSetting 'lastInput', the date is taken from the most recently modified
				// document of the same module and business entity: the search asks for one row
				// ordered by lastModifyDate descending. Any other setting, or no earlier document,
				// falls back to today's date.
				if (tradingFile.getString(1, "dateSetting").equals("lastInput")) {
					final SqlTable result = ErpQueryUtil.searchDataByCond(getMTName(), "ce01Module = '" + getModule()
							+ "' and beId = " + getBeId() + " order by lastModifyDate desc", 1);
					if (result != null && result.size() > 0) {
						tranDate = (Date) result.getValue(1, "tDate");
					}
				}
				if (tranDate == null) {
					tranDate = DateLib.getCurDate();
				}
				// A draft load keeps its stored tDate. Otherwise the computed date is written
				// first, and only then is the exchange rate set against the domestic currency,
				// because the rate call is told to read the tDate field.
				if (!isDraft) {
					mainData.setValue(1, "tDate", tranDate);
					MacBeanUtil.setRateField(mainData, getDomCurId(), "curId", "rate", getMTName() + "_rate", "tDate");
				}
			}
		}
		// Modules whose parameters name a multiFlowTable have every row's tarId in that table
		// reset to 0, so the reused data carries no earlier tarId values.
		final Module module = CawGlobal.getModule(getModule());
		if (module != null && module.getParam().containsKey("multiFlowTable")) {
			final SqlTable flowTable = entity.getData(module.getParam().get("multiFlowTable"));
			if (flowTable != null && flowTable.size() > 0) {
				for (final int rec : flowTable) {
					flowTable.setValue(rec, "tarId", 0);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void afterCreated(ModuleAction action) {
		// Nothing below runs when the controller has no main data yet.
		super.afterCreated(action);

		if (getMainData() != null) {
			long flowTypeId = 0;
			// A template-based create keeps the template's flowTypeId. A blank create instead
			// seeds defaults from the trading settings and asks TradeUtil for the module's default
			// flow type. useTemplate counts as false when the action data lacks it.
			if (!ConvertLib.toBoolean(action.getDataOrDefault("useTemplate", false))) {
				final SqlTable tradingFile = TradeUtil.getTradingSettingData(getBeId());
				if (!MacSqlTableLib.isEmptyTable(tradingFile)) {

					// Seeds dDate with the library's empty time and copies weightUnit and measUnit
					// from the trading settings. prepareForData later reads these units to choose
					// the cm/in and kg/lb labels.
					getMainData().setValue(1, "dDate", DateLib.getEmptyTime());
					getMainData().setValue(1, "weightUnit", tradingFile.getValue(1, "weightUnit"));
					getMainData().setValue(1, "measUnit", tradingFile.getValue(1, "measUnit"));

					Date tranDate = null;

					// The date rule is the same as in handlerDraftTemplate: the last input date
					// when configured and found, otherwise today. Here it is always written, since
					// a newly created document is never a draft load.
					if (tradingFile.getString(1, "dateSetting").equals("lastInput")) {
						final SqlTable result = ErpQueryUtil.searchDataByCond(getMTName(), "ce01Module = '" + getModule()
								+ "' and beId = " + getBeId() + " order by lastModifyDate desc", 1);
						if (result != null && result.size() > 0) {
							tranDate = (Date) result.getValue(1, "tDate");
						}
					}
					if (tranDate == null) {
						tranDate = DateLib.getCurDate();
					}
					getMainData().setValue(1, "tDate", tranDate);

					// For inventory modules the tran date is checked against the inventory
					// configuration. A missing effective configuration only posts a message;
					// creation still goes ahead.
					if (TradeUtil.checkInventoryModule(getBeId(), getModule())
							&& !TradeBeanUtil.chk_inventory_conf(getBeId(), getModule(), tranDate)) {
						MessageUtil.postMessage(CawGlobal.getMess("ce01_trdg.effectiveInventoryConfNotExists"));
					}

				}
				// loadGpCoData and flowTypeId are optional columns; each one is touched only when
				// the header table has that field.
				if (getMainData().isFieldExist("loadGpCoData")) {
					getMainData().setValue(1, "loadGpCoData", MacUtil.isDefaultLoadGroupCo(getBeId()));
				}
				if (getMainData().isFieldExist("flowTypeId")) {
					// Only a blank create asks for the module's default flow type. The id is
					// applied further down, and only if the approved search finds it.
					flowTypeId = TradeUtil.getDefFlowType(getBeId(), getModule());
				}
			} else {
				if (getMainData().isFieldExist("flowTypeId")) {
					flowTypeId = getMainData().getLong(1, "flowTypeId");
				}
			}

			// These render flags run on every create, template or not. They show the weight and
			// dimension unit blocks only when the business entity requires weight or dimensions.
			WebUtil.setRendered(TradeUtil.isRequiredWeight(getBeId()), new String[] { "WeightUnitDiv" });
			WebUtil.setRendered(TradeUtil.isRequiredDimension(getBeId()), new String[] { "MeasUnitDiv" });
			if (getMainData().isFieldExist("loadGpCoData")) {
				// Copies the header flag into the loadGpCoData variable, which loadGpCoData()
				// reads. While editing, the variable is the value in force; beforeSaveAction
				// writes it back to the column.
				setVariable("loadGpCoData", getMainData().getBoolean(1, "loadGpCoData"));
			}
			// A flow type id is applied only if the approvedBsFLowType search returns a row.
			// Otherwise srcModuleNames and the flow application condition are not set here, and
			// prepareForData decides them later from the header value.
			if (flowTypeId != 0) {
				final SqlTable flowTable = ErpQueryUtil.searchData("approvedBsFLowType", flowTypeId);
				if (flowTable != null && flowTable.size() > 0) {
					getMainData().setValue(1, "flowTypeId", flowTypeId);
					setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(flowTypeId, getModule()));
					TradeBeanUtil.resetBsFlowApplicationCond(getModuleController(),
							getMainData().getLong(1, "flowTypeId"));
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
	}

	/** {@inheritDoc} */
	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
	}

	/** {@inheritDoc} */
	@Override
	public void handlerSaveAsAction() {
		// After the core save-as copy, accdfsId and stkjlId are zeroed on the copy, but only when
		// both columns exist; a header with just one of them keeps it.
		super.handlerSaveAsAction();

		final SqlTable mTable = getMainData();
		if (mTable.isFieldExist("accdfsId") && mTable.isFieldExist("stkjlId")) {
			mTable.setValue(1, "accdfsId", 0L);
			mTable.setValue(1, "stkjlId", 0L);
		}
		final Module module = CawGlobal.getModule(getModule());
		if (module != null && module.getParam().containsKey("multiFlowTable")) {
			final SqlTable flowTable = getEntity().getData(module.getParam().get("multiFlowTable"));
			final long multiFlowFlowId = mTable.getLong(1, "multiFlowFlowId");
			final String  multiFlowSrcModule = mTable.getValueStr(1, "multiFlowSrcModule");
			final long multiFlowSrcBeId = mTable.getLong(1, "multiFlowSrcBeId");
			final long multiFlowSrcId = mTable.getLong(1, "multiFlowSrcId");
			// If all four multiFlow source fields are set (non-zero ids and a non-empty module),
			// the copy drops that source link and empties the flow table. Otherwise the flow rows
			// are kept and only their tarId is reset to 0. For example, multiFlowFlowId 12 with an
			// empty multiFlowSrcModule takes the second branch.
			if (multiFlowFlowId != 0 && !StringLib.isEmpty(multiFlowSrcModule) && multiFlowSrcBeId != 0 && multiFlowSrcId != 0) {
				mTable.setValue(1, "multiFlowFlowId", 0);
				mTable.setValue(1, "multiFlowSrcModule", "");
				mTable.setValue(1, "multiFlowSrcBeId", 0);
				mTable.setValue(1, "multiFlowSrcId", 0);
				if (flowTable != null && flowTable.size() > 0) {
					flowTable.clear();
				}
			} else if (flowTable != null && flowTable.size() > 0) {
				for (final int rec : flowTable) {
					flowTable.setValue(rec, "tarId", 0);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected boolean beforeSaveAction(ModuleAction action) {
		// Before saving, the edit-time view variables are copied back into the header:
		// loadGpCoData from its variable, and upOrigin and descOrigin as strings. Each is written
		// only when the column exists. The core check runs after this, so it sees the updated
		// values.
		if (getMainData().isFieldExist("loadGpCoData")) {
			getMainData().setValue(1, "loadGpCoData", loadGpCoData());
		}
		if (getMainData().isFieldExist("upOrigin")) {
			getMainData().setValue(1, "upOrigin", ConvertLib.toString(getVariable("upOrigin")));
		}
		if (getMainData().isFieldExist("descOrigin")) {
			getMainData().setValue(1, "descOrigin", ConvertLib.toString(getVariable("descOrigin")));
		}
		return super.beforeSaveAction(action);
	}

	/** {@inheritDoc} */
	@Override
	public void beforeSaveTemplate(ModuleAction action) {
		// Same copy-back as beforeSaveAction, except that here the core template step runs first
		// and the trade values are written after it.
		super.beforeSaveTemplate(action);
		if (getMainData().isFieldExist("loadGpCoData")) {
			getMainData().setValue(1, "loadGpCoData", loadGpCoData());
		}
		if (getMainData().isFieldExist("upOrigin")) {
			getMainData().setValue(1, "upOrigin", ConvertLib.toString(getVariable("upOrigin")));
		}
		if (getMainData().isFieldExist("descOrigin")) {
			getMainData().setValue(1, "descOrigin", ConvertLib.toString(getVariable("descOrigin")));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
		// On a language change both origin option lists (the true and the false variant) are
		// rebuilt, so their labels follow the new language. Unlike prepareForData, this overload
		// does not pass the header data.
		if ("langChanged".equals(vae.getActionCommand())) {
			TradeBeanUtil.creatOriginOption(getBeId(), getModule(), true, getModuleController());
			TradeBeanUtil.creatOriginOption(getBeId(), getModule(), false, getModuleController());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void prepareForData() {
		// Publishes the decimal places for dual quantity, quantity, up and uc values, taken from
		// the business entity and, for quantities, the module. The paging flag comes from the
		// current user's settings.
		super.prepareForData();
		setVariable("dualQtyDecimal", getDualQtyDecimal());
		setVariable("qtyDecimal", getQtyDecimal());
		setVariable("upDecimal", getUpDecimal());
		setVariable("ucDecimal", getUcDecimal());
		setVariable("enableEditTablePaging", UserLib.getSetting(CawContext.getUser().getUid()).isEnableEditTablePaging());
		setVariable("picutre", new FileCell());

		// upOrigin and descOrigin default to PRO only when unset, so a value chosen earlier
		// survives a later preparation. beforeSaveAction writes them to the header.
		if (getVariable("upOrigin") == null) {
			setVariable("upOrigin", "PRO");
		}
		if (getVariable("descOrigin") == null) {
			setVariable("descOrigin", "PRO");
		}
		TradeBeanUtil.creatOriginOption(getBeId(), getModule(), true, getModuleController(), getMainData());
		TradeBeanUtil.creatOriginOption(getBeId(), getModule(), false, getModuleController(), getMainData());

		// Builds the source type combo and picks defaults. hasProSource is true if any option
		// value is 'pro'. defaultSourceType becomes the configured default only if that value is
		// among the options, and otherwise stays 'pro'. For example, options pro, so, po with a
		// configured 'po' give true and 'po'; options so, po with a configured 'dn' give false and
		// 'pro'.
		final ArrayList<ComboOption> sourceList = getSourceList();
		setVariable("sourceList", sourceList);
		boolean match = false;
		String defultSourceType = "pro";
		if (sourceList != null && sourceList.size() > 0) {
			final String sourceType = TradeBeanUtil.getDefaultSourceType(getBeId(), getModule());
			for (final ComboOption option : sourceList) {
				final String opVal = ConvertLib.toString(option.getValue());
				if (opVal.equals("pro")) {
					match = true;
				}
				if (opVal.equals(sourceType)) {
					defultSourceType = sourceType;
				}
			}
		}
		setVariable("hasProSource", match);
		setVariable("defaultSourceType", defultSourceType);

		// A non-zero header flow type refreshes srcModuleNames and the flow application condition.
		// Zero sets srcModuleNames to empty and clears the condition, and with flowTypeId 0
		// footerCellEditable accepts any source type.
		if (getMainData().getLong(1, "flowTypeId") != 0) {
			setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule()));
			TradeBeanUtil.resetBsFlowApplicationCond(getModuleController(), getMainData().getLong(1, "flowTypeId"));
		} else {
			setVariable("srcModuleNames", "");
			TradeBeanUtil.clearBsFlowApplicationCond(getModuleController());
		}
		// Without a main footer, enableGpCo is false. With one, it needs group companies enabled
		// and a sourceCliId column, and a Boolean loadOutQty field is added to the footer so each
		// row can hold its outstanding-loading flag.
		if (getMainFooter() == null) {
			setVariable("enableGpCo", false);
		} else {
			setVariable("enableGpCo", MacUtil.isEnabledGroupCo(getBeId()) && getMainFooter().isFieldExist("sourceCliId"));
			getMainFooter().addField(new SqlTableField("loadOutQty", Boolean.class));
		}
		setVariable("showLotnowpos", TradeUtil.getShowLotnowpos(getBeId(), getModule()));
		setVariable("showLotnownz", TradeUtil.getShowLotnownz(getBeId(), getModule()));
		setVariable("enableQC", TradeUtil.isQCEnabled(getBeId()));
		// Sets one numAttrNDeci variable per numeric lot attribute, numbered from 1 to
		// TradeStaticVar.numLotnoAttr inclusive. For example, a count of 3 sets numAttr1Deci,
		// numAttr2Deci and numAttr3Deci.
		for (int i = 1; i <= TradeStaticVar.numLotnoAttr; i++) {
			setVariable("numAttr" + i + "Deci", TradeUtil.getLotnoNumAttrDeci(getBeId(), i));
		}

		// A measUnit of 'cbm' selects centimetre labels; anything else, empty included, selects
		// inch labels. In the same way, weightUnit 'kg' selects kilogram labels and anything else
		// selects pound labels. The values are message keys, not display text.
		if ("cbm".equals(getMainData().getString(1, "measUnit"))) {
			setVariable("lengthLabel", "ce01_core.lengthCm");
			setVariable("widthLabel", "ce01_core.widthCm");
			setVariable("heightLabel", "ce01_core.heightCm");
		} else {
			setVariable("lengthLabel", "ce01_core.lengthIn");
			setVariable("widthLabel", "ce01_core.widthIn");
			setVariable("heightLabel", "ce01_core.heightIn");
		}
		if ("kg".equals(getMainData().getString(1, "weightUnit"))) {
			setVariable("gwLabel", "ce01_trdg.gwKg");
			setVariable("nwLabel", "ce01_trdg.nwKg");
		} else {
			setVariable("gwLabel", "ce01_trdg.gwLb");
			setVariable("nwLabel", "ce01_trdg.nwLb");
		}
		// Recomputes the record link variables (isShowTInfo, hasT, tId and the rest) from the
		// saved document's id; see updateTRecordInfo.
		updateTRecordInfo();
		setVariable("isDualUnitEnabled", TradeUtil.isDualUnitEnabled(getBeId()));
		setVariable("isCatchWeightModule", isCatchWeightModule());
	}

	/**
	 * <p>chkload.</p>
	 *
	 * @return a boolean.
	 */
	public boolean chkload() {
		// Passes the header id, the business entity and the module name to the helper.
		return TradeBeanUtil.chkload(getBeId(), getMainData().getLong(1, "id"), getModule());
	}

	/** {@inheritDoc} */
	@Override
	public boolean validateValue(ValidateEvent ve) {
		// Returning false rejects the edit. Cases not handled here, and handled cases that don't
		// return early, fall through to the core validation at the end.
		final UIComponent component = ve.getComponent();
		if (component.getId().equals("mainFooter")) {
			final EditTable eTable = (EditTable) component;
			final String columnName = eTable.getCellColumnName();
			// The row index is resolved from the edit table's current cell through MacWebUtil.
			final int rowIndex = MacWebUtil.getEditTableRowIndex((EditTable) component);
			if (columnName.equals("lotno")) {
				// A lot can't be entered before a product is chosen: a proId of 0 rejects the lot.
				if (getMainFooter().getLong(rowIndex, "proId") == 0) {
					return false;
				}
				final SqlTable proList = eTable.getLookupResult();
				// Only an empty lookup result needs special handling; when the lookup matched
				// something, validation goes on to the core check.
				if (proList == null || proList.size() == 0) {
					// In the listed modules an unmatched lot is accepted only when the new value
					// is empty, which removes the lot; any other unmatched text is rejected.
					if (MacUtil.isIn(getModule(), new String[] { "exstk", "exstkin", "defstkreg", "dstn", "ru" })) {
						// Can Remove Lotno for exstk, exstkin, defstkreg, dstn
						if (ConvertLib.toString(ve.getNewValue()).isEmpty()) {
							return true;
						}
						return false;
					}
					// a lot typed on a line of a lot in stock is taken as its lookup gives it
					if (getMainFooter().getInteger(rowIndex, "newLotno") == 0) {
						// findLotno searches with the typed text. A non-null result is stored as
						// the table's lookup result and accepts the value without further checks.
						eTable.setLookupResult(TradeBeanUtil.findLotno(eTable, rowIndex, ConvertLib.toString(ve.getNewValue())));
						if (eTable.getLookupResult() != null) return true;
					}
					// New lots, and typed text that findLotno could not resolve, are judged by
					// validLotnoInput using the header code, the footer table and the row.
					return TradeBeanUtil.validLotnoInput(component, getBeId(), getMainData().getValueStr(1, "code"),
							getMainFooter(), rowIndex, ConvertLib.toString(ve.getNewValue()));
				}
			} else if (columnName.equals("qty")) {
				// Zero and positive quantities always pass. A negative quantity passes only if the
				// business entity and module allow negative quantities; for example, -2 in a
				// module without that setting is rejected.
				return (ConvertLib.toDouble(ve.getNewValue()) >= 0) || ((ConvertLib.toDouble(ve.getNewValue()) < 0)
						&& TradeUtil.checkAllowNegativeQty(getBeId(), getModule()));
			}
		} else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
			// A header flow type change is refused with the multiFlowUsed message while
			// chkFlowTable reports the flow table as in use.
			if (TradeBeanUtil.chkFlowTable(getModule(), getEntity())) {
				MacWebUtil.addValidateMessage(component, "ce01_core.multiFlowUsed");
				return false;
			}
		}
		return super.validateValue(ve);
	}

	/** {@inheritDoc} */
	@Override
	public void valueChange(ValueChangeEvent vce) {
		// Core handling runs first. Each branch below reacts to one component id; header fields
		// are named by the main table name, an underscore and the field name.
		super.valueChange(vce);
		final UIComponent component = vce.getComponent();
		// check replace fields from header to footers
		// replace field value
		if (component.getId().startsWith(getMTName() + "_") && TradeUtil.needRelpaceFieldsFromHeaderToFooters(getBeId(), this.getModule())) {
			final Map<String, String> replaceFields = getRelpaceFieldsFromHeaderToFooters();
			if (replaceFields != null && replaceFields.size() > 0) {
				for (final String key : replaceFields.keySet()) {
					final String mainField = replaceFields.get(key);
					if (component.getId().equals(getMTName() + "_" + mainField)) {
						final String[] tableField = key.split("_");
						if (tableField.length >= 3) {
							final String fTableName = tableField[0];
							final String fFieldName = tableField[1];
							final String fCompId = tableField[2];
							if (!fTableName.isEmpty() && !fFieldName.isEmpty() && !fCompId.isEmpty()) {
								final SqlTable mFooter = getEntity().getData(fTableName);
								if (mFooter != null && mFooter.isFieldExist(fFieldName) && mFooter.size() > 0) {
									for (int i = 1; i <= mFooter.size(); i++) {
										// The old value is read before overwriting so the hook
										// receives the value being replaced, once per row.
										final Object oldVal = mFooter.getValue(i, fFieldName);
										mFooter.setValue(i, fFieldName, getMainData().getValue(1, mainField));
										afterRelpaceFieldsFromHeaderToFooters(mainField, fTableName, fFieldName, i, oldVal);
									}
									MacWebUtil.reloadEditTable(fCompId);
								}
							}
						}
					}
				}
			}
		}
		// askClearTranDate is reset to false on every date change. If the new date is earlier than
		// the flow type's effDate, the flow type no longer fits. When footer data would need
		// clearing, the old date is kept in oldTranDate and the changeTranDate dialog asks the
		// user. Otherwise the flow type is dropped at once, its names and condition are cleared,
		// the table is reloaded and the flow table is cleared.
		if ((getMTName() + "_tDate").equals(component.getId())) {
			setVariable("askClearTranDate", false);
			final long flowTypeId = getMainData().getLong(1, "flowTypeId");
			if (flowTypeId != 0) {
				final List<Long> idList = new ArrayList<>();
				final List<String> extraFieldList = new ArrayList<>();
				idList.add(flowTypeId);
				extraFieldList.add("effDate");
				// The search by id asks for the extra effDate column. The branch runs only when
				// exactly one row comes back and its effDate is after the new value.
				final SqlTable flowType = ErpQueryUtil.searchData("bsFLowType", idList, extraFieldList);
				if (flowType != null && flowType.size() == 1
						&& ((Date) flowType.getValue(1, "effDate")).after((Date) vce.getNewValue())) {
					if (BsFlowUtil.needClearData(getModule(), getMainFooter(), 0L)) {
						setVariable("oldTranDate", (Date) vce.getOldValue());
						setVariable("askClearTranDate", true);
						askClearTableExceptPro("changeTranDate");
					} else {
						getMainData().setValue(1, "flowTypeId", 0L);
						WebUtil.update(new String[] { getMTName() + "_flowTypeId" });
						setVariable("srcModuleNames", "");
						TradeBeanUtil.clearBsFlowApplicationCond(getModuleController());
						MacWebUtil.reloadEditTable("mainFooter");
						TradeWebUtil.clearFlowTable(getModule());
					}
				}
			}
		} else if ((getMTName() + "_staffId").equals(component.getId())) {
			// Staff, document type and department changes each re-check the business flow, passing
			// the name of the changed field.
			checkBsFlow("staffId");
		} else if ((getMTName() + "_doctypeId").equals(component.getId())) {
			checkBsFlow("doctypeId");
		} else if ((getMTName() + "_cnDeptId").equals(component.getId())) {
			checkBsFlow("cnDeptId");
		} else if ((getMTName() + "_locId").equals(component.getId())) {
			// Outside the move module, a header location change fills locId on footer rows that
			// have no product or no location; rows with both keep their own location. For example,
			// of the rows (proId 3, locId 0) and (proId 4, locId 9), only the first gets the
			// header location.
			if (!"move".equals(this.getModule())) {
				final SqlTable mFooter = getMainFooter();
				for (int i = 1; i <= mFooter.size(); i++) {
					if (mFooter.getLong(i, "proId") == 0 || mFooter.getLong(i, "locId") == 0) {
						mFooter.setValue(i, "locId", getMainData().getValue(1, "locId"));
					}
				}
				// Refreshes the approvedLoc display from getDefaultLocDto, which fetches again
				// because the header locId has just changed.
				setLookupShow("approvedLoc", getDefaultLocDto());
				MacWebUtil.reloadEditTable("mainFooter");
			}
		} else if ((component.getId()).equals("mainFooter")) {
			final EditTable eTable = (EditTable) component;
			final String columnName = eTable.getCellColumnName();
			// Here the row index comes from mapping the cell rowid through the footer table model.
			final int rowIndex = getTableModel(getFTName()).getRowIndex(eTable.getCellRowid());
			if (columnName.equals("sourceType")) {
				clearMainFooterInfo(rowIndex);
				footerDefault(getFTName(), rowIndex);
				getMainFooter().setValue(rowIndex, "sourceId", 0L);
				getMainFooter().setValue(rowIndex, "sourceLot", "");
				getMainFooter().setValue(rowIndex, "sourceType", vce.getNewValue());
				getMainFooter().setValue(rowIndex, "sourceCliId", 0L);
				getMainFooter().setValue(rowIndex, "loadOutQty", BsFlowCoreUtil.loadOutstanding(getModule(), ConvertLib.toString(vce.getNewValue())));
			}
		} else if ((getMTName() + "_flowTypeId").equals(component.getId())) {
			setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule()));
			TradeBeanUtil.resetBsFlowApplicationCond(getModuleController(), getMainData().getLong(1, "flowTypeId"));
		} else if ("loadGpCoData".equals(component.getId())) {
			// oldLoadGpCoData keeps the previous value so dialogCallback can restore it on a No.
			// The old value must be a Boolean.
			setVariable("oldLoadGpCoData", ((Boolean) vce.getOldValue()).booleanValue());
			// Turning the option off while the footer holds data asks whether to clear rows that
			// no longer match. The customer variant is used when the header has cusId, the vendor
			// variant otherwise.
			if (!loadGpCoData() && hasTableData()) {
				if (getMainData().isFieldExist("cusId")) {
					askClearUnmatchCusData("changeLoadGpCoData");
				} else {
					askClearUnmatchVenData("changeLoadGpCoData");
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void dialogCallback(ViewActionEvent vae) {
		// Completes the questions raised in valueChange, keyed by dialog name. Only YES counts as
		// confirmation; any other close status takes the undo branch.
		super.dialogCallback(vae);
		final CawDialog dialog = (CawDialog) vae.getSource();
		final String dialogName = dialog.getDialogName();
		if ("changeTranDate".equals(dialogName)) {
			// Confirming the date change drops the flow type with its names and lookup condition,
			// then clears the footer with clearFooter(false), which passes false for delProSource,
			// and empties the flow table. Declining restores tDate from oldTranDate, saved by
			// valueChange.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				getMainData().setValue(1, "flowTypeId", 0L);
				setVariable("srcModuleNames", "");
				TradeBeanUtil.clearBsFlowApplicationCond(getModuleController());

				WebUtil.update(new String[] { getMTName() + "_flowTypeId" });

				clearFooter(false);
				TradeWebUtil.clearFlowTable(getModule());
			} else {
				getMainData().setValue(1, "tDate", getVariable("oldTranDate"));
				WebUtil.update(new String[] { getMTName() + "_tDate" });
			}
		} else if ("changeFlowtype".equals(dialogName)) {
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				TradeWebUtil.clearFlowTable(getModule());
			} else {
				getMainData().setLong(1, "flowTypeId", ((Long) getVariable("oldFlowtypeId")).longValue());
				setVariable("srcModuleNames", MacBeanUtil.getSrcModuleNames(getMainData().getLong(1, "flowTypeId"), getModule()));
				TradeBeanUtil.resetBsFlowApplicationCond(getModuleController(), getMainData().getLong(1, "flowTypeId"));

				WebUtil.update(new String[] { getMTName() + "_flowTypeId" });
			}
		} else if ("changeLoadGpCoData".equals(dialogName)) {
			// For changeLoadGpCoData, YES removes footer rows whose client no longer matches.
			// Otherwise the variable goes back to the value kept in oldLoadGpCoData and the check
			// box is refreshed.
			if (dialog.getCloseStatus() == DialogObject.DialogStatus.YES) {
				clearUnmatchCliFooter();
			} else {
				setVariable("loadGpCoData", ConvertLib.toBoolean(getVariable("oldLoadGpCoData")));
				WebUtil.update(new String[] { "loadGpCoData" });
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasTableData() {
		// True as soon as any footer row has a non-zero sourceId; the labelled break leaves the
		// block at the first hit. Only when no row has one does the core answer decide. For
		// example, rows with sourceId 0, 0 and 15 stop at the third and return true.
		boolean flag = false;
		final SqlTable footerTable = getMainFooter();
		footer: if (footerTable != null && footerTable.size() > 0) {
			for (final int rec : footerTable) {
				if (footerTable.getLong(rec, "sourceId") != 0) {
					flag = true;
					break footer;
				}
			}
		}
		if (!flag) {
			flag = super.hasTableData();
		}
		return flag;
	}

	/**
	 * <p>checkBsFlow.</p>
	 *
	 * @param sourceField a {@link java.lang.String} object.
	 */
	public void checkBsFlow(String sourceField) {
		// Hands the header and footer tables with their names and the controller to the helper,
		// along with the changed field.
		TradeBeanUtil.checkBsFlow(this.getMTName(), this.getMainData(), this.getFTName(), this.getMainFooter(), this.getModuleController(), sourceField);
	}

	/**
	 * <p>clearFooter.</p>
	 */
	public void clearFooter() {
		// The no-argument form clears with delProSource true, whereas the tran date dialog passes
		// false.
		clearFooter(true);
	}

	/**
	 * <p>clearFooter.</p>
	 *
	 * @param delProSource a boolean.
	 */
	public void clearFooter(boolean delProSource) {
		TradeWebUtil.clearMainFooter(getFTName(), getMainFooter(), delProSource);
	}

	/**
	 * <p>clearUnmatchCliFooter.</p>
	 */
	public void clearUnmatchCliFooter() {
		// Uses the current loadGpCoData variable, so it must run after that variable holds the
		// value the user settled on.
		TradeWebUtil.clearUnmatchCliFooter(getModule(), getMainData(), getFTName(), getMainFooter(), loadGpCoData());
	}

	/**
	 * <p>matchBsFlowCompId.</p>
	 *
	 * @param compId a {@link java.lang.String} object.
	 * @return a boolean.
	 */
	public boolean matchBsFlowCompId(String compId) {
		// Overridable. lookupData treats an id that matches here the same as the module's
		// business-flow component id.
		return compId.equals("mainFooter_proId_lookupType");
	}

	/**
	 * <p>load_footer.</p>
	 *
	 * @param rowIndex a int.
	 * @param lookupType a {@link java.lang.String} object.
	 * @param searchTable a {@link com.zaldator.core.share.data.SqlTable} object.
	 * @return a {@link com.zaldator.core.share.data.SqlTable} object.
	 */
	public SqlTable load_footer(int rowIndex, String lookupType, SqlTable searchTable) {
		// Passes this bean itself as the ITradingHelper.
		return TradeBeanUtil.load_footer(rowIndex, lookupType, searchTable, this);
	}

	/** {@inheritDoc} */
	@Override
	public void lookupData(LookupDecorateEvent event) {
		// After the core lookup, results for business-flow product components are merged with data
		// from the source item's helper.
		super.lookupData(event);
		final String compId = ConvertLib.toString(event.getComponentId());
		if (compId.equals(BsFlowUtil.getBsFlowCompId(getModule())) || matchBsFlowCompId(compId)) {
			final String lookupType = event.getLookupAction().getLookupType();
			int index = event.getLookupAction().getRowIndex();
			// A row index of 0 means the action carried none; the index stored under
			// '<footer>_rowIndex' by lookupParameter is used instead.
			if (index == 0) {
				index = ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex"));
			}
			if (getMainFooter() != null && getMainFooter().isFieldExist("sourceType")) {
				final String sourceType = getMainFooter().getValueStr(index, "sourceType");
				final BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
				if (item != null) {
					final String sourceModule = item.getModule();	// Get the real sourceModule instead sourceType
					// Sources of the skip module keep the core lookup result as is. Only a lookup
					// of the item's key lookup type, with a helper found, has its result merged
					// through appendSourceTableData.
					if (sourceModule.equals(BsFlowUtil.getBsFlow(getModule()).getSkipModule())) {
						// continue lookup data without concern bsFlow list
					} else if (lookupType.equals(item.getKeyLookupType())) {
						final LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
						if (outHelper != null) {
							final SqlTable myTable = (SqlTable) event.getSource();
							event.setSource(appendSourceTableData(myTable, outHelper.getLookupData(lookupType, myTable, this)));
						}
					}
				}
			}
		}
	}

	/**
	 * <p>appendSourceTableData.</p>
	 *
	 * @param myTable a {@link com.zaldator.core.share.data.SqlTable} object.
	 * @param sourceTable a {@link com.zaldator.core.share.data.SqlTable} object.
	 * @return a {@link com.zaldator.core.share.data.SqlTable} object.
	 */
	public SqlTable appendSourceTableData(SqlTable myTable, SqlTable sourceTable) {
		// A null source returns the lookup table unchanged.
		if (sourceTable == null) {
			return myTable;
		}
		// Source columns are added to the lookup table first, so copyRow has target columns.
		for (final SqlTableField field : sourceTable.getFields()) {
			myTable.addField(field);
		}
		// Indexes lookup rows by hId, proId and lot joined with '^v^'. Duplicate keys keep the
		// last row; for example, rows 2 and 5 both keyed '10^v^7^v^A' map to 5.
		final Map<String, Integer> keyMap = new HashMap<>();
		for (int rec = 1; rec <= myTable.size(); rec++) {
			final String key = myTable.getValueStr(rec, "hId") + "^v^" +
					myTable.getValueStr(rec, "proId") + "^v^" +
					myTable.getValueStr(rec, "lot");
			keyMap.put(key, rec);
		}
		// A source row matches when its orderId, proId and lot form the same key. Unmatched source
		// rows are dropped, and lookup rows without a match keep their values. Several source rows
		// with one key each overwrite the same target row, so the last one wins.
		for (int rec = 1; rec <= sourceTable.size(); rec++) {
			final String key = sourceTable.getValueStr(rec, "orderId") + "^v^" +
					sourceTable.getValueStr(rec, "proId") + "^v^" +
					sourceTable.getValueStr(rec, "lot");
			if (keyMap.containsKey(key)) {
				SqlTableLib.copyRow(rec, sourceTable, keyMap.get(key), myTable);
			}
		}
		return myTable;
	}

	/** {@inheritDoc} */
	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		// Adds conditions and parameters to a search before it runs. The branches cover the
		// business-flow product lookup, the header flow type field, the flow component's source
		// and product columns, location lookups and other footer columns.
		super.lookupParameter(event);
		final String compId = ConvertLib.toString(event.getComponentId());
		final StParameter param = (StParameter) event.getSource();
		final List<FormatCond> appendConds = param.getAppendConds();

		// For the product lookup, pending lists of chosen source documents narrow the search:
		// general sources by hId, and oldso, po and ASN sources by sourceType plus sourceId. Each
		// list is set to null once used, so the narrowing applies to one lookup only.
		if (compId.equals("mainFooter_proId_lookupType")) {
			String sourceIds = "";
			// the list of not completed sourceId
			final SqlTable lookupList = (SqlTable) getVariable(getFTName() + "_sourceId_lookupList");
			if (lookupList != null && lookupList.size() > 0) {
				String idList = "";
				// Builds a comma-separated id list; for example, ids 4, 9 and 11 give '4,9,11'. '1
				// = 2' is a condition no row meets, used when the list string is empty.
				for (int i = 1; i <= lookupList.size(); i++) {
					if (i > 1) {
						idList += ",";
					}
					idList += lookupList.getLong(i, "id");
				}
				if (idList.length() == 0) {
					appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
				} else {
					appendConds.add(ErpQueryUtil.simpleCond("hId", "in", idList));
				}
				// Only the general list's ids are kept in sourceIds, which are later passed to the
				// slave outstanding SQL.
				sourceIds = idList;
				setVariable(getFTName() + "_sourceId_lookupList", null);
			}
			// the list of not completed sourceId for oldso
			final SqlTable soList = (SqlTable) getVariable(getFTName() + "_soId_lookupList");
			if (soList != null && soList.size() > 0) {
				String idList = "";
				for (int i = 1; i <= soList.size(); i++) {
					if (i > 1) {
						idList += ",";
					}
					idList += soList.getLong(i, "id");
				}
				if (idList.length() == 0) {
					appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
				} else {
					appendConds.add(ErpQueryUtil.simpleCond("sourceType", "=", "oldso"));
					appendConds.add(ErpQueryUtil.simpleCond("sourceId", "in", idList));
				}
				setVariable(getFTName() + "_soId_lookupList", null);
			}
			// the list of not completed sourceId for po
			final SqlTable poList = (SqlTable) getVariable(getFTName() + "_poId_lookupList");
			if (poList != null && poList.size() > 0) {
				String idList = "";
				for (int i = 1; i <= poList.size(); i++) {
					if (i > 1) {
						idList += ",";
					}
					idList += poList.getLong(i, "id");
				}
				if (idList.length() == 0) {
					appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
				} else {
					appendConds.add(ErpQueryUtil.simpleCond("sourceType", "=", "po"));
					appendConds.add(ErpQueryUtil.simpleCond("sourceId", "in", idList));
				}
				setVariable(getFTName() + "_poId_lookupList", null);
			}
			// the list of not completed sourceId for ASN
			final SqlTable asnList = (SqlTable) getVariable(getFTName() + "_asnId_lookupList");
			if (asnList != null && asnList.size() > 0) {
				String idList = "";
				for (int i = 1; i <= asnList.size(); i++) {
					if (i > 1) {
						idList += ",";
					}
					idList += asnList.getLong(i, "id");
				}
				if (idList.length() == 0) {
					appendConds.add(ErpQueryUtil.simpleCond("1 = 2"));
				} else {
					// The ASN source type comes from getAsnType, which returns an empty string
					// here; a subclass supplies the value compared.
					appendConds.add(ErpQueryUtil.simpleCond("sourceType", "=", getAsnType()));
					appendConds.add(ErpQueryUtil.simpleCond("sourceId", "in", idList));
				}
				setVariable(getFTName() + "_asnId_lookupList", null);
			}

			// The row index comes from the '<footer>_rowIndex' variable set by an earlier lookup
			// step, not from the event.
			final int rowIndex = ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex"));
			final String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
			final BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);

			// Items that check the flow type add the closed-document parameter to the search.
			if (item != null && item.isCheckFlowType()) {
				TradeBeanUtil.addClosedParameter(event.getStSearch(), param);
			}
			// The row's loadOutQty is also published as '<footer>_loadOutQty'.
			final boolean loadOutQty = ConvertLib.toBoolean(getMainFooter().getValue(rowIndex, "loadOutQty"));
			setVariable(getFTName() + "_loadOutQty", loadOutQty);

			// With outstanding loading on, the helper is first asked for a slave-table subquery.
			// If it returns one, it is passed as the slaveOutSql and slaveName parameters;
			// otherwise a plain outstanding condition is appended. Both paths need a helper
			// resolved from the item.
			if (item != null && item.isLoadOutstanding() && loadOutQty) {
				final String sourceModule = item.getModule();
				final String lookupType = event.getLookupAction().getLookupType();
				final LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
				if (outHelper != null) {
					// setup the sql for slave out standing
					final String slaveSql = outHelper.getSlaveOutStandingSql(loadGpCoData(), getModule(), sourceModule, getMainData(), sourceIds);
					if (!StringLib.isEmpty(slaveSql)) {
						param.addParam("slaveOutSql", slaveSql);
						param.addParam("slaveName", outHelper.getSlaveName(getModule(), sourceModule));
					} else {
						// normal handling
						appendConds.add(outHelper.getOutStandingFormatCond(getModule(), sourceModule, lookupType, getBeId(), getMainData().getLong(1, "id")));
					}
				}
			}
		}

		// Flow type lookups (bsFLowType or approvedBsFLowType on the header flowTypeId field) take
		// their filters from BsFlowUtil, which is also told whether 'pro' is an allowed source.
		if (!StringLib.isEmpty(getMTName()) && (getMTName() + "_flowTypeId").equals(compId)
				&& (event.getLookupAction().getLookupType().equals("bsFLowType")
						|| event
						.getLookupAction().getLookupType()
						.equals("approvedBsFLowType"))) {
			BsFlowUtil.setlookupParameter(param, getMainData(), getModule(), getBeId(),
					ConvertLib.toBoolean(getVariable("hasProSource")));
		} else if (compId.equals(BsFlowUtil.getBsFlowCompId(getModule())) && getMainFooter() != null
				&& getMainFooter().isFieldExist("sourceType")) {
			final String columnName = event.getLookupAction().getFrom();
			String lookupType = event.getLookupAction().getLookupType();
			final int index = event.getLookupAction().getRowIndex();
			final String sourceType = getMainFooter().getValueStr(index, "sourceType");
			final BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);

			if (item != null) {
				final String sourceModule = item.getModule();

				final long flowTypeId = getMainData().getLong(1, "flowTypeId");
				// After the switch, the event, the parameter and '<footer>_sourceId_lookupType'
				// all carry the new type, and the format is reset. The row index is stored for
				// lookupData and updateMainFooterBySourceId.
				if (columnName.equals("sourceId") && !sourceModule.equals(BsFlowUtil.getBsFlow(getModule()).getSkipModule())) {
					lookupType = getSourceTranLookupType(sourceType);
					event.getLookupAction().setLookupType(lookupType);
					param.setStSearch(lookupType);
					param.setFormat(null);
					setVariable(getFTName() + "_sourceId_lookupType", lookupType);
					setVariable(getFTName() + "_rowIndex", index);
					// Apply Filter
					final String chkTableName = item.getOutstrandingTable();
					if (!StringLib.isEmpty(chkTableName)) {
						final DdTable ddTable = CawGlobal.getDDTable(chkTableName);
						String addSql = getSourceAddSql(chkTableName);
						if (ddTable.getColumn().containsKey("completed")) {
							addSql += " and " + chkTableName + ".completed = 0";
						}
						final boolean loadOutQty = ConvertLib.toBoolean(getMainFooter().getValue(index, "loadOutQty"));
						if (loadOutQty && item.isLoadOutstanding()) {
							// get the helper and build the additional condition
							final LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
							if (outHelper != null && ddTable != null) {
								// first try to get direct subqry (for slave table handling)
								final String slaveSql = outHelper.getSlaveOutStandingSql(loadGpCoData(), getModule(), sourceModule, getMainData(), "");
								if (!StringLib.isEmpty(slaveSql)) {
									param.addParam("slaveOutSql", slaveSql);
									param.addParam("slaveName", outHelper.getSlaveName(getModule(), sourceModule));
									addSql = "";
								} else {
									// normal handling
									final String outstrandingSQL = outHelper.getOutStandingSql(getModule(), sourceModule, chkTableName, getBeId(), getMainData().getLong(1, "id"));
									if (!StringLib.isEmpty(outstrandingSQL)) {
										addSql += " and " + outstrandingSQL;
									}
								}
							}
						}
						// For example, source st 'src', table 'srcft' and addSql ' and
						// srcft.completed = 0' give ' #src#.id in (select straight_join srcft.hId
						// from srcft where #src#.id = srcft.hId  and srcft.completed = 0)'.
						if (!StringLib.isEmpty(addSql)) {
							final String lookupType_stInfo = CawGlobal.getSearchInfo(lookupType).getSrcSt();
							final String chkSourceSQL = " #" + lookupType_stInfo + "#.id" + " in (select straight_join " + chkTableName
									+ ".hId from " + chkTableName + " where #" + lookupType_stInfo + "#.id = " + chkTableName + ".hId " + addSql + ")";
							appendConds.add(ErpQueryUtil.simpleCond(chkSourceSQL));
						}
					}
					// Flow-type checking adds a condition from applyBsFlowCond for the header flow
					// type. The closed parameter is added in every sourceId case, whether or not
					// the flow type is checked.
					if (item.isCheckFlowType()) {
						appendConds.add(BsFlowUtil.applyBsFlowCond(lookupType, sourceModule, getModule(), flowTypeId));
					}
					TradeBeanUtil.addClosedParameter(event.getStSearch(), param);
				} else if (columnName.equals(BsFlowUtil.getBsFlow(getModule()).getSkipModule() + "Id")) {
					// only when any source type is available
					if (((ArrayList<?>) getVariable("sourceList")).size() > 0) {
						lookupType = getSourceKeyLookupType(sourceType);
						event.getLookupAction().setLookupType(lookupType);
						param.setStSearch(lookupType);
						param.setFormat(null);
						setVariable(getFTName() + "_proId_lookupType", lookupType);
						applyProFilter(lookupType, sourceType, flowTypeId, index, item, appendConds, param);
					} else {
						appendConds.add(ErpQueryUtil.simpleCond(" 1= 2"));
					}
				}
			}
		}
		// Location lookups are restricted to the module's location types unless that list is '0'.
		// On footer rows the locations may further be filtered by the stock available for the
		// row's product and lot.
		if (event.getLookupAction().getLookupType().equals("loc") || event.getLookupAction().getLookupType().equals("approvedLoc")
				|| event.getLookupAction().getLookupType().equals("poscoreApprovedLocWithGITS")) {
			final String locTypeList = TradeUtil.getLocTypeIdList(getBeId(), getModule());
			if (!locTypeList.equals("0")) {
				final String locTypeField = "locTypeId";
				appendConds.add(ErpQueryUtil.simpleCond(locTypeField, "in", locTypeList));
			}
			if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null && compId.equals("mainFooter")) {
				final int index = event.getLookupAction().getRowIndex();
				final int newLotNo = getMainFooter().getInteger(index, "newLotno");
				boolean positive = ConvertLib.toBoolean(this.getController().getVariable("showLotnowpos"));
				boolean nonzero = ConvertLib.toBoolean(this.getController().getVariable("showLotnownz"));
				// A new lot (newLotno 1) turns both stock filters off. Otherwise they apply only
				// when the row has a lotNoId above 0 and the lookup doesn't come from alocId.
				// Positive takes precedence: with both settings on the condition is '> 0', and
				// with only nonzero it is '!= 0'.
				if (newLotNo == 1) {
					positive = false;
					nonzero = false;
				} else if ((getMainFooter().isFieldExist("lotNoId") && getMainFooter().getLong(index, "lotNoId") > 0)
						&& !event.getLookupAction().getFrom().equals("alocId") && (positive || nonzero)) {
					if (positive || nonzero) {
						final FormatCond cond = new FormatCond();
						// For example, business entity 1, module 'mod', header id 50, product 7
						// and lot id 88 give 'calc_locstkavail(1, 'mod', 50, '<tDate>', #loc#.id,
						// 7, 88) > 0' when positive is on.
						cond.setCondString("calc_locstkavail(" + getBeId() + ", '" + getModule() + "', "
								+ getMainData().getValueStr(1, "id") + ", '" + getMainData().getValueStr(1, "tDate")
								+ "', #loc#.id, " + getMainFooter().getValueStr(index, "proId") + ", "
								+ getMainFooter().getValueStr(index, "lotNoId")
								+ ") " + (positive ? ">" : "!=") + " 0");
						appendConds.add(cond);
					}
				}
			}
		} else if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null && compId.equals("mainFooter")) {
			final String columnName = event.getLookupAction().getFrom();
			final int index = event.getLookupAction().getRowIndex();

			// Unit lookups list non-expired units of the row's product that are valid on a date.
			// That date is the source document's tDate when the row's source module, other than
			// 'pro', has a main table with a tDate column; otherwise it is the header tDate, or
			// today when that is empty.
			if (columnName.equals("unitId") && event.getLookupAction().getLookupType().equals("proUnit")) {
				appendConds.add(ErpQueryUtil.simpleCond("proUnit.hId", "=", getMainFooter().getLong(index, "proId") + ""));
				appendConds.add(ErpQueryUtil.simpleCond("proUnit.expired", "=", "0"));
				final String sourceType = ConvertLib.toString(getMainFooter().getValueStr(index, "sourceType"));
				boolean matchSource = false;
				final Module sourceModule = CawGlobal.getModule(BsFlowUtil.getBsFlowModule(getModule(), sourceType));
				if (sourceModule != null && !sourceModule.getName().equals("pro")) {
					final String mainTableName = sourceModule.getMainTable();
					if (CawGlobal.getDDTable(mainTableName) != null && CawGlobal.getDDTable(mainTableName).getColumn().containsKey("tDate")) {
						appendConds.add(ErpQueryUtil.simpleCond("(select tDate from " + mainTableName + " where id = "
								+ getMainFooter().getLong(index, "sourceId") + ") between #proUnit#.effDate and #proUnit#.endDate"));
						matchSource = true;
					}
				}

				if (!matchSource) {
					String tDate = getMainData().getValueStr(1, "tDate");
					if (StringLib.isEmpty(tDate)) {
						tDate = DateLib.dateToString(DateLib.getCurDate());
					}
					appendConds.add(ErpQueryUtil.simpleCond("proUnit.effDate", "<=", tDate));
					appendConds.add(ErpQueryUtil.simpleCond("proUnit.endDate", ">=", tDate));
				}
			} else if (columnName.equals("proId")) {
				// Product lookups use the header tDate, or today when it is empty, to build
				// TradeUtil's product conditions.
				String tDate = getMainData().getValueStr(1, "tDate");
				if (StringLib.isEmpty(tDate)) {
					tDate = DateLib.dateToString(DateLib.getCurDate());
				}
				final String lookupType = event.getLookupAction().getLookupType();
				appendConds.addAll(TradeUtil.getProductSearchCond(lookupType, tDate));
			} else if (MacUtil.isIn(columnName, new String[] { "packingUnitId", "innerUnitId" })) {
				// packingUnitId switches to the packingUnit lookup. Both packing columns then get
				// filters for the row from ProPackUtil.
				if (columnName.equals("packingUnitId")) {
					event.getLookupAction().setLookupType("packingUnit");
					param.setStSearch("packingUnit");
					param.setFormat(null);
				}
				ProPackUtil.setlookupParameter(param, columnName, getMainFooter(), index);
			} else if (columnName.equals("refCode")) {
				// add basic filter for source temp table
				setlookupParameter(param, columnName, index + "");
				// add prod filter for gridsrc detail table
				final String sourceType = getMainFooter().getValueStr(index, "sourceType");
				// The product filter is added only when the key lookup type for the row's source
				// shares its source st with the search in use.
				final BsFlowItem item = BsFlowUtil.getBsFlowItem(getModule(), sourceType);
				if (item != null) {
					final long flowTypeId = getMainData().getLong(1, "flowTypeId");
					final String lookupType = getSourceKeyLookupType(sourceType);
					if (CawGlobal.getSearchInfo(lookupType).getSrcSt()
							.equals(CawGlobal.getSearchInfo(param.getStSearch()).getSrcSt())) {
						applyProFilter(lookupType, sourceType, flowTypeId, index, item, appendConds, param);
					}
				}
			} else if (columnName.equals("sourceId")) {
				// sourceId lookups for oldso, po, aso and asi sources take their source table and
				// column from the footer's soId, poId or asnId field when it exists, set on both
				// the parameter and the lookup action.
				final String sourceType = getMainFooter().getValueStr(index, "sourceType");
				if ("oldso".equals(sourceType) && getMainFooter().isFieldExist("soId")) {
					param.setSrcTable(getFTName());
					param.setSrcColumn("soId");
					event.getLookupAction().setSrcTable(getFTName());
					event.getLookupAction().setSrcColumn("soId");
				} else if ("po".equals(sourceType) && getMainFooter().isFieldExist("poId")) {
					param.setSrcTable(getFTName());
					param.setSrcColumn("poId");
					event.getLookupAction().setSrcTable(getFTName());
					event.getLookupAction().setSrcColumn("poId");
				} else if (isIn(sourceType, new String[] { "aso", "asi" }) && getMainFooter().isFieldExist("asnId")) {
					param.setSrcTable(getFTName());
					param.setSrcColumn("asnId");
					event.getLookupAction().setSrcTable(getFTName());
					event.getLookupAction().setSrcColumn("asnId");
				}
			} else if (columnName.equals("dualUnitId") && event.getLookupAction().getLookupType().equals("proDualUnit")) {
				// Dual unit lookups get their parameters for the row from TradeBeanUtil.
				TradeBeanUtil.addDualUnitParameter(param, getMainFooter(), index);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {
		// refCode and proId need a source type, and when a flow type is set, that type must appear
		// in srcModuleNames as 'type^v^'. For example, with 'so^v^po^v^' a row of 'po' is editable
		// and one of 'dn' is not. flowTypeId 0 allows any non-empty source type.
		if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null && tableName.equals(getFTName())) {
			if (MacUtil.isIn(columnName, new String[] { "refCode", "proId" })) {
				final String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
				final long flowTypeId = getMainData().getLong(1, "flowTypeId");
				final String srcModuleNames = ConvertLib.toString(getVariable("srcModuleNames"));
				return !StringLib.isEmpty(sourceType) && (flowTypeId == 0 || srcModuleNames.contains(sourceType + "^v^"));
			} else if (columnName.equals("amt")) {
				return TradeUtil.isEditAmt(getBeId());
			} else if (columnName.equals("loadOutQty")) {
				final String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
				return BsFlowCoreUtil.loadOutstanding(getModule(), sourceType);
			} else if (columnName.equals("sourceId")) {
				// sourceId follows the same flow type rule but also stays read-only when the
				// source type is the skip module.
				final String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
				final String srcModuleNames = ConvertLib.toString(getVariable("srcModuleNames"));
				final long flowTypeId = getMainData().getLong(1, "flowTypeId");
				return !StringLib.isEmpty(sourceType) && !sourceType.equals(BsFlowUtil.getBsFlowSkipModule(getModule()))
						&& (flowTypeId == 0 || srcModuleNames.contains(sourceType + "^v^"));
			}
		}
		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	/** {@inheritDoc} */
	@Override
	public String getFooterLookupSearchType(String tableName, int rowIndex, String columnName) {
		if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null && tableName.equals(getFTName())) {
			// The product column's search type always follows the row's source type.
			if (columnName.equals("proId")) {
				final String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
				return getSourceKeyLookupType(sourceType);
			}
		}
		return super.getFooterLookupSearchType(tableName, rowIndex, columnName);
	}

	/** {@inheritDoc} */
	@Override
	public String getFooterLookupType(String tableName, int rowIndex, String columnName) {
		if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null && tableName.equals(getFTName())) {
			// sourceId uses the transaction lookup type for the row's source. proId overrides only
			// for 'pro' sources. lotnoLookupAttr columns pass the number after the 15-character
			// prefix, so 'lotnoLookupAttr3' gives 3.
			if (columnName.equals("sourceId")) {
				final String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
				return getSourceTranLookupType(sourceType);
			} else if (columnName.equals("proId")) {
				final String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
				if (sourceType.equals("pro")) {
					return getSourceKeyLookupType(sourceType);
				}
			} else if (columnName.startsWith("lotnoLookupAttr")) {
				return getAttrLookup(Integer.parseInt(columnName.substring(15)));
			}
		}
		return super.getFooterLookupType(tableName, rowIndex, columnName);
	}

	/** {@inheritDoc} */
	@Override
	public void footerDefault(String tableName, int rowIndex) {
		// New main footer rows get defaultSourceType from prepareForData, the matching loadOutQty
		// and, when the column exists, the header location.
		super.footerDefault(tableName, rowIndex);
		if (getFTName().equals(tableName)) {
			final String sourceType = ConvertLib.toString(getVariable("defaultSourceType"));
			getMainFooter().setValue(rowIndex, "sourceType", sourceType);
			getMainFooter().setValue(rowIndex, "loadOutQty", BsFlowCoreUtil.loadOutstanding(getModule(), sourceType));
			if (getMainFooter().isFieldExist("locId")) {
				getMainFooter().setValue(rowIndex, "locId", getMainData().getValue(1, "locId"));
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean beforeFooterDelete(String tableName, int rowIndex) {
		if (tableName.equals(getFTName())) {
			// The row's footerKey is stored under '<table>_footerKey' before the core delete
			// removes the row.
			setVariable(tableName + "_footerKey", getMainFooter().getValueStr(rowIndex, "footerKey"));
		}
		return super.beforeFooterDelete(tableName, rowIndex);
	}

	/** {@inheritDoc} */
	@Override
	public void afterFooterDupCol(String tableName, int orgIndex, int tarIndex, String columnName) {
		super.afterFooterDupCol(tableName, orgIndex, tarIndex, columnName);
		// Duplicating a sourceId cell also copies sourceType, so the target row keeps the pair
		// consistent.
		if (tableName.equals(getFTName()) && columnName.equals("sourceId")) {
			getEntity().getData(tableName).setValue(tarIndex, "sourceType",
					getEntity().getData(tableName).getValue(orgIndex, "sourceType"));
		}
	}

	/** {@inheritDoc} */
	@Override
	public void afterFooterDupRow(String tableName, int orgIndex, int tarIndex) {
		// A duplicated main footer row gets a new lot and a new footerKey. When the original was a
		// new lot, the copy's lotnoLot and lotNoId are emptied so the copy doesn't share that lot.
		super.afterFooterDupRow(tableName, orgIndex, tarIndex);
		if (tableName.equals(getFTName())) {
			if (getMainFooter().isFieldExist("proId")) {
				TradeBeanUtil.generateLOT(tarIndex, getMainFooter());
			}

			if (getMainFooter().isFieldExist("footerKey")) {
				// footerKey is blanked first, guarded by the target being a valid 1-based row, and
				// then genSubFooterkey fills it.
				if (getMainFooter() != null && tarIndex >= 1 && tarIndex <= getMainFooter().size()) {
					getMainFooter().setValue(tarIndex, "footerKey", "");
				}
				MacUtil.genSubFooterkey(tarIndex, getMainFooter());
			}

			if (getMainFooter().isFieldExist("newLotno") && getMainFooter().isFieldExist("lotnoLot")
					&& getMainFooter().getInteger(orgIndex, "newLotno") == 1) {
				getMainFooter().setValue(tarIndex, "lotnoLot", "");
				getMainFooter().setValue(tarIndex, "lotNoId", 0);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void afterCopyExcel(String tableName, int rowIndex, JSONObject extParams) {
		// After spreadsheet rows are pasted starting at rowIndex, fieldList holds the pasted
		// column names and dataList one entry per pasted row; row rowIndex + rec is handled for
		// rec from 0. Columns that weren't pasted are filled from product data.
		super.afterCopyExcel(tableName, rowIndex, extParams);
		if (tableName.equals(getFTName()) && extParams.containsKey("fieldList") && extParams.containsKey("dataList")) {
			final List<String> fieldList = JSON.parseArray(extParams.getString("fieldList"), String.class);
			final List<String> dataList = JSON.parseArray(extParams.getString("dataList"), String.class);

			// Pasted lots are not kept: when lot was among the columns, it is cleared on every
			// pasted row.
			if (fieldList.contains("lot") && getMainFooter().isFieldExist("lot")) {
				for (int rec = 0; rec < dataList.size(); rec++) {
					getMainFooter().setValue(rowIndex + rec, "lot", "");
				}
			}

			if (fieldList.contains("proId") && getMainFooter().isFieldExist("proId")) {
				// rowIndexs is created only when refCode exists but wasn't pasted, and it collects
				// the rows whose reference code is filled at the end. assignRowIndexs collects
				// every row with a product for dual unit assignment.
				List<Integer> rowIndexs = null;
				final List<Integer> assignRowIndexs = ListLib.newList();
				if (!fieldList.contains("refCode") && getMainFooter().isFieldExist("refCode")) {
					rowIndexs = ListLib.newList();
				}

				for (int rec = 0; rec < dataList.size(); rec++) {
					// A row with no source document and no pasted sourceType becomes a 'pro' row,
					// or is wiped and skipped when 'pro' isn't an allowed source.
					if (getMainFooter().isFieldExist("sourceType") && getMainFooter().getLong(rowIndex + rec, "sourceId") == 0
							&& !fieldList.contains("sourceType")) {
						if (!ConvertLib.toBoolean(getVariable("hasProSource"))) {
							clearMainFooterInfo(rowIndex + rec);
							continue;
						}
						getMainFooter().setValue(rowIndex + rec, "sourceType", "pro");
					}
					if (getMainFooter().getLong(rowIndex + rec, "proId") != 0) {
						assignRowIndexs.add(rowIndex + rec);
						if (rowIndexs != null) {
							rowIndexs.add(rowIndex + rec);
						}
						// Product data is fetched only if unitId, bDesc or dDesc is missing from
						// the pasted columns.
						if (!fieldList.contains("unitId") || !fieldList.contains("bDesc") || !fieldList.contains("dDesc")) {
							final String sourceType = getMainFooter().getValueStr(rowIndex + rec, "sourceType");
							final String lookupType = getSourceKeyLookupType(sourceType);
							final SqlTable proList = ErpQueryUtil.searchWsData(lookupType, null,
									TradeUtil.getProductSearchCond(Long.valueOf(getMainFooter().getLong(rowIndex + rec, "proId")), lookupType,
											getMainData().getValueStr(1, "tDate")));
							if (proList != null && proList.size() > 0) {
								final String proLookupType = TradeUtil.getPreProductLookupType(lookupType);
								// For 'pro' sources the lot flags are read through the product
								// lookup prefix ('<prefix>.id.proco.'); other sources return them
								// as plain columns.
								if ("pro".equals(sourceType)) {
									getMainFooter().setValue(rowIndex + rec, "useLotno", proList.getValue(1, proLookupType + ".id.proco.useLotno"));
									getMainFooter().setValue(rowIndex + rec, "soleLotno", proList.getValue(1, proLookupType + ".id.proco.soleLotno"));
									getMainFooter().setValue(rowIndex + rec, "inventoryItem", proList.getValue(1, proLookupType + ".id.proco.inventoryItem"));
								} else {
									getMainFooter().setValue(rowIndex + rec, "useLotno", proList.getValue(1, "useLotno"));
									getMainFooter().setValue(rowIndex + rec, "soleLotno", proList.getValue(1, "soleLotno"));
									getMainFooter().setValue(rowIndex + rec, "inventoryItem", proList.getValue(1, "inventoryItem"));
								}

								// Descriptions take the plain value, then the desc__lang or
								// dDesc__lang column when present, and then i18n handling when
								// i18nField is returned.
								if (!fieldList.contains("bDesc") && getMainFooter().isFieldExist("bDesc")) {
									getMainFooter().setValue(rowIndex + rec, "bDesc", proList.getString(1, "desc"));
									if (proList.isFieldExist("desc__lang")) {
										getMainFooter().setValue(rowIndex + rec, "bDesc", proList.getString(1, "desc__lang"));
									}

									if (proList.isFieldExist("i18nField")) {
										MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", "desc", getFTName(), "bDesc", rowIndex + rec, 1, true);
									}
								}

								if (!fieldList.contains("dDesc") && getMainFooter().isFieldExist("dDesc")) {
									getMainFooter().setValue(rowIndex + rec, "dDesc", proList.getString(1, "dDesc"));
									if (proList.isFieldExist("dDesc__lang")) {
										getMainFooter().setValue(rowIndex + rec, "dDesc", proList.getString(1, "dDesc__lang"));
									}

									if (proList.isFieldExist("i18nField")) {
										MacBeanUtil.setI18nTextFieldValue(getMainFooter(), proList, "pro", getFTName(), "dDesc", rowIndex + rec, 1, true);
									}
								}

								// setLookupShow first loads the proUnit display from the same
								// product row, then unitId takes the price row id under the lookup
								// prefix.
								if (!fieldList.contains("unitId") && getMainFooter().isFieldExist("unitId")) {
									setLookupShow(true, "proUnit", proList, 1, lookupType + ".id.price.unitId.unit.");
									getMainFooter().setValue(rowIndex + rec, "unitId", proList.getValue(1, proLookupType + ".id.price.id"));
								}
							}
						}

						// set default 1 unit qty and 1 dual unit qty info here
						if (MacUtil.isIn(this.getModule(), BuyXGetYUtil.getBgxyTran())) {
							if (BuyXGetYUtil.enableBuyXGetY(getBeId())) {
								// for bugxy
								final long beId =getBeId();
								final boolean incQty1 = fieldList.contains("qty1");
								final boolean incQty2 = fieldList.contains("qty2");
								final boolean incQty = fieldList.contains("qty");
								// unit1Id follows unitId unless unit1Id was pasted, in which case
								// unitId follows unit1Id. unit2Id defaults to unitId when not
								// pasted.
								if (!fieldList.contains("unit1Id")) {
									getMainFooter().setValue(rowIndex + rec, "unit1Id", getMainFooter().getValue(rowIndex + rec, "unitId"));
								} else {
									getMainFooter().setValue(rowIndex + rec, "unitId", getMainFooter().getValue(rowIndex + rec, "unit1Id"));
								}
								if (!fieldList.contains("unit2Id")) {
									getMainFooter().setValue(rowIndex + rec, "unit2Id", getMainFooter().getValue(rowIndex + rec, "unitId"));
								}
								// get value and uint
								if (incQty || incQty1 || incQty2) {
									final long unitId = getMainFooter().getLong(rowIndex + rec, "unitId");
									final long unit1Id = getMainFooter().getLong(rowIndex + rec, "unit1Id");
									final long unit2Id = getMainFooter().getLong(rowIndex + rec, "unit2Id");
									double qty = 0;
									double qty1 = 0;
									double qty2 = 0;
									//  set sub value
									if (incQty1 && incQty2) {
										qty1 = getMainFooter().getValueNum(rowIndex + rec, "qty1");
										qty2 = getMainFooter().getValueNum(rowIndex + rec, "qty2");
										qty = TradeBeanUtil.calcQty(beId, unitId, qty1, unit1Id, qty2, unit2Id);
									} else  {
										// only qty
										if (incQty) {
											qty = getMainFooter().getValueNum(rowIndex + rec, "qty");
											if (!incQty1 && !incQty2) {
												//  dont have any sub field for qty one
												qty1 = qty;
											} else if (!incQty1) {
												// no normal uint, enable dual uint
												qty2 = getMainFooter().getValueNum(rowIndex + rec, "qty2");
												qty1 = TradeBeanUtil.calcQty(beId, unit1Id, qty, unitId, -qty2, unit2Id);
											} else if (!incQty2) {
												// no dual uint, enable normal uint
												qty1 = getMainFooter().getValueNum(rowIndex + rec, "qty1");
												// The remainder is rounded to the module's quantity
												// decimals before conversion; for example, qty 10
												// and qty1 7.5 leave 2.5 to convert to unit2Id, and
												// a zero remainder leaves qty2 at 0.
												final double calcQty = MathLib.round(qty - qty1, getQtyDecimal());
												if (calcQty != 0) {
													qty2 = TradeBeanUtil.calcQty(beId, unit2Id, calcQty, unitId);
												}
											}
										} else {
											if (incQty1) {
												qty1 = getMainFooter().getValueNum(rowIndex + rec, "qty1");
												qty = qty1;
											} else if (incQty2) {
												qty2 = getMainFooter().getValueNum(rowIndex + rec, "qty2");
												qty = TradeBeanUtil.calcQty(beId, unitId, qty2, unit2Id);
											}
										}
									}

									getMainFooter().setValue(rowIndex + rec, "qty", qty);
									getMainFooter().setValue(rowIndex + rec, "qty1", qty1);
									getMainFooter().setValue(rowIndex + rec, "qty2", qty2);
								}
							} else {
								// Without BuyXGetY, a pasted qty is taken as all in the first
								// unit: qty1 equals qty, qty2 is 0, and both unit ids are set to
								// unitId.
								final boolean incQty = fieldList.contains("qty");
								if (incQty) {
									final double qty = getMainFooter().getValueNum(rowIndex + rec, "qty");
									final long unitId= getMainFooter().getLong(rowIndex + rec, "unitId");
									getMainFooter().setValue(rowIndex + rec, "qty1", qty);
									getMainFooter().setValue(rowIndex + rec, "qty2", 0);
									getMainFooter().setValue(rowIndex + rec, "unit1Id", unitId);
									getMainFooter().setValue(rowIndex + rec, "unit2Id", unitId);
								}
							}
						}

						// Each pasted product row is marked not completed, gets loadOutQty for its
						// source type and a new lot, and a footerKey when that column exists.
						if (getMainFooter().isFieldExist("completed")) {
							getMainFooter().setValue(rowIndex + rec, "completed", false);
						}

						if (getMainFooter().isFieldExist("loadOutQty")) {
							getMainFooter().setValue(rowIndex + rec, "loadOutQty",
									BsFlowCoreUtil.loadOutstanding(getModule(), getMainFooter().getValueStr(rowIndex + rec, "sourceType")));
						}
						TradeBeanUtil.generateLOT(rowIndex + rec, getMainFooter());
						if (getMainFooter().isFieldExist("footerKey")) {
							MacUtil.genSubFooterkey(rowIndex + rec, getMainFooter());
						}
					}
				}
				// Dual units are assigned in one call for all rows with a product, unless
				// dualUnitId was pasted.
				if (!fieldList.contains("dualUnitId") && getMainFooter().isFieldExist("dualUnitId")) {
					MacBeanUtil.assignDualUnit(getBeId(), getMainFooter(), assignRowIndexs);
				}

				// Reference codes are filled without a dialog for the rows in rowIndexs, using
				// cusId for sales editors or venId for purchase editors; a zero client id skips
				// this.
				if (rowIndexs != null && rowIndexs.size() > 0) {
					if (TradeUtil.isSalesEditor(getModule(), getBeId())) {
						long refId = getMainData().getLong(1, "cusId");
						if (refId != 0) {
							handleSalesRefcode(false, getBeId(), refId, (Date) getMainData().getValue(1, "tDate"),
									ConvertLib.toString(getVariable("descOrigin")), getMainFooter(), rowIndexs, getMainFooterId());
						}
					} else if (TradeUtil.isPurchaseEditor(getModule(), getBeId())) {
						long refId = getMainData().getLong(1, "venId");
						if (refId != 0) {
							handlePurchaseRefcode(false, getBeId(), refId, (Date) getMainData().getValue(1, "tDate"),
									ConvertLib.toString(getVariable("descOrigin")), getMainFooter(), rowIndexs, getMainFooterId());
						}
					}
				}
			}
		}
	}

	/**
	 * <p>getSourceTranLookupType.</p>
	 *
	 * @param sourceType a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String getSourceTranLookupType(String sourceType) {
		return BsFlowUtil.getSourceTranLookupType(getModule(), sourceType);
	}

	/**
	 * <p>getSourceKeyLookupType.</p>
	 *
	 * @param sourceType a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String getSourceKeyLookupType(String sourceType) {
		return BsFlowUtil.getSourceKeyLookupType(getModule(), sourceType);
	}

	/**
	 * <p>getVarSourceIdLookupType.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getVarSourceIdLookupType() {
		// Returns the lookup type that lookupParameter stored when a sourceId lookup switched
		// types.
		return ConvertLib.toString(getVariable(getFTName() + "_sourceId_lookupType"));
	}

	/**
	 * <p>getVarProIdLookupType.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getVarProIdLookupType() {
		// Returns the lookup type that lookupParameter stored when the skip module's product
		// column switched types.
		return ConvertLib.toString(getVariable(getFTName() + "_proId_lookupType"));
	}

	/**
	 * <p>clearMainFooterInfo.</p>
	 *
	 * @param rowIndex a int.
	 */
	public void clearMainFooterInfo(int rowIndex) {
		final SqlTable mFooter = getMainFooter();
		// Names the footer table after getFTName before clearing, and passes no lot table.
		mFooter.setName(getFTName());
		clearMainFooterInfo(mFooter, null, rowIndex);
	}

	/**
	 * <p>clearMainFooterInfo.</p>
	 *
	 * @param mFooter a {@link com.zaldator.core.share.data.SqlTable} object.
	 * @param mLotno a {@link com.zaldator.core.share.data.SqlTable} object.
	 * @param rowIndex a int.
	 */
	public void clearMainFooterInfo(SqlTable mFooter, SqlTable mLotno, int rowIndex) {
		TradeBeanUtil.clearMainFooterInfo(mFooter, mLotno, rowIndex);
	}

	/**
	 * <p>needUseOrigin.</p>
	 *
	 * @param sourceType a {@link java.lang.String} object.
	 * @return a boolean.
	 */
	@Deprecated
	public boolean needUseOrigin(String sourceType) {
		return TradeBeanUtil.needUseOrigin(this.getModule(), sourceType);
	}

	/**
	 * <p>needUsePriceOrigin.</p>
	 *
	 * @param sourceType a {@link java.lang.String} object.
	 * @param headerFlowTypeId a long.
	 * @param sourceFlowTypeId a long.
	 * @return a boolean.
	 */
	public boolean needUsePriceOrigin(String sourceType, long headerFlowTypeId, long sourceFlowTypeId) {
		return TradeBeanUtil.needUsePriceOrigin(this.getModule(), sourceType, headerFlowTypeId, sourceFlowTypeId);
	}

	/**
	 * <p>needUseDescOrigin.</p>
	 *
	 * @param sourceType a {@link java.lang.String} object.
	 * @param headerFlowTypeId a long.
	 * @param sourceFlowTypeId a long.
	 * @return a boolean.
	 */
	public boolean needUseDescOrigin(String sourceType, long headerFlowTypeId, long sourceFlowTypeId) {
		return TradeBeanUtil.needUseDescOrigin(this.getModule(), sourceType, headerFlowTypeId, sourceFlowTypeId);
	}

	/**
	 * <p>needAskLoadingOption.</p>
	 *
	 * @param sourceType a {@link java.lang.String} object.
	 * @return a boolean.
	 */
	public boolean needAskLoadingOption(String sourceType) {
		return TradeBeanUtil.needAskLoadingOption(this.getModule(), sourceType);
	}

	/**
	 * <p>askLoadingOption.</p>
	 *
	 * @param sourceType a {@link java.lang.String} object.
	 * @param changedFlowType a boolean.
	 */
	public void askLoadingOption(String sourceType, boolean changedFlowType) {
		// When the source type needs a loading option dialog, a controller-specific LoadingOption
		// is used if TradeBeanUtil finds one, and this bean otherwise. Source types without the
		// dialog go straight to product loading.
		if (needAskLoadingOption(sourceType)) {
			LoadingOption option = TradeBeanUtil.getLoadingOption(sourceType, this.getController());
			if (option == null) {
				option = this;
			}
			TradeWebUtil.askLoadingOption(option, this.getModule(), this.getFTName(), sourceType, changedFlowType, this.getBeId());
		} else {
			TradeWebUtil.handleLoadingProOption(this.getModule(), this.getFTName(), sourceType, changedFlowType);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void additionOption(CawDialog dialog) {
	}

	/** {@inheritDoc} */
	@Override
	public void handleLoadingDisc(String sourceType, SqlTable lookupSourceIdList) {
		// Empty Implementation
	}

	/** {@inheritDoc} */
	@Override
	public void handleLoadingRemarks(String sourceType, SqlTable lookupSourceIdList) {
		// Empty Implementation
	}

	/** {@inheritDoc} */
	@Override
	public void updateMainFooterBySourceId(EditTable eTable, boolean changedFlowType) {
		// Expands a multi-select of source documents into footer rows. The first document goes
		// into the row saved in '<footer>_rowIndex'; each further one goes into a row added
		// through the table model, and a refused add skips that document. Every row copies the
		// start row's sourceType and loadOutQty, takes its sourceId, shows the header data and
		// fires the client assignment event.
		final SqlTable lookupList = (SqlTable) getVariable(getFTName() + "_sourceId_lookupList");
		if (lookupList != null && lookupList.size() > 0) {
			boolean reload = false;
			// A null table means the call didn't come from the table itself. The mainFooter
			// component is looked up, and a partial update is sent at the end.
			if (eTable == null) {
				eTable = (EditTable) WebUtil.findComponent("mainFooter");
				reload = true;
			}
			int rowIndex = ConvertLib.toInteger(getVariable(getFTName() + "_rowIndex"));
			final String sourceType = getMainFooter().getValueStr(rowIndex, "sourceType");
			final boolean loadOutQty = getMainFooter().getBoolean(rowIndex, "loadOutQty");
			// Points the table's current cell at the start row before any rows are added.
			eTable.setCellRowid(getTableModel(getFTName()).getRowId(rowIndex));
			for (int i = 1; i <= lookupList.size(); i++) {
				// add row
				if (i != 1) {
					final boolean flag = getTableModel(getFTName()).triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (!flag) {
						continue;
					}
					rowIndex = eTable.getNewIndex();
				}
				getMainFooter().setValue(rowIndex, "sourceType", sourceType);
				getMainFooter().setValue(rowIndex, "loadOutQty", loadOutQty);
				getMainFooter().setValue(rowIndex, "sourceId", lookupList.getValue(i, "id"));
				// assigned header info
				setLookupShow(true, getSourceTranLookupType(sourceType), lookupList, i);
				// update footer
				if (reload && !changedFlowType) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
				}
				// fire client event
				getTableModel(eTable.getTableName()).assignedLookupData(eTable.getTableName(), rowIndex, lookupList, i);
			}
			if (changedFlowType) {
				for (int rec = 1; rec <= getMainFooter().size(); rec++) {
					eTable.fireTableRowUpdate(eTable.getModel().getRowId(rec));
				}
			}
			// re-load
			if (reload) {
				MacWebUtil.partialUpdateEditTable(eTable);
			}
			// The list is set to null once used, so a repeated call does nothing.
			setVariable(getFTName() + "_sourceId_lookupList", null);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setlookupParameter(StParameter stParam, String... paras) {
		super.setlookupParameter(stParam, paras);
		// Trade parameters are added after the core ones, using the header, the footer and the
		// same extra strings.
		TradeBeanUtil.setlookupParameter(getBeId(), this.getModule(), this.getMainData(), this.getMainFooter(), stParam, paras);
	}

	/** {@inheritDoc} */
	@Override
	public boolean footerCellVisible(String tableName, String columnName) {
		if (!StringLib.isEmpty(getFTName()) && getMainFooter() != null && tableName.equals(getFTName())) {
			// gw and nw need weight to be required. Dimension columns need dimensions or the pack
			// module, and packing columns need packing or the pack module.
			if (isIn(columnName, new String[] { "gw", "nw" })) {
				return TradeUtil.isRequiredWeight(getBeId());
			} else if (isIn(columnName, new String[] { "length", "width", "height", "volume" })) {
				return TradeUtil.isRequiredDimension(getBeId()) || this.getModule().equals("pack");		// packing list
			} else if (isIn(columnName, new String[] { "packingUnitId", "innerQty", "innerUnitId", "perCtn", "ctn", "packingDesc", "shipMark" })) {
				return TradeUtil.isRequiredPacking(getBeId()) || this.getModule().equals("pack");		// packing list
			} else if (isIn(columnName, new String[] { "loadOutQty" })) {
				// loadOutQty is shown when the module supports outstanding loading for the current
				// source options. sourceId and sourceLot are shown when the flow defines any
				// source type other than its skip module.
				return TradeWebUtil.isSupportOutstanding(getModule(), (ArrayList<ComboOption>) getVariable("sourceList"));
			} else if (isIn(columnName, new String[] { "sourceId", "sourceLot" })) {
				boolean editSource = false;
				final BsFlow flow = BsFlowUtil.getBsFlow(getModule());
				if (flow != null && flow.getSourceTypeList().size() > 0) {
					for (final String sourceType : flow.getSourceTypeList().keySet()) {
						if (!sourceType.equals(flow.getSkipModule())) {
							editSource = true;
							break;
						}
					}
				}
				return editSource;
			}
		}
		return super.footerCellVisible(tableName, columnName);
	}

	/**
	 * <p>isVenRefCtrl.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isVenRefCtrl() {
		return TradeUtil.isVenRefCtrl(getBeId());
	}

	/**
	 * <p>isCusRefCtrl.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isCusRefCtrl() {
		return TradeUtil.isCusRefCtrl(getBeId());
	}

	/**
	 * <p>handleSalesRefcode.</p>
	 *
	 * @param beId a long.
	 * @param cusId a long.
	 * @param tDate a {@link java.util.Date} object.
	 * @param descOrigin a {@link java.lang.String} object.
	 * @param footerTable a {@link com.zaldator.core.share.data.SqlTable} object.
	 * @param rowIndexs a {@link java.util.List} object.
	 */
	public void handleSalesRefcode(long beId, long cusId, Date tDate, String descOrigin, final SqlTable footerTable,
			final List<Integer> rowIndexs) {
		// The short form shows the dialog and targets the main footer's component id.
		handleSalesRefcode(true, beId, cusId, tDate, descOrigin, footerTable, rowIndexs, getMainFooterId());
	}

	/**
	 * <p>handleSalesRefcode.</p>
	 *
	 * @param showDialog a boolean.
	 * @param beId a long.
	 * @param cusId a long.
	 * @param tDate a {@link java.util.Date} object.
	 * @param descOrigin a {@link java.lang.String} object.
	 * @param footerTable a {@link com.zaldator.core.share.data.SqlTable} object.
	 * @param rowIndexs a {@link java.util.List} object.
	 * @param editTableId a {@link java.lang.String} object.
	 */
	public void handleSalesRefcode(boolean showDialog, long beId, long cusId, Date tDate, String descOrigin, final SqlTable footerTable,
			final List<Integer> rowIndexs, String editTableId) {
		// The options are sent as a JSON string with removedDup set to false.
		final JSONObject json = new JSONObject();
		json.put("removedDup", false);
		TradeWebUtil.handleSalesRefcode(showDialog, beId, cusId, tDate, descOrigin, getMainData(), footerTable, getFTName(), rowIndexs, editTableId, json.toString());
	}

	/**
	 * <p>handlePurchaseRefcode.</p>
	 *
	 * @param beId a long.
	 * @param venId a long.
	 * @param tDate a {@link java.util.Date} object.
	 * @param descOrigin a {@link java.lang.String} object.
	 * @param footerTable a {@link com.zaldator.core.share.data.SqlTable} object.
	 * @param rowIndexs a {@link java.util.List} object.
	 */
	public void handlePurchaseRefcode(long beId, long venId, Date tDate, String descOrigin, final SqlTable footerTable,
			final List<Integer> rowIndexs) {
		// The short form shows the dialog and targets the main footer's component id.
		handlePurchaseRefcode(true, beId, venId, tDate, descOrigin, footerTable, rowIndexs, getMainFooterId());
	}

	/**
	 * <p>handlePurchaseRefcode.</p>
	 *
	 * @param showDialog a boolean.
	 * @param beId a long.
	 * @param venId a long.
	 * @param tDate a {@link java.util.Date} object.
	 * @param descOrigin a {@link java.lang.String} object.
	 * @param footerTable a {@link com.zaldator.core.share.data.SqlTable} object.
	 * @param rowIndexs a {@link java.util.List} object.
	 * @param editTableId a {@link java.lang.String} object.
	 */
	public void handlePurchaseRefcode(boolean showDialog, long beId, long venId, Date tDate, String descOrigin, final SqlTable footerTable,
			final List<Integer> rowIndexs, String editTableId) {
		// The options are sent as a JSON string with removedDup set to false.
		final JSONObject json = new JSONObject();
		json.put("removedDup", false);
		TradeWebUtil.handlePurchaseRefcode(showDialog, beId, venId, tDate, descOrigin,
				getMainData(), footerTable, getFTName(), rowIndexs, editTableId, json.toString());
	}

	/**
	 * <p>getMainFooterId.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getMainFooterId() {
		// Component id of the main footer edit table. It is the default target for reference code
		// handling and part of the header-to-footer propagation keys.
		return "mainFooter";
	}

	/**
	 * <p>getUseLotno.</p>
	 *
	 * @return a boolean.
	 */
	public boolean getUseLotno() {
		return TradeUtil.getUseLotno(Long.valueOf(getBeId()));
	}

	/**
	 * <p>getUseLotnoTable.</p>
	 *
	 * @return a boolean.
	 */
	public boolean getUseLotnoTable() {
		return TradeUtil.checkUseLotnoTable(getBeId(), getModule());
	}

	protected boolean isUseLotno() {
		// Lots are used only when the business entity uses them and the module is either an
		// inventory module or one that TradeUtil marks for lots.
		return TradeUtil.getUseLotno(Long.valueOf(getBeId())) && (isInventoryModule() || TradeUtil.getUseLotno(getModule()));
	}

	/**
	 * <p>isCatchWeightModule.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isCatchWeightModule() {
		return TradeUtil.checkCatchWeightModule(getBeId(), getModule());
	}

	/**
	 * <p>getUpDecimal.</p>
	 *
	 * @return a int.
	 */
	public int getUpDecimal() {
		return TradeUtil.getUpDecimal(getBeId());
	}

	/**
	 * <p>getUcDecimal.</p>
	 *
	 * @return a int.
	 */
	public int getUcDecimal() {
		return TradeUtil.getUcDecimal(getBeId());
	}

	/** {@inheritDoc} */
	@Override
	public int getQtyDecimal() {
		// Quantity decimals depend on both the business entity and the module.
		return TradeUtil.getQtyDecimal(Long.valueOf(this.getBeId()), this.getModule());
	}

	/** {@inheritDoc} */
	@Override
	public int getDualQtyDecimal() {
		return TradeUtil.getDualQtyDecimal(this.getBeId(), this.getModule());
	}

	/**
	 * <p>isPurchaseEditor.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isPurchaseEditor() {
		return TradeUtil.isPurchaseEditor(this.getModule(), this.getBeId());
	}

	/**
	 * <p>isSalesEditor.</p>
	 *
	 * @return a boolean.
	 */
	public boolean isSalesEditor() {
		return TradeUtil.isSalesEditor(this.getModule(), this.getBeId());
	}

	/**
	 * <p>loadGpCoData.</p>
	 *
	 * @return a boolean.
	 */
	public boolean loadGpCoData() {
		// Reads the view variable, not the header column. afterCreated seeds it from the header,
		// and beforeSaveAction writes it back.
		return ConvertLib.toBoolean(getVariable("loadGpCoData"));
	}

	/**
	 * <p>getGpCoData.</p>
	 *
	 * @param cliId a long.
	 * @return a {@link java.lang.String} object.
	 */
	public String getGpCoData(long cliId) {
		// Uses the current loadGpCoData variable together with the header data and the given
		// client id.
		return TradeWebUtil.getGpCoData(getMainData(), cliId, loadGpCoData());
	}

	public String getAttrLookup(int num) {
		return TradeUtil.getAttrLookup(num, getBeId());
	}

	/**
	 * <p>applyProFilter.</p>
	 *
	 * @param lookupType a {@link java.lang.String} object.
	 * @param sourceType a {@link java.lang.String} object.
	 * @param flowTypeId a long.
	 * @param index a int.
	 * @param item a {@link com.zaldator.erp.core.share.meta.bsflow.BsFlowItem} object.
	 * @param appendConds a {@link java.util.List} object.
	 * @param param a {@link com.zaldator.core.share.meta.search.StParameter} object.
	 */
	public void applyProFilter(String lookupType, String sourceType, long flowTypeId, int index, BsFlowItem item,
			List<FormatCond> appendConds, StParameter param) {
		// Filter of next module Id
		final StSearchInfo info = CawGlobal.getSearchInfo(lookupType);
		// When the lookup's access module uses business entities, results are limited to the
		// current beId.
		if (info != null && !StringLib.isEmpty(info.getAccessModule())) {
			final Module module = CawGlobal.getModule(info.getAccessModule());
			if (module != null && module.isUseBe()) {
				appendConds.add(ErpQueryUtil.simpleCond("beId", "=", getBeId() + ""));
			}
		}

		// Publishes the row's loadOutQty as '<footer>_loadOutQty', even for skip-module sources.
		final boolean loadOutQty = ConvertLib.toBoolean(getMainFooter().getValue(index, "loadOutQty"));
		setVariable(getFTName() + "_loadOutQty", loadOutQty);
		if (!item.getModule().equals(BsFlowUtil.getBsFlow(this.getModule()).getSkipModule())) {
			if (item.isLoadOutstanding() && loadOutQty) {
				// get the helper and build the additional condition
				final LoadDataHelper outHelper = BsFlowUtil.getLoadDataHelper(item.getHelper());
				if (outHelper != null) {
					final String sourceId = getMainFooter().getValueStr(index, "sourceId");
					// A sourceId of '0' means no document is chosen yet and becomes an empty id
					// list.
					final String sourceIds = "0".equals(sourceId) ? "" : sourceId;
					final String slaveSql = outHelper.getSlaveOutStandingSql(loadGpCoData(), getModule(), item.getModule(), getMainData(), sourceIds);
					if (!StringLib.isEmpty(slaveSql)) {
						param.addParam("slaveOutSql", slaveSql);
						param.addParam("slaveName", outHelper.getSlaveName(getModule(), item.getModule()));
					} else {
						// normal handling
						final String outstrandingSQL = outHelper.getOutStandingSql(this.getModule(), item.getModule(), "#" + TradeUtil.getSrcSt(lookupType) + "#", this.getBeId(), getMainData().getLong(1, "id"));
						if (!StringLib.isEmpty(outstrandingSQL)) {
							appendConds.add(ErpQueryUtil.simpleCond(outstrandingSQL));
						}
					}
				}
			}
			// Flow-type condition: a flow row must have the source module as source and this
			// module as target on a non-expired flow type. Its hId must equal the source
			// document's flowTypeId, or, when a header flow type is set, its flowTypeId must equal
			// it with loadOtherFlowType = 1. A header flow type also fixes bf.hId; for example,
			// header 5 with a source document of type 8 passes through a flow row with hId 5,
			// flowTypeId 8 and loadOtherFlowType 1.
			if (item.isCheckFlowType()) {
				final String prefix = TradeUtil.getSrcSt(lookupType) + ".hId." + getSourceTranLookupType(sourceType);
				appendConds.add(
						ErpQueryUtil.simpleCond("exists (select 1 from flowtype ft,bsflow bf where ((bf.hId = #" + prefix + "#.flowTypeId) "
								+ ((flowTypeId == 0) ? " " : " or (bf.flowTypeId = #" + prefix + "#.flowTypeId and bf.loadOtherFlowType = 1)")
								+ ") and bf.srcModuleName = '"
								+ item.getModule() + "'  and bf.tarModuleName = '" + ((this.getModule())) + '\''
								+ ((flowTypeId == 0) ? " " : " and bf.hId = " + flowTypeId)
								+ " and ft.id = bf.hId and ft.expired = 0) "));

				TradeBeanUtil.addClosedParameter(lookupType, param);
			}
		}
	}

	/**
	 * <p>updateTRecordInfo.</p>
	 */
	public void updateTRecordInfo() {
		// Computes three groups of variables — posting, stock and ext — each with a show flag, a
		// has flag, an id and an accdfId. All start as false or 0 and are written together at the
		// end, so every call replaces the earlier values. Nothing is searched unless the ce01_ac
		// app is registered.
		boolean isShowTInfo = false;
		boolean hasT = false;
		long tId = 0;
		long accdfId = 0;
		boolean isShowStkTInfo = false;
		boolean hasStkT = false;
		long stkTId = 0;
		long stkAccdfId = 0;
		boolean isShowExtTInfo = false;
		boolean hasExtT = false;
		long extTId = 0;
		long extAccdfId = 0;
		if (AppManager.getApp("ce01_ac") != null) {
			final boolean isInventory = TradeUtil.checkInventoryModule(getBeId(), getModule());
			boolean isPosting = false;
			// isPosting comes from the first cached setting row whose module matches; with no such
			// row it stays false.
			final SqlTable bsFlowSrcSetting = (SqlTable) CawCache.getObject("ac_bsFlowSrcSetting", getBeId());
			if (bsFlowSrcSetting != null && bsFlowSrcSetting.size() > 0) {
				for (int rec = 1; rec <= bsFlowSrcSetting.size(); rec++) {
					if (bsFlowSrcSetting.getValueStr(rec, "module").equals(getModule())) {
						isPosting = bsFlowSrcSetting.getBoolean(rec, "isPosting");
						break;
					}
				}
			}
			if (isInventory || isPosting) {
				// An unsaved document (id 0) leaves the posting and stock show flags false.
				if (getMainData().getLong(1, "id") != 0) {
					if (isPosting) {
						// Posting: maint is searched first, then actempvoucher with accDFModule
						// 'accDF'. A non-zero sumJLId replaces the id. A temp row without sumJLId
						// counts as not posted, so hasT ends false with tId 0 while accdfId keeps
						// the temp row's value; for example, a temp row with id 40, accdfId 3 and
						// sumJLId 0 gives false, 0 and 3.
						String condition = "sTranId = " + getMainData().getLong(1, "id") + " and a.ce01Module = '" + getModule()
								+ "' and beId = " + getBeId() + " and isStock = 0";
						boolean isTemp = false;
						SqlTable maint = ErpQueryUtil.searchDataByCond("maint", condition);
						if (maint == null || maint.size() == 0) {
							condition += " and accDFModule = 'accDF'";
							maint = ErpQueryUtil.searchDataByCond("actempvoucher", condition);
							isTemp = true;
						}
						if (maint != null && maint.size() > 0) {
							tId = maint.getLong(1, "id");
							accdfId = maint.getLong(1, "accdfId");
							hasT = true;
							if (maint.getLong(1, "sumJLId") != 0) {
								tId = maint.getLong(1, "sumJLId");
							} else if (isTemp) {
								tId = 0;
								hasT = false;
							}
						}
						isShowTInfo = true;
					}
					if (isInventory) {
						// Stock looks only in actempvoucher ('accDFS', one row) and needs a
						// sumJLId to count; without one, hasStkT is false and stkTId is 0.
						String condition = "sTranId = " + getMainData().getLong(1, "id") + " and a.ce01Module = '" + getModule()
								+ "' and beId = " + getBeId() + " and accDFModule = 'accDFS' limit 1";
						SqlTable maint = ErpQueryUtil.searchDataByCond("actempvoucher", condition);
						if (maint != null && maint.size() > 0) {
							stkTId = maint.getLong(1, "id");
							stkAccdfId = maint.getLong(1, "accdfId");
							hasStkT = true;
							if (maint.getLong(1, "sumJLId") != 0) {
								stkTId = maint.getLong(1, "sumJLId");
							} else {
								stkTId = 0;
								hasStkT = false;
							}
						}
						isShowStkTInfo = true;
					}
				}
			}

			// Ext records apply to modules whose extJlModule parameter is true, using the same
			// maint-then-temp rule with extmaint and 'accDFE'. This block does not check for a
			// saved id, so it searches with whatever id the header holds.
			boolean isExtJlModule = false;
			final Module module = CawGlobal.getModule(getModule());
			if (module != null && ConvertLib.toBoolean(module.getParam().get("extJlModule"))) {
				isExtJlModule = true;
			}
			if (isExtJlModule) {
				String condition = "sTranId = " + getMainData().getLong(1, "id") + " and a.ce01Module = '" + getModule() + "' and beId = " + getBeId();
				boolean isTemp = false;
				SqlTable extmaint = ErpQueryUtil.searchDataByCond("extmaint", condition);
				if (extmaint == null || extmaint.size() == 0) {
					condition += " and accDFModule = 'accDFE'";
					extmaint = ErpQueryUtil.searchDataByCond("actempvoucher", condition);
					isTemp = true;
				}
				if (extmaint != null && extmaint.size() > 0) {
					extTId = extmaint.getLong(1, "id");
					extAccdfId = extmaint.getLong(1, "accdfId");
					hasExtT = true;
					if (extmaint.getLong(1, "sumJLId") != 0) {
						extTId = extmaint.getLong(1, "sumJLId");
					} else if (isTemp) {
						extTId = 0;
						hasExtT = false;
					}
				}

				isShowExtTInfo = true;
			}
		}
		setVariable("isShowTInfo", isShowTInfo);
		setVariable("hasT", hasT);
		setVariable("tId", tId);
		setVariable("accdfId", accdfId);

		setVariable("isShowStkTInfo", isShowStkTInfo);
		setVariable("hasStkT", hasStkT);
		setVariable("stkTId", stkTId);
		setVariable("stkAccdfId", stkAccdfId);

		setVariable("isShowExtTInfo", isShowExtTInfo);
		setVariable("hasExtT", hasExtT);
		setVariable("extTId", extTId);
		setVariable("extAccdfId", extAccdfId);
	}

	/**
	 * <p>getSourceAddSql.</p>
	 *
	 * @param chkTableName a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	public String getSourceAddSql(String chkTableName) {
		// The text is placed right after 'where <st>.id = <table>.hId ' in lookupParameter's
		// subquery, so a non-empty value must begin with ' and '.
		return "";
	}

	/**
	 * <p>getAsnType.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getAsnType() {
		// Value compared with sourceType when the ASN id list narrows the product lookup.
		return "";
	}

	/**
	 * <p>getSourceList.</p>
	 *
	 * @return a {@link java.util.ArrayList} object.
	 */
	public ArrayList<ComboOption> getSourceList() {
		// The options depend on the business entity and the module; prepareForData derives
		// hasProSource and defaultSourceType from them.
		return TradeBeanUtil.createSourceList(Long.valueOf(getBeId()), this.getModule());
	}

	/**
	 * Generate a new lot for all footer record
	 *
	 * @param footer a {@link com.zaldator.core.share.data.SqlTable} object.
	 */
	public void generateLOT(SqlTable footer) {
		// Passes rowIndex 1 with 'lot' as the lot field and 'proId' as the product field.
		generateLOT(1, footer, "lot");
	}

	/**
	 * a new lot for rowIndex
	 *
	 * @param rowIndex a int.
	 * @param footer a {@link com.zaldator.core.share.data.SqlTable} object.
	 */
	public void generateLOT(int rowIndex, SqlTable footer) {
		generateLOT(rowIndex, footer, "lot");
	}

	public void generateLOT(int rowIndex, SqlTable footer, String lotField) {
		// Defaults to no empty-field list and 'proId' as the product field.
		generateLOT(rowIndex, footer, null, lotField, "proId");
	}

	public void generateLOT(int rowIndex, SqlTable footer, String lotField, String codeField) {
		// codeField is passed through as the product field.
		generateLOT(rowIndex, footer, null, lotField, codeField);
	}

	public void generateLOT(int rowIndex, SqlTable footer, String[] emptyField, String lotField, String proField) {
		final String module = this.getModule();
		final Long beId = this.getBeId();
		// All overloads end here, adding the module and business entity.
		TradeBeanUtil.generateLOT(module, beId, rowIndex, footer, emptyField, lotField, proField);
	}

	public Map<String, String> getRelpaceFieldsFromHeaderToFooters() {
		// Default propagation map for valueChange: header locId, alocId and dDate go to the
		// same-named columns of the main footer table, and the mainFooter edit table is then
		// reloaded. A subclass may return a different map.
		final Map<String, String> map = new HashMap<String, String>();
		// < tableName_fieldName_compId, headerFieldName >
		final String footerTableName = getFTName();
		final String compId = getMainFooterId();
		map.put(footerTableName + "_locId_" + compId, "locId");
		map.put(footerTableName + "_alocId_" + compId, "alocId");
		map.put(footerTableName + "_dDate_" + compId, "dDate");
		return map;
	}

	/**
	 * Called once per footer row after valueChange overwrites a field, with the value being
	 * replaced; empty here.
	 */
	public void afterRelpaceFieldsFromHeaderToFooters (final String headField, final String footerTableName, final String footerField, final int row, final Object oldVal) {
	}

	/** {@inheritDoc} */
	public List<FieldLocator> versionCompare(SqlEntity entity, SqlEntity comparedEntity) {
		// Builds locators for lot-control fields that differ between the entity and a compared
		// version. The compared footer first gets lot info columns and values filled in, and is
		// changed in place. Only footer diffs on lot-control columns are kept.
		final List<FieldLocator> result = ListLib.newList();
		final SqlTable footer = entity.getData(getFTName());
		final SqlTable oldFooter = comparedEntity.getData(getFTName());

		if (footer != null && footer.isFieldExist("lotNoId")) {
			TradeBeanUtil.addLotnoInfoFields(oldFooter);
			final SqlTable proInfo = TradeBeanUtil.getLotnoInfo(oldFooter, Long.valueOf(this.getBeId()));
			if(proInfo != null) {
				TradeBeanUtil.assignLotnoInfo(oldFooter, proInfo);
			}
			final List<EntityDiffDto> entityDiffDtos = EntityLib.getEntityDiff(entity, comparedEntity);
			if (entityDiffDtos.size() > 0) {
				for (final EntityDiffDto entityDiffDto : entityDiffDtos) {
					final MsgLocator locator = entityDiffDto.getLocator();
					final String tableName = locator.getTableName();
					final String colName = locator.getColName();
					final int row = locator.getRow();

					if (tableName.equals(getFTName()) && !colName.isEmpty() && TradeBeanUtil.isLotnoControlField(colName)) {
						final StringBuilder locBuilder = new StringBuilder(tableName);
						// Locator text is 'table.col.row' for row diffs and 'table.col' otherwise;
						// for example, row 3 of lotnoLot gives '<footer>.lotnoLot.3'.
						if (row > 0) {
							locBuilder.append(".").append(colName).append(".").append(row);
						} else if (!locator.getColName().isEmpty()) {
							locBuilder.append(".").append(colName);
						}

						final FieldLocator fl = new FieldLocator(locBuilder.toString());
						final EntityDiffDto.DiffMode diffMode = entityDiffDto.getDiffMode();
						fl.setData("diffMode", diffMode.toString());
						fl.setData("tableName", tableName);
						fl.setData("colName", colName);
						fl.setData("row", row);
						// A value is attached only for MOD and DEL, and a description value takes
						// precedence over the raw one. Numeric attributes and booleans stay raw,
						// dates use the global date format, and other values are HTML-escaped.
						if (diffMode == EntityDiffDto.DiffMode.MOD || diffMode == EntityDiffDto.DiffMode.DEL) {
							if (entityDiffDto.getDescValue() == null) {
								final Object value = entityDiffDto.getValue();
								if (colName.startsWith("lotnoNumAttr")) {
									fl.setData("value", value);
								} else if (colName.startsWith("lotnoDateAttr")) {
									final String dateFormat = CawGlobal.getGlobalOption().getDateFormat();
									fl.setData("value", DateLib.formatDate((Date) value, dateFormat));
								} else if (value instanceof Boolean) {
									fl.setData("value", value);
								} else if (value instanceof Date) {
									final String dateFormat = CawGlobal.getGlobalOption().getDateFormat();
									fl.setData("value", DateLib.formatDate((Date) value, dateFormat));
								} else {
									fl.setData("notEncodeValue", ConvertLib.toString(value));
									// The ampersand is escaped first so the entities added after
									// it are not escaped again; for example, 'a<b & c' becomes
									// 'a&lt;b &amp; c', and line breaks become <br/>.
									fl.setData("value", ConvertLib.toString(value).replaceAll("&", "&amp;").replaceAll("<", "&lt;")
											.replaceAll(">", "&gt;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;").replace("\n", "<br/>"));
								}
							} else {
								fl.setData("value", entityDiffDto.getDescValue().getDesc());
							}
						}
						result.add(fl);
					}
				}
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void updateToolbarStatus(ModuleAction action) {
		super.updateToolbarStatus(action);

		// After the core toolbar update, the stock close date is checked for this entity.
		TradeBeanUtil.chkStkCloseDate(getBeId(), getModule(), getEntity());
	}

	/**
	 * <p>getMainObj.</p>
	 *
	 * @param fieldName a {@link java.lang.String} object.
	 * @return a {@link com.alibaba.fastjson.JSONObject} object.
	 */
	public JSONObject getMainObj(String fieldName) {
		// Returns an empty object when the header lacks the field; otherwise it holds the field's
		// id and toggleContactTab.
		JSONObject obj = new JSONObject();
		if (getMainData().isFieldExist(fieldName)) {
			obj.put("id", getMainData().getLong(1, fieldName));
			obj.put("toggleContactTab", true);
		}
		return obj;
	}

	/**
	 * <p>getCusShipObj.</p>
	 *
	 * @return a {@link com.alibaba.fastjson.JSONObject} object.
	 */
	public JSONObject getCusShipObj() {
		// Returns an empty object when the header has no cusId; otherwise it holds that id and
		// toggleShipTab.
		JSONObject obj = new JSONObject();
		if (getMainData().isFieldExist("cusId")) {
			obj.put("id", getMainData().getLong(1, "cusId"));
			obj.put("toggleShipTab", true);
		}
		return obj;
	}
}
