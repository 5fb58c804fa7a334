package unnamed;

/** A watermark painted in a corner of the screen: its size in percent of the width and its opacity. */
public final class Watermark {

    private final String corner;
    private final double sizePct;
    private final double opacity;

    public Watermark(String corner, double sizePct, double opacity) {
        this.corner = corner;
        this.sizePct = sizePct;
        this.opacity = opacity;
    }

    public String getCorner() {
        return corner;
    }

    public double getSizePct() {
        return sizePct;
    }

    public double getOpacity() {
        return opacity;
    }

    @Override
    public String toString() {
        return "Watermark{corner=" + corner + ", sizePct=" + sizePct + ", opacity=" + opacity + "}";
    }
}
