/*
 * Caches compiled XSLT Templates for each servlet resource path and returns a new Transformer on
 * each call. An entry is rebuilt when the resource's last-modified time is newer than the stored
 * one. flush and flushAll drop entries so the next call recompiles them, and every method
 * synchronizes on the class.
 */
package com.dalteria.util;

import com.icl.saxon.TransformerFactoryImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class StylesheetCache
{
  /**
   * A raw HashMap from path to CachedStylesheet, guarded only by the synchronized static methods.
   */
  private static Map cache = new HashMap();

  public static synchronized void flushAll()
  {
    cache.clear();
  }

  public static synchronized void flush(String path)
  {
    cache.remove(path);
  }

  public static synchronized Transformer newTransformer(String path, ServletContext scontext)
    throws TransformerConfigurationException
  {
    CachedStylesheet cs = null;
    try {
      URL url = scontext.getResource(path);
      long lastModified = url.openConnection().getLastModified();

      cs = (CachedStylesheet)cache.get(path);
      // A stylesheet edited after caching has a larger lastModified, for example 2000 against a
      // stored 1000, so it is compiled again.
      if ((cs != null) && (lastModified > cs.lastModified))
        cs = null;

      if (cs == null)
      {
        Source source = new StreamSource(scontext.getResourceAsStream(path));
        TransformerFactory factory = new TransformerFactoryImpl();
        Templates templates = factory.newTemplates(source);
        cs = new CachedStylesheet(lastModified, templates);
        cache.put(path, cs);
      }
    }
    catch (MalformedURLException mue)
    {
    }
    catch (IOException io) {
    }
    // A Templates object can be shared, but a Transformer must not be used by several threads at
    // once, so each caller gets its own.
    return cs.templates.newTransformer();
  }

  private StylesheetCache()
  {
  }
}
