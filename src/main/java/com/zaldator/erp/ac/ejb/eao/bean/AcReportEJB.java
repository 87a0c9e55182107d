/*
 * Report data services: thin wrappers that call account-report stored procedures with their values
 * concatenated into the SQL text, and a cheque number lookup built from two source tables. A
 * factory method instantiates an iReport provider by class name and runs it for the current user.
 * The methods share no state; each builds its statement and hands it to CawDs.
 */
package com.zaldator.erp.ac.ejb.eao.bean;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.core.ejb.ds.CawDs;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.util.ireport.CawJrVar;
import com.zaldator.core.share.util.ireport.IreportParam;
import com.zaldator.erp.ac.share.interfaces.local.AcReportLocal;
import com.zaldator.ir.CawJrCompany;
import com.zaldator.ir.CawJrWaterMark;
import com.zaldator.ireport.provider.CawJrProvider;
import com.zaldator.logging.CawLog;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_ac/AcReportEJB")
@Local(value = { AcReportLocal.class })
public class AcReportEJB implements AcReportLocal {

	/**
	 * 載入帳表所使用的子報表資料
	 * 
	 * 1. 公司持份比例
	 * 2. 期初表及最后一期有残值報表的資料
	 * 
	 * @param beId
	 *            long 公司
	 * @param sDate
	 *            String 由那一個日期開始
	 * @param eDate
	 *            String 到那一個日期止
	 * @param repCurId
	 *            long 匯報貨幣
	 * @param repRate
	 *            double 匯報匯率
	 * @param extraPrd
	 *            String 加多一個特殊期間
	 */
	@Override
	public List<SqlTable> loadAcRepExtData(long beId, String sDate, String eDate, long repCurId, double repRate, String extraPrd) {
		// Returns every result set of l_acRepExt. String arguments are escaped with sqlStr, and
		// repRate is written in Java's default double text form.
		String sql = "CALL l_acRepExt(" + beId + ",'" + sqlStr(sDate) + "','" + sqlStr(eDate) + "'," + repCurId + "," + repRate + ",'" + sqlStr(extraPrd) + "')";
		return CawDs.getSqlResults(sql);
	}

	// Doubles backslashes and single quotes for use inside a quoted SQL literal; null stays null.
	private static String sqlStr(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * 載入帳表支票號碼資料
	 * 
	 * @param beId
	 *            公司ID
	 * @param cond
	 *            條件
	 */
	@Override
	public SqlTable loadChequeNo(long beId, String cond) {
		StringBuffer buf = new StringBuffer();
		buf.append("select a.chequeNo, max(a.id) as id ");
		buf.append("from(");
		buf.append("	select a.id, a.chequeNo ");
		buf.append("	from t as a ");
		buf.append("	where a.beId = " + beId + " and a.chequeNo <> '' and (a.c_d = 1 or a.amt < 0) ");
		// cond is appended unchanged to both branches, so it must begin with its own connector
		// such as " and ..." and refer to the alias a.
		buf.append(StringLib.isEmpty(cond) ? "" : cond);
		buf.append("	union all");
		// payregdbt ids are offset by 1000000 before max is taken. A cheque number found in t with
		// id 5 and in payregdbt with id 7 therefore yields id 1000007.
		buf.append("	select 1000000 + a.id, a.chequeNo ");
		buf.append("	from payregdbt as a ");
		buf.append("	where a.beId = " + beId + " and a.chequeNo <> '' and (a.c_d = 1 or a.amt < 0) ");
		buf.append(StringLib.isEmpty(cond) ? "" : cond);
		buf.append(") a ");
		buf.append("group by a.chequeNo");
		return CawDs.getSqlResult(buf.toString());
	}

	/**
	 * 生成IR數據集
	 * 
	 * @param provider
	 *            iReport Provider 類名
	 * @param reportDto
	 *            公用資料
	 */
	@Override
	public CawReportDataSet getDataSet(String provider, IreportParam reportDto) {
		try {
			// The provider class needs a public no-argument constructor and must be a
			// CawJrProvider. Any failure here or in genData is logged and null is returned.
			CawJrProvider jrProvider = (CawJrProvider) Class.forName(provider).newInstance();

			UserDto user = CawContext.getUser();

			jrProvider.setUser(user);

			// reportDto 是模块provider 传过来的实体参数
			jrProvider.setReportDto(reportDto);

			// Both report parameters are registered before genData runs; macvar carries the user,
			// company, watermark and the request's language code.
			jrProvider.addParam("macparam", reportDto);
			jrProvider.addParam("macvar", new CawJrVar(user, new CawJrCompany(), new CawJrWaterMark(), reportDto.getLangCode()));
			return jrProvider.genData();
		} catch (Exception e) {
			CawLog.logException(e);
			return null;
		}
	}

	@Override
	public SqlTable loadClassAccCn(long coaSetId, boolean withClass) {
		// withClass is passed to the procedure as 1 or 0.
		String sql = "CALL l_class_acc_cn(" + coaSetId + ", " + (withClass ? 1 : 0) + ")";
		return CawDs.getSqlResult(sql);
	}
}
