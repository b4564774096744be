/*
 * Single callback receiving the result of a content download.
 */
package com.dorrinix.util;

public interface DownloaderCallback {

	void downloadCallback(ContentDownloader.Result result);
}
