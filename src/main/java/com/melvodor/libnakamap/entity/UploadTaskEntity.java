/*
 * Realm row for one pending chat upload, keyed by an int uid and holding the chat id, the task
 * string, a state number, a URL and a flag for uploading several at once.
 */
package com.melvodor.libnakamap.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A chat upload waiting to be sent.
 */
public class UploadTaskEntity extends RealmObject {

	/**
	 * Realm does not assign this key, so whoever creates the row must choose it.
	 */
	@PrimaryKey
	private int uid;
	private String chatId;
	private String task;
	private int state;
	private String url;
	private boolean multiUpload;

	public UploadTaskEntity() {
	}

	public UploadTaskEntity(int uid, String chatId, String task, int state, String url, boolean multiUpload) {
		this.uid = uid;
		this.chatId = chatId;
		this.task = task;
		this.state = state;
		this.url = url;
		this.multiUpload = multiUpload;
	}

	public int getUid() {
		return uid;
	}

	public String getChatId() {
		return chatId;
	}

	public String getTask() {
		return task;
	}

	public int getState() {
		return state;
	}

	public String getUrl() {
		return url;
	}

	public boolean isMultiUpload() {
		return multiUpload;
	}
}
