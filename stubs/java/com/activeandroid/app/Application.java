// Stand-in for the ActiveAndroid ORM library (not served by any registry): the application that
// opens the database named by the manifest meta-data and creates the tables of AA_MODELS.
package com.activeandroid.app;

import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.Cache;
import com.activeandroid.Model;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        final Bundle meta;
        try {
            meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        SQLiteOpenHelper helper = new SQLiteOpenHelper(this, meta.getString("AA_DB_NAME"), null, meta.getInt("AA_DB_VERSION")) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // AA_MODELS must be set in this stub, because a missing value fails here;
                // ActiveAndroid scans the app's classes for models when it is absent.
                for (String name : meta.getString("AA_MODELS").split(",")) {
                    try {
                        for (String sql : Cache.getTableInfo(Class.forName(name.trim()).asSubclass(Model.class)).createSql()) {
                            db.execSQL(sql);
                        }
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(e);
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        Cache.initialize(helper.getWritableDatabase());
    }
}
