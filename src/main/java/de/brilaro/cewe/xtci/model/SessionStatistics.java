package de.brilaro.cewe.xtci.model;

import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import java.io.Serializable;

/**
 * The client's device and install data sent when a session is created.
 */
@Root(name = "statistics")
public class SessionStatistics implements Serializable {
    @Attribute(name = "affiliate_id")
    private String affiliateId;
    @Attribute(name = "software_source")
    private String softwareSource;
    @Attribute(name = "distribution_channel")
    private String distributionChannel;
    @Attribute(name = "device")
    private String device;
    @Attribute(name = "os")
    private String os;
    @Attribute(name = "os_version")
    private String osVersion;
    @Attribute(name = "os_arch")
    private String osArch;
    @Attribute(name = "client_arch")
    private String clientArch;
    @Attribute(name = "screen_resolution")
    private String screenResolution;
    @Attribute(name = "cpu_name")
    private String cpuName;
    @Attribute(name = "cpu_cores")
    private String cpuCores;
    @Attribute(name = "cpu_speed")
    private String cpuSpeed;
    @Attribute(name = "ram")
    private String ram;
    @Attribute(name = "free_diskspace")
    private String freeDiskspace;
    @Attribute(name = "startup_counter")
    private String startupCounter;
    @Attribute(name = "shutdown_counter")
    private String shutdownCounter;
    @Attribute(name = "install_date")
    private String installDate;
    @Attribute(name = "last_update")
    private String lastUpdate;
    @Attribute(name = "screen_points")
    private String screenPoints;
    @Attribute(name = "screen_dpi")
    private String screenDpi;

    public SessionStatistics() {
    }
    
    public SessionStatistics(de.brilaro.cewe.xtci.XTCIClientData.Statistics s) {
    if (s == null) {
    return;
    }
    affiliateId = s.getAffiliateId(); softwareSource = s.getSoftwareSource();
    distributionChannel = s.getDistributionChannel(); device = s.getDevice(); os = s.getOs();
    osVersion = s.getOsVersion(); osArch = s.getOsArch(); clientArch = s.getClientArch();
    screenResolution = s.getScreenResolution(); cpuName = s.getCpuName(); cpuCores = s.getCpuCores();
    cpuSpeed = s.getCpuSpeed(); ram = s.getRam(); freeDiskspace = s.getFreeDiskspace();
    startupCounter = s.getStartupCounter(); shutdownCounter = s.getShutdownCounter();
    installDate = s.getInstallDate(); lastUpdate = s.getLastUpdate();
    screenPoints = s.getScreenPoints(); screenDpi = s.getScreenDpi();
    }
    
    public de.brilaro.cewe.xtci.XTCIClientData.Statistics asStatistics() {
    return new de.brilaro.cewe.xtci.XTCIClientData.Statistics(affiliateId, softwareSource, distributionChannel,
    device, os, osVersion, osArch, clientArch, screenResolution, cpuName, cpuCores, cpuSpeed, ram,
    freeDiskspace, startupCounter, shutdownCounter, installDate, lastUpdate, screenPoints, screenDpi);
    }
    
    public String getAffiliateId() {
        return affiliateId;
    }

    public void setAffiliateId(String affiliateId) {
        this.affiliateId = affiliateId;
    }

    public String getSoftwareSource() {
        return softwareSource;
    }

    public void setSoftwareSource(String softwareSource) {
        this.softwareSource = softwareSource;
    }

    public String getDistributionChannel() {
        return distributionChannel;
    }

    public void setDistributionChannel(String distributionChannel) {
        this.distributionChannel = distributionChannel;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public String getClientArch() {
        return clientArch;
    }

    public void setClientArch(String clientArch) {
        this.clientArch = clientArch;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public String getCpuName() {
        return cpuName;
    }

    public void setCpuName(String cpuName) {
        this.cpuName = cpuName;
    }

    public String getCpuCores() {
        return cpuCores;
    }

    public void setCpuCores(String cpuCores) {
        this.cpuCores = cpuCores;
    }

    public String getCpuSpeed() {
        return cpuSpeed;
    }

    public void setCpuSpeed(String cpuSpeed) {
        this.cpuSpeed = cpuSpeed;
    }

    public String getRam() {
        return ram;
    }

    public void setRam(String ram) {
        this.ram = ram;
    }

    public String getFreeDiskspace() {
        return freeDiskspace;
    }

    public void setFreeDiskspace(String freeDiskspace) {
        this.freeDiskspace = freeDiskspace;
    }

    public String getStartupCounter() {
        return startupCounter;
    }

    public void setStartupCounter(String startupCounter) {
        this.startupCounter = startupCounter;
    }

    public String getShutdownCounter() {
        return shutdownCounter;
    }

    public void setShutdownCounter(String shutdownCounter) {
        this.shutdownCounter = shutdownCounter;
    }

    public String getInstallDate() {
        return installDate;
    }

    public void setInstallDate(String installDate) {
        this.installDate = installDate;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getScreenPoints() {
        return screenPoints;
    }

    public void setScreenPoints(String screenPoints) {
        this.screenPoints = screenPoints;
    }

    public String getScreenDpi() {
        return screenDpi;
    }

    public void setScreenDpi(String screenDpi) {
        this.screenDpi = screenDpi;
    }

}
