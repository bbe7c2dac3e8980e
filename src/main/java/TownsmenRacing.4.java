/*
 * Draws the race screen for a J2ME MIDlet: the cars and their effects, the position and finish
 * panels, the item icons, the progress bar along the bottom and a countdown digit. Every sprite
 * goes through the same path. A slot number picks a five-entry record in trackData, which holds
 * the image index, the frame width and height, and the x and y offsets. The parallel cellIndex,
 * spriteX and spriteY arrays hold that slot's current frame and position. The frame is cut from a
 * grid sheet by clipping to one cell, and the clip is reset to 0,0,176,208 afterwards so later
 * drawing is not cut off.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet also listens for commands. The drawing methods share the slot arrays, the racer
 * states and the blink counter cycle, so what one method writes into a slot stays there until
 * another method overwrites it.
 */
public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {

    public static int screenId;
    private int menuIndex;

    static String dialogueText = "";
    
    /**
     * Rows are indexed by RaceState.carType. Only columns 4 and 5 are read in this class, as slot
     * numbers into images, cellIndex, spriteX, spriteY and the five-entry trackData records.
     */
    public byte[][] carLayouts = {
            { 2, 2, 2, 0, 0, 10 }, 
            { 1, 3, 2, 1,  0, 12},
            { 3, 1, 2, 2,  13, 14},
            { 1, 2, 3, 3,  0, 15},
            { 2, 3, 1, 4,  0, 16},
            { 3, 3, 3, 5,  0, 17}}; // [4]: gövde sprite'ı, [5]: tekerlek sprite'ı
    
    /**
     * The images, cellIndex, spriteX and spriteY arrays are parallel and indexed by sprite slot.
     * Slot n describes its sheet in trackData[n*5] to trackData[n*5+4], so slot 22 uses entries
     * 110 to 114.
     */
    public Image[] images = new Image[60];
    byte[] cellIndex = new byte[60];
    short[] spriteX = new short[60];
    short[] spriteY = new short[60];
    
    int cellCount;
    /**
     * Added to cellOffsets[segment] to get the screen position of a track cell, which is how
     * drawCars finds a falling racer's place inside its hole cell.
     */
    int offsetX2;       //used to shift map..
    int offsetY;
 
    /**
     * Indexed by racer.segment. Entry [0] is the cell's x and entry [1] its y, both before the map
     * shift is added.
     */
    int[][] cellOffsets;
    int animFrame = 0;
    
    public boolean debugMode = false;
    public String helpLabel;
    
    byte slotIndex;
    /**
     * Blink counter for the item icons. It counts down 4 to 0 and wraps back to 4, and an icon
     * shows only while it is 2 or more.
     */
    int cycle = 4;
    Image banner;
    private int textX = 0;
    private int textY = 0;
    public String longMessage;
    public byte countdown2 = 0;
    byte colorIndex = 0;
    
    /**
     * Each row is chosen by colorIndex. Entries 4 and 5 are the fill and border colours of the
     * finish panel, and the first four entries are not read here.
     */
    int[][] colorPalette = {{ 1, 3, 2, 2, 30532, 4980593 }, { 18, 20, 23, 0, 11970149, 16763786 }, { 19, 21,  24, 0,  42239, 9109502 }};
    
    public RaceState player, opponents[];
    /**
     * Scratch values written by drawCars for each falling racer: the offset inside the hole cell,
     * the 32-pixel cell column and row, and the cell number row*4+column.
     */
    public int relX, relY;
    public byte cellX, cellY, cellIndex2;
    
    public int opponentCount;
    
    /**
     * The help label under the finish panel is drawn only while this is -1.
     */
    public byte boostTimer = -1;
    
    /**
     * Frame sequence for the effect overlay. racer.effectFrame steps through these nine entries
     * and wraps back to 0.
     */
    public byte[] animFrames = { 0, 0, 0, 1, 0, 0, 1, 2, 1 };
    
    public Font font;
    
    /**
     * Each racer's frame is built as direction*6 + step, so there are six frames per direction.
     * forcedDirection overrides direction whenever it is 0 or more.
     */
    private void drawCars(Graphics graphics) {   	
        // Yarışçılar y konumuna göre sıralanır ve bu sırayla çizilir.
            final int[] keys = new int[opponentCount + 1];
            // Index 0 of keys and order stands for the player and index k for opponents[k-1]. The
            // same mapping is used to read the sorted order back.
            keys[0] = this.player.posY;
            for(int i = 1; i < keys.length; i++)
                keys[i] = opponents[i - 1].posY;
                
            final int[] order = new int[opponentCount + 1];
            for(int i = 0; i < order.length; i++)
                order[i] = i;

            // The loop below draws racers in the sequence sortOrder leaves in order, so each racer
            // painted later covers the ones before it.
            sortOrder(keys, order);

            int i = 0;
            RaceState racer;
            if(order[0] == 0)
                racer = player;
            else
                racer = opponents[order[0] - 1];
            // A do-while fits because order always holds at least the player, so the first racer
            // is fetched before the loop starts.
            do {    
            	
            	byte frame = (byte)((racer.forcedDirection > -1 ? racer.forcedDirection : racer.direction) * 6 + racer.animStep);
                
                if(racer.spinTimer > 0)
                {
                    // A spinning racer uses frames 48 to 50, stepping animStep 0, 1, 2 and back to
                    // 0. spinTimer drops by one on every draw, so the spin lasts that many drawn
                    // frames.
                    frame = (byte)(48 + racer.animStep);
                    racer.spinTimer--;
                    racer.animStep++;
                    if(racer.animStep >= 3)
                        racer.animStep = 0;
                    }
                else
                	
                	if(racer.falling) //fall hole
                    {
                		
                		// çukur hücresi içindeki konum
                		this.relX = (racer.posX - (cellOffsets[racer.segment][0] + offsetX2));
                		this.relY = (racer.posY - (cellOffsets[racer.segment][1] + offsetY));
                		// The cell column and row are 32-pixel units inside a 4x4 hole. Only
                		// values above 3 are folded back to 0.
                		this.cellX = (byte)(relX / 32);
                		this.cellY = (byte)(relY / 32);
                		
                		// 4x4 hücre dışındaki değerler sıfırlanır
                		if(cellX > 3)
                			cellX = 0; //reset..
                		if(cellY > 3)
                			cellY = 0; //reset..
                		
                		this.cellIndex2 = (byte)(cellY * 4 + cellX);

                        // fallPending makes this block run once per fall. It plays the sound only
                        // when the racer is within 16 pixels of the 176x208 area, then clears
                        // progress and the pivot.
                        if(racer.fallPending)
                        {
                        	// ses yalnızca yarışçı ekran yakınındaysa çalar
                        	if(racer.posX > -16 && racer.posX < 192 && racer.posY > -16 && racer.posY < 224)
                        		playSound(9);
                			racer.fallPending = false;
                			racer.fallProgress = 0;
                			racer.fallPivot = -1; //reset fall..
                        }
                        frame = (byte)(racer.direction * 6 + 3);
                        // dropFrame is half the fall length. For example fallDepth 4 gives (4*32/4
                        // + 32)/2 = 32, and the full length is 64.
                        int dropFrame = (racer.fallDepth * 32 / 4 + 32) / 2;
                        
                        // Once the racer reaches fallCell, the progress at that moment is latched
                        // in fallPivot, a single time while it is -1. The turn-over point then
                        // moves to 16 past it.
                        if(this.cellIndex2 == racer.fallCell) {
                        	
                        	if(racer.fallPivot == -1)
                        		racer.fallPivot = racer.fallProgress;
                        	
                        	dropFrame = racer.fallPivot + 16;
                        }
                        
                        // Until the turn-over point, lift shrinks, and since lift is added to y
                        // the sprite moves up. After it, the next frame is used and lift grows
                        // again.
                        if(racer.fallProgress <= (racer.fallDepth * 32 / 4 + 32) / 2 && racer.fallProgress <= dropFrame) 
                        	racer.lift -= racer.speed * 2;
                        else
                        {
                            frame++;
                            racer.lift += racer.speed * 2;
                        }
                        // At full length the fall ends and falling, fallCell, lift and inHole are
                        // reset together. The check happens before progress advances, so one more
                        // frame is drawn at the final lift.
                        if(racer.fallProgress >= racer.fallDepth * 32 / 4 + 32) {
                            racer.fallCell = -1;
                            racer.falling = false;
                            racer.lift = 0;
                            racer.inHole = false;
                        }
                        // Progress advances by speed*4 per draw. At speed 2 it reaches a length of
                        // 64 after 8 draws.
                        racer.fallProgress += racer.speed * 2 * 2;
                    } else 
                    	if(racer.speed == 0) {
                    		// A stopped racer shows frame 5 of its direction and restarts its step
                    		// at 0.
                    		frame = (byte)((racer.forcedDirection > -1 ? racer.forcedDirection : racer.direction) * 6 + 5);
                    		racer.animStep = 0;
                    	}
                
                final int arraysX;//relative position of racer, including jump height
                final int arraysY;
                //eğer roll varsa x y hesaplama farklı olacak..
                if(racer.spinTimer > 0) {
                	// While spinning, the sprite uses a fixed offset of -16 and +8 plus lift
                	// instead of the per-frame table offsets.
                	arraysX = racer.posX - 16;
                	arraysY = racer.posY + 16 + racer.lift - 8;
            	}
                else {
                    // accelTable row 1 serves carType 2 and row 0 every other type. Each direction
                    // takes 12 entries, an x,y pair per frame. For example direction 1 with frame
                    // 9 reads x at 12 + 3*2 = 18 and y at 19.
                    arraysX = racer.posX + accelTable[racer.carType == 2 ? 1 : 0][(racer.forcedDirection > -1 ? racer.forcedDirection : racer.direction) * 6 * 2 + frame % 6 * 2];
                    arraysY = (racer.posY + (accelTable[racer.carType == 2 ? 1 : 0][(racer.forcedDirection > -1 ? racer.forcedDirection : racer.direction) * 6 * 2 + frame % 6 * 2 + 1] + racer.lift)) - 8;
                }
                
                //special effects for player position..

                if(racer == player) { 
                                
                final short wb = trackData[111];
                final short hb = trackData[112];
                final int  cb2 = images[trackData[110]].getWidth() / wb;
                final int rb = images[trackData[110]].getHeight() / hb;

                // Slot 22 is drawn only for the player, 8 pixels above its position and before the
                // car, so the car covers it. Its frame advances at half the rate of animFrame.
                cellIndex[22] = (byte)(animFrame / 2);
                spriteX[22] = (short)racer.posX;
                spriteY[22] = (short)(racer.posY - 8);
                
                final int drawX = (spriteX[22] + trackData[113]);
                final int drawY =  (spriteY[22] + trackData[114]);
                final int tileX = cellIndex[22] % cb2;
                final int tileY = cellIndex[22] / cb2 % rb;
                
                graphics.setClip(drawX, drawY, wb, hb);
                // Anchor 20 is TOP|LEFT. Shifting the sheet left by the column*width and up by the
                // row*height puts the chosen cell inside the clip rectangle, so only that cell
                // shows.
                graphics.drawImage(images[trackData[110]], drawX - tileX * wb, drawY - tileY * hb, 20);
                
                }
               
                final byte carIndex = carLayouts[racer.carType][4];
                
                int o = carIndex * 5;
                final short w = trackData[o + 1];
                final short h = trackData[o + 2];
                final int column = (images[trackData[o + 0]]).getWidth() / w;
                final int row = (images[trackData[o + 0]]).getHeight() / h;

                // The body frame and position are written into the car type's slot, so racers
                // sharing a car type reuse one slot, and the values from the last racer drawn stay
                // in it.
                cellIndex[carLayouts[racer.carType][4]] = frame;
                spriteX[carLayouts[racer.carType][4]] = (short)arraysX;
                spriteY[carLayouts[racer.carType][4]] = (short)arraysY;
               
                final int drawX = spriteX[carIndex] + trackData[o + 3];
                final int drawY =  (spriteY[carIndex] + trackData[o + 4]);
                final int tileX = cellIndex[carIndex] % column;
                final int tileY = cellIndex[carIndex] / column % row;
                
                graphics.setClip(drawX, drawY, w, h);
                graphics.drawImage(images[trackData[o + 0]], drawX - tileX * w, drawY - tileY * h, 20);

                // roll varken onu çizme
                if(racer.spinTimer == 0) {
                final byte wheelIndex = carLayouts[racer.carType][5];

                o = wheelIndex * 5;
                final short wb2 = trackData[o + 1];
                final short hb2 = trackData[o + 2];
                final int cb = (images[trackData[o + 0]]).getWidth() / wb2;
                final int rb = (images[trackData[o + 0]]).getHeight() / hb2;

                // The wheel frame is just the direction. It is placed by steerTable[carType],
                // using the same direction*12 + frame%6*2 pair index as the body.
                cellIndex[carLayouts[racer.carType][5]] = (racer.forcedDirection > -1 ? racer.forcedDirection : racer.direction);
                    spriteX[carLayouts[racer.carType][5]] = (short)(arraysX + steerTable[racer.carType][(racer.forcedDirection > -1 ? racer.forcedDirection : racer.direction) * 6 * 2 + frame % 6 * 2]);
                    spriteY[carLayouts[racer.carType][5]] = (short)(arraysY + steerTable[racer.carType][(racer.forcedDirection > -1 ? racer.forcedDirection : racer.direction) * 6 * 2 + frame % 6 * 2 + 1]);
                
                final int drawX2 = spriteX[wheelIndex] + trackData[o + 3];
                final int drawY2 =  (spriteY[wheelIndex] + trackData[o + 4]);
                final int tb = cellIndex[wheelIndex] % cb;
                final int tb2 = cellIndex[wheelIndex] / cb % rb;
                                        
                graphics.setClip(drawX2, drawY2, wb2, hb2);
                graphics.drawImage(images[trackData[o + 0]], drawX2 - tb * wb2, drawY2 - tb2 * hb2, 20);
                
                // The overlay shows only for effectState 6 to 10 and when item is not 5. It is
                // drawn with slot 11, whose record is trackData[55] to [59], at the wheel
                // position.
                if(racer.effectState >= 6 && racer.effectState < 11 && racer.item != 5 && racer.effectState != 4)
                {
                	o = 11 * 5;
                	
                	final short nw = trackData[o + 1];
                	final short nh = trackData[o + 2];
                	final int ncolumn = (images[trackData[o + 0]]).getWidth() / nw;
                	final int nrow = (images[trackData[o + 0]]).getHeight() / nh;

                    cellIndex[11] = animFrames[racer.effectFrame];
                    spriteX[11] = (short)(arraysX + steerTable[racer.carType][(racer.forcedDirection > -1 ? racer.forcedDirection : racer.direction) * 6 * 2 + frame % 6 * 2]);
                    spriteY[11] = (short)(arraysY + steerTable[racer.carType][(racer.forcedDirection > -1 ? racer.forcedDirection : racer.direction) * 6 * 2 + frame % 6 * 2 + 1]);
            
                    final int drawX4 = spriteX[11] + trackData[o + 3];
                    final int drawY4 =  (spriteY[11] + trackData[o + 4]);
                    final int tcolumn = cellIndex[11] % ncolumn;
                    final int trow = cellIndex[11] / ncolumn % nrow;

                    graphics.setClip(drawX4, drawY4, nw, nh);
                    graphics.drawImage(images[trackData[o + 0]], drawX4 - tcolumn * nw, drawY4 - trow * nh, 20);
                    	
                    // efekt animasyonu
                    racer.effectFrame++;
                    // Wraps after the ninth entry so the index always stays inside animFrames.
                    if(racer.effectFrame > animFrames.length - 1)
                    	racer.effectFrame = 0;
                }
                }
                
              i++;
              // The next racer is fetched only while i is in range, which keeps order[i] from
              // being read past its end on the last pass.
              if(i < opponentCount + 1)
              {
                if(order[i] == 0)
                    racer = player;
                 else
                    racer = opponents[order[i] - 1];
              }
            } while(i < opponentCount + 1);
            
            //görünüm sınırları normal değere döner.
            graphics.setClip(0, 0, 176, 208);           
    }
    /**
     * While the player's finishRank is 0 this draws three tiles from the slot 25 sheet across the
     * top-left corner. Otherwise it draws the finish panel, with one row per finishing position,
     * and the help label below it.
     */
    private void drawStatusPanel(Graphics graphics) {
    	// yarış bitmediyse anlık sıra göstergesi
        if(player.finishRank == 0) {
        	
        final short tw = trackData[126];
        final short th = trackData[127];
        final int tColumn = (images[trackData[125]]).getWidth() / tw;
        final int tRow = (images[trackData[125]]).getHeight() / th;
        
        // Tile rank-1 goes at x 2, so first place shows tile 0. Because this branch runs only when
        // finishRank is 0, the current rank is always the value used here.
        cellIndex[25] = (byte)((player.finishRank > 0 ? player.finishRank : player.rank) - 1);
        spriteX[25] = 2;
        spriteY[25] = 2;
     
        int drawX = spriteX[25] + trackData[128];
        int drawY =  (spriteY[25] + trackData[129]);
        int tileX = cellIndex[25] % tColumn;
        int tileY = cellIndex[25] / tColumn % tRow;
         
        graphics.setClip(drawX, drawY, tw, th);
        graphics.drawImage(images[trackData[125]], drawX - tileX * tw, drawY - tileY * th, 20);
        
        // Slot 25 is rewritten three times with a new frame and x before each draw. Only the final
        // values stay in the arrays afterwards.
        cellIndex[25] = 4;
        spriteX[25] = 24;
        spriteY[25] = 2;

        drawX = spriteX[25] + trackData[128];
        drawY =  (spriteY[25] + trackData[129]);
        tileX = cellIndex[25] % tColumn;
        tileY = cellIndex[25] / tColumn % tRow;

        graphics.setClip(drawX, drawY, tw, th);
        graphics.drawImage(images[trackData[125]], drawX - tileX * tw, drawY - tileY * th, 20);
        
        // The third tile is picked directly by the number of opponents, for example tile 3 with
        // three opponents.
        cellIndex[25] = (byte)opponentCount;
        spriteX[25] = 46;
        spriteY[25] = 2;
  
        drawX = spriteX[25] + trackData[128];
        drawY =  (spriteY[25] + trackData[129]);
        tileX = cellIndex[25] % tColumn;
        tileY = cellIndex[25] / tColumn % tRow;
     
        graphics.setClip(drawX, drawY, tw, th);
        graphics.drawImage(images[trackData[125]], drawX - tileX * tw, drawY - tileY * th, 20);
        } 
   	
    	else {
           // bitiş sıralaması paneli
           graphics.setColor(colorPalette[colorIndex][4]);
           // The panel is a filled rectangle with a border drawn one pixel inside it, in the two
           // colours of the current palette row.
           graphics.fillRect(52, 4, 72, 199);
           graphics.setColor(colorPalette[colorIndex][5]);
           graphics.drawRect(53, 5, 69, 196);

           final short iw = trackData[131];
           final short ih = trackData[132];
           final int iColumn = (images[trackData[130]]).getWidth() / iw;
           final int iRow = (images[trackData[130]]).getHeight() / ih;

           final byte gy = 52;
           
           cellIndex[26] = (byte)(player.finishRank - 1);
           spriteX[26] = (short)57;
           // Rows are 52 pixels apart. The position icon is at 9 + 52*(rank-1) and the car icon at
           // 16 + 52*(rank-1), so third place is drawn at y 113 and 120.
           spriteY[26] = (short)(9 + gy * (player.finishRank - 1));
          
   	       int drawX = spriteX[26] + trackData[133];
           int drawY =  (spriteY[26] + trackData[134]);
           int tileX = cellIndex[26] % iColumn;
           int tileY = cellIndex[26] / iColumn % iRow;
           
           graphics.setClip(drawX, drawY, iw, ih);
           graphics.drawImage(images[trackData[130]], drawX - tileX * iw, drawY - tileY * ih, 20);

           final short iw2 = trackData[166];
           final short ih2 = trackData[167];
           final int iColumn2 = (images[trackData[165]]).getWidth() / iw2;
           final int iRow2 = (images[trackData[165]]).getHeight() / ih2;

           cellIndex[33] = player.carType;
           spriteX[33] = (short)98;
           spriteY[33] = (short)(16 + gy * (player.finishRank - 1));
     
           drawX = spriteX[33] + trackData[168];
           drawY =  (spriteY[33] + trackData[169]);
           tileX = cellIndex[33] % iColumn2;
           tileY = cellIndex[33] / iColumn2 % iRow2;
           
           graphics.setClip(drawX, drawY, iw2, ih2);
           graphics.drawImage(images[trackData[165]], drawX - tileX * iw2, drawY - tileY * ih2, 20);
           
           	for (int k = 0; k < opponentCount; k++) {
           		// Only opponents that have finished get a row, placed at their own finishRank.
           		// Racers still running leave their rows empty.
           		if(opponents[k].finishRank > 0) {
               
           		final short iwb = trackData[131];
                final short ihb = trackData[132];
                final int iColumnb = (images[trackData[130]]).getWidth() / iwb;
                final int iRowb = (images[trackData[130]]).getHeight() / ihb;

           		cellIndex[26] = (byte)(opponents[k].finishRank - 1);
           		spriteX[26] = (short)57;
           		spriteY[26] = (short)(9 + gy * (opponents[k].finishRank - 1));
           		
           		drawX = spriteX[26] + trackData[133];
           		drawY =  (spriteY[26] + trackData[134]);
           		tileX = cellIndex[26] % iColumnb;
           		tileY = cellIndex[26] / iColumnb % iRowb;
               	
           		graphics.setClip(drawX, drawY, iwb, ihb);
           		graphics.drawImage(images[trackData[130]], drawX - tileX * iwb, drawY - tileY * ihb, 20);
               		
           		final short iw2b = trackData[166];
           		final short ih2b = trackData[167];
           		final int iColumn2b = (images[trackData[165]]).getWidth() / iw2b;
           		final int iRow2b = (images[trackData[165]]).getHeight() / ih2b;
               		       	
                cellIndex[33] = opponents[k].carType;
                spriteX[33] = (short)98;
                spriteY[33] = (short)(16 + gy * (opponents[k].finishRank - 1));
                      
                drawX = spriteX[33] + trackData[168];
                drawY =  (spriteY[33] + trackData[169]);
                tileX = cellIndex[33] % iColumn2b;
                tileY = cellIndex[33] / iColumn2b % iRow2b;
                    		
                graphics.setClip(drawX, drawY, iw2b, ih2b);
                graphics.drawImage(images[trackData[165]], drawX - tileX * iw2b, drawY - tileY * ih2b, 20);
                            		 
                        	}
                    	        
                    }
                    
                    if(boostTimer == -1)
                    {
                        graphics.setClip(0, 0, 176, 208);
                        String s = helpLabel;
                        // ekrana sığmayan metin kayarak gösterilir
                        if(font.stringWidth(s) > 176)
                        {
                            longMessage = s;
                            // debugMode is set after the first call, so prepareMessage runs only
                            // once even though this is reached on every frame.
                            if(!debugMode) {
                            	prepareMessage();
                            	debugMode = true;
                            }
                            graphics.setColor(0);
                            // The strip is one font height plus 4 pixels tall. It starts 2 pixels
                            // above the text line at 208 minus 1.5 font heights.
                            graphics.fillRect(0, 208 - font.getHeight() - font.getHeight() / 2 - 2, 176, font.getHeight() + 4);
                            drawWrappedText(graphics, longMessage, textX, textY, 208 - font.getHeight() - font.getHeight() / 2, 1, true);
                            
                        } else
                         drawOutlinedString(graphics, s, 88 - font.stringWidth(s) / 2, 208 - font.getHeight() - font.getHeight() / 2, 0, 0xffffff, 20);
                    }
                }
                graphics.setClip(0, 0, 176, 208);
	}
	
    /**
     * Draws the string in strokeB at the eight neighbouring one-pixel offsets, then in strokeI on
     * top. This leaves a one-pixel outline for any anchor.
     */
    public void drawOutlinedString(Graphics graphics, String s, int x, int y, int strokeB, int strokeI, int anchor) {
        graphics.setColor(strokeB);
        graphics.drawString(s, x - 1, y - 1, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x + 1, y - 1, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x - 1, y + 1, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.setColor(strokeI);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Both sprites are drawn at (150,2). The slot 32 frame is drawn first as the background and
     * the slot 30 icon goes on top.
     */
    private void drawRankIcon(Graphics graphics) {
        final short w2 = trackData[161];
        final short h2 = trackData[162];
        final int column2 = (images[trackData[160]]).getWidth() / w2;
        final int row2 = (images[trackData[160]]).getHeight() / h2;

        // Frame 0 is used only when nothing is active, held, running as an effect or spinning. Any
        // of these switches it to frame 1.
        cellIndex[32] = (byte)(player.activeItem == -1 && player.item < 0 && player.effectState < 0 && player.spinTimer == 0 ? 0 : 1);
        spriteX[32] = (short)150;
        spriteY[32] = (short)2;
  
        final int drawX2 = spriteX[32] + trackData[163];
        final int drawY2 =  (spriteY[32] + trackData[164]);
        final int tileX2 = cellIndex[32] % column2;
        final int tileY2 = cellIndex[32] / column2 % row2;
              
        graphics.setClip(drawX2, drawY2, w2, h2);
        graphics.drawImage(images[trackData[160]], drawX2 - tileX2 * w2, drawY2 - tileY2 * h2, 20);
              
        final short w3 = trackData[151];
        final short h3 = trackData[152];
        final int column3 = (images[trackData[150]]).getWidth() / w3;
        final int row3 = (images[trackData[150]]).getHeight() / h3;

        // Picks the icon of the selected item slot and adds 6 to reach the second set of icons
        // while an item is active or held. For example slot item 2 becomes frame 8.
        cellIndex[30] = (byte)(player.itemSlots[slotIndex] + (player.activeItem == -1 && player.item < 0 ? 0 : 6));
        spriteX[30] = (short)150;
        spriteY[30] = (short)2;
  
        final int drawX3 = spriteX[30] + trackData[153];
        final int drawY3 =  (spriteY[30] + trackData[154]);
        final int tileX3 = cellIndex[30] % column3;
        final int tileY3 = cellIndex[30] / column3 % row3;
          
        graphics.setClip(drawX3, drawY3, w3, h3);
        graphics.drawImage(images[trackData[150]], drawX3 - tileX3 * w3, drawY3 - tileY3 * h3, 20);
        graphics.setClip(0, 0, 176, 208);
    }
  
	/**
	 * Draws a status icon at (124,2) from one of two sources. An effectState of 0 to 5 has its own
	 * sheet in slot 5. A held item, or effectState 11 or 12, uses the slot 32 background with the
	 * slot 30 icon over it.
	 */
	private void drawItemSlot(Graphics graphics) {
        if(player.effectState >= 0 && player.effectState <= 5) {
        	// süre azalınca ikon yanıp söner
        	if(cycle >= 2) {
        		cellIndex[5] = player.effectState;
        		spriteX[5] = (short)124;
        		spriteY[5] = (short)2;
        		drawTile(graphics, 5);
        	}

        	// Under 28 ticks left, cycle steps down each call. The icon is then shown on 3 of
        	// every 5 frames, while cycle is 4, 3 or 2, and hidden on the other 2.
        	if(player.effectTimer < 28) {
        		cycle--;
        		if(cycle < 0)
        			cycle = 4;
        	}
        }
        else if(player.item != -1 || player.effectState == 11 || player.effectState == 12) {
        	// timer is filled in only while the icon is visible. While cycle is below 2 it stays
        	// 0, so the countdown keeps running and the icon comes back.
        	int timer = 0;
            if(cycle >= 2) {
            	int opacity = 0;
            	timer = player.effectTimer;
            	byte icon;
               	// effectState 11 shows icon 1 and effectState 12 shows icon 4, both timed by
               	// effectTimer. Otherwise the held item's own icon is timed by itemTimer.
               	if(player.effectState == 11)
                   icon = 1;
            	else 
            		if(player.effectState == 12)
            			icon = 4;
            		else {
            			icon = player.item;
            			timer = player.itemTimer;
            		}
            	// Frame 1 of the slot 32 background is used during the last 28 ticks.
            	if(timer < 28)
            		opacity = 1;
                	
                cellIndex[32] = (byte)opacity;
                spriteX[32] = (short)124;
                spriteY[32] = (short)2;
                drawTile(graphics, 32);

                cellIndex[30] = icon;
                spriteX[30] = (short)124;
                spriteY[30] = (short)2;
                drawTile(graphics, 30);
            }
            if(timer < 28)
            {
                cycle--;
                if(cycle < 0)
                    cycle = 4;
            }
        }
    }
    
    /**
     * The bar is capped at 160 pixels and scaled by progress/(cellCount-1), so cellCount must be
     * above 1. For example, progress 20 of 41 cells gives 160*20/40 = 80 pixels.
     */
    private void drawProgressBar(Graphics graphics) {
    graphics.drawImage(banner, 0, 208 - banner.getHeight(), 20);
 
    final int widthQuad = 160 < 160 * player.progress / (cellCount - 1) ? 160 : 160 * player.progress / (cellCount - 1);
    
    graphics.setColor(15859500);
    graphics.fillRect(8, 201, widthQuad, 5);
    graphics.setColor(12695808);
    // The darker colour over-paints the top and bottom pixel rows of the 5-pixel bar, which leaves
    // the lighter colour only in the middle three rows.
    graphics.fillRect(8, 201, widthQuad, 1);
    graphics.fillRect(8, 205, widthQuad, 1);
    graphics.setColor(16720896);
    
    final short w3 = trackData[166];
    final short h3 = trackData[167];
    final int column3 = (images[trackData[165]]).getWidth() / w3;
    final int row3 = (images[trackData[165]]).getHeight() / h3;
    
    for(int i = 0; i < opponentCount; i++) {
    	 // Each opponent gets a one-pixel mark at its capped position, plus a car icon 10 pixels
    	 // to the left and 20 pixels higher, at y 181.
    	 graphics.fillRect(8 + (160 < 160 * opponents[i].progress / (cellCount - 1) ? 160 : 160 * opponents[i].progress / (cellCount - 1)), 201, 1, 5);
         cellIndex[33] = opponents[i].carType;
         spriteX[33] = (short)(8 + (160 < 160 * opponents[i].progress / (cellCount - 1) ? 160 : 160 * opponents[i].progress / (cellCount - 1)) - 10);
         spriteY[33] = (short)181;
        
         final int drawX = spriteX[33] + trackData[168];
         final int drawY =  (spriteY[33] + trackData[169]);
         final int tileX= cellIndex[33] % column3;
         final int tileY = cellIndex[33] / column3 % row3;
         	
         graphics.setClip(drawX, drawY, w3, h3);
         graphics.drawImage(images[trackData[165]], drawX - tileX * w3, drawY - tileY * h3, 20);
         graphics.setClip(0, 0, 176, 208);
    }
    
    // The player's icon is drawn after every opponent's, so it always sits on top where their
    // positions overlap.
    cellIndex[33] = player.carType;
    spriteX[33] = (short)(8 + (160 < 160 * player.progress / (cellCount - 1) ? 160 : 160 * player.progress / (cellCount - 1)) - 10);
    spriteY[33] = (short)181;

    final int drawX = spriteX[33] + trackData[168];
    final int drawY =  (spriteY[33] + trackData[169]);
    final int tileX= cellIndex[33] % column3;
    final int tileY = cellIndex[33] / column3 % row3;
     
    graphics.setClip(drawX, drawY, w3, h3);
    graphics.drawImage(images[trackData[165]], drawX - tileX * w3, drawY - tileY * h3, 20);
    graphics.setClip(0, 0, 176, 208);
	}
	
    /**
     * Draws nothing while countdown2 is 0 or below. Otherwise one frame is shown at (88,104) plus
     * the sheet offsets.
     */
    private void drawLapCounter(Graphics graphics) {
        if(countdown2 > 0){
        	
    	final short cw = trackData[31];
    	final short ch = trackData[32];
    	final int cColumn = (images[trackData[30]]).getWidth() / cw;
    	final int cRow = (images[trackData[30]]).getHeight() / ch;
    	
    	// Each frame covers 13 ticks of countdown2: 1 to 12 show frame 0, 13 to 25 show frame 1,
    	// and 40 shows frame 3.
    	cellIndex[6] = (byte)(countdown2 / 13);
    	spriteX[6] = (short)88;
    	spriteY[6] = (short)104;
        
    	final int drawX = spriteX[6] + trackData[33];
        final int drawY =  (spriteY[6] + trackData[34]);
        final int tileX = cellIndex[6] % cColumn;
        final int tileY = cellIndex[6] / cColumn % cRow;
        
        graphics.setClip(drawX, drawY, cw, ch);
        graphics.drawImage(images[trackData[30]], drawX - tileX * cw, drawY - tileY * ch, 20);
        graphics.setClip(0, 0, 176, 208);
        }
    }
   
}
