/*
 * Pulls one download URL out of a JSON catalogue: parse reads the whole stream, and readJson walks
 * files → language → format and picks the first matching entry. The last lang, format and baseName
 * are kept in fields only so readJson can use them.
 */
package com.evbelia.nwtutils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JWJsonParser {
	private String lang;
	private String format;
	private String baseName;

	public JWJsonParser() {
	}
	
	/**
	 * Lines are joined without line breaks, which is harmless for JSON; lang and format are
	 * upper-cased because readJson uses them as keys.
	 */
	public String parse(InputStream in, String lang, String format, String baseName) throws JSONException, IOException {
		this.lang = lang.toUpperCase();
		this.format = format.toUpperCase();
		this.baseName = baseName;
		try {
			String json = "";
			String inputLine;
			BufferedReader bin = 
					new BufferedReader(new InputStreamReader(in, "utf-8"));
			while ((inputLine = bin.readLine()) != null) {
				json += inputLine;
			}
			in.close();
			return readJson(json);
		} finally {
			if (in != null)
				in.close();
		}
	}
	
 private String readJson(String json) throws JSONException {
	 JSONObject root = new JSONObject(json);
	 JSONObject files = (JSONObject) root.get("files");
	 JSONObject langFiles = (JSONObject) files.get(lang);
	 JSONArray formatFiles = (JSONArray) langFiles.get(format);
	 for (int i = 0; i < formatFiles.length(); i++) {
		JSONObject entry = formatFiles.getJSONObject(i);
		JSONObject file = (JSONObject) entry.get("file");
		String url = (String) file.get("url");
		// Either the full base name or the base name with every "lp" removed counts as a match, so
		// "bi12lp" also accepts a URL holding "bi12". Returns null if no entry matches.
		if (url.contains(baseName) || url.contains(baseName.replace("lp", ""))) {
			return url;
		}
	}
	 return null;
}
}
