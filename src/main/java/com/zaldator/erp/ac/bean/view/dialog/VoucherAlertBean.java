/*
 * A view-scoped dialog bean that holds the data for a voucher alert. On initialization it builds a
 * default three-column table (tranId, tranCode, tDate). It then reads the EL lambda argument
 * "message" and, when that argument is a CheckMsg whose JSON parses into a VoucherAlertInfo, takes
 * beId, module and the table from it. The page reads these values back through the getters.
 */
package com.zaldator.erp.ac.bean.view.dialog;

import com.zaldator.bean.view.ViewBean;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.erp.ac.share.entity.VoucherAlertInfo;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.ui.util.FacesUtil;

import java.util.Date;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "acVoucherAlertBean")
@ViewScoped
public class VoucherAlertBean extends ViewBean {

	private static final long serialVersionUID = 4233668191032882236L;

	private Long beId;
	private String module;
	private SqlTable table;

	@Override
	protected void initialized() {
		initTable();
		// The lambda argument is used only when it is a CheckMsg; null or any other type leaves
		// the default empty table, with beId and module still null.
		final Object objMsg = FacesUtil.getContext().getELContext().getLambdaArgument("message");
		if(objMsg instanceof CheckMsg) {
			final CheckMsg msg = (CheckMsg) objMsg;
			final VoucherAlertInfo info = MacJSONUtil.jsonToObject(msg.getJsonStr(), VoucherAlertInfo.class);
			// A failed parse is checked here, so the defaults built by initTable stay in place.
			if(info != null) {
				setBeId(info.getBeId());
				setModule(info.getModule());
				setTable(info.getChkData());
			}
		}

	}


	private void initTable() {
		table = new SqlTable();

		table.addField(new SqlTableField("tranId", Long.class));
		table.addField(new SqlTableField("tranCode", String.class));
		table.addField(new SqlTableField("tDate", Date.class));
	}

	public SqlTable getTable() {
		// When no table has been set yet, the whole initialization is rerun, which rebuilds the
		// default table and reads the message again.
		if(table == null) {
			initialized();
		}
		return table;
	}

	public void setTable(SqlTable table) {
		this.table = table;
	}

	public Long getBeId() {
		return beId;
	}

	public void setBeId(Long beId) {
		this.beId = beId;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}
}
