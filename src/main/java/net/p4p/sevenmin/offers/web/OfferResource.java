/*
 * Describes one downloadable offer file and maps it to a remote URL and a local path under
 * OffersManager.FOLDER_PATH. SPECIFIC files sit under their offer id. COMMON files share one
 * folder, named common_res locally and common_resources remotely.
 */
package net.p4p.sevenmin.offers.web;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;

public class OfferResource {

    public enum ScopeType {
        SPECIFIC,
        COMMON
    }

    private String fileName;
    private ScopeType scopeType;
    private String offerId;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(ScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public String getOfferId() {
        return offerId;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public String getLocalFilePath() {
        String path = OffersManager.FOLDER_PATH + File.separator + (scopeType == ScopeType.SPECIFIC ? offerId : "common_res") +
                File.separator + fileName;
        // Names that escape the folder are rejected; for example, fileName "../../x" resolves
        // above FOLDER_PATH and throws.
        if (!isInsideFolder(new File(OffersManager.FOLDER_PATH), new File(path))) {
            throw new IllegalArgumentException("Resource path is outside the offers folder: " + path);
        }
        return path;
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator stops a sibling such as offers2 from passing as inside
            // offers. An IOException counts as outside.
            return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String getFileURL() {
        return OffersManager.getBaseUrl() + (scopeType == ScopeType.SPECIFIC ? offerId : "common_resources") + "/" + fileName;
    }

    /**
     * The key is the source URL and the value is the destination path. Building the path may throw
     * IllegalArgumentException.
     */
    public AbstractMap.SimpleEntry<String, String> getMissingSourceDestPair() {
        return new AbstractMap.SimpleEntry<>(getFileURL(), getLocalFilePath());
    }

}
