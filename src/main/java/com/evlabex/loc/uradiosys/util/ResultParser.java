/*
 * Turns XML response bodies into model objects with a pull parser: parseTagStatus builds a
 * TagStatus from a GetTagStatusResult element, and parseAreaInfo builds an AreaInfo from a
 * PushContent element. Both walk parser events until the wrapper element closes, match tag names
 * ignoring case and read each field's text. Both return null when anything throws. Child fields
 * are written to the object created at the wrapper's start tag, so they must appear inside that
 * wrapper.
 */
package com.evlabex.loc.uradiosys.util;

import android.util.Xml;

import com.evlabex.loc.uradiosys.model.AreaInfo;
import com.evlabex.loc.uradiosys.model.TagStatus;
import com.evlabex.loc.util.Logger;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParser;

public class ResultParser {
    public static TagStatus parseTagStatus(byte[] xml) {
        // Null or empty input is rejected before any parser is set up, returning null with a
        // warning.
        if (xml == null || xml.length <= 0) {
            Logger.warn("ResultParser", "parseTagStatus, invalid input");
            return null;
        }

        TagStatus result = null;

        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
            // The loop advances one pull event at a time and returns at the wrapper's end tag, so
            // anything after it is never read. If END_DOCUMENT comes without that end tag,
            // whatever was built is returned, possibly null.
            for (int cur = parser.getEventType(); cur != XmlPullParser.END_DOCUMENT; cur = parser.next()) {
                switch (cur) {
                    case XmlPullParser.START_TAG : {
                        if (parser.getName().equalsIgnoreCase("GetTagStatusResult")) {
                            result = new TagStatus();
                        } else if (parser.getName().equalsIgnoreCase("ErrorCode")) { // 0 - success
                            // nextText reads the element's text and leaves the parser on its end
                            // tag. Non-numeric text throws NumberFormatException, which the catch
                            // below turns into null. Any nonzero code, for example 3, discards the
                            // partial result and returns null at once.
                            int err = Integer.parseInt(parser.nextText());
                            if (err != 0) {
                                Logger.warn("ResultParser", "parseTagStatus, err: " + err);
                                return null;
                            }
                        } else if (parser.getName().equalsIgnoreCase("MapId")) {
                            // If this tag comes before GetTagStatusResult, result is still null;
                            // the NullPointerException is caught and the method returns null.
                            result.setUMapId(Long.parseLong(parser.nextText()));
                        } else if (parser.getName().equalsIgnoreCase("X")) {
                            result.setX(Float.parseFloat(parser.nextText()));
                        } else if (parser.getName().equalsIgnoreCase("Y")) {
                            result.setY(Float.parseFloat(parser.nextText()));
                        } else if (parser.getName().equalsIgnoreCase("IsAreaWarning")) {
                            // Boolean.parseBoolean returns true only for "true" ignoring case, so
                            // text such as "1" or "yes" maps to false.
                            result.enterInfoArea(Boolean.parseBoolean(parser.nextText()));
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG : {
                        if (parser.getName().equalsIgnoreCase("GetTagStatusResult")) {
                            return result;
                        }
                        break;
                    }
                    default :
                        break;
                }
            }
        } catch (Exception e) {
            // Every failure, including malformed XML and unparsable numbers, ends here and yields
            // null instead of propagating.
            e.printStackTrace();
            return null;
        }

        return result;
    }

    public static AreaInfo parseAreaInfo(byte[] xml) {
        // Unlike parseTagStatus there is no input check here; a null array throws inside the try
        // below and null is returned.
        Logger.verbose("ResultParser", "parseAreaInfo, " + (xml == null ? null : xml.length));

        AreaInfo result = null;

        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(new ByteArrayInputStream(xml), "UTF-8");
            for (int cur = parser.getEventType(); cur != XmlPullParser.END_DOCUMENT; cur = parser.next()) {
                switch (cur) {
                    case XmlPullParser.START_TAG : {
                        if (parser.getName().equalsIgnoreCase("PushContent")) {
                            result = new AreaInfo();
                        } else if (parser.getName().equalsIgnoreCase("Note")) {
                            result.setMessage(parser.nextText());
                        } else if (parser.getName().equalsIgnoreCase("Link")) {
                            result.setLink(parser.nextText());
                        } else if (parser.getName().equalsIgnoreCase("Image")) {
                            result.setImage(parser.nextText());
                        }
                        break;
                    }
                    case XmlPullParser.END_TAG : {
                        if (parser.getName().equalsIgnoreCase("PushContent")) {
                            return result;
                        }
                        break;
                    }
                    default :
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }
}
