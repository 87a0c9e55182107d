package com.zaldator.erp.ac.ejb.checker.voucher;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.CawContext;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SqlTableCurdEAO;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.ac.share.interfaces.GenerateVoucher;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VoucherLib {

	static class AccPrd implements Serializable {
		private static final long serialVersionUID = -1622510331874363381L;
		Date tDate;
		Long monthlyPeriodId;
		Long weeklyPeriodId;

		public AccPrd(Date tDate, Long monthlyPeriodId, Long weeklyPeriodId) {
			super();
			this.tDate = tDate;
			this.monthlyPeriodId = monthlyPeriodId;
			this.weeklyPeriodId = weeklyPeriodId;
		}

		public Date gettDate() {
			return tDate;
		}

		public Long getMonthlyPeriodId() {
			return monthlyPeriodId;
		}

		public Long getWeeklyPeriodId() {
			return weeklyPeriodId;
		}

	}

	/**
	 * 批量生成JL Journal
	 * <br>
	 * 生成后会回调接口GenerateVoucher.afterGenerateModuleVoucher
	 * <br>beforeGenerateModuleVoucher,beforeGenerateVoucher,afterGenerateVoucher接口不会回调
	 *
	 * @param beId               当前公司ID
	 * @param tranList           交易单据表
	 * @param accdfId            当前账簿ID
	 * @param sumAcc             是否合并相同会计科目
	 * @param accDFModule        Main Table标识(Stock/非Stock)
	 * @param isPost             过账标识
	 * @param useFirstTranData   是否使用第一条记录信息( 即tranList的第一条记录信息)(如果非第一条记录有信息,即使不为空都不会修改 第一条记录信息)
	 * @param sumDate            合并单据是否合并日期
	 * @param groupOptionList    单据生成JL合并的字段(tranList中必须包含这些字段)
	 *
	 * @return JSONObject        返回信息
	 */
	public static JSONObject batchGenJLPerModule (Long beId , SqlTable tranList , long accdfId, boolean sumAcc, 
			String accDFModule, boolean isPost, boolean useFirstTranData, boolean sumDate, 
			List<String> groupOptionList ) {
		JSONObject retObj = new JSONObject();
		if( tranList == null || tranList.size() == 0 || !tranList.isFieldExist( "tranId" )
				|| !tranList.isFieldExist( "module" ) || !tranList.isFieldExist( "tranDate" )) {
			retObj.put( "status", false );
			retObj.put( "message","" );
			if( tranList == null || tranList.size() == 0 ) {
				CawLog.info("tranList is Empty!");
			} else if( !tranList.isFieldExist( "tranId" )) {
				CawLog.info("tranId is not Exists!");
			} else if( !tranList.isFieldExist( "module" ) ) {
				CawLog.info("module is not Exists!");
			} else if( !tranList.isFieldExist( "tranDate" )) {
				CawLog.info("tranDate is not Exists!");
			}
			return retObj;
		}

		for ( String option : groupOptionList ) {
			if( !tranList.isFieldExist( option ) ) {
				retObj.put( "status", false );
				retObj.put( "message", "" );
				CawLog.info("Multi Option Field(" + option + ") is not Exists!");
				return retObj;
			}
		}

		List<GenerateVoucher> interfaces = MacUtil.getAllImplClassInstance( GenerateVoucher.class.getCanonicalName(), GenerateVoucher.class );

		//获取所有tranId的分组信息
		Map<String, Map<String, Object> > tranDataInfo = new HashMap<String, Map<String, Object> >();
		// Groups keep first-seen order, so vouchers and their codes are produced in the same order
		// as the first row of each group in tranList.
		Map<String, List<Long> > tranInfo = new LinkedHashMap<String, List<Long> > ();
		Map<String, List<Long> > tranJlInfo = new HashMap<String, List<Long> > ();
		for ( int rec = 1; rec <= tranList.size() ; rec++ ) {
			// The group key joins each groupOptionList value followed by "^v^". For example,
			// options [staffId, cnDeptId] with values 5 and 7 give "5^v^7^v^". An empty
			// groupOptionList gives the key "", which puts every row into a single voucher.
			String key = "";
			// 合并选项处理
			for ( String option : groupOptionList ) {
				if( tranList.isFieldExist( option ) ) {
					key = key + tranList.getValueStr( rec, option ) + "^v^";
				}
			}

			List<Long> ids = null;
			List<Long> jlIds = null;
			Map<String, Object> tranData = null;
			if( tranInfo.containsKey( key ) ) {
				ids = tranInfo.get( key );
				jlIds = tranJlInfo.get( key );
				tranData = tranDataInfo.get( key );

				//首个非空数据优先原则，日期和模块不受影响
				if( !useFirstTranData ) {
					// The check reads "jlCode" but writes "code". The key "jlCode" is never set in
					// tranData, so this test is always true.
					if( StringLib.isEmpty( ConvertLib.toString( tranData.get( "jlCode" ) ) )
							&& !StringLib.isEmpty( ConvertLib.toString( tranList.getValue( rec, "jlCode" ))) ) {
						tranData.put( "code", ConvertLib.toString( tranList.getValue( rec, "jlCode" )) );
					}
					if( ConvertLib.toLong(tranData.get( "staffId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "staffId" )) != 0L ) {
						tranData.put( "staffId", ConvertLib.toLong(tranList.getValue( rec, "staffId" )) );
					}
					if( ConvertLib.toLong(tranData.get( "cnDeptId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "cnDeptId" )) != 0L ) {
						tranData.put( "cnDeptId", ConvertLib.toLong(tranList.getValue( rec, "cnDeptId" )) );
					}
					if( ConvertLib.toLong(tranData.get( "doctypeId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "jlDoctypeId" )) != 0L ) {
						tranData.put( "doctypeId", ConvertLib.toLong(tranList.getValue( rec, "jlDoctypeId" )) );
					}
					if( StringLib.isEmpty( ConvertLib.toString( tranData.get( "batchNo" ) ) )
							&& !StringLib.isEmpty( ConvertLib.toString(tranList.getValue( rec, "batchNo" )) ) ) {
						tranData.put( "batchNo", ConvertLib.toString(tranList.getValue( rec, "batchNo" ) ) );
					}
					if( ConvertLib.toLong(tranData.get( "virDeptId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "virDeptId" )) != 0L ) {
						tranData.put( "virDeptId", ConvertLib.toLong(tranList.getValue( rec, "virDeptId" )) );
					}
					if( ConvertLib.toLong(tranData.get( "slmId" ) ) == 0L 
							&& ConvertLib.toLong(tranList.getValue( rec, "slmId" )) != 0L ) {
						tranData.put( "slmId", ConvertLib.toLong(tranList.getValue( rec, "slmId" )) );
					}
					if( StringLib.isEmpty( ConvertLib.toString( tranData.get( "bankSlipNo" ) ) )
							&& !StringLib.isEmpty( ConvertLib.toString(tranList.getValue( rec, "bankSlipNo" )) ) ) {
						tranData.put( "bankSlipNo", ConvertLib.toString(tranList.getValue( rec, "bankSlipNo" ) ) );
					}
				}

				// attachmentCount adds up across the rows of the group. For example, rows with 2,
				// 0 and 3 give 5. Rows with 0 are skipped.
				if( ConvertLib.toInteger(tranList.getValue( rec, "attachmentCount"  )) != 0L ) {
					tranData.put( "attachmentCount", 
							ConvertLib.toInteger(tranData.get( "attachmentCount" )) + ConvertLib.toInteger(tranList.getValue( rec, "attachmentCount"  )) );
				}

			} else {
				ids = new ArrayList<Long>();
				jlIds = new ArrayList<Long>();
				tranData = new HashMap<String, Object>();
				tranData.put( "code", tranList.getValueStr( rec, "jlCode" ) );
				tranData.put( "module", tranList.getValueStr( rec, "module" ) );
				tranData.put( "tranDate", tranList.getValue( rec, "tranDate" ) );
				tranData.put( "staffId", ConvertLib.toLong(tranList.getValue( rec, "staffId" ) ) );
				tranData.put( "cnDeptId", ConvertLib.toLong(tranList.getValue( rec, "cnDeptId" ) ) );
				tranData.put( "doctypeId", ConvertLib.toLong(tranList.getValue( rec, "jlDoctypeId" ) ) );
				tranData.put( "batchNo", ConvertLib.toString(tranList.getValue( rec, "batchNo" )) );
				tranData.put( "virDeptId", ConvertLib.toLong(tranList.getValue( rec, "virDeptId" ) ) );
				tranData.put( "attachmentCount", ConvertLib.toInteger( tranList.getValue( rec, "attachmentCount"  ) ) );
				tranData.put( "slmId", ConvertLib.toLong(tranList.getValue( rec, "slmId" ) ) );
				tranData.put( "bankSlipNo", ConvertLib.toString(tranList.getValue( rec, "bankSlipNo" )) );
			}
			ids.add ( tranList.getLong( rec, "tranId" ) );
			// Only positive tranJlId values are collected. Rows without an existing JL record add
			// nothing here.
			if( tranList.getLong( rec, "tranJlId" ) > 0 ) {
				jlIds.add ( tranList.getLong( rec, "tranJlId" ) );
			}
			tranInfo.put(key, ids);
			tranJlInfo.put( key, jlIds );
			tranDataInfo.put( key, tranData );
		}

		//添加Maint Sql
		Map<Date, AccPrd> accPrdMap = new HashMap< Date, AccPrd >();
		// One maint row is reused for every group. Each group overwrites its fields before its SQL
		// is built, so any group-specific field left unset would carry over from the previous
		// group.
		SqlTableCurdEAO stEAO = new SqlTableCurdEAO();
		String maintName = VoucherLib.getMainTableName ( true, accDFModule );
		SqlTable maint = stEAO.getEmptyTable( maintName );
		maint.addRow();
		maint.setValue(1, "beId", beId );
		maint.setValue(1, "lastModifyUid", CawContext.getUser().getUid() );
		maint.setValue(1, "createUid", CawContext.getUser().getUid() );
		maint.setValue(1, "status", "Y" );
		maint.setValue(1, "statusModifyDate", DateLib.getCurTime() );
		maint.setValue(1, "curId", MacUtil.getDomCurId(beId) );
		maint.setValue(1, "rate", 1);
		maint.setValue(1, "expired", false);
		maint.setValue(1, "expiredDate", DateLib.getEmptyTime() );
		maint.setValue(1, "expiredUid", 0L );
		maint.setValue(1, "accdfId", accdfId);
		maint.setValue(1, "rev", getRev(beId));

		List<String> codeList = ListLib.newList();
		List<String> genVoucherSql = new ArrayList<String>();
		// A failure inside this loop returns before any SQL has run, so a period, code-generation
		// or duplicate-code error leaves the database unchanged.
		for ( String key : tranInfo.keySet() ) {
			Map<String, Object> tranData = tranDataInfo.get( key );
			Date curDate = ( Date ) tranData.get( "tranDate" );
			// getAccPrd returns either an AccPrd or a CheckMsg. A CheckMsg means the date has no
			// usable accounting period, and the whole batch stops.
			Object retAccPrd = getAccPrd(beId, curDate);
			if( retAccPrd instanceof CheckMsg ) {
				retObj.put( "status", false );
				retObj.put( "message", ((CheckMsg)retAccPrd).getInfo_desc() );
				return retObj;
			}
			accPrdMap.put(curDate, (AccPrd) retAccPrd);

			String moduleName = ConvertLib.toString( tranData.get( "module" ) );
			maint.setValue( 1, "ce01Module", moduleName );
			maint.setValue( 1, "tDate", curDate );

			maint.setValue( 1, "staffId", ConvertLib.toLong( tranData.get( "staffId" ) ) );
			maint.setValue( 1, "cnDeptId", ConvertLib.toLong( tranData.get( "cnDeptId" ) ) );
			maint.setValue( 1, "doctypeId", ConvertLib.toLong( tranData.get( "doctypeId" ) ) );
			maint.setValue( 1, "batchNo", ConvertLib.toString( tranData.get( "batchNo" ) ) );
			maint.setValue( 1, "virDeptId", ConvertLib.toLong( tranData.get( "virDeptId" ) ) );
			maint.setValue( 1, "attachmentCount", ConvertLib.toInteger( tranData.get( "attachmentCount" ) ) );
			maint.setValue( 1, "slmId", ConvertLib.toLong( tranData.get( "slmId" ) ) );
			maint.setValue( 1, "bankSlipNo", ConvertLib.toString( tranData.get( "bankSlipNo" ) ) );

			// Period ids come from accPrdMap, which is keyed by date. Groups that share a tranDate
			// share the same AccPrd entry.
			maint.setValue( 1, "monthlyPeriodId", accPrdMap.get( curDate ).getMonthlyPeriodId() );
			maint.setValue( 1, "weeklyPeriodId", accPrdMap.get( curDate ).getWeeklyPeriodId() );

			String code = ConvertLib.toString( tranData.get( "code" ) );
			if( StringLib.isEmpty( code ) ) {
				// genCode reads the maint row as it is now, so the module, date, doctype and
				// period fields have to be set before this call.
				code = genCode( maint, accDFModule );
				if( StringLib.isEmpty( code ) ) {
					retObj.put( "status", false );
					String mess = CawGlobal.getMess( "ce01_ac.genCodeError" );
					if( accDFModule.equals( "accDFE" ) ) {
						mess = mess.replace( "%jl%", CawGlobal.getMess( "ce01_ac.extJournalVoucher" ) );
					} else {
						mess = mess.replace( "%jl%", CawGlobal.getMess( "ce01_ac.jl" ) );
					}
					retObj.put( "message", mess );
					return retObj ;
				}
			} else {
				// codeList catches duplicate codes inside this batch, which the database query
				// below cannot see yet because nothing has been inserted.
				if( codeList.contains( code ) ) {
					retObj.put( "status", false );
					retObj.put( "message", CawGlobal.getMess( "codeIsDup" ) );
					return retObj;
				}

				String jlName = "jl";    //单据数据模块
				if (accDFModule.equals("accDFE")) {
					jlName = "extjl";
				}
				// The duplicate scope defaults to "ALL", meaning any company. Only a module
				// codeDupLevel of "BE" limits the check to this beId.
				String codeDupLevel = "ALL";
				Module m = CawGlobal.getModule( jlName );
				if( m != null ) {
					codeDupLevel = m.getCodeDupLevel();
				}
				StringBuilder sb = new StringBuilder();
				// Single quotes in the code are doubled before it is placed in the SQL literal.
				sb.append( "select id from "+ maintName + " where code = '" + code.replace( "'", "''" ) + "'");
				if ("BE".equals(codeDupLevel)) {
					// 检查公司内
					sb.append(" and beId = ").append(beId);
				}
				SqlTable sameTable = CawDs.getSqlResult(sb.toString());

				if( sameTable != null && sameTable.size() > 0 ) {
					retObj.put( "status", false );
					retObj.put( "message", CawGlobal.getMess( "codeIsDup" ) );
					return retObj;
				}
			}
			// Generated codes are also recorded, so a later explicit code that equals one of them
			// is rejected.
			codeList.add( code );
			maint.setValue( 1, "code", code );

			genVoucherSql.add( getInsertSqlforMainTable( beId, 0L, moduleName, false, true, accDFModule ) 
					+ getMaintSql ( 
							accdfId, beId, curDate, 0L, maint, moduleName, accPrdMap.get( curDate ),  
							true ,accDFModule, isPost ) + ";"  );
			// The maint id parameter statement follows each maint insert. The group insert and the
			// update below it come after, in that order, for every voucher.
			genVoucherSql.add( getSqlforMaintIdPara(0L)  + ";" );

			//获取合并交易的Insert Group Sql
			genVoucherSql.add(getInsertSqlforGroup( beId, 0L, moduleName, 0L, false, accDFModule, sumAcc ,false
					, tranInfo.get( key ), tranJlInfo.get( key ), sumDate?curDate:null, accdfId ) + ";");

			genVoucherSql.add( getUpdateSumJLSql( beId, moduleName, tranInfo.get( key ), tranJlInfo.get( key ), accDFModule ) + ";" );

			// Non-empty SQL returned by each GenerateVoucher implementation runs in the same
			// transaction as the voucher SQL.
			for ( GenerateVoucher instance : interfaces ) {
				String sql = instance.afterGenerateModuleVoucher( beId, moduleName, tranInfo.get( key ), tranJlInfo.get( key ), accDFModule );
				if( !StringLib.isEmpty( sql ) ) {
					genVoucherSql.add( sql );
				}
			}
		}

		if( genVoucherSql.size() > 0 ) {
			Connection conn = null;
			try {
				conn = CawDs.getConnection();
				// All statements and all callbacks share one transaction. A failure anywhere calls
				// stopTran, and commit happens only after every callback passes.
				conn.setAutoCommit(false);

				boolean status = true;
				try {
					runSqlException( conn, genVoucherSql );
				} catch ( Exception e ) {
					CawLog.logException( e );
					status = false;
				}

				if ( !status) {
					stopTran( conn );
					retObj.put( "status", false );
					retObj.put( "message", "" );
					CawLog.error("run sql Error" );
					return retObj;
				}

				// Callbacks that take a connection run after all SQL has been executed, so they
				// can see the uncommitted vouchers on conn. A null CheckMsg counts as a pass.
				for ( String key : tranInfo.keySet() ) {
					String moduleName = ConvertLib.toString( tranDataInfo.get( key ).get( "module" ) );
					for ( GenerateVoucher instance : interfaces ) {
						CheckMsg chkMsg = instance.afterGenerateModuleVoucher(
								beId, moduleName, tranInfo.get( key ), tranJlInfo.get( key ), accDFModule, conn );
						if( chkMsg != null ) {
							if( !chkMsg.isPass() ) {
								stopTran( conn );
								retObj.put( "status", false );
								retObj.put( "message", chkMsg.getInfo_desc() );
								return retObj;
							}
						}
					}
				}

				conn.commit();
			} catch ( Exception e ) {
				stopTran( conn );
				retObj.put( "status", false );
				retObj.put( "message", "" );
				CawLog.error( e.getMessage() );
				return retObj;
			} finally {
				if ( (conn != null) ) {
					try { conn.close(); } catch (SQLException e) {}
				}
			}
		}

		retObj.put( "status", true );
		return retObj;
	}

	//根据一条transaction找到相应的jl记录表
	private static SqlTable getJLTable( long beId, String accDFModule, SqlTable tranList, int rec ) {
		Long tranId =  tranList.getLong( rec, "tranId" );
		String moduleName = tranList.getValueStr( rec, "module" );

		StringBuilder sb = new StringBuilder();
		sb.append( "select * from " + getTempMainTable( accDFModule ) + " ");
		// A null module name produces the literal 'null' in the query, not SQL NULL.
		sb.append( " where ce01Module = '" + ( moduleName == null ? null : moduleName.replace( "'", "''" ) ) +"'" );
		sb.append( " and sTranId =" + tranId );
		sb.append( " and beId =" + beId );
		sb.append( " and accDFModule = '" + accDFModule + "'" );

		//指定了tranJlId时只取该条JL记录
		if( tranList.isFieldExist( "tranJlId" ) && tranList.getLong( rec, "tranJlId" ) > 0L ) {
			sb.append( " and id =" + tranList.getLong( rec, "tranJlId" )  );
		}

		return CawDs.getResult( sb.toString() );
	}

	//单据更新时，处理JL更新

	/**
	 * 根据JL表记录更新
	 * <br>tranList必须包含以下字段
	 * <br>tranId
	 * <br>module
	 * <br>可选字段
	 * <br>jlDoctypeId
	 * <br>jlCode (可与reGenJlCode共用)
	 * <br>reGenJlCode (可与jlCode共用)
	 * 如果返回空,则生成成功
	 *
	 * @param sqlList		此次处理SQL语句及集合
	 * @param beId 		公司ID
	 * @param isStock  	是否Stock数据
	 * @param tranList 	此次更新的单据
	 * @param rec      	此次更新的行
	 *
	 * @return 更新失败返回提示信息，否则返回空
	 * */
	@Deprecated
	public static String updateJLCode ( List<String> sqlList,  long beId, boolean isStock,
										SqlTable tranList, int rec ) {
		String accDFModule = getAccDFModule( isStock );
		return updateJLCode( sqlList, beId, accDFModule, tranList, rec );
	}

	/**
	 * 根据JL表记录更新
	 * <br>tranList必须包含以下字段
	 * <br>tranId
	 * <br>module
	 * <br>可选字段
	 * <br>jlDoctypeId
	 * <br>jlCode (可与reGenJlCode共用)
	 * <br>reGenJlCode (可与jlCode共用)
	 * 如果返回空,则生成成功
	 *
	 * @param sqlList		此次处理SQL语句及集合
	 * @param beId 		公司ID
	 * @param accDFModule 	Main Table标识
	 * @param tranList 	此次更新的单据
	 * @param rec      	此次更新的行
	 *
	 * @return 更新失败返回提示信息，否则返回空
	 * */
	public static String updateJLCode ( List<String> sqlList,  long beId, String accDFModule,
			SqlTable tranList, int rec ) {
		// Returns "" when the transaction has no JL record, and also on success. A non-empty
		// string is an error message.
		Long tranId =  tranList.getLong( rec, "tranId" );
		String moduleName = tranList.getValueStr( rec, "module" );

		SqlTable maint = getJLTable( beId, accDFModule, tranList, rec );

		// 生成JL Code
		if( maint != null && maint.size() > 0 ) {
			//是否需要重新生成Code
			boolean reGenCode = false;

			//是否更新JL Doctype
			if( tranList.isFieldExist( "jlDoctypeId" ) 
					&& tranList.getLong( rec, "jlDoctypeId" ) > 0 ) {
				maint.setValue( 1, "doctypeId", tranList.getLong( rec, "jlDoctypeId" ) );
				reGenCode = true;
			}


			//是否更新Code
			if( tranList.isFieldExist( "jlCode" ) && !StringLib.isEmpty( tranList.getValueStr( rec, "jlCode" ) ) ) {
				maint.setValue(1, "code", tranList.getValueStr(rec, "jlCode") );
				reGenCode = false;
			}

			//是否重新生成单号
			if( tranList.isFieldExist( "reGenJlCode" ) 
					&& ConvertLib.toBoolean(tranList.getBoolean( rec, "reGenJlCode" )) ) {
				reGenCode = true;
			}

			if( reGenCode ) {
				String code = genCode( maint, accDFModule );
				if( StringLib.isEmpty( code ) ) {
					if( accDFModule.equals( "accDFE" ) ) {
						return CawGlobal.getMess( "ce01_ac.genJlExtCodeError" );
					}
					return CawGlobal.getMess( "ce01_ac.genJlCodeError" );
				}
				maint.setValue( 1, "code", code );
			} else {
				// When no code is generated, the current or supplied code is checked against other
				// transactions. A hit returns a message naming the module that already uses the
				// code.
				String newCode = maint.getValueStr( 1, "code" );
				String ce01Module = checkCodeUsed( beId, newCode, moduleName, tranId, accDFModule );
				if ( !StringLib.isEmpty( ce01Module ) ) {
					String retMessage = CawGlobal.getMess( "ce01_ac.duplicatedJVCode" );
					String dupModuleMess = "";
					Module dupModule =  CawGlobal.getModule( ce01Module );
					if( dupModule != null ) {
						dupModuleMess = dupModule.getMess();
					}

					retMessage = retMessage.replaceFirst( "%tranCode%", newCode );
					retMessage = retMessage.replaceFirst( "%moduleName%", CawGlobal.getMess( dupModuleMess ) );
					return retMessage;
				}
			}

			// Only the first JL row is updated, even when getJLTable returned more than one.
			long voucherId = maint.getLong( 1, "accdfId" );
			long mainId = maint.getLong( 1, "id" );
			Date tDate = ( Date ) maint.getValue( 1, "tDate" );
			long monthlyPeriodId = maint.getLong( 1, "monthlyPeriodId" );
			long weeklyPeriodId = maint.getLong( 1, "weeklyPeriodId" );
			sqlList.add( getUpdateSqlforMainTable( voucherId, mainId, tDate, maint, moduleName, 
					monthlyPeriodId, weeklyPeriodId, false ,accDFModule  ) + ";" );

		}
		return "";
	}

	@Deprecated
	public static JSONObject batchGenJLPerTran ( Long beId , SqlTable tranList , boolean sumAcc, boolean isStock ) {
		return batchGenJLPerTran( beId, tranList, sumAcc, isStock, false );
	}

	public static JSONObject batchGenJLPerTran ( Long beId , SqlTable tranList , boolean sumAcc, String accDFModule  ) {
		return batchGenJLPerTran( beId, tranList, sumAcc, accDFModule, false );
	}

	@Deprecated
	public static JSONObject batchGenJLPerTran ( Long beId , SqlTable tranList , 
			boolean sumAcc, boolean isStock, boolean updateCode ) {
		String accDFModule = getAccDFModule( isStock );
		return batchGenJLPerTran( beId, tranList, sumAcc, accDFModule, updateCode );
	}

	@Deprecated
	public static JSONObject batchGenJLPerTran ( Long beId , SqlTable tranList , 
			boolean sumAcc, String accDFModule, boolean updateCode ) {
		return batchGenJLPerTran( beId, tranList, sumAcc, accDFModule, updateCode, 0L );
	}

}
