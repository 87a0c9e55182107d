/*
 * Enumerates the core module's error messages, each constant bundling a numeric error id, an HTTP
 * status (every constant here uses BAD_REQUEST), a short English info text and a message key held
 * in mess. Callers read these through the getters and through getMsgKey from ICawMsg, which
 * derives a second key from a shared static prefix and the error id. The setters write into the
 * enum constants themselves. A change is therefore seen by every later user of that constant in
 * the same class loader, including the key that getMsgKey builds.
 */
package com.zaldator.erp.core.share.message;

import com.zaldator.core.share.message.ICawMsg;

import javax.ws.rs.core.Response;

public enum CoreError implements ICawMsg {
	//EMPRO
	UNIT_INVALID(101101, Response.Status.BAD_REQUEST, "required. field", "ce01_core.unit_invalid"),//计量单位不存在
	UNIT_USED(101102, Response.Status.BAD_REQUEST, "required. field", "ce01_core.unitChanged"),//计量单位已使用不能修改
	DUALUNIT_USED(1011022, Response.Status.BAD_REQUEST, "required. field", "ce01_core.dualUnitChanged"),//双计量单位已使用不能修改
	UNIT_REMOVED(101103, Response.Status.BAD_REQUEST, "required. field", "ce01_core.unitRemoved"),//计量单位已弃用
	BASICUNIT_INVALID(101104, Response.Status.BAD_REQUEST, "required. field", "ce01_core.basicUnit_invalid"),//基本计量单位不存在
	BASICUNIT_USED(101105, Response.Status.BAD_REQUEST, "required. field", "ce01_core.basicUnitChanged"),//基本计量单位已使用不能修改
	FROZENPRO(101106, Response.Status.BAD_REQUEST, "required. field", "ce01_core.frozenPro"),//产品已冻结
	FROZENLOTNO(101107, Response.Status.BAD_REQUEST, "required. field", "ce01_core.frozenLotno"),//批号已冻结
	UNIT_EMPEFFDATE(101108, Response.Status.BAD_REQUEST, "required. field", "ce01_core.unitNotExistsEmptyEffDate"),//有效时程无空值记录
	/**
	 * HP_INVALID and HP_INSTALL_INVALID share errorId 101201, so getMsgKey gives ce01_core_101201
	 * for both while their mess keys still differ.
	 */
	HP_INVALID(101201, Response.Status.BAD_REQUEST, "invalid logic", "ce01_core.hpErrorMess2"),
	HP_INSTALL_INVALID(101201, Response.Status.BAD_REQUEST, "invalid logic", "ce01_core.hpErrorMess3"),
	INPUT_INVALID(101203, Response.Status.BAD_REQUEST, "invalid logic", "ce01_core.invalid_input"),
	ASAVECHKERROR(101600, Response.Status.BAD_REQUEST, "invalid logic", "ce01_core.saveCheckFailed"), //检查不符合条件
	FOOTERTARGETFKERROR(101601, Response.Status.BAD_REQUEST, "fk exception", "msg.sql_fk"), //外键冲突
	FOOTERSOURCEFKERROR(101602, Response.Status.BAD_REQUEST, "fk exception", "ce01_core.asaveDestFk"), //外键冲突
	DELETEFKERROR(101700, Response.Status.BAD_REQUEST, "delete failed", "ce01_core.deleteColumnReference"), //删除失败 栏位引用住
	/**
	 * Uses the same mess key as DELETEFKERROR; only the id 101800 and the info text tell the two
	 * apart.
	 */
	SAVEFKERROR(101800, Response.Status.BAD_REQUEST, "save failed", "ce01_core.deleteColumnReference"), //保存失败 栏位引用住
	FIELDCHANGEDERROR(101900, Response.Status.BAD_REQUEST, "save failed", "ce01_core.sayFieldValueChanged"), //字段值在改变的时候触发的保存动作不允许执行
	REQUIRED_FIELD(101905, Response.Status.BAD_REQUEST, "required. field", "msg.requiredFieldMiss"), //字段不能为空
	BARCODE_DUP(101906, Response.Status.BAD_REQUEST, "barCode is dup", "ce01_code.barCodeIsDup"), //产品条码重复
	FROZENTYPEERROR(102000, Response.Status.BAD_REQUEST, "save failed", "ce01_core.frozenTypeUsed"), //有冻结数据的类型不允许更改
	FROZENSAVEERROR(102100, Response.Status.BAD_REQUEST, "save failed", "ce01_core.frozenPeriodSaveError"), //冻结失败
	/**
	 * Shares errorId 102100 with FROZENSAVEERROR, so both map to the same getMsgKey result.
	 */
	FROZENSUBMITRROR(102100, Response.Status.BAD_REQUEST, "save failed", "ce01_core.frozenPeriodSubmitError"), //冻结期间提交失败
	FROZENDELETEERROR(102200, Response.Status.BAD_REQUEST, "delete failed", "ce01_core.frozenPeriodDeleteError"), //冻结期间不允许删除数据
	SYSUSE_SAVE_ERROR(102300, Response.Status.BAD_REQUEST, "save failed", "ce01_core.sysUse"), //保存失败
	SYSUSE_DEL_ERROR(102400, Response.Status.BAD_REQUEST, "delete failed", "ce01_core.sysUse"), //删除失败

