/*
 * Stores the device's name, ports, address choice, auto-start and debug flags as one
 * semicolon-separated line in a private app file. load makes sure the file exists, reads it back
 * and parses it, falling back to defaults on any error. save writes toSettingsString, which lists
 * the fields in the order the string constructor expects. getLocalAddress picks one of the
 * device's non-loopback IPv4 addresses by addressIndex.
 */
package com.garsavio.settings;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.garsavio.util.ErrorLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

public class DeviceSettings
{
    public String deviceName;
    public int port;
    public int rxServicePort;
    public boolean useDefaultAddress;
    public int addressIndex;
    public boolean autoStart;
    public boolean debugEnabled;
    
    private static final String settingsFileName = "garsavio.settings";
    
    /**
     * Defaults, also returned by load when the file cannot be read or parsed.
     */
    public DeviceSettings()
    {
        deviceName = Build.MODEL;
        port = 31000;
        rxServicePort = 31000;
        useDefaultAddress = true;
        addressIndex = 0;
        autoStart = true;
        debugEnabled = false;
    }
    
    /**
     * Parses the format written by toSettingsString; only the first three fields are required, and
     * each missing trailing field gets the default constructor's value.
     */
    public DeviceSettings(String settings)
    {
        String[] splitted = settings.split(";");
        // A device name containing ';' splits into extra pieces, so all but the last six are
        // rejoined as the name: "My;Phone;31000;31000;true;0;true;false" has 8 pieces and gives
        // the name "My;Phone".
        if (splitted.length > 7)
        {
            String[] fields = new String[7];
            fields[0] = TextUtils.join(";", Arrays.copyOfRange(splitted, 0, splitted.length - 6));
            System.arraycopy(splitted, splitted.length - 6, fields, 1, 6);
            splitted = fields;
        }
        deviceName = splitted[0];
        // Fewer than three pieces or a non-numeric port throws here; load turns that into default
        // settings.
        port = Integer.parseInt(splitted[1]);
        rxServicePort = Integer.parseInt(splitted[2]);
        
        if (splitted.length > 3)
            useDefaultAddress = Boolean.parseBoolean(splitted[3]);
        else
            useDefaultAddress = true;
        
        if (splitted.length > 4)
            addressIndex = Integer.parseInt(splitted[4]);
        else
            addressIndex = 0;
        
        if (splitted.length > 5)
            autoStart = Boolean.parseBoolean(splitted[5]);
        else
            autoStart = true;
        
        if (splitted.length > 6)
            debugEnabled = Boolean.parseBoolean(splitted[6]);
        else
            debugEnabled = false;
    }
    
    public static DeviceSettings load(Context context)
    {
        try {
            ensureSettings(context);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(settingsFileName)));
            StringBuilder settings = new StringBuilder();
            
            // Lines are joined without separators, since the format is a single line.
            String line = reader.readLine();
            while (line != null)
            {
                settings.append(line);
                line = reader.readLine();
            }
            
            reader.close();
            return new DeviceSettings(settings.toString());
        }
        catch (Exception ex)
        {
            // Any read or parse failure gives defaults without logging, and the file is left
            // unchanged.
            return new DeviceSettings();
        }
    }
    
    public static void save(DeviceSettings settings, Context context)
    {
        BufferedWriter writer = null;
        try {
            // MODE_PRIVATE overwrites earlier content, so the file holds only the latest line.
            writer = new BufferedWriter(new OutputStreamWriter(context.openFileOutput(settingsFileName, Context.MODE_PRIVATE)));
            writer.write(settings.toSettingsString());
        }
        catch (IOException ex)
        {
            ErrorLog.logException(ex);
        }
        finally
        {
            if (writer != null)
            {
                try {
                    writer.close();
                }
                catch (IOException ex)
                {
                    ErrorLog.logException(ex);
                }
            }
        }
    }
    
    public static boolean settingsExist(Context context)
    {
        return context.getFileStreamPath(settingsFileName).exists();
    }
    
    private static void ensureSettings(Context context)
    {
        if (!context.getFileStreamPath(settingsFileName).exists())
            save(new DeviceSettings(), context);
    }
    
    public String toSettingsString()
    {
        return deviceName + ";" + port + ";" + rxServicePort + ";" + useDefaultAddress + ";" + addressIndex + ";" + autoStart + ";" + debugEnabled;
    }
    
    public InetAddress getLocalAddress()
    {
        ArrayList<InetAddress> addresses = getNetworkAddresses();
        
        // An index past the end falls back to the first address, or to getLocalHost when none was
        // found; null if that lookup throws.
        if (addressIndex < addresses.size())
            return addresses.get(addressIndex);
        
        try {
            return addresses.isEmpty() ? InetAddress.getLocalHost() : addresses.get(0);
        }
        catch (Exception ex) {}
        
        return null;
    }
    
    public ArrayList<InetAddress> getNetworkAddresses()
    {
        ArrayList<InetAddress> addresses = new ArrayList<InetAddress>();
        
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements())
            {
                NetworkInterface nextElement = interfaces.nextElement();
                Enumeration<InetAddress> nextAddresses = nextElement.getInetAddresses();
                while (nextAddresses.hasMoreElements())
                {
                    InetAddress nextAddress = nextAddresses.nextElement();
                    // Keeping addresses shorter than 6 bytes keeps 4-byte IPv4 addresses and drops
                    // 16-byte IPv6 ones.
                    if (!nextAddress.isLoopbackAddress() && nextAddress.getAddress().length < 6)
                        addresses.add(nextAddress);
                }
            }
        }
        catch (SocketException ex)
        {
            ErrorLog.logException(ex);
        }
        
        return addresses;
    }
}
