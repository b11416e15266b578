package com.selnenia.ddpsl.files;

/**
 * <p>
 * {@link SLOperationObserver} is designed to be used with FileServices APIs
 * that normally run as AsyncTasks. This sort of notification will normally be
 * handled by an invoking activity that provides a specific {@link SLOperationObserver}
 * as an argument to the `done` function in the async task.
 * </p>
 * 
 * <p>
 * It is up to the implementor of the {@link SLOperationObserver} interface to
 * decide if the execution of these methods occurs on a foreground thread or
 * background thread. The thread used should be equivalent to the thread that
 * the FileService API itself is called on. (i.e. if delete() is called on the
 * main/UI thread, the callback specified to delete should call onFinished or
 * onError on the UI thread as well).
 * </p>
 */
public interface SLOperationObserver {

   /**
    * Called by the file services implementation to report success when a
    * specific operation has completed. Different operation can use the
    * objs array to send back results of the operation forwarded by the file service provider
    */
   void onFinished(Object... objs);

   /**
    * Called by the file services implementation to report failure when a
    * specific operation has been canceled or stopped for some reason that is
    * not theoretically recoverable by repeating the same operation.
    * 
    * @param message
    *           error message to describe the cause of failure
    */
   void onError(String message);

}
