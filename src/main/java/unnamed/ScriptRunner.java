package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptRunner {

	public String currentKey;

	private String[] currentArgs;

	private String[] lines;

	public int lineIndex;

	private ScriptRunner2 spriteSource;

	private boolean binaryScript = false;
	public String[][] binaryLines;
	public short[] binaryIds;

	public final void loadBinary(String s) {
		try {
			byte[] buf;
			if ((buf = UiUtil.readResource(s)) != null) {
				DataInputStream dis = null;

				dis = new DataInputStream(new ByteArrayInputStream(buf));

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

	private static final String[][] blockKeywords = {
			{ "init", "endInit" }, { "syn", "endSyn" },
			{ "while", "endWhile" } };

	private static String[] comparisonOps = { "=", ">", "<", ">=", "<=", "!=" };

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
		String s = lines[lineIndex].substring(6, lines[lineIndex].length());
		int lastPt = lineIndex;
		if (evaluateCondition(s)) {
			String[] block = readBlock(2);
			if (block != null) {
				for (int i = 0; i < block.length; i++) {
					setKey(block[i]);
					spriteSource.processKey(currentKey);
				}
			}
			lineIndex = lastPt;
			setKey(currentKey);
		} else {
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

	private int endIndex;

	public final void beginElse() {
		lineIndex = (endIndex + 1);
	}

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

		int flag;
		if ((flag = lines[lineIndex].indexOf("if ")) == -1) {
			System.out.println(new StringBuffer().append("Not if Script! ")
					.append(lines[lineIndex]).toString());
			lineIndex += 1;
			return;
		}
		if (evaluateCondition(lines[lineIndex].substring(flag + 3, lines[lineIndex]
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
		int a = s.indexOf(")");
		int index;
		if ((index = findOperator(s.substring(a + 1, s.length()))) == -1) {
			System.out.println("math code error!");
			return false;
		}
		int a1 = evaluateFunction(s.substring(0, a + 1));
		String s1 = s.substring(a + comparisonOps[index].length() + 1, s
				.length());

		int a2;
		if ((a2 = evaluateFunction(s1)) == -100) {
			if (s1.equals("true")) {
				if (a1 > 0)
					return true;
				else
					return false;
			}
			if (s1.equals("false")) {
				if (a1 <= 0)
					return true;
				else
					return false;
			}

			switch (index) {
			case 0:
				if (Integer.parseInt(s1) == a1)
					return true;
				else
					return false;
			case 1:
				if (a1 > Integer.parseInt(s1))
					return true;
				else
					return false;
			case 2:
				if (a1 < Integer.parseInt(s1))
					return true;
				else
					return false;
			case 3:
				if (a1 >= Integer.parseInt(s1))
					return true;
				else
					return false;
			case 4:
				if (a1 <= Integer.parseInt(s1))
					return true;
				else
					return false;
			case 5:
				if (a1 != Integer.parseInt(s1))
					return true;
				else
					return false;
			}
			return false;
		}

		switch (index) {
		case 1:
			return a1 > a2;
		case 2:
			return a1 < a2;
		case 3:
			return a1 >= a2;
		case 4:
			return a1 <= a2;
		case 5:
			return a1 != a2;
		}
		if (a1 == a2)
			return true;
		else {
			return false;
		}
	}

	public final int evaluateFunction(String s) {
		s.trim();
		System.out
				.println(new StringBuffer().append(" getFunctionValue ").append(s)
						.toString());
		int a = s.indexOf("(");
		int b = s.indexOf(")");

		if ((a != -1) && (b != -1)) {
			String f = s.substring(0, a);
			String[] arg = UiUtil
					.splitNonEmpty(s.substring(a + 1, b), ",");
			if (f.equals("getSpriteFrame")) {
				return spriteSource.getSpriteFrameOf(Integer.parseInt(arg[0]),
						Integer.parseInt(arg[1]));
			}
			if (f.equals("getSpriteAction")) {
				return spriteSource.getSpriteDirection(Integer.parseInt(arg[0]),
						Integer.parseInt(arg[1]));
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
