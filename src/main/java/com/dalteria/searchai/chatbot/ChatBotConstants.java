package com.dalteria.searchai.chatbot;

public class ChatBotConstants {

    private static final String[] STRINGS = decodeStrings();

    public static final String INDEX_CHAT_BOT = STRINGS[0];

    public static final String ACTION_UP_VOTE = STRINGS[19];

    public static final String ACTION_DOWN_VOTE = STRINGS[1];

    public static final String CHAT_BOT_NAME = STRINGS[18];

    public static final String CONVERSATION_ID = STRINGS[2];

    public static final String ROLE = STRINGS[8];

    public static final String MESSAGE = STRINGS[5];

    public static final String MESSAGE_ID = STRINGS[3];

    public static final String CREATED = STRINGS[20];

    // Question Types
    public static final String Q_TYPE_WHO = STRINGS[17];
    public static final String Q_TYPE_WHAT = STRINGS[12];
    public static final String Q_TYPE_WHICH = STRINGS[9];
    public static final String Q_TYPE_WHEN = STRINGS[10];
    public static final String Q_TYPE_WHERE = STRINGS[6];
    public static final String Q_TYPE_WHY = STRINGS[13];
    public static final String Q_TYPE_CAN = STRINGS[15];
    public static final String Q_TYPE_IS = STRINGS[7];
    public static final String Q_TYPE_ARE = STRINGS[14];
    public static final String Q_TYPE_DOES = STRINGS[11];
    public static final String Q_TYPE_HOW = STRINGS[16];
    public static final String Q_TYPE_OTHERS = STRINGS[4];

    // Decodes the packed string table; every entry is preceded by its length.
    private static String[] decodeStrings() {
        String[] table = new String[21];
        int count = unpack("", '\b', 63, table, 0);
        unpack("", '\u0006', 51, table, count);
        return table;
    }

    private static int unpack(String packed, char firstLength, int key, String[] table, int index) {
        int[] mask = {103, 120, 117, 20, 122, 34, 92};
        int length = firstLength;
        int pos = 0;
        while (true) {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
            }
            table[index++] = new String(chars).intern();
            pos += length;
            if (pos >= packed.length()) {
                return index;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    /** Fields of the stored conversation messages; {@link #toString()} is the field name. */
    public enum FIELDS {
        chatbotname, conversation_id, message_id, created, role, message, revised_message, user_vote, smart_faq_uid
    }
}
