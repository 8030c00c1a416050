/*
 * Records a network type and subtype pair and logs both, with the static suffix appended, each
 * time an instance is built.
 */
package app.util.network;

import app.util.Logger;

public class NetStatType{
    /**
     * Appended as-is to every log line, so it prints as null until assigned.
     */
    public static String suffix;
    public int netType;
    public int subNetType;

    public NetStatType(int type, int subType) {
        this.netType = type;
        this.subNetType = subType;
        Logger.log("NetUtils", "netType: " + type + " subNetType: " + subType + "" + NetStatType.suffix);
    }

    public NetStatType(int type, String proxyHost, int proxyPort, int subType) {
        this.netType = type;
        this.subNetType = subType;
        Logger.log("NetUtils", "xx netType: " + type + " subNetType: " + subType + "" + NetStatType.suffix);
    }
}
