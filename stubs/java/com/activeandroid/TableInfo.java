// Stand-in for the ActiveAndroid ORM library (not served by any registry): a model's table and columns.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class TableInfo {
    private final String tableName;
    private final List<Field> fields = new ArrayList<Field>();

    TableInfo(Class<? extends Model> type) {
        tableName = type.getAnnotation(Table.class).name();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
    }

    public String getIdName() {
        return "Id";
    }

    public String getTableName() {
        return tableName;
    }

    List<Field> getFields() {
        return fields;
    }

    /** CREATE TABLE and CREATE INDEX statements; a Model field holds the id it references. */
    public List<String> createSql() {
        List<String> sql = new ArrayList<String>();
        StringBuilder table = new StringBuilder("CREATE TABLE " + tableName + " (" + getIdName() + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            // Every non-String field becomes INTEGER here, while ActiveAndroid also uses REAL for
            // float and double fields and BLOB for byte arrays.
            table.append(", ").append(column.name()).append(field.getType() == String.class ? " TEXT" : " INTEGER");
            if (Model.class.isAssignableFrom(field.getType())) {
                table.append(" REFERENCES ").append(Cache.getTableInfo(field.getType().asSubclass(Model.class)).getTableName())
                        .append("(Id) ON DELETE ").append(column.onDelete().name().replace('_', ' '))
                        .append(" ON UPDATE ").append(column.onUpdate().name().replace('_', ' '));
            }
            if (column.index()) {
                sql.add("CREATE INDEX index_" + tableName + "_" + column.name() + " ON " + tableName + "(" + column.name() + ")");
            }
        }
        sql.add(0, table.append(")").toString());
        return sql;
    }
}
