/*
 * Menu stage that plays an intro, then a six-entry menu and its sub-pages: story scroll, sound
 * toggle and info text. exit() is the per-frame draw. It runs the intro until iflogo becomes true
 * and then picks a view from inMenu, selected and helpmenu. The key and pointer handlers do
 * nothing but change those fields, plus scrollS and the drag anchor, and the next frame shows the
 * result. attach must run before any drawing or input, since it takes the sprites and sets owner.
 * Menu rows are 28 pixels tall, starting at addStartY.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景类
 */

public final class MenuCanvas extends Stage {

	/**
	 * These eight sprites are taken from owner in attach in a fixed order, and stay null until
	 * then.
	 */
	private Sprite bgSprite = null;
	private Sprite titleSprite = null;
	private Sprite cursorSprite = null;

	private Sprite introSprite1 = null;
	private Sprite introSprite2 = null;
	private Sprite introSprite3 = null;
	private Sprite waitSprite = null;
	private Sprite endSprite = null;

	/**
	 * Loaded in the constructor; if loading fails the IOException is swallowed and this stays
	 * null.
	 */
	private Image imageFace = null;

	private Random rand;// 随机数
	public static int selected;// 菜单选择索引
	/**
	 * The first row spans y 53 to 81, and the sixth row spans y 193 to 221.
	 */
	private static int addStartY = 53;// 控制菜单位置
	/**
	 * Never assigned in this class, so the info text is drawn from its default top of 0.
	 */
	private static int addy;
	public boolean inMenu = true;
	/**
	 * True while a drag anchor is set on the story page; this stops auto-scrolling and shows the
	 * anchor marker.
	 */
	private boolean drapTarget;// 滚动游戏介绍和游戏帮助
	/**
	 * True when the next press may set a new anchor.
	 */
	private boolean dragging = true;// 滚动游戏介绍和游戏帮助
	private int dragX;// 滚动游戏介绍和游戏帮助
	private int dragY;// 滚动游戏介绍和游戏帮助

	public static int scrollS = 0;// 游戏介绍和游戏帮助索引
	/**
	 * Auto-scroll advances one line on every third story frame.
	 */
	public int counte = 0;// 自动滚动游戏介绍和游戏帮助计数器
	public int introStep = 0;// 开头动画步骤
	public int iTimes = 0;// 开头动画计数
	public boolean iflogo = false;// 判断是开头动画否完成
	/**
	 * 0 selects "on" and 1 selects "off"; it also indexes soundMenu.
	 */
	public int helpmenu = 0;
	/**
	 * X bases for the two sound labels; each label is drawn 35 px to the right of its base.
	 */
	public int[] soundMenu = { 50, 100 };

	public MenuCanvas() {
		imagePaths = new Vector();
		imagePaths.addElement("/res/menu.png");
		imagePaths.addElement("/res/font0.png");

		imagePaths.addElement("/res/menu_touxiang.png");
		imagePaths.addElement("/res/1.png");
		imagePaths.addElement("/res/2.png");
		imagePaths.addElement("/res/3.png");
		imagePaths.addElement("/res/boss3_attack2.png");
		imagePaths.addElement("/res/zhang2.png");
		try {
			imageFace = Image.createImage("/res/menu_touxiang.png");
		} catch (IOException e) {
			;
		}
	}

	/**
	 * The order of nextSprite calls decides which sprite each field gets, and track 4 starts when
	 * the menu is attached.
	 */
	public final void attach(GameView owner) {
		super.owner = owner;
		rand = new Random();
		selected = 0;
		inMenu = true;
		bgSprite = super.owner.nextSprite();
		titleSprite = super.owner.nextSprite();
		cursorSprite = super.owner.nextSprite();
		introSprite1 = super.owner.nextSprite();
		introSprite2 = super.owner.nextSprite();
		introSprite3 = super.owner.nextSprite();
		waitSprite = super.owner.nextSprite();
		endSprite = super.owner.nextSprite();
		super.owner.helper.playTrack(4);
	}

	/**
	 * Guarded because owner is only set by attach, which may not have run yet.
	 */
	public final void enter() {
		if (super.owner != null)
			super.owner.resetSprites();
	}

