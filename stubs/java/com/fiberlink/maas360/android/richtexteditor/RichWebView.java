/*
 * Stand-in for the MaaS360 rich text editor library (com.fiberlink.maas360.android.richtexteditor),
 * which no registry serves. Only the analyser callback type that the app uses.
 */
package com.fiberlink.maas360.android.richtexteditor;

public class RichWebView {

    /**
     * Called with "dict" or "wol" and the text selected in the editor.
     */
    public interface TextAnalyseListener {
        void onTextAnalyse(String funct, String text);
    }
}
