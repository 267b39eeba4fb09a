/*
 * Writes ConnectedInfo objects into the ObjectBox store through a native cursor that works inside
 * a transaction. ConnectedInfo_ supplies the property ids and the id getter, and its Factory is
 * how the store creates one of these cursors. put reads both string fields and hands them to the
 * native collect call, then copies the id the store returns back onto the object.
 */
package com.dallabex;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * CURSOR class, to insert new entities.
 * Operations using a cursor are always done within a transaction.
 */
@SuppressWarnings("unused")
public final class ConnectedInfoCursor extends Cursor<ConnectedInfo> {

    private static final ConnectedInfo_.ConnectedInfoIdGetter ID_GETTER = ConnectedInfo_.__ID_GETTER;

    private final static int __ID_androidID = ConnectedInfo_.androidID.id;
    private final static int __ID_connectedPCID = ConnectedInfo_.connectedPCID.id;

    public ConnectedInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ConnectedInfo_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(ConnectedInfo entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(ConnectedInfo entity) {
        String androidID = entity.androidID;
        // A property id of 0 leaves that slot unused, so a null androidID is simply not written;
        // the same holds for connectedPCID below.
        int __id2 = androidID != null ? __ID_androidID : 0;
        String connectedPCID = entity.connectedPCID;
        int __id3 = connectedPCID != null ? __ID_connectedPCID : 0;

        // An entity id of 0 asks the store to assign a new id; the trailing zeros and nulls fill
        // the slots this entity does not use.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id2, androidID, __id3, connectedPCID,
                0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,0,0, 0);

        entity.setId(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<ConnectedInfo> {
        @Override
        public Cursor<ConnectedInfo> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ConnectedInfoCursor(tx, cursor, boxStore);
        }
    }
}
