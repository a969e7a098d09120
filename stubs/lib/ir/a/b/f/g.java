/* Stand-in (see ir.a.b.j): called when the response headers of a download arrive. */
package ir.a.b.f;

public interface g {
    void a(String url, ir.a.b.b.c.d.a result);
}
