/*
 * Checks insertScore on the default easy table. A time equal to the tenth, 280000, is no record
 * and changes nothing. 150045 goes in at index 3 after 140000, shifts the later times down so
 * 260000 ends up tenth, and shows as 150.045 in the label and the table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {
	@Test
	public void aBetterTimeShiftsTheTableDownAndDropsTheLastButATieIsNoRecord() {
		Emulator.start("bombs.jad");
		HighScores scores = BombsApp.instance.highScores;
		int[] easy = scores.scores[0][0];
		assertFalse(scores.insertScore(280000, SplashMenuCanvas.menuList));
		assertEquals(280000, easy[9]);

		assertTrue(scores.insertScore(150045, SplashMenuCanvas.menuList));
		assertEquals(3, scores.entryIndex);
		assertEquals(140000, easy[2]);
		assertEquals(150045, easy[3]);
		assertEquals(160000, easy[4]);
		assertEquals(260000, easy[9]);
		assertTrue(scores.nameField.getLabel(), scores.nameField.getLabel().contains("150.045"));
		scores.showScores();
		assertTrue(Emulator.text(scores.scoreForm).contains("150.045 secs"));
	}
}
