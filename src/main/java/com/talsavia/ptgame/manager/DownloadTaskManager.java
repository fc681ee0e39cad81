/*
 * Keeps the download queue and allows only one running download at a time. Each task is keyed by
 * its package name joined to its version, for example "game" and 12 give "game12". enqueueDownload
 * adds a task, marks it as queued, saves it and calls startDownloadThread. startDownloadThread
 * starts threads in insertion order until the in-progress count reaches the limit. dequeueDownload
 * removes a finished or cancelled task, stops its thread, drops its thread id and starts the next
 * waiting task. The thread and thread-id maps are static and shared by every instance, while the
 * queue and in-progress maps belong to each instance.
 */
package com.talsavia.ptgame.manager;

import com.talsavia.ptgame.http.DownloadThread;
import com.talsavia.ptgame.info.DownloadItemInfo;
import com.talsavia.ptgame.utils.Constants;
import com.talsavia.ptgame.utils.Debug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/***
 * 处理下载队列
 */
public class DownloadTaskManager {
    private static final String TAG = "DownloadTaskManager ";
    /**
     * Set to 1 in the constructor, so each instance runs at most one download.
     */
    private final int mMaxConcurrentDownloadsAllowed ;
    /**
     * Holds waiting tasks and the running one. Insertion order makes waiting tasks start first in,
     * first out.
     */
    private final LinkedHashMap<String, DownloadItemInfo> mDownloadsQueue = new LinkedHashMap<String, DownloadItemInfo>();
    //当前下载线程队列
    private static LinkedHashMap<String, DownloadThread> mDownloadsThreadQueue = new LinkedHashMap<String, DownloadThread>();
    /**
     * Records the id of the thread started for each key, so that hasDownloadTheadIdInQueue can
     * tell whether a given thread is still the current one.
     */
    private static LinkedHashMap<String, Long> mDownloadsThreadIdQueue = new LinkedHashMap<String, Long>();
    /**
     * Its size is what the start loop compares with the concurrency limit.
     */
    private final HashMap<String, DownloadItemInfo> mDownloadsInProgress;
    /**
     * Created eagerly as a shared instance, even though the constructor is public.
     */
    private static final DownloadTaskManager mDownloadTaskManger = new DownloadTaskManager();


    public DownloadTaskManager() {
        mDownloadsInProgress = new HashMap<String, DownloadItemInfo>();
        mMaxConcurrentDownloadsAllowed = 1;
    }

