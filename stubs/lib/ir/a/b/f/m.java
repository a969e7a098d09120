/* Stand-in (see ir.a.b.j): the result of a download into a file. */
package ir.a.b.f;

import java.io.File;

public interface m {
    void onFailure(String url, Exception e);

    void onResponse(File response);
}
