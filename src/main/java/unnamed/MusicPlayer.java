/*
 * Plays sounds and music through MMAPI Players, one per trackTable row, loaded from the single
 * resource "/s". Row fields: [0] id for findTrackIndex, [1] clip position in "/s", [2] preload
 * flag used by onGameState, [3] keep flag (0 drops the Player after starting), [4] format code,
 * [5] repeat count, [8] priority. playTrack checks the sound settings, stops and closes every
 * player, then creates and starts the requested one. Rows 28 to 30 are gated by settings[1] and
 * have this object as listener: at end of media a random row in that range is played next. On stop
 * or error the position is saved in mediaTime and resumed later.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer implements PlayerListener {
  private static byte[][] trackTable = {
    {0, 4, 0, 1, 10, 0, 0, 0, 1}, 
    {1, 4, 0, 1, 10, 0, 0, 0, 1}, 
    {2, 5, 0, 1, 10, 0, 0, 0, 4}, 
    {3, 6, 0, 1, 10, 0, 0, 0, 1}, 
    {4, 7, 0, 1, 10, 0, 0, 0, 1}, 
    {5, 8, 0, 1, 10, 0, 0, 0, 1}, 
    {6, 9, 0, 1, 10, 0, 0, 0, 1}, 
    {7, 10, 0, 1, 10, 0, 0, 0, 1}, 
    {8, 11, 0, 1, 10, 0, 0, 0, 1}, 
    {9, 13, 0, 1, 10, 0, 0, 0, 1}, 
    {10, 20, 0, 1, 10, 0, 0, 0, 1}, 
    {11, 21, 0, 1, 10, 0, 0, 0, 1}, 
    {12, 22, 0, 1, 10, 0, 0, 0, 1}, 
    {13, 23, 0, 1, 10, 0, 0, 0, 1}, 
    {14, 24, 0, 1, 10, 0, 0, 0, 1}, 
    {15, 25, 0, 1, 10, 0, 0, 0, 1}, 
    {16, 30, 0, 1, 10, 0, 0, 0, 1}, 
    {17, 31, 0, 1, 10, 0, 0, 0, 1}, 
    {18, 32, 0, 1, 10, 0, 0, 0, 1}, 
    {19, 33, 0, 1, 10, 0, 0, 0, 1}, 
    {20, 25, 0, 1, 10, 0, 0, 0, 1}, 
    {21, 35, 0, 1, 10, 0, 0, 0, 1}, 
    {22, 40, 0, 1, 10, 0, 0, 0, 1}, 
    {23, 41, 0, 1, 10, 0, 0, 0, 1}, 
    {24, 42, 0, 1, 10, 0, 0, 0, 1}, 
    {25, 43, 0, 1, 10, 0, 0, 0, 1}, 
    {26, 44, 0, 1, 10, 0, 0, 0, 1}, 
    {27, 45, 0, 1, 10, 0, 0, 0, 1}, 
    {28, 1, 0, 1, 6, -1, 0, 0, 1}, 
    {29, 2, 0, 1, 6, -1, 0, 0, 1}, 
    {30, 3, 0, 1, 6, -1, 0, 0, 1}
  };

  /**
   * Must be allocated by onGameState(-1) before playTrack or stopAll, since all other methods
   * index it.
   */
  public Object[] players;
  public int currentTrack;
  /**
   * Index of the last Player that started; startTrack refuses a new track while this one is still
   * STARTED.
   */
  private int activeTrack;
  public long mediaTime = 0L;

  public int nextTrack = 28;

  public void onGameState(int state)
  {
    if (state == -1) {
      this.players = new Object[trackTable.length];

      if (trackTable[0][2] == 1) {
        createPlayer(0);
      }
    } else {
      for (int i = 0; i < trackTable.length; i++) {
        if ((trackTable[i][2] == 1) && (this.players[i] == null))
          createPlayer(i);
      }
    }
  }

  /**
   * Ids in trackTable equal their row indices, so the index stored in currentTrack also works as
   * an id for stopTrack. Rows 1-27 need settings[0], rows 28-30 need settings[1]; row 0 is skipped
   * only when both settings are off.
   */
  public void playTrack(int trackId)
  {
    this.currentTrack = findTrackIndex(trackId);

    if (this.currentTrack < 0) {
      return;
    }
    if ((this.currentTrack >= 28) && (this.currentTrack <= 30) && 
      (!TownsmenRacing.settings[1])) {
      return;
    }

    if ((this.currentTrack > 0) && (this.currentTrack < 28) && 
      (!TownsmenRacing.settings[0])) {
      return;
    }

    if ((!TownsmenRacing.settings[0]) && (!TownsmenRacing.settings[1])) {
      return;
    }

    for (int i = 0; i < this.players.length; i++) {
      if ((trackTable[i][8] < trackTable[this.currentTrack][8]) && (i != this.currentTrack)) {
        stopTrack(i);
      }
    }

    // Every player, the requested one included, is stopped, closed and cleared here.
    for (int i = 0; i < this.players.length; i++) {
      stopTrack(i);

      if (this.players[i] != null) {
        ((Player)this.players[i]).close();
        this.players[i] = null;
      }
    }

    // A preloaded row goes straight to startTrack; any other row gets a fresh Player first.
    if (trackTable[this.currentTrack][2] == 1) {
      startTrack(this.currentTrack);
    } else {
      createPlayer(this.currentTrack);
      startTrack(this.currentTrack);
    }
  }

  public void stopTrack(int trackId)
  {
    int index = findTrackIndex(trackId);

    if (index < 0) {
      return;
    }

    releaseTrack(index);
  }

  public void stopAll()
  {
    int index = trackTable.length;
    while (--index >= 0)
      releaseTrack(index);
  }

  /**
   * Only format codes 6, 7 and 10 are handled; stop plus deallocate frees resources but keeps the
   * Player object, and exceptions are ignored.
   */
  private void releaseTrack(int index)
  {
    switch (trackTable[index][4]) {
    case 6:
    case 7:
    case 10:
      if (this.players[index] != null) {
        Player player = (Player)this.players[index];
        try {
          player.stop();
          player.deallocate();
        }
        catch (Exception e)
        {
        }
      }
      break;
    }
  }

  /**
   * Codes map to 6 MIDI, 7 iMelody and 10 AMR; any other code leaves the content type null and no
   * Player is made. The Player is prefetched so starting it later is quicker.
   */
  private void createPlayer(int index)
  {
    if (this.players[index] != null)
    {
      return;
    }

    String extension = null;
    String contentType = null;

    switch (trackTable[index][4]) {
    case 6:
      extension = ".mid";
      contentType = "audio/midi";
      break;

    case 7:
      extension = ".iml";
      contentType = "audio/imelody";
      break;

    case 10:
      extension = ".amr";
      contentType = "audio/amr";
    }

    if ((this.players[index] == null) && (extension != null) && (contentType != null)) {
      InputStream stream = openTrackStream(index);
      try
      {
        this.players[index] = Manager.createPlayer(stream, contentType);
        if (this.players[index] != null) {
          ((Player)this.players[index]).prefetch();

          if ((index >= 28) && (index <= 30)) {
            ((Player)this.players[index]).addPlayerListener(this);
          }
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  private void startTrack(int index)
  {
    switch (trackTable[index][4]) {
    case 6:
    case 7:
    case 10:
      if (this.players[index] != null) {
        Player player = (Player)this.players[index];

        // Only one sound plays at a time: if the active player is still STARTED, the new one is
        // not started.
        if ((this.players[this.activeTrack] != null) && (((Player)this.players[this.activeTrack]).getState() == Player.STARTED)) {
          break;
        }

        // A negative [5] loops forever; otherwise the clip plays [5]+1 times, so 0 means once.
        if (trackTable[index][5] < 0)
          player.setLoopCount(-1);
        else {
          player.setLoopCount(trackTable[index][5] + 1);
        }

        try
        {
          // Rows 28-30 resume from the saved mediaTime, which is reset so the next start begins at
          // zero.
          if ((index >= 28) && (index <= 30)) {
            player.setMediaTime(this.mediaTime);
            this.mediaTime = 0L;
          } else {
            player.setMediaTime(0L);
          }
        }
        catch (Exception e)
        {
        }
        try
        {
          player.start();
          // activeTrack changes only when start() does not throw.
          this.activeTrack = index;
        }
        catch (Exception e)
        {
        }

        if (trackTable[index][3] == 0)
          this.players[index] = null;
      }
      break;
    }
  }

  private int findTrackIndex(int trackId)
  {
    for (int i = 0; i < trackTable.length; i++) {
      if (trackTable[i][0] == trackId) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reacts only while settings[1] is on; the next track is picked with randomInt(28, 30), after
   * mediaTime is reset, and is played only in state 11 with subState other than 2.
   */
  public void playerUpdate(Player player, String event, Object eventData)
  {
    if (TownsmenRacing.settings[1]) {
      if (event.equals(PlayerListener.END_OF_MEDIA))
      {
        try {
          player.stop();
          player.deallocate();

          this.nextTrack = TownsmenRacing.randomInt(28, 30);

          this.mediaTime = 0L;

          if ((TownsmenRacing.state == 11) && (TownsmenRacing.subState != 2))
            playTrack(this.nextTrack);
        }
        catch (Exception e)
        {
        }
        return;
      }if ((event.equals(PlayerListener.STOPPED)) || (event.equals(PlayerListener.ERROR)))
      {
        try
        {
          // Saving the position here lets startTrack resume the same music row where it stopped.
          this.mediaTime = player.getMediaTime();
          player.stop();
          player.deallocate();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * "/s" holds a size table followed by the clips back to back; clips before position [1] are
   * skipped by their sizes, and the matching clip is read whole into memory.
   */
  public InputStream openTrackStream(int index) {
    InputStream stream = null;
    byte[] data = null;
    try
    {
      stream = getClass().getResourceAsStream("/s");
      short[] sizes = readTrackTable(stream);
      for (int i = 0; i < sizes.length; i++) {
        if (trackTable[index][1] == i) {
          data = new byte[sizes[i]];
          new DataInputStream(stream).readFully(data);
          break;
        }
        new DataInputStream(stream).skipBytes(sizes[i]);
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (stream != null) {
        try {
          stream.close();
        }
        catch (Exception e)
        {
        }
      }
    }

    return new ByteArrayInputStream(data);
  }

  /**
   * Reads a big-endian 16-bit count, then that many 16-bit sizes; bytes 0x01 0x2C give 300.
   */
  public short[] readTrackTable(InputStream in) throws Exception
  {
    byte[] buffer = new byte[2];

    in.read(buffer, 0, 2);

    short count = (short)(buffer[0] << 8 & 0xFF00 | buffer[1] & 0xFF);
    short[] sizes = new short[count];

    for (int i = 0; i < count; i++) {
      in.read(buffer, 0, 2);

      sizes[i] = (short)(buffer[0] << 8 & 0xFF00 | buffer[1] & 0xFF);
    }

    return sizes;
  }
}
