/*
 * Headless fragment that outlives activity recreation, holding a bitmap LRU cache found by tag in
 * the given fragment manager.
 */
package com.norrador.taxiapp.premium.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.LruCache;

//retained fragment holding the image cache across configuration changes
public class ImageCache extends Fragment {
	private static final String TAG = "ImageCacheFragment";
	/**
	 * Stays null until a caller creates and assigns the cache.
	 */
	public LruCache<String, Bitmap> _memoryCache = null;

	public static ImageCache getInstance(FragmentManager fm) {
		ImageCache ic = (ImageCache) fm.findFragmentByTag(TAG);
		if (ic == null) {
			ic = new ImageCache();
			fm.beginTransaction().add(ic, TAG).commit();
		}
		
		return ic;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps _memoryCache alive across configuration changes.
		setRetainInstance(true);
	}
}
