/*
 * Runs a configured vendor-scoring routine by reflection. It looks up the module's score settings
 * in the trdg_venScore cache, creates the named class and invokes its named method, returning that
 * method's table or null.
 */
package com.zaldator.erp.trdg.ejb.eao.bean;

import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.erp.trdg.share.interfaces.local.VenScoreLocal;
import com.zaldator.erp.trdg.share.meta.venscore.ModuleScore;
import com.zaldator.erp.trdg.share.meta.venscore.VenScore;
import com.zaldator.logging.CawLog;

import java.lang.reflect.Method;
import java.util.Date;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_trdg/VenScoreEJB")
@Local(VenScoreLocal.class)
public class VenScoreEJB implements VenScoreLocal {

	@SuppressWarnings("unchecked")
	@Override
	public SqlTable getVenScore(String moduleName, String scoreName, long beId, Date date, SqlTable proData,
			String jsonParam) {
		ModuleScore moduleSetting = (ModuleScore) CawCache.getObject("trdg_venScore", moduleName);
		if (moduleSetting == null || !moduleSetting.containsKey(scoreName)) {
			return null;
		}

		VenScore score = moduleSetting.getScoresMap().get(scoreName);
		try {
			Object ejbClass = null;
			// The class is built with its no-argument constructor, not obtained from the EJB
			// container; an empty class name yields null.
			if (StringLib.isNotEmpty((score.getEjbClass()))) {
				Class ejbClazz = Class.forName(score.getEjbClass());
				ejbClass = ejbClazz.newInstance();
			}

			if (ejbClass == null) {
				return null;
			}

			// getDeclaredMethod finds only a method declared on that class itself with exactly
			// these parameter types; beId is boxed to Long when invoked.
			Method method = ejbClass.getClass().getDeclaredMethod(score.getEjbMethod(), String.class, Long.class,
					Date.class, SqlTable.class, String.class);
			Object data = method.invoke(ejbClass, moduleName, beId, date, proData, jsonParam);
			// A result that is not a SqlTable is dropped as null.
			if (data == null || !(data instanceof SqlTable)) {
				return null;
			}

			return (SqlTable) data;
		} catch (Exception e) {
			// Lookup, creation and invocation failures are logged and end in null instead of
			// propagating.
			CawLog.logException(e);
		}

		return null;
	}

}
