/*
 * Shows, in a message dialog, the records listed in a JSON error payload, and lets the user open
 * the transaction behind any row. The constructor reads the JSON from the inherited msg. It adds
 * one typed column per entry of "browseItems" (or a default list) to a table that already holds
 * six fixed columns. It then turns each element of "data" into a row. Each row keeps tranId and
 * tranType, which actionPerformed later uses to open that transaction's frame.
 */
package com.zaldator.erp.core.bean.view.dialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.bean.view.message.CawMessageBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.bean.util.MacWebUtil;
import com.zaldator.erp.core.share.entity.BrowseItem;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.web.ViewActionEvent;
import com.zaldator.web.WebUtil;
import com.zaldator.web.component.edittable.EditTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "coreFKMessageDialog")
@ViewScoped
public class TableFKMessageBean extends CawMessageBean {
	private static final long serialVersionUID = 7945411281354920925L;

	/**
	 * Field initializers run before the constructor body, so the six fixed columns exist before
	 * any browse-item column is added.
	 */
	private SqlTable table = initTable();
	private List<BrowseItem> items = new ArrayList<>();

	public TableFKMessageBean() {
		String fkStr = msg.getJsonStr();

		// With an empty payload only the error is shown, and the table keeps its fixed columns
		// with no rows.
		if (StringLib.isEmpty(fkStr)) {
			showAaalyzeError();
		} else {
			setShowInfo(CawGlobal.getMess("msg.sql_fkInfo"));
			JSONObject errorObj = JSON.parseObject(fkStr);

			if (errorObj != null) {
				items = MacJSONUtil.jsonToList(errorObj.getString("browseItems"), BrowseItem.class);
				if (items == null) {
					// A null list from the JSON conversion falls back to the default items, so the
					// loops below always have item definitions.
					items = MacUtil.getFkCheckDefaultBrowseItems();    // use default if not specified
				}

				for (BrowseItem item : items) {
					// The edit type picks the column class: cawLookup gives Long, cawNum gives
					// Double, and anything else gives String. The same mapping is used again when
					// values are copied.
					if (item.getEditType().equals("cawLookup")) {
						table.addField(new SqlTableField(item.getFieldName(), Long.class));
					} else if (item.getEditType().equals("cawNum")) {
						table.addField(new SqlTableField(item.getFieldName(), Double.class));
					} else {
						table.addField(new SqlTableField(item.getFieldName(), String.class));
					}
				}

				// Each element of "data" becomes exactly one row, in array order.
				JSONArray data = errorObj.getJSONArray("data");
				for (int i = 0; i < data.size(); i++) {
					JSONObject obj = data.getJSONObject(i);
					int index = table.addRow();

					// Older key names are accepted as fallbacks. For example {"pproId":"12"}
					// stores 12 in proId, and "sourceLot" fills lot when "lot" is absent.
					if (obj.containsKey("proId")) {
						table.setValue(index, "proId", ConvertLib.toLong(obj.get("proId")));
					} else if (obj.containsKey("pproId")) {
						table.setValue(index, "proId", ConvertLib.toLong(obj.get("pproId")));
					}

					if (obj.containsKey("lot")) {
						table.setValue(index, "lot", ConvertLib.toString(obj.get("lot")));
					} else if (obj.containsKey("sourceLot")) {
						table.setValue(index, "lot", ConvertLib.toString(obj.get("sourceLot")));
					}

					if (obj.containsKey("tranId")) {
						table.setValue(index, "tranId", ConvertLib.toLong(obj.get("tranId")));
					}

					if (obj.containsKey("tranCode")) {
						table.setValue(index, "tranCode", ConvertLib.toString(obj.get("tranCode")));
					}

					if (obj.containsKey("tranType")) {
						table.setValue(index, "tranType", ConvertLib.toString(obj.get("tranType")));
						// tranMess takes the display message of the module named by tranType. An
						// unknown type leaves the cell unset.
						Module module = CawGlobal.getModule(table.getValueStr(index, "tranType"));
						if (module != null) {
							table.setValue(index, "tranMess", module.getMess());
						}
					}

					// This pass runs after the fixed keys, so a browse item named like a fixed
					// column overwrites that cell with its own conversion.
					for (BrowseItem item : items) {
						// Keys missing from an element leave the cell unset rather than writing an
						// empty value.
						if (!obj.containsKey(item.getFieldName())) {
							continue;
						}

						if (item.getEditType().equals("cawLookup")) {
							table.setValue(index, item.getFieldName(), ConvertLib.toLong(obj.get(item.getFieldName())));
						} else if (item.getEditType().equals("cawNum")) {
							table.setValue(index, item.getFieldName(), ConvertLib.toDouble(obj.get(item.getFieldName())));
						} else {
							table.setValue(index, item.getFieldName(), ConvertLib.toString(obj.get(item.getFieldName())));
						}
					}
				}
			}
		}
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		super.actionPerformed(vae);

		// Only events from the edit table are handled. The row index comes from the table's
		// current row, and "openButton" opens the frame named by that row's tranType with its
		// tranId as "id".
		if (vae.getComponent() instanceof EditTable) {
			EditTable eTable = (EditTable) vae.getComponent();
			int rowIndex = MacWebUtil.getEditTableRowIndex(eTable);
			if ("openButton".equals(vae.getActionCommand())) {
				Map<String, Object> paras = new HashMap<>();
				paras.put("id", table.getLong(rowIndex, "tranId"));
				WebUtil.openFrame(table.getString(rowIndex, "tranType"), paras);
			}
		}
	}

	/**
	 * Declares the fixed columns the constructor writes by name. Each call returns a new table.
	 */
	public SqlTable initTable() {
		SqlTable table = new SqlTable();

		table.addField(new SqlTableField("proId", Long.class));
		table.addField(new SqlTableField("lot", String.class));
		table.addField(new SqlTableField("tranId", Long.class));
		table.addField(new SqlTableField("tranType", String.class));
		table.addField(new SqlTableField("tranMess", String.class));
		table.addField(new SqlTableField("tranCode", String.class));

		return table;
	}

	public SqlTable getTable() {
		return table;
	}

	public void setTable(SqlTable table) {
		this.table = table;
	}

	public List<BrowseItem> getItems() {
		return items;
	}
}
