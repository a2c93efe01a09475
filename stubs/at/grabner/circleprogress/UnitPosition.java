// Stand-in for the CircleProgressView library (not served by a registry): where the unit text goes.
package at.grabner.circleprogress;

public enum UnitPosition {
    TOP, BOTTOM, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM
}
