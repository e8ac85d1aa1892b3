package com.dalteria.searchai.agents.a2a;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AgentCard$RateLimits implements Serializable {

    private static final long serialVersionUID = 1L;

    private int requestsPerMinute = 60;

    private int requestsPerHour = 1000;

    private int requestsPerDay = 10000;

    private int maxConcurrent = 10;

    private static final String[] strings;

    static {
        String[] decoded = new String[4];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\r';
        int position = -1;
        outer:
        while (true) {
            int key = 48;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 51;
                            break;
                        case 1:
                            mask = 79;
                            break;
                        case 2:
                            mask = 88;
                            break;
                        case 3:
                            mask = 103;
                            break;
                        case 4:
                            mask = 70;
                            break;
                        case 5:
                            mask = 83;
                            break;
                        default:
                            mask = 82;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        strings = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0011';
                        position = -1;
                        break;
                }
                key = 100;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    public int getRequestsPerMinute() { return requestsPerMinute; }

    public void setRequestsPerMinute(int val) { this.requestsPerMinute = val; }

    public int getRequestsPerHour() { return requestsPerHour; }

    public void setRequestsPerHour(int val) { this.requestsPerHour = val; }

    public int getRequestsPerDay() { return requestsPerDay; }

    public void setRequestsPerDay(int val) { this.requestsPerDay = val; }

    public int getMaxConcurrent() { return maxConcurrent; }

    public void setMaxConcurrent(int val) { this.maxConcurrent = val; }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(strings[2], requestsPerMinute);
        map.put(strings[3], requestsPerHour);
        map.put(strings[1], requestsPerDay);
        map.put(strings[0], maxConcurrent);
        return map;
    }
}
