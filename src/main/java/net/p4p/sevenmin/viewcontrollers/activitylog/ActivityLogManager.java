/*
 * Stores workout activity logs as JSON files, one per log named <userId>_<creationMillis>.json, in
 * an activity_logs folder under UserDataStorage.FOLDER_PATH, and keeps the current user's logs
 * cached in memory sorted by ActivityLogComparator. pullModel rebuilds that cache from disk, and
 * every write or delete path calls it again, so the read methods filter only the cache. The same
 * singleton records a workout while it is played: playerDidStart must run first to create the
 * current log and cycle list, playerDidCompleteExercise appends to the cycle, playerDidFinishCycle
 * moves the cycle into the log, and playerDidFinishWithWorkout fills in totals, saves, resets and
 * reloads.
 */
package net.p4p.sevenmin.viewcontrollers.activitylog;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.UserDataStorage;
import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.model.userdata.ExerciseLog;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.utils.ResourceHelper;

import org.apache.commons.lang3.time.DateUtils;

public class ActivityLogManager {

    private final static String TAG = ActivityLogManager.class.getName();
    private final static String folderPath = UserDataStorage.FOLDER_PATH + File.separator + "activity_logs";
    /**
     * Created eagerly, so the constructor's pullModel runs when the class is first used.
     */
    private static ActivityLogManager ourInstance = new ActivityLogManager();

    /**
     * Replaced wholesale by each pullModel; read() hands out this same list, so callers see it
     * change after any save or delete.
     */
    private ArrayList<ActivityLog> activityLogs;
    private ArrayList<ExerciseLog> currentCycleLog;
    private ActivityLog currentActivityLog;

    public static ActivityLogManager getInstance() {
        return ourInstance;
    }

    private ActivityLogManager() {
        pullModel();
    }

    /**
     * Each saveFile may already reload the cache through deleteDB, and the final pullModel makes
     * sure the cache reflects every file written.
     */
    public void create(ArrayList<ActivityLog> logs){

        for (ActivityLog log : logs) {
            saveFile(log);
        }

        pullModel();
    }

    public ArrayList<ActivityLog>read(){
        return activityLogs;
    }

    /**
     * getWorkoutId is dereferenced for every cached log, so each stored log needs a workout id;
     * onlyFinished keeps only logs where performedAllExercises is true.
     */
    public ArrayList<ActivityLog>read(String workoutID, boolean onlyFinished){
        ArrayList<ActivityLog> data = new ArrayList<>();

        for (ActivityLog log : activityLogs){
            if(log.getWorkoutId().equals(workoutID)){
                if(onlyFinished){
                    if(log.performedAllExercises()){
                        data.add(log);
                    }
                }
                else{
                    data.add(log);
                }
            }
        }

        return data;
    }

    /**
     * Matches on year and DAY_OF_YEAR in the default time zone, so 23:59 and 00:01 of the next day
     * are different days; the matches are sorted ascending before being returned.
     */
    public ArrayList<ActivityLog>read(Date date){
        ArrayList<ActivityLog> data = new ArrayList<>();

        for (ActivityLog log : activityLogs){
            Calendar logDate = Calendar.getInstance();
            logDate.setTime(log.getCreationDate());
            Calendar usedDate = Calendar.getInstance();
            usedDate.setTime(date);

            if(usedDate.get(Calendar.YEAR) == logDate.get(Calendar.YEAR) &&
                    usedDate.get(Calendar.DAY_OF_YEAR) == logDate.get(Calendar.DAY_OF_YEAR)){

                data.add(log);
            }
        }

        sortAscending(data);

        return data;

    }


    /**
     * Truncating to the start of the day makes two logs from the same day equal Calendars, so the
     * set keeps one entry per day; the set's order is lost, so the list is sorted afterwards.
     */
    public ArrayList<Calendar> getActivityLogDates(){

        HashSet<Calendar> dates = new HashSet<>();
        for (ActivityLog log : activityLogs){
            Calendar cal = Calendar.getInstance();
            cal.setTime(log.getCreationDate());
            cal = DateUtils.truncate(cal, Calendar.DAY_OF_MONTH);
            dates.add(cal);
        }

        ArrayList<Calendar> outputDates = new ArrayList<>(dates);
        sortAscendingCalendars(outputDates);

        return outputDates;
    }

    /**
     * The cache is emptied before the folder check, so a missing folder leaves an empty list
     * rather than stale data; only files whose name prefix is the current user id are loaded.
     */
    private void pullModel(){
        activityLogs = new ArrayList<>();
        File folder = new File(folderPath);

        if(!folder.exists()){
            return;
        }

        // listFiles returns null when the path is not a readable directory, which leaves the cache
        // empty.
        if(folder.listFiles() != null){
            File[] files = folder.listFiles();
            readFiles(activityLogs, files, UserDataStorage.getCurrentUserId()+"");
        }

        sortAscending(activityLogs);
    }

