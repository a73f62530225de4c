package com.dorsario.lock.library.report;

/**
 * Takes the beans of one class that ReportManager hands on.
 */
public interface Reporter<T> {
	void report(T bean);
}
