/*
 * Carries the same page fields as DynamicAutoPWIndex, plus a PDF file and a separately stored
 * received URL, all null until their setters run. A static int array is also kept for the whole
 * class and shared by every instance. The static initialiser gives it four zeroed slots when the
 * class loads. The public static setter can later replace that array with any other array, or with
 * null.
 */
package com.dalteria.scanner.akka.business.dynamicauto.playwright;

import java.io.File;
import java.util.Map;

import org.apache.pekko.actor.ActorRef;

public class DynamicAutoPWPDFIndex {

    /**
     * Static, so every instance sees the same array, and a replacement through setIntBuffer
     * affects them all.
     */
    private static int[] intBuffer = null;
    private String url;
    private String content;
    private Map<String, String> requestHeaders;
    private Map<String, String> responseHeaders;
    private ActorRef indexerActor;
    private File pdfFile;
    private String receivedUrl;

    static {
        // The field's null initialiser runs first in textual order, so this check is always true
        // when the class first loads.
        if (getIntBuffer() == null) {
            setIntBuffer(new int[4]);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public ActorRef getIndexerActorDynamicAutoPW() {
        return indexerActor;
    }

    public void setIndexerActorDynamicAutoPW(ActorRef indexerActorDynamicAutoPW) {
        this.indexerActor = indexerActorDynamicAutoPW;
    }

    public File getPdfFile() {
        return pdfFile;
    }

    public void setPdfFile(File pdfFile) {
        this.pdfFile = pdfFile;
    }

    public String getReceivedUrl() {
        return receivedUrl;
    }

    public void setReceivedUrl(String receivedUrl) {
        this.receivedUrl = receivedUrl;
    }

    public static void setIntBuffer(int[] intBuffer) {
        DynamicAutoPWPDFIndex.intBuffer = intBuffer;
    }

    public static int[] getIntBuffer() {
        return intBuffer;
    }
}
