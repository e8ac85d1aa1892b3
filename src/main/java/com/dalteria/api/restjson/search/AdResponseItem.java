/*
 * Mutable bean holding one ad result: title, description, image link, target link, an Integer id,
 * uid, fid and an int priority. AdSortByPriority reads the priority to order a list of these
 * items.
 */
package com.dalteria.api.restjson.search;

public class AdResponseItem {
    private String title;
    private String description;
    private String imageUrl;
    private String url;
    private Integer id;

    private String uid;
    /**
     * A lower value sorts earlier under AdSortByPriority; defaults to 0 when never set.
     */
    private int priority;

    private int fid;

    public int getFid() {
        return fid;
    }

    public void setFid(int fid) {
        this.fid = fid;
    }




    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The accessor pair is spelled ImageURL while the field is imageUrl; both read and write that
     * same field.
     */
    public String getImageURL() {
        return imageUrl;
    }

    public void setImageURL(String imageURL) {
        this.imageUrl = imageURL;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Boxed, so unlike the int fields it stays null until set rather than defaulting to 0.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
