/*
 * Loads a quest definition from a text config and renders it as colored lines. loadTask reads the
 * file for one number, copies scalar keys, parses optional flat int lists into fixed-width rows
 * and takes prize exp and gold from GameManager.prizeTable. buildDescription then builds
 * descriptionLines and a parallel lineColors array: title, header, description, and one progress
 * line per kill target and needed item, with counts from the QuestLog and ItemManager. getSubItem
 * returns the task itself.
 */
package unnamed;

import java.util.Vector;

public final class Task extends Item
{
	public int npcId;
	public int npcIndex;
	public int requiredLevel;
	public int loopType;
	public int prizeId;
	public int prizeExp;
	public int prizeGold;
	public int[][] needGoods;
	public int[][] needEquipment;
	public int[] killTargets;
	public int[] ncmIds;
	public int[] ngmIds;
	public int[][] taskGoods;
	public String[] descriptionLines;
	public int[] lineColors;
	/**
	 * Overwritten by the file's film key in loadTask.
	 */
	public int film;

	public Task()
	{
		this.film = -1;
	}

	/**
	 * The argument only picks the file, so 7 opens /res/data/mission/task7.txt; task.type comes
	 * from the file's own type key.
	 */
	public static final Task loadTask(int type)
	{
		final ConfigReader reader = ConfigReader.open(new StringBuffer()
				.append("/res/data/mission").append('/')
				.append("task").append(type).append(".txt")
				.toString());
		Task task;
		(task = new Task()).type = reader.getInt("type");
		final String[] name;
		// The name row holds the name first and the description second.
		task.name = (name = reader.getRow("name"))[0];
		task.description = name[1];
		task.id = reader.getInt("id");
		task.prizeId = reader.getInt("prizeId");
		task.requiredLevel = reader.getInt("ng");
		task.loopType = reader.getInt("loopType");
		int[] ints = null;
		// Type 0 tasks read no npc key, so npcId and npcIndex stay 0.
		if (task.type != 0)
		{
			ints = reader.getArray("npc");
			task.npcId = ints[0];
			task.npcIndex = ints[1];
		}
		// The literal value false marks an absent list and leaves the field null.
		if (!reader.getString("ke").equals("false"))
		{
			task.killTargets = reader.getArray("ke");
		}
		if (!reader.getString("ncm").equals("false"))
		{
			task.ncmIds = reader.getArray("ncm");
		}
		if (!reader.getString("ngm").equals("false"))
		{
			task.ngmIds = reader.getArray("ngm");
		}
		task.film = reader.getInt("film");
		if (!reader.getString("taskGoods").equals("false"))
		{
		final int[] values;
		// The flat list is grouped in threes; integer division drops a trailing partial group, so
		// 7 values give 2 rows.
		task.taskGoods = new int[(values = reader.getArray("taskGoods")).length / 3][3];
		for (int i = 0; i < task.taskGoods.length; ++i)
		{
			task.taskGoods[i][0] = values[i * 3 + 0];
			task.taskGoods[i][1] = values[i * 3 + 1];
			task.taskGoods[i][2] = values[i * 3 + 2];
		}
		}
		if (!reader.getString("needGoods").equals("false"))
		{
		final int[] values;
		task.needGoods = new int[(values = reader.getArray("needGoods")).length / 3][3];
		for (int j = 0; j < task.needGoods.length; ++j)
		{
			task.needGoods[j][0] = values[j * 3 + 0];
			task.needGoods[j][1] = values[j * 3 + 1];
			task.needGoods[j][2] = values[j * 3 + 2];
		}
		}
		if (!reader.getString("needEQMent").equals("false"))
		{
		final int[] values;
		// Same grouping, in fives, for equipment requirements.
		task.needEquipment = new int[(values = reader.getArray("needEQMent")).length / 5][5];
		for (int k = 0; k < task.needEquipment.length; ++k)
		{
			task.needEquipment[k][0] = values[k * 5 + 0];
			task.needEquipment[k][1] = values[k * 5 + 1];
			task.needEquipment[k][2] = values[k * 5 + 2];
			task.needEquipment[k][3] = values[k * 5 + 3];
			task.needEquipment[k][4] = values[k * 5 + 4];
		}
		}
		task.prizeExp = GameManager.prizeTable.getExp(task.prizeId);
		task.prizeGold = GameManager.prizeTable.getGold(task.prizeId);
		return task;
	}

	public final void buildDescription(final QuestLog record, final ItemManager itemManager)
	{
		final Vector<String> lines = new Vector<String>();
		final Vector<int[]> colors = new Vector<int[]>();
		lines.addElement(new StringBuffer().append("  ").append(this.name).toString());
		colors.addElement(new int[]
				{ UiUtil.colorRed });
		lines.addElement("  \u4efb\u52a1\u63cf\u8ff0");
		colors.addElement(new int[]
				{ 384553 });
		lines.addElement(this.description);
		colors.addElement(new int[]
				{ UiUtil.colorWhite });
		// Counts objective lines so the header can be inserted before them.
		int n = 0;
		if (this.killTargets != null)
		{
			// killTargets holds pairs of target id and required count; progress comes from the
			// QuestLog, keyed by task id and target.
			for (int i = 0; i < this.killTargets.length / 2; ++i)
			{
				lines.addElement(new StringBuffer().append("\u9700\u8981\u6740\u602a\uff1a").append(ScriptPlayer.nameTable[this.killTargets[i * 2]]).append("(")
						.append(record.getKillCount(this.id, this.killTargets[i * 2]))
						.append("/").append(this.killTargets[i * 2 + 1]).append(")")
						.toString());
				colors.addElement(new int[]
						{ UiUtil.colorWhite });
				++n;
			}
		}
		if (this.needGoods != null)
		{
			for (int j = 0; j < this.needGoods.length; ++j)
			{
				// Columns 0 and 1 of needGoods identify the item for lookup and counting; column 2
				// is the required count.
				lines.addElement(new StringBuffer().append("\u9700\u8981\u7269\u54c1\uff1a").append(ItemManager.findItem(this.needGoods[j][0], this.needGoods[j][1]).name)
						.append("(")
						.append(itemManager.getCount(this.needGoods[j][0], this.needGoods[j][1]))
						.append("/").append(this.needGoods[j][2]).append(")")
						.toString());
				colors.addElement(new int[]
						{ UiUtil.colorWhite });
				++n;
			}
		}
		// Inserting at the same offset in both vectors keeps lines and colors paired. Example: 3
		// lead lines plus 2 objectives give size 5, so the header lands at index 3.
		if (n > 0)
		{
			lines.insertElementAt("  \u4efb\u52a1\u76ee\u6807", lines.size() - n);
			colors.insertElementAt(new int[]
					{ 384553 }, colors.size() - n);
		}
		this.lineColors = new int[colors.size()];
		for (int k = 0; k < colors.size(); ++k)
		{
			this.lineColors[k] = colors.elementAt(k)[0];
		}
		this.descriptionLines = new String[lines.size()];
		for (int l = 0; l < lines.size(); ++l)
		{
			this.descriptionLines[l] = lines.elementAt(l);
		}
	}

	public final String getName()
	{
		return this.name;
	}

	public final Item getSubItem(final int n)
	{
		return this;
	}
}