	/**
	 * The mess key dataIsDup carries no ce01_core prefix and is also used by
	 * MULTIFLOW_GENDATA_DUP.
	 */
	BSFLOW_DUP(102301, Response.Status.BAD_REQUEST, "Business Flow Duplicate", "dataIsDup"), //业务流程重复
	BSFLOW_ERROR(102302, Response.Status.BAD_REQUEST, "Business Flow Error", "ce01_core.multipleDoctypeWarning"), //业务流程有误
	BSFLOW_DELETE(102303, Response.Status.BAD_REQUEST, "Business Flow Error", "ce01_core.bsFlowDeleteError"), //不能删除业务流程
	BSFLOW_USED(102304, Response.Status.BAD_REQUEST, "Business Flow Error", "ce01_core.bsFlowModifyError"), //不能修改已被使用的业务流程
	BSFLOW_DUP_EMPTY(102305, Response.Status.BAD_REQUEST, "Business Flow Error", "ce01_core.bsFlowDupEmptyError"), //业务流程存在空值记录

	/**
	 * Ids from here on have five digits, so getMsgKey returns, for example, ce01_core_10300 for
	 * EMPTY_TABLE.
	 */
	EMPTY_TABLE(10300, Response.Status.BAD_REQUEST, "table is empty", "ce01_core.mainFooterEmpError"), //表格无数据
	MULTIFLOW_GENDATA_EMPTY(10401, Response.Status.BAD_REQUEST, "table is empty", "ce01_core.multiFlowIdEmpty"), //没有选择流程
	MULTIFLOW_GENDATA_EJBCLASS(10402, Response.Status.BAD_REQUEST, "table is empty", "ce01_core.multiFlowClassError"), //流程类设置有误
	MULTIFLOW_GENDATA_MAPPINGERROR(10403, Response.Status.BAD_REQUEST, "table is empty", "ce01_core.multiFlowMappingError"), //表格未设置映射
	MULTIFLOW_MAPPINGERROR(10404, Response.Status.BAD_REQUEST, "field is empty", "ce01_core.multiFlowMappingTableError"), //表格映射设置有误
	MULTIFLOW_GENDATA_DUP(10405, Response.Status.BAD_REQUEST, "table is empty", "dataIsDup"), //数据重复
	MULTIFLOW_USED(10406, Response.Status.BAD_REQUEST, "flow is used", "ce01_core.multiFlowUsed"), //流程已使用
	MULTIFLOW_CYCLE(10407, Response.Status.BAD_REQUEST, "flow is used", "ce01_core.multiFlowCycle"), //流程设置有误
	MULTIFLOW_BSFLOW(10408, Response.Status.BAD_REQUEST, "flow is used", "ce01_core.multiFlowBsFlow"), //未设置业务流程
	MULTIFLOW_TRANS_DELETED(10409, Response.Status.BAD_REQUEST, "flow is used", "ce01_core.multiFlowTransactionDeleted"), //单据已被删除,不能生成下游数据
	MULTIFLOW_NOT_EXISTS(10410, Response.Status.BAD_REQUEST, "flow is used", "ce01_core.multiFlowNotExists"), //来源单据对应流程不存在
	MULTIFLOW_SOURCE_MUTLIBEORFLOW(10411, Response.Status.BAD_REQUEST, "flow is used", "ce01_core.multiFlowMultiBEorFlow"), //来源单据对应流程存在多个BE公司/流程
	MULTIFLOW_UNDEFINED_BE(10412, Response.Status.BAD_REQUEST, "undefined BE", "ce01_core.multiFlowUndefinedBE"), //流程BE未定义
	MULTIFLOW_REQUIRED_FIELD(10413, Response.Status.BAD_REQUEST, "required. field", "msg.requiredFieldMiss"), //字段不能为空
	MULTIFLOW_OVER_PERCENT(10414, Response.Status.BAD_REQUEST, "undefined BE", "ce01_core.multiFlowOverPercent"), //比例设置有误
	MULTIFLOW_NOTARVIEWRIGHT(10415, Response.Status.BAD_REQUEST, "undefined BE", "ce01_core.multiFlowNoTarViewRight"), //没有目标单据的查看权限

