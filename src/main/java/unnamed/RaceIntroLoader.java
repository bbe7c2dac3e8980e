/*
 * Worker thread that loads race data, and when options[3] is set it first prepares a random tip
 * page to show during loading. The tip's title and body text ids come from a tips row, the body is
 * wrapped to width 110, and the page size decides whether scrolling is enabled. After
 * RaceData.load it sets subState 1 and ticks twice; with tips on it then moves to subState 9 and
 * shows the tip. Finally it may copy the player car's colours back.
 */
package unnamed;

public class RaceIntroLoader extends Thread
{

	public RaceIntroLoader()
	{
	}

	public void run()
	{
		if(TownsmenRacing.options[3])
		{
			TownsmenRacing.tipTimer = 0;
			TownsmenRacing.tipIndex = TownsmenRacing.random(0, TownsmenRacing.tips.length - 1);
			// Body id 46 gets nine extra "name - text" pairs appended below a blank line, one pair
			// per line.
			if(TownsmenRacing.tips[TownsmenRacing.tipIndex][1] == 46)
				TownsmenRacing.tipLines = TownsmenRacing.wrapText((new StringBuffer()).append(TownsmenRacing.getText(TownsmenRacing.tips[TownsmenRacing.tipIndex][1])).append("\n\n").append(TownsmenRacing.getText(30)).append(" - ").append(TownsmenRacing.getText(175)).append("\n").append(TownsmenRacing.getText(81)).append(" - ").append(TownsmenRacing.getText(176)).append("\n").append(TownsmenRacing.getText(76)).append(" - ").append(TownsmenRacing.getText(177)).append("\n").append(TownsmenRacing.getText(160)).append(" - ").append(TownsmenRacing.getText(178)).append("\n").append(TownsmenRacing.getText(161)).append(" - ").append(TownsmenRacing.getText(179)).append("\n").append(TownsmenRacing.getText(162)).append(" - ").append(TownsmenRacing.getText(180)).append("\n").append(TownsmenRacing.getText(163)).append(" - ").append(TownsmenRacing.getText(181)).append("\n").append(TownsmenRacing.getText(164)).append(" - ").append(TownsmenRacing.getText(182)).append("\n").append(TownsmenRacing.getText(165)).append(" - ").append(TownsmenRacing.getText(183)).toString(), TownsmenRacing.font, 110);
			else
				TownsmenRacing.tipLines = TownsmenRacing.wrapText(TownsmenRacing.getText(TownsmenRacing.tips[TownsmenRacing.tipIndex][1]), TownsmenRacing.font, 110);
			TownsmenRacing.tipTitle = TownsmenRacing.getText(TownsmenRacing.tips[TownsmenRacing.tipIndex][0]);
			// Two lines are kept back from the 131-pixel area. With a 13-pixel font that is 10 - 2
			// = 8 lines, and a longer tip turns scrolling on.
			TownsmenRacing.tipPageLines = 131 / TownsmenRacing.font.getHeight() - 2;
			TownsmenRacing.tipScroll = 0;
			TownsmenRacing.tipScrollable = false;
			if(TownsmenRacing.tipLines.length > TownsmenRacing.tipPageLines)
				TownsmenRacing.tipScrollable = true;
			TownsmenRacing.redrawAll = true;
			TownsmenRacing.tempData = null;
			System.gc();
		}
		RaceData.load();
		if(TownsmenRacing.options[3])
		{
			TownsmenRacing.subState = 1;
			TownsmenRacing.tick();
			TownsmenRacing.tick();
			System.gc();
			TownsmenRacing.subState = 9;
			TownsmenRacing.tipVisible = true;
			TownsmenRacing.paused = false;
		} else
		{
			TownsmenRacing.subState = 1;
			TownsmenRacing.tick();
			TownsmenRacing.tick();
		}
		if(TownsmenRacing.restoreColors)
		{
			TownsmenRacing.colorPrimary = TownsmenRacing.playerCar.colors[1];
			TownsmenRacing.colorSecondary = TownsmenRacing.playerCar.colors[2];
			TownsmenRacing.applyColors();
		}
	}

}