    /**
     * Creates the folder before the first write, since FileOutputStream cannot create missing
     * parent folders.
     */
    private void initIfNeeded(){
        if(dbExists() == false){
            initDB();
        }
    }

    private boolean dbExists(){
        
        File folder = new File(folderPath);
        return folder.exists();
    }

    private void initDB(){
        File folder = new File(folderPath);
        folder.mkdirs();
    }

    /**
     * Deletes every file in the folder regardless of user, then reloads, which leaves the cache
     * empty.
     */
    public void deleteDB(){

        File folder = new File(folderPath);
        if(!folder.exists()){
            return;
        }

        if(folder.listFiles() != null){
            File[] files = folder.listFiles();

            for(File f: files) {
                f.delete();
            }

            pullModel();
        }
    }

    /**
     * Deletes the current user's file whose name stamp equals date.getTime() exactly;
     * "7_1500000000123.json" splits on "." into "7_1500000000123" and "json", then on "_" into
     * user "7" and stamp 1500000000123.
     */
    public void deleteDB(Date date){

        String userID = UserDataStorage.getCurrentUserId()+"";

        File folder = new File(folderPath);
        if(!folder.exists()){
            return;
        }

        if(folder.listFiles() != null){
            File[] files = folder.listFiles();

            for(File f: files) {
                String[] title = f.getName().split("\\.");

                if(title.length < 2)
                    continue;

                title = title[0].split("_");

                if(title.length < 2)
                    continue;

                if(!title[0].equals(userID))
                    continue;

                // The stamp must parse as a long.
                long dateLong = Long.valueOf(title[1]);

                if(dateLong == date.getTime())
                    f.delete();
            }

            pullModel();
        }
    }

