package com.zaldator.erp.core.share.interfaces.local;

/**
  * In order to initiate ERP Parameter
  */
public interface ErpConfigurationLocal {
    /**
     * 该函数用于在项目启动时配置ERP系统的基本信息
     * 例如：当前系统有多少个后缀参数
     * 以及初始化完成后可创建的Menu Action
     */
    void initErpConfig();
}
