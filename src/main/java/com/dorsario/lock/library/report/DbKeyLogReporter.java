/*
 * Passes each DBKeyLogBean to the KeyReportDB singleton, fetched per call with the stored context,
 * which saves it in key_report.
 */
package com.dorsario.lock.library.report;

import android.content.Context;

import com.dorsario.lock.library.db.KeyReportDB;
import com.dorsario.lock.library.domain.DBKeyLogBean;

/**
 * Saves key log entries in the key_report table.
 */
public class DbKeyLogReporter implements Reporter<DBKeyLogBean> {
	private final Context context;

	public DbKeyLogReporter(Context context) {
		this.context = context;
	}

	@Override
	public void report(DBKeyLogBean bean) {
		KeyReportDB.getInstance(context).saveRecord(bean);
	}
}
