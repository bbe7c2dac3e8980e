/*
 * Resolves a racer's collisions with the walls of its current track tile and changes the racer's
 * state to match. applyCellRules turns the position in RaceState (intF, intG) into an offset from
 * the tile's top-left corner, which is cellOffsets[byteHa] plus offsetX2 and offsetY. That offset
 * picks one of 16 cells of 32 pixels each in a 128-pixel square. Two passes follow: a diagonal
 * pass keyed by the cell index and gated by tileTypes or cellRules, then a straight-wall pass
 * keyed by the cellRules value of that cell. Both passes read relX, relY and cellIndex2, which are
 * computed once at the start, so the second pass does not see moves made by the first. A hit can
 * change the direction code byteI, reset fields through updateStateTimer and clearStateEffects,
 * rotate the racer, and shift the left/maxX and minY/bottom pairs.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * The tile tables and bounds pairs are instance state, and so are the scratch values relX, relY,
 * cellX, cellY and cellIndex2, which every call overwrites whichever RaceState is passed in.
 */
public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener
{
	/**
	 * Added to the x entry of cellOffsets for the current tile to get the tile's left edge in the
	 * same coordinates as state.intF.
	 */
	int offsetX2;
	/**
	 * Added to the y entry of cellOffsets for the current tile to get the tile's top edge in the
	 * same coordinates as state.intG.
	 */
	int offsetY;
	/**
	 * Indexed by state.byteHa; entry [0] is the tile's x offset and [1] its y offset, before
	 * offsetX2 and offsetY are added.
	 */
	int [][] cellOffsets;
	/**
	 * One row per state.byteB, one byte per cell index 0..15. The code acts on 1 or 3 in any cell
	 * for straight walls, and on 4 at cell 1 or 11, or 2 at cell 2 or 8, for the diagonal walls
	 * spanning the three cells next to a corner.
	 */
	byte [][] cellRules;
	/**
	 * Indexed by state.byteHa like cellOffsets. Values 4/5, 8/9, 6/7 and 10/11 enable the corner
	 * diagonals in cells 0, 3, 12 and 15, and some values pick the turn taken when flagQ is set.
	 * Its last index is the one tile on which the bounds pairs are never shifted.
	 */
	public byte[] tileTypes;
	/**
	 * Scratch offsets of the racer from the tile's top-left corner, set at the start of
	 * applyCellRules and not refreshed when the racer is moved during the call.
	 */
	public int relX;
	public int relY;
	/**
	 * Scratch cell column and row, each 0..3 for offsets 0..127; an offset of 40 gives 1.
	 */
	public byte cellX;
	public byte cellY;
	/**
	 * Scratch row-major cell index; relX 70 and relY 40 give column 2, row 1, index 6.
	 */
	public byte cellIndex2;
	/**
	 * Every change adds or subtracts 44 from left and maxX together, so maxX - left stays 88,
	 * starting from 44 and 132.
	 */
	int left = 44;
	int maxX = 132;
	/**
	 * Always shifted by 52 together, so bottom - minY stays 104, starting from 104 and 208.
	 */
	int minY = 104;
	int bottom = 208;
	
	/**
	 * state.byteHa must be a valid index into cellOffsets and tileTypes, and state.byteB into
	 * cellRules, or an ArrayIndexOutOfBoundsException is thrown. The method mutates state in place
	 * and returns nothing. Its results are the new intF/intG, the direction code byteI, and the
	 * fields cleared by a hit.
	 */
	public void applyCellRules(RaceState state)
	{

    //calculate position relative to the tile's top left corner
		relX = state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2);
		// Example: if the tile corner after adding offsetX2 and offsetY is (100, 50) and the racer
		// is at (150, 70), then relX is 50 and relY is 20.
		relY = state.intG - (cellOffsets[state.byteHa][1] + this.offsetY);

		// Integer division truncates toward zero, so offsets 0..31 give 0, 32..63 give 1 and
		// 96..127 give 3. An offset of 128 or more gives 4 or higher, which the next checks
		// handle.
		cellX = (byte)(relX/32);
		cellY = (byte)(relY/32);

    //cells outside the 4x4 grid wrap to 0
		if(cellX > 3)
		{	cellX = 0;}
		// As with cellX, a y offset of 130 gives row 4, which becomes row 0, so the top-row rules
		// are applied to it.
		if(cellY > 3)
		{	cellY = 0;}
    //the final 4x4 array slot position index
		cellIndex2 = (byte)(cellY*4 + cellX);

    //corner and diagonal cells: push the racer back across the edge and turn it
		  switch(cellIndex2)
		  {
			  // Top-left corner cell. Its diagonal wall exists only on tile types 4 or 5 and
			  // covers the triangle where relX + relY is at most 31, since the integer average
			  // must stay below 16.
			  case 0:
			  {

				  if(
					  (
						  ((relX + relY)/2) < 16 
						  && 
						  (
							  tileTypes[state.byteHa] == 4 ||
							  tileTypes[state.byteHa] == 5)))
				  {
					  // For byteI 7 the direction is kept. Only the running fields are reset and
					  // the racer is slid back along the diagonal.
					  if(state.byteI == 7)
					  {
						  // updateStateTimer is skipped when byteFa is 2 or 12, so intGa keeps its
						  // value in those cases. clearStateEffects runs every time, after intCa
						  // is zeroed.
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  // This group is the full reset used by every hit that keeps the
						  // direction; note that intM goes to 12, not 0, and byteR goes to -1.
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
						  
						  // Each step adds 1 to both coordinates, which raises the average offset
						  // by exactly 1, and the loop stops once the average exceeds 16. Example:
						  // relX 10 and relY 12 average 11, so six steps run and the racer ends at
						  // 16, 18 (average 17). The condition recomputes the offset from intF and
						  // intG because the relX and relY fields are now stale.
						  do
						  {
							  ++state.intF;
							  ++state.intG;
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 16);
						  
					  }
					  else if(state.byteI == 0)
					  {
						  // The intK/byteW update applies only when flagJa and flagQ are both
						  // false, and either intGa and intCa are both 0 or byteBa and byteFa
						  // avoid every listed value.
						  if(state.flagJa == false && 
						  (
						  (state.intGa == 0 && state.intCa == 0) || 
						  (state.byteBa != 5 && state.byteFa != 4 
						  && state.byteBa != 0 && state.byteBa != 3 
						  && state.byteBa != 2 
						  && state.byteFa != 1 && state.byteFa != 5)) 
						  && state.flagQ == false)
						  {
							  // intK is set to 75 and byteW is decremented. If byteW reaches 0 or
							  // less, both are zeroed. So byteW 1 ends at 0 with intK 0, while
							  // byteW 3 ends at 2 with intK 75.
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  // Direction 0 turns to 1 whether or not the intK/byteW update ran.
						  state.byteI = 1;
						  
						  // Same slide-out as for direction 7; it stops once the average offset
						  // passes 16.
						  do
						  {
							  ++state.intF;
							  ++state.intG;
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 16);
						  
						  // The horizontal pair moves by -44 (44/132 becomes 0/88), but only when
						  // flagA is set and byteHa is not the last tile index.
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  left -= 44;
							  maxX -= 44;
						  }
					  }
					  else if(state.byteI == 6)
					  {
						  // Same intK/byteW test as for direction 0.
						  if(
                (state.flagJa == false && 
							  (
                (state.intGa == 0 && state.intCa == 0) || 
                (state.byteBa != 5 && state.byteFa != 4 
                && state.byteBa != 0 && state.byteBa != 3 
                && state.byteBa != 2 
                && state.byteFa != 1 && state.byteFa != 5))) 
                && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  // Direction 6 turns to 5.
						  state.byteI = 5;
						  
						  do
						  {
							  ++state.intF;
							  ++state.intG;
							  
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 16);
						  
						
              // Under the same flagA and last-tile condition, the vertical pair moves by -52
              // (104/208 becomes 52/156).
              if(
                state.flagA == true && 
                state.byteHa != (tileTypes.length - 1))
						  {
							  minY -= 52;
							  bottom -= 52;
						  }
						  
					  }
				  }
			  
			  // Any other direction, or a position outside the triangle, leaves the racer
			  // unchanged in this pass.
			  break;
			  }
           
			  // Cell 5 is the inner end of the diagonal through cells 1 and 4. Its offsets average
			  // 32..63, so only positions averaging below 48 (relX + relY under 96) fall through
			  // to the shared wall code. The rest break out.
			  case 5:if((relX + relY)/2 >= 48){break;}
			  case 1:
			  case 4:
			  {
				  // This diagonal is enabled by the rule stored for cell 1 in row byteB, whichever
				  // of cells 1, 4 or 5 the racer is in.
				  if(cellRules[state.byteB][1] == 4)
				  {
					  // Same three responses as the corner (7 reset in place, 0 and 6 turned), but
					  // the slide-out goes to an average of 48.
					  if(state.byteI == 7)
					  {

						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
						  
						  // Example: relX 20 and relY 60 in cell 1 average 40, so nine steps bring
						  // the racer to 29, 69 (average 49).
						  do
						  {
							
							  ++state.intF;
							  ++state.intG;
							  
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 48);
						  
					  }
					  else if(state.byteI == 0)
					  {
						  // The same intK/byteW condition is evaluated separately in every branch,
						  // so a maintainer changing it must change every copy.
						  if(state.flagJa == false && 
						  (
						  (state.intGa == 0 && state.intCa == 0) || 
						  (state.byteBa != 5 && state.byteFa != 4 
						  && state.byteBa != 0 && state.byteBa != 3 
						  && state.byteBa != 2 
						  && state.byteFa != 1 && state.byteFa != 5)) 
						  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 1;
						  
						  do
						  {
							
							  ++state.intF;
							  ++state.intG;
							  
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 48);
						  
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  left -= 44;
							  maxX -= 44;
						  }
						
					  }
					  else if(state.byteI == 6)
					  {
						  if(state.flagJa == false && 
						  (
						  (state.intGa == 0 && state.intCa == 0) || 
						  (state.byteBa != 5 && state.byteFa != 4 
						  && state.byteBa != 0 && state.byteBa != 3 
						  && state.byteBa != 2 
						  && state.byteFa != 1 && state.byteFa != 5)) 
						  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 5;
						  
						  do
						  {
							  ++state.intF;
							  ++state.intG;
							  
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 48);
						  
						
              if(
                state.flagA == true && 
                state.byteHa != (tileTypes.length - 1))
						  {
							  minY -= 52;
							  bottom -= 52;
						  }
						  
					  }
           				 			
					  // flagQ is checked only after the direction handling, and that handling
					  // skips the intK/byteW update while flagQ is set. So byteI has already been
					  // turned without that update.
					  if(state.flagQ == true)
					  {
						  state.flagQ = false;
						
						
						  // Tile type 11 snaps y to the tile top + 48, the middle of row 1, and
						  // turns right. Every other type snaps x to the tile left + 48 and turns
						  // left. The form intG += target - intG simply assigns the target.
						  if(tileTypes[state.byteHa] == 11)
						  {
							  //move to the edge of the arrow bounds
							  state.intG += (this.offsetY + cellOffsets[state.byteHa][1] + 32 + 16) - state.intG;
						
							  rotateRight(state);
						  }
						  else
						  {
							  //move to the edge of the arrow bounds
							  state.intF += (this.offsetX2 + cellOffsets[state.byteHa][0] + 32 + 16) - state.intF;
						
							  rotateLeft(state);
						  }
						
						  // byteR and intS are both set to -1, and the full reset that follows
						  // sets byteR to -1 again.
						  state.byteR = -1;
						  state.intS = -1;
						   					
						  // Unlike the straight-wall flagQ handling further down, the diagonal
						  // flagQ path also applies the full reset.
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
					 					
					  }
					
					
				  }

			  
			  break;
			  }
			  // Mirror of case 5 for the top-right diagonal; 128 - relX flips x so the same
			  // average test applies. Cell 6 spans relX 64..95 and relY 32..63, giving averages
			  // 32..63, and only those below 48 fall through.
			  case 6:if((128 - relX + relY)/2 >= 48){break;}
			  case 2:
			  case 7:
			  {
				  // Enabled by the rule stored for cell 2 being 2.
				  if(cellRules[state.byteB][2] == 2)
				  {
					  // In this mirrored diagonal, direction 1 is reset in place, while 0 and 2
					  // turn to 7 and 3.
					  if(state.byteI == 1)
					  {
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
						  
						  // Slides down and to the left one pixel per axis per step, so the
						  // mirrored average rises by 1 each step until it passes 48. Example:
						  // relX 90 and relY 20 give (38 + 20)/2 = 29, so twenty steps end at relX
						  // 70, relY 40 with a mirrored average of 49.
						  do
						  {
							
							  --state.intF;
							  ++state.intG;
							  
							
						  }while(
						  (((128 - (state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2))) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 48);
						  
					  }
					  else if(state.byteI == 0)
					  {
						  if(state.flagJa == false && 
						  (
						  (state.intGa == 0 && state.intCa == 0) || 
						  (state.byteBa != 5 && state.byteFa != 4 
						  && state.byteBa != 0 && state.byteBa != 3 
						  && state.byteBa != 2 
						  && state.byteFa != 1 && state.byteFa != 5)) 
						  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 7;
						  
						  do
						  {
							  --state.intF;
							  ++state.intG;
							  
						  }while(
						  (((128 - (state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2))) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 48);
						  
						  // Turning 0 to 7 moves the horizontal pair the opposite way from the
						  // top-left diagonal: +44, so 44/132 becomes 88/176.
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  left += 44;
							  maxX += 44;
						  }
					  }
					  else if(state.byteI == 2)
					  {
						  if(state.flagJa == false && 
                (
                (state.intGa == 0 && state.intCa == 0) || 
                  (state.byteBa != 5 && state.byteFa != 4 
                  && state.byteBa != 0 && state.byteBa != 3 
                  && state.byteBa != 2 
                  && state.byteFa != 1 && state.byteFa != 5)) 
                  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 3;
						  
						  do
						  {
							
							  --state.intF;
							  ++state.intG;
							  
							
						  }while(
						  (((128 - (state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2))) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 48);
						  
						
              // The vertical pair drops by 52, as in the top-left diagonal.
              if(
                state.flagA == true && 
                state.byteHa != (
                tileTypes.length - 1))
						  {
							  minY -= 52;
							  bottom -= 52;
						  }
						  
					  }
           
					  if(state.flagQ == true)
					  {
						  state.flagQ = false;
						
						
						  // Tile type 7 snaps y to the tile top + 48 and turns left. Other types
						  // snap x to the tile left + 80, the middle of column 2, and turn right.
						  if(tileTypes[state.byteHa] == 7)
						  {
							  //move to the edge of the arrow bounds
							  state.intG += (this.offsetY + cellOffsets[state.byteHa][1] + 32 + 16) - state.intG;
						
							  rotateLeft(state);
						  }
						  else
						  {
							  //move to the edge of the arrow bounds
							  state.intF += (this.offsetX2 + cellOffsets[state.byteHa][0] + 64 + 16) - state.intF;
						
							  rotateRight(state);
						  }
						
						  state.byteR = -1;
						  state.intS = -1;
						   					
						  // Full reset as in the other diagonal flagQ paths, skipping
						  // updateStateTimer only for byteFa 2 or 12.
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
					 					
					  }					 	
				  }

			  
			  break;
			  }
			  // Top-right corner cell, the mirror of cell 0. The wall exists only on tile types 8
			  // or 9, where (128 - relX + relY)/2 is below 16. Example: relX 120 and relY 4 give
			  // (8 + 4)/2 = 6, which is a hit.
			  case 3:
			  {
				  if(
					  (
						  ((128 - relX + relY)/2) < 16 && 
						  (
							  tileTypes[state.byteHa] == 8 || 
							  tileTypes[state.byteHa] == 9)))
				  {
					  // Corner cells, unlike the long diagonals, have no flagQ handling.
					  if(state.byteI == 1)
					  {
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
						  
						  // Stops as soon as the mirrored average passes 16. From the example
						  // above, eleven steps reach relX 109, relY 15, with an average of 17.
						  do
						  {
							
							  --state.intF;
							  ++state.intG;
							  
							
						  }while(
						  (((128 - (state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2))) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 16);
						
					  }
					  else if(state.byteI == 0)
					  {
						  if(state.flagJa == false && 
						  (
						  (state.intGa == 0 && state.intCa == 0) || 
						  (state.byteBa != 5 && state.byteFa != 4 
						  && state.byteBa != 0 && state.byteBa != 3 
						  && state.byteBa != 2 
						  && state.byteFa != 1 && state.byteFa != 5)) 
						  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 7;
						  
						  do
						  {
							  --state.intF;
							  ++state.intG;
							  
						  }while(
						  (((128 - (state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2))) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 16);
						  
						  // Turning 0 to 7 in this corner moves the horizontal pair +44, matching
						  // the top-right diagonal.
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  left += 44;
							  maxX += 44;
						  }
						
					  }
					  else if(state.byteI == 2)
					  {
						  if(state.flagJa == false && 
                (
                (state.intGa == 0 && state.intCa == 0) || 
                  (state.byteBa != 5 && state.byteFa != 4 
                  && state.byteBa != 0 && state.byteBa != 3 
                  && state.byteBa != 2 
                  && state.byteFa != 1 && state.byteFa != 5)) 
                  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 3;
						  
						  do
						  {
							
							  --state.intF;
							  ++state.intG;
							  
							
						  }while(
						  (((128 - (state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2))) 
						  + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) <= 16);
						  
						
              if(
                state.flagA == true && 
                state.byteHa != (
                tileTypes.length - 1))
						  {
							  minY -= 52;
							  bottom -= 52;
						  }
						
					  }
				  }			
			  
			  break;
			  }
			  // Bottom-left diagonal through cells 8, 13 and 9; 128 - relY flips y. Cell 9 spans
			  // relX 32..63 and relY 64..95, so its flipped average is 32..63, and only values
			  // under 48 reach the wall code.
			  case 9:if((relX + 128 - relY)/2 >= 48){break;}
			  case 8:
			  case 13:
			  {
				  // Enabled by the rule stored for cell 8 being 2.
				  if(cellRules[state.byteB][8] == 2)
				  {
					  // Here direction 5 is reset in place, 4 turns to 3, and 6 turns to 7.
					  if(state.byteI == 5)
					  {
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
						  
						  // Moves right and up until the flipped average passes 48. Example: relX
						  // 10 and relY 100 give (10 + 28)/2 = 19, so thirty steps end at 40, 70
						  // with an average of 49.
						  do
						  {
							
							  ++state.intF;
							  --state.intG;
							 
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (128 - (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY))))/2) <= 48);
						  
					  }
			  		else if(state.byteI == 4)
					  {
						  if(state.flagJa == false && 
						  (
						  (state.intGa == 0 && state.intCa == 0) || 
						  (state.byteBa != 5 && state.byteFa != 4 
						  && state.byteBa != 0 && state.byteBa != 3 
						  && state.byteBa != 2 
						  && state.byteFa != 1 && state.byteFa != 5)) 
						  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 3;
						  
      				  do
						  {
							
							  ++state.intF;
							  --state.intG;
							  					
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (128 - (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY))))/2) <= 48);
						  
						 
              if(
                state.flagA == true && 
                state.byteHa != (tileTypes.length - 1))
						  {
							  // Turning 4 to 3 moves the horizontal pair by -44.
							  left -= 44;
							  maxX -= 44;
						  }
						  
					  }
					  else if(state.byteI == 6)
					  {
						  if(state.flagJa == false && 
						  (
						  (state.intGa == 0 && state.intCa == 0) || 
						  (state.byteBa != 5 && state.byteFa != 4 
						  && state.byteBa != 0 && state.byteBa != 3 
						  && state.byteBa != 2 
						  && state.byteFa != 1 && state.byteFa != 5)) 
						  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 7;
						  
					  
						  do
						  {
							
							  ++state.intF;
							  --state.intG;
							  					
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (128 - (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY))))/2) <= 48);
						  
						  // Turning 6 to 7 here raises the vertical pair by 52, the reverse of the
						  // top diagonals.
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  minY += 52;
							  bottom += 52;
						  }
						
					  }			
	  			 
					  if(state.flagQ == true)
					  {
						  state.flagQ = false;
						
						  // Tile type 9 snaps y to the tile top + 80 and turns left. Other types
						  // snap x to the tile left + 48 and turn right.
						  if(tileTypes[state.byteHa] == 9)
						  {
							  //move to the edge of the arrow bounds
							  state.intG += (this.offsetY + cellOffsets[state.byteHa][1] + 64 + 16) - state.intG;
						
							  rotateLeft(state);
						  }
						  else
						  {
							  //move to the edge of the arrow bounds
							  state.intF += (this.offsetX2 + cellOffsets[state.byteHa][0] + 32 + 16) - state.intF;
						
							  rotateRight(state);
							  
						  }
						
						  state.byteR = -1;
						  state.intS = -1;
						   					
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
					 					
					  }					
		
					
				  }			
			  
			  break;
			  }
			  // Bottom-right diagonal through cells 11, 14 and 10; the wall lies where the plain
			  // average is above 80. Cell 10 averages 64..95, so it breaks out when its average is
			  // 80 or less.
			  case 10:if((relX + relY)/2 <= 80){break;}		
			  case 11:
			  case 14:
			  {
				  // Enabled by the rule stored for cell 11 being 4.
				  if(cellRules[state.byteB][11] == 4)
				  {			
					  // Direction 3 is reset in place, 4 turns to 5, and 2 turns to 1.
					  if(state.byteI == 3)
					  {
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
						  
						  // Moves up and left while the average is still 80 or more, so it ends at
						  // 79. Example: relX 110 and relY 70 average 90, and eleven steps give
						  // 99, 59 with an average of 79.
						  do
						  {
							
							  --state.intF;
							  --state.intG;
							  
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) >= 80);
						  
					  }
			  		else if(state.byteI == 4)
					  {
						  if(state.flagJa == false && 
						  (
						  (state.intGa == 0 && state.intCa == 0) || 
						  (state.byteBa != 5 && state.byteFa != 4 
						  && state.byteBa != 0 && state.byteBa != 3 
						  && state.byteBa != 2 
						  && state.byteFa != 1 && state.byteFa != 5)) 
						  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
        			  state.byteI = 5;
						  
						  do
						  {
							
							  --state.intF;
							  --state.intG;
							  					
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) >= 80);
						  
						  // Turning 4 to 5 moves the horizontal pair +44.
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  left += 44;
							  maxX += 44;
						  }
						  
					  }
					  else if(state.byteI == 2)
					  {
						  if(state.flagJa == false && 
                (
                (state.intGa == 0 && state.intCa == 0) || 
                  (state.byteBa != 5 && state.byteFa != 4 
                  && state.byteBa != 0 && state.byteBa != 3 
                  && state.byteBa != 2 
                  && state.byteFa != 1 && state.byteFa != 5)) 
                  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 1;
						  
						  do
						  {
							
							  --state.intF;
							  --state.intG;
							
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) >= 80);
						  
						
              if(
                state.flagA == true && 
                state.byteHa != (
                tileTypes.length - 1))
						  {
							  // Turning 2 to 1 here moves the vertical pair +52.
							  minY += 52;
							  bottom += 52;
						  }
						  
					  }		

					  if(state.flagQ == true)
					  {
						  state.flagQ = false;
						
						  // Tile type 5 snaps y to the tile top + 80 and turns right. Other types
						  // snap x to the tile left + 80 and turn left.
						  if(tileTypes[state.byteHa] == 5)
						  {
							  //move to the edge of the arrow bounds
							  state.intG += (this.offsetY + cellOffsets[state.byteHa][1] + 64 + 16) - state.intG;
						
							  rotateRight(state);
						  }
						  else
						  {
							  //move to the edge of the arrow bounds
							  state.intF += (this.offsetX2 + cellOffsets[state.byteHa][0] + 64 + 16) - state.intF;
						
							  rotateLeft(state);
							  
						  }
						
						  state.byteR = -1;
						  state.intS = -1;
						   					
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
					 					
					  }				
				  }

			  
			  break;
			  }			
			  // Bottom-left corner cell, enabled on tile types 6 or 7, using the flipped-y average
			  // below 16. Example: relX 5 and relY 120 give (5 + 8)/2 = 6, which is a hit.
			  case 12:
			  {
				  if(
					  (
						  ((relX + 128 - relY)/2) < 16 && 
						  (
							  tileTypes[state.byteHa] == 6 || 
							  tileTypes[state.byteHa] == 7)))
				  {
					  if(state.byteI == 5)
					  {
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
						  
						  // Up-and-right slide that ends once the flipped average passes 16; the
						  // example above needs eleven steps, to 16, 109.
						  do
						  {
							
							  ++state.intF;
							  --state.intG;
							 
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (128 - (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY))))/2) <= 16);
						  
					  }
			  		else if(state.byteI == 4)
					  {
						  if(state.flagJa == false && 
                (
                (state.intGa == 0 && state.intCa == 0) || 
                  (state.byteBa != 5 && state.byteFa != 4 
                  && state.byteBa != 0 && state.byteBa != 3 
                  && state.byteBa != 2 
                  && state.byteFa != 1 && state.byteFa != 5)) 
                  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 3;
						  
						  do
						  {
							
							  ++state.intF;
							  --state.intG;
							  					
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (128 - (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY))))/2) <= 16);
						  
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  left -= 44;
							  maxX -= 44;
						  }
						  
					  }
					  else if(state.byteI == 6)
					  {
						  if(state.flagJa == false && 
						  (
						  (state.intGa == 0 && state.intCa == 0) || 
						  (state.byteBa != 5 && state.byteFa != 4 
						  && state.byteBa != 0 && state.byteBa != 3 
						  && state.byteBa != 2 
						  && state.byteFa != 1 && state.byteFa != 5)) 
						  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 7;
						  					
						  do
						  {
							
							  ++state.intF;
							  --state.intG;
							  					
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (128 - (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY))))/2) <= 16);
						  
						  // Turning 6 to 7 in this corner raises the vertical pair by 52 (104/208
						  // becomes 156/260).
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  minY += 52;
							  bottom += 52;
						  }
						
					  }
				  }			
			  
			  break;
			  }
			    			
			  // Bottom-right corner cell, enabled on tile types 10 or 11. The wall is where the
			  // plain average exceeds 112, which means relX + relY is 226 or more.
			  case 15:
			  {
				  if(
					  (
						  ((relX + relY)/2) > 112 && 
						  (
							  tileTypes[state.byteHa] == 10 || 
							  tileTypes[state.byteHa] == 11)))
				  {
					  if(state.byteI == 3)
					  {
						  if(state.byteFa != 2 && state.byteFa != 12)
						  {state.intGa = 0; this.updateStateTimer(state);}
						  state.intCa = 0; this.clearStateEffects(state);
						  
						  state.flagJa = false;
						  state.intK = 0;
						  state.byteW = 0;
						  state.intM = 12;
						  state.intH = 0;
						  state.byteR = -1;
						  
						  // Up-and-left slide while the average is 112 or more, ending at 111.
						  // Example: relX 120 and relY 110 average 115, and four steps give 116,
						  // 106 with an average of 111.
						  do
						  {
							
							  --state.intF;
							  --state.intG;
							  
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) >= 112);
						  
					  }
			  		else if(state.byteI == 4)
					  {
						  if(state.flagJa == false && 
                (
                (state.intGa == 0 && state.intCa == 0) || 
                  (state.byteBa != 5 && state.byteFa != 4 
                  && state.byteBa != 0 && state.byteBa != 3 
                  && state.byteBa != 2 
                  && state.byteFa != 1 && state.byteFa != 5)) 
                  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 5;
						  
						  do
						  {
							
							  --state.intF;
							  --state.intG;
							  					
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) >= 112);
						  
						  // Turning 4 to 5 moves the horizontal pair +44.
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  left += 44;
							  maxX += 44;
						  }
						  
					  }
					  else if(state.byteI == 2)
					  {
						  if(state.flagJa == false && 
                (
                (state.intGa == 0 && state.intCa == 0) || 
                  (state.byteBa != 5 && state.byteFa != 4 
                  && state.byteBa != 0 && state.byteBa != 3 
                  && state.byteBa != 2 
                  && state.byteFa != 1 && state.byteFa != 5)) 
                  && state.flagQ == false)
						  {
							  state.intK = 75;
							  --state.byteW;
							  if(state.byteW <= 0)
							  {
								  state.byteW = 0;
								  state.intK = 0;
							  }
						  }
						  
						  state.byteI = 1;
						  
						  do
						  {
							
							  --state.intF;
							  --state.intG;
							  					
						  }while(
						  (((state.intF - (cellOffsets[state.byteHa][0] + this.offsetX2)) + 
						  (state.intG - (cellOffsets[state.byteHa][1] + this.offsetY)))/2) >= 112);
						  
						  if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						  {
							  // Turning 2 to 1 moves the vertical pair +52.
							  minY += 52;
							  bottom += 52;
						  }
						
					  }
				  }			
			  
			  break;
			  }	
					
		  }
		
		//straight walls: 1 blocks vertical movement, 3 blocks horizontal movement
		switch(cellRules[state.byteB][cellIndex2])
		{
			// Value 1 is treated as the top edge when the racer is in row 0 (cells 0..3) and as
			// the bottom edge in any other row. This switch runs after the diagonal one with the
			// same, possibly stale, relX, relY and cellIndex2, so one cell can be handled by both
			// passes.
			case 1:
			{
				if(
					cellIndex2 >= 0 && 
					cellIndex2 <= 3)
				{
					// Direction 0 is reset in place; 1 and 7 turn to 2 and 6.
					if(state.byteI == 0)
					{
						if(state.byteFa != 2 && state.byteFa != 12)
						{state.intGa = 0; this.updateStateTimer(state);}
						state.intCa = 0; this.clearStateEffects(state);
					
						state.flagJa = false;
						state.intK = 0;
						state.byteW = 0;
						state.intM = 12;
						state.intH = 0;
						state.byteR = -1;
					
					}
					else if(state.byteI == 1)
					{
						if(state.flagJa == false && 
            (
              (state.intGa == 0 && state.intCa == 0) || 
              (state.byteBa != 5 && state.byteFa != 4 
              && state.byteBa != 0 && state.byteBa != 3 
              && state.byteBa != 2 
              && state.byteFa != 1 && state.byteFa != 5)) 
              && state.flagQ == false)
						{
							state.intK = 75;
							--state.byteW;
							if(state.byteW <= 0)
							{
								state.byteW = 0;
								state.intK = 0;
							}
						}
						
						state.byteI = 2;
						
						// Both turns against the top edge move the vertical pair by -52.
						if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						{
							minY -= 52;
							bottom -= 52;
						}
					
					}
					else if(state.byteI == 7)
					{
						if(state.flagJa == false && 
            (
              (state.intGa == 0 && state.intCa == 0) || 
              (state.byteBa != 5 && state.byteFa != 4 
              && state.byteBa != 0 && state.byteBa != 3 
              && state.byteBa != 2 
              && state.byteFa != 1 && state.byteFa != 5)) 
              && state.flagQ == false)
						{
							state.intK = 75;
							--state.byteW;
							if(state.byteW <= 0)
							{
								state.byteW = 0;
								state.intK = 0;
							}
						}
						
						state.byteI = 6;
						
						if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						{
							minY -= 52;
							bottom -= 52;
						}
					
					}
					
					// Puts relY at exactly 32, the top of row 1. Example: relY 20 adds 12 to intG.
					state.intG += 32 - relY;
					
					// With flagQ set, y is instead snapped to the tile top + 48. Tile type 11 gets
					// two right rotations, type 7 gets two left rotations, and other types get
					// none. The diagonal paths' full reset is not applied here.
					if(state.flagQ == true)
					{
						state.flagQ = false;
						
						//move to the edge of the arrow bounds
						state.intG += (this.offsetY + cellOffsets[state.byteHa][1] + 32 + 16) - state.intG;
						
						if(tileTypes[state.byteHa] == 11)
						{
							rotateRight(state);
							rotateRight(state);
							
						}
						else if(tileTypes[state.byteHa] == 7)
						{
							rotateLeft(state);
							rotateLeft(state);
							
						}
						
						state.byteR = -1;
						state.intS = -1;
					
					}
				
				}
				else
				{
					// Bottom-edge case: direction 4 is reset in place, 3 and 5 turn to 2 and 6,
					// and the vertical pair moves +52.
					if(state.byteI == 4)
					{
						if(state.byteFa != 2 && state.byteFa != 12)
						{state.intGa = 0; this.updateStateTimer(state);}
						state.intCa = 0; this.clearStateEffects(state);
					
						state.flagJa = false;
						state.intK = 0;
						state.byteW = 0;
						state.intM = 12;
						state.intH = 0;
						state.byteR = -1;
					
					}
					else if(state.byteI == 3)
					{
						if(state.flagJa == false && 
            (
              (state.intGa == 0 && state.intCa == 0) || 
              (state.byteBa != 5 && state.byteFa != 4 
              && state.byteBa != 0 && state.byteBa != 3 
              && state.byteBa != 2 
              && state.byteFa != 1 && state.byteFa != 5)) 
              && state.flagQ == false)
						{
							state.intK = 75;
							--state.byteW;
							if(state.byteW <= 0)
							{
								state.byteW = 0;
								state.intK = 0;
							}
						}
						
						state.byteI = 2;
						
						if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						{
							minY += 52;
							bottom += 52;
						}
					
					}
					else if(state.byteI == 5)
					{
						if(state.flagJa == false && 
						(
              (state.intGa == 0 && state.intCa == 0) || 
              (state.byteBa != 5 && state.byteFa != 4 
              && state.byteBa != 0 && state.byteBa != 3 
              && state.byteBa != 2 
              && state.byteFa != 1 && state.byteFa != 5)) 
              && state.flagQ == false)
						{
							state.intK = 75;
							--state.byteW;
							if(state.byteW <= 0)
							{
								state.byteW = 0;
								state.intK = 0;
							}
						}
						
						state.byteI = 6;
						
						if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						{
							minY += 52;
							bottom += 52;
						}
					
					}
					
					// Puts relY at exactly 95, the last pixel of row 2. Example: relY 100
					// subtracts 5 from intG.
					state.intG -= (relY - 96) + 1;
					
					// flagQ snaps y to the tile top + 80; type 5 turns right twice and type 9
					// turns left twice.
					if(state.flagQ == true)
					{
						state.flagQ = false;

            //move to the edge of the arrow bounds
            state.intG += (this.offsetY + cellOffsets[state.byteHa][1] + 64 + 16) - state.intG;
						
						if(tileTypes[state.byteHa] == 5)
						{
							rotateRight(state);
							rotateRight(state);
							
						}
						else if(tileTypes[state.byteHa] == 9)
						{
							rotateLeft(state);
							rotateLeft(state);
							
						}
						
						state.byteR = -1;
						state.intS = -1;
					
					}
				
				}
			
			break;		
			}
			// Value 3 is treated as a left edge when the racer is in column 0 (cells 0, 4, 8, 12)
			// and as a right edge otherwise.
			case 3:
			{
				if(
					cellIndex2 == 0 || 
					cellIndex2 == 4 ||
					cellIndex2 == 8 ||
					cellIndex2 == 12)
				{
					// Direction 6 is reset in place; 7 and 5 turn to 0 and 4, and the horizontal
					// pair moves by -44.
					if(state.byteI == 6)
					{
						if(state.byteFa != 2 && state.byteFa != 12)
						{state.intGa = 0; this.updateStateTimer(state);}
						state.intCa = 0; this.clearStateEffects(state);
					
						state.flagJa = false;
						state.intK = 0;
						state.byteW = 0;
						state.intM = 12;
						state.intH = 0;
						state.byteR = -1;						
					}
					else if(state.byteI == 7)
					{
						if(state.flagJa == false && 
						(
              (state.intGa == 0 && state.intCa == 0) || 
              (state.byteBa != 5 && state.byteFa != 4 
              && state.byteBa != 0 && state.byteBa != 3 
              && state.byteBa != 2 
              && state.byteFa != 1 && state.byteFa != 5)) 
              && state.flagQ == false)
						{
							state.intK = 75;
							--state.byteW;
							if(state.byteW <= 0)
							{
								state.byteW = 0;
								state.intK = 0;
							}
						}
						
						state.byteI = 0;
						
						if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						{
							left -= 44;
							maxX -= 44;
						}
					
					}
					else if(state.byteI == 5)
					{
						if(state.flagJa == false && 
						(
              (state.intGa == 0 && state.intCa == 0) || 
              (state.byteBa != 5 && state.byteFa != 4 
              && state.byteBa != 0 && state.byteBa != 3 
              && state.byteBa != 2 
              && state.byteFa != 1 && state.byteFa != 5)) 
              && state.flagQ == false)
						{
							state.intK = 75;
							--state.byteW;
							if(state.byteW <= 0)
							{
								state.byteW = 0;
								state.intK = 0;
							}
						}
						
						state.byteI = 4;
						
						if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						{
							left -= 44;
							maxX -= 44;
						}
					
					}
					
					// Puts relX at exactly 32. Example: relX 25 adds 7 to intF.
					state.intF += 32 - relX;
										
					// flagQ snaps x to the tile left + 48; type 8 turns right twice and type 10
					// turns left twice.
					if(state.flagQ == true)
					{
						state.flagQ = false;
						
						//move to the edge of the arrow bounds
						state.intF += (this.offsetX2 + cellOffsets[state.byteHa][0] + 32 + 16) - state.intF;
						
						if(tileTypes[state.byteHa] == 8)
						{
							rotateRight(state);
							rotateRight(state);
							
						}
						
						else if(tileTypes[state.byteHa] == 10)
						{
							rotateLeft(state);
							rotateLeft(state);
							
						}
						
						state.byteR = -1;
						state.intS = -1;
					
					}
					
				}
				else
				{
					// Right-edge case: direction 2 is reset in place, 1 and 3 turn to 0 and 4, and
					// the horizontal pair moves +44.
					if(state.byteI == 2)
					{
						if(state.byteFa != 2 && state.byteFa != 12)
						{state.intGa = 0; this.updateStateTimer(state);}
						state.intCa = 0; this.clearStateEffects(state);
					
						state.flagJa = false;
						state.intK = 0;
						state.byteW = 0;
						state.intM = 12;
						state.intH = 0;
						state.byteR = -1;						
					}
					else if(state.byteI == 1)
					{
						if(state.flagJa == false && 
						(
              (state.intGa == 0 && state.intCa == 0) || 
              (state.byteBa != 5 && state.byteFa != 4 
              && state.byteBa != 0 && state.byteBa != 3 
              && state.byteBa != 2 
              && state.byteFa != 1 && state.byteFa != 5)) 
              && state.flagQ == false)
						{
							state.intK = 75;
							--state.byteW;
							if(state.byteW <= 0)
							{
								state.byteW = 0;
								state.intK = 0;
							}
						}
						
						state.byteI = 0;
						
						if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						{
							left += 44;
							maxX += 44;
						}
					
					}
					else if(state.byteI == 3)
					{
						if(state.flagJa == false && 
            (
              (state.intGa == 0 && state.intCa == 0) || 
              (state.byteBa != 5 && state.byteFa != 4 
              && state.byteBa != 0 && state.byteBa != 3 
              && state.byteBa != 2 
              && state.byteFa != 1 && state.byteFa != 5)) 
              && state.flagQ == false)
						{
							state.intK = 75;
							--state.byteW;
							if(state.byteW <= 0)
							{
								state.byteW = 0;
								state.intK = 0;
							}
						}
						
						state.byteI = 4;
						
						if(state.flagA == true && state.byteHa != (tileTypes.length - 1))
						{
							left += 44;
							maxX += 44;
						}
					
					}
					
					// Puts relX at exactly 95. Example: relX 110 subtracts (110 - 96) + 1 = 15
					// from intF.
					state.intF -= (relX - 96) + 1;
										
					// flagQ snaps x to the tile left + 80; type 6 turns right twice and type 4
					// turns left twice.
					if(state.flagQ == true)
					{
						state.flagQ = false;
						
						//move to the edge of the arrow bounds
						state.intF += (this.offsetX2 + cellOffsets[state.byteHa][0] + 64 + 16) - state.intF;
						
						if(tileTypes[state.byteHa] == 6)
						{
							rotateRight(state);
							rotateRight(state);
							
						}
						
						else if(tileTypes[state.byteHa] == 4)
						{
							rotateLeft(state);
							rotateLeft(state);
							
						}
						
						state.byteR = -1;
						state.intS = -1;
					
					}
					
				}
			
				// Any other rule value, including the 2 and 4 used by the diagonals, makes no
				// straight-wall change.
				break;
			}
		}
	}

}
