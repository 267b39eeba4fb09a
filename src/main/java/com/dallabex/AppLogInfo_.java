/*
 * Describes the AppLogInfo entity to ObjectBox: its name, entity id, class, six Property objects,
 * id property, id getter and cursor factory, all reachable through the EntityInfo methods.
 * AppLogInfoCursor reads its property ids and __ID_GETTER from here.
 */
package com.dallabex;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

// Generated code. Do not modify.
public final class AppLogInfo_ implements EntityInfo<AppLogInfo> {

    public static final String __DB_NAME = "AppLogInfo";

    public static final int __ENTITY_ID = 5;

    public static final String __ENTITY_NAME = "AppLogInfo";

    public static final Class<AppLogInfo> __ENTITY_CLASS = AppLogInfo.class;

    /**
     * Must be initialised before the Property fields below. Static fields initialise in textual
     * order and each Property receives __INSTANCE, so moving this line lower would pass null.
     */
    public static final AppLogInfo_ __INSTANCE = new AppLogInfo_();

    /**
     * The true flag marks id as the id property. The third arguments, 1 to 6, are the property ids
     * that the cursor reads through .id.
     */
    public static final Property id = new Property(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property className = new Property(__INSTANCE, 1, 2, String.class, "className");

    public static final Property functionName = new Property(__INSTANCE, 2, 3, String.class, "functionName");

    public static final Property description = new Property(__INSTANCE, 3, 4, String.class, "description");

    public static final Property dateStr = new Property(__INSTANCE, 4, 5, String.class, "dateStr");

    public static final Property appVersion = new Property(__INSTANCE, 5, 6, String.class, "appVersion");

    public static final Property[] __ALL_PROPERTIES = {
        id,
        className,
        functionName,
        description,
        dateStr,
        appVersion
    };

    public static final Property __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        // Repeats the value of __ENTITY_NAME, and getDbName repeats __DB_NAME, so a rename must
        // change both places.
        return "AppLogInfo";
    }

    @Override
    public int getEntityId() {
        // Repeats __ENTITY_ID; both must stay equal.
        return 5;
    }

    @Override
    public Class<AppLogInfo> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return "AppLogInfo";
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
    public IdGetter<AppLogInfo> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<AppLogInfo> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class AppLogInfoIdGetter implements IdGetter<AppLogInfo> {
        @Override
        public long getId(AppLogInfo object) {
            return object.getId();
        }
    }

    /**
     * Being declared after getIdGetter causes no problem, because methods only run once class
     * initialisation has finished.
     */
    @Internal
    static final AppLogInfoIdGetter __ID_GETTER = new AppLogInfoIdGetter();

    public static final CursorFactory<AppLogInfo> __CURSOR_FACTORY = new AppLogInfoCursor.Factory();
}
