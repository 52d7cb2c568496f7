/**
 * Runs one map enemy or boss: spawning, per-frame movement and attack decisions, and drawing with
 * damage and death handling. spawn loads stats and sprite cell sizes. Each frame, update shifts
 * the screen position by the scroll and then patrols, chases or starts an attack, while render
 * draws the current actState and carries the attack, hit and death sequences through to their end.
 * actState links them: 0 idle or moving, 1 attacking, 2 being hit, 3 dying, 7 and 8 a timed
 * special state; update and chase set 1, collideAttack sets 2, and render sets 0, 3 and 8. When
 * GameView.pendingRedraw is set the boss path runs instead, chosen by GameView.selection. Much
 * state is shared through static fields of GameView, LevelScreen, PlayerCharacter and this class,
 * so the order in which enemies write them matters.
 */
public final class Enemy extends MapActor {
	/**
	 * Countdown in frameDelay units, armed to 1000 by drawAt; update sets
	 * PlayerCharacter.battleState to 7 when it crosses zero, and -1 (the spawn and death value)
	 * keeps it idle.
	 */
	public long selCnt = -1L;
	public boolean offscreen;
	/**
	 * Set when chase starts an attack and cleared when render ends it, so no second attack can
	 * start while one is playing.
	 */
	public boolean actionLock;
	public int health;
	public int maxHealth;
	/**
	 * Passed to world.addExperience when the enemy finishes dying.
	 */
	public int dropItem;
	public int attackPower;
	public int damageBase;
	public int scoreValue;
	public int goldValue;
	/**
	 * 0 up, 1 right, 2 down, 3 left, as used by the tryMove methods; it also picks the
	 * sprite-sheet row when drawing.
	 */
	public int direction;
	/**
	 * Screen-space top-left of the body; update adds the scroll offsets each frame.
	 */
	public int posX;
	public int posY;
	public int animFrame;
	public int attackFrame;
	/**
	 * Frame index of the hit sequence in render case 2.
	 */
	public int attackTick;
	public int deathFrame;
	public int bodyWidth;
	public int bodyHeight;
	public int attackWidth;
	public int attackHeight;
	public int hitWidth;
	public int hitHeight;
	public int deathWidth;
	public int deathHeight;
	/**
	 * Pixels moved per successful tryMove call.
	 */
	public int stepSize = 4;
	// 身近スプライトのフレーム設定
	public int[] nearFrameCounts = new int[3];
	/**
	 * Active tables filled by setStance: index 0 is the walk sheet, 1 the attack sheet and 2 the
	 * fall sheet; counts split sheet width into columns and divisors split height into rows.
	 */
	public int[] nearFrameDivisors = new int[3];
	/**
	 * Source tables indexed by pStance 0 to 4 in setStance; every third entry is 1, so each fall
	 * sheet is one cell and the hit state in render lasts a single call.
	 */
	public final int[] nearIdleFrames = { 3, 1, 1 };
	public final int[] nearIdleDivisors = { 3, 3, 3 };
	public final int[] nearRunFrames = { 2, 1, 1 };
	public final int[] nearRunDivisors = { 1, 1, 1 };
	public final int[] nearJumpFrames = { 1, 1, 1 };
	public final int[] nearJumpDivisors = { 1, 1, 1 };
	public final int[] nearFallFrames = { 2, 1, 1 };
	public final int[] nearFallDivisors = { 1, 1, 1 };
	public final int[] nearAttackFrames = { 2, 1, 1 };
	public final int[] nearAttackDivisors = { 3, 3, 3 };
	/**
	 * Only the value 2 matters here: spawn then places the body 5 pixels higher.
	 */
	public int moveMode;
	/**
	 * 0 for pStance 0 and 4, 1 otherwise; update uses it to choose between chasing and the
	 * range-check attack.
	 */
	public int stance;
	public LevelScreen world;
	/**
	 * Centre of the square patrol area, taken from the spawn point.
	 */
	public int homeX;
	public int homeY;
	public int pStance;
	public int idleTicks = 0;
	/**
	 * Counts down by frameDelay in update; while it is not positive idleTicks is held at 0.
	 */
	public long damageTimer = 0;
	/**
	 * Static, so one value scales damage for every enemy.
	 */
	public static int damageStreak = 0;
	public static int lastDamage = 0;
	/**
	 * Counts patrol calls; every fifth one picks a new random direction.
	 */
	public int turnCounter = 0;
	public int randomGridX;
	/**
	 * Negative means an attack may start; reset to 7000, 7500 or 6000 depending on the path that
	 * used it.
	 */
	public long attackCooldown;
	public long frameTimer;
	/**
	 * Time left in actState 8, set to 6000 in render.
	 */
	public long windowTimer;
	/**
	 * Static delay before the boss answers GameView.initialized; shared by all instances.
	 */
	public static long soundTimer = 0;
	/**
	 * Only entries 1 and 3 are used, by chase, to alternate which axis leads on diagonal
	 * approaches.
	 */
	public boolean[] directionToggles = new boolean[4];
	public int enemyKind = 0;
	public int comboStage = 0;
	/**
	 * Tenths of maxHealth below which a boss enters the next combo stage; only entry 0 is
	 * reachable because the check needs comboStage below 1.
	 */
	public int[] comboThreshold = { 5, 2 };
	/**
	 * The same for the fourth boss: 60%, 30% and 10% of maxHealth.
	 */
	public int[] comboThreshold2 = { 6, 3, 1 };
	/**
	 * Static, one entry per boss selection; each boss's death branch clears its own entry.
	 */
	public static boolean[] capsuleCaptured = { true, true, true, true };
	/**
	 * Damage waiting to be applied by render; collideAttack overwrites it rather than adding.
	 */
	public int pendingDamage = 0;

	/**
	 * New enemies start inactive, so update and render do nothing until spawn runs.
	 */
	public Enemy(GameView psgm, LevelScreen map) {
		display = psgm;
		world = map;
		active = false;
		offscreen = false;
	}

	/**
	 * Copies the frame and row tables for a pStance into the active tables and sets stance. pColor
	 * must be 0 to 4; for any other value the sources stay null and System.arraycopy throws
	 * NullPointerException. In boss mode the tables are left unchanged.
	 */
	private void setStance(int pColor) {
		int[] psgmColorCode = null;
		int[] psgmCellX = null;
		if (GameView.pendingRedraw) {
			return;
		}
		if (pColor == 0) {
			psgmColorCode = nearIdleFrames;
			psgmCellX = nearIdleDivisors;
			stance = 0;
		} else if (pColor == 1) {
			psgmColorCode = nearRunFrames;
			psgmCellX = nearRunDivisors;
			stance = 1;
		} else if (pColor == 2) {
			psgmColorCode = nearJumpFrames;
			psgmCellX = nearJumpDivisors;
			stance = 1;
		} else if (pColor == 3) {
			psgmColorCode = nearFallFrames;
			psgmCellX = nearFallDivisors;
			stance = 1;
		} else if (pColor == 4) {
			psgmColorCode = nearAttackFrames;
			psgmCellX = nearAttackDivisors;
			stance = 0;
		}
		System.arraycopy(psgmColorCode, 0, nearFrameCounts, 0, 3);
		System.arraycopy(psgmCellX, 0, nearFrameDivisors, 0, 3);
	}

