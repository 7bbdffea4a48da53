/*
 * Runs a mercenary shop screen as a timed layer with two views chosen by martStatus: a selection
 * view with a three-column table of slots plus buy and cancel buttons, and a detail view with the
 * info image and slot of one column plus a back button. setMartStatus switches views, clears the
 * button highlight and re-lays out the slots, while Paint, OnTimer and the key and touch handlers
 * all branch on the current view. selectedIndex is shared by input, drawing and layout, with 0
 * meaning no column and 1 to 3 a column, so the detail view indexes its arrays with selectedIndex
 * - 1. Bitmaps are loaded and scaled from a 960 by 640 design in init and recycled and dropped in
 * Release.
 */
package com.alvobex.mercenary;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.alvobex.app.MainActivity;
import com.alvobex.base.BaseActivity;
import com.alvobex.base.BaseLayer;
import com.alvobex.base.Region;
import com.alvobex.game.patapon.R;

public class MercenaryMartScreen extends BaseLayer
{

    /**
     * Reference resolution for scaleWidth and scaleHeight. These are public and not final, so
     * changing them alters the scale of every later load and layout.
     */
    public static int DESIGN_WIDTH = 960;
    public static int DESIGN_HEIGHT = 640;
    /**
     * Starts at 0, which matches neither view constant, until init calls
     * setMartStatus(MART_STATUS_SELECT).
     */
    private byte martStatus = 0;
    public static final byte MART_STATUS_SELECT = 1;
    public static final byte MART_STATUS_DETAIL = 2;// 详情界面
	public MercenarySlot slots[] = null;

    MainActivity activity = null;

    /**
     * Which button is held, used only to pick the pressed frame when drawing. setMartStatus and
     * ACTION_UP reset it to PRESS_STATE_NONE.
     */
    private byte pressState = 0;
    private static final byte PRESS_STATE_NONE = 0;
    private static final byte PRESS_STATE_BUY = 1;
    private static final byte PRESS_STATE_CANCEL = 2;
    private static final byte PRESS_STATE_BACK = 3;

    private Region closeRect = null;
    private Region buyRect = null;
    private Region cancelRect = null;
    private Region backRect = null;
    private Bitmap tableBitmap = null;
    private Bitmap tableSelBitmap = null;
    private Bitmap backgroundBitmap = null;
    private Bitmap buyBitmap = null;
    private Bitmap cancelBitmap = null;
    private Paint paint = new Paint();

    /**
     * Band of the table image split into three equal columns. Column hit tests, the highlight and
     * slot positions are all computed from it.
     */
    private Region tableRect = new Region();
    private byte selectedIndex = 0;

    // 详情页面相关属性
    private Bitmap[] infoBitmaps = null;
    private Bitmap backBitmap = null;

    public MercenaryMartScreen(MainActivity mainActivity) {
        super(mainActivity);

        activity = mainActivity;
        init();
    }
    
    /**
     * Draws every slot, then, if a column is selected, centers the highlight bitmap on it and
     * outlines it with the white stroke paint. With a table 900 wide at x 30 and selectedIndex 2,
     * the column is 330 to 630, and a 320-wide highlight is drawn at 330 - (320 - 300) / 2 = 320.
     */
    private void drawSlots(Canvas canvas){
    	if(canvas == null)return;
    	
    	int i = 0;
    	for(i = 0; i < slots.length; i++){
    		slots[i].Paint(canvas);
    	}
    	
    	if(selectedIndex > 0){
    		canvas.drawBitmap(tableSelBitmap, tableRect.x + tableRect.width
                    * (selectedIndex - 1) /3
                    - (tableSelBitmap.getWidth() - tableRect.width / 3) / 2,
                tableRect.y - (tableSelBitmap.getHeight() - tableRect.height) / 2,
                null);
    	
	    	canvas.drawRect(tableRect.x + tableRect.width
	                * (selectedIndex - 1) / 3, tableRect.y, tableRect.x
	                + tableRect.width * (selectedIndex - 1) / 3 + tableRect.width / 3,
	                tableRect.y + tableRect.height, paint);
    	}
    }
    
