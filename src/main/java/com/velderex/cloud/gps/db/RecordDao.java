/*
 * Keeps card-swipe records, users, grades, cards and relations in a local SQLite database, using
 * one writable handle that the constructor opens and every method shares. JSON objects are
 * upserted into users and grades by id, and a user's cards and relations are replaced as a whole.
 * Records are inserted locally or copied from JSON, and are later flagged once their image has
 * been sent. Queries map cursor columns by position into CardRecord, User, Grade and UserRelation
 * objects, and each User or Grade receives this DAO. All times are stored as text in the df
 * pattern, so the day filters in SQL compare strings that sort in time order.
 */
package com.velderex.cloud.gps.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velderex.cloud.gps.obj.CardRecord;
import com.velderex.cloud.gps.obj.Grade;
import com.velderex.cloud.gps.obj.User;
import com.velderex.cloud.gps.obj.UserRelation;
import com.velderex.cloud.gps.utils.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordDao implements Constants {

	private static final String TAG = "RecordDao";

	private SQLiteDatabase db;
	private SqliteDBHelper sqliteDBHelper;
	/**
	 * Formatter used for every check_time read and write; the zero-padded, year-first pattern
	 * makes a later time always compare greater as text, which the check_time>=? filters rely on.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The database is opened once here and the same handle serves every later call, so no method
	 * opens or reopens it.
	 */
	public RecordDao(Context context) {
		this.sqliteDBHelper = new SqliteDBHelper(context);
		this.db = this.sqliteDBHelper.getWritableDatabase();
	}

	/**
	 * Returns records that have an image with image_send_flag still 0, from midnight `days` days
	 * before today onward, newest first; for example, days=2 sets the cutoff to midnight two days
	 * before today.
	 */
	public List<CardRecord> getNotSendImage(int days) {
		String sql = "select idx, card_no, check_time, record_type, user_id, image, image_send_flag from records where image IS NOT NULL AND image_send_flag=? AND check_time>=? ORDER BY check_time DESC";
		Calendar ca = Calendar.getInstance();
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		// A days value of zero or less leaves the cutoff at today's midnight.
		if(days > 0){
			ca.add(Calendar.DAY_OF_YEAR, -days);
		}
		// Formatting drops milliseconds, so the MILLISECOND field, which is never reset, does not
		// move the bound.
		String todayStart = df.format(ca.getTime());
		Cursor cursor = this.db.rawQuery(sql, new String[] {
				String.valueOf(0), todayStart });
		List<CardRecord> cardRecordList = new ArrayList<CardRecord>();

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int idx = cursor.getInt(0);
			int cardNo = cursor.getInt(1);
			// parseDate yields null instead of throwing, so a row with an unparseable time still
			// appears in the list with a null time.
			Date checkTime = parseDate(cursor.getString(2));
			int recordType = cursor.getInt(3);
			int userId = cursor.getInt(4);
			String image = cursor.getString(5);
			int imageSendFlag = cursor.getInt(6);
			CardRecord record = new CardRecord(idx, cardNo, checkTime);
			record.setRecordType(recordType);
			record.setUserId(userId);
			record.setImage(image);
			record.setImageSendFlag(imageSendFlag);
			cardRecordList.add(record);
			cursor.moveToNext();
		}
		cursor.close();
		return cardRecordList;
	}

	/**
	 * An idx above 0 selects that row; zero or below selects the row with the highest idx. Returns
	 * null when nothing matches, and throws if check_time does not parse with df.
	 */
	public CardRecord getRecord(int idx) throws Exception {
		String sql = "select idx, card_no, check_time, record_type, user_id, image, image_send_flag, door_number, door_use, baidu_x, baidu_y, body_temp, bus_id, site_id, flag from records";
		String[] selectionArgs = null;
		if (idx > 0) {
			sql += " where idx=?";
			selectionArgs = new String[] { String.valueOf(idx) };
		} else {
			sql += " ORDER BY idx DESC limit 1";
		}
		// selectionArgs stays null on the ORDER BY branch because that SQL has no placeholder.
		Cursor cursor = this.db.rawQuery(sql, selectionArgs);
		cursor.moveToFirst();
		CardRecord record = null;
		if (!cursor.isAfterLast()) {
			int recordIdx = cursor.getInt(0);
			int cardNo = cursor.getInt(1);
			Date checkTime = df.parse(cursor.getString(2));
			int recordType = cursor.getInt(3);
			int userId = cursor.getInt(4);
			String image = cursor.getString(5);
			int imageSendFlag = cursor.getInt(6);
			int doorNumber = cursor.getInt(7);
			int doorUse = cursor.getInt(8);
			double baiduX = cursor.getDouble(9);
			double baiduY = cursor.getDouble(10);
			float bodyTemp = cursor.getFloat(11);
			int busId = cursor.getInt(12);
			int siteId = cursor.getInt(13);
			int flag = cursor.getInt(14);
			record = new CardRecord(recordIdx, cardNo, checkTime);
			record.setRecordType(recordType);
			record.setUserId(userId);
			record.setImage(image);
			record.setImageSendFlag(imageSendFlag);
			record.setDoorNumber(doorNumber);
			record.setDoorUse(doorUse);
			record.setBaiduX(baiduX);
			record.setBaiduY(baiduY);
			record.setBodyTemp(bodyTemp);
			record.setBusId(busId);
			record.setSiteId(siteId);
			record.setFlag(flag);
		}
		cursor.close();
		return record;
	}

	/**
	 * Upserts one user by id. All required fields are read before any write, so a missing key
	 * throws JSONException and leaves the tables unchanged.
	 */
	public void addUser(JSONObject user) throws Exception {

		int userId = user.getInt("id");
		User currentUser = this.getUserById(userId);

		ContentValues values = new ContentValues();
		values.put("name", user.getString("name"));
		values.put("user_type", user.getString("userType"));
		values.put("status", user.getString("status"));
		values.put("grade_id", user.getString("gradeId"));
		values.put("image", user.getString("image"));
		values.put("mobile", user.getString("mobile"));
		values.put("teachers", user.getString("teachers"));
		values.put("expire", user.getString("expire"));

		if (currentUser == null) {
			// The id goes in only on insert, so an update never alters the key it matches on.
			values.put("id", userId);
			this.db.insert("users", null, values);
		} else {
			this.db.update("users", values, "id=?",
					new String[] { String.valueOf(userId) });
		}
		// isNull is true for an absent key as well as a JSON null, so stored cards and relations
		// are kept unless the JSON carries an array to replace them.
		if (!user.isNull("cards")) {
			updateCards(userId, user.getJSONArray("cards"));
		}
		if (!user.isNull("relations")) {
			updateRelations(userId, user.getJSONArray("relations"));
		}
	}

	/**
	 * Upserts a grade by id, the same way addUser does; getGradeById returning null is what
	 * selects the insert.
	 */
	public void addGrade(JSONObject jsonGrade) throws Exception {

		int gradeId = jsonGrade.getInt("id");
		Grade currentGrade = this.getGradeById(gradeId);
		ContentValues values = new ContentValues();
		values.put("name", jsonGrade.getString("name"));
		values.put("manager_id", jsonGrade.getString("managerId"));
		values.put("status", jsonGrade.getInt("status"));

		if (currentGrade == null) {
			values.put("id", gradeId);
			this.db.insert("grades", null, values);
		} else {
			this.db.update("grades", values, "id=?",
					new String[] { String.valueOf(gradeId) });
		}
	}

	/**
	 * A null or empty image returns early, so an image already stored is never overwritten with
	 * nothing.
	 */
	public void updateRecordImage(int idx, String image) {
		if ((image == null) || (image.equals(""))) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("image", image);
		this.db.update("records", values, "idx=?",
				new String[] { String.valueOf(idx) });
	}

	/**
	 * After this the row no longer matches getNotSendImage, which asks for image_send_flag=0.
	 */
	public void updateImageSendFlag(int idx) {
		ContentValues values = new ContentValues();
		values.put("image_send_flag", 1);
		this.db.update("records", values, "idx=?",
				new String[] { String.valueOf(idx) });
	}

	/**
	 * Deletes all of the user's cards and then inserts the array, so an empty array leaves the
	 * user with no cards.
	 */
	public void updateCards(long userId, JSONArray cards) throws Exception {
		this.db.delete("user_card", "user_id=?",
				new String[] { String.valueOf(userId) });

		for (int i = 0; i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			ContentValues cv = new ContentValues();
			cv.put("user_id", userId);
			cv.put("card_no", card.getString("cardNo"));
			cv.put("status", card.getString("status"));
			this.db.insert("user_card", null, cv);
		}
	}

	/**
	 * Replaces the relations the same way: delete by user_id, then insert each array entry.
	 */
	private void updateRelations(long userId, JSONArray relations)
			throws Exception {
		this.db.delete("user_relation", "user_id=?",
				new String[] { String.valueOf(userId) });
		for (int i = 0; i < relations.length(); i++) {
			JSONObject rel = relations.getJSONObject(i);
			ContentValues cv = new ContentValues();
			cv.put("user_id", userId);
			cv.put("call_name", rel.getString("callName"));
			cv.put("name", rel.getString("name"));
			cv.put("mobile", rel.getString("mobile"));
			cv.put("image", rel.getString("image"));
			db.insert("user_relation", null, cv);
		}
	}

	/**
	 * Adds the OR of today's door_use values at doorId to the plain lookup, and skips that query
	 * when no user is found.
	 */
	public User getUserById(int userId, int doorId) {
		User user = getUserById(userId);
		if (user != null) {
			user.setAboardStatus(getAboardStatus(userId, doorId));
		}
		return user;
	}

	/**
	 * Returns null when no row has this id. The card status is fixed at 1 here, because no
	 * user_card row is read; getUserByCardNo takes the real value instead.
	 */
	public User getUserById(int userId) {

		String sql = "select id, user_type, name, sex, grade_id, image, mobile, teachers, status, expire from users where id=?";
		Cursor cursor = this.db.rawQuery(sql,
				new String[] { String.valueOf(userId) });
		cursor.moveToFirst();
		User user = null;
		if (!cursor.isAfterLast()) {
			int userType = cursor.getInt(1);
			String name = cursor.getString(2);
			int sex = cursor.getInt(3);
			int gradeId = cursor.getInt(4);
			String image = cursor.getString(5);
			String mobile = cursor.getString(6);
			int status = cursor.getInt(8);
			int expire = cursor.getInt(9);
			user = new User(this, userId, userType, name, sex, image);
			user.setCardStatus(1);
			user.setMobile(mobile);
			user.setGradeId(gradeId);
			user.setStatus(status);
			user.setExpire(expire);
		}
		cursor.close();
		return user;
	}

	/**
	 * Only records at this door from today's midnight onward count, and the loop's order does not
	 * matter for the OR; with no records the result is 0, and door_use values 1 and 2 give 3.
	 */
	public int getAboardStatus(int userId, int doorId) {
		String sql = "select idx, record_type, card_no, check_time, door_use from records where user_id=? and check_time>=? and door_number=? order by check_time desc";
		Calendar ca = Calendar.getInstance();
		ca.set(Calendar.HOUR_OF_DAY, 0);
		ca.set(Calendar.MINUTE, 0);
		ca.set(Calendar.SECOND, 0);
		String todayStart = df.format(ca.getTime());
		Cursor cursor = this.db.rawQuery(sql, new String[] {
				String.valueOf(userId), todayStart, String.valueOf(doorId) });
		cursor.moveToFirst();
		// door_use flags of today's records at this door are combined bitwise
		int aboardStatus = 0;
		while (!cursor.isAfterLast()) {
			int doorUse = cursor.getInt(4);
			aboardStatus |= doorUse;
			cursor.moveToNext();
		}
		cursor.close();
		return aboardStatus;
	}

	/**
	 * Returns null when the id is absent; addGrade depends on this to decide between insert and
	 * update.
	 */
	public Grade getGradeById(int id) {
		String sql = "select id, name, manager_id, status from grades where id=?";
		Cursor cursor = this.db.rawQuery(sql,
				new String[] { String.valueOf(id) });
		cursor.moveToFirst();
		Grade grade = null;
		if (!cursor.isAfterLast()) {
			String gradeName = cursor.getString(1);
			String managerId = cursor.getString(2);
			int status = cursor.getInt(3);
			grade = new Grade(this, id, gradeName, managerId, status);
		}
		cursor.close();
		return grade;
	}

	/**
	 * A null or empty key returns an empty list without a query. Otherwise the key is trimmed and
	 * lowercased, then matched as a substring of name or name_pinyin; for example " Li " becomes
	 * "%li%". Users with a negative status are excluded.
	 */
	public List<User> searchUser(String key, int userType, int limit) {
		List<User> users = new ArrayList<User>();
		if ((key != null) && (!key.equals(""))) {
			key = key.trim().toLowerCase();
			String sql = "select id, user_type, name, sex, grade_id, image, mobile, teachers, status, expire from users where user_type=? and status >= 0 and (name like ? or name_pinyin like ?)";
			// limit is an int, so only digits are appended; zero or below means no LIMIT.
			if (limit > 0) {
				sql += " LIMIT " + limit;
			}
			String pattern = "%" + key + "%";
			Cursor cursor = db.rawQuery(sql,
					new String[] { String.valueOf(userType), pattern, pattern });
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int id = cursor.getInt(0);
				String name = cursor.getString(2);
				int sex = cursor.getInt(3);
				int gradeId = cursor.getInt(4);
				String image = cursor.getString(5);
				String mobile = cursor.getString(6);
				int status = cursor.getInt(8);
				int expire = cursor.getInt(9);
				// userType comes from the argument, which equals the column value because of the
				// WHERE filter.
				User user = new User(this, id, userType, name, sex, image);
				user.setMobile(mobile);
				user.setGradeId(gradeId);
				user.setStatus(status);
				user.setExpire(expire);
				users.add(user);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return users;
	}

	/**
	 * Lists every grade whose status is zero or above, in the order the database returns them.
	 */
	public List<Grade> getGrades() {
		List<Grade> grades = new ArrayList<Grade>();
		String sql = "select id, name, manager_id, status from grades where status >= 0";
		Cursor cursor = db.rawQuery(sql, new String[] {});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(0);
			String gradeName = cursor.getString(1);
			String managerId = cursor.getString(2);
			int status = cursor.getInt(3);
			Grade grade = new Grade(this, id, gradeName, managerId, status);
			grades.add(grade);
			cursor.moveToNext();
		}
		cursor.close();
		return grades;
	}

	/**
	 * Door and location overload: body temperature is written as 0.
	 */
	public CardRecord addRecord(int cardNo, Date checkTime, int userId,
			int recordType, int doorNumber, int doorUse, double baiduX,
			double baiduY, int busId, int siteId, int flag) {
		return this.addRecord(cardNo, checkTime, userId, recordType,
				doorNumber, doorUse, baiduX, baiduY, 0, busId, siteId, flag);
	}

	/**
	 * Temperature overload: the type is RECORD_TYPE_TEMP, and door, door use, coordinates, bus,
	 * site and flag are all 0.
	 */
	public CardRecord addRecord(int cardNo, Date checkTime, int userId,
			float bodyTemp) {
		return this.addRecord(cardNo, checkTime, userId,
				CardRecord.RECORD_TYPE_TEMP, 0, 0, 0, 0, bodyTemp, 0, 0, 0);
	}

	/**
	 * Inserts the record, then builds the returned CardRecord from the arguments plus the new idx;
	 * image fields stay unset on the returned object.
	 */
	private CardRecord addRecord(int cardNo, Date checkTime, int userId,
			int recordType, int doorNumber, int doorUse, double baiduX,
			double baiduY, float bodyTemp, int busId, int siteId, int flag) {
		ContentValues values = new ContentValues();
		values.put("record_type", recordType);
		values.put("card_no", cardNo);
		values.put("user_id", userId);
		values.put("door_number", doorNumber);
		values.put("door_use", doorUse);
		values.put("check_time ", df.format(checkTime));
		values.put("baidu_x", baiduX);
		values.put("baidu_y", baiduY);
		values.put("body_temp", bodyTemp);
		values.put("bus_id", busId);
		values.put("site_id", siteId);
		values.put("flag", flag);
		db.insert("records", null, values);

		// last_insert_rowid() is scoped to the connection, so on this shared handle it reads the
		// rowid of the insert just made, provided no other insert runs on db in between.
		String sql = "SELECT last_insert_rowid()";
		Cursor cursor = db.rawQuery(sql, null);
		cursor.moveToFirst();
		int idx = cursor.getInt(0);
		CardRecord cardRecord = new CardRecord(idx, cardNo, checkTime);
		cardRecord.setRecordType(recordType);
		cardRecord.setUserId(userId);
		cardRecord.setDoorNumber(doorNumber);
		cardRecord.setDoorUse(doorUse);
		cardRecord.setBaiduX(baiduX);
		cardRecord.setBaiduY(baiduY);
		cardRecord.setBodyTemp(bodyTemp);
		cardRecord.setBusId(busId);
		cardRecord.setSiteId(siteId);
		cardRecord.setFlag(flag);
		cursor.close();
		return cardRecord;
	}

	/**
	 * Copies a record keeping the JSON's own idx, and writes only idx, card_no and check_time. An
	 * empty cardNo is stored as 0, and a non-numeric one throws NumberFormatException before the
	 * insert.
	 */
	public CardRecord addRecord(JSONObject maxRecord) throws Exception {

		ContentValues values = new ContentValues();
		int idx = maxRecord.getInt("idx");
		String cardNoStr = maxRecord.getString("cardNo");
		String checkTimeStr = maxRecord.getString("checkTime");
		values.put("idx", idx);

		int cardNo = 0;
		if (cardNoStr != null && !cardNoStr.equals("")) {
			cardNo = Integer.parseInt(cardNoStr);
		}
		values.put("card_no", cardNo);
		// checkTime is stored as received and parsed only after the insert, so text in another
		// format is written first and then ParseException is thrown.
		values.put("check_time ", checkTimeStr);
		db.insert("records", null, values);
		Date checkTime = df.parse(checkTimeStr);
		return new CardRecord(idx, cardNo, checkTime);
	}

	/**
	 * Joins users to user_card and uses only the first matching row; unlike getUserById, the card
	 * status comes from the user_card row, and the aboard status for doorId is filled in.
	 */
	public User getUserByCardNo(int cardNo, int doorId) {

		String sql = "select user.id, user.user_type, user.name, user.sex, user.grade_id, user.image, user.mobile, user.teachers, user.status, card.status, user.expire from users user, user_card card "
				+ " where user.id=card.user_id and card.card_no=?";
		Cursor cursor = this.db.rawQuery(sql,
				new String[] { String.valueOf(cardNo) });
		User user = null;
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			int id = cursor.getInt(0);
			int userType = cursor.getInt(1);
			String name = cursor.getString(2);
			int sex = cursor.getInt(3);
			int gradeId = cursor.getInt(4);
			String image = cursor.getString(5);
			String mobile = cursor.getString(6);
			int status = cursor.getInt(8);
			int cardStatus = cursor.getInt(9);
			int expire = cursor.getInt(10);
			user = new User(this, id, userType, name, sex, image);
			user.setMobile(mobile);
			user.setGradeId(gradeId);
			user.setCardStatus(cardStatus);
			user.setStatus(status);
			user.setExpire(expire);
			user.setAboardStatus(getAboardStatus(id, doorId));
		}
		cursor.close();
		return user;
	}

	/**
	 * Returns the user's relations in row order, or an empty list when there are none; id is an
	 * int, so the appended text is only digits.
	 */
	public List<UserRelation> getRelations(int id) {

		String sql = "select call_name, name, mobile, image from user_relation  where user_id="
				+ id;
		Cursor cursor = this.db.rawQuery(sql, null);
		List<UserRelation> relations = new ArrayList<UserRelation>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String callName = cursor.getString(0);
			String name = cursor.getString(1);
			String mobile = cursor.getString(2);
			String image = cursor.getString(3);
			relations.add(new UserRelation(callName, name, mobile, image));
			cursor.moveToNext();
		}
		cursor.close();
		return relations;
	}

	/**
	 * Expects comma-separated ids and skips blank pieces, adding one ? per id; "3, 7,,9" gives
	 * "?,?,?" with arguments 3, 7 and 9. If nothing remains, an empty list is returned with no
	 * query.
	 */
	public List<User> getTeachers(String ids) {
		if ((ids == null) || (ids.equals(""))) {
			return Collections.emptyList();
		}
		List<String> idArgs = new ArrayList<String>();
		StringBuilder placeholders = new StringBuilder();
		for (String part : ids.split(",")) {
			String value = part.trim();
			if (value.length() == 0) {
				continue;
			}
			if (placeholders.length() > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
			idArgs.add(value);
		}
		if (idArgs.isEmpty()) {
			return Collections.emptyList();
		}
		String sql = "select id, user_type, name, sex, image, mobile, status, expire from users where status >=0 and id IN ("
				+ placeholders + ")";
		Cursor cursor = this.db.rawQuery(sql,
				idArgs.toArray(new String[idArgs.size()]));
		// Rows come back in database order, not the order of ids, and grade id is not set on these
		// users.
		List<User> users = new ArrayList<User>();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int id = cursor.getInt(0);
			int userType = cursor.getInt(1);
			String name = cursor.getString(2);
			int sex = cursor.getInt(3);
			String image = cursor.getString(4);
			String mobile = cursor.getString(5);
			int status = cursor.getInt(6);
			int expire = cursor.getInt(7);
			User user = new User(this, id, userType, name, sex, image);
			user.setMobile(mobile);
			user.setStatus(status);
			user.setExpire(expire);
			users.add(user);
			cursor.moveToNext();
		}
		cursor.close();
		return users;
	}

	/**
	 * Returns the highest idx currently in records.
	 */
	public int getMaxIndex() {

		String sql = "select MAX(idx) from records";
		Cursor cursor = this.db.rawQuery(sql, null);
		cursor.moveToFirst();

		int maxIndex = cursor.getInt(0);
		cursor.close();

		return maxIndex;
	}

	/**
	 * Counts every user row, including those with a negative status.
	 */
	public int getUserCount() {
		String sql = "select COUNT(*) from users";
		Cursor cursor = this.db.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Counts every grade row, including those with a negative status.
	 */
	public int getGradeCount() {
		String sql = "select COUNT(*) from grades";
		Cursor cursor = this.db.rawQuery(sql, null);
		cursor.moveToFirst();
		int count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Runs the given query and joins the first five columns of each row as "a/b/c/d/e", with "#"
	 * between rows and the trailing "#" removed; two rows give "1/a/b/c/d#2/e/f/g/h". No rows
	 * gives "", and a RuntimeException is printed and returns null.
	 */
	public String execQuery(String sql) {
		String result = null;
		Cursor cursor = null;
		try {
			cursor = this.db.rawQuery(sql, null);
			cursor.moveToFirst();
			StringBuffer sb = new StringBuffer();
			while (!cursor.isAfterLast()) {
				sb.append(
						cursor.getInt(0) + "/" + cursor.getString(1) + "/"
								+ cursor.getString(2) + "/"
								+ cursor.getString(3) + "/"
								+ cursor.getString(4) + "#");
				cursor.moveToNext();
			}
			return sb.length() == 0 ? "" : sb.deleteCharAt(sb.length() - 1).toString();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including the early return inside try.
			if (cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Returns null instead of throwing when the text does not match df.
	 */
	private Date parseDate(String dateStr) {
		Date result = null;
		try {
			result = df.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs one statement inside a transaction. On a RuntimeException, setTransactionSuccessful is
	 * skipped, so endTransaction rolls back and false is returned.
	 */
	public boolean execOther(String sql) {
		this.db.beginTransaction();
		boolean result = true;
		try {
			this.db.execSQL(sql);
			this.db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			result = false;
			e.printStackTrace();
		} finally {
			this.db.endTransaction();
		}
		return result;
	}
}
