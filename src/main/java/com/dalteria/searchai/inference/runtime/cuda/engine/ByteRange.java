package com.dalteria.searchai.inference.runtime.cuda.engine;

/** A byte range given by offset and size. */
record ByteRange(long byteOffset, long byteSize) {}
