package com.seltavio.cca.core;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

import unnamed.AppContext;

/**
 * Shares the files the app exports (call logs, lists, support attachments) with other apps. The
 * files live in the app's files folder (res/xml/file_paths, "exports").
 */
public class CallControlFileProvider extends FileProvider {

	/** The provider's authority as the manifest declares it. */
	private static String getAuthority(Context context) {
		return context.getPackageName() + ".fileprovider";
	}

	/**
	 * The export file of that name in the app's files folder; an older file of the name is removed,
	 * so the export starts empty.
	 */
	public static File getFile(String name) {
		File file = new File(AppContext.getContext().getFilesDir(), name);
		if (file.exists() && !file.delete()) {
			unnamed.LogHelper.logWarning(CallControlFileProvider.class, "Unable to remove the old " + name);
		}
		return file;
	}

	/**
	 * The content uri other apps read the file by.
	 */
	public static Uri getUri(File file) {
		Context context = AppContext.getContext();
		return getUriForFile(context, getAuthority(context), file);
	}
}
