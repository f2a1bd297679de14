/*
 * Holds an immutable description of the calling client: keyaccount id, client id, name, version,
 * locale, input source and a block of system statistics. The constructor is private, so instances
 * come from the static factories or from the nested builder. The builder is mutable and keeps
 * statistics as a SessionStatistics, converting them into the immutable Statistics only when build
 * runs. The nested Statistics class stores twenty string values and is only read, never changed,
 * after construction. Both classes define equals and hashCode over all their fields, so two
 * instances built from the same values compare equal and hash alike.
 */
package de.brilaro.cewe.xtci;

import de.brilaro.cewe.xtci.enums.InputSource;
import de.brilaro.cewe.xtci.model.SessionStatistics;

import java.io.Serializable;
import java.util.Locale;

public final class XTCIClientData {

    /**
     * Public and not final, and read on each createTest call, so reassigning it changes the
     * version of test instances created afterwards.
     */
    public static String TEST_VERSION = "3.0.0";
    private static final int CLIENT_ID = 55;
    private static final int CLIENT_ID_MKV = 55;
    private static final int CLIENT_ID_EKV = 79;


    private final int keyaccountId;
    private final int clientId;
    private final String clientName;
    private final String clientVersion;
    private final Locale locale;
    private final InputSource inputSource;

    /**
     * Non-null when built through create or the builder; createFully stores whatever it receives,
     * and equals, hashCode and toString all tolerate null here.
     */
    private final Statistics statistics;

    /**
     * Performs no validation, so null names, versions, locales or input sources are stored as
     * given.
     */
    private XTCIClientData(int keyaccountId, int clientId, String clientName, String clientVersion, Locale locale,InputSource inputSource, Statistics statistics) {
        this.keyaccountId = keyaccountId;
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientVersion = clientVersion;
        this.locale = locale;
        this.inputSource = inputSource;
        this.statistics = statistics;
    }

    /**
     * Uses a fixed client id of 55 and a fixed name, and reads the JVM default locale at the
     * moment of the call.
     */
    public static XTCIClientData createTest(int keyaccountId) {
        return create(keyaccountId, 55, "wdy-test", TEST_VERSION, Locale.getDefault());
    }

    /**
     * Dereferences the keyaccount to read its id, so a null argument throws NullPointerException.
     */
    public static XTCIClientData createTest(XTCIKeyaccount global) {
        return create(global.getId(), 55, "wdy-test", TEST_VERSION, Locale.getDefault());
    }

    /**
     * Fixes the input source to INTERNET and attaches a fresh empty statistics block.
     */
    public static XTCIClientData create(int keyaccountId, int clientId, String clientName, String clientVersion, Locale locale) {
        return new XTCIClientData(keyaccountId, clientId, clientName, clientVersion, locale, InputSource.INTERNET, Statistics.createEmpty());
    }

    /**
     * Locale.getDefault() is evaluated on each call, so a later change to the JVM default affects
     * only instances created afterwards.
     */
    public static XTCIClientData createWithDefaultLocale(int keyaccountId, int clientId, String clientName, String clientVersion) {
        return create(keyaccountId, clientId, clientName, clientVersion, Locale.getDefault());
    }

    /**
     * The only factory that lets the caller choose the input source and statistics; the statistics
     * object is stored as passed.
     */
    public static XTCIClientData createFully(int keyaccountId, int clientId, String clientName, String clientVersion, Locale locale, InputSource inputSource, Statistics statistics) {
        return new XTCIClientData(keyaccountId, clientId, clientName, clientVersion, locale, inputSource, statistics);
    }

    public int getKeyaccountId() {
        return keyaccountId;
    }

