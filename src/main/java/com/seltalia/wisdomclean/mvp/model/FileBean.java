/*
 * All fields are public and set once by the constructor. size is a long, so byte counts above 2 GB
 * fit, and time arrives already formatted as text.
 */
package com.seltalia.wisdomclean.mvp.model;

/** One file in a list: its name, path, time text, image and size in bytes. */
public class FileBean {
    public String name;
    public String path;
    public String time;
    public String image;
    public long size;

    public FileBean(String name, String path, String time, String image, long size) {
        this.name = name;
        this.path = path;
        this.time = time;
        this.image = image;
        this.size = size;
    }
}