	/**
	 * Reuses this instance for a new enemy. monsterData holds attack power, damage base, health,
	 * experience value, score and gold at indices 0 to 5; null keeps the previous stats. Health
	 * starts at its maximum.
	 */
	public final void spawn(int spawnX, int spawnY, int[] monsterData, int threshold, int kind, int pStance) {
		if (monsterData != null) {
			attackPower = monsterData[0];
			damageBase = monsterData[1];
			health = monsterData[2];
			maxHealth = health;
			dropItem = monsterData[3];
			scoreValue = monsterData[4];
			goldValue = monsterData[5];
		}
		enemyKind = kind;
		stance = stance;
		this.pStance = pStance;
		// Must run before the size calculation below, which divides by the tables it fills.
		setStance(pStance);
		// パラメータのセットアップ
		selCnt = -1;
		homeX = spawnX;
		homeY = spawnY;
		actState = 0;
		animFrame = 0;
		attackFrame = 0;
		deathFrame = 0;
		active = true;
		offscreen = false;
		if (!GameView.pendingRedraw) {
			if (enemyKind == 0) {
				// Cell size is sheet size over the column and row counts: with the idle tables, a
				// walk sheet of 96x120 gives 32x40 cells.
				bodyWidth = ResourceTable.enemyWalk0.width / nearFrameCounts[0];
				bodyHeight = ResourceTable.enemyWalk0.height / nearFrameDivisors[0];
				attackWidth = ResourceTable.enemyAttack0.width / nearFrameCounts[1];
				attackHeight = ResourceTable.enemyAttack0.height / nearFrameDivisors[1];
				hitWidth = ResourceTable.enemyFall0.width / nearFrameCounts[2];
				hitHeight = ResourceTable.enemyFall0.height / nearFrameDivisors[2];
				// The disappear sheet is one column of four rows; render case 3 steps through the
				// first three.
				deathWidth = ResourceTable.enemyDisappear.width;
				deathHeight = ResourceTable.enemyDisappear.height / 4;
			} else if (enemyKind == 1) {
				bodyWidth = ResourceTable.enemyWalk1.width / nearFrameCounts[0];
				bodyHeight = ResourceTable.enemyWalk1.height / nearFrameDivisors[0];
				attackWidth = ResourceTable.enemyAttack1.width / nearFrameCounts[1];
				attackHeight = ResourceTable.enemyAttack1.height / nearFrameDivisors[1];
				hitWidth = ResourceTable.enemyFall1.width / nearFrameCounts[2];
				hitHeight = ResourceTable.enemyFall1.height / nearFrameDivisors[2];
				deathWidth = ResourceTable.enemyDisappear.width;
				deathHeight = ResourceTable.enemyDisappear.height / 4;
			}
		} else {
			// Boss mode: one third of the boss sheet wide and its full height.
			bodyWidth = ResourceTable.boss.width / 3;
			bodyHeight = ResourceTable.boss.height;
		}
		// 座標補正値
		posX = spawnX + scrollX;
		// Feet land at spawnY minus scrollY; moveMode 2 lifts the body 5 more pixels. With spawnY
		// 200, bodyHeight 40 and scrollY 0, posY is 160, or 155 in that mode.
		if (moveMode == 2) {
			posY = (spawnY - 5) - scrollY - bodyHeight;
		} else {
			posY = spawnY - bodyHeight - scrollY;
		}
	}

	private void rollDamage() {
		// Writes the static lastDamage, which render reads right after this call to build its
		// damage roll.
		lastDamage = damageBase;
		// The shared defence modifier cuts defence 10% per point: 10 at modifier 2 gives 8. The
		// field is static, so it works on every enemy.
		lastDamage = ((lastDamage * (100 - damageStreak * 10) / 100));
	}

	/**
	 * Walks the enemy around a square of half-width pRange centred on (pX, pY). When the next step
	 * would leave the square it only turns clockwise (up, right, down, left); otherwise the
	 * tryMove call steps or turns. Example: centre y 200, range 40, posY 162, stepSize 4, going
	 * up: 158 is below 160, so direction becomes 1 and nothing moves.
	 */
	private void patrol(int pX, int pY, int pRange) {
		int enemyDirState, nextDir;
		turnCounter++;
		// A fresh random heading every fifth call keeps the walk from being a pure clockwise loop.
		if (turnCounter == 5) {
			turnCounter = 0;
			randomGridX = display.randomInt(0, 3);
			direction = randomGridX;
		}
		enemyDirState = direction;
		switch (enemyDirState) {
		case 0:
			nextDir = 0;
			if (enemyDirState != nextDir) {
				direction = 0;
				return;
			}
			if (posY - stepSize < pY - pRange) {
				direction = 1;
				return;
			}
			tryMoveUp();
			break;
		case 1:
			nextDir = 1;
			if (enemyDirState != nextDir) {
				direction = 1;
				return;
			}
			if (posX + stepSize > pX + pRange) {
				direction = 2;
				return;
			}
			tryMoveRight();
			break;
		case 2:
			nextDir = 2;
			if (enemyDirState != nextDir) {
				direction = 2;
				return;
			}
			if (posY + stepSize > pY + pRange) {
				direction = 3;
				return;
			}
			tryMoveDown();
			break;
		case 3:
			nextDir = 3;
			if (enemyDirState != nextDir) {
				direction = 3;
				return;
			}
			if (posX - stepSize < pX - pRange) {
				direction = 0;
				return;
			}
			tryMoveLeft();
			break;
		}
	}

