package com.testin.agent.a;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.TestinUncaughtExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton crash handler. It uploads a report, then passes the crash to testinHandler if set,
 * otherwise to the default handler captured at construction.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance;
	private Thread.UncaughtExceptionHandler defaultHandler;
	Context context;
	// Set by the upload threads and polled by sendBlocking, so volatile.
	volatile boolean done = false;
	// Set once the crash report of an uncaught exception has been sent.
	volatile boolean crashSent = false;
	boolean disabled = false;

	public static TestinUncaughtExceptionHandler testinHandler;

	/**
	 * Captures whatever default handler is installed at this moment. It becomes the fallback when
	 * testinHandler is null.
	 */
	private CrashHandler(Context context) {
		this.context = context;
		// 获取系统默认的UncaughtException处理器
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static CrashHandler getInstance(Context context) {
		if (instance == null) {
			instance = new CrashHandler(context);
		}
		return instance;
	}

	// 供同包中的上传线程调用
	static void submitReport(CrashHandler handler, com.testin.agent.b.a rp) {
		handler.submit(rp);
	}

	private void submit(com.testin.agent.b.a rp) {
		com.testin.agent.c.m pr = new com.testin.agent.c.m();
		com.testin.agent.b.c cachedRp = new com.testin.agent.b.c(context);
		com.testin.agent.c.m mExra = cachedRp.b();
		// Uploads only when e.c.a(context) holds and either e.g.h() is true or the wifi-only
		// setting is off. Otherwise the report is kept via e.a.a(context, rp).
		if (com.testin.agent.e.c.a(context) && (com.testin.agent.e.g.h() || !h.a.isReportOnlyWifi())) {
			// submit report
			switch (Integer.valueOf(rp.c())) {
			case 10:
				pr.a("submit");
				pr.b(com.testin.agent.e.a.a(rp));
				break;
			case 11:
				pr.a("exception");
				pr.b(com.testin.agent.e.a.b(rp));
				break;
			}
			JSONArray allDatas = new JSONArray();
			allDatas.put(pr.a());
			// A cached extra report, when present, travels in the same request.
			if (mExra != null) {
				allDatas.put(mExra.a());
			}
			try {
				com.testin.agent.e.g.a((Long) null);
				int network = com.testin.agent.e.d.f(context);

				String ret = k.a(com.testin.agent.e.c.a("/cpi/crash"), allDatas.toString(), "submore", network);

				// An empty reply counts as a failure, and the report is kept for later.
				if (TextUtils.isEmpty(ret)) {
					// error
					com.testin.agent.e.a.a(context, rp);
				} else {
					JSONObject obj = new JSONObject(ret);
					// "en" 0 means accepted. Any other value keeps the report again.
					switch (obj.getInt("en")) {
					// 成功
					case 0:
						if (mExra != null) {
							cachedRp.a(-1);
						}
						break;
					// 一般错误
					// 如果为一般错误，则cache下来
					default:
						com.testin.agent.e.a.a(context, rp);
						if (mExra != null) {
							cachedRp.b(-1);
						}
						break;
					}
				}

			} catch (Exception e) {
				com.testin.agent.e.a.a(context, rp);
				reportError(e);
			} finally {
				// Sets done even on an exception, so the wait loop in sendBlocking ends.
				done = true;
			}
		} else {
			com.testin.agent.e.a.a(context, rp);
			done = true;
		}

	}

	/**
	 * Errors here are swallowed so that reporting an SDK error never throws to the caller.
	 */
	public static void reportError(Exception e) {
		try {
			if (com.testin.agent.e.g.h() || !h.a.isReportOnlyWifi()) {
				JSONObject summary = new JSONObject();
				summary.put("et", com.testin.agent.e.g.a(e));

				String dataInfo = summary.toString();
				if (com.testin.agent.e.c.a(h.b)) {
					k.a(com.testin.agent.e.c.a("/cpi/crash"), dataInfo, "sdkcatch", 30 * 1000);
				}
			}
		} catch (Exception e1) {
			// do nothing!
		}

	}

	/**
	 * Polls done every 1 ms until the upload thread finishes. done is cleared first, so an earlier
	 * send does not end the wait.
	 */
	public void sendBlocking(int cid, String tb, String msg) {
		if (this.context == null) {
			reportError(new Exception("mContext is null"));
		} else {
			com.testin.agent.e.g.a((Long) null);
			done = false;
			new e(this, cid, tb, msg).start();
			while (!done) {
				try {
					Thread.sleep(1);
				} catch (Exception e) {
					reportError(e);
				}
			}
		}
	}

	/**
	 * Returns at once. Skipped when there is no context or the handler is disabled.
	 */
	public void sendAsync(int cid, String tb, String msg) {
		if (this.context == null || disabled)
			return;
		com.testin.agent.e.g.a((Long) null);
		new f(this, cid, tb, msg).start();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// A crash after the crash report has been sent kills the process rather than reporting
		// again. An earlier sendAsync report does not count.
		if (crashSent) {
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			sendBlocking(0, com.testin.agent.e.g.a(ex), "");
			crashSent = true;
		}

		// Waits 2 s after the upload before handing over to testinHandler.
		if (CrashHandler.testinHandler != null) {
			// 崩溃上传之后，停留2秒
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
				reportError(e);
			}
			CrashHandler.testinHandler.testinUncaughtException();
		} else if (defaultHandler != null) {
			// otherwise call the default
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
