/*
 * Plain holder for one installed package's label, versions, icon and assigned port; port -1 and
 * empty strings mark values not filled in.
 */
package com.garsavio.device;

import android.graphics.drawable.Drawable;

public class AppInfo
{
    public String label;
    public String packageName;
    public String versionName;
    public int versionCode;
    public int port;
    public Drawable icon;
    
    public String rxVersion;
    public String rxLibVersion;
    
    public AppInfo()
    {
        label = "";
        packageName = "";
        versionName = "";
        versionCode = 0;
        port = -1;
        rxVersion = "";
        rxLibVersion = "";
    }
}
