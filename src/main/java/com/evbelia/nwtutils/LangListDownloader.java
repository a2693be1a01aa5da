/*
 * Downloads the language list from a fixed URL in the background, ignoring the task parameters. It
 * hands the stream to LanguageXml.importFile and reports that call's result, or false if anything
 * throws.
 */
package com.evbelia.nwtutils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.URL;
import java.net.URLConnection;

public class LangListDownloader extends AsyncTask<String, Integer, Boolean> {

	private final Context context;

	public LangListDownloader(Context context) {
		this.context = context;

	}

	@Override
	protected Boolean doInBackground(String... params) {
		URL url;
		boolean result;
		try {
			url = new URL("http://www.langhost.example/FloatingBible/langs.xml");
			URLConnection conexion = url.openConnection();
			conexion.connect();
			// getting file length
			int lenghtOfFile = conexion.getContentLength();

			Log.d("LANGS_DOWN", "Lenght of file: " + lenghtOfFile);

			// The stream is opened only after connect, so network errors land in the catch and
			// become false.
			result = LanguageXml.importFile(conexion.getInputStream(), context);
		} catch (Exception e) {
			Log.e("LANGS_DOWN", " " + e.getMessage());
			result = false;
		}
		return result;
	}

}
