/*
 * Keeps one process-wide manager that tracks a native patch ("s") and a Java patch ("p") under a
 * per-appId folder in the PatchLoader base directory, asks a server for newer files, and applies
 * them through PatchLoader. init must run before getInstance, which otherwise throws; init also
 * initialises PatchLoader, whose instance the constructor reads. checkUpdate only downloads files
 * into the patch paths, while loadSoPatch and loadPatch ask shouldUpdate whether the file on disk
 * should be handed to the loader. Nothing is applied until enabled is set true, and nothing is
 * fetched until setServerUrl supplies a non-empty URL.
 */
package com.qihoo.antispam.holmes.patch;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.antispam.loader.PatchLoader;
import com.qihoo.antispam.loader.PatchLoader.PatchInfo;
import com.qihoo.antispam.holmes.config.DetectConfig;
import com.qihoo.antispam.holmes.net.HttpClient;
import com.qihoo.antispam.util.HolmesLogger;
import com.qihoo.antispam.util.IoUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class PatchManager {


    public Context context;
    /**
     * Left empty, this makes checkUpdate return at once.
     */
    public String serverUrl = "";
    /**
     * Checked first in shouldUpdate; while false, neither load method applies anything.
     */
    public boolean enabled = false;
    public String appId;
    public DetectConfig config;
    public PatchLoader patchLoader;

    /**
     * filePath is where downloads land and where versions are read from; targetPath points into
     * the "/t/" folder.
     */
    public PatchInfo soPatchInfo;
    public PatchInfo patchInfo;
    public String abi;

    /**
     * Set once by init; later init calls, even with other arguments, leave the existing manager in
     * place.
     */
    public static PatchManager instance = null;
    public static PatchManager getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("manager not init");
        }
        return instance;
    }

    public static void init(Context context, String appId, DetectConfig config){
        if (instance == null) {
            PatchLoader.init(context);
            instance = new PatchManager(context, appId, config);
        }
    }

    public PatchManager(Context context, String appId, DetectConfig config) {
        this.context = context;
        this.appId = appId;
        this.config = config;
        // detectAbi only uses context, which is already assigned above, so it can run before
        // patchLoader is set.
        this.abi = detectAbi();
        this.patchLoader = PatchLoader.instance;
        // Downloads go to <base>/d/<appId>/s and /p, and apply targets sit under
        // <base>/t/<appId>/.
        String baseDir = patchLoader.getBaseDir() + "/d/" + this.appId;
        String tempDir = patchLoader.getBaseDir() + "/t/" + this.appId;
        File d = new File(baseDir);
        if (!d.exists()) {
            d.mkdirs();
        }
        String soTargePath = baseDir + "/s";
        String targetPath = baseDir + "/p";
        int soVersion = patchLoader.readVersion(soTargePath);
        int version = patchLoader.readVersion(targetPath);
        soPatchInfo = PatchInfo.create();
        patchInfo = PatchInfo.create();
        soPatchInfo.setVersion(soVersion);
        soPatchInfo.setFilePath(soTargePath);
        // This second setVersion replaces the file version read above, so the info starts with the
        // version the loader reports; shouldUpdate compares the file on disk against that.
        soPatchInfo.setVersion(patchLoader.getSoVersion());
        soPatchInfo.setTargetPath(tempDir + "/s.so");
        patchInfo.setVersion(version);
        patchInfo.setFilePath(targetPath);
        patchInfo.setVersion(patchLoader.getPatchVersion());
        patchInfo.setTargetPath(tempDir + "/p");
        patchInfo.setClassName("com.qihoo.antispam.robust.PatchesInfoImpl");

    }

    /**
     * Tries three sources in order: the ELF header of libHolmes.so in nativeLibraryDir, the
     * primaryCpuAbi field read by reflection, then the first entry of Build.SUPPORTED_ABIS. The
     * first non-empty result is returned, and if none yields one the result is "".
     */
    private String detectAbi(){
        String cpuAbi = "";
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            File file = new File(ai.nativeLibraryDir);

            File[] files = file.listFiles();
            assert files != null;
            for (File f: files) {
                if (f.getName().equals("libHolmes.so")) {
                    FileInputStream fin = new FileInputStream(f);
                    DataInputStream dis = new DataInputStream(fin);
                    // e_machine field of the ELF header (little endian)
                    dis.skipBytes(18);
                    // Two bytes combined little-endian, e.g. 0xB7 then 0x00 gives 183, which maps
                    // to arm64-v8a; a value not in the switch leaves "" so the next source is
                    // tried.
                    int type = dis.readUnsignedByte() + dis.readUnsignedByte() * 256;
                    dis.close();
                    switch (type) {
                        case 40:
                            cpuAbi = "armeabi";
                            break;
                        case 3:
                            cpuAbi = "x86";
                            break;
                        case 62:
                            cpuAbi = "x86_64";
                            break;
                        case 183:
                            cpuAbi = "arm64-v8a";
                            break;
                        default:
                            cpuAbi = "";
                            break;
                    }
                    // Only the first libHolmes.so found is examined.
                    break;
                }
            }

            if(!TextUtils.isEmpty(cpuAbi)){
                return cpuAbi;
            }
        }catch (Exception ignored){

        }
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // Any failure to find or read this field falls through to the next source.
            Field field = appInfo.getClass().getDeclaredField("primaryCpuAbi");
            cpuAbi = (String) field.get(appInfo);
            if(!TextUtils.isEmpty(cpuAbi)){
                return cpuAbi;
            }
        } catch (Exception ignored){
        }
        try {
            cpuAbi = Build.SUPPORTED_ABIS[0];
        } catch (Exception ignored){
        }
        return cpuAbi;
    }

    public void setServerUrl(String url){
        this.serverUrl = url;
    }

    public boolean loadSoPatch(){
        boolean success = false;
        // On success the info takes the version of the file it just applied, so the same file is
        // then no longer newer than the recorded version.
        if (shouldUpdate(soPatchInfo)) {
      try {
        soPatchInfo.setVersion(patchLoader.readVersion(soPatchInfo.getFilePath()));
        success = patchLoader.apply(soPatchInfo);

      } catch (Exception e) {
        e.printStackTrace();
      }
      // Logged only when an update was attempted.
      HolmesLogger.debug(null, "%s", "loadSoPatch: " + success);
    }
        return success;
    }

    public void checkUpdate(){
        if (serverUrl.isEmpty()) {
            return;
        }
        // Reports the current Java and native patch versions, the ABI and the config fields as
        // query parameters.
        String urlStr = serverUrl + "?sver=" + this.appId +
                "&jver=" + patchInfo.getVersion() +
                "&sover=" + soPatchInfo.getVersion() +
                "&abi=" + this.abi +
                "&channel=" + config.channel +
                "&appkey=" + config.appKey +
                "&package=" + config.packageName +
                "&osv=" + config.osVersion +
                "&devicemodel=" + config.deviceModel;
        try {
            HashMap<String, String> paramMap = new HashMap<String, String>();
            String resultJsonStr = HttpClient.get(urlStr, paramMap).getText();
            if (TextUtils.isEmpty(resultJsonStr)) {
              return;
            }
            JSONObject resultJson = new JSONObject(resultJsonStr);
            // Downloads happen only when code is 0; a missing "data", "jver" or "spver" field
            // throws JSONException, which is caught, so neither file is fetched. Files written
            // here are applied only on a later load call.
            if(resultJson.getInt("code") == 0){
                JSONObject dataJson = resultJson.getJSONObject("data");
                // Both values are used as download URLs, and an empty string skips that patch.
                String jsonPatchUrl = dataJson.getString("jver");
                String soPatchUrl = dataJson.getString("spver");
                if (!jsonPatchUrl.isEmpty()) {
                    downloadFile(jsonPatchUrl, patchInfo.getFilePath());
                }
                if (!soPatchUrl.isEmpty()) {
                    downloadFile(soPatchUrl, soPatchInfo.getFilePath());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean loadPatch(){
        boolean success = false;
        if (shouldUpdate(patchInfo)) {
            try {
                patchInfo.setVersion(patchLoader.readVersion(patchInfo.getFilePath()));
                success = patchLoader.apply(patchInfo);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * True only when enabled and the file on disk has a non-zero version, and then either the
     * patch is not installed or the disk version is higher. E.g. recorded 3 and file 5 gives true;
     * file 3 gives false unless not installed; file 0 always gives false.
     */
    private boolean shouldUpdate(PatchInfo patchInfo){
        if (!enabled) {
            return false;
        }
        int version = patchInfo.getVersion();
        int updateVersion = patchLoader.readVersion(patchInfo.getFilePath());
        if (updateVersion == 0) {
            return false;
        }
        if (!patchInfo.isInstalled()) {
          return true;
        }
        return updateVersion > version;
    }

    /**
     * Any failure is printed and swallowed, so callers cannot tell whether the file was written.
     */
    private void downloadFile(String url, String filePath){
        try {
            URL patchUrl = new URL(url);
            HashMap<String, String> paramMap = new HashMap<String, String>();
            HttpClient httpClient = new HttpClient(patchUrl, paramMap);
            HttpClient.HttpResponse response = httpClient.execute();
            byte[] binary = null;
            int status = -1;
            if (response != null) {
              binary = response.getBody();
              status = response.getCode();
              IoUtils.closeAll(response);
            }
            // The file is written only for status 200 with a body; the response is closed before
            // writing.
            if (status == 200 && binary != null) {
                File target = new File(filePath);
                // The paths built in the constructor always include a folder, so getParentFile is
                // not null here.
                if (!target.getParentFile().exists()) {
                    target.getParentFile().mkdirs();
                }
                // The patch path is overwritten in place.
                FileOutputStream fOut = new FileOutputStream(target);
                try {
                    fOut.write(binary);
                    fOut.flush();
                } catch (IOException e) {
                    // A failed write deletes the file so no truncated patch stays at this path.
                    target.delete();
                    throw e;
                } finally {
                    fOut.close();
                }
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