    public int getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public Locale getLocale() {
        return locale;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    public InputSource getInputSource() {
        return inputSource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        XTCIClientData that = (XTCIClientData) o;

        if (keyaccountId != that.keyaccountId) return false;
        if (clientId != that.clientId) return false;
        if (clientName != null ? !clientName.equals(that.clientName) : that.clientName != null)
            return false;
        if (clientVersion != null ? !clientVersion.equals(that.clientVersion) : that.clientVersion != null)
            return false;
        if (locale != null ? !locale.equals(that.locale) : that.locale != null) return false;
        if (inputSource != that.inputSource) return false;
        // The double negation yields true when both statistics are null or when they are equal.
        return !(statistics != null ? !statistics.equals(that.statistics) : that.statistics != null);

    }

    @Override
    public int hashCode() {
        int result = keyaccountId;
        result = 31 * result + clientId;
        result = 31 * result + (clientName != null ? clientName.hashCode() : 0);
        result = 31 * result + (clientVersion != null ? clientVersion.hashCode() : 0);
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        result = 31 * result + (inputSource != null ? inputSource.hashCode() : 0);
        result = 31 * result + (statistics != null ? statistics.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "XTCIClientData{" +
                "clientId=" + clientId +
                ", keyaccountId=" + keyaccountId +
                ", clientName='" + clientName + '\'' +
                ", clientVersion='" + clientVersion + '\'' +
                ", locale=" + locale +
                ", inputSource=" + inputSource +
                ", statistics=" + statistics +
                '}';
    }

    /**
     * Only setStatistics returns the builder; the other setters return void and cannot be chained.
     * A builder made with the no-argument constructor starts with ids of 0 and null references,
     * and build does not check them.
     */
    public static class XTCIClientDataBuilder {
        private int keyaccountId;
        private int clientId;
        private String clientName;
        private String clientVersion;
        private Locale locale;
        private InputSource inputSource;
        private SessionStatistics statistics;

        public XTCIClientDataBuilder() {};
        /**
         * src is dereferenced, so it must not be null. The statistics are rebuilt into a new
         * SessionStatistics, so later edits on the builder do not reach src, whose Statistics has
         * only final fields.
         */
        public XTCIClientDataBuilder(final XTCIClientData src) {
            this.keyaccountId = src.getKeyaccountId();
            this.clientId =  src.getClientId();
            this.clientName = src.getClientName();
            this.clientVersion =  src.getClientVersion();
            this.locale = src.getLocale();
            this.inputSource = src.getInputSource();
            this.statistics = new SessionStatistics(src.getStatistics());
        }

        /**
         * When no statistics were set, a new SessionStatistics is created and also stored in the
         * field, so getStatistics returns non-null after this call.
         */
        public XTCIClientData build(){
            if(statistics == null) statistics = new SessionStatistics();
            return createFully(keyaccountId, clientId, clientName, clientVersion, locale, inputSource, statistics.asStatistics());
        }

        /**
         * Accepts null; build then substitutes a new SessionStatistics.
         */
        public XTCIClientDataBuilder setStatistics(SessionStatistics statistics) {
            this.statistics = statistics;
            return this;
        }

        /**
         * Returns the builder's own object rather than a copy, and it is null on a fresh
         * no-argument builder until setStatistics or build runs.
         */
        public SessionStatistics getStatistics() {
            return statistics;
        }

        public void setKeyaccountId(int keyaccountId) {
            this.keyaccountId = keyaccountId;
        }

        public void setClientId(int clientId) {
            this.clientId = clientId;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        public void setClientVersion(String clientVersion) {
            this.clientVersion = clientVersion;
        }

        public void setLocale(Locale locale) {
            this.locale = locale;
        }

        public void setInputSource(InputSource inputSource) {
            this.inputSource = inputSource;
        }
    }

    /**
     * Every value is kept as a String, including numeric ones such as core count, RAM and the
     * counters. With only final fields and no setters, an instance stays unchanged after
     * construction.
     */
    public static class Statistics implements Serializable {
        private final String affiliateId;
        private final String softwareSource;
        private final String distributionChannel;
        private final String device;
        private final String os;
        private final String osVersion;
        private final String osArch;
        private final String clientArch;
        private final String screenResolution;
        private final String cpuName;
        private final String cpuCores;
        private final String cpuSpeed;
        private final String ram;
        private final String freeDiskspace;
        private final String startupCounter;
        private final String shutdownCounter;
        private final String installDate;
        private final String lastUpdate;
        private final String screenPoints;
        private final String screenDpi;

        /**
         * Twenty positional parameters of the same type, so swapping two arguments still compiles
         * and silently stores the values in the wrong fields; the order ends with installDate,
         * lastUpdate, screenPoints and screenDpi.
         */
        public Statistics(String affiliateId, String softwareSource, String distributionChannel, String device, String os,
            String osVersion, String osArch, String clientArch, String screenResolution, String cpuName,
            String cpuCores, String cpuSpeed, String ram, String freeDiskspace, String startupCounter,
            String shutdownCounter, String installDate, String lastUpdate, String screenPoints, String screenDpi) {
            this.affiliateId = affiliateId;
            this.softwareSource = softwareSource;
            this.distributionChannel = distributionChannel;
            this.device = device;
            this.os = os;
            this.osVersion = osVersion;
            this.osArch = osArch;
            this.clientArch = clientArch;
            this.screenResolution = screenResolution;
            this.cpuName = cpuName;
            this.cpuCores = cpuCores;
            this.cpuSpeed = cpuSpeed;
            this.ram = ram;
            this.freeDiskspace = freeDiskspace;
            this.startupCounter = startupCounter;
            this.shutdownCounter = shutdownCounter;
            this.installDate = installDate;
            this.lastUpdate = lastUpdate;

            this.screenPoints = screenPoints;
            this.screenDpi = screenDpi;
        }

        /**
         * Delegates to asStatistics on the argument, so passing null throws NullPointerException.
         */
        public static Statistics create(SessionStatistics statistics) {
            return statistics.asStatistics();
        }

        /**
         * All twenty values are null except the seventeenth and eighteenth, installDate and
         * lastUpdate, which are "0". Each call returns a new instance, and any two such instances
         * compare equal.
         */
        public static Statistics createEmpty() {
            return new Statistics(null, null, null, null, null,
                    null, null, null, null, null,
                    null, null, null, null, null,
                    null, "0", "0", null, null);

        }

        public String getAffiliateId() {
            return affiliateId;
        }

        public String getClientArch() {
            return clientArch;
        }

        public String getCpuCores() {
            return cpuCores;
        }

        public String getCpuName() {
            return cpuName;
        }

        public String getCpuSpeed() {
            return cpuSpeed;
        }

        public String getDevice() {
            return device;
        }

        public String getDistributionChannel() {
            return distributionChannel;
        }

        public String getFreeDiskspace() {
            return freeDiskspace;
        }

        public String getInstallDate() {
            return installDate;
        }

        public String getLastUpdate() {
            return lastUpdate;
        }

        public String getOs() {
            return os;
        }

        public String getOsArch() {
            return osArch;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public String getRam() {
            return ram;
        }

        public String getScreenDpi() {
            return screenDpi;
        }

        public String getScreenPoints() {
            return screenPoints;
        }

        public String getScreenResolution() {
            return screenResolution;
        }

        public String getShutdownCounter() {
            return shutdownCounter;
        }

        public String getSoftwareSource() {
            return softwareSource;
        }

        public String getStartupCounter() {
            return startupCounter;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Statistics that = (Statistics) o;

            if (softwareSource != null ? !softwareSource.equals(that.softwareSource) : that.softwareSource != null)
                return false;
            if (distributionChannel != null ? !distributionChannel.equals(that.distributionChannel) : that.distributionChannel != null)
                return false;
            if (device != null ? !device.equals(that.device) : that.device != null) return false;
            if (os != null ? !os.equals(that.os) : that.os != null) return false;
            if (osVersion != null ? !osVersion.equals(that.osVersion) : that.osVersion != null)
                return false;
            if (osArch != null ? !osArch.equals(that.osArch) : that.osArch != null) return false;
            if (clientArch != null ? !clientArch.equals(that.clientArch) : that.clientArch != null)
                return false;
            if (screenResolution != null ? !screenResolution.equals(that.screenResolution) : that.screenResolution != null)
                return false;
            if (cpuName != null ? !cpuName.equals(that.cpuName) : that.cpuName != null)
                return false;
            if (cpuCores != null ? !cpuCores.equals(that.cpuCores) : that.cpuCores != null)
                return false;
            if (cpuSpeed != null ? !cpuSpeed.equals(that.cpuSpeed) : that.cpuSpeed != null)
                return false;
            if (ram != null ? !ram.equals(that.ram) : that.ram != null) return false;
            if (freeDiskspace != null ? !freeDiskspace.equals(that.freeDiskspace) : that.freeDiskspace != null)
                return false;
            if (startupCounter != null ? !startupCounter.equals(that.startupCounter) : that.startupCounter != null)
                return false;
            if (shutdownCounter != null ? !shutdownCounter.equals(that.shutdownCounter) : that.shutdownCounter != null)
                return false;
            if (installDate != null ? !installDate.equals(that.installDate) : that.installDate != null)
                return false;
            if (lastUpdate != null ? !lastUpdate.equals(that.lastUpdate) : that.lastUpdate != null)
                return false;
            if (screenPoints != null ? !screenPoints.equals(that.screenPoints) : that.screenPoints != null)
                return false;
            if (screenDpi != null ? !screenDpi.equals(that.screenDpi) : that.screenDpi != null)
                return false;
            // Returns true only when affiliateId also matches, after all other fields have passed.
            return !(affiliateId != null ? !affiliateId.equals(that.affiliateId) : that.affiliateId != null);

        }

        @Override
        public int hashCode() {
            int result = softwareSource != null ? softwareSource.hashCode() : 0;
            result = 31 * result + (distributionChannel != null ? distributionChannel.hashCode() : 0);
            result = 31 * result + (device != null ? device.hashCode() : 0);
            result = 31 * result + (os != null ? os.hashCode() : 0);
            result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
            result = 31 * result + (osArch != null ? osArch.hashCode() : 0);
            result = 31 * result + (clientArch != null ? clientArch.hashCode() : 0);
            result = 31 * result + (screenResolution != null ? screenResolution.hashCode() : 0);
            result = 31 * result + (cpuName != null ? cpuName.hashCode() : 0);
            result = 31 * result + (cpuCores != null ? cpuCores.hashCode() : 0);
            result = 31 * result + (cpuSpeed != null ? cpuSpeed.hashCode() : 0);
            result = 31 * result + (ram != null ? ram.hashCode() : 0);
            result = 31 * result + (freeDiskspace != null ? freeDiskspace.hashCode() : 0);
            result = 31 * result + (startupCounter != null ? startupCounter.hashCode() : 0);
            result = 31 * result + (shutdownCounter != null ? shutdownCounter.hashCode() : 0);
            result = 31 * result + (installDate != null ? installDate.hashCode() : 0);
            result = 31 * result + (lastUpdate != null ? lastUpdate.hashCode() : 0);
            result = 31 * result + (screenPoints != null ? screenPoints.hashCode() : 0);
            result = 31 * result + (screenDpi != null ? screenDpi.hashCode() : 0);
            result = 31 * result + (affiliateId != null ? affiliateId.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Statistics{" +
                    "affiliateId='" + affiliateId + '\'' +
                    ", softwareSource='" + softwareSource + '\'' +
                    ", distributionChannel='" + distributionChannel + '\'' +
                    ", device='" + device + '\'' +
                    ", os='" + os + '\'' +
                    ", osVersion='" + osVersion + '\'' +
                    ", osArch='" + osArch + '\'' +
                    ", clientArch='" + clientArch + '\'' +
                    ", screenResolution='" + screenResolution + '\'' +
                    ", cpuName='" + cpuName + '\'' +
                    ", cpuCores='" + cpuCores + '\'' +
                    ", cpuSpeed='" + cpuSpeed + '\'' +
                    ", ram='" + ram + '\'' +
                    ", freeDiskspace='" + freeDiskspace + '\'' +
                    ", startupCounter='" + startupCounter + '\'' +
                    ", shutdownCounter='" + shutdownCounter + '\'' +
                    ", installDate='" + installDate + '\'' +
                    ", lastUpdate='" + lastUpdate + '\'' +
                    ", screenPoints='" + screenPoints + '\'' +
                    ", screenDpi='" + screenDpi + '\'' +
                    '}';
        }
    }
}
