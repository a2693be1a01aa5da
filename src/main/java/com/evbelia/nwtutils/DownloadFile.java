package com.evbelia.nwtutils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFile extends AsyncTask<String, String, String> {
	private final File mainDir = new File(
			Environment.getExternalStorageDirectory(), "FloatingBible");

	private Context context;
	private File outputfile;
	private String url;
	private ProgressDialog dialog;
	private String filename;

	public DownloadFile(Activity context, String url, String filename,
			ProgressDialog dialog) {
		this.context = context;
		this.outputfile = new File(mainDir, filename);
		this.url = url;
		this.filename = filename;
		this.dialog = dialog;
	}

	@Override
	protected String doInBackground(String... aurl) {
		int count;

		HttpURLConnection conexion = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(aurl[0]);
			conexion = (HttpURLConnection) url.openConnection();
			conexion.connect();
			// getting file length
			int lenghtOfFile = conexion.getContentLength();
			// this will be useful so that you can show a tipical 0-100%
			// progress bar
			Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

			// input stream to read file
			input = conexion.getInputStream();

			File folder = new File(Environment.getExternalStorageDirectory(),
					"FloatingBible");
			if (!folder.mkdirs()) {
				Log.e("ANDRO_ASYNC", "Directory not created");
			}

			// file output
			output = new FileOutputStream(outputfile);

			// we have the data and we can write it
			byte data[] = new byte[4096];

			long total = 0;

			while ((count = input.read(data)) != -1) {
				// allow canceling
				if (isCancelled()) {
					input.close();
					return null;
				}
				total += count;
				// publishing the progress....
				if (lenghtOfFile > 0) // only if total length is known
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			return e.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}

			if (conexion != null)
				conexion.disconnect();
		}
		return null;
	}

	/**
	 * Updating progress bar
	 * */
	@Override
	protected void onProgressUpdate(String... progress) {
		// setting progress percentage
		if (progress[0].startsWith("Error")) {
			Toast.makeText(
					context,
					context.getText(R.string.downloading_failed).toString(),
					Toast.LENGTH_LONG).show();
		} else {
			Log.d("ANDRO_ASYNC", progress[0]);
			dialog.setProgress(Integer.parseInt(progress[0]));
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (dialog != null)
			dialog.dismiss();
		// A failed download (result holds its error) leaves no partial file
		if (result != null) {
			outputfile.delete();
			Toast.makeText(context, context.getText(R.string.downloading_failed).toString(), Toast.LENGTH_LONG).show();
		}
	}

}
