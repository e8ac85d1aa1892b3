package com.dalteria.searchai.inference.runtime.cuda.engine;

import java.util.Objects;

/**
 * GPU activation buffers for the {@link CudaMMDiT} forward pass, allocated
 * together when the holder is created. Sizes are in bytes of 4-byte floats.
 */
final class CudaMMDiTBuffers {
    final long timeEmbed;       // 3072 floats
    final long scratchA;        // 3072 * 6 floats
    final long scratchB;        // 3072 * 6 floats

    final long textTokens;      // textLength * 3072 floats
    final long imageTokens;     // patchTokens * 3072 floats

    final long pooled;          // 3072 floats
    final long shiftScale;      // 3072 floats
    final long gateBuffer;      // 3072 floats

    final long residual;        // 3072 floats

    final long textNorm;        // textLength * 3072 floats
    final long textQ;           // textLength * 3072 floats
    final long textK;           // textLength * 3072 floats
    final long imageQ;          // patchTokens * 3072 floats
    final long imageK;          // patchTokens * 3072 floats
    final long imageV;          // patchTokens * 3072 floats
    final long contextA;        // contextLength * 3072 floats
    final long contextB;        // contextLength * 3072 floats
    final long contextC;        // contextLength * 3072 floats
    final long contextD;        // contextLength * 3072 floats
    final long textV;           // textLength * 3072 floats
    final long imageOut;        // patchTokens * 3072 floats

    final long attentionScores; // max(textLength, patchTokens) * 12288 floats
    final long textOut;         // textLength * 3072 floats
    final long imageMlp;        // patchTokens * 3072 floats

    CudaMMDiTBuffers(CudaMMDiT mmdit, int contextLength, int textLength, int patchTokens) {
        Objects.requireNonNull(mmdit);
        this.timeEmbed      = CudaVlm.allocate(12288L);
        this.scratchA       = CudaVlm.allocate(73728L);
        this.scratchB       = CudaVlm.allocate(73728L);

        this.textTokens     = CudaVlm.allocate(textLength * 3072L * 4L);
        this.imageTokens    = CudaVlm.allocate(patchTokens * 3072L * 4L);

        this.pooled         = CudaVlm.allocate(12288L);
        this.shiftScale     = CudaVlm.allocate(12288L);
        this.gateBuffer     = CudaVlm.allocate(12288L);

        this.residual       = CudaVlm.allocate(12288L);

        this.textNorm       = CudaVlm.allocate(textLength * 3072L * 4L);
        this.textQ          = CudaVlm.allocate(textLength * 3072L * 4L);
        this.textK          = CudaVlm.allocate(textLength * 3072L * 4L);
        this.imageQ         = CudaVlm.allocate(patchTokens * 3072L * 4L);
        this.imageK         = CudaVlm.allocate(patchTokens * 3072L * 4L);
        this.imageV         = CudaVlm.allocate(patchTokens * 3072L * 4L);
        this.contextA       = CudaVlm.allocate(contextLength * 3072L * 4L);
        this.contextB       = CudaVlm.allocate(contextLength * 3072L * 4L);
        this.contextC       = CudaVlm.allocate(contextLength * 3072L * 4L);
        this.contextD       = CudaVlm.allocate(contextLength * 3072L * 4L);
        this.textV          = CudaVlm.allocate(textLength * 3072L * 4L);
        this.imageOut       = CudaVlm.allocate(patchTokens * 3072L * 4L);

        this.attentionScores = CudaVlm.allocate(Math.max(textLength, patchTokens) * 12288L * 4L);
        this.textOut        = CudaVlm.allocate(textLength * 3072L * 4L);
        this.imageMlp       = CudaVlm.allocate(patchTokens * 3072L * 4L);
    }
}
