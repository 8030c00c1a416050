package app.common.info;

/** The host's client and device info as a plugin reads it (com.qihoo.manage.ClientInfoManager). */
public class ClientInfo {
    /**
     * All fields start null, and versionCode is held as a string.
     */
    public String pkgName;
    public String versionCode;
    public String versionName;
    public String imei;
    public String imeiMd5;
    public String imei2;
    public String androidId;
    public String oaid;
    public String serialNum;
}
