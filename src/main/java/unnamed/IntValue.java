/*
 * Holds one int as a Callable, built from a decimal string or a given value, and turns it back
 * into decimal text with toText.
 */
package unnamed;

/**
 * {@code IntValue} 是整数值包装类，继承自 {@link Callable}，
 * 将整数保存在 {@link #value} 中并提供文本转换。
 * <p>
 * 构造方式：
 * <ul>
 * <li>{@code IntValue(String s)} — 从十进制字符串解析</li>
 * <li>{@code IntValue(int v)} — 直接包装整数值</li>
 * </ul>
 *
 * @see Callable
 */
public final class IntValue extends Callable {
	public int value = 0;

	/** @param s 十进制整数字符串，如 "3"、"50" */
	public IntValue(String s) {
		// parseInt throws NumberFormatException for null or non-decimal text, so no instance is
		// created.
		value = Integer.parseInt(s);
	}

	/** @param v 整数值 */
	public IntValue(int v) {
		value = v;
	}

	public final String toText() {
		return Integer.toString(value);
	}
}
