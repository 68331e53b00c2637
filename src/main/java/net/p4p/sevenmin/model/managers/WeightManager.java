/*
 * Keeps weight entries as JSON files named by day plus a creation timestamp, in the form
 * dd_MM_yyyy_<millis>.json. create removes every file for the same day before writing, so normally
 * a day holds one entry. readFirst looks up a single day. readAscending and readDescending return
 * all entries or those from the last N months, sorted by Weight's own comparators. Each lookup
 * lists the folder and matches on the first three underscore-separated parts of each file name.
 */
package net.p4p.sevenmin.model.managers;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.Weight;

public class WeightManager {
    private static final String TAG = WeightManager.class.getName();
    private static WeightManager ourInstance = new WeightManager();

    private final static String folderPath =
            UserDataStorage.FOLDER_PATH + File.separator + "weights";

    public static WeightManager getInstance() {
        return ourInstance;
    }

    private void initIfNeeded() {
        if (!dbExists()) initDB();
    }

    private boolean dbExists() {
        final File file = new File(folderPath);
        return file.exists();
    }

    private void initDB() {
        final File file = new File(folderPath);
        file.mkdirs();
    }

    private void deleteFileIfPresent(Date date) {
        // The pattern must match the one in saveFile, because file names are compared as text
        // against this formatted day.
        final DateFormat df = new SimpleDateFormat("dd_MM_yyyy");
        final File file = new File(folderPath);
        if (file.exists() && file.listFiles() != null) {
            final File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                final File fileToCheck = files[i];
                // A name like 07_03_YYYY_<millis>.json splits into four parts; the first three
                // rejoined give the day key.
                final String[] titleParts = fileToCheck.getName().split("_");
                // Files with fewer than four parts are not in this naming scheme and are left
                // alone.
                if (titleParts.length >= 4) {
                    String savedDay = titleParts[0] + "_" + titleParts[1] + "_" + titleParts[2];
                    // Every file for the day is removed, not just the first, so duplicates from
                    // earlier saves are cleared too.
                    if (savedDay.equals(df.format(date))) {
                        fileToCheck.delete();
                    }
                }
            }
        }
    }

    private void saveFile(Weight weight) {
        final DateFormat df = new SimpleDateFormat("dd_MM_yyyy");
        // The millisecond suffix keeps names unique even when the same day is saved repeatedly.
        final String title = df.format(weight.getDate()) + "_" +
                new Date().getTime() + ".json";
        final File file = new File(folderPath + File.separator + title);
        final Gson gson = new Gson();
        final String gsonOut = gson.toJson(weight);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] contentInBytes = gsonOut.getBytes();
            fos.write(contentInBytes);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing to database file", e);
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing database file", e);
            }
        }
    }

    /**
     * Order matters: the folder must exist before saving, and deleting first keeps readFirst from
     * returning an older entry for the same day.
     */
    public void create(Weight weight) {
        initIfNeeded();
        deleteFileIfPresent(weight.getDate());
        saveFile(weight);
    }

    /**
     * Returns null when the folder is missing, no file matches the day, or every matching file
     * fails to read.
     */
    public Weight readFirst(Date date) {
        Weight weight = null;
        final DateFormat df = new SimpleDateFormat("dd_MM_yyyy");
        final File file = new File(folderPath);
        // listFiles order is not guaranteed, so with several files for one day "first" means
        // whichever the file system lists first.
        if (file.exists() && file.listFiles() != null) {
            final File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                final File fileToCheck = files[i];
                final String[] titleParts = fileToCheck.getName().split("_");
                if (titleParts.length >= 4) {
                    String savedDay = titleParts[0] + "_" + titleParts[1] + "_" + titleParts[2];
                    if (savedDay.equals(df.format(date))) {
                        // A read or parse failure is logged and the loop moves on to the next
                        // matching file.
                        try (FileInputStream fis = new FileInputStream(fileToCheck)) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                            reader.close();
                            Gson gson = new Gson();
                            return gson.fromJson(sb.toString(), Weight.class);
                        } catch (Exception e) {
                            Log.e(TAG, "Error while reading a file", e);
                        }
                    }
                }
            }
        }
        return weight;
    }

    /**
     * Reads every file in the naming scheme with no date filter; failures are logged and skipped.
     */
    private void readAllFiles(ArrayList<Weight> result, File[] files) {
        for (int i = 0; i < files.length; i++) {
            final File fileToCheck = files[i];
            final String[] titleParts = fileToCheck.getName().split("_");
            if (titleParts.length >= 4) {
                try (FileInputStream fis = new FileInputStream(fileToCheck)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                    reader.close();
                    Gson gson = new Gson();
                    Weight weight = gson.fromJson(sb.toString(), Weight.class);
                    result.add(weight);
                } catch (Exception e) {
                    Log.e(TAG, "Error while reading a file", e);
                }
            }
        }
    }

    /**
     * Keeps files whose day lies strictly between now minus month months and now plus one day.
     */
    private void readFilesOfLastMonths(ArrayList<Weight> result, File[] files, int month) {
        final DateFormat df = new SimpleDateFormat("dd_MM_yyyy");
        for (int i = 0; i < files.length; i++) {
            final File fileToCheck = files[i];
            final String[] titleParts = fileToCheck.getName().split("_");
            if (titleParts.length >= 4) {
                try {
                    // The parsed day is midnight local time; names that fail to parse are skipped
                    // silently.
                    Date savedDate = df.parse(titleParts[0] + "_" + titleParts[1] + "_" + titleParts[2]);
                    Calendar cal = Calendar.getInstance();
                    // With month 1 at 10:00 on the 15th, the lower bound is 10:00 on the 15th of
                    // the previous month. A file for that day, at midnight, is therefore excluded,
                    // while today's file, also at midnight, falls before tomorrow's bound and is
                    // included.
                    cal.add(Calendar.MONTH, -month);
                    Date fromCriterion = cal.getTime();

                    cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                    Date toCriterion = cal.getTime();
                    // Both comparisons are strict. A negative month puts the lower bound after the
                    // upper one, so nothing matches and the list comes back empty.
                    if (fromCriterion.before(savedDate) && toCriterion.after(savedDate)) {
                        try (FileInputStream fis = new FileInputStream(fileToCheck)) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                            reader.close();
                            Gson gson = new Gson();
                            Weight weight = gson.fromJson(sb.toString(), Weight.class);
                            result.add(weight);
                        } catch (Exception e) {
                        }
                    }
                } catch (ParseException e) {
                }
            }
        }
    }

    private void sortAscending(ArrayList<Weight> data) {
        Collections.sort(data, new Weight.WeightComparatorAscending());
    }

    private void sortDescending(ArrayList<Weight> data) {
        Collections.sort(data, new Weight.WeightComparatorDescending());
    }

    /**
     * A month of 0 selects every entry; any other value goes through the month window.
     */
    private ArrayList<Weight> read(int month) {
        ArrayList<Weight> result = new ArrayList<>();
        final File file = new File(folderPath);
        // A missing folder gives an empty list, not null, so both sorting callers can always sort
        // the result.
        if (file.exists() && file.listFiles() != null) {
            final File[] files = file.listFiles();
            if (month == 0) {
                readAllFiles(result, files);
            } else {
                readFilesOfLastMonths(result, files, month);
            }
        }
        return result;
    }

    /**
     * Sorting is in place and uses the ordering defined by Weight.WeightComparatorAscending.
     */
    public ArrayList<Weight> readAscending(int month) {
        ArrayList<Weight> result = read(month);
        sortAscending(result);
        return result;
    }

    /**
     * Same selection as readAscending, reversed through Weight.WeightComparatorDescending.
     */
    public ArrayList<Weight> readDescending(int month) {
        ArrayList<Weight> result = read(month);
        sortDescending(result);
        return result;
    }

    /**
     * Removes all files for the given day; it does nothing when the folder or the files are
     * absent.
     */
    public void delete(Date date) {
        deleteFileIfPresent(date);
    }

    /**
     * Takes the last element of the full ascending list, the greatest entry under that comparator,
     * and returns 0f when no entries exist.
     */
    public float getLatestWeightInKilograms(){
        ArrayList<Weight>allSortedWeights = readAscending(0);
        if(allSortedWeights!=null && allSortedWeights.size()>0)
            return (float)allSortedWeights.get(allSortedWeights.size()-1).getValue();
        else
            return 0f;
    }
}