	REPORT_NODATA(10501, Response.Status.BAD_REQUEST, "Report data is empty", "ce01_core.reportNoData"), //报表无数据
	ACCPRD_REFERROR(10601, Response.Status.BAD_REQUEST, "save failed", "ce01_core.prdUsedInOtherEditor"), //期间已被其他单据使用
	COPY_SETTING_INFO(10701, Response.Status.BAD_REQUEST, "Copy Setting Result", "ce01_core.copySettingResult"), //复制设置结果
	BEGLOBAL_NOT_SET(10702, Response.Status.BAD_REQUEST, "BE Global Setup not set", "ce01_core.beGlobalSettingNotSet"), //BE全局设置未设定

	STATUS_CONF_DUP(10801, Response.Status.BAD_REQUEST, "Status Conf Duplicate", "ce01_core.statusConfDup"), //状态设置重复
	ATT_VALUE_REL_ERROR(10901, Response.Status.BAD_REQUEST, "Att Value Relation Error", "ce01_core.attValueRelFail"), //附加属性关系符号设置有误
	/**
	 * The lone semicolon ends the constant list, which Java requires before the fields and
	 * constructor that follow.
	 */
	;

	private int errorId;

	private Response.Status status;

	/**
	 * The empty-string initializers for info and mess are always replaced by the constructor,
	 * which stores whatever it is given, null included.
	 */
	private String info = "";

	private String mess = "";

	/**
	 * Static, so one prefix value serves every constant when getMsgKey builds its key.
	 */
	private static String errorKey = "ce01_core_";

	CoreError(int errorId, Response.Status status, String info, String mess) {
		this.errorId = errorId;
		this.status = status;
		this.info = info;
		this.mess = mess;

	}

	/**
	 * Getter for property 'errorId'.
	 *
	 * @return Value for property 'errorId'.
	 */
	public int getErrorId() {
		return errorId;
	}

	/**
	 * Setter for property 'errorId'.
	 *
	 * @param errorId Value to set for property 'errorId'.
	 */
	public void setErrorId(int errorId) {
		// Assigning here mutates the single shared constant, and the key from getMsgKey changes
		// with it: setting UNIT_INVALID's id to 5 makes its key ce01_core_5.
		this.errorId = errorId;
	}

	/**
	 * Getter for property 'status'.
	 *
	 * @return Value for property 'status'.
	 */
	public Response.Status getStatus() {
		return status;
	}

	/**
	 * Setter for property 'status'.
	 *
	 * @param status Value to set for property 'status'.
	 */
	public void setStatus(Response.Status status) {
		// Every constant starts with BAD_REQUEST; this replaces the status for all code holding
		// this constant.
		this.status = status;
	}

	/**
	 * Getter for property 'info'.
	 *
	 * @return Value for property 'info'.
	 */
	public String getInfo() {
		return info;
	}

	/**
	 * Setter for property 'info'.
	 *
	 * @param info Value to set for property 'info'.
	 */
	public void setInfo(String info) {
		this.info = info;
	}

	/**
	 * Getter for property 'mess'.
	 *
	 * @return Value for property 'mess'.
	 */
	public String getMess() {
		return mess;
	}

	/**
	 * Setter for property 'mess'.
	 *
	 * @param mess Value to set for property 'mess'.
	 */
	public void setMess(String mess) {
		// Changes only the mess key; getMsgKey does not read mess, so the two keys can differ
		// freely.
		this.mess = mess;
	}

	@Override
	public String getMsgKey() {
		// Builds the key by string concatenation of prefix and id: UNIT_INVALID gives ce01_core_ +
		// 101101 = ce01_core_101101, distinct from its mess value ce01_core.unit_invalid.
		return errorKey + errorId;
	}
}
