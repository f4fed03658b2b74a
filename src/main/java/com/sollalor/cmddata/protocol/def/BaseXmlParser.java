package com.sollalor.cmddata.protocol.def;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Base of the XML readers: skips elements a reader does not know.
 */
public abstract class BaseXmlParser {

    /**
     * Skips the element the parser stands on, with all its children, and stops on its end tag.
     */
    protected void skipSubTree(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, null);
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("unexpected end of document");
            }
        }
    }
}
