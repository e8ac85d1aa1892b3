package com.dalteria.searchai.inference.runtime.cpu.engine;

public record MoeGgufRunner$Gen(String text, int promptTokens, int genTokens, String finish) {
    private static final String defaultFinish;

    static {
		char[] chars = "".toCharArray();
		int initial = 108;
		for(int i = 0; i < chars.length; i++){
			int mask = 0;
			switch(i % 7){
			case 0:
				mask = 98;
				break;
			case 1:
				mask = 95;
				break;
			case 2:
				mask = 51;
				break;
			case 3:
				mask = 86;
				break;
			case 4:
				mask = 44;
				break;
			case 5:
				mask = 121;
				break;
			case 6:
				mask = 32;
				break;
			}
			chars[i] = (char) (chars[i] ^ (initial ^ mask));
		}
		defaultFinish = new String(chars).intern();
	}

    public MoeGgufRunner$Gen(String text, int promptTokens, int genTokens) { this(text, promptTokens, genTokens, defaultFinish); }
}
