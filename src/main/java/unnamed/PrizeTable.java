/*
 * Loads prize rows from /res/data/prize.bin at construction and answers queries by prize id. Each
 * row's first string is the id, and every later string is an &-separated list of ints whose first
 * value is the entry type. Type 0 is money credited through addPoints, 1 is experience, 2 is a
 * stock item and 3 is an upgraded equipment. grantPrize applies entries to an ItemManager and
 * party and/or returns display lines, while describePrize only returns lines. Prize id 0 means no
 * prize in every method.
 */
package unnamed;

import java.util.Vector;

public final class PrizeTable
{
  private String[][] rows;

  public PrizeTable()
  {
    ConfigReader cf = ConfigReader.open("/res/data/prize.bin");
    // Rows are read under keys "0" to count-1. These keys are only load positions; the prize id is
    // each row's first element.
    this.rows = new String[cf.getInt("count")][];
    for (int i = 0; i < this.rows.length; i++)
      this.rows[i] = cf.getRow(new StringBuffer().append("").append(i).toString());
  }

  /**
   * Runs a linear search that compares each row's first string with the decimal form of the id. It
   * returns null for id 0 or when nothing matches.
   */
  private final String[] findRow(int prizeId)
  {
    if (prizeId == 0) {
      return null;
    }
    for (int i = 0; i < this.rows.length; i++) {
      if (this.rows[i][0].equals(new StringBuffer().append("").append(prizeId).toString())) {
        return this.rows[i];
      }
    }
    return null;
  }

  public final Item[] getItems(int prizeId)
  {
    if (prizeId == 0) {
      return null;
    }
    String[] p;
    if ((p = findRow(prizeId)) != null) {
      // Works in two passes. The first counts only type 2 and 3 entries so the array is sized
      // exactly; a row with money, experience and one item gives length 1. A row with none of
      // these returns null rather than an empty array.
      int count = 0;
      for (int i = 1; i < p.length; i++) {
        int type;
        if (((type = UiUtil.splitToInts(p[i], "&")[0]) == 3) || (type == 2)) {
          count++;
        }
      }
      if (count == 0) {
        return null;
      }
      Item[] items = new Item[count];
      int index = 0;
      for (int i = 1; i < p.length; i++) {
        int[] s;
        switch ((s = UiUtil.splitToInts(p[i], "&"))[0]) {
        case 2:
          // The type 2 layout is type&id&category&count. findItem takes the category first, as the
          // literal 1 does for equipment below, and copy receives the count.
          items[index] = ItemManager.findItem(s[2], s[1]).copy(s[3]);
          index++;

          break;
        case 3:
          Equipment e;
          (e = ((Equipment)ItemManager.findItem(1, s[1])).upgrade(s[2], s[3], s[4], s[5])).count = s[6];
          items[index] = e;
          index++;

          break;
        }
      }
      return items;
    }

    return null;
  }

  public final int getGold(int prizeId)
  {
    if (prizeId == 0) {
      return 0;
    }
    String[] p = findRow(prizeId);
    // Returns the amount of the first type 0 entry; any later type 0 entries in the same row are
    // ignored.
    for (int i = 1; i < p.length; i++) {
      int[] s;
      switch ((s = UiUtil.splitToInts(p[i], "&"))[0]) {
      case 0:
        return s[1];
      }
    }
    return 0;
  }

  public final int getExp(int prizeId)
  {
    if (prizeId == 0) {
      return 0;
    }
    String[] p = findRow(prizeId);
    for (int i = 1; i < p.length; i++) {
      int[] s;
      switch ((s = UiUtil.splitToInts(p[i], "&"))[0]) {
      case 1:
        return s[1];
      }
    }
    return 0;
  }

