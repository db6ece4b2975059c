/*
 * Checks the queries the app answers from its local store after a card check or a sync: the
 * records prepared for syncing, the user and aboard lookups, the image send flags, the teacher
 * name taken from the grades, and the raw SQL entry points.
 */
package com.velderex.cloud.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velderex.cloud.gps.db.RecordDao;
import com.velderex.cloud.gps.obj.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class DataCallsTest extends AppTestSupport {

	@Test
	public void syncRecordsAndLocalQueriesAnswerFromTheCardChecks() throws Exception {
		inService(1);
		MainActivity main = startMain();
		UdpRequestsTest.tapCard(main, 1000002);
		// Waits until the cloud has the record, so the store holds exactly one checked card before
		// the queries run.
		idleUntil("the record at the cloud", () -> cloud.getCardRecords(1001).size() == 1);

		JSONArray synced = app.getSyncRecords(7);
		assertEquals(1, synced.length());
		JSONObject record = synced.getJSONObject(0);
		assertEquals(1, record.getInt("idx"));
		// The card number comes back as a string, and an unknown bus id gives null rather than an
		// empty array.
		assertEquals("1000002", record.getString("cardNo"));
		assertEquals(2, record.getInt("userId"));
		assertNull(app.getSyncRecords(99));

		RecordDao dao = app.getRecordDao();
		assertEquals(1, dao.getMaxIndex());
		User pupil = dao.getUserByCardNo(1000002, 1);
		assertEquals(2, pupil.getId());
		// Aboard status is 1 only for the tapped user with second argument 1; the same user with
		// 2, and another user with 1, stay 0.
		assertEquals(1, pupil.getAboardStatus());
		assertEquals(1, dao.getUserById(2, 1).getAboardStatus());
		assertEquals(0, dao.getUserById(2, 2).getAboardStatus());
		assertEquals(0, dao.getUserById(3, 1).getAboardStatus());
		assertNull(dao.getUserByCardNo(1000099, 1));

		// A record is listed as having an unsent image only once an image name is stored for it,
		// and it leaves the list when its send flag is set.
		assertEquals(0, dao.getNotSendImage(1).size());
		dao.updateRecordImage(1, "1.jpg");
		assertEquals("1.jpg", dao.getNotSendImage(1).get(0).getImage());
		dao.updateImageSendFlag(1);
		assertEquals(0, dao.getNotSendImage(1).size());
	}

	@Test
	public void teacherNameComesFromTheGradesTeachers() throws Exception {
		startCloud();
		assertEquals(0, app.initData());
		RecordDao dao = app.getRecordDao();
		assertEquals("王芳", dao.getUserById(2).getTeacherName());
	}

	@Test
	public void rawQueriesAndStatementsLeaveTheStoreOpen() throws Exception {
		app.initService();
		RecordDao dao = app.getRecordDao();
		String sql = "select idx, card_no, check_time, record_type, user_id from records";
		// execOther returns true on success. execQuery joins the row's columns with slashes, and
		// the store assigns idx 1; the final getMaxIndex shows the store still answers after both
		// calls.
		assertTrue(dao.execOther("insert into records (card_no, check_time, record_type, user_id) values (1000002, '2026-12-16 08:00:00', 16, 2)"));
		assertEquals("1/1000002/2026-12-16 08:00:00/16/2", dao.execQuery(sql));
		assertEquals(1, dao.getMaxIndex());
	}
}
