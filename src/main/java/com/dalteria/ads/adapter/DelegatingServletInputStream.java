/*
 * Adapts a plain InputStream to ServletInputStream by forwarding single-byte reads and close to
 * it. isFinished and isReady always report false and any read listener is ignored, so only
 * blocking reads are offered.
 */
package com.dalteria.ads.adapter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;

public class DelegatingServletInputStream extends ServletInputStream {

  
   public DelegatingServletInputStream(InputStream sourceStream) {
        this.sourceStream = sourceStream;
    }

    
    public final InputStream getSourceStream() {
        return sourceStream;
    }
  
    public int read() throws IOException {
        return sourceStream.read();
    }

   
    public void close() throws IOException {
        super.close();
        sourceStream.close();
    }

   
    public boolean isFinished() {
        return false;
    } 

   
    public boolean isReady() {
        return false;
    }

   
    public void setReadListener(ReadListener readListener) {
    }
    
    private final InputStream sourceStream;

}
