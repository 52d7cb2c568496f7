/**
 * Keeps the enemies of the current stage and drives their spawning, their damage and the start of
 * battle. spawnUnits must run first, because it sizes units from LevelScreen.stageFlag and the
 * other loops index units up to the static unitCount. selectSkill picks a primary and a secondary
 * data table by id, attackTarget revives the first inactive enemy with one of them, and
 * applyAttack hands every enemy the player's hit. updateBattleState sets
 * PlayerCharacter.battleState to 1 once an enemy is close, and clearTargets drops the tables and
 * deactivates all enemies. This class only ever nulls targetIndices, so it must be assigned
 * elsewhere before attackTarget runs.
 */
public final class UnitPool {

    public GameView gameState;
    public LevelScreen gameConfig;

    /**
     * Static, so it is shared by all pools; it stays -1 until spawnUnits sets it to stageFlag.
     */
    public static int unitCount = -1;
    public Enemy[] units = null;
    /**
     * Makes the stage-1 extra action in updateBattleState fire only once per pool.
     */
    public boolean spawnedExtra = false;

    public int[] targetIndices; // last launch argument for the primary [0] and secondary [1] table
    public int[] primaryTargets = null;
    public int[] secondaryTargets = null;

    // Skill data tables chosen by selectSkill
    public int[] skill10Data, skill25Data, skill32Data, skill43Data,
            skill1Data, skill2Data,
            skill5Data, skill6Data,
            skill8Data, skill9Data,
            skill14Data, skill15Data,
            skill19Data, skill20Data,
            skill27Data, skill28Data,
            skill34Data, skill35Data;

    { // instance initializer
        // selectSkill stores references to these arrays, not copies, so all spawns from one id
        // share the same array.
        skill10Data = new int[]{58, 28, 600, 200, 2, 0};
        skill25Data = new int[]{100, 84, 800, 300, 3, 0};
        skill32Data = new int[]{136, 96, 1500, 400, 1, 0};
        skill43Data = new int[]{160, 122, 2200, 800, 4, 0};
        skill1Data = new int[]{20, 6, 82, 20, 3, 7};
        skill2Data = new int[]{22, 8, 66, 20, 1, 0};
        skill5Data = new int[]{32, 9, 122, 30, 3, 7};
        skill6Data = new int[]{34, 10, 118, 30, 1, 0};
        skill8Data = new int[]{49, 15, 142, 40, 2, 0};
        skill9Data = new int[]{51, 14, 118, 40, 1, 0};
        skill14Data = new int[]{64, 22, 189, 70, 3, 7};
        skill15Data = new int[]{65, 26, 181, 70, 1, 0};
        skill19Data = new int[]{94, 50, 344, 80, 3, 6};
        skill20Data = new int[]{98, 48, 336, 80, 1, 0};
        skill27Data = new int[]{109, 53, 378, 100, 3, 5};
        skill28Data = new int[]{113, 68, 349, 100, 1, 0};
        skill34Data = new int[]{140, 68, 431, 80, 3, 6};
        skill35Data = new int[]{144, 70, 420, 80, 0, 0};
    }

    public UnitPool(GameView gameState, LevelScreen gameConfig) {
        this.gameState = gameState;
        this.gameConfig = gameConfig;
    }

    /**
     * Old entries are nulled before the array is replaced. With stageFlag 3, three new enemies are
     * made; with 0 or less, units becomes null and unitCount holds that value, so the loops
     * elsewhere do nothing.
     */
    public final void spawnUnits() {
        if (units != null) {
            for (int i = 0; i < units.length; i++)
                units[i] = null;
        }
        unitCount = LevelScreen.stageFlag;
        if (LevelScreen.stageFlag > 0) {
            units = new Enemy[unitCount];
            for (int i = 0; i < unitCount; i++)
                units[i] = new Enemy(gameState, gameConfig);
        } else {
            units = null;
        }
    }

    /**
     * Each unit is hit with kind. With weapon 5, element 1 flips the sign and pauses, and element 3
     * doubles it; weapon 6 does the same for elements 4 and 0. With kind 10 and units of elements
     * 3, 1, 2, the units receive 20, -10, then 10. damageResult is cleared after every unit.
     */
    public final void applyAttack(int kind, int pivotX, int pivotY, int[] data, int[] targetList) {
        for (int i = 0; i < unitCount; i++) {
            int dmg = kind;
            if (PlayerCharacter.weaponIndex == 5) {
                if (units[i].scoreValue == 1) {
                    dmg = -dmg;
                    GameView.paused = true;
                } else if (units[i].scoreValue == 3) {
                    dmg *= 2;
                }
            } else if (PlayerCharacter.weaponIndex == 6) {
                if (units[i].scoreValue == 4) {
                    dmg = -dmg;
                    GameView.paused = true;
                } else if (units[i].scoreValue == 0) {
                    dmg *= 2;
                }
            }
            units[i].collideAttack(PlayerCharacter.posX, PlayerCharacter.posY, pivotX, pivotY, PlayerCharacter.moveMode, data, targetList, dmg);
        }
        // Reset once, after the loop over all enemies has finished.
        PlayerCharacter.damageResult = 0;
    }

