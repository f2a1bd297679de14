/*
 * Streams an APK that arrives in pieces to a fixed file in the external download folder, then asks
 * the system to install it. A caller creates an instance with the expected size, which opens the
 * file. It registers the instance with setCurrent, feeds chunks through write and polls
 * getProgress. Finally it calls install, which closes the file and starts a view intent for it.
 * Any failure while opening or writing clears inProgress, so install refuses and getProgress
 * reports no deployment.
 */
package com.garsavio.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.garsavio.util.ErrorLog;

import java.io.File;
import java.io.FileOutputStream;

public class ApkDeployment
{
    private static ApkDeployment current;
    
    private FileOutputStream outputStream = null;
    private boolean inProgress = false;
    private long totalSize = 0;
    private long bytesWritten = 0;
    private Context context = null;
    
    private String deploymentName = null;
    
    public ApkDeployment(Context context, int size, String deploymentName)
    {
        inProgress = true;
        totalSize = size;
        bytesWritten = 0;
        this.context = context;
        this.deploymentName = deploymentName;
        
        openFile();
    }
    
    /**
     * The previous deployment's stream is closed before it is replaced, so an abandoned transfer
     * does not keep the file open.
     */
    public static void setCurrent(ApkDeployment apkDeployment)
    {
        if (current != null)
        {
            current.closeStream();
            current = null;
        }
        
        current = apkDeployment;
    }
    
    public static ApkDeployment getCurrent()
    {
        return current;
    }
    
    private void openFile()
    {
        try
        {
            // make sure the dir exists
            String path = Environment.getExternalStorageDirectory() + "/download/";
            File folder = new File(path);
            folder.mkdirs();

            // install rebuilds this same path by hand, so the folder and file name here and there
            // must stay identical.
            File file = new File(folder, "ranorexdeployment" + ".apk");
            
            outputStream = new FileOutputStream(file);
        }
        catch (Exception e)
        {
            ErrorLog.logException(e);
            inProgress = false;
        }
    }
    
    public void write(byte[] data)
    {
        try
        {
            outputStream.write(data);
            outputStream.flush();
            
            // Counted only after a successful write and flush, so progress reflects bytes handed
            // to the stream.
            bytesWritten += data.length;
        }
        catch (Exception e)
        {
            ErrorLog.logException(e);
            inProgress = false;
        }
    }
    
    /**
     * Integer percentage, multiplied before dividing: 512000 of 2048000 bytes gives 25%.
     */
    public String getProgress()
    {
        if (inProgress)
            return (bytesWritten == 0) ? "0%" : (bytesWritten * 100 / totalSize) + "%";
        else
            return "No deployment in progress.";
    }

    public String getDeploymentName()
    {
        return deploymentName;
    }
    
    public void install() throws Exception
    {
        if (!inProgress)
            throw new IllegalStateException("The APK could not be written.");
        
        try
        {
            if(outputStream != null)
            {
               outputStream.flush();
               outputStream.close();
               outputStream = null;
            }
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the stored context need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/download/ranorexdeployment.apk")),
                    "application/vnd.android.package-archive");
            context.startActivity(intent);
        }
        catch (Exception e)
        {
            ErrorLog.logException(e);
            // Logged here and rethrown so the caller also learns that the install did not start.
            throw e;
        }
    }

    public void closeStream()
    {
        try
        {
            if (outputStream != null)
            {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
        }
        catch (Exception e)
        {
            ErrorLog.logException(e);
        }
    }
}
