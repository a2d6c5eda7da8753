package app.video.convert.helper;

/** The sizes a video can be re-encoded to. */
public class ResolutionHelper {

    private static final int[] HEIGHTS = {1080, 720, 480, 360, 240};
    /** The frame sizes the 3GP (H.263) encoder accepts, largest first. */
    private static final String[] SIZES_3GP = {"704x576", "352x288", "176x144", "128x96"};

    /**
     * Space-separated "WxH" sizes, the source size first, then the smaller ones: the common heights
     * at the source's aspect (widths even), or for a 3GP source only 3GP's own sizes.
     */
    public static String getResolutions(int height, int width, boolean is3gp) {
        StringBuilder sizes = new StringBuilder(width + "x" + height);
        if (is3gp) {
            for (String size : SIZES_3GP) {
                String[] parts = size.split("x");
                if (Integer.parseInt(parts[0]) < width && Integer.parseInt(parts[1]) < height) {
                    sizes.append(' ').append(size);
                }
            }
            return sizes.toString();
        }
        for (int h : HEIGHTS) {
            if (h < height) {
                int w = Math.round(width * h / (float) height / 2) * 2;
                sizes.append(' ').append(w).append('x').append(h);
            }
        }
        return sizes.toString();
    }
}
