/*
 * Shows a full-screen 240×320 prompt that asks the player to pay by SMS and acts on the answer.
 * The static menuState picks the prompt: 0 and 1 are yes/no offers, 2 is an item list and 3
 * confirms one item. open does not set menuState, so the caller must choose it first. Key and
 * touch handlers only change screenState or send the message, and paint then acts on the new
 * state. It moves from sending (50) to success (30) or failure (20), then grants the purchase or
 * resets the game and hands the display back. A count of completed charges is kept in the record
 * store named charge.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseCanvas extends Canvas {
    public Display display;
    public byte screenState;
    public int selectedItem;
    public String smsText = "SMS_CODE_PLACEHOLDER";
    public String smsNumber = "1060000000";
    public String[] menuItems = {"购买张飞最强武器X1", "购买张飞最强防具X1", "购买催眠花X3", "购买最大HPX5", "购买最大MPX3"};
    public String[] promptLines = {"您的免费试玩已经结束", "发送此信息可以", "体验游戏全部内容", "发送本信息收费2元", "无其他费用"};
    public String[] itemDetails = {"斩魔剑X1,攻击+16", "钢甲X1，防御+15", "催眠花X3，使敌人变猪", "肉包子X5，HP恢复120", "人参X3,MP恢复40"};
    /**
     * Holds 0 while no result is pending, 1 after a send succeeds and 2 after it throws; the
     * sending screen reads it and resets it to 0.
     */
    public byte smsStatus = 0;
    /**
     * Counts successful sends made in mode 0, and is read from and written to the charge store.
     */
    public static int chargeCount;
    /**
     * True from open until closeToGame returns the display to the game.
     */
    public static boolean purchasing = false;
    public static int menuState;
    /**
     * Store size in bytes, read just before record 1 is rewritten and stored there after the
     * count.
     */
    public static int recordSize;

    /**
     * On the first run no record exists, so one is created holding the current chargeCount;
     * otherwise the saved value is loaded into it.
     */
    public PurchaseCanvas(GameAppBase base, Display display) {
        this.display = display;
        if (!hasSavedRecord()) {
            saveCharge(chargeCount);
        } else {
            loadCharge();
        }
    }

    public final void open() {
        loadCharge();
        screenState = 10;
        purchasing = true;
        this.setFullScreenMode(true);
        display.setCurrent(this);
        // Clears the shared key flags so that none set before this canvas took the display stays
        // set afterwards.
        Keys.up = false;
        Keys.down = false;
        Keys.left = false;
        Keys.right = false;
        Keys.fire = false;
        Keys.rightSoft = false;
        Keys.key1 = false;
        Keys.key3 = false;
        Keys.key7 = false;
        Keys.leftSoft = false;
    }

    private void closeToGame() {
        purchasing = false;
        display.setCurrent(GameAppBase.sharedState);
    }

    public final void paint(Graphics graphics) {
        // clear screen
        graphics.setColor(0);
        // Always clears a fixed 240×320 area, and all positions below assume that size.
        graphics.fillRect(0, 0, 240, 320);
        switch (screenState) {
            case 10: { // purchase prompt / menu
                graphics.setColor(255, 255, 255);
                int line;
                if (menuState == 0) {
                    for (line = 0; line < promptLines.length; ++line) {
                        // Anchor 17 is HCENTER|TOP, and y is 100 plus 20 per line, so five lines
                        // sit at 100, 120, 140, 160 and 180.
                        graphics.drawString(promptLines[line], 120, 160 + line * 20 - 60, 17);
                    }
                    // Anchors 36 (LEFT|BOTTOM) and 40 (RIGHT|BOTTOM) put yes and no in the bottom
                    // corners, over the touch squares that pointerPressed checks.
                    graphics.drawString("是", 0, 320, 36);
                    graphics.drawString("否", 240, 320, 40);
                } else if (menuState == 1) {
                    graphics.drawString("发短信原地复活?", 120, 140, 17);
                    graphics.drawString("信息费2元", 120, 160, 17);
                    graphics.drawString("是", 0, 320, 36);
                    graphics.drawString("否", 240, 320, 40);
                } else if (menuState == 2) {
                    for (line = 0; line < 5; ++line) {
                        // The selected entry is drawn red and the rest white.
                        if (line != selectedItem) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(menuItems[line], 120, 160 + line * 20 - 60, 17);
                        } else {
                            graphics.setColor(255, 0, 0);
                            graphics.drawString(menuItems[line], 120, 160 + line * 20 - 60, 17);
                        }
                    }
                    graphics.setColor(255, 255, 255);
                    graphics.drawString("购买", 0, 320, 36);
                    graphics.drawString("退出", 240, 320, 40);
                } else if (menuState == 3) {
                    // The third line shows what the selected item grants.
                    String[] lines = {"感谢使用本款游戏", "发送此信息您将获得", itemDetails[selectedItem], "发送本信息收费2元", "无其他费用。"};
                    for (line = 0; line < lines.length; ++line) {
                        graphics.drawString(lines[line], 120, 160 + line * 20 - 60, 17);
                    }
                    graphics.drawString("是", 0, 320, 36);
                    graphics.drawString("否", 240, 320, 40);
                }
                break;
            }
            case 20: // send failed
                graphics.setColor(255, 255, 255);
                graphics.drawString("发送失败", 120, 140, 17);
                graphics.drawString("继续发送?", 120, 160, 17);
                graphics.drawString("是", 0, 320, 36);
                graphics.drawString("否", 240, 320, 40);
                break;
            case 30: // send success
                graphics.setColor(255, 255, 255);
                graphics.drawString("发送成功", 120, 140, 17);
                // The reward is granted and the display handed back during this same paint, right
                // after the success text is drawn.
                onSendResult();
                break;
            case 40: // declined
                // Declining is acted on at paint time, not in the key handler.
                resetGame();
                break;
            case 50: // sending...
                graphics.setColor(255, 255, 255);
                graphics.drawString("发送中...", 120, 140, 17);
                // sendText runs to completion inside the key or pointer handler, so smsStatus is
                // usually already 1 or 2 here; it is reset to 0 as it becomes success (30) or
                // failure (20).
                if (smsStatus == 0)
                    break;
                if (smsStatus == 1) {
                    screenState = 30;
                    smsStatus = 0;
                } else if (smsStatus == 2) {
                    screenState = 20;
                    smsStatus = 0;
                }
                break;
            default:
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        // Modes 0 and 1 take the same keys: -6 (left soft) sends from the offer or failure screen,
        // and -7 (right soft) declines.
        if (menuState == 0) {
            if (screenState == 10) {
                if (keyCode == -6) { // left soft key: send
                    sendSms();
                } else if (keyCode == -7) {
                    screenState = 40;
                }
            } else if (screenState == 20) {
                if (keyCode == -6) {
                    sendSms();
                } else if (keyCode == -7) {
                    screenState = 40;
                }
            }
        } else if (menuState == 1) {
            if (screenState == 10) {
                if (keyCode == -6) {
                    sendSms();
                } else if (keyCode == -7) {
                    screenState = 40;
                }
            } else if (screenState == 20) {
                if (keyCode == -6) {
                    sendSms();
                } else if (keyCode == -7) {
                    screenState = 40;
                }
            }
        } else if (menuState == 2) {
            if (keyCode == -1) { // up
                // Up from 0 wraps to 4 and down from 4 wraps to 0, matching the five menu entries.
                selectedItem = selectedItem < 1 ? 4 : selectedItem - 1;
            } else if (keyCode == -2) { // down
                selectedItem = selectedItem > 3 ? 0 : selectedItem + 1;
            } else if (keyCode == -6) {
                // Buying only opens the confirmation screen; nothing is sent yet.
                menuState = 3;
            } else if (keyCode == -7) {
                screenState = 40;
            }
        } else if (menuState == 3) {
            if (screenState == 10) {
                if (keyCode == -6) {
                    sendSms();
                } else if (keyCode == -7) {
                    // Backing out of the confirmation returns to the item list.
                    menuState = 2;
                }
            } else if (screenState == 20) {
                if (keyCode == -6) {
                    sendSms();
                } else if (keyCode == -7) {
                    // From the failure screen, screenState must also go back to 10, or paint would
                    // keep drawing the failure text instead of the list.
                    menuState = 2;
                    screenState = 10;
                }
            }
        }

    }

    /**
     * Touch areas are the open 20×20 squares x 1–19 or 221–239 with y 301–319. screenState is not
     * checked here, and mode 1 has no touch handling.
     */
    public final void pointerPressed(int x, int y) {
        if (menuState == 0) {
            if (x > 0 && x < 20 && y > 300 && y < 320) {
                this.sendSms();
            } else if (x > 220 && x < 240 && y > 300 && y < 320) {
                screenState = 40;
            }
        } else if (menuState == 2) {
            if (x > 0 && x < 20 && y > 300 && y < 320) {
                menuState = 3;
            } else if (x > 220 && x < 240 && y > 300 && y < 320) {
                screenState = 40;
            }
        } else if (menuState == 3) {
            if (x > 0 && x < 20 && y > 300 && y < 320) {
                this.sendSms();
            } else if (x > 220 && x < 240 && y > 300 && y < 320) {
                menuState = 2;
            }
        }

    }

    private void resetGame() {
        // Declining the trial-end offer (mode 0) wipes progress and starts loading the game scene
        // from the title scene before the display is handed back.
        if (menuState == 0) { // trial ended and declined: reset game state
            GameAppBase.sharedState.titleScene.menuPage = 0;
            GameAppBase.sharedState.titleScene.shopCursorCol = 0;
            GameAppBase.sharedState.titleScene.blinkTimer = 0;
            GameAppBase.sharedState.titleScene.itemListOpen = false;
            GameView.menuState = 0;
            MenuCanvas.scrollS = 0;
            LevelScreen.screenState = 0;
            LevelScreen.gameState = 0;
            GameView.level = 0;
            PlayerCharacter.experience = 0;
            for (int i = 0; i < 12; ++i) {
                PlayerCharacter.inventory[i] = 0;
            }
            // All twelve slots are cleared first, then slots 4 and 5 are set to 1.
            PlayerCharacter.inventory[4] = 1;
            PlayerCharacter.inventory[5] = 1;
            PlayerCharacter.weaponIndex = 0;
            PlayerCharacter.armorIndex = 0;
            PlayerCharacter.staffIndex = 0;
            PlayerCharacter.clothIndex = 0;
            GameAppBase.sharedState.titleScene.releaseStageSprites();
            GameAppBase.sharedState.titleScene.releaseEnemySprites();
            GameAppBase.sharedState.titleScene.canvas.sceneManager.startLoad(GameAppBase.sharedState.titleScene,
                    GameAppBase.sharedState.titleScene.canvas.gameScene, false);
        } else if (menuState != 1) {
            // Modes 1, 2 and 3 just close. Any other mode, such as -1 left by onSendResult,
            // returns with this canvas still shown.
            if (menuState == 3) {
                // close only; reward handled by onSendResult
            } else if (menuState == 2) {
                // close only
            } else {
                return;
            }
        }
        closeToGame();
    }

    private void onSendResult() {
        if (menuState == 0) {
            // Each paid trial-end message increments the count and rewrites it to record 1.
            ++chargeCount;
            saveChargeCount(chargeCount);
        } else if (menuState == 1) {
            // nothing to grant
        } else if (menuState == 3) {
            // selectedItem indexes menuItems; for example, 2 adds 3 to inventory slot 11 and 3
            // adds 5 to slot 7.
            switch (selectedItem) {
                case 0:
                    ++PlayerCharacter.weaponCounts[7];
                    break;
                case 1:
                    ++PlayerCharacter.armorCounts[3];
                    break;
                case 2:
                    PlayerCharacter.inventory[11] += 3;
                    break;
                case 3:
                    PlayerCharacter.inventory[7] += 5;
                    break;
                case 4:
                    PlayerCharacter.inventory[9] += 3;
                    break;
                default:
                    break;
            }
            // No branch in paint, keyPressed or pointerPressed matches -1, so menuState must be
            // set again before the next open.
            menuState = -1;
        }
        closeToGame();
    }

    private void sendSms() {
        // Set before the send so the sending screen is what paint shows next.
        screenState = 50;
        sendText(smsText, smsNumber);
    }

    private void sendText(String text, String number) {
        try {
            // Opens an SMS client connection to the number; any exception, including a refused
            // open or send, marks the send as failed.
            MessageConnection connection = (MessageConnection) Connector
                    .open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setPayloadText(text);
            connection.send(message);
            smsStatus = 1;
        } catch (Exception e) {
            smsStatus = 2;
        }
    }

    /**
     * Appends a record holding the count as a 4-byte int. In a newly created store that first
     * record gets id 1, which saveChargeCount later overwrites.
     */
    private static void saveCharge(int count) {
        try {
            RecordStore store = RecordStore.openRecordStore("charge", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(count);
            byte[] data = bytes.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Overwrites record 1 with 8 bytes: the count, then the store size at that moment. Failures
     * such as a missing record 1 are ignored.
     */
    private static void saveChargeCount(int count) {
        try {
            RecordStore store = RecordStore.openRecordStore("charge", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(count);
            recordSize = store.getSize();
            out.writeInt(recordSize);
            byte[] data = bytes.toByteArray();
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Reads the record whose id equals the record count, which is record 1 while the store holds
     * one record, and takes only its first int. On any failure chargeCount keeps its value.
     */
    private static void loadCharge() {
        try {
            RecordStore store = RecordStore.openRecordStore("charge", false);
            byte[] data = store.getRecord(store.getNumRecords());
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            chargeCount = in.readInt();
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Returns false when the store is missing, because opening without create then throws, or when
     * it has no records.
     */
    private static boolean hasSavedRecord() {
        int count = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("charge", false);
            count = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {
        }

        return count != 0;
    }
}
