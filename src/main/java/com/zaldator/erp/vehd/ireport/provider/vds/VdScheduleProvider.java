/*
 * Builds the vehicle schedule report data. genIdsData calls the prtvds stored procedure for the
 * selected main ids and fills the data set. initReportStru names the result tables, and adjustData
 * derives extra columns, links lookup tables and nests vdsprot rows under vdst rows and vdst rows
 * under mainvds rows.
 */
package com.zaldator.erp.vehd.ireport.provider.vds;

import com.zaldator.core.ejb.ds.MacQuery;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.data.ireport.CawReportDataSet;
import com.zaldator.core.share.data.ireport.CawReportSqlTable;
import com.zaldator.erp.core.share.util.MacReportUtil;
import com.zaldator.erp.trdg.ireport.TradeModuleProvider;
import com.zaldator.erp.vehd.share.data.ireport.vds.VdsJrDto;

public class VdScheduleProvider extends TradeModuleProvider {

	@Override
	public void initReportStru(CawReportDataSet reData) {
		reData.setQuery(0);
		int i = -1;
		// Each call takes the index returned by the one before, so the order of these calls sets
		// the position each alias gets; siguser and apvuser both use the "user" alias.
		i = MacReportUtil.setAlias(reData, i, "mainvds", "mainvds");
		i = MacReportUtil.setAlias(reData, i, "vdst", "vdst");
		i = MacReportUtil.setAlias(reData, i, "vdsprot", "vdsprot");
		i = MacReportUtil.setAlias(reData, i, "vehicle", "vehicle");
		i = MacReportUtil.setAlias(reData, i, "route", "route");
		i = MacReportUtil.setAlias(reData, i, "staff", "staff");
		i = MacReportUtil.setAlias(reData, i, "siguser", "user");
		i = MacReportUtil.setAlias(reData, i, "apvuser", "user");
	}
	
	@Override
	public void adjustData(CawReportDataSet reData) {
		VdsJrDto jrDto = (VdsJrDto)getReportDto();
		prepare_vdst(reData.getSqlResult("vdst"));
		gen_displaycode(reData.getSqlResult("vdsprot"), jrDto);
		reData.setRelationTo("mainvds", "vehicleId", "id", "vehicle");
		reData.setRelationTo("mainvds", "routeId", "id", "route");
		reData.setRelationTo("mainvds", "staffId", "id", "staff");
		reData.setRelationTo("mainvds", "vdsId", "siguser");
		reData.setRelationTo("mainvds", "vdsId", "apvuser");		
		// vdsprot rows nest under vdst rows that match on both vdsId and footerKey.
		reData.assignSubReport("vdst", "vdsprot",  null,new String[]{"vdsId",  "footerKey"});
		reData.assignSubReport("mainvds", "vdst", null, "vdsId");
		reData.setColumnDesc("mainvds", new String[] {"vdsId"}, 
				                      new String[] {"ce01_vehd.vdsno"});
		reData.setColumnDesc("vdst", new String[] {"vdsId",  "sourceCliCode",   "sourceCliDesc"},
                                             new String[] {"ce01_vehd.vdsno",       "ce01_core.sourceCusCode", "ce01_core.sourceCusDesc"});
                
		reData.setColumnDesc("vehicle", new String[] {"id", "code","desc"},
                                             new String[] {"ce01_vehd.vehicle", "ce01_vehd.vehicle", "ce01_vehd.vehicleDesc"});
              
		reData.setColumnDesc("route", new String[] {"id", "code","desc"},
                                            new String[] {"ce01_vehd.route","ce01_vehd.route","ce01_vehd.routeDesc"});
               
               reData.setColumnDesc("staff", new String[] {"id", "code","desc"},
                                            new String[] {"ce01_core.staff","ce01_core.staffCode", "ce01_core.staffDesc"});
	}

	@Override
	public CawReportDataSet genIdsData() {
		super.genIdsData();
		VdsJrDto jrDto = (VdsJrDto) getReportDto();
		// The ids are placed inside the quoted literal of the CALL statement.
		String sql = "{CALL prtvds('" + jrDto.getMainIdString() + "')}";
		MacQuery query = new MacQuery();
		query.setQuery(sql);
		return  fillAndAdjustData(query);
	}
	
	/**
	 * Adds two derived columns to every row: isSubRouteBegin and shipAd, a joined shipping
	 * address. Rows are 1-based.
	 */
	protected void prepare_vdst(CawReportSqlTable vdst) {
		vdst.addField(new SqlTableField("shipAd", String.class));
		vdst.addField(new SqlTableField("isSubRouteBegin", Boolean.class));
		Long vdsId = 0L;
		Long subRouteId = 0L;
		String tempShipAd;
		String shipAd;
		 // A row starts a group when its vdsId or subRouteId differs from the last group start.
		 // For example, rows (5,1), (5,1), (5,2) give true, false, true. The 0L starting values
		 // make the first row a group start unless both of its ids are 0.
		 for (int i = 1; i <= vdst.size(); i++) {
				 // mark the first row of each vdsId / subRouteId group
				 if(vdsId == vdst.getLong(i, "vdsId") && subRouteId == vdst.getLong(i, "subRouteId")) {
					 vdst.setBoolean(i, "isSubRouteBegin", false);
				 } else {
					 vdst.setBoolean(i, "isSubRouteBegin", true);
					 vdsId = vdst.getLong(i, "vdsId");
					 subRouteId = vdst.getLong(i, "subRouteId");
				 }
				 shipAd = "";
				 // Joins the non-empty values of shipAd1 to shipAd4 with ", ". For example, "A",
				 // "", "B", "" gives "A, B".
				 for(int j = 1; j <= 4; j++) {
					 tempShipAd =  vdst.getString(i, "shipAd" + j);
					 if(!tempShipAd.isEmpty()) {
						 shipAd += (shipAd.isEmpty() ? "" : ", ") + tempShipAd;
					 }
				 }
				 vdst.setValue(i, "shipAd", shipAd);	 
		 }
	}

	/**
	 * When isPrtBDesc is off, displayCode is empty on every row. When it is on, bDesc is used,
	 * with probDesc as the fallback if bDesc is empty.
	 */
	protected void gen_displaycode(CawReportSqlTable query, VdsJrDto jrDto) {
		query.addField(new SqlTableField("displayCode", String.class));
		String mydisplay = "";
		String mytemp = "";
		for (int i = 1; i <= query.size(); i++) {
			// mydisplay is reset for each row, so it holds at most one value and the "\n"
			// separator is never added.
			mydisplay = "";
			if (jrDto.isPrtBDesc()) {
				mytemp = query.getString(i, "bDesc");
				if (mytemp.isEmpty()) {
					mytemp = query.getString(i, "probDesc");
				}
				if (!mytemp.isEmpty()) {
					mydisplay += (mydisplay.isEmpty() ? "" : "\n") + mytemp;
				}
			}

			query.setString(i, "displayCode", mydisplay);
		
		}
	}
	
}
