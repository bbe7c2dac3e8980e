/*
 * Holds the static state and routines of a MIDlet racing game: a random track builder, a quicksort
 * that moves a parallel array along with its keys, and the racer selection screen. buildRandomTrack
 * lays tiles one at a time through placeNextTile, which picks a turn and checks the grid, and
 * placeTile, which moves the grid cursor and records the tile; the three share buildTiles,
 * buildGrid, gridX, gridY and buildIndex. The selection screen is drawn by
 * drawRacerSelect(Graphics,int,int,int,int), which combines the header, racer sprites, stat bars,
 * arrows and the bottom icon bar. setupRacerSelect(), listAvailableRacers() and
 * moveRacerCursor(int) keep the selected index racerCursor, the list availableRacers and the arrow
 * state racerArrows in step. Sprites are drawn by filling a numbered slot in spriteFrame, spriteX
 * and spriteY and then calling drawSprite(g, slot).
 */
package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

	/**
	 * The members here are static, so all methods share one copy of the track, sort and menu state.
	 */
	public class TownsmenRacing extends MIDlet implements CommandListener{
		private static Vector selections;
		public static int subState;

		public static G soundManager;
		private static Displayable currentScreen;
		private static List list;
		// Per racer: the first three columns are the stat bar levels
		public static byte[][] racerData={{2,2,2,0,0,10},{1,3,2,1,0,10},{3,1,2,2,0,10},{1,2,3,3,0,10},
				{2,3,1,4,0,10},{3,3,3,5,0,10}};
		// Per racer: name text id, second text id, sprite frame
		public static short[][] racerInfo={{117,118,0},{151,152,1},{8,9,2},{30,31,3},{81,82,4},{76,77,5}};
		// Text id pairs for the messages built in setItemMessage(int)
		public static short[][] itemTexts={{160,166},{161,167},{162,168},{163,169},{164,170},{165,171}};
		public static boolean[] imageNeeded=new boolean[60];
		// Sprite slots: frame, x and y
		public static byte[] spriteFrame=new byte[60];
		public static short[] spriteX=new short[60];
		public static short[] spriteY=new short[60];
		/**
		 * When c_6 and drawn are both true, the selection screen draws nothing.
		 */
		public static boolean c_6=false;
		public static boolean drawn=false;
		public static int scrollX;
		public static int scrollY;
		public static int tick=0;
		public static int visibleTop=-64;
		public static int visibleBottom=191;
		public static int indicatorBlink=4;
		// Track generation: tile list, grid cursor and grid of (tile, index) cells
		private static int gridX;
		private static int gridY;
		private static int buildIndex;
		private static byte[] buildTiles;
		private static byte[][][] buildGrid;
		public static Random randomGenerator=new Random();
		// Array being sorted
		private static int[] sortKeys;

		/**
		 * Selected position in availableRacers, which moveRacerCursor keeps between 0 and
		 * racerCount-1.
		 */
		public static int racerCursor=0;
		public static int racerCount=0;
		/**
		 * Indices of racers whose racerUnlocked flag is 1, in ascending order, with racerCount
		 * entries.
		 */
		public static byte[] availableRacers;
		public static byte racerArrows=1;
		public static int labelWidth=0;
		public static int listCursor=0;
		/**
		 * Message ids; setItemMessage takes each one modulo 20 to pick a row of itemTexts.
		 */
		public static byte[] listItems;
		private static int titleX1=0;
		private static int titleX2=0;
		public static String message;
		/**
		 * Frames for the bottom bar icons, one per 10-pixel cell; null leaves the bar empty.
		 */
		public static int[] barActions=null;
		public static int barCursor=0;
		public static int lineCount;

		public static boolean helpShown=false;
		public static boolean needsRedraw=false;

		public static byte selectedRacer=-1;
		/**
		 * A 1 lists the racer in availableRacers; entries 3 to 5 also choose the second lock frame
		 * drawn for positions 0 to 2.
		 */
		public static byte[] racerUnlocked={1,1,1,0,0,0};
		public static byte[] k_4={0,0,0,0,0,0};
		public static Font font;

	
	
		/**
		 * Builds a track of size tiles on a size/2 by size/2 grid, starting at the centre, and
		 * rebuilds until no step failed and a finish tile was counted. Example: size 40 gives a 20
		 * by 20 grid with the cursor at (10,10). Each attempt makes a new buildTiles, which is what
		 * is returned.
		 */
		public static byte[] buildRandomTrack(int size){
			int y;
			try
			{
				boolean fail=false;
				int finishCount=0;
				do
				{
					fail=false;
					finishCount=0;
					buildTiles=new byte[size];
					buildGrid=new byte[size/2][size/2][2];
					gridX=size/4;
					gridY=size/4;
					for(int i=0;i<buildTiles.length;i++){
						buildTiles[i]=-1;
					}
					for(int i=0;i<buildGrid.length;i++){
						for(int j=0;j<buildGrid[i].length;j++){
							buildGrid[j][i][0]=-1;
							buildGrid[j][i][1]=-1;
						}
					}
					// The first tile is one of 16 to 19, which placeNextTile and placeTile treat as
					// headings like 0 to 3.
					buildTiles[0]=(byte)random(16,19);
					buildGrid[gridX][gridY][0]=buildTiles[0];
					buildGrid[gridX][gridY][1]=0;
					buildIndex=1;
					// Fills indices up to buildTiles.length-2; a crossing can fill one more,
					// because it lays two tiles and moves buildIndex along.
					while(buildIndex<buildTiles.length-1){
						y=-1;
						int x=0;
						// Retry a failed placement a limited number of times
						while(y<0){
							// A grid read off the edge throws, and the catch turns that into a
							// failed placement.
							try{
							y=placeNextTile(buildIndex,false);
							// A call that returns -1 has changed nothing, so the same index is
							// retried with a fresh random turn.
							if(++x<=100) continue;
							fail=true;
							}catch(Exception e){y=-1;}
							break;
						}
						if(y<0){
							fail=true;
							break;
						}
						buildIndex++;
					}
					// Try to place a finish panel, unless a crossing already took the last index
					if(buildIndex<buildTiles.length) placeNextTile(buildTiles.length-1,true);
					// Tiles 20 to 23 come only from the finish placement; if it was skipped or
					// buildTiles[buildTiles.length-2] was still -1, none is counted here.
					for(int i=0;i<buildTiles.length;i++)
					{
						if(buildTiles[i]==20 || buildTiles[i]==21 || buildTiles[i]==22 || buildTiles[i]==23) finishCount++;
					}
					System.gc();
				}
				while(fail||finishCount<1);
			}
			catch(Exception e)
			{
			}
			return buildTiles;
		}
		
		/**
		 * Places the tile at index x from the heading of the tile before it and returns its id, or
		 * returns -1 with nothing changed when the cell the new tile leads into is taken. The cell
		 * the new tile occupies is not checked here, because it was the cell checked when the
		 * previous tile was placed. With test set, it places the finish tile for that heading
		 * without any check.
		 */
		private static int placeNextTile(int x,boolean test) throws Exception{
			int r=-1;
			if(!(x>=1&&x<=buildTiles.length)) throw new Exception("Position "+x+" invalid");
			// Range of the random turn: 0 and 2 turn aside, 1 goes straight on
			int a=0;
			int b=2;
			switch (buildTiles[x-1])
			{
				// Tiles are grouped by the way they leave; this group heads toward lower gridY,
				// like tile 0.
				case 4:
				case 8:
				case 12:
					// Only straight on after these tiles
					a=1;
					b=1;
				// Example: random(0,2) giving 2 places tile 11 only if (gridX+1, gridY-1) is empty,
				// because placeTile first steps to (gridX, gridY-1) and tile 11 then heads to
				// higher gridX.
				case 0:
				case 16:
					if(test)
					{
						r=placeTile(20,x);
						break;
					}
					switch(random(a,b))
					{
						case 0:
							r=buildGrid[gridX-1][gridY-1][0]<0?placeTile(7,x):r;
							break;
						case 1:
							// Cross a track that lies two cells ahead
							if(buildGrid[gridX][gridY-2][0]==2)
							{
								if(buildGrid[gridX][gridY-3][0]<0){
									buildTiles[buildGrid[gridX][gridY-2][1]]=15;
									placeTile(0,x);
									x++;
									r=placeTile(12,x);
									buildIndex=x;
								}
							}
							else if(buildGrid[gridX][gridY-2][0]==3)
							{
								if(buildGrid[gridX][gridY-3][0]<0){
									buildTiles[buildGrid[gridX][gridY-2][1]]=13;
									placeTile(0,x);
									x++;
									r=placeTile(12,x);
									buildIndex=x;
								}
							}
							else
							{
								r=buildGrid[gridX][gridY-2][0]<0?placeTile(0,x):r;
							}
							break;
						case 2:
							r=buildGrid[gridX+1][gridY-1][0]<0?placeTile(11,x):r;
							break;
					}
					break;
				// Same pattern, mirrored, for tiles heading toward higher gridY.
				case 6:
				case 10:
				case 14:
					a=1;
					b=1;
				case 1:
				case 17:
					if(test)
					{
						r=placeTile(21,x);
						break;
					}
					switch(random(a,b))
					{
						case 0:
							r=buildGrid[gridX-1][gridY+1][0]<0?placeTile(5,x):r;
							break;
						case 1:
							// Cross a track that lies two cells ahead
							if(buildGrid[gridX][gridY+2][0]==2)
							{
								if(buildGrid[gridX][gridY+3][0]<0){
									buildTiles[buildGrid[gridX][gridY+2][1]]=15;
									placeTile(1,x);
									x++;
									r=placeTile(14,x);
									buildIndex=x;
								}
							}
							else if(buildGrid[gridX][gridY+2][0]==3)
							{
								if(buildGrid[gridX][gridY+3][0]<0){
									buildTiles[buildGrid[gridX][gridY+2][1]]=13;
									placeTile(1,x);
									x++;
									r=placeTile(14,x);
									buildIndex=x;
								}
							}
							else
							{
								r=buildGrid[gridX][gridY+2][0]<0?placeTile(1,x):r;
							}
							break;
						case 2:
							r=buildGrid[gridX+1][gridY+1][0]<0?placeTile(9,x):r;
							break;
					}
					break;
				// Same pattern for tiles heading toward lower gridX.
				case 5:
				case 7:
				case 15:
					a=1;
					b=1;
				case 2:
				case 18:
					if(test)
					{
						r=placeTile(22,x);
						break;
					}
					switch(random(a,b))
					{
						case 0:
							r=buildGrid[gridX-1][gridY-1][0]<0?placeTile(8,x):r;
							break;
						case 1:
							// Cross a track that lies two cells ahead
							if(buildGrid[gridX-2][gridY][0]==0)
							{
								if(buildGrid[gridX-3][gridY][0]<0)
								{
									buildTiles[buildGrid[gridX-2][gridY][1]]=12;
									placeTile(2,x);
									x++;
									r=placeTile(15,x);
									buildIndex=x;
								}
							}
							else if(buildGrid[gridX-2][gridY][0]==1)
							{
								if(buildGrid[gridX-3][gridY][0]<0)
								{
									buildTiles[buildGrid[gridX-2][gridY][1]]=14;
									placeTile(2,x);
									x++;
									r=placeTile(15,x);
									buildIndex=x;
								}
							}
							else
							{
								r=buildGrid[gridX-2][gridY][0]<0?placeTile(2,x):r;
							}
							break;
						case 2:
							r=buildGrid[gridX-1][gridY+1][0]<0?placeTile(10,x):r;
							break;
					}
					break;
				// Same pattern for tiles heading toward higher gridX.
				case 9:
				case 11:
				case 13:
					a=1;
					b=1;
				case 3:
				case 19:
					if(test)
					{
						r=placeTile(23,x);
						break;
					}
					switch(random(a,b))
					{
						case 0:
							r=buildGrid[gridX+1][gridY-1][0]<0?placeTile(4,x):r;
							break;
						case 1:
							// Cross a track that lies two cells ahead
							if(buildGrid[gridX+2][gridY][0]==0)
							{
								if(buildGrid[gridX+3][gridY][0]<0)
								{
									buildTiles[buildGrid[gridX+2][gridY][1]]=12;
									placeTile(3,x);
									x++;
									r=placeTile(13,x);
									buildIndex=x;
								}
							}
							else if(buildGrid[gridX+2][gridY][0]==1)
							{
								if(buildGrid[gridX+3][gridY][0]<0)
								{
									buildTiles[buildGrid[gridX+2][gridY][1]]=14;
									placeTile(3,x);
									x++;
									r=placeTile(13,x);
									buildIndex=x;
								}
							}
							else
							{
								r=buildGrid[gridX+2][gridY][0]<0?placeTile(3,x):r;
							}
							break;
						case 2:
							r=buildGrid[gridX+1][gridY+1][0]<0?placeTile(6,x):r;
							break;
					}
					break;
				
			}
			return r;
		}

		/**
		 * Steps the cursor one cell along the heading of buildTiles[x-1], then writes tile to
		 * buildTiles[x] and writes tile and x to that grid cell. Because the step uses the previous
		 * tile, the new tile always lands on the cell the previous tile led into.
		 */
		private static int placeTile(int tile, int x){
			// Move the grid cursor in the direction of the previous tile
			switch (buildTiles[x-1]){
				case 0:
				case 4:
				case 8:
				case 12:
				case 16:
				case 20:
					gridY--;
					break;
				case 1:
				case 6:
				case 10:
				case 14:
				case 17:
				case 21:
					gridY++;
					break;
				case 2:
				case 5:
				case 7:
				case 15:
				case 18:
				case 22:
					gridX--;
					break;
				case 3:
				case 9:
				case 11:
				case 13:
				case 19:
				case 23:
					gridX++;
					break;
					
			}
			buildTiles[x]=(byte)tile;
			buildGrid[gridX][gridY][0]=(byte)tile;
			buildGrid[gridX][gridY][1]=(byte)x;
			return tile;
		}

		/**
		 * Returns a random int from a to b inclusive, with the bounds in either order. Example:
		 * random(16,19) gives d=4, so the result is 16 plus 0 to 3.
		 */
		public static int random(int a, int b){
			if (b < a){
				int c = a;
				a = b;
				b = c;
			}
			int d = Math.abs(b-a+1);
			if (d == 0)
				return 0;
			return a + Math.abs(randomGenerator.nextInt())%(d);
		}

		/**
		 * Sorts ra ascending in place and applies every swap to raa as well, so a parallel array
		 * follows its keys; raa may be null. ra must not be empty, because the first pivot is read
		 * before any range check.
		 */
		public static void sort(int[] ra, int[] raa){
			sortKeys = ra;
	 
			quickSort(0,sortKeys.length-1,raa);
		}
		
		/**
		 * Hoare-style partition of sortKeys from p to r inclusive around the middle value, then
		 * recursion on both sides; equal keys are swapped too, so their original order is not
		 * kept.
		 */
		private static void quickSort(int p, int r,int[] br){
			int pp = p, rr = r;
			int piv= sortKeys[(p + r)/2];
			while (pp <= rr) {
			  while (sortKeys[pp] < piv) pp++;
			  while (sortKeys[rr] > piv) rr--;
			  if (pp <= rr) {
				swap(pp, rr,br);
				pp++; rr--;
			  }
			}
			if (p < rr) quickSort(p, rr,br);
			if (pp < r) quickSort(pp, r,br);
		  }
		
		public static void swap(int i, int j,int[] b){
			int c = sortKeys[i];
			sortKeys[i] = sortKeys[j];
			sortKeys[j] = c;
			if(b!=null)
			{
				c=b[i];
				b[i]=b[j];
				b[j]=c;
			}
		}

		/**
		 * With a single entry, racerCursor is 0 and the first test wins, so racerArrows is 1.
		 */
		private static void setupRacerSelect(){
			selectedRacer = 0;
			resetTitleScroll(108);
			listAvailableRacers();
			// Arrow state: 1 = only the lower arrow, 0 = only the upper arrow, 2 = both
			if (racerCursor == 0){
				racerArrows = 1;
			}
			else if (racerCursor == availableRacers.length-1){
				racerArrows = 0;
			}
			else {
				racerArrows = 2;
			}
		}

		/**
		 * Example: racerUnlocked of {1,1,1,0,0,0} gives racerCount=3 and availableRacers of
		 * {0,1,2}.
		 */
		private static void listAvailableRacers(){
			racerCount=0;
			int c=0;
			for(int i=0;i<racerUnlocked.length;i++)
			{
				if(racerUnlocked[i]==1) racerCount++;
			}
			availableRacers=new byte[racerCount];
			for(int i=0;i<racerUnlocked.length;i++)
			{
				if(racerUnlocked[i]==1)
				{
					availableRacers[c]=(byte)i;
					c++;
				}
			}
		}
		
		/**
		 * Steps racerCursor by dir, clamps it to 0..racerCount-1 and sets racerArrows;
		 * soundManager.b(7) is called only when the step really moves. Example: racerCount=3,
		 * racerCursor=1, dir=1 gives racerCursor=2 and racerArrows=0. Any other dir only copies
		 * racerCursor to selectedRacer.
		 */
		public static void moveRacerCursor(int dir){
			int a = racerCursor;
			if(dir==1)
			{
				if(a<=racerCount-2) soundManager.b(7);
				a++;
				if(a>racerCount-2)
				{
					racerArrows=0;
					racerCursor=racerCount-1;
				}
				else
				{
					racerCursor=a;
					racerArrows=2;
				}
					
			}
			if(dir==-1)
			{
				if(a>=1) soundManager.b(7);
				a--;
				if(a<1)
				{
					racerArrows=1;
					racerCursor=0;
				}
				else
				{
					racerCursor=a;
					racerArrows=2;
				}
					
			}
			selectedRacer = (byte)racerCursor;
		}

		/**
		 * Covers the header band with 4-pixel tiles of slot 34, 33 across for 132 pixels. Example:
		 * font height 12 gives r=6, so rows are drawn at y 12, 8, 4, 0 and -4.
		 */
		private static void drawHeaderBand(Graphics g){
			spriteFrame[34]=0;
			int r=((font.getHeight()+4)/4)+2;
			for(int y=1;y<r;y++)
			{
				for(int x=0;x<33;x++)
				{
					spriteX[34]=(short)(x*4);
					spriteY[34]=(short)(font.getHeight()+4-(y*4));
					drawSprite(g,34);
				}
			}
		}

		/**
		 * Draws the header: the tiled band, then a box in colour around text disID, centred on the
		 * 128-pixel width, padded by an eighth of the free space on each side. Example: text 64
		 * wide gives x=32, padding 8 and a box from 24 to 104.
		 */
		public static void drawHeader(Graphics g, int disID, int colour){
			byte a=0;
			String h=getText(disID);
			int w=textWidth(h,font);
			int x=(128-w)/2+a;
			drawHeaderBand(g);
			int p=((128-w)/8);
			g.setColor(colour);
			g.fillRect(x-p,0,w+(p*2),font.getHeight()+4);
			// Ids outside 0 to 186 draw text 187 at y 63 instead.
			if(disID>-1&&disID<187)
				drawScrollingText(g,h,titleX1,titleX2,2,0,false);
			else g.drawString(getText(187),(128-w)/2,63,Graphics.TOP | Graphics.LEFT);
		}	
		
		/**
		 * Outlines one 10-pixel cell of the bottom bar: cell 0 while helpShown is set, cell
		 * barCursor otherwise.
		 */
		private static void drawBarCursor(Graphics g){
			int adjust=0;
			g.setColor(0x00ffc600);
			int posX;
			if(helpShown) posX=0;
			else posX=barCursor;
			g.drawRect(adjust+(10*posX),116,10,10);
		}
		
		private static void drawBar(Graphics g){
			g.setColor(0x00000000);
			g.drawLine(0,115,128,115);
			int adjust=0;
			g.setColor(0x00171f0e);
			g.fillRect(adjust,116,128,11);
			if(barActions!=null)
			{
				for(int i=0;i<barActions.length;i++)
				{
					spriteFrame[36]=(byte)barActions[i];
					spriteX[36]=(short)(adjust+(10*i));
					spriteY[36]=117;
					drawSprite(g,36);
				}
			}
			drawBarCursor(g);
			
		}

		/**
		 * Draws frame 0 in spriteID1 and racer frame racerInfo[position][2] in spriteID2 at one
		 * point. In mode 3 it adds a lock 26 pixels above, from k_4, and for positions 0 to 2 a
		 * second lock 6 pixels further right, from racerUnlocked[position+3]; position 2 gets that
		 * lock only when k_4[2] is not 0.
		 */
		private static void drawRacer(Graphics g, int spriteID1, int spriteID2, int position, int posX, int posY){
			short id2=racerInfo[position][2];
			spriteFrame[spriteID1]=0;
			spriteX[spriteID1]=(short)(posX+0);
			spriteY[spriteID1]=(short)(posY+0);
			drawSprite(g,spriteID1);
			spriteFrame[spriteID2]=(byte)id2;
			spriteX[spriteID2]=(short)(posX+0+0);
			spriteY[spriteID2]=(short)(posY+0+0);
			drawSprite(g,spriteID2);
			if(subState==3)
			{
				spriteFrame[59]=(byte)(k_4[position]==1?0:1); // Lock
				spriteX[59]=(short)(posX+0+0+5);
				spriteY[59]=(short)(posY+0+0-9-17);
				drawSprite(g,59);
				switch(position)
				{
					case 0:
					case 1:
					case 2:
						if(position==2)
						{
							if(k_4[position]==0) break;
						}
						spriteFrame[59]=(byte)(racerUnlocked[position+3]==1?0:1);
						spriteX[59]=(short)(posX+0+0+5+6);
						spriteY[59]=(short)(posY+0+0-9-17);
						drawSprite(g,59);
						break;
				}
			}
	
		}

		/**
		 * Draws triangle arrows over a black outline one pixel wider on each side: dir 0 points up
		 * from posY1, 1 points down from posY2, 2 draws both. Each row loses a pixel at both ends,
		 * so length 11 and height 6 give rows 11, 9, 7, 5, 3 and 1 wide.
		 */
		private static void drawArrows(Graphics g, int dir, int posX, int posY1, int posY2, int length, int height){
			if(dir==-1) return;
			g.setColor(0x00ffc700);
			if(dir==0||dir==2)
			{
				g.setColor(0x00000000);
				for(int h=0;h<height+2;h++){
					g.drawLine(posX-2+(h),posY1+1-(h),posX+length+1-(h),posY1+1-(h));
				}
				g.setColor(0x00ffc700);
				for(int h=0;h<height;h++){
					g.drawLine(posX+(h),posY1-(h),posX+length-1-(h),posY1-(h));
				}
			}
			if(dir==1||dir==2)
			{
				g.setColor(0x00000000);
				for(int h=0;h<height+2;h++){
					g.drawLine(posX-2+(h),posY2-1+(h),posX+length+1-(h),posY2-1+(h));
				}
				g.setColor(0x00ffc700);
				for(int h=0;h<height;h++){
					g.drawLine(posX+(h),posY2+(h),posX+length-1-(h),posY2+(h));
				}
			}
		}	

		/**
		 * Returns the widest of texts 119, 148 and 10 in the font.
		 */
		public static int widestLabel(){
			int m1=textWidth(getText(119),font);
			int m2=textWidth(getText(148),font);
			int m3=textWidth(getText(10),font);
			int m4=m1>m2?m1:m2;
			m4=m4>m3?m4:m3;
			return m4;
		}

		/**
		 * Draws a racer's name, centred in the 94 pixels from x 44, and three stat rows, each with
		 * an icon from slot 46 and a bar from racerData. Example: font height 12 gives s=19,
		 * menucentreY=32 and rows at y 51, 70 and 89.
		 */
		public static void drawRacerStats(Graphics g, int id, int position){
			int h=10>font.getHeight()?10:font.getHeight();
			int a=(10>font.getHeight())?(10-font.getHeight())/2:0;
			int p=7;
			int s=7>font.getHeight()?14:7+font.getHeight();
			int skip=h+p;
			int menucentreY=(127+(font.getHeight()+4)-10-3*s-skip+7)/2;
			String label=getText(racerInfo[id][0]);
			int adjust=44+(94-textWidth(label,font))/2;
			g.setColor(255,255,255);
			g.drawString(label,adjust+0,menucentreY+a+0,Graphics.TOP | Graphics.LEFT);
			int rowY=menucentreY+(skip+0);
			for(int i=0;i<3;i++)
			{
				spriteFrame[46]=(byte)i;
				spriteX[46]=44;
				spriteY[46]=(short)(rowY+(s*i));
				drawSprite(g,46);
			}
			int rule=75;
			drawStatBar(g,racerData[id][0],52,rowY-2,rule);
			drawStatBar(g,racerData[id][1],52,rowY-2+s,rule);
			drawStatBar(g,racerData[id][2],52,rowY-2+(s*2),rule);
		}

		/**
		 * Fill is width/3 per point, or width minus 2 at 3 so the bar reaches the inner edge.
		 * Example: width 75 and value 1 give a green strip 23 wide; value 0 gives a negative
		 * width, which draws nothing.
		 */
		public static void drawStatBar(Graphics g, int value, int posX, int posY, int width){
			int border=2;
			int maxWidth=width;
			int fill;
			if(value==3) fill=maxWidth-border;
			else fill=(maxWidth/3)*value;
			g.setColor(0x00e57930);
			g.fillRect(posX,posY,maxWidth,11);
			g.setColor(0x00000000);
			g.fillRect(posX+1,posY+1,maxWidth-2,9);
			g.setColor(0x0056ff00);
			g.fillRect(posX+border,posY+border,fill-border,7);
		}

		/**
		 * In mode 3, selected is a position in availableRacers that is mapped to a racer; in mode 6
		 * it is the racer itself; other modes show racer 0.
		 */
		public static void drawRacerSelect(Graphics g, int heading, int colour, int backgroundColor, int selected){
			int item=0;
			if(subState==3) item=availableRacers[selected];
			else if(subState==6) item=selected;
			if(c_6)
			{
				if(drawn) return;
			}
			drawHeader(g,heading,colour);
			g.setColor(backgroundColor);
			g.fillRect(0,font.getHeight()+4,128,127);
			int a1=0;
			// Top of the 40-pixel sprite area below the header; font height 12 gives 46, with the
			// arrows placed 5 pixels above it and 5 pixels below its end.
			int a=(127+(font.getHeight()+4)-40-10)/2+a1;
			int m=0;
			drawRacer(g,38,35,item,m,a);
			drawRacerStats(g,item,labelWidth);
			if(subState==3) drawArrows(g,racerArrows,14,a-5,a+40+5,11,6);
			drawBar(g);
			if (helpShown){
				needsRedraw = true;
				drawTextList(g, false);
			}
		}
		
	

		/**
		 * Example: listItems[index] of 21 picks row 1, so message joins texts 161 and 167.
		 */
		private static void setItemMessage(int index)
		{
			message=getText(itemTexts[listItems[index]%20][0])+": "+getText(itemTexts[listItems[index]%20][1]);
		}
	
		
	}
