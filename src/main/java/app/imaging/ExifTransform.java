/*
 * An immutable value that says how to turn a decoded image for one EXIF orientation: a rotation in
 * degrees, a scale per axis, and whether width and height swap.
 */
package app.imaging;

/** How a decoded image must be turned for one EXIF orientation. */
public final class ExifTransform {
    public final int rotationDegrees;
    public final int horizontalScale;
    public final int verticalScale;
    public final boolean transposesDimensions;

    public ExifTransform(int rotationDegrees, int horizontalScale, int verticalScale, boolean transposesDimensions) {
        this.rotationDegrees = rotationDegrees;
        this.horizontalScale = horizontalScale;
        this.verticalScale = verticalScale;
        this.transposesDimensions = transposesDimensions;
    }
}
