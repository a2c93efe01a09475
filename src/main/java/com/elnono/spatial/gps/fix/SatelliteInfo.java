/*
 * Describes one satellite seen by the receiver: its constellation, its number within it, its sky
 * position, its signal strength and whether it is tracked or used in the fix. The constellation
 * comes from a two-letter code string or from an integer code, and can be read back as a one- or
 * two-letter code. Equality and hashing both key on constellation plus satellite number, so
 * duplicates collapse in sets and maps.
 */
package com.elnono.spatial.gps.fix;

public class SatelliteInfo {
    private Constellation constellation;
    private int satelliteNumber;
    private boolean usedInFix = false;
    private boolean tracked = false;
    private String label = "";
    /**
     * These three are public, so writing them directly, like setElevation and setSnr, bypasses the
     * range limits applied in setSignal.
     */
    public float elevation;
    public float snr;
    public float azimuth;

    /**
     * Ordinals feed hashCode and the integer constructor's numbering, so reordering these
     * constants changes both.
     */
    private enum Constellation{
        UNKNOWN,
        GPS,
        SBAS,
        GLONASS,
        QZSS,
        BEIDOU,
        GALILEO,
        IRNASS
    }

    public float getAzimuth() {
        return azimuth;
    }

    public String getLabel() {
        return label;
    }

    public float getElevation() {
        return elevation;
    }
    public int getSatelliteNumber() {
        return satelliteNumber;
    }
    public float getSnr() {
        return snr;
    }
    public SatelliteInfo(String constellationCode, int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
        parseConstellation(constellationCode);
    }

    /**
     * Compares the two-letter codes from getCode and the satellite numbers; inputs 'BD' and 'GB'
     * both become BEIDOU and so match.
     */
    public boolean equals(Object o){
        if(o == this) return true;
        if(!(o instanceof  SatelliteInfo)) return false;
        SatelliteInfo other = (SatelliteInfo)o;
        return other.getSatelliteNumber() == this.satelliteNumber && other.getCode().equals(this.getCode());
    }

    /**
     * Matching is exact and case-sensitive: 'gp' or any unlisted code becomes UNKNOWN. A null code
     * throws NullPointerException.
     */
    private void parseConstellation(String constellationCode) {
        if(constellationCode.equals("GP"))
            this.constellation = Constellation.GPS;
        else if(constellationCode.equals("GL"))
            this.constellation = Constellation.GLONASS;
        else if(constellationCode.equals("QZ"))
            this.constellation = Constellation.QZSS;
        else if(constellationCode.equals("GA"))
            this.constellation = Constellation.GALILEO;
        else if(constellationCode.equals("SB"))
            this.constellation = Constellation.SBAS;
        else if(constellationCode.equals("BD") || constellationCode.equals("GB"))
            this.constellation = Constellation.BEIDOU;
        else
            this.constellation = Constellation.UNKNOWN;
    }
    public String getCode() {
        return getCodeOfLength(2);
    }

    /**
     * Length 2 gives codes such as 'GP', and length 1 gives letters such as 'G' for GPS or 'E' for
     * Galileo. Constellations without a case give 'UN' or 'U', and any other length gives an empty
     * string.
     */
    public String getCodeOfLength(int length) {
        if(length==2) {
            switch(this.constellation) {
                case GPS:
                    return "GP";
                case GLONASS:
                    return "GL";
                case QZSS:
                    return "QZ";
                case GALILEO:
                    return "GA";
                case BEIDOU:
                    return "BD";
                case SBAS:
                    return "SB";
                default:
                    return "UN";
            }
        }
        else if(length==1) {
            switch(this.constellation) {
                case GPS:
                    return "G";
                case GLONASS:
                    return "L";
                case QZSS:
                    return "Q";
                case GALILEO:
                    return "E";
                case BEIDOU:
                    return "B";
                case SBAS:
                    return "S";
                default:
                    return "U";
            }
        }
        return "";
    }
    public boolean isBeidou() {return this.constellation == Constellation.BEIDOU;}
    /**
     * Packs ordinal and number together: GPS (ordinal 1) satellite 5 hashes to 1005, and GLONASS
     * (ordinal 3) satellite 5 hashes to 3005.
     */
    public int hashCode() {return this.satelliteNumber + (1000 * constellation.ordinal());}
    public boolean isTracked() {return tracked;}
    public boolean isGalileo() {return this.constellation == Constellation.GALILEO;}
    public boolean isGlonass() {return this.constellation == Constellation.GLONASS;}
    public boolean isGps() {return this.constellation == Constellation.GPS;}
    public boolean isSbas() {return this.constellation == Constellation.SBAS;}
    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;
    }
    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public void setElevation(float elevation) {this.elevation = elevation;}
    public void setSnr(float snr) {this.snr = snr;}
    /**
     * Clamps elevation to 0..90 and SNR to 0..99. An azimuth outside 0..360 is reset to 0 instead
     * of clamped, so 370 becomes 0, not 360.
     */
    public void setSignal(float elevation, float azimuth, float snr) {
        if(elevation < 0)
            this.elevation = 0;
        else if(elevation > 90)
            this.elevation = 90;
        else
            this.elevation = elevation;

        if(azimuth < 0)
            this.azimuth = 0;
        else if(azimuth > 360)
            this.azimuth = 0;
        else
            this.azimuth = azimuth;

        if(snr<0)
            this.snr = 0;
        else if(snr>99)
            this.snr = 99;
        else
            this.snr = snr;
    }

    public void setUsedInFix(boolean usedInFix) {
        this.usedInFix = usedInFix;
    }

    public boolean isUsedInFix() {
        return usedInFix;
    }

    /**
     * Codes 0 to 6 follow the enum order, so code n picks the constant with ordinal n; negative
     * codes and codes from 7 up become UNKNOWN.
     */
    public SatelliteInfo(int constellation, int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
       switch (constellation){
           case 0: //UNKNOWN
               this.constellation = Constellation.UNKNOWN; break;
           case 1: //GPS
               this.constellation = Constellation.GPS; break;
           case 2: //SBAS
               this.constellation = Constellation.SBAS; break;
           case 3: //GLONASS
               this.constellation = Constellation.GLONASS; break;
           case 4: //QZSS
               this.constellation = Constellation.QZSS; break;
           case 5: //BEIDOU
               this.constellation = Constellation.BEIDOU; break;
           case 6: //GALILEO
               this.constellation = Constellation.GALILEO; break;
           default:
               this.constellation = Constellation.UNKNOWN; break;
       }
   }
 }
