/*
 * Holds one level of a skill as an Item and builds its text and damage. skillTable lists, per
 * class index from roleToIndex, each skill id with the level it is learned at. createSkills walks
 * that list, taking the role's own copy when the role has the chain and the ItemManager template
 * otherwise, then calls buildTooltip on each. buildTooltip fills tooltipLines and a matching
 * tooltipColors array, adding learn, upgrade and next-level lines depending on the role.
 * calcDamage turns baseValue and the magic stats into a damage number, and copyAt clones a level
 * with a chosen spent-point count.
 */
package unnamed;

import java.util.Vector;

public final class Skill extends Item
{
	public int level, baseValue, targetMode, requiredPoints, nextId, effectId;
	public int spentPoints, manaCost, range;
	public int extra;
	public int[][] effectTable;
	public String[] tooltipLines;
	public int[] tooltipColors;
	public int hitRate;
	// Per class index: {skill id, level at which it is learned}
	public static int[][][] skillTable;

	public Skill()
	{
		this.range = 0;
		this.extra = 0;
	}

	/**
	 * Role ids 1, 2 and 3 map to rows 0, 1 and 2; any other id falls back to row 0.
	 */
	public static final int roleToIndex(final int roleId)
	{
		int index = 0;
		switch (roleId)
		{
			case 1:
			{
				index = 0;
				break;
			}
			case 2:
			{
				index = 1;
				break;
			}
			case 3:
			{
				index = 2;
				break;
			}
		}
		return index;
	}

	/**
	 * One slot per entry in the class's table row, in table order; roleId 3 gives 5 skills. For an
	 * owned chain the role's own copy, not the catalogue template, gets its tooltip built.
	 */
	public static final Skill[] createSkills(final Role role)
	{
		Skill[] array = null;
		final int classIndex = roleToIndex(role.roleId);
		array = new Skill[Skill.skillTable[classIndex].length];
		for (int i = 0; i < array.length; ++i)
		{
			if (role.hasSkillChain(Skill.skillTable[classIndex][i][0]))
			{
				array[i] = role.findSkill(Skill.skillTable[classIndex][i][0]);
			}
			else
			{
				array[i] = ItemManager.findSkill(Skill.skillTable[classIndex][i][0]);
			}
			array[i].buildTooltip(role);
		}
		return array;
	}

	/**
	 * Linear scan of the role's row; returns the learn level for skillId, or 0 when the id is not
	 * listed. Example: roleId 2 with skillId 14 gives 20.
	 */
	private static final int getValueForId(final int roleId, final int skillId)
	{
		final int classIndex = roleToIndex(roleId);
		for (int i = 0; i < Skill.skillTable[classIndex].length; ++i)
		{
			if (skillId == Skill.skillTable[classIndex][i][0])
			{
				return Skill.skillTable[classIndex][i][1];
			}
		}
		return 0;
	}

	/**
	 * Range codes 0 to 2 get a label; any other code yields an empty string, so the range line
	 * prints with no text.
	 */
	public static final String getRangeName(final int n)
	{
		switch (n)
		{
			case 0:
			{
				return "\u5355\u4f53\u3002";
			}
			case 1:
			{
				return "\u53cc\u4f53\u3002";
			}
			case 2:
			{
				return "\u5168\u4f53\u3002";
			}
			default:
			{
				return "";
			}
		}
	}

	/**
	 * Kind codes 1 to 3 get a label; other codes, including 0, yield an empty string.
	 */
	public static final String getTypeName(final int n)
	{
		switch (n)
		{
			case 1:
			{
				return "\u653b\u51fb\u578b\u6280\u80fd\u3002";
			}
			case 2:
			{
				return "\u8f85\u52a9\u578b\u6280\u80fd\u3002";
			}
			case 3:
			{
				return "\u653b\u51fb\u8f85\u52a9\u578b\u6280\u80fd\u3002";
			}
			default:
			{
				return "";
			}
		}
	}

	/**
	 * Levels 1 to 3 have names; level 0 or above 3 yields an empty string.
	 */
	public static final String getLevelName(final int n)
	{
		switch (n)
		{
			case 1:
			{
				return "\u521d\u7ea7";
			}
			case 2:
			{
				return "\u4e2d\u7ea7";
			}
			case 3:
			{
				return "\u9ad8\u7ea7";
			}
			default:
			{
				return "";
			}
		}
	}

