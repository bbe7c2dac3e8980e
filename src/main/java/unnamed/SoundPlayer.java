/*
 * Plays sound clips described by a fixed table and keyed by the id in column 0. init(-1) must run
 * first because it allocates clips, and later init calls preload rows. play looks up the row and
 * returns early when options[0] is off. It then stops every clip whose column-8 value is at most
 * the requested one's, loads the clip if needed and plays it. Clips whose column 3 is 0 are
 * dropped after playing, so they are loaded again next time.
 */
package unnamed;

import com.samsung.util.AudioClip;

public class SoundPlayer
{

	public SoundPlayer()
	{
		// per row: id, file number, preload, keep after play, format (8 = mmf, 9 = mid), repeat, -, -, priority
		table = (new byte[][] {
			new byte[] {
				0, 4, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				1, 4, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				2, 5, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				3, 6, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				4, 7, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				5, 8, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				6, 9, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				7, 10, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				8, 11, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				9, 13, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				10, 20, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				11, 21, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				12, 22, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				13, 23, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				14, 24, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				15, 25, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				16, 30, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				17, 31, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				18, 32, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				19, 33, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				20, 25, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				21, 35, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				22, 46, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				23, 46, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				24, 46, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				25, 46, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				26, 46, 1, 1, 8, 0, 0, 0, 1
			}, new byte[] {
				27, 46, 1, 1, 8, 0, 0, 0, 1
			}
		});
	}

	public void init(int i)
	{
		// -1 allocates the clip slots and loads only row 0. Any other value fills every preload
		// row that is still empty, so repeated calls load nothing twice.
		if(i == -1)
		{
			clips = new Object[table.length];
			if(table[0][2] == 1)
				loadClip(0);
		} else
		{
			for(int j = 0; j < table.length; j++)
				if(table[j][2] == 1 && clips[j] == null)
					loadClip(j);

		}
	}

	public void play(int i)
	{
		currentId = findIndex(i);
		if(currentId < 0)
			return;
		if(currentId >= 28 && currentId <= 30)
			return;
		if(currentId > 0 && currentId < 28 && !TownsmenRacing.options[0])
			return;
		if(!TownsmenRacing.options[0])
			return;
		// stop takes an id, but passing the row index works because every row's id equals its
		// index. The loop also stops the requested clip itself, since its column-8 value equals
		// its own.
		for(int j = 0; j < clips.length; j++)
			if(table[j][8] <= table[currentId][8])
				stop(j);

		if(table[currentId][2] == 1)
		{
			playClip(currentId);
		} else
		{
			loadClip(currentId);
			playClip(currentId);
		}
	}

	public void stop(int i)
	{
		int j = findIndex(i);
		if(j < 0)
		{
			return;
		} else
		{
			stopClip(j);
			return;
		}
	}

	public void stopAll()
	{
		for(int i = table.length; --i >= 0;)
			stopClip(i);

	}

	private void stopClip(int i)
	{
		switch(table[i][4])
		{
		case 8:
			if(clips[i] != null)
				((AudioClip)clips[i]).stop();
			break;

		case 9:
			if(clips[i] != null)
				((AudioClip)clips[i]).stop();
			break;
		}
	}

	private void loadClip(int i)
	{
		if(clips[i] != null)
			return;
		switch(table[i][4])
		{
		case 8:
			try
			{
				// Builds a two-digit name: file 4 gives "/04.mmf" and file 20 gives "/20.mmf". A
				// failed load leaves the slot null, and playClip then plays nothing.
				clips[i] = new AudioClip(1, new StringBuffer().append("/").append(table[i][1] >= 10 ? "" : "0").append(table[i][1]).append(".mmf").toString());
			}
			catch(Exception exception) { }
			break;

		case 9:
			try
			{
				clips[i] = new AudioClip(1, new StringBuffer().append("/").append(table[i][1] >= 10 ? "" : "0").append(table[i][1]).append(".mid").toString());
			}
			catch(Exception exception1) { }
			break;
		}
	}

	private void playClip(int i)
	{
		switch(table[i][4])
		{
		case 8:
			if(clips[i] != null)
			{
				// Column 5 sets the first argument: a negative value passes -1, 0 passes 1, and
				// any other n passes n + 1, so a value of 2 passes 3.
				if(table[i][5] < 0)
					((AudioClip)clips[i]).play(-1, 5);
				else
				if(table[i][5] == 0)
					((AudioClip)clips[i]).play(1, 5);
				else
					((AudioClip)clips[i]).play(table[i][5] + 1, 5);
			}
			if(table[i][3] == 0)
				clips[i] = null;
			break;

		case 9:
			if(clips[i] != null)
			{
				if(table[i][5] < 0)
					((AudioClip)clips[i]).play(-1, 5);
				else
				if(table[i][5] == 0)
					((AudioClip)clips[i]).play(1, 5);
				else
					((AudioClip)clips[i]).play(table[i][5] + 1, 5);
			}
			if(table[i][3] == 0)
				clips[i] = null;
			break;
		}
	}

	private int findIndex(int i)
	{
		for(int j = 0; j < table.length; j++)
			if(table[j][0] == i)
				return j;

		return -1;
	}

	private byte table[][];
	public Object clips[];
	public int currentId;
}
