/*
 * Holds a fixed pair of strings: the constructor keeps its name argument as first and its url
 * argument as second, and the getters return them.
 */
package com.brivedor.de.datasource;

public class StringPair {
    private final String first;
    private final String second;

    public StringPair(String name,String url, String genre, String cover,String bitrate,String favicon,String ver,String artist){
        this.first=name;
        this.second=url;
    }
    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
