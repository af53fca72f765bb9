// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves): the link and extra attributes an HTML image map area gets.
package com.raldaro.wcf.jclass.util;

public class ImageMapInfo {
    private String url;
    private String extra;

    public ImageMapInfo() {
    }

    public ImageMapInfo(String url, String extra) {
        this.url = url;
        this.extra = extra;
    }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }
}
