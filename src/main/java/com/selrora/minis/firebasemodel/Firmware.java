/*
 * Firestore data object describing one firmware release: version, encryption, download url and
 * path, a downloadable flag, a stable flag and the release date. Each field is a bean property
 * through its getter and setter pair, so the property names keep the underscores of change_log and
 * release_date.
 */
package com.selrora.minis.firebasemodel;

import com.google.firebase.firestore.ServerTimestamp;

import java.util.Date;
import java.util.Map;

public class Firmware {
    String encryption;
    String version;
    /**
     * Two change log forms coexist: change_log is a single string and changelog maps a key to a
     * text.
     */
    String change_log;
    Map<String, String> changelog;
    /**
     * Left null unless set, in which case Firestore stores the server's write time on save.
     */
    @ServerTimestamp
    Date release_date;
    String url;
    String path;
    boolean downloadable;
    /**
     * False until set; with the is/set naming the bean property is "stable", not "isStable".
     */
    boolean isStable = false;

    public String getChange_log() {
        return change_log;
    }

    public Map<String, String> getChangelog() {
        return changelog;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getPath() {
        return path;
    }

    public Date getRelease_date() {
        return release_date;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public boolean isStable() {
        return isStable;
    }

    public void setChange_log(String change_log) {
        this.change_log = change_log;
    }

    public void setChangelog(Map<String, String> changelog) {
        this.changelog = changelog;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRelease_date(Date release_date) {
        this.release_date = release_date;
    }

    public void setStable(boolean stable) {
        isStable = stable;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
