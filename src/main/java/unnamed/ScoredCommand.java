/*
 * A Command carrying two extra integers, score and level, that are set at construction.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public class ScoredCommand extends Command
{

	public ScoredCommand(String s, int i, int j, int k, int l)
	{
		super(s, i, j);
		score = k;
		level = l;
	}

	public int score;
	public int level;
}