    public static DownloadTaskManager getInstance() {
        return mDownloadTaskManger;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers change the queue itself.
     */
    public LinkedHashMap<String, DownloadItemInfo> getDownloadQueue() {
        return mDownloadsQueue;
    }

    /***
     * 往下载队列中添加任务。
     * 
     * @param info
     */
    public synchronized void enqueueDownload(DownloadItemInfo info) {
        Debug.d(TAG + "enqueued download. code:" + info.getPackage_name() + "; getDownload_status:" + info.getDownload_status());
        // A key already in the queue is ignored: no status change, no save and no thread start.
        if (!mDownloadsQueue.containsKey(info.getPackage_name()+info.getPackage_version())) {
            Debug.d(TAG + "enqueued not exist in downloadqueue item code: " + info.getPackage_name()
                    + ", uri: " + info.getDownload_url() + " getDownload_status:"+info.getDownload_status());
            // The status is set before saving, so the database and the memory list both record
            // IN_DOWNLOAD_QUEUE.
            info.setDownload_status(Constants.Status.IN_DOWNLOAD_QUEUE);
            mDownloadsQueue.put(info.getPackage_name()+info.getPackage_version(), info);
            DownloadDBManager.updateDownloadItem(info);
            DownloadAppMemoryManager.updateDownloadAppMemoryList(info);
            startDownloadThread();
        }
        return;
    }

    /***
     * 启动最上层(表面调用时刷新)的等待状态的下载任务进程。
     */
    public synchronized void startDownloadThread() {

        Debug.d(TAG + " startDownloadThread current downloadqueue size :"
                + mDownloadsQueue.size());
        // Iterating the key set directly is possible because the loop changes only the other maps,
        // never mDownloadsQueue.
        Iterator<String> keys_pkg_name = mDownloadsQueue.keySet().iterator();

        // With a limit of 1, this starts the oldest queued task only when nothing is in progress.
        // If a task is running, the loop body never runs.
        while (mDownloadsInProgress.size() < mMaxConcurrentDownloadsAllowed && 
                keys_pkg_name.hasNext()) {
            String id = keys_pkg_name.next();
            DownloadItemInfo info =  mDownloadsQueue.get(id);
            // The task starts its own thread, and the thread's id is recorded so that later checks
            // can match it.
            DownloadThread mthread = info.startDownloadThread();
            mDownloadsThreadQueue.put(id, mthread);
            mDownloadsThreadIdQueue.put(id, mthread.getThreadId());
            Debug.d(TAG + " startDownloadThread put mDownloadsThreadIdQueue id is :" + id + " download thread id is :"+mthread.getThreadId());
            // Adding the task here raises the in-progress count, which ends the loop once the
            // limit is reached.
            mDownloadsInProgress.put(id, mDownloadsQueue.get(id));
            Debug.d(TAG + "started download for : " + id);
        }
        return;
    }

    /***
     * 当一个下载任务取消或者完成时，将该下载任务的信息清理并重启新到最后下载任务。
     * 
     * @param pkgname
     * @param version
     */
    public synchronized void dequeueDownload(String pkgname , int version) {
        Debug.d(TAG + " dequeueDownload code:"+pkgname+" ; version:"+version);
        mDownloadsInProgress.remove(pkgname + version);
        mDownloadsQueue.remove(pkgname + version);
        // Only a task that has had a thread started has one to stop.
        if(mDownloadsThreadQueue.containsKey(pkgname + version)){
            Debug.d(TAG + " dequeueDownload code:"+pkgname+" ; version:"+version + ";this is current download thread first to stop current thread");
            mDownloadsThreadQueue.get(pkgname + version).stopThread();
            mDownloadsThreadQueue.remove(pkgname + version);
        }
        // Clearing the id makes hasDownloadTheadIdInQueue return false for the stopped thread.
        dequeueDownloadTheadId(pkgname, version);
        startDownloadThread();
        return;
    }
    
    public synchronized void dequeueDownloadTheadId(String code,int version){
        boolean contains = mDownloadsThreadIdQueue.containsKey(code+version);
        Debug.d(TAG ," dequeueDownloadTheadId code+version:"+code+version+" contains :"+contains);
        if(contains){
            mDownloadsThreadIdQueue.remove(code + version);
        }
    }
    
    /***
     * 查询这个正在下载的线程的id是不是在程序启动以后正在运行的线程的id
     * @param code apk的包名
     * @param version apk的版本号
     * @param id 下载线程的id
     */
    public synchronized boolean hasDownloadTheadIdInQueue(String code,int version , long id){
        boolean bol = false;
        boolean contains = mDownloadsThreadIdQueue.containsKey(code + version);
        if(contains){
            long queuedThreadId = mDownloadsThreadIdQueue.get(code + version);
            if(queuedThreadId == id){
                bol = true;
            }else {
                bol = false;
                Debug.d(TAG + " hasDownloadTheadIdInQueue : thread id :" + id + " ;is not equals the id in thread queue,thread queue id is ;" + queuedThreadId );
            }
        }else{
            bol = false;
            Debug.d(TAG + " hasDownloadTheadIdInQueue : thread id :" + id + " ;is not contains in thread queue ");
        }
        return bol;
    }

    /***
     * 判断下载队列中，是否存在这样一个等待下载，正在下载，或者暂停状态的任务。
     * 
     * @param pkgname
     * @param version
     * @return
     */
    public synchronized boolean hasDownloadInQueue(String pkgname , int version) {

        // A task counts as present if it is in either the waiting queue or the in-progress map.
        boolean inQueue = true;
        if (!mDownloadsQueue.containsKey(pkgname + version)
                && !mDownloadsInProgress.containsKey(pkgname + version)) {
            inQueue = false;
        }
        return inQueue;
    }

    /**
     * Returns 1 when the key is not in the queue and 0 when it is. It checks only mDownloadsQueue.
     */
    public int canEnqueueDownload(String code , int version) {
        int canEnqueue = 0;
        if (!mDownloadsQueue.containsKey(code + version)) {
            canEnqueue = 1;
        }
      
        Debug.d(TAG + " canEnqueueDownload canEnqueue:" + canEnqueue);
        return canEnqueue;
    }

    public boolean isDownloadQueueEmpty() {
        if (mDownloadsQueue.size() <= 0) {
            return true;
        }
        return false;
    }
    
    /**
     * True from the moment a thread is started for the key until dequeueDownload removes it.
     */
    public boolean isCurrentThreadIsRunning(String pkgname , int versin){
        return mDownloadsThreadQueue.containsKey(pkgname+versin);
    }
    
    /**
     * Replaces only entries that already exist and never adds one. The in-progress map keeps the
     * object it was given earlier.
     */
    public synchronized void updateDownloadQueue(DownloadItemInfo info){
        if(mDownloadsQueue.containsKey(info.getPackage_name()+info.getPackage_version())){
            mDownloadsQueue.put(info.getPackage_name()+info.getPackage_version(), info);
        }
    }
    
}
