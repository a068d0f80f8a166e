/*
 * Builds an upgraded piece of equipment from a target item and a material item, then settles a
 * paid random roll on it. makeAdvanced and makeSpread return the candidate piece, or null when the
 * inputs do not qualify. resolveChance deducts threshold points and rolls against chanceFor. On
 * success it adds the candidate; otherwise it removes the given item and adds the fallback
 * instead.
 */
package unnamed;

public final class ChanceRules {



    /**
     * Point cost of one roll, and also the minimum isOverThreshold requires, so exactly 2000
     * points qualifies.
     */
    public static int threshold = 2000;

    public static final boolean isOverThreshold(ItemManager itemManager) {
        if (itemManager.points < threshold) {
            return false;
        }
        return true;
    }

    /**
     * Success percentage. Kind 0 maps quality tiers: 4-7 gives 100, 8-11 gives 70, 12-15 gives 50,
     * 16-19 gives 10. Kind 1 maps positions 1-6 to 100 down to 8. The unlock flag or any other
     * case gives 100.
     */
    private static final int chanceFor(int kind, Equipment equipment) {
        if (GameManager.itemsUnlocked) {
            return 100;
        }
        if (kind == 0) {
            switch (equipment.quality / 4 - 1) {
                case 0:
                    return 100;
                case 1:
                    return 70;
                case 2:
                    return 50;
                case 3:
                    return 10;
            }
        }
        if (kind == 1) {
            switch (equipment.position) {
                case 1:
                    return 100;
                case 2:
                    return 80;
                case 3:
                    return 60;
                case 4:
                    return 40;
                case 5:
                    return 20;
                case 6:
                    return 8;
            }
        }
        return 100;
    }

    public static final boolean resolveChance(Equipment equipment, ItemManager itemManager, int kind, Equipment fallback, Item item) {
        // Null arguments return before any points are spent.
        if (equipment == null || fallback == null || item == null) {
            return false;
        }
        itemManager.addPoints(-threshold);
        if (UiUtil.randomInRange(0, 100) <= chanceFor(kind, equipment)) {
            itemManager.addItem(equipment, 1);
            return true;
        }
        itemManager.removeItem(item, 1);
        if (kind == 1) {
            fallback.position = 0;
            // Clears position and rounds quality down to a multiple of 4, so 13 becomes 12, before
            // the fallback is granted.
            fallback.quality = fallback.quality / 4 * 4;
        }
        itemManager.addItem(fallback, 1);
        return false;
    }

    public static final Equipment makeAdvanced(Item target, Item material) {
        if (target == null || material == null || target.kind != 1 || material.kind != 3) {
            return null;
        }
        Equipment e1 = (Equipment) target;
        int position = e1.position;
        int quality = e1.quality;
        // Only material id 1 works here, and position 6 is the cap.
        if (e1.position >= 6 || material.id != 1) {
            return null;
        }
        position++;
        if (e1.quality < 15) {
            // Quality stops rising at 15: position 2 with quality 14 yields position 3 with
            // quality 15.
            quality++;
        }
        Equipment e2 = (Equipment) ItemManager.findItem(1, e1.id);
        return e2.upgrade(position, e1.effectIndex, quality, 0);
    }

    public static final Equipment makeSpread(Item target, Item material) {
        if (target == null || material == null || target.kind != 1 || material.kind != 3) {
            return null;
        }
        Equipment e1 = (Equipment) target;
        int effectIndex = 0;
        int quality = e1.quality;
        if (material.id < 2) {
            return null;
        }
        // Material id 2 selects effect 0, id 3 selects effect 1, and so on.
        effectIndex = material.id - 2;
        // Only a piece with no effect and quality below 12 gains a tier, so quality 5 becomes 9.
        if (e1.quality / 4 < 3 && e1.effectIndex == -1) {
            quality = e1.quality + 4;
        }
        Equipment e2 = (Equipment) ItemManager.findItem(1, e1.id);
        return e2.upgrade(e1.position, effectIndex, quality, 0);
    }
}