	/**
	 * Same field lines as buildTooltip, but with no role-dependent lines or colors, and the base
	 * value is shown even when it is 0.
	 */
	public final String getDescription()
	{
		String s = new StringBuffer().append("\u7b49\u7ea7\uff1a(").append(getLevelName(this.level)).append(")").append("\n").toString();
		s = new StringBuffer().append(s).append("\u7c7b\u578b:").append(getTypeName(this.kind)).append("\n").toString();
		s = new StringBuffer().append(s).append("\u8303\u56f4:").append(getRangeName(this.range)).append("\n").toString();
		s = new StringBuffer().append(s).append("\u6d88\u8017\u7075\u529b:").append(this.manaCost).append("\n").toString();
		s = new StringBuffer().append(s).append("\u57fa\u672c\u6548\u679c\u503c:").append(this.baseValue).append("\n").toString();
		return new StringBuffer().append(s).append(this.description).append("\n").toString();
	}

	/**
	 * Each line appended to sb pushes one color entry, so the colors follow the order of the text
	 * lines.
	 */
	public final void buildTooltip(final Role role)
	{
		final StringBuffer sb = new StringBuffer();
		final Vector vector = new Vector<int[]>();
		// Role known but skill not owned: show the learn level from skillTable, or a fixed line
		// when the table gives 0. A null role takes the else branch, like an owned skill.
		if (role != null && !role.hasSkillChain(this.id))
		{
			final int value;
			if ((value = getValueForId(role.roleId, this.id)) > 0)
			{
				sb.append(new StringBuffer().append("\u83b7\u5f97\u6280\u80fd\uff1a\u5f53\u5347\u7ea7\u5230").append(value).append("\u7ea7\u81ea\u52a8\u83b7\u5f97\uff01")
						.append("\n").toString());
			}
			else
			{
				sb.append("\u83b7\u5f97\u6280\u80fd\uff1a\u6c38\u8fdc\u4e5f\u4e0d\u4f1a\u83b7\u5f97\n");
			}
			vector.addElement(new int[]
					{ 16711680 });
		}
		else
		{
			sb.append(new StringBuffer().append("\u7b49\u7ea7\uff1a(").append(getLevelName(this.level)).append(")").append("\n").toString());
			vector.addElement(new int[]
					{ 16777215 });
			// Upgrade progress needs a role and a level below 3; the spent count comes from the
			// role's own copy found by id, compared with this level's requiredPoints.
			if (role != null && this.level < 3)
			{
				sb.append(new StringBuffer().append("\u5347\u7ea7\u6240\u9700\u6280\u80fd\u70b9:").append(role.findSkill(this.id).spentPoints).append("/").append(this.requiredPoints).append("\n")
						.toString());
				vector.addElement(new int[]
						{ 16777215 });
				// One of two hints, chosen by remaining skill points; both use the same color as
				// the learn-level line.
				if (role.getSkillPoints() > 0)
				{
					sb.append("\u6309\u4e2d\u952e\u52a0\u70b9\uff01\n");
					vector.addElement(new int[]
							{ 16711680 });
				}
				else
				{
					sb.append("\u65e0\u5269\u4f59\u6280\u80fd\u70b9\u4e0d\u80fd\u52a0\u70b9\uff01\n");
					vector.addElement(new int[]
							{ 16711680 });
				}
			}
		}
		sb.append(new StringBuffer().append("\u7c7b\u578b:").append(getTypeName(this.kind)).append("\n").toString());
		vector.addElement(new int[]
				{ 16777215 });
		sb.append(new StringBuffer().append("\u8303\u56f4:").append(getRangeName(this.range)).append("\n").toString());
		vector.addElement(new int[]
				{ 16777215 });
		sb.append(new StringBuffer().append("\u6d88\u8017\u7075\u529b:").append(this.manaCost).append("\n").toString());
		vector.addElement(new int[]
				{ 16777215 });
		// The base value line is dropped when baseValue is 0 or less.
		if (this.baseValue > 0)
		{
			sb.append(new StringBuffer().append("\u57fa\u672c\u6548\u679c\u503c:").append(this.baseValue).append("\n").toString());
			vector.addElement(new int[]
					{ 16777215 });
		}
		sb.append(new StringBuffer().append(this.description).append("\n").toString());
		vector.addElement(new int[]
				{ 16777215 });
		// Next-level preview only for an owned skill below level 3; nextId is resolved through the
		// ItemManager catalogue.
		if (role != null && role.hasSkillChain(this.id) && this.level < 3)
		{
			sb.append("\u4e0b\u4e00\u7ea7\uff1a\n");
			vector.addElement(new int[]
					{ 16711680 });
			final Skill nextSkill = ItemManager.findSkill(this.nextId);
			sb.append(new StringBuffer().append("\u7b49\u7ea7\uff1a(").append(getLevelName(nextSkill.level)).append(")").append("\n").toString());
			vector.addElement(new int[]
					{ 16777215 });
			sb.append(new StringBuffer().append("\u8303\u56f4:").append(getRangeName(nextSkill.range)).append("\n").toString());
			vector.addElement(new int[]
					{ 16777215 });
			sb.append(new StringBuffer().append("\u6d88\u8017\u7075\u529b:").append(nextSkill.manaCost).append("\n").toString());
			vector.addElement(new int[]
					{ 16777215 });
			// The test reads this level's baseValue, while the line prints the next level's value.
			if (this.baseValue > 0)
			{
				sb.append(new StringBuffer().append("\u57fa\u672c\u6548\u679c\u503c:").append(nextSkill.baseValue).append("\n").toString());
				vector.addElement(new int[]
						{ 16777215 });
			}
		}
		// Unwraps the one-element arrays into a plain int array.
		final int[] colors = new int[vector.size()];
		for (int i = 0; i < vector.size(); ++i)
		{
			colors[i] = ((int[]) vector.elementAt(i))[0];
		}
		this.tooltipLines = UiUtil.splitNonEmpty(sb.toString(), "\n");
		this.tooltipColors = colors;
	}

