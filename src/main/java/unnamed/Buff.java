/*
 * Holds one timed battle effect on a Fighter, whose kind is chosen by the inherited priority
 * field (the buff id). A template buff is cloned through copyWith with a new duration and amount.
 * The rows of buff.txt fill id=priority, name=label, kind=flags (2 = debuff), rank=alignment,
 * value=visualId, amount, param=linkedBuffId, subLevel=iconIndex, stackable=percentBased,
 * timing=extraValue (0 turn start, 1 on hit, 6 on add) and duration. applyOnce performs
 * instant effects such as hits, damage over time or action-state changes, then attaches a visual.
 * spawnFollowUp adds more buffs built from templates looked up by linkedBuffId. applyStatChange edits
 * the fighter's battle bonuses (attack, defence) and the added max HP/MP directly; the defend
 * command raises kind 33 by the attack and 42 by the defence. The applied flag and the sprite
 * field keep the one-time work from repeating on later calls.
 */
package unnamed;

public final class Buff extends Label
  implements SelectListener
{
  public int amount;
  public int extraValue;
  public int duration;
  public int slot;
  public int visualId;
  public boolean percentBased;
  public boolean enabled;
  public int iconIndex;
  public int linkedBuffId;
  public boolean applied;
  public Actor2 sprite;

  @Override
  public final void onSelect(int id)
  {
  }

  /**
   * Builds a fresh Buff that carries this template's kind, flags, visual, alignment, percent mode,
   * extra value, level and skill id, with the given duration (-1 lasts until removed) and amount.
   * The slot, enabled, applied and sprite fields keep their defaults, so the copy applies anew.
   */
  public final Buff copyWith(int duration, int amount)
  {
    Buff b;
    (b = new Buff()).duration = duration;
    b.priority = this.priority;
    b.flags = this.flags;
    b.visualId = this.visualId;
    b.amount = amount;
    b.alignment = this.alignment;
    b.percentBased = this.percentBased;
    b.extraValue = this.extraValue;
    b.iconIndex = this.iconIndex;
    b.linkedBuffId = this.linkedBuffId;
    return b;
  }

  public final void applyOnce(Fighter bUnit)
  {
    int actualAmount;
    // The applied flag guards the whole switch and the visual attachment, so repeated calls act
    // only the first time.
    if (!applied) {
      switch (priority) {
      case 1:
      case 46:
        bUnit.actionState[1] = -1;
        break;
      case 3:
        actualAmount = amount;
        if (percentBased) {
          // In percent mode the amount is a percentage of the fighter's attack. For example,
          // attack 80 and amount 25 give 80*25/100 = 20, and integer division truncates.
          actualAmount = bUnit.stats.getAttack() * amount / 100; }
        bUnit.changeHpShown(actualAmount);
        break;
      case 4:
        actualAmount = amount;
        if (percentBased) {
          actualAmount = bUnit.stats.getDefense() * amount / 100; }
        bUnit.changeMpShown(actualAmount);
        break;
      case 5:
      case 36:
        // Kinds 5 and 36 pass the negated amount to changeHpShown.
        bUnit.changeHpShown(-amount);
        break;
      case 14:
      case 34:
        if (((bUnit.actionState[1] != -1) && (bUnit.actionState[1] != 3)) && 
          (bUnit.actionState[1] != 3))
        {
          if (bUnit.canAct)
            bUnit.actionState[1] = -1;
          else {
            bUnit.actionState[1] = 0; } }
        break;
      case 40:
        bUnit.changeHpShown(amount);
        break;
      }
      attachVisual(bUnit);

      applied = true;
    }
  }

  /**
   * Kinds 26 to 29 and 39 add a buff whose amount is minus half of one stat; strength 30 gives
   * -30*50/100 = -15. Kinds 2 and 20 first roll UiUtil.chance with amount. Any kind not listed
   * adds nothing.
   */
  public final void spawnFollowUp(Fighter bUnit)
  {
    switch (priority) {
    case 2:
      if (UiUtil.chance(amount))
        bUnit.addBuff(Battle.findTemplate(linkedBuffId).copyWith(1, 0));
      return;
    case 19:
      bUnit.addBuff(Battle.findTemplate(linkedBuffId).copyWith(3, 500));
      return;
    case 20:
      if (UiUtil.chance(amount))
        bUnit.addBuff(Battle.findTemplate(14).copyWith(2, 0));
      return;
    case 26:
      bUnit.addBuff(Battle.findTemplate(linkedBuffId).copyWith(3, -bUnit.stats.getStrength() * 50 / 100));

      return;
    case 27:
      bUnit.addBuff(Battle.findTemplate(linkedBuffId).copyWith(3, -bUnit.stats.getMagicPower() * 50 / 100));

      return;
    case 28:
      bUnit.addBuff(Battle.findTemplate(linkedBuffId).copyWith(3, -bUnit.stats.getAgility() * 50 / 100));

      return;
    case 29:
      bUnit.addBuff(Battle.findTemplate(linkedBuffId).copyWith(3, -bUnit.stats.getConstitution() * 50 / 100));

      return;
    case 39:
      bUnit.addBuff(Battle.findTemplate(linkedBuffId).copyWith(1, -bUnit.stats.getEndurance() * 50 / 100));

      return;
    }
  }

  public final void applyStatChange(Fighter bUnit)
  {
    // Duration 0 (set on removal) negates the amount field itself, so the change is taken back.
    // A removed amount of 10 becomes -10, and case 9 then lowers mp by 10.
    if (duration == 0) {
      amount = (-amount);
    }
    switch (priority) {
    case 9:
      bUnit.stats.applyStatChange(2, 4, amount);
      return;
    case 16:
      bUnit.stats.applyStatChange(1, 4, amount);
      return;
    case 10:
      // Kind 10 changes both the attack and the defence bonus by the same amount. In percent mode
      // each is scaled by its own current value.
      if (percentBased) {
        bUnit.stats.attackBonus += bUnit.stats.getAttack() * amount / 100;
      }
      else {
        bUnit.stats.attackBonus += amount;
      }
      if (percentBased) {
        bUnit.stats.defenseBonus += bUnit.stats.getDefense() * amount / 100;
      }
      else
        bUnit.stats.defenseBonus += amount;
      return;
    case 17:
      bUnit.stats.attackBonus += amount;
      return;
    case 33:
      bUnit.stats.attackBonus += amount;
      return;
    case 23:
      bUnit.stats.attackBonus -= amount;
      return;
    case 24:
      bUnit.stats.applyStatChange(2, 4, -amount);
      return;
    case 25:
      bUnit.stats.attackBonus -= amount;
      return;
    case 42:
      bUnit.stats.defenseBonus += amount;
      return;
    case 29:
      bUnit.stats.applyStatChange(1, 4, -amount);
    }
  }

  public final void attachVisual(Fighter bUnit)
  {
    // A sprite is made only for a positive visualId and only when none exists yet. It gets one
    // step (sequence 0, mode 2, direction 0), so Actor2 plays it forward once and then deactivates
    // it. It is added to the battle's actor list for drawing.
    if ((visualId > 0) && (sprite == null)) {
      SpecialData sd = Battle.getSpecialData(visualId);
      sprite = sd.createActor(flags);
      sd.placeActor(sprite, bUnit);
      sprite.addStep(0, 2, 0);
      bUnit.battle.spriteLayer.add(sprite);
    }
  }
}
