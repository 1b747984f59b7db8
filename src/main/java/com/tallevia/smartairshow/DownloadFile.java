/*
 * Downloads an APK through the system DownloadManager and opens the package installer once that
 * download finishes. The constructor gets the DownloadManager service. downloadAppFile enqueues
 * ApkDownloadURL into the public Downloads folder and stores the returned id in enqueueId. The
 * receiver field checks each completion broadcast against that id before it queries the download's
 * status. ApkDownloadURL must be set before downloadAppFile runs.
 */
package com.tallevia.smartairshow;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

public class DownloadFile {

    private DownloadManager downloadManager;
    private final String TAG = DownloadFile.class.getSimpleName();
    /**
     * Id returned by the last enqueue call; it stays 0 until downloadAppFile runs, and each new
     * call replaces it.
     */
    long enqueueId=0;
    private Context context;
    private Handler updateHandler;
    public static final String UPDATEAPP ="updateApp";
    public static final int UPDATEAPP_OK = 1;
    public static final int UPDATEAPP_FAIL = 2;
    public static final int UPDATEAPP_DOWNLOAD =3;
    public String ApkDownloadURL;

    public DownloadFile(Context context,Handler mHandler){
        this.context =context;
        updateHandler = mHandler;
        downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public void downloadAppFile(){
        DownloadManager.Request down = new DownloadManager.Request(Uri.parse(ApkDownloadURL));
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
        down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        down.setTitle("apk_title");
        down.setDescription("apk_description");
        down.setVisibleInDownloadsUi(true);
        down.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getFileName(ApkDownloadURL));
        enqueueId = downloadManager.enqueue(down);
    }

    private String getFileName(String url) {
        return url.substring(url.lastIndexOf("/"),url.length());
    }

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            // Broadcasts for any other download are ignored.
            if(enqueueId==completeDownLoadId){
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(enqueueId);
                Cursor c = downloadManager.query(query);
                // moveToFirst fails when the query finds no row; the cursor is closed either way,
                // and statuses other than successful do nothing.
                if(c.moveToFirst()){
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                        // COLUMN_LOCAL_FILENAME holds a plain path, so the scheme is prepended to
                        // form a file Uri.
                        promptInstall(Uri.parse("file://" + uriString));
                    }
                }
                c.close();
            }
        }
    };


    private void promptInstall(Uri file) {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW).setDataAndType(file,
                "application/vnd.android.package-archive");
        // Required because startActivity is called on a Context that need not be an Activity.
        promptInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(promptInstall);
    }

}
