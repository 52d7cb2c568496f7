/*
 * Shows a full-screen prompt asking the player to send a paid text message, sends it, and applies
 * the outcome to game state. start reloads the stored count and opens the main prompt. keyPressed
 * moves between states, and startSend sends the message synchronously and sets result. paint then
 * turns result into the success or retry state, and on success calls grantReward. chargeMode
 * selects the trial-end, revive, shop-list or shop-confirmation prompt, and every finished path
 * ends in exitToMain, which hands the display back to GameAppBase.frame.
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

public final class ChargeCanvas extends Canvas{
	public Display display;
	/**
	 * Set true by start and false by exitToMain; static, so other code can check whether this
	 * screen is up.
	 */
	public static boolean active = false;
	private static final byte STATE_PROMPT_MAIN=10;
	private static final byte STATE_PROMPT_REACTIVATE=20;
	private static final byte STATE_RESULT_SUCCESS=30;
	private static final byte STATE_PROMPT_EXIT=40;
	private static final byte STATE_SENDING=50;
	/**
	 * Holds one of the STATE_ constants; paint and keyPressed both branch on it.
	 */
	public byte state;
	/**
	 * Written by sendSms as 1 for sent and 2 for failed; paint consumes it and puts it back to 0.
	 */
	public byte result=0;
	
	// 0: trial ended, 1: revive, 2: shop list, 3: shop purchase confirmation
	private static final int MODE_PROMPT=0;
	private static final int MODE_1=1;
	private static final int MODE_2_SHOP=2;
	private static final int MODE_2_PROMPT=3;
	
	/**
	 * Static, so a caller sets it before start; keyPressed itself only switches between
	 * MODE_2_SHOP and MODE_2_PROMPT.
	 */
	public static int chargeMode=MODE_PROMPT;
	/**
	 * Count of successful trial-end sends, persisted in the record store named charge.
	 */
	public static int chargeCount=0;
	public static int srd=0;
	public String smsText="SERVICE_CODE_PLACEHOLDER";
	public String number="00000000000";
	
	/**
	 * Index shared by shopItems and shopItemsInfo, kept within 0..4 by the wrap-around in
	 * keyPressed.
	 */
	public int selected;
	public String[] shopItems={"购买张飞最强武器X1","购买张飞最强防具X1","购买催眠花X3","购买最大HPX5","购买最大MPX3"};
	public String[] promptMsg={"您的免费试玩已经结束","发送此信息可以","体验游戏全部内容","发送本信息收费2元","无其他费用"};
	public String[] shopItemsInfo={"斩魔剑X1,攻击+16","钢甲X1，防御+15","催眠花X3，使敌人变猪","肉包子X5，HP恢复120","人参X3,MP恢复40"};
	
	public ChargeCanvas(GameAppBase MIDIMAIN, Display display){
		this.display = display;
		// A new store gets a first record holding chargeCount, so later updateCharge calls on
		// record 1 have something to replace.
		if(!hasRecords())
			saveCharge(chargeCount);
		else
			loadCharge();
	}
	
	public final void start(){ 
		loadCharge();
		state=STATE_PROMPT_MAIN;
		this.active=true;
		this.setFullScreenMode(true);
		display.setCurrent(this);
		// Clears the shared key flags so a press still recorded by the game screen is not acted on
		// after returning.
		KeyState.keyFlagA = KeyState.keyFlagB = KeyState.keyFlagC = KeyState.keyFlagD = KeyState.keyFlagE
				= KeyState.keyFlagG = KeyState.keyFlagH = KeyState.keyFlagI = KeyState.keyFlagJ = KeyState.keyFlagF = false;
	} 
	
	private void exitToMain()
	{
		active = false;
		display.setCurrent(GameAppBase.frame);
	}
	
	public final void paint(Graphics g){
		g.setColor(0);
		// Everything is laid out for a fixed 176x220 screen, redrawn over black each time.
		g.fillRect(0, 0, 176, 220);
	
		int mid=g.HCENTER|g.TOP;
		switch(state)
		{
		case STATE_PROMPT_MAIN :
			g.setColor(255,255,255);
			if(chargeMode==MODE_PROMPT)
			{
				for(int i=0;i<promptMsg.length;i++)
				{
					// y is 50 + 20*i, so the five lines land at 50, 70, 90, 110 and 130.
					g.drawString(promptMsg[i], 88, 110+20*i-60, mid);
				}
				// The left label pairs with key -6 and the right with -7 in keyPressed.
				g.drawString("是", 0, 220, g.LEFT | g.BOTTOM);
				g.drawString("否", 176, 220, g.RIGHT | g.BOTTOM);
			}
			else if(chargeMode==MODE_1)
			{
				g.drawString("发短信原地复活?", 88, 90, mid);
				g.drawString("信息费2元", 88, 110, mid);
				g.drawString("是", 0, 220, g.LEFT | g.BOTTOM);
				g.drawString("否", 176, 220, g.RIGHT | g.BOTTOM);
			}
			else if(chargeMode==MODE_2_SHOP)
			{
				for(int i=0;i<5;i++)
				{
					if(i!=selected)
					{
						g.setColor(255,255,255);
						g.drawString(shopItems[i], 88, 110+20*i-60, mid);
					}
					else
					{
						g.setColor(255,0,0);
						g.drawString(shopItems[i], 88, 110+20*i-60, mid);
					}
				}
				g.setColor(255,255,255);
				g.drawString("购买", 0, 220, g.LEFT | g.BOTTOM);
				g.drawString("退出", 176, 220, g.RIGHT | g.BOTTOM);
			}
			else if(chargeMode==MODE_2_PROMPT)
			{
				// The middle line is the detail text of the highlighted item, so the confirmation
				// matches the shop row chosen.
				String[] s={"感谢使用本款游戏","发送此信息您将获得",shopItemsInfo[selected],"发送本信息收费2元","无其他费用。"};
				for(int i=0;i<s.length;i++)
				{
					g.drawString(s[i], 88, 110+20*i-60, mid);
				}
				g.drawString("是", 0, 220, g.LEFT | g.BOTTOM);
				g.drawString("否", 176, 220, g.RIGHT | g.BOTTOM);
			}
			break;
		case STATE_PROMPT_REACTIVATE:
			g.setColor(255,255,255);
			g.drawString("发送失败", 88, 90, mid);
			g.drawString("继续发送?", 88, 110, mid);
			g.drawString("是", 0, 220, g.LEFT | g.BOTTOM);
			g.drawString("否", 176, 220, g.RIGHT | g.BOTTOM);
			break;
		case STATE_RESULT_SUCCESS:
			g.setColor(255,255,255);
			g.drawString("发送成功", 88, 90, mid);
			// The reward is applied when the success state is painted, and grantReward also leaves
			// this screen through exitToMain.
			grantReward();
			break;
		// This state draws nothing; resetGame decides between a full restart and a plain return.
		case STATE_PROMPT_EXIT : resetGame();
			break;
		case STATE_SENDING:
			g.setColor(255,255,255);
			g.drawString("发送中...", 88, 90, mid);
			// sendSms has already returned before this runs, so result is 1 or 2; the new state
			// shows on the next paint.
			switch(result)
			{   
			case 1 : state = STATE_RESULT_SUCCESS;
					result=0;
					return;
			case 2 : state=STATE_PROMPT_REACTIVATE;
					result=0;
					return;
			}
			break;
		}
	}
	   
	public final void keyPressed(int keyCode){
		if(chargeMode==MODE_PROMPT)
		{
			switch(state)
			{
				case STATE_PROMPT_MAIN:
					if(keyCode==-6){
						startSend();}
					else if(keyCode==-7){
						state = STATE_PROMPT_EXIT;}
					return;
					
				case STATE_PROMPT_REACTIVATE:
					if(keyCode==-6){
						startSend();}
					else if(keyCode==-7){
						state = STATE_PROMPT_EXIT;}
					return;
			}
		}
		else if(chargeMode==MODE_1)
		{
			switch(state)
			{
				case STATE_PROMPT_MAIN:
					if(keyCode==-6){
						startSend();}
					else if(keyCode==-7){
						state = STATE_PROMPT_EXIT;}
					return;
					
				case STATE_PROMPT_REACTIVATE:
					if(keyCode==-6){
						startSend();}
					else if(keyCode==-7){
						state = STATE_PROMPT_EXIT;}
					return;
			}
		}
		else if(chargeMode==MODE_2_SHOP)
		{
			if (keyCode==-1){
				// Up from 0 wraps to 4, and down from 4 wraps to 0.
				selected = selected<1 ? 4:selected-1;
			}
			else if (keyCode==-2){
				selected = selected>3 ? 0 : selected+1;
			}
			else if (keyCode==-6){
				// state stays STATE_PROMPT_MAIN, so the next paint shows the confirmation for
				// selected.
				chargeMode = MODE_2_PROMPT;
				return;
			}
			else if(keyCode==-7){
				state = STATE_PROMPT_EXIT;
			}
		}
		else if(chargeMode==MODE_2_PROMPT)
		{
			switch(state)
			{
				case STATE_PROMPT_MAIN:
					if(keyCode==-6){
						startSend();}
					else if(keyCode==-7){
						chargeMode = MODE_2_SHOP;}
					return;
					
				case STATE_PROMPT_REACTIVATE:
					if(keyCode==-6){
						startSend();}
					else if(keyCode==-7){
						// paint draws the failure prompt under STATE_PROMPT_REACTIVATE whatever
						// the mode, so state is reset too, letting the shop list draw again.
						chargeMode = MODE_2_SHOP;state=STATE_PROMPT_MAIN;}
			}
		}
	}
	
	
	/**
	 * Declining the trial-end prompt zeroes scene, battle, gold, item, experience and progress
	 * values, reloads the map and places the hero before returning; the other modes only return.
	 */
	private void resetGame()
		{
			if(chargeMode==MODE_PROMPT)
			{
				GameAppBase.frame.map.sceneIndex=0;
				GameAppBase.frame.map.sceneStep=0;
				GameAppBase.frame.map.sceneTimer=0;
				GameAppBase.frame.map.sceneLocked=false;
				GameAppBase.frame.map.eventIndex = 0;
				Battle.turn=0;
				GameFrame.gameState=0;
				GameFrame.menuIndex=0;
				GameAppBase.frame.map.eventStep=0;
				// All 12 item counts are cleared, then items 4 and 5 are set to one each.
				Role.gold=0;for(int i=0;i<12;i++)Role.itemCounts[i]=0;Role.itemCounts[4]=1;Role.itemCounts[5]=1;
				Role.experience=0;Role.questProgress=0;Role.eventProgress=0;Role.battleCount=0;
				GameAppBase.frame.map.init_map();
				GameAppBase.frame.map.setCurMusic();
				GameAppBase.frame.map.hero.sprite.locate(GameAppBase.frame.map, GameAppBase.frame.map.hero.direction, false);				
				exitToMain();
			}
			else if(chargeMode==MODE_1)
				{
				exitToMain();
				}	
			else if(chargeMode==MODE_2_PROMPT)
				{
				exitToMain();
				}
			else if(chargeMode==MODE_2_SHOP)
				{
				exitToMain();
				}
			
		}
	   
	
		/**
		 * Trial mode adds one to the count and saves it. Revive mode does nothing beyond leaving.
		 * Shop confirmation adds the item matching selected.
		 */
		private void grantReward()
		{
			if(chargeMode==MODE_PROMPT)
			{
			chargeCount++;
			updateCharge(chargeCount);
			}
			else if(chargeMode==MODE_1)
			{

				
			}
			else if(chargeMode==MODE_2_PROMPT)
			{
				switch(selected)
				{
				case 0:Role.weaponCounts[7]++;break;
				case 1:Role.armorCounts[3]++;break;
				case 2:Role.itemCounts[11] += 3;break;
				case 3:Role.itemCounts[7] += 5;break;
				case 4:Role.itemCounts[9] += 3;break;
				}
				// -1 matches no MODE_ constant, so paint and keyPressed take no mode branch until
				// chargeMode is set again.
				chargeMode = -1;
			}
		exitToMain();
		}
		

	private void startSend() {
		state = STATE_SENDING;    
		sendSms(smsText, number);
	}

	/**
	 * Any exception while opening, building or sending sets result to 2, which paint turns into
	 * the retry prompt.
	 */
	private void sendSms(final String message, final String addr)  {
		try
		{
			MessageConnection conn = (MessageConnection)Connector.open("sms://" + addr);
			TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(message);
			conn.send(msg);
			result=1;
		}
		catch(Exception e)
		{
			result = 2;
		}

	}
    
	/**
	 * Appends one record holding a 4-byte int; any failure is silently ignored.
	 */
	private static void saveCharge(int l)
	{
		try
		{
		RecordStore rs = RecordStore.openRecordStore("charge", true);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(l);
		byte[] b = baos.toByteArray();
		rs.addRecord(b,0,b.length);
		rs.closeRecordStore();

		}catch(Exception e)
		{	}
	}
	/**
	 * Replaces record 1 with 8 bytes: the count, then the store size in bytes, which is also kept
	 * in srd. loadCharge reads only the first int.
	 */
	private static void updateCharge(int l)
	{
		try
		{
		RecordStore rs = RecordStore.openRecordStore("charge", true);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		
		dos.writeInt(l);
		srd=rs.getSize();
		dos.writeInt(srd);
		byte[] b = baos.toByteArray();
		
		rs.setRecord(1,b,0,b.length);
		rs.closeRecordStore();

		}
		catch(Exception e)
		{}
	}
	/**
	 * Reads the first int of the highest-numbered record. If the store is missing or empty, the
	 * exception leaves chargeCount unchanged.
	 */
	private static void loadCharge()
	{
		try
		{
		RecordStore rs=RecordStore.openRecordStore("charge", false);
		ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(rs.getNumRecords()));
		DataInputStream dis = new DataInputStream(bais);
		chargeCount=dis.readInt();
		rs.closeRecordStore();
		}
		catch(Exception e)
		{	}
	}
	/**
	 * Opening a missing store throws, which leaves recs at 0, so both a missing store and an empty
	 * one report false.
	 */
	private static boolean hasRecords()
	{
		int recs=0;
		try
		{
		RecordStore rs=RecordStore.openRecordStore("charge", false);
		recs = rs.getNumRecords();
		rs.closeRecordStore();
		}
		catch(Exception e)
		{			
		}
		if(recs==0)return false;
		else return true;
	}
}