	/**
	 * Keys are ignored until the intro has finished. -7 and 20 act as select. On a sub-page,
	 * select returns to the menu; on the sound page it first applies the choice, resuming music
	 * for 0 and stopping it for 1. In the menu, entries 0 and 1 both load titleScene, 2 and 4 open
	 * a text page reset to its top line, 3 opens the sound page, and 5 asks owner to exit.
	 */
	public final void handleKey(int i) {
		if (iflogo) {
			switch (i) {
			case -7:
			case 20:
				if (!inMenu) {
					if (selected == 3) {
						if (helpmenu == 0) {
							MusicPlayer.resumeMusic();
						} else if (helpmenu == 1) {
							MusicPlayer.stopMusic();
						}
					}
					drapTarget = false;
					dragging = true;
					inMenu = true;
					return;
				}
				switch (selected) {
				case 0:
					selected = 0;
					super.owner.sceneManager.startLoad(this, super.owner.titleScene,
							true);
					return;

				case 1:
					selected = 1;
					super.owner.sceneManager.startLoad(this, super.owner.titleScene,
							true);
					return;

				case 2:
					scrollS = 0;
					selected = 2;
					inMenu = false;
					return;

				case 3:
					inMenu = false;
					selected = 3;
					return;

				case 4:
					selected = 4;
					scrollS = 0;
					inMenu = false;
					return;

				case 5:
					// 退出
					selected = 5;
					super.owner.requestExit();
					return;

				default:
					return;
				}

			// UP breaks out of the switch into the shared move-up step below.
			case Canvas.UP:
				break;

			case Canvas.LEFT:
				if (inMenu) {
					// Moves up with wrap-around: from entry 0, selected becomes -1 and then 5.
					selected--;
					if (selected < 0) {
						selected = 5;
					}
				} else if (selected == 2) {
					scrollS--;
					if (scrollS <= 0) {
						scrollS = 0;
					}
				} else if (selected == 3) {
					helpmenu--;
					if (helpmenu < 0) {
						helpmenu = 1;
					}
				}
				return;

			case Canvas.RIGHT:
				if (inMenu) {
					// Moves down with wrap-around: from 5 it goes to 0. On a sub-page, RIGHT
					// breaks out and also reaches the move-up step below.
					selected++;
					if (selected > 5) {
						selected = 0;
					}
					return;
				}
				if (selected == 2) {
					scrollS--;
					if (scrollS <= 0) {
						scrollS = 0;
					}
				} else if (selected == 3) {
					helpmenu++;
					if (helpmenu > 1) {
						helpmenu = 0;
					}
				}
				break;

			case Canvas.DOWN:
				if (inMenu) {
					selected++;
					if (selected > 5) {
						selected = 0;
					}
				} else if (selected == 2) {
					scrollS++;
					// Wraps back to the first story line once it passes the last one.
					if (scrollS > TextTables.storyText.length - 1) {
						scrollS = 0;
					}
				}
				return;

			default:
				return;
			}
			// 上键及非菜单状态下的右键：选择上移或向上滚动
			if (inMenu) {
				selected--;
				if (selected < 0) {
					selected = 5;
				}
			} else if (selected == 2) {
				scrollS--;
				if (scrollS < 0) {
					scrollS = 0;
				}
			}
		}
	}

	public final void handleKeyReleased(int i) {
	}

