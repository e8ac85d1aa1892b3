package com.dalteria.searchai.inference.runtime.cuda.engine;

/**
 * Generates host-side (cos, sin) rotary-position-embedding tables.
 *
 * <p>{@link #buildPositionTable} produces a single 1-D table whose first half
 * carries cos and second half carries sin. {@link #buildMropeTables} produces
 * M-RoPE (3-axis) tables that split each row across the temporal, height and
 * width sections given by {@link #MROPE_SECTIONS}.
 */
final class RotaryTables {

    /**
     * M-RoPE axis sections: T/H/W take 16/56/56 elements (sum = 128).
     */
    static final int[] MROPE_SECTIONS = {16, 56, 56};

    /** Row length of the M-RoPE cos/sin tables. */
    static final int HR = 64;

    /**
     * Computes a 256-element table for {@code pos}: cos of each angle in the
     * first half, sin of the same angle in the second half.
     */
    static float[] buildPositionTable(double pos) {
        int size = 256;
        int half = size / 2;
        float[] cos = new float[size];
        for (int j = 0; j < half; j++) {
            float invFreq = (float) Math.exp((float) (-Math.log(10000.0) * j / half));
            float angle = invFreq * (float) pos * 1000.0F;
            cos[j] = (float) Math.cos(angle);
            cos[j + half] = (float) Math.sin(angle);
        }
        return cos;
    }

    /**
     * Builds the M-RoPE tables: returns {grid cos, grid sin, token cos,
     * token sin}, each laid out in rows of {@link #HR}. Grid rows cover every
     * (t, h, w) point of {@code gridsThw}; token rows cover
     * {@code totalNewTokens} positions starting after the largest half grid
     * height or width.
     */
    static float[][] buildMropeTables(int[][] gridsThw, int totalNewTokens) {
        int maxPosSoFar = 0;
        int totalPointsSoFar = 0;
        for (int[] t : gridsThw) {
            totalPointsSoFar += t[0] * t[1] * t[2];
            maxPosSoFar = Math.max(maxPosSoFar, Math.max(t[1], t[2]) / 2);
        }
        int histSize = totalPointsSoFar * HR;
        float[] cosSinHist = new float[histSize];
        float[] sinSinHist = new float[histSize];
        int off = 0;
        for (int[] t : gridsThw) {
            off = fillGridTables(t[0], t[1], t[2], cosSinHist, sinSinHist, off);
        }

        float[] cosTbl = new float[totalNewTokens * HR];
        float[] sinTbl = new float[totalNewTokens * HR];
        int secT0 = MROPE_SECTIONS[0] / 2;
        int secH = MROPE_SECTIONS[1] / 2;
        for (int i = 0; i < totalNewTokens; i++) {
            int pos = maxPosSoFar + i;
            fillFrequencies(pos, MROPE_SECTIONS[0], cosTbl, sinTbl, i * HR);
            fillFrequencies(pos, MROPE_SECTIONS[1], cosTbl, sinTbl, i * HR + secT0);
            fillFrequencies(pos, MROPE_SECTIONS[2], cosTbl, sinTbl, i * HR + secT0 + secH);
        }

        float[][] r = new float[4][];
        r[0] = cosSinHist;
        r[1] = sinSinHist;
        r[2] = cosTbl;
        r[3] = sinTbl;
        return r;
    }

    /**
     * Fills one row per (t, h, w) point of an {@code nt × nh × nw} grid into
     * {@code cosF} / {@code sinF}, starting at row {@code writeOff}, and
     * returns the next free row.
     */
    static int fillGridTables(
            int nt, int nh, int nw, float[] cosF, float[] sinF, int writeOff) {
        int sectionT = MROPE_SECTIONS[0] / 2;
        int sectionH = MROPE_SECTIONS[1] / 2;
        double[] hPos = buildAxisPositions(nh);
        double[] wPos = buildAxisPositions(nw);
        // Rows run t-major, then h, then w; each axis fills its own section of the row.
        for (int it = 0; it < nt; it++) {
            for (int ih = 0; ih < nh; ih++) {
                for (int iw = 0; iw < nw; iw++) {
                    int base = writeOff * HR;
                    fillFrequencies(it, MROPE_SECTIONS[0], cosF, sinF, base);
                    fillFrequencies(hPos[ih], MROPE_SECTIONS[1], cosF, sinF, base + sectionT);
                    fillFrequencies(wPos[iw], MROPE_SECTIONS[2], cosF, sinF, base + sectionT + sectionH);
                    writeOff++;
                }
            }
        }
        return writeOff;
    }

    /** Fills {@code sectionDim / 2} rotary-frequency entries for {@code pos}. */
    static void fillFrequencies(
            double pos, int sectionDim, float[] cosF, float[] sinF, int writeOff) {
        int perAxis = sectionDim / 2;
        for (int k = 0; k < perAxis; k++) {
            double angle = pos * Math.pow(10000.0, -2.0 * k / sectionDim);
            cosF[writeOff + k] = (float) Math.cos(angle);
            sinF[writeOff + k] = (float) Math.sin(angle);
        }
    }

    /**
     * Returns {@code n} axis positions centred on zero: the negative side
     * {@code {-(n - n/2) .. -1}} comes first, followed by the positive side
     * {@code {0 .. n/2 - 1}}.
     */
    static double[] buildAxisPositions(int n) {
        double[] out = new double[n];
        int neg = n - n / 2;
        for (int i = 0; i < neg; i++) {
            out[i] = -(neg - i);
        }
        for (int i = 0; i < n / 2; i++) {
            out[neg + i] = i;
        }
        return out;
    }
}