	/**
	 * Per-frame logic; render does the drawing and finishes the sequences started here. The scroll
	 * offsets are added before any early return below, so they apply even while off screen or
	 * busy.
	 */
	public final void update() {
		if (!active) {
			return;
		}
		if (damageTimer > 0) {
			damageTimer -= GameView.frameDelay;
		} else {
			idleTicks = 0;
		}
		// Ends the state 8 window once windowTimer runs out, returning to state 0.
		if (actState == 8) {
			windowTimer -= GameView.frameDelay;
			if (windowTimer < 0) {
				actState = 0;
			}
		}
		posX += scrollX;
		posY += scrollY;
		if (offscreen) {
			return;
		}
		// Only an idle enemy (state 0) moves or decides; attack, hit and death frames are driven
		// from render.
		if (actState != 0) {
			return;
		}
		// drawAt arms this; when it runs out the player's battleState becomes 7.
		if (selCnt > 0) {
			selCnt -= GameView.frameDelay;
			if (selCnt <= 0) {
				PlayerCharacter.battleState = 7;
			}
		}
		// Enemies freeze while the player's battleState is 2 or 3.
		if (PlayerCharacter.battleState == 2 || PlayerCharacter.battleState == 3) {
			return;
		}
		if (!GameView.pendingRedraw && (enemyKind == 0 || enemyKind == 1)) {
			switch (actState) {
			case 0:
				// pStance 1 to 3 advance a frame every 500 ms of frameDelay; 0 and 4 step a frame
				// every update.
				if (pStance != 0 && pStance != 4) {
					frameTimer -= GameView.frameDelay;
					if (frameTimer < 0) {
						animFrame++;
						frameTimer = 500;
					}
					if (animFrame >= nearFrameCounts[0])
						animFrame = 0;
				} else {
					animFrame++;
					if (animFrame >= nearFrameCounts[0])
						animFrame = 0;
				}
				break;
			}
		}
		if (!GameView.pendingRedraw) {
			if (stance == 0) {
				// Chasing waits for both the cooldown and a clear PlayerCharacter.damageResult;
				// otherwise the enemy patrols 40 pixels around home while the cooldown runs.
				if (attackCooldown < 0 && PlayerCharacter.damageResult == 0) {
					// targetsPlayer chooses the player's map box and frame size, or its screen
					// position with a fixed 29x41 box.
					if (LevelScreen.targetsPlayer()) {
						chase(PlayerCharacter.posX, PlayerCharacter.posY,
								PlayerCharacter.frameWidths[0],
								PlayerCharacter.frameHeights[0]);
					} else {
						chase(PlayerCharacter.screenX, PlayerCharacter.screenY, 29, 41);
					}
				} else {
					attackCooldown -= GameView.frameDelay;
					patrol(homeX, homeY, 40);
				}
			} else if (stance == 1) {
				if (actState == 1) {
					return;
				}
				// Stance 1 checks range only once per 7500 ms cycle: the cooldown is reset whether
				// or not the player is within 10 pixels.
				if (attackCooldown >= 0) {
					attackCooldown -= GameView.frameDelay;
					return;
				}
				attackCooldown = 7500;
				if (inAttackRange(10) && actionLock != true) {
					actState = 1;
					return;
				}
			}
		} else {
			// Boss mode: every 6000 ms an unlocked boss attacks, switching LevelScreen to
			// gameState 7 and raising the attack or defence drop flag according to targetsPlayer.
			if (attackCooldown < 0) {
				attackCooldown = 6000;
				if (actionLock != true) {
					LevelScreen.gameState = 7;
					actState = 1;
					LevelScreen.pendingSelection = 0;
					if (LevelScreen.targetsPlayer()) {
						LevelScreen.dropAttackFlag = true;
					} else {
						LevelScreen.dropDefenseFlag = true;
					}
				}
			} else {
				attackCooldown -= GameView.frameDelay;
			}
			// Answers GameView.initialized once soundTimer is negative: any selection but 3 always
			// attacks with gameState 6, and selection 3 only when randomInt(0, 100) returns below
			// 80. The flag is cleared first, so each raise gets one answer.
			if (GameView.initialized) {
				if (soundTimer < 0) {
					GameView.initialized = false;
					if (GameView.selection != 3) {
						actState = 1;
						LevelScreen.gameState = 6;
						LevelScreen.pendingSelection = 1;
						return;
					} else {
						if (display.randomInt(0, 100) < 80) {
							actState = 1;
							LevelScreen.pendingSelection = 1;
							LevelScreen.gameState = 6;
							return;
						}
					}
				} else {
					soundTimer -= GameView.frameDelay;
				}
			}
		}
	}