	/**
	 * Level 0 or below gives target mode 0.
	 */
	public final int getTargetMode()
	{
		if (this.level > 0)
		{
			return this.targetMode;
		}
		return 0;
	}

	/**
	 * Returns -1 when baseValue is 0, meaning no damage. Otherwise the result is base plus caster
	 * magic attack, minus target magic defense only for kind 1, raised to at least 1, plus
	 * UiUtil.randomInRange(0, 5). Example: base 30, attack 20, defense 60 and kind 1 give -10,
	 * which is clamped to 1 before the random bonus.
	 */
	public final int calcDamage(final Role caster, final Role target)
	{
		if (this.baseValue == 0)
		{
			System.out.println(new StringBuffer().append("\u57fa\u7840\u6548\u679c\u503c\u4e3a0").append(caster.name).append("\u4e0d\u7b97\u4f24\u5bb3").toString());
			return -1;
		}
		System.out.println(new StringBuffer().append(caster.name).append("\u53d1\u529f").append(caster.getMagicAttack()).append(target.name).append("\u6cd5\u9632").append(target.getMagicDefense())
				.toString());
		int damage = this.baseValue + caster.getMagicAttack();
		if (this.kind == 1)
		{
			damage -= target.getMagicDefense();
		}
		if (damage <= 0)
		{
			damage = 1;
		}
		return damage + UiUtil.randomInRange(0, 5);
	}

	/**
	 * New Skill with the given spentPoints and this level's data; effectTable is the same array
	 * object, and tooltipLines and tooltipColors stay null until buildTooltip runs on the copy.
	 */
	public final Skill copyAt(final int points)
	{
		final Skill skill;
		(skill = new Skill()).id = this.id;
		skill.name = this.name;
		skill.type = this.type;
		skill.spentPoints = points;
		skill.extra = this.extra;
		skill.kind = this.kind;
		skill.price = this.price;
		skill.effectTable = this.effectTable;
		skill.level = this.level;
		skill.manaCost = this.manaCost;
		skill.baseValue = this.baseValue;
		skill.requiredPoints = this.requiredPoints;
		skill.range = this.range;
		skill.targetMode = this.targetMode;
		skill.nextId = this.nextId;
		skill.effectId = this.effectId;
		skill.range = this.range;
		skill.description = this.description;
		skill.hitRate = this.hitRate;
		return skill;
	}

	public final Item getSubItem(int n)
	{
		return null;
	}

	public final String getName()
	{
		return this.name;
	}

	/**
	 * Three rows for class indexes 0 to 2, holding 6, 6 and 5 skills, with learn levels rising
	 * within each row.
	 */
	static
	{
		Skill.skillTable = new int[][][]
				{
						{
								{ 1, 1 },
								{ 2, 10 },
								{ 17, 20 },
								{ 3, 30 },
								{ 5, 40 },
								{ 4, 50 }
						},
						{
								{ 11, 1 },
								{ 16, 10 },
								{ 14, 20 },
								{ 12, 25 },
								{ 13, 30 },
								{ 15, 35 }
						},
						{
								{ 6, 1 },
								{ 7, 10 },
								{ 8, 20 },
								{ 10, 30 },
								{ 9, 45 }
						}
				};
	}

}
