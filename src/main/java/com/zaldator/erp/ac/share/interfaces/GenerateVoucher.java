package com.zaldator.erp.ac.share.interfaces;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CheckMsg;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Hooks a module implements to take part in voucher generation, posting, reverting and voiding.
 * Newer overloads take an accDFModule string and delegate to the older boolean isStock versions,
 * so an implementer that overrides only the old form is still called.
 */
public interface GenerateVoucher {
    /**
     * 第三方档案导入
     * 获取字段对应的科目值
     * 
     * @param beId be id
     * @param ruleTable 规则表
     * @param ruleIndex 所在行
     * @param dataTable 导入数据表
     * @param dataIndex 所在行
     * @param dataEntity 对应 entity
     * @return 找到则返回 id > 0; 没找到则返回 0 或 < 0.
     */
    default long get3pdAccount(long beId, SqlTable ruleTable, int ruleIndex, SqlTable dataTable, int dataIndex, SqlEntity dataEntity) {
		// Default of 0 means no account was found for the field.
		return 0;
	}

    /**
     * Override this method to calculate the UDF order. The order starts from
     * zero. If no need to generate voucher, the return value should be -1.
     * @param beId
     * @param isStock to indicate if it is stock transfer
     * @return
     */
	@Deprecated
	default int getUDFOrder(long beId, String moduleName, SqlEntity entity, boolean isStock) {
		// Default of -1 means no voucher is generated.
		return -1;
	}

	default int getUDFOrder(long beId, String moduleName, SqlEntity entity, String accDFModule) {
		// isStock is true only when accDFModule equals "accDFS"; a null accDFModule throws here,
		// as in every overload below that calls equals on it.
		return getUDFOrder(beId, moduleName, entity, accDFModule.equals("accDFS"));
	}

