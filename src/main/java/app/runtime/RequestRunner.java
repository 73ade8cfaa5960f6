/*
 * Holds what a request job runs with: an executor, a backend client, storage, a scheduler and a
 * result callback. All are set once in the constructor and exposed as public final fields.
 */
package app.runtime;

import scheduling.Scheduler;
import kotlin.jvm.functions.Function1;
import logging.LogTag;
import app.web.ApiClient;
import app.web.AppPrefs;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class RequestRunner implements RequestJob {
    /**
     * The logger is looked up by LogTag's class name, so any other code asking for that name gets
     * this same logger instance.
     */
    public static final Logger logger = Logger.getLogger(LogTag.class.getName());
    public final Executor executor;
    public final ApiClient webService;
    public final AppPrefs dataStore;
    public final Scheduler taskContext;
    public final Function1<Object, Object> responseHandler;

    public RequestRunner(
            Executor executor,
            ApiClient webService,
            AppPrefs dataStore,
            Scheduler taskContext,
            Function1<Object, Object> responseHandler) {
        this.executor = executor;
        this.webService = webService;
        this.dataStore = dataStore;
        this.taskContext = taskContext;
        this.responseHandler = responseHandler;
    }
}
