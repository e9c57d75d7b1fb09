/*
 * Tests the online score table against a local HTTP server from ScoreServer, starting the game
 * from a copy of bombs.jad with its upload flag and server port rewritten. save inserts a record
 * and types the name as a player would; onlineTable waits until the score form is current, in
 * state 1 and showing the given level. The tests cover a sent score coming back, stepping through
 * the levels, a missing server that alerts and lets the send be retried once the server is up, and
 * upload 0, where no online entry exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OnlineScoresTest {
	HttpServer server;
	HighScores scores;

	/**
	 * Stops the server even after a failed test, so its port is free again.
	 */
	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Starts the game from a copy of bombs.jad with the given upload flag and score server port. */
	void start(String upload, int port) throws IOException {
		// Plain text replacement, so both settings change only if bombs.jad holds exactly these
		// strings.
		String jad = new String(Files.readAllBytes(Paths.get("bombs.jad")), "UTF-8")
				.replace("ms-highscoreUpload: 1", "ms-highscoreUpload: " + upload)
				.replace("localhost:8765", "localhost:" + port);
		File file = new File("target/test.jad");
		FileOutputStream out = new FileOutputStream(file);
		out.write(jad.getBytes("UTF-8"));
		out.close();
		Emulator.openMenu(file.getPath());
		scores = BombsApp.instance.highScores;
	}

	/** A won game's new record saved under the name, as the game's name form does. */
	void save(String name, int time) {
		scores.insertScore(time, SplashMenuCanvas.menuList);
		Emulator.titled(TextResources.getText(24) + "-" + TextResources.getText(17));
		scores.nameField.setString(name);
		Emulator.command(TextResources.getText(11));
	}

	void onlineTable(final String level) {
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() == scores.scoreForm && scores.state == 1
						&& Emulator.text(scores.scoreForm).startsWith("-" + level + "-");
			}
		});
	}

	@Test
	public void submittedScoreComesBackInTheOnlineTable() throws IOException {
		// Port 0 lets the system pick a free port, read back from the server's address.
		server = ScoreServer.start(0);
		start("1", server.getAddress().getPort());
		save("Ann", 12045);
		Emulator.titled(TextResources.getText(26));
		Emulator.command(TextResources.getText(11));
		onlineTable("Easy");
		assertTrue(Emulator.text(scores.scoreForm).contains("1. Ann\n  12.045 secs"));
		Emulator.command(TextResources.getText(13));
		Emulator.showing(SplashMenuCanvas.menuList);
	}

	@Test
	public void onlineScoresCycleThroughTheLevels() throws IOException {
		server = ScoreServer.start(0);
		start("1", server.getAddress().getPort());
		Emulator.select(TextResources.getText(4));
		onlineTable("Easy");
		Emulator.command(TextResources.getText(14));
		onlineTable("Normal");
		Emulator.command(TextResources.getText(14));
		onlineTable("Hard");
		Emulator.command(TextResources.getText(14));
		onlineTable("Easy");
		Emulator.command(TextResources.getText(13));
		Emulator.showing(SplashMenuCanvas.menuList);
	}

	@Test
	public void withNoServerFetchingAlertsAndSendingCanBeTriedAgain() throws IOException {
		// Binding port 0 and closing the socket yields a port this test has nothing listening on,
		// so fetching and sending fail until the server is started on that same port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		start("1", port);
		Emulator.select(TextResources.getText(4));
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() instanceof Alert;
			}
		});
		Emulator.showing(SplashMenuCanvas.menuList);

		save("Cy", 20000);
		Emulator.titled(TextResources.getText(26));
		Emulator.command(TextResources.getText(11));
		// After a failed send the screen titled text 26 stays up showing only text 28, and command
		// text 11 on it sends again.
		Emulator.waitFor(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.current() != scores.scoreForm && TextResources.getText(26).equals(Emulator.current().getTitle())
						&& Emulator.text((javax.microedition.lcdui.Form) Emulator.current()).equals(TextResources.getText(28));
			}
		});
		server = ScoreServer.start(port);
		Emulator.command(TextResources.getText(11));
		onlineTable("Easy");
		assertTrue(Emulator.text(scores.scoreForm).contains("1. Cy"));
	}

	@Test
	public void withUploadOffThereAreNoOnlineScoresAndSavingShowsTheLocalTable() throws IOException {
		// With upload 0 the menu has 7 entries instead of the 8 StartTest expects, none of them
		// text 4, and saving goes straight to the local table titled text 3.
		start("0", 8765);
		assertEquals(7, SplashMenuCanvas.menuList.size());
		for (int i = 0; i < 7; i++)
			assertTrue(!SplashMenuCanvas.menuList.getString(i).equals(TextResources.getText(4)));
		save("Di", 20000);
		Emulator.showing(scores.scoreForm);
		assertEquals(TextResources.getText(3), scores.scoreForm.getTitle());
		assertTrue(Emulator.text(scores.scoreForm).contains("1. Di"));
	}
}
