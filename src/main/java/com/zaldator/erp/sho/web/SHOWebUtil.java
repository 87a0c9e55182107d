/*
 * Static helpers for JSF pages: they run JavaScript on the client, fire value-change events, fill
 * and clear edit tables, read lookup components, build filter fields and run searches. The search
 * helpers turn an id array into an "in" condition plus an optional "!=" exclusion and pass these
 * to ErpQueryUtil.searchWsData. The component helpers find controls by the id pattern table_field.
 * One MacSearchLocal reference is cached in a static field and filled lazily by initSearch before
 * searchSortedData uses it, while getSearch looks it up afresh on every call. The page helpers act
 * on the current FacesContext, so they need a request in progress.
 */
package com.zaldator.erp.sho.web;

import com.alibaba.fastjson.JSON;
import com.zaldator.bean.view.ModuleController;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.dd.DdColumn;
import com.zaldator.core.share.meta.dd.DdTable;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.SearchField;
import com.zaldator.core.share.meta.search.SearchFormatSrc;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.erp.sho.share.function.IntBinaryConsumer;
import com.zaldator.logging.CawLog;
import com.zaldator.ui.application.FacesAssistant;
import com.zaldator.ui.util.FacesUtil;
import com.zaldator.web.CawValueChangeEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;
import com.zaldator.web.component.edittable.EditTableModel;
import com.zaldator.web.component.edittable.entity.TableAction;
import com.zaldator.web.component.lookup.LookupField;
import com.zaldator.web.config.FilterField;
import com.zaldator.web.config.FilterFieldData;
import com.zaldator.web.rfws.RestfulWs;
import com.zaldator.web.rfws.WsFactory;
import com.zaldator.web.rfws.WsType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.el.ELContext;
import javax.faces.bean.ManagedBean;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import org.apache.commons.beanutils.MethodUtils;
import org.apache.http.HttpResponse;

public class SHOWebUtil {
	public static void runJs(String js) {
		FacesAssistant.getCurrentInstance().execute(js);
	}

	/**
	 * Requires a search known to CawGlobal, since otherwise the builder returns null before
	 * build() is called.
	 */
	public static FilterFieldData createFooterFilterFieldsForStSearch(String searchName) {
		return createFilterFieldsBuilder().createFooterFilterFieldsForStSearch(searchName).build();
	}

	public static FilterFieldData createFilterFieldsForStSearch(String searchName) {
		return FilterFieldsBuilder.createFilterFieldsBuilder().createFilterFieldsForStSearch(searchName).build();
	}

	/**
	 * Copies each row of tar into the edit table through the consumer, which gets the target edit
	 * row and the source row. The first source row reuses the table's current row when there is
	 * one. Every later source row, and any row while the table has none, first raises an addRow
	 * event, and a refused event skips that source row. Example: with current row 3 and three
	 * source rows, source row 1 goes to row 3 and rows 2 and 3 go to two new rows.
	 */
	public static void addRowsForTable(ViewController controller, SqlTable tar, EditTable eTable, IntBinaryConsumer consumer) {

		if (!SHOUtil.hasData(tar)) {
			return; // 无resultSet的content，即不需要add Row
		}

		// The view keeps its edit table models in the cawTableModel variable, keyed by table name;
		// without the map, or without a model for this table, nothing is added.
		@SuppressWarnings("unchecked")
		Map<String, EditTableModel> map = (Map<String, EditTableModel>) controller.getVariable("cawTableModel");
		if (map == null) {
			return; // no table models
		}
		EditTableModel tableModel = map.get(eTable.getTableName());// table Name

		if (tableModel == null) {
			return;
		}

		int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);

