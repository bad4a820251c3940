/*
 * A single custom View that runs a tile-stepping puzzle game along with its main menu, world map,
 * story intros, help page and extra-level picker. A thread started in the constructor calls pgl
 * about every 10 ms while holding the view's lock; pgl advances whichever screen current_screen
 * names and requests a redraw, and onDraw paints that screen. Screen changes go through
 * delayScreen, which starts a fade to a loading overlay. Once the overlay is opaque, pgl calls
 * nextScreen to build the new screen, nullStuff to release the old one, and then fades back out.
 * During play, each step lowers the count on the tile the player leaves, and the level ends when
 * the player reaches the end tile or cannot move; bombs, fireballs, blockers and quake tiles
 * depend on the world. Progress and unlock flags are kept in a small SQLite database, read by
 * setSettings and written by updateDatabase and saveExtraLevels.
 */
package org.obsanex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.InputStream;
import java.util.Random;

public class myCanvas extends View implements Runnable,DialogInterface.OnClickListener {

	// positions of the values inside one intro animation step
	static final int ANIMATION_ACTOR = 0,ANIMATION_X = 1,ANIMATION_Y = 2,ANIMATION_A = 3,ANIMATION_DELAY = 4,ANIMATION_SPECIAL_TYPE = 1,ANIMATION_SPECIAL_DELAY = 2;

	Bitmap worldMap, start, end, blocker, retry,zoom, shadow, help,back,markerOff,markerOn,tapbar,skip;
	Bitmap[] levelButton,tiles, playerDirImg,emotions,gameStates,tapbarText,explosion,mirror;
	/**
	 * map is indexed map[x][y], column first. playerX and playerY are tile coordinates.
	 * playerXOffset and playerYOffset are the pixel progress of a step in progress. playerDirX and
	 * playerDirY hold -1, 0 or 1 while the player moves and are both 0 when idle.
	 */
	int map[][], playerX, playerY, playerXOffset, playerYOffset, playerDirX, playerDirY, tile,tileX,tileY,current_screen,delayScreenAlpha,delayScreenAlphaDir,tapbar_text,displayText = 0;
	/**
	 * Has the same shape as map. In world 1 a value of 1 marks a blocker. For bomb tiles, 1 means
	 * armed but unlit, a value above 1 is the millisecond time the bomb was lit, and 0 means it
	 * has gone off.
	 */
	long blockers[][];
	boolean init = false;
	public int[][] animation;
	/**
	 * Intro actors are indexed by the INTRO_* constants, so each constant names a fixed slot in
	 * this array.
	 */
	introObject[] introChars;
	myButton[] mainMenu,quickGameButtons;
	/**
	 * Screen ids that onDraw, pgl and the touch and key handlers switch on. The initial value of
	 * current_screen is 0, which matches none of them, so only the background is drawn until the
	 * first fade completes.
	 */
	final byte screen_intro = 2,screen_overview = 3,screen_mainMenu = 4,screen_help = 5,screen_worldMap = 6,screen_running = 7,screen_extra = 8;
	int extraLevelOffset = 0;
	Paint black,white,zoomFade,delayScreenPaint,delayScreenTextPaint, sea,explosionPaint;
	int screenToMoveTo;
	/**
	 * tileWidth and tileHeight are the pixel size of one map cell and also the number of one-pixel
	 * ticks a step takes. fireballs holds a per-tile countdown that starts at 200 and triggers a
	 * small explosion when it reaches 0.
	 */
	int tileWidth = 50, tileHeight = 42, fireballs[][],fireballDelay = 100,fireballDelayMax = 300;
	boolean defaultBack = false;
	Words w;
	float lastY,lastX,moveX,moveY;
	/**
	 * One ASCII digit per extra level, '0' for not done and '1' for done, indexed by currentLevel
	 * minus QUICK_GAME_START.
	 */
	byte[] extraLevels;
	int padding = 10;
	int extraStartX = 0,done = 0;
	int extraStartY = 0;
	/**
	 * Level numbers at or above this value are extra levels. Reaching exactly this level from the
	 * campaign sends the story and intro screens back to the main menu instead of the world map.
	 */
	int QUICK_GAME_START = 40;
	boolean zoomed = false;
	float zoomLevel = 0.5f;
	final int GAME_STATE_WON = 0,GAME_STATE_LOST = 1,GAME_STATE_STUCK = 2,GAME_STATE_BOMB = 3,TAPBAR_TEXT_CONTINUE = 0,TAPBAR_TEXT_RETRY = 1;
	
	/**
	 * flashTime and shakeTime hold the future time when each intro effect ends, or 0 when the
	 * effect is inactive. lastFrame is when the current intro step began.
	 */
	long lastFrame,flashTime,shakeTime,fpsTime;
	Random rand = new Random();
	
	//for when the player is drawn
	int playerDisplayOffset = 20;

	int playerEmo = 0,playerDir = 0;

	/**
	 * Special tile values. Start and end are negative, so getTilesLeft skips them. A bomb tile
	 * holds 8 and a quake tile holds 9; normal tiles hold their remaining step count, and 0 is a
	 * hole.
	 */
	public final int TILE_START = -1,TILE_END = -2,TILE_BOOM = 8,TILE_QUAKE = 9;
	int EMOTION_NORMAL = 0,EMOTION_SAD = 1;
	
	boolean levelComplete = false,levelFailed = false;

	Bitmap[] loadingPeople;
	int loadingAngle;

	
	/**
	 * explosionFrame is -1 when no explosion is running. Otherwise it counts ticks, and each of
	 * the explosion bitmaps is shown for explosionSlow ticks. The tile fields locate the damage,
	 * and explosionX and explosionY locate the drawing in map pixels.
	 */
	int explosionFrame = -1,explosionX = 0,explosionY = 0,explosionXTile = 0,explosionYTile = 0,explosionSlow = 3,game_state;
	boolean explosionSmall = false;
	boolean skipOnTouch = false;
	/**
	 * Intro viriables
	 */
	int introStep =0;
	
	final int INTRO_SKY = 0,
			INTRO_FOREST_DARK = 1,
			INTRO_GROUND = 2,
			INTRO_FOREST_FRONT = 3,
			INTRO_TOWN = 4,
			INTRO_FEMALE = 5,
			INTRO_MALE=6,
			INTRO_HEART=7,
			INTRO_EVIL = 8,
			INTRO_SPELL = 9,
			INTRO_STORY = 10,
			INTRO_WARNING = 11,
			INTRO_FOREST_BIGTREE = 12,
			INTRO_FOREST_SHINE = 13,
			INTRO_FOREST_FIRE1 = 14,
			INTRO_FOREST_FIRE2 = 15,
			INTRO_SPECIAL = -1;
	/**
	 * Milliseconds the current intro step waits before doIntro starts the next one.
	 */
	long frameDelay = 0;
	final int SPECIAL_SHAKE = 0,SPECIAL_FLASH = 1;
	
	/**
	 * currentLevel is -1 for a randomly made level, 0 to 3 for the first levels, 10 to 39 for the
	 * worlds (world = currentLevel/10), and 40 and up for extra levels. mirror_on toggles between
	 * 0 and 1 and also indexes the mirror bitmaps.
	 */
	int currentLevel = 0,mirror_on = 0;
	/**
	 * While isZoomingForShuffle is set, shuffleZoom grows past 10 (shuffleZoomDir -1), the map is
	 * flipped, and shuffleZoom then shrinks back to 1 (shuffleZoomDir 1).
	 */
	boolean quickGame = true,isZoomingForShuffle = false;
	float shuffleZoom = 1;
	int shuffleZoomDir;
	Bitmap smallFire; 
	/**
	 * Pixel position on the world map image of each level's marker, indexed by currentLevel.
	 * Unused level numbers sit off the image at -100, and entries past the last forest level
	 * repeat one point.
	 */
	int[][] levelLocations = new int[][]{
			{130,220},{173,165},{215,130},{270,110},//these are the intro game.
			{-100,-100},{-100,-100},{-100,-100},{-100,-100},{-100,-100},{-100,-100},
			{392,187},{440,233},{527,240},{635,250},//Forest
			{729,304},{750,370},{729,441},{622,475},{528,436},{450,385},{330,400},
			{290,450},{346,498},{389,568},{466,685},{491,746},{493,827},{440,886},
			{341,940},{280,960},{220,970},{220,970},{220,970},{220,970},{220,970},
			{220,970},{220,970},{220,970},{220,970},{220,970},{220,970},{220,970},
			{220,970}};
	boolean isRandomLevel = true;
	
	
	int offsetX,offsetY;
	
	/**
	 * delayScreen picks one row of this table at random to show on the loading overlay, one line
	 * of text per entry.
	 */
	String[][] loadingText = {{"This game uses graphics from www.freeart.example"},
									{"This game uses graphics from www.freeart.example"},
									{"Brightbyte is based in Northvale,Eastmark","so are Dynamo Games, Tag Games and Digital Goldfish"},
									{"There are 5 other Brightbyte games on the","marketplace with an average of 4/5 stars"},
									{"Adverts are powered by AdMob who make it ","possible for Brightbyte to make free games"},
									{"In 6 months our games have served"," over 2 million adverts over 3 games"},
									{"Can't get past a level? Email us through the","marketplace and we will provde level codes."},
									{"HUGE THANKS TO: Ann,Ben,Cora,Dan","Eve,Finn,Gia,Hugo,Iris"},
									{"HUGE THANKS TO: Ann,Ben,Cora,Dan","Eve,Finn,Gia,Hugo,Iris"},
									{"HUGE THANKS TO: Ann,Ben,Cora,Dan","Eve,Finn,Gia,Hugo,Iris"},};

	/**
	 * Keys stored in the settings table's setting column. SETTING_EXTRA is the key of the single
	 * extraLevels row.
	 */
	final int SETTING_PREVIOUSLEVEL = 0,SETTING_UNLOCK_EXTRA = 1,SETTING_UNLOCK_MIRROR=2,SETTING_EXTRA = 0;
	int savedLevel = 0,unlock_extra = 0,unlock_mirror = 0;
	int delayMove = 0;
	
	
	
	
	/**
	 * The tick thread starts before w and db are set, but pgl does nothing until the view has a
	 * width, and only then calls init. The Context passed in must be a Words instance, because it
	 * is cast below.
	 */
	public myCanvas(Context context) {
		super(context);
		new Thread(this).start();
		w = (Words) context;
		setFocusable(true);
		requestFocus();
		makeDB(getContext());
		debugInit();
	}
	
