/*
 * Stand-in for the ffmpeg library's "command already running" exception (obfuscated as
 * b.c.a.a.t.a_2 in the app).
 */
package b.c.a.a.t;

public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
