package com.zaldator.erp.prq.bean.view;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;
import com.zaldator.erp.core.bean.view.IMacViewBeanHelper;
import com.zaldator.web.config.FilterFieldData;

import java.io.Serializable;

/**
 * The Interface IMRPViewBeanHelper.
 *
 */
public interface IMRPViewBeanHelper extends IMacViewBeanHelper, Serializable {

  /**
   * Gets the be id.
   *
   * @return the be id
   */
  long getBeId();


  /**
   * Gets the mrp pro table.
   *
   * @return the mrp pro table
   */
  SqlTable getMrpProTable();

  /**
   * Gets the mrp demand qty table.
   *
   * @return the mrp demand qty table
   */
  SqlTable getMrpDemandQtyTable();


  /**
   * Gets the temp demand qty table.
   *
   * @return the temp demand qty table
   */
  SqlTable getTempDemandQtyTable();

  /**
   * Gets the mrp supply qty table.
   *
   * @return the mrp supply qty table
   */
  SqlTable getMrpSupplyQtyTable();

  /**
   * Gets the mrp shortage qty table.
   *
   * @return the mrp shortage qty table
   */
  SqlTable getMrpShortageQtyTable();

  /**
   * Gets the mrp demand source table.
   *
   * @return the mrp demand source table
   */
  SqlTable getMrpDemandSourceTable();

  /**
   * Gets the mrp supply source table.
   *
   * @return the mrp supply source table
   */
  SqlTable getMrpSupplySourceTable();

  /**
   * Gets the mrp priority table.
   *
   * @return the mrp priority table
   */
  SqlTable getMrpPriorityTable();

  /**
   * Gets the mrp demand ETD adj table.
   *
   * @return the mrp demand ETD adj table
   */
  SqlTable getMrpDemandETDAdjTable();

  /**
   * Gets the mrp demand qty adj table.
   *
   * @return the mrp demand qty adj table
   */
  SqlTable getMrpDemandQtyAdjTable();

  /**
   * Table backing the MRP transaction filter; it pairs with getMrpTranFilterData and
   * setMrpTranFilterFields like the other filter groups.
   */
  SqlTable getMrpTranFilterTable();


  /**
   * Filter groups for each MRP view. Each one except the product filter has a matching setter for
   * its data and for its field definitions.
   */
  FilterGroupDto getProFilterData();

  FilterGroupDto getMrpDemandFilterData();

  FilterGroupDto getMrpSupplyFilterData();

  FilterGroupDto getMrpPriorityFilterData();

  FilterGroupDto getMrpETDAdjFilterData();

  FilterGroupDto getMrpQtyAdjFilterData();

  FilterGroupDto getMrpTranFilterData();


  /**
   * Sets the mrp demand filter data.
   *
   * @param filterData the new mrp demand filter data
   */
  void setMrpDemandFilterData(final FilterGroupDto filterData);

  /**
   * Sets the mrp demand filter fields.
   *
   * @param fields the new mrp demand filter fields
   */
  void setMrpDemandFilterFields(final FilterFieldData fields);

  /**
   * Sets the mrp supply filter data.
   *
   * @param filterData the new mrp supply filter data
   */
  void setMrpSupplyFilterData(final FilterGroupDto filterData);

  /**
   * Sets the mrp supply filter fields.
   *
   * @param fields the new mrp supply filter fields
   */
  void setMrpSupplyFilterFields(final FilterFieldData fields);

  /**
   * Sets the mrp priority filter data.
   *
   * @param filterData the new mrp priority filter data
   */
  void setMrpPriorityFilterData(final FilterGroupDto filterData);

  /**
   * Sets the mrp priority filter fields.
   *
   * @param fields the new mrp priority filter fields
   */
  void setMrpPriorityFilterFields(final FilterFieldData fields);

  /**
   * Sets the mrp qty adj filter data.
   *
   * @param filterData the new mrp qty adj filter data
   */
  void setMrpQtyAdjFilterData(final FilterGroupDto filterData);

  /**
   * Sets the mrp qty adj filter fields.
   *
   * @param fields the new mrp qty adj filter fields
   */
  void setMrpQtyAdjFilterFields(final FilterFieldData fields);

  /**
   * Sets the mrp etd adj filter data.
   *
   * @param filterData the new mrp etd adj filter data
   */
  void setMrpETDAdjFilterData(final FilterGroupDto filterData);

  /**
   * Sets the mrp etd adj filter fields.
   *
   * @param fields the new mrp etd adj filter fields
   */
  void setMrpETDAdjFilterFields(final FilterFieldData fields);

  /**
   * Sets the mrp tran filter fields.
   *
   * @param fields the new mrp tran filter fields
   */
  void setMrpTranFilterFields(final FilterFieldData fields);

  /**
   * Sets the mrp tran filter data.
   *
   * @param filterData the new mrp tran filter data
   */
  void setMrpTranFilterData(final FilterGroupDto filterData);
}