    /**
     * The normal frame is read at source offset 0 and the pressed frame at offset rect.height.
     * layoutRects makes the button rects half the bitmap height, so each bitmap holds two frames
     * stacked vertically.
     */
    private void drawButton(Canvas out, Region rect, Bitmap bitmap, boolean pressed){
    	if(pressed)
    		GameManager.getInstance().drawClipped(out, rect.x, rect.y, rect.width, rect.height, bitmap, 0, rect.height);
    	else
    		GameManager.getInstance().drawClipped(out, rect.x, rect.y, rect.width, rect.height, bitmap, 0, 0);
    }
    
    /**
     * Maps a touch x inside tableRect to a 1-based column, where 0 is kept for "nothing selected".
     * With a table 900 wide at x 30, x 400 gives (370 * 3 / 900) + 1 = 2. Call it only after
     * tableRect.contains(x, y).
     */
    private byte slotAt(int x){
    	return (byte) ((x - tableRect.x) * 3 / tableRect.width + 1);
    }

    /**
     * Order matters here: layoutRects needs tableBitmap and cancelBitmap already loaded, and
     * layoutSlots needs both tableRect and the slots. The three slots are built with 5, 6 and 7 as
     * their second argument.
     */
    private boolean init() {
    	
    	int i = 0;
        
        closeRect = new Region();
        buyRect = new Region();
        cancelRect = new Region();
        backRect = new Region();

        // Init paints
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);

        // Load bitmaps
        tableBitmap = loadBitmap(R.drawable.mercenary_mart_table);
        tableSelBitmap = loadBitmap(R.drawable.mercenary_mart_table_sel);
        backgroundBitmap = loadBitmap(R.drawable.mercenary_mart_bk);
        cancelBitmap = loadBitmap(R.drawable.mercenary_mart_table_cannel_bt);
        buyBitmap = loadBitmap(R.drawable.buy_bt);
        backBitmap = loadBitmap(R.drawable.back_bt);
        
        // Entry k belongs to column k + 1, so both Paint and layoutInfo read
        // infoBitmaps[selectedIndex - 1].
        infoBitmaps = new Bitmap[3];
        infoBitmaps[0] = loadBitmap(R.drawable.info_1);
        infoBitmaps[1] = loadBitmap(R.drawable.info_2);
        infoBitmaps[2] = loadBitmap(R.drawable.info_3);

        slots = new MercenarySlot[3];
        
        layoutRects();
        for(i = 0; i < 3; i++){
        	slots[i] = new MercenarySlot(this, (byte) (i + 5));
        }
        
        layoutSlots();

        setKeepScreenOn(true);

        setMartStatus(MART_STATUS_SELECT);

