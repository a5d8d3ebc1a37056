/*
 * Lets Picasso load video thumbnails: URIs with the "video" scheme are claimed, their path is read
 * as a local file path to build a mini-kind thumbnail, and the result is reported as loaded from
 * disk.
 */
package org.talbevan.droidvault.commons;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class VideoRequestHandler extends RequestHandler {

    public static String SCHEME_VIEDEO = "video";

    @Override
    public boolean canHandleRequest(Request data) {
        String scheme = data.uri.getScheme();
        return SCHEME_VIEDEO.equals(scheme);
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        // Only the URI path is used, so video:/sdcard/clip.mp4 reads the file /sdcard/clip.mp4.
        Bitmap bm = ThumbnailUtils.createVideoThumbnail(data.uri.getPath(),
                MediaStore.Images.Thumbnails.MINI_KIND);
        return new Result(bm, Picasso.LoadedFrom.DISK);
    }
}
