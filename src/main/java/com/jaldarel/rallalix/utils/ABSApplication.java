package com.jaldarel.rallalix.utils;

import android.app.Application;
import android.content.Context;

/**
 * The application; gives code without a context of its own (AppUtils) the application context.
 */
public class ABSApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
