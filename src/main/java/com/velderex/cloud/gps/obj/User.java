/*
 * Holds one user's profile (type, name, sex, photo, grade id, card, mobile, status, expiry and
 * aboard flags) and fetches related data on demand through the RecordDao given to the constructor.
 * Grade, teachers and student contacts come from that DAO when asked for. getSpeakName turns names
 * that carry bracketed pinyin hints into text for speech, using the static pinyin lookup resource.
 */
package com.velderex.cloud.gps.obj;

import com.velderex.cloud.gps.db.RecordDao;
import com.velderex.cloud.gps.utils.Constants;
import com.velderex.cloud.gps.utils.ImageUtil;
import com.velderex.cloud.gps.utils.PinyinToChineseResource;
import com.velderex.cloud.gps.utils.PinyinUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class User implements Constants {
	public static final int TYPE_ADMIN = 0;
	public static final int TYPE_TEACHER = 1;
	public static final int TYPE_STUDENT = 2;

	private int id; // 用户id
	private int userType; // 用户类型 0：管理员，1：教师，2：学生
	private String name; // 用户名称
	private int sex; // 用户性别
	private String image; // 头像图片url
	private List<UserRelation> relations = null; // 学生联系人
	private Grade grade = null; // 年级，班级名称
	private RecordDao recordDao = null;
	private int gradeId;
	private int cardStatus;
	private String mobile;
	private int status;
	private int expire;
	private int aboardStatus;

	private static PinyinToChineseResource res = PinyinToChineseResource
			.getInstance(); // 汉语拼音->汉字 字符串转换辅助类
	/**
	 * Matches one Han character, optional spaces, then plain or tone-marked letters inside ASCII
	 * round or square brackets or the full-width （ or 【 forms; group 2 is the pinyin, e.g.
	 * 李明(míng) matches 明(míng).
	 */
	private static Pattern pattern = Pattern
			.compile("([\u4e00-\u9fa5])[ ]*[\\(\\[（【]([a-zA-Zà-ǜ]+)[\\)\\]）】]");

	public User(RecordDao recordDao, int id, int userType, String name,
			int sex, String image) {
		this.recordDao = recordDao;
		this.id = id;
		this.userType = userType;
		this.name = name;
		this.sex = sex;
		this.image = image;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * 获取一个用于朗读的姓名
	 * 
	 * <p>
	 * 如果姓名中存在汉语拼音辅助标注, 则使用汉语拼音转换为汉字进行朗读.
	 * 
	 * @return 用于朗读的姓名
	 */
	public String getSpeakName() {
		// Rebuilt piece by piece: text between matches is copied, each whole match shrinks to one
		// character, and the tail is appended. For 李明(míng) the prefix 李 is copied, then 明(míng)
		// becomes the character found for the numbered-tone form of míng, or 明 itself if none is
		// found.
		Matcher matcher = pattern.matcher(name);

		boolean found = false;
		StringBuilder buffer = new StringBuilder();
		int start = 0;
		while (matcher.find()) {
			found = true;
			int newStart = matcher.start();
			int newEnd = matcher.end();
			if (newStart > start) {
				String prefix = name.substring(start, newStart);
				buffer.append(prefix);
			}
			char oldHanyu = name.charAt(newStart);
			String pinyinStr = matcher.group(2);
			String pinyinTone = PinyinUtils.convertToneMark2ToneNumber(pinyinStr);
			char newHanyu = res.getHanyu(pinyinTone);
			// char is unsigned, so only a zero result falls back to the original character.
			if (newHanyu > 0) {
				buffer.append(newHanyu);
			} else {
				buffer.append(oldHanyu);
			}

			start = newEnd;
		}
		// start is past a match whenever found is true, so this appends any text left after the
		// last match; with no match the name is returned untouched.
		if (start > 0 && start < name.length()) {
			String suffix = name.substring(start);
			buffer.append(suffix);
		}

		return found ? buffer.toString() : name;
	}

	public int getSex() {
		return sex;
	}

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	/**
	 * Looked up from recordDao on every call and not stored; a gradeId of zero or below yields
	 * null.
	 */
	public Grade getGrade() {
		return (grade == null && gradeId > 0) ? recordDao
				.getGradeById(gradeId) : null;
	}

	public String getGradeName() {
		Grade grade = getGrade();
		return grade != null ? grade.getName() : "";
	}

	public String getImage() {
		return image;
	}

	public String getShowImage() {
		return ImageUtil.getImageUrl(image, "_large");
	}

	/**
	 * Students load their contacts once and keep them; other types get null. A null from the DAO
	 * leaves the field null, so the next call queries again.
	 */
	public List<UserRelation> getRelations() {
		if (isStudent()) {
			if (relations == null) {
				relations = recordDao.getRelations(id);
			}
		}
		return relations;
	}

	public int getCardStatus() {
		return cardStatus;
	}

	public void setCardStatus(int cardStatus) {
		this.cardStatus = cardStatus;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getUserType() {
		return userType;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public boolean isStudent() {
		return userType == TYPE_STUDENT;
	}

	public int getExpire() {
		return expire;
	}

	public void setExpire(int expire) {
		this.expire = expire;
	}

	public int getAboardStatus() {
		return aboardStatus;
	}

	public void setAboardStatus(int aboardStatus) {
		this.aboardStatus = aboardStatus;
	}

	/**
	 * Adds bits to the existing ones, e.g. 1 then 4 leaves 5; setAboardStatus overwrites instead.
	 */
	public void addAboardStatus(int aboardStatus) {
		this.aboardStatus |= aboardStatus;
	}

	public String getTeacherName() {
		User teacher = getTeacher();
		return teacher != null ? teacher.getName() : "";
	}

	public String getTeacherMobile() {
		User teacher = getTeacher();
		return teacher != null ? teacher.getMobile() : "";
	}

	private List<User> getTeachers() {
		Grade grade = getGrade();
		return grade != null ? grade.getTeachers() : null;
	}

	/**
	 * The first teacher listed for the grade counts; with no grade or an empty list the name and
	 * mobile getters return an empty string.
	 */
	private User getTeacher() {
		List<User> teachers = getTeachers();
		return teachers != null && teachers.size() > 0 ? teachers.get(0) : null;
	}

}
