/*
 * Loads game resources on a background thread, all through static fields of TownsmenRacing. When
 * settings[4] is on, it first picks a random tip and prepares its wrapped lines, title and scroll
 * state, then sets redrawNeeded so the tip can be drawn during loading. After loadResources it
 * processes two frames with subState 1; in the tip case it then moves subState to 9 and sets
 * loadingDone and clears suspended. Finally, a pending restore copies saved race and car values
 * before restoreGame.
 */
package unnamed;

public class LoadThread extends Thread {
	public void run() {
		if (TownsmenRacing.settings[4]) {
			TownsmenRacing.tipTimer = 0;
			// Each tips row holds the title text id at [0] and the body text id at [1].
			TownsmenRacing.tipIndex = TownsmenRacing.randomInt(0, 
					TownsmenRacing.tips.length - 1);

			// For body id 46 the text gets nine extra "label - value" lines appended before
			// wrapping; both branches wrap at width 216.
			if (TownsmenRacing.tips[TownsmenRacing.tipIndex][1] == 46)
				TownsmenRacing.tipLines = TownsmenRacing.wrapText(new StringBuffer()
						.append(TownsmenRacing
								.getText(TownsmenRacing.tips[TownsmenRacing.tipIndex][1]))
						.append("\n\n").append(TownsmenRacing.getText(30))
						.append(" - ").append(TownsmenRacing.getText(175))
						.append("\n").append(TownsmenRacing.getText(81))
						.append(" - ").append(TownsmenRacing.getText(176))
						.append("\n").append(TownsmenRacing.getText(76))
						.append(" - ").append(TownsmenRacing.getText(177))
						.append("\n").append(TownsmenRacing.getText(160))
						.append(" - ").append(TownsmenRacing.getText(178))
						.append("\n").append(TownsmenRacing.getText(161))
						.append(" - ").append(TownsmenRacing.getText(179))
						.append("\n").append(TownsmenRacing.getText(162))
						.append(" - ").append(TownsmenRacing.getText(180))
						.append("\n").append(TownsmenRacing.getText(163))
						.append(" - ").append(TownsmenRacing.getText(181))
						.append("\n").append(TownsmenRacing.getText(164))
						.append(" - ").append(TownsmenRacing.getText(182))
						.append("\n").append(TownsmenRacing.getText(165))
						.append(" - ").append(TownsmenRacing.getText(183))
						.toString(), TownsmenRacing.font, 216);
			else {
				TownsmenRacing.tipLines = TownsmenRacing.wrapText(TownsmenRacing
						.getText(TownsmenRacing.tips[TownsmenRacing.tipIndex][1]),
						TownsmenRacing.font, 216);
			}

			TownsmenRacing.tipTitle = TownsmenRacing
					.getText(TownsmenRacing.tips[TownsmenRacing.tipIndex][0]);
			// Lines per page equal 225 divided by the font height, minus 2; for a 15-pixel font
			// that is 15 - 2 = 13, and scrolling is enabled only when the wrapped tip has more
			// lines.
			TownsmenRacing.tipLinesPerPage = (225 / TownsmenRacing.font.getHeight() 
					- 2);
			TownsmenRacing.tipScroll = 0;
			TownsmenRacing.tipScrollable = false;

			if (TownsmenRacing.tipLines.length > TownsmenRacing.tipLinesPerPage) {
				TownsmenRacing.tipScrollable = true;
			}

			TownsmenRacing.redrawNeeded = true;
		}

		// Runs only after tip state is in place, so the tip is ready while resources load.
		TownsmenRacing.loadResources();

		if (TownsmenRacing.settings[4]) {
			TownsmenRacing.subState = 1;

			// Garbage collection runs after the two frames and before subState becomes 9 and the
			// loading flags change.
			TownsmenRacing.updateFrame();
			TownsmenRacing.updateFrame();
			System.gc();

			TownsmenRacing.subState = 9;

			TownsmenRacing.loadingDone = true;
			TownsmenRacing.suspended = false;
		} else {
			TownsmenRacing.subState = 1;
			TownsmenRacing.updateFrame();
			TownsmenRacing.updateFrame();
		}

		// saveData values[1] and [2] are copied into savedRace and savedCar before restoreGame is
		// called.
		if (TownsmenRacing.restorePending) {
			TownsmenRacing.savedRace = TownsmenRacing.saveData.values[1];
			TownsmenRacing.savedCar = TownsmenRacing.saveData.values[2];
			TownsmenRacing.restoreGame();
		}
	}
}
