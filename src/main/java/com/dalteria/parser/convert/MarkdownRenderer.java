package com.dalteria.parser.convert;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

final class MarkdownRenderer {

    private final StringBuilder output = new StringBuilder();

    private MarkdownRenderer() {
    }

    static String toMarkdown(Element root) {
        MarkdownRenderer renderer = new MarkdownRenderer();
        if (root != null) {
            renderer.renderChildren(root, 0);
        }
        String markdown = renderer.output.toString();
        return markdown
                .replaceAll(s(30), "")
                .replaceAll(s(38), "\n")
                .replaceAll(s(35),s(0))
                .trim()
                + "\n";
    }

    private void renderChildren(Element parent, int listDepth) {
        for (Node child : parent.childNodes()) {
            renderNode(child, listDepth);
        }
    }

    private void renderNode(Node node, int listDepth) {
        if (node instanceof TextNode textNode) {
            output.append(collapseWhitespace(textNode.text()));
            return;
        }
        if (!(node instanceof Element element)) {
            return;
        }

        String name = element.normalName();
        // Map the tag name to a rendering kind (hash check first, then exact match).
        int kind = -1;
        switch (name.hashCode()) {
            case 3273 : if (name.equals(s(37))) kind = 0; break;
            case 3274 : if (name.equals(s(29))) kind = 1; break;
            case 3275 : if (name.equals(s(50))) kind = 2; break;
            case 3276 : if (name.equals(s(1))) kind = 3; break;
            case 3277 : if (name.equals(s(13))) kind = 4; break;
            case 3278 : if (name.equals(s(6))) kind = 5; break;
            case 112 : if (name.equals("")) kind = 6; break;
            case 3152 : if (name.equals(s(8))) kind = 7; break;
            case 3338 : if (name.equals(s(11))) kind = 8; break;
            case 3735 : if (name.equals(s(46))) kind = 9; break;
            case 3549 : if (name.equals(s(42))) kind = 10; break;
            case 1303202319 : if (name.equals(s(55))) kind = 11; break;
            case 111267 : if (name.equals(s(28))) kind = 12; break;
            case 110115790 : if (name.equals(s(7))) kind = 13; break;
            case 97 : if (name.equals("")) kind = 14; break;
            case 104387 : if (name.equals(s(3))) kind = 15; break;
            case 98 : if (name.equals("")) kind = 16; break;
            case -891980137 : if (name.equals(s(33))) kind = 17; break;
            case 105 : if (name.equals("")) kind = 18; break;
            case 3240 : if (name.equals(s(39))) kind = 19; break;
            case 3059181 : if (name.equals(s(23))) kind = 20; break;
            case 3536714 : if (name.equals(s(20))) kind = 21; break;
            case 117 : if (name.equals("")) kind = 22; break;
            default : break;
        }

        switch (kind) {
            case 0 : case 1 : case 2 :
            case 3 : case 4 : case 5 :
                ensureBlankLine();
                output.append("".repeat(name.charAt(1) - '0'))
                        .append(' ')
                        .append(childText(element).trim());
                ensureBlankLine();
                break;
            case 6 :
                ensureBlankLine();
                output.append(childText(element).trim());
                ensureBlankLine();
                break;
            case 7 :
                output.append(s(4));
                break;
            case 8 :
                ensureBlankLine();
                output.append(s(47));
                ensureBlankLine();
                break;
            case 9 : case 10 :
                if (listDepth == 0) {
                    ensureBlankLine();
                }
                renderListItems(element, name.equals(s(42)), listDepth);
                if (listDepth == 0) {
                    ensureBlankLine();
                }
                break;
            case 11 :
                ensureBlankLine();
                for (String line : childText(element).trim().split("\n")) {
                    output.append(s(41)).append(line).append('\n');
                }
                ensureBlankLine();
                break;
            case 12 :
                ensureBlankLine();
                output.append(s(36))
                        .append(element.wholeText().stripTrailing())
                        .append(s(43));
                ensureBlankLine();
                break;
            case 13 :
                ensureBlankLine();
                renderTable(element);
                ensureBlankLine();
                break;
            case 14 : case 15 : case 16 :
            case 17 : case 18 : case 19 :
            case 20 : case 21 : case 22 :
                output.append(childText(element));
                break;
            default :
                renderChildren(element, listDepth);
                break;
        }
    }

    private void renderListItems(Element list, boolean ordered, int depth) {
        int index = 1;
        for (Element item : list.children()) {
            if (!item.normalName().equals(s(34))) {
                continue;
            }
            output.append(s(31).repeat(depth));
            output.append(ordered ? (index++) + s(27) : s(52));

            StringBuilder text = new StringBuilder();
            for (Node n : item.childNodes()) {
                if (n instanceof Element && isNestedList((Element) n)) {
                    continue;
                }
                text.append(nodeText(n));
            }
            output.append(text.toString().trim()).append('\n');

            for (Element child : item.children()) {
                if (isNestedList(child)) {
                    renderListItems(child, child.normalName().equals(s(42)), depth + 1);
                }
            }
        }
    }

