/*
 * Writes a ComputerInfo into the ObjectBox store through the native cursor, mapping each field to
 * its property id from ComputerInfo_. put sends the four strings in a first call, then the two
 * booleans and the id in a completing call. It then copies the assigned id back into the entity.
 * Factory creates one cursor for each transaction it is given.
 */
package com.dallabex;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * ObjectBox cursor that writes ComputerInfo rows, with the property ids of ComputerInfo_.
 */
public final class ComputerInfoCursor extends Cursor<ComputerInfo> {
    /**
     * Read once from ComputerInfo_ at class load; the ids below must match that model, or values
     * land in the wrong properties.
     */
    private static final ComputerInfo_.ComputerInfoIdGetter ID_GETTER = ComputerInfo_.__ID_GETTER;

    private final static int __ID_computerID = ComputerInfo_.computerID.id;
    private final static int __ID_computerName = ComputerInfo_.computerName.id;
    private final static int __ID_autoConnectAddressPort = ComputerInfo_.autoConnectAddressPort.id;
    private final static int __ID_backupAddressPort = ComputerInfo_.backupAddressPort.id;
    private final static int __ID_autoConnect = ComputerInfo_.autoConnect.id;
    private final static int __ID_autoTransfer = ComputerInfo_.autoTransfer.id;

    public ComputerInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ComputerInfo_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(ComputerInfo entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box, in two calls as AppLogInfoCursor does: the four strings first,
     * then the two flags with the id.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(ComputerInfo entity) {
        String computerID = entity.computerID;
        // A null string goes with property id 0 instead of its real id, so that slot is not
        // written as the property.
        int __id1 = computerID != null ? __ID_computerID : 0;
        String computerName = entity.computerName;
        int __id2 = computerName != null ? __ID_computerName : 0;
        String autoConnectAddressPort = entity.autoConnectAddressPort;
        int __id3 = autoConnectAddressPort != null ? __ID_autoConnectAddressPort : 0;
        String backupAddressPort = entity.backupAddressPort;
        int __id4 = backupAddressPort != null ? __ID_backupAddressPort : 0;

        // PUT_FLAG_FIRST opens a multi-part put; the record is finished only by the later call
        // flagged PUT_FLAG_COMPLETE.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, computerID, __id2, computerName, __id3, autoConnectAddressPort, __id4, backupAddressPort);

        // The string slots are empty here because the strings went in the first call. The booleans
        // travel as 1 or 0 in long slots, and every remaining slot has id 0. The entity's id goes
        // here, and 0 means a new record.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                0, null, 0, null, 0, null, 0, null,
                __ID_autoConnect, entity.autoConnect ? 1L : 0L, __ID_autoTransfer, entity.autoTransfer ? 1L : 0L,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // Writing the id back means a second put of the same object updates that record instead of
        // adding another.
        entity.setId(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<ComputerInfo> {
        @Override
        public Cursor<ComputerInfo> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ComputerInfoCursor(tx, cursor, boxStore);
        }
    }
}
