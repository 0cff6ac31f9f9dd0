/*
 * Holds one audio track's metadata and can fetch its artwork image into a Bitmap in the background
 * through Glide.
 */
package nl.dorrolix.ftmpulse.audio.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class Track {
    public String id;
    public Uri uri;
    public Bitmap artworkBitmap;
    public Uri artwork;
    public String androidListenUrl;
    public String title;
    public String artist;
    public String articleUrl;
    public long duration;

    private boolean loading = false;

    /**
     * Starts an asynchronous Glide load of the artwork URI. The bitmap is stored only when the
     * callback fires, so code reading artworkBitmap right after this call still sees null. Once a
     * bitmap is present, no new request is made.
     */
    public void loadArtwork(Context context) {
        if (artwork != null && !artwork.equals("") && !loading && artworkBitmap == null) {
            Glide.with(context)
                    .asBitmap()
                    .load(artwork)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            artworkBitmap = resource;
                        }
                    });
        }
    }
}
