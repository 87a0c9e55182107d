package com.zaldator.core.ejb.job;

import com.zaldator.core.share.data.SqlTable;
import com.zaldator.core.share.dto.CawJobDto;

import java.util.Date;

public class CawJobLib {

    public static void setDtoToTable(SqlTable arg0, int arg1, CawJobDto arg2) {
        throw new UnsupportedOperationException();
    }

    public static String genCronExpression(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static Date getNextTime(CawJobDto arg0, Object arg1) {
        throw new UnsupportedOperationException();
    }

    public static void deleteJob(Object arg0) {
        throw new UnsupportedOperationException();
    }

    public static void scheduleJob(CawJobDto arg0) {
        throw new UnsupportedOperationException();
    }
}
