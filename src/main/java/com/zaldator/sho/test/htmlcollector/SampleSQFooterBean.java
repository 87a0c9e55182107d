/*
 * Holds one row of a quotation's item table, located by the class-level CSS selector. Each field
 * takes its value from the column whose label matches its @HCName. Test1 hands this class to
 * ParserUtil.parseFooter_for_standard_table_element. Its processor then fills item, makerCode and
 * model from the second cell's text. The qty column passes through QtyConvertor, and proCode
 * carries lookup settings for a product search.
 */
package com.zaldator.sho.test.htmlcollector;

import com.zaldator.erp.sho.share.sqltable.convertor.annotation.SCLookupInfo;
import com.zaldator.htmlcollector.annotation.HCColumnInfo;
import com.zaldator.htmlcollector.annotation.HCConvertor;
import com.zaldator.htmlcollector.annotation.HCCssSelector;
import com.zaldator.htmlcollector.annotation.HCName;
import com.zaldator.htmlcollector.dto.AbstractParsableBean;

/**
 * The selector walks from the element with id quotForm to the table in the third row of a nested
 * layout. Any change in the page's table nesting stops the selector from matching.
 */
@HCCssSelector("#quotForm > table > tbody > tr:nth-child(3) > td:nth-child(2) > table > tbody >"
    + " tr > td > table > tbody > tr:nth-child(3) > td > table")
public class SampleSQFooterBean extends AbstractParsableBean{

  /**
   * Only itemNo and qty carry an HCColumnInfo order, with the values 1 and 3.
   */
  @HCName("No.")
  @HCColumnInfo(order = 1)
  private int itemNo;

  @HCName("Items")
  private String items;

  /**
   * Test1's processor sets this field from the text before " Maker: ", or from the whole trimmed
   * cell text when that marker is absent.
   */
  @HCName("Item")
  private String item;

  @HCName("CustomerItem")
  private String customerItem;

  /**
   * QtyConvertor keeps only the leading digits of the cell text and checks that the target type is
   * this class.
   */
  @HCName("Qty.")
  @HCColumnInfo(order = 3)
  @HCConvertor(QtyConvertor.class)
  private String qty;

  @HCName("Unit")
  private String unit;

  /**
   * Test1's processor sets makerCode and model by splitting the cell text at " Maker: " and "
   * Model: ".
   */
  @HCName("Maker")
  private String makerCode;

  @HCName("Model")
  private String model;

  /**
   * The lookup annotation names field proId, search type trdgpro and module pro as they stand.
   */
  @HCName("Product")
  @SCLookupInfo(field="proId", searchType = "trdgpro", module = "pro")
  private String proCode;

  /**
   * This field shares the label "Unit" with the unit field above.
   */
  @HCName("Unit")
  private Long unitId;


  public int getItemNo() {
    return itemNo;
  }

  public void setItemNo(int itemNo) {
    this.itemNo = itemNo;
  }

  public String getItems() {
    return items;
  }

  public void setItems(String items) {
    this.items = items;
  }

  public String getCustomerItem() {
    return customerItem;
  }

  public void setCustomerItem(String customerItem) {
    this.customerItem = customerItem;
  }

  public String getItem() {
    return item;
  }

  public void setItem(String item) {
    this.item = item;
  }

  public String getQty() {
    return qty;
  }

  public void setQty(String qty) {
    this.qty = qty;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String unit) {
    this.unit = unit;
  }

  public String getMakerCode() {
    return makerCode;
  }

  public void setMakerCode(String makerCode) {
    this.makerCode = makerCode;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getProCode() {
    return proCode;
  }

  public void setProCode(String proCode) {
    this.proCode = proCode;
  }

  public Long getUnitId() {
    return unitId;
  }

  public void setUnitId(Long unitId) {
    this.unitId = unitId;
  }

  @Override
  public String toString() {
    return "FleetShipSQFooterBean [itemNo=" + itemNo + ", items=" + items + ", item=" + item
        + ", customerItem=" + customerItem + ", qty=" + qty + ", unit=" + unit + ", makerCode="
        + makerCode + ", model=" + model + ", proCode=" + proCode + ", unitId=" + unitId + "]";
  }


}
