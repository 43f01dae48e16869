package com.melvodor.libnakamap.entity;

import io.realm.RealmObject;

/**
 * An asset waiting to be uploaded by an upload task.
 */
public class UploadAssetEntity extends RealmObject {

	private long uploadTaskId;
	private AssetEntity asset;

	public UploadAssetEntity() {
	}

	public UploadAssetEntity(long uploadTaskId, AssetEntity asset) {
		this.uploadTaskId = uploadTaskId;
		this.asset = asset;
	}

	public long getUploadTaskId() {
		return uploadTaskId;
	}

	public AssetEntity getAsset() {
		return asset;
	}
}
