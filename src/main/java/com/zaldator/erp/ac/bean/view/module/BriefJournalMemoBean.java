/*
 * View-scoped JSF bean for a brief journal memo whose footer table "bjmt" holds account and
 * chart-of-accounts set ids. After create, successful read and refresh it adds two display columns
 * and fills them with batch lookups of the distinct ids. Row account lookups are narrowed to the
 * row's set. Picking an account reads its set from the account record, registers a lookup display
 * entry for that set and fills both descriptions. Picking a set clears the row's account.
 */
package com.zaldator.erp.ac.bean.view.module;

import com.zaldator.bean.view.ModuleAction;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StParameter;
import com.zaldator.erp.ac.bean.view.FinanceModuleBean;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacBeanUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.lib.MacSqlTableLib;
import com.zaldator.web.LookupDecorateEvent;
import com.zaldator.web.ValidateEvent;
import com.zaldator.web.ValueChangeEvent;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.component.UIComponent;

@ManagedBean(name = "acBriefJournalMemo")
@ViewScoped
public class BriefJournalMemoBean extends FinanceModuleBean {


	private static final long serialVersionUID = 9160460120247028273L;

	@Override
	public void afterCreated(ModuleAction action) {
		super.afterCreated(action);
		prepareData();
	}

	@Override
	public void afterRead(ModuleAction action) {
		super.afterRead(action);
		// prepareData runs only when the read reports success through the status parameter, which
		// defaults to false.
		if (action.getDataOrDefault(ModuleAction.ActionParam.status, false)) { // read success
			prepareData();
		}
	}

	@Override
	public void afterRefresh(ModuleAction action) {
		super.afterRefresh(action);
		prepareData();
	}

	@Override
	public boolean footerCellEditable(String tableName, int rowIndex, String columnName) {

		return super.footerCellEditable(tableName, rowIndex, columnName);
	}

	@Override
	public void afterFooterDelete(String tableName) {
		super.afterFooterDelete(tableName);
	}

	@Override
	public void footerDefault(String tableName, int rowIndex) {
		super.footerDefault(tableName, rowIndex);
	}

	/**
	 * The coaSetDesc and chaccDesc fields are added before the two fill methods, which write into
	 * them.
	 */
	public void prepareData() {
		getMainFooter().addField(new SqlTableField("coaSetDesc", String.class));
		getMainFooter().addField(new SqlTableField("chaccDesc", String.class));
		updateAccName();
		updateCOASetName();
	}

