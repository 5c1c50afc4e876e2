/*
 * JUnit 3 tests for MessageDb against an embedded Derby database named "derby", covering table
 * drop and create, message insert, fetch, count and delete, getOracle, and the properties and
 * since-id key/value stores. The tests share the on-disk database, so data written by one test is
 * seen by later ones. tearDown shuts Derby down after each test.
 */
package jp.bratenor.fortune.seeker;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import junit.framework.TestCase;

/**
 * メッセージDBのテスト
 * @see	MessageDb
 */
public class MessageDbTest extends TestCase {

	protected void tearDown() {
		// 全部の接続を閉じて、次のテストがロックを待たないようにする。
		try {
			// Derby reports a successful shutdown by throwing SQLException, so the empty catch is
			// the normal path.
			DriverManager.getConnection("jdbc:derby:derby;shutdown=true");
		} catch (SQLException e) {
		}
	}

	public void testGetConnection() throws SQLException {
		MessageDb md = new MessageDb();
		assertNotNull(md.getConnection());
	}

	public void testDroptable() throws SQLException {
		MessageDb md = new MessageDb();
		md.init();
		md.close();
		// 削除が失敗することを検証する。
		assertFalse(md.dropTable());
	}

	public void testCreateTable() throws SQLException {
		MessageDb md = new MessageDb();
		md.init();
		md.close();
		md.dropTable();
		// 作成が失敗することを検証する。
		assertFalse(md.createTable());
	}

	public void testInsertMessage() throws SQLException {
		MessageDb md = new MessageDb();
		md.init();
		md.close();
		md.dropTable();
		md.createTable();
		assertTrue(md.insertMessage("Hello"));
		assertTrue(md.insertMessage("おはよう"));
		assertTrue(md.insertMessage("ベストセラー"));
		// The table was made anew above, so the count is 3 and the second insert has msgId 2.
		assertEquals(3, md.getMessageCount());
		
		Message m1 = md.getMessage(2);
		assertEquals("おはよう", m1.message);
		assertEquals(2, m1.msgId);
		assertEquals(null, m1.deleted);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		// Only the yyyy-MM-dd part is compared, because created holds the time of the insert.
		assertEquals(sdf.format(date), sdf.format(m1.created));
		
	}

	public void testGetOracle() throws SQLException {
		MessageDb md = new MessageDb();
		md.init();
		md.insertMessage("Hello");
		Message m = md.getOracle();
		// At least one row exists after the insert, so getOracle is expected to return a message
		// with a positive msgId.
		assertTrue(m.msgId > 0);
	}

	public void testDeleteMessage() throws SQLException {
		// testInsertMessage makes the table anew with three rows.
		testInsertMessage();
		MessageDb md = new MessageDb();
		// No init is called here; the table and its three rows come from testInsertMessage, so
		// deleting msgId 1 leaves a count of 2.
		assertTrue(md.deleteMessage(1));
		assertEquals(2, md.getMessageCount());
	}

	public void testDropProperties() throws SQLException {
		MessageDb md = new MessageDb();
		md.init();
		md.close();
		// 削除が失敗することを検証する。
		assertFalse(md.dropProperties());
	}

	public void testGetProp() throws SQLException {
		// まずはテーブルを作らないと。
		MessageDb md = new MessageDb();
		md.init();
		// とりあえずnullが帰って来ることの確認
		assertNull(md.getProperties("test"));
		md.setProperties("test", "abc");
		assertEquals("abc", md.getProperties("test"));
		// Setting null clears the value, so the lookup returns null again.
		md.setProperties("test", null);
		assertNull(md.getProperties("test"));
	}

	public void testDropSinceId() throws SQLException {
		MessageDb md = new MessageDb();
		md.init();
		md.close();
		// 削除が失敗することを検証する。
		assertFalse(md.dropSinceIdTable());
	}

	public void testSinceId() throws SQLException {
		// まずはテーブルを作らないと。
		MessageDb md = new MessageDb();
		md.init();
		// とりあえず初期値1が返って来ることの確認
		assertEquals(1L, md.getSinceId("nora"));
		md.setSinceId("nora", 1024L);
		assertEquals(1024L, md.getSinceId("nora"));
		md.setSinceId("nora", 2048L);
		assertEquals(2048L, md.getSinceId("nora"));
		
		// Resetting "nora" to 1 keeps the opening assertion of 1L true on later runs against the
		// same database.
		md.setSinceId("nora", 1L);
	}

}
