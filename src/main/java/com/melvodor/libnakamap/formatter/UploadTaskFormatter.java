/*
 * Copies the six stored fields of an upload task entity into an UploadValue through its builder.
 * The entity must not be null, or the first getter throws NullPointerException.
 */
package com.melvodor.libnakamap.formatter;

import com.melvodor.libnakamap.entity.UploadTaskEntity;
import com.melvodor.libnakamap.value.UploadValue;

public class UploadTaskFormatter {

	public static UploadValue convertToUploadValue(UploadTaskEntity entity) {
		return UploadValue.builder()
				.uid(entity.getUid())
				.chatId(entity.getChatId())
				.task(entity.getTask())
				.state(entity.getState())
				.url(entity.getUrl())
				.multiUpload(entity.isMultiUpload())
				.build();
	}
}
