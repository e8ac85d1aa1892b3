/*
 * Extracts the text shown in an image file by sending the image to a vision-capable LLM.
 * parseContent reads the file named by the URL's path and base64-encodes it through
 * ImageDescriptionDAO. It then picks a model for the collection or image task and builds a
 * one-message chat request with the collection's OCR prompt. The request runs on a shared daemon
 * thread pool with a per-attempt timeout and one retry, and cleanOcrText strips the reply before
 * it is returned. Settings, the executor and the logger are class-wide statics set once in the
 * static initializer.
 */
package com.dalteria.parser.image;

import com.dalteria.index.Collection;
import com.dalteria.index.LogManager;
import com.dalteria.index.SBLogger;
import com.dalteria.parser.DocumentParser;
import com.dalteria.searchai.assist.ImageDescriptionDAO;
import com.dalteria.searchai.chatbot.LLMPromptManager;
import com.dalteria.searchai.chatbot.LLMService;
import com.dalteria.searchai.utils.SearchAIManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Vision-model OCR parser. Sends an image to a configured vision LLM and
 * extracts the raw text visible in the image via the OCR prompt from
 * {@code LLMPromptManager}.
 * <p>
 * Uses {@code ImageDescriptionDAO.getBase64EncodedImage()} to convert the
 * image to base64 and calls {@code LLMService} directly.
 */
public class VisionOcrParser implements DocumentParser {

    private static final String defaultModel;
    /**
     * Read from a JVM system property when the class loads, falling back to 2048 when the property
     * is absent or not an integer; it is sent under two request keys.
     */
    private static final int maxTokens;
    /**
     * Per-attempt wait for a chat reply, from a system property with a 180 second default; a blank
     * first reply followed by a timeout can make one parse wait about twice this.
     */
    private static final int timeoutSeconds;
    /**
     * Shared by every instance; its threads are daemons, so pending OCR calls do not keep the JVM
     * alive.
     */
    private static final ExecutorService chatExecutor;
    private static final SBLogger logger;
    private final URL fileUrl;
    private final Collection collection;
    /**
     * Set to a non-null array by the static initializer; the methods below read it first and take
     * an early return only if a caller has passed null to setLoggers.
     */
    private static SBLogger[] loggers;
    /**
     * Holds every log message, request key and property name used below, addressed by fixed index,
     * so the order of entries must not change.
     */
    private static final String[] stringTable;

