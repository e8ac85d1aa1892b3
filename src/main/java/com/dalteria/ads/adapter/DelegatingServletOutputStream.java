/*
 * Adapts a plain OutputStream to ServletOutputStream, sending each written byte straight to the
 * target. flush and close run the superclass step first and then the target's. isReady always
 * returns false and a write listener is ignored, so no non-blocking output is offered.
 */
package com.dalteria.ads.adapter;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;

public class DelegatingServletOutputStream extends ServletOutputStream {

private final OutputStream targetStream;


 public DelegatingServletOutputStream(OutputStream targetStream) {
        this.targetStream = targetStream;
    }

  public final OutputStream getTargetStream() {
        return targetStream;
    }

    @Override
    public void write(int b) throws IOException {
        targetStream.write(b);
    }
    
    @Override
    public void flush() throws IOException {
        super.flush();
        targetStream.flush();
    }

    @Override
    public void close() throws IOException {
        super.close();
        targetStream.close();
    }


	public boolean isReady() {
		return false;
	}

	  public void setWriteListener(WriteListener listener) {
	    }
  

}
