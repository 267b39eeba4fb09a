/*
 * Static metadata that ObjectBox uses to map UpcomingBackUpFileInfo: entity name and id, the four
 * properties with their types, the id property, an id getter and the cursor factory. Each
 * interface method returns one of these constants. The singleton __INSTANCE is what the properties
 * and the cursor reference as their entity.
 */
package com.dallabex;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "UpcomingBackUpFileInfo". Can be used for QueryBuilder and for referencing DB names.
 */
public final class UpcomingBackUpFileInfo_ implements EntityInfo<UpcomingBackUpFileInfo> {

    public static final String __DB_NAME = "UpcomingBackUpFileInfo";

    public static final int __ENTITY_ID = 4;

    public static final String __ENTITY_NAME = "UpcomingBackUpFileInfo";

    public static final Class<UpcomingBackUpFileInfo> __ENTITY_CLASS = UpcomingBackUpFileInfo.class;

    /**
     * Hands out an UpcomingBackUpFileInfoCursor whenever a transaction needs a cursor for this
     * entity.
     */
    public static final CursorFactory<UpcomingBackUpFileInfo> __CURSOR_FACTORY = new UpcomingBackUpFileInfoCursor.Factory();

    @Internal
    static final UpcomingBackUpFileInfoIdGetter __ID_GETTER = new UpcomingBackUpFileInfoIdGetter();

    /**
     * After the entity come ordinal, property id, type and name; true marks this as the id
     * property, and its database name follows.
     */
    public final static Property id = new Property(UpcomingBackUpFileInfo_.__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property filePath = new Property(UpcomingBackUpFileInfo_.__INSTANCE, 1, 2, String.class, "filePath");

    public final static Property fileSize = new Property(UpcomingBackUpFileInfo_.__INSTANCE, 2, 3, long.class, "fileSize");

    public final static Property backedState = new Property(UpcomingBackUpFileInfo_.__INSTANCE, 3, 4, boolean.class, "backedState");

    /**
     * Listed in the same order as the ordinals 0 to 3 given above.
     */
    public final static Property[] __ALL_PROPERTIES = {
        id,
        filePath,
        fileSize,
        backedState
    };

    public final static Property __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<UpcomingBackUpFileInfo> getEntityClass() {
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
    public IdGetter<UpcomingBackUpFileInfo> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<UpcomingBackUpFileInfo> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /** Reflectionless / ClassLoader-less ID getter, not even visible for outside use. */
    @Internal
    static final class UpcomingBackUpFileInfoIdGetter implements IdGetter<UpcomingBackUpFileInfo> {

        @Override
        public long getId(UpcomingBackUpFileInfo object) {
            // The cursor's getId reaches the entity through this call via its ID_GETTER field.
            return object.getId();
        }
    }

    public static final UpcomingBackUpFileInfo_ __INSTANCE = new UpcomingBackUpFileInfo_();

}
