/*
 * Persists objects as Gson JSON inside a CacheObjectModel envelope, which is gzip-compressed and
 * Base64-encoded. Files live in two subfolders of the application cache location: "queue" holds
 * items waiting to be sent, and "cache" holds sent items and backups. The QueueScanner sends each
 * queued fireball, fireball update or observing session through its API, and on success moves the
 * file into the cache folder. findBestCache picks the newest unexpired cache file for a key.
 * CacheScanner deletes cache files that are corrupt or expired, and CacheFlusher empties a whole
 * folder. The scanners and flushers each run on a new thread and share the one instance from
 * getInstance.
 */
package org.dalvavia.orion.helpers;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.dalvavia.orion.AMSApplication;
import org.dalvavia.orion.apis.ApiBase;
import org.dalvavia.orion.apis.FireballCreateReportApi;
import org.dalvavia.orion.apis.FireballUpdateReportApi;
import org.dalvavia.orion.apis.MeteorReportingAddMeteorApi;
import org.dalvavia.orion.models.FireballModel;
import org.dalvavia.orion.models.MeteorObservingSessionModel;
import org.dalvavia.orion.utils.Utils;

public class CacheHelper {
    /**
     * toString returns the lower-case folder name, which is how each state becomes a path segment
     * in cacheDir + "/" + state.
     */
    public enum CacheState {
        QUEUE("queue"),
        CACHE("cache");

        private String cacheState;
        CacheState(String cacheState) { this.cacheState = cacheState; }

        @Override
        public String toString() {
            return this.cacheState;
        }
    }

    /**
     * This is the envelope written to every file: a version tag, an expiry time and the payload as
     * a JSON string.
     */
    public class CacheObjectModel {
        @SerializedName("version") public String    version     = null;
        /**
         * The expiry is an absolute Unix time in seconds, and 0 means the entry never expires.
         */
        @SerializedName("expires") public long      expires     = 0L;
        @SerializedName("payload") public String    payload     = null;

        /**
         * An entry counts as expired once the current second reaches expires. For example, with
         * expires 1000, a time of 999 is live and a time of 1000 is expired.
         */
        public boolean isExpired() {
            boolean ret = false;
            if ( expires != 0 ) {
                long timestamp = System.currentTimeMillis() / 1000L;
                if (timestamp >= expires) {
                    ret = true;
                }
            }
            return ret;
        }

        public boolean hasPayload() {
            return ( payload != null );
        }
    }

    private static CacheHelper  instance    = null;
    private File                cacheDir;
    /**
     * Static fields are left out of the JSON, and Date fields are written as year-month-day only,
     * so the time of day is not stored.
     */
    private Gson                gson        = new GsonBuilder()
                                                    .excludeFieldsWithModifiers(Modifier.STATIC)
                                                    .setDateFormat("yyyy-MM-dd")
                                                    .create();

    public static CacheHelper getInstance() {
        if ( instance == null ) {
            instance = new CacheHelper();
        }
        return instance;
    }

    /**
     * Creates the base folder and one subfolder per CacheState, so later writes and folder
     * listings find their directories.
     */
    private CacheHelper() {
        File cacheLocation = AMSApplication.getCacheLocation();
        this.cacheDir = new File(cacheLocation.getAbsolutePath());

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        for ( CacheState state : CacheState.values() ) {
            File c = new File(this.cacheDir + "/" + state);
            if ( ! c.exists() ) {
                c.mkdirs();
            }
        }
    }

    /**
     * Queue entries never expire. The file name carries the write time in seconds, so key
     * "fireball" at time 1000 becomes "fireball.1000.cache".
     */
    public boolean writeQueue(String cacheKey, Object payload) {
        long timestamp = (System.currentTimeMillis() / 1000L);

        CacheObjectModel obj = new CacheObjectModel();
        obj.version = "1.0";
        obj.expires = 0;
        obj.payload = gson.toJson(payload);

        File c = new File(this.cacheDir + "/" + CacheState.QUEUE + "/" + cacheKey + "." + timestamp + ".cache");
        return _saveCache(obj, c);
    }

