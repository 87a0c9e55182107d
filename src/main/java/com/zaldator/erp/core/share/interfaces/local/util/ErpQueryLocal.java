package com.zaldator.erp.core.share.interfaces.local.util;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.meta.search.FormatCond;

import java.util.List;

/**
 * 将前端无法通过通用的SearchFilterCell实现的数据查询事项封装到此处
 * 例如:在选取可用公司时, 需要取得所有登录公司的下级公司, 此时需要额外的查询语句进行数据的获取
 */
public interface ErpQueryLocal {
    /**
     * 验证某个公司是否可保存数据
     * @param beId 需要验证的公司id
     * @return 可用返回 YES/NO:true ; 否则返回 YES/NO: false
     */
    SqlTable check_be_status(Long beId);

    /**
     * 验证某个仓位是否可以移入
     * @param locId 仓位id
     * @return 可用返回 YES/NO:true ; 否则返回 YES/NO: false
     */
    SqlTable check_loc_status(Long locId);

    /**
     * 验证某个仓位类型是否可保存
     * @param locTypeId 仓位类型id
     * @return
     */
    SqlTable check_loctype_status(Long locTypeId);

    /**
     * 验证单据类型
     * @param docTypeId
     * @return
     */
    SqlTable check_doctype_status(long docTypeId);

    /**
     * 验证java数据库函数拿汇率的方法
     * @param beId
     * @param currencyId1
     * @param currencyId2
     * @param tranDate
     * @return
     */
    SqlTable getRate(long beId, long currencyId1, long currencyId2, String tranDate);

    /**
     * 获取上传多货币的汇率
     * @param beId
     * @param tranType
     * @param rateDate
     * @param origCyId
     * @return
     */
    SqlTable getRateMulti(long beId, String tranType, long rateDate, String origCyId);

    /**
     * 搜索符合条件的预付款
     *
     * @param uId user ID
     * @param fromBeId From Business entity ID
     * @param toBeId To business entity ID
     * @param relatedToBpCode CustomerCode
     * @param relatedToBpCurrency oCurrency
     * @param toDate toData
     * @param showAll Show all offset entries (Yes/No)
     * @param docNo
     * @param showOffset show the offset of the cnRV and arRv
     * @param cond
     * @return 符合条件的可用预付款
     */
    List<SqlTable> getDepositReceipt(long uId, long fromBeId, String toBeId, long relatedToBpCode, long relatedToBpCurrency, String toDate,
                                     String showAll, String docNo, boolean showOffset, String cond);

    /**
     * 存记录保存时的Check和选取OrigDocNo时用的是同一个
     * @param uId user ID
     * @param fromBeId From Business entity ID
     * @param toBeId To business entity ID
     * @param relatedToBpCode CustomerCode
     * @param relatedToBpCurrency relatedToBpCurrency
     * @param toDate toData
     * @param showAll Show all offset entries (Yes/No)
     * @param showOffset show the offset of the cnRV and arRv
     * @return
     */
    List<SqlTable> getDepositLeft(long uId, long fromBeId, String toBeId, long relatedToBpCode, long relatedToBpCurrency, String toDate,
                                  String showAll, boolean showOffset);


    /**
     * 获取客户分组代码
     * @param bpId 客户Id, 可以是BP或者是BPGroup
     * @param orgDate 日期
     * @param levelNum 层数
     * @return 结果SqlTable
     */
    SqlTable get_group_cli(String bpId, long orgDate, int levelNum);

    /**
     * 可参考erp_check_doc_use, 详情如下:
     * 1. 传入table名字和元素Id, 搜索所有可能包含此数据的表达, 判断是否有此数据, 如果使用, 返回Message
     * 2. 排除传入的searchId, 一般为当前传入的[tableName]元素
     *
     * @param name 需要验证的table名字
     * @param checkId 其他'़[可能]包含此数据的Table name and column name
     * @param searchId table元素
     * @return
     */
    SqlTable check_fk_data(long name, String checkId, String searchId);

    /**
     * 检查一个要删除的企业来判断构建版本是否有使用系统
     * @param tableName 需要判断的Table Name
     * @param searchId Business Entity的id
     */
    SqlTable checkChildCompanyUse(String tableName, String searchId);

    /**
     * 会将子公司的Bonus Setting复制到子公司里去;
     * 会删除所有设定, 包括A, B表，再重复整个BonA表的流程
     * 如果需要做增量, 修改的需求, 只能判断后额外修改; 用此Function, 会常常污染数据
     * @param beId 本部公司ID
     * @param beQuery 需要包含小数的集团或者是公司id
     */
    void bsFlowCopySetting(long beId, String beQuery);

    /**
     * 判断该流程是否有被使用
     * @param id Flow Setting ID
     * @return Flow已用, 返回true
     */
    boolean chkFLowRefUsed(Long id);


    /**
     * 该函数用来判断该公司下
     * FCCT是否重复
     * 如果重复, 返回被重复的账号
     *
     * 用于错误提示消息
     * @param beId 被检测分公司ID
     * @param boAccId 本部公司的账号ID
     * @return 被检测公司账户是否需要替换Chart of account, 不需要返回参数为 message = "null"
     */
    String chkChaccReplaceNeed(long beId, long boAccId);

    /**
     * 该函数用来部分复制一个module的chacct
     * 重复这个模块的子公司流程性设置
     * 不会复制, 需要存在更多的小数点后, 才能填写的字段
     *
     * @param fromBeId 本部公司的Id
     */
    void reInitBsFlowSetting(long fromBeId);

    /**
     * 标签数据转换
     * @param moduleName
     * @param gridCond
     * @param varLevel
     * @return
     */
    List<SqlTable> get_label_data(String moduleName, List<FormatCond> gridCond, List<String> varLevel);
}
