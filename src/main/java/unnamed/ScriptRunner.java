/*
 * Reads a film script as lines of the form key:arg,arg and steps through them, giving the current
 * key and arguments to the caller. On top of plain stepping with next it handles init, syn and
 * while blocks closed by end keywords, and if/else/end if jumps. Conditions compare a
 * getSpriteFrame or getSpriteAction call, answered by the ScriptRunner2, with a number, true or
 * false, or another call. A binary form with numeric ids can be loaded as well, but the
 * constructor reads the text form while binaryScript is false.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptRunner {

	public String currentKey;

	private String[] currentArgs;

	/**
	 * Script lines split on CRLF with empty lines dropped.
	 */
	private String[] lines;

	/**
	 * Index of the next line to read; next parses that line and then moves past it.
	 */
	public int lineIndex;

	private ScriptRunner2 spriteSource;

	private boolean binaryScript = false;
	public String[][] binaryLines;
	public short[] binaryIds;

	/**
	 * Layout: a short line count, then for each line a short id, a byte argument count and the
	 * arguments. A numeric argument is stored as a short and kept as decimal text. A zero argument
	 * count leaves that line's array null. A read error is printed, leaving the arrays partly
	 * filled.
	 */
	public final void loadBinary(String s) {
		try {
			byte[] buf;
			if ((buf = UiUtil.readResource(s)) != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));

				short len = dis.readShort();

				binaryLines = new String[len][];
				binaryIds = new short[len];

				for (int i = 0; i < len; i++) {
					binaryIds[i] = dis.readShort();

					byte lineLen = 0;
					if ((lineLen = dis.readByte()) != 0) {
						binaryLines[i] = new String[lineLen];

						for (int j = 0; j < lineLen; j++) {
							byte charLen = 0;

							// a zero length marks a numeric argument
							if ((charLen = dis.readByte()) == 0) {
								binaryLines[i][j] = new StringBuffer().append("")
										.append(dis.readShort()).toString();
							} else {
								binaryLines[i][j] = "";
								// characters are stored XOR-masked
								for (int k = 0; k < charLen; k++) {
									binaryLines[i][j] = new StringBuffer()
											.append(binaryLines[i][j]).append(
													(char) (dis.readChar() ^ 'g'))
											.toString();
								}
							}
						}
					}
				}
				dis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ScriptRunner(int id, ScriptRunner2 spriteSource) {
		lineIndex = 0;
		this.spriteSource = spriteSource;
		if (!binaryScript)
			lines = UiUtil.splitNonEmpty(ConfigReader.open(
					new StringBuffer().append("/res/film/script").append(id).append(
							".txt").toString()).text.toString(),
					"\r\n");
		else
			loadBinary(new StringBuffer().append("/res/film/script").append(id)
					.toString());
	}

	/**
	 * True while lineIndex still points inside the array for the active form.
	 */
	public final boolean hasNext() {
		if (binaryScript) {
			if (lineIndex <= binaryIds.length - 1)
				return true;
		} else {
			if (lineIndex <= lines.length - 1)
				return true;
		}
		return false;
	}

	/**
	 * Text mode returns what the last setKey parsed; binary mode returns the arguments of the line
	 * at lineIndex.
	 */
	public final String[] args() {
		if (binaryScript)
			return binaryLines[lineIndex];
		else
			return currentArgs;
	}

	public final void moveCursor(int count) {
		lineIndex += count;
	}

	public final boolean next() {
		if (lineIndex <= lines.length - 1) {
			setKey(lines[lineIndex]);
			lineIndex += 1;
			return true;
		}
		return false;
	}

	/**
	 * readBlock's kind picks a pair: 0 init, 1 syn, 2 while.
	 */
	private static final String[][] blockKeywords = {
			{ "init", "endInit" }, { "syn", "endSyn" },
			{ "while", "endWhile" } };

	private static String[] comparisonOps = { "=", ">", "<", ">=", "<=", "!=" };

	/**
	 * Scanning from the end lets ">=", "<=" and "!=" match before ">" and "<"; ">=5" gives 3, not
	 * 1.
	 */
	private final int findOperator(String s) {
		for (int i = comparisonOps.length - 1; i >= 0; i--) {
			if (s.startsWith(comparisonOps[i]))
				return i;
		}

		return -1;
	}

	public final String[] readBlock(int kind) {
		if (lines[lineIndex].startsWith(blockKeywords[kind][0])) {
			int end = (lineIndex + 1);

			for (int i = end; i < lines.length; i++) {
				if (lines[i].startsWith(blockKeywords[kind][1])) {
					end = i;
					break;
				}
			}

			if (end - lineIndex >= 2) {
				String[] s = new String[end - lineIndex - 1];
				for (int i = 0; i < s.length; i++)
					s[i] = lines[i + lineIndex + 1];

				lineIndex = (end + 1);

				return s;
			}

			return null;
		}

		return null;
	}

	public final void beginWhile() {
		// The condition starts after the six characters of "while ".
		String s = lines[lineIndex].substring(6, lines[lineIndex].length());
		int startLine = lineIndex;
		if (evaluateCondition(s)) {
			String[] block = readBlock(2);
			if (block != null) {
				for (int i = 0; i < block.length; i++) {
					setKey(block[i]);
					spriteSource.processKey(currentKey);
				}
			}
			// Going back to the while line makes the caller test the condition again; re-parsing
			// only the key leaves currentArgs null.
			lineIndex = startLine;
			setKey(currentKey);
		} else {
			// A false condition leaves lineIndex on the line equal to endWhile.
			lineIndex++;

			while (lineIndex > lines.length - 1 || !lines[lineIndex].equals(blockKeywords[2][1])) {
				if (lineIndex > lines.length - 1) {
					lineIndex++;
					System.out.println("Script error!Not find “endWhile”!");
					break;
				}
				lineIndex++;
			}
		}
	}

	/**
	 * Position of the "end if" found by the last beginIf, used by beginElse.
	 */
	private int endIndex;

	public final void beginElse() {
		lineIndex = (endIndex + 1);
	}

	/**
	 * With if at 10, else at 13 and end if at 16: a false condition goes to 14. A true one goes to
	 * 11, and reaching the else line later calls beginElse, which goes to 17.
	 */
	public final void beginIf() {
		int i = lineIndex + 1;
		int elseIndex = -1;
		while (!lines[i].equals("end if")) {
			if (lines[i].equals("else")) {
				elseIndex = i;
			}
			if (i > lines.length - 1) {
				i = -1;
				System.out.println("Script error!Not find “end if”!");
				break;
			}
			i++;
		}

		endIndex = i;

		if (i == -1) {
			return;
		}

		int ifAt;
		if ((ifAt = lines[lineIndex].indexOf("if ")) == -1) {
			System.out.println(new StringBuffer().append("Not if Script! ")
					.append(lines[lineIndex]).toString());
			lineIndex += 1;
			return;
		}
		if (evaluateCondition(lines[lineIndex].substring(ifAt + 3, lines[lineIndex]
				.length()))) {
			lineIndex += 1;
		} else {
			if (elseIndex != -1) {
				lineIndex = (elseIndex + 1);
				return;
			}
			lineIndex = (endIndex + 1);
		}
	}

	public final boolean evaluateCondition(String s) {
		System.out.println(new StringBuffer().append("isCondition  ").append(s)
				.toString());
		// The left side is everything up to the first ')', the operator follows it, and the rest
		// is the right side. For "getSpriteFrame(1,2)>=3" with a frame of 4, the result is 4 >= 3,
		// true.
		int close = s.indexOf(")");
		int op;
		if ((op = findOperator(s.substring(close + 1, s.length()))) == -1) {
			System.out.println("math code error!");
			return false;
		}
		int left = evaluateFunction(s.substring(0, close + 1));
		String rightText = s.substring(close + comparisonOps[op].length() + 1, s
				.length());

		int right;
		// -100 means the right side is not a call, so it is read as true (left > 0), false (left
		// <= 0) or an integer.
		if ((right = evaluateFunction(rightText)) == -100) {
			if (rightText.equals("true")) {
				if (left > 0)
					return true;
				else
					return false;
			}
			if (rightText.equals("false")) {
				if (left <= 0)
					return true;
				else
					return false;
			}

			switch (op) {
			case 0:
				if (Integer.parseInt(rightText) == left)
					return true;
				else
					return false;
			case 1:
				if (left > Integer.parseInt(rightText))
					return true;
				else
					return false;
			case 2:
				if (left < Integer.parseInt(rightText))
					return true;
				else
					return false;
			case 3:
				if (left >= Integer.parseInt(rightText))
					return true;
				else
					return false;
			case 4:
				if (left <= Integer.parseInt(rightText))
					return true;
				else
					return false;
			case 5:
				if (left != Integer.parseInt(rightText))
					return true;
				else
					return false;
			}
			return false;
		}

		switch (op) {
		case 1:
			return left > right;
		case 2:
			return left < right;
		case 3:
			return left >= right;
		case 4:
			return left <= right;
		case 5:
			return left != right;
		}
		// Operator 0, "=", is handled by this equality test.
		if (left == right)
			return true;
		else {
			return false;
		}
	}

	/**
	 * Only getSpriteFrame and getSpriteAction are recognised, each passing two integers to
	 * spriteSource; other names, or text without both parentheses, give -100.
	 */
	public final int evaluateFunction(String s) {
		s.trim();
		System.out
				.println(new StringBuffer().append(" getFunctionValue ").append(s)
						.toString());
		int open = s.indexOf("(");
		int close = s.indexOf(")");

		if ((open != -1) && (close != -1)) {
			String name = s.substring(0, open);
			String[] args = UiUtil
					.splitNonEmpty(s.substring(open + 1, close), ",");
			if (name.equals("getSpriteFrame")) {
				return spriteSource.getSpriteFrameOf(Integer.parseInt(args[0]),
						Integer.parseInt(args[1]));
			}
			if (name.equals("getSpriteAction")) {
				return spriteSource.getSpriteAction(Integer.parseInt(args[0]),
						Integer.parseInt(args[1]));
			}

			return -100;
		}

		System.out
				.println(new StringBuffer().append("Yeah!").append(s).append(
						" is not function!").toString());

		return -100;
	}

	public final void finish() {
		lines = null;
	}

	/**
	 * Splits on ':' into a key and comma-separated arguments, so "move:1,2" gives key "move" and
	 * args {"1","2"}; without a second part currentArgs is null.
	 */
	public final void setKey(String s) {
		String[] tokens;
		if ((tokens = UiUtil.splitNonEmpty(s, ":")).length < 2) {
			currentKey = tokens[0];

			currentArgs = null;

			return;
		}

		currentKey = tokens[0];

		currentArgs = UiUtil.splitNonEmpty(tokens[1],
				",");
	}
}
