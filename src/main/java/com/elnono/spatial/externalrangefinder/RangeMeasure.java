package com.elnono.spatial.externalrangefinder;

/**
 * This class holds up to three measures received from a range finder
 */
public class RangeMeasure {


    /**
     * Each slot stays null until its setter is called, so readers must expect a missing measure.
     */
    private SlopeAngle firstMeasure = null;
    private SlopeAngle secondMeasure = null;
    private SlopeAngle thirdMeasure = null;


    /**
     * Get the second measure of this Range measure
     * @return The second measure
     */
    public SlopeAngle getSecondMeasure () {

        // Returns the stored reference itself, not a copy.
        return this.secondMeasure;
    }

    /**
     * Get the first measure of this Range measure
     * @return The first measure
     */
    public SlopeAngle getFirstMeasure () {
        return firstMeasure;
    }

    /**
     * Get the third measure of this Range Measure
     * @return The third measure
     */
    public SlopeAngle getThirdMeasure () {
        return thirdMeasure;
    }


    /**
     * Set the second measure of this Range Measure
     * @param secondMeasure The second measure
     */
    public void setSecondMeasure (SlopeAngle secondMeasure) {
        // Passing null clears this slot.
        this.secondMeasure = secondMeasure;
    }

    /**
     * Set the first measure of this Range Measure
     * @param m The first measure
     */
    public void setFirstMeasure (SlopeAngle m) {
        this.firstMeasure = m;
    }

    /**
     * Set the third measure of this Range Measure
     * @param m the third measure
     */
    public void setThirdMeasure (SlopeAngle m) {
        this.thirdMeasure = m;
    }

    public void recordMeasure (SlopeAngle m) {

    }
}
