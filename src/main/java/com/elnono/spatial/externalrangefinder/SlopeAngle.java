package com.elnono.spatial.externalrangefinder;

/**
 * This class represents a single Measure received from a Range finder
 */
public class SlopeAngle {

    //the type of a measure
    private MeasureType type;

    /**
     * Type and unit are stored as given, with no check that they belong together.
     */
    private MeasureUnit unit;

    //the value of this measure
    private Float value;

    /**
     * Constructor. Create a measure
     * @param mMeasureType The type of this measure
     * @param mMeasureUnit The unit of this measure
     * @param mValue The value of this measure
     */
    public SlopeAngle (MeasureType mMeasureType, MeasureUnit mMeasureUnit, Float mValue) {
        this.type = mMeasureType;
        this.unit = mMeasureUnit;
        // The value is a boxed Float, so it may be null. getValue then returns null and toString
        // prints "null".
        this.value = mValue;
    }

    /**
     * Get the value of this measure
     * @return The value
     */
    public Float getValue() {
        return this.value;
    }

    @Override
    public String toString () {

        // Gives text such as Measure{mMeasureType=distance, mMeasureUnit=meters, mValue=12.5}.
        return "Measure{" +
                "mMeasureType=" + type +
                ", mMeasureUnit=" + unit +
                ", mValue=" + value +
                '}';
    }
}
