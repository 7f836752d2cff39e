package at.evlavo.holoport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bytedeco.javacpp.indexer.UByteIndexer;
import org.bytedeco.opencv.opencv_core.Mat;

/**
 * Reads a rendered 1920x1080 BGR frame of a picture whose upper half is red and lower half green:
 * four copies around the centre, each with its top at the frame's outer edge, and the watermark.
 */
final class Hologram {
    private static final int CX = 960, CY = 540, HALF = 540, LEFT = 420;

    /** Checks the four copies and returns the top copy's height over width. */
    static double assertShowsFourTimes(Mat frame, double aspect) {
        UByteIndexer px = frame.createIndexer();
        int width = 0;
        for (int x = LEFT; x < LEFT + 2 * HALF; x++) {
            width += isBlack(px, x, 15) ? 0 : 1;
        }
        int y = 15;
        while (isRed(px, CX, y)) {
            y++;
        }
        int height = 2 * (y - 5);
        assertEquals("height over width of the top copy", aspect, height * 1.0 / width, 0.04);

        int inner = 5 + height * 3 / 4;
        // top, right, bottom and left copy: red at the outer edge, green towards the centre
        assertColour(px, CX, 15, true);
        assertColour(px, CX, inner, false);
        assertColour(px, CX + HALF - 15, CY, true);
        assertColour(px, CX + HALF - inner, CY, false);
        assertColour(px, CX, 2 * HALF - 15, true);
        assertColour(px, CX, 2 * HALF - inner, false);
        assertColour(px, CX - HALF + 15, CY, true);
        assertColour(px, CX - HALF + inner, CY, false);
        // the watermark's white disc in the middle
        assertTrue("watermark", px.get(CY - 50, CX, 0) > 200 && px.get(CY - 50, CX, 1) > 200 && px.get(CY - 50, CX, 2) > 200);
        return height * 1.0 / width;
    }

    private static void assertColour(UByteIndexer px, int x, int y, boolean red) {
        assertTrue((red ? "red" : "green") + " at " + x + "," + y + ": " + px.get(y, x, 0) + "/" + px.get(y, x, 1) + "/" + px.get(y, x, 2),
                red ? isRed(px, x, y) : px.get(y, x, 1) > 170 && px.get(y, x, 2) < 90 && px.get(y, x, 0) < 90);
    }

    private static boolean isRed(UByteIndexer px, int x, int y) {
        return px.get(y, x, 2) > 170 && px.get(y, x, 1) < 90 && px.get(y, x, 0) < 90;
    }

    private static boolean isBlack(UByteIndexer px, int x, int y) {
        return px.get(y, x, 0) + px.get(y, x, 1) + px.get(y, x, 2) < 60;
    }

    private Hologram() {
    }
}