	@Override
	public void lookupParameter(LookupDecorateEvent event) {
		super.lookupParameter(event);

		StParameter param = (StParameter) event.getSource();
		String compId = event.getComponentId();
		List<FormatCond> appendConds = param.getAppendConds();
		// When the parameter has no append list yet, a new one is created and attached, so
		// conditions added below reach the lookup.
		if (appendConds == null) {
			appendConds = ListLib.newList();
			param.setAppendConds(appendConds);
		}

		if ("bjmt".equals(compId)) {
			String columnName = event.getLookupAction().getFrom();
			int index = event.getLookupAction().getRowIndex();
			// A coaSetId of 0 means no set is chosen and the account lookup stays unrestricted.
			// With coaSetId 3 it adds coaSetId = "3".
			if (columnName.equals("chaccId") && getMainFooter().getLong(index, "coaSetId") != 0) {
				appendConds.add(ErpQueryUtil.simpleCond("coaSetId", "=", getMainFooter().getLong(index, "coaSetId") + ""));
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);
	}

	@Override
	public boolean validateValue(ValidateEvent ve) {

		return super.validateValue(ve);
	}

	@Override
	public void valueChange(ValueChangeEvent vce) {
		super.valueChange(vce);
		UIComponent component = vce.getComponent();
		String compId = component.getId();
		if (compId.equals("bjmt")) {
			EditTable eTable = (EditTable) vce.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			SqlTable bjmt = getMainFooter();

			if (eTable.getCellColumnName().equals("chaccId")) {
				SqlTable accList = eTable.getLookupResult();

				if (accList != null && accList.size() > 0) {

					// This first description comes straight from the lookup result and is replaced
					// below with the i18n value once the account record is found.
					bjmt.setValue(rowIndex, "chaccDesc", accList.getValue(1, "desc"));

					List<FormatCond> appendConds = ListLib.newList();
					// The cell's new value is the chosen account id, used to read the account
					// record and its coaSetId.
					appendConds.add(ErpQueryUtil.simpleCond("id", "=", (vce.getNewValue()) + ""));
					SqlTable chaccRecord = ErpQueryUtil.searchWsData("account", null, appendConds);

					if (chaccRecord != null && chaccRecord.size() > 0) {
						Long coaSetId = chaccRecord.getLong(1, "coaSetId");
						StLookupDto dto = new StLookupDto();

						// A display entry is built only when none is held for this set. Its
						// description is "desc(code)", or the code alone when desc is empty; desc
						// "Main" with code "M1" gives "Main(M1)".
						if (!containsDtoKey("coaSet", coaSetId)) {

							appendConds = ListLib.newList();
							appendConds.add(ErpQueryUtil.simpleCond("id", "=", coaSetId + ""));
							SqlTable coaSetRecord = ErpQueryUtil.searchWsData("coaSet", null, appendConds);

							if (coaSetRecord != null && coaSetRecord.size() > 0) {
								dto.setId(coaSetId);
								dto.setCode(coaSetRecord.getString(1, "code"));
								dto.setDesc(!StringLib.isEmpty(coaSetRecord.getString(1, "desc")) ? 
										coaSetRecord.getString(1, "desc") + "(" + coaSetRecord.getString(1, "code") + ")"
										: coaSetRecord.getString(1, "code"));
								setLookupShow("coaSet", dto);
							}
						} else {
							dto = getLookupDto("coaSet", coaSetId);
						}
						// The set is fetched again by id to get its i18n description for the row.
						SqlTable coaSetList = ErpQueryUtil.searchData("coaSet", coaSetId.longValue());

						bjmt.setValue(rowIndex, "coaSetDesc", MacBeanUtil.getI18nValueStr("coaset", coaSetList, 1, "desc"));
						bjmt.setValue(rowIndex, "chaccDesc", MacBeanUtil.getI18nValueStr("chacc", accList, 1, "desc"));
						bjmt.setLong(rowIndex, "coaSetId", coaSetId);
						// The row is redrawn by its model row id so the new descriptions and set
						// show at once.
						eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
					}
				}
			} else if (eTable.getCellColumnName().equals("coaSetId")) {
				// Choosing a set clears the row's account and its description, so no account
				// chosen under the previous set remains.
				SqlTable coaSetlist = eTable.getLookupResult();
				bjmt.setValue(rowIndex, "coaSetDesc", MacBeanUtil.getI18nValueStr("coaset", coaSetlist, 1, "desc"));
				bjmt.setLong(rowIndex, "chaccId", 0L);
				bjmt.setString(rowIndex, "chaccDesc", "");
				eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));
			}
		}
	}

	/**
	 * Collects the distinct non-zero chaccIds, loads them in one "nGroupAcc" query and indexes the
	 * result by id. Each footer row whose chaccId is found (seek > 0) gets the i18n description,
	 * and unmatched rows keep their current value.
	 */
	private void updateAccName() {
		List<Long> idList = new ArrayList<>();
		final SqlTable account = MacSqlTableLib.selectDistinctTable(getMainFooter(), new String[] { "chaccId" });
		if (account != null && account.size() > 0) {
			for (int i = 1; i <= account.size(); i++) {
				if (account.getLong(i, "chaccId") != 0) {
					idList.add(account.getLong(i, "chaccId"));
				}
			}
		}
		if (idList.size() > 0) {
			SqlTable accList = ErpQueryUtil.searchData("nGroupAcc", idList);
			TableStaticIndexAdapter accStaticIndex = new TableStaticIndexAdapter(accList) {
				@Override
				public String getIndexKey() {
					// The key is the id as a string, matching the getValueStr form that each
					// footer row passes to seek.
					return src.getValueStr(srcRow, "id");
				}
			};
			accStaticIndex.action();
			int accIndex = 0;
			for (int i = 1; i <= getMainFooter().size(); i++) {
				accIndex = 0;
				accIndex = accStaticIndex.seek(getMainFooter().getValueStr(i, "chaccId"));
				if (accIndex > 0) {
					getMainFooter().setValue(i, "chaccDesc", MacBeanUtil.getI18nValueStr("chacc", accList, accIndex, "desc"));
				}
			}
		}
	}

	/**
	 * Same batch pattern as updateAccName, for the distinct non-zero coaSetIds against the coaSet
	 * table.
	 */
	private void updateCOASetName() {
		List<Long> idList = new ArrayList<>();
		final SqlTable coaSet = MacSqlTableLib.selectDistinctTable(getMainFooter(), new String[] { "coaSetId" });

		if (coaSet != null && coaSet.size() > 0) {
			for (int i = 1; i <= coaSet.size(); i++) {
				if (coaSet.getLong(i, "coaSetId") != 0) {
					idList.add(coaSet.getLong(i, "coaSetId"));
				}
			}
		}

		if (idList.size() > 0) {
			SqlTable coaSetList = ErpQueryUtil.searchData("coaSet", idList);
			TableStaticIndexAdapter coaSetStaticIndex = new TableStaticIndexAdapter(coaSetList) {
				@Override
				public String getIndexKey() {
					return src.getValueStr(srcRow, "id");
				}
			};
			coaSetStaticIndex.action();
			int coaSetIndex = 0;
			for (int i = 1; i <= getMainFooter().size(); i++) {
				coaSetIndex = 0;
				coaSetIndex = coaSetStaticIndex.seek(getMainFooter().getValueStr(i, "coaSetId"));
				if (coaSetIndex > 0) {
					getMainFooter().setValue(i, "coaSetDesc", MacBeanUtil.getI18nValueStr("coaset", coaSetList, coaSetIndex, "desc"));
				}
			}
		}
	}

	/**
	 * The footer table name "bjmt" is the component id checked in lookupParameter and valueChange.
	 */
	@Override
	public String getFTName() {
		return "bjmt";
	}


	@Override
	public void dialogCallback(ViewActionEvent vae) {
		super.dialogCallback(vae);
	}

}
