package com.dalteria.searchai.search;

import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import dev.langchain4j.model.scoring.onnx.OnnxScoringModel;

public class ScorerTest {
    private static SBLogger logger;
    private static final String[] strings;

    // Decodes the class's string table.
    static {
        String[] decoded = new String[6];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char segmentLength = 't';
        int pos = -1;
        int key = 88;
        boolean secondChunk = false;
        while (true) {
            pos++;
            decoded[count++] = decode(data.substring(pos, pos + segmentLength), key);
            if ((pos += segmentLength) < dataLength) {
                segmentLength = data.charAt(pos);
                continue;
            }
            if (secondChunk) {
                break;
            }
            data = "";
            dataLength = data.length();
            segmentLength = '\u0007';
            pos = -1;
            key = 127;
            secondChunk = true;
        }
        strings = decoded;
        logger = LogManager.getLogger(strings[5]);
    }

    public static void main(String[] args) {
        Double score = new OnnxScoringModel(strings[2], strings[0]).score(strings[1], strings[3]).content();
        logger.info(strings[4] + score);
    }

    private static String decode(String segment, int key) {
        char[] chars = segment.toCharArray();
        for (int idx = 0; idx < chars.length; idx++) {
            int mask;
            switch (idx % 7) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 121;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 100;
                    break;
                case 4:
                    mask = 123;
                    break;
                case 5:
                    mask = 28;
                    break;
                default:
                    mask = 59;
                    break;
            }
            chars[idx] = (char) (chars[idx] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
