// Stand-in for the CircleProgressView library (not served by a registry): what the centre shows.
package at.grabner.circleprogress;

public enum TextMode {
    /** the text set with setText */
    TEXT,
    /** the value as a percentage of the maximum */
    PERCENT,
    /** the value */
    VALUE
}
