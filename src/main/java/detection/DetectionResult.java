package detection;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A detected piece of text with its boundaries and corners.
 */
public interface DetectionResult {

    /**
     * the detected text
     *
     * @return the detected text
     */
    String getText();

    /**
     * the detected text boundaries
     *
     * @return the detected text boundaries
     */
    Rect getBounds();

    /**
     * the detected text corners
     *
     * @return the detected text corners
     */
    Point[] getCorners();
}
