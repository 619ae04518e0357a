/*
 * Callback receiving three strings per call: a name, a url and an isdownload value.
 */
package com.brivedor.de.datasource;

interface TripleCallback {
    public void accept(String name, String url, String isdownload);
}
