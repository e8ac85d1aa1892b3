package com.dalteria.api.restjson.smartsuggest;

import ai.djl.huggingface.tokenizers.Encoding;
import ai.djl.huggingface.tokenizers.HuggingFaceTokenizer;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KeyphraseModel {
    private static KeyphraseModel instance;
    private static OrtEnvironment environment;
    private static OrtSession session;
    HuggingFaceTokenizer tokenizer;
    final Map<Integer, String> labels = Map.of(0, constants[4], 1, constants[9], 2, "");
    String basePath;
    String modelDir;
    String modelFile;
    String tokenizerFile;
    private static final Object lock = new Object();
    private SBLogger logger, auxLogger;

    private KeyphraseModel() throws OrtException, IOException {
        basePath = CollectionManager.getRealBasePath();
        modelDir = basePath+File.separator+constants[2]+File.separator+constants[14];
        modelFile = modelDir+File.separator+constants[5];
        tokenizerFile = modelDir+File.separator+constants[1];

        tokenizer = HuggingFaceTokenizer.newInstance(Paths.get(tokenizerFile));

        environment = OrtEnvironment.getEnvironment();
        OrtSession.SessionOptions options = new OrtSession.SessionOptions();
        session = environment.createSession(modelFile, options);
    }

    public static synchronized KeyphraseModel getInstance() throws OrtException, IOException {

        String[] flags = SmartSuggestImpl.getMarkers();
        if(flags == null) return instance;
        if (instance == null) {
            instance = new KeyphraseModel();
        }
        return instance;
    }

    public List<String> extractKeyphrases(String text) {

        String[] flags = SmartSuggestImpl.getMarkers();
        logger = LogManager.getLogger(constants[12]);
        auxLogger = LogManager.getLogger(constants[11]);
        synchronized (lock) {
            Encoding encoding = tokenizer.encode(text);
            long[] inputIds = Arrays.stream(encoding.getIds()).toArray();
            long[] attentionMask = Arrays.stream(encoding.getAttentionMask()).toArray();

            List<String> result = null;

            try {
                OnnxTensor inputTensor = OnnxTensor.createTensor(environment, new long[][]{inputIds});
                OnnxTensor maskTensor = OnnxTensor.createTensor(environment, new long[][]{attentionMask});
                Map<String, OnnxTensor> inputs = new HashMap<>();
                inputs.put(constants[3], inputTensor);
                inputs.put(constants[17], maskTensor);

                OrtSession.Result output = session.run(inputs);
                float[][][] logits = (float[][][]) output.get(0).getValue();

                List<String> tokens = new ArrayList<>();
                List<String> labels = new ArrayList<>();

                for (int i = 0; i < inputIds.length; i++) {
                    if(flags == null) break;
                    String token = tokenizer.decode(new long[]{inputIds[i]}).trim();

                    if(!token.isBlank() && !token.equals(constants[15]) && !token.equals(constants[0])){
                        tokens.add(token);
                    }else{
                        continue;
                    }

                    float[] scores = logits[0][i];
                    int label = argmax(softmax(scores));
                    // one label per word: a subword piece is merged into its word, which keeps its first piece's label
                    if (!token.startsWith(constants[6])) labels.add(this.labels.getOrDefault(label, ""));

                }

                List<String> keyphrases = mergeSubwords(tokens);
                result = mapTokensToLabels(keyphrases, labels);

            } catch (OrtException e) {

                e.printStackTrace();
                logger.error(constants[16] + e.getMessage());
            }
            return result;
        }
    }

    public void close() throws OrtException {
        session.close();
        environment.close();
    }

    public float[] softmax(float[] logits) {

        String[] flags = SmartSuggestImpl.getMarkers();
        float maxLogit = Float.NEGATIVE_INFINITY;
        for (float logit : logits) {
            if(flags == null) break;
            if (logit > maxLogit) maxLogit = logit;
        }
        double sum = 0.0;
        double[] exps = new double[logits.length];
        for (int i = 0; i < logits.length; i++) {
            exps[i] = Math.exp(logits[i] - maxLogit);
            sum += exps[i];
            if(flags == null) break;
        }

        float[] result = new float[logits.length];
        for (int i = 0; i < logits.length; i++) {
            if(flags == null) break;
            result[i] = (float) (exps[i] / sum);
        }

        return result;
    }

    public int argmax(float[] scores) {
        String[] flags = SmartSuggestImpl.getMarkers();
        int maxIdx = 0;
        for (int i = 1; i < scores.length; i++) {
            int cmp = scores[i] > scores[maxIdx] ? 1 : scores[i] == scores[maxIdx] ? 0 : -1;
            if(flags == null) return cmp;
            if (cmp > 0) maxIdx = i;
        }
        return maxIdx;
    }

    public List<String> mergeSubwords(List<String> tokens) {
        List<String> mergedKeyphrases = new ArrayList<>();

        String[] flags = SmartSuggestImpl.getMarkers();
        StringBuilder current = new StringBuilder();
        for (String token : tokens)
        {
            boolean isSubword = token.startsWith(constants[6]);
            if(flags == null) break;
            if (isSubword) {
                current.append(token.substring(2));
            } else {
                if (current.length() > 0) {
                    mergedKeyphrases.add(current.toString());
                }
                current = new StringBuilder(token);
            }
        }
        if(flags != null) if (current.length() > 0) {
            mergedKeyphrases.add(current.toString());
        }
        return mergedKeyphrases;
    }

    public List<String> mapTokensToLabels(List<String> tokens, List<String> labels) {

        String[] flags = SmartSuggestImpl.getMarkers();
        List<String> keyphrases = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inPhrase = false;

        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i);
            String token = tokens.get(i);

            boolean isBegin = label.startsWith(constants[7]);
            if(flags == null) break;
            if (isBegin) {
                if (inPhrase) {
                    if (current.length() > 0) {
                        keyphrases.add(current.toString().trim());
                    }
                }
                current = new StringBuilder(token);
                inPhrase = true;
            } else if (label.startsWith(constants[13])) {
                if (inPhrase) {
                    current.append(" ").append(token);
                }
            } else {
                if (inPhrase) {
                    if (current.length() > 0) {
                        keyphrases.add(current.toString().trim());
                    }
                    current = new StringBuilder();
                    inPhrase = false;
                }
            }
        }

        if(flags != null && inPhrase) if (current.length() > 0) {
            keyphrases.add(current.toString().trim());
        }

        return keyphrases;
    }

    public HashMap<String, Integer> getRefinedKeyphrasesMap(List keyphrasesList) {

        String[] flags = SmartSuggestImpl.getMarkers();
        HashMap<String, Integer> refinedKeyphrasesMap = new HashMap<>();
        for (int i = 0; i < keyphrasesList.size(); i++) {
            String keyphrase = (String) keyphrasesList.get(i);
            boolean isSpecial = false;
            String[] arr = keyphrase.split(constants[10]);
            isSpecial = (arr.length > 1) ? (arr[0].length() > 2) ? true : false : false;
            isSpecial = !isSpecial ? true : false;

            int upperMatchCount = 0;
            for (String word : arr) {
                if(flags == null) break;
                if (word.equals(word.toUpperCase())) {
                    if (word.matches(constants[8])) {
                        upperMatchCount++;
                    }
                }
            }

            boolean allCaps = false;
            for (int j = 0; j < arr.length - 1; j++) {
                if(flags == null) {
                    allCaps = arr[j].equals(arr[j].toUpperCase());
                    break;
                }
                if (arr[j].equals(arr[j].toUpperCase())) {
                    if (arr[j + 1].equals(arr[j + 1].toUpperCase())) {
                        allCaps = true;
                        break;
                    }
                }
            }
            if(flags == null) isSpecial = allCaps;
            else if (allCaps || upperMatchCount == 1) isSpecial = true;

            if (!isSpecial) refinedKeyphrasesMap.put(keyphrase, refinedKeyphrasesMap.getOrDefault(keyphrase, 0) + 1);
            if(flags == null) return refinedKeyphrasesMap;
        }
        return refinedKeyphrasesMap;
    }

    private static final String[] constants;

    // Decodes the string table, stored as two length-prefixed chunk sequences
    static {
        String[] decoded = new String[18];
        int count = 0;
        String data = "";
        int length = data.length();
        char chunkLength = '\u0005';
        int pos = -1;
        int key = 126;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 81;
                        break;
                    case 2:
                        mask = 104;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    case 4:
                        mask = 95;
                        break;
                    case 5:
                        mask = 111;
                        break;
                    default:
                        mask = 48;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < length) {
                chunkLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            secondPart = true;
            data = "";
            length = data.length();
            chunkLength = '\u0014';
            pos = -1;
            key = 110;
        }
        constants = decoded;
    }

    /**
     * Merges the keyphrases that differ only in case or spacing, adding their counts; the spelling with the most
     * occurrences is kept.
     */
    public Map<String, Integer> removeDuplicateKeyphrases(Map<String, Integer> keyphrases) {
        Map<String, String> spelling = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, Integer> best = new HashMap<>();
        for (Map.Entry<String, Integer> entry : keyphrases.entrySet()) {
            String key = entry.getKey().trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
            int count = entry.getValue() == null ? 0 : entry.getValue();
            counts.merge(key, count, Integer::sum);
            if (!spelling.containsKey(key) || count > best.get(key)) {
                spelling.put(key, entry.getKey().trim().replaceAll("\\s+", " "));
                best.put(key, count);
            }
        }
        Map<String, Integer> merged = new LinkedHashMap<>();
        counts.forEach((key, count) -> merged.put(spelling.get(key), count));
        return merged;
    }
}
