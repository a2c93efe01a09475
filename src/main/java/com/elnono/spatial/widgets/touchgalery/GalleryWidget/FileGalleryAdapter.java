package com.elnono.spatial.widgets.touchgalery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import com.elnono.spatial.widgets.touchgalery.TouchView.LoadResult;
import com.elnono.spatial.widgets.touchgalery.TouchView.UrlTouchImageView;

import java.util.List;

/**
 * Gallery pages for files on the device: pictures are decoded from the file; anything that is
 * not a picture (video, sound) gets UrlTouchImageView's thumbnail or placeholder, which opens it
 * in an outside app.
 */
public class FileGalleryAdapter extends GalleryPagerAdapter {

    public FileGalleryAdapter(Context context, List<String> filePaths) {
        super(context, filePaths);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        FileTouchImageView iv = new FileTouchImageView(context);
        iv.setUrl(resources.get(position));
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        collection.addView(iv, 0);
        return iv;
    }

    /** Loads a local file instead of a URL. */
    static class FileTouchImageView extends UrlTouchImageView {

        FileTouchImageView(Context context) {
            super(context);
        }

        @Override
        public void setUrl(String path) {
            new FileLoadTask().execute(path);
        }

        class FileLoadTask extends UrlLoadTask {
            @Override
            protected LoadResult doInBackground(String... paths) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(paths[0], bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Pictures larger than 2048 px are decoded at a power-of-two fraction.
                options.inSampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2048) {
                    options.inSampleSize *= 2;
                }
                Bitmap bm = BitmapFactory.decodeFile(paths[0], options);
                return new LoadResult(bm, paths[0]);
            }
        }
    }
}
