/*
 * Holds the media URLs for one trainer (a thumbnail and left and right loop videos) as a Realm
 * object, and resolves them to playable locations. get_LQ_loopLeft and get_LQ_loopRight derive the
 * low-quality variant by prefixing the file name with "lq_". The local-URL helpers then choose
 * between a bundled raw resource in the app package, a file already in ResourceManager's folder,
 * and the remote URL. Resolution depends on App.baseContext being set, because it supplies the
 * package name and resources.
 */
package net.p4p.sevenmin.p4pmodel;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.File;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.model.managers.ResourceManager;

public class TrainerMedia extends RealmObject {

    @PrimaryKey
    private String id;

    private Trainer trainer;

    private String thumbUrl;
    private String loopLeftUrl;
    private String loopRightUrl;



    /**
     * Realm requires a public no-argument constructor to create managed instances.
     */
    public TrainerMedia() {
    }

    //Getters & Setters
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }

    public Trainer getTrainer() {
        return trainer;
    }
    public void setTrainer(Trainer trainer) {
        this.trainer = trainer;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getLoopLeftUrl() {
        return loopLeftUrl;
    }

    public void setLoopLeftUrl(String loopLeftUrl) {
        this.loopLeftUrl = loopLeftUrl;
    }

    public String getLoopRightUrl() {
        return loopRightUrl;
    }

    public void setLoopRightUrl(String loopRightUrl) {
        this.loopRightUrl = loopRightUrl;
    }



    //------------------------------------------------------------------


    public static String get_LQ_loopLeft(TrainerMedia trainerMedia){
        // Returns null when no left loop URL is stored, and getLeftLocalLoopUrl turns that null
        // into "".
        String loopUrlStr =  trainerMedia.getLoopLeftUrl();

        if (loopUrlStr == null){
            return null;
        }

        // The file name is everything after the last '/'. With no '/' at all, lastIndexOf gives -1
        // and the whole string is taken.
        String fileName  =   loopUrlStr.substring(loopUrlStr.lastIndexOf('/')+1);
        String lq_fileName = "lq_" + fileName;

       // Swaps the first match of the file name for its "lq_" version, e.g. "a/b/loop.mp4" becomes
       // "a/b/lq_loop.mp4". replaceFirst reads the file name as a regular expression, so '.'
       // matches any character.
       return  loopUrlStr.replaceFirst(fileName,lq_fileName);
    }

    /**
     * Same derivation as get_LQ_loopLeft, applied to the right loop URL.
     */
    public static String get_LQ_loopRight(TrainerMedia trainerMedia){
        String  loopUrlStr =  trainerMedia.getLoopRightUrl();

        if (loopUrlStr == null){
            return null;
        }

        String  fileName  =  loopUrlStr.substring(loopUrlStr.lastIndexOf('/')+1);
        String  lq_fileName = "lq_" + fileName;

        return loopUrlStr.replaceFirst(fileName,lq_fileName);
    }

    public static String getLeftLocalLoopUrl(TrainerMedia trainerMedia){

        String loopUrlStr =  get_LQ_loopLeft(trainerMedia);

        if ( (loopUrlStr == null) || (loopUrlStr.equals("")) ){
            return "";
        }

        String fileName  =  loopUrlStr.substring(loopUrlStr.lastIndexOf('/')+1);

        // Everything before the first dot is the resource name, e.g. "lq_loop.v2.mp4" gives
        // "lq_loop", which must match the raw resource name.
        String[] nameParts = fileName.split("\\.");
        String fileNameNoExtension = nameParts[0];

        String  rawUrl =  "android.resource://" + App.baseContext.getPackageName() + "/raw/" + fileNameNoExtension;
        String  localUrl =  "file://" + ResourceManager.getFolderPath() + File.separator + fileName;

        // getIdentifier returns 0 when no raw resource has that name, which sends the lookup on to
        // the downloaded file.
        int resource = App.baseContext.getResources().getIdentifier(fileNameNoExtension, "raw", App.baseContext.getPackageName());


        if (resource != 0){
            return rawUrl;
        }else{
            //Check locally
            File  res =   new File ( ResourceManager.getFolderPath() + File.separator + fileName);
            if (res.exists()){
                return localUrl;
            }
        }
        return loopUrlStr;
    }

    /**
     * Uses the bundled raw resource if there is one, otherwise the local file URL whether or not
     * that file exists. The remote URL is never returned here. A null or empty URL gives "", as on
     * the left.
     */
    public static String getRightLocalLoopUrl(TrainerMedia trainerMedia){

        String loopUrlStr =  get_LQ_loopRight(trainerMedia);

        if ( (loopUrlStr == null) || (loopUrlStr.equals("")) ){
            return "";
        }

        String  fileName  =  loopUrlStr.substring(loopUrlStr.lastIndexOf('/')+1);

        String[] nameParts = fileName.split("\\.");
        String fileNameNoExtension = nameParts[0];

        String  rawUrl =  "android.resource://" + App.baseContext.getPackageName() + "/raw/" + fileNameNoExtension;
        String  localUrl =  "file://" +ResourceManager.getFolderPath() + File.separator + fileName;

        int resource = App.baseContext.getResources().getIdentifier(fileNameNoExtension, "raw", App.baseContext.getPackageName());

        if (resource != 0){
            return rawUrl;
        }else{
            return localUrl;
        }
    }

    /**
     * Resolves the stored thumbnail URL, without the "lq_" prefix. The order is the same as for
     * the left loop: raw resource, then existing local file, then the remote URL.
     */
    public static String getLocalThumbUrl(TrainerMedia trainerMedia){

        String loopUrlStr =  trainerMedia.getThumbUrl();

        if ((loopUrlStr == null) || (loopUrlStr.equals("")) ){
            return "";
        }

        String fileName  =  loopUrlStr.substring(loopUrlStr.lastIndexOf('/')+1);

        String[] nameParts = fileName.split("\\.");
        String fileNameNoExtension = nameParts[0];

        String  localUrl =  "file://" + ResourceManager.getFolderPath() + File.separator + fileName;

        int resource = App.baseContext.getResources().getIdentifier(fileNameNoExtension, "raw", App.baseContext.getPackageName());

        if (resource != 0){
            // Unlike the loop helpers, this URI ends in the numeric resource id rather than the
            // resource name.
            return "android.resource://" + App.baseContext.getPackageName() + "/" + resource;
        }else{
            //Check locally
            File  res =   new File ( ResourceManager.getFolderPath() + File.separator + fileName);
            if (res.exists()){
                return localUrl;
            }
        }

        return loopUrlStr;
    }

}
