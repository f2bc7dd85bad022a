package stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Android's MediaStore.Images.Media.getBitmap opens the picked picture through the
 * ContentResolver and decodes it; Robolectric's returns a blank bitmap. Registered in
 * robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class MediaImageShadow {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