    private void renderTable(Element table) {
        List<List<String>> rows = new ArrayList<>();
        for (Element row : table.select(s(22))) {
            List<String> cells = new ArrayList<>();
            for (Element cell : row.children()) {
                String cellName = cell.normalName();
                if (cellName.equals(s(9)) || cellName.equals(s(16))) {
                    cells.add(childText(cell)
                            .trim()
                            .replace("\n", " ")
                            .replace("", s(17)));
                }
            }
            if (!cells.isEmpty()) {
                rows.add(cells);
            }
        }
        if (rows.isEmpty()) {
            return;
        }

        int columnCount = rows.stream().mapToInt(List::size).max().orElse(0);
        for (int r = 0; r < rows.size(); r++) {
            List<String> cells = rows.get(r);
            output.append(s(2));
            for (int c = 0; c < columnCount; c++) {
                output.append(c < cells.size() ? cells.get(c) : "").append(s(51));
            }
            output.append('\n');
            if (r == 0) {
                output.append(s(40));
                output.append(s(44).repeat(columnCount));
                output.append('\n');
            }
        }
    }

    private String childText(Element element) {
        StringBuilder text = new StringBuilder();
        for (Node child : element.childNodes()) {
            text.append(nodeText(child));
        }
        return text.toString();
    }

    private String nodeText(Node node) {
        if (node instanceof TextNode textNode) {
            return collapseWhitespace(textNode.text());
        }
        if (!(node instanceof Element element)) {
            return "";
        }
        String name = element.normalName();
        // Map the inline tag name to a rendering kind (hash check first, then exact match).
        int kind = -1;
        switch (name.hashCode()) {
            case 98 : if (name.equals("")) kind = 0; break;
            case -891980137 : if (name.equals(s(21))) kind = 1; break;
            case 105 : if (name.equals("")) kind = 2; break;
            case 3240 : if (name.equals(s(18))) kind = 3; break;
            case 3059181 : if (name.equals(s(10))) kind = 4; break;
            case 97 : if (name.equals("")) kind = 5; break;
            case 104387 : if (name.equals(s(32))) kind = 6; break;
            case 3152 : if (name.equals(s(53))) kind = 7; break;
            default : break;
        }
        return switch (kind) {
            case 0, 1 -> {
                String content = childText(element);
                yield content.isBlank() ? content : s(56) + content.trim() + s(24);
            }
            case 2, 3 -> {
                String content = childText(element);
                yield content.isBlank() ? content : "" + content.trim() + "";
            }
            case 4 -> {
                String content = childText(element);
                yield content.isBlank() ? content : "" + content + "";
            }
            case 5 -> {
                String content = childText(element).trim();
                String href = element.attr(s(48));
                if (href.isEmpty()) {
                    yield content;
                }
                String label = content.isEmpty() ? href : content;
                yield "" + label + s(54) + href + "";
            }
            case 6 -> {
                String alt = element.attr(s(15));
                yield alt.isEmpty() ? "" : s(26) + element.attr(s(49)) + s(25) + alt + "";
            }
            case 7 -> s(45);
            default -> childText(element);
        };
    }

    private boolean isNestedList(Element element) {
        return element.normalName().equals(s(19)) || element.normalName().equals(s(5));
    }

    private String collapseWhitespace(String text) {
        return text.replaceAll(s(12), " ");
    }

    private void ensureBlankLine() {
        while (output.length() > 0 && output.charAt(output.length() - 1) == '\n') {
            output.deleteCharAt(output.length() - 1);
        }
        if (output.length() > 0) {
            output.append(s(14));
        }
    }

    private static final String[] strings;

    static {
        String[] decoded = new String[57];
        int count = 0;
        count = decodeBlob(decoded, count, "", '\u0002', 29);
        decodeBlob(decoded, count, "", '\n', 103);
        strings = decoded;
    }

    // Splits a packed blob into length-prefixed chunks (the first length is given) and decodes each.
    private static int decodeBlob(String[] out, int count, String blob, int firstLength, int seed) {
        int pos = 0;
        int length = firstLength;
        while (true) {
            out[count++] = decodeChunk(blob.substring(pos, pos + length), seed);
            pos += length;
            if (pos >= blob.length()) {
                return count;
            }
            length = blob.charAt(pos);
            pos++;
        }
    }

    private static String decodeChunk(String chunk, int seed) {
        char[] chars = chunk.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
                case 0 : mask = 26; break;
                case 1 : mask = 111; break;
                case 2 : mask = 33; break;
                case 3 : mask = 83; break;
                case 4 : mask = 118; break;
                case 5 : mask = 114; break;
                default : mask = 52; break;
            }
            chars[j] = (char) (chars[j] ^ (seed ^ mask));
        }
        return new String(chars).intern();
    }

    private static String s(int index) {
        return strings[index];
    }
}
