/*
 * Ensures the Bible data for a language id is installed, then calls the subclass's afterDownload.
 * If the data is already installed, afterDownload runs at once. If it is not and no network is
 * active, a dialog says a connection is needed. Otherwise a confirmation dialog starts a chain of
 * asynchronous tasks: fetch a JSON listing, parse it for the EPUB URL, download the file with a
 * progress dialog, unpack it, and only then call afterDownload. The context must be an Activity,
 * because DownloadFile receives it cast to one.
 */
package com.evbelia.btnotes.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.evbelia.btnotes.R;
import com.evbelia.nwtutils.DownloadFile;
import com.evbelia.nwtutils.DownloadJsonTask;
import com.evbelia.nwtutils.JWJsonParser;
import com.evbelia.nwtutils.Lang;
import com.evbelia.nwtutils.NwtUtils;

import java.io.InputStream;

public abstract class BibleDownload {

    /**
     * Set by startDownload and read later by the asynchronous callbacks, so they use whatever id
     * is current when they run.
     */
    private int selectedLang;
   private Resources res;
    private final Context context;

    public BibleDownload(Context context){

        res = context.getResources();
        this.context = context;
    }

   public void startDownload(int id){

       this.selectedLang = id;
       // The installation check depends on the language id, on whether that language is in EPUB
       // mode for the configured data version, and on the data version itself.
       if (!NwtUtils.checkInstallation(context, id,NwtUtils.isEpubMode(id,res.getInteger(R.integer.data_version)),
               res.getInteger(R.integer.data_version) )) {
               if (!isOnline()) {
                   AlertDialog.Builder builder = new AlertDialog.Builder(context);
                   builder.setTitle(R.string.download_dialog).setMessage(R.string.need_internet_connection);
                   builder.create().show();
               } else {
                   final Lang l = NwtUtils.getLangFromId(context, selectedLang);
                   // The language code selects the matching entry when the JSON listing is parsed.
                   final String code = l.getCode();
                   final NwtUtils nwtUtils = new NwtUtils(context, selectedLang);
                   AlertDialog.Builder builder = new AlertDialog.Builder(context);
                   builder.setTitle(R.string.download_dialog).setMessage(R.string.download_dialog_msg)
                           .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {


                                       new DownloadJsonTask() {
                                           @Override
                                           protected void onPostExecute(final InputStream inputStream) {
                                               try {
                                                   final String filename = NwtUtils.getBibleFileName(context, selectedLang);
                                                   // The parser takes the language code, the "EPUB"
                                                   // format and the target file name, and returns the
                                                   // URL to download.
                                                   final String url = new JWJsonParser().parse(inputStream, code, "EPUB",filename);

                                                   final ProgressDialog dialog = new ProgressDialog(context);

                                                   dialog.setMessage(context.getString(R.string.downloading));
                                                   dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                   // The user cannot cancel the progress dialog;
                                                   // DownloadFile closes it when it finishes.
                                                   dialog.setCancelable(false);
                                                   dialog.show();

                                                   new DownloadFile((Activity)context,url, filename, dialog) {
                                                       @Override
                                                       protected void onPostExecute(String result) {
                                                           // The epub is processed before afterDownload, so the
                                                           // subclass sees installed data. A failed download
                                                           // or unpack installs nothing and skips afterDownload.
                                                           boolean installed = result == null && nwtUtils.processBibleEpub(selectedLang, filename);
                                                           // DownloadFile's own onPostExecute closes the progress dialog
                                                           super.onPostExecute(result);
                                                           if (installed) afterDownload();
                                                       }
                                                   }.execute(url);

                                               } catch (Exception e) {
                                                   e.printStackTrace();
                                                   Toast.makeText(context, R.string.downloading_failed, Toast.LENGTH_SHORT).show();
                                               }
                                           }
                                       }.execute(nwtUtils.getBibleUrl(context, l));

                                       // The confirmation dialog closes right after the listing
                                       // task is started; the rest of the chain runs after this
                                       // handler returns.
                                       dialog.dismiss();
                               }
                           })
                           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.dismiss();
                               }
                           });
                   builder.create().show();

               }


       } else {
           // The data is already installed, so the subclass continues immediately.
           afterDownload();

       }

    }

    public abstract void afterDownload();


    /**
     * True only when an active network exists and reports itself connected; getActiveNetworkInfo
     * returns null when there is none.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }


}