	/**
	 * Tapping a row that is not selected only moves the cursor there; a second tap on the same row
	 * activates it. The x band runs from 25 px left of the title, which is the cursor column, to
	 * the title's middle. Row bounds are strict, so a boundary y hits nothing. For example, y =
	 * 100 lies between 81 and 109, which is entry 1.
	 */
	public final void handlePointerPressed(int x, int y) {

		if (inMenu) {

			if (x > ((owner.screenWidth - titleSprite.width) / 2 - 25)
					&& x < ((owner.screenWidth - titleSprite.width) / 2 + titleSprite.width
							/ 2)) {
				if (y > addStartY && y < addStartY + 28) {
					if (selected == 0) {
						selected = 0;
						super.owner.sceneManager.startLoad(this, super.owner.titleScene,
								true);
					} else {
						selected = 0;
					}
					return;
				}
			}
			if (x > ((owner.screenWidth - titleSprite.width) / 2 - 25)
					&& x < ((owner.screenWidth - titleSprite.width) / 2 + titleSprite.width
							/ 2)) {

				if (y > addStartY + 28 && y < addStartY + 56) {
					// //////////////继续游戏//////////////

					if (selected == 1) {
						selected = 1;
						super.owner.sceneManager.startLoad(this, super.owner.titleScene,
								true);
					} else {
						selected = 1;
					}

					return;

				}

			}
			if (x > ((owner.screenWidth - titleSprite.width) / 2 - 25)
					&& x < ((owner.screenWidth - titleSprite.width) / 2 + titleSprite.width
							/ 2)) {
				if (y > addStartY + 56 && y < addStartY + 84) {
					// ///////////////游戏介绍//////////////
					if (selected == 2) {
						scrollS = 0;
						selected = 2;
						inMenu = false;
					} else {
						selected = 2;
					}
					return;
				}

			}
			if (x > ((owner.screenWidth - titleSprite.width) / 2 - 25)
					&& x < ((owner.screenWidth - titleSprite.width) / 2 + titleSprite.width
							/ 2)) {
				if (y > addStartY + 84 && y < addStartY + 112) {
					// //////////////声音控制//////////////
					if (selected == 3) {
						inMenu = false;
						selected = 3;
					} else {
						selected = 3;
					}
					return;
				}
			}
			if (x > ((owner.screenWidth - titleSprite.width) / 2 - 25)
					&& x < ((owner.screenWidth - titleSprite.width) / 2 + titleSprite.width
							/ 2)) {
				if (y > addStartY + 112 && y < addStartY + 140) {
					if (selected == 4) {
						selected = 4;
						scrollS = 0;
						inMenu = false;
					} else {
						selected = 4;
					}
					return;
				}
			}
			if (x > ((owner.screenWidth - titleSprite.width) / 2 - 25)
					&& x < ((owner.screenWidth - titleSprite.width) / 2 + titleSprite.width
							/ 2)) {
				if (y > addStartY + 140 && y < addStartY + 168) {
					// //////////////游戏退出//////////////
					if (selected == 5) {
						selected = 5;
						super.owner.requestExit();
					} else {
						selected = 5;
					}
					return;
				}
			}

		} else {
			// The bottom-right 30×30 square, where the face is drawn, returns to the menu from any
			// sub-page.
			if (x > owner.screenWidth - 30 && x < owner.screenWidth) {
				if (y > owner.screenHeight - 30 && y < owner.screenHeight) {
					inMenu = true;
					drapTarget = false;
					dragging = true;
					scrollS = 0;
					return;
				}
			}

			// The two ranges together cover the whole screen except that corner square, and
			// dragging applies only on the story page.
			if ((x > 0 && x < owner.screenWidth && y > 0 && y < owner.screenHeight - 30
					|| x > 0 && x < owner.screenWidth - 30 && y > 0 && y < owner.screenHeight)
					&& selected == 2) {
				// The first press sets the anchor. Later presses more than 7 px above or below it
				// scroll by one line. A press within 4 px of it clears the anchor, so auto-scroll
				// resumes.
				if (!drapTarget) {
					if (dragging) {
						dragX = x;
						dragY = y;
						drapTarget = true;
						dragging = false;
					}
				} else {
					if (y < dragY - 7) {
						scrollS--;
					} else if (y > dragY + 7) {
						scrollS++;
					} else if (x > dragX - 4 && x < dragX + 4) {
						if (y > dragY - 4 && y < dragY + 4) {
							drapTarget = false;
							dragging = true;
						}
					}
				}
			}
		}
	}

	public final void handlePointerReleased(int x, int y) {
	}

	public final void exit() {
		// Clears to black every frame before drawing the current view.
		super.owner.fillScreen(0, 0, 0);

		if (iflogo) {
			if (inMenu)
				drawTitle();
			else if (selected == 2)
				drawCredits(true);
			else if (selected == 3)
				drawSoundOption(helpmenu);
			else if (selected == 4)
				drawCredits(false);
		} else {
			runIntro();
		}
	}

	/**
	 * stringLine is the top y and off is an extra y shift. ihang caps the number of lines drawn.
	 * showFlag draws white text on a black fill; otherwise the text is black. Lines from scrollS
	 * down are each centred on screenWidth and spaced one font height apart. Drawing stops after
	 * ihang lines, or after getHeight()/fontHeight + 1 lines. For example, a 20 px font on a 320
	 * px screen gives hh = 16, so with ihang = 14 at most 14 lines show.
	 */
	public final void drawText(int stringLine, String a[], int ihang,
			boolean showFlag, int off) {

		super.owner.graphics.setFont(super.owner.font);
		if (showFlag) {
			super.owner.graphics.setColor(0, 0, 0);
			super.owner.graphics.fillRect(0, 0, screenWidth, screenHeight);
			super.owner.graphics.setColor(255, 255, 255);
		} else {
			super.owner.graphics.setColor(0, 0, 0);
		}

		int m = owner.getHeight();
		int h = super.owner.font.getHeight();// 字体高度
		int hh = m / h;
		if (scrollS < 0) {
			scrollS = 0;
		}
		if (scrollS > a.length) {
			scrollS = 0;
		}

		for (int i = scrollS; i < a.length; i++) {
			if (i - scrollS > hh)
				break;
			if (i >= (scrollS + ihang))
				break;
			super.owner.graphics.drawString(a[i], screenWidth / 2
					- super.owner.font.stringWidth(a[i]) / 2, stringLine + (i - scrollS) * h + off, Graphics.TOP | Graphics.LEFT);
		}

	}

