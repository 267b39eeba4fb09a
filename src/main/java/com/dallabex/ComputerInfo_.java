/*
 * Describes the ComputerInfo entity to ObjectBox. It gives the entity's name and id, each property
 * with its position and model id, the id property, and how to read an id and create a cursor.
 * Every getter returns one of the static values, so all instances answer alike. ComputerInfoCursor
 * takes its property ids and its id getter from the static fields here.
 */
package com.dallabex;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Properties for entity "ComputerInfo". Ids follow MyObjectBox's model.
 */
public final class ComputerInfo_ implements EntityInfo<ComputerInfo> {
    public static final String __DB_NAME = "ComputerInfo";

    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "ComputerInfo";

    public static final Class<ComputerInfo> __ENTITY_CLASS = ComputerInfo.class;

    public static final ComputerInfo_ __INSTANCE = new ComputerInfo_();

    /**
     * Arguments are this entity, the position in __ALL_PROPERTIES, the model property id, the type
     * and the name; the last two mark id as the id property.
     */
    public final static Property id = new Property(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public final static Property computerID = new Property(__INSTANCE, 1, 2, String.class, "computerID");

    /**
     * Model ids do not follow field order: computerName is 6 while autoConnect is 4. A property's
     * id must therefore come from here, never from its position.
     */
    public final static Property computerName = new Property(__INSTANCE, 2, 6, String.class, "computerName");

    public final static Property autoConnectAddressPort = new Property(__INSTANCE, 3, 7, String.class, "autoConnectAddressPort");

    public final static Property backupAddressPort = new Property(__INSTANCE, 4, 8, String.class, "backupAddressPort");

    public final static Property autoConnect = new Property(__INSTANCE, 5, 4, boolean.class, "autoConnect");

    public final static Property autoTransfer = new Property(__INSTANCE, 6, 5, boolean.class, "autoTransfer");

    /**
     * The order matches each property's position argument, 0 through 6.
     */
    public final static Property[] __ALL_PROPERTIES = {
            id,
            computerID,
            computerName,
            autoConnectAddressPort,
            backupAddressPort,
            autoConnect,
            autoTransfer
    };

    public final static Property __ID_PROPERTY = id;

    @Internal
    static final ComputerInfoIdGetter __ID_GETTER = new ComputerInfoIdGetter();

    /**
     * Built once at class load; getCursorFactory returns this same factory on every call.
     */
    public static final CursorFactory<ComputerInfo> __CURSOR_FACTORY = new ComputerInfoCursor.Factory();

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<ComputerInfo> getEntityClass() {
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
    public IdGetter<ComputerInfo> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<ComputerInfo> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class ComputerInfoIdGetter implements IdGetter<ComputerInfo> {
        @Override
        public long getId(ComputerInfo object) {
            // Delegates to the entity, whose id stays 0 until it is first stored.
            return object.getId();
        }
    }
}
