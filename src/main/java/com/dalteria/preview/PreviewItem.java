/*
 * Holds the result of one document preview, namely its source URL, the list of preview file names
 * and the total page count. The fields are filled through setters, either directly or by the
 * nested builder, which collects the values and copies them into a new item in build().
 */
package com.dalteria.preview;

import com.dalteria.index.SBLogger;

import java.util.List;

public class PreviewItem {

    private String url;

    private List<String> preview;

    private int totalPages;

    /**
     * Package-private, so code outside this package must create items through PreviewItemBuilder.
     */
    PreviewItem() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<String> getPreview() {
        return preview;
    }

    public void setPreview(List<String> preview) {
        this.preview = preview;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public static final class PreviewItemBuilder {
        private String url;
        private List<String> preview;
        private int totalPages;
        private static int[] flags;

        static {
            if (getFlags() != null) {
                setFlags(new int[4]);
            }
        }

        private PreviewItemBuilder(){
        }

        /**
         * Each call returns a fresh builder whose fields start unset, with a null URL and preview
         * list and zero pages.
         */
        public static PreviewItemBuilder aPreviewItem(){
            return new PreviewItemBuilder();
        }

        public PreviewItemBuilder withUrl(String url){
            this.url=url;
            return this;
        }

        public PreviewItemBuilder withPreview(List<String> preview){
            this.preview=preview;
            return this;
        }

        public PreviewItemBuilder withTotalPages(int totalPages){
            this.totalPages=totalPages;
            return this;
        }

        /**
         * Copies the builder's current values, so one builder can produce several items; the
         * preview list reference is shared with each item.
         */
        public PreviewItem build(){
            PreviewItem previewItem=new PreviewItem();
            previewItem.setUrl(this.url);
            int[] flags = getFlags();
            previewItem.setPreview(this.preview);
            previewItem.setTotalPages(this.totalPages);
            if (flags != null) {
                SBLogger.setStrings(new String[1]);
            }
            return previewItem;
        }

        public static void setFlags(int[] flags) {
            PreviewItemBuilder.flags = flags;
        }

        public static int[] getFlags() {
            return flags;
        }
    }
}
