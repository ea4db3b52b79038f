package com.jaldeza.chuanmai.util;

import android.util.Log;
import android.util.Xml;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Converts an XML document such as WeChat Pay's reply
 * "&lt;xml&gt;&lt;return_code&gt;&lt;![CDATA[SUCCESS]]&gt;&lt;/return_code&gt;…&lt;/xml&gt;" into
 * {"xml":{"return_code":"SUCCESS",…}}. An element with child elements becomes an object (repeated
 * names become arrays), any other element its text (CDATA included). Attributes are not read.
 */
public class XmlToJson {
    private final JSONObject json;

    private XmlToJson(String xml) {
        JSONObject result = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                result.put(name, readElement(parser));
            }
        } catch (Exception e) {
            Log.e("XmlToJson", "parse: " + e.getMessage());
        }
        json = result;
    }

    /**
     * Reads from the element's start tag through its end tag.
     */
    private static Object readElement(XmlPullParser parser) throws Exception {
        JSONObject children = null;
        StringBuilder text = new StringBuilder();

        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                Object child = readElement(parser);
                if (children == null) children = new JSONObject();
                children.accumulate(name, child);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        return (children != null) ? children : text.toString();
    }

    /**
     * Never null: an unreadable document gives an empty object.
     */
    public JSONObject toJson() {
        return json;
    }

    public static class Builder {
        private final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            return new XmlToJson(xml);
        }
    }
}
