/*
 * Writes BackedUpFileInfo objects into an ObjectBox store. put passes the file path and size to
 * one native collect call, using the property IDs read from BackedUpFileInfo_, then stores the
 * returned ID on the object. Factory is how the store creates this cursor for a transaction.
 */
package com.dallabex;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class BackedUpFileInfoCursor extends Cursor<BackedUpFileInfo> {
    private static final BackedUpFileInfo_.BackedUpFileInfoIdGetter ID_GETTER = BackedUpFileInfo_.__ID_GETTER;

    private static final int __ID_filePath = BackedUpFileInfo_.filePath.id;
    private static final int __ID_fileSize = BackedUpFileInfo_.fileSize.id;


    public BackedUpFileInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, BackedUpFileInfo_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(BackedUpFileInfo entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(BackedUpFileInfo entity) {
        String filePath = entity.filePath;
        // A null path gets property ID 0, so its string slot is skipped rather than written.
        int __id1 = filePath != null ? __ID_filePath : 0;

        // Fills one string slot with the path and one long slot with fileSize; all other slots are
        // zero or null. The flags mark this single call as both the first and the complete part of
        // the put.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_FIRST | PUT_FLAG_COMPLETE, __id1, filePath, 0, null, 0, null, 0, null, __ID_fileSize, entity.fileSize, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The ID returned by the store is written back, so a new object learns the ID it was
        // given.
        entity.setId(__assignedId);
        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<BackedUpFileInfo> {
        @Override
        public Cursor<BackedUpFileInfo> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new BackedUpFileInfoCursor(tx, cursor, boxStore);
        }
    }
}
