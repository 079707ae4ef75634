/*
 * Uploads a local file through ApiClient in three steps: an init call returns the upload id, chunk
 * size and chunk count, then each chunk is read from disk at its offset and PUT by index, then a
 * complete call returns the result. upload and uploadAudio both run doUpload and differ only in
 * how they unwrap the returned data.
 */
package com.cylelio.im.net

import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject

/**
 * 分块上传:
 *   init → 逐块读 RandomAccessFile 切片并 uploadPutBytes → complete;返回 data。
 * 图片额外传 thumbSizeKb。
 */
class MediaUploader(private val api: ApiClient) {

    /**
     * Fails with code -1 when the completion data is not a JSON object, for example when the
     * server returns a bare string.
     */
    suspend fun upload(mediaType: String, fileName: String, contentType: String, file: File): JSONObject =
        doUpload(mediaType, fileName, contentType, file) as? JSONObject
            ?: throw ApiException(-1, "完成上传响应异常")

    /** 语音专用快捷:返回 URL(data 为字符串时即 URL,为对象时取 url 字段)。 */
    suspend fun uploadAudio(fileName: String, contentType: String, file: File): String {
        val data = doUpload("audio", fileName, contentType, file)
        return when (data) {
            is String -> data
            is JSONObject -> data.optString("url")
            else -> throw ApiException(-1, "完成上传响应异常")
        }
    }

    private suspend fun doUpload(mediaType: String, fileName: String, contentType: String, file: File): Any? {
        val size = file.length()
        val initBody = JSONObject().put("mediaType", mediaType).put("fileName", fileName)
            .put("contentType", contentType).put("size", size).put("isPermanent", false)
        if (mediaType == "image") initBody.put("thumbSizeKb", 50)
        val init = api.uploadPostJson("/file/upload/chunked/init", initBody) as? JSONObject
            ?: throw ApiException(-1, "初始化上传失败")
        val uploadId = init.optString("uploadId")
        val chunkSize = init.optInt("chunkSize")
        val totalChunks = init.optInt("totalChunks")
        // Only uploadId and chunkSize are checked; a totalChunks of 0 sends no parts before
        // complete is called.
        if (uploadId.isEmpty() || chunkSize <= 0) throw ApiException(-1, "初始化上传响应异常")

        RandomAccessFile(file, "r").use { raf ->
            for (i in 0 until totalChunks) {
                val offset = i.toLong() * chunkSize
                // Example: size 2500 and chunkSize 1000 give offsets 0, 1000 and 2000 with lengths
                // 1000, 1000 and 500; any later index gets len <= 0 and ends the loop.
                val len = minOf(chunkSize.toLong(), size - offset).toInt()
                if (len <= 0) break
                val buf = ByteArray(len)
                // Seeking to the computed offset ties each part to its index, not to where the
                // previous read stopped.
                raf.seek(offset)
                raf.readFully(buf)
                api.uploadPutBytes("/file/upload/chunked/part?uploadId=$uploadId&index=$i", buf)
            }
        }
        // Returned raw, because the data may be an object or a string and each public caller
        // unwraps it in its own way.
        return api.uploadPostJson("/file/upload/chunked/complete?uploadId=$uploadId", JSONObject())
    }
}
