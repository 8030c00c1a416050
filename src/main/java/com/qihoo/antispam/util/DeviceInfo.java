package com.qihoo.antispam.util;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.qihoo.antispam.robust.ChangeQuickRedirect;
import com.qihoo.antispam.robust.PatchProxy;
import com.qihoo.antispam.robust.PatchProxyResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * @description:调用系统接口，获取制定信息，优化缓存等等
 */
public class DeviceInfo {
    public static int defaultMaxTimes = 1;

    public static boolean enabled;

    public static ChangeQuickRedirect changeQuickRedirect;

    public static void setDefaultMaxTimes(int max) {
        defaultMaxTimes = max;
    }

    public static String getMeid(Context ctx) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx}, null, changeQuickRedirect, true, 235, new Class[]{Context.class}, String.class);
        if (proxy.isSupported) return (String) proxy.result;
        InfoProvider infoProvider = InfoProvider.get(IdType.MEID);
        if (infoProvider == null) {
            infoProvider = new InfoProvider(IdType.MEID, new Permission[]{Permission.READ_PHONE}, ctx, defaultMaxTimes) {
                @Override
                public Object get(Object... args) {
                    PatchProxyResult proxy = PatchProxy.proxy(new Object[]{args}, this, changeQuickRedirect, false, 238, new Class[]{Object[].class}, Object.class);
                    if (proxy.isSupported) return proxy.result;
                    String meid = "";
                    return TextUtils.isEmpty(meid) ? null : meid;
                }
            };
        }
        Object obj = infoProvider.getInfo();
        return obj != null ? (String) obj : "";
    }

    public static String getImei(Context ctx) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx}, null, changeQuickRedirect, true, 233, new Class[]{Context.class}, String.class);
        if (proxy.isSupported) return (String) proxy.result;
        InfoProvider infoProvider = InfoProvider.get(IdType.IMEI);
        if (infoProvider == null) {
            infoProvider = new InfoProvider(IdType.IMEI, new Permission[]{Permission.READ_PHONE}, ctx, defaultMaxTimes) {
                @Override
                public Object get(Object... args) {
                    PatchProxyResult proxy = PatchProxy.proxy(new Object[]{args}, this, changeQuickRedirect, false, 236, new Class[]{Object[].class}, Object.class);
                    if (proxy.isSupported) return proxy.result;
                    String imei = DeviceInfo2.getDeviceId(mContext);
                    return TextUtils.isEmpty(imei) ? null : imei;
                }
            };
        }
        Object obj = infoProvider.getInfo();
        return obj != null ? (String) obj : "";
    }

    public static String getImeiBySlot(Context ctx, final int slot) {
        PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ctx, new Integer(slot)}, null, changeQuickRedirect, true, 234, new Class[]{Context.class, Integer.TYPE}, String.class);
        if (proxy.isSupported) return (String) proxy.result;
        IdType idType = IdType.IMEI_1;
        if (slot == 0) {
            idType = IdType.IMEI_0;
        }
        InfoProvider infoProvider = InfoProvider.get(idType);
        if (infoProvider == null) {
            infoProvider = new InfoProvider(idType, new Permission[]{Permission.READ_PHONE}, ctx, defaultMaxTimes) {

                @Override
                public Object get(Object... args) {
                    PatchProxyResult proxy = PatchProxy.proxy(new Object[]{args}, this, changeQuickRedirect, false, 237, new Class[]{Object[].class}, Object.class);
                    if (proxy.isSupported) return proxy.result;
                    String imei = DeviceInfo2.getDeviceIdBySlot(mContext, slot);
                    return TextUtils.isEmpty(imei) ? null : imei;
                }
            };
        }
        Object obj = infoProvider.getInfo();
        return obj != null ? (String) obj : "";
    }

    public static abstract class InfoProvider {
        public static ChangeQuickRedirect changeQuickRedirect;
        public int times;
        public int max_times = 1;
        public Permission[] permissions;
        public Object value = null;
        public static Map infos = new HashMap();
        public IdType key;
        public Context mContext;

        public String appPath;
        public String sdPath;
        private static final String key_private = "Y2VlYTE2N2E1YTM2ZGVkZA==";

        private boolean checkPermissions() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 243, new Class[0], boolean.class);
            if (proxy.isSupported) return (boolean) proxy.result;
            if (this.permissions == null || this.permissions.length == 0)
                return true;
            for (Permission permission : this.permissions) {
                boolean hasPermission = PermissionUtils.hasPermission(mContext, permission.getPermissionName());
                if (!hasPermission) {
                    return hasPermission;
                }
            }
            return true;
        }

        private boolean onGet() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 242, new Class[0], boolean.class);
            if (proxy.isSupported) return (boolean) proxy.result;
            return this.times < max_times && checkPermissions();
        }

        public abstract Object get(Object... args);

        private void saveInfo() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 244, new Class[0], void.class);
            if (proxy.isSupported) return;
            if (value == null) return;
            String appFilePath = appPath + "ceea167_" + key.ordinal();
            String sdFilePath = sdPath + "ceea167_" + (key.ordinal() + 7);
            IoUtils.writeBytesAtomic(appFilePath, AesUtil.encrypt(value.toString(), key_private));
            IoUtils.writeBytesAtomic(sdFilePath, AesUtil.encrypt(value.toString(), key_private));
        }

        private boolean readInfo() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 245, new Class[0], boolean.class);
            if (proxy.isSupported) return (boolean) proxy.result;
            String filePath = appPath + "ceea167_" + key.ordinal();
            String sdFilePath = sdPath + "ceea167_" + (key.ordinal() + 7);
            // 优先读取应用目录中的副本，没有时再读取SD卡
            String info = IoUtils.readTextFromPath(filePath);
            if (TextUtils.isEmpty(info)) {
                info = IoUtils.readTextFromPath(sdFilePath);
            }
            if (!TextUtils.isEmpty(info)) {
                String infoVal = AesUtil.decrypt(info, key_private);
                if (!TextUtils.isEmpty(infoVal)) {
                    this.value = infoVal;
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }

        public static InfoProvider get(IdType id) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{id}, null, changeQuickRedirect, true, 241, new Class[]{IdType.class}, InfoProvider.class);
            if (proxy.isSupported) return (InfoProvider) proxy.result;
            return (InfoProvider) infos.get(id);
        }

        public InfoProvider get() {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 240, new Class[0], InfoProvider.class);
            if (proxy.isSupported) return (InfoProvider) proxy.result;
            if (infos.get(key) == null) {
                infos.put(key, this);
            }
            return (InfoProvider) infos.get(key);
        }

        private void updateObject(InfoProvider info) {
            if (info != this) {
                info.max_times = max_times;
                times = info.times;
            }

        }

        public Object getInfo(Object... args) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{args}, this, changeQuickRedirect, false, 239, new Class[]{Object[].class}, Object.class);
            if (proxy.isSupported) return proxy.result;
            if (this != infos.get(key)) {
                return get().getInfo();
            }
            if (this.readInfo()) {
                return this.value;
            }
            if (onGet()) {
                times++;
                this.value = get(args);
                if (this.value != null && !TextUtils.isEmpty(this.value.toString())) {
                    saveInfo();
                }
            }
            return value;

        }

        public InfoProvider(IdType key, Permission[] permissions, Context ctx) {
            this(key, permissions, ctx, defaultMaxTimes);
        }

        public InfoProvider(IdType key, Permission[] permissions, Context ctx, int max_times) {
            this.key = key;
            this.max_times = max_times;
            this.permissions = permissions;
            this.mContext = ctx;
            if (infos.get(key) == null) {

                appPath = ctx.getFilesDir().getParent() + File.separator + ".sdk/";
                sdPath = Environment.getExternalStorageDirectory() + File.separator + ".sdk/";
                infos.put(key, this);
            } else {
                InfoProvider info = (InfoProvider) infos.get(key);
                updateObject(info);

            }

        }
    }

    public enum IdType {
        IMEI, IMEI_0, IMEI_1, MEID, QDAS_M1, QDAS_M2;

        public static ChangeQuickRedirect changeQuickRedirect;
    }

    public enum Permission {
        READ_PHONE(Manifest.permission.READ_PHONE_STATE, 1);

        public static ChangeQuickRedirect changeQuickRedirect;

        public int id;

        public String permissionName;

        Permission(String name, int id) {
            this.permissionName = name;
            this.id = id;
        }

        public String getPermissionName() {
            return this.permissionName;
        }
    }

}