    /**
     * Here expires is a duration in seconds added to the current time, and 0 keeps the entry
     * permanent. For example, 3600 at time 1000 stores 4600. The name has no timestamp, so each
     * backup of a type replaces the previous file, and the name "type.cache" still matches
     * findBestCache's "type." prefix.
     */
    public boolean writeBackup(String cacheType, Object payload, long expires) {
        long timestamp = (System.currentTimeMillis() / 1000L);

        CacheObjectModel obj = new CacheObjectModel();
        obj.version = "1.0";
        obj.expires = ( expires == 0 ? 0 : timestamp + expires );
        obj.payload = gson.toJson(payload);

        File c = new File(this.cacheDir + "/" + CacheState.CACHE + "/" + cacheType + ".cache");
        return _saveCache(obj, c);
    }

    /**
     * The file name is kept, so a sent "fireball.1000.cache" becomes findable by
     * findBestCache("fireball"). The method returns whether the rename succeeded.
     */
    public boolean moveQueueToCache(File queueFile) {
        File c = new File(this.cacheDir + "/" + CacheState.CACHE + "/" + queueFile.getName());
        return queueFile.renameTo(c);
    }

    /**
     * Returns null when no file qualifies or when its payload fails to parse. The caller casts the
     * result to clazz.
     */
    public Object loadObjectFromBestCacheFile( String cacheKey, Class<?> clazz ) {
        File cacheFile = findBestCache(cacheKey);
        if ( cacheFile != null ) {
            try {
                return gson.fromJson(_loadCache(cacheFile).payload, clazz);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Any exception while loading or parsing gives null. The QueueScanner treats null as a corrupt
     * file.
     */
    public Object loadObjectFromCacheFile( File cacheFile, Class<?> clazz ) {
        Object ret = null;
        try {
            ret = gson.fromJson(_loadCache(cacheFile).payload, clazz);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Picks the most recently modified readable, unexpired cache file named cacheKey plus ".". The
     * dot keeps key "fireball" from matching "fireballu." files. Returns null when none qualify.
     */
    public File findBestCache(String cacheKey) {
        CacheObjectModel    cacheObject;
        File                bestFile = null;

        File f =  new File(this.cacheDir + "/" + CacheState.CACHE);
        File[] fileList = f.listFiles();
        for ( int i = 0; i < fileList.length; i++ ) {
            if ( fileList[i].getName().startsWith(cacheKey + ".") ) {
                cacheObject = _loadCache(fileList[i]);
                // A file that does not load is passed over, like an expired one.
                if (cacheObject != null && !cacheObject.isExpired()) {
                    if ( bestFile == null ) {
                        bestFile = fileList[i];
                    } else if ( fileList[i].lastModified() > bestFile.lastModified() ) {
                        bestFile = fileList[i];
                    }
                }
            }
        }
        return bestFile;
    }

    /**
     * Queue files are sorted oldest modification first, so they are sent in the order they were
     * written.
     */
    public File[] findPendingFiles() {
        File f = new File(this.cacheDir + "/" + CacheState.QUEUE);
        File[] fileList = f.listFiles();
        if (fileList.length > 1) {
            Arrays.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
                }
            });
        }
        return fileList;
    }

    /**
     * Matching uses the key plus ".", as in findBestCache, and keeps the oldest-first order.
     */
    public File[] findPendingFiles(String cacheKey) {
        List<File> matchingFiles = new ArrayList<>();
        File[] fileList = findPendingFiles();
        for ( int i = 0; i < fileList.length; i++ ) {
            if ( fileList[i].getName().startsWith(cacheKey + ".") ) {
                matchingFiles.add(fileList[i]);
            }
        }
        return matchingFiles.toArray(new File[0]);
    }

    /**
     * Deletion runs on a new thread, so the method returns before the files are gone.
     */
    public void flushCache(CacheState cacheState) {
        Thread t = new Thread(new CacheHelper.CacheFlusher(cacheState));
        t.start();
    }
    /**
     * The two folders are emptied on two independent threads.
     */
    public void flushAllCache() {
        flushCache(CacheState.QUEUE);
        flushCache(CacheState.CACHE);
    }

    public void runQueueScanner(Context mContext) {
        Thread t = new Thread(new QueueScanner(mContext));
        t.start();
    }

    public void runCacheScanner(Context mContext) {
        Thread t = new Thread(new CacheScanner(mContext));
        t.start();
    }

    // Private methods

    private boolean _saveCache(CacheObjectModel obj, File outFile) {
        String json = gson.toJson(obj);
        json = compress(json);
        return filePutContents(outFile, json);
    }

    /**
     * A missing file, or text that does not decode and parse into an envelope, gives null. Callers
     * treat null as corrupt.
     */
    private CacheObjectModel _loadCache(File file) {
        String json = fileGetContents(file);
        json = decompress(json);

        CacheObjectModel obj = null;
        try {
            obj = gson.fromJson(json, CacheObjectModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    private String fileGetContents(File file) {
        String ret;
        if ( !file.exists() ) {
            ret = null;
        } else {
            StringBuilder text = new StringBuilder();

            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    // A newline is appended after every line, so the text, which Base64.DEFAULT
                    // wraps into lines, is read back with its line breaks.
                    text.append('\n');
                }
                br.close();
            } catch (IOException e) {
            }
            ret = text.toString();
        }
        return ret;
    }

    /**
     * FileWriter replaces any existing content of the file. Any exception is printed and reported
     * as false.
     */
    private boolean filePutContents(File file, String data) {
        boolean ret;
        try {
            FileWriter fw = new FileWriter(file);
            fw.append(data);
            fw.flush();
            fw.close();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * On any exception the input is returned unchanged. getBytes here and new String in decompress
     * both use the platform default charset, so the two sides match.
     */
    private String compress(String string) {
        String ret = string;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(string.getBytes());
            gos.close();
            byte[] compressed = os.toByteArray();
            os.close();
            ret = Base64.encodeToString(compressed, Base64.DEFAULT);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * If Base64 decoding or gunzipping fails, the input is returned unchanged.
     */
    private String decompress(String compressedString) {
        String ret = compressedString;
        try {
            byte[] compressed = Base64.decode(compressedString, Base64.DEFAULT);

            ByteArrayInputStream is = new ByteArrayInputStream(compressed);
            GZIPInputStream gis = new GZIPInputStream(is, 32);
            // collect all bytes first so multi-byte characters are not split between chunks
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] data = new byte[32]; // 32 bytes at a time

            int bytesRead;
            while ((bytesRead = gis.read(data)) != -1) {
                out.write(data, 0, bytesRead);
            }
            gis.close();
            is.close();
            ret = new String(out.toByteArray());
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Deletes every file in the chosen folder, while the folder itself stays in place.
     */
    private class CacheFlusher implements Runnable {
        private CacheState cacheState;
        public CacheFlusher(CacheState cacheState) {
            this.cacheState = cacheState;
        }

        @Override
        public void run() {
            if ( this.cacheState == CacheState.QUEUE ) {
                File q = new File(cacheDir + "/" + CacheState.QUEUE);
                File[] fileList = q.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    fileList[i].delete();
                }
            } else if ( this.cacheState == CacheState.CACHE ) {
                File c = new File(cacheDir + "/" + CacheState.CACHE);
                File[] fileList = c.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    fileList[i].delete();
                }
            }
        }
    }

    private class QueueScanner implements Runnable {
        private Context mContext;
        public QueueScanner( Context mContext ) {
            this.mContext = mContext;
        }

        @Override
        public void run() {
            Utils.logInfo("QScan - Initialized");
            // Without a connection the scan exits before touching any file, so everything stays
            // queued.
            if (!AMSApplication.hasConnection()) {
                Utils.logInfo("QScan - No connection found, exiting.");
                return;
            }

            Utils.logInfo("QScan - Scanning for items.");
            final File[] pendingFiles = findPendingFiles();
            Utils.logInfo("QScan - " + pendingFiles.length + " pending item(s) found.");

            for (int i = 0; i < pendingFiles.length; i ++) {
                // A final copy of the loop index lets the callbacks log and move the right file.
                final int index = i;
                // The dispatch goes by name prefix. Because the dot follows the key, "fireball."
                // does not match "fireballu." files. Files with any other prefix are left in the
                // queue untouched.
                if (pendingFiles[i].getName().startsWith("fireball.")) {
                    FireballModel fireballReport = (FireballModel)loadObjectFromCacheFile(pendingFiles[index], FireballModel.class);
                    if (fireballReport != null) {
                        Utils.logInfo("QScan - " + index + " - loaded, sending...");
                        FireballCreateReportApi api = new FireballCreateReportApi(this.mContext);
                        api.fireball = fireballReport;
                        // Only a successful response moves the file into the cache folder. A
                        // failed item stays queued and is retried on the next scan.
                        api.setCallback(new ApiBase.ApiCallback<FireballCreateReportApi.ApiResult>() {
                            @Override
                            public void onResponse(boolean responseOk, FireballCreateReportApi.ApiResult response) {
                                if (responseOk) {
                                        Utils.logInfo("QScan - " + index + " - sent.");
                                        moveQueueToCache(pendingFiles[index]);
                                    } else {
                                        Utils.logInfo("QScan - " + index + " - failed.");
                                    }
                            }
                        });
                        api.call();
                    } else {
                        Utils.logInfo("QScan - " + index + " - corrupt, removing.");
                        pendingFiles[index].delete();
                    }
                } else if (pendingFiles[i].getName().startsWith("fireballu.")) {
                    FireballModel fireballReport = (FireballModel)loadObjectFromCacheFile(pendingFiles[index], FireballModel.class);
                    if (fireballReport != null) {
                        Utils.logInfo("QScan - " + index + " - loaded, sending...");
                        FireballUpdateReportApi api = new FireballUpdateReportApi(this.mContext);
                        api.fireball = fireballReport;
                        api.setCallback(new ApiBase.ApiCallback<FireballUpdateReportApi.ApiResult>() {
                            @Override
                            public void onResponse(boolean responseOk, FireballUpdateReportApi.ApiResult response) {
                                if (responseOk) {
                                    Utils.logInfo("QScan - " + index + " - sent.");
                                    moveQueueToCache(pendingFiles[index]);
                                } else {
                                    Utils.logInfo("QScan - " + index + " - failed.");
                                }
                            }
                        });
                        api.call();
                    } else {
                        Utils.logInfo("QScan - " + index + " - corrupt, removing.");
                        pendingFiles[index].delete();
                    }
                } else if (pendingFiles[i].getName().startsWith("observing.")) {
                    MeteorObservingSessionModel observingSession = (MeteorObservingSessionModel)loadObjectFromCacheFile(pendingFiles[index], MeteorObservingSessionModel.class);
                    if ( observingSession != null ) {
                        Utils.logInfo("QScan - " + index + " - loaded, sending...");
                        MeteorReportingAddMeteorApi api = new MeteorReportingAddMeteorApi(this.mContext);
                        api.session = observingSession;
                        api.setCallback(new ApiBase.ApiCallback<MeteorReportingAddMeteorApi.ApiResult>() {
                            @Override
                            public void onResponse(boolean responseOk, MeteorReportingAddMeteorApi.ApiResult response) {
                                if (responseOk) {
                                    Utils.logInfo("QScan - " + index + " - sent.");
                                    moveQueueToCache(pendingFiles[index]);
                                } else {
                                    Utils.logInfo("QScan - " + index + " - failed.");
                                }
                            }
                        });
                        api.call();
                    } else {
                        Utils.logInfo("QScan - " + index + " - corrupt, removing.");
                        pendingFiles[index].delete();
                    }
                }
            }
            Utils.logInfo("QScan - Completed.");
        }
    }

    /**
     * Loads every file in the cache folder and deletes those that fail to load or have expired,
     * counting each kind for the final log line.
     */
    private class CacheScanner implements Runnable {
        private Context mContext;
        public CacheScanner( Context mContext ) {
            this.mContext = mContext;
        }

        @Override
        public void run() {
            int         removedCorrupt = 0;
            int         removedExpired = 0;
            Utils.logInfo( "CScan - Initialized");

            File c = new File(cacheDir + "/" + CacheState.CACHE);
            File[] cacheFiles = c.listFiles();
            Utils.logInfo( "CScan - Found " + cacheFiles.length + " item(s).");
            for ( int i = 0; i < cacheFiles.length; i ++ ) {
                CacheObjectModel cacheObject = _loadCache(cacheFiles[i]);
                if ( cacheObject == null ) {
                    cacheFiles[i].delete();
                    removedCorrupt++;
                } else {
                    if (cacheObject.isExpired()) {
                        cacheFiles[i].delete();
                        removedExpired++;
                    }
                }
            }
            StringBuilder log = new StringBuilder();
            log.append("CScan - Completed: ");
            // The healthy count is the total minus the deleted files. For example, 10 files with 2
            // corrupt and 1 expired log "7 healthy item(s), removed 2 corrupt item(s), removed 1
            // expired item(s)."
            log.append(cacheFiles.length - removedCorrupt - removedExpired);
            log.append(" healthy item(s)");
            if ( removedCorrupt > 0 ) {
                log.append(", removed ");
                log.append(removedCorrupt);
                log.append(" corrupt item(s)");
            }
            if ( removedExpired > 0 ) {
                log.append(", removed ");
                log.append(removedExpired);
                log.append(" expired item(s)");
            }
            log.append(".");
            Utils.logInfo( log.toString() );
        }
    }
}
