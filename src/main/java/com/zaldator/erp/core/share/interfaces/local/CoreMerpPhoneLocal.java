package com.zaldator.erp.core.share.interfaces.local;

import com.alibaba.fastjson.JSONObject;

/**
 * Mobile data service. beList holds BE codes, not ids. paging is "page,size", for example "1,15".
 */
public interface CoreMerpPhoneLocal {

    /**
     * 3.1.	getModuleSetting
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param tranType  模板类型
     * @param deciOnly  是否需要小数点？
     */
    JSONObject getModuleSetting(String beList, String tranType, boolean deciOnly);

    /**
     * 4.1.	getCusList
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param keyword  Customer code or Customer Name
     * @param paging  当前页数, 页尺寸, 例子  “1,15”
     * @param sorting  FieldName “+” Sort “+” FieldName
     * @param tranType  模板类型
     */
    JSONObject getCusList (String beList, String keyword, String paging, String sorting, String tranType);

    /**
     * 4.2 getCusInfo
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param cusId  Customer Id
     * @param tranType  模板类型
     */
    JSONObject getCusInfo(String beList, long cusId, String tranType);

    /**
     * 5.1 getVenList
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param keyword  Customer code or Customer Name
     * @param paging  当前页数, 页尺寸, 例子  “1,15”
     * @param sorting  FieldName “+” Sort “+” FieldName
     * @param tranType  模板类型
     */
    JSONObject getVenList(String beList, String keyword, String paging, String sorting, String tranType);

    /**
     * 5.2 getVenInfo
     * Http Method: [GET]
     *
     * @param beList  加入管理的企业编号(becode)
     * @param venId     Vendor Id
     * @param tranType  模板类型
     */
    JSONObject getVenInfo(String beList, long venId, String tranType);

    /**
     * 4.7 addCusContact
     * Http Method: [POST]
     *
     * @param beId  客户所属企业编号
     * @param cusId  客户档案ID
     * @param jsonContact  需要添加客户的名字{"code","name","address1","2","3","4","etntitle","title","custpre":"Mr.","phone","fax","email"}
     */
    JSONObject addCusContact(long beId, long cusId, String jsonContact);
}
