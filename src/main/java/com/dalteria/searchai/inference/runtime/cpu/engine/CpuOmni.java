/*
 * Builds a chat-style prompt around encoded audio and hands it to a multimodal decoder for
 * generation. load must run first: it initializes the decoder if needed, loads the audio encoder
 * from the projector path, builds the mel filters once and then sets READY. answer turns raw
 * samples into log-mel frames and encodes them, reserving one pad token per encoder row. It then
 * adds the question and a second turn header. Static state written by load is read by answer.
 */
package com.dalteria.searchai.inference.runtime.cpu.engine;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class CpuOmni {

    static final int IM_START_TOKEN = 151_644;

    static final int IM_END_TOKEN = 151_645;

    static final int AUDIO_START_TOKEN = 151_669;

    static final int AUDIO_END_TOKEN = 151_670;

    static final int AUDIO_PAD_TOKEN = 151_675;

    /**
     * Built by the first load call and reused afterwards; answer passes it to logMel, so calling
     * answer before load hands logMel null filters.
     */
    static float[][] melFilters;

    /**
     * Written last in load, so a thread reading true through this volatile also sees the fields
     * load set before it.
     */
    public static volatile boolean READY = false;

    /**
     * Filled at class init: entries 1 and 2 go to the tokenizer, 0 is a printf format taking two
     * ints, and 3 is printed by load.
     */
    private static final String[] texts;

    static {
        // Two length-prefixed encoded blocks, each decoded with its own key
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = 'H';
        int pos = -1;
        int key = 94;
        boolean secondBlock = false;
        // Each block is a run of chunks; the char right after a chunk gives the next chunk's
        // length, and the next pos++ skips that char before reading.
        while (true) {
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            decoded[count++] = decode(chunk, key);
            pos += chunkLength;
            if (pos < dataLength) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondBlock) {
                break;
            }
            secondBlock = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\n';
            pos = -1;
            key = 42;
        }
        texts = decoded;
    }

    /**
     * Each char is XORed with key ^ mask, the mask repeating every 7 positions, so running it
     * twice with the same key restores the input.
     */
    private static String decode(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
                case 0:
                    mask = 117;
                    break;
                case 1:
                    mask = 116;
                    break;
                case 2:
                    mask = 72;
                    break;
                case 3:
                    mask = 31;
                    break;
                case 4:
                    mask = 44;
                    break;
                case 5:
                    mask = 46;
                    break;
                default:
                    mask = 90;
                    break;
            }
            chars[j] = (char) (chars[j] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }

    /**
     * synchronized so concurrent callers cannot interleave the decoder and encoder setup.
     */
    public static synchronized void load(MoeGgufRunner decoder, Path mmproj) throws Exception {
        if (!decoder.initialized) {
            decoder.init();
        }
        AuTEncoder.load(mmproj);
        if (melFilters == null) {
            melFilters = AudioMel.melFilters(128);
        }
        // A mismatch only warns; READY is still set.
        if (AuTEncoder.outDim != decoder.hiddenDim) {
            System.err.printf(texts[0], AuTEncoder.outDim, decoder.hiddenDim);
        }
        System.err.println(texts[3]);
        READY = true;
    }

    public static MoeGgufRunner.Gen answer(MoeGgufRunner decoder, float[] samples, String question,
            MoeGgufRunner.Sampling sp, MoeGgufRunner.TokenSink sink) {
        List<Integer> prompt = new ArrayList<>();
        prompt.add(IM_START_TOKEN);
        decoder.appendTokens(texts[1], prompt);
        float[][] feats = null;
        int audioTokens = 0;
        if (samples != null && samples.length > 0) {
            float[][] logmel = AudioMel.logMel(samples, melFilters);
            feats = AuTEncoder.encode(logmel);
            audioTokens = feats.length;
            prompt.add(AUDIO_START_TOKEN);
            // Example: 50 encoder rows add 52 tokens, counting the start and end markers.
            for (int k = 0; k < audioTokens; k++) {
                prompt.add(AUDIO_PAD_TOKEN);
            }
            prompt.add(AUDIO_END_TOKEN);
        }
        if (question != null && !question.isBlank()) {
            decoder.appendTokens(question, prompt);
        }
        prompt.add(IM_END_TOKEN);
        decoder.appendTokens("\n", prompt);
        prompt.add(IM_START_TOKEN);
        decoder.appendTokens(texts[2], prompt);

        int plen = prompt.size();
        int[] promptToks = prompt.stream().mapToInt(Integer::intValue).toArray();
        int[] bindPos = new int[plen];
        int[] featStart = new int[plen];
        int[] promptSlots = new int[plen];
        // Identity arrays: slot i maps to position i, feature start i and prompt slot i.
        for (int i = 0; i < plen; i++) {
            promptSlots[i] = i;
            featStart[i] = i;
            bindPos[i] = i;
        }
        return decoder.generateMm(promptToks, feats, null, bindPos, featStart, promptSlots, plen, AUDIO_PAD_TOKEN, sp, sink);
    }
}
