/*
 * Writes AppLogInfo objects into the native ObjectBox store. put passes each field with its
 * property id in two collect calls, then copies the assigned id back into the entity. AppLogInfo_
 * hands out Factory as the cursor factory, so AppLogInfo boxes obtain their cursors through it.
 */
package com.dallabex;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

// Generated code. Do not modify.
public final class AppLogInfoCursor extends Cursor<AppLogInfo> {
    private static final AppLogInfo_.AppLogInfoIdGetter ID_GETTER = AppLogInfo_.__ID_GETTER;

    /**
     * Property ids are read once from AppLogInfo_, which gives the numbers 2 to 6 for these
     * fields.
     */
    private final static int __ID_className = AppLogInfo_.className.id;
    private final static int __ID_functionName = AppLogInfo_.functionName.id;
    private final static int __ID_description = AppLogInfo_.description.id;
    private final static int __ID_dateStr = AppLogInfo_.dateStr.id;
    private final static int __ID_appVersion = AppLogInfo_.appVersion.id;

    public AppLogInfoCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, AppLogInfo_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(AppLogInfo entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public final long put(AppLogInfo entity) {
        String className = entity.className;
        // A null string is passed with property id 0 instead of its own id; the same pattern
        // applies to every string field.
        int __id1 = className != null ? __ID_className : 0;
        String functionName = entity.functionName;
        int __id2 = functionName != null ? __ID_functionName : 0;
        String description = entity.description;
        int __id3 = description != null ? __ID_description : 0;
        String dateStr = entity.dateStr;
        int __id4 = dateStr != null ? __ID_dateStr : 0;

        // The first call, flagged PUT_FLAG_FIRST, carries four strings. The second call, flagged
        // PUT_FLAG_COMPLETE, carries the last string and the entity id and finishes the put; its
        // zero and null slots are unused.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, className, __id2, functionName, __id3, description, __id4, dateStr);

        String appVersion = entity.appVersion;
        int __id5 = appVersion != null ? __ID_appVersion : 0;

        // An entity id of 0 yields a newly assigned id. Storing it with setId means a second put
        // of the same object updates the row instead of inserting another.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id5, appVersion, 0, null, 0, null, 0, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        entity.setId(__assignedId);
        return __assignedId;
    }

    /**
     * Builds one cursor per request, bound to the given transaction and native handle.
     */
    @Internal
    static final class Factory implements CursorFactory<AppLogInfo> {
        @Override
        public Cursor<AppLogInfo> createCursor(Transaction tx, long cursorHandle, BoxStore boxStoreForEntities) {
            return new AppLogInfoCursor(tx, cursorHandle, boxStoreForEntities);
        }
    }
}
