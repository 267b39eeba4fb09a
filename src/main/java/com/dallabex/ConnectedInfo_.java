/*
 * Describes the ConnectedInfo entity to ObjectBox: its names, entity id, the three stored
 * properties, and the objects the store uses to read ids and create cursors. Each getter returns
 * one of the static fields, so every call hands back the same shared instances.
 * ConnectedInfoCursor reads the property ids declared here when it writes an object.
 */
package com.dallabex;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ConnectedInfo". Can be used for QueryBuilder and for referencing DB names.
 */
public final class ConnectedInfo_ implements EntityInfo<ConnectedInfo> {
    public final static String __DB_NAME = "ConnectedInfo";

    public final static Class<ConnectedInfo> __ENTITY_CLASS = ConnectedInfo.class;

    public final static int __ENTITY_ID = 2;

    public final static String __ENTITY_NAME = "ConnectedInfo";

    public final static CursorFactory<ConnectedInfo> __CURSOR_FACTORY = new ConnectedInfoCursor.Factory();
    @Internal
    final static ConnectedInfoIdGetter __ID_GETTER = new ConnectedInfoIdGetter();

    /**
     * Arguments are the entity info, the position in __ALL_PROPERTIES, the property id, the Java
     * type and the name; true marks this as the id property.
     */
    public final static Property id = new Property(ConnectedInfo_.__INSTANCE, 0, 1, long.class, "id", true, "id");

    /**
     * Property id 2 here and 3 below are the values ConnectedInfoCursor passes when it writes
     * these two strings.
     */
    public final static Property androidID = new Property(ConnectedInfo_.__INSTANCE, 1, 2, String.class, "androidID");

    public final static Property connectedPCID = new Property(ConnectedInfo_.__INSTANCE, 2, 3, String.class, "connectedPCID");


    /**
     * Order matches the position argument of each Property: id 0, androidID 1, connectedPCID 2.
     */
    public final static Property[] __ALL_PROPERTIES = new Property[]{
            id,
            androidID,
            connectedPCID
    };

    public final static Property __ID_PROPERTY = id;

    public final static ConnectedInfo_ __INSTANCE = new ConnectedInfo_();

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<ConnectedInfo> getEntityClass() {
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
    public IdGetter<ConnectedInfo> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ConnectedInfo> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class ConnectedInfoIdGetter implements IdGetter<ConnectedInfo> {
        @Override
        public long getId(ConnectedInfo object) {
            // Reads the id that ConnectedInfoCursor.put stores back into the object after each
            // write.
            return object.getId();
        }
    }


}
