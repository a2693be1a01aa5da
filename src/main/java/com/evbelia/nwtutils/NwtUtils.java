/*
 * Finds Bible references in free text, resolves their book names against a per-language book list,
 * and reads the matching verse text from files installed under FloatingBible on external storage.
 * The language list and each language's ordered book list are stored as JSON in SharedPreferences
 * and parsed with Gson. Text goes through getReferences, then getReference (regex plus the fuzzy
 * getBook match), then openFileAndFind and getStringForBookAndChap. Those read either an extracted
 * EPUB (XHTML rewritten to carry verse ids) or per-chapter HTML files. Instance lookups need a
 * book list, which the constructor loads only when the language id is not -1.
 */
package com.evbelia.nwtutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NwtUtils {
    public static final String PREFS = "nwt_langs";
    /**
     * Per-process cache filled by filterAvailableLanguages; once set it is returned unchanged, so
     * languages installed later are not picked up.
     */
    private static List<String> availableLangs;
    /**
     * Group 1 is an optional leading digit such as "1" or "1.", group 2 the book word, group 3 the
     * chapter and group 4 the verse after a required colon. Group 5 holds further ",n" or "-n"
     * items. Groups 6 to 8 repeat that shape after ";" for extra chapter:verse parts.
     */
    final String patString = "((?:\\d\\.?)?)\\s?([\\w\u00c0-\u00fa]\\p{L}{1,})\\.?\\s*(\\d{1,3})(?::\\s?(\\d{1,3}))((?:(?:,\\s?|-\\s?)\\d{1,3})*)(?:\\s?;\\s?(\\d{1,3})(?::\\s?(\\d{1,3}))((?:(?:,\\s?|-\\s?)\\d{1,3})*))*";
    final Pattern pattern = Pattern.compile(patString);
    /**
     * "%1" is replaced by the language code; the second template is used for languages whose Lang
     * reports isNewNWT.
     */
    private static String bibleFileName ="bi12_%1.epub";
    private static String bibleFileNameNew ="nwt_%1.epub";
    private final Context context;

    /**
     * Maps a book name to its EPUB file base name; filled only for stored keys of the form
     * "name|base", and left null when no language was loaded.
     */
    private Map<String, String> epubBooks;
    /**
     * Insertion order is the book numbering: index i is book i+1 in file names and verse ids.
     */
    private Map<String, Integer> books = new LinkedHashMap<String, Integer>();
    private int currentLang;

    /**
     * With lang -1 no book list is read, so books stays empty and epubBooks null; getBook(int)
     * then returns "" and getFileForReference in EPUB mode cannot resolve a base name.
     */
    public NwtUtils(Context context, int lang) {
        super();
        this.context = context;
        this.currentLang = lang;
        if(lang != -1)
            initBooks(context, currentLang);
    }

    public int getCurrentLang() {
        return currentLang;
    }

    /**
     * Reads the JSON stored under "LANG_"+lang into a LinkedHashMap so the stored book order is
     * kept.
     */
    private void initBooks(Context context, int lang){
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        books.clear();
        Gson gson = new Gson();
        String json = settings.getString("LANG_"+lang,"");
        LinkedHashMap<String,Integer> fullbook =  gson.fromJson(json, new TypeToken< LinkedHashMap<String, Integer>>(){}.getType());

        books = new LinkedHashMap<>();
        epubBooks =new LinkedHashMap<>();
        // A key "name|base" is split so books gets "name" and epubBooks maps "name" to "base"; a
        // key without "|" only goes into books.
        for(String key :fullbook.keySet()){
            if(key.contains("|") ){
                String[] sp =  key.split("\\|");
                books.put(sp[0], fullbook.get(key));
                epubBooks.put(sp[0], sp[1]);
            } else {
                books.put(key, fullbook.get(key));
            }
        }

        currentLang = lang;

    }

    /**
     * Out-of-range indices fall back to the first book, and an empty list gives "". The key set is
     * copied to an array on every call.
     */
    public String getBook(int bookNum) {
        return  bookNum<books.size() ? books.keySet().toArray(new String[books.keySet().size()])[bookNum]:
                books.size()>0 ? books.keySet().toArray(new String[books.keySet().size()])[0]:"";
    }

    /**
     * Tries special prefixes, then a prefix match on normalized names, then a fuzzy match by edit
     * distance; returns "" when nothing fits or the input is shorter than two characters after
     * normalizing.
     */
    public String getBook(String book) {
        // Hyphens become spaces and normalizeBook turns spaces back into hyphens, so "1 Cor" and
        // "1-Cor" both become "1-cor", matching keys normalized the same way.
        String s = normalizeBook(book.trim().replace("-"," "));
        if(s.length()<2){
            return "";
        }else
            if(s.startsWith("apocal") || s.startsWith("offb")){
                // These prefixes always resolve to the last book in the stored order.
                return  books.keySet().toArray(new String[1])[books.keySet().size() - 1];
            } else
                if(s.startsWith("salm")){
                // The "salm" prefix resolves to the book at index 18, the nineteenth entry.
                return getBook(18);
            } else {
                // "jo" is ambiguous in languages 5, 26 and 59
                if (s.equals("jo") && (currentLang == 5 ||currentLang == 26 || currentLang == 59)) {
                    return getBook(17);
                }else
                    for (String bk : books.keySet()) {
                        String nb = normalizeBook(bk);
                        // equals is covered by startsWith; the first book in stored order whose
                        // normalized name begins with the input wins, so "ge" picks the earliest
                        // key starting with "ge".
                        if (nb.equals(s) || nb.startsWith(s))
                            return bk;
                    }

            }
        String returnBook = "";
        int bestDistance = 1000;
        // Fuzzy fallback: only candidates whose first letter, lowercased, equals the input's first
        // character are scored. Each character of the input must also appear in the candidate.
        for(String candidate :books.keySet()){
            if(s.startsWith(candidate.substring(0,1).toLowerCase())){
                int dist = distance(candidate,s);
                // Using <= lets a later candidate with the same distance replace an earlier one.
                if(dist<= bestDistance && containAll(s,candidate)) {
                    bestDistance = dist;
                    returnBook = candidate;
                }
            }
        }
        return returnBook;
    }

    /**
     * Returns true when every character of s occurs somewhere in text, ignoring text's case; order
     * and repeats are not checked, so containAll("jn", "John") is true.
     */
    public static boolean containAll(String s, String text) {
        // The lookbehind splits after each character, giving one-character strings.
        String[] cs = s.split("(?<=.)");
        for (String c : cs) {
            if (!text.toLowerCase().contains(c)) return false;
        }
        return true;
    }
    /**
     * Case-insensitive Levenshtein distance kept in one row of costs; nw holds the diagonal value
     * from the previous row. For example distance("kitten", "sitting") is 3.
     */
    public static int distance(String a, String b) {
        a = a.toLowerCase();
        b = b.toLowerCase();
        // i == 0
        int [] costs = new int [b.length() + 1];
        for (int j = 0; j < costs.length; j++)
            costs[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            // j == 0; nw = lev(i - 1, j)
            costs[0] = i;
            int nw = i - 1;
            for (int j = 1; j <= b.length(); j++) {
                // Minimum of deletion or insertion (+1) and substitution (diagonal, +1 only when
                // the characters differ).
                int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]), a.charAt(i - 1) == b.charAt(j - 1) ? nw : nw + 1);
                nw = costs[j];
                costs[j] = cj;
            }
        }
        return costs[b.length()];
    }

    /**
     * Position of the book in stored order, comparing with hyphens treated as spaces; -1 when not
     * found. Callers add 1 to form file and verse numbers.
     */
    public  int getBookNum(String book) {
        book = book.replace("-"," ");
        int i=0;
        for(String b:books.keySet()){
            if(b.replace("-"," ").equals(book))
                return i;
            i++;
        }
        return  -1;
    }

    /**
     * Language display names sorted alphabetically. getIdOfLangIndex relies on this same order to
     * map a list position back to an id.
     */
    public static String[] getLangArray(Context context) {
        ArrayList<Lang> langs= getLangs(context);
        String[] langstring = new String[langs.size()];
        Collections.sort(langs,new Comparator<Lang>() {
            @Override
            public int compare(Lang lhs, Lang rhs) {
                return lhs.getText().compareTo(rhs.getText());
            }
        });
        for(int i=0;i<langs.size();i++){
            langstring[i] = langs.get(i).getText();
        }
        return langstring;
    }
    public static ArrayList<Lang> getLangs(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = settings.getString("LANGS","");
        return   gson.fromJson(json, new TypeToken<ArrayList<Lang>>(){}.getType());
    }

    public static int getIdOfLangIndex(Context context,int position){
        String[] langs = getLangArray(context);
        return getLangIdFromString(context,langs[position]);
    }
    /**
     * Unknown names fall back to id 1.
     */
    public static int getLangIdFromString(Context context,String text){
        ArrayList<Lang> langs= getLangs(context);
        for(Lang l:langs){
            if(l.getText().equals(text))return l.getId();
        }
        return 1;
    }
    public static String getLangStringFromId(Context context,int id){
        ArrayList<Lang> langs= getLangs(context);
        for(Lang l:langs){
            if(l.getId()==id)return l.getText();
        }
        return "";
    }

    public static Lang getLangFromId(Context context, int langId) {
        ArrayList<Lang> langArray = getLangs(context);
        for(Lang lang:langArray){
            if(lang.getId() ==langId) return lang;
        }
        return  null;
    }

    /**
     * Returns the language code, or "-1" when the id is not in the stored list.
     */
    public static String getJWLangFromInt(Context context, int langInt) {
        ArrayList<Lang> langArray = getLangs(context);
        for(Lang lang:langArray){
            if(lang.getId() ==langInt) return lang.getCode();
        }
        return "-1";
    }

    /**
     * getLangFromId returns null for an id not in the list, in which case getWol is called on
     * null.
     */
    public String getWolUrl(Context context) {
        return getLangFromId(context,currentLang).getWol();
    }

    public static void upgradeLangeList(final Context context) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The flag is written before importing the bundled langs.xml, so the import runs once even
        // if it throws.
        if(!settings.getBoolean("UPGRADE_NEW_LANG_WITH_NEWNWT_35",false)){
            settings.edit().putBoolean("UPGRADE_NEW_LANG_WITH_NEWNWT_35",true).apply();
            try {
                LanguageXml.importFile(context.getAssets().open("langs.xml"),context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Checks for a newer list only when online and more than 172800000 ms (two days) have
        // passed since the stored LAST_LANG_CHECK.
        if(isOnline(context) && new Date().getTime()- settings.getLong("LAST_LANG_CHECK",0)>(172800000)) {
            new LangListDownloader(context) {
                @Override
                protected void onPostExecute(Boolean result) {
                    // The check time is recorded whatever the result; the toast appears only when
                    // the downloader reports new languages.
                    settings.edit().putLong("LAST_LANG_CHECK", new Date().getTime()).apply();
                    if (result) {
                        Toast.makeText(context, "New languages available", Toast.LENGTH_LONG).show();
                    }
                }
            }.execute();
        }
    }


    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static List<String> filterAvailableLanguages(Context context){
        // Builds the list of installed languages' display names once, detecting per language
        // whether it is installed as EPUB or HTML.
        if(availableLangs!=null) return availableLangs;
        int versionNumber = context.getResources().getInteger(R.integer.data_version);
        ArrayList<Lang> langArray = getLangs(context);
        availableLangs = new ArrayList<>();
        for(Lang lang: langArray ){
            if(checkInstallation(context, lang.getId(),isEpubMode(lang.getId(), versionNumber), versionNumber))
                availableLangs.add(lang.getText());
        }
        return availableLangs;
    }
    
    /**
     * Book lists shorter than 66 entries switch numbering so the first listed book counts as book
     * 40, both in verse ids and in the bi7 file name.
     */
    public boolean isOnlyGreek(){
        return books.size()<66;
    }

    private static String getBibleFileName(Lang lang){
        return lang.isNewNWT() ? bibleFileNameNew.replace("%1", lang.getCode() ):bibleFileName.replace("%1",lang.getCode());
    }
    
    public static String getBibleFileName(Context context,int selectedLang){
        NwtUtils ut = new NwtUtils(context,selectedLang);
        // A temporary instance loads the book list to test its size. The "bi7" replace only
        // changes names built from the bi12 template.
        return ut.isOnlyGreek() ?getBibleFileName(getLangFromId(context,selectedLang)).replace("bi12", "bi7"): getBibleFileName(getLangFromId(context,selectedLang));
    }

    public static boolean checkInstallation(Context context,int selectedLang, int versionNumber) {
        return checkInstallation(context,selectedLang, isEpubMode(selectedLang, versionNumber), versionNumber);
    }

    public static boolean checkInstallation(Context context,int selectedLang, boolean epub, int versionNumber) {
        // Ensures FloatingBible/.nomedia exists before checking, so Android's media scanner skips
        // that folder; a failure is only logged.
        File nomedia = new File(Environment.getExternalStorageDirectory()+"/FloatingBible/.nomedia");
        if(!nomedia.isFile()) {
            try {
                nomedia.getParentFile().mkdirs();
                nomedia.createNewFile();
            } catch (IOException e) {
                Log.e("FloatingBible",e.getMessage());
            }
        }
        // EPUB installs count as present when the folder named after the EPUB file without ".epub"
        // exists, which is where processBibleEpub extracts it.
        if(epub)
            return new File(Environment.getExternalStorageDirectory() + "/FloatingBible/" + getBibleFileName(context,selectedLang).replace(".epub", "")).isDirectory();
        else return new File(Environment.getExternalStorageDirectory()+"/FloatingBible/lang_"+selectedLang+"_"+versionNumber+"/bible/b17c10.html").isFile() ||
                new File(Environment.getExternalStorageDirectory()+"/FloatingBible/lang_"+selectedLang+"_"+versionNumber+"/bible/b27c22.html").isFile();
    }

    /**
     * True when neither probe HTML file exists for that language and data version, so a language
     * with nothing installed also counts as EPUB mode.
     */
    public static boolean isEpubMode(int selectedLang,int versionNumber) {
        return ! new File(Environment.getExternalStorageDirectory()+"/FloatingBible/lang_"+selectedLang+"_"+versionNumber+"/bible/b17c10.html").isFile() &&
                ! new File(Environment.getExternalStorageDirectory()+"/FloatingBible/lang_"+selectedLang+"_"+versionNumber+"/bible/b27c22.html").isFile();
    }

    public boolean isBibleReference(String group ){
        return (getReference(group)!=null);
    }

    /**
     * Each regex match is parsed once to test it and again to keep it. Parts after ";" are
     * re-parsed with the resolved book name in front, so "X 1:2; 3:4" also yields a reference for
     * "Book 3:4".
     */
    public List<Reference> getReferences(String text){
        List<Reference> results = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while(matcher.find()){
            if( isBibleReference(matcher.group())){
                Reference ref = getReference(matcher.group());
                if(ref!=null) {
                    results.add(ref);
                    if (matcher.group().contains(";")){
                        String[] parts = matcher.group().split(";");
                        for (int i = 1; i < parts.length; i++){
                            parts[i] = ref.book+" "+parts[i];
                            Reference newreference = getReference(parts[i]);
                            if(newreference!=null)
                                results.add(newreference);
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * Parses the first match in text into book, chapter and verse list; any parse or index
     * exception is logged and gives null, as does an unresolved book or empty verse list.
     */
    public  Reference getReference(String text) {
        if (text != null) {
            try {
                String prefix = "";
                String book = "";
                int chapter = 1;
                List<Integer> verses = new ArrayList<>();
                Matcher m = pattern.matcher(text);
                if (m.find()) {
                    // The pattern always has 8 groups, so each count test passes; only groups 1 to
                    // 5 are read here.
                    int count = m.groupCount();
                    if (count > 0)
                        prefix = m.group(1) == null ? "" : m.group(1).concat(" ");
                    if (count > 1)
                        book = m.group(2) == null ? "" : m.group(2).trim();
                    if (count > 2) {
                        String capitolo = m.group(3) == null ? "1" : m.group(3);
                        chapter = Integer.parseInt(capitolo);
                    }
                    if (count > 3) {
                        String versetto = m.group(4) == null ? "1" : m.group(4);
                        int verse = Integer.parseInt(versetto);
                        verses.add(verse);
                    }
                    if (count > 4) {
                        // Splitting around "-" and "," keeps the separators, so ",5-7" becomes
                        // [",", "5", "-", "7"].
                        String[] versesgp = m.group(5).replaceAll(" ", "").split("((?<=[-,])|(?=[-,]))");
                        for (int i = 0; i < versesgp.length; i++) {
                            if (versesgp[i].equals("-")) {
                                // A dash expands from the last collected verse: with verse 3 then
                                // ",5-7", verses become 3, 5, 6, 7.
                                for (int y = verses.get(verses.size() - 1) + 1; y <= Integer.parseInt(versesgp[i + 1]); y++) {
                                    verses.add(y);
                                }
                                i++;
                            } else if (versesgp[i].equals(",")) {
                                verses.add(Integer.parseInt(versesgp[i + 1].replaceAll("\\D", "")));
                                i++;
                            }
                        }
                    }
                }
                // A one-letter book word is rejected before any lookup.
                if(book.length()>1) {
                    book = getBook(prefix + book);
                    if (book.length() > 0 && chapter > 0 && !verses.isEmpty()) {
                        Log.d("GETBOOK", text + " --> OK");
                        return new Reference(this, currentLang, book, chapter, verses);
                    } else
                        Log.d("GETBOOK", text + " --> Not OK");
                }else {
                    Log.d("GETBOOK", text + " --> Not found");
                }
            } catch (Exception e){
                Log.e("NWTUTILS", "Error in getReference : " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Keeps only references whose verse text loaded, storing that text in content; references
     * whose text starts with "Error" are dropped.
     */
    public List<Reference> handleSendTextMultiple(String sharedText, int versionNum) {
        List<Reference> results = new ArrayList<>();
        List<Reference> references = getReferences(sharedText);
        for(Reference ref : references) {
            String text = openFileAndFind(ref, versionNum);
            if (text!=null && !text.startsWith("Error")) {
                ref.content=text;
                results.add(ref);
            }
        }
        return results;
    }

    /**
     * Returns joined verse text, or an "Error ..." string when the file could not be read or no
     * verse element was found.
     */
    public String openFileAndFind(Reference reference, int versionNum) {
        String html = getStringForBookAndChap( reference, versionNum);
        if(!html.startsWith("Error")) {
            Document doc = Jsoup.parse(html);
            String finalText = "";
            for (Integer i : reference.verses) {
                int book = (getBookNum(reference.book) + 1);
                // Book lists shorter than 66 entries are offset by 39, so index 0 gives book
                // number 40.
                if (isOnlyGreek())
                    book = book + 39;
                // Book 40, chapter 5, verse 3 gives id "v40005003", the format the EPUB rewrite
                // also produces.
                String id = "v" + book + String.format("%03d", reference.chapter) + String.format("%03d", i);
                Element content = doc.getElementById(id);
                if(content!=null) {
                    if (finalText.length() > 0)
                        finalText = finalText + " ";
                    finalText = finalText + content.text().replaceAll("\\+", "").replaceAll("\u00A0", " ");
                    content = content.parent();
                    // A verse that continues into following <p> siblings of its parent is extended
                    // until a sibling that holds verse markup starts the next verse.
                    while(content!=null && content.nextElementSibling()!=null && content.nextElementSibling().tagName().equals("p") &&  !content.nextElementSibling().html().contains("class=\"verse")){
                        content = content.nextElementSibling();
                        if (finalText.length() > 0)
                            finalText = finalText + " ";
                        finalText = finalText + content.text().replaceAll("\\+", "").replaceAll("\u00A0", " ");
                    }
                }
            }
            // Inserts a space before a digit that follows a non-digit, so "word12" becomes "word
            // 12".
            finalText = finalText.replaceAll("(.*?)(\\D)(\\d)(.*?)", "$1$2 $3$4");
            if (finalText.length() > 0)
                html = finalText;
            else
                html = "Error can't extract verses from file.";
        }
        return html;
    }

    public String getStringForBookAndChap( Reference reference, int versionNum) {
        String html, file;
        Date start = new Date();
        if(isEpubMode(currentLang, versionNum)){
            file = Environment.getExternalStorageDirectory() + "/FloatingBible/"+getBibleFileName(context, currentLang).replace(".epub","") + "/OEBPS/" + getFileForReference(true, reference);
           // Drops chapter and position markers and <p> tags, then wraps the text after each empty
           // verse span, up to the next chapter span, aside or </body>, in a span carrying that
           // id. Verse anchors become span boundaries.
           html = getStringForFile(new File(file)).replaceAll("<span id=\"chapter\\d+\"></span>", "").replaceAll("<span id=\"pos\\d+\"></span>", "").replaceAll("<p.*?>", "").replaceAll("</p>", " ")
                    .replaceAll("<span id=\"(chapter\\d+_verse\\d+)\"></span>(.*?)(?=(<span id=\"chapter|<aside|</body))","<span id=\"$1\">$2</span>")
                    .replaceAll("<a id=\"(chapter\\d+_verse\\d+)\"></a>", "</span><span id=\"$1\">");

            // Turns "chapterN_" into "v" plus book number plus chapter padded to three digits; the
            // book offset is 40 instead of 1 for short book lists.
            html = html.replaceAll("chapter(\\d{3})_", "v"+( ( getBookNum(reference.book) + (isOnlyGreek() ?40:1))) +"$1_");
            html = html.replaceAll("chapter(\\d{2})_", "v"+( ( getBookNum(reference.book) +(isOnlyGreek() ?40:1) )) +"0$1_");
            html = html.replaceAll("chapter(\\d)_", "v"+( ( getBookNum(reference.book) + (!isOnlyGreek() ?1:40))) +"00$1_");
            // Longest verse patterns must run first: applying the one-digit rule to "_verse12"
            // first would yield "0012". For book 1, "chapter5_verse3" ends as "v1005003".
            html = html.replaceAll("_verse(\\d{3})", "$1");
            html = html.replaceAll("_verse(\\d{2})", "0$1");
            html = html.replaceAll("_verse(\\d{1})", "00$1");
            // The verse class lets openFileAndFind tell where the next verse begins.
            html = html.replaceAll("<span id=\"v", "<span class=\"verse\" id=\"v");

            Date end = new Date();
            Log.d("TIMERS", "getStringForBookAndChap end :" + (end.getTime() - start.getTime()) + "ms");

        } else {
            // HTML mode reads lang_<id>_<version>/bible/b<book>c<chapter>.html without further
            // rewriting.
            file = Environment.getExternalStorageDirectory() + "/FloatingBible/lang_" + currentLang + "_" + versionNum + "/bible/" + getFileForReference(false, reference);
            html = getStringForFile(new File(file));
        }
        return html;
    }

    public String getStringForFile(File file){
        Date start = new Date();
        Log.d("TIMERS", "getStringForFile : " + start);
        String html = "";
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String inputLine;

            // Lines are joined without newline characters, so line breaks in the file vanish from
            // the text.
            while ((inputLine = in.readLine()) != null)
                html = html.concat(inputLine);
            in.close();
            Date end = new Date();
            Log.d("TIMERS", "getStringForFile end :" + (end.getTime() - start.getTime()) + "ms");
        } catch (IOException e) {
            // Callers detect failure by the "Error" prefix rather than an exception.
            html ="Error "+e.getMessage();
        }
        return html;
    }



    /**
     * Picks EPUB or HTML naming from what is installed for the current language and the app's data
     * version.
     */
    public String getFileForReference(Reference ref) {
        return getFileForReference(NwtUtils.isEpubMode(currentLang, context.getResources().getInteger(R.integer.data_version)), ref);
    }

    public String getFileForReference(boolean epubMode, Reference ref ) {
        String file;
        if (epubMode){
            String basePath = epubBooks.get(ref.book);
            // Chapter 1 uses the base file itself and later chapters add "-splitN", so base "x"
            // chapter 3 gives "x-split3.xhtml".
            if(ref.chapter>1)
                basePath = basePath + "-split"+ref.chapter;
            file =  basePath+".xhtml";
        } else {
            // Index 0, chapter 3 gives "b1c3.html"; no Greek-only offset is applied here.
            file = "b" + (getBookNum(ref.book)+1)+ "c" + ref.chapter + ".html";
        }
        return file;
    }




    public static String normalizeBook(String str){
        return normalize(str, true);
    }

    /**
     * Lowercases, optionally replaces spaces with hyphens, removes some marks and folds accented
     * Latin letters, such as á or ü, to plain ones so typed abbreviations match stored names.
     */
    public static String normalize(String str,boolean removeSpace){
        String normalize = str.toLowerCase();
        if(removeSpace)
            normalize = normalize.replace(" ","-");
        return normalize.replace("\u00B7","").replace("\u2032","").replace("\u0301", "")
                .replace("\u00E1","a").replace("a\u0301","a")
                .replace("\u00E4","a").replace("a\u0308","a")
                .replace("\u00E2","a").replace("\u00E3","a")
                .replace("\u1EA1","a")
                .replace("\u00E9","e").replace("e\u0301","e")
                .replace("e\u0301","e").replace("\u00E8","e")
                .replace("\u00EB","e").replace("\u00EA","e")
                .replace("\u1EB9","e")

                .replace("\u00ED","i").replace("\u0131\u0301","i")
                .replace("\u0131\u0131 \u0301","i").replace("\u00EF","i")
                .replace("\u00EE","i").replace("\u1ECB","i")

                .replace("\u00F3","o").replace("o\u0301","o")
                .replace("\u00f6","o").replace("o\u0308","o")
                .replace("\u00f4","o").replace("\u00f5","o")
                .replace("\u1ecd","o")

                .replace("\u00FA","u").replace("u\u0301","u")
                .replace("\u00FC","u").replace("\u00FC","u")
                .replace("u \u0308","u").replace("\u00FB","u")

                .replace("\u00E7","c").replace("\u1EF5","y")

                .replace("spru\u0308che", "spruche");

    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    public static boolean isNewNwt(Lang lang) {
        return lang.isNewNWT();
    }

    /**
     * Extracts FloatingBible/<epubfile> into a folder of the same name without ".epub", then
     * deletes the archive; an IOException shows a failure toast and returns false.
     */
    public boolean processBibleEpub(int selectedLang, String epubfile) {
        try {
            Decompress d = new Decompress(new File(Environment.getExternalStorageDirectory(),"FloatingBible/"+epubfile).getCanonicalPath(),
                    new File(Environment.getExternalStorageDirectory(),"FloatingBible").getAbsolutePath() + "/" + epubfile.replace(".epub", ""));
            d.unzip();
            File file = new File(Environment.getExternalStorageDirectory(),"FloatingBible/"+epubfile);
            file.delete();
            return true;
        } catch (IOException e){
            Toast.makeText(context, R.string.downloading_failed, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Fills "%1" with the language code in the bibleUrlNew or bibleUrl resource, depending on
     * isNewNWT.
     */
    public String getBibleUrl(Context context, Lang lang) {
        return lang.isNewNWT() ? context.getString(R.string.bibleUrlNew).replace("%1",lang.getCode()):
                context.getString(R.string.bibleUrl).replace("%1",lang.getCode());
    }
}
