// Stand-in for androidx.core's FontResourcesParserCompat.parse (obfuscated name, merged into an auth class): reads a <font-family> of font files.
package com.google.android.gms.internal.auth;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class m_2 {
    public static u.a_2 x(XmlResourceParser parser, Resources resources) throws XmlPullParserException, IOException {
        int type;
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        // A document with no start tag gives null here, while androidx throws
        // XmlPullParserException("No start tag found").
        if (type != XmlPullParser.START_TAG || !"font-family".equals(parser.getName())) {
            return null;
        }
        u.a_2 family = new u.a_2();
        int depth = parser.getDepth();
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            // Only each font's resource id is kept; weight, italic, ttcIndex and variation
            // settings are dropped, and provider-based families come back empty instead of as a
            // provider entry.
            if (type == XmlPullParser.START_TAG && "font".equals(parser.getName())) {
                int font = parser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "font", 0);
                if (font == 0) {
                    font = parser.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "font", 0);
                }
                if (font != 0) {
                    family.fonts.add(font);
                }
            }
        }
        return family;
    }
}
