package com.nullwire.trace;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * Small replacement for the crash reporter: register() saves each uncaught exception's stack
 * trace to a file in the app's files folder and hands the exception on to the handler that was
 * there before; submitStackTraces() posts the saved traces to the registered url in the
 * background and deletes those sent.
 */
public final class ExceptionHandler {

	private static final String SUFFIX = ".stacktrace";

	private static File folder;
	private static String url;

	public static boolean register(Context context, String serverUrl) {
		folder = context.getFilesDir();
		url = serverUrl;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				StringWriter trace = new StringWriter();
				ex.printStackTrace(new PrintWriter(trace));
				File file = new File(folder, System.currentTimeMillis() + SUFFIX);
				try (OutputStream out = new FileOutputStream(file)) {
					out.write(trace.toString().getBytes("UTF-8"));
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (previous != null) previous.uncaughtException(thread, ex);
			}
		});
		return true;
	}

	public static void submitStackTraces() {
		final File[] traces = folder == null ? null : folder.listFiles((dir, name) -> name.endsWith(SUFFIX));
		if (traces == null || traces.length == 0) return;
		final String server = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (File trace : traces) {
					try {
						byte[] body = ("stacktrace=" + URLEncoder.encode(new String(Files.readAllBytes(trace.toPath()), "UTF-8"), "UTF-8")).getBytes("UTF-8");
						HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
						connection.setRequestMethod("POST");
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						try (OutputStream out = connection.getOutputStream()) {
							out.write(body);
						}
						if (connection.getResponseCode() / 100 == 2) trace.delete();
						connection.disconnect();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
}
