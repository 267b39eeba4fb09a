package com.dallabex;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * This device's ID and the connected PC's ID, kept as a single row. ConnectedInfoCursor reads the
 * package-private fields.
 */
@Entity
public class ConnectedInfo {
    @Id
    private long id;

    String androidID;
    String connectedPCID;

    public ConnectedInfo(long id, String androidID, String connectedPCID) {
        this.id = id;
        this.androidID = androidID;
        this.connectedPCID = connectedPCID;
    }

    public ConnectedInfo(){};

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAndroidID() {
        return androidID;
    }

    public String getConnectedPCID() {
        return connectedPCID;
    }

    public void setConnectedPCID(String connectedPCID) {
        this.connectedPCID = connectedPCID;
    }
}
