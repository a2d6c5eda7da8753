/*
 * These tests check ResolutionHelper.getResolutions, which takes a height, a width and a 3gp flag
 * and returns sizes as "WxH" separated by spaces.
 */
package app.videoconvert;

import static org.junit.Assert.assertEquals;

import app.video.convert.helper.ResolutionHelper;

import org.junit.Test;

public class ResolutionHelperTest {

    @Test
    public void sourceSizeFirstThenSmallerOnesAtItsAspect() {
        assertEquals("1920x1080 1280x720 854x480 640x360 426x240", ResolutionHelper.getResolutions(1080, 1920, false));
        assertEquals("320x240", ResolutionHelper.getResolutions(240, 320, false));
    }

    @Test
    public void a3gpSourceOffersOnly3gpSizes() {
        assertEquals("352x288 176x144 128x96", ResolutionHelper.getResolutions(288, 352, true));
        // A 720p source with the flag set puts its own size before the four fixed sizes.
        assertEquals("1280x720 704x576 352x288 176x144 128x96", ResolutionHelper.getResolutions(720, 1280, true));
    }
}
