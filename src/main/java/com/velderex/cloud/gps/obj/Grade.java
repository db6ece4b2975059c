/*
 * Holds one grade or class row and turns its comma-separated teacher ids into User objects on
 * demand, through the RecordDao it was built with.
 */
package com.velderex.cloud.gps.obj;

import com.velderex.cloud.gps.db.RecordDao;

import java.util.List;

/**
 * 年级/班级. managerId holds the ids of the grade's teachers, comma separated.
 */
public class Grade {
	private RecordDao recordDao;
	private int id; // 年级id
	private String name; // 年级，班级名称
	private String managerId; // 班主任/老师id, 逗号分隔
	private int status;
	/**
	 * Stays null until the first getTeachers call, which fills it. After that the same list is
	 * returned, so teacher changes made later in the database are not seen by this instance.
	 */
	private List<User> teachers = null;

	public Grade(RecordDao recordDao, int id, String name, String managerId,
			int status) {
		this.recordDao = recordDao;
		this.id = id;
		this.name = name;
		this.managerId = managerId;
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public List<User> getTeachers() {
		// Loaded once per instance; RecordDao gives an empty list for a null or empty managerId.
		if (teachers == null) {
			teachers = recordDao.getTeachers(managerId);
		}
		return teachers;
	}
}