    /**
     * Removing the file with the same creation stamp first makes a save for an existing log
     * overwrite it rather than add a second copy.
     */
    private void saveFile(ActivityLog log){

        initIfNeeded();

        deleteDB(log.getCreationDate());

        String title = UserDataStorage.getCurrentUserId() + "" + "_" + log.getCreationDate().getTime() + ".json";
        File file = new File(folderPath + File.separator + title);

        Gson gson = new Gson ();
        String json = gson.toJson(log);

        FileOutputStream fos = null;

        try {
            if(!file.exists()){
                file.createNewFile();
            }
            fos = new FileOutputStream(file);

            // Writes bytes from the specified byte array to this file output stream
            byte[] contentInBytes = json.getBytes();
            fos.write(contentInBytes);

            fos.flush();
            // The close in finally repeats this one; a second close on a FileOutputStream has no
            // effect, and it still closes the stream when write throws.
            fos.close();

        }
        catch (IOException e) {
            Log.e(TAG, "Error writing to database file", e);
        }
        finally {
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing database file", e);
                }
            }
        }
    }

    /**
     * Collects one Calendar per distinct day from the current user's file names, checking each new
     * date against the list with a linear year and day-of-year scan.
     */
    private void readDates(ArrayList<Calendar> dates, File[] files, String userID){

        for(File f: files){
            String[] title = f.getName().split("_");

            if(title.length < 2)
                continue;

            if(!title[0].equals(userID))
                continue;


            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(Long.parseLong( title[1].split("\\.")[0])));

            boolean isDupl = false;

            for (Calendar date : dates) {
                if(cal.get(Calendar.YEAR) == date.get(Calendar.YEAR) &&
                        cal.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)){
                    isDupl = true;
                    break;
                }
            }

            if(!isDupl)
                dates.add(cal);

        }
    }

    /**
     * A file is read only when its name has a user part equal to userID and a stamp part followed
     * by an extension; any failure while opening or parsing skips that file with a log entry.
     */
    private void readFiles(ArrayList<ActivityLog> activityLogs, File[] files, String userID){

        for(File f: files){
            String[] title = f.getName().split("_");

            if(title.length < 2)
                continue;

            if(!title[0].equals(userID))
                continue;


            title = title[1].split("\\.");

            if(title.length<2)
                continue;

            //get the file
            try (FileInputStream inputStream = new FileInputStream(f)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                Gson gson = new Gson ();
                ActivityLog log = gson.fromJson(reader, ActivityLog.class);
                // restore the milliseconds from the file name
                Long millis = Long.parseLong(title[0]) % 1000;
                log.setCreationDate(new Date(log.getCreationDate().getTime()+millis));
                activityLogs.add(log);

            } catch (Exception e) {
                Log.e(TAG, "Error while reading a file", e);
            }
        }

    }

    /**
     * Orders calendars by their instant only, ignoring time zone and other calendar fields.
     */
    public static class CalendarComparator implements Comparator<Calendar>
    {
        @Override
        public int compare(Calendar o1, Calendar o2)
        {
            return o1.getTime().compareTo(o2.getTime());
        }
    }

    public void sortAscendingCalendars(ArrayList<Calendar> data){

        Collections.sort(data, new CalendarComparator());
    }

    private void sortAscending(ArrayList<ActivityLog> data){

        Collections.sort(data, new ActivityLog.ActivityLogComparator());
    }

    /**
     * Every other player method uses these two fields, so this must run before them at the start
     * of a workout.
     */
    public void playerDidStart(){
        currentActivityLog = new ActivityLog();
        currentCycleLog = new ArrayList<>();
    }

    /**
     * A skipped exercise is stored as not completed; the entry goes into the open cycle until
     * playerDidFinishCycle.
     */
    public void playerDidCompleteExercise(String exeID, int exeTime, int restTime, boolean isSkipped){

        ExerciseLog exeLog = new ExerciseLog();
        exeLog.setExerciseId(exeID);
        exeLog.setCompleted(!isSkipped);
        exeLog.setExerciseTime(exeTime);
        exeLog.setRestTime(restTime);
        currentCycleLog.add(exeLog);
    }

    /**
     * Guarded for a null or empty cycle, so calling it with nothing recorded does nothing.
     */
    public void removeLastExerciseLog(){
        if(currentCycleLog != null && currentCycleLog.size() > 0) {
            currentCycleLog.remove(currentCycleLog.size() - 1);
        }
    }

    /**
     * The cycle list itself moves into the log, and a new list replaces it so later appends do not
     * change the stored cycle.
     */
    public void playerDidFinishCycle(){

        currentActivityLog.addExerciseLogs(currentCycleLog);
        currentCycleLog = new ArrayList<>();
    }

    /**
     * Reopens the last finished cycle by taking it back out of the log as the current cycle; with
     * no finished cycles it starts an empty one.
     */
    public void revertToLastCycle(){
        if(currentActivityLog.getExerciseLogs().size() > 0){
            currentCycleLog = currentActivityLog.getExerciseLogs().get(currentActivityLog.getExerciseLogs().size()-1);
            currentActivityLog.removeLastCycle();
        }
        else{
            currentCycleLog = new ArrayList<>();
        }
    }

    /**
     * Resumes the most recent stored log, which may be null when none exist; it keeps its creation
     * date, so finishing again overwrites the same file.
     */
    public void unfinishLatestWorkout(){
        currentActivityLog = getLastActivityLog();
    }

    public void playerDidFinishWithWorkout(String workoutID, int workoutTime, int calories){

        currentActivityLog.setWorkoutId(workoutID);
        // The date is set only for a new log, so a resumed workout keeps its original timestamp
        // and file name.
        if(currentActivityLog.getCreationDate() == null)
            currentActivityLog.setCreationDate(new Date());
        currentActivityLog.setTotalWorkoutTime(workoutTime);

        // Default exercise and rest times come from the workout's first customization, which is
        // dereferenced, so one must exist for this workout.
        WorkoutCustomization workoutCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutID);
        currentActivityLog.setDefaultExerciseTime(workoutCustomization.getExerciseTime());
        currentActivityLog.setDefaultRestTime(workoutCustomization.getRestTime());
        currentActivityLog.setCalories(calories);
        currentActivityLog.setPerformedOnPro(ResourceHelper.getBoolean(R.bool.is_pro));

        saveFile(currentActivityLog);

        // The current log is reset after saving so the next workout cannot write into the stored
        // one.
        currentActivityLog = new ActivityLog();

        pullModel();
    }

    public int getKcalForCurrentActivityLog(){

        return currentActivityLog.getKcal();
    }

    public ArrayList<ExerciseLog> getCurrentCycleLog(){
        return currentCycleLog;
    }

    public ActivityLog getCurrentActivityLog(){
        return currentActivityLog;
    }

    /**
     * Returns false instead of throwing when the index is past the end of the cycle.
     */
    public boolean isInCurrentCycleExeCompletedAtIndex(int index){

        return currentCycleLog.size() > index &&
                currentCycleLog.get(index).isCompleted();
    }

    /**
     * The cache is sorted ascending, so the last element is the newest log; null when there are
     * none.
     */
    public ActivityLog getLastActivityLog() {

        return activityLogs.size() > 0 ?
                activityLogs.get(activityLogs.size()-1) : null;
    }
}
