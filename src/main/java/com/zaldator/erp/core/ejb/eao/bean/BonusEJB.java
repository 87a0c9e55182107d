/*
 * Keeps a bonus-point ledger per customer. It reads rows from a customer balance table, appends
 * new balance rows to a customer entity, and files point or expiry-date adjustments as new
 * "bpAdjust" entities. Most operations come in two forms: a typed method that returns a JSONObject
 * with success, message, messageCode and data, and a REST wrapper that takes a JSONObject,
 * converts its fields with ConvertLib and always answers HTTP 200 with that JSON, so callers must
 * read the success flag. Writes go through a JNDI-looked-up CawEntityCurdAction, then before-save
 * checkers, then SqlEntityEAOLocal.saveEntity. Balance totals come from getExpiryDetails, which
 * sums signed points per customer and expiry date; getBpBal and getSum then keep only groups that
 * have not yet expired.
 */
package com.zaldator.erp.core.ejb.eao.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.ejb.checker.base.CheckRange;
import com.zaldator.core.ejb.checker.base.CheckType;
import com.zaldator.core.ejb.checker.base.CheckerLib;
import com.zaldator.core.ejb.eao.curd.SeCreateParam;
import com.zaldator.core.ejb.eao.curd.SeReadParam;
import com.zaldator.core.ejb.eao.curd.SeSaveParam;
import com.zaldator.core.ejb.eao.curd.action.CawEntityCurdAction;
import com.zaldator.core.ejb.eao.localinterface.SqlEntityEAOLocal;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.entity.SqlEntity;
import com.zaldator.core.share.lib.ConvertLib;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.StringLib;
import com.zaldator.core.share.message.EntityResult;
import com.zaldator.core.share.meta.module.Module;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.server.CawGlobal;
import com.zaldator.core.share.util.JNDILocator;
import com.zaldator.erp.core.ejb.checker.MacCheckerUtil;
import com.zaldator.erp.core.share.data.TableStaticIndexAdapter;
import com.zaldator.erp.core.share.entity.BonusSaveObj;
import com.zaldator.erp.core.share.interfaces.local.BonusLocal;
import com.zaldator.erp.core.share.interfaces.local.MacSearchLocal;
import com.zaldator.erp.core.share.interfaces.local.util.ErpQueryLocal;
import com.zaldator.erp.core.share.interfaces.restful.BonusRestful;
import com.zaldator.erp.core.share.lib.MacEJBLib;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.logging.CawLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;
import javax.ws.rs.core.Response;

/**
 * Stateless session bean published under both a local interface and a REST-facing interface. The
 * same instance serves both, so the typed methods and their JSONObject wrappers share the two
 * lookup fields below.
 */
@Stateless(name = "ce01_core/BonusEJB")
@Local({BonusLocal.class, BonusRestful.class})
public class BonusEJB implements BonusLocal, BonusRestful {

	// Search service, resolved once when the bean is built. getBalance, both adjustment wrappers,
	// getBpMove, getBpBal and getExpiryDetails use it to read "cusBalance" and "cus" rows by beId.
	MacSearchLocal search = MacEJBLib.getMacSearchEJB();
	
	ErpQueryLocal query = MacEJBLib.getQueryEJB();
	
	@EJB CawEntityCurdAction curdEJB;
    
	public BonusEJB() {
	}
	
	// Lists a customer's individual balance rows and returns no summed balance. beId must be
	// positive. The customer can be given either by cusId or, only when sourceApp is "pos", by a
	// POS member id. For example, cusId 0 with memId 55 and sourceApp "pos" passes, while the same
	// memId with sourceApp "ecom" is rejected. rewardProgramId and sourcePlatform only narrow the
	// result when they are given. Each matching row becomes one object in data.balances.
	public JSONObject getBalance(long beId, long cusId, long memId, long rewardProgramId, String sourceApp, String sourcePlatform) {

		
		JSONObject resultDataJObj = new JSONObject();
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "Success");
        result.put("messageCode", "0001");
        result.put("data", resultDataJObj);
        
        // Filters are collected here and passed to searchData together. Each optional input adds
        // at most one condition, except the POS member case, which adds two.
        List<FormatCond> conds = new ArrayList<FormatCond>();
        
        if (beId<=0) {
        	result.put("success", false);
            result.put("message", "Please provide Business Entity ID");
            return result;
        }
        
        // The customer check lets a request through with no cusId only when a positive memId comes
        // with sourceApp "pos", which is the one case the member filter below can handle.
        if (cusId<=0 && !("pos".equals(sourceApp) && memId>0)) {
        	result.put("success", false);
            result.put("message", "Please provide Customer ID or Member ID with sourceApp");
            return result;
        }
        
        // The member filter applies only to "pos". It matches through the customer's
        // poscoreMemberId and also keeps rows whose sourceApp is "na", so rows tagged "na" show up
        // next to POS rows for that member.
        if (!StringLib.isEmpty(sourceApp) && memId>0) {
        	if ("pos".equals(sourceApp)) {
	        	conds.add(MacUtil.simpleCond("cusBalance.hId.cus.poscoreMemberId", "=", memId+""));
	        	conds.add(MacUtil.simpleCond("sourceApp", "in", "'na', '"+ sourceApp +"'"));
        	}
        }
        
		// When a cusId and a POS member id are both given, both conditions are added, so a row
		// must satisfy each of them.
		if (cusId>0) {
        	conds.add(MacUtil.simpleCond("hId", "=", cusId+""));
        }
        
        if (rewardProgramId>0) {
        	conds.add(MacUtil.simpleCond("rpId", "=", rewardProgramId+""));
        }
        
        if (!StringLib.isEmpty(sourcePlatform)) {
        	conds.add(MacUtil.simpleCond("sourcePlatform", "=", sourcePlatform));
        }
		
        // These names are the columns requested from the search. The getters below read them back
        // by exactly the same strings, so a field renamed here must also be renamed there. The
        // last entry is a path that follows rpId through to the reward program's description.
        List<String> extraFields = new ArrayList<String>();
        extraFields.add("hId");
        extraFields.add("memCode");
        extraFields.add("action");
        extraFields.add("direction");
        extraFields.add("bonusPt");
        extraFields.add("effDate");
        extraFields.add("expDate");
        extraFields.add("sourceApp");
        extraFields.add("sourcePlatform");
        extraFields.add("sourceTranNo");
        extraFields.add("lastModifyDate");
        extraFields.add("url");
        extraFields.add("hostname");
        extraFields.add("shopNo");
        extraFields.add("pcNo");
        extraFields.add("memCardNo");
        extraFields.add("amt");
        extraFields.add("staffId");
        extraFields.add("rpId");
        extraFields.add("cusBalance.rpId.coreRp.desc");
		
