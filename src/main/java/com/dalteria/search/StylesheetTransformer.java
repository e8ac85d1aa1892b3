/*
 * Keeps one compiled Templates per stylesheet path in a concurrent map and makes a fresh
 * Transformer from it on each call: a Templates object may be shared between threads, a
 * Transformer may not. Each entry records the file's modification time, and a different time on a
 * later call causes recompiling. A path that maps to a real file is read from disk; any other path
 * is loaded as a servlet context resource and recorded with time 0, so it is compiled only once.
 */
package com.dalteria.search;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * Gives a servlet XSLT transformers for the stylesheets of its web application, compiling each
 * stylesheet once and again only when its file has changed.
 */
public class StylesheetTransformer {

    private final GenericServlet servlet;
    private final TransformerFactory factory = TransformerFactory.newInstance();
    private final Map<String, Compiled> cache = new ConcurrentHashMap<>();

    private record Compiled(Templates templates, long lastModified) {
    }

    public StylesheetTransformer(GenericServlet servlet) {
        this.servlet = servlet;
    }

    /** A new transformer for the stylesheet at {@code path} in the web application. */
    public Transformer newTransformer(String path, ServletContext context) throws TransformerConfigurationException {
        // A given context takes precedence over the servlet's own.
        ServletContext ctx = context != null ? context : servlet.getServletContext();
        String real = ctx.getRealPath(path);
        File file = real == null ? null : new File(real);
        // 0 stands for "not a plain file". If a file that was cached is deleted, the time changes
        // to 0 and the stylesheet is reloaded from resources.
        long modified = file != null && file.isFile() ? file.lastModified() : 0L;
        Compiled c = cache.get(path);
        // The times are compared for inequality, so restoring an older file also triggers
        // recompiling. When two threads miss at the same moment, both compile and the later put
        // replaces the earlier one.
        if (c == null || c.lastModified() != modified) {
            StreamSource source;
            if (file != null && file.isFile()) {
                // A StreamSource built from a File takes the file as its system id, so relative
                // includes resolve next to it.
                source = new StreamSource(file);
            } else {
                URL url;
                try {
                    // getResource needs a leading slash, so "xsl/a.xsl" is looked up as
                    // "/xsl/a.xsl".
                    url = ctx.getResource(path.startsWith("/") ? path : "/" + path);
                } catch (java.net.MalformedURLException e) {
                    url = null;
                }
                if (url == null) {
                    throw new TransformerConfigurationException("Stylesheet not found: " + path);
                }
                // The external form becomes the system id, so relative xsl:include and xsl:import
                // resolve against the resource's url.
                source = new StreamSource(url.toExternalForm());
            }
            // newTemplates throws on an invalid stylesheet before anything is cached, so the next
            // call tries to compile again.
            c = new Compiled(factory.newTemplates(source), modified);
            cache.put(path, c);
        }
        return c.templates().newTransformer();
    }
}
