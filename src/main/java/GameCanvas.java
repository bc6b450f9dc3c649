import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable{    
    /**
     * Draws HUD portraits, hearts, combo marks and popup frames through setAction and
     * advanceFrame. drawHud and drawPopupText need it set before they run.
     */
    static Actor hudSprite = null;
    static Actor auxSprite = null;
    /**
     * Set at the start of each paint and cleared at its end, so the static draw helpers work only
     * inside paint. drawArrow and drawHud return early when it is null.
     */
    static Graphics screenGraphics;
    static Clock stage ;
    /**
     * Saved count read from store "MM332". The constructor and page 28 map 2 to 5 onto the unlock
     * flags, while 0, 1 and larger values leave every stage flag false.
     */
    private int progress;
    private boolean allUnlocked = false;
    private boolean unlocked2 = false;
    private boolean unlocked3 = false;
    private boolean unlocked4 = false;
    private boolean lastUnlocked = false;
    static String serialKey ;
    static String serialCheck ;
    /**
     * Bits of keys held right now, set in keyPressed and cleared in keyReleased. Bit values follow
     * the key map comment above keyPressed, plus 0x800 for '#', 0x200 for '*', 0x2000 for 0 and
     * 0x10, 0x40, 0x20, 0x80 for keys 1, 3, 7 and 9.
     */
    public static int keyState=0;
    public static int previousKeys = 0;
    public static int newKeys = 0;
    /**
     * setPage copies currentPage into previousPage before switching, so pages that go back use
     * previousPage. Both are -1 until the constructor's first setPage.
     */
    static int previousPage = -1, currentPage = -1;
    /**
     * Frame counter for the current page, zeroed by setPage. Most pages add 1 per frame, while
     * page 16 adds 10.
     */
    static int pageTimer = 0;
    /**
     * Reused per page: the help page number on page 6, the index into Clock.levelTexts on page 18
     * and a victory marker on page 16. setPage zeroes it, so callers set it after switching.
     */
    static int listOffset ;
    static boolean bonusUnlocked = false; 
    /**
     * 0 or 1. With 1 the keypad directions are rotated a quarter turn; page 6 toggles it.
     */
    static byte keyLayout = 0;
    static int menuCursor = 0;
    /**
     * Each value is a Clock.textTable index used as the caption, and handleMenuInput also switches
     * on the same values to pick the action.
     */
    public static final int[] mainMenuItems = new int[] {
        18, 19, 23, 24, 21, 22
    };
    public static final int[] pauseMenuItems = new int[] {
        27, 19, 17, 23, 24, 22
    };
    static String[] helpLines;
    static int textColor = -1;
    static int accentColor = 16703233;
    static boolean redrawNeeded = true;
    static GameCanvas instance;
    static Image logoImage;
    static Image frameImage;   
    static Image splashImage;
    static Image messageImage; 
    int textIndex;
    /**
     * Set from Clock.stageIndex in paint only for stages 0 and 2 and kept otherwise. Page 29 reads
     * it to pick the text for stage 1.
     */
    static int subState = 0;
    static int scrollPos = 0;// 游戏内容中的偏移量
    static boolean wideTextBox = false;
    /**
     * When set as a cutscene ends on page 9, the ending page 30 follows instead of the page
     * routeNextScreen chose.
     */
    static boolean stageCleared = false;
    static boolean showExtra = false;
    public static boolean paused = false;
    /**
     * Last eight newKeys values, oldest first. Page 8 shifts in each frame's newly pressed mask
     * and compares against cheatCode.
     */
    static int[] cheatInput = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Masks in the order they must be pressed in layout 0: up, up, down, down, star, star, down,
     * up.
     */
    static final int[] cheatCode = {
        4, 4, 8, 8, 512, 512, 8, 4
    };
    /**
     * run sets it before repainting and paint clears it at its very end. It is volatile so the
     * spinning loop in run sees the write made on the paint thread.
     */
    private static volatile boolean frameRendered = false;
    static final Random random = new Random();                 
    /**
     * While true, page 2 skips Clock.checkEvents. Popups, the pause menu and the resume overlay
     * set it, and hidePopup and menu confirms clear it.
     */
    public static boolean inGameView = false;
    public static boolean soundOn = true ;
    /**
     * When true, menus skip any entry with id 19, and the new-game entry goes straight to the
     * story page without the confirm dialog.
     */
    public static boolean skipSeparator = false;
    static int levelTextTop;
    static int attackCounter, animPhase;
    public static String soundStatus;
    private static String currentSoundName;
    public static String stageTitle;
    public static String storyText ;
    /**
     * Set by drawTextPage on every call: 4 lines when wideTextBox is true, 2 otherwise.
     */
    static int linesPerBox = 4;
    static String popupText = "";
    static int textStart = 0;
    static int textCursor = 0;
    /**
     * -1 for no popup, 0 for paged text run by advancePopupText, 1 for the boxed message drawn by
     * drawPopup.
     */
    static int popupKind = -1;
    static Actor iconSprite = null;
    static int popupCharIndex= 0;
    static boolean popupTextActive = false;
    /**
     * When true, paint draws two 15 px black bars, under the HUD strip and at the bottom, on every
     * page except help.
     */
    static boolean letterbox = false;
    static int popupIcon = -1;
    static String popupLine;
    /**
     * While true, pages 2 and 9 call drawScrollingText, which clears it after its 41-frame run.
     */
    static boolean scrollingCredits = false;
    static String scrollText = "";
    static int scrollTimer = 40;
    /**
     * Image slots indexed by id. loadImage fills a slot, unloadImage empties it, and the drawing
     * helpers expect the slot they use to be loaded.
     */
    static Image[] imageBank;
    static int soundCount;
    static int currentSoundId = 0;  // 当前播放音效 ID
    static boolean wasPlaying = false;  // 暂停前是否在播放音乐
    /**
     * One player per sound id for loadSounds and loadSound. playSound instead builds a fresh
     * currentPlayer each call from Actor.soundData.
     */
    static Player[] players = null;
    static Player bgmPlayer = null;
    static PlayerStateListener soundListener;
    static Player currentPlayer;
    // 雪花粒子
    static final int[] particleX = new int[60];
    static final int[] particleY = new int[60];
    static final byte[] particleRadius = new byte[60];
    static final byte[] particleSpeed = new byte[60];
    static final int[] particleType = new int[60];
    static boolean showOverlay = false;

    /**
     * The start tile and status arrays are created before setPage(0) and loadProgress run. The
     * unlock flags are then derived from the saved progress.
     */
    public GameCanvas() {
        instance=this;
        initParticles();
        setFullScreenMode(true);
        Actor.startTileX = new int[3];
        Actor.startTileY = new int[3];
        Actor.statusBits = new byte[3];
        int i = 0 ;
        while(i < 3){
         Actor.startTileY[i] = 0;
         Actor.startTileX[i] = 0;
         Actor.statusBits[i] = 0;
         i++;
        }
        // Makes page 0, the splash sequence, the first page paint shows, and loads its two images.
        setPage(0);
        serialKey= "APP_CODE_PLACEHOLDER";
        serialCheck = "SERVICE_NUMBER_PLACEHOLDER";
        // Example: saved progress 3 sets unlocked2 and unlocked3, so stages 0 and 5 pass the gate
        // on page 1 and stage 8 stops on page 24.
        loadProgress();
        if(progress == 2){
              unlocked2 = true;
        }else if(progress == 3){
              unlocked2 = true;
              unlocked3 = true;
        }else if(progress == 4){
              unlocked2 = true;
              unlocked3 = true;
              unlocked4 = true;
        }else if(progress == 5){
            unlocked2 = true;
            unlocked3 = true;
            unlocked4 = true;
            allUnlocked = true;
            lastUnlocked = true;
        }else {
            allUnlocked = false;
        }
    }    
      /**
       * Opens or creates store "MM332" and reads the first int of record 1. An empty store gives
       * 0. Any exception is only printed and leaves progress unchanged, which is 0 for a new
       * instance.
       */
      public void loadProgress() {
        try {
            RecordStore rs = RecordStore.openRecordStore("MM332", true);
            if (rs.getNumRecords() == 0) {
                progress = 0;  // 默认进度
                return;
            }
            // Record ids start at 1, and 1 is the only record saveProgress ever adds.
            byte[] record = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            progress = dis.readInt(); // 读取保存的进度值
            bais.close();
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
     /**
      * Stores progress as a 4-byte big-endian int. The first save adds record 1, and later saves
      * overwrite it in place, so the store never holds more than that one record.
      */
     public void saveProgress() {
        try {
            RecordStore rs = null;
             rs = RecordStore.openRecordStore("MM332", true);
            
            // 使用 ByteArrayOutputStream 来将 DataOutputStream 写入的内容存储为字节数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(progress); // 写入整数
            // The buffer must hold all four bytes before toByteArray copies it.
            dos.flush();  // 确保数据被写入
            
            byte[] data = baos.toByteArray(); // 将流中的内容转换为字节数组
            
            // 检查记录是否存在，若是新记录则添加，若已存在则更新
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            
            baos.close();
            dos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
     
   /**
    * Draws page 24: the message image centred, then the prompt for the gated stage. Only stages 0,
    * 5, 8 and 11 have prompt text, and they are the same stages page 1 gates. The two soft-key
    * labels are drawn in white at the bottom corners.
    */
   public void drawConfirmButtons(Graphics g) {          
        g.drawImage(messageImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        int infoY = 152;
        g.setColor(0);  // 设置黑色文字
         switch (Clock.stageIndex){ 
                case 0:
                  drawMultilineText(0, Clock.textTable[63], 120, infoY, Graphics.TOP | Graphics.HCENTER);
                break;
                case  5:
                drawMultilineText(0, Clock.textTable[64], 120, infoY, Graphics.TOP | Graphics.HCENTER);
                break;
                case 8: 
                drawMultilineText(0, Clock.textTable[65], 120, infoY, Graphics.TOP | Graphics.HCENTER);
                break;
                case 11: 
                drawMultilineText(0, Clock.textTable[66], 120, infoY, Graphics.TOP | Graphics.HCENTER); 
                break;
                default:
                break;
            }            
        g.setColor(255, 255, 255);  // 设置白色文字用于按钮
        g.drawString("确定",0,300,Graphics.TOP | Graphics.LEFT);
        g.drawString("返回",200,300,Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Called when the app loses the screen. Gameplay (page 2) goes to the pause menu through
     * setPage. The listed pages switch to 23 directly, so their pageTimer and listOffset
     * survive, and page 23 restores currentPage on resume.
     */
    protected void hideNotify() {       
        // Records whether the sound started by playSound was running when the screen was lost.
        if (currentPlayer != null) {
            wasPlaying = currentPlayer.getState() == Player.STARTED;
        }
        switch (currentPage) {
            case 2:
                setPage(15);
                break;
            case 7:
            case 9:
            case 12:
            case 16:
            case 18:
            case 22:
                previousPage = currentPage;
                currentPage = 23;
                break;
            default:
                break;
        }
    }
    /**
     * On return, on any page except 0, 1, 5 and 29, clears all key state so keys held while hidden
     * do not stay set, and forces a HUD redraw. MidletApp.canvas must be set for this to happen.
     */
    protected void showNotify() {
        if (MidletApp.canvas != null && currentPage != 5 && currentPage != 1 && currentPage != 0 && currentPage != 29) {
            resetKeyState();
            redrawNeeded = true;
            return;
        }
    }
  
    /**
     * Keeps only bits that were off last frame. Example: previousKeys 0x100 and keys 0x101 give
     * newKeys 1, so only left counts as newly pressed. paint calls it once per frame.
     */
    static void updateKeyState(int keys) {
        newKeys = ~previousKeys & keys;
        previousKeys = keys;
    }
    /**
     * Also clears keyState, so a held key counts as released until it is pressed again.
     * confirmPressed and the menus rely on this to consume a press.
     */
    static void resetKeyState() {
        newKeys = 0;
        previousKeys = 0;
        keyState = 0;
    }
    // 按键位：1 左，2 右，4 上，8 下，0x100 确认，0x400 右软键，0x1000 左软键
    protected void keyPressed(int keyCode) {
      // Layout 0: code -4 or keypad 6 is right, -3 or 4 is left, -2 or 8 is down, and -1 or 2 is
      // up.
      if (keyLayout == 0) {
            switch  (keyCode) {
                case -4:
                case KEY_NUM6:
                    keyState |= 2;
                    break;
                case -3:
                case KEY_NUM4:
                    keyState |= 1; 
                    break;
                case -2:
                case KEY_NUM8:
                    keyState |= 8;
                    break;
                case -1:
                case KEY_NUM2:
                    keyState |= 4;
                    break;
                default:
                    break;
            }
        } else {
            // 横屏布局：方向键旋转
            switch  (keyCode) {
                // Layout 1 rotates the same keys: 6 sets up, 4 sets down, 8 sets right and 2 sets
                // left.
                case -4:
                case KEY_NUM6:
                    keyState |= 4;
                    break;
                case -3:
                case KEY_NUM4:
                    keyState |= 8;
                    break;
                case -2:
                case KEY_NUM8:
                    keyState |= 2;
                    break;
                case -1:
                case KEY_NUM2:
                    keyState |= 1;
                    break;
                default:
                    break;
            }
        }
       // 软键 -6 / -7 映射为 -21 / -22
       if ((keyCode == -6)||(keyCode == -7)) {
               keyCode -= 15;
            }  
        // After the remap, -21 and 21 set left soft 0x1000, -22 and 22 set right soft 0x400, and
        // -5, -20, 20 and keypad 5 set confirm 0x100.
        switch (keyCode){   
            case -22:
            case 22:
                keyState |= 0x400;
                break;
            case -21:
            case 21:
                keyState |= 0x1000;
                break;
            case -20: 
            case -5:
            case 20:
            case KEY_NUM5:
                keyState |= 0x100;
                break;
            case KEY_POUND:  
                keyState |= 0x800;
                break;
            case KEY_STAR:
                keyState |= 0x200;
                break;
            case KEY_NUM0:
                keyState |= 0x2000;
                break;
            case KEY_NUM1:
                keyState |= 0x10;
                break;
            case KEY_NUM3:
                keyState |= 0x40;
                break;
            case KEY_NUM7:
                keyState |= 0x20;
                break;
            case KEY_NUM9:
                keyState |= 0x80;
                break;
            default: 
                break;                
        }    
    }
    /**
     * Clears exactly the bits keyPressed sets for the same code, using the same two layouts and
     * the same soft-key remap.
     */
    protected  void keyReleased(int keyCode) {
        if (keyLayout == 0) {
            switch  (keyCode) {
                case -4:
                case KEY_NUM6:
                    keyState &= ~2;
                    break;
                case -3:
                case KEY_NUM4:
                    keyState &= ~1; 
                    break;
                case -2:
                case KEY_NUM8:
                    keyState &= ~8; 
                    break;
                case -1:
                case KEY_NUM2:
                    keyState &= ~4;
                    break;
                default:
                    break;
            }
        } else {
            switch  (keyCode) {
                case -4:
                case KEY_NUM6:
                    keyState &= ~4;
                    break;
                case -3:
                case KEY_NUM4:
                    keyState &= ~8;
                    break;
                case -2:
                case KEY_NUM8:
                    keyState &= ~2;
                    break;
                case -1:
                case KEY_NUM2:
                    keyState &= ~1;
                    break;
                default:
                    break;
            }
        }
       if ((keyCode == -6)||(keyCode == -7)) {
               keyCode -= 15;
            }  
        switch (keyCode){   
            case -22:
            case 22:
                keyState &= ~0x400;
                break;
            case -21:
            case 21:
                keyState &= ~0x1000;
                break;
            case -20: 
            case -5:
            case 20:
            case KEY_NUM5:
                keyState &= ~0x100;
                // Releasing confirm also ends Actor.charging, so a charge lasts only while the key
                // is held.
                Actor.charging = false;
                break;
            case KEY_POUND:  
                keyState &= ~0x800;
                break;
            case KEY_STAR:
                keyState &= ~0x200;
                break;
            case KEY_NUM0:
                keyState &= ~0x2000;
                break;
            case KEY_NUM1:
                keyState &= ~0x10;
                break;
            case KEY_NUM3:
                keyState &= ~0x40;
                break;
            case KEY_NUM7:
                keyState &= ~0x20;
                break;
            case KEY_NUM9:
                keyState &= ~0x80;
                break;
            default: 
                break;                
        }     
    }
    
   /**
    * True only when all eight stored presses equal cheatCode in the same order. The first mismatch
    * returns false.
    */
   static boolean cheatMatched() {
    // 循环逐个比较输入的按键和作弊码中的对应按键
    for (int i = 0; i < 8; i++) {
        if (cheatInput[i] != cheatCode[i]) {
            return false;  // 如果有一个按键不匹配，直接返回false
        }
    }
    return true;
}
  /**
   * stage.reset runs before page 1, which reruns the stage gate checks and setupStage for the
   * current Clock.stageIndex.
   */
  static void goToStart() {
        letterbox = false;
        stage.reset();
        instance.setPage(1);
    }

    /**
     * Loops until page 3, then destroys the app. While paused it only yields and runs a collection
     * at most every 10 s. Each frame repaints synchronously, spins until paint clears
     * frameRendered, then spins until 66 ms after the frame began, giving at most about 15 frames
     * per second.
     */
    public void run() {
        long lastGcTime = System.currentTimeMillis();          
        while (currentPage != 3) {
            if (paused) {
                if ((System.currentTimeMillis() - lastGcTime) > 10000L) {
                    System.gc();
                    lastGcTime = System.currentTimeMillis();
                }
                Thread.yield();
                continue;
            }
            long nextFrame = System.currentTimeMillis() + 66L;           
            frameRendered = true;
            repaint();
            serviceRepaints();
            // paint clears the flag after its try block, so this wait ends even when a page
            // throws.
            while (frameRendered) {
                // busy wait
            }
            Thread.yield();
            while (nextFrame > System.currentTimeMillis()) {
                // wait for next frame
            }
        }
        MidletApp.instance.destroyApp(true);
    }
    
    /**
     * Resets the clip first so that a clip left by earlier drawing cannot limit the black fill.
     */
    static void clearScreen() {
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
    }
    /**
     * Accepts a new confirm press or a new left soft key. On success it consumes the press by
     * resetting all key state, so later checks in the same frame see no keys.
     */
    static boolean confirmPressed(){
        if ((newKeys & 0x100) == 0 && (newKeys & 0x1000) == 0) {
            return false;
        }
        resetKeyState();
        return true;                           
    }
    /**
     * Replaces the text between the "|版本" marker and the next '|' in textTable[1] with the app
     * version. Example: "a|版本1.0|b" with version 2.1 becomes "a|版本2.1|b". The text must contain
     * the marker and a later '|'.
     */
    static void updateVersionText() { 
       String version = MidletApp.instance.getAppProperty("MIDlet-Version");       
            String text = Clock.textTable[1];
             int marker =text.indexOf("|版本");
             int end = text.indexOf('|', (marker+ 1));
              text= text.substring(0, marker+3) + version + text.substring(end); 
              Clock.textTable[1] = text;
    } 
 public void paint(Graphics g) {
    try {
        g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        // Key edges are computed once here, so every check this frame sees the same newKeys.
        updateKeyState(keyState);
        screenGraphics = g;
         if(Clock.stageIndex == 0) {
            subState = 0;
         }else if(Clock.stageIndex == 2){
             subState = 2;
         }    
       switch (currentPage) {
                // Splash sequence: frames 0 to 20 show the splash image on white, and frames 21 to
                // 40 show the logo on black. From frame 41 it waits for confirm or frame 60, then
                // goes to page 5.
                case 0:
                      if (pageTimer <= 20) {
                              screenGraphics.setClip(0, 0, 240, 320);
                              screenGraphics.setColor(255, 255, 255);
                              screenGraphics.fillRect(0, 0, 240, 320);
                              g.drawImage(splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                      }else if(pageTimer > 20 && pageTimer <= 40){
                              clearScreen();                   
                              g.drawImage(logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                      }else if (confirmPressed() || pageTimer >= 60) {
                                setPage(5);
                      }            
                      pageTimer++;
                    break;
                // Stage loading. For a gated stage that is still locked it switches to page 24.
                // With pageTimer reset, the count stays below 7 and the stage is not built.
                case 1:
                           if(!allUnlocked){
                                   if (!unlocked2 && Clock.stageIndex  == 0) {
                                     setPage(24);  
                                   }else if (!unlocked3 && Clock.stageIndex  == 5) {
                                     setPage(24);
                                   }else if (!unlocked4 && Clock.stageIndex  == 8) {
                                     setPage(24);
                                   }else if (!lastUnlocked && Clock.stageIndex  == 11) {
                                      setPage(24);
                                   }                          
                           }
                                pageTimer++;
                                clearScreen();
                                g.setColor(255, 255, 255);
                                // The bar is (pageTimer - 1) * 60 px wide: 0 on the first frame
                                // and the full 240 px by frame 5.
                                g.fillRect(0,256,(pageTimer - 1) * 60, 1);                                   
                                stage.showTitle(pageTimer);     
                                // At frame 7 the stage is built. An intro scene goes to cutscene
                                // page 9, otherwise gameplay page 2 starts.
                                if(pageTimer >= 7){
                                    setupStage();
                                    if(Clock.scenePending) {
                                      stage.loadScene(Clock.introScene);
                                      setPage(9);
                                      break;
                                    }
                                    setPage(2);
                                }
                    break;
                case 2:
                          // Exactly the left soft key held alone, not a new press, opens the pause
                          // menu.
                          if (previousKeys == 0x1000) {
                                setPage(15);                          
                                break;
                            }
                            pageTimer++; 
                            // World drawing is shifted 32 px down so it sits below the 32 px HUD
                            // strip. The shift is undone before the HUD and the arrow are drawn.
                            g.translate(0, 32);                     
                             if (!inGameView) {
                                // Clock.checkEvents can switch to cutscene page 9. In that case
                                // the rest of this frame is skipped and the scene page takes over
                                // next frame.
                                Clock.checkEvents();
                                if (currentPage == 9) {
                                    break;
                                }
                            }
                            Clock.updateWorld();
                            Clock.updateActors();       
                            if (scrollingCredits) {
                                drawScrollingText();
                            }
                            if (popupKind == 0) {
                                advancePopupText();
                            } else if (popupKind == 1) {
                                drawPopup();
                            }   
                            if (showOverlay) {
                                spawnStageOverlay();
                            }
                            g.translate(0, -32);                             
                            drawArrow(true, 4);
                            // The HUD strip is repainted only when redrawNeeded is set, not on
                            // every gameplay frame.
                            if (redrawNeeded) {
                                drawHud();
                                 redrawNeeded = false;
                            } 
                     break; 
                // Game over page. The kind-0 actor is posed with action 16, and the dialog offers
                // left soft to retry the stage through goToStart and right soft to go to main menu
                // page 8.
                case 4:
                    { 
                      clearScreen();
                      Actor guy = Actor.player.findByKind(0);
                      guy.worldY = 0;
                      guy.worldX = 0;
                      guy.setAction(16, true);
                      guy.advanceFrame(-120,-140);
                      wideTextBox = false;
                      drawDialog(16777215, Clock.textTable[31], Clock.textTable[37], Clock.textTable[36]);
                      g.drawString(Clock.textTable[20], 120, 190, Graphics.HCENTER | Graphics.TOP);
                      if( (newKeys & 0x1000) != 0){
                             goToStart();
                             break;
                      }
                      if( (newKeys & 0x400) != 0){
                             setPage(8);
                      }                          
                    break;
                    } 
                // Loading page. setPage(5) created the new Clock. The bar grows 60 px per frame,
                // and at frame 5 the sound prompt, page 21, follows.
                case 5:
                    clearScreen();
                    stage.showLoading(pageTimer);
                    if (pageTimer >= 5) {
                        setPage(21);
                    }
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 256, pageTimer * 60, 1);
                    pageTimer++;
                    break;
                // Help page. helpLines was split at '|' by setPage(6). Entry 0 is the title for
                // layout 0 and entry 7 the title for layout 1, and the lines after them are shown
                // six per page.
                case 6:
                    {
                        clearScreen();
                              // The same physical key, down or 8, gives bit 8 in layout 0 and bit
                              // 2 in layout 1, so the test checks whichever applies and advances
                              // the page with wrap-around.
                              if ((keyLayout == 0 && ((newKeys & 8) != 0)) ||
                                (keyLayout == 1 && ((newKeys & 2) != 0))  
                                ) { 
                                listOffset++;
                                   // Page count is (length - 8) / 6 rounded up. Example: 20 lines
                                   // give 12 / 6 = 2 pages, so listOffset runs 0 to 1 and wraps to
                                   // 0.
                                   if (listOffset >= ((helpLines.length - 1 - 7) / 6 + (((helpLines.length - 1 - 7) % 6 == 0) ? 0 : 1))){   
                                        listOffset = 0;                      
                                   }                                  
                            } else if ((keyLayout == 0 && ((newKeys & 4) != 0)) ||
                                (keyLayout == 1 && ((newKeys & 1) != 0))  
                                )  {
                                    listOffset--;
                                    if (listOffset < 0) {
                                      listOffset = ((helpLines.length - 1 - 7) / 6 + (((helpLines.length - 1 - 7) % 6 == 0) ? 0 : 1)) - 1;
                                    }                                   
                            }else if( (keyLayout == 0 && ((newKeys == 1)||(newKeys == 2))) || 
                                     (keyLayout == 1 && ((newKeys == 4)||(newKeys == 8))))        {       
                                keyLayout ^= 1;                                                            
                                listOffset = 0;                             
                              } else if( (newKeys & 0x400) != 0) {        
                                listOffset = 0;
                                // Help opened from page 25 returns to the pause menu instead of to
                                // page 25.
                                if(previousPage  == 25 ){       
                                  setPage(15);
                                }else {
                                  setPage(previousPage); 
                                  }
                                  resetKeyState();
                                  break;
                        }
                // 绘制方框
                screenGraphics.setColor(0x000055);
                screenGraphics.fillRoundRect(10, 70, 220, 180, 10, 10);
                screenGraphics.setColor(0xffff00);
                screenGraphics.drawRoundRect(10, 70, 220, 180,10,10);
                drawOutlinedText(screenGraphics,16777215,helpLines[keyLayout * 7],76222, 120, 18, Graphics.TOP | Graphics.HCENTER);
                screenGraphics.setColor(127, 172, 253);
                screenGraphics.fillTriangle(59,25,65, 19,65,31);
                screenGraphics.fillTriangle(175,19,175,31,181, 25);
                screenGraphics.fillTriangle(120,60,114,70,125,70);
                screenGraphics.fillTriangle(120,300,115,290,126,290);                    
                wideTextBox = false;
                drawDialog(16777215, "", Clock.textTable[40],"");
                 int visibleLines = 0, width = 0;
                 g.setColor(16777215);
                // Index trace: layout 0 with listOffset 0 shows entries 1 to 6. Any index of 7 or
                // more is moved 7 further, so layout 0 with listOffset 1 shows entries 14 to 19,
                // and layout 1 with listOffset 0 shows entries 8 to 13.
                for (int i = 1; i < 7; i++) {
                    int index;
                    if (keyLayout == 1) {
                        index = i + listOffset * 6 + 7;
                    } else {
                        index = i + listOffset * 6 ;
                        if(index >= 7){
                             index = i + listOffset * 6 + 7;
                        }
                    }
                    if (index < helpLines.length) {
                        String line = helpLines[index];
                        int rowWidth = g.getFont().charsWidth(line.toCharArray(), 0, line.length());
                        // width is a running average that weights later rows more. Example: rows
                        // of 100 and 60 px give 50, then 55. The block is left-aligned at (240 -
                        // width) / 2.
                        width = (width + rowWidth) /2;
                        visibleLines++;
                    } else {
                        break;
                    }
                }
                // offset is visibleLines - 5 and each row's y is 26 * (3 + i - offset) + 15 *
                // offset + 6. Example: 5 lines start at y 110, and 6 lines start at y 99, so each
                // extra line lifts the block 11 px.
                int offset = visibleLines - 5;
                for (int i = 1; i < 7; i++) {
                    int index;
                    if (keyLayout == 1) {
                        index = i + listOffset * 6 + 7;
                    } else {
                        index = i + listOffset * 6 ;
                        if(index >= 7){
                            index = i + listOffset * 6 + 7;
                        }
                    }                   
                    if (index < helpLines.length) {
                        g.drawString(helpLines[index], (240 - width) / 2, 26 * ( 3 + i - offset) + offset * 15 + 6, Graphics.TOP | Graphics.LEFT);
                    } else {
                        break;
                    }
                } 
                    }
                  break;
                // Scrolls textTable[1] up until its last line leaves the top or confirm is
                // pressed, then opens the main menu.
                case 7:
                        clearScreen();
                        if (confirmPressed() || scrollTextDone(Clock.textTable[1])) {
                                setPage(8);
                                resetKeyState();
                        }                   
                        pageTimer++;                      
                        drawArrow(true, 4);                                                
                    break;
                // Main menu. Background image 19 was loaded by setPage(8), and only the caption of
                // the selected entry is drawn.
                case 8:
                    {
                        clearScreen();
                        g.drawImage(imageBank[19], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        int id = mainMenuItems[menuCursor];
                        String caption = Clock.textTable[id];
                        // The sound entry gets the on text (28) or off text (29) appended.
                        if (id == 23) {//  音乐
                            if (soundOn) {
                                caption = caption + Clock.textTable[28];
                            } else {
                                caption = caption + Clock.textTable[29];
                            }
                        }
                        drawCaption(g, caption);
                        drawArrow(true,4);
                        // 作弊码检测
                        if (newKeys != 0) {
                            System.arraycopy(cheatInput, 1, cheatInput, 0, 7);
                            cheatInput[7] = newKeys;
                        }
                        if (newKeys != 0 && cheatMatched()){
                                 bonusUnlocked = true;  
                                 for (int i = 0; i < 3; i++) {
                                     Actor.statusBits[i] |= 0x7f;
                                 }
                               Actor.weapon = 2;
                               Actor.healCharges = 2;
                             }
                        handleMenuInput(mainMenuItems);
                        break;    
                    }
                // Cutscene page. While stage.sceneDone is false it draws popups, scrolling text
                // and the overlay. When the scene ends, routeNextScreen picks the next page, and
                // stageCleared replaces that choice with ending page 30.
                case 9:
                    letterbox = false;
                    g.translate(0, 32);
                    if (stage.sceneDone()) {
                        letterbox = false;
                        routeNextScreen();
                        if (stageCleared) {
                            setPage(30);
                            resetKeyState();
                        }
                    } else {
                        if (scrollingCredits) {
                            drawScrollingText();
                        }
                        if (popupKind == 0) {
                            advancePopupText();
                        } else if (popupKind == 1) {
                            drawPopup();
                        }
                    }
                    if (showOverlay) {
                        spawnStageOverlay();
                    }
                    g.translate(0, -32);
                    if (redrawNeeded) {
                        drawHud();
                    }
                    break;
                // Story page. It shows storyText four lines at a time inside the frame image. Down
                // or confirm turns the page, and leaving the last page or pressing left soft
                // starts stage 0 through page 1.
                case 12:
                    {
                        clearScreen();
                        drawArrow(true, 4);
                        wideTextBox = true;
                        g.drawImage(frameImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                        if(listOffset == 0) listOffset = 1;
                        // drawTextPage returns where the next page starts, and that position is
                        // kept only on a key press, so the page changes only on demand. Example:
                        // "a|b|c|d|e" shows a to d and returns 8, the index of e.
                        int next = drawTextPage(scrollPos, storyText, 51, 210, Graphics.TOP | Graphics.LEFT);
                        if (((newKeys & 8) != 0)||((newKeys & 0x100) != 0)) {
                          scrollPos = next;
                          // When the last line ends at the end of the text, drawTextPage returns
                          // length + 1, which meets this test.
                          if (scrollPos >= storyText.length())  {  
                            scrollPos = 0;
                            if (((newKeys & 8) != 0)||((newKeys & 0x100) != 0)) {
                              Clock.stageIndex = 0;
                              setPage(1);
                            }                  
                          }
                        }
                        if((newKeys & 0x1000) != 0){
                            Clock.stageIndex = 0;
                            setPage(1);         
                        }
                        break;
                    }
               // Pause menu. The world keeps updating and drawing behind the list. All six entries
               // are drawn 26 px apart from y 104, with the entry under menuCursor in accentColor
               // and the others in textColor.
               case 15:
                    { 
                    inGameView = true;
                    g.translate(0, 32);
                    Clock.updateWorld();
                    Clock.updateActors();
                    g.translate(0, -32);
                    drawHud();
                    g.setColor(16777215);
                    g.setClip(0,0,240,320);
                    for (int i = 0; i < pauseMenuItems.length; i++) {
                        int id = pauseMenuItems[i];
                        String caption = Clock.textTable[id];
                        if (id == 23) {//  音乐
                           if (soundOn) {
                              caption += Clock.textTable[28];
                            } else {
                              caption += Clock.textTable[29];
                            }
                        }
                        if (i == menuCursor) {
                           drawOutlinedText(g, accentColor, caption, 0, 120, 26 * (4 + i), Graphics.TOP | Graphics.HCENTER);
                        } else {
                           drawOutlinedText(g, textColor, caption, 0, 120, 26 * (4 + i), Graphics.TOP | Graphics.HCENTER);
                        }
                        g.setColor(16777215);                  
                    } 
                  drawArrow(true, 4);
                  handleMenuInput(pauseMenuItems);
                    break;
                  }
               // Closing-box transition. With listOffset 1, set by routeNextScreen after a
               // victory, it routes on once pageTimer passes 90 (10 frames). Otherwise the
               // world keeps running, and once pageTimer passes 130 (14 frames) the player
               // dies, is put back, or the cutscene page follows.
               case 16:
                   g.translate(0, 32);
                   if (listOffset > 0) {
                     if (pageTimer > 90) {
                       routeNextScreen();
                       g.translate(0, -32);
                       break;
                      }                  
                   }else {
                     Clock.updateWorld();                    
                     Clock.updateActors();
                     if (pageTimer > 130) {                 
                       // Health already at 0 or below leads straight to game over.
                       if(Actor.player.health <= 0){
                              setPage(4);
                       }else if(Actor.savedHealth < 0){
                           Actor.player.health--;  
                           Actor.savedHealth = Actor.player.health;
                           if(Actor.player.health <= 0){
                               setPage(4);
                           }else {
                             // lastSafeTile packs tile x in the high 16 bits and tile y in the low
                             // 16. Example: x 3 and y 7 are 0x00030007.
                             Actor.player.tileX = Actor.lastSafeTile >> 16;
                             Actor.player.tileY = Actor.lastSafeTile & 0xFFFF;
                             Actor.player.setTileXY(Actor.player.tileX,Actor.player.tileY);                              
                             Actor.player.worldY = Actor.player.depth; 
                             Actor.player.setMode(0);                                  
                             setPage(2);
                           }
                       }else{                             
                           // Neither case applies, so the cutscene page follows.
                           setPage(9);
                       }
                     } 
                   }
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    // Four black bars grow inward 10 px per frame over the 240 x 288 area below
                    // the HUD. Example: at pageTimer 130 the left and right bars together cover
                    // 260 px, more than the 240 px width.
                    g.fillRect(0,0,240,pageTimer);//上
                    g.fillRect(0,0,pageTimer,288);//左
                    g.fillRect(0,288 - pageTimer,240,pageTimer);//下
                    g.fillRect(240 - pageTimer,0,pageTimer,288);//右
                    pageTimer +=10;
                   g.translate(0, -32);
                   drawHud();                    
                    break;
               // Level text page. bossPhase picks the portrait action, and the text is
               // Clock.levelTexts[listOffset], with the index set by routeNextScreen.
               case 18:
                    {
                        clearScreen();
                        if (Clock.bossPhase > 0) {
                            if (Clock.bossPhase == 1) {
                                hudSprite.setAction(1, true);
                            } else {
                                hudSprite.setAction(4, true);
                            }
                            hudSprite.advanceFrame(-5, -30);
                        }
                        pageTimer++;
                        if (Clock.scrollLevelText) {
                            // With scrolling text, the text rises 2 px per frame from y 325.
                            // Confirm is tested first, so a press skips drawing and routes on at
                            // once. Otherwise routing waits until the last line has passed the
                            // top.
                            if (!confirmPressed() && !drawWrappedText(Clock.levelTexts[listOffset], 0, 325 - pageTimer * 2, 2, 1, levelTextTop, 320, false)) {
                                break;
                            }
                            routeNextScreen();
                            redrawNeeded = true;
                            break;
                        }
                        drawWrappedText(Clock.levelTexts[listOffset], 0, 60, 2, 1, levelTextTop, 320, false);
                        // Static text stays at y 60 until confirm or frame 50.
                        if (!confirmPressed() && pageTimer < 50) {
                            break;
                        }
                        routeNextScreen();
                        redrawNeeded = true;
                        break;
                    }
               // Quit confirmation. Left soft goes to page 3, which ends the loop in run, and
               // right soft returns to the page that opened it.
               case 19:
                    clearScreen();
                    wideTextBox = false;
                    drawDialog(16777215, Clock.textTable[33],Clock.textTable[37], Clock.textTable[36]);               
                     if ((newKeys & 0x1000) != 0) {
                        setPage(3);
                        break;
                     }
                     if ((newKeys & 0x400) != 0) {
                       setPage(previousPage); 
                     }     
                    break;
                // New-game confirmation. Left soft opens story page 12, and right soft returns to
                // the main menu.
                case 20:
                    clearScreen();
                    wideTextBox = false;
                    drawDialog(16777215,Clock.textTable[34], Clock.textTable[37], Clock.textTable[36]); 
                        if ((newKeys & 0x1000) != 0) {
                            setPage(12);
                            break;
                        }
                        if ((newKeys & 0x400) != 0) {
                            setPage(8);
                        }  
                    break;
                // Sound prompt shown after loading. Left soft turns sound on, right soft turns it
                // off, and both continue to the main menu.
                case 21:
                      clearScreen();
                       wideTextBox = false;
                      drawDialog(16777215, Clock.textTable[30], Clock.textTable[37], Clock.textTable[36]);
                       if ((newKeys & 0x1000) != 0) {
                         soundOn =true;
                         setPage(8);                        
                         break;
                       }
                       if ((newKeys & 0x400) != 0) {
                         soundOn = false;
                         setPage(8);
                       }
                    break;
                // Scrolls textTable[3] like page 7, then goes on to the sound prompt, page 21.
                case 22:
                        clearScreen();
                        if (confirmPressed() || scrollTextDone(Clock.textTable[3])) {
                            setPage(21);
                            resetKeyState();
                        }
                        pageTimer++;
                        drawArrow(true, 4);  
                        break;  
                // Resume overlay entered from hideNotify. It sets currentPage directly, not
                // through setPage, so the interrupted page keeps its pageTimer and listOffset.
                case 23:
                    inGameView = true;
                    // For an interrupted cutscene, the world is drawn behind the title. Actors are
                    // only drawn at the camera position, not updated.
                    if (previousPage  == 9) {
                        g.translate(0, 32);
                        Clock.updateWorld();
                       for (int i = 0; i < Clock.actorCount; i++) {
                             Clock.actors[i].advanceFrame(Clock.cameraX, Clock.cameraY);
                       }
                        g.translate(0, -32);
                        drawHud();
                    } else {
                        clearScreen();
                    }
                    drawOutlinedText(g, accentColor, stageTitle, 0, 120, 130 , Graphics.TOP | Graphics.HCENTER);
                    drawArrow(true, 4); 
                       // Left soft resumes the saved page by assigning currentPage directly, so
                       // its timers carry on. inGameView stays true only while a paged-text popup
                       // is active.
                       if ((newKeys & 0x1000) != 0 ) {
                        resetKeyState();
                        currentPage = previousPage ;
                        if(popupKind != 0){
                            inGameView = false;
                         }                  
                    }
                    break;                    
               // Gate prompt for a locked stage. Left soft runs the unlock check on page 28, and
               // right soft quits.
               case 24:
                     drawConfirmButtons(g);
                     if( (newKeys & 0x1000) != 0 ) {
                        setPage(28);
                        break;
                     }
                     if( (newKeys & 0x400) != 0 ) {
                         setPage(3); 
                     }
                  break;
               // Dialog over the running world. Right soft returns to the page before it, and left
               // soft opens help, which comes back to the pause menu.
               case 25:
                    inGameView = true;
                    g.translate(0, 32);
                    Clock.updateWorld();
                    Clock.updateActors();
                    g.translate(0, -32);
                    drawHud();
                    wideTextBox = false;
                    drawDialog(16777215, Clock.textTable[35], Clock.textTable[37], Clock.textTable[36]);
                    if ((newKeys & 0x400) != 0) {
                        inGameView = false;
                        setPage(previousPage);
                        break;
                    }
                    if ((newKeys & 0x1000) != 0) {
                        setPage(6);
                    }
                    break;
               // Success screen. It drops the message image, and left soft returns to page 1,
               // where the gate check now sees the new flag.
               case 26:
                     messageImage = null;
                     g.setColor(16777215);
                     g.fillRect(0,0,240,320);
                     g.setColor(0);//BLACK
                     g.drawString("您已经成功发送",120,70, Graphics.TOP | Graphics.HCENTER);
                     g.drawString("按确定键继续",120,100, Graphics.TOP | Graphics.HCENTER);
                     g.drawString("确定",0,300,Graphics.TOP | Graphics.LEFT);
                     if((newKeys & 0x1000) != 0 ){                 
                        setPage(1);                   
                     }
                     break;
               // Failure screen. Left soft quits through page 3.
               case 27:
                     messageImage = null;
                     g.setColor(16777215);
                     g.fillRect(0,0,240,320);
                     g.setColor(0);//BLACK
                     g.drawString("缴费失败,",120,70, Graphics.TOP | Graphics.HCENTER);
                     g.drawString("付费后才能继续游戏",120,100, Graphics.TOP | Graphics.HCENTER);
                     g.drawString("退出",0,300,Graphics.TOP | Graphics.LEFT);
                     if( (newKeys & 0x1000) != 0 ) {                
                       setPage(3);                   
                     }
                     break;
               // Runs the check on the frame page 28 is shown. On success, progress grows by one,
               // is saved, and the flag for the new value is set before page 26. Example: progress
               // 2 becomes 3, which sets unlocked3.
               case 28:
                    // 验证付费，成功则解锁下一部分
                    if (Compatibility.accept(serialKey, serialCheck)) {                        
                         progress++;
                         saveProgress();
                         switch (progress){
                         case 2:
                         unlocked2 = true;
                         setPage(26);                         
                         break;
                         case 3:
                         unlocked3 = true;
                         setPage(26);                 
                         break;
                         case 4:
                         unlocked4 = true;
                         setPage(26);                   
                         break;
                         case 5:
                         lastUnlocked = true;   
                         allUnlocked = true;
                         setPage(26);   
                         break;
                         default:
                         break;
                          }                       
                         break;
                    }
                    // A false result from Compatibility.accept goes to failure page 27.
                    setPage(27); 
                    break;
               // Stage intro text in the frame image. stageIndex picks a textTable entry from 43
               // to 58, and stage 1 picks 43 or 45 by subState. Other stages keep the previous
               // textIndex. Paging works as on page 12, and the end or left soft starts the stage
               // through page 1.
               case 29 : {
                  clearScreen();            //加载关卡信息   
                   wideTextBox = true;
                  g.drawImage(frameImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                     switch (Clock.stageIndex){
                          case  1:
                          if (subState == 0) {
                              textIndex = 43;
                          } else if (subState == 2) {
                            textIndex = 45;
                          }
                          break;
                            case 2: 
                          textIndex = 44;
                         break;
                         case 3: 
                         textIndex = 46;
                         break;
                           case 4: 
                          textIndex = 47;
                         break;
                           case 5: 
                           textIndex = 48;
                         break;
                           case 6: 
                           textIndex = 49;
                         break;
                            case 7: 
                          textIndex = 50;
                         break;
                            case 8: 
                           textIndex = 51;
                         break;
                            case 9: 
                            textIndex = 52;
                         break;
                            case 10: 
                          textIndex = 53;
                         break;
                            case 11: 
                           textIndex = 54;
                         break;
                            case 12: 
                           textIndex = 55;
                         break;
                           case 13: 
                           textIndex = 56;
                         break;
                           case 14: 
                           textIndex = 57;
                         break;
                            case 15: 
                            textIndex = 58;
                         break;
                            default:
                         break;
                    }
                 int next = drawTextPage(scrollPos, Clock.textTable[textIndex], 51, 210, Graphics.TOP | Graphics.LEFT);
                 if (((newKeys & 8) != 0)||((newKeys & 0x100) != 0)) {
                          scrollPos = next;
                          if (scrollPos >= Clock.textTable[textIndex].length())  {  
                            scrollPos = 0;
                           if (((newKeys & 8) != 0)||((newKeys & 0x100) != 0)) {
                              setPage(1);
                              resetKeyState();
                         }                  
                    }
                }
                if((newKeys & 0x1000) != 0) {                   
                        setPage(1);
                         resetKeyState();
                }
                  drawArrow(true, 4);
                 break;
                }
               // Ending text. It scrolls textTable[62] and then opens the main menu, and right
               // soft quits at any time.
               case 30:
                    clearScreen();
                if (confirmPressed() || scrollTextDone(Clock.textTable[62])) {
                        setPage(8);
                        resetKeyState();
               }
                pageTimer++;                                
                  g.setColor(255, 255, 255);
                g.drawString("菜单",0,300,Graphics.TOP | Graphics.LEFT);
                g.drawString("退出",200,300,Graphics.TOP | Graphics.LEFT);
                if((newKeys & 0x400) != 0 ){                               
                       setPage(3);                      
                }
                break;
               default:
                break;
               }
      
                 // Letterbox bars are drawn last so they cover world drawing. The corner arrow is
                 // redrawn on top for the resume overlay and for cutscenes with an overlay.
                 if (letterbox && currentPage != 6 ) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 32, 240, 15);
                    g.fillRect(0, 305, 240, 15);
                     if (currentPage == 9 && Clock.hasOverlay || currentPage == 23) {
                         drawArrow(true, 4);
                     }
                 }
                // Cleared so that static helpers called outside paint, such as drawHud from
                // showNotify paths, find no Graphics and return early.
                screenGraphics = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after the catch so run's wait ends even when a page throws.
        frameRendered = false;
    }
    /**
     * Chooses the page after a cutscene, level text or transition, in priority order: a pending
     * victory, then pending level text, then a chained scene, then the stage code in
     * Clock.nextStage. Code -1 resumes gameplay, -2 shows text page 7, and any other value becomes
     * the new stage index and opens its intro, page 29.
     */
    void routeNextScreen() {
      if (Clock.victory) {
            setPage(16);
            // Set after setPage because setPage zeroes listOffset. Page 16 reads 1 as the victory
            // path.
            listOffset = 1;
            Clock.victory = false;
            return;
        }
       if (Clock.pendingLevel >= 0) {
           setPage(18);
            // A boss portrait shares the screen, so the clip top moves down to 60 to keep the text
            // clear of it.
            levelTextTop = (Clock.bossPhase != 0) ? 60 : 0;
            listOffset = Clock.pendingLevel;
            Clock.pendingLevel = -1;
            return;
        }
        // A nextStage of -5 turns off scene chaining, so the stage code decides instead.
        if (Clock.nextScene >= 0 && Clock.nextStage != -5) {
            Clock.pendingText = null;
            stage.loadScene(Clock.nextScene);
                // If loading leaves a scene pending, the current page stays as it is.
                if (!Clock.scenePending) {
                    setPage(9);
                    redrawNeeded = true;
                }
                  return;
        }       
        if(Clock.nextStage == -1){
          Clock.setPlayer(Actor.player);
          // Player flag 11 restores mode 8 instead of mode 0.
          if (Actor.player.flagSet(11)) {
                Actor.player.setMode(8);
            } else {
                Actor.player.setMode(0);
            }
            setPage(2);
        } else if(Clock.nextStage == -2){
                setPage(7);
        }else{
            Clock.stageIndex = Clock.nextStage;
            setPage(29);
        }
    }
    
    /**
     * The title is centred at x 120 through drawTextPage, two lines with the callers' wideTextBox
     * false. The left label is drawn at x 4, and the right label is right-aligned 2 px from the
     * edge by measuring its width. The right label is passed before the left one.
     */
    void drawDialog(int color, String title, String right,String left) {  // 绘制信息对话框
                         screenGraphics.setClip(0, 0, 240, 320);           
                        int savedColor = textColor;
                                textColor = color;
                               drawTextPage(0, title, 120, 140, Graphics.TOP | Graphics.HCENTER);
                               screenGraphics.drawString(left, 4, 300, Graphics.TOP | Graphics.LEFT);
                               int rightWidth = screenGraphics.getFont().charsWidth(right.toCharArray(), 0, right.length());
                               screenGraphics.drawString(right, 240 - rightWidth -2 , 300, Graphics.TOP | Graphics.LEFT);
                               textColor = savedColor;
    }  
    void handleMenuInput(int[] menuItems) {
             // Tests for a single newly pressed key. In both layouts keys 2 and 4 move back and
             // keys 6 and 8 move forward, and a combined press moves nothing.
             if ((keyLayout == 0 && ((newKeys == 4) || (newKeys == 1))) ||
                (keyLayout != 0 && ((newKeys == 8) || (newKeys == 1)))) {
                menuCursor--;
                if (menuCursor < 0) {
                     // Wrap example: moving back from 0 lands on the last entry, 5.
                     menuCursor = menuItems.length - 1;
                    }
                    // The skip is one step with no second wrap check. In mainMenuItems the id 19
                    // sits at index 1, so moving back from 2 gives 0 and moving forward from 0
                    // gives 2.
                    if (skipSeparator && menuItems[menuCursor] == 19) { 
                        menuCursor--; // 跳过该项
                    }
                playSound(4);
            } else if ((keyLayout == 0 && ((newKeys == 8) || (newKeys == 2))) ||
                       (keyLayout != 0 && ((newKeys == 4)|| (newKeys == 2)))) {
                menuCursor++;
                if (menuCursor > menuItems.length - 1) {
                    menuCursor = 0;
                }
                if (skipSeparator && menuItems[menuCursor] == 19) {
                     menuCursor++; // 跳过该项
               }
                playSound(4);
            } else if (confirmPressed()) {
                // Closing the menu without a popup clears inGameView, so page 2 runs
                // Clock.checkEvents again.
                if (popupKind == -1) {
                    inGameView = false;
                }
                // Actions by caption id: 17 main menu, 18 new game, 19 restart the stage, 21 text
                // page 7, 22 quit confirmation, 23 sound toggle, 24 help and 27 resume gameplay.
                switch (menuItems[menuCursor]) {
                    case 17:
                        menuCursor = 0;
                        letterbox = false;
                        setPage(8);
                        break;
                    case 18 :
                    if(!skipSeparator ){                         
                      setPage(20);
                      break;
                    }
                    setPage(12);
                    break;                 
                    case 19:
                       menuCursor = 0;
                       letterbox = false;
                       goToStart();
                       break;                   
                    case 21:
                        setPage(7);
                        break;
                    case 22:
                        setPage(19);
                        break;
                    case 23:     // 切换声音
                       soundOn = !soundOn;
                       break;                                                                                
                    case 24:
                        setPage(6);
                        break;
                    case 27:
                         setPage(2);
                        break;
                    default:
                        break;
                }
                playSound(0);
            }
      // Runs on every call, so a key is consumed even when it matched nothing.
      resetKeyState();
    }
    /**
     * Rebuilds the world for Clock.stageIndex and picks the stage palette. It also clears
     * inGameView, so the first gameplay frame runs the event check.
     */
    void setupStage() {
        Clock.rebuild();
        Clock.setPlayer(null);
        // 每关两位的配色模式
        long mode = 156232209408L >> (Clock.stageIndex << 1) & 3L;
        if (mode == 0L) {
            textColor = 9043966;
            accentColor = 15990528;
        } else if (mode == 2L) {
            textColor = 14184447;
            accentColor = 16769828;
        } else {
            textColor = 9043966;
            accentColor = 15990528;
        }
        redrawNeeded = true;
        inGameView = false;
        // Collects before play starts, since rebuilding the world replaces large structures.
        System.gc();
    }
    /**
     * Small triangle in a bottom corner, at the left when onLeft is true and at the right
     * otherwise.
     * Example: size 4 on the left gives the base from x 7 to 15 at y 309 and the tip at (11, 313).
     */
    void drawArrow(boolean onLeft, int size){ 
        if(screenGraphics == null || size < 1) return;
        int x = onLeft ? (7 + size) : (233 - size);
        int y = 313 - size;
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(16777215);
        screenGraphics.fillTriangle(
            x + size, y, 
            x - size, y, 
            x, y + size
        );
        // 绘制箭头边框
        screenGraphics.setColor(accentColor);
        screenGraphics.drawLine(x + size, y, x - size, y);
        screenGraphics.drawLine(x + size, y, x, y + size);
        screenGraphics.drawLine(x - size, y, x, y + size);
    }
    /**
     * Actors ask for a page on every update while its cause lasts (a player standing in a pit), so
     * the page is set only when it is not showing already.
     */
    void showPage(int page) {
        if (currentPage != page) setPage(page);
    }
    /**
     * Every switch resets pageTimer and listOffset, so callers set listOffset afterwards. The
     * entry actions for each page follow.
     */
    void setPage(int page) {
            previousPage = currentPage;
            currentPage = page;
            pageTimer = 0;
            listOffset  = 0;
        // Leaving the main menu or the new-game dialog for any page except 19 or 20 releases
        // background image 19 and menu music 7, which those two dialogs share with the menu.
        if ((previousPage == 8 || previousPage == 20) && currentPage != 19 && currentPage != 20) {
            unloadImage(19);
            stopSound(7);
        }
        // Unless the last sound played was id 3, every page change stops the current playback and
        // all stored players.
        if (currentSoundId != 3) {
            stopSoundRange(0, soundCount);
        }
        if (currentSoundId == 6) {
            stopSound(6);
        }
        switch(currentPage) {
            // Load failures are ignored and leave the fields null, and drawing a null image on
            // page 0 then throws inside paint's try block.
            case 0:
                try{
                    logoImage = Image.createImage("/logo.png");
                    splashImage = Image.createImage("/zhuoyu.png");
                } catch (Exception e) {
                }
                break;
            // A stage starts with no popup, scrolling text, overlay or letterbox left over, and
            // with its text cursors at the start.
            case 1:
                    scrollingCredits = false;
                    popupKind = -1;
                    showOverlay = false;
                    redrawNeeded = false;
                    textCursor = 0;
                    textStart = 0;
                    popupTextActive = false;
                    popupCharIndex = 0;
                    scrollPos = 0;
                    letterbox = false;                
                    if (frameImage != null) {
                        frameImage = null;
                     }
                break;
            case 2:
                 resetKeyState();
                break;
            case 4:
                playSound(1);
                break;
            case 5:
                 stage = new Clock();
                 break;
            // Splits textTable[2] at '|' into separators + 1 entries. Example: "A|B||C" gives "A",
            // "B", "" and "C". A trailing '|' leaves the last entry null.
            case 6: {
                // 按 '|' 拆分帮助文本
                int start = 0;
                String text = Clock.textTable[2];
                int lineCount = 1;
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == '|') lineCount++;
                }
                helpLines = new String[lineCount];
                int line = 0;
                int index = 0;
                while (index < text.length()) {
                    while (index < text.length() && text.charAt(index) != '|') {
                        index++;
                    }
                    helpLines[line] = text.substring(start, index);
                    line++;
                    index++;
                    start = index;
                }
                break;
            }
            // Entering the main menu frees the splash images, help lines and every bank image,
            // resets the spawn index and timer, then loads only background 19 and starts menu
            // music 7.
            case 8:
                logoImage = null;
                splashImage  = null;
                Clock.textTable[30] = null;
                if (helpLines != null) { 
                    // 清理每个字符串
                    for (int i=0; i<helpLines.length; i++) {
                        helpLines[i] = null;
                    }
                   helpLines = null;   // 清理数组本身
                  }     
                for (int i = 0; i < imageBank.length; i++) {
                    unloadImage(i);
                }                      
                Clock.spawnIndex = -1;
                Clock.timerTicks = 0L;                              
                loadImage(19);
                loadSound(7);
                playSound(7);
                break;
            // Sound 6 starts only for scenes that ask for music, and playSound loops it.
            case 9:
                if (Clock.sceneMusic) {
                    playSound(6);
                }
                break;
            // New game: loads the story frame and resets switches, start tiles, counters, saved
            // health, combo and maximum health 12. Status bits, weapon and heal charges are reset
            // only when the cheat has not run.
            case 12: 
            try {
               frameImage = Image.createImage("/juqin1g.png");
            } catch (IOException ex) {
            } 
        for (int i = 0; i < Clock.switchFlags.length; i++) {
            Clock.switchFlags[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            Actor.startTileX[i] = 0;
            Actor.startTileY[i] = 0;
            Clock.counters[i] = 0;
        }
        Actor.savedHealth = 0;
        if (!bonusUnlocked) {
            for (int i = 0; i < 3; i++){
                Actor.statusBits[i] = 0;
            }
            Actor.weapon = -1;
            Actor.healCharges = 0;
        }
        Actor.comboCount = 0;
        Actor.maxHealth = 12;
              break;
            // Pausing frees the help lines, and help rebuilds them when it opens.
            case 15:
                if (helpLines != null) { 
                    for (int i=0; i<helpLines.length; i++) {
                        helpLines[i] = null;
                    }
                   helpLines = null;
                  }     
                break;
            case 18:
                if (Clock.levelMusic) {
                    playSound(6);
                }
                break;
            // Loads the image drawConfirmButtons draws. A failed load leaves the previous value,
            // which pages 26 and 27 set to null.
            case 24: 
            try {
                messageImage  = Image.createImage("/massage.png");
                 } catch (IOException ex) {
              }
              break;
            case 29: 
            try {
               frameImage = Image.createImage("/juqin1g.png");
            } catch (IOException ex) {
            } 
              break;
            default:
              break;
        }
    }  
    /**
     * Draws n right to left, ending at x, from digit strip 15: digits 0 to 4 on the first 8 px row
     * and 5 to 9 on the second, each 6 px wide, with a 6 x 8 clip showing one cell. Example: 23
     * draws 3 at x - 6 and 2 at x - 12. A single digit such as 7 moves 12 px and shifts the strip
     * up 8 px. 0 draws nothing, and the clip is left on the last cell.
     */
    static void drawNumber(int n, int x, int y) {
    final Image img = imageBank[15];  // 数字图片
    int original = n;  // 保存原始值
    while (n != 0) {
        // 一位数左移 12 像素，多位数每位左移 6 像素
        x -= (original < 10) ? 12 : 6;

        // 限定绘制的区域
        screenGraphics.setClip(x, y, 6, 8);

        // 0-4 在第一行，5-9 在第二行
        if (n % 10 < 5) {
            screenGraphics.drawImage(img, -((n % 10) * 6) + x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            screenGraphics.drawImage(img, -((n % 10 - 5) * 6) + x, y - 8, Graphics.TOP | Graphics.LEFT);
        }

        // 移动到下一个数字
        n /= 10;
    }
}
    /**
     * Empty text is ignored. Opening a popup stops scrolling text and the overlay and restarts the
     * text position.
     */
    static void showPopup(int type, int icon, String text) {
        if("".equals(text)) return;
        inGameView = true;
        popupKind = type;
        popupText = text;
        popupIcon = icon;
        scrollingCredits = false;
        showOverlay = false;
        popupCharIndex = 0;
        scrollPos = 0;
    }
    /**
     * Also resets keys, so the press that closed the popup does not act on the page underneath.
     */
    static void hidePopup() {
        inGameView = false;
        resetKeyState();
        popupKind = -1;
        popupTextActive = false;
    }
    /**
     * Boxed message: text centred in the box, icon action popupIcon beside it. Confirm or left
     * soft closes it through hidePopup.
     */
    static void drawPopup(){
        screenGraphics.setClip(0,0,240,320);
        screenGraphics.setColor(85);
        screenGraphics.fillRoundRect( 48, 168, 138, 80,10,10);
        screenGraphics.setColor(0xffff00);
        screenGraphics.drawRoundRect( 48, 168, 138, 80,10,10);    
               // 设置字体颜色并绘制文本
            screenGraphics.setColor(textColor);
            screenGraphics.drawString(popupText, 120, 218, Graphics.TOP | Graphics.HCENTER);
             iconSprite.setAction(popupIcon, true);
             iconSprite.advanceFrame(-115, -206);
        // 处理玩家的键盘输入
        if ( confirmPressed()) {
         hidePopup();  // 隐藏弹出框
           }
      }
    /**
     * Draws the active page of a paged-text popup. popupIcon picks a portrait and a speaker name,
     * and unknown ids show neither. The text then shows two lines at a time, because wideTextBox
     * is false.
     */
    static void drawPopupText() {
        boolean hasIcon = true;
        screenGraphics.setColor(textColor);
        String text;
        switch (popupIcon) {
                case 0:
                        hudSprite.setAction(13, true);
                        text = Clock.textTable[10];
                        break;
                case 1:
                        hudSprite.setAction(15, true);
                        text = Clock.textTable[12];
                        break;
                case 2:
                        hudSprite.setAction(21, true);
                        text = Clock.textTable[13];
                        break;
                case 4:
                        hudSprite.setAction(17, true);
                        text = Clock.textTable[14];
                        break;
                case 5:
                        hudSprite.setAction(22, true);
                        text = Clock.textTable[60];
                        break;
                case 6:
                        hudSprite.setAction(18, true);
                        text = Clock.textTable[16];
                        break;
                case 7:
                        hudSprite.setAction(20, true);
                        text = Clock.textTable[61];
                        break;
                case 12:
                        hudSprite.setAction(16, true);
                        text = Clock.textTable[11];
                        break;
                case 41:
                        hudSprite.setAction(14, true);
                        text = Clock.textTable[59];
                        break;
                default :  // 无头像
                        hasIcon = false;
                        text = "";
                        break;
        }
             wideTextBox = false;
        if (hasIcon) {
          // The portrait is drawn only for known ids, but text frame action 10 is drawn for every
          // popup.
          hudSprite.advanceFrame(0, -184);
         }          
            hudSprite.setAction(10, true);
            hudSprite.advanceFrame(-120, -251);
        screenGraphics.setClip(0, 185, 240, 92); 
        screenGraphics.setColor(textColor);
        if (text.length() > 0) {
             screenGraphics.setColor(255, 255, 255);
             screenGraphics.drawString(text, 14, 223, Graphics.TOP | Graphics.LEFT);
        }
        int next = drawTextPage(popupCharIndex, popupLine, 29, 223, Graphics.TOP | Graphics.LEFT);
        // Any new key turns the page. After the last page, popupTextActive is cleared so the next
        // advancePopupText call closes the popup.
        if (newKeys != 0) {
            popupCharIndex = next;
            if (popupCharIndex >= popupLine.length()) {
                popupCharIndex = 0;
                popupTextActive = false;
            }
        }  
    }
     /**
      * The cursor runs to the end of popupText in one pass, so popupLine holds the whole text and
      * drawPopupText pages through it. The post-increment leaves textCursor at length + 1.
      * Example: a 12-character text gives substring 0 to 12 and cursor 13, so the next inactive
      * call hides the popup and resets both cursors.
      */
     static void advancePopupText(){ 
        if (popupTextActive) {
            drawPopupText();
            return;
        }     
        // Consumes the press that ended the last page so it does not skip the next.
        resetKeyState();
         int len = popupText.length();
        if (textCursor == len + 1) {
            hidePopup();
           textCursor = 0;
           textStart = 0;
            return;
        }
        textStart = textCursor;
        while(textCursor < popupText.length()) {
            textCursor++;
        }
        popupLine = popupText.substring(textStart, textCursor++);
        popupTextActive = true;
    }
     static void drawScrollingText() {
        // 设置滚动文本的显示区域
        screenGraphics.setClip(10, 155, 150, 120);   
        screenGraphics.setColor(textColor);  // 设置文字颜色 
        // 以 '|' 作为分隔符
        if ( scrollText.indexOf('|') != -1) {
            int start = 0, end = 0,  y = 185, x =10;             
            // Text with separators resets the clip to the full screen, so the 150 x 120 box clip
            // above applies only to the plain branch.
            screenGraphics.setClip(0, 0,240, 320); 
            while (true) {
                // 找到每行字符串的结束位置
                while (end < scrollText.length() && scrollText.charAt(end) != '|') {
                    end++;
                }
                String line = scrollText.substring(start, end);
                // 只有当 y 值在显示区域内时才绘制
                if (y <= 320 && y >= -21) {
                    screenGraphics.setColor(0);
                    screenGraphics.drawString(line, (x +1), y + 1,Graphics.TOP | Graphics.LEFT);
                    screenGraphics.setColor( textColor);
                    screenGraphics.drawString(line, x, y,Graphics.TOP | Graphics.LEFT);
                }
                y += 18;  // 每行的高度
                end++;        // 跳过 '|' 字符
                start = end;  // 更新下一行的开始位置               
                if (end >= scrollText.length()) {
                    break;
                }
            }   
        } else {
            // 没有 '|' 时直接绘制
            drawTextPage(0,scrollText, 10, 185, Graphics.TOP | Graphics.LEFT);
        }
        scrollTimer--;
        if (scrollTimer < 0) {
            scrollTimer = 40;
            scrollingCredits = false;
        }
    }   
    /**
     * Draws into the top 32 px strip. The portrait follows the player kind, combo marks step 8 px,
     * and each full heart is two health points, 16 px apart, with a half heart for an odd
     * remainder. Example: health 5 gives two full hearts and one half heart. For kind 0 with a
     * weapon, its icon follows, and weapon 5 also shows healCharges ending at x 223.
     */
    static void drawHud() {
       if (screenGraphics == null) return;  // 如果 g 为 null，跳过
        byte playerHealth = 0;
            if (Actor.player != null) {
                playerHealth = Actor.player.health; 
            } 
        screenGraphics.setClip(0, 0, 240, 32);  // 裁剪区域
                if (Actor.player != null) {
                    if (Actor.player.kind == 0) {
                        hudSprite.setAction(0, true);
                    } else if (Actor.player.kind == 2) {
                        hudSprite.setAction(9, true);                        
                    } else if (Actor.player.kind == 1) {
                        hudSprite.setAction(23, true);                       
                    }
                }
            // 绘制头像
            hudSprite.advanceFrame(-120, -28);
        // 显示连击次数
        if (Actor.player.kind == 0) {
            hudSprite.setAction(12, false);    
            for (int i = 0; i < Actor.comboCount; i++) {
                hudSprite.advanceFrame(-45 - 8 * i, -21);   
                }
              }
    int healthFull =  playerHealth / 2;
    if (showExtra && Actor.player.kind == 0) {
        hudSprite.setAction(24, false);
        hudSprite.advanceFrame(-142, -3);
    }
    // 完整生命格
    hudSprite.setAction(6, false);
    int i;
    for (i = 0; i < healthFull; i++) {
        hudSprite.advanceFrame(-46 - i * 16, -3);
    }
    // 如果生命值为奇数，绘制半格
    if (playerHealth % 2 != 0) {
        hudSprite.setAction(7, false);
        hudSprite.advanceFrame(-46 - i * 16, -3);
    }
  if (Actor.player != null && Actor.weapon != -1 && Actor.player.kind == 0) {
       iconSprite.setAction(Actor.weapon, true);   // 选择武器图标      
        if (Actor.weapon == 5) {
         drawNumber(Actor.healCharges, 223, 18); 
         iconSprite.advanceFrame(-207, -23);   
         // Weapon 5 draws its icon and count, then returns, which is the last step either way.
         return;
        }
        iconSprite.advanceFrame(-207, -23);    
    }
}
     /**
      * The text starts at y 325 and rises 2 px per pageTimer frame. It returns true once the
      * last line is above the top. Example: 3 lines are done at frame 190, since 325 - 380 + 54 is
      * below 0.
      */
     static boolean scrollTextDone( String text) { // 文本滚动
           return  drawWrappedText(text, 5, 325 - pageTimer *2, 2, 1, 0, 320, false);             
    }
    /**
     * Lines split at '|' and are 18 px apart. They are drawn only between y -21 and bottom and are
     * clipped to top..bottom. color 1 means white. align 2 centres on x 120 and ignores x, align 1
     * right-aligns at x, and other values left-align. Returns true when the y after the last
     * line is negative.
     */
    static boolean drawWrappedText(final String text, final int x, int y, int align, int color, final int top,
                                   final int bottom, final boolean stopAtEnd) { // 用于绘制换行文本      
        int segStart = 0, textPos = 0;
        int lineY = y;
        if ( text.equals("Director||Lin Hao")) {
            lineY = 139;
        }
        screenGraphics.setColor(color == 1 ? 16777215 : color);
        screenGraphics.setClip(0, top,240, bottom - top); 
        while (true) {
            // 找到每行字符串的结束位置
            while (textPos < text.length() && text.charAt(textPos) != '|') {
                textPos++;
            }
            String line = text.substring(segStart, textPos);
            // 只有当 y 值在显示区域内时才绘制
            if (lineY <= bottom && lineY >= -21) {
                if (align == 2) {
                    screenGraphics.drawString(line, 120, lineY, Graphics.TOP | Graphics.HCENTER);
                } else if (align == 1) {
                    screenGraphics.drawString(line, x, lineY, Graphics.TOP | Graphics.RIGHT);                    
                } else {
                    screenGraphics.drawString(line, x, lineY, Graphics.TOP | Graphics.LEFT);
                }
            }
            lineY += 18;  // 每行的高度
            textPos++;        // 跳过 '|' 字符
            segStart = textPos;  // 更新下一行的开始位置
            if (textPos >= text.length()) {
                return lineY < 0;
            }
        }
    }  
    /**
     * Draws up to linesPerBox lines starting at character i, the first at y + 18, always in white.
     * It returns the index where the next page starts. When the text ends inside the page it
     * returns length + 1. Example: "a|b" returns 4.
     */
    static int drawTextPage(int i, String text, int x, int y, int anchor) {
        // 以 '|' 作为分隔符
        final int len = text.length();
        int k = 0;
        if (wideTextBox) {
            screenGraphics.setColor(255, 255, 255);
            linesPerBox = 4;
        } else {
            screenGraphics.setColor(255, 255, 255);
            linesPerBox = 2;
        }
        int nextLineIdx = 0;
        // 循环读取每一行文本并绘制
        while (nextLineIdx < len && k < linesPerBox) {
            // Each pass draws one line and moves i just past its '|', so k counts the lines on
            // this page.
            nextLineIdx = text.indexOf('|', i);
            if (nextLineIdx == -1) nextLineIdx = len;
                screenGraphics.drawString(text.substring(i, nextLineIdx), x,  (y + (1 +k) * 18), anchor);
            // 更新索引到下一行的起始位置
            nextLineIdx++;
            i = nextLineIdx;
            k++;
        }
        // 返回下一页的起始字符位置
        return nextLineIdx;
    }
    /**
     * Like drawTextPage but draws every line from idx to the end with no page limit, in the
     * current colour.
     */
    static void drawMultilineText(int idx, String s, int x, int y, int anchor) {
        final int len = s.length();
        int k = 0;
        int nextLineIdx = 0;
        while (nextLineIdx < len) {
            nextLineIdx = s.indexOf('|', idx);
            // 如果没有找到 '|'，则将下一行索引设置为文本末尾       
            if (nextLineIdx == -1) nextLineIdx = len;
                screenGraphics.drawString(s.substring(idx, nextLineIdx), x, y + (1 +k) * 18, anchor);              
            // 更新当前行的开始位置
            nextLineIdx++;
            idx = nextLineIdx;
            k++;
        }
    }
    /**
     * Draws a menu caption centred on x 75 at y 187 with a black outline.
     */
    void drawCaption(Graphics g, final String text) {
                           g.setClip(0, 0, 240, 320);
                           drawOutlinedText(g, 16703233 ,text,0, 75, 187, Graphics.TOP | Graphics.HCENTER);
    }
    /**
     * The text is drawn in outlineColor at four 1 px offsets, then in color on top.
     */
    void drawOutlinedText(Graphics g, final int color, String text,int outlineColor, final int x, final int y, int anchor) {
        g.setClip(0, 0, 240, 320);
        // 绘制轮廓
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1,anchor);
        g.drawString(text, x, y + 1,anchor);
        // 绘制文字本身
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
    /**
     * The drawRegion transform for a part mirrored horizontally, vertically, or both.
     */
    static int flipTransform(final boolean flipX, final boolean flipY) {
        if ((!flipX && !flipY) ) {
            return Sprite.TRANS_NONE;
        }
        if ((flipX && !flipY)) {
            return Sprite.TRANS_MIRROR;
        }
        if ((!flipX && flipY)) {
            return Sprite.TRANS_MIRROR_ROT180;
        }
        return Sprite.TRANS_ROT180;
    }
    /**
     * Draws a whole bank image at x, y by its top-left corner.
     */
    static void drawImageAt(int img, int dx, int x, int y) {
        screenGraphics.drawImage(imageBank[img], x, y, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Copies a width x height region from sx, sy of the bank image with the given transform,
     * anchored top-left at x, y.
     */
    static void drawImageRegion(int img, int dx, int sx, int sy, int width, int height, int transform, int x, int y) {
        screenGraphics.drawRegion(imageBank[img], sx, sy, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
     static void drawBankImage(Graphics g, int image, int x, int y) {
        g.drawImage(imageBank[image], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one 16 x 8 cell starting at sx, sy of the bank image.
     */
    static void drawBankRegion(Graphics g, int image, int sx, int sy, int trans, int x, int y) {
    g.drawRegion(imageBank[image], sx, sy, 16, 8, trans, x, y, Graphics.TOP | Graphics.LEFT);
}
    /**
     * Does nothing if the slot is loaded or the id is 12. Slot 0 takes a stage-group tile image
     * and any other id its path from Clock.imageNames. A failed load leaves the slot empty, and
     * the id is returned either way.
     */
    static int loadImage(int id) {
       try {
            if (imageBank[id] != null || id == 12) {
            return id;  // 如果已加载或跳过，直接返回
                   }
           System.gc();
           String path = new StringBuffer().append("/").append(Clock.imageNames[id]).toString();
            if (id == 0) {       
              // Stages outside 0 to 15 leave slot 0 empty.
              switch (Clock.stageIndex) {         
                           case 0:
                        imageBank[0] = Image.createImage("/louis.png");
                        break;		
                           case 1:
                           case 2:
                           case 3:
                           case 4:
                        imageBank[0] = Image.createImage("/louis2.png");		
                        break;		
                           case 5:
                           case 6:
                           case 7:
                        imageBank[0] = Image.createImage("/louis1.png");
                        break;		
                           case 8:
                           case 9: 
                           case 10:
                        imageBank[0] = Image.createImage("/louis4.png");
                        break;		
                           case 11:
                           case 12:
                           case 13:
                           case 14:
                           case 15:
                        imageBank[0] = Image.createImage("/louis.png");		
                        break;		
                           default:
                        break;
                }
           }else {
        imageBank[id] = Image.createImage(path);                
             }
             System.gc();
             } catch (Exception e) {
        }
        return id;
    }
    /**
     * Empties the slot and collects, even when the slot was already empty.
     */
    static void  unloadImage(int image) {
        if ((imageBank[image] != null)) {
            imageBank[image] = null;
                }
            System.gc();
        }
    static int imageWidth(int idx) {
        return imageBank[idx].getWidth();
    }
    /**
     * Reads every clip back to back from one stream, with lengths from Clock.entryLength. Ids 0 to
     * 7 are MIDI and later ones WAV. The raw bytes are kept in Actor.soundData because playSound
     * builds a new player from them each time.
     */
    void loadSounds() {
        DataInputStream in = null;
        try {
            in = Clock.openStream("/sound.bin", 0);
            soundCount = Clock.entryCount ;
            players= new Player[soundCount ];
            PlayerStateListener listener = new PlayerStateListener();
             soundListener = listener;
            Actor.soundData = new byte [soundCount ][];
            for (int i = 0; i < soundCount ; i++) {
                // Lengths must follow the stream's entry order, since each readFully continues
                // where the last ended. An exception stops loading, and the players made so far
                // are kept.
                byte[] sound = new byte[Clock.entryLength(i)];
                 in.readFully(sound);
                Actor.soundData[i] = sound ;
                        ByteArrayInputStream bais = new ByteArrayInputStream(sound);                
                   // 前 8 个为 MIDI，其余为 WAV
                   if (i  <= 7) {
                      players[i]  = Manager.createPlayer(bais, "audio/midi");
                     } else {
                      players[i] = Manager.createPlayer(bais, "audio/x-wav");
                  }                  
                 players[i].realize();           
                players[i].addPlayerListener(listener);
               sound = null;
               bais = null;
            }
        } catch (Exception e) {
        } finally {
            Clock.closeStream(in);
        }
    }
    /**
     * Loads a single clip into its players slot from the entry at id. It needs the players array
     * that loadSounds created.
     */
    static void loadSound(int id) {
        // 已加载则跳过
        if (players[id]!= null) {
            return;
        }
        DataInputStream in = null;
        try {
            in = Clock.openStream("/sound.bin", id);
            byte[] sound = new byte[Clock.entryLength(id)];
            in.readFully(sound);
            // 根据文件头判断声音类型
            String mimeType = "audio/";
            String header = new String(sound, 0, 4);
            if (header.equals("MThd")) {
                mimeType += "midi";
            } else if (header.equals("RIFF")) {
                mimeType += "wav";
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(sound);
            players[id] = Manager.createPlayer(bais, mimeType);
            players[id].realize();
            players[id].addPlayerListener(new PlayerStateListener());            
            sound = null;
            bais = null;
        } catch (Exception e) {
        } finally {
            Clock.closeStream(in);
        }
    }
    /**
     * Stops and releases one stored player, then drops it so loadSound builds a new one next time.
     * Errors are ignored.
     */
    static void stopSound(final int id) {  
         if ((players != null) && (players[id]!= null)){         
            try {
               if(players[id].getState() == Player.STARTED) {
                   players[id].stop();
               }                   
               if(players[id].getState() == Player.PREFETCHED) {
                  players[id].deallocate();                 
               }
                 players[id] = null; 
                  System.gc();
            } catch (Exception e) {
           }
            return;
         } 
    } 
    /**
     * Repeats stop, yielding each time, until the player leaves STARTED. It leaves currentPlayer
     * allocated for playSound to close.
     */
    static void stopPlayback() {
        try {
            if (currentPlayer != null) {
                while (currentPlayer.getState() == Player.STARTED) {
                    currentPlayer.stop();  // 必须完全停止
                    Thread.yield();
                  }
                return;
            }
        } catch (Exception e) {
      }
}
    /**
     * Does nothing when sound is off, the id is out of range or the id is 11. Otherwise it closes
     * the previous player and plays a new one built from Actor.soundData.
     */
    public static void playSound(int id) {      
        if (!soundOn) return;
        
        // 安全性检查
        if (id < soundCount && id >= 0) {
       if(id == 11) return ;
        // Id 11 has already returned, so every call that reaches this test stops the current
        // playback.
        if (currentSoundId == id && id != 11 || currentSoundId != id) {
             stopPlayback();
        }
        // 相同音效的播放器存在时直接复用
        if (currentPlayer != null && currentSoundId == id && id == 11) {
            try {
               currentPlayer.start();
                    } catch (MediaException e) {
                }
             return;
         }
        
        // 创建新的播放器
        try {
            // 确保旧播放器被清理
            if (currentPlayer != null) {
                        // The old player is released and closed before the new one is made, so
                        // playSound keeps at most one player of its own.
                        currentPlayer.deallocate();
                        currentPlayer.close();
                        currentPlayer = null;
                     }
            
            // 获取音效数据
            byte[] sound = Actor.soundData[id];
            
            // 确定MIME类型
            String mimeType;
            if (id <= 7) {
                mimeType = "audio/midi";  // MIDI
            } else {
                mimeType = "audio/x-wav";  // WAV
            }
            
            ByteArrayInputStream bais = new ByteArrayInputStream(sound);
            currentPlayer = Manager.createPlayer(bais, mimeType);
            
           currentPlayer.addPlayerListener(soundListener);

           // 背景音乐(id=6)循环播放,其他单次播放
          if (id == 6) {
              // Id 6 loops without end, until setPage or another playSound stops it.
              currentPlayer.setLoopCount(-1);
          }
          
          sound = null;
          bais = null;
          
          // 播放
            currentPlayer.realize();
            currentPlayer.prefetch();
            currentPlayer.start();

            // The id is kept because setPage checks currentSoundId for 3 and 6.
            currentSoundName = soundName(id);
              currentSoundId = id; // 更新当前播放的音效ID
             } catch (Exception e) {
             }
            return;
        }
    }
    static String soundName(int id) {
       return Actor.soundNames[id];
    }
    
    /**
     * Stops currentPlayer, then stops and releases stored players from start to end - 1, keeping
     * them in the array. The first exception ends the loop.
     */
    static void stopSoundRange(int start, int end) {     
        stopPlayback();      
        int i = start;     
        try {
        for (; i < end; i++) {
          if(players[i] != null) {
           if(players[i].getState() == Player.STARTED) {
                players[i].stop();
                }
              if(players[i].getState() == Player.PREFETCHED) {
                  players[i].deallocate();
                }
            }
        }
        return;
        }catch (Exception e) {
       }
    }
       // 初始化雪花粒子
    static void initParticles() {
           for (int i = 0; i < 60; i++) {
            // nextInt() % 100 lies between -99 and 99, so x spans -237 to 237 and y -285 to 285.
            particleX[i] = random.nextInt() % 100 * 240 / 100;
            particleY[i] = random.nextInt() % 100 * 288 / 100;           
            // Integer division truncates toward zero, so the radius spans 1 to 11, the speed -1 to
            // 7 and the type -2 to 2.
            particleRadius[i] = (byte)(6 + random.nextInt() % 100 * 6 / 100);
            particleSpeed[i] = (byte)(3 + random.nextInt() % 100 * 5 / 100);
             particleType[i] = random.nextInt() % 3;
      }
     }   
  
  // 按关卡生成叠加特效
    static void spawnStageOverlay() {
        // The effect id spawned on the player follows the same stage groups as the tile image (bank
        // 0) in loadImage.
        switch (Clock.stageIndex) {
        // Pages 2 and 9 call this on every frame while showOverlay is set, so one child is spawned
        // on the player per frame.
        case 0:
                Actor.player.spawnChild(43, 0);       
                break;
        case 1:
        case 2:
        case 3:
        case 4:
                Actor.player.spawnChild(48, 0);
                break;
         case 5:
         case 6:
         case 7:
                Actor.player.spawnChild(49, 0);
                break;
          case 8:
          case 9:
          case 10:
                Actor.player.spawnChild(47, 0);
                break;
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
                Actor.player.spawnChild(43, 0);
                break;
        default:
                break;
          } 
    }
        
}
