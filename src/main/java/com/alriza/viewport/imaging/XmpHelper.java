package com.alriza.viewport.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.alriza.viewport.Utils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes a shared image and reads its photo-sphere (GPano) XMP properties into the static fields,
 * which callers read after each decode.
 */
public class XmpHelper {

    /**
     * Degrees of longitude that the image covers, 0 when the image says nothing.
     */
    public static float fov;
    /**
     * Longitude, in degrees, where the image starts.
     */
    public static float offsetFov;
    public static float posePitch;
    public static float poseRoll;

    /**
     * Opens the image (content, file, http or https), decodes it so that its longer side is at most
     * maxSize, and sets the fields from its XMP. Returns null when the image can't be decoded.
     */
    public static Bitmap handleSendImage(Context context, Uri uri, int maxSize) throws Exception {
        fov = 0;
        offsetFov = 0;
        posePitch = 0;
        poseRoll = 0;
        byte[] data = Utils.readAll(Utils.openStream(context, uri));

        String xmp = getXmp(data);
        if (xmp != null) {
            float fullWidth = getProperty(xmp, "FullPanoWidthPixels");
            if (fullWidth > 0) {
                fov = 360 * getProperty(xmp, "CroppedAreaImageWidthPixels") / fullWidth;
                offsetFov = 360 * getProperty(xmp, "CroppedAreaLeftPixels") / fullWidth;
            }
            posePitch = getProperty(xmp, "PosePitchDegrees");
            poseRoll = getProperty(xmp, "PoseRollDegrees");
        }
        return Utils.decodeSampled(data, maxSize, maxSize);
    }

    /**
     * The XMP packet, stored as plain text in JPEG, PNG and WebP files, or null.
     */
    private static String getXmp(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("<x:xmpmeta");
        int end = text.indexOf("</x:xmpmeta>", start);
        return start < 0 || end < 0 ? null : text.substring(start, end);
    }

    /**
     * A GPano property, written either as an attribute or as an element; 0 when absent.
     */
    private static float getProperty(String xmp, String name) {
        Matcher matcher = Pattern.compile("GPano:" + name + "\\s*(?:=\\s*[\"']|>)\\s*([-+0-9.eE]+)").matcher(xmp);
        if (!matcher.find()) {
            return 0;
        }
        try {
            return Float.parseFloat(matcher.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
