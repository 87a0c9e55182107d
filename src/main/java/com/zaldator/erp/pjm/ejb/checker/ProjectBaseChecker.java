/*
 * Save and delete checks for the module codes pjmf, vo, pjchg and vochg, each method tagged with
 * @EntityCheck to give its range, check type and checkOrder. Before a save, the checks validate
 * dates, tree links, accounts, customer and currency, and change-table lines. They also fill in
 * accId, isLeaf, levelNo and code, and copy project tree structure into change tables. They then
 * assign and total amounts and queue SQL that sets LevelNo columns. While saving, the document's
 * rows in allpjcost/allpjprice are rebuilt, and on delete they are removed. Several methods write
 * into the SqlEntity's tables in place instead of only reading them.
 */
package com.zaldator.erp.pjm.ejb.checker;

import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.message.CoreError;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.pjm.share.PjmStaticVar;
import com.zaldator.erp.pjm.share.PjmUtil;
import com.zaldator.erp.pjm.share.interfaces.local.PjmBaseLocal;
import com.zaldator.erp.pjm.share.lib.PjmEJBLib;
import com.zaldator.erp.sho.ejb.checker.CheckerUtil;
import com.zaldator.erp.sho.ejb.checker.builder.SeRunSqlDtoBuilder;
import com.zaldator.erp.sho.share.DateUtil;
import com.zaldator.erp.sho.share.ListUtil;
import com.zaldator.erp.sho.share.SHOEJBLib;
import com.zaldator.erp.sho.share.SHOUtil;
import com.zaldator.erp.sho.share.SqlTableFormula;
import com.zaldator.erp.sho.share.SqlTableUtil;
import com.zaldator.erp.sho.share.StrUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public class ProjectBaseChecker {

	/**
	 * 删除单据时, 同时删除allpjcost/allpjprice中该单据的数据
	 * 
	 * @param param SeDeleteParam
	 * @param conn Connection
	 * @return null：成功； 其他：删除失败的信息
	 */
	@EntityCheck(range = CheckRange.DELETEING, type = CheckType.DELETE, checkOrder = 50)
	public CheckMsg deleteAllPjCpt(SeDeleteParam param, Connection conn) {
		CheckMsg msg = null;

		String moduleName = param.getModule();
		List<String> deleteSql = new ArrayList<>();
		final long tranId = param.getEntityId();
		// Both deletes key on the entity id and the module name as tranType, so only this
		// document's rows are removed from each table.
		deleteSql.add(StrUtil.genSqlStrObjects("delete from allpjcost where tranId = ? and tranType = ?;",
				tranId, moduleName));
		deleteSql.add(StrUtil.genSqlStrObjects("delete from allpjprice where tranId = ? and tranType = ?;",
				tranId, moduleName));

		try{
			// An exception from either statement becomes a FAILED_SAVE message with a localized
			// description plus a log line; null is returned only when both statements ran without
			// throwing.
			MacCheckerUtil.runSqlList(conn, deleteSql);
		} catch (Exception e) {
			msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE);
			msg.setInfo_desc(CawGlobal.getMess(CawError.FAILED_SAVE.getMess()));
			CawLog.error("delete allpjcost/allpjprice fail:" + e.getMessage());
		}

		return msg;
	}

	/**
	 * 检查日期是否比项目和vo早以及是否有点错误
	 * 
	 * @param param SeSaveParam
	 * @return null：直接返回； 其他：不返回
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 1)
	public List<CheckMsg> normalCheck(SeSaveParam param) {
		PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();
		// Starts empty; for a saved pjmf or vo it is replaced by the list from
		// earlierThanForProject, and any tree errors are appended to that list.
		List<CheckMsg> list = ListLib.newList();

		String module = param.getModule();
		SqlEntity entity = param.getSqlEntity();
		SqlTable main = entity.getMainData();

		final long beId = main.getLong(1, "beId");
		final long id = main.getLong(1, "id");
		Date tDate = DateUtil.getCloneDate(main.getObject(1, "tDate"));

		// Runs only for a saved project ("pjmf") or variation order ("vo"); a new one (id 0) has no
		// documents of its own yet, and those of id 0 are the documents without a project or VO.
		if (id > 0 && (module.equals("pjmf") || module.equals("vo"))) {
			list = ejb.earlierThanForProject(id, tDate, module);
		}

		if ("pjmf".equals(module)) {

			for (PjmStaticVar.TreeConfig.TreeType type : new PjmStaticVar.TreeConfig.TreeType[] {
					PjmStaticVar.TreeConfig.TreeType.Cost, PjmStaticVar.TreeConfig.TreeType.Price }) {

				SqlTable tree = entity.getData(type.getTable());

				// Each row's parentId, collected once per tree, shows which treeIds have children:
				// a row whose treeId appears here is not a leaf. Example: parentIds [0, 10, 10]
				// make treeId 10 a branch and treeIds 11 and 12 leaves.
				final List<Long> parentIds = LongStream.of(tree.getLongArray("parentId")).boxed()
						.collect(Collectors.toList());
				List<Integer> errorRows = ListLib.newList();
				List<Integer> errorRows2 = ListLib.newList();
				for (final int rec : tree) {

					final int level = tree.getInteger(rec, "level");

					// A level-0 row is a leaf only when it is the tree's sole row; with any other
					// row present it is marked a branch without consulting parentIds.
					if (level == 0) {
						if (tree.size() > 1)
							tree.setBoolean(rec, "isLeaf", false);
						else
							tree.setBoolean(rec, "isLeaf", true);

					} else {
						long defAccId = 0;
						final long accId = tree.getLong(rec, "accId");
						final long parentId = tree.getLong(rec, "parentId");
						final long treeId = tree.getLong(rec, "treeId");

						if (parentIds != null && parentIds.contains(treeId)) {
							tree.setBoolean(rec, "isLeaf", false);
						} else {
							tree.setBoolean(rec, "isLeaf", true);
						}

						// 檢查parentId是否正確
						if (parentId > 0) {
							// Rows are numbered from 1, so a result of 0 or less means no row has
							// this parentId as its treeId; the row is flagged and processing of it
							// continues.
							int row = SqlTableUtil.seekSingleRow(tree, "treeId", parentId);
							if (row <= 0) {
								errorRows2.add(rec);
							}
						}

						// 取第一个可用的默认账户Id
						if (accId == 0 && tree.getString(rec, "sourceType").equals("account")) {
							final long codeId = tree.getLong(rec, "codeId");
							defAccId = ejb.getFristLeafAccount(beId, codeId);
						}
						// 检查accId是否正确？
						if (accId == 0 && defAccId == 0) {
							defAccId = PjmUtil.getDefaultAccId(beId, type);

							if (defAccId == 0) {
								errorRows.add(rec);
							}
							// 補上缺省账户值
							tree.setLong(rec, "accId", defAccId);
						}
					}
				}
				// One message per tree and error kind, locating every flagged row on accId or
				// parentId, so up to four tree messages can follow the date results.
				if (errorRows.size() > 0) {
					CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
					SHOUtil.setRowsForlocators(msg, type.getTable(), "accId", errorRows);
					msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.accCodeNotExisted"));
					list.add(msg);
				}
				if (errorRows2.size() > 0) {
					CheckMsg msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
					SHOUtil.setRowsForlocators(msg, type.getTable(), "parentId", errorRows2);
					msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.treeStructureError"));
					list.add(msg);
				}
			}

			return list;
		}

		return list;
	}
	/**
	 * 计算levelno字段值
	 * 
	 * @param param SeSaveParam
	 * @return null：直接返回； 其他：不返回
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 1000)
	public CheckMsg setLevelNoField(SeSaveParam param) {
		// Always returns null; its only effect is the SQL it queues.
		CheckMsg msg = null;	
		String module = param.getModule();
		Arrays.asList(new PjmStaticVar.TreeConfig.TreeType[] {PjmStaticVar.TreeConfig.TreeType.Cost,
				PjmStaticVar.TreeConfig.TreeType.Price }).forEach(type -> {

					// For pjmf, LevelNo is set from the row's own id. For vo, vochg and pjchg it
					// is set from the id field column, which adjustData fills with the project
					// tree row id. The entity id is concatenated into the statement as hId.
					if (module.equals("pjmf")) {
						List<SeRunSqlDto> sqlafter = param.getSqlAfterDtos();
						// Each statement is appended through SeRunSqlDtoBuilder to the list from
						// getSqlAfterDtos; the checkOrder of 1000 is the highest in this class.
						sqlafter = SeRunSqlDtoBuilder.createScripts(sqlafter)
								.add( new StringBuilder().append("update ").append(type.getTable())
										.append(" as a set a.").append(type.getIdField()).append("LevelNo = a.id ")
										.append(" where a.hId = ").append(param.getEntityId()).append(" ;").toString()

										)
								.build();
					}

					if (module.equals("vo")) {
						List<SeRunSqlDto> sqlafter = param.getSqlAfterDtos();
						sqlafter = SeRunSqlDtoBuilder.createScripts(sqlafter)
								.add( new StringBuilder().append("update ").append(type.getVoTableName())
										.append(" as a set a.").append(type.getIdField()).append("LevelNo = a.")
										.append(type.getIdField()).append(" where a.hId = ").append(param.getEntityId())
										.append(" ;").toString()

										)
								.build();
					}

					if (module.equals("vochg")) {
						List<SeRunSqlDto> sqlafter = param.getSqlAfterDtos();
						sqlafter = SeRunSqlDtoBuilder.createScripts(sqlafter)
								.add( new StringBuilder().append("update ").append(type.getVochgTableName())
										.append(" as a set a.").append(type.getIdField()).append("LevelNo = a.")
										.append(type.getIdField()).append(" where a.hId = ").append(param.getEntityId())
										.append(" ;").toString()

										)
								.build();
					}	

					if (module.equals("pjchg")) {
						List<SeRunSqlDto> sqlafter = param.getSqlAfterDtos();
						sqlafter = SeRunSqlDtoBuilder.createScripts(sqlafter)
								.add( new StringBuilder().append("update ").append(type.getPjchgTableName())
										.append(" as a set a.").append(type.getIdField()).append("LevelNo = a.")
										.append(type.getIdField()).append(" where a.hId = ").append(param.getEntityId())
										.append(" ;").toString()

										)
								.build();
					}	



				});



		return  msg;}

	/**
	 * 对pjmf多費用結構, 作一些数据的調整工作
	 * 
	 * @param param SeSaveParam
	 * @return null：直接返回； 其他：不返回
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 2)
	public CheckMsg adjustData(SeSaveParam param) {
		PjmBaseLocal ejb = PjmEJBLib.getProjectBaseEJB();

		String module = param.getModule();
		SqlEntity entity = param.getSqlEntity();

		SqlTable main = entity.getMainData();
		final long beId = main.getLong(1, "beId");
		// The header code prefixes every tree row's code below.
		String code = main.getString(1,"code");


		if (module.equals("pjmf")) {

			//如果是导入
			if (CheckerUtil.isImport(param)) {
				PjmUtil.adjustTreeDataForImportation(new SqlTable[] { entity.getData("pricepj"), entity.getData("costpj") });

				// 导入时, 需要验证acstaffpj人员名单,accontactpj联系人名单与impdatespj结构
				SqlTable impdatespj = entity.getData("impdatespj");
				// The footerKey values of impdatespj are the accepted keys; a staff or contact row
				// with a null key or a key outside this set is flagged.
				List<String> footerKeys = Arrays.asList(impdatespj.getStringArray("footerKey"));
				for (String tableName : new String[]{"acstaffpj", "accontactpj"}){	//人名单, 联系人名单
					SqlTable table = entity.getData(tableName);
					List<Integer> errorRows = ListLib.newList();
					if (SHOUtil.hasData(table)) {
						for (int rec : table) {
							if (footerKeys == null || table.getString(rec, "footerKey") == null || !footerKeys.contains(table.getString(rec, "footerKey"))) {
								errorRows.add(rec);
							}
						}
					}
					// The first table with flagged rows ends the method with one error located on
					// actionId, so contact rows are checked only when staff rows pass.
					if (SHOUtil.hasData(errorRows)) {
						String mess = tableName.equals("acstaffpj") ? "ce01_pjm.impdatespjMemNotMatched" : "ce01_pjm.impdatespjContactNotMatched"; 
						CheckMsg msg = SHOUtil.createSimpleErrorChkMsg(mess);
						SHOUtil.setRowsForlocators(msg, tableName, new String[]{"actionId"}, errorRows);
						return msg;
					}
				}
			}

			PjmUtil.getTreeTypes().forEach(type -> {
				SqlTable tree = entity.getData(type.getTable());

				for (int rec : tree) {
					// Root rows get levelNo "0" before the code is built: with header code P01, a
					// root becomes P01-0 and a row with levelNo 2.1 becomes P01-2.1.
					if( tree.getInteger(rec, "level")==0)
						tree.setString(rec, "levelNo", "0");

					if(tree.isFieldExist("code"))
						tree.setString(rec, "code", new StringBuilder().append(code).append("-").append(tree.getString(rec, "levelNo")).toString());			



					// Same fallback as normalCheck, first leaf account then type default, but a
					// final 0 is kept here without an error.
					if ((tree.getString(rec, "sourceType").equals("account")) && (tree.getLong(rec, "codeId") != 0)
							&& (tree.getLong(rec, "accId") == 0)) {
						tree.setLong(rec, "accId",
								ejb.getFristLeafAccount(beId, tree.getLong(rec, "codeId")));
					}
					if (tree.getLong(rec, "accId") == 0) {
						tree.setLong(rec, "accId", PjmUtil.getDefaultAccId(beId, type));
					}
				}
			});

			// 調整acstaffpj及accontactpj中多余项目
			List<Long> staffIds = ListUtil.longArraysToList(entity.getData("memberpj").getLongArray("staffId"));
			SqlTableUtil.deleteByCond(entity.getData("acstaffpj"), (rec) -> {
				return !staffIds.contains(entity.getData("acstaffpj").getLong(rec, "staffId"));
			});

			List<Long> contactIds = ListUtil.longArraysToList(entity.getData("contactpj").getLongArray("contactId"));
			SqlTableUtil.deleteByCond(entity.getData("accontactpj"), (rec) -> {
				return !contactIds.contains(entity.getData("accontactpj").getLong(rec, "contactId"));
			});
			// 处理完acstaffpj, accontactpj的数据后则可以恢复被隐藏的数据
			SqlTableUtil.clearSubFooterTable(entity.getData("impdatespj"), entity.getData("acstaffpj"), "footerKey");
			SqlTableUtil.clearSubFooterTable(entity.getData("impdatespj"), entity.getData("accontactpj"), "footerKey");

		} else if (module.equals("pjchg")
				|| module.equals("vochg")
				|| module.equals("vo")) {

			long pjId = entity.getMainData().getLong(1, "pjId");
			Date tDate = (Date)entity.getMainData().getObject(1, "tDate");


			// Only a strictly earlier tDate is rejected; the same date passes, and when no project
			// row is found the date is not checked.
			if(MacUtil.isIn(module, "vo", "pjchg")) {
				SqlTable table = SHOEJBLib.getSearchEJB().searchTableWithFields("mainpj", "id = " + pjId, Arrays.asList(new String[] {"tDate"}));
				if(SHOUtil.hasData(table)) {
					Date pjDate = (Date)table.getObject(1, "tDate");
					if(tDate.compareTo(pjDate) < 0) {
						return SHOUtil.createSimpleErrorChkMsg("ce01_pjm.tDateEarlierThanProject");
					}
				}
			}

			long voId = 0l;
			// Headers without a voId field keep 0.
			if(entity.getMainData().isFieldExist("voId")){
				voId = entity.getMainData().getLong(1, "voId");
			}
			if(MacUtil.isIn(module, "vochg")){
				SqlTable table = SHOEJBLib.getSearchEJB().searchTableWithFields("mainvo", "id = " + voId, Arrays.asList(new String[] {"tDate"}));
				if(SHOUtil.hasData(table)) {
					Date voDate = (Date)table.getObject(1, "tDate");
					if(tDate.compareTo(voDate) < 0) {
						return SHOUtil.createSimpleErrorChkMsg("ce01_pjm.tDateEarlierThanVO");
					}
				}
			}

			SqlTable srcTable = null;

			// For vochg the project comes from the VO and overwrites the header pjId, so the tree
			// load below uses the VO's project.
			if(MacUtil.isIn(module, "vochg")) {
				srcTable = ejb.getMainVO(Arrays.asList(voId), null);
				pjId = srcTable.getLong(1, "pjId");
				main.setLong(1, "pjId", pjId);
			}
			else if(module.equals("pjchg")){
				srcTable = ejb.getMainProject(Arrays.asList(pjId), null);
			}
			// Customer, currency, rate, staff and department come from the source header's first
			// row; vo has no source here and keeps its own values.
			if(srcTable != null)
				SqlTableUtil.copyRowByFields(1, 1, new String[] {"cusId", "curId", "rate", "staffId", "cnDeptId"}, srcTable, main);

			if(module.equals("vochg")){
				pjId = ejb.getMainVO(Arrays.asList(voId), null).getLong(1, "pjId");
			}

			// 清空tree amt数据
			for (PjmStaticVar.TreeConfig.TreeType type : PjmUtil.getTreeTypes()) {
				// The project tree is loaded by the header pjId and amt is cleared on it; only the
				// structural fields listed below are copied into the change table.
				SqlTable tree = ejb.getTreeWithOutAmtCalc(entity.getMainData().getLong(1, "pjId"), type);
				SqlTableUtil.clearFields(tree, new String[] {"amt"});

				SqlTable chg = null;
				String tableName = null;
				if(module.equals("pjchg")){
					tableName = type.getPjchgTableName();
					chg = entity.getData(type.getPjchgTableName());
				}else if(module.equals("vochg")){
					tableName = type.getVochgTableName();
					chg = entity.getData(type.getVochgTableName());
				}else if(module.equals("vo")){
					tableName = type.getVoTableName();
					chg = entity.getData(type.getVoTableName());
				}

				// Structural columns are created on the change table so the copies below have
				// fields to write into.
				SqlTableUtil.createLongFields(chg, new String[] {"treeId", "parentId", "pproId", "accId"});
				SqlTableUtil.createIntegerFields(chg, new String[] { "level"});
				SqlTableUtil.createBooleanFields(chg, new String[] { "isLeaf"});

				List<Long> ids = ListUtil.longArraysToList(tree.getLongArray("id"));
				if(SHOUtil.hasData(chg)) {
					List<Integer> errorRows = ListLib.newList();
					for(int rec : chg) {
						// A change row is valid only when its id field is non-zero and equals the
						// id of a project tree row; any other row ends the method with one error
						// located on levelNo and the id field.
						if(!(chg.getLong(rec, type.getIdField()) != 0 &&ids.contains(chg.getLong(rec, type.getIdField())))) {
							errorRows.add(rec);
						}
					}
					if(SHOUtil.hasData(errorRows) && tableName != null) {
						CheckMsg msg = SHOUtil.createSimpleErrorChkMsg("ce01_pjm.lineNoIsNotMatched");
						SHOUtil.setRowsForlocators(msg, tableName, Arrays.asList("levelNo", type.getIdField()), errorRows);
						return msg;
					}
				}

				// Each project tree row gets a matching change row, found by id field or appended,
				// so the change table ends up covering the whole project tree; an empty change
				// table is left without rows.
				if(SHOUtil.hasData(chg)) {

					for(int rec : tree) {
						int row = SqlTableUtil.seekSingleRow(chg,  type.getIdField(), tree.getLong(rec, "id"));
						if(row <= 0) { //chg中找不到对应行则新增
							row = chg.addRow();
						}
						SqlTableUtil.copyRowByFields(rec, row, 
								new String[] {"treeId", "parentId", "pproId", "accId", "level", "isLeaf"}, tree, chg);
						chg.setLong(row, "pproId", tree.getLong(rec, "pproId"));
						// LevelNo and the id field both hold the project tree row id, which the
						// later LevelNo update for change modules copies again.
						chg.setLong(row, type.getIdField()+"LevelNo", tree.getLong(rec, "id"));
						chg.setLong(row, type.getIdField(), tree.getLong(rec, "id"));

						chg.setLong(row, "pjId", pjId);
						if(MacUtil.isIn(module, "vochg")) {
							chg.setLong(row, "voId", voId);
						}
					}
				}

			}
		}
		return null;
	}

	/**
	 *  验证客户与币别的一致性
	 * @param param SeSaveParam
	 * @return null：直接返回； error msg：不返回
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 2)
	public CheckMsg chkCusAndCur(SeSaveParam param) {
		CheckMsg msg = null;

		String module = param.getModule();

		SqlEntity entity = param.getSqlEntity();
		if(module.equals("pjmf")) { 
			long pjId = entity.getMainData().getLong(1, "id");
			long curId = entity.getMainData().getLong(1, "curId");
			long cusId = entity.getMainData().getLong(1, "cusId");
			// A new project (id 0) is skipped; for a saved one, any mainvo row of this project
			// with a different currency or customer gives the error.
			if(pjId > 0) {
				MacQuery query = new MacQuery();

				query.setQuery(StrUtil.genSqlStrObjects("select curId, cusId from mainvo where pjId = ? and (curId != ? or cusId != ?)", pjId, curId, cusId));
				SqlTable tempTable = CawDs.getSqlResult(query);

				if(SHOUtil.hasData(tempTable)) {
					msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
					msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.chkCusAndCurForProject"));
				}
			}
		} else if(module.equals("vo")) {
			long pjId = entity.getMainData().getLong(1, "pjId");
			long curId = entity.getMainData().getLong(1, "curId");
			long cusId = entity.getMainData().getLong(1, "cusId");

			MacQuery query = new MacQuery();
			query.setQuery(StrUtil.genSqlStrObjects("select curId, cusId from mainpj where id = ?", pjId));
			SqlTable tempTable = CawDs.getSqlResult(query);

			// When the project row is not found the VO passes; otherwise currency and customer
			// must both equal the project's.
			if(SHOUtil.hasData(tempTable)) {
				if(curId != tempTable.getLong(1, "curId") || cusId != tempTable.getLong(1, "cusId")) {
					msg = CheckMsgLib.createMsg(CoreError.INPUT_INVALID, "");
					msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.chkCusAndCurForVO"));
				}
			}
		}
		return msg;
	}

	/**
	 * 檢查树型费用是否需要重新調整结构
	 * 
	 * @param param SeSaveParam
	 * @return null：直接返回； 其他：不返回
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 10)
	public List<CheckMsg> restruTreeData(SeSaveParam param) {	
		List<CheckMsg> msgs = new ArrayList<>();
		String module = param.getModule();
		SqlEntity entity = param.getSqlEntity();

		long beId = param.getSqlEntity().getMainData().getLong(1, "beId");

		Arrays.asList(new PjmStaticVar.TreeConfig.TreeType[]{PjmStaticVar.TreeConfig.TreeType.Cost,
				PjmStaticVar.TreeConfig.TreeType.Price}).forEach(
						type -> {
							// The table name depends on the module, so each document kind uses its
							// own cost and price tables; each non-null result is collected, and an
							// empty list means both trees passed.
							SqlTable tree = entity.getData(type.getTableByModule(module));
							CheckMsg msg = PjmUtil.checkAndAssignAmt(beId, tree, type, "amt");
							if(msg != null) {
								msgs.add(msg);
							}
						});
		return msgs;
	}

	/**
	 *  计算表头总金额
	 * @param param SeSaveParam
	 * @return null：直接返回； error msg：不返回
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.BEFORE, actionBreaker = true, checkOrder = 400)
	public CheckMsg calcHeaderTtlFigure(SeSaveParam param) {
		String module = param.getModule();

		SqlEntity entity = param.getSqlEntity();
		SqlTable main = entity.getMainData();
		SqlTable costpj = entity.getData(PjmStaticVar.TreeConfig.TreeType.Cost.getTableByModule(module));
		SqlTable pricepj = entity.getData(PjmStaticVar.TreeConfig.TreeType.Price.getTableByModule(module));

		if(module.equals("pjmf")) {
			// Totals come from level-1 rows only. For pjmf the margin follows: priceTtl 1000 and
			// costTtl 750 give gpMc 250 and gppMc 0.25 to four places × 100 = 25.
			main.setDouble(1, "priceTtl", PjmUtil.get_ttlamt_treeForLevel(pricepj, 1));
			main.setDouble(1, "costTtl", PjmUtil.get_ttlamt_treeForLevel(costpj, 1));
			SqlTableFormula.build(main)
					.addformula("gpMc", "${priceTtl} - ${costTtl}")
					.addformula("gppMc", "(${gpMc}/${priceTtl}).toFixed(4) * 100")
					.action();
		}else if(module.equals("vo")) {
			// The other three modules store both totals without margin fields; any other module
			// leaves the header unchanged.
			main.setDouble(1, "costTtl", PjmUtil.get_ttlamt_treeForLevel(costpj, 1));
			main.setDouble(1, "priceTtl", PjmUtil.get_ttlamt_treeForLevel(pricepj, 1));
		}else if (module.equals("pjchg")) {
			main.setDouble(1, "costTtl", PjmUtil.get_ttlamt_treeForLevel(costpj, 1));
			main.setDouble(1, "priceTtl", PjmUtil.get_ttlamt_treeForLevel(pricepj, 1));
		}else if (module.equals("vochg")) {
			main.setDouble(1, "costTtl", PjmUtil.get_ttlamt_treeForLevel(costpj, 1));
			main.setDouble(1, "priceTtl", PjmUtil.get_ttlamt_treeForLevel(pricepj, 1));
		}
		return null;
	}
	/*
	 * 創建的impdatestable
	 */
	protected String getImpdatesTable() {
		// Returns the fixed name impdatesvo; being protected, a subclass can return a different
		// one.
		return "impdatesvo";
	}
	/**
	 * 往项目费用表(allpjcost/allpjprice)插入该单据的数据
	 * 
	 * @param param SeSaveParam
	 * @param conn Connection
	 * @return null：直接返回； 其他：不返回
	 */
	@EntityCheck(type = CheckType.SAVE, range = CheckRange.SAVING, actionBreaker = true, checkOrder = 50)
	public CheckMsg genAllPjCptForTran(SeSaveParam param, Connection conn) {
		CheckMsg msg = null;

		String moduleName = param.getModule();

		if (moduleName.equals("pjmf")) {
			// The header id is the tranId keying both the delete and the insert-select.
			final long tranId = param.getSqlEntity().getMainData().getLong(1, "id");

			Arrays.asList(
					new PjmStaticVar.TreeConfig.TreeType[] { PjmStaticVar.TreeConfig.TreeType.Cost, PjmStaticVar.TreeConfig.TreeType.Price })
			.forEach(type -> {
				List<SeRunSqlDto> sqlafter = param.getSqlAfterDtos();
				// The delete is queued before the insert, so a resave replaces this project's rows
				// instead of duplicating them.
				sqlafter = SeRunSqlDtoBuilder.createScripts(sqlafter)
						.add(StrUtil.genSqlStrObjects(new StringBuilder().append("delete from ")
								.append(type.getSaveTable()).append(" where tranId = ? ").append("and tranType = ?;")
								.toString(), tranId, moduleName))
						.add(new StringBuilder().append("insert into ").append(type.getSaveTable())
								.append(" (tranType, tranId,tDate,tranFtTable,tranFtId,beId,curId,rate,pjId,voId,").append(type.getIdField())
								.append(", amt , domAmt")
								.append(",isMaster) ").append(" select '")
								.append(moduleName).append("', a.hId, b.tDate, '")
								.append(type.getTable()).append("', a.id, b.beId, b.curId, b.rate, b.id as pjId, 0, a.id, a.amt")
								.append(", round(a.amt * b.rate, 2)").append(", true ").append(" from ")
								.append(type.getTable()).append(" as a, mainpj as b where a.id != 0 and a.hId = b.id and b.id = ")
								.append(tranId).append(";")
								.toString())
						.build();
			});
		}else {
			// Other modules build and write the rows directly on the connection. A false status
			// becomes a FAILED_SAVE message, while a null table map is only logged and the method
			// returns null.
			Map<PjmStaticVar.TreeConfig.TreeType, SqlTable> allpjtables =	PjmCheckerUtil. genAllPjTableData(moduleName, param.getSqlEntity(), conn);
			if(allpjtables !=null) {
				boolean status = PjmCheckerUtil.genAllPjDataSql(conn, param.getSqlEntity().getMainData(), allpjtables, moduleName, true);
				if(!status) 	{
					msg = CheckMsgLib.createMsg(CawError.FAILED_SAVE,"ce01_pjm.insertAllPjcostError");
					msg.setInfo_desc(CawGlobal.getMess("ce01_pjm.insertAllPjcostError"));
				}
			}else 
				CawLog.error("allpjtables should NOT null");

		}

		return msg;
	}
}