        return true;
    }

    /**
     * 布局slot位置
     */
    private void layoutSlots(){
    	// Each slot is centered in its column at x + width / 6 + width * i / 3. With a table 900
    	// wide at x 30, i = 1 gives 30 + 150 + 300 = 480, the middle of column 330 to 630.
    	// Category 6 slots are also shifted by the config offsetY and by half of the band height
    	// left over after 44 design units and their collision height.
    	for(int i = 0; i < slots.length; i++){
    		slots[i].setVisible(true);
    		slots[i].setAction((byte) 1);
    		if(slots[i].getCategory() == 6){
    			Region rect = slots[i].getCollisionRect(0);
    			slots[i].setPosition(tableRect.x + tableRect.width / 6 + tableRect.width * i / 3, 
    					   tableRect.y + scaleHeight(220) + GameManager.getConfig().offsetY - (tableRect.height - scaleHeight(44) - rect.height) / 2);
    		}else{
    			slots[i].setPosition(tableRect.x + tableRect.width / 6 + tableRect.width * i / 3, 
    					   tableRect.y + scaleHeight(220));
    		}
    	}
    }
    
    /**
     * 选中哪个后的操作
     * @param index
     */
    private void onSlotChosen(int index){

    	// The sound plays before the branch, so it also plays when index 0, meaning nothing
    	// selected, acts as a back action.
    	GameManager.getInstance().playSound(6);
    	
    	if(index == 0){
    		goBack();
    	}else{
    		setMartStatus(MART_STATUS_DETAIL);
    	}
    }
    
    /**
     * 布局详情界面
     */
    private void layoutInfo(){
    	// 先都让不可见
    	for(int i = 0; i < slots.length; i++){
    		// Only the chosen slot stays visible. This assumes selectedIndex is 1 to 3 on entry.
    		slots[i].setVisible(false);
    	}
    	
    	slots[selectedIndex - 1].setVisible(true);
		slots[selectedIndex - 1].setAction((byte) 1);
		Region rect = slots[selectedIndex - 1].getCollisionRect(0);
		
		if(slots[selectedIndex - 1].getCategory() == 6){
			// The y value starts from the top of the vertically centered info image, goes down 101
			// design units, centers a rect.height box in a 293-unit band and then adds
			// rect.height, which gives the bottom of that box. The horizontal offsets are scaled
			// with scaleHeight.
			slots[selectedIndex - 1].setPosition(tableRect.x + scaleHeight(36) + scaleHeight(243) / 2, 
								       (BaseActivity.H() - infoBitmaps[selectedIndex - 1].getHeight()) / 2 + scaleHeight(101) 
								        + (scaleHeight(293) - rect.height) / 2 + rect.height+ GameManager.getConfig().offsetY);
		}else{
			slots[selectedIndex - 1].setPosition(tableRect.x + scaleHeight(36) + scaleHeight(243) / 2, 
					   					(BaseActivity.H() - infoBitmaps[selectedIndex - 1].getHeight()) / 2 + scaleHeight(101) 
					   					 + (scaleHeight(293) - rect.height) / 2 + rect.height);
		}
    }
    

    

    /**
     * 布局分组rect
     */
    private void layoutRects() {
    	
        // The table image is centered on screen. tableRect is the band 245 design units tall that
        // starts 125 units below the top of the image.
        tableRect.set((BaseActivity.W() - tableBitmap.getWidth()) / 2,
                (BaseActivity.H() - tableBitmap.getHeight()) / 2 + scaleHeight(125), tableBitmap.getWidth(), scaleHeight(245));

        // A 74-unit square in the top-right corner of the table image. It sits above tableRect, so
        // the two never overlap.
        closeRect.set(tableRect.x + tableRect.width - scaleWidth(74),
                (BaseActivity.H() - tableBitmap.getHeight()) / 2, scaleWidth(74), scaleHeight(74));
        // All three button rects use cancelBitmap's width. The back button is centered 414 units
        // below the top of the image.
        backRect.set(
                tableRect.x + (tableBitmap.getWidth() - cancelBitmap.getWidth())
                        / 2, (BaseActivity.H() - tableBitmap.getHeight()) / 2
                        + scaleHeight(414), cancelBitmap.getWidth(),
                cancelBitmap.getHeight() / 2);
        // Buy and cancel split the spare width into equal gaps. With a table 900 wide and buttons
        // 240 wide, the gap is (900 - 480) / 3 = 140, so buy starts at x + 140, cancel at x + 520,
        // and 140 is left on the right.
        buyRect.set(tableRect.x
                + (tableBitmap.getWidth() - cancelBitmap.getWidth() * 2) / 3,
                backRect.y, backRect.width, backRect.height);
        cancelRect.set(buyRect.x + buyRect.width
                + (tableBitmap.getWidth() - cancelBitmap.getWidth() * 2) / 3,
                buyRect.y, buyRect.width, buyRect.height);
    }

    private byte getMartStatus() {
        return martStatus;
    }

    private void showHireFullDialog(){
    	// Passes this screen to HireFullListener, which receives the dialog result.
    	activity.ShowiPhoneMessageDialog("我方队列中已经有一个雇佣军团了，\n雇佣军团只能存在一个！", new HireFullListener(this));
    }
    
    /**
     * 后退
     */
    private void goBack() {
    	// From the selection view this leaves the shop: it stops the loop and music and sets game
    	// state 2. From the detail view it only returns to selection.
    	switch (getMartStatus()) {
		case MART_STATUS_SELECT:{
			stoploop();
			MainActivity.m_Game.setGameState(2);
			break;
		}
		case MART_STATUS_DETAIL:{
			setMartStatus(MART_STATUS_SELECT);
			break;
		}
		}
    }

    private void setMartStatus(byte status) {
    	// Clearing pressState first stops a highlight from one view showing in the other, for
    	// example BACK in the selection view.
    	pressState = PRESS_STATE_NONE;
    	this.martStatus = status;
        switch (this.martStatus) {
		case MART_STATUS_SELECT:{
			layoutSlots();
			break;
		}
		case MART_STATUS_DETAIL:{
			layoutInfo();
			break;
		}
		}
    }

    @Override
    public void OnTimer() {
    	// In the selection view each slot advances its own animation. In the detail view the
    	// chosen slot is held on frame 1.
    	int i = 0;
    	switch (getMartStatus()) {
    	case MART_STATUS_SELECT:{
    		for(i = 0; i < slots.length; i++){
    			slots[i].OnTimer();
    		}
    		break;
    	}
    	case MART_STATUS_DETAIL:{
    		slots[selectedIndex - 1].setFrame(1);
    		break;
    	}
    	}
    }
    
    @Override
    public void Paint(Canvas out) {

        // The background covers the screen and is drawn first, so each frame fully overwrites the
        // last.
        out.drawBitmap(backgroundBitmap, 0, 0, null);

        switch (getMartStatus()) {
		case MART_STATUS_SELECT:{
	        out.drawBitmap(tableBitmap,
	                (BaseActivity.W() - tableBitmap.getWidth()) / 2,
	                (BaseActivity.H() - tableBitmap.getHeight()) / 2, null);
	        drawSlots(out);
	        
	        if(pressState == PRESS_STATE_NONE){
	        	drawButton(out, buyRect, buyBitmap, false);
	        	drawButton(out, cancelRect, cancelBitmap, false);
	        }else if(pressState == PRESS_STATE_BUY){
	        	drawButton(out, buyRect, buyBitmap, true);
	        	drawButton(out, cancelRect, cancelBitmap, false);
	        }else if(pressState == PRESS_STATE_CANCEL){
	        	drawButton(out, buyRect, buyBitmap, false);
	        	drawButton(out, cancelRect, cancelBitmap, true);
	        }
	        
	        break;
		}
		case MART_STATUS_DETAIL:{
			out.drawBitmap(infoBitmaps[selectedIndex - 1], 
					(BaseActivity.W() - infoBitmaps[selectedIndex - 1].getWidth()) / 2, 
					(BaseActivity.H() - infoBitmaps[selectedIndex - 1].getHeight()) / 2, null);
			slots[selectedIndex - 1].Paint(out);
			
			if(pressState == PRESS_STATE_NONE){
				drawButton(out, backRect, backBitmap, false);
			}else if(pressState == PRESS_STATE_BACK){
				drawButton(out, backRect, backBitmap, true);
			}
			break;
		}
		}
        
    }

    @Override
    public void Release() {

        // The loops over infoBitmaps and slots do not check entries for null and rely on init
        // having filled all three of each.
        super.Release();

        activity = null;
        buyRect = null;
        cancelRect = null;
        backRect = null;
        
        for (int i = 0; i < infoBitmaps.length; ++i) {
            if (!infoBitmaps[i].isRecycled()) {
            	infoBitmaps[i].recycle();
            }
            infoBitmaps[i] = null;
        }
        infoBitmaps = null;
        
        if (null != buyBitmap) {
        	if (!buyBitmap.isRecycled()) {
        		buyBitmap.recycle();
        	}

        	buyBitmap = null;
        }
        
        if (null != backBitmap) {
        	if (!backBitmap.isRecycled()) {
        		backBitmap.recycle();
        	}

        	backBitmap = null;
        }
        

        if (null != tableBitmap) {
            if (!tableBitmap.isRecycled()) {
                tableBitmap.recycle();
            }

            tableBitmap = null;
        }
        
        if (null != tableSelBitmap) {
            if (!tableSelBitmap.isRecycled()) {
            	tableSelBitmap.recycle();
            }

            tableSelBitmap = null;
        }
        
        if (null != backgroundBitmap) {
            if (!backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
            }

            backgroundBitmap = null;
        }

        if (null != cancelBitmap) {
            if (!cancelBitmap.isRecycled()) {
                cancelBitmap.recycle();
            }

            cancelBitmap = null;
        }
        
        for(int i = 0; i < 3; i++){
        	slots[i].Release();
        	slots[i] = null;
        }
        paint = null;
        slots = null;
        tableRect = null;

        closeRect = null;
    }

    public Bitmap loadBitmap(int drawableID) {
        // Every resource is scaled from design size to screen size through scaleWidth and
        // scaleHeight, so layout code can read sizes directly from the scaled bitmaps.
        Bitmap imgSrc = activity.LoadResImage(drawableID);

        Bitmap bitmap = Bitmap.createScaledBitmap(imgSrc,
                scaleWidth(imgSrc.getWidth()), scaleHeight(imgSrc.getHeight()),
                false);

        // The unscaled source is recycled right away, unless no scaling was needed and it is the
        // returned bitmap. The returned bitmap is owned by this screen and recycled in Release.
        if (bitmap != imgSrc)
        	imgSrc.recycle();
        System.gc();

        return bitmap;
    }

    public void release() {
        Release();
        System.gc();

    }

    public int scaleWidth(int designWidth) {
        // The product is divided as int before Math.ceil, so the result is rounded down. With
        // width 1280 and 74 design units, 94720 / 960 gives 98.
        return (int) Math.ceil(activity.getwidth() * designWidth / DESIGN_WIDTH);
    }
    
    public void leave(){
    	this.stoploop();
    }

    public int scaleHeight(int designHeight) {
        // Rounds down the same way. With height 720 and 245 design units, 176400 / 640 gives 275.
        return (int) Math.ceil(activity.getHeight() * designHeight / DESIGN_HEIGHT);
    }

    public void requestResume(){
    	// Sends message 6 only when the loop is not running, so repeated calls while active do
    	// nothing.
    	if(!isRuning()){
    		activity.sendEmptyMessage(6);
    	}
    }

    @Override
    public boolean isAppSuspend() {
        return activity.isAppSuspend();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	boolean res = true;
    	
    	// Only the back key is handled on the detail screen
    	if(getMartStatus() != MART_STATUS_DETAIL || keyCode == KeyEvent.KEYCODE_BACK){
			// D-pad keys move the selection through 1 to 3 and wrap around. From 0, left or up
			// gives 3 and right or down gives 1. Enter with 0 selected calls goBack through
			// onSlotChosen. Keys not handled here go to super. In the detail view every key except
			// back is consumed, and res stays true.
			switch (keyCode){
		        case KeyEvent.KEYCODE_DPAD_UP:
		        case KeyEvent.KEYCODE_DPAD_LEFT:{
		        	
		        	if(selectedIndex > 1){
		        		selectedIndex --;
		        	}else{
		        		selectedIndex = 3;
		        	}
		        	
		        	break;
		        }
		        case KeyEvent.KEYCODE_DPAD_DOWN:
		        case KeyEvent.KEYCODE_DPAD_RIGHT:{
		        	
		        	if(selectedIndex < 3){
		        		selectedIndex ++;
		        	}else{
		        		selectedIndex = 1;
		        	}
		        	
		        	break;
		        }
		        case KeyEvent.KEYCODE_DPAD_CENTER:
		        case KeyEvent.KEYCODE_ENTER:{
		        	onSlotChosen(selectedIndex);
		        	break;
		        }
		
		        case KeyEvent.KEYCODE_BACK: {
		            // A held back key repeats, so only the first event acts. Without this check a
		            // held key could leave the shop from the detail view in one press.
		            if (event.getRepeatCount() == 0) {
		            	goBack();
		            }
		            break;
		        }
		       default:{
		    	   res = super.onKeyUp(keyCode, event);
		    	   break;
		       }
	        }
    	}

        return res;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x;
        int y;

        // ACTION_DOWN sets the highlight and may select a column. ACTION_MOVE only updates the
        // highlight. ACTION_UP clears the highlight and performs the action. Every event is
        // consumed.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            x = (int) event.getX();
            y = (int) event.getY();

            if(getMartStatus() == MART_STATUS_SELECT){
	            if (buyRect.contains(x, y)) {
	                pressState = PRESS_STATE_BUY;
	            } else if (cancelRect.contains(x, y)) {
	                pressState = PRESS_STATE_CANCEL;
	            } else {
	            	pressState = PRESS_STATE_NONE;
	            	
	            	if(tableRect.contains(x, y)){
	            		// A press on the table selects its column at once, so the highlight shows
	            		// before release.
	            		selectedIndex = slotAt(x);
	            	}
	            }
            }else if(getMartStatus() == MART_STATUS_DETAIL){
            	if (backRect.contains(x, y)) {
                    pressState = PRESS_STATE_BACK;
                } else {
                	pressState = PRESS_STATE_NONE;
                }
            }
            
            break;

        case MotionEvent.ACTION_UP:
            x = (int) event.getX();
            y = (int) event.getY();

            pressState = PRESS_STATE_NONE;
            
            if(getMartStatus() == MART_STATUS_SELECT){
	            // Close and cancel are checked before the table, so these areas always act as
	            // back.
	            if (closeRect.contains(x, y) || cancelRect.contains(x, y)) {
	            	goBack();
	            } else if(tableRect.contains(x, y)){
	            	selectedIndex = slotAt(x);
	            	onSlotChosen(selectedIndex);
	            } else if (buyRect.contains(x, y)) {
	            	// If the team already has a member 4, the loop is stopped before the dialog is
	            	// shown. Otherwise purchase 4 is requested from the activity.
	            	if(MainActivity.m_Game.getTeam().hasMember((byte) 4)){
	            		leave();
	            		showHireFullDialog();
	            	}else{
	            		activity.ISMSPROXY_BuyProp(4);
	            	}
	            } else{
	                // A release outside every area clears the column selection.
	                selectedIndex = 0;
	            }
            }else if(getMartStatus() == MART_STATUS_DETAIL){
            	// In the detail view, only close and back react on release.
            	if (closeRect.contains(x, y) || backRect.contains(x, y)){
                    goBack();
                }
            }

            break;

        case MotionEvent.ACTION_MOVE:
            x = (int) event.getX();
            y = (int) event.getY();

            if(getMartStatus() == MART_STATUS_SELECT){
	            if (buyRect.contains(x, y)) {
	                pressState = PRESS_STATE_BUY;
	            } else if (cancelRect.contains(x, y)) {
	                pressState = PRESS_STATE_CANCEL;
	            } else {
	            	pressState = PRESS_STATE_NONE;
	            }
            }else if(getMartStatus() == MART_STATUS_DETAIL){
            	if (backRect.contains(x, y)) {
                    pressState = PRESS_STATE_BACK;
                } else {
                	pressState = PRESS_STATE_NONE;
                }
            }

            break;

        default:
            break;
        }

        return true;
	}
    
    @Override
    public void startloop() {
    	super.startloop();
    	// The shop music starts in a loop with the layer loop, and stoploop stops it.
    	GameManager.getInstance().playMusic(R.raw.props_mart_bg, true);
    }
    
    @Override
    public void stoploop() {
        super.stoploop(true);
        // Guards the music stop in case GameManager has no instance.
        if (GameManager.getInstance() != null)
            GameManager.getInstance().stopMusic();
    }
}