	/**
	 * Writes value into the settings row whose setting column equals type; type is one of the
	 * SETTING_* keys. Failures are logged and ignored.
	 */
	public void updateDatabase(int type,int value){
		String sql = "update settings set settingValue = "+value+" where setting = "+type;
		Log.v("Update", sql);
		try{db.execSQL(sql);}catch(Exception ee){Log.v("EE",ee.toString());}
	}
	
	private SQLiteDatabase db;
	/**
	 * Opens or creates the database named "blank". Each create and its inserts share one try
	 * block, so once a table exists, the create throws and the default rows are not inserted
	 * again. The defaults are written only on the first run.
	 */
	private void makeDB(Context ctx){
		 db = ctx.openOrCreateDatabase("blank",0	,null);
		 try {
			 	String make = "create table settings (_id integer primary key autoincrement, setting int,settingValue int);";
	            db.execSQL(make);
	            db.execSQL("insert into settings (setting,settingValue) values (0,0)");
	            db.execSQL("insert into settings (setting,settingValue) values (1,0)");
	            db.execSQL("insert into settings (setting,settingValue) values (2,0)");
	        } 
	        catch (Exception ee) {}
		   try {
			 	String make = "create table extraLevels (_id integer primary key autoincrement, setting int,extraVale text);";
	            db.execSQL(make);
	           
	            // The string of 50 '0' characters starts every extra level as not done. Its length
	            // is the limit for the index that endLevel writes.
	            byte[] temp = new byte[50];
	            for(int i = 0;i<temp.length;i++){
	            	temp[i] = '0';
	            }
	            db.execSQL("insert into extraLevels (setting,extraVale) values (0,'"+(new String(temp))+"')");
	        } 
	        catch (Exception ee) {
	        	ee.printStackTrace();}
	}
	/**
	 * Loads the saved level, both unlock flags, and the extra-level string. Column 2 is the third
	 * column (settingValue or extraVale). Each query needs the row that makeDB inserted, because
	 * moveToNext is called without checking its result.
	 */
	public void setSettings(){
		
		Cursor c = db.rawQuery("Select * from settings where setting = 0",null);
		c.moveToNext();
		savedLevel = Integer.parseInt(c.getString(2));
		c.close();
		c = db.rawQuery("Select * from settings where setting = 1",null);
		c.moveToNext();
		unlock_extra = Integer.parseInt(c.getString(2));
		c.close();
		
		c = db.rawQuery("Select * from settings where setting = 2",null);
		c.moveToNext();
		unlock_mirror = Integer.parseInt(c.getString(2));
		c.close();
		
		c = db.rawQuery("Select * from extraLevels where setting = 0",null);
		c.moveToNext();
		extraLevels = c.getString(2).getBytes();
		c.close();
	}
	
	/**
	 * Stores extraLevels back as text into the one extraLevels row. It is called after every
	 * extra-level win.
	 */
	public void saveExtraLevels(){
		String sql = "update extraLevels set extraVale = '"+(new String(extraLevels))+"' where setting = 0";
		Log.v("Update", ""+extraLevels.length);
		try{db.execSQL(sql);}catch(Exception ee){Log.v("EE",ee.toString());}
	}
	
	public void debugInit(){

	}
	
	/**
	 * Runs once, from pgl, on the tick thread after the view first has a width. It builds the
	 * paints and the shared bitmaps, then starts a fade to the main menu.
	 */
	public void init() { //this function is called to load all the instance variables
		black = new Paint();
		black.setColor(Color.BLACK);
		
		white = new Paint();
		white.setColor(Color.WHITE);
		white.setAntiAlias(true);
		white.setTextAlign(Align.CENTER);
		white.setTextSize(20);
		white.setShadowLayer(2, 0, 0, Color.BLACK);
		
		zoomFade = new Paint(black);
		zoomFade.setAlpha(150);
		
		sea = new Paint();
		sea.setColor(0xff4a84c7);
		
		explosionPaint = new Paint();
		
		delayScreenTextPaint = new Paint();
		delayScreenTextPaint.setColor(Color.WHITE);
		delayScreenTextPaint.setTextAlign(Align.CENTER);
		delayScreenTextPaint.setAntiAlias(true);
		
		smallFire = loadImage("smallfire");

		// These load the graphics from the drawable folder
		back = loadImage("back");
		tapbar = loadImage("tapbar");
		start = loadImage("start");
		end = loadImage("end");
		blocker = loadImage("blocker");
		shadow = loadImage("shadow");
		retry = loadImage("retry");
		zoom = loadImage("zoom");
		skip = loadImage("skip");
		
		levelButton = new Bitmap[2];
		levelButton[0] = loadImage("extralevel");
		levelButton[1] = loadImage("extraleveldone");
		
		tiles = new Bitmap[10];
		for(int i = 0;i<tiles.length;i++){
		tiles[i] = loadImage("tile"+i);
		}
		
		playerDirImg = new Bitmap[4];
		for(int i = 0;i<playerDirImg.length;i++){
		playerDirImg[i] = loadImage("player"+i);
		}
		
		emotions = new Bitmap[2];
		for(int i = 0;i<emotions.length;i++){
		emotions[i] = loadImage("emotion"+i);
		}
		
		gameStates = new Bitmap[4];
		for(int i = 0;i<gameStates.length;i++){
		gameStates[i] = loadImage("gamestate"+i);
		}
		
		tapbarText = new Bitmap[2];
		for(int i = 0;i<tapbarText.length;i++){
		tapbarText[i] = loadImage("gameend"+i);
		}
		
		explosion = new Bitmap[13];
		for(int i = 0;i<explosion.length;i++){
		explosion[i] = loadImage("b"+i);
		}
		
		mirror = new Bitmap[2];
		for(int i = 0;i<mirror.length;i++){
		mirror[i] = loadImage("mirror"+i);
		}
		
		//This sets up the loading people - from the tiles and then animates them
		loadingPeople = new Bitmap[10];
		// The ten loading figures reuse tile images 1 to 5 twice, and onDraw makes them bob in a
		// wave.
		for(int i = 0;i<5;i++){
			loadingPeople[i] = tiles[i+1];
			loadingPeople[i+5] = tiles[i+1];
		}
		
		delayScreen(screen_mainMenu);
		
	}
	
	/**
	 * Looks up a drawable by field name in R.drawable using reflection. Any failure, such as an
	 * unknown name, returns the icon bitmap instead of throwing.
	 */
	public Bitmap loadImage(String name) {
		/**
		 *  sets up the Bitmap Paint images from the resource
		 *  uses the R. file
		 */
		Bitmap toReturn;
		try {
			//find the resoure from the field
			int id = R.drawable.class.getField(name).getInt(null);
			toReturn =  BitmapFactory.decodeResource(getResources(),id);
		} catch (Exception e) {
			//error in the image is shouwn instead
			toReturn =  BitmapFactory.decodeResource(getResources(),R.drawable.icon);
		}
		return toReturn;
	}

	/**
	 * Opens a file from the assets folder. It returns null if opening fails, and callers must
	 * handle that null.
	 */
	public InputStream getResourceAsReader(String path) {
		//sets up the InputStream (for the REader) from the assests folder
		InputStream stream = null;
		try {
			AssetManager as = getResources().getAssets();
			stream = as.open(path);
		} catch (Exception e) {
		}
		
		return  stream;
	}

	@Override
	protected void onDraw(Canvas g) {
		//this is the draw method
		if (init) {
			// Every screen except the game gets the background bitmap painted first. The game
			// tiles its own background in drawRunning.
			if(current_screen != screen_running){
				g.drawBitmap(back, 0, 0, black);
			}

			switch(current_screen){
			case screen_intro:
				drawIntro(g);
				break;
			case screen_overview:
				drawStory(g);
				break;
			case screen_mainMenu:
				drawMainMenu(g);
				break;
			case screen_help:
				drawHelp(g);
				break;
			case screen_worldMap:
				drawWorldMap(g);
				break;
			case screen_running:
				drawRunning(g);
				break;
			case screen_extra:
				drawExtra(g);
			default:
				break;
			}
			//if there is a message to show then it is displayed on the loading screen
			if(delayScreenAlphaDir != 0){
				g.drawRect(0, 0, getWidth(), getHeight(), delayScreenPaint);
				for(int i = 0;i<loadingText[displayText].length;i++){
					// Text lines start three text heights above the bottom edge and go down one
					// text height per line.
					g.drawText(loadingText[displayText][i], getWidth()/2, getHeight()-delayScreenTextPaint.getTextSize()*3+delayScreenTextPaint.getTextSize()*i, delayScreenTextPaint);
				}
				loadingAngle+=2;
				loadingAngle = loadingAngle%360;
				// Starting half of ten figure widths left of centre keeps the row of ten figures
				// centred.
				int startX = getWidth()/2-loadingPeople[0].getWidth()*5;
				for(int i = 0;i<loadingPeople.length;i++){
					// Each figure is 60 degrees further along a sine wave than the one before it,
					// with an amplitude of 10 pixels. loadingAngle advances 2 degrees per draw, so
					// the wave travels along the row.
					g.drawBitmap(loadingPeople[i], startX, getHeight()/2-loadingPeople[i].getHeight()/2+(float)Math.sin(Math.toRadians(loadingAngle+i*60))*10, delayScreenPaint);
					startX+=loadingPeople[0].getWidth();
				}
			}
		}
	}

