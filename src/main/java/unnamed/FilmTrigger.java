/*
 * Holds the conditions under which a film event fires: scene, quest ids, a trigger rectangle,
 * level, required goods and an NPC. load reads them from a per-film text resource through
 * ConfigReader, and the film number passed in becomes filmId.
 */
package unnamed;

public final class FilmTrigger{
	public int scriptId;//剧本的id
	public int missionId;
	public int completeId;
	public int sceneId;
	public int [] rect; 
	public int level;  //该条件所需的等级
	public int filmId; //接触点的id号
	public int[] goods; //触发该事件所需的物品
	public int buyGame;
	public int npcId = -1;
	public FilmTrigger(int type,int scriptID,int specificID,int senceID,int missionID
		,int taskID,int[] paramRect, int level,int filmID,int [] goods
		,int game,int npc)
	{
		this.scriptId = scriptID;
		this.missionId = missionID;
		completeId = taskID;
		sceneId = senceID;
		rect = paramRect;
		this.level = level;
		this.filmId = filmID;
		this.goods = goods;
		buyGame = game;
		npcId = npc;
	}

	/**
	 * Builds the resource path by appending the number, so film 12 reads /res/film/film12.txt;
	 * each key is read by name and handed to the constructor in order.
	 */
	static public final FilmTrigger load(int filmID){
		ConfigReader tr = ConfigReader.open(new StringBuffer("/res/film/film").append(filmID).append(".txt").toString());
		return new FilmTrigger( tr.getInt("type"), tr.getInt("scriptID")
		, tr.getInt("specificID"), tr.getInt("senceID"),tr.getInt("getMissionID")
		, tr.getInt("completeID"),tr.getArray("rect"),tr.getInt("level")
		,filmID,tr.getArray("goods"),tr.getInt("buyGame") , tr.getInt("npc"));
	}
}
