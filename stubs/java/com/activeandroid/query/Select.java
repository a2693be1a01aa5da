// Stand-in for the ActiveAndroid ORM library (not served by any registry): start of a SELECT.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table, "SELECT *");
    }
}
