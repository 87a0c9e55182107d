/*
 * Declares the local service contract for project data. It covers cost-account tree lookups, stock
 * tables, payment figures, and project and variation amounts per node or per project. It also
 * covers module cost queries, read-only and leaf checks, and check messages. Many calls take a
 * TreeType that selects which tree is queried. Results come back as SqlTable rows, maps keyed by
 * id, scalars, an ItemDto, an StLookupDto or CheckMsg objects.
 */
package com.zaldator.erp.pjm.share.interfaces.local;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.search.StLookupDto;
import com.zaldator.erp.pjm.share.PjmModuleDto;
import com.zaldator.erp.pjm.share.PjmStaticVar.AnalyLevel;
import com.zaldator.erp.pjm.share.PjmStaticVar.OverBudgetCheck;
import com.zaldator.erp.pjm.share.PjmStaticVar.TreeConfig.TreeType;
import com.zaldator.erp.pjm.share.PjmStaticVar.WorkDone;
import com.zaldator.erp.pjm.share.data.ItemDto;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface PjmBaseLocal {

	long getControlAccount(long accountId, TreeType type);

	public long getFristLeafAccount(long costAccountId, long moduleId);

	/**
	 * A final modifier on an interface parameter binds no implementation, so implementations may
	 * still reassign these parameters.
	 */
	List<Long> occupiedByOthersProjectModules(final TreeType type, final SqlTable dtCostAccounts);

	public SqlTable getPreTranPjInfo(String tableCode, long tranId, String moduleCode, long orgId);

	SqlTable getAllPjStock(final long[] tranIds, final PjmModuleDto moduleMap, TreeType treeType);

	/**
	 * A wider overload of the stock query: it adds a project id, an organization and an exchange
	 * rate to the tran ids, module map and tree type.
	 */
	SqlTable getAllPjStock(long pjId, long[] tranIds, PjmModuleDto moduleMap, TreeType treeType,
			long orgId, double exchangeRate);

	/**
	 * Takes only the TreeType, unlike both getAllPjStock overloads, so what it returns can depend
	 * on the tree type alone.
	 */
	SqlTable getEmptyAllPjStockTable(TreeType treeType);

	List<Long> transactionswithDiffCur(String tranTableCode, long curId, long[] tranIds);

	//projectCheck
	List<CheckMsg> earlierThanForProject(long pjId, Date docDate, String orderDate);

	/**
	 * This overload is chosen by an isAP flag plus a master id. The overload further down is
	 * chosen by a VO id instead. Both also take a tran id and a date.
	 */
	double getNetAmountForPayment(boolean isAP, long masterId, long tranId, Date tranDate);

	SqlTable getNewestPayment(long voId);

	SqlTable getNewestPayment(long pjId, long nativeAcId);

	/**
	 * Returns an int rather than a boolean, so callers compare the result against specific values
	 * instead of testing truth.
	 */
	int isAncesAccount(long orgId, long nativeAcId, int level);

	List<Long> getDesceAccounts(long orgId, int level, List<Long> nativerParentIds);

	boolean hasVO(long projectId);

	boolean hasProjects(long nativeAcId);

	double getNetAmountForPayment(long voId, long tranId, Date tranDate);

	/**
	 * The second overload adds a vpId to narrow the total. Both take the same isSend flag and
	 * TreeType.
	 */
	double getVOTtlAmtForProject(long projectId, boolean isSend, TreeType type);

	double getVOTtlAmtForProject(long projectId, long vpId, boolean isSend, TreeType type);

	SqlTable getAllProjectVOInfo(long orgId);

	SqlTable getTreeWithOutAmtCalc(long nodeId, TreeType treeType);

	Map<Long, Integer> getProjectCheckLevel(long[] tranIds);

	Map<Long, Double> getProjectChangeAmtForNodes(TreeType type, List<Long> linkIds, long linkId);

	SqlTable getVOChangeAmtForNodes(TreeType type, List<Long> linkIds, long linkId);

	Map<Long, Double> getProjectAmtForNodes(TreeType type, List<Long> linkIds, boolean toMain);

	SqlTable getVOAmtForNodes(TreeType type, List<Long> linkIds, long linkId, boolean withExcPr);

	SqlTable getMainProject(List<Long> varNos, List<String> orderNos);

	/**
	 * This overload takes a list of varNos and a uid. Two more overloads further down add a
	 * workDone string, and one of those takes an array of tran ids instead of the list.
	 */
	SqlTable getTable(List<Long> varNos, String myUid, List<String> orderNos);

	SqlTable getMainVO(List<Long> varNos, List<String> orderNos);

	Map<Long, Double> getVOTtlAmt(List<Long> varNos, boolean isSend, TreeType type);

	SqlTable getVOTree(List<Long> pjIds, TreeType type);

	SqlTable getPjTree(List<Long> hdIds, TreeType type);

	Map<Long, ItemDto> getNodesInfo(long[] tranIds, TreeType type);

	ItemDto getNodeInfo(long accountId, TreeType type);

	boolean isReadOnlyStatus(long pjId);

	boolean isReadOnly(long treeId);

	AnalyLevel getAnalyLevel(long[] tranIds);

	SqlTable getProjectChange(long linkId, TreeType treeType);

	SqlTable getVariationCharge(long linkId, TreeType treeType);

	SqlTable getAllBudgetChangeInfo(long charge, long orgId);

	/**
	 * Returns one amount for the whole transaction. getPjModuleCostItems takes nearly the same
	 * arguments plus item ids and returns an amount per item id.
	 */
	double getPjModuleCost(long pjId, String moduleCode, long tranId, long branchId, long orgId,
			long sysDocTypeId, double exchangeRate, long ecBranch, OverBudgetCheck budgetCheck, String str);

	double getPjChgAmtForProject(TreeType treeType, long tranId, long linkId);

	double getVoChgAmtForProject(TreeType treeType, long tranId, long linkId);

	StLookupDto getRelatedWorkDone(WorkDone currentWorkDone, long wdId);

	SqlTable getTable(List<Long> varNos, String currentUid, String workDone, List<String> orderNos);

	SqlTable getTable(long[] tranIds, String currentUid, String workDone, List<String> orderNos);

	SqlTable getStatisticsTable(long tranId);

	SqlTable getLastBudgetChange(long tranId, long pjId, WorkDone wd, Date date, Date date2);

	CheckMsg checkArApAnalysisCorrect(long orgId, long moduleId, AnalyLevel analyLevel);

	boolean hasTranscation(long headerId);

	SqlTable getTreeWithAmtCalc(long pjId, long moduleId, long tranId, TreeType treeType,
			long orgId, String currency, long pjmBranch, double exchangeRate);

	boolean occupiedByWorkDone(long charge);

	/**
	 * The exchange rate here is a boxed Double, so unlike other rate parameters in this interface
	 * it can be passed as null.
	 */
	SqlTable getPrePayment(boolean isPjAP, long orgId, long moduleId, Date docDate, long lineId, long curId,
			Double exchangeRate, boolean isPrePayment);

	Map<Long, Double> getPjModuleCostItems(long tranId, String moduleCode, long branchId, long orgId,
			long[] itemIds, long sysDocTypeId, double exchangeRate, long ecBranch, OverBudgetCheck budgetCheck, String taxGroupCode);

	/**
	 * Same as the overload above plus an accountLevel argument.
	 */
	Map<Long, Double> getPjModuleCostItems(long tranId, String moduleCode, long branchId, long orgId,
		long[] itemIds, long sysDocTypeId, double exchangeRate, long ecBranch, OverBudgetCheck budgetCheck, String taxGroupCode, int accountLevel);

	/**
	 * A varargs batch form of getOnlyLeaf that returns one entry per account id.
	 */
	Map<Long, Boolean> getOnlyLeafs(long... accountIds);

	/**
	 * The boxed Boolean return type can carry null, so unboxing it without a check can throw
	 * NullPointerException.
	 */
	Boolean getOnlyLeaf(long accountId);
}
