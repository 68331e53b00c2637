/*
 * Converts weight with 2.20 pounds per kilogram and length with 30.48 cm per foot, so 180 cm is
 * about 5.91 ft.
 */
package net.p4p.sevenmin.utils;

public class MeasureUnitHelper {

    public static double kgToLb(double kg){
        return kg * 2.20d;
    }
    public static double lbToKg(double lb){
        return lb / 2.20d;
    }

    public static double cmToFt(double cm){
        return cm / 30.48d;
    }
    public static double ftToCm(double ft){
        return ft * 30.48d;
    }
}
