/*
 * Holds one eagerly created instance that owns the app's Settings and Db; settings() and db()
 * return null until init has run.
 */
package com.fenvalix.wclock.context;

import android.content.Context;

import com.fenvalix.wclock.db.Db;

public class AppContext {

    private static AppContext ourInstance = new AppContext();

    public static AppContext getInstance() {
        return ourInstance;
    }

    private Settings settings;

    private Db db;

    private Context context;


    private AppContext() {
    }

    public void init(Context context) {
        // Only the first call takes effect; later calls, even with another Context, are ignored.
        if (this.context == null) {
            this.context = context;
            this.settings = new Settings(context);
            this.db = new Db(context);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    public static Settings settings() {
        return getInstance().getSettings();
    }

    public Db getDb() {
        return db;
    }

    public static Db db() {
        return getInstance().getDb();
    }
}
