/*
 * A text view that splits its base text at the first colon into a prefix and a value and shortens
 * the value while the view is wide. In each onDraw where the width is at least MaxLength, the
 * value is cut with clean and rebuilt as prefix + value + "..." through Html.fromHtml, with
 * urlImageParser as the image getter, and then passed to setText. setBaseText has to set the two
 * parts first; with an empty value, clean returns it unchanged and nothing is replaced.
 */
package com.sollalor.util;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;

public class OneTextView extends AppCompatTextView {
    private static final String TAG = OneTextView.class.getSimpleName(); 
    private static final  boolean DEBUG = false;
    /**
     * Image getter handed to Html.fromHtml; it may be null until setUrlImageParser is called.
     */
    private UrlImageParser urlImageParser; //設置圖片 GETTER
    private String preString = "";
    private String valueString = "";
    /**
     * Although named like a text length, this is compared with getWidth, so it acts as a width
     * threshold in pixels.
     */
    private int MaxLength = 1032;
    private final Context context;
    public OneTextView(final Context context) {
        super(context);
        this.context = context; 
    }

    public OneTextView(final Context context, final AttributeSet attributes) {
        super(context, attributes);
        this.context = context; 
    }

    public OneTextView(final Context context,
        final AttributeSet attributes, final int theme) {
        super(context, attributes, theme);
        this.context = context;
    }
    
    public void setUrlImageParser(UrlImageParser urlImageParserComponent){
        urlImageParser = urlImageParserComponent;
    }
    
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // valueString is shortened in place, so each draw that reaches this point trims it
        // further, until it is too short to cut and the text is left as it is.
        if (getText() != null && (getWidth() >= MaxLength))
        {
            final String TRIM_MARKER = "...";
            String text;
            
            // Six characters, or one trailing tag, are removed per pass.
            final String cleaned = clean(valueString, 6);
            // When clean changes nothing, the value is too short to cut and the current text is
            // kept.
            if (cleaned.equals(valueString)) {
                return;
            }
            valueString = cleaned;
            
            text = preString +(valueString) +
                TRIM_MARKER;
            Spanned spanned;
            spanned = Html.fromHtml(text,
                urlImageParser, null);
            setText(spanned);
           
            
        }
    }

    /**
     * @param text  文字
     * @param cutLength    清除字數
     * @return 清除後的文字
     */
    private String clean(final String text, final int cutLength) {
        // Example: "abcdefghij" with 6 gives "abcd". "abcdefg<i>x" has ">" after its first six
        // characters, so it is cut before its last "<" and gives "abcdefg", which removes the tag
        // whole.
        if (text.length() <= cutLength)
        {
            return text;
        }

        final String tail =
                text.substring(cutLength);
        if (tail.contains( ">") && text.lastIndexOf('<') >= 0) {
            return text.substring(0, text.lastIndexOf('<'));
        }
        else
        {
            return text.substring(0,
                text.length() - cutLength);
        }
    }
    
    
    public void setMaxLength(int maxLength) {
        MaxLength = maxLength;
    }
    
    public void setBaseText(String text) {
        if(text == null) {
            valueString = "";
            preString = "";
            return;
        }
        int index =text.indexOf(":");
        // Example: "Name: Bob" gives prefix "Name" and value ": Bob". The colon stays with the
        // value.
        if(index >= 0 && text.length() >index) {
            preString =text.substring(0, index);
            valueString =text.substring(index);
        }else {
            // Without a colon the whole text is the prefix, and the empty value means onDraw never
            // shortens it.
            preString =text;
            valueString ="";
        }
    }
    
}
