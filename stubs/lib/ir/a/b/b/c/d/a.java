/* Stand-in (see ir.a.b.j): the headers result handed to ir.a.b.f.g; its caller reads none of it. */
package ir.a.b.b.c.d;

public final class a {
}
