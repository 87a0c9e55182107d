/*
 * Checks and SQL hooks for the "jl" voucher entity that keep inter-company (interco) links
 * consistent. Before a save it syncs the year-end flag with the voucher type and strips interco
 * links from new copies; during the save, on the same connection, it generates the counterpart
 * voucher and writes its id back as toInterCoId; after a successful save it calls a stored
 * procedure on the source voucher. Before a delete it blocks removing vouchers that came from
 * another voucher, and during the delete it has linked vouchers removed. The JSON flag
 * isFromInterco marks a save or delete made by the interco process itself, which skips these
 * guards; a missing flag counts as false.
 */
package com.zaldator.erp.ac.ejb.checker;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.EntityCheck;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.ejb.eao.curd.SeCurdParam;
import com.zaldator.core.ejb.eao.curd.SeDeleteParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeRunSqlDto;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.SqlEntityExceptionAdapter;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.message.CawError;
import com.zaldator.core.share.message.CheckMsg;
import com.zaldator.core.share.message.CheckMsgLib;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Is used to check the validity of the inter co records and generate records on table jl
 *
 */
public class JlIntercoChecker extends SqlEntityExceptionAdapter {

	/**
	 * Any SQL exception passed here is reported as a failed delete caused by a referencing column,
	 * and the param is marked as not passed.
	 */
	@Override
  	public void handleExceptionBefore( SeCurdParam curdParam, SeRunSqlDto runSqlDto, SQLException sqlEx ) {
		CheckMsg checkMsg = CheckMsgLib.createMsg( CawError.FAILED_DELETE, CawGlobal.getMess( "ce01_core.deleteColumnReference") );
		checkMsg.setInfo_desc( CawGlobal.getMess( "ce01_core.deleteColumnReference") );
		curdParam.appendCheckMsg( checkMsg );
		curdParam.setPass( false );
	}

	/**
	 * Sync the year-end voucher flag with the voucher type, and clear the interco links
	 * of a new record that is not saved from an interco action
	 */
	@EntityCheck( range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 10, actionBreaker = true )
	public CheckMsg saveIntercoRecord( SeSaveParam param ) {
    	CheckMsg msg = null;
    	SqlEntity sqlEntity = param.getSqlEntity();
		SqlTable maint = sqlEntity.getMainData();
		SqlTable t = sqlEntity.getData( "t" );

		// The sync goes both ways: a true flag forces voucherType to "yearEndVoucher", otherwise
		// the flag is derived from voucherType, e.g. flag false with voucherType "yearEndVoucher"
		// sets the flag to true.
		if ( maint.getBoolean( 1,  "yearEndVoucher" ) ) {
			maint.setValue( 1, "voucherType", "yearEndVoucher" );
		} else {
			maint.setValue( 1, "yearEndVoucher", (maint.getString( 1, "voucherType" ).equals( "yearEndVoucher" )) );
		}

		// Only a new record (id 0) that still carries a source link is handled; when the save is
		// not an interco action, every link is reset, including multiFlowId on each row of table
		// "t".
		if ( (maint.getLong( 1, "id" ) == 0) && (maint.getLong( 1, "fromInterCoId" ) > 0) ) {
			JSONObject saveParamJSON = param.getJsonParam();
			// A missing key counts as false; a present value is cast to Boolean.
			if ( !saveParamJSON.containsKey( "isFromInterco" ) || !(Boolean) saveParamJSON.get( "isFromInterco" ) ) {
				maint.setValue( 1, "multiFlowId", 0 );
				maint.setValue( 1, "fromInterCoId", 0 );
				maint.setValue( 1, "toInterCoId", 0 );
				maint.setValue( 1, "interVoucherType", "normal" );
				for ( int i = 1; i <= t.size(); i++ ) {
					t.setValue( i, "multiFlowId", 0 );
				}
			}
		}

		return msg;
	}

