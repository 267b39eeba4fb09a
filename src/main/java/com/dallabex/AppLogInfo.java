/*
 * Defines the ObjectBox entity for one stored log entry. The five string fields are
 * package-visible so the cursor in the same package reads them directly when saving.
 */
package com.dallabex;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/***
 * App的日志类，在DB中存储日志，条目对象为此类的对象
 * 含时间、类名、func名、version、description等属性
 */
@Entity
public class AppLogInfo {
    /**
     * 0 means not yet stored; on put the cursor writes the assigned id back through setId.
     */
    @Id
    private long id;

    String className;
    String functionName;
    String description;
    String dateStr;
    String appVersion;
    public AppLogInfo(long id, String className, String functionName, String description,
                      String dateStr, String appVersion) {
        this.id = id;
        this.className = className;
        this.functionName = functionName;
        this.description = description;
        this.dateStr = dateStr;
        this.appVersion = appVersion;
    }

    /**
     * No-argument constructor available for the library to build objects when it reads entries.
     */
    public AppLogInfo(){};

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
