package com.dalteria.scanner.akka.business.http.httpx.ext;

/**
 * 错误代理异常类 / Wrong proxy exception classes
 */
public class InvalidProxyException extends Exception {

	/**
	 * Exception message.
	 */
	String message;
	/**
	 * Serial version ID for serialization.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Flag to indicate if the exception is enabled or disabled.
	 */
	private static boolean enabled = false;

	/**
	 * Default constructor.
	 */
	public InvalidProxyException() {
		this.message = InvalidProxyException.lookupStrings[1];
	}

	/**
	 * Constructor with message.
	 *
	 * @param message Exception message. / 异常信息
	 */
	public InvalidProxyException(String message) {
		this.message = InvalidProxyException.lookupStrings[0];
		this.message = message;
	}

	/**
	 * Constructor with message and cause.
	 *
	 * @param message Exception message. / 异常信息
	 * @param e       Exception cause. / 异常原因
	 */
	public InvalidProxyException(String message, Throwable e) {
		super(message, e);
		this.message = InvalidProxyException.lookupStrings[1];
		this.message = message;
	}

	/**
	 * Get exception message.
	 *
	 * @return String Exception message. / 异常信息
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Set the enabled static member / 设置启用成员
	 *
	 * @param enabled true 启用 / 禁用
	 */
	public static void setEnabled(boolean enabled) {
		InvalidProxyException.enabled = enabled;
	}

	/**
	 * Get the enabled static member / 获取启用成员
	 *
	 * @return true 启用 / 禁用
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/**
	 * Get the disabled static member / 获取禁用成员
	 *
	 * @return true 禁用 / 启用
	 */
	public static boolean isDisabled() {
		return !isEnabled();
	}

	private static final String[] lookupStrings;

	// decodes the length-prefixed, XOR-masked message strings
	static {
		String[] strings = new String[2];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0017';
		int position = -1;
		while (true) {
			position++;
			char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 76;
						break;
					case 1:
						mask = 1;
						break;
					case 2:
						mask = 105;
						break;
					case 3:
						mask = 70;
						break;
					case 4:
						mask = 113;
						break;
					case 5:
						mask = 6;
						break;
					default:
						mask = 61;
						break;
				}
				chars[index] = (char) (chars[index] ^ (81 ^ mask));
			}
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= encodedLength) {
				break;
			}
			chunkLength = encoded.charAt(position);
		}
		lookupStrings = strings;
	}
}