		SqlTable cusBalance = search.searchData(beId, "cusBalance", extraFields, conds, true);
		JSONArray balJsonArray = new JSONArray();
		if (cusBalance!=null && cusBalance.size()>0) {
			// SqlTable rows are numbered from 1, so the loop runs from 1 through size() inclusive.
			for (int index=1; index<=cusBalance.size(); index++) {				
				
				JSONObject balObj = new JSONObject();
				
				// The cusId, sourceApp and sourcePlatform parameters are reused to hold each row's
				// values. This works because the conditions that used the original values have
				// already been built.
				cusId = cusBalance.getLong(index, "hId");
				sourceApp = cusBalance.getString(index, "sourceApp");
				sourcePlatform = cusBalance.getString(index, "sourcePlatform");
				String memCode = cusBalance.getString(index, "memCode");
				String action = cusBalance.getString(index, "action");
				int direction = cusBalance.getInteger(index, "direction");
				double bonusPt = cusBalance.getDouble(index, "bonusPt");
				// The date columns come back as Object and are cast to Date. effDate and
				// lastModifyDate are formatted with time of day, and expDate as a date only.
				Date effDate = (Date)cusBalance.getObject(index, "effDate");
				Date expDate = (Date)cusBalance.getObject(index, "expDate");
				String sourceTranNo = cusBalance.getString(index, "sourceTranNo");
				Date lastModifyDate = (Date)cusBalance.getObject(index, "lastModifyDate");
				String url = cusBalance.getString(index, "url");
                String hostname = cusBalance.getString(index, "hostname");
                String shopNo = cusBalance.getString(index, "shopNo");
                String pcNo = cusBalance.getString(index, "pcNo");
                String memCardNo = cusBalance.getString(index, "memCardNo");
                double amt = cusBalance.getDouble(index, "amt");
                long staffId = cusBalance.getLong(index, "staffId");
                long rpId = cusBalance.getLong(index, "rpId");
                String rpDesc = cusBalance.getString(index, "cusBalance.rpId.coreRp.desc");
				
				balObj.put("cusId", cusId);
                balObj.put("rpId", rpId);
                balObj.put("sourceApp", sourceApp);
                balObj.put("sourcePlatform", sourcePlatform);
                balObj.put("memCode", memCode);
                balObj.put("action", action);
                balObj.put("direction", direction);
                balObj.put("bonusPt", bonusPt);
                balObj.put("effDate", DateLib.dateTimeToString(effDate));
                balObj.put("expDate", DateLib.dateToString(expDate));
                balObj.put("sourceTranNo", sourceTranNo);
                balObj.put("lastModifyDate", DateLib.dateTimeToString(lastModifyDate));
                balObj.put("url", url);
                balObj.put("hostname", hostname);
                balObj.put("shopNo", shopNo);
                balObj.put("pcNo", pcNo);
                balObj.put("memCardNo", memCardNo);
                balObj.put("amt", amt);
                balObj.put("staffId", staffId);
                balObj.put("rpId", rpId);
                balObj.put("rpDesc", rpDesc);
                
				balJsonArray.add(balObj);
			}
		}
		