    public final void attackTarget(int kind, int subType) {
        // At most one enemy is spawned per call, into the first inactive slot; when all are active
        // nothing happens.
        for (int i = 0; i < unitCount; i++) {
            if (!units[i].active) {
                // While pendingRedraw is set, the primary table is always used.
                if (GameView.pendingRedraw) {
                    units[i].spawn(kind, subType, primaryTargets, 5, 0, targetIndices[0]);
                } else {
                    // The secondary table is used only when its index is non-negative and the
                    // random roll is 5 or less. For example, targetIndices {2, -1} always spawns
                    // from the primary table with index 2.
                    if (targetIndices[1] >= 0 && gameState.randomInt(0, 10) <= 5) {
                        units[i].spawn(kind, subType, secondaryTargets, 5, 1, targetIndices[1]);
                    } else {
                        units[i].spawn(kind, subType, primaryTargets, 5, 0, targetIndices[0]);
                    }
                }
                return;
            }
        }
    }

    public final void clearTargets() {
        primaryTargets = null;
        secondaryTargets = null;
        targetIndices = null;
        // units is null when the stage has no enemies, and this check keeps the loop from throwing
        // a NullPointerException.
        if (units != null) {
            for (int i = 0; i < unitCount; i++) {
                if (units[i].active)
                    units[i].active = false;
            }
        }
    }

    public final void updateBattleState() {
        // Acts only while no battle is running (battleState 0).
        if (PlayerCharacter.battleState != 0)
            return;
        // With pendingRedraw set, battle starts whenever the stage has enemies, without checking
        // distance.
        if (GameView.pendingRedraw) {
            if (LevelScreen.stageFlag > 0) {
                PlayerCharacter.effectActive = true;
                PlayerCharacter.battleState = 1;
            } else {
                PlayerCharacter.effectActive = false;
                PlayerCharacter.battleState = 0;
            }
            return;
        }
        for (int i = 0; i < unitCount; i++) {
            if (units[i].active && units[i].inAttackRange(10)) {
                // On stage 1, the first enemy in range raises pendingAction 1 and returns without
                // starting battle; after that, battle waits while stepPending is set.
                if (LevelScreen.stageIndex == 1) {
                    if (!spawnedExtra) {
                        LevelScreen.pendingAction = 1;
                        spawnedExtra = true;
                        return;
                    }
                    if (LevelScreen.stepPending)
                        return;
                }
                PlayerCharacter.effectActive = true;
                PlayerCharacter.battleState = 1;
                return;
            }
        }
    }

    public final void selectSkill(int skillId) {
        int[] primary = null;
        int[] secondary = null;
        // Ids that share a case share tables; for example, 5, 6 and 7 all use skill5Data and
        // skill6Data. Ids not listed leave both fields as they were.
        switch (skillId) {
            case 1:
                primary = skill1Data;
                break;
            case 2:
                primary = skill1Data;
                secondary = skill2Data;
                break;
            case 5:
            case 6:
            case 7:
                primary = skill5Data;
                secondary = skill6Data;
                break;
            case 8:
            case 9:
            case 11:
            case 12:
                primary = skill8Data;
                secondary = skill9Data;
                break;
            case 10:
                primary = skill10Data;
                break;
            case 14:
            case 15:
            case 16:
                primary = skill14Data;
                secondary = skill15Data;
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                primary = skill19Data;
                secondary = skill20Data;
                break;
            case 25:
                primary = skill25Data;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                // Here the lower-numbered table goes to secondary, the reverse of the other paired
                // cases.
                secondary = skill27Data;
                primary = skill28Data;
                break;
            case 32:
                primary = skill32Data;
                break;
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
                secondary = skill34Data;
                primary = skill35Data;
                break;
            case 43:
                primary = skill43Data;
                break;
        }
        // Cases that set only a primary table (1, 10, 25, 32 and 43) keep the previous secondary
        // table.
        if (primary != null)
            primaryTargets = primary;
        if (secondary != null)
            secondaryTargets = secondary;
    }
}
