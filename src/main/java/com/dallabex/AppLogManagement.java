/*
 * Saves log entries as AppLogInfo records in the application's ObjectBox store and reads them all
 * back.
 */
package com.dallabex;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.Date;
import java.util.List;

/**
 * 文件名称：AppLogManagement
 * 主要功能：执行数据库日志相关操作
 */

public class AppLogManagement {
    /**
     * Every entry saved by logInfo carries this fixed value.
     */
    static private String appVersion = "1.0.0";

    public static void logInfo(DallaBexApp myApp, String className, String functionName, String description) {
        BoxStore boxStore = myApp.getBoxStore();
        Box<AppLogInfo> appLogInfoBox = boxStore.boxFor(AppLogInfo.class);

        Date date = new Date();
        // %tF gives only year-month-day with no time, so all entries from one day share the same
        // dateStr.
        String dateStr = String.format("%tF", date);
        AppLogInfo appLogInformation = new AppLogInfo(0, className, functionName, description,
                dateStr, appVersion);

        // Id 0 means each call inserts a new record; identical messages are never merged.
        appLogInfoBox.put(appLogInformation);
    }


    public static List<AppLogInfo> getAllLogInfo(DallaBexApp myApp) {
        BoxStore boxStore = myApp.getBoxStore();
        Box<AppLogInfo> appLogInfoBox = boxStore.boxFor(AppLogInfo.class);

        // Loads every stored entry at once, with no filter or limit.
        List<AppLogInfo> logInfoList = appLogInfoBox.getAll();
        return logInfoList;
    }

}
