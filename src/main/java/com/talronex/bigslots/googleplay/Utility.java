/*
 * Recursively copies a folder from the app's assets into the file system, overwriting existing
 * files of the same name. A name counts as a folder when AssetManager.list returns entries for it.
 * An IOException stops the copy at that point and is only logged, so files copied earlier stay in
 * place.
 */
package com.talronex.bigslots.googleplay;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utility {

	/**
	 * Copies the asset folder assetDir, with its subfolders, into destDir, replacing files there.
	 */
	public static void CopyAssets(Context context, String assetDir, String destDir) {
		AssetManager assets = context.getAssets();
		try {
			String[] names = assets.list(assetDir);
			new File(destDir).mkdirs();
			for (String name : names) {
				String asset = assetDir + "/" + name;
				File target = new File(destDir, name);
				String[] children = assets.list(asset);
				// Asset paths are joined with '/' to list and recurse into subfolders; names
				// without children are copied as files in 8 KB chunks.
				if (children != null && children.length > 0) {
					CopyAssets(context, asset, target.getPath());
				} else {
					target.getParentFile().mkdirs();
					InputStream in = assets.open(asset);
					OutputStream out = new FileOutputStream(target);
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0;) {
						out.write(buffer, 0, n);
					}
					in.close();
					out.close();
				}
			}
		} catch (IOException e) {
			// Errors do not propagate, so callers cannot tell a partial copy from a full one.
			Log.e("Utility", "CopyAssets " + assetDir + " failed", e);
		}
	}
}
