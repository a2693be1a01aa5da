// Stand-in for the ActiveAndroid ORM library (not served by any registry): a row of the table that
// the subclass's @Table names, its @Column fields stored in the platform SQLite database.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

public abstract class Model {
    private Long mId = null;

    public final Long getId() {
        return mId;
    }

    TableInfo getTableInfo() {
        return Cache.getTableInfo(getClass());
    }

    /** Inserts the row when it has no id yet, else updates it. */
    public final void save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getTableInfo().getFields()) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Model) {
                    values.put(name, ((Model) value).getId());
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Number) {
                    values.put(name, ((Number) value).longValue());
                } else {
                    // A Boolean is stored here as the text "true" or "false", while ActiveAndroid
                    // stores it as the integer 1 or 0.
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (mId == null) {
            mId = Cache.openDatabase().insertOrThrow(getTableInfo().getTableName(), null, values);
            Cache.addEntity(this);
        } else {
            Cache.openDatabase().update(getTableInfo().getTableName(), values, "Id=?", new String[]{mId.toString()});
        }
    }

    /** Deletes the row; the foreign keys cascade to the rows that reference it. */
    public final void delete() {
        Cache.openDatabase().delete(getTableInfo().getTableName(), "Id=?", new String[]{mId.toString()});
        Cache.removeEntity(this);
    }

    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where("Id=?", id).executeSingle();
    }

    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Cache.getTableInfo(type).getTableName() + "." + foreignKey + "=?", getId()).execute();
    }

    /** Reads the cursor's current row into this object; a referenced model is loaded with it. */
    @SuppressWarnings("unchecked")
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
        Cache.addEntity(this);
        try {
            // Reads only String, int, long, Date and Model fields; a field of any other type, such
            // as boolean or double, keeps its old value, while ActiveAndroid reads those types
            // from the cursor too.
            for (Field field : getTableInfo().getFields()) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                Class<?> type = field.getType();
                if (index < 0) {
                    continue;
                } else if (cursor.isNull(index)) {
                    if (!type.isPrimitive()) field.set(this, null);
                } else if (type == String.class) {
                    field.set(this, cursor.getString(index));
                } else if (type == int.class || type == Integer.class) {
                    field.set(this, cursor.getInt(index));
                } else if (type == long.class || type == Long.class) {
                    field.set(this, cursor.getLong(index));
                } else if (type == Date.class) {
                    field.set(this, new Date(cursor.getLong(index)));
                } else if (Model.class.isAssignableFrom(type)) {
                    long id = cursor.getLong(index);
                    Model entity = Cache.getEntity((Class<? extends Model>) type, id);
                    field.set(this, entity != null ? entity : load((Class<? extends Model>) type, id));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Model && mId != null) {
            Model other = (Model) obj;
            return mId.equals(other.mId) && getTableInfo().getTableName().equals(other.getTableInfo().getTableName());
        }
        return this == obj;
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : mId.hashCode();
    }
}
