/*
 * Unpacks the bundled resource zip into the private "opp" directory and reads device descriptions
 * from configuration. loadResFile stores the context and starts a LoadResRunnable, which calls
 * checkVersion and then zipFileForDir. Unpacking flattens each wanted entry into the "opp"
 * directory, pulls native libraries out of any unpacked apk, and then empties and removes the temp
 * directory. getDevices and getNfcDevice parse configuration strings into DLBean objects and cache
 * them in SharedObjectCache, so later calls skip parsing. Both read the context field, so
 * loadResFile must run before them.
 */
package com.rennemex.jfpalpay_v2_dl.loadrestask;

import android.content.Context;

import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.loader.PluginLoader;
import com.rennemex.jfpalpay_v2_dl.util.LogUtils;
import com.rennemex.jfpalpay_v2_dl.util.SharedObjectCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 资源加载器
 * <p/>
 */
public class ResourceLoader extends PluginLoader {
    /**
     * Static and package-visible: LoadResRunnable passes it to checkVersion, and checkVersion
     * overwrites it with the configured version whenever that value parses.
     */
    static String vers = "1.0.0";
    private Context context;

    public ResourceLoader() {

    }

    /**
     * Returns at once; the result reaches the listener later from the new thread. The stored
     * context is the one getDevices and getNfcDevice read.
     */
    public void loadResFile(Context ctx, LoadResListener listener) {
        this.context = ctx;
        new Thread(new LoadResRunnable(this, ctx, listener)).start();
    }


    /**
     * Reads only the first entry of listFiles(), whose order is not defined, so op_tempzip is
     * expected to hold just the copied zip. It throws when the directory is missing or that file
     * is not a .zip.
     */
    protected void zipFileForDir(Context ctx) throws Exception {
        File path = new File(ctx.getDir("op_tempzip", Context.MODE_PRIVATE).getAbsolutePath());
        if (!path.exists()) {
            throw new Exception("加载资源出错!");
        }

        File[] zipFiles = path.listFiles();
        if (zipFiles.length > 0) {
            File file = zipFiles[0];
            if (file == null || !file.getName().endsWith(".zip")) {
                throw new Exception("更新文件错!");
            }

            ZipFile zipFile = new ZipFile(file.getAbsoluteFile());
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }

                String zipName = entry.getName();
                // Drops every directory part, so "libs/core.jar" is written as "opp/core.jar".
                // Entries with the same base name in different folders overwrite each other.
                String fileName = zipName.substring(zipName.lastIndexOf(File.separator) + 1);
                String logicDir = ctx.getDir("opp", Context.MODE_PRIVATE).getAbsolutePath();

                if (zipName != null && zipName.length() > 0) {
                    int extPoint = zipName.lastIndexOf('.');
                    // Requires a dot that is not the last character. "a/b.jar" gives ".jar";
                    // "a/b." and "a/b" are skipped without a log message.
                    if (extPoint > -1 && extPoint < zipName.length() - 1) {
                        String extName = zipName.substring(extPoint);
                        // Hidden names and names starting with "_" are logged and skipped. The
                        // extension is taken from the full entry name, while this test looks only
                        // at the base name.
                        if (fileName.length() > 0 && !fileName.startsWith(".") && !fileName.startsWith("_")) {
                            File outFile;
                            if (extName.equals(".bin")) {
                                outFile = new File(logicDir, fileName);
                                writeToDir(zipFile, entry, outFile);
                            } else if (extName.equals(".jar")) {
                                outFile = new File(logicDir, fileName);
                                writeToDir(zipFile, entry, outFile);
                            } else if (extName.equals(".apk")) {
                                outFile = new File(logicDir, fileName);
                                writeToDir(zipFile, entry, outFile);
                                // The apk has to be fully written first, because its native
                                // libraries are then read from the copy on disk.
                                apkHasSOWithWriteToDir(outFile, logicDir);
                            } else if (extName.equals(".so")) {
                                outFile = new File(logicDir, fileName);
                                writeToDir(zipFile, entry, outFile);
                            } else {
                                LogUtils.debug("未知格式类型,不处理.");
                            }
                        } else {
                            LogUtils.debug("未知格式类型:%s,不处理.", fileName);
                        }
                    }
                }
            }

