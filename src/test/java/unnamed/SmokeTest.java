package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest {
	@Test
	public void startsAtTheSoundPrompt() throws Exception {
		GameHarness h = new GameHarness();
		h.run(300);
		assertEquals(1, TaxiGame.getGameState());
	}
}