		resultDataJObj.put("balances", balJsonArray);
        result.put("data", resultDataJObj);
        return result;		
	}
	
    // REST entry for getBalance. The platform filter is read from the request key "sourceType" and
    // passed on as sourcePlatform. Validation failures still give HTTP 200 with success false in
    // the body.
    public Response getBalance(JSONObject data) {
        long beId = ConvertLib.toLong(data.get("beId"));
        long cusId = ConvertLib.toLong(data.get("cusId"));
        long memId = ConvertLib.toLong(data.get("memId"));
        long rpId = ConvertLib.toLong(data.get("rpId"));
        String sourceApp = ConvertLib.toString(data.get("sourceApp"));
        String sourcePlatform = ConvertLib.toString(data.get("sourceType"));

        JSONObject result = getBalance(beId, cusId, memId, rpId, sourceApp, sourcePlatform);
        return Response.ok(result.toJSONString()).build();
    }
	
	// Appends one balance row, a single movement of bonusPt in the given direction, to the
	// customer entity's "cusbalance" table and saves the whole customer entity. Required inputs
	// are checked in a fixed order and the first one missing ends the call with its message.
	// direction must be exactly 1 or -1. rpId is rejected only when it is zero. memCode,
	// sourcePlatform, sourceTranType, remarks and the point-of-sale detail fields are stored as
	// given, even when empty.
	@Override
	public JSONObject save(BonusSaveObj saveObj) {

		JSONObject resultDataJObj = new JSONObject();
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "Success");
        result.put("messageCode", "0001");
        result.put("data", resultDataJObj);
        
        long cusId = saveObj.getCusId();
        long beId = saveObj.getBeId();
        String memCode = saveObj.getMemCode();
        long rpId = saveObj.getRpId();
        String action = saveObj.getAction();
        int direction = saveObj.getDirection();
        double bonusPt = saveObj.getBonusPt();
        Date effDate = saveObj.getEffDate();
        Date expDate = saveObj.getExpDate();
        String sourceApp = saveObj.getSourceApp();
        String sourcePlatform = saveObj.getSourcePlatform();
        String sourceTranNo = saveObj.getSourceTranNo();
        String sourceTranType = saveObj.getSourceTranType();
        long sourceTranId = saveObj.getSourceTranId();
        String remarks = saveObj.getRemarks();
        String url = saveObj.getUrl();
        String hostname = saveObj.getHostname();
        String shopNo = saveObj.getShopNo();
        String pcNo = saveObj.getPcNo();
        String memCardNo = saveObj.getMemCardNo();
        double amt = saveObj.getAmt();
        long staffId = saveObj.getStaffId();
        
        if (beId<=0) {
        	result.put("success", false);
            result.put("message", "Please provide Business Entity ID");
            return result;
        }
        
        if (cusId<=0) {
        	result.put("success", false);
            result.put("message", "Please provide Customer ID");
            return result;
        }
        
        if (rpId==0) {
        	result.put("success", false);
            result.put("message", "Please provide Reward Program ID");
            return result;
        }
        
        if (StringLib.isEmpty(action)) {
        	result.put("success", false);
            result.put("message", "Please provide Action");
            return result;
        }
        
        if (direction!=1 && direction!=-1) {
        	result.put("success", false);
            result.put("message", "Please provide Direction");
            return result;
        }
        
        if (DateLib.isEmptyDate(effDate) ) {
        	result.put("success", false);
            result.put("message", "Please provide Effective Date");
            return result;
        }
        
        if (DateLib.isEmptyDate(expDate)) {
        	result.put("success", false);
            result.put("message", "Please provide Expiry Date");
            return result;
        }
        
        if (StringLib.isEmpty(sourceApp)) {
        	result.put("success", false);
            result.put("message", "Please provide Source App");
            return result;
        }
        
        if (StringLib.isEmpty(sourceTranNo)) {
        	result.put("success", false);
            result.put("message", "Please provide Source Transaction No.");
            return result;
        }

        // The CRUD bean is looked up fresh for each call. A NamingException is only printed and
        // leaves the reference null, and the next line then makes save return null instead of a
        // result object.
        CawEntityCurdAction curdEJB = null;

        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }

        if (curdEJB == null) return null;
        
        //load customer
        SeReadParam cusReadParam=null;
        EntityResult cusResult=null;
        if(cusId!=0) {
        	cusReadParam = new SeReadParam("cus");
	        cusReadParam.setEntityId(cusId);
	        // The complete customer entity is loaded, so the new row is saved together with the
	        // customer's other data. The row is added to that entity's child table named
	        // "cusbalance".
	        cusResult = curdEJB.loadEntity(cusReadParam);

	        if (cusResult != null && cusResult.getEntity() != null) {
	
	        	SqlEntity cusEntity = cusResult.getEntity();
	        	if(cusEntity!=null) {
	        		
	        		SqlTable cusbalance = cusEntity.getData("cusbalance");
	        		// addRow gives the index of the new row. The fields are filled only when that
	        		// index is positive. The save below still runs either way, using whatever the
	        		// entity then holds.
	        		int index = cusbalance.addRow();
	        		if (index > 0) {
	                    
	        			// The row's last-modified stamp is set to the effective date passed in,
	        			// not to the time of saving.
	        			Date lastModifyDate = effDate;
	        			cusbalance.setLong(index, "hId", cusId);
	        			cusbalance.setLong(index, "beId", beId);
	        			cusbalance.setString(index, "memCode", memCode);
	        			cusbalance.setLong(index, "rpId", rpId);
	        			cusbalance.setString(index, "action", action);
	        			cusbalance.setInteger(index, "direction", direction);
	        			cusbalance.setDouble(index, "bonusPt", bonusPt);
	        			cusbalance.setObject(index, "effDate", effDate);
	        			cusbalance.setObject(index, "expDate", expDate);
	        			cusbalance.setString(index, "sourceApp", sourceApp);
	        			cusbalance.setString(index, "sourcePlatform", sourcePlatform);
	        			cusbalance.setString(index, "sourceTranNo", sourceTranNo);
	        			cusbalance.setString(index, "sourceTranType", sourceTranType);
	        			cusbalance.setLong(index, "sourceTranId", sourceTranId);
	        			cusbalance.setString(index, "remarks", remarks);
	        			cusbalance.setString(index, "url", url);
	        			cusbalance.setString(index, "hostname", hostname);
	        			cusbalance.setString(index, "shopNo", shopNo);
	        			cusbalance.setString(index, "pcNo", pcNo);
	        			cusbalance.setString(index, "memCardNo", memCardNo);
	        			cusbalance.setDouble(index, "amt", amt);
	        			cusbalance.setLong(index, "staffId", staffId);
	        			cusbalance.setObject(index, "lastModifyDate", lastModifyDate);				
	        		}
	        		
	        		// This EAO performs the actual save. When it is unavailable, the method logs
	        		// the problem and returns null.
	        		SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
	
	                if (curdEao == null) {
	                	CawLog.error("SqlEntityEAOLocal is null");
	                    return null;
	                }
	                
	                SeSaveParam cusSaveParam = new SeSaveParam("cus");
	                cusSaveParam.setSqlEntity(cusEntity);
	                cusSaveParam.setEntityId(cusId);
	
	                // Before-save checkers may fail the parameter, in which case saveEntity is
	                // skipped and afterSaveCusId stays 0. After-save checkers run only once a
	                // positive id has come back. If they leave isPass false, the result reports
	                // "Update Failed" even though saveEntity has already run.
	                CheckerLib.runChecker(cusSaveParam, CheckType.SAVE, CheckRange.BEFORE);
	                long afterSaveCusId = cusSaveParam.isPass() ? curdEao.saveEntity(cusSaveParam) : 0;
	
	                if (afterSaveCusId > 0) {
	                	CheckerLib.runChecker(cusSaveParam, CheckType.SAVE, CheckRange.AFTER);
	                }
	                
	                if (afterSaveCusId!=0 && cusSaveParam.isPass()) {
	        			result.put("success", true);
	                    result.put("message", "Success");
	        		} 
	                else {
	        			result.put("success", false);
	        			result.put("message", "Update Failed");
	        		}
	        	}
	        	else {
	        		result.put("success", false);
        			result.put("message", "Update Failed");
	        	}
	            
	        }
	        else {
	        	// Reached when the customer entity could not be loaded, for example when no
	        	// customer has this cusId.
	        	result.put("success", false);
	        	result.put("message", "Update Failed");
	        }
    	}

        result.put("data", resultDataJObj);
        return result;
        
	}

	// REST entry for save. Every field is copied from the request key of the same name. effDate
	// goes through DateLib.parseDateTime and expDate through DateLib.parseDate, so clients must
	// send them in the formats those parsers accept. Whatever save returns is sent back with HTTP
	// 200.
	public Response save(JSONObject data) {

        BonusSaveObj bpSaveObj = new BonusSaveObj();
        
        bpSaveObj.setCusId(ConvertLib.toLong(data.get("cusId")));
        bpSaveObj.setBeId(ConvertLib.toLong(data.get("beId")));
        bpSaveObj.setMemCode(ConvertLib.toString(data.get("memCode")));
        bpSaveObj.setRpId(ConvertLib.toLong(data.get("rpId")));
        bpSaveObj.setAction(ConvertLib.toString(data.get("action")));
        bpSaveObj.setDirection(ConvertLib.toInteger(data.get("direction")));
        bpSaveObj.setBonusPt(ConvertLib.toDouble(data.get("bonusPt")));
        bpSaveObj.setEffDate(DateLib.parseDateTime(ConvertLib.toString(data.get("effDate"))));
        bpSaveObj.setExpDate(DateLib.parseDate(ConvertLib.toString(data.get("expDate"))));
        bpSaveObj.setSourceApp(ConvertLib.toString(data.get("sourceApp")));
        bpSaveObj.setSourcePlatform(ConvertLib.toString(data.get("sourcePlatform")));
        bpSaveObj.setSourceTranNo(ConvertLib.toString(data.get("sourceTranNo")));
        bpSaveObj.setSourceTranType(ConvertLib.toString(data.get("sourceTranType")));
        bpSaveObj.setSourceTranId(ConvertLib.toLong(data.get("sourceTranId")));
        bpSaveObj.setRemarks(ConvertLib.toString(data.get("remarks")));
        bpSaveObj.setUrl(ConvertLib.toString(data.get("url")));
        bpSaveObj.setHostname(ConvertLib.toString(data.get("hostname")));
        bpSaveObj.setShopNo(ConvertLib.toString(data.get("shopNo")));
        bpSaveObj.setPcNo(ConvertLib.toString(data.get("pcNo")));
        bpSaveObj.setMemCardNo(ConvertLib.toString(data.get("memCardNo")));
        bpSaveObj.setAmt(ConvertLib.toDouble(data.get("amt")));
        bpSaveObj.setStaffId(ConvertLib.toLong(data.get("staffId")));
        
        JSONObject result = save(bpSaveObj);
        return Response.ok(result.toJSONString()).build();
    }
	
	// Files a points adjustment as a new "bpAdjust" entity with adjustType 1. bonusPt is signed:
	// its sign becomes direction and its magnitude is what gets stored. Zero is rejected with a
	// localized message. Unlike save, this method touches no balance row directly; it only saves
	// the adjustment record after the before-save checkers pass.
	public JSONObject saveBpPointAdjust(long beId, long cusId, double bonusPt, String remarks, long staffId, long rpId) {
		
		JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "Success");
        result.put("messageCode", "0001");
        
		if (beId <= 0) {
            result.put("success", false);
            result.put("message", "Please provide Business Entity ID");
            return result;
        }
        
        if (cusId <= 0) {
            result.put("success", false);
            result.put("message", "Please provide Customer ID");
            return result;
        }
		
		if (bonusPt == 0) {
            result.put("success", false);
            result.put("message", CawGlobal.getMess("ce01_core.msgEmptyadjustPt"));
            return result;
        }
        
        if (rpId<=0) {
        	result.put("success", false);
            result.put("message", "Please provide Reward Program ID");
            return result;
        }

        CawEntityCurdAction curdEJB = null;

        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }

        if (curdEJB == null) return result;

        if (cusId != 0) {
            // createEntity returns a new, unsaved bpAdjust entity. Every field below is written to
            // row 1 of its main data, so this code relies on the new entity having that single
            // header row.
            SeCreateParam bpAdjustCreateParam = new SeCreateParam("bpAdjust");
            bpAdjustCreateParam.setMenuCode("bpAdjust");

            EntityResult bpAdjustResult = curdEJB.createEntity(bpAdjustCreateParam);
            if (bpAdjustResult != null && bpAdjustResult.getEntity() != null) {

                SqlEntity bpAdjustEntity = bpAdjustResult.getEntity();
                if (bpAdjustEntity != null) {
                	
                    SqlTable bpadjust = bpAdjustEntity.getMainData();
                    // For example, bonusPt -30 gives direction -1 and a stored bonusPt of 30, and
                    // bonusPt 12.5 gives direction 1 and 12.5.
                    int direction = bonusPt>0 ? 1:-1;  //1 : Add, -1 : Deduct
                    bonusPt = bonusPt>0 ? bonusPt : bonusPt * -1; //always positive value
                    
                    bpadjust.setLong(1, "beId", beId);
                    bpadjust.setLong(1, "cusId", cusId);
                    bpadjust.setInteger(1, "direction", direction);
                    bpadjust.setDouble(1, "bonusPt", bonusPt);
                    bpadjust.setString(1, "remarks", remarks);
                    bpadjust.setLong(1, "staffId", staffId);
                    bpadjust.setInteger(1, "adjustType", 1); //1:pt adjust 2:exp date adjust
                    bpadjust.setLong(1, "rpId", rpId);
                    
                    SeSaveParam bpAdjustSaveParam = new SeSaveParam("bpAdjust");
                    bpAdjustSaveParam.setSqlEntity(bpAdjustEntity);

                    CheckerLib.runChecker(bpAdjustSaveParam, CheckType.SAVE, CheckRange.BEFORE);

                    // Only a passed checker run reaches saveEntity. A positive id means the
                    // adjustment was stored.
                    if (bpAdjustSaveParam.isPass()) { 
                    	SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
                        if (curdEao != null) {
                            long proposedBpAdjustId = curdEao.saveEntity(bpAdjustSaveParam);
                            if (proposedBpAdjustId > 0) {
                                result.put("success", true);
                                result.put("message", "Success");
                            } 
                            else {
                                result.put("success", false);
                                result.put("message", "Fail to Save the adjustment");
                            }
                        } 
                    }
                    else {
                        result.put("success", false);
                        // The first checker message, when there is one, is passed on to the
                        // caller. Otherwise a generic text is used.
                        result.put("message", bpAdjustSaveParam.getMsgs().isEmpty() ? "Update Failed"
                                : bpAdjustSaveParam.getMsgs().get(0).getInfo_desc());
                    }
                }
                else {
                    result.put("success", false);
                    result.put("message", "Update Failed");
                }
            }
        }
        return result;
		
	}
	
	// Files an expiry-date adjustment for one existing balance row, identified by balanceId, as a
	// new "bpAdjust" entity with adjustType 2. expDate must be set and must not fall before
	// effDate. effDate must be non-null, because compareTo is called on it. The REST wrapper
	// supplies effDate and sourceTranNo from the balance row itself.
	public JSONObject saveBpDateAdjust(long beId, long cusId, Date effDate, Date expDate, String remarks, String sourceTranNo, long staffId, long balanceId) {
		
		JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "Success");
        result.put("messageCode", "0001");
        
		if (beId <= 0) {
            result.put("success", false);
            result.put("message", "Please provide Business Entity ID");
            return result;
        }
        
        if (cusId <= 0) {
            result.put("success", false);
            result.put("message", "Please provide Customer ID");
            return result;
        }
        
        if (balanceId <= 0) {
            result.put("success", false);
            result.put("message", "Please select Row");
            return result;
        }
        
        // For example, an expiry on the effective date or later passes, while an expiry one day
        // before the effective date is rejected.
        if (DateLib.isEmptyDate(expDate) || effDate.compareTo(expDate)>0) {
            result.put("success", false);
            result.put("message", "Please provide valid Expiry Date");
            return result;
        }
		
        CawEntityCurdAction curdEJB = null;

        try {
            curdEJB = JNDILocator.getInstance().lookupEJB(CawEntityCurdAction.class);
        } catch (NamingException e) {
            e.printStackTrace();
        }

        if (curdEJB == null) return result;

        if (cusId != 0) {
            SeCreateParam bpAdjustCreateParam = new SeCreateParam("bpAdjust");
            bpAdjustCreateParam.setMenuCode("bpAdjust");

            EntityResult bpAdjustResult = curdEJB.createEntity(bpAdjustCreateParam);
            if (bpAdjustResult != null && bpAdjustResult.getEntity() != null) {

                SqlEntity bpAdjustEntity = bpAdjustResult.getEntity();
                if (bpAdjustEntity != null) {
                	
                    // As in saveBpPointAdjust, all values go to row 1 of the new entity's main
                    // data. No points or direction are set for this adjustment type.
                    SqlTable bpadjust = bpAdjustEntity.getMainData();
                    
                    bpadjust.setLong(1, "beId", beId);
                    bpadjust.setLong(1, "cusId", cusId);
                    bpadjust.setObject(1, "effDate", effDate);
                    bpadjust.setObject(1, "expDate", expDate);
                    bpadjust.setString(1, "remarks", remarks);
                    bpadjust.setString(1, "sourceTranNo", sourceTranNo);
                    bpadjust.setLong(1, "staffId", staffId);
                    bpadjust.setLong(1, "balanceId", balanceId);
                    bpadjust.setInteger(1, "adjustType", 2); //1:pt adjust 2:exp date adjust
                    
                    SeSaveParam bpAdjustSaveParam = new SeSaveParam("bpAdjust");
                    bpAdjustSaveParam.setSqlEntity(bpAdjustEntity);

                    CheckerLib.runChecker(bpAdjustSaveParam, CheckType.SAVE, CheckRange.BEFORE);

                    if (bpAdjustSaveParam.isPass()) { 
                    	SqlEntityEAOLocal curdEao = MacCheckerUtil.getSqlEntityEAO();
                        if (curdEao != null) {
                            long proposedBpAdjustId = curdEao.saveEntity(bpAdjustSaveParam);
                            if (proposedBpAdjustId > 0) {
                                result.put("success", true);
                                result.put("message", "Success");
                            } 
                            else {
                                result.put("success", false);
                                result.put("message", "Fail to Save the adjustment");
                            }
                        } 
                    }
                    else {
                        result.put("success", false);
                        result.put("message", "Update Failed");
                    }
                }
                else {
                    result.put("success", false);
                    result.put("message", "Update Failed");
                }
            }
        }
        return result;
		
	}
	
	
	// REST entry for point adjustments. Unlike the typed method, it also requires a positive
	// staffId. It accepts either cusId or cusCode, and bonusPt is read as an integer. Checks run
	// as a single if/else chain, so only the first failure is reported. Every outcome, valid or
	// not, comes back as HTTP 200.
	public Response saveBpPointAdjust(JSONObject data) {
        
		JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "Success");
        result.put("messageCode", "0001");
		
        long beId = ConvertLib.toLong(data.get("beId"));
        long cusId = ConvertLib.toLong(data.get("cusId"));
        String cusCode = ConvertLib.toString(data.get("cusCode"));
        long staffId = ConvertLib.toLong(data.get("staffId"));
        int bonusPt = ConvertLib.toInteger(data.get("bonusPt"));
        String remarks = ConvertLib.toString(data.get("remarks"));
        long rpId = ConvertLib.toLong(data.get("rpId"));
		
		if (beId <= 0) {
            result.put("success", false);
            result.put("message", "Please provide Business Entity ID");
        } else if (cusId <= 0 && StringLib.isEmpty(cusCode)) {
        	result.put("success", false);
            result.put("message", "Please provide Customer ID or Customer Code");
        } else if (bonusPt == 0) {
            result.put("success", false);
            result.put("message", "Please provide Bonus Point");
		} else if (staffId <= 0) {
			result.put("success", false);
			result.put("message", "Please provide Staff ID");
		} else if (rpId <=0) {
			result.put("success", false);
			result.put("message", "Please provide Reward Program ID");
		} else {
			
			// A cusCode that matches exactly one customer replaces any cusId that was sent. With
			// zero or several matches, the request's cusId is kept. If that is 0, the typed method
			// answers "Please provide Customer ID".
			if (!StringLib.isEmpty(cusCode)) {
	            List<FormatCond> appendConds = ListLib.newList();
	            appendConds.add(MacUtil.simpleCond("code", "=", cusCode));
	            List<String> extraFields = ListLib.newList();
	            extraFields.add("poscoreMemberId");
	
	            SqlTable cusInfo = search.searchData(beId, "cus", extraFields, appendConds, true);
	            if (cusInfo != null && cusInfo.size() == 1) {
	                cusId = cusInfo.getLong(1, "id");
	            }
	        }
	        
	        result = saveBpPointAdjust(beId, cusId, bonusPt, remarks, staffId, rpId);
        }
		
		return Response.ok(result.toJSONString()).build();
            
    }
	
	// REST entry for expiry-date adjustments. After the field checks it parses expDate, loads the
	// balance row with that id, and resolves cusCode to a customer id if one was given. It then
	// makes sure the row belongs to that customer before delegating. The effective date and source
	// transaction number of the adjustment are taken from the stored row, not from the request.
	public Response saveBpDateAdjust(JSONObject data) {
        
		JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "Success");
        result.put("messageCode", "0001");
		
        long balanceId = ConvertLib.toLong(data.get("balanceId"));
        long beId = ConvertLib.toLong(data.get("beId"));
        long cusId = ConvertLib.toLong(data.get("cusId"));
        String cusCode = ConvertLib.toString(data.get("cusCode"));
        long staffId = ConvertLib.toLong(data.get("staffId"));
        String remarks = ConvertLib.toString(data.get("remarks"));
        String expDateStr = ConvertLib.toString(data.get("expDate"));
		
		if (beId <= 0) {
            result.put("success", false);
            result.put("message", "Please provide Business Entity ID");
        } else if (balanceId<=0) {
        	result.put("success", false);
            result.put("message", "Please provide Balance Item ID");
        } else if (StringLib.isEmpty(expDateStr)) {
            result.put("success", false);
            result.put("message", "Please provide Expiry Date");
        } else if (cusId <= 0 && StringLib.isEmpty(cusCode)) {
			result.put("success", false);
			result.put("message", "Please provide Customer ID or Customer Code");
		} else if (staffId <= 0) {
			result.put("success", false);
			result.put("message", "Please provide StaffID");
		} 
		else {
			
			// A string that is present can still fail to parse to a usable date. That case gets
			// the same message as a missing expiry.
			Date expDate = DateLib.parseDate(expDateStr);
			if (DateLib.isEmptyDate(expDate)) {
				result.put("success", false);
				result.put("message", "Please provide Expiry Date");
				return Response.ok(result.toJSONString()).build();
			}
			
			List<FormatCond> conds = new ArrayList<FormatCond>();
			conds.add(MacUtil.simpleCond("id", "=", balanceId+""));
			
			List<String> extraFields = new ArrayList<String>();
			extraFields.add("hId");
			extraFields.add("effDate");
			extraFields.add("expDate");
			extraFields.add("sourceTranNo");
			
			SqlTable cusBalance = search.searchData(beId, "cusBalance", extraFields, conds, true);
	        
	        
	        // As with point adjustments, a cusCode that matches a single customer overrides cusId.
	        // Otherwise the request's cusId is used for the ownership check.
	        if (!StringLib.isEmpty(cusCode)) {
	            List<FormatCond> appendConds = ListLib.newList();
	            appendConds.add(MacUtil.simpleCond("code", "=", cusCode));
	            List<String> cusExtraFields = ListLib.newList();
	            cusExtraFields.add("poscoreMemberId");
	
	            SqlTable cusInfo = search.searchData(beId, "cus", cusExtraFields, appendConds, true);
	            if (cusInfo != null && cusInfo.size() == 1) {
	                cusId = cusInfo.getLong(1, "id");
	            }
	        }
	        
	        // The balance row must exist, be the only row found, and have an hId equal to the
	        // resolved customer. For example, balance 10 with hId 7 requested for a cusCode that
	        // resolves to 8 is refused.
	        if (cusBalance == null || cusBalance.size() != 1 || cusBalance.getLong(1, "hId") != cusId) {
	        	result.put("success", false);
	        	result.put("message", "Balance ID do not match with Customer ID / Code");
	        } else {
	        	Date effDate = (Date)cusBalance.getObject(1, "effDate");
	        	String sourceTranNo = cusBalance.getString(1, "sourceTranNo");
	        	
	        	result = saveBpDateAdjust(beId, cusId, effDate, expDate, remarks, sourceTranNo, staffId, balanceId);
	        }
	        
        }
		return Response.ok(result.toJSONString()).build();
            
    }
	
	// Lists balance movements for a set of customer codes within one business entity. Rows whose
	// sourceApp is "na" are excluded. The optional dateFrom is compared with effDate and dateTo
	// with expDate, both passed through as the strings received. Each movement reports the member
	// id that fits its sourceApp.
	public Response getBpMove(JSONObject data) {
		
		JSONArray resultDataJArr = new JSONArray();
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "Success");
        result.put("messageCode", "0001");
        result.put("data", resultDataJArr);
        
        long beId = ConvertLib.toLong(data.get("beId"));
        
        JSONArray cusJArray = data.getJSONArray("customers");
        
        String dateFrom = ConvertLib.toString(data.get("dateFrom"));
        String dateTo = ConvertLib.toString(data.get("dateTo"));
        
        List<FormatCond> conds = new ArrayList<FormatCond>();
		
		if (beId <= 0) {
            result.put("success", false);
            result.put("message", "Please provide Business Entity ID (beId)");
            return Response.ok(result.toJSONString()).build();
        }
		
		if (cusJArray==null || cusJArray.size()==0) {
			result.put("success", false);
			result.put("message", "Please provide Customer Code (cusCode)");
			return Response.ok(result.toJSONString()).build();
		}
		
		// Codes are joined into a quoted, comma-separated list. For example, codes A1 and O'Neil
		// become 'A1', 'O''Neil'. Entries with an empty code are skipped. If every entry lacks a
		// code, no customer condition is added at all.
		String cusCodeList = "";
		for (int index=0; index<cusJArray.size(); index++) {
			JSONObject cusJObj = cusJArray.getJSONObject(index);
			String cusCode = ConvertLib.toString(cusJObj.get("code"));
			if (!StringLib.isEmpty(cusCode)) {
				// quotes are doubled so the code stays inside its literal
				cusCodeList = cusCodeList + (StringLib.isEmpty(cusCodeList) ? "" : ", ") + "'"+ cusCode.replace("'", "''") +"'";
			}
		}
		
		String cusPath = "cusBalance.hId.cus.";
		if (!StringLib.isEmpty(cusCodeList)) {
			conds.add(MacUtil.simpleCond(cusPath + "code", "in", cusCodeList));
		}
		
		conds.add(MacUtil.simpleCond("sourceApp", "<>", "na"));
		if (!StringLib.isEmpty(dateFrom)) {
			conds.add(MacUtil.simpleCond("effDate", ">=", dateFrom));
		}
		if (!StringLib.isEmpty(dateTo)) {
			conds.add(MacUtil.simpleCond("expDate", "<=", dateTo));
		}
		
		List<String> extraFields = new ArrayList<String>();
        extraFields.add(cusPath + "code");
        extraFields.add(cusPath + "ecomMemberId");
        extraFields.add(cusPath + "poscoreMemberId");
        extraFields.add(cusPath + "eshopcusId");
        extraFields.add("memCode");
        extraFields.add("action");
        extraFields.add("bonusPt");
        extraFields.add("effDate");
        extraFields.add("expDate");
        extraFields.add("sourceApp");
		
		SqlTable cusbalance = search.searchData(beId, "cusBalance", extraFields, conds, true);
		
		if (cusbalance!=null && cusbalance.size()>0) {
			for (int index=1; index<=cusbalance.size(); index++) {
				JSONObject balObj = new JSONObject();
				
				long balanceId = cusbalance.getLong(index, "id");
				String customerCode = cusbalance.getString(index, cusPath + "code");
				long ecomMemId = cusbalance.getLong(index, cusPath + "ecomMemberId");
				long posMemId = cusbalance.getLong(index, cusPath + "poscoreMemberId");
				long eshopMemId = cusbalance.getLong(index, cusPath + "eshopcusId");
				String memCode = cusbalance.getString(index, "memCode");
				String action = cusbalance.getString(index, "action");
				// Points are read as an int here, while getBalance reads them as a double.
				int bonusPt = cusbalance.getInteger(index, "bonusPt");
				Date effDate = (Date)cusbalance.getObject(index, "effDate");
				Date expDate = (Date)cusbalance.getObject(index, "expDate");
				String sourceApp = cusbalance.getString(index, "sourceApp");
				
				// Which member id is reported depends on the row's sourceApp. For "eshop", the
				// orderType label is also replaced with a different name. Rows from any other app
				// get no memId key.
				if ("pos".equals(sourceApp)) {
					balObj.put("memId", posMemId);
				}
				else if ("ecom".equals(sourceApp)) {
					balObj.put("memId", ecomMemId);					
				}
				else if ("eshop".equals(sourceApp)) {
					balObj.put("memId", eshopMemId);
					sourceApp = "magento";
				}
				
				balObj.put("balanceId", balanceId);
				balObj.put("cusCode", customerCode);
				balObj.put("action", action);
				balObj.put("memCode", memCode);
				balObj.put("bonusPt", bonusPt);
				balObj.put("effDate", DateLib.dateToString(effDate));
				balObj.put("expDate", DateLib.dateToString(expDate));
				balObj.put("orderType", sourceApp);
				
				resultDataJArr.add(balObj);
			}
		}
		
		result.put("data", resultDataJArr);
        return Response.ok(result.toJSONString()).build();
		
	}
	
	// Returns each requested customer's current points as of a date, plus a per-expiry-date
	// breakdown. beId is read only when the customer module is kept per business entity, in which
	// case it is required; otherwise it stays 0. asAt defaults to today when it is missing or
	// unparseable. Codes that match no customer produce no output entry.
	public Response getBpBal(JSONObject data) {
		
		JSONArray resultDataJArr = new JSONArray();
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", "Success");
        result.put("messageCode", "0001");
        result.put("data", resultDataJArr);
        
        long beId = 0;

        boolean isCusBeSeparated = false;
        Module cusModule = CawGlobal.getModule("cus");
        if (cusModule!=null) {
        	isCusBeSeparated = cusModule.isFmWithBe();
        }
        
        if (isCusBeSeparated && data.containsKey("beId")) {
        	beId = ConvertLib.toLong(data.get("beId"));
        }
        
        JSONArray cusJArray = data.getJSONArray("customers");
        
        String asAtStr = ConvertLib.toString(data.get("asAt"));
        
        List<String> cusList = ListLib.newList();
        // Starting asAt as an empty time lets the isEmptyDate check below replace it with today
        // whenever no usable asAt was sent.
        Date asAt = DateLib.getEmptyTime();
		
		if (isCusBeSeparated && beId <= 0) {
            result.put("success", false);
            result.put("message", "Please provide Business Entity ID (beId)");
            return Response.ok(result.toJSONString()).build();
        }
		
		if (cusJArray==null || cusJArray.size()==0) {
			result.put("success", false);
			result.put("message", "Please provide Customer Code (cusCode)");
			return Response.ok(result.toJSONString()).build();
		}
		
		if (!StringLib.isEmpty(asAtStr)) {
			asAt = DateLib.parseDate(asAtStr);
		}
		if (DateLib.isEmptyDate(asAt)) {
			asAt = DateLib.getCurDate();
		}
		
		String cusCodeList = "";
		for (int index=0; index<cusJArray.size(); index++) {
			JSONObject inCusJObj = cusJArray.getJSONObject(index);
			String cusCode = ConvertLib.toString(inCusJObj.get("code"));
			if (!StringLib.isEmpty(cusCode)) {
				// quotes are doubled so the code stays inside its literal
				cusCodeList = cusCodeList + (StringLib.isEmpty(cusCodeList) ? "" : ", ") + "'"+ cusCode.replace("'", "''") +"'";
				cusList.add(cusCode);
			}
		}
		
		//get cus IDs
		List<FormatCond> appendConds = new ArrayList<FormatCond>();
        appendConds.add(MacUtil.simpleCond("code", "in", cusCodeList));
		// Resolves the codes to customer ids. Duplicates are removed while first-seen order is
		// kept, and that order sets the order of the output array.
		SqlTable cusInfo = search.searchData(beId, "cus", (List<String>)null, appendConds);
		List<Long> cusIds = new ArrayList<Long>();
		if (cusInfo!=null && cusInfo.size()>0) {
			for (int i=1; i<=cusInfo.size(); i++) {
				long curCusId = cusInfo.getLong(i, "id");
				if (!cusIds.contains(curCusId)) {
					cusIds.add(curCusId);
				}
			}
		}
		
		
		SqlTable expiryDetails = getExpiryDetails(beId, cusIds, asAt, 0);
		
		// Indexes the expiry table by customer id as text so each customer's groups can be found
		// directly. action() builds the index and has to run before any seekMultiple call.
		TableStaticIndexAdapter expiryDetailsIndex  = new TableStaticIndexAdapter(expiryDetails) {
			
			@Override
			public String getIndexKey() {
				return src.getValueStr(srcRow, "cusId");
			}
			
		};
		
		expiryDetailsIndex.action();
		
		for (long cusId : cusIds) {
			
			String cusCode = "";
			int ttlBp = 0;
			
			JSONArray expJArray = new JSONArray();
			JSONObject cusJObj = new JSONObject();
			
			if (cusId>0) {
				Integer[] rowIndexs = expiryDetailsIndex.seekMultiple(cusId+ "");
				if (rowIndexs!=null && rowIndexs.length > 0) {
					for (int rowIndex : rowIndexs) {
						
						// cusCode comes from the expiry table, so a customer with no expiry groups
						// is returned with an empty cusCode and currentBp 0.
						if (StringLib.isEmpty(cusCode)) {
							cusCode = expiryDetails.getString(rowIndex, "cusCode");
						}
						
						double bp = expiryDetails.getDouble(rowIndex, "pt");
						Date expDate = (Date)expiryDetails.getObject(rowIndex, "expDate");
						
						if (expDate!=null) {
							
							// Only groups expiring on or after asAt count toward currentBp. ttlBp
							// is an int and each addition is truncated. For example, 10 plus 2.5
							// gives 12, and a further 0.9 leaves 12.
							if (expDate.compareTo(asAt)>=0) { //not expired yet
								ttlBp = (int)(ttlBp + bp);
							}
							
							JSONObject expJObj = new JSONObject();
							// Groups with a non-zero net are listed even when already expired.
							// Groups that net to zero are left out.
							if (bp!=0) {
								expJObj.put("expDate", DateLib.dateToString(expDate));
								expJObj.put("bp", bp);
								expJArray.add(expJObj);
							}
							
						}
						
					}
				}
			}
			
			cusJObj.put("cusCode", cusCode);
			cusJObj.put("currentBp", ttlBp);
			cusJObj.put("expDates", expJArray);
			resultDataJArr.add(cusJObj);
			
		}
        
		result.put("data", resultDataJArr);
        return Response.ok(result.toJSONString()).build();
		
	}
	
	// Single-customer form of getExpiryDetails. It wraps the id in a one-element list.
	public SqlTable getExpiryDetails(long beId, long cusId, Date asAt, long rpId) {
		
		List<Long> cusList = ListLib.newList();
		cusList.add(cusId);
		
		return getExpiryDetails(beId, cusList, asAt, rpId);
	}
	
	// Builds an in-memory table with one row per customer and expiry date. pt holds the sum of
	// bonusPt times direction over that customer's balance rows that are effective on or before
	// asAt; rows effective later are ignored. rpId greater than 0 restricts the sum to one reward
	// program. An empty or null id list gives an empty table that still has its four columns.
	public SqlTable getExpiryDetails(long beId, List<Long> cusIds, Date asAt, long rpId) {
		
		if (DateLib.isEmptyDate(asAt)) {
			asAt = DateLib.getCurDate();
		}
		
		SqlTable expiryDetails = new SqlTable();
		expiryDetails.addField(new SqlTableField("cusId", Long.class));
		expiryDetails.addField(new SqlTableField("cusCode", String.class));
		expiryDetails.addField(new SqlTableField("expDate", Date.class));
		expiryDetails.addField(new SqlTableField("pt", Double.class));
		
		String cusPath = "cusBalance.hId.cus.";
		
		String strCusIds = "";
		if (cusIds!=null && cusIds.size()>0) {
			for (long cusId : cusIds) {
				strCusIds = strCusIds + (StringLib.isEmpty(strCusIds) ? "" : ",") + cusId;
			}
		}
		
		if (!StringLib.isEmpty(strCusIds)) {
			
			List<FormatCond> conds = new ArrayList<FormatCond>();
			conds.add(MacUtil.simpleCond(cusPath + "id", "in", strCusIds));
			
			if (rpId>0) {
				conds.add(MacUtil.simpleCond("rpId", "=", rpId+""));
			}
			
			List<String> extraFields = new ArrayList<String>();
	        extraFields.add(cusPath + "code");
	        extraFields.add("hId");
	        extraFields.add("bonusPt");
	        extraFields.add("effDate");
	        extraFields.add("expDate");
	        extraFields.add("direction");
	        
	        SqlTable cusbalance = search.searchData(beId, "cusBalance", extraFields, conds, true);
	        
	        if (cusbalance!=null && cusbalance.size()>0) {
	        	
	        	// Balance rows are indexed by hId, the owning customer's id, so each requested
	        	// customer's rows can be fetched with a single seek.
	        	TableStaticIndexAdapter balIndex = new TableStaticIndexAdapter(cusbalance) {
	        		
	    			@Override
	    			public String getIndexKey() {
	    				return src.getValueStr(srcRow, "hId");
	    			}
	    			
	    		};
	    		
	    		balIndex.action();
	        	
	        	for (int index=0; index<cusIds.size(); index++) {
	        		long cusId = cusIds.get(index);
	        		
	                String cusCode = "";
	                
	        		Integer[] balList = balIndex.seekMultiple(cusId+ "");
	        		
	        		// Customers with no balance rows get no rows in the result.
	        		if (balList!=null) {
	        		
		        		Map<String, Double> expDateBpMapping = new HashMap<String, Double>();
		        		
		    			for (int i=0; i<balList.length; i++) {
		    				
		    				int rec = balList[i];
		    				
		    				double bonusPt = cusbalance.getDouble(rec, "bonusPt");
		    				int direction = cusbalance.getInteger(rec, "direction");
		    				Date effDate = (Date)cusbalance.getObject(rec, "effDate");
		    				Date expDate = (Date)cusbalance.getObject(rec, "expDate");
		    				// Rows are grouped by the formatted expiry date, so expiries on the
		    				// same day fall into one group even if their times differ. The key is
		    				// parsed back at insertion, so stored expDates carry no time of day.
		    				String strExpDate = DateLib.dateToString(expDate);
		    				
		    				if (StringLib.isEmpty(cusCode)) {
		    					cusCode = cusbalance.getString(rec, cusPath + "code");
		    				}
		    				
		    				// For example, with asAt today: +100 and -30 both expiring on day X
		    				// and effective earlier net to 70. A +50 row that becomes effective
		    				// tomorrow adds nothing, so it creates no group.
		    				if (effDate.compareTo(asAt)<=0) {
		    					double bp = 0;
			    				if (expDateBpMapping.containsKey(strExpDate)) {
			    					bp = expDateBpMapping.get(strExpDate);
			    				}
			    				bp = bp + (bonusPt * direction);
			    				expDateBpMapping.put(strExpDate, bp);
		    				}
		    				
		    			}	
		
		    			// HashMap iteration order is unspecified, so a customer's expiry rows are
		    			// not in date order.
		    			for (Map.Entry<String, Double> entry : expDateBpMapping.entrySet()) {
		    				
		    			    String strExpDate = entry.getKey();
		    			    double bp = entry.getValue();
		    			    
		    			    int newRowIndex = expiryDetails.addRow();
		    			    expiryDetails.setValue(newRowIndex, "cusId", cusId);
		    			    expiryDetails.setValue(newRowIndex, "cusCode", cusCode);
		    			    expiryDetails.setValue(newRowIndex, "expDate", DateLib.parseDate(strExpDate));
		    			    expiryDetails.setValue(newRowIndex, "pt", bp);
		    			    
		    			}
		    			
	        		} 
	        	}
	        	
	        }
	        
		}
		
		return expiryDetails;
	}
	
	// Returns a customer's usable points as of asAt, defaulting to today, optionally for one
	// reward program. It adds up the pt of every expiry group whose date is on or after asAt,
	// without the int truncation used in getBpBal. For example, groups of 70 expiring tomorrow and
	// 40 that expired yesterday give 70.
	public double getSum(long beId, long cusId, Date asAt, long rpId) {
		
		if (DateLib.isEmptyDate(asAt)) {
			asAt = DateLib.getCurDate();
		}
		
		double sum = 0;
		
		List<Long> cusIds = new ArrayList<Long>();
		cusIds.add(cusId);
		
		SqlTable expiryDetails = getExpiryDetails(beId, cusIds, asAt, rpId);
		
		if (expiryDetails!=null && expiryDetails.size()>0) {
			for (int rowIndex=1; rowIndex<=expiryDetails.size(); rowIndex++) {
				double bp = expiryDetails.getDouble(rowIndex, "pt");
				Date expDate = (Date)expiryDetails.getObject(rowIndex, "expDate");
				
				if (expDate!=null && expDate.compareTo(asAt)>=0) {
					sum = sum + bp;
				}
			}
		}
		
		return sum;
	}

}