    /**
     * Override this method to return the UDF voucher information.
     *
     * @Depreciated, use the other interface
     * @param beId
     * @return Object
     */
	@Deprecated
	default Object GenerateUDFVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock){
		// Default returns null, meaning no UDF voucher information.
		return null;
	}


	default Object GenerateUDFVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule){
		return GenerateUDFVoucher(beId, moduleName, entity, accDFModule.equals("accDFS"));
	}

    /**
     * 生凭前判断
     * @Depreciate interface version change, please use the latest interface instead
     * @param beId be id
     * @param voucherList 表头数据
     * @return CheckMsg 返回值
     */
	@Deprecated
    default CheckMsg beforePostVoucher(long beId, SqlTable voucherList) {
        // A null CheckMsg is returned when the module has no objection.
        return null;
    }

	/**
	 * 生凭前判断
     * @param beId be id
     * @param voucherList 表头数据
	 * @param jlDataSource 凭证来源
	 * @return CheckMsg 返回值
	 */
	default CheckMsg beforePostVoucher(long beId, SqlTable voucherList, String jlDataSource) {
        // jlDataSource is dropped when falling back to the older overload.
        return beforePostVoucher(beId, voucherList);
    }

    /**
     * 凭证撤销前判断
	 *
     * @Depreciate interface version change, please use the latest interface instead
     * @param beId be id
     * @param voucherList 表头数据
     * @return CheckMsg 返回值
     */
	@Deprecated
    default CheckMsg beforeUnpostingVoucher(long beId, SqlTable voucherList) {
        return null;
    }

	/**
	 * 凭证撤销前判断
	 * @param beId be id
	 * @param voucherList 表头数据
	 * @param jlDataSource 凭证来源
	 * @return CheckMsg 返回值
	 */
	default CheckMsg beforeUnpostingVoucher(long beId, SqlTable voucherList, String jlDataSource) {
        // jlDataSource is dropped when falling back to the older overload.
        return beforeUnpostingVoucher(beId, voucherList);
    }

	/**
	 * 批量生成凭证前调用.
     *
     * @Depreciate interface version change, please use the latest interface instead
	 * @param beId
	 * @param tranTable
	 * @param tranTableIndex
	 */
	@Deprecated
	default void beforeBatchGenVoucher(long beId, SqlTable tranTable, Map<String, Integer> tranTableIndex, String moduleName, String strIds) {
	}


	/**
	 * accDFModule is not passed on to the older overload, so the deprecated form cannot tell stock
	 * from non-stock.
	 */
	default void beforeBatchGenVoucher(long beId, SqlTable tranTable, Map<String, Integer> tranTableIndex, String moduleName, String strIds, String accDFModule) {
		beforeBatchGenVoucher(beId, tranTable, tranTableIndex, moduleName, strIds );
	}


    /**
     * GenJLCall 生成凭证之后的相关操作入口
     * @Depreciate interface version change, please use the latest interface instead
     * @param beId be id
     * @param moduleName 模块名
     * @param chkTable
     * @return CheckMsg 返回值
     */
	@Deprecated
    default CheckMsg afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, SqlTable chkTable, Connection conn) {
        return null;
    }

	/**
	 * GenJLCall 生成凭证之后的相关操作入口
	 * @param beId be id
	 * @param moduleName 模块名
	 * @param chkTable
	 * @return CheckMsg 返回值
	 * @param conn
	 * @param accDFModule
	 */
	default CheckMsg afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, SqlTable chkTable, Connection conn,
										  String accDFModule) {
        // accDFModule is dropped when falling back to the older overload.
        return afterGenerateVoucher(beId, moduleName, entity, chkTable, conn);
    }

	/**
	 * GenJLCall 生成凭证之后的相关操作入口
	 * @param isReGenJL true 更新凭证
	 * @param beId be id
	 * @param moduleName 模块名
	 * @param chkTable
	 * @return CheckMsg 返回值
	 * @param conn
	 * @param accDFModule
	 */
	default CheckMsg afterGenerateVoucher(boolean isReGenJL, long beId, String moduleName, SqlEntity entity, SqlTable chkTable,
										  Connection conn, String accDFModule) {
		// isReGenJL is dropped; regenerating and first generation reach the same handler unless
		// this overload is overridden.
		return afterGenerateVoucher(beId, moduleName, entity, chkTable, conn, accDFModule);
	}


	/**
     * @Depreciate interface version change, please use the latest interface instead
     * @param beId
     * @param ids
     * @return
     */

    @Deprecated
	default CheckMsg afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, boolean isStock, Connection conn) {
		return null;
	}

	@Deprecated
	default CheckMsg afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, String accDFModule, Connection conn) {
		// The string form is converted to isStock before reaching the oldest overload.
		return afterGenerateModuleVoucher(beId, moduleName, ids, accDFModule.equals("accDFS"), conn);
	}

	/**
	 * tempJLIds is dropped in the fallback, which goes through the string form and then the
	 * boolean form.
	 */
	default CheckMsg afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, List<Long> tempJLIds, String accDFModule, Connection conn) {
		return afterGenerateModuleVoucher(beId, moduleName, ids, accDFModule, conn);
	}


    /**
     * @Depreciate interface version change, please use the latest interface instead
     * @param beId
     * @param tranId
     * @param isStock
     * @return
     */

    @Deprecated
	default CheckMsg afterGenerateTranVoucher(long beId, String moduleName, long tranId, boolean isStock, Connection conn) {
		return null;
	}

	@Deprecated
	default CheckMsg afterGenerateTranVoucher(long beId, String moduleName, long tranId, String accDFModule, Connection conn) {
		return afterGenerateTranVoucher(beId, moduleName, tranId, accDFModule.equals("accDFS"), conn);
	}

	/**
	 * tempJlId is dropped in the fallback, which goes through the string form and then the boolean
	 * form.
	 */
	default CheckMsg afterGenerateTranVoucher(long beId, String moduleName, long tranId, long tempJlId, String accDFModule, Connection conn) {
		return afterGenerateTranVoucher(beId, moduleName, tranId,  accDFModule, conn);
	}

    /**
     * @Depreciate interface version change, please use the latest interface instead
     * @param beId
     * @param jlId
     * @return
     */

    @Deprecated
	default CheckMsg afterBatchRevertVoucher(long beId, long jlId, Connection conn) {
		return null;
	}

	default CheckMsg afterBatchRevertVoucher(long beId, long jlId, Connection conn, String accDFModule) {
		// accDFModule is dropped when falling back to the older overload.
		return afterBatchRevertVoucher(beId, jlId, conn);
	}

    /**
     * Batch 执行的相关排序操作，没有的话也不需要执行此方法
     * @param beId
     * @param batchTable
     */
    default  void reOrderBatchList(long beId, SqlTable batchTable) {}

    /**
     * @Depreciate interface version change, please use the latest interface instead
     * @param beId
     * @param moduleName
     * @param tranId
     * @param isStock
     * @param chkCycleMap
     * @return
     */

    @Deprecated
	default Object checkBatchVoucher(long beId, String moduleName, long tranId, boolean isStock, Map<String, List<Long>> chkCycleMap) {
		return null;
	}

	@Deprecated
	default Object checkBatchVoucher(long beId, String moduleName, long tranId, String accDFModule, Map<String, List<Long>> chkCycleMap) {
		// Passes a null batchTable, which the chain below ignores anyway.
		return checkBatchVoucher(beId, moduleName, tranId, accDFModule, chkCycleMap, null);
	}

	default Object checkBatchVoucher(long beId, String moduleName, long tranId, String accDFModule, Map<String,List<Long>> chkCycleMap, SqlTable batchTable) {
		// Supplies 0 as autoGenSource.
		return checkBatchVoucher(0, beId, moduleName, tranId,  accDFModule, chkCycleMap, batchTable);
	}

	/**
	 * Most general form. autoGenSource and batchTable are not used by the default, which ends at
	 * the boolean overload.
	 */
	default Object checkBatchVoucher(int autoGenSource , long beId, String moduleName, long tranId, String accDFModule, Map<String,List<Long>> chkCycleMap, SqlTable batchTable) {
		return checkBatchVoucher(beId, moduleName, tranId, accDFModule.equals("accDFS"), chkCycleMap);
	}


	/**
	 * @Depreciate interface version change, please use the latest interface instead
	 * @param beId
	 * @param entity
	 * @return modified json data string json value
	 */
	@Deprecated
	String beforeGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock);

	/**
	 * isStock is derived as true only for "accDFS".
	 */
	default String beforeGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule) {
		return beforeGenerateVoucher(beId, moduleName, entity, accDFModule.equals("accDFS"));
	}

	/**
	 * @param beId
	 * @param entity
	 * @return param string json value
	 */
	@Deprecated
	String beforeGenT(long beId, String moduleName, SqlEntity entity, boolean isStock);

	/**
	 * isStock is derived as true only for "accDFS".
	 */
	default String beforeGenT(long beId, String moduleName, SqlEntity entity, String accDFModule) {
		return beforeGenT(beId, moduleName, entity, accDFModule.equals("accDFS"));
	}

	/**
	 * @param beId
	 * @param entity
	 * @return modified json data string json value
	 */
	@Deprecated
	String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock, Long voucherId, boolean genModel, boolean removeOld);

	/**
	 * @param beId
	 * @param entity
	 * @return modified json data string json value
	 */
	@Deprecated
	default String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule, Long voucherId, boolean genModel, boolean removeOld) {
		// Unlike its siblings, this overload does not delegate to the boolean isStock form; it
		// returns null, so an implementer of only the abstract boolean version is not called
		// through here.
		return null;
	}


	default String afterGenerateVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule,
										Long voucherId, boolean genModel, boolean removeOld, Map<String, Object> otherParam){
		// otherParam is dropped in the fallback.
		return afterGenerateVoucher(beId, moduleName, entity, accDFModule, voucherId, genModel, removeOld);
	}




	/**
	 * @param beId
	 * @param entity
	 * @return modified string json value
	 */
	@Deprecated
	String afterGenerateInstanceVoucher(long beId, String moduleName, SqlEntity entity, boolean isStock);

	/**
	 * isStock is derived as true only for "accDFS".
	 */
	default String afterGenerateInstanceVoucher(long beId, String moduleName, SqlEntity entity, String accDFModule) {
		return afterGenerateInstanceVoucher(beId, moduleName, entity, accDFModule.equals("accDFS"));
	}

	@Deprecated
	String afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, boolean isStock);

	@Deprecated
	default String afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, String accDFModule) {
		return afterGenerateModuleVoucher(beId, moduleName, ids, accDFModule.equals("accDFS"));
	}

	/**
	 * tempJLIds is dropped in the fallback.
	 */
	default String afterGenerateModuleVoucher(long beId, String moduleName, List<Long> ids, List<Long> tempJLIds, String accDFModule){
		return afterGenerateModuleVoucher(beId, moduleName, ids, accDFModule);
	}



	/**
	 * @param beId
	 * @return modified string json value
	 */
	@Deprecated
	String afterGenerateTranVoucher(long beId, String moduleName, long id, boolean isStock);

	@Deprecated
	default String afterGenerateTranVoucher(long beId, String moduleName, long ids, String accDFModule) {
		return afterGenerateTranVoucher(beId, moduleName, ids, accDFModule.equals("accDFS"));
	}

	@Deprecated
	default String afterGenerateTranVoucher(long beId, String moduleName, long id, long jlId, boolean isStock) {
		return afterGenerateTranVoucher(beId, moduleName, id, isStock);
	}

	/**
	 * Goes through the deprecated jlId and boolean form, which then drops jlId.
	 */
	default String afterGenerateTranVoucher(long beId, String moduleName, long id, long jlId, String accDFModule) {
		return afterGenerateTranVoucher(beId, moduleName, id, jlId, accDFModule.equals("accDFS"));
	}

	/**
	 * @param beId
	 * @param jlId
	 * @return modified string json value
	 */
	@Deprecated
	String afterBatchRevertVoucher(long beId, long jlId);

    default String afterBatchRevertVoucher(long beId, long jlId, String accDFModule) {
        // accDFModule is dropped when falling back to the older overload.
        return afterBatchRevertVoucher(beId, jlId);
    }

	@Deprecated
	default CheckMsg beforeRevertVoucherId(long beId, String tranType, long tranId, long jlId) {
		return null;
	}

	/**
	 * @param tranList 单据的 table
	 */
	default CheckMsg beforeRevertVoucherId(long beId, String tranType, long tranId, long jlId, SqlTable tranList) {
		return beforeRevertVoucherId(beId, tranType, tranId, jlId);
	}

	default void afterRevertVoucherId(long beId, String tranType, long tranId, long jlId) {
	}

	/**
	 * Returning null lets voiding continue.
	 */
	default CheckMsg beforeVoidVoucher(long beId, SqlEntity myEntity, String moduleName, Date voidDate) {
		return null;
	}

	default void afterVoidVoucher(long beId, String tranType, long tranId, long jlId) {
	}

	/**
	 * Returning null lets unvoiding continue.
	 */
	default CheckMsg beforeUnVoidVoucher(long beId, SqlEntity myEntity, String moduleName) {
		return null;
	}

	default void afterUnVoidVoucher(long beId, String tranType, long tranId, long jlId) {
	}

	/**
	 * Empty by default; a module overrides this only if it has work of its own to undo.
	 */
	default void rollbackVoucher(long beId, String tranType, long tranId, SqlEntity entity, Connection conn, String accDFModule) {
	}

	/**
	 * 保存 entity 前调用
	 * @param entity
	 */
	default void beforeUpdateEntity(SqlEntity entity, String jsonStr) {}
}
