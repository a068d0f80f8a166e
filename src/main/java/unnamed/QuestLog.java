/*
 * Tracks quest progress for the player. One slot holds a single quest of mode 0 with its state, a
 * 100-row table holds the states of all other quests, a list caches loaded Task objects, and a
 * 30-int array counts kills per quest and monster. acceptQuest or changeStatus put a quest in
 * state 3 and hand out its goods; kills fed through pickTargets advance the counts until
 * markReadyToTurnIn sets state 4, and completeQuest then takes goods back, grants rewards and
 * shows a dialog. Every state lookup checks the single slot first, then the table. readState and
 * writeState save and restore the slot, the table and the kill counts in a fixed order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class QuestLog {
    /**
     * Rows of [quest id, state]. An id of 0 marks a free row, and rows fill from the start, so
     * storeState and lookupState both stop at the first match. readState replaces it wholesale and
     * clear sets it to null.
     */
    public int[][] questStates;
    /**
     * Two ints, [quest id, state], for the one current quest of mode 0. An id of 0 means none, and
     * a new mode 0 quest overwrites it.
     */
    private int[] currentQuest;
    public int[] killCounts;
    /**
     * Loaded Task objects with unique quest ids. It is null rather than an empty array when
     * nothing is held, which getActiveCount and isActive check for.
     */
    private Task[] activeQuests;
    /**
     * Kept only so completeQuest can reach its dialogs.
     */
    private GameManager game;

    public QuestLog(GameManager game) {
        this.game = game;
        currentQuest = new int[2];
        questStates = new int[100][2];
        killCounts = new int[10 * 3]; //每3个值一组，分别是任务ID、怪物ID、已杀数量
    }

    /**
     * Returns the count stored in the first triplet whose first two ints equal the two arguments,
     * or 0 when none matches. Unlike addKill, it never claims a slot.
     */
    public final int getKillCount(int questId, int monsterId) {
        if (killCounts == null) {
            return 0;
        }

        for (int i = 0; i < killCounts.length / 3; i++) {
            if (killCounts[i * 3] == questId
                    && killCounts[i * 3 + 1] == monsterId) {
                return killCounts[i * 3 + 2];
            }
        }

        return 0;
    }

    /**
     * killTargets holds pairs of [monster id, needed count]. Each pair is checked through addKill
     * with an increment of 0, so nothing is counted, though an unseen pair may claim an empty
     * triplet with a count of 0. One unmet pair makes the result false.
     */
    public final boolean killsDone(Task quest) {
        if (quest.killTargets == null) {
            return true;
        }

        for (int i = 0; i < quest.killTargets.length / 2; i++) {
            if (!addKill(quest.id, quest.killTargets[i * 2], 0, quest.killTargets[i * 2 + 1])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Scans the ten triplets for one matching questId and monsterId, or else the first whose questId
     * is 0. It adds killCount there and reports whether the total has reached targetCount.
     * Example: triplet [7, 12, 2] with addKill(7, 12, 1, 3) becomes [7, 12, 3] and returns true.
     * When all ten triplets belong to other pairs, it returns false and counts nothing.
     */
    public final boolean addKill(int questId, int monsterId, int killCount, int targetCount) {
       if (killCounts == null) {
            return false; 
        }

        for (int i = 0; i < killCounts.length / 3; i++) {
          System.out.println("killEnemyNum" + killCounts[i * 3] + "aaa" + killCounts[i * 3 + 1] + "aaa" + killCounts[i * 3 + 2]);
            if (killCounts[i * 3] == questId
                    && killCounts[i * 3 + 1] == monsterId) {
                killCounts[i * 3 + 2] += killCount;

                if (killCounts[i * 3 + 2] >= targetCount) {
                    return true;
                }

                return false;
            } else if (killCounts[i * 3] == 0) {
                killCounts[i * 3] = questId;
                killCounts[i * 3 + 1] = monsterId;
                killCounts[i * 3 + 2] += killCount;

                if (killCounts[i * 3 + 2] >= targetCount) {
                    return true;
                }

                return false;
            }
        }

        return false;
    }

    /**
     * A quest may start only when every id in ncmIds is in state 5, every id in ngmIds has a
     * nonzero state, and the leader's level is at least the quest's requiredLevel. The getQuest
     * call may load the quest and append it to the active list.
     */
    public final boolean canStart(int questId) {
        Task quest = this.getQuest(questId);

        if (quest.ncmIds != null) {
            for (int i = 0; i < quest.ncmIds.length; i++) {
                if (!isCompleted(quest.ncmIds[i])) {
                    return false;
                }
            }
        }

        if (quest.ngmIds != null) {
            for (int i = 0; i < quest.ngmIds.length; i++) {
                if (!isAccepted(quest.ngmIds[i])) {
                    return false;
                }
            }
        }
        
        if(GameManager.party.getLeader().owner.getLevel() < quest.requiredLevel) {
            return false;
        }
        
        return true;
    }

    /**
     * For each kill target not yet met and matched by an id in monsterIds, adds one kill; remainingNeeded drops
     * only when that kill brings the triplet up to its target. Once all targets are met, the quest
     * is marked ready to turn in and the count returns at once. Example: a triplet at 2 of 3 with
     * monsterIds {12, 12}: the first 12 reaches 3, remainingNeeded goes from 2 to 1, killsDone is
     * true, so the quest moves to state 4 and 1 is returned.
     */
    private final int countTargets(Task quest, int[] monsterIds, int remainingNeeded) {
        if (quest.killTargets != null) {
            for (int i = 0; i < quest.killTargets.length / 2; i++) {
                for (int j = 0; j < monsterIds.length; j++) {
                    if (monsterIds[j] == quest.killTargets[i * 2] && !addKill(quest.id, monsterIds[j], 0, quest.killTargets[i * 2 + 1]) && addKill(quest.id, monsterIds[j], 1, quest.killTargets[i * 2 + 1])) {
                        remainingNeeded--;
                        
                        if(killsDone(quest)) {
                            markReadyToTurnIn(quest.id);
                            return remainingNeeded;
                        } else if (remainingNeeded <= 0) {
                            return 0;
                        }
                    }
                }
            }
        }
        
        return remainingNeeded;
    }

    /**
     * Feeds the killed monster ids, in row order, to every table quest in state 3, stopping once
     * remainingNeeded reaches 0. The quest in the single slot is not visited. The kill counts and
     * state changes are the effect; it returns null on every path.
     */
    public final Item[] recordKills(int[] monsterIds, int count) {
        int i = 0;
        int remainingNeeded = monsterIds.length;

        for (i = 0; i < questStates.length; i++) {
            if (questStates[i][1] == 3) {
                Task quest = this.getQuest(questStates[i][0]);
                remainingNeeded = countTargets(quest, monsterIds, remainingNeeded);
                
                if(remainingNeeded <= 0) {
                    break;
                }
            }
        }

        return null;
    }

    /**
     * Appends by copying into an array one element longer. A quest whose id is already present is
     * ignored, which keeps ids unique for removeActiveQuest.
     */
    public final void addActiveQuest(Task quest) {
        if (isActive(quest.id)) {
            return;
        }

        Task[] holder = new Task[activeQuests == null ? 1 : activeQuests.length + 1];
        int i = 0;

        for (i = 0; i < holder.length - 1; i++) {
            holder[i] = activeQuests[i];
        }

        holder[i] = quest;
        activeQuests = null;
        activeQuests = holder;
    }

    public final void clear() {
        questStates = null;
        currentQuest = null;
        activeQuests = null;
    }

    /**
     * Builds an array one element shorter from the entries with other ids. Its size is right only
     * because addActiveQuest never lets an id appear twice.
     */
    public final void removeActiveQuest(int questId) {
        if (!this.isActive(questId)) {
            return;
        }

        // Leaves the list null, not empty, matching the null checks elsewhere.
        if (activeQuests.length == 1) {
            activeQuests = null;
            return;
        }

        Task[] holder = new Task[activeQuests.length - 1];
        int count = 0;
        for (int i = 0; i < activeQuests.length; i++) {
            if (activeQuests[i].id != questId) {
                holder[count++] = activeQuests[i];
            }
        }
        
        activeQuests = null;
        activeQuests = holder;
    }

    public final int getActiveCount() {
        if (activeQuests == null) {
            return 0;
        }

        return activeQuests.length;
    }

    public final boolean isActive(int ID) {
        if (activeQuests == null) {
            return false;
        }

        for (int i = 0; i < activeQuests.length; i++) {
            if (activeQuests[i].id == ID) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes to the single slot when it holds this quest, otherwise to the table via storeState.
     * Nothing is written when all 100 rows are taken by other ids.
     */
    public final void setQuestState(int questID, int questStatus) {
        if (currentQuest[0] == questID) {
            currentQuest[1] = questStatus;
        } else {
            storeState(questStates, questID, questStatus);
        }
    }

    /**
     * Returns 0 for a quest found in neither place.
     */
    public final int getState(int questID) {
        int state = 0;

        if (currentQuest[0] == questID) {
            state = currentQuest[1];
        } else {
            state = lookupState(questStates, questID);
        }

        return state;
    }

    public final int lookupState(int[][] questStates, int questID) {
        for (int i = 0; i < questStates.length; i++) {
            if (questStates[i][0] == questID) {
                return questStates[i][1];
            }
        }

        return 0;
    }

    /**
     * Stops at the first row that is free or already holds questID, so a new quest takes the first
     * free row. Returns false only when every row holds another id.
     */
    public final boolean storeState(int[][] questStates, int questID, int questStatus) {
        for (int i = 0; i < questStates.length; i++) {
            if (questStates[i][0] == 0) {
                questStates[i][0] = questID;
                questStates[i][1] = questStatus;
                return true;
            } else {
                if (questStates[i][0] == questID) {
                    questStates[i][1] = questStatus;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Type 0 asks about the single slot and type 1 about the table. Any other type, or a state of
     * 0, gives false.
     */
    public final boolean hasStatus(int questId, int type) {
        switch (type) {
            case 0:
                if (currentQuest[0] == questId && currentQuest[1] != 0) {
                    return true;
                }

                break;
            case 1:
                if (lookupState(questStates, questId) != 0) {
                    return true;
                }

                break;
        }

        return false;
    }

    /**
     * True when the quest has any nonzero state in either the slot or the table.
     */
    public final boolean isAccepted(int questId) {
        if (currentQuest[0] == questId && currentQuest[1] != 0) {
            return true;
        }

        if (lookupState(questStates, questId) != 0) {
            return true;
        }


        return false;
    }

    /**
     * Type 0 moves the quest into the single slot with state 3, first dropping the previous
     * current quest from the active list; that quest's old state is overwritten, not moved to the
     * table. Type 1 stores state 3 in the table. Either way, the quest's taskGoods rows are handed
     * out, each read as [1], [0], [2]. For type 1 this happens only when the table had room.
     */
    public final void changeStatus(int questId, int questType) {
        Task quest = null;

        switch (questType) {
            case 0:
                if (currentQuest[0] != 0) {
                    removeActiveQuest(currentQuest[0]);
                }

                currentQuest[0] = questId;
                currentQuest[1] = 3;

                quest = getQuest(questId);
                GameManager.getPlayerData().updateTasks();

                if (quest.taskGoods == null) {
                    break;
                }

                for (int i = 0; i < quest.taskGoods.length; i++) {
                    GameManager.getPlayerData().addItemByKind(quest.taskGoods[i][1], quest.taskGoods[i][0], quest.taskGoods[i][2]);
                }

                break;
            case 1:
                if (this.storeState(questStates, questId, 3)) {
                    quest = getQuest(questId);
                    GameManager.getPlayerData().updateTasks();

                    if (quest.taskGoods != null) {
                        for (int i = 0; i < quest.taskGoods.length; i++) {
                            GameManager.getPlayerData().addItemByKind(quest.taskGoods[i][1], quest.taskGoods[i][0], quest.taskGoods[i][2]);
                        }
                    }
                }

                break;
        }
    }

    /**
     * Works like changeStatus, but picks slot or table from the quest's own mode, adds the quest
     * to the active list and may start a film. getQuest has already appended the quest. For mode
     * 0, however, removing the current quest can take it out again, which the later addActiveQuest
     * undoes.
     */
    public final void acceptQuest(int questId) {
        Task quest = getQuest(questId);

        if (quest.type == 0) {
            if (currentQuest[0] != 0) {
                removeActiveQuest(currentQuest[0]);
            }

            currentQuest[0] = questId;
            currentQuest[1] = 3;
            addActiveQuest(quest);

            if (quest.taskGoods != null) {
                for (int i = 0; i < quest.taskGoods.length; i++) {
                    GameManager.getPlayerData().addItemByKind(quest.taskGoods[i][1], quest.taskGoods[i][0], quest.taskGoods[i][2]);
                }
            }

            if (quest.film >= 0) {
                // Mode 0 films go into sharedSprite and other modes into sharedImage.
                CharacterSprite.sharedSprite = FilmTrigger.load(quest.film);
            }
        } else {
            if (this.storeState(questStates, questId, 3)) {
                addActiveQuest(quest);
            }

            // Goods are handed out here even when storeState found no room.
            if (quest.taskGoods != null) {
                for (int i = 0; i < quest.taskGoods.length; i++) {
                    GameManager.getPlayerData().addItemByKind(quest.taskGoods[i][1], quest.taskGoods[i][0], quest.taskGoods[i][2]);
                }
            }

            if (quest.film >= 0) {
                CharacterSprite.sharedImage = FilmTrigger.load(quest.film);
            }
        }

        GameManager.getPlayerData().updateTasks();
    }

    /**
     * Sets state 4 in the slot or the table according to the quest's mode, then shows a toast with
     * its name. A mode 0 quest displaces whatever the slot held.
     */
    public final void markReadyToTurnIn(int questId) {
        Task quest = getQuest(questId);

        if (quest.type == 0) {
            if (currentQuest[0] != 0) {
                removeActiveQuest(currentQuest[0]);
            }

            currentQuest[0] = questId;
            currentQuest[1] = 4;
        } else {
            storeState(questStates, questId, 4);
        }

        GameManager.toastMessages.enqueue("恭喜可以完成任务:" + quest.name, 0);
    }

    /**
     * Same routing as hasStatus, but tests for state 5.
     */
    public final boolean isCompletedFor(int questId, int questType) {
        switch (questType) {
            case 0:
                if (currentQuest[0] == questId && currentQuest[1] == 5) {
                    return true;
                }

                break;
            case 1:
                if (lookupState(questStates, questId) == 5) {
                    return true;
                }

                break;
        }

        return false;
    }
    
    /**
     * When the slot holds this id, the table is not consulted, so a table row for the same id
     * cannot override the slot.
     */
    public final boolean isCompleted(int questId) {
        if (currentQuest[0] == questId) {
            if(currentQuest[1] == 5) {
                return true;
            }
        } else if(lookupState(questStates, questId) == 5) {
            return true;
        }

        return false;
    }
    
    /**
     * Checks state 4 with the same slot-first rule as isCompleted.
     */
    public final boolean isReadyToTurnIn(int questId) {
        if (currentQuest[0] == questId) {
            if(currentQuest[1] == 4) {
                return true;
            }
        } else {
            if(lookupState(this.questStates, questId) == 4) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns the cached Task from the active list. An entry with a null name is reloaded through
     * Task.loadTask without replacing the cached entry. An id missing from the list is loaded and
     * appended, so even a plain lookup grows the active list.
     */
    public final Task getQuest(int questId) {
        for (int i = 0; i < this.getActiveCount(); i++) {
            if (activeQuests[i].id == questId) {
                if (activeQuests[i].name == null) {
                    return Task.loadTask(questId);
                } else {
                    return activeQuests[i];
                }
            }
        }

        Task quest = Task.loadTask(questId);
        addActiveQuest(quest);
        return quest;
    }

    /**
     * Type 0 gives a one-element array holding the current quest, or null when the slot id is not
     * positive. Type 1 counts table rows with a positive id and a nonzero state other than 5, then
     * fills an array of exactly that size in a second pass; it gives null when there are none.
     * Other types give null.
     */
    public final Task[] getQuests(int type) {
        switch (type) {
            case 0:
                if (currentQuest[0] > 0) {
                    Task[] tasks = new Task[1];
                    tasks[0] = getQuest(currentQuest[0]);
                    return tasks;
                }

                break;
            case 1:
                int activeCount = 0;

                for (int i = 0; i < questStates.length; i++) {
                    if (questStates[i][0] > 0 && hasStatus(questStates[i][0], 1) && !isCompletedFor(questStates[i][0], 1)) {
                        activeCount++;
                    }
                }

                if (activeCount <= 0) {
                    return null;
                }

                Task[] tasks = new Task[activeCount];
                int count = 0;

                for (int i = 0; i < questStates.length; i++) {
                    if (questStates[i][0] > 0 && hasStatus(questStates[i][0], 1) && !isCompletedFor(questStates[i][0], 1)) {
                        tasks[count] = getQuest(questStates[i][0]);
                        count++;
                    }
                }

                return tasks;
        }

        return null;
    }

    /**
     * Builds the dialog text as a congratulation line with the quest name, followed by any prize
     * lines built from prizeId.
     */
    public final void completeQuest(int questId) {
        Task quest = getQuest(questId);
        String[] lines = null;
        
        if (quest.prizeId >= 0) {
            lines = GameManager.prizeTable.grantPrize(quest.prizeId, GameManager.getPlayerData(), GameManager.party, 0);
        }

        String[] allLines = null;
        String prefix = "恭喜完成任务:";

        if (lines == null) {
            allLines = new String[1];
            allLines[0] = prefix + quest.name;
        } else {
            allLines = new String[lines.length + 1];
            allLines[0] = prefix + quest.name;
            for (int i = 1; i < allLines.length; i++) {
                allLines[i] = lines[i - 1];
            }
        }

        // Takes back the goods handed out on acceptance and the goods the quest asked for.
        if (quest.taskGoods != null) {
            for (int i = 0; i < quest.taskGoods.length; i++) {
                GameManager.getPlayerData().removeItemByKind(quest.taskGoods[i][1], quest.taskGoods[i][0], quest.taskGoods[i][2]);
            }
        }

        if (quest.needGoods != null) {
            for (int i = 0; i < quest.needGoods.length; i++) {
                GameManager.getPlayerData().removeItemByKind(quest.needGoods[i][1], quest.needGoods[i][0], quest.needGoods[i][2]);
            }
        }

        // Each row is [a, b, c, d, copies]. removeEntry gets the first four values and is
        // called copies times, so a row ending in 0 removes nothing.
        if (quest.needEquipment != null) {
            for (int i = 0; i < quest.needEquipment.length; i++) {
                for (int j = 0; j < quest.needEquipment[i][4]; j++) {
                    GameManager.getPlayerData().removeEntry(quest.needEquipment[i][0], quest.needEquipment[i][1], quest.needEquipment[i][2], quest.needEquipment[i][3]);
                }
            }
        }
        
        // loopType 0 finishes the quest for good with status 5; any other loopType resets it to 0
        // so it can be taken again.
        if (quest.loopType == 0) {
            GameManager.questLog.setQuestState(questId, 5);
        } else {
            System.out.println("任务复位:" + quest.id);
            GameManager.questLog.setQuestState(questId, 0);
        }

        // Frees the quest's kill triplets, keeping the used ones at the front where addKill looks.
        int[] counts = new int[killCounts.length];
        for (int i = 0, n = 0; i < killCounts.length / 3; i++) {
            if (killCounts[i * 3] != questId) {
                System.arraycopy(killCounts, i * 3, counts, n++ * 3, 3);
            }
        }
        killCounts = counts;

        removeActiveQuest(questId);
        NpcConfig com = new NpcConfig();
        com.labels = allLines;
        com.level = 1;
        com.kind = 2;

        // The command is shown only when a map scene exists; the state changes above happen
        // regardless.
        if(game.scene != null) {
            game.scene.startDialog(com);
        }
    }

    /**
     * Reads the slot, the table and the kill counts in that order, which must match writeState. An
     * exception is printed and swallowed, leaving the fields read so far replaced and the rest as
     * they were.
     */
    public static final void readState(DataInputStream dataInputStream, QuestLog questLog) {
        try {
            questLog.currentQuest = DataStreams.readIntArray(dataInputStream);
            questLog.questStates = DataStreams.readIntMatrix(dataInputStream);
            questLog.killCounts = DataStreams.readIntArray(dataInputStream);
            
            // A stored null kill array is replaced with ten empty triplets so addKill keeps
            // working.
            if(questLog.killCounts == null) {
                 questLog.killCounts = new int[10 * 3];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes in the order readState expects; failures are printed and swallowed.
     */
    public static final void writeState(DataOutputStream dataOutputStream, QuestLog questLog) {
        try {
            DataStreams.writeIntArray(dataOutputStream, questLog.currentQuest);
            DataStreams.writeIntMatrix(dataOutputStream, questLog.questStates);
            DataStreams.writeIntArray(dataOutputStream, questLog.killCounts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
