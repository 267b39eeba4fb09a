/*
 * Describes BackedUpFileInfo to ObjectBox: its names, entity ID, three properties, ID property, ID
 * getter and cursor factory. BackedUpFileInfoCursor reads its property IDs from here, and the
 * store gets this metadata through the EntityInfo getters.
 */
package com.dallabex;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class BackedUpFileInfo_ implements EntityInfo<BackedUpFileInfo> {
    public static final String __DB_NAME = "BackedUpFileInfo";

    public static final int __ENTITY_ID = 3;

    public static final String __ENTITY_NAME = "BackedUpFileInfo";

    public static final Class<BackedUpFileInfo> __ENTITY_CLASS = BackedUpFileInfo.class;

    public static final CursorFactory<BackedUpFileInfo> __CURSOR_FACTORY = new BackedUpFileInfoCursor.Factory();

    @Internal
    static final BackedUpFileInfoIdGetter __ID_GETTER = new BackedUpFileInfoIdGetter();

    /**
     * The arguments are ordinal 0, property ID 1, long type and name; true marks it as the ID
     * property.
     */
    public final static Property id = new Property(BackedUpFileInfo_.__INSTANCE, 0, 1, Long.TYPE, "id", true, "id");

    /**
     * Ordinal 1 with property ID 2; the cursor sends this ID for the path string.
     */
    public final static Property filePath = new Property(BackedUpFileInfo_.__INSTANCE, 1, 2, String.class, "filePath");

    /**
     * Ordinal 2 with property ID 3; the cursor sends this ID for the size value.
     */
    public final static Property fileSize = new Property(BackedUpFileInfo_.__INSTANCE, 2, 3, Long.TYPE, "fileSize");

    /**
     * Listed in ordinal order 0 to 2.
     */
    public final static Property[] __ALL_PROPERTIES = {
            id,
            filePath,
            fileSize
    };

    public final static Property __ID_PROPERTY = id;

    public final static BackedUpFileInfo_ __INSTANCE = new BackedUpFileInfo_();

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<BackedUpFileInfo> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<BackedUpFileInfo> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<BackedUpFileInfo> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class BackedUpFileInfoIdGetter implements IdGetter<BackedUpFileInfo> {
        @Override
        public long getId(BackedUpFileInfo object) {
            return object.getId();
        }
    }
}
