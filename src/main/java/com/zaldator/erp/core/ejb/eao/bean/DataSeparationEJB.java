/*
 * Runs a named data-separation action by looking up its handler class and method in the
 * erp_dataSeparation cache and calling that method by reflection with a business entity id and a
 * cut-off date. The sepItem entry maps each name to a JSON object that holds ejbClass and
 * ejbMethod.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.server.CawCache;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.erp.core.share.interfaces.DataSeparationLocal;
import com.zaldator.logging.CawLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;

@Stateless(name = "ce01_core/DataSeparationEJB")
@Local(DataSeparationLocal.class)
public class DataSeparationEJB implements DataSeparationLocal {


    /**
     * The target method must be declared on the handler class itself with parameters (Long, Date),
     * and a new handler instance is created for each call. An unknown name, a missing cache entry
     * or any exception leaves the result null, and whatever the method returns is passed through
     * ConvertLib.toString.
     */
    public String doDataSepAction(String sepName, long beId, Date asAt){

        Object result = null;
        Map<String,JSONObject> sepItemList = (HashMap<String,JSONObject>) CawCache.getObject("erp_dataSeparation","sepItem");
        if(sepItemList != null && sepItemList.containsKey(sepName)){
            String ejbStr = sepItemList.get(sepName).getString("ejbClass");
            String methodStr = sepItemList.get(sepName).getString("ejbMethod");
            try{
                Class<?> classz = Class.forName(ejbStr);
                Object ejbClass = classz.newInstance();
                if(ejbClass == null){
                    CawLog.error(sepName + " ejcClass:" + ejbStr + " is miss!");
                }else{
                    Method method = ejbClass.getClass().getDeclaredMethod(methodStr, new Class[]{Long.class, Date.class});
                    if(method == null){
                        CawLog.error(sepName + " ejcMethod:" + methodStr + " is miss!");
                    }else{
                        result = method.invoke(ejbClass, beId, asAt);
                    }
                }
            }catch (Exception e){
                // The full stack trace, including any cause, is logged.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                CawLog.error(sepName + " doDataSepAction Error:" + sw);
            }
        }

        return ConvertLib.toString(result);
    }
}