	/**
	 * Checks the step against the map in world pixels at the feet: camera tile times 16, minus the
	 * pixel offset, plus the screen position. Both checks, with final argument 1 and then 3, must
	 * pass. If already facing up it moves stepSize; otherwise it only turns, so a new heading
	 * costs one call. True means passable, not moved.
	 */
	private boolean tryMoveUp() {
		if (canMoveUp(LevelScreen.cameraTileX * 16 - LevelScreen.pixelOffsetX + posX,
				LevelScreen.cameraTileY * 16 - LevelScreen.pixelOffsetY + posY + bodyHeight, bodyWidth, stepSize, 1)) {
			if (canMoveUp(LevelScreen.cameraTileX * 16 - LevelScreen.pixelOffsetX + posX,
					LevelScreen.cameraTileY * 16 - LevelScreen.pixelOffsetY + posY + bodyHeight, bodyWidth, stepSize, 3)) {
				if (direction == 0) {
					posY -= stepSize;
				} else {
					direction = 0;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as tryMoveUp, for the right and direction 1.
	 */
	private boolean tryMoveRight() {
		if (canMoveRight(LevelScreen.cameraTileX * 16 - LevelScreen.pixelOffsetX + posX,
				LevelScreen.cameraTileY * 16 - LevelScreen.pixelOffsetY + posY + bodyHeight, bodyWidth, stepSize, 1)) {
			if (canMoveRight(LevelScreen.cameraTileX * 16 - LevelScreen.pixelOffsetX + posX,
					LevelScreen.cameraTileY * 16 - LevelScreen.pixelOffsetY + posY + bodyHeight, bodyWidth, stepSize, 3)) {
				if (direction == 1) {
					posX += stepSize;
				} else {
					direction = 1;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as tryMoveUp, for down and direction 2.
	 */
	private boolean tryMoveDown() {
		if (canMoveDown(LevelScreen.cameraTileX * 16 - LevelScreen.pixelOffsetX + posX,
				LevelScreen.cameraTileY * 16 - LevelScreen.pixelOffsetY + posY + bodyHeight, bodyWidth, stepSize, 1)) {
			if (canMoveDown(LevelScreen.cameraTileX * 16 - LevelScreen.pixelOffsetX + posX,
					LevelScreen.cameraTileY * 16 - LevelScreen.pixelOffsetY + posY + bodyHeight, bodyWidth, stepSize, 3)) {
				if (direction == 2) {
					posY += stepSize;
				} else {
					direction = 2;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same as tryMoveUp, for the left and direction 3; canMoveLeft takes no width.
	 */
	private boolean tryMoveLeft() {
		if (canMoveLeft(LevelScreen.cameraTileX * 16 - LevelScreen.pixelOffsetX + posX,
				LevelScreen.cameraTileY * 16 - LevelScreen.pixelOffsetY + posY + bodyHeight, stepSize, 1)) {
			if (canMoveLeft(LevelScreen.cameraTileX * 16 - LevelScreen.pixelOffsetX + posX,
					LevelScreen.cameraTileY * 16 - LevelScreen.pixelOffsetY + posY + bodyHeight, stepSize, 3)) {
				if (direction == 3) {
					posX -= stepSize;
				} else {
					direction = 3;
				}
				return true;
			}
		}
		return false;
	}

//攻撃の判定関係
	private void chase(int pX, int pY, int pW, int pH) {
		// Moves toward the box (pX, pY, pW, pH), or faces it and attacks once the vertical extents
		// overlap. The first branch handles a player below (feet above its top plus 10), the
		// second a player above (top below its bottom minus 10). Within each, being left or right
		// of the box by the same 10-pixel margin picks a diagonal case.
		if (posY + bodyHeight < pY + 10) {
			if (posX + bodyWidth < pX + 10) {
				// Diagonal case: the toggle picks which axis leads. If the leading move is blocked
				// and the other works, the toggle flips so the other axis leads on the next call;
				// a leading move that succeeds leaves it alone.
				if (directionToggles[1]) {
					if (!tryMoveRight()) {
						if (!tryMoveDown())
							return;
						directionToggles[1] = false;
						return;
					}
				} else {
					if (!tryMoveDown()) {
						if (!tryMoveRight())
							return;
						directionToggles[1] = true;
						return;
					}
				}
			} else if (posX > pX + pW - 10) {
				if (directionToggles[3]) {
					if (!tryMoveLeft()) {
						if (!tryMoveDown())
							return;
						directionToggles[3] = false;
						return;
					}
				} else {
					if (!tryMoveDown()) {
						if (!tryMoveLeft())
							return;
						directionToggles[3] = true;
						return;
					}
				}
			} else if (!tryMoveDown()) {
				if (!tryMoveLeft()) {
					if (!tryMoveRight()) {
						if (!tryMoveUp())
							return;
					}
				}
			}
		} else if (posY > pY + pH - 10) {
			if (posX + bodyWidth < pX + 10) {
				if (directionToggles[1]) {
					if (!tryMoveRight()) {
						if (!tryMoveUp())
							return;
						directionToggles[1] = false;
						return;
					}
				} else {
					if (!tryMoveUp()) {
						if (!tryMoveRight())
							return;
						directionToggles[1] = true;
						return;
					}
				}
			} else if (posX > pX + pW - 10) {
				if (directionToggles[3]) {
					if (!tryMoveLeft()) {
						if (!tryMoveUp())
							return;
						directionToggles[3] = false;
						return;
					}
				} else {
					if (!tryMoveUp()) {
						if (!tryMoveLeft())
							return;
						directionToggles[3] = true;
						return;
					}
				}
			} else if (!tryMoveUp()) {
				if (!tryMoveLeft()) {
					if (!tryMoveRight()) {
						if (!tryMoveDown())
							return;
					}
				}
			}
		} else {
			// Attacks only while the player's battleState is 1 or 4.
			if ((PlayerCharacter.battleState == 1 || PlayerCharacter.battleState == 4) && actState == 0) {
				if (attackCooldown < 0) {
					// Faces along the axis with the larger gap between the body's bottom centre
					// and the player's, with ties going horizontal. Example: enemy mid 100, foot
					// 150; player mid 90, floor 170: diffX is -10, diffY is -20, and their
					// difference of 10 is above 0, so the enemy faces down. A call that turns
					// returns; the next call, already facing right, starts the attack.
					int enemyMidX = posX + bodyWidth / 2;
					int enemyFootY = posY + bodyHeight;
					int playerMidX = pX + (pW / 2);
					int playerFloorY = pY + pH;
					int diffX;
					int diffY;
					// Feet higher than the player's: the vertical choice is down.
					if (enemyFootY < playerFloorY) {
						if (enemyMidX > playerMidX) {
							diffX = playerMidX - enemyMidX;
							diffY = enemyFootY - playerFloorY;
							if (diffX - diffY > 0) {
								if (direction != 2) {
									direction = 2;
									return;
								}
								if (!actionLock) {
									actState = 1;
									actionLock = true;
									return;
								}
							} else {
								if (direction != 3) {
									direction = 3;
									return;
								}
								if (!actionLock) {
									actState = 1;
									actionLock = true;
									return;
								}
							}
						} else {
							diffX = enemyMidX - playerMidX;
							diffY = enemyFootY - playerFloorY;
							if (diffX - diffY > 0) {
								if (direction != 2) {
									direction = 2;
									return;
								}
								if (!actionLock) {
									actState = 1;
									actionLock = true;
									return;
								}
							} else {
								if (direction != 1) {
									direction = 1;
									return;
								}
								if (!actionLock) {
									actState = 1;
									actionLock = true;
									return;
								}
							}
						}
					} else if (enemyMidX > playerMidX) {
						diffX = playerMidX - enemyMidX;
						diffY = playerFloorY - enemyFootY;
						if (diffX - diffY > 0) {
							if (direction != 0) {
								direction = 0;
								return;
							}
							if (!actionLock) {
								actState = 1;
								actionLock = true;
								return;
							}
						} else {
							if (direction != 3) {
								direction = 3;
								return;
							}
							if (!actionLock) {
								actState = 1;
								actionLock = true;
								return;
							}
						}
					} else {
						diffX = enemyMidX - playerMidX;
						diffY = playerFloorY - enemyFootY;
						if (diffX - diffY > 0) {
							if (direction != 0) {
								direction = 0;
								return;
							}
							if (!actionLock) {
								actState = 1;
								actionLock = true;
								return;
							}
						} else {
							if (direction != 1) {
								direction = 1;
								return;
							}
							if (!actionLock) {
								actState = 1;
								actionLock = true;
								return;
							}
						}
					}
				} else {
					attackCooldown -= GameView.frameDelay;
				}
			}
		}
	}

	/**
	 * True when the player's box touches the body grown by range on every side; false for an
	 * inactive enemy.
	 */
	public final boolean inAttackRange(int range) {
		if (!active) {
			return false;
		}
		if (overlaps(posX - range, posY - range, bodyWidth + 2 * range, bodyHeight + 2 * range, PlayerCharacter.posX,
				PlayerCharacter.posY, PlayerCharacter.frameWidths[0],
				PlayerCharacter.frameHeights[0])) {
			return true;
		}
		return false;
	}

	/**
	 * Whether (px, py) lies inside the body grown by margin on every side.
	 */
	private boolean hitsPoint(int px, int py, int margin) {
		return overlaps(posX - margin, posY - margin, bodyWidth + 2 * margin, bodyHeight + 2 * margin, px, py, 0, 0);
	}

	/**
	 * The enemy counts as off screen only when it is further left than its attack width, higher
	 * than its body height, or past the right or bottom edge. Skipped in boss mode.
	 */
	public final void updateOffscreen() {
		if (!active) {
			return;
		}
		if (!GameView.pendingRedraw) {
			if (offscreen) {
				if (posX < -attackWidth || posX > screenWidth || posY < -bodyHeight || posY > screenHeight)
					return;
				offscreen = false;
			} else if (posX < -attackWidth || posX > screenWidth || posY < -bodyHeight || posY > screenHeight) {
				offscreen = true;
			}
		}
	}

	/**
	 * Draws the first walk cell centred on px with its bottom at py, and arms the selCnt countdown
	 * to 1000; boss mode defers to drawByMode.
	 */
	public final void drawAt(int px, int py) {
		if (!GameView.pendingRedraw) {
			selCnt = 1000;
			if (enemyKind == 0) {
				display.drawSpriteRegion(px - bodyWidth / 2, py - bodyHeight, bodyWidth, bodyHeight, 0, 0, ResourceTable.enemyWalk0,
						true);
			} else if (enemyKind == 1) {
				display.drawSpriteRegion(px - bodyWidth / 2, py - bodyHeight, bodyWidth, bodyHeight, 0, 0, ResourceTable.enemyWalk1,
						true);
			}
		} else {
			drawByMode(px, py, GameView.selection);
		}
	}

	/**
	 * Each mode is one boss selection with its own frame size; mode 3 draws at fixed screen
	 * positions and ignores px and py.
	 */
	private void drawByMode(int px, int py, int mode) {
		switch (mode) {
		case 0:
			display.drawSpriteRegion(px - 24, py - 60, 47, 60, 0, 0, ResourceTable.boss, true);
			break;
		case 1:
			display.drawSpriteRegion(px - 33, py - 78, 65, 78, 0, 0, ResourceTable.boss, true);
			break;
		case 2:
			display.drawSpriteRegion(px - 28, py - 63, 56, 63, 0, 0, ResourceTable.boss, true);
			break;
		case 3:
			display.drawSpriteRegion(2, 95, 69, 60, 92, 88, ResourceTable.boss, true);
			display.drawSpriteRegion(105, 95, 69, 60, 92, 88, ResourceTable.boss, false);
			display.drawSpriteRegion(46, 12, 84, 88, 0, 0, ResourceTable.boss, true);
			break;
		}
	}

	/**
	 * Draws the current actState and advances the attack, hit and death sequences, so it must run
	 * once per frame for those to finish.
	 */
	public final void render() {
		int enemyDirState;
		int enemyScreenY, enemyScreenX;
		
		
		if (!active) {
			return;
		}
		if (offscreen) {
			return;
		}
		enemyScreenY = 0;
		enemyScreenX = 0;
		// Attack cells may differ in size from the body: facing up shifts the attack sprite so the
		// bottoms line up, facing left so the right edges line up.
		if (stance == 0) {
			enemyDirState = direction;
			switch (enemyDirState) {
			case 0:
				enemyScreenY = bodyHeight - attackHeight;
				break;
			case 3:
				enemyScreenX = bodyWidth - attackWidth;
				
				break;
			}
		}
		if (!GameView.pendingRedraw) {
			// State 8 draws a fixed 26x39 sprite and applies pending damage at once, without the
			// defence roll; morale rises by 1, capped at 4 up to level 4 and at 5 beyond.
			if (actState == 8) {
				display.drawSpriteRegion(posX, posY, 26, 39, 0, 0, ResourceTable.pig, true);
				
				if (pendingDamage > 0) {
					LevelScreen.morale++;
					if (GameView.level <= 4) {
						if (LevelScreen.morale >= 4) {
							LevelScreen.morale = 4;
						}
					} else {
						if (LevelScreen.morale >= 5) {
							LevelScreen.morale = 5;
						}
					}

					health -= pendingDamage;
					if (health < 0) {
						actState = 3;
					}
					pendingDamage = 0;
				}
			} else if (actState == 7) {
				if (display.animateRain(posX - (19 - bodyWidth / 2), posY - (75 - bodyHeight), ResourceTable.hypnosis, true)) {
					actState = 8;
					windowTimer = 3000 * 2;
				}
			}
			/* 敵別に設定 */
			if (enemyKind == 0) {
				switch (actState) {
				case 0:
					// pStance 0 and 4 pick the row by direction, and direction 3 reuses row 1 with
					// the last flag false; other stances always use row 0.
					if (pStance == 0 || pStance == 4) {
						if (direction == 3) {
							display.drawSpriteRegion(posX, posY, bodyWidth, bodyHeight, bodyWidth * animFrame, bodyHeight,
									ResourceTable.enemyWalk0, false);
						} else {
							display.drawSpriteRegion(posX, posY, bodyWidth, bodyHeight, bodyWidth * animFrame,
									bodyHeight * direction, ResourceTable.enemyWalk0, true);
						}
					} else {
						display.drawSpriteRegion(posX, posY, bodyWidth, bodyHeight, bodyWidth * animFrame, 0, ResourceTable.enemyWalk0,
								true);
					}
					break;
				case 1:
					if (pStance == 0 || pStance == 4) {
						if (direction == 3) {
							display.drawSpriteRegion(posX + enemyScreenX, posY + enemyScreenY - 6, attackWidth, attackHeight,
									attackWidth * attackFrame, attackHeight, ResourceTable.enemyAttack0, false);
						} else {
							display.drawSpriteRegion(posX + enemyScreenX, posY + enemyScreenY - 6, attackWidth, attackHeight,
									attackWidth * attackFrame, attackHeight * direction, ResourceTable.enemyAttack0, true);
						}
					} else {
						display.drawSpriteRegion(posX + enemyScreenX, posY + enemyScreenY - 6, attackWidth, attackHeight,
								attackWidth * attackFrame, 0, ResourceTable.enemyAttack0, true);
					}
					// pStance 0 and 4 end the attack after the last attack cell by testing the hit
					// box, setting a 7000 ms cooldown and releasing actionLock.
					switch (pStance) {
					case 0:
					case 4:
						attackFrame++;
						if (attackFrame >= nearFrameCounts[1]) {
							attackFrame = 0;
							animFrame = 0;
							if (LevelScreen.targetsPlayer()) {
								checkHit(PlayerCharacter.posX, PlayerCharacter.posY,
										PlayerCharacter.frameWidths[0],
										PlayerCharacter.frameHeights[0], true);
							} else {
								checkHit(PlayerCharacter.screenX, PlayerCharacter.screenY, 29, 41, false);
							}
							attackCooldown = 7000;
							actState = 0;
							actionLock = false;
							return;
						}
						break;
					case 1:
					case 2:
					case 3:
						// Other stances attack through PlayerCharacter's effect fields: each call
						// writes effect type 0, counter 8, a target of 1 or 2 and the damage, and
						// the attack ends only when the counter reads 10 or 20 here.
						if (PlayerCharacter.effectCounter == 10) {
							PlayerCharacter.effectType = -1;
							PlayerCharacter.effectCounter = -1;
							actState = 0;
							actionLock = false;
							return;
						}
						if (PlayerCharacter.effectCounter == 20) {
							PlayerCharacter.effectType = -1;
							PlayerCharacter.effectCounter = -1;
							actState = 0;
							actionLock = false;
						}

						PlayerCharacter.effectType = 0;
						PlayerCharacter.effectCounter = 8;
						if (LevelScreen.targetsPlayer()) {
							PlayerCharacter.effectTarget = 1;
						} else {
						 PlayerCharacter.effectTarget =2;
						}
						PlayerCharacter.damageResult = attackPower;
						
						break;
					}
					break;
				case 2: {
					if (pStance == 0 || pStance == 4) {
						if (direction == 3) {
							display.drawSpriteRegion(posX, posY, hitWidth, hitHeight, hitWidth * attackTick, hitHeight,
									ResourceTable.enemyFall0, false);
						} else {
							display.drawSpriteRegion(posX, posY, hitWidth, hitHeight, hitWidth * attackTick,
									hitHeight * direction, ResourceTable.enemyFall0, true);
						}
					} else {
						display.drawSpriteRegion(posX, posY, hitWidth, hitHeight, hitWidth * attackTick, 0, ResourceTable.enemyFall0,
								true);
					}
					// nearFrameCounts[2] is 1 in every table, so with the current tables this
					// branch completes in a single call and the roll below is subtracted once.
					attackTick++;

					int damageRoll = 0;
					if (!GameView.loaded) {
						rollDamage();
						// The roll is lastDamage plus randomInt(0, 4) minus 2, and is skipped
						// while GameView.loaded is set.
						damageRoll = lastDamage + display.randomInt(0, 4) - 2;
						GameView.loaded = false;
					}

					// Worked example: 30 incoming damage with damageBase 10 and a random result of
					// 3 gives a roll of 11, leaving 19. A result of zero or below becomes 1 unless
					// GameView.paused is set; when paused, the negated value is shown in style 2
					// instead.
					pendingDamage = pendingDamage - damageRoll;

					if (pendingDamage > 0) {
						// The number is centred by 4 pixels per digit around the sprite middle and
						// rises 2 pixels per tick.
						display.drawNumber(posX + (hitWidth / 2) - (4 * String.valueOf(pendingDamage).length()),
								posY - 5 - (attackTick * 2), pendingDamage, ResourceTable.digits, 1);
					} else {
						if (GameView.paused) {
							display.drawNumber(posX + (hitWidth / 2) - (4 * String.valueOf(pendingDamage).length()),
									posY - 5 - (attackTick * 2), -pendingDamage, ResourceTable.digits, 2);

						} else {
							pendingDamage = 1;
							display.drawNumber(posX + (hitWidth / 2) - (4 * String.valueOf(pendingDamage).length()),
									posY - 5 - (attackTick * 2), pendingDamage, ResourceTable.digits, 1);
						}
					}

					// Morale rises unless GameView.loaded was set, in which case the flag is
					// consumed instead; the caps are the same as in state 8.
					if (attackTick >= nearFrameCounts[2]) {
						if (GameView.loaded) {
							GameView.loaded = false;
						} else {
							LevelScreen.morale++;
						}
						if (GameView.level <= 4) {
							if (LevelScreen.morale > 4) {
								LevelScreen.morale = 4;
							}
						} else {
							if (LevelScreen.morale > 5) {
								LevelScreen.morale = 5;
							}
						}
						attackTick = 0;
						animFrame = 0;

						// Only a negative pendingDamage, possible while paused, can heal, and it
						// stops at maxHealth. A health of exactly 0 survives.
						health -= pendingDamage;
						if (pendingDamage < 0 && health > maxHealth) {
							health = maxHealth;
						}

						if (health < 0) {
							actState = 3;
						} else {
							actState = 0;
						}
						pendingDamage = 0;
						return;
					}
					break;
				}
				// Death: three rows of the disappear sheet, then rewards, deactivation and a
				// stageFlag decrement. When stageFlag drops below 1 the battle ends, and stage 1
				// also sets midPhase and pendingAction 3.
				case 3:
					display.drawSpriteRegion(posX, posY, deathWidth, deathHeight, 0, deathHeight * deathFrame, ResourceTable.enemyDisappear,
							true);
					deathFrame++;
					selCnt = -1;
					if (deathFrame >= 3) {
						world.grantReward(-1);
						LevelScreen.addGold(goldValue);
						world.addExperience(dropItem);
						deathFrame = 0;
						animFrame = 0;
						actState = 0;
						active = false;
						LevelScreen.stageFlag--;
						if (LevelScreen.stageFlag < 1) {
							if (LevelScreen.stageIndex == 1) {
								LevelScreen.midPhase = true;
								LevelScreen.pendingAction = 3;
								// Only the first kind also sets the player's moveMode here.
								PlayerCharacter.moveMode = 1;
							}
							PlayerCharacter.battleState = 0;
						}
					}
					break;
				}
			} else if (enemyKind == 1) {
				switch (actState) {
				case 0:
					if (pStance == 0 || pStance == 4) {
						if (direction == 3) {
							display.drawSpriteRegion(posX, posY, bodyWidth, bodyHeight, bodyWidth * animFrame, bodyHeight,
									ResourceTable.enemyWalk1, false);
						} else {
							display.drawSpriteRegion(posX, posY, bodyWidth, bodyHeight, bodyWidth * animFrame,
									bodyHeight * direction, ResourceTable.enemyWalk1, true);
						}
					} else {
						display.drawSpriteRegion(posX, posY, bodyWidth, bodyHeight, bodyWidth * animFrame, 0, ResourceTable.enemyWalk1,
								true);
					}
					break;
				case 1:
					if (pStance == 0 || pStance == 4) {
						if (direction == 3) {
							display.drawSpriteRegion(posX + enemyScreenX, posY + enemyScreenY - 6, attackWidth, attackHeight,
									attackWidth * attackFrame, attackHeight, ResourceTable.enemyAttack1, false);
						} else {
							display.drawSpriteRegion(posX + enemyScreenX, posY + enemyScreenY - 6, attackWidth, attackHeight,
									attackWidth * attackFrame, attackHeight * direction, ResourceTable.enemyAttack1, true);
						}
					} else {
						display.drawSpriteRegion(posX + enemyScreenX, posY + enemyScreenY - 6, attackWidth, attackHeight,
								attackWidth * attackFrame, 0, ResourceTable.enemyAttack1, true);
					}
					switch (pStance) {
					case 0:
					case 4:
						attackFrame++;
						if (attackFrame >= nearFrameCounts[1]) {
							attackFrame = 0;
							animFrame = 0;
							if (LevelScreen.targetsPlayer()) {
								checkHit(PlayerCharacter.posX, PlayerCharacter.posY,
										PlayerCharacter.frameWidths[0],
										PlayerCharacter.frameHeights[0], true);
							} else {
								checkHit(PlayerCharacter.screenX, PlayerCharacter.screenY, 29, 41, false);
							}
							attackCooldown = 7000;
							actState = 0;
							actionLock = false;
							return;
						}
						break;
					case 1:
					case 2:
					case 3:
						if (PlayerCharacter.effectCounter == 10) {
							PlayerCharacter.effectType = -1;
							PlayerCharacter.effectCounter = -1;
							actState = 0;
							actionLock = false;
							return;
						}
						if (PlayerCharacter.effectCounter == 20) {
							PlayerCharacter.effectType = -1;
							PlayerCharacter.effectCounter = -1;
							actState = 0;
							actionLock = false;
						}
						
						PlayerCharacter.damageResult = attackPower;
						PlayerCharacter.effectType = 0;
						if (LevelScreen.targetsPlayer()) {
							PlayerCharacter.effectTarget = 1;
						} else {
						  PlayerCharacter.effectTarget = 2;
						}
						PlayerCharacter.effectCounter = 18;
						break;
					}
					break;
				case 2: {
					if (pStance == 0 || pStance == 4) {
						if (direction == 3) {
							display.drawSpriteRegion(posX, posY, hitWidth, hitHeight, hitWidth * attackTick, hitHeight,
									ResourceTable.enemyFall1, false);
						} else {
							display.drawSpriteRegion(posX, posY, hitWidth, hitHeight, hitWidth * attackTick,
									hitHeight * direction, ResourceTable.enemyFall1, true);
						}
					} else {
						display.drawSpriteRegion(posX, posY, hitWidth, hitHeight, hitWidth * attackTick, 0, ResourceTable.enemyFall1,
								true);
					}
					attackTick++;

					int damageRoll = 0;
					if (!GameView.loaded) {
						rollDamage();
						damageRoll = lastDamage + display.randomInt(0, 4) - 2;
						GameView.loaded = false;
					}

					pendingDamage = pendingDamage - damageRoll;

					if (pendingDamage > 0) {
						display.drawNumber(posX + (hitWidth / 2) - (4 * String.valueOf(pendingDamage).length()),
								posY - 5 - (attackTick * 2), pendingDamage, ResourceTable.digits, 1);
					} else {
						if (GameView.paused) {
							display.drawNumber(posX + (hitWidth / 2) - (4 * String.valueOf(pendingDamage).length()),
									posY - 5 - (attackTick * 2), -pendingDamage, ResourceTable.digits, 2);

						} else {
							pendingDamage = 1;
							display.drawNumber(posX + (hitWidth / 2) - (4 * String.valueOf(pendingDamage).length()),
									posY - 5 - (attackTick * 2), pendingDamage, ResourceTable.digits, 1);
						}
					}

					if (attackTick >= nearFrameCounts[2]) {
						if (GameView.loaded) {
							GameView.loaded = false;
						} else {
							LevelScreen.morale++;
						}

						if (GameView.level <= 4) {
							if (LevelScreen.morale > 4) {
								LevelScreen.morale = 4;
							}
						} else {
							if (LevelScreen.morale > 5) {
								LevelScreen.morale = 5;
							}
						}
						attackTick = 0;
						animFrame = 0;

						health -= pendingDamage;
						// As for the first kind, a negative pendingDamage heals up to maxHealth.
						if (pendingDamage < 0 && health > maxHealth) {
							health = maxHealth;
						}
						if (health < 0) {
							actState = 3;
						} else {
							actState = 0;
						}
						pendingDamage = 0;
						return;
					}
					break;
				}
				case 3:
					display.drawSpriteRegion(posX, posY, deathWidth, deathHeight, 0, deathHeight * deathFrame, ResourceTable.enemyDisappear,
							true);
					selCnt = -1;
					deathFrame++;
					if (deathFrame >= 3) {
						world.grantReward(-1);
						LevelScreen.addGold(goldValue);
						world.addExperience(dropItem);
						deathFrame = 0;
						animFrame = 0;
						actState = 0;
						active = false;
						LevelScreen.stageFlag--;
						if (LevelScreen.stageFlag < 1) {
							if (LevelScreen.stageIndex == 1) {
								LevelScreen.midPhase = true;
								LevelScreen.pendingAction = 3;
							}
							PlayerCharacter.battleState = 0;
						}
					}
					break;
				}
			}
		} else {
			// Boss mode draws and resolves by GameView.selection.
			switch (GameView.selection) {
			case 0:
				animateBossA();
				break;
			case 1:
				animateBossB();
				break;
			case 2:
				animateBossC();
				break;
			case 3:
				animateBossD();
				break;
			}
		}
	}

	/**
	 * First boss: state 1 shows the attack cell for one frame. A hit subtracts a fixed defence of
	 * 28 with a minimum of 1, so 100 incoming deals 72 and 20 deals 1.
	 */
	private void animateBossA() {
		switch (actState) {
		case 0:
			display.drawSpriteRegion(posX, posY, 47, 60, 47 * animFrame, 0, ResourceTable.boss, true);
			animFrame++;
			if (animFrame == 2)
				animFrame = 0;
			break;
		case 1:
			display.drawSpriteRegion(posX, posY, 47, 60, 47 * 2, 0, ResourceTable.boss, true);
			actState = 0;
			break;
		case 2:
			display.drawSpriteRegion(posX, posY, 47, 60, 47 * 2, 0, ResourceTable.boss, true);
			if (pendingDamage - 28 <= 0) {
				pendingDamage = 1;
			} else {
				pendingDamage = pendingDamage - 28;
			}
			health = health - pendingDamage;
			LevelScreen.morale++;
			if (GameView.level <= 4) {
				if (LevelScreen.morale >= 4) {
					LevelScreen.morale = 4;
				}
			} else {
				if (LevelScreen.morale >= 5) {
					LevelScreen.morale = 5;
				}
			}
			if (health < 0) {
				actState = 3;
			} else {
				// Enters the first combo stage below half health: with maxHealth 400 the cut is
				// 200, and the check runs only while comboStage is 0, so it fires once.
				if (health < maxHealth * comboThreshold[comboStage] / 10 && comboStage < 1) {
					comboStage++;
					LevelScreen.gameState = 6;
					LevelScreen.pendingSelection = 1;
				}
				actState = 0;
			}
			pendingDamage = 0;
			break;
		// Death ends with active false and actState -1, resets comboStage, calls
		// TileMap.clearLevel10 and clears capsuleCaptured[0].
		case 3:
			display.drawSpriteRegion(posX, posY, 52, 52, 0, 52 * deathFrame, ResourceTable.enemyDisappear, true);
			deathFrame++;
			if (deathFrame >= 3) {
				world.grantReward(0);
				deathFrame = 0;
				animFrame = 0;
				actState = 0;
				active = false;
				LevelScreen.midPhase = true;
				LevelScreen.pendingAction = 3;
				LevelScreen.addGold(goldValue);
				world.addExperience(dropItem);
				actState = -1;
				comboStage = 0;
				PlayerCharacter.battleState = 0;
				LevelScreen.stageFlag--;
				TileMap.clearLevel10();
				capsuleCaptured[0] = false;
			}
			break;
		}
	}

	/**
	 * Second boss: drawn at map tile (12, 6) less the camera, with its bottom on that tile row;
	 * defence is 84.
	 */
	private void animateBossB() {
		switch (actState) {
		case 0:
			display.drawSpriteRegion((12 - LevelScreen.cameraTileX) * 16, (6 - LevelScreen.cameraTileY) * 16 - 78, 65, 78, 0, 0,
					ResourceTable.boss, true);
			break;
		case 1:
			display.drawSpriteRegion((12 - LevelScreen.cameraTileX) * 16, (6 - LevelScreen.cameraTileY) * 16 - 78, 65, 78, 65, 0,
					ResourceTable.boss, true);
			actState = 0;
			break;
		case 2:
			display.drawSpriteRegion((12 - LevelScreen.cameraTileX) * 16, (6 - LevelScreen.cameraTileY) * 16 - 78, 65, 78, 0, 0,
					ResourceTable.boss, true);
			if (pendingDamage - 84 <= 0) {
				pendingDamage = 1;
			} else {
				pendingDamage = pendingDamage - 84;
			}

			health = health - pendingDamage;
			LevelScreen.morale++;
			if (GameView.level <= 4) {
				if (LevelScreen.morale >= 4) {
					LevelScreen.morale = 4;
				}
			} else {
				if (LevelScreen.morale >= 5) {
					LevelScreen.morale = 5;
				}
			}
			if (health < 0) {
				actState = 3;
				deathFrame = 0;
			} else {
				if (health < maxHealth * comboThreshold[comboStage] / 10 && comboStage < 1) {
					comboStage++;
					LevelScreen.gameState = 6;
					LevelScreen.pendingSelection = 1;
				}
				actState = 0;
			}
			pendingDamage = 0;
			break;
		case 3:
			display.drawSpriteRegion(posX, posY, 52, 52, 0, 52 * deathFrame, ResourceTable.enemyDisappear, true);
			deathFrame++;
			if (deathFrame >= 3) {
				world.grantReward(1);
				deathFrame = 0;
				animFrame = 0;
				actState = 0;
				active = false;
				LevelScreen.addGold(goldValue);
				world.addExperience(dropItem);
				PlayerCharacter.battleState = 0;
				LevelScreen.gameState = 1;
				actState = -1;
				comboStage = 0;
				LevelScreen.stageFlag--;
				capsuleCaptured[1] = false;
			}
			break;
		}
	}

	/**
	 * Third boss: defence 96. A killing hit does not enter state 3 here; it ends the battle and
	 * sets pendingAction 3, and the health check at the top keeps later calls in state 2 from
	 * dealing more damage.
	 */
	private void animateBossC() {
		switch (actState) {
		case 0:
			display.drawSpriteRegion(posX, posY, 56, 63, 0, 0, ResourceTable.boss, true);
			break;
		case 1:
			// The attack cycles cells 1 and 2, then returns to state 0 with animFrame at 1.
			display.drawSpriteRegion(posX, posY, 56, 63, 56 * animFrame, 0, ResourceTable.boss, true);
			animFrame++;
			if (animFrame == 3) {
				animFrame = 1;
				actState = 0;
			}
			break;
		case 2:
			display.drawSpriteRegion(posX, posY, 56, 63, 0, 0, ResourceTable.boss, true);
			if (health < 0) {
				return;
			}
			if (pendingDamage - 96 <= 0) {
				pendingDamage = 1;
			} else {
				pendingDamage = pendingDamage - 96;
			}
			health = health - pendingDamage;
			LevelScreen.morale++;
			if (GameView.level <= 4) {
				if (LevelScreen.morale >= 4) {
					LevelScreen.morale = 4;
				}
			} else {
				if (LevelScreen.morale >= 5) {
					LevelScreen.morale = 5;
				}
			}
			if (health < 0) {
				PlayerCharacter.battleState = 0;
				if (health < 0) {
					LevelScreen.pendingAction = 3;
				}
			} else {
				if (health < maxHealth * comboThreshold[comboStage] / 10 && comboStage < 1) {
					comboStage++;
					LevelScreen.gameState = 6;
					LevelScreen.pendingSelection = 1;
				}
				actState = 0;
			}
			pendingDamage = 0;
			break;
		case 3:
			display.drawSpriteRegion(posX, posY, 52, 52, 0, 52 * deathFrame, ResourceTable.enemyDisappear, true);
			deathFrame++;
			if (deathFrame >= 3) {
				world.grantReward(2);
				deathFrame = 0;
				animFrame = 0;
				actState = 0;
				active = false;
				LevelScreen.addGold(goldValue);
				world.addExperience(dropItem);
				PlayerCharacter.battleState = 0;
				actState = -1;
				comboStage = 0;
				LevelScreen.stageFlag--;
				TileMap.clearLevel32();
				capsuleCaptured[2] = false;
			}
			break;
		}
	}

	/**
	 * Fourth boss: two side parts are drawn every frame at fixed screen positions, and the attack
	 * alternates two cells through attackFrame; defence is 122, and three combo stages use
	 * comboThreshold2 with pendingSelection 2.
	 */
	private void animateBossD() {
		display.drawSpriteRegion(2, 95, 69, 60, 92, 88, ResourceTable.boss, true);
		display.drawSpriteRegion(105, 95, 69, 60, 92, 88, ResourceTable.boss, false);
		switch (actState) {
		case 0:
			display.drawSpriteRegion(46, 12, 84, 88, 0, 0, ResourceTable.boss, true);
			break;
		case 1:
			if (attackFrame == 0) {
				display.drawSpriteRegion(46, 17, 86, 82, 84, 0, ResourceTable.boss, true);
				attackFrame = 1;
				return;
			}
			display.drawSpriteRegion(41, 2, 92, 96, 0, 88, ResourceTable.boss, true);
			attackFrame = 0;
			break;
		case 2:
			display.drawSpriteRegion(46, 12, 84, 88, 0, 0, ResourceTable.boss, true);
			if (pendingDamage - 122 <= 0) {
				pendingDamage = 1;
			} else {
				pendingDamage = pendingDamage - 122;
			}

			health = health - pendingDamage;
			LevelScreen.morale++;
			if (GameView.level <= 4) {
				if (LevelScreen.morale >= 4) {
					LevelScreen.morale = 4;
				}
			} else {
				if (LevelScreen.morale >= 5) {
					LevelScreen.morale = 5;
				}
			}
			// With maxHealth 1000, the stages start below 600, 300 and 100; one hit advances at
			// most one stage.
			if (health < 0) {
				actState = 3;
			} else {
				// check the stage first so the threshold table is never indexed past its end
				if (comboStage < 3 && health < maxHealth * comboThreshold2[comboStage] / 10) {
					comboStage++;
					LevelScreen.gameState = 6;
					LevelScreen.pendingSelection = 2;
				}
				actState = 0;
			}
			pendingDamage = 0;
			break;
		// Unlike the other bosses' death branches, this one grants no reward, gold or experience.
		case 3:
			display.drawSpriteRegion(posX, posY, 52, 52, 0, 52 * deathFrame, ResourceTable.enemyDisappear, true);
			deathFrame++;
			if (deathFrame >= 3) {
				deathFrame = 0;
				animFrame = 0;
				actState = 0;
				active = false;
				PlayerCharacter.battleState = 0;
				LevelScreen.pendingAction = 3;
				actState = -1;
				comboStage = 0;
				LevelScreen.stageFlag--;
				capsuleCaptured[3] = false;
			}
			break;
		}
	}

	/**
	 * The attack box is the half of the attack cell on the facing side, measured from posX and
	 * posY without render's drawing offsets.
	 */
	private void checkHit(int px, int py, int pw, int ph, boolean primaryTarget) {
		if (!active) {
			return;
		}
		int dir = direction;
		switch (dir) {
		case 0:
			if (overlaps(px, py, pw, ph, posX, posY, attackWidth, attackHeight / 2)) {
				onHit(primaryTarget);
			}
			break;
		case 1:
			if (overlaps(px, py, pw, ph, posX + attackWidth / 2, posY, attackWidth / 2, attackHeight)) {
				onHit(primaryTarget);
			}
			break;
		case 2:
			if (overlaps(px, py, pw, ph, posX, posY + attackHeight / 2, attackWidth, attackHeight / 2)) {
				onHit(primaryTarget);
			}
			break;
		case 3:
			if (overlaps(px, py, pw, ph, posX, posY, attackWidth / 2, attackHeight)) {
				onHit(primaryTarget);
			}
			break;
		}
	}

	/**
	 * Records the damage for the player; a primary target gets battleState 6, any other
	 * actionState 2.
	 */
	private void onHit(boolean primaryTarget) {
		PlayerCharacter.damageResult = attackPower;
		if (primaryTarget) {
			PlayerCharacter.battleState = 6;
			return;
		}
		PlayerCharacter.actionState = 2;
	}

	/**
	 * Entry point for the player's attack, ignored while being hit, dying or inactive. In stage 43
	 * only the point (px, py) is tested, with a 4-pixel margin; elsewhere the box is offset by
	 * offsetsX[frame] and offsetsY[frame], so frame must index both arrays. In state 8 the damage
	 * waits for render's state-8 branch instead of starting a hit.
	 */
	public final void collideAttack(int px, int py, int bw, int bh, int frame, int[] offsetsX, int[] offsetsY,
			int damage) {
		if (actState == 3 || actState == 2) {
			return;
		}
		if (!active) {
			return;
		}
		if (LevelScreen.stageIndex == 43) {
			if (hitsPoint(px, py, 4)) {
				pendingDamage = damage;
				if (actState != 8) {
					actState = 2;
				}
			}
		} else if (overlaps(px + offsetsX[frame], py + offsetsY[frame], bw, bh, posX, posY, bodyWidth, bodyHeight)) {
			pendingDamage = damage;
			if (actState != 8) {
				actState = 2;
			}
		}
	}
}
