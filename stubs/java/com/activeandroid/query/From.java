// Stand-in for the ActiveAndroid ORM library (not served by any registry): a query on one table,
// its values always bound as ? parameters in argument order.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {
    private final Class<? extends Model> type;
    private final String verb;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<String>();
    private String orderBy;

    From(Class<? extends Model> type, String verb) {
        this.type = type;
        this.verb = verb;
    }

    public From where(String clause, Object... args) {
        return add("", clause, args);
    }

    public From and(String clause, Object... args) {
        return add(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return add(" OR ", clause, args);
    }

    private From add(String joint, String clause, Object[] values) {
        where.append(where.length() == 0 ? "" : joint).append(clause);
        for (Object value : values) {
            args.add(String.valueOf(value));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public String toSql() {
        String sql = verb + " FROM " + Cache.getTableInfo(type).getTableName() + " ";
        if (where.length() > 0) sql += "WHERE " + where + " ";
        if (orderBy != null) sql += "ORDER BY " + orderBy + " ";
        return sql;
    }

    /** The rows as models (a loaded row reuses its cached object); a DELETE returns an empty list. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> result = new ArrayList<T>();
        String[] values = args.toArray(new String[0]);
        if (verb.equals("DELETE")) {
            // Gives an empty list for a DELETE, while ActiveAndroid's execute returns null for
            // one.
            Cache.openDatabase().execSQL(toSql(), values);
            return result;
        }
        Cursor cursor = Cache.openDatabase().rawQuery(toSql(), values);
        try {
            while (cursor.moveToNext()) {
                Model entity = Cache.getEntity(type, cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
                if (entity == null) entity = type.newInstance();
                entity.loadFromCursor(cursor);
                result.add((T) entity);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        // Runs the full query and loads every row, while ActiveAndroid adds LIMIT 1 to the SELECT
        // first.
        List<T> result = execute();
        return result.isEmpty() ? null : result.get(0);
    }
}
