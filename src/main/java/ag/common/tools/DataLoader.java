/*
 * Runs a set of registered DataTask loads, optionally filtered by TaskType, and reports once to a
 * Loader when every selected task has finished or failed. start counts the selected tasks into
 * taskSize, then runTask wraps each one in a DataLoaderEvents callback that bumps counterTasks,
 * and the first time counterTasks reaches taskSize, onLoadCheck calls loader.onLoad. Failures with
 * code 0 or 504 are retried by the task itself, twice with a pause, and then routed to
 * onError(Runnable). That method shows one confirm dialog: accepting reruns every queued task, and
 * declining runs errorCancel, which by default exits the app.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class DataLoader {
    private static final String TAG = DataLoader.class.getSimpleName();

    public interface DataLoaderEvents extends ResponseObject.LoaderResult {
        void onLoad();
    }
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad();
        void onInfo( String msg );
    }
    public static Loader defaultLoader = new Loader()
    {
        @Override
        public void onLoad() {
        }
        @Override
        public void onInfo(String msg) {
        }
        @Override
        public void onError(int res, Message result) {
        }
    };

    protected ArrayList<DataTask> tasks = new ArrayList<DataTask>();
    /**
     * Retry counter shared by every task of every loader, because it is static; start resets it to
     * 0, and DataTask.error reads and raises it.
     */
    private static int error;
    protected boolean isCancel = false;
    /**
     * taskSize is the number of tasks expected to report, and counterTasks is the number that have
     * reported, either by success or by a final error.
     */
    int taskSize = 0;
    int counterTasks = 0;
    public enum TaskType {none, language, payment, profile, v2, v3};
    protected TaskType currentTaskType;
    private Loader currentLoader;

    private boolean loadMetaData = false;

    protected boolean isFailOver = false;

    /**
     * True until onLoadCheck has fired for the current start, so loader.onLoad runs at most once
     * per start call.
     */
    private boolean notStarted = true;

    long startTime = 0;
    long errorCount = 0;
    /**
     * Default action when the user declines to retry: exits the app after 100 ms through a Handler
     * bound to the calling thread's looper.
     */
    protected Runnable errorCancel = () -> {
        new Handler().postDelayed(WinTools::exitApp, 100);
    };
    protected ArrayList<Runnable> restartErrors = new ArrayList<>();
    public DataLoader() {
        initTasks();
    }
    public void Clear()
    {
        tasks.clear();
        isCancel = false;
    }
    public boolean isCancel()
    {
        return isCancel;
    }
    public void cancel()
    {
        if (!isCancel) {
            isCancel = true;
            Log.i(TAG, "cancel: " +  tasks.size() );
            for (DataTask t : this.tasks)
                t.cancel();
        }
    }
    /**
     * Raises taskSize, but start recomputes it from scratch, so this count only matters for a load
     * that is already running.
     */
    public void Add(DataTask data)
    {
        taskSize++;
        tasks.add(data);
    }

    /**
     * Joins a load already in progress: taskSize grows by one so that completion waits for this
     * task too, and the task reports to the Loader and start time saved by the last start.
     */
    public void addRuntime(DataTask data){
        taskSize++;
        tasks.add(data);
        runTask(data, currentLoader, startTime);
    }
    public void Remove(DataTask data)
    {
        tasks.remove(data);
    }
    public void start(Loader loader)
    {
        start(TaskType.none, loader);
    }
    public void setLoadMetaData(boolean loadMetaData) {
        this.loadMetaData = loadMetaData;
    }
    public boolean getLoadMetaData(){
        return this.loadMetaData;
    }
    /**
     * Attaches the owner and a completion callback, then calls run on the calling thread; a task
     * that reports synchronously updates the counters before this returns.
     */
    protected synchronized void runTask(DataTask task, Loader loader, long startTime) {
        task.owner = this;
        task.setDataLoader( new DataLoader.DataLoaderEvents() {

            @Override
            public synchronized void onLoad() {

                counterTasks++;
                Log.i(TAG, "onLoad:" + counterTasks + " from: " + taskSize + " time: " + (System.currentTimeMillis()-startTime) + " message:" + task.getMessage());
                // Example: with taskSize 3, the third report makes counterTasks 3 and triggers
                // onLoadCheck. Later reports, such as from addRuntime tasks, find notStarted false
                // and only pass their message to onInfo.
                if ( counterTasks >= taskSize)
                {
                    loadMetaData = true;
                    if ( notStarted ) {

                        long timer = System.currentTimeMillis() - startTime;
                        Log.i(TAG, "totalTime: " + timer);

                        onLoadCheck(loader);
                    }
                }
                if ( task.getMessage() != null ) {
                    Log.i(TAG, "message:" + task.getMessage());
                }
                if ( loader!=null ) loader.onInfo(task.getMessage());
            }

            @Override
            public void onError(int res, Message result) {
                DataLoader.this.onError(res, result);
                Log.i(TAG, "onError: " + res + " message:" + (result == null ? "null" : result.toString()) );

                // Retries only for code 0 or 504 while not cancelled, and only if
                // FailOver.isFailOver is false or this loader's isFailOver is true. The task then
                // retries through DataTask.error without counting as finished.
                if (!isCancel && ( res == 0 || res == 504) && (!FailOver.isFailOver || (DataLoader.this.isFailOver))) {
                    GlobalVar.GlobalVars().error(result, 2);
                    new Handler().postDelayed(task::error, 100);
                }
                else {
                    // Any other error counts the task as done so the load can still complete; with
                    // a null loader, the error is counted but is neither forwarded nor checked for
                    // completion.
                    counterTasks++;

                    if ( loader != null )
                    {
                        loader.onError(res, result);
                        if ( counterTasks >= taskSize)
                            onLoadCheck(loader);
                    }
                }
            }
        }).run();
    }
    /**
     * The notnotStarted guard stops the success path and the error path from both calling
     * loader.onLoad when each reaches the final count.
     */
    protected void onLoadCheck(Loader loader) {
        if (notStarted) {
            Log.i(TAG, "Start app");
            notStarted = false;
            if ( loader != null ) loader.onLoad();
        }
    }

    public void start( TaskType tp, Loader loader)
    {
        Log.i(TAG, "Start Load");
        currentTaskType = tp;
        currentLoader=  loader;
        startTime = System.currentTimeMillis();
        DataLoader.error = 0;
        taskSize = 0;
        errorCount = counterTasks = 0;
        notStarted = true;
        isCancel = false;
        // Counts every matching task before running any, so taskSize is final by the time a task
        // that finishes synchronously compares counterTasks against it; TaskType.none matches all
        // tasks.
        for (DataTask task : this.tasks)
        {
            if ( task.isTask(tp) )
            {
                taskSize++;
            }
        }

        for(DataTask task : this.tasks)
        {
            if ( task.isTask(tp) )
            {
                runTask(task, loader, startTime);
            }
        }
    }

    protected void initTasks() {
        // subclasses register their tasks here
    }
    protected void restartTask() {
    }
    public ArrayList<Runnable> getRestartErrors() {
        return restartErrors;
    }
    public void onError(int res, Message result) {
    }

    public void setBaseDialog(ConfirmDialog baseDialog) {
        this.baseDialog = baseDialog;
    }
    protected ConfirmDialog baseDialog;

    public Runnable getErrorCancel() {
        return errorCancel;
    }

    public void setErrorCancel(Runnable action) { this.errorCancel = action;}

    protected String errorPage = "global_error_confirm";
    protected long errorPageValue = 0;

    public interface ErrorAction {
        ConfirmDialog run();
    }

    public void setErrorPage(String errorPage, long value) {
        this.errorPage = errorPage;
        this.errorPageValue = value;
    }
    public void setErrorAction(ErrorAction action) {
        errorAction = action;
    }

    protected ErrorAction errorAction = new ErrorAction() {
        @Override
        public ConfirmDialog run() {
            String currentPage = Metrics.getCurrentPage();
            // Records the error page for metrics, by index when no value was set with
            // setErrorPage.
            if (errorPageValue == 0) Metrics.pageIndex(errorPage); else Metrics.page(errorPage, errorPageValue);
            baseDialog = BaseDialog.confirmError(WinTools.getString(R.string.error_connection_title), WinTools.getString(R.string.error_connection_message),
                    WinTools.getString(R.string.error_connection_repeat), WinTools.getString(R.string.error_connection_exit), new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    if (Metrics.getCurrentPage().equals("global_error_confirm") ) Metrics.event("global_error_cancel");
                    baseDialog = null;
                    Metrics.back(currentPage);
                    // Reruns every task that failed while the dialog was up, then clears the queue
                    // so the next dialog doesn't repeat them.
                    for (Runnable rErr : restartErrors)
                        rErr.run();
                    restartErrors.clear();
                }
                @Override
                public void onCancel() {
                    if (Metrics.getCurrentPage().equals("global_error_confirm") ) Metrics.pageIndex("global_error_confirm");
                    errorCancel.run();
                }
            });
            baseDialog.show();
            return baseDialog;
        }
    };
    public void onError(Runnable run) {

        restartErrors.add(run);

        // A dialog already shown in the current activity will also run this restart when accepted,
        // so no second dialog is opened.
        if ( baseDialog != null && baseDialog.getActivity() == WinTools.CurrentActivity() ) return;

        // With no current activity, the restart stays queued until a later error can show the
        // dialog.
        if ( WinTools.CurrentActivity() != null ) {
            baseDialog = errorAction.run();
        }
    }

    // class task base

    public static abstract class DataTask
    {
        protected DataSource.dataClient dataClient;
        protected boolean isCancel = false;
        protected DataLoaderEvents dataLoader;
        protected DataLoader owner;

        protected ArrayList<TaskType> taskTypes  = new ArrayList<>();

        public DataTask setTaskTypes( TaskType[] taskTypes )
        {
            this.taskTypes.addAll(Arrays.asList(taskTypes));
            return this;
        }

        public DataTask() {
        }

        public void cancel() {
            isCancel = true;
            if ( dataClient != null ) {
                Log.i(TAG, "cancel task:" + message +  " client: " + dataClient.getClient());
                dataClient.cancel();
            }
        }
        public boolean isTask(TaskType taskType)
        {
            // none selects every task; otherwise the task must have been tagged with that type
            // through setTaskTypes.
            if ( taskType == TaskType.none ) return true;
            for( TaskType tp : this.taskTypes)
            {
                if ( tp == taskType ) return true;
            }
            return false;
        }
        protected int message;
        public DataTask( int message_id) {
            message = message_id;
        }
        public String getMessage() {
            return message == 0 ? "" : WinTools.getString(message);
        }
        public DataTask setMessage(int id) {
            message = id;
            return this;
        }

        public DataTask setDataLoader(DataLoaderEvents loader) {
            dataLoader = loader;
            return this;
        }
        protected abstract void run();

        /**
         * Example: the first failure sees error 0, sets it to 1 and reruns after 1 s; the second
         * sets it to 2 and reruns. The third goes to owner.onError, whose restart resets error to
         * 0 and reruns after 100 ms once the user accepts.
         */
        protected void error() {
            Log.i(TAG, "error: " + error);
            if ( error < 2 ) {
                error++;
                new Handler().postDelayed(this::run, 1000);
            }
            else {
                Log.i(TAG, "owner.onError: " + error);
                owner.onError( () -> {
                    error = 0;
                    new Handler().postDelayed(this::run, 100);
                });
            }
        }
    }
}