  // mode 0 applies the prize and describes it, 1 only applies it, 2 only describes it
  public final String[] grantPrize(int prizeId, ItemManager prizeManager, PageHistory party, int mode)
  {
    // Entries are handled in row order and their messages appended in that order, so level-up
    // lines follow the experience line that caused them.
    if (prizeId == 0) {
      return null;
    }
    String[] p;
    if ((p = findRow(prizeId)) != null) {
      Vector strings = new Vector();
      for (int i = 1; i < p.length; i++) {
        int[] s;
        switch ((s = UiUtil.splitToInts(p[i], "&"))[0]) {
        case 0:
          if ((mode == 0) || (mode == 1)) {
            prizeManager.addPoints(s[1]);
          }
          if ((mode == 0) || (mode == 2)) {
            strings.addElement(new StringBuffer().append("获得金钱：").append(s[1]).toString());
          }

          break;
        case 1:
          // Experience is split evenly across open party members by integer division. For example,
          // 100 over 3 gives 33 each and the remainder is dropped, so getMemberCount must be
          // nonzero.
          int exp = s[1] / party.getMemberCount();

          if ((mode == 0) || (mode == 2)) {
            strings.addElement(new StringBuffer().append("获得经验：").append(exp).append("(人均分配)").toString());
          }
          if ((mode == 0) || (mode == 1)) {
            for (int j = 0; j < party.getMemberCount(); j++)
              if (party.findRole(party.memberIds[j]).addExp(exp)) {
                strings.addElement(new StringBuffer().append(party.findRole(party.memberIds[j]).name).append("升级到").append(party.findRole(party.memberIds[j]).getLevel()).toString());

                if ((party.findRole(party.memberIds[j]).messageLog != null) && 
                  (!party.findRole(party.memberIds[j]).messageLog.equals("")))
                {
                  strings.addElement(party.findRole(party.memberIds[j]).messageLog);
                }

                party.findRole(party.memberIds[j]).messageLog = "";
              }

          }

          break;
        case 2:
          if ((mode == 0) || (mode == 1)) {
            prizeManager.addItemByKind(s[1], s[2], s[3]);
          }
          if ((mode == 0) || (mode == 2)) {
            Item item = ItemManager.findItem(s[2], s[1]);
            strings.addElement(new StringBuffer().append("获得").append(item.name).append(" X").append(s[3]).toString());
          }

          break;
        case 3:
          if ((mode == 0) || (mode == 1)) {
            // For type 3, addEquipment is called once per unit of the count s[6], with the id and the
            // four upgrade values each time.
            for (int j = 0; j < s[6]; j++) {
              prizeManager.addEquipment(s[1], s[2], s[3], s[4], s[5]);
            }
          }
          if ((mode == 0) || (mode == 2)) {
            String name = ((Equipment)ItemManager.findItem(1, s[1])).upgrade(s[2], s[3], s[4], s[5]).getName();

            strings.addElement(new StringBuffer().append("获得").append(name).append(" X").append(s[6]).toString());
          }

          break;
        }
      }
      // An empty message list yields null, so mode 1 returns null unless a level-up occurred.
      if (strings.size() > 0) {
        String[] result = new String[strings.size()];
        for (int i = 0; i < result.length; i++)
          result[i] = ((String)strings.elementAt(i));
        return result;
      }
    }

    return null;
  }

  /**
   * Lists a prize's contents without touching any manager or party, using shorter labels than
   * grantPrize. It returns null for id 0, for unknown ids and for rows with no recognised entries.
   */
  public final String[] describePrize(int prizeId)
  {
    if (prizeId == 0) {
      return null;
    }
    String[] p;
    if ((p = findRow(prizeId)) != null) {
      Vector strings = new Vector();
      for (int i = 1; i < p.length; i++) {
        int[] s;
        switch ((s = UiUtil.splitToInts(p[i], "&"))[0]) {
        case 0:
          strings.addElement(new StringBuffer().append("金钱：").append(s[1]).toString());
          break;
        case 1:
          strings.addElement(new StringBuffer().append("经验：").append(s[1]).toString());

          break;
        case 2:
          Item item = ItemManager.findItem(s[2], s[1]);
          strings.addElement(new StringBuffer().append(item.name).append("X").append(s[3]).toString());

          break;
        case 3:
          String name = ((Equipment)ItemManager.findItem(1, s[1])).upgrade(s[2], s[3], s[4], s[5]).getName();

          strings.addElement(new StringBuffer().append(name).append("X").append(s[6]).toString());
        }

      }

      if (strings.size() > 0) {
        String[] result = new String[strings.size()];
        strings.copyInto(result);
        return result;
      }
    }
    return null;
  }
}
