/*
 * Declares the local contract for report generation: loading source data, settings and balances,
 * building the body table, then storing, reading, deleting and reverting generated results and
 * their files. Methods pass data as SqlTable values, so a caller typically feeds tables returned
 * by one method into another, such as getBodyDataSrc or updateIafGenResult.
 */
package com.zaldator.erp.sggst.share.interfaces.local;

import com.alibaba.fastjson.JSONObject;
import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.FilterGroupDto;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IafGenLocal {
    public SqlTable getGstLoadData(Long beId, Long accId, Map<String,FilterGroupDto> moduleFilter, Date startDate, Date endDate, boolean isIncludeAll);

    public List<SqlTable> getTaxRepGenSetting(Long beId, Long accId, String reportType);

    /**
     * Takes both ids as String, unlike the Long ids used by the sibling getTaxRepGenSetting with
     * the same report type argument.
     */
    public List<SqlTable> getIafExpDataSrc(String beId, String accId, String reportType);

    public SqlTable getBodyDataSrc(SqlTable bodyLvTable, SqlTable dfTable, SqlTable fmtTable,SqlTable configTable, List<String> accBal_bodyLvKeys, Map<String,String> dfMap);

    public SqlTable getAccBal(Long taxRepGenId, Date genDate);

    public boolean updateIafGenResult(File genFile, Long taxRepGenId, Long beId, Long accId, Date startDate, Date endDate, String reportType, String period, SqlTable bodyTable);

    public SqlTable getIafGenResult(Long taxRepGenId, Long beId);

    public JSONObject getIafGenFile(Long iafResultId);

    /**
     * Interface methods are implicitly public, so this has the same visibility as the others
     * despite lacking the modifier.
     */
    boolean deleteIafGenResult(Long taxRepGenId);

    public boolean gstRevert(SqlTable recRecTable);

    public SqlTable getGstReturnData(Long beId, Long accId, Date startDate, Date endDate, SqlTable dataSrcTable);

    public SqlTable getRealizeRateDiff(Long beId, Long accId, Date startDate, Date endDate);

    public SqlTable chkRecIafGenStatus(SqlTable recRecTable);

    public boolean revertIafGenResult(Long iafGenResultId);
}
