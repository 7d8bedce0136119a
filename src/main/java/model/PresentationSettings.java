/*
 * Pair of a highlight ARGB value and a fill ratio; SessionState starts with (-1, 0.84) and swaps
 * the whole object via setPresentation.
 */
package model;

public final class PresentationSettings {
    public final double fillRatio;
    public final int highlightArgb;

    /**
     * The constructor takes highlightArgb first, so its argument order differs from the field
     * order.
     */
    public PresentationSettings(int highlightArgb, double fillRatio) {
        this.highlightArgb = highlightArgb;
        this.fillRatio = fillRatio;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PresentationSettings)) {
            return false;
        }
        PresentationSettings presentationSettings = (PresentationSettings) obj;
        if (this.highlightArgb != presentationSettings.highlightArgb) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which agrees with
        // Double.hashCode below.
        return Double.compare(this.fillRatio, presentationSettings.fillRatio) == 0;
    }

    public int hashCode() {
        return (Integer.hashCode(this.highlightArgb) * 31) + Double.hashCode(this.fillRatio);
    }

    public String toString() {
        return "PresentationSettings(highlightArgb=" + this.highlightArgb + ", fillRatio=" + this.fillRatio + ')';
    }
}