	private void drawCredits(boolean flagW) {
		/**
		 * 画游戏介绍和游戏帮助标题和返回标记
		 */
		super.owner.graphics.setColor(255, 255, 255);
		// The white fill is covered at once by drawText's black fill, since both calls pass
		// showFlag as true.
		super.owner.graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (flagW) {
			drawText(0, TextTables.storyText, 14, true,50);

			if (!drapTarget) {
				// counte goes 1, 2, 3; at 3 the text scrolls one line and the counter resets, so
				// the story moves one line per three frames.
				counte++;
				if (counte > 2) {
					scrollS++;
					counte=0;
				}

				if (scrollS > TextTables.storyText.length - 1) {
					scrollS = -5;
				}
			} else
				drawTarget((int) dragX, (int) dragY);
		} else {
			drawText(addy, TextTables.infoText, 12, true,50);
		}
		drawCursor(owner.screenWidth - 30, owner.screenHeight - 30);

	}

	private void drawTarget(int i, int j) {
		super.owner.graphics.setColor(160, 160, 160);
		// Draws a 7 px disc at the anchor, with triangles above and below it as up/down arrows.
		super.owner.graphics.fillArc(i - 3, j - 3, 7, 7, 360, 360);
		super.owner.graphics.fillTriangle(i, j - 5 - 11, i - 5, j - 5, i + 5, j - 5);
		super.owner.graphics.fillTriangle(i, j + 5 + 10, i - 4, j + 5, i + 5, j + 5);
	}

	// ////////////////////////////////////////////////////////
	// 在屏幕上画抖动的头像

	private void drawCursor(int cx, int cy) {
		// nextInt() can be negative, so % 2 yields -1, 0 or 1, and the face jitters by up to one
		// pixel on each axis.
		int cx1 = rand.nextInt() % 2;
		int cy1 = rand.nextInt() % 2;

		super.owner.graphics.drawImage(imageFace, cx + cx1, cy + cy1,
				Graphics.TOP | Graphics.LEFT);
	}

	// /////////////////////////////////////////////////////////
	// 开头动画
	private void runIntro() {
		// Advances at most one step per exit() frame. Steps 0 to 2 each show one image for a
		// single frame. Step 3 repeats until animateEffect reports it is done. Step 4 holds
		// endSprite until iTimes reaches 11, which is eleven frames, and then sets iflogo so menu
		// input is accepted.
		switch (introStep) {
		case 0:
			super.owner.drawSpriteRegion(9, 25,
					introSprite1.width, introSprite1.height, 0, 0, introSprite1,
					true);
			introStep = 1;
			break;

		case 1:
			super.owner.drawSpriteRegion(0, 0,
					introSprite2.width, introSprite2.height, 0, 0, introSprite2,
					true);
			introStep = 2;
			break;

		case 2:
			super.owner.drawSpriteRegion(0, 0,
					introSprite3.width, introSprite3.height, 0, 0, introSprite3,
					true);
			introStep = 3;
			break;

		case 3:
			if (super.owner.animateEffect(waitSprite)) {
				introStep = 4;
			}
			break;

		case 4:
			super.owner.drawSpriteRegion(0, 0,
					endSprite.width, endSprite.height, 0, 0, endSprite, true);
			iTimes++;
			if (iTimes > 10) {
				introStep = 0;
				iflogo = true;
				iTimes = 0;

			}
			break;
		}
	}

	// /////////////////////////////////////////////////////////
	// 游戏主界面
	private void drawTitle() {
		super.owner.drawSpriteRegion(0, 0,
				bgSprite.width, bgSprite.height, 0, 0, bgSprite, true);
		drawMenuItems();
	}

	private void drawMenuItems() {
		super.owner.drawSpriteRegion(
				((owner.screenWidth - titleSprite.width) / 2), addStartY,
				titleSprite.width, titleSprite.height, 0, 0, titleSprite, true);

		// The cursor y follows selected: for example, entry 3 gives 53 + 84 = 137, the top of the
		// same row the pointer hit-test uses.
		super.owner.drawSpriteRegion((((owner.screenWidth - titleSprite.width) / 2) - 25),
				(addStartY + 28 * selected), cursorSprite.width,
				cursorSprite.height, 0, 0, cursorSprite, false);
	}

	// 画声音选项
	private void drawSoundOption(int n) {
		super.owner.graphics.setColor(0, 0, 0);
		super.owner.graphics.fillRect(0, 0, screenWidth, screenHeight);
		super.owner.graphics.setColor(255, 255, 255);
		super.owner.graphics.drawString("声音控制", 55, 100,
				Graphics.TOP | Graphics.LEFT);
		super.owner.graphics.drawString("开", soundMenu[0] + 35, 130,
				Graphics.TOP | Graphics.LEFT);
		super.owner.graphics.drawString("关", soundMenu[1] + 35, 130,
				Graphics.TOP | Graphics.LEFT);

		// The cursor x is soundMenu[n] + 5, which is 55 for on or 105 for off, placing it 30 px
		// left of its label.
		super.owner.drawSpriteRegion(soundMenu[n] - 30 + 35, 125,
				24, 24, 0, 0, cursorSprite, false);
		drawCursor(owner.screenWidth - 30, owner.screenHeight - 30);
	}
}
