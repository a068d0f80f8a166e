package unnamed;

import java.util.Vector;

public final class Task extends Item
{
	public int npcId;
	public int npcIndex;
	public int groupId;
	public int loopType;
	public int prizeId;
	public int prizeValue;
	public int prizeCount;
	public int[][] needGoods;
	public int[][] needEquipment;
	public int[] killTargets;
	public int[] ncmIds;
	public int[] ngmIds;
	public int[][] taskGoods;
	public String[] descriptionLines;
	public int[] lineColors;
	public int film;

	public Task()
	{
		this.film = -1;
	}

	public static final Task loadTask(int type)
	{
		final ConfigReader reader = ConfigReader.open(new StringBuffer()
				.append("/res/data/mission").append('/')
				.append("task").append(type).append(".txt")
				.toString());
		Task task2;
		(task2 = new Task()).type = reader.getInt("type");
		final String[] name;
		task2.name = (name = reader.getRow("name"))[0];
		task2.description = name[1];
		task2.id = reader.getInt("id");
		task2.prizeId = reader.getInt("prizeId");
		task2.groupId = reader.getInt("ng");
		task2.loopType = reader.getInt("loopType");
		int[] ints = null;
		if (task2.type != 0)
		{
			ints = reader.getArray("npc");
			task2.npcId = ints[0];
			task2.npcIndex = ints[1];
		}
		if (!reader.getString("ke").equals("false"))
		{
			task2.killTargets = reader.getArray("ke");
		}
		if (!reader.getString("ncm").equals("false"))
		{
			task2.ncmIds = reader.getArray("ncm");
		}
		if (!reader.getString("ngm").equals("false"))
		{
			task2.ngmIds = reader.getArray("ngm");
		}
		task2.film = reader.getInt("film");
		if (!reader.getString("taskGoods").equals("false"))
		{
		final int[] array;
		task2.taskGoods = new int[(array = reader.getArray("taskGoods")).length / 3][3];
		for (int i = 0; i < task2.taskGoods.length; ++i)
		{
			task2.taskGoods[i][0] = array[i * 3 + 0];
			task2.taskGoods[i][1] = array[i * 3 + 1];
			task2.taskGoods[i][2] = array[i * 3 + 2];
		}
		}
		if (!reader.getString("needGoods").equals("false"))
		{
		final int[] array2;
		task2.needGoods = new int[(array2 = reader.getArray("needGoods")).length / 3][3];
		for (int j = 0; j < task2.needGoods.length; ++j)
		{
			task2.needGoods[j][0] = array2[j * 3 + 0];
			task2.needGoods[j][1] = array2[j * 3 + 1];
			task2.needGoods[j][2] = array2[j * 3 + 2];
		}
		}
		if (!reader.getString("needEQMent").equals("false"))
		{
		final int[] array3;
		task2.needEquipment = new int[(array3 = reader.getArray("needEQMent")).length / 5][5];
		for (int k = 0; k < task2.needEquipment.length; ++k)
		{
			task2.needEquipment[k][0] = array3[k * 5 + 0];
			task2.needEquipment[k][1] = array3[k * 5 + 1];
			task2.needEquipment[k][2] = array3[k * 5 + 2];
			task2.needEquipment[k][3] = array3[k * 5 + 3];
			task2.needEquipment[k][4] = array3[k * 5 + 4];
		}
		}
		task2.prizeValue = GameManager.resources.getExp(task2.prizeId);
		task2.prizeCount = GameManager.resources.getGold(task2.prizeId);
		return task2;
	}

	public final void buildDescription(final QuestLog record, final ItemManager itemManager)
	{
		final Vector<String> vector = new Vector<String>();
		final Vector<int[]> vector2 = new Vector<int[]>();
		vector.addElement(new StringBuffer().append("  ").append(this.name).toString());
		vector2.addElement(new int[]
				{ 16711680 });
		vector.addElement("  \u4efb\u52a1\u63cf\u8ff0");
		vector2.addElement(new int[]
				{ 384553 });
		vector.addElement(this.description);
		vector2.addElement(new int[]
				{ 16777215 });
		int n = 0;
		if (this.killTargets != null)
		{
			for (int i = 0; i < this.killTargets.length / 2; ++i)
			{
				vector.addElement(new StringBuffer().append("\u9700\u8981\u6740\u602a\uff1a").append(ScriptPlayer.nameTable[this.killTargets[i * 2]]).append("(")
						.append(record.getKillCount(this.id, this.killTargets[i * 2]))
						.append("/").append(this.killTargets[i * 2 + 1]).append(")")
						.toString());
				vector2.addElement(new int[]
						{ 16777215 });
				++n;
			}
		}
		if (this.needGoods != null)
		{
			for (int j = 0; j < this.needGoods.length; ++j)
			{
				vector.addElement(new StringBuffer().append("\u9700\u8981\u7269\u54c1\uff1a").append(ItemManager.findItem(this.needGoods[j][0], this.needGoods[j][1]).name)
						.append("(")
						.append(itemManager.getCount(this.needGoods[j][0], this.needGoods[j][1]))
						.append("/").append(this.needGoods[j][2]).append(")")
						.toString());
				vector2.addElement(new int[]
						{ 16777215 });
				++n;
			}
		}
		if (n > 0)
		{
			vector.insertElementAt("  \u4efb\u52a1\u76ee\u6807", vector.size() - n);
			vector2.insertElementAt(new int[]
					{ 384553 }, vector2.size() - n);
		}
		this.lineColors = new int[vector2.size()];
		for (int k = 0; k < vector2.size(); ++k)
		{
			this.lineColors[k] = ((int[]) vector2.elementAt(k))[0];
		}
		this.descriptionLines = new String[vector.size()];
		for (int l = 0; l < vector.size(); ++l)
		{
			this.descriptionLines[l] = (String) vector.elementAt(l);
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
