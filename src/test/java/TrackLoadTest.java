import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import org.junit.Test;

public class TrackLoadTest extends PageDriver {
    @Test
    public void theChosenFixedTrackLoadsAsTheRaceStarts() throws Exception {
        openCarChoice("No opponents", "Frost Lane"); // level 2 of /m
        key(-5);
        key(-5); // the grid page's first button starts the race
        for (int i = 0; i < 200 && TownsmenRacing.subMode != 1; i++) Thread.sleep(50);
        assertEquals(1, TownsmenRacing.subMode);

        DataInputStream m = new DataInputStream(getClass().getResourceAsStream("/m"));
        m.skip(6); // level count, sizes of levels 0 and 1
        byte[] tiles = game.tileTypes;
        int c = tiles.length;
        assertEquals(m.readShort() - 1, c);
        assertTrue(tiles[0] >= 16 && tiles[0] <= 19);
        assertTrue(tiles[c - 1] >= 20 && tiles[c - 1] <= 23);
        // The finish is entered in the heading the track arrives with.
        int[][] at = game.cellOffsets;
        assertEquals(at[c - 1][0] - at[c - 2][0], at[c][0] - at[c - 1][0]);
        assertEquals(at[c - 1][1] - at[c - 2][1], at[c][1] - at[c - 1][1]);
        game.loadLevel(2); // the replay stays inside the grid, or it throws
        Field grid = TownsmenRacing.class.getDeclaredField("tileGrid");
        grid.setAccessible(true);
        byte[][][] cells = (byte[][][]) grid.get(game);
        assertEquals(tiles[0], cells[c / 4][c / 4][0]); // the start piece keeps the middle cell
    }
}
