/*
 * Watches command transfer events from an Observable and keeps a one-second countdown for the
 * command in flight. update compares each event with the last one kept: a first event, or a new
 * command after a success, starts a countdown for that uuid; a matching success cancels it; a
 * matching default event restarts it; a matching event with any other error broadcasts
 * notify_cmderror_action with the uuid and error details. When a countdown ends, the timer thread
 * posts message 1 with the uuid to a Handler on the main looper.
 */
package cn.com.obbetix.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import cn.com.obbetix.pawone.model.ErrEnum;
import cn.com.obbetix.pawone.model.TransferEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class TransferEventObserver implements Observer {
    static final String TAG = "paw-TransferEventObserver";
    public static boolean resendReadCmd = false;
    static TransferEventObserver observer;

    /**
     * The Context from the first call is kept for every later broadcast; later arguments are
     * ignored.
     */
    public static TransferEventObserver getInstance(Context context) {
        if (observer == null) {
            observer = new TransferEventObserver(context);
        }
        return observer;
    }

    private Context _context;
    TransferEvent lastEvent;
    private Timer timer = new Timer();
    private MTimerTask mTimerTask;
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    private TransferEventObserver(Context context) {
        _context = context;
    }

    @Override
    public void update(Observable observable, Object o) {
        // The cast assumes the Observable only ever passes TransferEvent objects.
        TransferEvent transferEvent = (TransferEvent) o;

        if (lastEvent == null) {
            lastEvent = transferEvent;
            startDownCount(lastEvent.getUuid());
        } else {
            // Whether two events count as the same command is decided by TransferEvent.equals.
            if (lastEvent.equals(transferEvent)) {
                if (transferEvent.getErrEnum() == ErrEnum.IFMBLEManagerErrorTypeSuccess) {
                    stopDownCount();
                    lastEvent = transferEvent;
                } else if (transferEvent.getErrEnum() == ErrEnum.IFMBLEManagerErrorTypeDefault) {
                    startDownCount(lastEvent.getUuid());
                    lastEvent = transferEvent;
                } else {
                    //error
                    Log.i(TAG, "命令执行错误");
                    // The extra under devicestatedata is the list [1, uuid, {errorType,
                    // errorReason}]; lastEvent is left as it was and its countdown is not
                    // cancelled.
                    Intent intent = new Intent("notify_cmderror_action");
                    ArrayList list = new ArrayList();
                    list.add(1);
                    list.add(transferEvent.getUuid());
                    HashMap resultMap = new HashMap();
                    resultMap.put("errorType",transferEvent.getErrEnum().getType());
                    resultMap.put("errorReason",transferEvent.getErrEnum().getReason());
                    list.add(resultMap);
                    intent.putExtra("devicestatedata", list);
                    this._context.sendBroadcast(intent);
                }
            } else {
                // A different command is tracked only once the previous one succeeded; while the
                // previous is pending or failed, the new event is dropped.
                if (lastEvent.getErrEnum() == ErrEnum.IFMBLEManagerErrorTypeSuccess) {
                    startDownCount(transferEvent.getUuid());
                    lastEvent = transferEvent;
                }
            }
        }
    }


    void startDownCount(long uuid) {
        // Cancels the previous countdown, so only the most recent one is pending.
        if (mTimerTask != null) mTimerTask.cancel();
        mTimerTask = new MTimerTask(uuid);
        timer.schedule(mTimerTask, 1000);
    }

    void stopDownCount() {
        // Cancels only the current task; the Timer stays usable for later countdowns.
        mTimerTask.cancel();
    }

    class MTimerTask extends TimerTask {
        private final long uuid;

        public MTimerTask(long uuid) {
            this.uuid = uuid;
        }

        @Override
        public void run() {
            // Runs on the Timer's own thread; sending through the Handler moves the uuid onto the
            // main looper with what set to 1.
            Message message = handler.obtainMessage(1);
            message.obj = uuid;
            message.sendToTarget();
        }
    }

}
