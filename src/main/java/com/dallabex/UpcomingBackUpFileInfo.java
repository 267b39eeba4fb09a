/*
 * ObjectBox entity for one file of the running backup: its path, its size, and whether it has been
 * backed up yet.
 */
package com.dallabex;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A file listed for the running backup. UpcomingBackUpFileInfoCursor reads the package-private
 * fields.
 */
@Entity
public class UpcomingBackUpFileInfo {
    @Id
    private long id;

    String filePath;
    long fileSize;
    /**
     * Set by the constructor; setBackedState is the only way to change it afterwards.
     */
    boolean backedState;

    public UpcomingBackUpFileInfo(long id, String filePath, long fileSize, boolean backedState) {
        this.id = id;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.backedState = backedState;
    }

    public UpcomingBackUpFileInfo(){};

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public boolean isBackedState() {
        return backedState;
    }

    public void setBackedState(boolean backedState) {
        this.backedState = backedState;
    }
}
