/*
 * Stand-in for the ffmpeg library's response handler (obfuscated as b.c.a.a.f in the app). The
 * runner b.c.a.a.g delivers every call on the main looper.
 */
package b.c.a.a;

public interface f {

    /** The command finished, after success or failure. */
    void a();

    /** The command failed; the whole output so far. */
    void b(String output);

    /** The command exited with 0; the whole output. */
    void c(String output);

    /** One line of ffmpeg's output, as it comes. */
    void d(String line);

    /** The command started. */
    void o();
}
