// A plain stand-in for android-gif-drawable's GifDrawable, whose native decoder can't load on the
// JVM. It decodes the asset with Android's own BitmapFactory and draws that one frame; it does
// not animate, so start() has nothing to do.
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(AssetManager assets, String assetName) throws IOException {
        super(decode(assets, assetName));
    }

    public void start() {
    }

    private static Bitmap decode(AssetManager assets, String assetName) throws IOException {
        InputStream in = assets.open(assetName);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("cannot decode " + assetName);
            return bitmap;
        } finally {
            in.close();
        }
    }
}
