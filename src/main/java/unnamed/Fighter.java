/*
 * Runs one combatant in a turn-based battle by tying a Role's numbers to a sprite, a table of
 * named animation scripts and a list of buffs. Battle code calls advanceStep over and over, and
 * turnStep moves through turn-start buff effects, an optional scripted plan run by a ScriptPlayer,
 * a death check, and then a dispatch on actionState[1] that starts a plain attack, a skill or an
 * item use. Each start method puts mainAnim on the battle's sprite layer and sets phase. render
 * checks phase on every frame to finish transitions, and onSelect receives numbered callbacks that
 * resolve hits, buffs and the walk back home. Buffs sit in a Vector that is created on first use,
 * and the priority field serves as each buff's id when merging, finding and removing.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Fighter
implements SelectListener, Attackable, SpriteHost {
    /**
     * Role record that is read and changed for HP, MP, attack, defence, dodge, crit, skills and
     * equipment set pieces.
     */
    public Role stats;
    /**
     * Home position that attacks return to (onSelect codes 5, 8 and 11); setPosition writes it.
     */
    public int posX;
    public int posY;
    /**
     * Maps script names to int[][] rows that go unchanged to Actor2.setScript; each public
     * constructor adds its own "toAct" row.
     */
    private Hashtable actionTable;
    public Battle battle;
    public AnimatedSprite2 sprite;
    public boolean active;
    /**
     * Position of this fighter in the side lists: startMove stores a replacement's slotIndex as a
     * target index, and setEffects keeps only rows whose element 2 equals it.
     */
    public int slotIndex;
    /**
     * Set to 1 by the role-id constructor and to 2 by the other two; passed as the side argument
     * to target lookups, and it flips the offset in getHitboxRight.
     */
    public byte heroType;
    public int rank;
    public int[] slots;
    /**
     * When set, prepareSkill marks the navigator fighter at actionState[0] as targeted before it
     * picks targets.
     */
    public boolean targetsFallen;
    public boolean targeted;
    /**
     * State table that the ScriptPlayer runs at turnStep 1; it is stored together with ready by
     * setPlan and dropped on death.
     */
    private StateTable plan;
    public ScriptPlayer turn;
    /**
     * While true, handleTurnInput sends keys to the running ScriptPlayer instead of reporting them
     * unhandled.
     */
    public boolean inTurn;
    /**
     * Chooses whether turnStep 0 moves on to the scripted step 1 or jumps straight to step 2;
     * cleared once the plan starts or the fighter dies.
     */
    public boolean ready;
    /**
     * Set by onSelect(8) when the plain-attack actor is sent home; render in phase 3 waits for it
     * before ending the attack.
     */
    private boolean awaitingAnimEnd;
    /**
     * Set to 1 when a target at full HP drops to zero or below from a single hit; render in phase
     * 4 spawns one battle effect and clears it.
     */
    public int oneHitKill;
    private Actor2 attackAnim;
    private Actor2 effectAnim;
    private Actor2 secondaryAnim;
    /**
     * One shared ring sprite for the whole class, so playAttackEffect moves the same instance
     * every time it is used.
     */
    private static AnimatedSprite2[] defaultSprites;
    public boolean canAct = false;
    public Vector buffs;
    public int turnStep;
    /**
     * Index of the next turn-start buff to resolve at turnStep 0; it resets to 0 once all of them
     * are done.
     */
    public int stepIndex;
    /**
     * Item held for this fighter; die gives it back to the player's inventory, and a kind-3 skill
     * resolving clears it.
     */
    public Item reservedItem;
    /**
     * True from the shared constructor; when false, startTrick walks to a target through
     * startMovePath instead of casting on the spot.
     */
    public boolean castInPlace;
    /**
     * isMoving, movePending and moveFinished form the handshake for a skill that walks: render
     * ends phase 1 only after onSelect(1) sets movePending and onSelect(11) sets moveFinished.
     */
    public boolean isMoving;
    public boolean movePending;
    public boolean moveFinished;
    /**
     * Actor wrapping this.sprite for the current action; start methods create it when absent, and
     * ending an action takes it off the layer and nulls it.
     */
    private Actor2 mainAnim;
    private Fighter target;
    /**
     * Damage of the last hit after any crit, or 0 on a miss or block; drain and reflect
     * percentages are taken from it.
     */
    private int lastDamage;
    private Fighter[] targets;
    private Skill skill;
    /**
     * Private copies of the effect rows meant for this slot, filled by setEffects.
     */
    public Vector queuedEffects;
    /**
     * Four ints: [0] target index, [1] action (-1 none, 0 attack, 1 trickact skill, 2 shi skill, 3
     * item), [2] skill id, [3] a percentage that kind-3 skills apply to max HP or MP, which
     * setTarget sets to 1 when it is 0.
     */
    public int[] actionState;
    /**
     * Render and turn mode: 0 and 14 idle (14 at low HP), 1 skill or item in progress, 3 plain
     * attack, 4 dead, 5 the "bact" reaction started by startDefend.
     */
    public int phase;

    static {
        // Loads the ring sprite and image once, when the class loads, for playAttackEffect.
        defaultSprites = new AnimatedSprite2[]{new AnimatedSprite2("/res/fight/skill/quan.sprite", UiUtil.loadImage("/res/fight/skill/quan.png"))};
    }

    /**
     * Shared setup for every constructor: it registers the scripts common to all fighters and
     * starts actionState at zero, which means a plain attack on index 0 until setState changes it.
     */
    private Fighter(Battle battle) {
        this.slots = new int[3];
        this.castInPlace = true;
        this.battle = battle;
        this.actionTable = new Hashtable();
        int[][] script = new int[][]{{2, 2, 0}, {3, -1, 0}, {2, 2, 1}};
        this.actionTable.put("trickact", script);
        script = new int[][]{{1, 1, 0}, {1, 1, 1}};
        this.actionTable.put("shi", script);
        script = new int[][]{{7, 1, 0}};
        this.actionTable.put("acta", script);
        script = new int[][]{{4, 2, 0}};
        this.actionTable.put("bact", script);
        script = new int[][]{{6, 1, 0}};
        this.actionTable.put("death", script);
        script = new int[][]{{0, 1, 0}, {0, 1, 1}};
        this.actionTable.put("eatmed", script);
        script = new int[][]{{0, 1, 0}};
        this.actionTable.put("backAct", script);
        this.actionState = new int[]{0, 0, 0, 0};
    }

    /**
     * Builds a side-1 fighter whose sprite and image paths both come from the same role id; its
     * "toAct" row differs from the one the other constructors use.
     */
    public Fighter(Battle battle, int roleId) {
        this(battle);
        this.heroType = 1;
        this.sprite = new AnimatedSprite2(new StringBuffer().append("/res/fight/hero/").append(roleId).append(".sprite").toString(), UiUtil.loadImage(new StringBuffer().append("/res/fight/hero/").append(roleId).append(".png").toString()));
        this.actionTable.put("toAct", new int[][]{{9, 1, 0}});
        this.sprite.showShadow = true;
    }

    /**
     * Builds a side-2 fighter from separate sprite and image names; the sprite's name joins the
     * two, and side=true sets orientation 2 on every frame.
     */
    public Fighter(Battle battle, String spriteName, String imageName, boolean side) {
        this(battle);
        this.heroType = 2;
        this.sprite = new AnimatedSprite2(new StringBuffer().append("/res/fight/hero/").append(spriteName).append(".sprite").toString(), UiUtil.loadImage(new StringBuffer().append("/res/fight/hero/").append(imageName).append(".png").toString()));
        this.sprite.name = new StringBuffer().append(spriteName).append(imageName).toString();
        if (side) {
            this.sprite.setOrientationAll(2);
        }
        this.actionTable.put("toAct", new int[][]{{0, 1, 0}});
        this.sprite.showShadow = true;
    }

    /**
     * Builds a side-2 fighter from an already loaded sprite, keeps that sprite's name, and applies
     * the same orientation and "toAct" setup as the name-based constructor.
     */
    public Fighter(Battle battle, AnimatedSprite2 source, boolean side) {
        this(battle);
        this.heroType = 2;
        this.sprite = new AnimatedSprite2(source);
        this.sprite.name = source.name;
        if (side) {
            this.sprite.setOrientationAll(2);
        }
        this.actionTable.put("toAct", new int[][]{{0, 1, 0}});
        this.sprite.showShadow = true;
    }

    /**
     * Adds one buff for each equipment set piece, where piece[0] picks the template and piece[1]
     * is the amount. Duration -1 makes the buff permanent, because tickBuffs never counts -1 down.
     * Repeat calls, as cancelAction makes, merge by priority inside addBuff: non-percent amounts
     * keep the larger value, while percent-based amounts add up.
     */
    public final void applyStats() {
        if (this.stats.equipSetPieces != null) {
            int i = 0;
            while (i < this.stats.equipSetPieces.size()) {
                int[] piece = (int[])this.stats.equipSetPieces.elementAt(i);
                Buff template = Battle.findTemplate(piece[0]);
                Buff buff = template.copyWith(-1, piece[1]);
                buff.enabled = true;
                this.addBuff(buff);
                ++i;
            }
        }
    }

    public final void setPlan(StateTable plan) {
        this.ready = true;
        this.plan = plan;
    }

    /**
     * Ends the scripted turn: incrementing turnStep moves advanceStep from step 1 to step 2. It
     * drops the ScriptPlayer and then lets the navigator stage decide between victory (1) and
     * defeat (2).
     */
    public final void refresh() {
        this.inTurn = false;
        ++this.turnStep;
        this.battle.showPanel = true;
        if (this.turn != null) {
            this.turn.reset();
            this.turn = null;
        }
        if (this.battle.navigator.stage == 1) {
            this.battle.navigator.winBattle();
        } else if (this.battle.navigator.stage == 2) {
            this.battle.navigator.showDefeat();
        }
    }

    /**
     * Reuses the existing array when there is one and always sets the percentage slot back to 0
     * for the new action.
     */
    public final void setState(int targetIndex, int action, int skillId) {
        if (this.actionState == null) {
            this.actionState = new int[]{targetIndex, action, skillId, 0};
        } else {
            this.actionState[0] = targetIndex;
            this.actionState[1] = action;
            this.actionState[2] = skillId;
            this.actionState[3] = 0;
        }
    }

    /**
     * Changes only the target, and sets slot 3 to 1 only when it was 0, so any percentage already
     * set stays.
     */
    public final void setTarget(int targetIndex) {
        if (this.actionState == null) {
            this.actionState = new int[4];
        }
        this.actionState[0] = targetIndex;
        if (this.actionState[3] == 0) {
            this.actionState[3] = 1;
        }
    }

    /**
     * Depends on actionState being non-null, which the shared constructor makes sure of.
     */
    public final void resetState() {
        this.actionState[0] = 0;
        this.actionState[1] = 0;
        this.actionState[2] = 0;
        this.actionState[3] = 0;
    }

    /**
     * Per-frame draw that also moves the state machine forward; a phase with no case here draws
     * nothing.
     */
    public final void render(Graphics g) {
        switch (this.phase) {
            // Idle in both normal and low-HP mode: moves the frame forward and draws the fighter's
            // own sprite.
            case 14: 
            case 0: {
                this.sprite.tickForward();
                this.sprite.render(g);
                return;
            }
            // Dead: the death script keeps drawing while its actor is active, and a one-hit kill
            // adds a single effect above the sprite.
            case 4: {
                if (this.mainAnim != null && this.mainAnim.active) {
                    this.mainAnim.render(g);
                }
                if (this.oneHitKill <= 0) break;
                this.battle.addEffect(this.getCenterX(), this.getTop() + 10);
                this.oneHitKill = 0;
                break;
            }
            // Plain attack: switches the actor on, then waits until floating numbers are gone and
            // the actor has come home before closing through onSelect(3).
            case 3: {
                if (this.mainAnim != null && !this.mainAnim.active) {
                    this.mainAnim.setActive(true);
                }
                if (this.battle.floatTexts == null && this.awaitingAnimEnd) {
                    this.onSelect(3);
                    return;
                }
                break;
            }
            // Skill or item: a fighter that walked finishes only after both move flags are set and
            // draws its actor one last time; a fighter casting in place finishes once onSelect(1)
            // has switched its actor off.
            case 1: {
                if (this.mainAnim.active) {
                    if (this.isMoving) {
                        if (this.moveFinished && this.movePending) {
                            this.isMoving = false;
                            this.updateHealthMode();
                            this.phase = 0;
                            this.mainAnim.render(g);
                            this.battle.spriteLayer.remove(this.mainAnim);
                            this.mainAnim = null;
                            // Cleared here as at the other action ends in this class, just after
                            // the fighter goes back to idle.
                            this.battle.finished = false;
                        }
                    } else {
                        this.mainAnim.render(g);
                    }
                } else {
                    // Takes the ring from playAttackEffect off the layer together with the action
                    // actor.
                    this.battle.spriteLayer.remove(this.effectAnim);
                    this.effectAnim = null;
                    this.battle.spriteLayer.remove(this.mainAnim);
                    this.mainAnim = null;
                    this.updateHealthMode();
                    this.phase = 0;
                    this.sprite.render(g);
                    this.battle.finished = false;
                }
                return;
            }
            // Reaction started by startDefend: a fighter brought to zero HP meanwhile dies at
            // once; otherwise it waits for the "bact" script to end, then goes back to idle and
            // sets its health mode again.
            case 5: {
                if (this.stats.getHp() <= 0) {
                    this.battle.spriteLayer.remove(this.mainAnim);
                    this.mainAnim = null;
                    this.die();
                    return;
                }
                if (this.mainAnim != null && this.mainAnim.active) {
                    return;
                }
                this.mainAnim = null;
                this.phase = 0;
                this.sprite.render(g);
                this.updateHealthMode();
                return;
            }
        }
    }

    /**
     * Places the shared ring at the fighter's anchor X and sprite Y, gives it a three-step script,
     * and inserts it at index 0 of the sprite layer, ahead of the entries added later.
     */
    private final void playAttackEffect() {
        AnimatedSprite2 ring = defaultSprites[0];
        ring.setPosition(this.getCenterX(), this.sprite.y);
        this.effectAnim = new Actor2(ring);
        this.effectAnim.addStep(0, 2, 0);
        this.effectAnim.addStep(1, -1, 0);
        this.effectAnim.addStep(0, 2, 1);
        this.battle.spriteLayer.insertAt(this.effectAnim, 0);
    }

    /**
     * Negative amounts (damage) show in number style 1 and all others (healing) in style 0; the HP
     * change comes after the number is queued.
     */
    public final void changeHpShown(int amount) {
        if (amount < 0) {
            this.battle.showNumber(amount, this.getCenterX(), this.getY() - 10, 0, 1);
        } else {
            this.battle.showNumber(amount, this.getCenterX(), this.getY() - 10, 0, 0);
        }
        this.changeHp(amount);
    }

    /**
     * MP changes always show in number style 3, whatever their sign.
     */
    public final void changeMpShown(int amount) {
        this.battle.showNumber(amount, this.getCenterX(), this.getY() - 10, 0, 3);
        this.stats.changeMp(amount);
    }

    /**
     * Style 2 is used for critical hits; with show=false the HP changes and nothing is shown.
     */
    public final void applyHpChange(int amount, boolean show) {
        if (show) {
            this.battle.showNumber(amount, this.getCenterX(), this.getY() - 10, 0, 2);
        }
        this.changeHp(amount);
    }

    private final void changeHp(int delta) {
        this.stats.changeHp(delta);
    }

    public final boolean handleTurnInput(int key) {
        if (this.inTurn) {
            this.turn.onKeyPressed(key);
            return true;
        }
        return false;
    }

    /**
     * Puts the fighter back to idle: set bonuses are added again, HP and MP are refilled if asked,
     * the action actor is dropped, and the action is set to -1 so the next dispatch in advanceStep
     * only clears battle.finished.
     */
    public final void cancelAction(boolean refill) {
        this.applyStats();
        if (refill) {
            this.stats.refillVitals();
        }
        this.sprite.setSequence(0);
        this.sprite.showShadow = true;
        this.battle.spriteLayer.remove(this.mainAnim);
        this.mainAnim = null;
        this.phase = 0;
        this.actionState[1] = -1;
    }

    /**
     * Adds HP first and then resets without a refill, so the fighter stands up with exactly the
     * amount it was given on top of its current HP.
     */
    public final void revive(int hp) {
        this.stats.changeHp(hp);
        this.cancelAction(false);
    }

    /**
     * Starts the death script on mainAnim, creating and adding the actor when there is none. Each
     * removeBuff call takes the buff at index 0 out of the Vector, so the loop runs until the list
     * is empty, undoing each buff's stat change on the way. The reserved item goes back to the
     * inventory, and plan, turn and buff state are dropped. phase is set to 4 again at the end,
     * after the buff callbacks have run.
     */
    public final void die() {
        this.phase = 4;
        this.canAct = false;
        if (this.mainAnim == null) {
            this.mainAnim = new Actor2(this.sprite);
            this.mainAnim.owner = this;
            this.battle.spriteLayer.add(this.mainAnim);
        }
        this.sprite.showShadow = false;
        this.mainAnim.setScript((int[][])this.actionTable.get("death"));
        int i = 0;
        if (this.buffs != null) {
            i = 0;
            while (i < this.buffs.size()) {
                this.removeBuff((Buff)this.buffs.elementAt(i));
            }
        }
        if (this.reservedItem != null) {
            GameManager.getPlayerData().addItem(this.reservedItem, 1);
            this.reservedItem = null;
        }
        this.ready = false;
        this.plan = null;
        this.inTurn = false;
        this.buffs = null;
        System.gc();
        this.phase = 4;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.setSpriteOffset(x, y);
    }

    /**
     * Undoes every buff's stat change by applying it with duration 0, then empties the list while
     * keeping the Vector itself, unlike die, which nulls it.
     */
    public final void clearBuffs() {
        Buff buff;
        if (this.buffs != null) {
            int i = 0;
            while (i < this.buffs.size()) {
                buff = (Buff)this.buffs.elementAt(i);
                buff.duration = 0;
                buff.applyStatChange(this);
                ++i;
            }
            this.buffs.removeAllElements();
        }
    }

    /**
     * Null is ignored; the stat change is undone even when the buff is not in this fighter's list.
     */
    public final void removeBuff(Buff buff) {
        if (buff == null) {
            return;
        }
        buff.duration = 0;
        buff.applyStatChange(this);
        if (this.buffs != null) {
            this.buffs.removeElement(buff);
        }
    }

    /**
     * Matches on the flags field; the decrement after a removal makes the loop check the element
     * that slid into the freed index.
     */
    public final void removeBuffsByKind(int type) {
        if (this.buffs != null) {
            int i = 0;
            while (i < this.buffs.size()) {
                Buff buff = (Buff)this.buffs.elementAt(i);
                if (buff.flags == type) {
                    this.removeBuff(buff);
                    --i;
                }
                ++i;
            }
        }
    }

    /**
     * Merges or adds a buff according to its priority, which works as its id. An incoming
     * priority-8 buff first removes all flags-2 buffs, and while a priority-8 buff is present,
     * flags-2 buffs are turned away with a style-4 zero. Priorities 6 and 7 block the buff id
     * stored in their linkedBuffId.
     */
    public final void addBuff(Buff buff) {
        if (buff.priority == 8 && this.buffs != null) {
            int j = 0;
            while (j < this.buffs.size()) {
                Buff b = (Buff)this.buffs.elementAt(j);
                if (b.flags == 2) {
                    this.removeBuff(b);
                    --j;
                }
                ++j;
            }
        }
        if (this.findBuff(8) != null && buff.flags == 2) {
            this.battle.showNumber(0, this.getCenterX(), this.getY() - 10, 0, 4);
            return;
        }
        if (this.findBuff(6) != null) {
            if (buff.priority == this.findBuff(6).linkedBuffId) {
                return;
            }
        }
        if (this.findBuff(7) != null && buff.priority == this.findBuff(7).linkedBuffId) {
            return;
        }
        // The first buff creates the list; group 6 (extraValue) applies its stat change at once,
        // while groups 0 and 1 act later in advanceStep and attackTarget.
        if (this.buffs == null) {
            this.buffs = new Vector(5, 1);
            this.buffs.addElement(buff);
            if (buff.extraValue == 6) {
                buff.applyStatChange(this);
            }
        } else {
            // Each existing buff with the same priority absorbs the new one. Example: existing
            // amount 10, duration 2, incoming amount 15, duration 3 gives 15 and 3 when
            // non-percent; a percent-based incoming amount 5, duration 1 gives 15 and 2.
            int count = 0;
            int k = 0;
            while (k < this.buffs.size()) {
                Buff b = (Buff)this.buffs.elementAt(k);
                if (b.priority == buff.priority) {
                    if (buff.percentBased) {
                        b.amount += buff.amount;
                        b.duration = Math.max(b.duration, buff.duration);
                    } else if (b.duration != -1) {
                        b.amount = Math.max(b.amount, buff.amount);
                        if (buff.duration < 0) {
                            b.duration = -1;
                        } else {
                            b.duration = Math.max(b.duration, buff.duration);
                        }
                    } else if (b.duration < 0 && buff.duration < 0) {
                        b.amount = Math.max(b.amount, buff.amount);
                    }
                    ++count;
                }
                ++k;
            }
            // A new buff is appended only when nothing with its priority was found.
            if (count <= 0) {
                this.buffs.addElement(buff);
                if (buff.extraValue == 6) {
                    buff.applyStatChange(this);
                }
            }
        }
        Fighter.sortBuffs(this.buffs);
    }

    // Pairwise pass over the buffs; the comparison body is empty, so the order is left unchanged.
    private static final void sortBuffs(Vector buffs) {
        int i = 0;
        while (i < buffs.size()) {
            buffs.elementAt(i);
            int j = buffs.size() - 1;
            while (j > i) {
                buffs.elementAt(j);
                --j;
            }
            ++i;
        }
    }

    /**
     * Moves one turn forward and returns true only once the turn is fully processed; on false the
     * caller calls again on a later frame. Step 0 resolves turn-start buffs one per wait, step 1
     * starts the scripted plan, step 2 checks for death, and step 3 starts the chosen action.
     */
    public final boolean advanceStep() {
        switch (this.turnStep) {
            default: {
                this.turnStep = 0;
                return true;
            }
            case 0: {
                Buff[] effects;
                // Group-0 buffs get applyOnce on each call until they finish: a buff with a visual
                // waits for its sprite to go inactive, and any other buff waits for floating texts
                // to clear.
                if ((effects = this.findBuffsByType(0)) != null) {
                    // After the last one, a ready fighter goes on to the plan step and any other
                    // fighter skips to step 2.
                    if (this.stepIndex >= effects.length) {
                        if (!this.ready) {
                            this.turnStep = 2;
                        } else {
                            ++this.turnStep;
                        }
                        this.stepIndex = 0;
                        return false;
                    }
                    effects[this.stepIndex].applyOnce(this);
                    if (effects[this.stepIndex].visualId > 0) {
                        if (!effects[this.stepIndex].sprite.active) {
                            this.battle.spriteLayer.remove(effects[this.stepIndex].sprite);
                            effects[this.stepIndex].applied = false;
                            effects[this.stepIndex].sprite = null;
                            ++this.stepIndex;
                        }
                    } else if (this.battle.floatTexts == null) {
                        effects[this.stepIndex].applied = false;
                        ++this.stepIndex;
                    }
                } else if (!this.ready) {
                    this.turnStep = 2;
                } else {
                    ++this.turnStep;
                }
                return false;
            }
            // Keys stay off while the plan runs; turnStep stays at 1 until refresh, reached
            // through switchState, moves it to 2.
            case 1: {
                if (this.ready) {
                    this.inTurn = true;
                    this.battle.showPanel = false;
                    this.turn = new ScriptPlayer(this.battle.game);
                    this.turn.screenManager = this;
                    this.turn.start(this.plan, this.phase, 1);
                    MainCanvas.setKeysEnabled(false);
                    this.ready = false;
                }
                return false;
            }
            // A fighter whose HP went to zero during its turn-start effects dies here with no
            // action; otherwise the step waits for floating numbers to clear.
            case 2: {
                if (this.stats.getHp() <= 0 && this.phase != 4) {
                    this.die();
                    this.actionState[1] = -1;
                    return false;
                }
                if (this.battle.floatTexts == null) {
                    ++this.turnStep;
                }
                return false;
            }
            // Step 3 falls through to the dispatch below and then resets turnStep to 0 for the
            // next turn.
            case 3: 
        }
        this.canAct = false;
        switch (this.actionState[1]) {
            case -1: {
                this.battle.finished = false;
                break;
            }
            case 0: {
                this.startMove();
                break;
            }
            case 1: {
                this.startTrick();
                break;
            }
            case 2: {
                this.startShi();
                break;
            }
            case 3: {
                this.startEat();
            }
        }
        this.turnStep = 0;
        return true;
    }

    /**
     * Spends MP on a trickact skill, or falls back to a plain attack when MP is short (cost 30
     * with 20 MP left attacks instead).
     */
    private final void startTrick() {
        this.skill = this.stats.findSkill(this.actionState[2]);
        if (this.skill.manaCost > this.stats.getMp()) {
            this.actionState[1] = 0;
            this.startMove();
            return;
        }
        this.stats.changeMp(- this.skill.manaCost);
        this.phase = 1;
        if (!this.castInPlace) {
            this.startMovePath();
            return;
        }
        if (this.mainAnim == null) {
            this.mainAnim = new Actor2(this.sprite);
            this.mainAnim.owner = this;
        }
        this.battle.spriteLayer.remove(this.mainAnim);
        this.battle.spriteLayer.add(this.mainAnim);
        // Queues code 6, the onSelect case that builds the skill effect through prepareSkill.
        this.mainAnim.addCommand("f==fLast", 0, 6);
        this.mainAnim.owner = this;
        this.mainAnim.setScript((int[][])this.actionTable.get("trickact"));
        this.playAttackEffect();
    }

    /**
     * Picks the skill targets up front, because prepareSkill does not pick them again while
     * isMoving is true. It then walks toward one of them chosen at random, and code 20 reaches
     * prepareSkill through onSelect(20).
     */
    private final void startMovePath() {
        this.targets = this.battle.pickTargets(this.heroType, 1, this.actionState[0], this.skill.getTargetMode());
        this.isMoving = true;
        Fighter foe = this.targets[UiUtil.randomInRange(0, this.targets.length - 1)];
        System.out.println(new StringBuffer().append("temH").append(foe.stats.name).toString());
        if (this.mainAnim == null) {
            this.mainAnim = new Actor2(this.sprite);
            this.mainAnim.owner = this;
        }
        this.battle.spriteLayer.remove(this.mainAnim);
        this.battle.spriteLayer.add(this.mainAnim);
        this.mainAnim.setScript((int[][])this.actionTable.get("toAct"));
        this.mainAnim.addCommand(new StringBuffer().append("exmove ").append(foe.getX()).append(",").append(foe.getY()).toString(), 0, 20);
        this.mainAnim.owner = this;
        this.mainAnim.setActive(true);
        this.moveFinished = false;
        this.movePending = false;
        this.phase = 1;
    }

    /**
     * Returns true when a priority-8 buff blocks the hit (shown as style-4 zero), and the callers
     * then apply no damage. Otherwise it plays "bact", sets phase 5 and returns false, and the hit
     * still lands.
     */
    public final boolean startDefend() {
        if (this.findBuff(8) != null) {
            this.battle.showNumber(0, this.getCenterX(), this.getY() - 10, 0, 4);
            return true;
        }
        if (this.mainAnim == null) {
            this.mainAnim = new Actor2(this.sprite);
            this.mainAnim.owner = this;
        } else {
            this.battle.spriteLayer.remove(this.mainAnim);
        }
        this.mainAnim.setScript((int[][])this.actionTable.get("bact"));
        this.battle.spriteLayer.add(this.mainAnim);
        this.phase = 5;
        return false;
    }

    /**
     * Picks the foe for a plain attack. An index outside the side list is replaced at random
     * (index 5 with three foes becomes 0 to 2), and a dead foe is swapped for a random living one
     * by its slotIndex. Code 4 starts the strike in onSelect(4).
     */
    private final void startMove() {
        Fighter[] fighters = this.battle.listFighters(this.heroType, 1);
        if (this.actionState[0] >= fighters.length) {
            this.actionState[0] = UiUtil.randomInRange(0, fighters.length - 1);
        }
        if (fighters[this.actionState[0]].phase == 4) {
            Fighter[] alive = this.battle.listLivingFighters(this.heroType, 1);
            Fighter replacement = alive[UiUtil.randomInRange(0, alive.length - 1)];
            this.actionState[0] = replacement.slotIndex;
        }
        Fighter foe = fighters[this.actionState[0]];
        if (this.mainAnim == null) {
            this.mainAnim = new Actor2(this.sprite);
            this.mainAnim.owner = this;
        }
        this.battle.spriteLayer.remove(this.mainAnim);
        this.battle.spriteLayer.add(this.mainAnim);
        this.mainAnim.setScript((int[][])this.actionTable.get("toAct"));
        this.mainAnim.addCommand(new StringBuffer().append("exmove ").append(foe.getX()).append(",").append(foe.getY()).toString(), 0, 4);
        this.mainAnim.owner = this;
        this.mainAnim.setActive(true);
        this.phase = 3;
    }

    /**
     * Item use: code 10 makes onSelect load the skill through ItemManager instead of from the
     * role.
     */
    private final void startEat() {
        if (this.mainAnim == null) {
            this.mainAnim = new Actor2(this.sprite);
            this.mainAnim.owner = this;
        }
        this.battle.spriteLayer.remove(this.mainAnim);
        this.battle.spriteLayer.add(this.mainAnim);
        this.mainAnim.addCommand("f==fLast", 0, 10);
        this.mainAnim.owner = this;
        this.mainAnim.setScript((int[][])this.actionTable.get("eatmed"));
        this.playAttackEffect();
        this.phase = 1;
    }

    /**
     * Like startTrick but without the ring or walking, and the MP fallback also clears the skill
     * id so the attack carries none.
     */
    private final void startShi() {
        this.skill = this.stats.findSkill(this.actionState[2]);
        if (this.skill.manaCost > this.stats.getMp()) {
            this.actionState[1] = 0;
            this.actionState[2] = 0;
            this.startMove();
            return;
        }
        this.stats.changeMp(- this.skill.manaCost);
        if (this.mainAnim == null) {
            this.mainAnim = new Actor2(this.sprite);
            this.mainAnim.owner = this;
        }
        this.battle.spriteLayer.remove(this.mainAnim);
        this.battle.spriteLayer.add(this.mainAnim);
        this.mainAnim.addCommand("f==fLast", 0, 6);
        this.mainAnim.owner = this;
        this.mainAnim.setScript((int[][])this.actionTable.get("shi"));
        this.phase = 1;
    }

    /**
     * Returns the first buff whose priority equals id, or null when there is none or no list.
     */
    public final Buff findBuff(int id) {
        if (this.buffs == null) {
            return null;
        }
        int i = 0;
        while (i < this.buffs.size()) {
            Buff b = (Buff)this.buffs.elementAt(i);
            if (b.priority == id) {
                return b;
            }
            ++i;
        }
        return null;
    }

    /**
     * Gathers the buffs of one extraValue group in list order; the index array grows by one for
     * each match, and null comes back instead of an empty array.
     */
    private final Buff[] findBuffsByType(int group) {
        if (this.buffs == null) {
            return null;
        }
        int[] indices = null;
        int i = 0;
        while (i < this.buffs.size()) {
            Buff b = (Buff)this.buffs.elementAt(i);
            if (b.extraValue == group) {
                if (indices == null) {
                    indices = new int[]{i};
                } else {
                    indices = UiUtil.resizeArray(indices, 1);
                    indices[indices.length - 1] = i;
                }
            }
            ++i;
        }
        if (indices == null) {
            return null;
        }
        Buff[] result = new Buff[indices.length];
        i = 0;
        while (i < result.length) {
            result[i] = (Buff)this.buffs.elementAt(indices[i]);
            ++i;
        }
        return result;
    }

    /**
     * Counts down each buff that is not permanent and removes it when it reaches 0, so a buff with
     * duration 1 goes on this tick; the index steps back after each removal.
     */
    public final void tickBuffs() {
        if (this.buffs == null) {
            return;
        }
        int i = 0;
        while (i < this.buffs.size()) {
            Buff b = (Buff)this.buffs.elementAt(i);
            if (b.duration != -1) {
                b.duration--;
            }
            if (b.duration == 0) {
                this.removeBuff(b);
                --i;
            }
            ++i;
        }
    }

    /**
     * Chooses idle, low-HP or dead from current HP using integer percent: HP 41 of 200 gives
     * 4100/200 = 20, which is at most 20, so phase 14 and sprite sequence 5. A phase already at 4
     * stays untouched.
     */
    public final void updateHealthMode() {
        if (this.phase == 4) {
            return;
        }
        if (this.stats.getHp() * 100 / this.stats.getMaxHp() <= 20) {
            this.phase = 14;
        } else {
            this.phase = 0;
        }
        if (this.stats.getHp() <= 0) {
            this.phase = 4;
        }
        switch (this.phase) {
            case 4: {
                this.die();
                return;
            }
            case 0: {
                this.sprite.setSequence(0);
                return;
            }
            case 14: {
                this.sprite.setSequence(5);
            }
        }
    }

    /**
     * Receives numbered callbacks while this fighter acts; the numbers match the codes given to
     * addCommand and the steps of the animation scripts.
     */
    public final void onSelect(int n) {
        switch (n) {
            // Plain strike: moves the sprite onto the target, plays "acta", and queues code 7
            // (damage) and code 8 (return).
            case 4: {
                if (this.mainAnim == null) {
                    this.mainAnim = new Actor2(this.sprite);
                    this.mainAnim.owner = this;
                    this.battle.spriteLayer.add(this.mainAnim);
                }
                this.mainAnim.addCommand("act", 0, 7);
                this.mainAnim.addCommand("f==fLast", 0, 8);
                this.target = this.battle.pickTargets(this.heroType, 1, this.actionState[0], 1)[0];
                this.sprite.setPosition(this.target.getX(), this.target.getY());
                this.mainAnim.setScript((int[][])this.actionTable.get("acta"));
                this.mainAnim.setActive(true);
                this.mainAnim.owner = this;
                break;
            }
            // Ends a plain attack: the sprite goes back home and health mode is set again.
            case 5: {
                this.battle.finished = false;
                this.sprite.setPosition(this.posX, this.posY);
                this.attackAnim = null;
                this.phase = 0;
                this.updateHealthMode();
                break;
            }
            // Ends a skill or item. A fighter that walked only records movePending and resolves
            // the skill through onSelect(9); the others take their actors off the layer and switch
            // the ring off.
            case 1: {
                if (this.isMoving) {
                    this.movePending = true;
                    this.onSelect(9);
                    return;
                }
                this.mainAnim.setActive(false);
                this.battle.spriteLayer.remove(this.attackAnim);
                this.battle.spriteLayer.remove(this.secondaryAnim);
                this.secondaryAnim = null;
                this.attackAnim = null;
                this.battle.spriteLayer.remove(this.mainAnim);
                if (this.effectAnim == null) break;
                this.effectAnim.setActive(false);
                break;
            }
            // Parks the skill effect on the target's bounds center and switches it off.
            case 2: {
                this.attackAnim.setPosition(this.target.sprite.getBoundsCenterX(), this.target.sprite.getBoundsCenterY());
                this.attackAnim.setActive(false);
                break;
            }
            case 6: {
                this.prepareSkill();
                break;
            }
            // Plain damage is attack minus defence plus a random value from -7 to 7; with attack
            // 50 and defence 30 that is 13 to 27, and any result at 0 or below becomes a random 1
            // to 10.
            case 7: {
                int damage = this.stats.getAttack() - this.target.stats.getDefense() + UiUtil.randomInRange(-7, 7);
                System.out.println(new StringBuffer().append(this.stats.name).append("攻击").append(this.stats.getAttack()).toString());
                System.out.println(new StringBuffer().append(this.stats.name).append("闪避").append(this.stats.getDodge()).toString());
                System.out.println(new StringBuffer().append(this.target.stats.name).append("防御").append(this.target.stats.getDefense()).toString());
                if (damage <= 0) {
                    damage = UiUtil.randomInRange(1, 10);
                }
                this.attackTarget(this.target, damage);
                // Queues code 11 for the arrival home and plays "backAct".
                this.mainAnim.addCommand("f==fLast", 0, 11);
                this.mainAnim.setScript((int[][])this.actionTable.get("backAct"));
                break;
            }
            // Clears the visuals attached to this fighter's drain (12) and reflect (13) buffs,
            // then closes the attack through code 5.
            case 3: {
                this.awaitingAnimEnd = false;
                Buff drain = this.findBuff(12);
                Buff retribution = this.findBuff(13);
                if (drain != null && drain.sprite != null) {
                    this.findBuff(12).sprite = null;
                }
                if (retribution != null && retribution.sprite != null) {
                    this.findBuff(13).sprite = null;
                }
                if (this.target != null) {
                    Buff retributionTarget = this.target.findBuff(13);
                }
                this.onSelect(5);
                break;
            }
            // Arrival home: a fighter that walked only marks moveFinished so render can finish
            // phase 1.
            case 11: {
                this.sprite.setSequence(0);
                this.mainAnim.setPosition(this.posX, this.posY);
                if (this.isMoving) {
                    this.moveFinished = true;
                    return;
                }
                break;
            }
            case 8: {
                this.mainAnim.setPosition(this.posX, this.posY);
                this.awaitingAnimEnd = true;
                break;
            }
            // Resolves the skill on every chosen target according to skill.kind.
            case 9: {
                switch (this.skill.kind) {
                    // Kind 1: each target takes a full skillAttack with the skill's hit rate.
                    case 1: {
                        int i = 0;
                        while (i < this.targets.length) {
                            this.skillAttack(this.targets[i], this.skill.calcDamage(this.stats, this.targets[i].stats), this.skill.hitRate);
                            ++i;
                        }
                        break;
                    }
                    // Kind 2: baseValue -2 with no effect table removes flags-2 buffs; any other
                    // nonzero baseValue passes calcDamage's result to changeHpShown as is, with
                    // buff 15 adding 20% (50 becomes 60).
                    case 2: {
                        int i = 0;
                        while (i < this.targets.length) {
                            if (this.skill.baseValue == -2 && this.skill.effectTable == null) {
                                System.out.println("净化技能");
                                this.targets[i].removeBuffsByKind(2);
                                ++i;
                                continue;
                            }
                            if (this.skill.baseValue != 0) {
                                int dmg = this.skill.calcDamage(this.stats, this.targets[i].stats);
                                if (this.findBuff(15) != null) {
                                    dmg += FixedMath.floor(FixedMath.multiply(FixedMath.fromInt(dmg), FixedMath.parse("0.2")));
                                }
                                this.targets[i].changeHpShown(dmg);
                                // The caster's own phase is left to render, so only other targets
                                // have their health mode set again.
                                if (!this.targets[i].equals(this)) {
                                    this.targets[i].updateHealthMode();
                                }
                            }
                            this.applySkillEffects(this.targets[i], 1);
                            this.applySkillEffects(null, 2);
                            ++i;
                        }
                        break;
                    }
                    // Kind 3: dead targets are reset first, then restore actionState[3] percent of
                    // their max HP (baseValue 0) or MP (-1); 25% of 400 HP restores 100.
                    case 3: {
                        this.reservedItem = null;
                        int i = 0;
                        while (i < this.targets.length) {
                            if (this.targets[i].phase == 4) {
                                this.targets[i].cancelAction(false);
                            }
                            switch (this.skill.baseValue) {
                                case 0: {
                                    this.targets[i].changeHpShown(this.targets[i].stats.getMaxHp() * this.actionState[3] / 100);
                                    if (!this.targets[i].equals(this)) {
                                        this.targets[i].updateHealthMode();
                                    }
                                    break;
                                }
                                case -1: {
                                    this.targets[i].changeMpShown(this.targets[i].stats.getMaxMp() * this.actionState[3] / 100);
                                    if (!this.targets[i].equals(this)) {
                                        this.targets[i].updateHealthMode();
                                    }
                                    break;
                                }
                            }
                            this.applySkillEffects(this.targets[i], 1);
                            this.applySkillEffects(null, 2);
                            ++i;
                        }
                        break;
                    }
                }
                // A fighter that walked heads home with "backAct" and code 11 instead of ending
                // here.
                if (this.isMoving) {
                    this.mainAnim.addCommand("f==fLast", 0, 11);
                    this.mainAnim.setScript((int[][])this.actionTable.get("backAct"));
                    return;
                }
                break;
            }
            // Item use: the skill comes from ItemManager and not from the role.
            case 10: {
                this.skill = ItemManager.findSkill(this.actionState[2]);
                this.prepareSkill();
                break;
            }
            // The walk to the target has ended, so build the skill effect.
            case 20: {
                this.onSelect(6);
                return;
            }
        }
    }

    /**
     * Buff 46 is removed whenever this fighter is attacked, before dodge is rolled.
     */
    private final void clearSpecialBuff() {
        Buff buff = this.findBuff(46);
        if (buff != null) {
            this.removeBuff(buff);
        }
    }

    /**
     * Plain hit: records whether the target was at full HP, rolls dodge (style-4 number 1 on a
     * miss), lets startDefend block it, then doubles the damage on a crit. Group-1 buffs on the
     * attacker follow: drain (12) heals lastDamage*amount/100 plus 1 to 3, so 40 at 25% heals 11
     * to 13, and others spawn follow-ups on the target. A reflect (13) on the target hurts the
     * attacker in the same way.
     */
    private final void attackTarget(Fighter target, int damage) {
        boolean full = target.stats.isHpFull();
        int evadeChance = target.stats.getDodge();
        target.clearSpecialBuff();
        if (!UiUtil.chance(evadeChance)) {
            Buff reflect;
            if (!target.startDefend()) {
                this.lastDamage = damage;
                if (UiUtil.chance(this.stats.getCrit())) {
                    this.lastDamage *= 2;
                    System.out.println(new StringBuffer().append("普攻暴击 ").append(this.lastDamage).toString());
                    target.applyHpChange(- this.lastDamage, true);
                } else {
                    target.changeHpShown(- this.lastDamage);
                }
                Buff[] effects;
                if ((effects = this.findBuffsByType(1)) != null) {
                    int i = 0;
                    while (i < effects.length) {
                        if (effects[i].priority == 12) {
                            effects[i].attachVisual(this);
                            this.changeHpShown(this.lastDamage * effects[i].amount / 100 + UiUtil.randomInRange(1, 3));
                        } else {
                            effects[i].spawnFollowUp(target);
                        }
                        ++i;
                    }
                }
                if ((reflect = target.findBuff(13)) != null) {
                    reflect.attachVisual(this);
                    int ret = this.lastDamage * reflect.amount / 100 + UiUtil.randomInRange(1, 3);
                    if (ret < 0) {
                        ret = 1;
                    }
                    // The reflected number is placed by the attacker's index in
                    // navigator.fighters; an attacker missing from that array takes no reflected
                    // damage.
                    int turnIndex = -1;
                    int idx = 0;
                    while (idx < this.battle.navigator.fighters.length) {
                        if (this.battle.navigator.fighters[idx].equals(this)) {
                            turnIndex = idx;
                            break;
                        }
                        ++idx;
                    }
                    if (turnIndex != -1) {
                        this.stats.changeHp(- ret);
                        this.battle.addFloatNumberAt(ret, turnIndex, 1);
                    }
                }
            } else {
                this.lastDamage = 0;
            }
        } else {
            this.lastDamage = 0;
            this.battle.showNumber(1, target.getCenterX(), target.getY() - 10, 0, 4);
        }
        if (full && target.stats.getHp() <= 0) {
            target.oneHitKill = 1;
        }
    }

    /**
     * Skill hit: it misses when the target dodges or the hit-rate roll fails (style-4 number 2).
     * Damage at 0 or below only applies target-side effects and returns early, skipping self
     * effects and the one-hit check. A crit multiplies by 3/2 (40 becomes 60). A blocked hit skips
     * target effects, but self effects still apply.
     */
    private final void skillAttack(Fighter target, int dmg, int rate) {
        target.clearSpecialBuff();
        boolean full = target.stats.isHpFull();
        this.lastDamage = dmg;
        int evadeChance = target.stats.getDodge();
        System.out.println(new StringBuffer().append("闪避 ").append(this.stats.name).append(evadeChance).toString());
        if (UiUtil.chance(evadeChance) || !UiUtil.chance(rate)) {
            this.lastDamage = 0;
            this.battle.showNumber(2, target.getCenterX(), target.getY() - 10, 0, 4);
        } else {
            if (dmg <= 0) {
                this.applySkillEffects(target, 1);
                return;
            }
            if (!target.startDefend()) {
                if (UiUtil.chance(this.stats.getCrit())) {
                    this.lastDamage = dmg * 3 / 2;
                    System.out.println(new StringBuffer().append("技能暴击 ").append(this.lastDamage).toString());
                    target.applyHpChange(- this.lastDamage, true);
                } else {
                    target.changeHpShown(- this.lastDamage);
                }
                this.applySkillEffects(target, 1);
            }
        }
        this.applySkillEffects(null, 2);
        if (full && target.stats.getHp() <= 0) {
            target.oneHitKill = 1;
        }
    }

    /**
     * Effect rows read [template id, side (1 target, 2 caster), duration, amount, chance percent].
     * The chance is rolled before the side is checked, so every row is rolled on both calls. Skill
     * 15 gains one turn of duration while buff 18 is on the caster.
     */
    private final void applySkillEffects(Fighter target, int n) {
        if (this.skill.effectTable != null) {
            int i = 0;
            while (i < this.skill.effectTable.length) {
                if (UiUtil.chance(this.skill.effectTable[i][4])) {
                    int duration = this.skill.effectTable[i][2];
                    if (this.skill.id == 15 && this.findBuff(18) != null) {
                        ++duration;
                    }
                    if (this.skill.effectTable[i][1] == n) {
                        switch (n) {
                            case 1: {
                                if (target == null) break;
                                target.addBuff(Battle.findTemplate(this.skill.effectTable[i][0]).copyWith(duration, this.skill.effectTable[i][3]));
                                break;
                            }
                            case 2: {
                                this.addBuff(Battle.findTemplate(this.skill.effectTable[i][0]).copyWith(duration, this.skill.effectTable[i][3]));
                            }
                        }
                    }
                }
                ++i;
            }
        }
    }

    /**
     * Builds the skill effect actor. Kinds 2 and 3 look up targets with relation 2 instead of 1,
     * unless the fighter walked and so already chose them. A kind-3 skill that hits several
     * targets then replaces the list with navigator side units, while target keeps the first pick.
     */
    private final void prepareSkill() {
        int j;
        int relation = 1;
        if (this.skill.kind == 2 || this.skill.kind == 3) {
            relation = 2;
        }
        if (this.targetsFallen) {
            this.battle.navigator.fighters[this.actionState[0]].targeted = true;
        }
        if (!this.isMoving) {
            this.targets = this.battle.pickTargets(this.heroType, relation, this.actionState[0], this.skill.getTargetMode());
        }
        this.target = this.targets[0];
        if (this.skill.kind == 3 && this.skill.getTargetMode() > 1) {
            this.targets = this.battle.navigator.getSideUnits(1, 2);
        }
        j = 0;
        while (j < this.targets.length) {
            this.targets[j].targeted = false;
            ++j;
        }
        // The target's layer index is taken before any actor is added, so a type-2 secondary actor
        // is inserted at that index.
        int idx = this.battle.spriteLayer.indexOf(this.target);
        SpecialData ef = Battle.getSpecialData(this.skill.effectId);
        this.attackAnim = ef.createActor(this.heroType);
        if (ef.type == 2) {
            this.secondaryAnim = Battle.getSpecialData(ef.param).createActor(this.heroType);
            ef.placeActor(this.secondaryAnim, this.target);
            this.secondaryAnim.addStep(0, 1, 0);
            this.battle.spriteLayer.insertAt(this.secondaryAnim, idx);
        }
        // Type 1 effects are placed on the caster, multi-target modes on up to targetMode targets,
        // and all others on the main target.
        if (ef.type == 1) {
            ef.placeActor(this.attackAnim, this);
        } else if (this.skill.getTargetMode() > 1) {
            j = this.skill.getTargetMode() > this.targets.length ? this.targets.length : this.skill.getTargetMode();
            int i = 0;
            while (i < j) {
                ef.placeActor(this.attackAnim, this.targets[i]);
                ++i;
            }
        } else {
            ef.placeActor(this.attackAnim, this.target);
        }
        // A fighter that walked passes -1 in place of the effect type when the script commands are
        // added.
        SpecialData.addScriptCommands(this.attackAnim, this.isMoving ? -1 : ef.type, this.target);
        this.attackAnim.owner = this;
        this.battle.spriteLayer.add(this.attackAnim);
    }

    /**
     * Keeps the rows whose element 2 equals this slot, then swaps them for freshly built int
     * arrays filled element by element, so later changes to the caller's arrays do not reach this
     * fighter.
     */
    public final void setEffects(Vector effects) {
        if (this.queuedEffects == null) {
            this.queuedEffects = new Vector(1, 1);
        } else {
            this.clearQueuedEffects();
        }
        int ix = 0;
        while (ix < effects.size()) {
            int[] effect;
            if ((effect = (int[])effects.elementAt(ix))[2] == this.slotIndex) {
                this.queuedEffects.addElement(effect);
            }
            ++ix;
        }
        effects = this.queuedEffects;
        this.queuedEffects = new Vector(effects.size());
        int i = 0;
        while (i < effects.size()) {
            int[] source;
            int[] copy;
            copy = new int[(source = (int[])effects.elementAt(i)).length];
            int j = 0;
            while (j < copy.length) {
                copy[j] = source[j];
                ++j;
            }
            this.queuedEffects.addElement(copy);
            ++i;
        }
    }

    /**
     * Empties the list and puts a new empty Vector in its place.
     */
    private final void clearQueuedEffects() {
        this.queuedEffects.removeAllElements();
        this.queuedEffects = null;
        this.queuedEffects = new Vector(1, 1);
    }

    public final int getBoundsCenterY() {
        return this.sprite.getBoundsCenterY();
    }

    public final int getBoundsCenterX() {
        return this.sprite.getBoundsCenterX();
    }

    public final void setSpriteOffset(int x, int y) {
        this.sprite.setPosition(x, y);
    }

    public final int getX() {
        return this.sprite.x;
    }

    public final int getY() {
        return this.sprite.y;
    }

    public final int getCenterX() {
        return this.sprite.getAnchorX();
    }

    public final int getTop() {
        return this.sprite.getAnchorY();
    }

    public final int getSpriteWidth() {
        return this.sprite.getPartWidth();
    }

    public final int getBoundsWidth() {
        return this.sprite.getBoundsWidth();
    }

    /**
     * Always reports not done to the sprite host.
     */
    public final boolean isDone() {
        return false;
    }

    /**
     * Side 1 gives x + w/2 + w and side 2 gives x - w/2 + w; with width 40 at x 100 that is 160
     * and 120.
     */
    public final int getHitboxRight() {
        return this.getX() - (this.heroType == 1 ? - this.getSpriteWidth() / 2 : this.getSpriteWidth() / 2) + this.getSpriteWidth();
    }

    /**
     * ScriptPlayer callback at the end of the scripted plan: it ignores its arguments, ends the
     * turn through refresh and turns keys back on, which step 1 of advanceStep switched off.
     */
    public final void switchState(int n, int n2, int n3) {
        System.out.println("returnTalkItem");
        this.refresh();
        MainCanvas.setKeysEnabled(true);
    }

    /**
     * Hosts no characters, so every lookup returns null.
     */
    public final Character spriteAt(int n) {
        return null;
    }

    public final void setSpriteFlag(boolean visible) {
        this.sprite.setVisible(visible);
    }
}
