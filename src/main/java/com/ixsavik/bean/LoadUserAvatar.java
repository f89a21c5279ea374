/*
 * Returns a user avatar bitmap from a two-level lookup: first the in-memory BitmapCache, then a
 * file in the FileUtil directory. A file hit is decoded and put into the cache, so the next call
 * for the same imageUrl is served from memory. When neither level holds the image, loadImage
 * returns null.
 */
package com.ixsavik.bean;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.ixsavik.utils.BitmapCache;
import com.ixsavik.utils.FileUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadUserAvatar {
	private static final int MAX_THREAD_NUM = 5;
	private ExecutorService threadPools = null;
	private FileUtil fileUtil;
	private BitmapCache bitmapCache = new BitmapCache();

	public LoadUserAvatar(Context context, String local_pic_path) {
		fileUtil = new FileUtil(context, local_pic_path);
		threadPools = Executors.newFixedThreadPool(MAX_THREAD_NUM);
	}

	@SuppressLint("HandlerLeak")
	public Bitmap loadImage(final ImageView imageView, String imageUrl, final ImageDownloadedCallBack imageDownloadedCallBack) {
		// imageUrl is appended directly to the directory path, so it acts as the file name on
		// disk.
		final String filename = fileUtil.getAbsolutePath() + imageUrl;


		Bitmap bitmap = bitmapCache.getBitmap(imageUrl);
		if (bitmap != null) {
			Log.i("aaaa", "image exists in memory");
			return bitmap;
		} else {
			if(fileUtil.isBitmapExists(imageUrl)){
				Log.i("aaaa", "image exists in file" + imageUrl);
				bitmap = BitmapFactory.decodeFile(filename);
				// Caching under the same imageUrl key lets the next lookup skip decoding the file.
				bitmapCache.putBitmap(imageUrl, bitmap);
				return bitmap;
			}
			return null;
		}
	}

	public interface ImageDownloadedCallBack {
		void onImageDownloaded(ImageView imageView, Bitmap bitmap);
	}
}