    static {
        String[] strings = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '/';
        SBLogger[] initialLoggers = new SBLogger[5];
        int pos = -1;
        setLoggers(initialLoggers);
        // first packed block is decoded with key 73
        while (true) {
            // Each part is preceded by one char holding its length; pos starts at -1 so this
            // increment steps over that length char, and the loop stops once the next length slot
            // lies past the packed text.
            pos++;
            strings[count++] = decodeString(packed.substring(pos, pos + partLength), 73);
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        // second packed block is decoded with key 23
        packed = "";
        packedLength = "".length();
        partLength = '\b';
        pos = -1;
        while (true) {
            pos++;
            strings[count++] = decodeString(packed.substring(pos, pos + partLength), 23);
            if ((pos += partLength) < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            break;
        }
        // The fields below read the table, so they are assigned only after both blocks are
        // decoded.
        stringTable = strings;
        defaultModel = stringTable[22];
        maxTokens = Integer.getInteger(stringTable[18], 2048);
        timeoutSeconds = Integer.getInteger(stringTable[13], 180);
        chatExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, stringTable[27]);
            thread.setDaemon(true);
            return thread;
        });
        logger = LogManager.getLogger(stringTable[6]);
    }

    /**
     * XORs each char with the key combined with one of seven constants chosen by index mod 7, so
     * indexes 1 and 8 use the same constant; interning lets equal entries share one instance.
     */
    private static String decodeString(String part, int key) {
        char[] chars = part.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mix;
            switch (index % 7) {
                case 0:
                    mix = 44;
                    break;
                case 1:
                    mix = 113;
                    break;
                case 2:
                    mix = 28;
                    break;
                case 3:
                    mix = 52;
                    break;
                case 4:
                    mix = 13;
                    break;
                case 5:
                    mix = 87;
                    break;
                default:
                    mix = 102;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mix));
        }
        return new String(chars).intern();
    }

    /**
     * Passes a null collection on to the model, service and prompt lookups.
     */
    public VisionOcrParser(URL fileUrl) {
        this(fileUrl, null);
    }

    public VisionOcrParser(URL fileUrl, Collection collection) {
        SBLogger[] currentLoggers = getLoggers();
        this.fileUrl = fileUrl;
        this.collection = collection;
        if (currentLoggers == null) {
            SBLogger.setStrings(new String[4]);
        }
    }

    /**
     * Returns {@code true} if the vision-model OCR path is usable: raw image OCR
     * requires a configured vision model.
     */
    public static boolean isAvailable() {
        SBLogger[] currentLoggers = getLoggers();
        try {
            // Resolves the model the same way parseContent does, but without a collection; any
            // exception from the lookups counts as unavailable.
            String model = LLMService.getModelForCollectionOrTask(null, getImageTaskModel());
            if (currentLoggers == null) {
                return model.isBlank();
            }
            if (model == null || model.isBlank()) {
                model = SearchAIManager.getSearchAIAssistImageModel();
            }
            return model != null && !model.isBlank();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Chooses one of two task keys depending on whether the task provider map has a given entry,
     * so that isAvailable and parseContent resolve the same model.
     */
    private static String getImageTaskModel() {
        Map<?, ?> taskProviders = SearchAIManager.getTaskProviders();
        return taskProviders.containsKey(stringTable[7]) ? stringTable[8] : stringTable[20];
    }

    @Override
    public String parseContent() {
        SBLogger[] currentLoggers = getLoggers();
        try {
            // Only the URL's path part is used, so the URL must point at a local file.
            File file = new File(this.fileUrl.getFile());
            if (currentLoggers == null) {
                return "";
            }
            // Missing paths and directories are logged at info level and yield empty text rather
            // than an exception.
            if (!file.exists() || !file.isFile()) {
                logger.info(stringTable[15] + String.valueOf(this.fileUrl));
                return "";
            }

            // A null encoding ends the parse with empty text after an error is logged.
            String base64 = ImageDescriptionDAO.getBase64EncodedImage(file, 0.6F);
            if (base64 == null) {
                logger.error(stringTable[0] + file.getName());
                return "";
            }

            String task = getImageTaskModel();
            String model = LLMService.getModelForCollectionOrTask(this.collection, task);
            if (model == null || model.isBlank()) {
                model = SearchAIManager.getSearchAIAssistImageModel();
            }

            // The request holds the model, a false flag, one user message carrying the OCR prompt
            // and the image as a one-element list, an options map with a single 0.0 value, and
            // maxTokens under two keys.
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put(stringTable[9], model);
            requestBody.put(stringTable[19], false);
            List<Map<String, Object>> messages = new ArrayList<>();
            Map<String, Object> userMsg = new HashMap<>();
            userMsg.put(stringTable[3], stringTable[12]);
            userMsg.put(stringTable[16], LLMPromptManager.getInstance().getImageOcrPrompt(this.collection));
            userMsg.put(stringTable[25], Collections.singletonList(base64));
            messages.add(userMsg);
            requestBody.put(stringTable[28], messages);
            Map<String, Object> options = new HashMap<>();
            options.put(stringTable[24], 0.0);
            requestBody.put(stringTable[14], options);
            requestBody.put(stringTable[2], maxTokens);
            requestBody.put(stringTable[23], maxTokens);
            LLMService service = LLMService.getInstanceForCollectionOrTask(this.collection, task);
            String response = null;

            // Makes at most two attempts. A blank reply moves straight on to the next attempt, and
            // a timeout cancels the call and stops retrying. Any other failure is logged and,
            // after the first attempt, followed by a 2 second pause.
            int attempt = 1;
            while (attempt <= 2) {
                Future<?> future = chatExecutor.submit(() -> service.chat(requestBody, false));
                try {
                    response = (String) future.get(timeoutSeconds, TimeUnit.SECONDS);
                    if (response != null && !response.isBlank()) {
                        break;
                    }
                } catch (TimeoutException e) {
                    // Interrupts the worker; the loop then ends with response holding the earlier
                    // attempt's reply, or null.
                    future.cancel(true);
                    logger.error(stringTable[21] + attempt + stringTable[1] + timeoutSeconds + stringTable[26]
                            + file.getName() + stringTable[5]);
                    break;
                } catch (Exception e) {
                    Throwable cause = e;
                    // Future.get wraps errors thrown by chat in ExecutionException, so the inner
                    // cause is logged for a meaningful message.
                    if (e instanceof ExecutionException && e.getCause() != null) {
                        cause = e.getCause();
                    }
                    logger.error(stringTable[11] + attempt + stringTable[10] + file.getName()
                            + stringTable[29] + cause.getMessage());
                    if (attempt < 2) {
                        try {
                            Thread.sleep(2000L);
                        } catch (InterruptedException interrupted) {
                            // Restores the interrupt flag for the caller and gives up instead of
                            // retrying.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                attempt++;
            }

            // response may be null or blank when both attempts failed; cleanOcrText turns either
            // into empty text.
            return cleanOcrText(response);
        } catch (Exception e) {
            // Any other failure is logged with its stack trace and reported as empty text, so
            // callers never get an exception from this method.
            logger.errorWithClassInfo("", e, false, VisionOcrParser.class);
            if (SBLogger.getStrings() == null) {
                setLoggers(new SBLogger[1]);
            }
            return "";
        }
    }

    /**
     * Removes every match of a table regex and trims the result. An empty result, or one equal
     * ignoring case to a fixed table entry, becomes empty text, so a whitespace-only reply returns
     * "".
     */
    private static String cleanOcrText(String text) {
        SBLogger[] currentLoggers = getLoggers();
        if (currentLoggers == null) {
            return text;
        }
        if (text == null) {
            return "";
        }
        String cleaned = text.replaceAll(stringTable[4], "").trim();
        if (cleaned.isEmpty() || cleaned.equalsIgnoreCase(stringTable[17])) {
            return "";
        }
        return cleaned;
    }

    @Override
    public String parseTitle() throws IOException {
        // The title is the file's own name from the URL path, not text found in the image.
        return (new File(this.fileUrl.getFile())).getName();
    }

    @Override
    public String parseKeywords() throws IOException {
        // Images yield no keywords; returns an empty string rather than null.
        return "";
    }

    @Override
    public String parseCanonicalTags() {
        return null;
    }

    @Override
    public ArrayList<String> parseRobotMetaTags() {
        return null;
    }

    @Override
    public String parseDescription() throws IOException {
        return "";
    }

    @Override
    public ArrayList parseCategory() throws IOException {
        // Returns a fresh empty list, unlike the null returns of the neighbouring methods.
        return new ArrayList<>();
    }

    @Override
    public HashMap parseMetaData() throws IOException {
        return null;
    }

    @Override
    public void setProperty(Properties prop) {
    }

    @Override
    public void close() {
    }

    @Override
    public String parseAuthor() throws IOException {
        return null;
    }

    @Override
    public String parseSubject() throws IOException {
        return null;
    }

    public static void setLoggers(SBLogger[] newLoggers) {
        // Passing null makes parseContent, cleanOcrText and isAvailable take their early-return
        // branches.
        loggers = newLoggers;
    }

    public static SBLogger[] getLoggers() {
        return loggers;
    }
}
