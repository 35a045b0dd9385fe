package org.ixvimex.testing;

import android.content.ContentResolver;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, which Robolectric lacks: insertImage keeps the image's path and gives
 * it a content URI, as the device does.
 */
@Implements(MediaStore.Images.Media.class)
public class MediaStoreShadow {
    public static final List<String> stored = new ArrayList<>();

    @Implementation
    protected static String insertImage(ContentResolver cr, String imagePath, String name, String description)
            throws FileNotFoundException {
        if (!new File(imagePath).isFile()) {
            throw new FileNotFoundException(imagePath);
        }
        stored.add(imagePath);
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + stored.size();
    }
}
