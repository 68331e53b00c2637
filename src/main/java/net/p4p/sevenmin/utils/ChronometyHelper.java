/*
 * Formats seconds as zero-padded minutes and seconds, so 75 becomes "01:15" and 600 becomes
 * "10:00".
 */
package net.p4p.sevenmin.utils;

public class ChronometyHelper {
    public static String setToMin(int seconds){
        StringBuilder timerStringBuilder = new StringBuilder("");

        String minutes = String.valueOf(seconds / 60);
        // Minutes are padded to two digits but never capped, so 6000 seconds gives "100:00".
        if (minutes.length() <= 1){
            minutes = "0" + minutes;
        }
        timerStringBuilder.append(minutes);

        String remainingSeconds = String.valueOf(seconds % 60);
        if (remainingSeconds.length() <= 1){
            remainingSeconds = "0" + remainingSeconds;
        }
        timerStringBuilder.append(":");
        timerStringBuilder.append(remainingSeconds);

        return timerStringBuilder.toString();
    }
}