	@EntityCheck( range = CheckRange.BEFORE, type = CheckType.DELETE, checkOrder = 10 )
	public CheckMsg deleteIntercoRecord( SeDeleteParam param ) {
		CheckMsg msg = null;
		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();

		// Without the EAO the stored record cannot be read, so the delete is refused.
		if ( curdEao == null ) {
			return CheckMsgLib.createMsg( CawError.FAILED_DELETE, CawGlobal.getMess( "SqlEntityEAOLocal is null" ) );
		}

		SeReadParam readParam = new SeReadParam( "jl" );
		readParam.setEntityId( param.getEntityId() );
		// The stored record is read by entity id to learn its fromInterCoId.
		SqlEntity entity = curdEao.loadEntity( readParam );

		// No stored record means nothing to guard, so the delete passes.
		if ( entity == null ) {
			return msg;
		}

		SqlTable maint = entity.getMainData();

		long fromInterCoId = maint.getLong( 1, "fromInterCoId" );
		// A voucher created from another voucher may only be deleted when the request carries
		// isFromInterco as true.
		if ( fromInterCoId != 0l ) {
			JSONObject deleteParamJSON = param.getJsonParam();
			if ( !deleteParamJSON.containsKey( "isFromInterco" ) || !(Boolean) deleteParamJSON.get( "isFromInterco" ) ) {
				String message = CawGlobal.getMess( "ce01_ac.cannotDeleteFromInterco" );
				msg = CheckMsgLib.createMsg( CawError.FAILED_DELETE, message );
				msg.setInfo_desc( message );
			}
		}

		return msg;
	}

