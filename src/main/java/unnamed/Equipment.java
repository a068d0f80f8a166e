/*
 * Builds equipment instances from template entries fetched with ItemManager.findItem(1, id), and
 * turns their stats into tooltip text. upgrade is the main path: it copies identity fields from
 * the template, adds the bonus helpers through applyBonuses, scales each stat by ten percent per
 * quality level, then calls buildTooltip to fill tooltipLines and a matching attributeColors
 * array. createById builds a lighter instance, and copy re-runs upgrade on the template with this
 * instance's settings. The static effectNames and effectColors tables are shared by the naming,
 * coloring and tooltip steps.
 */
package unnamed;

import java.util.Vector;

/**
 * Equipment item with stat bonuses, quality scaling and enchantment.
 */
public final class Equipment extends Item
{
	public int physicalAttack;
	public int physicalDefense;
	public int bloodBonus;
	public int magicPower;
	public int dodge;
	public int critical;
	public int extraStat;
	public int speed;
	public int magicDefense;
	public int magicAttack;
	
	//装备槽位
	public int position=0;
	//镶宝石数量
	public int sockets=0;
	//品质
	public int quality=0;
	//附魔效果  -1无效果
	public int effectIndex=-1;
	public String effectText=null;
	//需要等级：
	public int requiredLevel=0;
	
	//附魔效果的字节副本  -1代表无附魔
	public byte effectByte=-1;
	
	public int roleLimit=0;
	public int durability;
	/**
	 * Holds one color per entry of tooltipLines, in the same order; buildTooltip fills both
	 * together.
	 */
	public int[] attributeColors=null;
	public String[] tooltipLines=null;
	/**
	 * Indexed by quality>>2, so quality 0 to 15 maps onto the four entries.
	 */
	private static final int[] effectColors=new int[] {
		0xffffff,0x20c820,0xb7ee,0xff6600};
	/**
	 * Indexed by effectIndex, so valid effect ids are 0 to 3, with -1 meaning no effect.
	 */
	private static final String[] effectNames=new String[] {
		"魔","和","狂","金"};
	static {
		String[] s= {"附带吸血效果","附带回蓝效果",
				"附带反弹效果","附带定身效果",
				"附加暴击效果","附加闪避效果"};
	}
	public Equipment() {
		kind=1;
		count=0;
}
	/**
	 * Returns a newly allocated table for effects 0 to 3 and null for any other value, so callers
	 * must check for null.
	 */
	public static final int[][] getEffectTable(int effect){
		switch (effect) {
			case 0:
				return new int[][] {{4,30},{17,10},{39,60}};
			case 1:
				return new int[][] {{3,30},{45,30},{20,60}};
			case 2:
				return new int[][] {{12,50},{17,20},{2,60}};
			case 3:
				return new int[][] {{10,50},{13,70}};
			default:return null;
		}

	}
	private final String describeEffect(int effectId,int quality){
		// Only -1 leaves the plain name; any other id must index effectNames, and its entry is put
		// in parentheses before the name.
		if (effectId==-1) {
			return name;
		}else{
			return "("+effectNames[effectId]+")"+name;
	}	
}	
	public static final Equipment createById(int id,int position,int effectId,int quality,int slots){
	
		Equipment equipment=new Equipment();
		Equipment template;
		// A missing template prints a message and yields null; otherwise the result gets only
		// identity, slot, effect and quality fields, with stats, colors and tooltip left at their
		// defaults.
		if ((template=(Equipment) ItemManager.findItem(1, id))==null) {
			System.out.println("Not such id of equipment!!!!!!"+" id="+id);
			return null;
		}
		equipment.id=id;
		equipment.type=template.type;
		equipment.position=position;
		equipment.effectIndex=effectId;
		equipment.quality=quality;		
		equipment.sockets=slots;
		// The effect prefix is built from the template because the new instance has no name until
		// the next line.
		equipment.effectText=template.describeEffect(effectId, quality);
		equipment.name=template.name;
		return equipment;
	}
	
	/**
	 * Writes this template's base stats plus the bonus helpers into target; upgrade must call it
	 * before the quality scaling, which reads the values stored here.
	 */
	private final void applyBonuses(Equipment target){
		target.physicalAttack=physicalAttack + getAttackBonus(target);
		target.physicalDefense=this.physicalDefense + getDefenseBonus(target);
		target.bloodBonus=this.bloodBonus + getBloodBonus(target);
		target.magicPower=this.magicPower + getMagicPowerBonus(target);
		target.dodge=this.dodge + getDodgeBonus(target);
		target.critical=this.critical + getCriticalBonus(target);
		target.speed=this.speed + getSpeedBonus(target);
		target.magicDefense=this.magicDefense;
		target.magicAttack=this.magicAttack;
	}
	
