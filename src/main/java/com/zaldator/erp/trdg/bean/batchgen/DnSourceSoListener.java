/*
 * Lists outstanding sales-order lines as batch-generation rows for the dn module. On a "refresh"
 * action with the filter flag set, actionPerformed builds line fields plus header fields reached
 * through the search's .hId.multiso path. It adds an outstanding-quantity SQL condition to the
 * filter conditions, lets subclasses add fields and conditions, and runs the search.
 * appendSourceTable then replaces each result's quantities and location with outstanding figures
 * from the sales footer and stores the matched footer row as JSON. Each result then becomes a grid
 * row carrying its source order, lot and header values.
 */
package com.zaldator.erp.trdg.bean.batchgen;

import com.zaldator.CawContext;
import com.zaldator.UserDto;
import com.zaldator.bean.view.ViewController;
import com.zaldator.core.share.data.SqlClassType;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.data.SqlTableField;
import com.zaldator.core.share.lib.DateLib;
import com.zaldator.core.share.lib.ListLib;
import com.zaldator.core.share.lib.SqlTableLib;
import com.zaldator.core.share.meta.search.FormatCond;
import com.zaldator.core.share.meta.search.StLookupLib;
import com.zaldator.erp.core.bean.query.ErpQueryUtil;
import com.zaldator.erp.core.share.data.ITableStaticIndex;
import com.zaldator.erp.core.share.util.MacJSONUtil;
import com.zaldator.erp.core.share.util.MacUtil;
import com.zaldator.erp.trdg.bean.query.TradeQueryUtil;
import com.zaldator.web.ViewActionEvent;

import java.util.Arrays;
import java.util.List;

public class DnSourceSoListener  extends SourceSoListener{

	private static final long serialVersionUID = 1L;

	@Override
	public String getSupportModule() {
		return "dn";
	}

	@Override
	public void controllerInitialized(ViewController controller) {
		super.controllerInitialized(controller);
	}

