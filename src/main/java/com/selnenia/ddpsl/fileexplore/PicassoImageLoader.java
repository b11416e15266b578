/*
 * Loads local image files into views through a Picasso instance whose downloader reads file
 * thumbnails instead of fetching from the network. loadImage disguises the file path as an https
 * URI, and the downloader turns it back into a path.
 */
package com.selnenia.ddpsl.fileexplore;

import android.net.Uri;
import android.widget.ImageView;

import com.selnenia.ddpsl.app.SLAppState;
import com.selnenia.ddpsl.files.SLFile;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

/**
 * A helper class to use the Picasso library to load images from the file system instead of the
 * network.
 */
public class PicassoImageLoader {

    private static final Picasso sPicasso = new Picasso.Builder(SLAppState.getContext())
            .downloader(new CustomThumbDownloader())
            .build();

    public static void loadImage(final ImageView cellThumbNail,final SLFile SLFile) {

        RequestCreator RequestCreator =  sPicasso.load("https:/"+SLFile.getAbsolutePath());
        RequestCreator.into(cellThumbNail);
    }

    private static final class CustomThumbDownloader implements Downloader {


        @Override
        public Response load(final Uri uri, final int networkPolicy) throws IOException {
            return new SLFile(uri.toString().replace("https:/","")).getImageFileThumbnail(SLAppState.getContext());
        }

        public void shutdown() {
            // Do nothing
        }
    }
}