	public void drawExtra(Canvas g){
		// Centres a grid five buttons wide, each button plus padding. The +5 roughly cancels the
		// trailing padding. For example, a width of 480 and a 60-pixel button give 240 - 175 + 5 =
		// 70.
		extraStartX = getWidth()/2-((levelButton[0].getWidth()+padding)*5/2) + 5;
		extraStartY = 50;
		white.setShadowLayer(5, 0, 0, Color.BLACK);
		for(int level = 0;level<25;level++){
			// Shows at most 25 buttons per page and stops after level 40. With extraLevelOffset
			// 25, only buttons 26 to 40 (fifteen) are drawn.
			if(level+1+extraLevelOffset > 40){
				break;
			}
			// Converts the '0' or '1' digit to 0 or 1, which selects the plain or done button
			// image.
			done = extraLevels[extraLevelOffset+level]-'0';
			int x = extraStartX+(levelButton[done].getWidth()+padding)*(level%5);
			int y = extraStartY+(level/5)*(levelButton[done].getHeight()+padding);
			
			g.drawBitmap(levelButton[done], x, y, black);
			g.drawText(""+(level+1+extraLevelOffset), x+levelButton[done].getWidth()/2, y+30, white);
		}
		for(int i = 0;i<quickGameButtons.length;i++){
			quickGameButtons[i].paint(g);
		}
		// The middle quick-game button row holds the mirror toggle picture and its label. The left
		// and right buttons are labelled Random and Next and match the touch handling in
		// dispatchTouchEvent.
		g.drawBitmap(mirror[mirror_on], getWidth()/2-mirror[0].getWidth()/2, quickGameButtons[0].y, black);
		g.drawText("Mirror", getWidth()/2, quickGameButtons[0].y+45, white);
		if(mirror_on == 0){
			g.drawText("Off", getWidth()/2, quickGameButtons[0].y+65, white);
		}
		else{
			g.drawText("On", getWidth()/2, quickGameButtons[0].y+65, white);
		}
		g.drawText("Next", getWidth()/5*4, quickGameButtons[0].y+45, white);
		g.drawText("Random", getWidth()/5, quickGameButtons[0].y+45, white);
		white.setShadowLayer(2, 0, 0, Color.BLACK);

		
	}


	public void drawWorldMap(Canvas g){
		// Offsets that put the current level's marker at the centre of the screen when the map is
		// not zoomed.
		offsetX = getWidth()/2-levelLocations[currentLevel][0];
		offsetY = getHeight()/2-levelLocations[currentLevel][1];
		
		g.drawRect(0, 0, getWidth(), getHeight(), sea);
		
		g.save();
		// Zoomed out, the whole map image is scaled to the screen width (the zoomLevel set on
		// touch) and shifted down 130 pixels instead of following the marker.
		if(zoomed){
			black.setFilterBitmap(true);
			g.scale(zoomLevel, zoomLevel);
			g.translate(0, 130);
		}
		else{
			g.translate(offsetX, offsetY);
		}
		if(worldMap != null){
			g.drawBitmap(worldMap,0,0,black);
		}
		for(int i = 0;i<levelLocations.length;i++){
			// Each marker is anchored by its bottom centre at the level point, so the pin tip sits
			// on the location.
			g.drawBitmap(markerOff, levelLocations[i][0]-markerOff.getWidth()/2, levelLocations[i][1]-markerOff.getHeight(), black);
		}
		g.drawBitmap(markerOn, levelLocations[currentLevel][0]-markerOn.getWidth()/2, levelLocations[currentLevel][1]-markerOn.getHeight(), black);
		if(!zoomed){
		g.drawText("Level", levelLocations[currentLevel][0], levelLocations[currentLevel][1]-50-white.getTextSize(), white);
		// Shows world and stage. For example, currentLevel 12 gives "2 - 3".
		g.drawText(""+(currentLevel/10+1)+" - "+(currentLevel%10+1), levelLocations[currentLevel][0], levelLocations[currentLevel][1]-50, white);
		}
		g.restore();
		if(!zoomed){
			// The tapbar at the bottom starts the level. The zoom button at top right and the skip
			// button at top left are hit-tested in dispatchTouchEvent.
			g.drawBitmap(tapbar, getWidth()/2-tapbar.getWidth()/2, getHeight()-tapbar.getHeight(), black);
			g.drawBitmap(tapbarText[TAPBAR_TEXT_CONTINUE], getWidth()/2-tapbarText[tapbar_text].getWidth()/2, getHeight()-tapbar.getHeight()/2-tapbarText[tapbar_text].getHeight()/2, black);
			g.drawBitmap(zoom, getWidth()-zoom.getWidth(),70, black);
			g.drawBitmap(skip, 0,70, black);
			black.setFilterBitmap(false);
		}
	}

	public void drawHelp(Canvas g){
		g.drawBitmap(help,getWidth()/2-help.getWidth()/2,getHeight()/2-help.getHeight()/2,black);
	}
	public void drawMainMenu(Canvas g){
		for(int i = 0;i<mainMenu.length;i++){
			mainMenu[i].paint(g);
		}
	}

	public void drawStory(Canvas g){
		g.drawRect(0,0,getWidth(),getHeight(),black);
		g.drawBitmap(story, 0, getHeight()/2-story.getHeight()/2, black);
		g.drawText("Touch to continue", getWidth()/2, getHeight()-20, white);
	}

	public void drawIntro(Canvas g) {
		/**
		 * This draws the intro screen
		 */
		
		if(backgroundPaint != null){
			// The background colour comes from the scene chosen in beginIntro.
			g.drawRect(0,0,getWidth(), getHeight(), backgroundPaint);
		}
		if(shakeTime != 0){
			g.save();
			// During a shake, actors are drawn at a random offset of -2 to 2 pixels on each axis,
			// and the offset changes every frame.
			g.translate(rand.nextInt()%3, rand.nextInt()%3);
		}
		for ( int i = 0; i < introChars.length; i++ ){
			if(introChars[i] != null){
				introChars[i].paint(g);
			}
		}
		if(shakeTime != 0){
			g.restore();
		}
		if(flashTime != 0){
			// flashTime is the end time, so the difference runs from -1000 up to 0. Dividing by
			// 100 gives -10 to 0, and Java's remainder is 0 for even values and -1 for odd ones.
			// The white fill therefore turns on and off every 100 ms.
			if(((System.currentTimeMillis()-flashTime)/100)%2 == 0){
				g.drawRect(0, 0, getWidth(), getHeight(), white);
			}
		}
		
		// Black bands above and below leave a 180-pixel strip across the middle, where the scenes
		// are staged.
		g.drawRect(0,0,getWidth(), getHeight()/2-90, black);
		g.drawRect(0, getHeight()/2+90, getWidth(), getHeight(), black);
		if(skipOnTouch){
			g.drawText("Touch again to skip", getWidth()/2, getHeight()-20, white);
		}
		
	}


	public void drawRunning(Canvas g) {
		/**
		 * This draws the main game
		 */
		if(defaultBack == false){
			// When the background is tiled, it scrolls at a tenth of the map's speed and starts 30
			// pixels early so no gap shows at the top-left edge.
			for(int x = offsetX/10-30;x<getWidth();x += back.getWidth()){
				for(int y = offsetY/10-30;y<getHeight();y += back.getHeight()){
					g.drawBitmap(back, x, y, black);
				}
			}
		}
		else{
		g.drawBitmap(back,0,0,black);
		}
		g.save();
		if(isZoomingForShuffle){
			// During a shuffle, the view centres on the player and scales about the screen centre,
			// so the zoom closes in on the player.
			offsetX = getWidth()/2-playerX*tileWidth-playerXOffset-tileWidth/2;
			offsetY = getHeight()/2-playerY*tileHeight-playerYOffset;
			g.scale(shuffleZoom, shuffleZoom, getWidth()/2, getHeight()/2);
			g.translate(offsetX, offsetY);
			
		}
		else{
			if(zoomed){
				
				// The zoomed play view dims the screen and draws the whole map scaled, without
				// following the player.
				g.drawRect(0, 0, getWidth(), getHeight(), zoomFade);
				g.translate(0, 100);
				g.scale(zoomLevel, zoomLevel);
			}
			else{
				g.translate(offsetX, offsetY);
			}
		}
		for ( tileY = 0; tileY < map[0].length; tileY++ ) {
			
			// Rows and columns entirely off screen are skipped when not zoomed. Once one lies past
			// the bottom or right edge, the rest are too, so the loop breaks.
			if (zoomed == false && tileY*tileHeight+offsetY < -tileHeight) continue;
			if (zoomed == false && tileY*tileHeight+offsetY > getHeight()) break;
			
			for ( tileX = 0; tileX < map.length; tileX++ ) {
				
				if (zoomed == false && tileX*tileWidth+offsetX < -tileWidth) continue;
				if (zoomed == false && tileX*tileWidth+offsetX > getWidth()) break;
				
					tile = map[tileX][tileY];
					switch(tile){
					case TILE_END:
						g.drawBitmap(end, tileX * tileWidth, tileY * tileHeight,
								black);
						break;
					case TILE_START:
						g.drawBitmap(start, tileX * tileWidth, tileY * tileHeight,
								black);
						break;
					case TILE_BOOM:
						// a lit bomb blinks until it explodes
						if(blockers == null || blockers[tileX][tileY] <= 1 || levelComplete || System.currentTimeMillis()/300%2!=0){
							g.drawBitmap(tiles[tile], tileX * tileWidth, tileY * tileHeight,
									black);
						}
						break;
					default: g.drawBitmap(tiles[tile], tileX * tileWidth, tileY * tileHeight,
							black);
						break;
					}
					
					switch(currentLevel/10){
					case 1:
					// Only world 1 uses the value 1 to mean a blocker. In the other worlds the
					// same array holds bomb timers.
					if(blockers != null && blockers[tileX][tileY] == 1){
						g.drawBitmap(blocker, tileX * tileWidth, tileY * tileHeight,
								black);
					}
						break;
					case 2:
						if(blockers != null && blockers[tileX][tileY] > 1){
						}
						break;
					}
					
					if(fireballs != null && fireballs[tileX][tileY] != 0){
						
						// A fireball with countdown c is drawn 2c pixels above its tile with alpha
						// 255 - c, so it falls and grows more solid as c drops. For example, at c
						// = 200 it is 400 pixels up at alpha 55. Alpha is restored because black
						// is the shared paint.
						black.setAlpha(255-fireballs[tileX][tileY]);
						g.drawBitmap(smallFire, tileX*tileWidth, tileY*tileHeight-fireballs[tileX][tileY]*2-smallFire.getHeight()/2, black);
						black.setAlpha(255);
						
						g.drawBitmap(shadow, tileX*tileWidth, tileY*tileHeight, black);
					}
					
				
			}
		}

			drawPlayer(g);
		
		
		
		// The explosion is hidden once the level has ended, including when the blast itself ended
		// it.
		if(explosionFrame != -1 && levelComplete == false){
			
			g.drawBitmap(explosion[explosionFrame/explosionSlow], explosionX, explosionY-20, black);
		}
		g.restore();
		// An ended level shows the tapbar with the continue or retry text that checkFin chose.
		// Otherwise the retry button (hidden while zoomed) and the zoom button are shown.
		if(levelComplete){
			g.drawBitmap(tapbar, getWidth()/2-tapbar.getWidth()/2, getHeight()-tapbar.getHeight(), black);
			g.drawBitmap(tapbarText[tapbar_text], getWidth()/2-tapbarText[tapbar_text].getWidth()/2, getHeight()-tapbar.getHeight()/2-tapbarText[tapbar_text].getHeight()/2, black);
		}
		else{
			if(!zoomed){
			g.drawBitmap(retry, 0,getHeight()-retry.getHeight(), black);
			}
			g.drawBitmap(zoom, getWidth()-zoom.getWidth(),getHeight()-retry.getHeight(), black);
		}
	}
	
