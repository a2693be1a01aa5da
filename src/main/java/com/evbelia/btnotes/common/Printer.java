/*
 * Prints a talk by rendering it as HTML in an off-screen WebView and handing that view to the
 * Android print framework. doWebViewPrint builds the HTML with exportNote and loads it. The print
 * job is created only in onPageFinished, so the adapter renders loaded content. exportNote writes
 * the title, the speaker, each paragraph with its indentation and color, and the references found
 * in each paragraph with their content.
 */
package com.evbelia.btnotes.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Talk;
import com.evbelia.nwtutils.NwtUtils;
import com.evbelia.nwtutils.Reference;

import java.util.List;

public class Printer {

    private final Context context;
    private final NwtUtils utils;

    public Printer(Context context, NwtUtils utils) {
        this.context = context;
        this.utils = utils;

    }

    private WebView mWebView;

    public void doWebViewPrint(final Talk talk) {
        WebView webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load any navigated URL itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("PRINTER", "page finished loading " + url);
                createWebPrintJob(view,talk);
                mWebView = null;
            }
        });
        String htmlDocument = exportNote(talk);
        // The asset base URL lets a relative font path from the preferences, used in the
        // @font-face rule, resolve against the app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", htmlDocument, "text/HTML", "UTF-8", null);
        // Keep a reference so the WebView is not collected before printing
        mWebView = webView;
    }

    /**
     * PrintManager needs API level 19. The annotation only silences the lint check, so this method
     * must run on level 19 or later.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void createWebPrintJob(WebView webView, Talk talk) {
        PrintManager printManager = (PrintManager)context.getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            printAdapter = webView.createPrintDocumentAdapter(talk.title);
        } else {
            printAdapter = webView.createPrintDocumentAdapter();
        }
        String jobName = context.getString(R.string.app_name) + " Document";

        printManager.print(jobName,
                printAdapter,
                new PrintAttributes.Builder().build());
    }


    public String exportNote(Talk talk) {
        StringBuilder sb = new StringBuilder();

sb.append("<html>");
// A custom font is embedded only when the BTNOTES preferences hold FONT_PATH; it is declared as
// 'Special' and applied to the whole body.
if(context.getSharedPreferences("BTNOTES",Context.MODE_PRIVATE).getString("FONT_PATH", null)!=null) {
    sb.append("<head>");
    sb.append("<style type=\"text/css\">\n" +
            "    @font-face { font-family: 'Special'; src: url('" + context.getSharedPreferences("BTNOTES", Context.MODE_PRIVATE).getString("FONT_PATH", null) + "');}\n");
    sb.append("body { font-family:'Special';}");


    sb.append("</style>");
    sb.append("</head>");
}

sb.append("<body>");
sb.append("<h1 style='text-align:center'>");
sb.append(TextUtils.htmlEncode(talk.title) + "\n");
sb.append("</h1>");
// The speaker line is left out when it equals the localized unknown string.
if(!talk.speaker.equals(context.getString(R.string.unknown))) {
    sb.append("<p style='text-align:center;text-decoration:underline;'>");
    sb.append(TextUtils.htmlEncode(talk.speaker) + "\n");
    sb.append("</p>");
}
generateParagrafs(talk, sb);

sb.append("<body></html>");



        return sb.toString();
    }

    private void generateParagrafs(Talk talk, StringBuilder sb) {
        List<Paragraf> paragrafs = talk.paragrafs();
        for(Paragraf p : paragrafs){
            if(p.indent==0){
                sb.append("<h2>");
            }
            // The indent adds 20px per level. color is parsed as a decimal int, masked to 24 bits
            // and written as six hex digits: "-256" is 0xFFFFFF00 and becomes #FFFF00. A
            // non-numeric color throws NumberFormatException.
            sb.append("<p style=\"margin-left:").append(p.indent *20).append("px;background-color:").append(String.format("#%06X", (0xFFFFFF & Integer.parseInt(p.color)))).append("\">");
            // Paragraph text is appended without encoding, so any HTML markup in it is rendered.
            sb.append(p.text + "\n");

            generateVerses(p, sb);
            sb.append("</p>");
            if(p.indent==0) {
                sb.append("</h2>");
            }
        }
    }

    private void generateVerses(Paragraf p, StringBuilder sb) {
        // References are listed only when getCurrentLang is not -1, each with its label in bold
        // and its content in small italics.
        if (utils.getCurrentLang() != -1) {
            List<Reference> refs = utils.handleSendTextMultiple(p.text, context.getResources().getInteger(R.integer.data_version));
            if(refs.size()>0){
                sb.append("<br/>");
            }
            for (Reference ref : refs) {
                sb.append("<span style=\"font-style:italic;font-size:80%;\">(").
                        append("<span style='font-weight:bold'>").
                        append(ref.toString()).
                        append("</span> : ").append(ref.content)
                        .append(")</span><br/>");
            }
        }
    }

}
