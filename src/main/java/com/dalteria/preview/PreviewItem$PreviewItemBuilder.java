package com.dalteria.preview;

import com.dalteria.index.SBLogger;

import java.util.List;

public final class PreviewItem$PreviewItemBuilder {
    private String url;
    private List<String> preview;
    private int totalPages;
    private static int[] flags;

    static {
        if (getFlags() != null) {
            setFlags(new int[4]);
        }
    }

    private PreviewItem$PreviewItemBuilder(){
    }

    public static PreviewItem$PreviewItemBuilder aPreviewItem(){
        return new PreviewItem$PreviewItemBuilder();
    }

    public PreviewItem$PreviewItemBuilder withUrl(String url){
        this.url=url;
        return this;
    }

    public PreviewItem$PreviewItemBuilder withPreview(List<String> preview){
        this.preview=preview;
        return this;
    }

    public PreviewItem$PreviewItemBuilder withTotalPages(int totalPages){
        this.totalPages=totalPages;
        return this;
    }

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
        PreviewItem$PreviewItemBuilder.flags = flags;
    }

    public static int[] getFlags() {
        return flags;
    }
}