	public void drawPlayer(Canvas g){
		// The sprite is raised by playerDisplayOffset and follows the in-step pixel offsets, so it
		// glides between tiles.
		g.drawBitmap(playerDirImg[playerDir], playerX * tileWidth+playerXOffset,
				playerY * tileHeight-playerDisplayOffset+playerYOffset, black);
		
		if(playerEmo != EMOTION_NORMAL){
			g.drawBitmap(emotions[playerEmo], playerX * tileWidth+playerXOffset,
					playerY * tileHeight-playerDisplayOffset+playerYOffset, black);
		}
		if(levelComplete){
			// The end-state badge is centred over the tile and placed just above the sprite.
			g.drawBitmap(gameStates[game_state], playerX * tileWidth+playerXOffset-gameStates[game_state].getWidth()/2+tileWidth/2,
					playerY * tileHeight-playerDisplayOffset+playerYOffset-gameStates[game_state].getHeight(), black);
		}
	}

	/**
	 * Resets all per-level state, then fills map from a random maker or a level file, sets up
	 * world features, and may mirror the map. The method is synchronized so the tick thread never
	 * sees a half-built level.
	 */
	public synchronized void loadLevel(boolean restart){
		/**
		 * This either loads a level from map files stored in the assets or randomly generates one.
		 * The map files are binary files with each tile stored as one byte and each line as a new line
		 *
		 */
		playerDirY = 0;
		playerDirX = 0;
		levelComplete = false;
		levelFailed = false;
		playerEmo = EMOTION_NORMAL;
		game_state = GAME_STATE_WON;
		zoomed = false;
		explosionFrame = -1;
		playerYOffset = 0;
		playerXOffset = 0;
		// For a random level, restart reuses the maker's fresh copy through getFresh instead of
		// constructing a new maker.
		if(currentLevel == -1){
			if(restart == false){
				new mapMaker();
				map = mapMaker.map; 
			}
			else{
				map = mapMaker.getFresh();	
			}
			playerX = mapMaker.startX;
			playerY = mapMaker.startY;
			
		}
		else{
			InputStream in = getResourceAsReader("map"+currentLevel+".m");	
			
			Log.v("Level Loaded","map"+currentLevel+".m");
			try {
				// The first byte minus 65 is the side length, and the map is always square. The
				// byte after it is skipped as a separator.
				int mapSize = (in.read()-65);
				Log.v("Map Size", ""+mapSize);
				map = new int[mapSize][mapSize];
				in.read();
				int tileValue;
				for(int x = 0;x<map.length;x++){
					for(int y = 0;y<map[0].length;y++){
						 // Each byte minus 48 is a digit. 7 becomes the start tile, 8 becomes the
						 // end tile, 0 stays a hole, and other digits drop by one. For example,
						 // byte 51 gives 3, which becomes a two-step tile, and digit 9 becomes 8,
						 // the bomb tile.
						 tileValue = in.read()-48;
						 Log.v(x+" "+y,""+tileValue);
						if(tileValue == 7){
							tileValue = TILE_START;
						}
						else if(tileValue == 8){
							tileValue = TILE_END;
						}
						else if(tileValue != 0){
							tileValue--;
						}
						map[x][y] = tileValue;
						if(map[x][y] == TILE_START){
							playerX = x;
							playerY=y;
						}
					}
					// Skips the line break after each column. Each line of the file fills one x
					// column from top to bottom.
					in.read();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			} finally {
				try{in.close();}catch(Exception ee){}
			}
			
		}
		// Clears the previous level's world features before the switch below rebuilds them.
		blockers = null;
		fireballs = null;
		
		// Integer division gives -1/10 = 0, so random levels, the first levels, and extra levels
		// all take the default bomb setup.
		switch(currentLevel/10){
		case 1:
			blockers = new long[map.length][map[0].length];
			int x,y;
			// World 1 places as many blockers as the level number, for example 13 for level 13,
			// only on tiles with a positive count. A miss is retried by undoing the i++, so
			// duplicates on the same tile are not counted.
			for(int i = 0;i<currentLevel;i++){
				x = rand.nextInt(map.length);
				y = rand.nextInt(map[0].length);
				if(map[x][y] > 0){
					blockers[x][y] = 1;
				}
				else{
					i--;
				}
			}
			break;
		case 2:
			loadBoom();
			break;
		case 3:
			loadBoom();
			fireballs = new int[map.length][map[0].length];
			break;
		default:
			loadBoom();
			break;
		}
		
		playerEmo = EMOTION_NORMAL;
		playerDir = 0;
		// Mirror mode applies only to quick-game levels. The parity of the clock picks a
		// horizontal or vertical flip.
		if(mirror_on == 1 && quickGame){
			if(System.currentTimeMillis()%2 == 0){
			flipHor();
			}
			else{
				flipVer();
			}
		}
		
	}
	
	/**
	 * Marks each bomb tile as armed (1) in a fresh blockers array, replacing any world-1 blockers.
	 */
	public void loadBoom(){
		blockers = new long[map.length][map[0].length];
		for(int x = 0;x<map.length;x++){
			for(int y = 0;y<map.length;y++){
				if(map[x][y] == TILE_BOOM){
					blockers[x][y] = 1;
				}
			}
		}
	}

	Bitmap story;
	Paint backgroundPaint;
	
	/**
	 * Builds the intro scene for the current level. Only levels 0, 10, 20, 30 and 40 define one.
	 * All of them put the closing story image in the INTRO_STORY slot, which nextScreen later
	 * reads.
	 */
	public void beginIntro(){
		frameDelay = 0;
		lastFrame = 0;
		introStep = 0;
		
		skipOnTouch = false;
		
		introChars = new introObject[20];
		
		//adding to introChars is pretty easy - the array will needed to be set up bigger for bigger intros
		if(currentLevel == 0){
			backgroundPaint = new Paint();
			backgroundPaint.setColor(Color.BLACK);
			introChars[INTRO_SKY] = new introObject(getWidth()/2,getHeight()/2-80,loadImage("introsky"));

			introChars[INTRO_GROUND] = new introObject(getWidth()/2,getHeight()/2,loadImage("introfloor"));
			
			introChars[INTRO_MALE] = new introObject(0,getHeight()/2+30,loadImage("man"));
			introChars[INTRO_FEMALE] = new introObject(getWidth(),getHeight()/2+30,loadImage("woman"));
			introChars[INTRO_HEART] = new introObject(getWidth()/2,getHeight()/2,loadImage("heart"));
			introChars[INTRO_HEART].alpha = 0;
			introChars[INTRO_EVIL] = new introObject(getWidth()/4*3,getHeight()/4,loadImage("evil"));
			introChars[INTRO_EVIL].alpha = 0;
			introChars[INTRO_SPELL] = new introObject(getWidth()/2-80,getHeight()/2+30,loadImage("spell"));
			introChars[INTRO_SPELL].alpha = 0;
			introChars[INTRO_STORY] = new introObject(getWidth()/2,getHeight()/2, loadImage("story"));
			introChars[INTRO_STORY].alpha = 0;
			

			// Each step is {actor, x, y, alpha, delay} and is passed unchanged to the actor's
			// beginMove. The delay is the number of milliseconds before doIntro starts the
			// following step. Special steps are {INTRO_SPECIAL, effect, delay}.
			int[][] steps = new int[19][];
			
			steps[0] = new int[]{INTRO_MALE,getWidth()/2-30,-1,-1,0};
			steps[1] = new int[]{INTRO_FEMALE,getWidth()/2+30,-1,-1,2000};
			steps[2] = new int[]{INTRO_HEART,-1,getHeight()/2-40,-1,0};
			steps[3] = new int[]{INTRO_HEART,-1,-99,250,2500};
			steps[4] = new int[]{INTRO_HEART,-1,-99,0,1500};
			steps[5] = new int[]{INTRO_SPECIAL,SPECIAL_SHAKE,0};
			steps[6] = new int[]{INTRO_SKY,-1,getHeight()/2,-1,1100};
			steps[7] = new int[]{INTRO_FEMALE,getWidth()/2-80,-1,-1,100};
			steps[8] = new int[]{INTRO_MALE,getWidth()/2-60,-1,-1,800};
			steps[9] = new int[]{INTRO_EVIL,-1,getHeight()/2,255,2500};
			steps[10] = new int[]{INTRO_SPECIAL,SPECIAL_FLASH,500};
			steps[11] = new int[]{INTRO_SPELL,-1,-1,255,500};
			steps[12] = new int[]{INTRO_SPELL,-1,0,255,0};
			steps[13] = new int[]{INTRO_FEMALE,-1,0,255,3000};
			
			steps[14] = new int[]{INTRO_SPECIAL,SPECIAL_FLASH,1000};
			steps[15] = new int[]{INTRO_GROUND,-1,-1,-255,100};
			steps[16] = new int[]{INTRO_MALE,-1,getHeight(),-1,1000};
			steps[17] = new int[]{INTRO_EVIL,-1,-1,0,500};
			steps[18] = new int[]{INTRO_STORY,-1,-1,255,2000};

			animation = steps;
		}
		
		else if(currentLevel == 10){
			backgroundPaint = new Paint();
			backgroundPaint.setColor(0xff4d7c2e);

			introChars[INTRO_MALE] = new introObject(-60,getHeight()/2+30,loadImage("man"));
			
			introChars[INTRO_GROUND] = new introObject(0,getHeight()/2,loadImage("introfloor"));
			introChars[INTRO_FOREST_DARK] = new introObject(0,getHeight()/2,loadImage("darkforest"));
			introChars[INTRO_FOREST_FRONT] = new introObject(0,getHeight()/2,loadImage("frontforest"));
			introChars[INTRO_FOREST_BIGTREE] = new introObject(getWidth()+120,getHeight()/2,loadImage("bigtree"));
			
			introChars[INTRO_FOREST_DARK].speed = 2;
			introChars[INTRO_FOREST_DARK].repeat = true;
			introChars[INTRO_FOREST_FRONT].repeat = true;
			
			introChars[INTRO_GROUND].repeat = true;
			introChars[INTRO_STORY] = new introObject(getWidth()/2,getHeight()/2, loadImage("story2"));
			introChars[INTRO_STORY].alpha = 0;

			int[][] steps = new int[6][];
			
			steps[0] = new int[]{INTRO_FOREST_DARK,-100000,-1,-1,0};
			steps[1] = new int[]{INTRO_FOREST_FRONT,-100000,-1,-1,0};
			steps[2] = new int[]{INTRO_GROUND,-100000,-1,-1,0};
			steps[3] = new int[]{INTRO_MALE,getWidth()+60,-1,-1,1000};
			steps[4] = new int[]{INTRO_FOREST_BIGTREE,-120,-1,-1,4000};
			steps[5] = new int[]{INTRO_STORY,-1,-1,255,4000};
			
			animation = steps;
		}
		
		else if(currentLevel == 20){
			backgroundPaint = new Paint();
			backgroundPaint.setColor(Color.BLACK);
			
			introChars[INTRO_MALE] = new introObject(getWidth()/2,getHeight()/2+90,loadImage("man"));
			introChars[INTRO_TOWN] = new introObject(getWidth()/2,getHeight()/2,loadImage("town"));
			introChars[INTRO_WARNING] = new introObject(getWidth()/2,getHeight()/2, loadImage("warning"));
			introChars[INTRO_WARNING].alpha = 0;
			
			introChars[INTRO_STORY] = new introObject(getWidth()/2,getHeight()/2, loadImage("story3"));
			introChars[INTRO_STORY].alpha = 0;
			
			int[][] steps = new int[5][];
			
			steps[0] = new int[]{INTRO_MALE,-1,getHeight()/2,-1,1500};
			steps[1] = new int[]{INTRO_WARNING,-1,-1,255,7000};
			steps[2] = new int[]{INTRO_WARNING,-1,-1,0,2000};
			steps[3] = new int[]{INTRO_MALE,-1,0,-1,3000};
			steps[4] = new int[]{INTRO_STORY,-1,-1,255,4000};
			
			animation = steps;
		}
		else if(currentLevel == 30){
			backgroundPaint = new Paint();
			backgroundPaint.setColor(0xff4d7c2e);
			
			introChars[INTRO_MALE] = new introObject(getWidth()/2,getHeight(),loadImage("man"));
			introChars[INTRO_GROUND] = new introObject(getWidth()/2,getHeight()/2,loadImage("redground"));
			introChars[INTRO_STORY] = new introObject(getWidth()/2,getHeight()/2, loadImage("story4"));
			introChars[INTRO_STORY].alpha = 0;
			
			introChars[INTRO_FOREST_FIRE1] = new introObject(getWidth()/3,0,loadImage("flame"));
			introChars[INTRO_FOREST_FIRE2] = new introObject(getWidth()/4*3,0,loadImage("flame"));
			
			int[][] steps = new int[4][];
			
			steps[0] = new int[]{INTRO_FOREST_FIRE1,-1,getHeight(),255,1000};
			steps[1] = new int[]{INTRO_FOREST_FIRE2,-1,getHeight(),255,500};
			steps[2] = new int[]{INTRO_MALE,-1,0,-1,4000};
			steps[3] = new int[]{INTRO_STORY,-1,-1,255,4000};
			
			animation = steps;
		}
		else if(currentLevel == 40){
			backgroundPaint = new Paint();
			backgroundPaint.setColor(0xff4d7c2e);
			
			introChars[INTRO_MALE] = new introObject(getWidth()/2,getHeight(),loadImage("man"));
			introChars[INTRO_FOREST_FRONT] = new introObject(getWidth()/2,getHeight()/2-200,loadImage("hallend"));
			introChars[INTRO_FOREST_SHINE] = new introObject(getWidth()/2,getHeight()/2,loadImage("shine"));
			introChars[INTRO_FOREST_SHINE].alpha = 0;
			

			introChars[INTRO_STORY] = new introObject(getWidth()/2,getHeight()/2, loadImage("story5"));
			introChars[INTRO_STORY].alpha = 0;
			
			int[][] steps = new int[6][];
			
			steps[0] = new int[]{INTRO_FOREST_FRONT,-1,getHeight()/2+120,-1,3000};
			steps[1] = new int[]{INTRO_MALE,-1,getHeight()/2-30,-1,3000};
			steps[2] = new int[]{INTRO_MALE,-1,-1,0,1000};
			steps[3] = new int[]{INTRO_FOREST_SHINE,-1,-1,255,2000};
			steps[4] = new int[]{INTRO_FOREST_SHINE,-1,-1,0,0};
			
			steps[5] = new int[]{INTRO_STORY,-1,-1,255,4000};
			
			animation = steps;
		}
	}

	/**
	 * Builds the state a screen needs, then sets current_screen last. It is normally called from
	 * pgl when a fade reaches full black.
	 */
	public void nextScreen(int screen_name){
		/**
		 * Sets up the next screen
		 */
		switch(screen_name){
			case screen_intro:
				Log.v("begin Intro","Start");
			beginIntro();
			Log.v("begin Intro","END");
			break;
			case screen_overview:
			// The story screen reuses the last intro's story bitmap. This requires that beginIntro
			// has just run.
			story = introChars[INTRO_STORY].image;
			break;
			case screen_mainMenu:
			// The main menu always leaves quick-game mode and reloads the saved settings before
			// building its four menu buttons, placed 90 pixels apart, and the three quick-game
			// buttons.
			quickGame = false;
			setSettings();
			back = loadImage("back");
			mainMenu = new myButton[4];
			int yStart = 90;
			for(int i = 0; i<mainMenu.length;i++){
				mainMenu[i] = new myButton(getWidth()/2,yStart,loadImage("mainmenu"+i));
				yStart+=90;
			}
			quickGameButtons = new myButton[3];
			Bitmap button = loadImage("quickgamebutton");
			quickGameButtons[0] = new myButton(getWidth()/2,getHeight()-40,button);
			quickGameButtons[1] = new myButton(getWidth()/5,getHeight()-40,button);
			quickGameButtons[2] = new myButton(getWidth()/5*4,getHeight()-40,button);
			break;
			case screen_help:
				help = loadImage("help");
			break;
			case screen_worldMap:
			// The map image is kept between visits unless nullStuff cleared it when the world map
			// was left.
			if(worldMap == null){
				worldMap = loadImage("map");
			}
			markerOff = loadImage("markeroff");
			markerOn = loadImage("markeron");			
			// Reaching level 10 also unlocks the extra levels if level 2 did not already do so.
			if(currentLevel == 10 && unlock_extra == 0){
				unlock_extra = 1;
				updateDatabase(SETTING_UNLOCK_EXTRA,1);
			}
			break;
			case screen_running:
			// Campaign levels load one background per world ("back" plus currentLevel/10) and tile
			// it. Random and extra levels use the plain background drawn once.
			if(currentLevel < QUICK_GAME_START &&  currentLevel != -1){
				defaultBack = false;
				back = loadImage("back"+currentLevel/10);
			}
			else{
				defaultBack = true;
				back = loadImage("back");
			}
			loadLevel(false);
			break;
		}
		current_screen = screen_name;
	}
	
	/**
	 * onClick tells these dialogs apart by identity, so each must stay the object that was shown.
	 */
	AlertDialog retryLevel,loadGame,backToMainMenu,notUnlockedExtra,youHaveUnlockedExtra,cheat,notUnlockedMirror;

	/**
	 * Starts a fade to screen_name. pgl performs the actual switch once the fade is opaque, and
	 * input is ignored until the fade has fully cleared.
	 */
	public void delayScreen(int screen_name){
		/**
		 * Starts the loading screen
		 * 	
		 */
		if(current_screen < 0){
			current_screen = 0;
		}
		// Ad visibility is set per target screen: shown for the main menu and most screens, hidden
		// for help, and shown for a level half the time at random. Any exception is ignored.
		try{
			if(screen_name == screen_mainMenu) {
				w.adView.setVisibility(View.VISIBLE);
				}
				else if(screen_name == screen_running){
					if(rand.nextInt(2)==0){
						w.adView.setVisibility(View.INVISIBLE);
					}
					else{
					w.adView.setVisibility(View.VISIBLE);
					}
				}
				else if(screen_name == screen_help) {
				w.adView.setVisibility(View.INVISIBLE);
				}
				else{
					w.adView.setVisibility(View.VISIBLE);
				}
		}
		catch(Exception ee){
			
		}
		// The loading text is chosen fresh for every transition.
		displayText = rand.nextInt(loadingText.length);
		screenToMoveTo = screen_name;
		delayScreenAlphaDir = 1;
		delayScreenAlpha = 0;
		delayScreenPaint = new Paint();
		delayScreenPaint.setAlpha(0);
	}

	/**
	 * Probes, and with real set starts, a one-tile step in direction (x, y). It refuses while a
	 * step is already in progress, at the map edge, and into a hole (value 0). Any other tile
	 * value, including start, end and special tiles, is allowed.
	 */
	public boolean movePlayer(int x, int y, boolean real) {

		/** REturn true if can move in that direction **/
		if (playerDirX == 0 && playerDirY == 0) {
			if (playerX + x >= 0 && playerX + x < map.length) {

				if (playerY + y >= 0 && playerY + y < map[0].length) {
					if (map[playerX + x][playerY + y] == 0) {
						return false;
					}
					else {
						if (real) {
							playerDirX = x;
							playerDirY = y;
						}
						return true;
					}

				}
			}
		}
		return false;
	}

	/**
	 * Handles the tap after a level ends. A win moves on and a loss reloads the same level.
	 */
	public void endLevel(){
		switch(game_state){
		case GAME_STATE_WON:
			if(quickGame){
				// Random quick levels have currentLevel -1 and are never recorded.
				if(currentLevel >= 0){
					// For example, extra level 47 sets extraLevels[7] to '1'; on the first page
					// that is button "8".
					extraLevels[currentLevel-QUICK_GAME_START] = '1';
					saveExtraLevels();
				}
				delayScreen(screen_extra);
			}
			else{
				currentLevel++;
				// Levels 4 to 9 do not exist, so the level after 3 is 10.
				if(currentLevel == 4){
					currentLevel = 10;
				}
			updateDatabase(SETTING_PREVIOUSLEVEL,currentLevel);
			// The first level of each world (10, 20, 30, 40) plays its intro before the next
			// level.
			if(currentLevel%10 == 0){
				delayScreen(screen_intro);
			}
			else{
			delayScreen(screen_worldMap);
			}
			}
		break;
		
		// All three failure states fall through to a reload of the same level.
		case GAME_STATE_LOST:
		case GAME_STATE_STUCK:
		case GAME_STATE_BOMB:
			
			loadLevel(false);
			break;
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches are consumed and ignored during a fade or a shuffle zoom.
		if (delayScreenAlphaDir != 0 || isZoomingForShuffle == true)
			return true;

		/**
		 * THis recieves all the touch events and delegates them to the correct
		 * functions
		 */
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = event.getX();
			lastY = event.getY();
			switch (current_screen) {
				case screen_intro:
					// The first tap only shows the skip hint; a second tap leaves the intro.
					if(skipOnTouch == false) {
						skipOnTouch = true;
						}
						else{
							if(currentLevel == QUICK_GAME_START){
							delayScreen(screen_mainMenu);
							}
							else{
							delayScreen(screen_worldMap);
							}
						}
				break;
				case screen_overview:
					if(currentLevel == QUICK_GAME_START){
					delayScreen(screen_mainMenu);
					}
					else{
					delayScreen(screen_worldMap);
					}
				break;
			case screen_mainMenu:
				if(mainMenu[0].hit(lastX, lastY)){
					// With a saved level, the player is asked whether to continue from it.
					// Otherwise the game starts from level 0 with its intro.
					if(savedLevel != 0){
						if(loadGame == null){
							loadGame = new AlertDialog.Builder(getContext())
					               .setTitle("  Continue previous game?\n\n")
					               .setPositiveButton("Yes",this)
					               .setNegativeButton("No",this)
					               .create();
						}
						loadGame.show();
						break;
					}
					else{
						currentLevel = 0;
						delayScreen(screen_intro);
					}
				}
				else if(mainMenu[1].hit(lastX, lastY)){
					if(unlock_extra == 0){
						if(notUnlockedExtra == null){
							notUnlockedExtra = new AlertDialog.Builder(getContext())
				               .setTitle("  Extra Levels  ")
				               .setMessage("To play the extra levels you must unlock them in the full game  ")
				               .setPositiveButton("OK",this)
				               .create();				
						}
						notUnlockedExtra.show();
						break;
					}

						delayScreen(screen_extra);
				}
				else if(mainMenu[2].hit(lastX,lastY)){
					w.adView.setVisibility(View.INVISIBLE);
					delayScreen(screen_help);
				}
				else if(mainMenu[3].hit(lastX,lastY)){
					// The fourth menu button hands off to the activity.
					w.goTo59Pixels();

				}
				break;
			case screen_help:
				w.adView.setVisibility(View.VISIBLE);
				delayScreen(screen_mainMenu);
				break;
			case screen_worldMap:
					// While zoomed, any tap only zooms back in.
					if(zoomed){
						zoomed = false;
					}
					else if(lastY < zoom.getHeight()+80 && lastY > 80 && lastX > getWidth()-zoom.getWidth()){
						// Fits the whole map image to the screen width, which is how drawWorldMap
						// scales it.
						zoomLevel = (float)getWidth()/worldMap.getWidth();
						zoomed = true;
						break;
					}
					else if(lastY < zoom.getHeight()+80 && lastY > 80 && lastX < zoom.getWidth()){
						// The skip button advances one level up to 39, jumping from 4 straight to
						// 10. It does not save the new level.
						if(currentLevel < 39){
							currentLevel++;
							if(currentLevel > 3 && currentLevel < 10){
								currentLevel = 10;
							}
						}
						break;
					}
					else if(lastY > getHeight()-tapbar.getHeight()){
						delayScreen(screen_running);
					}
				break;
			case screen_running:
				if(isZoomingForShuffle) return true;
				// Setting lastX to -1 stops the rest of this gesture, and trackball input, from
				// moving the player until the finger is lifted.
				if(zoomed){
					lastX = -1;
					lastY = -1;
					zoomed = false;
					black.setFilterBitmap(false);
				}
				else if(levelComplete){
					if(lastY > getHeight()-tapbar.getHeight()){
					// Winning level 2 or level 10 for the first time saves the unlock and shows a
					// dialog. That dialog is stored in youHaveUnlockedExtra in both cases, so its
					// OK button continues through endLevel.
					if(currentLevel == 2 && unlock_extra == 0 && game_state == GAME_STATE_WON){
						
						if(unlock_extra == 0){
							updateDatabase(SETTING_UNLOCK_EXTRA,1);
							unlock_extra = 1;
							youHaveUnlockedExtra = new AlertDialog.Builder(getContext())
				               .setTitle("  Extra Levels  ")
				               .setMessage("You have just unlocked the Extra levels, access them through the main menu  ")
				               .setPositiveButton("OK",this)
				               .create();				
							youHaveUnlockedExtra.show();
						}
					}
					else if(currentLevel == 10 && unlock_mirror == 0 && game_state == GAME_STATE_WON){
						
						if(unlock_mirror == 0){
							updateDatabase(SETTING_UNLOCK_MIRROR,1);
							unlock_mirror = 1;
							youHaveUnlockedExtra = new AlertDialog.Builder(getContext())
				               .setTitle("  Mirror Levels  ")
				               .setMessage("You have unlocked the Mirror mode, it can be activated on the bonus levels")
				               .setPositiveButton("OK",this)
				               .create();				
							youHaveUnlockedExtra.show();
						}
					}
					else{
					endLevel();
					}}
				}
				else if(lastX < retry.getWidth() && lastY > getHeight()-retry.getHeight()){
					if(retryLevel == null){
						retryLevel = new AlertDialog.Builder(getContext())
			               .setTitle("  Restart this level?  ")
			               .setPositiveButton("Yes",this)
			               .setNegativeButton("No",this)
			               .create();
					}
					retryLevel.show();
				}
				else if(lastX > getWidth()-zoom.getWidth() && lastY > getHeight()-zoom.getHeight()){
					zoomed = true;
					black.setFilterBitmap(true);			
					// Picks the smaller of the two fit ratios so the used area fits both ways. For
					// example, with 6 used columns and 6 used rows on a 480x800 screen: 480/300 =
					// 1.6 and 800/252 ≈ 3.17, so zoomLevel is 1.6.
					float widthLevel = ((float)getWidth()/(getZoomWidth()*tileWidth));
					float heightLevel = ((float)getHeight()/(getZoomHeight()*tileHeight));
					if(widthLevel < heightLevel){
						zoomLevel = widthLevel;
						
					}
					else{
						zoomLevel = heightLevel;
	
					}
				}
				break;
			case screen_extra:
				// The centre button toggles mirror mode, but only once it is unlocked.
				if(quickGameButtons[0].hit(lastX, lastY)){
					if(unlock_mirror == 0){
						if(notUnlockedMirror == null){
							notUnlockedMirror = new AlertDialog.Builder(getContext())
				               .setTitle("  Mirror Mode")
				               .setMessage("You must unlock mirror mode in the main campaign")
				               .setPositiveButton("Ok",this)
				               .create();				
						}
						notUnlockedMirror.show();
						break;
					}
				mirror_on++;
				mirror_on = mirror_on%2;
				break;
				}
				else if(quickGameButtons[1].hit(lastX, lastY)){
				// Random level: -1 makes loadLevel use the map maker.
				quickGame = true;
				currentLevel = -1;
				delayScreen(screen_running);
				}
				else if(quickGameButtons[2].hit(lastX, lastY)){
					// Switches between the two pages, offset 0 and 25.
					extraLevelOffset+=25;
					extraLevelOffset = extraLevelOffset%50;
					break;
				}
				else{
					// Converts the tap into a grid column and row. A tap left of or above the grid
					// gives negative values and is ignored before truncation.
					lastX-=extraStartX;
					lastX/=(levelButton[0].getWidth()+padding);
					lastY-=extraStartY;
					lastY/=(levelButton[done].getHeight()+padding);
					if(lastX < 0 || lastY < 0){
						break;
					}
					lastX = (int)lastX;
					lastY = (int)lastY;
					if(lastX < 0 || lastX >=5 || lastY < 0 || lastY>=5){
						break;
					}
					// For example, a tap in column 2, row 1 on the first page gives 7, so
					// currentLevel becomes 47.
					currentLevel = extraLevelOffset+(int)lastX+(int)lastY*5;
					// Only level indexes 0 to 39 (plus 49) are playable. On the second page,
					// buttons past 40 are not drawn, and taps on them stop here.
					if((currentLevel > 39 && currentLevel != 49)) break;
					currentLevel+=QUICK_GAME_START;
					
					quickGame = true;
					delayScreen(screen_running);
				}
				break;
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE){
			moveX = event.getX();
			moveY = event.getY();
			switch(current_screen){
			case screen_running:
				if(levelComplete || lastX == -1) break;
				// A drag of more than 30 pixels from the touch-down point starts a step, with
				// horizontal checked first. The anchor is not reset, so holding the drag keeps
				// stepping each time the previous step ends.
				if(moveX-lastX > 30){
					movePlayer(1,0,true);
				}
				else if(moveX-lastX < -30){
					movePlayer(-1,0,true);
				}
				else if(moveY-lastY > 30){
					movePlayer(0,1,true);
				}
				else if(moveY-lastY < -30){
					movePlayer(0,-1,true);
				}
				break;
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_UP){
			// Clears the touch anchor, which also ends the -1 block set after un-zooming.
			lastX = 0;
			lastY = 0;
		}
		return true;
	}
	
	/**
	 * Returns one more than the highest column with any non-zero tile. Column 0 is never tested,
	 * so a map used only in column 0 returns the full width.
	 */
	public int getZoomWidth(){
		boolean foundBit;
		for(int x = map.length-1;x>0;x--){
			foundBit = false;
			for(int y = 0;y<map[0].length;y++){
				if(map[x][y] != 0){
					foundBit = true;
				}
			}
			if(foundBit) return x+1;
		}
		return map.length;
	}

	/**
	 * Returns the highest row with any non-zero tile plus 2, or the full size if only row 0 is
	 * used.
	 */
	public int getZoomHeight(){
		boolean foundBit;
		for(int y = map[0].length-1;y>0;y--){
			foundBit = false;
			for(int x = 0;x<map.length;x++){
				if(map[x][y] != 0){
					foundBit = true;
				}
			}
			if(foundBit) return y+2;
		}
		return map.length;
	}
	
	public boolean doGameRunningKeypress(MotionEvent event){
		return true;
	}
	
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event){
		Log.v("HELD ", ""+heldDown);
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}
	
	/**
	 * Holding the D-pad centre key for more than 2 seconds opens the debug console dialog on
	 * release.
	 */
	public boolean onKeyUp(int keyCode,KeyEvent msg){
		if(heldDown != 0 && System.currentTimeMillis()-heldDown > 2000){
			  View textEntryView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_text_entry, null);
				
	            cheat = new AlertDialog.Builder(getContext())
	                .setTitle("Debug Console:")
	                .setView(textEntryView)
	                .setPositiveButton("Ok", this)
	                .create();
	            cheat.show();
		}
		heldDown = 0;
		return false;
	}

	/**
	 * Trackball motion beyond 0.1 in either axis steps the player, with horizontal checked first.
	 * The same conditions as dragging apply.
	 */
	public boolean onTrackballEvent(MotionEvent event){
		if(current_screen == screen_running && levelComplete == false && lastX != -1){
		Log.v("Trackball",event.getX()+" "+event.getY());
		if(event.getX() < -.1f){
			movePlayer(-1,0,true);
		}
		else if(event.getX() > .1f){
			movePlayer(1,0,true);
		}
		else if(event.getY() < -.1f){
			movePlayer(0,-1,true);
		}
		else if(event.getY() > .1f){
			movePlayer(0,1,true);
		}}
		return true;
	}

	long heldDown = 0;
	
	/**
	 * The press time of the D-pad centre key is recorded even during a fade. All other keys are
	 * ignored until the fade ends.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
			heldDown = System.currentTimeMillis();
		}
		if (delayScreenAlphaDir != 0 )
			return true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (current_screen) {
			case screen_intro:
			case screen_help:
			case screen_worldMap:
			case screen_extra:
				delayScreen(screen_mainMenu);
				break;
			case screen_mainMenu:
				// Back on the main menu ends the process.
				System.exit(-1);
				return false;
			case screen_running:
				if(backToMainMenu == null){
				backToMainMenu = new AlertDialog.Builder(getContext())
	               .setTitle("  Quit to Menu?  ")
	               .setPositiveButton("Yes",this)
	               .setNegativeButton("No",this)
	               .create();}
				backToMainMenu.show();
				break;
			}
		}
		return true;
	}

	/**
	 * Called before playerX or playerY advance, so it acts on the tile being left. Start, end and
	 * bomb tiles keep their value.
	 */
	public void subtract() {
		Log.v("Sub", map[playerX][playerY] + " " + -1);
		switch (map[playerX][playerY]) {
		case TILE_END:
		case TILE_START:
		case TILE_BOOM:
			break;
		// A quake tile becomes a hole once it is left.
		case TILE_QUAKE:
			map[playerX][playerY] = 0;
			
			break;
		default:
			if(blockers != null){
				switch(currentLevel/10){
				case 1:
					// In world 1, a tile at 1 is about to become a hole, so its blocker flag is
					// cleared.
					if(map[playerX][playerY] == 1){
						blockers[playerX][playerY] = 0;
					}
					break;
				}
			}
			map[playerX][playerY]--;
			break;
		}
	}

	public boolean cantMove() {
		return !(movePlayer(1, 0, false) || movePlayer(-1, 0, false)
				|| movePlayer(0, 1, false) || movePlayer(0, -1, false));
	}

	/**
	 * Ends the level when the player stands on the end tile or has no legal step. Otherwise,
	 * stepping onto a bomb lights it and stepping onto a quake tile starts a shuffle.
	 */
	public void checkFin() { // also check to see if moves left (cant move)
		if (map[playerX][playerY] == TILE_END || cantMove()) {
			levelComplete = true;
			// Any tile count left means failure. Bomb (8) and quake (9) tiles count by their
			// value, so one still on the map keeps the total above zero.
			int left = getTilesLeft();
			playerEmo = EMOTION_NORMAL;
			if (left == 0) {
				levelFailed = false;
				game_state = GAME_STATE_WON;
			} else {
				levelFailed = true;
				// A bomb death keeps GAME_STATE_BOMB and only sets the sad face.
				if(game_state == GAME_STATE_BOMB){
					playerEmo = EMOTION_SAD;
				}
				else if (map[playerX][playerY] == TILE_END) {
					game_state = GAME_STATE_LOST;
				} else if (cantMove()) {
				
					game_state = GAME_STATE_STUCK;
				}
			}
			// Picks the tapbar label: continue for a win, retry for every failure.
			switch(game_state){
			case GAME_STATE_WON:
				tapbar_text = TAPBAR_TEXT_CONTINUE;
				break;
			case GAME_STATE_LOST:
			case GAME_STATE_STUCK:
			case GAME_STATE_BOMB:
				tapbar_text = TAPBAR_TEXT_RETRY;
				break;
			}
		}
		else if(map[playerX][playerY] == TILE_BOOM){
			// Lights the bomb by storing the current time. pgl detonates it three seconds later.
			blockers[playerX][playerY] = System.currentTimeMillis();
		}
		else if(map[playerX][playerY] == TILE_QUAKE){
			beginShuffle();
			//Shuffle map
		}
	}

	public void beginShuffle(){
		// a lit bomb in each column explodes at once
		for(int i = 0;i<map.length;i++){
			for(int b = 0;b<map[0].length;b++){
				if(map[i][b] == TILE_BOOM && blockers[i][b] > 1){
					Log.v("Force Exp1", ""+blockers[i][b]);
					blockers[i][b] = 0;
					explosionSmall = false;
					// The blast animation starts, but its damage is applied at once, not at the
					// animation's midpoint. If several bombs go off, the animation fields end up
					// on the last one.
					startExplosion(i,b);
					doExplosion();
					Log.v("Force Exp", ""+blockers[i][b]);
					break;
				}
			}
		}
		
		// pgl drives the zoom, and shuffleMap runs at its peak.
		isZoomingForShuffle = true;
		shuffleZoomDir = -1;
	}
	
	public void shuffleMap(){
		// The quake tile under the player becomes a one-step tile before the flip.
		map[playerX][playerY] = 1;
		int type = rand.nextInt(2); //this restricts to horizontal/verical flip
		if(type == 0){
			flipHor();
		}
		else{
			flipVer();
		}
	}
	
	/**
	 * Mirrors the map and bomb timers top to bottom and moves the player with them.
	 */
	public void flipVer(){
		int temp;
		long temp2;
		for(int x = 0;x<map.length;x++){
			for(int y = 0;y<map[0].length/2;y++){
				temp = map[x][y];
				map[x][y] =  map[x][map[0].length-1-y];
				map[x][map.length-1-y] = temp;
				temp2 = blockers[x][y];
				blockers[x][y] =  blockers[x][blockers[0].length-1-y];
				blockers[x][blockers.length-1-y] = temp2;
			}
		}
		// For example, on 8 rows, playerY 2 becomes 8 - 2 - 1 = 5.
		playerY = map[0].length-playerY-1;
	}
	/**
	 * Mirrors the map and bomb timers left to right. For example, on 8 columns, playerX 2 becomes
	 * 5.
	 */
	public void flipHor(){
		int temp;
		long temp2;
		for(int y = 0;y<map[0].length;y++){
			for(int x = 0;x<map.length/2;x++){
				temp = map[x][y];
				map[x][y] =  map[map.length-1-x][y];
				map[map.length-1-x][y] = temp;
				temp2 = blockers[x][y];
				blockers[x][y] =  blockers[blockers.length-1-x][y];
				blockers[blockers.length-1-x][y] = temp2;
			}
		}
		playerX = map.length-playerX-1;
	}
	
	/**
	 * A large (bomb) explosion clears the 3x3 block around its tile to holes and ends the level if
	 * the player is inside it. A small (fireball) explosion only checks the player's own tile.
	 */
	public void doExplosion(){
		if(explosionSmall == false){
		for(int x = -1;x<2;x++){
			for(int y = -1;y<2;y++){
				try{
					if(explosionXTile+x == playerX && explosionYTile+y == playerY){
					game_state = GAME_STATE_BOMB;
					playerEmo = EMOTION_SAD;
					levelComplete = true;
					levelFailed = true;
				}
				// Cells past the map edge throw, and the catch skips them, so a blast at a corner
				// clears only the cells inside the map.
				map[explosionXTile+x][explosionYTile+y] = 0;}
				catch(Exception ee){}
			}
		}
		}
		else{
			if(explosionXTile == playerX && explosionYTile == playerY){
				game_state = GAME_STATE_BOMB;
				playerEmo = EMOTION_SAD;
				levelComplete = true;
				levelFailed = true;
			}
		}
	}
	
	/**
	 * Sums every non-negative tile value, so start (-1) and end (-2) tiles are excluded.
	 */
	public int getTilesLeft() {
		int count = 0;
		for (int x = 0; x < map.length; x++) {
			for (int y = 0; y < map[0].length; y++) {
				if (map[x][y] >= 0)
					count += map[x][y];

			}
		}
		return count;
	}

	/**
	 * Runs once per tick on the intro screen. It clears finished effects, then either starts the
	 * next step or lets the actors animate.
	 */
	public void doIntro() {
		/**
		 * This handles the intro stuff moves the stages on etc.
		 */
		if(shakeTime != 0 && System.currentTimeMillis()-shakeTime > 0){
			shakeTime = 0;
		}
		if(flashTime != 0 && System.currentTimeMillis()-flashTime > 0){
			flashTime = 0;
		}
		if (System.currentTimeMillis()-lastFrame > frameDelay) {
			// After the last step's delay, the screen switches straight to the story without a
			// fade.
			if (introStep >= animation.length)
				nextScreen(screen_overview);
			else
				nextFrame();
		} else {
			for ( int i = 0; i < introChars.length; i++ ){
				if(introChars[i] != null){
					introChars[i].pgl();
				}
			}
		}
	}

	/**
	 * Starts animation[introStep] and sets how long to wait before the next step. Special steps
	 * start a 2-second shake or a 1-second flash and wait only 2 ms.
	 */
	public void nextFrame() {
		int[] frame = animation[introStep];
		if(frame[ANIMATION_ACTOR] != INTRO_SPECIAL){
		introChars[frame[ANIMATION_ACTOR]].beginMove(frame);
		frameDelay = frame[ANIMATION_DELAY];
		}
		else{ // special effects
			switch(frame[ANIMATION_SPECIAL_TYPE]){
			case SPECIAL_SHAKE:
				shakeTime = System.currentTimeMillis()+2000;
				break;
			case SPECIAL_FLASH:
				flashTime = System.currentTimeMillis()+1000;
				break;
			}
			frameDelay = 2;
		}
		lastFrame = System.currentTimeMillis();
		introStep++;
	}


	/**
	 * One game tick. It initialises on the first tick with a width, advances the current screen,
	 * steps the fade overlay, and requests a redraw.
	 */
	public void pgl() {
		if (init == false && getWidth() != 0) {
			init();
			init = true;
		}
		if (!init)
			return;

		// IF LEVEL RUNNING ******************
		switch (current_screen) {
		case screen_intro:
			doIntro();
			break;
		case screen_running:
			if (levelComplete == false) {

				// A step moves one pixel per tick, so a horizontal step takes 50 ticks and a
				// vertical one 42. Only at the full width or height does the tile count drop and
				// the player's tile change.
				if (playerDirX != 0) {

					playerXOffset += playerDirX;
					if (Math.abs(playerXOffset) == tileWidth) {
						subtract();
						playerX += playerDirX;
						playerXOffset = 0;
						playerDirX = 0;
						game_state = GAME_STATE_WON;
						checkFin();
					}

				} else if (playerDirY != 0) {

					playerYOffset += playerDirY;
					if (Math.abs(playerYOffset) == tileHeight) {
						subtract();
						playerY += playerDirY;
						playerYOffset = 0;
						playerDirY = 0;
						checkFin();
					}
				}
				else if(isZoomingForShuffle) {
					// With direction -1 the zoom grows by 0.1 per tick, so it passes 10 after
					// about 90 ticks. The map is then flipped and the zoom shrinks until it clamps
					// at 1.
					shuffleZoom-=0.1f*shuffleZoomDir;
					if(shuffleZoom > 10){
						shuffleMap();
						shuffleZoomDir = 1;
					}
					else if(shuffleZoom <= 1){
						shuffleZoom = 1;
						isZoomingForShuffle = false;
						shuffleZoomDir = 0;
					}
				}

				for (int x = 0; x < map.length; x++) {
					for (int y = 0; y < map[0].length; y++) {
						// A lit bomb explodes when the whole seconds since lighting equal 3, which
						// is during the fourth second.
						if(map[x][y] == TILE_BOOM  && blockers[x][y] > 1 && (System.currentTimeMillis() - blockers[x][y])/1000 == 3){
							blockers[x][y] = 0;
							explosionSmall = false;
							startExplosion(x,y);
						}
					}
				}
				
				if(explosionFrame != -1){
					explosionFrame++;
					explosionPaint.setARGB(150, 200, rand.nextInt()%20+50, rand.nextInt()%20+50);
					// With 13 frames and explosionSlow at 3, damage lands when frame/3 reaches 6
					// and the animation ends at 13.
					if(explosionFrame/explosionSlow == explosion.length/2){
						doExplosion();
					}
					else if(explosionFrame/explosionSlow == explosion.length){
						explosionFrame = -1;
						// Only after a bomb blast and with the player idle is the end condition
						// rechecked, since the blast may have left no legal step.
						if(playerDirX == 0 && playerDirY == 0 && explosionSmall == false){
							checkFin();
						}
					}
				}
				
				// Fireballs exist only in world 3, and they pause while zoomed or shuffling.
				if(fireballs != null && zoomed == false && isZoomingForShuffle == false){
					fireballDelay--;
				if(fireballDelay < 0){
					
					// The interval shortens with the stage. For example, level 35 waits 300 - 50 =
					// 250 ticks between fireballs.
					fireballDelay = fireballDelayMax-(currentLevel%10)*10;
					
					// One time in ten, the fireball targets the player's own tile. Otherwise up to
					// ten random tiles with a positive count are tried.
					if(rand.nextInt(10) == 0 && fireballs[playerX][playerY] == 0){
						fireballs[playerX][playerY] = 200;
						// This break leaves the whole screen_running case, so on this tick the
						// countdowns below and the camera update are skipped.
						break;
					}
					else{
						for(int i = 0;i<10;i++){
							int fx = rand.nextInt(map.length);
							int fy = rand.nextInt(map[0].length);
							if(map[fx][fy]>0 && fireballs[fx][fy] == 0){
								
								fireballs[fx][fy] = 200;
								break;
								
							}
						}
					}
				}
				
				// Every active fireball counts down by one per tick, and a small explosion starts
				// when one reaches 0.
				for(int x =0;x<fireballs.length;x++){
					for(int y =0;y<fireballs.length;y++){
						if(fireballs[x][y] != 0){
							fireballs[x][y]--;
							if(fireballs[x][y] == 0){
								explosionSmall = true;
								startExplosion(x,y);
							}
						}
					}
				}
				}
			}
			// The camera keeps the player, including the in-step offset, at the centre of the
			// screen.
			offsetX = getWidth()/2-(playerX*tileWidth)-playerXOffset-tileWidth/2;
			offsetY = getHeight()/2-(playerY*tileHeight)-playerYOffset;
			break;
		default:
			break;
		}
		if (delayScreenAlphaDir != 0) {
			// The fade moves 5 alpha per tick, so going from 0 to past 255 takes 52 ticks.
			delayScreenAlpha+=5*delayScreenAlphaDir;
			if (delayScreenAlpha > 255) { // load new screen
				int previousScreen = current_screen;
				// Holds the opaque overlay for about a second (50 × 20 ms) while redraws continue,
				// then builds the new screen behind it.
				for (int i = 0; i < 50; i++) {
					try {
						Thread.sleep(20);
					} catch (Exception e) {
					}
					postInvalidate();
				}
				nextScreen(screenToMoveTo);
				System.gc();
				System.gc();
				// Releases the bitmaps of the screen just left, after the new one is built.
				nullStuff(previousScreen);
				System.gc();
				System.gc();
				// Reverses the fade. It stops, and input resumes, once alpha goes below 0.
				delayScreenAlphaDir = -1;
				delayScreenAlpha = 255;
			} else if (delayScreenAlpha < 0) {
				delayScreenAlphaDir = 0;
				delayScreenAlpha = 0;
			}
			delayScreenPaint.setAlpha(delayScreenAlpha);
			delayScreenTextPaint.setAlpha(delayScreenAlpha);
		}
		postInvalidate();
	}

	/**
	 * Frees memory held only by the screen that was left. The world map image is reloaded the next
	 * time it is needed.
	 */
	public void nullStuff(int previous){
		switch(previous){
		case screen_mainMenu:
			mainMenu = null;
			break;
		case screen_running:
			
			break;
		case screen_help:
			
			break;
		case screen_worldMap:
			worldMap = null;
			markerOff = null;
			markerOn = null;
			System.gc();
			break;
		}
	}
	
	
	
	/**
	 * Converts the tile to pixels, centring the blast horizontally on the tile and raising it a
	 * third of a tile. For example, at tile (3, 2): x = 150 + 25 - half the frame width, and y =
	 * 84 - 14 = 70.
	 */
	public void startExplosion(int x, int y){
		explosionXTile = x;
		explosionYTile = y;
		explosionX = tileWidth*x+(tileWidth/2)-(explosion[0].getWidth()/2);
		explosionY = tileHeight*y-(tileHeight/3);
		explosionFrame = 0;
	}

	@Override
	public void run() {
		// Exceptions from a tick are swallowed, so the loop keeps running. Until init completes,
		// the loop only sleeps 1 ms between attempts.
		while (true) {
			try {
				// A tick holds the lock that loadLevel takes, so a level loaded from a dialog or
				// touch never swaps the map in the middle of a tick.
				synchronized (this) {
					pgl();
				}
			} catch (Exception e) {
			}
			if (init == false) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
				continue;
			}
			fpsTime = System.currentTimeMillis() - fpsTime;
			if (fpsTime < 30) {
			} else if (fpsTime < 60) {
			} else if (fpsTime < 120) {
			}
			fpsTime = System.currentTimeMillis();
			// About 10 ms of sleep between ticks sets the game speed, since movement is counted in
			// ticks.
			try {
				Thread.sleep(10);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		if(dialog == retryLevel){
			if(button == DialogInterface.BUTTON_POSITIVE){
				// A confirmed restart reloads with restart set, so a random level uses the maker's
				// fresh copy.
				loadLevel(true);
			}
		}
		else if(dialog == backToMainMenu){
			if(button == DialogInterface.BUTTON_POSITIVE){
				// Quitting a level returns to the extra-level screen in quick-game mode, or to the
				// main menu otherwise.
				if(quickGame){
				delayScreen(screen_extra);
				}
				else{
				delayScreen(screen_mainMenu);
				}
			}
		}
		else if(dialog == loadGame){
			if(button == DialogInterface.BUTTON_POSITIVE){
			// Continue resumes at the saved level on the world map. No starts again at level 0
			// with its intro.
			currentLevel = savedLevel;
			delayScreen(screen_worldMap);
			}
			else{
				currentLevel = 0;
				delayScreen(screen_intro);
			}
		}
		else if(dialog == youHaveUnlockedExtra){
			// The unlock notices call endLevel after the player presses OK.
			endLevel();
		}
		else if(dialog == cheat){
			// Reads the debug console's text. One code marks the current campaign level as won,
			// another sets both unlock flags, and a code starting with L chooses the level.
			String code = ((EditText)cheat.findViewById(R.id.username_edit)).getText().toString();
			if(code != null && code.length() != 0){
			if(code.equals("icheat") && quickGame == false){
				levelComplete = true;
				levelFailed = false;
				game_state = GAME_STATE_WON;
			}
			else if(code.equals("unlock")){
				unlock_extra = 1;
				updateDatabase(SETTING_UNLOCK_EXTRA,1);
				unlock_mirror = 1;
				updateDatabase(SETTING_UNLOCK_MIRROR,1);
			}
			else if(code.charAt(0) == 'L' || code.charAt(0) == 'l'){
				// "L" followed by a number jumps to that level, kept within the map locations; a
				// non-number leaves the level as it is.
				try{
				currentLevel = Integer.parseInt(code.substring(1));
				}catch(NumberFormatException ee){}

				if(currentLevel >= levelLocations.length){
					currentLevel = levelLocations.length-1;
				}
				else if(currentLevel < 0){
					currentLevel = 0;
				}
			}
	}
		}
}
}
