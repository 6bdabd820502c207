/*
 * Base class for Robolectric tests that run code against a local HTTP server. Before each test it
 * binds the server to a free loopback port, records every request URI and points the
 * "cpi_report_url" preference at the server's "/report" path; after each test it stops the server.
 * Helpers build URLs on that port, count recorded requests, write and read CPI rows through
 * CPIDatabase, count log lines, and block until background tasks or a polled condition finish.
 */
package com.brivanix.download.helper;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.brivanix.common.task.Task;
import com.brivanix.common.task.TaskHelper;
import com.brivanix.cpi.CPIReportInfo;
import com.brivanix.cpi.db.CPIDatabase;
import com.brivanix.util.ContextUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A local server for downloads, tracking and CPI reports, which records its requests: "fail" in a
 * path answers 404, "flaky" 404 the first time, ".apk" the demo APK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    /**
     * The server's handler thread appends while the test thread reads, hence a copy-on-write list;
     * entries are full request URIs including any query, in arrival order, with duplicates kept.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();
    Application app;
    HttpServer server;

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ContextUtils.setContext(app);
        // Port 0 lets the OS pick a free port, so url() must read the real port back from the
        // bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // Computed before the add, otherwise contains would always be true; e.g. the first
            // ".../flaky" gets 404 and the second gets 200.
            boolean first = !requests.contains(path);
            requests.add(path);
            byte[] body = "ok".getBytes();
            if (path.endsWith(".apk")) {
                try (InputStream in = TestSupport.class.getResourceAsStream("/demo.apk")) {
                    body = in.readAllBytes();
                }
            }
            // Checked after the body is chosen, so a path holding both "fail" and ".apk" still
            // answers 404.
            if (path.contains("fail") || (path.contains("flaky") && first)) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // commit writes synchronously, so the report URL is stored before the test body runs.
        app.getSharedPreferences("brivanix_config", Context.MODE_PRIVATE).edit()
                .putString("cpi_report_url", url("/report")).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Substring match: count("flaky") counts every request whose URI contains it, retries
     * included.
     */
    long count(String part) {
        return requests.stream().filter(r -> r.contains(part)).count();
    }

    CPIReportInfo storeRow(String url, String pkg) {
        CPIReportInfo info = new CPIReportInfo();
        info.mDownloadUrl = url;
        info.mPkgName = pkg;
        info.mPortalStr = "store";
        return save(info);
    }

    CPIReportInfo save(CPIReportInfo info) {
        CPIDatabase.getInstance(app).updateCpiReportInfo(info);
        return info;
    }

    CPIReportInfo row(String url) {
        // Looked up by download URL alone, with null as the first argument.
        return CPIDatabase.getInstance(app).getCpiReportInfo(null, url);
    }

    /** How many lines went to the log under tag that hold every part. */
    static long logged(String tag, String... parts) {
        // A line counts once however many parts it holds; with no parts, allMatch is true and
        // every line under the tag counts.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> Arrays.stream(parts).allMatch(l.msg::contains)).count();
    }

    /** Waits until the background tasks queued so far, and those they queue, have run. */
    static void drain() throws InterruptedException {
        // Each round queues a marker task and waits up to 20 s for it; three rounds give tasks
        // queued by earlier tasks further chances to run.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            TaskHelper.getInstance().run(new Task() {
                @Override
                public void execute() {
                    latch.countDown();
                }
            });
            assertTrue("background tasks stuck", latch.await(20, TimeUnit.SECONDS));
        }
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Deadline of 30 s, polling every 50 ms; an already-true condition returns at once, and an
        // exception from the condition propagates.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
