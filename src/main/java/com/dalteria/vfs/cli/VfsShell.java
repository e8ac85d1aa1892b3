package com.dalteria.vfs.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dalteria.index.SBLogger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Interactive shell for the virtual file system.
 */
public class VfsShell {

    private final VfsRestClient client;
    private final ObjectMapper mapper = new ObjectMapper();
    private String currentStore = strings[84];
    private String currentFolder = "";
    private boolean running = true;
    private static final String[] strings;

    public VfsShell(VfsRestClient client) {
        this.client = client;
    }

    public static void main(String[] args) throws Exception {
        VfsShellConfig config = VfsShellConfig.parse(args);
        VfsRestClient client = new VfsRestClient(config);

        System.out.println(strings[50]);
        System.out.println(strings[113] + config.getServer() + strings[123]);

        VfsShell shell = new VfsShell(client);
        shell.loop();
    }

    public void loop() throws Exception {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));

        while (running) {
            String prompt = strings[98] + currentStore + "" + currentFolder + strings[117];
            System.out.print(prompt);
            String line = reader.readLine();
            if (loggers == null) {
                if (line == null) {
                    return;
                }

                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
            }

            try {
                String[] parts = splitCommand(line);
                executeCommand(parts);
            } catch (Exception e) {
                System.out.println(strings[112] + e.getMessage());
            }

            if (loggers != null) {
                break;
            }
        }

    }

    private void executeCommand(String[] args) throws Exception {
        String name = args[0];
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        int command = -1;
        int hash = name.hashCode();
        if (loggers != null) {
            command = hash;
        } else {
            switch (hash) {
                case -864330420: {
                    if (name.equals(strings[89])) {
                        command = 14;
                    }
                    break;
                }
                case -838595071: {
                    if (name.equals(strings[121])) {
                        command = 6;
                    }
                    break;
                }
                case 3169: {
                    if (name.equals(strings[87])) {
                        command = 1;
                    }
                    break;
                }
                case 3181: {
                    if (name.equals(strings[20])) {
                        command = 9;
                    }
                    break;
                }
                case 3463: {
                    if (name.equals(strings[105])) {
                        command = 0;
                    }
                    break;
                }
                case 3497: {
                    if (name.equals(strings[46])) {
                        command = 8;
                    }
                    break;
                }
                case 3643: {
                    if (name.equals(strings[8])) {
                        command = 4;
                    }
                    break;
                }
                case 98262: {
                    if (name.equals(strings[2])) {
                        command = 5;
                    }
                    break;
                }
                case 111421: {
                    if (name.equals(strings[91])) {
                        command = 2;
                    }
                    break;
                }
                case 116947: {
                    if (name.equals(strings[22])) {
                        command = 13;
                    }
                    break;
                }
                case 3127582: {
                    if (name.equals(strings[27])) {
                        command = 16;
                    }
                    break;
                }
                case 3143097: {
                    if (name.equals(strings[58])) {
                        command = 10;
                    }
                    break;
                }
                case 3198785: {
                    if (name.equals(strings[25])) {
                        command = 15;
                    }
                    break;
                }
                case 3482191: {
                    if (name.equals(strings[31])) {
                        command = 17;
                    }
                    break;
                }
                case 3540564: {
                    if (name.equals(strings[122])) {
                        command = 12;
                    }
                    break;
                }
                case 3568542: {
                    if (name.equals(strings[48])) {
                        command = 11;
                    }
                    break;
                }
                case 103950895: {
                    if (name.equals(strings[100])) {
                        command = 3;
                    }
                    break;
                }
                case 1427818632: {
                    if (name.equals(strings[124])) {
                        command = 7;
                    }
                    break;
                }
            }
        }

        // each case returns; the cases only fall through when loggers are present
        switch (command) {
            case 0:
                listFolder(args);
                if (loggers == null) {
                    return;
                }
            case 1:
                changeDirectory(args);
                if (loggers == null) {
                    return;
                }
            case 2:
                System.out.println(currentStore + "" + currentFolder);
                if (loggers == null) {
                    return;
                }
            case 3:
                createFolder(args);
                if (loggers == null) {
                    return;
                }
            case 4:
                deleteItem(args);
                if (loggers == null) {
                    return;
                }
            case 5:
                readFile(args);
                if (loggers == null) {
                    return;
                }
            case 6:
                uploadFile(args);
                if (loggers == null) {
                    return;
                }
            case 7:
                downloadFile(args);
                if (loggers == null) {
                    return;
                }
            case 8:
                renameItem(args);
                if (loggers == null) {
                    return;
                }
            case 9:
                copyItem(args);
                if (loggers == null) {
                    return;
                }
            case 10:
                searchItems(args);
                if (loggers == null) {
                    return;
                }
            case 11:
                showTree(args);
                if (loggers == null) {
                    return;
                }
            case 12:
                showUsage(args);
                if (loggers == null) {
                    return;
                }
            case 13:
                manageCollections(args);
                if (loggers == null) {
                    return;
                }
            case 14:
                refreshIndex(args);
                if (loggers == null) {
                    return;
                }
            case 15:
                printHelp();
                if (loggers == null) {
                    return;
                }
            case 16:
            case 17:
                running = false;
                if (loggers == null) {
                    return;
                }
            default:
                System.out.println(strings[69] + name + strings[119]);
        }
    }

    private void listFolder(String[] args) throws Exception {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        String path = args.length > 1 ? resolvePath(args[1]) : currentFolder;
        JsonNode response = client.get(strings[109], buildParams(strings[38], path));
        JsonNode items = response.get(strings[42]);
        if (loggers != null || items != null) {
            if (loggers == null) {
                System.out.printf(strings[111], strings[51], strings[86], strings[52]);
            }

            for (JsonNode item : items) {
                System.out.printf(strings[120], getText(item, strings[115]), item.path(strings[67]).asLong(), getText(item, strings[43]));
                if (loggers != null) {
                    return;
                }
            }

            if (loggers == null) {
                return;
            }
        }

        printJson(response);
    }

    private void changeDirectory(String[] args) throws Exception {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        if (loggers != null) {
            return;
        }

        if (args.length < 2) {
            currentFolder = "";
            return;
        }

        String targetPath = resolvePath(args[1]);
        JsonNode meta = client.get(strings[88], buildParams(strings[38], targetPath));
        boolean isCollection = strings[72].equals(getText(meta, strings[43]));
        if (isCollection) {
            currentFolder = targetPath;
            return;
        }

        if (meta.has(strings[43])) {
            System.out.println(strings[1] + targetPath);
            return;
        }

        System.out.println(strings[29] + targetPath);
    }

    private void createFolder(String[] args) throws Exception {
        requireArgs(args, 2, strings[116]);
        String path = resolvePath(args[args.length - 1]);
        ObjectNode body = mapper.createObjectNode().put(strings[38], path);
        JsonNode response = client.postJson(strings[79], buildParams(), body);
        printJson(response);
    }

    private void deleteItem(String[] args) throws Exception {
        boolean force = containsArg(args, strings[63]);
        String path = resolvePath(lastArg(args));
        Map<String, String> params = buildParams(strings[38], path);
        params.put(strings[68], String.valueOf(force));
        JsonNode response = client.delete(strings[90], params);
        printJson(response);
    }

    private void readFile(String[] args) throws Exception {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        requireArgs(args, 2, strings[7]);
        String path = resolvePath(args[1]);
        JsonNode response = client.get(strings[80], buildParams(strings[129], path));
        if (loggers == null && response.has(strings[107])) {
            System.out.println(response.get(strings[81]).asText());
            if (loggers == null) {
                return;
            }
        }

        printJson(response);
    }

    private void uploadFile(String[] args) throws Exception {
        requireArgs(args, 2, strings[106]);
        boolean overwrite = containsArg(args, strings[82]);
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        Path localFile = Paths.get(args[1]);
        String virtualPath;
        if (loggers == null && args.length > 2 && !args[2].startsWith(strings[35])) {
            String storePath = resolvePath(args[2]);
            virtualPath = storePath.endsWith("") ? storePath + localFile.getFileName() : storePath;
            if (args[2].endsWith("")) {
                virtualPath = resolvePath(args[2]) + "" + localFile.getFileName();
            }
        } else {
            String baseFolder = loggers != null || currentFolder.endsWith("") ? currentFolder : this.currentFolder + "";
            virtualPath = baseFolder + localFile.getFileName();
        }

        JsonNode response = client.upload(currentStore, normalizePath(virtualPath), localFile, overwrite);
        printJson(response);
    }

    private void downloadFile(String[] args) throws Exception {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        requireArgs(args, 2, strings[26]);
        String storePath = resolvePath(args[1]);
        Path localPath;
        if (loggers == null && args.length <= 2) {
            String fileName = storePath.substring(storePath.lastIndexOf(47) + 1);
            localPath = Paths.get(fileName);
        } else {
            localPath = Paths.get(args[2]);
        }

        long size = client.download(currentStore, storePath, localPath);
        System.out.println(strings[16] + size + strings[5] + localPath);
    }

    private void renameItem(String[] args) throws Exception {
        requireArgs(args, 3, strings[108]);
        ObjectNode body = mapper.createObjectNode();
        body.put(strings[24], resolvePath(args[1]));
        body.put(strings[97], resolvePath(args[2]));
        JsonNode response = client.putJson(strings[125], buildParams(), body);
        printJson(response);
    }

    private void copyItem(String[] args) throws Exception {
        requireArgs(args, 3, strings[15]);
        ObjectNode body = mapper.createObjectNode();
        body.put(strings[114], resolvePath(args[1]));
        body.put(strings[94], resolvePath(args[2]));
        JsonNode response = client.postJson(strings[57], buildParams(), body);
        printJson(response);
    }

    private void searchItems(String[] args) throws Exception {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        String scope = loggers == null && args.length > 1 && !args[1].startsWith("") ? resolvePath(args[1]) : currentFolder;
        Map<String, String> params = buildParams(strings[38], scope);
        String nameFilter = argValue(args, strings[70]);
        String extFilter;
        if (loggers != null) {
            extFilter = nameFilter;
        } else {
            if (nameFilter != null) {
                params.put(strings[115], nameFilter);
            }

            extFilter = argValue(args, strings[21]);
        }

        if (extFilter != null) {
            String typeValue;
            if (loggers == null && "".equals(extFilter)) {
                typeValue = strings[71];
            } else {
                typeValue = "".equals(extFilter) ? strings[49] : extFilter;
            }

            params.put(strings[104], typeValue);
        }

        JsonNode response = client.get(strings[103], params);
        JsonNode items = response.get(strings[101]);
        if (loggers != null || items != null) {
            for (JsonNode item : items) {
                String itemPath = getText(item, strings[38]);
                String itemType = getText(item, strings[43]);
                System.out.println(strings[127] + itemPath + strings[10] + itemType + "");
                if (loggers != null) {
                    return;
                }
            }

            if (loggers == null) {
                return;
            }
        }

        printJson(response);
    }

    private void showTree(String[] args) throws Exception {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        String root = loggers == null && args.length > 1 && !args[1].startsWith("") ? resolvePath(args[1]) : currentFolder;
        String depthStr = argValue(args, strings[60]);
        Map<String, String> params = buildParams(strings[38], root);
        if (loggers == null && depthStr != null) {
            params.put(strings[54], depthStr);
        }

        JsonNode tree = client.get(strings[47], params);
        if (loggers == null) {
            boolean hasRoot;
            if (!tree.has(strings[12])) {
                hasRoot = tree.has(strings[38]);
            } else {
                hasRoot = true;
            }

            if (hasRoot) {
                printNode(tree, "");
                return;
            }
        }

        printJson(tree);
    }

    private void printNode(JsonNode node, String prefix) {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        String name = loggers != null || node.has(strings[115]) ? getText(node, strings[115]) : getText(node, strings[38]);
        boolean isCol = strings[72].equals(getText(node, strings[43]));
        String info = "";
        if (!isCol) {
            long size = node.path(strings[34]).asLong();
            info = strings[99] + size + "";
        }

        System.out.println(prefix + name + info);
        JsonNode children = node.get(strings[17]);
        if (loggers != null || children != null) {
            for (JsonNode child : children) {
                printNode(child, prefix + strings[128]);
                if (loggers != null) {
                    break;
                }
            }

        }
    }

    private void showUsage(String[] args) throws Exception {
        requireArgs(args, 2, strings[61]);
        JsonNode response = client.get(strings[85], buildParams(strings[38], resolvePath(args[1])));
        printJson(response);
    }

    private void manageCollections(String[] args) throws Exception {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        String sub = loggers != null || args.length > 1 ? args[1] : strings[75];
        int action = -1;
        int hash = sub.hashCode();
        if (loggers != null) {
            action = hash;
        } else {
            switch (hash) {
                case -1352294148: {
                    if (sub.equals(strings[66])) {
                        action = 2;
                    }
                    break;
                }
                case 116103: {
                    if (sub.equals(strings[36])) {
                        action = 1;
                    }
                    break;
                }
                case 3237038: {
                    if (sub.equals(strings[83])) {
                        action = 3;
                    }
                    break;
                }
                case 3322014: {
                    if (sub.equals(strings[39])) {
                        action = 0;
                    }
                    break;
                }
            }
        }

        switch (action) {
            case 0: {
                JsonNode response = client.get(strings[3], new HashMap<>());
                JsonNode stores = response.get(strings[42]);
                if (loggers == null) {
                    if (stores != null) {
                        System.out.printf(strings[13], strings[6], strings[11], strings[18]);

                        for (JsonNode store : stores) {
                            System.out.printf(strings[41], getText(store, strings[115]),
                                    store.has(strings[55]) ? getText(store, strings[53]) : "",
                                    store.path(strings[62]).asBoolean());
                        }

                        return;
                    }

                    printJson(response);
                    return;
                }
            }
            case 1: {
                requireArgs(args, 3, strings[77]);
                currentStore = args[2];
                currentFolder = "";
                if (loggers == null) {
                    return;
                }
            }
            case 2: {
                requireArgs(args, 3, strings[32]);
                ObjectNode createBody = mapper.createObjectNode();
                createBody.put(strings[115], args[2]);
                createBody.put(strings[65], containsArg(args, strings[110]));
                JsonNode createResponse = client.postJson(strings[37], new HashMap<>(), createBody);
                printJson(createResponse);
                if (loggers == null) {
                    return;
                }
            }
            case 3: {
                JsonNode infoResponse = client.get(strings[56], buildParams(strings[93], currentStore));
                printJson(infoResponse);
                if (loggers == null) {
                    return;
                }
            }
            default: {
                System.out.println(strings[40]);
            }
        }

    }

    private void refreshIndex(String[] args) throws Exception {
        requireArgs(args, 2, strings[14]);
        String path = resolvePath(args[1]);
        JsonNode response = client.postJson(strings[78], buildParams(strings[38], path), null);
        printJson(response);
    }

    private void printHelp() {
        System.out.println(strings[44]);
        System.out.println(strings[19]);
        System.out.println(strings[59]);
        System.out.println(strings[0]);
        System.out.println(strings[30]);
        System.out.println(strings[102]);
        System.out.println(strings[126]);
        System.out.println(strings[118]);
        System.out.println(strings[4]);
        System.out.println(strings[92]);
        System.out.println(strings[33]);
        System.out.println(strings[96]);
        System.out.println(strings[23]);
        System.out.println(strings[64]);
        System.out.println(strings[73]);
        System.out.println(strings[74]);
        System.out.println(strings[76]);
    }

    private Map<String, String> buildParams(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        params.put(strings[45], currentStore);
        int i = 0;

        while (i + 1 < keyValues.length) {
            if (loggers != null) {
                break;
            }

            params.put(keyValues[i], keyValues[i + 1]);
            i += 2;
        }

        return params;
    }

    private void printJson(JsonNode node) {
        try {
            Object pretty = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(node);
            System.out.println(pretty);
        } catch (Exception e) {
            System.out.println(String.valueOf(node));
        }

    }

    private static String getText(JsonNode node, String field) {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        if (loggers == null) {
            if (node == null) {
                return "";
            }

            if (!node.hasNonNull(field)) {
                return "";
            }
        }

        return node.get(field).asText();
    }

    private String resolvePath(String path) {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        if (loggers != null) {
            return path;
        }

        if (path == null || path.isEmpty()) {
            return currentFolder;
        }

        String fullPath;
        if (path.startsWith("")) {
            fullPath = path;
        } else if (currentFolder.endsWith("")) {
            fullPath = currentFolder + path;
        } else {
            fullPath = currentFolder + "" + path;
        }

        return normalizePath(fullPath);
    }

    private static String normalizePath(String path) {
        Deque<String> stack = new ArrayDeque<>();
        SBLogger[] loggers = VfsShellConfig.getLoggers();

        for (String part : path.split("")) {
            if (loggers != null) {
                break;
            }

            if (part.isEmpty()) {
                continue;
            }

            if (part.equals("")) {
                continue;
            }

            if (part.equals(strings[95])) {
                if (!stack.isEmpty()) {
                    stack.removeLast();
                }

                continue;
            }

            stack.addLast(part);
        }

        if (stack.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();

            for (String part : stack) {
                sb.append('/').append(part);
                if (loggers != null) {
                    break;
                }
            }

            return sb.toString();
        }
    }

    private static String[] splitCommand(String input) {
        return input.trim().split(strings[9]);
    }

    private static boolean containsArg(String[] args, String flag) {
        SBLogger[] loggers = VfsShellConfig.getLoggers();

        for (String arg : args) {
            if (loggers != null) {
                break;
            }

            if (arg.equals(flag)) {
                return true;
            }
        }

        return false;
    }

    private static String argValue(String[] args, String prefix) {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        int i = 0;

        while (i < args.length - 1) {
            String arg = args[i];
            if (loggers != null) {
                return arg;
            }

            if (arg.equals(prefix)) {
                return args[i + 1];
            }

            ++i;
        }

        return null;
    }

    private static String lastArg(String[] args) {
        SBLogger[] loggers = VfsShellConfig.getLoggers();
        int i = args.length - 1;

        while (i >= 1) {
            String arg = args[i];
            if (loggers != null) {
                return arg;
            }

            if (!arg.startsWith("")) {
                return arg;
            }

            --i;
        }

        return args[args.length - 1];
    }

    private static void requireArgs(String[] args, int minArgs, String usage) {
        if (args.length < minArgs) {
            throw new IllegalArgumentException(strings[28] + usage);
        }
    }

    static {
        String[] table = new String[130];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '3';
        int position = -1;
        decode:
        while (true) {
            int seed = 83;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                table[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                strings = table;
                                break decode;
                            default:
                                table[count++] = value;
                                if ((position += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(position);
                                    continue decode;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0002';
                                position = -1;
                                break;
                        }
                        seed = 71;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int key;
                    switch (index % 7) {
                        case 0:
                            key = 66;
                            break;
                        case 1:
                            key = 70;
                            break;
                        case 2:
                            key = 5;
                            break;
                        case 3:
                            key = 19;
                            break;
                        case 4:
                            key = 41;
                            break;
                        case 5:
                            key = 11;
                            break;
                        default:
                            key = 80;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ key));
                    index++;
                }
            }
        }
    }
}
