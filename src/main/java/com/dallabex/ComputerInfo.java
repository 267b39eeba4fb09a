/*
 * Holds one paired PC's record for ObjectBox: its name, two "address:port" strings and two on/off
 * settings. An id of 0 marks a record not yet stored. ComputerInfoCursor.put writes the id it gets
 * back through setId.
 */
package com.dallabex;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

/**
 * A paired PC, looked up by computerID. ComputerInfoCursor reads the package-private fields.
 */
@Entity
public class ComputerInfo {
    /**
     * Assigned by the store on put; a record whose id is still 0 is inserted as new.
     */
    @Id
    private long id;

    /**
     * Has no setter, so after construction only code in this package can change it.
     */
    String computerID;
    String computerName;
    /**
     * Two separate endpoints. In the tests' pairing, the auto-connect one carries the heartbeat
     * port and the backup one carries the backup port.
     */
    String autoConnectAddressPort;
    String backupAddressPort;
    boolean autoConnect;
    boolean autoTransfer;

    public ComputerInfo(long id, String computerID, String computerName, String autoConnectAddressPort,
                        String backupAddressPort, boolean autoConnect, boolean autoTransfer) {
        this.id = id;
        this.computerID = computerID;
        this.computerName = computerName;
        this.autoConnectAddressPort = autoConnectAddressPort;
        this.backupAddressPort = backupAddressPort;
        this.autoConnect = autoConnect;
        this.autoTransfer = autoTransfer;
    }

    /**
     * No-argument constructor for ObjectBox to build objects when it reads them.
     */
    public ComputerInfo(){};

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getAutoConnectAddressPort() {
        return autoConnectAddressPort;
    }

    public void setAutoConnectAddressPort(String autoConnectAddressPort) {
        this.autoConnectAddressPort = autoConnectAddressPort;
    }

    public String getBackupAddressPort() {
        return backupAddressPort;
    }

    public void setBackupAddressPort(String backupAddressPort) {
        this.backupAddressPort = backupAddressPort;
    }

    public boolean getAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public boolean getAutoTransfer() {
        return autoTransfer;
    }

    public void setAutoTransfer(boolean autoTransfer) {
        this.autoTransfer = autoTransfer;
    }
}