		for (int i : tar) {

			if (rowIndex == 0) { // no row
				boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
				if (!flag) {
					continue;
				}
				rowIndex = eTable.getNewIndex();

			} else { // has row
				if (!(i == 1)) { // 第二条content起，添加一行
					boolean flag = tableModel.triggerTableEvent(eTable, TableAction.ActionType.addRow);
					if (!flag) {
						continue;
					}
					rowIndex = eTable.getNewIndex();
				}
			}
			consumer.accept(rowIndex, i);

			// After the consumer has set values, lookup data for the row is assigned from the same
			// source row and the row is redrawn by its row id.
			tableModel.assignedLookupData(eTable.getTableName(), rowIndex, tar, i);
			eTable.fireTableRowUpdate(eTable.getModel().getRowId(rowIndex));

		}
	}

	/**
	 * Keeps only the parts of the search's condition tree named in folder. Listed folders become
	 * groups, and entries whose parent is listed or blank become plain fields unless excludeFields
	 * names them. A folder that is not listed falls to the second test and, when its parent is
	 * listed or blank, is added as a plain field. A missing format or an empty field list gives an
	 * empty FilterFieldData, not null.
	 */
	public static FilterFieldData getFilterFields(String stSearch, String[] folder, String[] excludeFields) {
		SearchFormatSrc formatData = StLookupLib.getFormatSrc(stSearch);
		FilterFieldData filterFields = new FilterFieldData();
		if (formatData == null)
			return filterFields;
		List<SearchField> fields = formatData.getCondFields();
		if (fields == null || fields.isEmpty()) {
			return filterFields;
		}
		for (SearchField f : fields) {
			if (f.isFolder() && MacUtil.isIn(f.getKey(), folder)) {
				filterFields.addField(FilterField.createGroup(f.getKey(), f.getParentKey(), f.getMess()));
			} else if (MacUtil.isIn(f.getParentKey(), folder) || f.getParentKey().trim().equals("")) {
				if (!MacUtil.isIn(f.getKey(), excludeFields))
					filterFields.addField(FilterField.createField(f.getKey(), f.getParentKey(), f.getMess(), f.getPattern()));
			}
		}
		return filterFields;
	}

	public static void triggerValueChangeEvent(ModuleController controller, UIComponent comp, Object oldvalue, Object newValue) {
		FacesEvent newEvent = new CawValueChangeEvent(comp, oldvalue, newValue);
		// The change is wrapped in a CawValueChangeEvent set to the INVOKE_APPLICATION phase and
		// passed to the controller's triggerChangeEvent.
		newEvent.setPhaseId(PhaseId.INVOKE_APPLICATION);
		controller.triggerChangeEvent(newEvent);

	}

	public static void triggerValueChangeEvent(ModuleController controller, String compId, Object oldvalue, Object newValue) {
		UIComponent comp = WebUtil.findComponent(compId);
		triggerValueChangeEvent(controller, comp, oldvalue, newValue);

	}

	public static void triggerValueChangeEvent(ModuleController controller, String maintable, String fieldName, Object newValue) {
		// Works on row 1 of the entity's main data. The old value is read before the new one is
		// written so the event carries both, and maintable only builds the component id
		// maintable_fieldName.
		Object oldvalue = controller.getEntity().getMainData().getValue(1, fieldName);
		controller.getEntity().getMainData().setValue(1, fieldName, newValue);
		triggerValueChangeEvent(controller, WebUtil.findComponent(maintable + "_" + fieldName), oldvalue, newValue);
	}

	public static void setTimeOut(String script, long wait) {
		// Wraps the script in a browser setTimeout with wait in milliseconds; wait 500 gives
		// setTimeout(function(){ ... }, 500);.
		FacesAssistant.getCurrentInstance().execute("setTimeout(function(){ " + script + " }, " + wait + ");");
	}

	public static void setWindowOnLoad(String script) {
		// Assigning window.onload replaces any handler set earlier, so if this is called more than
		// once before the page loads, only the last script runs.
		FacesAssistant.getCurrentInstance().execute("window.onload = function(){ " + script + " };");
	}

	/**
	 * Each argument is wrapped in single quotes, so args a and b give functionName('a','b');. With
	 * no arguments the call is functionName();, and a null name sends nothing.
	 */
	public static void runJsFunc(String functionName, String... args) {
		if (functionName != null) {
			if (args != null && args.length > 0) {
				FacesAssistant.getCurrentInstance().execute(functionName + "('" + StrUtil.contact(args, "','") + "');");
			} else {
				FacesAssistant.getCurrentInstance().execute(functionName + "();");
			}
		}

	}

	/**
	 * Sends a GET to entity/read/{type} with the query parameters menuCode (the type again), id,
	 * iRev 0 and an empty param. It then parses the JSON body into a SqlEntity with fastjson; a
	 * response that is not OK gives null.
	 */
	public static SqlEntity readModuleEntity(String type, long id) {

		StringBuffer path = new StringBuffer();
		path.append("entity/read/").append(type); // entity/read/{type}

		RestfulWs ws = WsFactory.createWS(path.toString(), WsType.get);

		ws.addQueryParam("menuCode", type);
		ws.addQueryParam("id", String.valueOf(id));
		ws.addQueryParam("iRev", "0");
		ws.addQueryParam("param", "");

		HttpResponse response = ws.sendRequest();

		if (WsFactory.isResponseOK(response)) {
			String info = WsFactory.resolveResponse(response);
			return JSON.parseObject(info, SqlEntity.class);
		} else {
			return null;
		}
	}

	public static FilterFieldsBuilder createFilterFieldsBuilder() {
		return new FilterFieldsBuilder();
	}

	public static SqlTable searchDataExculdeId(Long beId, String searchName, String searchField, long[] ids, String exculdeIdField,
			Long exculdeRecordId) {
		// Same as the seven-argument form with no extra field list.
		return searchDataExculdeId(beId, searchName, searchField, ids, exculdeIdField, exculdeRecordId, null);
	}

	public static String getModuleNameFromCurrentUrl() {
		String url = getCurrentUrl();
		// The request's own URL holds no '#' (the browser keeps the fragment), so it gives "".
		if (StringLib.isEmpty(url) || url.indexOf("#") < 0)
			return "";
		// The module name is the text between '#' and the next '/', so a url ending in #po/view
		// gives po.
		return url.substring(url.indexOf("#") + 1, url.indexOf("/", url.indexOf("#")));
	}

	public static String getModuleNameFromUrl(String url) {

		try {
			// A url without '#' gives an empty string; any parse failure, including a null url, is
			// logged and gives one too.
			if (url.indexOf("#") < 0)
				return "";
			return url.substring(url.indexOf("#") + 1, url.indexOf("/", url.indexOf("#")));
		} catch (Exception e) {
			CawLog.error("cannot analysis moduleName for url");
			return "";
		}
	}

	/**
	 * Looks the search EJB up on every call and gives null when JNDI fails, whereas initSearch
	 * caches the reference and throws.
	 */
	public static MacSearchLocal getSearch() {

		try {
			return JNDILocator.getInstance().lookupEJB("ce01_core/MacSearchEJB", MacSearchLocal.class);

		} catch (NamingException e) {
			SHOUtil.error("cannot get MacSearchLocal");
			return null;
		}
	}

	public static void main(String[] args) {
		System.out.println(SHOWebUtil.getModuleNameFromUrl("http://127.0.0.1:8219/jsf/app.faces#po/view/erp/trdg/module/purchaseOrder/07fe19f8?id=61"));
	}

	public static String getCurrentUrl() {
		return FacesUtil.getRequest(FacesUtil.getContext()).getRequestURL().toString();
	}

	/**
	 * Logs and returns null when the external context is not a servlet context.
	 */
	public static ServletContext getCurrentServletConetext() {
		Object obj = FacesUtil.getContext().getExternalContext().getContext();
		if ((obj instanceof ServletContext)) {
			return (ServletContext) obj;
		} else {
			CawLog.error("pjm app: cannot find ServletContext");
			return null;
		}

	}

	/**
	 * Builds the extra conditions that ErpQueryUtil.searchWsData applies to the named search. Ids
	 * {5, 9} give searchField in with right side "5, 9", and a non-null exculdeRecordId adds
	 * exculdeIdField != that id. An empty ids array appends no in condition, and extraFieldList is
	 * passed through unchanged.
	 */
	public static SqlTable searchDataExculdeId(Long beId, String searchName, String searchField, long[] ids, String exculdeIdField,
			Long exculdeRecordId, List<String> extraFieldList) {

		List<Long> idList = new ArrayList<>();

		for (long l : ids) {
			idList.add(l);
		}
		List<FormatCond> appendConds = new ArrayList<>();
		if (idList.size() > 0) {
			FormatCond cond = new FormatCond();
			cond.setLeftField(searchField);
			cond.setOperator("in");
			StringBuffer sb = new StringBuffer();
			boolean first = true;

			for (long id : idList) { // convert to sql format
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(id);
			}
			cond.setRightField(sb.toString());
			appendConds.add(cond);
		}
		if (exculdeRecordId != null) { // exclude the given record
			FormatCond cond = new FormatCond();
			cond.setLeftField(exculdeIdField);
			cond.setOperator("!=");
			cond.setRightField(exculdeRecordId + "");
			appendConds.add(cond);
		}

		return ErpQueryUtil.searchWsData(beId, searchName, extraFieldList, appendConds, false);
	}

	/**
	 * Produces the same entries as FilterFieldsBuilder.addFilterGroup, but appends them to a
	 * FilterFieldData the caller passes in; an unknown table adds nothing.
	 */
	public static void addFilterFields(FilterFieldData filterFields, String tableName, String relationTo) {
		DdTable table = CawGlobal.getDDTable(tableName);
		if (table != null) {
			filterFields.addField(FilterField.createGroup(tableName, tableName, table.getMess()));
			for (String fieldName : table.getColumn().keySet()) {
				if (!MacUtil.isIn(fieldName, "id", "hId", "beId", "useAccessWI", "ce01Module", "sysJson", "useAccess")) {
					DdColumn field = table.getColumn().get(fieldName);

					filterFields.addField(
							FilterField.createField(relationTo + fieldName, tableName, field.getMess(), field.getDefPattern()));
				}
			}
		}
	}

	/**
	 * Cached EJB reference shared by all callers; initSearch fills it when it is first needed and
	 * it is kept from then on.
	 */
	private static MacSearchLocal search = null;

	private static void initSearch() {
		// Looks up only while the field is still null. A JNDI failure surfaces as
		// IllegalStateException, so searchSortedData never reaches a null reference.
		if (search == null) {

			try {
				search = JNDILocator.getInstance().lookupEJB("ce01_core/MacSearchEJB", MacSearchLocal.class);
			} catch (NamingException e) {
				throw new IllegalStateException("MacSearchEJB lookup failed", e);
			}
		}
	}

	public static <T> T getJSFBean(String beanname) {
		ELContext elContext = FacesUtil.getContext().getELContext();
		// Resolves the name through the application's EL resolver with a null base, as a top-level
		// #{name} expression would, and casts the result unchecked to whatever type the caller
		// expects.
		return (T) FacesContext.getCurrentInstance().getApplication().getELResolver().getValue(elContext, null, beanname);
	}

	@SuppressWarnings("unchecked")
	public static <T> T getJSFBean(Class<?> cls) {

		// A class marked @ManagedBean uses its name attribute when that is set. Otherwise, and for
		// unmarked classes, the simple class name passed through StrUtil.lowerizeFrist is used. A
		// reflection failure is printed and gives null.
		java.lang.annotation.Annotation config = cls.getAnnotation(ManagedBean.class);
		if (config != null) {
			try {
				// Reads the name attribute of @ManagedBean; an empty name falls back to the default
				// bean name.
				Object result = MethodUtils.invokeExactMethod(config, "name", null);

				if (result instanceof String && !((String) result).isEmpty()) {
					return getJSFBean((String) result);
				} else
					return getJSFBean(StrUtil.lowerizeFrist(cls.getSimpleName()));
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				e.printStackTrace();
				return null;
			}

		}

		String className = StrUtil.lowerizeFrist(cls.getSimpleName());

		return getJSFBean(className);
	}

	public static <T> List<T> newList() {
		return new ArrayList<T>();
	}

	public static void clearFooterTable(String mainFooterName) {
		// Clears the footer model and adds one default row, using the footer name as the component
		// id as well.
		clearFooterTable(mainFooterName, mainFooterName, true);
	}

	public static void clearFooterTable(String mainFooterName, boolean hasDefaultRow) {
		clearFooterTable(mainFooterName, mainFooterName, hasDefaultRow);
	}

	public static void clearFooterTable(String mainFooterName, String tableCompId, boolean hasDefaultRow) {
		// Nothing happens when no EditTable has this id. Otherwise the model is cleared first,
		// then an addRow event may add one row, and the component is reloaded last so the page
		// shows the model's new state.
		EditTable eTable = (EditTable) WebUtil.findComponent(tableCompId);
		if (eTable != null) {
			MacWebUtil.getTableModel(mainFooterName).clear();
			if (hasDefaultRow)
				MacWebUtil.getTableModel(mainFooterName).triggerTableEvent(eTable, TableAction.ActionType.addRow);

			MacWebUtil.reloadEditTable(tableCompId);
		}
	}

	public static SqlTable searchSortedData(String tableName, String cond, int rowLimit) {
		// initSearch runs first to fill the shared reference; the table name, cond and rowLimit
		// are handed to searchDataByCond unchanged.
		initSearch();
		return search.searchDataByCond(tableName, cond, rowLimit);
	}

	public static void setDisabled(Boolean flag, String tablename, List<String> fields) {
		// Component ids follow the table_field pattern: table po and field code give po_code.
		String[] comps = fields.stream().map(val -> new String(tablename + "_" + val)).toArray(String[]::new);

		WebUtil.setDisabled(flag, comps);
	}

	/**
	 * For each row, runs one staff query by id and copies that staff record's desc into the row's
	 * name column. An id of 0 or below sets name to an empty string, and when no staff record is
	 * found name is left as it was.
	 */
	public static void updateStaffName(SqlTable memberpj, String fieldName) {
		if (memberpj != null && memberpj.size() > 0) {

			for (int i = 1; i <= memberpj.size(); i++) {
				Long pjMemberId = memberpj.getLong(i, fieldName);
				if (pjMemberId > 0) {
					SqlTable staff = ErpQueryUtil.searchDataByCond("staff", "id = " + pjMemberId);
					if (staff != null && staff.size() > 0) {
						String desc = staff.getValueStr(1, "desc");
						memberpj.setString(i, "name", desc);
					}
				} else {
					memberpj.setString(i, "name", "");
				}

			}
		}
	}

	/**
	 * Sets fieldName on each src row to the descFieldName value from the named search, matched by
	 * the id in idFieldName. All ids are fetched in one searchData call, and the result is indexed
	 * by a TableStaticIndexAdapter whose key is read from the id column through srcRow; seek
	 * returns a row above 0 on a match. Rows with no positive id or no match keep their value, and
	 * a src without data changes nothing.
	 */
	public static void updateDescOrName(SqlTable src, String fieldName, String stSearch, String idFieldName, String descFieldName) {
		long[] ids = null;
		if (SHOUtil.hasData(src)) {
			ids = src.getLongArray(idFieldName);
		}
		if (ids == null)
			return;
		SqlTable tar = searchData(stSearch, ids);
		TableStaticIndexAdapter tarIndex = new TableStaticIndexAdapter(tar) {
			@Override
			public String getIndexKey() {
				return new StringBuilder().append(src.getLong(srcRow, "id")).toString();
			}
		};

		tarIndex.action();

		if (src != null && src.size() > 0) {

			for (int i = 1; i <= src.size(); i++) {
				Long id = src.getLong(i, idFieldName);
				if (id > 0) {
					int rowIndex = tarIndex.seek(new StringBuilder().append(id).toString());
					if (rowIndex > 0) {

						String desc = tar.getString(rowIndex, descFieldName);
						src.setString(i, fieldName, desc);

					}
				}

			}
		}

	}

	public static void update(String tablename, List<String> fields) {
		for (String fieldName : fields) {
			// Asks WebUtil to update each component table_field.
			WebUtil.update(tablename + "_" + fieldName);
		}
	}

	public static void update(String tablename, String... fields) {
		for (String fieldName : fields) {
			WebUtil.update(tablename + "_" + fieldName);
		}
	}

	public static SqlTable searchData(String searchName, long[] ids) {
		// Boxes the ids into a List<Long> for ErpQueryUtil.searchData.
		return ErpQueryUtil.searchData(searchName, Arrays.stream(ids).boxed().collect(Collectors.toList()));
	}

	public static SqlTable searchData(Long beId, String searchName, String searchField, long id) {
		long[] ids = new long[] { id };
		// Passes a null exclusion, so only the in condition on searchField applies.
		return searchDataExculdeId(beId, searchName, searchField, ids, null);
	}

	public static SqlTable searchData(Long beId, String searchName, String searchField, long[] ids) {// excludes records whose search field is 0

		return searchDataExculdeId(beId, searchName, searchField, ids, (long) 0);

	}

	public static StLookupDto getLookupDto(UIComponent comp) {

		// Returns the lookup's data only for a LookupField; any other component, or null, gives
		// null.
		if (comp instanceof LookupField) {
			StLookupDto dto = ((LookupField) comp).getLookupDto();

			return dto;
		}
		return null;

	}

	public static String getLookupCode(UIComponent comp) {
		// The component must be a LookupField, because a null dto from getLookupDto is
		// dereferenced here; the same holds for the other code and desc getters.
		StLookupDto dto = getLookupDto(comp);
		return dto.getCode();

	}

	public static String getLookupDesc(UIComponent comp) {
		StLookupDto dto = getLookupDto(comp);
		return dto.getDesc();

	}

	public static StLookupDto getLookupDto(String table, String field) {
		// Finds the component by its table_field id.
		UIComponent comp = WebUtil.findComponent(table + "_" + field);
		if (comp instanceof LookupField) {
			StLookupDto dto = ((LookupField) comp).getLookupDto();

			return dto;
		}
		return null;

	}

	public static StLookupDto getLookupDto(String compId) {
		UIComponent comp = WebUtil.findComponent(compId);
		if (comp instanceof LookupField) {
			StLookupDto dto = ((LookupField) comp).getLookupDto();

			return dto;
		}
		return null;

	}

	public static String getLookupCode(String compId) {
		StLookupDto dto = getLookupDto(compId);
		return dto.getCode();

	}

	public static String getLookupDesc(String compId) {
		StLookupDto dto = getLookupDto(compId);
		return dto.getDesc();

	}

	public static String getLookupCode(String table, String field) {
		StLookupDto dto = getLookupDto(table, field);
		return dto.getCode();

	}

	public static String getLookupDesc(String table, String field) {
		StLookupDto dto = getLookupDto(table, field);
		return dto.getDesc();

	}

	/**
	 * Unlike the seven-argument form, the exclusion tests searchField itself rather than a
	 * separate id field, and no extra field list is passed.
	 */
	public static SqlTable searchDataExculdeId(Long beId, String searchName, String searchField, long[] ids,
			Long exculdeRecord) {

		List<Long> idList = new ArrayList<>();

		for (long l : ids) {
			idList.add(l);
		}
		List<FormatCond> appendConds = new ArrayList<>();
		if (idList.size() > 0) {
			FormatCond cond = new FormatCond();
			cond.setLeftField(searchField);
			cond.setOperator("in");
			StringBuffer sb = new StringBuffer();
			boolean first = true;

			for (long id : idList) { // convert to sql format
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(id);
			}
			cond.setRightField(sb.toString());
			appendConds.add(cond);
		}
		if (exculdeRecord != null) { // exclude the given value of the search field
			FormatCond cond = new FormatCond();
			cond.setLeftField(searchField);
			cond.setOperator("!=");
			cond.setRightField(exculdeRecord + "");
			appendConds.add(cond);
		}
		return ErpQueryUtil.searchWsData(beId, searchName, null, appendConds, false);
	}

}