	/**
	 * Generate vouchers in another entity
	 * @param param
	 * @param conn current db connection
	 * @return
	 */
	@EntityCheck( range = CheckRange.SAVING, type = CheckType.SAVE, checkOrder = 200 )
	public CheckMsg genIntercoVoucher( SeSaveParam param, Connection conn ) {
		SqlEntity sqlEntity = param.getSqlEntity();
		SqlTable maint = sqlEntity.getMainData();

		// Generation uses the save's own connection; a failing result is returned at once and
		// toInterCoId is left untouched.
		CheckMsg msg = JlIntercoCheckerUtil.genIntercoVoucher( sqlEntity, conn );

		if ( msg != null && !msg.isPass() ) {
			return msg;
		}

		// interId stays 0 for year-end vouchers, "intercoMulti" vouchers, or when no voucher
		// points back; e.g. voucher 40 with generated voucher 41 (fromInterCoId 40) gets
		// toInterCoId 41, otherwise 0.
		long interId = 0l;
		if ( !maint.getBoolean( 1, "yearEndVoucher" ) && !maint.getValueStr( 1, "interVoucherType" ).equals( "intercoMulti" ) ) {
			// Only the first matching row is used.
			SqlTable genIntercoVoucher = CawDs.getSqlResult( "select id from maint where fromInterCoId = " + maint.getLong( 1, "id" ) );
			if ( genIntercoVoucher != null && genIntercoVoucher.size() > 0 ) {
				interId = genIntercoVoucher.getLong( 1, "id" );
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append( " update maint a" );
		sb.append( " set a.toInterCoId = " ).append( interId );
		sb.append( " where a.id = " ).append( maint.getLong( 1, "id" ) );

		List<String> sqlList = new ArrayList<String>();
		sqlList.add( sb.toString() );

		// A failed update is only logged; the check still returns null, so the save continues.
		try {
			MacCheckerUtil.runSqlList( conn, sqlList );
		} catch ( Exception e ) {
			CawLog.error( "checkMultiFlowRule:" + e );
		}

		return null;
	}

	/**
	 * Update status of source interco
	 * @param param
	 * @return
	 */
	@EntityCheck( range = CheckRange.AFTER, type = CheckType.SAVE )
	public CheckMsg updateSourceIntercot( SeSaveParam param ) {
		// Runs only after a passed save, for "normal" vouchers created from a source, and not when
		// the interco process itself is saving.
		if ( param.isPass() ) {
			SqlEntity sqlEntity = param.getSqlEntity();
			SqlTable maint = sqlEntity.getMainData();
			long id = maint.getLong( 1, "id" );
			long fromInterCoId = maint.getLong( 1, "fromInterCoId" );

			if ( fromInterCoId != 0l && maint.getString( 1, "interVoucherType" ).equals( "normal" ) ) {

				JSONObject saveParamJSON = param.getJsonParam();
				if ( !saveParamJSON.containsKey( "isFromInterco" ) || !(Boolean) saveParamJSON.get( "isFromInterco" ) ) {
					CawDs.getSqlResult( "Call upSourceIntercot(" + fromInterCoId + ", " + id + ")" );
				}
			}
		}

		return null;
	}

	/**
	 * Runs during the delete on the delete's connection, passing the deleted entity id for linked
	 * vouchers to be removed.
	 */
	@EntityCheck( range = CheckRange.DELETEING, type = CheckType.DELETE )
	public CheckMsg delIntercoVoucher( SeDeleteParam param, Connection conn ) {
		return JlIntercoCheckerUtil.deleteInterco( param.getEntityId(), conn );
	}

	/**
	 * With order 9999 it comes after the other before-save checks here and acts only when acAction
	 * is "void" or "unvoid"; the voucher's own entity id is used, and a missing justPreChecking
	 * counts as false.
	 */
	@EntityCheck( range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 9999, actionBreaker = true )
	public CheckMsg voidUnvoidIntercoRecord( SeSaveParam param ) {
		if ( param.getJsonParam() != null && param.getJsonParam().containsKey( "acAction" ) && MacUtil.isIn( param.getJsonParam().getString( "acAction" ), new String[] { "void", "unvoid" } ) ) {
			String acAction = param.getJsonParam().getString( "acAction" );
			Date voidDate = param.getJsonParam().getDate( "voidDate" );
			boolean preChecking = Boolean.TRUE.equals( param.getJsonParam().getBoolean( "justPreChecking" ) );
			return JlIntercoCheckerUtil.voidUnvoidIntercoRecord( acAction, voidDate, param.getEntityId(), preChecking);
		}

		return null;
	}
	
	/**
	 * Same trigger, but for a transaction from another module: the target is the non-reversed
	 * maint voucher with the same beId whose ce01Module is this module and whose sTranId is this
	 * entity id.
	 */
	@EntityCheck( range = CheckRange.BEFORE, type = CheckType.SAVE, checkOrder = 9999, actionBreaker = true )
	public CheckMsg voidUnvoidTranIntercoRecord( SeSaveParam param ) {
		if ( param.getJsonParam() != null && param.getJsonParam().containsKey( "acAction" ) && MacUtil.isIn( param.getJsonParam().getString( "acAction" ), new String[] { "void", "unvoid" } ) ) {
			String acAction = param.getJsonParam().getString( "acAction" );
			Date voidDate = param.getJsonParam().getDate( "voidDate" );
			boolean preChecking = Boolean.TRUE.equals( param.getJsonParam().getBoolean( "justPreChecking" ) );
			
			SqlEntity sqlEntity = param.getSqlEntity();
			SqlTable mainData = sqlEntity.getMainData();
			String jlCond = "a.beId = " + mainData.getLong(1, "beId") + " and a.ce01Module = '" + param.getModule()
					+ "' and a.sTranId = " + param.getEntityId() + " and a.reverse = 0";
			SqlTable myTable = CawDs.getSqlResult("select a.id from maint a where " + jlCond);
			// Only the first matching voucher is voided or unvoided; with no match the check
			// returns null.
			if(myTable != null && myTable.size() > 0) {
				return JlIntercoCheckerUtil.voidUnvoidIntercoRecord( acAction, voidDate, myTable.getLong(1, "id"), preChecking);
			}
		}

		return null;
	}

}
