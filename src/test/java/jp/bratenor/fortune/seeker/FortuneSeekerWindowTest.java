/*
 * Drives a FortuneSeeker window through its input field, buttons and import method, then checks
 * the message store behind it. Each test gets a freshly built and initialized window, and
 * afterwards its store is closed and the window disposed. The import test runs a local HTTP server
 * as a separate Java process and points twitter4j at it through system properties. It gets an
 * access token by reading the PIN from the authorization page, and saves the token pair in the
 * store before importing.
 */
package jp.bratenor.fortune.seeker;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;

import junit.framework.TestCase;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;
import twitter4j.http.RequestToken;

/**
 * The window's jobs, through FortuneSeeker as main starts it. Needs a display (xvfb-run).
 */
public class FortuneSeekerWindowTest extends TestCase {
	FortuneSeeker fs;

	protected void setUp() {
		fs = new FortuneSeeker();
		fs.init();
	}

	protected void tearDown() throws SQLException {
		fs.md.close();
		fs.dispose();
	}

	/** 0: output, 1: Forget, 2: input, 3: Register */
	JButton button(int index) {
		// Indices follow the order in which the components sit in the content pane.
		return (JButton) fs.getContentPane().getComponent(index);
	}

	public void testRegister() throws SQLException {
		int count = fs.md.getMessageCount();
		// nanoTime makes the registered text differ on each run.
		fs.input.setText("登録 " + System.nanoTime());
		// postActionEvent calls the field's action listeners directly, as Enter would, so
		// registration has finished before the asserts.
		fs.input.postActionEvent();
		assertEquals(count + 1, fs.md.getMessageCount());
		assertEquals("", fs.input.getText());
		assertEquals(fs.message.getMessage(), fs.output.getText());
	}

	public void testDraw() throws SQLException {
		// Inserting a row first means there is something to draw even when the store is empty.
		fs.md.insertMessage("draw");
		int count = fs.md.getMessageCount();
		button(3).doClick();
		assertEquals(count, fs.md.getMessageCount());
		assertNull(fs.md.getMessage(fs.message.msgId).deleted);
		assertEquals(fs.message.getMessage(), fs.output.getText());
	}

	public void testForget() throws SQLException {
		// Nothing drawn yet: Forget leaves the window as it was.
		button(1).doClick();
		assertEquals(Messages.getString("FortuneSeeker.openingMessage"), fs.output.getText());
		fs.md.insertMessage("forget");
		fs.md.insertMessage("keep");
		// Two rows are inserted, so after one is forgotten there is still another to draw.
		button(3).doClick();
		Message shown = fs.message;
		int count = fs.md.getMessageCount();
		button(1).doClick();
		assertNotNull(fs.md.getMessage(shown.msgId).deleted);
		assertEquals(count - 1, fs.md.getMessageCount());
		assertEquals(Messages.getString("FortuneSeeker.deleted"), fs.output.getText());
		// Twenty draws in a row check that the forgotten message is never picked again, not just
		// on one draw.
		for (int i = 0; i < 20; i++) {
			fs.register();
			assertTrue(fs.message.msgId != shown.msgId);
		}
	}

	/** Import > Twitter against the stand-in in stubs/, with the token got as the PIN flow gets it. */
	public void testImportTwitter() throws Exception {
		// The time-based screen name keeps this run's statuses apart from rows left by earlier
		// runs.
		String id = "user" + System.currentTimeMillis();
		Path timeline = Files.createTempFile("timeline", ".txt");
		// Writes ids 101 to 125 for this user; the other user's line after it must be filtered out
		// by screen name.
		for (int i = 1; i <= 25; i++) {
			Files.writeString(timeline, (100 + i) + "\t" + id + "\t2026-12-01T09:" + (10 + i) + ":00Z\t"
					+ id + " status " + i + "\n", StandardOpenOption.APPEND);
		}
		Files.writeString(timeline, "200\tother\t2026-12-01T09:00:00Z\tnot this user's\n", StandardOpenOption.APPEND);
		int port;
		// Port 0 asks the system for a free port, which is then released so the server process can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TwitterStub.java",
				String.valueOf(port), id, timeline.toString()).inheritIO().start();
		try {
			// Polls every 100 ms and gives up after 300 tries, about 30 seconds.
			for (int i = 0; !connects(port); i++) {
				assertTrue("the stand-in did not start", i < 300);
				Thread.sleep(100);
			}
			String base = "http://localhost:" + port + "/";
			// Set before getInstance, so the new instance sends REST and OAuth calls to the local
			// server over plain HTTP.
			System.setProperty("twitter4j.http.useSSL", "false");
			System.setProperty("twitter4j.restBaseURL", base + "1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(FortuneSeeker.cKey, FortuneSeeker.cSecret);
			RequestToken requestToken = twitter.getOAuthRequestToken();
			String page = new String(new URL(requestToken.getAuthorizationURL()).openStream().readAllBytes(), UTF_8);
			// The regex keeps only the digits between "PIN: <b>" and "</b>", which serve as the
			// verifier.
			AccessToken accessToken = twitter.getOAuthAccessToken(requestToken,
					page.replaceAll("(?s).*PIN: <b>(\\d+)</b>.*", "$1"));
			fs.md.setProperties("AccessToken", accessToken.getToken());
			fs.md.setProperties("AccessTokenSecret", accessToken.getTokenSecret());

			int count = fs.md.getMessageCount();
			fs.importTwitter(id);
			assertEquals(count + 25, fs.md.getMessageCount());
			assertEquals(125L, fs.md.getSinceId(id));
			// Status 3 was written with minute 10 + 3 = 13, so its stored created time must read
			// back as that same UTC instant.
			assertEquals("2026-12-01T09:13:00Z", created(id + " status 3"));
			assertEquals(Messages.getString("FortuneSeeker.importDone"), fs.output.getText());

			// The server rereads the file on every request, so this line is served without
			// restarting it.
			Files.writeString(timeline, "126\t" + id + "\t2026-12-02T08:00:00Z\t" + id + " status 26\n",
					StandardOpenOption.APPEND);
			fs.importTwitter(id);
			assertEquals(count + 26, fs.md.getMessageCount());
			assertEquals(126L, fs.md.getSinceId(id));
		} finally {
			// Stops the server process even when an assertion fails.
			stub.destroy();
		}
	}

	static boolean connects(int port) {
		// Any exception, such as a refused connection, means the server is not listening yet.
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	String created(String message) throws SQLException {
		// The cast to varchar(100) lets the message column be matched with = against the bound
		// text.
		PreparedStatement ps = fs.md.getPreparedStatement("select created from message where cast(message as varchar(100)) = ?");
		ps.setString(1, message);
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		// Instant.toString gives ISO 8601 in UTC, the form the time was written in.
		return rs.getTimestamp(1).toInstant().toString();
	}
}
