/*
 * Plain holder for a banner or splash entry, filled field by field through setters; each field
 * stays null or 0 until it is set.
 */
package com.talretix.redpacket.model;

/**
 * A banner or splash picture: the picture, the page it opens, its title, and for splash items the
 * rotation weight.
 */
public class BannerItem {

    /**
     * Stays at 0, the int default, when the entry is filled without a weight.
     */
    private int weight;
    private String url;
    private String pic;
    private String title;

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
