/*
 * Application subclass whose startup only runs the platform's default onCreate.
 */
package com.ucweb.h5runtime;

import android.app.Application;

public class UnityDemoApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
