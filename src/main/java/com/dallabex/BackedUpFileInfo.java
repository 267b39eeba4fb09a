package com.dallabex;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;

/**
 * A file already backed up, found by its size first. BackedUpFileInfoCursor reads the
 * package-private fields.
 */
@Entity
public class BackedUpFileInfo {
    @Id
    private long id;

    String filePath;
    @Index
    long fileSize;

    public BackedUpFileInfo(long id, String filePath, long fileSize) {
        this.id = id;
        this.filePath = filePath;
        this.fileSize = fileSize;
    }

    public BackedUpFileInfo(){};

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFilePath() {
        return filePath;
    }
}
