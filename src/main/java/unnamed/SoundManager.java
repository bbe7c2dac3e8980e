/*
 * Plays short audio resources through MMAPI Players described by rows of a static table, with one
 * Player slot per row. preload(-1) must run first because it creates the players array; later
 * preload calls load every row flagged for preloading. play resolves a sound id to a row, requires
 * sound enabled in options[0], closes all existing Players, then loads and starts the row's
 * resource inline or on a SoundStartThread. Loading prefetches each Player so startPlayer can
 * start it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {

    /**
     * Columns: 0 sound id, 1 resource number, 2 preload flag, 3 keep flag, 4 format (6 MIDI, 7
     * iMelody, 10 AMR), 5 repeat count, 7 start on a thread, 8 priority. The row is id 0, file 05,
     * MIDI, played once, started on a thread.
     */
    private static byte[][] soundTable = {{0, 5, 0, 1, 6, 0, 0, 1, 1}};
    /**
     * Indexed by table row; null until loaded, and set back to null when closed or dropped after
     * start.
     */
    public Object[] players;
    /**
     * Row chosen by the last play; SoundStartThread reads it when it runs.
     */
    public int currentIndex;
    /**
     * Row of the last Player started; starts at 0.
     */
    private int playingIndex;

    public void preload(int index) {
        if (index == -1) {
            this.players = new Object[soundTable.length];
            if (soundTable[0][2] == 1) {
                this.loadPlayer(0);
            }
        } else {
            for (int i = 0; i < soundTable.length; i++) {
                if (soundTable[i][2] == 1 && this.players[i] == null) {
                    this.loadPlayer(i);
                }
            }
        }
    }

    public void play(int index) {
        this.currentIndex = this.findIndex(index);
        if (this.currentIndex < 0) {
            return;
        }

        // Rows 28 to 30 are skipped.
        if (this.currentIndex >= 28 && this.currentIndex <= 30) {
            return;
        }

        if (this.currentIndex > 0 && this.currentIndex < 28 && !TownsmenRacing.options[0]) {
            return;
        }

        if (!TownsmenRacing.options[0]) {
            return;
        }

        int i;
        for (i = 0; i < this.players.length; i++) {
            if (soundTable[i][8] <= soundTable[this.currentIndex][8]) {
                this.stopSound(i);
            }
        }

        // Every Player is stopped, closed and its slot cleared before the requested sound starts.
        for (i = 0; i < this.players.length; i++) {
            this.stopSound(i);
            if (this.players[i] != null) {
                ((Player) this.players[i]).close();
                this.players[i] = null;
            }
        }

        if (soundTable[this.currentIndex][7] == 1) {
            (new SoundStartThread(this)).start();
        } else if (soundTable[this.currentIndex][2] == 1) {
            this.startPlayer(this.currentIndex);
        } else {
            this.loadPlayer(this.currentIndex);
            this.startPlayer(this.currentIndex);
        }

    }

    /**
     * Takes a sound id, not a row, and resolves it through findIndex; unknown ids are ignored.
     */
    public void stopSound(int index) {
        int tableIndex;
        if ((tableIndex = this.findIndex(index)) < 0) {
            return;
        }

        this.stopPlayer(tableIndex);
    }

    /**
     * Stops every row, last to first, without closing any Player.
     */
    public void stopAll() {
        int i = soundTable.length;

        while (--i >= 0) {
            stopPlayer(i);
        }
    }

    /**
     * Errors from stop are ignored; other formats hold no Player.
     */
    private void stopPlayer(int index) {
        switch (soundTable[index][4]) {
            case 6:
            case 7:
            case 10:
                if (this.players[index] != null) {
                    Player player = (Player) this.players[index];

                    try {
                        player.stop();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
            default:
        }
    }

    /**
     * Returns early when the row is loaded or its format is unsupported.
     */
    private void loadPlayer(int index) {
        String suffix = null;
        String contentType = null;

        if (this.players[index] != null) {
            return;
        }

        switch (soundTable[index][4]) {
            case 6:
                suffix = ".mid";
                contentType = "audio/midi";
                break;
            case 7:
                suffix = ".iml";
                contentType = "audio/imelody";
                break;
            default:
                break;
            case 10:
                suffix = ".amr";
                contentType = "audio/amr";
        }

        if (this.players[index] != null || suffix == null || contentType == null) {
            return;
        }

        // The name is "/", the number padded to two digits and the suffix, so row 0 opens
        // "/05.mid" as audio/midi.
        InputStream stream = this.getClass().getResourceAsStream(new StringBuffer()
                .append("/")
                .append(soundTable[index][1] < 10 ? "0" : "")
                .append(soundTable[index][1])
                .append(suffix)
                .toString());

        // A failed createPlayer or prefetch is swallowed; after a failed prefetch the stored
        // Player is not PREFETCHED, so startPlayer will not start it.
        try {
            this.players[index] = Manager.createPlayer(stream, contentType);
            if (this.players[index] != null) {
                ((Player) this.players[index]).prefetch();
            }
        } catch (Exception e) {
        }
    }

    private void startPlayer(int index) {
        switch (soundTable[index][4]) {
            case 6:
            case 7:
            case 10:

                if (this.players[index] != null) {
                    Player player = (Player) this.players[index];
                    // Starts only when the player is PREFETCHED and nothing else is STARTED.
                    if (player.getState() == Player.PREFETCHED && (this.players[this.playingIndex] == null
                            || ((Player) this.players[this.playingIndex]).getState() != Player.STARTED)) {
                        // A negative count loops forever; otherwise count n plays n + 1 times, so
                        // row 0's count of 0 plays once.
                        if (soundTable[index][5] < 0) {
                            player.setLoopCount(-1);
                        } else {
                            player.setLoopCount(soundTable[index][5] + 1);
                        }

                        try {
                            player.start();
                            // Updated only when start succeeds.
                            this.playingIndex = index;
                        } catch (Exception e) {
                        }

                        // With keep flag 0 the reference is dropped even if start failed, so the
                        // next play loads again.
                        if (soundTable[index][3] == 0) {
                            this.players[index] = null;
                        }
                        break;
                    }
                }
                break;
            default:
        }
    }

    /**
     * Linear search on column 0; -1 when no row matches.
     */
    private int findIndex(int value) {
        for (int k = 0; k < soundTable.length; ++k) {
            if (soundTable[k][0] == value) {
                return k;
            }
        }

        return -1;
    }

    /**
     * These static accessors let SoundStartThread reach the table and the private load and start
     * methods.
     */
    public static byte[][] getTable() {
        return soundTable;
    }

    public static void startPlayerOf(SoundManager manager, int index) {
        manager.startPlayer(index);
    }

    public static void loadPlayerOf(SoundManager manager, int index) {
        manager.loadPlayer(index);
    }
}
