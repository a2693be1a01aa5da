/*
 * Turns a .docx file into one text line per w:p paragraph of its document XML, with tabs in front
 * of each line for its nesting level. uncompress pulls the XML out of the zip and Jsoup parses it.
 * Each level comes from the paragraph's w:left indentation, ranked by addInOrder and getIndex
 * among the distinct values seen so far.
 */
package com.evbelia.btnotes.common;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DocXImporter {

    public static List<String> getLines(File docx){
        String content = uncompress(docx);
        Document doc = Jsoup.parse(content);
        Elements elems = doc.getElementsByTag("w:p");
        List<String> result = new ArrayList<String>();
        List<Integer> indentList = new ArrayList<Integer>();
        int lastindent = 0;
        for (Element p : elems) {
            Elements indents = p.getElementsByTag("w:ind");
            String text = p.text();
            int newIndent = 0;
            if(indents!=null && indents.size()>0){

                if(indents.get(0).attr("w:left").length()>0) {
                    newIndent = Integer.parseInt(indents.get(0).attr("w:left"));
                }
            }
            indentList = addInOrder(indentList, newIndent);
            // The level is the rank among the distinct indentations so far. After 0, 720 and 1440
            // the levels are 0, 1 and 2; a later 360 takes rank 1 and pushes the others one level
            // deeper.
            int indent = getIndex(indentList, newIndent);
            // A level-0 paragraph of more than five characters whose characters at indexes 2 to 4
            // are unchanged by toUpperCase becomes a title at level -1. The tab loop adds indent+1
            // tabs, so titles get none and level 0 gets one.
            if(indent==0 && text.length()>5 && text.substring(2   , 5).equals(text.substring(2   , 5).toUpperCase())) {
                indent--;
                Log.d("DOCX", "indent 0 title : " + text);
            } else if(indent==0){
                Log.d("DOCX", "indent 0 : " + text);
            }


            // On a jump of more than one level, the value at rank indent-1 is removed by index and
            // the level is recomputed. With list [0,720,1440], previous level 0 and new value
            // 1440, the level is 2, 720 is dropped, and the level ends at 1.
            if(indent-lastindent>1){
                indentList.remove((indent-1));
                indent = getIndex(indentList, newIndent);
            }
            lastindent = indent;

            for (int i = 0; i <=indent ; i++) {
               text = "\t" + text;
            }
            result.add(text);

        }


        return result;
    }


    /**
     * Returns the first entry whose name ends with document.xml, decoded with the platform default
     * charset. It returns an empty string when there is no such entry or reading fails, and
     * getLines then yields an empty list.
     */
    private static String uncompress(File docx) {
        String result = "";
        ZipInputStream zin = null;
        try
        {

            FileInputStream fin = new FileInputStream(docx);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                } else {
                    if(ze.getName().endsWith("document.xml")){
                        ByteArrayOutputStream bout = new ByteArrayOutputStream();
                        BufferedOutputStream bufout = new BufferedOutputStream(bout);
                        byte[] buffer = new byte[1024];
                        int read = 0;
                        while ((read = zin.read(buffer)) != -1) {
                            bufout.write(buffer, 0, read);
                        }
                        zin.closeEntry();
                        bufout.close();
                        result = bout.toString();
                        break;
                    }




                }

            }
            zin.close();
        }
        catch(Exception e)
        {
            Log.e("Decompress", " "+e.getMessage() );
        }
        finally
        {
            try { if (zin != null) zin.close(); } catch (Exception ignored) { }
        }
        return result;
    }


    /**
     * Adds the n in ordered list
     */
    private static List<Integer> addInOrder(List<Integer> list, int n) {
        // Expects an ascending list. Returns it unchanged if n is present, otherwise a new list
        // with n placed before the first larger value.
        List<Integer> newList = new ArrayList<Integer>();
        if(!list.contains(n)) {
            for (Integer i : list) {
                if (i > n && !newList.contains(n)) {
                    newList.add(n);
                }
                newList.add(i);
            }
            if(!newList.contains(n)){
                newList.add(n);
            }

            list = newList;
        }
        return list;
    }

/**
 * Gets the index of the value n in the list
 */
    private static int getIndex(List<Integer> list, int n ){
        int i;
        for (i = 0; i <list.size(); i++) {
            if(list.get(i)==n){
                return i;
            }
        }
        return -1;
    }

}