	@Override
	public void actionPerformed(ViewActionEvent vae) {
		String command = vae.getActionCommand();

		if (this.getBeanModule().equals(this.getSupportModule())) {
			if(command.equals("refresh")){
				
				if(this.getFilter()){
			
					if(this.getShowTable() != null){
						// Header values are fetched by joining from each line's hId to its order
						// header; the same path strings read them back out of the result below.
						List<String> tempList = Arrays.asList( "hId", "proId", "bDesc", "lot", "qty", "unitId", "dualQty", "dualUnitId", "dDate"			
								, this.getStSearch() + ".hId.multiso.tDate"
								, this.getStSearch() + ".hId.multiso.doctypeId"
								, this.getStSearch() + ".hId.multiso.cusId"
								, this.getStSearch() + ".hId.multiso.curId"
								, this.getStSearch() + ".hId.multiso.staffId"
								, this.getStSearch() + ".hId.multiso.cnDeptId"
								, this.getStSearch() + ".hId.multiso.rate"
								, this.getStSearch() + ".hId.multiso.flowTypeId"
								, this.getStSearch() + ".hId.multiso.virDeptId"
								);
						
						List<String> fieldList = ListLib.newList();
						fieldList.addAll(tempList);
					
						List<FormatCond> conds = StLookupLib.filter2Cond(this.getFilterData());
						// Keeps only lines whose outstanding quantity is above zero, comparing
						// this dn document against source module "oldso" through alias a with
						// transaction id 0.
						conds.add(ErpQueryUtil.simpleCond(getOutStandingSql(this.getSupportModule(), "oldso", "a", this.getBeId(), 0L)));
						
						/* for subclass */
						this.addMoreField(fieldList);
						this.addMoreCond(conds);
						// The grid needs this column before the copy loop, so the JSON string
						// appendSourceTable puts on each result row carries across by field name.
						this.getShowTable().addField( new SqlTableField("sourceTableDataStr", String.class));
						SqlTable myTable = ErpQueryUtil.searchWsData(this.getBeId(), this.getStSearch(), fieldList, conds);
						if(myTable != null && myTable.size() > 0){
							// Must run before rows are copied, since the copy picks up the qty,
							// dualQty and locId values it replaces.
							this.appendSourceTable(myTable);

							for(int rec = 1 ; rec <= myTable.size(); rec++){
								int i =this.getShowTable().addRow();
								for(String fieldName : this.getShowTable().getFieldsName()){
									SqlClassType classType = this.getShowTable().getField(fieldName).getClassType();
									if(classType.equals(SqlClassType.Date) || classType.equals(SqlClassType.DateTime)){
										this.getShowTable().setValue(i, fieldName, DateLib.getEmptyTime());
									}
								}
								
								for(String fieldName : myTable.getFieldsName()){
									if( this.getShowTable().isFieldExist(fieldName) ) 
										this.getShowTable().setValue(i, fieldName, myTable.getValue(rec, fieldName));
								}
							
								this.getShowTable().setValue(i, "sourceType", this.getName());
								// Each row points back to its order header id and lot, which
								// together with proId form the key used to match outstanding
								// figures.
								this.getShowTable().setValue(i, "sourceId", myTable.getLong(rec, "hId"));
								this.getShowTable().setValue(i, "sourceLot", myTable.getValue(rec, "lot"));
								// Header values go to plain grid columns unconditionally, and
								// below to source-prefixed columns only when the grid defines
								// them.
								this.getShowTable().setValue(i, "doctypeId", myTable.getLong(rec, this.getStSearch() + ".hId.multiso.doctypeId"));
								this.getShowTable().setValue(i, "tranDate", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.tDate"));
								this.getShowTable().setValue(i, "staffId", myTable.getLong(rec, this.getStSearch() + ".hId.multiso.staffId"));
								this.getShowTable().setValue(i, "cnDeptId", myTable.getLong(rec, this.getStSearch() + ".hId.multiso.cnDeptId"));
								
								this.getShowTable().setValue(i, "cusId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.cusId"));
								this.getShowTable().setValue(i, "curId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.curId"));
								this.getShowTable().setValue(i, "rate", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.rate"));
								this.getShowTable().setValue(i, "flowTypeId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.flowTypeId"));
								
								if( this.getShowTable().isFieldExist("virDeptId") ) {
									this.getShowTable().setValue(i, "virDeptId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.virDeptId"));
								}
								
								if( this.getShowTable().isFieldExist("sourceDate") ) {
									this.getShowTable().setValue(i, "sourceDate", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.tDate"));
								}
								
								if( this.getShowTable().isFieldExist("sourceCusId") ) {
									this.getShowTable().setValue(i, "sourceCusId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.cusId"));
								}
								
								if( this.getShowTable().isFieldExist("sourceFlowTypeId") ) {
									this.getShowTable().setValue(i, "sourceFlowTypeId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.flowTypeId"));
								}
								
								if( this.getShowTable().isFieldExist("sourceCurId") ) {
									this.getShowTable().setValue(i, "sourceCurId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.curId"));
								}
								
								if( this.getShowTable().isFieldExist("sourceRate") ) {
									this.getShowTable().setValue(i, "sourceRate", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.rate"));
								}
								
								if( this.getShowTable().isFieldExist("sourceDoctypeId") ) {
									this.getShowTable().setValue(i, "sourceDoctypeId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.doctypeId"));
								}
								
								if( this.getShowTable().isFieldExist("sourceStaffId") ) {
									this.getShowTable().setValue(i, "sourceStaffId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.staffId"));
								}
								
								if( this.getShowTable().isFieldExist("sourceCnDeptId") ) {
									this.getShowTable().setValue(i, "sourceCnDeptId", myTable.getValue(rec, this.getStSearch() + ".hId.multiso.cnDeptId"));
								}
								
								MacUtil.genSubFooterkey(i, this.getShowTable());
							}
						}
					}	
		
				} 
			} else if(command.equals("langChanged")){
				
				this.resetSearchFields();
			}
		}
	}

	public List<String> getKeyFieldList(List<String> keyFieldList) {
		return null;
	}


	/**
	 * Builds the predicate by concatenation: with module dn, sourceModule oldso, alias a, beId 7
	 * and tranId 0 it yields calc_outstand(7, 'dn', 0, 'oldso', a.hId, a.proId, a.lot) > 0.
	 */
	public String getOutStandingSql(String module, String sourceModule, String keyLookupType, Long beId, Long tranId){
		return "calc_outstand(" + beId + ", '" + module + "', " + tranId + ", '" + sourceModule + "', " + keyLookupType + ".hId, " + keyLookupType  + ".proId, " 
				+ keyLookupType + ".lot) > 0";
	}
	
	@Override
	public void appendSourceTable(SqlTable myTable){
		// Both columns go on the search result itself, so matched rows can take the footer's
		// location and the JSON copy.
		myTable.addField( new SqlTableField("locId", Long.class));
		long beId = this.getBeId(), uId = 0L;
		UserDto user = CawContext.getUser();
		// Without a logged-in user the footer query runs with user id 0.
		if(user != null) uId = user.getUid();
	    myTable.addField( new SqlTableField("sourceTableDataStr", String.class));

		// The result's hId lines up with the footer's orderId; both arrays must list their fields
		// in the same order for the index keys to match.
		final String[] keyFields = {"hId", "proId", "lot"};
		final String[] refKeyFields = {"orderId", "proId", "lot"};
		
		List<SqlTable> myTables = TradeQueryUtil.getSalesFooter( beId, uId
				, this.getStSearch(), myTable, 0L, 0L, "9999-12-31",
				0L , this.getSupportModule(), 0, 0);
		
		if(myTables != null){
			// Only the first table returned by getSalesFooter is used.
			SqlTable sourceProTable = myTables.get(0);
			if(sourceProTable != null && sourceProTable.size() > 0){
				ITableStaticIndex sourceProIndex = MacUtil.getStaticIndex( sourceProTable, refKeyFields);
				for(int rec = 1 ; rec <= myTable.size(); rec++){
					int index = sourceProIndex.seek( MacUtil.getIndexStr(myTable, rec, keyFields));
					// A positive seek result is the matching footer row; unmatched rows keep the
					// searched qty and dualQty and leave locId and sourceTableDataStr as added.
					if(index > 0){
						myTable.setValue(rec, "qty", sourceProTable.getValue(index, "outQty"));
						myTable.setValue(rec, "dualQty", sourceProTable.getValue(index, "outDualQty"));
						myTable.setValue(rec, "locId", sourceProTable.getValue(index, "locId"));
						myTable.setValue(rec, "sourceTableDataStr", MacJSONUtil.objectToJson(SqlTableLib.copyRow(index, sourceProTable)));						
				
					}
				}
			}
		}
	}
}
