package com.dorsario.lock.library.report;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each reported bean to the reporter registered for its class; one reporter a class, the
 * last one added wins.
 */
public class ReportManager {
	private static ReportManager instance;

	private final Map<Class<?>, Reporter<?>> reporters = new ConcurrentHashMap<Class<?>, Reporter<?>>();

	public static synchronized ReportManager getInstance(Context context) {
		if (instance == null) {
			instance = new ReportManager();
		}
		return instance;
	}

	public <T> void addReporter(Class<T> type, Reporter<T> reporter) {
		reporters.put(type, reporter);
	}

	@SuppressWarnings("unchecked")
	public <T> void report(T bean) {
		Reporter<T> reporter = (Reporter<T>) reporters.get(bean.getClass());
		if (reporter != null) {
			reporter.report(bean);
		}
	}
}
