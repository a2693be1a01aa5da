// Stand-in for the ActiveAndroid ORM library (not served by any registry): the open database,
// table infos and the loaded entities, so a row is one object while it stays in memory.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

public final class Cache {
    private static SQLiteDatabase database;
    private static final Map<Class<?>, TableInfo> tableInfos = new HashMap<Class<?>, TableInfo>();
    private static final Map<String, Model> entities = new HashMap<String, Model>();

    /** Called by Application.onCreate with the newly opened database. */
    public static synchronized void initialize(SQLiteDatabase db) {
        database = db;
        entities.clear();
    }

    public static SQLiteDatabase openDatabase() {
        return database;
    }

    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = tableInfos.get(type);
        if (info == null) {
            info = new TableInfo(type);
            tableInfos.put(type, info);
        }
        return info;
    }

    public static synchronized Model getEntity(Class<? extends Model> type, long id) {
        return entities.get(getTableInfo(type).getTableName() + "@" + id);
    }

    static synchronized void addEntity(Model entity) {
        entities.put(entity.getTableInfo().getTableName() + "@" + entity.getId(), entity);
    }

    static synchronized void removeEntity(Model entity) {
        entities.remove(entity.getTableInfo().getTableName() + "@" + entity.getId());
    }
}