	public final Equipment upgrade(int position,int effectId,int quality,int sockets){
		Equipment target;
		(target=new Equipment()).id=this.id;
		target.position=position;
		// Quality 6 gives 6>>2 = 1, the second color; quality must stay below 16 to index
		// effectColors.
		target.textColor=effectColors[quality>>2];
		target.quality=quality;
		target.effectText=this.describeEffect(effectId,quality);
		target.name=this.name;
		target.requiredLevel=this.requiredLevel;		
		target.durability=this.durability;
		target.sockets=sockets;
		target.description=this.description;
		target.roleLimit=this.roleLimit;
		target.price=this.price;
		target.iconId=this.iconId;
		target.type=this.type;
		// The byte cast keeps -1 as -1 and ids 0 to 3 unchanged; effectByte later copies the same
		// value.
		target.effectIndex=(byte)effectId;
		this.applyBonuses(target);
		//每级品质提升10%属性
		target.physicalAttack += target.physicalAttack*target.quality*10/100;
		target.physicalDefense += target.physicalDefense*target.quality*10/100;
		target.bloodBonus += target.bloodBonus*target.quality*10/100;
		target.magicPower += target.magicPower*target.quality*10/100;
		target.dodge += target.dodge*target.quality*10/100;
		target.critical += target.critical*target.quality*10/100;
		target.extraStat += target.extraStat*target.quality*10/100;
		target.speed+=target.speed*target.quality*10/100;
		target.magicDefense += target.magicDefense*target.quality*10/100;
		target.magicAttack += target.magicAttack*target.quality*10/100;
		target.effectByte=(byte)target.effectIndex;
		// Runs last so the tooltip shows the scaled stats.
		buildTooltip(target);
		return target;
	}
	
	private static final int getBloodBonus(Equipment equipment){return 0;}
	private static final int getMagicPowerBonus(Equipment equipment){return 0;}
	private static final int getDodgeBonus(Equipment equipment){return 0;}
	private static final int getCriticalBonus(Equipment equipment){return 0;}
	private static final int getAttackBonus(Equipment equipment){return 0;}
	private static final int getDefenseBonus(Equipment equipment){return 0;}
	private static final int getSpeedBonus(Equipment equipment){return 0;}
	
	private static final void buildTooltip(Equipment equipment){
		StringBuffer sb=new StringBuffer();
		Vector vector=new Vector();
		// Each appended line adds exactly one color to the vector, keeping line i and color i
		// paired; stats of zero or below add neither.
		if (equipment.requiredLevel>0) {
			vector.addElement(new int[] {UiUtil.colorWhite});
			sb.append("需要等级"+equipment.requiredLevel+"\n");
		}
		if (equipment.bloodBonus>0) {
			sb.append("血+"+equipment.bloodBonus+"\n");
			vector.addElement(new int[] {14285489});
		}
		if (equipment.magicPower>0) {
			sb.append("法力+"+equipment.magicPower+"\n");
			vector.addElement(new int[] {14285489});
		}
		if (equipment.physicalAttack>0) {
			sb.append("物攻+"+equipment.physicalAttack+"\n");
			vector.addElement(new int[] {14285489});
		}
		if (equipment.magicAttack>0) {
			sb.append("法攻+"+equipment.magicAttack+"\n");
			vector.addElement(new int[] {14285489});
		}
		if (equipment.physicalDefense>0) {
			sb.append("物防+"+equipment.physicalDefense+"\n");
			vector.addElement(new int[] {14285489});
		}
		if (equipment.magicDefense>0) {
			sb.append("法防+"+equipment.magicDefense+"\n");
			vector.addElement(new int[] {14285489});
		}
		if (equipment.critical>0) {
			sb.append("暴击+"+equipment.critical+"\n");
			vector.addElement(new int[] {14285489});
		}
		if (equipment.dodge>0) {
			sb.append("闪避+"+equipment.dodge+"\n");
			vector.addElement(new int[] {14285489});
		}
		if (equipment.speed>0) {
			sb.append("速度+"+equipment.speed+"\n");
			vector.addElement(new int[] {14285489});
	}
		if (equipment.effectIndex>=0) {
			sb.append("附魔:"+effectNames[equipment.effectIndex]+"\n");
			vector.addElement(new int[] {11760092});
	}
		sb.append(equipment.description+"\n");
		vector.addElement(new int[] {13421772});
		// Flattens the one-element arrays into a plain int array of the same length and order.
		int[] colorarr=new int[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			colorarr[i]=((int[]) vector.elementAt(i))[0];
		
		}
		equipment.tooltipLines=UiUtil.splitNonEmpty(sb.toString(), "\n");
		equipment.attributeColors=colorarr;

			
	}
	
	public final String getName(){
		// Prefers the effect-prefixed text built by describeEffect and falls back to the plain
		// name when none was set.
		if (effectText==null) {
			return name;
		}else{
			return effectText;	
	}}
	
	// whether the shop offers it
	public final boolean isAvailable(){
		// True only for category 0 through 3 inclusive.
		return category>=0 && category<=3;
	}
	
	public final Item copy(int count){
		// Rebuilds from the template's stats instead of this instance's, keeping only position,
		// effect, quality and sockets; a template that cannot be found makes the upgrade call
		// throw NullPointerException.
		return ((Equipment) ItemManager.findItem(1, id)).upgrade(position,effectIndex,quality,sockets);
	}
}
