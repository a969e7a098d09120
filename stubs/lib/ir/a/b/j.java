/*
 * Stand-in for the obfuscated image loader that AdPopupManager calls (ir.a.b.j): only the members
 * it calls, handing on to Ion. a(url) starts a request; b() skips Ion's caches, f() fits the image
 * inside its view, b(view) loads it into an ImageView; a(headers), b(file), a(callback) download
 * the url into a file and call back on the main thread.
 */
package ir.a.b;

import android.content.Context;
import android.widget.ImageView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;

public final class j {
    private final Context context;
    private Builders.Any.B request;
    private String url;
    private boolean fit;
    private File target;

    private j(Context context) {
        this.context = context;
    }

    public static j a(Context context) {
        return new j(context);
    }

    public j a(String url) {
        this.url = url;
        request = Ion.with(context).load(url);
        return this;
    }

    public j b() {
        request.noCache();
        return this;
    }

    public j f() {
        fit = true;
        return this;
    }

    public void b(ImageView view) {
        Builders.Any.BF bitmap = request.withBitmap();
        if (fit) {
            bitmap.centerInside();
        }
        bitmap.intoImageView(view);
    }

    public j a(final ir.a.b.f.g headersCallback) {
        request.onHeaders(headers -> headersCallback.a(url, new ir.a.b.b.c.d.a()));
        return this;
    }

    public j b(File file) {
        target = file;
        return this;
    }

    public void a(final ir.a.b.f.m callback) {
        request.write(target).setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File file) {
                if (e != null) {
                    callback.onFailure(url, e);
                } else {
                    callback.onResponse(file);
                }
            }
        });
    }
}
