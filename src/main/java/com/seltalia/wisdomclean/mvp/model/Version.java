/*
 * Holds the version name and the download link as private fields with no accessors.
 */
package com.seltalia.wisdomclean.mvp.model;

/**
 * The upgrade check's answer.
 */
public class Version {
    private String versionName;
    private String downloadUrl;
}
