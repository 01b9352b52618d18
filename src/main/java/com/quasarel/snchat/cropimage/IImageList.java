/*
 * Declares a parcelable, indexed collection of IImage entries that is opened against a
 * ContentResolver and later closed or deactivated. Entries are looked up by position or Uri and
 * can be removed; implementations also check thumbnails and supply a map of bucket ids.
 */
package com.quasarel.snchat.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    public int getCount();
    public boolean isEmpty();
    public IImage getImageAt(int index);
    public IImage getImageForUri(Uri uri);

    public int getImageIndex(IImage image);

    public void open(ContentResolver resolver);
    public void close();

    public void deactivate();

    public void checkThumbnail(int index) throws IOException;

    public boolean removeImageAt(int i);
    public boolean removeImage(IImage image);

    public HashMap<String, String> getBucketIds();
}