            zipFile.close();
        }

        // Runs even when the directory is empty, deleting the zip after extraction. The directory
        // is removed last because File.delete fails on a directory that is not empty.
        for (File f : zipFiles) {
            f.delete();
        }

        path.delete();
    }

    /**
     * Copies one zip entry to resFile, creating or truncating it. Streams are closed only on the
     * normal path; an IOException goes to the caller.
     */
    private void writeToDir(ZipFile zipFile, ZipEntry ze, File resFile) throws IOException {
        int size;
        byte[] buffer;
        InputStream inStream = zipFile.getInputStream(ze);
        FileOutputStream fileStream = new FileOutputStream(resFile);
        BufferedInputStream bin = new BufferedInputStream(inStream);
        BufferedOutputStream bos = new BufferedOutputStream(fileStream);
        // available() is only an estimate. When it reports 0 or less, a 1024-byte buffer is used;
        // in every case the loop reads until end of stream.
        size = bin.available() <= 0 ? 1024 : bin.available();
        buffer = new byte[size];
        int len = 0;
        while ((len = bin.read(buffer, 0, size)) != -1) {
            bos.write(buffer, 0, len);
        }

        bos.flush();
        bos.close();
        bin.close();
        fileStream.close();
        inStream.close();
    }

    /**
     * Opens the written apk as a zip and copies each .so entry whose path contains "lib/armeabi"
     * flat into logicDir. Entries under "lib/armeabi-v7a" match as well. Errors are printed and
     * swallowed, so a broken apk does not stop the outer unpack.
     */
    private void apkHasSOWithWriteToDir(File apkFile, String logicDir) {
        try {
            String apkPath = apkFile.getAbsolutePath();
            if (apkPath != null && apkPath.length() > 0) {
                ZipFile zipFile = new ZipFile(apkPath);
                Enumeration<?> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    if (!entry.isDirectory()) {
                        String zipEntryName = entry.getName();
                        if (zipEntryName.endsWith(".so") && zipEntryName.contains("lib/armeabi")) {
                            LogUtils.debug("The .so fileName:%s.", zipEntryName);
                            int startIndex = zipEntryName.lastIndexOf("/");
                            // so file.
                            File resFile = new File(logicDir, zipEntryName.substring(startIndex + 1));
                            writeToDir(zipFile, entry, resFile);
                        }
                    }
                }

                zipFile.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns "0" when both versions match, "-2" when vs is newer than the configured version, and
     * "-1" when the configured version is empty, unparseable or newer. Versions are compared as
     * integers after removing the dots.
     */
    final String checkVersion(Context context, String vs) {
        String result=null;
        try {
            String v = loadConfigs(context, "FLAG:version");
            if ("".equals(v)) {
                throw new Exception("Need update all.");
            }
            // Example: "1.0.0" becomes 100 and "1.1.0" becomes 110. With vs "1.0.0" this gives ov
            // 100 and uv 110, so ov < uv and the result is "-1".
            int uv = Integer.parseInt(v.replace(".", ""));
            // Assigned before the comparison, so after this call the static vers holds the
            // configured string.
            vers = v;
            int ov = Integer.parseInt(vs.replace(".", ""));
            if (ov == uv) {
              return "0";
            }
            if (ov <= uv) {
            }
            else{
                return "-2";
            }
            // Reached only when ov < uv. Its catch turns the result into "-1", the same value as
            // for a missing configuration.
            throw new Exception("Need update all.");
        } catch (Exception e) {
            result =  "-1";
        }
        return result;
    }

    /**
     * Returns the cached list when there is one. Otherwise it parses "FLAG:deviceObject" into
     * swipe-type beans, with records separated by "/" and fields by "&". On any exception the list
     * built so far is returned but not cached, and it is empty if context was never set.
     */
    public List<DLBean> getDevices() {
        List<DLBean> models = null;
        try {
            models = (List<DLBean>) SharedObjectCache.getInstance().get("FLAG:deviceObject");
            if (models == null) {
                models = new ArrayList<DLBean>();
                DLBean model = null;
                String[] datas = loadConfigs(context.getApplicationContext(), "FLAG:deviceObject").split("/");
                for (String data : datas) {
                    if (data != null && data.length() > 0) {
                        LogUtils.debug("获取配置文件里的属性:%s", data);
                        String[] fs = data.split("&");
                        // Each record needs at least three "&"-separated fields; extra fields are
                        // ignored. A shorter record throws, and parsing stops there.
                        model = new DLBean(fs[0], fs[1], fs[2],"swipe");
                        models.add(model);
                    }
                }
                // Cached only after every record has parsed, so a failed parse is tried again on
                // the next call.
                SharedObjectCache.getInstance().put("FLAG:deviceObject", models);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return models;
    }

    /**
     * Same caching scheme for a single "&"-separated record with nfc type. It returns null when
     * parsing fails or fewer than three fields are present, and nothing is cached in that case.
     */
    public DLBean getNfcDevice() {
        DLBean bean = null;
        try {
            bean = (DLBean) SharedObjectCache.getInstance().get("FLAG:nfcObject");
            if (bean == null) {
                String[] datas = loadConfigs(context, "FLAG:nfcObject").split("&");
                bean = new DLBean(datas[0], datas[1], datas[2],"nfc");
                SharedObjectCache.getInstance().put("FLAG:nfcObject", bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }
}
